/*
 * Controls a progress-bar popup window whose bar, title and message labels a caller binds to a
 * background task. The popup closes in three ways: automatically when auto-close is on and the
 * progress reaches 1, when the close property becomes true, or through the Cancel button, which
 * interrupts the registered thread and notifies the listener. closeStage removes the close
 * listener and unbinds the property before closing the window that contains the progress bar.
 */
package ui.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import util.Log;

public class BarProgressPopupController implements Initializable {
        @FXML private ProgressBar progress;
    @FXML private Label title;
    @FXML private Label messageLabel1;
    @FXML private Label messageLabel2;
    @FXML private Button cancelBtn;
    @FXML private Label colorFilterLabel;
    @FXML private VBox mainContainer;
    @FXML private HBox cancelBtnContainer;

    private Thread runThread;
    private boolean isAutoClose = false;
    private boolean isBlockClose = false;
    private ProgressListener listener;
    /**
     * Callers may set or bind this property; when it becomes true, closeListener closes the popup.
     */
    private final BooleanProperty close = new SimpleBooleanProperty();

    public boolean isClose() {
        return close.get();
    }
     
    public void setClose(boolean value) {
        close.set(value);
    }
     
    public BooleanProperty closeProperty() {
        return close;
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        Log.e("BarProgress", "initialize");
        // Fires on every progress change, but acts only if setAutoClose(true) was called
        // beforehand.
        progress.progressProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable,
                    Number oldValue, Number newValue) {
                if (!isAutoClose) {
                    return;
                }
                // intValue truncates, so 0.99 gives 0 and is ignored, while 1.0 gives 1, which
                // notifies the listener and then closes the stage.
                if (newValue.intValue() == 1) {
                    if (listener != null) {
                        listener.onProgressComplete();
                    }
                    closeStage();
                }
            }
        });
         
        // closeListener is a field initialised when the controller is constructed, so it already
        // exists when FXML calls initialize.
        closeProperty().addListener(closeListener);
    }
     
    public void setBlockClose(boolean isCloseBlock) {
        isBlockClose = isCloseBlock;
    }
     
    private ChangeListener closeListener = new ChangeListener<Boolean>(){
 
        @Override
        public void changed(ObservableValue<? extends Boolean> observable,
                Boolean oldValue, Boolean newValue) {
            Log.e("TAG","close property:" + newValue);
            if(newValue) {
                closeStage();
            }
        }
    };

    @FXML
    private void cancelBtnClicked(ActionEvent event) {
        if (runThread != null) {
            runThread.interrupt();
        }
        if (listener != null) {
            listener.onCancel();
        }
        // Disabling the button prevents a second click from interrupting and notifying again while
        // a blocked popup stays open.
        cancelBtn.disableProperty().setValue(true);
         
        // With setBlockClose(true) the popup stays open after cancel, and closing is left to the
        // caller, for example through the close property.
        if (!isBlockClose) {
            closeStage();
        }
    }

    public void setThread(Thread t) {
        runThread = t;
    }

    public ProgressBar getProgressBar() {
        return progress;
    }

    public Label getMessageLabel1() {
        return messageLabel1;
    }

    public Label getMessageLabel2() {
        return messageLabel2;
    }

    public Label getTitle() {
        return title;
    }

    public void closeStage() {
        // Detaching the listener and unbinding first means a later change in a bound value cannot
        // call closeStage again on the closed window.
        closeProperty().removeListener(closeListener);
        closeProperty().unbind();
        // The window is found through the progress bar, so the popup's scene must already be
        // attached to a stage.
        Stage stage = (Stage) progress.getScene().getWindow();
        stage.close();
    }

    public void setTitle(String titleText) {
        title.setText(titleText);
    }

    public void setCompleteListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void setCancelBtnVisible(boolean visible) {
        // Only hiding is supported: the button row is removed from the layout, and a later call
        // with true does not restore it.
        if (visible == false) {
            mainContainer.getChildren().remove(cancelBtnContainer);
        }
    }

    public void setAutoClose(boolean isOn) {
        isAutoClose = isOn;
    }

    public interface ProgressListener {
        public void onProgressComplete();
        public void onCancel();
    }
}
