/*
 * Runs a settings screen in which a ToggleGroup of menu buttons decides which FXML detail layout
 * appears in the parent HBox given to initView. Each layout replaces whatever sits after that
 * HBox's first two children. initView must be called first, because it stores rootPanel and
 * installs the selection listener. It then calls refreshMenuBtns, which picks the theme stylesheet
 * and the starting button from the inactive-mode flag; a change of selection fires the listener
 * and loads the matching layout. setListener registers a camera listener whose connection callback
 * reruns refreshMenuBtns on the JavaFX thread.
 */
package ui.controller;

import com.talvatia.lite.base.CONNECTION_STATE;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import ui.AramLite;
import ui.CameraData;
import ui.CameraListener;
import ui.SharedData;

import util.Log;
import util.SerialInfo;
import util.SerialUtil;
import util.SettingUtil;
import util.TextUtils;

public class SettingMenuController implements Initializable {

    public enum SettingMode {
        GENERAL, DIAGNOSIS, ABOUT, UPLOAD, RECOMMEND_PRODUCT
    }

    private static final String TAG = SettingMenuController.class.getSimpleName();

    /**
     * Each URL is resolved when the controller is built; if a resource is missing, getResource
     * returns null and construction fails on toExternalForm.
     */
    private String skinThemeUrl = AramLite.class.getResource("fxml/css/skin1.css").toExternalForm();
    private String hairThemeUrl = AramLite.class.getResource("fxml/css/hair.css").toExternalForm();
    private String inactiveThemeUrl = AramLite.class.getResource("fxml/css/inactive.css").toExternalForm();

    @FXML
    private ToggleGroup menuToggleGroup;
    @FXML
    private ToggleButton generalSettingBtn;
    @FXML
    private ToggleButton diagnosisSettingBtn;
    @FXML
    private ToggleButton productSettingBtn;
    @FXML
    private ToggleButton aboutSettingBtn;

    /**
     * Parent row set by initView. Its first two children stay, and detail layouts go after them.
     * While it is null, the show methods load their FXML but attach nothing.
     */
    private HBox rootPanel;
    @FXML
    private ToggleButton deviceActivationSettingBtn;
    @FXML
    private VBox menuContainer;
    @FXML
    private ToggleButton uploadSettingBtn;

    /**
     * These handlers do nothing: switching layouts is done by the selection listener on
     * menuToggleGroup.
     */
    @FXML
    private void generalSettingBtnClicked(ActionEvent event) {
    }

    @FXML
    private void diagnosisSettingBtnClicked(ActionEvent event) {
    }

    @FXML
    private void aboutSettingBtnClicked(ActionEvent event) {
    }

    @FXML
    private void productSettingBtnClicked(ActionEvent event) {
    }

    @FXML
    private void activationSettingBtnClicked(ActionEvent event) {
    }

    @FXML
    private void uploadSettingBtnClicked(ActionEvent event) {
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    /**
     * Must run after FXML injection and before any layout is shown. The listener is installed
     * before refreshMenuBtns, so the first selection that method makes already loads a layout.
     */
    public void initView(HBox parentPanel) {
        rootPanel = parentPanel;

        menuToggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
                // newValue is null when the selected button is clicked again and the group ends up
                // with no selection. Reselecting oldValue keeps one button always selected, and
                // its layout is shown.
                if (newValue == null) {
                    oldValue.setSelected(true);
                    try {
                        showDetailLayout(oldValue);
                    } catch (IOException ex) {
                        Logger.getLogger(SettingMenuController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else {
                    try {
                        showDetailLayout(newValue);
                    } catch (IOException ex) {
                        Logger.getLogger(SettingMenuController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        });
        // The product button leaves the menu VBox, so it is no longer displayed. It stays in the
        // toggle group and in showDetailLayout's dispatch, and refreshMenuBtns still sets its
        // disable state, which overrides the value set on the next line.
        menuContainer.getChildren().remove(productSettingBtn);
        productSettingBtn.disableProperty().setValue(!isEnableRecommendMenu());

        refreshMenuBtns();
    }

    /**
     * The scene's stylesheets are cleared first so that only one theme applies. Inactive mode uses
     * the inactive sheet, disables three buttons and selects the activation button; otherwise the
     * skin sheet is used, those buttons are enabled and the general button is selected. Any
     * resulting change of selection loads the matching layout through the listener.
     */
    private void refreshMenuBtns() {
        if (SerialUtil.isInactiveMode()) {
            SharedData.getInstance().getMainMenuScene().getStylesheets().clear();
            SharedData.getInstance().getMainMenuScene().getStylesheets().add(inactiveThemeUrl);

            generalSettingBtn.disableProperty().setValue(true);
            diagnosisSettingBtn.disableProperty().setValue(true);
            productSettingBtn.disableProperty().setValue(true);
            deviceActivationSettingBtn.setSelected(true);
        } else {
            SharedData.getInstance().getMainMenuScene().getStylesheets().clear();
            SharedData.getInstance().getMainMenuScene().getStylesheets().add(skinThemeUrl);

            generalSettingBtn.disableProperty().setValue(false);
            diagnosisSettingBtn.disableProperty().setValue(false);
            productSettingBtn.disableProperty().setValue(false);
            generalSettingBtn.setSelected(true);
        }
    }

    /**
     * True only when a last-connected serial is stored, SerialUtil returns info for it, and that
     * info is auth or manual. Example: serial stored, isAuth false and isManual true gives true;
     * both false gives false.
     */
    private boolean isEnableRecommendMenu() {
        String serialNumber = (String) SettingUtil.getSettingData("setting_last_connected_serial", "");
        if (TextUtils.isEmpty(serialNumber)) {
            return false;
        }
        SerialInfo info = SerialUtil.getSerialInfos(serialNumber);
        if (info == null) {
            return false;
        }
        if (!info.getIsAuth() && !info.getIsManual()) {
            return false;
        }
        return true;
    }

    /**
     * All six show methods follow the same steps. They load the FXML with the shared resource
     * bundle, expect a ScrollPane root, pin it to all four AnchorPane edges, let it grow sideways,
     * drop rootPanel's children from index 2 onward, then append it. Example: children [a, b,
     * oldLayout] become [a, b, newLayout].
     */
    public void showGeneralSettingLayout() throws IOException {
        Log.e(TAG, "showGeneralSettingLayout");
        FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/general_setting_layout5.fxml"), SharedData.getInstance().getResourceBundle());
        ScrollPane child = (ScrollPane) loader.load();
        AnchorPane.setTopAnchor(child, 0.0);
        AnchorPane.setBottomAnchor(child, 0.0);
        AnchorPane.setRightAnchor(child, 0.0);
        AnchorPane.setLeftAnchor(child, 0.0);
        HBox.setHgrow(child, Priority.SOMETIMES);
        if (rootPanel != null) {
            if (rootPanel.getChildren().size() > 2) {
                rootPanel.getChildren().remove(2, rootPanel.getChildren().size());
            }
            rootPanel.getChildren().addAll(new Node[]{child});
        }
    }

    /**
     * Same steps as showGeneralSettingLayout, for the diagnosis layout.
     */
    public void showDiagnosisSettingLayout() throws IOException {
        FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/diagnosis_setting_layout.fxml"), SharedData.getInstance().getResourceBundle());
        ScrollPane child = (ScrollPane) loader.load();
        AnchorPane.setTopAnchor(child, 0.0);
        AnchorPane.setBottomAnchor(child, 0.0);
        AnchorPane.setRightAnchor(child, 0.0);
        AnchorPane.setLeftAnchor(child, 0.0);
        HBox.setHgrow(child, Priority.SOMETIMES);
        if (rootPanel != null) {
            if (rootPanel.getChildren().size() > 2) {
                rootPanel.getChildren().remove(2, rootPanel.getChildren().size());
            }
            rootPanel.getChildren().addAll(new Node[]{child});
        }
    }

    /**
     * Same steps as showGeneralSettingLayout, for the about layout.
     */
    public void showAboutSettingLayout() throws IOException {
        FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/about_setting_layout.fxml"), SharedData.getInstance().getResourceBundle());
        ScrollPane child = (ScrollPane) loader.load();
        AnchorPane.setTopAnchor(child, 0.0);
        AnchorPane.setBottomAnchor(child, 0.0);
        AnchorPane.setRightAnchor(child, 0.0);
        AnchorPane.setLeftAnchor(child, 0.0);
        HBox.setHgrow(child, Priority.SOMETIMES);
        if (rootPanel != null) {
            if (rootPanel.getChildren().size() > 2) {
                rootPanel.getChildren().remove(2, rootPanel.getChildren().size());
            }
            rootPanel.getChildren().addAll(new Node[]{child});
        }
    }

    public void showProductSettingLayout() throws IOException {
        FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/product_setting_layout2.fxml"), SharedData.getInstance().getResourceBundle());
        ScrollPane child = (ScrollPane) loader.load();
        // getController returns the layout's controller only after load, which is why it is read
        // at this point.
        ProductSettingLayoutController controller = (ProductSettingLayoutController) loader.getController();
        AnchorPane.setTopAnchor(child, 0.0);
        AnchorPane.setBottomAnchor(child, 0.0);
        AnchorPane.setRightAnchor(child, 0.0);
        AnchorPane.setLeftAnchor(child, 0.0);
        HBox.setHgrow(child, Priority.SOMETIMES);
        if (rootPanel != null) {
            if (rootPanel.getChildren().size() > 2) {
                rootPanel.getChildren().remove(2, rootPanel.getChildren().size());
            }
            rootPanel.getChildren().addAll(new Node[]{child});
            // The product controller's initView runs only once its layout is attached, and not at
            // all while rootPanel is null.
            controller.initView();
        }
    }

    /**
     * Same steps as showGeneralSettingLayout, for the activation layout that refreshMenuBtns
     * selects in inactive mode.
     */
    public void showActivationSettingLayout() throws IOException {
        FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/device_activation_setting_layout2.fxml"), SharedData.getInstance().getResourceBundle());
        ScrollPane child = (ScrollPane) loader.load();
        DeviceActivationSettingLayoutController controller = (DeviceActivationSettingLayoutController) loader.getController();
        AnchorPane.setTopAnchor(child, 0.0);
        AnchorPane.setBottomAnchor(child, 0.0);
        AnchorPane.setRightAnchor(child, 0.0);
        AnchorPane.setLeftAnchor(child, 0.0);
        HBox.setHgrow(child, Priority.SOMETIMES);
        if (rootPanel != null) {
            if (rootPanel.getChildren().size() > 2) {
                rootPanel.getChildren().remove(2, rootPanel.getChildren().size());
            }
            rootPanel.getChildren().addAll(new Node[]{child});
        }
    }

    /**
     * Same steps as showGeneralSettingLayout, for the upload layout.
     */
    public void showUploadSettingLayout() throws IOException {
        FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/upload_setting_layout.fxml"), SharedData.getInstance().getResourceBundle());
        ScrollPane child = (ScrollPane) loader.load();
        UploadSettingLayoutController controller = (UploadSettingLayoutController) loader.getController();
        AnchorPane.setTopAnchor(child, 0.0);
        AnchorPane.setBottomAnchor(child, 0.0);
        AnchorPane.setRightAnchor(child, 0.0);
        AnchorPane.setLeftAnchor(child, 0.0);
        HBox.setHgrow(child, Priority.SOMETIMES);
        if (rootPanel != null) {
            if (rootPanel.getChildren().size() > 2) {
                rootPanel.getChildren().remove(2, rootPanel.getChildren().size());
            }
            rootPanel.getChildren().addAll(new Node[]{child});
        }
    }

    /**
     * Dispatches by identity against the injected buttons; a toggle that matches none of them
     * changes nothing.
     */
    private void showDetailLayout(Toggle selectBtn) throws IOException {
        if (selectBtn == generalSettingBtn) {
            showGeneralSettingLayout();
        } else if (selectBtn == diagnosisSettingBtn) {
            showDiagnosisSettingLayout();
        } else if (selectBtn == productSettingBtn) {
            showProductSettingLayout();
        } else if (selectBtn == deviceActivationSettingBtn) {
            showActivationSettingLayout();
        } else if (selectBtn == aboutSettingBtn) {
            showAboutSettingLayout();
        } else if (selectBtn == uploadSettingBtn) {
            showUploadSettingLayout();
        }
    }

    /**
     * Registers a camera listener with CameraData. The only callback with an effect is
     * onConnection, so the menu is refreshed whenever the connection state changes.
     */
    public void setListener() {
        CameraListener listener = new CameraListener() {
            @Override
            public boolean onPreview(byte[] data) {
                return false;
            }

            @Override
            public boolean onShot(byte[] data) {
                return false;
            }

            @Override
            public boolean onConnection(CONNECTION_STATE state) {
                // Platform.runLater queues refreshMenuBtns on the JavaFX application thread, where
                // scene and control changes must be made, whatever thread delivers the callback.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        refreshMenuBtns();
                    }
                });
                return false;
            }

            @Override
            public boolean onPreviewReady() {
                return false;
            }

            @Override
            public void onApScanComplete() {

            }

            @Override
            public void onBatteryStatusChanged(int level, int isCharge) {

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
}
