/*
 * Routes a share of an image, with optional subject and text, to a chosen social, mail or
 * messaging app. Callers map a ShareActionType to a Target with getShareType, build a
 * ShareRequest, and pass it to share, which dispatches on the target. Most paths first look for an
 * installed activity that handles an image ACTION_SEND and whose package name starts with the
 * target's package. When none is found, those paths open the store page for that package. EMAIL
 * and MESSAGES skip that lookup and give ShareActionProvider the image URI, with subject and body
 * added as query parameters.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.brandcampaign;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.ImmutableMap;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ShareActionProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ActionUrlHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationLogger;
import com.pf.common.utility.Log;
import com.pf.common.utility.UriUtils;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ShareUtils {
    /**
     * Action types not listed here end up as NONE through getShareType, and share() takes no
     * action for NONE.
     */
    private static final Map<ShareActionProvider.ShareActionType, Target> SHARE_TARGETS =
            ImmutableMap.<ShareActionProvider.ShareActionType, Target>builder()
                    .put(ShareActionProvider.ShareActionType.FACEBOOK, Target.FACEBOOK_ME)
                    .put(ShareActionProvider.ShareActionType.TWITTER, Target.TWITTER)
                    .put(ShareActionProvider.ShareActionType.INSTAGRAM, Target.INSTAGRAM)
                    .put(ShareActionProvider.ShareActionType.INSTAGRAM_STORIES, Target.INSTAGRAM_STORIES)
                    .put(ShareActionProvider.ShareActionType.WECHAT, Target.WECHAT)
                    .put(ShareActionProvider.ShareActionType.WECHAT_MOMENT, Target.WECHAT_MOMENT)
                    .put(ShareActionProvider.ShareActionType.EMAIL, Target.EMAIL)
                    .put(ShareActionProvider.ShareActionType.MESSAGES, Target.MESSAGES)
                    .put(ShareActionProvider.ShareActionType.WEIBO, Target.WEIBO)
                    .put(ShareActionProvider.ShareActionType.U, Target.U)
                    .put(ShareActionProvider.ShareActionType.OTHERS, Target.NONE)
                    .build();

    /**
     * Each package name is used twice: as a prefix matched against installed activities and as the
     * ID in the store link. INSTAGRAM and INSTAGRAM_STORIES share one package, as do WECHAT and
     * WECHAT_MOMENT, so a lookup for either finds the same app.
     */
    public enum Target {
        FACEBOOK_ME("com.facebook.katana"),
        TWITTER("com.twitter.android"),
        INSTAGRAM("com.instagram.android"),
        INSTAGRAM_STORIES("com.instagram.android"),
        WECHAT("com.tencent.mm"),
        WECHAT_MOMENT("com.tencent.mm"),
        WEIBO("com.sina.weibo"),
        EMAIL("com.android.email"),
        MESSAGES("com.android.mms"),
        U("xxxxxxxxxxxxxxxxxx"),
        NONE("");

        private final String packageName;

        Target(String packageName) {
            this.packageName = packageName;
        }
    }

    /**
     * Holds one share's settings, which only ShareUtils reads. Fields not set on the builder keep
     * the builder defaults of empty subject and content and an empty URI, while target stays null.
     */
    public static class ShareRequest {
        private final Target target;
        private String subject = "";
        private String content = "";
        private final Uri imageUri;

        private ShareRequest(ShareRequestBuilder builder) {
            this.target = builder.target;
            this.subject = builder.subject;
            this.content = builder.content;
            this.imageUri = builder.imageUri;
        }

        public static class ShareRequestBuilder {
            private Target target;
            private String subject = "";
            private String content = "";
            /**
             * The default is an empty URI built with no parts, so a request made without setUri
             * still hands the share paths a non-null URI.
             */
            private Uri imageUri = new Uri.Builder().build();

            /**
             * Must be called before share(), because a null target makes the switch in share()
             * throw NullPointerException.
             */
            public ShareRequestBuilder setType(Target target) {
                this.target = target;
                return this;
            }

            public ShareRequestBuilder setSubject(String subject) {
                this.subject = subject;
                return this;
            }

            public ShareRequestBuilder setContent(String content) {
                this.content = content;
                return this;
            }

            public ShareRequestBuilder setUri(Uri imageUri) {
                this.imageUri = imageUri;
                return this;
            }

            public ShareRequest build() {
                return new ShareRequest(this);
            }
        }
    }

    public static Target getShareType(ShareActionProvider.ShareActionType shareAction) {
        // Returns NONE for an unmapped action such as one missing from SHARE_TARGETS, so callers
        // never get null.
        Target target = SHARE_TARGETS.get(shareAction);
        return target == null ? Target.NONE : target;
    }

    public static void share(Activity activity, ShareRequest shareRequest) {
        // TWITTER and both Instagram targets send a system intent directly. FACEBOOK_ME, U, WECHAT
        // and WEIBO go through ShareActionProvider after confirming an app is installed. EMAIL and
        // MESSAGES go straight to the quick-launch provider.
        switch (shareRequest.target) {
            case FACEBOOK_ME:
                shareByFacebook(activity, shareRequest);
                break;
            case U:
                shareByU(activity, shareRequest);
                break;
            case TWITTER:
            case INSTAGRAM:
            case INSTAGRAM_STORIES:
                shareWithSystemIntent(activity, shareRequest);
                break;
            case WECHAT:
            case WECHAT_MOMENT:
                shareByWechat(activity, shareRequest);
                break;
            case WEIBO:
                shareByWeibo(activity, shareRequest);
                break;
            case EMAIL:
                shareByEmail(activity, shareRequest);
                break;
            case MESSAGES:
                shareByMessages(activity, shareRequest);
            // NONE reaches this label and does nothing, so the share is dropped.
            case NONE:
        }
    }

    private static void shareByEmail(Activity activity, ShareRequest shareRequest) {
        ShareActionProvider.QuickLaunchShareProvider provider = new ShareActionProvider.QuickLaunchShareProvider(activity);
        // The quick-launch provider receives subject and body only as query parameters on the
        // image URI, because the list passed to share holds just that URI.
        Uri imageUri = withEmailExtras(shareRequest.imageUri, shareRequest.subject, shareRequest.content);
        ShareActionProvider.ShareActionType.EMAIL.share(provider, Collections.singletonList(imageUri));
    }

    private static void shareByMessages(Activity activity, ShareRequest shareRequest) {
        ShareActionProvider.QuickLaunchShareProvider provider = new ShareActionProvider.QuickLaunchShareProvider(activity);
        Uri imageUri = withEmailExtras(shareRequest.imageUri, shareRequest.subject, shareRequest.content);
        ShareActionProvider.ShareActionType.MESSAGES.share(provider, Collections.singletonList(imageUri));
    }

    private static Uri withEmailExtras(Uri uri, String subject, String body) {
        return (uri.getQueryParameter("EMAIL_SUBJECT") == null) ?
                uri.buildUpon().appendQueryParameter("EMAIL_SUBJECT", subject).appendQueryParameter("EMAIL_CONTENT", body)
                        .build() : uri;
    }

    private static void shareByWechat(Activity activity, ShareRequest shareRequest) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/*");
        // The lookup only confirms that a matching app is present; the ResolveInfo it finds is not
        // passed on, and the provider does the actual send.
        ResolveInfo target = findTargetActivity(intent, shareRequest);
        if (target == null) {
            openMarket(activity, shareRequest);
            return;
        }
        ShareActionProvider.ImageShareProvider provider = new ShareActionProvider.ImageShareProvider(activity);
        // Any target other than WECHAT, including WECHAT_MOMENT, is shared through the
        // WECHAT_MOMENT action type.
        switch (shareRequest.target) {
            case WECHAT:
                ShareActionProvider.ShareActionType.WECHAT.share(provider, Collections.singletonList(shareRequest.imageUri));
                break;
            case WECHAT_MOMENT:
            default:
                ShareActionProvider.ShareActionType.WECHAT_MOMENT.share(provider, Collections.singletonList(shareRequest.imageUri));
        }
    }

    private static void shareByWeibo(Activity activity, ShareRequest shareRequest) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("image/*");
        ResolveInfo target = findTargetActivity(intent, shareRequest);
        if (target == null) {
            openMarket(activity, shareRequest);
            return;
        }
        ShareActionProvider.ImageShareProvider provider = new ShareActionProvider.ImageShareProvider(activity);
        ShareActionProvider.ShareActionType.WEIBO.share(provider, Collections.singletonList(shareRequest.imageUri));
    }

    private static void shareByFacebook(Activity activity, ShareRequest shareRequest) {
        // A non-empty message on the FACEBOOK action type replaces the share with that message.
        // The activity must then be a BaseFragmentActivity, or the cast throws ClassCastException.
        if (!TextUtils.isEmpty(ShareActionProvider.ShareActionType.FACEBOOK.getMessage())) {
            ((BaseFragmentActivity) activity).showMessage(ShareActionProvider.ShareActionType.FACEBOOK.getMessage());
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        ResolveInfo target = findTargetActivity(intent, shareRequest);
        if (target == null) {
            openMarket(activity, shareRequest);
            return;
        }
        ShareActionProvider.ImageShareProvider provider = new ShareActionProvider.ImageShareProvider(activity);
        ShareActionProvider.ShareActionType.FACEBOOK.share(provider, Collections.singletonList(shareRequest.imageUri));
    }

    private static void shareByU(Activity activity, ShareRequest shareRequest) {
        // Uses the same gate as the FACEBOOK_ME path, checking the U action type's message and
        // with the same cast requirement.
        if (!TextUtils.isEmpty(ShareActionProvider.ShareActionType.U.getMessage())) {
            ((BaseFragmentActivity) activity).showMessage(ShareActionProvider.ShareActionType.U.getMessage());
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        ResolveInfo target = findTargetActivity(intent, shareRequest);
        if (target == null) {
            openMarket(activity, shareRequest);
            return;
        }
        ShareActionProvider.ImageShareProvider provider = new ShareActionProvider.ImageShareProvider(activity);
        ShareActionProvider.ShareActionType.U.share(provider, Collections.singletonList(shareRequest.imageUri));
    }

    private static void shareWithSystemIntent(Activity activity, ShareRequest shareRequest) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // Only content goes into the text extra, not subject. The image URI is converted to a
        // content URI and read permission is granted, so the receiving app can open it.
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareRequest.content);
        shareIntent.putExtra(Intent.EXTRA_STREAM, UriUtils.getContentUri(shareRequest.imageUri));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("image/*");

        ResolveInfo target = findTargetActivity(shareIntent, shareRequest);
        if (target != null) {
            // Setting the package limits delivery to activities in the matched app, so the intent
            // is not offered to other apps that accept images.
            shareIntent.setPackage(target.activityInfo.packageName);
            activity.startActivity(shareIntent);
        } else {
            openMarket(activity, shareRequest);
        }
    }

    /**
     * findTargetActivity.
     *
     * @param intent       the intent
     * @param shareRequest the shareRequest
     * @return ResolveInfo if target found, otherwise null
     */
    private static ResolveInfo findTargetActivity(Intent intent, ShareRequest shareRequest) {
        // Matching is a prefix test on the lowercased package name, so a target com.example.app
        // also matches com.example.app.lite, and the first match in query order wins. Using
        // Locale.US keeps the case folding independent of the device locale.
        List<ResolveInfo> infoList = Globals.getInstance().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : infoList) {
            if (info.activityInfo.packageName.toLowerCase(Locale.US).startsWith(shareRequest.target.packageName)) {
                return info;
            }
        }
        return null;
    }

    private static void openMarket(Activity activity, ShareRequest shareRequest) {
        String actionUrlStr = "market://details?id=" + shareRequest.target.packageName;
        try {
            // The store link goes to the store app, not through the app's own link router.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrlStr)));
        } catch (Throwable e) {
            // Any Throwable, such as no app handling market links, is written to both logs and
            // shown as an unsupported-link dialog whose button only dismisses it.
            Log.debug("ShareUtils", "opening the store page failed", e);
            ConsultationLogger.logDebugWithError("ShareUtils", "opening the store page failed", e);
            ActionUrlHelper.showErrorDialog(activity,
                    R.string.Message_Dialog_unsupported_deeplink, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
    }
}
