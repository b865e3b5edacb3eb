/*
 * Backs the skin diagnosis summary screen. On load it reads the measured values held in
 * SharedData, fills the labels, draws ring gauges and a five-axis radar chart on canvases, and
 * starts a timeline that pulses the warning icons; an icon is made visible only for an item whose
 * level is 2 or below. Clicking an item opens a context menu whose entry closes the sub stage and
 * the recommendation popup, then hands the item's mode index to the move-screen listener. Saving
 * or emailing first asks for an .htm path, then redraws the radar chart offscreen into a fixed
 * capture file, then feeds templates, cover placeholders and one page per measured item to
 * HtmlGenerator. The cover reads that capture file back, so the capture must come before the
 * export. Throughout, a zero result value means "not measured" and hides or skips the matching
 * item.
 */
package ui.controller;

import com.sun.javafx.tk.Toolkit;

import database.SkinDiagnosisInfo;

import html.HtmlDiagInfo;
import html.HtmlGenerator;
import html.HtmlSkinCoverInfo;
import html.HtmlUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.VPos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcType;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import ui.AramLite;
import ui.Define;
import ui.ResultUtil;
import ui.SharedData;
import ui.algorithm.SkinDefineData;

import util.Log;
import util.SerialUtil;
import util.TextUtils;
import util.Utils;

public class SkinResultLayoutController implements Initializable {
	private static final String TAG = SkinResultLayoutController.class.getSimpleName();
	/**
	 * Both theme URLs are resolved once per controller instance; only one of them is applied, to
	 * the recommendation popup's scene, depending on the current diagnosis type.
	 */
	private String skinThemeUrl = AramLite.class.getResource("fxml/css/skin1.css").toExternalForm();
	private String hairThemeUrl = AramLite.class.getResource("fxml/css/hair.css").toExternalForm();
    @FXML
    private Label dateLabel;
    @FXML
    private Canvas sebumProgress;
    @FXML
    private Label sebumDescription;
    @FXML
    private Canvas polygonResult;
    @FXML
    private Label sebumTResult;
    @FXML
    private Label sebumUResult;
    @FXML
    private Label sebumUResult1;
    @FXML
    private Label sebumUResult11;
    @FXML
    private Label sebumUResult111;
    @FXML
    private Label skinType;
    @FXML
    private Label userDescription;
    @FXML
    private  Label melaninWarining;
    @FXML
    private  Label wrinkleWarining;
    
    /**
     * Current opacity of the warning icons, shared with the timeoutWorker handler, which moves it
     * by 0.1 between 0 and 1 on each frame.
     */
    private Double opacity = 1D;
    /**
     * Direction of the opacity pulse: true while fading out, flipped when the opacity reaches 0 or
     * 1.
     */
    private boolean isOpacityMinus = true;
    
    @FXML 
    private HBox melaninContainer;
    @FXML 
    private HBox wrinkleContainer;
    
    /**
     * Replaced on every item click by makeContextMenu and also published to SharedData, where the
     * menu item's action looks it up to hide it.
     */
    private ContextMenu contextMenu;
    /**
     * Ordinal of the Define.SkinModeIndex value for the item last clicked, or -1 once a
     * recommendation popup has been set up; read later by the move-screen action and by
     * launchRecommendProductView, so it has to be set before either of them runs.
     */
    private int currentModeIndex;
    @FXML
    private AnchorPane graphContainer;
    @FXML
    private Button emailBtn;
    @FXML
    private Button saveHtml;
    @FXML
    private Label colorFilterLabel;
    @FXML
    private Label sensitivityLabel;
    @FXML
    private Label sensitivityResult;
    @FXML
    private Canvas sensitivityProgress;
    @FXML
    private Label sensitivityDescription;
    @FXML
    private Label hydrationWarining;
    @FXML
    private Label elasticityWarining;
    @FXML
    private HBox elasticityContainer;
    @FXML
    private StackPane hydrationContainer;
    @FXML
    private Canvas acneProgress;
    @FXML
    private Label acneLabel;
    @FXML
    private Label acneResult;
    @FXML
    private Label acneDescription;
    @FXML
    private HBox poreContainer;
    @FXML
    private Label poreWarning;
    @FXML
    private Label acneColon;
    @FXML
    private Label uZoneColon;
    @FXML
    private Label tZoneColon;
    @FXML
    private Label skinTypeColon;
    @FXML
    private Label sensitivityColon;
    @FXML
    private HBox sensitivityContainer;
    @FXML
    private VBox topContainer;
    /**
     * Receives the mode index when the user picks the move entry in the context menu; it may stay
     * null, in which case that last step is skipped.
     */
    private OnMoveScreenListener mMoveScreenListener;
	private static final int MARGIN = 5;
    /**
     * Padding in pixels kept between the radar chart and the canvas edge; the export drawing
     * subtracts it twice from the radius, the on-screen drawing once.
     */
    private static final int TEXT_MARGIN = 10;
    
    /**
     * Same steps as saveHtml without returning the file: the radar chart is captured before the
     * export because the cover page reads the capture file back.
     */
    private void onPrintAction(ActionEvent event) {
        File saveFile = showFileChooser();
        if (saveFile == null) {
            return;
        }
        captureResultGraph();
        exportHtmlFile(saveFile.getAbsolutePath());
    }

    /**
     * The page count is one per measured item plus one for the cover. For example, with hydration,
     * sebum (both zones) and pore measured it is 3 + 1 = 4.
     */
    private void exportHtmlFile(String filePath) {
        // The four template strings are read from the HTML folder on every export and passed to
        // HtmlGenerator unchanged, together with the page total, so edits to the template files
        // take effect on the next save.
        String styleStr = Utils.readFileAsString(Define.HTML_FOLDER + "skin_style.txt");
        String coverStr = Utils.readFileAsString(Define.HTML_FOLDER + "skin_cover.txt");
        String detailPageStr = Utils.readFileAsString(Define.HTML_FOLDER + "detail_page.txt");
        String imageListPageStr = Utils.readFileAsString(Define.HTML_FOLDER + "image_list_page.txt");
        HtmlGenerator gen = new HtmlGenerator(filePath, styleStr, coverStr, detailPageStr, imageListPageStr, this.getSkinTotalPageSize() + 1);
        // The cover is built first, then the per-item pages, and saveFile is called only after
        // both builders have added their content.
        buildCoverPage(gen);
        buildSkinDiagPage(gen);
        gen.saveFile();
    }

	/**
	 * The document folder is created if it is missing, so it can serve as the initial directory.
	 * The suggested name is the current customer's name, or "Guest" when no customer is loaded,
	 * with the ".htm" extension.
	 * Returns null on cancel.
	 */
	private File showFileChooser() {
		FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Save Html");
        // The document directory comes from Define; creating it here means the initial directory
        // exists when the dialog opens, unless mkdirs fails.
        File dir = new File(Define.getInstance().getDocumentDirPath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        fileChooser.setInitialDirectory(dir);
        if (SharedData.getInstance().getCurrentCustomerInfo() == null) {
        	fileChooser.setInitialFileName("Guest.htm");
        } else {
        	fileChooser.setInitialFileName(SharedData.getInstance().getCurrentCustomerInfo().getName() + ".htm");
        }
        // A single .htm filter is registered, matching the suggested file name.
        FileChooser.ExtensionFilter extFilterImage = new FileChooser.ExtensionFilter("Html File", "*.htm");
        fileChooser.getExtensionFilters().addAll(extFilterImage);
        // The primary stage from SharedData owns the dialog, which blocks until the user saves or
        // cancels.
        Stage stage = SharedData.getInstance().getStage();
		return fileChooser.showSaveDialog(stage);
	}
    
    @FXML
    private void emailBtnAction(ActionEvent event) {
        // The report is written first; cancelling the file dialog ends the action before any mail
        // client or folder window is opened.
        final File saveFile = saveHtml();
        if (saveFile == null) {
            return;
        }
    	if(Desktop.isDesktopSupported() && saveFile != null)
        {
            Desktop desktop = Desktop.getDesktop();
            if (desktop.isSupported(Desktop.Action.MAIL))
            {
                Log.e(TAG, "mail action support");
                
                // Off the FX thread: on GTK desktops Desktop.mail on the FX thread never returns.
                new Thread(() -> {
                try
                {
                    // The recipient is filled in only when a customer is loaded and has a
                    // non-empty email; for a guest session the mail composer opens with no
                    // address.
                    String emailAddress = null;
                    if (SharedData.getInstance().getCurrentCustomerInfo() != null && !SharedData.getInstance().getCurrentCustomerInfo().getEmail().isEmpty()) {
                        emailAddress = SharedData.getInstance().getCurrentCustomerInfo().getEmail();
                    }
                    if (emailAddress != null) {
                        desktop.mail( new URI( String.format( "mailto:%s", emailAddress ) ) );
                    } else {
                        desktop.mail();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                }).start();
                
            } else {
                Log.e(TAG, "mail action not support");
            }
        }
    	try {
    		// Opens the folder that holds the saved report through cmd.exe and explorer. The
    		// folder is the absolute path cut at its last separator, so C:\docs\Guest.htm gives
    		// C:\docs. This runs whether or not mail is supported, and it runs alongside the mail
    		// thread, since exec does not wait for the window.
    		String command = String.format("cmd.exe /c explorer \"%s\"", saveFile.getAbsolutePath().substring(0, saveFile.getAbsolutePath().lastIndexOf(File.separator)));
			Runtime.getRuntime().exec(command);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }
    
    @FXML
    private void onSaveHtml(ActionEvent event) {
        // Writes the report and, when the platform supports it, opens the saved file with the
        // desktop's default handler for .htm files.
        File saveFile = saveHtml();
    	if (saveFile == null) {
            return;
        }
        if(Desktop.isDesktopSupported())
        {
            Desktop desktop = Desktop.getDesktop();
            // When OPEN is unsupported the file is still saved, but nothing is opened and no
            // message is shown.
            if (desktop.isSupported(Desktop.Action.OPEN)) {
                // Off the FX thread: on GTK desktops Desktop.open on the FX thread never returns.
                new Thread(() -> {
                try {
                    desktop.open(saveFile);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                }).start();
            }
        }
    }
    
	/**
	 * Shared by the save and email buttons. Returns the written file, or null when the user
	 * cancels; in that case nothing is captured or written.
	 */
	private File saveHtml() {
		File saveFile = showFileChooser();
		if (saveFile == null) {
		    return null;
		}
		captureResultGraph();
		exportHtmlFile(saveFile.getAbsolutePath());
		return saveFile;
	}
    
    @FXML
    private void onShowRecommend(ActionEvent event) {
    	// Clearing the index makes launchRecommendProductView take its default branch, which ranks
    	// the five radar items with getSolutionType instead of using a fixed product image.
    	currentModeIndex = -1;
    	launchRecommendProductView();
    }
    
    @FXML
    private void elasticityMenuClicked(MouseEvent event) {
    	// Only the primary button opens the menu; every item click handler below repeats this
    	// check.
    	if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        // Outside the diagnosis menu the move entry is always offered; inside it, the entry
        // appears only when the saved diagnosis-mode setting names this item, as isContainDiagMenu
        // decides.
        if (SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS) {
    		makeContextMenu(true, "Elasticity");
    	} else {
            makeContextMenu(isContainDiagMenu("Elasticity"), "Elasticity");
    	}
        // The index is stored after the menu is built; the menu action reads it only when the
        // entry is chosen, so it sees this value.
        currentModeIndex = Define.SkinModeIndex.ELASTICITY.ordinal();
        // The menu is owned by the sub stage and placed at the mouse's screen position.
        contextMenu.show(SharedData.getInstance().getSubStage(), event.getScreenX(), event.getScreenY());
    }
    
    public void setOnMoveScreenListener(OnMoveScreenListener listener) {
    	mMoveScreenListener = listener;
    }

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // initView fills the labels and canvases first. refreshWariningIcon then makes the
        // qualifying icons visible, and the timeline afterwards only changes their opacity.
        initView();
        refreshWariningIcon();
        if (timeoutWorker != null) {
        	timeoutWorker.stop();
        	// A cycle count of -1 is Animation.INDEFINITE, so the pulse repeats until stopped.
        	// Calling stop before play restarts it from its first frame. The timeline is also
        	// stored in SharedData so code outside this controller can reach it.
        	timeoutWorker.setCycleCount(-1);
        	timeoutWorker.play();
        	SharedData.getInstance().setResultTimeLine(timeoutWorker);
        }
    }
    
    private void makeContextMenu(boolean isAddMoveDiag, String modeName) {
        // A fresh menu is made on every click. Registering it in SharedData lets the runLater
        // action below hide it, and replaces whatever menu was registered there before.
        contextMenu = new ContextMenu();
        SharedData.getInstance().setContextMenu(contextMenu);
        ResourceBundle res = SharedData.getInstance().getResourceBundle();
        
        // When isAddMoveDiag is false the menu gets no items at all.
        if (isAddMoveDiag) {
            MenuItem moveDiagnosisScreen = new MenuItem(res.getString("MoveDiagnosisScreen"));
            moveDiagnosisScreen.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            // Runs later on the FX thread in this order: hide the menu, close and
                            // forget the sub stage, close and forget the recommendation popup,
                            // then notify the listener. The listener gets currentModeIndex as it
                            // stands at that moment.
                            SharedData.getInstance().getContextMenu().hide();
                            // 1. close diagnostic screen
                            if (null != SharedData.getInstance().getSubStage()) {
                                SharedData.getInstance().getSubStage().close();
                            }
                            // Cleared even when it was already null, so any later code that reads
                            // getSubStage sees none.
                            SharedData.getInstance().setSubStage(null);
                            // 2. close a recommended product view
                            if ( null != SharedData.getInstance().getRecommendController() ) {
                                // The popup's controller closes its own stage; its SharedData
                                // reference is then dropped, so this step is skipped the next
                                // time.
                                SharedData.getInstance().getRecommendController().closeStage();
                                SharedData.getInstance().setRecommendedProductController(null);
                            }
                            // 3. move to current menu screen
                            if ( mMoveScreenListener != null )
                                mMoveScreenListener.onMoveScreen( currentModeIndex );
                        }
                    });
                }
            });
            contextMenu.getItems().add(moveDiagnosisScreen);
        }
    }
    
    private void launchRecommendProductView() {
        // Posted to the FX thread so that the FXML load, the stage creation and show all run
        // there.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/recommended_product_layout.fxml"), 
                        SharedData.getInstance().getResourceBundle());
                    // Loading with the shared resource bundle lets the popup's FXML resolve its
                    // resource keys in the current language. A load failure lands in the
                    // IOException handler, and no popup appears.
                    final Parent root = (Parent)loader.load();
                    final RecommendedProductLayoutController controller = (RecommendedProductLayoutController)loader.getController();
                    final Stage popupStage = new Stage();
                    // Registered before the popup is shown so that the context-menu action can
                    // find and close it.
                    SharedData.getInstance().setRecommendedProductController(controller);
                    popupStage.setTitle(Define.getInstance().getDisplayAppName());
                    InputStream stream = null;
                    // The window icon depends on the app mode: one image for SOLUTIONIST, another
                    // for any other mode.
                    if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
                        stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_skin-s.png");
                    } else {
                        stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_wizard.png");
                    }
                    popupStage.getIcons().clear();
                    popupStage.getIcons().add(new Image(stream));
                    // The stream is closed only after the Image has been built from it.
                    if (stream != null) {
                        stream.close();
                    }
                    Scene scene = new Scene(root);
                    // The popup takes the skin stylesheet for skin diagnoses and the hair
                    // stylesheet for any other type.
                    if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
                        scene.getStylesheets().add(skinThemeUrl);
                    } else {
                        scene.getStylesheets().add(hairThemeUrl);
                    }
                    popupStage.setScene(scene);                
                    // Application modal, so the other windows of the app take no input until the
                    // popup closes. The size of 656 by 518 is also set as the minimum, so the user
                    // can only enlarge the popup.
                    popupStage.initModality(Modality.APPLICATION_MODAL);
                    popupStage.initStyle(StageStyle.DECORATED);
                    popupStage.setWidth(656);
                    popupStage.setHeight(518);
                    popupStage.setMinHeight(518);
                    popupStage.setMinWidth(656);
                    popupStage.show();
                    // Sebum, acne and hemoglobin items show a fixed product image from
                    // getRecommendFilePath. Any other index, including the -1 set by
                    // onShowRecommend, passes the table result of getSolutionType.
                    if ( currentModeIndex == Define.SkinModeIndex.ACNE.ordinal() || 
                            currentModeIndex == Define.SkinModeIndex.SEBUM.ordinal() ||
                            currentModeIndex == Define.SkinModeIndex.HEMOGLOBIN.ordinal() ) {
                        
                        controller.loadImage( getRecommendFilePath() );
                        
                    }  else {
                        
                        controller.loadImage( getSolutionType() );
                        
                    }
                    // Reset so that a later launch without a fresh item click falls back to the
                    // solution table.
                    currentModeIndex = -1;
                    // show a window at center
                    double xPos = (SharedData.getInstance().getSubStage().getX() + 
                                   SharedData.getInstance().getSubStage().getWidth() / 2.) - 
                                   popupStage.getWidth() / 2.f;
                    double yPos = (SharedData.getInstance().getSubStage().getY() +
                                   SharedData.getInstance().getSubStage().getHeight() / 2.) -
                                   popupStage.getHeight() / 2.f;
                    // Centers the popup on the sub stage. For example, with the sub stage at x =
                    // 100 and 800 wide, its center is 500, so the 656-wide popup goes to x = 500 -
                    // 328 = 172; y is found the same way from the heights.
                    popupStage.setX( xPos );
                    popupStage.setY( yPos );
                    popupStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
                        @Override
                        public void handle(WindowEvent event) {
                            // On close the popup controller releases its image, and a garbage
                            // collection is requested so that memory can be reclaimed promptly.
                            controller.resetImage();
                            System.gc();
                        }
                    });
                    
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Sorts the list in place and returns the same list. Higher result values come first, and
     * equal values are ordered by ascending mode index, so for two items both at 40, hydration (0)
     * comes before melanin (3).
     */
    public ArrayList<ResultInfo> sortResult(ArrayList<ResultInfo> list)  
    {  
        list.sort(new Comparator<ResultInfo>() {
            @Override
            public int compare(ResultInfo o1, ResultInfo o2) {
                if(o1.getResultValue() > o2.getResultValue()) {
                    return -1; 
                } else if(o1.getResultValue() == o2.getResultValue()) {
                    if(o1.getModeIndex() > o2.getModeIndex())
                        return 1; 
                    else if(o1.getModeIndex() == o2.getModeIndex())
                        return 0; 
                    else
                        return -1; 
                } else {
                    return 1; 
                }
            }
        });
        return list;
    } 

    /**
     * Pairs a radar item index (0 to 4, as set in getSolutionType) with the score used to rank it.
     */
    private class ResultInfo {

        private int modeIndex;
        private int resultValue;

        public ResultInfo(int index, int value) {
            modeIndex = index;
            resultValue = value;
        }

        public int getModeIndex() {
            return modeIndex;
        }

        public int getResultValue() {
            return resultValue;
        }
    }

    /**
     * Implemented by the screen that hosts this controller; onMoveScreen receives a
     * Define.SkinModeIndex ordinal.
     */
    public interface OnMoveScreenListener {
        public void onMoveScreen( int modeIndex );
    }
    
    /**
     * Picks a recommendation number from the two highest-ranked of the five items: the top item
     * selects the column and the runner-up the row. The diagonal is never read, because the two
     * items always differ. The order matters, since the table is not fully symmetric: [1][2] is 3
     * but [2][1] is 2.
     */
    private int getSolutionType() {
        int[][] solutionTable = {
            {0, 3, 2, 1, 4},
            {3, 0, 3, 3, 4},
            {2, 2, 0, 2, 4},
            {1, 3, 2, 0, 4},
            {4, 4, 2, 4, 0},
        };
        int HYDRATION_INDEX = 0;
        int ELASTICITY_INDEX = 1;
        int PORE_INDEX = 2;
        int MELANIN_INDEX = 3;
        int WRINKLE_INDEX = 4;
        
        ArrayList<ResultInfo> resultList = new ArrayList<>(); 
        int hydrationValue = 0;
        int elasticityValue = 0;
        if (SharedData.getInstance().getHydrationResultValue() != 0) {
            // Hydration is inverted as 100 minus the value. A zero (unmeasured) hydration stays 0
            // rather than becoming 100, so it cannot top the ranking.
            hydrationValue = 100 - (int)SharedData.getInstance().getHydrationResultValue();
        }
        if (SharedData.getInstance().getElasticityResultValue() != 0) {
            // Elasticity is scaled by an age factor and by 0.85, capped at 100 and then inverted.
            // At age 20 the factor is (170 - 40) / 100 = 1.3, so a raw 80 gives 80 × 1.3 × 0.85 =
            // 88.4, which is cast to 88, and the score is 100 - 88 = 12. The cap keeps the score
            // from going negative.
            int elasticity = (int)(SharedData.getInstance().getElasticityResultValue() * ((170d - SharedData.getInstance().getAgeValue() * 2) / 100) * 0.85);
            elasticityValue = 100 - Math.min(elasticity, 100);
        }
        resultList.add(new ResultInfo(HYDRATION_INDEX, hydrationValue));
        resultList.add(new ResultInfo(ELASTICITY_INDEX, elasticityValue));
        // Pore, melanin and wrinkle values enter the ranking as stored, unlike hydration and
        // elasticity.
        resultList.add(new ResultInfo(PORE_INDEX, SharedData.getInstance().getPoreResultValue()));
        resultList.add(new ResultInfo(MELANIN_INDEX, SharedData.getInstance().getMelaninResultValue()));
        resultList.add(new ResultInfo(WRINKLE_INDEX, SharedData.getInstance().getWrinkleResultValue()));
        
        // Worked example: hydration 70, elasticity 54, pore 40, melanin 60 and wrinkle 20. Sorted,
        // hydration (index 0) leads and melanin (3) is second, so the result is
        // solutionTable[3][0] = 1.
        resultList = sortResult(resultList);
        int columIndex = resultList.get(0).getModeIndex();
        int rowIndex = resultList.get(1).getModeIndex();
        Log.e("TAG", "first:" + resultList.get(0).getModeIndex() + " ,value:" + resultList.get(0).getResultValue());
        Log.e("TAG", "second:" + resultList.get(1).getModeIndex() + " ,value:" + resultList.get(1).getResultValue());
        
        return solutionTable[rowIndex][columIndex];
    }
    
    /**
     * Fills every label and canvas from the current SharedData values. Each draw call reads
     * SharedData itself, so their order only matters for the sub-vendor layout change at the end.
     */
    private void initView() {
        drawAcneProgress();
        drawSebumProgress();
        drawSensitivityProgress();
        drawUserInfo();
        drawCurrentTime();
        drawAcneResult();
        drawAcneDescription();
        drawSebumDescription(getSebumDescriptionResultText());
        drawSensitivityResultText();
        drawSensitivityDescription();
        refreshSebumResult();
        drawPolygonResult();
        String subVendor = SerialUtil.getSubVendor();
        // For the sub-vendor string China the sensitivity block is removed from the top container,
        // and the top container and the graph are moved by 30 and -50 pixels to take up the space.
        if ( subVendor.equals( "China" ) ) {
            topContainer.getChildren().remove(sensitivityContainer);
            topContainer.translateYProperty().setValue(30);
            graphContainer.translateYProperty().setValue(-50);
        }
        
    }
    
    /**
     * Maps an age stored as a decade (10 to 60) to its resource text; any other value, such as 35
     * or 0, keeps the Age10 text.
     */
    private String getAgeString() {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        int age = SharedData.getInstance().getAgeValue();
        String ageStr = rb.getString("Age10");
        
        switch(age) {
            case 10:
                ageStr = rb.getString("Age10");
                break;
            case 20:
                ageStr = rb.getString("Age20");
                break;
            case 30:
                ageStr = rb.getString("Age30");
                break;
            case 40:
                ageStr = rb.getString("Age40");
                break;
            case 50:
                ageStr = rb.getString("Age50");
                break;
            case 60:
                ageStr = rb.getString("Age60");
                break;
        }
        return ageStr;
    }
    
    private void drawUserInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(getAgeString());
        sb.append(" / ");
        // Any gender string other than gender_male is shown as female.
        if (SharedData.getInstance().getUserGender().equals("gender_male")) {
            sb.append(SharedData.getInstance().getResourceBundle().getString("GenderMale"));
        } else {
            sb.append(SharedData.getInstance().getResourceBundle().getString("GenderFemale"));
        }
        
        userDescription.textProperty().setValue(sb.toString());
    }
    
    private void drawCurrentTime() {
        // Shows the stored diagnosis date when a diagnosis record is loaded, and today otherwise,
        // both formatted as yyyy-MM-dd.
        dateLabel.textProperty().setValue(getCurrentSkinDiagTime("yyyy-MM-dd"));
    }
    
    private void drawAcneResult() {
        int acneValue = SharedData.getInstance().getAcneResultValue();
        // A zero acne value means the item was not measured: the colon and the result label are
        // hidden and the text is left as the layout set it.
        if (acneValue == 0) {
            acneColon.visibleProperty().setValue(false);
            acneResult.visibleProperty().setValue(false);
            return;
        }
        acneResult.setText(getAcneResultText());
    }
    
    private void drawSensitivityResultText() {
        int sensitivityValue = SharedData.getInstance().getHemoglobinResultValue();
        // Sensitivity here is the hemoglobin result; a zero value hides its colon and result label
        // in the same way as acne.
        if (sensitivityValue == 0) {
            sensitivityColon.visibleProperty().setValue(false);
            sensitivityResult.visibleProperty().setValue(false);
            return;
        }
        
        sensitivityResult.setText(getSensitivityResult());
    }
    
    private void drawAcneDescription() {
        acneDescription.setText(getAcneDescriptionStr());
    }
    
    /**
     * A zero or negative value gives the default description. Otherwise the value becomes a level
     * through the thresholds of the current skin type, and the description for MODE_SKIN_ACNE at
     * that level is looked up, with -1 for the two trailing arguments.
     */
    private String getAcneDescriptionStr() {
        int result = SharedData.getInstance().getAcneResultValue();
        if (SharedData.getInstance().getAcneResultValue() <= 0) {
            return SharedData.getInstance().getResourceBundle().getString("AcneResultDefault");
        } else {
            SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
            int level = skinData.getAcneLevel(result);
            ResultUtil resultUtil = new ResultUtil();
            return resultUtil.getLevelDescriptionString("MODE_SKIN_ACNE", level, -1, -1);
        }
    }
    
    private void drawSensitivityDescription() {
        sensitivityDescription.setText(getSensitivityDescription());
    }
    
    /**
     * Same pattern as the acne description, using the hemoglobin thresholds and the
     * MODE_SKIN_HEMOGLOBIN description.
     */
    private String getSensitivityDescription() {
        int result = SharedData.getInstance().getHemoglobinResultValue();
        if (SharedData.getInstance().getHemoglobinResultValue() <= 0) {
            return SharedData.getInstance().getResourceBundle().getString("HemoglobinResultDefault");
        } else {
            SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
            int level = skinData.getHemoglobinLevel(result);
            ResultUtil resultUtil = new ResultUtil();
            return resultUtil.getLevelDescriptionString("MODE_SKIN_HEMOGLOBIN", level, -1, -1);
        }
    }
    
    /**
     * Levels 1-2, 3 and 4-5 share three summary texts; a level outside 1 to 5 leaves the builder
     * empty and returns an empty string. The double is truncated before the level lookup, so 45.9
     * is rated as 45.
     */
    private String getHydSummaryDescriptionResultText() {
        Double result = SharedData.getInstance().getHydrationResultValue();
        if (SharedData.getInstance().getHydrationResultValue() == 0) {
            return SharedData.getInstance().getResourceBundle().getString("SummaryMoistureDescription");
        }

        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
        int level = skinData.getHydrationLevel(result.intValue());
        StringBuilder sb = new StringBuilder();
        switch (level) {
            case 1:
            case 2:
                sb.append(SharedData.getInstance().getResourceBundle().getString("HydrationResult1"));
                break;
            case 3:
                sb.append(SharedData.getInstance().getResourceBundle().getString("HydrationResult2"));
                break;
            case 4:
            case 5:
                sb.append(SharedData.getInstance().getResourceBundle().getString("HydrationResult3"));
                break;
        }
        return sb.toString();
    }
    
    private String getElaSummaryDescriptionResultText() {
        Double result = SharedData.getInstance().getHydrationResultValue();
        if (SharedData.getInstance().getHydrationResultValue() == 0) {
            return "";
        }

        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
        StringBuilder sb = new StringBuilder();
        
    	int elasticityValue = (int)(result.intValue() * ((170d - SharedData.getInstance().getAgeValue() * 2) / 100) * 0.85);
        int elasticityLevel = skinData.getSkinLevel("MODE_SKIN_ELASTICITY", elasticityValue);
        switch (elasticityLevel) {
            case 1:
            case 2:
            	sb.append(SharedData.getInstance().getResourceBundle().getString("ElasticityResult1"));
                break;
            case 3:
                sb.append(SharedData.getInstance().getResourceBundle().getString("ElasticityResult2"));
                break;
            case 4:
            case 5:
                sb.append(SharedData.getInstance().getResourceBundle().getString("ElasticityResult3"));
                break;
        }
        return sb.toString();
    }
    
    private String getAcneProgressTitle() {
        return SharedData.getInstance().getResourceBundle().getString("Trouble");
    }
    
    private String getSensitivityProgressTitle() {
        return SharedData.getInstance().getResourceBundle().getString("Hemoglobin");
    }
    
    /**
     * Returns None for zero; otherwise the level name of the acne level, which the cover's trouble
     * result label also uses.
     */
    private String getAcneResultText() {
        int acneValue = SharedData.getInstance().getAcneResultValue();
        if (acneValue == 0) {
            return SharedData.getInstance().getResourceBundle().getString("None");
        } else {
            SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
            int level = skinData.getAcneLevel(acneValue);
            ResultUtil resultUtil = new ResultUtil();
            return resultUtil.getLevelString(level);
        }
    }
    
    private String getSensitivityResult() {
        int sensitivityValue = SharedData.getInstance().getHemoglobinResultValue();
        if (sensitivityValue == 0) {
            return SharedData.getInstance().getResourceBundle().getString("None");
        } else {
            SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
            int level = skinData.getHemoglobinLevel(sensitivityValue);
            ResultUtil resultUtil = new ResultUtil();
            return resultUtil.getLevelString(level);
        }
    }
    
    /**
     * Levels 1-2 read as dry, 3 as the middle text and 4-5 as moist; a level outside 1 to 5
     * reaches the final return null.
     */
    private String getHydrationResultText() {
        Double hydrationValue = SharedData.getInstance().getHydrationResultValue();
        if (hydrationValue == 0) {
            return SharedData.getInstance().getResourceBundle().getString("None");
        }
        
        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
        int hydrationLevel = skinData.getHydrationLevel(hydrationValue.intValue());
        switch (hydrationLevel) {
            case 1:
            case 2:
                return SharedData.getInstance().getResourceBundle().getString("HydrationDry");
            case 3:
                return SharedData.getInstance().getResourceBundle().getString("HydrationLevel1");
            case 4:
            case 5:
                return SharedData.getInstance().getResourceBundle().getString("HydrationMoist");
        }
        return null;
    }
    
    private String getElasticityResultText() {
        Double hydrationValue = SharedData.getInstance().getHydrationResultValue();
        double elasticityValue = hydrationValue * ((170d - SharedData.getInstance().getAgeValue() * 2) / 100) * 0.85;
        if (hydrationValue == 0) {
            return SharedData.getInstance().getResourceBundle().getString("None");
        }
        
        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
        int elasticityLevel = skinData.getSkinLevel("MODE_SKIN_ELASTICITY", (int)elasticityValue);
        switch (elasticityLevel) {
            case 1:
            case 2:
                return SharedData.getInstance().getResourceBundle().getString("ElasticityLow");
            case 3:
                return SharedData.getInstance().getResourceBundle().getString("ElasticityLevel1");
            case 4:
            case 5:
                return SharedData.getInstance().getResourceBundle().getString("ElasticityHigh");
        }
        return null;
    }
    
    private String getSebumProgressTitle() {
        return SharedData.getInstance().getResourceBundle().getString("Sebum");
    }
    
    /**
     * A zone with a zero value has its colon and value hidden and gets the None text. The
     * skin-type row is hidden when either zone is zero, but its text is still set from
     * getSkinTypeText, which then returns None.
     */
    private void refreshSebumResult() {
        int tValue = SharedData.getInstance().getSebumTResultValue();
        int uValue = SharedData.getInstance().getSebumUResultValue();
        
        if (tValue == 0) {
            tZoneColon.visibleProperty().setValue(false);
            sebumTResult.visibleProperty().setValue(false);
            sebumTResult.setText(SharedData.getInstance().getResourceBundle().getString("None"));
        } else {
            sebumTResult.setText(String.valueOf(tValue));
        }
        
        if (uValue == 0) {
            uZoneColon.visibleProperty().setValue(false);
            sebumUResult.visibleProperty().setValue(false);
            sebumUResult.setText(SharedData.getInstance().getResourceBundle().getString("None"));
        } else {
            sebumUResult.setText(String.valueOf(uValue));
        }
        
        if (tValue == 0 || uValue == 0) {
            skinTypeColon.visibleProperty().setValue(false);
            skinType.visibleProperty().setValue(false);
        }
        skinType.setText(getSkinTypeText());
    }
    
    /**
     * Classifies skin type from the sum and the absolute difference of the two zones. T 10 and U
     * 15 give sum 25 and difference 5, so Dry. T 80 and U 10 give sum 90 and difference 70, so
     * Combination. T 40 and U 20 give sum 60, which is in neither range, so Combination. Sums over
     * 200 are also Combination.
     */
    private String getSkinTypeText() {
        int tValue = SharedData.getInstance().getSebumTResultValue();
        int uValue = SharedData.getInstance().getSebumUResultValue();
        // Either zone at zero means not measured, and no type is given.
        if (tValue == 0 || uValue == 0) {
            return SharedData.getInstance().getResourceBundle().getString("None");
        }
        int sum = SharedData.getInstance().getSebumUResultValue() + SharedData.getInstance().getSebumTResultValue();
        int min = Math.abs(SharedData.getInstance().getSebumTResultValue() - SharedData.getInstance().getSebumUResultValue());
        if ((sum <= 30) && (sum >= 0)) {
            if (min <= 50) {
                return SharedData.getInstance().getResourceBundle().getString("Dry");
            } else {
                return SharedData.getInstance().getResourceBundle().getString("Combination");
            }
        } else if ((sum >= 70) && (sum <= 200)) {
            if (min <= 50) {
                return SharedData.getInstance().getResourceBundle().getString("Oily");
            } else {
                return SharedData.getInstance().getResourceBundle().getString("Combination");
            }
        }
        return SharedData.getInstance().getResourceBundle().getString("Combination");
    }
    
    /**
     * Uses the same ranges as getSkinTypeText, but returns the summary text only when the sum is
     * 0. With one zone at zero it still classifies: T 20 and U 0 give sum 20 and difference 20, so
     * the dry description.
     */
    private String getSebumDescriptionResultText() {
        int tValue = SharedData.getInstance().getSebumTResultValue();
        int uValue = SharedData.getInstance().getSebumUResultValue();
        int sum = tValue + uValue;
        int min = Math.abs(tValue - uValue);
        if ( sum == 0 )
            return SharedData.getInstance().getResourceBundle().getString("SummarySebumDescription");

        if ((sum <= 30) && (sum >= 0)) {
            if (min <= 50) {
                return SharedData.getInstance().getResourceBundle().getString("SebumDryDescription");
            } else {
                return SharedData.getInstance().getResourceBundle().getString("SebumCombinationDescription");
            }
        } else if ((sum >= 70) && (sum <= 200)) {
            if (min <= 50) {
                return SharedData.getInstance().getResourceBundle().getString("SebumOilyDescription");
            } else {
                return SharedData.getInstance().getResourceBundle().getString("SebumCombinationDescription");
            }
        }
        return SharedData.getInstance().getResourceBundle().getString("SebumCombinationDescription");
    }
    
    /**
     * Draws a grey ring, a white inner disc and an arc whose share of the full circle is the acne
     * value taken as a percentage, with the title in the middle.
     */
    private void drawAcneProgress() {
        double containerWidth = acneProgress.getWidth();
        double containerHeight = acneProgress.getHeight();
        
        GraphicsContext graphic2D = acneProgress.getGraphicsContext2D();
        graphic2D.setFill(Color.web("#eeeeee"));
        graphic2D.fillOval(4, 4, containerWidth - 8, containerHeight - 8);
        
        graphic2D.setFill(Color.WHITE);
        graphic2D.fillOval(9, 9, containerWidth - 18, containerHeight - 18);
        
        double value = SharedData.getInstance().getAcneResultValue();
        
        // convert the trouble value to an arc in circle coordinate
        double length = value * 0.01 * 360;
        // JavaFX measures arc angles counterclockwise from 3 o'clock, so a start of 90 - length
        // with an extent of length makes the arc end at 12 o'clock and fill clockwise from there.
        // For value 25: length is 90 and start is 360 - 90 + 90 = 360, the same as 0, so the arc
        // covers the quarter from 12 to 3 o'clock.
        double startAngle = 360 - length + 90.f;
        
        // draw trouble
        graphic2D.setStroke(Color.web("#9B8C73"));
        graphic2D.setLineWidth(5);
        // The arc is inset by 6 on each side, between the grey ring (inset 4) and the white disc
        // (inset 9), so the 5-pixel stroke sits over the grey band.
        graphic2D.strokeArc(6, 6, containerWidth - 12, containerHeight - 12, startAngle, length, ArcType.OPEN); 
        
        // draw a progress title
        graphic2D.setFill(Color.BLACK);
        graphic2D.setTextAlign(TextAlignment.CENTER);
        graphic2D.setTextBaseline(VPos.CENTER);
        graphic2D.setFont(new Font("Malgun Gothic", 14));
        graphic2D.fillText(getAcneProgressTitle(), containerWidth / 2.0f, containerHeight / 2.0f);
    }
    
    /**
     * Same drawing as drawAcneProgress, driven by the hemoglobin value.
     */
    private void drawSensitivityProgress() {
        double containerWidth = sensitivityProgress.getWidth();
        double containerHeight = sensitivityProgress.getHeight();
        
        GraphicsContext graphic2D = sensitivityProgress.getGraphicsContext2D();
        graphic2D.setFill(Color.web("#eeeeee"));
        graphic2D.fillOval(4, 4, containerWidth - 8, containerHeight - 8);
        
        graphic2D.setFill(Color.WHITE);
        graphic2D.fillOval(9, 9, containerWidth - 18, containerHeight - 18);
        
        double value = SharedData.getInstance().getHemoglobinResultValue();
        
        // convert the sensitivity value to an arc in circle coordinate
        double length = value * 0.01 * 360;
        double startAngle = 360 - length + 90.f;
        
        // draw sensitivity
        graphic2D.setStroke(Color.web("#9B8C73"));
        graphic2D.setLineWidth(5);
        graphic2D.strokeArc(6, 6, containerWidth - 12, containerHeight - 12, startAngle, length, ArcType.OPEN); 
        
        // draw a progress title
        graphic2D.setFill(Color.BLACK);
        graphic2D.setTextAlign(TextAlignment.CENTER);
        graphic2D.setTextBaseline(VPos.CENTER);
        graphic2D.setFont(new Font("Malgun Gothic", 14));
        graphic2D.fillText(getSensitivityProgressTitle(), containerWidth / 2.0f, containerHeight / 2.0f);
    }
    
    /**
     * Draws two arcs on one gauge: the U zone on the outer track and the T zone on an inner track
     * in a translucent shade of the same color, over a grey base ring.
     */
    private void drawSebumProgress() {
        double containerWidth = sebumProgress.getWidth();
        double containerHeight = sebumProgress.getHeight();
        
        GraphicsContext graphic2D = sebumProgress.getGraphicsContext2D();
        graphic2D.setFill(Color.web("#eeeeee"));
        graphic2D.fillOval(4, 4, containerWidth - 8, containerHeight - 8);
        
        graphic2D.setFill(Color.WHITE);
        graphic2D.fillOval(9, 9, containerWidth - 18, containerHeight - 18);
        
        // draw base line
        graphic2D.setLineWidth(5);
        graphic2D.setStroke(Color.web("#eeeeee"));
        // The base ring at inset 12 marks the full circle of the inner track, so the unfilled part
        // of the T-zone arc stays visible.
        graphic2D.strokeOval(12, 12, containerWidth - 24, containerHeight - 24);
        
        // draw uZone progress
        int value = SharedData.getInstance().getSebumUResultValue();
        
        // convert to sebum value in circle coordinate
        double length = value * 0.01 * 360;
        // Angles work as in drawAcneProgress: a U value of 50 gives length 180 and start 270, a
        // half circle running clockwise from 12 o'clock to 6 o'clock.
        double startAngle = 360 - length + 90.f;
        
        graphic2D.setStroke(Color.web("#b6a07b"));
        graphic2D.setLineWidth(5);
        graphic2D.strokeArc(6, 6, containerWidth - 12, containerHeight - 12, startAngle, length, ArcType.OPEN);
        
        // draw tZone progress
        value = SharedData.getInstance().getSebumTResultValue();
        
        // convert to sebum value in circle coordinate
        length = value * 0.01 * 360;
        startAngle = 360 - length + 90.f;
        
        // The trailing 80 in the hex color sets about half opacity, which sets the T-zone arc
        // apart from the U-zone arc.
        graphic2D.setStroke(Color.web("#b6a07b80"));
        graphic2D.setLineWidth(5);
        graphic2D.strokeArc(13, 13, containerWidth - 26, containerHeight - 26, startAngle, length, ArcType.OPEN);
        
        // draw a progress title
        graphic2D.setFill(Color.BLACK);
        graphic2D.setTextAlign(TextAlignment.CENTER);
        graphic2D.setTextBaseline(VPos.CENTER);
        graphic2D.setFont(new Font("Malgun Gothic", 14));
        graphic2D.fillText(getSebumProgressTitle(), sebumProgress.getWidth() / 2.0f, sebumProgress.getHeight() / 2.0f);
    }
    
    /**
     * Turns on the warning label of each radar item whose level for the current skin type is 2 or
     * below. Items with a zero value are skipped. Nothing is hidden here, so icons that are not
     * switched on keep the visibility the layout gives them. The hydration double is truncated to
     * an int before the level lookup.
     */
    private void refreshWariningIcon() {
        int level =0;
        int poreValue = SharedData.getInstance().getPoreResultValue();
        int melaninValue = SharedData.getInstance().getMelaninResultValue();
        int wrinkleValue = SharedData.getInstance().getWrinkleResultValue();
        int hydrationValue = (int)SharedData.getInstance().getHydrationResultValue();
        double elasticityValue = SharedData.getInstance().getElasticityResultValue();
        
        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
        
        if (poreValue > 0) {
            level = skinData.getPoreLevel(poreValue);
            if (level <= 2) {
                poreWarning.visibleProperty().setValue(true);
            }
        } 
        
        if (melaninValue > 0) {
            level = skinData.getMelaninLevel(melaninValue);
            if (level <= 2) {
                melaninWarining.visibleProperty().setValue(true);
            }
        } 
        
        if (wrinkleValue > 0) {
            level = skinData.getWrinkleLevel(wrinkleValue);
            if (level <= 2) {
                wrinkleWarining.visibleProperty().setValue(true);
            }
        }
        
        if (hydrationValue > 0) {
            level = skinData.getHydrationLevel(hydrationValue);
            if (level <= 2) {
                hydrationWarining.visibleProperty().setValue(true);
            }
        }
        
        if (elasticityValue > 0) {
        	Log.e(TAG, "elasticityValue:" + elasticityValue);
        	int elasticity = (int)(elasticityValue * ((170d - SharedData.getInstance().getAgeValue() * 2) / 100) * 0.85);
        	Log.e(TAG, "elasticity:" + elasticity);
            level = skinData.getHydrationLevel(elasticity);
            Log.e(TAG, "level:" + level);
            if (level <= 2) {
                elasticityWarining.visibleProperty().setValue(true);
            }
        }
    }
    
    /**
     * Font size for the text styles set in the drawing methods; the item titles use their own
     * 12-point font.
     */
    private int mTextSize = 20;
    /**
     * Draws the radar chart for export onto any graphics context of the given size;
     * captureResultGraph calls it on an offscreen 580 by 400 canvas. Its radius keeps twice
     * TEXT_MARGIN from the edge, and it places the item titles with their warning icons next to
     * the outer vertices.
     */
    private void drawPolygonResult(GraphicsContext graphic2D, double width, double height) {
        final int margin = TEXT_MARGIN;
        
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        
        // The five values are built as in getSolutionType: hydration and elasticity are inverted
        // and the others are used as stored, so a value of 100 reaches the outer ring.
        int hydrationValue = 0;
        int elasticityValue = 0;

        if (SharedData.getInstance().getHydrationResultValue() != 0) {
            hydrationValue = 100 - (int) SharedData.getInstance().getHydrationResultValue();
        }
        
        if (SharedData.getInstance().getElasticityResultValue() != 0) {
        	int elasticity = (int) (SharedData.getInstance().getElasticityResultValue() * ((170d - SharedData.getInstance().getAgeValue() * 2) / 100) * 0.85);
            elasticityValue = 100 - Math.min(elasticity, 100);
        }
        int[] mDatas = new int[]{
            hydrationValue, 
            SharedData.getInstance().getPoreResultValue(),
            SharedData.getInstance().getMelaninResultValue(),
            SharedData.getInstance().getWrinkleResultValue(),
            elasticityValue
        };
        // Titles line up by index with mDatas. Index 0 sits on the top axis, followed clockwise by
        // pore, melanin, wrinkle and elasticity.
        String[] mTitles = new String[]{
            rb.getString("Hydration"),
            rb.getString("Pore"),
            rb.getString("Melanin"),
            rb.getString("Wrinkle"),
            rb.getString("Elasticity")
        };
        
        // The same two arrays are refilled for each ring and then for the value polygon, so each
        // fillPolygon uses whatever the loop just before it wrote.
        double[] xPos = new double[mDatas.length];
        double[] yPos = new double[mDatas.length];
        
        if (mDatas == null || mDatas.length <= 0) {
            return;
        }
        
        final double min = Math.min(width, height);
        
        // draw boundary
        graphic2D.setLineWidth(1);
        double degree;
        // For the 580 by 400 capture, min is 400 and r = 200 - 2 × 10 = 180 pixels.
        double r = min / 2f - margin * 2;
        double cx = width / 2f;
        double cy = height / 2f;
        double nr;
        
        // mDatas always has five entries, so the final branch below is the one that draws.
        double count = mDatas.length;
        
        if (count == 1) {
            drawCircle(graphic2D, cx, cy, r);
            
            // draw line
            graphic2D.setLineWidth(1);
            graphic2D.setStroke(Color.rgb(193, 189, 183));
            graphic2D.strokeLine(cy, cy, cx, cy -  r);
            
            // draw value
            graphic2D.setFill(Color.YELLOW);
            double x = (float) (cx + r / 100f * mDatas[0] * Math.cos(Math.toRadians(-90)));
            double y = (float) (cy + r / 100f * mDatas[0] * Math.sin(Math.toRadians(-90)));
            graphic2D.fillOval(x-1, y-1, 3, 3);
            
            // text style
            graphic2D.setLineWidth(1);
            graphic2D.setFont(new Font(mTextSize));
            graphic2D.setTextAlign(TextAlignment.CENTER);
            graphic2D.setStroke(Color.GREEN);
            String title = mTitles[0];
            if (Utils.isTextEmpty(title)) {
                title = mTitles[0];
            }
        } else if (count == 2) {
            drawCircle(graphic2D, cx, cy, r);
            
            // draw line
            graphic2D.setLineWidth(1);
            graphic2D.setStroke(Color.rgb(193, 189, 183));
            graphic2D.strokeLine(cx, cy - r, cx, cy + r);
            
            graphic2D.setFill(Color.valueOf("#ff9900"));
            // draw top point
            double x = (float) (cx + r / 100f * mDatas[0] * Math.cos(Math.toRadians(-90)));
            double y = (float) (cy + r / 100f * mDatas[0] * Math.sin(Math.toRadians(-90)));
            graphic2D.fillOval(x-1, y-1, 3, 3);
            // draw bottom point
            x = (float) (cx + r / 100f * mDatas[1] * Math.cos(Math.toRadians(90)));
            y = (float) (cy + r / 100f * mDatas[1] * Math.sin(Math.toRadians(90)));
            graphic2D.fillOval(x-1, y-1, 3, 3);
            
            // text style
            graphic2D.setLineWidth(1);
            graphic2D.setFont(new Font(mTextSize));
            graphic2D.setTextAlign(TextAlignment.CENTER);
            graphic2D.setStroke(Color.GREEN);
            
        } else {
            
            // angle between axes
            degree = 360 / count;
            // shift the center down for an odd number of axes
            if (count % 2 != 0) {
                // With five axes the top vertex lies a full r above the center, while the two
                // lowest vertices lie only about 0.81 r below it, so the shift moves the figure
                // down toward the middle of the canvas.
                cy = cy + 25;
            }
            // draw outer ring
            nr = r;
            xPos[0] = cx;
            yPos[0] = cy - nr;
            graphic2D.setFill(Color.valueOf("#cccccc"));
            // Vertices start at -90 degrees, straight up, and step by 360 / 5 = 72 degrees; on a
            // canvas whose y grows downward this goes clockwise.
            for (int loop = 0; loop < count; loop++) {
                double x = (float) (cx + nr * Math.cos(Math.toRadians((degree * loop) - 90)));
                double y = (float) (cy + nr * Math.sin(Math.toRadians((degree * loop) - 90)));
                xPos[loop] = x;
                yPos[loop] = y;
            }
            graphic2D.fillPolygon(xPos, yPos, xPos.length);
            
            // draw 2/3 ring
            graphic2D.setFill(Color.valueOf("#e0e0e0"));
            // Rings are filled from largest to smallest, so each lighter inner pentagon paints
            // over the one before it, leaving three bands at 1, 2/3 and 1/3 of r.
            nr = ((r / 3) * 2);
            xPos[0] = cx;
            yPos[0] = cy - nr;
            for (int loop = 0; loop < count; loop++) {
                double x = (float) (cx + nr * Math.cos(Math.toRadians((degree * loop) - 90)));
                double y = (float) (cy + nr * Math.sin(Math.toRadians((degree * loop) - 90)));
                xPos[loop] = x;
                yPos[loop] = y;
            }
            graphic2D.fillPolygon(xPos, yPos, xPos.length);
            
            
            // draw 1/3 ring
            graphic2D.setFill(Color.valueOf("#ffffff"));
            nr = r / 3;
            xPos[0] = cx;
            yPos[0] = cy - nr;
            for (int loop = 0; loop < count; loop++) {
                double x = (float) (cx + nr * Math.cos(Math.toRadians((degree * loop) - 90)));
                double y = (float) (cy + nr * Math.sin(Math.toRadians((degree * loop) - 90)));
                xPos[loop] = x;
                yPos[loop] = y;
            }
            graphic2D.fillPolygon(xPos, yPos, xPos.length);
            
            // draw line
            graphic2D.setLineWidth(1);
            graphic2D.setStroke(Color.valueOf("#f2f2f280"));
            // Spokes are drawn after the rings so that they stay visible over the fills.
            for (int loop = 0; loop < count; loop++) {
                double x = (float) (cx + r * Math.cos(Math.toRadians((degree * loop) - 90)));
                double y = (float) (cy + r * Math.sin(Math.toRadians((degree * loop) - 90)));
                graphic2D.strokeLine(cx, cy, x, y);
            }
            
            // draw value
            graphic2D.setFill(Color.valueOf("#b6a07b"));
            // A value v lands at distance r × v / 100 along its axis. With r = 180 a value of 50
            // is 90 pixels out; 0 sits on the center and 100 on the outer ring, and larger values
            // fall outside it.
            for (int loop = 0; loop < count; loop++) {
                double x = (float) (cx + r / 100f * mDatas[loop] * Math.cos(Math.toRadians((degree * loop) - 90)));
                double y = (float) (cy + r / 100f * mDatas[loop] * Math.sin(Math.toRadians((degree * loop) - 90)));
                if (loop == 0) {
                    xPos[0] = x;
                    yPos[0] = y;
                } else {
                    xPos[loop] = x;
                    yPos[loop] = y;
                }
                graphic2D.fillOval(x-4, y-4, 8, 8);
            }
            // draw value polygon
            graphic2D.setFill(Color.valueOf("#b6a07b66"));
            // The arrays now hold the value points, so the outline and the translucent fill (alpha
            // 66 hex) both trace the score polygon. The outline uses the last stroke color set,
            // the spoke color.
            graphic2D.strokePolygon(xPos, yPos, xPos.length);
            graphic2D.fillPolygon(xPos, yPos, xPos.length);
            
            // draw title
            graphic2D.setLineWidth(1);
            graphic2D.setFont(new Font(mTextSize));
            graphic2D.setTextAlign(TextAlignment.CENTER);
            graphic2D.setStroke(Color.GREEN);
            
            // Titles are anchored at the outer-ring vertices and then shifted per axis below.
            nr = r;
            
            for (int loop = 0; loop < count; loop++) {
                double x = (float) (cx + nr * Math.cos(Math.toRadians((degree * loop) - 90)));
                double y = (float) (cy + nr * Math.sin(Math.toRadians( (degree * loop) - 90)));
                
                String title = mTitles[loop];
                javafx.scene.text.Text titleText = new javafx.scene.text.Text(title);
                titleText.setFont(new Font("Malgun Gothic", 12));
                // The width comes from a Text node's layout bounds and the height from the
                // toolkit's font metrics, both for the same 12-point font as the text drawn at the
                // end of the loop, so the offsets match the drawn text.
                float w = (float) titleText.getLayoutBounds().getWidth();
                float h = Toolkit.getToolkit().getFontLoader().getFontMetrics(new Font("Malgun Gothic", 12)).getLineHeight();
                
                // Placement per axis: the top title is centered and raised 5 pixels, with its icon
                // to the left. The two right-hand titles start 5 pixels right of the vertex, the
                // lower one dropped by a line. The two left-hand titles end about 5 pixels left of
                // the vertex, the lower one also dropped by a line. Icons follow the text on the
                // right side and precede it on the left.
                if (loop == 0) {
                    y = y - 5;
                    x = x - w / 2f;
                    // Each icon is drawn only when isVisibleWarningIcon finds that item at level 2
                    // or below, and a new image is loaded for every icon drawn.
                    if (isVisibleWarningIcon("MODE_SKIN_HYDRATION")) {
                        graphic2D.drawImage(getWarningImage(), x - 16, y - (h) + 4);
                    }
                } else if (loop == 1) {
                    x = x + 5;
                    if (isVisibleWarningIcon("MODE_SKIN_PORE")) {
                        graphic2D.drawImage(getWarningImage(), x + w + 2, y - h + 4);
                    }
                } else if (loop == 2) {
                    x = x + 5;
                    y = y + h;
                    if (isVisibleWarningIcon("MODE_SKIN_MELANIN")) {
                        graphic2D.drawImage(getWarningImage(), x + w + 2, y - h + 4);
                    }
                } else if (loop == 3) {
                    x = x - w - 5;
                    y = y + h;
                    if (isVisibleWarningIcon("MODE_SKIN_WRINKLE")) {
                        graphic2D.drawImage(getWarningImage(), x - 16, y - h + 4);
                    }
                } else if (loop == 4) {
                    x = x - w - 4 ;
                    if (isVisibleWarningIcon("MODE_SKIN_ELASTICITY")) {
                        graphic2D.drawImage(getWarningImage(), x - 15, y - (h)  + 4);
                    }
                }
                
                // Text is drawn left-aligned at the adjusted x, which is why the top title was
                // moved left by half its width to appear centered.
                graphic2D.setFill(Color.valueOf("#999999"));
                graphic2D.setTextAlign(TextAlignment.LEFT);
                graphic2D.setFont(new Font("Malgun Gothic", 12));
                graphic2D.fillText(title, x, y);
                Log.e( TAG, "string:" + title + " ,width:" + w);
                
            }
            
        }
    }
    
    /**
     * Draws the radar chart onto the on-screen canvas at that canvas's own size. It follows the
     * export version's geometry but keeps a single TEXT_MARGIN, so r is larger: on a 240 by 240
     * canvas, r = 120 - 10 = 110.
     */
    private void drawPolygonResult() {
        GraphicsContext graphic2D = polygonResult.getGraphicsContext2D();
        double width = polygonResult.getWidth();
        double height = polygonResult.getHeight();
        
        final int margin = TEXT_MARGIN;
        
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        
        int hydrationValue = 0;
        int elasticityValue = 0;

        if (SharedData.getInstance().getHydrationResultValue() != 0) {
            hydrationValue = 100 - (int) SharedData.getInstance().getHydrationResultValue();
        }
        
        if (SharedData.getInstance().getElasticityResultValue() != 0) {
        	int elasticity = (int) (SharedData.getInstance().getElasticityResultValue() * ((170d - SharedData.getInstance().getAgeValue() * 2) / 100) * 0.85);
            elasticityValue = 100 - Math.min(elasticity, 100);
        }
        int[] mDatas = new int[]{
            hydrationValue, 
            SharedData.getInstance().getPoreResultValue(),
            SharedData.getInstance().getMelaninResultValue(),
            SharedData.getInstance().getWrinkleResultValue(),
            elasticityValue
        };
        String[] mTitles = new String[]{
            rb.getString("Hydration"),
            rb.getString("Pore"),
            rb.getString("Melanin"),
            rb.getString("Wrinkle"),
            rb.getString("Elasticity")
        };
        
        double[] xPos = new double[mDatas.length];
        double[] yPos = new double[mDatas.length];
        
        if (mDatas == null || mDatas.length <= 0) {
            return;
        }
        
        final double min = Math.min(width, height);
        
        // draw boundary
        graphic2D.setLineWidth(1);
        double degree;
        double r = min / 2f - margin;
        double cx = width / 2f;
        double cy = height / 2f ;
        double nr;
        
        double count = mDatas.length;
        
        if (count == 1) {
            drawCircle(graphic2D, cx, cy, r);
            
            // draw line
            graphic2D.setLineWidth(1);
            graphic2D.setStroke(Color.rgb(193, 189, 183));
            graphic2D.strokeLine(cy, cy, cx, cy -  r);
            
            // draw value
            graphic2D.setFill(Color.YELLOW);
            double x = (float) (cx + r / 100f * mDatas[0] * Math.cos(Math.toRadians(-90)));
            double y = (float) (cy + r / 100f * mDatas[0] * Math.sin(Math.toRadians(-90)));
            graphic2D.fillOval(x-1, y-1, 3, 3);
            
            // text style
            graphic2D.setLineWidth(1);
            graphic2D.setFont(new Font(mTextSize));
            graphic2D.setTextAlign(TextAlignment.CENTER);
            graphic2D.setStroke(Color.GREEN);
            String title = mTitles[0];
            if (Utils.isTextEmpty(title)) {
                title = mTitles[0];
            }
        } else if (count == 2) {
            drawCircle(graphic2D, cx, cy, r);
            
            // draw line
            graphic2D.setLineWidth(1);
            graphic2D.setStroke(Color.rgb(193, 189, 183));
            graphic2D.strokeLine(cx, cy - r, cx, cy + r);
            
            graphic2D.setFill(Color.valueOf("#b6a07b"));
            // draw top point
            double x = (float) (cx + r / 100f * mDatas[0] * Math.cos(Math.toRadians(-90)));
            double y = (float) (cy + r / 100f * mDatas[0] * Math.sin(Math.toRadians(-90)));
            graphic2D.fillOval(x-1, y-1, 3, 3);
            // draw bottom point
            x = (float) (cx + r / 100f * mDatas[1] * Math.cos(Math.toRadians(90)));
            y = (float) (cy + r / 100f * mDatas[1] * Math.sin(Math.toRadians(90)));
            graphic2D.fillOval(x-1, y-1, 3, 3);
            
            // text style
            graphic2D.setLineWidth(1);
            graphic2D.setFont(new Font(mTextSize));
            graphic2D.setTextAlign(TextAlignment.CENTER);
            graphic2D.setStroke(Color.GREEN);
            
        } else {
            
            // angle between axes
            degree = 360 / count;
            // shift the center down for an odd number of axes
            if (count % 2 != 0) {
                cy = cy + 25;
            }
            // draw outer ring
            
            nr = r;
            xPos[0] = cx;
            yPos[0] = cy - nr;
            graphic2D.setFill(Color.valueOf("#cccccc"));
            for (int loop = 0; loop < count; loop++) {
                double x = (float) (cx + nr * Math.cos(Math.toRadians((degree * loop) - 90)));
                double y = (float) (cy + nr * Math.sin(Math.toRadians((degree * loop) - 90)));
                xPos[loop] = x;
                yPos[loop] = y;
            }
            graphic2D.fillPolygon(xPos, yPos, xPos.length);
            
            // draw 2/3 ring
            graphic2D.setFill(Color.valueOf("#e0e0e0"));
            nr = ((r / 3) * 2);
            xPos[0] = cx;
            yPos[0] = cy - nr;
            for (int loop = 0; loop < count; loop++) {
                double x = (float) (cx + nr * Math.cos(Math.toRadians((degree * loop) - 90)));
                double y = (float) (cy + nr * Math.sin(Math.toRadians((degree * loop) - 90)));
                xPos[loop] = x;
                yPos[loop] = y;
            }
            graphic2D.fillPolygon(xPos, yPos, xPos.length);
            
            
            // draw 1/3 ring
            graphic2D.setFill(Color.valueOf("#ffffff"));
            nr = r / 3;
            xPos[0] = cx;
            yPos[0] = cy - nr;
            for (int loop = 0; loop < count; loop++) {
                double x = (float) (cx + nr * Math.cos(Math.toRadians((degree * loop) - 90)));
                double y = (float) (cy + nr * Math.sin(Math.toRadians((degree * loop) - 90)));
                xPos[loop] = x;
                yPos[loop] = y;
            }
            graphic2D.fillPolygon(xPos, yPos, xPos.length);
            
            // draw line
            graphic2D.setLineWidth(1);
            graphic2D.setStroke(Color.valueOf("#f2f2f280"));
            for (int loop = 0; loop < count; loop++) {
                double x = (float) (cx + r * Math.cos(Math.toRadians((degree * loop) - 90)));
                double y = (float) (cy + r * Math.sin(Math.toRadians((degree * loop) - 90)));
                graphic2D.strokeLine(cx, cy, x, y);
            }
            
            // draw value
            graphic2D.setFill(Color.valueOf("#b6a07b"));
            for (int loop = 0; loop < count; loop++) {
                double x = (float) (cx + r / 100f * mDatas[loop] * Math.cos(Math.toRadians((degree * loop) - 90)));
                double y = (float) (cy + r / 100f * mDatas[loop] * Math.sin(Math.toRadians((degree * loop) - 90)));
                if (loop == 0) {
                    xPos[0] = x;
                    yPos[0] = y;
                } else {
                    xPos[loop] = x;
                    yPos[loop] = y;
                }
                graphic2D.fillOval(x-4, y-4, 8, 8);
            }
            // draw value polygon
            graphic2D.setFill(Color.valueOf("#b6a07b66"));
            graphic2D.strokePolygon(xPos, yPos, xPos.length);
            graphic2D.fillPolygon(xPos, yPos, xPos.length);
            
            // title style
            graphic2D.setLineWidth(1);
            graphic2D.setFont(new Font(mTextSize));
            graphic2D.setTextAlign(TextAlignment.CENTER);
            graphic2D.setStroke(Color.GREEN);
            
            nr = r + 20;
            
            for (int loop = 0; loop < count; loop++) {
                double x = (float) (cx + nr * Math.cos(Math.toRadians((degree * loop) - 90)));
                double y = (float) (cy + nr * Math.sin(Math.toRadians((degree * loop) - 90)));
                y = y + 5;
                if (x == 120) {
                    if (loop == 0) {
                        y = y + 10;
                    } else {
                        y = y - 10;
                    }
                }
                String title = mTitles[loop];
                if (x < margin) {
                    x = margin;
                }
                else if ( (x + margin) > width) {
                    x = width - margin;
                }

            }
        }
    }
    
    /**
     * The outer disc has diameter r, so it reaches r/2 from the center; the next two have
     * diameters 2r/3 and r/3. Each is lighter than the one before and painted over it, all
     * centered on cx, cy.
     */
    private void drawCircle(GraphicsContext graphics2D, double cx, double cy, double r) {
        graphics2D.setFill(Color.rgb(163, 158, 150));
        graphics2D.fillOval(cx - r / 2f, cy - r / 2f, r, r);

        graphics2D.setFill(Color.rgb(201, 197, 192));
        graphics2D.fillOval(cx - r / 3, cy - r / 3, (r/3*2), (r/3*2));

        graphics2D.setFill(Color.rgb(218, 216, 210));
        graphics2D.fillOval(cx - (r/3/2), cy - (r/3/2), (r/3), (r/3));

    }

    private void drawSebumDescription(String text) {
        sebumDescription.textProperty().setValue(text);
    }
    
    /**
     * Created with the controller and started by initialize. Every 100 ms it applies the shared
     * opacity to all five warning labels and then moves the opacity 0.1 toward 0 or 1, reversing
     * at either end, so a fade out and back takes about two seconds. Hidden labels also receive
     * the opacity but stay invisible.
     */
    Timeline timeoutWorker = new Timeline(
		new KeyFrame(Duration.millis(100), new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				hydrationWarining.opacityProperty().setValue(opacity);
				elasticityWarining.opacityProperty().setValue(opacity);
				wrinkleWarining.opacityProperty().setValue(opacity);
				poreWarning.opacityProperty().setValue(opacity);
				melaninWarining.opacityProperty().setValue(opacity);
				if (isOpacityMinus) {
					opacity -= 0.1;
					// Steps of 0.1 in floating point do not land exactly on 0 or 1, so the value
					// is clamped and the direction flipped once it reaches or passes the bound.
					if (opacity <= 0.f) {
						opacity = 0D;
						isOpacityMinus = false;
					}
				} else {
					opacity += 0.1;
					if (opacity >= 1.f) {
						opacity = 1D;
						isOpacityMinus = true;
					}
				}
			}
		}));
   
    /**
     * Maps the clicked item to a fixed product image under the product folder. Sebum, acne and
     * hemoglobin have one each, and any other index returns null; launchRecommendProductView calls
     * this only for those three.
     */
    private String getRecommendFilePath() {
        
        if ( currentModeIndex == Define.SkinModeIndex.SEBUM.ordinal() ) {
            
            return (Define.getInstance().getProductDirPath() + "pore_cleansing_masque.png");
            
        } else if ( currentModeIndex == Define.SkinModeIndex.ACNE.ordinal() ) {
            
            return (Define.getInstance().getProductDirPath() + "anti_blemish.png");
            
        } else if ( currentModeIndex == Define.SkinModeIndex.HEMOGLOBIN.ordinal() ) {
            
            return (Define.getInstance().getProductDirPath() + "moisture_intense_masque.png");
        }
        
        return null;
    }
    
    /**
     * Each item click handler below follows the same steps with its own mode name and
     * SkinModeIndex: ignore non-primary buttons, build the menu, store the index, then show the
     * menu at the mouse. The mode name has to match the text stored in the diagnosis-mode setting
     * for isContainDiagMenu to find it.
     */
    @FXML
    private void hydrationMenuClicked(MouseEvent event) {
    	if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        if (SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS) {
    		makeContextMenu(true, "Hydration");
    	} else {
            makeContextMenu(isContainDiagMenu("Hydration"), "Hydration");
    	}
        currentModeIndex = Define.SkinModeIndex.HYDRATION.ordinal();
        contextMenu.show(SharedData.getInstance().getSubStage(), event.getScreenX(), event.getScreenY());
    }

    @FXML
    private void sebumMenuClicked(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        if (SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS) {
    		makeContextMenu(true, "Sebum");
    	} else {
            makeContextMenu(isContainDiagMenu("Sebum"), "Sebum");
    	}
        currentModeIndex = Define.SkinModeIndex.SEBUM.ordinal();
        contextMenu.show(SharedData.getInstance().getSubStage(), event.getScreenX(), event.getScreenY());
    }
    
    @FXML
    private void poreMenuClicked(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        if (SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS) {
    		makeContextMenu(true, "Pore");
    	} else {
            makeContextMenu(isContainDiagMenu("Pore"), "Pore");
    	}
        currentModeIndex = Define.SkinModeIndex.PORE.ordinal();
        contextMenu.show(SharedData.getInstance().getSubStage(), event.getScreenX(), event.getScreenY());
    }
    
    /**
     * The hemoglobin item is looked up in the setting under the name Sensitivity, while the stored
     * index is HEMOGLOBIN.
     */
    @FXML
    private void hemoMenuClicked(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        if (SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS) {
    		makeContextMenu(true, "Sensitivity");
    	} else {
            makeContextMenu(isContainDiagMenu("Sensitivity"), "Sensitivity");
    	}
        currentModeIndex = Define.SkinModeIndex.HEMOGLOBIN.ordinal();
        contextMenu.show(SharedData.getInstance().getSubStage(), event.getScreenX(), event.getScreenY());
    }
    
    @FXML
    private void melaninMenuClicked(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        if (SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS) {
    		makeContextMenu(true, "Melanin");
    	} else {
            makeContextMenu(isContainDiagMenu("Melanin"), "Melanin");
    	}
        currentModeIndex = Define.SkinModeIndex.MELANIN.ordinal();
        contextMenu.show(SharedData.getInstance().getSubStage(), event.getScreenX(), event.getScreenY());
    }
    
    /**
     * The acne item is looked up under the name Trouble, matching the title resource used for acne
     * elsewhere in this class.
     */
    @FXML
    private void acneMenuClicked(MouseEvent event) {
        
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        if (SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS) {
    		makeContextMenu(true, "Trouble");
    	} else {
            makeContextMenu(isContainDiagMenu("Trouble"), "Trouble");
    	}
        currentModeIndex = Define.SkinModeIndex.ACNE.ordinal();
        contextMenu.show(SharedData.getInstance().getSubStage(), event.getScreenX(), event.getScreenY());
    }

    @FXML
    private void wrinkleMenuClicked(MouseEvent event) {
        if (event.getButton() != MouseButton.PRIMARY) {
            return;
        }
        if (SharedData.getInstance().getCurrentMainMenu() != SharedData.MENU_DIAGNOSIS) {
    		makeContextMenu(true, "Wrinkle");
    	} else {
            makeContextMenu(isContainDiagMenu("Wrinkle"), "Wrinkle");
    	}
        currentModeIndex = Define.SkinModeIndex.WRINKLE.ordinal();
        contextMenu.show(SharedData.getInstance().getSubStage(), event.getScreenX(), event.getScreenY());
    }
    
    /**
     * An empty or missing setting counts as every mode being enabled. Otherwise the check is a
     * substring match on the stored text, so any setting string that contains Pore, for example,
     * enables the pore entry.
     */
    private boolean isContainDiagMenu(String modeName) {
    	String selectedSkinDiagMode = Utils.getSettingStringData("setting_skin_diagmode");
        if (TextUtils.isEmpty(selectedSkinDiagMode)) {
        	return true;
        }
    	if (selectedSkinDiagMode.contains(modeName)) {
    		return true;
    	}
    	return false;
    }

	/**
	 * Redraws the radar chart on a fresh 580 by 400 offscreen canvas instead of taking a snapshot
	 * of the on-screen one, so the export has a fixed size and includes titles and icons. The PNG
	 * goes to a fixed path that buildCoverPage reads back. On any failure the file is deleted, so
	 * the cover will not pick up an image left by an earlier export.
	 */
	private void captureResultGraph() {
        WritableImage wim = new WritableImage(580, 400);
        File saveFile = new File(Define.RESULT_GRAPH_CAPTURE_FILE);
        try {
        	Canvas canvas = new Canvas(580, 400);
        	drawPolygonResult(canvas.getGraphicsContext2D(), 580, 400d);
            // Snapshot with null parameters uses default settings and renders into the supplied
            // image; it must run on the FX thread, which the button handlers already use.
            canvas.snapshot(null, wim);
            ImageIO.write(SwingFXUtils.fromFXImage(wim, null), "png", saveFile);
        } catch (Exception s) {
            s.printStackTrace();
            saveFile.delete();
        }
    }

	/**
	 * Applies the threshold rule of refreshWariningIcon to one mode name: returns true only for a
	 * positive value whose level is 2 or below. Unknown names and zero values give false. Acne and
	 * hemoglobin are handled as well, although the radar chart asks only about its five items.
	 */
	private boolean isVisibleWarningIcon(String modeName) {

        int level = 0;
        
        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
        if (modeName.equals("MODE_SKIN_PORE")) {
            int poreValue = SharedData.getInstance().getPoreResultValue();
            if (poreValue > 0) {
                level = skinData.getPoreLevel(poreValue);
                if (level <= 2) {
                    return true;
                }
            }
        } else if (modeName.equals("MODE_SKIN_MELANIN")) {
            int melaninValue = SharedData.getInstance().getMelaninResultValue();
            if (melaninValue > 0) {
                level = skinData.getMelaninLevel(melaninValue);
                if (level <= 2) {
                    return true;
                }
            }
        } else if (modeName.equals("MODE_SKIN_ACNE")) {
            int acneValue = SharedData.getInstance().getAcneResultValue();
            if (acneValue > 0) {
                level = skinData.getAcneLevel(acneValue);
                if (level <= 2) {
                    return true;
                }
            }
        } else if (modeName.equals("MODE_SKIN_WRINKLE")) {
            int wrinkleValue = SharedData.getInstance().getWrinkleResultValue();
            if (wrinkleValue > 0) {
                level = skinData.getWrinkleLevel(wrinkleValue);
                if (level <= 2) {
                    return true;
                }
            }
        } else if (modeName.equals("MODE_SKIN_HEMOGLOBIN")) {
            int hemoglobinValue = SharedData.getInstance().getHemoglobinResultValue();
            if (hemoglobinValue > 0) {
                level = skinData.getHemoglobinLevel(hemoglobinValue);
                if (level <= 2) {
                    return true;
                }
            }
        } else if (modeName.equals("MODE_SKIN_HYDRATION")) {
            int hydrationValue = (int)SharedData.getInstance().getHydrationResultValue();
            if (hydrationValue > 0) {
                level = skinData.getHydrationLevel(hydrationValue);
                if (level <= 2) {
                    return true;
                }
            }
        } else if (modeName.equals("MODE_SKIN_ELASTICITY")) {
            double elasticityValue = SharedData.getInstance().getElasticityResultValue();
            if (elasticityValue > 0) {
            	int elasticity = (int)(elasticityValue * ((170d - SharedData.getInstance().getAgeValue() * 2) / 100) * 0.85);
                level = skinData.getHydrationLevel(elasticity);
                if (level <= 2) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Loads the caution icon from the classpath on each call and closes the stream after the Image
     * has been built from it; returns null when loading throws.
     */
    private Image getWarningImage() {
        InputStream stream = null;
        try {
            stream = AramLite.class.getResourceAsStream("fxml/css/image/ic_caution.png");
            return new Image(stream);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    Logger.getLogger(CompareDialog.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return null;
    }

    /**
     * Counts measured items for the report page total. Sebum is counted only when both zones are
     * measured, and hemoglobin is not counted.
     */
    private int getSkinTotalPageSize() {
        int sum = 0;
        if (SharedData.getInstance().getHydrationResultValue() > 0) {
            sum++;
        }
        if (SharedData.getInstance().getElasticityResultValue() > 0) {
            sum++;
        }
        if (SharedData.getInstance().getSebumUResultValue() > 0 && SharedData.getInstance().getSebumTResultValue() > 0) {
            sum++;
        }
        if (SharedData.getInstance().getPoreResultValue() > 0) {
            sum++;
        }
        if (SharedData.getInstance().getMelaninResultValue() > 0) {
            sum++;
        }
        if (SharedData.getInstance().getAcneResultValue() > 0) {
            sum++;
        }
        if (SharedData.getInstance().getWrinkleResultValue() > 0) {
            sum++;
        }

        return sum;
    }

    /**
     * With a diagnosis record loaded, its stored date is formatted through Utils.getDisplayTime.
     * Otherwise the current time is formatted with the given pattern, so an unsaved result shows
     * the moment it is viewed.
     */
    public String getCurrentSkinDiagTime(String timeFormat) {
        SkinDiagnosisInfo info = SharedData.getInstance().getCurrentSkinDiagInfo();
        String time = null;
        if (info != null) {
            time = Utils.getDisplayTime(info.getDiagDate(), timeFormat);
        } else {
            SimpleDateFormat format = new SimpleDateFormat(timeFormat);
            long currentTime = System.currentTimeMillis();
            Date date = new Date(currentTime);
            time = format.format(date);
        }
        return time;
    }

    /**
     * Fills the cover template's placeholder keys. Customer data is preferred. Without a customer,
     * the page shows "Guest" with the session age and gender. A customer gender of 0 is shown as
     * male. An age other than an exact decade from 10 to 60 shows Age10, as getAgeString does.
     */
    private void buildCoverPage(HtmlGenerator gen) {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        // Keys of the form <$...$> and bare keys such as trouble_text go into the same map, which
        // HtmlSkinCoverInfo receives together with the images and raw values.
        HashMap<String, String> coverStrMap = new HashMap<>();
        coverStrMap.put("<$skin-solutionist$>", rb.getString("AppName"));
        coverStrMap.put("<$summary-title$>", rb.getString("Summary"));
        coverStrMap.put("<$name-label$>", rb.getString("Name") + ":");
        coverStrMap.put("<$age-label$>", rb.getString("Age") + ":");
        coverStrMap.put("<$gender-label$>", rb.getString("Gender") + ":");
        coverStrMap.put("<$date-label$>", rb.getString("Date") + ":");

        String name = null;
        int age = 0;
        String gender = null;
        if (SharedData.getInstance().getCurrentCustomerInfo() != null) {
            name = SharedData.getInstance().getCurrentCustomerInfo().getName();
            age = SharedData.getInstance().getCurrentCustomerInfo().getAge();
            if (SharedData.getInstance().getCurrentCustomerInfo().getGender() == 0) {
                gender = rb.getString("GenderMale");
            } else {
                gender = rb.getString("GenderFemale");
            }
        } else {
            name = "Guest";
            age = SharedData.getInstance().getAgeValue();
            if (SharedData.getInstance().getUserGender().equals("gender_male")) {
                gender = rb.getString("GenderMale");
            } else {
                gender = rb.getString("GenderFemale");
            }
        }
        String ageStr = rb.getString("Age10");
        if (age == 10) {
            ageStr = rb.getString("Age10");
        } else if (age == 20) {
            ageStr = rb.getString("Age20");
        } else if (age == 30) {
            ageStr = rb.getString("Age30");
        } else if (age == 40) {
            ageStr = rb.getString("Age40");
        } else if (age == 50) {
            ageStr = rb.getString("Age50");
        } else if (age == 60) {
            ageStr = rb.getString("Age60");
        }
        coverStrMap.put("<$customer-name$>", name);
        coverStrMap.put("<$customer-age$>", ageStr);
        coverStrMap.put("<$customer-gender$>", gender);
        // The cover date comes from the same source as the on-screen date label.
        coverStrMap.put("<$diagnosis-date$>", getCurrentSkinDiagTime("yyyy-MM-dd"));
        ResultUtil utils = new ResultUtil();
        coverStrMap.put("trouble_text", rb.getString("Trouble"));
        coverStrMap.put("none", rb.getString("None"));
        coverStrMap.put("<$trouble-label$>", rb.getString("Trouble") + " : ");
        coverStrMap.put("<$trouble-result-label$>", getAcneResultText());

        coverStrMap.put("trouble_only_desc", getAcneDescriptionStr());

        coverStrMap.put("sebum_text", rb.getString("Sebum"));
        coverStrMap.put("<$uzone-label$>", rb.getString("UZone") + " : ");
        coverStrMap.put("<$tzone-label$>", rb.getString("TZone") + " : ");
        
        int tValue = SharedData.getInstance().getSebumTResultValue();
        int uValue = SharedData.getInstance().getSebumUResultValue();
        
        // A zero zone is shown as None on the cover, as refreshSebumResult does on screen.
        if (uValue != 0) {
            coverStrMap.put("<$uzone-result-value$>", String.valueOf(uValue));
        } else {
            coverStrMap.put("<$uzone-result-value$>", rb.getString("None"));
        }
        
        if (tValue != 0) {
            coverStrMap.put("<$tzone-result-value$>", String.valueOf(tValue));
        } else {
            coverStrMap.put("<$tzone-result-value$>", rb.getString("None"));
        }
        
        coverStrMap.put("<$skin-type-label$>", rb.getString("SkinType") + " : ");
        coverStrMap.put("<$skin-type-result-label$>", getSkinTypeText());
        coverStrMap.put("<$sebum-desc$>", getSebumDescriptionResultText());

        SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
        // A single average, chosen by the session age and the skin type, is used for both the
        // U-zone and the T-zone bars.
        int sebumAvg = skinData.getSebumStandardValue(SharedData.getInstance().getAgeValue());

        coverStrMap.put("<$main-usebum-bar-progress-avg-value$>", String.valueOf(sebumAvg));
        coverStrMap.put("<$main-tsebum-bar-progress-avg-value$>", String.valueOf(sebumAvg));

        coverStrMap.put("<$usebum-avg-progress-value$>", rb.getString("Average"));
        coverStrMap.put("<$usebum-diag-progress-value$>", rb.getString("UZone"));

        coverStrMap.put("<$tsebum-avg-progress-value$>", rb.getString("Average"));
        coverStrMap.put("<$tsebum-diag-progress-value$>", rb.getString("TZone"));

        coverStrMap.put("<$graph-legend-good$>", rb.getString("LevelGood"));
        coverStrMap.put("<$graph-legend-care-needed$>", rb.getString("LevelCareNeeded"));
        coverStrMap.put("<$graph-legend-intensive$>", rb.getString("LevelIntensiveCare"));

        // Reads back the PNG written by captureResultGraph. If the file is missing or unreadable,
        // the error is printed and polygonBase64 stays null, which is then passed on to
        // HtmlSkinCoverInfo.
        FileInputStream polygonStream = null;
        String polygonBase64 = null;
        try {
            polygonStream = new FileInputStream(Define.RESULT_GRAPH_CAPTURE_FILE);
            polygonBase64 = HtmlUtil.getImageToBase64(polygonStream);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (polygonStream != null) {
                try {
                    polygonStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // The raw acne, U-zone, T-zone and hemoglobin values are passed alongside the text map,
        // together with the user image from ResultUtil.
        HtmlSkinCoverInfo coverInfo = new HtmlSkinCoverInfo(
            coverStrMap, 
            utils.getUserImageBase64(), 
            polygonBase64, 
            SharedData.getInstance().getAcneResultValue(),
            SharedData.getInstance().getSebumUResultValue(),
            SharedData.getInstance().getSebumTResultValue(),
            SharedData.getInstance().getHemoglobinResultValue()
        );
        gen.makeSkinCoverPage("示例肌肤测试仪", coverInfo);
    }

    /**
     * Adds one page for each item with a nonzero result, in the order of the modes array. Each
     * page gets its own placeholder map, image lists, average and level. Hemoglobin also gets a
     * page here when it was measured.
     */
    private void buildSkinDiagPage(HtmlGenerator gen) {
        ResourceBundle rb = SharedData.getInstance().getResourceBundle();
        String[] modes = new String[]{
            "MODE_SKIN_HYDRATION",
            "MODE_SKIN_SEBUM",
            "MODE_SKIN_PORE",
            "MODE_SKIN_MELANIN",
            "MODE_SKIN_ELASTICITY",
            "MODE_SKIN_WRINKLE",
            "MODE_SKIN_ACNE",
            "MODE_SKIN_HEMOGLOBIN"
        };

        ResultUtil resultUtil = new ResultUtil();
        
        for (String mode : modes) {
            HashMap<String, String> bodyStrMap = new HashMap<>();
            String displayModeName = null;

            int result1 = 0;
            int result2 = 0;
            int level = 0;

            ArrayList<String> orgImageList = new ArrayList<>();
            ArrayList<String> diagImageList = new ArrayList<>();
            // Skin data is rebuilt for each item from the current skin type; it supplies that
            // page's level and average.
            SkinDefineData skinData = new SkinDefineData(SharedData.getInstance().getSkinType());
            
            // Hydration and elasticity pages carry only a diagnosis graph image and take their
            // rating text and description from ResultUtil; their level stays 0.
            if (mode.equals("MODE_SKIN_HYDRATION")) {
                result1 = (int)SharedData.getInstance().getHydrationResultValue();
                if (result1 == 0) {
                    continue;
                }
                displayModeName = rb.getString("Hydration");
                diagImageList.add(resultUtil.getDiagImageBase64("MODE_SKIN_HYDRATION"));
                bodyStrMap.put("<$diag-rating-level-label$>", resultUtil.getHydrationRatingText());
                bodyStrMap.put("hydration_only_desc", resultUtil.getHydrationResultDescription());

            } else if (mode.equals("MODE_SKIN_ELASTICITY")) {
            	result1 = (int)SharedData.getInstance().getElasticityResultValue();
                if (result1 == 0) {
                    continue;
                }
                displayModeName = rb.getString("Elasticity");
                diagImageList.add(resultUtil.getDiagImageBase64("MODE_SKIN_ELASTICITY"));
                bodyStrMap.put("<$diag-rating-level-label$>",  resultUtil.getElasticityRatingText());
                bodyStrMap.put("elasticity_only_desc", resultUtil.getElasticityResultDescription());
            } else if (mode.equals("MODE_SKIN_SEBUM")) {
                // Sebum needs both zones, so either zone at zero skips the page. It carries two
                // original and two diagnosis images with the U zone first, and result2 holds the
                // T-zone value.
                result1 = SharedData.getInstance().getSebumUResultValue();
                result2 = SharedData.getInstance().getSebumTResultValue();
                if (result1 == 0 || result2 == 0) {
                    continue;
                }
                displayModeName = rb.getString("Sebum");
                orgImageList.add(resultUtil.getOrgImageBase64("MODE_SKIN_SEBUM_U"));
                orgImageList.add(resultUtil.getOrgImageBase64("MODE_SKIN_SEBUM_T"));
                diagImageList.add(resultUtil.getDiagImageBase64("MODE_SKIN_SEBUM_U"));
                diagImageList.add(resultUtil.getDiagImageBase64("MODE_SKIN_SEBUM_T"));
                bodyStrMap.put("uzone_text", rb.getString("UZone"));
                bodyStrMap.put("tzone_text", rb.getString("TZone"));
                bodyStrMap.put("<$diag-rating-level-label$>", rb.getString("SkinType") + " : " + resultUtil.getSebumRatingText());
                bodyStrMap.put("<$diag-rating-desc$>", resultUtil.getSebumResultDescription());
                bodyStrMap.put("bar_progress_diag_label_1", rb.getString("Customer"));
                bodyStrMap.put("bar_progress_diag_label_2", rb.getString("Customer"));

            } else if (mode.equals("MODE_SKIN_PORE") || 
                        mode.equals("MODE_SKIN_MELANIN") || 
                        mode.equals("MODE_SKIN_ACNE") || 
                        mode.equals("MODE_SKIN_WRINKLE") || 
                        mode.equals("MODE_SKIN_HEMOGLOBIN")) {
                
                // The five image-based items share one path. The value is chosen by mode and zero
                // skips the page; the level then comes from getSkinLevel for that mode and selects
                // the rating text and the description.
                if (mode.equals("MODE_SKIN_PORE")) {
                    displayModeName = rb.getString("Pore");
                    result1 = SharedData.getInstance().getPoreResultValue();
                } else if (mode.equals("MODE_SKIN_MELANIN")) {
                    displayModeName = rb.getString("Melanin");
                    result1 = SharedData.getInstance().getMelaninResultValue();
                } else if (mode.equals("MODE_SKIN_ACNE")) {
                    displayModeName = rb.getString("Trouble");
                    result1 = SharedData.getInstance().getAcneResultValue();
                } else if (mode.equals("MODE_SKIN_WRINKLE")) {
                    displayModeName = rb.getString("Wrinkle");
                    result1 = SharedData.getInstance().getWrinkleResultValue();
                } else if (mode.equals("MODE_SKIN_HEMOGLOBIN")) {
                    displayModeName = rb.getString("Hemoglobin");
                    result1 = SharedData.getInstance().getHemoglobinResultValue();
                }
                Log.e(TAG, "result1:" + result1);
                if (result1 == 0) {
                    continue;
                }
                orgImageList.add(resultUtil.getOrgImageBase64(mode));
                diagImageList.add(resultUtil.getDiagImageBase64(mode));
                level = skinData.getSkinLevel(mode, result1);
                
                bodyStrMap.put("<$diag-rating-level-label$>", resultUtil.getLevelString(level));
                bodyStrMap.put("<$diag-rating-desc$>", resultUtil.getLevelDescriptionString(mode, level, -1, -1));
                bodyStrMap.put("bar_progress_diag_label_1", rb.getString("Customer"));
            }
            bodyStrMap.put("<$diag-title$>", displayModeName);

            int age = 0;
            if (SharedData.getInstance().getCurrentCustomerInfo() != null) {
                age = SharedData.getInstance().getCurrentCustomerInfo().getAge();
            } else {
                age = SharedData.getInstance().getAgeValue();
            }
            
            bodyStrMap.put("bar_progress_avg_label", rb.getString("Average"));
            
            
            // Hydration and elasticity titles are built from their own resource names; the other
            // items reuse displayModeName as set above.
            if (mode.equals("MODE_SKIN_HYDRATION")) {
                bodyStrMap.put("<$rating-title$>", rb.getString("Hydration") + " " +  rb.getString("Results"));
            } else if (mode.equals("MODE_SKIN_ELASTICITY")) {
                bodyStrMap.put("<$rating-title$>", rb.getString("Elasticity") + " " + rb.getString("Results"));
            } else {
                bodyStrMap.put("<$rating-title$>", displayModeName + " " + rb.getString("Results"));
            }

            bodyStrMap.put("taken_image_text", rb.getString("TakenImage"));
            if (mode.equals("MODE_SKIN_HYDRATION")) {
                bodyStrMap.put("diagnosis_image_text", rb.getString("Hydration") + " " + rb.getString("Graph"));
            } else if (mode.equals("MODE_SKIN_ELASTICITY")) {
                bodyStrMap.put("diagnosis_image_text", rb.getString("Elasticity") + " " + rb.getString("Graph"));
            } else {
                bodyStrMap.put("diagnosis_image_text", rb.getString("DiagnosisImage"));
            }
            
            bodyStrMap.put("compare_image_text", rb.getString("CompareImage"));

            // The average bar uses the session age value, not the age of the loaded customer.
            int avgValue = skinData.getStandardValue(mode, SharedData.getInstance().getAgeValue());
            HtmlDiagInfo diagInfo = new HtmlDiagInfo(
                mode, 
                bodyStrMap, 
                avgValue, 
                result1, 
                result2, 
                level, 
                orgImageList, 
                diagImageList
            );
            // makeSkinBodyPage is called once for each mode that was not skipped above.
            gen.makeSkinBodyPage(diagInfo);
        }

    }
    
        
    /**
     * Starts the system's default handler for mailto: through cmd.exe start, with no address.
     */
    private void launchEmailClient() {
        String str = "mailto:";
        String cmd = "cmd.exe /c start " + str;
        try {
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ex) {
            Logger.getLogger(MainMenuLayoutController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
