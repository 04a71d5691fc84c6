package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

/**
 * The share dialog of a consultation collage: it lists the share targets the brand allows (the
 * targets come from the quick-launch provider while quick launch is on) for the image of the
 * BUNDLE_KEY_URI argument.
 */
public class ShareChooserDialog extends ShareDialog {

    /**
     * Values for the dialog's arguments.
     */
    public static final class Options {
        private Options() {
        }

        public static final class Titles {
            /** Shows the default share title. */
            public static final String TITLE = ShareDialog.Options.Titles.DEFAULT;

            private Titles() {
            }
        }
    }
}
