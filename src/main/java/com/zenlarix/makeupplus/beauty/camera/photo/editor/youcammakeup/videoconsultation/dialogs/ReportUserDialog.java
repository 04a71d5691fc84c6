/*
 * Shows a non-cancelable dialog where the user picks one reason for reporting another user, sends
 * a rating-with-report request, and then hands control back through a success callback. The
 * Builder collects the request parameters and callbacks, and build passes it whole into the
 * private constructor, which copies everything into final fields. Radio buttons are generated from
 * the ReportReason values, and checking one stores the matching constant in selectedReason. Both
 * buttons lead into uploadReport, whose Rx chain uploads the returned feedback, records any
 * failure in reportFailed, and ends in onReported, which dismisses the dialog and runs the
 * callback either at once or after a confirmation alert.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.videoconsultation.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.network.FeedbackUploader;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.VideoConsultationUtility;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;

import w.dialogs.AlertDialog;
import w.dialogs.BaseDialog;

/**
 * A dialog with all possible reasons below for reporting a user:
 * <ol>
 *     <li>This user is underage</li>
 *     <li>This user is abusive or harmful</li>
 *     <li>This user is sexually harassing me</li>
 *     <li>This user is making spam calls</li>
 *     <li>None of the above match</li>
 * </ol>
 *
 */
public class ReportUserDialog extends BaseDialog {
    /**
     * Takes the fixed request parameters through the constructor and the optional name, callback
     * and force flag through chained package-private setters. onSuccess is run on every exit from
     * the dialog, so callers set it before build.
     */
    public static class Builder {
        public Builder(Activity activity, String apiKey, String apiSecret, int sourceType, String sourceId,
                       int sourceLevel, String sourceName, FeedbackUploader feedbackUploader, String reportedUserId) {
            this.activity = activity;
            this.apiKey = apiKey;
            this.apiSecret = apiSecret;
            this.sourceType = sourceType;
            this.sourceId = sourceId;
            this.sourceLevel = sourceLevel;
            this.sourceName = sourceName;
            this.feedbackUploader = feedbackUploader;
            this.reportedUserId = reportedUserId;
            forceReport = false;
            // The layout has no setter, and forceReport stays false unless setForceReport changes
            // it.
            layoutId = R.layout.dialog_ba_reports_user_page;
        }

        private final Activity activity;
        private final int layoutId;
        private Runnable onSuccess;

        private final String apiKey;
        private final String apiSecret;
        private final int sourceType;
        private final String sourceId;
        private final int sourceLevel;
        private final String sourceName;
        private final FeedbackUploader feedbackUploader;
        private final String reportedUserId;
        private String reportedUserName;
        private boolean forceReport;

        Builder setOnSuccess(Runnable onSuccess) {
            this.onSuccess = onSuccess;
            return this;
        }

        Builder setReportedUserName(String name) {
            this.reportedUserName = name;
            return this;
        }

        /**
         * Passed unchanged as the first argument of DoNetworkCall.rateWithReport.
         */
        Builder setForceReport(boolean value) {
            this.forceReport = value;
            return this;
        }

        public ReportUserDialog build() {
            return new ReportUserDialog(this);
        }

        /**
         * The dialog is returned so the caller can keep a reference to it or dismiss it later.
         */
        public ReportUserDialog buildAndShow() {
            ReportUserDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
    /**
     * Log tag shared by the VideoConsultationLog and Log calls below.
     */
    private final String tag = "ReportUserDialog";

    private final Runnable onReported;
    private final Activity activity;

    private final String apiKey;
    private final String apiSecret;
    private final int sourceType;
    private final String sourceId;
    private final int sourceLevel;
    private final String sourceName;
    private final FeedbackUploader feedbackUploader;
    private final String reportedUserId;
    private final String reportedUserName;
    private final boolean forceReport;

    private View reportButton;
    /**
     * Null until a radio is checked. submitWithoutReason sets it to NONE_MATCH before a cancel
     * upload, so onReported can read its name.
     */
    private ReportReason selectedReason;
    /**
     * Set by onRateError before doFinally runs closeAndFinish, so onReported sees the failure in
     * the same pass.
     */
    private boolean reportFailed;

    private ReportUserDialog(Builder builder) {
        super(builder.activity, builder.layoutId);

        this.activity = builder.activity;
        // Both exit paths end here, so dismissal happens before any confirmation is shown. A
        // cancel sends an empty user id and leaves selectedReason as NONE_MATCH, whose name is
        // empty, so it goes straight to onSuccess. Only a real report that went through shows the
        // confirmation alert, and onSuccess then waits for its OK button.
        this.onReported = new Runnable() {
            public void run() {
                dismiss();
                if (reportFailed || TextUtils.isEmpty(reportedUserId) || TextUtils.isEmpty(selectedReason.name)) {
                    builder.onSuccess.run();
                }
                else {
                    new AlertDialog.Builder(activity)
                            .setTitle(String.format(ResourceUtils.getString(R.string.you_have_reported_someone), reportedUserName))
                            .setMessage(R.string.this_user_will_no_longer_be_able_to_make_calls)
                            .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> builder.onSuccess.run())
                            .setCancelable(false)
                            .show();
                }
            }
        };

        this.apiKey = builder.apiKey;
        this.apiSecret = builder.apiSecret;
        this.sourceType = builder.sourceType;
        this.sourceId = builder.sourceId;
        this.sourceLevel = builder.sourceLevel;
        this.sourceName = builder.sourceName;
        this.feedbackUploader = builder.feedbackUploader;
        this.reportedUserId = builder.reportedUserId;
        this.reportedUserName = builder.reportedUserName;
        this.forceReport = builder.forceReport;

        // With cancel disabled, the report and cancel buttons are the only ways to close the
        // dialog, and both go through uploadReport and onReported.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        reportButton = findViewById(R.id.btnReport);
        View cancelButton = findViewById(R.id.btnCancel);
        TextView name = (TextView)findViewById(R.id.reportName);
        // The reported user's name fills the placeholder in the heading string.
        name.setText(String.format(ResourceUtils.getString(R.string.bc_me_report_someone), reportedUserName));
        reportButton.setOnClickListener(this::onReportClicked);
        cancelButton.setOnClickListener(this::onCancelClicked);
        setupReasonRadios();
    }

    private void onReportClicked(View view) {
        // Sends the reported user's id with the machine name of the chosen reason, such as "Spam",
        // rather than the displayed message.
        uploadReport(reportedUserId, selectedReason.name);
    }

    private void onCancelClicked(View view) {
        submitWithoutReason();
    }

    /**
     * Cancelling still sends a rating request, only with an empty user id and reason.
     */
    private void submitWithoutReason() {
        selectedReason = ReportReason.NONE_MATCH;
        uploadReport("", "");
    }

    private void uploadReport(String userId, String reason) {
        // The busy indicator stays up for the whole request. closeAndFinish closes it in doFinally
        // whether the chain completes or fails.
        final BusySession busySession = new BaseFragmentActivity.Support(activity).createSession(0L, 0);
        // Errors from rateWithReport or from the feedback upload both reach onRateError. observeOn
        // moves the terminal callbacks and doFinally onto the main thread, where onReported
        // touches the dialog and alert. In RxJava 2, doFinally runs after the subscriber's
        // callback, so reportFailed is already set when onReported reads it.
        DoNetworkCall.rateWithReport(forceReport, apiKey, apiSecret, sourceType, sourceId, sourceLevel, sourceName, feedbackUploader, userId, reason)
                .flatMapCompletable(this::handleRateResponse)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> closeAndFinish(busySession))
                .subscribe(this::onFeedbackUploaded, this::onRateError);
    }

    /**
     * A non-null response chains the upload of its feedback, which completes when the uploader's
     * Single succeeds. A null response completes at once with nothing uploaded.
     */
    private CompletableSource handleRateResponse(DoNetworkCall.RateResponse response) throws Exception {
        if (response != null) {
            VideoConsultationUtility.VideoConsultationLog.log(tag, "rate with report success, isSuccess: " + response.isSuccess() + ", feedback: " + response.getFeedback());
            return Completable.fromSingle(feedbackUploader.upload(response.getFeedback()));
        }
        VideoConsultationUtility.VideoConsultationLog.log(tag, "rate with report success, but result is null");
        return Completable.complete();
    }

    /**
     * Runs once per upload, after either outcome.
     */
    private void closeAndFinish(BusySession session) throws Exception {
        session.close();
        onReported.run();
    }

    /**
     * Only marks the failure and logs it. onReported then skips the confirmation and runs
     * onSuccess directly.
     */
    private void onRateError(Throwable taskError) throws Exception {
        reportFailed = true;
        VideoConsultationUtility.VideoConsultationLog.log(tag, "something wrong when rate with report, taskError: " + taskError);
    }

    private void onFeedbackUploaded() throws Exception {
        VideoConsultationUtility.VideoConsultationLog.log(tag, "uploadFeedbackFile completes");
    }

    private void setupReasonRadios() {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        // A pixel value used as the margin on all four sides of each radio.
        int dp16 = (int) activity.getResources().getDimension(R.dimen.t16dp);
        // Only entries with a non-empty name get a radio, so NONE_MATCH is left out. That adds
        // four radios, each followed by a one-dp divider line.
        for (ReportReason reason : ReportReason.values()) {
            final RadioButton reasonRadio = new RadioButton(activity);
            if (!TextUtils.isEmpty(reason.name)) {
                reasonRadio.setText(reason.message);
                // The default circle is removed, and the selector drawable on the right edge shows
                // the checked state instead.
                reasonRadio.setButtonDrawable(null);
                reasonRadio.setBackgroundColor(ResourceUtils.getColor(R.color.transparent));
                reasonRadio.setCompoundDrawablesWithIntrinsicBounds(null, null, ResourceUtils.getDrawable(R.drawable.ono_on_one_report_radio_selector), null);
                // Radios made in code have no id. RadioGroup gives each child a generated one when
                // it is added, and checkRadioOnClick depends on that id.
                reasonRadio.setOnClickListener(ReportUserDialog::checkRadioOnClick);
                // getDimension already returns pixels, so the unit is PX to avoid scaling the size
                // twice.
                reasonRadio.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.t14dp));
                final RadioGroup.LayoutParams radioLayout = new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                radioLayout.setMargins(dp16, dp16, dp16, dp16);
                radioGroup.addView(reasonRadio, radioLayout);

                View separator = new View(activity);
                separator.setBackgroundColor(ResourceUtils.getColor(R.color.main_top_divider_line_color));
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, (int) activity.getResources().getDimension(R.dimen.t1dp));
                radioGroup.addView(separator, params);
            }
        }
        radioGroup.setOnCheckedChangeListener(this::onReasonChecked);
    }

    /**
     * Works only from the clicked view, whose parent must be the RadioGroup it was added to.
     */
    private static void checkRadioOnClick(View view) {
        final RadioGroup parent = (RadioGroup) view.getParent();
        parent.check(view.getId());
    }

    private void onReasonChecked(RadioGroup group, int checkedId) {
        // Checking any radio enables reporting.
        reportButton.setEnabled(true);
        // The reason is found by comparing the radio's text with each message. Text and enum stay
        // in step only while both come from the same string resources.
        selectedReason = ReportReason.fromMessage(((RadioButton)findViewById(checkedId)).getText().toString());
        Log.debug(tag, "onCheckedChanged, checkedId: " + checkedId + ", name: " + selectedReason.name);
    }

    public enum ReportReason {
        /**
         * Each message is read from resources once, when the enum class is first initialized. name
         * is the value sent to the server.
         */
        UNDERAGE("Underage", ResourceUtils.getString(R.string.this_user_is_underage)),
        ABUSIVE("Abusive", ResourceUtils.getString(R.string.this_user_is_abusive_or_harmful)),
        HARASSING("SexualHarassment", ResourceUtils.getString(R.string.this_user_is_sexually_harassing_me)),
        SPAM("Spam", ResourceUtils.getString(R.string.this_user_is_making_spam_calls)),
        /**
         * Has no text, so it never gets a radio. It stands for cancel and for text that matches no
         * other message.
         */
        NONE_MATCH("", "");

        public final String name;
        public final String message;

        ReportReason(String name, String message) {
            this.name = name;
            this.message = message;
        }

        /**
         * Returns the first constant, in declaration order, whose message equals the text. For
         * example, the SPAM message gives SPAM, and text that no constant's message matches gives
         * NONE_MATCH.
         */
        public static ReportReason fromMessage(String message) {
            for (ReportReason reason : values()) {
                if (reason.message.equals(message)) {
                    return reason;
                }
            }
            return NONE_MATCH;
        }
    }
}
