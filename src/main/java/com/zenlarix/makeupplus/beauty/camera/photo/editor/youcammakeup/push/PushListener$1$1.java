package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.push;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pf.common.utility.Log;

/**
 * Posts the push notification after the image load: with the bitmap as large icon, or without it.
 */
class PushListener$1$1 extends SimpleTarget<Bitmap> {
    final PushListener$1 this$1;

    PushListener$1$1(final PushListener$1 this$1) {
        super();
        this.this$1 = this$1;
    }

    @Override
    public void onResourceReady(final Bitmap bitmap, final Transition<? super Bitmap> transition) {
        Log.debug("PushListener", "PushListener load image succeed");
        if (this.this$1.val$manager != null) {
            // Each post takes a fresh id, so it does not replace an earlier notification.
            this.this$1.val$manager.notify(PushIdGenerator.nextNotificationId(), this.this$1.val$builder.setLargeIcon(bitmap).build());
        }
    }

    @Override
    public void onLoadFailed(final Drawable drawable) {
        Log.e("PushListener", "PushListener load image failed");
        if (this.this$1.val$manager != null) {
            this.this$1.val$manager.notify(PushIdGenerator.nextNotificationId(), this.this$1.val$builder.build());
        }
    }
}
