/*
 * Backs a label-only message view whose text the caller sets after the FXML is loaded.
 */
package ui.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

public class MessageController implements Initializable {

    @FXML
    private Label message;
    @FXML
    private Label colorFilterLabel;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    /**
     * Needs the injected label, so calling it before FXML loading fails with a null label.
     */
    public void setMessage(String message) {
        this.message.setText(message);
    }
}
