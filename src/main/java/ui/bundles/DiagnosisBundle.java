/*
 * Base class for one skin measurement mode. Subclasses supply the mode key, file paths, result
 * storage and analysis task. This class derives the title, the comparison-image lookups and the
 * file-existence checks from them. The comparison table is read as [category][level][0 = image
 * path, 1 = label].
 */
package ui.bundles;

import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.concurrent.Task;

public abstract class DiagnosisBundle {
    private ResourceBundle mResourceBundle = null;

    public DiagnosisBundle(ResourceBundle res) {
        mResourceBundle = res;
    }

    public ResourceBundle getResourceBundle() {
        return mResourceBundle;
    }

    public abstract String getMode();

    public abstract String getDiagnosisModeName();

    public abstract String getModeName();

    /**
     * Appends a fixed suffix, not taken from any resource bundle, to the localized name.
     */
    public String getDiagnosisTitle() {
        return (getDiagnosisModeName() + " 측정");
    }

    public abstract String getBgImage();

    public abstract void setResultValue(int value);

    public abstract int getResultValue();

    public abstract ArrayList<String> getOrgFileNames();

    public abstract ArrayList<String> getDIagFileNames();

    public abstract String getOrgFileName();

    public abstract String getDiagFileName();

    public abstract Task getDiagnosisTask();

    protected abstract String[][][] getCompareImages();

    /**
     * Indexes past the table throw ArrayIndexOutOfBoundsException, and each call rebuilds the
     * table through the subclass.
     */
    public String getCompareImage(int index, int level) {
        return getCompareImages()[index][level][0];
    }

    public String getCompareName(int index, int level) {
        return getCompareImages()[index][level][1];
    }

    public int getCompareMaxCategory() {
        return getCompareImages().length;
    }

    /**
     * Counts the levels in category 0 only, so any other category is taken to have the same
     * length.
     */
    public int getCompareMaxIndex() {
        return getCompareImages()[0].length;
    }

    /**
     * True when a file exists at the diagnosis path; isOrgImageExist does the same check for the
     * original image path.
     */
    public boolean isDiagnosised() {
        File file = new File(getDiagFileName());
        if (file != null && file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isOrgImageExist() {
        File file = new File(getOrgFileName());
        if (file != null && file.exists()) {
            return true;
        } else {
            return false;
        }
    }
}
