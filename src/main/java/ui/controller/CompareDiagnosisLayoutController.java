/*
 * Builds a side-by-side comparison screen for two diagnosis records taken from the shared compare
 * list. For each side it shows an image preview, the record date, a five-star rating with text,
 * animated progress bars and a description. initView must run after FXML injection: it stores the
 * mode, binds the layout sizes, adds the preview canvases and then fills both sides. Each side
 * keeps its own original-or-analysed toggle in its preview container's user data, which a click
 * flips. Values, levels and image paths are all chosen by comparing currentMode with fixed mode
 * strings, and both records are read as SkinDiagnosisInfo.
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
import javafx.scene.control.ToggleButton;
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
import ui.algorithm.HairConverter;
import ui.algorithm.SkinDefineData;

import util.DrawingUtils;
import util.Utils;

public class CompareDiagnosisLayoutController implements Initializable {

    private static final String TAG = CompareDiagnosisLayoutController.class.getSimpleName();

    /**
     * Root of the screen; the widths and heights of both columns, and of everything nested in
     * them, are bound to its size in bindResizeProperty.
     */
    @FXML private AnchorPane rootPane;

    // left content view
    @FXML private VBox contentContainer1;
    @FXML private VBox imageContainer1;
    /**
     * The user data of this StackPane holds MODE_DIAG or MODE_ORG and decides which image
     * refreshImageView1 draws; the preview canvas is inserted at its bottom.
     */
    @FXML private StackPane previewContainer1;
    /**
     * Made visible only when the image for the current mode cannot be found, and hidden again at
     * the start of every refresh.
     */
    @FXML private Label guideImg1;
    @FXML private Label cameraThumb1;
    @FXML private Label titleLabel1;
    @FXML private VBox progressContainer1;
    @FXML private HBox avgProgressContainer1;
    @FXML private HBox customerProgressContainer1;
    @FXML private VBox resultContainer1;
    @FXML private Label resultTitle1;
    @FXML private HBox extValueContainer1;
    @FXML private Label extValueLabel1;
    @FXML private Label extUnitLabel1;
    @FXML private HBox ratingContainer1;
    @FXML private HBox ratingBar1;
    @FXML private Label ratingText1;
    @FXML private TextArea descriptionView1;
    @FXML private ToggleButton leftStar1;
    @FXML private ToggleButton leftStar2;
    @FXML private ToggleButton leftStar3;
    @FXML private ToggleButton leftStar4;
    @FXML private ToggleButton leftStar5;

    // right content view
    @FXML private VBox contentContainer2;
    @FXML private VBox imageContainer2;
    @FXML private StackPane previewContainer2;
    @FXML private Label guideImg2;
    @FXML private Label cameraThumb2;
    @FXML private Label titleLabel2;
    @FXML private VBox progressContainer2;
    @FXML private HBox avgProgressContainer2;
    @FXML private HBox customerProgressContainer2;
    @FXML private VBox resultContainer2;
    @FXML private Label resultTitle2;
    @FXML private HBox extValueContainer2;
    @FXML private Label extValueLabel2;
    @FXML private Label extUnitLabel2;
    @FXML private HBox ratingContainer2;
    @FXML private HBox ratingBar2;
    @FXML private ToggleButton rightStar1;
    @FXML private ToggleButton rightStar2;
    @FXML private ToggleButton rightStar3;
    @FXML private ToggleButton rightStar4;
    @FXML private ToggleButton rightStar5;
    @FXML private Label ratingText2;
    @FXML private TextArea descriptionView2;

    /**
     * Canvas created in dynamicResizeImageView1 and resized on every layout change of its
     * container; it must exist before the first refreshImageView1 because the show methods draw
     * into it.
     */
    private ResizableCanvas preview1;
    private ResizableCanvas preview2;

    /**
     * Compared against literal strings such as "MODE_SKIN_PORE"; a mode that matches none of them
     * yields a value and level of 0 and no image file.
     */
    private String currentMode;
    /**
     * First entry of the shared compare list, cast to SkinDiagnosisInfo wherever it is read; info2
     * is the second entry and drives the right column.
     */
    private Object info1;
    private Object info2;

    /**
     * Observable values animated by the Timelines; each ProgressIndicatorBar watches the read-only
     * view of one of them, so setting a wrapper redraws its bar.
     */
    private ReadOnlyDoubleWrapper avgCountWork1;
    private ReadOnlyDoubleWrapper customerCountWork1;
    private ReadOnlyDoubleWrapper avgCountWork2;
    private ReadOnlyDoubleWrapper customerCountWork2;

    /**
     * Markers stored as preview container user data, distinct from the diagnosis mode strings held
     * in currentMode.
     */
    private static final String MODE_ORG = "mode_org";
    private static final String MODE_DIAG = "mode_diag";

    /**
     * Legend rows; the average entries are removed for non-skin diagnoses so that the legend
     * matches the bars that are shown.
     */
    @FXML private HBox legendContainer1;
    @FXML private HBox legendAvg1;

    @FXML private HBox legendContainer2;
    @FXML private HBox legendAvg2;

    /**
     * Left empty because all setup needs the mode argument that only initView receives.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }

    /**
     * Needs a compare list with at least two entries, or get(1) throws IndexOutOfBoundsException.
     * Sizing and canvas creation come first so the image refreshes have a canvas and bound
     * containers to draw into.
     */
    public void initView(String mode) {
        currentMode = mode;

        ArrayList<Object> compareList = SharedData.getInstance().getCompareList();
        info1 = compareList.get(0);
        info2 = compareList.get(1);

        bindResizeProperty();
        dynamicResizeImageView1();
        dynamicResizeImageView2();

        // Both sides start on the analysed image, so the first click on a preview switches it to
        // the taken image.
        previewContainer1.setUserData(MODE_DIAG);
        previewContainer2.setUserData(MODE_DIAG);

        refreshImageView1();
        refreshTitle1();
        refreshTitle2();
        refreshRatingBar1();
        refreshRatingBar2();

        // Skin diagnoses get an average bar beside the customer bar; otherwise the average
        // containers and their legend entries are taken out of the layout so only the customer bar
        // remains.
        if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
            addAvgProgressBar1();
            addAvgProgressBar2();
        } else {
            progressContainer1.getChildren().remove(avgProgressContainer1);
            progressContainer2.getChildren().remove(avgProgressContainer2);
            legendContainer1.getChildren().remove(legendAvg1);
            legendContainer2.getChildren().remove(legendAvg2);
        }
        addCustomerProgressBar1();
        addCustomerProgressBar2();

        refreshResultDescription1(info1);
        refreshResultDescription2(info2);

        refreshImageView2();
    }

    /**
     * Shows the standard value for the customer's age as a bar out of 100, labelled by "%.0f" so
     * the moving value shows as a whole number. The standard value comes from SkinDefineData for
     * the current skin type on skin diagnoses and from HairConverter otherwise.
     */
    private void addAvgProgressBar1() {
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";

        avgCountWork1 = new ReadOnlyDoubleWrapper();
        ProgressIndicatorBar bar = new ProgressIndicatorBar(
                avgCountWork1.getReadOnlyProperty(), (double)TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false
        );

        int avgValue = 0;
        if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
            SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
            avgValue = skinData.getStandardValue(currentMode, SharedData.getInstance().getAgeValue());
        } else {
            avgValue = HairConverter.getStandardValue(currentMode, SharedData.getInstance().getAgeValue());
        }
        // The bar counts up from 0 to the standard value over a one-second timeline; at rate 2.0
        // it finishes in half a second. For a standard value of 40, the default linear
        // interpolation shows 20 after a quarter second and 40 at the end.
        Timeline countDown = new Timeline(
                new KeyFrame(Duration.seconds(0.0),
                        new KeyValue(avgCountWork1, 0)
                ),
                new KeyFrame(Duration.seconds(1.0),
                        new KeyValue(avgCountWork1, avgValue)
                )
        );

        countDown.setRate(2.0);
        countDown.play();

        // Clearing first drops every style class the bar had, so only avg-progress-bar styles it;
        // the customer bar instead adds its class to the existing ones.
        bar.getStyleClass().clear();
        bar.getStyleClass().add("avg-progress-bar");
        // The bar's preferred width follows its container, so it stretches when the window is
        // resized.
        bar.prefWidthProperty().bind(avgProgressContainer1.widthProperty());
        avgProgressContainer1.getChildren().add(bar);
    }

    /**
     * Same animated bar as the average one, but its target is the left record's value for the
     * current mode, read through getCurrentModeResultValue. A pore value of 63 counts up to 63 of
     * 100; an unmatched mode gives 0 and the bar stays empty.
     */
    private void addCustomerProgressBar1() {
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";

        customerCountWork1 = new ReadOnlyDoubleWrapper();
        ProgressIndicatorBar bar = new ProgressIndicatorBar(
                customerCountWork1.getReadOnlyProperty(), (double)TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false
        );

        Timeline countDown = new Timeline(
                new KeyFrame(Duration.seconds(0.0),
                        new KeyValue(customerCountWork1, 0)
                ),
                new KeyFrame(Duration.seconds(1.0),
                        new KeyValue(customerCountWork1, getCurrentModeResultValue(info1))
                )
        );

        countDown.setRate(2.0);
        countDown.play();

        bar.getStyleClass().add("customer-progress-bar");
        bar.prefWidthProperty().bind(customerProgressContainer1.widthProperty());
        customerProgressContainer1.getChildren().add(bar);
    }

    /**
     * Right-hand copy of addAvgProgressBar1, writing to avgCountWork2 and avgProgressContainer2.
     */
    private void addAvgProgressBar2() {
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";

        avgCountWork2 = new ReadOnlyDoubleWrapper();
        ProgressIndicatorBar bar = new ProgressIndicatorBar(
                avgCountWork2.getReadOnlyProperty(), (double)TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false
        );

        int avgValue = 0;
        if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
            SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
            avgValue = skinData.getStandardValue(currentMode, SharedData.getInstance().getAgeValue());
        } else {
            avgValue = HairConverter.getStandardValue(currentMode, SharedData.getInstance().getAgeValue());
        }
        Timeline countDown = new Timeline(
                new KeyFrame(Duration.seconds(0.0),
                        new KeyValue(avgCountWork2, 0)
                ),
                new KeyFrame(Duration.seconds(1.0),
                        new KeyValue(avgCountWork2, avgValue)
                )
        );

        countDown.setRate(2.0);
        countDown.play();

        bar.getStyleClass().clear();
        bar.getStyleClass().add("avg-progress-bar");
        bar.prefWidthProperty().bind(avgProgressContainer2.widthProperty());
        avgProgressContainer2.getChildren().add(bar);
    }

    /**
     * Right-hand copy of addCustomerProgressBar1, using info2 as the record and customerCountWork2
     * as the animated value.
     */
    private void addCustomerProgressBar2() {
        final int TOTAL_WORK = 100;
        final String WORK_DONE_LABEL_FORMAT = "%.0f";

        customerCountWork2 = new ReadOnlyDoubleWrapper();
        ProgressIndicatorBar bar = new ProgressIndicatorBar(
                customerCountWork2.getReadOnlyProperty(), (double)TOTAL_WORK, WORK_DONE_LABEL_FORMAT, false
        );

        Timeline countDown = new Timeline(
                new KeyFrame(Duration.seconds(0.0),
                        new KeyValue(customerCountWork2, 0)
                ),
                new KeyFrame(Duration.seconds(1.0),
                        new KeyValue(customerCountWork2, getCurrentModeResultValue(info2))
                )
        );

        countDown.setRate(2.0);
        countDown.play();

        bar.getStyleClass().add("customer-progress-bar");
        bar.prefWidthProperty().bind(customerProgressContainer2.widthProperty());
        customerProgressContainer2.getChildren().add(bar);
    }

    /**
     * Chains size bindings from the root down to each preview. With a root of 1272 by 730, each
     * column gets (1272 - 72) / 2 = 600 by 700, its image area 600 by 434 (62 percent), and the
     * preview 568 by 418.
     */
    private void bindResizeProperty() {
        contentContainer1.prefWidthProperty().bind(rootPane.widthProperty().subtract(72).divide(2));
        contentContainer1.prefHeightProperty().bind(rootPane.heightProperty().subtract(30));

        contentContainer2.prefWidthProperty().bind(rootPane.widthProperty().subtract(72).divide(2));
        contentContainer2.prefHeightProperty().bind(rootPane.heightProperty().subtract(30));

        imageContainer1.prefWidthProperty().bind(contentContainer1.widthProperty());
        imageContainer1.prefHeightProperty().bind(contentContainer1.heightProperty().multiply(0.62));

        imageContainer2.prefWidthProperty().bind(contentContainer2.widthProperty());
        imageContainer2.prefHeightProperty().bind(contentContainer2.heightProperty().multiply(0.62));

        previewContainer1.prefWidthProperty().bind(imageContainer1.widthProperty().subtract(32));
        previewContainer1.prefHeightProperty().bind(imageContainer1.heightProperty().subtract(16));

        previewContainer2.prefWidthProperty().bind(imageContainer2.widthProperty().subtract(32));
        previewContainer2.prefHeightProperty().bind(imageContainer2.heightProperty().subtract(16));
    }

    /**
     * Puts a resizable canvas at index 0 of the left preview StackPane, centred, so that it paints
     * behind the guide label and the thumbnail.
     */
    private void dynamicResizeImageView1() {
        preview1 = new ResizableCanvas(true);
        preview1.minWidth(0);
        preview1.minHeight(0);

        // add the canvas behind all other elements
        StackPane.setAlignment(preview1, Pos.CENTER);
        previewContainer1.getChildren().add(0, preview1);

        // The listener fires only when the container's bounds change, so sizing follows layout
        // passes. Each time, Utils.getRecommendBounds turns the available width and height into
        // one size, which is given to the canvas, the guide label and the thumbnail so all three
        // cover the same area.
        previewContainer1.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> observable, Bounds oldBounds, Bounds newBounds) {
                Size size = Utils.getRecommendBounds(newBounds.getWidth(), newBounds.getHeight());

                preview1.widthProperty().setValue(size.width);
                preview1.heightProperty().setValue(size.height);

                guideImg1.prefWidthProperty().setValue(size.width);
                guideImg1.prefHeightProperty().setValue(size.height);
                cameraThumb1.prefWidthProperty().setValue(size.width);
                cameraThumb1.prefHeightProperty().setValue(size.height);
            }
        });
    }

    private void dynamicResizeImageView2() {
        preview2 = new ResizableCanvas(true);
        preview2.minWidth(0);
        preview2.minHeight(0);

        // add the canvas behind all other elements
        StackPane.setAlignment(preview2, Pos.CENTER);
        previewContainer2.getChildren().add(0, preview2);

        previewContainer2.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> observable, Bounds oldBounds, Bounds newBounds) {
                Size size = Utils.getRecommendBounds(newBounds.getWidth(), newBounds.getHeight());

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
     * Handler for clicks on the left preview. Any user data other than MODE_ORG switches to
     * MODE_ORG, so the view alternates between the two images, and it is then redrawn.
     */
    @FXML
    private void preview1Clicked(MouseEvent event) {
        String mode = (String) previewContainer1.getUserData();
        if (mode.equals(MODE_ORG)) {
            previewContainer1.setUserData(MODE_DIAG);
        } else {
            previewContainer1.setUserData(MODE_ORG);
        }
        refreshImageView1();
    }

    /**
     * Right-hand copy of preview1Clicked acting on previewContainer2.
     */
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
     * Loads the taken image for the current mode from the customer's folder joined with the
     * record's relative path and draws it on the left canvas, passing 0 where the right side
     * passes 1.
     */
    private void showOrgImage1() {
        try {
            File f = null;
            // Image paths are stored relative to the customer's directory and joined with
            // the file separator.
            String pathPrefix = SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator;
            if (currentMode.equals("MODE_SKIN_PORE")) {
                f = new File(pathPrefix + ((SkinDiagnosisInfo) info1).getPoreImagePath());
            } else if (currentMode.equals("MODE_SKIN_MELANIN")) {
                f = new File(pathPrefix + ((SkinDiagnosisInfo) info1).getMelaninImagePath());
            } else if (currentMode.equals("MODE_SKIN_ACNE")) {
                f = new File(pathPrefix + ((SkinDiagnosisInfo) info1).getAcneImagePath());
            } else if (currentMode.equals("MODE_SKIN_WRINKLE")) {
                f = new File(pathPrefix + ((SkinDiagnosisInfo) info1).getWrinkleImagePath());
            } else if (currentMode.equals("MODE_SKIN_HEMOGLOBIN")) {
                f = new File(pathPrefix + ((SkinDiagnosisInfo) info1).getHemoglobinImagePath());
            }
            // An unmatched mode leaves f null, and a missing file fails the exists check; both
            // throw here so that the catch block shows the guide label in place of the image.
            if (f == null || !f.exists()) {
                throw new IOException();
            }

            WritableImage writeImage = DrawingUtils.drawImage(f, preview1, 0);
            preview1.setImage(writeImage);
        } catch (IOException ex) {
            ex.printStackTrace();
            guideImg1.visibleProperty().setValue(true);
        }
    }

    /**
     * Right-hand copy of showOrgImage1, reading paths from info2 and drawing into preview2.
     */
    private void showOrgImage2() {
        try {
            File f = null;
            String pathPrefix = SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator;
            if (currentMode.equals("MODE_SKIN_PORE")) {
                f = new File(pathPrefix + ((SkinDiagnosisInfo) info2).getPoreImagePath());
            } else if (currentMode.equals("MODE_SKIN_MELANIN")) {
                f = new File(pathPrefix + ((SkinDiagnosisInfo) info2).getMelaninImagePath());
            } else if (currentMode.equals("MODE_SKIN_ACNE")) {
                f = new File(pathPrefix + ((SkinDiagnosisInfo) info2).getAcneImagePath());
            } else if (currentMode.equals("MODE_SKIN_WRINKLE")) {
                f = new File(pathPrefix + ((SkinDiagnosisInfo) info2).getWrinkleImagePath());
            } else if (currentMode.equals("MODE_SKIN_HEMOGLOBIN")) {
                f = new File(pathPrefix + ((SkinDiagnosisInfo) info2).getHemoglobinImagePath());
            }
            if (f == null || !f.exists()) {
                throw new IOException();
            }

            WritableImage writeImage = DrawingUtils.drawImage(f, preview2, 1);
            preview2.setImage(writeImage);
        } catch (IOException ex) {
            ex.printStackTrace();
            guideImg2.visibleProperty().setValue(true);
        }
    }

    /**
     * Same lookup as showOrgImage1 but with the analysed image paths of the left record; a missing
     * or unmatched file again ends by showing the guide label.
     */
    private void showDiagImage1() {
        try {
            File f = null;
            String pathPrefix = SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator;
            boolean useCompareAnalaysis = false;
            if(!useCompareAnalaysis)
            {
                if (currentMode.equals("MODE_SKIN_PORE")) {
                    f = new File(pathPrefix + ((SkinDiagnosisInfo) info1).getPoreDiagImagePath());
                } else if (currentMode.equals("MODE_SKIN_MELANIN")) {
                    f = new File(pathPrefix + ((SkinDiagnosisInfo) info1).getMelaninDiagImagePath());
                } else if (currentMode.equals("MODE_SKIN_ACNE")) {
                    f = new File(pathPrefix + ((SkinDiagnosisInfo) info1).getAcneDiagImagePath());
                } else if (currentMode.equals("MODE_SKIN_WRINKLE")) {
                    f = new File(pathPrefix + ((SkinDiagnosisInfo) info1).getWrinkleDiagImagePath());
                } else if (currentMode.equals("MODE_SKIN_HEMOGLOBIN")) {
                    f = new File(pathPrefix + ((SkinDiagnosisInfo) info1).getHemoglobinDiagImagePath());
                }
                if (f == null || !f.exists()) {
                    throw new IOException();
                }

                WritableImage writeImage = DrawingUtils.drawImage(f, preview1, 0);
                preview1.setImage(writeImage);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            guideImg1.visibleProperty().setValue(true);
        }
    }

    /**
     * Right-hand copy of showDiagImage1 for info2 and preview2.
     */
    private void showDiagImage2() {
        try {
            File f = null;
            String pathPrefix = SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator;
            boolean useCompareAnalaysis = false;
            if(!useCompareAnalaysis)
            {
                if (currentMode.equals("MODE_SKIN_PORE")) {
                    f = new File(pathPrefix + ((SkinDiagnosisInfo) info2).getPoreDiagImagePath());
                } else if (currentMode.equals("MODE_SKIN_MELANIN")) {
                    f = new File(pathPrefix + ((SkinDiagnosisInfo) info2).getMelaninDiagImagePath());
                } else if (currentMode.equals("MODE_SKIN_ACNE")) {
                    f = new File(pathPrefix + ((SkinDiagnosisInfo) info2).getAcneDiagImagePath());
                } else if (currentMode.equals("MODE_SKIN_WRINKLE")) {
                    f = new File(pathPrefix + ((SkinDiagnosisInfo) info2).getWrinkleDiagImagePath());
                } else if (currentMode.equals("MODE_SKIN_HEMOGLOBIN")) {
                    f = new File(pathPrefix + ((SkinDiagnosisInfo) info2).getHemoglobinDiagImagePath());
                }
                if (f == null || !f.exists()) {
                    throw new IOException();
                }

                WritableImage writeImage = DrawingUtils.drawImage(f, preview2, 1);
                preview2.setImage(writeImage);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            guideImg2.visibleProperty().setValue(true);
        }
    }

    /**
     * The guide label is hidden first so that it stays visible only if the following show method
     * fails. The title is then read from the resource bundle under "DiagnosisImage" or
     * "TakenImage" to match the image drawn.
     */
    private void refreshImageView1() {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        String mode = (String) previewContainer1.getUserData();
        guideImg1.visibleProperty().setValue(false);
        if (mode.equals(MODE_DIAG)) {
            showDiagImage1();
            titleLabel1.setText(rb.getString("DiagnosisImage"));
        } else {
            showOrgImage1();
            titleLabel1.setText(rb.getString("TakenImage"));
        }
    }

    /**
     * Right-hand copy of refreshImageView1 driven by previewContainer2's user data.
     */
    private void refreshImageView2() {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        String mode = (String) previewContainer2.getUserData();
        guideImg2.visibleProperty().setValue(false);
        if (mode.equals(MODE_DIAG)) {
            showDiagImage2();
            titleLabel2.setText(rb.getString("DiagnosisImage"));
        } else {
            showOrgImage2();
            titleLabel2.setText(rb.getString("TakenImage"));
        }
    }

    /**
     * getDiagDate is passed to Date(long) as milliseconds since the epoch and printed as
     * yyyy-MM-dd in the default time zone.
     */
    private void refreshTitle1() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(((SkinDiagnosisInfo) info1).getDiagDate());
        resultTitle1.setText(df.format(date));
    }

    private void refreshTitle2() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date(((SkinDiagnosisInfo) info2).getDiagDate());
        resultTitle2.setText(df.format(date));
    }

    /**
     * Selects the first level stars and clears the rest. Level 3 selects stars one to three and
     * clears four and five; level 0 clears all five, and any level above 5 selects every star. The
     * rating text is set from the same level.
     */
    private void refreshRatingBar1() {
        ToggleButton[] stars = { leftStar1, leftStar2, leftStar3, leftStar4, leftStar5 };

        int result = getCurrentModeResultValue(info1);
        int level = getCurrentModeLevel(info1);

        refreshRatingText1(info1);

        for (int i = 0; i < stars.length; i++) {
            ToggleButton button = stars[i];
            if (i < level) {
                button.setSelected(true);
            } else {
                button.setSelected(false);
            }
        }
    }

    /**
     * Right-hand copy of refreshRatingBar1 for the rightStar buttons and info2.
     */
    private void refreshRatingBar2() {
        ToggleButton[] stars = { rightStar1, rightStar2, rightStar3, rightStar4, rightStar5 };

        int result = getCurrentModeResultValue(info2);
        int level = getCurrentModeLevel(info2);

        refreshRatingText2(info2);

        for (int i = 0; i < stars.length; i++) {
            ToggleButton button = stars[i];
            if (i < level) {
                button.setSelected(true);
            } else {
                button.setSelected(false);
            }
        }
    }

    /**
     * Picks the record's value that matches currentMode; any other mode returns 0.
     */
    private int getCurrentModeResultValue (Object diagInfo) {
        int result = 0;
        if (currentMode.equals("MODE_SKIN_ACNE")) {
            result = ((SkinDiagnosisInfo) diagInfo).getAcneValue();
        } else if (currentMode.equals("MODE_SKIN_MELANIN")) {
            result = ((SkinDiagnosisInfo) diagInfo).getMelaninValue();
        } else if (currentMode.equals("MODE_SKIN_PORE")) {
            result = ((SkinDiagnosisInfo) diagInfo).getPoreValue();
        } else if (currentMode.equals("MODE_SKIN_WRINKLE")) {
            result = ((SkinDiagnosisInfo) diagInfo).getWrinkleValue();
        } else if (currentMode.equals("MODE_SKIN_HEMOGLOBIN")) {
            result = ((SkinDiagnosisInfo) diagInfo).getHemoglobinValue();
        }
        return result;
    }

    /**
     * Maps the current mode's value to a level through SkinDefineData for the current skin type.
     * If no skin mode matches, hair diagnosis types 2 and 3 use HairConverter.getLevelFromScore on
     * that value; any other case returns 0.
     */
    private int getCurrentModeLevel (Object diagInfo) {
        int level = 0;
        int result = getCurrentModeResultValue(diagInfo);

        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
        if (currentMode.equals("MODE_SKIN_ACNE")) {
            level = skinData.getAcneLevel(result);
        } else if (currentMode.equals("MODE_SKIN_MELANIN")) {
            level = skinData.getMelaninLevel(result);
        } else if (currentMode.equals("MODE_SKIN_PORE")) {
            level = skinData.getPoreLevel(result);
        } else if (currentMode.equals("MODE_SKIN_WRINKLE")) {
            level = skinData.getWrinkleLevel(result);
        } else if (currentMode.equals("MODE_SKIN_HEMOGLOBIN")) {
            level = skinData.getHemoglobinLevel(result);
        } else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE ||
                SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR3_TYPE) {
            level = HairConverter.getLevelFromScore(result);
        }

        return level;
    }

    /**
     * Recomputes the level for the given record and shows ResultUtil's level text in the left
     * rating label.
     */
    private void refreshRatingText1 (Object diagInfo) {
        int level = getCurrentModeLevel(diagInfo);
        ResultUtil util = new ResultUtil();

        ratingText1.setText(util.getLevelString(level));
    }
    /**
     * Right-hand copy of refreshRatingText1 writing to ratingText2.
     */
    private void refreshRatingText2 (Object diagInfo) {
        int level = getCurrentModeLevel(diagInfo);
        ResultUtil util = new ResultUtil();

        ratingText2.setText(util.getLevelString(level));
    }

    /**
     * For each of the five skin modes it shows ResultUtil's description for that mode and level,
     * passing -1 for the last two arguments; for any other mode the text area keeps whatever text
     * it already had.
     */
    private void refreshResultDescription1 (Object diagInfo) {
        int level = getCurrentModeLevel(diagInfo);
        ResultUtil resultUtil = new ResultUtil();

        if (currentMode.equals("MODE_SKIN_WRINKLE")) {
            descriptionView1.setText(resultUtil.getLevelDescriptionString(currentMode, level,-1,-1));
        } else if (currentMode.equals("MODE_SKIN_PORE")) {
            descriptionView1.setText(resultUtil.getLevelDescriptionString(currentMode, level,-1,-1));
        } else if (currentMode.equals("MODE_SKIN_MELANIN")) {
            descriptionView1.setText(resultUtil.getLevelDescriptionString(currentMode, level,-1,-1));
        } else if (currentMode.equals("MODE_SKIN_ACNE")) {
            descriptionView1.setText(resultUtil.getLevelDescriptionString(currentMode, level,-1,-1));
        } else if (currentMode.equals("MODE_SKIN_HEMOGLOBIN")) {
            descriptionView1.setText(resultUtil.getLevelDescriptionString(currentMode, level,-1,-1));
        }
    }

    /**
     * Right-hand copy of refreshResultDescription1 writing to descriptionView2.
     */
    private void refreshResultDescription2 (Object diagInfo) {
        int level = getCurrentModeLevel(diagInfo);
        ResultUtil resultUtil = new ResultUtil();

        if (currentMode.equals("MODE_SKIN_WRINKLE")) {
            descriptionView2.setText(resultUtil.getLevelDescriptionString(currentMode, level,-1,-1));
        } else if (currentMode.equals("MODE_SKIN_PORE")) {
            descriptionView2.setText(resultUtil.getLevelDescriptionString(currentMode, level,-1,-1));
        } else if (currentMode.equals("MODE_SKIN_MELANIN")) {
            descriptionView2.setText(resultUtil.getLevelDescriptionString(currentMode, level,-1,-1));
        } else if (currentMode.equals("MODE_SKIN_ACNE")) {
            descriptionView2.setText(resultUtil.getLevelDescriptionString(currentMode, level,-1,-1));
        } else if (currentMode.equals("MODE_SKIN_HEMOGLOBIN")) {
            descriptionView2.setText(resultUtil.getLevelDescriptionString(currentMode, level,-1,-1));
        }
    }
}
