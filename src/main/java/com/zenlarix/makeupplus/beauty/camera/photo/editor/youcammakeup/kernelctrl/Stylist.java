package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl;

import com.pf.ymk.model.BeautyMode;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.dataeditcenter.DataEditCenter;

/**
 * Applies the edit state of a photo through the makeup engine and keeps what the current
 * editing panel works on: its beauty mode, its edit state and the wig being tried.
 */
public class Stylist {

    /**
     * The wig being tried on.
     */
    public static class WigState {
        private boolean customized;

        /**
         * The user changed the wig's colors or placement.
         */
        public boolean isCustomized() {
            return customized;
        }

        void setCustomized(boolean customized) {
            this.customized = customized;
        }
    }

    private static final class InstanceHolder {
        private static final Stylist INSTANCE = new Stylist();
    }

    private static volatile BeautyMode beautyMode = BeautyMode.UNDEFINED;
    private static volatile boolean applyEnabled = true;
    private static volatile DataEditCenter editCenter;

    private WigState wigState;
    private boolean pending;
    private boolean globalMode;
    private boolean fullRefresh;
    private boolean colorChanged;
    private boolean applied;
    private boolean paletteSet;
    private boolean patternSet;
    private boolean colorsSet;
    private boolean taskSet;

    public static Stylist getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private Stylist() {
    }

    public static void setBeautyMode(BeautyMode mode) {
        beautyMode = mode != null ? mode : BeautyMode.UNDEFINED;
    }

    public static BeautyMode getBeautyMode() {
        return beautyMode;
    }

    public static void setApplyEnabled(boolean enabled) {
        applyEnabled = enabled;
    }

    public static boolean isApplyEnabled() {
        return applyEnabled;
    }

    public static void setEditCenter(DataEditCenter center) {
        editCenter = center;
    }

    public static DataEditCenter getEditCenter() {
        return editCenter;
    }

    /**
     * Lets go of the edit state and the wig of the closed session.
     */
    public static void releaseResources() {
        editCenter = null;
        getInstance().resetWig();
        getInstance().clearPending();
    }

    public synchronized WigState getWigState() {
        return wigState;
    }

    public synchronized void clearPending() {
        pending = false;
    }

    public synchronized void setGlobalMode(boolean globalMode) {
        this.globalMode = globalMode;
    }

    public synchronized void setFullRefresh(boolean fullRefresh) {
        this.fullRefresh = fullRefresh;
    }

    public synchronized void resetWig() {
        wigState = null;
    }

    public synchronized void resetPalette() {
        paletteSet = false;
    }

    public synchronized void resetPattern() {
        patternSet = false;
    }

    public synchronized void resetColors() {
        colorsSet = false;
    }

    public synchronized void resetTask() {
        taskSet = false;
    }

    /**
     * Marks the wig's colors as changed by the user.
     */
    public synchronized void setColorChanged(boolean colorChanged) {
        this.colorChanged = colorChanged;
        if (colorChanged) {
            if (wigState == null) {
                wigState = new WigState();
            }
            wigState.setCustomized(true);
        }
    }

    public synchronized void setApplied(boolean applied) {
        this.applied = applied;
    }
}
