/*
 * Drives an elasticity measurement screen. It starts a moisture reading on a camera device, turns
 * the hydration percent it gets back into an age-scaled elasticity score, and shows that score
 * against per-decade averages on an area chart, two animated progress bars, a rating and a
 * description. initialize wires the layout bindings, fills the chart axis, builds the bars and
 * registers a moisture listener on the shared CameraData. A measurement then starts from the
 * camera key or a click on the guide image, and its results arrive through listener callbacks
 * posted to the JavaFX thread. A shared diagnosing flag in CameraData blocks overlapping runs, and
 * a one-shot 15-second timeline resets the screen if no reading comes back.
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
import ui.CameraData;
import ui.KeyListener;
import ui.MoistureListener;
import ui.ProgressIndicatorBar;
import ui.ResultUtil;
import ui.SharedData;
import ui.algorithm.SkinDefineData;

import util.Log;
import util.Utils;

public class ElasticityDiagnosisLayoutController implements Initializable {
    private final String TAG = getClass().getName();

    /**
     * Popup window and its controller, created by showProgressDialog; hideProgressDialog closes
     * the window only when it was created.
     */
    private Stage mProgressStage;
    private ProgressController progressController;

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
     * Set when runDiagnosis had to start a ping and socket because the camera was not connected.
     * The WIFI branch of onConnection reads it to start the measurement once the link comes up,
     * then clears it.
     */
    private boolean isDoHydrationRequest = false;

    /**
     * Timeout for one measurement. startTimer plays it with a cycle count of 1, so stopDiag runs
     * once, 15 seconds after the start, unless stopTimer is called first by a result, a cancel or
     * a disconnect.
     */
    Timeline timeoutWorker =  new Timeline(new KeyFrame(
            Duration.seconds(15),
            new EventHandler<ActionEvent>() {
                @Override public void handle(ActionEvent actionEvent) {
                    Log.e(TAG, "this is called every 15 seconds on UI thread");
                    stopDiag();
                }
            }));

    @FXML
    private AreaChart<?,?> elasticityChart;
    @FXML
    private CategoryAxis xElasticityAxis;
    @FXML
    private VBox elasticityProgressContainer;
    @FXML
    private HBox avgElasticityProgressContainer;
    @FXML
    private HBox customerElasticityProgressContainer;
    /**
     * Animated values behind the two progress bars, on the same 0 to 100 scale as the bars' total.
     * Timelines move them. ageChanged, skinTypeChanged and playElasticityDiagnosisProgress need
     * initialize to have created them first.
     */
    private ReadOnlyDoubleWrapper avgElasticityCountWork;
    private ReadOnlyDoubleWrapper customerElasticityCountWork;

    @FXML
    private VBox contentContainer;
    @FXML
    private VBox imageContainer;
    @FXML
    private StackPane previewContainer;
    @FXML
    private HBox progressContainer;
    @FXML
    private VBox resultContainer;
    @FXML
    private Label guideImg;
    @FXML
    private HBox chartContainer;
    @FXML
    private HBox ratingContainer;

    /**
     * Resets the screen after a timeout or a takeover by another device. It shows the retry
     * prompt, hides the dimmed overlay and clears the diagnosing flag so a new run can start.
     * Unlike hideWaitingView it keeps the title visible, since the title carries the retry text.
     */
    private void stopDiag(){
        titleLabel.setText(SharedData.getInstance().getResourceBundle().getString("Retry"));
        dimView.visibleProperty().setValue(false);
        CameraData.getInstance().setHydrationDiagnosising(false);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Order matters here. The layout bindings and resize listener come first. The axis labels
        // must be filled before drawElasticityAvgData copies them into the category axis. The
        // progress bars must exist before any refresh or change callback animates them.
        bindResizeProperty();
        dynamicResizeImageView();
        xCategories[0] = SharedData.getInstance().getResourceBundle().getString("Age10");
        xCategories[1] = SharedData.getInstance().getResourceBundle().getString("Age20");
        xCategories[2] = SharedData.getInstance().getResourceBundle().getString("Age30");
        xCategories[3] = SharedData.getInstance().getResourceBundle().getString("Age40");
        xCategories[4] = SharedData.getInstance().getResourceBundle().getString("Age50");
        xCategories[5] = SharedData.getInstance().getResourceBundle().getString("Age60");

        SharedData.getInstance().currentModeProperty().setValue("MODE_SKIN_ELASTICITY");

        addAvgElasticityProgressBar();
        addCustomerElasticityProgressBar();
        drawElasticityAvgData();
        refreshRatingBar();
        refreshResultDescription();

        // A nonzero stored result means a measurement already exists, so the chart and the result
        // are shown at once in place of the guide image and the waiting view.
        if(SharedData.getInstance().getElasticityResultValue() != 0){
            drawElasticityDiagData(getElasticityValue(SharedData.getInstance().getElasticityResultValue()));
            hideGuideImage();
            hideWaitingView();
            showChartContainer();
        }

        // Outside the diagnosis menu no measurement can be started from this screen. The guide
        // therefore gets the "none-image" style, the camera thumbnail is hidden, and with no
        // stored result the title reads "None".
        if(SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS){
            guideImg.getStyleClass().clear();
            guideImg.getStyleClass().add("none-image");
            cameraThumb.visibleProperty().setValue(false);
            if(SharedData.getInstance().getElasticityResultValue() == 0){
                titleLabel.setText(SharedData.getInstance().getResourceBundle().getString("None"));
            }
        }else{
            titleLabel.setText(SharedData.getInstance().getResourceBundle().getString("Elasticity") + " " +SharedData.getInstance().getResourceBundle().getString("MeasurePoint"));
        }
        setListener();
        // The gender-specific guide image is set only in the diagnosis menu; otherwise the
        // "none-image" style set above stays.
        if (SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_DIAGNOSIS) {
            refreshGuideImage();
        }

        resultTitle.setText(String.format("%s %s",SharedData.getInstance().getResourceBundle().getString("Elasticity"),SharedData.getInstance().getResourceBundle().getString("Results")));
    }

    /**
     * Defers the guide refresh with Platform.runLater, so the style change runs on the JavaFX
     * application thread whichever thread calls this method.
     */
    public void genderChanged(){
        Platform.runLater(new Runnable() {
            @Override public void run() {
                refreshGuideImage();
            }
        });
    }

    private void refreshGuideImage(){
        guideImg.getStyleClass().clear();
        // Any gender value other than "gender_female", null included, selects the male guide.
        if("gender_female".equals(SharedData.getInstance().getUserGender())){
            guideImg.getStyleClass().add("moisture-guideimage-female");
        }else{
            guideImg.getStyleClass().add("moisture-guideimage-male");
        }
    }

    /**
     * On an age change the average bar restarts from 0 toward the new age's standard hydration,
     * converted to elasticity, and the measured value is redrawn in the decade column for the new
     * age. The average chart series is left alone because it uses fixed decade ages and depends
     * only on skin type.
     */
    public void ageChanged(){
        Platform.runLater(new Runnable() {
            @Override public void run() {
                SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());

                int hydrationAvr = skinData.getStandardValue("MODE_SKIN_HYDRATION",SharedData.getInstance().getAgeValue());
                double elasticityAvr = getElasticityValue(hydrationAvr);
                Timeline elasticityCountDown = new Timeline(
                        new KeyFrame(Duration.seconds(0),
                                new KeyValue(avgElasticityCountWork, 0)),
                        new KeyFrame(Duration.seconds(1),
                                new KeyValue(avgElasticityCountWork, elasticityAvr))
                );
                elasticityCountDown.play();
                playElasticityDiagnosisProgress();

                drawElasticityDiagData(getElasticityValue(SharedData.getInstance().getElasticityResultValue()));
                refreshRatingBar();
                refreshResultDescription();
            }
        });

    }

    /**
     * Works like ageChanged, but the average chart series is rebuilt first, since the per-decade
     * standard values depend on the skin type. Rebuilding clears the chart, so the measured series
     * is added back after it.
     */
    public void skinTypeChanged(){
        Platform.runLater(new Runnable() {
            @Override public void run() {
                SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
                int hydrationAvr = skinData.getStandardValue("MODE_SKIN_HYDRATION",SharedData.getInstance().getAgeValue());
                double elasticityAvr = getElasticityValue(hydrationAvr);
                Timeline elasticityCountDown = new Timeline(
                        new KeyFrame(Duration.seconds(0),
                                new KeyValue(avgElasticityCountWork, 0)),
                        new KeyFrame(Duration.seconds(1),
                                new KeyValue(avgElasticityCountWork, elasticityAvr))
                );
                elasticityCountDown.play();
                playElasticityDiagnosisProgress();

                drawElasticityAvgData();
                drawElasticityDiagData(getElasticityValue(SharedData.getInstance().getElasticityResultValue()));
                refreshRatingBar();
                refreshResultDescription();
            }
        });
    }

    private void showChartContainer(){
        chartContainer.visibleProperty().setValue(true);
    }

    private void bindResizeProperty(){
        // Layout chain from the root to the leaves. For example, a 1000 x 700 root gives a content
        // area of 928 x 670, an image area of 928 x 402 (60 percent of the height) and a preview
        // of 896 x 386, which the chart and the progress row follow.
        contentContainer.prefWidthProperty().bind(rootPane.widthProperty().subtract(72));
        contentContainer.prefHeightProperty().bind(rootPane.heightProperty().subtract(30));

        imageContainer.prefWidthProperty().bind(contentContainer.widthProperty());
        imageContainer.prefHeightProperty().bind(contentContainer.heightProperty().multiply(0.6));

        previewContainer.prefWidthProperty().bind(imageContainer.widthProperty().subtract(32));
        previewContainer.prefHeightProperty().bind(imageContainer.heightProperty().subtract(16));

        chartContainer.prefWidthProperty().bind(previewContainer.widthProperty());
        chartContainer.prefHeightProperty().bind(previewContainer.heightProperty());

        elasticityChart.prefWidthProperty().bind(chartContainer.widthProperty());
        elasticityChart.prefHeightProperty().bind(chartContainer.heightProperty());

        progressContainer.prefWidthProperty().bind(previewContainer.widthProperty());
        elasticityProgressContainer.prefWidthProperty().bind(progressContainer.widthProperty().subtract(20));

        resultContainer.prefWidthProperty().bind(imageContainer.widthProperty().subtract(8));

        descriptionView.prefWidthProperty().bind(resultContainer.widthProperty());
    }

    /**
     * Keeps the overlay, guide and thumbnail sized to the preview area. The recommended size from
     * Utils applies while the guide image is shown. Once hideGuideImage has hidden the guide, the
     * thumbnail fills the full preview bounds instead.
     */
    private void dynamicResizeImageView(){
        previewContainer.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override public void changed(ObservableValue<? extends Bounds> observable, Bounds oldBounds, Bounds newBounds) {
                    Size size = Utils.getRecommendBounds(newBounds.getWidth(), newBounds.getHeight());
                    dimView.prefWidthProperty().setValue(size.width);
                    dimView.prefHeightProperty().setValue(size.height);
                    guideImg.prefWidthProperty().setValue(size.width);
                    guideImg.prefHeightProperty().setValue(size.height);
                    if(guideImg.visibleProperty().getValue()){
                        cameraThumb.prefWidthProperty().setValue(size.width);
                        cameraThumb.prefHeightProperty().setValue(size.height);
                    }else{
                        cameraThumb.prefWidthProperty().setValue(newBounds.getWidth());
                        cameraThumb.prefHeightProperty().setValue(newBounds.getHeight());
                    }
            }
        });
    }

    /**
     * Six axis labels, one per age decade from 10 to 60, filled from the resource bundle in
     * initialize; getXCategriesIndex clamps its index to this length.
     */
    private String[] xCategories = new String[] {"", "",
            "", "", "", ""};

    /**
     * Returning true consumes a key event and false lets it pass on. The camera key starts a
     * measurement only in the diagnosis menu, and the mode key is swallowed while a measurement
     * runs. Up or down first honours a pending cancel by resetting the screen, stopping the
     * timeout and clearing the cancel flag. The listener is active only after
     * setKeyListener(true).
     */
    private KeyListener mKeyListener = new KeyListener() {
        @Override public boolean onKey(final KEY_ID keyId, final KEY_STATE state) {
            Log.i(TAG, "keyId : " + keyId + ", state : " + state);
            switch (keyId) {
                case KEY_ID_MENU_CAMERA:
                    if(SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS) {
                        return true;
                    }
                    runDiagnosis();
                    return true;
                case KEY_ID_MENU_MODE:
                    if (CameraData.getInstance().isHydrationDiagnosising()) {
                        return true;
                    }
                    break;
                case KEY_ID_MENU_UP:
                case KEY_ID_MENU_DOWN:
                    if(CameraData.getInstance().isHydrationCancel()){
                        stopDiag();
                        stopTimer();
                        CameraData.getInstance().hydrationCancelProperty().setValue(false);
                        return true;
                    }
                    if (CameraData.getInstance().isHydrationDiagnosising()) {
                        return true;
                    }
                    break;

            }
            return false;
        }
    };

    /**
     * With no WiFi or USB connection, a ping and socket are started and the request is remembered
     * for onConnection. If a ping is already running, a disconnect dialog is shown instead. Either
     * way nothing is measured now.
     */
    private void runDiagnosis(){
        if (!(CameraData.getInstance()
                .getCameraInstance()
                .getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_WIFI ||
                CameraData.getInstance()
                        .getCameraInstance()
                        .getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_USB)) {
            if (!CameraData.getInstance().isPingProcessRunning()) {
                CameraData.getInstance()
                        .getCameraInstance()
                        .makeCameraPing();
                CameraData.getInstance()
                        .getCameraInstance()
                        .makeSocket();
                isDoHydrationRequest = true;
            } else {
                Utils.showDisconnectDialog();
            }
            return;
        }
        // The diagnosing flag stops a second start while a reading is pending. It is set before
        // the waiting view and timer, so repeated key presses see it at once.
        if (CameraData.getInstance().isHydrationDiagnosising()) {
            return;
        }

        CameraData.getInstance().setHydrationDiagnosising(true);
        showWaitingView();
        startTimer();
        CameraData.getInstance()
                .getCameraInstance()
                .doMoisture();
    }

    private void startTimer(){
        if(timeoutWorker != null){
            // The cycle count is set to 1 on each start so the timeout fires once per run.
            timeoutWorker.setCycleCount(1);
            timeoutWorker.play();
        }
    }
    private void stopTimer(){
        if(timeoutWorker != null) {
            timeoutWorker.stop();
        }
    }

    public void setKeyListener(boolean listen) {
        if (listen) {
            CameraData.getInstance()
                    .setKeyListener(mKeyListener);
        } else {
            CameraData.getInstance()
                    .removeKeyListener(mKeyListener);
        }
    }

    /**
     * Rebuilds the chart from scratch with one average series. For each decade column, the skin
     * type's standard hydration for that age is converted with the two-argument
     * getElasticityValue, using that decade's age rather than the user's. This leaves the average
     * series at index 0, which drawElasticityDiagData relies on.
     */
    private void drawElasticityAvgData(){
        elasticityChart.getData().clear();

        xElasticityAxis.setCategories(FXCollections.observableArrayList(Arrays.asList(xCategories)));
        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());

        XYChart.Series seriesElaAvr = new XYChart.Series();


        seriesElaAvr.getData().add(new XYChart.Data(xCategories[0], getElasticityValue(skinData.getHydrationStandardValue(10),10)));
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[1], getElasticityValue(skinData.getHydrationStandardValue(20),20)));
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[2], getElasticityValue(skinData.getHydrationStandardValue(30),30)));
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[3], getElasticityValue(skinData.getHydrationStandardValue(40),40)));
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[4], getElasticityValue(skinData.getHydrationStandardValue(50),50)));
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[5], getElasticityValue(skinData.getHydrationStandardValue(60),60)));


        elasticityChart.getData().addAll(seriesElaAvr);
    }

    /**
     * Swaps the guide for the recapture thumbnail sized to the whole preview, matching what the
     * resize listener does once the guide is hidden.
     */
    private void hideGuideImage(){
        guideImg.visibleProperty().setValue(false);
        cameraThumb.getStyleClass().clear();
        cameraThumb.getStyleClass().add("camera-thumb-recapture");
        cameraThumb.prefWidthProperty().setValue(previewContainer.getWidth());
        cameraThumb.prefHeightProperty().setValue(previewContainer.getHeight());
    }

    /**
     * Plots one point for the measured value in the user's decade column, capped at 98. A chart
     * that already has two series holds an older measurement at index 1, which is removed so only
     * the average and the newest result remain.
     */
    private void drawElasticityDiagData(double value){
        XYChart.Series seriesElaDiag = new XYChart.Series();
        value = Math.min(value, 98);
        seriesElaDiag.getData().add(new XYChart.Data(xCategories[getXCategriesIndex()], value));

        if(elasticityChart.getData().size() == 2){
            elasticityChart.getData().remove(1);
        }

        elasticityChart.getData().addAll(seriesElaDiag);
    }

    private int getXCategriesIndex(){
        // Maps age to one of the six decade categories: 10-19 gives 0, 30-39 gives 2, 60-69 gives
        // 5. Ages outside 10 through 69 are placed in the nearest category.
        int index = SharedData.getInstance().getAgeValue()/10 - 1;
        return Math.max(0, Math.min(index, xCategories.length - 1));
    }


    /**
     * The listener's idleValue is the baseline from the last onIdle call, and onMoisture converts
     * the next reading against it. Each callback posts its UI work with Platform.runLater and
     * returns false.
     */
    public void setListener() {
        MoistureListener listener = new MoistureListener() {
            private int idleValue;

            @Override public boolean onMoisture(int value) {
                Log.e(TAG, "moisture value:" + value);
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        Utils.playSound("notify.wav");

                        stopTimer();
                        // A value of -1 or -2 in either the baseline or the reading aborts the run
                        // and returns the screen to the retry state. A -2 in the reading gives the
                        // timeout message; every other case gives the initialization error.
                        // idleValue is read when the posted task runs, not when the reading
                        // arrived.
                        if (value == -2 || value == -1 || idleValue == -2 || idleValue == -1) {

                            titleLabel.setText(SharedData.getInstance().getResourceBundle().getString("Retry"));
                            dimView.visibleProperty().setValue(false);
                            CameraData.getInstance().setHydrationDiagnosising(false);

                            if(value == -2) {
                                Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("TimeoutCheckMoisture"));
                            }else{
                                Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("MoistureMeasureInitError"));
                            }
                            return;
                        }
                        hideGuideImage();
                        hideWaitingView();
                        showChartContainer();

                        // Stores the percent truncated and capped at 100, before age scaling, so
                        // every later reader passes the stored value through getElasticityValue
                        // again. The chart point uses the same capped percent.
                        Double percent = HydrateUtil.getPercent(idleValue, value);

                        SharedData.getInstance().setElasticityResultValue(Math.min(percent.intValue(),100));


                        Double elasticity = getElasticityValue(Math.min(percent,100));

                        drawElasticityDiagData(elasticity);

                        playElasticityDiagnosisProgress();

                        refreshRatingBar();
                        refreshResultDescription();
                        Log.e(TAG, "elasticity percent:" + percent.intValue());
                    }
                });

                return false;
            }

            // The idle value becomes the baseline for the next reading, and the prompt asks the
            // user to touch the skin.
            @Override public boolean onIdle(int value) {
                Log.e(TAG, "onIdle value:" + value);
                idleValue = value;
                Platform.runLater(new Runnable() {
                    @Override public void run() {
                        titleLabel.setText(SharedData.getInstance().getResourceBundle().getString("TouchToSkin"));
                        Utils.playSound("button_ping_soft_double.wav");
                    }
                });

                return false;
            }

            @Override public boolean onConnection(CONNECTION_STATE state) {
                // A disconnect stops the timeout and hides the waiting view, which also clears the
                // diagnosing flag. The title is then made visible again after hideWaitingView hid
                // it.
                if (state == CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED) {
                    Platform.runLater(new Runnable() {
                        @Override public void run() {
                            stopTimer();
                            hideWaitingView();
                            titleLabel.visibleProperty()
                                    .setValue(true);
                        }
                    });
                } else if (state == CONNECTION_STATE.CONNECTION_STATE_WIFI) {

                    // Only a WiFi connection resumes a request left by runDiagnosis. The same
                    // diagnosing guard as in runDiagnosis applies: if a run is already active, the
                    // request stays pending, and the flag is cleared only after the measurement
                    // has started.
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            if (isDoHydrationRequest) {
                                if (CameraData.getInstance()
                                        .isHydrationDiagnosising()) {
                                    return;
                                }

                                CameraData.getInstance()
                                        .setHydrationDiagnosising(true);
                                showWaitingView();
                                startTimer();
                                CameraData.getInstance()
                                        .getCameraInstance()
                                        .doMoisture();
                                isDoHydrationRequest = false;
                            }
                        }
                    });
                } else if (state == CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED_BY_OTHER_DEVICE) {
                    Platform.runLater(new Runnable() {
                        @Override public void run() {
                            titleLabel.setText(SharedData.getInstance().getResourceBundle().getString("Retry"));
                            dimView.visibleProperty().setValue(false);
                            CameraData.getInstance().setHydrationDiagnosising(false);
                        }
                    });

                }
                return false;
            }
        };
        CameraData.getInstance().setCameraListener(listener);
    }

    /**
     * The average bar shows the skin type's standard hydration for the user's age, converted with
     * the user's age and animated from 0 over one second. The bar's width follows its container.
     */
    private void addAvgElasticityProgressBar(){
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";

        avgElasticityCountWork = new ReadOnlyDoubleWrapper();
        // create the progress bar that shows the average value
        final ProgressIndicatorBar bar = new ProgressIndicatorBar(avgElasticityCountWork.getReadOnlyProperty(),
                TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false);
        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());

        int hydrationAvr = skinData.getStandardValue("MODE_SKIN_HYDRATION",SharedData.getInstance().getAgeValue());
        double elasticityAvr = getElasticityValue(hydrationAvr);
        // animate the work done property from 0 up to the average value
        Timeline countDown = new Timeline(
                new KeyFrame(Duration.seconds(0),
                        new KeyValue(avgElasticityCountWork, 0)),
                new KeyFrame(Duration.seconds(1),
                        new KeyValue(avgElasticityCountWork, elasticityAvr))
        );
        countDown.play();
        bar.getStyleClass().add("avg-progress-bar");
        bar.prefWidthProperty().bind(avgElasticityProgressContainer.widthProperty());
        avgElasticityProgressContainer.getChildren().add(bar);
    }

    /**
     * The customer bar animates from 0 to the elasticity of the stored result, which is 0 when no
     * measurement exists yet.
     */
    private void addCustomerElasticityProgressBar(){
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";

        customerElasticityCountWork = new ReadOnlyDoubleWrapper();
        // create the progress bar that shows the customer's value
        final ProgressIndicatorBar bar = new ProgressIndicatorBar(customerElasticityCountWork.getReadOnlyProperty(),
                TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false);;

        // animate the work done property from 0 up to the customer's value
        Timeline countDown = new Timeline(
                new KeyFrame(Duration.seconds(0),
                        new KeyValue(customerElasticityCountWork, 0)),
                new KeyFrame(Duration.seconds(1),
                        new KeyValue(customerElasticityCountWork, getElasticityValue(SharedData.getInstance().getElasticityResultValue())))
        );
        countDown.play();
        bar.getStyleClass().add("customer-progress-bar");
        bar.prefWidthProperty().bind(customerElasticityProgressContainer.widthProperty());
        customerElasticityProgressContainer.getChildren().add(bar);
    }

    /**
     * Replays the customer bar animation with the current stored result. It is called after a new
     * reading and after age or skin type changes, since the conversion depends on age.
     */
    private void playElasticityDiagnosisProgress(){
        Timeline countDown = new Timeline(
                new KeyFrame(Duration.seconds(0),
                        new KeyValue(customerElasticityCountWork, 0)),
                new KeyFrame(Duration.seconds(1),
                        new KeyValue(customerElasticityCountWork, getElasticityValue(SharedData.getInstance().getElasticityResultValue())))
        );
        countDown.play();
    }

    // scales hydration by an age factor, truncated and capped at 100
    private double getElasticityValue(double hydration){
        Log.e(TAG,"hydrationDiag hydration:" + hydration);
        Log.e(TAG,"hydrationDiag getElasticityValue SharedData.getInstance().getAgeValue():" + SharedData.getInstance().getAgeValue());
        // For example, age 30 and hydration 50 give 50 x (170 - 60) / 100 x 0.85 = 46.75,
        // truncated to 46. Age 10 and hydration 100 give 127.5, capped at 100. From age 85 upward
        // the factor is zero or negative, so the result is 0 or below.
        int elasticity = (int)(hydration * ((170 - (SharedData.getInstance().getAgeValue()*2))/100.0) * 0.85);
        return Math.min(elasticity, 100);
    }

    /**
     * Same formula with an explicit age, used for the per-decade average points so they do not
     * depend on the user's age.
     */
    private double getElasticityValue(double hydration, int age){
        int elasticity = (int)(hydration * ((170 - (age*2))/100.0) * 0.85);
        return Math.min(elasticity, 100);
    }

    /**
     * Loads the progress popup with the bundle's "Waiting" text as a window-modal utility stage
     * and centres it over the main stage. The position is set after show() because the popup's
     * width and height are known only once it is shown. An IOException from loading is printed,
     * and no window is shown.
     */
    private void showProgressDialog(){

        Log.e("TAG", "showProgressDialog");
        try {
            final FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/progress_popup2.fxml"), SharedData.getInstance().getResourceBundle());
            final Parent root = (Parent) loader.load();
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
     * Children are cleared before the indeterminate indicator (negative progress) is added, so
     * repeated runs do not stack indicators.
     */
    private void showWaitingView() {
        dimView.visibleProperty().setValue(true);
        titleLabel.visibleProperty().setValue(true);
        titleLabel.setText(SharedData.getInstance().getResourceBundle().getString("Waiting"));
        dimView.getChildren().clear();
        dimView.getChildren().add(new ProgressIndicator(-1.0));
    }

    /**
     * Also clears the diagnosing flag, so any caller hiding the waiting view, after a result or a
     * disconnect, allows a new run.
     */
    private void hideWaitingView() {
        dimView.visibleProperty().setValue(false);
        titleLabel.visibleProperty().setValue(false);
        CameraData.getInstance().setHydrationDiagnosising(false);
    }


    private void hideProgressDialog(){
        if(mProgressStage != null){
            mProgressStage.close();
        }
    }

    /**
     * Clicking the guide starts a measurement only in the diagnosis menu and only with the primary
     * button. runDiagnosis itself guards against a run already in progress.
     */
    @FXML private void guideClicked(MouseEvent event) {
        if (SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS) return;
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        runDiagnosis();
    }

    /**
     * A stored result that converts to 0 or less hides the rating bar but still sets the rating
     * text; a positive value shows both.
     */
    private void refreshRatingBar(){
        Double elasticity = getElasticityValue(SharedData.getInstance().getElasticityResultValue());
        ResultUtil util = new ResultUtil();
        if (elasticity <= 0) {
            ratingBar.visibleProperty().setValue(false);
            ratingText.setText(util.getElasticityRatingText());
        } else {
            ratingText.visibleProperty().setValue(true);
            ratingBar.visibleProperty().setValue(true);
            ratingText.setText(util.getElasticityRatingText());
        }
    }

    private void refreshResultDescription(){
        Log.e(TAG,"refreshResultDescription");
        ResultUtil util = new ResultUtil();
        Double elasticityResult = SharedData.getInstance().getElasticityResultValue();
        // Zero means no measurement yet, so the description is hidden. Otherwise the text comes
        // from ResultUtil, which is given no value here.
        if(elasticityResult == 0){
            descriptionView.visibleProperty().setValue(false);
            return;
        }
        descriptionView.visibleProperty().setValue(true);
        descriptionView.setText(util.getElasticityResultDescription());
    }

}
