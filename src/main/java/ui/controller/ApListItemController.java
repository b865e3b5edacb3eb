/*
 * Backs one row of a Wi-Fi access-point list, whose setters fill in the SSID, lock icon,
 * signal-strength icon and connected highlight. Clicking the row asks for a password on encrypted
 * networks and then asks the user to confirm the change. On confirmation, a WiFiComboTask runs on
 * its own thread: it sends the SSID, password and encryption through the camera instance and
 * afterwards clears its socket. The row's fields are shared with that inner task, which reads ssid
 * and encryption when it runs, and the connection listener is told when the attempt has ended.
 */
package ui.controller;

import callback.OnConnectionListener;
import callback.OnTextInputListener;
import callback.OnYesNoClickListener;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import ui.AramLite;
import ui.CameraData;
import ui.SharedData;

import util.Log;
import util.Utils;

public class ApListItemController implements Initializable {
    private static final String TAG = ApListItemController.class.getSimpleName();
    /**
     * Both stylesheet URLs are resolved when the controller is created; showPasswordInputStage
     * picks one based on the current diagnosis type.
     */
    private String skinThemeUrl = AramLite.class.getResource("fxml/css/skin1.css").toExternalForm();
    private String hairThemeUrl = AramLite.class.getResource("fxml/css/hair.css").toExternalForm();
    @FXML private Label ssidLabel;
    @FXML private HBox container;
    private String ssid;
    private String encryption;
    private String signal;
    @FXML private ImageView lockImage;
    @FXML private ImageView signalImage;
    @FXML private ImageView checkImage;
    private OnConnectionListener listener;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
        ssidLabel.setText(ssid);
    }

    public void setConnectionListener(OnConnectionListener listener) {
        this.listener = listener;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
        // Only the exact string none hides the lock. Any other value shows it and, in
        // onItemClicked, leads to the password prompt.
        if(encryption.equals("none")) {
            lockImage.visibleProperty().setValue(false);
        } else {
            lockImage.visibleProperty().setValue(true);
        }
    }

    public void setSignal(String signal) {
        this.signal = signal;

        // The signal text must be an integer string, because Integer.valueOf throws
        // NumberFormatException otherwise.
        int value = Integer.valueOf(signal);
        // Clearing first leaves exactly one level class on the icon, but it also removes any other
        // style class the node had.
        signalImage.getStyleClass().clear();
        // The bands are 18 wide. Example: 40 is not below 36 but is below 54, so it gets
        // wifi-level-3. Values of 54 and above get level 4, and anything under 18, negatives
        // included, gets level 1.
        if(value < 18) {
            signalImage.getStyleClass().add("wifi-level-1");
        } else if(value < 36) {
            signalImage.getStyleClass().add("wifi-level-2");
        } else if(value < 54) {
            signalImage.getStyleClass().add("wifi-level-3");
        } else {
            signalImage.getStyleClass().add("wifi-level-4");
        }
        // Applies the new style class immediately instead of waiting for the next CSS pass.
        signalImage.applyCss();
    }

    public void setConnectStatus(boolean isConnect) {
        checkImage.visibleProperty().setValue(isConnect);

        // As with the signal icon, the label ends up with only one of the two text classes.
        ssidLabel.getStyleClass().clear();
        if(isConnect) {
            ssidLabel.getStyleClass().add("aplist-text-highlight");
        } else {
            ssidLabel.getStyleClass().add("aplist-text-normal");
        }
    }

    @FXML private void onItemClicked(MouseEvent event){
        Log.e(TAG, "ssid:"+ssid + " ,encryption:" + encryption + " ,signal:" + signal);

        if(!encryption.equals("none")) {
            showPasswordInputStage();
        } else {
            // An open network skips the password prompt and goes straight to confirmation, passing
            // a fixed password string.
            showYesNoDialog("12345678");
        }
    }

    @FXML
    private void onMouseReleased(MouseEvent event) {
        Log.e(TAG, "onMouseReleased");
    }

    @FXML
    private void onMousePressed(MouseEvent event) {
        Log.e(TAG, "onMousePressed");
    }

    public HBox getContainer() {
        return container;
    }

    private void showPasswordInputStage() {
        try {
            FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/password_input_popup_layout.fxml"), SharedData.getInstance().getResourceBundle());
            Parent root = loader.load();
            PasswordInputPopupLayoutController controller = loader.getController();

            Stage stage = new Stage();

            Scene scene = new Scene(root);
            // Any diagnosis type other than SKIN_TYPE gets the hair stylesheet.
            if(SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
                scene.getStylesheets().add(skinThemeUrl);
            } else{
                scene.getStylesheets().add(hairThemeUrl);
            }
            stage.setScene(scene);
            stage.setResizable(false);
            stage.initStyle(StageStyle.UTILITY);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.show();
            // The listener is attached after show(). The entered password then goes to the same
            // confirmation step that an open network uses.
            controller.setOnTextInputListener(new OnTextInputListener() {
                @Override
                public void onTextInputed(String password) {
                    showYesNoDialog(password);
                }
            });

            double xPos = 0;
            double yPos = 0;

            // 윈도우 위치
            xPos = SharedData.getInstance().getStage().getX() + ((SharedData.getInstance().getStage().getWidth() / 2) - (stage.getWidth() / 2));

            yPos = SharedData.getInstance().getStage().getY() + ((SharedData.getInstance().getStage().getHeight() / 2) - (stage.getHeight() / 2));

            stage.setX(xPos);
            stage.setY(yPos);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * An inner (non-static) class, so it reads the row's current ssid, encryption and listener at
     * the moment call() runs.
     */
    public class WiFiComboTask extends Task<Integer> {
        private String password;

        public WiFiComboTask(String password) {
            this.password = password;
        }

        @Override protected Integer call() throws Exception {
            try {
                CameraData.getInstance().getCameraInstance().sendWiFiInfo(ssid, password, encryption);
                // Waits two seconds after sending before the socket is cleared.
                Thread.sleep(2000);
            } finally {
                // The finally block runs even if the send fails or the sleep is interrupted, so
                // the socket is cleared and the listener hears onConnectionClose in those cases
                // too. The listener is called on this background thread, not on the JavaFX thread.
                CameraData.getInstance().getCameraInstance().clearSocket();
                if(listener != null) listener.onConnectionClose();
            }
            // The task produces no value; completion is reported only through the listener.
            return null;
        }
    }

    private void showYesNoDialog(final String password) {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        // The prompt shows the SSID on a new line. Only Yes starts the task; No does nothing.
        Utils.showYesNoDialog(rb.getString("ChangeApMessage") + "\n" + ssid, rb.getString("OK"), rb.getString("Cancel"),
                new OnYesNoClickListener() {
                    @Override
                    public void onYesClicked() {
                        new Thread(new WiFiComboTask(password)).start();
                    }

                    @Override
                    public void onNoClicked() {
                    }
                });
    }
}
