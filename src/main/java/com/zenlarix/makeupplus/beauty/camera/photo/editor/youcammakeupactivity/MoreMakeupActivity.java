package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview.BeautyCategoryItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview.BeautyCategoryManager;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.moreview.MoreMakeupAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the look categories (templates): the premium collections header, then one row per
 * category, loaded from the database first and then from the network.
 */
public class MoreMakeupActivity extends BaseFragmentActivity {
    /**
     * Badge key of the look categories. The badge state is updated and read under the same key,
     * so both names hold the same value.
     */
    public static final String LOOK_CATEGORY = "MakeupLookCategory";
    public static final String NEW_BADGE_KEY = LOOK_CATEGORY;
    /** Item cache key of the sku-to-item map built with the makeup tree. */
    public static final String ITEM_CACHE_KEY = "SkuL3Items";
    /** Version of the category content this app understands, sent with category requests. */
    public static final int CATEGORY_CONTENT_VERSION = 1;

    private BeautyCategoryManager categoryManager;
    private MoreMakeupAdapter adapter;
    private final BeautyCategoryManager.OnCategoriesChangedListener categoriesListener = this::showCategories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FrameLayout root = new FrameLayout(this);
        final RecyclerView recyclerView = new RecyclerView(this);
        root.addView(recyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final ProgressBar waitingCursor = new ProgressBar(this);
        waitingCursor.setId(R.id.beautyCategoryWaitingCursor);
        waitingCursor.setVisibility(View.GONE);
        root.addView(waitingCursor, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        adapter = new MoreMakeupAdapter(this, new ArrayList<BeautyCategoryItem>());
        // Two-column categories share a row; every other row takes the full width.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItemViewType(position) == MoreMakeupAdapter.ViewType.TWO_COLUMN_CATEGORY.ordinal() ? 1 : 2;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // A tapped category opens the download page of its looks.
        adapter.setTriggerListener(MoreMakeupAdapter.ViewType.ONE_COLUMN_CATEGORY.ordinal(), this::openCategory);
        adapter.setTriggerListener(MoreMakeupAdapter.ViewType.TWO_COLUMN_CATEGORY.ordinal(), this::openCategory);

        // The error overlay's retry loads the categories again.
        categoryManager = new BeautyCategoryManager(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryManager.refresh();
            }
        });
        categoryManager.addListener(categoriesListener);
        categoryManager.refresh();
    }

    private void showCategories() {
        final List<BeautyCategoryItem> items = new ArrayList<>();
        final int count = categoryManager.getCategoryIds().size();
        for (int i = 0; i < count; i++) {
            final BeautyCategoryItem item = categoryManager.getCategoryItem(i);
            if (item != null) {
                items.add(item);
            }
        }
        adapter.setItems(items);
    }

    /** Shows the categories again as they are now (a cover and name that came in). */
    public void refreshCategories() {
        adapter.notifyDataSetChanged();
    }

    private boolean openCategory(ViewHolderFactories.BaseViewHolder holder) {
        final BeautyCategoryItem category = adapter.getItemAt(holder.getItemPosition()).getCategory();
        startActivity(new Intent(this, ExtraDownloadActivity.class)
                .putExtra(ExtraDownloadActivity.KEY_CATEGORY_ID, category.getId())
                .putExtra(ExtraDownloadActivity.KEY_CATEGORY_NAME, category.getName()));
        return true;
    }

    @Override
    protected void onDestroy() {
        categoryManager.removeListener(categoriesListener);
        categoryManager.release();
        super.onDestroy();
    }
}
