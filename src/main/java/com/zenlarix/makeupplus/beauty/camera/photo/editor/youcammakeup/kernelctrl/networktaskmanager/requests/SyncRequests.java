/*
 * Keeps local settings in step with the server's default configuration and fetches collage
 * templates. syncPreferences runs the default config request and emits true only when it stored a
 * new HTML pack URL and its collages. fetchCollageTemplates then requests templates for the
 * collages held in preferences, so it sees new ones only after a sync has saved them.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.NetworkSchedulers;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.IbonSettingResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku.SkuInfo2;

import java.io.File;
import java.util.List;

import io.reactivex.functions.Function;
import io.reactivex.Single;

public class SyncRequests {

    public static Single<Boolean> syncPreferences() {

        // execute is given the network scheduler and the RxJava IO scheduler, and the map step
        // turns the parsed response into the changed flag.
        return RequestBuilderHelper.buildDefaultConfigRequest().execute(NetworkSchedulers.get(), io.reactivex.schedulers.Schedulers.io())
                .map(new Function<IbonSettingResponse, Boolean>() {
                    @Override
                    public Boolean apply(IbonSettingResponse response) throws Exception {

                        // A changed HTML pack URL resets the quick launch settings and stores the new values.
                        if (response.getHtmlPackUrl() != null && !PreferenceHelper.getHtmlPackUrl().equals(response.getHtmlPackUrl())) {
                            // The reset runs before the new values are written, and the same URL
                            // is stored both as the HTML pack URL and as the ibon info.
                            QuickLaunchPreferenceHelper.QuickLaunchSettings.reset();
                            PreferenceHelper.setHtmlPackUrl(response.getHtmlPackUrl());
                            PreferenceHelper.setIbonInfo(response.getHtmlPackUrl());
                            PreferenceHelper.setCollages(response.getCollages());
                            return true;
                        }

                        // When the URL is the same, or a failed response gives none, the quick
                        // launch settings and the stored collages stay as they were.
                        return false;
                    }
                });
    }

    public static Single<List<File>> fetchCollageTemplates() {

        return CollageTemplateRequest.requestTemplates(SkuInfo2.DEFAULT.getCode(), "", "", null, PreferenceHelper.getCollages());
    }
}
