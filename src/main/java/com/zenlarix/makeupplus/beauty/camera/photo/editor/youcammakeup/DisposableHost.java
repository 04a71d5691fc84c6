/*
 * Lets a component register RxJava disposables with an owner and later withdraw them.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup;

import io.reactivex.disposables.Disposable;

public interface DisposableHost {
    void addDisposable(Disposable disposable);

    void removeDisposable(Disposable disposable);
}
