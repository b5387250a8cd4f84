/*
 * Keeps string key/value data for callers in one in-memory JSONObject and mirrors it to files, one
 * file per caller class. The constructor picks an Encryptor from the policy, then loads every file
 * in the store directory. If that directory is empty, it instead copies string values from older
 * SharedPreferences files and writes them out. Each save or remove changes the cache and, by
 * default, rewrites the file of every class, wrapping the data with a version tag and, under AES,
 * encrypting it. A file is loaded only when its version matches currentVersion.
 */
package galnofen.android.core.services;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.configuration.Configuration;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import util.Base64;

/**
 * Per-class key/value store. Each caller object is keyed by its class's simple name to one JSON
 * object in memory and one file of that name under files/galnofen/persistentStore.
 */
public class Store implements Service {
    /**
     * SharedPreferences file names that are read only when the store directory is empty; each
     * one's entries are cached under its last dotted segment.
     */
    private final String[] DEPRECATED_STORES = { "galnofen.android.core.services.InstallationTracker",
            "galnofen.android.core.services.DeviceId",
            "galnofen.android.core.services.Envars",
            "galnofen.android.plugins.VersionPlugin" };
    private Logger logger;
    private static final String GALNOFEN_FOLDER = "galnofen";
    private static final String GALNOFEN_STORE_FOLDER = "persistentStore";
    /**
     * writeToFile and loadFromFile recognize only PlainEncryptor and AESEncryptor; for any other
     * implementation no data is written or read.
     */
    public interface Encryptor {
        public String encrypt(String text);
        public String decrypt(String text);
    }
    /**
     * Written into every file and compared on load; a file with any other version is skipped, and
     * its class starts empty.
     */
    private static final String currentVersion = "1.0";
    private static final String KEY_VERSION = "GalnofenStoreVersion";
    private static final String KEY_DATA = "GalnofenStoreData";
    public static final String ENCRYPTION_POLICY_AES = "AES";
    public static final String ENCRYPTION_POLICY_PLAIN = "PLAIN";

    private String encryptionPolicy;
    /**
     * The top level maps each class's simple name to that class's JSONObject. All reads come from
     * here, and files are read only during construction.
     */
    private JSONObject cacheData;
    private Context context;
    private Encryptor encryptor;
    private File persistStoreDir;

    public Store(final GalnofenContext ctx) throws GalnofenException
    {
        // The encrypted default: the AES key is derived from the configuration's API key.
        this(ctx.getContext(), ctx.getConfiguration(), ENCRYPTION_POLICY_AES);
    }

    public Store(final Context context, final Configuration configuration, final String encryptionPolicy) throws GalnofenException {
        logger = new Logger(Store.class);
        this.context = context;
        cacheData = new JSONObject();
        // An unknown policy or a failed AES setup gives null, and the constructor throws before
        // anything is loaded.
        encryptor = getEncryptor(configuration, encryptionPolicy);
        this.encryptionPolicy = encryptionPolicy;
        if (encryptor == null) {
            throw new GalnofenException("Failed to create store with encrpytion policy \"" + encryptionPolicy + "\"");
        }

        load();
    }

    private Encryptor getEncryptor(Configuration configuration, String encryptionPolicy) {
        Encryptor enc = null;
        try {
            if (encryptionPolicy.equals(ENCRYPTION_POLICY_AES)) {
                enc = new AESEncryptor(configuration.getApiKey());
            }
        } catch (GalnofenException e) {
            enc = null;
        }

        // PLAIN is checked apart from the try and never touches the configuration, so the
        // configuration may be null under this policy.
        if (encryptionPolicy.equals(ENCRYPTION_POLICY_PLAIN)) {
            enc = new PlainEncryptor();
        }

        return enc;
    }

    @Override
    public void init() {
        // nothing to do.
    }

    /**
     * Returns whatever is stored, cast to T without a check, so a caller expecting another type
     * gets a ClassCastException at its own assignment. Asking about a class not seen before adds
     * an empty entry for it to the cache.
     */
    public synchronized <T> T get(final String key, Object obj) throws GalnofenException{
        Object value = getClzData(obj).opt(key);
        if (value != null) {
            return (T) value;
        }

        return null;
    }

    public void remove(final String key, Object obj) {
        remove(key, obj, true);
    }

    /**
     * With writeToDisk false, only memory changes; the next save or remove that writes to disk
     * writes everything.
     */
    public synchronized void remove(final String key, Object obj, boolean writeToDisk) {
        try {
            synchronized (this) {
                JSONObject clzJson = getClzData(obj);
                clzJson.remove(key);
            }
            if (writeToDisk) {
                writeToDisk();
            }
        } catch (Exception e) {
            logger.w(e);
        }
    }

    public List<String> getKeys(Object clzObj) {
        List<String> keys = new ArrayList<String>();
        try {
            // Checks has first, so asking for the keys of an unknown class does not create the
            // empty entry that getClzData would.
            if (cacheData.has(getClzName(clzObj))) {
                synchronized (this) {
                    JSONObject jsonObject = getClzData(clzObj);
                    Iterator<String> itr = jsonObject.keys();

                    while (itr.hasNext()) {
                        String key = itr.next();
                        keys.add(key);
                    }
                }
            }
        } catch (Exception e) {
            logger.w(e);
        }
        return keys;
    }


    public void save(final String key, final String value, Object obj) {
        save(key, value, obj, true);
    }

    /**
     * org.json's put with a null value removes the key, so saving null acts as a remove.
     */
    public synchronized void save(final String key, final String value, Object obj, boolean writeToDisk) {
        try {
            synchronized (this) {
                getClzData(obj).put(key, value);
            }

            if (writeToDisk) {
                writeToDisk();
            }
        } catch (JSONException e) {
            logger.w(e);
        }
    }

    /**
     * Rewrites the file of every cached class, not just the one that changed. After a save by
     * InstallationTracker, a cached DeviceId entry is also written again.
     */
    private synchronized void writeToDisk() {
        Iterator<String> itr = cacheData.keys();
        while (itr.hasNext()) {
            String key = itr.next();
            writeToFile(key);
        }
    }

    /**
     * File content example:
     * {"GalnofenStoreVersion":"1.0","GalnofenStoreData":"{\"installed\":\"done\"}"}. Under AES the
     * data value is Base64 cipher text instead.
     */
    private synchronized void writeToFile(String clzName) {
        // Opening with FileOutputStream truncates the old file before the new content is written.
        try {
            FileOutputStream fileOutputStream = getStoreFileOutputStream(clzName);
            JSONObject jsonObject = new JSONObject();
            String data = null;
            if (encryptor instanceof PlainEncryptor) {
                data = cacheData.optJSONObject(clzName).toString();
            } else if (encryptor instanceof AESEncryptor) {
                String encryptedData = encryptor.encrypt(cacheData.optJSONObject(clzName).toString());
                data = encryptedData;
            }

            jsonObject.put(KEY_VERSION, currentVersion);
            jsonObject.put(KEY_DATA, data);
            fileOutputStream.write(jsonObject.toString().getBytes());
            fileOutputStream.close();
        } catch (Exception e) {
            logger.w(e);
        }
    }

    /**
     * Reads the whole file into one buffer sized by available(), parses the wrapper and, under
     * AES, decrypts it. Any failure (unreadable file, bad JSON, a decrypt that returns null) is
     * logged and leaves that class out of the cache.
     */
    private synchronized void loadFromFile(String clzName) {
        try {
            File file = new File(getPersistStoreDir(), clzName);
            FileInputStream inputStream = getFileInputStream(file);
            byte[] buffer = new byte[inputStream.available()];
            while (inputStream.read(buffer) > 0);
            inputStream.close();
            String content = new String(buffer);
            JSONObject jsonObject = new JSONObject(content);
            String version = jsonObject.optString(KEY_VERSION, null);
            if (version.equals(currentVersion)) {
                String data = null;
                if (encryptor instanceof PlainEncryptor) {
                    data = jsonObject.optString(KEY_DATA);
                } else if (encryptor instanceof AESEncryptor) {
                    String encryptedData = jsonObject.optString(KEY_DATA);
                    String decryptedData = encryptor.decrypt(encryptedData);
                    data = decryptedData;
                }

                if (data != null) {
                    cacheData.put(clzName, new JSONObject(data));
                }
            }
        } catch (Exception e) {
            logger.w("failed to load file for class:%s in mode:%s", clzName, encryptionPolicy);
        }
    }

    /**
     * Files are loaded by directory listing, so each file name is taken as a class name. Migration
     * runs only when the directory holds no files at all.
     */
    private synchronized void load() {
        String[] filenames = getPersistStoreDir().list();

        if (filenames.length > 0) {
            for (String filename : filenames) {
                loadFromFile(filename);
            }
        } else {
            migrateFromPre217();
        }
    }

    /**
     * Created on first use and then cached; directories that already exist are left as they are.
     */
    private synchronized File getPersistStoreDir() {
        if (persistStoreDir == null) {
            File appFilesDir = context.getFilesDir();
            File galnofenDir = new File(appFilesDir, GALNOFEN_FOLDER);
            galnofenDir.mkdir();
            persistStoreDir = new File(galnofenDir, GALNOFEN_STORE_FOLDER);
            persistStoreDir.mkdirs();
        }

        return persistStoreDir;
    }

    private FileInputStream getFileInputStream(File file) {
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            return fileInputStream;
        } catch (FileNotFoundException e) {
            logger.w(e);
            return null;
        }
    }

    private FileOutputStream getStoreFileOutputStream(String clzName) {
        File storeFile = new File(getPersistStoreDir(), clzName);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(storeFile);
            return fileOutputStream;
        } catch (FileNotFoundException e) {
            logger.w(e);
            return null;
        }
    }

    /**
     * A class not seen before gets an empty object that is cached at once, so callers can always
     * put into the returned object.
     */
    private JSONObject getClzData(Object clzObj) {
        JSONObject clzData = cacheData.optJSONObject(getClzName(clzObj));
        if (clzData == null) {
            clzData = new JSONObject();
            try {
                cacheData.put(getClzName(clzObj), clzData);
            } catch (JSONException e) {
                logger.w(e);
            }
        }

        return clzData;
    }

    /**
     * Only the simple name is used, so two classes with the same simple name in different packages
     * share one entry and one file.
     */
    private String getClzName(Object clzObj) {
        return clzObj.getClass().getSimpleName();
    }



    /**
     * Identity transform, so files hold the data as readable JSON text.
     */
    public static class PlainEncryptor implements Encryptor {
        public String encrypt(String text) {
            return text;
        }

        public String decrypt(String text) {
            return text;
        }
    }

    /**
     * One cipher per direction is set up once and reused; each doFinal call returns the cipher to
     * its initialized state, so every call starts fresh.
     */
    public static class AESEncryptor implements Encryptor {
        private static final Logger LOGGER = new Logger(AESEncryptor.class);
        private static final String UTF8 = "UTF-8";
        private static final String KEYGEN_ALGORITHM = "PBEWITHSHAAND256BITAES-CBC-BC";
        private static final String CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
        private static final String HEADER = "Galnofen_AES_HEADER";
        private static final byte[] IV = new byte[] { 16, 74, 71, -80, 32, 101, -47, 72, 117, -14, 0, -29, 70, 65, -12, 74 };
        // salt placeholder, 20 bytes
        private static final byte[] SALT = new byte[20];
        private Cipher mEncryptor;
        private Cipher mDecryptor;

        public AESEncryptor(final String apiKey) throws GalnofenException
        {
          init(apiKey);
        }

        /**
         * Any GeneralSecurityException becomes a GalnofenException. getEncryptor then returns null,
         * and the Store constructor fails.
         */
        private void init(final String key) throws GalnofenException {
            try {
                SecretKeyFactory factory = SecretKeyFactory.getInstance(KEYGEN_ALGORITHM);
                // 1024 iterations and a 256-bit key. The same API key always yields the same key,
                // so files written earlier can be read back.
                KeySpec keySpec = new PBEKeySpec(key.toCharArray(), SALT, 1024, 256);
                SecretKey tmp = factory.generateSecret(keySpec);
                // Uses the derived bytes as a plain AES key for the AES/CBC cipher.
                SecretKey secret = new SecretKeySpec(tmp.getEncoded(), "AES");

                mEncryptor = Cipher.getInstance(CIPHER_ALGORITHM);
                mEncryptor.init(Cipher.ENCRYPT_MODE, secret, new IvParameterSpec(IV));

                mDecryptor = Cipher.getInstance(CIPHER_ALGORITHM);
                mDecryptor.init(Cipher.DECRYPT_MODE, secret, new IvParameterSpec(IV));
            } catch (final GeneralSecurityException e) {
                throw new GalnofenException("Invalid environment");
            }
        }

        /**
         * Encrypts the text provided and returns a Base64 cipher text result.
         * Returns null when encrypt fails.
         *
         * @param text to encrypt
         * @return Base64 encoded ciphered string
         */
        public java.lang.String encrypt(final java.lang.String text) {
            if(text == null) return null;

            try {
                // The UTF-8 bytes are padded to whole 16-byte blocks, so a 20-byte text becomes 32
                // cipher bytes before Base64.
                byte[] encrypted = mEncryptor.doFinal(text.getBytes(UTF8));
                byte[] encoded = Base64.encodeToByte(encrypted, false);

                return new java.lang.String(encoded, UTF8);

            } catch (final javax.crypto.IllegalBlockSizeException e) {
                LOGGER.w(e);
                return null;
            } catch (final BadPaddingException e) {
                LOGGER.w(e);
                return null;
            } catch (final UnsupportedEncodingException e) {
                LOGGER.w(e);
                return null;
            }
        }

        /**
         * Decrypt the Base64 cihered text back to plain text
         * Returns null when decryption fails
         *
         * @param text Base64 encrypted ciphered text
         * @return the original plain text
         */
        public String decrypt(final String text) {
            if(text == null) return null;

            try {
                // Cipher text that does not fill whole blocks, or whose padding fails the check,
                // lands in the catches below and gives null.
                byte[] decoded = Base64.decode(text.getBytes(UTF8));
                String decrypted = new java.lang.String(mDecryptor.doFinal(decoded), UTF8);
                return decrypted;
            } catch (final UnsupportedEncodingException e) {
                LOGGER.w(e);
                return null;
            } catch (final IllegalBlockSizeException e) {
                LOGGER.w(e);
                return null;
            } catch (final BadPaddingException e) {
                LOGGER.w(e);
                return null;
            }
        }
    }

    /**
     * Copies only String values from each listed SharedPreferences file into the cache. Then it
     * writes all cached classes to disk, which writes nothing if no file had data.
     */
    private void migrateFromPre217() {
        for (String clzName : DEPRECATED_STORES) {
            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences(clzName, Context.MODE_PRIVATE);
                if (!sharedPreferences.getAll().isEmpty()) {

                    Map<String, ?> values = sharedPreferences.getAll();
                    Iterator<String> itr = values.keySet().iterator();
                    JSONObject jsonObject = new JSONObject();
                    while (itr.hasNext()) {
                        String key = itr.next();
                        Object value = values.get(key);
                        if (value instanceof String) {
                            jsonObject.put(key, value);
                        }
                    }

                    // "galnofen.android.core.services.DeviceId" becomes "DeviceId".
                    String[] parts = clzName.split("\\.");
                    String simpleClzName = parts[parts.length - 1];

                    cacheData.put(simpleClzName, jsonObject);
                    // Clearing means a later migration finds nothing to copy a second time.
                    sharedPreferences.edit().clear().commit();
                }
            } catch (JSONException e) {
                logger.w(e);
            }

        }
        writeToDisk();
    }
}
