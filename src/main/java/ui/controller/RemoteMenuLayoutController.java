/*
 * Turns the buttons of a small on-screen remote into synthetic key presses sent through AWT Robot:
 * camera F8, mode change F7, up F5 and down F6. A click sound plays for every button except the
 * camera. A layout-bounds listener hides all four buttons while the pane is narrower than 78
 * pixels. Public setters let the owner disable the buttons or switch the background to white.
 */
package ui.controller;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;

import util.Utils;

public class RemoteMenuLayoutController implements Initializable {

    private final String TAG = this.getClass().getSimpleName();

    @FXML
    private Button cameraBtn;
    @FXML
    private Button modeChangeBtn;
    @FXML
    private Button upBtn;
    @FXML
    private Button downBtn;
    @FXML
    private AnchorPane rootPane;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // hide the buttons when the menu is too narrow to show them
        rootPane.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {

            @Override
            public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
                // Strictly less than 78, so a width of exactly 78 shows the buttons. Only
                // visibility changes, so hidden buttons keep their place in the layout.
                if(newValue.getWidth() < 78) {
                    cameraBtn.visibleProperty().setValue(false);
                    modeChangeBtn.visibleProperty().setValue(false);
                    upBtn.visibleProperty().setValue(false);
                    downBtn.visibleProperty().setValue(false);
                } else {
                    cameraBtn.visibleProperty().setValue(true);
                    modeChangeBtn.visibleProperty().setValue(true);
                    upBtn.visibleProperty().setValue(true);
                    downBtn.visibleProperty().setValue(true);
                }
            }
        });
    }

    /**
     * Each call creates a new Robot and emits a press and a release of the given key (X11 drops a
     * release of a key that is not down). Failures, such as Robot creation, are printed and ignored.
     */
    private void sendKeyEvent(int keyEvent) {
        try {
            Robot r = new Robot();
            r.keyPress(keyEvent);
            r.keyRelease(keyEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @FXML
    private void cameraBtnClicked(ActionEvent event) {
        // The only button that plays no click sound.
        sendKeyEvent(KeyEvent.VK_F8);

    }

    /**
     * Affects the camera button alone. setDisable changes all four buttons together.
     */
    public void setCameraBtnDisable(boolean isDisable) {
        cameraBtn.disableProperty().setValue(isDisable);
    }

    @FXML
    private void modeChangeBtnClicked(ActionEvent event) {
        sendKeyEvent(KeyEvent.VK_F7);
        Utils.playSound("click.wav");
    }

    @FXML
    private void upBtnClicked(ActionEvent event) {
        sendKeyEvent(KeyEvent.VK_F5);
        Utils.playSound("click.wav");
    }

    @FXML
    private void downBtnClicked(ActionEvent event) {
        sendKeyEvent(KeyEvent.VK_F6);
        Utils.playSound("click.wav");
    }

    public void setDisable(boolean isDisable) {

        cameraBtn.disableProperty().setValue(isDisable);
        modeChangeBtn.disableProperty().setValue(isDisable);
        upBtn.disableProperty().setValue(isDisable);
        downBtn.disableProperty().setValue(isDisable);

    }

    public void setBackgroundColorWhite()
    {
        // setStyle replaces the pane's whole inline style, not just its background color.
        rootPane.setStyle("-fx-background-color:white");
    }

}
