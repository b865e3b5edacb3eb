/*
 * Backs the general settings screen: it fills combo boxes for language, window size and camera
 * power-off time, builds diagnosis-mode checkboxes and home-image tiles, and runs database
 * import/export and Wi-Fi access-point scanning. Export, import and the AP-list download run as
 * JavaFX Tasks on new threads, while their state listeners and Platform.runLater blocks update the
 * UI on the FX thread. One CameraListener created in setListener feeds connection changes, scan
 * completion, current-AP info and the camera's power-off interval back into this controller. The
 * power-off combo listener sends each new selection to the camera, so every programmatic selection
 * change detaches it first. progressController and progressDialogStage are shared by import and
 * export, and each new run replaces them.
 */
package ui.controller;

import callback.OnConnectionListener;
import callback.OnYesNoClickListener;

import com.talvatia.lite.base.CONNECTION_STATE;

import database.DBUtils;
import database.ExportTask;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.HPos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;
import javafx.util.Duration;

import org.json.JSONArray;

import ui.AramLite;
import ui.CameraData;
import ui.CameraListener;
import ui.Define;
import ui.SharedData;

import util.Log;
import util.SerialUtil;
import util.SettingUtil;
import util.TextUtils;
import util.Utils;

public class GeneralSettingLayoutController implements Initializable {

    private static final String TAG = GeneralSettingLayoutController.class.getSimpleName();
    /**
     * Resolved once when the controller is built; showWifiManualStage adds this sheet or
     * hairThemeUrl to the manual Wi-Fi scene, depending on the current diagnosis type.
     */
    private String skinThemeUrl = AramLite.class.getResource("fxml/css/skin1.css").toExternalForm();
    private String hairThemeUrl = AramLite.class.getResource("fxml/css/hair.css").toExternalForm();

    @FXML
    private ComboBox<String> languageComboBtn;

    @FXML
    private Label customerDBDesc;
    /**
     * These four values are the positions of the entries added in initScreenSizeCombo, and the
     * same integers are stored under "setting_screen_size". Reordering the list without changing
     * them would make both the saved setting and the per-cell size check point at the wrong entry.
     */
    public static final int SCREEN_SIZE_1024_768 = 0;
    public static final int SCREEN_SIZE_1280_720 = 1;
    public static final int SCREEN_SIZE_640_480 = 2;
    public static final int SCREEN_SIZE_FULL = 3;
    /**
     * The ordinal of each constant is used as a combo index; with a single constant, ordinal 0
     * selects the only language entry.
     */
    public enum LanguageOrder {
        LAN_CHINESE_SIMPLIFIED_INDEX
    }

    @FXML
    private Label screentSizeDesc;

    @FXML
    private ComboBox<String> screenSizeComboBtn;

    /**
     * Raw list of the screen size labels; ScreenSizeComboBoxCell maps a cell's text back to its
     * SCREEN_SIZE_ constant through indexOf on this list.
     */
    private ObservableList observableScreenSizeList = FXCollections.observableArrayList();

    /**
     * Set by whichever of runImport or runExport ran last, so the export state listener closes the
     * popup belonging to the most recent run.
     */
    private BarProgressPopupController progressController;
    private Stage progressDialogStage;

    @FXML
    private VBox apListContainer;

    /**
     * When true, the next Wi-Fi connection event clears it and starts an AP scan; it is read and
     * reset only in onConnection.
     */
    private boolean isScanRequest = false;

    /**
     * SSID reported by the camera as currently joined, or null after an info error;
     * refreshApListView compares each scanned SSID with it to mark the connected entry.
     */
    private String connectApSSID;

    @FXML
    private ComboBox<PowerOffTimerEnum> powerTimerComboBtn;

    @FXML
    private Label customerDBDesc1;

    @FXML
    private VBox skinContainer;

    @FXML
    private TilePane homeImageTilePane;

    @FXML
    private VBox sleepTimerContainer;
    @FXML
    private VBox menuContainer;

    /**
     * Power-off choices with their interval in minutes; 0 means the camera never powers off. The
     * declaration order matches the indices powerComboListener maps to minutes.
     */
    private enum PowerOffTimerEnum {
        TWENTY_MIN(20), //20 minutes
        ONE_HOUR(60),
        TWO_HOURS(120),
        ALWAYS_ON(0); //0: Always On

        private int interval;

        private PowerOffTimerEnum(int interval) {
            this.interval = interval;
        }

        public int getInterval() {
            return interval;
        }

        /**
         * Builds the localized label from the interval: 20 gives "20 " plus the Minutes string, 60
         * and 120 give the fixed numbers 1 and 2 with Hour or Hours, and any other value,
         * including 0, gives the AlwaysOn string.
         */
        public String getDisplayName() {
            ResourceBundle res = SharedData.getInstance().getResourceBundle();
            String displayStr = null;
            if (interval == 20) {
                displayStr = String.valueOf(interval) + " " + res.getString("Minutes");
            } else if (interval == 60) {
                displayStr =  String.valueOf(1) + " " + res.getString("Hour");
            }  else if (interval == 120) {
                displayStr = String.valueOf(2) + " " + res.getString("Hours");
            }  else {
                displayStr = res.getString("AlwaysOn");
            }
            return displayStr;
        }

        /**
         * The default ComboBox button cell shows an item's toString, so this makes the closed
         * combo display the same localized text as the list cells.
         */
        @Override
        public String toString() {
            return getDisplayName();
        }

    }
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The combos are set up before setListener, and setListener runs before getPowerTimerInfo,
        // so the camera's reply to the power-off request reaches this controller's listener.
        initLanguageCombo();
        initScreenSizeCombo();
        initDiagModeBtns();

        Log.e("TAG", "customer font:" + customerDBDesc1.getFont().toString());
        Log.e("TAG", "customer font:" + customerDBDesc1.fontProperty().toString());

        setListener();
        
        // The last connected serial decides which home-image tiles may be added; an empty serial,
        // meaning no camera has been recorded, enables all of them.
        String lastSerial = (String) SettingUtil.getSettingData("setting_last_connected_serial", "");
        boolean isSkinAdded = false;
        boolean isHair2Added = false;
        boolean isHair3Added = false;
        if (lastSerial.isEmpty()) {
            isSkinAdded = true;
            isHair2Added = true;
            isHair3Added = true;
        } else {
            // the fourth character of the serial encodes the lens
            char lensCode = lastSerial.charAt(3);
            // A non-empty serial must be at least four characters long, or charAt(3) throws. Lens
            // types 0 to 3 each select their own set of flags, and any other value enables all
            // three, as an empty serial does.
            int lensType = SerialUtil.getLensType(lensCode);
            if (lensType == 0) {
                isSkinAdded = true;
            } else if (lensType == 1) {
                isHair2Added = true;
            } else if (lensType == 3) {
                isHair2Added = true;
                isHair3Added = true;
            } else if (lensType == 2) {
                isHair3Added = true;
            } else {
                isSkinAdded = true;
                isHair2Added = true;
                isHair3Added = true;
            }
        }
        // Only in SOLUTIONIST mode is the power-off combo filled and synced with the camera; in
        // the other mode the sleep-timer section is removed from the menu, so that combo is never
        // populated there.
        if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
            initPowerCombo();
            getPowerTimerInfo();
            if (isSkinAdded) {
                addHomeImageTileItem(rb.getString("Skin"), 1);
            } 
        } else {
            if (isSkinAdded) {
                addHomeImageTileItem(rb.getString("Skin"), 1);
            } 
            menuContainer.getChildren().remove(sleepTimerContainer);
        }
    }
    
    /**
     * When the camera is connected over Wi-Fi or USB, this only sends a request; the answer
     * arrives later through onGetPowerOffInterval and is applied by refreshPowerOffCombo.
     * Otherwise the combo shows the first entry without contacting the camera.
     */
    private void getPowerTimerInfo() {
        CONNECTION_STATE cameraState = CameraData.getInstance().getCameraInstance().getConnectionState();
        if (cameraState == CONNECTION_STATE.CONNECTION_STATE_WIFI ||
                cameraState == CONNECTION_STATE.CONNECTION_STATE_USB) {
            CameraData.getInstance().getCameraInstance().getPowerOffTimer();
        } else {
            // On a fresh combo the index goes from -1 to 0. The listener is detached meanwhile so
            // nothing is sent to the camera while it is not connected.
            powerTimerComboBtn.getSelectionModel().selectedIndexProperty().removeListener(powerComboListener);
            powerTimerComboBtn.getSelectionModel().select(0);
            powerTimerComboBtn.getSelectionModel().selectedIndexProperty().addListener(powerComboListener);
        }
    }
    
    private void initPowerCombo() {
        // The combo's disabled state is bound to the main scene's Wi-Fi button, so disableWifiBtn
        // also enables or disables this combo. If the lookup finds no such node, the combo stays
        // independently enabled.
        Label wifiBtn = (Label) SharedData.getInstance().getStage().getScene().lookup("#wifiBtn");
        if (wifiBtn != null) {
            powerTimerComboBtn.disableProperty().bind(wifiBtn.disableProperty());
        }
        // The order of this list must match the index mapping in powerComboListener: index 0 is 20
        // minutes, 1 is 60, 2 is 120 and 3 is always-on.
        List<PowerOffTimerEnum> values = Arrays.asList(
                PowerOffTimerEnum.TWENTY_MIN, PowerOffTimerEnum.ONE_HOUR, PowerOffTimerEnum.TWO_HOURS, PowerOffTimerEnum.ALWAYS_ON);
        powerTimerComboBtn.setCellFactory(powerTimerComboCellFactory);
        powerTimerComboBtn.setItems(FXCollections.observableList(values));
        powerTimerComboBtn.getSelectionModel().selectedIndexProperty().addListener(powerComboListener);
    }
    
    /**
     * Translates a selected index into minutes and sends it to the camera: for example index 2
     * sends 120. Any index other than 0 to 2, including 3 and the -1 of a cleared selection, sends
     * 0, which is always-on.
     */
    private ChangeListener<Number> powerComboListener = new ChangeListener<Number>() {

        @Override
        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            Log.e(TAG, "powerCombo change:" + newValue);
            if (newValue.intValue() == 0) {
                CameraData.getInstance().getCameraInstance().setPowerOffTimer(20);
            } else if (newValue.intValue() == 1) {
                CameraData.getInstance().getCameraInstance().setPowerOffTimer(60);
            } else if (newValue.intValue() == 2) {
                CameraData.getInstance().getCameraInstance().setPowerOffTimer(120);
            } else {
                CameraData.getInstance().getCameraInstance().setPowerOffTimer(0);
            }
        }
    };
    
    private Callback<ListView<PowerOffTimerEnum>, ListCell<PowerOffTimerEnum>> powerTimerComboCellFactory = new Callback<ListView<PowerOffTimerEnum>, ListCell<PowerOffTimerEnum>>() {
        @Override
        public ListCell<PowerOffTimerEnum> call(ListView<PowerOffTimerEnum> param) {
            return new PowerTimerComboBoxCell();
        }
    };
    
    /**
     * Each call loads a fresh combobox_item2.fxml and uses its container as the cell graphic.
     * Empty or null items clear the graphic so a reused cell does not keep an earlier entry's
     * label.
     */
    private class PowerTimerComboBoxCell extends ListCell<PowerOffTimerEnum> {

        @Override
        protected void updateItem(PowerOffTimerEnum item, boolean empty) {
            super.updateItem(item, empty);
            if (item != null && !empty) {
                FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/combobox_item2.fxml"));
                try {
                    Parent root = loader.load();
                    ComboboxItemController controller = loader.getController();
                    controller.setLabelText(item.getDisplayName());
                    setGraphic(controller.getItemContainer());
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                setGraphic(null);
            }
        }

    }
    
    /**
     * Runs only in SOLUTIONIST mode. Each mode in diagMode gets a checkbox bound to the
     * "setting_diagmode" key, tagged with the mode string that the checkbox controller works with.
     */
    private void initDiagModeBtns() {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        try {
            GridPane grid = new GridPane();
            
            String diagModeSettingValue = Utils.getSettingStringData("setting_diagmode");

            if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
                String[] diagMode = new String[]{
                    "skin"
                };
                String[] labelText = new String[]{
                    rb.getString("Skin")
                };

                // On first use the setting is empty, so every mode is written as a JSON array, for
                // example ["skin"], and every checkbox below starts checked.
                if (TextUtils.isEmpty(diagModeSettingValue)) {
                    ArrayList<String> list = new ArrayList<String>();
                    Collections.addAll(list, diagMode);
                    Utils.setSettingData("setting_diagmode", (new JSONArray(list).toString()));
                }

                for (int i = 0; i < diagMode.length; i++) {
                    ColumnConstraints column = new ColumnConstraints();
                    // Each column takes a third of the width; the second and third columns are
                    // centered and right-aligned, which matters only when diagMode has more than
                    // one entry.
                    column.setPercentWidth(33.3);
                    if (i == 1) column.halignmentProperty().set(HPos.CENTER);
                    else if (i == 2) column.halignmentProperty().set(HPos.RIGHT);
                    grid.getColumnConstraints().add(column);

                    FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/setting_checkbox.fxml"), SharedData.getInstance().getResourceBundle());
                    Node item = loader.load();
                    SettingCheckboxController controller = loader.getController();
                    controller.setTag(diagMode[i]);
                    controller.setSettingKey("setting_diagmode");
                    controller.setText(labelText[i]);
                    controller.setSelectErrorListener(selectErrorListener);
                    if (TextUtils.isEmpty(diagModeSettingValue)) {
                        controller.setChecked(true);
                    } else {
                        // A mode is checked when its tag appears anywhere in the stored string, as
                        // a substring test: stored ["skin"] contains "skin", so that box starts
                        // checked.
                        controller.setChecked(diagModeSettingValue.contains(diagMode[i]));
                    }
                    grid.add(item, i, 0);
                }
            }
        } catch (IOException ex) {
            Logger.getLogger(GeneralSettingLayoutController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Given to each diagnosis checkbox; when the checkbox controller reports that no mode is left
     * selected, a warning dialog with the SelectMenuWarning text is shown.
     */
    private SettingCheckboxController.SelectErrorListener selectErrorListener = new SettingCheckboxController.SelectErrorListener() {
        @Override
        public void onNoneSelected() {
            ResourceBundle rb = SharedData.getInstance().getResourceBundle();
            Utils.showMessageDialog(rb.getString("SelectMenuWarning"));
        }
    };
    
    /**
     * Only one language entry exists, and it is preselected before the listener is attached, so
     * this initial selection does not trigger a save or the restart prompt.
     */
    private void initLanguageCombo() {
        ResourceBundle bundle = SharedData.getInstance().getResourceBundle();
        List<String> values = Arrays.asList(
                bundle.getString("SimplifiedChinese")
        );
        languageComboBtn.setCellFactory(languageComboCellFactory);
        languageComboBtn.setItems(FXCollections.observableList(values));
        languageComboBtn.getSelectionModel().select(LanguageOrder.LAN_CHINESE_SIMPLIFIED_INDEX.ordinal());
        languageComboBtn.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // Any later selection change stores "zh_HK" as the language and clears
                // "setting_algo_analysis" before asking the user to restart.
                Utils.setSettingData("setting_language", "zh_HK");
                
                Utils.setSettingData("setting_algo_analysis", false);
                
                Utils.showYesNoDialog(SharedData.getInstance().getResourceBundle().getString("ChangeLanguageMessage"),
                        SharedData.getInstance().getResourceBundle().getString("OK"),
                        SharedData.getInstance().getResourceBundle().getString("Cancel"),
                        new OnYesNoClickListener() {
                    @Override
                    public void onYesClicked() {
                        // Confirming ends the whole process, so the stored language takes effect
                        // at the next start; Cancel leaves the settings saved but keeps the
                        // current session.
                        System.exit(0);
                    }

                    @Override
                    public void onNoClicked() {

                    }
                });
            }
        });
    }
    
    /**
     * Compares against the default screen's current display mode with strict less-than on both
     * axes. On a 1280x720 display, 1280x720 is rejected because the width is not smaller, while
     * 1024x768 is rejected because 768 is not smaller than 720.
     */
    private boolean isAvailableSize(int width, int height) {
        GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        int displayWidth = gd.getDisplayMode().getWidth();
        int displayHeight = gd.getDisplayMode().getHeight();
        if (width < displayWidth && height < displayHeight) {
            return true;
        } else {
            return false;
        }
    }
    
    private void initScreenSizeCombo() {
        ResourceBundle bundle = SharedData.getInstance().getResourceBundle();
        observableScreenSizeList.addAll(
            "1024 * 768",
            "1280 * 720",
            "640 * 480",
            bundle.getString("FullScreen")
        );
        
        screenSizeComboBtn.setCellFactory(screenSizeComboCellFactory);
        screenSizeComboBtn.setItems(FXCollections.observableList(observableScreenSizeList));
        // The stored index is selected before the listener is added, so restoring it neither
        // rechecks the size nor writes the setting back. A missing setting falls back to 1024x768.
        screenSizeComboBtn.getSelectionModel().select(Utils.getSettingIntData("setting_screen_size", SCREEN_SIZE_1024_768));
        screenSizeComboBtn.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                boolean isEnable = true;
                // Full screen, index 3, is never checked and is always accepted. The three
                // windowed sizes must fit strictly inside the display.
                if (newValue.intValue() == SCREEN_SIZE_1280_720) {
                    isEnable = isAvailableSize(1280, 720);
                } else if (newValue.intValue() == SCREEN_SIZE_1024_768) {
                    isEnable = isAvailableSize(1024, 768);
                } else if (newValue.intValue() == SCREEN_SIZE_640_480) {
                    isEnable = isAvailableSize(640, 480);
                }

                if (!isEnable) {
                    // Reselecting the old index fires this listener again with the old value; if
                    // that value passes the check it is stored again, and the rejected size is
                    // never saved.
                    screenSizeComboBtn.getSelectionModel().select(oldValue.intValue());
                    return;
                }
                
                Utils.setSettingData("setting_screen_size", newValue.intValue());
            }
        });
    }
    
    /**
     * Combo cell factories create one new cell per request; each cell class loads the shared
     * combobox_item2.fxml item layout.
     */
    private Callback<ListView<String>, ListCell<String>> languageComboCellFactory = new Callback<ListView<String>, ListCell<String>>() {

        @Override
        public ListCell<String> call(ListView<String> param) {

            return new LanguageComboBoxCell();
        }
    };
    
    private Callback<ListView<String>, ListCell<String>> screenSizeComboCellFactory = new Callback<ListView<String>, ListCell<String>>() {

        @Override
        public ListCell<String> call(ListView<String> param) {

            return new ScreenSizeComboBoxCell();
        }
    };

    /**
     * Exceptions from the file chooser, the database check or the task setup are printed here and
     * stop the import without a dialog.
     */
    @FXML
    private void importBtnClicked(ActionEvent event) {
        try {
            importDatabase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @FXML
    private void exportBtnClicked(ActionEvent event) {
        try {
            exportDatabase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens a save dialog in the document directory, creating that directory if needed, with a
     * default file name that depends on the app mode. When the user picks a file, an ExportTask is
     * started on a new thread and runExport shows its progress popup.
     */
    private void exportDatabase() throws Exception {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(rb.getString("ExportDatabase"));
        File dir = new File(Define.getInstance().getDocumentDirPath());
        if (!dir.exists())
            dir.mkdirs();
        fileChooser.setInitialDirectory(dir);
        if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
            fileChooser.setInitialFileName("skin_tester.db");
        } else {
            fileChooser.setInitialFileName("wizard.db");
        }
        
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Database", "*.db"));
        Stage stage = SharedData.getInstance().getStage();
        File saveFile = fileChooser.showSaveDialog(stage);
        if (saveFile != null) {
            Log.e(TAG, "saveFile name:" + saveFile.getName());
            final ExportTask exportTask = new ExportTask(saveFile);
            Thread t = new Thread(exportTask);
            t.start();
            // runExport only queues the popup creation with Platform.runLater, so the popup is
            // built after this method returns and after the task thread has already started.
            runExport(t, exportTask);
            // Task state changes are delivered on the FX thread. Each terminal state sets finish
            // to true, which the popup's close property is bound to, and closes the popup
            // directly.
            exportTask.stateProperty().addListener(new ChangeListener<Worker.State>() {
                @Override
                public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                    Log.e(TAG, "newValue:" + newValue);
                    if (newValue == Worker.State.RUNNING) {
                        exportTask.finishProperty().setValue(false);
                    } else if(newValue == Worker.State.CANCELLED || newValue == Worker.State.FAILED || newValue == Worker.State.SUCCEEDED ){
                        exportTask.finishProperty().setValue(true);
                        progressController.closeStage();
                    }
                    
                    if (newValue == Worker.State.SUCCEEDED) {
                        // The task's value decides the message: null means the export wrote data
                        // and the completion message is shown; any non-null value means nothing
                        // was exported. FAILED shows no dialog.
                        if (exportTask.getValue() == null) {
                            Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("ExportCompleteMessage"));
                        } else {
                            Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("EmptyExportData"));
                        }

                    } else if(newValue == Worker.State.CANCELLED) {
                        Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("CanceledExport"));
                    }
                }
            });
        }
    }

    /**
     * Same chooser flow as exportDatabase, but opening an existing file. DBUtils must confirm that
     * the chosen file is a database it accepts; otherwise the DoesntMatchDB message is shown and
     * nothing is imported.
     */
    private void importDatabase() throws SQLException, IOException {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(rb.getString("ImportDatabase"));
        File dir = new File(Define.getInstance().getDocumentDirPath());
        if (!dir.exists())
            dir.mkdirs();
        fileChooser.setInitialDirectory(dir);
        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Database", "*.db"));
        Stage stage = SharedData.getInstance().getStage();
        File openFile = fileChooser.showOpenDialog(stage);
        if (openFile != null) {
            DBUtils dbUtils = new DBUtils();
            boolean ret = dbUtils.isAmwayDB(openFile.getAbsolutePath());
            if (!ret) {
                Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("DoesntMatchDB"));
                return;
            }
            final ImportTask importTask = new ImportTask(openFile.getAbsolutePath());
            Thread t = new Thread(importTask);
            t.start();
            // The popup is created later on the FX thread by runImport; its close property follows
            // importTask's finish flag, which this listener sets.
            runImport(t, importTask);
            importTask.stateProperty().addListener(new ChangeListener<Worker.State>() {
                @Override
                public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                    if (newValue == Worker.State.RUNNING) {
                        importTask.finishProperty().setValue(false);
                    } else if(newValue == Worker.State.CANCELLED || newValue == Worker.State.FAILED || newValue == Worker.State.SUCCEEDED ){
                        importTask.finishProperty().setValue(true);
                    }

                    if (newValue == Worker.State.SUCCEEDED) {
                        Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("ImportCompleteMessage"));
                    }
                }
            });
        }
    }
    
    /**
     * Builds the import progress popup on the FX thread and binds it to the task: the bar follows
     * progress, the first label the task title (setMessage1), the second the task message
     * (setMessage2). The cancel button is hidden, so an import cannot be cancelled from the popup.
     */
    private void runImport(Thread t, ImportTask task) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // A popup left from an earlier run is closed first; if it is still showing after
                // close(), no new popup is created for this run.
                if (progressDialogStage != null) {
                    progressDialogStage.close();
                    if (progressDialogStage.isShowing()) return;
                    progressDialogStage = null;
                }
                try {
                    FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/bar_progress_popup.fxml"),
                            SharedData.getInstance().getResourceBundle());
                    Parent root = loader.load();
                    progressController = (BarProgressPopupController) loader.getController();
                    progressDialogStage = new Stage();
                    progressDialogStage.setScene(new Scene(root));
                    progressDialogStage.setResizable(false);
                    progressDialogStage.initModality(Modality.APPLICATION_MODAL);
                    progressDialogStage.initStyle(StageStyle.UNDECORATED);
                    // The stage is shown before it is positioned because its width and height are
                    // only known once it is displayed. It is centered on the main stage: with the
                    // main window at x=100 and width 1024 and a popup 400 wide, x = 100 + 512 -
                    // 200 = 412.
                    progressDialogStage.show();

                    double xPos = SharedData.getInstance().getStage().getX() + SharedData.getInstance().getStage().getWidth() / 2 - progressDialogStage.getWidth() / 2;
                    double yPos = SharedData.getInstance().getStage().getY() + SharedData.getInstance().getStage().getHeight() / 2 - progressDialogStage.getHeight() / 2;
                    progressDialogStage.setX(xPos);
                    progressDialogStage.setY(yPos);
                    progressController.closeProperty().setValue(false);
                    progressController.setThread(t);
                    progressController.setTitle(SharedData.getInstance().getResourceBundle().getString("ImportMessage"));
                    // Binding these properties ties the popup's labels and bar to the task for its
                    // whole life; onProgressComplete unbinds only the close property, which it
                    // must do before that property can be changed directly.
                    progressController.getProgressBar().progressProperty().bind(task.progressProperty());
                    progressController.getMessageLabel2().textProperty().bind(task.messageProperty());
                    progressController.getMessageLabel1().textProperty().bind(task.titleProperty());
                    progressController.closeProperty().bind(task.finishProperty());
                    progressController.setCancelBtnVisible(false);
                    progressController.setCompleteListener(new BarProgressPopupController.ProgressListener() {
                        @Override
                        public void onProgressComplete() {
                            progressController.closeProperty().unbind();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Scanning needs a live link: over Wi-Fi or USB the scan starts, in any other state the
     * disconnect dialog is shown instead.
     */
    @FXML
    private void onScanBtnClicked(ActionEvent event) {
        CONNECTION_STATE cameraState = CameraData.getInstance().getCameraInstance().getConnectionState();
        if (cameraState == CONNECTION_STATE.CONNECTION_STATE_WIFI ||
                cameraState == CONNECTION_STATE.CONNECTION_STATE_USB) {
            runScanAp();
        } else {
            Utils.showDisconnectDialog();
        }
    }
    
    /**
     * On the FX thread it shows the busy dialog, restarts the 10-second timeout, then asks the
     * camera for its current AP and a scan. The replies arrive through onGetApInfo and
     * onApScanComplete, and the latter stops the timeout.
     */
    private void runScanAp() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Utils.showProgressDialog();
                // One cycle means the timeout fires at most once per play(); calling play() again
                // on a stopped timeline starts a fresh 10-second count.
                progressTimeoutWorker.setCycleCount(1);
                progressTimeoutWorker.play();
                CameraData.getInstance().getCameraInstance().requestCurrentApInfo();
                CameraData.getInstance().getCameraInstance().requestApScan();
            }
        });
    }
    
    /**
     * Fires if no scan result stops it within 10 seconds: hides the busy dialog and shows the
     * Retry message. onApScanComplete, the disconnect handler and the connection-close callbacks
     * all call stop() to cancel it.
     */
    Timeline progressTimeoutWorker = new Timeline(
            new KeyFrame(Duration.seconds(10), new EventHandler<ActionEvent>() {

        @Override
        public void handle(ActionEvent event) {
            Utils.hideProgressDialog();
            Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("Retry"));
        }
    }));
    
    /**
     * Opens the manual Wi-Fi entry form as an application-modal utility window centered on the
     * main stage, as runImport does for its popup. When that form reports its connection closed,
     * the AP list is cleared and any pending scan timeout and busy dialog are ended.
     */
    private void showWifiManualStage() {
        try {
                FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/wifi_combo_manual_layout.fxml"),
                        SharedData.getInstance().getResourceBundle());
            Parent root = loader.load();
            WifiComboManualLayoutController controller = loader.getController();
            controller.setOnConnectionListener(new OnConnectionListener() {
                @Override
                public void onConnectionClose() {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            apListContainer.getChildren().clear();
                            progressTimeoutWorker.stop();
                            Utils.hideProgressDialog();
                        }
                    });
                }
            });
            Stage stage = new Stage();
            Scene scene = new Scene(root);
            // The skin stylesheet is used only for SKIN_TYPE; every other diagnosis type gets the
            // hair stylesheet.
            if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
                scene.getStylesheets().add(skinThemeUrl);
            } else {
                scene.getStylesheets().add(hairThemeUrl);
            }
            stage.setScene(scene);
            stage.setResizable(false);
            stage.initStyle(StageStyle.UTILITY);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.show();
            double xPos = SharedData.getInstance().getStage().getX() + SharedData.getInstance().getStage().getWidth() / 2 - stage.getWidth() / 2;
            double yPos = SharedData.getInstance().getStage().getY() + SharedData.getInstance().getStage().getHeight() / 2 - stage.getHeight() / 2;
            stage.setX(xPos);
            stage.setY(yPos);
        }catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    @FXML
    private void onAddBtnClicked(ActionEvent event) {
        showWifiManualStage();
    }

    /**
     * Carries an import on a background thread. DBUtils.importDatabase receives the task itself
     * and reports through setMessage1, setMessage2 and setProgress, which forward to Task's update
     * methods so the bound popup labels and bar change on the FX thread.
     */
    public class ImportTask extends Task<Boolean> {
        String filePath;
        /**
         * Separate from the Task's own state: set by the state listener in importDatabase and
         * bound to the popup's close property, so it marks when the popup should close.
         */
        private final BooleanProperty finish = new SimpleBooleanProperty();

        public ImportTask(String filePath) {
            this.filePath = filePath;
        }

        @Override
        protected Boolean call() {
            try {
                DBUtils dbUtils = new DBUtils();
                // An SQLException is wrapped and rethrown so the task ends as FAILED instead of
                // SUCCEEDED; other runtime exceptions also end it as FAILED.
                dbUtils.importDatabase(filePath, this);
            } catch (SQLException ex) {
                ex.printStackTrace();
                throw new RuntimeException(ex);
            }
            // An SQLException is rethrown above, so the task then ends as FAILED.
            return true;
        }

        public void setMessage1(String message) {
            updateTitle(message);
        }

        public void setMessage2(String message) {
            updateMessage(message);
        }

        public void setProgress(long current, long total) {
            updateProgress(current, total);
        }

        public boolean isFinish() {
            return finish.get();
        }

        public void setFinish(boolean value) {
            finish.set(value);
        }

        public BooleanProperty finishProperty() {
            return finish;
        }

    }
    
    /**
     * Export counterpart of runImport with three differences: the popup title is bound to the
     * task's value, closing is blocked through setBlockClose, and onProgressComplete both unbinds
     * the close property and closes the stage itself.
     */
    private void runExport(Thread t, ExportTask task) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (progressDialogStage != null) {
                    progressDialogStage.close();
                    if (progressDialogStage.isShowing()) return;
                    progressDialogStage = null;
                }
                try {
                    FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/bar_progress_popup.fxml"),
                            SharedData.getInstance().getResourceBundle());
                    Parent root = loader.load();
                    progressController = (BarProgressPopupController) loader.getController();
                    progressDialogStage = new Stage();
                    progressDialogStage.setScene(new Scene(root));
                    progressDialogStage.setResizable(false);
                    progressDialogStage.initModality(Modality.APPLICATION_MODAL);
                    progressDialogStage.initStyle(StageStyle.UNDECORATED);
                    progressDialogStage.show();

                    double xPos = SharedData.getInstance().getStage().getX() + SharedData.getInstance().getStage().getWidth() / 2 - progressDialogStage.getWidth() / 2;
                    double yPos = SharedData.getInstance().getStage().getY() + SharedData.getInstance().getStage().getHeight() / 2 - progressDialogStage.getHeight() / 2;
                    progressDialogStage.setX(xPos);
                    progressDialogStage.setY(yPos);
                    progressController.closeProperty().setValue(false);
                    progressController.setThread(t);
                    progressController.getProgressBar().progressProperty().bind(task.progressProperty());
                    progressController.getMessageLabel2().textProperty().bind(task.messageProperty());
                    progressController.getMessageLabel1().textProperty().bind(task.titleProperty());
                    progressController.getTitle().textProperty().bind(task.valueProperty());
                    progressController.closeProperty().bind(task.finishProperty());
                    progressController.setBlockClose(true);
                    progressController.setCompleteListener(new BarProgressPopupController.ProgressListener() {
                        @Override
                        public void onProgressComplete() {
                            progressController.closeProperty().unbind();
                            progressController.closeStage();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    
    @FXML
    private void onScreenSizeClicked(ActionEvent event) {
    }
    
    private class LanguageComboBoxCell extends ListCell<String> {

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (item != null && !empty) {
                FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/combobox_item2.fxml"));
                try {
                    Parent root = loader.load();
                    ComboboxItemController controller = loader.getController();
                    controller.setLabelText(item);
                    setGraphic(controller.getItemContainer());
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                setGraphic(null);
            }
        }

    }
    
    private class ScreenSizeComboBoxCell extends ListCell<String> {

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (item != null && !empty) {
                FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/combobox_item2.fxml"));
                try {
                    Parent root = loader.load();
                    ComboboxItemController controller = loader.getController();
                    controller.setLabelText(item);
                    boolean isEnable = true;
                    if (observableScreenSizeList.indexOf(item) == SCREEN_SIZE_1280_720) {
                        isEnable = isAvailableSize(1280, 720);
                    } else if (observableScreenSizeList.indexOf(item) == SCREEN_SIZE_1024_768) {
                        isEnable = isAvailableSize(1024, 768);
                    } else if (observableScreenSizeList.indexOf(item) == SCREEN_SIZE_640_480) {
                        isEnable = isAvailableSize(640, 480);
                    }

                    controller.getItemContainer().disableProperty().setValue(!isEnable);

                    setGraphic(controller.getItemContainer());
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                setGraphic(null);
            }
        }

    }
    
    /**
     * Creates the camera callback object and hands it to CameraData. Callbacks that touch the UI
     * wrap their work in Platform.runLater or in helpers that do; onApScanComplete itself starts a
     * background download.
     */
    private void setListener() {
        CameraListener listener = new CameraListener() {
            @Override
            public boolean onConnection(final CONNECTION_STATE state) {
                Log.e(TAG, "onConnection:" + state);
                // On disconnect, all pending Wi-Fi work is torn down on the FX thread: the AP list
                // is emptied, the scan timeout stopped and the busy dialog hidden before the
                // disconnect dialog is shown.
                if (state == CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            apListContainer.getChildren().clear();
                            progressTimeoutWorker.stop();
                            Utils.hideProgressDialog();
                            Utils.showDisconnectDialog();
                            disableWifiBtn(true);
                            // After a disconnect the combo is reset to its first entry, with the
                            // listener detached so nothing is sent to the camera.
                            powerTimerComboBtn.getSelectionModel().selectedIndexProperty().removeListener(powerComboListener);
                            powerTimerComboBtn.getSelectionModel().select(0);
                            powerTimerComboBtn.getSelectionModel().selectedIndexProperty().addListener(powerComboListener);
                        }
                    });
                } else if (state == CONNECTION_STATE.CONNECTION_STATE_WIFI) {
                    // A deferred scan request runs once the Wi-Fi link is up and is cleared first,
                    // so a later reconnection does not scan again.
                    if (isScanRequest) {
                        isScanRequest = false;
                        runScanAp();
                    }
                    disableWifiBtn(false);
                    if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
                        // Each Wi-Fi (re)connection asks the camera for its current power-off
                        // interval so the combo shows the camera's value.
                        getPowerTimerInfo();
                    }
                }

                return true;
            }

            @Override
            public void onApScanComplete() {
                progressTimeoutWorker.stop();
                Utils.hideProgressDialog();
                // The AP list is fetched by a DownloadTask on a new thread. Its state listener is
                // attached before start(), so the SUCCEEDED transition cannot be missed.
                final DownloadTask downloadTask = new DownloadTask();
                Thread t = new Thread(downloadTask);
                downloadTask.stateProperty().addListener(new ChangeListener() {
                    @Override
                    public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                        Log.e(TAG, "newValue:" + newValue);
                        if (newValue == Worker.State.SUCCEEDED) {
                            // The download returns false when the connection or copy threw; in
                            // that case the failure message is shown.
                            boolean ret = (boolean) downloadTask.getValue();
                            if (!ret) {
                                Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("ConnectionFail"));
                            }
                            File in = new File(AP_LIST_FILE);
                            // This reader is opened only to log the platform's default encoding;
                            // the list itself is read below by Utils.readFileAsString.
                            try (InputStreamReader r = new InputStreamReader(new FileInputStream(in))) {
                                Log.e(TAG, "encoding:" + r.getEncoding());
                            } catch (IOException ex) {
                                Logger.getLogger(GeneralSettingLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                            }

                            String aplist = Utils.readFileAsString(AP_LIST_FILE);
                            ArrayList<ApInfo> apList = parseApList(aplist);
                            refreshApListView(apList);

                        }
                    }
                });
                t.start();

            }

            @Override
            public boolean onPreview(byte[] data) {
                return true;
            }

            @Override
            public boolean onShot(byte[] data) {
                return true;
            }

            @Override
            public boolean onPreviewReady() {
                return true;
            }

            @Override
            public void onGetApInfo(String ssid, String macAddress) {
                Log.e(TAG, "onGetApInfo ssid:" + ssid + " ,macAddress:" + macAddress);
                // The SSID is stored for refreshApListView, which marks the matching scanned entry
                // as connected.
                connectApSSID = ssid;
            }

            @Override
            public void onGetApInfoError() {
                Log.e(TAG, "onGetApInfoError");
                connectApSSID = null;
            }

            @Override
            public void onGetPowerOffInterval(int interval) {
                // The camera's reply to getPowerOffTimer; refreshPowerOffCombo moves its work onto
                // the FX thread.
                refreshPowerOffCombo(interval);
            }

            @Override
            public void onGetSerialNumber(String serialNumber) {

            }

            @Override
            public void onGetThicknessRatio(String mode, String ratio) {

            }

        };
        CameraData.getInstance().setCameraListener(listener);

    }
    
    /**
     * Shows the camera's interval without sending it back, since the listener is detached during
     * the select. Known values 0, 20, 60 and 120 pick their entry; any other value, for example
     * 45, shows 20 minutes and the camera keeps its 45.
     */
    private void refreshPowerOffCombo(final int interval) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // detach the listener so selecting the camera's value does not send it back
                powerTimerComboBtn.getSelectionModel().selectedIndexProperty().removeListener(powerComboListener);
                switch (interval) {
                    case 0:
                        powerTimerComboBtn.getSelectionModel().select(PowerOffTimerEnum.ALWAYS_ON);
                        break;
                    case 20:
                        powerTimerComboBtn.getSelectionModel().select(PowerOffTimerEnum.TWENTY_MIN);
                        break;
                    case 60:
                        powerTimerComboBtn.getSelectionModel().select(PowerOffTimerEnum.ONE_HOUR);
                        break;
                    case 120:
                        powerTimerComboBtn.getSelectionModel().select(PowerOffTimerEnum.TWO_HOURS);
                        break;
                    default:
                        powerTimerComboBtn.getSelectionModel().select(PowerOffTimerEnum.TWENTY_MIN);
                        break;
                }
                powerTimerComboBtn.getSelectionModel().selectedIndexProperty().addListener(powerComboListener);
            }
        });

    }

    /**
     * Runs on the FX thread because callers include camera callbacks. Changing the Wi-Fi button
     * also changes the power-off combo, whose disabled state initPowerCombo bound to that button.
     */
    private void disableWifiBtn(final boolean isDisable) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Label wifiBtn = (Label) SharedData.getInstance().getStage().getScene().lookup("#wifiBtn");
                if (wifiBtn != null) {
                    wifiBtn.disableProperty().setValue(isDisable);
                }
            }
        });
    }
    
    /**
     * Rebuilds the list from scratch, one ap_list_item.fxml row per AP in scan order. An item
     * whose layout fails to load is logged and skipped while the rest are still added.
     */
    private void refreshApListView(ArrayList<ApInfo> apList) {
        apListContainer.getChildren().clear();
        for (ApInfo info : apList) {
            try {
                FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/ap_list_item.fxml"),
                        SharedData.getInstance().getResourceBundle());
                Parent root = loader.load();
                final ApListItemController controller = loader.getController();
                controller.setConnectionListener(new OnConnectionListener() {
                    @Override
                    public void onConnectionClose() {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                apListContainer.getChildren().clear();
                                progressTimeoutWorker.stop();
                                Utils.hideProgressDialog();
                            }
                        });
                    }
                });
                controller.setSsid(info.getSsid());
                controller.setSignal(info.getSignalQuality());
                controller.setEncryption(info.getEncryption());
                // info.ssid is never null here because parseApList only keeps records whose SSID
                // passed the checks; a null connectApSSID therefore marks no row as connected.
                if (info.ssid.equals(connectApSSID)) {
                    controller.setConnectStatus(true);
                } else {
                    controller.setConnectStatus(false);
                }

                apListContainer.getChildren().add(controller.getContainer());
            } catch (IOException ex) {
                Logger.getLogger(GeneralSettingLayoutController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Download target in the process's working directory; DownloadTask writes it and the
     * scan-complete handler reads it back.
     */
    private static final String AP_LIST_FILE = System.getProperty("user.dir") + File.separator + "aplist.txt";
    /**
     * Copies the AP list text from the camera host over HTTP into AP_LIST_FILE. It returns true on
     * a full copy or on interruption, and false when any exception occurs.
     */
    private class DownloadTask extends Task<Boolean> {
        /**
         * Milliseconds used for both the connect and the read timeout, so a silent camera fails
         * the download after 20 seconds at each stage.
         */
        int TIMEOUT = 20 * 1000;
        @Override
        protected Boolean call() throws Exception {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection con = null;
            try {
                URL url = new URL("http://" + com.talvatia.lite.pc.LiteCamera.DEVICE_HOST + "/aplist.txt");
                con = (HttpURLConnection) url.openConnection();
                con.setReadTimeout(TIMEOUT);
                con.setConnectTimeout(TIMEOUT);
                con.setDoInput(true);
                con.setDoOutput(true);

                con.connect();
                // getContentLength returns -1 when the server gives no length, in which case the
                // progress maximum and the "total / length" message carry -1.
                int lenghtOfFile = con.getContentLength();

                input = new BufferedInputStream(con.getInputStream());
                output = new FileOutputStream(AP_LIST_FILE);

                byte data[] = new byte[1024];
                long total = 0;
                int count;

                // Copies in 1024-byte chunks, checking for interruption before each write. After
                // three reads of 1024 bytes from a 3000-byte reply, the message would read "3072 /
                // 3000" only if the reply were longer; in the normal case it ends at "3000 /
                // 3000".
                while ((count = input.read(data)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        input.close();
                        return true;
                    }
                    total += count;
                    updateProgress(total, lenghtOfFile);
                    updateMessage(String.format("%d / %d", total, lenghtOfFile));
                    output.write(data, 0, count);
                }

                if (output != null) {
                    output.flush();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (con != null) {
                    con.disconnect();
                }
                // On interruption any partly written file is deleted after the streams are closed,
                // so later reads do not see a truncated list.
                if (Thread.currentThread().isInterrupted()) {
                    File f = new File(AP_LIST_FILE);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
            return true;
        }
    }
    
    /**
     * Parses the downloaded scan text line by line after deleting every space on each line. A Cell
     * line opens a new record; ESSID, Signal and Encryption lines fill the most recent one, so
     * each record must start with a Cell line. A record is added to the result when its Encryption
     * line is read.
     */
    private ArrayList<ApInfo> parseApList(String str) {
        ArrayList<ApInfo> apInfoList = new ArrayList<ApInfo>();
        // Empty or missing text gives an empty list, which refreshApListView turns into an empty
        // AP view.
        if (TextUtils.isEmpty(str)) return apInfoList;
        final String KEY_CELL = "Cell";
        final String KEY_SSID = "ESSID:";
        final String KEY_SIGNAL = "Signal:";
        final String KEY_QUALITY = "Quality:";
        final String KEY_ENCRYPTION = "Encryption:";
        StringTokenizer strToken = new StringTokenizer(str, "\n");
        ApInfo apInfo = null;
        while(strToken.hasMoreTokens()) {
            String token = strToken.nextToken();
            token = token.replaceAll(" ","");
            Log.e(TAG, "token:" + token);
            if (token.startsWith(KEY_CELL)) {
                apInfo = new ApInfo();
            }  else if (token.startsWith(KEY_SSID)) {
                String ssid = token.substring(KEY_SSID.length());
                // Quote characters are removed: the line ESSID:"Home" gives Home. Because spaces
                // were already stripped, "My Net" becomes MyNet.
                apInfo.setSsid(ssid.replaceAll("\\\"", ""));
            }  else if (token.startsWith(KEY_ENCRYPTION)) {
                String encryption = token.substring(KEY_ENCRYPTION.length());
                // wpa2 is tested before wpa because any text containing "wpa2" also contains
                // "wpa". For example Encryption:WPA2PSK maps to psk2, WPA to psk, WEP to wep, and
                // anything else to none.
                if (encryption.toLowerCase().contains("wpa2")) {
                    encryption = "psk2";
                } else if (encryption.toLowerCase().contains("wpa")) {
                    encryption = "psk";
                } else if (encryption.toLowerCase().contains("wep")) {
                    encryption = "wep";
                } else {
                    encryption = "none";
                }
                apInfo.setEncryption(encryption);
                // The record is added only at its Encryption line, and only when its SSID is not
                // "unknown" and passes isValidSsid. A Signal line read after that point still
                // updates the same object already in the list.
                if (!apInfo.getSsid().equals("unknown") && isValidSsid(apInfo.getSsid())) {
                    apInfoList.add(apInfo);
                }
            } else if (token.startsWith(KEY_SIGNAL)) {
                // Takes the text after the last "Quality:" and removes "/70". For example
                // Signal:-50dBmQuality:45/70 gives 45.
                String quality = token.substring(token.lastIndexOf(KEY_QUALITY) + KEY_QUALITY.length());
                apInfo.setSignalQuality(quality.replaceAll("/70", ""));
            }

        }

        for (ApInfo info : apInfoList) {
            Log.e(TAG, "info:" + info.toString());
        }
        return apInfoList;
    }
    
    /**
     * Accepts only letters, digits and the listed punctuation across the whole string. An empty
     * SSID also matches, because the character class is repeated with *.
     */
    private boolean isValidSsid(String str) {
        Pattern p = Pattern.compile("^[a-zA-Z0-9\\^\\(\\)\\{\\}\\[\\].,!#$%&@%*+/=?_`{|}~-]*$");
        Log.e(TAG, "str isMatched:" + p.matcher(str).matches());
        return p.matcher(str).matches();
    }
    
    /**
     * Mutable record for one scanned access point; parseApList fills it field by field and
     * refreshApListView reads it to build a row.
     */
    private class ApInfo {
        private String ssid;
        private String encryption;
        private String signalQuality;

        public String getSsid() {
            return ssid;
        }

        public void setSsid(String ssid) {
            this.ssid = ssid;
        }

        public String getEncryption() {
            return encryption;
        }

        public void setEncryption(String encryption) {
            this.encryption = encryption;
        }

        public String getSignalQuality() {
            return signalQuality;
        }

        public void setSignalQuality(String signalQuality) {
            this.signalQuality = signalQuality;
        }

        @Override
        public String toString() {
            return "ApInfo{" +
                    "ssid=" + ssid +
                    ", encryption=" + encryption +
                    ", signalQuality=" + signalQuality +
                    '}';
        }
    }

    /**
     * Stacks a white 12px caption with a 24px minimum height above the thumbnail from
     * homg_bg_thumbnail.fxml and adds that column to the tile pane. initView is called with the
     * given mode after the node is in the pane.
     */
    private void addHomeImageTileItem(String labelStr, int mode) {
        SharedData.getInstance().getResourceBundle();
        try {

            FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/homg_bg_thumbnail.fxml"), SharedData.getInstance().getResourceBundle());
            Parent root = loader.load();
            final HomgBgThumbnailController controller = loader.getController();
            Node node = controller.getContainer();

            VBox vbox = new VBox();
            Label label = new Label(labelStr);
            label.setStyle("-fx-text-fill:white;-fx-font-size:12px;");
            label.minHeightProperty().setValue(24);
            vbox.getChildren().add(label);
            vbox.getChildren().add(node);
            homeImageTilePane.getChildren().add(vbox);
            controller.initView(mode);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

}
