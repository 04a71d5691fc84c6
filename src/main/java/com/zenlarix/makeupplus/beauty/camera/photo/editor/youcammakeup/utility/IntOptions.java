/*
 * Holds five immutable int settings built through a fluent Builder. Each value is -1 unless its
 * setter was called, so DEFAULT, built with no setters, has all five at -1.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

/**
 * Five integer options
 */
public class IntOptions {

    public final int first;
    public final int second;
    public final int third;
    public final int fourth;
    public final int fifth;

    private IntOptions(Builder builder) {
        first = builder.first;
        second = builder.second;
        third = builder.third;
        fourth = builder.fourth;
        fifth = builder.fifth;
    }

    public static IntOptions DEFAULT = new Builder().build();

    public static class Builder {

        private int first = -1;
        private int second = -1;
        private int third = -1;
        private int fourth = -1;
        private int fifth = -1;

        /**
         * build copies the builder's current values, so later setter calls on the same builder
         * don't change instances already built.
         */
        public IntOptions build() {
            return new IntOptions(this);
        }

        public Builder setFirst(int first) {
            this.first = first;
            return this;
        }

        public Builder setSecond(int second) {
            this.second = second;
            return this;
        }

        public Builder setThird(int third) {
            this.third = third;
            return this;
        }

        public Builder setFourth(int fourth) {
            this.fourth = fourth;
            return this;
        }

        public Builder setFifth(int fifth) {
            this.fifth = fifth;
            return this;
        }
    }
}
