/*
 * Lists the makeup edits held by a DataEditCenter as RecyclerView rows. For each active beauty
 * mode the constructor creates a DetailData reader, wraps it in a DetailItem tagged with a
 * ViewType, and files the items into a product section and a detail section, each headed by its
 * own section row. The ViewType enum is also the holder factory list, so a row's ordinal picks
 * both its layout and its DetailViewHolder subclass. Holders read values only through DetailData,
 * whose DetailBase implementation pulls them from the mode's DataEditCenter listener and from SKU
 * and panel lookups. Multi-shade hair dye gets a nested list of per-SKU entries whose status is
 * resolved on first bind.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.pages.editview.savemylook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.clflurry.YMKDetailPageEvent;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ActivityImageLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.ColorImageUrls;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.VenusHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SkuSetProductItemInfoUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.GenericItemAction;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.ItemAction;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuSetUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.BitmapLoader;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.SkuItemLookup;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ListRecyclerViewAdapter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.common.ViewHolderFactories;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.colorchooser.ColorChooserPanel;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.ng.colors.drawable.TwoBitmapDrawable;
import com.pf.common.AppContext;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.AssetUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ListUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import w.MultiColorView;
import w.RoundedColorView;
import w.TintableImageView;
import w.TwoColorGradientView;

public class DetailAdapter extends ListRecyclerViewAdapter<DetailAdapter.DetailItem, DetailAdapter.DetailViewHolder>
{
    /**
     * The fifteen ViewTypes that each show one makeup feature: every enum value except the two
     * section headers and the PRODUCT and PRODUCTS rows.
     */
    public static final List<ViewType> FEATURE_VIEW_TYPES = ImmutableList.of(
            ViewType.GENERAL_FEATURE,
            ViewType.EYE_SHADOW,
            ViewType.EYE_BROW,
            ViewType.EYE_CONTACT,
            ViewType.EYE_LINES,
            ViewType.EYE_LASHES,
            ViewType.FOUNDATION,
            ViewType.HAIR_DYE,
            ViewType.WIG,
            ViewType.FACE_ART,
            ViewType.FACE_CONTOUR_PATTERN,
            ViewType.ACCESSORY,
            ViewType.BLUSH,
            ViewType.DOUBLE_EYELID,
            ViewType.LIPSTICK
    );

    /**
     * Product-section rows, with the section header at index 0 once the list is non-empty. The
     * list is kept after construction because isLastItem finds the section's last row by identity
     * here.
     */
    private final List<DetailItem> productItems = new ArrayList<>();
    /**
     * Detail-section rows, with the header at index 0 once non-empty. It is filled even when
     * productsOnly leaves it out of the shown list.
     */
    private final List<DetailItem> detailItems = new ArrayList<>();
    /**
     * onBindViewHolder applies this to every row except PRODUCT rows, which keep the enabled state
     * their own bind derives from button visibility.
     */
    private boolean itemsEnabled = true;

    public DetailAdapter(Activity activity, final DataEditCenter src,boolean productsOnly)
    {
        // The factories are passed in ordinal order, so the ordinal that getItemViewType returns
        // is also that type's index in this factory list.
        super(activity, Arrays.asList(ViewType.values()));
        // A null source is replaced by a fresh DataEditCenter. Otherwise, with QuickLaunchSettings
        // enabled, the active data snapshot is read; without it, the full data.
        final DataEditCenter editCenter = null == src ? new DataEditCenter() : (QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() ? src.getActiveData() : src.getData());
        // The same QuickLaunchSettings flag chooses between active and all modes, so the mode list
        // and the snapshot above always come from the same view of the data.
        final List<BeautyMode> modesToShow = QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() ? editCenter.getActiveModes() : editCenter.getModes();


        // The hair-dye source is copied into the snapshot only outside quick launch and only when
        // src has hair dye. HairDyeDetail and the PRODUCTS row read it later through
        // getHairDyeSource.
        if (!QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled() &&
                null != src && src.hasMode(BeautyMode.HAIR_DYE)) {
            editCenter.setHairDyeSetting(src.getHairDyeSource());
        }

        // Each mode yields one DetailItem, except FACE_CONTOUR, which yields up to two (contour
        // and highlight). Each listed mode maps to a fixed ViewType, and any mode not listed here
        // throws IllegalArgumentException.
        for (BeautyMode mode : modesToShow){
            final List<DetailItem> dataItems = new ArrayList<>();
            DetailData detailData;
            switch (mode){
                case HAIR_DYE:
                    detailData = new HairDyeDetail(editCenter);
                    dataItems.add(new DetailItem(detailData.getTitle(), detailData, ViewType.HAIR_DYE, this));
                    break;
                // Mustache has no layout of its own and uses the generic parameter row.
                case MUSTACHE:
                    detailData = new MustacheDetail(editCenter);
                    dataItems.add(new DetailItem(detailData.getTitle(), detailData, ViewType.GENERAL_FEATURE, this));
                    break;
                case BLUSH:
                    detailData = new BlushDetail(editCenter);
                    dataItems.add(new DetailItem(detailData.getTitle(), detailData, ViewType.BLUSH, this));
                    break;
                case EYE_BROW:
                    detailData = new EyeBrowDetail(editCenter);
                    dataItems.add(new DetailItem(detailData.getTitle(), detailData, ViewType.EYE_BROW, this));
                    break;
                case EYE_LINES:
                    detailData = new EyeLinesDetail(editCenter);
                    dataItems.add(new DetailItem(detailData.getTitle(), detailData, ViewType.EYE_LINES, this));
                    break;
                case EYE_LASHES:
                    detailData = new EyeLashesDetail(editCenter);
                    dataItems.add(new DetailItem(detailData.getTitle(), detailData, ViewType.EYE_LASHES, this));
                    break;
                // The skin toner mode is shown with the FOUNDATION row type.
                case SKIN_TONER:
                    detailData = new SkinToneDetail(editCenter);
                    dataItems.add(new DetailItem(detailData.getTitle(), detailData, ViewType.FOUNDATION, this));
                    break;
                case WIG:
                    detailData = new WigDetail(editCenter);
                    dataItems.add(new DetailItem(detailData.getTitle(), detailData, ViewType.WIG, this));
                    break;
                case EYE_SHADOW:
                    detailData = new EyeShadowDetail(editCenter);
                    dataItems.add(new DetailItem(detailData.getTitle(), detailData, ViewType.EYE_SHADOW, this));
                    break;
                case LIP_STICK:
                    detailData = new LipstickDetail(editCenter);
                    dataItems.add(new DetailItem(detailData.getTitle(), detailData, ViewType.LIPSTICK, this));
                    break;
                case EYE_CONTACT:
                    detailData = new EyeContactDetail(editCenter);
                    dataItems.add(new DetailItem(detailData.getTitle(), detailData, ViewType.EYE_CONTACT, this));
                    break;
                case DOUBLE_EYELID:
                    detailData = new DoubleEyelidDetail(editCenter);
                    dataItems.add(new DetailItem(detailData.getTitle(), detailData, ViewType.DOUBLE_EYELID, this));
                    break;
                case FACE_ART:
                    detailData = new FaceArtDetail(editCenter);
                    dataItems.add(new DetailItem(detailData.getTitle(), detailData, ViewType.FACE_ART, this));
                    break;
                // Contour and highlight each get a row only when present. When both exist,
                // detailData ends up as the highlight detail, and that one decides below whether
                // both rows enter the detail section. When neither exists, detailData stays null
                // and the check after the loop throws.
                case FACE_CONTOUR:
                    if (null != editCenter.getContour()) {
                        detailData = new FaceContourDetail(editCenter);
                        dataItems.add(new DetailItem(detailData.getTitle(), detailData, ViewType.FACE_CONTOUR_PATTERN, this));
                    } else {
                        detailData = null;
                    }

                    if (null != editCenter.getHighlight()) {
                        detailData = new FaceHighlightDetail(editCenter);
                        dataItems.add(new DetailItem(detailData.getTitle(), detailData, ViewType.FACE_CONTOUR_PATTERN, this));
                    }
                    break;
                // The five accessory modes share the ACCESSORY layout and differ only in their
                // DetailData subclass.
                case EYE_WEAR:
                    detailData = new EyewearDetail(editCenter);
                    dataItems.add(new DetailItem(detailData.getTitle(), detailData, ViewType.ACCESSORY, this));
                    break;
                case HAIR_BAND:
                    detailData = new HairBandDetail(editCenter);
                    dataItems.add(new DetailItem(detailData.getTitle(), detailData, ViewType.ACCESSORY, this));
                    break;
                case NECKLACE:
                    detailData = new NecklaceDetail(editCenter);
                    dataItems.add(new DetailItem(detailData.getTitle(), detailData, ViewType.ACCESSORY, this));
                    break;
                case EARRINGS:
                    detailData = new EarringsDetail(editCenter);
                    dataItems.add(new DetailItem(detailData.getTitle(), detailData, ViewType.ACCESSORY, this));
                    break;
                case HAT:
                    detailData = new HatDetail(editCenter);
                    dataItems.add(new DetailItem(detailData.getTitle(), detailData, ViewType.ACCESSORY, this));
                    break;
                default:
                    throw new IllegalArgumentException();
            }

            // Each item whose detail reports isPurchasable() false also gets a product-section row
            // sharing the same DetailData. Hair dye with more than one selected color becomes a
            // PRODUCTS row that lists each SKU; for example, two selected shades give PRODUCTS and
            // one shade gives PRODUCT.
            for (final DetailItem dataItem : dataItems) {
                if (!dataItem.detail.isPurchasable()) {
                    switch (dataItem.detail.getBeautyMode()) {
                        case HAIR_DYE:
                            if (dataItem.detail.getSelectedColors().size() > 1) {
                                productItems.add(new DetailItem(dataItem.title, dataItem.detail, ViewType.PRODUCTS, this));
                            } else {
                                productItems.add(new DetailItem(dataItem.title, dataItem.detail, ViewType.PRODUCT, this));
                            }
                            break;
                        default:
                            productItems.add(new DetailItem(dataItem.title, dataItem.detail, ViewType.PRODUCT, this));
                            break;
                    }
                }
            }

            // Null here only for FACE_CONTOUR when neither contour nor highlight is set; every
            // other case assigns detailData or has already thrown.
            if (null == detailData) {
                throw new IllegalArgumentException();
            }
            // Face art enters the detail section only when at least one pattern thumbnail
            // resolved. Other modes enter when purchasable or when the mode is not an accessory,
            // so a non-purchasable accessory appears only in the product section.
            switch (detailData.getBeautyMode()){
                case FACE_ART:
                    if (!detailData.getThumbnails().isEmpty()) {
                        detailItems.addAll(dataItems);
                    }
                    break;
                default:
                    if (detailData.isPurchasable() || !detailData.getBeautyMode().isAccessory()) {
                        detailItems.addAll(dataItems);
                    }
                    break;
            }
        }

        // Headers go in at index 0 after the loop, so they precede every row of their section.
        // They are added only to non-empty sections, so an empty section shows no header at all.
        if (!productItems.isEmpty()) {
            productItems.add(0, new DetailItem(Globals.getContext().getString(R.string.details_product), null, ViewType.SECTION_PRODUCT, this));
        }

        if (!detailItems.isEmpty()) {
            // During video consultation the detail header uses the shop-the-look text instead of
            // the look-details text.
            detailItems.add(0, new DetailItem(VideoConsultationUtility.isVideoConsultation() ? AppContext.get().getString(R.string.shop_the_look) : AppContext.get().getString(R.string.look_details), null, ViewType.SECTION_DETAIL, this));
        }

        // Both lists are filled in either case; productsOnly only decides which of them are handed
        // to the base adapter.
        if (productsOnly) {
            replaceItems(ListUtils.concat(productItems));
        } else {
            replaceItems(ListUtils.concat(productItems, detailItems));
        }
    }

    /**
     * Shows both sections.
     */
    public DetailAdapter(Activity activity, final DataEditCenter src)
    {
        this(activity, src, false);
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal doubles as the index of the type's factory in the list given to super in the
        // constructor.
        return getItemAt(position).viewType.ordinal();
    }

    /**
     * Binding order is base binding, holder content, divider, then enabled state. Setting the
     * enabled flag last lets it win over anything bind did, except for PRODUCT rows, which keep
     * the state their bind computed from button visibility.
     */
    @Override
    public void onBindViewHolder(DetailViewHolder holder, int position)
    {
        super.onBindViewHolder(holder, position);
        holder.bind(getItemAt(position));
        // The divider is hidden under the last row of each section, so no section ends with a
        // line.
        holder.setDividerVisible(!isLastItem(position));
        if (getItemAt(position).viewType != ViewType.PRODUCT) {
            holder.itemView.setEnabled(itemsEnabled);
        }
    }

    /**
     * Rebinds every row so visible holders pick up the new flag at once.
     */
    public void setItemsEnabled(boolean itemsEnabled) {
        this.itemsEnabled = itemsEnabled;
        notifyDataSetChanged();
    }

    /**
     * Linear scan of the shown rows for the product header. The result is true exactly when the
     * product section is part of the displayed list.
     */
    public boolean hasProductSection() {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemAt(i).viewType == ViewType.SECTION_PRODUCT) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan for the detail header. It returns false under productsOnly even though detail
     * rows were built, since they are not in the shown list.
     */
    public boolean hasDetailSection() {
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemAt(i).viewType == ViewType.SECTION_DETAIL) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares by identity with the last element of each section list. For rows [header, A, B] in
     * the product section, only B matches. Under productsOnly the last detail item is never shown,
     * so only the product check can succeed.
     */
    private boolean isLastItem(int position) {
        final DetailItem item = getItemAt(position);
        return (!productItems.isEmpty() && item == productItems.get(productItems.size() - 1)) ||
                (!detailItems.isEmpty() && item == detailItems.get(detailItems.size() - 1));
    }

    /**
     * Base of all row holders. bind and setDividerVisible do nothing here, so a section header
     * silently ignores divider calls.
     */
    public static class DetailViewHolder extends ViewHolderFactories.BaseViewHolder {
        public DetailViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Overridden by each row type to copy the DetailItem into its views.
         */
        void bind(DetailItem item) {

        }

        /**
         * Overridden by FeatureViewHolder; section headers have no divider.
         */
        void setDividerVisible(boolean visible) {

        }
        /**
         * Header row holder; it shows only the DetailItem title, since header items carry no
         * DetailData.
         */
        static class SectionViewHolder extends DetailViewHolder {
            final TextView title;

            public SectionViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.details_section_title);
            }

            @Override
            void bind(DetailItem item) {
                title.setText(item.title);
            }
        }

        /**
         * Wig row that shows either the color swatches or an intensity placeholder, depending on
         * whether the wig model is a colored one.
         */
        static class WigViewHolder extends ParameterViewHolder {
            private View colorsContainer;
            private View intensityPlaceholder;

            public WigViewHolder(View itemView) {
                super(itemView);
                colorsContainer = findView(R.id.details_colors_container);
                intensityPlaceholder = findView(R.id.details_intensity_place_holder);
            }

            @Override
            void bind(DetailItem item) {
                // super.bind already writes the label through the overridden formatIntensity, so
                // both writes give the same inverted value.
                super.bind(item);
                intensityText.setText(formatIntensity(item.detail));
                updateWigPlaceholders(item);
            }

            @Override
            String formatIntensity(DetailData detailData){
                // Shows the complement of the stored intensity; a stored 30 reads as "70%".
                final int wigIntensity = 100 - detailData.getIntensity();
                return wigIntensity + "%";
            }

            /**
             * If the SKU unit is not a PatternHolder, the cast fails, the error is reported, and
             * the EMPTY holder stays in use so binding can go on.
             */
            private void updateWigPlaceholders(DetailItem item) {
                SkuUnit2.PatternHolder wigUnit = SkuUnit2.PatternHolder.EMPTY;
                try{
                  wigUnit = (SkuUnit2.PatternHolder) item.detail.getSkuUnit();
                }
                catch (Exception e){
                    Log.reportError("DetailAdapter","Wig data item should be a pattern!!!",e);
                }
                // A colored model hides the color swatches and shows the intensity placeholder;
                // any other model mode does the reverse.
                final boolean isColored = ((YMKPrimitiveData.PanelItem) wigUnit.getData()).getModelMode() == YMKPrimitiveData.WigModelMode.COLORED;

                colorsContainer.setVisibility(isColored ? View.GONE : View.VISIBLE);
                intensityPlaceholder.setVisibility(isColored ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Shape rows bind title, thumbnail, colors and intensity directly, without
         * ParameterViewHolder.bind. The detail must implement getIntensity, because DetailBase's
         * default throws UnsupportedOperationException.
         */
        static class ShapeViewHolder extends ParameterViewHolder {
            final ImageView shapeImage;
            final TextView shapeIntensity;

            public ShapeViewHolder(View itemView) {
                super(itemView);
                shapeImage = (ImageView) findView(R.id.details_shape_image);
                shapeIntensity = (TextView) findView(R.id.details_shape_intensity);
            }

            @Override
            void bind(DetailItem item) {
                // Sets the same four things as the parent but with a plain getIntensity label,
                // since formatIntensity is overridden below.
                featureName.setText(item.title);
                patternImage.setImageBitmap(item.detail.getThumbnail());
                setColors(item.detail.getSelectedColors());
                intensityText.setText(formatIntensity(item.detail));
            }

            @Override
            String formatIntensity(DetailData detailData) {
                // A plain percentage of getIntensity, rather than the first color's intensity the
                // parent would use.
                return detailData.getIntensity() + "%";
            }
        }

        /**
         * Eye-contact row: a fixed strength icon, the base intensity beside it, and the intensity
         * in the main label.
         */
        static class EyeContactViewHolder extends ShapeViewHolder {
            public EyeContactViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(DetailItem item) {
                super.bind(item);

                final DetailData detailData = item.detail;
                // Replaces the shape icon with a fixed asset on every bind.
                shapeImage.setImageBitmap(AssetUtils.getBitmap("assets://makeup/misc/strenth_eyecontact.png"));
                // getBaseIntensity is implemented only by EyeContactDetail, so this row needs that
                // detail type.
                shapeIntensity.setText(detailData.getBaseIntensity() + "%");
                intensityText.setText(detailData.getIntensity() + "%");
            }
        }

        /**
         * Eyebrow row; bind casts item.detail to EyeBrowDetail, so only eyebrow items may use this
         * view type.
         */
        static class EyeBrowViewHolder extends ShapeViewHolder {
            final TextView patternText;
            final TextView archIntensity;
            final TextView shapeText;
            final TextView thickIntensity;

            public EyeBrowViewHolder(View itemView) {
                super(itemView);
                patternText = (TextView) findView(R.id.details_pattern_text);
                archIntensity = (TextView) findView(R.id.arch_intensity);
                shapeText = (TextView) findView(R.id.shape_intensity);
                thickIntensity = (TextView) findView(R.id.thick_intensity);
            }

            @SuppressLint("SetTextI18n")
            @Override
            void bind(DetailItem item) {
                super.bind(item);
                // ShapeViewHolder.bind has already run, so the lines below overwrite its thumbnail
                // and shape icon.
                final EyeBrowDetail eyeBrowDetail = (EyeBrowDetail) item.detail;

                // The general eyebrow shows no pattern image and an "original" label instead; any
                // other eyebrow shows its thumbnail with an empty label.
                patternImage.setImageBitmap(eyeBrowDetail.isGeneralEyebrow() ? null : item.detail.getThumbnail());

                patternText.setText(eyeBrowDetail.isGeneralEyebrow() ? AppContext.get().getString(R.string.common_original) : "");
                shapeImage.setImageBitmap(AssetUtils.getBitmap("assets://makeup/misc/strenth_eyebrowahape.png"));
                shapeIntensity.setText(eyeBrowDetail.getEyebrowIntensity() + "%");
                archIntensity            .setText(AppContext.get().getString(R.string.eyebrow_arch)+ " "         + eyeBrowDetail.getArchIntensity()     +"%");
                shapeText     .setText(AppContext.get().getString(R.string.beautifier_shape) + " "+ eyeBrowDetail.getShapeIntensity()  +"%");
                thickIntensity    .setText(AppContext.get().getString(R.string.eyebrow_thickness)+ " "    + eyeBrowDetail.getThicknessIntensity()+"%");

                // Simple mode hides the shape icon and its percentage and shows separate arch,
                // shape and thickness lines; full mode does the reverse. All five visibilities are
                // set on every bind, so a recycled holder never keeps the other mode's layout.
                shapeImage                  .setVisibility(eyeBrowDetail.isSimpleMode() ? View.GONE : View.VISIBLE);
                shapeIntensity                  .setVisibility(eyeBrowDetail.isSimpleMode() ? View.GONE : View.VISIBLE);
                archIntensity  .setVisibility(eyeBrowDetail.isSimpleMode() ? View.VISIBLE : View.GONE);
                shapeText       .setVisibility(eyeBrowDetail.isSimpleMode() ? View.VISIBLE : View.GONE);
                thickIntensity .setVisibility(eyeBrowDetail.isSimpleMode() ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Foundation row: a fixed asset image stands in for the panel thumbnail, and the label
         * shows getIntensity rather than the first color's intensity.
         */
        static class FoundationViewHolder extends ParameterViewHolder {
            public FoundationViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(DetailItem item) {
                super.bind(item);
                // Overwrites the thumbnail that super.bind set.
                patternImage.setImageBitmap(AssetUtils.getBitmap("assets://makeup/skintoner/pattern_foundation.png"));
                intensityText.setText(item.detail.getIntensity() + "%");
            }
        }

        /**
         * Generic feature row and base for most others. It has a title, one pattern image, a
         * MultiColorView swatch for one to four colors, a gradient strip and an intensity label.
         */
        static class ParameterViewHolder extends FeatureViewHolder {
            final TextView intensityText;
            final ImageView patternImage;
            final MultiColorView colorsView;
            final TwoColorGradientView gradientView;
            /**
             * The last list handed to setColors; getColorAt reads from it, so it must be set
             * before any getColorAt call.
             */
            List<YMKPrimitiveData.ColorValue> colorItems;

            public ParameterViewHolder(View itemView) {
                super(itemView);
                intensityText = (TextView) findView(R.id.details_intensity);
                patternImage = (ImageView) findView(R.id.details_pattern_image);
                colorsView = (MultiColorView) findView(R.id.details_colors);
                gradientView = (TwoColorGradientView) findView(R.id.details_gradient_colors);
            }

            @Override
            void bind(DetailItem item) {
                final DetailData detailData = item.detail;

                featureName.setText(item.title);

                patternImage.setImageBitmap(detailData.getThumbnail());

                // Set colors
                setColors(item.detail.getSelectedColors());
                // formatIntensity is virtual, so subclasses can change only the label text without
                // reimplementing bind.
                intensityText.setText(formatIntensity(detailData));
            }

            /**
             * Default label: the first color's intensity, or 0 when there are no colors. Colors
             * with intensities 40 and 60 read "40%".
             */
            String formatIntensity(DetailData detailData){
                return (detailData.getColorItems().isEmpty() ? 0 : detailData.getColorItems().get(0).getIntensity()) + "%";
            }

            int getColorAt(int pos){
                return colorItems.get(pos).getColor();
            }

            void setColors(List<YMKPrimitiveData.ColorValue> colorItems) {
                // Stored before the switch because every getColorAt call below reads this field.
                this.colorItems = colorItems;
                // Maps one to four colors onto the matching MultiColorView call.
                switch (colorItems.size()) {
                    case 1:
                        colorsView.setBackgroundColor(getColorAt(0));
                        break;
                    case 2:
                        colorsView.setTwoColors(getColorAt(0), getColorAt(1));
                        break;
                    case 3:
                        colorsView.setThreeColors(getColorAt(0), getColorAt(1), getColorAt(2), 0.7f);
                        break;
                    case 4:
                        colorsView.setFourColors(getColorAt(0), getColorAt(1), getColorAt(2), getColorAt(3));
                        break;
                    // No colors, or more than four, is reported, and the swatch keeps whatever a
                    // previous bind drew.
                    default:
                        Log.reportError("DetailAdapter", "colors is empty", new IllegalArgumentException());
                        return;
                }
            }

            void setGradientColors(int start, int stop) {
                gradientView.setColors(start, stop);
            }

            /**
             * INVISIBLE rather than GONE, so the strip keeps its space in the layout.
             */
            void setGradientVisible(boolean visible) {
                gradientView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }

            /**
             * Shows a two-stop gradient from the first two colors only for a non-solid style with
             * at least two colors; one color or a solid style hides it. Colors after the second
             * are ignored.
             */
            void bindGradient(List<YMKPrimitiveData.ColorValue> items, YMKPrimitiveData.LipstickStyle.Style style) {
                if (items.size() < 2) {
                    setGradientVisible(false);
                } else if (!style.isSolid()) {
                    setGradientColors(items.get(0).getColor(), items.get(1).getColor());
                    setGradientVisible(true);
                } else {
                    setGradientVisible(false);
                }
            }
        }

        /**
         * Lipstick row: adds the gradient strip and a color mask image, which holographic types
         * tint and cover with a gloss layer.
         */
        static class LipstickViewHolder extends ParameterViewHolder {
            private final TintableImageView colorMask;
            private final View glossMask;
            
            public LipstickViewHolder(View itemView) {
                super(itemView);
                colorMask = (TintableImageView) findView(R.id.colorItemMask);
                glossMask = findView(R.id.colorGlossMask);
            }

            @Override
            void bind(DetailItem item) {
                // The parent sets title, thumbnail, colors and label first; the two lines below
                // then reset the thumbnail and switch the label to getIntensity.
                super.bind(item);

                final DetailData detailData = item.detail;
                patternImage.setImageBitmap(detailData.getThumbnail());
                intensityText.setText(item.detail.getIntensity() + "%");

                // getLipstickStyle throws in DetailBase, and the cast below also needs a
                // LipstickDetail, so only lipstick items may use this row.
                bindGradient(item.detail.getSelectedColors(), item.detail.getLipstickStyle());
                final LipstickDetail lipstickDetailData = (LipstickDetail) detailData;
                bindColors(lipstickDetailData.getFeatureData().getProductKey(), lipstickDetailData.getFeatureData().getItemKey(), item);
            }

            /**
             * The drawable comes from the activity's image loader under the lipstick type's
             * drawable key and may be null.
             */
            void bindColors(String productKey, String lipstickType, DetailItem item) {
                final Activity activity = item.adapter.getActivity();
                // An empty product or type key returns at once and leaves both masks as an earlier
                // bind on this recycled holder set them.
                if (TextUtils.isEmpty(productKey) || TextUtils.isEmpty(lipstickType)) {
                    return ;
                }

                final String key = YMKPrimitiveData.LipstickType.fromValue(lipstickType).getDrawableKey();
                BitmapDrawable bitmap = ActivityImageLoader.getInstance(activity).getDrawable(key);
                // Holographic types with a loaded drawable are tinted with the holographic color
                // found for this product, or DEFAULT_COLOR when the lookup returns EMPTY, and the
                // default type's drawable is laid over them as gloss.
                if (YMKPrimitiveData.isHolographicType(lipstickType) && bitmap != null) {
                    YmkDatabase.LipstickColors.LipstickColorInfo info = PanelDataCenter.findLipstickColor(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getValue(), productKey);
                    int color = info != YmkDatabase.LipstickColors.EMPTY ? info.getColor() : YMKPrimitiveData.DEFAULT_COLOR;
                    showTintedBitmap(bitmap.getBitmap(), color);
                    BitmapDrawable bitmapDrawable = ActivityImageLoader.getInstance(activity).getDrawable(YMKPrimitiveData.getDefaultLipstickType());
                    showGlossBitmap(bitmapDrawable != null ? bitmapDrawable .getBitmap() : null);
                } else {
                    // Non-holographic types, or a missing drawable, hide the gloss and show the
                    // drawable untinted; the bitmap passed on may be null.
                    hideGloss();
                    showBitmap(bitmap != null ? bitmap.getBitmap() : null);
                }
            }

            /**
             * Each mask helper checks its view for null first, so a layout without the mask views
             * still binds.
             */
            void showTintedBitmap(Bitmap bitmap, int color){
                 if (null != colorMask) {
                     colorMask.setImageBitmap(bitmap);
                     colorMask.setColorFilter(ColorStateList.valueOf(color));
                 }
            }

            void showBitmap(Bitmap bitmap){
                 if (null != colorMask) {
                     // clearTint removes a tint left by an earlier holographic bind on the same
                     // recycled holder.
                     colorMask.setImageDrawable(new BitmapDrawable(colorMask.getContext().getResources(), bitmap));
                     colorMask.clearTint();
                 }
            }

            void showGlossBitmap(Bitmap bitmap){
                 if (null != glossMask) {
                     glossMask.setBackground(new BitmapDrawable(glossMask.getContext().getResources(), bitmap));
                     glossMask.setVisibility(View.VISIBLE);
                 }
            }

            void hideGloss(){
                 if (null != glossMask) {
                     glossMask.setVisibility(View.GONE);
                 }
            }
        }

        /**
         * Face-art row: up to three pattern images, one per face-art thumbnail. It skips
         * ParameterViewHolder.bind, so no colors or intensity are shown.
         */
        static class FaceArtViewHolder extends ParameterViewHolder {
            final ImageView patternImage1;
            final ImageView patternImage2;
            final ImageView patternImage3;
            final List<ImageView> patternImages;

            public FaceArtViewHolder(View itemView) {
                super(itemView);
                patternImage1 = (ImageView) findView(R.id.details_pattern_image1);
                patternImage2 = (ImageView) findView(R.id.details_pattern_image2);
                patternImage3 = (ImageView) findView(R.id.details_pattern_image3);
                patternImages = Arrays.asList(patternImage1, patternImage2, patternImage3);
            }

            @Override
            void bind(DetailItem item) {
                // Comes from FaceArtDetail; the constructor admits face art to the detail section
                // only when this list is non-empty.
                final List<Bitmap> thumbnails = item.detail.getThumbnails();

                featureName.setText(item.title);

                // Thumbnail i goes to slot i of the three slots. The loop only makes slots visible
                // and never hides any.
                for (int i = 0; i < thumbnails.size(); ++i) {
                    setPatternImage(i, thumbnails.get(i));
                }
            }

            /**
             * index must be below the slot count of three.
             */
            void setPatternImage(int index, Bitmap bitmap) {
                patternImages.get(index).setVisibility(View.VISIBLE);
                patternImages.get(index).setImageBitmap(bitmap);
            }
        }

        /**
         * Face contour row, used for both contour and highlight items: a color chooser with a
         * shine overlay and no masks.
         */
        static class FaceContourViewHolder extends ColorIntensityViewHolder {
            FaceContourViewHolder(View itemView) {
                super(itemView);
            }

            /**
             * Called from the ColorIntensityViewHolder constructor before this subclass's own
             * constructor body runs, so it may rely only on itemView.
             */
            @Override
            ColorChooserPanel.Builder createBuilder() {
                final Drawable highlight = itemView.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
                return new ColorChooserPanel.Builder(itemView).setShineDrawable(highlight).setMaskDrawables(Collections.emptyList());
            }
        }

        /**
         * Accessory row: only title and thumbnail. Colors, gradient and intensity stay as the
         * layout defines them.
         */
        static class AccessoryViewHolder extends ParameterViewHolder {
            public AccessoryViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(DetailItem item) {
                // Skips ParameterViewHolder.bind, so getSelectedColors and intensity are never
                // read for accessories.
                final DetailData detailData = item.detail;
                featureName.setText(item.title);

                patternImage.setImageBitmap(detailData.getThumbnail());
            }
        }

        /**
         * Blush row: keeps the parent binding and switches the label to getIntensity in place of
         * the first color's intensity.
         */
        static class BlushViewHolder extends ParameterViewHolder {
            public BlushViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(DetailItem item) {
                super.bind(item);

                intensityText.setText(item.detail.getIntensity() + "%");
            }
        }

        /**
         * Double-eyelid row: keeps the parent binding and switches the label to getIntensity.
         */
        static class DoubleEyelidViewHolder extends ParameterViewHolder {
            public DoubleEyelidViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(DetailItem item) {
                super.bind(item);

                intensityText.setText(item.detail.getIntensity() + "%");
            }
        }

        /**
         * Eye-lines row: keeps the parent binding and switches the label to getIntensity.
         */
        static class EyeLinesViewHolder extends ParameterViewHolder {
            public EyeLinesViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(DetailItem item) {
                super.bind(item);

                intensityText.setText(item.detail.getIntensity() + "%");
            }
        }

        /**
         * Eye-lashes row: keeps the parent binding and switches the label to getIntensity.
         */
        static class EyeLashesViewHolder extends ParameterViewHolder {
            public EyeLashesViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            void bind(DetailItem item) {
                super.bind(item);

                intensityText.setText(item.detail.getIntensity() + "%");
            }
        }

        /**
         * Hair-dye row: hides the standard swatch container and paints color images into a split
         * view.
         */
        static class HairDyeViewHolder extends ParameterViewHolder {
            private final View twoColorView;
            private final View colorsContainer;

            public HairDyeViewHolder(View itemView) {
                super(itemView);
                twoColorView = findView(R.id.twoColorView);
                colorsContainer = findView(R.id.details_colors_container);
            }

            @Override
            void bind(DetailItem item) {
                // super.bind calls the overridden setColors below, so image loading starts from
                // here.
                super.bind(item);
                // Hidden on every bind; the swatch is drawn in twoColorView instead.
                colorsContainer.setVisibility(View.GONE);

                final List<YMKPrimitiveData.ColorValue> colors = item.detail.getSelectedColors();
                // With two or more colors the single intensity label is hidden.
                if (!CollectionUtils.isEmpty(colors) && colors.size() > 1) {
                    intensityText.setVisibility(View.GONE);
                }
            }

            @Override
            void setColors(List<YMKPrimitiveData.ColorValue> colorItems) {
                // A null or empty list returns and leaves the split view as it was. This override
                // never sets colorItems, so getColorAt is not used for hair dye.
                if (CollectionUtils.isEmpty(colorItems)) {
                    return;
                }
                // When every color already has an image path, the background is painted
                // synchronously; otherwise the images are loaded first.
                if (allColorsCached(colorItems)) {
                    setBackgroundFromColors(colorItems);
                } else {
                    // Results are observed on the main thread. doFinally runs after success or
                    // error alike, so the background is always attempted with whatever image files
                    // exist by then.
                    VenusHelper.getInstance().loadColorImages(colorItems)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnError(error -> Log.e("DetailAdapter", "initHairDyeColorThumbnails failed: ", error))
                            .doFinally(() -> applyColorBackground(colorItems))
                            .subscribe(RxUtils.consumer(success -> Log.debug("DetailAdapter", "initHairDyeColorThumbnails success: " + success)));
                }
            }

            /**
             * The throws clause fits the Rx action type used by doFinally.
             */
            private void applyColorBackground(final List<YMKPrimitiveData.ColorValue> colorItems) throws Exception {
                HairDyeViewHolder.this.setBackgroundFromColors(colorItems);
            }

            /**
             * True for an empty iterable; returns false at the first color with no stored image
             * path.
             */
            static boolean allColorsCached(Iterable<YMKPrimitiveData.ColorValue> colors) {
                for (YMKPrimitiveData.ColorValue color : colors) {
                    if (TextUtils.isEmpty(ColorImageUrls.getImagePath(color.getColorId(), color.getShadeId()))) {
                        return false;
                    }
                }
                return true;
            }

            /**
             * Only one or two colors paint anything. Other counts leave the background unchanged.
             */
            void setBackgroundFromColors(List<YMKPrimitiveData.ColorValue> colors) {
                switch (colors.size()) {
                    case 1:
                        // One color shows the same decoded image in both halves; a failed decode
                        // leaves the previous background.
                        final Bitmap bitmap = BitmapFactory.decodeFile(ColorImageUrls.getImagePath(colors.get(0).getColorId(), colors.get(0).getShadeId()));
                        if(bitmap != null )
                            twoColorView.setBackground(new TwoBitmapDrawable(bitmap, bitmap));
                        break;

                    case 2:
                        // Two colors get one image per half, and both decodes must succeed for the
                        // background to change.
                        final Bitmap bitmap1 = BitmapFactory.decodeFile(ColorImageUrls.getImagePath(colors.get(0).getColorId(), colors.get(0).getShadeId()));
                        final Bitmap bitmap2 = BitmapFactory.decodeFile(ColorImageUrls.getImagePath(colors.get(1).getColorId(), colors.get(1).getShadeId()));
                        if(bitmap1 != null && bitmap2 != null )
                            twoColorView.setBackground(new TwoBitmapDrawable(bitmap1, bitmap2));
                        break;
                }
            }
        }

        /**
         * Single-product row: brand image, product and shade names, purchase and more-info buttons
         * taken from the detail's SKU unit, and one color dot per selected color up to the
         * chooser's slot count.
         */
        static class ProductViewHolder extends FeatureViewHolder {
            final ImageView brandImage;
            final TextView brandName;
            final TextView productLongName;
            final TextView shadeLongNameTop;
            final TextView shadeLongName;
            final View purchaseButton;
            final View moreInfoButton;

            ProductViewHolder(View itemView) {
                super(itemView);
                brandImage = (ImageView) findView(R.id.details_brand_image);
                brandName = (TextView) findView(R.id.details_brand_name);
                productLongName = (TextView) findView(R.id.details_product_long_name);
                shadeLongNameTop = (TextView) findView(R.id.details_shade_long_name_top);
                shadeLongName = (TextView) findView(R.id.details_shade_long_name);
                purchaseButton = findView(R.id.details_purchase);
                moreInfoButton = findView(R.id.details_more_info);
            }

            @Override
            void bind(DetailItem item) {
                // Both shade labels get the same subtitle; the color count below decides which one
                // shows.
                featureName.setText(item.title);
                brandImage.setImageBitmap(item.detail.getPreviewBitmap());
                brandName.setText(item.detail.getBrandName());
                productLongName.setText(item.detail.getProductName());
                shadeLongNameTop.setText(item.detail.getSubtitle());
                shadeLongName.setText(item.detail.getSubtitle());

                // The unit is called directly, so the detail must return a non-null SKU unit for
                // this row.
                final SkuUnit2.CachedItem<?> skuUnit = item.detail.getSkuUnit();
                // Purchase shows only when purchasable and not community-backed. More-info shows
                // when purchase does not and any of more info, free sample or community applies; a
                // purchasable, community-backed SKU shows more-info only.
                boolean purchaseable = skuUnit.isPurchasable() && !skuUnit.hasCommunity();
                boolean moreInfoEnabled = !purchaseable && (skuUnit.hasMoreInfo() || skuUnit.hasFreeSample() || skuUnit.hasCommunity());
                // With QuickLaunchSettings enabled, both buttons also require preview mode.
                if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
                    final boolean isEditing = ConsultationModeUnit.getInstance().isPreviewMode();
                    purchaseable = purchaseable && isEditing;
                    moreInfoEnabled = moreInfoEnabled && isEditing;
                }
                purchaseButton.setVisibility(purchaseable ? View.VISIBLE : View.GONE);
                moreInfoButton.setVisibility(moreInfoEnabled ? View.VISIBLE : View.GONE);
                // The row is clickable only when a button shows; onBindViewHolder leaves PRODUCT
                // rows' enabled state alone, so this value sticks.
                itemView.setEnabled(purchaseButton.getVisibility() == View.VISIBLE || moreInfoButton.getVisibility() == View.VISIBLE);

                final List<YMKPrimitiveData.ColorValue> colorItems = item.detail.getSelectedColors();

                // An empty color list leaves the slots and shade labels as an earlier bind set
                // them.
                if (!CollectionUtils.isEmpty(colorItems)) {
                    // Slot i shows color i while i is below the color count and is hidden past it;
                    // slots the layout lacks are skipped. Three colors over five slots show slots
                    // one to three.
                    for (int i = 0; i < ColorChooserPanel.CHOOSER_IDS.size(); ++i) {
                        final View group = findView(ColorChooserPanel.CHOOSER_IDS.get(i));
                        if (group != null) {
                            if (i < colorItems.size()) {
                                group.setVisibility(View.VISIBLE);
                                RoundedColorView color = (RoundedColorView) group.findViewById(R.id.colorView);
                                color.setColor(colorItems.get(i).getColor());
                            } else {
                                group.setVisibility(View.GONE);
                            }
                        }
                    }

                    // Several colors move the shade name to the top label; a single color uses the
                    // lower one.
                    if (colorItems.size() > 1) {
                        shadeLongNameTop.setVisibility(View.VISIBLE);
                        shadeLongName.setVisibility(View.GONE);
                    } else {
                        shadeLongNameTop.setVisibility(View.GONE);
                        shadeLongName.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        /**
         * Multi-shade hair-dye row: a nested RecyclerView with one ProductEntry per hair-dye SKU
         * id, each bound by ProductItemViewHolder.
         */
        static class ProductsViewHolder extends FeatureViewHolder
        {
            final RecyclerView recyclerView;
            /**
             * Created lazily in bind; null until the first bind of this holder.
             */
            ListRecyclerViewAdapter<ProductEntry, ProductItemViewHolder> adapter;
            List<ProductEntry> entries;
            /**
             * Handles taps on nested entries. It picks the event operation from whichever button
             * is visible, sends the event with the SKU id, then opens the first applicable target.
             */
            private final ViewHolderFactories.ItemTriggerListener triggerListener = new ViewHolderFactories.ItemTriggerListener() {
               @Override
               public boolean onTrigger(ViewHolderFactories.BaseViewHolder holder) {
                   YMKDetailPageEvent.EventBuilder pageEvent;
                   // Purchase is checked before more-info; the two button rules never show both at
                   // once.
                   if (isVisible(holder, R.id.details_purchase)) {
                       pageEvent = new YMKDetailPageEvent.EventBuilder(YMKDetailPageEvent.Operation.PURCHASE);
                   } else if (isVisible(holder, R.id.details_more_info)) {
                       pageEvent = new YMKDetailPageEvent.EventBuilder(YMKDetailPageEvent.Operation.MORE_INFO);
                   } else {
                       // With neither button visible, no event is sent and the tap is reported as
                       // unhandled.
                       return false;
                   }

                   // The palette holder is rebuilt from the status bindItem cached on the wrapper,
                   // so the action matches what the row showed.
                   final ProductEntry item = adapter.getItemAt(holder.getItemPosition());
                   final SkuUnit2.PaletteHolder data = new SkuUnit2.PaletteHolder(item.wrapper.getStatus().getMetadata(), item.wrapper.getInfo().text);
                   pageEvent.setSkuId(data.getSkuId()).send();

                   // Community wins, then shopping cart, then more info, then free sample. If none
                   // applies, nothing opens but the tap still counts as handled.
                   final ItemAction itemAction = new GenericItemAction();
                   if (data.hasCommunity()) {
                       itemAction.openCommunity(adapter.getActivity(), data);
                   } else if (data.isPurchasable()) {
                       itemAction.openShoppingCart(adapter.getActivity(), data);
                   } else if (data.hasMoreInfo()) {
                       itemAction.openMoreInfo(adapter.getActivity(), data);
                   } else if (data.hasFreeSample()) {
                       itemAction.openFreeSample(adapter.getActivity(), data);
                   }
                   return true;
               }

               // A view the row lacks counts as not visible.
               private boolean isVisible(ViewHolderFactories.BaseViewHolder holder, int viewId) {
                   final View view = holder.itemView.findViewById(viewId);
                   return view != null && view.getVisibility() == View.VISIBLE;
               }
           };

            /**
             * Entries are not built here; they depend on the first bound item.
             */
            public ProductsViewHolder(View itemView) {
                super(itemView);
                recyclerView = (RecyclerView)findView(R.id.details_products_recycler_view);
            }

            @Override
            void bind(DetailItem item) {
                featureName.setText(item.title);
                // The nested adapter and entries are made once per holder, on its first bind.
                // Later binds reattach the same adapter and only update the title.
                if (null == adapter) {
                    final ProductsViewHolder that = this;
                    // One factory and a constant view type of 0, so every nested row is a
                    // ProductItemViewHolder.
                    adapter = new ListRecyclerViewAdapter<ProductEntry, ProductItemViewHolder>(
                            item.adapter.getActivity(),
                            Lists.newArrayList(new ViewHolderFactories.ViewTypeFactory<ProductItemViewHolder>() {
                                @Override
                                public ProductItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                                    return that.createItemViewHolder(inflater, parent);
                                }
                            })) {
                        @Override
                        public void onBindViewHolder(ProductItemViewHolder holder, int position) {
                            super.onBindViewHolder(holder, position);
                            holder.bindItem(position);
                        }

                        @Override
                        public int getItemViewType(int position) {
                            return 0;
                        }
                    };
                    // Taps on nested rows go to triggerListener above.
                    adapter.setTriggerListener(triggerListener);
                    entries = new ArrayList<>();

                    // Only hair dye fills entries, one per hair-dye source id. Other modes, or an
                    // empty id list, leave the nested list empty.
                    switch (item.detail.getBeautyMode()) {
                        case HAIR_DYE:
                            final List<String> ids = item.detail.getDataEditCenter().getHairDyeSource().getIds();
                            if (!CollectionUtils.isEmpty(ids)) {
                                for (final String id : ids) {
                                    entries.add(new ProductEntry(item.detail, new SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ItemWrapper(new SkuSetProductItemInfoUnit.SkuSetItemInfo(item.detail.getBeautyMode(), id))));
                                }
                            }
                            break;

                        default:
                            break;
                    }
                    adapter.replaceItems(entries);
                }

                // Set on every bind, so a recycled RecyclerView always shows this holder's
                // adapter.
                recyclerView.setAdapter(adapter);
            }

            private ProductItemViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new ProductItemViewHolder(inflater.inflate(R.layout.detail_product_item, parent, false));
            }

            /**
             * Pairs the row's DetailData with a per-SKU wrapper. bindItem caches the resolved SKU
             * status on the wrapper, and the trigger listener reads it back.
             */
            public final class ProductEntry implements ListRecyclerViewAdapter.Item {
                private final DetailData detail;
                private final SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ItemWrapper wrapper;

                public ProductEntry(DetailData detail, SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.ItemWrapper wrapper) {
                    this.detail = detail;
                    this.wrapper = wrapper;
                }
            }

            /**
             * An inner class so it can read the enclosing holder's entries.
             */
            class ProductItemViewHolder extends ViewHolderFactories.BaseViewHolder {
                final ImageView brandImage;
                final TextView brandName;
                final TextView productLongName;
                final TextView shadeLongNameTop;
                final TextView shadeLongName;
                final View purchaseButton;
                final View moreInfoButton;
                final View productDivider;

                ProductItemViewHolder(View itemView) {
                    super(itemView);
                    brandImage = (ImageView) findView(R.id.details_brand_image);
                    brandName = (TextView) findView(R.id.details_brand_name);
                    productLongName = (TextView) findView(R.id.details_product_long_name);
                    shadeLongNameTop = (TextView) findView(R.id.details_shade_long_name_top);
                    shadeLongName = (TextView) findView(R.id.details_shade_long_name);
                    purchaseButton = findView(R.id.details_purchase);
                    moreInfoButton = findView(R.id.details_more_info);
                    productDivider = findView(R.id.details_product_divider);

                    itemView.setBackgroundResource(R.drawable.image_selector_detail_item);
                }
                /**
                 * Binds the entry at position in entries, which the nested adapter mirrors.
                 */
                void bindItem(int position) {
                    View divider = productDivider;
                    int size = entries.size();
                    // The divider is hidden under the last entry only.
                    divider.setVisibility(position == size - 1 ? View.GONE : View.VISIBLE);

                    final ProductEntry item = entries.get(position);
                    SkuItemLookup.SkuItemInfo status = item.wrapper.getStatus();
                    // The status is resolved lazily on first bind
                    if (status == SkuItemLookup.SkuItemInfo.perfectInfo) {
                        status = SkuItemLookup.resolve(item.wrapper.getInfo().mode, item.wrapper.getInfo().text);
                        // A status that still carries the placeholder metadata after lookup is
                        // reported, but it is stored anyway.
                        if (status.getMetadata() == SkuManager2.PERFECT_METADATA) {
                            Log.reportError("DetailAdapter", "The sku id " + item.wrapper.getInfo().text + " not in ready Sku.", new IllegalArgumentException());
                        }
                        // Caching the status on the wrapper lets later binds and taps skip the
                        // lookup.
                        item.wrapper.setStatus(status);
                    }

                    // An empty image key, or a missing brandImage view, leaves the brand image
                    // untouched.
                    final String skuImageKey = SkuSetProductItemInfoUnit.SkuSetProductItemInfoAdapter.getSkuImageKey(status.getMetadata(), item.wrapper.getInfo().mode);
                    if (brandImage != null && !TextUtils.isEmpty(skuImageKey)) {
                        Bitmap skuImage = AssetUtils.getBitmap(skuImageKey);
                        if(skuImage != null) {
                            // Keeps the top 75% of the SKU image, so a 400 px tall image shows as
                            // 300 px. A missing asset hides the brand image.
                            brandImage.setImageBitmap(Bitmap.createBitmap(skuImage, 0, 0, skuImage.getWidth(), (int) (skuImage.getHeight() * 0.75)));
                            brandImage.setVisibility(View.VISIBLE);
                        } else {
                            brandImage.setVisibility(View.GONE);
                        }
                    }

                    // An empty brand or product name hides its label rather than showing blank
                    // text.
                    if (!TextUtils.isEmpty(status.getBrandName())) {
                        brandName.setText(status.getBrandName());
                        brandName.setVisibility(View.VISIBLE);
                    } else {
                        brandName.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(status.getProductName())) {
                        productLongName.setText(status.getProductName());
                        productLongName.setVisibility(View.VISIBLE);
                    } else {
                        productLongName.setVisibility(View.GONE);
                    }


                    // Both shade labels get the same text, or an empty string; only the lower
                    // label is shown, as set at the end.
                    if (!TextUtils.isEmpty(status.getItemName())) {
                        shadeLongNameTop.setText(status.getItemName());
                        shadeLongName.setText(status.getItemName());
                    } else {
                        shadeLongNameTop.setText("");
                        shadeLongName.setText("");
                    }

                    // The same button rule as ProductViewHolder, applied to the wrapper's SKU
                    // metadata.
                    final SkuUnit2.PaletteHolder itemHolder = new SkuUnit2.PaletteHolder(item.wrapper.getStatus().getMetadata(), item.wrapper.getInfo().text);
                    boolean purchaseable = itemHolder.isPurchasable() && !itemHolder.hasCommunity();
                    boolean moreInfoEnabled = !purchaseable && (itemHolder.hasMoreInfo() || itemHolder.hasFreeSample() || itemHolder.hasCommunity());

                    // With QuickLaunchSettings enabled, both buttons also require preview mode.
                    if (QuickLaunchPreferenceHelper.QuickLaunchSettings.isEnabled()) {
                        final boolean isEditing = ConsultationModeUnit.getInstance().isPreviewMode();
                        purchaseable = purchaseable && isEditing;
                        moreInfoEnabled = moreInfoEnabled && isEditing;
                    }

                    purchaseButton.setVisibility(purchaseable ? View.VISIBLE : View.GONE);
                    moreInfoButton.setVisibility(moreInfoEnabled ? View.VISIBLE : View.GONE);
                    // The entry is clickable only when a button shows.
                    itemView.setEnabled(purchaseButton.getVisibility() == View.VISIBLE || moreInfoButton.getVisibility() == View.VISIBLE);

                    // Entry i shows the i-th selected color in the first chooser slot. Positions
                    // at or past the color count leave that slot as it was.
                    if (position < item.detail.getSelectedColors().size()) {
                        final YMKPrimitiveData.ColorValue colorItem = item.detail.getSelectedColors().get(position);
                        View colorView = findView(ColorChooserPanel.CHOOSER_IDS.get(0));
                        if (null != colorView) {
                            colorView.setVisibility(View.VISIBLE);
                            ((RoundedColorView) colorView.findViewById(R.id.colorView)).setColor(colorItem.getColor());
                        }
                    }

                    // Shade name always goes in the lower label for nested entries.
                    shadeLongNameTop.setVisibility(View.GONE);
                    shadeLongName.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Rows with up to five per-color intensity labels beside a ColorChooserPanel. Subclasses
         * supply the panel's builder.
         */
        abstract static class ColorIntensityViewHolder extends ParameterViewHolder {
            /**
             * Five label ids, matched to colors by index; colors past the fifth get no label.
             */
            static final List<Integer> INTENSITY_IDS = ImmutableList.of(
                    R.id.colorIntensity1,
                    R.id.colorIntensity2,
                    R.id.colorIntensity3,
                    R.id.colorIntensity4,
                    R.id.colorIntensity5
            );
            final List<TextView> intensityTexts;
            final View intensityTextContainer;
            final ColorChooserPanel colorChooser;

            public ColorIntensityViewHolder(View itemView) {
                super(itemView);
                intensityTexts = new ArrayList<>();
                for (int i : INTENSITY_IDS) {
                    intensityTexts.add((TextView) findView(i));
                }

                intensityTextContainer = findView(R.id.intensity_text_container);
                // createBuilder runs here, inside the constructor, so a subclass override runs
                // before that subclass's own fields are set.
                colorChooser = createBuilder().build();
            }

            /**
             * Must return a builder that depends only on itemView; see the constructor.
             */
            abstract ColorChooserPanel.Builder createBuilder();

            @Override
            void bind(DetailItem item) {
                // ParameterViewHolder.bind is not called, so the single intensity label is not set
                // by this row.
                final DetailData detailData = item.detail;

                featureName.setText(item.title);
                patternImage.setImageBitmap(detailData.getThumbnail());

                // For hair dye and eye shadow, a non-purchasable detail gets only the chooser
                // colors and the intensity labels are hidden. All other cases also fill and show
                // the labels.
                switch (detailData.getBeautyMode()){
                    case HAIR_DYE:
                    case EYE_SHADOW:
                        if (item.detail.isPurchasable()) {
                            setColors(item.detail.getSelectedColors());
                            intensityTextContainer.setVisibility(View.VISIBLE);
                        } else {
                            colorChooser.setColors(item.detail.getSelectedColors());
                            intensityTextContainer.setVisibility(View.GONE);
                        }
                        break;
                    default:
                        setColors(item.detail.getSelectedColors());
                        intensityTextContainer.setVisibility(View.VISIBLE);
                        break;
                }
            }

            @Override
            void setColors(List<YMKPrimitiveData.ColorValue> colorItems) {
                // The chooser is updated before the labels, so both always show the same list.
                colorChooser.setColors(colorItems);
                // Labels past the color count are hidden and read "0%". Three colors show labels
                // one to three with their intensities and hide four and five.
                for (int i = 0; i < intensityTexts.size(); ++i) {
                    intensityTexts.get(i).setVisibility(i < colorItems.size() ? View.VISIBLE : View.GONE);
                    intensityTexts.get(i).setText((i < colorItems.size() ? colorItems.get(i).getIntensity() : 0) + "%");
                }
            }
        }

        /**
         * Eye-shadow row: the chooser adds a color layer and color drawable under the shine
         * overlay.
         */
        static class EyeShadowViewHolder extends ColorIntensityViewHolder {
            public EyeShadowViewHolder(View itemView) {
                super(itemView);
            }

            @Override
            ColorChooserPanel.Builder createBuilder() {
                final Drawable highlight = itemView.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
                final Drawable color = itemView.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color);
                // An empty mask list, as in the face contour builder.
                return new ColorChooserPanel.Builder(itemView).enableColorLayer().setColorDrawable(color).setShineDrawable(highlight).setMaskDrawables(Collections.emptyList());
            }
        }

        /**
         * Base of rows with a feature name and a divider. Its setDividerVisible is what
         * onBindViewHolder's last-row check drives.
         */
        static class FeatureViewHolder extends DetailViewHolder {
            final TextView featureName;
            final View divider;

            public FeatureViewHolder(View itemView) {
                super(itemView);
                divider = findView(R.id.details_divider);
                featureName = (TextView) findView(R.id.details_feature_name);
            }

            @Override
            void setDividerVisible(boolean visible) {
                divider.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Each constant is a holder factory that inflates its layout without attaching it to the
     * parent and wraps it in the matching holder. The declaration order sets the ordinals, which
     * serve as view type ids.
     */
    public enum ViewType implements ViewHolderFactories.ViewTypeFactory<DetailViewHolder> {
        /**
         * Both section types share one layout and holder; they stay distinct so hasProductSection
         * and hasDetailSection can tell them apart.
         */
        SECTION_PRODUCT {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.SectionViewHolder(inflater.inflate(R.layout.view_item_detail_section, parent, false));
            }
        },
        SECTION_DETAIL {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.SectionViewHolder(inflater.inflate(R.layout.view_item_detail_section, parent, false));
            }
        },
        /**
         * A single-product row, whose enabled state onBindViewHolder leaves to its own bind.
         */
        PRODUCT {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.ProductViewHolder(inflater.inflate(R.layout.view_item_detail_product, parent, false));
            }
        },
        /**
         * Nested list of per-SKU product entries, used for hair dye with several shades.
         */
        PRODUCTS {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.ProductsViewHolder(inflater.inflate(R.layout.view_item_detail_products, parent, false));
            }
        },
        /**
         * Generic parameter row, used for mustache.
         */
        GENERAL_FEATURE {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.ParameterViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        EYE_SHADOW {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.EyeShadowViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_eyeshadow, parent, false));
            }
        },
        EYE_BROW {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.EyeBrowViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_eyebrow, parent, false));
            }
        },
        EYE_CONTACT {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.EyeContactViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_shape, parent, false));
            }
        },
        EYE_LINES {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.EyeLinesViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        EYE_LASHES {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.EyeLashesViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        /**
         * Foundation rows share the generic parameter layout but swap the image and label.
         */
        FOUNDATION {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.FoundationViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        WIG {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.WigViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_wig, parent, false));
            }
        },
        FACE_ART {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.FaceArtViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_face_art, parent, false));
            }
        },
        FACE_CONTOUR_PATTERN {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.FaceContourViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_face_contour, parent, false));
            }
        },
        HAIR_DYE {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.HairDyeViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_hair_dye, parent, false));
            }
        },
        /**
         * All five accessory modes use this row.
         */
        ACCESSORY {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.AccessoryViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_accessory, parent, false));
            }
        },
        BLUSH {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.BlushViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        DOUBLE_EYELID {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.DoubleEyelidViewHolder(inflater.inflate(R.layout.view_item_detail_parameter, parent, false));
            }
        },
        LIPSTICK {
            @Override
            public DetailViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new DetailViewHolder.LipstickViewHolder(inflater.inflate(R.layout.view_item_detail_parameter_lipstick, parent, false));
            }
        }
    }

    /**
     * One list row: a title, the DetailData (null for section headers), and the row's ViewType.
     */
    public static class DetailItem implements ListRecyclerViewAdapter.Item
    {
        private final String title;
        /**
         * Null for section headers; every other holder reads this, so only header rows may carry
         * null.
         */
        public final DetailData detail;
        public final ViewType viewType;
        /**
         * Gives holders access to the activity, for example to build a nested adapter or load
         * images.
         */
        private final DetailAdapter adapter;

        /**
         * Private, so rows are created only inside DetailAdapter.
         */
        private DetailItem(String title, DetailData detail, ViewType viewType, DetailAdapter adapter) {
            this.title = title;
            this.detail = detail;
            this.viewType = viewType;
            this.adapter = adapter;
        }
    }

    /**
     * Read-only view of one feature's edit state for the row holders. Each holder calls only what
     * its layout needs, and some implementations throw for methods they don't support.
     */
    public interface DetailData
    {
        BeautyMode getBeautyMode();
        String getTitle();
        int getBaseIntensity();
        int getIntensity();
        List<YMKPrimitiveData.ColorValue> getColorItems();
        List<YMKPrimitiveData.ColorValue> getSelectedColors();
        Bitmap getThumbnail();
        List<Bitmap> getThumbnails();
        Bitmap getPreviewBitmap();
        Pair<PointF, PointF> getGradientStops();
        String getBrandName();
        String getProductName();
        String getSubtitle();
        /**
         * Decides, in the constructor, both whether a product row is added and whether an
         * accessory is kept in the detail section.
         */
        boolean isPurchasable();
        String getPatternPath();
        com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuInfo getSkuInfo();
        SkuUnit2.CachedItem<?> getSkuUnit();
        DataEditCenter.EditCenterListener getFeatureData();
        YMKPrimitiveData.LipstickStyle.Style getLipstickStyle();
        ItemSubType getItemSubType();
        DataEditCenter getDataEditCenter();
        SkuMetadata getSkuMetadata();
    }

    /**
     * Default DetailData behavior. It reads the DataEditCenter listener for getBeautyMode() and
     * the SKU metadata behind it; subclasses override where a feature stores values differently.
     */
    private static abstract class DetailBase implements DetailData
    {
        /**
         * The snapshot chosen by the adapter constructor, shared by every detail built for it.
         */
        DataEditCenter dataEditCenter;

        DetailBase(DataEditCenter dataEditCenter) {
            this.dataEditCenter = dataEditCenter;
        }

        @Override
        public Bitmap getThumbnail() {
            // Null when there is no thumbnail.
            final List<Bitmap> bitmaps = getThumbnails();
            return !bitmaps.isEmpty() ? bitmaps.get(0) : null;
        }

        /**
         * Image path of the panel item for the feature's item key, or "" when no panel item
         * matches.
         */
        public String getPatternName() {
            final YMKPrimitiveData.PanelItem panelItem = PanelDataCenter.findPanelItem(getFeatureData().getItemKey());
            return panelItem != null ? panelItem.getImagePath() : "";
        }

        @Override
        public List<Bitmap> getThumbnails() {
            // At most one bitmap: the panel item's image, or an empty list when no panel item
            // matches.
            final YMKPrimitiveData.PanelItem panelItem = PanelDataCenter.findPanelItem(getFeatureData().getItemKey());
            return panelItem != null ? Collections.singletonList(AssetUtils.getBitmap(panelItem.getImagePath())) : Collections.<Bitmap>emptyList();
        }

        @Override
        public List<YMKPrimitiveData.ColorValue> getColorItems() {
            return getFeatureData().getColorValues();
        }

        @Override
        public List<YMKPrimitiveData.ColorValue> getSelectedColors() {
            // By default the selected colors are all the listener's color values; palette and
            // contour details override this.
            return getColorItems();
        }

        @Override
        public SkuMetadata getSkuMetadata() {
            return getFeatureData().getSkuMetadata();
        }

        @Override
        public String getBrandName() {
            return getSkuMetadata().getBrandName();
        }

        @Override
        public String getProductName() {
            // Falls back to the metadata's plain name when the product name is empty.
            return !TextUtils.isEmpty(getSkuMetadata().getProductName()) ? getSkuMetadata().getProductName() : getSkuMetadata().getName();
        }

        @Override
        public Bitmap getPreviewBitmap() {
            // The full image, or null when the asset is missing.
            final Bitmap preview = AssetUtils.getBitmap(getPatternPath());
            // When isCroppedPreview is true, keeps the top 75%, so a 200 px tall preview becomes
            // 150 px; otherwise the image is returned as is.
            return isCroppedPreview() && preview != null ? Bitmap.createBitmap(preview, 0, 0, preview.getWidth(), (int) (preview.getHeight() * 0.75)) : preview;
        }

        @Override
        public Pair<PointF, PointF> getGradientStops() {
            // From (0,0) to (1,0.75), the same 75% fraction the cropped preview keeps.
            return new Pair<>(new PointF(0, 0), new PointF(1, 0.75f));
        }

        @Override
        public String getPatternPath() {
            // Pattern image for the metadata's SKU id, with the whitelist flag for that id.
            return SkuManager2.getInstance().getPatternImage(getSkuMetadata().getSkuId(), SkuUnit2.isSkuWhiteListed(getSkuMetadata().getSkuId()));
        }

        /**
         * Throws unless overridden; only EyeContactDetail overrides it, and only
         * EyeContactViewHolder calls it.
         */
        @Override
        public int getBaseIntensity() {
            throw new UnsupportedOperationException();
        }

        /**
         * Throws unless overridden; only EyeBrowDetail implements it.
         */
        public int getEyebrowIntensity() {
            throw new UnsupportedOperationException();
        }

        /**
         * Throws unless overridden; every row that shows getIntensity needs a detail that
         * implements it.
         */
        @Override
        public int getIntensity() {
            throw new UnsupportedOperationException();
        }

        /**
         * Two lookups are ORed: the metadata is bound to a SKU according to SkuManager2, or
         * SkuManager reports its guid purchasable.
         */
        @Override
        public boolean isPurchasable() {
            // An edit bound to no brand SKU (none, the app's own or no SKU, as a double eyelid's) has no
            // product to list: it stays among the look details and gets no product row, which needs a SKU unit.
            return SkuManager2.isSkuBound(getSkuMetadata()) || com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager.getInstance().isPurchasable(getSkuMetadata().getGuid(), SkuUnit2.isSkuWhiteListed(getSkuMetadata().getGuid()));
        }

        /**
         * Only EyeBrowDetail overrides it, and EyeBrowViewHolder casts to that type before
         * calling.
         */
        public boolean isGeneralEyebrow() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getSubtitle() {
            // An empty string when no product item matches the product key.
            final YMKPrimitiveData.ProductDataItem productItem = PanelDataCenter.findProductItem(getFeatureData().getProductKey());
            if (productItem == null) {
                return "";
            }
            // Otherwise the SKU name, or the product item's own fallback name when the SKU name is
            // empty.
            String skuName = SkuManager2.getInstance().getSkuName(productItem.getSkuId(), productItem.getSkuSetId(), SkuUnit2.isSkuWhiteListed(productItem.getSkuId()));
            return TextUtils.isEmpty(skuName) ? productItem.getFallbackName() : skuName;
        }

        @Override
        public com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuInfo getSkuInfo() {
            // Calls getSkuUnit, so details returning a null unit cannot serve this.
            return SkuManager2.getInstance().findSkuInfo(getSkuMetadata().getSkuId(), getSkuUnit().getSkuGuid(), SkuUnit2.isSkuWhiteListed(getSkuMetadata().getSkuId()));
        }

        /**
         * Resolved through the global context at call time, so the title follows the current
         * resources.
         */
        protected String getLocalizedTitle(int titleId) {
            return Globals.getContext().getString(titleId);
        }

        @Override
        public DataEditCenter.EditCenterListener getFeatureData() {
            // Keyed by beauty mode. Contour and highlight both report FACE_CONTOUR and so override
            // this to read their own data.
            return dataEditCenter.getListener(getBeautyMode());
        }

        @Override
        public YMKPrimitiveData.LipstickStyle.Style getLipstickStyle() {
            throw new UnsupportedOperationException("getStyle is not implemented");
        }

        @Override
        public ItemSubType getItemSubType() {
            return ItemSubType.NONE;
        }

        @Override
        public DataEditCenter getDataEditCenter() {
            return dataEditCenter;
        }

        /**
         * False by default; subclasses returning true get the 75% crop in getPreviewBitmap.
         */
        protected boolean isCroppedPreview() {
            return false;
        }
    }

    /**
     * Mustache has no SKU unit and no intensity override, and is shown with the generic parameter
     * row.
     */
    private static final class MustacheDetail extends DetailBase {
        MustacheDetail(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getTitle() {
            // Titles are localized, then upper-cased with Locale.US so the case mapping does not
            // vary with the device locale.
            return getLocalizedTitle(R.string.beautifier_mustache).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.MUSTACHE;
        }

        @Override
        public SkuUnit2.CachedItem<?> getSkuUnit() {
            // No SKU unit, so rows that call getSkuUnit need another detail type.
            return null;
        }
    }

    /**
     * Lipstick: palette-based colors, a lipstick style, and a preview cropped to 75%.
     */
    private static final class LipstickDetail extends DetailBase {
        LipstickDetail(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getTitle() {
            return getLocalizedTitle(R.string.beautifier_lip_stick).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.LIP_STICK;
        }

        @Override
        public SkuUnit2.CachedItem<?> getSkuUnit() {
            // Each call builds a new palette holder from the metadata and product key.
            return new SkuUnit2.PaletteHolder(getSkuMetadata(), getFeatureData().getProductKey());
        }

        @Override
        public int getIntensity() {
            // The cast truncates toward zero, so 57.8 becomes 57.
            return (int) getFeatureData().getIntensityValue();
        }

        @Override
        public List<YMKPrimitiveData.ColorValue> getSelectedColors() {
            // Colors come from the product's palette, not from the listener's color values.
            return new SkuUnit2.PaletteHolder(getSkuMetadata(), getFeatureData().getProductKey()).getColors();
        }

        @Override
        protected boolean isCroppedPreview() {
            return true;
        }

        @Override
        public YMKPrimitiveData.LipstickStyle.Style getLipstickStyle() {
            // A style lookup by product key. A missing entry passes "" to Style.fromValue.
            final YMKPrimitiveData.LipstickStyle item = PanelDataCenter.findLipstickStyle(getFeatureData().getProductKey());
            return YMKPrimitiveData.LipstickStyle.Style.fromValue(item != null ? item.getName() : "");
        }
    }

    /**
     * Face art: several pattern thumbnails and no SKU unit.
     */
    private static final class FaceArtDetail extends DetailBase {
        FaceArtDetail(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getTitle() {
            return getLocalizedTitle(R.string.beautifier_face_art).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.FACE_ART;
        }

        @Override
        public List<Bitmap> getThumbnails() {
            final List<Bitmap> result = new ArrayList<>();
            // One bitmap per face-art id whose panel item exists and is not hidden in room;
            // unknown ids are skipped.
            for (final String id : dataEditCenter.getFaceArt().getIds()) {
                final YMKPrimitiveData.PanelItem panelItem = PanelDataCenter.findPanelItem(id);
                if (panelItem != null && panelItem.getHiddenInRoom() != YMKPrimitiveData.HiddenInRoom.YES) {
                    result.add(AssetUtils.getBitmap(panelItem.getImagePath()));
                }
            }
            // An empty result keeps face art out of the detail section.
            return result;
        }

        @Override
        public SkuUnit2.CachedItem<?> getSkuUnit() {
            return null;
        }
    }

    /**
     * Double eyelid: an intensity only, with no SKU unit.
     */
    private static final class DoubleEyelidDetail extends DetailBase {
        DoubleEyelidDetail(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getTitle() {
            return getLocalizedTitle(R.string.beautifier_eyelid).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.DOUBLE_EYELID;
        }

        @Override
        public int getIntensity() {
            // Truncates the listener's intensity value to an int.
            return (int) getFeatureData().getIntensityValue();
        }

        @Override
        public SkuUnit2.CachedItem<?> getSkuUnit() {
            return null;
        }
    }

    /**
     * The highlight half of face contour. It shares the FACE_CONTOUR mode with the contour detail
     * but reads the highlight data.
     */
    private static final class FaceHighlightDetail extends DetailBase  {
        FaceHighlightDetail(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getTitle() {
            return getLocalizedTitle(R.string.beautifier_face_highlight).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.FACE_CONTOUR;
        }

        @Override
        public SkuUnit2.CachedItem<?> getSkuUnit() {
            // Palette holder keyed by the highlight's product key.
            return new SkuUnit2.PaletteHolder(getSkuMetadata(), getFeatureData().getProductKey());
        }

        @Override
        public Bitmap getPreviewBitmap() {
            final Bitmap preview = AssetUtils.getBitmap(getPatternPath());
            // Keeps the top 70% whenever the image exists, so a 100 px tall preview becomes 70 px;
            // unlike DetailBase, isCroppedPreview is not consulted. Null when the cache image is
            // missing.
            return preview != null ? Bitmap.createBitmap(preview, 0, 0, preview.getWidth(), (int) (preview.getHeight() * 0.7)) : null;
        }

        @Override
        public String getPatternPath() {
            // Uses the SKU cache path for the SKU id and the unit's guid, rather than the pattern
            // image.
            return SkuManager2.getInstance().getSkuCachePath(getSkuMetadata().getSkuId(), getSkuUnit().getSkuGuid(), SkuUnit2.isSkuWhiteListed(getSkuMetadata().getSkuId()));
        }

        @Override
        public String getSubtitle() {
            final YMKPrimitiveData.ProductDataItem productItem = PanelDataCenter.findProductItem(getFeatureData().getProductKey());
            if (productItem == null) {
                return "";
            }
            String skuName = SkuManager2.getInstance().getSkuName(productItem.getSkuId(), productItem.getSkuSetId(), SkuUnit2.isSkuWhiteListed(productItem.getSkuId()));
            // With no SKU name, the fallback name comes from SkuManager2 for the SKU id and guid,
            // not from the product item.
            return TextUtils.isEmpty(skuName) ? SkuManager2.getInstance().getFallbackName(getSkuMetadata().getSkuId(), getSkuUnit().getSkuGuid(), SkuUnit2.isSkuWhiteListed(getSkuMetadata().getSkuId())) : skuName;
        }

        @Override
        public ItemSubType getItemSubType() {
            return ItemSubType.HIGHLIGHT;
        }

        @Override
        public DataEditCenter.EditCenterListener getFeatureData() {
            // Reads the highlight directly, since a listener lookup by FACE_CONTOUR cannot tell
            // highlight from contour.
            return dataEditCenter.getHighlight();
        }

        @Override
        public List<YMKPrimitiveData.ColorValue> getSelectedColors() {
            // Only the color at the selected index is returned.
            DataEditCenter.EditCenterData data = dataEditCenter.getHighlight();
            List<YMKPrimitiveData.ColorValue> result = new ArrayList<>();
            // No colors, an index of -1 or an index past the end give an empty list. With three
            // colors, index 2 gives the third color and index 3 gives nothing.
            if (!CollectionUtils.isEmpty(data.getColorValues()) && data.getSelectedIndex() > -1 && data.getColorValues().size() > data.getSelectedIndex()) {
                result.add(data.getColorValues().get(data.getSelectedIndex()));
            }
            return result;
        }
    }

    /**
     * The contour half of face contour: the same shape as the highlight detail, but reading the
     * contour data.
     */
    private static final class FaceContourDetail extends DetailBase {
        FaceContourDetail(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getTitle() {
            return getLocalizedTitle(R.string.beautifier_contour_face).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.FACE_CONTOUR;
        }

        @Override
        public SkuUnit2.CachedItem<?> getSkuUnit() {
            return new SkuUnit2.PaletteHolder(getSkuMetadata(), getFeatureData().getProductKey());
        }

        @Override
        public Bitmap getPreviewBitmap() {
            final Bitmap preview = AssetUtils.getBitmap(getPatternPath());
            return preview != null ? Bitmap.createBitmap(preview, 0, 0, preview.getWidth(), (int) (preview.getHeight() * 0.7)) : null;
        }

        @Override
        public Pair<PointF, PointF> getGradientStops() {
            // The 0.7 stop matches the 70% preview crop.
            return new Pair<>(new PointF(0, 0), new PointF(1, 0.7f));
        }

        @Override
        public String getPatternPath() {
            return SkuManager2.getInstance().getSkuCachePath(getSkuMetadata().getSkuId(), getSkuUnit().getSkuGuid(), SkuUnit2.isSkuWhiteListed(getSkuMetadata().getSkuId()));
        }

        @Override
        public String getSubtitle() {
            final YMKPrimitiveData.ProductDataItem productItem = PanelDataCenter.findProductItem(getFeatureData().getProductKey());
            if (productItem == null) {
                return "";
            }
            String skuName = SkuManager2.getInstance().getSkuName(productItem.getSkuId(), productItem.getSkuSetId(), SkuUnit2.isSkuWhiteListed(productItem.getSkuId()));
            return TextUtils.isEmpty(skuName) ? SkuManager2.getInstance().getFallbackName(getSkuMetadata().getSkuId(), getSkuUnit().getSkuGuid(), SkuUnit2.isSkuWhiteListed(getSkuMetadata().getSkuId())) : skuName;
        }

        @Override
        public ItemSubType getItemSubType() {
            return ItemSubType.CONTOUR;
        }

        @Override
        public DataEditCenter.EditCenterListener getFeatureData() {
            // Reads the contour directly, for the same reason as the highlight detail.
            return dataEditCenter.getContour();
        }

        @Override
        public List<YMKPrimitiveData.ColorValue> getSelectedColors() {
            DataEditCenter.EditCenterData data = dataEditCenter.getContour();
            List<YMKPrimitiveData.ColorValue> result = new ArrayList<>();
            // The same selected-index rule as the highlight: out-of-range or -1 gives an empty
            // list.
            if (!CollectionUtils.isEmpty(data.getColorValues()) && data.getSelectedIndex() > -1 && data.getColorValues().size() > data.getSelectedIndex()) {
                result.add(data.getColorValues().get(data.getSelectedIndex()));
            }
            return result;
        }
    }

    /**
     * Eyewear accessory: only the title and mode differ from AccessoryDetail.
     */
    private static final class EyewearDetail extends AccessoryDetail {
        EyewearDetail(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getTitle() {
            return getLocalizedTitle(R.string.accessories_eyewear).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_WEAR;
        }
    }

    /**
     * Hair-band accessory: its thumbnail can come from the band's mask image.
     */
    private static final class HairBandDetail extends AccessoryDetail {
        HairBandDetail(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getTitle() {
            return getLocalizedTitle(R.string.accessories_hair_band).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.HAIR_BAND;
        }

        @Override
        public Bitmap getThumbnail() {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at one quarter of each side, so an 800×600 mask loads as 200×150.
            options.inSampleSize = 4;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            final YMKPrimitiveData.Mask mask = dataEditCenter.getHairBand().getMask();
            // Without a mask, it falls back to the panel thumbnail from DetailBase.
            return mask != null ? BitmapLoader.decodeBitmap(Globals.getContext(), mask.getPath(), options) : super.getThumbnail();
        }

        @Override
        public Bitmap getPreviewBitmap() {
            // The preview is the same bitmap source as the thumbnail.
            return getThumbnail();
        }

        @Override
        public Pair<PointF, PointF> getGradientStops() {
            return new Pair<>(new PointF(0, 0), new PointF(1, 1));
        }
    }

    /**
     * Earrings accessory: only the title and mode differ from AccessoryDetail.
     */
    private static final class EarringsDetail extends AccessoryDetail {
        EarringsDetail(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getTitle() {
            return getLocalizedTitle(R.string.accessories_earrings).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EARRINGS;
        }
    }

    /**
     * Necklace accessory: only the title and mode differ from AccessoryDetail.
     */
    private static final class NecklaceDetail extends AccessoryDetail {
        NecklaceDetail(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getTitle() {
            return getLocalizedTitle(R.string.accessories_necklace).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.NECKLACE;
        }
    }

    /**
     * Hat accessory: its thumbnail can come from the hat's mask image.
     */
    private static final class HatDetail extends AccessoryDetail {
        HatDetail(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getTitle() {
            return getLocalizedTitle(R.string.accessories_hat).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.HAT;
        }

        @Override
        public Bitmap getThumbnail() {
            // Quarter-size ARGB_8888 decode of the hat mask, the same as for the hair band.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            final YMKPrimitiveData.Mask mask = dataEditCenter.getHat().getMask();
            // Falls back to the panel thumbnail when the hat has no mask.
            return mask != null ? BitmapLoader.decodeBitmap(Globals.getContext(), mask.getPath(), options) : super.getThumbnail();
        }

        @Override
        public Bitmap getPreviewBitmap() {
            return getThumbnail();
        }

        @Override
        public Pair<PointF, PointF> getGradientStops() {
            return new Pair<>(new PointF(0, 0), new PointF(1, 1));
        }
    }

    /**
     * Shared behavior for the five accessory modes: a pattern-based SKU unit, a preview equal to
     * the thumbnail, and a style-name subtitle.
     */
    private abstract static class AccessoryDetail extends DetailBase {
        AccessoryDetail(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public SkuUnit2.CachedItem<?> getSkuUnit() {
            // Pattern holder keyed by the item key, not the product key.
            return new SkuUnit2.PatternHolder(getSkuMetadata(), getFeatureData().getItemKey());
        }

        @Override
        public Bitmap getPreviewBitmap() {
            // Uses getThumbnail, so hair band and hat previews also come from their masks.
            return getThumbnail();
        }

        @Override
        public Pair<PointF, PointF> getGradientStops() {
            return new Pair<>(new PointF(0, 0), new PointF(1, 1));
        }

        @Override
        public String getPatternPath() {
            // The pattern path is the panel item's image path, or "" when none matches.
            return getPatternName();
        }

        @Override
        public String getSubtitle() {
            // Style name of the panel item found by the SKU unit's guid; "" when either the item
            // or its style info is missing.
            final YMKPrimitiveData.PanelItem panelItem = PanelDataCenter.findPanelItem(getSkuUnit().getSkuGuid());
            return panelItem != null && panelItem.getStyleInfo() != null ? panelItem.getStyleInfo().getName() : "";
        }
    }

    /**
     * Wig: a pattern-based SKU unit, an intensity, and a style-name subtitle.
     */
    private static final class WigDetail extends DetailBase {
        WigDetail(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getTitle() {
            return getLocalizedTitle(R.string.makeup_mode_hair).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.WIG;
        }

        @Override
        public SkuUnit2.CachedItem<?> getSkuUnit() {
            return new SkuUnit2.PatternHolder(getSkuMetadata(), getFeatureData().getItemKey());
        }

        @Override
        public int getIntensity() {
            // Reads the wig data directly. WigViewHolder shows 100 minus this value.
            return (int) dataEditCenter.getWig().getIntensityValue();
        }

        @Override
        public Bitmap getPreviewBitmap() {
            // The uncropped pattern image for the SKU id.
            return AssetUtils.getBitmap(SkuManager2.getInstance().getPatternImage(getSkuMetadata().getSkuId(), SkuUnit2.isSkuWhiteListed(getSkuMetadata().getSkuId())));
        }

        @Override
        public Pair<PointF, PointF> getGradientStops() {
            return new Pair<>(new PointF(0, 0), new PointF(1, 1));
        }

        @Override
        public String getSubtitle() {
            // The same style-name lookup by the unit's guid as for accessories.
            final YMKPrimitiveData.PanelItem panelItem = PanelDataCenter.findPanelItem(getSkuUnit().getSkuGuid());
            return panelItem != null && panelItem.getStyleInfo() != null ? panelItem.getStyleInfo().getName() : "";
        }
    }

    /**
     * Eye shadow: palette colors, a preview cropped to 70%, and a cache-path pattern.
     */
    private static final class EyeShadowDetail extends DetailBase {
        EyeShadowDetail(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getTitle() {
            return getLocalizedTitle(R.string.beautifier_eye_shadow).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_SHADOW;
        }

        @Override
        public SkuUnit2.CachedItem<?> getSkuUnit() {
            return new SkuUnit2.PaletteHolder(getSkuMetadata(), getFeatureData().getProductKey());
        }

        @Override
        public Bitmap getPreviewBitmap() {
            final Bitmap preview = AssetUtils.getBitmap(getPatternPath());
            // Keeps the top 70% of the cache image, so 100 px becomes 70 px; null when the image
            // is missing.
            return preview != null ? Bitmap.createBitmap(preview, 0, 0, preview.getWidth(), (int) (preview.getHeight() * 0.7)) : null;
        }

        @Override
        public Pair<PointF, PointF> getGradientStops() {
            return new Pair<>(new PointF(0, 0), new PointF(1, 0.7f));
        }

        @Override
        public String getPatternPath() {
           // The SKU cache path for the SKU id and the unit's guid.
           return SkuManager2.getInstance().getSkuCachePath(getSkuMetadata().getSkuId(), getSkuUnit().getSkuGuid(), SkuUnit2.isSkuWhiteListed(getSkuMetadata().getSkuId()));
        }

        @Override
        public String getSubtitle() {
            final YMKPrimitiveData.ProductDataItem productItem = PanelDataCenter.findProductItem(getFeatureData().getProductKey());
            if (productItem == null) {
                return "";
            }
            String skuName = SkuManager2.getInstance().getSkuName(productItem.getSkuId(), productItem.getSkuSetId(), SkuUnit2.isSkuWhiteListed(productItem.getSkuId()));
            // An empty SKU name falls back to SkuManager2's fallback name for this SKU.
            return TextUtils.isEmpty(skuName) ? SkuManager2.getInstance().getFallbackName(getSkuMetadata().getSkuId(), getSkuUnit().getSkuGuid(), SkuUnit2.isSkuWhiteListed(getSkuMetadata().getSkuId())) : skuName;
        }
    }

    /**
     * Eyebrow: palette unit, plus the extra values EyeBrowViewHolder shows in full and simple
     * mode.
     */
    private static final class EyeBrowDetail extends DetailBase {
        EyeBrowDetail(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getTitle() {
            return getLocalizedTitle(R.string.beautifier_eye_brow).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_BROW;
        }

        @Override
        public SkuUnit2.CachedItem<?> getSkuUnit() {
            return new SkuUnit2.PaletteHolder(getSkuMetadata(), getFeatureData().getProductKey());
        }

        @Override
        public boolean isGeneralEyebrow() {
            // Compares the item key with a fixed literal. Calling equals on the literal means a
            // null key gives false.
            return "Eyebrow_general".equals(getFeatureData().getItemKey());
        }

        @Override
        public int getEyebrowIntensity() {
            // The base value, shown beside the shape icon in full mode.
            return (int) dataEditCenter.getEyebrow().getBaseValue();
        }

        @Override
        public int getIntensity() {
            return (int) dataEditCenter.getEyebrow().getIntensityValue();
        }

        /**
         * Chooses which set of eyebrow lines the holder shows.
         */
        public  boolean isSimpleMode() {
            return dataEditCenter.getEyebrow().isSimpleMode();
        }

        /**
         * The simple-mode getters each truncate the stored float to an int.
         */
        public  int getShapeIntensity() {
            return (int) dataEditCenter.getEyebrow().getShapeIntensity();
        }

        public  int getArchIntensity() {
            return (int) dataEditCenter.getEyebrow().getArchIntensity();
        }

        public  int getThicknessIntensity() {
            return (int) dataEditCenter.getEyebrow().getThicknessIntensity();
        }

        @Override
        protected boolean isCroppedPreview() {
            // Previews for eyebrow are cropped to the top 75%.
            return true;
        }
    }

    /**
     * Eye contact: a pattern-based unit, plus base and main intensities.
     */
    private static final class EyeContactDetail extends DetailBase {
        EyeContactDetail(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getTitle() {
            return getLocalizedTitle(R.string.beautifier_eye_contact).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_CONTACT;
        }

        @Override
        public SkuUnit2.CachedItem<?> getSkuUnit() {
            // Pattern holder keyed by the item key, since contacts are chosen as patterns.
            return new SkuUnit2.PatternHolder(getSkuMetadata(), getFeatureData().getItemKey());
        }

        @Override
        public int getBaseIntensity() {
            // The base value, shown beside the strength icon.
            return (int) dataEditCenter.getEyeContact().getBaseValue();
        }

        @Override
        public int getIntensity() {
            return (int) dataEditCenter.getEyeContact().getIntensityValue();
        }

        @Override
        public String getSubtitle() {
            // Looks up the panel item by item key rather than product key; "" when none matches.
            final YMKPrimitiveData.PanelItem panelItem = PanelDataCenter.findPanelItem(getFeatureData().getItemKey());
            if (panelItem == null) {
                return "";
            }
            String skuName = SkuManager2.getInstance().getSkuName(panelItem.getSkuId(), panelItem.getSkuSetId(), SkuUnit2.isSkuWhiteListed(panelItem.getSkuId()));
            // The SKU name, or SkuManager2's fallback name when it is empty.
            return TextUtils.isEmpty(skuName) ? SkuManager2.getInstance().getFallbackName(getSkuMetadata().getSkuId(), getSkuUnit().getSkuGuid(), SkuUnit2.isSkuWhiteListed(getSkuMetadata().getSkuId())) : skuName;
        }

        @Override
        protected boolean isCroppedPreview() {
            return true;
        }
    }

    /**
     * Eye lines: palette unit, intensity, and a 75% preview crop.
     */
    private static final class EyeLinesDetail extends DetailBase {
        EyeLinesDetail(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getTitle() {
            return getLocalizedTitle(R.string.beautifier_eye_lines).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_LINES;
        }

        @Override
        public SkuUnit2.CachedItem<?> getSkuUnit() {
            return new SkuUnit2.PaletteHolder(getSkuMetadata(), getFeatureData().getProductKey());
        }

        @Override
        public int getIntensity() {
            // Truncates the listener's intensity value to an int.
            return (int) getFeatureData().getIntensityValue();
        }

        @Override
        protected boolean isCroppedPreview() {
            return true;
        }
    }

    /**
     * Eye lashes: palette unit, intensity, and a 75% preview crop.
     */
    private static final class EyeLashesDetail extends DetailBase {
        EyeLashesDetail(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getTitle() {
            return getLocalizedTitle(R.string.beautifier_eye_lashes).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.EYE_LASHES;
        }

        @Override
        public SkuUnit2.CachedItem<?> getSkuUnit() {
            return new SkuUnit2.PaletteHolder(getSkuMetadata(), getFeatureData().getProductKey());
        }

        @Override
        public int getIntensity() {
            // Truncates the listener's intensity value to an int.
            return (int) getFeatureData().getIntensityValue();
        }

        @Override
        protected boolean isCroppedPreview() {
            return true;
        }
    }

    /**
     * Hair dye: palette unit, a placeholder thumbnail, and a pattern path that falls back to the
     * SKU-set placeholder.
     */
    private static final class HairDyeDetail extends DetailBase {
        HairDyeDetail(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getTitle() {
            return getLocalizedTitle(R.string.beautifier_hair_color).toUpperCase(Locale.US);
        }

        @Override
        public SkuUnit2.CachedItem<?> getSkuUnit() {
            return new SkuUnit2.PaletteHolder(getSkuMetadata(), getFeatureData().getProductKey());
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.HAIR_DYE;
        }

        @Override
        public String getPatternPath() {
            // Falls back to the SKU-set placeholder image when the base path is empty; super is
            // called twice with the same arguments.
            return !TextUtils.isEmpty(super.getPatternPath()) ? super.getPatternPath() : SkuSetUnit.placeholderImagePath;
        }

        @Override
        public Bitmap getThumbnail() {
            // Always the placeholder image, whatever color is selected.
            final Bitmap result = AssetUtils.getBitmap(SkuSetUnit.placeholderImagePath);
            // Cropped to the top 75% because isCroppedPreview is true, so 200 px becomes 150 px;
            // null when the asset is missing.
            return isCroppedPreview() && result != null ? Bitmap.createBitmap(result, 0, 0, result.getWidth(), (int) (result.getHeight() * 0.75)) : result;
        }

        @Override
        protected boolean isCroppedPreview() {
            return true;
        }
    }

    /**
     * Blush: palette colors, intensity, and a 75% preview crop.
     */
    private static final class BlushDetail extends DetailBase {
        BlushDetail(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getTitle() {
            return getLocalizedTitle(R.string.beautifier_complexion).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.BLUSH;
        }

        @Override
        public List<YMKPrimitiveData.ColorValue> getSelectedColors() {
            // Colors come from the product's palette, not from the listener's color values.
            final SkuUnit2.PaletteHolder holder = new SkuUnit2.PaletteHolder(getSkuMetadata(), getFeatureData().getProductKey());
            return holder.getColors();
        }

        @Override
        public SkuUnit2.CachedItem<?> getSkuUnit() {
            return new SkuUnit2.PaletteHolder(getSkuMetadata(), getFeatureData().getProductKey());
        }

        @Override
        public int getIntensity() {
            return (int) getFeatureData().getIntensityValue();
        }

        @Override
        protected boolean isCroppedPreview() {
            return true;
        }
    }

    /**
     * Skin toner, shown with the foundation row: palette unit, intensity, and a 75% preview crop.
     */
    private static final class SkinToneDetail extends DetailBase {
        SkinToneDetail(DataEditCenter dataEditCenter) {
            super(dataEditCenter);
        }

        @Override
        public String getTitle() {
            return getLocalizedTitle(R.string.beautifier_skin_whiten).toUpperCase(Locale.US);
        }

        @Override
        public BeautyMode getBeautyMode() {
            return BeautyMode.SKIN_TONER;
        }

        @Override
        public SkuUnit2.CachedItem<?> getSkuUnit() {
            return new SkuUnit2.PaletteHolder(getSkuMetadata(), getFeatureData().getProductKey());
        }

        @Override
        public int getIntensity() {
            // Truncates the listener's intensity value to an int; FoundationViewHolder shows it as
            // a percentage.
            return (int) getFeatureData().getIntensityValue();
        }

        @Override
        protected boolean isCroppedPreview() {
            return true;
        }
    }

}
