/*
 * Checks whether this device is still among the devices bound on the server and publishes the
 * answer to subscribers. checkDeviceStatus requests device info, maps the response to a bound or
 * unbound Boolean, saves it in preferences and emits it on statusChangingSubject; on error it
 * emits the stored default instead. Two static flags coordinate the flow: isInquiring allows one
 * request at a time and is cleared when the request ends, while isIdling blocks checks from the
 * moment the reselect prompt shows until its delayed recheck runs.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.cyberlink.uma.UMAUniqueID;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.GetDeviceInfoResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.networkcache.NetworkRequestFactory;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.HangUp;
import com.pf.common.utility.Log;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import w.dialogs.AlertDialog;

public class StatusMonitor {

    /**
     * Set true when the reselect prompt is shown; while it is true checkDeviceStatus returns at
     * once. Cleared only by resetIdling.
     */
    private static final AtomicBoolean isIdling = new AtomicBoolean(false);
    /**
     * True while a device-info request is in flight; cleared in doFinally after success or error.
     */
    private static final AtomicBoolean isInquiring = new AtomicBoolean(false);
    /**
     * A PublishSubject does not replay, so a subscriber sees only statuses emitted after it
     * subscribes.
     */
    public static final Subject<Boolean> statusChangingSubject = PublishSubject.create();

    public static void resetIdling() {
        Log.b("StatusMonitor", "Set IS_IDLING to false");
        isIdling.set(false);
    }

    public static void checkDeviceStatus() {
        Log.b("StatusMonitor", "Begin checkDeviceStatus");

        // A check runs only when not idling and both ConsultationModeUnit values are non-empty;
        // otherwise nothing is emitted.
        if (isIdling.get()
                || TextUtils.isEmpty(ConsultationModeUnit.getLanguage())
                || TextUtils.isEmpty(ConsultationModeUnit.getAccessToken())) {
            Log.b("StatusMonitor", "checkDeviceStatus early return, IS_IDLING: " + isIdling +
                    "\nstoreId: " + ConsultationModeUnit.getLanguage() +
                    ", deviceId:" + ConsultationModeUnit.getAccessToken());
            return;
        }

        // The atomic compare-and-set lets only one caller start a request; calls made while one is
        // in flight are dropped, not queued.
        if (isInquiring.compareAndSet(false, true)) {
            Log.b("StatusMonitor", "Begin to call getDeviceInfo api, set IS_INQUIRING to true");

            // map sits before doFinally, so an exception thrown while mapping still reaches
            // onInquiryError and the flag is still released.
            new NetworkRequestFactory.DeviceInfoRequest(ConsultationModeUnit.getLanguage())
                    .build()
                    .map(StatusMonitor::isCurrentDeviceBound)
                    .doFinally(StatusMonitor::recheckAfterDelayFinally)
                    .subscribe(StatusMonitor::onInquirySuccess, StatusMonitor::onInquiryError);
        }
    }

    /**
     * Returns true only when this app's UMA unique ID exactly matches one of the bound device IDs;
     * a null response or an empty bound list gives false.
     */
    private static Boolean isCurrentDeviceBound(GetDeviceInfoResponse getDeviceInfoResponse) throws Exception {
        Collection<String> bindDeviceIds = new ArrayList<>();

        if (getDeviceInfoResponse == null) {
            Log.b("StatusMonitor", "getDeviceInfoResponse is null");
            return false;
        }

        List<GetDeviceInfoResponse.BindDevice> bindDevices = getDeviceInfoResponse.getData().getBindDevices();
        if (CollectionUtils.isEmpty(bindDevices)) {
            Log.b("StatusMonitor", "bindDevices is empty");
            return false;
        }

        for (GetDeviceInfoResponse.BindDevice bindDevice : bindDevices) {
            Log.b("StatusMonitor", "bindDevice.getId(): " + bindDevice.getId() +
                    "\nbindDevice.getDeviceName(): " + bindDevice.getDeviceName() +
                    "\nbindDevice.getDeviceId(): " + bindDevice.getDeviceId());

            bindDeviceIds.add(bindDevice.getDeviceId());
        }

        String deviceUMAID = UMAUniqueID.get(Globals.getInstance());
        Log.b("StatusMonitor", "deviceUMAID: " + deviceUMAID);

        // For example, bound IDs [a, b] and local ID b give true; local ID c gives false.
        return bindDeviceIds.contains(deviceUMAID);
    }

    /**
     * Only clears the in-flight flag so that the next checkDeviceStatus call can issue a request.
     */
    private static void recheckAfterDelayFinally() throws Exception {
        Log.b("StatusMonitor", "DoFinally, set IS_INQUIRING to false");
        isInquiring.set(false);
    }

    /**
     * The result is saved before it is emitted, so subscribers that read the preference see the
     * new value.
     */
    private static void onInquirySuccess(Boolean isCMDeviceStatusCorrect) throws Exception {
        Log.b("StatusMonitor", "onSuccess, set IS_CM_DEVICE_STATUS_CORRECT and call SHOW_STATUS_CHANGING_SUBJECT onNext, isCMDeviceStatusCorrect: " + isCMDeviceStatusCorrect);

        PreferenceHelper.setCmDeviceStatusCorrect(isCMDeviceStatusCorrect.booleanValue());
        statusChangingSubject.onNext(isCMDeviceStatusCorrect);
    }

    /**
     * Nothing is saved on failure; subscribers get the default status from PreferenceHelper
     * instead.
     */
    private static void onInquiryError(Throwable throwable) throws Exception {
        Log.b("StatusMonitor", "onError, Something wrong when device's status checking", throwable);
        statusChangingSubject.onNext(PreferenceHelper.getDefaultCmDeviceStatus());
    }

    public static void showReselectStoreAndDevicePrompt(Activity activity) {
        Log.b("StatusMonitor", "Enter showReselectStoreAndDevicePrompt(), activity: " + activity + "\nHangUp.filter(activity):" + HangUp.filter(activity).pass());
        // The compare-and-set shows at most one dialog until isIdling is reset, and it leaves all
        // checks suppressed until then.
        if (HangUp.filter(activity).pass() && isIdling.compareAndSet(false, true)) {
            Log.b("StatusMonitor", "Show ReselectStoreAndDevicePrompt, set IS_IDLING to true");
            new AlertDialog.Builder(activity)
                    .hideTitle()
                    .setMessage(R.string.consultation_reselect_store_prompt)
                    .setPositiveButton(R.string.dialog_Ok, StatusMonitor::onReselectPromptDismissed)
                    .setCancelable(false).show();
        }
    }

    /**
     * isIdling is not cleared here; checks stay blocked until the delay runs out.
     */
    private static void onReselectPromptDismissed(DialogInterface dialog, int which) {
        Log.b("StatusMonitor", "ReselectStoreAndDevicePrompt dialog dismiss");
        // The configured value is taken as minutes and converted to milliseconds, e.g. 5 becomes
        // 300000.
        Globals.postDelayed(
                StatusMonitor::recheckAfterDelay,
                TimeUnit.MINUTES.toMillis(Integer.valueOf(TestConfigHelper.getInstance().getReselectDelayMinutes()).intValue()));
    }

    /**
     * resetIdling must run first, or checkDeviceStatus would return early because isIdling is
     * still true.
     */
    private static void recheckAfterDelay() {
        Log.b("StatusMonitor", "CheckDeviceStatus after postDelayed");
        resetIdling();
        checkDeviceStatus();
    }
}
