/* Stand-in for the maker's live makeup camera library: applies effect configs to the live camera; the renderer is not rebuilt, applying a config only records it in the effect registry (no effect drawn). */
package com.pf.makeupcam.camera;

import com.google.common.base.Function;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Applies effect configs to the live camera and builds configs from a look or from the current
 * live settings. Nothing is drawn: a config's run records its modes in {@link BeautyEffectRegistry}.
 */
public class LiveEffectManager {

    /** Runs the config; the future holds the config, or the error the run threw. */
    public ListenableFuture<ApplyEffectCtrl.EffectConfig> apply(ApplyEffectCtrl.EffectConfig config) {
        if (config == null) {
            return Futures.immediateFailedFuture(new IllegalArgumentException("config == null"));
        }
        try {
            config.apply();
            return Futures.immediateFuture(config);
        } catch (RuntimeException e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    public LiveMakeupSettings getSettings() {
        return LiveMakeupSettings.getInstance();
    }

    public SettingsBuilder settingsBuilder() {
        return new SettingsBuilder();
    }

    /** Builds a config from a look or from the current live settings. */
    public static class SettingsBuilder {
        private YMKPrimitiveData.Look look;
        private Function<String, List<YMKPrimitiveData.Effect>> lookEffects;

        /** The look to apply; lookEffects gives the effects of a look guid. */
        public SettingsBuilder withLook(YMKPrimitiveData.Look look, Function<String, List<YMKPrimitiveData.Effect>> lookEffects) {
            this.look = look;
            this.lookEffects = lookEffects;
            return this;
        }

        /** A config that makes the look current and turns on each mode of its effects. */
        public ApplyEffectCtrl.EffectConfig build() {
            final String guid = look == null ? null : look.getGuid();
            List<ApplyEffectCtrl.EffectConfig> configs = new ArrayList<>();
            List<YMKPrimitiveData.Effect> effects = guid == null || lookEffects == null
                    ? null : lookEffects.apply(guid);
            if (effects != null) {
                for (YMKPrimitiveData.Effect effect : effects) {
                    if (effect != null && effect.beautyMode != null) {
                        configs.add(new ApplyEffectCtrl.EffectBuilder(effect.beautyMode).build());
                    }
                }
            }
            configs.add(0, new ApplyEffectCtrl.EffectConfig() {
                @Override
                public void execute() {
                    if (guid != null) {
                        BeautyEffectRegistry.getInstance().applyLook(guid);
                    }
                }

                @Override
                public boolean isEnabled() {
                    return guid != null;
                }

                @Override
                public YMKPrimitiveData.LookData getPrimitiveData() {
                    return null;
                }
            });
            return new ApplyEffectCtrl.CompositeConfig(configs);
        }

        /**
         * A config that re-applies, of the given modes, those the effect registry has applied;
         * nothing when the registry is disabled.
         */
        public ApplyEffectCtrl.EffectConfig fromEffects(Collection<BeautyMode> modes, LiveMakeupSettings settings) {
            BeautyEffectRegistry registry = BeautyEffectRegistry.getInstance();
            if (modes == null || registry.disabled) {
                return new ApplyEffectCtrl.CompositeConfig(Collections.<ApplyEffectCtrl.EffectConfig>emptyList());
            }
            List<ApplyEffectCtrl.EffectConfig> configs = new ArrayList<>();
            for (BeautyMode mode : modes) {
                if (mode != null && registry.isApplied(mode)) {
                    configs.add(new ApplyEffectCtrl.EffectBuilder(mode).build());
                }
            }
            return new ApplyEffectCtrl.CompositeConfig(configs);
        }
    }
}
