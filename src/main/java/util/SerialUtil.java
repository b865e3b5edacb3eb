/*
 * Keeps a local list of serial-number records and the checks, lookups and downloads built on them.
 * The records are one JSON array in a file. Each writer reads the whole array through
 * getSettingData, builds a changed copy in memory and rewrites the file. Lookups combine that file
 * with the last connected serial stored by SettingUtil, for example to decide authorisation or
 * inactive mode. JavaFX Task subclasses run the authorisation request, the download-path request
 * and the product archive download, which writes Product.zip into a per-serial folder under the
 * product directory.
 */
package util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.Define;
import ui.SharedData;

public class SerialUtil {

    private static final String TAG = SerialUtil.class.getSimpleName();

    public static final int LENSTYPE_SKIN_ONLY = 0;
    public static final int LENSTYPE_HAIR2_ONLY = 1;
    public static final int LENSTYPE_HAIR3_ONLY = 2;
    public static final int LENSTYPE_HAIR2_HAIR3 = 3;
    public static final int LENSTYPE_ALL = 4;

    /**
     * Matching is case-sensitive and covers only the listed capitals, so any other character, such
     * as 'D', 'G' or a lowercase 'a', falls through to LENSTYPE_ALL.
     */
    public static int getLensType(char lensType) {
        int result = LENSTYPE_ALL;
        switch (lensType) {
            case 'A':
                result = LENSTYPE_SKIN_ONLY;
                break;
            case 'B':
            case 'E':
            case 'I':
                result = LENSTYPE_HAIR2_ONLY;
                break;
            case 'C':
            case 'H':
                result = LENSTYPE_HAIR2_HAIR3;
                break;
            case 'F':
            case 'J':
                result = LENSTYPE_HAIR3_ONLY;
                break;
        }
        return result;
    }

    /**
     * True only for a non-empty serial whose first two characters are K1 after upper-casing, so a
     * serial starting with "k1" also matches. Null and empty input give false.
     */
    public static boolean isAmwayDevice(String serialNumber) {
        if (TextUtils.isEmpty(serialNumber)) {
            return false;
        }
        return serialNumber.toUpperCase().startsWith("K1");
    }

    /**
     * Reads the last connected serial from the settings file, then looks up its record in the
     * serial file. A missing setting, an empty value or no matching record all count as not
     * authorised.
     */
    public static boolean isLastSerialAuthed() {
        String serialNumber = (String) SettingUtil.getSettingData("setting_last_connected_serial", "");
        if (TextUtils.isEmpty(serialNumber)) {
            return false;
        } else {
            SerialInfo info = SerialUtil.getSerialInfos(serialNumber);
            if (info != null) {
                return info.getIsAuth();
            } else {
                return false;
            }
        }
    }

    /**
     * Accepts only 15-character serials whose last character equals a check character computed
     * from a weighted sum over the first 14 characters.
     */
    public static boolean isValidSerial(String serialNumber) {
        if (serialNumber == null) {
            return false;
        }
        if (TextUtils.isEmpty(serialNumber)) {
            return false;
        }
        if (serialNumber.length() != 15) {
            return false;
        }
        String target = serialNumber.substring(0, 14);
        Log.e(TAG, "target:" + target);
        // The weights multiply the raw char codes, not digit values, so '0' contributes 48 times
        // its weight rather than 0.
        int[] num = {2, 3, 4, 5, 6, 7, 8, 9, 2, 3, 4, 5, 6, 7};
        int sum = 0;
        for (int loop = 0; loop < target.length(); loop++) {
            char c = target.charAt(loop);
            sum += (c * num[loop]);
        }
        System.out.println("sum : " + sum);
        char[] last = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z' };
        // The table has 36 symbols but the modulus is 35, so div is 0..34 and res runs from 35
        // down to 1; index 0 ('0') is never the expected character. Example: sum 1000 gives 1000 %
        // 35 = 20, res = 36 - 20 - 1 = 15, so the expected character is 'F'.
        int div = sum % (last.length - 1);
        int res = (last.length) - div - 1;
        char verification = last[res];
        Log.e(TAG, "verifacation:" + verification);
        // The comparison is case-sensitive, so a lowercase check character fails.
        return (serialNumber.charAt(14) == verification);
    }

    /**
     * Runs the authorisation request for one serial on a background thread. The String returned by
     * NetworkUtil.authSerial becomes the task value, and an exception it throws puts the task in
     * the failed state.
     */
    public static class AuthTask extends Task<String> {

        private String serialNumber;

        public AuthTask(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        @Override
        protected String call() throws Exception {
            return NetworkUtil.authSerial(this.serialNumber);
        }
    }

    /**
     * Same pattern as AuthTask; the task value is whatever NetworkUtil.getDownloadUrl returns for
     * the serial.
     */
    public static class DownloadUrlTask extends Task<String> {

        private String serialNumber;

        public DownloadUrlTask(String serialNumber) {
            this.serialNumber = serialNumber;
        }

        @Override
        protected String call() throws Exception {
            return NetworkUtil.getDownloadUrl(serialNumber);
        }
    }

    /**
     * In milliseconds; runDownload uses it for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 20000; //20 sec

    /**
     * Downloads the given path from a fixed host into <product dir><serial>/Product.zip, creating
     * the folder first. Returns false on any exception, which is logged and not rethrown, and also
     * when the thread was interrupted; otherwise it returns true. Because the finally block can
     * return, its interrupt check overrides both of the other results.
     */
    public static boolean runDownload(String downloadUrl, String serialNumber) throws Exception {

        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection con = null;
        File dir = null;
        try {
            // The product directory path is joined directly to the serial, so it has to end in a
            // separator for the folder to sit inside that directory.
            dir = new File(Define.getInstance().getProductDirPath() + serialNumber);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            Log.e(TAG, "downloadUrl:" + String.format("http://serial.vendor.example%s", downloadUrl));
            URL url = new URL(String.format("http://serial.vendor.example%s", downloadUrl));
            con = (HttpURLConnection) url.openConnection();
            con.setReadTimeout(TIMEOUT);
            con.setConnectTimeout(TIMEOUT);
            con.setDoInput(true);
            con.setDoOutput(true);
            con.connect();

            // download the file
            int lenghtOfFile = con.getContentLength();
            input = new BufferedInputStream(url.openStream());

            // Output stream to write file
            output = new FileOutputStream(Define.getInstance().getProductDirPath() + serialNumber + File.separator + "Product.zip");
            byte data[] = new byte[1024];

            long total = 0;
            int count;
            // Copies in 1024-byte chunks. The interrupt flag is checked before each read, so
            // interrupting the worker thread stops the copy between chunks.
            while (!Thread.currentThread().isInterrupted() && (count = input.read(data)) != -1) {
                total += count;
                output.write(data, 0, count);
            }
            if (Thread.currentThread().isInterrupted()) {

            }
            // flushing output
            if (output != null) {
                output.flush();

            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The streams are closed before the connection is dropped; an error while closing is
            // only logged.
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (con != null) {
                con.disconnect();
            }
            // check interrupted
            if (Thread.currentThread().isInterrupted()) {
                File f = new File(Define.getInstance().getProductDirPath() + serialNumber + File.separator + "Product.zip");
                if (f.exists()) {
                    f.delete();
                }
                return false;
            }
        }

        return true;
    }

    /**
     * Background wrapper for runDownload: its Boolean value is true only when the archive was
     * fully copied with no error and no interruption. The getters return the same paths that
     * runDownload writes to.
     */
    public static class ProductDownloadTask extends Task<Boolean> {

        private String urlParameter;
        private String serialNumber;

        public ProductDownloadTask(String url, String serialNumber) {
            this.urlParameter = url;
            this.serialNumber = serialNumber;
        }

        public String getZipFilePath() {
            return Define.getInstance().getProductDirPath() + serialNumber + File.separator + "Product.zip";
        }

        public String getZipDirPath() {
            return Define.getInstance().getProductDirPath() + serialNumber + File.separator;
        }

        public String getDownloadUrl() {
            return urlParameter;
        }

        @Override
        protected Boolean call() throws Exception {
            return runDownload(this.urlParameter, this.serialNumber);
        }
    }

    /**
     * Reads the whole file and parses it as a JSON array. A missing, unreadable or malformed file
     * yields a new empty array instead of an error, so callers treat it as holding no records.
     */
    private static JSONArray getSettingData(String filePath) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            String str = new String(Utils.getBytesFromInputStream(fis));
            JSONArray array = new JSONArray(str);
            return array;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    Logger.getLogger(SettingUtil.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return new JSONArray();
    }

    /**
     * Adds a record only when no stored record has the same serial; for a duplicate it returns
     * without writing. It creates the file if it is missing and then writes the whole array back.
     * The zip field is not written here; editAuthStatus and setZipName are the methods that set
     * it.
     */
    public static void appendSerialInfo(SerialInfo info) {
        JSONArray array = getSettingData(Define.SERIAL_INFO_FILE_PATH);
        File f = new File(Define.SERIAL_INFO_FILE_PATH);
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException ex) {
                Logger.getLogger(SettingUtil.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // A record without a serial field throws here; the exception is logged and the
                // append still goes ahead.
                if (obj.getString("serial").equals(info.getSerialNumber())) {
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("serial", info.getSerialNumber());
            obj.put("authstatus", info.getIsAuth());
            obj.put("manualstatus", info.getIsManual());
            obj.put("version", info.getProductVersion());
            obj.put("sub_vendor", info.getSubVendor());

            // The whole file is rewritten with the old records plus the new one, encoded in the
            // platform default charset.
            array.put(obj);
            FileOutputStream fos = new FileOutputStream(Define.SERIAL_INFO_FILE_PATH);
            fos.write(array.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Renames every record whose serial equals orgSerialKey. For that record it resets authstatus
     * to false, empties zip and removes version. All other records are copied unchanged. Returns
     * without writing when the file does not exist.
     */
    public static void editSerialKey(String orgSerialKey, String editSerialKey) {
        JSONArray array = getSettingData(Define.SERIAL_INFO_FILE_PATH);
        File f = new File(Define.SERIAL_INFO_FILE_PATH);
        if (!f.exists()) {
            return;
        }
        JSONArray writeArray = new JSONArray();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj.getString("serial").equals(orgSerialKey)) {
                    obj.put("serial", editSerialKey);
                    obj.put("authstatus", false);
                    obj.put("zip", "");
                    obj.remove("version");
                }
                writeArray.put(obj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            FileOutputStream fos = new FileOutputStream(Define.SERIAL_INFO_FILE_PATH);
            fos.write(writeArray.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets version on each record matching orgSerialKey, with the same read, copy and rewrite
     * steps as editSerialKey. If no serial matches, the content stays the same but the file is
     * still rewritten.
     */
    public static void setDownloadVersion(String orgSerialKey, String version) {
        JSONArray array = getSettingData(Define.SERIAL_INFO_FILE_PATH);
        File f = new File(Define.SERIAL_INFO_FILE_PATH);
        if (!f.exists()) {
            return;
        }
        JSONArray writeArray = new JSONArray();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj.getString("serial").equals(orgSerialKey)) {
                    obj.put("version", version);
                }
                writeArray.put(obj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            FileOutputStream fos = new FileOutputStream(Define.SERIAL_INFO_FILE_PATH);
            fos.write(writeArray.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the zip field on each record matching orgSerialKey, with the same read, copy and
     * rewrite steps; it does nothing when the file is missing.
     */
    public static void setZipName(String orgSerialKey, String zipName) {
        JSONArray array = getSettingData(Define.SERIAL_INFO_FILE_PATH);
        File f = new File(Define.SERIAL_INFO_FILE_PATH);
        if (!f.exists()) {
            return;
        }
        JSONArray writeArray = new JSONArray();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj.getString("serial").equals(orgSerialKey)) {
                    obj.put("zip", zipName);
                }
                writeArray.put(obj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            FileOutputStream fos = new FileOutputStream(Define.SERIAL_INFO_FILE_PATH);
            fos.write(writeArray.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Updates authstatus, zip and sub_vendor together on every record matching serialKey;
     * manualstatus and version keep their values.
     */
    public static void editAuthStatus(String serialKey, boolean isAuth, String zip, String subVendor) {
        JSONArray array = getSettingData(Define.SERIAL_INFO_FILE_PATH);
        File f = new File(Define.SERIAL_INFO_FILE_PATH);
        if (!f.exists()) {
            return;
        }
        JSONArray writeArray = new JSONArray();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                if (obj.getString("serial").equals(serialKey)) {
                    obj.put("authstatus", isAuth);
                    obj.put("zip", zip);
                    obj.put("sub_vendor", subVendor);
                }
                writeArray.put(obj);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            FileOutputStream fos = new FileOutputStream(Define.SERIAL_INFO_FILE_PATH);
            fos.write(writeArray.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps only the records whose serial is not in keys, then rewrites the file. An empty list
     * rewrites the file unchanged, and if several records share one listed serial, all of them are
     * removed.
     */
    public static void deleteSerialKey(ArrayList<String> keys) {
        JSONArray array = getSettingData(Define.SERIAL_INFO_FILE_PATH);
        File f = new File(Define.SERIAL_INFO_FILE_PATH);
        if (!f.exists()) {
            return;
        }
        JSONArray writeArray = new JSONArray();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Log.e("TAG", "deleteSerialKey-1");
                if (!keys.contains(obj.getString("serial"))) {
                    Log.e("TAG", "deleteSerialKey-2");
                    writeArray.put(obj);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            FileOutputStream fos = new FileOutputStream(Define.SERIAL_INFO_FILE_PATH);
            fos.write(writeArray.toString().getBytes());
            fos.flush();
            fos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a SerialInfo for each record in file order, with absent boolean fields read as false.
     * If a record cannot be read, the list built so far is returned; a missing file gives an empty
     * list.
     */
    public static ArrayList<SerialInfo> getSerialInfos() {
        JSONArray array = getSettingData(Define.SERIAL_INFO_FILE_PATH);
        ArrayList<SerialInfo> serialList = new ArrayList<SerialInfo>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                SerialInfo info = new SerialInfo(JsonUtil.getString(obj, "serial"), JsonUtil.getBoolean(obj, "authstatus", false), JsonUtil.getBoolean(obj, "manualstatus", false), JsonUtil.getString(obj, "zip"), JsonUtil.getString(obj, "version"), JsonUtil.getString(obj, "sub_vendor"));
                serialList.add(info);
            }
            return serialList;
        } catch (Exception ex) {
            ex.printStackTrace();
            return serialList;
        }
    }

    /**
     * Returns the first record whose serial exactly equals serialNumber, or null when nothing
     * matches or the file cannot be read.
     */
    public static SerialInfo getSerialInfos(String serialNumber) {

        JSONArray array = getSettingData(Define.SERIAL_INFO_FILE_PATH);
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String number = obj.getString("serial");
                if (number.equals(serialNumber)) {
                    return new SerialInfo(JsonUtil.getString(obj, "serial"), JsonUtil.getBoolean(obj, "authstatus", false), JsonUtil.getBoolean(obj, "manualstatus", false), JsonUtil.getString(obj, "zip"), JsonUtil.getString(obj, "version"), JsonUtil.getString(obj, "sub_vendor"));
                }
            }
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * Case-sensitive linear search over a list that is already loaded, so it does not read the
     * file.
     */
    public static boolean isExistKey(ArrayList<SerialInfo> infos, String key) {
        for (SerialInfo info : infos) {
            if (info.getSerialNumber().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the serial of the first record, in file order, whose manualstatus is true, or null
     * if there is none.
     */
    public static String getManualStatusKey() {
        ArrayList<SerialInfo> infos = SerialUtil.getSerialInfos();
        for (SerialInfo info : infos) {
            if (info.getIsManual()) {
                return info.getSerialNumber();
            }
        }
        return null;
    }

    /**
     * Loads the product object from the serial code file into a new map of string keys to string
     * values. On any failure the map holds only the entries read before it, and may be empty.
     */
    public static HashMap<String, String> getProductNameData() {
        FileInputStream fis = null;
        HashMap<String, String> map = new HashMap<>();
        try {
            fis = new FileInputStream(Define.SERIAL_CODE_FILE);
            String str = new String(Utils.getBytesFromInputStream(fis));
            JSONObject obj = new JSONObject(str);
            JSONObject productObj = obj.getJSONObject("product");
            Iterator<?> keys = productObj.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = productObj.getString(key);
                map.put(key, value);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    Logger.getLogger(SettingUtil.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return map;
    }

    /**
     * Same steps as getProductNameData, but it reads the model object.
     */
    public static HashMap<String, String> getModelNameData() {
        FileInputStream fis = null;
        HashMap<String, String> map = new HashMap<>();
        try {
            fis = new FileInputStream(Define.SERIAL_CODE_FILE);
            String str = new String(Utils.getBytesFromInputStream(fis));
            JSONObject obj = new JSONObject(str);
            JSONObject productObj = obj.getJSONObject("model");
            Iterator<?> keys = productObj.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = productObj.getString(key);
                map.put(key, value);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    Logger.getLogger(SettingUtil.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return map;
    }

    /**
     * Returns an empty string when no last connected serial is stored; otherwise it still reads
     * the serial file to look up the record.
     */
    public static String getSubVendor() {
        String serialNumber = (String) SettingUtil.getSettingData("setting_last_connected_serial", "");
        if (TextUtils.isEmpty(serialNumber)) {
            return "";
        } else {
            SerialInfo info = SerialUtil.getSerialInfos(serialNumber);
            String subVendor = (info == null || TextUtils.isEmpty(info.getSubVendor())) ? "China" : info.getSubVendor();
            // the stored sub vendor is overridden; always reported as "China"
            subVendor = "China";
            return subVendor;
        }
    }

    /**
     * Reports inactive when any one of these holds: there are no stored records, the last serial
     * does not start with K1, the last serial is unknown or not authorised, or SharedData reports
     * an unsuitable device. For example, an authorised K1 serial still gives true once that device
     * flag is set. One call can read both the settings file and the serial file more than once.
     */
    public static boolean isInactiveMode() {
        ArrayList<SerialInfo> list = SerialUtil.getSerialInfos();
        String lastSerial = (String) SettingUtil.getSettingData("setting_last_connected_serial", "");
        if (list.size() == 0 || !SerialUtil.isAmwayDevice(lastSerial) || !SerialUtil.isLastSerialAuthed() || SharedData.getInstance().isConnectInsuitableDevice()) {
            return true;
        } else {
            return false;
        }
    }

}
