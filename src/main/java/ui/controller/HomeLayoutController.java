/*
 * Drives the home screen. It keeps one of three diagnosis modes (skin, hair 202, hair 203)
 * selected in a toggle group and applies the matching stylesheet to the main menu scene. It
 * records that mode in SharedData and in a last-type file, and paints the home label with the
 * mode's saved background image or a default style class. initialize removes mode buttons
 * according to the last connected serial's lens code and picks a starting mode; after that, every
 * selection change re-runs the theme and background steps. Inactive mode, as reported by
 * SerialUtil, forces skin, and in CRM builds also forces an inactive theme and the default
 * background.
 */
package ui.controller;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import ui.AramLite;
import ui.BuildOptions;
import ui.Define;
import ui.SharedData;

import util.Log;
import util.SerialUtil;
import util.SettingUtil;
import util.Utils;

public class HomeLayoutController implements Initializable{
    private static final String TAG = HomeLayoutController.class.getSimpleName();

    /**
     * Stylesheet URLs are resolved relative to the AramLite class. Both hair modes share
     * hairThemeUrl, and inactiveThemeUrl is applied only in CRM builds while inactive.
     */
    private String skinThemeUrl = AramLite.class.getResource("fxml/css/skin1.css").toExternalForm();
    private String hairThemeUrl = AramLite.class.getResource("fxml/css/hair.css").toExternalForm();
    private String inactiveThemeUrl = AramLite.class.getResource("fxml/css/inactive.css").toExternalForm();

    @FXML private Label homeLabel;
    @FXML private ToggleButton skinToggleBtn;
    @FXML private ToggleGroup modeToggleGroup;
    @FXML private Label versionLabel;

    @FXML private ToggleButton hairToggleBtn202;
    @FXML private ToggleButton hairToggleBtn203;
    @FXML private HBox modeBtnContainer;
    @FXML private VBox logoContainer;
    @FXML private Label bottomLabel;
    @FXML private Label topLabel;
    @FXML private HBox topLabelContainer;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        Log.i("HOME", "homeLabel : " + homeLabel);
        // Detaches the mode button row from the logo column, so the toggles are not shown there.
        // refreshDiagMode still removes and selects buttons in that row, and the toggle group
        // still drives the theme.
        logoContainer.getChildren().remove(modeBtnContainer);
        String homeLabelStyle = null;
        versionLabel.setText(Define.getInstance().getVersionString());
        modeToggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
                // Clicking the selected toggle clears the group's selection, so the old toggle is
                // reselected. refreshBackground and applySelectModeTheme both call equals on
                // getSelectedToggle(), which must not be null.
                if(newValue == null) {
                    oldValue.setSelected(true);
                } else {
                    applySelectModeTheme();
                }
                refreshBackground();
            }
        });
        homeLabel.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
                // Margins grow with the label height. At height 600 the top margin is (60 - 38) *
                // 0.5 = 11 and the bottom (78 - 38) * 0.5 = 20; at height 300 the top would be
                // negative and is clamped to 0.
                StackPane.setMargin(topLabelContainer, new Insets(Math.max((newValue.getHeight() *0.1 - 38) * 0.5, 0) , 0, 0, 0));
                StackPane.setMargin(bottomLabel, new Insets(0, 0, Math.max((newValue.getHeight() *0.13 - 38) * 0.5, 0) , 0));
            }
        });
        // Mode selection must come first, because refreshBackground reads the selected toggle that
        // refreshDiagMode sets.
        refreshDiagMode();
        refreshBackground();
    }

    /**
     * Clears any earlier inline style, then picks the background. In CRM builds while inactive, or
     * when the mode's saved image file is missing, the label gets only the home-image-default
     * class; otherwise an inline style stretches that file over the label.
     */
    private void refreshBackground() {
        Log.e(TAG, "refreshBackground");
        homeLabel.setStyle("");
        String homeLabelStyle = null;
        SerialUtil.getSerialInfos();
        if(BuildOptions.USE_CRM && SerialUtil.isInactiveMode()) {
            homeLabel.getStyleClass().clear();
            homeLabel.getStyleClass().add("home-image-default");
            return;
        }

        if(modeToggleGroup.getSelectedToggle().equals(skinToggleBtn)) {
            File bgFile = new File(Utils.getSettingStringData("setting_skin_home_bg_image"));
            if(!bgFile.exists()) {
                homeLabel.getStyleClass().clear();
                homeLabel.getStyleClass().add("home-image-default");
                return;
            }
            homeLabelStyle = String.format("-fx-background-image: url(\"file:///%s\");-fx-background-repeat: no-repeat;-fx-background-size: stretch;-fx-background-position: center;",
                    bgFile.getAbsolutePath().replace(File.separator, "/").replace(" ", "%20"));
        } else if(modeToggleGroup.getSelectedToggle().equals(hairToggleBtn202)) {
            File bgFile = new File(Utils.getSettingStringData("setting_hair2_home_bg_image"));
            if(!bgFile.exists()) {
                homeLabel.getStyleClass().clear();
                homeLabel.getStyleClass().add("home-image-default");
                return;
            }
            homeLabelStyle = String.format("-fx-background-image: url(\"file:///%s\");-fx-background-repeat: no-repeat;-fx-background-size: stretch;-fx-background-position: center;",
                    bgFile.getAbsolutePath().replace(File.separator, "/").replace(" ", "%20"));
        } else {
            File bgFile = new File(Utils.getSettingStringData("setting_hair3_home_bg_image"));
            if(!bgFile.exists()) {
                homeLabel.getStyleClass().clear();
                homeLabel.getStyleClass().add("home-image-default");
                return;
            }
            homeLabelStyle = String.format("-fx-background-image: url(\"file:///%s\");-fx-background-repeat: no-repeat;-fx-background-size: stretch;-fx-background-position: center;",
                    bgFile.getAbsolutePath().replace(File.separator, "/").replace(" ", "%20"));
        }
        homeLabel.setStyle(homeLabelStyle);
    }

    /**
     * Decides which mode buttons stay and which one is selected. The lens code is the fourth
     * character of the last connected serial, so a stored serial must have at least four
     * characters.
     */
    private void refreshDiagMode() {
        SerialUtil.getSerialInfos();
        if(SerialUtil.isInactiveMode()) {
            modeBtnContainer.visibleProperty().setValue(false);
            refreshSelectBtn(1);
            return;
        }

        ArrayList<Integer> visibleBtnIndexList = new ArrayList<>();
        String lastSerial = (String)SettingUtil.getSettingData("setting_last_connected_serial", "");
        boolean isSkinAdded = false;
        boolean isHair2Added = false;
        boolean isHair3Added = false;
        if(!lastSerial.isEmpty()) {
            char lensCode = lastSerial.charAt(3);
            int lensType = SerialUtil.getLensType(lensCode);
            Log.e(TAG, "lensCode:" + lensCode);
            // Lens type 0 keeps skin, 1 keeps hair 202, 2 keeps hair 203, 3 keeps both hair modes,
            // and any other value keeps all three. Indices 1, 2 and 3 match the cases in
            // refreshSelectBtn.
            if(lensType == 0){
                visibleBtnIndexList.add(1);
            } else if(lensType == 1) {
                visibleBtnIndexList.add(2);
            } else if(lensType == 3){
                visibleBtnIndexList.add(2);
                visibleBtnIndexList.add(3);
            } else if(lensType == 2){
                visibleBtnIndexList.add(3);
            } else {
                visibleBtnIndexList.add(1);
                visibleBtnIndexList.add(2);
                visibleBtnIndexList.add(3);
            }

        }

        // With no stored serial, no button is removed. The list only limits selection: to all
        // three modes in SOLUTIONIST mode, otherwise to skin and hair 202.
        if(lastSerial.isEmpty()) {
            if(SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
                visibleBtnIndexList.add(1);
                visibleBtnIndexList.add(2);
                visibleBtnIndexList.add(3);
            } else {
                visibleBtnIndexList.add(1);
                visibleBtnIndexList.add(2);
            }
        } else {
            if(!visibleBtnIndexList.contains(1)) {
                modeBtnContainer.getChildren().remove(skinToggleBtn);
            }
            if(!visibleBtnIndexList.contains(2)) {
                modeBtnContainer.getChildren().remove(hairToggleBtn202);
            }
            if(!visibleBtnIndexList.contains(3)) {
                modeBtnContainer.getChildren().remove(hairToggleBtn203);
            }
        }

        int selectBtnIndex = 1;
        if(!visibleBtnIndexList.contains(SharedData.getInstance().getCurrentDiagType())) {
            // fall back to the nearest lower visible type, wrapping to the last visible one
            int type = SharedData.getInstance().getCurrentDiagType();
            int max = 3;
            // With visible [2, 3] and current type 1, type drops straight to 0 and the last entry,
            // 3, is chosen. With visible [1] and current type 3, type 2 is skipped and 1 is
            // chosen.
            for(int i=0; i<max; i++) {
                type -= 1;
                Log.e(TAG, "visibleBtnIndexList.size():" + visibleBtnIndexList.size());
                if(type == 0) {
                    selectBtnIndex = visibleBtnIndexList.get(visibleBtnIndexList.size() -1);
                    break;
                }
                if(visibleBtnIndexList.contains(type)) {
                    selectBtnIndex = type;
                    break;
                }
            }
        } else {
            selectBtnIndex = SharedData.getInstance().getCurrentDiagType();
        }

        refreshSelectBtn(selectBtnIndex);
    }

    /**
     * Selecting a button fires the toggle group listener only when the selection actually changes.
     * applySelectModeTheme is therefore called here too, so the theme is applied even when the
     * button was already selected or the index is out of range.
     */
    private void refreshSelectBtn(int selectIndex) {
        switch (selectIndex) {
            case 1: {
                skinToggleBtn.setSelected(true);
            } break;
            case 2: {
                hairToggleBtn202.setSelected(true);
            } break;
            case 3: {
                hairToggleBtn203.setSelected(true);
            } break;
            default: break;
        }
        applySelectModeTheme();
    }

    /**
     * Stores the selected mode as the current diagnosis type, replaces the scene's stylesheets
     * with that mode's single theme, and writes skin, hair2 or hair3 to the last-type file. While
     * inactive it records skin first; in CRM builds it then applies the inactive theme and stops,
     * otherwise the selected toggle still decides the rest.
     */
    private void applySelectModeTheme() {
        SerialUtil.getSerialInfos();
        if(SerialUtil.isInactiveMode()) {
            SharedData.getInstance().setCurrentDiagType(SharedData.SKIN_TYPE);
            Utils.writeFileString(Define.LAST_DIAG_TYPE_FILE, "skin", false);
            if(BuildOptions.USE_CRM) {
                SharedData.getInstance().getMainMenuScene().getStylesheets().clear();
                SharedData.getInstance().getMainMenuScene().getStylesheets().add(inactiveThemeUrl);
                return;
            }
        }
        if(modeToggleGroup.getSelectedToggle().equals(skinToggleBtn)) {
            SharedData.getInstance().setCurrentDiagType(SharedData.SKIN_TYPE);
            SharedData.getInstance().getMainMenuScene().getStylesheets().clear();
            SharedData.getInstance().getMainMenuScene().getStylesheets().add(skinThemeUrl);
            Utils.writeFileString(Define.LAST_DIAG_TYPE_FILE, "skin", false);
        } else if(modeToggleGroup.getSelectedToggle().equals(hairToggleBtn202)) {
            SharedData.getInstance().setCurrentDiagType(SharedData.HAIR2_TYPE);
            SharedData.getInstance().getMainMenuScene().getStylesheets().clear();
            SharedData.getInstance().getMainMenuScene().getStylesheets().add(hairThemeUrl);
            Utils.writeFileString(Define.LAST_DIAG_TYPE_FILE, "hair2", false);
        } else {
            SharedData.getInstance().setCurrentDiagType(SharedData.HAIR3_TYPE);
            SharedData.getInstance().getMainMenuScene().getStylesheets().clear();
            SharedData.getInstance().getMainMenuScene().getStylesheets().add(hairThemeUrl);
            Utils.writeFileString(Define.LAST_DIAG_TYPE_FILE, "hair3", false);
        }
    }
}
