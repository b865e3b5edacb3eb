/*
 * Shows an image file in a scroll pane with eight zoom steps from 100% to 400%. The choice box
 * index holds the zoom state: the buttons, mouse-wheel scrolling and direct selection all change
 * the index, applyZoom maps it to the zoom property, and an invalidation listener resizes the
 * image view to the scroll pane's preferred size times the zoom and restores the saved scroll
 * position. When the root pane resizes, the scroll pane is given the size returned by
 * Utils.getRecommendBounds and centred along the axis with spare room. setImageFile needs the
 * injected panes, and dragging the image records the scroll position that later zoom changes
 * restore.
 */
package ui.controller;

import com.sun.glass.ui.Size;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;

import javax.imageio.ImageIO;

import ui.SharedData;

import util.Log;
import util.Utils;

public class ZoomLayoutController implements Initializable {

    /**
     * Multiplier from 1.0 to 4.0, set only by applyZoom; each change resizes the image view.
     */
    private DoubleProperty zoom;
    private ImageView imageView;
    private BufferedImage img;

    /**
     * Scroll positions in the default 0 to 1 range, reapplied after every zoom or resize; 0.5
     * centres the view.
     */
    private Double vValue = 0.5;
    private Double hValue = 0.5;
    @FXML
    private ScrollPane scrollPane;
    @FXML
    private AnchorPane rootPane;



    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        SharedData.getInstance().getResourceBundle();

        // The order must match the switch in applyZoom, index 0 to 7.
        List<String> values = Arrays.asList("100%", "125%", "150%", "175%", "200%"
                , "250%","300%","400%");
        zoomRatioBtn.setItems(FXCollections.observableList(values));

        zoomRatioBtn.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                applyZoom();
            }


        });

        // zoom must exist before select(0) below, because the selection listener calls applyZoom,
        // which writes to it.
        zoom = new SimpleDoubleProperty(1);

        InvalidationListener listener = new InvalidationListener() {
            @Override
            public void invalidated(Observable o) {
                // At 100% and 125% the saved position is reset to the centre, so a panned position
                // survives only at 150% and above.
                if (zoom.get() == 1 || zoom.get() == 1.25) {
                    hValue = 0.5;
                    vValue = 0.5;
                }

                // Before setImageFile has built a view there is nothing to size.
                if (imageView == null)
                    return;

                // Sized from the scroll pane's preferred size, not the image pixels; e.g. a
                // 800x600 pane at 150% gives a 1200x900 fit box, and preserveRatio may shrink one
                // side.
                imageView.setFitWidth(scrollPane.prefWidthProperty().getValue() * zoom.get());
                imageView.setFitHeight(scrollPane.prefHeightProperty().getValue() * zoom.get());

                scrollPane.hvalueProperty().setValue(hValue);
                scrollPane.vvalueProperty().setValue(vValue);

                scrollPane.requestLayout();
            }
        };

        zoom.addListener(listener);

        // The zoom is already 1, so applyZoom setting 1.0 here causes no invalidation.
        zoomRatioBtn.getSelectionModel().select(0);

        scrollPane.setPannable(true);

        // A filter so wheel events zoom instead of scrolling: positive deltaY steps in, negative
        // steps out, zero does nothing, and consuming stops the pane from also scrolling.
        scrollPane.addEventFilter(ScrollEvent.ANY, new EventHandler<ScrollEvent>() {
            @Override
            public void handle(ScrollEvent event) {
                if (event.getDeltaY() > 0) {
                    setZoomIndex(zoomRatioBtn.getSelectionModel().getSelectedIndex() + 1);
                } else if (event.getDeltaY() < 0) {
                    setZoomIndex(zoomRatioBtn.getSelectionModel().getSelectedIndex() - 1);
                }
                event.consume();
            }
        });

        rootPane.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override

            public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {

                if (imageView == null)
                    return;

                // Example: root 1000x600 with a 900x600 result differs in width, so left and right
                // anchors become 50 each and top and bottom 0.
                Size size = Utils.getRecommendBounds(newValue.getWidth(), newValue.getHeight());
                imageView.fitWidthProperty().setValue(size.width * zoom.get());
                imageView.fitHeightProperty().setValue(size.height * zoom.get());
                scrollPane.prefWidthProperty().setValue(size.width);
                scrollPane.prefHeightProperty().setValue(size.height);
                // Only width is compared; when it matches, any leftover space is taken to be
                // vertical.
                if (newValue.getWidth() != size.width) {
                    AnchorPane.setLeftAnchor(scrollPane, (newValue.getWidth() - (size.width)) / 2);
                    AnchorPane.setRightAnchor(scrollPane, (newValue.getWidth() - (size.width)) / 2);
                    AnchorPane.setTopAnchor(scrollPane, 0.0);
                    AnchorPane.setBottomAnchor(scrollPane, 0.0);
                } else {
                    AnchorPane.setLeftAnchor(scrollPane, 0.0);
                    AnchorPane.setRightAnchor(scrollPane, 0.0);
                    AnchorPane.setTopAnchor(scrollPane, (newValue.getHeight() - (size.height)) / 2);
                    AnchorPane.setBottomAnchor(scrollPane, (newValue.getHeight() - (size.height)) / 2);
                }

                scrollPane.vvalueProperty().setValue(vValue);
                scrollPane.hvalueProperty().setValue(hValue);
            }
        });

    }


    /**
     * Clamps to 0 through size minus 1; e.g. index 7 plus 1 becomes 7 again, and reselecting the
     * same index fires no change.
     */
    private void setZoomIndex(int index) {
        if (index >= zoomRatioBtn.getItems().size()) {
            index = zoomRatioBtn.getItems().size() - 1;
        }
        if (index < 0) {
            index = 0;
        }
        zoomRatioBtn.getSelectionModel().select(index);
    }

    private void applyZoom() {
        int level = zoomRatioBtn.getSelectionModel().getSelectedIndex();

        // No default case, so an index of -1 leaves zoom unchanged.
        switch (level) {
            case 0:
                zoom.set(1.0);
                break;
            case 1:
                zoom.set(1.25);
                break;
            case 2:
                zoom.set(1.5);
                break;
            case 3:
                zoom.set(1.75);
                break;
            case 4:
                zoom.set(2.0);
                break;
            case 5:
                zoom.set(2.5);
                break;
            case 6:
                zoom.set(3.0);
                break;
            case 7:
                zoom.set(4.0);
                break;
        }
        Log.e("TAG", "apply zoom");
    }

    @FXML
    private ChoiceBox<String> zoomRatioBtn;

    @FXML
    private void zoomInAction(ActionEvent event) {
        setZoomIndex(zoomRatioBtn.getSelectionModel().getSelectedIndex() + 1);
    }

    @FXML
    private void zoomOutAction(ActionEvent event) {
        setZoomIndex(zoomRatioBtn.getSelectionModel().getSelectedIndex() - 1);
    }

    public void setImageFile(File file) {
        try {
            // ImageIO.read returns null when no reader handles the file, and the method then
            // returns without touching the view.
            img = ImageIO.read(file);
            if (img == null)
                return;

            WritableImage writeImage = SwingFXUtils.toFXImage(img, null);
            // Anonymous subclass whose initializer turns on preserveRatio.
            imageView = new ImageView(writeImage) {
                {
                    setPreserveRatio(true);
                }
            };

            // The fit box and both panes start at the image's pixel size; the root bounds listener
            // refits them on later resizes.
            imageView.fitWidthProperty().setValue(img.getWidth());
            imageView.fitHeightProperty().setValue(img.getHeight());

            scrollPane.setContent(imageView);
            scrollPane.prefWidthProperty().setValue(img.getWidth());
            scrollPane.prefHeightProperty().setValue(img.getHeight());

            rootPane.prefWidthProperty().setValue(img.getWidth());
            rootPane.prefHeightProperty().setValue(img.getHeight());

            // toFXImage has already copied the pixels, so the BufferedImage's cached resources can
            // be released.
            img.flush();

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // the image may have failed to load
        if (imageView == null)
            return;

        // Pannable dragging moves the pane; recording its scroll values lets the next zoom or
        // resize restore this position.
        imageView.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                vValue = scrollPane.vvalueProperty().getValue();
                hValue = scrollPane.hvalueProperty().getValue();
            }
        });
    }
}
