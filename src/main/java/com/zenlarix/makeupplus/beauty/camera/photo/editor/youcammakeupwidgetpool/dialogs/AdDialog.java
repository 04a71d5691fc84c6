/*
 * Base for dialogs that keep their Activity and one Meri_Add_Wali_Class made for it, which
 * subclasses call from their own button handlers.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.NonNull;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Meri_Add_Wali_Class;

/**
 * Dialog whose buttons may show an interstitial ad (meraAD) after their own action.
 */
public class AdDialog extends Dialog {
    @NonNull
    private final Activity activity;
    /**
     * Package-private so that subclasses in this package can reach it; one is made per dialog, in
     * the constructor.
     */
    @NonNull
    final Meri_Add_Wali_Class meraAD;

    public AdDialog(@NonNull final Activity activity) {
        super(activity);
        this.activity = activity;
        this.meraAD = new Meri_Add_Wali_Class(activity);
    }

    @NonNull
    public final Activity getActivity() {
        return activity;
    }
}
