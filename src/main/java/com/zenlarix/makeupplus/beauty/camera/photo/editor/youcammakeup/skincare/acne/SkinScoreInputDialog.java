/*
 * Lets the user edit the numbers of a SkinCare.SkinAnalysisReport. The fields are filled from the
 * report in onCreate, and values are written back into the same report object only after saving
 * validates. Each of the five scores must be a whole number from 0 to 100, every bad score field
 * shows its own error, and skin age only has to parse. The report is left untouched unless every
 * check passes.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.skincare.acne;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.pf.makeupcam.camera.SkinCare;

import w.dialogs.BaseDialog;

public final class SkinScoreInputDialog extends BaseDialog {

    private final SkinCare.SkinAnalysisReport report;
    private EditText skinAgeInput;
    private EditText skinSpotInput;
    private EditText skinWrinkleInput;
    private EditText skinTextureInput;
    private EditText skinDarkCircleInput;
    private EditText skinAllInput;

    public SkinScoreInputDialog(Activity context, SkinCare.SkinAnalysisReport report) {
        super(context, R.layout.dialog_skin_care_score_input);

        this.report = report;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindViews();
        fillInputs();
    }

    private void bindViews() {
        skinAgeInput = (EditText) findViewById(R.id.skinAgeEditText);
        skinAllInput = (EditText) findViewById(R.id.skinAllEditText);
        skinSpotInput = (EditText) findViewById(R.id.skinSpotEditText);
        skinWrinkleInput = (EditText) findViewById(R.id.skinWrinkleEditText);
        skinTextureInput = (EditText) findViewById(R.id.skinTextureEditText);
        skinDarkCircleInput = (EditText) findViewById(R.id.skinDarkCircleEditText);

        // The save button is the only path that writes to the report; closing the dialog any other
        // way discards the edits.
        findViewById(R.id.saveButton).setOnClickListener(this::onSaveClicked);
    }

    private void fillInputs() {
        skinAgeInput.setText(String.valueOf(report.skin_age));
        skinAllInput.setText(String.valueOf(report.total_score));
        skinSpotInput.setText(String.valueOf(report.spot_report));
        skinWrinkleInput.setText(String.valueOf(report.wrinkle_report));
        skinTextureInput.setText(String.valueOf(report.texture_report));
        skinDarkCircleInput.setText(String.valueOf(report.dark_circle_report));
    }

    private void onSaveClicked(View view) {
        boolean isOK = true;
        // Every score is checked even after one fails, so all bad fields get their errors in one
        // press. "abc" maps to -1 and "101" is rejected; "0" and "100" pass.
        int allScore = parseScore(skinAllInput);
        if (isOutOfRange(allScore)) {
            skinAllInput.setError("Range is NOT in 0~100.");
            isOK = false;
        }
        int spotScore = parseScore(skinSpotInput);
        if (isOutOfRange(spotScore)) {
            skinSpotInput.setError("Range is NOT in 0~100.");
            isOK = false;
        }
        int wrinkleScore = parseScore(skinWrinkleInput);
        if (isOutOfRange(wrinkleScore)) {
            skinWrinkleInput.setError("Range is NOT in 0~100.");
            isOK = false;
        }
        int textureScore = parseScore(skinTextureInput);
        if (isOutOfRange(textureScore)) {
            skinTextureInput.setError("Range is NOT in 0~100.");
            isOK = false;
        }
        int darkCircleScore = parseScore(skinDarkCircleInput);
        if (isOutOfRange(darkCircleScore)) {
            skinDarkCircleInput.setError("Range is NOT in 0~100.");
            isOK = false;
        }

        if (isOK) {
            int skinAge;
            // Skin age is parsed only after all scores pass, and it is checked for being a whole
            // number but not for a range.
            try {
                skinAge = Integer.parseInt(skinAgeInput.getText().toString());
            } catch (NumberFormatException e) {
                skinAgeInput.setError("Not a number.");
                return;
            }
            // All six fields are written together just before the dialog is dismissed, so the
            // report never holds a partial update.
            report.skin_age = skinAge;
            report.total_score = allScore;
            report.spot_report = spotScore;
            report.wrinkle_report = wrinkleScore;
            report.texture_report = textureScore;
            report.dark_circle_report = darkCircleScore;
            dismiss();
        }
    }

    private static boolean isOutOfRange(int score) {
        // Both bounds are inclusive, so 0 and 100 are valid scores.
        return score < 0 || score > 100;
    }

    /**
     * Returns -1 when the text is not a whole number, so the range check rejects it.
     */
    private static int parseScore(EditText input) {
        // Integer.parseInt rejects empty text and decimals such as "7.5", and both fall back to
        // -1.
        try {
            return Integer.parseInt(input.getText().toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
