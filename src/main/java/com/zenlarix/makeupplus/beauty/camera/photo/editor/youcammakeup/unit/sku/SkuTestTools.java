/*
 * Provides a test dialog for SKU features: a switch that stores whether SKU information is shown,
 * and two links that back up or restore SKU data. Backup wipes and recreates a backup folder under
 * BaseConfigHelper.BASE_FOLDER, exports the live database into it and copies the downloaded sku
 * folder beside it. Restore reverses this: it closes the live database and calls forceRecreate,
 * copies the saved database file over the app's database path, waits for the database future, then
 * replaces the downloaded sku folder. Both run as ListenableFutureTasks on the AsyncTask pool
 * behind a busy session, which the callback closes on success and on failure.
 */
package com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.sku;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.BaseFragmentActivity;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.Globals;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.R;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.database.ymk.DatabaseOpenHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.BaseConfigHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import com.zenlarix.makeupplus.beauty.camera.photo.editor.youcammakeup.unit.BusySession;
import com.pf.common.futures.FutureCallbackAdapter;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.FileHelper;
import com.pf.common.utility.PreferenceStore;
import com.pf.common.utility.ToastUtils;

import java.io.File;
import java.util.concurrent.Callable;

import w.dialogs.BaseDialog;

public class SkuTestTools
{
    /**
     * Preference store that holds the dialog's switch state under KEY_ENABLE_SKU_INFO.
     */
    private static final PreferenceStore logger = new PreferenceStore("SkuTestUnit");

    /**
     * Backup and restore both use this folder; it holds the database export plus an sku subfolder.
     */
    private static final String backupDirectory = BaseConfigHelper.BASE_FOLDER + "sku_backup/";

    static String getBackupDirectory()
    {
        return backupDirectory;
    }

    public static class SkuTestDialog extends BaseDialog
    {
        public SkuTestDialog(Activity activity)
        {
            super(activity, R.layout.dialog_test_sku_features);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setupViews();
        }

        @SuppressLint("SetTextI18n")
        private void setupViews()
        {
            this.findViewById(R.id.close_sku_testing).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    SkuTestDialog.this.dismiss();
                }
            });

            // Each row is an included layout, so its label and switch are found inside it by child
            // ids shared across rows.
            View skuInfoSwitch = this.findViewById(R.id.show_sku_information);
            ((TextView)skuInfoSwitch.findViewById(R.id.bc_selector_left_text)).setText("Show Sku Information");
            CompoundButton showSkuInfoSwitch = (CompoundButton) skuInfoSwitch.findViewById(R.id.item_switch);
            // Defaults to false when the key was never written, so the switch shows the last saved
            // choice each time the dialog is built.
            showSkuInfoSwitch.setChecked(logger.getBoolean("KEY_ENABLE_SKU_INFO", false));
            showSkuInfoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Each toggle is written at once under the same key that was read above.
                    logger.putBoolean("KEY_ENABLE_SKU_INFO", isChecked);
                }
            });

            View skuDataBackupLink = this.findViewById(R.id.backup_data_to_sd);
            ((TextView)skuDataBackupLink.findViewById(R.id.bc_goto_left_text)).setText("Backup Sku Data To SD card");
            skuDataBackupLink.setOnClickListener(backupClickListener);

            View skuDataRestoreLink = this.findViewById(R.id.restore_data_from_sd);
            ((TextView)skuDataRestoreLink.findViewById(R.id.bc_goto_left_text)).setText("Restore Sku Data From SD card");
            skuDataRestoreLink.setOnClickListener(restoreClickListener);
        }

        /**
         * Runs off the UI thread on the AsyncTask pool. The busy session is closed and a toast
         * shown from onSuccess or onFailure.
         */
        private final View.OnClickListener backupClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The busy session is opened on the click, before the task is queued, and stays
                // open until a callback closes it.
                final BusySession busySession = ((BaseFragmentActivity)getActivity()).createDefaultSession();

                ListenableFutureTask<Void> task = ListenableFutureTask.create(new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        String backupDirectory = getBackupDirectory();
                        File backupDirectoryFile = new File(backupDirectory);
                        // The old backup is deleted first so files from an earlier run do not mix
                        // with the new one; mkdirs then recreates the folder and any missing
                        // parents, and its result is not checked.
                        FileHelper.delete(backupDirectoryFile);
                        backupDirectoryFile.mkdirs();

                        DatabaseOpenHelper helper = DatabaseOpenHelper.UnionDatabaseHelper.INSTANCE.getLive();

                        helper.exportDatabase(backupDirectoryFile);

                        // The downloaded SKU files live in an sku folder under the download
                        // folder, and they are copied to an sku folder of the same name in the
                        // backup.
                        File skuDirectoryFile = new File(DownloadFolderHelper.getDownloadFolder(), "sku");

                        FileHelper.copy(skuDirectoryFile, new File(backupDirectoryFile, "sku"));

                        return null;
                    }
                });

                FutureHelper.addCallback(task, new FutureCallbackAdapter<Void>()
                {
                    @Override
                    public void onSuccess(Void aVoid)
                    {
                        ToastUtils.show((CharSequence) "back sku data to sd card");
                        busySession.close();
                    }

                    @Override
                    public void onFailure(Throwable t)
                    {
                        ToastUtils.show((CharSequence) ("backup sku data failed: " + t));
                        busySession.close();
                    }
                });

                // Queuing on AsyncTask.THREAD_POOL_EXECUTOR starts the work, and onClick returns
                // at once.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            }
        };

        /**
         * Runs the reverse of backup on the AsyncTask pool; an exception anywhere, including from
         * the wait on the database future, ends in onFailure, which closes the busy session.
         */
        private final View.OnClickListener restoreClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final BusySession busySession = ((BaseFragmentActivity)getActivity()).createDefaultSession();

                ListenableFutureTask<Void> task = ListenableFutureTask.create(new Callable<Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        String backupDirectory = getBackupDirectory();
                        File backupDirectoryFile = new File(backupDirectory);

                        DatabaseOpenHelper helper = DatabaseOpenHelper.UnionDatabaseHelper.INSTANCE.getLive();
                        // The live helper is closed before its file is overwritten, and
                        // forceRecreate is called before the copy.
                        helper.close();
                        helper.forceRecreate();

                        // Expects the backup folder to hold a file named like the live database
                        // and copies it to the path the context gives for that name.
                        File oldDatabase = new File(backupDirectoryFile, helper.getDatabaseName());
                        File newDatabase = Globals.getContext().getDatabasePath(helper.getDatabaseName());
                        FileHelper.copy(oldDatabase, newDatabase);

                        // Blocks this worker thread until the database future completes, so
                        // success is reported only after that.
                        helper.getDatabaseFuture().get();

                        File skuDirectoryFile = new File(DownloadFolderHelper.getDownloadFolder(), "sku");
                        // Deleting first means SKU files that are not in the backup are not left
                        // behind.
                        FileHelper.delete(skuDirectoryFile);
                        FileHelper.copy(new File(backupDirectoryFile, "sku"), skuDirectoryFile);

                        return null;
                    }
                });

                FutureHelper.addCallback(task, new FutureCallbackAdapter<Void>()
                {
                    @Override
                    public void onSuccess(Void aVoid)
                    {
                        ToastUtils.show((CharSequence) "restore sku data from sd card");
                        busySession.close();
                    }

                    @Override
                    public void onFailure(Throwable t)
                    {
                        ToastUtils.show((CharSequence) ("restore sku data failed: " + t));
                        busySession.close();
                    }
                });

                AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            }
        };
    }
}
