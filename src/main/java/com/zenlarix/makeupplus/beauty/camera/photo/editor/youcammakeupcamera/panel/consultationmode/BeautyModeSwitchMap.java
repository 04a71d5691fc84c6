/*
 * Holds five lookup arrays, each sized to the BeautyMode enum and indexed by a constant's ordinal,
 * all filled once in the static initializer. Only LIP_STICK, BLUSH and EYE_SHADOW ever get
 * entries, so every other mode reads as 0 in every array.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import com.pf.ymk.model.BeautyMode;

/**
 * Lookup tables from BeautyMode ordinals to switch case numbers.
 */
public final class BeautyModeSwitchMap {
    /**
     * A lookup is array[mode.ordinal()]; for example BLUSH gives 2 in this array and 1 in the next
     * one, while a mode never assigned gives 0.
     */
    public static final int[] $SwitchMap$com$pf$ymk$model$BeautyMode = new int[BeautyMode.values().length];
    public static final int[] $SwitchMap$com$pf$ymk$model$BeautyMode$;
    public static final int[] $SwitchMap$com$pf$ymk$model$BeautyMode$$;
    public static final int[] $SwitchMap$com$pf$ymk$model$BeautyMode$$$;
    public static final int[] $SwitchMap$com$pf$ymk$model$BeautyMode$$$$;

    static {
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.LIP_STICK.ordinal()] = 1;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.BLUSH.ordinal()] = 2;
        $SwitchMap$com$pf$ymk$model$BeautyMode[BeautyMode.EYE_SHADOW.ordinal()] = 3;
        $SwitchMap$com$pf$ymk$model$BeautyMode$ = new int[BeautyMode.values().length];
        $SwitchMap$com$pf$ymk$model$BeautyMode$[BeautyMode.BLUSH.ordinal()] = 1;
        $SwitchMap$com$pf$ymk$model$BeautyMode$[BeautyMode.LIP_STICK.ordinal()] = 2;
        $SwitchMap$com$pf$ymk$model$BeautyMode$[BeautyMode.EYE_SHADOW.ordinal()] = 3;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$ = new int[BeautyMode.values().length];
        // This array maps LIP_STICK alone, to 1; BLUSH and EYE_SHADOW stay 0 here, unlike in the
        // other four arrays.
        $SwitchMap$com$pf$ymk$model$BeautyMode$$[BeautyMode.LIP_STICK.ordinal()] = 1;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$ = new int[BeautyMode.values().length];
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$[BeautyMode.BLUSH.ordinal()] = 1;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$[BeautyMode.LIP_STICK.ordinal()] = 2;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$[BeautyMode.EYE_SHADOW.ordinal()] = 3;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$$ = new int[BeautyMode.values().length];
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$$[BeautyMode.BLUSH.ordinal()] = 1;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$$[BeautyMode.LIP_STICK.ordinal()] = 2;
        $SwitchMap$com$pf$ymk$model$BeautyMode$$$$[BeautyMode.EYE_SHADOW.ordinal()] = 3;
    }
}
