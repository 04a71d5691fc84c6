package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.push;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.bumptech.glide.Glide;

/**
 * Holds what the image load needs to post the notification: the context, the payload's image URL,
 * the manager and the prepared builder. All are handed on to PushListener$1$1.
 */
class PushListener$1 implements Runnable {
    final PushListener this$0;
    final Context val$context;
    final com.pf.common.push.PushNotification.Payload val$payload;
    final NotificationManager val$manager;
    final NotificationCompat.Builder val$builder;

    PushListener$1(final PushListener this$0, final Context val$context, final com.pf.common.push.PushNotification.Payload val$payload, final NotificationManager val$manager, final NotificationCompat.Builder val$builder) {
        this.this$0 = this$0;
        this.val$context = val$context;
        this.val$payload = val$payload;
        this.val$manager = val$manager;
        this.val$builder = val$builder;
    }

    @Override
    public void run() {
        Glide.with(this.val$context).asBitmap().load(this.val$payload.getImageUrl()).into(new PushListener$1$1(this));
    }
}
