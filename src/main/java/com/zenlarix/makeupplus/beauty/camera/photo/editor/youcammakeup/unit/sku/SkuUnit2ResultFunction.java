/*
 * Wraps one call to SkuUnit2.applyPickSteps so it can run as a step in an RxJava chain. Every
 * argument except the last is fixed when the function is constructed. The AtomicReference
 * arguments are passed as the holder objects, not their current contents, so applyPickSteps sees
 * whatever they hold at the moment apply runs. The upstream value is cast to Boolean, so that
 * stream has to emit Booleans, and apply returns whatever applyPickSteps returns.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.TemplateData;

import io.reactivex.functions.Function;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Adapts SkuUnit2.applyPickSteps to an RxJava function. It holds the captured arguments and passes
 * each upstream value through as the final Boolean parameter.
 */
public final class SkuUnit2ResultFunction implements Function {
    /**
     * Target of the delegated call; its package-level applyPickSteps does all the work.
     */
    private final SkuUnit2 unit;
    private final AtomicReference basicMetadataRef;
    private final SkuMetadata metadata;
    private final AtomicReference groupInfoRef;
    private final AtomicReference resultRef;
    private final TemplateData templateData;
    private final boolean availableForLookList;

    public SkuUnit2ResultFunction(SkuUnit2 unit, AtomicReference basicMetadataRef, SkuMetadata metadata, AtomicReference groupInfoRef, AtomicReference resultRef, TemplateData templateData, boolean availableForLookList) {
        this.unit = unit;
        this.basicMetadataRef = basicMetadataRef;
        this.metadata = metadata;
        this.groupInfoRef = groupInfoRef;
        this.resultRef = resultRef;
        this.templateData = templateData;
        this.availableForLookList = availableForLookList;
    }

    /**
     * Runs once per upstream item, reusing the same captured arguments for every emission.
     */
    @Override
    public final Object apply(Object t) throws Exception {
        return this.unit.applyPickSteps(this.basicMetadataRef, this.metadata, this.groupInfoRef, this.resultRef, this.templateData, this.availableForLookList, (Boolean) t);
    }
}
