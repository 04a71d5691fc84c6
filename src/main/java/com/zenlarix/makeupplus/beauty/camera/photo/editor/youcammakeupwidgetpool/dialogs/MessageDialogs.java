package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

/**
 * Names of the messages the message dialogs show. A dialog's BUNDLE_KEY_MESSAGE argument may hold
 * one of these names instead of a text; the dialog shows the text the name stands for.
 */
public final class MessageDialogs {

    private MessageDialogs() {
    }

    /**
     * Messages of the share page.
     */
    public static final class Share {
        private Share() {
        }

        public static final class Keys {
            /** The photo was saved. */
            public static final String MESSAGE = "MessageDialogs.Share.MESSAGE";

            private Keys() {
            }
        }
    }
}
