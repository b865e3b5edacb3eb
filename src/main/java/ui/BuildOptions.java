package ui;

/**
 * Build switches of the program.
 */
public class BuildOptions {

	public static final boolean USE_CRM = true;
	public static final boolean IS_RELEASE = true;
	// true needs user.dir\algo\ for log.txt
	public static final boolean SAVE_LOG_FILE = false;
	public static final boolean SHOW_LOG_WINDOW = false;
	// polls the serial temperature/humidity sensor
	public static final boolean SHOW_TEMPERATURE = true;
	public static final boolean MODE_KEY_APPLY = true;
	public static final boolean USE_SNAPSHOT_COMMAND = true;
	public static final boolean USE_WEBCAM = true;
	public static final boolean USE_CHANGE_COMPARE_IMAGE = true;
	public static final boolean USE_WRINKLE_CROP = true;
}
