/*
 * Backs one FXML-loaded combobox row. Callers take its root HBox from getItemContainer and set the
 * label's text, preferred width and font size, which works only once FXML has injected the fields;
 * initialize adds nothing.
 */
package ui.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * FXML Controller class
 *
 */
public class ComboboxItemController implements Initializable {
    
    @FXML
    private HBox mainContainer;
    @FXML
    private Label labelText;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    public Node getItemContainer() {
        return mainContainer;
    }

    public void setLabelText(String name) {
        labelText.setText(name);
    }

    public void setLabelWidth(int width) {
        labelText.prefWidthProperty().setValue(width);
    }

    public void setFontSize(int fontSize){
        // setStyle replaces the whole inline style, so each call resets the text fill to black as
        // well; a size of 14 gives "-fx-text-fill:black;-fx-font-size:14;".
        labelText.setStyle(String.format("-fx-text-fill:black;-fx-font-size:%d;",fontSize));
    }
}
