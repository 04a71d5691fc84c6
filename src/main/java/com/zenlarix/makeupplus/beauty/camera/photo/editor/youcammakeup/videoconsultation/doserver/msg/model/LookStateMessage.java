/*
 * Carries the look state across a video consultation in both directions. On the reply side,
 * respond turns an ENTER request into a snapshot of what BeautyEffectRegistry has applied: either
 * one look GUID or a list of per-mode patterns, plus any skin care product. On the receiving side,
 * apply writes that snapshot back into the registry and LiveMakeupDataFactory. The two methods
 * mirror each other, so a change to how one maps pattern and SKU item GUIDs must be matched in the
 * other.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.model;

import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.SkuTemplateUtils;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.doserver.msg.MessageHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.panel.livemakeup.LiveMakeupDataFactory;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.BeautyEffectRegistry;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class LookStateMessage extends ServerMessage {

    public String skuGuid;
    public String lookGuid;
    public String type;
    public ProductMessage.SkinCareInfo skinCare;
    /**
     * Holds the per-mode patterns when no whole look is in effect; respond fills it and apply
     * reads it.
     */
    private List<MakeupMessage.PatternInfo> makeups;

    @Override
    public ServerMessage respond(final int errorCode) {
        // The reply's action is the ack paired with the request's action, unlike the sibling
        // messages, which always ack with CONTROL.
        final MessageHelper.Action action = MessageHelper.Action.fromValue(this.action);

        LookStateMessage res = new LookStateMessage();
        res.action = action.ack;
        res.errorCode = errorCode;
        res.type = this.type;
        res.skuGuid = this.skuGuid;
        // These defaults mean any non-ENTER action, or an ENTER with nothing applied, answers with
        // an empty look GUID, no makeups and no skin care.
        res.lookGuid = "";
        // The empty list cannot be added to; the branch below swaps in an ArrayList before adding
        // patterns.
        res.makeups = Collections.emptyList();

        if (action == MessageHelper.Action.ENTER) {
            final Set<BeautyMode> beautyModes = BeautyEffectRegistry.getInstance().getAppliedModes();
            final YMKPrimitiveData.LookData lookData = BeautyEffectRegistry.getInstance().getCurrentLook();

            // A current look with a non-empty GUID wins, and the per-mode list is then left empty.
            // Individual modes are reported only when no such look is set.
            if (lookData != YMKPrimitiveData.LookData.NONE && !TextUtils.isEmpty(lookData.getGuid())) {
                res.lookGuid = BeautyEffectRegistry.getInstance().getLookGuid();
            } else if (!beautyModes.isEmpty()) {
                res.makeups = new ArrayList<>();

                for (BeautyMode mode : beautyModes) {
                    final String patternGuid = BeautyEffectRegistry.getInstance().getPatternGuid(mode);
                    String skuItemGuid = BeautyEffectRegistry.getInstance().getSkuItemGuid(mode);
                    // For these modes the pattern GUID is sent as the SKU item GUID; apply
                    // reverses this by storing the received SKU item GUID as the pattern.
                    if (SkuTemplateUtils.usesPatternAsSkuItem(mode)) {
                        skuItemGuid = patternGuid;
                    }
                    final String type = mode.getFeatureType().toString();
                    final SkuMetadata sku = LiveMakeupDataFactory.getSku(mode);

                    // Sync makeup info only when all the required fields are valid.
                    //noinspection LibraryCall
                    final boolean valid = !TextUtils.isEmpty(skuItemGuid)
                        && sku != null;
                    // Only the SKU item GUID and the SKU are checked, so an entry can go out with
                    // an empty pattern GUID. For example, with two applied modes where one has no
                    // SKU, the list holds one entry.
                    if (valid) {
                        final MakeupMessage.PatternInfo pattern = new MakeupMessage.PatternInfo();
                        pattern.patternGuid = patternGuid;
                        pattern.type = type;
                        pattern.skuItemGuid = skuItemGuid;
                        pattern.subtype = sku.getSubtype();
                        pattern.skuGuid = sku.getSkuGuid();
                        res.makeups.add(pattern);
                    }
                }
            }

            // Skin care is read after both branches, so it is reported whether a look, a pattern
            // list or nothing is applied.
            final String skinCareProdId = BeautyEffectRegistry.getInstance().getSkinCareProductId();
            final String skinCareBrandId = BeautyEffectRegistry.getInstance().getSkinCareBrandId();

            if (!TextUtils.isEmpty(skinCareProdId)) {
                ProductMessage.SkinCareInfo skinCare = new ProductMessage.SkinCareInfo();
                skinCare.brandId = skinCareBrandId;
                skinCare.prodId = skinCareProdId;
                res.skinCare = skinCare;
            }
        }

        return res;
    }

    /**
     * Applies a received snapshot. The look GUID takes priority over the makeup list, and skin
     * care is applied separately in every case.
     */
    public void apply() {
        if (!TextUtils.isEmpty(this.lookGuid)) {
            // The SKU cache is cleared before a look or patterns are applied, so SKUs cached for
            // the previous state are not reused.
            LiveMakeupDataFactory.clearSkuCache();
            BeautyEffectRegistry.getInstance().applyLook(this.lookGuid);
            // The look now matches what the other side sent, so it is marked unmodified.
            BeautyEffectRegistry.getInstance().setLookModified(false);
        } else if (!CollectionUtils.isEmpty(this.makeups)) {
            LiveMakeupDataFactory.clearSkuCache();
            for (MakeupMessage.PatternInfo pattern : this.makeups) {
                //noinspection LibraryCall
                if (TextUtils.isEmpty(pattern.skuGuid) || TextUtils.isEmpty(pattern.skuItemGuid)) {
                    continue;
                }

                final BeautyMode mode = BeautyMode.valueOfDeepLinkType(pattern.type);
                // The mode is reset before its SKU and GUIDs are set, so nothing from the previous
                // pattern is left behind.
                BeautyEffectRegistry.getInstance().resetMode(mode);
                LiveMakeupDataFactory.setSku(mode, SkuManager2.getInstance().getSku(pattern.skuGuid, true));
                if (SkuTemplateUtils.usesPatternAsSkuItem(mode)) {
                    BeautyEffectRegistry.getInstance().setPatternGuid(mode, pattern.skuItemGuid);
                } else {
                    BeautyEffectRegistry.getInstance().setPatternGuid(mode, pattern.patternGuid);
                    BeautyEffectRegistry.getInstance().setSkuItemGuid(mode, pattern.skuItemGuid);
                }
            }
        }

        // A skin care block without a product id is ignored, which matches respond, where skin
        // care is only sent when the product id is non-empty.
        if (this.skinCare != null && !TextUtils.isEmpty(this.skinCare.prodId)) {
            BeautyEffectRegistry.getInstance().setSkinCare(this.skinCare.brandId, this.skinCare.prodId);
        }
    }
}
