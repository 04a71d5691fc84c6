/*
 * Test dialog that lists each PfWorkManager work status: its action, enabled flag, last success
 * time and next wakeup time. show builds a WorkManagerDialog. Its onCreate finds the RecyclerView
 * and then subscribes to getWorkStatuses. Each emission is observed on the main thread, wrapped
 * into WorkStatusItem rows and shown through a FlexibleAdapter. Each row binds its text into a
 * WorkStatusViewHolder that holds a single TextView.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.heartbeat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.common.rx.RxSchedulers;
import com.pf.heartbeat.PfWorkManager;
import com.pf.heartbeat.WorkStatus;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import w.dialogs.BaseDialog;

import java.util.ArrayList;
import java.util.List;

public final class WorkManagerTestDialog {
    public static void show(Activity activity) {
        // Each call creates a new dialog instance, so nothing is shared between two openings.
        new WorkManagerDialog(activity).show();
    }

    /**
     * One list row per WorkStatus. It uses the view_item_work_status layout and writes the status
     * into that layout's text view.
     */
    private static class WorkStatusItem extends AbstractFlexibleItem<WorkStatusViewHolder> {
        private final WorkStatus work;

        WorkStatusItem(WorkStatus work) {
            super();
            this.work = work;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.view_item_work_status;
        }

        //call back when binded
        @Override
        public void bindViewHolder(FlexibleAdapter adapter, WorkStatusViewHolder holder, int position, List payloads) {
            // Delegates to bindWorkStatus. The raw List from the adapter callback is passed on as
            // List<Object>.
            bindWorkStatus(adapter, holder, position, payloads);
        }

        @Override
        public boolean equals(Object inObject) {
            // Equality is by identity, so two items wrapping the same WorkStatus still count as
            // different rows to the adapter.
            return this == inObject;
        }

        //view holder
        @Override
        public WorkStatusViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return newViewHolder(view, adapter);
        }

        public WorkStatusViewHolder newViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            return new WorkStatusViewHolder(view, adapter);
        }

        /**
         * position and payloads are not used. Each bind rewrites the whole text from the wrapped
         * status, so a recycled holder shows no leftover text.
         */
        public void bindWorkStatus(FlexibleAdapter<IFlexible> adapter,
                                   WorkStatusViewHolder vh, int position, List<Object> payloads) {
            WorkStatus work = getWork();
            // The times are printed as the raw long values returned by WorkStatus, with no date
            // formatting.
            vh.statusText.setText("Action: " + work.getAction()
                    + "\nisEnable: " + work.isEnabled() + "\nLastSuccessTime: " + work.getLastSuccessTime() + "\nNextWakeupTime: " + work.getNextWakeupTime());
        }

        public WorkStatus getWork() {
            return work;
        }
    }

    /**
     * Holds the single TextView, looked up once at construction so that binding does no view
     * lookups.
     */
    private static class WorkStatusViewHolder extends FlexibleViewHolder {

        private final TextView statusText;

        WorkStatusViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            // Needs R.id.text in view_item_work_status; if that layout has no such view,
            // statusText is null and binding would fail.
            statusText = view.findViewById(R.id.text);
        }
    }

    /**
     * Its layout must provide work_info_recyclerview and close_pf_work_testing, which onCreate and
     * setupList look up.
     */
    public static class WorkManagerDialog extends BaseDialog {
        private RecyclerView recyclerView;
        /**
         * Filled by the status subscription. It is never cleared, so each emission adds its
         * statuses to those already in the list.
         */
        protected List<AbstractFlexibleItem> items = new ArrayList<>();
        private FlexibleAdapter<AbstractFlexibleItem> adapter;

        public WorkManagerDialog(Activity activity) {
            super(activity, R.layout.dialog_test_pf_work_manager);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The RecyclerView must be found before setupList, because the subscription callback
            // sets its adapter.
            recyclerView = getContentView().findViewById(R.id.work_info_recyclerview);
            setupList();
        }

        private void setupList() {
            findViewById(R.id.close_pf_work_testing).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // Statuses may arrive off the main thread, so observeOn moves the callback to the main
            // thread before it touches views. Errors go to RxSchedulers.ON_ERROR, and the list
            // then stays empty.
            PfWorkManager.getInstance().getWorkStatuses().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<WorkStatus>>() {
                @Override
                public void accept(List<WorkStatus> works) throws Exception {
                    // Every status becomes a row, in the order it was emitted.
                    for (WorkStatus work : works) {
                        items.add(new WorkStatusItem(work));
                    }

                    // A new adapter is built over the whole items list on each emission and
                    // replaces the previous one.
                    adapter = new FlexibleAdapter<AbstractFlexibleItem>(items);
                    adapter.addListener(this)
                            .setStickyHeaders(true)
                            .expandItemsAtStartUp()
                            .setAutoCollapseOnExpand(false)
                            .setAutoScrollOnExpand(true)
                            .setAnimateToLimit(Integer.MAX_VALUE)
                            .setNotifyMoveOfFilteredItems(true)
                            .setAnimationOnForwardScrolling(true)
                            .setAnimationOnReverseScrolling(true)
                            .setAnimationDuration(200L);

                    // The layout manager needs the dialog's Activity as its context.
                    recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity()));
                    recyclerView.setAdapter(adapter);
                }
            }, RxSchedulers.ON_ERROR);
        }
    }
}
