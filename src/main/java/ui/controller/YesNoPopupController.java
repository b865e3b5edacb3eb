/*
 * Backs a two-button confirmation popup: callers set the message and both button labels, then
 * register a listener. Each button closes the popup's stage first and then calls onYesClicked or
 * onNoClicked, skipping the call when no listener is set.
 */
package ui.controller;

import callback.OnYesNoClickListener;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class YesNoPopupController implements Initializable {

    @FXML
    private Label message;
    private OnYesNoClickListener mListener;
    @FXML
    private Button button1;
    @FXML
    private Button button2;
    @FXML
    private Label colorFilterLabel;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    public void setMessage(String message) {
        this.message.setText(message);
    }

    public void setButton1Text(String text) {
        this.button1.setText(text);
    }

    public void setButton2Text(String text) {
        this.button2.setText(text);
    }

    public void setOnYesNoClickListener(OnYesNoClickListener listener) {
        this.mListener = listener;
    }

    @FXML
    private void yesBtnClicked(ActionEvent event) {
        // The stage is reached through the message label's scene, so the popup must already be
        // shown in a Stage when a button fires.
        Stage stage = (Stage) this.message.getScene().getWindow();
        stage.close();
        if (this.mListener != null)
            this.mListener.onYesClicked();
    }

    @FXML
    private void noBtnClicked(ActionEvent event) {
        Stage stage = (Stage) this.message.getScene().getWindow();
        stage.close();
        if (this.mListener != null)
            this.mListener.onNoClicked();
    }

}
