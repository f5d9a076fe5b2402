/*
 * Timer job that, on each tick, refreshes the file indicator in the main activity's top bar and
 * runs one Google Drive sync cycle. Because TimerTask.run executes on the timer's thread, all work
 * is posted to the UI thread, where menu items and toasts may be touched. The sync lists the Drive
 * home folder, downloads each file into the local Home folder, then uploads each file waiting in
 * the local Server folder and deletes it locally once Drive holds it. The shared flag
 * Var.GoogleSaveActive keeps a new cycle from starting while a listing is in flight.
 */
package com.bralavia.marsagent;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.IOException;
import java.util.TimerTask;

class RefreshTask extends TimerTask {
    final MainActivity activity;

    RefreshTask(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * True only when target's canonical path lies under base's; the separator is appended so a
     * sibling such as Home2 does not pass as inside Home, and a name like ../Server/a.xml, which
     * resolves outside Home, is rejected. Any IOException while resolving counts as outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Top Bar
                try {
                    MenuItem action_file = activity.menu_action.findItem(R.id.btn_file);
                    String path = Var.MarsPath + "Home";
                    File rootFolder = new File(path);
                    File[] files = rootFolder.listFiles();
                    // The file button is shown whenever Home holds any entry, and hidden when it
                    // is empty or cannot be listed, in which case listFiles returns null.
                    if (files != null && files.length > 0) {
                        // The sound plays only on the hidden-to-visible change, so it rings once
                        // per batch of arriving files rather than on every tick, and only if at
                        // least one regular .xml file is present; break stops after the first.
                        if (!action_file.isVisible()) {
                            action_file.setVisible(true);
                            try {
                                for (File f : files) {
                                    if (f.isFile() & Var.GetExtension(f.getPath()).equals("xml")) {
                                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                        Ringtone r = RingtoneManager.getRingtone(activity.getApplicationContext(), notification);
                                        r.play();
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        action_file.setVisible(false);
                    }

                } catch (Exception ex) {
                    Toast.makeText(activity.context, ex.getMessage(), Toast.LENGTH_LONG).show();
                }

                //Google
                if (!Var.GoogleSaveActive & Var.isGoogleDrive & Var.mDriveServiceHelper != null) {
                    try {
                        // Set before the asynchronous listing starts and cleared in both its
                        // success and failure listeners.
                        Var.GoogleSaveActive = true;
                        Var.mDriveServiceHelper.queryFiles(Var.HomeFolderID)
                                .addOnSuccessListener(fileList -> {
                                    for (com.google.api.services.drive.model.File file : fileList.getFiles()) {
                                        File homeDir = new File(Var.GetMainPath() + "/Home");
                                        // Names that would resolve outside the Home folder are
                                        // skipped rather than downloaded.
                                        if (file.getName() == null || !isInsideFolder(homeDir, new File(homeDir, file.getName()))) {
                                            continue;
                                        }
                                        Var.mDriveServiceHelper.downloadFile(Var.GetMainPath() + "/Home/" + file.getName(), file.getId(), file.getMimeType())
                                                .addOnFailureListener(exception -> Toast.makeText(activity.context, "Не удалось скачать файл " + file.getName(), Toast.LENGTH_LONG).show());
                                    }

                                    String pathserver = Var.MarsPath + "Server";
                                    File rootServer = new File(pathserver);
                                    File[] filesServer = rootServer.listFiles();
                                    if (filesServer != null && filesServer.length > 0) {
                                        for (File f1 : filesServer) {
                                            // A Server file is deleted locally when Drive already
                                            // has a file of that name, or after its upload
                                            // succeeds; a failed upload keeps it for the next
                                            // tick.
                                            Var.mDriveServiceHelper.isHasFile(f1.getName())
                                                    .addOnSuccessListener(ishas -> {
                                                        if (!ishas) {
                                                            Var.mDriveServiceHelper.uploadFilePath(f1, Var.ServerFolderID)
                                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                        @Override
                                                                        public void onSuccess(Void aVoid) {
                                                                            f1.delete();
                                                                        }
                                                                    });
                                                        } else {
                                                            f1.delete();
                                                        }
                                                    });
                                        }
                                    }
                                    // Cleared once the uploads and downloads are started, not when
                                    // they finish; their results arrive through their own
                                    // listeners.
                                    Var.GoogleSaveActive = false;

                                })
                                .addOnFailureListener(exception -> Var.GoogleSaveActive = false);
                    } catch (Exception ex) {
                        Toast.makeText(activity.context, ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }

            }
        });
    }
}
