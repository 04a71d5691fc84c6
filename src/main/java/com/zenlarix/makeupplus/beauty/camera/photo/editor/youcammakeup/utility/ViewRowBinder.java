package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.lang.ObjectUtils;

public class ViewRowBinder
{
    /**
     * text is a string resource id. The switch is required, but the label is optional. The checked
     * state is set before the new listener is attached, so that listener is not called for the
     * initial value. A null listener leaves any earlier listener in place.
     */
    public static View bindSwitchRow(final View view, final int text, final CompoundButton.OnCheckedChangeListener onCheckedChangeListener, final boolean checked) {
        if (view == null) {
            return null;
        }
        final CompoundButton compoundButton = (CompoundButton)view.findViewById(R.id.item_switch);
        ObjectUtils.checkNotNull(compoundButton);
        compoundButton.setChecked(checked);
        final TextView textView = (TextView)view.findViewById(R.id.bc_selector_left_text);
        if (textView != null) {
            textView.setText(text);
        }
        if (onCheckedChangeListener != null) {
            compoundButton.setOnCheckedChangeListener(onCheckedChangeListener);
        }
        return view;
    }
    
    /**
     * Without a listener the arrow image becomes INVISIBLE, so it still takes up its layout space.
     * The right-hand text view is returned for the caller to fill.
     */
    public static TextView bindGotoRow(final View view, final int text, final View.OnClickListener onClickListener) {
        if (view == null) {
            return null;
        }
        if (onClickListener != null) {
            view.setOnClickListener(onClickListener);
        }
        else {
            view.findViewById(R.id.bc_goto_image).setVisibility(View.INVISIBLE);
        }
        ((TextView)view.findViewById(R.id.bc_goto_left_text)).setText(text);
        return (TextView)view.findViewById(R.id.bc_goto_right_text);
    }
}
