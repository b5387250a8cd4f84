/*
 * Supplies device identifiers and a persistent install ID. getInstallId() takes the ID from the
 * store, or else from the installId field of a legacy INSTALLATION JSON file in the app's files
 * directory, or else generates a new one. A value not found in the store is saved back to it, and
 * the result is memoized in the instance. The other getters pass through to GalnofenContext or
 * OpenUDID_manager, whose sync the constructor starts. getJson() gathers all of them into one
 * JSONObject.
 */
package galnofen.android.core.services;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.UUID;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.util.Logger;

import org.OpenUDID.OpenUDID_manager;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DeviceId {
    private static Logger log = new Logger(DeviceId.class);
    private Store store;
    private String prefKey;
    private GalnofenContext context;
    private JSONObject json;
    private String installId;

    public DeviceId(Store store, GalnofenContext context) {
        this.store = store;
        this.context = context;
        // Sync starts here. getOpenUdid and getJson read the OpenUDID only once isInitialized
        // reports true, so early calls get null or no openUdid entry.
        OpenUDID_manager.sync(context.getContext());
    }

    private String getPrefKey() {
        if (prefKey == null) {
            prefKey = "installId";
            log.i(prefKey);
        }
        return prefKey;
    }

    public String getInstallId() {
        if (installId == null) {
            String Id = null;
            try {
                Id = (String) store.get(getPrefKey(), this);
                // Only a missing stored value leads to the file read or a new ID. Either result is
                // saved, so later calls take the store path.
                if (Id == null) {
                    Id = readInstallIdFromFile();
                    if (Id == null) {
                        // A 36-character UUID loses its four hyphens, which gives 32 lowercase hex
                        // characters.
                        Id = UUID.randomUUID().toString().replace("-", "").toLowerCase();
                    }

                    //migrate to new one
                    store.save(getPrefKey(), Id, this);
                }

            } catch (GalnofenException e) {
                // If the store read fails, installId stays null and the next call retries. If only
                // the save fails, the new ID is still kept in memory.
                log.d(e);
            }

            installId = Id;

        }
        return installId;
    }

    private String readInstallIdFromFile() {
        File file = new File(context.getContext().getFilesDir(),
                "INSTALLATION");
        try {
            log.d("searching for old installation file %s", file.getCanonicalPath());
        } catch (IOException e) {
            log.d(e);
        }
        if (file.exists() == false) {
            return null;
        }

        byte[] bytes = null;
        RandomAccessFile f = null;
        try {
            f = new RandomAccessFile(file, "r");
            // The whole file is read at once, with its length cast to int.
            bytes = new byte[(int) f.length()];
            f.readFully(bytes);

        } catch (FileNotFoundException e) {
            log.d(e);
        } catch (IOException e) {
            log.d(e);
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException e) {
                    log.d(e);
                }
            }
        }

        // Null here means the file could not be opened.
        if (bytes == null) {
            return null;
        }

        String data = new String(bytes);

        JSONTokener jsonTokener = new JSONTokener(data);
        try {
            // An empty file gives no ID instead of a parse error.
            if (jsonTokener.more() == false) {
                return null;
            }

            JSONObject json = (JSONObject) jsonTokener.nextValue();

            // A missing installId field throws JSONException, which is logged and leads to null.
            return json.getString("installId");

        } catch (JSONException e) {
            log.e("Error parsing INSTALLATION file", e);
        }

        return null;
    }

    public String getTeleponyDeviceId() {
        return this.context.getTeleponyId();
    }

    public String getOdin1() {
        return this.context.getOdin1();
    }

    public String getOpenUdid() {
        if (OpenUDID_manager.isInitialized()) {
            return OpenUDID_manager.getOpenUDID();
        }
        return null;
    }

    public String getAndroidId() {
        return this.context.getAndroidId();
    }

    public String getMacAddress() {
        return this.context.getMacAddress();
    }

    public JSONObject getJson() {
        // Built once and reused, so later changes in the underlying values are not reflected. The
        // install ID appears under both installId and deviceId.
        if (this.json == null) {
            this.json = new JSONObject(new HashMap<String, Object>() {
                {
                    put("installId", getInstallId());
                    put("deviceId", getInstallId());
                    put("androidId", getAndroidId());
                    put("phoneId", getTeleponyDeviceId());
                    put("odin1", getOdin1());
                    if (OpenUDID_manager.isInitialized()) {
                        put("openUdid", getOpenUdid());
                    }
                    put("mac", getMacAddress());

                }
            });
        }
        return this.json;
    }

}
