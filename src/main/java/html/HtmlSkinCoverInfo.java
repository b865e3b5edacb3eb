/*
 * Holds the inputs for a skin cover section: a string map, two image strings, and four int results
 * for trouble, sebumU, sebumT and sensitivity. All fields are set once in the constructor and are
 * only read through getters.
 */
package html;

import java.util.HashMap;

public class HtmlSkinCoverInfo {

    private HashMap<String, String> strMap;

    private String profileImageBase64;
    private String graphImageBase64;

    private int sebumUvalue;
    private int sebumTvalue;

    private int troubleValue;
    private int sensitivityValue;

    /**
     * The parameter order differs from the field names. trouble, sebumUvalue, sebumTvalue and
     * sensitivity go to troubleValue, sebumUvalue, sebumTvalue and sensitivityValue. All four are
     * ints, so a misordered call still compiles. The map is kept by reference.
     */
    public HtmlSkinCoverInfo(HashMap<String, String> strMap, String profileImageBase64, String graphImageBase64,
                             int trouble, int sebumUvalue, int sebumTvalue, int sensitivity) {
        this.strMap = strMap;

        this.profileImageBase64 = profileImageBase64;
        this.graphImageBase64 = graphImageBase64;

        this.sebumUvalue = sebumUvalue;
        this.sebumTvalue = sebumTvalue;

        this.troubleValue = trouble;
        this.sensitivityValue = sensitivity;
    }

    public HashMap<String, String> getStrMap() {
        return strMap;
    }

    public String getProfileImageBase64() {
        return profileImageBase64;
    }

    public String getGraphImageBase64() {
        return graphImageBase64;
    }

    public int getSebumUvalue() {
        return sebumUvalue;
    }

    public int getSebumTvalue() {
        return sebumTvalue;
    }

    public int getTroubleValue() {
        return troubleValue;
    }

    public int getSensitivityValue() {
        return sensitivityValue;
    }

}
