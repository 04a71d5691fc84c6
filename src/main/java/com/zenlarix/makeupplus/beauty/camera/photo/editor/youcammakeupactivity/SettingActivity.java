/*
 * Builds the settings page from a layout and binds each row to the page it opens. The
 * photo-quality row opens a single-choice dialog instead, and the feedback row uses the inherited
 * feedbackListener. populateMainLists binds the rows and keeps the photo-quality row's text view,
 * and bindBottomButtons writes the saved quality's name into it. Choosing a quality saves it and
 * runs bindBottomButtons again, so the row shows the new choice.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeupactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.preference.PreferenceHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.setting.PhotoQuality;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.utility.ViewRowBinder;

import java.util.List;

/**
 * The settings page: photo quality, country, notifications, privacy, about and feedback.
 */
public class SettingActivity extends SettingBaseActivity {
    private TextView photoQualityText;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected String getPageTag() {
        return "settingActivity";
    }

    @Override
    protected void populateMainLists() {
        // The text view returned for this row is kept so the current quality's name can be written
        // into it later.
        photoQualityText = ViewRowBinder.bindGotoRow(findViewById(R.id.btn_photo_quality), R.string.setting_photo_quality, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePhotoQuality();
            }
        });
        ViewRowBinder.bindGotoRow(findViewById(R.id.btn_change_country), R.string.setting_countries, startOnClick(CountryPickerActivity.class));
        ViewRowBinder.bindGotoRow(findViewById(R.id.btn_notifications), R.string.setting_notifications, startOnClick(NotificationSettingsActivity.class));
        ViewRowBinder.bindGotoRow(findViewById(R.id.btn_privacy), R.string.setting_privacy, startOnClick(PrivacySettingsActivity.class));
        ViewRowBinder.bindGotoRow(findViewById(R.id.btn_about), R.string.setting_about, startOnClick(AboutActivity.class));
        ViewRowBinder.bindGotoRow(findViewById(R.id.btn_send_feedback), R.string.setting_feedback, feedbackListener);
    }

    @Override
    protected void bindBottomButtons() {
        super.bindBottomButtons();
        // The field stays null until populateMainLists has bound the row, so the label is skipped
        // if this runs first.
        if (photoQualityText != null) {
            photoQualityText.setText(PreferenceHelper.getPhotoQuality().getNameResId());
        }
    }

    /**
     * Each call makes a listener that starts the given page from the application context on every
     * tap.
     */
    private View.OnClickListener startOnClick(final Class<?> page) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), page));
            }
        };
    }

    /** The qualities this device supports, the current one checked. */
    private void choosePhotoQuality() {
        // Names are built in the same order as the supported list, so a dialog index maps straight
        // back to a quality.
        final List<PhotoQuality> qualities = PhotoQuality.supportedValues();
        final CharSequence[] names = new CharSequence[qualities.size()];
        for (int i = 0; i < names.length; ++i) {
            names[i] = getString(qualities.get(i).getNameResId());
        }
        // The checked item comes from indexOf, so a saved quality that is not among the supported
        // ones gives -1 and nothing is checked; Cancel has no listener and only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.setting_photo_quality)
                .setSingleChoiceItems(names, qualities.indexOf(PreferenceHelper.getPhotoQuality()), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For example, tapping index 2 stores qualities.get(2), and the
                        // bindBottomButtons call then shows its name on the row.
                        PreferenceHelper.setPhotoQuality(qualities.get(which));
                        bindBottomButtons();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_Cancel, null)
                .show();
    }
}
