package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.pattern;

/**
 * The pattern list of a makeup panel. Its rows are the NONE row (no pattern applied) and pattern
 * rows; pattern adapters report the kind of the selected row with {@link Item.Type}.
 */
public final class PatternUnit {
    private PatternUnit() {
    }

    public static final class Item {
        private Item() {
        }

        /**
         * The kind of a row: NONE takes the pattern off, PATTERN applies one.
         */
        public enum Type {
            NONE,
            PATTERN
        }
    }
}
