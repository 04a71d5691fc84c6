/* Stand-in for the maker's live makeup camera library: the live makeup renderer is not rebuilt; this plain stand-in lets the code run (no frames, no effect drawn). */
package com.pf.makeupcam.camera;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.Map;

/** A snapshot of one applied effect: its mode, what was picked and its color. */
public class EffectSetting {
    private final BeautyMode mode;
    private final Map<String, Object> values;
    private final YMKPrimitiveData.ColorValue color;
    private FaceContourEffect.Layer highlight;
    private FaceContourEffect.Layer contour;

    public EffectSetting(BeautyMode mode, Map<String, Object> values, YMKPrimitiveData.ColorValue color) {
        this.mode = mode;
        this.values = values == null ? Collections.<String, Object>emptyMap() : values;
        this.color = color;
    }

    public EffectSetting(BeautyMode mode, FaceContourEffect.Layer highlight, FaceContourEffect.Layer contour) {
        this(mode, (Map<String, Object>) null, (YMKPrimitiveData.ColorValue) null);
        this.highlight = highlight;
        this.contour = contour;
    }

    public BeautyMode getBeautyMode() {
        return mode;
    }

    public YMKPrimitiveData.ColorValue getColor() {
        return color;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public FaceContourEffect.Layer getHighlight() {
        return highlight;
    }

    public FaceContourEffect.Layer getContour() {
        return contour;
    }
}
