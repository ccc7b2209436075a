/*
 * Runs a firmware upgrade behind a progress dialog and counts down to confirming it automatically.
 * upgradeFirmware opens an UpgradeDialog for the given path. The dialog's first onResume starts an
 * UpgradeTask on the thread pool, and that task passes (operation, value) pairs to the UI thread.
 * There they move the progress bar, enable the confirm button, or start a TimeoutTask. The
 * TimeoutTask shows the remaining seconds on the confirm button and, once it reaches zero, runs
 * the confirm action and dismisses the dialog. The static native methods take an object, a file
 * handle and a path, command or package type.
 */
package com.mellaro.shared.configuration;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.mellaro.shared.dialog.ProgressDialog;

import java.io.File;

public class PackageManager {
    public static final String MIN_VERSION = "4.4.14.10100";
    /**
     * Set on the first instance() call and kept for the life of the process; the constructor is
     * private, so instance() is the only way to get one.
     */
    private static PackageManager _instance = null;

    private static native int doUpgrade(Object obj, int fileHandle, String path);

    private static native int executeCommand(Object obj, int fileHandle, String cmd);

    private static native int installPackage(Object obj, int fileHandle, String path, String type);

    public static PackageManager instance() {
        if (_instance == null) {
            _instance = new PackageManager();
        }
        return _instance;
    }

    private PackageManager() {
    }

    public void executeCommand(String command) {
    }

    public void installPackage(String path, String type) {
    }

    /**
     * Without force, a path that doesn't exist returns without showing anything; with force, the
     * dialog opens even for a missing file.
     */
    public void upgradeFirmware(FragmentManager fm, String path, boolean force) {
        File file = new File(path);
        if (!file.exists() && !force) {
            return;
        }
        UpgradeDialog dialog = new UpgradeDialog();
        dialog.filename = path;
        dialog.show(fm, "Upgrade");
    }

    /**
     * The caller sets filename before show. timeout is written by UpgradeTask's operation 4 and
     * read by TimeoutTask, and useBuiltinFW starts false.
     */
    public static class UpgradeDialog extends ProgressDialog {
        public String filename;
        public int timeout;
        public boolean useBuiltinFW = false;
        private boolean upgradeStarted = false;

        @Override
        protected View initContentView(LayoutInflater inflater) {
            return super.initContentView(inflater);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Only the first resume starts the UpgradeTask; the dialog coming back to the
            // foreground leaves the running one alone.
            if (!upgradeStarted) {
                upgradeStarted = true;
                new UpgradeTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        private class UpgradeTask extends AsyncTask<Void, Integer, Boolean> {
            private UpgradeTask() {
            }

            /**
             * Called from the background thread; publishProgress hands the (operation, progress)
             * pair to onProgressUpdate on the UI thread.
             */
            public void updateProgress(int operation, int progress) {
                publishProgress(operation, progress);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // values[0] is the operation code and values[1] its value. Codes 1 and 3 both set
                // the progress bar, 2 enables the confirm button, and 4 uses the value as a
                // countdown in seconds; any other code changes nothing.
                int operation = values[0];
                int progress = values[1];
                if (operation == 1) {
                    UpgradeDialog.this.dlg_progress.setProgress(progress);
                }
                if (operation == 2) {
                    UpgradeDialog.this.dlg_confirm.setEnabled(true);
                }
                if (operation == 3) {
                    UpgradeDialog.this.dlg_progress.setProgress(progress);
                }
                if (operation == 4) {
                    // timeout has to be stored before the TimeoutTask starts, because its loop
                    // reads this field.
                    UpgradeDialog.this.timeout = progress;
                    new TimeoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            protected Boolean doInBackground(Void... values) {
                return null;
            }
        }

        private class TimeoutTask extends AsyncTask<Void, Integer, Void> {
            private TimeoutTask() {
            }

            @Override
            protected Void doInBackground(Void... values) {
                // Counts whole seconds: with timeout 5 it sleeps five times and publishes 1 to 5.
                // An interrupted sleep is swallowed and still counts as a tick, and a timeout of 0
                // or less skips the loop.
                int time = 0;
                while (time < UpgradeDialog.this.timeout) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    time++;
                    publishProgress(time);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // Shows the seconds left: with timeout 5, tick 2 shows "3", and the last tick
                // shows "0".
                UpgradeDialog.this.dlg_confirm.setText("" + (UpgradeDialog.this.timeout - values[0]));
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // When the countdown ends, the confirm action runs with a null view. The dialog is
                // dismissed only if allowDismiss is set, and an exception from dismiss is printed
                // rather than thrown.
                UpgradeDialog.this.onConfirm(null);
                try {
                    if (UpgradeDialog.this.allowDismiss) {
                        UpgradeDialog.this.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
