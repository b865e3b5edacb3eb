/*
 * Drives the main menu and swaps the content area of rootPanel to match one observable mode: HOME,
 * CUSTOMER, DIAGNOSIS, VIEW or SETTING. Button handlers and the hardware menu key first store the
 * target in requestMode when leaving could discard work, then open a consent, save or exit dialog,
 * and only that dialog's Yes path sets currentMode. initView registers a listener so each change
 * of currentMode runs changeMode. changeMode restyles the buttons, deletes TEMP_DIR, resets shared
 * customer and result data, and loads the new page's FXML into rootPanel, keeping child 0. State
 * is shared through the SharedData and CameraData singletons, including which key listener the
 * camera delivers hardware keys to.
 */
package ui.controller;

import callback.OnYesNoClickListener;

import com.talvatia.lite.base.CONNECTION_STATE;
import com.talvatia.lite.base.KEY_ID;
import com.talvatia.lite.base.KEY_STATE;
import com.talvatia.lite.pc.LiteCamera;
import com.talvatia.lite.termhum.SerialTermHum;
import com.talvatia.lite.termhum.TermHumListener;

import database.CustomerInfo;
import database.DBUtils;
import database.SkinDiagnosisInfo;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import ui.AramLite;
import ui.BuildOptions;
import ui.CameraData;
import ui.Define;
import ui.KeyListener;
import ui.SharedData;

import util.Log;
import util.SerialUtil;
import util.SettingUtil;
import util.Utils;

public class MainMenuLayoutController implements Initializable {

    /**
     * Log tag taken from the runtime class's simple name, used by every Log.e call here.
     */
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Resolved once when the controller is built; a missing resource makes getResource return
     * null, so construction would fail with a NullPointerException. Pages and dialogs get this
     * sheet when the current diag type equals SKIN_TYPE and hairThemeUrl otherwise.
     */
    private String skinThemeUrl = AramLite.class.getResource("fxml/css/skin1.css").toExternalForm();
    private String hairThemeUrl = AramLite.class.getResource("fxml/css/hair.css").toExternalForm();

    /**
     * One value per main menu page. changeMode stores the ordinal through setCurrentMainMenu, so
     * HOME is 0 and SETTING is 4, and reordering the constants changes the stored numbers.
     */
    public enum CurrentMode {

        HOME,
        CUSTOMER,
        DIAGNOSIS,
        VIEW,
        SETTING;
    }
    /**
     * The single source of truth for the visible page. It is null until initView sets HOME, and
     * handlers compare it with == so null matches no constant. A ChangeListener fires only when
     * the value differs, so setting the current mode again does not reload the page.
     */
    private final ObjectProperty<CurrentMode> currentMode
            = new SimpleObjectProperty<>();

    public CurrentMode getCurrentMode() {
        return currentMode.get();
    }

    /**
     * Defers the write to the FX thread through runLater, so it may be called from any thread, but
     * getCurrentMode called right afterwards can still return the old mode.
     */
    public void setCurrentMode(CurrentMode value) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                currentMode.set(value);
            }
        });

    }

    /**
     * Exposes the property so other code can observe mode changes or bind to them; writes through
     * it run changeMode just as internal writes do.
     */
    public ObjectProperty currentModeProperty() {
        return currentMode;
    }

    @FXML
    private Label homeBtn;

    @FXML
    private HBox rootPanel;

    private ToggleGroup myToggleGroup;

    @FXML
    private Label diagnosisBtn;

    @FXML
    private Label settingBtn;

    @FXML
    private Label viewBtn;

    /**
     * Shows the temperature and humidity text built in initView when SHOW_TEMPERATURE is on.
     */
    @FXML
    private Label temp;

    /**
     * Enabled only when a camera exists and is connected over Wi-Fi; with no camera its disabled
     * state stays as the FXML left it.
     */
    @FXML
    private Label wifiBtn;

    public void initialize(URL url, ResourceBundle rb) {
        LiteCamera camera = CameraData.getInstance().getCameraInstance();
        if (camera != null) {
            if (camera.getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_WIFI) {
                wifiBtn.disableProperty().set(false);
            } else {
                wifiBtn.disableProperty().set(true);
            }
        }
        // Wizard mode removes the battery indicator from the status bar entirely, not just hides
        // it.
        if (SharedData.getInstance().getAppMode() == SharedData.AppMode.WIZARD) {
            statusContainer.getChildren().remove(batteryContainer);
        }
        // Without the CRM build option the customer menu entry is removed, and crmBtnAction also
        // returns early, so CUSTOMER cannot be reached from this menu.
        if (!BuildOptions.USE_CRM) {
            menuContainer.getChildren().remove(crmContainer);
        }
    }

    @FXML
    private Label homeImageLabel;

    @FXML
    private Label diagnosisImageLabel;

    @FXML
    private Label viewImageLabel;

    @FXML
    private Label settingImageLabel;

    @FXML
    private VBox diagnosisBtnContainer;

    @FXML
    private Label batteryImage;

    @FXML
    private Label chargeImage;

    @FXML
    private HBox statusContainer;

    @FXML
    private StackPane batteryContainer;

    @FXML
    private VBox viewContainer;

    @FXML
    private Label colorFilterLabel;

    @FXML
    private VBox videoContainer;

    @FXML
    private Label videoBtn;

    @FXML
    private Label videoImageLabel;

    @FXML
    private VBox crmContainer;

    @FXML
    private Label customerImageLabel;

    @FXML
    private Label customerManageBtn;

    @FXML
    private VBox menuContainer;

    /**
     * Every handler of this kind returns at once during a hydration diagnosis. From VIEW with data
     * it asks before leaving. From DIAGNOSIS with a finished diagnosis it offers to save.
     * Otherwise it switches straight to HOME.
     */
    @FXML
    private void homeBtnAction(MouseEvent event) {
        if (CameraData.getInstance().isHydrationDiagnosising()) {
            return;
        }

        // mViewController is assigned only in addScreenView, which changeMode runs on entering
        // VIEW, so it is set whenever the mode is VIEW.
        if (currentMode.getValue() == CurrentMode.VIEW && mViewController.existData()) {
            requestMode = CurrentMode.HOME;
            showViewExitDialog(false);
            return;
        }
        if (currentMode.getValue() == CurrentMode.DIAGNOSIS && SharedData.getInstance().isDiagnosisedWithoutQuestion()) {
            requestMode = CurrentMode.HOME;
            // With CRM, a registered customer gets a yes/no save prompt while a guest gets the
            // dialog that offers to register first. Without CRM the yes/no prompt is always used,
            // and saveDiagInfo then returns early with no customer while still reporting success,
            // so Yes still changes the mode.
            if (BuildOptions.USE_CRM) {
                if (SharedData.getInstance().getCurrentCustomerInfo() != null) {
                    showDiagExitDialog();
                } else {
                    showSaveQuestionDialog();
                }
            } else {
                showDiagExitDialog();
            }
        } else {
            Log.e(TAG, "homeBtnClicked-1");
            // If the mode is already HOME the value does not change, so the listener does not fire
            // and the home page is not reloaded.
            currentMode.setValue(CurrentMode.HOME);
        }
    }

    /**
     * Same decision tree as homeBtnAction with CUSTOMER as the target, plus an early return when
     * CRM is not built in.
     */
    @FXML
    private void crmBtnAction(MouseEvent event) {
        if (CameraData.getInstance().isHydrationDiagnosising()) {
            return;
        }
        if (!BuildOptions.USE_CRM) {
            return;
        }

        if (currentMode.getValue() == CurrentMode.VIEW && mViewController.existData()) {
            requestMode = CurrentMode.CUSTOMER;
            showViewExitDialog(false);
            return;
        }

        if (currentMode.getValue() == CurrentMode.DIAGNOSIS && SharedData.getInstance().isDiagnosisedWithoutQuestion()) {
            requestMode = CurrentMode.CUSTOMER;
            if (BuildOptions.USE_CRM) {
                if (SharedData.getInstance().getCurrentCustomerInfo() != null) {
                    showDiagExitDialog();
                } else {
                    showSaveQuestionDialog();
                }
            } else {
                showDiagExitDialog();
            }
        } else {
            currentMode.setValue(CurrentMode.CUSTOMER);
            Log.e(TAG, "crmBtnAction");
        }
    }

    /**
     * Enters DIAGNOSIS only after the consent popup is accepted. From VIEW with data it shows the
     * view exit dialog with the consent step chained. A click while already in DIAGNOSIS does
     * nothing, and a finished diagnosis is not offered for saving here because that branch needs a
     * mode other than DIAGNOSIS.
     */
    @FXML
    private void diagnosisBtnAction(MouseEvent event) {
        Log.e(TAG, "click diagnosisBtn action");
        if (CameraData.getInstance().isHydrationDiagnosising()) {
            return;
        }

        if (currentMode.getValue() == CurrentMode.VIEW && mViewController.existData()) {
            requestMode = CurrentMode.DIAGNOSIS;
            showViewExitDialog(true);
            return;
        }

        if (currentMode.getValue() != CurrentMode.DIAGNOSIS) {
            requestMode = CurrentMode.DIAGNOSIS;

            Utils.showConsentPopup1(null, new OnYesNoClickListener() {
                @Override
                public void onYesClicked() {
                    // The do-not-reset flag is one-shot. When set, it keeps the customer chosen
                    // elsewhere for this one entry and is then cleared, so the next entry resets
                    // again.
                    if (!SharedData.getInstance().IsDonotResetCustomerInfo()) {
                        SharedData.getInstance().resetCustomerInfo();
                        SharedData.getInstance().setCurrentSkinDiagInfo(null);
                    } else {
                        SharedData.getInstance().setIsDonotResetCustomerInfo(false);
                    }
                    // Results are cleared before the mode changes, so the diagnosis page built by
                    // changeMode starts without earlier results.
                    SharedData.getInstance().resetAllResult();
                    // requestMode is read when Yes is clicked, not when the popup opens.
                    currentMode.setValue(requestMode);
                }

                @Override
                public void onNoClicked() {
                }
            });
        }
    }

    /**
     * There is no VIEW-with-data check because the target is VIEW itself. From DIAGNOSIS with a
     * finished diagnosis the save prompts run first. Otherwise the mode is set, which does nothing
     * if VIEW is already showing.
     */
    @FXML
    private void viewAction(MouseEvent event) {
        Log.e(TAG, "viewAction");

        if (CameraData.getInstance().isHydrationDiagnosising()) {
            return;
        }
        if (currentMode.getValue() == CurrentMode.DIAGNOSIS && SharedData.getInstance().isDiagnosisedWithoutQuestion()) {
            requestMode = CurrentMode.VIEW;
            if (BuildOptions.USE_CRM) {
                if (SharedData.getInstance().getCurrentCustomerInfo() != null) {
                    showDiagExitDialog();
                } else {
                    showSaveQuestionDialog();
                }
            } else {
                showDiagExitDialog();
            }
        } else {
            currentMode.setValue(CurrentMode.VIEW);
        }
    }

    /**
     * Same decision tree as homeBtnAction with SETTING as the target.
     */
    @FXML
    private void settingBtnAction(MouseEvent event) {
        if (CameraData.getInstance().isHydrationDiagnosising()) {
            return;
        }
        if (currentMode.getValue() == CurrentMode.VIEW && mViewController.existData()) {
            requestMode = CurrentMode.SETTING;
            showViewExitDialog(false);
            return;
        }
        if (currentMode.getValue() == CurrentMode.DIAGNOSIS && SharedData.getInstance().isDiagnosisedWithoutQuestion()) {
            requestMode = CurrentMode.SETTING;
            if (BuildOptions.USE_CRM) {
                if (SharedData.getInstance().getCurrentCustomerInfo() != null) {
                    showDiagExitDialog();
                } else {
                    showSaveQuestionDialog();
                }
            } else {
                showDiagExitDialog();
            }
        } else {
            currentMode.setValue(CurrentMode.SETTING);
        }
    }

    /**
     * Restores the unselected look on release. It replaces style class index 0, so the label must
     * already carry at least one class or set(0, ...) throws IndexOutOfBoundsException.
     */
    @FXML
    private void onVideoReleased(MouseEvent event) {
        videoImageLabel.getStyleClass().set(0, "video-main-menu-image");
        videoBtn.getStyleClass().set(0, "video-main-menu-btn");

    }

    /**
     * Gives visual feedback while the video button is held, by swapping index 0 to the selected
     * class names.
     */
    @FXML
    private void onVideoPressed(MouseEvent event) {
        videoImageLabel.getStyleClass().set(0, "video-main-menu-image-selected");
        videoBtn.getStyleClass().set(0, "video-main-menu-btn-selected");
    }

    @FXML
    private void videoBtnAction(MouseEvent event) {
        // Opens the video path with the desktop's default handler; an IOException is only printed.
        // Off the FX thread: on GTK desktops Desktop.open on the FX thread never returns.
        new Thread(() -> {
        Desktop desktop = Desktop.getDesktop();
        try {
            desktop.open(new File(Define.getInstance().getVideoPath()));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        }).start();
    }

    /**
     * mPopupStage is shared by the diag exit, view exit and hair capture exit dialogs, so opening
     * one closes the previous one. mQuestionStage holds only the guest save question so the
     * customer picker can close it after a selection.
     */
    private Stage mPopupStage = null;
    private Stage mQuestionStage = null;

    /**
     * Result of the latest saveDiagInfo call; callers read it right after the call to decide
     * whether to switch mode.
     */
    private boolean mDiagSaved = false;

    /**
     * Opens the modal customer picker reached from the guest save dialog. When a customer is
     * selected it closes the still-open question dialog, saves the diagnosis through saveDiagInfo,
     * which reads the current customer from SharedData, and switches to requestMode only if the
     * save succeeded. Closing the picker without a selection leaves the mode unchanged.
     */
    private void showSelectCustomerStage() {
        try {
            FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/user_select_layout.fxml"), SharedData.getInstance().getResourceBundle());
            Parent root = (Parent) loader.load();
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
            UserSelectLayoutController controller = (UserSelectLayoutController) loader.getController();
            controller.setOnSelectListener(new UserSelectLayoutController.OnSelectListener() {
                @Override
                public void onSelected() {
                    if (mQuestionStage != null && mQuestionStage.isShowing()) {
                        mQuestionStage.close();
                        mQuestionStage = null;
                    }
                    saveDiagInfo();
                    if (mDiagSaved) {
                        currentMode.setValue(requestMode);
                    }
                }
            });
            stage.show();

            // The stage is positioned after show() because its width and height are known only
            // then. Example: main stage x 100 and width 1280 with a 400-wide popup gives 100 + 640
            // - 200 = 540, centering it horizontally; y is computed the same way.
            double xPos = SharedData.getInstance().getStage().getX() + (SharedData.getInstance().getStage().getWidth() / 2d) - (stage.getWidth() / 2d);
            double yPos = SharedData.getInstance().getStage().getY() + (SharedData.getInstance().getStage().getHeight() / 2d) - (stage.getHeight() / 2d);
            stage.setX(xPos);
            stage.setY(yPos);

        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs on the FX thread. A previous question stage is closed first; if it still reports
     * showing after close, no second dialog is opened.
     */
    private void showSaveQuestionDialog() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (mQuestionStage != null) {
                    mQuestionStage.close();
                    if (mQuestionStage.isShowing()) {
                        return;
                    } else {
                        mQuestionStage = null;
                    }
                }
                try {
                    FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/diag_save_question_dialog.fxml"), SharedData.getInstance().getResourceBundle());
                    Parent root = (Parent) loader.load();
                    DiagSaveQuestionDialogController controller = (DiagSaveQuestionDialogController) loader.getController();
                    controller.setMessage(SharedData.getInstance().getResourceBundle().getString("SaveQuestionGuest"));
                    controller.setButtonClickListener(new DiagSaveQuestionDialogController.OnButtonClickListener() {
                        @Override
                        public void onButtonClicked(int index) {
                            // Save-as-register goes through the customer picker, which performs
                            // the save. Do-not-save switches mode without saving, and TEMP_DIR is
                            // then deleted by changeMode. Any other index, for example a cancel,
                            // keeps the current mode and data.
                            switch (index) {
                                case DiagSaveQuestionDialogController.INDEX_SAVE_AS_REGISTER:
                                    showSelectCustomerStage();
                                    break;
                                case DiagSaveQuestionDialogController.INDEX_DO_NOT_SAVE:
                                    currentMode.setValue(requestMode);
                                    break;
                            }
                        }
                    });
                    mQuestionStage = new Stage();
                    mQuestionStage.setTitle(Define.getInstance().getDisplayAppName());
                    // The window icon depends on the app mode. The stream is closed after the
                    // Image is built, because the Image constructor reads the stream fully before
                    // returning.
                    InputStream stream = null;
                    if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
                        stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_skin-s.png");
                    } else {
                        stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_wizard.png");
                    }
                    mQuestionStage.getIcons().add(new Image(stream));
                    Scene scene = new Scene(root);
                    if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
                        scene.getStylesheets().add(skinThemeUrl);
                    } else {
                        scene.getStylesheets().add(hairThemeUrl);
                    }
                    mQuestionStage.setScene(scene);
                    mQuestionStage.setResizable(false);
                    mQuestionStage.initModality(Modality.APPLICATION_MODAL);
                    mQuestionStage.initStyle(StageStyle.DECORATED);
                    mQuestionStage.show();

                    double xPos = SharedData.getInstance().getStage().getX() + (SharedData.getInstance().getStage().getWidth() / 2d) - (mQuestionStage.getWidth() / 2d);
                    double yPos = SharedData.getInstance().getStage().getY() + (SharedData.getInstance().getStage().getHeight() / 2d) - (mQuestionStage.getHeight() / 2d);
                    mQuestionStage.setX(xPos);
                    mQuestionStage.setY(yPos);

                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            }
        });
    }

    /**
     * Yes saves to the current customer and switches to requestMode only when mDiagSaved is true.
     * No leaves the mode, TEMP_DIR and the results untouched so the user stays on the diagnosis.
     */
    private void showDiagExitDialog() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (mPopupStage != null) {
                    mPopupStage.close();
                    if (mPopupStage.isShowing()) {
                        return;
                    } else {
                        mPopupStage = null;
                    }
                }

                try {
                    FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/yes_no_popup2.fxml"), SharedData.getInstance().getResourceBundle());
                    Parent root = (Parent) loader.load();
                    YesNoPopupController controller = (YesNoPopupController) loader.getController();
                    controller.setMessage(SharedData.getInstance().getResourceBundle().getString("SaveQuestionRegiteredUser"));
                    controller.setOnYesNoClickListener(new OnYesNoClickListener() {
                        @Override
                        public void onYesClicked() {
                            saveDiagInfo();
                            if (mDiagSaved) {
                                currentMode.setValue(requestMode);
                            }
                        }

                        @Override
                        public void onNoClicked() {
                        }
                    });
                    mPopupStage = new Stage();
                    mPopupStage.setTitle(Define.getInstance().getDisplayAppName());
                    InputStream stream = null;
                    if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
                        stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_skin-s.png");
                    } else {
                        stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_wizard.png");
                    }
                    mPopupStage.getIcons().add(new Image(stream));

                    Scene scene = new Scene(root);
                    if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
                        scene.getStylesheets().add(skinThemeUrl);
                    } else {
                        scene.getStylesheets().add(hairThemeUrl);
                    }
                    mPopupStage.setScene(scene);
                    mPopupStage.setResizable(false);
                    mPopupStage.initModality(Modality.APPLICATION_MODAL);
                    mPopupStage.initStyle(StageStyle.DECORATED);
                    mPopupStage.show();

                    double xPos = SharedData.getInstance().getStage().getX() + (SharedData.getInstance().getStage().getWidth() / 2d) - (mPopupStage.getWidth() / 2d);
                    double yPos = SharedData.getInstance().getStage().getY() + (SharedData.getInstance().getStage().getHeight() / 2d) - (mPopupStage.getHeight() / 2d);
                    mPopupStage.setX(xPos);
                    mPopupStage.setY(yPos);

                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Copies TEMP_DIR into a new directory under the current customer's folder and, for diag type
     * 1 only, records the skin result in the database. It must run before currentMode changes,
     * because every branch of changeMode deletes TEMP_DIR. With no current customer it logs and
     * saves nothing. A failed copy or database error is logged and clears mDiagSaved, so callers
     * keep the current mode and no record is added for a failed copy.
     */
    private void saveDiagInfo() {
        String saveDir = null;
        // Set before the customer check, so the early return for a missing customer still reports
        // success and lets callers change mode.
        mDiagSaved = true;
        CustomerInfo info = SharedData.getInstance().getCurrentCustomerInfo();
        if (info == null) {
            Log.e(TAG, "info is null");
            return;
        }
        try {
            DBUtils db = new DBUtils();
            String dir = db.getUserDirPath(info.getId());
            // Creates a new directory under the customer's folder and returns its path; the copy
            // and the database record both use this path.
            saveDir = Utils.makeDiagSaveDir(new File(dir));
            try {
                // Kept in its own try so a copy failure returns before any database write,
                // separately from the SQLException handler below.
                Utils.copyFolder(new File(Define.TEMP_DIR), new File(saveDir));
            } catch (IOException ex) {
                Logger.getLogger(MainMenuLayoutController.class
                        .getName()).log(Level.SEVERE, null, ex);
                mDiagSaved = false;
                return;
            }

            if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
                // The record is built from the copied folder, not from TEMP_DIR, so it refers to
                // files that outlive the next changeMode.
                SkinDiagnosisInfo diagInfo = Utils.buildSkinDiagInfo(saveDir);
                db.addSkinDiagnosisValue(diagInfo, true);
            }

        } catch (SQLException ex) {
            Logger.getLogger(DiagSaveQuestionDialogController.class
                    .getName()).log(Level.SEVERE, null, ex);
            mDiagSaved = false;
        }
    }

    /**
     * Asks before leaving VIEW while it holds data. With isShowPrivacyDlg true, used when the
     * target is DIAGNOSIS, Yes opens the consent popup as well, and declining that popup keeps the
     * user in VIEW even though the exit was accepted.
     */
    private void showViewExitDialog(boolean isShowPrivacyDlg) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (mPopupStage != null) {
                    mPopupStage.close();
                    if (mPopupStage.isShowing()) {
                        return;
                    } else {
                        mPopupStage = null;
                    }
                }

                try {
                    FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/yes_no_popup2.fxml"), SharedData.getInstance().getResourceBundle());
                    Parent root = (Parent) loader.load();
                    YesNoPopupController controller = (YesNoPopupController) loader.getController();
                    controller.setMessage(SharedData.getInstance().getResourceBundle().getString("ViewExitMessage"));
                    controller.setOnYesNoClickListener(new OnYesNoClickListener() {
                        @Override
                        public void onYesClicked() {
                            if (!isShowPrivacyDlg) {
                                currentMode.setValue(requestMode);
                            } else {
                                Utils.showConsentPopup1(null, new OnYesNoClickListener() {
                                    @Override
                                    public void onYesClicked() {
                                        // Same one-shot reset handling as in diagnosisBtnAction,
                                        // so entering DIAGNOSIS from VIEW prepares SharedData in
                                        // the same way.
                                        if (!SharedData.getInstance().IsDonotResetCustomerInfo()) {
                                            SharedData.getInstance().resetCustomerInfo();
                                            SharedData.getInstance().setCurrentSkinDiagInfo(null);
                                        } else {
                                            SharedData.getInstance().setIsDonotResetCustomerInfo(false);
                                        }
                                        SharedData.getInstance().resetAllResult();
                                        currentMode.setValue(requestMode);
                                    }

                                    @Override
                                    public void onNoClicked() {
                                    }
                                });

                            }
                        }

                        @Override
                        public void onNoClicked() {
                        }

                    });
                    mPopupStage = new Stage();
                    mPopupStage.setTitle(Define.getInstance().getDisplayAppName());
                    InputStream stream = null;
                    if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
                        stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_skin-s.png");
                    } else {
                        stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_wizard.png");
                    }
                    mPopupStage.getIcons().add(new Image(stream));

                    Scene scene = new Scene(root);
                    if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
                        scene.getStylesheets().add(skinThemeUrl);
                    } else {
                        scene.getStylesheets().add(hairThemeUrl);
                    }
                    mPopupStage.setScene(scene);
                    mPopupStage.setResizable(false);
                    mPopupStage.initModality(Modality.APPLICATION_MODAL);
                    mPopupStage.initStyle(StageStyle.DECORATED);
                    mPopupStage.show();

                    double xPos = SharedData.getInstance().getStage().getX() + (SharedData.getInstance().getStage().getWidth() / 2d) - (mPopupStage.getWidth() / 2d);
                    double yPos = SharedData.getInstance().getStage().getY() + (SharedData.getInstance().getStage().getHeight() / 2d) - (mPopupStage.getHeight() / 2d);
                    mPopupStage.setX(xPos);
                    mPopupStage.setY(yPos);

                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Yes/no confirmation that switches to requestMode on Yes. Unlike the other dialogs, its scene
     * gets no theme stylesheet, only what the FXML itself references.
     */
    private void showHairCaptureExitDialog() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (mPopupStage != null) {
                    mPopupStage.close();
                    if (mPopupStage.isShowing()) {
                        return;
                    } else {
                        mPopupStage = null;
                    }
                }

                try {
                    FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/yes_no_popup2.fxml"), SharedData.getInstance().getResourceBundle());
                    Parent root = (Parent) loader.load();
                    YesNoPopupController controller = (YesNoPopupController) loader.getController();
                    controller.setMessage(SharedData.getInstance().getResourceBundle().getString("WarningCaptureImageReset"));
                    controller.setOnYesNoClickListener(new OnYesNoClickListener() {
                        @Override
                        public void onYesClicked() {
                            currentMode.setValue(requestMode);
                        }

                        @Override
                        public void onNoClicked() {
                        }

                    });
                    mPopupStage = new Stage();
                    mPopupStage.setTitle(Define.getInstance().getDisplayAppName());
                    InputStream stream = null;
                    if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
                        stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_skin-s.png");
                    } else {
                        stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_wizard.png");
                    }
                    mPopupStage.getIcons().add(new Image(stream));

                    mPopupStage.setScene(new Scene(root));
                    mPopupStage.setResizable(false);
                    mPopupStage.initModality(Modality.APPLICATION_MODAL);
                    mPopupStage.initStyle(StageStyle.DECORATED);
                    mPopupStage.show();

                    double xPos = SharedData.getInstance().getStage().getX() + (SharedData.getInstance().getStage().getWidth() / 2d) - (mPopupStage.getWidth() / 2d);
                    double yPos = SharedData.getInstance().getStage().getY() + (SharedData.getInstance().getStage().getHeight() / 2d) - (mPopupStage.getHeight() / 2d);
                    mPopupStage.setX(xPos);
                    mPopupStage.setY(yPos);

                    if (stream != null) {
                        stream.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Cached diagnosis container. addDiagnosis reuses it while it is non-null, and every other add
     * method clears it, so returning to DIAGNOSIS from another page reloads the sub-menu FXML.
     */
    private HBox mDiagnosisBox = null;
    private HBox mSettingBox = null;

    /**
     * Controller of the sub-menu inside mDiagnosisBox; addDiagnosis assigns it whenever it
     * rebuilds that box.
     */
    private SubMenuLayoutController mSubMenuController = null;

    /**
     * Page to open once the pending dialog is confirmed. It is written by the handlers and the
     * menu key listener and read later inside the dialog callbacks.
     */
    private CurrentMode requestMode;

    /**
     * Refreshes serial info, then enables or disables the menu to match the device state. All six
     * disable properties are unbound first because setting a bound property throws in JavaFX.
     */
    public void refreshBtns() {
        SerialUtil.getSerialInfos();
        homeBtn.disableProperty().unbind();
        settingBtn.disableProperty().unbind();
        customerManageBtn.disableProperty().unbind();
        videoBtn.disableProperty().unbind();
        diagnosisBtn.disableProperty().unbind();
        viewBtn.disableProperty().unbind();
        // In inactive mode the feature containers and their buttons are forced off. Home and
        // setting are left unbound, not set, so they keep whatever disabled value they last had.
        if (SerialUtil.isInactiveMode()) {
            videoContainer.disableProperty().setValue(true);
            crmContainer.disableProperty().setValue(true);
            diagnosisBtnContainer.disableProperty().setValue(true);
            viewContainer.disableProperty().setValue(true);
            videoBtn.disableProperty().setValue(true);
            customerManageBtn.disableProperty().setValue(true);
            diagnosisBtn.disableProperty().setValue(true);
            viewBtn.disableProperty().setValue(true);
        } else {
            videoContainer.disableProperty().setValue(false);
            crmContainer.disableProperty().setValue(false);
            diagnosisBtnContainer.disableProperty().setValue(false);
            viewContainer.disableProperty().setValue(false);
            // In active mode home and setting are disabled only during a hydration diagnosis. The
            // other buttons are also disabled while an unsuitable device is connected, and the
            // bindings update them without another refresh.
            homeBtn.disableProperty().bind(CameraData.getInstance().hydrationDiagnosisingProperty());
            customerManageBtn.disableProperty().bind(CameraData.getInstance().hydrationDiagnosisingProperty().or(SharedData.getInstance().connectInsuitableDeviceProperty()));
            videoBtn.disableProperty().bind(CameraData.getInstance().hydrationDiagnosisingProperty().or(SharedData.getInstance().connectInsuitableDeviceProperty()));
            diagnosisBtn.disableProperty().bind(CameraData.getInstance().hydrationDiagnosisingProperty().or(SharedData.getInstance().connectInsuitableDeviceProperty()));
            viewBtn.disableProperty().bind(CameraData.getInstance().hydrationDiagnosisingProperty().or(SharedData.getInstance().connectInsuitableDeviceProperty()));
            settingBtn.disableProperty().bind(CameraData.getInstance().hydrationDiagnosisingProperty());
        }
    }

    /**
     * Call once after the FXML is loaded. The listener is added before HOME is set, so the
     * null-to-HOME change runs changeMode and builds the first page. A second call would add a
     * second listener and run changeMode twice on each change.
     */
    public void initView() {
        currentMode.addListener(new ChangeListener<CurrentMode>() {
            @Override
            public void changed(ObservableValue<? extends CurrentMode> observable, CurrentMode oldValue, CurrentMode newValue) {
                Log.e(TAG, "newValue:" + newValue);
                changeMode(newValue);
            }
        });

        currentMode.setValue(CurrentMode.HOME);
        refreshBtns();

        if (BuildOptions.SHOW_TEMPERATURE) {
            SerialTermHum.setListener(new TermHumListener() {
                @Override
                public void onTermHum(float term, float hum) {
                    // The sensor callback can arrive off the FX thread, so the label update is
                    // posted with runLater.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            StringBuilder sb = new StringBuilder();
                            sb.append("Temperature");
                            sb.append("\n");
                            sb.append(String.format("%.1f", term) + "\u2103");
                            sb.append("\n");
                            sb.append("\n");
                            sb.append("Humity");
                            sb.append("\n");
                            sb.append(hum + "%");
                            temp.setText(sb.toString());
                        }
                    });

                }
            });
        }
    }

    /**
     * Runs on each mode change. It records the mode, resets all six buttons to their unselected
     * style, releases any web camera instance, then builds the page for the new mode and
     * highlights its button.
     */
    public void changeMode(CurrentMode mode) {
        Log.e(TAG, "changeMode");
        SharedData.getInstance().setCurrentMainMenu(mode.ordinal());
        homeImageLabel.getStyleClass().set(0, "home-main-menu-image");
        homeBtn.getStyleClass().set(0, "home-main-menu-btn");

        customerImageLabel.getStyleClass().set(0, "crm-main-menu-image");
        customerManageBtn.getStyleClass().set(0, "crm-main-menu-btn");

        diagnosisImageLabel.getStyleClass().set(0, "diagnosis-main-menu-image");
        diagnosisBtn.getStyleClass().set(0, "diagnosis-main-menu-btn");

        viewImageLabel.getStyleClass().set(0, "view-main-menu-image");
        viewBtn.getStyleClass().set(0, "view-main-menu-btn");

        videoImageLabel.getStyleClass().set(0, "video-main-menu-image");
        videoBtn.getStyleClass().set(0, "video-main-menu-btn");

        settingImageLabel.getStyleClass().set(0, "setting-image");
        settingBtn.getStyleClass().set(0, "setting-btn");

        // The web camera instance is cleared and dropped before any page is built, so no page
        // inherits a running web camera.
        if (SharedData.getInstance().getWebCamInstance() != null) {
            SharedData.getInstance().getWebCamInstance().clear();
            SharedData.getInstance().setWebCamInstance(null);
        }

        switch (mode) {
            case HOME:
                Utils.deleteDir(Define.TEMP_DIR, false);
                try {
                    addHomeLayout();
                } catch (IOException ex) {
                    Logger.getLogger(MainMenuLayoutController.class
                            .getName()).log(Level.SEVERE, null, ex);
                }
                // HOME and VIEW highlight their button even when the layout load failed; CUSTOMER
                // and SETTING highlight only after a successful load.
                homeImageLabel.getStyleClass().set(0, "home-main-menu-image-selected");
                homeBtn.getStyleClass().set(0, "home-main-menu-btn-selected");
                // Leaving for HOME, VIEW, CUSTOMER or SETTING resets the customer, the results and
                // the skin diag info. DIAGNOSIS does not, so the consent popup's one-shot flag
                // decides whether a chosen customer is kept.
                SharedData.getInstance().resetCustomerInfo();
                SharedData.getInstance().resetAllResult();
                SharedData.getInstance().setCurrentSkinDiagInfo(null);
                break;
            case DIAGNOSIS:
                // Clears the stored question index and marks the question view as closed, so each
                // diagnosis session starts without a previous question state.
                SettingUtil.setSettingData("setting_question_index", "");
                SharedData.getInstance().setIsQuestionOpenProp(false);
                Utils.deleteDir(Define.TEMP_DIR, false);
                setKeyListener(false);
                try {
                    // SOLUTIONIST always loads the diagnosis page, and wizard loads it for skin.
                    // For wizard hair it loads only when the drag-drop setting is false, with true
                    // as the default. Example: wizard hair with the default setting loads no
                    // layout, so rootPanel keeps the previous page's children and only the button
                    // is highlighted.
                    if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
                        addDiagnosis();
                    } else {
                        if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
                            addDiagnosis();
                        } else {
                            if (!Utils.getSettingBooleanData("setting_use_drag_drop", true)) {
                                addDiagnosis();
                            }
                        }
                    }
                } catch (IOException ex) {
                    Logger.getLogger(MainMenuLayoutController.class
                            .getName()).log(Level.SEVERE, null, ex);
                }
                diagnosisImageLabel.getStyleClass().set(0, "diagnosis-main-menu-image-selected");
                diagnosisBtn.getStyleClass().set(0, "diagnosis-main-menu-btn-selected");
                break;
            case VIEW:
                Utils.deleteDir(Define.TEMP_DIR, false);
                try {
                    addScreenView();
                } catch (IOException ex) {
                    Logger.getLogger(MainMenuLayoutController.class
                            .getName()).log(Level.SEVERE, null, ex);
                }
                viewImageLabel.getStyleClass().set(0, "view-main-menu-image-selected");
                viewBtn.getStyleClass().set(0, "view-main-menu-btn-selected");
                SharedData.getInstance().resetCustomerInfo();
                SharedData.getInstance().resetAllResult();
                SharedData.getInstance().setCurrentSkinDiagInfo(null);
                break;
            case CUSTOMER:
                Utils.deleteDir(Define.TEMP_DIR, false);
                try {
                    addCRM();
                    customerImageLabel.getStyleClass().set(0, "crm-main-menu-image-selected");
                    customerManageBtn.getStyleClass().set(0, "crm-main-menu-btn-selected");
                } catch (IOException ex) {
                    Logger.getLogger(MainMenuLayoutController.class
                            .getName()).log(Level.SEVERE, null, ex);
                }
                SharedData.getInstance().resetCustomerInfo();
                SharedData.getInstance().resetAllResult();
                SharedData.getInstance().setCurrentSkinDiagInfo(null);
                break;
            case SETTING:
                Utils.deleteDir(Define.TEMP_DIR, false);
                try {
                    addSettingLayout();
                    settingImageLabel.getStyleClass().set(0, "setting-image-pressed");
                    settingBtn.getStyleClass().set(0, "setting-btn-pressed");
                } catch (IOException ex) {
                    Logger.getLogger(MainMenuLayoutController.class
                            .getName()).log(Level.SEVERE, null, ex);
                }
                SharedData.getInstance().resetCustomerInfo();
                SharedData.getInstance().resetAllResult();
                SharedData.getInstance().setCurrentSkinDiagInfo(null);
                break;
        }
    }

    /**
     * Set by addScreenView and read by the handlers to ask whether the view page holds data before
     * leaving VIEW.
     */
    private ViewLayoutController mViewController = null;

    /**
     * Clears the cached diagnosis box so a later DIAGNOSIS entry rebuilds it. It also drops every
     * camera key listener before building the new page.
     */
    private void addHomeLayout() throws IOException {
        if (mDiagnosisBox != null) {
            mDiagnosisBox = null;
        }

        CameraData.getInstance().removeAllKeyListener();
        if (rootPanel != null) {
            // Removes children from index 1 to the end and keeps child 0. rootPanel needs at least
            // one child, since remove(1, 0) on an empty list throws IndexOutOfBoundsException.
            rootPanel.getChildren().remove(1, rootPanel.getChildren().size());

            FXMLLoader loader = null;
            if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
                loader = new FXMLLoader(AramLite.class.getResource("fxml/solutionist_home_layout2.fxml"), SharedData.getInstance().getResourceBundle());
            } else {
                loader = new FXMLLoader(AramLite.class.getResource("fxml/wizard_home_layout.fxml"), SharedData.getInstance().getResourceBundle());
            }
            AnchorPane.setLeftAnchor(rootPanel, 0.0d);
            AnchorPane.setRightAnchor(rootPanel, 0.0d);
            AnchorPane.setTopAnchor(rootPanel, 0.0d);
            AnchorPane.setBottomAnchor(rootPanel, 0.0d);
            // The loaded root must be a StackPane or the cast throws ClassCastException. The FXML
            // differs by app mode.
            StackPane homeLayout = (StackPane) loader.load();
            AnchorPane.setLeftAnchor(homeLayout, 0.0d);
            AnchorPane.setRightAnchor(homeLayout, 0.0d);
            AnchorPane.setTopAnchor(homeLayout, 0.0d);
            AnchorPane.setBottomAnchor(homeLayout, 0.0d);
            // ALWAYS lets the home page take all spare width; the CRM and view pages use
            // SOMETIMES.
            HBox.setHgrow(homeLayout, Priority.ALWAYS);
            rootPanel.getChildren().add(homeLayout);
            // Re-registers the menu-key listener after removeAllKeyListener, so the hardware menu
            // key can open DIAGNOSIS from the home page.
            setKeyListener(true);
        }

        // Stops a camera preview left visible by the previous page.
        if (CameraData.getInstance().isPreviewVisible()) {
            CameraData.getInstance().stopPreview();
        }
    }

    /**
     * Builds the customer list page. Its stylesheets are replaced by the theme matching the
     * current diag type. initAfterShow is called only after the page is added to rootPanel.
     */
    private void addCRM() throws IOException {
        if (mDiagnosisBox != null) {
            mDiagnosisBox = null;
        }
        CameraData.getInstance().removeAllKeyListener();
        if (rootPanel != null) {
            rootPanel.getChildren().remove(1, rootPanel.getChildren().size());
            FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/customer_list_layout4.fxml"), SharedData.getInstance().getResourceBundle());
            AnchorPane screenViewLayout = (AnchorPane) loader.load();
            screenViewLayout.getStylesheets().clear();
            if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
                screenViewLayout.getStylesheets().add(skinThemeUrl);
            } else {
                screenViewLayout.getStylesheets().add(hairThemeUrl);
            }
            CustomerListLayoutController controller = (CustomerListLayoutController) loader.getController();
            AnchorPane.setLeftAnchor(screenViewLayout, 0.0d);
            AnchorPane.setRightAnchor(screenViewLayout, 0.0d);
            AnchorPane.setTopAnchor(screenViewLayout, 0.0d);
            AnchorPane.setBottomAnchor(screenViewLayout, 0.0d);
            HBox.setHgrow(screenViewLayout, Priority.SOMETIMES);

            rootPanel.getChildren().add(screenViewLayout);

            controller.initAfterShow();
        }

        if (CameraData.getInstance().isPreviewVisible()) {
            CameraData.getInstance().stopPreview();
        }
    }

    /**
     * Builds the view page and keeps its controller for existData checks. Only the view
     * controller's key listener is registered here; this controller's listener stays removed while
     * in VIEW.
     */
    private void addScreenView() throws IOException {
        if (mDiagnosisBox != null) {
            mDiagnosisBox = null;
        }

        CameraData.getInstance().removeAllKeyListener();
        if (rootPanel != null) {
            rootPanel.getChildren().remove(1, rootPanel.getChildren().size());
            FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/view_layout2.fxml"), SharedData.getInstance().getResourceBundle());
            AnchorPane screenViewLayout = (AnchorPane) loader.load();
            mViewController = (ViewLayoutController) loader.getController();
            mViewController.setKeyListener(true);
            AnchorPane.setLeftAnchor(screenViewLayout, 0.0d);
            AnchorPane.setRightAnchor(screenViewLayout, 0.0d);
            AnchorPane.setTopAnchor(screenViewLayout, 0.0d);
            AnchorPane.setBottomAnchor(screenViewLayout, 0.0d);
            HBox.setHgrow(screenViewLayout, Priority.SOMETIMES);
            rootPanel.getChildren().add(screenViewLayout);
        }

        if (CameraData.getInstance().isPreviewVisible()) {
            CameraData.getInstance().stopPreview();
        }
    }

    /**
     * Builds the diagnosis sub-menu once and caches it in mDiagnosisBox. Unlike the other add
     * methods it does not stop the camera preview.
     */
    private void addDiagnosis() throws IOException {
        CameraData.getInstance().removeAllKeyListener();
        if (rootPanel != null) {
            if (mDiagnosisBox == null) {
                rootPanel.getChildren().remove(1, rootPanel.getChildren().size());
                FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/sub_menu_layout5.fxml"), SharedData.getInstance().getResourceBundle());
                AnchorPane subMenu = (AnchorPane) loader.load();
                mSubMenuController = (SubMenuLayoutController) loader.getController();
                mSubMenuController.initView(rootPanel);
                mDiagnosisBox = new HBox(subMenu);
            }
            AnchorPane.setLeftAnchor(mDiagnosisBox, 0.0d);
            AnchorPane.setRightAnchor(mDiagnosisBox, 0.0d);
            AnchorPane.setTopAnchor(mDiagnosisBox, 0.0d);
            AnchorPane.setBottomAnchor(mDiagnosisBox, 0.0d);
            // The box, an empty HBox after it, the sub-menu key listener and the skin drawing are
            // added only when the box is not already in rootPanel, which avoids duplicate children
            // and repeated setup.
            if (!rootPanel.getChildren().contains(mDiagnosisBox)) {
                rootPanel.getChildren().add(mDiagnosisBox);
                rootPanel.getChildren().add(new HBox());
                mSubMenuController.setKeyListener(true);
                mSubMenuController.drawSkinLayout();
            }
            // Keeps this controller's menu-key listener off while diagnosing, matching the removal
            // in changeMode.
            setKeyListener(false);
        }
    }

    /**
     * Builds a new settings box on every call. setListener runs before the box is attached, and
     * initView receives rootPanel after it is attached.
     */
    private void addSettingLayout() throws IOException {
        if (mDiagnosisBox != null) {
            mDiagnosisBox = null;
        }
        CameraData.getInstance().removeAllKeyListener();
        if (rootPanel != null) {
            rootPanel.getChildren().remove(1, rootPanel.getChildren().size());
            FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/setting_menu.fxml"), SharedData.getInstance().getResourceBundle());
            AnchorPane settingMenu = (AnchorPane) loader.load();
            SettingMenuController controller = (SettingMenuController) loader.getController();
            controller.setListener();
            mSettingBox = new HBox(settingMenu);
            if (!rootPanel.getChildren().contains(mSettingBox)) {
                rootPanel.getChildren().add(mSettingBox);
            }
            controller.initView(rootPanel);
            setKeyListener(true);
        }

        if (CameraData.getInstance().isPreviewVisible()) {
            CameraData.getInstance().stopPreview();
        }
    }

    /**
     * Handles hardware keys on the home and settings pages. Keys are ignored, returning false,
     * unless the last serial check passed. The menu key returns true even when no popup opens,
     * which happens in SETTING or DIAGNOSIS; all other keys return false.
     */
    private KeyListener mKeyListener = new KeyListener() {
        @Override
        public boolean onKey(KEY_ID keyId, KEY_STATE state) {
            Log.e(TAG, "keyId:" + keyId);
            if (!SerialUtil.isLastSerialAuthed()) {
                return false;
            }
            switch (keyId) {
                case KEY_ID_MENU_MODE:
                    if (currentMode.getValue() != CurrentMode.SETTING && currentMode.getValue() != CurrentMode.DIAGNOSIS) {
                        // Uses the same consent and one-shot reset flow as diagnosisBtnAction.
                        // There is no check for VIEW data or a finished diagnosis, because this
                        // listener is not registered on those pages.
                        requestMode = CurrentMode.DIAGNOSIS;

                        Utils.showConsentPopup1(null, new OnYesNoClickListener() {
                            @Override
                            public void onYesClicked() {
                                if (!SharedData.getInstance().IsDonotResetCustomerInfo()) {
                                    SharedData.getInstance().resetCustomerInfo();
                                    SharedData.getInstance().setCurrentSkinDiagInfo(null);
                                } else {
                                    SharedData.getInstance().setIsDonotResetCustomerInfo(false);
                                }
                                SharedData.getInstance().resetAllResult();
                                currentMode.setValue(requestMode);

                            }

                            @Override
                            public void onNoClicked() {
                            }
                        });
                    }
                    return true;

            }
            return false;
        }
    };

    /**
     * Adds or removes this controller's single listener instance; using the same object lets
     * removeKeyListener find and remove it.
     */
    public void setKeyListener(boolean listen) {
        if (listen) {
            CameraData.getInstance().setKeyListener(mKeyListener);
        } else {
            CameraData.getInstance().removeKeyListener(mKeyListener);
        }
    }
}
