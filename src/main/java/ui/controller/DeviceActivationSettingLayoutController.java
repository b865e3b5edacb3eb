/*
 * Lists every registered camera serial as a row on a device settings page, lets the user delete
 * the checked rows, and keeps the main menu and the settings menu in step with which serials
 * remain and whether the product is in inactive mode. initialize loads the auto-download toggle,
 * builds one item controller per serial from SerialUtil, sets the delete button state, then
 * registers a camera listener with CameraData. controllerList and deviceListContainer's children
 * are kept in the same order. Delete, connection and serial events all end in refreshFunctionBtns,
 * which decides whether the delete button is usable. UI state changes go through the shared
 * SharedData scene and its nodes looked up by id.
 */
package ui.controller;

import callback.OnCheckListener;
import callback.OnYesNoClickListener;

import com.talvatia.lite.base.CONNECTION_STATE;
import com.talvatia.lite.pc.LiteCamera;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import ui.AramLite;
import ui.BuildOptions;
import ui.CameraData;
import ui.CameraListener;
import ui.Define;
import ui.SharedData;

import util.Log;
import util.SerialInfo;
import util.SerialUtil;
import util.SettingUtil;
import util.TextUtils;
import util.Utils;

public class DeviceActivationSettingLayoutController implements Initializable {

    private static final String TAG = DeviceActivationSettingLayoutController.class.getSimpleName();
    /**
     * Stylesheet URLs swapped into the main menu scene to change its look after a delete or a
     * successful authorization.
     */
    private String skinThemeUrl, hairThemeUrl;
    private String inactiveThemeUrl;

    {
        // Resolved once per instance in an initializer block; toExternalForm is called directly on
        // each getResource result, so each stylesheet must be on the classpath or construction
        // throws.
        skinThemeUrl = AramLite.class.getResource("fxml/css/skin1.css").toExternalForm();
        hairThemeUrl = AramLite.class.getResource("fxml/css/hair.css").toExternalForm();
        inactiveThemeUrl = AramLite.class.getResource("fxml/css/inactive.css").toExternalForm();
    }

    @FXML
    private VBox menuContainer;
    @FXML
    private Button deleteBtn;
    @FXML
    private VBox deviceListContainer;

    /**
     * One entry per row shown in deviceListContainer, added in the same order, so removing a
     * controller must also remove its container node.
     */
    private ArrayList<DeviceListItemController> controllerList;
    @FXML
    private ToggleButton onToggleBtn;

    @FXML
    private ToggleButton offToggleBtn;

    @FXML
    private ToggleGroup autoToggleGroup;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Runs first because it only needs the injected toggle buttons; controllerList must exist
        // before refreshDeviceListView, which clears it, and the delete button can only be judged
        // once the rows are loaded.
        loadAutoRecommendDownloadSettingValue();
        controllerList = new ArrayList<>();
        refreshDeviceListView();
        refreshFunctionBtns();
        setListener();
    }

    /**
     * Returns the row whose serial equals the stored last-connected serial, ignoring case. Returns
     * null if the setting is empty or no row matches; for example, stored "ab12" matches a row
     * with serial "AB12".
     */
    private DeviceListItemController getLastConnectedController() {
        String lastSerial = (String) SettingUtil.getSettingData("setting_last_connected_serial", "");
        if (lastSerial.isEmpty()) {
            return null;
        }
        for (DeviceListItemController controller : controllerList) {
            if (controller.getSerialInfo().getSerialNumber().equalsIgnoreCase(lastSerial)) {
                return controller;
            }
        }
        return null;
    }

    private void setListener() {
        CameraListener listener = new CameraListener() {
            @Override
            public boolean onConnection(CONNECTION_STATE state) {
                Log.e(TAG, "onConnection:" + state);
                // Both kinds of disconnect refresh only the row of the last-connected device and
                // re-evaluate the delete button, since that device may now be deletable.
                if (state == CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED || state == CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED_BY_OTHER_DEVICE) {
                    // Posted with Platform.runLater so the scene is changed on the JavaFX
                    // application thread, which JavaFX requires.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            DeviceListItemController controller = getLastConnectedController();
                            if (controller == null) {
                                return;
                            }
                            controller.refreshUI();
                            refreshFunctionBtns();
                        }
                    });
                } else if (state == CONNECTION_STATE.CONNECTION_STATE_WIFI) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            refreshFunctionBtns();
                        }
                    });
                }

                return true;
            }

            @Override
            public void onApScanComplete() {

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

            }

            @Override
            public void onGetApInfoError() {

            }

            @Override
            public void onGetPowerOffInterval(int minutes) {
            }

            @Override
            public void onGetSerialNumber(String serialNumber) {
                // Refreshes every row, not just one, then updates the recommend and settings menus
                // for the reported serial.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        for (DeviceListItemController controller : controllerList) {
                            if (controller != null) {
                                controller.refreshUI();
                            }
                        }
                        setEnableRecommendMenu(isEnableRecommendMenu(serialNumber));
                        refreshSettingMenu();
                    }
                });
            }

            @Override
            public void onGetThicknessRatio(String mode, String ratio) {

            }

        };

        // Hands the listener to the CameraData singleton, so these callbacks work against this
        // controller's rows and buttons.
        CameraData.getInstance().setCameraListener(listener);
    }

    @FXML
    private void onDeleteBtnClicked(ActionEvent event) {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        Utils.showYesNoDialog(rb.getString("AlertDeleteDeviceMessage"), rb.getString("Delete"), rb.getString("Cancel"), new OnYesNoClickListener() {
            @Override
            public void onYesClicked() {
                // Serials are collected before any row is removed, because getCheckedSerialNumber
                // and getCheckedController both read the check state from controllerList.
                ArrayList<String> checkSerialList = getCheckedSerialNumber();
                for (String serialNumber : checkSerialList) {
                    Log.e(TAG, "delete dir:" + Define.getInstance().getProductDirPath() + serialNumber + File.separator);
                    // Each device's data lives in a directory named by its serial under the
                    // product directory path, with a trailing separator.
                    File dir = new File(Define.getInstance().getProductDirPath() + serialNumber + File.separator);
                    Utils.deleteDir(dir, true);
                }

                SerialUtil.deleteSerialKey(checkSerialList);

                ArrayList<DeviceListItemController> checkedList = getCheckedController();
                for (DeviceListItemController controller : checkedList) {
                    controllerList.remove(controller);
                    deviceListContainer.getChildren().remove(controller.getContainer());
                }
                refreshFunctionBtns();

                String lastSerial = (String) SettingUtil.getSettingData("setting_last_connected_serial", "");
                // Only when the last-connected device was deleted: diagnosis type 1 and "skin" are
                // saved, the setting is cleared, and the skin stylesheet replaces all current
                // ones.
                if (checkSerialList.contains(lastSerial)) {
                    SharedData.getInstance().setCurrentDiagType(1);
                    Utils.writeFileString(Define.LAST_DIAG_TYPE_FILE, "skin", false);
                    SettingUtil.setSettingData("setting_last_connected_serial", "");
                    setEnableRecommendMenu(true);
                    SharedData.getInstance().getMainMenuScene().getStylesheets().clear();
                    SharedData.getInstance().getMainMenuScene().getStylesheets().add(skinThemeUrl);
                }
                // Serial infos are reread after the keys are deleted and before isInactiveMode is
                // checked, the same order used in disableMainMenuBtns and refreshSettingMenu.
                SerialUtil.getSerialInfos();
                // With CRM enabled and no active serials left, the inactive stylesheet replaces
                // whatever theme was set just above.
                if (BuildOptions.USE_CRM && SerialUtil.isInactiveMode()) {
                    SharedData.getInstance().getMainMenuScene().getStylesheets().clear();
                    SharedData.getInstance().getMainMenuScene().getStylesheets().add(inactiveThemeUrl);
                }
                disableMainMenuBtns();
                refreshSettingMenu();
            }

            @Override
            public void onNoClicked() {

            }
        });
    }

    /**
     * Looks up main menu nodes by id in the stage's scene. The crm nodes may be absent and are
     * null-checked; every other id is used directly.
     */
    private void disableMainMenuBtns() {
        SerialUtil.getSerialInfos();
        Node videoContainer = SharedData.getInstance().getStage().getScene().lookup("#videoContainer");
        Node diagnosisBtnContainer = SharedData.getInstance().getStage().getScene().lookup("#diagnosisBtnContainer");
        Node viewContainer = SharedData.getInstance().getStage().getScene().lookup("#viewContainer");
        Node videoBtn = SharedData.getInstance().getStage().getScene().lookup("#videoBtn");
        Node crmBtnContainer = SharedData.getInstance().getStage().getScene().lookup("#crmContainer");
        Node crmBtn = SharedData.getInstance().getStage().getScene().lookup("#customerManageBtn");
        Node diagnosisBtn = SharedData.getInstance().getStage().getScene().lookup("#diagnosisBtn");
        Node viewBtn = SharedData.getInstance().getStage().getScene().lookup("#viewBtn");
        Node homeBtn = SharedData.getInstance().getStage().getScene().lookup("#homeBtn");
        Node settingBtn = SharedData.getInstance().getStage().getScene().lookup("#settingBtn");
        // Each disable property is unbound before it is set or rebound, because JavaFX throws when
        // setValue is called on a bound property.
        homeBtn.disableProperty().unbind();
        videoBtn.disableProperty().unbind();
        diagnosisBtn.disableProperty().unbind();
        viewBtn.disableProperty().unbind();
        settingBtn.disableProperty().unbind();
        if (crmBtn != null) {
            crmBtn.disableProperty().unbind();
        }
        // In inactive mode, the video, diagnosis and view containers and buttons are disabled
        // (plus crm if present); home and setting buttons are left unbound and unchanged.
        if (SerialUtil.isInactiveMode()) {
            videoContainer.disableProperty().setValue(true);
            diagnosisBtnContainer.disableProperty().setValue(true);
            viewContainer.disableProperty().setValue(true);
            if (crmBtnContainer != null) {
                crmBtnContainer.disableProperty().setValue(true);
            }
            videoBtn.disableProperty().setValue(true);
            diagnosisBtn.disableProperty().setValue(true);
            viewBtn.disableProperty().setValue(true);

            if (crmBtn != null) {
                crmBtn.disableProperty().setValue(true);
            }
        } else {
            videoContainer.disableProperty().setValue(false);
            diagnosisBtnContainer.disableProperty().setValue(false);
            viewContainer.disableProperty().setValue(false);
            if (crmBtnContainer != null) {
                crmBtnContainer.disableProperty().setValue(false);
            }

            // Outside inactive mode, these buttons follow hydrationDiagnosisingProperty, so they
            // are disabled exactly while it is true, until the next unbind.
            homeBtn.disableProperty().bind(CameraData.getInstance().hydrationDiagnosisingProperty());
            videoBtn.disableProperty().bind(CameraData.getInstance().hydrationDiagnosisingProperty());
            diagnosisBtn.disableProperty().bind(CameraData.getInstance().hydrationDiagnosisingProperty());
            viewBtn.disableProperty().bind(CameraData.getInstance().hydrationDiagnosisingProperty());
            settingBtn.disableProperty().bind(CameraData.getInstance().hydrationDiagnosisingProperty());

            if (crmBtn != null) {
                crmBtn.disableProperty().bind(CameraData.getInstance().hydrationDiagnosisingProperty());
            }

        }

    }

    /**
     * Disables the general and diagnosis setting buttons, and the product setting button if
     * present, in inactive mode, and enables them otherwise. It rereads serial infos first so the
     * mode reflects the current keys.
     */
    private void refreshSettingMenu() {
        Node generalSettingBtn = SharedData.getInstance().getStage().getScene().lookup("#generalSettingBtn");
        Node diagnosisSettingBtn = SharedData.getInstance().getStage().getScene().lookup("#diagnosisSettingBtn");
        Node productSettingBtn = SharedData.getInstance().getStage().getScene().lookup("#productSettingBtn");
        SerialUtil.getSerialInfos();
        if (SerialUtil.isInactiveMode()) {
            generalSettingBtn.disableProperty().setValue(true);
            diagnosisSettingBtn.disableProperty().setValue(true);
            if (productSettingBtn != null) {
                productSettingBtn.disableProperty().setValue(true);
            }
        } else {
            generalSettingBtn.disableProperty().setValue(false);
            diagnosisSettingBtn.disableProperty().setValue(false);
            if (productSettingBtn != null) {
                productSettingBtn.disableProperty().setValue(false);
            }

        }

    }

    /**
     * Returns false for an empty serial, or when its info is found and marked authorized or
     * manual. Otherwise it returns true, including when no info is found; for example, an unknown
     * serial gives true, while an authorized one gives false.
     */
    private boolean isEnableRecommendMenu(String serialNumber) {
        Log.e(TAG, "isEnableRecommendMenu:" + serialNumber);

        if (TextUtils.isEmpty(serialNumber)) {
            return false;
        }
        SerialInfo info = SerialUtil.getSerialInfos(serialNumber);
        if (info != null && (info.getIsAuth() || info.getIsManual())) {
            return false;
        }

        return true;
    }

    private void setEnableRecommendMenu(boolean isDisable) {
    }

    /**
     * Returns the checked rows in list order, logging each row's check state on the way.
     */
    private ArrayList<DeviceListItemController> getCheckedController() {
        ArrayList<DeviceListItemController> checkedController = new ArrayList<>();
        for (DeviceListItemController controller : controllerList) {
            Log.e(TAG, "controller:" + controller.isCheck());
            if (controller.isCheck()) {
                checkedController.add(controller);
            }
        }
        return checkedController;
    }

    /**
     * Rebuilds the list from scratch: the container and controllerList are emptied, then one
     * device_list_item.fxml is loaded per serial with the shared resource bundle.
     */
    private void refreshDeviceListView() {

        deviceListContainer.getChildren().clear();
        controllerList.clear();
        ArrayList<SerialInfo> serialInfoList = SerialUtil.getSerialInfos();
        for (int i = 0; i < serialInfoList.size(); i++) {
            SerialInfo info = serialInfoList.get(i);
            try {

                FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/device_list_item.fxml"), SharedData.getInstance().getResourceBundle());
                Parent root = loader.load();
                DeviceListItemController controller = loader.getController();
                // Each row gets its serial info, a check listener that rechecks the delete button,
                // and an auth listener that updates the theme and menus.
                controller.setSerialInfo(info);
                controller.setOnCheckListener(new OnCheckListener() {
                    @Override
                    public void onChecked(boolean isCheck) {
                        refreshFunctionBtns();
                    }
                });

                controller.setOnAuthStatusListener(new DeviceListItemController.OnAuthStatusListener() {
                    @Override
                    public void onAuthSucess() {
                        SerialUtil.getSerialInfos();

                        // The stylesheets are always cleared, but the skin stylesheet is added
                        // back only when CRM is enabled and the last serial is authorized;
                        // otherwise the scene is left with none.
                        SharedData.getInstance().getMainMenuScene().getStylesheets().clear();
                        if (BuildOptions.USE_CRM && SerialUtil.isLastSerialAuthed()) {
                            SharedData.getInstance().getMainMenuScene().getStylesheets().add(skinThemeUrl);
                        }

                        refreshSettingMenu();
                        // Main menu buttons are refreshed through the shared main menu controller
                        // rather than disableMainMenuBtns.
                        SharedData.getInstance().getMainMenuController().refreshBtns();
                    }

                });
                // The row is added to both lists only after a successful load, so an IOException
                // skips that serial and keeps the list and container aligned.
                controllerList.add(controller);
                deviceListContainer.getChildren().add(controller.getContainer());
            } catch (IOException ex) {
                Logger.getLogger(GeneralSettingLayoutController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Disables delete when nothing is checked, or when any checked row is the Wi-Fi-connected last
     * serial. For example, with rows A and B checked and A connected, it returns early with delete
     * disabled; with only B checked, the count is 1 and delete is enabled.
     */
    private void refreshFunctionBtns() {
        int deleteCheckCount = 0;
        String lastSerial = (String) SettingUtil.getSettingData("setting_last_connected_serial", "");
        for (DeviceListItemController controller : controllerList) {
            if (controller.isCheck()) {
                // the currently connected device cannot be deleted
                if (isNetworkConnected() && lastSerial.equalsIgnoreCase(controller.getSerialInfo().getSerialNumber())) {
                    deleteBtn.disableProperty().setValue(true);
                    return;
                } else {
                    deleteCheckCount++;
                }
            }

        }

        deleteBtn.disableProperty().setValue(deleteCheckCount == 0);
    }

    /**
     * Counts as connected only when a camera instance exists and its state is exactly Wi-Fi; a
     * null camera gives false.
     */
    private boolean isNetworkConnected() {
        LiteCamera camera = CameraData.getInstance().getCameraInstance();
        if (camera != null) {
            return camera.getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_WIFI;
        }
        return false;
    }

    @FXML
    private void OnBtnClicked(MouseEvent event) {

        // Selection is set explicitly because a ToggleGroup lets a click deselect the already
        // selected button; this keeps one option selected. The choice is then persisted.
        onToggleBtn.selectedProperty().setValue(true);
        Utils.setSettingData("setting_recommend_auto_download", true);

    }

    @FXML
    private void OffBtnClicked(MouseEvent event) {

        // Same as the on button: forces selection so the group never ends up empty, and saves
        // false.
        offToggleBtn.selectedProperty().setValue(true);
        Utils.setSettingData("setting_recommend_auto_download", false);
    }

    private void loadAutoRecommendDownloadSettingValue() {
        // Defaults to on when the setting has never been saved.
        boolean isOn = Utils.getSettingBooleanData("setting_recommend_auto_download", true);

        if (isOn) {
            onToggleBtn.setSelected(true);
        } else {
            offToggleBtn.setSelected(true);
        }
    }

    private void refreshTheme() {
        String lastSerial = (String) SettingUtil.getSettingData("setting_last_connected_serial", "");
        char lensCode = lastSerial.charAt(3);
        int lensType = SerialUtil.getLensType(lensCode);
        if (lensType == 0) {
            SharedData.getInstance().setCurrentDiagType(1);
            Utils.writeFileString(Define.LAST_DIAG_TYPE_FILE, "skin", false);
            SharedData.getInstance().getMainMenuScene().getStylesheets().clear();
            SharedData.getInstance().getMainMenuScene().getStylesheets().add(skinThemeUrl);
        } else if (lensType == 1) {
            SharedData.getInstance().setCurrentDiagType(2);
            Utils.writeFileString(Define.LAST_DIAG_TYPE_FILE, "hair2", false);
            SharedData.getInstance().getMainMenuScene().getStylesheets().clear();
            SharedData.getInstance().getMainMenuScene().getStylesheets().add(hairThemeUrl);
        } else if (lensType == 3) {
            SharedData.getInstance().setCurrentDiagType(2);
            Utils.writeFileString(Define.LAST_DIAG_TYPE_FILE, "hair2", false);
            SharedData.getInstance().getMainMenuScene().getStylesheets().clear();
            SharedData.getInstance().getMainMenuScene().getStylesheets().add(hairThemeUrl);
        } else if (lensType == 2) {
            SharedData.getInstance().setCurrentDiagType(3);
            Utils.writeFileString(Define.LAST_DIAG_TYPE_FILE, "hair3", false);
            SharedData.getInstance().getMainMenuScene().getStylesheets().clear();
            SharedData.getInstance().getMainMenuScene().getStylesheets().add(hairThemeUrl);
        } else {
            SharedData.getInstance().setCurrentDiagType(1);
            Utils.writeFileString(Define.LAST_DIAG_TYPE_FILE, "skin", false);
            SharedData.getInstance().getMainMenuScene().getStylesheets().clear();
            SharedData.getInstance().getMainMenuScene().getStylesheets().add(skinThemeUrl);
        }
    }

    /**
     * Serial numbers of the checked rows in list order, used to name the directories and keys to
     * delete.
     */
    private ArrayList<String> getCheckedSerialNumber() {
        ArrayList<String> checkedList = new ArrayList<>();
        for (DeviceListItemController controller : controllerList) {
            if (controller.isCheck()) {
                checkedList.add(controller.getSerialInfo().getSerialNumber());
            }
        }
        return checkedList;
    }
}
