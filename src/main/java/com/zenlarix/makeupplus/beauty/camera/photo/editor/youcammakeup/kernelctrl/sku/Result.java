/*
 * Holds a value or an error: each constructor fills one side through checkNotNull and leaves the
 * other null. getValue rethrows a stored error as a runtime exception, and getError throws when no
 * error is stored.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import com.pf.common.base.ObjectUtils;
import com.pf.common.utility.ExceptionUtils;

public final class Result<V> {
    private final V value;
    private final Throwable error;

    Result(V value) {
        this.value = ObjectUtils.checkNotNull(value);
        error = null;
    }

    Result(Throwable error) {
        this.error = ObjectUtils.checkNotNull(error);
        value = null;
    }

    /**
     * Present means a value was stored, even an empty collection.
     */
    public boolean isPresent() {
        return value != null;
    }

    public V getValue() {
        if (!isPresent()) {
            throw ExceptionUtils.toRuntime(error);
        }
        return value;
    }

    public Throwable getError() {
        if (error == null) {
            throw ExceptionUtils.toRuntime(new IllegalStateException("Result doesn't contains error! Check isPresent first!"));
        }
        return error;
    }
}
