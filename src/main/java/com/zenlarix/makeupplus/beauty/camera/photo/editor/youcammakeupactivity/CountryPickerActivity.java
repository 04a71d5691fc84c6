/*
 * Lets the user pick the app's country from a CountryPickerFragment and applies the choice after a
 * confirm dialog. If a signed-in account has a different region, the region is saved to the
 * account first, and the country is applied only after that call succeeds. setCountry sets the app
 * locale, blocks SKU downloads, stores the country and clears caches on a background pool. Its
 * callbacks run on the main thread. applyAccountCountry uses the same path to follow the account's
 * region, and back navigation always opens SettingActivity.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.cyberlink.beautycircle.controller.fragment.CountryPickerFragment;
import com.cyberlink.beautycircle.model.Country;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.PointSystemHelper;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.DebugTrace;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.LauncherBannerRequest;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuManager2;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.sku.SkuRequester;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.SessionProvider;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CleanHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.CountrySettings;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ModelLoader;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.LocaleHelper;
import com.pf.common.utility.PermissionChecker;

import java.util.Locale;
import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;

public class CountryPickerActivity extends BaseFragmentActivity {
    /**
     * Runs once a country change started from this screen succeeds: it reloads the model and
     * leaves through handleBack. It is wrapped through PermissionChecker with this activity.
     */
    private final Runnable refreshCallback = PermissionChecker.wrapRunnable(PermissionChecker.from(this), new Runnable() {
        @Override
        public void run() {
            CountryPickerActivity.this.clearCacheAndFinish();
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_picker);
        setupCountryFragment();
        setupBackButton();
    }

    private void setupCountryFragment() {
        Bundle args = new Bundle();
        // The stored country code is passed so the list starts with it activated.
        args.putString("BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE", CountrySettings.getCountryCode());
        args.putBoolean("BUNDLE_KEY_SHOW_CURRENT_COUNTRY", true);
        args.putBoolean("BUNDLE_KEY_SHOW_SEARCH_BAR", true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        final CountryPickerFragment fragment = createCountryListFragment();
        fragment.setArguments(args);
        // Every tap opens the confirm dialog. The chosen country is read later from the fragment
        // through getActivatedCountry, not taken from the click position.
        fragment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                CountryPickerActivity.this.showConfirmDialog(fragment);
            }
        });
        // replace swaps out any fragment already in the container. commit is asynchronous, so the
        // fragment is attached later, not during this call.
        transaction.replace(R.id.country_picker_scroll_content, fragment);
        transaction.commit();
    }

    /**
     * Subclasses can override this to supply their own fragment; the arguments and listener set in
     * setupCountryFragment still apply to it.
     */
    protected CountryPickerFragment createCountryListFragment() {
        return new CountryPickerFragment();
    }

    private void showConfirmDialog(final CountryPickerFragment countryPicker) {
        // The message is set last. The description string is formatted with an extra sentence only
        // when the point system is enabled; otherwise nothing is inserted.
        new AlertDialog.AlertDialogBuilder(this).withoutTitle().setNegativeButton(R.string.dialog_Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel clears the fragment's selection, so no country stays activated after the
                // user backs out.
                countryPicker.clearSelection();
            }
        }).setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each DebugTrace section opens around a single step and closes after it; none of
                // them feed into the logic.
                DebugTrace.TraceSection tc1 = DebugTrace.begin("CountryPickerActivity", "showConfirmDialog::onClick");
                DebugTrace.TraceSection tc2 = DebugTrace.begin("CountryPickerActivity", "countryPicker.getActivatedCountry");
                final Country selectedCountry = countryPicker.getActivatedCountry();
                tc2.close();
                DebugTrace.TraceSection tc3 = DebugTrace.begin("CountryPickerActivity", "AccountManager.getAccountInfo");
                UserInfo accountInfo = AccountManager.getAccountInfo();
                tc3.close();
                Country acivatedCountry = selectedCountry;
                // One busy session covers the whole change. It is handed to setCountry or to the
                // account callbacks, and those close it on failure.
                final BusySession busySession = CountryPickerActivity.this.createSession(0, 0);
                // The country is applied locally when there is no account or when the chosen code
                // already equals the account region, ignoring case. Otherwise the account region
                // is updated first.
                if (accountInfo == null || acivatedCountry.getCode().equalsIgnoreCase(AccountManager.getAccountRegion())) {
                    DebugTrace.TraceSection tc4 = DebugTrace.begin("CountryPickerActivity", "AccountManager.setLocale");
                    AccountManager.setLocale(acivatedCountry.getCode());
                    tc4.close();
                    DebugTrace.TraceSection tc5 = DebugTrace.begin("CountryPickerActivity", "AccountManager.dispatchAccountInfo");
                    AccountManager.dispatchAccountInfo();
                    tc5.close();
                    // On the local path, the account locale is set and the account info is
                    // dispatched before the country is applied.
                    CountryPickerActivity.setCountry(acivatedCountry, busySession, CountryPickerActivity.this.refreshCallback);
                } else {
                    DebugTrace.TraceSection tc6 = DebugTrace.begin("CountryPickerActivity", "country.getCode");
                    // The region is written into the UserInfo returned by getAccountInfo before it
                    // is sent.
                    accountInfo.region = acivatedCountry.getCode();
                    tc6.close();
                    try {
                        DebugTrace.TraceSection tc7 = DebugTrace.begin("CountryPickerActivity", "AccountManager.getAccountToken");
                        String token = AccountManager.getAccountToken();
                        tc7.close();
                        DebugTrace.TraceSection tc8 = DebugTrace.begin("CountryPickerActivity", "AccountManager.setAccountInfo");
                        // The country is applied only in onSuccess. Failure closes the session,
                        // clears the selection and shows the no-internet dialog.
                        AccountManager.setAccountInfo(token, accountInfo, new AccountManager.AccountInfoCallback() {
                            @Override
                            public void onSuccess() {
                                CountryPickerActivity.setCountry(selectedCountry, busySession, CountryPickerActivity.this.refreshCallback);
                            }

                            @Override
                            public void onFailure(final int errorCode) {
                                busySession.close();
                                countryPicker.clearSelection();
                                CountryPickerActivity.this.showNoInternetDialog();
                            }
                        }, false).execute();
                        tc8.close();
                    } catch (Throwable th) {
                        // Any exception while starting the account update is logged and the
                        // session and selection are reset; no dialog is shown in this case.
                        Log.e("CountryPickerActivity", "", th);
                        busySession.close();
                        countryPicker.clearSelection();
                    }
                }
                tc1.close();
            }
        }).setMessageText((CharSequence) String.format(Globals.getInstance().getResources().getString(R.string.confirm_select_country_description), PointSystemHelper.isPointSystemEnabled() ? Globals.getInstance().getResources().getString(R.string.confirm_select_country_point_system) : "")).show();
    }

    protected void clearCacheAndFinish() {
        // Runs after setCountry has cleared the caches. It reloads the model, then opens
        // SettingActivity and finishes.
        ModelLoader.loadModel();
        handleBack();
    }

    public static void applyAccountCountry(final Activity activity, final SessionProvider sessionProvider) {
        final String accountRegion = AccountManager.getAccountRegion();
        // Does nothing when the account has no region, or when its region already matches the
        // stored code ignoring case, so a given region is applied only once.
        if (TextUtils.isEmpty(accountRegion) || CountrySettings.getCountryCode().equalsIgnoreCase(accountRegion)) {
            return;
        }
        String[] languageAndCountry = CountrySettings.splitRegion(accountRegion);
        // When splitRegion returns null the region is ignored. Otherwise index 0 is used as the
        // language and index 1 as the country.
        if (languageAndCountry == null) {
            return;
        }
        final Locale accountLocale = new Locale(languageAndCountry[0], languageAndCountry[1]);
        // setCountry is posted to the UI thread, so this method returns before the country is
        // applied.
        Globals.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CountryPickerActivity.setCountry(new Country(accountLocale, LocaleHelper.getCurrentLocale()), sessionProvider.createSession(0, 0), new Runnable() {
                    @Override
                    public void run() {
                        // After the change, SKU status is queried for the activity that was passed
                        // in.
                        SkuRequester.querySkuStatus(activity);
                    }
                });
            }
        });
    }

    /**
     * Locale, download block and stored country are updated synchronously on the caller's thread.
     * The cache clean then runs in the background, with callbacks on the main thread. This method
     * re-allows SKU downloads and closes busySession only on failure or cancellation; on success
     * it runs onComplete instead.
     */
    public static void setCountry(final Country country, final BusySession busySession, final Runnable onComplete) {
        DebugTrace.TraceSection tc0 = DebugTrace.begin("CountryPickerActivity", "setCountry");
        DebugTrace.TraceSection tc1 = DebugTrace.begin("CountryPickerActivity", "AccountManager.setAppLocale");
        AccountManager.setAppLocale(country.getCode());
        tc1.close();
        DebugTrace.TraceSection tc2 = DebugTrace.begin("CountryPickerActivity", "SettingHelper.setCountry");
        // Downloads are blocked before the stored country changes and stay blocked through the
        // cache clean.
        SkuManager2.getInstance().blockDownloadSku();
        CountrySettings.setCountry(country);
        tc2.close();
        // CallingThread.MAIN makes the callbacks run on the main thread, so onComplete can touch
        // views.
        FutureHelper.addCallbackOnThread(cleanSkuAndCaches(), new FutureCallbackAdapter() {
            @Override
            public void onSuccess(Object result) {
                handleSuccess((Void) result);
            }

            public void handleSuccess(Void result) {
                DebugTrace.TraceSection tc = DebugTrace.begin("CountryPickerActivity", "setCountry::onSuccess");
                LauncherBannerRequest.forceRefresh = true;
                // onComplete is optional; with null, success only sets the banner refresh flag.
                if (onComplete != null) {
                    onComplete.run();
                }
                tc.close();
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("CountryPickerActivity", "", t);
                SkuManager2.getInstance().allowDownloadSku();
                busySession.close();
            }

            @Override
            public void onCancelled() {
                // Cancellation, like failure, re-allows SKU downloads and closes the busy session.
                SkuManager2.getInstance().allowDownloadSku();
                busySession.close();
            }
        }, CallingThread.MAIN);
        tc0.close();
    }

    public static ListenableFuture<Void> cleanSkuAndCaches() {
        // The cleanup is wrapped in a ListenableFutureTask so callers get a future. An exception
        // from cleanAllCaches completes that future with the failure, which reaches onFailure in
        // setCountry.
        ListenableFutureTask<Void> future = ListenableFutureTask.create(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                DebugTrace.TraceSection tc = DebugTrace.begin("CountryPickerActivity", "CleanHelper.cleanSkuAndAllCaches");
                CleanHelper.cleanAllCaches();
                tc.close();
                return null;
            }
        });
        // Runs on the shared AsyncTask pool. The future is returned at once, before the cleanup
        // finishes.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
        return future;
    }

    private void showNoInternetDialog() {
        // Shown after the account update fails. The OK button has no listener attached.
        new AlertDialog.AlertDialogBuilder(this).setTitle(R.string.confirm_select_country_no_internet_dialog_title).setMessage(R.string.confirm_select_country_no_internet_dialog_message).setPositiveButton(R.string.dialog_Ok, (DialogInterface.OnClickListener) null).show();
    }

    private void setupBackButton() {
        findViewById(R.id.countryPickerBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CountryPickerActivity.this.handleBack();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the paused-page marker that onPause sets, so the marker names this page only
        // while it is paused.
        Globals.getInstance().setPausedPage(null);
    }

    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("countryPicker");
        super.onPause();
    }

    // Track the back key so that onKeyUp can handle it
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Tracking only the first, non-repeated press lets onKeyUp
        // tell a full back press from a cancelled one.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled here only when the fragment back stack is empty and the press was
        // tracked by onKeyDown and not cancelled. Otherwise default handling applies, such as
        // popping a fragment.
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0 && event.isTracking() && !event.isCanceled()) {
            handleBack();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean handleBack() {
        // Always opens SettingActivity and finishes, instead of returning to whatever started this
        // screen. Returning true marks the back press as consumed.
        startActivity(new Intent(getApplicationContext(), SettingActivity.class));
        finish();
        return true;
    }
}
