/*
 * Shows one customer's profile (photo or gender icon, name, gender, age band, email, registration
 * date, group, skin type, memo) and, under the fixed first child of subContainer, either an
 * image-management panel or a diagnosis-history list, chosen by a toggle group. setCustomerInfo is
 * the entry point: it stores the customer, redraws the profile and rebuilds whichever sub-panel is
 * selected, and it runs again after the edit dialog saves. In image management a mode combo picks
 * a capture mode, and take-picture opens a modal webcam or device-camera preview; on use, the
 * captured file is copied into the customer's ImageManagement folder, recorded through DBUtils,
 * and the thumbnails are refreshed. History items swap this layout out of the #diagBox HBox for a
 * sub-menu page and put it back on close. Cross-screen state (stage, diagnosis type, current
 * customer, open preview controllers) goes through the SharedData singleton.
 */
package ui.controller;

import com.talvatia.lite.base.CONNECTION_STATE;
import com.talvatia.lite.base.LED;
import com.talvatia.lite.pc.WebCamera;
import com.github.sarxos.webcam.Webcam;

import database.CustomerInfo;
import database.DBUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import ui.AramLite;
import ui.CameraData;
import ui.Define;
import ui.SharedData;

import util.Log;
import util.SerialUtil;
import util.TextUtils;
import util.Utils;

public class CustomerDiagListLayoutController implements Initializable {
    /**
     * Log tag taken from the runtime class's simple name.
     */
    private final String TAG = this.getClass().getSimpleName();

    @FXML
    private Label genderImage;

    @FXML
    private ImageView userImage;

    @FXML
    private Label userName;

    @FXML
    private Button showResultBtn;

    /**
     * The node that held the first slot of #diagBox before a sub-menu page replaced it; both close
     * listeners put this node back, so it must be captured before it is removed.
     */
    private Node thisLayout;
    
    /**
     * Bounds for decoding the profile photo; with ratio preserved the larger side becomes 100 and
     * the smaller side shrinks in proportion.
     */
    private static final int IMAGE_RESIZE_WIDTH = 100;
    private static final int IMAGE_RESIZE_HEIGHT = 100;

    @FXML
    private Label skiniTypeLabel;

    @FXML
    private VBox subContainer;

    @FXML
    private Label genderLabel;

    @FXML
    private Label ageLabel;

    @FXML
    private Label emailLabel;

    @FXML
    private Label regDateLabel;

    @FXML
    private Label groupLabel;

    @FXML
    private Label memoLabel;

    @FXML
    private ToggleGroup toggleGroup;

    @FXML
    private Button takePictureBtn;

    /**
     * Its selected mode name drives capture file names, the stored mode column, the LED choice and
     * the thumbnail filter; index 0 is always ALL.
     */
    @FXML
    private ComboBox<ModeEnum> modeComboBtn;

    @FXML
    private ToggleButton imageManagementBtn;

    /**
     * Replaced every time addImageManagementContainer runs; the listeners read this field when
     * they fire, so they reach the newest panel.
     */
    private ImageManagementLayoutController imageManageController;

    @FXML
    private HBox topContainer;

    /**
     * Replaced every time addHistoryContainer runs; the close listeners call resetCheck on
     * whichever list is current.
     */
    private DiagnosisListLayoutController diagListController;

    /**
     * Created lazily and reused, but its items are rebuilt on each use from the webcams listed at
     * that moment.
     */
    private ContextMenu hairLossContextMenu;

    /**
     * Notified from the exit button and when the edit dialog reports a removal.
     */
    private OnUpdateListener listener;

    /**
     * Set by setCustomerInfo; every save path, sub-panel and the edit dialog read it, so it must
     * be set before any of them runs.
     */
    private CustomerInfo mCurrentCustomerInfo;

    /**
     * Looked up in initialize; only its scene is used later, to find #rootPanel and #diagBox.
     */
    private StackPane stackPane;

    /**
     * Primary-button handler that hands this customer to the diagnosis screen by setting shared
     * state and then firing a synthetic click on the main diagnosis button.
     */
    @FXML
    private void startDiagBtnClicked(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY)
            return;

        // The flag and the customer are set before the synthetic click so whatever handles that
        // click already sees them.
        SharedData.getInstance().setIsDonotResetCustomerInfo(true);

        // Only the skin type clears the stored skin diagnosis info; hair types leave shared
        // diagnosis state as it is.
        if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
            SharedData.getInstance().setCurrentSkinDiagInfo(null);
        }
        SharedData.getInstance().setCurrentCustomerInfo(mCurrentCustomerInfo);

        // Simulate a click on the diagnosis button to switch to the diagnosis page
        VBox diagButton = (VBox) SharedData.getInstance().getStage().getScene().lookup("#diagnosisBtnContainer");
        if (diagButton != null) {
            // The event is MOUSE_CLICKED with the primary button and a click count of 1, and every
            // modifier and button-down flag is true, so handlers that check the button or click
            // count accept it.
            diagButton.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, true, true, true, true, true, true, true, true, true, true, null));
        }
    }

    /**
     * FXML action target with no body; switching to history is handled by the toggle-group
     * listener set up in initialize.
     */
    @FXML
    private void onHistoryBtnClicked(ActionEvent event) {
    }

    /**
     * FXML action target with no body; the image-management panel is built by the toggle-group
     * listener instead.
     */
    @FXML
    private void onImageManagementClicked(ActionEvent event) {
    }

    /**
     * Builds the camera chooser shown when more than one webcam is attached: one item per webcam,
     * each of which opens that webcam's preview.
     */
    private void makeHairLossContextMenu() {
        if (hairLossContextMenu == null) {
            hairLossContextMenu = new ContextMenu();
        }
        // Clearing first keeps items from earlier clicks from piling up, since the menu object is
        // reused.
        hairLossContextMenu.getItems().clear();

        ResourceBundle res = SharedData.getInstance().getResourceBundle();
        WebCamera webCameraInst = new WebCamera();
        List<Webcam> list = webCameraInst.getWebcamList();

        for (Webcam cam : list) {
            MenuItem cameraMenu = new MenuItem(res.getString("TakePicture") + " : " + cam.getName());
            // The webcam rides along as user data, so the one handler shape below can open the
            // right device for any item.
            cameraMenu.setUserData(cam);
            hairLossContextMenu.getItems().add(cameraMenu);

            cameraMenu.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    MenuItem item = (MenuItem)event.getSource();
                    showWebcamPreviewStage((Webcam)item.getUserData());
                }
            });
        }
    }

    /**
     * Opens a modal preview for one webcam. Its use callback saves the captured image for the
     * current customer, and hiding the stage releases the webcam and unregisters the controller.
     */
    private void showWebcamPreviewStage(Webcam cam) {
        try {
            FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/webcam_preview_layout.fxml"), SharedData.getInstance().getResourceBundle());
            Parent root = loader.load();
            WebcamPreviewLayoutController controller = loader.getController();

            Stage stage = new Stage();
            Scene scene = new Scene(root);
            stage.setScene(scene);
            stage.setResizable(false);
            controller.hideBorder();

            // JavaFX requires the stage style and modality to be set before the stage is first
            // shown; calling either after show() throws IllegalStateException.
            stage.initStyle(StageStyle.UTILITY);
            stage.initModality(Modality.APPLICATION_MODAL);

            // The skin diagnosis type gets the skin theme; every other type gets the hair theme.
            if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
                scene.getStylesheets().add(skinThemeUrl);
            } else {
                scene.getStylesheets().add(hairThemeUrl);
            }
            // The stage is shown before it is centred because its width and height are only known
            // once it has been shown. Example: main stage at x 100, width 1200, preview width 400
            // gives x = 100 + 600 - 200 = 500.
            stage.show();
            double xPos = SharedData.getInstance().getStage().getX() 
                            + SharedData.getInstance().getStage().getWidth() / 2.0 - stage.getWidth() / 2.0;
            double yPos = SharedData.getInstance().getStage().getY()
                            + SharedData.getInstance().getStage().getHeight() / 2.0 - stage.getHeight() / 2.0;
            stage.setX(xPos);
            stage.setY(yPos);

            controller.setWebcam(cam);
            // Lets other code reach the open preview; the hiding handler below sets it back to
            // null.
            SharedData.getInstance().setWebcamController(controller);

            controller.setOnUseListener(new WebcamPreviewLayoutController.OnUseListener() {
                @Override
                public void onUse() {
                    // Folder is the customer directory plus ImageManagement; mkdirs also creates
                    // missing parents, and its result is not checked.
                    File saveFolder = new File(mCurrentCustomerInfo.getDirPath()
                                + File.separator + "ImageManagement" + File.separator);
                    if (!saveFolder.exists()){
                        saveFolder.mkdirs();
                    }

                    String currentMode = modeComboBtn.getSelectionModel().getSelectedItem().getModeName();
                    // The pattern yields an eight-digit date, an underscore and a six-digit
                    // 24-hour time, so the file name is mode_date_time.jpg, and two captures in
                    // the same second get the same name.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String dateStr = dateFormat.format(new Date(System.currentTimeMillis()));
                    String fileName = String.format("%s_%s.jpg", currentMode, dateStr);
                    String fileFullPath = saveFolder.getAbsolutePath() + File.separator + fileName;
                    // The source is the fixed webcam image path from Define; the copy goes under
                    // the customer folder with the name built above.
                    Utils.fileCopy(Define.getInstance().getWebcamImagePath(), fileFullPath);

                    // The database keeps the path relative to the customer directory, not the
                    // absolute path used for the copy.
                    String dbSavePath = "ImageManagement" + File.separator + fileName;
                    try {
                        DBUtils dbUtils = new DBUtils();
                        // The timestamp here is read again from the clock, so it can differ
                        // slightly from the time in the file name.
                        dbUtils.addImageManagementValue(mCurrentCustomerInfo.getId(),
                                System.currentTimeMillis(), currentMode, dbSavePath,
                                SharedData.getInstance().getCurrentDiagType());
                    } catch (SQLException ex) {
                        // A database failure is only printed; the copied file stays, and the
                        // thumbnails are still refreshed.
                        ex.printStackTrace();
                    }

                    imageManageController.refreshThumbnailList(modeComboBtn.getSelectionModel().getSelectedItem().getModeName(), true);
                }
            });

            stage.setOnHiding(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    // The webcam is released only when one was given; the shared controller
                    // reference is cleared either way.
                    if (cam != null) {
                        controller.clearWebcam();
                    }
                    SharedData.getInstance().setWebcamController(null);
                }
            });

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens a modal preview for the connected device camera in the selected mode, with the LED
     * chosen for that mode. On use it saves the capture like the webcam path, and on hiding it
     * stops the device preview.
     */
    private void showDevicePreviewStage() {
        try {
            FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/preview_dialog_layout.fxml"), SharedData.getInstance().getResourceBundle());
            Parent root = loader.load();

            PreviewDialogLayoutController controller = loader.getController();
            controller.setBorderVisible(false);

            Stage stage = new Stage();
            Scene scene = new Scene(root);
            stage.setScene(scene);
            stage.setResizable(false);
            // The title is the localized display name of the selected mode, not the raw mode name.
            stage.setTitle(modeComboBtn.getSelectionModel().getSelectedItem().getDisplayName());

            stage.initStyle(StageStyle.UTILITY);
            stage.initModality(Modality.APPLICATION_MODAL);

            if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
                scene.getStylesheets().add(skinThemeUrl);
            } else {
                scene.getStylesheets().add(hairThemeUrl);
            }
            stage.show();
            double xPos = SharedData.getInstance().getStage().getX()
                            + SharedData.getInstance().getStage().getWidth()/2.0 - stage.getWidth()/2.0;
            double yPos = SharedData.getInstance().getStage().getY()
                            + SharedData.getInstance().getStage().getHeight()/2.0 - stage.getHeight()/2.0;
            stage.setX(xPos);
            stage.setY(yPos);

            // Mode and LED index are handed over after the stage is shown and positioned.
            controller.setPreviewMode(modeComboBtn.getSelectionModel().getSelectedItem().getModeName());
            controller.initView(getCurrentLedIndex());

            // The controller is told where to write captures; the use callback copies from this
            // same path.
            controller.setCaptureFilePath(Define.IMAGE_MANAGEMENT_CAPTURE_FILE);
            SharedData.getInstance().setPreviewDlgController(controller);

            controller.setOnUseListener(new PreviewDialogLayoutController.OnUseListener() {
                @Override
                public void onUse() {
                    File saveFolder = new File(mCurrentCustomerInfo.getDirPath()
                                + File.separator + "ImageManagement" + File.separator);
                    if (!saveFolder.exists()){
                        saveFolder.mkdirs();
                    }
                    String currentMode = modeComboBtn.getSelectionModel().getSelectedItem().getModeName();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
                    String dateStr = dateFormat.format(new Date(System.currentTimeMillis()));
                    // Hemoglobin captures are stored under the name Sensitivity in both the file
                    // name and the database mode, while the thumbnail refresh below still passes
                    // the combo's own mode name.
                    if (currentMode.equalsIgnoreCase("Hemoglobin")) {
                        currentMode = "Sensitivity";
                    }
                    String fileName = String.format("%s_%s.jpg", currentMode, dateStr);
                    String fileFullPath = saveFolder.getAbsolutePath() + File.separator + fileName;

                    File captureFile = new File(Define.IMAGE_MANAGEMENT_CAPTURE_FILE);

                    Utils.fileCopy(Define.IMAGE_MANAGEMENT_CAPTURE_FILE, fileFullPath);

                    String dbSavePath = "ImageManagement" + File.separator + fileName;
                    try {
                        DBUtils dbUtils = new DBUtils();
                        dbUtils.addImageManagementValue(mCurrentCustomerInfo.getId(),
                                System.currentTimeMillis(), currentMode, dbSavePath,
                                SharedData.getInstance().getCurrentDiagType());
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                    }

                    imageManageController.refreshThumbnailList(modeComboBtn.getSelectionModel().getSelectedItem().getModeName(), true);
                }
            });

            stage.setOnHiding(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    // Closing the dialog stops the device camera preview and unregisters the
                    // controller, whichever way it was closed.
                    CameraData.getInstance().stopPreview();
                    SharedData.getInstance().setPreviewDlgController(null);
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps the selected mode name, ignoring case, to an LED index; modes not listed, such as All
     * and the hair-loss modes, keep the default 1X index.
     */
    private int getCurrentLedIndex() {
        int ledIndex = LED.getInstance().get1XIndex();
        String modeName = modeComboBtn.getSelectionModel().getSelectedItem().getModeName();

        if (modeName.equalsIgnoreCase("Trouble")) {
            ledIndex = LED.getInstance().getAcneIndex();
        } else if (modeName.equalsIgnoreCase("Sebum")) {
            ledIndex = LED.getInstance().getSebumIndex();
        } else if (modeName.equalsIgnoreCase("Melanin")) {
            ledIndex = LED.getInstance().getMelaninIndex();
        } else if (modeName.equalsIgnoreCase("Pore")) {
            ledIndex = LED.getInstance().getPore30Index();
        } else if (modeName.equalsIgnoreCase("Wrinkle")) {
            ledIndex = LED.getInstance().getWrinkleIndex();
        } else if (modeName.equalsIgnoreCase("Hemoglobin")) { // 부위민감도
            ledIndex = LED.getInstance().getSensitiveIndex();
        } else if (modeName.equalsIgnoreCase("KeratinOfScalp")) { // 각질
            ledIndex = LED.getInstance().getKeratinIndex();
        } else if (modeName.equalsIgnoreCase("ScalpStatus")) {
            ledIndex = LED.getInstance().getScalpStatusIndex();
        } else if (modeName.equalsIgnoreCase("HairDensity")) {
            // HairDensity deliberately uses the same LED as ScalpStatus.
            ledIndex = LED.getInstance().getScalpStatusIndex();
        } else if (modeName.equalsIgnoreCase("ExposureOfScalp")) { // 홍반
            ledIndex = LED.getInstance().getRednessIndex();
        } else if (modeName.equalsIgnoreCase("HairThickness")) {
            // For these two hair modes the LED depends on the hair diagnosis type; any other type
            // keeps the 1X default.
            if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE) {
                ledIndex = LED.getInstance().getHairThicknessIndex();
            } else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR3_TYPE) {
                ledIndex = LED.getInstance().getHairThickness203Index();
            }
        } else if (modeName.equalsIgnoreCase("HairPoreStatus")) { // 모공
            if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE) {
                ledIndex = LED.getInstance().getHairPoreIndex();
            } else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR3_TYPE) {
                ledIndex = LED.getInstance().getHairPore203Index();
            }
        } else if (modeName.equalsIgnoreCase("CuticleStatus")) {
            ledIndex = LED.getInstance().getHairCuticleIndex();
        }

        return ledIndex;
    }

    /**
     * Chooses the capture source for the selected mode: hair-loss modes in SOLUTIONIST app mode
     * use a webcam, and every other case uses the device camera.
     */
    @FXML
    private void takePictureBtnClicked(MouseEvent event) {
        String modeName = modeComboBtn.getSelectionModel().getSelectedItem().getModeName();

        if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST
            && (modeName.equals("HairLossFront") || modeName.equals("HairLossTemporal"))) {
            WebCamera webCameraInst = new WebCamera();
            List<Webcam> webCamList = webCameraInst.getWebcamList();

            // No webcam shows a message, one opens its preview directly, and more than one shows
            // the chooser menu at the click point.
            if (webCamList.isEmpty()) {
                Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("WebcamConnectionNeeded"));
            } else {
                if (webCamList.size() == 1) {
                    showWebcamPreviewStage(webCamList.get(0));
                } else {
                    makeHairLossContextMenu();
                    // The menu is anchored to the combo's window and placed at the screen
                    // coordinates of the click.
                    hairLossContextMenu.show(modeComboBtn.getScene().getWindow(), event.getScreenX(), event.getScreenY());
                }
            }
            // Returning here keeps hair-loss captures in SOLUTIONIST mode from reaching the
            // device-camera path.
            return;
        }

        // A device preview opens only when the camera reports a WiFi or USB connection.
        if (CameraData.getInstance().getCameraInstance().getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_WIFI ||
            CameraData.getInstance().getCameraInstance().getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_USB) {
            showDevicePreviewStage();
        } else {
            // When disconnected and no ping is running, a ping and a socket are started and no
            // preview opens on this click; while a ping is already running, the disconnect dialog
            // is shown instead.
            if (CameraData.getInstance().isPingProcessRunning() == false) {
                CameraData.getInstance().getCameraInstance().makeCameraPing();
                CameraData.getInstance().getCameraInstance().makeSocket();
            } else {
                Utils.showDisconnectDialog();
            }
        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Requires the main stage's scene to already contain #customerStackPanel when this FXML is
        // loaded.
        stackPane = (StackPane) SharedData.getInstance().getStage().getScene().lookup("#customerStackPanel");

        // show mode combo and take picture button only while image management is selected
        modeComboBtn.visibleProperty().bind(imageManagementBtn.selectedProperty());
        takePictureBtn.visibleProperty().bind(imageManagementBtn.selectedProperty());

        // Keeps exactly one toggle selected and rebuilds the sub-panel when the selection moves
        // from one toggle to the other.
        toggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> ov, Toggle oldValue, Toggle newValue) {
                if (newValue == null) {
                    // Reselecting the old toggle fires this listener again with oldValue null and
                    // newValue that toggle, which hits the early return below, so nothing is
                    // rebuilt.
                    oldValue.setSelected(true);
                    return;
                } else if (oldValue == null) {
                    // The first selection (from none) is ignored here; setCustomerInfo builds the
                    // initial panel instead.
                    return;
                }

                if (newValue == imageManagementBtn) { // imageManagementBtn
                    // Resetting to ALL before building means the new panel starts unfiltered, with
                    // take-picture disabled.
                    modeComboBtn.getSelectionModel().select(0);
                    addImageManagementContainer();
                } else { // historyBtn
                    addHistoryContainer();
                }
            }
        });

        // Runs after the visibility bindings; it fills the combo and adds the listeners that
        // depend on the selected index.
        initComboBtn();
    }

    /**
     * Each call redraws the profile and replaces the current sub-panel, discarding its state; the
     * edit dialog's update path calls it again with the reloaded customer.
     */
    public void setCustomerInfo(CustomerInfo customerInfo) {     
        mCurrentCustomerInfo = customerInfo;

        drawCustomerInfo();
        if (toggleGroup.getSelectedToggle() == imageManagementBtn) {
            addImageManagementContainer();
        } else {
            addHistoryContainer();
        }
    }

    /**
     * Capture modes: modeName is the stable key used in file names, database rows, LED lookup and
     * thumbnail filtering, and the display name is localized from the shared resource bundle.
     */
    private enum ModeEnum {
        ALL("All"),
        PORE("Pore"),
        MELANIN("Melanin"),
        ACNE("Trouble"),
        WRINKLE("Wrinkle"),
        HEMOGLOBIN("Hemoglobin"),
        HAIR_LOSS_FRONT("HairLossFront"),
        HAIR_LOSS_TEMPORAL("HairLossTemporal"),
        HAIR_DENSITY("HairDensity"),
        KERATIN_OF_SCALP("KeratinOfScalp"),
        EXPOSURE_OF_SCALP("ExposureOfScalp"),
        SCALP_STATUS("ScalpStatus"),
        HAIR_THICKNESS("HairThickness"),
        HAIR_PORE_STATUS("HairPoreStatus"),
        CUTICLE_STATUS("CuticleStatus");

        private String modeName;

        ModeEnum(String modeName) {
            this.modeName = modeName;
        }

        public String getModeName() {
            return modeName;
        }

        /**
         * Only six modes have a bundle key here. Every other mode uses its mode name as the key
         * when the bundle has it, else the mode name itself. toString returns the same value.
         */
        public String getDisplayName() {
            ResourceBundle bundle = SharedData.getInstance().getResourceBundle();
            if (modeName.equals("Pore")) {
                return bundle.getString("Pore");
            } else if (modeName.equals("Melanin")) {
                return bundle.getString("Melanin");
            } else if (modeName.equals("Trouble")) {
                return bundle.getString("Trouble");
            } else if (modeName.equals("Wrinkle")) {
                return bundle.getString("Wrinkle");
            } else if (modeName.equals("Hemoglobin")) {
                return bundle.getString("Hemoglobin");
            } else if (modeName.equals("All")) {
                return bundle.getString("All");
            }
            // The six explicitly named keys are read with getString, which throws
            // MissingResourceException if the bundle lacks them; only the other modes have a
            // fallback.
            return bundle.containsKey(modeName) ? bundle.getString(modeName) : modeName;
        }

        @Override
        public String toString() {
            return getDisplayName();
        }
    }

    /**
     * Fills the mode combo by diagnosis type and app mode, and binds take-picture and the import
     * button to whether ALL is selected.
     */
    private void initComboBtn() {
        ResourceBundle bundle = SharedData.getInstance().getResourceBundle();
        List<ModeEnum> values = null;

        if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
            String subVendor = SerialUtil.getSubVendor();
            // Skin lists have five modes when the sub-vendor is exactly "China" and six otherwise;
            // only the six-mode list includes HEMOGLOBIN.
            if (subVendor.equals("China")) {
                values = Arrays.asList(ModeEnum.ALL, ModeEnum.PORE, ModeEnum.MELANIN, ModeEnum.WRINKLE, ModeEnum.ACNE);
            } else {
                values = Arrays.asList(ModeEnum.ALL, ModeEnum.PORE, ModeEnum.MELANIN, ModeEnum.WRINKLE, ModeEnum.ACNE, ModeEnum.HEMOGLOBIN);
            }
        } else {
            // For non-skin types, WIZARD app mode gets all ten hair entries whatever the hair
            // type; otherwise HAIR2 gets nine (no CUTICLE_STATUS) and HAIR3 gets six.
            if (SharedData.getInstance().getAppMode() == SharedData.AppMode.WIZARD) {
                values = Arrays.asList(ModeEnum.ALL, ModeEnum.HAIR_LOSS_FRONT, ModeEnum.HAIR_LOSS_TEMPORAL, ModeEnum.SCALP_STATUS, 
                        ModeEnum.HAIR_DENSITY, ModeEnum.KERATIN_OF_SCALP, ModeEnum.EXPOSURE_OF_SCALP, ModeEnum.HAIR_THICKNESS,
                        ModeEnum.HAIR_PORE_STATUS, ModeEnum.CUTICLE_STATUS);
            } else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE) {
                values = Arrays.asList(ModeEnum.ALL, ModeEnum.HAIR_LOSS_FRONT, ModeEnum.HAIR_LOSS_TEMPORAL, ModeEnum.SCALP_STATUS, 
                        ModeEnum.HAIR_DENSITY, ModeEnum.KERATIN_OF_SCALP, ModeEnum.EXPOSURE_OF_SCALP, ModeEnum.HAIR_THICKNESS,
                        ModeEnum.HAIR_PORE_STATUS);
            } else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR3_TYPE) {
                values = Arrays.asList(ModeEnum.ALL, ModeEnum.HAIR_LOSS_FRONT, ModeEnum.HAIR_LOSS_TEMPORAL,
                                       ModeEnum.HAIR_PORE_STATUS, ModeEnum.HAIR_THICKNESS, ModeEnum.CUTICLE_STATUS);
            }
        }

        // The factory only styles the drop-down cells; the closed combo still renders through
        // toString.
        modeComboBtn.setCellFactory(modeComboCellFactory);
        modeComboBtn.setItems(FXCollections.observableList(values));
        // The first selection happens before the index listener is added, so it triggers no
        // thumbnail refresh while no image panel exists yet.
        modeComboBtn.getSelectionModel().select(0);

        // disable takePic btn when All is selected
        takePictureBtn.disableProperty().bind(modeComboBtn.getSelectionModel().selectedIndexProperty().isEqualTo(0));

        // Fires only when the index actually changes; it refilters thumbnails, updates the prompt
        // text and disables import on ALL.
        modeComboBtn.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                imageManageController.refreshThumbnailList(modeComboBtn.getSelectionModel().getSelectedItem().getModeName(), true);
                modeComboBtn.setPromptText(modeComboBtn.getSelectionModel().getSelectedItem().getDisplayName());
                
                imageManageController.disableImportBtn(newValue.intValue() == 0);
            }
        });
    }

    /**
     * Each drop-down row gets a ModeComboBoxCell.
     */
    private Callback<ListView<ModeEnum>, ListCell<ModeEnum>> modeComboCellFactory = new Callback<ListView<ModeEnum>, ListCell<ModeEnum>>() {
        @Override
        public ListCell<ModeEnum> call(ListView<ModeEnum> param) {
            return new ModeComboBoxCell();
        }
    };

    /**
     * Renders a mode as a graphic loaded from an FXML item; no text is set, so only the graphic
     * shows.
     */
    private class ModeComboBoxCell extends ListCell<ModeEnum> {
        @Override
        protected void updateItem(ModeEnum item, boolean empty) {
            super.updateItem(item, empty);

            // Empty or recycled cells drop their graphic so a reused cell does not keep showing a
            // previous mode.
            if (item == null || empty) {
                setGraphic(null);
            } else {
                // A fresh FXML load happens on every update, and unlike the other loaders no
                // resource bundle is passed; the label text comes from getDisplayName.
                FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/combobox_item2.fxml"));
                try {
                    Parent root = loader.load();
                    ComboboxItemController controller = loader.getController();
                    controller.setLabelText(item.getDisplayName());
                    setGraphic(controller.getItemContainer());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Resolved when the controller is constructed, before FXML injection and initialize run.
     */
    private String skinThemeUrl = AramLite.class.getResource("fxml/css/skin1.css").toExternalForm();
    private String hairThemeUrl = AramLite.class.getResource("fxml/css/hair.css").toExternalForm();
    
    /**
     * Replaces everything below the first child of subContainer with a freshly loaded
     * image-management panel for the current customer.
     */
    private void addImageManagementContainer() {
        Log.e(TAG, "subContainer size:" + subContainer.getChildren().size());

        // remove(from, to) excludes the end index, so with three children it removes indices 1 and
        // 2 and keeps the first child.
        if (subContainer.getChildren().size() > 1) {
            subContainer.getChildren().remove(1, subContainer.getChildren().size());
        }

        try {
            FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/image_management_layout2.fxml"), SharedData.getInstance().getResourceBundle());
            VBox subMenu = loader.load();
            VBox.setMargin(subMenu, new Insets(0, 10, 0, 10));
            VBox.setVgrow(subMenu, Priority.SOMETIMES);

            // The field now points to the new panel's controller, which later listeners and save
            // callbacks use.
            imageManageController = loader.getController();

            subContainer.getChildren().add(subMenu);

            imageManageController.initView(mCurrentCustomerInfo);
            // Import starts disabled when ALL is selected, the same rule the index listener
            // applies.
            imageManageController.disableImportBtn(modeComboBtn.getSelectionModel().getSelectedIndex() == 0);

            // The first thumbnail load is queued on the FX thread to run after the current event
            // handling, once the panel is already in the scene graph.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    imageManageController.refreshThumbnailList(modeComboBtn.getSelectionModel().getSelectedItem().getModeName(), true);
                }
            });
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces everything below the first child of subContainer with a freshly loaded
     * diagnosis-history list for the current customer.
     */
    private void addHistoryContainer() {
        Log.e(TAG, "subContainer size:" + subContainer.getChildren().size());

        if (subContainer.getChildren().size() > 1) {
            subContainer.getChildren().remove(1, subContainer.getChildren().size());
        }

        try {
            FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/diagnosis_list_layout.fxml"), SharedData.getInstance().getResourceBundle());
            VBox subMenu = loader.load();
            VBox.setMargin(subMenu, new Insets(0, 10, 0, 10));
            VBox.setVgrow(subMenu, Priority.SOMETIMES);

            diagListController = loader.getController();
            subContainer.getChildren().add(subMenu);

            diagListController.setCustomerInfo(mCurrentCustomerInfo);
            // A plain item click clears any shared compare list and opens the diagnosis page,
            // while compare keeps that list and opens the compare view.
            diagListController.setOnListItemClickListener(new DiagnosisListLayoutController.OnClickListener() {
                @Override
                public void onItemClicked() {
                    SharedData.getInstance().setCompareList(null);
                    try {
                        loadDiagnosisPage();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onCompare() {
                    try {
                        loadComparePage();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Swaps this layout out of #diagBox for a sub-menu page in compare mode, saving the layout in
     * thisLayout so the close listener can restore it.
     */
    private void loadComparePage() throws IOException {
        FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/sub_menu_layout5.fxml"), SharedData.getInstance().getResourceBundle());
        AnchorPane subMenu = loader.load();

        SubMenuLayoutController controller = loader.getController();
        controller.initView((HBox) stackPane.getScene().lookup("#rootPanel"));

        controller.setOnCloseListener(new SubMenuLayoutController.OnCloseListener() {
            @Override
            public void OnClosed() {
                HBox diagBox = (HBox)stackPane.getScene().lookup("#diagBox");
                // On close the box is emptied completely, the saved layout is put back and the
                // list's checks are reset.
                diagBox.getChildren().remove(0, diagBox.getChildren().size());
                diagBox.getChildren().add(thisLayout);
                diagListController.resetCheck();

                Log.e(TAG, "onClose");
            }
        });

        HBox diagBox = (HBox) stackPane.getScene().lookup("#diagBox");
        thisLayout = diagBox.getChildren().get(0);

        // Adding before removing keeps the box from being empty in between; if this layout was the
        // only child, the sub-menu ends up alone at index 0.
        diagBox.getChildren().add(subMenu);
        diagBox.getChildren().remove(thisLayout);

        // Compare mode calls refreshIndex, whereas the diagnosis path calls drawSkinLayout; both
        // then turn on key handling.
        controller.refreshIndex();
        controller.setKeyListener(true);
    }

    /**
     * Same swap of #diagBox as the compare page, but the loaded sub-menu draws the diagnosis
     * layout instead of refreshing its index.
     */
    private void loadDiagnosisPage() throws IOException { // 진단 페이지로 이동
        FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/sub_menu_layout5.fxml"), SharedData.getInstance().getResourceBundle());
        AnchorPane subMenu = loader.load();

        SubMenuLayoutController controller = loader.getController();
        controller.initView((HBox) stackPane.getScene().lookup("#rootPanel"));

        controller.setOnCloseListener(new SubMenuLayoutController.OnCloseListener() {
            @Override
            public void OnClosed() {
                HBox diagBox = (HBox) stackPane.getScene().lookup("#diagBox");
                diagBox.getChildren().remove(0, diagBox.getChildren().size());
                diagBox.getChildren().add(thisLayout);
                diagListController.resetCheck();

                Log.e(TAG, "onClose");
            }
        });

        HBox diagBox = (HBox) stackPane.getScene().lookup("#diagBox");
        // Whatever sits at index 0 is saved as the layout to restore, so this layout must be the
        // box's first child when this runs.
        thisLayout = diagBox.getChildren().get(0);
        diagBox.getChildren().add(subMenu);
        diagBox.getChildren().remove(thisLayout);

        controller.drawSkinLayout();
        controller.setKeyListener(true);
    }

    /**
     * Fills the profile area from mCurrentCustomerInfo; exactly one of userImage and genderImage
     * is left visible.
     */
    private void drawCustomerInfo() {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();

        // With no image path, a gender icon is shown: gender 0 uses the male style, any other
        // value the female style.
        if (TextUtils.isEmpty(mCurrentCustomerInfo.getImagePath())) {
            userImage.setImage(null);

            if (mCurrentCustomerInfo.getGender() == 0) {
                // Clearing the style classes also drops the label's default class, so only the one
                // class added next styles it; applyCss applies it at once.
                genderImage.getStyleClass().clear();
                genderImage.getStyleClass().add("male-image-label");
                genderImage.applyCss();
            } else {
                genderImage.getStyleClass().clear();
                genderImage.getStyleClass().add("female-image-label");
                genderImage.applyCss();
            }

            userImage.visibleProperty().setValue(false);
            genderImage.visibleProperty().setValue(true);
        } else {
            // A path that exists is decoded and cropped to a square; a path that does not exist
            // falls to the empty-image icon below.
            File imageFile = new File(mCurrentCustomerInfo.getImagePath());
            if (imageFile.exists()) {
                FileInputStream stream = null;

                try {
                    stream = new FileInputStream(imageFile);
                    // Scaled to fit inside 100 by 100 with the aspect ratio kept and smoothing
                    // off.
                    Image image = new Image(stream, IMAGE_RESIZE_WIDTH , IMAGE_RESIZE_HEIGHT,  true, false);
                    double width = image.getWidth();
                    double height = image.getHeight();
                    double minValue = Math.min(width, height);

                    userImage.setImage(image);
                    // The viewport takes the centred square of the smaller side. Example: a
                    // 400x200 source decodes to 100x50, so minValue is 50 and the viewport is (25,
                    // 0, 50, 50).
                    userImage.setViewport(new Rectangle2D((width - minValue) / 2.0, (height - minValue) / 2.0, minValue, minValue));
                    userImage.visibleProperty().setValue(true);
                    genderImage.visibleProperty().setValue(false);
                } catch (Exception ex) {
                    Logger.getLogger(CustomerDiagListLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                    userImage.setImage(null);
                    genderImage.getStyleClass().clear();
                    genderImage.getStyleClass().add("empty-image-label");
                    genderImage.applyCss();

                    userImage.visibleProperty().setValue(false);
                    genderImage.visibleProperty().setValue(true);
                } finally {
                    // The stream is closed in finally whether decoding succeeded or not.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ex) {
                            Logger.getLogger(CustomerDiagListLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            } else {
                userImage.setImage(null);
                genderImage.getStyleClass().clear();
                genderImage.getStyleClass().add("empty-image-label");
                genderImage.applyCss();

                userImage.visibleProperty().setValue(false);
                genderImage.visibleProperty().setValue(true);
            }
        }

        userName.setText(mCurrentCustomerInfo.getName());

        if (mCurrentCustomerInfo.getGender() == 0) {
            genderLabel.setText(rb.getString("GenderMale"));
        } else {
            genderLabel.setText(rb.getString("GenderFemale"));
        }

        // Only exact decade values 10 to 60 set a text; any other age leaves the label's previous
        // text in place.
        if (mCurrentCustomerInfo.getAge() == 10) {
            ageLabel.setText(rb.getString("Age10"));
        } else if (mCurrentCustomerInfo.getAge() == 20) {
            ageLabel.setText(rb.getString("Age20"));
        } else if (mCurrentCustomerInfo.getAge() == 30) {
            ageLabel.setText(rb.getString("Age30"));
        } else if (mCurrentCustomerInfo.getAge() == 40) {
            ageLabel.setText(rb.getString("Age40"));
        } else if (mCurrentCustomerInfo.getAge() == 50) {
            ageLabel.setText(rb.getString("Age50"));
        } else if (mCurrentCustomerInfo.getAge() == 60) {
            ageLabel.setText(rb.getString("Age60"));
        }

        if (TextUtils.isEmpty(mCurrentCustomerInfo.getEmail())) {
            emailLabel.setText("");
        } else {
            emailLabel.setText(mCurrentCustomerInfo.getEmail());
        }

        // regTime is read as epoch milliseconds and formatted as year-month-day in the default
        // time zone.
        Date date = new Date(mCurrentCustomerInfo.getRegTime());
        SimpleDateFormat displayformat = new SimpleDateFormat("yyyy-MM-dd");
        regDateLabel.setText(displayformat.format(date));

        // A group id of -1, or an id missing from the shared group map, both show the unassigned
        // group text.
        if (mCurrentCustomerInfo.getGroupId() == -1) {
            groupLabel.setText(SharedData.getInstance().getResourceBundle().getString("UnassignedGroup"));
        } else {
            String groupName = SharedData.getInstance().getGroupInfoHash().get(mCurrentCustomerInfo.getGroupId());
            if (groupName != null) {
                groupLabel.setText(groupName);
            } else {
                groupLabel.setText(SharedData.getInstance().getResourceBundle().getString("UnassignedGroup"));
            }
        }

        // Skin type 0 shows Asian; any other value shows European.
        if (mCurrentCustomerInfo.getSkinType() == 0) {
            skiniTypeLabel.setText(rb.getString("Asian"));
        } else {
            skiniTypeLabel.setText(rb.getString("European"));
        }

        if (TextUtils.isEmpty(mCurrentCustomerInfo.getMemo())) {
            memoLabel.setText("");
        } else {
            memoLabel.setText(mCurrentCustomerInfo.getMemo());
        }
    }

    /**
     * A primary-button click on the photo opens the edit dialog for this customer.
     */
    @FXML
    private void imageClicked(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY)
            return;

        showEditCustomerStage();
    }

    /**
     * The exit button only notifies the listener; leaving the screen is up to the listener.
     */
    @FXML
    private void exitBtnAction(ActionEvent event) {
        if (listener != null) {
            listener.onUpdated();
        }
    }

    /**
     * The listener stored here is also called when the edit dialog reports that the customer was
     * removed.
     */
    public void setOnCloseListener(OnUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * A single callback used both for closing this view and for a removed customer.
     */
    public interface OnUpdateListener {
        void onUpdated();
    }

    /**
     * Opens the modal edit dialog for the current customer: an update reloads the customer from
     * the database and redraws, a removal is passed to this view's listener, and an add does
     * nothing.
     */
    private void showEditCustomerStage() {
        try {
            FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/edit_customer_layout.fxml"), SharedData.getInstance().getResourceBundle());
            Parent root = loader.load();
            // Stylesheets from the FXML are cleared so only the theme for the current diagnosis
            // type applies.
            root.getStylesheets().clear();
            if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
                root.getStylesheets().add(skinThemeUrl);
            } else {
                root.getStylesheets().add(hairThemeUrl);
            }

            EditCustomerLayoutController controller = loader.getController();
            controller.setOnUpdateListener(new EditCustomerLayoutController.OnUpdateListener() {
                @Override
                public void onUpdated() {
                    try {
                        // reload the edited customer from the database
                        DBUtils db = new DBUtils();
                        // Reloading by id picks up the saved values, and setCustomerInfo then
                        // redraws the profile and rebuilds the sub-panel.
                        CustomerInfo info = db.getCustomerInfo(mCurrentCustomerInfo.getId());
                        Log.e(TAG, "name:" + info.getName());
                        setCustomerInfo(info);
                    } catch (SQLException ex) {
                        Logger.getLogger(CustomerDiagListLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

                @Override
                public void onAdded() {

                }

                @Override
                public void onRemoved() {
                    if (listener != null) {
                        listener.onUpdated();
                    }
                }
            });

            Stage stage = new Stage();
            Scene scene = new Scene(root);
            stage.setScene(scene);
            stage.setResizable(false);

            stage.initStyle(StageStyle.UTILITY);
            stage.initModality(Modality.APPLICATION_MODAL);

            stage.show();
            // Registered as the shared sub stage once shown.
            SharedData.getInstance().setSubStage(stage);

            // The edit mode and customer are passed after show(), and the stage is then centred
            // over the main stage with its size after showing.
            controller.setMode(EditCustomerLayoutController.MODE.EDIT, mCurrentCustomerInfo);
            double xPos = SharedData.getInstance().getStage().getX()
                            + SharedData.getInstance().getStage().getWidth()/2.0 - stage.getWidth()/2.0;
            double yPos = SharedData.getInstance().getStage().getY()
                            + SharedData.getInstance().getStage().getHeight()/2.0 - stage.getHeight()/2.0;
            stage.setX(xPos);
            stage.setY(yPos);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
