/*
 * Runs the image management screen for one customer. It loads that customer's images for the
 * current diagnosis type and mode from two database queries and shows them as thumbnails in a
 * ControlsFX GridView. The selected image is drawn scaled inside imageContainer, and its EXIF
 * image description is edited through descriptionField. Imports re-encode a chosen picture as JPEG
 * into the customer's ImageManagement folder and record it in the database, and checked thumbnails
 * feed a compare dialog. FXML calls initialize first, then initView must run before
 * refreshThumbnailList, because initView sets the customer and creates gridList. The listeners and
 * methods share currentSelectInfo, currentMode, gridList and checkList.
 */
package ui.controller;

import callback.OnDeleteListener;
import callback.OnThumbnailSelectListener;

import com.sun.glass.ui.Size;

import database.CustomerInfo;
import database.DBUtils;
import database.ImageManagementItemInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import javax.imageio.ImageIO;

import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;
import org.controlsfx.control.GridCell;
import org.controlsfx.control.GridView;

import ui.AramLite;
import ui.Define;
import ui.ImageManagementThumbnailInfo;
import ui.SharedData;

import util.JpegUtil;
import util.Log;
import util.Utils;

public class ImageManagementLayoutController implements Initializable {
    private static final String TAG = ImageManagementLayoutController.class.getSimpleName();

    /**
     * Stylesheet URLs are resolved once per controller and are used only for the compare dialog's
     * scene, chosen by diagnosis type.
     */
    private String skinThemeUrl = AramLite.class.getResource("fxml/css/skin1.css").toExternalForm();
    private String hairThemeUrl = AramLite.class.getResource("fxml/css/hair.css").toExternalForm();

    @FXML
    private Label title;
    private Button deleteBtn;
    @FXML
    private TextArea descriptionField;

    @FXML
    private VBox gridViewContainer;
    /**
     * Backing list of the thumbnail grid; it is created in getThumbnailGrid, so it is null until
     * initView has run.
     */
    private ObservableList<ImageManagementThumbnailInfo> gridList;
    private GridView gridView;
    /**
     * Gives every loaded thumbnail the same select/check listener, which routes clicks back into
     * this controller.
     */
    private CustomToggleGroup itemToggleGroup;

    private CustomerInfo mCurrentCustomerInfo;
    @FXML
    private Label dateLabel;
    private Stage mPopupStage;
    /**
     * Mode string passed to the last refreshThumbnailList call; import file names, delete reloads
     * and the cells' mode-name visibility all reuse it.
     */
    private String currentMode;
    /**
     * Null means nothing is selected, and drawImage then shows the placeholder icon instead of a
     * file.
     */
    private ImageManagementThumbnailInfo currentSelectInfo;

    @FXML
    private StackPane imageContainer;
    @FXML
    private ImageView imgView;

    @FXML
    private Button importBtn;
    @FXML
    private Button compareBtn;

    /**
     * Thumbnails whose check box is on; its size enables the compare button and its contents
     * become the compare dialog's image list.
     */
    private ObservableList<ImageManagementThumbnailInfo> checkList = FXCollections.observableArrayList();

    @FXML
    private Label colorFilter;

    public void initialize(URL url, ResourceBundle rb) {
        itemToggleGroup = new CustomToggleGroup();
        Utils.addTextLimiter(descriptionField, 200);
        descriptionField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                Log.e(TAG, "focus:" + newValue);
                // Saves only on the focused-to-unfocused transition, i.e. when the user leaves the
                // field; each blur rewrites the EXIF description even if the text did not change.
                if (oldValue == true && newValue == false) {
                    // With no selected thumbnail there is no file to write the description into.
                    if (currentSelectInfo == null) return;
                    File src = currentSelectInfo.getFile();
                    Log.e(TAG, "thumbnail selected src:" + src);
                    writeJpegDescription(src, descriptionField.getText());

                }
            }
        });
        // Every change of the container's layout bounds re-decodes the image at the new size, so
        // the picture follows window resizes.
        imageContainer.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
                drawImage((int) newValue.getWidth(), (int) newValue.getHeight());
            }
        });
        checkList.addListener(new ListChangeListener<ImageManagementThumbnailInfo>() {
            @Override
            public void onChanged(Change<? extends ImageManagementThumbnailInfo> c) {
                Log.e(TAG, "checkList size:" + checkList.size());
                int size = checkList.size();
                // Comparison needs two to four images: 2, 3 or 4 checked enables the button, while
                // 0, 1 or 5 disables it.
                if (size >= 2 && size <= 4) {
                    compareBtn.disableProperty().setValue(false);
                } else {
                    compareBtn.disableProperty().setValue(true);
                }
                for (int i = 0; i < size; i++) {
                    ImageManagementThumbnailInfo info = checkList.get(i);
                    Log.e(TAG, "file path:" + info.getFile());
                }
            }
        });
    }

    /**
     * Writes the text into the file's EXIF ImageDescription tag via JpegUtil; the file is edited
     * on disk.
     */
    private void writeJpegDescription(File f, String description) {
        JpegUtil w = new JpegUtil(f);
        w.edit(TiffConstants.EXIF_TAG_IMAGE_DESCRIPTION, description);
    }

    /**
     * Decodes the selected file to fit within width by height. The colorFilter label is then sized
     * to the decoded image so its overlay covers exactly the picture. For example, a 4000x3000
     * photo in an 800x800 container decodes to 800x600, and the label becomes 800x600.
     */
    private void drawImage(int width, int height) {
        if (currentSelectInfo == null) {
            InputStream stream = AramLite.class.getResourceAsStream("fxml/css/image/ic_image_big.png");
            Image image = new Image(stream);
            imgView.setImage(image);
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    Logger.getLogger(ImageManagementLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            // Returns early so the placeholder is not replaced by the file branch below.
            return;
        }
        Size size = getImageSize(currentSelectInfo.getFile().getAbsolutePath());
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(currentSelectInfo.getFile().getAbsolutePath());
            // preserveRatio and smooth are both true; a width or height of 0, as before the first
            // layout, makes JavaFX decode at the image's own size.
            Image image = new Image(stream, width, height, true, true);
            colorFilter.prefWidthProperty().setValue(image.getWidth());
            colorFilter.prefHeightProperty().setValue(image.getHeight());
            imgView.setImage(image);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    Logger.getLogger(RecommendedProductLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Decodes the whole file just to read its pixel size; returns null when the file does not
     * exist or opening it throws.
     */
    private Size getImageSize(String imagePath) {
        File imageFile = new File(imagePath);
        if (!imageFile.exists()) return null;
        Size size = null;
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(imagePath);
            Image image = new Image(stream);
            size = new Size((int) image.getWidth(), (int) image.getHeight());
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    Logger.getLogger(RecommendedProductLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return size;
    }

    /**
     * Stores the customer whose id and directory are used by every later query and path, and
     * attaches a freshly built grid.
     */
    public void initView(CustomerInfo info) {
        mCurrentCustomerInfo = info;
        gridView = getThumbnailGrid();
        gridView.setCache(false);
        // The unbounded max width together with Vgrow ALWAYS lets the grid fill the container
        // horizontally and vertically.
        gridView.maxWidthProperty().setValue(Integer.MAX_VALUE);
        VBox.setVgrow(gridView, Priority.ALWAYS);
        gridView.setStyle("-fx-background-color:#b5b5b5;");
        gridViewContainer.getChildren().add(gridView);
        Log.e(TAG, "initView");
    }

    private int getIndex(ImageManagementThumbnailInfo info) {
        for (int i = 0; i < gridList.size(); i++) {
            if (gridList.get(i).getFile().getAbsolutePath().equals(info.getFile().getAbsolutePath())) return i;
        }
        return 0;
    }

    /**
     * Each call creates a new gridList and binds it to a new grid of fixed 158x139 cells without
     * spacing, rendered by ThumbnailCell.
     */
    private GridView<?> getThumbnailGrid() {
        gridList = FXCollections.observableArrayList();
        GridView<ImageManagementThumbnailInfo> gridView = new GridView<>();
        gridView.setItems(gridList);
        gridView.setCellWidth(158);
        gridView.setCellHeight(139);
        gridView.setHorizontalCellSpacing(0);
        gridView.setVerticalCellSpacing(0);
        gridView.setCellFactory(new Callback<GridView<ImageManagementThumbnailInfo>, GridCell<ImageManagementThumbnailInfo>>() {
            @Override
            public GridCell<ImageManagementThumbnailInfo> call(GridView<ImageManagementThumbnailInfo> arg0) {
                return new ThumbnailCell();
            }
        });
        return gridView;
    }

    public void disableImportBtn(boolean isDisable) {
        importBtn.disableProperty().setValue(isDisable);
    }

    /**
     * Clears selection, grid, check list and text, then rebuilds the list from two queries
     * filtered by customer id, current diagnosis type and mode. Diagnosis-data images get true as
     * the fourth constructor argument, and image-management images get false. Rows whose file is
     * missing on disk are skipped.
     */
    public void refreshThumbnailList(String mode, boolean requestFocus) {
        currentMode = mode;
        // Clearing the group drops only its own list; thumbnails added after this each get the
        // listener again.
        itemToggleGroup.removeAllItem();
        currentSelectInfo = null;
        gridList.clear();
        checkList.clear();
        dateLabel.setText("");
        descriptionField.setText("");
        try {
            DBUtils dbUtils = new DBUtils();
            ArrayList<ImageManagementItemInfo> imageListFromDiagnosisData = dbUtils.getImageListFromDiagnosisData(mCurrentCustomerInfo.getId(), SharedData.getInstance().getCurrentDiagType(), mode);
            ArrayList<ImageManagementThumbnailInfo> thumbnailInfoList = new ArrayList<>();
            boolean focused = false;
            for (int i = 0; i < imageListFromDiagnosisData.size(); i++) {
                ImageManagementItemInfo dbItem = imageListFromDiagnosisData.get(i);
                // The database stores paths relative to the customer's directory, so they are
                // joined with it here.
                File f = new File(mCurrentCustomerInfo.getDirPath() + File.separator + dbItem.getFilePath());
                if (f.exists()) {
                    ImageManagementThumbnailInfo info = new ImageManagementThumbnailInfo(dbItem.getId(), f, dbItem.getTime(), true, dbItem.getModeName());
                    // Adding the item to the group attaches the listener, so its clicks reach
                    // onSelected and onChecked.
                    itemToggleGroup.addItem(info);
                    if (!focused && requestFocus) {
                        currentSelectInfo = info;
                        focused = true;
                    }
                    thumbnailInfoList.add(info);
                }
            }
            ArrayList<ImageManagementItemInfo> imageListFromImageManagement = dbUtils.getImageListFromImageManagement(mCurrentCustomerInfo.getId(), SharedData.getInstance().getCurrentDiagType(), mode);
            for (int i = 0; i < imageListFromImageManagement.size(); i++) {
                ImageManagementItemInfo dbItem = imageListFromImageManagement.get(i);
                File f = new File(mCurrentCustomerInfo.getDirPath() + File.separator + dbItem.getFilePath());
                if (f.exists()) {
                    Log.e(TAG, "file:" + f);
                    ImageManagementThumbnailInfo info = new ImageManagementThumbnailInfo(dbItem.getId(), f, dbItem.getTime(), false, dbItem.getModeName());
                    itemToggleGroup.addItem(info);
                    thumbnailInfoList.add(info);
                }
            }
            // newest first; same time ordered by mode index
            thumbnailInfoList.sort(new Comparator<ImageManagementThumbnailInfo>() {
                @Override
                public int compare(ImageManagementThumbnailInfo o1, ImageManagementThumbnailInfo o2) {
                    // Example: times 200 and 100 give -1, so 200 comes first; at equal times, mode
                    // indexes 2 and 1 give 1, so the index-1 item comes first.
                    if (o1.getDate() > o2.getDate()) return -1;
                    else if (o1.getDate() == o2.getDate()) {
                        int index1 = Utils.getModeNameIndex(o1.getModeName());
                        int index2 = Utils.getModeNameIndex(o2.getModeName());
                        if (index1 > index2) return 1;
                        else if (index1 == index2) return 0;
                        else return -1;
                    } else return 1;
                }
            });
            // After sorting, the newest item becomes the selection, so requestFocus always ends on
            // the first sorted thumbnail.
            if (requestFocus && thumbnailInfoList.size() > 0) {
                currentSelectInfo = thumbnailInfoList.get(0);
            }
            // setAll replaces the grid contents in one change, so the cells rebuild once.
            gridList.setAll(thumbnailInfoList);
            // The description can be edited only while at least one image is listed.
            if (thumbnailInfoList.size() > 0) {
                descriptionField.disableProperty().setValue(false);
            } else {
                descriptionField.disableProperty().setValue(true);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        // Drawn last so the final selection, or the placeholder when there is none, is shown at
        // the container's current size.
        drawImage((int) imageContainer.getWidth(), (int) imageContainer.getHeight());
    }

    @FXML
    private void importBtnClicked(ActionEvent event) {
        File f = showFileChooser();
        if (f == null) return;
        importImage(f);
        refreshThumbnailList(currentMode, true);
    }

    /**
     * Copies the picture as a JPEG named mode_yyyyMMdd_HHmmss.jpg into the customer's
     * ImageManagement folder. It copies the source's EXIF description and adds a database row with
     * the relative path.
     */
    private void importImage(File pictureFile) {
        File saveFolder = new File(mCurrentCustomerInfo.getDirPath() + File.separator + "ImageManagement" + File.separator);
        // The folder is created on the first import for a customer.
        if (!saveFolder.exists()) saveFolder.mkdirs();
        FileInputStream stream = null;
        FileOutputStream outStream = null;
        BufferedImage originalImage = null;
        BufferedImage newBufferedImage = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Names have one-second resolution, so two imports in the same mode within one second get
        // the same name and the later file replaces the earlier one on disk.
        String dateStr = dateFormat.format(new Date(System.currentTimeMillis()));
        String modeName = currentMode;
        // Only the file name uses Sensitivity for Hemoglobin; the database row below still stores
        // currentMode unchanged.
        if (modeName.equalsIgnoreCase("Hemoglobin")) {
            modeName = "Sensitivity";
        }
        String fileName = String.format("%s_%s.jpg", modeName, dateStr);
        String fileFullPath = saveFolder.getAbsolutePath() + File.separator + fileName;
        boolean written = false;
        try {
            stream = new FileInputStream(pictureFile);
            outStream = new FileOutputStream(saveFolder.getAbsolutePath() + File.separator + fileName);
            // ImageIO.read returns null for formats it cannot read; the following getWidth then
            // throws, which is caught, so written stays false.
            originalImage = ImageIO.read(pictureFile);
            // Drawing onto an RGB canvas over white flattens any PNG transparency to white,
            // because JPEG has no alpha channel.
            newBufferedImage = new BufferedImage(originalImage.getWidth(), originalImage.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = newBufferedImage.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.drawImage(originalImage, 0, 0, Color.WHITE, null);
            g.dispose();
            ImageIO.write(newBufferedImage, "jpg", outStream);
            written = true;
        } catch (Exception ex) {
            Logger.getLogger(EditCustomerLayoutController.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (originalImage != null) originalImage.flush();
            if (newBufferedImage != null) newBufferedImage.flush();
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    Logger.getLogger(EditCustomerLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ex) {
                    Logger.getLogger(EditCustomerLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        // When encoding failed, the partly written output is removed and no database row is added.
        if (!written) {
            new File(fileFullPath).delete();
            return;
        }
        File copiedFile = new File(saveFolder.getAbsolutePath() + File.separator + fileName);
        // Re-encoding through a BufferedImage carries no metadata, so the source's description, or
        // an empty string, is written back explicitly.
        String description = getJpegDescription(pictureFile);
        writeJpegDescription(copiedFile, description);
        // Stored relative to the customer directory, matching how refreshThumbnailList rebuilds
        // paths.
        String dbSavePath = "ImageManagement" + File.separator + fileName;
        try {
            DBUtils dbUtils = new DBUtils();
            // The recorded time is the import moment, not when the picture was taken, so imports
            // sort as newest.
            dbUtils.addImageManagementValue(mCurrentCustomerInfo.getId(), System.currentTimeMillis(), currentMode, dbSavePath, SharedData.getInstance().getCurrentDiagType());
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns an empty string when the file has no JPEG metadata or no description tag. Every
     * single quote is removed from the text, so a description containing an apostrophe loses it.
     */
    private String getJpegDescription(File f) {
        JpegUtil w = new JpegUtil(f);
        JpegImageMetadata metaData = w.getJpegImageMetadata();
        if (metaData != null) {
            TiffField field = metaData.findEXIFValue(TiffConstants.EXIF_TAG_IMAGE_DESCRIPTION);
            if (field != null) {
                return field.getValueDescription().replaceAll("'", "");
            }
        }
        return "";
    }

    /**
     * Redraws src at its own size into a new image and writes it to dst as JPEG. Headless, a
     * TYPE_CUSTOM source becomes ARGB and other sources keep their type; otherwise the screen's
     * compatible image with the source's transparency is used.
     */
    private void convetJpgFile(File src, File dst) throws IOException {
        BufferedImage image = ImageIO.read(src);
        int width = image.getWidth();
        int height = image.getHeight();
        BufferedImage jpgImage;
        if (GraphicsEnvironment.isHeadless()) {
            if (image.getType() == BufferedImage.TYPE_CUSTOM) {
                jpgImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            } else {
                jpgImage = new BufferedImage(width, height, image.getType());
            }
        } else {
            jpgImage = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().createCompatibleImage(width, height, image.getTransparency());
        }
        Graphics2D g2 = null;
        try {
            g2 = jpgImage.createGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.drawImage(image, 0, 0, width, height, null);
        } finally {
            if (g2 != null) g2.dispose();
        }
        ImageIO.write(jpgImage, "jpg", dst);
    }

    /**
     * The start directory is created when absent, so the chooser always opens there. Both letter
     * cases of each extension are listed, and cancelling returns null.
     */
    private File showFileChooser() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(SharedData.getInstance().getResourceBundle().getString("SelectPicture"));
        File dir = new File(Define.SELECT_IMAGE_PATH);
        if (!dir.exists()) dir.mkdirs();
        fileChooser.setInitialDirectory(dir);
        FileChooser.ExtensionFilter extFilterImage = new FileChooser.ExtensionFilter("Image files (*.jpg, *.jpeg, *.png)", "*.jpg", "*.jpeg", "*.png", "*.JPG", "*.JPEG", "*.PNG");
        fileChooser.getExtensionFilters().addAll(extFilterImage);
        Stage stage = SharedData.getInstance().getStage();
        return fileChooser.showOpenDialog(stage);
    }

    @FXML
    private void compareBtnClicked(ActionEvent event) {
        showCompareDialog();
    }

    /**
     * Opens a modal window comparing the checked images, passing a copy of checkList so later
     * check changes do not alter the dialog's list. The icon follows the app mode and the
     * stylesheet follows the diagnosis type.
     */
    private void showCompareDialog() {
        try {
            FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/image_management_compare_dialog.fxml"), SharedData.getInstance().getResourceBundle());
            Parent root = loader.load();
            ImageManagementCompareDialogController controller = loader.getController();
            ArrayList<ImageManagementThumbnailInfo> list = new ArrayList<>();
            for (ImageManagementThumbnailInfo info : checkList) {
                list.add(info);
            }
            controller.setImageList(list);
            Stage stage = new Stage();
            stage.setTitle(Define.getInstance().getDisplayAppName());
            InputStream stream = null;
            if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
                stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_skin-s.png");
            } else {
                stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_wizard.png");
            }
            stage.getIcons().add(new Image(stream));
            Scene scene = new Scene(root);
            scene.getStylesheets().clear();
            if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
                scene.getStylesheets().add(skinThemeUrl);
            } else {
                scene.getStylesheets().add(hairThemeUrl);
            }
            stage.setScene(scene);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initStyle(StageStyle.DECORATED);
            stage.setMinWidth(686);
            // Three or four images get a minimum height of 612, and two images get 362.
            if (list.size() > 2) {
                stage.setMinHeight(612);
            } else {
                stage.setMinHeight(362);
            }
            // Stored in SharedData as the current sub-stage.
            SharedData.getInstance().setSubStage(stage);
            stage.show();
            // Centering happens after show, when the dialog's size is known. Example: main x 100
            // and width 1200 with a dialog width of 700 gives 100 + 600 - 350 = 350.
            double xPos = SharedData.getInstance().getStage().getX() + SharedData.getInstance().getStage().getWidth() / 2 - stage.getWidth() / 2;
            double yPos = SharedData.getInstance().getStage().getY() + SharedData.getInstance().getStage().getHeight() / 2 - stage.getHeight() / 2;
            stage.setX(xPos);
            stage.setY(yPos);
            // Closed here after new Image has consumed the stream; an IOException anywhere above
            // skips the close.
            if (stream != null) stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the loaded thumbnails and gives each one the shared listener below.
     */
    private class CustomToggleGroup {
        private ArrayList<ImageManagementThumbnailInfo> list;
        public CustomToggleGroup() {
            list = new ArrayList<>();
        }

        public void addItem(ImageManagementThumbnailInfo item) {
            list.add(item);
            item.setOnThumbnailSelectListener(listener);
        }

        public void removeAllItem() {
            list.clear();
        }

        /**
         * Listener shared by every thumbnail; it updates the controller's selection and check
         * state.
         */
        private OnThumbnailSelectListener listener = new OnThumbnailSelectListener() {
            @Override
            public void onSelected(ImageManagementThumbnailInfo info) {
                // Selecting redraws the image, reflags every grid item, and shows the item's time
                // and EXIF description.
                currentSelectInfo = info;
                drawImage((int) imageContainer.getWidth(), (int) imageContainer.getHeight());
                refreshGridFocus();
                dateLabel.setText(Utils.getDisplayTime(currentSelectInfo.getDate(), "yyyy-MM-dd HH:mm:ss"));
                File src = info.getFile();
                // Cleared first so an image without metadata or without a description leaves the
                // field empty.
                descriptionField.setText("");
                JpegUtil w = new JpegUtil(src);
                JpegImageMetadata metaData = w.getJpegImageMetadata();
                if (metaData == null) return;
                TiffField field = metaData.findEXIFValue(TiffConstants.EXIF_TAG_IMAGE_DESCRIPTION);
                if (field != null) {
                    String description = field.getValueDescription().replaceAll("'", "");
                    Log.e("TAG", "descriptioin: " + description);
                    descriptionField.setText(description);
                }
            }

            @Override
            public void onChecked(ImageManagementThumbnailInfo info, boolean isChecked) {
                Log.e(TAG, "onChecked:" + isChecked);
                // The list change, and so the compare-button listener, runs on the JavaFX
                // application thread.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        if (isChecked) {
                            checkList.add(info);
                        } else {
                            checkList.remove(info);
                        }
                    }
                });
            }
        };
    }

    /**
     * Compares by identity, so exactly one item is flagged when currentSelectInfo is an element of
     * gridList, and none otherwise.
     */
    private void refreshGridFocus() {
        for (ImageManagementThumbnailInfo info : gridList) {
            if (info != currentSelectInfo) {
                info.setSelect(false);
            } else {
                info.setSelect(true);
            }
        }
    }

    /**
     * Each update loads a fresh grid-item FXML for the cell, so cell content is rebuilt rather
     * than reused.
     */
    private class ThumbnailCell extends GridCell<ImageManagementThumbnailInfo> {
        @Override
        protected void updateItem(ImageManagementThumbnailInfo item, boolean empty) {
            super.updateItem(item, empty);
            if (item != null && !empty) {
                Log.e(TAG, "updateCell");
                FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/image_management_grid_item.fxml"));
                try {
                    Parent root = loader.load();
                    ImageManagementGridItemController controller = loader.getController();
                    // Selection is matched by absolute path, so a new info object for the same
                    // file still shows as selected.
                    if (currentSelectInfo != null && currentSelectInfo.getFile().getAbsolutePath().equals(item.getFile().getAbsolutePath())) {
                        item.setSelect(true);
                    } else {
                        item.setSelect(false);
                    }
                    controller.setInfo(item);
                    controller.setOnDeleteListener(deleteListener);
                    // Mode names are shown on thumbnails only in All mode, where items of several
                    // modes are mixed.
                    if (currentMode.equalsIgnoreCase("All")) {
                        controller.setVisibleModeName(true);
                    } else {
                        controller.setVisibleModeName(false);
                    }
                    setGraphic(controller.getContainer());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                setGraphic(null);
            }
        }
    }

    /**
     * When a thumbnail reports deletion, reloads the list without auto-selection, then flags the
     * first remaining item as selected.
     */
    private OnDeleteListener deleteListener = new OnDeleteListener() {
        @Override
        public void onDeleted(ImageManagementThumbnailInfo info) {
            int index = gridList.indexOf(info);
            int size = gridList.size();
            Log.e(TAG, "index:" + index);
            if (gridList.size() == 1) {
                dateLabel.setText("");
                descriptionField.setText("");
            }
            refreshThumbnailList(currentMode, false);
            if (gridList.size() >= 1) {
                currentSelectInfo = gridList.get(0);
                currentSelectInfo.setSelect(true);
            }
            // Rebinds the grid to gridList, which refreshThumbnailList refilled in place.
            gridView.setItems(gridList);
        }
    };
}
