/* Stand-in for the maker's social-network library: the community account. There is no sign-in
 * service: the account starts signed out and a sign-in request ends as failed. Only a direct
 * call to saveUserInfo / updateAccount / setAccountInfo (e.g. from a test) signs in. */
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.perfectcorp.model.network.account.UserInfo;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AccountManager {
    private static final String TAG = "AccountManager";

    private static final CopyOnWriteArrayList<AccountListener> accountListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<UserInfoListener> userInfoListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<AccountCallback> callbacks = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<LoginListener> loginListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<AccountInfoListener> accountInfoListeners = new CopyOnWriteArrayList<>();

    private static volatile String token;
    private static volatile UserInfo userInfo;
    private static volatile String locale;

    private AccountManager() {
    }

    /** Told about sign-in results. */
    public interface AccountListener {
        default void onSuccess() {
        }

        default void onFail(int errorCode) {
        }

        default void onLoginSuccess(String token) {
        }

        default void onLoginFailed() {
        }

        /** The user closed the sign-in page without signing in. */
        default void onLoginCanceled() {
        }

        /** The user skipped signing in. */
        default void onSkip() {
        }

        /** The signed-in user's info changed (null when signed out). */
        default void onUserInfoUpdated(UserInfo info) {
        }
    }

    /** Told when the signed-in user's info changes (null when signed out). */
    public interface UserInfoListener {
        void onUserInfoChanged(UserInfo info);
    }

    public interface AccountCallback {
        void onSuccess();

        void onFail(int errorCode);
    }

    public interface AccountTokenCallback {
        default void onSuccess(String token) {
        }

        default void onTokenReceived(String token) {
        }

        default void onTokenFailed() {
        }

        default void onTokenCanceled() {
        }
    }

    public interface TokenCallback {
        void onTokenReceived(String token);

        void onFail();

        void onCancel();
    }

    public interface LoginCallback {
        void onLoginSuccess(String token);

        default void onLoginFailed() {
        }

        /** The user closed the sign-in page without signing in. */
        default void onLoginCancel() {
        }
    }

    public interface AccountInfoCallback {
        void onSuccess();

        void onFailure(int errorCode);
    }

    public interface LoginListener {
        void onUserChanged(UserInfo info);
    }

    public interface AccountInfoListener {
        void onAccountInfoChanged(UserInfo info);
    }

    /** What a sign-in page asks for. */
    public static final class LoginOptions {
        final Activity activity;
        final AccountListener listener;
        final String title;
        final String description;

        LoginOptions(Builder b) {
            activity = b.activity;
            listener = b.listener;
            title = b.title;
            description = b.description;
        }

        public static final class Builder {
            private final Activity activity;
            private final AccountListener listener;
            private String title;
            private String description;

            public Builder(Activity activity, AccountListener listener) {
                this.activity = activity;
                this.listener = listener;
            }

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public LoginOptions build() {
                return new LoginOptions(this);
            }
        }
    }

    // --- state ---

    public static String getAccountToken() {
        return token;
    }

    public static String getAccessToken() {
        return token;
    }

    public static String getAuthToken() {
        return token;
    }

    /** The token, or the empty key used for anonymous queries. */
    public static String getAccountKey() {
        return token != null ? token : "";
    }

    public static String getQueryKey() {
        return getAccountKey();
    }

    public static UserInfo getUserInfo() {
        return userInfo;
    }

    public static UserInfo getAccountInfo() {
        return userInfo;
    }

    public static UserInfo getCurrentUserInfo() {
        return userInfo;
    }

    public static UserInfo getAccount() {
        return userInfo;
    }

    public static Long getUserId() {
        UserInfo info = userInfo;
        return info != null ? info.id : null;
    }

    /** The user id as text; empty while signed out. */
    public static String getAccountId() {
        UserInfo info = userInfo;
        return info != null ? String.valueOf(info.id) : "";
    }

    public static String getAccountName() {
        UserInfo info = userInfo;
        return info != null ? info.displayName : null;
    }

    /** The key with the user id appended, so each user has their own value. */
    public static String getUserScopedKey(String key) {
        return key + "_" + getAccountId();
    }

    /** The user's age; 0 when unknown (signed out or no birthday). */
    public static int getAge(Date now) {
        return 0;
    }

    public static int getUserAge(Date now) {
        return getAge(now);
    }

    /** Days written in the skin diary up to the date; the diary lives on the server, so 0. */
    public static int getDiaryDays(Date date) {
        return 0;
    }

    /** The account region, or the device's country while signed out. */
    public static String getAccountRegion() {
        UserInfo info = userInfo;
        return info != null && info.region != null ? info.region : getCountryCode();
    }

    public static String getCountry() {
        return getAccountRegion();
    }

    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public static boolean isWeChatRegion() {
        return "CN".equalsIgnoreCase(getAccountRegion());
    }

    /** The community locale, e.g. "en_US". */
    public static String getLocale() {
        String value = locale;
        return value != null ? value : Locale.getDefault().toString();
    }

    /** Sets the community locale from a country code. */
    public static void setLocale(String countryCode) {
        locale = new Locale(Locale.getDefault().getLanguage(), countryCode).toString();
    }

    public static void setAppLocale(String countryCode) {
        setLocale(countryCode);
    }

    // --- signing in (only by a direct call) ---

    public static void saveUserInfo(String accountToken, UserInfo info, boolean notify) {
        token = accountToken;
        userInfo = info;
        if (notify) {
            dispatchAccountInfo();
        }
    }

    public static void updateAccount(String accountToken, UserInfo info, boolean notify) {
        saveUserInfo(accountToken, info, notify);
    }

    public static void setAccountInfo(String accountToken, UserInfo info, AccountInfoCallback callback) {
        saveUserInfo(accountToken, info, true);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    /**
     * The same update as a task: once executed, it stores the info (telling the listeners only
     * when notify is set) and reports to the callback on the main thread.
     */
    public static AsyncTask<Void, Void, Void> setAccountInfo(final String accountToken, final UserInfo info,
                                                             final AccountInfoCallback callback, final boolean notify) {
        return new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                saveUserInfo(accountToken, info, notify);
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        };
    }

    /** Tells every listener the current user info. */
    public static void dispatchAccountInfo() {
        UserInfo info = userInfo;
        for (AccountInfoListener l : accountInfoListeners) {
            l.onAccountInfoChanged(info);
        }
        for (UserInfoListener l : userInfoListeners) {
            l.onUserInfoChanged(info);
        }
        for (LoginListener l : loginListeners) {
            l.onUserChanged(info);
        }
        for (AccountListener l : accountListeners) {
            l.onUserInfoUpdated(info);
        }
    }

    // --- sign-in requests: no sign-in service, so they fail ---

    private static void noSignIn(String call) {
        Log.i(TAG, call + ": no sign-in service");
    }

    public static void getAccountToken(Activity activity, AccountTokenCallback callback) {
        getAccountToken(activity, null, callback);
    }

    public static void getAccountToken(Activity activity, String message, AccountTokenCallback callback) {
        String current = token;
        if (current != null) {
            callback.onTokenReceived(current);
            return;
        }
        noSignIn("getAccountToken");
        callback.onTokenFailed();
    }

    public static void requestAccountToken(Activity activity, String message, AccountTokenCallback callback) {
        String current = token;
        if (current != null) {
            callback.onSuccess(current);
            return;
        }
        noSignIn("requestAccountToken");
        callback.onTokenFailed();
    }

    public static void requestAccountToken(Activity activity, String message, TokenCallback callback) {
        String current = token;
        if (current != null) {
            callback.onTokenReceived(current);
            return;
        }
        noSignIn("requestAccountToken");
        callback.onFail();
    }

    public static void requestLogin(Activity activity, String message, LoginCallback callback) {
        String current = token;
        if (current != null) {
            callback.onLoginSuccess(current);
            return;
        }
        noSignIn("requestLogin");
        callback.onLoginFailed();
    }

    public static void requestLogin(LoginOptions options) {
        String current = token;
        if (current != null) {
            options.listener.onLoginSuccess(current);
            return;
        }
        noSignIn("requestLogin");
        options.listener.onLoginFailed();
    }

    // --- listeners ---

    public static void addListener(AccountListener listener) {
        accountListeners.addIfAbsent(listener);
    }

    public static void removeListener(AccountListener listener) {
        accountListeners.remove(listener);
    }

    public static void addListener(UserInfoListener listener) {
        userInfoListeners.addIfAbsent(listener);
    }

    public static void removeListener(UserInfoListener listener) {
        userInfoListeners.remove(listener);
    }

    public static void addUserInfoListener(UserInfoListener listener) {
        addListener(listener);
    }

    public static void removeCallback(AccountCallback callback) {
        callbacks.remove(callback);
    }

    public static void addLoginListener(LoginListener listener) {
        loginListeners.addIfAbsent(listener);
    }

    public static void removeLoginListener(LoginListener listener) {
        loginListeners.remove(listener);
    }

    public static void addAccountInfoChangeListener(AccountInfoListener listener) {
        accountInfoListeners.addIfAbsent(listener);
    }

    public static void removeAccountInfoChangeListener(AccountInfoListener listener) {
        accountInfoListeners.remove(listener);
    }
}
