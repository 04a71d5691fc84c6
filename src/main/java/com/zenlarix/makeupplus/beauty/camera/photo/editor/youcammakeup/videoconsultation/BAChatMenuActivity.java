/*
 * Builds its menu in code, then checks the launching intent for a finished call once a user id is
 * known, offering a star rating that is passed to DoNetworkCall.rateWithReport. Both onCreate and
 * onNewIntent send the intent through onCallEnded, so a call ending while the screen is open is
 * rated too. A failed login or a back press opens the launcher and finishes this screen. Rating
 * requests are kept in a CompositeDisposable that onDestroy disposes.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.pf.common.utility.Log;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity.LauncherActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * The beauty adviser's home of the one-to-one service, opened from the launcher's BA tile and
 * after each call the BA takes. It leads to the BA's customers. After a call that ended normally
 * (BAChatMenuActivity_INTENT_KEY_END_CONSULT 0) the BA is asked to rate that call
 * (INTENT_KEY_LAST_CALL_ID).
 */
public class BAChatMenuActivity extends BaseFragmentActivity {
    private static final String TAG = "BAChatMenuActivity";
    /**
     * Holds an int end code: 0 is a normal end, and an intent without this extra has no call to
     * rate.
     */
    private static final String EXTRA_END_CONSULT = "BAChatMenuActivity_INTENT_KEY_END_CONSULT";
    private static final String EXTRA_LAST_CALL_ID = "INTENT_KEY_LAST_CALL_ID";

    /**
     * Only rating requests are added here, so onDestroy can drop any still pending.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu is set before the login check, so it is on screen while login runs.
        setContentView(buildMenu());

        if (AccountManager.getUserId() == null) {
            // The BA side needs the BA's account.
            AccountManager.requestLogin(this, getString(R.string.login_for_one_to_one_service), new AccountManager.LoginCallback() {
                @Override
                public void onLoginSuccess(String token) {
                    // The rating is offered only after login, because rateCall sends
                    // AccountManager.getUserId().
                    onCallEnded(getIntent());
                }

                @Override
                public void onLoginFailed() {
                    goToLauncher();
                }
            });
        } else {
            onCallEnded(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // From now on getIntent returns this intent, and onCallEnded removes its end extra.
        setIntent(intent);
        onCallEnded(intent);
    }

    private View buildMenu() {
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        // dp scales by display density; at a density of 2.0, 24 dp gives 48 px of padding.
        final int padding = dp(24);
        root.setPadding(padding, padding, padding, padding);

        final TextView title = new TextView(this);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setText(R.string.beauty_advisor_one_on_one);
        root.addView(title, wideParams());

        final Button customers = new Button(this);
        customers.setText(R.string.consultation_customer_list);
        // Opens the customer list on top of this screen, which stays open underneath.
        customers.setOnClickListener(v -> startActivity(new Intent(this, CustomerListActivity.class)));
        root.addView(customers, wideParams());
        return root;
    }

    private LinearLayout.LayoutParams wideParams() {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(12);
        return params;
    }

    private int dp(int value) {
        // applyDimension multiplies by density and Math.round rounds it; at 1.5, 12 dp gives 18
        // px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }

    /** Only a call that ended normally is rated; the extra is used up so it is asked once. */
    private void onCallEnded(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_END_CONSULT)) {
            return;
        }
        // -1 is the fallback when the extra holds no int, so it never counts as a normal end.
        final int endCode = intent.getIntExtra(EXTRA_END_CONSULT, -1);
        final String callId = intent.getStringExtra(EXTRA_LAST_CALL_ID);
        // Removed before the end code is checked, so an abnormal end or an empty call id also
        // clears it, and a redelivered intent then stops at the hasExtra test.
        intent.removeExtra(EXTRA_END_CONSULT);
        if (endCode == 0 && !TextUtils.isEmpty(callId)) {
            showRateDialog(callId);
        }
    }

    private void showRateDialog(final String callId) {
        final RatingBar ratingBar = new RatingBar(this);
        ratingBar.setNumStars(5);
        // Whole stars from 1 to 5; a bar the user never touched reads 0.
        ratingBar.setStepSize(1f);
        final LinearLayout holder = new LinearLayout(this);
        holder.setGravity(Gravity.CENTER);
        holder.addView(ratingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        new AlertDialog.Builder(this)
                .setTitle(R.string.your_rating)
                .setMessage(R.string.rating_prompt)
                .setView(holder)
                .setNegativeButton(R.string.common_Cancel, null)
                .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> {
                    // Rounding turns the float rating into whole stars; 0 means no star was
                    // picked, so nothing is sent.
                    final int stars = Math.round(ratingBar.getRating());
                    if (stars > 0) {
                        rateCall(callId, stars);
                    }
                })
                .show();
    }

    private void rateCall(String callId, int stars) {
        // The call is rated as a "1on1_call" under the current user, and results come back on the
        // main thread so the Toast can be shown.
        disposables.add(DoNetworkCall.rateWithReport(false, null, null, "1on1_call", callId, stars, null,
                null, AccountManager.getUserId(), "")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> Log.d(TAG, "call " + callId + " rated " + stars),
                        error -> {
                            Log.e(TAG, "rate call " + callId + " failed", error);
                            // A failed request is logged and reported once; it is not retried.
                            Toast.makeText(this, R.string.network_not_available, Toast.LENGTH_SHORT).show();
                        }));
    }

    @Override
    public void onBackPressed() {
        // Back always opens the launcher and finishes this screen instead of the default back
        // behaviour.
        goToLauncher();
    }

    private void goToLauncher() {
        // Uses the application context and adds no intent flags.
        startActivity(new Intent(getApplicationContext(), LauncherActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Disposing before super stops pending rating callbacks from touching a destroyed
        // activity.
        disposables.dispose();
        super.onDestroy();
    }
}
