/*
 * JavaFX controller whose initialize is empty, so loading its FXML adds no behavior.
 */
package ui.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

public class SplashController implements Initializable {

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

}
