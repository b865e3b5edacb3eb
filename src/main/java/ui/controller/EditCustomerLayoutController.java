/*
 * Runs a modal form that adds a new customer record or edits or deletes an existing one. setMode
 * stores the mode and record, then defers initView to the FX thread; initView fills the choice
 * lists from the resource bundle and the database and, in edit mode, copies the record into the
 * fields. The file chooser and the webcam and device preview dialogs each set pictureFile and then
 * call cropImage, which writes a 100x100 square to a shared temp image, and loadingSelectPicture,
 * which displays it. The save and update methods later rename that temp file into the profile
 * folder, write the record through DBUtils and notify the OnUpdateListener before the window
 * closes.
 */
package ui.controller;

import callback.OnYesNoClickListener;

import com.talvatia.lite.base.CONNECTION_STATE;
import com.talvatia.lite.base.LED;
import com.talvatia.lite.pc.WebCamera;
import com.github.sarxos.webcam.Webcam;

import database.CustomerInfo;
import database.DBUtils;
import database.GroupInfo;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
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
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;

import ui.AramLite;
import ui.BuildOptions;
import ui.CameraData;
import ui.Define;
import ui.SharedData;

import util.Log;
import util.TextUtils;
import util.Utils;

public class EditCustomerLayoutController implements Initializable
{
    @Override
    public void initialize(URL url, ResourceBundle rb)
    {
        // Clears any crop left by an earlier form, so the temp path only holds a picture chosen in
        // this one. This matters because saveUserInfo renames the temp file whenever pictureFile
        // is set, and updateUserInfo picks between the temp file and pictureFile by whether the
        // temp file exists.
        deleteTempImage();
        
        // Both name fields are capped at 30 characters by the shared limiter, on top of the
        // character filter below.
        Utils.addTextLimiter(firstNameField, 30);
        Utils.addTextLimiter(lastNameField, 30);
        // Removes every entry of removedStrings from the first name as it is typed. Writing the
        // cleaned text back fires this listener again, but that pass finds nothing to remove, so
        // the warning is shown once per offending edit. Example: typing "Ann*" leaves "Ann" and
        // one message dialog.
        firstNameField.textProperty().addListener(new ChangeListener<String>() 
        {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) 
            {
                boolean isRemoved = false;
                if(newValue != null)
                {
                    for(CharSequence removeStr : removedStrings)
                    {
                        if(newValue.contains(removeStr))
                        {
                            // replace removes every occurrence, not just the first, so "a/b/c"
                            // becomes "abc" on this entry's single pass.
                            newValue = newValue.replace(removeStr, "");
                            isRemoved = true;
                        }
                    }
                }
                if(isRemoved)
                {
                    // setText is only called when something was removed, so ordinary typing never
                    // rewrites the field or moves the caret.
                    firstNameField.setText(newValue);
                    Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("UserNameProblem"));
                }
            }
        });
        
        // Same filter for the last name. It is a separate listener so that its setText goes back
        // to lastNameField.
        lastNameField.textProperty().addListener(new ChangeListener<String>() 
        {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) 
            {
                boolean isRemoved = false;
                if(newValue != null)
                {
                    for(CharSequence removeStr : removedStrings)
                    {
                        if(newValue.contains(removeStr))
                        {
                            newValue = newValue.replace(removeStr, "");
                            isRemoved = true;
                        }
                    }
                }
                
                if(isRemoved)
                {
                    lastNameField.setText(newValue);
                    Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("UserNameProblem"));
                }
            }
        });
    }
    
    /**
     * The runtime simple class name, used as the tag for every Log call here.
     */
    private final String TAG = EditCustomerLayoutController.this.getClass().getSimpleName();
    /**
     * Resolved once per controller. skin1 is added to popup scenes when the current diagnosis type
     * is SKIN_TYPE, and hair in every other case.
     */
    private String skinThemeUrl = AramLite.class.getResource("fxml/css/skin1.css").toExternalForm();
    private String hairThemeUrl = AramLite.class.getResource("fxml/css/hair.css").toExternalForm();

    /**
     * Side length of the stored profile picture. resizeImage draws into exactly this size, and
     * loadingPicture decodes stored pictures to fit inside it.
     */
    private static final int IMAGE_RESIZE_WIDTH = 100;
    private static final int IMAGE_RESIZE_HEIGHT = 100;

    @FXML
    private ImageView userPicture;
    @FXML
    private Button deleteBtn;
    @FXML
    private ChoiceBox<String> ageChoiceBtn;
    @FXML
    private ToggleButton maleToggleBtn;
    @FXML
    private ToggleGroup genderToggleGroup;
    @FXML
    private ToggleButton femaleToggleBtn;
    @FXML
    private HBox email;
    @FXML
    private ComboBox<String> groupChoiceBtn;

    @FXML
    private Label userPictureGuide;
    /**
     * The picture the user picked, or the stored picture file in edit mode; null means no picture.
     * cropImage and loadingSelectPicture return early on null, and the save methods use it to
     * decide whether a picture path is written.
     */
    private File pictureFile;
    @FXML
    private TextField firstNameField;
    @FXML
    private TextField lastNameField;
    @FXML
    private TextField emailField;
    @FXML
    private TextArea memoField;
    /**
     * Holds the groups in the same order as the combo's name list, with the "Unassigned" entry (id
     * -1) at index 0, so a combo index maps straight to a GroupInfo.
     */
    private ObservableList<GroupInfo> groupInfoList;
    @FXML
    private Label titleLabel;
    @FXML
    private Label regDateTitleLabel;
    @FXML
    private HBox regDateContainer;
    @FXML
    private Label regDateLabel;
    /**
     * The record being edited. loadCustomerInfo, updateUserInfo and the delete confirmation read
     * it without a null check, so EDIT mode needs a non-null record from setMode.
     */
    private CustomerInfo mCurrentCustomerInfo;
    @FXML
    private Label genderImage;
    @FXML
    private StackPane imageContainer;
    @FXML
    private Label lineLabel;

    @FXML
    private ComboBox<String> skinTypeComboBtn;
    @FXML
    private Label colorFilterLabel;

    /**
     * Callbacks to the form's owner: onAdded at the end of saveUserInfo, onUpdated after a
     * database update that didn't throw, and onRemoved after a delete that the database reported
     * as done.
     */
    public interface OnUpdateListener {

        void onAdded();

        void onUpdated();

        void onRemoved();
    }


    private OnUpdateListener listener;
    /**
     * The delete confirmation stage. A new one is created on each delete click.
     */
    private Stage mPopupStage = null;
    
    /**
     * Rebuilds the menu on each click so its items match the current picture and the attached
     * webcams. Only the primary button opens it, at the click's screen position.
     */
    @FXML
    private void userPictureClicked(MouseEvent event) 
    {
        Log.e(TAG, "gender image clicked:");
        makeContextMenu();
        if(event.getButton() == MouseButton.PRIMARY){
            contextMenu.show(userPicture.getScene().getWindow(), event.getScreenX(), event.getScreenY());
        }
    }

    /**
     * Lets the user pick a jpg, jpeg or png file, starting in the select-image folder, which is
     * created if it is absent. Upper-case extensions are listed so those names also match the
     * filter.
     */
    private void showFileChooser()
    {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(SharedData.getInstance().getResourceBundle().getString("SelectPicture"));
        File dir = new File(Define.SELECT_IMAGE_PATH);
        if(!dir.exists())
            dir.mkdirs();
        fileChooser.setInitialDirectory(dir);
        FileChooser.ExtensionFilter extFilterImage
                    = new FileChooser.ExtensionFilter("Image files (*.jpg, *.jpeg, *.png)", "*.jpg", "*.jpeg", "*.png", "*.JPG", "*.JPEG", "*.PNG");
        fileChooser.getExtensionFilters().addAll(extFilterImage);
        Stage stage = SharedData.getInstance().getStage();
        File selected = fileChooser.showOpenDialog(stage);
        Log.e(TAG, "select file:"+selected);
        // A cancelled dialog (null) or a file ImageIO can't decode returns here and leaves
        // pictureFile and the shown picture unchanged.
        if(selected == null || !canDecode(selected))
            return;
        pictureFile = selected;
        // Crop first, then display: loadingSelectPicture reads the temp image that cropImage
        // writes, not the chosen file.
        cropImage();
        loadingSelectPicture();
    }
    
    /**
     * Decodes the whole file as a test. ImageIO.read returns null when no installed reader
     * recognises the format, and an IOException also counts as not decodable.
     */
    private static boolean canDecode(File file)
    {
        try
        {
            return ImageIO.read(file) != null;
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    /**
     * Items in order: "remove picture" only when a picture is shown, then "select picture", then
     * one "take picture" entry per webcam when the webcam build option is on.
     */
    private void makeContextMenu()
    {
        if(contextMenu == null)
            contextMenu = new ContextMenu();
        
        contextMenu.getItems().clear();
        ResourceBundle res = SharedData.getInstance().getResourceBundle();
        if(userPicture.getImage() != null)
        {
            MenuItem deletePicture = new MenuItem(res.getString("RemovePicture"));
            contextMenu.getItems().add(deletePicture);
        
            deletePicture.setOnAction(new EventHandler<ActionEvent>() 
            {
                @Override
                public void handle(ActionEvent event) 
                {
                    // Removing only clears the in-memory state and swaps the gender placeholder
                    // back in. The temp image is left on disk, and with pictureFile null the save
                    // methods write no picture path.
                    pictureFile = null;
                    userPicture.setImage(null);
                    userPicture.visibleProperty().setValue(false);
                    imageContainer.setCursor(Cursor.HAND);
                    genderImage.visibleProperty().setValue(true);
                }
            });
        }
        
        MenuItem selectPicture = new MenuItem(res.getString("SelectPicture"));
        contextMenu.getItems().add(selectPicture);
        if(BuildOptions.USE_WEBCAM)
        {
            WebCamera webCameraInst = new WebCamera();
            List<Webcam> list = webCameraInst.getWebcamList();
            for(Webcam cam : list)
            {
                MenuItem cameraMenu = new MenuItem(res.getString("TakePicture")+" : "+cam.getName());
                // The Webcam travels on the item's user data, so the handler reads back whichever
                // camera its item was built for.
                cameraMenu.setUserData(cam);
                contextMenu.getItems().add(cameraMenu);
                cameraMenu.setOnAction(new EventHandler<ActionEvent>(){
                    @Override
                    public void handle(ActionEvent event) 
                    {
                        MenuItem item = (MenuItem)event.getSource();
                        Webcam cam = (Webcam)item.getUserData();
                        showWebcamPreviewStage(cam);
                    }
                });
            }
        }
        
        selectPicture.setOnAction(new EventHandler<ActionEvent>() 
        {
            @Override
            public void handle(ActionEvent event) 
            {
                showFileChooser();
            }
        });
        if(SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST)
            return;
        if(CameraData.getInstance().getCameraInstance().getConnectionState() != CONNECTION_STATE.CONNECTION_STATE_WIFI
                && CameraData.getInstance().getCameraInstance().getConnectionState() != CONNECTION_STATE.CONNECTION_STATE_USB)
        {
            return;
        }
    }

    /**
     * Opens a modal webcam preview centred over the main stage. The position is computed after
     * show() because the new stage's width and height are only known once it is shown. Example:
     * main stage x=100, width 1000, popup width 400 gives x = 100 + 500 - 200 = 400.
     */
    private void showWebcamPreviewStage(final Webcam cam)
    {
        
        try
        {
            FXMLLoader loader = new FXMLLoader(
                    AramLite.class.getResource("fxml/webcam_preview_layout.fxml"), SharedData.getInstance().getResourceBundle());
            Parent root = (Parent) loader.load();
            final WebcamPreviewLayoutController controller = (WebcamPreviewLayoutController) loader.getController();
            final Stage stage = new Stage();
            Scene scene = new Scene(root);
            stage.setScene(scene);
            stage.setResizable(false);
            stage.initStyle(StageStyle.UTILITY);
            stage.initModality(Modality.APPLICATION_MODAL);
            if(SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE)
            {
                scene.getStylesheets().add(skinThemeUrl);
            }
            else
            {
                scene.getStylesheets().add(hairThemeUrl);
            }

            stage.show();
            
            double xPos = SharedData.getInstance().getStage().getX() + SharedData.getInstance().getStage().getWidth()/2.0 - stage.getWidth()/2.0;
            double yPos = SharedData.getInstance().getStage().getY() + SharedData.getInstance().getStage().getHeight()/2.0 - stage.getHeight()/2.0;
            
            stage.setX(xPos);
            stage.setY(yPos);
            // The webcam is handed over and the controller published in SharedData only after the
            // stage is already showing.
            controller.setWebcam(cam);
            SharedData.getInstance().setWebcamController(controller);
            // When the preview reports "use", the captured image is expected at the webcam image
            // path. It becomes pictureFile and goes through the same crop-and-display path as a
            // chosen file.
            controller.setOnUseListener(new WebcamPreviewLayoutController.OnUseListener()
            {
                @Override
                public void onUse() {
                    pictureFile = new File(Define.getInstance().getWebcamImagePath()); 
                    cropImage();
                    loadingSelectPicture();
                }
            });
            // Hiding the stage, however it is closed, releases the webcam and clears the shared
            // controller reference.
            stage.setOnHiding(new EventHandler<WindowEvent>(){
                @Override
                public void handle(WindowEvent event) {
                    if(cam != null)
                        controller.clearWebcam();
                    SharedData.getInstance().setWebcamController(null);
                }
            });
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Same pattern as the webcam preview, but for the device camera. The dialog starts at LED's 1X
     * index and is told to write its capture to the webcam image path, which onUse then crops.
     * Hiding stops the camera preview. Any exception is only printed.
     */
    private void showDevicePreviewStage()
    {
        
        try
        {
            FXMLLoader loader = new FXMLLoader(
                    AramLite.class.getResource("fxml/preview_dialog_layout.fxml"), SharedData.getInstance().getResourceBundle());
            Parent root = (Parent) loader.load();
            final PreviewDialogLayoutController controller = (PreviewDialogLayoutController) loader.getController();
            final Stage stage = new Stage();
            Scene scene = new Scene(root);
            stage.setScene(scene);
            stage.setResizable(false);
            stage.initStyle(StageStyle.UTILITY);
            stage.initModality(Modality.APPLICATION_MODAL);

            if(SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE)
            {
                scene.getStylesheets().add(skinThemeUrl);
            }
            
            else
            {
                scene.getStylesheets().add(hairThemeUrl);
            }
            stage.show();
            
            double xPos = SharedData.getInstance().getStage().getX() + SharedData.getInstance().getStage().getWidth()/2.0 - stage.getWidth()/2.0;
            double yPos = SharedData.getInstance().getStage().getY() + SharedData.getInstance().getStage().getHeight()/2.0 - stage.getHeight()/2.0;
            
            stage.setX(xPos);
            stage.setY(yPos);
            controller.initView(LED.getInstance().get1XIndex());
            controller.setCaptureFilePath(Define.getInstance().getWebcamImagePath());
            SharedData.getInstance().setPreviewDlgController(controller);
            controller.setOnUseListener(new PreviewDialogLayoutController.OnUseListener()
            {
                @Override
                public void onUse()
                {
                    pictureFile = new File(Define.getInstance().getWebcamImagePath()); 
                    cropImage();
                    loadingSelectPicture();
                    
                }
            });
            stage.setOnHiding(new EventHandler<WindowEvent>(){
                @Override
                public void handle(WindowEvent event) {
                    CameraData.getInstance().stopPreview();
                    SharedData.getInstance().setPreviewDlgController(null);
                }
            });
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Cuts the largest centred square out of the source and scales it into a 100x100 image of the
     * given type.
     */
    private static BufferedImage resizeImage(BufferedImage originalImage, int type)
    {
        BufferedImage resizedImage = new BufferedImage(IMAGE_RESIZE_WIDTH, IMAGE_RESIZE_HEIGHT, type);
        Graphics2D g = resizedImage.createGraphics();


        int width = originalImage.getWidth();
        int height = originalImage.getHeight();
        // Example: a 400x300 source gives minValue 300, a source rectangle x 50..350 and y 0..300,
        // drawn onto 0..100 in both directions.
        int minValue = Math.min(width, height);
        
        // Src copies source pixels, alpha included, instead of blending them over the empty
        // target.
        g.setComposite(AlphaComposite.Src);

        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
        RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
        

        // draw the centered square of the source scaled to the target size
        g.drawImage(originalImage, 0, 0, IMAGE_RESIZE_WIDTH, IMAGE_RESIZE_HEIGHT, 
                (width-minValue)/2, (height-minValue)/2, 
                (width-minValue)/2+minValue, (height-minValue)/2+minValue, null);
        
        g.dispose();
        
        return resizedImage;
    }
    
    /**
     * Writes a 100x100 center-square copy of pictureFile to the temp image. A null pictureFile
     * skips the step.
     */
    private void cropImage()
    {
        // No picture has been selected.
        if(pictureFile == null)
            return;

        // The profile folder is created before writing; the temp image path comes from the same
        // Define instance.
        File file = new File(Define.getInstance().getCustomerProfilePath());
        if(!file.exists())
            file.mkdirs();

        FileInputStream stream = null;
        FileOutputStream outStream = null;
        try
        {
            // Opening a stream on pictureFile first means a missing or unreadable file fails here.
            // That exception is logged and no temp image is written.
            stream = new FileInputStream(pictureFile);
            BufferedImage originalImage = ImageIO.read(pictureFile);
            // Undecodable input returns before the output file is opened, so any temp image
            // already on disk stays as it was.
            if(originalImage == null)
                return;
            outStream = new FileOutputStream(Define.getInstance().getCustomerProfileTempImage());
            
            // Type 0 is TYPE_CUSTOM, which a new BufferedImage can't be created with, so such
            // sources are drawn into ARGB instead.
            int type = (originalImage.getType() == 0)? BufferedImage.TYPE_INT_ARGB : originalImage.getType();
            
            BufferedImage resizeImageJpg = resizeImage(originalImage, type);
            // The format name is the source file's extension, so a .png source is written as PNG
            // and a .jpg one as JPEG, whatever the temp file's own name.
            ImageIO.write(resizeImageJpg, FilenameUtils.getExtension(pictureFile.getAbsolutePath()), outStream);

        }
        catch (Exception ex)
        {
            Logger.getLogger(EditCustomerLayoutController.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally
        {
            // The two streams are closed in separate try blocks, so a failure closing one still
            // lets the other close.
            if(stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException ex)
                {
                    Logger.getLogger(EditCustomerLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            if(outStream != null)
            {
                try
                {
                    outStream.close();
                }
                catch (IOException ex)
                {
                    Logger.getLogger(EditCustomerLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }    
        
    }
    
    /**
     * Shows the cropped temp image; pictureFile only decides whether to try. The viewport is reset
     * because a stored picture shown by loadingPicture may have left one, and the temp image is
     * already square.
     */
    private void loadingSelectPicture()
    {
        if(pictureFile == null)
            return;

        FileInputStream stream = null;
        try {
            
            stream = new FileInputStream(Define.getInstance().getCustomerProfileTempImage());
            Image image = new Image(stream);
            userPicture.setViewport(null);
            userPicture.setImage(image);
            userPicture.visibleProperty().setValue(true);
            imageContainer.setCursor(Cursor.DEFAULT);
            genderImage.visibleProperty().setValue(false);
            
        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure the gender placeholder stays visible. userPicture is left as it was
            // before the call.
            genderImage.visibleProperty().setValue(true);
        }
        finally
        {
            if(stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException ex)
                {
                    Logger.getLogger(CustomerListItemController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Shows a stored picture in edit mode. It decodes the file to fit within 100x100 with its
     * aspect ratio kept, then sets a square viewport on its centre. Example: a 200x100 file
     * decodes to 100x50, minValue 50, viewport x 25, y 0, size 50x50.
     */
    private void loadingPicture()
    {
        if((mCurrentCustomerInfo != null) && !TextUtils.isEmpty(mCurrentCustomerInfo.getImagePath()))
        {
        Log.e(TAG, "data path:"+ mCurrentCustomerInfo.getImagePath());
            FileInputStream stream = null;
            try
            {
                stream = new FileInputStream(new File(mCurrentCustomerInfo.getImagePath()));
                Image image = new Image(stream, IMAGE_RESIZE_WIDTH, IMAGE_RESIZE_HEIGHT, true, false);
                double width = image.getWidth();
                double height = image.getHeight();
                double minValue = Math.min(width, height);
                userPicture.setImage(image);
                userPicture.visibleProperty().setValue(true);
                userPicture.setViewport(new Rectangle2D((width-minValue)/2, (height-minValue)/2, minValue, minValue));
                imageContainer.setCursor(Cursor.DEFAULT);
                genderImage.visibleProperty().setValue(false);
                
            }
            catch (Exception ex)
            {
                // A stored path that can't be read switches the placeholder to the empty-image
                // style rather than the gender style.
                genderImage.getStyleClass().clear();
                genderImage.getStyleClass().add("empty-image-label");
                genderImage.applyCss();
                genderImage.visibleProperty().setValue(true);
                ex.printStackTrace();
            }
            finally
            {
                if(stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (IOException ex)
                    {
                        Logger.getLogger(CustomerListItemController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
        else
        {
            // With no record or no stored path, the hand cursor and the gender placeholder signal
            // that a picture can be added.
            imageContainer.setCursor(Cursor.HAND);
            genderImage.visibleProperty().setValue(true);
        }
    }

    /**
     * ADD builds a new record and hides the delete button and the registration date. EDIT fills
     * the form from the record given to setMode and saves through updateUserInfo.
     */
    public enum MODE
    {
        ADD,
        EDIT
    }
    
    private MODE currentMode = MODE.ADD;
    /**
     * Created lazily by makeContextMenu and reused, with its items rebuilt on every click.
     */
    private ContextMenu contextMenu;
    // characters stripped from the name fields
    private CharSequence[] removedStrings = {"*", "/", "?", "\\", ":", "\"", "<", ">", "|"};

    /**
     * Order matters. groupInfoList must be loaded before initGroupComboBtn builds names from it
     * and before loadCustomerInfo maps the record's group id to an index. The styling gender
     * listener is added only after loadCustomerInfo, so the toggle it selects there does not
     * replace an empty-image style it has just set.
     */
    private void initView() 
    {
        
        // Every change to the last name, typing included, selects the field's whole text.
        lastNameField.textProperty().addListener(new CaretChanger(lastNameField)); 
        ResourceBundle bundle = SharedData.getInstance().getResourceBundle() ;
        // Indices 0..5 stand for ages 10..60. Saving maps index i to i*10+10, and loadCustomerInfo
        // maps age a back to (a-10)/10. Example: age 40 corresponds to index 3.
        List<String> values = Arrays.asList(bundle.getString("Age10"), bundle.getString("Age20"), bundle.getString("Age30"), 
                bundle.getString("Age40"), bundle.getString("Age50"), bundle.getString("Age60"));
        ageChoiceBtn.setItems(FXCollections.observableList(values));
        ageChoiceBtn.getSelectionModel().select(0);
        genderToggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() 
        {

            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) 
            {
                // Clicking the selected toggle again would empty the group. Reselecting the old
                // toggle keeps exactly one gender chosen at all times.
                if(newValue == null)
                {
                    oldValue.setSelected(true);
                }
                else if(genderToggleGroup.getSelectedToggle().equals(maleToggleBtn))
                {
                }
            }
        });

        try
        {
            // Prepends a synthetic "Unassigned" group with id -1 at index 0. If the query throws,
            // the list holds only that entry, so the combo always has a first item to select.
            DBUtils db = new DBUtils();
            ObservableList<GroupInfo> list = db.getGroupInfoList();
            list.add(0, new GroupInfo(-1, SharedData.getInstance().getResourceBundle().getString("Unassigned")));
            groupInfoList = list;
        }
        catch (SQLException ex)
        {
            Logger.getLogger(EditCustomerLayoutController.class.getName()).log(Level.SEVERE, null, ex);
            groupInfoList = FXCollections.observableArrayList(new GroupInfo(-1, SharedData.getInstance().getResourceBundle().getString("Unassigned")));
        }
        

        initGroupComboBtn();
        initSkinTypeComboBtn();
        
        // A new customer starts with no registration date, no delete button and no picture.
        if(currentMode == MODE.ADD)
        {
            regDateContainer.visibleProperty().setValue(false);
            deleteBtn.visibleProperty().setValue(false);
            titleLabel.setText(SharedData.getInstance().getResourceBundle().getString("RegistCustomer"));
            userPicture.setImage(null);
            userPicture.visibleProperty().setValue(false);
        }
        else
        {
            loadCustomerInfo();
        }
        
        // Also keeps a toggle selected, and switches the placeholder between the male and female
        // styles to follow the selection.
        genderToggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() 
        {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) 
            {
                if(newValue == null)
                {
                    oldValue.setSelected(true);
                }
                else if(genderToggleGroup.getSelectedToggle().equals(maleToggleBtn))
                {
                    genderImage.getStyleClass().clear();
                    genderImage.getStyleClass().add("male-image-label");
                    genderImage.applyCss();
                }
                else
                {
                    genderImage.getStyleClass().clear();
                    genderImage.getStyleClass().add("female-image-label");
                    genderImage.applyCss();
                }
            }
        });
        
    }
    
    /**
     * The names are in groupInfoList order, so the index selected here is also the GroupInfo index
     * the save methods read.
     */
    private void initGroupComboBtn()
    {
        groupChoiceBtn.setCellFactory(groupComboCellFactory);
        groupChoiceBtn.setItems(getGroupNameList());
        groupChoiceBtn.getSelectionModel().select(0);
    }
    
    /**
     * Index 0 is Asian and 1 is European. The default comes from the "setting_skin_type" setting,
     * falling back to 0. The selected index is stored on the record as its skin type.
     */
    private void initSkinTypeComboBtn()
    {
        skinTypeComboBtn.setCellFactory(skinTypeComboCellFactory);
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        ObservableList<String> list = FXCollections.observableArrayList();
        list.addAll(rb.getString("Asian"), rb.getString("European"));
        skinTypeComboBtn.setItems(list);
        int skinType = Utils.getSettingIntData("setting_skin_type", 0);
        skinTypeComboBtn.getSelectionModel().select(skinType);
    }

    /**
     * Selects the whole text of its field on every change.
     */
    class CaretChanger implements ChangeListener<String> 
    {
        private TextField tf;

        CaretChanger(TextField tf)
        {
            this.tf = tf;
        }

        @Override
        public void changed(ObservableValue<? extends String> observable,
                String oldValue, String newValue) 
        {
            Log.e(TAG, "new value:"+newValue);
            tf.selectRange(0,newValue.length());
        }
    }
    
    /**
     * A fresh GroupComboBoxCell is made for each cell the combo's list asks for.
     */
    private Callback<ListView<String>, ListCell<String>> groupComboCellFactory = new Callback<ListView<String>, ListCell<String>>()
    {
        @Override
        public ListCell<String> call(ListView<String> param)
        {
            return new GroupComboBoxCell();
        }
        
    };

    /**
     * Loads the item layout from FXML on each non-empty update and shows its container with the
     * group name at a label width of 250. Empty cells drop their graphic so a reused cell shows no
     * stale label. A load failure is only printed, and the cell keeps whatever graphic it had.
     */
    private class GroupComboBoxCell extends ListCell<String>
    {
        @Override
        protected void updateItem(String item, boolean empty)
        {
            super.updateItem(item, empty);
            Log.e(TAG, "updateItem");
            if(item != null && !empty)
            {
                FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/combobox_item2.fxml"));
                try {
                    Parent root = (Parent) loader.load();
                    ComboboxItemController controller = (ComboboxItemController) loader.getController();
                    controller.setLabelText(item);
                    controller.setLabelWidth(250);
                    setGraphic(controller.getItemContainer());
                }
                catch(Exception ex) {
                        ex.printStackTrace();
                }
            }

            else            
            {
                setGraphic(null);
            }

        }
    }

    /**
     * Same cell factory pattern as the group combo, producing SkinTypeComboBoxCell instances.
     */
    private Callback<ListView<String>, ListCell<String>> skinTypeComboCellFactory = new Callback<ListView<String>, ListCell<String>>()
    {
        @Override
        public ListCell<String> call(ListView<String> param)
        {
            return new SkinTypeComboBoxCell();
        }
        
    };

    /**
     * Same per-update FXML load as GroupComboBoxCell, without the log call.
     */
    private class SkinTypeComboBoxCell extends ListCell<String>
    {
        @Override
        protected void updateItem(String item, boolean empty)
        {
            super.updateItem(item, empty);
            if(item != null && !empty)
            {
                FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/combobox_item2.fxml"));
                try {
                    Parent root = (Parent) loader.load();
                    ComboboxItemController controller = (ComboboxItemController) loader.getController();
                    controller.setLabelText(item);
                    controller.setLabelWidth(250);
                    setGraphic(controller.getItemContainer());
                }
                catch(Exception ex) {
                        ex.printStackTrace();
                }
            }

            else            
            {
                setGraphic(null);
            }

        }
    }

    /**
     * Copies the record into the form. Gender 0 means male and any other value female, for both
     * the placeholder style and the toggles. The picture path has three cases: an existing file is
     * shown through loadingPicture, a path to a missing file leaves no picture and the empty
     * style, and no path leaves the gender placeholder.
     */
    private void loadCustomerInfo()
    {
        if(mCurrentCustomerInfo.getGender() == 0)
        {
            genderImage.getStyleClass().clear();
            genderImage.getStyleClass().add("male-image-label");
            genderImage.applyCss();
        }
        else
        {
            genderImage.getStyleClass().clear();
            genderImage.getStyleClass().add("female-image-label");
            genderImage.applyCss();
        }
        
        if(!TextUtils.isEmpty(mCurrentCustomerInfo.getImagePath()))
        {
            File f = new File(mCurrentCustomerInfo.getImagePath());
            if(f.exists())
            {
                // Setting pictureFile to the stored file means updateUserInfo treats it as a
                // picture to keep: if no new temp crop exists, this file is renamed to match the
                // saved name.
                pictureFile = f;
                loadingPicture();
            }            
            else
            {
                userPicture.setImage(null);
                genderImage.getStyleClass().clear();
                genderImage.getStyleClass().add("empty-image-label");
                genderImage.applyCss();
                userPicture.visibleProperty().setValue(false);
            }
        }
        else
        {
            userPicture.setImage(null);
            userPicture.visibleProperty().setValue(false);
        }
        titleLabel.setText(SharedData.getInstance().getResourceBundle().getString("EditCustomerInfo"));
        regDateTitleLabel.setText(SharedData.getInstance().getResourceBundle().getString("CustomerRegDate")+" : ");
        SimpleDateFormat displayformat = new SimpleDateFormat("yyyy-MM-dd");
        // regTime is epoch milliseconds, shown as yyyy-MM-dd in the default time zone.
        Date  date = new Date(mCurrentCustomerInfo.getRegTime());
        regDateLabel.setText(displayformat.format(date));
        firstNameField.setText(mCurrentCustomerInfo.getFirstName());
        lastNameField.setText(mCurrentCustomerInfo.getLastName());
        // Example: a stored age of 30 selects index (30-10)/10 = 2.
        ageChoiceBtn.getSelectionModel().select((mCurrentCustomerInfo.getAge()-10)/10);
        if(mCurrentCustomerInfo.getGender() == 0)
            maleToggleBtn.setSelected(true);
        else
            femaleToggleBtn.setSelected(true);
        emailField.setText(mCurrentCustomerInfo.getEmail());
        memoField.setText(mCurrentCustomerInfo.getMemo());
        // Linear search for the record's group id. If none matches, the selection stays on index
        // 0, "Unassigned", set earlier by initGroupComboBtn.
        int size = groupInfoList.size();
        int groupId = mCurrentCustomerInfo.getGroupId();
        for(int i=0;i<size;i++)
        {
            GroupInfo info = groupInfoList.get(i);
            if(info.getGroupId() == groupId)
            {
                groupChoiceBtn.getSelectionModel().select(i);
                break;
            }
        }
        // The stored skin type is used directly as the combo index.
        skinTypeComboBtn.getSelectionModel().select(mCurrentCustomerInfo.getSkinType());
        
    }
    
    /**
     * Builds the names in groupInfoList order, which is what keeps combo indices and list indices
     * aligned.
     */
    private ObservableList<String> getGroupNameList()
    {
        ObservableList<String> list = FXCollections.observableArrayList();
        for(GroupInfo info : groupInfoList)
        {
            list.add(info.getGroupName());
        }
        return list;
    }
    
    @FXML
    private void closeBtnClicked(ActionEvent event) 
    {
        
    }

    /**
     * File.delete returns false when the file is absent. The result is ignored, so a missing temp
     * image is fine.
     */
    private void deleteTempImage()
    {
        File tempImage = new File(Define.getInstance().getCustomerProfileTempImage());
        tempImage.delete();
    }
    
    /**
     * Opens a modal yes/no confirmation. Only "yes" deletes; "no" just lets the popup close.
     */
    @FXML
    private void deleteBtnClicked(ActionEvent event) 
    {
        try
        {
                FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/yes_no_popup2.fxml"), SharedData.getInstance().getResourceBundle());
                Parent root = (Parent) loader.load();

                final YesNoPopupController controller = (YesNoPopupController) loader.getController();
                controller.setMessage(SharedData.getInstance().getResourceBundle().getString("DeleteProcess"));
                controller.setButton1Text(SharedData.getInstance().getResourceBundle().getString("Delete"));
                controller.setButton2Text(SharedData.getInstance().getResourceBundle().getString("Cancel"));
                controller.setOnYesNoClickListener(new OnYesNoClickListener() {
                    @Override
                    public void onYesClicked() 
                    {
                        try
                        {
                            // The record is deleted by id, then its picture file. The listener is
                            // notified and this window closed only if the database call succeeded.
                            DBUtils db = new DBUtils();
                            List<Integer> list = new ArrayList<Integer>();
                            list.add(mCurrentCustomerInfo.getId());
                            // deleteUserInfo takes a list of ids; here it holds only the current
                            // one. A false result returns before the picture file, the listener or
                            // the window are touched.
                            if (!db.deleteUserInfo(list)) {
                                return;
                            }
                            if(!TextUtils.isEmpty(mCurrentCustomerInfo.getImagePath()))
                            {
                                new File(mCurrentCustomerInfo.getImagePath()).delete();
                            }
                            listener.onRemoved();
                            
                            Stage stage = (Stage)userPicture.getScene().getWindow();
                            stage.close();
                        }
                        catch (SQLException ex)
                        {
                            Logger.getLogger(CustomerListLayoutController.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }

                    @Override
                    public void onNoClicked() {

                    }

                });
                mPopupStage = new Stage();

                mPopupStage.setTitle(Define.getInstance().getDisplayAppName() );
                InputStream stream = null;
                // The popup icon depends on the app mode, and the popup title is the display app
                // name.
                if(SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST){
                    stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_skin-s.png");
                }
                else{
                    stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_wizard.png");
                }
                mPopupStage.getIcons().add(new Image(stream));
                mPopupStage.setScene(new Scene(root));
                mPopupStage.setResizable(false);
                mPopupStage.initModality(Modality.APPLICATION_MODAL);
                mPopupStage.initStyle(StageStyle.DECORATED);
                mPopupStage.show();

                // Centred over the main stage after show(), once the popup's size is known, as in
                // the preview dialogs.
                double xPos = SharedData.getInstance().getStage().getX() + SharedData.getInstance().getStage().getWidth()/2.0 - mPopupStage.getWidth()/2.0;
                double yPos = SharedData.getInstance().getStage().getY() + SharedData.getInstance().getStage().getHeight()/2.0 - mPopupStage.getHeight()/2.0;

                mPopupStage.setX(xPos);
                mPopupStage.setY(yPos);
                // The Image constructor has already read the icon from the stream, so closing it
                // after show() does not affect the displayed icon.
                if(stream != null)
                    stream.close();

        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Both names are required. The email is optional but must pass validation when given. The
     * window closes after save or update whatever the database outcome, since those methods log
     * failures instead of returning them.
     */
    @FXML
    private void okBtnClicked(ActionEvent event) 
    {
        String firstName = firstNameField.getText();
        String lastName = lastNameField.getText();
        if(TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName))
        {
            Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("PleaseInputInfo"));
            return;
        }
        
        String emailStr = emailField.getText();
        if(!TextUtils.isEmpty(emailStr))
        {
            if(!Utils.isValidEmailAddress(emailStr))
            {
                Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("InvalidEmailAddr"));
                return;
            }
        }
        if(currentMode == MODE.ADD)
        {
            saveUserInfo();
        }
        else
        {
            updateUserInfo();
        }
        Stage stage = (Stage)userPicture.getScene().getWindow();
        stage.close();
    }

    /**
     * Builds the display name as "First Last", or just the non-empty part. The picture has three
     * cases: with pictureFile set and a temp crop present, the old stored picture is deleted and
     * the temp file is renamed to a name built from the display name. With no temp crop,
     * pictureFile itself is renamed to that name. With pictureFile null, any stored picture file
     * is deleted and the record gets a null path.
     */
    private void updateUserInfo()
    {
        Log.e(TAG, "update user info");
        String firstName = firstNameField.getText();
        String lastName = lastNameField.getText();
        StringBuilder name = new StringBuilder();
        
        if(!TextUtils.isEmpty(firstName))
        {
            name.append(firstName);
        }

        if(!TextUtils.isEmpty(lastName))
        {
            if(name.length()>0)
                name.append(" ");
            name.append(lastName);
        }


        String picturePath = null;
        if(pictureFile != null)      
        {
            File tempImage = new File(Define.getInstance().getCustomerProfileTempImage());
            if(tempImage.exists())
            {
                if(!TextUtils.isEmpty(mCurrentCustomerInfo.getImagePath()))
                {
                    new File(mCurrentCustomerInfo.getImagePath()).delete();
                }
                
                picturePath = Define.getInstance().getCustomerProfilePath() + Utils.getUserPictureName(name.toString());
                Utils.fileRename(Define.getInstance().getCustomerProfileTempImage(), picturePath);
            }
            else
            {
                picturePath = Define.getInstance().getCustomerProfilePath() + Utils.getUserPictureName(name.toString());
                Utils.fileRename(pictureFile.getAbsolutePath(), picturePath);
            }
            
        }
        else if(!TextUtils.isEmpty(mCurrentCustomerInfo.getImagePath()))
        {
            File f = new File(mCurrentCustomerInfo.getImagePath());
            if(f.exists())
                f.delete();
        }
        
        // Index back to age, e.g. index 2 gives 30.
        int age = ageChoiceBtn.getSelectionModel().getSelectedIndex()*10 + 10;
        // 0 means male and 1 female, matching the check in loadCustomerInfo.
        int gender = maleToggleBtn.selectedProperty().getValue()?0:1;
        String email = emailField.getText();
        String memo = memoField.getText();

        int groupIndex = groupChoiceBtn.getSelectionModel().getSelectedIndex();
        // initGroupComboBtn selects index 0 first, so there is a selection here unless something
        // cleared it.
        GroupInfo groupInfo = groupInfoList.get(groupIndex);
        
        String userDir = null;
        // A name change moves the customer folder: a new folder is made from the new name and the
        // original registration time, the contents are copied over and the old folder is deleted.
        // userDir switches to the new folder only after the copy succeeds, so a failed copy leaves
        // the record pointing at the old one.
        if(!mCurrentCustomerInfo.getName().equals(name.toString()))
        {
            String newDir = Utils.makeUserDir(name.toString(), mCurrentCustomerInfo.getRegTime());
            userDir = mCurrentCustomerInfo.getDirPath();
            try {
                Utils.copyFolder(new File(mCurrentCustomerInfo.getDirPath()), new File(newDir));
                userDir = newDir;
                Utils.deleteDir(new File(mCurrentCustomerInfo.getDirPath()), true);
            } catch (IOException ex) {
                Logger.getLogger(EditCustomerLayoutController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        else
        {
            // With the name unchanged, the folder is kept and recreated if it has gone missing.
            userDir = mCurrentCustomerInfo.getDirPath();
            File dir = new File(userDir);
            if(!dir.exists())
                dir.mkdirs();
        }

        // The id and the registration time come from the existing record; every other value comes
        // from the form.
        CustomerInfo userInfo = new CustomerInfo(mCurrentCustomerInfo.getId(), picturePath, firstName, lastName, name.toString(), 
                age, gender, email, mCurrentCustomerInfo.getRegTime(), memo, 
                0L, 0L, groupInfo.getGroupId(), 
                userDir, 
                skinTypeComboBtn.getSelectionModel().getSelectedIndex());


        try
        {
            DBUtils db = new DBUtils();
            db.updateUserInfo(userInfo);

            // onUpdated is only reached when updateUserInfo did not throw; a SQLException skips it
            // and is logged.
            if(listener != null)
                listener.onUpdated();
        }
        catch (SQLException ex)
        {
            Logger.getLogger(EditCustomerLayoutController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Adds a new customer. Whenever pictureFile is set, the temp crop is renamed into the profile
     * folder under a name built from the display name. The customer folder is made from the name
     * and the current time.
     */
    private void saveUserInfo()
    {
        String firstName = firstNameField.getText();
        String lastName = lastNameField.getText();
        StringBuilder name = new StringBuilder();
        
        if(!TextUtils.isEmpty(firstName))
        {
            name.append(firstName);
        }

        if(!TextUtils.isEmpty(lastName))
        {
            if(name.length()>0)
                name.append(" ");
            name.append(lastName);
        }


        String picturePath = null;
        if(pictureFile != null)      
        {
            picturePath = Define.getInstance().getCustomerProfilePath() + Utils.getUserPictureName(name.toString());
            Utils.fileRename(Define.getInstance().getCustomerProfileTempImage(), picturePath);
        }
        
        int age = ageChoiceBtn.getSelectionModel().getSelectedIndex()*10 + 10;
        int gender = maleToggleBtn.selectedProperty().getValue()?0:1;
        String email = emailField.getText();
        String memo = memoField.getText();

        int groupIndex = groupChoiceBtn.getSelectionModel().getSelectedIndex();
        GroupInfo groupInfo = groupInfoList.get(groupIndex);
        
        String userDir = null;
        // The folder time here and the registration time passed to addCustomerInfo come from
        // separate clock reads.
        userDir = Utils.makeUserDir(name.toString(), System.currentTimeMillis());
        CustomerInfo userInfo = new CustomerInfo(picturePath, firstName, lastName, name.toString(), 
                age, gender, email, memo, 
                0L, 0L, groupInfo.getGroupId(), 
                userDir, 
                skinTypeComboBtn.getSelectionModel().getSelectedIndex());

        try
        {
            DBUtils db = new DBUtils();
            db.addCustomerInfo(userInfo, System.currentTimeMillis());
            // The new record is read back by the latest id and becomes SharedData's current
            // customer.
            int addedId = db.getLastestUserId();
            Log.e(TAG, "addedId:"+addedId);
            CustomerInfo info = db.getCustomerInfo(addedId);
            Log.e(TAG, "info getName:"+info.getName());
            SharedData.getInstance().setCurrentCustomerInfo(info);
        }
        catch (SQLException ex)
        {
            ex.printStackTrace();
        }
        
        // onAdded fires even when the database calls threw, because the catch above only prints
        // the exception.
        if(listener != null)
            listener.onAdded();
    }    
    
    
    /**
     * Closes without saving. A temp crop stays on disk until the next form's initialize deletes
     * it.
     */
    @FXML
    private void cancelBtnClicked(ActionEvent event) 
    {
        Stage stage = (Stage)userPicture.getScene().getWindow();
        stage.close();
    }
    /**
     * The mode and record are stored right away. initView runs later on the FX application thread
     * through runLater, after initialize has already wired the name filters.
     */
    public void setMode(MODE mode, CustomerInfo info) 
    {
        currentMode = mode;
        mCurrentCustomerInfo = info;
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                initView();
            }
        });
        
    }

    public void setOnUpdateListener(OnUpdateListener listener) 
    {
        this.listener = listener;
    }
    
    /**
     * Asks the group combo for a new layout pass.
     */
    public void refreshLayout() {
        groupChoiceBtn.requestLayout();
    }
}
