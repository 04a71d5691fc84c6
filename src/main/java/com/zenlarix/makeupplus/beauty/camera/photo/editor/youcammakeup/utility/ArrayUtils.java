/*
 * Joins two arrays into a new array typed like the first one, with the first array's elements
 * before the second's.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import java.util.Arrays;

public abstract class ArrayUtils {
    public static <T> T[] concat(final T[] array, final T[] array2) {
        final T[] copy = Arrays.copyOf(array, array.length + array2.length);
        System.arraycopy(array2, 0, copy, array.length, array2.length);
        return copy;
    }
}
