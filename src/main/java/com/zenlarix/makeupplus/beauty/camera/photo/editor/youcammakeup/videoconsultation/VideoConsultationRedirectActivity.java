package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;

/**
 * Entry from a one-to-one link (the camera's consult button and the like): it forwards the link to
 * the consultation page named by the request and closes itself.
 */
public class VideoConsultationRedirectActivity extends BaseFragmentActivity {
    private static final String EXTRA_PAGE = "VideoConsultationRedirectActivity_PAGE";

    /** The consultation page a link opens. */
    public enum RedirectPage {
        /** The consultation tile's page: the user's consultation screen. */
        TILE
    }

    /** Where the link came from and which page it opens. */
    public static final class RedirectRequest {
        final Uri uri;
        final RedirectPage page;

        RedirectRequest(final Builder builder) {
            this.uri = builder.uri;
            this.page = builder.page;
        }

        public static final class Builder {
            private final Uri uri;
            private final RedirectPage page;

            public Builder(final Uri uri, final RedirectPage page) {
                this.uri = uri;
                this.page = page;
            }

            public RedirectRequest build() {
                return new RedirectRequest(this);
            }
        }
    }

    public static void start(final Activity activity, final RedirectRequest request) {
        activity.startActivity(new Intent(activity, VideoConsultationRedirectActivity.class)
                .setData(request.uri)
                .putExtra(EXTRA_PAGE, request.page.name()));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        final Uri uri = intent.getData();
        final String pageName = intent.getStringExtra(EXTRA_PAGE);
        final RedirectPage page = pageName != null ? RedirectPage.valueOf(pageName) : RedirectPage.TILE;
        switch (page) {
            case TILE:
            default: {
                final Intent target = new Intent(this, VideoConsultationUserActivity.class);
                if (uri != null) {
                    target.setData(uri);
                    final String source = uri.getQueryParameter("SourceType");
                    if (source != null) {
                        target.putExtra("SourceType", source);
                    }
                }
                startActivity(target);
                break;
            }
        }
        finish();
    }
}
