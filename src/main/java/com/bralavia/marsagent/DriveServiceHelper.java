/*
 * Wraps Google Drive v3 calls for finding a folder by name, listing a folder's files, checking
 * whether a name exists, uploading text or a local XML file into a folder, and downloading a file
 * and then removing it from Drive. Each method queues its request as a Task on one shared
 * single-thread executor, so requests run one at a time in the order they are made, and a thrown
 * exception surfaces as a failed Task rather than on the caller's thread.
 */
package com.bralavia.marsagent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Работа с Google диском: каждый запрос к Drive v3 выполняется в фоне и возвращает Task.
 */
public class DriveServiceHelper {
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final Drive mDriveService;

    public DriveServiceHelper(Drive driveService) {
        mDriveService = driveService;
    }

    // Папка по имени
    public Task<FileList> queryFolderID(String name) {
        // Single quotes in the name are backslash-escaped, as Drive's query syntax needs inside a
        // quoted literal; only non-trashed folders match, and only id and name come back.
        return Tasks.call(mExecutor, () -> mDriveService.files().list()
                .setQ("mimeType='application/vnd.google-apps.folder' and trashed=false and name='" + name.replace("'", "\\'") + "'")
                .setSpaces("drive")
                .setFields("files(id, name)")
                .execute());
    }

    // Файлы папки
    public Task<FileList> queryFiles(String folderId) {
        return Tasks.call(mExecutor, () -> mDriveService.files().list()
                .setQ("'" + folderId + "' in parents and trashed=false")
                .setSpaces("drive")
                .setFields("files(id, name, mimeType)")
                .execute());
    }

    // Скачивает файл в localPath и удаляет его с диска
    public Task<Void> downloadFile(String localPath, String fileId, String mimeType) {
        // The output stream is closed before the delete; if the download throws, the delete is
        // never reached and the file stays on Drive.
        return Tasks.call(mExecutor, () -> {
            try (OutputStream out = new FileOutputStream(localPath)) {
                mDriveService.files().get(fileId).executeMediaAndDownloadTo(out);
            }
            mDriveService.files().delete(fileId).execute();
            return null;
        });
    }

    // Есть ли на диске файл с таким именем
    public Task<Boolean> isHasFile(String name) {
        return Tasks.call(mExecutor, () -> {
            FileList list = mDriveService.files().list()
                    .setQ("name='" + name.replace("'", "\\'") + "' and trashed=false")
                    .setSpaces("drive")
                    .setFields("files(id)")
                    .execute();
            // True when at least one non-trashed file anywhere in Drive has this exact name; a
            // response without a file list counts as none.
            return list.getFiles() != null && !list.getFiles().isEmpty();
        });
    }

    public Task<Void> uploadFile(String name, String content, String mimeType, String folderId) {
        return Tasks.call(mExecutor, () -> {
            // Text is sent as UTF-8 bytes under the given MIME type and placed in exactly one
            // parent folder; only the new id is requested back.
            File metadata = new File().setName(name).setMimeType(mimeType).setParents(Collections.singletonList(folderId));
            mDriveService.files().create(metadata,
                    new ByteArrayContent(mimeType, content.getBytes(StandardCharsets.UTF_8))).setFields("id").execute();
            return null;
        });
    }

    public Task<Void> uploadFilePath(java.io.File file, String folderId) {
        return Tasks.call(mExecutor, () -> {
            File metadata = new File().setName(file.getName()).setMimeType("text/xml").setParents(Collections.singletonList(folderId));
            mDriveService.files().create(metadata, new FileContent("text/xml", file)).setFields("id").execute();
            return null;
        });
    }
}
