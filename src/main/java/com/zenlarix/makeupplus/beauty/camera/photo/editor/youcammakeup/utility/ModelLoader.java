/*
 * Fetches a color code from the server through the GetMakeupItems request and stores it in
 * ModelSettings on the main thread.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.ColorCodeResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.pf.ymk.model.ModelSettings;

/**
 * Fetches the color code and stores it; an empty one is stored on failure.
 */
public class ModelLoader {

    public static void loadModel() {

        final io.reactivex.observers.DisposableSingleObserver<ColorCodeResponse> observer = new io.reactivex.observers.DisposableSingleObserver<ColorCodeResponse>() {

            @Override
            public void onSuccess(ColorCodeResponse colorCodeResponse) {
                ModelSettings.setColorCode(colorCodeResponse.getColorCode());
            }

            @Override
            public void onError(Throwable e) {
                ModelSettings.setColorCode("");
            }
        };

        // The subscription is not kept, so loadModel gives callers no way to cancel the request.
        new NetworkRequestFactory.GetMakeupItems()
                .buildRequest()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(observer);
    }
}
