/*
 * Fills one row of a customer list with a photo or gender placeholder, a name, a "gender / age /
 * group" line, an email and the last diagnosis time for the current diagnosis type. setInfo stores
 * the customer and draws everything. The toggle button reports user clicks to the registered
 * listener with that stored customer. Any change of its selected state, including one from
 * setCheck, recolours the row according to the diagnosis type. setCheck does not call the listener
 * itself, because the listener is attached to mouse clicks rather than to the property.
 */
package ui.controller;

import database.CustomerInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

import ui.SharedData;

import util.TextUtils;
import util.Utils;

public class CustomerListItemController implements Initializable {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Requested decode size for photos; the image is scaled to fit inside 128×128 with its aspect
     * ratio kept, then cropped to a square by the viewport.
     */
    private static final int IMAGE_RESIZE_WIDTH = 128;
    private static final int IMAGE_RESIZE_HEIGHT = 128;

    @FXML
    private VBox itemContainer;
    @FXML
    private ImageView picture;
    @FXML
    private Label userName;
    @FXML
    private Label userInfo;
    @FXML
    private Label email;
    @FXML
    private Label lastDiagTime;
    @FXML
    private ToggleButton checkBox;

    /**
     * Customer last passed to setInfo; drawPicture reads the photo path from it and the click
     * handler passes it to the listener, so setInfo must run before either.
     */
    private CustomerInfo info;

    public interface CheckBoxEventListener {
        public void onChecked(CustomerInfo data, boolean isChecked);
    }

    private CheckBoxEventListener listener;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // set listener
        checkBox.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {

                // The value passed is the selection state read at click time, after the toggle has
                // reacted to the click.
                if (listener != null) {
                    listener.onChecked(info, checkBox.selectedProperty().getValue());
                }
            }
        });

        checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // Selected rows get a tint that depends on whether the skin type or another
                // diagnosis type is current; unselected rows go transparent.
                if (newValue == true) {
                    if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
                        itemContainer.setStyle("-fx-background-color:#e2d9ca");
                    } else {
                        itemContainer.setStyle("-fx-background-color:#ccebff");
                    }
                } else {
                    itemContainer.setStyle("-fx-background-color:transparent");
                }
            }
        });
    }

    public void setOnCheckBoxEventListener(CheckBoxEventListener listener) {
        this.listener = listener;
    }

    private void drawPicture(CustomerInfo data) {
        // Without a photo path, gender 0 gets the male placeholder style and any other value the
        // female one; clearing the style classes first drops any earlier image style.
        if (TextUtils.isEmpty(data.getImagePath())) {
            if (data.getGender() == 0) {                    // male
                picture.getStyleClass().clear();
                picture.getStyleClass().add("male-image");
                picture.applyCss();
            } else {
                picture.getStyleClass().clear();
                picture.getStyleClass().add("female-image");
                picture.applyCss();
            }
        } else {
            FileInputStream      inputStream = null;

            try {
                // The path comes from info, not from the data argument, so this relies on setInfo
                // assigning info before calling here.
                inputStream = new FileInputStream(new File(info.getImagePath()));
                // Example: a 256×128 photo loads at 128×64; the square side is 64, so the viewport
                // starts at x (128 - 64) / 2 = 32, y 0, and shows the centre 64×64.
                Image image = new Image(inputStream, IMAGE_RESIZE_WIDTH, IMAGE_RESIZE_HEIGHT, true, false);
                double width = image.getWidth();
                double height = image.getHeight();
                double minValue = Math.min(width, height);
                picture.setImage(image);
                picture.setViewport(new Rectangle2D((width - minValue) / 2, (height - minValue) / 2, minValue, minValue));
            } catch (Exception e) {
                // An exception while opening or loading the file falls back to a 48-wide
                // empty-image placeholder.
                picture.fitWidthProperty().setValue(48);
                picture.getStyleClass().clear();
                picture.getStyleClass().add("empty-image");
                picture.applyCss();
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        Logger.getLogger(CustomerListItemController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
    }

    public void setInfo(CustomerInfo data) {
        this.info = data;
        drawPicture(data); // Set image data

        // An empty name leaves the label's existing text untouched.
        if (!TextUtils.isEmpty(data.getName())) {
            userName.setText(data.getName()); // Set name
        }
        StringBuilder sb = new StringBuilder(); // Set information
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        if (data.getGender() == 0) {
            sb.append(rb.getString("GenderMale"));
        } else {
            sb.append(rb.getString("GenderFemale"));
        }
        sb.append(" / ");
        // Only the ages 10 to 60 in steps of 10 have a label; any other value adds nothing,
        // leaving two separators side by side.
        if (data.getAge() == 10) {
            sb.append(rb.getString("Age10"));
        } else if (data.getAge() == 20) {
            sb.append(rb.getString("Age20"));
        } else if (data.getAge() == 30) {
            sb.append(rb.getString("Age30"));
        } else if (data.getAge() == 40) {
            sb.append(rb.getString("Age40"));
        } else if (data.getAge() == 50) {
            sb.append(rb.getString("Age50"));
        } else if (data.getAge() == 60) {
            sb.append(rb.getString("Age60"));
        }

        int groupId = data.getGroupId();
        sb.append(" / ");
        HashMap<Integer, String> map = SharedData.getInstance().getGroupInfoHash();
        // A group id of -1 and any id missing from the shared group map both show the unassigned
        // group name.
        if (groupId == -1) {
            String groupName = rb.getString("UnassignedGroup");
            sb.append(groupName);
        } else {
            String groupName = map.get(groupId);
            if (groupName == null) {
                groupName = rb.getString("UnassignedGroup");
            }
            sb.append(groupName);
        }

        userInfo.setText(sb.toString());

        if (!TextUtils.isEmpty(data.getEmail())) {
            email.setText(data.getEmail());                  // Set email
        } else {
            email.setText("-");                              // Set email
        }

        // Shows the time for the diagnosis type currently selected in SharedData; a stored time of
        // 0 is shown as "-".
        if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
            if (data.getSkinDiagTime() != 0) {
                lastDiagTime.setText(Utils.getDisplayTime(data.getSkinDiagTime()));    // Set last diag time
            } else {
                lastDiagTime.setText("-");
            }
        } else {
            if (data.getHairDiagTime() != 0) {
                lastDiagTime.setText(Utils.getDisplayTime(data.getHairDiagTime()));    // Set last diag time
            } else {
                lastDiagTime.setText("-");
            }
        }
    }

    public void setCheck(boolean check) {
        // Changes the toggle state without a click, so only the row colour listener reacts and the
        // CheckBoxEventListener is not called.
        checkBox.selectedProperty().setValue(check);
    }

    public VBox getItemContainer() {
        return itemContainer;
    }
}
