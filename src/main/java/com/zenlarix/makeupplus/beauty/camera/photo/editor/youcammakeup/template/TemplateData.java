package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template;

import android.app.Activity;
import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.status.SessionState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuUnit2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.DownloadUseUtils;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

/**
 * What a panel should select when it opens: the SKU (or SKU set), pattern and palette of a
 * feature, and where that came from (an editing session, the live effect registry or a try-it
 * link).
 */
public class TemplateData {
    private final BeautyMode beautyMode;
    private final ItemSubType subType;
    private final String skuId;
    private final String skuSetId;
    private final String patternId;
    private final String paletteId;
    private final String variantId;
    private final String lookGuid;
    private final boolean apply;
    private final Object source;

    private TemplateData(final BeautyMode beautyMode, final ItemSubType subType, final String skuId, final String skuSetId, final String patternId,
                         final String paletteId, final String variantId, final String lookGuid, final boolean apply, final Object source) {
        this.beautyMode = beautyMode;
        this.subType = subType != null ? subType : ItemSubType.NONE;
        this.skuId = nn(skuId);
        this.skuSetId = nn(skuSetId);
        this.patternId = nn(patternId);
        this.paletteId = nn(paletteId);
        this.variantId = nn(variantId);
        this.lookGuid = nn(lookGuid);
        this.apply = apply;
        this.source = source;
    }

    private static String nn(final String value) {
        return value != null ? value : "";
    }

    /**
     * The state of the feature in the session, as a restore (undo, redo) shows it: the session's edit of the
     * feature, or the "no SKU" id when the session has none, so the panel shows "none".
     */
    public static TemplateData fromSession(final SessionState session, final BeautyMode mode) {
        return fromSession(session, mode, ItemSubType.NONE);
    }

    public static TemplateData fromSession(final SessionState session, final BeautyMode mode, final ItemSubType subType) {
        final TemplateData template = create(session, mode, subType);
        return editOf(session, mode) != null ? template : new TemplateData(mode, subType, SkuManager2.NO_SKU_METADATA.getGuid(), "", "", "", "",
                template.lookGuid, false, session);
    }

    /**
     * What a panel opening on the session selects: the session's edit of the feature, else nothing named, so the
     * panel picks its own default.
     */
    public static TemplateData create(final SessionState session, final BeautyMode mode, final ItemSubType subType) {
        final DataEditCenter editCenter = session != null ? session.getDataEditState() : null;
        final String lookGuid = editCenter != null ? editCenter.getLookGuid() : "";
        final DataEditCenter.EditCenterListener edit = editOf(session, mode);
        if (edit != null) {
            return new TemplateData(mode, subType, skuIdOf(mode, edit), edit.getSkuSetGuid(), edit.getPatternGuid(), edit.getPaletteGuid(), "", lookGuid, false, session);
        }
        return new TemplateData(mode, subType, "", "", "", "", "", lookGuid, false, session);
    }

    private static DataEditCenter.EditCenterListener editOf(final SessionState session, final BeautyMode mode) {
        final DataEditCenter editCenter = session != null ? session.getDataEditState() : null;
        return editCenter != null ? editCenter.getEditItem(mode) : null;
    }

    /** The edit's SKU; an edit saved with no SKU (an eye colour pattern) has the SKU holding its palette or pattern. */
    private static String skuIdOf(final BeautyMode mode, final DataEditCenter.EditCenterListener edit) {
        final String item = !TextUtils.isEmpty(edit.getPaletteGuid()) ? edit.getPaletteGuid() : edit.getPatternGuid();
        if (!SkuManager2.isNoSkuId(edit.getSkuGuid()) || TextUtils.isEmpty(item)) {
            return edit.getSkuGuid();
        }
        return SkuManager2.getInstance().getSkuMetadata(mode.getFeatureType().toString(), item, SkuUnit2.getWhiteList()).getGuid();
    }

    /** The feature's selection applied in the live effect registry. */
    public static TemplateData fromRegistry(final BeautyEffectRegistry registry, final BeautyMode mode, final ItemSubType subType) {
        return new TemplateData(mode, subType, registry.getSkuGuid(mode), "", registry.getPatternGuid(mode), registry.getPaletteGuid(mode), "",
                "", false, registry);
    }

    /** The selection a try-it link names; it is applied. */
    public static TemplateData fromTryItUrl(final SkuTemplateUtils.SkuTryItUrl url) {
        final String skuSetId = url.getSkuSetGuids().isEmpty() ? "" : (TextUtils.isEmpty(url.getFocusSkuSetGuid())
                ? url.getSkuSetGuids().get(0) : url.getFocusSkuSetGuid());
        return new TemplateData(SkuTemplateUtils.getBeautyMode(url.type), ItemSubType.NONE, url.skuGuid, skuSetId, url.patternGuid,
                url.paletteGuid, "", "", !url.isApplyNone(), url);
    }

    /** The item a download page hands back to use (its pattern, or its palette in a colour-only mode); it is applied. */
    public static TemplateData fromUseTemplate(final DownloadUseUtils.UseTemplate use) {
        final boolean pattern = DownloadUseUtils.UseTemplate.isPatternType(use.beautyMode);
        return new TemplateData(use.beautyMode, ItemSubType.NONE, "", "", pattern ? use.typeGUID : "", pattern ? "" : use.typeGUID, "", "", true, use);
    }

    /** The selection of the try-it link the activity was started with, or null when it has none. */
    public static TemplateData fromActivity(final Activity activity) {
        final SkuTemplateUtils.SkuTryItUrl url = SkuTemplateUtils.getTryItUrl(activity);
        return url != null ? fromTryItUrl(url) : null;
    }

    public BeautyMode getBeautyMode() {
        return beautyMode;
    }

    public ItemSubType getSubType() {
        return subType;
    }

    public String getSkuId() {
        return skuId;
    }

    public String getSkuSetId() {
        return skuSetId;
    }

    public String getPatternId() {
        return patternId;
    }

    public String getPatternGuid() {
        return patternId;
    }

    public String getPaletteId() {
        return paletteId;
    }

    public String getVariantId() {
        return variantId;
    }

    public String getLookGuid() {
        return lookGuid;
    }

    /** True when the panel should apply the selection, not only show it. */
    public boolean shouldApply() {
        return apply;
    }

    /** True when the pattern is picked first and the palette follows it. */
    public boolean isPatternFirst() {
        return !TextUtils.isEmpty(patternId) && TextUtils.isEmpty(paletteId);
    }

    /** Where the data came from: a SessionState, a BeautyEffectRegistry or an SkuTryItUrl. */
    public Object getSource() {
        return source;
    }

    public Object getArgs() {
        return source;
    }

    public Object getUseInfo() {
        return source;
    }
}
