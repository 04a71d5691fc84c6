/*
 * Builds a consultation settings page. On setup it loads the country list asynchronously and makes
 * sure a country is applied: the stored country if a code is stored, otherwise the first fetched
 * entry. It falls back to US when the list is empty or the fetch fails. It also binds a row that
 * opens ConsultationCountryActivity, and a feedback row that is forced visible. countryText is
 * captured when the country row is bound and is refreshed with the current display name each time
 * bindBottomButtons runs.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.Country;
import com.google.common.util.concurrent.FutureCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuRequester;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ViewRowBinder;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.LocaleHelper;

import java.util.List;
import java.util.Locale;

public class ConsultationSettingActivity extends SettingBaseActivity {
    /**
     * Label returned by bindGotoRow for the country row. It stays null until populateMainLists
     * binds the row, which is why bindBottomButtons checks it.
     */
    private TextView countryText;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_consultation_setting;
    }

    @Override
    protected String getPageTag() {
        return "CONSULTATION_SETTING_PAGE_ACTIVITY";
    }

    @Override
    protected void populateMainLists() {
        // The back button is optional in this layout; the listener is attached only if the lookup
        // finds it.
        if (findViewById(R.id.btn_setting_back) != null) {
            findViewById(R.id.btn_setting_back).setOnClickListener(this.backListener);
        }
        // Both the success and failure paths call ConsultationCountryActivity.setCountry with a
        // new busy session from sessionProvider.
        FutureHelper.addCallback(CountrySettings.fetchCountries(), new FutureCallback<List<Country>>() {
            @Override
            public void onSuccess(List<Country> result) {
                handleBrandList(result);
            }

            public void handleBrandList(List<Country> brands) {
                // A null or empty list goes to onFailure, so it gets the same US fallback as a
                // failed download.
                if (CollectionUtils.isEmpty(brands)) {
                    onFailure(new YMKNetworkAPI.DownloadFailedException());
                    return;
                }
                Country country;
                // A stored code takes priority over the list. With a stored language and code, a
                // Country is built from them with names in the current locale. Only without a
                // stored code is brands.get(0) used, and the list is known to be non-empty at this
                // point.
                if (!TextUtils.isEmpty(CountrySettings.getCountryCode())) {
                    country = new Country(new Locale(CountrySettings.getLanguage(), CountrySettings.getCountryCode()), LocaleHelper.getCurrentLocale());
                } else {
                    country = brands.get(0);
                }
                // setCountry runs only when the chosen code differs from the stored code, ignoring
                // case. For example, stored "us" and chosen "US" count as equal, so nothing is
                // applied.
                if (!CountrySettings.getCountryCode().equalsIgnoreCase(country.getCode())) {
                    ConsultationCountryActivity.setCountry(country, sessionProvider.createSession(0, 0), new Runnable() {
                        @Override
                        public void run() {
                            // SKU status is queried only from setCountry's completion callback.
                            SkuRequester.querySkuStatus(ConsultationSettingActivity.this);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // The US fallback passes no completion callback, so no SKU status query follows
                // it.
                ConsultationCountryActivity.setCountry(new Country(Locale.US, Locale.US), sessionProvider.createSession(0, 0), null);
            }
        });
        this.countryText = ViewRowBinder.bindGotoRow(findViewById(R.id.btn_change_country), R.string.setting_countries, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ConsultationSettingActivity.this.getApplicationContext(), ConsultationCountryActivity.class);
                ConsultationSettingActivity.this.startActivity(intent);
            }
        });
        ViewRowBinder.bindGotoRow(findViewById(R.id.btn_send_feedback), R.string.setting_feedback, this.feedbackListener);
        // The feedback row is shown explicitly.
        findViewById(R.id.btn_send_feedback).setVisibility(View.VISIBLE);
    }

    @Override
    protected void bindBottomButtons() {
        // The superclass work runs first, and then the country label is overwritten with the
        // current display name from CountrySettings.
        super.bindBottomButtons();
        if (this.countryText != null) {
            this.countryText.setText(CountrySettings.getCountryDisplayName());
        }
    }
}
