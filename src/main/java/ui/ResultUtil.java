/*
 * Builds the text and Base64 image strings shown on a diagnosis result screen, reading everything
 * from the state held by SharedData: the current customer, the measured hydration, elasticity and
 * sebum values, skin type, age, main-menu number and resource bundle. Numeric results become
 * levels through SkinDefineData, and each band of levels (1 to 2, 3, 4 to 5) is turned into a
 * resource-bundle key. Most methods come in pairs: one reads the current value from SharedData and
 * the other takes the value or record as an argument. The image methods choose a file by mode name
 * and main-menu number, encode it with HtmlUtil.getImageToBase64, and fall back to the bundled
 * empty-img.png when anything on that path throws. For the hydration and elasticity modes, the
 * graph is first rendered off-screen and written to a PNG capture file, which is then read back.
 */
package ui;

import database.CustomerInfo;
import database.SkinDiagnosisInfo;

import html.HtmlGenerator;
import html.HtmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

import ui.algorithm.SkinDefineData;
import ui.controller.HydrationGraphController;

import util.Log;
import util.TextUtils;

public class ResultUtil {

    /**
     * Log tag used by the Log.e calls in getLevelDescriptionString.
     */
    private static final String TAG = ResultUtil.class.getSimpleName();
    /**
     * Bundle cached once by the constructor and read only by the four label getters. Every other
     * method fetches the bundle from SharedData on each call. If the bundle is replaced after
     * construction, those methods show the new one but the labels keep the old one.
     */
    private ResourceBundle rb;

    /**
     * SharedData must already hold a resource bundle when this object is created. Otherwise rb is
     * null and every label getter throws a NullPointerException on getString.
     */
    public ResultUtil() {
        rb = SharedData.getInstance().getResourceBundle();
    }

    /**
     * @return name label text
     */
    public String getNameLabelTxt() {
        // As with every key lookup in this class, ResourceBundle.getString throws
        // MissingResourceException if the key is absent, so each key used here must exist in every
        // locale's bundle.
        return rb.getString("Name");
    }

    /**
     * @return age label text
     */
    public String getAgeLabelTxt() {
        return rb.getString("Age");
    }

    /**
     * @return gender label text
     */
    public String getGenderLabelTxt() {
        return rb.getString("Gender");
    }

    /**
     * @return date label text
     */
    public String getDateLabelTxt() {
        return rb.getString("Date");
    }

    /**
     * @return user name
     */
    public String getUserName() {
        // Reads the current customer without a null check, unlike getUserImageStream. Calling this
        // or getUserAge when no customer is selected throws a NullPointerException.
        return SharedData.getInstance().getCurrentCustomerInfo().getName();
    }

    /**
     * @return user age
     */
    public int getUserAge() {
        return SharedData.getInstance().getCurrentCustomerInfo().getAge();
    }

    /**
     * @return user image as Base64.
     */
    public String getUserImageBase64() {
        // Encodes the customer's profile picture, or a gender default, as Base64 for embedding in
        // generated HTML. The stream comes from getUserImageStream, which hands ownership to this
        // method, so this method must close it.
        InputStream is = null;
        String result = null;

        try {
            is = getUserImageStream();
            // Only an IOException from the conversion is caught here. In that case result stays
            // null and null is returned.
            result = HtmlUtil.getImageToBase64(is);

        } catch (IOException ex) {
            Logger.getLogger(HtmlGenerator.class.getName()).
                    log(Level.SEVERE, null, ex);
        } finally {
            // Closing happens in finally so the file handle opened by getUserImageStream is
            // released whether or not the conversion succeeded. A failed close is only logged and
            // does not change the result.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    Logger.getLogger(HtmlGenerator.class.getName()).
                            log(Level.SEVERE, null, ex);
                }
            }
        }

        return result;
    }

    /**
     * @return User profile graphic.
     */
    private InputStream getUserImageStream() {
        // Picks the profile image source in three steps. First, a stored image file on disk if the
        // customer has a non-empty image path. Otherwise, a gender-specific bundled default. If
        // opening the stored file fails, the bundled empty-img.png is used. The caller owns and
        // must close the returned stream.
        CustomerInfo info =
                SharedData.getInstance().getCurrentCustomerInfo();
        InputStream is = null;

        // A missing customer record and an empty image path are treated the same way. The gender
        // then comes from SharedData.getUserGender rather than from the record. Only the exact
        // string "gender_male" selects the male image; any other value, including one that differs
        // only in case, selects the female image.
        if (info == null || TextUtils.isEmpty(info.getImagePath())) {
            if (SharedData.getInstance().getUserGender().
                    equals("gender_male")) {
                is = AramLite.class.
                        getResourceAsStream(
                        "fxml/css/image/user_info_male.png");
            } else {
                is = AramLite.class.
                        getResourceAsStream(
                        "fxml/css/image/user_info_female.png");
            }
        } else {
            // Catching Exception rather than only FileNotFoundException means any failure to open
            // the stored path, such as a deleted or unreadable file, falls back to the placeholder
            // image instead of reaching the caller.
            try {
                is = new FileInputStream(new File(info.getImagePath()));
            } catch (Exception ex) {
                ex.printStackTrace();
                is = AramLite.class.getResourceAsStream(
                        "fxml/css/image/empty-img.png");
            }
        }

        return is;
    }

    /**
     * @return age display string.
     */
    public String getAgeString(int age_index) {
        // This local bundle shadows the cached field, so age strings always follow the bundle
        // SharedData holds at call time.
        ResourceBundle rb =
                SharedData.getInstance().getResourceBundle();
        String retStr = null;

        // Only the exact decade values 10 through 60 have their own key. Any other index falls to
        // the Age10 text. For example, 25, 70 or 0 all return the same string as 10.
        switch (age_index) {
            case 10:
                retStr = rb.getString("Age10");
                break;
            case 20:
                retStr = rb.getString("Age20");
                break;
            case 30:
                retStr = rb.getString("Age30");
                break;
            case 40:
                retStr = rb.getString("Age40");
                break;
            case 50:
                retStr = rb.getString("Age50");
                break;
            case 60:
                retStr = rb.getString("Age60");
                break;
            default:
                retStr = rb.getString("Age10");
        }

        return retStr;
    }

    /**
     * @return hydration rating text.
     */
    public String getHydrationRatingText() {
        // The Double is unboxed for the comparison below, so a null result value would throw a
        // NullPointerException before any text is produced.
        Double hydrationResultValue =
                SharedData.getInstance().getHydrationResultValue();
        String retStr = null;

        // Zero or any negative value means no measurement is available, and the rating reads as
        // not analysed yet.
        if (hydrationResultValue <= 0) {
            return SharedData.getInstance().getResourceBundle()
                    .getString("BeforeAnalysis");
        }

        // The level is looked up against the current skin type. The value is truncated, not
        // rounded, before the lookup: 45.9 is passed as 45.
        int level =
                new SkinDefineData(SharedData.getInstance().
                getSkinType()).getHydrationLevel(
                hydrationResultValue.intValue());

        StringBuilder sb = new StringBuilder();

        // Levels 1 to 2 read as dry, 3 as normal and 4 to 5 as moist. A level outside 1 to 5
        // appends nothing, so the method returns an empty string rather than null.
        switch (level) {
            case 1:
            case 2:
                sb.append(SharedData.getInstance().getResourceBundle().
                        getString("HydrationDry"));
                break;
            case 3:
                sb.append(SharedData.getInstance().getResourceBundle().
                        getString("Normal"));
                break;
            case 4:
            case 5:
                sb.append(SharedData.getInstance().getResourceBundle().
                        getString("HydrationMoist"));
                break;
            default:
                break;
        }

        retStr = sb.toString();

        return retStr;
    }

    /**
     * Same mapping as the no-argument version, but the caller supplies an integer hydration value
     * instead of reading SharedData. No truncation step is needed here.
     */
    public String getHydrationRatingText(int hydrationResultValue) {
        String retStr = null;

        if (hydrationResultValue <= 0) {
            return SharedData.getInstance().getResourceBundle()
                    .getString("BeforeAnalysis");
        }

        int level =
                new SkinDefineData(SharedData.getInstance().
                getSkinType()).getHydrationLevel(hydrationResultValue);

        StringBuilder sb = new StringBuilder();

        switch (level) {
            case 1:
            case 2:
                sb.append(SharedData.getInstance().getResourceBundle().
                        getString("HydrationDry"));
                break;
            case 3:
                sb.append(SharedData.getInstance().getResourceBundle().
                        getString("Normal"));
                break;
            case 4:
            case 5:
                sb.append(SharedData.getInstance().getResourceBundle().
                        getString("HydrationMoist"));
                break;
            default:
                break;
        }

        retStr = sb.toString();

        return retStr;
    }

    /**
     * @return  elasticity
     */
    private int getElasticityValue() {
        // Unboxed in the multiplication below, so a null stored value throws a
        // NullPointerException.
        Double elasticityResultValue =
                SharedData.getInstance().getElasticityResultValue();

        // Scale the measured value by an age factor of (170 - 2 * age) / 100 and by 0.85, capped at 100.
        int elasticity = (int) (elasticityResultValue
                * ((170 - SharedData.getInstance().getAgeValue() * 2) / 100.0) * 0.85);

        // Worked examples: a measured 80 at age 30 gives 80 × 1.1 × 0.85 = 74.8, which truncates
        // to 74. A measured 120 at age 20 gives 120 × 1.3 × 0.85 = 132.6, truncated to 132 and
        // then capped to 100. There is no lower bound, so ages above 85 make the factor negative.
        return Math.min(elasticity, 100);
    }

    /**
     * @return elasticity rating text.
     */
    public String getElasticityRatingText() {
        // Uses the age-scaled, capped value. At age 85 the factor is exactly 0, so elasticity is
        // 0. Above 85 the result is 0 or negative. In both cases this rating reads as not analysed
        // yet, whatever was measured.
        int elasticity = getElasticityValue();
        String retStr = null;

        if (elasticity <= 0) {
            return SharedData.getInstance().getResourceBundle()
                    .getString("BeforeAnalysis");
        }

        SkinDefineData defData = new SkinDefineData(
                SharedData.getInstance().getSkinType());

        StringBuilder sb = new StringBuilder();
        // Elasticity has no dedicated lookup, so the generic per-mode level table is used, keyed
        // by the mode string.
        int level =
                defData.getSkinLevel("MODE_SKIN_ELASTICITY",
                elasticity);

        // Levels 1 to 2 map to ElasticityLow, 3 to Normal and 4 to 5 to ElasticityHigh. Any other
        // level produces an empty string.
        switch (level) {
            case 1:
            case 2:
                sb.append(SharedData.getInstance().getResourceBundle().
                        getString("ElasticityLow"));
                break;
            case 3:
                sb.append(SharedData.getInstance().getResourceBundle().
                        getString("Normal"));
                break;
            case 4:
            case 5:
                sb.append(SharedData.getInstance().getResourceBundle().
                        getString("ElasticityHigh"));
                break;
            default:
                break;
        }

        retStr = sb.toString();

        return retStr;
    }

    /**
     * Expects a value that is already scaled. Unlike the no-argument version, no age factor or 100
     * cap is applied before the level lookup.
     */
    public String getElasticityRatingText(int elasticity) {
        String retStr = null;

        if (elasticity <= 0) {
            return SharedData.getInstance().getResourceBundle()
                    .getString("BeforeAnalysis");
        }

        SkinDefineData defData =
                new SkinDefineData(SharedData.getInstance().getSkinType());
        StringBuilder sb = new StringBuilder();
        int level =
                defData.getSkinLevel("MODE_SKIN_ELASTICITY",
                elasticity);

        switch (level) {
            case 1:
            case 2:
                sb.append(SharedData.getInstance().getResourceBundle().
                        getString("ElasticityLow"));
                break;
            case 3:
                sb.append(SharedData.getInstance().getResourceBundle().
                        getString("Normal"));
                break;
            case 4:
            case 5:
                sb.append(SharedData.getInstance().getResourceBundle().
                        getString("ElasticityHigh"));
                break;
            default:
                break;
        }

        retStr = sb.toString();

        return retStr;
    }

    /**
     * Returns two sentences joined by a newline: a hydration description chosen from the hydration
     * level, then an elasticity description. When the stored hydration value is zero, it returns
     * the single moisture default text instead.
     */
    public String getHydrationElasticityResultDescription() {
        Double hydrationResultValue =
                SharedData.getInstance().getHydrationResultValue();

        String retStr = null;

        SkinDefineData defData =
                new SkinDefineData(SharedData.getInstance().getSkinType());

        // The level is computed before the zero check. When the value turns out to be zero, this
        // level is simply not used.
        int level =
                defData.getHydrationLevel(hydrationResultValue.intValue());
        StringBuilder sb = new StringBuilder();

        // Only exactly zero takes the default branch. Negative values go through the level
        // switches like any measured value.
        if (hydrationResultValue != 0) {
            switch (level) {
                case 1:
                case 2:
                    sb.append(SharedData.getInstance().getResourceBundle().
                            getString("HydrationResult1"));
                    break;
                case 3:
                    sb.append(SharedData.getInstance().getResourceBundle().
                            getString("HydrationResult2"));
                    break;
                case 4:
                case 5:
                    sb.append(SharedData.getInstance().getResourceBundle().
                            getString("HydrationResult3"));
                    break;
                default:
                    break;
            }

            int elastValue = (int) (hydrationResultValue.intValue()
                    * ((170 - SharedData.getInstance().getAgeValue() * 2)
                    / 100.0) * 0.85);
            int elastLevel =
                    defData.getSkinLevel("MODE_SKIN_ELASTICITY",
                    elastValue);

            // The newline is always appended once the non-zero branch runs. If the first switch
            // matched no level, the result begins with the newline.
            sb.append("\n");

            switch (elastLevel) {
                case 1:
                case 2:
                    sb.append(SharedData.getInstance().getResourceBundle().
                            getString("ElasticityResult1"));
                    break;
                case 3:
                    sb.append(SharedData.getInstance().getResourceBundle().
                            getString("ElasticityResult2"));
                    break;
                case 4:
                case 5:
                    sb.append(SharedData.getInstance().getResourceBundle().
                            getString("ElasticityResult3"));
                    break;
                default:
                    break;
            }

            retStr = sb.toString();
        } else {
            // Zero returns the moisture default key rather than the not-analysed key used by the
            // rating methods.
            retStr =
                    SharedData.getInstance().getResourceBundle().
                    getString("ResultMoistureDefault");
        }

        return retStr;
    }

    /**
     * Same composition as the no-argument version, with the hydration value supplied as an integer
     * by the caller instead of being read and truncated from SharedData.
     */
    public String getHydrationElasticityResultDescription(
            int hydrationResultValue) {
        String retStr = null;

        SkinDefineData defData =
                new SkinDefineData(SharedData.getInstance().getSkinType());

        int level = defData.getHydrationLevel(hydrationResultValue);

        StringBuilder sb = new StringBuilder();

        if (hydrationResultValue != 0) {
            switch (level) {
                case 1:
                case 2:
                    sb.append(SharedData.getInstance().getResourceBundle()
                            .getString("HydrationResult1"));
                    break;
                case 3:
                    sb.append(SharedData.getInstance().getResourceBundle()
                            .getString("HydrationResult2"));
                    break;
                case 4:
                case 5:
                    sb.append(SharedData.getInstance().getResourceBundle()
                            .getString("HydrationResult3"));
                    break;
                default:
                    break;
            }

            int elastValue = (int) (hydrationResultValue
                    * ((170 - SharedData.getInstance().getAgeValue() * 2)
                    / 100.0) * 0.85);
            int elastLevel =
                    defData.getSkinLevel("MODE_SKIN_ELASTICITY",
                    elastValue);

            sb.append("\n");
            switch (elastLevel) {
                case 1:
                case 2:
                    sb.append(SharedData.getInstance().getResourceBundle().
                            getString("ElasticityResult1"));
                    break;
                case 3:
                    sb.append(SharedData.getInstance().getResourceBundle().
                            getString("ElasticityResult2"));
                    break;
                case 4:
                case 5:
                    sb.append(SharedData.getInstance().getResourceBundle().
                            getString("ElasticityResult3"));
                    break;
                default:
                    break;
            }

            retStr = sb.toString();
        } else {
            retStr =
                    SharedData.getInstance().getResourceBundle().
                    getString("ResultMoistureDefault");
        }

        return retStr;
    }

    /**
     * Hydration-only form of the combined description. It returns one of three level sentences, or
     * the moisture default text when the stored value is zero.
     */
    public String getHydrationResultDescription() {
        Double hydrationResultValue =
                SharedData.getInstance().getHydrationResultValue();

        String retStr = null;

        SkinDefineData defData =
                new SkinDefineData(SharedData.getInstance().getSkinType());

        int level =
                defData.getHydrationLevel(hydrationResultValue.intValue());
        StringBuilder sb = new StringBuilder();

        // Compares the unboxed Double with zero, so 0.0 takes the default branch. A null value
        // throws a NullPointerException earlier, when intValue is called.
        if (hydrationResultValue != 0) {
            switch (level) {
                case 1:
                case 2:
                    sb.append(SharedData.getInstance().getResourceBundle().
                            getString("HydrationResult1"));
                    break;
                case 3:
                    sb.append(SharedData.getInstance().getResourceBundle().
                            getString("HydrationResult2"));
                    break;
                case 4:
                case 5:
                    sb.append(SharedData.getInstance().getResourceBundle().
                            getString("HydrationResult3"));
                    break;
                default:
                    break;
            }

            retStr = sb.toString();
        } else {
            retStr =
                    SharedData.getInstance().getResourceBundle().
                    getString("ResultMoistureDefault");
        }

        return retStr;
    }

    /**
     * Integer-argument form. Zero gives the default text, and a level outside 1 to 5 gives an
     * empty string.
     */
    public String getHydrationResultDescription(int hydrationResultValue) {
        String retStr = null;

        SkinDefineData defData =
                new SkinDefineData(SharedData.getInstance().getSkinType());

        int level = defData.getHydrationLevel(hydrationResultValue);

        StringBuilder sb = new StringBuilder();

        if (hydrationResultValue != 0) {
            switch (level) {
                case 1:
                case 2:
                    sb.append(SharedData.getInstance().getResourceBundle().
                            getString("HydrationResult1"));
                    break;
                case 3:
                    sb.append(SharedData.getInstance().getResourceBundle().
                            getString("HydrationResult2"));
                    break;
                case 4:
                case 5:
                    sb.append(SharedData.getInstance().getResourceBundle().
                            getString("HydrationResult3"));
                    break;
                default:
                    break;
            }

            retStr = sb.toString();
        } else {
            retStr =
                    SharedData.getInstance().getResourceBundle().
                    getString("ResultMoistureDefault");
        }

        return retStr;
    }

    /**
     * Describes the age-scaled, capped elasticity. When it is zero, this returns the same moisture
     * default text used by the hydration descriptions.
     */
    public String getElasticityResultDescription() {
        int elasticity = getElasticityValue();
        String retStr = null;

        SkinDefineData defData =
                new SkinDefineData(SharedData.getInstance().getSkinType());

        int level =
                defData.getSkinLevel("MODE_SKIN_ELASTICITY",
                elasticity);
        StringBuilder sb = new StringBuilder();
        // Tests for exactly zero, unlike getElasticityRatingText, which tests for zero or less. A
        // negative scaled value, possible at ages above 85, therefore goes to the level lookup
        // here.
        if (elasticity != 0) {
            switch (level) {
                case 1:
                case 2:
                    sb.append(SharedData.getInstance().getResourceBundle().
                            getString("ElasticityResult1"));
                    break;
                case 3:
                    sb.append(SharedData.getInstance().getResourceBundle().
                            getString("ElasticityResult2"));
                    break;
                case 4:
                case 5:
                    sb.append(SharedData.getInstance().getResourceBundle().
                            getString("ElasticityResult3"));
                    break;
                default:
                    break;
            }

            retStr = sb.toString();
        } else {
            retStr =
                    SharedData.getInstance().getResourceBundle().
                    getString("ResultMoistureDefault");
        }

        return retStr;
    }

    /**
     * Takes a raw elasticity measurement and applies the same scaling and 100 cap as
     * getElasticityValue. The age always comes from SharedData, not from the caller.
     */
    public String getElasticityResultDescription(double elasticityResultValue) {
        // Example: a raw value of 60 at age 40 gives 60 × 0.9 × 0.85 = 45.9, which truncates to
        // 45.
        int elasticity = (int) (elasticityResultValue
                * ((170 - SharedData.getInstance().getAgeValue() * 2) / 100.0) * 0.85);
        elasticity = Math.min(elasticity, 100);

        String retStr = null;

        SkinDefineData defData =
                new SkinDefineData(SharedData.getInstance().getSkinType());

        int level =
                defData.getSkinLevel("MODE_SKIN_ELASTICITY",
                elasticity);
        StringBuilder sb = new StringBuilder();

        if (elasticity != 0) {
            switch (level) {
                case 1:
                case 2:
                    sb.append(SharedData.getInstance().getResourceBundle().
                            getString("ElasticityResult1"));
                    break;
                case 3:
                    sb.append(SharedData.getInstance().getResourceBundle().
                            getString("ElasticityResult2"));
                    break;
                case 4:
                case 5:
                    sb.append(SharedData.getInstance().getResourceBundle().
                            getString("ElasticityResult3"));
                    break;
                default:
                    break;
            }
            retStr = sb.toString();
        } else {
            retStr =
                    SharedData.getInstance().getResourceBundle().
                    getString("ResultMoistureDefault");
        }

        return retStr;
    }

    /**
     * Returns the original camera image for a mode as Base64. With main menu 2, the image comes
     * from fixed file locations in Define. Otherwise it comes from the current customer's
     * directory, using the image path stored in the current diagnosis record. Any exception while
     * opening or encoding switches to the placeholder image.
     */
    public String getOrgImageBase64(String modeName) {
        InputStream is = null;
        String retStr = null;

        try {
            // Hair modes are recognised only in the menu-2 branch. In the other branch, a hair
            // mode matches nothing and leaves the stream null.
            if (SharedData.getInstance().getCurrentMainMenu()
                    == 2) {
                // Mode names are matched case-insensitively. A null modeName throws a
                // NullPointerException inside the try, so it ends in the placeholder branch.
                if (modeName.equalsIgnoreCase("MODE_SKIN_SEBUM_U")) {
                    is =
                            new FileInputStream(new File(Define.SEBUM_ORG_U_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_SKIN_SEBUM_T")) {
                    is =
                            new FileInputStream(new File(Define.SEBUM_ORG_T_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_SKIN_MELANIN")) {
                    is =
                            new FileInputStream(new File(Define.MELANIN_ORG_FILE));
                } else if (modeName.equalsIgnoreCase("MODE_SKIN_ACNE")) {
                    is = new FileInputStream(new File(Define.ACNE_ORG_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_SKIN_WRINKLE")) {
                    is =
                            new FileInputStream(new File(Define.WRINKLE_ORG_FILE));
                } else if (modeName.equalsIgnoreCase("MODE_SKIN_PORE")) {
                    is =
                            new FileInputStream(new File(Define.PORE_ORG_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_SKIN_HEMOGLOBIN")) {
                    is =
                            new FileInputStream(new File(Define.HEMOGLOBIN_ORG_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_HAIR_SCALP_STATUS")) {
                    is =
                            new FileInputStream(new File(Define.HAIR_SCALP_STATUS_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_HAIR_DENSITY")) {
                    is =
                            new FileInputStream(new File(Define.HAIR_DENSITY_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_HAIR_KERATIN_OF_SCALP")) {
                    is =
                            new FileInputStream(new File(Define.HAIR_KERATIN_OF_SCALP_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_HAIR_EXPOSURE_OF_SCALP")) {
                    is =
                            new FileInputStream(new File(Define.HAIR_EXPOSURE_OF_SCALP_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_HAIR_THICKNESS")) {
                    is =
                            new FileInputStream(new File(Define.HAIR_THICKNESS_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_HAIR_PORE_STATUS")) {
                    is =
                            new FileInputStream(new File(Define.HAIR_PORE_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_HAIR_LOSS_FRONT")) {
                    is =
                            new FileInputStream(new File(Define.HAIR_LOSS_FRONT_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_HAIR_LOSS_TEMPORAL")) {
                    is =
                            new FileInputStream(new File(Define.HAIR_LOSS_TEMPORAL_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_HAIR_CUTICLE_STATUS")) {
                    is = new FileInputStream(new File(Define.HAIR_CUTICLE_FILE));
                }
            } else {
                if (modeName.equalsIgnoreCase("MODE_SKIN_SEBUM_U")) {
                    // The customer directory and the stored file name are joined with the file
                    // separator. A null customer or diagnosis record
                    // throws here and lands in the placeholder branch.
                    String path = SharedData.getInstance().getCurrentCustomerInfo().getDirPath()
                            + File.separator + SharedData.getInstance().getCurrentSkinDiagInfo().getSebumUImagePath();

                    is = new FileInputStream(new File(path));
                } else if (modeName.equalsIgnoreCase("MODE_SKIN_SEBUM_T")) {
                    String path = SharedData.getInstance().getCurrentCustomerInfo().getDirPath()
                            + File.separator + SharedData.getInstance().getCurrentSkinDiagInfo().getSebumTImagePath();

                    is = new FileInputStream(new File(path));
                } else if (modeName.equalsIgnoreCase("MODE_SKIN_MELANIN")) {
                    String path = SharedData.getInstance().getCurrentCustomerInfo().getDirPath()
                            + File.separator + SharedData.getInstance().getCurrentSkinDiagInfo().getMelaninImagePath();

                    is = new FileInputStream(new File(path));
                } else if (modeName.equalsIgnoreCase("MODE_SKIN_ACNE")) {
                    String path = SharedData.getInstance().getCurrentCustomerInfo().getDirPath()
                            + File.separator + SharedData.getInstance().getCurrentSkinDiagInfo().getAcneImagePath();

                    is = new FileInputStream(new File(path));
                } else if (modeName.equalsIgnoreCase("MODE_SKIN_WRINKLE")) {
                    String path = SharedData.getInstance().getCurrentCustomerInfo().getDirPath()
                            + File.separator + SharedData.getInstance().getCurrentSkinDiagInfo().getWrinkleImagePath();

                    is = new FileInputStream(new File(path));
                } else if (modeName.equalsIgnoreCase("MODE_SKIN_PORE")) {
                    String path = SharedData.getInstance().getCurrentCustomerInfo().getDirPath()
                            + File.separator + SharedData.getInstance().getCurrentSkinDiagInfo().getPoreImagePath();

                    is = new FileInputStream(new File(path));
                } else if (modeName.equalsIgnoreCase("MODE_SKIN_HEMOGLOBIN")) {
                    String path = SharedData.getInstance().getCurrentCustomerInfo().getDirPath()
                            + File.separator + SharedData.getInstance().getCurrentSkinDiagInfo().getHemoglobinImagePath();

                    is = new FileInputStream(new File(path));
                }
            }
            // An unrecognised mode reaches this call with a null stream.
            retStr = HtmlUtil.getImageToBase64(is);
        } catch (Exception ex) {
            ex.printStackTrace();
            // The failed stream is closed before the variable is reassigned. After reassignment,
            // finally can only see the placeholder stream, so the file stream would otherwise stay
            // open.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex1) {
                    Logger.getLogger(ResultUtil.class.getName()).log(Level.SEVERE, null, ex1);
                }
            }
            is = AramLite.class.getResourceAsStream("fxml/css/image/empty-img.png");
            // If the placeholder also fails to encode, retStr is still null here, because the
            // first assignment never completed. Null is returned.
            try {
                retStr = HtmlUtil.getImageToBase64(is);
            } catch (IOException ex1) {
                Logger.getLogger(ResultUtil.class.getName()).log(Level.SEVERE, null, ex1);
            }
        } finally {
            // Closes whichever stream the variable holds at this point: the image stream on
            // success, or the placeholder stream after a fallback.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    Logger.getLogger(ResultUtil.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return retStr;
    }

    public String getCompareImageBase64(String modeName) {
        InputStream is = null;
        String retStr = null;

        try {
            retStr = HtmlUtil.getImageToBase64(is);
        } catch (Exception ex) {
            ex.printStackTrace();

            is = AramLite.class.getResourceAsStream(
                    "fxml/css/image/empty-img.png");
            try {
                retStr = HtmlUtil.getImageToBase64(is);
            } catch (IOException ex1) {
                Logger.getLogger(ResultUtil.class.getName()).
                        log(Level.SEVERE, null, ex1);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    Logger.getLogger(ResultUtil.class.getName()).
                            log(Level.SEVERE, null, ex);
                }
            }
        }

        return retStr;
    }

    /**
     * Returns the diagnosis overlay image for a mode as Base64. It follows the same menu split and
     * placeholder fallback as getOrgImageBase64. Hydration and elasticity are handled in both
     * branches by rendering a fresh graph capture and reading it back.
     */
    public String getDiagImageBase64(String modeName) {
        InputStream is = null;
        String retStr = null;

        try {
            if (SharedData.getInstance().getCurrentMainMenu()
                    == 2) {
                if (modeName
                        .equalsIgnoreCase("MODE_SKIN_HYDRATION")) {
                    // The graph is rendered and written to HYDRATION_GRAPH_CAPTURE_FILE before the
                    // stream is opened, so the stream reads the new capture. If the capture hits
                    // an IOException, the stream is not opened and the placeholder branch runs.
                    captureHydrationGraph("Hydration");
                    is =
                            new FileInputStream(new File(Define.HYDRATION_GRAPH_CAPTURE_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_SKIN_ELASTICITY")) {
                    // Elasticity uses the same graph layout, switched by the mode string. It is
                    // saved to the elasticity capture file that the next statement opens.
                    captureHydrationGraph("Elasticity");
                    is =
                            new FileInputStream(new File(Define.ELASTICITY_GRAPH_CAPTURE_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_SKIN_SEBUM_U")) {
                    is =
                            new FileInputStream(new File(Define.SEBUM_U_DIAG_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_SKIN_SEBUM_T")) {
                    is =
                            new FileInputStream(new File(Define.SEBUM_T_DIAG_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_SKIN_MELANIN")) {
                    is =
                            new FileInputStream(new File(Define.MELANIN_DIAG_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_SKIN_ACNE")) {
                    is = new FileInputStream(new File(Define.ACNE_DIAG_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_SKIN_WRINKLE")) {
                    is =
                            new FileInputStream(new File(Define.WRINKLE_DIAG_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_SKIN_PORE")) {
                    is = new FileInputStream(new File(Define.PORE_DIAG_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_SKIN_HEMOGLOBIN")) {
                    is =
                            new FileInputStream(new File(Define.HEMOGLOBIN_DIAG_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_HAIR_DENSITY")) {
                    is =
                            new FileInputStream(new File(Define.HAIR_DENSITY_DIAG_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_HAIR_KERATIN_OF_SCALP")) {
                    is =
                            new FileInputStream(new File(Define.HAIR_KERATIN_OF_SCALP_DIAG_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_HAIR_EXPOSURE_OF_SCALP")) {
                    is =
                            new FileInputStream(new File(Define.HAIR_EXPOSURE_OF_SCALP_DIAG_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_HAIR_THICKNESS")) {
                    is =
                            new FileInputStream(new File(Define.HAIR_THICKNESS_DIAG_FILE));
                }
            } else {
                // Outside menu 2, the graph modes still use the global capture files, while the
                // skin modes read the per-customer diagnosis images. Hair modes are not matched
                // here and pass a null stream to the encoder.
                if (modeName
                        .equalsIgnoreCase("MODE_SKIN_HYDRATION")) {
                    captureHydrationGraph("Hydration");
                    is =
                            new FileInputStream(new File(Define.HYDRATION_GRAPH_CAPTURE_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_SKIN_ELASTICITY")) {
                    captureHydrationGraph("Elasticity");
                    is =
                            new FileInputStream(new File(Define.ELASTICITY_GRAPH_CAPTURE_FILE));
                } else if (modeName
                        .equalsIgnoreCase("MODE_SKIN_SEBUM_U")) {
                    // Uses the diagnosis-image path fields of the current diagnosis record, which
                    // are separate from the original-image paths read by getOrgImageBase64.
                    String path =
                            SharedData.getInstance().getCurrentCustomerInfo().
                            getDirPath()
                            + File.separator
                            + SharedData.getInstance().getCurrentSkinDiagInfo().getSebumUDiagImagePath();

                    is = new FileInputStream(new File(path));
                } else if (modeName
                        .equalsIgnoreCase("MODE_SKIN_SEBUM_T")) {
                    String path =
                            SharedData.getInstance().getCurrentCustomerInfo().
                            getDirPath()
                            + File.separator
                            + SharedData.getInstance().getCurrentSkinDiagInfo().getSebumTDiagImagePath();
                    is = new FileInputStream(new File(path));
                } else if (modeName
                        .equalsIgnoreCase("MODE_SKIN_MELANIN")) {
                    String path =
                            SharedData.getInstance().getCurrentCustomerInfo().
                            getDirPath()
                            + File.separator
                            + SharedData.getInstance().getCurrentSkinDiagInfo().getMelaninDiagImagePath();

                    is = new FileInputStream(new File(path));
                } else if (modeName
                        .equalsIgnoreCase("MODE_SKIN_ACNE")) {
                    String path =
                            SharedData.getInstance().getCurrentCustomerInfo().
                            getDirPath()
                            + File.separator
                            + SharedData.getInstance().getCurrentSkinDiagInfo().getAcneDiagImagePath();

                    is = new FileInputStream(new File(path));
                } else if (modeName
                        .equalsIgnoreCase("MODE_SKIN_WRINKLE")) {
                    String path =
                            SharedData.getInstance().getCurrentCustomerInfo().
                            getDirPath()
                            + File.separator
                            + SharedData.getInstance().getCurrentSkinDiagInfo().getWrinkleDiagImagePath();

                    is = new FileInputStream(new File(path));
                } else if (modeName
                        .equalsIgnoreCase("MODE_SKIN_PORE")) {
                    String path =
                            SharedData.getInstance().getCurrentCustomerInfo().
                            getDirPath()
                            + File.separator
                            + SharedData.getInstance().getCurrentSkinDiagInfo().getPoreDiagImagePath();

                    is = new FileInputStream(new File(path));
                } else if (modeName
                        .equalsIgnoreCase("MODE_SKIN_HEMOGLOBIN")) {
                    String path =
                            SharedData.getInstance().getCurrentCustomerInfo().
                            getDirPath()
                            + File.separator
                            + SharedData.getInstance().getCurrentSkinDiagInfo().getHemoglobinDiagImagePath();

                    is = new FileInputStream(new File(path));
                }
            }

            // Same close-then-replace fallback as getOrgImageBase64. This includes exceptions
            // raised while rendering the graph, because captureHydrationGraph is called inside
            // this try.
            retStr = HtmlUtil.getImageToBase64(is);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex1) {
                    Logger.getLogger(ResultUtil.class.getName()).log(Level.SEVERE, null, ex1);
                }
            }

            is = AramLite.class.getResourceAsStream(
                    "fxml/css/image/empty-img.png");
            try {
                retStr = HtmlUtil.getImageToBase64(is);
            } catch (IOException ex1) {
                Logger.getLogger(ResultUtil.class.getName()).
                        log(Level.SEVERE, null, ex1);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    Logger.getLogger(ResultUtil.class.getName()).
                            log(Level.SEVERE, null, ex);
                }
            }
        }

        return retStr;
    }

    /*
     * Renders the hydration or elasticity graph off-screen and saves it as a PNG capture file.
     */
    private void captureHydrationGraph(String mode) {
        // Passing the bundle lets the FXML resolve its %key text references in the current
        // language.
        FXMLLoader fxmlLoader = new FXMLLoader(
                AramLite.class.getResource("fxml/hydration_graph.fxml"),
                SharedData.
                getInstance()
                .getResourceBundle());
        try {
            // load must run before getController, because the controller is created while the FXML
            // is loaded.
            Parent fxmlRoot = (Parent) fxmlLoader.load();

            HydrationGraphController controller = fxmlLoader.
                    <HydrationGraphController>getController();
            // The controller is set up for the requested mode before the scene is built and
            // captured, so the snapshot shows the populated graph.
            controller.initView(mode);

            Scene scene = new Scene(fxmlRoot);

            // The stylesheet is added before the snapshot so that the captured image is drawn with
            // the same styling as the on-screen view.
            String skinThemeUrl = AramLite.class
                    .getResource("fxml/css/skin1.css").toExternalForm();
            scene.getStylesheets().add(skinThemeUrl);

            // Scene.snapshot must run on the JavaFX application thread. Requesting the hydration
            // or elasticity diagnosis image from any other thread fails inside this method.
            WritableImage wim = new WritableImage(640, 480);
            scene.snapshot(wim);

            File saveFile = null;
            // Only the exact string "Hydration" selects the hydration file. Any other mode string
            // is written to the elasticity capture file.
            if (mode.equals("Hydration")) {
                saveFile = new File(Define.HYDRATION_GRAPH_CAPTURE_FILE);
            } else {
                saveFile = new File(Define.ELASTICITY_GRAPH_CAPTURE_FILE);
            }

            // SwingFXUtils converts the JavaFX image into a BufferedImage for ImageIO. Writing to
            // an existing file replaces its contents, so each call leaves only the latest capture.
            ImageIO.write(SwingFXUtils.fromFXImage(wim, null), "png",
                    saveFile);
        } catch (IOException ex) {
            // An IOException is rethrown unchecked. It and any runtime exception, such as a
            // NullPointerException when the stylesheet resource is missing, propagate to
            // getDiagImageBase64, whose catch falls back to the placeholder image.
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    /**
     * Maps a level to a care-advice key: 1 to 2 to intensive care, 3 to care needed and 4 to 5 to
     * good. Any other level returns null, not an empty string.
     */
    public String getLevelString(int level) {
        String levelStr = null;
        switch (level) {
            case 1:
            case 2:
                levelStr = SharedData.getInstance().getResourceBundle()
                        .getString("LevelIntensiveCare");
                break;
            case 3:
                levelStr = SharedData.getInstance().getResourceBundle()
                        .getString("LevelCareNeeded");
                break;
            case 4:
            case 5:
                levelStr = SharedData.getInstance().getResourceBundle()
                        .getString("LevelGood");
                break;
            default:
                break;
        }

        return levelStr;
    }

    /**
     * Returns the level sentence for one of five skin modes. Unlike the image methods, mode names
     * are matched case-sensitively, and any other mode, including hydration, sebum and the hair
     * modes, returns null. Levels outside 1 to 5 also return null.
     */
    public String getLevelDescriptionString(String mode, int level, int compareMainTypeIndex, int compareSubTypeIndex) {
        String descStr = null;

        Log.e(TAG, "mode:" + mode);
        Log.e(TAG, "level:" + level);
        Log.e(TAG, "compareTypeIndex:" + compareMainTypeIndex);

        // A null mode throws a NullPointerException here, and nothing in this method catches it.
        if (mode.equals("MODE_SKIN_WRINKLE")) {
            switch (level) {
                case 1:
                case 2:
                    descStr = SharedData.getInstance().getResourceBundle()
                            .getString("WrinkleResult1");
                    break;
                case 3:
                    descStr = SharedData.getInstance().getResourceBundle()
                            .getString("WrinkleResult2");
                    break;
                case 4:
                case 5:
                    descStr = SharedData.getInstance().getResourceBundle()
                            .getString("WrinkleResult3");
                    break;
                default:
                    break;
            }
        } else if (mode.equals("MODE_SKIN_PORE")) {
            switch (level) {
                case 1:
                case 2:
                    descStr = SharedData.getInstance().getResourceBundle()
                            .getString("PoreResult1");
                    break;
                case 3:
                    descStr = SharedData.getInstance().getResourceBundle()
                            .getString("PoreResult2");
                    break;
                case 4:
                case 5:
                    descStr = SharedData.getInstance().getResourceBundle()
                            .getString("PoreResult3");
                    break;
                default:
                    break;
            }
        } else if (mode.equals("MODE_SKIN_MELANIN")) {
            switch (level) {
                case 1:
                case 2:
                    descStr = SharedData.getInstance().getResourceBundle()
                            .getString("MelaninResult1");
                    break;
                case 3:
                    descStr = SharedData.getInstance().getResourceBundle()
                            .getString("MelaninResult2");
                    break;
                case 4:
                case 5:
                    descStr = SharedData.getInstance().getResourceBundle()
                            .getString("MelaninResult3");
                    break;
                default:
                    break;
            }
        } else if (mode.equals("MODE_SKIN_ACNE")) {
            switch (level) {
                case 1:
                case 2:
                    descStr = SharedData.getInstance().getResourceBundle()
                            .getString("AcneResult1");
                    break;
                case 3:
                    descStr = SharedData.getInstance().getResourceBundle()
                            .getString("AcneResult2");
                    break;
                case 4:
                case 5:
                    descStr = SharedData.getInstance().getResourceBundle()
                            .getString("AcneResult3");
                    break;
                default:
                    break;
            }
        } else if (mode.equals("MODE_SKIN_HEMOGLOBIN")) {
            switch (level) {
                case 1:
                case 2:
                    descStr = SharedData.getInstance().getResourceBundle()
                            .getString("HemoglobinResult1");
                    break;
                case 3:
                    descStr = SharedData.getInstance().getResourceBundle()
                            .getString("HemoglobinResult2");
                    break;
                case 4:
                case 5:
                    descStr = SharedData.getInstance().getResourceBundle()
                            .getString("HemoglobinResult3");
                    break;
                default:
                    break;
            }
        }

        Log.e(TAG, "descStr:" + descStr);

        return descStr;
    }

    /**
     * Classifies skin as dry, oily or combination from the U-zone and T-zone sebum values, and
     * returns the matching description. Only the U value is checked for zero to decide that no
     * measurement exists; a zero T value alone still goes through classification.
     */
    public String getSebumResultDescription() {
        String retStr = null;

        if (SharedData.getInstance().getSebumUResultValue() != 0) {
            // The score is the sum of both zones and the difference is their absolute gap. For
            // example, U = 10 and T = 15 give a score of 25 and a gap of 5, which is read as dry.
            int tScore =
                    SharedData.getInstance().getSebumUResultValue()
                    + SharedData.getInstance().getSebumTResultValue();

            int tVal =
                    Math.abs(SharedData.getInstance().getSebumTResultValue()
                            - SharedData.getInstance().getSebumUResultValue());

            // A score from 0 to 30 reads as dry, and a score from 70 to 200 reads as oily, but
            // only when the zones differ by at most 50; a larger gap reads as combination. Scores
            // from 31 to 69, above 200 or below 0 always read as combination. For example, U = 40
            // and T = 45 give a score of 85 and a gap of 5, which is read as oily.
            if (tScore <= 30 && tScore >= 0) {
                if (tVal <= 50) {
                    retStr =
                            SharedData.getInstance().getResourceBundle()
                            .getString("SebumDryDescription");
                } else {
                    retStr =
                            SharedData.getInstance().getResourceBundle()
                            .getString("SebumCombinationDescription");
                }
            } else if (tScore >= 70 && tScore <= 200) {
                if (tVal <= 50) {
                    retStr =
                            SharedData.getInstance().getResourceBundle()
                            .getString("SebumOilyDescription");
                } else {
                    retStr =
                            SharedData.getInstance().getResourceBundle()
                            .getString("SebumCombinationDescription");
                }
            } else {
                retStr =
                        SharedData.getInstance().getResourceBundle()
                        .getString("SebumCombinationDescription");
            }
        } else {
            retStr =
                    SharedData.getInstance().getResourceBundle()
                    .getString("ResultSebumDefault");
        }

        return retStr;
    }

    /**
     * Same classification applied to a given diagnosis record, with no zero check. A record with
     * both values at 0 gives a score of 0 and a gap of 0, which returns the dry description. A
     * null record throws a NullPointerException.
     */
    public String getSebumResultDescription(SkinDiagnosisInfo info) {
        String retStr = null;

        int tScore = info.getSebumUValue() + info.getSebumTValue();
        int tVal = Math.abs(info.getSebumTValue() - info.getSebumUValue());

        if (tScore <= 30 && tScore >= 0) {
            if (tVal <= 50) {
                retStr = SharedData.getInstance().
                        getResourceBundle().getString("SebumDryDescription");
            } else {
                retStr = SharedData.getInstance().
                        getResourceBundle().getString(
                                "SebumCombinationDescription");
            }
        } else if (tScore >= 70 && tScore <= 200) {
            if (tVal <= 50) {
                retStr = SharedData.getInstance().
                        getResourceBundle().getString("SebumOilyDescription");
            } else {
                retStr = SharedData.getInstance().getResourceBundle().
                        getString("SebumCombinationDescription");
            }
        } else {
            retStr = SharedData.getInstance().getResourceBundle().
                    getString("SebumCombinationDescription");
        }

        return retStr;
    }

    /**
     * Short-label form of the sebum classification, returning Dry, Oily or Combination. It shows
     * not analysed yet when the stored U value is zero, regardless of T.
     */
    public String getSebumRatingText() {
        String retStr = null;

        if (SharedData.getInstance().getSebumUResultValue() == 0) {
            return SharedData.getInstance().
                    getResourceBundle().getString("BeforeAnalysis");
        }

        // The same score and gap thresholds as getSebumResultDescription, so the label and the
        // description always agree for the same stored values.
        int tScore =
                SharedData.getInstance().getSebumUResultValue()
                + SharedData.getInstance().getSebumTResultValue();
        int tVal =
                Math.abs(SharedData.getInstance().getSebumTResultValue()
                        - SharedData.getInstance().getSebumUResultValue());

        if (tScore <= 30 && tScore >= 0) {
            if (tVal <= 50) {
                retStr = SharedData.getInstance().
                        getResourceBundle().getString("Dry");
            } else {
                retStr = SharedData.getInstance().
                        getResourceBundle().getString("Combination");
            }
        } else if (tScore >= 70 && tScore <= 200) {
            if (tVal <= 50) {
                retStr = SharedData.getInstance().
                        getResourceBundle().getString("Oily");
            } else {
                retStr = SharedData.getInstance().
                        getResourceBundle().getString("Combination");
            }
        } else {
            retStr = SharedData.getInstance().
                    getResourceBundle().getString("Combination");
        }

        return retStr;
    }

    /**
     * Record-based short label with no zero check. Two zero values are labelled Dry rather than
     * not analysed yet.
     */
    public String getSebumRatingText(SkinDiagnosisInfo info) {
        String retStr = null;

        int tScore = info.getSebumUValue() + info.getSebumTValue();
        int tVal = Math.abs(info.getSebumTValue() - info.getSebumUValue());

        if (tScore <= 30 && tScore >= 0) {
            if (tVal <= 50) {
                retStr = SharedData.getInstance().
                        getResourceBundle().getString("Dry");
            } else {
                retStr = SharedData.getInstance().
                        getResourceBundle().getString("Combination");
            }
        } else if (tScore >= 70 && tScore <= 200) {
            if (tVal <= 50) {
                retStr = SharedData.getInstance().
                        getResourceBundle().getString("Oily");
            } else {
                retStr = SharedData.getInstance().
                        getResourceBundle().getString("Combination");
            }
        } else {
            retStr = SharedData.getInstance().
                    getResourceBundle().getString("Combination");
        }

        return retStr;
    }
}
