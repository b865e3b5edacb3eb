/*
 * Drives one row of a device list, showing a serial's product and model name, its authentication
 * and connection status, a check toggle and an auth button. setSerialInfo or editSerialKey store
 * the SerialInfo and call refreshUI, which rebuilds both labels, picks highlight or normal styles
 * by comparing the serial with the last-connected serial kept in settings, and sets the button. A
 * button click runs an internet check on a background thread, and the button's user data then
 * chooses between runAuth and the download confirmation. Authentication and download each run a
 * Task on a new Thread behind a progress dialog, handle the outcome in a state listener, and
 * finish by unzipping the product package.
 */
package ui.controller;

import callback.OnCheckListener;
import callback.OnYesNoClickListener;

import com.talvatia.lite.base.CONNECTION_STATE;
import com.talvatia.lite.pc.LiteCamera;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

import ui.AramLite;
import ui.CameraData;
import ui.Define;
import ui.SharedData;

import util.JsonUtil;
import util.Log;
import util.SerialInfo;
import util.SerialUtil;
import util.SettingUtil;
import util.TextUtils;
import util.UpdateUtil;
import util.Utils;

/**
 * Holds the SerialInfo shown by this row, which most methods dereference, so setSerialInfo must be
 * called before refreshUI, editSerialKey or a button click.
 */
public class DeviceListItemController implements Initializable {

    private static final String TAG = DeviceListItemController.class.getSimpleName();

    /**
     * Each URL is resolved from AramLite's resources when the controller is constructed; a missing
     * resource makes getResource return null, and toExternalForm then throws while the controller
     * is being built.
     */
    private String skinThemeUrl = AramLite.class.getResource("fxml/css/skin1.css").toExternalForm();
    private String hairThemeUrl = AramLite.class.getResource("fxml/css/hair.css").toExternalForm();
    private String inactiveThemeUrl = AramLite.class.getResource("fxml/css/inactive.css").toExternalForm();

    /**
     * Called after a successful authentication reply, once the row has been redrawn and the new
     * status saved through SerialUtil.
     */
    public interface OnAuthStatusListener {
        public void onAuthSucess();
    }

    /**
     * refreshAuthBtn stores one of these two values as the auth button's user data, and the
     * internet-check listener reads it back to choose between authenticating and downloading.
     */
    private static final int STATUS_NEED_AUTH = 0;
    private static final int STATUS_NEED_DOWNLOAD = 1;

    @FXML
    private VBox container;

    @FXML
    private ToggleButton checkBox;

    @FXML
    private Label primaryLabel;

    @FXML
    private Label secondaryLabel;

    /**
     * Null until setSerialInfo runs; refreshUI and the click handlers read it without a null
     * check.
     */
    private SerialInfo serialInfo;

    @FXML
    private HBox subContainer;

    @FXML
    private Button authBtn;

    /**
     * Both listeners are optional; while null, the matching event calls nothing.
     */
    private OnCheckListener checkListener;
    private OnAuthStatusListener authListener;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Forwards each change of the toggle to the check listener, including changes made through
        // setCheck, but only when the selected value actually changes.
        checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (DeviceListItemController.this.checkListener != null) {
                    DeviceListItemController.this.checkListener.onChecked(newValue);
                }
            }
        });
    }

    public void setOnCheckListener(OnCheckListener listener) {
        checkListener = listener;
    }

    public void setOnAuthStatusListener(OnAuthStatusListener listener) {
        authListener = listener;
    }

    public Node getContainer() {
        return container;
    }

    public boolean isCheck() {
        return checkBox.isSelected();
    }

    public void setCheck(boolean isCheck) {
        checkBox.setSelected(isCheck);
    }

    private void setPrimaryText(String str) {
        primaryLabel.setText(str);
    }

    private void setSecondaryText(String str) {
        secondaryLabel.setText(str);
    }

    /**
     * Replaces the model and redraws at once, so it needs the FXML fields injected and must run on
     * the FX thread.
     */
    public void setSerialInfo(SerialInfo info) {
        serialInfo = info;

        refreshUI();
    }

    /**
     * Changing the key clears authentication. A manual entry becomes the last-connected serial in
     * settings; otherwise that setting is emptied, so no row is highlighted until it is set again.
     */
    public void editSerialKey(String key) {
        serialInfo.setSerialNumber(key);
        serialInfo.setIsAuth(false);
        if (serialInfo.getIsManual()) {
            SettingUtil.setSettingData("setting_last_connected_serial", key);
        } else {
            SettingUtil.setSettingData("setting_last_connected_serial", "");
        }

        refreshUI();
    }

    public SerialInfo getSerialInfo() {
        return serialInfo;
    }

    /**
     * The labels are rebuilt before their style classes change. Clearing each style class list
     * drops any classes set in FXML before one is added. The highlight applies only when the
     * stored last-connected serial is non-empty and equals this serial exactly, with case counted.
     */
    public void refreshUI() {
        refreshPrimaryLabel();
        refreshSecondaryLabel();

        String lastConnectSerial = (String) SettingUtil.getSettingData("setting_last_connected_serial", "");
        if (!TextUtils.isEmpty(lastConnectSerial) && serialInfo.getSerialNumber().equals(lastConnectSerial)) {
            primaryLabel.getStyleClass().clear();
            primaryLabel.getStyleClass().add("device-list-primary-text-highlight");

            secondaryLabel.getStyleClass().clear();
            secondaryLabel.getStyleClass().add("device-list-secondary-text-highlight");
        } else {
            primaryLabel.getStyleClass().clear();
            primaryLabel.getStyleClass().add("device-list-primary-text-normal");

            secondaryLabel.getStyleClass().clear();
            secondaryLabel.getStyleClass().add("device-list-secondary-text-normal");
        }

        refreshAuthBtn();
    }

    private void refreshAuthBtn() {
        java.util.ResourceBundle rb = SharedData.getInstance().getResourceBundle();

        // An unauthenticated serial gets the need-auth state and the localized label; an
        // authenticated one gets the need-download state, and the button is hidden.
        if (!serialInfo.getIsAuth()) {
            authBtn.setUserData(STATUS_NEED_AUTH);
            authBtn.setText(rb.getString("GetAuth"));
        } else {
            authBtn.setUserData(STATUS_NEED_DOWNLOAD);
            authBtn.setText("");
            authBtn.visibleProperty().setValue(false);
        }

        // The comparison ignores case, and the button is disabled only when the serial matches
        // this constant.
        if (serialInfo.getSerialNumber().equalsIgnoreCase("000000000000000")) {
            authBtn.disableProperty().setValue(true);
        } else {
            authBtn.disableProperty().setValue(false);
        }
    }

    private void refreshPrimaryLabel() {
        String prodName = null;
        String modelName = null;
        java.util.ResourceBundle rb = SharedData.getInstance().getResourceBundle();

        // The length check also guards the charAt(3) below. Serials shorter than fifteen
        // characters show as an unknown device with the raw serial appended.
        if (serialInfo.getSerialNumber().length() < 15) {
            setPrimaryText(String.format("%s (%s)", rb.getString("UnknownDevice"), serialInfo.getSerialNumber()));
            return;
        }

        HashMap<String, String> productMap = SerialUtil.getProductNameData();
        HashMap<String, String> modelMap = SerialUtil.getModelNameData();
        // The character at index 2 selects the product name and the one at index 3 the model name.
        // For a serial starting "ABCD", "C" and "D" are looked up, and with both found the text
        // reads "prod-model (serial)".
        prodName = productMap.get(String.valueOf(serialInfo.getSerialNumber().charAt(2)));
        modelName = modelMap.get(String.valueOf(serialInfo.getSerialNumber().charAt(3)));

        if (prodName == null || modelName == null) {
            setPrimaryText(String.format("%s (%s)", rb.getString("UnknownDevice"), serialInfo.getSerialNumber()));
        } else {
            setPrimaryText(String.format("%s-%s (%s)", prodName, modelName, serialInfo.getSerialNumber()));
        }
    }

    private void refreshSecondaryLabel() {
        java.util.ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        StringBuilder sb = new StringBuilder();

        // Serials matching this constant get no authentication text at all. For any other serial,
        // the AuthUndone or AuthDone text is chosen from its length and auth flag.
        if (!serialInfo.getSerialNumber().equalsIgnoreCase("000000000000000")) {
            if (serialInfo.getSerialNumber().length() < 15
                    || !serialInfo.getIsAuth()) {
                sb.append(rb.getString("AuthUndone"));
            }

            if (serialInfo.getIsAuth()) {
                sb.append(rb.getString("AuthDone"));
            }
        }

        String lastConnectSerial = (String) SettingUtil.getSettingData("setting_last_connected_serial", "");
        // When this row is the last-connected device, " / " separates the new text from any
        // authentication text. The row reads as the current device, with its toggle disabled, only
        // while the camera is on Wi-Fi and SharedData does not flag the connection as unsuitable.
        // Otherwise it reads as the last-connected device and the toggle stays enabled. Every
        // other row keeps the toggle enabled.
        if (!TextUtils.isEmpty(lastConnectSerial) && serialInfo.getSerialNumber().equals(lastConnectSerial)) {
            if (sb.length() > 0)
                sb.append(" / ");
            if (isNetworkConnected() && !SharedData.getInstance().isConnectInsuitableDevice()) {
                sb.append(rb.getString("CurrentConnectDevice"));
                checkBox.disableProperty().setValue(true);
            } else {
                sb.append(rb.getString("LastConnectDevice"));
                checkBox.disableProperty().setValue(false);
            }
        } else {
            checkBox.disableProperty().setValue(false);
        }

        setSecondaryText(sb.toString());
    }

    /************************************************
     * getting authentication
     ***********************************************/

    private boolean isNetworkConnected() {
        // Only the Wi-Fi connection state counts as connected; with no camera instance the result
        // is false.
        LiteCamera camera = ui.CameraData.getInstance().getCameraInstance();
        if (camera != null) {
            return camera.getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_WIFI;
        }

        return false;
    }

    /**
     * The progress dialog is shown before the task starts, and the listener hides it on any
     * terminal state. The listener runs on the FX thread, because Task reports its state changes
     * there. When the check succeeds with false, the disconnect dialog is shown and nothing else
     * happens.
     */
    private void runNetworkCheck() {
        Utils.showProgressDialog();
        UpdateUtil.InternetConnectCheckTask task = new UpdateUtil.InternetConnectCheckTask();
        task.stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observableValue, Worker.State oldState,
                    Worker.State newState) {
                if (newState == Worker.State.FAILED ||
                        newState == Worker.State.SUCCEEDED ||
                        newState == Worker.State.CANCELLED) {
                    Utils.hideProgressDialog();
                }

                if (newState == Worker.State.SUCCEEDED) {
                    boolean isInternetConnect = (Boolean) task.getValue();
                    if (isInternetConnect == false) {
                        // not connected to the internet
                        Utils.showDisconnectDialog();
                        return;
                    }

                    // The user data is read here rather than at click time, so the state the
                    // button has when the check finishes decides the next step. It would be null,
                    // and fail on unboxing, if refreshUI had never run.
                    int btnStatus = (int) authBtn.getUserData();
                    if (btnStatus == STATUS_NEED_AUTH) {
                        // runAuth shows the progress dialog once its local checks pass.
                        runAuth();
                    } else {
                        // auth completed
                        String prefix = serialInfo.getSerialNumber().substring(0, 2);
                        showDownloadConfirmDialog();
                    }
                }
            }
        });

        // A plain thread runs the task, and its results come back to the listener through the FX
        // thread.
        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Each click starts only the internet check; whether to authenticate or download is decided
     * after that check succeeds.
     */
    @FXML
    private void authBtnClicked(ActionEvent event) {
        java.util.ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        int btnStatus = (Integer) authBtn.getUserData();

        runNetworkCheck();
    }

    private void runAuth() {
        java.util.ResourceBundle rb = ui.SharedData.getInstance().getResourceBundle();
        // Both local checks run before any dialog or thread. An invalid serial, or one that fails
        // SerialUtil's device check, shows a message and returns, leaving no progress dialog open.
        if (!SerialUtil.isValidSerial(serialInfo.getSerialNumber())) {
            Utils.showMessageDialog(rb.getString("InvalidSerialCode"));
            return;
        }

        if (!SerialUtil.isAmwayDevice(serialInfo.getSerialNumber())) {
            Utils.showMessageDialog(rb.getString("InsuitableDevice"));
            return;
        }

        SerialUtil.AuthTask authTask = new SerialUtil.AuthTask(serialInfo.getSerialNumber());
        authTask.stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue,
                    Worker.State newValue) {
                if (newValue == Worker.State.FAILED ||
                        newValue == Worker.State.SUCCEEDED ||
                        newValue == Worker.State.CANCELLED) {
                    Utils.hideProgressDialog();
                }

                if (newValue == Worker.State.SUCCEEDED) {
                    // A null reply counts as an authentication failure. Otherwise the reply is
                    // parsed as JSON, and its Result object's isSuccess field decides the outcome.
                    String result = (String) authTask.getValue();
                    if (result == null) {
                        Utils.showMessageDialog(rb.getString("AuthFailed"));
                        return;
                    }

                    try {
                        JSONObject obj = new JSONObject(result);
                        JSONObject resultObj = JsonUtil.getJSONObject(obj, "Result");
                        String isSuccess = JsonUtil.getString(resultObj, "isSuccess");

                        String zipUrl = JsonUtil.getString(resultObj, "zip");
                        String productVersion = JsonUtil.getString(resultObj, "serial");
                        String subVendor = JsonUtil.getString(resultObj, "sub_vendor");

                        Log.e(TAG, "zipUrl:" + zipUrl);
                        Log.e(TAG, "productVersion:" + productVersion);

                        // Only "01", matched without regard to case, counts as success. The
                        // SerialInfo then takes the auth flag, the zip name and the product
                        // version from the "serial" field, and the row is redrawn, which hides the
                        // button. The status is saved with sub_vendor before the listener is told.
                        // Any other value shows a fixed message. A parse error is only printed,
                        // with no dialog.
                        if (isSuccess.equalsIgnoreCase("01")) {
                            // success
                            serialInfo.setIsAuth(true);
                            serialInfo.setZipName(zipUrl);
                            serialInfo.setProductVersion(productVersion);
                            refreshUI();
                            SerialUtil.editAuthStatus(serialInfo.getSerialNumber(), true, zipUrl, subVendor);

                            String prefix = serialInfo.getSerialNumber().substring(0, 2);
                            String authDonePopupMessage = rb.getString("AuthDonePopupMessage");
                            if (authListener != null) {
                                authListener.onAuthSucess();
                            }
                        } else {
                            Utils.showMessageDialog("인증 실패");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

        // The progress dialog opens just before the thread starts, so the listener's hide call
        // always follows a show.
        Utils.showProgressDialog();
        new Thread(authTask).start();
    }

    private void showDownloadConfirmDialog() {
        // Yes asks the server for a download URL on a background thread; No leaves everything
        // unchanged.
        Utils.showYesNoDialog(SharedData.getInstance().getResourceBundle().getString(""), SharedData.getInstance().getResourceBundle().getString("OK"), SharedData.getInstance().getResourceBundle().getString("Cancel"), new OnYesNoClickListener() {
            @Override
            public void onYesClicked() {
                java.util.ResourceBundle rb = SharedData.getInstance().getResourceBundle();
                SerialUtil.DownloadUrlTask downloadUrlTask = new SerialUtil.DownloadUrlTask(serialInfo.getSerialNumber());
                downloadUrlTask.stateProperty().addListener(new ChangeListener<Worker.State>() {
                    @Override
                    public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue,
                            Worker.State newValue) {
                        if (newValue == Worker.State.FAILED ||
                                newValue == Worker.State.SUCCEEDED ||
                                newValue == Worker.State.CANCELLED) {
                            Utils.hideProgressDialog();
                        }

                        // As with authentication, a reply is a success only when Result.isSuccess
                        // equals "01" without regard to case, and a parse error is only printed.
                        if (newValue == Worker.State.SUCCEEDED) {
                            String result = (String) downloadUrlTask.getValue();
                            if (result == null) {
                                Utils.showMessageDialog("");
                                return;
                            }

                            try {
                                JSONObject obj = new JSONObject(result);
                                JSONObject resultObj = JsonUtil.getJSONObject(obj, "Result");
                                String isSuccess = JsonUtil.getString(resultObj, "isSuccess");

                                if (isSuccess.equalsIgnoreCase("01")) {
                                    String downloadUrl = JsonUtil.getString(resultObj, "downloadUrl");
                                    Log.e(TAG, "downloadUrl:" + downloadUrl);
                                    // The zip name is recorded as the serial plus ".zip", so
                                    // serial X gives "X.zip".
                                    SerialUtil.setZipName(serialInfo.getSerialNumber(), serialInfo.getSerialNumber() + ".zip");
                                    // With no product version, the product directory, made by
                                    // appending the serial to the product dir path, is deleted
                                    // before the new download.
                                    if (TextUtils.isEmpty(serialInfo.getProductVersion())) { // no product version: clear the product directory
                                        String zipDirPath = Define.getInstance().getProductDirPath() + serialInfo.getSerialNumber();
                                        Utils.deleteDir(zipDirPath, true);
                                    }

                                    SerialUtil.ProductDownloadTask downloadTask = new SerialUtil.ProductDownloadTask(downloadUrl, serialInfo.getSerialNumber());
                                    Thread t = new Thread(downloadTask);
                                    // runDownload is called before t.start, so its runLater is
                                    // queued on the FX thread ahead of the task's own state
                                    // updates, which Task also posts there. The listener is
                                    // therefore in place before any state change arrives.
                                    runDownload(t, downloadTask);
                                    t.start();
                                } else {
                                    if (TextUtils.isEmpty(serialInfo.getZipName())) {
                                        Utils.showMessageDialog("");
                                    } else {
                                        Utils.showMessageDialog("");
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });


                Utils.showProgressDialog();
                new Thread(downloadUrlTask).start();
            }

            @Override
            public void onNoClicked() {
                /* Do nothing */}
        });
    }

    /**
     * Shows a progress dialog bound to thread t that allows cancelling, then waits for the task to
     * finish. The task must be a SerialUtil.ProductDownloadTask, since the success path casts it
     * to that type. A false result shows a message and stops there.
     */
    public void runDownload(final Thread t, final Task task) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Utils.showProgressCancelDialog(t, "");

                task.stateProperty().addListener(new javafx.beans.value.ChangeListener() {
                    @Override
                    public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                        Log.e(TAG, "newValue:" + newValue);
                        if (newValue == Worker.State.FAILED ||
                                newValue == Worker.State.SUCCEEDED ||
                                newValue == Worker.State.CANCELLED) {
                            Utils.hideProgressDialog();
                        }

                        if (newValue == Worker.State.SUCCEEDED) {
                            if (!((Boolean) task.getValue())) {
                                Utils.showMessageDialog("");
                                return;
                            }

                            String zipFilePath = ((SerialUtil.ProductDownloadTask) task).getZipFilePath();
                            String zipDirPath = ((SerialUtil.ProductDownloadTask) task).getZipDirPath();
                            Log.e(TAG, "zipFilePath:" + zipFilePath);
                            Log.e(TAG, "zipDirPath:" + zipDirPath);

                            try {
                                // The extraction directory is cleared through Utils.deleteDir with
                                // Product.zip passed to it, and the downloaded file is then
                                // unzipped into that directory.
                                Utils.deleteDir(zipDirPath, false, "Product.zip");
                                // Unzip
                                Utils.unzip(new File(zipFilePath), new File(zipDirPath));
                                boolean isLiteFile = (Boolean) task.getValue();
                                if (isLiteFile) {
                                    Utils.showMessageDialog("");
                                }

                                Log.e(TAG, "((SerialUtil.ProductDownloadTask)task).getDownloadUrl():" + ((SerialUtil.ProductDownloadTask) task).getDownloadUrl());
                                // The download version is the text after the last "/" of the
                                // download URL, so ".../files/v2.zip" gives "v2.zip". With no "/",
                                // or one only at index 0, it stays the empty string. Either way it
                                // is stored through SerialUtil, and any exception from unzipping
                                // or storing is only printed.
                                int tokenIndex = ((SerialUtil.ProductDownloadTask) task).getDownloadUrl().lastIndexOf("/");
                                String downloadVersion = "";
                                if (tokenIndex > 0) {
                                    downloadVersion = ((SerialUtil.ProductDownloadTask) task).getDownloadUrl().substring(tokenIndex + 1);
                                }
                                SerialUtil.setDownloadVersion(serialInfo.getSerialNumber(), downloadVersion);

                                String lastConnectSerial = (String) SettingUtil.getSettingData("setting_last_connected_serial", "");
                                if (lastConnectSerial.equals(serialInfo.getSerialNumber())) {
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
            }
        });
    }
}
