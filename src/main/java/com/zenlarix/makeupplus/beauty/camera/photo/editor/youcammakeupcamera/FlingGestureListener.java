package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

/**
 * Receives the flings made over the camera preview. A LEFT fling moves to the next item of the
 * open panel and a RIGHT fling to the previous one.
 */
public interface FlingGestureListener {

    void onFling(Direction direction);

    enum Direction {
        LEFT,
        RIGHT,
        UP,
        DOWN
    }

    /**
     * Works out the item a horizontal fling lands on. Indexes below the start index are never
     * chosen: stepping past the end wraps to the start index and stepping below it wraps to the
     * last item. A result of -1 means no move.
     */
    final class IndexCalculator {
        private final int startIndex;
        private final int step;

        private IndexCalculator(Builder builder) {
            this.startIndex = builder.startIndex;
            this.step = builder.step;
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * The index to select when nothing is selected yet: the start index for a LEFT fling,
         * the last item for a RIGHT fling.
         */
        public int initialIndex(Direction direction, int itemCount) {
            if (itemCount <= startIndex) {
                return -1;
            }
            switch (direction) {
                case LEFT:
                    return startIndex;
                case RIGHT:
                    return itemCount - 1;
                default:
                    return -1;
            }
        }

        public int nextIndex(Direction direction, int itemCount, int currentIndex) {
            if (itemCount <= startIndex) {
                return -1;
            }
            int target;
            switch (direction) {
                case LEFT:
                    target = currentIndex + step;
                    break;
                case RIGHT:
                    target = currentIndex - step;
                    break;
                default:
                    return -1;
            }
            if (target >= itemCount) {
                target = startIndex;
            } else if (target < startIndex) {
                target = itemCount - 1;
            }
            return target;
        }

        public static final class Builder {
            private int startIndex;
            private int step = 1;

            public Builder setStartIndex(int startIndex) {
                this.startIndex = startIndex;
                return this;
            }

            public Builder setStep(int step) {
                this.step = step;
                return this;
            }

            public IndexCalculator build() {
                return new IndexCalculator(this);
            }
        }
    }
}
