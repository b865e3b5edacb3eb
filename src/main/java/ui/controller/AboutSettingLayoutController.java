/*
 * Drives the About settings screen: it shows the installed version, lets the user toggle the
 * stored auto-update preference, and runs a one-button update cycle of check, download and
 * install. The button's state is kept as an Integer in updateBtn's user data, holding one of three
 * constants, and refreshUpdateBtn turns that state into the button label. In the normal state, a
 * click starts an internet check on a background thread, and the check's success listener then
 * starts a version check; a newer server version moves the button to the download state. A
 * download click shows a bar-progress popup bound to the download task, and when progress
 * completes the installer runs and the state becomes install-needed.
 */
package ui.controller;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.concurrent.Worker.State;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import ui.AramLite;
import ui.Define;
import ui.SharedData;

import util.Log;
import util.TextUtils;
import util.UpdateUtil;
import util.Utils;

public class AboutSettingLayoutController implements Initializable {
    private static final String TAG = AboutSettingLayoutController.class.getSimpleName();

    /**
     * These values are stored as user data on updateBtn. initialize always sets one through
     * initUpdateBtnStatus, so the (int) unboxing in the click handler and in refreshUpdateBtn
     * finds a value.
     */
    private static final int UPDATE_BTN_STATUS_NORMAL = 0;
    private static final int UPDATE_BTN_STATUS_UPDATE_NEEDED =1;
    private static final int UPDATE_BTN_STATUS_INSTALL_NEEDED =2;

    @FXML private Label versionLabel;
    @FXML private Label versionDesc;
    @FXML private HBox autoUpdateBtn;
    @FXML private ToggleButton autoUpdateCheckBtn;
    @FXML private Button updateBtn;
    /**
     * Kept between calls so cleanupProgressPopup can unbind and close a popup left by an earlier
     * download before a new one is built.
     */
    private BarProgressPopupController progressController;
	private Stage progressDialogStage;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        versionLabel.setText(Define.getInstance().getVersionString());
        // Must run before any click, because updateBtnClicked unboxes the user data that this
        // sets.
        initUpdateBtnStatus();
        loadAutoUpdateSettingValue();
    }

    @FXML
    private void updateBtnClicked(ActionEvent event) {
        int status = (int) updateBtn.getUserData();
        if (status == UPDATE_BTN_STATUS_INSTALL_NEEDED) {
            // A finished download is already on disk, either found at startup or left by a
            // completed download, so the click only launches the installer.
            UpdateUtil.excuteInstallFile();
            return;
        } else if (status == UPDATE_BTN_STATUS_UPDATE_NEEDED) {
            // do download & installing
            final UpdateUtil.DownloadTask downloadTask = new UpdateUtil.DownloadTask();
            final Thread t = new Thread(downloadTask);
            // runDownload builds the popup later on the JavaFX thread through Platform.runLater,
            // and the popup's Cancel button interrupts t, so t must be the thread that runs
            // downloadTask.
            runDownload(t, downloadTask, SharedData.getInstance().getResourceBundle().getString("Download"));

            t.start();
            return;
        }
        // status is UPDATE_BTN_STATUS_NORMAL

        Utils.showProgressDialog();
        final UpdateUtil.InternetConnectCheckTask task = new UpdateUtil.InternetConnectCheckTask();
        // Task state changes are delivered on the JavaFX application thread, so this listener and
        // the nested one can update labels and dialogs directly.
        task.stateProperty().addListener(new ChangeListener<State>() {

            @Override
            public void changed(ObservableValue<? extends State> observableValue, State oldState, State newState) {
                if (newState == State.SUCCEEDED) {
                    boolean isInternetConnect = task.getValue();
                    if (!isInternetConnect) {
                        // show not connected internet
                        Utils.hideProgressDialog();
                        Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("VersionCheckFailed"));
                        return;
                    }
                    // do version check
                    final UpdateUtil.VersionCheckTask versionCheckTask = new UpdateUtil.VersionCheckTask();
                    versionCheckTask.stateProperty().addListener(new ChangeListener<State>() {
                        @Override
                        public void changed(ObservableValue<? extends State> observable, State oldValue, State newValue) {
                            if (newValue == State.SUCCEEDED || newValue == State.FAILED) {
                                Utils.hideProgressDialog();
                            }
                            if (newValue == State.SUCCEEDED) {
                                String versionCode = versionCheckTask.getValue();
                                if ( TextUtils.isEmpty(versionCode)) {
                                    versionDesc.setText(SharedData.getInstance().getResourceBundle().getString("VersionCheckFailed"));
                                    updateBtn.setUserData(UPDATE_BTN_STATUS_NORMAL);
                                    return;
                                }
                                int version = UpdateUtil.parseVersion(versionCode);
                                // A negative parse result is handled like an empty reply: the
                                // failure text is shown and the button stays in the check state.
                                if (version < 0) {
                                    versionDesc.setText(SharedData.getInstance().getResourceBundle().getString("VersionCheckFailed"));
                                    updateBtn.setUserData(UPDATE_BTN_STATUS_NORMAL);
                                    return;
                                }

                                // Example: with installed code 105, a server code of 106 takes the
                                // else branch and sets the download state, so the button reads
                                // Download; a server code of 105 or lower reports that the latest
                                // version is installed.
                                if (version <= Define.getInstance().getVersionCode()) {
                                    versionDesc.setText(SharedData.getInstance().getResourceBundle().getString("LastVersionInstalled"));
                                    updateBtn.setUserData(UPDATE_BTN_STATUS_NORMAL);
                                } else if (version > Define.getInstance().getVersionCode()) {
                                    // exist update
                                    versionDesc.setText(SharedData.getInstance().getResourceBundle().getString("ExistUpdate"));
                                    updateBtn.setUserData(UPDATE_BTN_STATUS_UPDATE_NEEDED);
                                }
                            }

                            // Runs on every state change of the version task, including FAILED. In
                            // that case the user data is unchanged and the label is simply
                            // redrawn.
                            refreshUpdateBtn();
                        }
                    });
                    new Thread(versionCheckTask).start();
                }
            }
        });

        new Thread(task).start();
    }

    @FXML
    private void updateAutoClicked(MouseEvent event) {
       boolean isSelected = autoUpdateCheckBtn.isSelected();
       // The handler flips the toggle itself from the mouse event and then saves the new state
       // right away.
       autoUpdateCheckBtn.setSelected(!isSelected);
       applyAutoUpdatePref();
    }

    private void loadAutoUpdateSettingValue() {
        // If no value has been stored yet, auto-update reads as on.
        boolean isOn = Utils.getSettingBooleanData("setting_auto_update", true);
        autoUpdateCheckBtn.setSelected(isOn);
    }

    private void applyAutoUpdatePref() {
        Utils.setSettingData("setting_auto_update", autoUpdateCheckBtn.isSelected());
    }

    private void initUpdateBtnStatus() {
        File installFile = new File(Define.getInstance().getInstallFilePath());
        // A file already at the install path means a download finished earlier, so the button
        // starts in the install state instead of the check state.
        if(installFile.exists()) {
            updateBtn.setUserData(UPDATE_BTN_STATUS_INSTALL_NEEDED);
        } else {
            updateBtn.setUserData(UPDATE_BTN_STATUS_NORMAL);
        }
        refreshUpdateBtn();
    }
    
    private void refreshUpdateBtn() {
        int status = (int) updateBtn.getUserData();
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        // An unknown status value leaves the label as it was.
        if (status == UPDATE_BTN_STATUS_NORMAL) {
            updateBtn.setText(rb.getString("CheckUpdates"));
        } else if (status == UPDATE_BTN_STATUS_UPDATE_NEEDED) {
            updateBtn.setText(rb.getString("Download"));
        } else if (status == UPDATE_BTN_STATUS_INSTALL_NEEDED) {
            updateBtn.setText(rb.getString("Install"));
        }
    }
    
    /**
     * Unbinds the old popup's progress and message before closing it, so the previous task no
     * longer drives widgets of a closed window. Returns false if the stage is still showing after
     * close(), which makes runDownload give up. Returns true when there is no popup, or once the
     * popup is closed and cleared.
     */
    private boolean cleanupProgressPopup() {
        if (progressDialogStage != null) {
            progressController.getProgressBar().progressProperty().unbind();
            progressController.getMessageLabel2().textProperty().unbind();
            progressDialogStage.close();
            if(progressDialogStage.isShowing()) {
                return false;
            }
            progressDialogStage = null;
        }
        return true;
    }

    public void runDownload(final Thread t, final Task task, final String title) {
        // All stage work runs inside runLater because FXML loading and Stage creation belong on
        // the JavaFX application thread, and this public method may be called from another thread.
        Platform.runLater(new Runnable() {
            public void run() {
                if(!cleanupProgressPopup()){
                    return;
                }

                try {
                    FXMLLoader loader =
                            new FXMLLoader(AramLite.class.getResource("fxml/bar_progress_popup.fxml"),
                                    SharedData.getInstance().getResourceBundle());

                    Parent root = loader.load();
                    progressController = loader.getController();
                    progressDialogStage = new Stage();
                    progressDialogStage.setScene(new Scene(root));
                    progressDialogStage.setResizable(false);
                    progressDialogStage.initModality(Modality.APPLICATION_MODAL);
                    progressDialogStage.initStyle(StageStyle.UNDECORATED);
                    // The popup is shown before it is positioned because its width and height,
                    // which the centring below uses, are only known once the stage has been shown.
                    progressDialogStage.show();

                    double xPos = 0;
                    double yPos = 0;

                    // 윈도우 위치
                    xPos =
                            SharedData.getInstance().getStage().getX()
                                    + ((SharedData.getInstance().getStage().getWidth() / 2) -
                                            (progressDialogStage.getWidth() / 2));
                    yPos =
                            SharedData.getInstance().getStage().getY()
                                    + ((SharedData.getInstance().getStage().getHeight() / 2) -
                                            (progressDialogStage.getHeight() / 2));

                    progressDialogStage.setX(xPos);
                    progressDialogStage.setY(yPos);
                    
                    // With auto-close on, the popup calls onProgressComplete when the bound
                    // progress reaches 1, and that callback is what runs the installer below.
                    progressController.setAutoClose(true);
                    // Lets the popup's Cancel button interrupt the download thread.
                    progressController.setThread(t);
                    progressController.setTitle(title);
                    progressController.getProgressBar().progressProperty().bind(task.progressProperty());
                    progressController.getMessageLabel2().textProperty().bind(task.messageProperty());
                    progressController.setCompleteListener(new BarProgressPopupController.ProgressListener() {
                        @Override public void onProgressComplete() {
                            UpdateUtil.excuteInstallFile();
                            updateBtn.setUserData(UPDATE_BTN_STATUS_INSTALL_NEEDED);
                            refreshUpdateBtn();
                        }

                        @Override public void onCancel() {
                            Log.e(TAG, "onCancel");
                        }
                    });
                    // This is a raw listener, so the task's value is cast to boolean, which means
                    // the task must return a Boolean telling whether the download worked. On
                    // success the popup is closed, and a false result shows the connection-failure
                    // message.
                    task.stateProperty().addListener(new ChangeListener() {

                        @Override
                        public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                            Log.e(TAG, "newValue:" + newValue);

                            if (newValue == Worker.State.SUCCEEDED) {
                                progressController.closeStage();
                                if (!(boolean)task.getValue()) {
                                    Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("ConnectionFail"));
                                }
                            }
                        }
                    });
                } catch (Exception ex) {
                    // If loading or showing the popup fails, the error is only printed: no popup
                    // appears and the button state is unchanged.
                    ex.printStackTrace();
                }
            }
        });
    }
}
