/*
 * Shows a recommended-product image in its window, scaled to fit the container and redrawn
 * whenever the container's layout bounds change. loadImage(int) maps a solution number from 1 to 4
 * to a PNG under the document directory's Product folder and fills the solution and category
 * labels. loadImage(String) removes the text block and shows a given file, falling back to the
 * default skin or hair product image when that file does not exist. Both store the path in
 * displayImage and the decoded original size in orgImageSize, which drawImage reads to avoid
 * enlarging small images.
 */
package ui.controller;

import com.sun.glass.ui.Size;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import ui.Define;
import ui.SharedData;

import util.Log;

public class RecommendedProductLayoutController implements Initializable {
    private final static String TAG = RecommendedProductLayoutController.class.getSimpleName();
    /**
     * The only values getRecommendProductPath maps to an image. Any other number makes it return
     * null.
     */
    public final static int SOLUTION_1 = 1;
    public final static int SOLUTION_2 = 2;
    public final static int SOLUTION_3 = 3;
    public final static int SOLUTION_4 = 4;

    /**
     * Size used for the first draw, before the container has reported real bounds.
     */
    private static final int REQUEST_WIDTH = 640;
    private static final int REQUEST_HEIGHT = 480;

    @FXML
    private ImageView recommendImageView;
    @FXML
    private StackPane container;


    /**
     * The resize listeners read this field when they fire, so they draw whichever path was loaded
     * most recently.
     */
    private String displayImage;
    /**
     * Null when the image file is missing or could not be decoded. drawImage then resizes the
     * window instead of drawing.
     */
    private Size orgImageSize;

    @FXML
    private Label colorFilterLabel;
    @FXML
    private Label solutionTypeLabel;
    @FXML
    private Label categoryLabel;
    @FXML
    private VBox textContainer;
    @FXML
    private VBox mainContainer;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * Both branches do the same work. getRecommendProductPath also sets solutionTypeLabel and
     * categoryLabel, so it needs the injected labels.
     */
    public void loadImage(int solutionType) {
        if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
            displayImage = getRecommendProductPath(solutionType);
            orgImageSize = getImageSize(displayImage);

            drawImage(displayImage, REQUEST_WIDTH, REQUEST_HEIGHT);
        } else {
            displayImage = getRecommendProductPath(solutionType);
            orgImageSize = getImageSize(displayImage);

            drawImage(displayImage, REQUEST_WIDTH, REQUEST_HEIGHT);
        }

        // redraw the image whenever the container is resized
        container.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {

            @Override
            public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
                // The casts truncate fractional bounds. For example, a width of 640.7 becomes 640.
                drawImage(displayImage, (int) newValue.getWidth(), (int) newValue.getHeight());
            }
        });

        // container resize
        container.requestLayout();
    }

    public void loadImage(String imagePath) {
        // This path fills no solution or category text, so the text block is taken out of the
        // layout.
        mainContainer.getChildren().remove(textContainer);

        File f = new File(imagePath);
        // A missing file falls back to the default skin image when the current diagnosis type is
        // SKIN_TYPE, and to the hair image otherwise.
        if (!f.exists()) {
            if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
                displayImage = Define.getInstance().getRecommendSkinProductPath();
                orgImageSize = getImageSize(displayImage);

                drawImage(Define.getInstance().getRecommendSkinProductPath(), REQUEST_WIDTH, REQUEST_HEIGHT);
            } else {
                displayImage = Define.getInstance().getRecommendHairProductPath();
                orgImageSize = getImageSize(displayImage);

                drawImage(Define.getInstance().getRecommendHairProductPath(), REQUEST_WIDTH, REQUEST_HEIGHT);
            }
        } else {
            displayImage = imagePath;
            orgImageSize = getImageSize(displayImage);

            drawImage(imagePath, REQUEST_WIDTH, REQUEST_HEIGHT);
        }


        // redraw the image whenever the container is resized
        container.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {

            @Override
            public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
                drawImage(displayImage, (int) newValue.getWidth(), (int) newValue.getHeight());
            }
        });

        // container resize
        container.requestLayout();
    }

    /*
     * Image 크기 조정
     */
    private void drawImage(String imagePath, int width, int height) {
        Log.e("TAG", "image path:" + imagePath + " ,width:" + width + " ,height:" + height);

        // Subtracts 120 from the available height before fitting. The first draw at 640x480
        // therefore fits into 640x360.
        height -= 120;
        // No known original size, so nothing is drawn and the window is set to 300x300.
        if (orgImageSize == null) {
            ((Stage) recommendImageView.getScene().getWindow()).setWidth(300);
            ((Stage) recommendImageView.getScene().getWindow()).setHeight(300);
        } else {
            // Only when the image is smaller in both dimensions is it kept at its own size, so
            // small images are never enlarged. For example, 400x300 in an 800x580 box stays
            // 400x300.
            if (orgImageSize.width < width && orgImageSize.height < height) {
                width = orgImageSize.width;
                height = orgImageSize.height;
            }

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(imagePath);
                // preserveRatio and smooth are both true, so the image is scaled to fit inside
                // width by height. For example, 1000x500 in 800x580 loads as 800x400.
                Image image = new Image(fis, width, height, true, true);
                recommendImageView.setImage(image);
            } catch (Exception e) {
                e.printStackTrace();
                ((Stage) recommendImageView.getScene().getWindow()).setWidth(300);
                ((Stage) recommendImageView.getScene().getWindow()).setHeight(300);
            } finally {
                // The stream is closed in every case, and a failure while closing is only logged.
                try {
                    if (fis != null)
                        fis.close();
                } catch (IOException ex) {
                    Logger.getLogger(RecommendedProductLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /*
     * Image 사이즈 정보 얻기
     */
    private Size getImageSize(String imagePath) {
        // A missing file returns null at once. Otherwise the whole image is decoded just to read
        // its dimensions.
        File imageFile = new File(imagePath);
        if (!imageFile.exists())
            return null;

        Size size = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(imagePath);
            Image image = new Image(fis);
            // Pixel sizes are truncated to int for the Size value.
            size = new Size((int) image.getWidth(), (int) image.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (IOException ex) {
                Logger.getLogger(RecommendedProductLayoutController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        return size;
    }

    public void resetImage() {
        // The null check lets this run even before field injection has happened.
        if (recommendImageView != null)
            recommendImageView.setImage(null);
    }

    public void closeStage() {
        resetImage();
        // Requires the image view to be in a scene attached to a Stage. Otherwise getScene or
        // getWindow yields null here.
        Stage stage = (Stage) recommendImageView.getScene().getWindow();
        stage.close();

        // Only a request to the JVM to run garbage collection after the image reference is
        // dropped.
        System.gc();
    }


    /**
     * Besides returning the path, this sets the labels. For example, type 2 shows the
     * SolutionUpper text followed by " 2", plus the Sagging and Spot names.
     */
    public String getRecommendProductPath(int type) {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        solutionTypeLabel.setText(String.format("%s %d", rb.getString("SolutionUpper"), type));


        switch (type) {
            case SOLUTION_1:
                categoryLabel.setText(rb.getString("Hydration") + " | " + rb.getString("Radiance"));
                return Define.getInstance().getDocumentDirPath() + "Product" + File.separator + "hydrating_radiance.png";
            case SOLUTION_2:
                categoryLabel.setText(rb.getString("Sagging") + " | " + rb.getString("Spot"));
                return Define.getInstance().getDocumentDirPath() + "Product" + File.separator + "sagging_spot.png";
            case SOLUTION_3:
                categoryLabel.setText(rb.getString("Radiance") + " | " + rb.getString("Elasticity"));
                return Define.getInstance().getDocumentDirPath() + "Product" + File.separator + "radiance_elasticity.png";
            case SOLUTION_4:
                categoryLabel.setText(rb.getString("Wrinkle") + " | " + rb.getString("Spot"));
                return Define.getInstance().getDocumentDirPath() + "Product" + File.separator + "wrikle_spot.png";
            default:
                break;
        }
        // Any type other than 1 to 4 leaves categoryLabel unchanged and returns null.
        return null;
    }

}
