/*
 * Provides the palette adapters used by the consultation-mode camera panels, each pairing a nested
 * ViewType enum with a getItemViewType that picks the "none" or colour row. Every adapter hands
 * its enum's values to the base constructor as view-holder factories and returns ordinals of that
 * same enum from getItemViewType, so the constants and the returned ordinals must stay in step.
 * Each factory inflates an accessibility layout when ConsultationModeUnit.isBrandSetupEnabled() is
 * true and a plain layout otherwise. The MultiBrandPaletteAdapter subclasses share its binding of
 * selection state and its spoken description for the default slot. The hair and lipstick
 * subclasses then add texture loading on top of that binding.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupcamera.panel.consultationmode;

import android.app.Activity;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ColorImageUrls;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.AccessibilityUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ActivatableAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.DefaultColorListAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.hairdye.HairDyePaletteAdapter;
import com.pf.common.AppContext;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.List;

class MultiBrandPaletteAdapter extends DefaultColorListAdapter<ColorListAdapter.ColorItem, ColorListAdapter.ColorViewHolder> {

    /**
     * Read only when building the spoken description of the default slot, so each subclass fixes
     * the feature it announces through its constructor.
     */
    private final SkuBeautyMode.FeatureMode featureMode;

    private MultiBrandPaletteAdapter(final Activity activity,
                                     final List<? extends ViewHolderFactories.ViewTypeFactory<ColorListAdapter.ColorViewHolder>> viewTypeFactories,
                                     final SkuBeautyMode.FeatureMode featureMode) {
        super(activity, viewTypeFactories);
        this.featureMode = featureMode;
    }

    @Override
    protected ColorListAdapter.ColorItem createItem(final SkuUnit2.PaletteHolder paletteHolder) {
        return new ColorListAdapter.ColorItem(paletteHolder);
    }

    /**
     * Runs the base binding first, then applies selection and, for the default slot only,
     * accessibility text, so these settings win over whatever the base bind set.
     */
    @Override
    public void onBindViewHolder(final ColorListAdapter.ColorViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        // Set on every bind, including to false, so a recycled row never keeps the selected look
        // of the position it showed before.
        holder.itemView.setSelected(position == getSelectedPosition());

        if (isDefaultPosition(position)) {
            Resources resources = AppContext.get().getResources();
            // The three parts are joined in this order with no separator added between them; rows
            // other than the default slot are not given a description here.
            String contentDescription = resources.getString(R.string.accessibility_turn_off)
                    + AccessibilityUtils.getFeatureDescription(featureMode)
                    + resources.getString(R.string.accessibility_button);
            holder.itemView.setContentDescription(contentDescription);
        }
    }

    static class LiveHairPaletteAdapter extends MultiBrandPaletteAdapter {

        LiveHairPaletteAdapter(final Activity activity) {
            super(activity, Arrays.asList(ViewType.values()), SkuBeautyMode.FeatureMode.HAIR_DYE);
        }

        /**
         * Converts all holders, then overwrites the first converted item with the default item
         * instead of inserting one, so n holders give n rows. An empty input fails at the set
         * call, since index 0 does not exist.
         */
        @Override
        public void setItems(final Iterable<SkuUnit2.PaletteHolder> paletteHolders) {
            final List<ColorListAdapter.ColorItem> items = toItems(paletteHolders);
            items.set(0, defaultItem);
            replaceItems(items);

            // Colour preloading runs separately from the list replacement. When it completes, the
            // whole list is rebound so colour rows can show their data, and failures go to the
            // shared error consumer rather than breaking the panel.
            HairDyePaletteAdapter.preloadPaletteColors(paletteHolders).subscribe(this::notifyDataSetChanged,
                    RxSchedulers.errorConsumer);
        }

        @Override
        public int getItemViewType(int position) {
            // The default slot gets the NONE row and every other position gets COLOR; both
            // factories build LiveHairViewHolder subclasses.
            return isDefaultPosition(position) ? LiveHairPaletteAdapter.ViewType.NONE.ordinal()
                    : LiveHairPaletteAdapter.ViewType.COLOR.ordinal();
        }

        /**
         * The cast holds only because both ViewType factories return LiveHairViewHolder
         * subclasses; a factory returning a plain ColorViewHolder would throw ClassCastException
         * here.
         */
        @Override
        public void onBindViewHolder(final ColorListAdapter.ColorViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            ((LiveHairPaletteAdapter.LiveHairViewHolder) holder).bind(this, getItemAt(position));
        }

        static class LiveHairViewHolder extends ColorListAdapter.ColorViewHolder {

            public LiveHairViewHolder(final View view) {
                super(view);
            }

            /**
             * Left empty so the "none" row binds nothing extra; only the colour row overrides it.
             */
            void bind(final MultiBrandPaletteAdapter adapter, final ColorListAdapter.ColorItem item) {
            }

            private static class NoneHairViewHolder extends LiveHairPaletteAdapter.LiveHairViewHolder {

                public NoneHairViewHolder(final View view) {
                    super(view);
                }
            }

            private static class ColorHairViewHolder extends LiveHairPaletteAdapter.LiveHairViewHolder {
                /**
                 * Target for the shade's texture image, found in whichever colour layout the
                 * factory inflated.
                 */
                final ImageView colorTexture;

                public ColorHairViewHolder(final View view) {
                    super(view);
                    this.colorTexture = view.findViewById(R.id.colorItemColorTexture);
                }

                @Override
                void bind(MultiBrandPaletteAdapter adapter, final ColorListAdapter.ColorItem item) {
                    // Cleared first so a recycled row does not keep the previous shade's texture
                    // while the new one loads, or when this shade has no colour values.
                    colorTexture.setImageBitmap(null);
                    if (item.getSku().getData().getColorValues().isEmpty()) {
                        return;
                    }

                    // Only the first colour value is used; its texture id and name resolve to the
                    // image path that Glide loads with a cross-fade, tied to the adapter's
                    // activity.
                    final YMKPrimitiveData.ColorValue colorValue = item.getSku().getData().getColorValues().get(0);
                    final String url = ColorImageUrls.getImagePath(colorValue.getTextureId(), colorValue.getTextureName());
                    Glide.with(adapter.getActivity()).load(url).transition(new com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions().crossFade()).into(colorTexture);
                }
            }
        }

        enum ViewType implements ViewHolderFactories.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {

            NONE {
                @Override
                public LiveHairPaletteAdapter.LiveHairViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    // With brand setup off this uses the same "none" layout as the other adapters;
                    // only the colour row has a hair-dye specific layout.
                    return new LiveHairPaletteAdapter.LiveHairViewHolder.NoneHairViewHolder(inflater.inflate(
                            ConsultationModeUnit.isBrandSetupEnabled() ? R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }
            },
            COLOR {
                @Override
                public LiveHairPaletteAdapter.LiveHairViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new LiveHairPaletteAdapter.LiveHairViewHolder.ColorHairViewHolder(inflater.inflate(
                            ConsultationModeUnit.isBrandSetupEnabled() ? R.layout.consultation_camera_item_accessibility_color : R.layout.consultation_camera_hair_dye_item_color,
                            parent, false));
                }
            }
        }
    }

    protected static class LivePaletteAdapter extends MultiBrandPaletteAdapter {

        public LivePaletteAdapter(final Activity activity, SkuBeautyMode.FeatureMode featureMode) {
            super(activity, Arrays.asList(ViewType.values()), featureMode);
        }

        /**
         * Same split as the hair adapter, but both rows use plain ColorViewHolder, so no extra
         * texture binding happens.
         */
        @Override
        public int getItemViewType(int position) {
            return isDefaultPosition(position) ? LivePaletteAdapter.ViewType.NONE.ordinal() : LivePaletteAdapter.ViewType.COLOR.ordinal();
        }

        enum ViewType implements ViewHolderFactories.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {

            NONE {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new ColorListAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isBrandSetupEnabled() ?
                            R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }
            }, COLOR {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new ColorListAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isBrandSetupEnabled() ?
                            R.layout.consultation_camera_item_accessibility_color : R.layout.consultation_camera_item_color, parent, false));
                }
            }
        }
    }


    /**
     * Shade menu of the shade finder panel: the matched palettes after a "none" slot at position
     * 0. The activated row is the shade tried on.
     */
    static class ShadeFinderPaletteAdapter extends ActivatableAdapter<ActivatableAdapter.PaletteItem, ColorListAdapter.ColorViewHolder> {

        ShadeFinderPaletteAdapter(final Activity activity) {
            super(activity, Arrays.asList(ViewType.values()));
        }

        @Override
        protected ActivatableAdapter.PaletteItem createItem(final SkuUnit2.PaletteHolder paletteHolder) {
            return new ActivatableAdapter.PaletteItem(paletteHolder);
        }

        /**
         * The "none" slot always comes first, so the palettes start at position 1.
         */
        @Override
        public void setItems(final Iterable<SkuUnit2.PaletteHolder> paletteHolders) {
            final List<ActivatableAdapter.PaletteItem> items = toItems(paletteHolders);
            items.add(0, createItem(SkuUnit2.PaletteHolder.EMPTY));
            replaceItems(items);
        }

        @Override
        public int getItemViewType(final int position) {
            // Tests position 0 directly rather than isDefaultPosition, which matches setItems
            // always inserting the empty slot at index 0.
            return position == 0 ? ViewType.NONE.ordinal() : ViewType.COLOR.ordinal();
        }

        enum ViewType implements ViewHolderFactories.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {

            NONE {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new ColorListAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isBrandSetupEnabled() ?
                            R.layout.item_color_none_accessibility : R.layout.item_color_none, parent, false));
                }
            }, COLOR {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new ColorListAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isBrandSetupEnabled() ?
                            R.layout.consultation_camera_item_accessibility_color : R.layout.consultation_camera_item_color, parent, false));
                }
            }
        }
    }

    static class MultiBrandPaletteExAdapter extends MultiBrandPaletteAdapter {

        MultiBrandPaletteExAdapter(final Activity activity, final SkuBeautyMode.FeatureMode featureMode) {
            super(activity, Arrays.asList(ViewType.values()), featureMode);
        }

        @Override
        public int getItemViewType(final int position) {
            // With brand setup off, both rows here use the "_ex" layouts instead of the ones used
            // by LivePaletteAdapter.
            return isDefaultPosition(position) ? ViewType.NONE.ordinal() : ViewType.COLOR.ordinal();
        }

        enum ViewType implements ViewHolderFactories.ViewTypeFactory<ColorListAdapter.ColorViewHolder> {

            NONE {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new ColorListAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isBrandSetupEnabled() ? R.layout.item_color_none_accessibility :
                            R.layout.item_color_none_ex, parent, false));
                }
            },
            COLOR {
                @Override
                public ColorListAdapter.ColorViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return new ColorListAdapter.ColorViewHolder(inflater.inflate(ConsultationModeUnit.isBrandSetupEnabled() ? R.layout.consultation_camera_item_accessibility_color : R.layout.item_color_ex, parent, false));
                }
            }
        }
    }

    static class LipstickPaletteAdapter2 extends MultiBrandPaletteExAdapter {

        /**
         * Unbounded cache from colour key to holographic lipstick info, filled on first request
         * through fetchHolographicData and kept for the adapter's lifetime.
         */
        private final LoadingCache<String, YmkDatabase.LipstickColors.LipstickColorInfo> colorCache = CacheBuilder.newBuilder().build(CacheLoader.from(LipstickPaletteAdapter2::fetchHolographicData));
        /**
         * Supplies the mask texture drawables by image key during binding.
         */
        final ActivityImageLoader kernelCtrl;

        LipstickPaletteAdapter2(final Activity activity) {
            super(activity, SkuBeautyMode.FeatureMode.LIPSTICK);
            kernelCtrl = ActivityImageLoader.getInstance(activity);
        }

        /**
         * Always asks the data center for the holographic lipstick type, whatever the shade's own
         * type is.
         */
        private static YmkDatabase.LipstickColors.LipstickColorInfo fetchHolographicData(final String colorKey) {
            final String type = YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getTypeName();
            return PanelDataCenter.getLipstickColorInfo(type, colorKey);
        }

        /**
         * Runs on every bind and queries the database on the calling thread. It looks up the
         * product's colour names by GUID with no source type and takes the first name, or "" when
         * there are none.
         */
        @Override
        public void onBindViewHolder(final ColorListAdapter.ColorViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);

            holder.updateSerialTextColor(getItemAt(position).getData());

            final SQLiteDatabase db = com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.AppContext.getDatabase();
            final List<String> textureNames =
                    YmkDatabase.ColorQueries.queryColorNames(db, getItemAt(position).getSku().getProductData().getGuid(), (YMKPrimitiveData.SourceType) null);

            final String textureName = !CollectionUtils.isEmpty(textureNames) ? textureNames.get(0) : "";

            // An empty texture name gives a null key and so a null mask. That case falls through
            // to the else branch, which calls setMaskBitmap(null).
            final String maskTextureKey = !TextUtils.isEmpty(textureName)
                    ? YMKPrimitiveData.LipstickType.fromName(textureName).getImageKey()
                    : null;
            final BitmapDrawable maskTexture =
                    !TextUtils.isEmpty(maskTextureKey) ? kernelCtrl.getDrawable(maskTextureKey) : null;

            // Both checks must pass before the mask is tinted: the name must be a valid name and
            // its drawable must have loaded.
            if (YMKPrimitiveData.isValidName(textureName) && maskTexture != null) {

                // A cache miss or failed lookup returns the EMPTY sentinel, detected by identity
                // below, so the mask is then tinted with the default value.
                final YmkDatabase.LipstickColors.LipstickColorInfo lipstickColorInfo = getCachedData(getItemAt(position).getData().getColorKey(), colorCache);
                final int color = lipstickColorInfo != YmkDatabase.LipstickColors.EMPTY
                        ? lipstickColorInfo.getColorValue()
                        : YMKPrimitiveData.DEFAULT_VALUE;
                holder.setMaskBitmapTinted(maskTexture.getBitmap(), color);

                // The gloss drawable comes from a loader obtained through the holder's view, not
                // from kernelCtrl; a missing drawable sets a null gloss bitmap.
                final String glossKey = YMKPrimitiveData.getDefaultImageKey();
                final BitmapDrawable glossTexture =
                        ActivityImageLoader.getInstance(holder.itemView).getDrawable(glossKey);

                holder.setGlossBitmap(glossTexture != null ? glossTexture.getBitmap() : null);
            } else {
                // Covers both an invalid texture name and a missing mask; the mask is shown
                // untinted and no gloss is set here.
                holder.setMaskBitmap(maskTexture != null ? maskTexture.getBitmap() : null);
            }
        }

        /**
         * Turns any failure from the cache into the EMPTY sentinel. In Guava this includes a
         * loader that returns null, which get rejects with an exception, and failed loads are not
         * stored, so the next bind tries again.
         */
        private static YmkDatabase.LipstickColors.LipstickColorInfo getCachedData(
                final String colorKey, final LoadingCache<String, YmkDatabase.LipstickColors.LipstickColorInfo> cache) {
            try {
                return cache.get(colorKey);
            } catch (final Throwable e) {
                return YmkDatabase.LipstickColors.EMPTY;
            }
        }

    }

}
