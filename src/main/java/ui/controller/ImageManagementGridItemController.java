/*
 * Controls one grid cell bound to a thumbnail record. setInfo links the check toggle to the
 * record's checked flag, mirrors its select flag as a border and loads a cell-sized image. A
 * primary click marks the record selected. A Delete menu on other buttons removes the database
 * row, then the file, and then tells the delete listener.
 */
package ui.controller;

import callback.OnDeleteListener;

import database.DBUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;

import ui.ImageManagementThumbnailInfo;
import ui.SharedData;

import util.Log;
import util.Utils;

/**
 * One cell of the image management grid: thumbnail, check toggle for compare, mode name and date.
 * A primary click selects the image; other buttons offer Delete for imported or captured images.
 */
public class ImageManagementGridItemController implements Initializable {
    private static final String TAG = ImageManagementGridItemController.class.getSimpleName();

    @FXML private StackPane container;
    @FXML private ImageView imgView;
    @FXML private ToggleButton checkBtn;
    @FXML private Label modeNameLabel;
    @FXML private Label dateLabel;

    private ImageManagementThumbnailInfo info;
    private OnDeleteListener listener;
    private ContextMenu contextMenu;
    /**
     * Held in a field because the record only keeps a weak reference to it; this keeps it alive as
     * long as the controller, while the record does not keep a discarded cell alive.
     */
    private final ChangeListener<Boolean> selectListener = (o, oldValue, newValue) -> showSelect(newValue);

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        ResourceBundle res = SharedData.getInstance().getResourceBundle();
        MenuItem delete = new MenuItem(res.getString("Delete"));
        delete.setOnAction(e -> deleteImage());
        // Built once per cell and reused for each right click.
        contextMenu = new ContextMenu(delete);
    }

    public void setInfo(ImageManagementThumbnailInfo info) {
        this.info = info;
        // The binding is two-way, so a toggle click updates the record's checked flag and a change
        // to the record updates the toggle.
        checkBtn.selectedProperty().bindBidirectional(info.checkedProperty());
        // The border is set from the current value, since the listener only fires on later
        // changes.
        showSelect(info.isSelect());
        info.selectProperty().addListener(new WeakChangeListener<>(selectListener));

        ResourceBundle res = SharedData.getInstance().getResourceBundle();
        String mode = info.getModeName();
        modeNameLabel.setText(res.containsKey(mode) ? res.getString(mode) : mode);
        // Some cell layouts may have no date label, so it is set only when present.
        if (dateLabel != null) {
            dateLabel.setText(Utils.getDisplayTime(info.getDate(), "yyyy-MM-dd HH:mm:ss"));
        }

        // decoded at cell size on the FX thread: the grid rebuilds its cells on every layout pass,
        // so an image arriving later would start the next rebuild
        imgView.setImage(new Image(info.getFile().toURI().toString(), 158, 139, true, true));
    }

    public void setOnDeleteListener(OnDeleteListener listener) {
        this.listener = listener;
    }

    public void setVisibleModeName(boolean visible) {
        modeNameLabel.setVisible(visible);
    }

    public Node getContainer() {
        return container;
    }

    private void showSelect(boolean select) {
        // A selected cell gets a 3-pixel blue border; an empty style removes it.
        container.setStyle(select ? "-fx-border-color: #1e88e5; -fx-border-width: 3;" : "");
    }

    @FXML
    private void onMouseClicked(MouseEvent event) {
        // Clicks before setInfo are ignored.
        if (info == null) return;
        if (event.getButton() == MouseButton.PRIMARY) {
            // A primary click only sets select to true; nothing here sets it back to false.
            info.setSelect(true);
        } else if (!info.isDiagImage()) {
            // diagnosis images belong to a diagnosis record and cannot be deleted here
            contextMenu.show(container.getScene().getWindow(), event.getScreenX(), event.getScreenY());
        }
    }

    private void deleteImage() {
        try {
            // The database row is removed first; if that fails, the method returns and the file
            // and listener are left alone.
            new DBUtils().deleteImageManagementInfo(info.getId());
        } catch (Exception ex) {
            Log.e(TAG, "delete failed:" + ex.getMessage());
            return;
        }
        // The result of delete is ignored, so the listener is notified even if the file stays on
        // disk.
        info.getFile().delete();
        if (listener != null) {
            listener.onDeleted(info);
        }
    }
}
