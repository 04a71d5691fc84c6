/*
 * Maps a SKU's GUID to the contour pattern and highlight palette paired with it. register stores
 * an entry under metadata.getGuid() and replaces any earlier entry with the same GUID. contains,
 * getContour and getHighlight look the GUID up and return false or null when nothing is stored.
 * clear empties the map.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;

import java.util.HashMap;
import java.util.Map;

final class SkuEntryRegistry
{
    private final Map<String, SkuEntry> entries =
            new HashMap<String, SkuEntry>();

    void register(SkuMetadata metadata, SkuEntry skuEntry)
    {
        this.entries.put(metadata.getGuid(), skuEntry);
    }

    boolean contains(SkuMetadata metadata)
    {
        // An entry registered as a null SkuEntry counts as absent, because only a null result from
        // get is checked.
        return this.entries.get(metadata.getGuid()) != null;
    }

    SkuUnit2.PatternHolder getContour(SkuMetadata metadata)
    {
        SkuEntry entry = this.entries.get(metadata.getGuid());
        return entry != null ? entry.contour : null;
    }

    SkuUnit2.PaletteHolder getHighlight(SkuMetadata metadata)
    {
        SkuEntry entry = this.entries.get(metadata.getGuid());
        return entry != null ? entry.highlight : null;
    }

    void clear()
    {
        this.entries.clear();
    }

    static class SkuEntry
    {
        SkuUnit2.PatternHolder contour;
        SkuUnit2.PaletteHolder highlight;

        SkuEntry(SkuUnit2.PatternHolder contour, SkuUnit2.PaletteHolder highlight)
        {
            this.contour = contour;
            this.highlight = highlight;
        }
    }
}
