/* Stand-in for the maker's live makeup camera library: effect data collected per mode before it is committed; plain in-memory data. */
package com.pf.makeupcam.camera;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Effect data per mode (palette, pattern, colours, pattern effect). Setters fill a pending entry;
 * {@link #commit} makes it the mode's effect.
 */
public class EffectDataRegistry {

    private static final class Entry {
        String paletteId;
        String patternId;
        List<YMKPrimitiveData.ColorValue> colors = new ArrayList<>();
        ApplyEffectCtrl.PatternEffect effectData;
    }

    private final Map<BeautyMode, Entry> pending = new EnumMap<>(BeautyMode.class);
    private final Map<BeautyMode, Entry> committed = new EnumMap<>(BeautyMode.class);

    private Entry pendingOf(BeautyMode mode) {
        Entry entry = pending.get(mode);
        if (entry == null) {
            entry = new Entry();
            pending.put(mode, entry);
        }
        return entry;
    }

    public synchronized void setPaletteId(BeautyMode mode, String paletteId) {
        pendingOf(mode).paletteId = paletteId;
    }

    public synchronized void setPatternId(BeautyMode mode, String patternId) {
        pendingOf(mode).patternId = patternId;
    }

    public synchronized void setColors(BeautyMode mode, List<? extends YMKPrimitiveData.ColorValue> colors) {
        pendingOf(mode).colors = colors == null ? new ArrayList<YMKPrimitiveData.ColorValue>() : new ArrayList<YMKPrimitiveData.ColorValue>(colors);
    }

    public synchronized void setEffectData(BeautyMode mode, ApplyEffectCtrl.PatternEffect effectData) {
        pendingOf(mode).effectData = effectData;
    }

    /** Makes the pending data of the mode its effect; nothing happens when none is pending. */
    public synchronized void commit(BeautyMode mode) {
        Entry entry = pending.remove(mode);
        if (entry != null) {
            committed.put(mode, entry);
        }
    }

    public synchronized boolean hasEffect(BeautyMode mode) {
        return committed.containsKey(mode);
    }
}
