/*
 * Stacks header views over an internal ListView and moves each header on every scroll, so it
 * sticks to the top or follows its matching list row. The ListView is built from the same
 * attributes and added as the first child. Its scroll events drive onScroll and then reach any
 * listener set through setOnScrollListener. This layout's scrollbar metrics come from the ListView
 * through compute methods found by reflection. Saved state holds the layout's own state, the
 * list's state and each header's translation keyed by its position in headerViews.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * When user scroll the list view, the pinned header will put on the top and always displayed.
 */
public class PFPinnedHeaderListView extends RelativeLayout implements AbsListView.OnScrollListener {

    private final ListView listView;
    private AbsListView.OnScrollListener scrollListener;
    /**
     * Set once by setupScrollMethods; null when no class in the ListView hierarchy declares the
     * method, and then the matching compute method falls back to super.
     */
    private Method offsetMethod;
    private Method rangeMethod;
    private Method extentMethod;
    /**
     * Bundle key for the layout's own saved state, kept apart from the list and header keys.
     */
    private final static String stateKey = "State_" + PFPinnedHeaderListView.class.getSimpleName();

    /**
     * Maps each pinned header to the list row it tracks; the comparator orders and matches keys by
     * hashCode, so two views with the same hash code share one entry.
     */
    private Map<View, View> headerViewMap = new TreeMap<>(new Comparator<View>() {
        @Override
        public int compare(View view, View view1) {
            return compareViews(view, view1);
        }

        public int compareViews(View first, View second) {
            return Integer.valueOf(first.hashCode()).compareTo(second.hashCode());
        }
    });

    /**
     * Headers in stacking order; onScroll places each one below the one before it, and state is
     * saved by index into this list.
     */
    private List<View> headerViews = new ArrayList<>();

    public PFPinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Gets the same attributes as this layout, so XML list settings reach the inner ListView.
        listView = new ListView(context, attrs);
        setupScrollMethods();
    }

    public PFPinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        listView = new ListView(context, attrs, defStyle);
        setupScrollMethods();
    }


    private void setupScrollMethods() {

        listView.setId(R.id.SkinCarePinnedHeaderList);

        // Added first, so it is child 0, which getChildDrawingOrder always draws first.
        addView(listView, new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));

        listView.setOnScrollListener(this);

        Class listViewClass = listView.getClass();

        offsetMethod = findMethod("computeVerticalScrollOffset", listViewClass);
        rangeMethod = findMethod("computeVerticalScrollRange", listViewClass);
        extentMethod = findMethod("computeVerticalScrollExtent", listViewClass);

        // Turns on getChildDrawingOrder; without it children draw in plain index order.
        setChildrenDrawingOrderEnabled(true);
    }

    /**
     * Walks from the given class up through its superclasses, returns the first declared
     * no-argument method with this name made accessible, and returns null if none is found.
     */
    private Method findMethod(String methodName, Class clazz) {
        while (clazz != null) {
            try {
                Method method = clazz.getDeclaredMethod(methodName);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                clazz = clazz.getSuperclass();
            }
        }

        return null;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(stateKey, super.onSaveInstanceState());
        bundle.putParcelable("State_ListView", listView.onSaveInstanceState());
        // Each header's translation is stored under its index, so restore relies on headerViews
        // holding the same headers in the same order.
        for (int i = 0; i < headerViews.size(); i++)
            bundle.putFloat("State_Header_" + String.valueOf(i), headerViews.get(i).getTranslationY());
        return bundle;

    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {

        // Only a Bundle is unpacked here; any other state goes to super unchanged.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;

            Parcelable pp = bundle.getParcelable(stateKey);
            super.onRestoreInstanceState(pp);
            bundle.remove(stateKey);

            Parcelable listViewPara = bundle.getParcelable("State_ListView");
            listView.onRestoreInstanceState(listViewPara);
            bundle.remove("State_ListView");


            for (int i = 0; i < headerViews.size(); i++) {
                // A missing key defaults to 0, which leaves the header untranslated.
                headerViews.get(i).setTranslationY(bundle.getFloat("State_Header_" + String.valueOf(i), 0));

                bundle.remove("State_Header_" + String.valueOf(i));
            }


            return;
        }

        super.onRestoreInstanceState(state);
    }


    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        this.scrollListener = onScrollListener;
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (this.scrollListener != null)
            this.scrollListener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Bottom edge of the previous header in this pass; it starts at 0 so the first header can
        // pin to the top.
        float lastHeaderBottomPosition = 0;


        for (View header : headerViews) {

            // Unmeasured headers are skipped and don't move the bottom edge for the next one.
            if (header.getHeight() == 0) continue;

            // Caps the header at the previous header's bottom, so it never sits lower than where
            // it would stick.
            float calculatedHeaderTranslationY = Math.min(lastHeaderBottomPosition, header.getTranslationY());

            View headerView = headerViewMap.get(header);

            for (int i = 0; i < listView.getChildCount(); i++) {
                View child = listView.getChildAt(i);

                if (child == headerView && child.getVisibility() == View.VISIBLE) {
                    // While its row is on screen the header follows the row down; with a bottom
                    // edge of 0 and the row at y 80 the header goes to 80, and once the row
                    // scrolls off the header stays pinned at 0.
                    calculatedHeaderTranslationY = Math.max(headerView.getY(), calculatedHeaderTranslationY);
                    break;
                }
            }

            header.setTranslationY(calculatedHeaderTranslationY);

            // A header at 80 with height 40 sets the next header's cap to 120.
            lastHeaderBottomPosition = header.getTranslationY() + header.getHeight();


        }

        if (this.scrollListener != null)
            this.scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

    }

    public ListView getListView() {
        return listView;
    }

    public void setAdapter(ListAdapter adapter){
        listView.setAdapter(adapter);
    }

    public ListAdapter getAdapter(){
        return listView.getAdapter();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
        listView.setOnItemClickListener(listener);

    }

    public  void setSelection(int position){
        listView.setSelection(position);
    }
    /**
     * Delegates to the ListView so this layout reports the list's scroll metrics; the range and
     * extent methods below do the same, and any failure, including a null method, falls back to
     * the layout's own value.
     */
    @Override
    protected int computeVerticalScrollOffset() {
        try {
            return (int) offsetMethod.invoke(listView);
        } catch (Exception ignored) {
            return super.computeVerticalScrollOffset();
        }
    }

    @Override
    protected int computeVerticalScrollRange() {
        try {
            return (int) rangeMethod.invoke(listView);
        } catch (Exception ignored) {
            return super.computeVerticalScrollRange();
        }
    }

    @Override
    protected int computeVerticalScrollExtent() {
        try {
            return (int) extentMethod.invoke(listView);
        } catch (Exception ignored) {
            return super.computeVerticalScrollExtent();
        }

    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        // Child 0, the ListView, draws first and the rest draw in reverse, so earlier headers end
        // up on top; with three headers the order is 0, 3, 2, 1. This assumes the child count is
        // headerViews.size() + 1.
        return i != 0 ? headerViews.size() + 1 - i : 0;
    }
}
