/*
 * Drives the side menu of a diagnosis screen: nine toggle buttons (indexes 0–8), age, gender and
 * skin-type pickers, a result button and a customer photo. initView wires listeners and bindings,
 * builds mSelectModeList (the enabled modes, in cycling order) and picks the starting index. Menu
 * clicks, hardware keys (a KeyListener registered with CameraData) and the result window all set
 * mCurrentIndex and call refreshIndex, which runs drawSkinLayout to map the index through
 * Define.SkinModeIndex to one of the show*Layout methods. Those load an FXML panel plus a
 * remote-menu panel and swap them into rootPanel or into the scene's #diagBox node. State is
 * shared through the SharedData and CameraData singletons; button user data is set only in
 * initView, so the menu handlers depend on it having run.
 */
package ui.controller;

import com.talvatia.lite.base.KEY_ID;
import com.talvatia.lite.base.KEY_STATE;

import database.CustomerInfo;
import database.SkinDiagnosisInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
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
import ui.KeyListener;
import ui.SharedData;
import ui.bundles.AcneBundle;
import ui.bundles.DiagnosisBundle;
import ui.bundles.HemoglobinBundle;
import ui.bundles.MelaninBundle;
import ui.bundles.PoreBundle;
import ui.bundles.WrinkleBundle;

import util.Log;
import util.SerialUtil;
import util.TextUtils;
import util.Utils;

/**
 * Holds the last child controller created for each kind of panel, the current mode index and the
 * list of enabled modes; most behaviour reads the SharedData singleton (main menu, diagnosis type,
 * compare list, results) rather than fields of its own.
 */
public class SubMenuLayoutController implements Initializable {
    private final String TAG = getClass().getSimpleName();
    /**
     * Bounds passed to the Image constructor in applyCustomerInfo; with preserveRatio set, the
     * photo is scaled so that it fits inside 100×100 before it is cropped to a square.
     */
    private final int IMAGE_RESIZE_WIDTH = 100;
    private final int IMAGE_RESIZE_HEIGHT = 100;
    /**
     * Resolved once, when the controller is constructed, and used only to theme the
     * customer-selection window: the skin sheet for SKIN_TYPE, the hair sheet otherwise. A missing
     * resource makes getResource return null, so construction would fail with a
     * NullPointerException.
     */
    private String skinThemeUrl = AramLite.class.getResource("fxml/css/skin1.css").toExternalForm();
    private String hairThemeUrl = AramLite.class.getResource("fxml/css/hair.css").toExternalForm();

    @FXML
    private ImageView userImage;
    @FXML
    private Button exitBtn;
    @FXML
    private Label settingBtn;
    @FXML
    private StackPane imageStackPane;
    /**
     * Each menu row N is a menuContainerN HBox holding a toggle (menuBtnN), a completion label
     * (menuCompleteBtnN) and an arrow (menuArrowN). The arrow's visibility is bound to the
     * toggle's selection, the label shows when a result exists, and refreshMenuContainer takes
     * whole rows out of menuBox.
     */
    @FXML
    private Label menuCompleteBtn1;
    @FXML
    private ToggleButton menuBtn1;
    @FXML
    private ImageView menuArrow1;
    @FXML
    private Label menuCompleteBtn2;
    @FXML
    private ToggleButton menuBtn2;
    @FXML
    private ImageView menuArrow2;
    @FXML
    private Label menuCompleteBtn3;
    @FXML
    private ToggleButton menuBtn3;
    @FXML
    private ImageView menuArrow3;
    @FXML
    private Label menuCompleteBtn4;
    @FXML
    private ToggleButton menuBtn4;
    @FXML
    private ImageView menuArrow4;
    @FXML
    private Label menuCompleteBtn5;
    @FXML
    private ToggleButton menuBtn5;
    @FXML
    private ImageView menuArrow5;
    @FXML
    private Label menuCompleteBtn6;
    @FXML
    private ToggleButton menuBtn6;
    @FXML
    private ImageView menuArrow6;
    @FXML
    private Label menuCompleteBtn7;
    @FXML
    private ToggleButton menuBtn7;
    @FXML
    private ImageView menuArrow7;
    @FXML
    private HBox menuContainer1;
    @FXML
    private HBox menuContainer2;
    @FXML
    private HBox menuContainer3;
    @FXML
    private HBox menuContainer4;
    @FXML
    private HBox menuContainer5;
    @FXML
    private HBox menuContainer6;
    @FXML
    private HBox menuContainer7;
    /**
     * Parent of the nine menu rows; refreshMenuContainer removes rows from it, so its child count
     * drops when fewer modes are enabled.
     */
    @FXML
    private VBox menuBox;

    /**
     * Set by initView rather than by FXML injection. The live-diagnosis show methods keep its
     * first two children and replace everything after them with a new panel and a remote-menu
     * panel; while it is null those methods only log and attach nothing.
     */
    private HBox rootPanel;
    @FXML
    private ComboBox<String> skinTypeComboBtn;
    @FXML
    private ChoiceBox<String> ageChoiceBtn;
    /**
     * Gender toggles; the listener added in initView keeps one of them selected at all times and
     * mirrors the choice into SharedData as "gender_male" or "gender_female".
     */
    @FXML
    private ToggleGroup genderToggleGroup;
    /**
     * Groups the nine menu toggles so that selecting one deselects the rest; its listener in
     * initView converts the selected toggle into mCurrentIndex.
     */
    @FXML
    private ToggleGroup menuToggleGroup;
    @FXML
    private AnchorPane testContainer;
    @FXML
    private Label genderImage;
    @FXML
    private ToggleButton maleToggleBtn;
    @FXML
    private ToggleButton femaleToggleBtn;
    @FXML
    private Button showResultBtn;

    /**
     * Bundle handed in by FXMLLoader through initialize; used only to build the Pore, Melanin,
     * Acne, Wrinkle and Hemoglobin diagnosis bundles, while labels and child FXML use SharedData's
     * bundle instead.
     */
    private ResourceBundle mLanguageBundle = null;
    /**
     * Current mode as an index, read through Define.SkinModeIndex.values() by drawSkinLayout,
     * ageUpdated and skinTypeUpdated, so it must stay below that enum's length. The hair branch of
     * changeMode steps it through hair enum lengths instead.
     */
    private int mCurrentIndex = 0;
    /**
     * Ordinals of the enabled modes, in the order in which the up and down keys cycle through
     * them. It is filled by getSelectModeInfoOnDiagMode or getSelectModeInfoOnCompare; when empty,
     * initView starts at index 0 and no menu rows are removed.
     */
    private ArrayList<Integer> mSelectModeList = new ArrayList<>();

    @FXML
    private HBox menuContainer8;
    @FXML
    private Label menuCompleteBtn8;
    @FXML
    private ToggleButton menuBtn8;
    @FXML
    private ImageView menuArrow8;
    @FXML
    private HBox menuContainer9;
    @FXML
    private ToggleButton menuBtn9;
    @FXML
    private ImageView menuArrow9;
    @FXML
    private Label menuCompleteBtn9;
    @FXML
    private Label userName;

    /**
     * Every menuBtnActionN handler reads the index that initBtnUserData stored on its button
     * (menuBtn8 carries 7) and redraws. The int cast unboxes the user data, so a click before
     * initView has run fails with a NullPointerException.
     */
    @FXML
    private void menuBtnAction8(ActionEvent event) {
        mCurrentIndex = (int) ((Node) event.getSource()).getUserData();
        refreshIndex();
    }

    @FXML
    private void menuBtnAction9(ActionEvent event) {
        mCurrentIndex = (int) ((Node) event.getSource()).getUserData();
        refreshIndex();
    }

    /**
     * The close listener is told first, then this controller's key listener and every child
     * panel's key listener are removed, so hardware keys stop reaching a menu that is being
     * closed.
     */
    @FXML
    private void exitBtnAction(ActionEvent event) {
        if (listener != null) {
            listener.OnClosed();
        }
        setKeyListener(false);
    }

    private void import5M(ActionEvent event) {
        try {
            Utils.copyFolder(new File(Define.getInstance().getDocumentDirPath() + "5M"), new File(Define.TEMP_DIR));
        } catch (IOException ex) {
            Logger.getLogger(MainMenuLayoutController.class.getName()).log(Level.SEVERE, null, ex);
        }

        try {
            drawSkinLayout();
        } catch (IOException ex) {
            Logger.getLogger(SubMenuLayoutController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @FXML
    private void menuBtnAction2(ActionEvent event) {
        mCurrentIndex = (int) ((Node) event.getSource()).getUserData();
        refreshIndex();
    }

    @FXML
    private void menuBtnAction3(ActionEvent event) {
        mCurrentIndex = (int) ((Node) event.getSource()).getUserData();
        refreshIndex();
    }

    @FXML
    private void menuBtnAction4(ActionEvent event) {
        mCurrentIndex = (int) ((Node) event.getSource()).getUserData();
        refreshIndex();
    }

    @FXML
    private void menuBtnAction5(ActionEvent event) {
        mCurrentIndex = (int) ((Node) event.getSource()).getUserData();
        refreshIndex();
    }

    @FXML
    private void menuBtnAction6(ActionEvent event) {
        mCurrentIndex = (int) ((Node) event.getSource()).getUserData();
        refreshIndex();
    }

    @FXML
    private void menuBtnAction7(ActionEvent event) {
        mCurrentIndex = (int) ((Node) event.getSource()).getUserData();
        refreshIndex();
    }

    /**
     * Same pattern as the other menu handlers; menuBtn1 carries 0, which drawSkinLayout maps to
     * the question panel.
     */
    @FXML
    private void menuBtnAction1(ActionEvent event) {
        mCurrentIndex = (int) ((Node) event.getSource()).getUserData();
        refreshIndex();
    }

    /**
     * Called by FXMLLoader after injection; it only keeps the bundle. The real setup waits for
     * initView, which needs the parent panel.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        mLanguageBundle = rb;
        Log.e(TAG, "SubMenuLayoutController initialize");
    }

    private OnCloseListener listener;

    /**
     * Single-callback hook; setOnCloseListener replaces any earlier listener, and exitBtnAction is
     * the place here that invokes it.
     */
    public interface OnCloseListener {
        void OnClosed();
    }

    public void setOnCloseListener(OnCloseListener listener) {
        this.listener = listener;
    }

    /**
     * Hardware-key handler registered with CameraData through setKeyListener(true). It returns
     * true for the menu up, down and mode keys it handles, and false for every other key and for
     * the mode key in compare mode.
     */
    private KeyListener mKeyListener = new KeyListener() {
        @Override
        public boolean onKey(KEY_ID keyId, KEY_STATE state) {
            Log.e(TAG, "keyId:" + keyId);
            switch (keyId) {
                // Up steps backward and down steps forward through the modes; changeMode wraps at
                // either end and redraws the panel.
                case KEY_ID_MENU_UP:
                    changeMode(false);
                    return true;
                case KEY_ID_MENU_DOWN:
                    changeMode(true);
                    return true;
                case KEY_ID_MENU_MODE:
                    // don't show result layout when compare mode
                    if (SharedData.getInstance().getCompareList() != null) {
                        return false;
                    }

                    try {
                        Log.e(TAG, "CameraData.getInstance().isPreviewVisible():" + CameraData.getInstance().isPreviewVisible());
                        Log.e(TAG, "showResultBtn.disabledProperty().getValue():" + showResultBtn.disabledProperty().getValue());
                        Log.e(TAG, "SharedData.getInstance().isIsDiagnosised():" + SharedData.getInstance().isIsDiagnosised());
                        // The result window opens only when the camera preview is hidden, the
                        // result button is enabled (its disable state is bound to the diagnosed
                        // flag in initView) and a diagnosis has been recorded. Any exception from
                        // building the window is logged, and the key still counts as handled.
                        if (!CameraData.getInstance().isPreviewVisible() && !showResultBtn.disabledProperty().getValue() && SharedData.getInstance().isIsDiagnosised()) {
                            showSkinResult();
                        }
                    } catch (Exception ex) {
                        Logger.getLogger(SubMenuLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    return true;
                default:
                    break;
            }

            return false;
        }
    };

    /**
     * Registration is asymmetric: true adds only this controller's listener, while false also
     * switches off every child panel's key listener through removeAllKeyListener.
     */
    public void setKeyListener(boolean listen) {
        Log.e(TAG, "setKeyListener");
        if (listen) {
            CameraData.getInstance().setKeyListener(mKeyListener);
        } else {
            CameraData.getInstance().removeKeyListener(mKeyListener);
            removeAllKeyListener();
        }
    }

    /**
     * Must run on the FX thread after FXML injection. The order matters: pickers are filled and
     * listeners attached first, so the later selections (starting mode, customer data or saved
     * gender, age and skin type) fire those listeners and push values into SharedData and the
     * child controllers.
     */
    public void initView(HBox parentPanel) {
        Log.e(TAG, "initView");
        rootPanel = parentPanel;

        ResourceBundle bundle = SharedData.getInstance().getResourceBundle();
        // The six labels map choice index i to age (i + 1) × 10, so index 0 is 10 and index 5 is
        // 60. The age listener and the (age − 10) / 10 lookups below rely on this order; for
        // example, age 30 gives index 2.
        List<String> values = Arrays.asList(bundle.getString("Age10"), bundle.getString("Age20"),
                bundle.getString("Age30"), bundle.getString("Age40"), bundle.getString("Age50"), bundle.getString("Age60"));
        ageChoiceBtn.setItems(FXCollections.observableList(values));
        // This selection happens before the age listener exists, so it neither stores an age nor
        // calls ageUpdated; the real age is selected at the end of initView.
        ageChoiceBtn.getSelectionModel().select(0);
        // add listener to gender button.
        genderToggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
                Log.e(TAG, "oldValue:" + oldValue + " ,newValue:" + newValue);

                if (newValue == null) { // don't allow unselect all toggle button
                    oldValue.setSelected(true);
                } else {
                    // The style class is swapped and applyCss is called so the gender icon changes
                    // at once. The stored string is what the end of initView reads back to
                    // reselect the button when no customer is loaded.
                    if (genderToggleGroup.getSelectedToggle().equals(maleToggleBtn)) {
                        Log.e(TAG, "male Toggle select");
                        genderImage.getStyleClass().clear();
                        genderImage.getStyleClass().add("male-image-label");
                        genderImage.applyCss();
                        SharedData.getInstance().setUserGender("gender_male");
                    } else {
                        Log.e(TAG, "female Toggle select");
                        genderImage.getStyleClass().clear();
                        genderImage.getStyleClass().add("female-image-label");
                        genderImage.applyCss();
                        SharedData.getInstance().setUserGender("gender_female");
                    }
                    // gender changed!
                    genderUpdated();
                }
            }
        });

        // Selecting a toggle only updates mCurrentIndex and stops the preview through
        // setCurrentMode; drawing the panel is left to the handlers and to drawSkinLayout.
        // Completion styles are refreshed only outside compare mode, where refreshCompleteBtns has
        // already reset them.
        menuToggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
                if (newValue == null) {
                    oldValue.setSelected(true); // don't allow unselect all toggle button
                    setCurrentMode(oldValue);
                } else {
                    setCurrentMode(newValue);
                }

                if (SharedData.getInstance().getCompareList() == null) {
                    refreshToggleMenu();
                }
            }
        });
        ageChoiceBtn.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // With a customer loaded, applyCustomerInfo stores the exact age itself, so only a
                // manual choice is written here; index 3, for example, stores 40. ageUpdated runs
                // in both cases.
                if (SharedData.getInstance().getCurrentCustomerInfo() == null) {
                    Log.e(TAG, "setAge-2:" + (newValue.intValue() + 1) * 10);
                    SharedData.getInstance().setAgeValue((newValue.intValue() + 1) * 10);
                }

                // age changed!
                ageUpdated();
            }
        });

        // The combo box is filled and its initial selection written straight to SharedData before
        // its listener is attached, so that first selection triggers no skinTypeUpdated.
        initSkinTypeComboBtn();

        skinTypeComboBtn.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // The stored value is the list index: 0 for the first entry ("Asian") and 1 for
                // the second ("European"), matching the order in initSkinTypeComboBtn.
                SharedData.getInstance().setSkinType(newValue.intValue());

                // skintype changed!
                skinTypeUpdated();
            }
        });
        // These are bindings, so an arrow's visibility cannot be set directly afterwards; it
        // follows whichever toggle is selected.
        menuArrow1.visibleProperty().bind(menuBtn1.selectedProperty());
        menuArrow2.visibleProperty().bind(menuBtn2.selectedProperty());
        menuArrow3.visibleProperty().bind(menuBtn3.selectedProperty());
        menuArrow4.visibleProperty().bind(menuBtn4.selectedProperty());
        menuArrow5.visibleProperty().bind(menuBtn5.selectedProperty());
        menuArrow6.visibleProperty().bind(menuBtn6.selectedProperty());
        menuArrow7.visibleProperty().bind(menuBtn7.selectedProperty());
        menuArrow8.visibleProperty().bind(menuBtn8.selectedProperty());
        menuArrow9.visibleProperty().bind(menuBtn9.selectedProperty());

        // Must run before refreshMenuContainer; in compare mode it may make menuContainer8
        // visible, and refreshMenuContainer can still remove that row from menuBox.
        refreshCompleteBtns();

        showResultBtn.disableProperty().bind(SharedData.getInstance().isDiagnosisedProperty().not()); // disable until diagnosis complete
        // Builds mSelectModeList and removes the disabled rows; the starting index chosen just
        // below depends on this list being filled first.
        refreshMenuContainer();
        // The user data must be set before any drawSkinLayout call, because each of its cases
        // reads a button's user data back as an int.
        initBtnUserData();

        if (SharedData.getInstance().getCompareList() != null) {
            showResultBtn.visibleProperty().setValue(false);
        }

        // Outside the diagnosis menu and outside compare mode, selecting menuBtn2 fires the toggle
        // listener, which sets mCurrentIndex to 1. Otherwise the index is the first enabled mode,
        // or 0 when none is enabled, and no toggle is selected here.
        if (SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS && SharedData.getInstance().getCompareList() == null) {
            menuBtn2.setSelected(true);
        } else {
            if (mSelectModeList.isEmpty()) {
                mCurrentIndex = 0;
            } else {
                mCurrentIndex = mSelectModeList.get(0);
            }
        }

        // The exit button appears everywhere except the diagnosis menu, with one exception inside
        // it: HAIR2_TYPE with the drag-and-drop setting on (the setting defaults to true).
        if (SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS ||
                (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE &&
                        Utils.getSettingBooleanData("setting_use_drag_drop", true))) {
            exitBtn.visibleProperty().setValue(Boolean.TRUE);
        }

        refreshMenuText();
        // A loaded customer locks the pickers to the customer's data. Otherwise the last gender,
        // age and skin type are restored from SharedData; an age of 50, for example, selects index
        // 4. Selecting a gender fires the gender listener and so reaches genderUpdated.
        if (SharedData.getInstance().getCurrentCustomerInfo() != null) {
            applyCustomerInfo();
        } else {
            if (SharedData.getInstance().getUserGender().equals("gender_male")) {
                maleToggleBtn.selectedProperty().setValue(Boolean.TRUE);
            } else {
                femaleToggleBtn.selectedProperty().setValue(Boolean.TRUE);
            }
            ageChoiceBtn.getSelectionModel().select((SharedData.getInstance().getAgeValue() - 10) / 10);
            skinTypeComboBtn.getSelectionModel().select(SharedData.getInstance().getSkinType());
        }
    }

    /**
     * Compare mode hides every completion label and resets the toggle styles. For SKIN_TYPE, each
     * label is bound to its result being non-zero, and all nine buttons are disabled while a
     * hydration measurement is running. Other diagnosis types get neither.
     */
    private void refreshCompleteBtns() {
        if (SharedData.getInstance().getCompareList() != null) { // compare mode!
            menuCompleteBtn1.visibleProperty().setValue(Boolean.FALSE);
            menuCompleteBtn2.visibleProperty().setValue(Boolean.FALSE);
            menuCompleteBtn3.visibleProperty().setValue(Boolean.FALSE);
            menuCompleteBtn4.visibleProperty().setValue(Boolean.FALSE);
            menuCompleteBtn5.visibleProperty().setValue(Boolean.FALSE);
            menuCompleteBtn6.visibleProperty().setValue(Boolean.FALSE);
            menuCompleteBtn7.visibleProperty().setValue(Boolean.FALSE);
            menuCompleteBtn8.visibleProperty().setValue(Boolean.FALSE);
            menuCompleteBtn9.visibleProperty().setValue(Boolean.FALSE);
            resetToggleMenu(); // at compare mode, don't show complete image button in menu too.
            // In the wizard app mode with a non-skin diagnosis type, the eighth row is shown even
            // in compare mode.
            if (SharedData.getInstance().getAppMode() == SharedData.AppMode.WIZARD &&
                    SharedData.getInstance().getCurrentDiagType() != SharedData.SKIN_TYPE) {
                menuContainer8.visibleProperty().setValue(true);
            }
            return;
        }

        if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
            // The question label follows a boolean property, while the other eight labels use
            // isNotEqualTo(0), so a stored result of exactly zero reads as "not measured".
            menuCompleteBtn1.visibleProperty().bind(SharedData.getInstance().questionIsDiagProperty());
            menuCompleteBtn2.visibleProperty().bind(SharedData.getInstance().hydrationResultValueProperty().isNotEqualTo(0));
            menuCompleteBtn3.visibleProperty().bind(SharedData.getInstance().sebumUResultValueProperty().isNotEqualTo(0));
            menuCompleteBtn4.visibleProperty().bind(SharedData.getInstance().poreResultValueProperty().isNotEqualTo(0));
            menuCompleteBtn5.visibleProperty().bind(SharedData.getInstance().melaninResultValueProperty().isNotEqualTo(0));
            menuCompleteBtn6.visibleProperty().bind(SharedData.getInstance().elasticityResultValueProperty().isNotEqualTo(0));
            menuCompleteBtn7.visibleProperty().bind(SharedData.getInstance().wrinkleResultValueProperty().isNotEqualTo(0));
            menuCompleteBtn8.visibleProperty().bind(SharedData.getInstance().acneResultValueProperty().isNotEqualTo(0));
            menuCompleteBtn9.visibleProperty().bind(SharedData.getInstance().hemoglobinResultValueProperty().isNotEqualTo(0));

            menuBtn1.disableProperty().bind(CameraData.getInstance().hydrationDiagnosisingProperty());
            menuBtn2.disableProperty().bind(CameraData.getInstance().hydrationDiagnosisingProperty());
            menuBtn3.disableProperty().bind(CameraData.getInstance().hydrationDiagnosisingProperty());
            menuBtn4.disableProperty().bind(CameraData.getInstance().hydrationDiagnosisingProperty());
            menuBtn5.disableProperty().bind(CameraData.getInstance().hydrationDiagnosisingProperty());
            menuBtn6.disableProperty().bind(CameraData.getInstance().hydrationDiagnosisingProperty());
            menuBtn7.disableProperty().bind(CameraData.getInstance().hydrationDiagnosisingProperty());
            menuBtn8.disableProperty().bind(CameraData.getInstance().hydrationDiagnosisingProperty());
            menuBtn9.disableProperty().bind(CameraData.getInstance().hydrationDiagnosisingProperty());
        }
    }

    /**
     * The cell factory styles only the drop-down list cells; the box's button cell is a separate
     * property and is not replaced here. The saved setting defaults to index 0 and is mirrored
     * into SharedData because no listener is attached yet.
     */
    private void initSkinTypeComboBtn() {
        skinTypeComboBtn.setCellFactory(skinTypeComboCellFactory);
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        ObservableList<String> list = FXCollections.observableArrayList();
        list.addAll(rb.getString("Asian"), rb.getString("European"));
        skinTypeComboBtn.setItems(list);

        int skinType = Utils.getSettingIntData("setting_skin_type", 0);
        skinTypeComboBtn.getSelectionModel().select(skinType);
        SharedData.getInstance().setSkinType(skinType);
    }

    /**
     * Supplies a fresh SkinTypeComboBoxCell for each list cell the combo box's popup requests.
     */
    private Callback<ListView<String>, ListCell<String>> skinTypeComboCellFactory = new Callback<ListView<String>, ListCell<String>>() {
        @Override
        public ListCell<String> call(ListView<String> param) {
            return new SkinTypeComboBoxCell();
        }
    };

    /**
     * Renders each entry with the graphic from combobox_item2.fxml instead of plain text. Empty or
     * null cells clear their graphic; any other update loads the FXML again, so every refresh
     * builds new nodes. Load errors are printed, and the cell then keeps whatever graphic it had.
     */
    private class SkinTypeComboBoxCell extends ListCell<String> {
        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            if (item == null || empty) {
                setGraphic(null);
            } else {
                FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/combobox_item2.fxml"));
                try {
                    Parent root = loader.load();
                    ComboboxItemController controller = loader.getController();
                    controller.setLabelText(item);
                    controller.setLabelWidth(250);
                    setGraphic(controller.getItemContainer());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * These values are the menu indexes that setCurrentMode assigns to the same buttons.
     * drawSkinLayout copies them back into mCurrentIndex, and the ordinals in mSelectModeList use
     * the same numbering (7 is the acne row, 8 the hemoglobin row).
     */
    private void initBtnUserData() {
        menuBtn1.setUserData(0);
        menuBtn2.setUserData(1);
        menuBtn3.setUserData(2);
        menuBtn4.setUserData(3);
        menuBtn5.setUserData(4);
        menuBtn6.setUserData(5);
        menuBtn7.setUserData(6);
        menuBtn8.setUserData(7);
        menuBtn9.setUserData(8);
    }

    /**
     * Labels come from SharedData's bundle; the eighth row is keyed "Trouble", the same token that
     * enables ACNE in the skin diagnosis-mode setting.
     */
    private void refreshMenuText() {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();

        menuBtn1.setText(rb.getString("Question"));
        menuBtn2.setText(rb.getString("Hydration"));
        menuBtn3.setText(rb.getString("Sebum"));
        menuBtn4.setText(rb.getString("Pore"));
        menuBtn5.setText(rb.getString("Melanin"));
        menuBtn6.setText(rb.getString("Elasticity"));
        menuBtn7.setText(rb.getString("Wrinkle"));
        menuBtn8.setText(rb.getString("Trouble"));
        menuBtn9.setText(rb.getString("Hemoglobin"));
    }

    /**
     * In question mode (index 0) nothing is notified. Otherwise every child controller that has
     * ever been created is told, not only the one on screen, because each keeps its own
     * gender-dependent display.
     */
    private void genderUpdated() {
        Log.e(TAG, "genderUpdated");
        if (mCurrentIndex == 0) { // question mode
        } else {
            if (mHydrationDiagnosisLayoutController != null) {
                mHydrationDiagnosisLayoutController.genderChanged();
            }
            if (mSebumDiagnosisLayoutController != null) {
                mSebumDiagnosisLayoutController.genderChanged();
            }
            if (mElasticityDiagnosisLayoutController != null) {
                mElasticityDiagnosisLayoutController.genderChanged();
            }
            if (mDiagnosisLayoutController != null) {
                mDiagnosisLayoutController.genderChanged();
            }
        }
    }

    /**
     * Only the controller matching the current mode hears about the age change; Pore, Melanin,
     * Acne, Wrinkle and Hemoglobin share mDiagnosisLayoutController. QUESTION falls to default. An
     * index beyond the enum's length throws ArrayIndexOutOfBoundsException.
     */
    private void ageUpdated() {
        switch (Define.SkinModeIndex.values()[mCurrentIndex]) {
            case HYDRATION:
                if (mHydrationDiagnosisLayoutController != null) {
                    mHydrationDiagnosisLayoutController.ageChanged();
                }
                break;
            case ELASTICITY:
                if (mElasticityDiagnosisLayoutController != null) {
                    mElasticityDiagnosisLayoutController.ageChanged();
                }
                break;
            case SEBUM:
                if (mSebumDiagnosisLayoutController != null) {
                    mSebumDiagnosisLayoutController.ageChanged();
                }
                break;
            case PORE:
            case MELANIN:
            case ACNE:
            case WRINKLE:
            case HEMOGLOBIN:
                if (mDiagnosisLayoutController != null) {
                    mDiagnosisLayoutController.ageChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks the target controller from the current mode in the same way as ageUpdated, with the
     * same enum bounds; QUESTION notifies nobody.
     */
    private void skinTypeUpdated() {
        switch (Define.SkinModeIndex.values()[mCurrentIndex]) {
            case HYDRATION:
                if (mHydrationDiagnosisLayoutController != null) {
                    mHydrationDiagnosisLayoutController.skinTypeChanged();
                }
                break;
            case ELASTICITY:
                if (mElasticityDiagnosisLayoutController != null) {
                    mElasticityDiagnosisLayoutController.skinTypeChanged();
                }
                break;
            case SEBUM:
                if (mSebumDiagnosisLayoutController != null) {
                    mSebumDiagnosisLayoutController.ageChanged();
                }
                break;
            case PORE:
            case MELANIN:
            case ACNE:
            case WRINKLE:
            case HEMOGLOBIN:
                if (mDiagnosisLayoutController != null) {
                    mDiagnosisLayoutController.ageChanged();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Any running preview is stopped and the webcam's stored frames are cleared before the index
     * changes, so a frame from the previous mode is not carried over. The toggle is matched by
     * identity; an unknown toggle leaves mCurrentIndex as it was. Nothing is drawn here.
     */
    private void setCurrentMode(Toggle selectBtn) {
        Log.e(TAG, "setCurrentMode:" + CameraData.getInstance().isPreviewVisible());
        Log.e(TAG, "hairIndex:" + mCurrentIndex);
        if (CameraData.getInstance().isPreviewVisible()) {
            CameraData.getInstance().stopPreview();
        }

        // clear saved bitmap
        if (SharedData.getInstance().getWebCamInstance() != null) {
            SharedData.getInstance().getWebCamInstance().clear();
        }

        if (selectBtn == menuBtn1) {
            mCurrentIndex = 0;
        } else if (selectBtn == menuBtn2) {
            mCurrentIndex = 1;
        } else if (selectBtn == menuBtn3) {
            mCurrentIndex = 2;
        } else if (selectBtn == menuBtn4) {
            mCurrentIndex = 3;
        } else if (selectBtn == menuBtn5) {
            mCurrentIndex = 4;
        } else if (selectBtn == menuBtn6) {
            mCurrentIndex = 5;
        } else if (selectBtn == menuBtn7) {
            mCurrentIndex = 6;
        } else if (selectBtn == menuBtn8) {
            mCurrentIndex = 7;
        } else if (selectBtn == menuBtn9) {
            mCurrentIndex = 8;
        }
    }

    /**
     * The five image-based modes share this shape: the diagnosis menu gets the live panel in
     * rootPanel, and any other menu gets the result panel in #diagBox. Each overwrites
     * mDiagnosisLayoutController, so gender and age notices reach only the latest of the five.
     */
    private void showPoreLayout() throws IOException {
        if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
            mDiagnosisLayoutController = showLayout(new PoreBundle(mLanguageBundle));
        } else {
            mDiagnosisLayoutController = showLayoutWithResult(new PoreBundle(mLanguageBundle));
        }
    }

    private void showMelaninLayout() throws IOException {
        if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
            mDiagnosisLayoutController = showLayout(new MelaninBundle(mLanguageBundle));
        } else {
            mDiagnosisLayoutController = showLayoutWithResult(new MelaninBundle(mLanguageBundle));
        }
    }

    private void showAcneLayout() throws IOException {
        if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
            mDiagnosisLayoutController = showLayout(new AcneBundle(mLanguageBundle));
        } else {
            mDiagnosisLayoutController = showLayoutWithResult(new AcneBundle(mLanguageBundle));
        }
    }

    private void showWrinkleLayout() throws IOException {
        if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
            mDiagnosisLayoutController = showLayout(new WrinkleBundle(mLanguageBundle));
        } else {
            mDiagnosisLayoutController = showLayoutWithResult(new WrinkleBundle(mLanguageBundle));
        }
    }

    private void showHemoglobinLayout() throws IOException {
        if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
            mDiagnosisLayoutController = showLayout(new HemoglobinBundle(mLanguageBundle));
        } else {
            mDiagnosisLayoutController = showLayoutWithResult(new HemoglobinBundle(mLanguageBundle));
        }
    }

    /**
     * Every child's keys are switched off first so the new panel is the only one listening. The
     * remote menu's camera button is disabled only for non-skin types with drag-and-drop on. With
     * four children in rootPanel, indexes 2 and 3 are removed and the two new panels appended,
     * keeping four. A null rootPanel still returns the controller, with nothing attached and no
     * listeners set.
     */
    private DiagnosisLayoutController showLayout(DiagnosisBundle bundle) throws IOException {
        removeAllKeyListener();
        FXMLLoader loader = null;
        if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
            loader = new FXMLLoader(AramLite.class.getResource("fxml/diagnosis_layout.fxml"), SharedData.getInstance().getResourceBundle());
        } else {
            loader = new FXMLLoader(AramLite.class.getResource("fxml/diagnosis_layout_hair.fxml"), SharedData.getInstance().getResourceBundle());
        }
        ScrollPane child = loader.load();
        DiagnosisLayoutController controller = loader.getController();
        controller.setDiagnosisBundle(bundle);

        loader = new FXMLLoader(AramLite.class.getResource("fxml/remote_menu_layout2.fxml"), SharedData.getInstance().getResourceBundle());
        AnchorPane removeLayout = loader.load();
        // The loader variable now points at the remote-menu loader, so getController here returns
        // the RemoteMenuLayoutController, not the diagnosis one.
        if (Utils.getSettingBooleanData("setting_use_drag_drop", true) && SharedData.getInstance().getCurrentDiagType() != SharedData.SKIN_TYPE) {
            RemoteMenuLayoutController remoteController = loader.getController();
            remoteController.setCameraBtnDisable(true);
        }

        // Zero anchors stretch the scroll pane if it ends up in an AnchorPane; Hgrow SOMETIMES
        // lets it take spare width in the HBox it is actually added to.
        AnchorPane.setTopAnchor(child, 0d);
        AnchorPane.setBottomAnchor(child, 0d);
        AnchorPane.setRightAnchor(child, 0d);
        AnchorPane.setLeftAnchor(child, 0d);
        HBox.setHgrow(child, Priority.SOMETIMES);

        if (rootPanel == null) {
            Log.e("TAG", "node is null");
        } else {
            if (rootPanel.getChildren().size() > 2) {
                rootPanel.getChildren().remove(2, rootPanel.getChildren().size()); // First split panel 영역
            }
            controller.setListener();
            controller.setKeyListener(true);
            rootPanel.getChildren().addAll(child, removeLayout);
        }
        return controller;
    }

    /**
     * Shows the diagnosis layout inside the "#diagBox" container of the main stage.
     *
     * @param bundle
     * @return
     * @throws IOException
     */
    private DiagnosisLayoutController showLayoutWithResult(DiagnosisBundle bundle) throws IOException {
        // Unlike showLayout, the remote menu here always gets a white background and a disabled
        // camera button, and the panels go into the main stage's #diagBox. That node must exist in
        // the stage's scene; lookup returns null otherwise and the cast chain fails.
        removeAllKeyListener();
        FXMLLoader loader = null;
        if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
            loader = new FXMLLoader(AramLite.class.getResource("fxml/diagnosis_layout.fxml"), SharedData.getInstance().getResourceBundle());
        } else {
            loader = new FXMLLoader(AramLite.class.getResource("fxml/diagnosis_layout_hair.fxml"), SharedData.getInstance().getResourceBundle());
        }
        ScrollPane child = loader.load();
        DiagnosisLayoutController controller = loader.getController();
        controller.setDiagnosisBundle(bundle);

        loader = new FXMLLoader(AramLite.class.getResource("fxml/remote_menu_layout2.fxml"), SharedData.getInstance().getResourceBundle());
        AnchorPane remoteLayout = loader.load();
        RemoteMenuLayoutController remoteController = loader.getController();
        remoteController.setBackgroundColorWhite();
        remoteController.setCameraBtnDisable(true);

        AnchorPane.setTopAnchor(child, 0d);
        AnchorPane.setBottomAnchor(child, 0d);
        AnchorPane.setRightAnchor(child, 0d);
        AnchorPane.setLeftAnchor(child, 0d);
        HBox.setHgrow(child, Priority.SOMETIMES);

        HBox diagBox = (HBox) SharedData.getInstance().getStage().getScene().lookup("#diagBox");
        // When #diagBox holds more than two children, everything after the first is removed before
        // the two new panels are appended; three children, for example, become one and then three
        // again.
        if (diagBox.getChildren().size() > 2) {
            diagBox.getChildren().remove(1, diagBox.getChildren().size());
        }
        diagBox.getChildren().addAll(child, remoteLayout);

        controller.setListener();
        controller.setKeyListener(true);
        return controller;
    }

    /**
     * The mode string is set before the FXML loads, in case the hydration controller reads it
     * while it initialises. The camera button stays enabled for live measuring, and the controller
     * is kept for the gender, age and skin-type notices.
     */
    private void showMoistureLayout() throws IOException {
        removeAllKeyListener();

        SharedData.getInstance().setCurrentMode("MODE_SKIN_HYDRATION");
        FXMLLoader loader;
        loader = new FXMLLoader(AramLite.class.getResource("fxml/hydration_diagnosis_layout2.fxml"), SharedData.getInstance().getResourceBundle());
        ScrollPane child = loader.load();
        mHydrationDiagnosisLayoutController = loader.getController();

        loader = new FXMLLoader(AramLite.class.getResource("fxml/remote_menu_layout2.fxml"), SharedData.getInstance().getResourceBundle());
        AnchorPane remoteLayout = loader.load();
        RemoteMenuLayoutController controller = loader.getController();
        controller.setCameraBtnDisable(false);

        AnchorPane.setTopAnchor(child, 0d);
        AnchorPane.setBottomAnchor(child, 0d);
        AnchorPane.setRightAnchor(child, 0d);
        AnchorPane.setLeftAnchor(child, 0d);

        HBox.setHgrow(child, Priority.SOMETIMES);
        if (rootPanel == null) {
            Log.e("TAG", "node is null");
        } else {
            Log.e(TAG, "child size:" + rootPanel.getChildren().size());
            if (rootPanel.getChildren().size() > 2) {
                rootPanel.getChildren().remove(2, rootPanel.getChildren().size()); // First split panel 영역
            }
            mHydrationDiagnosisLayoutController.setListener();
            mHydrationDiagnosisLayoutController.setKeyListener(true);
            rootPanel.getChildren().addAll(child, remoteLayout);
        }
    }

    /**
     * Same flow as the hydration panel, but a null rootPanel is skipped without logging, and the
     * elasticity controller is kept for the change notices.
     */
    private void showElasticityLayout() throws IOException {
        removeAllKeyListener();

        SharedData.getInstance().setCurrentMode("MODE_SKIN_ELASTICITY");
        FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/elasticity_diagnosis_layout.fxml"), SharedData.getInstance().getResourceBundle());
        ScrollPane child = loader.load();
        mElasticityDiagnosisLayoutController = loader.getController();

        loader = new FXMLLoader(AramLite.class.getResource("fxml/remote_menu_layout2.fxml"), SharedData.getInstance().getResourceBundle());
        AnchorPane remoteLayout = loader.load();
        RemoteMenuLayoutController controller = loader.getController();
        controller.setCameraBtnDisable(false);

        AnchorPane.setTopAnchor(child, 0d);
        AnchorPane.setBottomAnchor(child, 0d);
        AnchorPane.setRightAnchor(child, 0d);
        AnchorPane.setLeftAnchor(child, 0d);

        HBox.setHgrow(child, Priority.SOMETIMES);
        if (rootPanel != null) {
            Log.e(TAG, "child size:" + rootPanel.getChildren().size());
            if (rootPanel.getChildren().size() > 2) {
                rootPanel.getChildren().remove(2, rootPanel.getChildren().size()); // First split panel 영역
            }

            mElasticityDiagnosisLayoutController.setListener();
            mElasticityDiagnosisLayoutController.setKeyListener(true);
            rootPanel.getChildren().addAll(child, remoteLayout);
        }
    }

    /**
     * Result view of elasticity: camera disabled, white remote menu, panels placed in #diagBox
     * under the same more-than-two trimming rule as the other result views.
     */
    private void showElasticityLayoutWithResult() throws IOException {
        removeAllKeyListener();

        SharedData.getInstance().setCurrentMode("MODE_SKIN_ELASTICITY");
        FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/elasticity_diagnosis_layout.fxml"), SharedData.getInstance().getResourceBundle());
        ScrollPane child = loader.load();
        mElasticityDiagnosisLayoutController = loader.getController();

        loader = new FXMLLoader(AramLite.class.getResource("fxml/remote_menu_layout2.fxml"), SharedData.getInstance().getResourceBundle());
        AnchorPane remoteLayout = loader.load();
        RemoteMenuLayoutController controller = loader.getController();
        controller.setCameraBtnDisable(true);
        controller.setBackgroundColorWhite();

        AnchorPane.setTopAnchor(child, 0d);
        AnchorPane.setBottomAnchor(child, 0d);
        AnchorPane.setRightAnchor(child, 0d);
        AnchorPane.setLeftAnchor(child, 0d);
        HBox.setHgrow(child, Priority.SOMETIMES);

        HBox diagBox = (HBox) SharedData.getInstance().getStage().getScene().lookup("#diagBox");
        if (diagBox.getChildren().size() > 2) {
            diagBox.getChildren().remove(1, diagBox.getChildren().size());
        }
        diagBox.getChildren().addAll(child, remoteLayout);

        mElasticityDiagnosisLayoutController.setListener();
        mElasticityDiagnosisLayoutController.setKeyListener(true);
    }

    /**
     * Mode 0 is passed for hydration and 1 for elasticity by drawSkinLayout, yet the mode string
     * is set to hydration in both cases. Only one panel is added, without a remote menu, so
     * #diagBox is trimmed to its first child whenever it holds more than one. Child key listeners
     * are left untouched.
     */
    private void showCompareHydrationLayout(int mode) throws IOException {
        SharedData.getInstance().setCurrentMode("MODE_SKIN_HYDRATION");
        FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/compare_hydration_layout2.fxml"),
                SharedData.getInstance().getResourceBundle());
        ScrollPane child = loader.load();
        CompareHydrationLayoutController controller = loader.getController();
        controller.initView(mode);

        AnchorPane.setTopAnchor(child, 0d);
        AnchorPane.setBottomAnchor(child, 0d);
        AnchorPane.setRightAnchor(child, 0d);
        AnchorPane.setLeftAnchor(child, 0d);
        HBox.setHgrow(child, Priority.SOMETIMES);

        HBox diagBox = (HBox) SharedData.getInstance().getStage().getScene().lookup("#diagBox");
        Log.e(TAG, "size-2:" + diagBox.getChildren().size());
        if (diagBox.getChildren().size() > 1) {
            diagBox.getChildren().remove(1, diagBox.getChildren().size());
        }

        diagBox.getChildren().addAll(child);
    }

    /**
     * Sebum comparison: one panel, #diagBox trimmed to its first child, and the sebum mode string
     * passed both to SharedData and to the compare controller.
     */
    private void showCompareSebumLayout() throws IOException {
        SharedData.getInstance().setCurrentMode("MODE_SKIN_SEBUM");
        FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/compare_sebum_layout3.fxml"),
                SharedData.getInstance().getResourceBundle());
        ScrollPane child = loader.load();
        CompareSebumLayoutController controller = loader.getController();
        controller.initView("MODE_SKIN_SEBUM");

        AnchorPane.setTopAnchor(child, 0d);
        AnchorPane.setBottomAnchor(child, 0d);
        AnchorPane.setRightAnchor(child, 0d);
        AnchorPane.setLeftAnchor(child, 0d);
        HBox.setHgrow(child, Priority.SOMETIMES);

        HBox diagBox = (HBox) SharedData.getInstance().getStage().getScene().lookup("#diagBox");
        Log.e(TAG, "size-2:" + diagBox.getChildren().size());
        if (diagBox.getChildren().size() > 1) {
            diagBox.getChildren().remove(1, diagBox.getChildren().size());
        }

        diagBox.getChildren().addAll(child);
    }

    private void showCompareHairLossLayout() throws IOException {
        SharedData.getInstance().setCurrentMode("MODE_SKIN_HYDRATION");
        FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/compare_hairloss_layout2.fxml"),
                SharedData.getInstance().getResourceBundle());
        ScrollPane child = loader.load();

        AnchorPane.setTopAnchor(child, 0d);
        AnchorPane.setBottomAnchor(child, 0d);
        AnchorPane.setRightAnchor(child, 0d);
        AnchorPane.setLeftAnchor(child, 0d);
        HBox.setHgrow(child, Priority.SOMETIMES);

        HBox diagBox = (HBox) SharedData.getInstance().getStage().getScene().lookup("#diagBox");
        Log.e(TAG, "size-2:" + diagBox.getChildren().size());
        if (diagBox.getChildren().size() > 1) {
            diagBox.getChildren().remove(1, diagBox.getChildren().size());
        }

        diagBox.getChildren().addAll(child);
    }

    /**
     * Shared by the pore, melanin, acne, wrinkle and hemoglobin comparisons; modeName selects what
     * the compare controller shows, while SharedData's mode string is set to hydration for all of
     * them.
     */
    private void showCompareLayout(String modeName) throws IOException {
        SharedData.getInstance().setCurrentMode("MODE_SKIN_HYDRATION");
        FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/compare_skin_diagnosis_layout2.fxml"),
                SharedData.getInstance().getResourceBundle());
        ScrollPane child = loader.load();
        CompareDiagnosisLayoutController controller = loader.getController();
        controller.initView(modeName);

        AnchorPane.setTopAnchor(child, 0d);
        AnchorPane.setBottomAnchor(child, 0d);
        AnchorPane.setRightAnchor(child, 0d);
        AnchorPane.setLeftAnchor(child, 0d);
        HBox.setHgrow(child, Priority.SOMETIMES);

        HBox diagBox = (HBox) SharedData.getInstance().getStage().getScene().lookup("#diagBox");
        Log.e(TAG, "size-1:" + diagBox.getChildren().size());
        if (diagBox.getChildren().size() > 1) {
            diagBox.getChildren().remove(1, diagBox.getChildren().size());
        }

        diagBox.getChildren().addAll(child);
    }

    /**
     * Result view of hydration, following the same steps as the elasticity result view, with the
     * hydration controller kept for the change notices.
     */
    private void showHydrationLayoutWithResult() throws IOException {
        removeAllKeyListener();

        SharedData.getInstance().setCurrentMode("MODE_SKIN_HYDRATION");
        FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/hydration_diagnosis_layout2.fxml"), SharedData.getInstance().getResourceBundle());
        ScrollPane child = loader.load();
        mHydrationDiagnosisLayoutController = loader.getController();

        loader = new FXMLLoader(AramLite.class.getResource("fxml/remote_menu_layout2.fxml"), SharedData.getInstance().getResourceBundle());
        AnchorPane remoteLayout = loader.load();
        RemoteMenuLayoutController controller = loader.getController();
        controller.setCameraBtnDisable(true);
        controller.setBackgroundColorWhite();

        AnchorPane.setTopAnchor(child, 0d);
        AnchorPane.setBottomAnchor(child, 0d);
        AnchorPane.setRightAnchor(child, 0d);
        AnchorPane.setLeftAnchor(child, 0d);
        HBox.setHgrow(child, Priority.SOMETIMES);

        HBox diagBox = (HBox) SharedData.getInstance().getStage().getScene().lookup("#diagBox");
        if (diagBox.getChildren().size() > 2) {
            diagBox.getChildren().remove(1, diagBox.getChildren().size());
        }
        diagBox.getChildren().addAll(child, remoteLayout);

        mHydrationDiagnosisLayoutController.setListener();
        mHydrationDiagnosisLayoutController.setKeyListener(true);
    }

    /**
     * The remote-menu controller is not fetched here, so its camera button keeps whatever state
     * the FXML gives it. The sebum controller gets its listener and key listener before the panels
     * join rootPanel.
     */
    private void showSebumLayout() throws IOException {
        removeAllKeyListener();

        SharedData.getInstance().setCurrentMode("MODE_SKIN_SEBUM");
        FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/sebum_diagnosis_layout3.fxml"), SharedData.getInstance().getResourceBundle());
        ScrollPane child = loader.load();

        mSebumDiagnosisLayoutController = loader.getController();

        loader = new FXMLLoader(AramLite.class.getResource("fxml/remote_menu_layout2.fxml"), SharedData.getInstance().getResourceBundle());
        AnchorPane removeLayout = loader.load();

        AnchorPane.setTopAnchor(child, 0d);
        AnchorPane.setBottomAnchor(child, 0d);
        AnchorPane.setRightAnchor(child, 0d);
        AnchorPane.setLeftAnchor(child, 0d);
        HBox.setHgrow(child, Priority.SOMETIMES);

        if (rootPanel == null) {
            Log.e("TAG", "node is null");
        } else {
            Log.e(TAG, "child size:" + rootPanel.getChildren().size());
            if (rootPanel.getChildren().size() > 2) {
                rootPanel.getChildren().remove(2, rootPanel.getChildren().size()); // First split panel 영역
            }
            mSebumDiagnosisLayoutController.setListener();
            mSebumDiagnosisLayoutController.setKeyListener(true);
            rootPanel.getChildren().addAll(child, removeLayout);
        }
    }

    /**
     * Result view of sebum: camera disabled, white remote menu, panels in #diagBox, and the sebum
     * controller's listeners switched on.
     */
    private void showSebumLayoutWithResult() throws IOException {
        removeAllKeyListener();

        SharedData.getInstance().setCurrentMode("MODE_SKIN_SEBUM");
        FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/sebum_diagnosis_layout3.fxml"), SharedData.getInstance().getResourceBundle());
        ScrollPane child = loader.load();

        mSebumDiagnosisLayoutController = loader.getController();

        loader = new FXMLLoader(AramLite.class.getResource("fxml/remote_menu_layout2.fxml"), SharedData.getInstance().getResourceBundle());
        AnchorPane remoteLayout = loader.load();
        RemoteMenuLayoutController controller = loader.getController();
        controller.setCameraBtnDisable(true);
        controller.setBackgroundColorWhite();

        AnchorPane.setTopAnchor(child, 0d);
        AnchorPane.setBottomAnchor(child, 0d);
        AnchorPane.setRightAnchor(child, 0d);
        AnchorPane.setLeftAnchor(child, 0d);
        HBox.setHgrow(child, Priority.SOMETIMES);

        HBox diagBox = (HBox) SharedData.getInstance().getStage().getScene().lookup("#diagBox");
        if (diagBox.getChildren().size() > 2) {
            diagBox.getChildren().remove(1, diagBox.getChildren().size());
        }
        diagBox.getChildren().addAll(child, remoteLayout);

        mSebumDiagnosisLayoutController.setListener();
        mSebumDiagnosisLayoutController.setKeyListener(true);
    }

    /**
     * Questionnaire panel in rootPanel; only its key listener is enabled, since setListener is not
     * called for this controller type here.
     */
    private void showSkinQuestionLayout() throws IOException {
        removeAllKeyListener();

        SharedData.getInstance().setCurrentMode("MODE_SKIN_QUESTION");
        FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/question_diagnosis_layout.fxml"), SharedData.getInstance().getResourceBundle());
        ScrollPane child = loader.load();
        mQuestionLayoutController = loader.getController();

        loader = new FXMLLoader(AramLite.class.getResource("fxml/remote_menu_layout2.fxml"), SharedData.getInstance().getResourceBundle());
        AnchorPane removeLayout = loader.load();

        AnchorPane.setTopAnchor(child, 0d);
        AnchorPane.setBottomAnchor(child, 0d);
        AnchorPane.setRightAnchor(child, 0d);
        AnchorPane.setLeftAnchor(child, 0d);
        HBox.setHgrow(child, Priority.SOMETIMES);
        if (rootPanel != null) {
            Log.e(TAG, "child size:" + rootPanel.getChildren().size());
            if (rootPanel.getChildren().size() > 2) {
                rootPanel.getChildren().remove(2, rootPanel.getChildren().size()); // First split panel 영역
            }
            mQuestionLayoutController.setKeyListener(true);
            rootPanel.getChildren().addAll(child, removeLayout);
        }
    }

    /**
     * Result view of the questionnaire; unlike the other result views, no key listener is enabled
     * for the question controller, so after removeAllKeyListener no child panel listens for keys.
     */
    private void showSkinQuestionLayoutWithResult() throws IOException {
        removeAllKeyListener();

        SharedData.getInstance().setCurrentMode("MODE_SKIN_QUESTION");
        FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/question_diagnosis_layout.fxml"), SharedData.getInstance().getResourceBundle());
        ScrollPane child = loader.load();
        mQuestionLayoutController = loader.getController();

        loader = new FXMLLoader(AramLite.class.getResource("fxml/remote_menu_layout2.fxml"), SharedData.getInstance().getResourceBundle());
        AnchorPane removeLayout = loader.load();
        RemoteMenuLayoutController controller = loader.getController();
        controller.setCameraBtnDisable(true);
        controller.setBackgroundColorWhite();

        AnchorPane.setTopAnchor(child, 0d);
        AnchorPane.setBottomAnchor(child, 0d);
        AnchorPane.setRightAnchor(child, 0d);
        AnchorPane.setLeftAnchor(child, 0d);
        HBox.setHgrow(child, Priority.SOMETIMES);

        HBox diagBox = (HBox) SharedData.getInstance().getStage().getScene().lookup("#diagBox");
        if (diagBox.getChildren().size() > 2) {
            diagBox.getChildren().remove(1, diagBox.getChildren().size());
        }
        diagBox.getChildren().addAll(child, removeLayout);
    }

    /**
     * Only the primary mouse button opens the result window; failures are logged instead of being
     * passed to the FX event system.
     */
    @FXML
    private void showResultBtnClicked(MouseEvent event) throws IOException {
        Log.e(TAG, "mouse event:" + event);
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }

        try {
            showSkinResult();
        } catch (Exception ex) {
            Logger.getLogger(SubMenuLayoutController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Opens a modal result window owned by the main stage's owner. Its "move screen" callback sets
     * mCurrentIndex and redraws the panel behind it, which lets the result screen jump to a mode.
     * The window is registered in SharedData so it can be closed on exit, and unregistered on
     * close.
     */
    private void showSkinResult() throws Exception {
        Stage stage = new Stage();
        stage.setTitle(SharedData.getInstance().getResourceBundle().getString("ShowResult"));

        InputStream stream = null;
        // The SOLUTIONIST app mode gets its own window icon; every other mode gets the wizard
        // icon. Image(InputStream) reads the stream while it is constructed, which is why the
        // stream can be closed right after.
        if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
            stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_skin-s.png");
        } else {
            stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_wizard.png");
        }
        stage.getIcons().add(new Image(stream));

        if (stream != null) {
            stream.close();
        }

        FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/skin_result_layout3.fxml"), SharedData.getInstance().getResourceBundle());
        Parent root = loader.load();
        SkinResultLayoutController controller = loader.getController();

        String themeUrl1 = AramLite.class.getResource("fxml/css/stacked_chart.css").toExternalForm();
        controller.setOnMoveScreenListener(new SkinResultLayoutController.OnMoveScreenListener() {
            @Override
            public void onMoveScreen(int index) {
                SubMenuLayoutController.this.mCurrentIndex = index;
                try {
                    drawSkinLayout();
                } catch (IOException ex) {
                    Logger.getLogger(SubMenuLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });

        Scene scene = new Scene(root);
        scene.getStylesheets().clear();
        scene.getStylesheets().add(themeUrl1);

        stage.setScene(scene);
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initOwner(SharedData.getInstance().getStage().getOwner());
        stage.setResizable(false);
        // The window is shown before it is positioned, because its width and height are known only
        // after show. With the main stage at x = 100 and 1200 wide and the dialog 600 wide, x
        // becomes 100 + 600 − 300 = 400.
        stage.show();

        double xPos = SharedData.getInstance().getStage().getX() + (SharedData.getInstance().getStage().getWidth() / 2) - (stage.getWidth() / 2);
        double yPos = SharedData.getInstance().getStage().getY() + (SharedData.getInstance().getStage().getHeight() / 2) - (stage.getHeight() / 2);
        stage.setX(xPos);
        stage.setY(yPos);

        SharedData.getInstance().setSubStage(stage); // for closing when exit

        // JavaFX fires close requests only for external closes such as the window's close button,
        // so a programmatic stage.close() does not clear the registration here.
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                SharedData.getInstance().setSubStage(null);
            }
        });
    }

    /**
     * The last child controllers created, one per kind. They may belong to panels no longer on
     * screen; they receive the gender, age and skin-type notices and are switched off by
     * removeAllKeyListener.
     */
    private DiagnosisLayoutController mDiagnosisLayoutController = null;
    private SebumDiagnosisLayoutController mSebumDiagnosisLayoutController = null;
    private QuestionLayoutController mQuestionLayoutController = null;
    private HydrationDiagnosisLayoutController mHydrationDiagnosisLayoutController = null;
    private ElasticityDiagnosisLayoutController mElasticityDiagnosisLayoutController = null;

    /**
     * Lets outside code supply the hydration and elasticity controllers, which then take part in
     * the change notices and in removeAllKeyListener like those created here.
     */
    public void setHydrationLayoutController(HydrationDiagnosisLayoutController controller) {
        mHydrationDiagnosisLayoutController = controller;
    }

    public void setElasticityLayoutController(ElasticityDiagnosisLayoutController controller) {
        mElasticityDiagnosisLayoutController = controller;
    }

    /**
     * Turns off the key listener of every child controller that exists, skipping nulls; this
     * controller's own listener is left registered, and only setKeyListener(false) removes it.
     */
    private void removeAllKeyListener() {
        Log.e(TAG, "removeAllKeyListener");
        if (mDiagnosisLayoutController != null) {
            mDiagnosisLayoutController.setKeyListener(false);
        }
        if (mHydrationDiagnosisLayoutController != null) {
            mHydrationDiagnosisLayoutController.setKeyListener(false);
        }
        if (mElasticityDiagnosisLayoutController != null) {
            mElasticityDiagnosisLayoutController.setKeyListener(false);
        }
        if (mSebumDiagnosisLayoutController != null) {
            mSebumDiagnosisLayoutController.setKeyListener(false);
        }
        if (mQuestionLayoutController != null) {
            mQuestionLayoutController.setKeyListener(false);
        }
    }

    /**
     * For SKIN_TYPE, each button gets the "complete" style when its result is non-zero. Clearing
     * the style-class list also drops JavaFX's default "toggle-button" class, so the custom class
     * alone styles the button. Wrapping is enabled for all nine every time.
     */
    private void refreshToggleMenu() {
        if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
            if (SharedData.getInstance().isQuestionIsDiag()) {
                menuBtn1.getStyleClass().clear();
                menuBtn1.getStyleClass().add("diagnosis-sub-menu-toggle-complete");
            } else {
                menuBtn1.getStyleClass().clear();
                menuBtn1.getStyleClass().add("diagnosis-sub-menu-toggle");
            }

            if (SharedData.getInstance().getHydrationResultValue() != 0.0) {
                menuBtn2.getStyleClass().clear();
                menuBtn2.getStyleClass().add("diagnosis-sub-menu-toggle-complete");
            } else {
                menuBtn2.getStyleClass().clear();
                menuBtn2.getStyleClass().add("diagnosis-sub-menu-toggle");
            }

            if (SharedData.getInstance().getSebumUResultValue() != 0) {
                menuBtn3.getStyleClass().clear();
                menuBtn3.getStyleClass().add("diagnosis-sub-menu-toggle-complete");
            } else {
                menuBtn3.getStyleClass().clear();
                menuBtn3.getStyleClass().add("diagnosis-sub-menu-toggle");
            }

            if (SharedData.getInstance().getPoreResultValue() != 0) {
                menuBtn4.getStyleClass().clear();
                menuBtn4.getStyleClass().add("diagnosis-sub-menu-toggle-complete");
            } else {
                menuBtn4.getStyleClass().clear();
                menuBtn4.getStyleClass().add("diagnosis-sub-menu-toggle");
            }

            if (SharedData.getInstance().getMelaninResultValue() != 0) {
                menuBtn5.getStyleClass().clear();
                menuBtn5.getStyleClass().add("diagnosis-sub-menu-toggle-complete");
            } else {
                menuBtn5.getStyleClass().clear();
                menuBtn5.getStyleClass().add("diagnosis-sub-menu-toggle");
            }

            if (SharedData.getInstance().getElasticityResultValue() != 0.0) {
                menuBtn6.getStyleClass().clear();
                menuBtn6.getStyleClass().add("diagnosis-sub-menu-toggle-complete");
            } else {
                menuBtn6.getStyleClass().clear();
                menuBtn6.getStyleClass().add("diagnosis-sub-menu-toggle");
            }

            if (SharedData.getInstance().getWrinkleResultValue() != 0) {
                menuBtn7.getStyleClass().clear();
                menuBtn7.getStyleClass().add("diagnosis-sub-menu-toggle-complete");
            } else {
                menuBtn7.getStyleClass().clear();
                menuBtn7.getStyleClass().add("diagnosis-sub-menu-toggle");
            }

            if (SharedData.getInstance().getAcneResultValue() != 0) {
                menuBtn8.getStyleClass().clear();
                menuBtn8.getStyleClass().add("diagnosis-sub-menu-toggle-complete");
            } else {
                menuBtn8.getStyleClass().clear();
                menuBtn8.getStyleClass().add("diagnosis-sub-menu-toggle");
            }

            if (SharedData.getInstance().getHemoglobinResultValue() != 0) {
                menuBtn9.getStyleClass().clear();
                menuBtn9.getStyleClass().add("diagnosis-sub-menu-toggle-complete");
            } else {
                menuBtn9.getStyleClass().clear();
                menuBtn9.getStyleClass().add("diagnosis-sub-menu-toggle");
            }
        }

        menuBtn1.wrapTextProperty().setValue(Boolean.TRUE);
        menuBtn2.wrapTextProperty().setValue(Boolean.TRUE);
        menuBtn3.wrapTextProperty().setValue(Boolean.TRUE);
        menuBtn4.wrapTextProperty().setValue(Boolean.TRUE);
        menuBtn5.wrapTextProperty().setValue(Boolean.TRUE);
        menuBtn6.wrapTextProperty().setValue(Boolean.TRUE);
        menuBtn7.wrapTextProperty().setValue(Boolean.TRUE);
        menuBtn8.wrapTextProperty().setValue(Boolean.TRUE);
        menuBtn9.wrapTextProperty().setValue(Boolean.TRUE);
    }

    /**
     * Gives all nine buttons the plain menu style; in compare mode this replaces any "complete"
     * styling.
     */
    private void resetToggleMenu() {
        menuBtn1.getStyleClass().clear();
        menuBtn1.getStyleClass().add("diagnosis-sub-menu-toggle");
        menuBtn2.getStyleClass().clear();
        menuBtn2.getStyleClass().add("diagnosis-sub-menu-toggle");
        menuBtn3.getStyleClass().clear();
        menuBtn3.getStyleClass().add("diagnosis-sub-menu-toggle");
        menuBtn4.getStyleClass().clear();
        menuBtn4.getStyleClass().add("diagnosis-sub-menu-toggle");
        menuBtn5.getStyleClass().clear();
        menuBtn5.getStyleClass().add("diagnosis-sub-menu-toggle");
        menuBtn6.getStyleClass().clear();
        menuBtn6.getStyleClass().add("diagnosis-sub-menu-toggle");
        menuBtn7.getStyleClass().clear();
        menuBtn7.getStyleClass().add("diagnosis-sub-menu-toggle");
        menuBtn8.getStyleClass().clear();
        menuBtn8.getStyleClass().add("diagnosis-sub-menu-toggle");
        menuBtn9.getStyleClass().clear();
        menuBtn9.getStyleClass().add("diagnosis-sub-menu-toggle");
    }

    /**
     * Three cycling rules. In the diagnosis menu or compare mode the index moves through
     * mSelectModeList and wraps: with [0,1,2,3], down from 3 gives 0 and up from 0 gives 3. For
     * skin in other menus it runs from 1 to the enum's last index, skipping the question. For hair
     * it runs through the matching hair enum's length. All paths redraw.
     */
    private void changeMode(boolean isDown) {
        if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS || SharedData.getInstance().getCompareList() != null) {
            int size = mSelectModeList.size();

            if (isDown) {
                // An index not in the list gives pos −1; going down then lands on the first entry.
                int pos = mSelectModeList.indexOf(mCurrentIndex);

                if (pos >= size - 1) {
                    mCurrentIndex = mSelectModeList.get(0);
                } else {
                    mCurrentIndex = mSelectModeList.get(pos + 1);
                }
            } else {
                int pos = mSelectModeList.indexOf(mCurrentIndex);
                if (pos == 0) {
                    mCurrentIndex = mSelectModeList.get(size - 1);
                } else {
                    mCurrentIndex = mSelectModeList.get(pos - 1);
                }
            }
        } else if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
            String subVendor = SerialUtil.getSubVendor();
            int minusIndex = 0;
            // When the sub-vendor is "China" the top of the range drops by one. With nine enum
            // constants, down from 8 wraps to 1, and with the China rule the top becomes 7.
            if (subVendor.equals("China")) { // china don't have Hemoglobin
                minusIndex = 1;
            }
            if (isDown) {
                if (mCurrentIndex >= Define.SkinModeIndex.values().length - 1 - minusIndex) {
                    mCurrentIndex = 1;
                } else {
                    ++mCurrentIndex;
                }
            } else {
                if (mCurrentIndex == 1) {
                    mCurrentIndex = Define.SkinModeIndex.values().length - 1 - minusIndex;
                } else {
                    --mCurrentIndex;
                }
            }
            Log.e(TAG, "changeMode:" + mCurrentIndex);
        } else {
            int modeLength = 0;
            // The wizard app mode takes precedence over the diagnosis type; if no branch matches,
            // modeLength stays 0.
            if (SharedData.getInstance().getAppMode() == SharedData.AppMode.WIZARD) { // for wizard
                modeLength = Define.HairWizardModeIndex.values().length;
            } else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE) {
                modeLength = Define.Hair202ModeIndex.values().length;
            } else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR3_TYPE) {
                modeLength = Define.Hair203ModeIndex.values().length;
            }

            if (isDown) {
                if (mCurrentIndex >= modeLength - 1) {
                    mCurrentIndex = 0;
                } else {
                    ++mCurrentIndex;
                }
            } else {
                if (mCurrentIndex == 0) {
                    mCurrentIndex = modeLength - 1;
                } else {
                    --mCurrentIndex;
                }
            }
        }
        refreshIndex();
    }

    /**
     * Wraps drawSkinLayout so callers such as button handlers and the key listener need not handle
     * IOException; failures are only logged.
     */
    public void refreshIndex() {
        try {
            drawSkinLayout();
        } catch (IOException ex) {
            Logger.getLogger(SubMenuLayoutController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Each case first copies its button's user data back into mCurrentIndex and selects that
     * button; selecting fires the toggle listener, which stops the preview and clears webcam
     * frames before the panel is built. The diagnosis menu gets live panels, compare mode gets
     * comparisons, and anything else gets result views. An index beyond the enum's length throws.
     */
    public void drawSkinLayout() throws IOException {
        switch (Define.SkinModeIndex.values()[mCurrentIndex]) {
            case HYDRATION:
                mCurrentIndex = (int) menuBtn2.getUserData();
                menuBtn2.setSelected(true);
                if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
                    showMoistureLayout();
                } else {
                    if (SharedData.getInstance().getCompareList() != null) {
                        showCompareHydrationLayout(0);
                    } else {
                        showHydrationLayoutWithResult();
                    }
                }
                break;
            case ELASTICITY:
                mCurrentIndex = (int) menuBtn6.getUserData();
                menuBtn6.setSelected(true);
                if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
                    showElasticityLayout();
                } else {
                    if (SharedData.getInstance().getCompareList() != null) {
                        showCompareHydrationLayout(1);
                    } else {
                        showElasticityLayoutWithResult();
                    }
                }
                break;
            case SEBUM:
                mCurrentIndex = (int) menuBtn3.getUserData();
                menuBtn3.setSelected(true);
                if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
                    showSebumLayout();
                } else {
                    if (SharedData.getInstance().getCompareList() != null) {
                        showCompareSebumLayout();
                    } else {
                        showSebumLayoutWithResult();
                    }
                }
                break;
            case PORE:
                mCurrentIndex = (int) menuBtn4.getUserData();
                menuBtn4.setSelected(true);
                // For the image-based modes compare mode is checked first; the
                // diagnosis-versus-result choice is made inside showPoreLayout and its siblings.
                if (SharedData.getInstance().getCompareList() != null) {
                    showCompareLayout("MODE_SKIN_PORE");
                } else {
                    showPoreLayout();
                }
                break;
            case MELANIN:
                mCurrentIndex = (int) menuBtn5.getUserData();
                menuBtn5.setSelected(true);
                if (SharedData.getInstance().getCompareList() != null) {
                    showCompareLayout("MODE_SKIN_MELANIN");
                } else {
                    showMelaninLayout();
                }
                break;
            case ACNE:
                mCurrentIndex = (int) menuBtn8.getUserData();
                menuBtn8.setSelected(true);
                if (SharedData.getInstance().getCompareList() != null) {
                    showCompareLayout("MODE_SKIN_ACNE");
                } else {
                    showAcneLayout();
                }
                break;
            case WRINKLE:
                mCurrentIndex = (int) menuBtn7.getUserData();
                menuBtn7.setSelected(true);
                if (SharedData.getInstance().getCompareList() != null) {
                    showCompareLayout("MODE_SKIN_WRINKLE");
                } else {
                    showWrinkleLayout();
                }
                break;
            case HEMOGLOBIN:
                mCurrentIndex = (int) menuBtn9.getUserData();
                menuBtn9.setSelected(true);
                if (SharedData.getInstance().getCompareList() != null) {
                    showCompareLayout("MODE_SKIN_HEMOGLOBIN");
                } else {
                    showHemoglobinLayout();
                }
                break;
            case QUESTION:
                mCurrentIndex = (int) menuBtn1.getUserData();
                menuBtn1.setSelected(true);
                if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
                    showSkinQuestionLayout();
                } else {
                    showSkinQuestionLayoutWithResult();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Always builds the comparison views, whatever SharedData's compare list holds. QUESTION only
     * selects its button and draws nothing, since the question mode has no comparison panel.
     */
    public void drawSkinCompareLayout() throws IOException {
        Log.e(TAG, "drawSkinLayout currentIndex:" + mCurrentIndex);
        switch (Define.SkinModeIndex.values()[mCurrentIndex]) {
            case HYDRATION:
                mCurrentIndex = (int) menuBtn2.getUserData();
                menuBtn2.setSelected(true);
                showCompareHydrationLayout(0);
                break;
            case ELASTICITY:
                mCurrentIndex = (int) menuBtn6.getUserData();
                menuBtn6.setSelected(true);
                showCompareHydrationLayout(1);
                break;
            case SEBUM:
                mCurrentIndex = (int) menuBtn3.getUserData();
                menuBtn3.setSelected(true);
                showCompareSebumLayout();
                break;
            case PORE:
                mCurrentIndex = (int) menuBtn4.getUserData();
                menuBtn4.setSelected(true);
                showCompareLayout("MODE_SKIN_PORE");
                break;
            case MELANIN:
                mCurrentIndex = (int) menuBtn5.getUserData();
                menuBtn5.setSelected(true);
                showCompareLayout("MODE_SKIN_MELANIN");
                break;
            case ACNE:
                mCurrentIndex = (int) menuBtn8.getUserData();
                menuBtn8.setSelected(true);
                showCompareLayout("MODE_SKIN_ACNE");
                break;
            case WRINKLE:
                mCurrentIndex = (int) menuBtn7.getUserData();
                menuBtn7.setSelected(true);
                showCompareLayout("MODE_SKIN_WRINKLE");
                break;
            case HEMOGLOBIN:
                mCurrentIndex = (int) menuBtn9.getUserData();
                menuBtn9.setSelected(true);
                showCompareLayout("MODE_SKIN_HEMOGLOBIN");
                break;
            case QUESTION:
                mCurrentIndex = (int) menuBtn1.getUserData();
                menuBtn1.setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * The photo area opens customer selection only while no customer is loaded; once
     * applyCustomerInfo has run, further clicks do nothing.
     */
    @FXML
    private void imageClicked(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }

        CustomerInfo info = SharedData.getInstance().getCurrentCustomerInfo();
        if (info == null) {
            showSelectCustomerStage();
        }
    }

    /**
     * Opens a modal utility window themed by diagnosis type. Choosing a customer closes it and
     * applies that customer's data to the menu; it is centred on the main stage after show, as in
     * showSkinResult. Load failures are printed.
     */
    private void showSelectCustomerStage() {
        try {
            FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/user_select_layout.fxml"), SharedData.getInstance().getResourceBundle());
            Parent root = loader.load();

            Stage stage = new Stage();
            Scene scene = new Scene(root);
            if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
                scene.getStylesheets().add(skinThemeUrl);
            } else {
                scene.getStylesheets().add(hairThemeUrl);
            }
            stage.setScene(scene);
            stage.setResizable(false);
            stage.initStyle(StageStyle.UTILITY);
            stage.initModality(Modality.APPLICATION_MODAL);

            UserSelectLayoutController controller = loader.getController();
            controller.setOnSelectListener(new UserSelectLayoutController.OnSelectListener() {
                @Override
                public void onSelected() {
                    if (stage != null && stage.isShowing()) {
                        stage.close();
                    }
                    applyCustomerInfo();
                }
            });

            stage.show();
            double xPos = SharedData.getInstance().getStage().getX() + (SharedData.getInstance().getStage().getWidth() / 2) - (stage.getWidth() / 2);
            double yPos = SharedData.getInstance().getStage().getY() + (SharedData.getInstance().getStage().getHeight() / 2) - (stage.getHeight() / 2);
            stage.setX(xPos);
            stage.setY(yPos);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies a loaded customer's age, name, gender, photo and skin type into the menu and
     * SharedData, then disables the pickers so that profile cannot be edited here. Without a
     * customer only the placeholder icon is shown.
     */
    private void applyCustomerInfo() {
        CustomerInfo info = SharedData.getInstance().getCurrentCustomerInfo();
        if (info != null) {
            Log.e(TAG, "setAge-1:" + info.getAge());
            // The age is stored before the choice box is moved; the age listener skips its own
            // write while a customer is loaded, so the exact age (say 37, shown at index (37 − 10)
            // / 10 = 2) is not rounded to 30.
            SharedData.getInstance().setAgeValue(info.getAge());
            ageChoiceBtn.getSelectionModel().select((info.getAge() - 10) / 10);
            userName.setText(info.getName());
            int gender = info.getGender();
            // Gender 0 selects male and any other value female; the selection fires the gender
            // listener, which also updates SharedData and the children.
            if (gender == 0) {
                maleToggleBtn.selectedProperty().setValue(Boolean.TRUE);
            } else {
                femaleToggleBtn.selectedProperty().setValue(Boolean.TRUE);
            }

            ageChoiceBtn.disableProperty().setValue(Boolean.TRUE);
            maleToggleBtn.disableProperty().setValue(Boolean.TRUE);
            femaleToggleBtn.disableProperty().setValue(Boolean.TRUE);
            skinTypeComboBtn.disableProperty().setValue(Boolean.TRUE);

            if (!TextUtils.isEmpty(info.getImagePath())) {
                FileInputStream stream = null;
                try {
                    stream = new FileInputStream(new File(info.getImagePath()));
                    // The photo is scaled into 100×100, then a centred square is cropped by the
                    // viewport. A 100×75 image gives a side of 75 and a viewport starting at
                    // (12.5, 0).
                    Image image = new Image(stream, IMAGE_RESIZE_WIDTH, IMAGE_RESIZE_HEIGHT, true, false);
                    double width = image.getWidth();
                    double height = image.getHeight();
                    double minValue = Math.min(width, height);
                    userImage.setImage(image);
                    userImage.setViewport(new Rectangle2D((width - minValue) / 2, (height - minValue) / 2, minValue, minValue));
                } catch (Exception ex) {
                    // If the photo cannot be read, the placeholder label is shown instead. The
                    // skin type is applied here, and the early return skips the steps after the
                    // try block.
                    ex.printStackTrace();
                    genderImage.getStyleClass().clear();
                    genderImage.getStyleClass().add("empty-image-label");
                    genderImage.applyCss();
                    userImage.visibleProperty().setValue(Boolean.FALSE);
                    genderImage.visibleProperty().setValue(Boolean.TRUE);
                    settingBtn.visibleProperty().setValue(Boolean.FALSE);
                    imageStackPane.setCursor(Cursor.DEFAULT);
                    skinTypeComboBtn.getSelectionModel().select(info.getSkinType());
                    SharedData.getInstance().setSkinType(info.getSkinType());
                    return;
                } finally {
                    // The stream is closed in finally, so it is also closed on the early return
                    // taken when the photo cannot be read.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ex) {
                            Logger.getLogger(SubMenuLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
                userImage.visibleProperty().setValue(Boolean.TRUE);
                genderImage.visibleProperty().setValue(Boolean.FALSE);
            } else {
                userImage.visibleProperty().setValue(Boolean.FALSE);
                genderImage.visibleProperty().setValue(Boolean.TRUE);
            }

            settingBtn.visibleProperty().setValue(Boolean.FALSE);
            imageStackPane.setCursor(Cursor.DEFAULT);
            skinTypeComboBtn.getSelectionModel().select(info.getSkinType());
            SharedData.getInstance().setSkinType(info.getSkinType());
        } else {
            userImage.visibleProperty().setValue(Boolean.FALSE);
            genderImage.visibleProperty().setValue(Boolean.TRUE);
        }
    }

    /**
     * In the diagnosis menu or compare mode the enabled-mode list is built and every row not in it
     * is removed; an empty list keeps all rows. Elsewhere the list is not filled, so on a first
     * call the question row is removed, and the hemoglobin row is also dropped for the "China"
     * sub-vendor.
     */
    private void refreshMenuContainer() {
        if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS || SharedData.getInstance().getCompareList() != null) {
            if (SharedData.getInstance().getCompareList() == null) {
                getSelectModeInfoOnDiagMode();
            } else {
                getSelectModeInfoOnCompare();
            }

            if (mSelectModeList.isEmpty()) {
                return;
            }
            if (!mSelectModeList.contains(0)) { // Question
                menuBox.getChildren().remove(menuContainer1);
            }
            if (!mSelectModeList.contains(1)) { // Moisture
                menuBox.getChildren().remove(menuContainer2);
            }
            if (!mSelectModeList.contains(2)) { // Sebum
                menuBox.getChildren().remove(menuContainer3);
            }
            if (!mSelectModeList.contains(3)) { // Pore
                menuBox.getChildren().remove(menuContainer4);
            }
            if (!mSelectModeList.contains(4)) { // Melanin
                menuBox.getChildren().remove(menuContainer5);
            }
            if (!mSelectModeList.contains(5)) { // Elasticity
                menuBox.getChildren().remove(menuContainer6);
            }
            if (!mSelectModeList.contains(6)) { // Wrinkle
                menuBox.getChildren().remove(menuContainer7);
            }
            if (!mSelectModeList.contains(7)) { // Acne
                menuBox.getChildren().remove(menuContainer8);
            }
            if (!mSelectModeList.contains(8)) { // Hemoglobin
                menuBox.getChildren().remove(menuContainer9);
            }
        } else {
            if (!mSelectModeList.contains(0)) {
                menuBox.getChildren().remove(menuContainer1);
            }

            String subVendor = SerialUtil.getSubVendor();
            if (subVendor.equals("China")) { // china don't have Hemoglobin
                menuBox.getChildren().remove(menuContainer9);
            }
        }
    }

    /**
     * Reads the saved diagnosis-mode setting and matches tokens with contains, so the list order
     * is fixed by this code, not by the setting's text. A non-empty setting clears the list first;
     * an empty one appends the full default set. "Hydration,Pore", outside the "Thai" sub-vendor,
     * gives the ordinals of QUESTION, HYDRATION and PORE.
     */
    private void getSelectModeInfoOnDiagMode() {
        Log.e(TAG, "getSelectModeInfoOnDiagMode-1");
        if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
            Log.e(TAG, "getSelectModeInfoOnDiagMode-2");
            String selectedSkinDiagMode = Utils.getSettingStringData("setting_skin_diagmode");
            if (!TextUtils.isEmpty(selectedSkinDiagMode)) {
                Log.e(TAG, "getSelectModeInfoOnDiagMode-3");
                mSelectModeList.clear();

                // This method is reached only when no compare list exists and the diagnosis menu
                // is open, so the main-menu check always passes here; only the sub-vendor decides
                // whether the question comes first.
                if (!SerialUtil.getSubVendor().equals("Thai")) { // Thai mall don't have question mode
                    if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
                        mSelectModeList.add(Define.SkinModeIndex.QUESTION.ordinal());
                    }
                }

                if (selectedSkinDiagMode.contains("Hydration")) {
                    mSelectModeList.add(Define.SkinModeIndex.HYDRATION.ordinal());
                }
                if (selectedSkinDiagMode.contains("Sebum")) {
                    mSelectModeList.add(Define.SkinModeIndex.SEBUM.ordinal());
                }
                if (selectedSkinDiagMode.contains("Pore")) {
                    mSelectModeList.add(Define.SkinModeIndex.PORE.ordinal());
                }
                if (selectedSkinDiagMode.contains("Melanin")) {
                    mSelectModeList.add(Define.SkinModeIndex.MELANIN.ordinal());
                }
                if (selectedSkinDiagMode.contains("Elasticity")) {
                    mSelectModeList.add(Define.SkinModeIndex.ELASTICITY.ordinal());
                }
                if (selectedSkinDiagMode.contains("Wrinkle")) {
                    mSelectModeList.add(Define.SkinModeIndex.WRINKLE.ordinal());
                }
                if (selectedSkinDiagMode.contains("Trouble")) {
                    mSelectModeList.add(Define.SkinModeIndex.ACNE.ordinal());
                }

                final String subVendor = SerialUtil.getSubVendor();
                if (!subVendor.equals("China")) { // china don't have Hemoglobin
                    // Hemoglobin is enabled by the "Sensitivity" token, not by its own name, and
                    // never for the "China" sub-vendor.
                    if (selectedSkinDiagMode.contains("Sensitivity")) {
                        mSelectModeList.add(Define.SkinModeIndex.HEMOGLOBIN.ordinal());
                    }
                }
            } else {
                Log.e(TAG, "getSelectModeInfoOnDiagMode-4");
                if (!SerialUtil.getSubVendor().equals("Thai")) { // Thai mall don't have question mode
                    if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
                        mSelectModeList.add(Define.SkinModeIndex.QUESTION.ordinal());
                    }
                }

                mSelectModeList.add(Define.SkinModeIndex.HYDRATION.ordinal());
                mSelectModeList.add(Define.SkinModeIndex.SEBUM.ordinal());
                mSelectModeList.add(Define.SkinModeIndex.PORE.ordinal());
                mSelectModeList.add(Define.SkinModeIndex.MELANIN.ordinal());
                mSelectModeList.add(Define.SkinModeIndex.ELASTICITY.ordinal());
                mSelectModeList.add(Define.SkinModeIndex.WRINKLE.ordinal());
                mSelectModeList.add(Define.SkinModeIndex.ACNE.ordinal());

                String subVendor = SerialUtil.getSubVendor();
                if (!subVendor.equals("China")) { // china don't have Hemoglobin
                    Log.e(TAG, "getSelectModeInfoOnDiagMode-5");
                    mSelectModeList.add(Define.SkinModeIndex.HEMOGLOBIN.ordinal());
                }
            }
        } else { // hair diagnosis
            // Hair types use their own enums: the wizard app mode and HAIR2_TYPE both read the
            // hair2 setting, but only the wizard list can include CuticleStatus, while HAIR3_TYPE
            // reads its own key and has four modes.
            if (SharedData.getInstance().getAppMode() == SharedData.AppMode.WIZARD) {
                String selectedHairDiagMode = Utils.getSettingStringData("setting_hair2_diagmode");
                if (!TextUtils.isEmpty(selectedHairDiagMode)) {
                    mSelectModeList.clear();

                    if (selectedHairDiagMode.contains("HairLoss")) {
                        mSelectModeList.add(Define.HairWizardModeIndex.HAIR_LOSS.ordinal());
                    }
                    if (selectedHairDiagMode.contains("ScalpStatus")) {
                        mSelectModeList.add(Define.HairWizardModeIndex.SCALP_STATUS.ordinal());
                    }
                    if (selectedHairDiagMode.contains("HairDensity")) {
                        mSelectModeList.add(Define.HairWizardModeIndex.DENSITY.ordinal());
                    }
                    if (selectedHairDiagMode.contains("KeratinOfScalp")) {
                        mSelectModeList.add(Define.HairWizardModeIndex.KERATIN.ordinal());
                    }
                    if (selectedHairDiagMode.contains("ExposureOfScalp")) {
                        mSelectModeList.add(Define.HairWizardModeIndex.EXPOSURE.ordinal());
                    }
                    if (selectedHairDiagMode.contains("HairThickness")) {
                        mSelectModeList.add(Define.HairWizardModeIndex.THICKNESS.ordinal());
                    }
                    if (selectedHairDiagMode.contains("HairPoreStatus")) {
                        mSelectModeList.add(Define.HairWizardModeIndex.PORE_STATUS.ordinal());
                    }
                    if (selectedHairDiagMode.contains("CuticleStatus")) {
                        mSelectModeList.add(Define.HairWizardModeIndex.CUTICLE_STATUS.ordinal());
                    }
                } else {
                    mSelectModeList.add(Define.HairWizardModeIndex.HAIR_LOSS.ordinal());
                    mSelectModeList.add(Define.HairWizardModeIndex.SCALP_STATUS.ordinal());
                    mSelectModeList.add(Define.HairWizardModeIndex.DENSITY.ordinal());
                    mSelectModeList.add(Define.HairWizardModeIndex.KERATIN.ordinal());
                    mSelectModeList.add(Define.HairWizardModeIndex.EXPOSURE.ordinal());
                    mSelectModeList.add(Define.HairWizardModeIndex.THICKNESS.ordinal());
                    mSelectModeList.add(Define.HairWizardModeIndex.PORE_STATUS.ordinal());
                    mSelectModeList.add(Define.HairWizardModeIndex.CUTICLE_STATUS.ordinal());
                }
            } else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE) {
                String selectedHairDiagMode = Utils.getSettingStringData("setting_hair2_diagmode");
                if (!TextUtils.isEmpty(selectedHairDiagMode)) {
                    mSelectModeList.clear();

                    if (selectedHairDiagMode.contains("HairLoss")) {
                        mSelectModeList.add(Define.Hair202ModeIndex.HAIR_LOSS.ordinal());
                    }
                    if (selectedHairDiagMode.contains("ScalpStatus")) {
                        mSelectModeList.add(Define.Hair202ModeIndex.SCALP_STATUS.ordinal());
                    }
                    if (selectedHairDiagMode.contains("HairDensity")) {
                        mSelectModeList.add(Define.Hair202ModeIndex.DENSITY.ordinal());
                    }
                    if (selectedHairDiagMode.contains("KeratinOfScalp")) {
                        mSelectModeList.add(Define.Hair202ModeIndex.KERATIN.ordinal());
                    }
                    if (selectedHairDiagMode.contains("ExposureOfScalp")) {
                        mSelectModeList.add(Define.Hair202ModeIndex.EXPOSURE.ordinal());
                    }
                    if (selectedHairDiagMode.contains("HairThickness")) {
                        mSelectModeList.add(Define.Hair202ModeIndex.THICKNESS.ordinal());
                    }
                    if (selectedHairDiagMode.contains("HairPoreStatus")) {
                        mSelectModeList.add(Define.Hair202ModeIndex.PORE_STATUS.ordinal());
                    }
                } else {
                    mSelectModeList.add(Define.Hair202ModeIndex.HAIR_LOSS.ordinal());
                    mSelectModeList.add(Define.Hair202ModeIndex.SCALP_STATUS.ordinal());
                    mSelectModeList.add(Define.Hair202ModeIndex.DENSITY.ordinal());
                    mSelectModeList.add(Define.Hair202ModeIndex.KERATIN.ordinal());
                    mSelectModeList.add(Define.Hair202ModeIndex.EXPOSURE.ordinal());
                    mSelectModeList.add(Define.Hair202ModeIndex.THICKNESS.ordinal());
                    mSelectModeList.add(Define.Hair202ModeIndex.PORE_STATUS.ordinal());
                }
            } else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR3_TYPE) {
                String selectedHairDiagMode = Utils.getSettingStringData("setting_hair3_diagmode");
                if (!TextUtils.isEmpty(selectedHairDiagMode)) {
                    mSelectModeList.clear();

                    if (selectedHairDiagMode.contains("HairLoss")) {
                        mSelectModeList.add(Define.Hair203ModeIndex.HAIR_LOSS.ordinal());
                    }
                    if (selectedHairDiagMode.contains("HairPoreStatus")) {
                        mSelectModeList.add(Define.Hair203ModeIndex.PORE_STATUS.ordinal());
                    }
                    if (selectedHairDiagMode.contains("HairThickness")) {
                        mSelectModeList.add(Define.Hair203ModeIndex.THICKNESS.ordinal());
                    }
                    if (selectedHairDiagMode.contains("CuticleStatus")) {
                        mSelectModeList.add(Define.Hair203ModeIndex.CUTICLE_STATUS.ordinal());
                    }
                } else {
                    mSelectModeList.add(Define.Hair203ModeIndex.HAIR_LOSS.ordinal());
                    mSelectModeList.add(Define.Hair203ModeIndex.PORE_STATUS.ordinal());
                    mSelectModeList.add(Define.Hair203ModeIndex.THICKNESS.ordinal());
                    mSelectModeList.add(Define.Hair203ModeIndex.CUTICLE_STATUS.ordinal());
                }
            }
        }
    }

    /**
     * Requires the compare list to hold at least two entries, both SkinDiagnosisInfo; otherwise
     * get or the cast throws. A mode is enabled only when both records have a positive value, so
     * hydration values of 45 and 0 leave hydration out. The question mode is never included.
     */
    private void getSelectModeInfoOnCompare() {
        ArrayList<Object> compareList = SharedData.getInstance().getCompareList();
        Log.e(TAG, "compareList size:" + compareList.size());
        Object info1 = compareList.get(0);
        Object info2 = compareList.get(1);
        mSelectModeList.clear();

        SkinDiagnosisInfo skinInfo1 = (SkinDiagnosisInfo) info1;
        SkinDiagnosisInfo skinInfo2 = (SkinDiagnosisInfo) info2;

        if (skinInfo1.getHydrationValue() > 0 && skinInfo2.getHydrationValue() > 0) {
            mSelectModeList.add(Define.SkinModeIndex.HYDRATION.ordinal());
        }
        if (skinInfo1.getSebumUValue() > 0 && skinInfo2.getSebumUValue() > 0) {
            mSelectModeList.add(Define.SkinModeIndex.SEBUM.ordinal());
        }
        if (skinInfo1.getPoreValue() > 0 && skinInfo2.getPoreValue() > 0) {
            mSelectModeList.add(Define.SkinModeIndex.PORE.ordinal());
        }
        if (skinInfo1.getMelaninValue() > 0 && skinInfo2.getMelaninValue() > 0) {
            mSelectModeList.add(Define.SkinModeIndex.MELANIN.ordinal());
        }
        if (skinInfo1.getElasticityValue() > 0 && skinInfo2.getElasticityValue() > 0) {
            mSelectModeList.add(Define.SkinModeIndex.ELASTICITY.ordinal());
        }
        if (skinInfo1.getWrinkleValue() > 0 && skinInfo2.getWrinkleValue() > 0) {
            mSelectModeList.add(Define.SkinModeIndex.WRINKLE.ordinal());
        }
        if (skinInfo1.getAcneValue() > 0 && skinInfo2.getAcneValue() > 0) {
            mSelectModeList.add(Define.SkinModeIndex.ACNE.ordinal());
        }
        if (skinInfo1.getHemoglobinValue() > 0 && skinInfo2.getHemoglobinValue() > 0) {
            mSelectModeList.add(Define.SkinModeIndex.HEMOGLOBIN.ordinal());
        }
    }
}
