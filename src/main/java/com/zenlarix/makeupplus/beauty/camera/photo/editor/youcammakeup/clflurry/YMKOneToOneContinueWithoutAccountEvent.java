/*
 * Logs the register-or-continue prompt. OperationBuilder only holds the chosen operation, and each
 * send creates and sends a new event from it.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry;

/**
 * "YMK_1to1_Continue_Without_Account": the prompt offering to register before using the call
 * history, and the choice made.
 */
public class YMKOneToOneContinueWithoutAccountEvent extends FlurryEvent {

    public enum Operation {
        SHOW("show"), CONTINUE("continue"), REGISTER("register");

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    private YMKOneToOneContinueWithoutAccountEvent(Operation operation) {
        super("YMK_1to1_Continue_Without_Account", "1");
        // Only the operation string is passed; no other field is added.
        setParams(createParams(operation.name));
    }

    public static final class OperationBuilder {
        private final Operation operation;

        public OperationBuilder(Operation operation) {
            this.operation = operation;
        }

        /**
         * The builder can be sent more than once; each call sends a separate event.
         */
        public void send() {
            new YMKOneToOneContinueWithoutAccountEvent(operation).send();
        }
    }
}
