package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.compare;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows a compare picture (the photo before and after the edit) over the editor while the compare
 * button is held. The picture may arrive before or after the view is made.
 */
public class CompareFragment extends Fragment {

    private ImageView imageView;
    private Bitmap bitmap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new ImageView(inflater.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setImageBitmap(bitmap);
        return imageView;
    }

    @Override
    public void onDestroyView() {
        imageView = null;
        super.onDestroyView();
    }

    /**
     * The picture to show; the caller keeps owning it.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Lets go of the picture, so the caller may recycle it.
     */
    public void clear() {
        setBitmap(null);
    }
}
