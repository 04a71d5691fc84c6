/*
 * Performs the app-wide network setup once, through a lazily created singleton, and reacts to the
 * result of the init request. Construction initializes NetworkTaskManager with the test config's
 * task settings and registers a callback on the init future from NetworkSchedulers. On success the
 * callback reads the init response from YMKInitDomainHandler and feeds it into the new-badge
 * state, quick-launch preferences, client info, rule notifications and consultation migration. On
 * failure it only updates the migration with fallback values. Badge listeners sit in a
 * synchronized list, and the badge state is built on first use.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager;

import android.os.Environment;

import com.cyberlink.beautycircle.utility.ClientInfoHelper;
import com.google.common.util.concurrent.FutureCallback;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.debug.DebugTrace;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BaseConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.TestConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.requests.AppUpdateRequests;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.response.InitResponse;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.state.NewBadgeState;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationModeUnit;
import com.perfectcorp.rulenotification.RuleNotificationManager;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.futures.FutureHelper;
import com.pf.common.network.NetworkTaskManager;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NetworkManager {
    private static final Object LOCK = new Object();

    private final List<ChangeListener> listeners;

    /**
     * The holder class is initialized on the first call, so the constructor and its callback
     * registration run then, and the JVM's class-initialization lock builds one instance even
     * under concurrent first calls.
     */
    public static NetworkManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public interface ChangeListener {
        void onNewBadgeChanged();
    }

    private static final class InstanceHolder {
        static final NetworkManager INSTANCE = new NetworkManager();
    }

    private NetworkManager() {
        DebugTrace.TraceSection traceSection = DebugTrace.begin("NetworkManager",
                " - construct NetworkManager");
        NetworkTaskManager.init(TestConfigHelper.getInstance().getNetworkTaskConfig());
        listeners = new ArrayList<>();

        DebugTrace.TraceSection initSection = DebugTrace.begin("NetworkManager", " - init (background thread)");
        initNetwork();
        initSection.close();
        traceSection.close();
    }

    private FutureCallback<String> initCallback;

    private void initNetwork() {
        initCallback = new FutureCallbackAdapter<String>() {
            InitResponse responseInfo;

            @Override
            public void onSuccess(String s) {
                // The response comes from YMKInitDomainHandler; the future's string value is
                // ignored here.
                responseInfo = YMKInitDomainHandler.getInitResponse();
                DebugTrace.TraceSection traceSection = DebugTrace.begin("NetworkManager",
                        " - init"
                                + " - InitTask"
                                + " - onSuccess"
                                + " - SettingHelper.setDefaultCountryForNewUser");
                traceSection.close();

                traceSection = DebugTrace.begin("NetworkManager",
                        " - init"
                                + " - InitTask"
                                + " - onSuccess"
                                + " - mNewBadgeState.updateServerValue");
                getNewBadgeState().updateServerValue(responseInfo);
                traceSection.close();

                QuickLaunchPreferenceHelper.setQuickLaunchConfig(responseInfo.getQuickLaunchConfig());

                // Both helpers read the responseInfo field set above, so they must run after it.
                reportDeviceInfo();
                scheduleRuleNotification();

                try {
                    long serverUnlockTime = ConsultationModeUnit.dateFormat.parse(responseInfo.getConsultationInfo().unlockTime).getTime();
                    // The unlock time is stored before the migration date is parsed, so if only
                    // the migration date fails, the catch block's getServerUnlockTime reads back
                    // this new value.
                    QuickLaunchPreferenceHelper.setServerUnlockTime(serverUnlockTime);
                    ConsultationModeUnit.updateMigration(System.currentTimeMillis(),
                            ConsultationModeUnit.dateFormat.parse(responseInfo.getMigrationDate()).getTime(), serverUnlockTime);
                } catch (Throwable t) {
                    Log.e("NetworkManager", "" + t);
                    ConsultationModeUnit.updateMigration(System.currentTimeMillis(), 0, QuickLaunchPreferenceHelper.getServerUnlockTime());
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Clears the response and applies the same fallback as the catch block in
                // onSuccess.
                responseInfo = null;
                ConsultationModeUnit.updateMigration(System.currentTimeMillis(), 0, QuickLaunchPreferenceHelper.getServerUnlockTime());
            }

            void reportDeviceInfo() {
                // Any exception here, for example from a null responseInfo, is only logged as a
                // warning, so onSuccess goes on. String.valueOf yields the strings 1.0, 38.0 and
                // 4.0.
                try {
                    com.cyberlink.beautycircle.model.ClientInfo.Builder clientInfo = new com.cyberlink.beautycircle.model.ClientInfo.Builder()
                            .downloadPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())
                            .apiDomain(YMKNetworkAPI.getApiDomain())
                            .heDomain(responseInfo.getHeServerDomain())
                            .versionName(String.valueOf(1.0))
                            .versionCode(String.valueOf(38.0))
                            .apiVersion(String.valueOf(4.0F));

                    ClientInfoHelper.setClientInfo(clientInfo.build());
                } catch (Exception e) {
                    Log.warn("NetworkManager", e);
                }
            }

            void scheduleRuleNotification() {
                // requires both flag bits 1 and 4
                if ((Globals.featureFlags & 5) != 5) {
                    return;
                }
                if (null != responseInfo) {
                    RuleNotificationManager.init(responseInfo.getRuleNotificationUrl(),
                            responseInfo.getRuleNotificationVersion());
                }
                // The last update time is read before subscribing and captured for the request.
                // With no scheduler given, fromRunnable runs the update during subscribe, on the
                // thread executing this callback.
                final long ruleTime = RuleNotificationManager.getLastUpdateTime();
                io.reactivex.Completable.fromRunnable((Runnable) () -> {
                    RuleNotificationManager.update(AppUpdateRequests.appUpdateRequest(ruleTime));
                }).subscribe(com.pf.common.rx.RxHelper.defaultObserver());
            }
        };
        FutureHelper.addCallback(NetworkSchedulers.getInstance().getInitFuture(), initCallback);
    }

    /**
     * A listener equal to one already held is ignored, so each is called at most once per
     * notification.
     */
    public synchronized void addListener(ChangeListener listener) {
        if (! listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(ChangeListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Callbacks run while this monitor is held, so add and remove calls from other threads wait. A
     * callback that adds or removes a listener on this same thread changes the list mid-loop and
     * can throw ConcurrentModificationException.
     */
    public synchronized void notifyListeners() {
        for (ChangeListener listener : listeners) {
            listener.onNewBadgeChanged();
        }
    }

    /**
     * volatile, so the unlocked first read in getNewBadgeState sees a fully built object.
     */
    private volatile NewBadgeState newBadgeState;

    public NewBadgeState getNewBadgeState() {
        if (newBadgeState == null) {
            synchronized (LOCK) {
                if (newBadgeState == null) {
                    newBadgeState = new NewBadgeState(this);
                }
            }
        }
        return newBadgeState;
    }

    /** Items kept in memory for the session, by name (e.g. the SKU-to-item map of the makeup tree). */
    private final Map<String, Object> itemCache = new ConcurrentHashMap<>();

    /**
     * Returns the live map, not a copy; ConcurrentHashMap rejects null keys and values.
     */
    public Map<String, Object> getItemCache() {
        return itemCache;
    }

    /**
     * Both paths are fixed at class initialization by appending a file name to SDCardDownloadPath
     * as it stands then.
     */
    public static final String REG_ID_FILE = BaseConfigHelper.SDCardDownloadPath + "regid.txt";
    public static final String BAIDU_ID_FILE = BaseConfigHelper.SDCardDownloadPath + "BaiduID.txt";
}
