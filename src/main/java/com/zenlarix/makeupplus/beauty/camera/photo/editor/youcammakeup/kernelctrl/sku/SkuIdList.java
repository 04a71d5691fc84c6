/*
 * Holds a collection of SKU ids; hasMultipleSkus is true only when it has two or more, so EMPTY
 * and single-id lists answer false.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import com.pf.common.utility.CollectionUtils;

import java.util.Collection;
import java.util.Collections;

public final class SkuIdList {
  static final SkuIdList EMPTY = new SkuIdList(Collections.<String>emptyList());

  private final Collection<String> skuIds;

  public SkuIdList(Collection<String> skuIds) {
    this.skuIds = skuIds;
  }

  boolean hasMultipleSkus() {
    return !CollectionUtils.isEmpty(skuIds) && skuIds.size() > 1;
  }
}
