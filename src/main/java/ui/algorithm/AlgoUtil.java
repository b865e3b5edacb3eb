/*
 * Resolves named integer parameters, each key being a String constant whose value is also the
 * property name looked up in a JSON file. getAlgo first picks a built-in default for the key. When
 * algo.dat exists under Define.ALGO_DIR, getAlgo reads and parses that whole file through
 * getAlgorithmAcc on every call and returns the file's integer for the key. Any JSONException,
 * whether from a missing key, a non-integer value or unparsable text, is logged and the built-in
 * default is returned instead.
 */
package ui.algorithm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import ui.Define;

import util.Utils;

public class AlgoUtil {

    /**
     * Each constant's value matches its name, so the same text both selects a default in getAlgo
     * and names the property in algo.dat.
     */
    public static final String SEBUM_R = "SEBUM_R";
    public static final String PORE_H = "PORE_H";
    public static final String PORE_L = "PORE_L";
    public static final String PORE_S = "PORE_S";
    public static final String PORE_W = "PORE_W";
    public static final String MELA_L = "MELA_L";
    public static final String MELA_B1 = "MELA_B1";
    public static final String MELA_A1 = "MELA_A1";
    public static final String MELA_B2 = "MELA_B2";
    public static final String MELA_R1 = "MELA_R1";
    public static final String MELA_R2 = "MELA_R2";
    public static final String MELA_W = "MELA_W";
    public static final String ACNE_W = "ACNE_W";
    public static final String ACNE_R = "ACNE_R";
    public static final String ACNE_S = "ACNE_S";
    public static final String WRINKLE_H = "WRINKLE_H";
    public static final String WRINKLE_L = "WRINKLE_L";
    public static final String WRINKLE_T0 = "WRINKLE_T0";
    public static final String WRINKLE_T1 = "WRINKLE_T1";
    public static final String WRINKLE_T2 = "WRINKLE_T2";
    public static final String WRINKLE_T3 = "WRINKLE_T3";
    public static final String WRINKLE_W1 = "WRINKLE_W1";
    public static final String WRINKLE_W2 = "WRINKLE_W2";
    public static final String WRINKLE_W3 = "WRINKLE_W3";
    public static final String WRINKLE_C0 = "WRINKLE_C0";
    public static final String WRINKLE_C1 = "WRINKLE_C1";
    public static final String WRINKLE_C2 = "WRINKLE_C2";
    public static final String HEMO_L0 = "HEMO_L0";
    public static final String HEMO_A0 = "HEMO_A0";
    public static final String HEMO_A20 = "HEMO_A20";
    public static final String HEMO_W0 = "HEMO_W0";

    public static final String KERATIN_TH1 = "KERATIN_TH1";
    public static final String KERATIN_TH2 = "KERATIN_TH2";
    public static final String KERATIN_TH3 = "KERATIN_TH3";
    public static final String KERATIN_G = "KERATIN_G";
    public static final String KERATIN_W = "KERATIN_W";
    public static final String KERATIN_HL = "KERATIN_HL";
    public static final String KERATIN_HG = "KERATIN_HG";

    /**
     * These names differ from their values: HAIR_HEMO_L is looked up as "HEMO_L1", so algo.dat
     * must use the value text, not the field name.
     */
    public static final String HAIR_HEMO_L = "HEMO_L1";
    public static final String HAIR_HEMO_A = "HEMO_A1";
    public static final String HAIR_HEMO_A2 = "HEMO_A21";
    public static final String HAIR_HEMO_W = "HEMO_W1";
    public static final String HAIR_HEMO_HL = "HEMO_HL1";
    public static final String HAIR_HEMO_HG = "HEMO_HG1";


    /**
     * All members are static, so instances carry no state.
     */
    public AlgoUtil() {

    }

    /**
     * Returns true only when both the directory and the file exist; the file path is ALGO_DIR with
     * "algo.dat" appended directly, with no separator inserted between them.
     */
    public static boolean existAlgoFile() {
        File dir = new File(Define.ALGO_DIR);

        if (!dir.exists())
            return false;

        File algoFile = new File(Define.ALGO_DIR + "algo.dat");

        return algoFile.exists();
    }

    /**
     * Returns the algo.dat value for the key when present, otherwise a built-in default; for
     * example, SEBUM_R gives 105 when no file exists.
     */
    public static int getAlgo(String key) {
        int defaultValue = 0;

        // Keys are compared with ==, so a default matches only when the caller passes the same
        // String instance, such as one of these constants or an equal literal; any other key keeps
        // the default 0.
        if (key == SEBUM_R)
            defaultValue = 105;
        else if (key == PORE_H)
            defaultValue = 91;
        else if (key == PORE_L)
            defaultValue = 85;
        else if (key == PORE_S)
            defaultValue = 3;
        else if (key == PORE_W)
            defaultValue = 9;
        else if (key == MELA_L)
            defaultValue = 82;
        else if (key == MELA_B1)
            defaultValue = 150;
        else if (key == MELA_A1)
            defaultValue = 19;
        else if (key == MELA_B2)
            defaultValue = 78;
        else if (key == MELA_R1)
            defaultValue = 1;
        else if (key == MELA_R2)
            defaultValue = 7;
        else if (key == MELA_W)
            defaultValue = 3;
        else if (key == ACNE_W)
            defaultValue = 100;
        else if (key == ACNE_R)
            defaultValue = 180;
        else if (key == ACNE_S)
            defaultValue = 30;
        else if (key == WRINKLE_H)
            defaultValue = 40;
        else if (key == WRINKLE_L)
            defaultValue = 20;
        else if (key == WRINKLE_T0)
            defaultValue = 60;
        else if (key == WRINKLE_T1)
            defaultValue = 20;
        else if (key == WRINKLE_T2)
            defaultValue = 100;
        else if (key == WRINKLE_T3)
            defaultValue = 15;
        else if (key == WRINKLE_W1)
            defaultValue = 16;
        else if (key == WRINKLE_W2)
            defaultValue = 30;
        else if (key == WRINKLE_W3)
            defaultValue = 25;
        else if (key == WRINKLE_C0)
            defaultValue = 10;
        else if (key == WRINKLE_C1)
            defaultValue = 20;
        else if (key == WRINKLE_C2)
            defaultValue = 10;
        else if (key == HEMO_L0)
            defaultValue = 70;
        else if (key == HEMO_A0)
            defaultValue = 14;
        else if (key == HEMO_A20)
            defaultValue = 25;
        else if (key == HEMO_W0)
            defaultValue = 15;

        else if (key == KERATIN_TH1)
            defaultValue = 0;
        else if (key == KERATIN_TH2)
            defaultValue = 20;
        else if (key == KERATIN_TH3)
            defaultValue = 0;
        else if (key == KERATIN_G)
            defaultValue = 200;
        else if (key == KERATIN_W)
            defaultValue = 20;
        else if (key == KERATIN_HL)
            defaultValue = 60;
        else if (key == KERATIN_HG)
            defaultValue = 70;

        else if (key == HAIR_HEMO_L)
            defaultValue = 70;
        else if (key == HAIR_HEMO_A)
            defaultValue = 10;
        else if (key == HAIR_HEMO_A2)
            defaultValue = 25;
        else if (key == HAIR_HEMO_W)
            defaultValue = 18;
        else if (key == HAIR_HEMO_HL)
            defaultValue = 60;
        else if (key == HAIR_HEMO_HG)
            defaultValue = 70;

        // Without the file no parsing is attempted and the default is returned directly.
        if (!existAlgoFile()) {
            return defaultValue;
        }
        try {
            // The file is reopened and parsed on each call, so edits to algo.dat take effect on
            // the next lookup.
            JSONObject jsonObj = getAlgorithmAcc();

            // getInt throws JSONException when the key is absent or its value cannot be read as an
            // int, and control then falls through to the default below.
            return jsonObj.getInt(key);

        } catch (JSONException ex) {
            Logger.getLogger(AlgoUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return defaultValue;
    }

    /**
     * Reads all bytes of algo.dat and parses them as one JSON object; new String decodes the bytes
     * with the platform default charset, and text that is not a JSON object throws JSONException
     * to the caller.
     */
    public static JSONObject getAlgorithmAcc() throws JSONException {
        FileInputStream fis = null;

        try {
            // A FileNotFoundException here is only logged, so fis stays null when it is passed to
            // the read below.
            fis = new FileInputStream(Define.ALGO_DIR + "algo.dat");
        } catch (FileNotFoundException ex) {
            Logger.getLogger(AlgoUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return new JSONObject(new String(Utils.getBytesFromInputStream(fis)));
    }
}
