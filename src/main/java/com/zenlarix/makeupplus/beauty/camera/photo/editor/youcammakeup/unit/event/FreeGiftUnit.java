/*
 * Posts a look for a free-gift event, using the contest poster's token callbacks, buildShareUrl
 * and addSubImage. startFreeGiftPost requests an account token. When the token arrives, the
 * inherited onTokenReceived stores it and calls the overridden loadLookAndPost. That method checks
 * permissions, exports the current look, and either shares it directly or uploads the rendered
 * file first. It differs from the contest flow in four ways: there is no collage check, the post
 * carries an event id instead of a contest id, backToLauncher is left unset, and no busy session
 * is opened before the token request.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.event;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.ShareInActivity;
import com.cyberlink.beautycircle.model.FileMetadata;
import com.cyberlink.beautycircle.model.network.NetworkFile;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.facade.EditorFacade;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.LookDetailsExporter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;

public class FreeGiftUnit
{
    static class FreeGiftLookPoster extends BcContestUnit.ContestLookPoster
    {
        private FreeGiftLookPoster(Activity activity, String lookGuid, PanelDataCenter.LookType lookType)
        {
            super(activity, lookGuid, lookType);
        }

        @Override
        protected void loadLookAndPost()
        {
            // A failed permission check returns before any session or export starts, so nothing is
            // exported or posted.
            if (!PermissionChecker.forActivity(activity).pass())
            {
                return;
            } else
            {
                // The activity must be a BaseFragmentActivity; the session closes when the export
                // callback completes, not after uploading.
                BusySession busysession = ((BaseFragmentActivity)activity).createDefaultSession();
                ListenableFuture listenablefuture = LookDetailsExporter.exportLook(lookGuid, lookType, activity, EditorFacade.getCurrentEditData());
                FutureHelper.addCallback(listenablefuture, PermissionChecker.wrap(PermissionChecker.forActivity(activity), new FutureCallbackAdapter() {

                    @Override
                    public void onComplete()
                    {
                        busysession.close();
                    }

                    public void onExported(LookDetailsExporter.ExportResult exportresult)
                    {
                        look = exportresult;
                        // Unlike the contest poster, this test has no contest-collage case: only
                        // try-look mode or the default look skip the upload.
                        if (BcContestUnit.isTryLookEnabled() || BcContestUnit.isDefaultLookId(lookGuid))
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
                        Log.e("FreeGiftUnit", "makeLookPost", throwable);
                    }

                    @Override
                    public void onSuccess(Object obj)
                    {
                        onExported((LookDetailsExporter.ExportResult)obj);
                    }
                }));
                return;
            }
        }

        @Override
        protected void shareLook(Uri uri)
        {
            EventUnit.Event event = EventUnit.getEventInfo(activity.getIntent());
            String s = activity.getIntent().getStringExtra("ImageURI");
            String s1 = activity.getIntent().getStringExtra("ContestTitle");
            String s2 = activity.getIntent().getStringExtra("ContestDescription");
            ShareInActivity.ShareInParam shareinparam = new ShareInActivity.ShareInParam();
            if (TextUtils.isEmpty(s1))
            {
                s1 = event.getDefaultPostTitle();
            }
            shareinparam.title = s1;
            shareinparam.description = s2;
            s1 = s;
            if (TextUtils.isEmpty(s))
            {
                s1 = look.lookImageUrl;
            }
            shareinparam.imageUri = s1;
            shareinparam.subImageUriList = new ArrayList();
            shareinparam.postType = "NORMAL";
            try
            {
                // An event id of "17" gives eventId 17. A non-numeric or null id is logged, and
                // eventId keeps its initial value.
                shareinparam.eventId = Integer.parseInt(event.getId());
            }
            catch (Exception exception)
            {
                Log.e("FreeGiftUnit", (new StringBuilder()).append("eventID =").append(event.getId()).append(" parse to int failed").toString());
            }
            // As in the contest version, only an uploaded file URI adds sub-images and the look
            // link and switches the post type to YMK_LOOK.
            if (uri != null)
            {
                addSubImage(shareinparam, look.productDetailsFile);
                addSubImage(shareinparam, look.lookDetailsFile);
                shareinparam.extLookUrl = buildShareUrl(uri);
                shareinparam.postType = "YMK_LOOK";
            }
            shareinparam.categoryType = "SELFIE";
            // contestId and backToLauncher are not set for free-gift posts.
            shareinparam.noResizeSubPost = true;
            Intents.startShareInActivity(activity, null, shareinparam);
        }

        @Override
        protected void uploadLookFile()
        {
            FileMetadata metadata = new FileMetadata();
            NetworkFile.UploadInfo uploadinfo = NetworkFile.prepareUploadFile(look.renderedPath, metadata);
            // If the rendered file cannot be prepared, the method returns silently and nothing is
            // posted.
            if (uploadinfo == null)
            {
                return;
            } else
            {
                // The upload uses the token stored by onTokenReceived; the shareLook call inside
                // run is this class's override.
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


    }


    public FreeGiftUnit()
    {
    }

    public static void startFreeGiftPost(Activity activity, String lookGuid, PanelDataCenter.LookType lookType)
    {
        // No busy session is opened here. The private constructor is reachable because the poster
        // is nested in this class.
        AccountManager.getAccountToken(activity, new FreeGiftLookPoster(activity, lookGuid, lookType));
    }
}
