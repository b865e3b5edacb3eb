/*
 * Shows a small preview of one mode's home background. A primary click replaces the image through
 * a file chooser, and any other button offers a Delete context menu that clears it. The mode
 * number picks the setting key: 1 for skin, 2 for hair2, anything else for hair3, the same keys
 * HomeLayoutController reads. initView must run before any click, because the click handler reads
 * imagePath, which loadImage sets. Every change to the setting is followed by loadImage, which
 * decodes the image on a background thread and puts it in the view when done.
 */
package ui.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import ui.AramLite;
import ui.Define;
import ui.SharedData;

import util.Log;
import util.Utils;

public class HomgBgThumbnailController implements Initializable {
    private static final String TAG = HomgBgThumbnailController.class.getSimpleName();

    @FXML private StackPane container;
    @FXML private ImageView imgView;

    /**
     * Mode number passed to initView. imagePath holds the saved path for that mode and is
     * refreshed by each loadImage.
     */
    private int mode;
    private String imagePath;

    private ContextMenu contextMenu;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        makeContextMenu();
    }

    public void initView(int mode) {
        this.mode = mode;
        loadImage();
    }

    /**
     * Opens the saved file if it exists; otherwise it opens a bundled default chosen by app mode
     * and by whether the mode is skin. The decode is requested at 137 by 108. If no stream could
     * be opened, the task yields null and the view keeps its current image.
     */
    public void loadImage() {
        if(mode == 1) {
            imagePath = Utils.getSettingStringData("setting_skin_home_bg_image");
        } else if(mode == 2) {
            imagePath = Utils.getSettingStringData("setting_hair2_home_bg_image");
        } else {
            imagePath = Utils.getSettingStringData("setting_hair3_home_bg_image");
        }

        File f = new File(imagePath);
        InputStream stream = null;
        int requestWidth = 0;
        int requestHeight = 0;
        if(f.exists()) {
            try {
                stream = new FileInputStream(imagePath);
                requestWidth = 137;
                requestHeight = 108;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                if(SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
                    if(mode == 1) {
                        stream = AramLite.class.getResourceAsStream("fxml/css/image/home_default.png");
                    } else {
                        stream = AramLite.class.getResourceAsStream("fxml/css/image/home_silver.png");
                    }
                } else {
                    if(mode == 1) {
                        stream = AramLite.class.getResourceAsStream("fxml/css/image/wizard_home_bg.png");
                    } else {
                        stream = AramLite.class.getResourceAsStream("fxml/css/image/wizard_home_hair_bg.png");
                    }
                }
                requestWidth = 137;
                requestHeight = 108;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        ImageLoadingTask task = new ImageLoadingTask(stream, requestWidth, requestHeight);
        // Task state changes arrive on the JavaFX application thread, so the view can be updated
        // from this listener. Only a successful, error-free image replaces the current one.
        task.stateProperty().addListener(new ChangeListener<Worker.State> ()
        {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState)
            {
                Image image = task.getValue();
                if(newState == Worker.State.SUCCEEDED && image != null && !image.isError()) {
                    imgView.setImage(image);
                }
            }
        });

        // Each load runs on its own new thread.
        Thread t = new Thread(task);
        t.start();
    }

    public Node getContainer() {
        return container;
    }

    @FXML
    private void onMouseClicked(MouseEvent event) {
        // The Delete menu appears only when the saved file exists, so a bundled default cannot be
        // deleted.
        if (event.getButton() != MouseButton.PRIMARY) {
            File f = new File(imagePath);
            if(!f.exists()) {
                return;
            }
            contextMenu.show(imgView.getScene().getWindow(), event.getScreenX(), event.getScreenY());
            return;
        }
        showFileChooser();
    }

    private void showFileChooser() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("View Picture");
        // The image directory is created if needed so the chooser can start in it.
        File dir = new File(Define.SELECT_IMAGE_PATH);
        if(!dir.exists()){
            dir.mkdirs();
        }
        fileChooser.setInitialDirectory(dir);
        FileChooser.ExtensionFilter extFilterImage = new FileChooser.ExtensionFilter("Image files (*.jpg, *.jpeg, *.png)",
                "*.jpg", "*.jpeg", "*.png", "*.JPG", "*.JPEG", "*.PNG");
        fileChooser.getExtensionFilters().addAll(extFilterImage);

        Stage stage = SharedData.getInstance().getStage();

        File pictureFile = fileChooser.showOpenDialog(stage);
        Log.e(TAG, "select file:" + pictureFile);
        // A cancelled dialog returns null and leaves the setting unchanged. Otherwise the absolute
        // path is saved for this mode and the preview reloads.
        if(pictureFile != null) {
            if(mode == 1) {
                Utils.setSettingData("setting_skin_home_bg_image", pictureFile.getAbsolutePath());
            } else if(mode == 2) {
                Utils.setSettingData("setting_hair2_home_bg_image", pictureFile.getAbsolutePath());
            } else {
                Utils.setSettingData("setting_hair3_home_bg_image", pictureFile.getAbsolutePath());
            }
            loadImage();
        }
    }

    /**
     * Clears existing items so a repeated call does not add a second Delete entry. Delete stores
     * an empty path for this mode and reloads, which shows the bundled default when no file exists
     * at that path.
     */
    private void makeContextMenu(){
        if(contextMenu == null) {
            contextMenu = new ContextMenu();
        }

        contextMenu.getItems().clear();
        ResourceBundle res = SharedData.getInstance().getResourceBundle();

        MenuItem deletePicture = new MenuItem(res.getString("Delete"));
        contextMenu.getItems().add(deletePicture);
        deletePicture.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                if(mode == 1) {
                    Utils.setSettingData("setting_skin_home_bg_image", "");
                } else if(mode == 2) {
                    Utils.setSettingData("setting_hair2_home_bg_image", "");
                } else {
                    Utils.setSettingData("setting_hair3_home_bg_image", "");
                }
                loadImage();
            }
        });
    }

    /**
     * Decodes the stream into an image scaled to fit the requested box, keeping its aspect ratio
     * and without smooth filtering. The stream is closed afterwards whether decoding worked or
     * not, and a failure is printed and yields null.
     */
    private class ImageLoadingTask extends Task<Image>
    {
        private InputStream stream;
        private int requestWidth;
        private int requestHeight;

        public ImageLoadingTask(InputStream stream, int requestWidth, int requestHeight){
            this.stream = stream;
            this.requestWidth = requestWidth;
            this.requestHeight = requestHeight;
        }

        @Override
        protected Image call() throws Exception
        {
            if(stream != null) {
                try {
                    return new Image(stream, requestWidth, requestHeight, true, false);
                } catch(Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            return null;

        }
    }

}
