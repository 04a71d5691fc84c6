/* Stand-in for the maker's template library: a fun sticker template record (plain data). */
package com.pf.ymk.template;

/** A fun sticker template, known by its guid. */
public class FunStickerTemplate {
    private final String guid;

    public FunStickerTemplate(String guid) {
        this.guid = guid;
    }

    public String getGuid() {
        return guid;
    }
}
