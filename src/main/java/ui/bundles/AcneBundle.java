/*
 * Supplies the acne ("Trouble") measurement to the diagnosis screens: fixed file paths, a
 * localized name, guide and comparison images, and an analysis task built from three algorithm
 * parameters. The result is stored in and read from the SharedData singleton rather than this
 * object, so every acne bundle sees the same value.
 */
package ui.bundles;

import analysis.skin.AcneAnalysisTask;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.concurrent.Task;

import ui.Define;
import ui.SharedData;
import ui.algorithm.AlgoUtil;

import util.Log;

public class AcneBundle extends DiagnosisBundle {
    private final String TAG = this.getClass().getSimpleName();

    public AcneBundle(ResourceBundle res) {
        super(res);
    }

    @Override
    public String getDiagnosisModeName() {
        return SharedData.getInstance().getResourceBundle().getString("Trouble");
    }

    @Override
    public String getModeName() {
        return "Trouble";
    }

    @Override
    public int getResultValue() {
        return SharedData.getInstance().getAcneResultValue();
    }

    /**
     * Starts empty and is returned by reference, so callers that add names change this list
     * directly; nothing in this class fills it.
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
        return Define.ACNE_ORG_FILE;
    }

    @Override
    public String getDiagFileName() {
        return Define.ACNE_DIAG_FILE;
    }

    @Override
    public Task getDiagnosisTask() {
        // Each parameter is looked up once for logging and again for the constructor. The task is
        // only built here, and running it is left to the caller.
        Log.e(TAG, "acneW: " + AlgoUtil.getAlgo("ACNE_W"));
        Log.e(TAG, "acneR: " + AlgoUtil.getAlgo("ACNE_R"));
        Log.e(TAG, "acneS: " + AlgoUtil.getAlgo("ACNE_S"));
        AcneAnalysisTask task = new AcneAnalysisTask(getOrgFileName(), getDiagFileName(),
                AlgoUtil.getAlgo("ACNE_W"), AlgoUtil.getAlgo("ACNE_R"), AlgoUtil.getAlgo("ACNE_S"));
        return task;
    }

    @Override
    public void setResultValue(int value) {
        SharedData.getInstance().setAcneResultValue(value);
    }

    @Override
    public String getBgImage() {
        // Acne reuses the pore guide images. Only the exact string "gender_female" picks the
        // female image, so a null or any other gender gets the male one.
        if("gender_female".equals(SharedData.getInstance().getUserGender())) {
            return "pore-guideimage-female";
        } else {
            return "pore-guideimage-male";
        }
    }

    @Override
    public String getMode() {
        return "MODE_SKIN_ACNE";
    }

    @Override
    protected String[][][] getCompareImages() {
        return new String[][][] {
                {
                    {"fxml/css/image/sample_acne_good.jpg",    SharedData.getInstance().getResourceBundle().getString("SkinCompareGood")},
                    {"fxml/css/image/sample_acne_normal.jpg",  SharedData.getInstance().getResourceBundle().getString("SkinCompareNormal")},
                    {"fxml/css/image/sample_acne_bad.jpg",     SharedData.getInstance().getResourceBundle().getString("SkinCompareBad")},
                }
        };
    }
}
