/*
 * Keeps a local SQLite database of customers (userInfo), groups (groupInfo), diagnosis results
 * (diagnosisData) and saved images (imageManagement), and moves that data to and from other SQLite
 * files. Most methods open a connection into the shared field c and close it before returning, so
 * a method that calls another database method must be finished with c first or reopen it
 * afterwards. Export fills a target file with BLOB copies of image files (a diagImage table,
 * userInfo.profile_image_data and a BLOB-based imageManagement), reading paths from the local
 * database. Import walks groups, users, skin diagnoses and saved images in that order, storing
 * old-to-new id and directory mappings in an ImportDBShareData that later steps read to write the
 * BLOBs back to disk. Diagnosis results are JSON arrays of objects keyed by "Name", and triggers
 * keep each user's latest diagnosis dates current.
 */
package database;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.BuildOptions;
import ui.Define;
import ui.SharedData;
import ui.controller.GeneralSettingLayoutController;

import util.JsonUtil;
import util.Log;
import util.TextUtils;
import util.Utils;

public class DBUtils {
	/**
	 * Log tag for util.Log calls, taken from the runtime class name.
	 */
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Values stored in diagnosisData.diagnosis_type. The triggers in createDatabase tie type 1 to
	 * userInfo.last_diagnosis_date, type 2 to last_hair_diagnosis_date and type 3 to
	 * last_hair3_diagnosis_date, and getCustomerList picks the hair date column by the same
	 * numbers.
	 */
	public static final int SKINTYPE_INDEX = 1;
	public static final int HAIR202TYPE_INDEX = 2;
	public static final int HAIR203TYPE_INDEX = 3;
	/**
	 * Working directory read once at construction. The local database lives under
	 * <currentDir>\database\ with a fixed file name; isDBFileExist and makeConnection() both build
	 * that backslash-separated path and must stay in step.
	 */
	private String currentDir = System.getProperty("user.dir");
	private static final int PREFIX_ID = 3000;
	private static final int DB_VERSION = PREFIX_ID;
	/**
	 * Shared connection reused by nearly every method: each opens it with a makeConnection call,
	 * which replaces this field, and closes it before returning. Because of that, two database
	 * calls on one instance must not overlap, and a method must call helpers such as
	 * getUserDirectories before opening its own connection, not while holding it.
	 */
	private Connection c;
	/**
	 * Import state read and written across the steps of importDatabase, which replaces it at the
	 * start of each import; later steps depend on the maps stored by earlier ones.
	 */
	private ImportDBShareData importShareData;

	/**
	 * Opens or prepares the local database. A missing file gets the full schema from
	 * createDatabase (the SQLite driver creates the file when the first connection opens), while
	 * an existing file goes through updateDatabase's version check. The helpers catch and log
	 * their own SQLExceptions.
	 */
	public DBUtils() throws SQLException {
		if(!isDBFileExist()){
			createDatabase();
		}else{
			updateDatabase();
		}
	}

	/**
	 * Compares the stored user_version with DB_VERSION and, on any difference, drops the four
	 * tables and recreates them, which discards every stored row. For example a file reporting 0
	 * (no version ever written) or -1 (read failed) is rebuilt, while one reporting 3000 is left
	 * untouched.
	 */
	private void updateDatabase() {
		int version = getVersion();
		Log.e(TAG, "db version:" + version);
		if(version == DB_VERSION){
			return;
		}
		deleteDatabase();
		createDatabase();
	}
	
	/**
	 * Tests for the local database file under <currentDir>\database\, using the same fixed file
	 * name as makeConnection(); the constructor uses the answer to choose between creating and
	 * upgrading the schema.
	 */
	private boolean isDBFileExist(){
		File dbFile = new File(String.format("%s\\database\\ARSkin_S.db", currentDir));
		return dbFile.exists();
	}
	
	/**
	 * Writes DB_VERSION into the local file's user_version over its own connection, then closes
	 * statement and connection in finally, logging failures instead of rethrowing them.
	 */
	private void setVersion(){
		Statement stmt = null;
		try {
			makeConnection();
			stmt = c.createStatement();
			stmt.execute(String.format("PRAGMA user_version=%d", DB_VERSION));
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}finally{
			if(stmt != null){
				try {
					stmt.close();
				} catch (SQLException ex) {
					Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			if(c != null){
				try {
					c.close();
				} catch (SQLException ex) {
					Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
	}

	private int getVersion(String path) {
		ResultSet rs = null;
		Statement stmt = null;
		try {
			makeConnection(path);
			stmt = c.createStatement();
			rs = stmt.executeQuery("PRAGMA user_version");
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null,
					ex);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
					Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE,
							null, ex);
				}
			}
			if (c != null) {
				try {
					c.close();
				} catch (SQLException ex) {
					Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE,
							null, ex);
				}
			}
		}
		// Reached only when the query failed or returned no row.
		return -1;
	}

	/**
	 * Same as getVersion(path) but against the local file under currentDir; updateDatabase treats
	 * its -1 for a failed read like any other mismatch and rebuilds.
	 */
	private int getVersion() {
		ResultSet rs = null;
		Statement stmt = null;
		try {
			makeConnection();
			stmt = c.createStatement();
			rs = stmt.executeQuery("PRAGMA user_version");
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null,
					ex);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
					Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE,
							null, ex);
				}
			}
			if (c != null) {
				try {
					c.close();
				} catch (SQLException ex) {
					Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE,
							null, ex);
				}
			}
		}
		return -1;
	}
	
	/**
	 * True when the local file's user_version is anything other than DB_VERSION, including the -1
	 * that getVersion returns on failure.
	 */
	private boolean isVersionDifferent(){
		int version = getVersion();
		if(version != DB_VERSION){
			return true;
		}
		return false;
	}
	
	/**
	 * Drops imageManagement from the file at path so that exportDatabase can recreate it with an
	 * image BLOB column in place of the path column. A failing DROP, for instance on a file
	 * without that table, is logged and the method returns.
	 */
	private void deleteImageManagementTable(String path) {
		System.out.println("deleteImageManagementTable");
		try {
			makeConnection(path);
			Statement stmt = null;
			try{
				stmt = c.createStatement();
				stmt.execute("DROP TABLE [imageManagement]");
			}finally{
				if(stmt != null){
					stmt.close();
				}
			}
			if(c != null){
				c.close();
			}
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	/**
	 * Drops all four tables of the local file; SQLite removes the triggers attached to a table
	 * together with that table, so createDatabase can recreate tables and triggers under the same
	 * names.
	 */
	private void deleteDatabase(){
		try {
			c = makeConnection();
			Statement stmt = null;
			try{
				stmt = c.createStatement();
				stmt.execute("DROP TABLE [userInfo]");
				stmt.execute("DROP TABLE [groupInfo]");
				stmt.execute("DROP TABLE [diagnosisData]");
				stmt.execute("DROP TABLE [imageManagement]");
			}finally{
				if(stmt != null){
					stmt.close();
				}
			}
			if(c != null){
				c.close();
			}
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	/**
	 * Local-file counterpart of deleteImageManagementTable(path), logging any failure;
	 * createImageManagementTable() rebuilds the table with the path-based schema and restamps the
	 * version.
	 */
	private void deleteImageManagementTable() {
		try {
			c = makeConnection();
			Statement stmt = null;
			try{
				stmt = c.createStatement();
				stmt.execute("DROP TABLE [imageManagement]");
			}finally{
				if(stmt != null){
					stmt.close();
				}
			}
			if(c != null){
				c.close();
			}
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Builds the local schema: four tables, four triggers and the version stamp, issued in
	 * sequence through one statement on one connection. If a statement fails, the SQLException
	 * skips the rest, including the version write, so user_version stays 0 and the next
	 * construction treats the file as outdated and rebuilds it.
	 */
	private void createDatabase() {
		try {
			c = makeConnection();
			Statement stmt = null;
			try{
				stmt = c.createStatement();

				// Customer rows. Date columns are INT64 and read back with getLong;
				// customer_dir_path is the per-user folder that export joins with stored image
				// paths, and the three last_*_date columns are filled by the triggers below rather
				// than by addCustomerInfo.
				String sql = "CREATE TABLE [userInfo] (\n" + "  [user_id] INTEGER PRIMARY KEY AUTOINCREMENT, \n"
						+ "  [profile_image_path] TEXT, \n" + "  [name] TEXT NOT NULL, \n"
						+ "  [first_name] TEXT, \n" + "  [last_name] TEXT, \n" + "  [age] INTEGER, \n"
						+ "  [gender] INTEGER, \n" + "  [email] TEXT, \n"
						+ "  [registered_date] INT64 NOT NULL, \n" + "  [memo] TEXT, \n"
						+ "  [last_diagnosis_date] INT64, \n" + "  [group_id] INTEGER NOT NULL, \n"
						+ "  [customer_dir_path] TEXT NOT NULL, \n" +
						  "  [skin_type] INTEGER, \n" +
						  "  [last_hair_diagnosis_date] INT64, \n" +
						  "  [last_hair3_diagnosis_date] INT64);"; 
				 
				stmt.execute(sql);
				
				// Deleting a customer first deletes that customer's diagnosisData rows, so
				// deleteUserInfo needs no separate diagnosis cleanup.
				sql = "CREATE TRIGGER [diagnosis_delete_trigger]\n" + "BEFORE DELETE\n"
						+ "ON [userInfo]\n" + "FOR EACH ROW\n"
						+ "BEGIN\n     delete from diagnosisData where user_id = OLD.user_id;\n" + "END;";
				stmt.execute(sql);
			
				// Group names are free text with no UNIQUE constraint; insertGroupInfoTable adds
				// "(n)" suffixes itself to keep imported names distinct from local ones.
				sql = "CREATE TABLE \"groupInfo\" (\n" + "  [group_id] INTEGER PRIMARY KEY AUTOINCREMENT, \n"
						+ "  [group_name] TEXT);";
				stmt.execute(sql);
				
				// One row per diagnosis. diagnosis_type takes the values of the *_INDEX constants,
				// and diagnosis_data holds the JSON array that the read methods parse by each
				// object's "Name".
				sql = "CREATE TABLE [diagnosisData] (\n" + "  [diagnosis_id] INTEGER PRIMARY KEY AUTOINCREMENT, \n"
						+ "  [diagnosis_date] INT64, \n" + "  [user_id] INTEGER NOT NULL, \n"
						+ "  [diagnosis_type] INTEGER, \n" + "  [diagnosis_data] TEXT);";
				stmt.execute(sql);
				
				// Local managed-image rows keep image_path relative to the customer's folder; the
				// export file's imageManagement, built by createImageManagementTable(path), stores
				// the image bytes instead.
				sql = "CREATE TABLE [imageManagement] (\n"
						+ "  [imagemanagement_id] INTEGER PRIMARY KEY AUTOINCREMENT, \n"
						+ "  [user_id] INTEGER NOT NULL, \n" + "  [date] INT64, \n" + "  [mode_name] TEXT, \n"
						+ "  [image_path] TEXT, \n" + "  [diagnosis_type] INTEGER);";
				stmt.execute(sql);
				
				// Same cascade as above for managed images, so removing a customer also removes
				// its imageManagement rows.
				sql = "CREATE TRIGGER [imagemanagement_delete_trigger]\n" + "BEFORE DELETE\n"
						+ "ON [userInfo]\n" + "FOR EACH ROW\n" + "BEGIN\n"
						+ "     delete from imageManagement where user_id = OLD.user_id;\n" + "END;";
				stmt.execute(sql);
				
				// After each diagnosis insert, recomputes all three latest-date columns of that
				// user from the newest diagnosis_date of types 1, 2 and 3. Example: inserting a
				// type 2 row dated later than the user's other type 2 rows moves
				// last_hair_diagnosis_date to it, while the type 1 and type 3 columns are
				// recomputed from their own rows.
				sql = "CREATE TRIGGER [last_diag_time_update_on_added]\n" + "AFTER INSERT\n"
						+ "ON [diagnosisData]\n" + "FOR EACH ROW\n" + "BEGIN\n"
						+ "     update userInfo set last_diagnosis_date=(select diagnosis_date from diagnosisData where user_id = NEW.user_id and diagnosis_type=1 order by diagnosis_date desc limit 1) where userInfo.user_id=NEW.user_id;     \n"
						+ "     update userInfo set last_hair_diagnosis_date=(select diagnosis_date from diagnosisData where user_id = NEW.user_id and diagnosis_type=2 order by diagnosis_date desc limit 1) where userInfo.user_id=NEW.user_id;\n"
						+ "     update userInfo set last_hair3_diagnosis_date=(select diagnosis_date from diagnosisData where user_id = NEW.user_id and diagnosis_type=3 order by diagnosis_date desc limit 1) where userInfo.user_id=NEW.user_id;\n"
						+ "END;";
				stmt.execute(sql);
				
				// Mirror of the insert trigger, run after a delete. With type 1 rows dated t1 < t2
				// and t2 deleted, last_diagnosis_date falls back to t1; when the last row of a
				// type goes, the subquery finds nothing and the column becomes NULL, which getLong
				// later reads as 0.
				sql = "CREATE TRIGGER [last_diag_time_update_on_delete]\n" + "AFTER DELETE\n"
						+ "ON [diagnosisData]\n" + "FOR EACH ROW\n" + "BEGIN\n"
						+ "     update userInfo set last_diagnosis_date=(select diagnosis_date from diagnosisData where user_id = OLD.user_id and diagnosis_type=1 order by diagnosis_date desc limit 1) where userInfo.user_id=OLD.user_id;     \n"
						+ "     update userInfo set last_hair_diagnosis_date=(select diagnosis_date from diagnosisData where user_id = OLD.user_id and diagnosis_type=2 order by diagnosis_date desc limit 1) where userInfo.user_id=OLD.user_id;\n"
						+ "     update userInfo set last_hair3_diagnosis_date=(select diagnosis_date from diagnosisData where user_id = OLD.user_id and diagnosis_type=3 order by diagnosis_date desc limit 1) where userInfo.user_id=OLD.user_id;\n"
						+ "END;";
				stmt.execute(sql);
				
				// Written last, so the stamp appears only when every earlier statement succeeded;
				// a partial build keeps version 0 and is rebuilt on the next construction.
				sql = String.format("PRAGMA user_version=%d", DB_VERSION);
				stmt.execute(sql);
			}finally{
				if(stmt != null){
					stmt.close();
				}
			}
			if(c != null){
				c.close();
			}
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Recreates the local imageManagement with the path-based schema and restamps user_version,
	 * pairing with deleteImageManagementTable().
	 */
	private void createImageManagementTable() {
		try {
			c = makeConnection();
			Statement stmt = null;
			try{
				stmt = c.createStatement();

				String sql = "CREATE TABLE [imageManagement] (\n"
						+ "  [imagemanagement_id] INTEGER PRIMARY KEY AUTOINCREMENT, \n"
						+ "  [user_id] INTEGER NOT NULL, \n" + "  [date] INT64, \n" + "  [mode_name] TEXT, \n"
						+ "  [image_path] TEXT, \n" + "  [diagnosis_type] INTEGER);";
				stmt.execute(sql);
				
				sql = String.format("PRAGMA user_version=%d", DB_VERSION);
				stmt.execute(sql);
			}finally{
				if(stmt != null){
					stmt.close();
				}
			}
			if(c != null){
				c.close();
			}
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	/**
	 * Opens the local database file under <currentDir>\database\, stores the connection in c and
	 * also returns it, so callers may use either. Any failure, including a missing driver class,
	 * is printed and rethrown as SQLException.
	 */
	public Connection makeConnection() throws SQLException {
		// Cleared first so that a failed open leaves c null instead of pointing at the previous,
		// already closed connection.
		c = null;
		try {
		     // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite:
		     // URL.
		     Class.forName("org.sqlite.JDBC");
		     System.out.println(currentDir);
			 c = DriverManager.getConnection(String.format("jdbc:sqlite:%s\\database\\ARSkin_S.db", currentDir));
		} catch ( Exception e ) {
		     System.err.println( e.getClass().getName() + ": " + e.getMessage() );
		     throw new SQLException(e);
		}
		// Reached only after a successful open, because the catch above rethrows.
		System.out.println("Opened database successfully:" + String.format("jdbc:sqlite:%s\\database\\ARSkin_S.db", currentDir));
		return c;
	}
	
	/**
	 * Fills the SQLite file at dbPath with image bytes for export; the file must already contain
	 * userInfo and imageManagement tables, since they are altered, trimmed and dropped here.
	 * Steps: add a diagImage table and a profile_image_data column, trim users to idList when
	 * given, then copy profile images, diagnosis images and managed images from the local database
	 * into BLOBs, reporting progress on task for each phase. A null idList exports everyone.
	 */
	public void exportDatabase(String dbPath, ArrayList<Integer> idList, ExportTask task){
		createDiagImageTable(dbPath);
		addProfileImageColumn(dbPath);
		// A non-null list deletes the target's userInfo rows whose user_id is not listed; null
		// keeps them all.
		if(idList != null){
			deleteNotInUserInfo(dbPath, idList);
		}
		// The list comes from the local database and is complete before the loop starts, so the
		// inserts that follow can reuse c for dbPath.
		ArrayList<ExportProfileImageInfo> profileImageList = getExportProfileImageInfoList(idList);
		ResourceBundle rb = SharedData.getInstance().getResourceBundle();
		// Message keys come from the shared resource bundle; ResourceBundle.getString throws
		// MissingResourceException for an absent key, which ends the export.
		task.setMessage1(rb.getString("ExportUserImageMessage"));
		// The loop stops early if the worker thread is interrupted, leaving the target partly
		// filled; progress counts from 1, so the last item reports size / size.
		for(int i=0; i<profileImageList.size() && !Thread.currentThread().isInterrupted(); i++){
			task.setMessage2(String.format("%d / %d", i+1, profileImageList.size()));
			task.setProgress(i+1, profileImageList.size());
			ExportProfileImageInfo info = profileImageList.get(i);
			insertProfileImageBlob(dbPath, info);
		}
		
		ArrayList<ExportDiagImageInfo> diagImageList = getExportDiagImageInfoList(idList);
		task.setMessage1(rb.getString("ExportDiagImageMessage"));
		for(int i=0; i<diagImageList.size() && !Thread.currentThread().isInterrupted(); i++){
			task.setMessage2(String.format("%d / %d", i+1, diagImageList.size()));
			task.setProgress(i+1, diagImageList.size());
			ExportDiagImageInfo info = diagImageList.get(i);
			insertDiagImageBlob(dbPath, info);
		}
		
		// Read from the local database before the target's imageManagement is dropped and
		// recreated below; the BLOB rows inserted afterwards replace whatever path rows the target
		// had.
		ArrayList<ImageManagementItemInfo> imageManagementList = getExportImageManagementInfoList(idList);
		deleteImageManagementTable(dbPath);
		createImageManagementTable(dbPath);
		task.setMessage1(rb.getString("ExportDiagImageMessage"));
		for(int i=0; i<imageManagementList.size() && !Thread.currentThread().isInterrupted(); i++){
			task.setMessage2(String.format("%d / %d", i+1, imageManagementList.size()));
			task.setProgress(i+1, imageManagementList.size());
			ImageManagementItemInfo info = imageManagementList.get(i);
			insertImageManagementData(dbPath, info);
		}
	}
	
	/**
	 * Reads userInfo.profile_image_data for one user from the file at dbPath, returning null when
	 * no row matches or the column is NULL. Query errors propagate as SQLException, and finally
	 * closes result set, statement and c. The file's userInfo must have that column, as added by
	 * addProfileImageColumn.
	 */
	public byte[] getProfileImageBlob(String dbPath, int id) throws SQLException{
		try {
			makeConnection(dbPath);
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = c.createStatement();
			// user_id is formatted in as a plain number, so no quoting is involved.
			rs = stmt.executeQuery(String.format("SELECT * FROM %s where user_id=%d;", 
					"userInfo", id));
			Log.e(TAG, "getProfileImageBlob sql:" + String.format("SELECT * FROM %s where user_id=%d;", 
					"userInfo", id));
			if (rs.next()) {
				return rs.getBytes("profile_image_data");
			}
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			c.close();
		}
		return null;
	}
	
	/**
	 * Imports an exported SQLite file into the local database. The order matters: groups first
	 * (for the group id map), users next (for idMap and dirMap), then skin diagnoses (for
	 * diagIdMap and diagDirMap), then diagnosis image BLOBs, then managed image rows and their
	 * BLOBs. Any exception is printed and rethrown unchecked, stopping the remaining steps.
	 */
	public void importDatabase(String dbPath, GeneralSettingLayoutController.ImportTask task) {
		// A new holder per import, so maps from a previous import cannot carry into this one.
		importShareData = new ImportDBShareData();
		try {
			HashMap<Integer, Integer> groupIdMap = insertGroupInfoTable(dbPath, task);
			insertUserInfoTable(dbPath, groupIdMap, task);
			// Row counts are taken up front so the blob loops can report progress as sum / total.
			int total = getDiagCount(dbPath);
			insertDiagInfoTable(dbPath, task);
			importDiagImageBlob(dbPath, task, total);
			total = getImageManagementCount(dbPath);
			insertImageManagementTable(dbPath, task);
			importImageManagementBlob(dbPath, task, total);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		}
		// When the build option is on, rewrites hair diagnoses of types 2 and 3 across the whole
		// local database, not just the imported ones, pruning their KeratinOfScalp and
		// ExposureOfScalp entries and deleting diagnoses left empty.
		if (BuildOptions.USE_CHANGE_COMPARE_IMAGE) {
			HashMap<Integer, String> map = getOldHairCompareAnalysisList(HAIR202TYPE_INDEX);
			updateAnalysisJsonData(map);
			map = getOldHairCompareAnalysisList(HAIR203TYPE_INDEX);
			updateAnalysisJsonData(map);
		}
	}
	
	/**
	 * Copies groups from the source file into the local one, renaming clashes, and returns a map
	 * from source group_id to the newly assigned local group_id for insertUserInfoTable.
	 */
	private HashMap<Integer, Integer> insertGroupInfoTable(String dbPath, GeneralSettingLayoutController.ImportTask task) throws SQLException, IOException{
		//Insert Groups
		ObservableList<GroupInfo> list = getImportDBGroupInfoList(dbPath);
		HashMap<Integer, Integer> idMap = new HashMap<>();
		// Local names are read once before the loop and the list is not extended as groups are
		// added.
		ArrayList<String> groupNameList = getGroupNameList();
		ResourceBundle rb = SharedData.getInstance().getResourceBundle();
		task.setMessage1(rb.getString("ImportGroupMessage"));
		for(int loop=0; loop<list.size(); loop++){
			GroupInfo info = list.get(loop);
			// Suffix search: with local names "Team" and "Team(2)", an imported "Team" tries
			// "Team(2)", finds it taken and settles on "Team(3)".
			int i=2;
			String validGroupName = info.getGroupName();
			// ArrayList.contains compares with equals, so the clash check is case-sensitive:
			// "team" does not clash with "Team".
			while(groupNameList.contains(validGroupName)){
				validGroupName = info.getGroupName() + "(" + i +")";
				i++;
			}
			task.setProgress(loop+1, list.size());
			task.setMessage2(String.format("%d / %d", loop+1, list.size()));
			info.setGroupName(validGroupName);
			// addGroupInfo opens its own connection; getLastestGroupId then reads max(group_id),
			// which is the row just inserted because the key is AUTOINCREMENT.
			addGroupInfo(info);
			idMap.put(info.getGroupId(), getLastestGroupId());
		}
		return idMap;
	}
	
	/**
	 * Collects every group_name in the local groupInfo; on a query error the names gathered so far
	 * are returned and the message printed.
	 */
	private ArrayList<String> getGroupNameList() {
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		ArrayList<String> groupNameList = new ArrayList<>();
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			ResultSet rs = stmt.executeQuery(
					String.format("SELECT * FROM %s;", "groupInfo"));
			Log.i(TAG, "===========================================================================");
			Log.i(TAG, "ID	GroupName");
			Log.i(TAG, "===========================================================================");
			while (rs.next()) {
				String groupName = rs.getString("group_name");
				groupNameList.add(groupName);
			}
			rs.close();
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("getGroupNameList query message:" + ex.getMessage());
		}
		return groupNameList;
	}
	
	/**
	 * Import state shared between the steps of importDatabase: insertUserInfoTable fills idMap and
	 * dirMap, insertDiagInfoTable together with getImportSkinDiagnosisList fills diagIdMap and
	 * diagDirMap, and the blob import steps read them.
	 */
	private class ImportDBShareData{
		/**
		 * Source user_id to the user_id the local insert produced; users whose insert failed are
		 * absent, which is how later steps skip their data.
		 */
		HashMap<Integer, Integer> idMap;
		/**
		 * New local user_id to the customer folder path from Utils.makeUserDir.
		 */
		HashMap<Integer, String> dirMap;
		/**
		 * Source diagnosis_id to the new local user_id of its owner, already translated through
		 * idMap.
		 */
		HashMap<Integer, Integer> diagIdMap;
		/**
		 * Source diagnosis_id to a folder name formatted yyyyMMdd_HHmmss from the diagnosis date;
		 * filled even for rows that are later skipped.
		 */
		HashMap<Integer, String> diagDirMap;
		public HashMap<Integer, Integer> getIdMap() {
			return idMap;
		}
		public void setIdMap(HashMap<Integer, Integer> idMap) {
			this.idMap = idMap;
		}
		public HashMap<Integer, String> getDirMap() {
			return dirMap;
		}
		public void setDirMap(HashMap<Integer, String> dirMap) {
			this.dirMap = dirMap;
		}
		public HashMap<Integer, Integer> getDiagIdMap() {
			return diagIdMap;
		}
		public void setDiagIdMap(HashMap<Integer, Integer> diagIdMap) {
			this.diagIdMap = diagIdMap;
		}
		public HashMap<Integer, String> getDiagDirMap() {
			return diagDirMap;
		}
		public void setDiagDirMap(HashMap<Integer, String> diagDirMap) {
			this.diagDirMap = diagDirMap;
		}
		
	}
	
	/**
	 * Copies userInfo rows from the source file into the local database. For each user it makes a
	 * customer folder, writes any profile BLOB to a non-clashing JPEG under the customer profile
	 * path, remaps group_id through groupIdMap, inserts the row and records id and folder mappings
	 * in importShareData. An interrupt stops the loop early.
	 */
	private void insertUserInfoTable(String dbPath, HashMap<Integer, Integer> groupIdMap, GeneralSettingLayoutController.ImportTask task) throws SQLException, IOException{
    	ObservableList<CustomerInfo> list = getImportDBCustomerList(dbPath);
    	HashMap<Integer, Integer> idMap = new HashMap<>();
    	HashMap<Integer, String> dirMap = new HashMap<>();
    	ResourceBundle rb = SharedData.getInstance().getResourceBundle();
		task.setMessage1(rb.getString("ImportUserInfoMessage"));
		// Progress uses i+1, so the first user shows "1 / n".
		for(int i=0; i<list.size() && !Thread.currentThread().isInterrupted(); i++){
			task.setProgress(i+1, list.size());
			task.setMessage2(String.format("%d / %d",i+1, list.size()));
			CustomerInfo info = list.get(i);
			// The folder string comes from Utils.makeUserDir with the name and registration time;
			// the same string is saved as customer_dir_path and put in dirMap.
			String userDir = Utils.makeUserDir(info.getName(), info.getRegTime());
			info.setDirPath(userDir);
			Log.e(TAG, "userDir:" + userDir);
			//取值
			byte[] imageData = getProfileImageBlob(dbPath, info.getId());
			// A null BLOB, from no row or no stored image, leaves the customer with the image path
			// read from the source.
			if(imageData != null){
				// The profile folder is created on demand, with any missing parents, before the
				// first image is written.
				File pictureDir = new File(Define.getInstance().getCustomerProfilePath());
				if(!pictureDir.exists()){
					pictureDir.mkdirs();
				}
				String picturePath = Define.getInstance().getCustomerProfilePath() +
			            Utils.getUserPictureName(info.getName(), info.getRegTime());
				File file = null;
				// Picks the first free file name: with "x.jpg" taken, round 1 tries "x(1).jpg"; if
				// that is taken too, round 2 tries "x(2).jpg". After the first strip picturePath
				// no longer ends in ".jpg", so the replace changes nothing on later rounds. The
				// loop has no bound and ends at the first name that does not exist.
				for (int loop=0; ; loop++) {
					if (loop == 0) {
						file = new File(picturePath);
					} else {
						picturePath = picturePath.replace(".jpg", "");
						file = new File(picturePath + "(" + loop + ")" + ".jpg");
					}
					if (!file.exists()) {
						break;
					}
				}
				// The new file is created and filled with the bytes; its absolute path is then
				// stored so the inserted row points at the copy.
				file.createNewFile();
				FileOutputStream out = new FileOutputStream(file);
				out.write(imageData);
				if (out != null) {
					out.close();
				}
				info.setImagePath(file.getAbsolutePath());
			}
			
			// Group ids missing from the map keep their source value unchanged.
			if(groupIdMap.get(info.getGroupId()) != null){
				info.setGroupId(groupIdMap.get(info.getGroupId()));
			}
			// A failed insert leaves no idMap entry, so that user's diagnoses and managed images
			// are skipped in later steps.
			if(!addCustomerInfo(info, info.getRegTime())){
				continue;
			}
			// getLastestUserId returns max(user_id), the row just inserted thanks to
			// AUTOINCREMENT; it is called twice, each time opening its own connection, and both
			// calls see the same value.
			idMap.put(info.getId(), getLastestUserId());
			dirMap.put(getLastestUserId(), userDir);
		}
		// Stored after the loop, so an interrupted run still publishes the partial maps for the
		// later steps.
		importShareData.setIdMap(idMap);
		importShareData.setDirMap(dirMap);
    }
    
    /**
     * Inserts the source file's skin diagnoses (type 1) into the local database with their
     * original dates, then records diagIdMap for importDiagImageBlob. Hair diagnoses are not
     * imported by this step.
     */
    private void insertDiagInfoTable(String dbPath, GeneralSettingLayoutController.ImportTask task) throws SQLException, IOException{
    	HashMap<Integer, Integer> diagIdMap = new HashMap<>();
    	HashMap<Integer, String> diagDirMap = new HashMap<>();
    	// Registered before getImportSkinDiagnosisList runs, because that method puts each
    	// diagnosis's folder name into this map while reading.
    	importShareData.setDiagDirMap(diagDirMap);
    	//SkinType diagnosis data
    	ObservableList<SkinDiagnosisInfo> skinDiagList = getImportSkinDiagnosisList(dbPath);
    	ResourceBundle rb = SharedData.getInstance().getResourceBundle();
		for(int i=0; i<skinDiagList.size() && !Thread.currentThread().isInterrupted(); i++){
			task.setMessage1(rb.getString("ImportSkinDiagInfoMessage"));
			task.setProgress(i+1, skinDiagList.size());
			task.setMessage2(String.format("%d / %d", i+1, skinDiagList.size()));
			SkinDiagnosisInfo info = skinDiagList.get(i);
			// true keeps the source diagnosis_date; the insert trigger then updates the owner's
			// latest dates.
			addSkinDiagnosisValue(info, true);
			// info.getUserId() already holds the local user id, so the map goes from old diagnosis
			// id to new owner.
			diagIdMap.put(info.getDiagId(), info.getUserId());
		}
		importShareData.setDiagIdMap(diagIdMap);
	}
    
    /**
     * Inserts the source file's managed-image rows for imported users, storing the relative path
     * built by getImportImageManagementList and the translated local user id.
     */
    private void insertImageManagementTable(String dbPath, GeneralSettingLayoutController.ImportTask task) throws SQLException, IOException{
    	ObservableList<ImageManagementItemInfo> imageInfoList = getImportImageManagementList(dbPath);
    	ResourceBundle rb = SharedData.getInstance().getResourceBundle();
    	for(int i=0; i<imageInfoList.size() && !Thread.currentThread().isInterrupted(); i++){
    		task.setMessage1(rb.getString("ImportSkinDiagInfoMessage"));
			task.setProgress(i+1, imageInfoList.size());
			task.setMessage2(String.format("%d / %d", i+1, imageInfoList.size()));
			ImageManagementItemInfo info = imageInfoList.get(i);
			// Owners whose insert failed or who are absent from the map are skipped.
			if (importShareData.getIdMap().get(info.getUserId()) == null) {
				continue;
			}
			// addImageManagementValue turns "Sensitivity" back into "Hemoglobin" before storing,
			// undoing the renaming done when the list was read.
			addImageManagementValue(importShareData.getIdMap().get(info.getUserId()), 
					info.getTime(), info.getModeName(), info.getFilePath(), info.getDiagType());
    	}
    }
	
	/**
	 * Like makeConnection() but for an arbitrary SQLite file: path is appended verbatim after
	 * "jdbc:sqlite:". It also replaces c.
	 */
	public Connection makeConnection(String path) throws SQLException {
		c = null;
		try {
		     Class.forName("org.sqlite.JDBC");
		     System.out.println(currentDir);
			 c = DriverManager.getConnection(String.format("jdbc:sqlite:%s", path));
		} catch ( Exception e ) {
		     System.err.println( e.getClass().getName() + ": " + e.getMessage() );
		     throw new SQLException(e);
		}
		System.out.println("Opened database successfully:" + String.format("jdbc:sqlite:%s", path));
		return c;
	}

	/**
	 * Classifies the file at path by its user_version using integer division: 3000 through 3999
	 * give 3 and pass, while 0, -1 (unreadable) or 4000 do not. getVersion(path) has already
	 * closed c, and closing a closed JDBC connection has no effect.
	 */
	public boolean isAmwayDB(String path){
		boolean ret = false;
		try {
			int version = getVersion(path);
			if(version / 1000 == 3){
				ret = true;
			}
			c.close();
			return ret;
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		return false;
	}

	/**
	 * Adds the diagImage table to the file at path: one row per exported diagnosis, diag_id plus
	 * 27 BLOB columns for the original and analysed image kinds. Failures, such as a table that
	 * already exists, are printed and swallowed.
	 */
	public void createDiagImageTable(String path){
		try {
			makeConnection(path);
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Statement stmt = null;
        try {
            stmt = c.createStatement();
            // Column order here matches the placeholder order in insertDiagImageBlob (diag_id at
            // 1, sebum_u at 2 through hair_cuticle_status at 28) and the column names read back by
            // importDiagImageBlob.
            String sql = "CREATE TABLE diagImage ("
                      + "diag_id INTEGER NOT NULL, "
                      + "sebum_u BLOB, "
                      + "sebum_t BLOB, "
                      + "sebum_u_diag BLOB, "
                      + "sebum_t_diag BLOB, "
                      + "pore BLOB, "
                      + "pore_diag BLOB, "
                      + "melanin BLOB, "
                      + "melanin_diag BLOB, "
                      + "[acne] BLOB, "
                      + "acne_diag BLOB, "
                      + "wrinkle BLOB, "
                      + "wrinkle_diag BLOB, "
                      + "hemoglobin BLOB, "
                      + "hemoglobin_diag BLOB, "
                      + "hair_loss_front BLOB, "
                      + "hair_loss_temporal BLOB, "
                      + "hair_scalp_status BLOB, "
                      + "hair_density BLOB, "
                      + "hair_density_diag BLOB, "
                      + "hair_keratin_of_scalp BLOB, "
                      + "hair_keratin_of_scalp_diag BLOB, "
                      + "hair_exposure_of_scalp BLOB, "
                      + "hair_exposure_of_scalp_diag BLOB, "
                      + "hair_thickness BLOB, "
                      + "hair_thickness_diag BLOB, "
                      + "hair_pore_status BLOB, "
                      + "hair_cuticle_status BLOB);";
            Log.e(TAG, "sql:" + sql);
            stmt.executeUpdate(sql);
            stmt.close();
            c.close();
         } catch ( SQLException ex ) {
            System.out.println("query message:" + ex.getMessage());
         }
	}
	
	/**
	 * Creates the export form of imageManagement: no id column and an image BLOB in place of
	 * image_path, filled by insertImageManagementData.
	 */
	public void createImageManagementTable(String path){
		System.out.println("createImageManagementTable");
		try {
			makeConnection(path);
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Statement stmt = null;
        try {
            stmt = c.createStatement();
            String sql = "CREATE TABLE imageManagement ("
            		  + "user_id INTEGER NOT NULL, "
                      + "date INT64, "
                      + "mode_name TEXT, "
                      + "image BLOB, "
            		  + "diagnosis_type INTEGER);";
            stmt.executeUpdate(sql);
            stmt.close();
            c.close();
         } catch ( SQLException ex ) {
            System.out.println("query message:" + ex.getMessage());
         }
	}
	
	/**
	 * Adds the profile_image_data BLOB column to userInfo in the file at path so
	 * insertProfileImageBlob has somewhere to write; an error such as the column already existing
	 * is printed and ignored.
	 */
	public void addProfileImageColumn(String path){
		try {
			makeConnection(path);
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Statement stmt = null;
        try {
            stmt = c.createStatement();
            // ALTER TABLE ADD without a default gives existing rows NULL in the new column, which
            // getProfileImageBlob returns as null.
            String sql = "ALTER TABLE userInfo ADD profile_image_data BLOB;";
            Log.e(TAG, "sql:" + sql);
            stmt.executeUpdate(sql);
            stmt.close();
            c.close();
         } catch ( SQLException ex ) {
            System.out.println("query message:" + ex.getMessage());
         }
	}
	
	/**
	 * Lists local customers for display, optionally filtered by a name substring, group and
	 * gender, sorted by orderBy. A negative groupIdFilter or genderFilter and an empty
	 * searchFilter mean no filter; type chooses which hair date fills lastHairDiagDate. orderBy is
	 * copied into the SQL text as is, so callers pass a column expression.
	 */
	public ObservableList<CustomerInfo> getCustomerList(String orderBy, String searchFilter, int type, int groupIdFilter, int genderFilter) {

		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		ObservableList<CustomerInfo> customerInfoData = FXCollections.observableArrayList();
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			ResultSet rs = null;
			// With no filter at all the WHERE keyword is left out, since an empty WHERE would not
			// parse.
			if (groupIdFilter < 0 && genderFilter < 0 && TextUtils.isEmpty(searchFilter)) {
				rs = stmt.executeQuery(
						String.format("SELECT * FROM %s ORDER BY %s;", "userInfo", orderBy));
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("SELECT * FROM ");
				sb.append("userInfo");
				sb.append(" where ");
				if(searchFilter != null && !TextUtils.isEmpty(searchFilter)){
					sb.append("name");
					sb.append(" like ");
					// Quotes are doubled and the %% escapes produce SQL wildcards: a search for
					// O'Neil gives name like '%O''Neil%', matching any name containing it.
					sb.append(String.format("'%%%s%%'", searchFilter.replaceAll("'", "''")));
				}
				if(groupIdFilter >= 0){
					// AND is added only after a condition already written. Example: no search
					// text, groupIdFilter 2 and genderFilter 1 build "where group_id=2 AND
					// gender=1 ORDER BY ...".
					if(searchFilter != null && !TextUtils.isEmpty(searchFilter)){
						sb.append(" AND ");
					}
					sb.append("group_id");
					sb.append('=');
					sb.append(groupIdFilter);
				}
				if(genderFilter >= 0){
					if((searchFilter != null && !TextUtils.isEmpty(searchFilter)) || groupIdFilter >= 0){
						sb.append(" AND ");
					}
					sb.append("gender");
					sb.append('=');
					sb.append(genderFilter);
				}
				sb.append(" ORDER BY ");
				sb.append(orderBy);
				sb.append(";");
				Log.e(TAG, "sb:" + sb.toString());
				rs = stmt.executeQuery(sb.toString());
			}
			Log.i(TAG, "===========================================================================");
			Log.i(TAG,
					"ID	NAME	FIRST_NAME	LAST_NAME	IMAGE_PATH	AGE	EMAIL			DATE");
			Log.i(TAG, "===========================================================================");
			// getInt and getLong return 0 for SQL NULL, so a customer without diagnoses shows 0
			// dates.
			while (rs.next()) {
				int id = rs.getInt("user_id");
				String name = rs.getString("name");
				String imagePath = rs.getString("profile_image_path");
				String firstName = rs.getString("first_name");
				String lastName = rs.getString("last_name");
				int age = rs.getInt("age");
				int gender = rs.getInt("gender");
				String email = rs.getString("email");
				long regDate = rs.getLong("registered_date");
				String memo = rs.getString("memo");
				long lastSkinDiagDate = rs.getLong("last_diagnosis_date");
				// Types 2 and 3 read their own column; type 1 or any other value leaves the hair
				// date at 0, while the skin date is read for every row.
				long lastHairDiagDate = 0L;
				if (type == HAIR202TYPE_INDEX) {
					lastHairDiagDate = rs.getLong("last_hair_diagnosis_date");
				} else if (type == HAIR203TYPE_INDEX) {
					lastHairDiagDate = rs.getLong("last_hair3_diagnosis_date");
				}
				int groudId = rs.getInt("group_id");
				String dirPath = rs.getString("customer_dir_path");
				int skinType = rs.getInt("skin_type");

				Log.i(TAG,
						id + "	" + name + "	" + firstName + "	" + lastName + "	" + imagePath + "	" + age + "	"
								+ email + "	" + regDate);
				customerInfoData.add(new CustomerInfo(id, imagePath, firstName,
						lastName, name, age, gender, email, regDate, memo, lastSkinDiagDate, lastHairDiagDate,
						groudId, dirPath, skinType));
			}
			rs.close();
			stmt.close();
			c.close();
		} catch (Exception ex) {
			System.out.println("query message:" + ex.getMessage());
		}
		return customerInfoData;
	}
	
	/**
	 * Reads every userInfo row from the source file at dbPath for import, turning empty text
	 * fields into null and leaving dirPath null for insertUserInfoTable to fill. The hair date is
	 * read from last_hair_diagnosis_date; addCustomerInfo does not write the date columns, so the
	 * local triggers set them once diagnoses arrive.
	 */
	public ObservableList<CustomerInfo> getImportDBCustomerList(String dbPath) {

		try {
			c = makeConnection(dbPath);
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		ObservableList<CustomerInfo> customerInfoData = FXCollections.observableArrayList();
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			ResultSet rs = null;
			rs = stmt.executeQuery(
					String.format("SELECT * FROM %s;", "userInfo"));
			while (rs.next()) {
				int id = rs.getInt("user_id");
				String name = rs.getString("name");
				if(TextUtils.isEmpty(name)){
					name = null;
				}
				String imagePath = rs.getString("profile_image_path");
				if(TextUtils.isEmpty(imagePath)){
					imagePath = null;
				}
				String firstName = rs.getString("first_name");
				if(TextUtils.isEmpty(firstName)){
					firstName = null;
				}
				String lastName = rs.getString("last_name");
				if(TextUtils.isEmpty(lastName)){
					lastName = null;
				}
				int age = rs.getInt("age");
				int gender = rs.getInt("gender");
				String email = rs.getString("email");
				Log.e(TAG, "import email:" + email);
				if(TextUtils.isEmpty(email)){
					Log.e(TAG, "import email empty:");
					email = null;
				}
				long regDate = rs.getLong("registered_date");
				String memo = rs.getString("memo");
				if(TextUtils.isEmpty(memo)){
					memo = null;
				}
				long lastSkinDiagDate = rs.getLong("last_diagnosis_date");
				long lastHairDiagDate = rs.getLong("last_hair_diagnosis_date");
				int groudId = rs.getInt("group_id");
				int skinType = 0;
				// Read in its own try so a source file whose userInfo lacks skin_type still
				// imports, with skinType 0.
				try {
					skinType = rs.getInt("skin_type");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				String dirPath = null;

				Log.i(TAG,
						id + "	" + name + "	" + firstName + "	" + lastName + "	" + imagePath + "	" + age + "	"
								+ email + "	" + regDate);
				customerInfoData.add(new CustomerInfo(id, imagePath, firstName,
						lastName, name, age, gender, email, regDate, memo, lastSkinDiagDate, lastHairDiagDate,
						groudId, dirPath, skinType));
			}
			rs.close();
			stmt.close();
			c.close();
		} catch (Exception ex) {
			System.out.println("query message:" + ex.getMessage());
		}
		return customerInfoData;
	}

	/**
	 * Loads one local customer by id, returning null when no row matches. user_id is the primary
	 * key, so the loop sees at most one row; lastHairDiagDate comes from last_hair_diagnosis_date
	 * regardless of diagnosis type. Query errors are printed and the current result returned.
	 */
	public CustomerInfo getCustomerInfo(int customerId) {

		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		CustomerInfo customerInfoData = null;
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			ResultSet rs = null;
			rs = stmt.executeQuery(
					String.format("SELECT * FROM %s WHERE %s=%d;", "userInfo", "user_id", customerId));
			Log.e(TAG, "sql:" + String.format("SELECT * FROM %s WHERE %s=%d;", "userInfo", "user_id", customerId));
			Log.i(TAG, "===========================================================================");
			Log.i(TAG,
					"ID	NAME	FIRST_NAME	LAST_NAME	IMAGE_PATH	AGE	EMAIL			DATE");
			Log.i(TAG, "===========================================================================");
			while (rs.next()) {
				int id = rs.getInt("user_id");
				String name = rs.getString("name");
				String imagePath = rs.getString("profile_image_path");
				String firstName = rs.getString("first_name");
				String lastName = rs.getString("last_name");
				int age = rs.getInt("age");
				int gender = rs.getInt("gender");
				String email = rs.getString("email");
				long regDate = rs.getLong("registered_date");
				String memo = rs.getString("memo");
				long lastSkinDiagDate = rs.getLong("last_diagnosis_date");
				long lastHairDiagDate = rs.getLong("last_hair_diagnosis_date");
				int groudId = rs.getInt("group_id");
				String dirPath = rs.getString("customer_dir_path");
				int skinType = rs.getInt("skin_type");

				Log.i(TAG,
						id + "	" + name + "	" + firstName + "	" + lastName + "	" + imagePath + "	" + age + "	"
								+ email + "	" + regDate);
				customerInfoData = new CustomerInfo(id, imagePath, firstName,
						lastName, name, age, gender, email, regDate, memo, lastSkinDiagDate, lastHairDiagDate,
						groudId, dirPath, skinType);
			}
			rs.close();
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
		}
		return customerInfoData;
	}
	
	/**
	 * Returns customer_dir_path for one local user, or null when the id is absent or the query
	 * fails.
	 */
	public String getUserDirPath(int userId){
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Statement stmt = null;
		String dirPath = null;
		try {
			stmt = c.createStatement();
			ResultSet rs = stmt.executeQuery(
					String.format("SELECT %s FROM %s where %s=%d;", 
							"customer_dir_path", "userInfo", "user_id", userId));

			Log.i(TAG, "===========================================================================");
			Log.i(TAG,
					"CurstomerDir");
			Log.i(TAG, "===========================================================================");
			if (rs.next()) {
				dirPath = rs.getString("customer_dir_path");
				Log.i(TAG, dirPath);
			}
			rs.close();
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
		}
		return dirPath;
	}

	/**
	 * Inserts a local customer, returning false on any exception. Text values go into the SQL with
	 * quotes doubled; null image path, first and last name, email and memo become empty strings,
	 * but name and dirPath must be non-null, otherwise the NullPointerException is caught and
	 * false returned. registered_date takes regTime. The new id is not returned; callers read it
	 * with getLastestUserId.
	 */
	public boolean addCustomerInfo(CustomerInfo info, long regTime) {
		try {
			c = makeConnection();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		Statement stmt = null;
		try {
			stmt = c.createStatement();

			Log.e(TAG, "datetime:" + info.getRegTime());
			// Example: a first name D'Arcy becomes 'D''Arcy' in the VALUES list; age, gender,
			// group_id, registered_date and skin_type go in unquoted through %d.
			String sql = String.format(
					"INSERT INTO %s (%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s) VALUES ('%s', '%s', '%s', '%s', '%s', %d, '%s','%s', %d, '%s', %d, %d);",
					"userInfo",
					"profile_image_path",
					"first_name",
					"last_name",
					"name", "age",
					"gender",
					"email",
					"memo",
					"group_id",
					"customer_dir_path",
					"registered_date", 
					"skin_type",
					info.getImagePath() == null?"":info.getImagePath().replaceAll("'", "''"),
					info.getFirstName() == null?"":info.getFirstName().replaceAll("'", "''"),
					info.getLastName() == null?"":info.getLastName().replaceAll("'", "''"),
					info.getName().replaceAll("'", "''"),
					info.getAge(),
					info.getGender(),
					info.getEmail() == null?"":info.getEmail().replaceAll("'", "''"),
					info.getMemo() == null?"":info.getMemo().replaceAll("'", "''"), 
					info.getGroupId(), info.getDirPath().replaceAll("'", "''"), regTime,
					info.getSkinType());
			Log.e(TAG, "sql:" + sql);
			stmt.executeUpdate(sql);
			stmt.close();
			c.close();
		} catch (Exception ex) {
			System.out.println("query message:" + ex.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the largest group_id, which with AUTOINCREMENT keys is the last group inserted;
	 * callers use it straight after addGroupInfo. An empty table gives NULL, read by getInt as 0;
	 * -1 means the query threw SQLException.
	 */
	public int getLastestGroupId(){
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Statement stmt = null;
		int id = -1;
		try {
			stmt = c.createStatement();
			ResultSet rs = null;
			String sql = String.format("SELECT max(%s) from %s;", 
					"group_id", 
					"groupInfo");
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				// SQLite labels an unaliased aggregate with its expression text, hence reading the
				// column by "max(group_id)".
				id = rs.getInt(String.format("max(%s)", "group_id"));
			}
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("getGroupId query message:" + ex.getMessage());
		}
		return id;
	}
	
	/**
	 * Same scheme for userInfo: the newest user_id after addCustomerInfo, 0 for an empty table, -1
	 * when the query fails.
	 */
	public int getLastestUserId(){
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Statement stmt = null;
		int id = -1;
		try {
			stmt = c.createStatement();
			ResultSet rs = null;
			String sql = String.format("SELECT max(%s) from %s;", 
					"user_id", 
					"userInfo");
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				id = rs.getInt(String.format("max(%s)", "user_id"));
			}
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("getLastestUserId query message:" + ex.getMessage());
		}
		return id;
	}
	
	/**
	 * Same scheme for diagnosisData: the newest diagnosis_id, 0 for an empty table, -1 when the
	 * query fails.
	 */
	public int getLastestDiagId(){
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Statement stmt = null;
		int id = -1;
		try {
			stmt = c.createStatement();
			ResultSet rs = null;
			String sql = String.format("SELECT max(%s) from %s;", 
					"diagnosis_id", 
					"diagnosisData");
			rs = stmt.executeQuery(sql);
			if(rs.next()){
				id = rs.getInt(String.format("max(%s)", "diagnosis_id"));
			}
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("getLastestDiagId query message:" + ex.getMessage());
		}
		return id;
	}
	
	/**
	 * Empties all four local tables in sequence, returning false at the first SQL error. userInfo
	 * goes first, and its delete triggers already remove matching diagnosis and image rows before
	 * the later deletes clear what remains.
	 */
	public boolean deleteAllData() {
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			String sql = String.format("DELETE from %s;", "userInfo");
			stmt.executeUpdate(sql);
			sql = String.format("DELETE from %s;", "diagnosisData");
			stmt.executeUpdate(sql);
			sql = String.format("DELETE from %s;", "groupInfo");
			stmt.executeUpdate(sql);
			sql = String.format("DELETE from %s;", "imageManagement");
			stmt.executeUpdate(sql);
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Deletes local customers by id; the BEFORE DELETE triggers remove their diagnoses and managed
	 * images as well. The ids become a comma list, so [3, 7] produces "DELETE from userInfo where
	 * user_id IN (3, 7);".
	 */
	public boolean deleteUserInfo(List<Integer> ids) {
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		List<String> idList = new ArrayList<>();
		// Integers are turned into strings for String.join; they need no quoting inside the IN
		// list.
		for(int i=0; i<ids.size(); i++){
			idList.add(String.valueOf(ids.get(i)));
		}
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			String sql = String.format("DELETE from %s where %s IN (%s);", "userInfo", 
					"user_id",
					String.join(", ", idList));
			stmt.executeUpdate(sql);
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Deletes one local managed-image row by imagemanagement_id; the image file on disk is not
	 * touched here.
	 */
	public boolean deleteImageManagementInfo(Integer id) {
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			String sql = String.format("DELETE from %s where %s=%d;", "imageManagement", 
					"imagemanagement_id", id);
			stmt.executeUpdate(sql);
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Works on another file (dbPath) and keeps only the listed users there, so ids [3, 7] delete
	 * every other userInfo row; exportDatabase uses it to trim the export target.
	 */
	public boolean deleteNotInUserInfo(String dbPath, List<Integer> ids) {
		try {
			c = makeConnection(dbPath);
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		List<String> idList = new ArrayList<>();
		for(int i=0; i<ids.size(); i++){
			idList.add(String.valueOf(ids.get(i)));
		}
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			String sql = String.format("DELETE from %s where %s NOT IN (%s);", "userInfo", 
					"user_id",
					String.join(", ", idList));
			stmt.executeUpdate(sql);
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Deletes local groups by id. No trigger touches userInfo, so customers keep a group_id that
	 * no longer has a group row.
	 */
	public boolean deleteGroups(List<Integer> ids) {
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		List<String> idList = new ArrayList<>();
		for(int i=0; i<ids.size(); i++){
			idList.add(String.valueOf(ids.get(i)));
		}
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			String sql = String.format("DELETE from %s where %s IN (%s);", "groupInfo", 
					"group_id",
					String.join(", ", idList));
			stmt.executeUpdate(sql);
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Deletes local diagnoses by id; the AFTER DELETE trigger recomputes each owner's latest
	 * diagnosis dates. The SQL is logged after it runs.
	 */
	public boolean deleteDiagnosis(List<Integer> ids) {
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		List<String> idList = new ArrayList<>();
		for(int i=0; i<ids.size(); i++){
			idList.add(String.valueOf(ids.get(i)));
		}
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			String sql = String.format("DELETE from %s where %s IN (%s);", "diagnosisData", 
					"diagnosis_id",
					String.join(", ", idList));
			stmt.executeUpdate(sql);
			Log.e(TAG, "sql:" + sql);
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * On the file at dbPath, keeps only the listed diagnosis ids and deletes the rest.
	 */
	public boolean deleteNotInDiagnosis(String dbPath, List<Integer> ids) {
		try {
			c = makeConnection(dbPath);
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		List<String> idList = new ArrayList<>();
		for(int i=0; i<ids.size(); i++){
			idList.add(String.valueOf(ids.get(i)));
		}
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			String sql = String.format("DELETE from %s where %s NOT IN (%s);", 
					"diagnosisData", 
					"diagnosis_id",
					String.join(", ", idList));
			stmt.executeUpdate(sql);
			Log.e(TAG, "sql:" + sql);
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Rewrites the editable columns of one local customer by user_id. Only the image path falls
	 * back to an empty string; first name, last name, name, email, memo and dirPath must be
	 * non-null. Returns false on SQL errors.
	 */
	public boolean updateUserInfo(CustomerInfo info) {
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			String sql = String.format(
					"UPDATE %s set %s = '%s', %s = '%s', %s = '%s', %s = '%s', %s = %d, %s = %d, %s = '%s', %s = '%s', %s = %d, %s = '%s', %s = %d where user_id = %d;",
					"userInfo", "profile_image_path",
					info.getImagePath() == null?"":(info.getImagePath().replaceAll("'", "''")), 
					"first_name",
					info.getFirstName().replaceAll("'", "''"), "last_name",
					info.getLastName().replaceAll("'", "''"), "name",
					info.getName().replaceAll("'", "''"), "age", info.getAge(),
					"gender", info.getGender(), "email",
					info.getEmail().replaceAll("'", "''"), "memo",
					info.getMemo().replaceAll("'", "''"), "group_id", info.getGroupId(),
					"customer_dir_path",
					info.getDirPath().replaceAll("'", "''"), 
					"skin_type", info.getSkinType(),
					info.getId());
			Log.e(TAG, "update sql:" + sql);
			stmt.executeUpdate(sql);
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Moves one local customer to another group by updating group_id alone.
	 */
	public boolean updateUserGroupInfo(int userId, int groupId) {
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			String sql = String.format(
					"UPDATE %s set %s = %d where user_id = %d;",
					"userInfo", "group_id",
					groupId, 
					userId);
			Log.e(TAG, "update sql:" + sql);
			stmt.executeUpdate(sql);
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Applies rewritten diagnosis JSON from map (diagnosis_id to JSON array text): rows whose
	 * array is now empty are collected and deleted together at the end, the others are updated one
	 * by one. Text that fails to parse is reported and that row left unchanged.
	 */
	public void updateAnalysisJsonData(HashMap<Integer, String> map){
		Statement stmt = null;
		Set<Integer> keys = map.keySet();
		Iterator<Integer> it = keys.iterator();
		// Ids to delete are gathered here and removed in one deleteDiagnosis call after the loop.
		ArrayList<Integer> deleteIds = new ArrayList<>();
		while(it.hasNext()){
			int diagId = it.next();
			String jsonStr = map.get(diagId);
			try {
				JSONArray jsonArray = new JSONArray(jsonStr);
				// Example: a diagnosis whose entries were all pruned comes back as "[]", so the
				// whole diagnosis row is removed instead of stored empty.
				if(jsonArray.length() == 0){
					deleteIds.add(diagId);
					continue;
				}
				updateAnalysisJsonDataDB(diagId, jsonStr);
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		if(deleteIds.size() > 0) {
			deleteDiagnosis(deleteIds);
		}
	}
	
	/**
	 * Stores jsonStr as diagnosis_data for one local diagnosis, doubling single quotes so the text
	 * fits inside the SQL literal. Returns false on SQL errors.
	 */
	public boolean updateAnalysisJsonDataDB(int diagId, String jsonStr) {
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			String sql = String.format("UPDATE %s set %s='%s' where diagnosis_id = %d;", 
					"diagnosisData",
					"diagnosis_data",
					jsonStr.replaceAll("'", "''"), 
					diagId);
			Log.e(TAG, "update sql:" + sql);
			stmt.executeUpdate(sql);
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("updateAnalysisJsonDataDB query message:" + ex.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * One exported diagnosis: its id and a map from diagImage column name (such as "pore_diag") to
	 * the absolute image file path to read.
	 */
	private class ExportDiagImageInfo {
		int diagId;
		HashMap<String, String> map;
		public ExportDiagImageInfo(int diagId, HashMap<String, String> map){
			this.diagId = diagId;
			this.map = map;
		}
		
		public int getDiagId() {
			return diagId;
		}
		public HashMap<String, String> getMap() {
			return map;
		}
	}
	
	/**
	 * One exported user: its id and the profile image path read from userInfo, which may be null.
	 */
	private class ExportProfileImageInfo {
		int userId;
		String imagePath;
		public ExportProfileImageInfo(int userId, String imagePath){
			this.userId = userId;
			this.imagePath = imagePath;
		}
		public int getUserId() {
			return userId;
		}
		public String getImagePath() {
			return imagePath;
		}
	}
	
	/**
	 * Maps every local user_id to its customer_dir_path; export uses it to turn stored relative
	 * image paths into absolute ones. Query errors are printed and the map built so far is
	 * returned.
	 */
	public HashMap<Integer, String> getUserDirectories() {
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		HashMap<Integer, String> map = new HashMap<>();
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			ResultSet rs = null;
			rs = stmt.executeQuery(String.format("SELECT * FROM %s;", "userInfo"));
			Log.i(TAG, "===========================================================================");
			Log.i(TAG, "ID	NAME	FIRST_NAME	LAST_NAME	IMAGE_PATH	AGE	EMAIL			DATE");
			Log.i(TAG, "===========================================================================");
			while (rs.next()) {
				int id = rs.getInt("user_id");
				String dirPath = rs.getString("customer_dir_path");
				map.put(id, dirPath);
			}
			rs.close();
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
		}
		return map;
	}
	
	/**
	 * Builds ExportDiagImageInfo items for local diagnoses of the listed users (all users when ids
	 * is null), translating each JSON entry's "Name" into diagImage column names and its relative
	 * image paths into absolute ones under the owner's folder. Diagnoses whose JSON does not parse
	 * are logged and left out.
	 */
	private ArrayList<ExportDiagImageInfo> getExportDiagImageInfoList(ArrayList<Integer> ids){
		// Fetched before makeConnection below, because getUserDirectories opens and closes c
		// itself and would otherwise close this method's connection.
		HashMap<Integer, String> directories = getUserDirectories();
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Statement stmt = null;
		ArrayList<ExportDiagImageInfo> infoList = new ArrayList<>();
		try {
			stmt = c.createStatement();
			ResultSet rs = null;
			if(ids == null){
				rs = stmt.executeQuery(String.format("SELECT * FROM %s;", "diagnosisData"));
			}else{
				List<String> idList = new ArrayList<>();
				for(int i=0; i<ids.size(); i++){
					idList.add(String.valueOf(ids.get(i)));
				}
				rs = stmt.executeQuery(
						String.format("SELECT * FROM %s WHERE %s IN (%S);", "diagnosisData",
								"user_id",
								String.join(", ", idList)));
			}
			// Each row becomes one item even when no Name matched, in which case its map is empty.
			while (rs.next()) {
				int userId = rs.getInt("user_id");
				int diagId = rs.getInt("diagnosis_id");
				String data = rs.getString("diagnosis_data");
				String dir = directories.get(userId);
				try {
					JSONArray jsonArray = new JSONArray(data);
					int size = jsonArray.length();
					HashMap<String, String> map = new HashMap<>();
					for(int i=0; i<size; i++){
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						// Each known Name sets an original and an analysed path: a "Pore" entry
						// with ImagePath p.jpg and DiagImagePath pd.jpg under folder D puts pore
						// to D/p.jpg and pore_diag to D/pd.jpg, joined with the platform
						// separator. Unknown names add nothing.
						String name = JsonUtil.getString(jsonObj, "Name");
						if("Sebum_U".equalsIgnoreCase(name)){
							String orgImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "ImagePath");
							String diagImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "DiagImagePath");
							map.put("sebum_u", orgImagePath);
							map.put("sebum_u_diag", diagImagePath);
						}else if("Sebum_T".equalsIgnoreCase(name)){
							String orgImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "ImagePath");
							String diagImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "DiagImagePath");
							map.put("sebum_t", orgImagePath);
							map.put("sebum_t_diag", diagImagePath);
						}else if("Pore".equalsIgnoreCase(name)){
							String orgImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "ImagePath");
							String diagImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "DiagImagePath");
							map.put("pore", orgImagePath);
							map.put("pore_diag", diagImagePath);
						}else if("Melanin".equalsIgnoreCase(name)){
							String orgImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "ImagePath");
							String diagImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "DiagImagePath");
							map.put("melanin", orgImagePath);
							map.put("melanin_diag", diagImagePath);
						}else if("Trouble".equalsIgnoreCase(name)){
							String orgImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "ImagePath");
							String diagImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "DiagImagePath");
							map.put("acne", orgImagePath);
							map.put("acne_diag", diagImagePath);
						}else if("Wrinkle".equalsIgnoreCase(name)){
							String orgImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "ImagePath");
							String diagImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "DiagImagePath");
							map.put("wrinkle", orgImagePath);
							map.put("wrinkle_diag", diagImagePath);
						}else if("Hemoglobin".equalsIgnoreCase(name)){
							String orgImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "ImagePath");
							String diagImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "DiagImagePath");
							map.put("hemoglobin", orgImagePath);
							map.put("hemoglobin_diag", diagImagePath);
						}else if("HairLoss".equalsIgnoreCase(name)){
							String frontImage = JsonUtil.getString(jsonObj, "ImagePath");
							String temporalImage = JsonUtil.getString(jsonObj, "ImagePath2");
							if(frontImage != null && !TextUtils.isEmpty(frontImage)){
								String frontImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "ImagePath");
								map.put("hair_loss_front", frontImagePath);
							}
							if(temporalImage != null && !TextUtils.isEmpty(temporalImage)){
								String temporaImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "ImagePath2");
								map.put("hair_loss_temporal", temporaImagePath);
							}
						}else if("ScalpStatus".equalsIgnoreCase(name)){
							String orgImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "ImagePath");
							map.put("hair_scalp_status", orgImagePath);
						}else if("HairDensity".equalsIgnoreCase(name)){
							String orgImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "ImagePath");
							String diagImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "DiagImagePath");
							map.put("hair_density", orgImagePath);
							map.put("hair_density_diag", diagImagePath);
						}else if("KeratinOfScalp".equalsIgnoreCase(name)){
							String orgImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "ImagePath");
							String diagImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "DiagImagePath");
							map.put("hair_keratin_of_scalp", orgImagePath);
							map.put("hair_keratin_of_scalp_diag", diagImagePath);
						}else if("ExposureOfScalp".equalsIgnoreCase(name)){
							String orgImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "ImagePath");
							String diagImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "DiagImagePath");
							map.put("hair_exposure_of_scalp", orgImagePath);
							map.put("hair_exposure_of_scalp_diag", diagImagePath);
						}else if("HairThickness".equalsIgnoreCase(name)){
							String orgImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "ImagePath");
							String diagImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "DiagImagePath");
							map.put("hair_thickness", orgImagePath);
							map.put("hair_thickness_diag", diagImagePath);
						}else if("HairPoreStatus".equalsIgnoreCase(name)){
							String orgImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "ImagePath");
							map.put("hair_pore_status", orgImagePath);
						}else if("CuticleStatus".equalsIgnoreCase(name)){
							String orgImagePath = dir + File.separator + JsonUtil.getString(jsonObj, "ImagePath");
							map.put("hair_cuticle_status", orgImagePath);
						}
					}
					ExportDiagImageInfo info = new ExportDiagImageInfo(diagId, map);
					infoList.add(info);
				} catch (JSONException ex) {
					Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			rs.close();
			stmt.close();
			c.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return infoList;
	}
	
	/**
	 * Builds ImageManagementItemInfo items for local managed images of the listed users (all when
	 * ids is null), making each file path absolute by prefixing the owner's folder from
	 * getUserDirectories, which is fetched before c is opened here.
	 */
	private ArrayList<ImageManagementItemInfo> getExportImageManagementInfoList(ArrayList<Integer> ids){
		System.out.println("getExportImageManagementInfoList");
		HashMap<Integer, String> directories = getUserDirectories();
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Statement stmt = null;
		ArrayList<ImageManagementItemInfo> infoList = new ArrayList<>();
		try {
			stmt = c.createStatement();
			ResultSet rs = null;
			if(ids == null){
				rs = stmt.executeQuery(String.format("SELECT * FROM %s;", 
						"imageManagement"));
			}else{
				List<String> idList = new ArrayList<>();
				for(int i=0; i<ids.size(); i++){
					idList.add(String.valueOf(ids.get(i)));
				}
				rs = stmt.executeQuery(
						String.format("SELECT * FROM %s WHERE %s IN (%S);", 
								"imageManagement",
								"user_id",
								String.join(", ", idList)));
			}
			while (rs.next()) {
				int id = rs.getInt("imagemanagement_id");
				int userId = rs.getInt("user_id");
				long time = rs.getLong("date");
				String imagePath = rs.getString("image_path");
				String modeName = rs.getString("mode_name");
				int diagType = rs.getInt("diagnosis_type");
				String dir = directories.get(userId);
				ImageManagementItemInfo info = new ImageManagementItemInfo(id, userId, 
						dir + File.separator+ imagePath, 
						time, 
						modeName, 
						diagType);
				infoList.add(info);
			}
			rs.close();
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("getExportImageManagementInfoList query message:" + ex.getMessage());
		}
		return infoList;
	}
	
	/**
	 * Lists user id and stored profile image path for the listed local users (all when ids is
	 * null), for insertProfileImageBlob to read.
	 */
	private ArrayList<ExportProfileImageInfo> getExportProfileImageInfoList(ArrayList<Integer> ids){
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Statement stmt = null;
		ArrayList<ExportProfileImageInfo> infoList = new ArrayList<>();
		try {
			stmt = c.createStatement();
			ResultSet rs = null;
			if(ids == null){
				rs = stmt.executeQuery(String.format("SELECT * FROM %s;", "userInfo"));
			}else{
				List<String> idList = new ArrayList<>();
				for(int i=0; i<ids.size(); i++){
					idList.add(String.valueOf(ids.get(i)));
				}
				rs = stmt.executeQuery(
						String.format("SELECT * FROM %s WHERE %s IN (%s);", "userInfo",
								"user_id",
								String.join(", ", idList)));
			}
			while (rs.next()) {
				int userId = rs.getInt("user_id");
				String imagePath = rs.getString("profile_image_path");
				infoList.add(new ExportProfileImageInfo(userId, imagePath));
			}
			rs.close();
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
		}
		return infoList;
	}

	/**
	 * get all image information from the imageManagement table of the given database
	 * @param dbPath
	 * @return
	 * @throws SQLException
	 */
	public ObservableList<ImageManagementItemInfo> getImportImageManagementList(String dbPath) throws SQLException {
		try {
			c = makeConnection(dbPath);
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}

		ObservableList<ImageManagementItemInfo> infoList = FXCollections.observableArrayList();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = c.createStatement();
			// Reads every managed-image row of the source file. Items get id -1 and a path rebuilt
			// from mode and date, because the exported table stores image bytes instead of a path.
			rs = stmt.executeQuery(String.format("SELECT * FROM %s;", "imageManagement"));
			SimpleDateFormat convertFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
			while (rs.next()) {
				int userId = rs.getInt("user_id");
				long date = rs.getLong("date");
				int diagType = rs.getInt("diagnosis_type");
				String modeName = rs.getString("mode_name");
				// Source rows use "Hemoglobin"; the file name and item use "Sensitivity", and
				// addImageManagementValue turns it back into "Hemoglobin" when storing.
				if (modeName.equalsIgnoreCase("Hemoglobin")) {
					modeName = "Sensitivity";
				}
				// Relative path ImageManagement\<mode>_<yyyyMMdd_HHmmss>.jpg in the default time
				// zone; importImageManagementBlob builds the identical string to write the bytes,
				// so both must change together.
				String imagePath = String.format("%s\\%s_%s.jpg", "ImageManagement", modeName,
						convertFormat.format(new java.util.Date(date)));
				ImageManagementItemInfo info = new ImageManagementItemInfo(-1, userId, imagePath, date, modeName,
						diagType);
				infoList.add(info);
			}
		} catch (Exception ex) {
			System.out.println("query message:" + ex.getMessage());
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			c.close();
		}
		return infoList;
	}
	
	/**
	 * Reads the source file's skin diagnoses (type 1), records each one's folder name in
	 * diagDirMap and returns SkinDiagnosisInfo items owned by the translated local user ids, with
	 * image paths rewritten to <folder>/<kind>.jpg to match the files importDiagImageBlob will
	 * write. Rows whose owner was not imported are left out. idMap and diagDirMap must be set in
	 * importShareData first.
	 */
	public ObservableList<SkinDiagnosisInfo> getImportSkinDiagnosisList(String dbPath) throws SQLException{
		try {
			c = makeConnection(dbPath);
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}

		ObservableList<SkinDiagnosisInfo> diagnosisInfoData = FXCollections.observableArrayList();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = c.createStatement();
			rs = stmt.executeQuery(
					String.format("SELECT * FROM %s where %s=%d;", "diagnosisData", 
							"diagnosis_type", SKINTYPE_INDEX));

			Log.i(TAG, "===========================================================================");
			Log.i(TAG, "ID\tPore\tSebumU\tSebumT\tAcne\tWrinkle\tHyd\tEla\tHemo\tMelanin\tDate");
			Log.i(TAG, "===========================================================================");
			// Folder names come from the diagnosis date in the default time zone, using the same
			// pattern as the managed image file names.
			SimpleDateFormat convertFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
			while (rs.next()) {
				int diagId = rs.getInt("diagnosis_id");
				int userId = rs.getInt("user_id");
				long date = rs.getLong("diagnosis_date");
				String data = rs.getString("diagnosis_data");

				String pathPrefix = null;
				Date parseDate = new Date(date);
				pathPrefix = convertFormat.format(parseDate);
				// Recorded before the owner check below, so diagDirMap also holds folders for
				// diagnoses that get skipped; importDiagImageBlob passes those over through
				// diagIdMap.
				importShareData.getDiagDirMap().put(diagId, pathPrefix);
				pathPrefix += File.separator;
				int hydrationValue = 0;
				int elasticityValue = 0;
				int sebumUValue = 0;
				int sebumTValue = 0;
				int poreValue = 0;
				int melaninValue = 0;
				int acneValue = 0;
				int wrinkleValue = 0;
				int hemoglobinValue = 0;

				String sebumUImagePath = null;
				String sebumTImagePath = null;
				String poreImagePath = null;
				String melaninImagePath = null;
				String acneImagePath = null;
				String wrinkleImagePath = null;
				String hemoglobinImagePath = null;

				String sebumUDiagImagePath = null;
				String sebumTDiagImagePath = null;
				String poreDiagImagePath = null;
				String melaninDiagImagePath = null;
				String acneDiagImagePath = null;
				String wrinkleDiagImagePath = null;
				String hemoglobinDiagImagePath = null;
				
				try {
					// A diagnosis whose JSON fails to parse is still imported, with zero values
					// and null paths, as long as its owner was imported.
					JSONArray jsonArray = new JSONArray(data);
					int size = jsonArray.length();
					for (int i = 0; i < size; i++) {
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						String name = JsonUtil.getString(jsonObj, "Name");
						// Values missing from the JSON stay 0 and their paths null. The per-kind
						// file names here must match importDiagImageBlob: Trouble uses
						// trouble*.jpg and Hemoglobin uses sensitivity*.jpg.
						if (name.equalsIgnoreCase("Hydration")) {
							hydrationValue = JsonUtil.getInteger(jsonObj, "Result");
						} else if (name.equalsIgnoreCase("Elasticity")) {
							elasticityValue = JsonUtil.getInteger(jsonObj, "Result");
						} else if (name.equalsIgnoreCase("Sebum_U")) {
							sebumUValue = JsonUtil.getInteger(jsonObj, "Result");
							sebumUImagePath = pathPrefix + "sebum_u.jpg";
							sebumUDiagImagePath = pathPrefix + "sebum_u_diag.jpg";
						} else if (name.equalsIgnoreCase("Sebum_T")) {
							sebumTValue = JsonUtil.getInteger(jsonObj, "Result");
							sebumTImagePath = pathPrefix + "sebum_t.jpg";
							sebumTDiagImagePath = pathPrefix + "sebum_t_diag.jpg";
						} else if (name.equalsIgnoreCase("Pore")) {
							poreValue = JsonUtil.getInteger(jsonObj, "Result");
							poreImagePath = pathPrefix + "pore.jpg";
							poreDiagImagePath = pathPrefix + "pore_diag.jpg";
						} else if (name.equalsIgnoreCase("Melanin")) {
							melaninValue = JsonUtil.getInteger(jsonObj, "Result");
							melaninImagePath = pathPrefix + "melanin.jpg";
							melaninDiagImagePath = pathPrefix + "melanin_diag.jpg";
						} else if (name.equalsIgnoreCase("Trouble")) {
							acneValue = JsonUtil.getInteger(jsonObj, "Result");
							acneImagePath = pathPrefix + "trouble.jpg";
							acneDiagImagePath = pathPrefix + "trouble_diag.jpg";
						} else if (name.equalsIgnoreCase("Wrinkle")) {
							wrinkleValue = JsonUtil.getInteger(jsonObj, "Result");
							wrinkleImagePath = pathPrefix + "wrinkle.jpg";
							wrinkleDiagImagePath = pathPrefix + "wrinkle_diag.jpg";
						} else if (name.equalsIgnoreCase("Hemoglobin")) {
							hemoglobinValue = JsonUtil.getInteger(jsonObj, "Result");
							hemoglobinImagePath = pathPrefix + "sensitivity.jpg";
							hemoglobinDiagImagePath = pathPrefix + "sensitivity_diag.jpg";
						}
					}
				} catch (JSONException ex) {
					Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
				}

				Log.i(TAG, new StringBuilder().append(diagId).append("\t").append(poreValue).append("\t")
						.append(sebumUValue).append("\t").append(sebumTValue).append("\t").append(acneValue)
						.append("\t").append(wrinkleValue).append("\t").append(hydrationValue).append("\t").append("\t")
						.append(hemoglobinValue).append("\t").append(melaninValue).append("\t").append(date).toString());
				// An owner absent from idMap was not imported, so the diagnosis is dropped.
				if (importShareData.getIdMap().get(userId) == null) {
					continue;
				}
				diagnosisInfoData
						.add(new SkinDiagnosisInfo(diagId, importShareData.getIdMap().get(userId), date, hydrationValue, elasticityValue,
								sebumUValue, sebumTValue, poreValue, melaninValue, acneValue, wrinkleValue,
								hemoglobinValue, sebumUImagePath, sebumTImagePath, poreImagePath, melaninImagePath,
								acneImagePath, wrinkleImagePath, hemoglobinImagePath, sebumUDiagImagePath,
								sebumTDiagImagePath, poreDiagImagePath, melaninDiagImagePath, acneDiagImagePath,
								wrinkleDiagImagePath, hemoglobinDiagImagePath));
			}
		} catch (Exception ex) {
			System.out.println("query message:" + ex.getMessage());
		} finally {
			if (rs != null) {
				
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			c.close();
		}
		return diagnosisInfoData;
	}
	
	/**
	 * Loads one local diagnosis by id and parses its JSON into a SkinDiagnosisInfo keeping the
	 * stored relative paths; returns null when no row matches. diagnosis_type is not checked here.
	 */
	public SkinDiagnosisInfo getSkinDiagnosisInfo(int diagId){
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		SkinDiagnosisInfo diagnosisInfo = null;
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			ResultSet rs = stmt.executeQuery(
					String.format("SELECT * FROM %s where %s=%d;", "diagnosisData", 
							"diagnosis_id", diagId));

			Log.i(TAG, "===========================================================================");
			Log.i(TAG, "ID\tPore\tSebumU\tSebumT\tAcne\tWrinkle\tHyd\tEla\tHemo\tMelanin\tDate");
			Log.i(TAG, "===========================================================================");
			while (rs.next()) {
				int userId = rs.getInt("user_id");
				long date = rs.getLong("diagnosis_date");
				String data = rs.getString("diagnosis_data");

				int hydrationValue = 0;
				int elasticityValue = 0;
				int sebumUValue = 0;
				int sebumTValue = 0;
				int poreValue = 0;
				int melaninValue = 0;
				int acneValue = 0;
				int wrinkleValue = 0;
				int hemoglobinValue = 0;

				String sebumUImagePath = null;
				String sebumTImagePath = null;
				String poreImagePath = null;
				String melaninImagePath = null;
				String acneImagePath = null;
				String wrinkleImagePath = null;
				String hemoglobinImagePath = null;

				String sebumUDiagImagePath = null;
				String sebumTDiagImagePath = null;
				String poreDiagImagePath = null;
				String melaninDiagImagePath = null;
				String acneDiagImagePath = null;
				String wrinkleDiagImagePath = null;
				String hemoglobinDiagImagePath = null;

				try {
					JSONArray jsonArray = new JSONArray(data);
					int size = jsonArray.length();
					for(int i=0; i<size; i++){
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						String name = JsonUtil.getString(jsonObj, "Name");
						if (name.equalsIgnoreCase("Hydration")) {
							hydrationValue = JsonUtil.getInteger(jsonObj, "Result");
						} else if (name.equalsIgnoreCase("Elasticity")) {
							elasticityValue = JsonUtil.getInteger(jsonObj, "Result");
						} else if (name.equalsIgnoreCase("Sebum_U")) {
							sebumUValue = JsonUtil.getInteger(jsonObj, "Result");
							sebumUImagePath = JsonUtil.getString(jsonObj, "ImagePath");
							sebumUDiagImagePath = JsonUtil.getString(jsonObj, "DiagImagePath");
						} else if (name.equalsIgnoreCase("Sebum_T")) {
							sebumTValue = JsonUtil.getInteger(jsonObj, "Result");
							sebumTImagePath = JsonUtil.getString(jsonObj, "ImagePath");
							sebumTDiagImagePath = JsonUtil.getString(jsonObj, "DiagImagePath");
						} else if (name.equalsIgnoreCase("Pore")) {
							poreValue = JsonUtil.getInteger(jsonObj, "Result");
							poreImagePath = JsonUtil.getString(jsonObj, "ImagePath");
							poreDiagImagePath = JsonUtil.getString(jsonObj, "DiagImagePath");
						} else if (name.equalsIgnoreCase("Melanin")) {
							melaninValue = JsonUtil.getInteger(jsonObj, "Result");
							melaninImagePath = JsonUtil.getString(jsonObj, "ImagePath");
							melaninDiagImagePath = JsonUtil.getString(jsonObj, "DiagImagePath");
						} else if (name.equalsIgnoreCase("Trouble")) {
							acneValue = JsonUtil.getInteger(jsonObj, "Result");
							acneImagePath = JsonUtil.getString(jsonObj, "ImagePath");
							acneDiagImagePath = JsonUtil.getString(jsonObj, "DiagImagePath");
						} else if (name.equalsIgnoreCase("Wrinkle")) {
							wrinkleValue = JsonUtil.getInteger(jsonObj, "Result");
							wrinkleImagePath = JsonUtil.getString(jsonObj, "ImagePath");
							wrinkleDiagImagePath = JsonUtil.getString(jsonObj, "DiagImagePath");
						} else if (name.equalsIgnoreCase("Hemoglobin")) {
							hemoglobinValue = JsonUtil.getInteger(jsonObj, "Result");
							hemoglobinImagePath = JsonUtil.getString(jsonObj, "ImagePath");
							hemoglobinDiagImagePath = JsonUtil.getString(jsonObj, "DiagImagePath");
						}
					}
				} catch (JSONException ex) {
					Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
				}

				Log.i(TAG, new StringBuilder().append(diagId).append("\t").append(poreValue).append("\t")
						.append(sebumUValue).append("\t").append(sebumTValue).append("\t").append(acneValue)
						.append("\t").append(wrinkleValue).append("\t").append(hydrationValue).append("\t").append("\t")
						.append(hemoglobinValue).append("\t").append(melaninValue).append("\t").append(date).toString());
				diagnosisInfo = new SkinDiagnosisInfo(diagId, userId, date, hydrationValue, elasticityValue,
						sebumUValue, sebumTValue, poreValue, melaninValue, acneValue, wrinkleValue, hemoglobinValue,
						sebumUImagePath, sebumTImagePath, poreImagePath, melaninImagePath, acneImagePath,
						wrinkleImagePath, hemoglobinImagePath,
						sebumUDiagImagePath, sebumTDiagImagePath, poreDiagImagePath, melaninDiagImagePath,
						acneDiagImagePath, wrinkleDiagImagePath, hemoglobinDiagImagePath);
			}
			rs.close();
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
		}
		return diagnosisInfo;
	}

	/**
	 * Lists one local customer's skin diagnoses (type 1) ordered by orderBy, which goes into the
	 * SQL text as given. Elasticity is read as a double here, while getSkinDiagnosisInfo reads it
	 * as an integer.
	 */
	public ObservableList<SkinDiagnosisInfo> getSkinDiagnosisList(String orderBy, int customerId) {

		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		ObservableList<SkinDiagnosisInfo> diagnosisInfoData = FXCollections.observableArrayList();
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			ResultSet rs = stmt.executeQuery(
					String.format("SELECT * FROM %s where %s=%d and %s=%d ORDER BY %s;", 
							"diagnosisData", 
							"user_id", customerId,
							"diagnosis_type", SKINTYPE_INDEX,
							orderBy));

			Log.i(TAG, "===========================================================================");
			Log.i(TAG, "ID\tPore\tSebumU\tSebumT\tAcne\tWrinkle\tHyd\tEla\tHemo\tMelanin\tDate");
			Log.i(TAG, "===========================================================================");
			while (rs.next()) {
				int diagId = rs.getInt("diagnosis_id");
				int userId = rs.getInt("user_id");
				long date = rs.getLong("diagnosis_date");
				String data = rs.getString("diagnosis_data");
				int hydrationValue = 0;
				double elasticityValue = 0;
				int sebumUValue = 0;
				int sebumTValue = 0;
				int poreValue = 0;
				int melaninValue = 0;
				int acneValue = 0;
				int wrinkleValue = 0;
				int hemoglobinValue = 0;

				String sebumUImagePath = null;
				String sebumTImagePath = null;
				String poreImagePath = null;
				String melaninImagePath = null;
				String acneImagePath = null;
				String wrinkleImagePath = null;
				String hemoglobinImagePath = null;

				String sebumUDiagImagePath = null;
				String sebumTDiagImagePath = null;
				String poreDiagImagePath = null;
				String melaninDiagImagePath = null;
				String acneDiagImagePath = null;
				String wrinkleDiagImagePath = null;
				String hemoglobinDiagImagePath = null;

				try {
					JSONArray jsonArray = new JSONArray(data);
					int size = jsonArray.length();
					for(int i=0; i<size; i++){
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						String name = JsonUtil.getString(jsonObj, "Name");
						if (name.equalsIgnoreCase("Hydration")) {
							hydrationValue = JsonUtil.getInteger(jsonObj, "Result");
						} else if (name.equalsIgnoreCase("Elasticity")) {
							elasticityValue = JsonUtil.getDouble(jsonObj, "Result");
						} else if (name.equalsIgnoreCase("Sebum_U")) {
							sebumUValue = JsonUtil.getInteger(jsonObj, "Result");
							sebumUImagePath = JsonUtil.getString(jsonObj, "ImagePath");
							sebumUDiagImagePath = JsonUtil.getString(jsonObj, "DiagImagePath");
						} else if (name.equalsIgnoreCase("Sebum_T")) {
							sebumTValue = JsonUtil.getInteger(jsonObj, "Result");
							sebumTImagePath = JsonUtil.getString(jsonObj, "ImagePath");
							sebumTDiagImagePath = JsonUtil.getString(jsonObj, "DiagImagePath");
						} else if (name.equalsIgnoreCase("Pore")) {
							poreValue = JsonUtil.getInteger(jsonObj, "Result");
							poreImagePath = JsonUtil.getString(jsonObj, "ImagePath");
							poreDiagImagePath = JsonUtil.getString(jsonObj, "DiagImagePath");
						} else if (name.equalsIgnoreCase("Melanin")) {
							melaninValue = JsonUtil.getInteger(jsonObj, "Result");
							melaninImagePath = JsonUtil.getString(jsonObj, "ImagePath");
							melaninDiagImagePath = JsonUtil.getString(jsonObj, "DiagImagePath");
						} else if (name.equalsIgnoreCase("Trouble")) {
							acneValue = JsonUtil.getInteger(jsonObj, "Result");
							acneImagePath = JsonUtil.getString(jsonObj, "ImagePath");
							acneDiagImagePath = JsonUtil.getString(jsonObj, "DiagImagePath");
						} else if (name.equalsIgnoreCase("Wrinkle")) {
							wrinkleValue = JsonUtil.getInteger(jsonObj, "Result");
							wrinkleImagePath = JsonUtil.getString(jsonObj, "ImagePath");
							wrinkleDiagImagePath = JsonUtil.getString(jsonObj, "DiagImagePath");
						} else if (name.equalsIgnoreCase("Hemoglobin")) {
							hemoglobinValue = JsonUtil.getInteger(jsonObj, "Result");
							hemoglobinImagePath = JsonUtil.getString(jsonObj, "ImagePath");
							hemoglobinDiagImagePath = JsonUtil.getString(jsonObj, "DiagImagePath");
						}
					}
				} catch (JSONException ex) {
					Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
				}

				Log.i(TAG, new StringBuilder().append(diagId).append("\t").append(poreValue).append("\t")
						.append(sebumUValue).append("\t").append(sebumTValue).append("\t").append(acneValue)
						.append("\t").append(wrinkleValue).append("\t").append(hydrationValue).append("\t").append("\t")
						.append(hemoglobinValue).append("\t").append(melaninValue).append("\t").append(date).toString());
				diagnosisInfoData.add(new SkinDiagnosisInfo(diagId, userId, date, hydrationValue, elasticityValue,
						sebumUValue, sebumTValue, poreValue, melaninValue, acneValue, wrinkleValue, hemoglobinValue,
						sebumUImagePath, sebumTImagePath, poreImagePath, melaninImagePath, acneImagePath,
						wrinkleImagePath, hemoglobinImagePath,
						sebumUDiagImagePath, sebumTDiagImagePath, poreDiagImagePath, melaninDiagImagePath,
						acneDiagImagePath, wrinkleDiagImagePath, hemoglobinDiagImagePath));
			}
			rs.close();
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
		}
		return diagnosisInfoData;
	}
	
	/**
	 * Collects image entries from one local customer's diagnosis JSON of one type, filtered by
	 * modeName ("All" takes every entry). Items get id -1 because they do not come from
	 * imageManagement. Hair loss is split: ImagePath becomes "HairLossFront" and ImagePath2
	 * "HairLossTemporal".
	 */
	public ArrayList<ImageManagementItemInfo> getImageListFromDiagnosisData(int customerId, int diagType, String modeName) {

		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Log.e("TAG", "customerID:" + customerId + " ,diaType:" + diagType + " ,modeName:" + modeName);
		ArrayList<ImageManagementItemInfo> imageList = new ArrayList<ImageManagementItemInfo>();
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			ResultSet rs = stmt.executeQuery(
					String.format("SELECT * FROM %s where %s=%d and %s=%d;", 
							"diagnosisData", 
							"user_id", customerId,
							"diagnosis_type", diagType));
			while (rs.next()) {
				// Items take customerId rather than this column.
				rs.getInt("user_id");
				long date = rs.getLong("diagnosis_date");
				String data = rs.getString("diagnosis_data");

				String imagePath = null;
				String imagePath2 = null;
				String modeNameStr = null;
				String convertModeName = null;
				if(modeName.equalsIgnoreCase("HairLossFront") || modeName.equalsIgnoreCase("HairLossTemporal")){//both hair loss views are stored under HairLoss
					convertModeName = "HairLoss";
				}else{//just use modeName
					convertModeName = modeName;
				}
				try {
					JSONArray jsonArray = new JSONArray(data);
					int size = jsonArray.length();
					for(int i=0; i<size; i++){
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						String name = JsonUtil.getString(jsonObj, "Name");
						// Reset for each entry so a non-matching entry does not reuse the previous
						// entry's paths.
						imagePath = null;
						imagePath2 = null;
						// "All" takes each entry's own Name; otherwise only the entry whose Name
						// matches the converted mode is used, labelled with the requested
						// modeName. Example: asking for HairLossTemporal matches the "HairLoss"
						// entry and keeps just its ImagePath2.
						if(convertModeName.equalsIgnoreCase("All")){
							imagePath = JsonUtil.getString(jsonObj, "ImagePath");
							imagePath2 = JsonUtil.getString(jsonObj, "ImagePath2");
							modeNameStr = JsonUtil.getString(jsonObj, "Name");
						}else if(name.equalsIgnoreCase(convertModeName)){
							imagePath = JsonUtil.getString(jsonObj, "ImagePath");
							imagePath2 = JsonUtil.getString(jsonObj, "ImagePath2");
							modeNameStr = modeName;
						}
						// With "All", a "HairLoss" entry holding both paths yields two items,
						// front then temporal; a null path yields no item for that side.
						if((imagePath != null || imagePath2 != null) &&
								(modeNameStr.equalsIgnoreCase("HairLoss") || 
								modeNameStr.equalsIgnoreCase("HairLossFront") || 
								modeNameStr.equalsIgnoreCase("HairLossTemporal"))){	//specially process HairLoss modeName
							if(modeNameStr.equalsIgnoreCase("HairLoss")){
								if(imagePath != null){
									imageList.add(new ImageManagementItemInfo(-1, customerId, 
											imagePath,
											date, 
											"HairLossFront", diagType));
								}
								if(imagePath2 != null){
									imageList.add(new ImageManagementItemInfo(-1, customerId, 
											imagePath2,
											date, 
											"HairLossTemporal", diagType));
								}
							}else if(modeNameStr.equalsIgnoreCase("HairLossFront")){
								if(imagePath != null){
									imageList.add(new ImageManagementItemInfo(-1, customerId, 
											imagePath,
											date, 
											"HairLossFront", diagType));
								}
							}else if(modeNameStr.equalsIgnoreCase("HairLossTemporal")){
								if(imagePath2 != null){
									imageList.add(new ImageManagementItemInfo(-1, customerId, 
											imagePath2,
											date, 
											"HairLossTemporal", diagType));
								}
							}
						}else if(imagePath != null && !modeNameStr.equalsIgnoreCase("Sebum_U") 
								&& !modeNameStr.equalsIgnoreCase("Sebum_T")
								&& !modeNameStr.equals("Hemoglobin")){
							// Other modes need ImagePath; Sebum_U and Sebum_T are excluded
							// ignoring case, and Hemoglobin by an exact match.
							imageList.add(new ImageManagementItemInfo(-1, customerId, 
	        						imagePath,
	        						date, 
	        						modeNameStr, diagType));
						}
					}
				} catch (JSONException ex) {
					Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			rs.close();
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
		}
		return imageList;
	}
	
	/**
	 * Lists one local customer's imageManagement rows of one diagnosis type, optionally filtered
	 * by mode_name. The mode is bound as a parameter while id and type are formatted in. Rows with
	 * a null image_path or the mode "Hemoglobin" are left out.
	 */
	public ArrayList<ImageManagementItemInfo> getImageListFromImageManagement(int customerId, int diagType, String modeName) {

		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Log.e("TAG", "customerID:" + customerId + " ,diaType:" + diagType + " ,modeName:" + modeName);
		ArrayList<ImageManagementItemInfo> imageList = new ArrayList<ImageManagementItemInfo>();
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			
			ResultSet rs = null;
			// Compared ignoring case, so "all" and "ALL" also skip the mode filter.
			if(modeName.equalsIgnoreCase("All")){
				rs = stmt.executeQuery(
						String.format("SELECT * FROM %s where %s=%d and %s=%d;", 
								"imageManagement", 
								"user_id", customerId,
								"diagnosis_type", diagType));
			}else{
				// The plain Statement is closed and replaced by the PreparedStatement, so the
				// close call after the loop closes whichever one ran the query.
				stmt.close();
				PreparedStatement ps = c.prepareStatement(
						String.format("SELECT * FROM %s where %s=%d and %s=%d and %s=?;", 
								"imageManagement", 
								"user_id", customerId,
								"diagnosis_type", diagType,
								"mode_name"));
				stmt = ps;
				ps.setString(1, modeName);
				rs = ps.executeQuery();
			}
			while (rs.next()) {
			    int id = rs.getInt("imagemanagement_id");
				long date = rs.getLong("date");
				String imagePath = rs.getString("image_path");
				String modeNameStr = rs.getString("mode_name");

				// Managed images saved as Sensitivity are stored under "Hemoglobin" by
				// addImageManagementValue, so this check hides them from the list.
				if(imagePath != null && !modeNameStr.equals("Hemoglobin")){
					imageList.add(new ImageManagementItemInfo(id, customerId, 
    						imagePath,
    						date, 
    						modeNameStr, diagType));
				}
			}
			rs.close();
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
		}
		return imageList;
	}
	
	/**
	 * For local diagnoses of diagType, returns diagnosis_id to JSON text with some KeratinOfScalp
	 * and ExposureOfScalp entries removed: those with a non-empty "Index" whose first
	 * comma-separated part is not "8". importDatabase passes the result to updateAnalysisJsonData,
	 * which stores it or deletes diagnoses left empty. A diagnosis of that type appears in the map
	 * whether or not anything was removed.
	 */
	public HashMap<Integer, String> getOldHairCompareAnalysisList(int diagType){
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		HashMap<Integer, String> map = new HashMap<>();
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			ResultSet rs = stmt.executeQuery(
					String.format("SELECT * FROM %s where %s=%d;", "diagnosisData", 
							"diagnosis_type", diagType));
			while(rs.next()){
				int diagId = rs.getInt("diagnosis_id");
				String data = rs.getString("diagnosis_data");
				JSONArray jsonArray = null;
				try{
					jsonArray = new JSONArray(data);
				}catch(Exception e){
					e.printStackTrace();
				}
				int size = jsonArray.length();
				ArrayList<Integer> deleteIndexList = new ArrayList<>();
				for(int i=0; i<size; i++){
					JSONObject jsonObj = null;
					try{
						jsonObj = jsonArray.getJSONObject(i);
					}catch(Exception e){
						e.printStackTrace();
					}
					String name = JsonUtil.getString(jsonObj, "Name");
					if(name.equalsIgnoreCase("KeratinOfScalp")){
						String keratinCompareIndex = JsonUtil.getString(jsonObj, "Index");
						if(!TextUtils.isEmpty(keratinCompareIndex)){
							String[] indexSplit = keratinCompareIndex.split(",");
							// Example: Index "3,5" splits to ["3","5"] and the entry is marked for
							// removal; "8,2" keeps it; an empty Index keeps it.
							if(!indexSplit[0].equals("8")){
								deleteIndexList.add(i);
							}
						}
					}else if(name.equalsIgnoreCase("ExposureOfScalp")){
						String exposureCompareIndex = JsonUtil.getString(jsonObj, "Index");
						if(!TextUtils.isEmpty(exposureCompareIndex)){
							String[] indexSplit = exposureCompareIndex.split(",");
							if(!indexSplit[0].equals("8")){
								deleteIndexList.add(i);
							}
						}
					}
				}
				// Removal runs from the highest index down so earlier removals do not shift
				// positions still to be removed: marks [1, 3] become [3, 1], and removing 3 first
				// leaves index 1 pointing at the same entry.
				Collections.sort(deleteIndexList);
				Collections.reverse(deleteIndexList);
				for(int i=0; i<deleteIndexList.size(); i++){
					jsonArray.remove(deleteIndexList.get(i));
				}
				// The array is serialized back even when nothing was removed.
				map.put(diagId, jsonArray.toString());
			}
			rs.close();
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
		}
		return map;
	}
	
	/**
	 * Lists local groups with the number of customers in each, sorted by name ignoring case.
	 * Errors are printed and the list built so far is returned.
	 */
	public ObservableList<GroupInfo> getGroupInfoList() {

		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		ObservableList<GroupInfo> groupInfoData = FXCollections.observableArrayList();
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			// A correlated subquery counts userInfo rows per group, giving customer_count 0 for
			// empty groups: SELECT groupInfo.*, (SELECT COUNT(*) from userInfo where
			// userInfo.[group_id]=groupInfo.[group_id]) as customer_count FROM groupInfo ORDER BY
			// group_name ASC.
			ResultSet rs = stmt.executeQuery(
					String.format("SELECT %s.*, (SELECT COUNT(*) from %s where %s.[%s]=%s.[%s]) as %s FROM %s ORDER BY %s ASC;",
							"groupInfo",
							"userInfo",
							"userInfo",
							"group_id",
							"groupInfo",
							"group_id",
							"customer_count",
							"groupInfo",
							"group_name"));
			Log.i(TAG, "===========================================================================");
			Log.i(TAG,
					"ID	GroupName");
			Log.i(TAG, "===========================================================================");
			while (rs.next()) {
				int groupId = rs.getInt("group_id");
				String groupName = rs.getString("group_name");
				int customerCount = rs.getInt("customer_count");

				Log.i(TAG,
						groupId + "	" + groupName + "	" + customerCount);
				groupInfoData.add(new GroupInfo(groupId, groupName, customerCount));
			}
			// Re-sorted in Java because SQLite's default ORDER BY compares bytes and puts "Zeta"
			// before "alpha"; compareToIgnoreCase puts "alpha" first.
			groupInfoData.sort(new Comparator<GroupInfo>(){
				@Override
				public int compare(GroupInfo o1, GroupInfo o2) {
					return o1.getGroupName().compareToIgnoreCase(o2.getGroupName());
				}
				
			});
			rs.close();
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
		}
		return groupInfoData;
	}
	
	/**
	 * Counts local groups by stepping through the rows; returns 0 for an empty table or when the
	 * query fails.
	 */
	public int getGroupCount() {
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		ObservableList<GroupInfo> groupInfoData = FXCollections.observableArrayList();
		Statement stmt = null;
		int groupSize = 0;
		try {
			stmt = c.createStatement();
			ResultSet rs = stmt.executeQuery(
					String.format("SELECT * FROM %s;",
							"groupInfo"));
			while (rs.next()) {
				groupSize++;
			}
			rs.close();
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
		}
		return groupSize;
	}
	
	/**
	 * Reads the source file's groups for import, with customer count 0 since only ids and names
	 * are needed.
	 */
	public ObservableList<GroupInfo> getImportDBGroupInfoList(String dbPath) {
		try {
			c = makeConnection(dbPath);
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		ObservableList<GroupInfo> groupInfoData = FXCollections.observableArrayList();
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			ResultSet rs = stmt.executeQuery(
					String.format("SELECT * FROM %s;",
							"groupInfo"));
			Log.i(TAG, "===========================================================================");
			Log.i(TAG,
					"ID	GroupName");
			Log.i(TAG, "===========================================================================");
			while (rs.next()) {
				int groupId = rs.getInt("group_id");
				String groupName = rs.getString("group_name");

				groupInfoData.add(new GroupInfo(groupId, groupName, 0));
			}
			rs.close();
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
		}
		return groupInfoData;
	}
	
	/**
	 * Inserts one local managed-image row with bound parameters, storing "Sensitivity" under the
	 * name "Hemoglobin". Returns false on SQL errors.
	 */
	public boolean addImageManagementValue(int userID, long date, String modeName,
			String imagePath, int diagType) {
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		PreparedStatement stmt = null;
		try {
			String sql = null;
			// Matched ignoring case, so "sensitivity" is stored as "Hemoglobin" too.
			if(modeName.equalsIgnoreCase("Sensitivity")){
				modeName = "Hemoglobin";
			}
			sql = String.format(
					"INSERT INTO %s (%s,%s,%s,%s,%s) VALUES (?, ?, ?, ?, ?);",
					"imageManagement",
					"user_id",
					"date",
					"mode_name",
					"image_path",
					"diagnosis_type");
			stmt = c.prepareStatement(sql);
			stmt.setInt(1, userID);
			stmt.setLong(2, date);
			stmt.setString(3, modeName);
			stmt.setString(4, imagePath);
			stmt.setInt(5, diagType);
			stmt.executeUpdate();
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message addImageManagementValue:" + ex.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Inserts a local skin diagnosis (type 1) holding info.toJSonString() with quotes doubled.
	 * With applyDate true the info's date is written; with false diagnosis_date is left out and,
	 * having no default, is NULL. The insert trigger then refreshes the owner's latest dates. The
	 * new id is not returned; getLastestDiagId reads it.
	 */
	public boolean addSkinDiagnosisValue(SkinDiagnosisInfo info, boolean applyDate) {
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			String sql = null;
			if(applyDate){
				// The two branches differ only in whether diagnosis_date is part of the column
				// list.
				sql = String.format(
						"INSERT INTO %s (%s,%s,%s,%s) VALUES (%d, %d, '%s', %d);", 
						"diagnosisData",
						"user_id",
						"diagnosis_type",
						"diagnosis_data",
						"diagnosis_date",
						info.getUserId(), SKINTYPE_INDEX, 
						info.toJSonString().replaceAll("'", "''"),
						info.getDiagDate());
			}else{
				sql = String.format(
						"INSERT INTO %s (%s,%s,%s) VALUES (%d, %d, '%s');", 
						"diagnosisData",
						"user_id",
						"diagnosis_type",
						"diagnosis_data",
						info.getUserId(), SKINTYPE_INDEX, 
						info.toJSonString().replaceAll("'", "''"));
			}
			stmt.executeUpdate(sql);
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message addSkinDiagnosisValue:" + ex.getMessage());
			return false;
		}
		return true;
	}
 
	
	/**
	 * Returns the name of one local group, or null if no row matches or the query fails.
	 */
	public String getGroupName(int groupId){
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}

		Statement stmt = null;
		String name = null;
		try {
			stmt = c.createStatement();
			Log.e(TAG, "query:" + String.format("SELECT * FROM %s where group_id=%d;", 
					"groupInfo", 
					groupId));
			ResultSet rs = stmt.executeQuery(
					String.format("SELECT * FROM %s where group_id=%d;", 
							"groupInfo", 
							groupId));
			Log.i(TAG, "===========================================================================");
			Log.i(TAG,
					"ID	NAME");
			Log.i(TAG, "===========================================================================");
			// group_id is the primary key, so at most one row is seen.
			while (rs.next()) {
				int id = rs.getInt("group_id");
				name = rs.getString("group_name");

				Log.i(TAG,
						id + "	" + name);
			}
			rs.close();
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message-1:" + ex.getMessage());
		}
		return name;
	}

	/**
	 * Inserts a local group by name with quotes doubled; the new id comes from getLastestGroupId.
	 * Returns false on SQL errors.
	 */
	public boolean addGroupInfo(GroupInfo info) {
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			String sql = String.format("INSERT INTO %s (%s) VALUES ('%s');", 
					"groupInfo", "group_name", 
					info.getGroupName().replaceAll("'", "''"));
			Log.e(TAG, "sql:" + sql);
			stmt.executeUpdate(sql);
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Renames one local group by group_id, doubling quotes in the name; returns false on SQL
	 * errors.
	 */
	public boolean updateGroupInfo(GroupInfo info) {
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Statement stmt = null;
		try {
			stmt = c.createStatement();
			String sql = String.format("UPDATE %s SET %s='%s' where %s=%d;", 
					"groupInfo",
					"group_name",
					info.getGroupName().replaceAll("'", "''"),
					"group_id",
					info.getGroupId());
			Log.e(TAG, "sql:" + sql);
			stmt.executeUpdate(sql);
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Writes one diagImage row into the file at path: binds diag_id, then for each of the 27 image
	 * columns reads the file named in info's map into a byte array. A key absent from the map or a
	 * file that does not exist leaves that placeholder unbound. SQL and I/O errors are logged;
	 * finally closes stream, statement and connection.
	 */
	private void insertDiagImageBlob(String path, ExportDiagImageInfo info){
		try {
			c = makeConnection(path);
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		PreparedStatement ps = null;
		InputStream is = null;
		try {
    		// Placeholder 1 is diag_id and 2 to 28 follow the column list, in the same order as
    		// createDiagImageTable.
    		ps = c.prepareStatement("INSERT INTO diagImage (diag_id, " +
    				"sebum_u, " +
    				"sebum_t, " +
    				"sebum_u_diag, " +
    				"sebum_t_diag, " +
    				"pore, " +
    				"pore_diag, " +
    				"melanin, " +
    				"melanin_diag, " +
    				"acne, " +
    				"acne_diag, " +
    				"wrinkle, " +
    				"wrinkle_diag, " +
    				"hemoglobin, " +
    				"hemoglobin_diag, " +
    				"hair_loss_front, " +
    				"hair_loss_temporal, " +
    				"hair_scalp_status, " +
    				"hair_density, " +
    				"hair_density_diag, " +
    				"hair_keratin_of_scalp, " +
    				"hair_keratin_of_scalp_diag, " +
    				"hair_exposure_of_scalp, " +
    				"hair_exposure_of_scalp_diag, " +
    				"hair_thickness, " +
    				"hair_thickness_diag, " +
    				"hair_pore_status, " +
    				"hair_cuticle_status) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    		ps.setInt(1, info.getDiagId());
    		HashMap<String,String> imageMap = info.getMap();
    		
    		// Each block repeats one pattern with the next parameter index; adding an image kind
    		// means adding the table column, the column name here, one more placeholder and a
    		// block with the matching index.
    		String value = imageMap.get("sebum_u");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    // The buffer is sized to the file length in bytes.
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(2, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("sebum_t");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(3, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("sebum_u_diag");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(4, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("sebum_t_diag");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(5, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("pore");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(6, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("pore_diag");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(7, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("melanin");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(8, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("melanin_diag");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(9, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("acne");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(10, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("acne_diag");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(11, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("wrinkle");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(12, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("wrinkle_diag");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(13, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("hemoglobin");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(14, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("hemoglobin_diag");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(15, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("hair_loss_front");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(16, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("hair_loss_temporal");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(17, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("hair_scalp_status");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(18, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("hair_density");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(19, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("hair_density_diag");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(20, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("hair_keratin_of_scalp");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(21, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("hair_keratin_of_scalp_diag");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(22, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("hair_exposure_of_scalp");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(23, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("hair_exposure_of_scalp_diag");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(24, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("hair_thickness");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(25, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("hair_thickness_diag");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(26, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("hair_pore_status");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(27, b);
                    is.close(); 
            	}
    		}

    		value = imageMap.get("hair_cuticle_status");
    		if(value != null){
    			File f = new File(value);
            	if(f.exists()){
            		is = new FileInputStream(value);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(28, b);
                    is.close(); 
            	}
    		}

            
    		// executeUpdate returns the number of rows inserted; it is only printed.
    		int count = ps.executeUpdate();
    		System.out.println("update count:" + count);
    		ps.close();
    		c.close();
        } catch (SQLException ex) {
           System.out.println("query message:" + ex.getMessage());
        } catch (FileNotFoundException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ex) {
				Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
			}
			try {
				if (ps != null) {
					ps.close();
				}
				if (c != null) {
					c.close();
				}
			} catch (SQLException ex) {
				Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}
	
	/**
	 * Adds one managed image to the file at path with its bytes read from info's absolute path;
	 * returns at once when the file is missing, before any connection opens. The column list
	 * matches the schema of createImageManagementTable(path), which has no id column.
	 */
	private void insertImageManagementData(String path, ImageManagementItemInfo info){
    	File f = new File(info.getFilePath());
    	if(!f.exists()){
    		return;
    	}
    	try {
			c = makeConnection(path);
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
    	try {
    		PreparedStatement ps = c.prepareStatement("INSERT INTO imageManagement (user_id, date, mode_name, image, diagnosis_type) VALUES (?,?,?,?,?)");
    		ps.setInt(1, info.getUserId());
    		ps.setLong(2, info.getTime());
    		ps.setString(3, info.getModeName());
    		// Parameters can be bound in any order; index 4 receives the bytes once they are read.
    		ps.setInt(5, info.getDiagType());
    		InputStream is = new FileInputStream(info.getFilePath());
            byte[] b = new byte[(int)f.length()];
            is.read(b); 
            ps.setBytes(4, b);
            is.close(); 
    		int count = ps.executeUpdate();
    		System.out.println("update count:" + count);
    		ps.close();
    		c.close();
         } catch ( SQLException ex ) {
            System.out.println("insertImageManagementData query message:" + ex.getMessage());
         } catch (FileNotFoundException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	
	/**
	 * Sets profile_image_data for one user in the file at path from that user's image file; c is
	 * closed in finally whichever path is taken.
	 */
	private void insertProfileImageBlob(String path, ExportProfileImageInfo info){
		try {
			c = makeConnection(path);
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
    	try {
    		// user_id is formatted into the SQL while the bytes go through the single placeholder.
    		PreparedStatement ps = c.prepareStatement(String.format("UPDATE userInfo set profile_image_data = ? where user_id = %d;",
                    info.getUserId()));
    		String imagePath = info.getImagePath();
    		// With no path or no file on disk, parameter 1 is not bound before the update runs.
    		if(imagePath != null){
    			File f = new File(imagePath);
            	if(f.exists()){
            		InputStream is = new FileInputStream(imagePath);
                    byte[] b = new byte[(int)f.length()];
                    is.read(b); 
                    ps.setBytes(1, b);
                    is.close(); 
            	}
    		}
            
    		int count = ps.executeUpdate();
    		System.out.println("update count:" + count);
    		ps.close();
         } catch ( SQLException ex ) {
            System.out.println("query message:" + ex.getMessage());
         } catch (FileNotFoundException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}finally{
			try {
				c.close();
			} catch (SQLException ex) {
				Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	/**
	 * Counts the source file's diagImage rows by stepping through them, as the progress total for
	 * importDiagImageBlob.
	 */
	private int getDiagCount(String dbPath) throws SQLException, IOException {
		try {
			makeConnection(dbPath);
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Statement stmt = null;
		ResultSet rs = null;
		int sum = 0;
		try {
			stmt = c.createStatement();
			rs = stmt.executeQuery("SELECT * FROM diagImage;");
			// An interrupt stops the count, so the total can be lower than the table's row count.
			while(rs.next() && !Thread.currentThread().isInterrupted()){
				sum++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("importDiagImageBlob exception:" + ex.getMessage());
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			c.close();
		}
		return sum;
	}
	
	/**
	 * Same counting for the source imageManagement table, the total for importImageManagementBlob.
	 */
	private int getImageManagementCount(String dbPath) throws SQLException, IOException {
		try {
			makeConnection(dbPath);
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Statement stmt = null;
		ResultSet rs = null;
		int sum = 0;
		try {
			stmt = c.createStatement();
			rs = stmt.executeQuery("SELECT * FROM imageManagement;");
			while(rs.next() && !Thread.currentThread().isInterrupted()){
				sum++;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			c.close();
		}
		return sum;
	}
	
	/**
	 * Writes each source diagImage row's BLOBs into the local folder of the imported diagnosis,
	 * <dirMap folder of its new owner>/<diagDirMap folder>/<kind>.jpg. The file names match the
	 * relative paths that getImportSkinDiagnosisList stored in the new diagnoses, so renaming one
	 * side breaks the link. Any exception is printed and ends the loop; finally closes result set,
	 * statement and c.
	 */
	private void importDiagImageBlob(String dbPath, GeneralSettingLayoutController.ImportTask task, int total) throws SQLException, IOException {
		try {
			makeConnection(dbPath);
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		ResourceBundle rb = SharedData.getInstance().getResourceBundle();
		task.setMessage1(rb.getString("ImportDiagImageMessage"));
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = c.createStatement();
			rs = stmt.executeQuery("SELECT * FROM diagImage;");
			int sum = 0;
			// sum counts rows read, skipped ones included, so progress reaches total even when
			// rows are passed over.
			while(rs.next() && !Thread.currentThread().isInterrupted()){
				sum++;
				task.setProgress(sum, total);
				task.setMessage2(String.format("%s / %s", sum, total));
				int diagId = rs.getInt("diag_id");
				// diagIdMap holds skin diagnoses whose owner was imported, so hair diagnosis rows
				// and rows of skipped users are passed over here.
				if(importShareData.getDiagIdMap().get(diagId) == null){//invalid id
					continue;
				}
				int userId = importShareData.getDiagIdMap().get(diagId);
				String dirPath = importShareData.getDirMap().get(userId);
				// Example: user folder U and diagnosis folder F give U/F, created with any missing
				// parents.
				File diagDir = new File(dirPath+File.separator+importShareData.getDiagDirMap().get(diagId));
				diagDir.mkdirs();
				//sebum u
				byte[] imageData = rs.getBytes("sebum_u");
				// A kind is written only when its BLOB is non-null, so a row yields files just for
				// the kinds it carried.
				bytesToFile(imageData, diagDir+File.separator+"sebum_u.jpg");
				//sebum t
				imageData = rs.getBytes("sebum_t");
				bytesToFile(imageData, diagDir+File.separator+"sebum_t.jpg");
				//sebum_u_diag
				imageData = rs.getBytes("sebum_u_diag");
				bytesToFile(imageData, diagDir+File.separator+"sebum_u_diag.jpg");
				//sebum_t_diag
				imageData = rs.getBytes("sebum_t_diag");
				bytesToFile(imageData, diagDir+File.separator+"sebum_t_diag.jpg");
				//pore
				imageData = rs.getBytes("pore");
				bytesToFile(imageData, diagDir+File.separator+"pore.jpg");
				//pore_diag
				imageData = rs.getBytes("pore_diag");
				bytesToFile(imageData, diagDir+File.separator+"pore_diag.jpg");
				//melanin
				imageData = rs.getBytes("melanin");
				bytesToFile(imageData, diagDir+File.separator+"melanin.jpg");
				//melanin_diag
				imageData = rs.getBytes("melanin_diag");
				bytesToFile(imageData, diagDir+File.separator+"melanin_diag.jpg");
				//acne
				imageData = rs.getBytes("acne");
				// The acne columns become trouble*.jpg; further down hemoglobin becomes
				// sensitivity*.jpg and exposure_of_scalp drops the hair_ prefix, names that
				// getImportSkinDiagnosisList and the rest of the program's paths must match.
				bytesToFile(imageData, diagDir+File.separator+"trouble.jpg");
				//acne_diag
				imageData = rs.getBytes("acne_diag");
				bytesToFile(imageData, diagDir+File.separator+"trouble_diag.jpg");
				//wrinkle
				imageData = rs.getBytes("wrinkle");
				bytesToFile(imageData, diagDir+File.separator+"wrinkle.jpg");
				//wrinkle_diag
				imageData = rs.getBytes("wrinkle_diag");
				bytesToFile(imageData, diagDir+File.separator+"wrinkle_diag.jpg");
				//hemoglobin
				imageData = rs.getBytes("hemoglobin");
				bytesToFile(imageData, diagDir+File.separator+"sensitivity.jpg");
				//hemoglobin_diag
				imageData = rs.getBytes("hemoglobin_diag");
				bytesToFile(imageData, diagDir+File.separator+"sensitivity_diag.jpg");
				//hair_loss_front
				imageData = rs.getBytes("hair_loss_front");
				bytesToFile(imageData, diagDir+File.separator+"hair_loss_front.jpg");
				//hair_loss_temporal
				imageData = rs.getBytes("hair_loss_temporal");
				bytesToFile(imageData, diagDir+File.separator+"hair_loss_temporal.jpg");
				//hair_scalp_status
				imageData = rs.getBytes("hair_scalp_status");
				bytesToFile(imageData, diagDir+File.separator+"hair_scalp_status.jpg");
				//hair_density
				imageData = rs.getBytes("hair_density");
				bytesToFile(imageData, diagDir+File.separator+"hair_density.jpg");
				//hair_density_diag
				imageData = rs.getBytes("hair_density_diag");
				bytesToFile(imageData, diagDir+File.separator+"hair_density_diag.jpg");
				//hair_keratin_of_scalp
				imageData = rs.getBytes("hair_keratin_of_scalp");
				bytesToFile(imageData, diagDir+File.separator+"hair_keratin_of_scalp.jpg");
				//hair_keratin_of_scalp_diag
				imageData = rs.getBytes("hair_keratin_of_scalp_diag");
				bytesToFile(imageData, diagDir+File.separator+"hair_keratin_of_scalp_diag.jpg");
				//hair_exposure_of_scalp
				imageData = rs.getBytes("hair_exposure_of_scalp");
				bytesToFile(imageData, diagDir+File.separator+"exposure_of_scalp.jpg");
				//hair_exposure_of_scalp_diag
				imageData = rs.getBytes("hair_exposure_of_scalp_diag");
				bytesToFile(imageData, diagDir+File.separator+"exposure_of_scalp_diag.jpg");
				//hair_thickness
				imageData = rs.getBytes("hair_thickness");
				bytesToFile(imageData, diagDir+File.separator+"hair_thickness.jpg");
				//hair_thickness_diag
				imageData = rs.getBytes("hair_thickness_diag");
				bytesToFile(imageData, diagDir+File.separator+"hair_thickness_diag.jpg");
				//hair_pore_status
				imageData = rs.getBytes("hair_pore_status");
				bytesToFile(imageData, diagDir+File.separator+"hair_pore_status.jpg");
				//hair_cuticle_status
				imageData = rs.getBytes("hair_cuticle_status");
				bytesToFile(imageData, diagDir+File.separator+"hair_cuticle_status.jpg");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("importDiagImageBlob exception:" + ex.getMessage());
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			c.close();
		}
	}
	
	/**
	 * Writes each source imageManagement BLOB to ImageManagement\<mode>_<date>.jpg under the new
	 * owner's folder, the same relative path insertImageManagementTable stored. Rows of users who
	 * were not imported are skipped. Exceptions are printed and end the loop.
	 */
	private void importImageManagementBlob(String dbPath, GeneralSettingLayoutController.ImportTask task, int total) throws SQLException, IOException {
		System.out.println("=============importImageManagementBlob==================");
		try {
			makeConnection(dbPath);
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		ResourceBundle rb = SharedData.getInstance().getResourceBundle();
		task.setMessage1(rb.getString("ImportDiagImageMessage"));
		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = c.createStatement();
			rs = stmt.executeQuery("SELECT * FROM imageManagement;");
			int sum = 0;
			while(rs.next() && !Thread.currentThread().isInterrupted()){
				sum++;
				task.setProgress(sum, total);
				task.setMessage2(String.format("%s / %s", sum, total));
				int userId = rs.getInt("user_id");
				String modeName = rs.getString("mode_name");
				long date = rs.getLong("date");
				// Unknown source users map to -1, which has no dirMap entry, so the check below
				// skips them; a source user whose insert failed is looked up as -1.
				userId = importShareData.getIdMap().getOrDefault(userId, -1);
				Log.e(TAG, "userId:" + userId);
				if(importShareData.getDirMap().get(userId) == null){//invalid id
					System.out.println("importShareData.getDirMap().get(userId) == null");
					continue;
				}
				String userDirPath = importShareData.getDirMap().get(userId);
				File imageManagementDir = new File(userDirPath+File.separator+"ImageManagement");
				imageManagementDir.mkdirs();
				// The pattern must match getImportImageManagementList so the file lands at the
				// stored path.
				SimpleDateFormat convertFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
				if(modeName.equalsIgnoreCase("Hemoglobin")){
					modeName = "Sensitivity";
				}
				String savePath = String.format("%s\\%s_%s.jpg", "ImageManagement", modeName,
						convertFormat.format(new java.util.Date(date)));
				System.out.println("userDirPath:" + userDirPath + File.separator + savePath);
				//get blob
				byte[] imageData = rs.getBytes("image");
				bytesToFile(imageData, userDirPath+File.separator+savePath);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("importImageManagementBlob exception:" + ex.getMessage());
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (stmt != null) {
				stmt.close();
			}
			c.close();
		}
	}
	
	/**
	 * Writes bytes to filePath; null data writes nothing, so absent BLOB columns leave no file.
	 * The parent folder must already exist.
	 */
	private void bytesToFile(byte[] imageData, String filePath) throws IOException{
		if (imageData != null) {
			File file = new File(filePath);
			// createNewFile does nothing when the file exists; FileOutputStream then truncates it,
			// so an existing file is overwritten.
			file.createNewFile();
			FileOutputStream out = new FileOutputStream(file);
			out.write(imageData);
			if (out != null) {
				out.close();
			}
		}
	}
	
	/**
	 * Splits local user ids into batches by diagnosis count: users join the current batch until
	 * its running total reaches 1000 or more, then the next user starts a new batch. Example with
	 * counts 600, 500 and 200 for A, B and C: A and B share a batch (total 1100) and C starts
	 * another, giving [[A, B], [C]]. An empty userInfo gives an empty list.
	 */
	public ArrayList<ArrayList> getDiagCountByUser() {
		try {
			c = makeConnection();
		} catch (SQLException ex) {
			Logger.getLogger(DBUtils.class.getName()).log(Level.SEVERE, null, ex);
		}
		Statement stmt = null;
		ArrayList<ArrayList> countList = new ArrayList<>();
		ArrayList<Integer> idList = new ArrayList<>();
		try {
			stmt = c.createStatement();
			ResultSet rs = null;
			rs = stmt.executeQuery(
					String.format("SELECT %s, (SELECT count(*) FROM %s where %s.[%s]=%s.[%s]) as diag_count FROM %s;", "user_id", 
							"diagnosisData", 
							"diagnosisData", 
							"user_id",
							"userInfo",
							"user_id",
							"userInfo"));
			Log.i(TAG, "===========================================================================");
			Log.i(TAG, "ID	DIAG_COUNT");
			Log.i(TAG, "===========================================================================");
			int sum = 0;
			boolean needAdd = true;
			while (rs.next()) {
				if(needAdd){
					// A batch list is added to the result only when a row arrives for it, so no
					// empty batch is left at the end.
					countList.add(idList);
				}
				int userId = rs.getInt("user_id");
				int diagCount = rs.getInt("diag_count");
				idList.add(userId);
				sum += diagCount;
				// The user who reaches the threshold stays in the finished batch; the reset only
				// affects users after it.
				if(sum >= 1000){
					sum = 0;
					needAdd = true;
					idList = new ArrayList<>();
				}else{
					needAdd = false;
				}
				Log.i(TAG, userId + "	" + diagCount);
			}
			rs.close();
			stmt.close();
			c.close();
		} catch (SQLException ex) {
			System.out.println("query message:" + ex.getMessage());
		}
		return countList;
	}
}
