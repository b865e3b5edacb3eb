/*
 * Controls a progress dialog with a message and a cancel button; setThread registers the worker,
 * and cancel interrupts that thread, if one was set, then closes the window holding the message
 * label.
 */
package ui.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.stage.Stage;

public class ProgressCancelController implements Initializable {

    @FXML
    private ProgressIndicator progress;
    @FXML
    private Label progressMessage;
    private Thread runThread;
    @FXML
    private Label colorFilterLabel;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    public void setMessage(String message) {
        progressMessage.setText(message);
    }

    public void setThread(Thread t) {
        runThread = t;
    }

    @FXML
    private void onCancelBtnClicked(ActionEvent event) {
        if (runThread != null) {
            // An interrupt only asks the thread to stop; the dialog closes right away whether or
            // not the work has ended.
            runThread.interrupt();
        }
        closeStage();
    }

    private void closeStage() {
        Stage stage = (Stage) progressMessage.getScene().getWindow();
        stage.close();
    }
}
