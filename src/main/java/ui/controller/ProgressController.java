/*
 * Controls a plain progress dialog whose only exposed behavior is replacing the message text;
 * nothing here lets the user cancel or close it.
 */
package ui.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;

public class ProgressController implements Initializable {

    @FXML
    private ProgressIndicator progress;
    @FXML
    private Label progressMessage;
    @FXML
    private Label colorFilterLabel;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    public void setMessage(String message) {
        progressMessage.setText(message);
    }
}
