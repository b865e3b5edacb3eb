/*
 * Stores application settings as one JSON object in a file that is read from disk on every get and
 * every set. setSettingData reads the object, changes one key and writes the whole object back as
 * UTF-8. The private read and the setter are synchronized on the class, so two sets cannot
 * interleave their read and write steps.
 */
package util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import ui.Define;

public class SettingUtil {

    private static final String TAG = SettingUtil.class.getSimpleName();

    private synchronized static JSONObject getSettingData() {
        // A missing or empty file holds no settings. A file that cannot be read or parsed gives
        // null, so no save overwrites it.
        File file = new File(Define.SETTING_FILE_PATH);
        if (file.length() == 0) {
            return new JSONObject();
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            String str = new String(Utils.getBytesFromInputStream(fis), "utf-8");
            return new JSONObject(str);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    Logger.getLogger(SettingUtil.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Adds the key or replaces its value. The write is skipped when the current file could not be
     * parsed, and it is also skipped when the file could not be read.
     */
    public synchronized static void setSettingData(String key, Object value) {
        JSONObject obj = getSettingData();
        if (obj == null) {
            return;
        }
        FileOutputStream fos = null;
        try {
            obj.put(key, value);
            fos = new FileOutputStream(Define.SETTING_FILE_PATH);
            fos.write(obj.toString().getBytes("utf-8"));
            fos.flush();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    Logger.getLogger(SettingUtil.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * This method is not synchronized itself, but the read it calls is. The org.json get throws
     * for an absent key, so a missing key returns defaultValue, just as a failed read does.
     * Callers cast the result, for example to String with "" as the default.
     */
    public static Object getSettingData(String key, Object defaultValue) {
        JSONObject obj = getSettingData();
        if (obj == null) {
            return defaultValue;
        }
        try {
            return obj.get(key);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return defaultValue;
    }
}
