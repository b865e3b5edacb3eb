/*
 * Holds one diagnosis mode's result: a mode name, a string map, an average value, two diagnosis
 * values, a level, and two lists of image strings. The constructor fills every field. Only the
 * three int values can be replaced later, through setters; the name, map, level and lists stay as
 * given.
 */
package html;

import java.util.ArrayList;
import java.util.HashMap;

public class HtmlDiagInfo {

    private String modeName;
    private HashMap<String, String> strMap;
    private int avgValue;
    private int diagValue1;
    private int diagValue2;
    private int level;
    private ArrayList<String> orgImageList;
    private ArrayList<String> diagImageList;

    /**
     * The map and both lists are stored by reference, so later changes made through the caller's
     * references, or through the getters, show up in this object. value1, value2 and level are
     * adjacent ints, so passing them in the wrong order still compiles and silently mixes the
     * values.
     */
    public HtmlDiagInfo(String modeName, HashMap<String, String> strMap, int avgValue, int value1, int value2, int level,
                        ArrayList<String> orgImageList, ArrayList<String> diagImageList) {
        this.modeName = modeName;
        this.strMap = strMap;
        this.avgValue = avgValue;
        this.diagValue1 = value1;
        this.diagValue2 = value2;
        this.orgImageList = orgImageList;
        this.diagImageList = diagImageList;
        this.level = level;
    }

    public String getModeName() {
        return modeName;
    }

    public HashMap<String, String> getStrMap() {
        return strMap;
    }

    public int getAvgValue() {
        return avgValue;
    }

    public int getDiagValue1() {
        return diagValue1;
    }

    public ArrayList<String> getOrgImageList() {
        return orgImageList;
    }

    public ArrayList<String> getDiagImageList() {
        return diagImageList;
    }

    public int getLevel() {
        return level;
    }

    public int getDiagValue2() {
        return diagValue2;
    }

    /**
     * avgValue, diagValue1 and diagValue2 are the only fields with setters, so these values can be
     * adjusted after construction without rebuilding the map or the image lists.
     */
    public void setAvgValue(int avgValue) {
        this.avgValue = avgValue;
    }

    public void setDiagValue1(int diagValue1) {
        this.diagValue1 = diagValue1;
    }

    public void setDiagValue2(int diagValue2) {
        this.diagValue2 = diagValue2;
    }
}
