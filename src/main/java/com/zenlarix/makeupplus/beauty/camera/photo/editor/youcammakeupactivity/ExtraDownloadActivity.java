/*
 * Lists the items of one extra-content category and downloads the one the user taps. On create it
 * reads the category id, type, name and flags from the intent, builds a title over a list and asks
 * the backend for the first page of the newest items. A tap on a row calls download, whose success
 * marks the row and, when the starting intent set the use-after-download extra, hands the item to
 * the editor as a template and closes this page. Back can first reopen the launcher.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pf.common.network.DownloadKey;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.makeup.MakeupItemMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.types.CategoryType;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.GetMakeupItemList;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadMakeupHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DownloadUseUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The download page of extra content of one category (accessories, face paint, SKU packs). The
 * panels start it with the category's id, name and type; it lists the category's items from the
 * backend and downloads a tapped one. With "use after download" set, the downloaded item goes back
 * to the editor to be put on the photo; with "back to main" set, leaving the page returns to the
 * launcher.
 */
public class ExtraDownloadActivity extends BaseFragmentActivity {
    private static final String TAG = "ExtraDownloadActivity";
    /**
     * Only page 1 is requested, so a category with more than 30 items shows just its newest 30.
     */
    private static final int PAGE_SIZE = 30;

    static final String KEY_CATEGORY_ID = "KEY_EXTRA_DOWNLOAD_CATEGORY_ID";
    static final String KEY_CATEGORY_NAME = "KEY_EXTRA_DOWNLOAD_CATEGORY_NAME";
    static final String KEY_CATEGORY_TYPE = "KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE";
    static final String KEY_BACK_TO_MAIN = "KEY_EXTRA_DOWNLOAD_BACK_TO_MAIN";
    static final String KEY_HIDE_TOP_NEW_TAB = "KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB";

    protected long categoryId;
    protected CategoryType categoryType;
    protected boolean hideTopNewTab;
    private boolean backToMain;
    private final ItemAdapter adapter = new ItemAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // -1 means the panel gave no id; getCategoryId then falls back to the type's id.
        categoryId = intent.getLongExtra(KEY_CATEGORY_ID, -1L);
        // May be null if the extra is missing; download and getBeautyMode both allow for that.
        categoryType = (CategoryType) intent.getSerializableExtra(KEY_CATEGORY_TYPE);
        backToMain = intent.getBooleanExtra(KEY_BACK_TO_MAIN, false);
        hideTopNewTab = intent.getBooleanExtra(KEY_HIDE_TOP_NEW_TAB, false);

        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final TextView title = new TextView(this);
        title.setText(intent.getStringExtra(KEY_CATEGORY_NAME));
        title.setTextSize(20f);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // Zero height with weight 1 gives the list all the height the title leaves.
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        loadItems();
    }

    /** The category asked for: the id the panel gave, else the type's own. */
    protected long getCategoryId() {
        // Example: an id of 5 gives 5 whatever the type; -1 with a type set gives that type's id;
        // -1 with no type gives -1 back unchanged.
        return categoryId != -1L || categoryType == null ? categoryId : CategoryType.toCategoryId(categoryType);
    }

    /** Asks the backend for the newest items of the category and lists them. */
    private void loadItems() {
        // The request runs on the io scheduler and the reply comes back on the main thread, where
        // the adapter may notify its views.
        addDisposable(new NetworkRequestFactory.MakeupItemListFetch(getCategoryId(), 1, PAGE_SIZE, GetMakeupItemList.Order.NEW)
                .buildRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> adapter.setItems(response.getItems()), e -> {
                    // On failure the list keeps what it had, which is empty on the first load, and
                    // only a toast tells the user.
                    Log.e(TAG, "list " + getCategoryId(), e);
                    Toast.makeText(this, R.string.network_not_available, Toast.LENGTH_LONG).show();
                }));
    }

    /** Downloads the item; once it is in, it is used when the page was asked to. */
    void download(final MakeupItemMetadata metadata) {
        // The category name is null when no type came in; the download key is built from the
        // item's guid, and progress is only logged.
        addDisposable(DownloadMakeupHelper.MetadataTaskBuilder.from(metadata)
                .withCategory(categoryType != null ? CategoryType.toCategoryName(categoryType) : null)
                .withUnzip(true)
                .withKey(DownloadKey.Factory.create(metadata.getGuid()))
                .build()
                .observe(progress -> Log.d(TAG, metadata.getGuid() + " " + progress.getProgress()), AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onDownloaded(metadata), e -> {
                    Log.e(TAG, "download " + metadata.getGuid(), e);
                    Toast.makeText(this, R.string.network_not_available, Toast.LENGTH_LONG).show();
                }));
    }

    private void onDownloaded(MakeupItemMetadata metadata) {
        // The row is marked first, so the mark is made whether or not the item is then used.
        adapter.markDownloaded(metadata.getGuid());
        // Without the extra the page stays open for further downloads.
        if (!getIntent().getBooleanExtra(DownloadUseUtils.EXTRA_USE_AFTER_DOWNLOAD, false)) {
            return;
        }
        // Can be UNDEFINED when no mode maps to the page's type; that value still goes into the
        // template.
        final BeautyMode beautyMode = getBeautyMode();
        // CLEAR_TOP with SINGLE_TOP lets an editor already in the task receive this intent instead
        // of stacking a second editor on top.
        startActivity(new Intent(this, EditViewActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(DownloadUseUtils.EXTRA_DOWNLOADED_TEMPLATE,
                        new DownloadUseUtils.UseTemplate(metadata.getGuid(), beautyMode.getMakeupMode(), beautyMode)));
        finish();
    }

    /** The feature of the page's category. */
    private BeautyMode getBeautyMode() {
        // The first mode in enum order whose category equals the page's type wins; a null type
        // matches none and gives UNDEFINED.
        for (BeautyMode mode : BeautyMode.values()) {
            if (categoryType != null && CategoryType.fromBeautyMode(mode) == categoryType) {
                return mode;
            }
        }
        return BeautyMode.UNDEFINED;
    }

    @Override
    public void onBackPressed() {
        // The launcher is started with CLEAR_TOP and the normal back still runs afterwards, which
        // finishes this page.
        if (backToMain) {
            startActivity(new Intent(this, LauncherActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        super.onBackPressed();
    }

    /** The category's items, each a row with its name; a tap downloads it. */
    private final class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<MakeupItemMetadata> items = new ArrayList<>();
        /**
         * Guids of items downloaded while the page is open; the same guid is added again on a
         * second download, which contains still handles.
         */
        private final List<String> downloaded = new ArrayList<>();

        void setItems(List<MakeupItemMetadata> list) {
            items.clear();
            // Clearing first makes each response replace the list rather than append to it.
            items.addAll(list);
            notifyDataSetChanged();
        }

        void markDownloaded(String guid) {
            downloaded.add(guid);
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.makeup_download_category_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final MakeupItemMetadata metadata = items.get(position);
            ((TextView) holder.itemView.findViewById(R.id.categoryName)).setText(metadata.getDisplayName());
            // The icon marks items downloaded on this page; INVISIBLE rather than GONE keeps every
            // row the same width.
            holder.itemView.findViewById(R.id.categoryNewIcon).setVisibility(downloaded.contains(metadata.getGuid()) ? View.VISIBLE : View.INVISIBLE);
            // The listener is set again on each bind because holders are reused, so a tap always
            // downloads the item now shown in that row.
            holder.itemView.setOnClickListener(v -> download(metadata));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
