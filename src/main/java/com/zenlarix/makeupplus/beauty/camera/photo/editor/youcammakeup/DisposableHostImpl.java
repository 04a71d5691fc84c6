package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * A DisposableHost of its own, for owners that are not an activity or fragment.
 */
public class DisposableHostImpl implements DisposableHost {
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void removeDisposable(Disposable disposable) {
        disposables.remove(disposable);
    }
}
