/*
 * Fills a fixed four-cell compare layout from a list of thumbnail records. initialize pairs the
 * FXML cells, views and labels by index and makes each view follow its cell's size. setImageList
 * then shows the first list.size() cells, hides the rest and sets each date-and-mode label.
 */
package ui.controller;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;

import ui.ImageManagementThumbnailInfo;
import ui.SharedData;

import util.Utils;

/**
 * Shows 2 to 4 checked images side by side: two in one row, three or four in a 2x2 grid. Each
 * image is fitted into its cell with the ratio kept and follows the cell's size.
 */
public class ImageManagementCompareDialogController implements Initializable {

    @FXML private GridPane imageGrid;
    @FXML private StackPane imageContainer1, imageContainer2, imageContainer3, imageContainer4;
    @FXML private ImageView imageView1, imageView2, imageView3, imageView4;
    @FXML private Label dateLabel1, dateLabel2, dateLabel3, dateLabel4;

    private StackPane[] containers;
    private ImageView[] imageViews;
    private Label[] dateLabels;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        containers = new StackPane[] {imageContainer1, imageContainer2, imageContainer3, imageContainer4};
        imageViews = new ImageView[] {imageView1, imageView2, imageView3, imageView4};
        dateLabels = new Label[] {dateLabel1, dateLabel2, dateLabel3, dateLabel4};
        for (int i = 0; i < 4; i++) {
            ImageView view = imageViews[i];
            view.setPreserveRatio(true);
            // A zero minimum size lets the cell shrink below the image; otherwise the loaded
            // image's size would hold the cell open.
            containers[i].setMinSize(0, 0);
            // The fit box follows the cell's bounds, and with the ratio kept the image is scaled
            // to fit inside both dimensions.
            containers[i].layoutBoundsProperty().addListener((o, oldValue, b) -> {
                view.setFitWidth(b.getWidth());
                view.setFitHeight(b.getHeight());
            });
        }
    }

    public void setImageList(List<ImageManagementThumbnailInfo> list) {
        ResourceBundle res = SharedData.getInstance().getResourceBundle();
        if (list.size() <= 2) {
            // This expects the grid's second row constraint to exist, so the method is called once
            // per dialog.
            imageGrid.getRowConstraints().remove(1);
        }
        for (int i = 0; i < 4; i++) {
            boolean used = i < list.size();
            containers[i].setVisible(used);
            // Unmanaged cells take no layout space. With 3 images, cells 0 to 2 show and cell 3
            // leaves an empty quarter of the 2x2 grid.
            containers[i].setManaged(used);
            dateLabels[i].setVisible(used);
            dateLabels[i].setManaged(used);
            if (!used) continue;
            ImageManagementThumbnailInfo info = list.get(i);
            // The second argument loads the image in the background, so the dialog opens before
            // decoding ends.
            imageViews[i].setImage(new Image(info.getFile().toURI().toString(), true));
            String mode = info.getModeName();
            dateLabels[i].setText(Utils.getDisplayTime(info.getDate(), "yyyy-MM-dd HH:mm:ss") + "  "
                    + (res.containsKey(mode) ? res.getString(mode) : mode));
        }
    }
}
