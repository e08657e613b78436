// Stand-in for Google Play services (Drive), which is kept in a folder on this machine.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.metadata.CustomPropertyKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * The Drive, kept in a folder on this machine. Every item is a directory named by its id,
 * nested in its parent's directory:
 *
 * <pre>
 * root/appfolder/item.json                the app folder's record
 * root/appfolder/ID/item.json             a child's record
 * root/appfolder/ID/content               a file's bytes
 * root/appfolder/ID/ID2/item.json         a grandchild, and so on
 * root/trash/                             deleted subtrees on their way out
 * </pre>
 *
 * An item's DriveId is its directory path below root ("appfolder/ID/ID2"); titles are only in
 * the records, so they need not be unique. item.json (org.json) holds id, parentId, title,
 * mimeType, isFolder, modified (ms), size and properties ([{key, visibility, value}]). Files are
 * written to a temporary name and renamed, the record last, so a directory without item.json is
 * not an item. Deleting renames the whole subtree into trash/ first. All access is through these
 * static synchronized methods.
 */
final class LocalDriveStore {
    static final String APP_FOLDER_ID = "appfolder";
    static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    private static final String RECORD_FILE = "item.json";
    private static final String CONTENT_FILE = "content";
    private static final String TRASH_DIR = "trash";
    private static final Pattern ID_PART = Pattern.compile("[A-Za-z0-9_-]+");

    private LocalDriveStore() {
    }

    /** A failed store operation, carrying the Status code to report. */
    static final class StoreException extends Exception {
        private static final long serialVersionUID = 1L;
        private final int code;

        StoreException(int code, String message) {
            super(message);
            this.code = code;
        }

        Status toStatus() {
            return new Status(code, getMessage());
        }
    }

    /** The store root for a connected client, opened; fails (interrupted) when disconnected. */
    static File rootFor(GoogleApiClient client) throws StoreException {
        if (client == null) {
            throw new StoreException(Status.DEVELOPER_ERROR, "No GoogleApiClient given");
        }
        if (!client.isConnected()) {
            throw new StoreException(Status.INTERRUPTED, "GoogleApiClient is not connected");
        }
        File root = Drive.storageFolder(client.getContext());
        open(root);
        return root;
    }

    /** Makes sure the root and the app folder's record exist, and clears out the trash. */
    static synchronized void open(File root) throws StoreException {
        File appDir = new File(root, APP_FOLDER_ID);
        if (!appDir.isDirectory() && !appDir.mkdirs()) {
            throw new StoreException(Status.INTERNAL_ERROR, "Cannot create the Drive folder " + appDir);
        }
        File record = new File(appDir, RECORD_FILE);
        if (!record.isFile()) {
            try {
                writeRecord(appDir, APP_FOLDER_ID, null, "App Folder", FOLDER_MIME_TYPE, true,
                        Collections.<CustomPropertyKey, String>emptyMap(), System.currentTimeMillis(), 0);
            } catch (IOException | JSONException e) {
                throw new StoreException(Status.INTERNAL_ERROR, "Cannot write the app folder record: " + e);
            }
        }
        // Anything left in the trash was deleted already; an interrupted clean-up finishes here.
        File[] leftovers = new File(root, TRASH_DIR).listFiles();
        if (leftovers != null) {
            for (File leftover : leftovers) {
                deleteTree(leftover);
            }
        }
    }

    static synchronized Metadata get(File root, DriveId id) throws StoreException {
        Metadata md = readRecord(root, id.getId());
        if (md == null) {
            throw new StoreException(Status.ERROR, "No item " + id.getId());
        }
        return md;
    }

    /** The direct children of a folder, in the order they were created. */
    static synchronized List<Metadata> listChildren(File root, DriveId folderId) throws StoreException {
        Metadata folder = get(root, folderId);
        if (!folder.isFolder()) {
            throw new StoreException(Status.ERROR, folderId.getId() + " is not a folder");
        }
        List<Metadata> children = new ArrayList<Metadata>();
        File[] entries = new File(root, folderId.getId()).listFiles();
        if (entries != null) {
            for (File entry : entries) {
                // readRecord passes over anything that is not an item: content, temp files, bad names.
                Metadata child = readRecord(root, folderId.getId() + "/" + entry.getName());
                if (child != null) {
                    children.add(child);
                }
            }
        }
        Collections.sort(children, new Comparator<Metadata>() {
            @Override
            public int compare(Metadata a, Metadata b) {
                int byTime = Long.compare(a.modifiedTimeForSort(), b.modifiedTimeForSort());
                return byTime != 0 ? byTime : a.getDriveId().getId().compareTo(b.getDriveId().getId());
            }
        });
        return children;
    }

    /** Creates a file (content may be empty) or a folder (content null) in a folder. */
    static synchronized Metadata create(File root, DriveId parentId, MetadataChangeSet changes,
                                        boolean isFolder, byte[] content) throws StoreException {
        if (changes == null || changes.title == null || changes.title.isEmpty()) {
            throw new StoreException(Status.DEVELOPER_ERROR, "A new item needs a title");
        }
        Metadata parent = get(root, parentId);
        if (!parent.isFolder()) {
            throw new StoreException(Status.ERROR, parentId.getId() + " is not a folder");
        }
        String id = parentId.getId() + "/" + UUID.randomUUID().toString().replace("-", "");
        File dir = new File(root, id);
        if (!dir.mkdir()) {
            throw new StoreException(Status.INTERNAL_ERROR, "Cannot create " + dir);
        }
        String mimeType = isFolder ? FOLDER_MIME_TYPE
                : (changes.mimeType != null ? changes.mimeType : "application/octet-stream");
        long size = isFolder ? 0 : content.length;
        long modified = System.currentTimeMillis();
        try {
            if (!isFolder) {
                writeAtomically(new File(dir, CONTENT_FILE), content);
            }
            return writeRecord(dir, id, parentId.getId(), changes.title, mimeType, isFolder,
                    changes.customProperties, modified, size);
        } catch (IOException | JSONException e) {
            deleteTree(dir);
            throw new StoreException(Status.INTERNAL_ERROR, "Cannot store " + changes.title + ": " + e);
        }
    }

    /**
     * Deletes an item, for DriveFile and DriveFolder; a folder goes with everything below it. The
     * app folder cannot go. Failures come back as the Status.
     */
    static synchronized PendingResult<Status> delete(GoogleApiClient client, DriveId id) {
        try {
            File root = rootFor(client);
            if (APP_FOLDER_ID.equals(id.getId())) {
                throw new StoreException(Status.ERROR, "The app folder cannot be deleted");
            }
            get(root, id);
            File dir = new File(root, id.getId());
            File trash = new File(root, TRASH_DIR);
            if (!trash.isDirectory() && !trash.mkdirs()) {
                throw new StoreException(Status.INTERNAL_ERROR, "Cannot create " + trash);
            }
            File gone = new File(trash, UUID.randomUUID().toString().replace("-", ""));
            if (!dir.renameTo(gone)) {
                throw new StoreException(Status.INTERNAL_ERROR, "Cannot delete " + id.getId());
            }
            deleteTree(gone);
            return new PendingResult<Status>(new Status(Status.SUCCESS, null));
        } catch (StoreException e) {
            return new PendingResult<Status>(e.toStatus());
        }
    }

    /** The stored bytes of a file. */
    static synchronized byte[] readContent(File root, DriveId id) throws StoreException {
        Metadata md = get(root, id);
        if (md.isFolder()) {
            throw new StoreException(Status.ERROR, id.getId() + " is a folder, not a file");
        }
        File contentFile = new File(new File(root, id.getId()), CONTENT_FILE);
        if (!contentFile.isFile() && md.getFileSize() == 0) {
            return new byte[0];
        }
        try {
            return readAll(contentFile);
        } catch (IOException e) {
            throw new StoreException(Status.INTERNAL_ERROR, "Cannot read " + id.getId() + ": " + e);
        }
    }

    // ---- records ------------------------------------------------------------------------------

    private static Metadata writeRecord(File dir, String id, String parentId, String title, String mimeType,
                                        boolean isFolder, Map<CustomPropertyKey, String> properties,
                                        long modified, long size) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        if (parentId != null) {
            json.put("parentId", parentId);
        }
        json.put("title", title);
        json.put("mimeType", mimeType);
        json.put("isFolder", isFolder);
        json.put("modified", modified);
        json.put("size", size);
        JSONArray props = new JSONArray();
        for (Map.Entry<CustomPropertyKey, String> e : properties.entrySet()) {
            JSONObject p = new JSONObject();
            p.put("key", e.getKey().getKey());
            p.put("visibility", e.getKey().getVisibility());
            p.put("value", e.getValue());
            props.put(p);
        }
        json.put("properties", props);
        writeAtomically(new File(dir, RECORD_FILE), json.toString(2).getBytes(StandardCharsets.UTF_8));
        return new Metadata(new DriveId(id), parentId, title, mimeType, isFolder, properties, modified, size);
    }

    /** Reads the record at an id, or null when there is no such item. */
    private static Metadata readRecord(File root, String id) throws StoreException {
        if (!isValidId(id)) {
            return null;
        }
        File record = new File(new File(root, id), RECORD_FILE);
        if (!record.isFile()) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(new String(readAll(record), StandardCharsets.UTF_8));
            Map<CustomPropertyKey, String> properties = new LinkedHashMap<CustomPropertyKey, String>();
            JSONArray props = json.optJSONArray("properties");
            if (props != null) {
                for (int i = 0; i < props.length(); i++) {
                    JSONObject p = props.getJSONObject(i);
                    properties.put(new CustomPropertyKey(p.getString("key"), p.getInt("visibility")),
                            p.getString("value"));
                }
            }
            // The directory is authoritative for where the item is; the stored ids are for reading.
            int slash = id.lastIndexOf('/');
            String parentId = slash < 0 ? null : id.substring(0, slash);
            boolean isFolder = json.getBoolean("isFolder");
            return new Metadata(new DriveId(id), parentId, json.getString("title"),
                    json.optString("mimeType", isFolder ? FOLDER_MIME_TYPE : "application/octet-stream"),
                    isFolder, properties, json.optLong("modified", record.lastModified()),
                    json.optLong("size", 0));
        } catch (IOException | JSONException | IllegalArgumentException e) {
            throw new StoreException(Status.INTERNAL_ERROR, "Unreadable record " + record + ": " + e);
        }
    }

    private static boolean isValidId(String id) {
        String[] parts = id.split("/", -1);
        if (!APP_FOLDER_ID.equals(parts[0])) {
            return false;
        }
        for (String part : parts) {
            if (!ID_PART.matcher(part).matches()) {
                return false;
            }
        }
        return true;
    }

    // ---- files ------------------------------------------------------------------------------

    private static void writeAtomically(File target, byte[] data) throws IOException {
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new IOException("Cannot rename " + tmp + " to " + target);
        }
    }

    private static byte[] readAll(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(32, file.length()));
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
