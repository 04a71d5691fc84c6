package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.Checkable;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A single row of swatches that scrolls sideways. It shows every view of its adapter, rebuilds the
 * row when the adapter's data changes, marks the selected swatch and can bring a swatch to the
 * middle of the row.
 */
public class LiveColorListView extends HorizontalScrollView {

    /**
     * Hears taps on the swatches.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final LinearLayout row;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };
    private Adapter adapter;
    private OnItemClickListener itemClickListener;
    private int selection = -1;

    public LiveColorListView(Context context) {
        this(context, null);
    }

    public LiveColorListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        populate();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Marks the swatch at position as the selected one; -1 marks none.
     */
    public void setSelection(int position) {
        selection = position;
        for (int i = 0; i < row.getChildCount(); i++) {
            markSelected(row.getChildAt(i), i == position);
        }
    }

    /**
     * Scrolls so the swatch at position sits in the middle of the row, as far as the row allows.
     */
    public void scrollToCenter(final int position, final boolean smooth) {
        post(() -> {
            if (position < 0 || position >= row.getChildCount()) {
                return;
            }
            final View child = row.getChildAt(position);
            final int x = child.getLeft() + child.getWidth() / 2 - getWidth() / 2;
            if (smooth) {
                smoothScrollTo(Math.max(0, x), 0);
            } else {
                scrollTo(Math.max(0, x), 0);
            }
        });
    }

    private void populate() {
        row.removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            final View child = adapter.getView(i, null, row);
            final int position = i;
            child.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            });
            markSelected(child, i == selection);
            row.addView(child);
        }
    }

    private static void markSelected(View child, boolean selected) {
        if (child instanceof Checkable) {
            ((Checkable) child).setChecked(selected);
        } else {
            child.setSelected(selected);
        }
    }
}
