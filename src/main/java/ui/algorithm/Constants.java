/*
 * Shared string and integer constants that name measurement modes, launch modes, resolutions and a
 * key string; each mode constant's value equals its name, while the resolution and key constants
 * use shorter text.
 */
package ui.algorithm;

public class Constants {
    public static final String MODE_SKIN_HYDRATION = "MODE_SKIN_HYDRATION";
    public static final String MODE_SKIN_ELASTICITY = "MODE_SKIN_ELASTICITY";
    public static final String MODE_SKIN_SEBUM = "MODE_SKIN_SEBUM";
    public static final String MODE_SKIN_SEBUM_U = "MODE_SKIN_SEBUM_U";
    public static final String MODE_SKIN_SEBUM_T = "MODE_SKIN_SEBUM_T";
    public static final String MODE_SKIN_WRINKLE = "MODE_SKIN_WRINKLE";
    public static final String MODE_SKIN_PORE = "MODE_SKIN_PORE";
    public static final String MODE_SKIN_MELANIN = "MODE_SKIN_MELANIN";
    public static final String MODE_SKIN_HEMOGLOBIN = "MODE_SKIN_HEMOGLOBIN";
    public static final String MODE_SKIN_ACNE = "MODE_SKIN_ACNE";
    public static final String MODE_SKIN_QUESTION = "MODE_SKIN_QUESTION";

    /**
     * HairConverter.loadScoreMap picks a score table by comparing against these hair modes with
     * equals, while getStandardValue matches the keratin and exposure modes ignoring case.
     */
    public static final String MODE_HAIR_LOSS = "MODE_HAIR_LOSS";
    public static final String MODE_HAIR_DENSITY = "MODE_HAIR_DENSITY";
    public static final String MODE_HAIR_SCALP_STATUS = "MODE_HAIR_SCALP_STATUS";
    public static final String MODE_HAIR_KERATIN_OF_SCALP = "MODE_HAIR_KERATIN_OF_SCALP";
    public static final String MODE_HAIR_EXPOSURE_OF_SCALP = "MODE_HAIR_EXPOSURE_OF_SCALP";
    public static final String MODE_HAIR_THICKNESS = "MODE_HAIR_THICKNESS";
    public static final String MODE_HAIR_PORE_STATUS = "MODE_HAIR_PORE_STATUS";
    public static final String MODE_HAIR_CUTICLE_STATUS = "MODE_HAIR_CUTICLE_STATUS";

    /**
     * Two distinct integer launch modes: 0 for skin and 1 for hair.
     */
    public static final int LAUNCH_MODE_SKIN = 0;
    public static final int LAUNCH_MODE_HAIR = 1;

    public static final String RES_VGA = "VGA";
    public static final String RES_2M = "2M";

    /**
     * Key name whose value is "WV_SOURCE_PATH", shorter than the field name.
     */
    public static final String INTENT_KEY_WV_SOURCE_PATH = "WV_SOURCE_PATH";
}
