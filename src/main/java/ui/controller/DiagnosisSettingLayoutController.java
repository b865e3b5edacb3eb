/*
 * Builds a settings pane for diagnosis options and keeps it in sync with stored setting keys. On
 * initialization it fills the skin section with one checkbox per skin measurement, removes menu
 * sections according to the lens type read from the last connected serial, and selects each
 * two-button group from its stored value. After that, the button handlers write each choice
 * straight back through Utils.setSettingData, while each checkbox controller handles its own part
 * of the shared "setting_skin_diagmode" key. Each toggle group gets a listener that refuses an
 * empty selection.
 */
package ui.controller;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.json.JSONArray;

import ui.AramLite;
import ui.SharedData;

import util.SerialUtil;
import util.SettingUtil;
import util.TextUtils;
import util.Utils;

public class DiagnosisSettingLayoutController implements Initializable {

    private static final String TAG = DiagnosisSettingLayoutController.class.getSimpleName();

    @FXML
    private ToggleButton asianToggleBtn;

    @FXML
    private ToggleButton europeanToggleBtn;

    @FXML
    private ToggleButton onToggleBtn;

    @FXML
    private ToggleButton offToggleBtn;

    @FXML
    private ToggleGroup skinTypeToggleGroup;

    @FXML
    private ToggleGroup autoToggleGroup;

    private ToggleButton diagCheckBtn8;

    private Label diagMenuLabel8;

    @FXML
    private VBox skinSelectMenuRootContainer;

    @FXML
    private VBox skinSelectMenuContainer;

    @FXML
    private VBox hair2SelectMenuRootContainer;

    @FXML
    private VBox hair2SelectMenuContainer;

    @FXML
    private VBox hair3SelectMenuRootContainer;

    @FXML
    private VBox hair3SelectMenuContainer;

    @FXML
    private ToggleButton algoAnalysisOnBtn;

    @FXML
    private ToggleGroup analysisToggleGroup;

    @FXML
    private ToggleButton algoAnalysisOffBtn;

    /**
     * Parent of the skin, hair2, hair3 and drag-drop sections; hiding a section means removing its
     * root node from here, so a removed section cannot come back without reloading the layout.
     */
    @FXML
    private VBox menuContainer;

    @FXML
    private VBox dragDropContainer;

    @FXML
    private ToggleButton dragOnToggleBtn;

    @FXML
    private ToggleGroup dragDropToggleGroup;

    @FXML
    private ToggleButton dragOffToggleBtn;

    @FXML
    private Label hair2DiagSettingTitle;

    @FXML
    private Label label;

    @FXML
    private Label label1;

    @FXML
    private Label label11;

    @FXML
    private Label label2;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The checkbox grid is built first and the sections are pruned next, so the skin grid is
        // filled even if its section is later removed. The toggle values are loaded before the
        // listeners are attached.
        updateDiagMenuUI();
        refreshMenuContainerVisible();
        loadSkinTypeModeSettingValue();
        loadAutoAnalyzingSettingValue();
        loadAlgoAnalysisSettingValue();
        loadDragDropSettingValue();

        // Each group always keeps one toggle selected: deselecting re-selects the previous toggle
        skinTypeToggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>(){
            public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle) {
                if (new_toggle == null) {
                    old_toggle.setSelected(true);
                }
            }
        });

        autoToggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>(){
            public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle) {
                if (new_toggle == null) {
                    old_toggle.setSelected(true);
                }
            }
        });

        analysisToggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>(){
            public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle) {
                if (new_toggle == null) {
                    old_toggle.setSelected(true);
                }
            }
        });

        dragDropToggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>(){
            public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle) {
                if (new_toggle == null) {
                    old_toggle.setSelected(true);
                }
            }
        });
    }

    /**
     * Selects On or Off from "setting_algo_analysis", which defaults to false (Off) when nothing
     * is stored.
     */
    private void loadAlgoAnalysisSettingValue() {
        boolean ret = Utils.getSettingBooleanData("setting_algo_analysis", false);
        if (ret) {
            algoAnalysisOnBtn.setSelected(true);
        } else {
            algoAnalysisOffBtn.setSelected(true);
        }
    }

    /**
     * Decides which selection sections stay visible. An empty stored serial, meaning nothing has
     * been connected yet, keeps all three sections.
     */
    private void refreshMenuContainerVisible() {
        String lastSerial = (String) SettingUtil.getSettingData("setting_last_connected_serial", "");
        boolean isSkinAdded = false;
        boolean isHair2Added = false;
        boolean isHair3Added = false;

        if (lastSerial.isEmpty()) {
            isSkinAdded = true;
            isHair2Added = true;
            isHair3Added = true;
        } else {
            // The fourth character of a non-empty serial is read, so a stored serial must have at
            // least four characters.
            char lensCode = lastSerial.charAt(3);
            int lensType = SerialUtil.getLensType(lensCode);
            if (lensType == 0) {    //피부 전용렌즈
                isSkinAdded = true;
            } else if (lensType == 1) {    // 2세대 모발 전용 렌즈
                isHair2Added = true;
            } else if (lensType == 3){
                isHair2Added = true;
                isHair3Added = true;
            } else if (lensType == 2){  //3세대 모발 전용 렌즈
                isHair3Added = true;
            } else {
                isSkinAdded = true;
                isHair2Added = true;
                isHair3Added = true;
            }
        }

        // Removal runs only for flags left false. For example, lens type 1 removes the skin and
        // hair3 sections and keeps hair2.
        if (!isSkinAdded) {
            menuContainer.getChildren().remove(skinSelectMenuRootContainer);
        }
        if (!isHair2Added) {
            menuContainer.getChildren().remove(hair2SelectMenuRootContainer);
        }
        if (!isHair3Added) {
            menuContainer.getChildren().remove(hair3SelectMenuRootContainer);
        }
    }

    /**
     * Fills the skin section with a two-column grid of checkboxes, one per skin measurement, and
     * initializes the stored mode list on first use.
     */
    private void updateDiagMenuUI() {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();

        try {
            GridPane grid = new GridPane();
            skinSelectMenuContainer.getChildren().add(grid);
            // The stored value is read once before the loop, so seeding the key below does not
            // change how the checkboxes are initially checked.
            String diagModeSettingValue = Utils.getSettingStringData("setting_skin_diagmode");
            String[] skinDiagMode = null;
            String[] skinLabelText = null;

            // These English identifiers are the values saved under the setting key, while
            // skinLabelText holds the localized captions at the same indexes. The two arrays must
            // stay the same length and in the same order.
            skinDiagMode = new String[]{"Hydration", "Sebum", "Pore", "Melanin", "Elasticity", "Wrinkle", "Trouble"};
            skinLabelText = new String[]{rb.getString("Hydration"), rb.getString("Sebum"), rb.getString("Pore"),
                    rb.getString("Melanin"), rb.getString("Elasticity"), rb.getString("Wrinkle"), rb.getString("Trouble")};

            // When nothing is stored yet, all seven identifiers are saved as a JSON array, so
            // every measurement starts out enabled.
            if (TextUtils.isEmpty(diagModeSettingValue)) {
                ArrayList<String> list = new ArrayList<>();
                Collections.addAll(list, skinDiagMode);
                Utils.setSettingData("setting_skin_diagmode", new JSONArray(list).toString());
            }


            // The same constraint object is added twice, giving two columns of 50% width each.
            ColumnConstraints column = new ColumnConstraints();
            column.setPercentWidth(50);
            grid.getColumnConstraints().add(column);
            grid.getColumnConstraints().add(column);

            for (int i = 0; i < skinDiagMode.length; ++i) {
                FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/setting_checkbox.fxml"), SharedData.getInstance().getResourceBundle());
                Node item = loader.load();
                SettingCheckboxController controller = loader.getController();
                controller.setTag(skinDiagMode[i]);
                controller.setSettingKey("setting_skin_diagmode");
                controller.setText(skinLabelText[i]);
                controller.setSelectErrorListener(selectErrorListener);
                if (TextUtils.isEmpty(diagModeSettingValue)) {
                    controller.setChecked(true);
                } else {
                    // A mode is checked when its identifier appears as a substring of the stored
                    // JSON text.
                    controller.setChecked(diagModeSettingValue.contains(skinDiagMode[i]));
                }
                // Items fill the grid row by row. For example, i=5 (Wrinkle) goes to column 1, row
                // 2, and i=6 (Trouble) goes to column 0, row 3.
                grid.add(item, i % 2, i / 2);
            }
        } catch (IOException ex) {
            Logger.getLogger(GeneralSettingLayoutController.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Runs after the grid is built or after an IOException is logged, so the drag-drop section
        // is removed even though its buttons are still loaded from "setting_use_drag_drop".
        menuContainer.getChildren().remove(dragDropContainer);

    }

    /**
     * Shared by every skin checkbox controller. Its onNoneSelected callback shows the localized
     * "SelectMenuWarning" message in a dialog.
     */
    private SettingCheckboxController.SelectErrorListener selectErrorListener = new SettingCheckboxController.SelectErrorListener() {
        @Override
        public void onNoneSelected() {
            ResourceBundle rb = SharedData.getInstance().getResourceBundle();
            Utils.showMessageDialog(rb.getString("SelectMenuWarning"));
        }
    };

    private void loadSkinTypeModeSettingValue() {
        // Stored value 0 selects Asian; any other value, including the 1 written by
        // europeanBtnClicked, selects European.
        int skinType = Utils.getSettingIntData("setting_skin_type", 0);
        if (skinType == 0) {
            asianToggleBtn.setSelected(true);
        } else {
            europeanToggleBtn.setSelected(true);
        }
    }

    private void loadAutoAnalyzingSettingValue() {
        boolean isOn = Utils.getSettingBooleanData("setting_auto_analyzing", false);
        if (isOn) {
            onToggleBtn.setSelected(true);
        } else {
            offToggleBtn.setSelected(true);
        }
    }

    private void loadDragDropSettingValue() {
        // Unlike the other boolean settings here, drag-drop defaults to on when nothing is stored.
        boolean isOn = Utils.getSettingBooleanData("setting_use_drag_drop", true);
        if (isOn) {
            dragOnToggleBtn.setSelected(true);
        } else {
            dragOffToggleBtn.setSelected(true);
        }
    }

    /**
     * Saves 0, the value that loadSkinTypeModeSettingValue maps back to the Asian button. The
     * visible selection is left to the toggle group and its listener.
     */
    @FXML
    private void asianBtnClicked(MouseEvent event) {
        Utils.setSettingData("setting_skin_type", 0);
    }

    @FXML
    private void europeanBtnClicked(MouseEvent event) {
        Utils.setSettingData("setting_skin_type", 1);
    }

    @FXML
    private void autoAnalysisOnBtnClicked(MouseEvent event) {
        Utils.setSettingData("setting_auto_analyzing", true);
    }

    @FXML
    private void autoAnalysisOffBtnClicked(MouseEvent event) {
        Utils.setSettingData("setting_auto_analyzing", false);
    }

    /**
     * Selects this button before saving, so a click on the already-selected button still ends with
     * it selected and the stored value set to true.
     */
    @FXML
    private void algoAnalysisOnBtnClicked(MouseEvent event) {
        algoAnalysisOnBtn.selectedProperty().setValue(true);
        Utils.setSettingData("setting_algo_analysis", true);
    }

    @FXML
    private void algoAnalysisOffBtnClicked(MouseEvent event) {
        algoAnalysisOffBtn.selectedProperty().setValue(true);
        Utils.setSettingData("setting_algo_analysis", false);
    }

    /**
     * Selects the button and then saves true under the same key that loadDragDropSettingValue
     * reads.
     */
    @FXML
    private void onDragOnBtnClicked(MouseEvent event) {
        dragOnToggleBtn.setSelected(true);
        Utils.setSettingData("setting_use_drag_drop", true);
    }

    @FXML
    private void onDragOffBtnClicked(MouseEvent event) {
        dragOffToggleBtn.setSelected(true);
        Utils.setSettingData("setting_use_drag_drop", false);
    }
}
