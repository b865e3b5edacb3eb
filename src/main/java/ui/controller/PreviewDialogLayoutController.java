/*
 * Drives a dialog that shows a live camera preview on a resizable canvas, takes a still shot,
 * saves it as a JPEG fitted to 640x480 at the capture path, and lets the user accept it.
 * initialize builds the canvas and registers a camera listener with the shared CameraData
 * singleton, and initView then starts the preview for one LED index. Camera callbacks and hardware
 * keys are handed to the JavaFX thread with Platform.runLater before they touch the UI. The
 * preview-visible flag in CameraData and whether the capture file exists decide what the shutter
 * does and whether the use button is enabled. Two Timelines show a progress dialog after 300 ms
 * and report an init error after 3 s unless onPreviewReady stops them first.
 */
package ui.controller;

import com.talvatia.lite.base.CONNECTION_STATE;
import com.talvatia.lite.base.KEY_ID;
import com.talvatia.lite.base.KEY_STATE;
import com.talvatia.lite.base.LED;
import com.talvatia.lite.base.MultipartJpegInputStream;
import com.talvatia.lite.pc.LiteCamera;
import com.sun.glass.ui.Size;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;

import ui.CameraData;
import ui.CameraListener;
import ui.ResizableCanvas;
import ui.SharedData;

import util.DrawingUtils;
import util.Log;
import util.Utils;

/**
 * FXML Controller class
 */
public class PreviewDialogLayoutController implements Initializable {

    private static final String TAG = PreviewDialogLayoutController.class.getSimpleName();
    @FXML
    private HBox previewContainer;
    @FXML
    private HBox dimView;
    @FXML
    private Button previewCancelBtn;
    @FXML
    private Button useBtn;
    @FXML
    private Label cameraThumb;
    @FXML
    private Label border;
    private String previewMode;
    @FXML
    private Label colorFilterLabel;
    /**
     * Optional accept callback; when null, accepting only closes the dialog.
     */
    private OnUseListener listener;
    private ResizableCanvas preview;
    
    /**
     * Clicking the preview behaves like the camera key: it shoots while the preview runs and
     * restarts the preview otherwise.
     */
    @FXML
    private void previewClicked(MouseEvent event) {
        cameraBtnClicked();
    }

    /**
     * Called just before the dialog closes on accept, from either the use button or the menu-mode
     * key.
     */
    public interface OnUseListener {

        void onUse();
    }
    /**
     * Set when the shutter is pressed while disconnected and a reconnect has been started; only
     * the Wi-Fi connection callback consumes it, starting the preview once and clearing it.
     */
    private boolean isCameraPreviewRequest = false;
    private String captureFilePath;
    /**
     * Set by initView and reused on every preview restart; onPreview also uses it to choose
     * between webcam and plain drawing.
     */
    private int ledIndex;

    /**
     * The canvas must exist before the listener is registered, because preview frames are drawn
     * straight onto it.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        dynamicResizeImageView();
        setListener();
        
    }

    /**
     * Entry point after the FXML loads; it starts the preview immediately with the given LED.
     */
    public void initView(int led) {
        ledIndex = led;
        startPreview(ledIndex);
    }

    /**
     * Deleting any earlier file means the use button stays disabled until a new shot is saved. The
     * path must be set before preview callbacks or button refreshes run, because they build a File
     * from it.
     */
    public void setCaptureFilePath(String captureFilePath) {

        this.captureFilePath = captureFilePath;
        File file = new File(captureFilePath);
        if (file.exists()) {
            file.delete();
        }
    }

    public void setPreviewMode(String mode) {
        previewMode = mode;
    }

    private void dynamicResizeImageView() {
        // Create the preview canvas and keep it sized to the container's recommended bounds

        preview = new ResizableCanvas(true);
        preview.minWidth(0);
        preview.minHeight(0);
        StackPane.setAlignment(preview, Pos.CENTER);
        previewContainer.getChildren().add(0, preview);
        // Each layout change goes through Utils.getRecommendBounds, and the same size is given to
        // both the canvas and dimView so the overlay matches the image.
        previewContainer.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> observable, Bounds oldBounds, Bounds newBounds) {
                Size size = Utils.getRecommendBounds(newBounds.getWidth(), newBounds.getHeight());
                preview.widthProperty().setValue(size.width);
                preview.heightProperty().setValue(size.height);
                dimView.prefWidthProperty().setValue(size.width);
                dimView.prefHeightProperty().setValue(size.height);
            }
        });
    }

    public void setBorderVisible(boolean isVisible) {
        border.visibleProperty().setValue(isVisible);
    }

    /**
     * Clears the shared preview-visible flag after closing, whether or not stopPreview ran first.
     */
    private void closeStage() {
        Stage stage = (Stage) previewContainer.getScene().getWindow();
        stage.close();
        CameraData.getInstance().setPreviewVisible(false);
    }

    /**
     * Stops the camera stream only when a preview is running, then closes the dialog.
     */
    @FXML
    private void previewCancelAction(ActionEvent event) {
        // Close current stage

        if (CameraData.getInstance().isPreviewVisible()) {
            stopPreview(false);
        }
        closeStage();
    }

    /**
     * Notifies the listener before closing, so it runs while the saved capture is still on disk.
     */
    @FXML
    private void useBtnClicked(ActionEvent event) {
        if (listener != null) {
            listener.onUse();
        }
        closeStage();
    }

    public void setOnUseListener(OnUseListener listener) {
        this.listener = listener;
    }

    /**
     * Posts to the FX thread so camera callbacks can call it; only the use button is affected.
     */
    private void disableBtns(boolean isDisable) {
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                useBtn.disableProperty().setValue(isDisable);
            }
        });
    }

    /**
     * With a Wi-Fi or USB connection, a running preview means take a shot, whose result arrives in
     * onShot; otherwise the preview is restarted. Without a connection, a ping already in progress
     * shows the disconnect dialog; otherwise a ping and socket are started and the preview request
     * is flagged for the Wi-Fi callback.
     */
    private void cameraBtnClicked() {

        if (CameraData.getInstance().getCameraInstance().getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_WIFI
                || CameraData.getInstance().getCameraInstance().getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_USB) {
            if (CameraData.getInstance().isPreviewVisible()) {
                LiteCamera camera = CameraData.getInstance().getCameraInstance();
                camera.takeShot(true);
            } else {
                startPreview(ledIndex);
            }
            refreshBtns();
        } else {
            // Reconnect Camera
            if (CameraData.getInstance().isPingProcessRunning()) {
                Utils.showDisconnectDialog();
            } else {
                CameraData.getInstance().getCameraInstance().makeCameraPing();
                CameraData.getInstance().getCameraInstance().makeSocket();
                isCameraPreviewRequest = true;
            }
        }
    }

    /**
     * While a progress dialog is showing, it returns true and does nothing. Otherwise it queues
     * the key for the FX thread and returns false before the key is handled.
     */
    public boolean sendKey(KEY_ID keyId, KEY_STATE keyState) {
        Log.e(TAG,"sendKey:"+keyId);
        if (Utils.isProgressDialogShowing()) {
            return true;
        }
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                switch (keyId) {
                    // Accepts only when the preview is stopped and a capture file exists, the same
                    // conditions that enable the use button.
                    case KEY_ID_MENU_MODE:
                        if (CameraData.getInstance().isPreviewVisible()) {
                            // ignore it when preview state.
                            return;
                        }
                        if (!new File(captureFilePath).exists()) {
                            return;
                        }
                        if (listener != null) {
                            listener.onUse();
                        }
                        closeStage();

                        break;
                    case KEY_ID_MENU_CAMERA:
                        Log.e(TAG,"connect state:"+CameraData.getInstance().getCameraInstance().getConnectionState());
                        cameraBtnClicked();
                        break;
                    // Up, down and CO_OFF close the dialog only while the preview runs; when it is
                    // stopped they do nothing.
                    case KEY_ID_MENU_UP:
                    case KEY_ID_MENU_DOWN:
                        if (CameraData.getInstance().isPreviewVisible()) {
                            // closing preview screen
                            stopPreview(false);
                            closeStage();
                        }
                        break;
                    case KEY_ID_MENU_CO_OFF:
                        if(CameraData.getInstance().isPreviewVisible())
                        {
                            stopPreview(false);
                            closeStage();
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        return false;
    }

    /**
     * Registers this controller's callbacks through CameraData.setCameraListener; the scan,
     * serial-number and thickness callbacks do nothing here.
     */
    public void setListener() {
        CameraListener listener = new CameraListener() {

            @Override
            public boolean onPreview(byte[] data) {
                // Drawing Bitmap
                return PreviewDialogLayoutController.this.onPreview(data);
            }

            @Override
            public boolean onShot(byte[] data) {
                return PreviewDialogLayoutController.this.onShot(data);
            }

            @Override
            public void onApScanComplete() {
            }

            @Override
            public boolean onConnection(CONNECTION_STATE state) {
                // A disconnect during preview stops the preview and closes the MJPEG stream, but
                // the dialog stays open.
                if (state == CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED) {
                    if (CameraData.getInstance().isPreviewVisible()) {
                        Platform.runLater(new Runnable() {

                            @Override
                            public void run() {
                                stopPreview(false);
                                MultipartJpegInputStream.closeConnection();
                            }
                        });
                    }
                } else if (state == CONNECTION_STATE.CONNECTION_STATE_WIFI) {
                    // Starts a preview only if one was requested while disconnected, so an
                    // ordinary Wi-Fi reconnect does not restart it.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            if (isCameraPreviewRequest) {
                                startPreview(ledIndex);
                                isCameraPreviewRequest = false;
                            }
                        }
                    });

                } else if (state == CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED_BY_OTHER_DEVICE) {
                    // Disconnection by another device stops the preview but leaves the stream and
                    // dialog alone.
                    Platform.runLater(new Runnable() {

                        @Override
                        public void run() {
                            if (CameraData.getInstance().isPreviewVisible()) {
                                stopPreview(false);
                            }
                        }
                    });
                }
                // Returns false for every connection state.
                return false;
            }

            @Override
            public boolean onPreviewReady() {
                return PreviewDialogLayoutController.this.onPreviewReady();
            }

            @Override
            public void onGetSerialNumber(String serialNumber) {
            }

            @Override
            public void onGetThicknessRatio(String mode, String ratio) {
            }
        };
        CameraData.getInstance().setCameraListener(listener);
    }

    /**
     * Clears the canvas image first. When no preview is visible it drops the frame and returns
     * true.
     */
    public boolean onPreview(byte[] bytes) {
        preview.setImage(null);
        if (!CameraData.getInstance().isPreviewVisible()) {
            return true;
        }

        try {
            // Because && binds tighter than ||, this reads SOLUTIONIST and ((pore or thickness LED
            // with HAIR2 type) or cuticle LED). For example, SOLUTIONIST with the cuticle LED uses
            // webcam drawing for any diagnosis type, while SOLUTIONIST with the pore LED and a
            // non-HAIR2 type falls to plain drawImage.
            if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST &&
                    ((ledIndex == LED.getInstance().getHairPoreIndex() || ledIndex == LED.getInstance().getHairThicknessIndex())
                    && SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE || ledIndex == LED.getInstance().getHairCuticleIndex())) {
                DrawingUtils.drawImageWebcam(bytes, preview, 4, true);
            } else if (SharedData.getInstance().getAppMode() == SharedData.AppMode.WIZARD && (ledIndex == LED.getInstance().getHairPoreIndex() || ledIndex == LED.getInstance().getHairThicknessIndex())) {
                DrawingUtils.drawImageWebcam(bytes, preview, 4, true);
            } else {
                DrawingUtils.drawImage(bytes, preview, 4);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return false;

    }

    /**
     * Stops both timers so neither the progress dialog nor the init-error timeout fires, then
     * hides any progress and marks the preview started. disableBtns(false) is followed by
     * refreshBtns, which sets the final state and keeps the use button disabled while the preview
     * is visible.
     */
    public boolean onPreviewReady() {
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                if (showProgressWorker != null) {
                    showProgressWorker.stop();
                }
                if (progressTimeoutWorker != null) {
                    progressTimeoutWorker.stop();
                }
                Utils.hideProgressDialog();
                CameraData.getInstance().startPreview();
                disableBtns(false);
                refreshBtns();
            }
        });
        return false;
    }

    /**
     * A null payload means the shot failed: the preview stops, FailShot is shown, the stream
     * closes, and nothing is saved.
     */
    public boolean onShot(final byte[] bytes) {
        Log.e(TAG,"onShot");
        Platform.runLater(new Runnable() {

            @Override
            public void run() {

                if (bytes == null) {
                    stopPreview(false);
                    Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("FailShot"));
                    MultipartJpegInputStream.closeConnection();
                    return;
                } else {
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    //saving image to local storage for showing in next step.
                    CameraData.getInstance().getCameraInstance().stopPreview();
                    try {
                        BufferedImage bi = ImageIO.read(bais);
                        // Scalr.resize with a width and height fits the image inside 640x480 and
                        // keeps its aspect ratio.
                        BufferedImage bi2 = Scalr.resize(bi, 640, 480);
                        ImageIO.write(bi2, "jpg", new File(captureFilePath));
                        bi.flush();
                        bi2.flush();
                        if (bais != null) {
                            bais.close();
                        }

                    } catch (Exception ex) {
                        Logger.getLogger(DiagnosisLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                        Utils.showMessageDialog(
                            SharedData.getInstance()
                                .getResourceBundle()
                                .getString("FailShot")
                        );
                    }
                }

                // Redraws the canvas from the saved file and refreshes the buttons, so a
                // successful save enables the use button.
                stopPreview(true);

            }
        });

        return false;
    }

    /**
     * One 3-second cycle, started in startPreview. If onPreviewReady has not stopped it, it hides
     * the progress dialog, shows InitError and stops the preview.
     */
    Timeline progressTimeoutWorker = new Timeline(new KeyFrame(Duration.millis(3000),
            new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    Utils.hideProgressDialog();
                    Utils.showMessageDialog(SharedData.getInstance()
                            .getResourceBundle()
                            .getString("InitError")
                    );
                    stopPreview(false);
                }
            }));

    /**
     * Waits 300 ms before showing the progress dialog, so a preview that becomes ready sooner
     * never shows it.
     */
    Timeline showProgressWorker = new Timeline(new KeyFrame(Duration.millis(300),
            new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent actionEvent) {
                    Utils.hideMessageDialog();
                    Utils.showProgressDialog();

                }
            }));

    /**
     * Stops the camera, hides cancel and clears the canvas. It then redraws the last saved capture
     * if one exists and refreshes the buttons.
     */
    private void stopPreview(boolean isShot) {
        CameraData.getInstance().stopPreview();
        previewCancelBtn.visibleProperty().setValue(Boolean.FALSE);

        GraphicsContext graphic2D = preview.getGraphicsContext2D();
        graphic2D.clearRect(0, 0, preview.getWidth(), preview.getHeight());
        showOrgImage();
        refreshBtns();
    }

    /**
     * A missing capture file raises an IOException that is caught and printed, leaving the canvas
     * cleared.
     */
    private void showOrgImage() {
        BufferedImage img = null;
        try {
            File file = new File(captureFilePath);
            if (!file.exists()) {
                throw new IOException();
            }
            WritableImage writeImage = DrawingUtils.drawImage(file, preview, 4);
            preview.setImage(writeImage);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Disables the use button before asking the camera to start. The timers run only for device
     * version code 402 and above; calling stop before play restarts each countdown from zero.
     */
    private void startPreview(int led) {
        disableBtns(true);
        CameraData.getInstance().startPreview(led);
        if (CameraData.getInstance().getDeviceVersionCode() >= 402) {
            if (showProgressWorker != null) {
                showProgressWorker.stop();
                showProgressWorker.setCycleCount(1);
                showProgressWorker.play();
            }
            if (progressTimeoutWorker != null) {
                progressTimeoutWorker.stop();
                progressTimeoutWorker.setCycleCount(1);
                progressTimeoutWorker.play();
            }
        }
        previewCancelBtn.visibleProperty().setValue(Boolean.TRUE);

    }

    private void turnOnLed() {
    }

    /**
     * The use button is enabled only when no preview is visible and the capture file exists; in
     * every other case it is disabled.
     */
    private void refreshBtns() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (CameraData.getInstance().isPreviewVisible()) {
                    useBtn.disableProperty().setValue(true);
                } else {
                    File file = new File(captureFilePath);
                    if (!file.exists()) {
                        useBtn.disableProperty().setValue(true);
                    } else {
                        useBtn.disableProperty().setValue(false);
                    }
                }
            }
        });
    }
}
