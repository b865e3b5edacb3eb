/*
 * Holds the inputs for a hair cover section: a string map, two image strings, and three int
 * results for hair loss, density and extended density. Every field is set once in the constructor
 * and is only read afterwards, since the class has no setters.
 */
package html;

import java.util.HashMap;

public class HtmlHairCoverInfo {

    private HashMap<String, String> strMap;

    private String profileImageBase64;
    private String graphImageBase64;

    private int hairLossResultValue;
    private int hairDensityValue;
    private int hairDensityExtValue;

    /**
     * The three ints are positional, so passing them in another order compiles but mixes the
     * values. The map is kept by reference, and the image strings are stored as given, with no
     * null check.
     */
    public HtmlHairCoverInfo(HashMap<String, String> strMap, String profileImageBase64, String graphImageBase64,
                             int hairLossResultValue, int hairDensityValue, int hairDensityExtValue) {
        this.strMap = strMap;

        this.profileImageBase64 = profileImageBase64;
        this.graphImageBase64 = graphImageBase64;

        this.hairLossResultValue = hairLossResultValue;
        this.hairDensityValue = hairDensityValue;
        this.hairDensityExtValue = hairDensityExtValue;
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

    public int getHairLossResultValue() {
        return hairLossResultValue;
    }

    public int getHairDensityValue() {
        return hairDensityValue;
    }

    public int getHairDensityExtValue() {
        return hairDensityExtValue;
    }
}
