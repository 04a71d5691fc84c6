/*
 * Builds a consultation settings page that shows stored consultation values and offers rows to
 * change store, change brand ID, send feedback and flush queued analytics events.
 * populateMainLists binds each row once. Most click handlers pass through PermissionChecker before
 * they are attached. Changing store runs a location fetch off the main thread while a busy session
 * is open, then resets the brand setting and reopens consultation. The flush row reads the event
 * queue each time it is set up, so its label and whether it responds to clicks follow whether
 * events are still pending.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.YMKNetworkAPI;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ViewRowBinder;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupwidgetpool.dialogs.FlushEventsDialog;
import com.pf.common.utility.LocaleHelper;
import com.pf.common.utility.PermissionChecker;

import java.text.SimpleDateFormat;

import w.dialogs.AlertDialog;

public final class ConsultationSecretPageActivity extends SettingBaseActivity {

    @Override
    protected void populateMainLists() {
        setupBackButton();
        setupChangeStoreButton();
        setupFeedbackButton();
        showExpiredDate();
        showBrandId();
        this.setupChangeBrandIdButton();
        this.showStoreId();
        this.showDeviceId();
        this.setupFlushEventsButton();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_consultation_secret_page;
    }

    // -------------------------------------------------------------------------
    // Initializing
    // -------------------------------------------------------------------------
    private void setupBackButton() {
        // The cast assumes the layout's back view is an ImageView; any other view type throws
        // ClassCastException here.
        final View btn = findViewById(R.id.btn_setting_back);
        ((ImageView) btn).setImageResource(R.drawable.image_selector_camera_back_btn);
        btn.setOnClickListener(this::onBackClicked);
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    private void setupChangeStoreButton() {
        View button = findViewById(R.id.changeStoreButton);
        // The click passes through the PermissionChecker built for this activity before
        // onChangeStoreClicked runs.
        View.OnClickListener onClick = PermissionChecker.wrapClickListener(PermissionChecker.from(this), this::onChangeStoreClicked);
        ViewRowBinder.bindGotoRow(button, R.string.consultation_change_store, onClick);
    }

    private void onChangeStoreClicked(View view) {
        showChangeStoreDialog();
    }

    private void showChangeStoreDialog() {
        // doFinally closes this busy session whether fetchLocation completes, fails or is
        // disposed.
        final BusySession busySession = startBusySession();
        // The fetch runs on the io scheduler and the result comes back on the main thread, because
        // changeStoreAndRestart is handed this activity. Errors go to an empty consumer, so a
        // failed fetch only closes the busy session and leaves the store unchanged.
        addDisposable(ConsultationModeUnit.fetchLocation()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(busySession::close)
                .subscribe(() -> changeStoreAndRestart(), io.reactivex.internal.functions.Functions.emptyConsumer()));
    }

    /**
     * Runs only after a successful location fetch. The brand reset comes before openConsultation,
     * so openConsultation sees the reset setting.
     */
    private void changeStoreAndRestart() throws Exception {
        ConsultationModeUnit.resetBrandSetting();
        ConsultationModeUnit.openConsultation(this);
    }

    private void setupFeedbackButton() {
        View button = findViewById(R.id.sendFeedbackButton);
        ViewRowBinder.bindGotoRow(button, R.string.consultation_feedback, feedbackListener);
    }

    private void showExpiredDate() {
        TextView expiredDateText = (TextView) findViewById(R.id.consultationExpiredDate);

        // Only a positive value is shown; zero or a negative value leaves the label with its
        // layout text.
        long expiredDate = QuickLaunchPreferenceHelper.QuickLaunchSettings.getConsultationExpiredDate();
        if (expiredDate > 0) {
            String dateFormat = "yyyy/MM/dd HH:mm:ss";
            SimpleDateFormat formater = new SimpleDateFormat(dateFormat, LocaleHelper.getCurrentLocale());
            // DateFormat.format takes the boxed long as epoch milliseconds. The pattern gives a
            // four-digit year and 24-hour time, with the current locale applied.
            expiredDateText.setText(formater.format(expiredDate));
        }

    }

    private void showBrandId() {
        TextView brandIDText = (TextView) findViewById(R.id.consultationBrandID);
        // setText with a null brand ID shows an empty label instead of throwing.
        brandIDText.setText(ConsultationModeUnit.getBrandId());
    }

    private void setupChangeBrandIdButton() {
        View button = findViewById(R.id.changeBrandIdButton);
        View.OnClickListener onClick = PermissionChecker.wrapClickListener(PermissionChecker.from(this), this::onChangeBrandIdClicked);
        ViewRowBinder.bindGotoRow(button, R.string.consultation_change_id, onClick);
    }

    private void onChangeBrandIdClicked(View view) {
        // Opens the brand ID dialog with this activity and the value from getSupport().
        ConsultationModeUnit.showBrandIdDialog(this, getSupport());
    }

    private void showStoreId() {
        TextView storeIDText = (TextView) findViewById(R.id.consultationStoreID);
        storeIDText.setText(ConsultationModeUnit.getSessionId());
    }

    private void showDeviceId() {
        TextView deviceIDText = (TextView) findViewById(R.id.consultationDeviceID);
        deviceIDText.setText(ConsultationModeUnit.getRegion());
    }

    private void setupFlushEventsButton() {
        RelativeLayout btnFlushEvents = (RelativeLayout) findViewById(R.id.flushAllEventsBtn);
        TextView queueStatus = (TextView) findViewById(R.id.eventsQueueStatus);

        // The queue is checked only when this method runs, so the label does not change by itself
        // when events are sent elsewhere.
        if (com.cyberlink.uma.countly.EventQueueHelper.hasPendingEvents()) {
            queueStatus.setText(R.string.pending);
            View.OnClickListener onClick = PermissionChecker.wrapClickListener(PermissionChecker.from(this), this::onFlushEventsClicked);
            btnFlushEvents.setOnClickListener(onClick);
        } else {
            queueStatus.setText(R.string.all_sent);
            // Removing the listener makes the row do nothing when no events are pending, so a
            // flush cannot start on an empty queue.
            btnFlushEvents.setOnClickListener(null);
        }
    }

    private void onFlushEventsClicked(View view) {
        // Connectivity is checked before the prompt; when offline, only the error dialog appears
        // and nothing is flushed.
        if (YMKNetworkAPI.isNetworkConnected()) {
            // Passing setupFlushEventsButton lets FlushEventsDialog run the status check again.
            // Once the queue is empty, that run shows all_sent and removes the click listener,
            // which is how the button ends up disabled.
            Runnable disableButton = this::setupFlushEventsButton;
            showFlushConfirmDialog(disableButton);
        } else {
            showConnectionErrorDialog();
        }
    }

    private void showFlushConfirmDialog(Runnable disableButton) {
        // The Yes listener is wrapped through PermissionChecker, like the row clicks. Cancel has
        // no listener attached.
        new AlertDialog.AlertDialogBuilder(this)
                .withoutTitle()
                .setMessage(R.string.flush_events_prompt)
                .setPositiveButton(R.string.btn_yes, PermissionChecker.wrapDialogListener(PermissionChecker.from(this), (d, i) -> onFlushConfirmed(disableButton, d, i)))
                .setNegativeButton(R.string.dialog_Cancel, null)
                .show();

    }

    private void onFlushConfirmed(Runnable disableButton, DialogInterface d, int i) {
        // The dialog and index arguments are not used; only disableButton is passed on to
        // FlushEventsDialog.
        new FlushEventsDialog(this, disableButton).show();
    }

    private void showConnectionErrorDialog() {
        // The retry button has no listener, so tapping it does not try the flush again; the user
        // has to tap the row again.
        new AlertDialog.AlertDialogBuilder(this)
                .withoutTitle()
                .setMessage(R.string.check_connection_prompt)
                .setPositiveButton(R.string.more_retry, null)
                .show();
    }

    @Override
    protected String getPageTag() {
        return "consultationSecretPageActivity";
    }
}
