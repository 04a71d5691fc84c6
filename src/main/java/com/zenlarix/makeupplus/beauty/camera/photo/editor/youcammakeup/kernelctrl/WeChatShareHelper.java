/*
 * Shares photos and videos to WeChat through its open SDK, either to a chat session or to the
 * timeline. An image is sent as its local path together with a scaled thumbnail. A video first
 * goes through VideoUploader; the result string and a video thumbnail are wrapped in a
 * ShareResult, and on the main thread a 150x150 centre-cropped thumbnail is built. sendMessage
 * then posts a video object for the timeline, or a webpage object carrying the encoded URL for a
 * chat. A busy dialog stays up during the upload, and pressing back disposes the subscription.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.service.VideoUploader;
import com.cyberlink.beautycircle.utility.VideoUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.pf.common.utility.FileHelper;
import com.pf.common.utility.ImageSaver;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class WeChatShareHelper {

    /**
     * Create IWXAPI and shareVideo to WeChat.
     * The video is first resolved to a shareable URL, then sent with a thumbnail.
     */
    static void shareVideo(final Activity activity, final Uri uri, final boolean timeline) {
        // requireNonNull throws NullPointerException here, before any upload starts, when no file
        // path can be resolved from the uri.
        Log.debug("WeChatShareHelper",
                "startShareVideoToWeChat(): fileSize = " + new File(Objects.requireNonNull(FileHelper.getPathFromUri(activity, uri))).length());

        final com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.UiSession uiSession = (com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.UiSession) ((BaseFragmentActivity) activity).createDefaultSession();
        // map runs before observeOn, so building the ShareResult, including thumbnail extraction,
        // happens on the upload's emitting thread, and only the callbacks run on the main thread;
        // doFinally closes the session on success, error or disposal.
        Disposable shareObservable = VideoUploader.upload(uri, activity)
                .map(result -> buildVideoResult(uri, result))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(uiSession::close)
                .subscribe(result -> onVideoReady(timeline, activity, result)
                        , error -> onVideoError(error)
                );

        uiSession.setEnabled(true);
        // The dialog's back handler captures the disposable created above, so back can cancel the
        // pending upload.
        uiSession.showDialog(() -> cancelOnBackPressed(shareObservable, activity));
    }

    /**
     * Determine the final result
     */
    private static ShareResult buildVideoResult(Uri uri, String result) throws Exception {
        Log.print(new Object[]{"Result:", result});
        // A null or empty result string counts as failure; on success the string becomes url,
        // while uri and thumbUri stay null.
        return TextUtils.isEmpty(result)
                // Fail
                ? new ShareResult(false, null, null, null, null)
                // Success
                : new ShareResult(true, null, null, result, VideoUtils.getVideoThumbnail(Globals.getInstance(), uri));
    }

    /**
     * Called once the shareable video URL has been resolved
     */
    private static void onVideoReady(boolean timeline, Activity activity, ShareResult result) throws Exception {
        if (result.success) {
            Bitmap bmp = result.bitmap;
            // A square thumbnail is simply scaled to 150x150.
            if (bmp.getWidth() == bmp.getHeight()) {
                bmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
            }
            else {
                // The larger factor brings the shorter side to 150 before the centre crop; for
                // example, 300x200 gives r = max(0.5, 0.75) = 0.75, it scales to 225x150, and the
                // crop starts at x = (225-150)/2 = 37, y = 0. Math.max keeps truncation from
                // dropping a side below 150.
                float r = Math.max(150f / bmp.getWidth(), 150f / bmp.getHeight());
                Bitmap scaled = Bitmap.createScaledBitmap(bmp,
                        Math.max(150, (int) (bmp.getWidth() * r)),
                        Math.max(150, (int) (bmp.getHeight() * r)),
                        true);
                bmp = Bitmap.createBitmap(
                        scaled,
                        Math.max((scaled.getWidth() - 150) / 2, 0),
                        Math.max((scaled.getHeight() - 150) / 2, 0),
                        150,
                        150
                );
            }
            if (!timeline) {
                // Chat-session shares get an icon drawn onto the thumbnail's top-left corner;
                // timeline shares keep the plain frame.
                Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ico_share_video);
                Canvas canvas = new Canvas(bmp);
                canvas.drawBitmap(icon, 0, 0, null);
            }
            // Share to WeChat
            sendMessage(activity, result.url, bmp, timeline);
        }
        else {
            ToastUtils.show((CharSequence) Globals.getInstance().getString(R.string.more_error));
        }
    }

    /**
     * Upload errors are logged and shown to the user with the same toast as an empty result.
     */
    private static void onVideoError(Throwable t) throws Exception {
        Log.e("WeChatShareHelper", "Error", t);
        ToastUtils.show((CharSequence) Globals.getInstance().getString(R.string.more_error));
    }

    /**
     * Inner Class: ShareResult
     */
    public static final class ShareResult {
        /**
         * Carries the background result to the main-thread callback; the shown code sets only
         * success, url and bitmap.
         */
        final Uri uri;
        final Uri thumbUri;
        final String url;
        final Bitmap bitmap;
        final boolean success;

        public ShareResult(boolean success, Uri uri, Uri thumbUri, String url, Bitmap bitmap) {
            this.uri = uri;
            this.thumbUri = thumbUri;
            this.url = url;
            this.bitmap = bitmap;
            this.success = success;
        }
    }

    private static boolean cancelOnBackPressed(Disposable shareObservable, Activity activity) {
        Log.debug("WeChatShareHelper", "OnBackPressed when busySession is showing");

        // Disposing stops the result from being delivered and triggers doFinally, which closes the
        // session; the back press is then passed on to the activity.
        shareObservable.dispose();
        activity.onBackPressed();
        return false;
    }

    static void shareImage(final Activity activity, Uri uri, final boolean timeline) {
        IWXAPI api;
        // A new API object is created and registered on every share.
        api = WXAPIFactory.createWXAPI(activity, ShareActionProvider.WECHAT_APP_ID, true);
        api.registerApp(ShareActionProvider.WECHAT_APP_ID);

        String imgPath = uri.getPath();
        WXImageObject imageObject = new WXImageObject();
        WXMediaMessage msg = new WXMediaMessage(imageObject);
        // If decoding fails, the message is still sent, just without thumbData.
        Bitmap bmp = ImageSaver.decodeScaledBitmap(imgPath, 150, 150, 2764800, false);
        imageObject.setImagePath(imgPath);
        if (bmp != null) {
            msg.thumbData = ImageSaver.toByteArray(bmp, true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The type prefix plus the current time in milliseconds labels each request.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        if (timeline)
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        else
            req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    private static void sendMessage(Context context, String url, Bitmap bm, final boolean timeline) {
        IWXAPI api;
        api = WXAPIFactory.createWXAPI(context, ShareActionProvider.WECHAT_APP_ID, true);
        api.registerApp(ShareActionProvider.WECHAT_APP_ID);

        WXMediaMessage.IMediaObject mediaObj;

        try {
            // The timeline gets the video URL directly, while a chat gets a webpage that wraps it;
            // an encoding failure is logged and the share is dropped without any toast.
            mediaObj = timeline ? buildVideoObject(url) : buildWebpageObject(url);
        }
        catch (UnsupportedEncodingException e) {
            Log.e("WeChatShareHelper", "", e);
            return;
        }
        // Rescaled to 150x150 whatever size arrives, which also bounds the thumbData size.
        bm = Bitmap.createScaledBitmap(bm, 150, 150, true);


        WXMediaMessage msg = new WXMediaMessage(mediaObj);
        msg.thumbData = ImageSaver.toByteArray(bm, true);
        msg.title = Globals.getInstance().getString(R.string.create_my_look);
        msg.description = Globals.getInstance().getString(R.string.share_wechat_video_description);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "video" + System.currentTimeMillis();
        req.message = msg;
        if (timeline)
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        else
            req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);


    }

    private static WXMediaMessage.IMediaObject buildWebpageObject(String url) throws UnsupportedEncodingException {
        WXWebpageObject webpageObject = new WXWebpageObject();
        // The video URL is URL-encoded so it fits into a single query parameter value.
        webpageObject.webpageUrl = "https://www.videoshare.example/wechat/video/?app=ymk&videoUrl="
                + URLEncoder.encode(url, "UTF-8");
        return webpageObject;
    }

    private static WXMediaMessage.IMediaObject buildVideoObject(String url) {
        WXVideoObject video = new WXVideoObject();
        video.videoUrl = url;
        return video;
    }
}
