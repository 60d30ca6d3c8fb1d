/*
 * Keeps SDK settings in one of two static backends: a legacy SecurePreferences store, or a private
 * SharedPreferences file in which keys are hashed and values encrypted under the keystore alias
 * "mibSdkSecureAes" when the hash flag is set. open chooses the path: while a migration is pending
 * and the old "mibSdkSecure" alias exists, it runs migrate, which copies every legacy entry into
 * the plain file and then drops the legacy store; otherwise it only initializes the plain file.
 * All state is static, so open or initialize must run before any accessor. Typed getters read a
 * string and parse it, and typed setters format a string and pass it through putString.
 */
package com.obvobex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.securepreferences.SecurePreferences;

import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Map;

@SuppressWarnings("deprecation")
class SharedSettings {

    /**
     * Legacy store, set only by initializeSecure and cleared near the end of migrate; while it is
     * set, every getter reads it instead of plainPrefs.
     */
    @Deprecated
    private static SecurePreferences securePrefs;
    /**
     * Created once and kept across forced re-initialization, because initPlainPrefs only creates
     * it when it is null.
     */
    private static SharedPreferences plainPrefs;
    /**
     * Holds no data itself; it is the handle callers get back, and checkInitialized requires it.
     */
    private static SharedSettings instance;
    /**
     * Starts true in each process and becomes false either when open finds no legacy alias or when
     * migrate finishes, after which open goes straight to initialize.
     */
    private static boolean migrationPending = true;

    private SharedSettings() {

    }

    /**
     * Passes only when the singleton exists and at least one of the two stores is set.
     */
    private static void checkInitialized() throws MIBException {
        if (instance == null || (securePrefs == null && plainPrefs == null))
            throw new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED);
    }

    /**
     * On the first call with the legacy alias still in the keystore this migrates; on later calls,
     * or when there is no alias, it only opens the plain store.
     */
    static SharedSettings open(Context context, boolean force) throws MIBException {
        if (migrationPending && SecurityHelper.hasKey("mibSdkSecure")) {
            return SharedSettings.migrate(context, force);
        } else {
            migrationPending = false;
            return SharedSettings.initialize(context, force);
        }
    }

    /**
     * With an instance already present and force false this only logs; with force it reruns
     * initPlainPrefs, which keeps the existing instance and preferences object.
     */
    static SharedSettings initialize(Context context, boolean force) throws MIBException {
        if (instance != null && !force) {
            Log.v("/MIB/MIBSharedSecure", "Try to initialize shared settings but they are already initialized.");
        } else {
            if (force)
                Log.d("/MIB/MIBSharedSecure", "Force initialization");

            initPlainPrefs(context);
            Log.d("/MIB/MIBSharedSecure", "Shared settings are initialized.");
        }
        return instance;
    }

    /**
     * Makes sure the AES key exists before any value is encrypted or decrypted; keystore failures
     * surface as an unchecked RuntimeException rather than MIBException.
     */
    private static void initPlainPrefs(Context context) throws MIBException {
        Log.d("/MIB/MIBSharedSecure", "Initializing shared settings...");
        if (instance == null)
            instance = new SharedSettings();
        final String keyAlias = "mibSdkSecureAes";
        try {
            SecurityHelper.getOrCreateKey(keyAlias);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        if (plainPrefs == null) {
            plainPrefs = context.getSharedPreferences("mibPreferences", Context.MODE_PRIVATE);
        }

        if (plainPrefs == null)
            throw new MIBException(MIBError.Name.FAIL_TO_INSTANTIATE_SHARED_SETTINGS);
    }

    /**
     * Unlike initialize, this always replaces the singleton when it runs. The store password is
     * the Base64 certificate of the "mibSdkSecure" alias, or, when none is returned, the device
     * serial passed through shiftChars.
     */
    @Deprecated
    static SharedSettings initializeSecure(Context context, boolean force) throws MIBException {

        if (instance != null && !force) {
            Log.v("/MIB/MIBSharedSecure", "Try to initialize shared settings but they are already initialized.");
        } else {
            if (force)
                Log.d("/MIB/MIBSharedSecure", "Force initialization");

            Log.d("/MIB/MIBSharedSecure", "Initializing shared settings...");
            instance = new SharedSettings();
            final String keyAlias = "mibSdkSecure";
            try {
                SecurityHelper.createKey(context, keyAlias);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            String key = SecurityHelper.getCertificateBase64(keyAlias);
            if (null == key) {
                Log.e("/MIB/MIBSharedSecure", "No pass defined ");
                key = SecurityHelper.getDeviceSerial(context);
                key = SecurityHelper.shiftChars(key);
            }
            securePrefs = new SecurePreferences(context, key, "mibPreferences");
            Log.d("/MIB/MIBSharedSecure", "Shared settings are initialized.");
        }
        return instance;
    }

    /**
     * Returns the existing instance without migrating unless it is absent or force is set.
     */
    static SharedSettings migrate(Context context, boolean force) throws MIBException {
        if (instance != null && !force) {
            return instance;
        }
        Log.d("/MIB/MIBSharedSecure", "Migrate share settings...");

        SharedSettings.initializeSecure(context, force);
        final Map<String, String> keyValues = securePrefs.getAll();
        final Hashtable<String, String> table = new Hashtable<>();
        final Hashtable<String, String> transparentKeys = new Hashtable<>();

        // Maps the hash of each listed name back to the name, so these entries are written under
        // their readable name.
        transparentKeys.put(hashKey("MIBSdkVersion"), "MIBSdkVersion");
        transparentKeys.put(hashKey("LAST_UPDATE_TIME"), "LAST_UPDATE_TIME");
        transparentKeys.put(hashKey("MIB_LOG_LEVEL"), "MIB_LOG_LEVEL");
        transparentKeys.put(hashKey("IB_APP_INSTALLATION_ID"), "IB_APP_INSTALLATION_ID");
        transparentKeys.put(hashKey("MIB_BKG_LOG_SERVICE_NOTIFICATION_IS_ENABLED"), "MIB_BKG_LOG_SERVICE_NOTIFICATION_IS_ENABLED");
        transparentKeys.put(hashKey("LAST_SYNCHRONIZATION_STATUS_KEY"), "LAST_SYNCHRONIZATION_STATUS_KEY");

        for (Map.Entry<String, String> entry : keyValues.entrySet())
            table.put(entry.getKey(), entry.getValue());

        SharedPreferences.Editor plainEditor;
        // Must run before the copy loop, because the loop needs plainPrefs and the AES key.
        initPlainPrefs(context);
        plainEditor = plainPrefs.edit();


        for (Map.Entry<String, String> entry : table.entrySet()) {
            // If no transparent key is match with the key, encrypt the value with a key
            String key = entry.getKey();
            String value = entry.getValue();

            // For example, an entry whose key equals hashKey("MIB_LOG_LEVEL") is written as
            // "MIB_LOG_LEVEL" with its value unchanged, while any other entry keeps its key and
            // gets an encrypted value, which only the hash-flagged getters decrypt.
            String clearKey = transparentKeys.get(key);

            if (null == clearKey) {
                value = SecurityHelper.encrypt("mibSdkSecureAes", value);
            } else {
                key = clearKey;
            }

            plainEditor.putString(key, value);
        }

        plainEditor.apply();
        // Clearing the reference makes every accessor use plainPrefs from here on.
        securePrefs.destroyKeys();
        securePrefs = null;

        try {
            // Removing the legacy alias keeps open from migrating again in a later process; if
            // this fails, migrationPending stays true and the error is rethrown.
            SecurityHelper.deleteKey("mibSdkSecure");
        } catch (Exception e) {
            Log.e("/MIB/MIBSharedSecure", "Fail to remove USER_SETTINGS_KEYSTORE_PASSWORD_RSA from key store");
            throw new MIBException(MIBError.Name.FAIL_CLEAR_KEYSTORE, "Fail to remove USER_SETTINGS_KEYSTORE_PASSWORD_RSA from key store", e);
        }

        migrationPending = false;
        Log.d("/MIB/MIBSharedSecure", "Migrate share settings => DONE");

        return SharedSettings.instance;
    }

    /*
        ACCESSORS
     */

    static String getString(String key) throws MIBException {
        return getString(key, false);
    }

    /**
     * The "not_defined" default marks a missing entry, so a null key, a missing key and a stored
     * null all return null. With hash set, the plain store is read under the hashed key and the
     * value decrypted; the secure store is always read with the key as given.
     */
    static String getString(String key, boolean hash) throws MIBException {
        String result = null;
        String tmp = null;

        if (key == null)
            return null;

        checkInitialized();
        if (securePrefs != null) {
            tmp = securePrefs.getString(key, "not_defined");
        } else if (plainPrefs != null) {
            if (hash)
                key = hashKey(key);
            tmp = plainPrefs.getString(key, "not_defined");
            if (hash && tmp != null && !tmp.equals("not_defined"))
                tmp = SecurityHelper.decrypt("mibSdkSecureAes", tmp);
        }

        if (tmp == null)
            return null;
        else if (!tmp.equals("not_defined"))
            result = tmp;

        return result;
    }

    static boolean putString(String key, String value) throws MIBException {
        return putString(key, value, false);
    }

    /**
     * A null key or value writes nothing and returns true. When both stores are set, writes go to
     * plainPrefs first, whereas reads go to securePrefs first.
     */
    static boolean putString(String key, String value, boolean hash) throws MIBException {
        if (key != null && value != null) {
            checkInitialized();
            SharedPreferences.Editor editor = null;

            String storedKey = hash ? hashKey(key) : key;
            String storedValue = value;
            if (plainPrefs != null) {
                editor = plainPrefs.edit();
                if (hash)
                    storedValue = SecurityHelper.encrypt("mibSdkSecureAes", value);
            } else if (securePrefs != null) {
                editor = securePrefs.edit();
                // The secure store keeps its keys unhashed
                storedKey = key;
            }

            if (editor == null)
                return true;
            
            SharedPreferences.Editor ret = null;
            // apply stores the value in memory at once and writes to disk in the background, so a
            // true result does not mean the value has reached disk.
            ret = editor.putString(storedKey, storedValue);
            if (ret == null) {
                Log.e("/MIB/MIBSharedSecure", "cannot add '" + key + "' with value '" + value + "'");
                return false;
            }

            editor.apply();
        }
        return true;
    }

    static Boolean getBoolean(String key) throws MIBException {
        return getBoolean(key, false);
    }

    /**
     * Only the exact strings "true" and "false" convert; null or empty gives null, and any other
     * text is logged and also gives null.
     */
    static Boolean getBoolean(String key, boolean hash) throws MIBException {
        checkInitialized();
        String result = null;

        if (securePrefs != null) {
            result = securePrefs.getString(key, null);
        } else if (plainPrefs != null) {
            if (hash)
                key = hashKey(key);
            result = plainPrefs.getString(key, null);
            if (hash && result != null)
                result = SecurityHelper.decrypt("mibSdkSecureAes", result);
        }

        if (MIBHelpers.isNullOrEmpty(result))
            return null;
        else if ("true".equals(result))
            return true;
        else if ("false".equals(result))
            return false;
        else
            Log.e("/MIB/MIBSharedSecure", "Value '" + result + "' is not 'true' or 'false'");
        return null;
    }

    static boolean putBoolean(String key, boolean value) throws MIBException {
        return putBoolean(key, value, false);
    }

    /**
     * Stored as text, so getBoolean reads it back with the same hash flag.
     */
    static boolean putBoolean(String key, boolean value, boolean hash) throws MIBException {
        return putString(key, value ? "true" : "false", hash);
    }

    static Integer getInteger(String key) throws MIBException {
        return getInteger(key, false);
    }

    /**
     * For example, "42" gives 42, while "4.2" or "3000000000" (beyond the int range) makes
     * parseInt throw, which is logged and returns null.
     */
    static Integer getInteger(String key, boolean hash) throws MIBException {
        checkInitialized();
        String value = null;

        if (securePrefs != null) {
            value = securePrefs.getString(key, null);
        } else if (plainPrefs != null) {
            if (hash)
                key = hashKey(key);
            value = plainPrefs.getString(key, null);
            if (hash && value != null)
                value = SecurityHelper.decrypt("mibSdkSecureAes", value);
        }

        try {
            if (MIBHelpers.isNullOrEmpty(value))
                return null;
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            Log.e("/MIB/MIBSharedSecure", "Value '" + value + "' is not an integer", ex);
        }
        return null;
    }

    static boolean putInt(String key, int value) throws MIBException {
        return putInt(key, value, false);
    }

    static boolean putInt(String key, int value, boolean hash) throws MIBException {
        // Decimal text, for example -7 becomes "-7".
        return putString(key, "" + value, hash);
    }

    static Long getLong(String key) throws MIBException {
        return getLong(key, false);
    }

    /**
     * Same lookup as getInteger, but the text must fit a long, so "3000000000" parses here.
     */
    static Long getLong(String key, boolean hash) throws MIBException {
        checkInitialized();
        String value = null;

        if (securePrefs != null) {
            value = securePrefs.getString(key, null);
        } else if (plainPrefs != null) {
            if (hash)
                key = hashKey(key);
            value = plainPrefs.getString(key, null);
            if (hash && value != null)
                value = SecurityHelper.decrypt("mibSdkSecureAes", value);
        }

        try {
            if (MIBHelpers.isNullOrEmpty(value))
                return null;
            return Long.parseLong(value);
        } catch (NumberFormatException ex) {
            Log.e("/MIB/MIBSharedSecure", "Value '" + value + "' is not an integer", ex);
        }
        return null;
    }

    static boolean putLong(String key, long value) throws MIBException {
        return putLong(key, value, false);
    }

    static boolean putLong(String key, long value, boolean hash) throws MIBException {
        return putString(key, "" + value, hash);
    }

    static void remove(String key) {
        remove(key, false);
    }

    /**
     * Does not call checkInitialized, so before initialization it changes nothing. The entry is
     * deleted from each store that is set; the secure store is always given the raw key, and a
     * hashing failure is only logged.
     */
    static void remove(String key, boolean hash) {
        if (securePrefs != null) {
            SharedPreferences.Editor edit = securePrefs.edit();
            edit.remove(key);
            edit.apply();
        }

        if (plainPrefs != null) {
            try {
                String _key = (hash) ? hashKey(key) : key;

                SharedPreferences.Editor edit = plainPrefs.edit();
                edit.remove(_key);
                edit.apply();
            } catch (MIBException e) {
                Log.e("Fail to remove key '" + key + "'", "", e);
            }
        }
    }

    /**
     * SHA-256 over the UTF-8 bytes, Base64-encoded without line breaks, so every hashed key is 44
     * characters (32 bytes with padding). Any failure, including a null key, is rethrown as a
     * HASH_ERROR MIBException.
     */
    private static String hashKey(String key) throws MIBException {

        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] input = key.getBytes("UTF-8");
            sha256.update(input, 0, input.length);
            return Base64.encodeToString(sha256.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("/MIB/MIBSharedSecure", "Fail to get sha-256");
            throw new MIBException(MIBError.Name.HASH_ERROR, "", e);
        }
    }
}
