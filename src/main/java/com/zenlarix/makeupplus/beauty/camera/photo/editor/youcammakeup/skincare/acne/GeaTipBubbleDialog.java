/*
 * Shows a GEA tip bubble placed from an anchor point in window coordinates, such as the one
 * AcneDetailDialog passes. The bubble and its pointer are offset from that point by two fixed
 * dimensions, and tapping the background dismisses the dialog.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.acne;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.utility.DimensionUtils;
import w.dialogs.BaseDialog;

public class GeaTipBubbleDialog extends BaseDialog {
    private final int bubbleWidth = DimensionUtils.getPixelSize(R.dimen.t128dp);
    private final int indicatorSize = DimensionUtils.getPixelSize(R.dimen.t39dp);

    private View tipBubble;
    private View tipBubbleIndicator;
    private View tipBubbleBackground;
    private final int anchorX;
    private final int anchorY;

    public GeaTipBubbleDialog(Activity activity,int anchorX,int anchorY) {
        super(activity, R.layout.dialog_acne_gea_tip_bubble);
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tipBubble = findViewById(R.id.tipBubble);

        // Moves the bubble up from anchorY by the t128dp size held in bubbleWidth. The vertical
        // offset therefore comes from that dimension, not from the bubble's measured height.
        tipBubble.setTranslationY(anchorY - bubbleWidth);

        tipBubbleIndicator = findViewById(R.id.tipBubbleIndicator);

        // Shifts the indicator horizontally to anchorX minus the t39dp size. For example, anchorX
        // 500 with a 78-pixel size gives a translation of 422.
        tipBubbleIndicator.setTranslationX(anchorX - indicatorSize);

        tipBubbleBackground = findViewById(R.id.tipBubbleBackground);
        tipBubbleBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeaTipBubbleDialog.this.dismiss();
            }
        });
    }



}
