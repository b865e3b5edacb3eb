/*
 * Supplies the hemoglobin measurement, listed under the mode name "Sensitivity", to the diagnosis
 * screens. It returns fixed file paths and the "MODE_SKIN_HEMOGLOBIN" key, stores the result
 * through the SharedData singleton, and builds the analysis task from four algorithm parameters
 * read from AlgoUtil.
 */
package ui.bundles;

import analysis.skin.HemoglobinAnalysisTask;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.concurrent.Task;

import ui.Define;
import ui.SharedData;
import ui.algorithm.AlgoUtil;

import util.Log;

public class HemoglobinBundle extends DiagnosisBundle {
    private final String TAG = this.getClass().getSimpleName();

    public HemoglobinBundle(ResourceBundle res) {
        super(res);
    }

    @Override
    public String getDiagnosisModeName() {
        return SharedData.getInstance().getResourceBundle().getString("Hemoglobin");
    }

    @Override
    public String getModeName() {
        // The mode name and the label key differ here: the displayed label comes from
        // "Hemoglobin", but this fixed name is "Sensitivity".
        return "Sensitivity";
    }

    @Override
    public int getResultValue() {
        return SharedData.getInstance().getHemoglobinResultValue();
    }

    /**
     * Starts empty and is handed out by reference; nothing in this class adds to it.
     */
    private ArrayList<String> mOrgFileNames = new ArrayList<>();
    @Override
    public ArrayList<String> getOrgFileNames() {
        return mOrgFileNames;
    }

    private ArrayList<String> mDiagFileNames = new ArrayList<>();
    @Override
    public ArrayList<String> getDIagFileNames() {
        return mDiagFileNames;
    }

    @Override
    public String getOrgFileName() {
        return Define.HEMOGLOBIN_ORG_FILE;
    }

    @Override
    public String getDiagFileName() {
        return Define.HEMOGLOBIN_DIAG_FILE;
    }

    @Override
    public Task getDiagnosisTask() {
        // HEMO_L0, HEMO_A0, HEMO_A20 and HEMO_W0 are logged and then passed in that order, so the
        // constructor's argument positions must match this order.
        Log.e(TAG, "hemoL0: " + AlgoUtil.getAlgo("HEMO_L0"));
        Log.e(TAG, "hemoA0: " + AlgoUtil.getAlgo("HEMO_A0"));
        Log.e(TAG, "hemoA20: " + AlgoUtil.getAlgo("HEMO_A20"));
        Log.e(TAG, "hemoW0: " + AlgoUtil.getAlgo("HEMO_W0"));
        HemoglobinAnalysisTask task = new HemoglobinAnalysisTask(getOrgFileName(), getDiagFileName(),
                AlgoUtil.getAlgo("HEMO_L0"), AlgoUtil.getAlgo("HEMO_A0"), AlgoUtil.getAlgo("HEMO_A20"), AlgoUtil.getAlgo("HEMO_W0"));
        return task;
    }

    @Override
    public void setResultValue(int value) {
        SharedData.getInstance().setHemoglobinResultValue(value);
    }

    @Override
    public String getBgImage() {
        // Uses the melanin guide images. Anything but the exact "gender_female", including null,
        // gets the male image.
        if("gender_female".equals(SharedData.getInstance().getUserGender())) {
            return "melanin-guideimage-female";
        } else {
            return "melanin-guideimage-male";
        }
    }

    @Override
    public String getMode() {
        return "MODE_SKIN_HEMOGLOBIN";
    }

    @Override
    protected String[][][] getCompareImages() {
        // One category with good, normal and bad entries at levels 0, 1 and 2, rebuilt and
        // re-localized on each call.
        return new String[][][] {
                {
                    {"fxml/css/image/sample_hemoglobin_good.jpg",  SharedData.getInstance().getResourceBundle().getString("SkinCompareGood")},
                    {"fxml/css/image/sample_hemoglobin_normal.jpg",SharedData.getInstance().getResourceBundle().getString("SkinCompareNormal")},
                    {"fxml/css/image/sample_hemoglobin_bad.jpg",   SharedData.getInstance().getResourceBundle().getString("SkinCompareBad")},
                }

        };
    }
}
