/*
 * Shows a customer's original diagnosis image beside a sample image picked from a grid of
 * categories and indices. Nothing is set up until setDiagnosisBundle runs after FXML loading: it
 * stores the bundle and calls initView, which loads the original, fills the choice box with one
 * entry per grid cell and selects the first. The choice box selection drives the sample. Its
 * listener splits the flat index into category and index and loads that image, while the left and
 * right handlers only move the two counters and reselect. Load errors are printed and leave the
 * previous image in place.
 */
package ui.controller;

import database.SkinDiagnosisInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import ui.AramLite;
import ui.BuildOptions;
import ui.SharedData;
import ui.bundles.DiagnosisBundle;

public class CompareDialog implements Initializable {

    private final String TAG = getClass().getName();

    private Stage mProgressStage;
    private VBox imagePane;
    private Label labelView;
    private StackPane poreView;
    private ReadOnlyDoubleWrapper avgCountWork;
    private ReadOnlyDoubleWrapper customerCountWork;
    private ImageView labelImageView;
    private ResourceBundle mResouceBundle = null;

    private DiagnosisBundle mDiagnosisBundle = null;

    @FXML
    private ImageView compareOriginal;

    /**
     * Current grid position, kept in step with the choice box selection through the flat index
     * category * getCompareMaxIndex() + index.
     */
    private int mCategoryIndex = 0; 
    private int mImageIndex = 0;

    @FXML
    private ImageView compareSample;

    @FXML
    private ImageView compareToLeft;
    @FXML
    private ImageView compareToRight;

    @FXML
    private Label modeTitle;

    @FXML
    private String age_ten;
    
    @FXML
    private String age_twenty;
    
    @FXML
    private String age_thirty;
    
    @FXML
    private String age_fourty;
    
    @FXML
    private String age_fifty;
    
    @FXML
    private String age_sixty;

    @FXML
    private ChoiceBox<String> sampleChoiceBtn;

    @FXML
    private Label sampleColorFilter;

    @FXML
    private Label customerColorFilter;

    @FXML
    private Label colorFilterLabel;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // FXML loading calls this before any bundle is set, so view setup waits for
        // setDiagnosisBundle.
        mResouceBundle = rb;
    }

    private void initView() {
        // Prefixes the FXML-supplied title, so each further setDiagnosisBundle call adds the mode
        // name again.
        modeTitle.setText( getDiagnosisBundle().getDiagnosisModeName() + " " + modeTitle.getText() );

        showOrgImage();
        sampleChoiceBtn.getItems().clear();

        // Flat choice index maps to (category, index) in the compare sample grid
        sampleChoiceBtn.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>(){
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newIndex) {
                // With getCompareMaxIndex() of 6, flat index 8 gives category 8 / 6 = 1 and image
                // 8 % 6 = 2.
                mCategoryIndex = newIndex.intValue() / getDiagnosisBundle().getCompareMaxIndex();
                mImageIndex = newIndex.intValue() % getDiagnosisBundle().getCompareMaxIndex();
                showCompareImage(mCategoryIndex, mImageIndex);
              }
        });

        FXCollections.observableArrayList(
            new String[]{""}
        );

        // Filling the list category by category puts each entry at category * getCompareMaxIndex()
        // + index, the position the listener decodes.
        for ( int category = 0; category < getDiagnosisBundle().getCompareMaxCategory(); category++ ){
            for ( int index=0; index < getDiagnosisBundle().getCompareMaxIndex(); index++ ){
                String compareName = getDiagnosisBundle().getCompareName( category,index );
                sampleChoiceBtn.getItems().add(compareName);
            }
        }
        sampleChoiceBtn.getSelectionModel().select(0);
        // Loads the sample directly as well, so it shows even when select(0) leaves the index
        // unchanged and the listener does not fire.
        showCompareImage(mCategoryIndex, mImageIndex);
    }

    /**
     * Entry point after FXML loading: the bundle must be set here before any click handler runs,
     * since they all read it.
     */
    public void setDiagnosisBundle(DiagnosisBundle db){

        mDiagnosisBundle = db;
        initView();
    }

    public DiagnosisBundle getDiagnosisBundle(){

        return mDiagnosisBundle;
    }

    private void showOrgImage(){

        FileInputStream fis = null;
        try {
            fis = new FileInputStream( getCurrentOrgFile() );
            Image image = new Image(fis);
            compareOriginal.setImage(image);
        } catch (Exception ex1) {
            ex1.printStackTrace();
        } finally {
            // fis is still null when opening failed, so only a stream that was opened gets closed.
            if (fis != null) {
                try{
                    fis.close();
                } catch (IOException ex) {
                    Logger.getLogger(CompareDialog.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * With CRM on main menu 1, the path is the customer directory plus the per-mode image path,
     * joined by the file separator. An unmatched mode returns null, and the resulting exception in
     * showOrgImage is caught there.
     */
    private File getCurrentOrgFile(){

        // Without CRM, or in CRM outside the customer menu, the bundle's own file name is used.
        if ( ! BuildOptions.USE_CRM ){
            return new File ( getDiagnosisBundle().getOrgFileName() );
        } else {
            // Only the customer menu builds the path from the current customer's directory and the
            // stored diagnosis info.
            if ( SharedData.getInstance().getCurrentMainMenu() == SharedData.MENU_CUSTOMER ){

                SkinDiagnosisInfo info = SharedData.getInstance().getCurrentSkinDiagInfo();

                if ( getDiagnosisBundle().getMode() == "MODE_SKIN_ACNE" ){

                    return new File ( SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator + info.getAcneImagePath() );
                } else if ( getDiagnosisBundle().getMode() == "MODE_SKIN_PORE" ){

                    return new File ( SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator + info.getPoreImagePath() );
                }else if ( getDiagnosisBundle().getMode() == "MODE_SKIN_MELANIN" ){

                    return new File ( SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator + info.getMelaninImagePath() );
                }else if ( getDiagnosisBundle().getMode() == "MODE_SKIN_HEMOGLOBIN" ){

                    return new File ( SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator + info.getHemoglobinImagePath() );
                }else if ( getDiagnosisBundle().getMode() == "MODE_SKIN_WRINKLE" ){

                    return new File ( SharedData.getInstance().getCurrentCustomerInfo().getDirPath() + File.separator + info.getWrinkleImagePath() );
                } else {

                    return null;
                }
            } else {

                return new File ( getDiagnosisBundle().getOrgFileName() );
            }
        }
    }

    /**
     * Receives the category and image counters; the file name comes from the bundle for that grid
     * cell.
     */
    private void showCompareImage( int genderIndex, int ageIndex){

        InputStream is = null;

        try {
            String fileName = getDiagnosisBundle().getCompareImage(genderIndex, ageIndex);
            getDiagnosisBundle().getCompareName(genderIndex, ageIndex);
            is = AramLite.class.getResourceAsStream(fileName);
            Image image = new Image(is);
            compareSample.setImage(image);
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex){
                    Logger.getLogger(CompareDialog.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    @FXML
    private void onLeftClick(MouseEvent event) {

        // Steps back and wraps across categories: with 2 categories of 6 images, (0,0) becomes
        // (1,5), flat index 11, the last entry.
        mImageIndex--;
        if ( mImageIndex < 0){
            mImageIndex = getDiagnosisBundle().getCompareMaxIndex() - 1;
            mCategoryIndex --;
            if ( mCategoryIndex < 0 ){
                mCategoryIndex = getDiagnosisBundle().getCompareMaxCategory() - 1;
            }
        }
        // Selecting the flat index fires the listener, which recomputes the same counters and
        // loads the image.
        sampleChoiceBtn.getSelectionModel().select(mCategoryIndex * getDiagnosisBundle().getCompareMaxIndex() + mImageIndex);
    }
    
    @FXML
    private void onRightClick(MouseEvent event) {
        mImageIndex++;
        // Steps forward and wraps: with 2 categories of 6 images, (1,5) becomes (0,0), flat index
        // 0.
        if ( mImageIndex >= getDiagnosisBundle().getCompareMaxIndex() ){
            mImageIndex = 0;
            mCategoryIndex++;
            if ( mCategoryIndex >= getDiagnosisBundle().getCompareMaxCategory() ){
                mCategoryIndex = 0;
            }
        }
        sampleChoiceBtn.getSelectionModel().select(mCategoryIndex * getDiagnosisBundle().getCompareMaxIndex() + mImageIndex);
    }

}
