/*
 * Nested interfaces that only group an enum of lowercase status strings.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager;

public interface Key {

    interface Init {

        interface Parameter {

            /**
             * toString gives "new", "update" or "same", so these constants print as those words
             * rather than as their names.
             */
            enum Status {
                NEW {
                    @Override
                    public String toString() {
                        return "new";
                    }
                },
                UPDATE {
                    @Override
                    public String toString() {
                        return "update";
                    }
                },
                SAME {
                    @Override
                    public String toString() {
                        return "same";
                    }
                }
            }
        }
    }
}
