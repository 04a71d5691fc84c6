/*
 * Base for live camera controllers: it owns a LiveEffectManager whose settings it exposes, routes
 * barrier touches to a replaceable handler and keeps look and effect flags for subclasses. Static
 * helpers turn view, frame and offset sizes into crop or inset rectangles and into sizes snapped
 * to multiples of 16. Other static helpers pick the camera library from the quick-launch setting
 * or a test index. Lifecycle, capture and key hooks here do nothing or report false, and
 * loadStickerTemplate fails, until a subclass overrides them.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera;

import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.MotionEvent;
import android.view.View;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.makeupcam.camera.LiveEffectManager;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.LiveMakeupSettings;
import com.pf.makeupcam.utility.AspectRatio;
import com.pf.pfcamera.PfCameraFactory;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.template.FunStickerTemplate;

import w.BarrierView;
import w.DeviceSize;

public abstract class BaseCameraCtrl
        implements SurfaceHolder.Callback, LiveCameraView, LiveCategoryProvider, BarrierView.OnBarrierTouchListener
{
    private static final String TAG = "BaseCameraCtrl";

    /**
     * Created with the controller and kept for its life, so getEffectManager and getCameraSettings
     * always refer to the same manager.
     */
    private final LiveEffectManager effectManager = new LiveEffectManager();
    private View touchAnchor;
    /**
     * Set together with touchAnchor by setTouchHandler; while it is null onBarrierTouch handles no
     * touch.
     */
    private widget.BarrierView.OnBarrierTouchListener touchHandler;
    /**
     * Set by setLookApplied and setEffectApplied for subclasses to read.
     */
    protected boolean lookApplied;
    protected boolean effectApplied;

    /**
     * Applies the live panels' effect configs to this camera.
     */
    public LiveEffectManager getEffectManager()
    {
        return effectManager;
    }

    /**
     * The live makeup settings of this camera's effects.
     */
    public LiveMakeupSettings getCameraSettings()
    {
        return effectManager.getSettings();
    }

    /**
     * The effect control of this camera.
     */
    public ApplyEffectCtrl getApplyEffectCtrl()
    {
        // Comes from getCamera()'s object, not from effectManager.
        return getCamera().getApplyEffectCtrl();
    }

    public LiveCategoryCtrl.LiveCategory getLiveCategory()
    {
        return LiveCategoryCtrl.LiveCategory.NONE;
    }

    /**
     * Returns insets, not coordinates: left and right are zero and top and bottom are margins to
     * trim. The kept height is frameWidth times the 16:9 value. When the frame is narrower than
     * the layout, the offset is trimmed at the top and the rest below; otherwise all the excess
     * goes to the bottom. With a kept height of 1600 in a 1920-high frame and offset 100, that
     * gives top 100 and bottom 220, or top 0 and bottom 320.
     */
    protected static Rect computeCenterCropRect(int layoutWidth, int layoutHeight,
                                                 int frameWidth, int frameHeight,
                                                 int verticalOffset)
    {
        int top = 0;
        int bottom = 0;

        int newFrameWidth = frameWidth;
        int newFrameHeight = (int) (newFrameWidth * AspectRatio.RATIO_16_TO_9.getValue());

        if (newFrameWidth / (float)frameHeight < layoutWidth / (float)layoutHeight) {
            bottom = frameHeight - verticalOffset - newFrameHeight;
            top = verticalOffset;
        } else {
            bottom = frameHeight - newFrameHeight;
        }

        return new Rect(0, top, 0, bottom);
    }

    /**
     * The centred part of a width x height frame whose height-to-width ratio is outputAspect;
     * frameAspect is the frame's own ratio. Sizes are kept even for YUV data.
     */
    protected static Rect computeCenterCropRect(int width, int height, float frameAspect, float outputAspect)
    {
        // With 1280x720, frameAspect 0.5625 and outputAspect 0.75 the else branch gives cropWidth
        // 960 and left 160, so the rect is (160, 0, 1120, 720); makeEven with -1 moves odd sizes
        // and offsets down by one.
        int cropWidth = width;
        int cropHeight = height;
        if (frameAspect > outputAspect) {
            cropHeight = makeEven(Math.round(width * outputAspect), -1);
        } else {
            cropWidth = makeEven(Math.round(height / outputAspect), -1);
        }
        final int left = makeEven((width - cropWidth) / 2, -1);
        final int top = makeEven((height - cropHeight) / 2, -1);
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }

    /**
     * Also returns insets. If the offset is at least the intrinsic height, the band runs from
     * offset minus intrinsicHeight to the offset. If the view is at least that tall, only the
     * bottom is trimmed. Otherwise the sides lose the width the scaled frame falls short by, with
     * the odd pixel on the right.
     */
    protected static Rect computeLetterboxRect(int newWidth, int newHeight,
                                                int viewWidth, int viewHeight,
                                                int verticalOffset, int intrinsicHeight)
    {
        int top = 0;
        int bottom = 0;
        int right = 0;
        int left = 0;
        if (verticalOffset >= intrinsicHeight) {
            bottom = viewHeight - verticalOffset;
            top = verticalOffset - intrinsicHeight;
        } else if (viewHeight >= intrinsicHeight) {
            bottom = viewHeight - intrinsicHeight;
        } else {
            // Integer math multiplies before dividing: newWidth 1080, newHeight 1900 and a
            // 1080x1800 view give 1080 - 1944000/1900 = 57, so left 28 and right 29.
            int shouldHide = viewWidth - newWidth * viewHeight / newHeight;

            left = shouldHide / 2;
            right = shouldHide - left;
            // hide left and right
        }

        // Close to 16:9: crop top and bottom instead of the sides
        float viewRatio = (float) newHeight / newWidth - 1.7777778F;
        // Continuing the example, 1900/1080 is within 0.1 of 16:9 and left is 28, so
        // 1800*1080/1024 = 1898 gives top = bottom = (1800 - 1898)/2 = -49, and the side insets
        // become zero.
        if (Math.abs(viewRatio) <= 0.1 && left > 0) {
            top = (viewHeight - viewHeight * viewWidth / (viewWidth - left * 2)) / 2;
            bottom = top;
            left = 0;
            right = 0;
        }

        return new Rect(left, top, right, bottom);
    }

    /**
     * Here width is the total that height and offset are measured against: width 1920, height 1440
     * and offset 200 give top 200 and bottom 280. If height exceeds width minus offset, e.g. 1800,
     * the offset is dropped: top 0, bottom 120.
     */
    static Rect computeOffsetRect(int width, int height, int verticalOffset)
    {
        int top = verticalOffset;
        int bottom = width - verticalOffset - height;
        if (height > width - verticalOffset) {
            top = 0;
            bottom = width - height;
        }

        return new Rect(0, top, 0, bottom);
    }

    protected static DeviceSize getRatio16To9Size(final int w, final int h)
    {
        return computeFittedSize(AspectRatio.RATIO_16_TO_9, w, h);
    }

    protected static DeviceSize getRatio4To3Size(final int w, final int h)
    {
        return computeFittedSize(AspectRatio.RATIO_4_TO_3, w, h);
    }

    /**
     * Shrinks only the side that is too long for the ratio, judged by comparing w/h with its
     * value, and rounds that side down to a multiple of 16; the other side is kept.
     */
    private static DeviceSize computeFittedSize(
            final AspectRatio destinationRatio, int w, int h)
    {
        if (w / (float)h > destinationRatio.getValue()) {
            w = alignTo16((int) (h * destinationRatio.getValue()));
        } else {
            h = alignTo16(
                    (int) (w * AspectRatio.inverse(destinationRatio).getValue()));
        }
        return new DeviceSize(w, h);
    }

    /**
     * Rounds toward zero to a multiple of 16: 1000 gives 992, 1008 stays.
     */
    protected static int alignTo16(int val)
    {
        return val - val % 16;
    }

    /**
     * Odd values move by offset, so 7 becomes 6 with -1 or 8 with 1; even values come back
     * unchanged.
     */
    protected static int makeEven(int val, int offset)
    {
        if (val % 2 != 0) {
            val += offset;
        }
        return val;
    }

    /**
     * targetHeight acts as a factor on w in the first branch and a divisor of h in the second, and
     * the band is centred with its start made even upward. For 720x1280 with both targets 1, b is
     * 720 and t is 280, so the rect is (0, 280, 720, 1000).
     */
    protected static Rect computeFitRect(
            final int w, final int h, final float targetWidth, final float targetHeight)
    {
        int l, t, r, b;
        if (targetWidth / targetHeight >= 1) {
            b = alignTo16((int) (w * targetHeight));
            t = makeEven((h - b) / 2, 1);
            b += t;

            l = 0;
            r = w;
        } else {
            r = alignTo16((int) (h / targetHeight));
            l = makeEven((w - r) / 2, 1);
            r += l;

            t = 0;
            b = h;
        }

        return new Rect(l, t, r, b);
    }

    /**
     * Debug builds show the message as a toast; other builds only log it at debug level, with a
     * Throwable carrying the message and stack.
     */
    protected static void showCameraError(final String errorMessage)
    {
        if (AppContext.isDebugBuild()) {
            ToastUtils.show((CharSequence) errorMessage);
        } else {
            Log.d(TAG, "handleVideoRecordingError", new Throwable(errorMessage));
        }
    }

    /**
     * Template modes use the registry's given name and other modes its SKU English name; a mode
     * with no registered effect gets an empty string.
     */
    public static String getModeName(final BeautyMode beautyMode)
    {
        if (BeautyEffectRegistry.getInstance().hasEffect(beautyMode)) {
            final String given = BeautyEffectRegistry
                    .getInstance().getGivenName(beautyMode);
            final String skuEn = BeautyEffectRegistry
                    .getInstance().getSkuEnName(beautyMode);
            return SkuTemplateUtils.isTemplateMode(beautyMode) ? given : skuEn;
        }
        return "";
    }

    public void onCameraStarted() {

    }

    public void applyStickerTemplate(final FunStickerTemplate template)
    {
    }

    public ListenableFuture<FunStickerTemplate> loadStickerTemplate(
            final FunStickerTemplate template)
    {
        // Default for controllers without stickers: callers get a failed future holding
        // UnsupportedOperationException.
        return Futures.immediateFailedFuture(new UnsupportedOperationException());
    }

    /**
     * From here to onRelease every hook is empty or returns false; key handlers returning false
     * leave the event unconsumed.
     */
    public void onPauseCamera() {

    }

    public void onResumeCamera() {

    }

    public void onStopCamera() {

    }

    public void onPreviewStarted() {

    }

    public void onDestroyCamera() {

    }

    public void onCameraError() {

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean isCapturing() {
        return false;
    }

    public boolean isFlashOn() {
        return false;
    }

    public void onCaptureStarted() {

    }

    public void onCaptureFinished() {

    }

    public void onFaceDetected() {

    }

    public boolean isReady2() {
        return false;
    }

    public void onSwitchCamera() {

    }

    public void onRelease() {

    }

    /**
     * Touches on the camera's barrier go to the handler, except those on the anchor view, which
     * keeps its own; a null handler stops it.
     */
    public void setTouchHandler(View anchor, widget.BarrierView.OnBarrierTouchListener handler) {
        touchAnchor = anchor;
        touchHandler = handler;
    }

    /**
     * Tests the raw screen point against the anchor's on-screen bounds, left and top inclusive,
     * right and bottom exclusive: an anchor at (100, 200) sized 50x40 takes (149, 239) but not
     * (150, 239). Returning false leaves the touch unhandled here.
     */
    @Override
    public boolean onBarrierTouch(View v, MotionEvent event, boolean outside) {
        if (touchHandler == null) {
            return false;
        }
        if (touchAnchor != null) {
            final int[] location = new int[2];
            touchAnchor.getLocationOnScreen(location);
            if (event.getRawX() >= location[0] && event.getRawX() < location[0] + touchAnchor.getWidth()
                    && event.getRawY() >= location[1] && event.getRawY() < location[1] + touchAnchor.getHeight()) {
                return false;
            }
        }
        return touchHandler.onBarrierTouch(v, event, outside);
    }

    /** Whether a look is on the preview. */
    public void setLookApplied(boolean applied) {
        lookApplied = applied;
    }

    /** Whether a colour effect is on the preview. */
    public void setEffectApplied(boolean applied) {
        effectApplied = applied;
    }

    /** The guid of the look in use on the camera. */
    public String getLookGuid() {
        // Reads the LiveSettingCtrl singleton's current look, not anything held by effectManager.
        return com.pf.makeupcam.camera.LiveSettingCtrl.getInstance().getUsingLook().getGuid();
    }

    /** The guid of the sku the camera was opened to try; null when it was opened for none. */
    public String getSkuGuid() {
        return null;
    }

    /**
     * Whether premium looks ignore touches here; when false a tap on a premium look the user has
     * no access to leads to the store instead of applying it.
     */
    public boolean isPremiumLocked() {
        return false;
    }

    /**
     * True for the video call camera, whose panels use the video layouts and colors.
     */
    @Override
    public boolean isVideoMode() {
        return false;
    }

    /**
     * Whether the preview fills the screen, so panels lie over it; a camera that does not say
     * so gets the opaque panel background.
     */
    @Override
    public boolean isFullScreen() {
        return false;
    }

    /**
     * The live makeup engine is still applying an effect.
     */
    @Override
    public boolean isBusy() {
        return LiveMakeupCtrl.isBusy();
    }

    /**
     * Quick launch forces CAMERA_2; otherwise the test config index picks an enum value, and any
     * index outside the enum, such as -1, falls back to CAMERA_1.
     */
    static PfCameraFactory.CameraLibrary getCameraLibrary()
    {
        if (QuickLaunchPreferenceHelper.isQuickLaunchEnabled()) {
            return PfCameraFactory.CameraLibrary.CAMERA_2;
        }
        final int id = TestConfigHelper.getInstance().getCameraLibraryIndex();
        final PfCameraFactory.CameraLibrary[] values = PfCameraFactory.CameraLibrary.values();
        if (id < 0 || id >= values.length) {
            return PfCameraFactory.CameraLibrary.CAMERA_1;
        }
        return values[id];
    }

    static String getCameraLibraryName()
    {
        // Only CAMERA_2 maps to "Camera2"; every other library falls to the default "Camera1".
        switch (getCameraLibrary()) {
            default: return "Camera1";
            case CAMERA_2: return "Camera2";
        }
    }

}
