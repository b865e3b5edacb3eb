/*
 * Drives a JavaFX screen that captures two skin images, a U zone and a T zone, from a connected
 * camera, runs a background sebum analysis on the pair and shows the scores, the processed images
 * and progress bars. Camera callbacks and hardware key events reach the controller through
 * listeners registered on the CameraData singleton, and they lead into startPreview, onShot and
 * stopPreview. Those methods write captured JPEGs to fixed paths from Define and refresh the
 * labels, buttons and canvases. The currentPreview field records which canvas the live preview and
 * the next shot belong to, and each successful shot flips it to the other zone, so captures
 * alternate U, T, U. Results live in SharedData as two integers, where zero means not yet
 * analysed; most refresh methods branch on that. runDiagnosis runs a SebumAnalysisTask on its own
 * thread and applies its result from a state listener.
 */
package ui.controller;

import analysis.skin.SebumAnalysisTask;

import com.talvatia.lite.base.CONNECTION_STATE;
import com.talvatia.lite.base.KEY_ID;
import com.talvatia.lite.base.KEY_STATE;
import com.talvatia.lite.base.LED;
import com.talvatia.lite.pc.LiteCamera;
import com.sun.glass.ui.Size;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;

import ui.AramLite;
import ui.CameraData;
import ui.CameraListener;
import ui.Define;
import ui.KeyListener;
import ui.ProgressIndicatorBar;
import ui.ResizableCanvas;
import ui.ResultUtil;
import ui.SharedData;
import ui.algorithm.AlgoUtil;
import ui.algorithm.SkinDefineData;

import util.DrawingUtils;
import util.Log;
import util.Utils;

public class SebumDiagnosisLayoutController implements Initializable {

    /**
     * Log tag holding the full class name, used with every Log call here.
     */
    private final String TAG = getClass().getName();


    /**
     * Zone selectors passed to showDiagImage, showOrgImage and DrawingUtils.drawImage; those
     * methods test only for U_TYPE, so any other value is handled as the T zone.
     */
    private final int U_TYPE = 0;
    private final int T_TYPE = 1;

    @FXML
    private VBox imageContainer;
    @FXML
    private AnchorPane rootPane;
    @FXML
    private Button diagnosisBtn;
    @FXML
    private HBox previewContainer;

    /**
     * Canvases built in code by dynamicResizeImageView rather than by FXML, so they are null until
     * initView has run.
     */
    private ResizableCanvas previewU;
    private ResizableCanvas previewT;

    @FXML
    private Label sebumUguideImage;
    @FXML
    private Label sebumTguideImage;

    @FXML
    private HBox avgSebumUProgressContainer;
    @FXML
    private HBox customerSebumUProgressContainer;

    @FXML
    private HBox avgSebumTProgressContainer;
    @FXML
    private HBox customerSebumTProgressContainer;

    @FXML
    private Button toggleImageBtn;

    /**
     * Canvas that receives preview frames and the next shot, compared by identity with previewU
     * and previewT; null before the first choice and set back to null after a successful analysis,
     * and most branches treat null like previewU.
     */
    Canvas currentPreview;
    /**
     * Utility stage created by showProgressDialog; hideProgressDialog closes it only when it
     * exists.
     */
    private Stage mProgressStage;

    /**
     * The four wrappers feed the ProgressIndicatorBars; they are created in the add*ProgressBar
     * methods, so refreshAvgProgress and refreshCustomerProgress only work after initView has
     * built the bars.
     */
    private ReadOnlyDoubleWrapper avgSebumUCountWork;
    private ReadOnlyDoubleWrapper avgSebumTCountWork;

    private ReadOnlyDoubleWrapper customerSebumUCountWork;
    private ReadOnlyDoubleWrapper customerSebumTCountWork;


    /**
     * True after showOrgImage and false after showDiagImage; one flag serves both zones, so the
     * last call wins, and stopPreview reads it to choose which image to redraw.
     */
    private boolean isOrgImageShow = false;
    /**
     * Set when a click or key has started a ping and socket because the camera was not connected;
     * the WIFI connection callback reads and clears it to start the preview that was asked for.
     */
    private boolean isCameraPreviewRequest = false;
    /**
     * True while an analysis task is running.
     */
    private boolean isAnalysisRunning = false;

    @FXML
    private Label uTitleLabel;
    @FXML
    private Button previewUCancelBtn;
    @FXML
    private Label resultTitle;
    @FXML
    private Label ratingText;
    @FXML
    private TextArea descriptionView;
    @FXML
    private Label tTitleLabel;
    @FXML
    private Button previewTCancelBtn;
    @FXML
    private HBox ratingBar;
    @FXML
    private Label cameraThumbU;
    @FXML
    private Label cameraThumbT;

    @FXML
    private HBox dimViewU;
    @FXML
    private HBox dimViewT;
    @FXML
    private VBox contentContainer;
    @FXML
    private HBox progressContainer;
    @FXML
    private Separator seperator;
    @FXML
    private VBox buttonContainer;
    @FXML
    private VBox resultContainer;
    @FXML
    private VBox UZoneContainer;
    @FXML
    private VBox TZoneContainer;
    @FXML
    private StackPane previewUContainer;
    @FXML
    private StackPane previewTContainer;
    @FXML
    private HBox ratingContainer;

    /**
     * Kept in fields, unlike the average bars, so refreshRatingText can reset them when no U
     * result exists.
     */
    private ProgressIndicatorBar customerSebumUProgressbar;
    private ProgressIndicatorBar customerSebumTProgressbar;
    @FXML
    private Label resultTitle1;


    /**
     * Builds and sizes the views first, then registers the camera listener, so callbacks never
     * find the canvases missing.
     */
    public void initialize(URL url, ResourceBundle rb) {
        Log.i(TAG, "initialize");
        initView();
        setListener();
    }

    /**
     * Installs one anonymous CameraListener on the CameraData singleton; preview, shot and ready
     * events are forwarded to this controller's public methods, and connection changes are handled
     * inline.
     */
    public void setListener() {

        CameraListener listener = new CameraListener() {

            @Override
            public boolean onPreview(byte[] data) {
                return SebumDiagnosisLayoutController.this.onPreview(data);
            }

            @Override
            public boolean onShot(byte[] data) {
                return SebumDiagnosisLayoutController.this.onShot(data);
            }

            @Override
            public boolean onConnection(CONNECTION_STATE connection_state) {
                // On disconnect the preview is stopped only if a cancel button is visible, which
                // startPreview sets when it opens a preview from this screen.
                if (connection_state == CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED) {
                    if (previewUCancelBtn.visibleProperty().getValue() || previewTCancelBtn.visibleProperty().getValue()) {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                stopPreview(false);
                            }
                        });
                    }
                } else if (connection_state == CONNECTION_STATE.CONNECTION_STATE_WIFI) {
                    // A WIFI connection matters only when isCameraPreviewRequest was set while
                    // offline; every branch below calls startPreview, and the only difference is
                    // that currentPreview becomes previewU when no zone is chosen yet or the U
                    // original is missing, so the first capture always goes to U.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            if (isCameraPreviewRequest) {
                                isCameraPreviewRequest = false;
                                File uFile = new File(Define.SEBUM_ORG_U_FILE);
                                File tFile = new File(Define.SEBUM_ORG_T_FILE);
                                if (currentPreview == null || !uFile.exists()) {
                                    currentPreview = previewU;
                                    startPreview();
                                } else {
                                    if (currentPreview == previewU) {
                                        startPreview();
                                        return;
                                    } else if (currentPreview == previewT) {
                                        startPreview();
                                        return;
                                    } else {
                                        startPreview();
                                    }
                                }

                                // Reached only through the first and last branches above; the flag
                                // was already cleared at the top of this block.
                                isCameraPreviewRequest = false;
                            }
                        }
                    });

                } else if (connection_state == CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED_BY_OTHER_DEVICE) {
                    // When another device takes the camera, the preview is stopped only if
                    // CameraData still reports it visible.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            if (CameraData.getInstance().isPreviewVisible()) {
                                stopPreview(false);
                            }
                        }
                    });
                }
                // The listener returns false for every connection state.
                return false;
            }

            @Override
            public boolean onPreviewReady() {
                return SebumDiagnosisLayoutController.this.onPreviewReady();
            }

            @Override
            public void onApScanComplete() {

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
     * Handler for the camera's hardware keys; its return value is the ignore flag handed back to
     * CameraData. While a progress dialog is open every key returns true and does nothing else.
     */
    private KeyListener mKeyListener = new KeyListener() {

        @Override
        public boolean onKey(KEY_ID keyId, KEY_STATE keyState) {
            Log.i(TAG, "keyId : " + keyId + ", state : " + keyState);
            if (Utils.isProgressDialogShowing()) {
                return true;
            }
            boolean ignore = false;
            switch (keyId) {
                // Menu up and down close a visible preview and report true; with no preview they
                // report false.
                case KEY_ID_MENU_UP:
                case KEY_ID_MENU_DOWN:
                    if (CameraData.getInstance().isPreviewVisible()) {
                        stopPreview(false);
                        ignore = true;
                    }
                    break;

                // Outside the diagnosis menu the camera key does nothing and reports true.
                case KEY_ID_MENU_CAMERA:
                    if (SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS) {
                        ignore = true;
                        break;
                    }

                    // In wizard mode, once both originals exist and either result is still zero,
                    // the camera key runs the analysis instead of capturing again.
                    if (SharedData.getInstance().getAppMode() == SharedData.AppMode.WIZARD && isExistUOrgImage() && isExistTOrgImage() && (SharedData.getInstance().getSebumUResultValue() == 0 || SharedData.getInstance().getSebumTResultValue() == 0)) {
                        SebumDiagnosisLayoutController.this.runDiagnosis();
                        ignore = true;
                        break;
                    }

                    // With a WiFi or USB connection a visible preview means this press takes the
                    // shot, and the image comes back through onShot; otherwise a preview is opened
                    // on currentPreview, or on previewU when none is chosen or the U original is
                    // missing.
                    if (CameraData.getInstance().getCameraInstance().getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_WIFI || CameraData.getInstance().getCameraInstance().getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_USB) {
                        if (CameraData.getInstance().isPreviewVisible()) {
                            // take shot
                            LiteCamera camera = CameraData.getInstance().getCameraInstance();
                            camera.takeShot(true);
                            ignore = true;
                        } else {
                            File uFile = new File(Define.SEBUM_ORG_U_FILE);
                            File tFile = new File(Define.SEBUM_ORG_T_FILE);
                            if (currentPreview == null || !uFile.exists()) {
                                currentPreview = previewU;
                                startPreview();
                            } else {
                                // When a zone is already chosen the preview starts and the key
                                // reports false; only the first-capture and fallback paths reach
                                // the true assignment below.
                                if (currentPreview == previewU) {
                                    startPreview();
                                    ignore = false;
                                    break;
                                } else if (currentPreview == previewT) {
                                    startPreview();
                                    ignore = false;
                                    break;
                                } else {
                                    startPreview();
                                }
                            }
                            ignore = true;
                        }
                    } else {
                        // With no connection the ping and socket are started and
                        // isCameraPreviewRequest is set, so the WIFI callback opens the preview
                        // later; if a ping is already running a disconnect dialog is shown and the
                        // key reports false.
                        if (!CameraData.getInstance().isPingProcessRunning()) {
                            CameraData.getInstance().getCameraInstance().makeCameraPing();
                            CameraData.getInstance().getCameraInstance().makeSocket();
                            isCameraPreviewRequest = true;
                            ignore = true;
                        } else {
                            Utils.showDisconnectDialog();
                            ignore = false;
                        }
                    }
                    break;

                // The CO off key closes a visible preview and always reports true.
                case KEY_ID_MENU_CO_OFF:
                    if (CameraData.getInstance().isPreviewVisible()) {
                        stopPreview(false);
                    }
                    ignore = true;
                    break;

                // The mode key is swallowed during a preview; with both originals and a missing
                // result it runs the analysis; otherwise it reports the negation of the SharedData
                // diagnosed flag.
                case KEY_ID_MENU_MODE:
                    if (CameraData.getInstance().isPreviewVisible()) {
                        ignore = true;
                        break;
                    }
                    if (isExistUOrgImage() && isExistTOrgImage() && (SharedData.getInstance().getSebumUResultValue() == 0 || SharedData.getInstance().getSebumTResultValue() == 0)) {
                        SebumDiagnosisLayoutController.this.runDiagnosis();
                        ignore = true;
                        break;
                    }

                    if (SharedData.getInstance().isIsDiagnosised()) {
                        ignore = false;
                        break;
                    } else {
                        ignore = true;
                        break;
                    }
            }
            return ignore;
        }
    };

    /**
     * Adds or removes the same mKeyListener instance, so a removal matches the earlier
     * registration.
     */
    public void setKeyListener(boolean active) {
        if (active) {
            CameraData.getInstance().setKeyListener(mKeyListener);
        } else {
            CameraData.getInstance().removeKeyListener(mKeyListener);
        }
    }

    /**
     * Ties every container's preferred size to the root pane. For example, a root of 1000 by 800
     * gives content 928 by 770, an image area 770 × 0.7 = 539 high, and a preview row of 896 by
     * 523, provided the layout honours these preferred sizes.
     */
    private void bindResizeProperty() {
        contentContainer.prefWidthProperty().bind(rootPane.widthProperty().subtract(72));
        contentContainer.prefHeightProperty().bind(rootPane.heightProperty().subtract(30));
        imageContainer.prefWidthProperty().bind(contentContainer.widthProperty());
        imageContainer.prefHeightProperty().bind(contentContainer.heightProperty().multiply(0.7));
        previewContainer.prefWidthProperty().bind(imageContainer.widthProperty().subtract(32));
        previewContainer.prefHeightProperty().bind(imageContainer.heightProperty().subtract(16));
        seperator.prefWidthProperty().bind(previewContainer.widthProperty());
        buttonContainer.prefWidthProperty().bind(seperator.widthProperty());
        progressContainer.prefWidthProperty().bind(previewContainer.widthProperty());
        resultContainer.prefWidthProperty().bind(imageContainer.widthProperty().subtract(8));
        descriptionView.prefWidthProperty().bind(resultContainer.widthProperty());
    }


    /**
     * The order matters: the canvases must exist before show*Image draws on them, and the customer
     * bars must exist before refreshRatingText, which resets them when the U result is zero.
     */
    private void initView() {
        bindResizeProperty();
        dynamicResizeImageView();
        refreshDiagnosisBtn();
        refreshCameraImage();
        if (SharedData.getInstance().getSebumUResultValue() != 0) {
            showDiagImage(U_TYPE);
        } else {
            showOrgImage(U_TYPE);
        }
        if (SharedData.getInstance().getSebumTResultValue() != 0) {
            showDiagImage(T_TYPE);
        } else {
            showOrgImage(T_TYPE);
        }
        // The toggle label follows isOrgImageShow, which at this point holds the result of the
        // T-zone call above; with no U result it is forced to the taken-photo label.
        if (SharedData.getInstance().getSebumUResultValue() == 0) {
            refreshImageToggleBtn(false);
        } else {
            refreshImageToggleBtn(isOrgImageShow);
        }
        refreshTitle();
        refreshGuideImage();
        refreshResultDescription();
        addAvgSebumUProgressBar();
        addAvgSebumTProgressBar();
        addCustomerSebumUProgressBar();
        addCustomerSebumTProgressBar();
        refreshRatingText();

        // Outside the diagnosis menu the guide labels switch to the none-image style, replacing
        // what refreshGuideImage set above, and the camera thumbnails are hidden, since capture is
        // only allowed in the diagnosis menu.
        if (SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS) {
            sebumUguideImage.getStyleClass().clear();
            sebumTguideImage.getStyleClass().clear();
            sebumUguideImage.getStyleClass().add("none-image");
            sebumTguideImage.getStyleClass().add("none-image");
            cameraThumbU.visibleProperty().setValue(false);
            cameraThumbT.visibleProperty().setValue(false);
        }
    }

    /**
     * Posted to the FX thread; only the two average bars are animated again for the new age.
     */
    public void ageChanged() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                refreshAvgProgress();
            }
        });
    }

    /**
     * Posted to the FX thread so the guide styles are swapped safely when gender changes
     * elsewhere.
     */
    public void genderChanged() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                refreshGuideImage();
            }
        });
    }

    /**
     * Clears the style classes first so only one guide style stays; any gender value other than
     * the exact "gender_female", null included, gets the male images, and calling equals on the
     * literal avoids a null check.
     */
    private void refreshGuideImage() {
        sebumUguideImage.getStyleClass().clear();
        sebumTguideImage.getStyleClass().clear();
        if ("gender_female".equals(SharedData.getInstance().getUserGender())) {
            sebumUguideImage.getStyleClass().add("sebumU-guideimage-female");
            sebumTguideImage.getStyleClass().add("sebumT-guideimage-female");
        } else {
            sebumUguideImage.getStyleClass().add("sebumU-guideimage-male");
            sebumTguideImage.getStyleClass().add("sebumT-guideimage-male");
        }
    }

    /**
     * Both zones get the same standard value, taken from the current skin type and age, and each
     * bar restarts from zero.
     */
    private void refreshAvgProgress() {

        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());

        // Two key frames move the wrapper linearly from 0 at second 0 to the target at second 1,
        // which the bar shows as a one-second count-up.
        final Timeline countDown1 = new Timeline(
                new KeyFrame(
                        Duration.seconds(0),
                        new KeyValue(avgSebumUCountWork, 0)
                ),
                new KeyFrame(
                        Duration.seconds(1),
                        new KeyValue(avgSebumUCountWork, skinData.getStandardValue("MODE_SKIN_SEBUM", SharedData.getInstance().getAgeValue()))
                )
        );
        countDown1.play();

        final Timeline countDown2 = new Timeline(
                new KeyFrame(
                        Duration.seconds(0),
                        new KeyValue(avgSebumTCountWork, 0)
                ),
                new KeyFrame(
                        Duration.seconds(1),
                        new KeyValue(avgSebumTCountWork, skinData.getStandardValue("MODE_SKIN_SEBUM", SharedData.getInstance().getAgeValue()))
                )
        );
        countDown2.play();


    }

    /**
     * Animates the customer bars from zero to the stored U and T results; when a result is zero
     * they simply stay at zero.
     */
    private void refreshCustomerProgress() {

        final Timeline countDown1 = new Timeline(
                new KeyFrame(
                        Duration.seconds(0),
                        new KeyValue(customerSebumUCountWork, 0)
                ),
                new KeyFrame(
                        Duration.seconds(1),
                        new KeyValue(customerSebumUCountWork, SharedData.getInstance().getSebumUResultValue())
                )
        );
        countDown1.play();

        final Timeline countDown2 = new Timeline(
                new KeyFrame(
                        Duration.seconds(0),
                        new KeyValue(customerSebumTCountWork, 0)
                ),
                new KeyFrame(
                        Duration.seconds(1),
                        new KeyValue(customerSebumTCountWork, SharedData.getInstance().getSebumTResultValue())
                )
        );
        countDown2.play();

    }

    /**
     * Creates both canvases and sizes every overlay to the U preview stack, so the guide label,
     * camera thumbnail and dim view of each zone cover the same area as its canvas.
     */
    private void dynamicResizeImageView() {
        previewU = new ResizableCanvas(true);
        previewU.minWidth(0);
        previewU.minHeight(0);
        StackPane.setAlignment(previewU, Pos.CENTER);

        // Index 0 places the canvas beneath the other children of the StackPane, so the guide
        // label, thumbnail and dim overlay draw on top of it.
        previewUContainer.getChildren().add(0, previewU);

        previewT = new ResizableCanvas(true);
        previewT.minWidth(0);
        previewT.minHeight(0);
        StackPane.setAlignment(previewT, Pos.CENTER);

        previewTContainer.getChildren().add(0, previewT);

        // Both zone columns follow the preview row's height, which bindResizeProperty already ties
        // to the root pane.
        UZoneContainer.prefHeightProperty().bind(previewContainer.heightProperty());
        TZoneContainer.prefHeightProperty().bind(previewContainer.heightProperty());

        sebumUguideImage.prefWidthProperty().bind(previewUContainer.widthProperty());
        sebumUguideImage.prefHeightProperty().bind(previewUContainer.heightProperty());
        cameraThumbU.prefWidthProperty().bind(previewUContainer.widthProperty());
        cameraThumbU.prefHeightProperty().bind(previewUContainer.heightProperty());
        dimViewU.prefWidthProperty().bind(previewUContainer.widthProperty());
        dimViewU.prefHeightProperty().bind(previewUContainer.heightProperty());

        sebumTguideImage.prefWidthProperty().bind(previewUContainer.widthProperty());
        sebumTguideImage.prefHeightProperty().bind(previewUContainer.heightProperty());
        cameraThumbT.prefWidthProperty().bind(previewUContainer.widthProperty());
        cameraThumbT.prefHeightProperty().bind(previewUContainer.heightProperty());
        dimViewT.prefWidthProperty().bind(previewUContainer.widthProperty());
        dimViewT.prefHeightProperty().bind(previewUContainer.heightProperty());

        // On every layout change of the U column a recommended size is computed from its width and
        // its height less 30, then applied to both stacks and both canvases, so the two zones
        // always stay the same size; the T column's own bounds are not observed.
        UZoneContainer.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {

            @Override
            public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
                Size size = Utils.getRecommendBounds(newValue.getWidth(), newValue.getHeight() - 30);
                previewUContainer.prefWidthProperty().setValue(size.width);
                previewUContainer.prefHeightProperty().setValue(size.height);
                previewTContainer.prefWidthProperty().setValue(size.width);
                previewTContainer.prefHeightProperty().setValue(size.height);
                previewU.widthProperty().setValue(size.width);
                previewU.heightProperty().setValue(size.height);
                previewT.widthProperty().setValue(size.width);
                previewT.heightProperty().setValue(size.height);
            }
        });

        // Listener with an empty body; size changes of the U preview stack have no effect here.
        previewUContainer.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {

            @Override
            public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {

            }
        });


    }

    /**
     * Builds the U average bar with a total of 100 and the "%.0f" label format, so a value of 37.6
     * shows as "38"; the wrapper is new on each call, and the bar is bound to the container width.
     */
    private void addAvgSebumUProgressBar() {
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";
        avgSebumUCountWork = new ReadOnlyDoubleWrapper();


        final ProgressIndicatorBar bar = new ProgressIndicatorBar(avgSebumUCountWork.getReadOnlyProperty(), TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false);
        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());

        final Timeline countDown = new Timeline(
                new KeyFrame(
                        Duration.seconds(0),
                        new KeyValue(avgSebumUCountWork, 0)
                ),
                new KeyFrame(
                        Duration.seconds(1),
                        new KeyValue(avgSebumUCountWork, skinData.getStandardValue("MODE_SKIN_SEBUM", SharedData.getInstance().getAgeValue()))
                )
        );
        countDown.play();
        bar.getStyleClass().add("avg-progress-bar");
        bar.prefWidthProperty().bind(avgSebumUProgressContainer.widthProperty());
        avgSebumUProgressContainer.getChildren().add(bar);
    }

    /**
     * Same as the average bar but animates to the stored U result and keeps the bar in a field so
     * it can be reset later.
     */
    private void addCustomerSebumUProgressBar() {
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";
        customerSebumUCountWork = new ReadOnlyDoubleWrapper();

        customerSebumUProgressbar = new ProgressIndicatorBar(customerSebumUCountWork.getReadOnlyProperty(), TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false);
        final Timeline countDown = new Timeline(
                new KeyFrame(
                        Duration.seconds(0),
                        new KeyValue(customerSebumUCountWork, 0)
                ),
                new KeyFrame(
                        Duration.seconds(1),
                        new KeyValue(customerSebumUCountWork, SharedData.getInstance().getSebumUResultValue())
                )
        );
        countDown.play();
        customerSebumUProgressbar.getStyleClass().add("customer-progress-bar");
        customerSebumUProgressbar.prefWidthProperty().bind(customerSebumUProgressContainer.widthProperty());
        customerSebumUProgressContainer.getChildren().add(customerSebumUProgressbar);

    }


    /**
     * T-zone twin of addAvgSebumUProgressBar; it uses the same standard value as the U zone.
     */
    private void addAvgSebumTProgressBar() {
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";
        avgSebumTCountWork = new ReadOnlyDoubleWrapper();
        final ProgressIndicatorBar bar = new ProgressIndicatorBar(avgSebumTCountWork.getReadOnlyProperty(), TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false);
        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
        final Timeline countDown = new Timeline(
                new KeyFrame(
                        Duration.seconds(0),
                        new KeyValue(avgSebumTCountWork, 0)
                ),
                new KeyFrame(
                        Duration.seconds(1),
                        new KeyValue(avgSebumTCountWork, skinData.getStandardValue("MODE_SKIN_SEBUM", SharedData.getInstance().getAgeValue()))
                )
        );
        countDown.play();
        bar.getStyleClass().add("avg-progress-bar");
        bar.prefWidthProperty().bind(avgSebumTProgressContainer.widthProperty());
        avgSebumTProgressContainer.getChildren().add(bar);
    }

    /**
     * T-zone twin of addCustomerSebumUProgressBar, animating to the stored T result.
     */
    private void addCustomerSebumTProgressBar() {
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";
        customerSebumTCountWork = new ReadOnlyDoubleWrapper();

        customerSebumTProgressbar = new ProgressIndicatorBar(customerSebumTCountWork.getReadOnlyProperty(), TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false);
        final Timeline countDown = new Timeline(
                new KeyFrame(
                        Duration.seconds(0),
                        new KeyValue(customerSebumTCountWork, 0)
                ),
                new KeyFrame(
                        Duration.seconds(1),
                        new KeyValue(customerSebumTCountWork, SharedData.getInstance().getSebumTResultValue())
                )
        );
        countDown.play();
        customerSebumTProgressbar.getStyleClass().add("customer-progress-bar");
        customerSebumTProgressbar.prefWidthProperty().bind(customerSebumTProgressContainer.widthProperty());
        customerSebumTProgressContainer.getChildren().add(customerSebumTProgressbar);
    }

    /**
     * Handler for the diagnosis button; it has the same effect as the key shortcuts that call
     * runDiagnosis.
     */
    @FXML
    private void diagnosisBtnAction(ActionEvent event) {
        runDiagnosis();
    }


    /**
     * Starts the analysis unless one is already running, and returns at once; results arrive in
     * the state listener below.
     */
    private void runDiagnosis() {
        if (isAnalysisRunning) {
            return;
        }
        ChoiceBox choiceBox = (ChoiceBox) rootPane.getScene().lookup("#ageChoiceBtn");
        Log.e(TAG, "choiceBox:" + choiceBox);
        // The task reads the two original captures and writes the two diagnosis images to the
        // fixed Define paths, using the algorithm registered under "SEBUM_R".
        final SebumAnalysisTask task = new SebumAnalysisTask(Define.SEBUM_ORG_U_FILE, Define.SEBUM_ORG_T_FILE, Define.SEBUM_U_DIAG_FILE, Define.SEBUM_T_DIAG_FILE, AlgoUtil.getAlgo("SEBUM_R"));
        // Worker state changes are delivered on the FX thread, so this listener can update
        // controls directly; a success with a null value is treated like a failure.
        task.stateProperty().addListener((ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState) -> {
            System.out.println("state-1:" + newState.toString());
            if (newState == Worker.State.FAILED || newState == Worker.State.CANCELLED
                    || (newState == Worker.State.SUCCEEDED && task.getValue() == null)) {
                // Every exit clears the running flag and hides the dim overlay, so a later press
                // can retry.
                isAnalysisRunning = false;
                Log.e(TAG, "analysis " + newState + ": " + task.getException());
                hideWaitingView();
                Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("AnalysisFail"));
            } else if (newState == Worker.State.SUCCEEDED) {
                isAnalysisRunning = false;
                System.out.println("state-2:" + newState.toString());

                // The result array holds the U score at index 0 and the T score at index 1.
                SharedData.getInstance().setSebumUResultValue(task.getValue()[0]);
                SharedData.getInstance().setSebumTResultValue(task.getValue()[1]);
                showDiagImage(U_TYPE);
                showDiagImage(T_TYPE);

                // Labels, thumbnails and bars are refreshed only after both scores are stored,
                // because each of them reads the scores from SharedData.
                refreshTitle();
                refreshCameraImage();
                refreshCustomerProgress();
                hideWaitingView();
                refreshRatingText();
                refreshResultDescription();
                // Clearing currentPreview makes the next capture start again at the U zone.
                currentPreview = null;
                refreshDiagnosisBtn();
            }
        });

        // The flag is set before the thread starts, so a second press during start-up returns at
        // the guard.
        isAnalysisRunning = true;
        Thread th = new Thread(task);
        th.start();

        // The dim overlay with spinners covers both zones until the listener hides it.
        showWaitingView();
    }

    /**
     * Draws the zone's diagnosis image. Under main menu 2 the working file is used; otherwise the
     * stored path is joined to the customer folder with the file separator. A missing file goes through
     * the IOException path, which clears the canvas and shows the guide label. The flag and toggle
     * are updated first, even if the file is missing.
     */
    private void showDiagImage(int imgType) {

        isOrgImageShow = false;
        refreshImageToggleBtn(isOrgImageShow);
        BufferedImage img = null;

        if (imgType == U_TYPE) {
            try {
                File f = null;
                if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
                    f = new File(Define.SEBUM_U_DIAG_FILE);
                } else {
                    f = new File(SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator + SharedData.getInstance().getCurrentSkinDiagInfo().getSebumUDiagImagePath());
                }
                Log.e(TAG, "showDiagImage:" + f.getAbsolutePath());
                if (!f.exists()) {
                    throw new IOException();
                }
                WritableImage writeImage = DrawingUtils.drawImage(f, this.previewU, U_TYPE);
                sebumUguideImage.setVisible(false);
                previewU.setImage(writeImage);
            } catch (IOException ex) {
                sebumUguideImage.setVisible(true);
                previewU.setImage(null);
                ex.printStackTrace();
            }
        } else {
            try {
                File f = null;
                if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
                    f = new File(Define.SEBUM_T_DIAG_FILE);
                } else {
                    f = new File(SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator + SharedData.getInstance().getCurrentSkinDiagInfo().getSebumTDiagImagePath());
                }
                if (!f.exists()) {
                    throw new IOException();
                }
                WritableImage writeImage = DrawingUtils.drawImage(f, this.previewT, T_TYPE);
                sebumTguideImage.setVisible(false);
                previewT.setImage(writeImage);
            } catch (IOException ex) {
                sebumTguideImage.setVisible(true);
                previewT.setImage(null);
                ex.printStackTrace();
            }
        }
    }


    /**
     * Loads the popup with the app's resource bundle and shows it before positioning, because its
     * width and height are only known after show; it is then centred on the main stage, for
     * example a stage at x 100, 1000 wide, with a 200-wide popup gives x = 100 + 500 − 100 = 500.
     */
    private void showProgressDialog() {
        try {
            Parent root = FXMLLoader.load(AramLite.class.getResource("fxml/progress_popup2.fxml"), SharedData.getInstance().getResourceBundle());
            mProgressStage = new Stage();
            mProgressStage.setScene(new Scene(root));
            mProgressStage.setResizable(false);
            mProgressStage.initStyle(StageStyle.UTILITY);
            mProgressStage.show();
            double xPos = SharedData.getInstance().getStage().getX() + (SharedData.getInstance().getStage().getWidth() / 2) - (mProgressStage.getWidth() / 2);
            double yPos = SharedData.getInstance().getStage().getY() + (SharedData.getInstance().getStage().getHeight() / 2) - (mProgressStage.getHeight() / 2);
            mProgressStage.setX(xPos);
            mProgressStage.setY(yPos);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closing is skipped when no popup was ever created.
     */
    private void hideProgressDialog() {
        if (mProgressStage != null) {
            mProgressStage.close();
        }
    }

    /**
     * Draws each preview frame onto the canvas chosen by currentPreview, on the calling thread;
     * anything other than previewU, null included, draws to the T canvas. Returns true without
     * drawing when CameraData reports the preview hidden, and false otherwise, including after a
     * decode error.
     */
    public boolean onPreview(byte[] bytes) {
        if (!CameraData.getInstance().isPreviewVisible()) {
            return true;
        }
        try {
            if (currentPreview == previewU) {
                DrawingUtils.drawImage(bytes, previewU, U_TYPE);
            } else {
                DrawingUtils.drawImage(bytes, previewT, T_TYPE);
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Runs on the FX thread: it stops both timers so neither the delayed progress dialog nor the
     * timeout error fires, hides the active zone's guide label, closes any dialog, starts the
     * preview in CameraData and updates the title.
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
                if (currentPreview == previewU) {
                    sebumUguideImage.setVisible(false);
                } else {
                    sebumTguideImage.setVisible(false);
                }
                Utils.hideProgressDialog();
                CameraData.getInstance().startPreview();
                refreshTitle();
            }
        });
        return false;
    }

    /**
     * Handles a captured frame on the FX thread: it saves it as the active zone's original, clears
     * stale results, redraws, and moves currentPreview to the other zone.
     */
    public boolean onShot(byte[] bytes) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {

                // A null frame means the shot failed; the controls are restored, the preview is
                // closed without saving anything and an error dialog is shown.
                if (bytes == null) {
                    refreshDiagnosisBtn();
                    refreshTitle();
                    refreshCameraImage();
                    if (SharedData.getInstance().getSebumUResultValue() != 0) {
                        refreshImageToggleBtn(true);
                    } else {
                        refreshImageToggleBtn(false);
                    }
                    stopPreview(false);
                    refreshRatingText();
                    Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("FailShot"));
                    return;
                }


                // In wizard mode a new shot after any result wipes all four image files, so the
                // next pair starts a fresh session; the flag makes both zones redraw below.
                boolean isResetImage = false;
                if (SharedData.getInstance().getAppMode() == SharedData.AppMode.WIZARD && (SharedData.getInstance().getSebumUResultValue() != 0 || SharedData.getInstance().getSebumTResultValue() != 0)) {
                    deleteAllImage();
                    isResetImage = true;
                }
                CameraData.getInstance().getCameraInstance().stopPreview();

                // Both scores are reset to zero in every mode, because a new capture makes any
                // earlier analysis stale.
                SharedData.getInstance().setSebumUResultValue(0);
                SharedData.getInstance().setSebumTResultValue(0);

                // Without the wizard wipe only the active zone's diagnosis file is removed, and
                // the other zone keeps its images.
                deleteDiagnosisImage();
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                try {
                    BufferedImage image = ImageIO.read(bais);
                    // Scalr keeps the aspect ratio while fitting inside 640 by 480, so a 1920 by
                    // 1080 frame becomes 640 by 360.
                    BufferedImage resizeImage = Scalr.resize(image, 640, 480);
                    if (currentPreview == previewU) {
                        ImageIO.write(resizeImage, "jpg", new File(Define.SEBUM_ORG_U_FILE));
                    } else {
                        ImageIO.write(resizeImage, "jpg", new File(Define.SEBUM_ORG_T_FILE));
                    }
                    resizeImage.flush();
                    image.flush();
                    if (bais != null) {
                        bais.close();
                    }
                } catch (IOException ex) {
                    // Decode and write errors are only logged; the UI below is refreshed either
                    // way.
                    Logger.getLogger(SebumDiagnosisLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                }
                refreshDiagnosisBtn();
                refreshTitle();
                refreshCameraImage();
                refreshImageToggleBtn(false);

                // stopPreview(true) draws the newly saved original for the current zone, so it
                // must run before currentPreview is flipped below.
                stopPreview(true);
                if (isResetImage && SharedData.getInstance().getAppMode() == SharedData.AppMode.WIZARD) {
                    showOrgImage(U_TYPE);
                    showOrgImage(T_TYPE);
                    refreshTitle();
                }
                refreshRatingText();
                refreshResultDescription();
                // Alternates the target zone, so the next shot fills the other zone.
                if (currentPreview == previewU) {
                    currentPreview = previewT;
                } else {
                    currentPreview = previewU;
                }
                // With the auto-analyzing setting on, which defaults to off, the analysis starts
                // as soon as both originals exist.
                boolean isAutoAnalyzing = Utils.getSettingBooleanData("setting_auto_analyzing", false);
                if (isAutoAnalyzing) {
                    if (isExistUOrgImage() && isExistTOrgImage()) {
                        runDiagnosis();
                    }
                }
            }
        });
        return false;
    }

    /**
     * Disables the button once both scores exist and enables it once both originals exist; in any
     * other case the disabled state is left as it was, for example still disabled by startPreview.
     */
    private void refreshDiagnosisBtn() {
        File uFile = new File(Define.SEBUM_ORG_U_FILE);
        File tFile = new File(Define.SEBUM_ORG_T_FILE);
        if (uFile == null || tFile == null) {
            return;
        }
        if (SharedData.getInstance().getSebumUResultValue() != 0 && SharedData.getInstance().getSebumTResultValue() != 0) {
            diagnosisBtn.disableProperty().setValue(Boolean.TRUE);
        } else {
            if (uFile.exists() && tFile.exists()) {
                diagnosisBtn.disableProperty().setValue(Boolean.FALSE);
            }
        }
    }

    /**
     * Each zone's thumbnail takes the recapture style when its original file exists and the plain
     * camera style when it does not.
     */
    private void refreshCameraImage() {
        File uFile = new File(Define.SEBUM_ORG_U_FILE);
        if (uFile.exists()) {
            cameraThumbU.getStyleClass().clear();
            cameraThumbU.getStyleClass().add("camera-thumb-recapture");
        } else {
            cameraThumbU.getStyleClass().clear();
            cameraThumbU.getStyleClass().add("camera-thumb");
        }

        File tFile = new File(Define.SEBUM_ORG_T_FILE);
        if (tFile.exists()) {
            cameraThumbT.getStyleClass().clear();
            cameraThumbT.getStyleClass().add("camera-thumb-recapture");
        } else {
            cameraThumbT.getStyleClass().clear();
            cameraThumbT.getStyleClass().add("camera-thumb");
        }
    }

    /**
     * During a preview only the active zone's label changes, with null counting as U. Otherwise
     * each zone is labelled on its own: with a zero score, by guide visibility and whether a
     * diagnosis image exists; with a score, "Complete" in the diagnosis menu, or the record's date
     * plus the kind of image shown.
     */
    private void refreshTitle() {

        if (CameraData.getInstance().isPreviewVisible()) {
            if (currentPreview == null || currentPreview == previewU) {
                uTitleLabel.setText(SharedData.getInstance().getResourceBundle().getString("Previewing"));
            } else {
                tTitleLabel.setText(SharedData.getInstance().getResourceBundle().getString("Previewing"));
            }
        } else {
            if (SharedData.getInstance().getSebumUResultValue() == 0) {
                if (sebumUguideImage.isVisible()) {
                    if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
                        uTitleLabel.setText(SharedData.getInstance().getResourceBundle().getString("Sebum") + " " + SharedData.getInstance().getResourceBundle().getString("MeasurePoint"));
                    } else {
                        uTitleLabel.setText(SharedData.getInstance().getResourceBundle().getString("None"));
                    }

                } else if (!isExistUDiagImage()) {
                    uTitleLabel.setText(SharedData.getInstance().getResourceBundle().getString("TakenImage"));
                } else {
                    uTitleLabel.setText(SharedData.getInstance().getResourceBundle().getString("DiagnosisImage"));
                }

            } else {
                if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
                    uTitleLabel.setText(SharedData.getInstance().getResourceBundle().getString("Complete"));
                } else {
                    long diagDate = SharedData.getInstance().getCurrentSkinDiagInfo().getDiagDate();
                    // The stored diagnosis time in milliseconds is formatted as year-month-day in
                    // the default time zone before the image kind.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = new Date(diagDate);
                    // The toggle reads "ShowDiagnosisPhoto" while originals are on screen, so the
                    // title then names the taken image.
                    if (toggleImageBtn.getText().equals(SharedData.getInstance().getResourceBundle().getString("ShowDiagnosisPhoto"))) {
                        uTitleLabel.setText(df.format(date) + " " + SharedData.getInstance().getResourceBundle().getString("TakenImage"));
                    } else {
                        uTitleLabel.setText(df.format(date) + " " + SharedData.getInstance().getResourceBundle().getString("DiagnosisImage"));
                    }
                }
            }

            if (SharedData.getInstance().getSebumTResultValue() == 0) {
                if (sebumTguideImage.isVisible()) {
                    if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
                        tTitleLabel.setText(SharedData.getInstance().getResourceBundle().getString("Sebum") + " " + SharedData.getInstance().getResourceBundle().getString("MeasurePoint"));
                    } else {
                        tTitleLabel.setText(SharedData.getInstance().getResourceBundle().getString("None"));
                    }

                } else if (!isExistTDiagImage()) {
                    tTitleLabel.setText(SharedData.getInstance().getResourceBundle().getString("TakenImage"));
                } else {
                    tTitleLabel.setText(SharedData.getInstance().getResourceBundle().getString("DiagnosisImage"));
                }

            } else {
                if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
                    tTitleLabel.setText(SharedData.getInstance().getResourceBundle().getString("Complete"));
                } else {
                    long diagDate = SharedData.getInstance().getCurrentSkinDiagInfo().getDiagDate();

                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = new Date(diagDate);
                    if (toggleImageBtn.getText().equals(SharedData.getInstance().getResourceBundle().getString("ShowDiagnosisPhoto"))) {
                        tTitleLabel.setText(df.format(date) + " " + SharedData.getInstance().getResourceBundle().getString("TakenImage"));
                    } else {
                        tTitleLabel.setText(df.format(date) + " " + SharedData.getInstance().getResourceBundle().getString("DiagnosisImage"));
                    }
                }

            }
        }
    }

    /**
     * Clicks count only in the diagnosis menu and with the primary button.
     */
    @FXML
    private void previewUClicked(MouseEvent event) {

        Log.e(TAG, "preview U Clicked");

        if (SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS) {
            return;
        }
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        if (CameraData.getInstance().getCameraInstance().getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_WIFI || CameraData.getInstance().getCameraInstance().getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_USB) {
            if (CameraData.getInstance().isPreviewVisible()) {
                // While a preview runs, a click on the other zone is ignored, and a click on the
                // active zone takes the shot.
                if (currentPreview != previewU) {
                    return;
                }
                currentPreview = previewU;
                // take shot
                LiteCamera camera = CameraData.getInstance().getCameraInstance();
                camera.takeShot(true);
            } else {
                currentPreview = previewU;
                startPreview();
            }
        } else {
            if (!CameraData.getInstance().isPingProcessRunning()) {
                CameraData.getInstance().getCameraInstance().makeCameraPing();
                CameraData.getInstance().getCameraInstance().makeSocket();
                isCameraPreviewRequest = true;
            } else {
                Utils.showDisconnectDialog();
            }
        }
    }

    /**
     * Shows the progress dialog 300 ms after startPreview; if onPreviewReady arrives first it
     * stops this timeline and the dialog never appears.
     */
    final Timeline showProgressWorker = new Timeline(
            new KeyFrame(
                    Duration.millis(300),
                    new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            Utils.showProgressDialog();
                        }
                    }
            )
    );

    /**
     * Fires 3000 ms after startPreview unless onPreviewReady stops it first; it then closes the
     * dialog, reports an init error and closes the preview.
     */
    final Timeline progressTimeoutWorker = new Timeline(
            new KeyFrame(
                    Duration.millis(3000),
                    new EventHandler<ActionEvent>() {
                        @Override
                        public void handle(ActionEvent event) {
                            Utils.hideProgressDialog();
                            Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("InitError"));
                            stopPreview(false);
                        }
                    }
            )
    );

    /**
     * Shows the active zone's cancel button and asks CameraData to start the preview with the
     * sebum LED index.
     */
    private void startPreview() {
        Log.e(TAG, "currentPreview:" + currentPreview);
        if (currentPreview == previewU) {
            previewUCancelBtn.visibleProperty().setValue(Boolean.TRUE);
        } else {
            previewTCancelBtn.visibleProperty().setValue(Boolean.TRUE);
        }
        CameraData.getInstance().startPreview(LED.getInstance().getSebumIndex());
        // The diagnosis and toggle buttons stay disabled during the preview; stopPreview enables
        // them again through its refresh calls when their conditions hold.
        diagnosisBtn.disableProperty().setValue(Boolean.TRUE);
        toggleImageBtn.disableProperty().setValue(Boolean.TRUE);

        // For device version codes of 402 and above the guide label and title wait for
        // onPreviewReady, with both timers armed; below that they are updated at once.
        if (CameraData.getInstance().getDeviceVersionCode() >= 402) {
            if (showProgressWorker != null) {
                showProgressWorker.stop();
                // Stopping before play restarts each timeline from time zero, so a second
                // startPreview gets the full delay again.
                showProgressWorker.setCycleCount(1);
                showProgressWorker.play();
            }
            if (progressTimeoutWorker != null) {
                progressTimeoutWorker.stop();
                progressTimeoutWorker.setCycleCount(1);
                progressTimeoutWorker.play();
            }
        } else {
            if (currentPreview == previewU) {
                sebumUguideImage.setVisible(false);
            } else {
                sebumTguideImage.setVisible(false);
            }
            refreshTitle();
        }
    }

    @FXML
    private void previewCancelAction(ActionEvent event) {
        stopPreview(false);
    }

    /**
     * T-zone twin of previewUClicked, with the same menu, button and connection checks.
     */
    @FXML
    private void previewTClicked(MouseEvent event) {

        Log.e(TAG, "preview T Clicked");

        if (SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS) {
            return;
        }
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }

        if (CameraData.getInstance().getCameraInstance().getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_WIFI || CameraData.getInstance().getCameraInstance().getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_USB) {
            if (CameraData.getInstance().isPreviewVisible()) {
                if (currentPreview != previewT) {
                    return;
                }
                currentPreview = previewT;
                // take shot
                LiteCamera camera = CameraData.getInstance().getCameraInstance();
                camera.takeShot(true);
            } else {
                currentPreview = previewT;
                startPreview();
            }
        } else {

            if (!CameraData.getInstance().isPingProcessRunning()) {
                CameraData.getInstance().getCameraInstance().makeCameraPing();
                CameraData.getInstance().getCameraInstance().makeSocket();
                isCameraPreviewRequest = true;
            } else {
                Utils.showDisconnectDialog();
            }
        }
    }

    /**
     * Closes the preview, hides both cancel buttons and clears the active canvas before redrawing
     * a still image. After a shot the new original is always shown; after a cancel the redraw
     * follows isOrgImageShow.
     */
    private void stopPreview(boolean isShot) {
        CameraData.getInstance().stopPreview();
        previewUCancelBtn.visibleProperty().setValue(Boolean.FALSE);
        previewTCancelBtn.visibleProperty().setValue(Boolean.FALSE);
        GraphicsContext graphic2D = currentPreview.getGraphicsContext2D();
        graphic2D.clearRect(0, 0, currentPreview.getWidth(), currentPreview.getHeight());

        if (isShot) {
            if (currentPreview == previewU) {
                showOrgImage(U_TYPE);
            } else {
                showOrgImage(T_TYPE);
            }
        } else {
            if (isOrgImageShow) {
                if (currentPreview == previewU) {
                    showOrgImage(U_TYPE);
                } else {
                    showOrgImage(T_TYPE);
                }
            } else {
                if (currentPreview == previewU) {
                    showDiagImage(U_TYPE);
                } else {
                    showDiagImage(T_TYPE);
                }
            }
        }

        // The refreshes come after the redraw because refreshTitle reads guide-label visibility,
        // which show*Image sets.
        refreshDiagnosisBtn();
        refreshImageToggleBtn(isOrgImageShow);
        refreshTitle();
        refreshCameraImage();
    }

    /**
     * Draws the zone's original capture and sets isOrgImageShow; in the diagnosis menu it reads
     * the fixed Define file, otherwise the customer's folder joined with the stored image path. A
     * missing file goes down the IOException path, which clears the canvas and shows the guide
     * label.
     */
    private void showOrgImage(int imgType) {
        isOrgImageShow = true;
        BufferedImage img = null;
        if (imgType == U_TYPE) {
            try {
                File f = null;
                if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
                    f = new File(Define.SEBUM_ORG_U_FILE);
                } else {
                    f = new File(SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator + SharedData.getInstance().getCurrentSkinDiagInfo().getSebumUImagePath());
                }
                if (!f.exists()) {
                    throw new IOException();
                }
                WritableImage writeImage = DrawingUtils.drawImage(f, this.previewU, U_TYPE);
                previewU.setImage(writeImage);
                sebumUguideImage.setVisible(false);
            } catch (IOException ex) {
                previewU.setImage(null);
                Log.e(TAG, ex.getMessage());
                sebumUguideImage.setVisible(true);
            }
        } else {
            try {
                File f = null;
                if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
                    f = new File(Define.SEBUM_ORG_T_FILE);
                } else {
                    f = new File(SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator + SharedData.getInstance().getCurrentSkinDiagInfo().getSebumTImagePath());
                }
                if (!f.exists()) {
                    throw new IOException();
                }
                WritableImage writeImage = DrawingUtils.drawImage(f, this.previewT, T_TYPE);
                previewT.setImage(writeImage);
                sebumTguideImage.setVisible(false);
            } catch (IOException ex) {
                previewT.setImage(null);
                Log.e(TAG, ex.getMessage());
                sebumTguideImage.setVisible(true);
            }
        }
    }

    /**
     * Swaps both zones together between diagnosis images and originals, then relabels the toggle
     * to offer the opposite view.
     */
    @FXML
    private void toggleImageBtnClicked(ActionEvent event) {
        if (isOrgImageShow) {
            showDiagImage(U_TYPE);
            showDiagImage(T_TYPE);
            refreshImageToggleBtn(false);
        } else {
            showOrgImage(U_TYPE);
            showOrgImage(T_TYPE);
            refreshImageToggleBtn(true);
        }
    }

    /**
     * A true argument means originals are on screen, so the button offers the diagnosis photo. The
     * button is enabled only when both scores are non-zero, and the title is refreshed because it
     * reads this text.
     */
    private void refreshImageToggleBtn(boolean showDiagnosisImage) {
        if (showDiagnosisImage) {
            toggleImageBtn.setText(SharedData.getInstance().getResourceBundle().getString("ShowDiagnosisPhoto"));
        } else {
            toggleImageBtn.setText(SharedData.getInstance().getResourceBundle().getString("ShowTakenPhoto"));
        }

        File uFile = null;
        File tFile = null;

        if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
            uFile = new File(Define.SEBUM_U_DIAG_FILE);
            tFile = new File(Define.SEBUM_T_DIAG_FILE);
        } else {
            uFile = new File(SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator + SharedData.getInstance().getCurrentSkinDiagInfo().getSebumUDiagImagePath());
            tFile = new File(SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator + SharedData.getInstance().getCurrentSkinDiagInfo().getSebumTDiagImagePath());
        }

        if (SharedData.getInstance().getSebumUResultValue() != 0 && SharedData.getInstance().getSebumTResultValue() != 0) {
            toggleImageBtn.disableProperty().setValue(Boolean.FALSE);
        } else {
            toggleImageBtn.disableProperty().setValue(Boolean.TRUE);
        }
        refreshTitle();
    }

    /**
     * Deletes both originals and both diagnosis images at the fixed Define paths, skipping files
     * that do not exist.
     */
    private void deleteAllImage() {
        File uFile = new File(Define.SEBUM_ORG_U_FILE);
        if (uFile != null && uFile.exists()) {
            uFile.delete();
        }
        File tFile = new File(Define.SEBUM_ORG_T_FILE);
        if (tFile != null && tFile.exists()) {
            tFile.delete();
        }
        uFile = new File(Define.SEBUM_U_DIAG_FILE);
        if (uFile != null && uFile.exists()) {
            uFile.delete();
        }
        tFile = new File(Define.SEBUM_T_DIAG_FILE);
        if (tFile != null && tFile.exists()) {
            tFile.delete();
        }
    }

    /**
     * Removes only the active zone's diagnosis file, with null counting as U, so the other zone's
     * processed image survives a recapture.
     */
    private void deleteDiagnosisImage() {
        if (currentPreview == null || currentPreview == previewU) {
            File uFile = new File(Define.SEBUM_U_DIAG_FILE);
            if (uFile != null && uFile.exists()) {
                uFile.delete();
            }
        }

        if (currentPreview == previewT) {
            File tFile = new File(Define.SEBUM_T_DIAG_FILE);
            if (tFile != null && tFile.exists()) {
                tFile.delete();
            }
        }

    }

    /**
     * In the diagnosis menu this checks the fixed U original; otherwise it checks the stored path
     * as given, and a null path returns false.
     */
    private boolean isExistUOrgImage() {
        File uFile = null;
        if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
            uFile = new File(Define.SEBUM_ORG_U_FILE);
        } else {
            String sebumUImagePath = SharedData.getInstance().getCurrentSkinDiagInfo().getSebumUImagePath();
            if (sebumUImagePath == null) {
                return false;
            }
            uFile = new File(sebumUImagePath);
        }
        if (uFile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * T-zone twin of isExistUOrgImage.
     */
    private boolean isExistTOrgImage() {
        File tFile = null;
        if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
            tFile = new File(Define.SEBUM_ORG_T_FILE);
        } else {
            String sebumTImagePath = SharedData.getInstance().getCurrentSkinDiagInfo().getSebumTImagePath();
            if (sebumTImagePath == null) {
                return false;
            }
            tFile = new File(sebumTImagePath);
        }
        if (tFile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the U diagnosis image; outside the diagnosis menu it uses the stored path as given.
     */
    private boolean isExistUDiagImage() {
        File uFile = null;

        if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
            uFile = new File(Define.SEBUM_U_DIAG_FILE);
        } else {
            uFile = new File(SharedData.getInstance().getCurrentSkinDiagInfo().getSebumUDiagImagePath());
        }
        if (uFile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * T-zone twin of isExistUDiagImage.
     */
    private boolean isExistTDiagImage() {
        File tFile = null;
        if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
            tFile = new File(Define.SEBUM_T_DIAG_FILE);
        } else {
            tFile = new File(SharedData.getInstance().getCurrentSkinDiagInfo().getSebumTDiagImagePath());
        }
        if (tFile.exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when both fixed diagnosis files exist.
     */
    private boolean isDiagnosised() {
        File uFile = new File(Define.SEBUM_U_DIAG_FILE);
        if (!uFile.exists()) {
            return false;
        }

        File tFile = new File(Define.SEBUM_T_DIAG_FILE);
        if (!tFile.exists()) {
            return false;
        }

        return true;
    }

    /**
     * The rating text comes from ResultUtil in both cases; a zero U score also resets both
     * customer bars, while a zero T score alone resets nothing.
     */
    private void refreshRatingText() {
        ResultUtil util = new ResultUtil();
        if (SharedData.getInstance().getSebumUResultValue() == 0) {
            ratingText.setText(util.getSebumRatingText());
            customerSebumUProgressbar.resetProgress();
            customerSebumTProgressbar.resetProgress();
        } else {
            ratingText.visibleProperty().setValue(Boolean.TRUE);
            ratingText.setText(util.getSebumRatingText());
        }
    }

    /**
     * The description is shown only when both scores are non-zero and is hidden otherwise.
     */
    private void refreshResultDescription() {
        ResultUtil util = new ResultUtil();
        int uValue = SharedData.getInstance().getSebumUResultValue();
        int tValue = SharedData.getInstance().getSebumTResultValue();
        if (uValue != 0 && tValue != 0) {
            descriptionView.visibleProperty().setValue(true);
            descriptionView.setText(util.getSebumResultDescription());
        } else {
            descriptionView.visibleProperty().setValue(false);
        }
    }

    private void showWaitingView() {
        //이곳에서 waitingView를 show합니다.
        dimViewU.visibleProperty().setValue(Boolean.TRUE);
        // The children are cleared before adding, so repeated calls keep a single indicator; −1
        // makes it an indeterminate spinner.
        dimViewU.getChildren().clear();
        dimViewU.getChildren().add(new ProgressIndicator(-1));
        dimViewT.visibleProperty().setValue(Boolean.TRUE);
        dimViewT.getChildren().clear();
        dimViewT.getChildren().add(new ProgressIndicator(-1));
    }

    private void hideWaitingView() {
        //이곳에서 waitingView를 hide합니다.
        dimViewU.visibleProperty().setValue(Boolean.FALSE);
        // Only visibility changes; the spinners stay in the dim views until the next
        // showWaitingView replaces them.
        dimViewT.visibleProperty().setValue(Boolean.FALSE);
    }
}
