/*
 * Keeps application-wide state for a JavaFX UI in one lazily created instance: the main and child
 * stages, the screen controllers, the current customer and diagnosis records, the camera and the
 * measured skin results. Most values are JavaFX properties, so screens can bind to them or listen
 * for changes. Each result setter stores its value and then calls updateDiagnosisValue, which
 * recomputes the isDiagnosised flag from all results. Some fields are static and others belong to
 * the instance, but callers reach both through getInstance, so together they act as one shared
 * store. resetAllResult sets the results back to zero and restores the default age and gender.
 */
package ui;

import com.talvatia.lite.pc.WebCamera;

import database.CustomerInfo;
import database.SkinDiagnosisInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import ui.controller.MainMenuLayoutController;
import ui.controller.PreviewDialogLayoutController;
import ui.controller.RecommendedProductLayoutController;
import ui.controller.WebcamPreviewLayoutController;

import util.Log;

/**
 * No constructor is declared, so the default public one exists: a second object made with new
 * would get its own instance properties but share every static field with the singleton.
 */
public class SharedData {
	private final static String TAG = SharedData.class.getSimpleName();
	
	//service type
	public static final int SKIN_TYPE = 1;
	/**
	 * These are the values held by cuurentDiagType; only SKIN_TYPE makes updateDiagnosisValue
	 * change isDiagnosised.
	 */
	public static final int HAIR2_TYPE = 2;
	public static final int HAIR3_TYPE = 3;
	
	
	//menu id
	public static final int MENU_HOME = 0;
	/**
	 * setCurrentMainMenu does not check its argument against these ids; MENU_HOME is 0, which is
	 * also the initial value of currentMainMenu.
	 */
	public static final int MENU_CUSTOMER = 1;
	public static final int MENU_DIAGNOSIS = 2;
	public static final int MENU_VIEW = 3;
	/**
	 * Static and separate from cuurentDiagType; it stays 0 until setSkinType is called and nothing
	 * here derives it from the results.
	 */
	private static int mSkinType = 0; 
	
	
	private static SharedData mInstance = null;
	private static ContextMenu contextMenu;
	
	public enum AppMode {SOLUTIONIST, WIZARD};
	/**
	 * Null until setAppMode is called, so getAppMode can return null early in startup.
	 */
	private static AppMode appMode;
	
	private static Stage mStage;// main stage
	private static Stage mSubStage;// child window stage
	private Scene mainMenuScene;
	
	
	/**
	 * These static properties start at 0 or null; getInstance gives age and gender their defaults
	 * only when it creates the instance.
	 */
	private static final IntegerProperty userAgeValue = new SimpleIntegerProperty();
	private static final StringProperty currentMode = new SimpleStringProperty();
	private static final StringProperty userGender = new SimpleStringProperty();
	
	/**
	 * The result properties start at 0 and are changed only through their setters or
	 * resetAllResult; every setter reruns updateDiagnosisValue.
	 */
	private final DoubleProperty hydrationResultValue = new SimpleDoubleProperty();
	private final DoubleProperty elasticityResultValue = new SimpleDoubleProperty();
	private final IntegerProperty sebumUResultValue = new SimpleIntegerProperty();
	private final IntegerProperty sebumTResultValue = new SimpleIntegerProperty();
	
	private final IntegerProperty poreResultValue = new SimpleIntegerProperty();
	private final IntegerProperty melaninResultValue = new SimpleIntegerProperty();
	private final IntegerProperty acneResultValue = new SimpleIntegerProperty();
	private final IntegerProperty wrinkleResultValue = new SimpleIntegerProperty();
	private final IntegerProperty hemoglobinResultValue = new SimpleIntegerProperty();
	
	private final BooleanProperty questionIsDiag = new SimpleBooleanProperty();
	
	/**
	 * Null at start and after resetAllResult, so callers of getCompareList must handle null.
	 */
	private ArrayList<Object> compareList;
	
	private final BooleanProperty isDiagnosised = new SimpleBooleanProperty();
	
	private final BooleanProperty isQuestionOpenProp = new SimpleBooleanProperty();
	private CustomerInfo currentCustomerInfo;
	private SkinDiagnosisInfo currentSkinDiagInfo;
	
	/**
	 * setSubStage(null) stops and drops this timeline; any other stage value leaves it running.
	 */
	private Timeline resultTimeLine;//for cancelling the animation while the timeline is running
	private final IntegerProperty currentMainMenu = new SimpleIntegerProperty();
	
	private boolean IsDonotResetCustomerInfo = false;
	
	/**
	 * Starts as SKIN_TYPE, so result setters update isDiagnosised from the first call.
	 */
	private int cuurentDiagType = SKIN_TYPE;
	private WebCamera webCamInst;
	
	
	private Color colorFilter; 
	
	
	private static RecommendedProductLayoutController mRecommendController;
	private static PreviewDialogLayoutController mPreviewDlgController;
	private static WebcamPreviewLayoutController mWebcamController;
	private static MainMenuLayoutController mMainMenuController;
	
	
	public boolean isIsQuestionOpenProp() {
		return isQuestionOpenProp.get();
	}
	
	
	public void setIsQuestionOpenProp(boolean value) {
		isQuestionOpenProp.set(value);
	}
		
	
	public BooleanProperty isQuestionOpenPropProperty() {
		return isQuestionOpenProp;
	}
		
	
	
	
	private static final BooleanProperty connectInsuitableDevice = new SimpleBooleanProperty();	// 잘못된 캠을연결헀을때
	
	
	public WebCamera getWebCamInstance() {
		return webCamInst;
	}
	
	
	public void setWebCamInstance(WebCamera camera){
		webCamInst = camera;
	}
	
	
	
	
	public boolean IsDonotResetCustomerInfo() {
		return IsDonotResetCustomerInfo;
	}
	
	
	
	public void setIsDonotResetCustomerInfo(boolean IsDonotResetCustomerInfo) {
		this.IsDonotResetCustomerInfo = IsDonotResetCustomerInfo;
	}
	public int getCurrentMainMenu() {
		return currentMainMenu.get();
	}
	
	
	public void setCurrentMainMenu(int value) {
		currentMainMenu.set(value);
	}
	
	
	public IntegerProperty currentMainMenuProperty() {
		return currentMainMenu;
	}
	
	
	/**
	 * The getter returns this live map, so a caller's edits change shared state; the setter
	 * replaces the reference rather than copying entries.
	 */
	private HashMap<Integer, String> groupInfoHash = new HashMap<Integer, String>();
	
	
	public HashMap<Integer, String> getGroupInfoHash() {
		return groupInfoHash;
	}
	
	
	public void setGroupInfoHash(HashMap<Integer, String> groupInfoHash) {
		this.groupInfoHash = groupInfoHash;
	}
	
	
	//clears all diagnosis results and resets age and gender to their defaults
	public void resetAllResult(){

		Log.e(TAG, "resetAllResult");
		
		// The properties are written directly rather than through their setters, so
		// updateDiagnosisValue does not run after each one; isDiagnosised is cleared explicitly
		// below instead. Listeners on each property still fire once per change.
		hydrationResultValue.setValue(0);
		elasticityResultValue.setValue(0);
		poreResultValue.setValue(0);
		sebumUResultValue.setValue(0);
		sebumTResultValue.setValue(0);
		melaninResultValue.setValue(0);
		acneResultValue.setValue(0);
		wrinkleResultValue.setValue(0);
		hemoglobinResultValue.setValue(0);
		questionIsDiag.setValue(false);
		
		// Same defaults that getInstance applies when it creates the instance.
		userAgeValue.setValue(10);
		userGender.setValue("gender_female");
		isDiagnosised.setValue(false);
		isQuestionOpenProp.setValue(false);
		
		// Only results and compare data are cleared; customer info, mode, diag type and stages
		// stay as they were.
		compareList = null;
	}
	
	
	public void setAppMode(AppMode mode){
		appMode = mode;
		
	}

	
	
	
	public AppMode getAppMode(){
		
		return appMode;
	}
	
	
	public void resetCustomerInfo(){
		
		currentCustomerInfo = null;
		Log.e(TAG, "reset customer info");
	}
	
	
	public int getSebumTResultValue() {
		return sebumTResultValue.get();
	}
	
	
	public void setSebumTResultValue(int value) {
		sebumTResultValue.set(value);
		updateDiagnosisValue();
	}
	
	
	public IntegerProperty sebumTResultValueProperty() {
		return sebumTResultValue;
	}
	
	
	public int getSebumUResultValue() {
		return sebumUResultValue.get();
	}
	
	
	public void setSebumUResultValue(int value) {
		sebumUResultValue.set(value);
		updateDiagnosisValue();
	}
	
	
	public IntegerProperty sebumUResultValueProperty() {
		return sebumUResultValue;
	}
	
	
	public double getHydrationResultValue() {
		return hydrationResultValue.get();
	}
	
	
	public void setHydrationResultValue(double value) {
		hydrationResultValue.set(value);
		updateDiagnosisValue();
	}
	
	
	public DoubleProperty hydrationResultValueProperty() {
		return hydrationResultValue;
	}
	
	
	public double getElasticityResultValue() {
		return elasticityResultValue.get();
	}
	
	
	public void setElasticityResultValue(double value) {
		elasticityResultValue.set(value);
		updateDiagnosisValue();
	}
	
	
	public DoubleProperty elasticityResultValueProperty() {
		return elasticityResultValue;
	}
	
	
	public boolean isQuestionIsDiag() {
		return questionIsDiag.get();
	}
	
	
	public void setQuestionIsDiag(boolean value) {
		questionIsDiag.set(value);
		updateDiagnosisValue();
	}
	
	
	public BooleanProperty questionIsDiagProperty() {
		return questionIsDiag;
	}
	
	
	public int getPoreResultValue() {
		return poreResultValue.get();
	}
	
	
	public void setPoreResultValue(int value) {
		poreResultValue.set(value);
		updateDiagnosisValue();
	}
	
	
	public IntegerProperty poreResultValueProperty() {
		return poreResultValue;
	}
	
	
	public boolean isIsDiagnosised() {
		return isDiagnosised.get();
	}
	
	
	public void setIsDiagnosised(boolean value) {
		isDiagnosised.set(value);
	}
	
	
	public BooleanProperty isDiagnosisedProperty() {
		return isDiagnosised;
	}
	
	
	public int getMelaninResultValue() {
		return melaninResultValue.get();
	}
	
	
	public void setMelaninResultValue(int value) {
		melaninResultValue.set(value);
		updateDiagnosisValue();
	}
	
	
	public IntegerProperty melaninResultValueProperty() {
		return melaninResultValue;
	}
	
	
	public int getAcneResultValue() {
		return acneResultValue.get();
	}
	
	
	public void setAcneResultValue(int value) {
		acneResultValue.set(value);
		updateDiagnosisValue();
	}
	
	
	public IntegerProperty acneResultValueProperty() {
		return acneResultValue;
	}
	
	
	public int getWrinkleResultValue() {
		return wrinkleResultValue.get();
	}
	
	
	public void setWrinkleResultValue(int value) {
		wrinkleResultValue.set(value);
		updateDiagnosisValue();
	}
	
	
	public IntegerProperty wrinkleResultValueProperty() {
		return wrinkleResultValue;
	}
	
	
	public int getHemoglobinResultValue() {
		return hemoglobinResultValue.get();
	}
	
	
	public void setHemoglobinResultValue(int value) {
		hemoglobinResultValue.set(value);
		updateDiagnosisValue();
	}
	
	
	public IntegerProperty hemoglobinResultValueProperty() {
		return hemoglobinResultValue;
	}
	
	
	/**
	 * Returns the singleton instance.
	 * 
	 * @return the shared instance
	 */
	public static SharedData getInstance() {
		if (mInstance == null) {

			mInstance = new SharedData();
			// These defaults are applied only on the first call, when the instance is created, so
			// later calls never overwrite an age or gender the user has set.
			userAgeValue.setValue(10);
			userGender.setValue("gender_female");
			
		}
		
		return mInstance;
	}
	
	
	/**
	 * Set the stage which is displayed (main stage of the program)
	 * 
	 * @param stage the main stage
	 */
	public void setStage(Stage stage) {
		mStage = stage;
	}
	
	
	/**
	 * Returns the main stage of the program
	 * 
	 * @return the main stage
	 */
	public Stage getStage() {
		return mStage;
	}
	
	
	/**
	 * Set the child window stage which is displayed
	 * 
	 * @param stage the child window stage
	 */
	public void setSubStage(Stage stage) {
		mSubStage = stage;
		
		// The timeline is stopped only when the child stage is cleared. Setting it to null
		// afterwards means a later null stage does not stop it a second time.
		if(stage == null && resultTimeLine != null){//stop the result timeline once the sub stage is gone
			resultTimeLine.stop();
			resultTimeLine = null;
		}
	}
	
	
	/**
	 * Returns the child window stage
	 * 
	 * @return the child window stage
	 */
	public Stage getSubStage() {
		return mSubStage;
	}
	
	
	public String getCurrentMode() {
		return currentMode.get();
	}
	
	
	public void setCurrentMode(String value) {
		currentMode.set(value);
		
		// Any mode change stops a visible camera preview, even when the new mode equals the old
		// one.
		if(CameraData.getInstance().isPreviewVisible()){
			CameraData.getInstance().stopPreview();
		}
	}
	
	
	public StringProperty currentModeProperty() {
		return currentMode;
	}
	
	
	public String getUserGender() {
		return userGender.get();
	}
	
	
	public void setUserGender(String value) {
		userGender.set(value);
	}
	
	
	public StringProperty userGenderProperty() {
		return userGender;
	}
	
	
	public int getAgeValue() {
		return userAgeValue.get();
	}
	
	
	public void setAgeValue(int value) {
		Log.e(TAG, "setAgeValue:" + value);
		userAgeValue.set(value);
		
	}
	
	
	public IntegerProperty ageValueProperty() {
		return userAgeValue;
	}
	
	
	public ResourceBundle getResourceBundle(){
		ResourceBundle langBundle;
		
		// The default locale is read on each call, so a locale change takes effect on the next
		// call; ResourceBundle.getBundle caches loaded bundles and throws MissingResourceException
		// if no "ui/language" bundle is found.
		langBundle = ResourceBundle.getBundle("ui/language", Locale.getDefault());
		return langBundle;
	}


	public CustomerInfo getCurrentCustomerInfo() {
		return currentCustomerInfo;
	}


	public void setCurrentCustomerInfo(CustomerInfo currentCustomerInfo) {
		this.currentCustomerInfo = currentCustomerInfo;
		Log.e(TAG, "setCurrentCustomerInfo");
	}
	
	
	public void saveDiagInfoToDB(){
		currentCustomerInfo.getId();
	}


	public SkinDiagnosisInfo getCurrentSkinDiagInfo() {
		return currentSkinDiagInfo;
	}


	public void setCurrentSkinDiagInfo(SkinDiagnosisInfo currentDiagInfo) {
		currentSkinDiagInfo = currentDiagInfo;
	}


	public void setResultTimeLine(Timeline timeLine) {
		resultTimeLine = timeLine;
	}


	public Timeline getResultTimeLine() {
		return resultTimeLine;
	}


	/**
	 * @param controller the mRecommendController to set
	 */
	public void setRecommendedProductController(RecommendedProductLayoutController controller) {
		mRecommendController = controller;
	}


	/**
	 * @return the mRecommendController
	 */
	public RecommendedProductLayoutController getRecommendController() {
		return mRecommendController;
	}


	/**
	 * @param controller the mPreviewDlgController to set
	 */
	public void setPreviewDlgController(PreviewDialogLayoutController controller) {
		mPreviewDlgController = controller;
	}


	/**
	 * @return the mPreviewDlgController
	 */
	public PreviewDialogLayoutController getPreviewDlgController() {
		return mPreviewDlgController;
	}


	/**
	 * @param controller the mWebcamController to set
	 */
	public void setWebcamController(WebcamPreviewLayoutController controller) {
		mWebcamController = controller;
	}


	/**
	 * @return the mWebcamController
	 */
	public WebcamPreviewLayoutController getWebcamController() {
		return mWebcamController;
	}


	/**
	 * @param controller the mMainMenuController to set
	 */
	public void setMainMenuController(MainMenuLayoutController controller) {
		mMainMenuController = controller;
	}


	/**
	 * @return the mMainMenuController
	 */
	public MainMenuLayoutController getMainMenuController() {
		return mMainMenuController;
	}


	/**
	 * @param menu the contextMenu to set
	 */
	public void setContextMenu(ContextMenu menu) {
		// Assigned to the static field, so every SharedData object sees the same menu.
		SharedData.contextMenu = menu;
	}


	/**
	 * @return the contextMenu
	 */
	public ContextMenu getContextMenu() {
		return contextMenu;
	}


	public void setCurrentDiagType(int diagType) {
		cuurentDiagType = diagType;
	}
	
	public int getCurrentDiagType(){
		return cuurentDiagType;
	}


	/**
	 * @param scene the mainMenuScene to set
	 */
	public void setMainMenuScene(Scene scene) {
		this.mainMenuScene = scene;
	}


	/**
	 * @return the mainMenuScene
	 */
	public Scene getMainMenuScene() {
		return mainMenuScene;
	}
	
	
	public boolean isDiagnosisedWithoutQuestion(){
		// Returns true as soon as any of the nine measured results is non-zero; unlike
		// updateDiagnosisValue it ignores questionIsDiag and the diag type. Example: hydration 0.0
		// and pore 2 gives true, and all nine at 0 gives false.
		if(getHydrationResultValue() == 0 && getElasticityResultValue() == 0 && getSebumUResultValue() == 0 && getSebumTResultValue() == 0
				&& getPoreResultValue() == 0 && getMelaninResultValue() == 0 && getAcneResultValue() == 0 && getWrinkleResultValue() == 0
			&& getHemoglobinResultValue() == 0){
			return false;
		}
		else
			return true;
	}
	
	private void updateDiagnosisValue(){
		// In Java the else belongs to the inner if. So for SKIN_TYPE the flag becomes false when
		// all nine results are zero and questionIsDiag is false, and true otherwise; for any other
		// diag type isDiagnosised is left unchanged. Example: SKIN_TYPE, every result 0, then
		// setPoreResultValue(3) sets the flag to true; a later setPoreResultValue(0) with
		// questionIsDiag false sets it back to false.
		if(cuurentDiagType == SKIN_TYPE)
			if(getHydrationResultValue() == 0 && getElasticityResultValue() == 0 && getSebumUResultValue() == 0 && getSebumTResultValue() == 0
					&& getPoreResultValue() == 0 && getMelaninResultValue() == 0 && getAcneResultValue() == 0 && getWrinkleResultValue() == 0
				&& getHemoglobinResultValue() == 0 && isQuestionIsDiag() == false){
				// setIsDiagnosised can also be called directly, but the next result setter
				// recomputes the flag and may overwrite that value.
				setIsDiagnosised(false);
			}
		else
			setIsDiagnosised(true);
	}


	/**
	 * @param compareList the compareList to set
	 */
	public void setCompareList(ArrayList<Object> compareList) {
		// The list is stored by reference, not copied, so later changes by the caller are seen
		// here.
		this.compareList = compareList;
	}


	/**
	 * @return the compareList
	 */
	public ArrayList<Object> getCompareList() {
		return compareList;
	}


	/**
	 * Returns the static value, which is shared by every SharedData object.
	 */
	public int getSkinType() {
		return mSkinType;
	}


	public void setSkinType(int skinType) {
		SharedData.mSkinType = skinType;
	}


	public Color getColorFilter() {
		return colorFilter;
	}


	public void setColorFilter(Color colorFilter) {
		this.colorFilter = colorFilter;
	}
	
	/**
	 * Static, like the age and gender properties, so every instance reports the same connection
	 * state; it starts false.
	 */
	public boolean isConnectInsuitableDevice() {
		return connectInsuitableDevice.get();
	}
	
	public void setConnectInsuitableDevice(boolean value) {
		connectInsuitableDevice.set(value);
	}
	
	public BooleanProperty connectInsuitableDeviceProperty() {
		return connectInsuitableDevice;
	}
	
}
