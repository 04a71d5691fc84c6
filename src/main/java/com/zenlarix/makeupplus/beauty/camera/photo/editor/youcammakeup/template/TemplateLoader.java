/*
 * Turns a JSON string into a TemplateCollection through JsonHelper.DEFAULT, then getPatterns
 * reduces the parsed items to their look templates. The no-argument constructors set an empty id
 * and the shared DEFAULT templates, so an item or payload left at those values is filtered out.
 * hasPattern compares by reference, not by content.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template;

import android.text.TextUtils;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.item.ColorItemTemplate;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.item.LookTemplate;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.item.ThumbnailTemplate;
import com.pf.common.json.JsonHelper;
import com.pf.common.json.KeepAnnotation;
import com.pf.common.utility.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class TemplateLoader {
    public static TemplateCollection load(final String json) {
        return JsonHelper.DEFAULT.fromJson(json, TemplateCollection.class);
    }

    @KeepAnnotation
    public static class TemplateCollection {
        List<TemplateItem> result;

        private boolean isResultEmpty() {
            // The raw Collection cast lets the list go to CollectionUtils.isEmpty; a null or empty
            // result counts as empty.
            return CollectionUtils.isEmpty((Collection) result);
        }

        // Only items with an id and a non-default pattern that has a GUID are returned.
        public List<LookTemplate> getPatterns() {
            if (isResultEmpty()) {
                return Collections.emptyList();
            }


            List<LookTemplate> list = new ArrayList<>();
            for (TemplateItem item : result) {
                if (TextUtils.isEmpty(item.id)) {
                    continue;
                }

                // The pattern's attr_guid is read even when the pattern is still
                // LookTemplate.DEFAULT; hasPattern then discards that case.
                final LookTemplate pattern = item.payload.pattern;
                final String id = pattern.attr_guid;
                if (item.payload.hasPattern() && !TextUtils.isEmpty(id)) {
                    list.add(pattern);
                }
            }
            return list;
        }
    }

    @KeepAnnotation
    public static class TemplateItem {
        public TemplateItem() {
            this.id = "";
            payload = new TemplatePayload();
        }

        final String id;
        final TemplatePayload payload;
    }

    @KeepAnnotation
    static class TemplatePayload {
        TemplatePayload() {
            pattern = LookTemplate.DEFAULT;
            palette = ColorItemTemplate.DEFAULT;
            texture = ThumbnailTemplate.DEFAULT;
        }

        final LookTemplate pattern;
        final ColorItemTemplate palette;
        final ThumbnailTemplate texture;

        /**
         * Reference identity: a parsed pattern equal in content to DEFAULT still counts as
         * present.
         */
        boolean hasPattern() {
            return pattern != LookTemplate.DEFAULT;
        }
    }
}
