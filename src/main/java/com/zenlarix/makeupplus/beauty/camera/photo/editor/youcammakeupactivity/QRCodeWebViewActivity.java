/*
 * A web page screen that gives the page a JavaScript object named control. Through its action
 * method the page can ask to show a QR code URL, set a consultant name or go back. The URL and
 * name come from intent extras in onCreate, and an empty pageUrl shows an error dialog that closes
 * the screen. Parameters arrive as JSON, and Gson parses them into small request classes whose
 * target id is passed back in the reply call.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyberlink.beautycircle.utility.js.JsBridge.JsCall;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupconsultation.ConsultationJsBridge;
import com.pf.common.AppContext;
import com.pf.common.annotation.KeepAnnotation;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;

import java.util.concurrent.Callable;

import w.dialogs.AlertDialog;

public class QRCodeWebViewActivity extends WebViewerExActivity {

    private String qrCodeUrl;
    private String consultantName;
    /**
     * Used only to parse the request JSON passed to action.
     */
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private class JsBridge {
        /**
         * Call native action from JavaScript
         */
        @JavascriptInterface
        public void action(final String command, final String paramsJson) {
            // The WebView calls this on its own background thread, not the UI thread.
            Log.d("QRCodeWebViewActivity", "action command " + command + " params " + paramsJson);
            // Commands match case-insensitively. showQRCode and setConsultant are ignored when
            // their intent extra is null or empty, and other commands do nothing.
            if ("showQRCode".equalsIgnoreCase(command) && !TextUtils.isEmpty(qrCodeUrl)) {
                QRCodeWebViewActivity.this.runJsCall(new Callable<JsCall>() {
                    @Override
                    public JsCall call() throws Exception {
                        // The JSON is parsed inside the callable given to runJsCall, so a parse
                        // error surfaces there and not in action.
                        QRCodeWebViewActivity.QrCodeRequest request = gson.fromJson(paramsJson, QrCodeRequest.class);
                        return ConsultationJsBridge.showQrCodeCall(qrCodeUrl, request.targetId);
                    }
                });
            } else if ("setConsultant".equalsIgnoreCase(command) && !TextUtils.isEmpty(consultantName)) {
                QRCodeWebViewActivity.this.runJsCall(new Callable<JsCall>() {
                    @Override
                    public JsCall call() throws Exception {
                        QRCodeWebViewActivity.ConsultantRequest request = gson.fromJson(paramsJson, ConsultantRequest.class);
                        return ConsultationJsBridge.setConsultantCall(request.targetId, consultantName);
                    }
                });
            } else if ("backToPreviousPage".equalsIgnoreCase(command)) {
                // Moves to the UI thread before handling back, wrapped by a PermissionChecker
                // built from this activity.
                AppContext.runOnUiThread(PermissionChecker.wrap(PermissionChecker.of(QRCodeWebViewActivity.this), new Runnable() {
                    @Override
                    public void run() {
                        handleBackPressed();
                    }
                }));
            }
        }
    }

    @KeepAnnotation
    private static final class QrCodeRequest {
        /**
         * Read from the JSON key targetid; it stays empty when the key is absent. photonumber maps
         * to photoNumber, which defaults to 0.
         */
        @SerializedName("targetid")
        private String targetId = "";
        @SerializedName("photonumber")
        private int photoNumber = 0;
    }

    @KeepAnnotation
    private static final class ConsultantRequest {
        @SerializedName("targetid")
        private String targetId = "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            qrCodeUrl = intent.getStringExtra("QR_CODE_URL");
            consultantName = intent.getStringExtra("CONSULTANT_NAME");
        }
        // Checked after super.onCreate. If pageUrl is still empty, an error dialog is shown and
        // its OK button finishes the activity.
        if (TextUtils.isEmpty(pageUrl)) {
            new AlertDialog.AlertDialogBuilder(this).defaultStyle()
                    .message(R.string.bc_dialog_title_error)
                    .positiveButton(R.string.dialog_Ok, (di, i) -> onErrorDialogClosed(di, i))
                    .show();
        }
    }

    private void onErrorDialogClosed(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    protected void configureWebView(WebView webView) {
        super.configureWebView(webView);
        // The page reaches the bridge as window.control.
        webView.addJavascriptInterface(new JsBridge(), "control");
    }

    @Override
    protected boolean handleBackPressed() {
        // Finishes first, then runs the superclass's back handling, and always reports the press
        // as handled.
        finish();
        super.handleBackPressed();
        return true;
    }
}
