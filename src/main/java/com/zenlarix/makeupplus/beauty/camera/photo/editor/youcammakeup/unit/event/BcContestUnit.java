/*
 * Starts a look post from the editor, either through a contest collage dialog or through the
 * share-in screen. startContestPost fetches contest info for the event found in the activity
 * intent and stores its post description back into that intent. It then either opens the contest
 * dialog or requests an account token. With the token, ContestLookPoster exports the current look,
 * uploads the rendered file in some cases, and builds the share parameters. The activity intent is
 * shared state throughout: its event, image, title and description extras are read again when the
 * post is built. The activity must implement SessionProvider, and the poster also casts it to
 * BaseFragmentActivity.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.ShareInActivity;
import com.cyberlink.beautycircle.model.Contest;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkContest;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.LookDetailsExporter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SessionProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.SaveMyLookCollageShareDialog;
import com.pf.common.android.ActivityTask;
import com.pf.common.concurrent.FutureCallback;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

public class BcContestUnit
{

    public BcContestUnit()
    {
    }

    public static void startContestPost(Activity activity, String lookGuid, PanelDataCenter.LookType lookType)
    {
        // This session is opened before the network request and closed in onComplete after the
        // dialog step, so the busy state spans the whole fetch.
        BusySession busysession = ((SessionProvider)activity).createSession(0L, 0);
        fetchActivityContestInfo(activity, new FutureCallbackAdapter() {

            @Override
            public void onComplete()
            {
                BcContestUnit.showContestShareDialog(activity, lookGuid, lookType);
                busysession.close();
            }

            // A failed fetch, including one with no contest id, is ignored here: no description is
            // stored and nothing is logged.
            @Override
            public void onFailure(Throwable throwable)
            {
            }

            @Override
            public void onSuccess(Object obj)
            {
                onResult((Contest.ContestInfoResult)obj);
            }

            public void onResult(Contest.ContestInfoResult contestinforesult)
            {
                // Both the result and its inner result must be non-null; otherwise the activity
                // intent is left unchanged.
                if (contestinforesult != null && contestinforesult.result != null)
                {
                    // A fresh Intent receives only the extras of the current one, so the old
                    // intent's action and data are not carried over. ContestDescription is added
                    // so that shareLook can read it later.
                    Intent intent = new Intent();
                    intent.putExtras(activity.getIntent()).putExtra("ContestDescription", contestinforesult.result.descriptionForPost);
                    activity.setIntent(intent);
                }
            }
        });
    }

    private static void showContestShareDialog(Activity activity, String lookGuid, PanelDataCenter.LookType lookType)
    {
        // The session is opened and closed within this call, so it covers only the synchronous
        // part: showing the dialog or starting the token request.
        BusySession busysession = ((SessionProvider)activity).createSession(0L, 0);
        // Only a BC_CONTEST event that also has a collage takes the dialog path; every other case
        // goes straight to a normal look post.
        if (isBcContestEvent(activity))
        {
            EventUnit.refreshEvent();
            EventUnit.showSaveMyLookDialog(activity, lookType, SaveMyLookCollageShareDialog.Mode.BC_CONTEST, new android.content.DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialoginterface)
                {
                    // Buffers are released on dismiss, whichever way the dialog is closed.
                    EventUnit.releaseBuffers();
                }

            });
        } else
        {
            startLookPost(activity, lookGuid, lookType);
        }
        busysession.close();
    }

    public static void startLookPost(Activity activity, String lookGuid, PanelDataCenter.LookType lookType)
    {
        BusySession busysession = ((SessionProvider)activity).createSession(0L, 0);
        // The busy session is closed once this task has run.
        new ActivityTask(activity) {

            @Override
            protected void execute()
            {
                finish();
                busysession.close();
            }
        };
        // The poster receives the token asynchronously; if the token fails or is cancelled, it
        // only logs and no post is made.
        AccountManager.getAccountToken(activity, new ContestLookPoster(activity, lookGuid, lookType));
    }

    private static boolean isBcContestEvent(Activity activity)
    {
        EventUnit.Event event = EventUnit.getEventInfo(activity.getIntent());
        // Both conditions are required, so a BC_CONTEST event without a collage counts as false.
        return event.getType() == EventUnit.Event.Type.BC_CONTEST && event.hasCollage();
    }

    public static boolean isTryLookEnabled()
    {
        return EditorFacade.getCurrentEditData().isTryLookMode();
    }

    public static boolean isDefaultLookId(String lookGuid)
    {
        // A null or empty id counts as the default look; the comparison ignores case, so
        // "DEFAULT_ORIGINAL_LOOKS" also matches.
        return TextUtils.isEmpty(lookGuid) || "default_original_looks".equalsIgnoreCase(lookGuid);
    }

    public static void fetchContestInfo(Fragment fragment, long contestId, FutureCallback<Contest.ContestInfoResult> futurecallback)
    {
        // The callback is wrapped with the fragment's permission checker before it is attached to
        // the request.
        FutureHelper.addCallback(requestContestInfo(contestId), PermissionChecker.wrap(PermissionChecker.forFragment(fragment), futurecallback));
    }

    private static void fetchActivityContestInfo(Activity activity, FutureCallback<Contest.ContestInfoResult> futurecallback)
    {
        EventUnit.Event event = EventUnit.getEventInfo(activity.getIntent());
        // The contest id is the target id of the first share-to entry of the event carried in the
        // activity intent.
        String targetId = event.getFirstShareTo().getTargetId();
        // An empty id gives an already-failed future and sends no request. A non-numeric id makes
        // Long.parseLong throw NumberFormatException out of this method before any callback is
        // attached.
        ListenableFuture<Contest.ContestInfoResult> future = TextUtils.isEmpty(targetId)
                ? Futures.immediateFailedFuture(new Throwable("activity no Event or no contest id"))
                : requestContestInfo(Long.parseLong(targetId));
        FutureHelper.addCallback(future, PermissionChecker.wrap(PermissionChecker.forActivity(activity), futurecallback));
    }

    /**
     * Adapts the PromisedTask call to a ListenableFuture. onDone sets the future, onError fails it,
     * and a null result is set as null.
     */
    private static ListenableFuture<Contest.ContestInfoResult> requestContestInfo(long contestId)
    {
        SettableFuture settablefuture = SettableFuture.create();
        NetworkContest.getContestInfo(Long.valueOf(contestId)).then(new PromisedTask.TaskCallback() {

            @Override
            protected void onDone(Object obj)
            {
                setResult((Contest.ContestInfoResult)obj);
            }

            protected void setResult(Contest.ContestInfoResult contestinforesult)
            {
                settablefuture.set(contestinforesult);
            }

            @Override
            public void onError(int i)
            {
                super.onError(i);
                // super.onError runs first; the future then fails with a message that ends in the
                // error code.
                settablefuture.setException(new Throwable("getContestInfo error " + i));
            }
        });
        return settablefuture;
    }

    public static class ContestLookPoster
        implements AccountManager.AccountTokenCallback
    {

        protected final Activity activity;
        /**
         * Set in onTokenReceived just before loadLookAndPost runs, and passed to the upload
         * request.
         */
        protected String accountToken;
        /**
         * Stays null until the export succeeds; shareLook, uploadLookFile and buildShareUrl all
         * dereference it, so they must run only after onExported.
         */
        protected LookDetailsExporter.ExportResult look;
        protected final String lookGuid;
        protected final PanelDataCenter.LookType lookType;

        @Override
        public void onTokenReceived(String token)
        {
            // The token is stored before loading because uploadLookFile needs it after the export
            // completes.
            accountToken = token;
            loadLookAndPost();
        }

        @Override
        public void onTokenFailed()
        {
            Log.d("BCContestUnit", "Get AccountToken Fail");
        }

        @Override
        public void onTokenCanceled()
        {
            Log.i("BCContestUnit", "Get AccountToken Cancel");
        }

        protected void loadLookAndPost()
        {
            // The activity must be a BaseFragmentActivity. This session closes in the export
            // callback's onComplete, before any upload or share step has finished.
            BusySession busysession = ((BaseFragmentActivity)activity).createDefaultSession();
            ListenableFuture listenablefuture = LookDetailsExporter.exportLook(lookGuid, lookType, activity, EditorFacade.getCurrentEditData());
            // The callback is wrapped with the activity's permission checker; onSuccess passes the
            // export result to onExported.
            FutureHelper.addCallback(listenablefuture, PermissionChecker.wrap(PermissionChecker.forActivity(activity), new FutureCallbackAdapter() {

                @Override
                public void onComplete()
                {
                    busysession.close();
                }

                public void onExported(LookDetailsExporter.ExportResult exportresult)
                {
                    look = exportresult;
                    // Contest collages, try-look mode and the default look are posted without uploading the look file.
                    if (BcContestUnit.isBcContestEvent(activity) || BcContestUnit.isTryLookEnabled() || BcContestUnit.isDefaultLookId(lookGuid))
                    {
                        shareLook((Uri)null);
                        return;
                    } else
                    {
                        uploadLookFile();
                        return;
                    }
                }

                @Override
                public void onFailure(Throwable throwable)
                {
                    Log.e("BCContestUnit", "makeLookPost", throwable);
                }

                @Override
                public void onSuccess(Object obj)
                {
                    onExported((LookDetailsExporter.ExportResult)obj);
                }
            }));
        }

        protected void uploadLookFile()
        {
            FileMetadata metadata = new FileMetadata();
            NetworkFile.UploadInfo uploadinfo = NetworkFile.prepareUploadFile(look.renderedPath, metadata);
            // If the rendered file cannot be prepared, the method returns without logging and no
            // post is made.
            if (uploadinfo == null)
            {
                return;
            } else
            {
                // The file is uploaded with the stored account token as a LookEffect. The look is
                // shared only after the upload, using the file's original URL.
                NetworkFile.uploadFile(accountToken, NetworkFile.FileType.LookEffect, uploadinfo)
                        .then(new PromisedTask<NetworkFile.UploadFileResult, Void, NetworkFile.UploadFileResult>() {

                    @Override
                    public void onError(int i)
                    {
                        super.onError(i);
                    }

                    @Override
                    public NetworkFile.UploadFileResult run(NetworkFile.UploadFileResult uploadfileresult)
                    {
                        // A null upload result posts nothing. The result is returned unchanged for
                        // any later stage.
                        if (uploadfileresult != null)
                        {
                            shareLook(uploadfileresult.originalUrl);
                        }
                        return uploadfileresult;
                    }
                });
                return;
            }
        }

        protected void shareLook(Uri uri)
        {
            EventUnit.Event event = EventUnit.getEventInfo(activity.getIntent());
            String s = activity.getIntent().getStringExtra("ImageURI");
            String s1 = activity.getIntent().getStringExtra("ContestTitle");
            String s2 = activity.getIntent().getStringExtra("ContestDescription");
            ShareInActivity.ShareInParam shareinparam = new ShareInActivity.ShareInParam();
            // The title comes from the ContestTitle extra and falls back to the event's default
            // post title when that extra is empty or missing.
            if (TextUtils.isEmpty(s1))
            {
                s1 = event.getDefaultPostTitle();
            }
            shareinparam.title = s1;
            shareinparam.description = s2;
            // s1 is reused for the image: the ImageURI extra if it is set, otherwise the exported
            // look's image URL.
            s1 = s;
            if (TextUtils.isEmpty(s))
            {
                s1 = look.lookImageUrl;
            }
            shareinparam.imageUri = s1;
            shareinparam.subImageUriList = new ArrayList();
            shareinparam.postType = "NORMAL";
            // Only an uploaded file URI turns the post into YMK_LOOK with sub-images and a look
            // link. Without one, the post stays NORMAL and its sub-image list stays empty.
            if (uri != null)
            {
                addSubImage(shareinparam, look.productDetailsFile);
                addSubImage(shareinparam, look.lookDetailsFile);
                shareinparam.extLookUrl = buildShareUrl(uri);
                shareinparam.postType = "YMK_LOOK";
            }
            shareinparam.categoryType = "SELFIE";
            try
            {
                // Any failure in reading or parsing the target id, such as a missing share-to
                // entry or the text "abc", sets contestId to 0. A target id of "42" gives 42.
                shareinparam.contestId = Long.valueOf(event.getFirstShareTo().getTargetId());
            }
            catch (Throwable throwable)
            {
                shareinparam.contestId = 0L;
            }
            shareinparam.noResizeSubPost = true;
            // Only the contest poster sets backToLauncher; the free-gift override does not.
            shareinparam.backToLauncher = true;
            Intents.startShareInActivity(activity, null, shareinparam);
        }

        // Builds the ymk:// link attached to the post for the shared look.
        protected String buildShareUrl(Uri uri)
        {
            if (look.iapReady)
            {
                String s;
                if (!TextUtils.isEmpty(look.iapProductId))
                {
                    s = (new StringBuilder()).append("ymk://action/tryMKCollection?guid=").append(look.iapProductId).append("&").toString();
                } else
                {
                    s = "ymk://action/tryMKCollection?";
                }
                s = (new StringBuilder()).append(s).append("LkGuid=").append(lookGuid).append("&MkVer=").append(TemplateUtils.TEMPLATE_VERSION).append("&CoVer=").append(4.0D).toString();
                if (uri != null)
                {
                    return (new StringBuilder()).append(s).append("&DlUrl=").append(Uri.encode(uri.toString())).toString();
                } else
                {
                    return s;
                }
            } else
            {
                // This branch calls uri.toString() without a null check. shareLook calls this
                // method only when uri is non-null.
                return (new StringBuilder()).append("ymk://action_getShareLook/?version=").append(TemplateUtils.TEMPLATE_VERSION).append("&guid=").append(lookGuid).append("&downloadurl=").append(Uri.encode(uri.toString())).toString();
            }
        }

        protected static void addSubImage(ShareInActivity.ShareInParam shareinparam, String path)
        {
            if (!TextUtils.isEmpty(path))
            {
                // Null or empty paths are skipped; any other path is parsed as a Uri and stored in
                // its string form.
                shareinparam.subImageUriList.add(Uri.parse(path).toString());
            }
        }

        /**
         * The constructor is protected so that FreeGiftLookPoster can reuse it. accountToken and
         * look start out null and are filled in later by the callbacks.
         */
        protected ContestLookPoster(Activity activity, String lookGuid, PanelDataCenter.LookType lookType)
        {
            this.activity = activity;
            this.lookGuid = lookGuid;
            this.lookType = lookType;
        }
    }

}
