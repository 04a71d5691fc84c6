/* Stand-in for the maker's makeup model library: the menu groups a beauty mode belongs to (looks,
   mouth, face, eye, hair, accessories), with lookup from the type strings that item data carries. */
package com.pf.ymk.model;

import java.util.Locale;

public enum MakeupMode {
    UNDEFINED(""),
    LOOKS("look"),
    MOUTH("mouth"),
    FACE("face"),
    EYE("eye"),
    WIG("hair"),
    ACCESSORY("accessory");

    private final String type;

    MakeupMode(String type) {
        this.type = type;
    }

    /** The group named by an item type string (case-insensitive); UNDEFINED when none matches. */
    public static MakeupMode valueOfType(String type) {
        if (type == null || type.isEmpty()) {
            return UNDEFINED;
        }
        for (MakeupMode mode : values()) {
            if (mode != UNDEFINED && (mode.type.equalsIgnoreCase(type) || mode.name().equalsIgnoreCase(type))) {
                return mode;
            }
        }
        if ("looks".equals(type.toLowerCase(Locale.US))) {
            return LOOKS;
        }
        return UNDEFINED;
    }

    public static MakeupMode fromType(String type) {
        return valueOfType(type);
    }

    public static MakeupMode of(String type) {
        return valueOfType(type);
    }
}
