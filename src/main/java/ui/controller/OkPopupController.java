/*
 * Backs a message popup with one OK button that closes the window and then notifies an optional
 * close listener. The message and the listener are set by the caller after loading.
 */
package ui.controller;

import callback.OnCloseListener;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class OkPopupController implements Initializable {

    @FXML
    private Label message;
    private OnCloseListener mListener;
    @FXML
    private Label colorFilterLabel;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @FXML
    private void okBtnClicked(ActionEvent event) {
        // The window closes before onClosed runs. The listener is reached only from this handler,
        // not from other ways of closing the window.
        Stage stage = (Stage) message.getScene().getWindow();
        stage.close();
        if (mListener != null) {
            mListener.onClosed();
        }
    }

    public void setMessage(String text) {
        message.setText(text);
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mListener = listener;
    }
}
