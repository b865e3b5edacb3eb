/*
 * Shows one product picture chosen by serial number, type, condition and mode, and lets the user
 * replace or delete it while editing is enabled. The four setters and the product directory from
 * Define feed Utils.getRecommendProductFilePath, and every load, copy and delete uses that same
 * path, so the setters must run before initView. loadImage decodes the picture on a new thread and
 * puts it into imgView when the task succeeds. A primary click copies a chosen file to the path
 * and reloads; another button opens a menu whose Delete item removes the file and reloads, which
 * then shows the bundled placeholder.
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
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ContextMenuEvent;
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

public class ProductThumbnailController implements Initializable {

    private static final String TAG = ProductThumbnailController.class.getSimpleName();

    @FXML
    private ImageView imgView;
    @FXML
    private StackPane container;
    @FXML
    private Label modeLabel;

    /**
     * With serialNumber and the product directory these pick the file; they are read again on each
     * load, click, copy and delete, so changing one later points all of them at a different file.
     */
    private String type;
    private String condition;
    private String mode;

    private ContextMenu contextMenu;
    /**
     * False until setEnableEdit is called, and while false every mouse click on the thumbnail is
     * ignored.
     */
    private boolean isEnableEdit;
    private String serialNumber;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Built here so the menu exists before any click; its label comes from SharedData's
        // resource bundle, which therefore has to be set before this view is loaded.
        makeContextMenu();
    }

    public void initView() {
        loadImage();
    }

    public void setEnableEdit(boolean isEnable) {
        this.isEnableEdit = isEnable;
    }

    public void setSerialNumber(String serial) {
        this.serialNumber = serial;
    }

    public void loadImage() {
        String filePath = Utils.getRecommendProductFilePath(Define.getInstance().getProductDirPath(),
                                                            serialNumber, type, condition, mode);
        File f = new File(filePath);
        InputStream stream = null;
        int requestWidth = 0;
        int requestHeight = 0;
        // A stored picture is requested at 144 by 108 and the placeholder at 62 by 62, both
        // keeping their aspect ratio. If opening the stream throws, stream stays null, the task
        // returns null and imgView keeps whatever it showed before.
        if (f.exists()) {
            try {
                stream = new FileInputStream(filePath);
                requestWidth = 144;
                requestHeight = 108;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                stream = AramLite.class.getResourceAsStream("fxml/css/image/setting_product.png");
                requestWidth = 62;
                requestHeight = 62;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        ImageLoadingTask task = new ImageLoadingTask(stream, requestWidth, requestHeight);
        // The listener runs on each state change, on the JavaFX application thread, so touching
        // imgView here is allowed; only a succeeded task with a usable image replaces the picture,
        // while other states leave it alone.
        task.stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observable,
                                Worker.State oldValue, Worker.State newValue) {
                Image image = task.getValue();
                if (newValue == Worker.State.SUCCEEDED && image != null && !image.isError()) {
                    imgView.setImage(image);
                }
            }
        });
        // A fresh thread per call and nothing cancels an older load, so when loads overlap the one
        // that finishes last decides the picture.
        Thread t = new Thread(task);
        t.start();
    }

    public Node getContainer() {
        return container;
    }

    public void setModeLabel(String text) {
        modeLabel.setText(text);
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    @FXML
    private void onMenuRequest(ContextMenuEvent event) {
        Log.e(TAG, "onMenuRequest");
    }

    @FXML
    private void onMouseClicked(MouseEvent event) {
        if (!isEnableEdit) {
            return;
        }

        // Any non-primary button takes this branch; the menu is offered only when a stored file
        // exists, since Delete would have nothing to remove otherwise.
        if (event.getButton() != MouseButton.PRIMARY) {
            String filePath = Utils.getRecommendProductFilePath(Define.getInstance().getProductDirPath(),
                                                                serialNumber, type, condition, mode);
            File f = new File(filePath);
            if (!f.exists()) {
                return;
            }
            contextMenu.show(imgView.getScene().getWindow(), event.getScreenX(), event.getScreenY());
        } else {
            showFileChooser();
        }
    }

    private void showFileChooser() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("View Picture");
        // Created first so setInitialDirectory gets a folder that exists, even on first use.
        File dir = new File(Define.SELECT_IMAGE_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        fileChooser.setInitialDirectory(dir);
        FileChooser.ExtensionFilter extFilterImage
            = new FileChooser.ExtensionFilter("Image files (*.jpg, *.jpeg, *.png)", "*.jpg", "*.jpeg", "*.png", "*.JPG", "*.JPEG", "*.PNG");
        fileChooser.getExtensionFilters().addAll(extFilterImage);

        Stage stage = SharedData.getInstance().getStage();
        // showOpenDialog blocks until the dialog closes and returns null if the user cancels, in
        // which case nothing is copied.
        File pictureFile = fileChooser.showOpenDialog(stage);
        Log.e(TAG, "select file:" + pictureFile);

        if (pictureFile != null) {
            // The dialog is shown before the copy starts and hidden on any of the three end
            // states, so a failing copy still closes it; only a success reloads the picture from
            // the new file.
            Utils.showProgressDialog();
            FileCopyTask task = new FileCopyTask(pictureFile.getAbsolutePath());
            task.stateProperty().addListener(new ChangeListener<Worker.State>() {
                @Override
                public void changed(ObservableValue<? extends Worker.State> observable,
                                    Worker.State oldValue, Worker.State newValue) {
                    if (newValue == Worker.State.FAILED
                            || newValue == Worker.State.SUCCEEDED
                            || newValue == Worker.State.CANCELLED) {
                        Utils.hideProgressDialog();
                    }
                    if (newValue == Worker.State.SUCCEEDED) {
                        loadImage();
                    }
                }
            });
            Thread t = new Thread(task);
            t.start();
        }
    }

    private void makeContextMenu() {
        if (contextMenu == null) {
            contextMenu = new ContextMenu();
        }
        contextMenu.getItems().clear();
        ResourceBundle res = SharedData.getInstance().getResourceBundle();
        MenuItem deletePicture = new MenuItem(res.getString("Delete"));
        contextMenu.getItems().add(deletePicture);
        deletePicture.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                File f = new File(Utils.getRecommendProductFilePath(Define.getInstance().getProductDirPath(),
                                                                    serialNumber, type, condition, mode));
                // Whatever delete returns, loadImage then shows what is on disk: the placeholder
                // once the file is gone.
                f.delete();

                loadImage();
            }
        });
    }

    /**
     * Decodes one picture from a stream opened by loadImage and closes it afterwards, so each task
     * uses its stream exactly once.
     */
    private class ImageLoadingTask extends Task<Image> {

        private InputStream stream;
        private int requestWidth;
        private int requestHeight;

        public ImageLoadingTask(InputStream stream, int requestWidth, int requestHeight) {
            this.stream = stream;
            this.requestWidth = requestWidth;
            this.requestHeight = requestHeight;
        }

        @Override
        protected Image call() throws Exception {
            if (stream != null) {
                try {
                    // Arguments are requested width, requested height, preserve ratio true and
                    // smooth false; an exception is printed and call falls through to return null.
                    return new Image(stream, requestWidth, requestHeight, true, false);
                } catch (Exception ex) {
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

    /**
     * Copies the chosen file to the product path on a worker thread, first creating the product
     * directory and a folder named after the serial number inside it.
     */
    private class FileCopyTask extends Task<Boolean> {

        private String filePath;

        public FileCopyTask(String filePath) {
            this.filePath = filePath;
        }

        @Override
        protected Boolean call() throws Exception {
            File productDir = new File(Define.getInstance().getProductDirPath());
            if (!productDir.exists()) {
                productDir.mkdirs();
            }
            File serialDir = new File(Define.getInstance().getProductDirPath()
                                      + File.separator + serialNumber + File.separator);
            if (!serialDir.exists()) {
                serialDir.mkdirs();
            }
            // The destination is built from the fields at the moment call runs, not when the task
            // was created; an exception here marks the task FAILED, which still hides the progress
            // dialog.
            Utils.fileCopy(filePath,
                           Utils.getRecommendProductFilePath(Define.getInstance().getProductDirPath(),
                                                             serialNumber, type, condition, mode));
            return true;
        }
    }
}
