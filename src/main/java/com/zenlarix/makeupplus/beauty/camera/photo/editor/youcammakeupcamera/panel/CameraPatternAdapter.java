/*
 * Builds the RecyclerView adapters for the camera's makeup pattern pickers, with one nested
 * subclass per panel. Each subclass passes its own ViewType enum to the constructor.
 * getItemViewType returns one of that enum's ordinals, and the matching constant inflates a layout
 * and wraps it in an ItemViewHolder, which loads the pattern thumbnail with Glide. Items arrive
 * through loadItems, which wraps each PatternHolder in a PatternItem on a background scheduler and
 * hands the list to replaceItems on the main thread once the caller subscribes. The static isVideo
 * flag is set by every constructor and read at inflation time by several view types to choose a
 * video layout.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel;

import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2.PatternHolder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.BasePatternAdapter.PatternItem;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultFragmentAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.pf.common.utility.AssetUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base for the pattern panel adapters. Its constructor is private, so only the nested subclasses
 * can extend it.
 */
abstract class CameraPatternAdapter extends DefaultFragmentAdapter<PatternItem, CameraPatternAdapter.ItemViewHolder> {
    // Shared by all pattern adapters; the most recently created adapter decides which layouts get inflated.
    private static boolean isVideo = false;

    /**
     * The flag becomes true when the caller asks for video or when VideoConsultationUtility
     * reports an active consultation. Only when both are false do the video layouts stay off.
     */
    private CameraPatternAdapter(Fragment fragment, RecyclerView recyclerView, List<? extends ViewHolderFactories.ViewTypeFactory<ItemViewHolder>> viewTypes, boolean isVideo) {
        super(fragment, recyclerView, viewTypes);
        CameraPatternAdapter.isVideo = isVideo || VideoConsultationUtility.isInVideoConsultation();
    }

    public Single<List<PatternItem>> loadItems(final List<PatternHolder> sourceList) {
        // buildItems fills this one list and returns it, so applyItems receives exactly the
        // instance buildItems filled, and only once it has finished.
        final List<PatternItem> destinationList = new ArrayList<>();

        // Single.fromCallable is lazy, so nothing is built or applied until the caller subscribes.
        // Building runs on the background scheduler, and observeOn moves doOnSuccess to the main
        // thread, where replaceItems swaps the contents. If building throws, doOnSuccess is
        // skipped and the current items remain.
        return Single.fromCallable(() -> buildItems(sourceList, destinationList))
                .subscribeOn(AppContext.BACKGROUND_SCHEDULER)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(result -> applyItems(result));
    }

    /**
     * Adds one item per holder in source order, going through createDefaultItem. An empty source
     * yields an empty list, which then replaces whatever was shown.
     */
    private List<PatternItem> buildItems(List<PatternHolder> sourceList, List<PatternItem> destinationList) throws Exception {
        for (PatternHolder patternHolder : sourceList) {
            destinationList.add(createDefaultItem(patternHolder));
        }

        return destinationList;
    }

    private void applyItems(List<PatternItem> list) throws Exception {
        replaceItems(list);
    }

    /**
     * Wraps the holder in a PatternItem with no further setup.
     */
    @Override
    protected PatternItem createDefaultItem(PatternHolder patternHolder) {
        return new PatternItem(patternHolder);
    }


    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        PatternItem item = getItemAt(position);
        // After the base binding, the thumbnail is taken from the PatternInfo nested two getData
        // calls inside the item.
        holder.bind(item.getData().getData());
    }

    /**
     * Row holder for every pattern panel. The thumbnail view is optional, so one holder class
     * serves layouts with and without the image id.
     */
    static class ItemViewHolder extends BasePatternAdapter.PatternViewHolder {


        public ItemViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder and reused on every rebind. It is marked @Nullable, and
            // bind does nothing when it is null.
            thumbnailView = (ImageView) findView(R.id.panel_beautify_template_button_image);
        }

        @Nullable
        private final ImageView thumbnailView;

        /**
         * Shows the pattern's image in the row's thumbnail view, when the layout has one. Asset
         * paths are loaded through their file-scheme URI.
         */
        void bind(YMKPrimitiveData.PatternInfo pattern) {
            if (thumbnailView == null) {
                return;
            }
            final String imagePath = pattern.getImagePath();
            // An empty or null path clears the image, so a recycled row does not keep the previous
            // pattern's thumbnail.
            if (TextUtils.isEmpty(imagePath)) {
                thumbnailView.setImageDrawable(null);
                return;
            }
            // Any other non-empty path is treated as a file on disk. Glide.with(itemView) ties the
            // load to the lifecycle of the screen holding the view.
            Glide.with(itemView)
                    .load(AssetUtils.isAssetPath(imagePath) ? Uri.parse(AssetUtils.assetsToFileScheme(imagePath)) : Uri.fromFile(new File(imagePath)))
                    .into(thumbnailView);
        }

        /**
         * Adds no behavior. Most view types construct it, while the eye-color types build
         * ItemViewHolder directly.
         */
        private static class PatternViewHolder extends ItemViewHolder {
            PatternViewHolder(View view) {
                super(view);
            }
        }
    }

    /**
     * Single-type adapter in which every position inflates item_pattern_camera.
     */
    protected static class LivePatternAdapter extends CameraPatternAdapter {

        public LivePatternAdapter(Fragment fragment, RecyclerView recyclerView, boolean isVideo) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        protected int getItemLayout() {
            // Returns a view-type ordinal, not a layout resource id. Because the factory list is
            // ViewType.values() in declaration order, each ordinal equals that constant's index in
            // the list.
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements ViewHolderFactories.ViewTypeFactory<ItemViewHolder> {
            PATTERN {
                @Override
                public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    View view = inflater.inflate(R.layout.item_pattern_camera, parent, false);
                    return new ItemViewHolder.PatternViewHolder(view);
                }
            };

        }
    }

    /**
     * Same structure as LivePatternAdapter, except that rows inflate item_pattern_ex_camera.
     */
    static class LivePatternExAdapter extends CameraPatternAdapter {
        LivePatternExAdapter(Fragment fragment, RecyclerView recyclerView, boolean isVideo) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        protected int getItemLayout() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements ViewHolderFactories.ViewTypeFactory<ItemViewHolder> {
            PATTERN {
                @Override
                public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ItemViewHolder.PatternViewHolder(inflater.inflate(R.layout.item_pattern_ex_camera, parent, false));
                }
            };
        }
    }

    /**
     * Eyebrow panel with a "none" row at index 0, a separate row style for the general eyebrow
     * pattern, and plain pattern rows for everything else.
     */
    static class LiveEyebrowPatternAdapter extends CameraPatternAdapter {
        LiveEyebrowPatternAdapter(Fragment fragment, RecyclerView recyclerView, boolean isVideo) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        protected int getItemLayout() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            try {
                // Index 0 holds the defaultItem that this class's loadItems prepends, so that row
                // gets the NONE type without looking at the item.
                if (position == 0) {
                    return ViewType.NONE.ordinal();
                }
                // The GUID is compared case-insensitively. For sources [Eyebrow_general, X], the
                // list is [default, Eyebrow_general, X], which gives types NONE (0), ORIGINAL (1)
                // and PATTERN (2).
                boolean isOriginal = "Eyebrow_general".equalsIgnoreCase(getItemAt(position).getGuid());
                return isOriginal ? ViewType.ORIGINAL.ordinal() : ViewType.PATTERN.ordinal();
            } catch (Exception e) {

            }
            // Any exception from the lookup falls back to the plain pattern type.
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements ViewHolderFactories.ViewTypeFactory<ItemViewHolder> {
            NONE {
                @Override
                public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    // Picks the video "none" layout when the shared flag is set at the moment the
                    // holder is created.
                    int layoutId = CameraPatternAdapter.isVideo ? R.layout.item_color_none_video : R.layout.item_pattern_none;
                    return new ItemViewHolder.PatternViewHolder(inflater.inflate(layoutId, parent, false));
                }
            },
            ORIGINAL {
                @Override
                public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ItemViewHolder.PatternViewHolder(inflater.inflate(R.layout.item_pattern_original_camera, parent, false));
                }
            },
            PATTERN {
                @Override
                public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ItemViewHolder.PatternViewHolder(inflater.inflate(R.layout.item_pattern_camera, parent, false));
                }
            };
        }

        @Override
        public final Single<List<PatternItem>> loadItems(final List<PatternHolder> sourceList) {
            final List<PatternItem> destinationList = new ArrayList<>();

            return Single.fromCallable(() -> buildItems(destinationList, sourceList))
                    .subscribeOn(AppContext.BACKGROUND_SCHEDULER)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSuccess(result -> applyItems(result));
        }

        private List<PatternItem> buildItems(List<PatternItem> destinationList, List<PatternHolder> sourceList) throws Exception {
            // defaultItem goes first so that it lands at index 0, the position getItemViewType
            // maps to NONE. Three sources therefore give a list of four items.
            destinationList.add(defaultItem);
            for (PatternHolder patternHolder : sourceList) {
                destinationList.add(createDefaultItem(patternHolder));
            }

            return destinationList;
        }

        private void applyItems(List<PatternItem> list) throws Exception {
            replaceItems(list);
        }
    }

    /**
     * Face-contour panel with a single row type that inflates item_thumbnail_face_contour.
     */
    static class LiveContourPatternAdapter extends CameraPatternAdapter {
        LiveContourPatternAdapter(Fragment fragment, RecyclerView recyclerView, boolean isVideo) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        protected int getItemLayout() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements ViewHolderFactories.ViewTypeFactory<ItemViewHolder> {
            PATTERN {
                @Override
                public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ItemViewHolder.PatternViewHolder(inflater.inflate(R.layout.item_thumbnail_face_contour, parent, false));
                }
            };
        }
    }

    /**
     * Eye-color panel whose layouts depend on whether the loaded patterns are built-in or SKU
     * patterns, decided anew on each load.
     */
    static class CameraEyeColorPatternAdapter extends CameraPatternAdapter {

        /**
         * Set by loadItems from the first source holder, and false for an empty list.
         * getNoneViewType and getItemLayout read it, so view types change only after a load.
         */
        private boolean builtIn;

        CameraEyeColorPatternAdapter(Fragment fragment, RecyclerView recyclerView, boolean isVideo) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        public final Single<List<PatternItem>> loadItems(List<PatternHolder> sourceList) {
            // Only the first holder is checked, so a mixed list gives all rows the first holder's
            // kind.
            builtIn = !sourceList.isEmpty() && sourceList.get(0).isBuiltin();

            final List<PatternItem> destinationList = new ArrayList<>();
            // The default item is applied right away, before the background build starts, so the
            // panel shows its "none" row while patterns load.
            destinationList.add(defaultItem);
            replaceItems(destinationList);

            // buildItems appends to the same list already passed to replaceItems. doFinally then
            // applies that list again on success, error or disposal, with the default row plus
            // whatever was appended.
            return Single.fromCallable(() -> buildItems(sourceList, destinationList))
                    .subscribeOn(AppContext.BACKGROUND_SCHEDULER)
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(() -> applyItems(destinationList));
        }

        /**
         * Static, and wraps holders directly in PatternItem instead of going through
         * createDefaultItem, appending them after the default item.
         */
        private static List<PatternItem> buildItems(List<PatternHolder> sourceList, List<PatternItem> destinationList) throws Exception {
            for (PatternHolder patternHolder : sourceList) {
                destinationList.add(new PatternItem(patternHolder));
            }

            return destinationList;
        }

        private void applyItems(List<PatternItem> list) throws Exception {
            replaceItems(list);
        }

        enum ViewType implements ViewHolderFactories.ViewTypeFactory<ItemViewHolder> {
            NONE_BUILT_IN {
                @Override
                public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    int layoutId = CameraPatternAdapter.isVideo ? R.layout.item_color_none_eye_color_video : R.layout.item_color_none_eye_color;
                    return new ItemViewHolder(inflater.inflate(layoutId, parent, false));
                }
            },
            PATTERN_BUILT_IN {
                @Override
                public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ItemViewHolder(inflater.inflate(R.layout.item_camera_pattern_eye_color_pattern, parent, false));
                }
            },
            NONE_SKU {
                @Override
                public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    int layoutId = CameraPatternAdapter.isVideo ? R.layout.item_color_none_video : R.layout.item_color_none_camera;
                    return new ItemViewHolder(inflater.inflate(layoutId, parent, false));
                }
            },
            PATTERN_MAIN_SKU {
                @Override
                public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    return new ItemViewHolder(inflater.inflate(R.layout.item_pattern_eye_color_pattern_camera, parent, false));
                }
            };
        }

        /**
         * Built-in lists map the default row to NONE_BUILT_IN (ordinal 0), and SKU lists map it to
         * NONE_SKU (ordinal 2).
         */
        private int getNoneViewType() {
            return (builtIn ? ViewType.NONE_BUILT_IN : ViewType.NONE_SKU).ordinal();
        }

        @Override
        protected int getItemLayout() {
            // Built-in pattern rows use PATTERN_BUILT_IN (ordinal 1), and SKU pattern rows use
            // PATTERN_MAIN_SKU (ordinal 3).
            return (builtIn ? ViewType.PATTERN_BUILT_IN : ViewType.PATTERN_MAIN_SKU).ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            // For [default, p1, p2] with builtIn true, and the base reporting position 0 as
            // default, the types are 0, 1 and 1. With builtIn false they are 2, 3 and 3.
            if (isDefaultPosition(position)) {
                return getNoneViewType();
            }
            return getItemLayout();
        }
    }

    /**
     * Lipstick panel with one row type whose layout carries a text label for the pattern's type.
     */
    static class LipstickPatternAdapter extends CameraPatternAdapter {
        LipstickPatternAdapter(Fragment fragment, RecyclerView recyclerView, boolean isVideo) {
            super(fragment, recyclerView, Arrays.asList(ViewType.values()), isVideo);
        }

        @Override
        public void onBindViewHolder(CameraPatternAdapter.ItemViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            PatternItem item = getItemAt(position);
            // The view is found on every bind and used without a null check, so both lipstick
            // layouts must contain this id.
            TextView tvTitle = holder.itemView.findViewById(R.id.camera_lipstick_pattern_text);
            // The row data is cast to PatternData to reach its profile. PanelDataCenter maps the
            // profile to a string resource id, which is resolved through the Globals instance.
            tvTitle.setText(Globals.getInstance().getString(PanelDataCenter.getTypeNameResId(((YMKPrimitiveData.PatternData) item.getData().getData()).getProfile())));
        }

        @Override
        protected int getItemLayout() {
            return ViewType.PATTERN.ordinal();
        }

        @Override
        public int getItemViewType(int position) {
            return ViewType.PATTERN.ordinal();
        }

        enum ViewType implements ViewHolderFactories.ViewTypeFactory<CameraPatternAdapter.ItemViewHolder> {
            PATTERN {
                @Override
                public CameraPatternAdapter.ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                    // Video mode uses item_pattern_lipstick_video, chosen from the shared flag
                    // when the holder is inflated.
                    int layoutId = CameraPatternAdapter.isVideo ? R.layout.item_pattern_lipstick_video : R.layout.item_pattern_lipstick;
                    return new CameraPatternAdapter.ItemViewHolder.PatternViewHolder(inflater.inflate(layoutId, parent, false));
                }
            };
        }
    }
}
