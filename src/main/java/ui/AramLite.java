/*
 * Runs a JavaFX desktop client for a camera device. main takes a single-instance lock, can
 * redirect output to a log file, picks a home image style and then blocks in launch. start builds
 * the main menu scene and afterwards calls connectCamera and a short loading task. A root
 * ACameraListener receives each device callback, updates shared state, themes and dialogs in the
 * SharedData and CameraData singletons, and then passes most events on to the listener the current
 * screen registered in CameraData. Device buttons are replayed as F1–F11 key strokes by a Robot,
 * and keyEventHandler maps those keys back to KEY_ID values for CameraData's key listeners. After
 * loading, background Tasks check for an app update and for product package updates, counting
 * finished checks through IntegerProperty listeners before asking the user to download.
 */
package ui;

import callback.OnCloseListener;
import callback.OnYesNoClickListener;

import com.talvatia.lite.base.ACameraListener;
import com.talvatia.lite.base.CONNECTION_STATE;
import com.talvatia.lite.base.KEY_ID;
import com.talvatia.lite.base.KEY_STATE;
import com.talvatia.lite.base.MultipartJpegInputStream;
import com.talvatia.lite.pc.LiteCamera;
import com.talvatia.lite.termhum.SerialTermHum;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.awt.AWTException;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;
import org.json.JSONObject;

import ui.controller.BarProgressPopupController;
import ui.controller.GeneralSettingLayoutController;
import ui.controller.MainMenuLayoutController;
import ui.controller.ProgressController;

import util.AppLock;
import util.AramStyle;
import util.JsonUtil;
import util.Log;
import util.NetworkUtil;
import util.SerialInfo;
import util.SerialUtil;
import util.SettingUtil;
import util.TextUtils;
import util.UpdateUtil;
import util.Utils;


public class AramLite extends Application {

    /**
     * The theme URLs are resolved from the class path once per instance. refreshActiveMode tests
     * the main scene's sheet list against inactiveThemeUrl by string equality, so every place that
     * adds a sheet must use these same strings.
     */
    private String skinThemeUrl = this.getClass().getResource("fxml/css/skin1.css").toExternalForm();
    private String hairThemeUrl = this.getClass().getResource("fxml/css/hair.css").toExternalForm();
    private String inactiveThemeUrl = AramLite.class.getResource("fxml/css/inactive.css").toExternalForm();
    private final String TAG = this.getClass().getSimpleName();


    /**
     * runningCheck binds a ServerSocket on this port at the local host address and keeps it in s,
     * so while s is open a second bind to the same port fails. runSuccess records a successful
     * bind, and main reads it after launch returns.
     */
    private static final int PORT = 12345;
    private static ServerSocket s;
    private static boolean runSuccess = false;

    private static final String RUNNING_CHECK_DIR = System.getProperty("user.dir") + "\\algo\\";
    /**
     * runningCheck creates this file when its bind fails, just before exiting. In release builds
     * main deletes it after launch returns, but only when runSuccess is true. The backslash
     * separators and user.dir place it in the algo folder of the working directory as a Windows
     * path.
     */
    private static final String RUNNING_TRY_CHECK_FILE = System.getProperty("user.dir") + "\\algo\\" + "run_try.dat";
    /**
     * Holds the modal waiting popup that showProgressDialog creates on the FX thread.
     * hideProgressDialog closes it only if it was created.
     */
    private Stage mProgressStage;


    // key event close popup window
    private void closePopupWindows() {
        // All cleanup is posted to the JavaFX thread because the method is reached from device key
        // callbacks and dialog listeners. Each piece is null-checked, so calling it with nothing
        // open does no harm.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "onKey-6");
                if(SharedData.getInstance().getContextMenu() != null) {
                    SharedData.getInstance().getContextMenu().hide();
                }


                if(SharedData.getInstance().getSubStage() != null) {
                    SharedData.getInstance().getSubStage().close();
                }
                // The sub stage reference is cleared even when no stage was open. Later checks for
                // an open popup therefore see none after this task has run.
                SharedData.getInstance().setSubStage(null);

                // check if recommend is showing
                if(SharedData.getInstance().getRecommendController() != null) {
                    // The recommend popup is closed through its controller and the shared
                    // reference is dropped, so later key handling does not treat it as open.
                    SharedData.getInstance().getRecommendController().closeStage();
                    SharedData.getInstance().setRecommendedProductController(null);
                }

            }
        });
    }

    /**
     * Creates the LiteCamera and builds the root listener through which every device callback
     * passes. Screens register their own listener in CameraData. The root handles connection,
     * serial, battery and key logic first, then forwards most events to that screen listener, and
     * returns false when no screen listener is registered. It runs from prepareRunning only after
     * the main FXML has set mainMenuController, because the callbacks use that field.
     */
    private void connectCamera() {
        CameraData.getInstance().setCameraInstance(new LiteCamera());
        ACameraListener rootInstance = new ACameraListener() {

            @Override
            public boolean onKey(KEY_ID keyId, KEY_STATE state) {

                // Key handling is gated on the serial that onGetSerialNumber saved. If the last
                // connected serial fails SerialUtil's device check, or the current device was
                // flagged unsuitable, the key is reported handled and nothing else happens.
                String lastSerial = (String)SettingUtil.getSettingData("setting_last_connected_serial", "");
                if(!SerialUtil.isAmwayDevice(lastSerial)) {
                    return true;
                }

                if(SharedData.getInstance().isConnectInsuitableDevice()) {
                    return true;
                }


                // Press, Release
                try {
                    Log.i(TAG, "onKey, keyId : " + keyId);
                    // A new Robot is made for each key event, presses included. If construction
                    // fails, the AWTException is caught below, logged, and the method returns
                    // false.
                    Robot r = new Robot(); // throws AWTException, need to be caught

                    // AWT virtual key codes (F1 = 112 ... F11 = 122)
                    int keyEvent = 119;

                    boolean isDown = false;
                    if(state == KEY_STATE.KEY_STATE_DOWN) {
                        isDown = true;
                    }

                    // Each device key maps to one function key code: CAMERA 119 (F8), UP 116 (F5),
                    // DOWN 117 (F6), MODE 118 (F7), AF_ON 112 (F1), AF_OFF 113 (F2), CO_ON 114
                    // (F3), CO_OFF 115 (F4), and FU, FD, SF 120 to 122 (F9 to F11).
                    // keyEventHandler applies the inverse table, so a synthetic stroke returns as
                    // the same KEY_ID. A KEY_ID not listed keeps the initial 119.
                    switch(keyId) {
                        case KEY_ID_MENU_CAMERA:
                            // With CRM built in and the customer menu current, a camera key
                            // release is handed directly to the preview dialog controller, or else
                            // to the webcam controller. Execution then continues, so the same
                            // release can also take the paths below.
                            if(BuildOptions.USE_CRM) {
                                if(SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_CUSTOMER) {
                                    if(SharedData.getInstance().getPreviewDlgController() != null && !isDown) {
                                        SharedData.getInstance().getPreviewDlgController().sendKey(keyId, state);
                                    } else if(SharedData.getInstance().getWebcamController() != null && !isDown) {
                                        SharedData.getInstance().getWebcamController().sendKey(keyId, state);
                                    }
                                }
                            }
                            keyEvent = 119;
                            break;

                        case KEY_ID_MENU_UP:
                            keyEvent = 116;
                            break;

                        case KEY_ID_MENU_DOWN:
                            keyEvent = 117;
                            break;

                        case KEY_ID_MENU_MODE:
                            keyEvent = 118;
                            break;

                        case KEY_ID_MENU_AF_ON:
                            keyEvent = 112;
                            break;

                        case KEY_ID_MENU_AF_OFF:
                            keyEvent = 113;
                            break;

                        case KEY_ID_MENU_CO_ON:
                            keyEvent = 114;
                            // The switch runs before the press/release test, so both the press and
                            // the release of CO_ON and CO_OFF set the preview-server flag.
                            CameraData.getInstance().setPreviewServerRunning(true);
                            break;

                        case KEY_ID_MENU_CO_OFF:
                            keyEvent = 115;
                            CameraData.getInstance().setPreviewServerRunning(false);
                            break;

                        case KEY_ID_MENU_FU:
                            keyEvent = 120;
                            break;

                        case KEY_ID_MENU_FD:
                            keyEvent = 121;
                            break;

                        case KEY_ID_MENU_SF:
                            keyEvent = 122;
                            break;
                    }

                    // check dialog is showing. if true, hide it
                    Log.e(TAG, "dialog show?:" + Utils.isDialogShowing());
                    // While a message dialog is up, a camera release only closes that dialog.
                    // Returning true keeps the key from reaching any screen.
                    if(Utils.isDialogShowing() && keyId == KEY_ID.KEY_ID_MENU_CAMERA && !isDown) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                Utils.hideMessageDialog();
                            }
                        });

                        return true;
                    }

                    // A press stops here once the mapping above has run. The synthetic stroke and
                    // all screen handling happen once per release.
                    if(isDown) {
                        return true;
                    }

                    // In wizard mode the release goes to the preview or webcam controller instead
                    // of the Robot, and false is returned. If neither controller exists, handling
                    // falls through to the generic path.
                    if(SharedData.getInstance().getAppMode() == SharedData.AppMode.WIZARD) {
                        if(SharedData.getInstance().getPreviewDlgController() != null) {
                            SharedData.getInstance().getPreviewDlgController().sendKey(keyId, state);
                            return false;
                        } else if(SharedData.getInstance().getWebcamController() != null) {
                            SharedData.getInstance().getWebcamController().sendKey(keyId, state);
                            return false;
                        }
                    }


                    // When a popup is showing, the mode key only closes it and returns; the mode
                    // does not change for that release.
                    if(keyId == KEY_ID.KEY_ID_MENU_MODE) {
                        if (SharedData.getInstance().getSubStage() != null && SharedData.getInstance().getSubStage().isShowing()) {
                            closePopupWindows();
                            return false;
                        }
                    } else if (SharedData.getInstance().getAppMode() == SharedData.AppMode.WIZARD && keyId == KEY_ID.KEY_ID_MENU_CAMERA && SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE) {
                        // For HAIR2 diagnosis in wizard mode, a camera release with a sub stage
                        // registered closes that stage on the FX thread and stops. The runnable
                        // checks the stage for null again because it may have been cleared between
                        // posting and running.
                        if(SharedData.getInstance().getSubStage() != null) {
                            Platform.runLater(new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(TAG, "onKey-7");
                                    if (SharedData.getInstance().getSubStage() != null) {
                                        SharedData.getInstance().getSubStage().close();
                                    }

                                    SharedData.getInstance().setSubStage(null);
                                }
                            });
                            return false;
                        }
                    }


                    // keyEventHandler ignores presses, so the release is the whole key stroke for
                    // the scene's key listeners. The press is sent first because X11 drops a
                    // release of a key that is not down.
                    r.keyPress(keyEvent);
                    r.keyRelease(keyEvent);

                    // The click sound plays for every forwarded key except the camera key.
                    if(keyId != KEY_ID.KEY_ID_MENU_CAMERA) {
                        Utils.playSound("click.wav");
                    }

                    Log.i(TAG, "onKey, keyId : " + keyId + ", state : " + state);
                    return true;

                } catch (AWTException ex) {
                    // Robot creation failures are logged through java.util.logging and the key is
                    // reported unhandled.
                    Logger.getLogger(AramLite.class.getName()).log(Level.SEVERE, null, ex);
                }

                return false;
            }

            // This flag is set when the user settles a connection conflict by dropping the
            // previous socket (Yes on the reconnect prompt, or Deny on another device's request).
            // The next WIFI or CLEAN_BLOCK_MODE event then skips its information message once and
            // clears the flag.
            boolean disableShowDialog = false;


            // Posts a synthetic F5 release straight to keyEventHandler on the FX thread, without
            // going through the OS. F5 maps to KEY_ID_MENU_UP, which the key listeners receive. It
            // is used to leave hydration diagnosis or preview when another device asks to connect.
            private void sendKeyEvent(int keyEvent) {
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        keyEventHandler.handle(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.F5, false, false, false, false));
                    }
                });

            }

            @Override
            public boolean onConnection(CONNECTION_STATE c) {

                // change state
                Log.e(TAG, "onConnection c:" + c);
                // The state goes into CameraData before any branch runs. Listeners bound to
                // connectStateProperty therefore see the reported value even when a branch below
                // then stores DISCONNECTED.
                CameraData.getInstance().connectStateProperty().setValue(c);

                if(c == CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED) {

                    // Each branch that ends disconnected disables the Wi-Fi button. That call also
                    // redraws the battery as disconnected through refreshBatteyLabel(-1, 1).
                    Utils.showDisconnectDialog();

                    // disable wifi button
                    disableWifiBtn(true);
                    refreshActiveMode();


                } else if(c == CONNECTION_STATE.CONNECTION_STATE_WIFI) {
                    // A Wi-Fi connection continues as a chain of callbacks. getDeviceVersion leads
                    // to onGetVersion, which requests the serial, and onGetSerialNumber then
                    // chooses the active or inactive theme. The white-calibration download runs on
                    // its own thread alongside this chain.
                    disableWifiBtn(false);

                    // get device version
                    CameraData.getInstance().getCameraInstance().getDeviceVersion();

                    // allow other device connect
                    if (CameraData.getInstance().getPrevConnectionState() == CONNECTION_STATE.CONNECTION_TRY_CONNECT_ALREADY_CONNECTED && !disableShowDialog) {
                        // The allowed message shows only when this connection followed an
                        // already-connected prompt and the user did not just drop the old socket.
                        Utils.showMessageDialog(
                                SharedData.getInstance().getResourceBundle().getString("ConnectByOtherDeviceAllow"));

                    }
                    disableShowDialog = false;

                    // white cal download
                    WhitecalDownloadTask downloadTask = new WhitecalDownloadTask(Define.WHITECAL_DOWNLOAD_FILE);
                    // The download task runs on a plain Thread, and its Boolean result is not read
                    // here.
                    Thread t = new Thread(downloadTask);
                    t.start();



                    refreshActiveMode();



                } else if(c == CONNECTION_STATE.CONNECTION_TRY_CONNECT_ALREADY_CONNECTED) {

                    // The device reports a connection to another client, and the user chooses. Yes
                    // drops the previous socket and suppresses the next message. No drops this
                    // client's socket, clears the camera, stores DISCONNECTED and sends
                    // DISCONNECTED straight to the screen listener, not to this root listener, so
                    // the disconnected branch above does not run again.
                    Utils.showYesNoDialog(
                            SharedData.getInstance().getResourceBundle().getString("ReconnectMessage"),
                            SharedData.getInstance().getResourceBundle()
                                    .getString("OK"),
                            SharedData.getInstance().getResourceBundle()
                                    .getString("Cancel"),
                            new OnYesNoClickListener() {

                                @Override
                                public void onYesClicked() {

                                    CameraData.getInstance().getCameraInstance().disconnectPrevSocket(); // disconnect socket
                                    disableShowDialog = true;

                                }

                                @Override
                                public void onNoClicked() {

                                    CameraData.getInstance().getCameraInstance().disconnectCurrentSocket(); // disconnect socket
                                    CameraData.getInstance().getCameraInstance().clear();
                                    CameraData.getInstance().setConnectState(CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED);

                                    Utils.hideProgressDialog();
                                    disableWifiBtn(true);

                                    ACameraListener listener = CameraData.getInstance().getCameraListener();
                                    if (listener != null) {
                                        listener.onConnection(CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED);
                                    }
                                }
                            });
                } else if(c == CONNECTION_STATE.CONNECTION_STATE_CONNECT_FAILED) {

                    // A failed attempt resets camera state and stores DISCONNECTED, then shows the
                    // WaitConnectDifferentDevice message. The screen listener still receives
                    // CONNECT_FAILED through the forwarding at the end.
                    CameraData.getInstance().getCameraInstance().clear();
                    CameraData.getInstance().setConnectState(CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED);

                    disableWifiBtn(true);
                    Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("WaitConnectDifferentDevice"));

                    refreshActiveMode();

                }  else if(c == CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED_BY_OTHER_DEVICE) {

                    CameraData.getInstance().getCameraInstance().clear();
                    CameraData.getInstance().setConnectState(CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED);

                    disableWifiBtn(true);
                    // The message depends on the previous state. A request from another device
                    // gives DisconnectByOtherDevice, an already-connected attempt gives
                    // ConnectionDenied, and any other previous state shows nothing.
                    if(CameraData.getInstance().getPrevConnectionState() == CONNECTION_STATE.CONNECTION_STATE_CONNECTION_REQ_FROM_OTHER_DEVICE) {
                        Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("DisconnectByOtherDevice"));
                    } else if(CameraData.getInstance().getPrevConnectionState() == CONNECTION_STATE.CONNECTION_TRY_CONNECT_ALREADY_CONNECTED) {
                        Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("ConnectionDenied"));
                    }

                    refreshActiveMode();
                } else if(c == CONNECTION_STATE.CONNECTION_STATE_CONNECTION_REQ_FROM_OTHER_DEVICE) {
                    // pause diagnosis or cancel diagnosis
                    if(CameraData.getInstance().isHydrationDiagnosising()) {
                        // Before the Allow/Deny prompt, a running hydration diagnosis is flagged
                        // cancelled and gets a synthetic UP key. A visible preview gets the same
                        // key, so an open measurement is left first.
                        CameraData.getInstance().hydrationCancelProperty().setValue(true);
                        sendKeyEvent(116);
                    }

                    if(CameraData.getInstance().isPreviewVisible()) {
                        sendKeyEvent(116);
                    }

                    // Allow closes this client's socket, clears the camera, stores DISCONNECTED
                    // and tells the screen listener directly. Deny closes the previous socket and
                    // suppresses the next CLEAN_BLOCK_MODE message.
                    Utils.showYesNoDialog(SharedData.getInstance().getResourceBundle().getString("OtherDeviceConnectTryMessage")
                            , SharedData.getInstance().getResourceBundle().getString("Allow")
                            , SharedData.getInstance().getResourceBundle().getString("Deny")
                            , new OnYesNoClickListener() {

                                @Override
                                public void onYesClicked() {

                                    CameraData.getInstance().getCameraInstance().disconnectCurrentSocket(); // disconnect socket
                                    CameraData.getInstance().getCameraInstance().clear();
                                    CameraData.getInstance().setConnectState(CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED);
                                    disableWifiBtn(true);

                                    ACameraListener listener = CameraData.getInstance().getCameraListener();
                                    if (listener != null) {
                                        listener.onConnection(CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED);
                                    }
                                }

                                @Override
                                public void onNoClicked() {


                                    CameraData.getInstance().getCameraInstance().disconnectPrevSocket(); // disconnect socket
                                    disableShowDialog = true;


                                }
                            });

                } else if(c == CONNECTION_STATE.CONNECTION_STATE_CLEAN_BLOCK_MODE) {

                    // The cancelled message appears only after a request from another device that
                    // this client did not deny. The flag is cleared in either case.
                    if (CameraData.getInstance().getPrevConnectionState() == CONNECTION_STATE.CONNECTION_STATE_CONNECTION_REQ_FROM_OTHER_DEVICE && !disableShowDialog) {
                        Utils.showMessageDialog(
                                SharedData.getInstance().getResourceBundle().getString("ConnectByOtherDeviceCancel"));

                    }
                    disableShowDialog = false;
                }


                // After the state-specific handling, every state is forwarded to the current
                // screen listener, including states that have no branch above. Its return value
                // becomes this callback's result.
                ACameraListener listener = CameraData.getInstance().getCameraListener();
                if(listener == null) {
                    return false;
                }

                return listener.onConnection(c);

            }

            @Override
            public boolean onDisconnection() {
                Log.e(TAG, "onDisconnection");
                return false;
            }

            @Override
            public boolean onPreview(byte[] bytes) {
                // Preview frames pass through unchanged. With no screen listener they are dropped
                // and false is returned.
                ACameraListener listener = CameraData.getInstance().getCameraListener();
                if(listener == null) {
                    return false;
                }

                return listener.onPreview(bytes);

            }

            @Override
            public boolean onShot(byte[] bytes) {
                ACameraListener listener = CameraData.getInstance().getCameraListener();
                if(listener == null) {
                    return false;
                }

                // The shutter sound plays only when a screen listener exists to receive the shot.
                Utils.playSound("shutter.wav");
                return listener.onShot(bytes);
            }

            @Override
            public boolean onMoisture(int value) {
                Log.e(TAG, "onMoisture");

                ACameraListener listener = CameraData.getInstance().getCameraListener();
                if(listener == null) {
                    return false;
                }

                return listener.onMoisture(value);
            }

            @Override
            public boolean onIdle(int value) {
                Log.e(TAG, "onIdle");
                ACameraListener listener = CameraData.getInstance().getCameraListener();
                if(listener == null) {
                    return false;
                }
                return listener.onIdle(value);
            }

            @Override
            public boolean onPreviewReady() {
                Log.e(TAG, "onPreviewReady");
                ACameraListener listener = CameraData.getInstance().getCameraListener();
                if(listener == null) {
                    return false;
                }
                return listener.onPreviewReady();
            }

            @Override
            public void onApScanComplete() {
                ACameraListener listener = CameraData.getInstance().getCameraListener();
                if(listener != null) {
                    listener.onApScanComplete();
                }
            }

            @Override
            public void onBatteryStatusChanged(int level, int isCharge) {
                Log.e(TAG, "onBatteryStatusChanged level:" + level + " ,isCharge:" + isCharge);

                // Battery updates do not reach the screen listener. They only redraw the battery
                // and charge labels of the main stage.
                refreshBatteyLabel(level, isCharge);
            }

            @Override
            public void onGetApInfo(String ssid, String macAddress) {

                ACameraListener listener = CameraData.getInstance().getCameraListener();
                if(listener != null) {
                    listener.onGetApInfo(ssid, macAddress);
                }
            }

            @Override
            public void onGetApInfoError() {
                ACameraListener listener = CameraData.getInstance().getCameraListener();
                if(listener != null) {
                    listener.onGetApInfoError();
                }
            }

            @Override
            public void onGetPowerOffInterval(int interval) {
                ACameraListener listener = CameraData.getInstance().getCameraListener();
                if(listener != null) {
                    listener.onGetPowerOffInterval(interval);
                }
            }

            // Allows one retry per failure. The first null or invalid reply sets the flag and asks
            // again; the second clears it and falls back to a substitute serial.
            private boolean getSerialRetry = false;
            @Override
            public void onGetSerialNumber(String serialNumber) {
                Log.e(TAG, "onGetSerialNumber:" + serialNumber);

                boolean isManual = false;


                boolean isInvalid = false;
                // The invalid_index marker is matched case-insensitively and is treated the same
                // as a null reply.
                if(serialNumber != null && serialNumber.equalsIgnoreCase("invalid_index")) {
                    isInvalid = true;
                }

                if(serialNumber == null || isInvalid) {
                    if(!getSerialRetry) {
                        getSerialRetry = true;

                        CameraData.getInstance().getCameraInstance().getSerialNumber();
                        return;
                    } else {
                        getSerialRetry = false;

                        // After two bad replies the serial comes from
                        // SerialUtil.getManualStatusKey, or from the fixed fifteen-character
                        // string when that returns null. isManual then marks the SerialInfo
                        // created below.
                        String key = SerialUtil.getManualStatusKey();
                        Log.e(TAG, "key:" + key);
                        if(key == null) {
                            serialNumber = "000000000000000";
                        } else {
                            serialNumber = key;
                        }
                        isManual = true;
                    }
                }

                // The list is read before any branch runs, so the membership test below sees the
                // stored serials as they were before a new entry is appended.
                ArrayList<SerialInfo> serialList = SerialUtil.getSerialInfos();


                // Any serial shorter than 15 characters is replaced by the fixed fifteen-character
                // string; for example, a 12-character reply is discarded. This also keeps
                // charAt(3) below in range.
                if(serialNumber.length() < 15) {
                    serialNumber = "000000000000000";
                }

                // unsuitable device: cancel
                if(!SerialUtil.isAmwayDevice(serialNumber)) {
                    // A serial that fails the device check flags the connection unsuitable, so
                    // onKey then ignores device keys. The menu returns to HOME, Wi-Fi is disabled
                    // and the inactive theme is applied. Nothing is saved and the screen listener
                    // is not told.
                    Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("InsuitableDevice"));
                    SharedData.getInstance().setConnectInsuitableDevice(true);
                    mainMenuController.setCurrentMode(MainMenuLayoutController.CurrentMode.HOME);
                    mainMenuController.refreshBtns();
                    disableWifiBtn(true);

                    Platform.runLater(() -> {
                        applyInactiveMode();
                    });

                    return;
                }

                // check invalid serial and notify

                if(!SerialUtil.isValidSerial(serialNumber)) {
                    // An invalid serial also flags the connection and applies the inactive theme,
                    // but leaves the current menu and the Wi-Fi button as they are.
                    Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("InvalidSerialCode"));
                    SharedData.getInstance().setConnectInsuitableDevice(true);
                    Platform.runLater(() -> {
                        applyInactiveMode();
                    });

                    return;
                }

                // Only a serial that passed both checks is saved here. onKey reads this setting to
                // gate device keys.
                SettingUtil.setSettingData("setting_last_connected_serial", serialNumber);

                ACameraListener listener = CameraData.getInstance().getCameraListener();
                if(listener != null) {
                    listener.onGetSerialNumber(serialNumber);
                }

                // set connected flag
                SharedData.getInstance().setConnectInsuitableDevice(false);



                // The fourth character is passed to showChangeModePopup as the lens code. It is
                // always present because short serials were replaced above.
                char currentLensCode = serialNumber.charAt(3);


                // check serial is in serial list
                if(SerialUtil.isExistKey(serialList, serialNumber)) {
                    // For a known serial the buttons are refreshed. The theme switches to active
                    // only when SerialUtil reports the last serial as authenticated; otherwise the
                    // current sheet stays.
                    mainMenuController.refreshBtns();
                    // if last serial is authed, apply active mode
                    if(SerialUtil.isLastSerialAuthed()) {
                        Platform.runLater(() -> {
                            applyActiveMode();
                        });
                    }
                } else {
                    // An unknown serial is stored as unauthenticated, with the isManual flag from
                    // the fallback above and three empty string fields. The registration popup
                    // then shows, and the inactive theme applies.
                    SerialUtil.appendSerialInfo(new SerialInfo(serialNumber, false, isManual, "", "", ""));
                    mainMenuController.refreshBtns();
                    showChangeModePopup(currentLensCode);

                    // insert new serial
                    Platform.runLater(() -> {
                        applyInactiveMode();
                    });


                }
            }

            @Override
            public void onGetVersion(String version) {
                // The version reply is not stored. Its arrival is the trigger for requesting the
                // serial number, which continues the chain started in the WIFI branch.
                CameraData.getInstance().getCameraInstance().getSerialNumber();
            }

            @Override
            public void onGetThicknessRatio(String mode, String ratio) {
                Log.e(TAG, "onGetThicknessRatio:" + mode + " ,ratio:" + ratio);
            }
        };

        // set root listener
        CameraData.getInstance().setCameraListenerRoot(rootInstance);
        // Both registrations are needed. The camera delivers callbacks to this listener, and
        // CameraData keeps it as the root, separate from the per-screen listener returned by
        // getCameraListener.
        CameraData.getInstance().getCameraInstance().setCameraListener(rootInstance);
    }

    /**
     * Set by startMainPage when the main FXML loads. The camera callbacks and refreshActiveMode
     * use it without a null check.
     */
    private MainMenuLayoutController mainMenuController = null;

    private void refreshActiveMode() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // The check for an already installed inactive sheet decides whether the menu is
                // forced to HOME. Only a change from active to inactive moves the user, so
                // repeated refreshes while inactive keep the current menu.
                boolean isAlreadyInactive = SharedData.getInstance().getMainMenuScene().getStylesheets().contains(inactiveThemeUrl);

                if(SerialUtil.isInactiveMode()) {
                    applyInactiveMode();
                    if (!isAlreadyInactive) {
                        mainMenuController.changeMode(MainMenuLayoutController.CurrentMode.HOME);
                        mainMenuController.setCurrentMode(MainMenuLayoutController.CurrentMode.HOME);
                    }
                    mainMenuController.refreshBtns();
                } else {
                    applyActiveMode();
                }
            }
        });
    }

    private void applyInactiveMode() {
        // Clearing first leaves exactly one sheet on the scene, which the contains test in
        // refreshActiveMode relies on. Each caller in this class runs it inside Platform.runLater.
        SharedData.getInstance().getMainMenuScene().getStylesheets().clear();
        SharedData.getInstance().getMainMenuScene().getStylesheets().add(inactiveThemeUrl);
    }

    private void applyActiveMode() {
        // Active mode installs the theme sheet of the current diagnosis type.
        SharedData.getInstance().getMainMenuScene().getStylesheets().clear();
        // Every diagnosis type other than SKIN_TYPE, including both hair types, gets the hair
        // sheet.
        if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
            SharedData.getInstance().getMainMenuScene().getStylesheets().add(skinThemeUrl);
        } else {
            SharedData.getInstance().getMainMenuScene().getStylesheets().add(hairThemeUrl);
        }
    }



    private void showChangeModePopup(char lensCode) {

        ResourceBundle rb = SharedData.getInstance().getResourceBundle();

        SerialUtil.getLensType(lensCode);

        String message = null;

        // The popup text is two bundle strings joined by a newline, the same for every lens code.
        message = rb.getString("DeviceConnectMessageAmway") + "\n" + rb.getString("DeviceRegistDescriptionAmway");


        // skin diagnosis
        SharedData.getInstance().setCurrentDiagType(SharedData.SKIN_TYPE);
        // Connecting a new serial switches to skin diagnosis and writes skin to
        // LAST_DIAG_TYPE_FILE, which startMainPage reads on the next start.
        Utils.writeFileString(Define.LAST_DIAG_TYPE_FILE, "skin", false);
        // Closing the OK dialog switches the main menu to SETTING and closes any open popups.
        Utils.showOkDialog(message, new OnCloseListener() {

            @Override
            public void onClosed() {
                mainMenuController.changeMode(MainMenuLayoutController.CurrentMode.SETTING);
                mainMenuController.setCurrentMode(MainMenuLayoutController.CurrentMode.SETTING);
                closePopupWindows();
            }
        });

    }

    /**
     * Fetches white_cal.jpg from the camera's HTTP host, writes it to savePath, then rewrites the
     * same file resized with imgscalr to a 640 by 480 target. It returns false on any exception,
     * and true on success or when interrupted during the copy.
     */
    private class WhitecalDownloadTask extends Task<Boolean> {
        private int TIMEOUT = 2000;
        private String savePath;

        private WhitecalDownloadTask(String savePath) {
            this.savePath = savePath;
            File f = new File(savePath);
            // The earlier file is removed at construction, on the thread that creates the task, so
            // it is gone even if the download later fails.
            if(f.exists()) {
                f.delete();
            }

            Log.e(TAG, "WhitecalDownloadTask run");

        }

        @Override
        protected Boolean call() throws Exception {

            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection con = null;
            try {
                URL url = new URL("http://" + LiteCamera.DEVICE_HOST + "/white_cal.jpg");
                con = (HttpURLConnection) url.openConnection();
                // Connect and read both use the 2000 ms timeout, so a stalled connect or any
                // single stalled read fails the task after two seconds.
                con.setReadTimeout(TIMEOUT);
                con.setConnectTimeout(TIMEOUT);
                con.setDoInput(true);
                con.setDoOutput(true);
                con.connect();

                // The content length is only logged.
                int lenghtOfFile = con.getContentLength();
                Log.e(TAG, "lengthFile:" + lenghtOfFile);

                input = new BufferedInputStream(con.getInputStream());
                output = new FileOutputStream(savePath);

                byte data[] = new byte[1024];
                int count;

                // Copies in 1024-byte chunks until read returns -1. The per-chunk interrupt check
                // returns true early, which leaves a partial file and skips the resize.
                while ((count = input.read(data)) != -1) {

                    if (Thread.currentThread().isInterrupted()) {
                        input.close();
                        return true;
                    }


                    output.write(data, 0, count);
                }


                if (output != null) {
                    // The bytes are flushed to disk before ImageIO reads the file back. output
                    // stays open here and is closed in finally.
                    output.flush();
                }

                // The downloaded JPEG is decoded, resized and written over the same path. If
                // decoding, resizing or writing throws, the catch below returns false.
                BufferedImage image = ImageIO.read(new File(savePath));
                BufferedImage resizeImage = Scalr.resize(image, 640, 480);

                ImageIO.write(resizeImage, "jpg", new File(savePath));

                if(image != null) {
                    image.flush();
                }

                if(resizeImage != null) {
                    resizeImage.flush();
                }


            } catch (Exception e) {

                e.printStackTrace();
                return false;
            } finally {
                // The closes and disconnect in finally run on all three exits: the interrupt
                // return, the catch and normal completion.
                try {
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (con != null) {
                    con.disconnect();
                }

            }

            return true;
        }
    }


    /**
     * Shutdown cleanup that main calls after launch returns. It closes the multipart JPEG stream's
     * connection, stops a visible preview, then clears the camera if one was created.
     */
    private static void disconnectCamera() {
        LiteCamera camera = CameraData.getInstance().getCameraInstance();
        MultipartJpegInputStream.closeConnection();

        if(CameraData.getInstance().isPreviewVisible()) {
            CameraData.getInstance().stopPreview();
        }

        if (camera != null) {
            camera.clear();
        }
    }

    /**
     * Posts to the FX thread. The button is found by the wifiBtn id in the main stage's scene and
     * skipped if absent. Disabling also redraws the battery as disconnected with the charge icon
     * hidden.
     */
    private void disableWifiBtn(boolean isDisable) {

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Label wifiBtn = (Label)SharedData.getInstance().getStage().getScene().lookup("#wifiBtn");
                if(wifiBtn != null) {
                    wifiBtn.disableProperty().setValue(isDisable);
                }

                if(isDisable) {
                    // -1: battery disconnected
                    refreshBatteyLabel(-1, 1);
                }
            }
        });
    }

    private void refreshBatteyLabel(int level, int charge) {
        // In wizard mode battery updates are ignored completely.
        if (SharedData.getInstance().getAppMode() == SharedData.AppMode.WIZARD) {
            return;
        }

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
            Label batteryImage = (Label) SharedData.getInstance().getStage().getScene().lookup("#batteryImage");
            Label chargeImage = (Label) SharedData.getInstance().getStage().getScene().lookup("#chargeImage");

            // Style classes are cleared and the blink timeline is stopped on every update. Only
            // the new level's class remains, and blinking ends once the level rises above 1.
            batteryImage.getStyleClass().clear();

            if(lowBatteryTimeLine != null) {
                lowBatteryTimeLine.stop();
            }

            // Levels 0 and 1 show the red empty style and start the one-second blink. Levels 2 to
            // 5 map to battery-level-1 through battery-level-4, so level 3 gives battery-level-2,
            // and -1 shows disconnected. Any other value leaves the label with no style class.
            switch (level) {
                case 0:
                case 1:
                    batteryImage.getStyleClass().add("battery-level-zero-red");
                    if (lowBatteryTimeLine != null) {
                        lowBatteryTimeLine.stop();
                        lowBatteryTimeLine.setCycleCount(Integer.MAX_VALUE);
                        lowBatteryTimeLine.play();
                    }
                    break;
                case 2:
                    batteryImage.getStyleClass().add("battery-level-1");
                    break;
                case 3:
                    batteryImage.getStyleClass().add("battery-level-2");
                    break;
                case 4:
                    batteryImage.getStyleClass().add("battery-level-3");
                    break;
                case 5:
                    batteryImage.getStyleClass().add("battery-level-4");
                    break;
                case -1:
                    batteryImage.getStyleClass().add("battery-disconnect");
                    break;
            }

            // A charge value of 1 hides the charge icon, and any other value shows it.
            if (charge == 1) {
                chargeImage.visibleProperty().setValue(false);
            } else {
                chargeImage.visibleProperty().setValue(true);
            }
            }});
    }

    /**
     * One key frame at 1000 ms swaps the label between battery-level-zero-red and
     * battery-level-zero. With the cycle count of Integer.MAX_VALUE set in refreshBatteyLabel, it
     * toggles once a second until the next refresh stops it.
     */
    Timeline lowBatteryTimeLine = new Timeline(
            new KeyFrame(Duration.millis(1000), new EventHandler<ActionEvent>() {

                @Override
                public void handle(ActionEvent event) {
                    Label batteryImage = (Label) SharedData.getInstance().getStage().getScene().lookup("#batteryImage");

                    boolean isRed = batteryImage.getStyleClass().contains("battery-level-zero-red");
                    batteryImage.getStyleClass().clear();

                    if (isRed) {
                        batteryImage.getStyleClass().add("battery-level-zero");
                    } else {
                        batteryImage.getStyleClass().add("battery-level-zero-red");
                    }
                }
            })
    );





    /**
     * Builds and shows the main window, then starts device work, and the order of the steps
     * matters. The diagnosis type is restored before the scene picks its theme. The stage is shown
     * before border sizes are measured. prepareRunning runs last because the camera callbacks need
     * mainMenuController and the stored main scene.
     */
    private void startMainPage(final Stage stage) throws Exception {

        System.setProperty("glass.accessible.force", Boolean.FALSE.toString());


        // set start with timeout

        timeoutWorker.setCycleCount(Timeline.INDEFINITE);
        // The static memory timeline repeats without end. Its single frame fires every 60 seconds,
        // and main stops it after launch returns.
        timeoutWorker.play();

        // set current diag type
        String diagType = Utils.readFileAsString(Define.LAST_DIAG_TYPE_FILE);
        // A missing file counts as skin. An unrecognised string leaves whatever type SharedData
        // already held.
        if(diagType == null) {
            diagType = "skin";
        }

        if(diagType.equals("skin")) {
            SharedData.getInstance().setCurrentDiagType(SharedData.SKIN_TYPE);
        } else if(diagType.equals("hair2")) {
            SharedData.getInstance().setCurrentDiagType(SharedData.HAIR2_TYPE);
        } else if(diagType.equals("hair3")) {
            SharedData.getInstance().setCurrentDiagType(SharedData.HAIR3_TYPE);
        }

        SharedData.getInstance().setStage(stage);
        stage.setTitle(Define.getInstance().getDisplayAppName());

        InputStream stream = null;
        // set icon
        if(SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
            // The icon follows the app mode, which main sets before launch.
            stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_skin-s.png");
        } else {
            stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_wizard.png");
        }

        stage.getIcons().add(new Image(stream));
        if(stream != null) {
            stream.close();
        }


        // delete temp dir
        Utils.deleteDir(Define.TEMP_DIR, false);

        // Leftover temp files and any installer left by an earlier update download are removed on
        // every start.
        File installFile = new File(Define.getInstance().getInstallFilePath());
        if (installFile.exists()) {
            installFile.delete();
        }

        // load locale first
        loadLocale();

        Region root = null;
        try {
            // The FXML is loaded with the resource bundle after loadLocale has run. Its controller
            // is kept in the field and also stored in SharedData.
            FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/main_menu_layout3.fxml"),
                    SharedData.getInstance().getResourceBundle());
            root = (Region)loader.load();

            mainMenuController = (MainMenuLayoutController)loader.getController();

            SharedData.getInstance().setMainMenuController(mainMenuController);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Scene scene = new Scene(root);

        scene.getStylesheets().clear();

        System.out.println("Antialias:" + scene.getAntiAliasing());


        // set theme
        SerialUtil.getSerialInfos();

        // The theme sheet for the diagnosis type goes in first. With USE_CRM a second sheet
        // follows: the inactive sheet when SerialUtil reports inactive mode, otherwise the same
        // theme sheet.
        if(SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
            scene.getStylesheets().add(skinThemeUrl);
        } else {
            scene.getStylesheets().add(hairThemeUrl);
        }

        if(BuildOptions.USE_CRM) {
            if (SerialUtil.isInactiveMode()) {
                scene.getStylesheets().add(inactiveThemeUrl);
            } else {
                if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
                    scene.getStylesheets().add(skinThemeUrl);
                } else {
                    scene.getStylesheets().add(hairThemeUrl);
                }
            }
        }


        // The scene is stored in SharedData before prepareRunning, since the theme helpers and the
        // key handler setup reach it there.
        SharedData.getInstance().setMainMenuScene(scene);



        stage.initStyle(StageStyle.DECORATED);
        scene.setFill(Color.TRANSPARENT);
        setMinimumSize(stage);

        stage.setScene(scene);

        stage.show();

        // Decoration sizes are only known once the stage is shown. Stage size minus scene size
        // gives the border width and height that setStageSettingSize adds to the requested client
        // size.
        int width = (int) (stage.getWidth() - scene.getWidth());
        int height = (int)(stage.getHeight() - scene.getHeight());
        // set screen size related to setting
        setStageSettingSize(stage, width, height);

        mainMenuController.initView();

        prepareRunning();
    }



    /**
     * Connects the camera and shows the waiting popup while RobotLoadingTask runs. It then
     * installs keyEventHandler on the main scene for both pressed and released events; the handler
     * consumes presses and acts on releases.
     */
    private void prepareRunning() {
        connectCamera();
        Task task = new RobotLoadingTask();
        task.stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState) {
                if (newState == Worker.State.SUCCEEDED) {
                    // On success the popup closes and the optional update checks begin. A failed
                    // or cancelled loading task leaves the popup open.
                    hideProgressDialog();

                    // Auto-update and the product check run only after the loading task succeeds.
                    // Both settings default to on.
                    boolean isOn = Utils.getSettingBooleanData("setting_auto_update", true);
                    if(isOn) {
                        runAutoUpdate();
                    }
                    if (Utils.getSettingBooleanData("setting_recommend_auto_download", true)) {
                        runProductUpdateCheck();
                    }
                }
            }
        });

        // showProgressDialog only posts to the FX thread, and the task's state changes are
        // delivered there afterwards. The popup is therefore created before the SUCCEEDED handler
        // tries to close it.
        showProgressDialog();
        new Thread(task).start();

        // register event handler for scene root.
        Scene scene = SharedData.getInstance().getMainMenuScene();
        scene.setOnKeyPressed(keyEventHandler);
        scene.setOnKeyReleased(keyEventHandler);
    }

    private void loadLocale() {
        // Runs after start's own locale check and sets zh_HK whatever setting_language holds.
        Locale.setDefault(new Locale("zh", "HK"));
        Log.e(TAG, "Locale:" + Locale.getDefault());
    }

    // check serial number and update product files

    private void runProductUpdateCheck() {
        // Only a SUCCEEDED internet check that returns true leads on to getProductUpdateList. No
        // connection, a failure or a cancellation ends the product check without a message.
        Log.e(TAG, "runNetworkCheck");

        Task<Boolean> task = new UpdateUtil.InternetConnectCheckTask();

        task.stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState) {
                if (newState == Worker.State.SUCCEEDED) {

                    // get internet connect
                    boolean isInternetConnect = task.getValue();

                    if (!isInternetConnect) {
                        return;
                    }

                    getProductUpdateList();
                }
            }
        });


        Thread t = new Thread(task);
        t.start();
    }

    /**
     * Filled by the runCheckUpdate listeners, then read by ProductDownloadTask on its worker
     * thread after the user confirms. Its size is the target that productDownloadCount must reach.
     */
    private ArrayList<String> needUpdateProductSerialList = new ArrayList<>();
    /**
     * ProductDownloadTask increments this after each successful unzip. The listener in
     * getProductUpdateList closes the progress dialog when the count equals the number of queued
     * serials.
     */
    private final IntegerProperty productDownloadCount = new SimpleIntegerProperty();

    public int getProductDownloadCount() {
        return productDownloadCount.get();
    }

    public void setProductDownloadCount(int value) {
        productDownloadCount.set(value);
    }

    public IntegerProperty productDownloadCountProperty() {
        return productDownloadCount;
    }

    private void getProductUpdateList() {

        // The serial list is copied and its size taken once. That size is the number of finished
        // checks the counter must reach.
        ArrayList<SerialInfo> tempList = SerialUtil.getSerialInfos();
        ArrayList<SerialInfo> infoList = new ArrayList<>();
        for(SerialInfo info : tempList) {
            infoList.add(info);
        }

        int checkSize = infoList.size();
        Log.i(TAG, "infoList:" + checkSize);

        // The listener is attached before any check starts, so no increment is missed, and it acts
        // only when the counter equals checkSize. With three serials the counter goes 0, 1, 2, 3,
        // and only the change to 3 opens the question. With no serials no check runs and the
        // listener never fires.
        updateProductCheckingSize.addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

                if (newValue.intValue() == checkSize) {
                    Log.i(TAG, "needUpdateProductSerialList.size():" + needUpdateProductSerialList.size());
                    // check need update
                    if (needUpdateProductSerialList.size() > 0) {

                        // If another dialog is showing, the update question is dropped for this
                        // run.
                        if (Utils.isDialogShowing()) {
                            return;
                        }

                        Utils.showYesNoDialog("", SharedData.getInstance().getResourceBundle().getString("OK"), SharedData.getInstance().getResourceBundle().getString("Cancel"), new OnYesNoClickListener() {
                            @Override
                            public void onYesClicked() {

                                // start download
                                Thread downloadThread = getProductDownloadTask();
                                // The download thread is handed to the cancel dialog before it
                                // starts. The completion listener compares productDownloadCount
                                // with the queued count, so when every queued package unpacks, the
                                // dialog closes and UpdateComplete is shown.
                                Utils.showProgressCancelDialog(downloadThread, "");
                                if (downloadThread != null) {
                                    downloadThread.start();
                                }

                                productDownloadCount.addListener(new ChangeListener<Number>() {
                                    @Override
                                    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                                        if (newValue.intValue() == needUpdateProductSerialList.size()) {
                                            Utils.hideProgressDialog();
                                            Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("UpdateComplete"));
                                        }
                                    }
                                });

                            }

                            @Override
                            public void onNoClicked() {
                            }
                        });


                    }

                }
            }
        });


        // One AuthTask thread starts per serial. They finish in any order, and each advances the
        // shared counter exactly once.
        for (SerialInfo info : infoList) {
            runCheckUpdate(info);
        }


    }

    /**
     * Wraps a new ProductDownloadTask in a thread and returns it unstarted, so the caller can hand
     * it to the cancel dialog first.
     */
    private Thread getProductDownloadTask() {

        Task task = new ProductDownloadTask();

        task.stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState) {
                Log.e(TAG,"ProductDownloadTask:" + newState);

                // A failure dialog appears when the task completed but returned false, meaning it
                // was interrupted, or when fewer serials were unpacked than were queued.
                if (newState == Worker.State.SUCCEEDED && !(Boolean) task.getValue()) {
                    Utils.showMessageDialog("");
                } else if (newState == Worker.State.SUCCEEDED && productDownloadCount.get() < needUpdateProductSerialList.size()) {
                    Utils.hideProgressDialog();
                    Utils.showMessageDialog("");
                }
            }
        });

        return new Thread(task);
    }

    /**
     * Downloads and unpacks one product package per queued serial, in list order. Per-serial
     * failures are printed and skipped, so the loop continues and still returns true. An interrupt
     * returns false, either at the top of a round or right after a download.
     */
    private class ProductDownloadTask extends Task<Boolean> {

        @Override
        protected Boolean call() throws Exception {
            Thread t = null;
            for (int i = 0; i < needUpdateProductSerialList.size(); i++) {
                // download each zip file
                if (Thread.currentThread().isInterrupted()) {
                    Utils.hideProgressDialog();
                    return false;
                }


                // The server answer is JSON whose Result object must have isSuccess equal to 01,
                // compared case-insensitively, before downloadUrl is used. A null answer skips the
                // serial.
                String result = NetworkUtil.getDownloadUrl(needUpdateProductSerialList.get(i));
                if (result != null) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        JSONObject resultObj = JsonUtil.getJSONObject(obj, "Result");
                        String isSuccess = JsonUtil.getString(resultObj, "isSuccess");
                        if (isSuccess.equalsIgnoreCase("01")) {
                            String downloadUrl = JsonUtil.getString(resultObj, "downloadUrl");
                            Log.e(TAG, "downloadUrl:" + downloadUrl);
                            SerialUtil.runDownload(downloadUrl, needUpdateProductSerialList.get(i));
                            // Each serial has its own folder under the product directory, which
                            // holds Product.zip and its unpacked contents.
                            String zipFilePath = Define.getInstance().getProductDirPath() + needUpdateProductSerialList.get(i) + File.separator + "Product.zip";
                            String zipDirPath = Define.getInstance().getProductDirPath() + needUpdateProductSerialList.get(i);

                            if (!Thread.currentThread().isInterrupted()) {

                                // set download version
                                int tokenIndex = downloadUrl.lastIndexOf("/");
                                // The version is the text after the last slash of downloadUrl; for
                                // example, a URL ending in /pkg/17.zip gives 17.zip. A URL with no
                                // slash, or with a slash only at index 0, leaves it empty.
                                String downloadVersion = "";
                                if (tokenIndex > 0) {
                                    downloadVersion = downloadUrl.substring(tokenIndex + 1);
                                }
                                // do unzip
                                try {
                                    // The serial's folder is cleared first, with the archive name
                                    // also passed to deleteDir, and the archive is then unpacked
                                    // into it. The version and counter change only if both steps
                                    // finish without throwing.
                                    Utils.deleteDir(zipDirPath, false, "Product.zip");
                                    Utils.unzip(new File(zipFilePath), new File(zipDirPath));

                                    SerialUtil.setDownloadVersion(needUpdateProductSerialList.get(i), downloadVersion);

                                    // Each increment notifies the completion listener
                                    // synchronously on this worker thread.
                                    productDownloadCount.setValue(productDownloadCount.getValue() + 1);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }


                            } else {
                                return false;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return true;
        }
    }

    /**
     * Counts finished auth checks. Each serial adds exactly one, whether its check succeeds,
     * returns no data, fails or is cancelled.
     */
    private final IntegerProperty updateProductCheckingSize = new SimpleIntegerProperty();
    private final IntegerProperty productDownloadingCount = new SimpleIntegerProperty();

    public int getProductDownloadingCount() {
        return productDownloadingCount.get();
    }

    public void setProductDownloadingCount(int value) {
        productDownloadingCount.set(value);
    }

    public IntegerProperty productDownloadingCountProperty() {
        return productDownloadingCount;
    }

    public int getCheckingSize() {
        return updateProductCheckingSize.get();
    }

    public void setCheckingSize(int value) {
        updateProductCheckingSize.set(value);
    }

    public IntegerProperty checkingSizeProperty() {
        return updateProductCheckingSize;
    }


    // check product zip file update

    private void runCheckUpdate(SerialInfo serialInfo) {
        // Runs SerialUtil.AuthTask for one serial. If the server reports a product version
        // different from the stored one and the serial is authenticated, the serial is queued for
        // download.
        Log.e(TAG, "runCheckUpdate:" + serialInfo.getSerialNumber());

        SharedData.getInstance().getResourceBundle();
        String lastConnectSerial = (String) SettingUtil.getSettingData("setting_last_connected_serial", "");


        SerialUtil.AuthTask authTask = new SerialUtil.AuthTask(serialInfo.getSerialNumber());

        authTask.stateProperty().addListener(new ChangeListener < Worker.State > () {
            @Override
            public void changed(ObservableValue< ? extends Worker.State > observable, Worker.State oldValue, Worker.State newValue) {

                Log.e(TAG, "AuthTask:" + newValue );
                if (newValue == Worker.State.SUCCEEDED) {

                    String result = (String)authTask.getValue();
                    // Each early return increments the counter first and skips the increment at
                    // the bottom, so the check is counted once.
                    if(result == null) {
                        updateProductCheckingSize.setValue(updateProductCheckingSize.getValue() + 1);
                        return;
                    }


                    try {
                        JSONObject obj = new JSONObject(result);
                        JSONObject resultObj = JsonUtil.getJSONObject(obj, "Result");

                        String isSuccess = JsonUtil.getString(resultObj, "isSuccess");
                        // A null version field also counts as done without queuing the serial.
                        if(resultObj.isNull("version")) {
                            updateProductCheckingSize.setValue(updateProductCheckingSize.getValue() + 1);
                            return;
                        }

                        int version = JsonUtil.getInteger(resultObj, "version");

                        // Versions are compared as strings. A server version of 12 matches a
                        // stored 12; a stored 11 or an empty stored version differs, which queues
                        // the serial and names its zip as the serial plus .zip.
                        if(isSuccess.equalsIgnoreCase("01")) {
                            // compare product version.
                            if(!String.valueOf(version).equalsIgnoreCase(serialInfo.getProductVersion())) {
                                // add serial number to list; dialog shows when all requests finished.

                                if(serialInfo.getIsAuth()) {
                                    needUpdateProductSerialList.add(serialInfo.getSerialNumber());
                                    SerialUtil.setZipName(serialInfo.getSerialNumber(), serialInfo.getSerialNumber() + ".zip");
                                    // When no version is stored yet, the serial's product folder
                                    // is deleted before any download.
                                    if(TextUtils.isEmpty(serialInfo.getProductVersion())) {
                                        String zipDirPath = Define.getInstance().getProductDirPath() + serialInfo.getSerialNumber();
                                        Utils.deleteDir(zipDirPath, true);
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // A parse error is only printed. The SUCCEEDED state still reaches the
                        // increment below.
                        ex.printStackTrace();
                    }

                }
                // Every terminal state counts, so a failed or cancelled auth request still lets
                // the counter reach checkSize.
                if(newValue == Worker.State.SUCCEEDED || newValue == Worker.State.FAILED || newValue == Worker.State.CANCELLED) {
                    updateProductCheckingSize.setValue(updateProductCheckingSize.getValue() + 1);
                }

            }
        });

        new Thread(authTask).start();
    }





    //***********************************
    // App Auto Update
    //***********************************

    private void runAutoUpdate() {
        // Chains two tasks: the internet check, then VersionCheckTask. Only a remote version
        // greater than Define's version code opens the update question; for example, 105 against a
        // local 104 prompts, while equal or lower does nothing.
        Task<Boolean> task = new UpdateUtil.InternetConnectCheckTask();

        task.stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState) {
                if (newState == Worker.State.SUCCEEDED) {

                    // get internet connect
                    boolean isInternetConnect = task.getValue();

                    if (!isInternetConnect) {


                        return;
                    }

                    UpdateUtil.VersionCheckTask versionCheckTask = new UpdateUtil.VersionCheckTask();
                    versionCheckTask.stateProperty().addListener(new ChangeListener<Worker.State>() {
                        @Override
                        public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
                            if(newValue == Worker.State.SUCCEEDED) {
                                String versionCode = versionCheckTask.getValue();
                                int version = UpdateUtil.parseVersion(versionCode);

                                if(version > Define.getInstance().getVersionCode()) {
                                    showQuestionDialog();
                                }
                            }
                        }
                    });

                    new Thread(versionCheckTask).start();
                }
            }
        });

        new Thread(task).start();
    }

    /**
     * OK starts UpdateUtil.DownloadTask on a new thread after runAppDownload has posted the
     * progress popup for it. Cancel does nothing.
     */
    private void showQuestionDialog() {
        Utils.showYesNoDialog(SharedData.getInstance().getResourceBundle().getString("ProgressUpdate"), SharedData.getInstance().getResourceBundle().getString("OK"), SharedData.getInstance().getResourceBundle().getString("Cancel"), new OnYesNoClickListener() {
            @Override
            public void onYesClicked() {

                UpdateUtil.DownloadTask downloadTask = new UpdateUtil.DownloadTask();
                Thread t = new Thread(downloadTask);
                runAppDownload(t, downloadTask);

                // The thread starts right after the popup is posted. The popup binds to the task's
                // properties when it runs, and a binding takes the current value at once, so
                // earlier progress still shows.
                t.start();
            }

            @Override
            public void onNoClicked() {

            }
        });
    }

    /**
     * Builds a modal, undecorated progress popup on the FX thread and centres it on the main
     * stage. It binds the bar and the second label to the task, runs the installer on completion
     * and deletes the installer file on cancel.
     */
    public void runAppDownload(Thread t, Task task) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/bar_progress_popup.fxml"), SharedData.getInstance().getResourceBundle());
                    Parent root = (Parent) loader.load();

                    BarProgressPopupController progressController = (BarProgressPopupController) loader.getController();

                    Stage progressDialogStage = new Stage();

                    progressDialogStage.setScene(new Scene(root));

                    progressDialogStage.setResizable(false);
                    progressDialogStage.initModality(Modality.APPLICATION_MODAL);
                    progressDialogStage.initStyle(StageStyle.UNDECORATED);
                    progressDialogStage.show();

                    // Centring needs the popup's own size, so it is shown first. With the main
                    // stage at x 100 and 1040 wide and a popup 400 wide, x is 100 + 520 - 200 =
                    // 420.
                    double xPos = SharedData.getInstance().getStage().getX() + (SharedData.getInstance().getStage().getWidth() / 2) - (progressDialogStage.getWidth() / 2);
                    double yPos = SharedData.getInstance().getStage().getY() + (SharedData.getInstance().getStage().getHeight() / 2) - (progressDialogStage.getHeight() / 2);

                    progressDialogStage.setX(xPos);
                    progressDialogStage.setY(yPos);

                    progressController.setThread(t);

                    progressController.setAutoClose(true);

                    progressController.setTitle(SharedData.getInstance().getResourceBundle().getString("Download"));

                    progressController.getProgressBar().progressProperty().bind(task.progressProperty());
                    progressController.getMessageLabel2().textProperty().bind(task.messageProperty());

                    progressController.setCompleteListener(new BarProgressPopupController.ProgressListener() {
                        @Override
                        public void onProgressComplete() {
                            UpdateUtil.excuteInstallFile();
                        }

                        @Override
                        public void onCancel() {
                            File installFile = new File(Define.getInstance().getInstallFilePath());
                            if(installFile.exists()) {
                                installFile.delete();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }




    // set window size related to display setting
    private void setStageSettingSize(Stage stage, int borderW, int borderH) {
        // Picks a client size from setting_screen_size (default 1024 by 768) and adds the measured
        // borders. Any index other than the three fixed sizes maximizes the stage instead.
        int requestWidth = 0;
        int requestHeight = 0;

        int screenSizeIndex = Utils.getSettingIntData("setting_screen_size", GeneralSettingLayoutController.SCREEN_SIZE_1024_768);

        // large size case.
        if(screenSizeIndex == GeneralSettingLayoutController.SCREEN_SIZE_1280_720) {
            requestWidth = 1280 + borderW;
            requestHeight = 720 + borderH;
        } else if(screenSizeIndex == GeneralSettingLayoutController.SCREEN_SIZE_1024_768) {   // medium
            requestWidth = 1024 + borderW;
            requestHeight = 768 + borderH;
        } else if(screenSizeIndex == GeneralSettingLayoutController.SCREEN_SIZE_640_480) {       // small
            requestWidth = 640 + borderW;
            requestHeight = 480 + borderH;
        } else {
            // max size case
            stage.setMaximized(true);
            return;
        }

        GraphicsDevice          gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        int                     width = gd.getDisplayMode().getWidth();
        int                     height= gd.getDisplayMode().getHeight();

        // The requested outer size must be strictly smaller than the default screen's display mode
        // in both directions; otherwise the window drops to 640 by 480 and that choice is saved.
        // With borders of 16 by 39, the 1024 by 768 setting asks for 1040 by 807; on a 1366 by 768
        // display the height test fails and the result is 656 by 519.
        if(width <= requestWidth || height <=requestHeight) {
            requestWidth = 640 + borderW;
            requestHeight = 480 + borderH;
            Utils.setSettingData("setting_screen_size", GeneralSettingLayoutController.SCREEN_SIZE_640_480);
        }

        stage.setWidth(requestWidth);
        stage.setHeight(requestHeight);
    }


    //***********************************
    // Entry Point
    //***********************************

    @Override
    public void start(Stage stage) throws Exception {

        // An empty setting_language gives zh_HK here. The console window, when enabled, opens
        // after the main window is built.
        String locale = Utils.getSettingStringData("setting_language");
        if (TextUtils.isEmpty(locale)) {
            Locale.setDefault(new Locale("zh", "HK"));
        }



        startMainPage(stage);

        if(BuildOptions.SHOW_LOG_WINDOW) {
            showConsoleWindow();
        }


    }

    /**
     * Loads splash.fxml with the resource bundle into the given stage and shows it.
     */
    private void showSplash(Stage initStage) throws IOException {
        Parent root = FXMLLoader.load(this.getClass().getResource("fxml/splash.fxml"), SharedData.getInstance().getResourceBundle());
        Scene scene = new Scene(root);
        initStage.setScene(scene);
        initStage.show();
    }

    /**
     * Installed on the main scene for pressed and released events, and also called directly by
     * sendKeyEvent. Presses are consumed and dropped. A release of F1 to F11 becomes a KEY_ID by
     * the inverse of onKey's table (F7 becomes KEY_ID_MENU_MODE, for example), and any other key
     * returns before the listeners.
     */
    private EventHandler<KeyEvent> keyEventHandler = new EventHandler<KeyEvent>() {

        @Override
        public void handle(KeyEvent keyEvent) {
            ArrayList<ACameraListener> listeners = CameraData.getInstance().getKeyListeners();

            Log.i(TAG, "keyEventHandler, keyEvent : " + keyEvent);

            KEY_ID id = KEY_ID.KEY_ID_MENU_CAMERA;
            KEY_STATE state = keyEvent.getEventType() == KeyEvent.KEY_PRESSED ? KEY_STATE.KEY_STATE_DOWN : KEY_STATE.KEY_STATE_UP;

            // ignore key press, handle release only
            if(state == KEY_STATE.KEY_STATE_DOWN) {
                keyEvent.consume();
                return;
            }

            switch (keyEvent.getCode()) {
                case F1:
                    id = KEY_ID.KEY_ID_MENU_AF_ON;
                    break;

                case F2:
                    id = KEY_ID.KEY_ID_MENU_AF_OFF;
                    break;

                case F3:
                    id = KEY_ID.KEY_ID_MENU_CO_ON;
                    break;

                case F4:
                    id = KEY_ID.KEY_ID_MENU_CO_OFF;
                    break;

                case F5:
                    id = KEY_ID.KEY_ID_MENU_UP;
                    break;

                case F6:
                    id = KEY_ID.KEY_ID_MENU_DOWN;
                    break;

                case F7:
                    id = KEY_ID.KEY_ID_MENU_MODE;
                    break;

                case F8:
                    id = KEY_ID.KEY_ID_MENU_CAMERA;
                    break;

                case F9:
                    id = KEY_ID.KEY_ID_MENU_FU;
                    break;

                case F10:
                    id = KEY_ID.KEY_ID_MENU_FD;
                    break;

                case F11:
                    id = KEY_ID.KEY_ID_MENU_SF;
                    break;

                default:
                    return;
            }

            // Listeners are tried in list order, and the first to return true consumes the event.
            // If none does, the event stays unconsumed for normal scene handling.
            for (ACameraListener listener : listeners) {
                if (listener.onKey(id, state)) {
                    keyEvent.consume();
                    return;
                }
            }

            switch (keyEvent.getCode()) {

                case ENTER:
                    if(keyEvent.getEventType() == KeyEvent.KEY_RELEASED) {
                        Log.i(TAG, "diagnosis start");
                        keyEvent.consume();
                    }
                    break;
            }

        }
    };



    /**
     * Binds a ServerSocket with a backlog of 10 on PORT at the local host address and keeps it in
     * s. If binding throws, it creates the try file and exits the JVM with status 0.
     */
    private boolean runningCheck() {
        try {
            //Server Socket on specific Port and InetAddress
            s = new ServerSocket(PORT, 10, InetAddress.getLocalHost());
        } catch (Exception e) {
            //Port is busy (already running)
            e.printStackTrace();
            runSuccess = false;

            File tryFile = new File(RUNNING_TRY_CHECK_FILE);
            try {
                tryFile.createNewFile();
            } catch (IOException ex) {
                Logger.getLogger(AramLite.class.getName()).log(Level.SEVERE, null, ex);
            }
            System.exit(0);

            return false;
        }

        runSuccess = true;
        return true;
    }

    private void setMinimumSize(Stage stage) {
        // The minimum outer size is 656 wide by 518 high.
        stage.setMinHeight(518.0 + 0);
        stage.setMinWidth(656.0 + 0);
    }

    /**
     * Consuming the close request keeps the stage open when the user tries to close it from the
     * window decoration.
     */
    private void setCloseBlock(Stage stage) {
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent t) {
                t.consume();
            }
        });
    }

    /**
     * Returns a VBox holding the bar and a Reset button, with 20 spacing and 10 padding, styled by
     * progress.css. workDone is the value shared by the bar and the animation.
     */
    private VBox createResettableProgressIndicatorBar() {
        final int TOTAL_WORK = 100; //work units
        final String WORK_DONE_LABEL_FORMAT = "%.0f";

        ReadOnlyDoubleWrapper workDone = new ReadOnlyDoubleWrapper();
        ProgressIndicatorBar bar = new ProgressIndicatorBar(workDone.getReadOnlyProperty(), TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false);

        //Simulate a long running task: fills the ProgressIndicatorBar up to 80 over the course of 2 seconds.
        final Timeline countDown = new Timeline(
                new KeyFrame(Duration.seconds(0), new KeyValue(workDone, 0)),
                new KeyFrame(Duration.seconds(2), new KeyValue(workDone, 80)));
        countDown.play();

        //A button for resetting the animation
        Button resetButton = new Button("Reset");
        resetButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                countDown.playFromStart();
            }

        });

        VBox layout = new VBox(20);
        layout.setAlignment(Pos.CENTER);
        layout.getChildren().addAll(bar, resetButton);
        layout.setPadding(new Insets(10));
        layout.getStylesheets().add(this.getClass().getResource("fxml/progress.css").toExternalForm());
        return layout;
    }

    /**
     * Opens Console.fxml in its own stage without the resource bundle. start calls it only when
     * SHOW_LOG_WINDOW is set.
     */
    private void showConsoleWindow() throws IOException {
        Parent root = FXMLLoader.load(this.getClass().getResource("fxml/Console.fxml"));
        Scene scene = new Scene(root);

        Stage stage = new Stage();
        stage.setScene(scene);
        stage.show();
    }

    private void saveLog() {
        File file = new File("log.txt");


        PrintStream printStream = null;
        try {
            printStream = new PrintStream(new FileOutputStream(file));
        } catch (FileNotFoundException ex) {
            Logger.getLogger(AramLite.class.getName()).log(Level.SEVERE, null, ex);
        }

        // And set up to redirect standard output to this stream.
        System.setOut(printStream);

        // And set up to redirect error output to the same place.
        System.setErr(printStream);

        printStream.close();
    }


    /**
     * Stores the mode in SharedData. SOLUTIONIST also saves setting_use_drag_drop as false each
     * time main runs.
     */
    private static void setAppMode(SharedData.AppMode appMode) {
        SharedData.getInstance().setAppMode(appMode);
        if(appMode == SharedData.AppMode.SOLUTIONIST) {
            Utils.setSettingData("setting_use_drag_drop", false);
        }
    }

    /**
     * Prints heap figures in MB by dividing bytes by 1048576, with used computed as total minus
     * free; a total of 268435456 bytes prints 256.0MB. Only the used figure is formatted to two
     * decimals.
     */
    private static void printMemory() {
        Runtime runtime = Runtime.getRuntime();


        long used = runtime.totalMemory() - runtime.freeMemory();
        double mb = 1024 * 1024;


        System.out.println("free memory:" + Runtime.getRuntime().freeMemory() / mb + "MB");
        System.out.println("used memory:" + String.format("%.2f MB", used / mb));
        System.out.println("total memory:" + Runtime.getRuntime().totalMemory() / mb + "MB");
        System.out.println("max memory:" + Runtime.getRuntime().maxMemory() / mb + "MB");

    }
    /**
     * A 60-second frame with no key values whose handler requests garbage collection and prints
     * memory. The static timeoutWorker plays it, starting in startMainPage and stopping in main.
     */
    static KeyFrame keyFrame = new KeyFrame(Duration.millis(60000),
            new EventHandler<ActionEvent>() {
                public void handle(ActionEvent event) {
                    System.gc();
                    System.out.println("run gc");
                    AramLite.printMemory();
                }
            },
            // keyValue list is empty
            new KeyValue[]{}
    );

    static Timeline timeoutWorker = new Timeline(keyFrame);
    /**
     * Sets solutionist mode, takes the single-instance lock, can redirect output to the algo log
     * file, picks the home style from the first argument, and blocks in launch until the JavaFX
     * application exits. The code after launch is shutdown cleanup. finally brings an existing
     * window forward when the lock was refused, and always calls releaseLock.
     */
    public static void main(String[] args) {

        Log.e("TAG", "run main");
        setAppMode(SharedData.AppMode.SOLUTIONIST);


        // true when another instance already holds the lock
        boolean ret = false;
        try {
            // ret becomes true when setLock reports failure, meaning another instance holds the
            // lock.
            ret = !AppLock.setLock(Define.getInstance().getAppName());
            if(ret) {
                // Started as the launcher's Application class, the toolkit already runs and would
                // keep this JVM alive.
                Platform.exit();
                return;
            }


            String style = null;
            if(args != null && args.length > 0) {
                style = args[0];
            }


            PrintStream printStream = null;
            if(BuildOptions.SAVE_LOG_FILE) {
                File file = new File(System.getProperty("user.dir") + "\\algo\\log.txt");

                try {
                    // Release builds truncate the log on each start, and other builds append to
                    // it. If the file cannot be opened, output stays on the console.
                    if (BuildOptions.IS_RELEASE) {
                        printStream = new PrintStream(new FileOutputStream(file));
                    } else {
                        printStream = new PrintStream(new FileOutputStream(file, true));
                    }
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(AramLite.class.getName()).log(Level.SEVERE, null, ex);
                }

                // redirect standard and error output to the log file
                if (printStream != null) {
                    System.setOut(printStream);
                    System.setErr(printStream);
                }
            }

            // get Application style arg
            setStyles(style);

            // launch returns only after the JavaFX application has exited, so everything below
            // runs at shutdown.
            launch(args);

            disconnectCamera();
            timeoutWorker.stop();

            if(SharedData.getInstance().getWebCamInstance() != null) {
                SharedData.getInstance().getWebCamInstance().clear();
            }

            // In release builds the try file is deleted only when runSuccess was set.
            if(BuildOptions.IS_RELEASE) {
                if(runSuccess) {
                    File f = new File(RUNNING_TRY_CHECK_FILE);
                    f.delete();
                }
            }

            if(BuildOptions.SAVE_LOG_FILE && printStream != null) {
                printStream.close();
            }

            if(BuildOptions.SHOW_TEMPERATURE) {
                SerialTermHum.setListener(null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // bring the already running instance to front (User32 exists on Windows only)
            if(ret && com.sun.jna.Platform.isWindows()) {
                User32 user32 = User32.INSTANCE;


                // The running instance's window is found by a title equal to Define's app name,
                // then shown with command 9 and brought to the foreground.
                WinDef.HWND hWnd = user32.FindWindow(null, Define.getInstance().getAppName());

                user32.ShowWindow(hWnd, 9);
                user32.SetForegroundWindow(hWnd);
            }
            try {
                AppLock.releaseLock();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only an exact, case-sensitive match of the one recognised name in the first argument selects
     * the alternate home image. null or any other value falls back to setDefaultStyle.
     */
    private static void setStyles(String arg) {
        Log.i("STYLE", "setStyles, arg : " + arg);

        if (arg != null) {
            if ("Amway".equals(arg)) {
                setAmwayStyle();
                return;
            }
        }

        setDefaultStyle();
    }

    /**
     * The home image style follows the app mode that main set before this call.
     */
    private static void setDefaultStyle() {

        if(SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
            AramStyle.setHomeLayoutImageStyle("home-image-default");
        } else {
            AramStyle.setHomeLayoutImageStyle("home-image-wizard");
        }
    }

    private static void setAmwayStyle() {

        AramStyle.setHomeLayoutImageStyle("home-image-amway");
    }

    /**
     * Creates one Robot and sleeps a full second if that took under a second, so the waiting popup
     * stays up for at least about a second. It returns null, and prepareRunning only reads the
     * task state; an AWTException fails the task and leaves the popup open.
     */
    public class RobotLoadingTask extends Task<Integer>{
        @Override
        protected Integer call() throws Exception {
            long time = System.currentTimeMillis();
            new Robot();

            if(System.currentTimeMillis() - time < 1000) {
                Thread.sleep(1000);
            }

            return null;
        }
    }

    /**
     * Loads progress_popup2.fxml with the Waiting message into a modal, undecorated stage that
     * carries only the inactive sheet. The stage is stored in mProgressStage and, once shown,
     * centred on the main stage the same way as in runAppDownload.
     */
    private void showProgressDialog() {

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/progress_popup2.fxml"), SharedData.getInstance().getResourceBundle());
                    Parent root = (Parent) loader.load();

                    ProgressController controller = (ProgressController) loader.getController();

                    controller.setMessage(SharedData.getInstance().getResourceBundle().getString("Waiting"));


                    mProgressStage = new Stage();

                    Scene scene = new Scene(root);

                    scene.getStylesheets().clear();
                    scene.getStylesheets().add(inactiveThemeUrl);
                    mProgressStage.setScene(scene);

                    mProgressStage.setResizable(false);
                    mProgressStage.initModality(Modality.APPLICATION_MODAL);
                    mProgressStage.initStyle(StageStyle.UNDECORATED);
                    mProgressStage.show();

                    double xPos = SharedData.getInstance().getStage().getX() + (SharedData.getInstance().getStage().getWidth() / 2) - (mProgressStage.getWidth() / 2);
                    double yPos = SharedData.getInstance().getStage().getY() + (SharedData.getInstance().getStage().getHeight() / 2) - (mProgressStage.getHeight() / 2);

                    mProgressStage.setX(xPos);
                    mProgressStage.setY(yPos);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

    }

    /**
     * Called from the loading task's SUCCEEDED listener on the FX thread. mProgressStage keeps its
     * reference after closing.
     */
    private void hideProgressDialog() {
        if(mProgressStage != null) {
            mProgressStage.close();
        }
    }
}
