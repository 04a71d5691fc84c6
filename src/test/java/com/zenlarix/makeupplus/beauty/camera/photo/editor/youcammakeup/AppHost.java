package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The host's part of starting the app under Robolectric: it creates the manifest's Application,
 * starts an intent through the full activity lifecycle, lets the main looper run, follows the
 * activities that the screens start, then prints what the screen shows and writes a PNG of it.
 *
 * Run by the README's start command, not by the test suite:
 *   -Dstart=            the launcher intent (MAIN/LAUNCHER of this package) of a returning user
 *   -Dstart=firstrun    the launcher intent of a fresh install (the opening tutorial first)
 *   -Dstart=ClassName   an activity class (simple name in the app's activity package, or a full name)
 *   -Dstart=ymk://...   a VIEW intent for that URI
 *   -Dextras=k=v,k2=v2  string extras
 *   -Dpng=path          where the PNG goes (target/screen.png)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private static final String ACTIVITY_PACKAGE = "com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity";

    @Test
    public void run() throws Exception {
        Activity activity = start(intentFor(System.getProperty("start", ""), System.getProperty("extras", "")));
        System.out.println("screen: " + activity.getClass().getName());
        System.out.print(describe(activity));
        File png = new File(System.getProperty("png", "target/screen.png"));
        writePng(activity, png);
        System.out.println("png: " + png.getAbsolutePath());
    }

    public static Intent intentFor(String target, String extras) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        if (target == null || target.isEmpty() || target.equals("launcher") || target.equals("firstrun")) {
            // A returning user's start: the opening tutorial was seen; "firstrun" is a fresh install's.
            QuickLaunchPreferenceHelper.setTutorialShown(!"firstrun".equals(target));
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        } else if (target.contains("://")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target)).setPackage(app.getPackageName());
        } else {
            String name = target.contains(".") ? target : ACTIVITY_PACKAGE + "." + target;
            intent = new Intent(app, Class.forName(name));
        }
        if (extras != null && !extras.isEmpty()) {
            for (String pair : extras.split(",")) {
                String[] kv = pair.split("=", 2);
                intent.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        return intent;
    }

    /** Starts the intent and each activity that the started screens go on to, up to a few hops. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws ClassNotFoundException {
        installProviders();
        Activity current = null;
        for (int hop = 0; hop < 6 && intent != null; hop++) {
            Class<? extends Activity> cls = resolve(intent);
            current = Robolectric.buildActivity(cls, intent).setup().get();
            idle();
            intent = nextStarted(current);
        }
        return current;
    }

    /**
     * The launcher intent on a device with a front camera whose user has granted the camera's
     * permissions (camera, storage, microphone; not the location of photos).
     */
    public static Activity startWithCamera() throws ClassNotFoundException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        return start(intentFor("", ""));
    }

    /** Creates the manifest's content providers once per application, as Android does when the process starts. */
    @SuppressWarnings("unchecked")
    private static void installProviders() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        if (app == providersInstalledFor) {
            return;
        }
        providersInstalledFor = app;
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
            for (ProviderInfo provider : info.providers == null ? new ProviderInfo[0] : info.providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Application providersInstalledFor;

    private static Class<? extends Activity> resolve(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                throw new IllegalArgumentException("no activity handles " + intent);
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            intent.setComponent(component);
        }
        return Class.forName(component.getClassName()).asSubclass(Activity.class);
    }

    private static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    private static Intent nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next;
    }

    /** A finger laid on the view's centre and lifted: a touch down and up dispatched to its window, as the screen does. */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The first view of the type in the tree under the view (the view itself first, then its children in order), or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Each visible view: its class, id name and text, indented by depth. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        describe(activity.getWindow().getDecorView(), 0, out);
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        out.append(view.getClass().getName());
        if (view.getId() != View.NO_ID) {
            try {
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                out.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    public static void writePng(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
