/*
 * Web viewer that prepares collage images and exposes them to a page through a JavaScript bridge.
 * On create it clears two status-session images, loads the saved collage templates, renders them
 * in a CollagePagerAdapter, then crops each rendered image and writes it back to its own path. The
 * cached collageCompletable is shared: prepareCollage subscribes first, and later setAllCollage
 * requests subscribe again, so the work runs once and later subscribers only wait for, or replay,
 * its result. The page can ask for the collage file URLs, upload one collage, or leave through
 * handleBackPressed. The last uploaded collage file is deleted in onDestroy.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyberlink.beautycircle.utility.js.JsBridge;
import com.cyberlink.uma.UMAUniqueID;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.masteraccess.Exporter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.editview.savemylook.collage.CollagePagerAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.CollageHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationJsBridge;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationShareImageUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.collageBasicView.CollageTemplateSource;
import com.pf.common.AppContext;
import com.pf.common.annotation.KeepAnnotation;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.FileHelper;
import com.pf.common.utility.Log;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.CompletableSubject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import w.dialogs.AlertDialog;

public class IbonWebViewActivity extends WebViewerExActivity {
    /**
     * Static, so it is shared by all instances; handleBackPressed fires it at most once and then
     * clears it.
     */
    private static DialogInterface.OnDismissListener dismissListener;
    private CollagePagerAdapter collagePagerAdapter;
    /**
     * Cached, so the clear, load and build steps run once however many times it is subscribed.
     */
    private Completable collageCompletable;
    /**
     * Volatile because the upload chain writes it from the bridge's calling thread, and onDestroy
     * reads it on the main thread.
     */
    private volatile File shareImageFile;
    /**
     * Set by the page's backToLauncher command just before back handling, which reads it to open
     * LauncherActivity instead of the default exit.
     */
    private boolean launcherRequested;
    private boolean hideTopBar;
    /**
     * When true, an exit finishes the activity directly, ahead of any launcher request.
     */
    private boolean backTargetFinish;
    private final CollagePagerAdapter.AddDirection addDirection = CollagePagerAdapter.AddDirection.Front;
    private final ConsultationShareImageUnit shareImageUnit = ConsultationShareImageUnit.create();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        if (intent != null) {
            hideTopBar = intent.getBooleanExtra("HideTopBar", false);
            backTargetFinish = intent.getBooleanExtra(getString(R.string.BACK_TARGET_FINISH), false);
        }
        if (webView != null) {
            // Fixes page text at 100% so the system font scale does not change the web layout.
            webView.getSettings().setTextZoom(100);
        }
        collagePagerAdapter = new CollagePagerAdapter(this);
        // Must run after the adapter is created, because the collage chain renders into
        // collagePagerAdapter.
        prepareCollage();
        getWindow().setSoftInputMode(16);
    }

    @Override
    public void onDestroy() {
        // Deletes only the file recorded by the most recent successful collage build.
        collagePagerAdapter.release();
        if (shareImageFile != null) {
            FileHelper.delete(shareImageFile);
        }
        super.onDestroy();
    }

    public static void setDismissListener(DialogInterface.OnDismissListener listener) {
        IbonWebViewActivity.dismissListener = listener;
    }

    @Override
    protected boolean handleBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        DialogInterface.OnDismissListener listener = IbonWebViewActivity.dismissListener;
        if (listener != null) {
            // There is no real dialog, so null is passed; the listener is then cleared so it fires
            // once.
            listener.onDismiss(null);
            IbonWebViewActivity.dismissListener = null;
        }
        if (webView != null) {
            webView.clearCache(true);
            webView.clearHistory();
            webView.clearView();
            // Loading a blank page stops any page content that is still running after the cache
            // and history are cleared.
            webView.loadUrl("about:blank");
        }
        // Checked before launcherRequested, so when this extra is set a backToLauncher command
        // still just finishes.
        if (backTargetFinish) {
            finish();
            return true;
        }
        if (launcherRequested) {
            startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
            finish();
            return true;
        }
        return super.handleBackPressed();
    }

    private void prepareCollage() {
        // The busy indicator stays up until the collage chain ends, whether it succeeds or fails;
        // errors are only logged here because the error dialog comes from the chain itself.
        final BusySession busyIndicator = createDefaultSession();
        collageCompletable = createCollageCompletable();
        // Subscribing on the io scheduler moves the image clearing and template loading off the
        // main thread; results come back on the main thread before the busy indicator closes.
        addDisposable(Completable.mergeArray(new CompletableSource[]{collageCompletable}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doFinally(new Action() {
            @Override
            public void run() throws Exception {
                busyIndicator.close();
            }
        }).subscribe(Functions.EMPTY_ACTION, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                Log.debug("IbonWebViewActivity", "prepare image failed", e);
            }
        }));
    }

    /**
     * Builds the chain: clear the two images from STATUS_SESSION, load the templates from
     * preferences, render them, and show an error dialog on the main thread if any step fails. The
     * trailing cache() keeps one shared result.
     */
    private Completable createCollageCompletable() {
        return Completable.fromRunnable(new Runnable() {
            @Override
            public void run() {
                ImmutableList<Long> ids = ImmutableList.of(-10L, -11L);
                StatusManager.getInstance().clearImages(ids, WebViewerExActivity.STATUS_SESSION);
            }
        }).andThen(CollageHelper.loadCollageTemplates(PreferenceHelper.getCollages()))
                .flatMapCompletable(new Function<List<CollageTemplateSource.CollageTemplate>, CompletableSource>() {
            @Override
            public CompletableSource apply(List<CollageTemplateSource.CollageTemplate> templates) throws Exception {
                return IbonWebViewActivity.this.buildCollages(templates);
            }
        }).observeOn(AndroidSchedulers.mainThread()).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                // The dialog is shown only while the activity still passes the checker; the
                // wrapped OK listener runs the normal back handling.
                if (ActivityChecker.of(IbonWebViewActivity.this).pass()) {
                    new AlertDialog.Builder(IbonWebViewActivity.this).setDefaultStyle()
                            .setMessage(R.string.consultation_no_collage)
                            .setPositiveButton(R.string.dialog_Ok,
                            ActivityChecker.wrap(ActivityChecker.of(IbonWebViewActivity.this), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            IbonWebViewActivity.this.handleBackPressed();
                        }
                    })).show();
                }
            }
        }).cache();
    }

    /**
     * Returns a subject that completes once every rendered page image has been cropped and
     * rewritten. It fails if the adapter ends with zero pages or any decode or write fails. The
     * finish listener is registered before addPages so that the finish callback is not missed.
     */
    private CompletableSource buildCollages(List<CollageTemplateSource.CollageTemplate> templates) {
        final CompletableSubject subject = CompletableSubject.create();
        collagePagerAdapter.setOnFinishListener(new CollagePagerAdapter.OnFinishListener() {
            @Override
            public void onFinish() {
                // If the activity no longer passes the checker, the listener returns without
                // signalling the subject.
                if (!ActivityChecker.of(IbonWebViewActivity.this).pass()) {
                    return;
                }
                if (IbonWebViewActivity.this.collagePagerAdapter.getCount() > 0) {
                    List completables = Lists.newArrayList();
                    for (int i = 0; i < IbonWebViewActivity.this.collagePagerAdapter.getCount(); i++) {
                        final String path = IbonWebViewActivity.this.collagePagerAdapter.getImagePath(i);
                        // Each page becomes a decode, crop and write step; Completable.concat
                        // below runs them one after another in page order.
                        completables.add(Single.fromCallable(new Callable<Bitmap>() {
                            @Override
                            public Bitmap call() throws Exception {
                                // A null result from decodeFile makes fromCallable fail, which
                                // errors the whole concat and therefore the subject.
                                return BitmapFactory.decodeFile(path);
                            }
                        }).map(new Function<Bitmap, File>() {
                            // For example, a 1000x1000 image has ratio 1.0, above 0.65, so it is
                            // cropped to width (int)(1000*0.65)=650, starting at
                            // x=(1000-650)/2=175. A 600x1000 image, ratio 0.6, is kept as it is.
                            @Override
                            public File apply(Bitmap bitmap) throws Exception {
                                // Crop wider images to a 0.65 width/height ratio, centered horizontally
                                Bitmap cropped = (float) bitmap.getWidth() / bitmap.getHeight() > 0.65F
                                        ? Bitmap.createBitmap(bitmap,
                                        (bitmap.getWidth() - (int) (bitmap.getHeight() * 0.65F)) / 2, 0,
                                        (int) (bitmap.getHeight() * 0.65F), bitmap.getHeight()) : bitmap;
                                // The cropped result overwrites the source image at the same path.
                                File file = new File(Objects.requireNonNull(path));
                                Bitmaps.Writer.DEFAULT.write(cropped, file);
                                return file;
                            }
                        }).ignoreElement());
                    }
                    Completable.concat(completables).subscribe(new Action() {
                        @Override
                        public void run() throws Exception {
                            subject.onComplete();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) throws Exception {
                            subject.onError(e);
                        }
                    });
                } else {
                    // An empty result reaches the doOnError dialog in createCollageCompletable.
                    subject.onError(new RuntimeException("collagePagerAdapter return empty collage"));
                }
            }
        });
        // Pages are added at the front, and rendering them eventually triggers the finish listener
        // registered above.
        collagePagerAdapter.addPages(addDirection, templates);
        return subject;
    }

    @Override
    protected void configureWebView(WebView view) {
        super.configureWebView(view);
        // The page reaches the bridge as control.action(command, json).
        view.addJavascriptInterface(new ShareJsBridge(), "control");
    }

    @Override
    protected boolean isTopBarHidden(Uri uri) {
        // The intent flag forces the top bar hidden; otherwise the superclass decides from the
        // URI.
        return hideTopBar || super.isTopBarHidden(uri);
    }

    @Override
    protected String getPageName() {
        return "SharePageWebViewActivity";
    }

    @KeepAnnotation
    private static final class PhotoRequest {
        @SerializedName("photonumber")
        private int photoNumber;
        @SerializedName("targetid")
        private String targetId = "";
    }

    @KeepAnnotation
    private static final class TargetRequest {
        @SerializedName("targetid")
        private String targetId = "";
    }

    @KeepAnnotation
    private static final class CollageUrls {
        @KeepAnnotation
        private static final class CollageUrl {
            private String url = "";
        }

        private List<CollageUrl> urls = new ArrayList<>();

        private static String toJson(CollagePagerAdapter adapter, Gson gson) {
            List<CollageUrls.CollageUrl> urls = collectUrls(adapter);
            if (CollectionUtils.isEmpty(urls)) {
                return "";
            }
            final CollageUrls collageUrls = new CollageUrls();
            collageUrls.urls = urls;
            // The wrapper object is serialized and then only its "urls" member is kept, so the
            // page receives an array, not an object.
            return gson.toJsonTree(collageUrls)
                    .getAsJsonObject()
                    .get("urls")
                    .toString();
        }

        private static List<CollageUrl> collectUrls(CollagePagerAdapter adapter) {
            final List<CollageUrl> list = new ArrayList<>();
            int i = 0;
            while (i < adapter.getCount()) {
                final String path = adapter.getImagePath(i);
                // Pages with an empty path are skipped, so array positions can differ from adapter
                // page indexes.
                if (!TextUtils.isEmpty(path)) {
                    final CollageUrl collageUrl = new CollageUrl();
                    collageUrl.url = "file://" + path;
                    list.add(collageUrl);
                }
                ++i;
            }
            return list;
        }
    }

    /**
     * The WebView calls these methods on its own background thread, not the main thread, so UI
     * work is posted to the main thread. The cache of built collage files is guarded by
     * synchronized methods.
     */
    private class ShareJsBridge {
        private final Gson gson;
        private final SparseArray<Single<File>> cachedFiles;

        private ShareJsBridge() {
            // HTML escaping is off so characters such as = and & in file URLs stay literal in the
            // JSON sent to the page.
            this.gson = new GsonBuilder().disableHtmlEscaping().create();
            this.cachedFiles = new SparseArray();
        }

        @JavascriptInterface
        public void action(final String s, final String s2) {
            Log.debug("IbonWebViewActivity", "action command " + s + " params " + s2);
            if ("setAllCollage".equalsIgnoreCase(s)) {
                this.handleSetAllCollage(s2);
            }
            else if ("backToCamera".equalsIgnoreCase(s)) {
                this.backToCamera();
            }
            else if ("backToLauncher".equalsIgnoreCase(s)) {
                this.backToLauncher();
            }
            else if ("ibonUpload".equalsIgnoreCase(s)) {
                this.ibonUpload(s2);
            }
        }

        private void handleSetAllCollage(final String s) {
            final TargetRequest targetRequest = this.gson.fromJson(s, TargetRequest.class);
            // Subscribing to the cached completable waits for the collage build if it is still
            // running, or completes at once if it is done; on error nothing is sent to the page.
            IbonWebViewActivity.this.addDisposable(IbonWebViewActivity.this.collageCompletable.subscribe(new Action() {
                @Override
                public void run() throws Exception {
                    final String urlsJson = CollageUrls.toJson(IbonWebViewActivity.this.collagePagerAdapter, ShareJsBridge.this.gson);
                    if (!TextUtils.isEmpty((CharSequence)urlsJson)) {
                        IbonWebViewActivity.this.runJsCall(new Callable<JsBridge.JsCall>() {
                            @Override
                            public JsBridge.JsCall call() throws Exception {
                                return ConsultationJsBridge.setAllCollageCall(urlsJson, targetRequest.targetId);
                            }
                        });
                    }
                    // The unique id is sent even when the URL list is empty and no collage call
                    // was made.
                    IbonWebViewActivity.this.runJsCall(new Callable<JsBridge.JsCall>() {
                        @Override
                        public JsBridge.JsCall call() throws Exception {
                            return ConsultationJsBridge.setUniqueId(UMAUniqueID.get(IbonWebViewActivity.this));
                        }
                    });
                }
            }, Functions.emptyConsumer()));
        }

        private void backToCamera() {
            AppContext.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    IbonWebViewActivity.this.handleBackPressed();
                }
            });
        }

        private void backToLauncher() {
            AppContext.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Set on the main thread before handleBackPressed, which reads it.
                    IbonWebViewActivity.this.launcherRequested = true;
                    IbonWebViewActivity.this.handleBackPressed();
                }
            });
        }

        private void ibonUpload(final String s) {
            final PhotoRequest photoRequest = this.gson.fromJson(s, PhotoRequest.class);
            // Requests that shouldSkip rejects for the 400 ms window return before any file or
            // upload is started.
            if (IbonWebViewActivity.this.getClickListenerFactory().shouldSkip(400L, TimeUnit.MILLISECONDS, (View) null)) {
                return;
            }
            // For a photo number that is already cached, the cached Single keeps the file from its
            // first build, so this new file is not written.
            final File shareImageFile = this.createShareImageFile();
            // Builds the chosen collage file or reuses the cached one, uploads it, and returns the
            // resulting URI with the unique id to the page; failures are only printed.
            IbonWebViewActivity.this.addDisposable(this.getCachedCollage(photoRequest.photoNumber, shareImageFile).flatMap(new Function<File, SingleSource<Uri>>() {
                @Override
                public SingleSource<Uri> apply(final File file) throws Exception {
                    return IbonWebViewActivity.this.shareImageUnit.uploadImage(file);
                }
            }).subscribe(new Consumer<Uri>() {
                @Override
                public void accept(final Uri uri) throws Exception {
                    IbonWebViewActivity.this.runJsCall(new Callable<JsBridge.JsCall>() {
                        @Override
                        public JsBridge.JsCall call() throws Exception {
                            return ConsultationJsBridge.ibonUploadResult(uri.toString(), UMAUniqueID.get(IbonWebViewActivity.this));
                        }
                    });
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable t) throws Exception {
                    t.printStackTrace();
                }
            }));
        }

        private File createShareImageFile() {
            final String folder = DownloadFolderHelper.getDownloadFolder();
            final long nanoTime = System.nanoTime();
            // For example, <download folder>/consultation_share_image/123456789/look_detail.jpg;
            // the nanoTime gives each call its own directory.
            final File file = new File(folder + "/consultation_share_image/" + nanoTime + "/look_detail.jpg");
            // Parent directories are created so the later bitmap write has a place to go.
            file.getParentFile().mkdirs();
            return file;
        }

        /**
         * Synchronized with getCachedCollage because the error callback and bridge calls can run
         * on different threads.
         */
        private synchronized void removeCachedCollage(final int n) {
            this.cachedFiles.remove(n);
        }

        /**
         * Lookup and insert happen under one lock, so two requests for the same photo number share
         * one Single.
         */
        private synchronized Single<File> getCachedCollage(final int n, final File file) {
            Single<File> single;
            if ((single = this.cachedFiles.get(n)) == null) {
                single = this.buildCollageFile(n, file);
                this.cachedFiles.append(n, single);
            }
            return single;
        }

        private Single<File> buildCollageFile(final int n, final File file) {
            // Deferred so the adapter path is read when the Single is subscribed. cache() replays
            // the written file to later subscribers, and an error removes the entry so the next
            // request rebuilds it.
            return Single.defer(new Callable<SingleSource<File>>() {
                @Override
                public SingleSource<File> call() throws Exception {
                    final String path = IbonWebViewActivity.this.collagePagerAdapter.getImagePath(n);
                    if (TextUtils.isEmpty((CharSequence)path)) {
                        return Single.error(new RuntimeException("collage image path is empty"));
                    }
                    // decodeFile runs inside the deferred call; a null result makes Single.just
                    // throw, which fails this Single.
                    return Single.just(BitmapFactory.decodeFile(path)).map(new Function<Bitmap, File>() {
                        @Override
                        public File apply(final Bitmap bitmap) throws Exception {
                            File output = file;
                            // Without a target file, it writes to a new export photo path, after
                            // making sure the export folder is ready or can be accessed.
                            if (output == null) {
                                final String folderPath = Exporter.getExportFolderPath();
                                final File folder = new File(folderPath);
                                if (!Exporter.isExportFolderReady() && !Exporter.checkFolderAccess((SettableFuture) null, folder)) {
                                    throw new RuntimeException("Create out put folder failed");
                                }
                                output = new File(Exporter.newPhotoFilePath());
                            }
                            Bitmaps.Writer.DEFAULT.write(bitmap, output);
                            return output;
                        }
                    });
                }
            }).doOnSuccess(new Consumer<File>() {
                @Override
                public void accept(final File f) throws Exception {
                    // Records the written file so onDestroy can delete it; each success replaces
                    // the previous value.
                    IbonWebViewActivity.this.shareImageFile = f;
                }
            }).doOnError(new Consumer<Throwable>() {
                @Override
                public void accept(final Throwable t) throws Exception {
                    ShareJsBridge.this.removeCachedCollage(n);
                }
            }).cache();
        }
    }
}
