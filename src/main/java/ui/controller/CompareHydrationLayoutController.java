/*
 * Shows two skin diagnosis records side by side. Each side has an animated pair of progress bars
 * (age-group average and customer), a rating text, a description, a date title, and an area chart
 * of age-group averages plus the customer's own point. initialize runs when the FXML loads: it
 * takes the two records from the shared compare list, fills the six localized age labels and binds
 * the layout sizes. initView must then be called with MODE_HYDRATION or MODE_ELASTICITY to build
 * everything. The elasticity figures shown in bars, ratings and charts pass through an age-based
 * formula. Each chart keeps its own mode in its user data, so it can be redrawn apart from the
 * rest of its panel.
 */
package ui.controller;

import database.SkinDiagnosisInfo;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import ui.ProgressIndicatorBar;
import ui.ResultUtil;
import ui.SharedData;
import ui.algorithm.SkinDefineData;

import util.Log;

public class CompareHydrationLayoutController implements Initializable {

    private static final String TAG = CompareHydrationLayoutController.class.getSimpleName();

    @FXML
    private AnchorPane rootPane;

    @FXML
    private VBox contentContainer1;
    @FXML
    private VBox imageContainer1;
    @FXML
    private StackPane previewContainer1;
    @FXML
    private HBox chartContainer1;
    @FXML
    private CategoryAxis xHydrationAxis1;
    @FXML
    private Label cameraThumb1;
    @FXML
    private VBox progressContainer1;
    @FXML
    private VBox resultContainer1;
    @FXML
    private HBox ratingContainer1;
    @FXML
    private HBox ratingBar1;
    @FXML
    private Label ratingText1;
    @FXML
    private TextArea descriptionView1;

    @FXML
    private VBox contentContainer2;
    @FXML
    private VBox imageContainer2;
    @FXML
    private StackPane previewContainer2;
    @FXML
    private HBox chartContainer2;
    @FXML
    private CategoryAxis xHydrationAxis2;
    @FXML
    private Label cameraThumb2;
    @FXML
    private VBox progressContainer2;
    @FXML
    private VBox resultContainer2;
    @FXML
    private Label resultTitle2;
    @FXML
    private HBox ratingContainer2;
    @FXML
    private HBox ratingBar2;
    @FXML
    private Label ratingText2;
    @FXML
    private TextArea descriptionView2;

    /**
     * Six x-axis labels, one per age decade from the 10s to the 60s, left blank until initialize
     * loads the localized strings. getXCategriesIndex clamps into this array, so its length fixes
     * the valid index range.
     */
    private String[] xCategories = {"", "","","", "", ""};
    /**
     * Animated values behind panel 1's average and customer bars. Each add method creates a new
     * wrapper, and the bar it builds observes only the wrapper made in that same call.
     */
    private ReadOnlyDoubleWrapper avgCountWork1;
    private ReadOnlyDoubleWrapper customerCountWork1;

    /**
     * The same pair for panel 2.
     */
    private ReadOnlyDoubleWrapper avgCountWork2;
    private ReadOnlyDoubleWrapper customerCountWork2;

    /**
     * The two records being compared, taken from positions 0 and 1 of the shared compare list.
     */
    private SkinDiagnosisInfo info1;

    private SkinDiagnosisInfo info2;

    /**
     * A chart holds at most two series: index 0 is the age-group average line and index 1 is the
     * single customer point. The chart's mode is stored as an Integer in its user data.
     */
    @FXML
    private AreaChart<?, ?> chart1;

    @FXML
    private AreaChart<?, ?> chart2;

    // 显示保湿
    public static final int MODE_HYDRATION = 0;
    // 显示弹力
    public static final int MODE_ELASTICITY = 1;

    @FXML
    private HBox rootContainer;

    @FXML
    private Label resultTitle1;
    @FXML
    private HBox avgProgressContainer1;
    @FXML
    private HBox customerProgressContainer1;
    @FXML
    private HBox avgProgressContainer2;
    @FXML
    private HBox customerProgressContainer2;

    /**
     * Read by the progress, rating and description methods. Only initView sets it, so toggling a
     * chart's mode does not change it.
     */
    private int currentMode = MODE_HYDRATION;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The list must hold at least two entries, both of type SkinDiagnosisInfo. Fewer entries
        // throw IndexOutOfBoundsException, and another type throws ClassCastException.
        ArrayList<Object> list = SharedData.getInstance().getCompareList();
        info1 = (SkinDiagnosisInfo) list.get(0);
        info2 = (SkinDiagnosisInfo) list.get(1);
        // The keys Age10 to Age60 must exist in the shared resource bundle, otherwise getString
        // throws MissingResourceException.
        xCategories[0] = SharedData.getInstance().getResourceBundle().getString("Age10");
        xCategories[1] = SharedData.getInstance().getResourceBundle().getString("Age20");
        xCategories[2] = SharedData.getInstance().getResourceBundle().getString("Age30");
        xCategories[3] = SharedData.getInstance().getResourceBundle().getString("Age40");
        xCategories[4] = SharedData.getInstance().getResourceBundle().getString("Age50");
        xCategories[5] = SharedData.getInstance().getResourceBundle().getString("Age60");

        // FXML fields are injected before initialize runs, so the bindings can be set up here.
        bindResizeProperty();
    }


    public void initView(int mode) {
        // Set first because the bar, rating and description helpers below branch on currentMode.
        currentMode = mode;

        // init count 1
        addAvgProgressBar1();
        addCustomerProgressBar1();
        refreshRatingBar1();
        refreshResultDescription1();

        // init count 2
        addAvgProgressBar2();
        addCustomerProgressBar2();
        refreshRatingBar2();
        refreshResultDescription2();

        // init chart
        chart1.setUserData(mode);
        chart2.setUserData(mode);

        // init title and chart data
        refreshTitle1();
        refreshTitle2();
        refreshChart1();
        refreshChart2();
    }

    /**
     * Builds panel 1's average bar. It looks up the standard hydration value for the shared skin
     * type and age, converts it with the elasticity formula in elasticity mode, and animates the
     * bar from 0 to that value. The bar uses a 0 to 100 scale with no decimals shown. Each call
     * appends another bar to avgProgressContainer1.
     */
    private void addAvgProgressBar1() {
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";
        avgCountWork1 = new ReadOnlyDoubleWrapper();
        ProgressIndicatorBar bar = new ProgressIndicatorBar(avgCountWork1.getReadOnlyProperty(), TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false);
        Log.e(TAG, "SharedData.getInstance().getAgeValue():" + SharedData.getInstance().getAgeValue());
        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
        int value = skinData.getStandardValue("MODE_SKIN_HYDRATION", SharedData.getInstance().getAgeValue());
        if (currentMode == MODE_ELASTICITY) {
            value = getElasticityValue(value);
        }
        // Two key frames interpolate the wrapper from 0 at time zero to the target at one second,
        // and the bar follows through the read-only property.
        Timeline countDown = new Timeline(
                new KeyFrame(Duration.seconds(0),
                        new KeyValue(avgCountWork1, 0)
                ),
                new KeyFrame(Duration.seconds(1),
                        new KeyValue(avgCountWork1, value)
                )
        );
        countDown.play();

        bar.getStyleClass().add("avg-progress-bar");
        // The bar's width follows its container, so it stretches when the window is resized.
        bar.prefWidthProperty().bind(avgProgressContainer1.widthProperty());
        avgProgressContainer1.getChildren().add(bar);
    }

    /**
     * Panel 2 counterpart of addAvgProgressBar1. The value depends only on shared data, not on
     * info2, so both panels show the same average.
     */
    private void addAvgProgressBar2() {
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";
        avgCountWork2 = new ReadOnlyDoubleWrapper();
        ProgressIndicatorBar bar = new ProgressIndicatorBar(avgCountWork2.getReadOnlyProperty(), TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false);
        Log.e(TAG, "SharedData.getInstance().getAgeValue():" + SharedData.getInstance().getAgeValue());
        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
        int value = skinData.getStandardValue("MODE_SKIN_HYDRATION", SharedData.getInstance().getAgeValue());
        if (currentMode == MODE_ELASTICITY) {
            value = getElasticityValue(value);
        }
        Timeline countDown = new Timeline(
                new KeyFrame(Duration.seconds(0),
                        new KeyValue(avgCountWork2, 0)
                ),
                new KeyFrame(Duration.seconds(1),
                        new KeyValue(avgCountWork2, value)
                )
        );
        countDown.play();

        bar.getStyleClass().add("avg-progress-bar");
        bar.prefWidthProperty().bind(avgProgressContainer2.widthProperty());
        avgProgressContainer2.getChildren().add(bar);
    }

    /**
     * Builds panel 1's customer bar from info1. In hydration mode it uses the raw hydration value;
     * in elasticity mode it passes the stored elasticity value through getElasticityValue. The bar
     * animates from 0 over one second.
     */
    private void addCustomerProgressBar1() {
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";
        customerCountWork1 = new ReadOnlyDoubleWrapper();
        ProgressIndicatorBar bar = new ProgressIndicatorBar(customerCountWork1.getReadOnlyProperty(), TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false);


        // The -1 placeholder is always overwritten by one of the two branches.
        int value = -1;
        if (currentMode == MODE_HYDRATION) {
            value = info1.getHydrationValue();
        } else {
            value = getElasticityValue(info1.getElasticityValue());
        }
        Timeline countDown = new Timeline(
                new KeyFrame(Duration.seconds(0),
                        new KeyValue(customerCountWork1, 0)
                ),
                new KeyFrame(Duration.seconds(1),
                        new KeyValue(customerCountWork1, value)
                )

        );
        countDown.play();

        bar.getStyleClass().add("customer-progress-bar");
        bar.prefWidthProperty().bind(customerProgressContainer1.widthProperty());
        customerProgressContainer1.getChildren().add(bar);
    }

    /**
     * Panel 2 counterpart of addCustomerProgressBar1, reading info2.
     */
    private void addCustomerProgressBar2() {
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";
        customerCountWork2 = new ReadOnlyDoubleWrapper();
        ProgressIndicatorBar bar = new ProgressIndicatorBar(customerCountWork2.getReadOnlyProperty(), TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false);


        int value = -1;
        if (currentMode == MODE_HYDRATION) {
            value = info2.getHydrationValue();
        } else {
            value = getElasticityValue(info2.getElasticityValue());
        }
        Timeline countDown = new Timeline(
                new KeyFrame(Duration.seconds(0),
                        new KeyValue(customerCountWork2, 0)
                ),
                new KeyFrame(Duration.seconds(1),
                        new KeyValue(customerCountWork2, value)
                )

        );
        countDown.play();

        bar.getStyleClass().add("customer-progress-bar");
        bar.prefWidthProperty().bind(customerProgressContainer2.widthProperty());
        customerProgressContainer2.getChildren().add(bar);
    }

    /**
     * Scales the value by the age factor (170 - 2 × age) / 100, multiplies by 0.85, truncates
     * toward zero and caps the result at 100, using the shared age. Example: value 60 at age 30
     * gives 60 × 1.1 × 0.85 = 56.1, returned as 56. Value 80 at age 10 gives 80 × 1.5 × 0.85 =
     * 102, capped to 100. There is no lower bound: above age 85 the factor turns negative.
     */
    private int getElasticityValue(double hydration) {
        int elasticity = (int) (hydration * ((170 - SharedData.getInstance().getAgeValue() * 2) / 100.0) * 0.85);
        return Math.min(elasticity, 100);
    }


    /**
     * Rebuilds chart 1 from scratch. Clearing first keeps the average series at index 0, which
     * drawHydrationDiagData1 relies on when it replaces index 1. The axis is reset to the six age
     * labels, then the standard hydration for ages 10 to 60 is plotted for the shared skin type.
     */
    private void drawHydrationAvgData1() {
        chart1.getData().clear();
        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
        xHydrationAxis1.setCategories(FXCollections.<String>observableArrayList(
                Arrays.asList(xCategories)));
        XYChart.Series seriesHydAvr = new XYChart.Series();
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[0], skinData.getHydrationStandardValue(10)));
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[1], skinData.getHydrationStandardValue(20)));
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[2], skinData.getHydrationStandardValue(30)));
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[3], skinData.getHydrationStandardValue(40)));
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[4], skinData.getHydrationStandardValue(50)));
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[5], skinData.getHydrationStandardValue(60)));
        chart1.getData().addAll(seriesHydAvr);
    }

    /**
     * Chart 2 counterpart of drawHydrationAvgData1.
     */
    private void drawHydrationAvgData2() {
        chart2.getData().clear();
        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
        xHydrationAxis2.setCategories(FXCollections.<String>observableArrayList(
                Arrays.asList(xCategories)));
        XYChart.Series seriesHydAvr = new XYChart.Series();
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[0], skinData.getHydrationStandardValue(10)));
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[1], skinData.getHydrationStandardValue(20)));
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[2], skinData.getHydrationStandardValue(30)));
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[3], skinData.getHydrationStandardValue(40)));
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[4], skinData.getHydrationStandardValue(50)));
        seriesHydAvr.getData().add(new XYChart.Data(xCategories[5], skinData.getHydrationStandardValue(60)));
        chart2.getData().addAll(seriesHydAvr);
    }

    /**
     * Works like drawHydrationAvgData1, but each decade's standard hydration goes through the
     * two-argument formula with that decade's own age rather than the shared age. The factor
     * therefore falls from 1.5 at age 10 to 0.5 at age 60.
     */
    private void drawElasticityAvgData1() {
        chart1.getData().clear();
        xHydrationAxis1.setCategories(FXCollections.<String>observableArrayList(
                Arrays.asList(xCategories)));

        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
        XYChart.Series seriesElaAvr = new XYChart.Series();
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[0], getElasticityValue(skinData.getHydrationStandardValue(10), 10)));
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[1], getElasticityValue(skinData.getHydrationStandardValue(20), 20)));
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[2], getElasticityValue(skinData.getHydrationStandardValue(30), 30)));
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[3], getElasticityValue(skinData.getHydrationStandardValue(40), 40)));
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[4], getElasticityValue(skinData.getHydrationStandardValue(50), 50)));
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[5], getElasticityValue(skinData.getHydrationStandardValue(60), 60)));
        chart1.getData().addAll(seriesElaAvr);
    }

    /**
     * Chart 2 counterpart of drawElasticityAvgData1.
     */
    private void drawElasticityAvgData2() {
        chart2.getData().clear();
        xHydrationAxis2.setCategories(FXCollections.<String>observableArrayList(
                Arrays.asList(xCategories)));

        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
        XYChart.Series seriesElaAvr = new XYChart.Series();
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[0], getElasticityValue(skinData.getHydrationStandardValue(10), 10)));
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[1], getElasticityValue(skinData.getHydrationStandardValue(20), 20)));
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[2], getElasticityValue(skinData.getHydrationStandardValue(30), 30)));
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[3], getElasticityValue(skinData.getHydrationStandardValue(40), 40)));
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[4], getElasticityValue(skinData.getHydrationStandardValue(50), 50)));
        seriesElaAvr.getData().add(new XYChart.Data(xCategories[5], getElasticityValue(skinData.getHydrationStandardValue(60), 60)));
        chart2.getData().addAll(seriesElaAvr);
    }


    /**
     * Sets only the rating label. In elasticity mode it rates the converted value, the same value
     * the customer bar animates to, so the bar and the rating agree.
     */
    private void refreshRatingBar1() {
        int value = -1;
        ResultUtil util = new ResultUtil();
        if (currentMode == MODE_HYDRATION) {
            value = info1.getHydrationValue();
            ratingText1.setText(util.getHydrationRatingText(value));
        } else {
            value = getElasticityValue(info1.getElasticityValue());
            ratingText1.setText(util.getElasticityRatingText(value));
        }

    }

    /**
     * Panel 2 counterpart of refreshRatingBar1, reading info2.
     */
    private void refreshRatingBar2() {
        int value = -1;
        ResultUtil util = new ResultUtil();
        if (currentMode == MODE_HYDRATION) {
            value = info2.getHydrationValue();
            ratingText2.setText(util.getHydrationRatingText(value));
        } else {
            value = getElasticityValue(info2.getElasticityValue());
            ratingText2.setText(util.getElasticityRatingText(value));
        }
    }

    /**
     * Writes ResultUtil's mode-specific description for info1, passing the stored hydration or
     * elasticity value as it is.
     */
    private void refreshResultDescription1() {
        ResultUtil util = new ResultUtil();
        if (currentMode == MODE_HYDRATION) {
            descriptionView1.setText(util.getHydrationResultDescription(info1.getHydrationValue()));
        } else {
            descriptionView1.setText(util.getElasticityResultDescription(info1.getElasticityValue()));
        }
    }

    private void refreshResultDescription2() {
        ResultUtil util = new ResultUtil();
        if (currentMode == MODE_HYDRATION) {
            descriptionView2.setText(util.getHydrationResultDescription(info2.getHydrationValue()));
        } else {
            descriptionView2.setText(util.getElasticityResultDescription(info2.getElasticityValue()));
        }
    }

    /**
     * Same formula as getElasticityValue(double), but with an explicit age. The cap is applied to
     * the truncated int before widening to double, so results are whole numbers. Example: standard
     * 50 at age 40 gives 50 × 0.9 × 0.85 = 38.25, returned as 38.0.
     */
    private double getElasticityValue(double hydration, int age) {
        int elasticity = (int) (hydration * ((170 - age * 2) / 100.0) * 0.85);
        return Math.min(elasticity, 100);
    }

    /**
     * Adds the customer's value as a one-point series at the decade matching the shared age,
     * capped at 98. If two series already exist, the old customer series at index 1 is removed
     * first, so repeated calls keep exactly one.
     */
    private void drawHydrationDiagData1(double value) {
        XYChart.Series seriesHydDiag = new XYChart.Series();
        seriesHydDiag.getData().add(new XYChart.Data(xCategories[getXCategriesIndex()], Math.min(value, 98)));
        if (chart1.getData().size() == 2) {
            chart1.getData().remove(1);
        }
        chart1.getData().addAll(seriesHydDiag);
    }

    /**
     * Chart 2 counterpart of drawHydrationDiagData1.
     */
    private void drawHydrationDiagData2(double value) {
        XYChart.Series seriesHydDiag = new XYChart.Series();
        seriesHydDiag.getData().add(new XYChart.Data(xCategories[getXCategriesIndex()], Math.min(value, 98)));
        if (chart2.getData().size() == 2) {
            chart2.getData().remove(1);
        }
        chart2.getData().addAll(seriesHydDiag);
    }

    /**
     * Converts the input with the shared-age formula, caps it at 98, then plots it as the customer
     * point, replacing any earlier one at index 1. Example: input 70 at age 40 gives 70 × 0.9 ×
     * 0.85 = 53.55, truncated to 53.
     */
    private void drawElasticityDiagData1(double hydrationValue) {
        XYChart.Series seriesElaDiag = new XYChart.Series();
        double elasticityValue = getElasticityValue(hydrationValue);
        elasticityValue = Math.min(elasticityValue, 98);
        seriesElaDiag.getData().add(new XYChart.Data(xCategories[getXCategriesIndex()], elasticityValue));
        if (chart1.getData().size() == 2) {
            chart1.getData().remove(1);
        }
        chart1.getData().addAll(seriesElaDiag);
    }

    /**
     * Chart 2 counterpart of drawElasticityDiagData1.
     */
    private void drawElasticityDiagData2(double hydrationValue) {
        XYChart.Series seriesElaDiag = new XYChart.Series();
        double elasticityValue = getElasticityValue(hydrationValue);
        elasticityValue = Math.min(elasticityValue, 98);
        seriesElaDiag.getData().add(new XYChart.Data(xCategories[getXCategriesIndex()], elasticityValue));
        if (chart2.getData().size() == 2) {
            chart2.getData().remove(1);
        }
        chart2.getData().addAll(seriesElaDiag);
    }

    /**
     * Maps the age to its decade slot: 35 gives 35 / 10 - 1 = 2, the "Age30" label. Ages outside
     * 10 to 69 are placed in the nearest of the six categories.
     */
    private int getXCategriesIndex() {
        int index = SharedData.getInstance().getAgeValue() / 10 - 1;
        return Math.max(0, Math.min(index, xCategories.length - 1));
    }


    /**
     * Redraws chart 1 for the mode in its user data rather than currentMode: the average series
     * first, then the customer point, then the localized title. Any value other than
     * MODE_HYDRATION takes the elasticity branch.
     */
    private void refreshChart1() {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        int mode = (int) chart1.getUserData();
        if (mode == MODE_HYDRATION) {
            drawHydrationAvgData1();
            drawHydrationDiagData1(info1.getHydrationValue());
            chart1.setTitle(rb.getString("Hydration"));
        } else {
            drawElasticityAvgData1();
            drawElasticityDiagData1(info1.getElasticityValue());
            chart1.setTitle(rb.getString("Elasticity"));
        }
    }

    /**
     * Chart 2 counterpart of refreshChart1, reading info2.
     */
    private void refreshChart2() {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        int mode = (int) chart2.getUserData();
        if (mode == MODE_HYDRATION) {
            drawHydrationAvgData2();
            drawHydrationDiagData2(info2.getHydrationValue());
            chart2.setTitle(rb.getString("Hydration"));
        } else {
            drawElasticityAvgData2();
            drawElasticityDiagData2(info2.getElasticityValue());
            chart2.setTitle(rb.getString("Elasticity"));
        }
    }

    /**
     * Flips chart 1's stored mode between hydration and elasticity and redraws only that chart.
     * The bars, rating and description keep the mode given to initView.
     */
    private void guideClicked1(MouseEvent event) {
        Log.e(TAG, "chart1Clicked");
        int mode = (int) chart1.getUserData();
        if (mode == MODE_HYDRATION) {
            // change to elasticity
            chart1.setUserData(MODE_ELASTICITY);
        } else {
            chart1.setUserData(MODE_HYDRATION);
        }
        refreshChart1();
    }

    /**
     * Chart 2 counterpart of guideClicked1.
     */
    private void guideClicked2(MouseEvent event) {
        int mode = (int) chart2.getUserData();
        if (mode == MODE_HYDRATION) {
            // change to elasticity
            chart2.setUserData(MODE_ELASTICITY);
        } else {
            chart2.setUserData(MODE_HYDRATION);
        }
        refreshChart2();
    }

    /**
     * Each content column gets half of the root width left after reserving 72. For example, a
     * 1000-wide root gives (1000 - 72) / 2 = 464 per column. Heights follow the root height minus
     * 30, and each progress area tracks its preview pane's width.
     */
    private void bindResizeProperty() {
        contentContainer1.prefWidthProperty().bind(rootPane.widthProperty().subtract(72).divide(2));
        contentContainer2.prefWidthProperty().bind(rootPane.widthProperty().subtract(72).divide(2));
        contentContainer1.prefHeightProperty().bind(rootPane.heightProperty().subtract(30));
        contentContainer2.prefHeightProperty().bind(rootPane.heightProperty().subtract(30));
        progressContainer1.prefWidthProperty().bind(previewContainer1.widthProperty());
        progressContainer2.prefWidthProperty().bind(previewContainer2.widthProperty());

    }

    private void refreshTitle1() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
        // getDiagDate is used as milliseconds since the epoch and formatted as year-month-day in
        // the default time zone.
        Date date = new Date(info1.getDiagDate());
        resultTitle1.setText(df.format(date));
    }

    private void refreshTitle2() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式
        // Same date handling as refreshTitle1, for info2.
        Date date = new Date(info2.getDiagDate());
        resultTitle2.setText(df.format(date));
    }

    @FXML
    private void clicked(MouseEvent event) {

    }
}
