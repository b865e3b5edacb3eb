/*
 * Supplies the melanin measurement to the diagnosis screens. It provides fixed original and
 * diagnosis file paths, the "MODE_SKIN_MELANIN" key that SkinDefineData matches on, gender-based
 * guide images and a good/normal/bad comparison table. The result goes through the SharedData
 * singleton, and the analysis task takes seven parameters read from AlgoUtil.
 */
package ui.bundles;

import analysis.skin.MelaninAnalysisTask;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.concurrent.Task;

import ui.Define;
import ui.SharedData;
import ui.algorithm.AlgoUtil;

import util.Log;

public class MelaninBundle extends DiagnosisBundle {
    private final String TAG = this.getClass().getSimpleName();

    public MelaninBundle(ResourceBundle res) {
        super(res);
    }

    @Override
    public String getDiagnosisModeName() {
        return SharedData.getInstance().getResourceBundle().getString("Melanin");
    }

    @Override
    public String getModeName() {
        return "Melanin";
    }

    @Override
    public int getResultValue() {
        return SharedData.getInstance().getMelaninResultValue();
    }

    /**
     * Starts empty and is returned by reference, so additions by callers change this list; nothing
     * here fills it.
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
        return Define.MELANIN_ORG_FILE;
    }

    @Override
    public String getDiagFileName() {
        return Define.MELANIN_DIAG_FILE;
    }

    @Override
    public Task getDiagnosisTask() {
        // Seven parameters are logged, then read again and passed in the same order: L, B1, A1,
        // B2, R1, R2, W. Reordering one list without the other would make the log disagree with
        // what the task receives.
        Log.e(TAG, "melaL: " + AlgoUtil.getAlgo("MELA_L"));
        Log.e(TAG, "melaB1: " + AlgoUtil.getAlgo("MELA_B1"));
        Log.e(TAG, "melaA1: " + AlgoUtil.getAlgo("MELA_A1"));
        Log.e(TAG, "melaB2: " + AlgoUtil.getAlgo("MELA_B2"));
        Log.e(TAG, "melaR1: " + AlgoUtil.getAlgo("MELA_R1"));
        Log.e(TAG, "melaR2: " + AlgoUtil.getAlgo("MELA_R2"));
        Log.e(TAG, "melaW: " + AlgoUtil.getAlgo("MELA_W"));
        MelaninAnalysisTask task = new MelaninAnalysisTask(getOrgFileName(), getDiagFileName(),
                AlgoUtil.getAlgo("MELA_L"), AlgoUtil.getAlgo("MELA_B1"), AlgoUtil.getAlgo("MELA_A1"),
                AlgoUtil.getAlgo("MELA_B2"), AlgoUtil.getAlgo("MELA_R1"), AlgoUtil.getAlgo("MELA_R2"),
                AlgoUtil.getAlgo("MELA_W"));
        return task;
    }

    @Override
    public void setResultValue(int value) {
        // Writes to the shared singleton, so the value outlives this bundle and is what
        // getResultValue returns.
        SharedData.getInstance().setMelaninResultValue(value);
    }

    @Override
    public String getBgImage() {
        // Shares its guide image names with the hemoglobin bundle; a null gender falls through to
        // the male image.
        if("gender_female".equals(SharedData.getInstance().getUserGender())) {
            return "melanin-guideimage-female";
        } else {
            return "melanin-guideimage-male";
        }
    }

    @Override
    public String getMode() {
        return "MODE_SKIN_MELANIN";
    }

    @Override
    protected String[][][] getCompareImages() {
        // Rebuilt on each call; index 0 is the only category, with levels 0..2.
        return new String[][][] {
                {
                    {"fxml/css/image/sample_melanin_good.jpg", SharedData.getInstance().getResourceBundle().getString("SkinCompareGood")},
                    {"fxml/css/image/sample_melanin_normal.jpg", SharedData.getInstance().getResourceBundle().getString("SkinCompareNormal")},
                    {"fxml/css/image/sample_melanin_bad.jpg", SharedData.getInstance().getResourceBundle().getString("SkinCompareBad")},
                }
        };
    }

}
