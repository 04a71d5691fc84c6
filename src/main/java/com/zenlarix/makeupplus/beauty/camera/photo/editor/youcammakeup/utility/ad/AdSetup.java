package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ad;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.pf.common.AppContext;
import com.pfAD.AdSettings;

public class AdSetup extends AdSettings
{
    /**
     * Run before ad code reads isNonMainPackage or appContext, since both are assigned here.
     */
    public static void initialize()
    {
        // Set when the app runs under a package name other than the main one
        isNonMainPackage = !"com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup".equals(Globals.getInstance().getPackageName());
        appContext = AppContext.get();
    }
}
