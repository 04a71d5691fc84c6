/*
 * Reveals the notice text view in the given activity only when the network layer reports a test
 * server; otherwise the layout is left as it is.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class NoticeTextPresenter {
    public NoticeTextPresenter(Activity activity) {
        if (YMKNetworkAPI.isTestServer()) {
            View noticeText = activity.findViewById(R.id.notice_text);
            // The view may still be a ViewStub, and inflate returns the inflated layout, which is
            // the view that then gets made visible.
            if (noticeText instanceof ViewStub) {
                noticeText = ((ViewStub) noticeText).inflate();
            }
            noticeText.setVisibility(View.VISIBLE);
        }
    }
}
