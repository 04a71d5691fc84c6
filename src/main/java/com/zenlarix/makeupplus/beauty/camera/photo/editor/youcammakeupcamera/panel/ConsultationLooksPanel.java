/*
 * Looks panel for the consultation camera, whose touch behaviour differs from the plain list. A
 * click is passed to selectItem. A long press on an available item installs touchHandler on the
 * camera and turns the adapter's selection on, or dismisses the touch hint if a selection is
 * already active. While the gesture state is active and released, preview touches go to a gesture
 * detector, and a single tap shows the advisor message.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import widget.BarrierView;

public final class ConsultationLooksPanel extends BasePanelFragment implements FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemLongClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.panel_camera_consultation_looks;
    }

    @Override
    public boolean onItemClick(View appendSimpleViewHolder, int position) {
        return selectItem(appendSimpleViewHolder, position);
    }

    @Override
    public void onItemLongClick(int position) {
        LookEffectItem.BaseLookItem item = getLookAdapter().getItem(position);
        if(getLookAdapter().isSelectionActive()){
            dismissTouchHint();
            return;
        }
        // The handler is installed only when the item exists and is available.
        if(!(item == null || !item.isAvailable())){
            cameraCtrl.setTouchHandler(getSelectedLook(), touchHandler);
            getLookAdapter().updateSelection(true);
        }
    }

    private final BaseLookLoader.TouchListener touchListener = new BaseLookLoader.TouchListener() {
        GestureDetector gestureDetector;

        {
            this.gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    showMessage(R.string.ask_your_beauty_advisor_for_help);
                    return true;
                }

                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent, int which) {
            // Touches are consumed only when the gesture state is active and released; otherwise
            // false lets other handlers receive them.
            if (gestureState.isActive() && gestureState.isReleased()) {
                gestureDetector.onTouchEvent(motionEvent);
                return true;
            }
            return false;
        }
    };

    @Override
    protected BaseLookLoader.TouchListener getTouchListener() {
        return touchListener;
    }

    private final BarrierView.OnBarrierTouchListener touchHandler = (view, event, isCancel) -> handleTouch(view, event, isCancel);

    private boolean handleTouch(View view, MotionEvent event, boolean isCancel){
        // Cancelled touches are not consumed, and every other touch dismisses the hint and is
        // consumed.
        if(isCancel) return false;
        dismissTouchHint();
        return true;
    }
}
