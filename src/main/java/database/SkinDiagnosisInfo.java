/*
 * Holds one skin diagnosis record, made of two ids, a diagDate long, nine measurement values and
 * two sets of seven image paths, and renders the measurements as a JSON array string. Every field
 * comes in through one 26-argument constructor and can be replaced by its setter. toJSonString
 * reads the fields at call time, writes one object per non-zero measurement with a localized
 * display name from the SharedData resource bundle, and returns the array text. A separate
 * observable checked flag travels with the record but is never serialized.
 */
package database;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.SharedData;

import util.JsonUtil;

public class SkinDiagnosisInfo {

    private int diagId;
    private int userId;
    private long diagDate;

    /**
     * Nine measurements, of which only elasticity is a double; toJSonString treats zero in any of
     * them as not measured.
     */
    private int hydrationValue;
    private double elasticityValue;
    private int sebumUValue;
    private int sebumTValue;
    private int poreValue;
    private int melaninValue;
    private int acneValue;
    private int wrinkleValue;
    private int hemoglobinValue;

    /**
     * Seven paths, one per imaged measurement, emitted as ImagePath; hydration and elasticity have
     * none.
     */
    private String sebumUImagePath;
    private String sebumTImagePath;
    private String poreImagePath;
    private String melaninImagePath;
    private String acneImagePath;
    private String wrinkleImagePath;
    private String hemoglobinImagePath;

    /**
     * Second set of seven paths, paired one to one with the set above and emitted as
     * DiagImagePath.
     */
    private String sebumUDiagImagePath;
    private String sebumTDiagImagePath;
    private String poreDiagImagePath;
    private String melaninDiagImagePath;
    private String acneDiagImagePath;
    private String wrinkleDiagImagePath;
    private String hemoglobinDiagImagePath;

    /**
     * Observable flag kept outside the diagnosis data: it is not a constructor argument, starts
     * false, and is left out of the JSON.
     */
    private final BooleanProperty checked = new SimpleBooleanProperty();

    public boolean isChecked() {
        return checked.get();
    }

    public void setChecked(boolean value) {
        checked.set(value);
    }

    public BooleanProperty checkedProperty() {
        return checked;
    }

    /**
     * Twenty-six positional arguments in a fixed order: diagId, userId, diagDate, the nine values
     * from hydration to hemoglobin, then seven image paths and seven diag image paths. Each path
     * set runs in the order sebumU, sebumT, pore, melanin, acne, wrinkle, hemoglobin. Many
     * adjacent arguments share a type, so a swapped pair still compiles and only shows up as wrong
     * data.
     */
    public SkinDiagnosisInfo(int diagId, int userId, long diagDate, int hydrationValue, double elasticityValue, int sebumUValue, int sebumTValue, int poreValue, int melaninValue, int acneValue, int wrinkleValue, int hemoglobinValue, String sebumUImagePath, String sebumTImagePath, String poreImagePath, String melaninImagePath, String acneImagePath, String wrinkleImagePath, String hemoglobinImagePath, String sebumUDiagImagePath, String sebumTDiagImagePath, String poreDiagImagePath, String melaninDiagImagePath, String acneDiagImagePath, String wrinkleDiagImagePath, String hemoglobinDiagImagePath) {
        this.diagId = diagId;
        this.userId = userId;
        this.diagDate = diagDate;
        this.hydrationValue = hydrationValue;
        this.elasticityValue = elasticityValue;
        this.sebumUValue = sebumUValue;
        this.sebumTValue = sebumTValue;
        this.poreValue = poreValue;
        this.melaninValue = melaninValue;
        this.acneValue = acneValue;
        this.wrinkleValue = wrinkleValue;
        this.hemoglobinValue = hemoglobinValue;
        this.sebumUImagePath = sebumUImagePath;
        this.sebumTImagePath = sebumTImagePath;
        this.poreImagePath = poreImagePath;
        this.melaninImagePath = melaninImagePath;
        this.acneImagePath = acneImagePath;
        this.wrinkleImagePath = wrinkleImagePath;
        this.hemoglobinImagePath = hemoglobinImagePath;
        this.sebumUDiagImagePath = sebumUDiagImagePath;
        this.sebumTDiagImagePath = sebumTDiagImagePath;
        this.poreDiagImagePath = poreDiagImagePath;
        this.melaninDiagImagePath = melaninDiagImagePath;
        this.acneDiagImagePath = acneDiagImagePath;
        this.wrinkleDiagImagePath = wrinkleDiagImagePath;
        this.hemoglobinDiagImagePath = hemoglobinDiagImagePath;
    }

    public int getDiagId() {
        return diagId;
    }

    /**
     * Every field has a setter, and toJSonString reads the fields at call time, so a change made
     * here shows in the next JSON string.
     */
    public void setDiagId(int diagId) {
        this.diagId = diagId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getDiagDate() {
        return diagDate;
    }

    public void setDiagDate(long diagDate) {
        this.diagDate = diagDate;
    }

    public int getHydrationValue() {
        return hydrationValue;
    }

    public void setHydrationValue(int hydrationValue) {
        this.hydrationValue = hydrationValue;
    }

    public double getElasticityValue() {
        return elasticityValue;
    }

    public void setElasticityValue(double elasticityValue) {
        this.elasticityValue = elasticityValue;
    }

    public int getSebumUValue() {
        return sebumUValue;
    }

    public void setSebumUValue(int sebumUValue) {
        this.sebumUValue = sebumUValue;
    }

    public int getSebumTValue() {
        return sebumTValue;
    }

    public void setSebumTValue(int sebumTValue) {
        this.sebumTValue = sebumTValue;
    }

    public int getPoreValue() {
        return poreValue;
    }

    public void setPoreValue(int poreValue) {
        this.poreValue = poreValue;
    }

    public int getMelaninValue() {
        return melaninValue;
    }

    public void setMelaninValue(int melaninValue) {
        this.melaninValue = melaninValue;
    }

    public int getAcneValue() {
        return acneValue;
    }

    public void setAcneValue(int acneValue) {
        this.acneValue = acneValue;
    }

    public int getWrinkleValue() {
        return wrinkleValue;
    }

    public void setWrinkleValue(int wrinkleValue) {
        this.wrinkleValue = wrinkleValue;
    }

    public int getHemoglobinValue() {
        return hemoglobinValue;
    }

    public void setHemoglobinValue(int hemoglobinValue) {
        this.hemoglobinValue = hemoglobinValue;
    }

    public String getSebumUImagePath() {
        return sebumUImagePath;
    }

    public void setSebumUImagePath(String sebumUImagePath) {
        this.sebumUImagePath = sebumUImagePath;
    }

    public String getSebumTImagePath() {
        return sebumTImagePath;
    }

    public void setSebumTImagePath(String sebumTImagePath) {
        this.sebumTImagePath = sebumTImagePath;
    }

    public String getPoreImagePath() {
        return poreImagePath;
    }

    public void setPoreImagePath(String poreImagePath) {
        this.poreImagePath = poreImagePath;
    }

    public String getMelaninImagePath() {
        return melaninImagePath;
    }

    public void setMelaninImagePath(String melaninImagePath) {
        this.melaninImagePath = melaninImagePath;
    }

    public String getAcneImagePath() {
        return acneImagePath;
    }

    public void setAcneImagePath(String acneImagePath) {
        this.acneImagePath = acneImagePath;
    }

    public String getWrinkleImagePath() {
        return wrinkleImagePath;
    }

    public void setWrinkleImagePath(String wrinkleImagePath) {
        this.wrinkleImagePath = wrinkleImagePath;
    }

    public String getHemoglobinImagePath() {
        return hemoglobinImagePath;
    }

    public void setHemoglobinImagePath(String hemoglobinImagePath) {
        this.hemoglobinImagePath = hemoglobinImagePath;
    }

    /**
     * Diag counterpart of getSebumUImagePath; both paths go into the Sebum_U entry.
     */
    public String getSebumUDiagImagePath() {
        return sebumUDiagImagePath;
    }

    public void setSebumUDiagImagePath(String sebumUDiagImagePath) {
        this.sebumUDiagImagePath = sebumUDiagImagePath;
    }

    public String getSebumTDiagImagePath() {
        return sebumTDiagImagePath;
    }

    public void setSebumTDiagImagePath(String sebumTDiagImagePath) {
        this.sebumTDiagImagePath = sebumTDiagImagePath;
    }

    public String getPoreDiagImagePath() {
        return poreDiagImagePath;
    }

    public void setPoreDiagImagePath(String poreDiagImagePath) {
        this.poreDiagImagePath = poreDiagImagePath;
    }

    public String getMelaninDiagImagePath() {
        return melaninDiagImagePath;
    }

    public void setMelaninDiagImagePath(String melaninDiagImagePath) {
        this.melaninDiagImagePath = melaninDiagImagePath;
    }

    public String getAcneDiagImagePath() {
        return acneDiagImagePath;
    }

    public void setAcneDiagImagePath(String acneDiagImagePath) {
        this.acneDiagImagePath = acneDiagImagePath;
    }

    public String getWrinkleDiagImagePath() {
        return wrinkleDiagImagePath;
    }

    public void setWrinkleDiagImagePath(String wrinkleDiagImagePath) {
        this.wrinkleDiagImagePath = wrinkleDiagImagePath;
    }

    public String getHemoglobinDiagImagePath() {
        return hemoglobinDiagImagePath;
    }

    public void setHemoglobinDiagImagePath(String hemoglobinDiagImagePath) {
        this.hemoglobinDiagImagePath = hemoglobinDiagImagePath;
    }

    /**
     * Builds the array in a fixed order: Hydration, Elasticity, Sebum_U, Sebum_T, Pore, Melanin,
     * Trouble, Wrinkle, Hemoglobin, skipping any measurement whose value is zero. Each entry has a
     * DisplayName from the shared bundle, a Result and a Name, and imaged measurements also get
     * ImagePath and DiagImagePath. Example: hydration 45, pore 3 and everything else 0 gives two
     * entries, Hydration with Result 45, and Pore with Result 3 plus the pore paths.
     */
    public String toJSonString() {
        JSONArray jsonArray = new JSONArray();
        // A genuine reading of 0 cannot be told apart from no reading, so it is dropped.
        if (this.hydrationValue != 0) {
            JSONObject obj = new JSONObject();
            // Needs SharedData to hold a resource bundle with a Hydration key when this runs; each
            // later DisplayName needs its own key in the same way.
            JsonUtil.putJsonObject(obj, "DisplayName", SharedData.getInstance().getResourceBundle().getString("Hydration"));
            JsonUtil.putJsonObject(obj, "Result", this.hydrationValue);
            JsonUtil.putJsonObject(obj, "Name", "Hydration");
            jsonArray.put(obj);
        }

        // Compared as a double, so only exactly 0.0 is skipped; a value such as 0.001 is kept.
        if (this.elasticityValue != 0) {
            JSONObject obj = new JSONObject();
            JsonUtil.putJsonObject(obj, "DisplayName", SharedData.getInstance().getResourceBundle().getString("Elasticity"));
            JsonUtil.putJsonObject(obj, "Result", this.elasticityValue);
            // The Hydration and Elasticity entries carry no image paths.
            JsonUtil.putJsonObject(obj, "Name", "Elasticity");
            jsonArray.put(obj);
        }

        // Sebum is emitted as a pair: if either side is non-zero, both entries are written. For
        // example, U 12 and T 0 give Sebum_U with Result 12 and Sebum_T with Result 0.
        if (this.sebumUValue != 0 || this.sebumTValue != 0) {
            JSONObject obj = new JSONObject();
            // Both sebum entries share the Sebum display name; only Name tells U from T.
            JsonUtil.putJsonObject(obj, "DisplayName", SharedData.getInstance().getResourceBundle().getString("Sebum"));
            JsonUtil.putJsonObject(obj, "Result", this.sebumUValue);
            JsonUtil.putJsonObject(obj, "Name", "Sebum_U");
            JsonUtil.putJsonObject(obj, "ImagePath", this.sebumUImagePath);
            JsonUtil.putJsonObject(obj, "DiagImagePath", this.sebumUDiagImagePath);
            jsonArray.put(obj);

            obj = new JSONObject();
            JsonUtil.putJsonObject(obj, "DisplayName", SharedData.getInstance().getResourceBundle().getString("Sebum"));
            JsonUtil.putJsonObject(obj, "Result", this.sebumTValue);
            JsonUtil.putJsonObject(obj, "Name", "Sebum_T");
            JsonUtil.putJsonObject(obj, "ImagePath", this.sebumTImagePath);
            JsonUtil.putJsonObject(obj, "DiagImagePath", this.sebumTDiagImagePath);
            jsonArray.put(obj);
        }

        // From here on, each entry also passes the measurement's two image paths to JsonUtil as
        // stored, since the constructor accepts any value.
        if (this.poreValue != 0) {
            JSONObject obj = new JSONObject();
            JsonUtil.putJsonObject(obj, "DisplayName", SharedData.getInstance().getResourceBundle().getString("Pore"));
            JsonUtil.putJsonObject(obj, "Result", this.poreValue);
            JsonUtil.putJsonObject(obj, "Name", "Pore");
            JsonUtil.putJsonObject(obj, "ImagePath", this.poreImagePath);
            JsonUtil.putJsonObject(obj, "DiagImagePath", this.poreDiagImagePath);
            jsonArray.put(obj);
        }

        if (this.melaninValue != 0) {
            JSONObject obj = new JSONObject();
            JsonUtil.putJsonObject(obj, "DisplayName", SharedData.getInstance().getResourceBundle().getString("Melanin"));
            JsonUtil.putJsonObject(obj, "Result", this.melaninValue);
            JsonUtil.putJsonObject(obj, "Name", "Melanin");
            JsonUtil.putJsonObject(obj, "ImagePath", this.melaninImagePath);
            JsonUtil.putJsonObject(obj, "DiagImagePath", this.melaninDiagImagePath);
            jsonArray.put(obj);
        }

        // The acne value goes out under the name and bundle key Trouble.
        if (this.acneValue != 0) {
            JSONObject obj = new JSONObject();
            JsonUtil.putJsonObject(obj, "DisplayName", SharedData.getInstance().getResourceBundle().getString("Trouble"));
            JsonUtil.putJsonObject(obj, "Result", this.acneValue);
            JsonUtil.putJsonObject(obj, "Name", "Trouble");
            JsonUtil.putJsonObject(obj, "ImagePath", this.acneImagePath);
            JsonUtil.putJsonObject(obj, "DiagImagePath", this.acneDiagImagePath);
            jsonArray.put(obj);
        }

        // Wrinkle follows the pore pattern: one entry with both paths when the value is non-zero.
        if (this.wrinkleValue != 0) {
            JSONObject obj = new JSONObject();
            JsonUtil.putJsonObject(obj, "DisplayName", SharedData.getInstance().getResourceBundle().getString("Wrinkle"));
            JsonUtil.putJsonObject(obj, "Result", this.wrinkleValue);
            JsonUtil.putJsonObject(obj, "Name", "Wrinkle");
            JsonUtil.putJsonObject(obj, "ImagePath", this.wrinkleImagePath);
            JsonUtil.putJsonObject(obj, "DiagImagePath", this.wrinkleDiagImagePath);
            jsonArray.put(obj);
        }

        // Last entry. Hemoglobin follows the same zero-skip rule, so a record whose nine values
        // are all zero yields the empty array string [].
        if (this.hemoglobinValue != 0) {
            JSONObject obj = new JSONObject();
            JsonUtil.putJsonObject(obj, "DisplayName", SharedData.getInstance().getResourceBundle().getString("Hemoglobin"));
            JsonUtil.putJsonObject(obj, "Result", this.hemoglobinValue);
            JsonUtil.putJsonObject(obj, "Name", "Hemoglobin");
            JsonUtil.putJsonObject(obj, "ImagePath", this.hemoglobinImagePath);
            JsonUtil.putJsonObject(obj, "DiagImagePath", this.hemoglobinDiagImagePath);
            jsonArray.put(obj);
        }

        // Returns the compact array text; the key order inside each object is left to JSONObject
        // and need not match the order of the puts.
        return jsonArray.toString();
    }
}
