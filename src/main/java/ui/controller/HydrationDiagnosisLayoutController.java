/*
 * Runs the skin hydration measurement screen. It asks the connected device for a moisture reading,
 * turns the idle and touch readings into a percentage, and shows that result against per-age-band
 * standard values in a chart, two animated bars, a rating and a description. The camera key and a
 * click on the guide image both lead to runDiagnosis. That method either starts a measurement at
 * once on a WIFI or USB link, or starts a ping and socket and sets isDoHydrationRequest, so the
 * WIFI callback in setListener starts the measurement later. A single 15-second Timeline ends a
 * measurement that gets no answer. State is shared through the CameraData and SharedData
 * singletons, above all the in-progress flag and the stored hydration result, which initialize
 * reads back to restore an earlier result.
 */
package ui.controller;

import com.talvatia.lite.base.CONNECTION_STATE;
import com.talvatia.lite.base.HydrateUtil;
import com.talvatia.lite.base.KEY_ID;
import com.talvatia.lite.base.KEY_STATE;
import com.sun.glass.ui.Size;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import ui.AramLite;
import ui.BuildOptions;
import ui.CameraData;
import ui.KeyListener;
import ui.MoistureListener;
import ui.ProgressIndicatorBar;
import ui.ResultUtil;
import ui.SharedData;
import ui.algorithm.SkinDefineData;

import util.Log;
import util.Utils;

/**
 * 수분 진단 화면
 */
public class HydrationDiagnosisLayoutController implements Initializable {
    private final String TAG = getClass().getName();
    @FXML
    private VBox imageContainer;
    @FXML
    private HBox avgHydrationProgressContainer;
    @FXML
    private HBox customerHydrationProgressContainer;
    /**
     * Six x-axis labels, one per age band from the teens to the sixties. They stay empty strings
     * until initialize fills them from the resource bundle, and both chart series and
     * getXCategriesIndex depend on that having happened.
     */
    private String[] xCategories = {"", "", "", "", "", ""};
    /**
     * Animated value behind the average bar. It is created in addAvgHydrationProgressBar, and
     * ageChanged and skinTypeChanged animate it again, so those handlers need initialize to have
     * run first.
     */
    private ReadOnlyDoubleWrapper avgHydrationCountWork;
    /**
     * Animated value behind the customer bar. It is created in addCustomerHydrationProgressBar,
     * and playHydrationDiagnosisProgress runs it from 0 up to the stored result again.
     */
    private ReadOnlyDoubleWrapper customerHydrationCountWork;
    private Stage mProgressStage;
    private ProgressController progressController;
    @FXML
    private AreaChart<?, ?> hydrationChart;
    @FXML
    private CategoryAxis xHydrationAxis;
    @FXML
    private AnchorPane rootPane;
    @FXML
    private Label titleLabel;
    @FXML
    private Label cameraThumb;
    @FXML
    private HBox dimView;
    @FXML
    private Label resultTitle;
    @FXML
    private HBox ratingBar;
    @FXML
    private Label ratingText;
    @FXML
    private TextArea descriptionView;
    /**
     * Set when runDiagnosis had to start a reconnect instead of a measurement. The WIFI branch of
     * onConnection reads it to start the pending measurement once and then clears it.
     */
    private boolean isDoHydrationRequest = false;

    /**
     * 진단(측정) 중단
     */
    private void stopDiag() {
        // Returns the screen to its retry state after a cancel or a timeout: the title asks to
        // retry, the dim overlay hides, and the shared in-progress flag is cleared so that
        // runDiagnosis accepts a new request.
        titleLabel.setText(SharedData.getInstance().getResourceBundle().getString("Retry"));
        dimView.visibleProperty().setValue(Boolean.FALSE);
        CameraData.getInstance().setHydrationDiagnosising(false);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Sizes are bound and the bounds listener is attached before anything is shown, so the
        // overlay, guide image and thumbnail follow the preview size from the first layout pass.
        bindResizeProperty();
        dynamicResizeImageView();
        // The labels must be filled before drawHydrationAvgData and drawHydrationDiagData run,
        // because both take their x values from this array.
        xCategories[0] = SharedData.getInstance().getResourceBundle().getString("Age10");
        xCategories[1] = SharedData.getInstance().getResourceBundle().getString("Age20");
        xCategories[2] = SharedData.getInstance().getResourceBundle().getString("Age30");
        xCategories[3] = SharedData.getInstance().getResourceBundle().getString("Age40");
        xCategories[4] = SharedData.getInstance().getResourceBundle().getString("Age50");
        xCategories[5] = SharedData.getInstance().getResourceBundle().getString("Age60");
        SharedData.getInstance().currentModeProperty().setValue("MODE_SKIN_HYDRATION");
        // Both bars are created here, before any listener or change handler can try to animate
        // their values.
        addAvgHydrationProgressBar();
        addCustomerHydrationProgressBar();
        // The average series is added first, at index 0. drawHydrationDiagData treats any second
        // series as the measured one.
        drawHydrationAvgData();
        refreshRatingBar();
        refreshResultDescription();
        // A non-zero stored result means an earlier measurement exists, so the screen opens on its
        // chart instead of the guide image. A value of 0 counts as no result.
        if (SharedData.getInstance().getHydrationResultValue() != 0) {
            drawHydrationDiagData(SharedData.getInstance().getHydrationResultValue());
            hideGuideImage();
            hideWaitingView();
            showChartContainer();
        }
        // Outside the diagnosis menu the screen only shows results: the guide image gets a
        // placeholder style, the thumbnail is hidden, and the title reads None when nothing has
        // been measured.
        if (SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS) {
            guideImg.getStyleClass().clear();
            guideImg.getStyleClass().add("none-image");
            cameraThumb.visibleProperty().setValue(false);
            if (SharedData.getInstance().getHydrationResultValue() == 0) {
                titleLabel.setText(SharedData.getInstance().getResourceBundle().getString("None"));
            }
        } else {
            titleLabel.setText(SharedData.getInstance().getResourceBundle().getString("Hydration") + " " + SharedData.getInstance().getResourceBundle().getString("MeasurePoint"));
        }
        // Registers this screen's moisture and connection listener with CameraData each time the
        // view is initialized.
        setListener();
        if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
            refreshGuideImage();
        }
        // Release builds hide the raw idle and moisture readouts.
        if (BuildOptions.IS_RELEASE) {
            idleContainer.visibleProperty().setValue(Boolean.FALSE);
            moistureContainer.visibleProperty().setValue(Boolean.FALSE);
        }
        resultTitle.setText(String.format("%s %s", SharedData.getInstance().getResourceBundle().getString("Hydration"), SharedData.getInstance().getResourceBundle().getString("Results")));
    }

    /**
     * Posts the guide image refresh to the FX thread, so callers do not have to be on it.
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
     * Any gender value other than gender_female gets the male guide image, null included, because
     * equals is called on the literal.
     */
    private void refreshGuideImage() {
        guideImg.getStyleClass().clear();
        Log.e("TAG", "refresh gender");
        if ("gender_female".equals(SharedData.getInstance().getUserGender())) {
            guideImg.getStyleClass().add("moisture-guideimage-female");
        } else {
            guideImg.getStyleClass().add("moisture-guideimage-male");
        }
    }

    /**
     * Posted to the FX thread. It animates the average bar from 0 up to the standard value for the
     * new age, replays the customer bar, moves the measured point to the new age band, and
     * refreshes the rating and description. The average series is not redrawn because it already
     * covers all six bands whatever the age is.
     */
    public void ageChanged() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                /**
                 * 나이대, 피부타입 별 수분량 표준 값
                 */
                SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
                Timeline hydrationCountDown = new Timeline(
                        new KeyFrame(Duration.seconds(0), new KeyValue(avgHydrationCountWork, 0)),
                        new KeyFrame(Duration.seconds(1), new KeyValue(avgHydrationCountWork, skinData.getStandardValue("MODE_SKIN_HYDRATION", SharedData.getInstance().getAgeValue())))
                );
                hydrationCountDown.play();
                skinData.getStandardValue("MODE_SKIN_HYDRATION", SharedData.getInstance().getAgeValue());
                playHydrationDiagnosisProgress();
                // drawHydrationDiagData swaps out the second series, so calling it again here does
                // not pile up points.
                drawHydrationDiagData(SharedData.getInstance().getHydrationResultValue());
                refreshRatingBar();
                refreshResultDescription();
            }
        });
    }

    /**
     * Works like ageChanged but also rebuilds the average series, because each band's standard
     * value depends on the skin type.
     */
    public void skinTypeChanged() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                /**
                 * 나이대, 피부타입 별 수분량 표준 값
                 */
                SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
                Timeline hydrationCountDown = new Timeline(
                        new KeyFrame(Duration.seconds(0), new KeyValue(avgHydrationCountWork, 0)),
                        new KeyFrame(Duration.seconds(1), new KeyValue(avgHydrationCountWork, skinData.getStandardValue("MODE_SKIN_HYDRATION", SharedData.getInstance().getAgeValue())))
                );
                hydrationCountDown.play();
                skinData.getStandardValue("MODE_SKIN_HYDRATION", SharedData.getInstance().getAgeValue());
                playHydrationDiagnosisProgress();
                // drawHydrationAvgData clears every series, so the measured point has to be added
                // again right after it.
                drawHydrationAvgData();
                drawHydrationDiagData(SharedData.getInstance().getHydrationResultValue());
                refreshRatingBar();
                refreshResultDescription();
            }
        });
    }

    private void showChartContainer() {
        chartContainer.visibleProperty().setValue(Boolean.TRUE);
    }

    /*----------------------------------------------------------------------------------
     * @함    수 : bindResizeProperty()
     * @설    명 : 크기 bind
     *----------------------------------------------------------------------------------*/
    private void bindResizeProperty() {
        // The content area is the root minus fixed margins of 72 px across and 30 px down. For
        // example, a 1000 x 700 root gives 928 x 670.
        contentContainer.prefWidthProperty().bind(rootPane.widthProperty().subtract(72));
        contentContainer.prefHeightProperty().bind(rootPane.heightProperty().subtract(30));

        imageContainer.prefWidthProperty().bind(contentContainer.widthProperty());
        // The image area takes 60 % of the content height, for example 402 of 670.
        imageContainer.prefHeightProperty().bind(contentContainer.heightProperty().multiply(0.6));
        // The preview leaves 32 px of horizontal and 16 px of vertical padding inside the image
        // area, and the chart fills the preview exactly.
        previewContainer.prefWidthProperty().bind(imageContainer.widthProperty().subtract(32));
        previewContainer.prefHeightProperty().bind(imageContainer.heightProperty().subtract(16));

        chartContainer.prefWidthProperty().bind(previewContainer.widthProperty());
        chartContainer.prefHeightProperty().bind(previewContainer.heightProperty());
        hydrationChart.prefWidthProperty().bind(chartContainer.widthProperty());
        hydrationChart.prefHeightProperty().bind(chartContainer.heightProperty());

        progressContainer.prefWidthProperty().bind(previewContainer.widthProperty());
        // The bar column is 20 px narrower than the progress row that holds it.
        hydrationProgressContainer.prefWidthProperty().bind(progressContainer.widthProperty().subtract(20));

        // The result area is 8 px narrower than the image area, and the description text fills it.
        resultContainer.prefWidthProperty().bind(imageContainer.widthProperty().subtract(8));
        descriptionView.prefWidthProperty().bind(resultContainer.widthProperty());
    }

    private void dynamicResizeImageView() {
        // Runs on every change to the preview's layout bounds.
        previewContainer.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override public void changed(ObservableValue<? extends Bounds> observable, Bounds oldBounds, Bounds newBounds) {
                // The overlay and guide image take the recommended size. The thumbnail takes it
                // too while the guide image is visible, and otherwise fills the whole preview,
                // which matches what hideGuideImage sets.
                Size size = Utils.getRecommendBounds(newBounds.getWidth(), newBounds.getHeight());
                dimView.prefWidthProperty().setValue(size.width);
                dimView.prefHeightProperty().setValue(size.height);
                guideImg.prefWidthProperty().setValue(size.width);
                guideImg.prefHeightProperty().setValue(size.height);
                if (guideImg.visibleProperty().getValue()) {
                    cameraThumb.prefWidthProperty().setValue(size.width);
                    cameraThumb.prefHeightProperty().setValue(size.height);
                } else {
                    cameraThumb.prefWidthProperty().setValue(newBounds.getWidth());
                    cameraThumb.prefHeightProperty().setValue(newBounds.getHeight());
                }
            }
        });
    }

    /**
     * While a measurement runs, the menu up/down and mode keys return true and do nothing else.
     * When idle, they fall through to false.
     */
    private KeyListener mKeyListener = new KeyListener() {
        @Override
        public boolean onKey(KEY_ID keyId, KEY_STATE state) {
            Log.i(TAG, "keyId : " + keyId + ", state : " + state);
            switch (keyId) {
                case KEY_ID_MENU_DOWN:
                case KEY_ID_MENU_UP:
                    // A pending cancel request comes first: the measurement is stopped, the
                    // timeout is cancelled, and the cancel flag is reset, so the next menu key is
                    // treated normally.
                    if (CameraData.getInstance().isHydrationCancel()) {
                        stopDiag();
                        stopTimer();
                        CameraData.getInstance().hydrationCancelProperty().setValue(false);
                        return true;
                    }
                    if (CameraData.getInstance().isHydrationDiagnosising()) {
                        return true;
                    }
                    break;
                case KEY_ID_MENU_CAMERA:
                    // The camera key starts a measurement only on the diagnosis menu. On other
                    // menus it still returns true without acting.
                    if (SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS) {
                        return true;
                    }
                    runDiagnosis();
                    return true;
                case KEY_ID_MENU_MODE:
                    if (CameraData.getInstance().isHydrationDiagnosising()) {
                        return true;
                    }
                    break;
            }
            return false;
        }
    };

    private @FXML Label moistureValueLabel;
    private @FXML Label idleValueLabel;
    private @FXML HBox idleContainer;
    private @FXML HBox moistureContainer;
    private @FXML VBox contentContainer;
    private @FXML StackPane previewContainer;
    private @FXML HBox progressContainer;
    private @FXML VBox resultContainer;
    private @FXML Label guideImg;
    private @FXML VBox hydrationProgressContainer;
    private @FXML HBox chartContainer;
    private @FXML HBox ratingContainer;

    /**
     * Only a WIFI or USB connection starts a measurement right away. Otherwise, if no ping is
     * running, it starts a ping and socket and sets isDoHydrationRequest, so the WIFI callback
     * starts the measurement later. If a ping is already running, it shows the disconnect dialog
     * instead.
     */
    private void runDiagnosis() {
        if (CameraData.getInstance().getCameraInstance().getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_WIFI || CameraData.getInstance().getCameraInstance().getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_USB) {
            // The shared in-progress flag turns repeated presses into no-ops until a result, a
            // cancel, the timeout or a disconnect clears it.
            if (CameraData.getInstance().isHydrationDiagnosising()) {
                return;
            }
            CameraData.getInstance().setHydrationDiagnosising(true);
            showWaitingView();
            startTimer();
            // The old readouts are blanked before the device is asked for a new reading, so stale
            // numbers are never shown next to a new measurement.
            idleValueLabel.setText("");
            moistureValueLabel.setText("");
            CameraData.getInstance().getCameraInstance().doMoisture();
        } else {
            if (!CameraData.getInstance().isPingProcessRunning()) {
                CameraData.getInstance().getCameraInstance().makeCameraPing();
                CameraData.getInstance().getCameraInstance().makeSocket();
                isDoHydrationRequest = true;
            } else {
                Utils.showDisconnectDialog();
            }
        }
    }

    /**
     * A single 15-second timeout built in an instance initializer, so it exists before any method
     * can call startTimer. onMoisture, the cancel key and a plain disconnect stop it.
     */
    Timeline timeoutWorker;
    {
        timeoutWorker = new Timeline(new KeyFrame(
                Duration.seconds(15),
                new EventHandler<ActionEvent>() {
                    @Override public void handle(ActionEvent event) {
                        /**
                         * 15초동안 Stop이 호출되지 않을 경우 stop
                         */
                        Log.e(TAG, "this is called every 15 seconds on UI thread");
                        // Reached only when nothing stopped the timer within 15 seconds. The
                        // measurement is dropped and the screen goes back to its retry state.
                        stopDiag();
                    }
                }
        ));
    }

    private void startTimer() {
        if (timeoutWorker != null) {
            // A cycle count of 1 makes it fire once per play. Because stopTimer resets the play
            // head, the next play counts a full 15 seconds again.
            timeoutWorker.setCycleCount(1);
            timeoutWorker.play();
        }
    }

    private void stopTimer(){
        if (timeoutWorker != null) {
            timeoutWorker.stop();
        }
    }

    /**
     * Adds or removes the same mKeyListener instance with CameraData, so the screen reacts to
     * device keys only while it is registered.
     */
    public void setKeyListener(boolean listen) {
        if (listen) {
            CameraData.getInstance().setKeyListener(mKeyListener);
        } else {
            CameraData.getInstance().removeKeyListener(mKeyListener);
        }
    }

    /**
     * Rebuilds the chart from scratch. It clears every series, resets the axis categories, then
     * adds one standard-value point per age band, passing each band's lower bound from 10 to 60 to
     * getHydrationStandardValue.
     */
    private void drawHydrationAvgData() {
        hydrationChart.getData().clear();
        /**
         * 나이대, 피부타입 별 수분량 표준 값
         */
        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
        xHydrationAxis.setCategories(FXCollections.observableArrayList(Arrays.asList(xCategories)));
        XYChart.Series seriesHydAvr = new XYChart.Series();
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[0], skinData.getHydrationStandardValue(10)));
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[1], skinData.getHydrationStandardValue(20)));
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[2], skinData.getHydrationStandardValue(30)));
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[3], skinData.getHydrationStandardValue(40)));
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[4], skinData.getHydrationStandardValue(50)));
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[5], skinData.getHydrationStandardValue(60)));

        hydrationChart.getData().addAll(
                seriesHydAvr
        );
    }

    /**
     * Plots a single point for the customer in the current age band, with the value capped at 98
     * on the chart. The chart holds at most the average series plus this one, so an existing
     * second series is removed first. For example, value 100 at age 34 gives one point at
     * xCategories[2] with y 98.
     */
    private void drawHydrationDiagData(double value) {
        XYChart.Series seriesHydDiag = new XYChart.Series();
        seriesHydDiag.getData().add(new XYChart.Data(xCategories[getXCategriesIndex()], Math.min(value, 98)));
        if (hydrationChart.getData().size() == 2) {
            hydrationChart.getData().remove(1);
        }
        hydrationChart.getData().addAll(
                seriesHydDiag
        );
    }

    /**
     * ----------------------------------------------------------------------------------
     * @함    수 : hideGuideImage()
     * @설    명 : 가이드 이미지 숨김
     * ----------------------------------------------------------------------------------
     */
    private void hideGuideImage() {
        // Puts the thumbnail into its recapture style at the full preview size, the same size the
        // bounds listener gives it while the guide image is hidden.
        guideImg.visibleProperty().setValue(Boolean.FALSE);
        cameraThumb.getStyleClass().clear();
        cameraThumb.getStyleClass().add("camera-thumb-recapture");
        cameraThumb.prefWidthProperty().setValue(previewContainer.getWidth());
        cameraThumb.prefHeightProperty().setValue(previewContainer.getHeight());
    }

    /**
     * Turns the age into an age-band index, for example 30 / 10 - 1 = 2 and 35 / 10 - 1 = 2. Ages
     * outside 10 through 69 are placed in the nearest of the six xCategories entries.
     */
    private int getXCategriesIndex() {
        int index = SharedData.getInstance().getAgeValue() / 10 - 1;
        return Math.max(0, Math.min(index, xCategories.length - 1));
    }

    /**
     * ----------------------------------------------------------------------------------
     * @함    수 : setListener()
     * @설    명 : moisture Listener
     * ----------------------------------------------------------------------------------
     */
    public void setListener() {
        // The anonymous listener keeps the last idle reading in idleValue, and onMoisture pairs it
        // with the touch reading to work out the percentage.
        MoistureListener listener = new MoistureListener() {
            private int idleValue;

            @Override
            public boolean onMoisture(int value) {
                /**
                 * 수분진단 결과 값 화면에 출력
                 */
                Log.e(TAG, "moisture value:" + value);
                // Every view change is posted to the FX thread. The timeout is stopped first,
                // whatever the reading turns out to be.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        Utils.playSound("notify.wav");
                        stopTimer();
                        moistureValueLabel.setText(String.valueOf(value));
                        // The values -1 and -2 from either reading count as failure. A moisture
                        // reading of -2 shows the timeout message, and every other failure shows
                        // the init-error message. In both cases the screen goes back to retry
                        // without storing a result.
                        if (value == -2 || value == -1 || idleValue == -2 || idleValue == -1) {
                            titleLabel.setText(SharedData.getInstance().getResourceBundle().getString("Retry"));
                            dimView.visibleProperty().setValue(Boolean.FALSE);
                            CameraData.getInstance().setHydrationDiagnosising(false);
                            if (value == -2) {
                                Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("TimeoutCheckMoisture"));
                            } else {
                                Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("MoistureMeasureInitError"));
                            }
                        } else {
                            hideGuideImage();
                            hideWaitingView();
                            showChartContainer();
                            // HydrateUtil.getPercent turns the idle and touch readings into a
                            // percentage. Its integer part is capped at 100 before being stored
                            // and drawn, so 123.7 becomes 100 when stored and then 98 on the
                            // chart.
                            Double percent = HydrateUtil.getPercent(idleValue, value);

                            // Stored before the bar, rating and description are refreshed, because
                            // each of them reads the value back from SharedData.
                            SharedData.getInstance().setHydrationResultValue(Math.min(percent.intValue(), 100));
                            drawHydrationDiagData(Math.min(percent.intValue(), 100));
                            playHydrationDiagnosisProgress();
                            refreshRatingBar();
                            refreshResultDescription();
                            Log.e(TAG, "hydration percent:" + percent.intValue());
                        }
                    }
                });
                return false;
            }

            @Override
            public boolean onIdle(int value) {
                /**
                 * 수분진단 idle 값 화면에 출력
                 */
                Log.e(TAG, "onIdle value:" + value);
                // Saved before the UI update is posted, so a following onMoisture can pair this
                // reading with its own.
                idleValue = value;
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        titleLabel.setText(SharedData.getInstance().getResourceBundle().getString("TouchToSkin"));
                        idleValueLabel.setText(String.valueOf(value));
                        Utils.playSound("button_ping_soft_double.wav");
                    }
                });
                return false;
            }

            @Override
            public boolean onConnection(CONNECTION_STATE state) {
                // A plain disconnect stops the timeout and hides the waiting view. hideWaitingView
                // also clears the in-progress flag.
                if (state == CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            stopTimer();
                            hideWaitingView();
                            titleLabel.visibleProperty().setValue(Boolean.TRUE);
                        }
                    });
                } else if (state == CONNECTION_STATE.CONNECTION_STATE_WIFI) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            // Only the WIFI state starts the measurement that runDiagnosis put
                            // off. If one is already running, the request flag stays set and
                            // nothing starts.
                            if (isDoHydrationRequest) {
                                if (CameraData.getInstance().isHydrationDiagnosising()) {
                                    return;
                                }
                                CameraData.getInstance().setHydrationDiagnosising(true);
                                showWaitingView();
                                startTimer();
                                CameraData.getInstance().getCameraInstance().doMoisture();
                                isDoHydrationRequest = false;
                            }
                        }
                    });
                } else if (state == CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED_BY_OTHER_DEVICE) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            // The same three steps as stopDiag: the title asks to retry, the
                            // overlay hides, and the in-progress flag is cleared.
                            titleLabel.setText(SharedData.getInstance().getResourceBundle().getString("Retry"));
                            dimView.visibleProperty().setValue(Boolean.FALSE);
                            CameraData.getInstance().setHydrationDiagnosising(false);
                        }
                    });
                }
                return false;
            }
        };
        CameraData.getInstance().setCameraListener(listener);
    }

    private double getRatio(int idle, int moisture) {
        int gap = (idle - moisture);
        if (gap <= 3000)
            return 3.0;
        if (gap <= 4000)
            return 2.9;
        if (gap <= 5000)
            return 2.8;
        if (gap <= 6000)
            return 2.7;
        if (gap <= 7000)
            return 2.6;
        if (gap <= 8000)
            return 2.5;
        if (gap <= 9000)
            return 2.4;
        if (gap <= 10000)
            return 2.3;
        if (gap <= 11000)
            return 2.2;
        if (gap <= 12000)
            return 2.1;
        if (gap <= 13000)
            return 2.0;
        if (gap <= 14000)
            return 1.9;
        if (gap <= 15000)
            return 1.8;
        if (gap <= 16000)
            return 1.7;
        if (gap <= 17000)
            return 1.6;
        if (gap <= 18000)
            return 1.5;
        if (gap <= 19000)
            return 1.4;
        if (gap <= 20000)
            return 1.3;
        if (gap <= 21000)
            return 1.2;
        if (gap <= 22000)
            return 1.1;
        return 1.0;
    }

    // 프로그레스 바 애니메이션
    private void addAvgHydrationProgressBar() {
        // Builds the average bar on a 0 to 100 scale with a whole-number label. Over one second it
        // animates from 0 to the standard value for the current skin type and age, then joins its
        // container at full width.
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";
        avgHydrationCountWork = new ReadOnlyDoubleWrapper();
        final ProgressIndicatorBar bar =
                new ProgressIndicatorBar(
                        avgHydrationCountWork.getReadOnlyProperty(),
                        TOTAL_WORK,
                        WORK_DONE_LABEL_FORMAT,
                        false
                );
        Log.e(TAG, "SharedData.getInstance().getAgeValue():" + SharedData.getInstance().getAgeValue());
        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
        Timeline countDown = new Timeline(
                new KeyFrame(Duration.seconds(0), new KeyValue(avgHydrationCountWork, 0)),
                new KeyFrame(Duration.seconds(1), new KeyValue(avgHydrationCountWork, skinData.getStandardValue("MODE_SKIN_HYDRATION", SharedData.getInstance().getAgeValue())))
        );
        countDown.play();
        bar.getStyleClass().add("avg-progress-bar");
        bar.prefWidthProperty().bind(avgHydrationProgressContainer.widthProperty());
        avgHydrationProgressContainer.getChildren().add(bar);
    }

    /**
     * Same build as the average bar, but tied to the customer value. At startup it animates to the
     * stored result, which is 0 when nothing has been measured, so the bar then stays empty.
     */
    private void addCustomerHydrationProgressBar() {
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";

        customerHydrationCountWork = new ReadOnlyDoubleWrapper();
        final ProgressIndicatorBar bar =
                new ProgressIndicatorBar(
                        customerHydrationCountWork.getReadOnlyProperty(),
                        TOTAL_WORK,
                        WORK_DONE_LABEL_FORMAT,
                        false

                );
        Timeline countDown = new Timeline(
                new KeyFrame(Duration.seconds(0), new KeyValue(customerHydrationCountWork, 0)),
                new KeyFrame(Duration.seconds(1), new KeyValue(customerHydrationCountWork, SharedData.getInstance().getHydrationResultValue()))
        );
        countDown.play();
        bar.getStyleClass().add("customer-progress-bar");
        bar.prefWidthProperty().bind(customerHydrationProgressContainer.widthProperty());
        customerHydrationProgressContainer.getChildren().add(bar);
    }

    /**
     * Replays the customer bar from 0 up to the stored result over one second. Callers store the
     * new result in SharedData before calling it.
     */
    private void playHydrationDiagnosisProgress() {
        Timeline countDown = new Timeline(
                new KeyFrame(Duration.seconds(0), new KeyValue(customerHydrationCountWork, 0)),
                new KeyFrame(Duration.seconds(1), new KeyValue(customerHydrationCountWork, SharedData.getInstance().getHydrationResultValue()))
        );
        countDown.play();
    }

    private void showProgressDialog() {
        Log.e("TAG", "showProgressDialog");
        try {
            FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/progress_popup2.fxml"), SharedData.getInstance().getResourceBundle());
            Parent root = loader.load();
            progressController = (ProgressController) loader.getController();
            progressController.setMessage(SharedData.getInstance().getResourceBundle().getString("Waiting"));
            mProgressStage = new Stage();
            mProgressStage.setScene(new Scene(root));
            mProgressStage.setResizable(false);
            mProgressStage.initStyle(StageStyle.UTILITY);
            mProgressStage.initModality(Modality.WINDOW_MODAL);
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
     * Shows the dim overlay with an indeterminate spinner, since -1.0 means no known progress, and
     * sets the title to Waiting. Old overlay children are removed first so that spinners do not
     * stack up over repeated measurements.
     */
    private void showWaitingView() {
        dimView.visibleProperty().setValue(Boolean.TRUE);
        titleLabel.visibleProperty().setValue(Boolean.TRUE);
        titleLabel.setText(SharedData.getInstance().getResourceBundle().getString("Waiting"));
        dimView.getChildren().clear();
        dimView.getChildren().add(new ProgressIndicator(-1.0));
    }

    /**
     * Besides hiding the overlay and title, it clears the shared in-progress flag, so calling it
     * also ends the measurement as far as runDiagnosis and the key listener are concerned.
     */
    private void hideWaitingView() {
        dimView.visibleProperty().setValue(Boolean.FALSE);
        titleLabel.visibleProperty().setValue(Boolean.FALSE);
        CameraData.getInstance().setHydrationDiagnosising(false);
    }

    private void hideProgressDialog() {
        if (mProgressStage != null) {
            mProgressStage.close();
        }
    }

    /**
     * The mouse counterpart of the camera key: only a primary-button click while on the diagnosis
     * menu starts a measurement.
     */
    @FXML
    private void guideClicked(MouseEvent event) {
        if (SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS) {
            return;
        }
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        runDiagnosis();
    }

    /**
     * A stored value of zero or less hides the bar but still sets the rating text. A positive
     * value shows both the bar and the text. The text comes from ResultUtil, which is given no
     * value here.
     */
    private void refreshRatingBar() {
        Double hydration = SharedData.getInstance().getHydrationResultValue();
        ResultUtil util = new ResultUtil();
        if (hydration <= 0) {    // 측정값이 없을경우
            ratingBar.visibleProperty().setValue(Boolean.FALSE);
            ratingText.setText(util.getHydrationRatingText());
            return;
        }
        ratingText.visibleProperty().setValue(Boolean.TRUE);
        ratingBar.visibleProperty().setValue(Boolean.TRUE);
        ratingText.setText(util.getHydrationRatingText());
    }

    /**
     * The description is shown only for a non-zero stored result, and a result of 0 hides it. The
     * text comes from ResultUtil, which is given no value here.
     */
    private void refreshResultDescription() {
        Log.e(TAG, "refreshResultDescription");
        ResultUtil util = new ResultUtil();
        Double result = SharedData.getInstance().getHydrationResultValue();
        if (result == 0) {
            descriptionView.visibleProperty().setValue(false);
        } else {
            descriptionView.visibleProperty().setValue(true);
            descriptionView.setText(util.getHydrationResultDescription());
        }
    }
}
