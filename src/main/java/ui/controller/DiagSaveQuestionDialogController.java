/*
 * Controls a dialog that asks whether to save. Each of its buttons reports a fixed index to an
 * optional listener and, apart from a guest save that fails, closes the dialog. A guest save first
 * copies the temporary directory into a new guest folder and then reports the do-not-save index.
 * The window is found through the scene of the message label.
 */
package ui.controller;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import ui.Define;
import ui.SharedData;

import util.Utils;

public class DiagSaveQuestionDialogController implements Initializable {

    /**
     * Indices passed to onButtonClicked, one per button outcome; a guest save also reports
     * INDEX_DO_NOT_SAVE.
     */
    public static final int INDEX_SAVE_AS_REGISTER = 0;
    public static final int INDEX_DO_NOT_SAVE = 1;
    public static final int INDEX_CANCEL = 2;

    public interface OnButtonClickListener {
        public void onButtonClicked(int index);
    }

    @FXML
    private Label colorFilterLabel;

    /**
     * Optional; while null, the buttons still close the dialog but notify no one.
     */
    private OnButtonClickListener listener;

    @FXML
    private Label message;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    public void setMessage(String message) {
        this.message.setText(message);
    }

    public void setButtonClickListener(OnButtonClickListener listener) {
        this.listener = listener;
    }

    @FXML
    private void saveAsRegisterBtnClicked(ActionEvent event) {
        if (listener != null) {
            listener.onButtonClicked(INDEX_SAVE_AS_REGISTER);
        }
    }

    @FXML
    private void saveAsGuestBtnClicked(ActionEvent event) {
        // Copies everything under TEMP_DIR into a new guest folder. A copy failure is logged,
        // and the dialog stays open without showing the saved message.
        String saveDir = Utils.makeGuestDir();
        try {
            Utils.copyFolder(new File(Define.TEMP_DIR), new File(saveDir));
        } catch (IOException ex) {
            Logger.getLogger(MainMenuLayoutController.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }

        // The dialog is closed before the confirmation message is shown, so the message does not
        // appear over this dialog.
        closeStage();

        // show message
        Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("SaveAsGuest"));
        // The pictures are kept, so the listener moves on as it does when nothing is saved.
        if (listener != null) {
            listener.onButtonClicked(INDEX_DO_NOT_SAVE);
        }
    }

    @FXML
    private void donotSaveBtnClicked(ActionEvent event) {
        // The window closes before the listener runs, so the listener can open another dialog
        // without this one still showing.
        closeStage();
        if (listener != null) {
            listener.onButtonClicked(INDEX_DO_NOT_SAVE);
        }
    }

    @FXML
    private void cancelBtnClicked(ActionEvent event) {
        closeStage();
        if (listener != null) {
            listener.onButtonClicked(INDEX_CANCEL);
        }
    }

    private void closeStage() {
        // The message label must belong to a scene shown in a Stage; otherwise getScene returns
        // null or the cast fails.
        Stage stage = (Stage) message.getScene().getWindow();
        stage.close();
    }

}
