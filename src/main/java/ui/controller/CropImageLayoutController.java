/*
 * Shows an image from a fixed file in a dialog with a red 520×400 frame that the user drags over
 * it, then on OK saves the framed region as a JPEG to a second fixed file. initialize builds the
 * frame, computes its drag limits from the root pane's preferred width, and loads the image. The
 * press handler records a starting point that the drag handler reads, so each drag works relative
 * to the last press. okBtnClicked closes the window and notifies the listener only when the crop
 * was written; cancel closes and notifies without saving.
 */
package ui.controller;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeType;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import ui.Define;

import util.Log;

public class CropImageLayoutController implements Initializable {
    private static final String TAG = CropImageLayoutController.class.getSimpleName();
    /**
     * Size of the crop frame on screen, and also the pixel size of the saved crop, since
     * cropAction copies exactly this many pixels from the source image.
     */
    private static final int RECT_WIDTH = 520;
    private static final int RECT_HEIGHT = 400;

    private ImageView    imgView;
    private Rectangle    rect;
    /**
     * Scene position of the mouse and the frame's translation at the last press; the drag handler
     * adds the pointer movement since then to these.
     */
    private double       orgSceneX;
    private double       orgSceneY;
    private double       orgTranslateX;
    private double       orgTranslateY;
    /**
     * Translation limits for the frame, set by limitBoundsValue during initialize and enforced on
     * every drag.
     */
    private double       minTransXValue;
    private double       maxTransXValue;
    private double       minTransYValue;
    private double       maxTransYValue;

    @FXML
    private StackPane    stackPane;
    @FXML
    private VBox         rootPane;
    @FXML
    private Label        imageLabel;

    /**
     * Lets the opener learn how the dialog ended; each callback runs after the window has been
     * closed.
     */
    public interface ButtonClickListener {
        public void onOkClicked();
        public void onCancelClicked();
    }

    private ButtonClickListener listener;
    /**
     * True only when the last cropAction wrote the file; okBtnClicked uses it to keep the dialog
     * open when saving fails.
     */
    private boolean cropSaved;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        rect = new Rectangle(RECT_WIDTH, RECT_HEIGHT);
        // Transparent fill with a red stroke drawn outside the shape, so the frame outlines the
        // area without covering the image inside it.
        rect.fillProperty().setValue(Color.TRANSPARENT);
        rect.strokeTypeProperty().setValue(StrokeType.OUTSIDE);
        rect.strokeProperty().setValue(Color.RED);

        rect.setCursor(Cursor.HAND);
        rect.setOnMousePressed(onnMousePressedEventHandler);
        rect.setOnMouseDragged(onMouseDraggedEventHandler);

        stackPane.getChildren().add(rect);

        // The limits depend only on rootPane's preferred width as it stands when initialize runs,
        // not on the loaded image.
        limitBoundsValue();
        loadImage();
    }

    private void loadImage() {
        FileInputStream fin = null;
        BufferedImage bufImage = null;

        try {
            fin = new FileInputStream(Define.WRINKLE_CROP_FILE);
            bufImage =  ImageIO.read(fin);
            WritableImage writeImage = SwingFXUtils.toFXImage(bufImage, null);

            imgView = new ImageView(writeImage);

            imgView.preserveRatioProperty().setValue(Boolean.TRUE);
            // Landscape and square images are scaled to 640 wide, portrait ones to 680 high;
            // preserveRatio keeps the other side proportional, so a 1280×960 image shows at
            // 640×480.
            if (bufImage.getWidth() >= bufImage.getHeight()) {
                imgView.fitWidthProperty().setValue(640);
            } else {
                imgView.fitHeightProperty().setValue(680);
            }

            imageLabel.setGraphic(imgView);

        } catch (FileNotFoundException ex) {
            Logger.getLogger(RecommendedProductLayoutController.class.getName()).log(Level.SEVERE, null, ex);

        } catch (IOException ex) {
            Logger.getLogger(RecommendedProductLayoutController.class.getName()).log(Level.SEVERE, null, ex);

        } finally {
            if (bufImage != null) {
                bufImage.flush();
            }
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ex) {
                    Logger.getLogger(RecommendedProductLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    private void limitBoundsValue() {
        // Lets the frame slide equally left and right of centre: with a preferred width of 640 the
        // limit is (640 - 520) / 2 = 60, so -60 to 60; vertical travel is fixed at 40 each way.
        minTransXValue = ((rootPane.prefWidthProperty().getValue() - RECT_WIDTH) / 2.0) * -1.0;
        maxTransXValue = ((rootPane.prefWidthProperty().getValue() - RECT_WIDTH) / 2.0);
        minTransYValue = -40.0;
        maxTransYValue = 40.0;
    }

    EventHandler<MouseEvent> onnMousePressedEventHandler = new EventHandler<MouseEvent>() {

        @Override
        public void handle(MouseEvent t) {
            // Scene coordinates are used so the offset stays correct while the frame itself moves
            // under the pointer.
            orgSceneX = t.getSceneX();
            orgSceneY = t.getSceneY();
            orgTranslateX = ((Rectangle)t.getSource()).getTranslateX();
            orgTranslateY = ((Rectangle)t.getSource()).getTranslateY();
        }
    };

    EventHandler<MouseEvent> onMouseDraggedEventHandler = new EventHandler<MouseEvent>() {

        @Override
        public void handle(MouseEvent t) {
            Log.e(TAG, "rect x:" + rect.getBoundsInParent().toString());
            // Worked case: pressing at translateX 0 and dragging 100 to the right gives 100, which
            // is clamped to maxTransXValue, 60 in the example above.
            double offsetX = t.getSceneX() - orgSceneX;
            double offsetY = t.getSceneY() - orgSceneY;
            double newTranslateX = orgTranslateX + offsetX;
            double newTranslateY = orgTranslateY + offsetY;

            if (newTranslateX < minTransXValue) {
                newTranslateX = minTransXValue;
            } else if (newTranslateX > maxTransXValue) {
                newTranslateX = maxTransXValue;
            }

            if (newTranslateY < minTransYValue) {
                newTranslateY = minTransYValue;
            } else if (newTranslateY > maxTransYValue) {
                newTranslateY = maxTransYValue;
            }

            ((Rectangle)t.getSource()).setTranslateX(newTranslateX);
            ((Rectangle)t.getSource()).setTranslateY(newTranslateY);
        }
    };

    @FXML
    private void okBtnClicked(ActionEvent event) {
        // On a failed save nothing is closed and no callback runs, so the user can move the frame
        // and try again.
        cropAction(event);
        if (!cropSaved) {
            return;
        }
        closeStage();

        if (listener != null) {
            listener.onOkClicked();
        }
    }

    @FXML
    private void cancelBtnClicked(ActionEvent event) {
        // No crop is written; the window closes before the listener is told.
        closeStage();
        if (listener != null) {
            listener.onCancelClicked();
        }
    }

    private void cropAction(ActionEvent event) {
        cropSaved = false;
        if (imgView == null) {
            return;
        }
        // The image here is the WritableImage created in loadImage.
        WritableImage image = (WritableImage)imgView.getImage();

        // Maps frame coordinates to image pixels. For example, a 1280-wide image shown 640 wide
        // gives a ratio of 2, so a frame minX of 60 becomes cropX 120. Negative
        // positions are clamped to 0.
        double ratio = image.getWidth() / imgView.getLayoutBounds().getWidth();
        PixelReader reader = image.getPixelReader();

        // Only the frame's origin, read from its bounds in its parent, is scaled by ratio; the
        // copied size stays RECT_WIDTH by RECT_HEIGHT source pixels.
        int cropX = Math.max(0, (int) (rect.getBoundsInParent().getMinX() * ratio));
        int cropY = Math.max(0, (int) (rect.getBoundsInParent().getMinY() * ratio));

        Log.e(TAG, "cropX:" + cropX);
        Log.e(TAG, "cropY:" + cropY);

        File file = new File(Define.WRINKLE_ORG_FILE);

        try {
            // Any exception while copying or writing is printed and leaves cropSaved false.
            WritableImage cropImage = new WritableImage(reader, cropX, cropY, RECT_WIDTH, RECT_HEIGHT);
            BufferedImage bufImageRGB = new BufferedImage(RECT_WIDTH, RECT_HEIGHT, BufferedImage.TYPE_INT_RGB);
            // The pixels go into an RGB image with no alpha channel before being written as JPEG;
            // ImageIO.write returns false when no writer handles the image, which also leaves
            // cropSaved false.
            SwingFXUtils.fromFXImage(cropImage, null).copyData(bufImageRGB.getRaster());

            cropSaved = ImageIO.write(bufImageRGB, "jpg", file);

            if (bufImageRGB != null) {
                bufImageRGB.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetImage() {
        if (imgView != null) {
            imgView.setImage(null);
        }
    }

    public void closeStage() {
        // rootPane must still belong to a scene here, because its window is looked up after the
        // image is cleared.
        resetImage();

        Stage stage = (Stage) rootPane.getScene().getWindow();
        stage.close();

        System.gc();
    }

    /**
     * A null listener is allowed, since both button handlers check for it.
     */
    public void setButtonClickListener(ButtonClickListener listener) {
        this.listener = listener;
    }
}
