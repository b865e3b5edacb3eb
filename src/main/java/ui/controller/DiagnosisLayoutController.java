/*
 * Runs one diagnosis screen for the mode held in a DiagnosisBundle. It shows a saved original or
 * result image, streams a live camera preview into a resizable canvas, saves a captured shot to
 * disk and runs the bundle's analysis task on a background thread. The outcome appears as an
 * animated score bar, a five-star rating and a text description. setDiagnosisBundle must be called
 * after FXML initialization, because initView and nearly every refresh method read the bundle.
 * Camera and key events reach this controller through listeners registered on the CameraData
 * singleton, and several of them post their UI work with Platform.runLater. The flag
 * isOrgImageShow, CameraData's preview-visible state and the bundle's result value (0 means not
 * yet analyzed) together decide which image, title and button states each refresh method picks.
 */
package ui.controller;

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
import java.io.InputStream;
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
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;

import ui.AramLite;
import ui.BuildOptions;
import ui.CameraData;
import ui.CameraListener;
import ui.Define;
import ui.KeyListener;
import ui.ProgressIndicatorBar;
import ui.ResizableCanvas;
import ui.ResultUtil;
import ui.SharedData;
import ui.algorithm.HairConverter;
import ui.algorithm.SkinDefineData;
import ui.bundles.DiagnosisBundle;

import util.DrawingUtils;
import util.Log;
import util.Utils;

public class DiagnosisLayoutController implements Initializable {

  /**
   * Log tag taken from the runtime class name, so every log line from this controller carries the
   * full class name.
   */
  private final String TAG = this.getClass().getName();
  /**
   * Stylesheet URLs are resolved once. The compare and crop dialogs add the skin one for SKIN_TYPE
   * and the hair one for every other diagnosis type.
   */
  private String skinThemeUrl = AramLite.class.getResource("fxml/css/skin1.css").toExternalForm();
  private String hairThemeUrl = AramLite.class.getResource("fxml/css/hair.css").toExternalForm();

  @FXML
  private VBox imageContainer;

  @FXML
  private AnchorPane rootPane;

  @FXML
  private HBox avgProgressContainer;

  @FXML
  private HBox customerProgressContainer;

  @FXML
  private Button diagnosisBtn;

  @FXML
  private StackPane previewContainer;

  /**
   * Not injected by FXML. dynamicResizeImageView creates it and inserts it at child index 0 of
   * previewContainer, so it is drawn beneath any children the FXML already put in that StackPane.
   */
  private ResizableCanvas preview;

  @FXML
  private Button previewCancelBtn;

  @FXML
  private Label guideImg;

  @FXML
  private Button compareBtn;

  private Stage mProgressStage;
  /**
   * Replaced on each showMessageDialog call, so it holds only the most recent popup.
   */
  private Stage mPopupStage;
  /**
   * Animated value behind the average bar, on a 0..100 scale. addAvgProgressBar creates it and
   * ageChanged animates it again.
   */
  private ReadOnlyDoubleWrapper avgCountWork;
  /**
   * Animated value behind the customer bar. playDiagnosisProgress animates it from 0 to the
   * bundle's result value.
   */
  private ReadOnlyDoubleWrapper customerCountWork;
  private ProgressController progressController;
  /**
   * True after showOrgImage runs and false once showDiagImage's posted task runs. stopPreview, the
   * toggle button and refreshTitle read it to decide which image to restore and which title to
   * show.
   */
  private boolean isOrgImageShow = false;

  @FXML
  private Label titleLabel;

  @FXML
  private Button toggleImageBtn;

  /**
   * Stays null until setDiagnosisBundle runs. initView and most refresh methods dereference it, so
   * none of them may run before that call.
   */
  private DiagnosisBundle mDIagnosisBundle = null;

  private Label modeNameLabel;

  private Label diagnosisNameLabel;

  /**
   * refreshRatingBar calls resetProgress on this bar, so addCustomerProgressBar must run before
   * any rating refresh.
   */
  private ProgressIndicatorBar customerProgress;

  @FXML
  private Label resultTitle;

  @FXML
  private Label ratingText;

  @FXML
  private TextArea descriptionView;

  @FXML
  private HBox ratingBar;

  @FXML
  private ToggleButton star1;

  @FXML
  private ToggleButton star2;

  @FXML
  private ToggleButton star3;

  @FXML
  private ToggleButton star4;

  @FXML
  private ToggleButton star5;

  @FXML
  private Label cameraThumb;

  @FXML
  private HBox dimView;

  private int index = 0;

  @FXML
  private VBox contentContainer;

  @FXML
  private VBox progressContainer;

  @FXML
  private Separator seperator;

  @FXML
  private VBox buttonContainer;

  @FXML
  private VBox resultContainer;

  @FXML
  private HBox ratingContainer;

  /**
   * Set when a shutter press or click finds the camera unconnected and starts a ping and socket.
   * The WIFI connection callback starts the preview once and then clears it.
   */
  private boolean isCameraPreviewRequest = false;

  @FXML
  private HBox extValueContainer;

  @FXML
  private Label extValueLabel;

  @FXML
  private Label extUnitLabel;

  @Override
  public void initialize(URL url, ResourceBundle rb) {
    Log.i(TAG, "initialize");
    // Only the camera listener is registered here. The view itself is built later by
    // setDiagnosisBundle, because it depends on the bundle.
    setListener();
  }

  /**
   * Stores the bundle and builds the view. Each call adds another preview canvas and another pair
   * of progress bars, so call it once per controller.
   */
  public void setDiagnosisBundle(DiagnosisBundle db) {
    Log.i(TAG, "setDIagnosisBundle");
    mDIagnosisBundle = db;
    initView();
  }

  public DiagnosisBundle getDiagnosisBundle() {
    return mDIagnosisBundle;
  }

  /**
   * Replaces any listener CameraData held with one that forwards preview, shot and ready events to
   * this controller and handles connection changes itself.
   */
  public void setListener() {
    CameraListener listener = new CameraListener() {
      @Override
      public boolean onPreview(byte[] data) {
        return DiagnosisLayoutController.this.onPreview(data);
      }

      @Override
      public boolean onShot(byte[] data) {
        return DiagnosisLayoutController.this.onShot(data);
      }

      @Override
      public boolean onConnection(CONNECTION_STATE state) {
        // On a plain disconnect the visible cancel button serves as the marker that a preview is
        // running. Only then is the preview stopped, on the FX application thread.
        if (state == CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED) {
          if (previewCancelBtn.visibleProperty().getValue()) {
            Platform.runLater(new Runnable() {
              @Override
              public void run() {
                stopPreview(false);
              }
            });
          }
        } else if (state == CONNECTION_STATE.CONNECTION_STATE_WIFI) {
          // A WIFI connection opens the preview only if an earlier shutter press or click asked
          // for it while the camera was disconnected. The flag is cleared so a later reconnect
          // does not reopen it.
          Platform.runLater(new Runnable() {
            @Override
            public void run() {
              if (isCameraPreviewRequest) {
                startPreview();
                isCameraPreviewRequest = false;
              }
            }
          });
        } else if (state == CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED_BY_OTHER_DEVICE) {
          // When another device takes the camera, CameraData's own preview flag decides whether a
          // preview needs closing.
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
        return DiagnosisLayoutController.this.onPreviewReady();
      }

      // Access-point scans, serial numbers, battery changes and thickness ratios are received but
      // not handled on this screen.
      @Override
      public void onApScanComplete() {

      }

      @Override
      public void onGetSerialNumber(String serialNumber) {

      }

      @Override
      public void onBatteryStatusChanged(int level, int isCharge) {

      }

      @Override
      public void onGetThicknessRatio(String mode, String ratio) {

      }
    };

    CameraData.getInstance().setCameraListener(listener);
  }

  /**
   * Asks the JVM for a collection before the analysis allocates its images. It always returns true
   * so the key handler reports the shutter key as consumed.
   */
  private boolean runAnalysis() {
    System.gc();
    runDiagnosisAlgo();

    return true;
  }

  /**
   * Receives hardware key events only between setKeyListener(true) and setKeyListener(false). Each
   * case returns its own value, and keys with no case fall through to false.
   */
  private KeyListener mKeyListener = new KeyListener() {
    @Override
    public boolean onKey(KEY_ID keyId, KEY_STATE state) {
      Log.i(TAG, "keyId : " + keyId + ", state : " + state);

      // While a progress dialog is showing, every key is swallowed with no action.
      if (Utils.isProgressDialogShowing()) {
        return true;
      }

      switch (keyId) {
        // The shutter key does nothing outside the diagnosis menu.
        case KEY_ID_MENU_CAMERA: {
          Log.e(TAG, "connect state:" + CameraData.getInstance().getCameraInstance().getConnectionState());
          if (SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS) {
            return true;
          }

          // This branch applies when the drag-and-drop setting is on (it defaults to true) and the
          // type is HAIR2_TYPE. The shutter then only starts analysis, and only in wizard mode
          // when an original image exists that has no result yet.
          if (Utils.getSettingBooleanData("setting_use_drag_drop", true) && SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE) {
            /** Drag N Drop 를 사용하는 경우 셔터는 동작 되지 않는다. **/
            if (SharedData.getInstance().getAppMode() == SharedData.AppMode.WIZARD &&
                    getDiagnosisBundle().isOrgImageExist() && getDiagnosisBundle().getResultValue() == 0) {
              runAnalysis();
            }

            return true;
          } else {
            // The same wizard condition takes priority over the camera. A pending unanalyzed
            // original is analyzed instead of a new capture being started.
            if (SharedData.getInstance().getAppMode() == SharedData.AppMode.WIZARD &&
                    getDiagnosisBundle().isOrgImageExist() && getDiagnosisBundle().getResultValue() == 0) {
              return runAnalysis();
            }

            // Neither WiFi nor USB is connected. If no ping is running, a ping and socket are
            // started and a preview is requested for the WIFI callback. If a ping is already
            // running, the disconnect dialog is shown and false is returned.
            if (CameraData.getInstance().getCameraInstance().getConnectionState() != CONNECTION_STATE.CONNECTION_STATE_WIFI &&
                    CameraData.getInstance().getCameraInstance().getConnectionState() != CONNECTION_STATE.CONNECTION_STATE_USB) {
              if (!CameraData.getInstance().isPingProcessRunning()) {
                CameraData.getInstance().getCameraInstance().makeCameraPing();
                CameraData.getInstance().getCameraInstance().makeSocket();
                isCameraPreviewRequest = true;
              } else {
                Utils.showDisconnectDialog();
                return false;
              }
              return true;
            } else if (CameraData.getInstance().isPreviewVisible()) {
              LiteCamera camera = CameraData.getInstance().getCameraInstance();
              camera.takeShot(true);
            } else {
              startPreview();
            }

            return true;
          }
        }
        // Up and down close a running preview and report it as handled. Otherwise they break out
        // of the switch and return false.
        case KEY_ID_MENU_DOWN:
        case KEY_ID_MENU_UP: {
          if (CameraData.getInstance().isPreviewVisible()) {
            stopPreview(false);
            return true;
          }

          break;
        }
        // The mode key is swallowed while previewing. If an unanalyzed original exists, it runs
        // the analysis instead. Otherwise it returns false only once SharedData reports the
        // diagnosis as done.
        case KEY_ID_MENU_MODE: {
          if (CameraData.getInstance().isPreviewVisible()) {
            return true;
          }

          if (getDiagnosisBundle().isOrgImageExist() && getDiagnosisBundle().getResultValue() == 0) {
            System.gc();
            runDiagnosisAlgo();
            return true;
          }

          if (SharedData.getInstance().isIsDiagnosised()) {
            return false;
          } else {
            return true;
          }
        }
        // The key always reports handled, whether or not a preview was open to close.
        case KEY_ID_MENU_CO_OFF: {
          if (CameraData.getInstance().isPreviewVisible()) {
            stopPreview(false);
          }

          return true;
        }
      }

      return false;
    }
  };

  /**
   * Adding and removing the same mKeyListener instance keeps registration symmetric, so a screen
   * can detach exactly what it attached.
   */
  public void setKeyListener(boolean listen) {
    if (listen) {
      CameraData.getInstance().setKeyListener(mKeyListener);
    } else {
      CameraData.getInstance().removeKeyListener(mKeyListener);
    }
  }

  /**
   * Layout bindings are chained, so every size follows rootPane. For example, a 1000x800 root
   * gives content 928x770, an image container of 928x539 (70% of 770), and a preview container of
   * 896x523.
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
   * Order matters here. The bindings and canvas must exist before showOrgImage draws. Both bars
   * must exist before playDiagnosisProgress animates customerCountWork and before refreshRatingBar
   * resets customerProgress.
   */
  private void initView() {
    bindResizeProperty();
    dynamicResizeImageView();

    refreshDiagnosisBtn();
    refreshCameraImage();
    refreshDiagnosisTitle();
    refreshExtValueLabel();
    updateCompareBtnVisible();

    // A result value of 0 means no analysis yet, so the captured original is shown. Any other
    // value shows the result image, drawn later because showDiagImage posts itself with runLater.
    if (getDiagnosisBundle().getResultValue() == 0) {
      showOrgImage();
    } else {
      showDiagImage();
    }

    refreshTitle();

    addAvgProgressBar();
    addCustomerProgressBar();

    playDiagnosisProgress();

    refreshRatingBar();
    refreshResultDescription();

    // Outside the diagnosis menu (viewing stored results), the guide is replaced by the none-image
    // style class and the camera thumbnail is hidden, since no capture happens there.
    if (SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS) {
      guideImg.getStyleClass().clear();
      guideImg.getStyleClass().add("none-image");

      cameraThumb.visibleProperty().setValue(false);
    } else {
      refreshGuideImage();
    }
  }

  /**
   * Hides the compare button for both hair types. Nothing in this controller makes it visible
   * again.
   */
  private void updateCompareBtnVisible() {
    if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE ||
            SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR3_TYPE) {
      compareBtn.visibleProperty().setValue(false);
    }
  }

  /**
   * The bundle's getBgImage value is applied as the label's only style class, so the guide picture
   * comes from the stylesheet.
   */
  private void refreshGuideImage() {
    guideImg.getStyleClass().clear();
    guideImg.getStyleClass().add(getDiagnosisBundle().getBgImage());
  }

  /**
   * Reapplies the guide style class on the FX application thread, so the label reflects whatever
   * getBgImage returns now.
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
   * Recomputes the average standard value for the new age and animates the average bar toward it.
   * Skin uses SkinDefineData for the current skin type, and every other type uses HairConverter.
   * The rating bar, rating text and description are then refreshed.
   */
  public void ageChanged() {
    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        int avgValue = 0;

        if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
          SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
          avgValue = skinData.getStandardValue(getDiagnosisBundle().getMode(), SharedData.getInstance().getAgeValue());
        } else {
          avgValue = HairConverter.getStandardValue(getDiagnosisBundle().getMode(), SharedData.getInstance().getAgeValue());
        }

        // Unlike addAvgProgressBar, no rate is set, so this climb from 0 to the new average takes
        // the full 1 second.
        Timeline countDown = new Timeline(
                new KeyFrame(
                        Duration.seconds(0),
                        new KeyValue(avgCountWork, 0)
                ),
                new KeyFrame(
                        Duration.seconds(1),
                        new KeyValue(avgCountWork, avgValue)
                )
        );
        countDown.play();

        refreshRatingBar();
        refreshRatingText();
        refreshResultDescription();
      }
    });
  }

  /**
   * A listener on the container's layout bounds asks Utils.getRecommendBounds for a size. It
   * applies that one size to the canvas and to the dim, guide and thumbnail overlays, so all four
   * stay stacked at identical dimensions.
   */
  private void dynamicResizeImageView() {
    preview = new ResizableCanvas(true);
    preview.minWidth(0);
    preview.minHeight(0);

    StackPane.setAlignment(preview, Pos.CENTER);
    // Index 0 is the bottom of the StackPane, so the canvas sits beneath the overlays.
    previewContainer.getChildren().add(0, preview);

    previewContainer.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
      @Override
      public void changed(ObservableValue<? extends Bounds> observable, Bounds oldBounds, Bounds newBounds) {
        Size size = Utils.getRecommendBounds(newBounds.getWidth(), newBounds.getHeight());
        preview.widthProperty().setValue(size.width);
        preview.heightProperty().setValue(size.height);
        dimView.prefWidthProperty().setValue(size.width);
        dimView.prefHeightProperty().setValue(size.height);
        guideImg.prefWidthProperty().setValue(size.width);
        guideImg.prefHeightProperty().setValue(size.height);
        cameraThumb.prefWidthProperty().setValue(size.width);
        cameraThumb.prefHeightProperty().setValue(size.height);
      }
    });

  }

  /**
   * Builds the average bar on a scale of 100, with the label formatted as a whole number, and
   * animates it to the age-based standard value for the bundle's mode.
   */
  private void addAvgProgressBar() {
    int TOTAL_WORK = 100;
    String WORK_DONE_LABEL_FORMAT = "%.0f";
    avgCountWork = new ReadOnlyDoubleWrapper();
    ProgressIndicatorBar bar = new ProgressIndicatorBar(
            avgCountWork.getReadOnlyProperty(),
            TOTAL_WORK,
            WORK_DONE_LABEL_FORMAT,
            false);

    int avgValue = 0;

    // Skin types read the standard from SkinDefineData for the current skin type. All other types
    // use HairConverter, both keyed by the mode and SharedData's age value.
    if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
      SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
      avgValue = skinData.getStandardValue(getDiagnosisBundle().getMode(), SharedData.getInstance().getAgeValue());
    } else {
      avgValue = HairConverter.getStandardValue(getDiagnosisBundle().getMode(), SharedData.getInstance().getAgeValue());
    }

    Timeline countDown = new Timeline(
            new KeyFrame(
                    Duration.seconds(0),
                    new KeyValue(avgCountWork, 0)
            ),
            new KeyFrame(
                    Duration.seconds(1),
                    new KeyValue(avgCountWork, avgValue)
            )
    );

    // Rate 2 plays the 1-second timeline in about 0.5 seconds. For example, an average of 60 is
    // reached after roughly half a second.
    countDown.setRate(2);
    countDown.play();

    // The default style classes are cleared first, so avg-progress-bar is the only class on this
    // bar.
    bar.getStyleClass().clear();
    bar.getStyleClass().add("avg-progress-bar");
    bar.prefWidthProperty().bind(avgProgressContainer.widthProperty());
    avgProgressContainer.getChildren().add(bar);
  }

  /**
   * Builds the customer bar, which starts at 0. The timeline here animates 0 to 0, so the bar only
   * moves when playDiagnosisProgress later animates it to the bundle's result.
   */
  private void addCustomerProgressBar() {
    int TOTAL_WORK = 100;
    String WORK_DONE_LABEL_FORMAT = "%.0f";
    customerCountWork = new ReadOnlyDoubleWrapper();
    customerProgress = new ProgressIndicatorBar(
            customerCountWork.getReadOnlyProperty(),
            TOTAL_WORK,
            WORK_DONE_LABEL_FORMAT,
            false);

    Timeline countDown = new Timeline(
            new KeyFrame(
                    Duration.seconds(0),
                    new KeyValue(customerCountWork, 0)
            ),
            new KeyFrame(
                    Duration.seconds(1),
                    new KeyValue(customerCountWork, 0)
            )
    );

    countDown.setRate(2);
    countDown.play();

    // Unlike the average bar, existing style classes are kept and customer-progress-bar is added
    // to them.
    customerProgress.getStyleClass().add("customer-progress-bar");
    customerProgress.prefWidthProperty().bind(customerProgressContainer.widthProperty());
    customerProgressContainer.getChildren().add(customerProgress);
  }

  @FXML
  private void diagnosisBtnAction(ActionEvent event) {
    runDiagnosis();
  }

  /**
   * Same work as runAnalysis without a return value. Used by the button, by onShot and by the crop
   * dialog's OK handler.
   */
  private void runDiagnosis() {
    System.gc();
    runDiagnosisAlgo();
  }

  /**
   * Takes the analysis Task from the bundle, attaches a state listener, starts the task on a new
   * plain thread and covers the preview with a spinner. The listener updates the result value,
   * image, bar, rating and description when the task succeeds or fails.
   */
  private void runDiagnosisAlgo() {
    // The scene lookup result is only logged.
    ChoiceBox choiceBox = (ChoiceBox)rootPane.getScene().lookup("#ageChoiceBtn");
    Log.e(TAG, "choiceBox:" + choiceBox);

    final Task<Integer> task = getDiagnosisBundle().getDiagnosisTask();
    task.stateProperty().addListener(new ChangeListener<Worker.State>() {
      @Override
      public void changed(ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState) {
        System.out.println("state:" + newState.toString());
        if (newState == Worker.State.SUCCEEDED) {
          System.out.println("state:" + newState.toString());
          // A successful task with a null value counts as a failed analysis. The result is reset
          // to 0, the original is shown again and the AnalysisFail message appears.
          if (task.getValue() == null) {
            //Diagnosis Fail;
            getDiagnosisBundle().setResultValue(0);
            refreshTitle();
            hideWaitingView();
            showOrgImage();
            playDiagnosisProgress();
            refreshRatingBar();
            refreshResultDescription();
            showMessageDialog(SharedData.getInstance().getResourceBundle().getString("AnalysisFail"));
          } else {
            // Math.max clamps a successful result to at least 1, because 0 elsewhere means not
            // analyzed. A task value of 0 or -5 is stored as 1, while 73 stays 73.
            getDiagnosisBundle().setResultValue(Math.max(1, (int) task.getValue()));
            showDiagImage();
            refreshTitle();
            hideWaitingView();
            playDiagnosisProgress();
            refreshRatingBar();
            refreshResultDescription();
            refreshDiagnosisBtn();
          }
        } else if (newState == Worker.State.FAILED) {
          // The FAILED state takes the same reset path as a null result.
          getDiagnosisBundle().setResultValue(0);
          refreshTitle();
          hideWaitingView();
          showOrgImage();
          playDiagnosisProgress();
          refreshRatingBar();
          refreshResultDescription();
          showMessageDialog(SharedData.getInstance().getResourceBundle().getString("AnalysisFail"));
        }
      }
    });

    (new Thread(task)).start();
    // The spinner is shown right after the thread starts. Both completion branches call
    // hideWaitingView to remove it.
    showWaitingView();
  }

  /**
   * Always returns false, so showDiagImage always loads the result image from a file.
   */
  private boolean showCompareImage() {
    return false;
  }

  /**
   * Posted with runLater, so isOrgImageShow turns false only when the task runs. In the diagnosis
   * menu the bundle's diagnosis filename is used; elsewhere the stored per-mode path under the
   * customer folder is used. A missing file raises IOException, which reveals the guide image
   * instead.
   */
  private void showDiagImage() {
    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        isOrgImageShow = false;
        refreshImageToggleBtn(isOrgImageShow);

        boolean useCompareAnalysis = showCompareImage();

        if (useCompareAnalysis == false) {
          try {
            File f = null;
            if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
              f = new File(getDiagnosisBundle().getDiagFileName());
            } else {
              f = new File(getDiagImagePath());
            }

            Log.e(TAG, "imagePath:" + f.getAbsolutePath());

            if (!f.exists()) {
              throw new IOException();
            }

            WritableImage writeImage = null;
            // Wrinkle mode with the crop build option leaves writeImage null, so the canvas image
            // is cleared rather than drawn.
            if (getDiagnosisBundle().getMode() != "MODE_SKIN_WRINKLE" || !BuildOptions.USE_WRINKLE_CROP) {
              writeImage = DrawingUtils.drawImage(f, preview, 0);
            }

            preview.setImage(writeImage);
            guideImg.setVisible(false);

            // Passing false asks disableCompareBtn to enable the compare button, subject to its
            // own hair-mode rules.
            disableCompareBtn(false);
          } catch (IOException ex) {
            ex.printStackTrace();
            guideImg.setVisible(true);
          }
        }
      }
    });
  }

  /**
   * Animates the customer bar from 0 to the bundle's current result value over 1 second. With a
   * result of 0, the bar drops to 0.
   */
  private void playDiagnosisProgress()
  {
    Timeline countDown = new Timeline(
            new KeyFrame(
                    Duration.seconds(0),
                    new KeyValue(customerCountWork, 0)
            ),
            new KeyFrame(
                    Duration.seconds(1),
                    new KeyValue(customerCountWork, getDiagnosisBundle().getResultValue())
            )
    );
    countDown.play();
  }

  /**
   * Mouse path into the camera: the same connect, shoot or start-preview choice as the shutter
   * key. It has no wizard analysis shortcut and reports nothing back.
   */
  @FXML
  private void previewClicked(MouseEvent event) {
    // Clicks only act in the diagnosis menu and only with the primary button.
    if (SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS) {
      return;
    }

    if (event.getButton() != MouseButton.PRIMARY) {
      return;
    }

    // With drag-and-drop on for HAIR2_TYPE, a click does nothing here.
    if (Utils.getSettingBooleanData("setting_use_drag_drop", true) && SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE) {
      return;
    } else {
      if (CameraData.getInstance().getCameraInstance().getConnectionState() != CONNECTION_STATE.CONNECTION_STATE_WIFI &&
              CameraData.getInstance().getCameraInstance().getConnectionState() != CONNECTION_STATE.CONNECTION_STATE_USB) {
        if (!CameraData.getInstance().isPingProcessRunning()) {
          CameraData.getInstance().getCameraInstance().makeCameraPing();
          CameraData.getInstance().getCameraInstance().makeSocket();
          isCameraPreviewRequest = true;
        } else {
          Utils.showDisconnectDialog();
          return;
        }
      } else if (CameraData.getInstance().isPreviewVisible()) {
        LiteCamera camera = CameraData.getInstance().getCameraInstance();
        camera.takeShot(true);
      } else {
        startPreview();
      }
    }
  }

  /**
   * Stops the camera preview, hides the cancel button (which onConnection uses as the
   * preview-running marker) and clears the canvas. After a shot it always shows the new original.
   * Otherwise it restores whichever image was showing before the preview.
   */
  private void stopPreview(boolean isShot) {
    CameraData.getInstance().stopPreview();
    previewCancelBtn.visibleProperty().setValue(Boolean.FALSE);
    GraphicsContext graphic2D = preview.getGraphicsContext2D();
    graphic2D.clearRect(0, 0, preview.getWidth(), preview.getHeight());

    if (isShot) {
      showOrgImage();
    } else {
      if (isOrgImageShow) {
        showOrgImage();
      } else {
        showDiagImage();
      }
    }

    // The buttons and title are refreshed after the image choice, because refreshTitle reads
    // CameraData's preview state and isOrgImageShow.
    refreshDiagnosisBtn();
    refreshImageToggleBtn(isOrgImageShow);
    refreshTitle();
    refreshCameraImage();
  }

  /**
   * Joins the current customer's folder with the stored result-image filename for the five skin
   * modes. Any other mode returns null.
   */
  private String getDiagImagePath() {
    if (getDiagnosisBundle().getMode() == "MODE_SKIN_ACNE") {
      return SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator
              + SharedData.getInstance().getCurrentSkinDiagInfo().getAcneDiagImagePath();
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_MELANIN") {
      return SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator
              + SharedData.getInstance().getCurrentSkinDiagInfo().getMelaninDiagImagePath();
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_PORE") {
      return SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator
              + SharedData.getInstance().getCurrentSkinDiagInfo().getPoreDiagImagePath();
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_WRINKLE") {
      return SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator
              + SharedData.getInstance().getCurrentSkinDiagInfo().getWrinkleDiagImagePath();
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_HEMOGLOBIN") {
      return SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator
              + SharedData.getInstance().getCurrentSkinDiagInfo().getHemoglobinDiagImagePath();
    }

    return null;
  }

  /**
   * Counterpart of getDiagImagePath for the captured originals. It covers the same five skin modes
   * and returns null otherwise.
   */
  private String getOrgImagePath() {
    if (getDiagnosisBundle().getMode() == "MODE_SKIN_ACNE") {
      return SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator
              + SharedData.getInstance().getCurrentSkinDiagInfo().getAcneImagePath();
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_MELANIN") {
      return SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator
              + SharedData.getInstance().getCurrentSkinDiagInfo().getMelaninImagePath();
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_PORE") {
      return SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator
              + SharedData.getInstance().getCurrentSkinDiagInfo().getPoreImagePath();
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_WRINKLE") {
      return SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator
              + SharedData.getInstance().getCurrentSkinDiagInfo().getWrinkleImagePath();
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_HEMOGLOBIN") {
      return SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator
              + SharedData.getInstance().getCurrentSkinDiagInfo().getHemoglobinImagePath();
    }

    return null;
  }

  /**
   * Runs synchronously, unlike showDiagImage. The file comes from the bundle in the diagnosis
   * menu, or from the customer's stored record elsewhere.
   */
  private void showOrgImage() {
    isOrgImageShow = true;
    BufferedImage img = null;
    try {
      File f = null;
      if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
        f = new File(getDiagnosisBundle().getOrgFileName());
      } else {
        f = new File(getOrgImagePath());
      }

      Log.e(TAG, "showOrgImage:" + f.getAbsolutePath());

      if (!f.exists()) {
        throw new IOException();
      }

      WritableImage writeImage = null;
      // Wrinkle mode with the crop build option leaves the canvas image null.
      if (getDiagnosisBundle().getMode() != "MODE_SKIN_WRINKLE" || !BuildOptions.USE_WRINKLE_CROP) {
        // In wizard mode, hair thickness and hair pore originals are drawn with drawImageWebcam
        // and its true flag. All other modes use drawImage.
        if (SharedData.getInstance().getAppMode() == SharedData.AppMode.WIZARD &&
                (getDiagnosisBundle().getMode() == "MODE_HAIR_THICKNESS" ||
                 getDiagnosisBundle().getMode() == "MODE_HAIR_PORE_STATUS")) {
          writeImage = DrawingUtils.drawImageWebcam(f, preview, 0, true);
        } else {
          writeImage = DrawingUtils.drawImage(f, preview, 0);
        }
      }

      preview.setImage(writeImage);
      guideImg.setVisible(false);

      disableCompareBtn(false);
    } catch (IOException ex) {
      // On any read failure the canvas is cleared, the guide is shown and the compare button is
      // disabled.
      Log.e(TAG, ex.getMessage());
      preview.setImage(null);
      guideImg.setVisible(true);
      compareBtn.setDisable(true);
    }
  }

  /**
   * One-shot 3-second watchdog started by startPreview. If onPreviewReady has not stopped it by
   * then, it hides the progress dialog, shows InitError and stops the preview.
   */
  Timeline progressTimeoutWorker = new Timeline(new KeyFrame(Duration.millis(3000), new EventHandler<ActionEvent>() {
    @Override
    public void handle(ActionEvent event) {
      Utils.hideProgressDialog();
      Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("InitError"));
      stopPreview(false);
    }
  }));

  /**
   * Shows the progress dialog only after 300 ms, so a preview that becomes ready sooner stops this
   * timer and never shows the dialog.
   */
  Timeline showProgressWorker = new Timeline(new KeyFrame(Duration.millis(300), new EventHandler<ActionEvent>() {
    @Override
    public void handle(ActionEvent event) {
      Utils.showProgressDialog();
    }
  }));

  /**
   * Starts the camera preview with the LED index that matches the bundle's mode. Thickness and
   * hair pore pick different indexes for HAIR2_TYPE and HAIR3_TYPE. A mode not listed starts no
   * preview, yet the buttons below are still locked.
   */
  private void startPreview() {
    if (getDiagnosisBundle().getMode() == "MODE_SKIN_ACNE") {
      CameraData.getInstance().startPreview(LED.getInstance().getAcneIndex());
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_SEBUM") {
      CameraData.getInstance().startPreview(LED.getInstance().getSebumIndex());
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_MELANIN") {
      CameraData.getInstance().startPreview(LED.getInstance().getMelaninIndex());
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_PORE") {
      CameraData.getInstance().startPreview(LED.getInstance().getPore30Index());
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_WRINKLE") {
      CameraData.getInstance().startPreview(LED.getInstance().getWrinkleIndex());
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_HEMOGLOBIN") {
      CameraData.getInstance().startPreview(LED.getInstance().getSensitiveIndex());
    } else if (getDiagnosisBundle().getMode() == "MODE_HAIR_KERATIN_OF_SCALP") {
      CameraData.getInstance().startPreview(LED.getInstance().getKeratinIndex());
    } else if (getDiagnosisBundle().getMode() == "MODE_HAIR_SCALP_STATUS") {
      CameraData.getInstance().startPreview(LED.getInstance().getScalpStatusIndex());
    } else if (getDiagnosisBundle().getMode() == "MODE_HAIR_DENSITY") {
      CameraData.getInstance().startPreview(LED.getInstance().getScalpStatusIndex());
    } else if (getDiagnosisBundle().getMode() == "MODE_HAIR_EXPOSURE_OF_SCALP") {
      CameraData.getInstance().startPreview(LED.getInstance().getRednessIndex());
    } else if (getDiagnosisBundle().getMode() == "MODE_HAIR_THICKNESS") {
      if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE) {
        CameraData.getInstance().startPreview(LED.getInstance().getHairThicknessIndex());
      } else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR3_TYPE) {
        CameraData.getInstance().startPreview(LED.getInstance().getHairThickness203Index());
      }
    } else if (getDiagnosisBundle().getMode() == "MODE_HAIR_PORE_STATUS") {
      if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE) {
        CameraData.getInstance().startPreview(LED.getInstance().getHairPoreIndex());
      } else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR3_TYPE) {
        CameraData.getInstance().startPreview(LED.getInstance().getHairPore203Index());
      }
    } else if (getDiagnosisBundle().getMode() == "MODE_HAIR_CUTICLE_STATUS") {
      CameraData.getInstance().startPreview(LED.getInstance().getHairCuticleIndex());
    }

    // Devices reporting a version code of 402 or higher wait for onPreviewReady, under the two
    // timers. Each timer is stopped first, so a repeat call restarts its count from zero. Lower
    // versions hide the guide and retitle at once.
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
    } else {
      guideImg.setVisible(false);
      refreshTitle();
    }

    // Locks diagnosis, toggle and compare while previewing. stopPreview and the refresh methods
    // set them again afterwards.
    previewCancelBtn.visibleProperty().setValue(Boolean.TRUE);
    diagnosisBtn.disableProperty().setValue(Boolean.TRUE);
    toggleImageBtn.disableProperty().setValue(Boolean.TRUE);
    compareBtn.setDisable(true);
  }

  /**
   * Called for each preview frame and draws directly, without runLater. It returns true without
   * drawing when CameraData reports no visible preview, and false after drawing or after a draw
   * error.
   */
  public boolean onPreview(final byte[] bytes) {
    preview.setImage(null);

    if (!CameraData.getInstance().isPreviewVisible()) {
      return true;
    }

    try {
      // Solutionist mode uses the webcam drawer only for these mode and type pairs. Wizard mode
      // uses it for hair pore and thickness on any type. Every other frame goes through drawImage.
      if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST &&
            (
            (getDiagnosisBundle().getMode() == "MODE_HAIR_PORE_STATUS" && SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE) ||
            (getDiagnosisBundle().getMode() == "MODE_HAIR_THICKNESS" && SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE) ||
            (getDiagnosisBundle().getMode() == "MODE_HAIR_CUTICLE_STATUS" && SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR3_TYPE)
            )) {
        DrawingUtils.drawImageWebcam(bytes, preview, 0, true);
      } else if (SharedData.getInstance().getAppMode() == SharedData.AppMode.WIZARD &&
                (getDiagnosisBundle().getMode() == "MODE_HAIR_PORE_STATUS" ||
                 getDiagnosisBundle().getMode() == "MODE_HAIR_THICKNESS")) {
        DrawingUtils.drawImageWebcam(bytes, preview, 0, true);
      } else {
        DrawingUtils.drawImage(bytes, preview, 0);
      }
    } catch (IOException ex) {
      ex.printStackTrace();
      preview.setImage(null);
    }

    return false;
  }

  /**
   * Cancels both timers before hiding the dialog, so a pending 300 ms show cannot reopen it
   * afterwards. It then calls CameraData's no-argument startPreview and retitles.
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

        guideImg.setVisible(false);
        CameraData.getInstance().startPreview();
        refreshTitle();
      }
    });

    return false;
  }

  /**
   * Posted with runLater. Null bytes mean the capture failed: the state is refreshed, the preview
   * stops without a new image and FailShot appears.
   */
  public boolean onShot(final byte[] bytes) {
    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        if (bytes == null) {
          refreshDiagnosisBtn();
          refreshTitle();
          // The argument only picks the toggle label. The button's enabled state comes from the
          // per-mode SharedData result inside refreshImageToggleBtn.
          if (getDiagnosisBundle().getResultValue() != 0) {
            refreshImageToggleBtn(true);
          } else {
            refreshImageToggleBtn(false);
          }

          stopPreview(false);
          refreshRatingBar();
          Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("FailShot"));
          return;
        } else {
          ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
          // Stops the preview at the camera instance first. stopPreview later also stops it
          // through CameraData and restores the view.
          CameraData.getInstance().getCameraInstance().stopPreview();

          // Wrinkle with the crop option hands the bytes to the crop dialog. The result reset and
          // auto-analysis then run from the dialog's OK handler instead of below.
          if (getDiagnosisBundle().getMode() == "MODE_SKIN_WRINKLE" && BuildOptions.USE_WRINKLE_CROP) {
            stopPreview(false);
            showImageCropStage(bytes);

            return;
          }

          // Removes the old result image, since it belongs to the previous original.
          deleteDiagnosisImage();

          BufferedImage image = null;
          BufferedImage resizeImage = null;

          try {
            image = ImageIO.read(bais);
            // The shot is scaled to fit 640x480 bounds and written as JPEG over the bundle's
            // original filename. For example, a 1280x960 capture is saved at 640x480.
            resizeImage = Scalr.resize(image, 640, 480);
            ImageIO.write(resizeImage, "jpg", new File(getDiagnosisBundle().getOrgFileName()));

            disableCompareBtn(false);

            if (bais != null) {
              bais.close();
            }

          } catch (Exception ex) {
            Logger.getLogger(DiagnosisLayoutController.class.getName()).log(Level.SEVERE, null, ex);
            Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("FailShot"));
          } finally {
            if (image != null) {
              image.flush();
            }

            if (resizeImage != null) {
              resizeImage.flush();
            }
          }
        }

        // A new capture always counts as unanalyzed. stopPreview(true) then shows the new
        // original.
        getDiagnosisBundle().setResultValue(0);
        refreshDiagnosisBtn();
        refreshTitle();
        refreshImageToggleBtn(false);
        stopPreview(true);
        refreshRatingBar();
        refreshResultDescription();
        refreshExtValueLabel();

        // With the auto-analyzing setting on (it defaults to off), analysis starts right after the
        // capture.
        boolean isAutoAnalyzing = Utils.getSettingBooleanData("setting_auto_analyzing", false);
        if (isAutoAnalyzing) {
          runDiagnosis();
        }
      }
    });

    return false;
  }

  /**
   * Disabling always applies. Enabling applies for skin types and for hair modes not in the list.
   * For the listed hair modes the call leaves the button exactly as it was.
   */
  private void disableCompareBtn(boolean isDisable) {
    if (isDisable) {
      compareBtn.setDisable(isDisable);
    } else {
      if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
        compareBtn.setDisable(isDisable);
      } else {
        if (getDiagnosisBundle().getMode() == "MODE_HAIR_LOSS" ||
                getDiagnosisBundle().getMode() == "MODE_HAIR_SCALP_STATUS" ||
                getDiagnosisBundle().getMode() == "MODE_HAIR_DENSITY" ||
                getDiagnosisBundle().getMode() == "MODE_HAIR_THICKNESS" ||
                getDiagnosisBundle().getMode() == "MODE_HAIR_PORE_STATUS" ||
                getDiagnosisBundle().getMode() == "MODE_HAIR_CUTICLE_STATUS") {
          ;
        } else {
          compareBtn.setDisable(isDisable);
        }
      }
    }
  }

  @FXML
  private void previewCancelAction(ActionEvent event) {
    stopPreview(false);
  }

  /**
   * Holds the controller of the most recently opened compare dialog.
   */
  private CompareDialog mDialog = null;

  @FXML
  private void compareBtnAction(ActionEvent event) {
    showSkinCompareStage(event);
  }

  /**
   * Opens the compare dialog as a window-modal child of the clicked button's window. It passes the
   * same DiagnosisBundle, picks the theme by diagnosis type and the icon by app mode, and
   * registers the stage in SharedData until a close request clears it.
   */
  private void showSkinCompareStage(ActionEvent event) {
    try {
      Stage stage = new Stage();

      FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/compare_dialog.fxml"), SharedData.getInstance().getResourceBundle());
      StackPane sub = (StackPane) loader.load();
      mDialog = (CompareDialog) loader.getController();
      mDialog.setDiagnosisBundle(getDiagnosisBundle());

      Scene scene = new Scene(sub);
      if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
        scene.getStylesheets().add(skinThemeUrl);
      } else {
        scene.getStylesheets().add(hairThemeUrl);
      }
      stage.setScene(scene);
      stage.setTitle(getDiagnosisBundle().getDiagnosisModeName());

      InputStream stream = null;
      if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
        stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_skin-s.png");
      } else {
        stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_wizard.png");
      }
      stage.getIcons().add(new Image(stream));

      stage.initModality(Modality.WINDOW_MODAL);
      stage.setResizable(false);
      stage.initOwner(
              ((Node) event.getSource()).getScene().getWindow());
      stage.show();
      SharedData.getInstance().setSubStage(stage);
      stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
        @Override
        public void handle(WindowEvent event) {
          SharedData.getInstance().setSubStage(null);
        }
      });

      // The Image constructor has already read the icon, so the stream can be closed after the
      // stage is shown.
      if (stream != null) {
        stream.close();
      }
    } catch (IOException ex) {
      Logger.getLogger(CompareDialog.class.getName()).log(Level.SEVERE, null, ex);
    }
  }

  /**
   * Only ever enables the button, and only when the original file exists. Without the
   * algo-analysis setting, any non-skin type is enabled that way. Otherwise it enables for the
   * listed hair modes or when there is no result yet, and disables for an analyzed skin mode.
   */
  private void refreshDiagnosisBtn() {
    File orgFile = new File(getDiagnosisBundle().getOrgFileName());

    if (orgFile == null) {
      return;
    }

    if (!Utils.getSettingBooleanData("setting_algo_analysis", false) && SharedData.getInstance().getCurrentDiagType() != SharedData.SKIN_TYPE) {
      if (orgFile.exists()) {
        diagnosisBtn.disableProperty().setValue(Boolean.FALSE);
      }

      return;
    }

    if (getDiagnosisBundle().getMode() == "MODE_HAIR_DENSITY" ||
            getDiagnosisBundle().getMode() == "MODE_HAIR_THICKNESS" ||
            getDiagnosisBundle().getMode() == "MODE_HAIR_SCALP_STATUS" ||
            getDiagnosisBundle().getMode() == "MODE_HAIR_PORE_STATUS" ||
            getDiagnosisBundle().getMode() == "MODE_HAIR_CUTICLE_STATUS" ||
            getDiagnosisBundle().getResultValue() == 0) {
      if (orgFile.exists()) {
        diagnosisBtn.disableProperty().setValue(Boolean.FALSE);
      }
    } else {
      diagnosisBtn.disableProperty().setValue(Boolean.TRUE);
    }
  }

  /**
   * The thumbnail switches to a recapture style once an original exists on disk.
   */
  private void refreshCameraImage() {
    File orgFile = new File(getDiagnosisBundle().getOrgFileName());

    if (orgFile.exists()) {
      cameraThumb.getStyleClass().clear();
      cameraThumb.getStyleClass().add("camera-thumb-recapture");
    } else {
      cameraThumb.getStyleClass().clear();
      cameraThumb.getStyleClass().add("camera-thumb");
    }
  }

  /**
   * Priority order for the title: a running preview, then no result, then a finished result. With
   * no result, a visible guide means nothing has been captured. Otherwise isOrgImageShow chooses
   * between the taken and diagnosis captions.
   */
  private void refreshTitle() {
    if (CameraData.getInstance().isPreviewVisible()) {
      titleLabel.setText(SharedData.getInstance().getResourceBundle().getString("Previewing"));
    } else if (getDiagnosisBundle().getResultValue() == 0) {
      if (guideImg.isVisible()) {
        if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
          titleLabel.setText(getDiagnosisBundle().getDiagnosisModeName() + " " +
                        SharedData.getInstance().getResourceBundle().getString("MeasurePoint"));
        } else {
          titleLabel.setText(SharedData.getInstance().getResourceBundle().getString("None"));
        }
      } else if (isOrgImageShow) {
        titleLabel.setText(SharedData.getInstance().getResourceBundle().getString("TakenImage"));
      } else {
        titleLabel.setText(SharedData.getInstance().getResourceBundle().getString("DiagnosisImage"));
      }
    } else {
      if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
        titleLabel.setText(SharedData.getInstance().getResourceBundle().getString("Complete"));
      } else {
        // Outside the diagnosis menu, the stored diagnosis time in milliseconds is formatted as
        // year-month-day in the default time zone and placed in front of the caption.
        long diagDate = 0;
        diagDate = SharedData.getInstance().getCurrentSkinDiagInfo().getDiagDate();

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(diagDate);

        // A toggle label that offers the diagnosis photo means the original is on screen. The
        // label therefore has to be set before this method runs.
        if (toggleImageBtn.getText().equals(SharedData.getInstance().getResourceBundle().getString("ShowDiagnosisPhoto"))) {
          titleLabel.setText(df.format(date) + " " + SharedData.getInstance().getResourceBundle().getString("TakenImage"));
        } else {
          titleLabel.setText(df.format(date) + " " + SharedData.getInstance().getResourceBundle().getString("DiagnosisImage"));
        }
      }
    }
  }

  /**
   * Heading for the result area: the mode's display name followed by the localized Results word.
   */
  private void refreshDiagnosisTitle() {
    resultTitle.setText(getDiagnosisBundle().getDiagnosisModeName() + " " + SharedData.getInstance().getResourceBundle().getString("Results"));
  }

  /**
   * Hides the extra value row when there is no positive result. Nothing in this controller shows
   * it again.
   */
  private void refreshExtValueLabel() {
    if (getDiagnosisBundle().getResultValue() <= 0) {
      extValueContainer.visibleProperty().setValue(false);
    }
  }

  /**
   * Swaps between the result and original images, passing the new state to the toggle label.
   */
  @FXML
  private void imageToggleBtnClicked(ActionEvent event) {
    if (isOrgImageShow) {
      showDiagImage();
      refreshImageToggleBtn(false);
    } else {
      showOrgImage();
      refreshImageToggleBtn(true);
    }
  }

  /**
   * true means the original is showing, so the label offers the diagnosis photo. The button is
   * enabled from the per-mode SharedData result, which is 0 for every non-skin mode. The title is
   * refreshed last because it reads this label.
   */
  private void refreshImageToggleBtn(boolean showDiagnosisImage) {
    if (showDiagnosisImage) {
      toggleImageBtn.setText(SharedData.getInstance().getResourceBundle().getString("ShowDiagnosisPhoto"));
    } else {
      toggleImageBtn.setText(SharedData.getInstance().getResourceBundle().getString("ShowTakenPhoto"));
    }

    Log.e(TAG, "refreshImageToggleBtn:" + getCurrentModeResultValue());
    if (getCurrentModeResultValue() != 0) {
      toggleImageBtn.disableProperty().setValue(Boolean.FALSE);
    } else {
      toggleImageBtn.disableProperty().setValue(Boolean.TRUE);
    }

    refreshTitle();
  }

  /**
   * Deletes the bundle's original image file if it exists.
   */
  private void deleteOrgImage() {
    File orgFile = new File(getDiagnosisBundle().getOrgFileName());

    if (orgFile != null && orgFile.exists()) {
      orgFile.delete();
    }
  }

  /**
   * Deletes the bundle's result image file if it exists. onShot and the crop OK handler call it so
   * a new original never sits next to a stale result.
   */
  private void deleteDiagnosisImage() {
    File diagFile = new File(getDiagnosisBundle().getDiagFileName());

    if (diagFile != null && diagFile.exists()) {
      diagFile.delete();
    }
  }

  /**
   * Driven by the per-mode SharedData result, so every mode outside the five skin modes takes the
   * before-analysis branch. A positive result selects the first level stars: level 3 selects star1
   * to star3 and clears star4 and star5.
   */
  private void refreshRatingBar() {
    final ToggleButton[] stars = {star1, star2, star3, star4, star5};

    int result = getCurrentModeResultValue();
    if (result <= 0) {
      ratingText.setText(SharedData.getInstance().getResourceBundle().getString("BeforeAnalysis"));
      for (int i = 0; i < stars.length; i++) {
        final ToggleButton button = stars[i];
        button.setSelected(false);
      }

      // Resetting here puts the customer bar back to empty whenever there is no result.
      customerProgress.resetProgress();
    } else {
      ratingText.visibleProperty().setValue(Boolean.TRUE);
      ratingBar.visibleProperty().setValue(Boolean.TRUE);

      int level = getCurrentModeLevel();

      refreshRatingText();

      for (int i = 0; i < stars.length; i++) {
        final ToggleButton button = stars[i];
        if (i < level) {
          button.setSelected(true);
        } else {
          button.setSelected(false);
        }
      }
    }
  }

  /**
   * The level is turned into its localized label by ResultUtil.
   */
  private void refreshRatingText() {
    int level = getCurrentModeLevel();

    ResultUtil util = new ResultUtil();
    ratingText.setText(util.getLevelString(level));
  }

  /**
   * Reads the session-wide result for the five skin modes from SharedData, not from the bundle. It
   * returns 0 for any other mode.
   */
  private int getCurrentModeResultValue() {
    int result = 0;
    if (getDiagnosisBundle().getMode() == "MODE_SKIN_ACNE") {
      result = SharedData.getInstance().getAcneResultValue();
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_MELANIN") {
      result = SharedData.getInstance().getMelaninResultValue();
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_PORE") {
      result = SharedData.getInstance().getPoreResultValue();
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_WRINKLE") {
      result = SharedData.getInstance().getWrinkleResultValue();
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_HEMOGLOBIN") {
      result = SharedData.getInstance().getHemoglobinResultValue();
    }

    return result;
  }

  /**
   * Skin modes map the SharedData result to a level with SkinDefineData for the current skin type.
   * Hair types map the bundle's own result with HairConverter. Anything else yields level 0.
   */
  private int getCurrentModeLevel() {
    int level = 0;
    int result = getCurrentModeResultValue();
    SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());

    if (getDiagnosisBundle().getMode() == "MODE_SKIN_ACNE") {
      level = skinData.getAcneLevel(result);
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_MELANIN") {
      level = skinData.getMelaninLevel(result);
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_PORE") {
      level = skinData.getPoreLevel(result);
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_WRINKLE") {
      level = skinData.getWrinkleLevel(result);
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_HEMOGLOBIN") {
      level = skinData.getHemoglobinLevel(result);
    } else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE ||
               SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR3_TYPE) {
      level = HairConverter.getLevelFromScore(getDiagnosisBundle().getResultValue());
    }

    return level;
  }

  /**
   * Only the five skin modes change the description. Without a positive result the box is hidden
   * but still loaded with its default text. Otherwise it shows ResultUtil's text for the level,
   * passing -1 for the two trailing arguments. Any other mode leaves the box unchanged.
   */
  private void refreshResultDescription() {
    int level = getCurrentModeLevel();
    ResultUtil resultUtil = new ResultUtil();

    if (getDiagnosisBundle().getMode() == "MODE_SKIN_WRINKLE") {
      if (getCurrentModeResultValue() <= 0) {
        descriptionView.visibleProperty().setValue(false);
        descriptionView.setText(SharedData.getInstance().getResourceBundle().getString("WrinkleResultDefault"));
      } else {
        descriptionView.visibleProperty().setValue(true);
        descriptionView.setText(resultUtil.getLevelDescriptionString(
                getDiagnosisBundle().getMode(),
                level,
                -1,
                -1));
      }
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_PORE") {
      if (getCurrentModeResultValue() <= 0) {
        descriptionView.visibleProperty().setValue(false);
        descriptionView.setText(SharedData.getInstance().getResourceBundle().getString("ResultPoreDefault"));
      } else {
        descriptionView.visibleProperty().setValue(true);
        descriptionView.setText(resultUtil.getLevelDescriptionString(
                getDiagnosisBundle().getMode(),
                level,
                -1,
                -1));
      }
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_MELANIN") {
      if (getCurrentModeResultValue() <= 0) {
        descriptionView.visibleProperty().setValue(false);
        descriptionView.setText(SharedData.getInstance().getResourceBundle().getString("MelaninResultDefault"));
      } else {
        descriptionView.visibleProperty().setValue(true);
        descriptionView.setText(resultUtil.getLevelDescriptionString(
                getDiagnosisBundle().getMode(),
                level,
                -1,
                -1));
      }
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_ACNE") {
      if (getCurrentModeResultValue() <= 0) {
        descriptionView.visibleProperty().setValue(false);
        descriptionView.setText(SharedData.getInstance().getResourceBundle().getString("AcneResultDefault"));
      } else {
        descriptionView.visibleProperty().setValue(true);
        descriptionView.setText(resultUtil.getLevelDescriptionString(
                getDiagnosisBundle().getMode(),
                level,
                -1,
                -1));
      }
    } else if (getDiagnosisBundle().getMode() == "MODE_SKIN_HEMOGLOBIN") {
      if (getCurrentModeResultValue() <= 0) {
        descriptionView.visibleProperty().setValue(false);
        descriptionView.setText(SharedData.getInstance().getResourceBundle().getString("HemoglobinResultDefault"));
      } else {
        descriptionView.visibleProperty().setValue(true);
        descriptionView.setText(resultUtil.getLevelDescriptionString(
                getDiagnosisBundle().getMode(),
                level,
                -1,
                -1));
      }
    }
  }

  /**
   * Covers the preview with an indeterminate spinner, since -1.0 is JavaFX's indeterminate
   * progress value. Children are cleared first so repeated calls keep a single spinner.
   */
  private void showWaitingView() {
    dimView.visibleProperty().setValue(Boolean.TRUE);
    dimView.getChildren().clear();
    dimView.getChildren().add(new ProgressIndicator(-1.0));
  }

  private void hideWaitingView() {
    dimView.visibleProperty().setValue(Boolean.FALSE);
  }

  /**
   * Builds an application-modal message popup on the FX application thread. It is centered on the
   * main stage after show(), once its own size is known. For example, a main stage at x 100 and
   * width 1200 with a 400-wide popup gives x = 100 + 600 - 200 = 500.
   */
  private void showMessageDialog(final String message)
  {
    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        try {
          FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/message_popup.fxml"), SharedData.getInstance().getResourceBundle());
          Parent root = (Parent)loader.load();
          MessageController controller = (MessageController)loader.getController();
          controller.setMessage(message);

          mPopupStage = new Stage();
          mPopupStage.setTitle(Define.getInstance().getDisplayAppName());

          InputStream stream = null;
          if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
            stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_skin-s.png");
          } else {
            stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_wizard.png");
          }
          mPopupStage.getIcons().add(new Image(stream));

          mPopupStage.setScene(new Scene(root));
          mPopupStage.setResizable(false);
          mPopupStage.initModality(Modality.APPLICATION_MODAL);
          mPopupStage.initStyle(StageStyle.DECORATED);
          mPopupStage.show();

          final double xPos = SharedData.getInstance().getStage().getX() +
                  SharedData.getInstance().getStage().getWidth() / 2 -
                  mPopupStage.getWidth() / 2;

          final double yPos = SharedData.getInstance().getStage().getY() +
                  SharedData.getInstance().getStage().getHeight() / 2 -
                  mPopupStage.getHeight() / 2;

          mPopupStage.setX(xPos);
          mPopupStage.setY(yPos);

          if (stream != null) {
            stream.close();
          }
        } catch (IOException ex) {
          ex.printStackTrace();
        }
      }
    });
  }

  /**
   * Saves the resized shot to the wrinkle crop file, then opens the crop dialog centered on the
   * main stage. If saving fails, FailShot is shown but the dialog still opens.
   */
  private void showImageCropStage(byte[] bytes) {
    try {
      try {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

        BufferedImage image = ImageIO.read(bais);
        BufferedImage resizeImage = Scalr.resize(image, 640, 480);
        ImageIO.write(resizeImage, "jpg", new File(Define.WRINKLE_CROP_FILE));

        disableCompareBtn(false);

        // These flushes run only when the read and write succeed, because the catch block skips
        // them.
        image.flush();
        resizeImage.flush();

        if (bais != null) {
          bais.close();
        }
      } catch (Exception ex) {
        Logger.getLogger(DiagnosisLayoutController.class.getName()).log(Level.SEVERE, null, ex);
        Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("FailShot"));
      }

      FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/crop_image_layout.fxml"), SharedData.getInstance().getResourceBundle());
      Parent root = (Parent) loader.load();
      CropImageLayoutController controller = (CropImageLayoutController) loader.getController();

      Stage stage = new Stage();

      Scene scene = new Scene(root);
      if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
        scene.getStylesheets().add(skinThemeUrl);
      } else {
        scene.getStylesheets().add(hairThemeUrl);
      }

      stage.setScene(scene);
      stage.setResizable(false);
      stage.initStyle(StageStyle.UTILITY);
      stage.initModality(Modality.APPLICATION_MODAL);
      stage.show();

      final double xPos = SharedData.getInstance().getStage().getX() +
              SharedData.getInstance().getStage().getWidth() / 2 -
              stage.getWidth() / 2;

      final double yPos = SharedData.getInstance().getStage().getY() +
              SharedData.getInstance().getStage().getHeight() / 2 -
              stage.getHeight() / 2;

      stage.setX(xPos);
      stage.setY(yPos);

      // OK treats the cropped image as a new capture: it deletes the old result, resets the result
      // to 0, shows the original and optionally auto-analyzes. Cancel only stops the preview,
      // restoring the previous image.
      controller.setButtonClickListener(new CropImageLayoutController.ButtonClickListener() {
        @Override
        public void onOkClicked() {
          deleteDiagnosisImage();

          getDiagnosisBundle().setResultValue(0);
          stopPreview(true);
          refreshRatingBar();
          refreshResultDescription();
          refreshExtValueLabel();

          boolean isAutoAnalyzing = Utils.getSettingBooleanData("setting_auto_analyzing", false);
          if (isAutoAnalyzing) {
            runDiagnosis();
          }
        }

        @Override
        public void onCancelClicked() {
          stopPreview(false);
        }
      });

      // Closing the window counts as cancel. Any exception from stopPreview is printed, so closing
      // the window is not interrupted.
      stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
        @Override
        public void handle(WindowEvent event) {
          try {
            stopPreview(false);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        }
      });
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }
}
