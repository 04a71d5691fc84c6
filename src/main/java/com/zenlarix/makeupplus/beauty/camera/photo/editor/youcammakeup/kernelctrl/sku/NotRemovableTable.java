package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import android.database.sqlite.SQLiteDatabase;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.YmkDatabase;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The SKU templates that must not be removed, because looks the user made use them, and the SKUs
 * they belong to. Read once per removal from the look and SKU template tables.
 */
final class NotRemovableTable {
    final Set<String> templateIds;
    final Set<String> skuIds;

    private NotRemovableTable(Set<String> templateIds, Set<String> skuIds) {
        this.templateIds = Collections.unmodifiableSet(templateIds);
        this.skuIds = Collections.unmodifiableSet(skuIds);
    }

    static NotRemovableTable load(SQLiteDatabase database) {
        Set<String> templateIds = new LinkedHashSet<>(YmkDatabase.queryStrings(database,
                "SELECT e.ProductGUID FROM LookEffect e JOIN LookInfo l ON e.LookGUID=l.GUID WHERE l.Type=?",
                PanelDataCenter.LookType.USERMADE.getTypeName()));
        Set<String> skuIds = new LinkedHashSet<>();
        for (String templateId : templateIds) {
            skuIds.addAll(YmkDatabase.queryStrings(database,
                    "SELECT SkuGUID FROM SkuTemplate WHERE GUID=?", templateId));
        }
        skuIds.remove(null);
        skuIds.remove("");
        return new NotRemovableTable(templateIds, skuIds);
    }
}
