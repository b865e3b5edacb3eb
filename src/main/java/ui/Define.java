/*
 * Collects the program's folder and file paths, built once from user.dir, and the mode enums.
 * Every path is a static string. The static block creates the temp and algo folders when the class
 * is first initialized. The singleton instance holds no state of its own, and its getters return
 * static values or paths built from them.
 */
package ui;

import java.io.File;

/**
 * Paths, file names and mode indexes shared by the program. Every data path lies under the
 * working folder (user.dir), which is the program's data folder.
 */
public class Define {

	private static final String SEP = File.separator;
	/**
	 * BASE_DIR ends with a separator, so names are appended to it directly.
	 */
	private static final String BASE_DIR = System.getProperty("user.dir") + SEP;

	// ordinals are the menu positions of the diagnosis sub menu (menuBtn1..9)
	public enum SkinModeIndex {QUESTION, HYDRATION, SEBUM, PORE, MELANIN, ELASTICITY, WRINKLE, ACNE, HEMOGLOBIN};
	/**
	 * Ordinals differ between these enums for the same name: THICKNESS is 5 here and in
	 * Hair202ModeIndex but 2 in Hair203ModeIndex, so an ordinal must be read with its own enum.
	 */
	public enum HairWizardModeIndex {HAIR_LOSS, SCALP_STATUS, DENSITY, KERATIN, EXPOSURE, THICKNESS, PORE_STATUS, CUTICLE_STATUS};
	/**
	 * The same order as HairWizardModeIndex without CUTICLE_STATUS.
	 */
	public enum Hair202ModeIndex {HAIR_LOSS, SCALP_STATUS, DENSITY, KERATIN, EXPOSURE, THICKNESS, PORE_STATUS};
	public enum Hair203ModeIndex {HAIR_LOSS, PORE_STATUS, THICKNESS, CUTICLE_STATUS};

	// config and data files
	public static final String ALGO_DIR = BASE_DIR + "algo" + SEP;
	/**
	 * Stored in ALGO_DIR, not TEMP_DIR.
	 */
	public static final String WHITECAL_DOWNLOAD_FILE = ALGO_DIR + "whitecal.jpg";
	public static final String SETTING_FILE_PATH = BASE_DIR + "setting.json";
	public static final String SERIAL_INFO_FILE_PATH = BASE_DIR + "serial_info.json";
	public static final String SERIAL_CODE_FILE = BASE_DIR + "serial_code.json";
	public static final String LAST_DIAG_TYPE_FILE = BASE_DIR + "last_diag_type.txt";
	public static final String HTML_FOLDER = BASE_DIR + "html" + SEP;
	/**
	 * This path lies under user.home, not under user.dir.
	 */
	public static final String SELECT_IMAGE_PATH = System.getProperty("user.home") + SEP + "Pictures";

	// working folder of the current diagnosis; the names below are the customer-folder layout
	public static final String TEMP_DIR = BASE_DIR + "temp";
	/**
	 * TEMP_DIR has no trailing separator, so each file name here adds SEP itself.
	 */
	public static final String SEBUM_ORG_U_FILE = TEMP_DIR + SEP + "sebum_u.jpg";
	public static final String SEBUM_ORG_T_FILE = TEMP_DIR + SEP + "sebum_t.jpg";
	public static final String SEBUM_U_DIAG_FILE = TEMP_DIR + SEP + "sebum_u_diag.jpg";
	public static final String SEBUM_T_DIAG_FILE = TEMP_DIR + SEP + "sebum_t_diag.jpg";
	public static final String PORE_ORG_FILE = TEMP_DIR + SEP + "pore.jpg";
	public static final String PORE_DIAG_FILE = TEMP_DIR + SEP + "pore_diag.jpg";
	public static final String PORE_THREED_FILE = TEMP_DIR + SEP + "pore_3d.jpg";
	public static final String MELANIN_ORG_FILE = TEMP_DIR + SEP + "melanin.jpg";
	public static final String MELANIN_DIAG_FILE = TEMP_DIR + SEP + "melanin_diag.jpg";
	public static final String ACNE_ORG_FILE = TEMP_DIR + SEP + "trouble.jpg";
	public static final String ACNE_DIAG_FILE = TEMP_DIR + SEP + "trouble_diag.jpg";
	public static final String WRINKLE_ORG_FILE = TEMP_DIR + SEP + "wrinkle.jpg";
	public static final String WRINKLE_DIAG_FILE = TEMP_DIR + SEP + "wrinkle_diag.jpg";
	public static final String HEMOGLOBIN_ORG_FILE = TEMP_DIR + SEP + "sensitivity.jpg";
	public static final String HEMOGLOBIN_DIAG_FILE = TEMP_DIR + SEP + "sensitivity_diag.jpg";
	public static final String HAIR_LOSS_FRONT_FILE = TEMP_DIR + SEP + "hair_loss_front.jpg";
	public static final String HAIR_LOSS_TEMPORAL_FILE = TEMP_DIR + SEP + "hair_loss_temporal.jpg";
	public static final String HAIR_SCALP_STATUS_FILE = TEMP_DIR + SEP + "hair_scalp_status.jpg";
	public static final String HAIR_DENSITY_FILE = TEMP_DIR + SEP + "hair_density.jpg";
	public static final String HAIR_DENSITY_DIAG_FILE = TEMP_DIR + SEP + "hair_density_diag.jpg";
	public static final String HAIR_KERATIN_OF_SCALP_FILE = TEMP_DIR + SEP + "hair_keratin_of_scalp.jpg";
	public static final String HAIR_KERATIN_OF_SCALP_DIAG_FILE = TEMP_DIR + SEP + "hair_keratin_of_scalp_diag.jpg";
	public static final String HAIR_EXPOSURE_OF_SCALP_FILE = TEMP_DIR + SEP + "exposure_of_scalp.jpg";
	public static final String HAIR_EXPOSURE_OF_SCALP_DIAG_FILE = TEMP_DIR + SEP + "exposure_of_scalp_diag.jpg";
	public static final String HAIR_THICKNESS_FILE = TEMP_DIR + SEP + "hair_thickness.jpg";
	public static final String HAIR_THICKNESS_DIAG_FILE = TEMP_DIR + SEP + "hair_thickness_diag.jpg";
	public static final String HAIR_PORE_FILE = TEMP_DIR + SEP + "hair_pore_status.jpg";
	public static final String HAIR_CUTICLE_FILE = TEMP_DIR + SEP + "hair_cuticle_status.jpg";

	// capture and staging files
	public static final String WRINKLE_CROP_FILE = TEMP_DIR + SEP + "wrinkle_crop.jpg";
	/**
	 * The graph captures are PNG files, while the shot and diagnosis files are JPEG.
	 */
	public static final String HYDRATION_GRAPH_CAPTURE_FILE = TEMP_DIR + SEP + "hydration_graph.png";
	public static final String ELASTICITY_GRAPH_CAPTURE_FILE = TEMP_DIR + SEP + "elasticity_graph.png";
	public static final String RESULT_GRAPH_CAPTURE_FILE = TEMP_DIR + SEP + "result_graph.png";
	public static final String IMAGE_MANAGEMENT_CAPTURE_FILE = TEMP_DIR + SEP + "image_management_capture.jpg";

	private static final String APP_NAME = "Skin Tester";
	private static final int VERSION_CODE = 100;
	private static final String VERSION_STRING = "1.0.0";
	private static final String API_KEY = "skintester-pc";

	/**
	 * DOCUMENT_DIR and PRODUCT_DIR end with a separator, so the getters below append names
	 * directly.
	 */
	private static final String DOCUMENT_DIR = BASE_DIR + "Documents" + SEP;
	private static final String PRODUCT_DIR = BASE_DIR + "Product" + SEP;

	/**
	 * Created lazily on the first getInstance call.
	 */
	private static Define mInstance = null;

	static {
		// shots are written into TEMP_DIR and the white reference into ALGO_DIR
		new File(TEMP_DIR).mkdirs();
		// These paths are not compile-time constants, so reading any of them first initializes the
		// class and creates the folders. The mkdirs results are ignored, so a folder that cannot
		// be created goes unreported here.
		new File(ALGO_DIR).mkdirs();
	}

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized Define getInstance() {
		if (mInstance == null) {
			mInstance = new Define();
		}
		return mInstance;
	}

	// also the window title used to find the running instance
	public String getAppName() {
		return APP_NAME;
	}

	/**
	 * Returns the same text as getAppName.
	 */
	public String getDisplayAppName() {
		return APP_NAME;
	}

	public int getVersionCode() {
		return VERSION_CODE;
	}

	public String getVersionString() {
		return VERSION_STRING;
	}

	public String getAPIKey() {
		return API_KEY;
	}

	public String getInstallFilePath() {
		// The installer path lies directly in the working folder.
		return BASE_DIR + "setup.exe";
	}

	public String getProductDirPath() {
		return PRODUCT_DIR;
	}

	public String getDocumentDirPath() {
		return DOCUMENT_DIR;
	}

	public String getRecommendSkinProductPath() {
		return PRODUCT_DIR + "recommend_skin.png";
	}

	public String getRecommendHairProductPath() {
		return PRODUCT_DIR + "recommend_hair.png";
	}

	public String getCustomerProfilePath() {
		return DOCUMENT_DIR + "Profile" + SEP;
	}

	/**
	 * Lies inside the folder from getCustomerProfilePath.
	 */
	public String getCustomerProfileTempImage() {
		return getCustomerProfilePath() + "profile_temp.jpg";
	}

	public String getWebcamImagePath() {
		return BASE_DIR + "webcam_capture.jpg";
	}

	public String getSkinViewImageSavePath() {
		// View paths end with a separator, unlike the snapshot paths below.
		return DOCUMENT_DIR + "View" + SEP + "Skin" + SEP;
	}

	public String getHairViewImageSavePath() {
		return DOCUMENT_DIR + "View" + SEP + "Hair" + SEP;
	}

	public String getSkinSnapShotDirPath() {
		// There is no trailing separator, so callers must add one before a file name.
		return DOCUMENT_DIR + "Snapshot" + SEP + "Skin";
	}

	public String getHairSnapShotDirPath() {
		return DOCUMENT_DIR + "Snapshot" + SEP + "Hair";
	}

	// opened with the desktop's handler, so an absolute path of a real file
	public String getVideoPath() {
		// Built from BASE_DIR, so it is absolute as long as user.dir is.
		return BASE_DIR + "video" + SEP + "guide.mp4";
	}
}
