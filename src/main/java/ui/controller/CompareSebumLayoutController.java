/*
 * Builds a side-by-side comparison of two stored sebum diagnoses. The left half shows the first
 * record from the shared compare list and the right half shows the second. Each half has a U-zone
 * and a T-zone image preview, average and customer bars for each zone, a date title, a rating text
 * and a description. initView drives the whole setup: it reads both records, binds container sizes
 * to the root pane, inserts a canvas into each of the four preview stacks, marks every stack as
 * showing the diagnosis image, builds the bars, then fills images and text. Each preview keeps its
 * display mode in its container's user data; a click flips that value and redraws only that
 * preview.
 */
package ui.controller;

import com.sun.glass.ui.Size;

import database.SkinDiagnosisInfo;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import ui.ProgressIndicatorBar;
import ui.ResizableCanvas;
import ui.ResultUtil;
import ui.SharedData;
import ui.algorithm.SkinDefineData;

import util.DrawingUtils;
import util.Log;
import util.Utils;

/**
 * Controller for the comparison layout. Nothing is ready after FXML loading alone: the caller must
 * invoke initView once, after the compare list in SharedData holds the two records to show.
 */
public class CompareSebumLayoutController implements Initializable {

    private static final String TAG = CompareSebumLayoutController.class.getSimpleName();

    // left side
    @FXML
    private AnchorPane rootPane;

    /**
     * Left column; its width is bound to half of the root width after a 72-pixel allowance, and
     * its height to the root height minus 30.
     */
    @FXML
    private VBox contentContainer1;

    /**
     * Holds the left pair of previews; its height is bound to 62 percent of the left column's
     * height.
     */
    @FXML
    private VBox imageContainer1;

    /**
     * Stack for the first record's U-zone image. The canvas sits at child index 0 below the guide
     * and thumbnail labels, and the user data holds MODE_ORG or MODE_DIAG.
     */
    @FXML
    private StackPane previewContainer1;

    /**
     * Made visible whenever the image file for preview 1 is missing, and hidden after a successful
     * draw.
     */
    @FXML
    private Label guideImg1;

    /**
     * Resized together with the canvas by the layout listener, so it always overlaps the drawn
     * image exactly.
     */
    @FXML
    private Label cameraThumb1;

    @FXML
    private Label titleLabel1;

    /**
     * Stack for the first record's T-zone image; it works the same way as previewContainer1.
     */
    @FXML
    private StackPane previewContainer2;

    @FXML
    private Label guideImg2;

    @FXML
    private Label cameraThumb2;

    @FXML
    private Label titleLabel2;
    
    /**
     * Row holding the left U and T bar groups; its width follows previewContainer1's width.
     */
    @FXML
    private HBox progressContainer1;

    @FXML
    private VBox resultContainer1;

    /**
     * Shows the first record's diagnosis date formatted as yyyy-MM-dd.
     */
    @FXML
    private Label resultTitle1;

    /**
     * Receives the first record's description text from ResultUtil.
     */
    @FXML
    private TextArea descriptionView1;

    // right side

    @FXML
    private VBox contentContainer2;

    @FXML
    private VBox imageContainer2;

    /**
     * Stack for the second record's U-zone image, drawn on preview3.
     */
    @FXML
    private StackPane previewContainer3;

    @FXML
    private Label guideImg3;

    @FXML
    private Label cameraThumb3;

    @FXML
    private Label titleLabel3;

    /**
     * Stack for the second record's T-zone image, drawn on preview4.
     */
    @FXML
    private StackPane previewContainer4;

    @FXML
    private Label guideImg4;

    @FXML
    private Label cameraThumb4;

    @FXML
    private Label titleLabel4;

    /**
     * Row holding the right bar groups; its width follows previewContainer2's width.
     */
    @FXML
    private HBox progressContainer2;

    @FXML
    private VBox resultContainer2;

    @FXML
    private Label resultTitle2;

    @FXML
    private TextArea descriptionView2;

    /**
     * Canvases for the left previews. They are created in the dynamicResizeImageView methods, so
     * they are null until initView reaches those calls.
     */
    private ResizableCanvas preview1;
    private ResizableCanvas preview2;

    /**
     * Canvases for the right previews, created the same way as preview1 and preview2.
     */
    private ResizableCanvas preview3;
    private ResizableCanvas preview4;

    private String currentMode;

    /**
     * The first and second entries of the compare list. Every bar, image, title and text in this
     * class reads one of these two records.
     */
    private SkinDiagnosisInfo info1;
    private SkinDiagnosisInfo info2;

    /**
     * Mode values stored as the preview containers' user data. refresh methods draw the diagnosis
     * image only for MODE_DIAG, and any other value draws the taken image.
     */
    private static final String MODE_ORG = "mode_org";
    private static final String MODE_DIAG = "mode_diag";

    /**
     * Left empty because the compare records come from SharedData and are read only when initView
     * runs.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * The compare list must hold at least two entries, both SkinDiagnosisInfo. Fewer entries throw
     * IndexOutOfBoundsException and any other type throws ClassCastException. The order of steps
     * matters, as the comments below explain.
     */
    public void initView(String mode) {
        currentMode = mode;

        // Index 0 feeds the left column and index 1 feeds the right column.
        ArrayList<Object> compareList = SharedData.getInstance().getCompareList();
        
        info1 = (SkinDiagnosisInfo) compareList.get(0);
        info2 = (SkinDiagnosisInfo) compareList.get(1);
        
        // Sizes and canvases must exist before any refresh, because the show methods draw into
        // preview1 to preview4.
        bindResizeProperty();
        dynamicResizeImageView1();
        dynamicResizeImageView2();
        dynamicResizeImageView3();
        dynamicResizeImageView4();
        
        // The user data must be set before refreshImageView runs, since that method calls equals
        // on it and a null value would throw.
        previewContainer1.setUserData(MODE_DIAG);
        previewContainer2.setUserData(MODE_DIAG);
        previewContainer3.setUserData(MODE_DIAG);
        previewContainer4.setUserData(MODE_DIAG);

        // Each call stores a new animated value field and starts its own one-second animation, so
        // all eight bars fill at the same time.
        addAvgSebumUProgressBar1();
        addCustomerSebumUProgressBar1();
        addAvgSebumTProgressBar1();
        addCustomerSebumTProgressBar1();
        
        addAvgSebumUProgressBar2();
        addCustomerSebumUProgressBar2();
        addAvgSebumTProgressBar2();
        addCustomerSebumTProgressBar2();
        
        // The draws happen here; the layout listeners resize the canvases later as the containers
        // get laid out.
        refreshImageView1();
        refreshImageView2();
        refreshImageView3();
        refreshImageView4();
        
        refreshTitle1();
        refreshTitle2();
        
        // Rating and description come from ResultUtil for each record separately.
        refreshRatingText1();
        refreshRatingText2();
        refreshResultDescription1();
        refreshResultDescription2();
        
        
    }

    /**
     * Holds the left U-zone bars. Its width is half of the progress row after a 20-pixel gap: a
     * 420-pixel row gives (420 - 20) / 2 = 200.
     */
    @FXML
    private VBox sebumUProgressContainer1;

    /**
     * The average U-zone bar for the left column is added here.
     */
    @FXML
    private HBox avgSebumUProgressContainer1;

    /**
     * The customer U-zone bar for the left column, which animates to info1's U value.
     */
    @FXML
    private HBox customerSebumUProgressContainer1;

    /**
     * Holds the left T-zone bars and is sized the same way as sebumUProgressContainer1.
     */
    @FXML
    private VBox sebumTProgressContainer1;

    @FXML
    private HBox avgSebumTProgressContainer1;

    @FXML
    private HBox customerSebumTProgressContainer1;

    /**
     * Right-column counterparts of the left bar containers, sized from progressContainer2.
     */
    @FXML
    private VBox sebumUProgressContainer2;

    @FXML
    private HBox avgSebumUProgressContainer2;

    @FXML
    private HBox customerSebumUProgressContainer2;

    @FXML
    private VBox sebumTProgressContainer2;

    @FXML
    private HBox avgSebumTProgressContainer2;

    @FXML
    private HBox customerSebumTProgressContainer2;
    
    @FXML
    private HBox ratingContainer;

    @FXML
    private Label ratingText1;
    
    @FXML
    private HBox ratingContainer1;

    @FXML
    private Label ratingText2;

    /**
     * Writable values behind the bars. Each bar observes only the read-only view, and only the
     * Timeline in the matching add method writes to these values.
     */
    private ReadOnlyDoubleWrapper avgSebumUCountWork1;
    private ReadOnlyDoubleWrapper customerSebumUCountWork1;

    private ReadOnlyDoubleWrapper avgSebumTCountWork1;
    private ReadOnlyDoubleWrapper customerSebumTCountWork1;

    private ReadOnlyDoubleWrapper avgSebumUCountWork2;
    private ReadOnlyDoubleWrapper customerSebumUCountWork2;

    private ReadOnlyDoubleWrapper avgSebumTCountWork2;
    private ReadOnlyDoubleWrapper customerSebumTCountWork2;

    /**
     * Creates the left average U-zone bar on a scale of 100 and animates it from 0 to the standard
     * sebum value that SkinDefineData gives for the shared skin type and age. For example, a
     * standard value of 40 fills the bar to 40 of 100.
     */
    private void addAvgSebumUProgressBar1() {
        final int TOTAL_WORK = 100;
        // "%.0f" shows the value with no decimals, so 37.6 is labelled "38".
        final String WORK_DONE_LABEL_FORMAT = "%.0f";

        avgSebumUCountWork1 = new ReadOnlyDoubleWrapper();

        // The last argument is passed through to ProgressIndicatorBar unchanged; the customer bars
        // pass false as well.
        ProgressIndicatorBar bar = new ProgressIndicatorBar(avgSebumUCountWork1.getReadOnlyProperty(), TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false);

        // Logs the age used for the standard-value lookup below.
        Log.e(TAG, "SharedData.getInstance().getAgeValue():" + SharedData.getInstance().getAgeValue());
        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());

        // Two key frames: 0 at time zero and the target at one second. KeyValue interpolates
        // linearly by default, so the value climbs evenly during that second.
        Timeline countDown = new Timeline(
                new KeyFrame(
                        Duration.seconds(0),
                        new KeyValue[]{
                            new KeyValue(avgSebumUCountWork1, 0)
                        }
                ),
                new KeyFrame(
                        Duration.seconds(1),
                        new KeyValue[]{
                            new KeyValue(avgSebumUCountWork1, skinData.getStandardValue("MODE_SKIN_SEBUM", SharedData.getInstance().getAgeValue()))
                        }
                )
        );
        // play returns at once and the animation runs on the FX timeline, so the bar is added
        // below while it is still at or near 0.
        countDown.play();

        bar.getStyleClass().add("avg-progress-bar");
        // Binding the preferred width makes the bar follow the container as the window resizes.
        bar.prefWidthProperty().bind(avgSebumUProgressContainer1.widthProperty());

        avgSebumUProgressContainer1.getChildren().add(bar);
    }

    /**
     * Creates the right average U-zone bar. The target depends only on the shared skin type and
     * age, not on info2, so it matches the left average U bar.
     */
    private void addAvgSebumUProgressBar2() {
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";

        avgSebumUCountWork2 = new ReadOnlyDoubleWrapper();

        ProgressIndicatorBar bar = new ProgressIndicatorBar(avgSebumUCountWork2.getReadOnlyProperty(), TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false);

        Log.e(TAG, "SharedData.getInstance().getAgeValue():" + SharedData.getInstance().getAgeValue());
        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());

        Timeline countDown = new Timeline(
                new KeyFrame(
                        Duration.seconds(0),
                        new KeyValue[]{
                            new KeyValue(avgSebumUCountWork2, 0)
                        }
                ),
                new KeyFrame(
                        Duration.seconds(1),
                        new KeyValue[]{
                            new KeyValue(avgSebumUCountWork2, skinData.getStandardValue("MODE_SKIN_SEBUM", SharedData.getInstance().getAgeValue()))
                        }
                )
        );
        countDown.play();

        bar.getStyleClass().add("avg-progress-bar");
        bar.prefWidthProperty().bind(avgSebumUProgressContainer2.widthProperty());

        avgSebumUProgressContainer2.getChildren().add(bar);
    }

    /**
     * Creates the left customer U-zone bar and animates it from 0 to info1's U-zone sebum value
     * over one second.
     */
    private void addCustomerSebumUProgressBar1() {
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";

        customerSebumUCountWork1 = new ReadOnlyDoubleWrapper();

        ProgressIndicatorBar bar = new ProgressIndicatorBar(customerSebumUCountWork1.getReadOnlyProperty(), TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false);

        // Only the end value differs from the average bars; the timing and the 0 start are the
        // same.
        Timeline countDown = new Timeline(
                new KeyFrame(
                        Duration.seconds(0),
                        new KeyValue[]{
                            new KeyValue(customerSebumUCountWork1, 0)
                        }
                ),
                new KeyFrame(
                        Duration.seconds(1),
                        new KeyValue[]{
                            new KeyValue(customerSebumUCountWork1, info1.getSebumUValue())
                        }
                )
        );
        countDown.play();

        bar.getStyleClass().add("customer-progress-bar");
        bar.prefWidthProperty().bind(customerSebumUProgressContainer1.widthProperty());

        customerSebumUProgressContainer1.getChildren().add(bar);
    }

    /**
     * Creates the right customer U-zone bar, ending at info2's U-zone value.
     */
    private void addCustomerSebumUProgressBar2() {
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";

        customerSebumUCountWork2 = new ReadOnlyDoubleWrapper();

        ProgressIndicatorBar bar = new ProgressIndicatorBar(customerSebumUCountWork2.getReadOnlyProperty(), TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false);

        Timeline countDown = new Timeline(
                new KeyFrame(
                        Duration.seconds(0),
                        new KeyValue[]{
                            new KeyValue(customerSebumUCountWork2, 0)
                        }
                ),
                new KeyFrame(
                        Duration.seconds(1),
                        new KeyValue[]{
                            new KeyValue(customerSebumUCountWork2, info2.getSebumUValue())
                        }
                )
        );
        countDown.play();

        bar.getStyleClass().add("customer-progress-bar");
        bar.prefWidthProperty().bind(customerSebumUProgressContainer2.widthProperty());

        customerSebumUProgressContainer2.getChildren().add(bar);
    }

    /**
     * Creates the left average T-zone bar. It looks up the same "MODE_SKIN_SEBUM" standard with
     * the same age as the U-zone bars, so all four average bars end at one value.
     */
    private void addAvgSebumTProgressBar1() {
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";

        avgSebumTCountWork1 = new ReadOnlyDoubleWrapper();

        ProgressIndicatorBar bar = new ProgressIndicatorBar(avgSebumTCountWork1.getReadOnlyProperty(), TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false);

        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());

        Timeline countDown = new Timeline(
                new KeyFrame(
                        Duration.seconds(0),
                        new KeyValue[]{
                            new KeyValue(avgSebumTCountWork1, 0)
                        }
                ),
                new KeyFrame(
                        Duration.seconds(1),
                        new KeyValue[]{
                            new KeyValue(avgSebumTCountWork1, skinData.getStandardValue("MODE_SKIN_SEBUM", SharedData.getInstance().getAgeValue()))
                        }
                )
        );
        countDown.play();

        bar.getStyleClass().add("avg-progress-bar");
        bar.prefWidthProperty().bind(avgSebumTProgressContainer1.widthProperty());

        avgSebumTProgressContainer1.getChildren().add(bar);
    }

    /**
     * Creates the right average T-zone bar with the same standard lookup and animation as the left
     * one.
     */
    private void addAvgSebumTProgressBar2() {
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";

        avgSebumTCountWork2 = new ReadOnlyDoubleWrapper();

        ProgressIndicatorBar bar = new ProgressIndicatorBar(avgSebumTCountWork2.getReadOnlyProperty(), TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false);

        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());

        Timeline countDown = new Timeline(
                new KeyFrame(
                        Duration.seconds(0),
                        new KeyValue[]{
                            new KeyValue(avgSebumTCountWork2, 0)
                        }
                ),
                new KeyFrame(
                        Duration.seconds(1),
                        new KeyValue[]{
                            new KeyValue(avgSebumTCountWork2, skinData.getStandardValue("MODE_SKIN_SEBUM", SharedData.getInstance().getAgeValue()))
                        }
                )
        );
        countDown.play();

        bar.getStyleClass().add("avg-progress-bar");
        bar.prefWidthProperty().bind(avgSebumTProgressContainer2.widthProperty());

        avgSebumTProgressContainer2.getChildren().add(bar);
    }

    /**
     * Creates the left customer T-zone bar, ending at info1's T-zone sebum value.
     */
    private void addCustomerSebumTProgressBar1() {
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";

        customerSebumTCountWork1 = new ReadOnlyDoubleWrapper();

        ProgressIndicatorBar bar = new ProgressIndicatorBar(customerSebumTCountWork1.getReadOnlyProperty(), TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false);

        Timeline countDown = new Timeline(
                new KeyFrame(
                        Duration.seconds(0),
                        new KeyValue[]{
                            new KeyValue(customerSebumTCountWork1, 0)
                        }
                ),
                new KeyFrame(
                        Duration.seconds(1),
                        new KeyValue[]{
                            new KeyValue(customerSebumTCountWork1, info1.getSebumTValue())
                        }
                )
        );
        countDown.play();

        bar.getStyleClass().add("customer-progress-bar");
        bar.prefWidthProperty().bind(customerSebumTProgressContainer1.widthProperty());

        customerSebumTProgressContainer1.getChildren().add(bar);
    }

    /**
     * Creates the right customer T-zone bar, ending at info2's T-zone sebum value.
     */
    private void addCustomerSebumTProgressBar2() {
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";

        customerSebumTCountWork2 = new ReadOnlyDoubleWrapper();

        ProgressIndicatorBar bar = new ProgressIndicatorBar(customerSebumTCountWork2.getReadOnlyProperty(), TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false);

        Timeline countDown = new Timeline(
                new KeyFrame(
                        Duration.seconds(0),
                        new KeyValue[]{
                            new KeyValue(customerSebumTCountWork2, 0)
                        }
                ),
                new KeyFrame(
                        Duration.seconds(1),
                        new KeyValue[]{
                            new KeyValue(customerSebumTCountWork2, info2.getSebumTValue())
                        }
                )
        );
        countDown.play();

        bar.getStyleClass().add("customer-progress-bar");
        bar.prefWidthProperty().bind(customerSebumTProgressContainer2.widthProperty());

        customerSebumTProgressContainer2.getChildren().add(bar);
    }

    /**
     * Draws preview 1 for its current mode and sets a localized title. With MODE_DIAG the title
     * joins the "DiagnosisImage" and "UZone" bundle texts, for example "<diag> (<U>)". A missing
     * key makes ResourceBundle.getString throw MissingResourceException.
     */
    private void refreshImageView1() {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();

        String mode = (String) previewContainer1.getUserData();
        if (mode.equals(MODE_DIAG)) {
            showDiagImage1();
            titleLabel1.setText(rb.getString("DiagnosisImage") + " (" + rb.getString("UZone") + ")");
        } else {
            showOrgImage1();
            titleLabel1.setText(rb.getString("TakenImage") + " (" + rb.getString("UZone") + ")");
        }
    }

    /**
     * Same as refreshImageView1, for the first record's T zone, with the "TZone" label.
     */
    private void refreshImageView2() {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();

        String mode = (String) previewContainer2.getUserData();
        if (mode.equals(MODE_DIAG)) {
            showDiagImage2();
            titleLabel2.setText(rb.getString("DiagnosisImage") + " (" + rb.getString("TZone") + ")");
        } else {
            showOrgImage2();
            titleLabel2.setText(rb.getString("TakenImage") + " (" + rb.getString("TZone") + ")");
        }
    }

    /**
     * Draws the second record's U-zone preview on preview3 and titles it with "UZone".
     */
    private void refreshImageView3() {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();

        String mode = (String) previewContainer3.getUserData();
        if (mode.equals(MODE_DIAG)) {
            showDiagImage3();
            titleLabel3.setText(rb.getString("DiagnosisImage") + " (" + rb.getString("UZone") + ")");
        } else {
            showOrgImage3();
            titleLabel3.setText(rb.getString("TakenImage") + " (" + rb.getString("UZone") + ")");
        }
    }

    /**
     * Draws the second record's T-zone preview on preview4 and titles it with "TZone".
     */
    private void refreshImageView4() {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();

        String mode = (String) previewContainer4.getUserData();
        if (mode.equals(MODE_DIAG)) {
            showDiagImage4();
            titleLabel4.setText(rb.getString("DiagnosisImage") + " (" + rb.getString("TZone") + ")");
        } else {
            showOrgImage4();
            titleLabel4.setText(rb.getString("TakenImage") + " (" + rb.getString("TZone") + ")");
        }
    }

    /**
     * getDiagDate is passed to Date(long), so it is read as milliseconds since the epoch.
     * SimpleDateFormat uses the default time zone, so a time near midnight can show a different
     * day on another machine.
     */
    private void refreshTitle1() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(info1.getDiagDate());
        resultTitle1.setText(df.format(date));
    }

    /**
     * Same formatting as refreshTitle1, applied to the second record.
     */
    private void refreshTitle2() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(info2.getDiagDate());
        resultTitle2.setText(df.format(date));
    }

    /**
     * Chains every size from the root pane. For example, a root of 1000 by 800 gives columns of
     * (1000 - 72) / 2 = 464 wide and 770 high, image areas 770 * 0.62 = 477.4 high, and previews
     * 464 - 32 = 432 wide.
     */
    private void bindResizeProperty() {
        // content left
        contentContainer1.prefWidthProperty().bind(rootPane.widthProperty().subtract(72).divide(2));
        // The height is the root height minus 30.
        contentContainer1.prefHeightProperty().bind(rootPane.heightProperty().subtract(30));

        // content right
        contentContainer2.prefWidthProperty().bind(rootPane.widthProperty().subtract(72).divide(2));
        contentContainer2.prefHeightProperty().bind(rootPane.heightProperty().subtract(30));

        // image container
        imageContainer1.prefWidthProperty().bind(contentContainer1.widthProperty());
        // Image areas take 62 percent of their column height; the rest is left for bars and text.
        imageContainer1.prefHeightProperty().bind(contentContainer1.heightProperty().multiply(0.62));

        // preview View 1. 2 
        previewContainer1.prefWidthProperty().bind(imageContainer1.widthProperty().subtract(32));

        // Both left previews take the full image-area width minus 32, so their widths are equal.
        previewContainer2.prefWidthProperty().bind(imageContainer1.widthProperty().subtract(32));

        // image container
        imageContainer2.prefWidthProperty().bind(contentContainer2.widthProperty());
        imageContainer2.prefHeightProperty().bind(contentContainer2.heightProperty().multiply(0.62));

        // preview View 2. 2 
        previewContainer3.prefWidthProperty().bind(imageContainer2.widthProperty().subtract(32));

        // The right previews follow imageContainer2 the same way.
        previewContainer4.prefWidthProperty().bind(imageContainer2.widthProperty().subtract(32));

        // progress container
        progressContainer1.prefWidthProperty().bind(previewContainer1.widthProperty());

        // Removes the 20-pixel gap and splits the rest evenly between the U and T groups.
        sebumUProgressContainer1.prefWidthProperty().bind(progressContainer1.widthProperty().subtract(20).divide(2));
        sebumTProgressContainer1.prefWidthProperty().bind(progressContainer1.widthProperty().subtract(20).divide(2));

        // The right bar row takes its width from previewContainer2.
        progressContainer2.prefWidthProperty().bind(previewContainer2.widthProperty());

        sebumUProgressContainer2.prefWidthProperty().bind(progressContainer2.widthProperty().subtract(20).divide(2));
        sebumTProgressContainer2.prefWidthProperty().bind(progressContainer2.widthProperty().subtract(20).divide(2));

    }

    /**
     * Creates preview 1's canvas and keeps it sized to its container. The canvas is inserted at
     * index 0, so in the StackPane the guide and thumbnail labels are drawn on top of it.
     */
    private void dynamicResizeImageView1() {
        preview1 = new ResizableCanvas(true);
        preview1.minWidth(0);
        preview1.minHeight(0);

        // set center
        StackPane.setAlignment(preview1, Pos.CENTER);
        // add to view
        previewContainer1.getChildren().add(0, preview1);

        // The listener fires only when the layout bounds change, so sizes are applied from the
        // first layout pass onward, not at the moment this runs.
        previewContainer1.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> ov, Bounds t, Bounds t1) {
                // Utils.getRecommendBounds turns the container's current width and height into the
                // drawing size shared by the canvas and both labels.
                Size size = Utils.getRecommendBounds(t1.getWidth(), t1.getHeight());

                // Canvas, guide and thumbnail get the same width and height, so the three layers
                // stay aligned inside the stack.
                preview1.widthProperty().setValue(size.width);
                preview1.heightProperty().setValue(size.height);

                guideImg1.prefWidthProperty().setValue(size.width);
                guideImg1.prefHeightProperty().setValue(size.height);

                cameraThumb1.prefWidthProperty().setValue(size.width);
                cameraThumb1.prefHeightProperty().setValue(size.height);
            }
        });
    }

    /**
     * Same setup as dynamicResizeImageView1, for preview2 inside previewContainer2.
     */
    private void dynamicResizeImageView2() {
        preview2 = new ResizableCanvas(true);
        preview2.minWidth(0);
        preview2.minHeight(0);

        // set center
        StackPane.setAlignment(preview2, Pos.CENTER);
        // add to view
        previewContainer2.getChildren().add(0, preview2);

        previewContainer2.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> ov, Bounds t, Bounds t1) {
                Size size = Utils.getRecommendBounds(t1.getWidth(), t1.getHeight());

                preview2.widthProperty().setValue(size.width);
                preview2.heightProperty().setValue(size.height);

                guideImg2.prefWidthProperty().setValue(size.width);
                guideImg2.prefHeightProperty().setValue(size.height);

                cameraThumb2.prefWidthProperty().setValue(size.width);
                cameraThumb2.prefHeightProperty().setValue(size.height);
            }
        });
    }

    /**
     * Same setup as dynamicResizeImageView1, for preview3 inside previewContainer3.
     */
    private void dynamicResizeImageView3() {
        preview3 = new ResizableCanvas(true);
        preview3.minWidth(0);
        preview3.minHeight(0);

        // set center
        StackPane.setAlignment(preview3, Pos.CENTER);
        // add to view
        previewContainer3.getChildren().add(0, preview3);

        previewContainer3.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> ov, Bounds t, Bounds t1) {
                Size size = Utils.getRecommendBounds(t1.getWidth(), t1.getHeight());

                preview3.widthProperty().setValue(size.width);
                preview3.heightProperty().setValue(size.height);

                guideImg3.prefWidthProperty().setValue(size.width);
                guideImg3.prefHeightProperty().setValue(size.height);

                cameraThumb3.prefWidthProperty().setValue(size.width);
                cameraThumb3.prefHeightProperty().setValue(size.height);
            }
        });
    }

    /**
     * Same setup as dynamicResizeImageView1, for preview4 inside previewContainer4.
     */
    private void dynamicResizeImageView4() {
        preview4 = new ResizableCanvas(true);
        preview4.minWidth(0);
        preview4.minHeight(0);

        // set center
        StackPane.setAlignment(preview4, Pos.CENTER);
        // add to view
        previewContainer4.getChildren().add(0, preview4);

        previewContainer4.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> ov, Bounds t, Bounds t1) {
                Size size = Utils.getRecommendBounds(t1.getWidth(), t1.getHeight());

                preview4.widthProperty().setValue(size.width);
                preview4.heightProperty().setValue(size.height);

                guideImg4.prefWidthProperty().setValue(size.width);
                guideImg4.prefHeightProperty().setValue(size.height);

                cameraThumb4.prefWidthProperty().setValue(size.width);
                cameraThumb4.prefHeightProperty().setValue(size.height);
            }
        });
    }

    /**
     * Mouse handler referenced from the FXML. It switches preview 1 between the taken image and
     * the diagnosis image, then redraws only this preview.
     */
    @FXML
    private void preview1Clicked(MouseEvent event) {
        String mode = (String) previewContainer1.getUserData();
        // Only MODE_ORG switches to MODE_DIAG; any other value, including MODE_DIAG, switches to
        // MODE_ORG.
        if (mode.equals(MODE_ORG)) {
            previewContainer1.setUserData(MODE_DIAG);
        } else {
            previewContainer1.setUserData(MODE_ORG);
        }

        refreshImageView1();
    }

    @FXML
    private void preview2Clicked(MouseEvent event) {
        String mode = (String) previewContainer2.getUserData();
        if (mode.equals(MODE_ORG)) {
            previewContainer2.setUserData(MODE_DIAG);
        } else {
            previewContainer2.setUserData(MODE_ORG);
        }

        refreshImageView2();
    }

    /**
     * The path is joined with the file separator. A
     * missing file is turned into an IOException. Then setImage is skipped and the guide label is
     * shown instead. Only IOException is caught, so a null customer info or image path propagates
     * to the caller.
     */
    private void showOrgImage1() {
        try {
            // The directory comes from the current customer in SharedData, not from info1, so the
            // images of both compared records are looked up under that one directory.
            String pathPrefix = SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator;

            File f = new File(pathPrefix + info1.getSebumUImagePath());
            // Turning a missing file into an IOException routes it to the same catch block as a
            // failed draw.
            if (!f.exists()) {
                throw new IOException();
            }

            // The third argument differs for each preview (0 to 3) and goes to DrawingUtils
            // unchanged.
            WritableImage writeImage = DrawingUtils.drawImage(f, preview1, 0);
            preview1.setImage(writeImage);

            // The guide label is hidden only after the image has been set, so a failure leaves it
            // visible.
            guideImg1.setVisible(false);

        } catch (IOException ex) {
            ex.printStackTrace();
            guideImg1.setVisible(true);
        }
    }

    /**
     * Draws the first record's taken T-zone image onto preview2, or shows guideImg2 if the file is
     * missing.
     */
    private void showOrgImage2() {
        try {
            String pathPrefix = SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator;

            File f = new File(pathPrefix + info1.getSebumTImagePath());
            if (!f.exists()) {
                throw new IOException();
            }

            WritableImage writeImage = DrawingUtils.drawImage(f, preview2, 1);
            preview2.setImage(writeImage);

            guideImg2.setVisible(false);

        } catch (IOException ex) {
            ex.printStackTrace();
            guideImg2.setVisible(true);
        }
    }

    /**
     * Draws the second record's taken U-zone image onto preview3, or shows guideImg3 if the file
     * is missing.
     */
    private void showOrgImage3() {
        try {
            String pathPrefix = SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator;

            File f = new File(pathPrefix + info2.getSebumUImagePath());
            if (!f.exists()) {
                throw new IOException();
            }

            WritableImage writeImage = DrawingUtils.drawImage(f, preview3, 2);
            preview3.setImage(writeImage);

            guideImg3.setVisible(false);

        } catch (IOException ex) {
            ex.printStackTrace();
            guideImg3.setVisible(true);
        }
    }

    /**
     * Draws the second record's taken T-zone image onto preview4, or shows guideImg4 if the file
     * is missing.
     */
    private void showOrgImage4() {
        try {
            String pathPrefix = SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator;

            File f = new File(pathPrefix + info2.getSebumTImagePath());
            if (!f.exists()) {
                throw new IOException();
            }

            WritableImage writeImage = DrawingUtils.drawImage(f, preview4, 3);
            preview4.setImage(writeImage);

            guideImg4.setVisible(false);

        } catch (IOException ex) {
            ex.printStackTrace();
            guideImg4.setVisible(true);
        }
    }

    /**
     * Same steps as showOrgImage1, but reads info1's U-zone diagnosis image path.
     */
    private void showDiagImage1() {
        try {
            String pathPrefix = SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator;

            File f = new File(pathPrefix + info1.getSebumUDiagImagePath());
            if (!f.exists()) {
                throw new IOException();
            }

            WritableImage writeImage = DrawingUtils.drawImage(f, preview1, 0);
            preview1.setImage(writeImage);

            guideImg1.setVisible(false);

        } catch (IOException ex) {
            ex.printStackTrace();
            guideImg1.setVisible(true);
        }
    }

    /**
     * Draws the first record's T-zone diagnosis image onto preview2, with the same missing-file
     * handling.
     */
    private void showDiagImage2() {
        try {
            String pathPrefix = SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator;

            File f = new File(pathPrefix + info1.getSebumTDiagImagePath());
            if (!f.exists()) {
                throw new IOException();
            }

            WritableImage writeImage = DrawingUtils.drawImage(f, preview2, 1);
            preview2.setImage(writeImage);

            guideImg2.setVisible(false);

        } catch (IOException ex) {
            ex.printStackTrace();
            guideImg2.setVisible(true);
        }
    }

    /**
     * Draws the second record's U-zone diagnosis image onto preview3, with the same missing-file
     * handling.
     */
    private void showDiagImage3() {
        try {
            String pathPrefix = SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator;

            File f = new File(pathPrefix + info2.getSebumUDiagImagePath());
            if (!f.exists()) {
                throw new IOException();
            }

            WritableImage writeImage = DrawingUtils.drawImage(f, preview3, 2);
            preview3.setImage(writeImage);

            guideImg3.setVisible(false);

        } catch (IOException ex) {
            ex.printStackTrace();
            guideImg3.setVisible(true);
        }
    }

    /**
     * Draws the second record's T-zone diagnosis image onto preview4, with the same missing-file
     * handling.
     */
    private void showDiagImage4() {
        try {
            String pathPrefix = SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator;

            File f = new File(pathPrefix + info2.getSebumTDiagImagePath());
            if (!f.exists()) {
                throw new IOException();
            }

            WritableImage writeImage = DrawingUtils.drawImage(f, preview4, 3);
            preview4.setImage(writeImage);

            guideImg4.setVisible(false);

        } catch (IOException ex) {
            ex.printStackTrace();
            guideImg4.setVisible(true);
        }
    }

    /**
     * Toggles preview 3's mode like preview1Clicked and redraws only preview 3.
     */
    @FXML
    private void preview3Clicked(MouseEvent event) {
        String mode = (String) previewContainer3.getUserData();
        if (mode.equals(MODE_ORG)) {
            previewContainer3.setUserData(MODE_DIAG);
        } else {
            previewContainer3.setUserData(MODE_ORG);
        }

        refreshImageView3();
    }

    /**
     * Toggles preview 4's mode like preview1Clicked and redraws only preview 4.
     */
    @FXML
    private void preview4Clicked(MouseEvent event) {
        String mode = (String) previewContainer4.getUserData();
        if (mode.equals(MODE_ORG)) {
            previewContainer4.setUserData(MODE_DIAG);
        } else {
            previewContainer4.setUserData(MODE_ORG);
        }

        refreshImageView4();
    }

    /**
     * A new ResultUtil is made on each call; the text shown is whatever getSebumRatingText returns
     * for info1.
     */
    private void refreshRatingText1() {
        ResultUtil util = new ResultUtil();

        ratingText1.setText(util.getSebumRatingText(info1));
    }

    /**
     * Sets the right rating text from info2.
     */
    private void refreshRatingText2() {
        ResultUtil util = new ResultUtil();

        ratingText2.setText(util.getSebumRatingText(info2));
    }

    /**
     * Fills the left description area from info1; setText replaces any earlier text.
     */
    private void refreshResultDescription1() {
        ResultUtil util = new ResultUtil();

        descriptionView1.setText(util.getSebumResultDescription(info1));
    }

    /**
     * Fills the right description area from info2 the same way.
     */
    private void refreshResultDescription2() {
        ResultUtil util = new ResultUtil();

        descriptionView2.setText(util.getSebumResultDescription(info2));
    }

}
