/*
 * Backs a password prompt: OK passes the typed text to an optional listener and closes the window,
 * and Cancel closes it without any callback.
 */
package ui.controller;

import callback.OnTextInputListener;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import util.TextUtils;

public class PasswordInputPopupLayoutController implements Initializable {

    @FXML
    private TextField passwordField;

    @FXML
    private Button okBtn;

    private OnTextInputListener listener;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The OK button is disabled only while the text is zero-length, so whitespace alone
        // enables it.
        okBtn.disableProperty().bind(passwordField.textProperty().isEmpty());
    }

    @FXML
    private void okBtnClicked(ActionEvent event) {
        // Checks the text again before calling the listener. The window closes whether or not the
        // listener is called.
        if (!TextUtils.isEmpty(passwordField.getText())) {
            if (listener != null) {
                listener.onTextInputed(passwordField.getText());
            }
        }
        Stage stage = (Stage) passwordField.getScene().getWindow();
        stage.close();
    }

    @FXML
    private void cancelBtnClicked(ActionEvent event) {
        // Cancel never calls the listener, so the caller receives nothing when the user cancels.
        Stage stage = (Stage) passwordField.getScene().getWindow();
        stage.close();
    }

    public void setOnTextInputListener(OnTextInputListener listener) {
        this.listener = listener;
    }
}
