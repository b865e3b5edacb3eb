/*
 * Lets the user enter a Wi-Fi network name, pick a security type and a password, and send these
 * settings to the camera. initialize binds the disabled state of the OK button and the password
 * field to the SSID text, the password text and the selected security index, and fills the combo
 * with four entries whose order matches the index switch in runWifiComboAction. When OK is pressed
 * while the camera is connected over Wi-Fi or USB, a confirmation dialog is shown. On yes, the
 * window closes and a background WiFiComboTask sends the settings, clears the camera socket and
 * notifies the registered OnConnectionListener. In any other connection state, the press starts a
 * ping and socket attempt, or shows a disconnect dialog if a ping is already running.
 */
package ui.controller;

import callback.OnConnectionListener;
import callback.OnYesNoClickListener;

import com.talvatia.lite.base.CONNECTION_STATE;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.util.Callback;

import ui.AramLite;
import ui.CameraData;
import ui.SharedData;

import util.Utils;

public class WifiComboManualLayoutController implements Initializable {

    @FXML
    private Label label;
    @FXML
    private TextField ssidField;
    @FXML
    private Label label1;
    @FXML
    private PasswordField passwordField;
    @FXML
    private Label label2;
    @FXML
    private Button okBtn;
    @FXML
    private ComboBox<String> securityComboBtn;

    private static final String TAG = WifiComboManualLayoutController.class.getSimpleName();

    /**
     * Called from the worker thread once the send finishes, whether it succeeded or not; may stay
     * null, in which case no one is notified.
     */
    private OnConnectionListener listener;
    @FXML
    private Label colorFilterLabel;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        initBindingProperty();
        initSecurityComboItem();
        // Switching to index 0 ("None") empties the password so a previously typed one is not
        // kept; the binding in initBindingProperty also disables the field for that index.
        securityComboBtn.getSelectionModel().selectedIndexProperty()
                .addListener(new ChangeListener<Number>() {
                    @Override
                    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                        if (newValue.intValue() == 0) {
                            passwordField.setText("");
                        }
                    }
                });
    }

    public void setOnConnectionListener(OnConnectionListener listener) {
        this.listener = listener;
    }

    private void initBindingProperty() {
        BooleanBinding okBtnDisableProperty = ssidField.textProperty().isEmpty();
        // OK is disabled when the SSID is empty, or when a secured type (index 1 to 3) is selected
        // with an empty password; e.g. SSID "cam" with WPA2 and no password stays disabled, while
        // SSID "cam" with None is enabled.
        okBtn.disableProperty().bind(
                Bindings.or(okBtnDisableProperty,
                        securityComboBtn.getSelectionModel().selectedIndexProperty().isNotEqualTo(0)
                                .and(passwordField.textProperty().isEmpty())));
        passwordField.disableProperty().bind(securityComboBtn.getSelectionModel().selectedIndexProperty().isEqualTo(0));
    }


    @FXML
    private void okBtnClicked(ActionEvent event) {
        // Only a live Wi-Fi or USB connection goes on to the send flow; any other state tries to
        // reconnect instead.
        if (CameraData.getInstance().getCameraInstance().getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_WIFI
                || CameraData.getInstance().getCameraInstance().getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_USB) {
            runWifiComboAction();
        } else {
            // This branch only starts a ping and a socket; the settings are not sent by this
            // press.
            if (!CameraData.getInstance().isPingProcessRunning()) {
                CameraData.getInstance().getCameraInstance().makeCameraPing();
                CameraData.getInstance().getCameraInstance().makeSocket();
            } else {
                Utils.showDisconnectDialog();
            }
        }
    }

    private void runWifiComboAction() {
        String ssid = ssidField.getText();
        String password = null;
        String type = null;

        // The index order follows the combo items None, WEP, WPA, WPA2, so WPA maps to "psk" and
        // WPA2 to "psk2"; an index outside 0 to 3, such as -1 with nothing selected, leaves
        // password and type null.
        switch (securityComboBtn.getSelectionModel().selectedIndexProperty().getValue()) {
            case 0:
                // The open network still sends a fixed password literal with type "none", so the
                // password argument is not null in this case.
                password = "12345678";
                type = "none";
                break;
            case 1:
                password = passwordField.getText();
                type = "wep";
                break;
            case 2:
                password = passwordField.getText();
                type = "psk";
                break;
            case 3:
                password = passwordField.getText();
                type = "psk2";
                break;
        }

        showYesNoDialog(ssid, password, type);
    }

    private void showYesNoDialog(final String ssid, final String password, final String encryption) {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        // The SSID is appended on its own line after the localized message; all three strings come
        // from the shared resource bundle.
        Utils.showYesNoDialog(rb.getString("ChangeApMessage") + "\n" + ssid, rb.getString("OK"), rb.getString("Cancel"),
                new OnYesNoClickListener() {
                    @Override
                    public void onYesClicked() {
                        ((Stage) passwordField.getScene().getWindow()).close();
                        // A plain thread runs the task off the FX thread, so sendWiFiInfo and the
                        // sleep do not block the UI.
                        new Thread(new WiFiComboTask(ssid, password, encryption)).start();
                    }

                    @Override
                    public void onNoClicked() {
                    }
                });
    }

    /**
     * Non-static inner class so call() can reach the enclosing controller's listener.
     */
    public class WiFiComboTask extends Task<Integer> {

        private String ssid;
        private String password;
        private String encryption;

        public WiFiComboTask(String ssid, String password, String encryption) {
            this.ssid = ssid;
            this.password = password;
            this.encryption = encryption;
        }

        @Override
        protected Integer call() throws Exception {
            try {
                CameraData.getInstance().getCameraInstance().sendWiFiInfo(ssid, password, encryption);

                // Close Socket
                Thread.sleep(2000);
            } catch (Exception ex) {
                // The exception is printed and rethrown, so the Task ends in the failed state; the
                // finally block still runs first.
                ex.printStackTrace();
                throw ex;
            } finally {
                // Runs on success and on failure, so the socket is always cleared and the listener
                // told; onConnectionClose is called on this worker thread, not the FX thread.
                CameraData.getInstance().getCameraInstance().clearSocket();

                if (listener != null) {
                    listener.onConnectionClose();
                }
            }
            return null;
        }
    }

    @FXML
    private void cancelBtnClicked(ActionEvent event) {
        Stage stage = (Stage) passwordField.getScene().getWindow();
        stage.close();
    }

    @FXML
    private void onSecurityComboBtnClicked(ActionEvent event) {
    }

    private void initSecurityComboItem() {
        // Only the dropdown rows use SecurityTypeComboBoxCell; the button area keeps its default
        // cell.
        securityComboBtn.setCellFactory(securityTypeComboCellFactory);

        ObservableList<String> list = FXCollections.observableArrayList();
        list.addAll("None", "WEP", "WPA", "WPA2");

        securityComboBtn.setItems(list);

        List<String> values = Arrays.asList("None", "WEP", "WPA", "WPA2");
        securityComboBtn.setItems(FXCollections.observableList(values));

        // Starting on None disables the password field through the binding; the index-0 listener
        // is added later in initialize, so it does not fire for this selection.
        securityComboBtn.getSelectionModel().select(0);
    }

    private Callback<ListView<String>, ListCell<String>> securityTypeComboCellFactory = new Callback<ListView<String>, ListCell<String>>() {

        @Override
        public ListCell<String> call(ListView<String> param) {
            return new SecurityTypeComboBoxCell();
        }
    };

    private class SecurityTypeComboBoxCell extends ListCell<String> {

        @Override
        protected void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);

            if (item != null && !empty) {
                // Every non-empty update loads a fresh item view from FXML, so each recycled cell
                // gets a new graphic.
                FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/combobox_item2.fxml"));
                try {
                    Parent root = loader.load();
                    ComboboxItemController controller = loader.getController();
                    controller.setLabelText(item);
                    controller.setLabelWidth(250);
                    setGraphic(controller.getItemContainer());

                } catch (Exception ex) {
                    // On a load failure the trace is printed and the cell keeps whatever graphic
                    // it had before.
                    ex.printStackTrace();
                }
            } else {
                // Empty or null cells clear the graphic so a reused cell shows nothing stale.
                setGraphic(null);
            }
        }
    }

}
