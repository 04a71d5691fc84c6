/*
 * Builds the list of share destinations for a photo or video and carries out the share to the one
 * the user picks. A concrete provider fixes the MIME type and the ordered list of ShareActionType
 * values. queryShareTargets first adds each available type as a ShareTarget, then appends every
 * other activity that resolves the share intent, sorted by label. ShareTarget.share sends OTHERS
 * targets through an explicit intent built by shareToActivity, and hands each typed target to its
 * enum constant, which sends analytics and then performs its own share. Story sharing
 * (INSTAGRAM_STORIES) may first resolve a look link through ShareLookInfo, reading the static
 * lookBuilder that callers set beforehand.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.PointActionSetting;
import com.cyberlink.beautycircle.utility.PointHelper;
import com.cyberlink.beautycircle.utility.ShareUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.CrossType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKAfterSavePhotoEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKShareToEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.SyncRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.CameraRedirectPageUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.UiSession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActivityUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.EditViewActivityForIntent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.IbonWebViewActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.CameraCtrl;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationConfig;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DimensionUtils;
import com.pf.common.utility.FileHelper;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.StringUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.UriUtils;
import com.pf.makeupcam.camera.CameraExecutors;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import w.dialogs.AlertDialog;
import w.dialogs.BackPressListener;

public abstract class ShareActionProvider {

    /**
     * Resolved once, when the class is initialised, from a string resource through Globals.
     */
    public static final String WECHAT_APP_ID =  Globals.getInstance().getResources().getString(R.string.share_wechat_app_id);
    /**
     * One callback manager for the whole process. Every FACEBOOK share registers its ShareDialog
     * callback on it, and the SDK reports results only through a manager that receives the host
     * activity's activity results.
     */
    public static final CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * Host used to start intents and dialogs. I_BON and story sharing cast it to
     * BaseFragmentActivity, so those types need such a host.
     */
    private final Activity activity;
    /**
     * Ordered typed destinations; this order is the order of the leading part of the
     * queryShareTargets result.
     */
    protected final List<ShareActionType> shareTypes;
    private final String mimeType;
    /**
     * Fixed per provider at construction and returned as is by getPackageNames.
     */
    private final String[] packageNames;

    /**
     * Set by callers before a story share and read by shareToStory. When it is null, or the share
     * is a video, no content link is sent. Being static, one value is shared by every provider and
     * activity.
     */
    public static ShareLookInfo.Builder lookBuilder;


    /**
     * The three abstract factories are called from the super constructor. Overrides therefore run
     * before any subclass field initialiser, and they must not depend on subclass fields. The
     * shown subclasses return constants or the brand config.
     */
    public ShareActionProvider(Activity activity) {
        this.activity = activity;
        this.mimeType = getMimeType();
        this.shareTypes = createShareTypes();
        this.packageNames = createPackageNames();
    }

    /**
     * Returns the typed targets first, in shareTypes order, followed by every other activity that
     * accepts the share intent, sorted by label. A fileCount above 1 queries with
     * ACTION_SEND_MULTIPLE; 0 and 1 both query with ACTION_SEND. The block list must be non-null
     * whenever some activity resolves. Its entries are matched case-insensitively, so
     * "Com.Example.App" blocks "com.example.app". Only the block list keeps a package already
     * shown as a typed target from also appearing among the others.
     */
    public List<ShareTarget> queryShareTargets(int fileCount, String[] blockListToDeleteCache) {

        Intent targetShareIntent = new Intent();
        targetShareIntent.setType(mimeType);

        if(fileCount > 1){
            targetShareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        }else{
            targetShareIntent.setAction(Intent.ACTION_SEND);
        }

        PackageManager packageManager = Globals.getInstance().getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT, which an
        // implicit startActivity also requires.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(targetShareIntent, PackageManager.MATCH_DEFAULT_ONLY);

        List<ShareTarget> shareTargets = new ArrayList<>();
        List<ShareTarget> shareTargetsOthers = new ArrayList<>();

        // Retrieve the type-predefined packages which are specifically handled by each type class
        shareTargets.addAll(buildTypeTargets());

        if(!resolveInfoList.isEmpty()){

            for(ResolveInfo resolveInfo : resolveInfoList){

                boolean isBlocked = false;
                // Lower-cased with Locale.US so the match does not depend on the device locale,
                // such as the Turkish dotless i.
                String packageName = resolveInfo.activityInfo.packageName.toLowerCase(Locale.US);

                // Filter the ResolveInfo which is in the block list dynamically defined by each Caller
                for(String packageNameBlocked : blockListToDeleteCache){
                    if(packageName.equals(packageNameBlocked.toLowerCase(Locale.US))){
                        isBlocked = true;
                        break;
                    }
                }

                if(!isBlocked){
                    // With quick launch enabled, no OTHERS target is added, so the result holds
                    // only the typed targets.
                    if(!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
                        // Retrieve the type-unspecified packages
                        shareTargetsOthers.add(new ShareTarget(resolveInfo, ShareActionType.OTHERS, (resolveInfo.loadLabel(Globals.getInstance().getPackageManager()))));
                    }
                }
            }

        }

        // Sort the part of type-unspecified packages with names
        Collections.sort(shareTargetsOthers, new LabelComparator());
        // Appended after sorting, so the typed targets keep their configured order at the top.
        shareTargets.addAll(shareTargetsOthers);
        return shareTargets;
    }

    /**
     * Keeps each type whose isAvailable passes for this provider. The attached ActivityInfo may be
     * null: BEAUTY_CIRCLE and I_BON return null from findActivityInfo.
     */
    private List<ShareTarget> buildTypeTargets() {
        List<ShareTarget> ret = new ArrayList<>();
        for (ShareActionType type : shareTypes) {
            if (type.isAvailable(this)) {
                ret.add(new ShareTarget(type.findActivityInfo(this), type));
            }
        }
        return ret;
    }

    /**
     * Uses the provider's own MIME type. activityInfo must not be null, because its fields are
     * read before the guarded overload runs.
     */
    public void shareToActivity(ActivityInfo activityInfo, List<Uri> uris) {
        shareToActivity(activityInfo.packageName, activityInfo.name, mimeType, uris);
    }

    /**
     * Tags the intent with CrossType.YMK_SHARE. YOU_CAM_PERFECT_EDIT calls the five-argument form
     * directly to pass a different CrossType.
     */
    public void shareToActivity(String packageName, String name, String mimeType, List<Uri> uris){
        shareToActivity(packageName, name, mimeType, uris, CrossType.YMK_SHARE);
    }

    /**
     * Starts an explicit intent to the named activity. Any failure is caught and reported in a
     * non-cancelable dialog instead of being thrown. This covers an activity that no longer exists
     * and an empty uris list, whose get(0) fails inside the try.
     */
    public void shareToActivity(String packageName, String name, String mimeType, List<Uri> uris, CrossType type){
        try {
            Intent targetShareIntent = new Intent();
            targetShareIntent.setType(mimeType);
            targetShareIntent.setClassName(packageName, name);

            // Several URIs go as a list extra unchanged, while a single URI is first passed
            // through UriUtils.toShareUri.
            if (uris.size() > 1) {
                targetShareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                // The list extra needs an ArrayList, so any other List implementation is copied
                // into one; an ArrayList is passed as is.
                ArrayList<Uri> list = (uris instanceof ArrayList) ? (ArrayList<Uri>) uris : new ArrayList<Uri>(uris);
                targetShareIntent.putExtra(Intent.EXTRA_STREAM, list);
            } else {
                targetShareIntent.setAction(Intent.ACTION_SEND);
                targetShareIntent.putExtra(Intent.EXTRA_STREAM, UriUtils.toShareUri(uris.get(0)));

                // Only single-item shares to these package names also get an EXTRA_TEXT caption: a
                // slash followed by the localized created-by string.
                if (StringUtils.isEqual(packageName, "com.twitter.android")) {
                    String labelCreated = "/" + activity.getResources().getString(R.string.share_created_by);
                    targetShareIntent.putExtra(Intent.EXTRA_TEXT, labelCreated);
                } else if(StringUtils.isEqual(packageName, "com.sina.weibo") ||
                        StringUtils.isEqual(packageName, "com.weico.international")){
                    String labelCreatedForWeibo = "/" + activity.getResources().getString(R.string.share_created_4_weibo);
                    targetShareIntent.putExtra(Intent.EXTRA_TEXT, labelCreatedForWeibo);
                }
            }

            // Added to every intent, whichever package receives it, as the int from
            // CrossType.getType.
            targetShareIntent.putExtra("CrossType", type.getType());
            targetShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // Read permission on all receiver side

            activity.startActivity(targetShareIntent);

        }catch (Throwable t) {
            Log.e("ShareActionProvider", "Something wrong when sharing: " + t);
            AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(activity);
            builder.setDefaultStyle()
                    .setMessage(R.string.fail_to_share)
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .show().setCancelable(false);

        }
    }


    /**
     * Called once from the constructor. The returned type is used for every intent and activity
     * lookup of this provider.
     */
    protected abstract String getMimeType();

    /**
     * Called once from the constructor. The order returned is the display order of the typed
     * targets.
     */
    protected abstract List<ShareActionType> createShareTypes();

    /**
     * Called once from the constructor. The array is stored and returned by getPackageNames.
     */
    protected abstract String[] createPackageNames();

    public String[] getPackageNames(){
        return packageNames;
    }

    /**
     * One row of the share list: either a typed destination, or an OTHERS entry backed by a
     * resolved activity and its loaded label. As an inner class it reaches the enclosing provider
     * for icon and label lookups.
     */
    public final class ShareTarget {

        /**
         * Null for typed targets whose type finds no activity, such as BEAUTY_CIRCLE and I_BON.
         */
        private final ActivityInfo activityInfo;
        private final ShareActionType shareType;

        /**
         * Set only for OTHERS entries; typed entries leave it and label null.
         */
        private ResolveInfo resolveInfo;
        private CharSequence label;

        /**
         * For OTHERS entries. It keeps the label loaded in queryShareTargets, which
         * LabelComparator compares.
         */
        public ShareTarget(ResolveInfo info, ShareActionType type, CharSequence label) {
            resolveInfo = info;
            activityInfo = info.activityInfo;
            shareType = type;
            this.label = label;
        }

        /**
         * For typed entries. Their label and icon come from the type, so none is stored here.
         */
        public ShareTarget(ActivityInfo info, ShareActionType type) {
            activityInfo = info;
            shareType = type;
        }

        /**
         * OTHERS entries load the icon of the target activity. Typed entries ask their type, which
         * may return a fixed drawable, the found app's icon or null.
         */
        public Drawable getIcon() {
            if(shareType == ShareActionType.OTHERS)
                return activityInfo.loadIcon(Globals.getInstance().getPackageManager());
            else
                return shareType.getIcon(ShareActionProvider.this);
        }

        public CharSequence getLabel() {
            if(shareType == ShareActionType.OTHERS)
                return label;
            else
                return shareType.getLabel(ShareActionProvider.this);
        }

        /**
         * The share goes to parent, not to the enclosing provider. OTHERS entries start the
         * activity and return an already completed future. Typed entries delegate to
         * ShareActionType.share, whose future may never complete. Points are recorded here for
         * OTHERS and for every type except BEAUTY_CIRCLE and FACEBOOK; FACEBOOK records them only
         * in its success callback.
         */
        public final Future<?> share(ShareActionProvider parent, List<Uri> uris) {
            if(shareType == ShareActionType.OTHERS) {
                parent.shareToActivity(activityInfo, uris);
                // shareToActivity only starts an activity and reports no result, so the future is completed at once.
                SettableFuture<Void> future = SettableFuture.create();
                future.set(null);

                PointHelper.INSTANCE.recordAction(PointActionSetting.SharePhoto, System.currentTimeMillis(), false);
                return future;
            } else if (shareType != ShareActionType.BEAUTY_CIRCLE && shareType != ShareActionType.FACEBOOK) {
                PointHelper.INSTANCE.recordAction(PointActionSetting.SharePhoto, System.currentTimeMillis(), false);
            }
            return shareType.share(parent, uris);
        }

        /**
         * Rechecks installation of OTHERS entries at call time. Typed entries report true, because
         * their availability was judged when the list was built.
         */
        public boolean isAvailable() {
            if(shareType == ShareActionType.OTHERS && activityInfo != null) {
                return PackageUtils.isInstalled(Globals.getInstance(), activityInfo.packageName);
            }

            return true;
        }
    }

    // Sort the type-unspecified list based on their labels
    static class LabelComparator implements Comparator {
        /**
         * One collator per comparator, for the default locale at construction time.
         */
        private final Collator sCollator = Collator.getInstance();

        LabelComparator() {
            // Collator.SECONDARY is 1, so this sets strength 0, which is PRIMARY. Only base
            // letters count, so "Éclair" and "eclair" compare equal.
            sCollator.setStrength(Collator.SECONDARY - 1);
        }

        @Override
        public final int compare(Object o1, Object o2) {
            // Raw Comparator, so this untyped overload casts both arguments. Only lists of
            // ShareTarget may be sorted with it.
            return compare((ShareTarget) o1, (ShareTarget) o2);
        }

        public final int compare(ShareTarget a, ShareTarget b) {
            // Both labels must be non-null. This holds for the OTHERS targets sorted in
            // queryShareTargets, whose labels come from loadLabel.
            return this.sCollator.compare(a.label.toString(), b.label.toString());
        }
    }

    /**
     * Photo provider: it offers the widest set of typed destinations, in the order listed.
     */
    public static class ImageShareProvider extends ShareActionProvider {

        public ImageShareProvider(Activity activity) {
            super(activity);
        }

        @Override
        protected String getMimeType() {
            return "image/*";
        }

        @Override
        protected List<ShareActionType> createShareTypes() {
            // YOU_CAM_PERFECT_EDIT is listed, but its isAvailable always returns false, so it
            // never reaches the built list.
            return Arrays.asList(new ShareActionType[]{
                    ShareActionType.BEAUTY_CIRCLE,
                    ShareActionType.I_BON,
                    ShareActionType.FACEBOOK,
                    ShareActionType.WHATS_APP,
                    ShareActionType.INSTAGRAM,
                    ShareActionType.INSTAGRAM_STORIES,
                    ShareActionType.WECHAT,
                    ShareActionType.WECHAT_MOMENT,
                    ShareActionType.LINE,
                    ShareActionType.U,
                    ShareActionType.WEIBO,
                    ShareActionType.YOU_CAM_PERFECT_EDIT,
                    ShareActionType.YOU_CAM_PERFECT_COLLAGE
            });
        }

        @Override
        protected String[] createPackageNames() {
            // Returned by getPackageNames; queryShareTargets does not consult it.
            return new String[]{"com.facebook.katana",
                        "com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup",
                        "xxxxxxxxxxxxxx",
                        "com.tencent.mm",
                        "com.sina.weibo",
                        "xxxxxxxxxxxxxx",
                        "xxxxxxxxxxxxxx",
                        "com.whatsapp",
                        "com.instagram.android",
                        "jp.naver.line.android"
            };
        }

    }

    /**
     * Photo provider whose typed destinations come from the current consultation brand
     * configuration instead of a fixed list.
     */
    public static class QuickLaunchShareProvider extends ShareActionProvider {

        public QuickLaunchShareProvider(Activity activity) {
            super(activity);
        }

        @Override
        protected String getMimeType() {
            return "image/*";
        }

        @Override
        protected List<ShareActionType> createShareTypes() {
            // Runs inside the super constructor, so the brand config in effect at construction
            // stays fixed for the provider's life.
            return ConsultationModeUnit.getCurrentBrandConfig().getShareActionTypes();
        }

        @Override
        protected String[] createPackageNames() {
            // Same as the photo list, with four more package names at the end.
            return  new String[]{"com.facebook.katana",
                    "com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup",
                    "xxxxxxxxxxxxxx",
                    "com.tencent.mm",
                    "com.sina.weibo",
                    "xxxxxxxxxxxxxx",
                    "xxxxxxxxxxxxxx",
                    "com.whatsapp",
                    "com.instagram.android",
                    "jp.naver.line.android",
                    "com.twitter.android",
                    "com.android.email",
                    "com.google.android.gm",
                    "com.android.mms"
            };
        }


    }


    public static class FileShareProvider extends ShareActionProvider {

        public FileShareProvider(Activity activity) {
            super(activity);
        }

        @Override
        protected String getMimeType() {
            return "video/mp4";
        }

        @Override
        protected List<ShareActionType> createShareTypes() {
            // I_BON, WEIBO and the two YOU_CAM_PERFECT types are not offered for video.
            return Arrays.asList(new ShareActionType[]{
                    ShareActionType.BEAUTY_CIRCLE,
                    ShareActionType.FACEBOOK,
                    ShareActionType.WHATS_APP,
                    ShareActionType.INSTAGRAM,
                    ShareActionType.INSTAGRAM_STORIES,
                    ShareActionType.WECHAT,
                    ShareActionType.WECHAT_MOMENT,
                    ShareActionType.LINE,
                    ShareActionType.U
            });
        }

        @Override
        protected String[] createPackageNames() {
            return new String[]{"com.facebook.katana",
                    "com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup",
                    "xxxxxxxxxxxxxx",
                    "com.tencent.mm",
                    "com.sina.weibo",
                    "xxxxxxxxxxxxxx",
                    "xxxxxxxxxxxxxx",
                    "com.whatsapp",
                    "com.instagram.android",
                    "jp.naver.line.android",
            };
        }
    }

    /**
     * Each constant is one typed destination and supplies availability, icon, label, target
     * activity, analytics and the share itself. share is final and records the event before
     * calling performShare, so analytics are sent even if the share then fails or is cancelled.
     */
    public enum ShareActionType {
        /**
         * Always listed. Sharing sends only the first URI to the in-app community through
         * ShareUtils, tagged with a source-app extra and with "photo" or "video".
         */
        BEAUTY_CIRCLE {
            @Override
            public Drawable getIcon(ShareActionProvider parent) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.ico_share_youcam_blk);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider parent) {
                return Globals.getInstance().getText(R.string.youcam_community);
            }

            @Override
            public ActivityInfo findActivityInfo(ShareActionProvider parent) {
                // There is no external activity, so the icon and label are overridden with fixed
                // resources instead of the base lookups.
                return null;
            }

            @Override
            public boolean isAvailable(ShareActionProvider parent) {
                return true;
            }

            @Override
            ListenableFuture<?> performShare(ShareActionProvider parent, List<Uri> uris) {
                Intent action;

                action = new Intent();
                action.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                action.addCategory(Intent.CATEGORY_DEFAULT);
                action.setAction(Intent.ACTION_SEND);
                action.setType(parent.mimeType);
                action.putExtra(Intent.EXTRA_STREAM, UriUtils.toShareUri(uris.get(0)));
                action.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                action.putExtra("SOURCE_APP", "ymk");
                action.putExtra("media", "image/*".equals(parent.mimeType) ? "photo" : "video");
                ShareUtils.startShareActivity(parent.activity, action);
                // Returned uncompleted; nothing in this method sets it.
                return SettableFuture.create();
            }

            @Override
            void recordEvent(ShareActionProvider parent) {
                (new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.BeautyCircle)).send();
                (new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Beauty Circle")).send();
            }


        },
        /**
         * Listed only when the stored preference info is non-empty. Sharing first downloads a page
         * and the collage templates, then opens either a camera redirect page or a web view.
         */
        I_BON {
            @Override
            public boolean isAvailable(ShareActionProvider parent) {
                return !TextUtils.isEmpty(PreferenceHelper.getIbonInfo());
            }

            @Override
            public Drawable getIcon(ShareActionProvider parent) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.icon_share_ibon);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider parent) {
                return Globals.getInstance().getResources().getText(R.string.share_list_title_ibon);
            }

            @Override
            public ActivityInfo findActivityInfo(ShareActionProvider parent) {
                return null;
            }

            @Override
            void recordEvent(ShareActionProvider parent) {

            }

            @Override
            ListenableFuture<?> performShare(final ShareActionProvider parent, List<Uri> uris) {
                // The host must be a BaseFragmentActivity. Its busy session shows progress and,
                // cast to UiSession further down, lets a back press cancel the downloads.
                final BusySession busySession = ((BaseFragmentActivity) parent.activity).createDefaultSession();


                // zip waits for both downloads and passes on only the page string; the template
                // files are discarded. If either download fails, or both are not done within 30
                // seconds, the chain fails, with TimeoutException in the second case.
                io.reactivex.disposables.Disposable disposable = Single.zip(ConsultationConfig.downloadIbonPage(PreferenceHelper.getIbonInfo()),
                        SyncRequests.fetchCollageTemplates(), new io.reactivex.functions.BiFunction<String, List<File>,  String>(){
                            @Override
                            public String apply(String s, List<File> files) throws Exception {
                                return s;
                            }
                        }).timeout(30L, TimeUnit.SECONDS).doFinally(new io.reactivex.functions.Action() {
                            @Override
                            public void run() throws Exception {
                                // doFinally runs on success, on error and on dispose, so the
                                // progress dialog closes in every case.
                                busySession.close();
                            }
                        }).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer<String>() {
                            @Override
                            public void accept(String downloadPage) throws Exception {
                                Log.d("ShareActionProvider", "download page finish.");
                                // When the image id is -7 and the current image state is invalid,
                                // the redirect page named by the launch intent opens. Dismissing
                                // it makes the beautifier switch to the status manager's image id.
                                if (StatusManager.getInstance().getImageId() == -7L &&
                                        ! EditorFacade.statusManager.getCurrentImageState().isValid()) {
                                    CameraRedirectPageUnit.Page page =
                                            CameraRedirectPageUnit.Page.fromIntent(parent.activity.getIntent());
                                    DialogInterface.OnDismissListener finishAndSwitch = new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            BeautifierManager.getInstance().switchImage(EditorFacade.statusManager.getImageId());
                                        }
                                    };
                                    // Sessions started from a camera intent save the live look
                                    // before the page opens; other sessions open it directly.
                                    if (CameraCtrl.isCameraIntent(parent.activity.getIntent())) {
                                        CameraRedirectPageUnit.saveLiveLookAndOpen(page, parent.activity, CameraExecutors.DEFAULT, true, finishAndSwitch);
                                    } else {
                                        CameraRedirectPageUnit.startPage(page, parent.activity, finishAndSwitch);
                                    }
                                } else {
                                    // Otherwise it opens the web view with the back-finishes flag,
                                    // a hidden top bar and the configured page URL.
                                    Intent intent = new Intent(parent.activity, IbonWebViewActivity.class).
                                            putExtra(parent.activity.getResources().getString(R.string.BACK_TARGET_FINISH), true).
                                            putExtra("HideTopBar", true).
                                            putExtra("RedirectUrl", ConsultationConfig.getIbonPageUrl());
                                    parent.activity.startActivity(intent);
                                }
                            }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Only a timeout shows the network dialog. Any other error is just
                                // printed, and the share ends with no message.
                                if (throwable instanceof TimeoutException) {
                                    AlertDialog.AlertDialogBuilder builder = new AlertDialog.AlertDialogBuilder(parent.activity);
                                    builder.setDefaultStyle().setMessage(R.string.bc_error_network_off).setPositiveButton(R.string.dialog_Ok, null).show();
                                }
                                throwable.printStackTrace();
                            }
                        });

                ((BaseFragmentActivity) parent.activity).addDisposable(disposable);

                // Assumes the default session is a UiSession. It is enabled and shown only after
                // the chain has been subscribed.
                UiSession uiSession = (UiSession)busySession;
                uiSession.setEnabled(true);
                uiSession.showDialog(new BackPressListener() {
                    @Override
                    public boolean onBackPressed() {
                        // Disposing stops both downloads and, through doFinally, closes the busy
                        // session.
                        disposable.dispose();
                        return false;
                    }
                });
                // Returned uncompleted; the outcome is visible only through the page or activity
                // opened above.
                return SettableFuture.create();
            }
        },
        /**
         * Shares through the SDK ShareDialog. This is the only type whose future is completed,
         * cancelled or failed according to the outcome.
         */
        FACEBOOK {

            @Override
            public Drawable getIcon(ShareActionProvider parent) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.icon_share_fb);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider parent) {
                // The label is the localized name plus getSuffix.
                return Globals.getInstance().getText(R.string.share_Facebook) + getSuffix();
            }

            @Override
            public String getSuffix() {
                // Returns the literal suffix when the string on the next line ends with the
                // configured provider authority, as String.endsWith tests it; otherwise it returns
                // the base empty suffix.
                String providerAuthority = Globals.getInstance().getResources().getString(R.string.share_facebook_provider_authorities);
                if("com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupbeta.no.facebook".endsWith(providerAuthority)){
                    return " (malfunction on beta)";
                }else{
                    return super.getSuffix();
                }
            }

            @Override
            public ActivityInfo findActivityInfo(ShareActionProvider parent) {
                // Used by the base icon lookup; availability does not depend on it.
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.facebook.katana", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, parent.mimeType);
            }

            @Override
            public boolean isAvailable(ShareActionProvider parent) {
                // Available whenever the SDK reports that a photo share dialog can be shown,
                // whatever this provider's MIME type.
                return ShareDialog.canShow(SharePhotoContent.class);
            }

            @Override
            public final ListenableFuture<?> performShare(ShareActionProvider parent, List<Uri> uris) {
                final SettableFuture<Sharer.Result> future = SettableFuture.create();
              // Only a BaseFragmentActivity host gets a busy session. Its closing is tied to the
              // future through the onFinished callback.
              if(parent.activity instanceof BaseFragmentActivity) {
                  final BusySession busySession = ((BaseFragmentActivity) parent.activity).createDefaultSession();
                  FutureHelper.addCallback(future, new FutureCallbackAdapter<Sharer.Result>() {
                      @Override
                      public void onSuccess(Sharer.Result result) {
                      }

                      @Override
                      public void onFinished() {
                          busySession.close();
                      }
                  });
              }

                // When offline it shows a toast and cancels the future without opening the dialog.
                if (!YMKNetworkAPI.isNetworkConnected()) {
                    new ToastUtils.Builder().withDefaults().setText(AppContext.get().getResources().getText(R.string.network_not_available)).show();
                    future.cancel(false);
                } else {
                    ShareDialog shareDialog = new ShareDialog(parent.activity);
                    // Results arrive through the shared static callbackManager. Success records
                    // points and completes the future, cancel cancels it, and an SDK error fails
                    // it with that exception.
                    shareDialog.registerCallback(ShareActionProvider.callbackManager, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            PointHelper.INSTANCE.recordAction(PointActionSetting.SharePhoto, System.currentTimeMillis(), false);
                            future.set(result);
                        }

                        @Override
                        public void onCancel() {
                            future.cancel(false);
                        }

                        @Override
                        public void onError(FacebookException e) {
                            future.setException(e);
                        }
                    });
                    shareDialog.show(parent.mimeType.equals("image/*") ?
                            buildPhotoContent(uris).build() :
                            buildVideoContent(uris).build());
                }

                return future;
            }

            // Adds every URI as a separate photo by URL, so all selected images go into one
            // content object.
            private SharePhotoContent.Builder buildPhotoContent(List<Uri> uris) {
                SharePhotoContent.Builder photoContentBuilder = new SharePhotoContent.Builder();
                for (Uri uri : uris) {
                    photoContentBuilder.addPhoto(new SharePhoto.Builder().setImageUrl(uri).build());
                }
                return photoContentBuilder;
            }

            // Only the first URI is used, as a local video URL; any others are ignored.
            private ShareVideoContent.Builder buildVideoContent(List<Uri> uris) {
                ShareVideoContent.Builder videoContentBuilder = new ShareVideoContent.Builder();
                videoContentBuilder.setVideo(new ShareVideo.Builder().
                                setLocalUrl(uris.get(0)).
                                build()
                );
                return videoContentBuilder;
            }

            @Override
            void recordEvent(ShareActionProvider parent) {
                (new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share)).send();
                (new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Facebook")).send();
            }
        },

        /**
         * Listed only when the package is installed and has an ACTION_SEND activity for this MIME
         * type.
         */
        WHATS_APP {
            @Override
            public boolean isAvailable(ShareActionProvider parent) {
                return  PackageUtils.isInstalled(Globals.getInstance(), "com.whatsapp")
                        && findActivityInfo(parent) != null;
            }

            @Override
            public ActivityInfo findActivityInfo(ShareActionProvider parent) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.whatsapp", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, parent.mimeType);
            }


            @Override
            ListenableFuture<?> performShare(ShareActionProvider parent, List<Uri> uris) {
                // The activity is looked up again at share time and passed to shareToActivity, so
                // the shared-intent rules there apply, including the caption rules by package
                // name.
                parent.shareToActivity(findActivityInfo(parent), uris);
                return SettableFuture.create();
            }

            @Override
            void recordEvent(ShareActionProvider parent) {
                (new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "WhatsApp")).send();
            }
        },

        /**
         * Same pattern as WHATS_APP, for its own package.
         */
        INSTAGRAM {
            @Override
            public boolean isAvailable(ShareActionProvider parent) {
                return  PackageUtils.isInstalled(Globals.getInstance(), "com.instagram.android")
                        && findActivityInfo(parent) != null;
            }

            @Override
            public ActivityInfo findActivityInfo(ShareActionProvider parent) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.instagram.android", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, parent.mimeType);
            }

            @Override
            ListenableFuture<?> performShare(ShareActionProvider parent, List<Uri> uris) {
                parent.shareToActivity(findActivityInfo(parent), uris);
                return SettableFuture.create();
            }

            @Override
            void recordEvent(ShareActionProvider parent) {
                (new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Instagram")).send();
            }


        },

        /**
         * Listed when the package has an activity for the add-to-story action and this MIME type.
         * The label is fixed, while the icon comes from the base lookup of that activity.
         */
        INSTAGRAM_STORIES {

            @Override
            public boolean isAvailable(ShareActionProvider parent) {
                return findActivityInfo(parent) != null;
            }

            @Override
            public ActivityInfo findActivityInfo(ShareActionProvider parent) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(),
                        "com.instagram.android",
                        "com.instagram.share.ADD_TO_STORY",
                        Intent.CATEGORY_DEFAULT,
                        parent.mimeType);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider parent) {
                return DimensionUtils.getString(R.string.share_instagram_stories);
            }

            @Override
            ListenableFuture<?> performShare(ShareActionProvider parent, List<Uri> uris) {
                // Never completed: every path returns it as is, including the one that starts the
                // story share.
                final SettableFuture<Intent> future = SettableFuture.create();

                if (uris.size() != 1) {
                    return future;  //Only accept one
                }
                Uri uri = uris.get(0);
                // A null URI or an empty path ends the share quietly, without a toast.
                if (uri == null || TextUtils.isEmpty(uri.getPath())) {
                    return future;  //empty future
                }

                File f = new File(uri.getPath());
                // The existence check applies only to photos. A video URI whose path has no file
                // still goes on to shareToStory.
                if (!f.exists() && "image/*".equals(parent.getMimeType())) {
                    String msg = AppContext.get().getString(R.string.Message_Dialog_File_Not_Found) + " path=" + uri.getPath();
                    ToastUtils.show(msg);
                    return future; //empty future
                }

                // Continues asynchronously. Look-link resolution and the intent both happen in
                // shareToStory.
                shareToStory(parent.activity, uri, parent.mimeType);
                return future;  //empty future
            }

            @Override
            void recordEvent(ShareActionProvider parent) {

            }

        },

        /**
         * Listed when the package is installed and accepts ACTION_SEND for this MIME type. Sharing
         * goes through WeChatShareHelper with its boolean argument false.
         */
        WECHAT {
            @Override
            public ActivityInfo findActivityInfo(ShareActionProvider parent) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(),
                                      "com.tencent.mm",
                                      Intent.ACTION_SEND,
                                       Intent.CATEGORY_DEFAULT,
                                      parent.mimeType);
            }

            @Override
            public boolean isAvailable(ShareActionProvider parent) {
                return  PackageUtils.isInstalled(Globals.getInstance(), "com.tencent.mm")
                        && findActivityInfo(parent) != null;
            }

            @Override
            public CharSequence getLabel(ShareActionProvider parent) {
                return Globals.getInstance().getText(R.string.share_wechat);
            }

            @Override
            ListenableFuture<?> performShare(ShareActionProvider parent, List<Uri> uris) {
                SettableFuture<?> future = SettableFuture.create();

                if (uris.size() != 1) {
                    // Not allow multiple choose
                    return future;
                }

                // Photos go through shareImageFile. Anything else is shared as video, with no file
                // check.
                if(parent.mimeType.equals("image/*")){
                    shareImageFile(parent, uris.get(0));

                }else {
                    WeChatShareHelper.shareVideo(parent.activity, uris.get(0), false);
                }

                return future;
            }

            // Resolves the URI to a file path only to warn. A missing file shows a toast, but the
            // image is still handed to WeChatShareHelper afterwards.
            private void shareImageFile(ShareActionProvider parent, Uri uri){

                String path = FileHelper.getPath(parent.activity, uri);
                // A null path is replaced so that the File constructor never receives null.
                if(path == null) path = "";

                File f = new File(path);
                if (!f.exists()) {
                    String msg = parent.activity.getString(R.string.Message_Dialog_File_Not_Found) + " path = " + path;
                    ToastUtils.show(msg);
                }

                WeChatShareHelper.shareImage(parent.activity, uri, false);

            }

            @Override
            void recordEvent(ShareActionProvider parent) {
                (new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share)).send();
                (new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "WeChat")).send();
            }
        },

        /**
         * Same activity and availability as WECHAT, with its own icon and label, and with the
         * boolean argument true when sharing.
         */
        WECHAT_MOMENT {
            @Override
            public ActivityInfo findActivityInfo(ShareActionProvider parent) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(),
                                      "com.tencent.mm",
                                      Intent.ACTION_SEND,
                                      Intent.CATEGORY_DEFAULT,
                                      parent.mimeType);
            }

            @Override
            public boolean isAvailable(ShareActionProvider parent) {
                // Delegates to WECHAT, so both entries appear or disappear together.
                return WECHAT.isAvailable(parent);
            }

            @Override
            public Drawable getIcon(ShareActionProvider parent) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.icon_share_wechat_moment);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider parent) {
                return Globals.getInstance().getText(R.string.share_Wechat_Moment);
            }

            @Override
            ListenableFuture<?> performShare(ShareActionProvider parent, List<Uri> uris) {
                SettableFuture<?> future = SettableFuture.create();

                if (uris.size() != 1) {
                    // Not allow multiple choose
                    return future;
                }

                // Here a missing file, photo or video, shows a toast and ends the share with the
                // pending future.
                String path = FileHelper.getPath(parent.activity, uris.get(0));
                if(path == null) path = "";

                File f = new File(path);
                if (!f.exists()) {
                    String msg = parent.activity.getString(R.string.Message_Dialog_File_Not_Found) + " path = " + path;
                    ToastUtils.show(msg);
                    return future;
                }

                if(parent.mimeType.equals("image/*")){
                    WeChatShareHelper.shareImage(parent.activity, uris.get(0), true);
                }else{
                    WeChatShareHelper.shareVideo(parent.activity, uris.get(0), true);
                }

                return future;
            }

            @Override
            void recordEvent(ShareActionProvider parent) {
                (new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share)).send();
                (new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "WeChatMoment")).send();
            }
        },

        LINE {
            @Override
            public ActivityInfo findActivityInfo(ShareActionProvider parent) {
                return PackageUtils.findActivity(   Globals.getInstance().getPackageManager(),
                                         "jp.naver.line.android",
                                         Intent.ACTION_SEND,
                                          Intent.CATEGORY_DEFAULT,
                                         parent.mimeType                   );
            }

            @Override
            public boolean isAvailable(ShareActionProvider parent) {
                return  PackageUtils.isInstalled(Globals.getInstance(), "jp.naver.line.android")
                        && findActivityInfo(parent) != null;
            }


            @Override
            ListenableFuture<?> performShare(ShareActionProvider parent, List<Uri> uris) {
                parent.shareToActivity(findActivityInfo(parent), uris);
                return SettableFuture.create();
            }

            @Override
            void recordEvent(ShareActionProvider parent) {
                (new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Line")).send();
            }
        },

        /**
         * Always listed. If neither lookup finds an activity, the fallback icon is shown and
         * sharing opens the store page instead.
         */
        U {
            @Override
            public Drawable getIcon(ShareActionProvider parent) {
                ActivityInfo activityInfo = findActivityInfo(parent);
                if (activityInfo != null) {
                    return activityInfo.loadIcon(Globals.getInstance().getPackageManager());
                } else {
                    return Globals.getInstance().getResources().getDrawable(R.drawable.icon_share_u);  //Set default icon when U app is not installed
                }
            }

            @Override
            public CharSequence getLabel(ShareActionProvider parent) {
                return Globals.getInstance().getText(R.string.share_list_title_U);
            }

            @Override
            public boolean isAvailable(ShareActionProvider parent) {
                return true;
            }

            @Override
            public ActivityInfo findActivityInfo(ShareActionProvider parent) {
                ActivityInfo activityInfo;
                // Two lookups in order; the first ACTION_SEND activity found for this MIME type
                // wins.
                activityInfo = PackageUtils.findActivity(   Globals.getInstance().getPackageManager(),
                        "xxxxxxxxxxxxxxxxxx",
                        Intent.ACTION_SEND,
                        Intent.CATEGORY_DEFAULT,
                        parent.mimeType                   );
                if(activityInfo != null){
                    return activityInfo;
                }

                activityInfo = PackageUtils.findActivity(   Globals.getInstance().getPackageManager(),
                        "xxxxxxxxxxxxxxxxxx",
                        Intent.ACTION_SEND,
                        Intent.CATEGORY_DEFAULT,
                        parent.mimeType                   );
                return activityInfo;

            }

            @Override
            ListenableFuture<?> performShare(ShareActionProvider parent, List<Uri> uris) {
                ActivityInfo activityInfo = findActivityInfo(parent);
                if(activityInfo != null) {
                    String packageName = activityInfo.packageName;
                    String name = activityInfo.name;

                    Intent targetShareIntent = new Intent();
                    targetShareIntent.setClassName(packageName, name);
                    targetShareIntent.setType(parent.mimeType);
                    targetShareIntent.setAction(Intent.ACTION_SEND);
                    // Null or empty uris still start the activity, but without a stream extra or a
                    // read grant.
                    if (uris != null && !uris.isEmpty()) {
                        targetShareIntent.putExtra(Intent.EXTRA_STREAM, UriUtils.toShareUri(uris.get(0)));
                        targetShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // Read permission on all receiver side
                    }
                    targetShareIntent.putExtra("ProductName", "ddCropMakeup");
                    parent.activity.startActivity(targetShareIntent);

                }else{
                    // No activity found: the store page opens with the two tag strings passed
                    // here.
                    ActivityUtils.openStorePage(parent.activity, "xxxxxxxxxxxxxxxxxx", "ymk", "share");
                }
                return SettableFuture.create();
            }

            @Override
            void recordEvent(ShareActionProvider parent) {
                (new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.U)).send();
                (new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "U")).send();
            }
        },

        /**
         * Listed like WHATS_APP. Sharing, however, uses Intents.startWeiboShare with the first URI
         * as a string, not the found activity.
         */
        WEIBO{
            @Override
            public boolean isAvailable(ShareActionProvider parent) {
                return  PackageUtils.isInstalled(Globals.getInstance(), "com.sina.weibo")
                        && findActivityInfo(parent) != null;
            }

            @Override
            public ActivityInfo findActivityInfo(ShareActionProvider parent) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.sina.weibo", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, parent.mimeType);
            }

            @Override
            ListenableFuture<?> performShare(ShareActionProvider parent, List<Uri> uris) {
                Intents.startWeiboShare(parent.activity, parent.mimeType, uris.get(0).toString());
                return SettableFuture.create();
            }

            @Override
            void recordEvent(ShareActionProvider parent) {
                (new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.Share)).send();
                (new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Weibo")).send();
            }
        },

        /**
         * Never listed, because isAvailable returns false. If it is shared anyway, it opens the
         * found edit activity with CrossType.YMK_RESULT_PAGE, or the store page when none is
         * found.
         */
        YOU_CAM_PERFECT_EDIT {

            @Override
            public boolean isAvailable(ShareActionProvider parent) {
                return false;
            }

            @Override
            public Drawable getIcon(ShareActionProvider parent) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.btn_share_ycp_edit_n);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider parent) {
                return Globals.getInstance().getText(R.string.share_ycp_edit);
            }

            @Override
            public ActivityInfo findActivityInfo(ShareActionProvider parent) {
                // Looked up by action and category only, without the provider's MIME type.
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "xxxxxxxxxxxxxxxxxx", "xxxxxxxxxxxxxxxxxx.action.EDIT", Intent.CATEGORY_DEFAULT);
            }

            @Override
            void recordEvent(ShareActionProvider parent) {

            }

            @Override
            ListenableFuture<?> performShare(ShareActionProvider parent, List<Uri> uris) {
                ActivityInfo activityInfo = findActivityInfo(parent);
                if (activityInfo == null) {
                    ActivityUtils.openStorePage(parent.activity, "xxxxxxxxxxxxxxxxxx", "ymk", "share");
                } else {
                    parent.shareToActivity(activityInfo.packageName,
                            activityInfo.name,
                            parent.mimeType,
                            uris,
                            CrossType.YMK_RESULT_PAGE);
                }
                return SettableFuture.create();
            }


        },

        /**
         * Listed whenever parent is non-null and its activity is not an EditViewActivityForIntent,
         * whether or not the target app is installed. Sharing falls back to the store page when no
         * activity is found.
         */
        YOU_CAM_PERFECT_COLLAGE {

            @Override
            public boolean isAvailable(ShareActionProvider parent) {
                return parent != null && !(parent.activity instanceof EditViewActivityForIntent);
            }

            @Override
            public Drawable getIcon(ShareActionProvider parent) {
                return Globals.getInstance().getResources().getDrawable(R.drawable.btn_share_ycp_collage_n);
            }

            @Override
            public CharSequence getLabel(ShareActionProvider parent) {
                return Globals.getInstance().getText(R.string.share_ycp_collage);
            }

            @Override
            public ActivityInfo findActivityInfo(ShareActionProvider parent) {
                // As with the edit entry, the lookup ignores the MIME type.
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "xxxxxxxxxxxxxxxxxx",
                        "xxxxxxxxxxxxxxxxxx.action.COLLAGE", Intent.CATEGORY_DEFAULT);
            }

            @Override
            void recordEvent(ShareActionProvider parent) {
                (new YMKAfterSavePhotoEvent(YMKAfterSavePhotoEvent.FeatureName.ddCropMakeupCollage)).send();
                (new YMKShareToEvent(YMKShareToEvent.Operation.SHARE, "Makeup Camera Plus ")).send();
            }

            @Override
            ListenableFuture<?> performShare(ShareActionProvider parent, List<Uri> uris) {
                ActivityInfo activityInfo = findActivityInfo(parent);
                if (activityInfo == null) {
                    ActivityUtils.openStorePage(parent.activity, "xxxxxxxxxxxxxxxxxx", "ymk", "share");
                } else {
                    parent.shareToActivity(activityInfo.packageName, activityInfo.name, parent.mimeType, uris);
                }
                return SettableFuture.create();
            }

        },

        /**
         * Same pattern as WHATS_APP for its own package, with no analytics event.
         */
        TWITTER {
            @Override
            public boolean isAvailable(ShareActionProvider parent) {
                return  PackageUtils.isInstalled(Globals.getInstance(), "com.twitter.android")
                        && findActivityInfo(parent) != null;
            }

            @Override
            public ActivityInfo findActivityInfo(ShareActionProvider parent) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.twitter.android", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, parent.mimeType);
            }

            @Override
            ListenableFuture<?> performShare(ShareActionProvider parent, List<Uri> uris) {
                parent.shareToActivity(findActivityInfo(parent), uris);
                return SettableFuture.create();
            }

            @Override
            void recordEvent(ShareActionProvider parent) {

            }

        }, EMAIL {
            // Available when some app answers ACTION_SENDTO on mailto: and its package is
            // installed.
            @Override
            public boolean isAvailable(ShareActionProvider parent) {
                ActivityInfo info = findActivityInfo(parent);
                if (info != null) {
                    return PackageUtils.isInstalled(Globals.getInstance(), info.packageName);
                }
                return false;
            }

            @Override
            ListenableFuture<?> performShare(ShareActionProvider parent, List<Uri> uris) {
                // Subject and body come from query parameters of the first URI itself. That one
                // URI is both the attachment and the carrier of the text.
                Uri uri = uris.get(0);
                String emailSubject = uri.getQueryParameter("EMAIL_SUBJECT");
                String emailContent = uri.getQueryParameter("EMAIL_CONTENT");

                // One empty recipient, leaving the address for the user to fill in.
                final String[] TO = {""};
                final ActivityInfo emailInfo = findActivityInfo(parent);

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // emailInfo is read without a null check, so this relies on a mail activity still
                // being found at share time.
                emailIntent.setClassName(emailInfo.packageName, emailInfo.name);

                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.setType("text/plain");

                emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, TextUtils.isEmpty(emailSubject) ? "" : emailSubject);
                // Newlines become <br /> before Html.fromHtml, because fromHtml treats a bare
                // newline as a space. "Hi\n<b>you</b>" thus comes out as "Hi" and "you" on two
                // plain-text lines.
                String content = StringUtils.isEmpty(emailContent) ? "" : Html.fromHtml(emailContent.replace("\n", "<br />")).toString();
                emailIntent.putExtra(Intent.EXTRA_TEXT, content);
                emailIntent.putExtra(Intent.EXTRA_STREAM, UriUtils.toShareUri(uri));

                // NEW_TASK together with CLEAR_TASK starts the mail app in its own fresh task.
                emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                parent.activity.startActivity(emailIntent);

                return SettableFuture.create();
            }

            @Override
            public ActivityInfo findActivityInfo(ShareActionProvider parent) {
                return findMailActivity();
            }

            // Returns the first activity that answers ACTION_SENDTO on mailto:. It returns null
            // when there is none or when no PackageManager is available.
            private ActivityInfo findMailActivity() {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                PackageManager pm = Globals.getInstance().getPackageManager();
                if (pm != null) {
                    List<ResolveInfo> emailInfos = pm.queryIntentActivities(emailIntent, PackageManager.GET_RESOLVED_FILTER);
                    if (!CollectionUtils.isEmpty(emailInfos)) {
                        return emailInfos.get(0).activityInfo;
                    }
                }
                return null;
            }

            @Override
            void recordEvent(ShareActionProvider parent) {

            }

        },

        /**
         * Listed when the package is installed and accepts ACTION_SEND for this MIME type. The
         * message is built from the first URI's query parameters, as EMAIL does.
         */
        MESSAGES {
            @Override
            public boolean isAvailable(ShareActionProvider parent) {
                return PackageUtils.isInstalled(Globals.getInstance(), "com.android.mms")
                        && findActivityInfo(parent) != null;
            }

            @Override
            ListenableFuture<?> performShare(ShareActionProvider parent, List<Uri> uris) {
                ActivityInfo smsInfo = findActivityInfo(parent);

                Uri uri = uris.get(0);
                String emailSubject = uri.getQueryParameter("EMAIL_SUBJECT");
                String emailContent = uri.getQueryParameter("EMAIL_CONTENT");

                Intent smsIntent = new Intent(Intent.ACTION_SEND);
                // Uses targetActivity when the found entry is an activity alias, so the intent
                // names the actual activity class.
                smsIntent.setClassName("com.android.mms", smsInfo.targetActivity != null ? smsInfo.targetActivity : smsInfo.name);
                // Uses the mms-sms directory type instead of the provider's MIME type.
                smsIntent.setType("vnd.android-dir/mms-sms");

                smsIntent.putExtra("address", "");
                smsIntent.putExtra("subject", TextUtils.isEmpty(emailSubject) ? "" : emailSubject);
                String content = StringUtils.isEmpty(emailContent) ? "" : Html.fromHtml(emailContent.replace("\n", "<br />")).toString();
                smsIntent.putExtra("sms_body", content);
                smsIntent.putExtra(Intent.EXTRA_STREAM, UriUtils.toShareUri(uri));

                smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                parent.activity.startActivity(smsIntent);
                return SettableFuture.create();
            }

            @Override
            public ActivityInfo findActivityInfo(ShareActionProvider parent) {
                return PackageUtils.findActivity(Globals.getInstance().getPackageManager(), "com.android.mms", Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, parent.mimeType);
            }

            @Override
            void recordEvent(ShareActionProvider parent) {

            }

        },

        /**
         * Marker for untyped activities: isAvailable returns false and every other method throws.
         * ShareTarget handles OTHERS itself and does not call them.
         */
        OTHERS{
        @Override
        public ActivityInfo findActivityInfo(ShareActionProvider parent) {
            throw new UnsupportedOperationException("OTHERS type is not support this function");
        }

        @Override
        public Drawable getIcon(ShareActionProvider parent) {
            throw new UnsupportedOperationException("OTHERS type is not support this function");
        }

        @Override
        public CharSequence getLabel(ShareActionProvider parent) {
            throw new UnsupportedOperationException("OTHERS type is not support this function");
        }

        @Override
        ListenableFuture<?> performShare(ShareActionProvider parent, List<Uri> uris) {
            throw new UnsupportedOperationException("OTHERS type is not support this function");
        }

        @Override
        void recordEvent(ShareActionProvider parent) {
            throw new UnsupportedOperationException("OTHERS type is not support this function");
        }

        @Override
        public boolean isAvailable(ShareActionProvider parent) {
            return false;
        }
        };

        /**
         * Analytics first, then the type-specific share; the future comes from performShare
         * unchanged.
         */
        public final ListenableFuture<?> share(ShareActionProvider parent, List<Uri> uris) {
            recordEvent(parent);
            return performShare(parent, uris);
        }

        abstract ListenableFuture<?> performShare(ShareActionProvider parent, List<Uri> uris);

        public abstract boolean isAvailable(ShareActionProvider parent);

        /**
         * Default icon: the found activity's icon, or null when no activity is found.
         */
        public Drawable getIcon(ShareActionProvider parent) {
            ActivityInfo activityInfo = findActivityInfo(parent);
            if (activityInfo != null) {
                return activityInfo.loadIcon(Globals.getInstance().getPackageManager());
            } else {
                return null;
            }
        }

        /**
         * Default label, with the same null rule as getIcon.
         */
        public CharSequence getLabel(ShareActionProvider parent) {
            ActivityInfo activityInfo = findActivityInfo(parent);
            if (activityInfo != null) {
                return activityInfo.loadLabel(Globals.getInstance().getPackageManager());
            } else {
                return null;
            }
        }

        /**
         * Only FACEBOOK overrides this; every other type appends nothing to its label.
         */
        public String getSuffix() {
            return "";
        }

        /**
         * A message to show instead of sharing; empty when this type shares normally.
         */
        public String getMessage() {
            return "";
        }

        /**
         * May return null. Types with no external app return null outright.
         */
        public abstract ActivityInfo findActivityInfo(ShareActionProvider parent);

        /**
         * Called by share before performShare. Several types leave it empty.
         */
        abstract void recordEvent(ShareActionProvider parent);

    }

    /**
     * Describes the look attached to a story share: the screen it came from and the DataEditCenter
     * holding its look GUID. loadShareLook turns it into a link string, which is empty for the
     * original look.
     */
    public static class ShareLookInfo {

        public static class Builder {
            /**
             * Chooses both the base deeplink for catalog looks and the editMode value for uploaded
             * looks.
             */
            final ShareSource source;
            /**
             * Must be set before the built info reaches loadShareLook, which reads the look GUID
             * from it.
             */
            private DataEditCenter dataEditCenter;

            public Builder(ShareSource shareSource) {
                this.source = shareSource;
            }

            public Builder setDataEditCenter(DataEditCenter dataEditCenter) {
                this.dataEditCenter = dataEditCenter;
                return this;
            }

            public ShareLookInfo build() {
                return new ShareLookInfo(this);
            }
        }

        public static enum ShareSource {
            /**
             * Each source carries the base deeplink for catalog looks and the name sent as
             * editMode for user-made looks.
             */
            EDIT_ROOM("https://m.lookshare.example/ap/ymk/action/trylooks/?appName=ymk&bts=1&SourceType=ig_stories", "Edit"),
            MAKEUP_CAM("https://m.lookshare.example/ap/ymk/action/trymakeupcamlooks/?appName=ymk&bts=1&SourceType=ig_stories", "Live");

            final String deeplink;
            final String sourceName;

            private ShareSource(String deeplink, String sourceName) {
                this.deeplink = deeplink;
                this.sourceName = sourceName;
            }

        }

        private final ShareSource source;
        private final DataEditCenter dataEditCenter;

        ShareLookInfo(Builder builder) {
            this.source = builder.source;
            this.dataEditCenter = builder.dataEditCenter;
        }

        /**
         * An empty GUID also counts as the original look, so no link is made.
         */
        private static boolean isOriginalLook(String look) {
            return TextUtils.isEmpty(look) || "default_original_looks".equalsIgnoreCase(look);
        }

        /**
         * USERMADE looks take the upload path instead of a GUID deeplink.
         */
        private static boolean isUserMadeLook(String lookGuid) {
            return PanelDataCenter.getLookType(lookGuid) == PanelDataCenter.LookType.USERMADE;
        }

        /**
         * Wrapping the info in Single.just and resolving it in flatMap defers the work to
         * subscription, so it runs on the io scheduler.
         */
        static Single<String> loadShareLook(final Activity activity, final ShareLookInfo info) {
            return Single.just(info).flatMap((io.reactivex.functions.Function) new io.reactivex.functions.Function<ShareLookInfo, SingleSource>() {
                @Override
                public SingleSource apply(ShareLookInfo lookInfo) throws Exception {
                    // info and lookInfo are the same object here.
                    return ShareLookInfo.resolveShareLook(info, activity, lookInfo);
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
        }

        /**
         * Three cases in order. The original look yields an empty link, and a user-made look is
         * uploaded. Any other look gets the source deeplink plus a Guid parameter, so GUID abc
         * makes the link end with &Guid=abc.
         */
        private static SingleSource resolveShareLook(ShareLookInfo info, Activity activity, ShareLookInfo lookInfo) throws Exception {
            if(isOriginalLook(info.dataEditCenter.getLookGuid())) {
                Log.d("ShareActionProvider", "Look is original");
                return Single.just("");
            }

            if (isUserMadeLook(info.dataEditCenter.getLookGuid())) {
                Log.d("ShareActionProvider", "Look is user-made, LookGuid: " + info.dataEditCenter.getLookGuid());
                return uploadUserMadeLook(activity, info);
            }

            Uri uri = Uri.parse(info.source.deeplink);
            uri = uri.buildUpon().appendQueryParameter("Guid", info.dataEditCenter.getLookGuid()).build();

            String deeplink = uri.toString();
            Log.d("ShareActionProvider", "Look share deeplink: " + deeplink);
            return Single.just(deeplink);
        }

        private static String buildTemplateZip(ShareLookInfo info) throws Exception {
            // Exports the look for all supported modes. The returned string is the file that
            // prepareFile uploads.
            return TemplateUtils.exportLookZip(info.dataEditCenter, PanelDataCenter.SupportMode.ALL, null);
        }

        /**
         * Export, upload and link building run in sequence on the io scheduler. An error at any
         * step reaches the subscriber's error handler.
         */
        private static Single<String> uploadUserMadeLook(final Activity activity, final ShareLookInfo info) {
            return Single.fromCallable(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    return ShareLookInfo.buildTemplateZip(info);
                }
            }).flatMap((io.reactivex.functions.Function) new io.reactivex.functions.Function<String, SingleSource>() {
                @Override
                public SingleSource apply(String s) throws Exception {
                    return uploadContentZip(activity, s);
                }
            }).map(new io.reactivex.functions.Function<NetworkFile.UploadFileResult, String>() {
                @Override
                public String apply(NetworkFile.UploadFileResult result) throws Exception {
                    return buildUserMadeShareUrl(info, result);
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
        }

        /**
         * Fails the chain with IllegalArgumentException when the file can't be prepared or the
         * activity's permission check does not pass. Otherwise it uploads the file as a Share type
         * with the current account token.
         */
        private static SingleSource uploadContentZip(Activity activity, String contentZip) throws Exception {

            Log.d("ShareActionProvider", "contentZip: " + contentZip);
            NetworkFile.PendingFile file = NetworkFile.prepareFile(contentZip, new FileMetadata());
            if(file == null || !PermissionChecker.of(activity).pass())
                throw new IllegalArgumentException("The contentZip is null or activity has been destroyed");
            return NetworkFile.upload(AccountManager.getAccountToken(), NetworkFile.FileType.Share, file).toSingle();
        }

        /**
         * Appends version, guid, downloadurl and editMode. downloadurl is encoded by Uri.encode
         * and again by appendQueryParameter, so "/" appears as "%252F". A null URL gives an empty
         * value.
         */
        private static String buildUserMadeShareUrl(ShareLookInfo info, NetworkFile.UploadFileResult result) throws Exception {
            String link = "https://m.lookshare.example/ap/ymk/action_getShareLook/?appName=ymk&bts=1&SourceType=ig_stories";
            Uri uri = Uri.parse(link);
            Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter("version", String.valueOf(TemplateUtils.TEMPLATE_VERSION));
            builder.appendQueryParameter("guid", info.dataEditCenter.getLookGuid());
            builder.appendQueryParameter("downloadurl", result.originalUrl != null ? Uri.encode(result.originalUrl.toString()) : "");
            builder.appendQueryParameter("editMode", info.source.sourceName);

            link = builder.build().toString();

            Log.d("ShareActionProvider", "The user-made share look, deeplink: " + link);

            return link;
        }
    }

    /**
     * Shows a busy session, resolves the look link, then starts the story intent on the main
     * thread. The link is resolved only for photos and only when lookBuilder is set. A failure is
     * only logged, and no intent is started.
     */
    private static void shareToStory(final Activity activity, final Uri uri, final String mimeType) {
        BaseFragmentActivity baseActivity = (BaseFragmentActivity)activity;
        final BusySession busySession = baseActivity.createDefaultSession();
        // Videos and a missing builder both use an empty link, so startStoryIntent adds no
        // content_url.
        Single<String> shareLook = lookBuilder != null && "image/*".equals(mimeType) ?
                ShareLookInfo.loadShareLook(activity, lookBuilder.build()) : Single.just("");

        // Registered on the activity so its disposal can stop the chain. The busy session closes
        // after success, error or disposal.
        baseActivity.addDisposable(shareLook
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(busySession::close)
                .subscribe(new io.reactivex.functions.Consumer<String>() {
                    @Override
                    public void accept(String link) throws Exception {
                        startStoryIntent(uri, mimeType, activity, link);
                    }

                }, new io.reactivex.functions.Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logShareError(throwable);
            }
        }));


    }

    /**
     * setFlags replaces all flags with the read grant so the receiving app can open the file URI.
     * The link, when present, is also shown in a toast and sent as content_url.
     */
    private static void startStoryIntent(Uri uri, String mimeType, Activity activity, String contentUrl) throws Exception {
        Uri fileUri = UriUtils.toShareUri(uri);
        final Intent intent = new Intent("com.instagram.share.ADD_TO_STORY");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(fileUri, mimeType);
        if (!TextUtils.isEmpty(contentUrl)) {
            ToastUtils.showText(contentUrl);
            intent.putExtra("content_url", contentUrl);
        }

        // Request code 0. This class does not handle the result.
        activity.startActivityForResult(intent, 0);
    }

    /**
     * Errors from link resolution end here; the user sees nothing and the story is not shared.
     */
    private static void logShareError(Throwable throwable) throws Exception {
        Log.d("ShareActionProvider", "Something wrong happened, throwable: " + throwable);
    }
}
