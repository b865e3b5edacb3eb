/*
 * Supplies the pore measurement to the diagnosis screens. Besides the original and diagnosis
 * paths, it passes a third fixed path to the analysis task along with four parameters read from
 * AlgoUtil. The result is kept in the SharedData singleton, and the mode key matches the one
 * SkinDefineData uses for pore levels and standards.
 */
package ui.bundles;

import analysis.skin.PoreAnalysisTask;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.concurrent.Task;

import ui.Define;
import ui.SharedData;
import ui.algorithm.AlgoUtil;

import util.Log;

public class PoreBundle extends DiagnosisBundle {
    private final String TAG = this.getClass().getSimpleName();

    public PoreBundle(ResourceBundle res) {
        super(res);
    }

    @Override
    public String getDiagnosisModeName() {
        return SharedData.getInstance().getResourceBundle().getString("Pore");
    }

    @Override
    public String getModeName() {
        return "Pore";
    }

    @Override
    public int getResultValue() {
        return SharedData.getInstance().getPoreResultValue();
    }

    /**
     * Starts empty and is handed out by reference; no code in this class adds to it.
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
        return Define.PORE_ORG_FILE;
    }

    @Override
    public String getDiagFileName() {
        return Define.PORE_DIAG_FILE;
    }

    /**
     * Private and used only by getDiagnosisTask. It is not part of the base class contract, so
     * isDiagnosised and isOrgImageExist never look at this path.
     */
    private  String getThreedFileName() {
        return Define.PORE_THREED_FILE;
    }

    @Override
    public Task getDiagnosisTask() {
        // After the three paths, the arguments follow the order H, L, S, W, matching the log
        // lines. Each value is fetched twice, once to log it and once to pass it.
        Log.e(TAG, "poreH: " + AlgoUtil.getAlgo("PORE_H"));
        Log.e(TAG, "poreL: " + AlgoUtil.getAlgo("PORE_L"));
        Log.e(TAG, "poreS: " + AlgoUtil.getAlgo("PORE_S"));
        Log.e(TAG, "poreW: " + AlgoUtil.getAlgo("PORE_W"));
        PoreAnalysisTask task = new PoreAnalysisTask(getOrgFileName(), getDiagFileName(),
                getThreedFileName(),
                AlgoUtil.getAlgo("PORE_H"),
                AlgoUtil.getAlgo("PORE_L"),
                AlgoUtil.getAlgo("PORE_S"),
                AlgoUtil.getAlgo("PORE_W"));
        return task;
    }

    @Override
    public void setResultValue(int value) {
        SharedData.getInstance().setPoreResultValue(value);
    }

    @Override
    public String getBgImage() {
        // Only the exact string "gender_female" picks the female image; null or any other value
        // yields the male one.
        if("gender_female".equals(SharedData.getInstance().getUserGender())) {
            return "pore-guideimage-female";
        } else {
            return "pore-guideimage-male";
        }
    }

    @Override
    public String getMode() {
        return "MODE_SKIN_PORE";
    }

    @Override
    protected String[][][] getCompareImages() {
        return new String[][][] {
                {
                        {"fxml/css/image/sample_pore_good.jpg",    SharedData.getInstance().getResourceBundle().getString("SkinCompareGood")},
                        {"fxml/css/image/sample_pore_normal.jpg",  SharedData.getInstance().getResourceBundle().getString("SkinCompareNormal")},
                        {"fxml/css/image/sample_pore_bad.jpg",     SharedData.getInstance().getResourceBundle().getString("SkinCompareBad")},
                }
        };
    }
}
