/* Stand-in for the maker's social-network library: banner pages for posts. Posts and live
 * videos need the community service; a banner is shown as its image. */
package com.cyberlink.beautycircle.controller.live.media;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public final class BeautyCircleMediaHelper {
    private BeautyCircleMediaHelper() {
    }

    /** The post a banner page shows; 0 when it shows none. */
    public static Long getPostId(Fragment fragment) {
        return 0L;
    }

    public static boolean isVideo(Fragment fragment) {
        return false;
    }

    /** A page showing the image; null when there is no image. */
    public static Fragment createFragment(Uri image, String actionUrl, boolean fromFile) {
        if (image == null) {
            return null;
        }
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putParcelable("image", image);
        args.putString("actionUrl", actionUrl);
        fragment.setArguments(args);
        return fragment;
    }

    /** Shows the image given in its arguments. */
    public static class ImageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ImageView view = new ImageView(inflater.getContext());
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Uri image = getArguments() != null ? (Uri) getArguments().getParcelable("image") : null;
            if (image != null) {
                view.setImageURI(image);
            }
            return view;
        }
    }
}
