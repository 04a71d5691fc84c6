/*
 * A FlexibleAdapter for the makeup menu that attaches one shared touch listener to each item view
 * after the normal bind. That listener consumes touches while StatusManager auto save is off, as
 * during EyeWearPanel fades, or while BeautifierManager has pending or running work.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.toolbar.makeupmenu;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BeautifierManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.StatusManager;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class MakeupMenuAdapter extends FlexibleAdapter<AbstractFlexibleItem<? extends FlexibleViewHolder>>
{

    private final View.OnTouchListener touchListener = new TouchBlocker();

    public MakeupMenuAdapter(@NonNull List<AbstractFlexibleItem<? extends FlexibleViewHolder>> items, Object payload)
    {
        super(items, payload);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position, final List payloads)
    {
        super.onBindViewHolder(holder, position, payloads);

        // Set on every bind, so recycled views keep the blocker. The single instance holds no
        // state and is shared.
        holder.itemView.setOnTouchListener(touchListener);
    }

    // Swallows touches while auto save is off or the beautifier is busy
    private static final class TouchBlocker implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Returning true consumes the event, so the row's click never fires. False lets the
            // touch through to normal handling.
            return !StatusManager.getInstance().isAutoSave() ||
                    BeautifierManager.getInstance().hasPendingTasks() ||
                    BeautifierManager.getInstance().isApplying();
        }
    }
}
