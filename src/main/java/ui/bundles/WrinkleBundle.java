/*
 * Supplies the wrinkle-specific settings of a skin diagnosis to the shared DiagnosisBundle flow: a
 * localized and a fixed mode name, the org and diag file names, a guide image chosen by the user's
 * gender, and good/normal/bad sample images. The result value lives in the SharedData singleton
 * rather than in this object, so it outlives any one bundle instance. getDiagnosisTask reads
 * twelve wrinkle parameters through AlgoUtil and packs them, with the two file names, into a
 * WrinkleAnalysisTask, which the caller must then run.
 */
package ui.bundles;

import analysis.skin.WrinkleAnalysisTask;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.concurrent.Task;

import ui.Define;
import ui.SharedData;
import ui.algorithm.AlgoUtil;

import util.Log;

public class WrinkleBundle extends DiagnosisBundle {
private final String TAG = getClass().getSimpleName();
    public WrinkleBundle(ResourceBundle rb) {
        super(rb);
    }

    /**
     * Returns the localized label, looked up under the same key that getModeName returns as a
     * fixed string.
     */
    @Override public String getDiagnosisModeName() {
        return SharedData.getInstance().getResourceBundle().getString("Wrinkle");
    }

    @Override public String getModeName() {
        return "Wrinkle";
    }

    @Override public int getResultValue() {
        return SharedData.getInstance().getWrinkleResultValue();
    }

    /**
     * Starts empty and is returned by reference, so entries a caller adds through getOrgFileNames
     * stay visible to later calls; mDiagFileNames works the same way.
     */
    private ArrayList<String> mOrgFileNames = new ArrayList<String>();

    @Override public ArrayList<String> getOrgFileNames() {
        return mOrgFileNames;
    }

    private ArrayList<String> mDiagFileNames = new ArrayList<String>();

    @Override public ArrayList<String> getDIagFileNames() {
        return mDiagFileNames;
    }

    @Override public String getOrgFileName() {
        return Define.WRINKLE_ORG_FILE;
    }

    @Override public String getDiagFileName() {
        return Define.WRINKLE_DIAG_FILE;
    }

    @Override public Task getDiagnosisTask() {
        // Each parameter is logged here and then read again for the constructor, so every value
        // goes through AlgoUtil twice.
        Log.e(TAG, "wrinkleH: " + AlgoUtil.getAlgo("WRINKLE_H"));
        Log.e(TAG, "wrinkleL: " + AlgoUtil.getAlgo("WRINKLE_L"));
        Log.e(TAG, "wrinkleT0: " + AlgoUtil.getAlgo("WRINKLE_T0"));
        Log.e(TAG, "wrinkleT1: " + AlgoUtil.getAlgo("WRINKLE_T1"));
        Log.e(TAG, "wrinkleT2: " + AlgoUtil.getAlgo("WRINKLE_T2"));
        Log.e(TAG, "wrinkleT3: " + AlgoUtil.getAlgo("WRINKLE_T3"));
        Log.e(TAG, "wrinkleW1: " + AlgoUtil.getAlgo("WRINKLE_W1"));
        Log.e(TAG, "wrinkleW2: " + AlgoUtil.getAlgo("WRINKLE_W2"));
        Log.e(TAG, "wrinkleW3: " + AlgoUtil.getAlgo("WRINKLE_W3"));
        Log.e(TAG, "wrinkleC0: " + AlgoUtil.getAlgo("WRINKLE_C0"));
        Log.e(TAG, "wrinkleC1: " + AlgoUtil.getAlgo("WRINKLE_C1"));
        Log.e(TAG, "wrinkleC2: " + AlgoUtil.getAlgo("WRINKLE_C2"));
        // Arguments are positional: org file, diag file, then H, L, T0–T3, W1–W3, C0–C2. Since
        // every value comes from the same getAlgo call, swapping two of them still compiles but
        // hands the task a different parameter. The task is only created here, not started.
        WrinkleAnalysisTask task = new WrinkleAnalysisTask(getOrgFileName(), getDiagFileName(),
                AlgoUtil.getAlgo("WRINKLE_H"), AlgoUtil.getAlgo("WRINKLE_L"), AlgoUtil.getAlgo("WRINKLE_T0"), AlgoUtil.getAlgo("WRINKLE_T1"),
                AlgoUtil.getAlgo("WRINKLE_T2"), AlgoUtil.getAlgo("WRINKLE_T3"),
                AlgoUtil.getAlgo("WRINKLE_W1")
                , AlgoUtil.getAlgo("WRINKLE_W2"), AlgoUtil.getAlgo("WRINKLE_W3"),
                AlgoUtil.getAlgo("WRINKLE_C0"), AlgoUtil.getAlgo("WRINKLE_C1"), AlgoUtil.getAlgo("WRINKLE_C2"));
        return task;
    }

    @Override public void setResultValue(int value) {
        SharedData.getInstance().setWrinkleResultValue(value);
    }

    @Override public String getBgImage() {
        // The literal comes first, so a null gender causes no error; null, like any value other
        // than exactly gender_female, picks the male guide image.
        if ("gender_female".equals(SharedData.getInstance().getUserGender())) {
            return "wrinkle-guideimage-female";
        } else {
            return "wrinkle-guideimage-male";
        }
    }

    @Override public String getMode() {
        return "MODE_SKIN_WRINKLE";
    }

    @Override protected String[][][] getCompareImages() {
        // One group holding three {image path, caption} pairs in the order good, normal, bad; the
        // captions are looked up from the current resource bundle on each call.
        String[][][] images =
                new String[][][] { {
                        { "fxml/css/image/sample_wrinkle_good.jpg",
                                SharedData.getInstance().getResourceBundle().getString("SkinCompareGood") },
                        { 
                          "fxml/css/image/sample_wrinkle_normal.jpg",
                                SharedData.getInstance().getResourceBundle().getString(
                                        "SkinCompareNormal") }, 
                        { "fxml/css/image/sample_wrinkle_bad.jpg",
                                SharedData.getInstance().getResourceBundle().getString("SkinCompareBad") } } };
        return images;
    }
}
