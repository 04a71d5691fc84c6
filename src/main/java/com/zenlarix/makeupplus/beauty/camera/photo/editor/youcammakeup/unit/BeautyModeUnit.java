package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit;

import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.ymk.model.BeautyMode;

/**
 * The "more" button of a makeup panel, which leads to the store or download page of the panel's
 * beauty mode. It is found by its id R.id.moreButtonView in the given view (or is that view); a
 * panel whose layout has no such button gets a unit that does nothing.
 */
public class BeautyModeUnit {
    private final View moreButton;

    /**
     * @param beautyMode the panel's beauty mode; the page the button opens is chosen by the
     *                   panel's own click listener
     */
    public BeautyModeUnit(View view, BeautyMode beautyMode) {
        this.moreButton = view.findViewById(R.id.moreButtonView);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        if (moreButton != null) {
            moreButton.setOnClickListener(listener);
        }
    }

    /**
     * @param visibility View.VISIBLE, View.INVISIBLE or View.GONE
     */
    public void setVisibility(int visibility) {
        if (moreButton != null) {
            moreButton.setVisibility(visibility);
        }
    }
}
