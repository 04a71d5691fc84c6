package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup;

import android.content.Context;

import com.pfAD.AdInfo;

/**
 * Interstitial ad on taps (tiles, menu items, share and dialog buttons). ADD_Chalao shows the ad
 * when one is ready; ADD_Chalao_Counter does so on every third tap. The caller's own action goes
 * on after the call either way. No ad is ever loaded here, so nothing is shown.
 */
public class Meri_Add_Wali_Class {
    private static final int TAPS_PER_AD = 3;

    private final Context context;
    private final AdInfo interstitial = new AdInfo();
    private int taps;

    public Meri_Add_Wali_Class(Context context) {
        this.context = context;
    }

    public void ADD_Chalao() {
        if (context != null && interstitial.isReady() && interstitial.isShowable()) {
            show();
        }
    }

    public void ADD_Chalao_Counter() {
        taps++;
        if (taps % TAPS_PER_AD == 0) {
            ADD_Chalao();
        }
    }

    private void show() {
        // Showing needs a loaded interstitial; the ad stand-in never loads one.
    }
}
