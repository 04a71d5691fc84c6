package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.sku.SkuMetadata;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.PanelDataCenter;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.template.item.LocalizedNames;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Locale;

/**
 * A SKU that is ready to use: its metadata, the folders its image and DFP archives were unpacked
 * to, and the display information of its extra info (a JSON object). Text fields missing from the
 * extra info read as "", localized fields as an empty text.
 */
public final class SkuInfo {
    /**
     * Stands for "no folder": the SKU has no DFP archive.
     */
    public static final File NO_FOLDER = new File("");

    /**
     * The file a skipped download stage yields.
     */
    public static final File EMPTY_FILE = new File("");

    private static final Gson GSON = new Gson();

    private final SkuMetadata metadata;
    private final File unzipFolder;
    private final File dfpUnzipFolder;
    private final JSONObject info;

    /**
     * What the SKU's action button does.
     */
    public enum ButtonAction {
        UNDEFINED, SHOPPING, FREE_SAMPLE, MORE_INFO;

        static ButtonAction of(String name) {
            for (ButtonAction action : values()) {
                if (action.name().equalsIgnoreCase(name)) {
                    return action;
                }
            }
            return UNDEFINED;
        }
    }

    /**
     * Which image the SKU's action button shows.
     */
    public enum ButtonImage {
        UNDEFINED, SHOPPING, FREE_SAMPLE, MORE_INFO;

        static ButtonImage of(String name) {
            for (ButtonImage image : values()) {
                if (image.name().equalsIgnoreCase(name)) {
                    return image;
                }
            }
            return UNDEFINED;
        }
    }

    public SkuInfo(SkuMetadata metadata, File unzipFolder, File dfpUnzipFolder, String extraInfo) {
        this.metadata = metadata;
        this.unzipFolder = unzipFolder;
        this.dfpUnzipFolder = dfpUnzipFolder;
        this.info = parse(extraInfo);
    }

    private static JSONObject parse(String extraInfo) {
        if (!TextUtils.isEmpty(extraInfo)) {
            try {
                return new JSONObject(extraInfo);
            } catch (JSONException ignored) {
                // not a JSON object: no display information
            }
        }
        return new JSONObject();
    }

    public SkuMetadata getMetadata() {
        return metadata;
    }

    public String getTitle() {
        return info.optString("title");
    }

    public String getSubtitle() {
        return info.optString("subtitle");
    }

    public String getDescription() {
        return info.optString("description");
    }

    public PanelDataCenter.LocalizedText getIcon() {
        return localized("icon");
    }

    public String getThumbnail() {
        return info.optString("thumbnail");
    }

    public String getBrand() {
        return info.optString("brand", metadata != null ? metadata.getBrandName() : "");
    }

    public String getColor() {
        return info.optString("color");
    }

    public String getShade() {
        return info.optString("shade");
    }

    public PanelDataCenter.LocalizedText getBanner() {
        return localized("banner");
    }

    public PanelDataCenter.LocalizedText getBadge() {
        return localized("badge");
    }

    public String getLabel() {
        return info.optString("label");
    }

    public String getDisplayName() {
        return info.optString("displayName");
    }

    public String getFullName() {
        return info.optString("fullName", metadata != null ? metadata.getName() : "");
    }

    public String getShortName() {
        return info.optString("shortName", getFullName());
    }

    public String getUrl() {
        return info.optString("url");
    }

    public String getStyleName() {
        return info.optString("styleName");
    }

    public String getStyleSubtitle() {
        return info.optString("styleSubtitle");
    }

    public String getActionLabel() {
        return info.optString("actionLabel");
    }

    public ButtonAction getButtonAction() {
        return ButtonAction.of(info.optString("buttonAction"));
    }

    public ButtonImage getButtonImage() {
        return ButtonImage.of(info.optString("buttonImage"));
    }

    /**
     * A value of the "attributes" object.
     */
    public String getAttribute(String name) {
        JSONObject attributes = info.optJSONObject("attributes");
        return attributes != null ? attributes.optString(name) : "";
    }

    /**
     * A value of the "tags" object.
     */
    public String getTag(String name) {
        JSONObject tags = info.optJSONObject("tags");
        return tags != null ? tags.optString(name) : "";
    }

    public boolean hasTag(String name) {
        JSONObject tags = info.optJSONObject("tags");
        return tags != null && tags.has(name);
    }

    /**
     * True when the "flags" array holds the name (case ignored).
     */
    public boolean hasFlag(String name) {
        JSONArray flags = info.optJSONArray("flags");
        for (int i = 0; flags != null && i < flags.length(); i++) {
            if (flags.optString(i).equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public String getLocalizedValue(String name) {
        return localizedText("values", name);
    }

    public String getLocalizedLabel(String name) {
        return localizedText("labels", name);
    }

    public String getLocalizedText(String name) {
        return localizedText("texts", name);
    }

    /**
     * A top-level value of the extra info.
     */
    public String getInfoValue(String key) {
        return info.optString(key);
    }

    /**
     * The image of the extra info under key: a link as it is, a file name inside the unzipped
     * image folder, "" when not given.
     */
    public String getImage(String key) {
        String name = info.optString(key);
        if (TextUtils.isEmpty(name) || name.contains("://")) {
            return name;
        }
        return new File(unzipFolder, name).getPath();
    }

    public boolean isStatic() {
        return info.optBoolean("static");
    }

    /**
     * The strings of an array of the extra info; empty when not given.
     */
    public java.util.List<String> getInfoList(String key) {
        java.util.List<String> values = new java.util.ArrayList<>();
        JSONArray array = info.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(array.optString(i));
        }
        return values;
    }

    private PanelDataCenter.LocalizedText localized(String key) {
        JSONObject names = info.optJSONObject(key);
        if (names == null) {
            return new PanelDataCenter.LocalizedText();
        }
        return new PanelDataCenter.LocalizedText(GSON.fromJson(names.toString(), LocalizedNames.class));
    }

    /**
     * The text of group/name for the device language, falling back to "def" and then "enu"; a plain
     * string value is returned as it is.
     */
    private String localizedText(String group, String name) {
        JSONObject values = info.optJSONObject(group);
        if (values == null) {
            return "";
        }
        JSONObject texts = values.optJSONObject(name);
        if (texts == null) {
            return values.optString(name);
        }
        String language = PanelDataCenter.LocalizedText.localeKey(Locale.getDefault());
        String text = texts.optString(language);
        if (TextUtils.isEmpty(text)) {
            text = texts.optString("def");
        }
        return TextUtils.isEmpty(text) ? texts.optString("enu") : text;
    }
}
