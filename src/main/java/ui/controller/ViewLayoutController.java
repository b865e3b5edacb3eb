/*
 * Runs a capture-and-compare screen: photos from a device camera or, in SOLUTIONIST HairLoss mode,
 * a webcam are taken into one, two or four slots, drawn over with a pen overlay and saved as a
 * single PNG. A click, a device key or a menu choice picks the slot and starts a preview through
 * CameraData or InitWebcamTask. Frames arrive in onPreview, and a shot arrives in onShot, which
 * writes a JPEG and stores it in mImageFiles. That list is the shared state: slots, guide labels,
 * Retake and Zoom all address images by their list index, and each slot of a layout shows the
 * newest image whose index modulo the layout size matches it. stopPreview closes each preview path
 * by resetting the retake index, unlocking the selectors and redrawing the stored images.
 */
package ui.controller;

import com.talvatia.lite.base.CONNECTION_STATE;
import com.talvatia.lite.base.KEY_ID;
import com.talvatia.lite.base.KEY_STATE;
import com.talvatia.lite.base.LED;
import com.talvatia.lite.pc.LiteCamera;
import com.talvatia.lite.pc.WebCamera;
import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamEvent;
import com.github.sarxos.webcam.WebcamListener;
import com.sun.glass.ui.Size;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.concurrent.Worker.State;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;

import ui.AramLite;
import ui.CameraData;
import ui.CameraListener;
import ui.Define;
import ui.KeyListener;
import ui.ResizableCanvas;
import ui.SharedData;
import ui.SharedData.AppMode;

import util.DrawingUtils;
import util.Log;
import util.SerialUtil;
import util.Utils;

public class ViewLayoutController implements Initializable {

	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Stylesheets for the zoom window scene in launchZoomWindow: either the skin or the hair
	 * sheet, chosen by diagnosis type, plus the chart sheet in both cases.
	 */
	private String skinThemeUrl = AramLite.class.getResource("fxml/css/skin1.css").toExternalForm();
	private String themeUrl1 = AramLite.class.getResource("fxml/css/stacked_chart.css").toExternalForm();
	private String hairThemeUrl = AramLite.class.getResource("fxml/css/hair.css").toExternalForm();

	@FXML
	private VBox onePartitionContainer;

	@FXML
	private VBox fourPartionContainer;

	@FXML
	private StackPane onePreviewContainer;

	@FXML
	private Label oneGuideImg;

	@FXML
	private Button onePreviewCancelBtn;

	@FXML
	private VBox twoLeftZoneContainer;

	@FXML
	private StackPane twoPreviewLeftContainer;

	@FXML
	private Label twoLeftguideImage;

	@FXML
	private Button twoLeftPreviewCancelBtn;

	@FXML
	private VBox twoRightZoneContainer;

	@FXML
	private StackPane twoRightPreviewContainer;

	@FXML
	private Label twoRightGuideImage;

	@FXML
	private Button twoRightPreviewCancelBtn;

	@FXML
	private VBox fourLTContainer;

	@FXML
	private StackPane fourLTPreviewContainer;

	@FXML
	private Label fourLTGuideImage;

	@FXML
	private Button fourLTPreviewCancelBtn;

	@FXML
	private VBox fourRTContainer;

	@FXML
	private StackPane fourRTPreviewContainer;

	@FXML
	private Label fourRTGuideImage;

	@FXML
	private Button fourRTPreviewCancelBtn;

	@FXML
	private VBox fourLBContainer;

	@FXML
	private StackPane fourLBPreviewContainer;

	@FXML
	private Label fourLBGuideImage;

	@FXML
	private Button fourLBPreviewCancelBtn;

	@FXML
	private VBox fourRBContainer;

	@FXML
	private StackPane fourRBPreviewContainer;

	@FXML
	private Label fourRBGuideImage;

	@FXML
	private Button fourRBPreviewCancelBtn;

	@FXML
	private HBox contentPane;
	@FXML
	private HBox viewContentPane;

	@FXML
	private ToggleGroup partitionToggleGroup;

	@FXML
	private ToggleButton onePartitionBtn;

	@FXML
	private ToggleButton twoPartitionBtn;

	@FXML
	private ToggleButton fourPartitionBtn;

	// 재촬영 시 교체할 이미지의 index (-1 이면 새로 추가)
	private int mShotCurrentIndex = -1;

	// Current Preview
	private ResizableCanvas mCurrentPreview;

	/**
	 * There are seven slot canvases: preview1 for the single layout, preview2/3 for left/right in
	 * the two-way layout, and preview4–7 for top-left, top-right, bottom-left and bottom-right in
	 * the four-way layout. Their position 0–6 in this order is the drawing index passed to
	 * DrawingUtils by onPreview, loadImage and onShot.
	 */
	private ResizableCanvas preview1;

	@FXML
	private StackPane drawingPane;

	private ResizableCanvas preview2;

	private ResizableCanvas preview3;

	private ResizableCanvas preview4;

	private ResizableCanvas preview5;

	private ResizableCanvas preview6;

	private ResizableCanvas preview7;

	@FXML
	private HBox twoPartionContainer;

	/**
	 * Set when a preview was asked for while the device was not connected and a ping/socket
	 * attempt was started. When a WIFI connection is reported, the connection callback starts the
	 * preview and clears this flag.
	 */
	private boolean isCameraPreviewRequest = false;

	/**
	 * Holds the most recent message popup; each showMessageDialog call replaces it.
	 */
	private Stage mPopupStage;

	/**
	 * Controller of the remote menu pane added in addRemocon; the pen toggle disables it while
	 * drawing.
	 */
	private RemoteMenuLayoutController remoteController;

	@FXML
	private ChoiceBox<ModeEnum> diagModeBtn;

	@FXML
	private ToggleButton penBtn;

	@FXML
	private ToggleButton redPaint;

	@FXML
	private ToggleGroup colorToggleGroup;

	@FXML
	private ToggleButton yellowPaint;

	@FXML
	private ToggleButton greenPaint;

	@FXML
	private ToggleButton cyanPaint;

	@FXML
	private ToggleButton bluePaint;

	@FXML
	private ToggleButton pinkPaint;

	@FXML
	private ToggleButton whitePaint;

	// Preview (onePartitionContainer,towPartitionLeftContainer,...)
	// 구성시 마진.
	private final int PREVIEW_MARGIN = 20;

	@FXML
	private ToggleButton blackPaint;

	@FXML
	private Button saveBtn;

	@FXML
	private HBox onePartitionRootContainer;

	@FXML
	private ChoiceBox<String> resolutionBtn;

	/**
	 * Layout of the drawing pane. The slot that receives the next new shot is the image count
	 * modulo 1, 2 or 4 (see setCurrentPreview).
	 */
	private static enum PartitionMode {
		ONE, TWO, FOUR
	}

	/**
	 * Captured image files in shot order. A file's list index is the value
	 * ResizableCanvas.setIndex stores for Zoom and Retake. A retake replaces the entry in place,
	 * so the list grows only on new shots.
	 */
	private ArrayList<File> mImageFiles = new ArrayList<>();

	/**
	 * Resolution tag written into saved file names; getSaveFileName recomputes it from
	 * resolutionBtn on each call.
	 */
	private String mCurrentResolution = "VGA";

	/**
	 * Paint overlay stacked in drawingPane over the previews. gc is its graphics context and holds
	 * the current stroke colour and width.
	 */
	private ResizableCanvas canvas;

	private GraphicsContext gc;

	// optionContextMenu : Retake & Zoom
	private ContextMenu optionContextMenu;

	/*
	 * hairLossContextMenu : 현재 HairLoss 인 경우 카메라 list 를 보여주어 사용자가 하나를 선택 할 수 있도록 한다.
	 */
	private ContextMenu hairLossContextMenu;

	// 하나의 Preview 에 X 선 버튼을 눌러 프리뷰를 종료했기때문에 다른 화면도 영향을 주지 않기 위해 필요함.
	private boolean isPreviewCancelReq = false;

	private PartitionMode mCurrentPartition = PartitionMode.ONE;

	@FXML
	private void saveBtnClicked(ActionEvent event) {
		System.out.println("openFileAction!");
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("View Picture");

		File dir = null;
		if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
			dir = new File(Define.getInstance().getSkinSnapShotDirPath());
		} else {
			dir = new File(Define.getInstance().getHairSnapShotDirPath());
		}

		if (!dir.exists()) {
			dir.mkdirs();
		}

		fileChooser.setInitialDirectory(dir);
		fileChooser.setInitialFileName(getCaptureDefaultFileName());// file name
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG", "*.png"));
		Stage stage = SharedData.getInstance().getStage();
		File saveFile = fileChooser.showSaveDialog(stage);
		if (saveFile != null) {
			Log.e(TAG, "file:" + saveFile);
			// Width and height are cast down to whole pixels, e.g. a width of 801.6 becomes 801.
			WritableImage wim = new WritableImage((int) contentPane.getWidth(), (int) contentPane.getHeight());
			contentPane.snapshot(null, wim);
			try {
				ImageIO.write(SwingFXUtils.fromFXImage(wim, null), "png", saveFile);
				// Success and failure messages come from the bundle keys SaveComplete and
				// SaveFail; any exception from the write shows the failure message.
				showMessageDialog(
						SharedData.getInstance().getResourceBundle().getString("SaveComplete"));
			} catch (Exception s) {
				s.printStackTrace();
				showMessageDialog(SharedData.getInstance().getResourceBundle().getString("SaveFail"));
			}
		}

	}

	/**
	 * Builds <prefix>Split<1|2|4>_yyyyMMdd_HHmmss.png, the name the PNG chooser proposes.
	 */
	private String getCaptureDefaultFileName() {
		// In WIZARD mode every hair type gets the plain HAIRVIEW prefix, whatever HAIR2/HAIR3 type
		// is current.
		StringBuilder sb = new StringBuilder();
		if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
			sb.append("SKINVIEW_Split");
		} else if (SharedData.getInstance().getAppMode() == AppMode.WIZARD) {
			sb.append("HAIRVIEW_Split");
		} else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE) {
			sb.append("HAIRVIEW_II_Split");
		} else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR3_TYPE) {
			sb.append("HAIRVIEW_III_Split");
		}

		switch (mCurrentPartition) {
		case ONE:
			sb.append(1);
			break;
		case TWO:
			sb.append(2);
			break;
		case FOUR:
			sb.append(4);
			break;
		default:
			break;
		}

		sb.append("_");

		// The pattern uses 24-hour time to the second, so two saves within the same second propose
		// the same name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String dateStr = dateFormat.format(new Date(System.currentTimeMillis()));
		sb.append(dateStr).append(".png");
		return sb.toString();
	}

	// Message 창 띄우기.
	private void showMessageDialog(String str) {
		// Posted with Platform.runLater so callers on any thread can use it. The popup is
		// application-modal and uses the icon for the current app mode.
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				try {
					FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/message_popup.fxml"),
							SharedData.getInstance().getResourceBundle());
					Parent root = (Parent) loader.load();
					MessageController controller = (MessageController) loader.getController();

					controller.setMessage(str);
					mPopupStage = new Stage();
					mPopupStage.setTitle(Define.getInstance().getDisplayAppName());

					InputStream stream = null;
					if (SharedData.getInstance().getAppMode() == AppMode.SOLUTIONIST) {
						stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_skin-s.png");
					} else {
						stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_wizard.png");
					}
					mPopupStage.getIcons().add(new Image(stream));
					mPopupStage.setScene(new Scene(root));
					mPopupStage.setResizable(false);
					mPopupStage.initModality(Modality.APPLICATION_MODAL);
					mPopupStage.initStyle(StageStyle.DECORATED);
					mPopupStage.show();
					// Centring needs the popup's own width and height, which are known only after
					// show(), so the position is set afterwards. For example, a main stage at x
					// 100 and 1000 wide with a 300-wide popup gives x = 100 + 500 - 150 = 450.
					double xPos = SharedData.getInstance().getStage().getX() + SharedData.getInstance().getStage().getWidth()
							/ 2. - mPopupStage.getWidth() / 2.;
					double yPos = SharedData.getInstance().getStage().getY() + SharedData.getInstance().getStage().getHeight()
							/ 2. - mPopupStage.getHeight() / 2;
					mPopupStage.setX(xPos);
					mPopupStage.setY(yPos);
					// The icon stream is closed once the Image has been built from it.
					if (stream != null) {
						stream.close();
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	// Eraser 사용
	@FXML
	private void eraserBtnClicked(ActionEvent event) {
		// Clears the drawn strokes and also drops the snapshot that the mouse-release handler
		// stores on the overlay.
		gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());
		canvas.setImage(null);
	}

	/*
	 * Guide 이미지를 클릭한 경우. Preview 중이면 촬영하고, 아니면 해당 위치의 Preview 를 시작한다. 이미 촬영된
	 * 위치이면 처리하지 않는다.
	 */

	@FXML
	private void onGuideImgClicked(MouseEvent event) {
		// Only left clicks act. A click while any preview is showing takes the shot for the
		// current slot, whichever guide label was clicked.
		if (event.getButton() != MouseButton.PRIMARY) {
			return;
		}

		if (CameraData.getInstance().isPreviewVisible()) { // 이미 Preview 중이기때문에 촬영
															// 을 수행한다.
			if (SharedData.getInstance().getWebCamInstance() != null) {
				// The webcam shoots whenever a webcam instance is published in SharedData.
				// Otherwise the device camera shoots, at VGA for resolution index 0 and at 2M for
				// any other index.
				webCamInst.takeShot(true);
			} else {
				LiteCamera camera = CameraData.getInstance().getCameraInstance();
				if (resolutionBtn.getSelectionModel().getSelectedIndex() == 0) {
					camera.takeShot(true);
				} else {
					camera.takeShot2M(true);
				}
			}
			return;
		}

		// 클릭한 Label 정보를 가져온다.
		Label guideImg = (Label) event.getSource();

		// Maps the clicked guide label to its slot canvas; any label not matched earlier falls
		// through to preview7.
		if (guideImg == oneGuideImg) {
			mCurrentPreview = preview1;
		} else if (guideImg == twoLeftguideImage) {
			mCurrentPreview = preview2;
		} else if (guideImg == twoRightGuideImage) {
			mCurrentPreview = preview3;
		} else if (guideImg == fourLTGuideImage) { // 좌측 상단.
			mCurrentPreview = preview4;
		} else if (guideImg == fourRTGuideImage) { // 우측 상단.
			mCurrentPreview = preview5;
		} else if (guideImg == fourLBGuideImage) { // 좌측하단.
			mCurrentPreview = preview6;
		} else { // 우측하단.
			mCurrentPreview = preview7;
		}

		// A hidden guide label marks a slot that already holds a shot. Replacing that shot goes
		// through Retake in the right-click menu instead.
		if (isCurrentViewShoted()) { // 이미 사진을 한번 촬영 했으면 처리하지 않는다.
			return;
		}

		// The screen coordinates let the webcam chooser menu open at the click point.
		launchPreview(event.getScreenX(), event.getScreenY());
	}

	/*
	 * Scenario 1. SOLUTIONIST 의 Hair Loss 의 경우. 1-1. 카메라가 한개인 경우 : 그냥 바로 Preview. 1-2.
	 * 카메라가 여러개인 경우 : 해당 카메라가 표시될 수 있도록 contextMenu 를 생성하고, 해당 메뉴를 선택하면 Preview.
	 * 
	 * Scenario 2. 그 외의 경우 Device 가 연결되어 있으면 바로 Preview, 아니면 연결을 시도한다.
	 */
	private void launchPreview(double xPos, double yPos) {
		// In SOLUTIONIST HairLoss mode a webcam is used: with none connected a message is shown,
		// with exactly one the preview starts at once, and with several hairLossContextMenu opens
		// so the user can pick one. Every other mode uses the device camera. It starts at once
		// when connected over WIFI or USB. Otherwise a ping and socket are started and
		// isCameraPreviewRequest is left set, so the WIFI connection callback finishes the job. An
		// xPos of -1 means there is no click point.
		Log.e(TAG, "launchPreview");
		// 현재의 mode 를 가져온다.
		String modeName = diagModeBtn.getSelectionModel().getSelectedItem().getModeName();
		if (modeName.equals("HairLoss") && SharedData.getInstance().getAppMode() == AppMode.SOLUTIONIST) {
			List<Webcam> webCamList = getWebcamList();
			if (webCamList.isEmpty()) {
				// 종종 webcamList 를 읽지 못하는 버그가 존재.
				currentWebcam = null;
				Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("WebcamConnectionNeeded"));
				return;
			} else if (webCamList.size() == 1) {
				// 만일 현재 pc 에 등록된 webcam 이 하나이면 contextMenu 를 생성하지 않으며, 기본 webcam
				// 을 등록하도록 한다.
				currentWebcam = webCamList.get(0);
				setCurrentPreview();
				startWebcamPreview();
			} else {
				// 다음의 flag 는 현재 retake 버튼에 의해 생성되었는지 (retake 버튼에 의해 생성되었다는 의미는
				// 현재 mCurrentPreview 에 의해 index 가 설정)
				// index 값을 통해 사진 교체를 하기위해 index 값을 모르는 상태에서 호출 되었는지에 대한
				// flag.
				// Hair Loss 모드에서 Webcam 을 사용.
				makeHairLossContextMenu(false);

				// mCurrentPreview 를 지정한다.
				setCurrentPreview();

				// Context 메뉴를 표시한다.
				if (xPos != -1) {
					// The menu opens at the clicked screen point, owned by the drawing pane's
					// window.
					hairLossContextMenu.show(drawingPane.getScene().getWindow(), xPos, yPos);
				} else {
					// 좌표가 없으면 카메라 목록을 현재 preview 중앙에 표시한다.
					double x = mCurrentPreview.getScene().getWindow().getX();
					// Places the menu centre on the preview centre, in screen terms. For example,
					// a window at x 100, a preview at scene minX 50 and 400 wide, and a 200-wide
					// menu give 100 + 50 + 200 - 100 = 250.
					double y = mCurrentPreview.getScene().getWindow().getY();
					Bounds localBounds = mCurrentPreview.localToScene(mCurrentPreview.getBoundsInLocal());

					hairLossContextMenu.show(drawingPane.getScene().getWindow(),
											 x + localBounds.getMinX() + localBounds.getWidth() / 2
													 - hairLossContextMenu.getWidth() / 2,
											 y + localBounds.getMinY() + localBounds.getHeight() / 2
													 - hairLossContextMenu.getHeight() / 2);

					// 메뉴 크기가 계산된 후 다시 표시하여 위치를 맞춘다.
					hairLossContextMenu.hide();

					hairLossContextMenu.show(drawingPane.getScene().getWindow(),
											 x + localBounds.getMinX() + localBounds.getWidth() / 2
													 - hairLossContextMenu.getWidth() / 2,
											 y + localBounds.getMinY() + localBounds.getHeight() / 2
													 - hairLossContextMenu.getHeight() / 2);
				}
			}
		} else {
			// When the device is offline, the slot used later is not fixed here; the connection
			// callback recomputes it with setCurrentPreview before starting.
			if (CameraData.getInstance().getCameraInstance().getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_WIFI
					|| CameraData.getInstance().getCameraInstance()
								 .getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_USB) {

				// mCurrentPreview 를 지정한다.
				setCurrentPreview();
				startDevicePreview();
			} else {
				// While a ping is already running no second attempt is made; the user gets the
				// disconnect dialog instead.
				if (!CameraData.getInstance().isPingProcessRunning()) {
					CameraData.getInstance().getCameraInstance().makeCameraPing();
					CameraData.getInstance().getCameraInstance().makeSocket();
					isCameraPreviewRequest = true;
				} else {
					Utils.showDisconnectDialog();
				}
			}
		}
	}

	// HairLoss 모드인 경우, Webcam 정보들을 가져온다.
	private List<Webcam> getWebcamList() {
		// Creates a fresh WebCamera on each call just to list the webcams. The size of that list
		// drives the none/one/many choice in launchPreview and Retake.
		WebCamera webCameraInst = new WebCamera();
		return webCameraInst.getWebcamList();
	}

	/*
	 * HairLossContextMenu 컨텍스트 메뉴를 생성한다. SOLUTIONIST 모드에서는 Webcam 목록을 메뉴로 만들고,
	 * 그 외에는 장비 Preview 를 시작한다.
	 * 
	 * isCalledFromRetakeBtn boolean : Retake 버튼이 클릭되어 해당 hairLossMenu 가 만들어졌는지에
	 * 대한 flag.
	 */
	private void makeHairLossContextMenu(boolean isCalledFromRetakeBtn) {
		// The menu object is created once, and its items are rebuilt on every call so the list
		// matches the webcams connected now.
		if (hairLossContextMenu == null) {
			hairLossContextMenu = new ContextMenu();
		}

		hairLossContextMenu.getItems().clear();
		ResourceBundle res = SharedData.getInstance().getResourceBundle();

		if (SharedData.getInstance().getAppMode() == AppMode.SOLUTIONIST) {
			WebCamera webCameraInst = new WebCamera();
			List<Webcam> list = webCameraInst.getWebcamList();
			for (final Webcam cam : list) {
				// Each item carries its Webcam in userData, and the handler reads it back from the
				// event source.
				MenuItem cameraMenu = new MenuItem(res.getString("TakePicture") + " : " + cam.getName());
				cameraMenu.setUserData(cam);
				hairLossContextMenu.getItems().add(cameraMenu);

				cameraMenu.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {

						MenuItem item = (MenuItem) event.getSource();

						Webcam cam = (Webcam) item.getUserData();
						currentWebcam = cam;

						// Retake stores the slot's file index so that onShot replaces that file. A
						// first shot instead recomputes the next free slot.
						if (isCalledFromRetakeBtn) {
							// Retake 버튼을 누른경우 현재 이미지뷰의 Index 값을 미리 설정한다.
							mShotCurrentIndex = mCurrentPreview.getIndex();
						} else {
							// 최초의 shot 을 누른경우, mCurrentPreview 를 업데이트한다.
							setCurrentPreview();
						}
						startWebcamPreview();
					}
				});
			}
		} else {
			// Outside SOLUTIONIST no items are added. The device preview is started, or a
			// connection attempted, directly as in launchPreview.
			if (CameraData.getInstance().getCameraInstance().getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_WIFI
					|| CameraData.getInstance().getCameraInstance()
								 .getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_USB) {

				// mCurrentPreview 를 지정한다.
				setCurrentPreview();
				startDevicePreview();
			} else {
				if (!CameraData.getInstance().isPingProcessRunning()) {
					CameraData.getInstance().getCameraInstance().makeCameraPing();
					CameraData.getInstance().getCameraInstance().makeSocket();
					isCameraPreviewRequest = true;
				} else {
					Utils.showDisconnectDialog();
				}
			}
		}
	}

	/*
	 * 사용자의 동작에 따른 optionContextMenu 생성한다. 오른쪽 버튼 클릭시 보여지는
	 * menu 들을 처리한다. ex) Retake, Zoom
	 */
	private void makeOptionContextMenu(final double xPos, final double yPos) {
		// Builds the right-click menu for a filled slot. Retake and Zoom both act on
		// mCurrentPreview, which previewClickHandler sets to the clicked canvas before calling
		// here. The screen point is kept for placing the webcam chooser that Retake may open.
		if (optionContextMenu == null) {
			optionContextMenu = new ContextMenu();
		}

		optionContextMenu.getItems().clear();

		ResourceBundle res = SharedData.getInstance().getResourceBundle();
		MenuItem retake = new MenuItem(res.getString("Retake"));
		MenuItem zoom = new MenuItem(res.getString("Zoom"));

		optionContextMenu.getItems().addAll(retake, zoom);

		retake.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {

				// In SOLUTIONIST mode, a retake outside HairLoss uses the device camera and needs
				// an existing WIFI or USB connection; no connection attempt is made on this path.
				String modeName = diagModeBtn.getSelectionModel().getSelectedItem().getModeName();
				// HairLoss 가 아니며 SOLUTIONIST 모드인 경우.
				if (!modeName.equals("HairLoss") && SharedData.getInstance().getAppMode() == AppMode.SOLUTIONIST) {

					if (CameraData.getInstance().getCameraInstance().getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_WIFI
							|| CameraData.getInstance().getCameraInstance()
										 .getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_USB) {

						// 재촬영 mCurrentPreview 에 의해 값을 저장한다.
						mShotCurrentIndex = mCurrentPreview.getIndex();
						// The mShotCurrentIndex value set above makes onShot replace this slot's
						// file instead of appending; stopPreview resets it to -1 afterwards.
						startDevicePreview();

					} else {
						Utils.showDisconnectDialog();
					}

				} else {
					// HairLoss 이거나 SOLUTIONIST 모드가 아닌 경우.
					optionContextMenu.hide();

					// For HairLoss in SOLUTIONIST mode the webcam count decides: none shows a
					// message, one starts straight away on this slot, and several open the chooser
					// in retake mode.
					List<Webcam> webCamList = getWebcamList();

					if (SharedData.getInstance().getAppMode() == AppMode.SOLUTIONIST) {
						if (webCamList.isEmpty()) {
							// 종종 webcamList 를 읽지 못하는 버그가 존재.
							currentWebcam = null;
							Utils.showMessageDialog(SharedData.getInstance().getResourceBundle()
															  .getString("WebcamConnectionNeeded"));
							return;
						} else if (webCamList.size() == 1) {
							// 기기가 한 개인경우
							currentWebcam = webCamList.get(0);

							// 재촬영 mCurrentPreview 에 의해 값을 저장한다.
							mShotCurrentIndex = mCurrentPreview.getIndex();

							startWebcamPreview();
						} else {
							// Hair Loss 모드에서 Webcam 을 사용.
							// 현재 Retake 에 의해 생성됨을 의미
							makeHairLossContextMenu(true);
							hairLossContextMenu.show(drawingPane.getScene().getWindow(), xPos, yPos);
						}
					} else {
						// 일반 모드. 장비 사직으로 구동되는 모드.
						if (CameraData.getInstance().getCameraInstance().getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_WIFI
								|| CameraData.getInstance().getCameraInstance()
											 .getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_USB) {
							mShotCurrentIndex = mCurrentPreview.getIndex();
							Log.e(TAG, "mShoCurrentIndex-2:" + mShotCurrentIndex);
							startDevicePreview();
						} else {
							if (!CameraData.getInstance().isPingProcessRunning()) {
								CameraData.getInstance().getCameraInstance().makeCameraPing();
								CameraData.getInstance().getCameraInstance().makeSocket();
								isCameraPreviewRequest = true;
							} else {
								Utils.showDisconnectDialog();
							}
						}
					}
				}
			}
		});

		zoom.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) {
				// The zoom window opens the file behind the slot, looked up in mImageFiles by the
				// index stored on the canvas.
				launchZoomWindow(mCurrentPreview.getIndex());
			}
		});
	}

	/**
	 * Measurement modes offered in diagModeBtn. The modeName strings are compared literally in
	 * startDevicePreview, refreshResolutionBtn, onPreview, launchPreview, makeOptionContextMenu
	 * and stopPreview, and they appear in saved file names, so renaming one means updating those
	 * checks. ACNE's name is Trouble and HEMOGLOBIN's is Sensitivity.
	 */
	private static enum ModeEnum {
		PORE("Pore"),
		MELANIN("Melanin"),
		ACNE("Trouble"),
		WRINKLE("Wrinkle"),
		HEMOGLOBIN("Sensitivity"),
		HAIR_LOSS("HairLoss"),
		HAIR_DENSITY("HairDensity"),
		KERATIN_OF_SCALP("KeratinOfScalp"),
		EXPOSURE_OF_SCALP("ExposureOfScalp"),
		SCALP_STATUS("ScalpStatus"),

		HAIR_THICKNESS("HairThickness"),
		HAIR_ACNE("HairAcne"),
		HAIR_PORE_STATUS("HairPoreStatus"),
		CUTICLE_STATUS("CuticleStatus"),
		CUTICLE_STATUS_1000("CuticleStatus1000"),

		;

		private String modeName;

		private ModeEnum(String modeName) {
			this.modeName = modeName;
		}

		public String getModeName() {
			return modeName;
		}

		/**
		 * Only the five skin modes have a display string. Hair modes return their mode name, and
		 * toString passes that on to the choice box.
		 */
		public String getDisplayName() {
			ResourceBundle bundle = SharedData.getInstance().getResourceBundle();
			if (modeName.equals("Pore")) {
				return bundle.getString("Pore");
			} else if (modeName.equals("Melanin")) {
				return bundle.getString("Melanin");
			} else if (modeName.equals("Trouble")) {
				return bundle.getString("Trouble");
			} else if (modeName.equals("Wrinkle")) {
				return bundle.getString("Wrinkle");
			} else if (modeName.equals("Sensitivity")) {
				// Sensitivity is shown through the bundle key Hemoglobin; the other four skin keys
				// equal their mode names.
				return bundle.getString("Hemoglobin");
			}
			return modeName;
		}

		@Override
		public String toString() {
			return getDisplayName();
		}

	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		try {
			// A failure to load the remote menu is only printed.
			addRemocon();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		SharedData.getInstance().getResourceBundle();

		List<ModeEnum> values = null;

		if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
			/*
			 * skin mode
			 * 
			 * 1. Pore : pore 2. Melanin : melanin 3. Trouble : acne 4. Wrinkle : wrinkle 5.
			 * Sensitivity : hemoglobin
			 */

			String subVendor = SerialUtil.getSubVendor();
			// The China sub-vendor list leaves out HEMOGLOBIN (Sensitivity). Otherwise all five
			// skin modes appear, in the order Pore, Melanin, Wrinkle, Trouble, Sensitivity.
			if (subVendor.equals("China")) {
				values = Arrays.asList(ModeEnum.PORE, ModeEnum.MELANIN, ModeEnum.WRINKLE, ModeEnum.ACNE);
			} else {
				values = Arrays.asList(ModeEnum.PORE, ModeEnum.MELANIN, ModeEnum.WRINKLE, ModeEnum.ACNE, ModeEnum.HEMOGLOBIN);
			}
		} else {
			// WIZARD shows ten hair modes. SOLUTIONIST narrows them to seven for HAIR2 and four
			// for HAIR3.
			if (SharedData.getInstance().getAppMode() == AppMode.WIZARD) {
				values = Arrays.asList(ModeEnum.HAIR_LOSS,
									   ModeEnum.SCALP_STATUS,
									   ModeEnum.HAIR_DENSITY,
									   ModeEnum.KERATIN_OF_SCALP,
									   ModeEnum.EXPOSURE_OF_SCALP,
									   ModeEnum.HAIR_THICKNESS,
									   ModeEnum.HAIR_ACNE,
									   ModeEnum.HAIR_PORE_STATUS,
									   ModeEnum.CUTICLE_STATUS,
									   ModeEnum.CUTICLE_STATUS_1000);
			} else {
				if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE) {
					values = Arrays.asList(ModeEnum.HAIR_LOSS,
										   ModeEnum.SCALP_STATUS,
										   ModeEnum.HAIR_DENSITY,
										   ModeEnum.KERATIN_OF_SCALP,
										   ModeEnum.EXPOSURE_OF_SCALP,
										   ModeEnum.HAIR_THICKNESS,
										   ModeEnum.HAIR_PORE_STATUS);
				} else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR3_TYPE) {
					values = Arrays.asList(ModeEnum.HAIR_LOSS,
										   ModeEnum.HAIR_PORE_STATUS,
										   ModeEnum.HAIR_THICKNESS,
										   ModeEnum.CUTICLE_STATUS);
				}
			}
		}

		// Registered before setItems, so every selection change re-evaluates the resolution rule
		// for the new mode.
		diagModeBtn.getSelectionModel()
				   .selectedIndexProperty()
				   .addListener(new ChangeListener<Number>() {

					   @Override
					   public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

						   refreshResolutionBtn(diagModeBtn.getItems().get(newValue.intValue()).getModeName());
					   }
				   });

		diagModeBtn.setItems(FXCollections.observableList(values));
		// Index 0 makes the first mode in the chosen list the default.
		diagModeBtn.getSelectionModel().select(0);

		// Any listener call set off by select(0) above ran before the VGA/2M items existed, so
		// refreshResolutionBtn is applied again explicitly after this.
		initResolutionBtn();

		// 0 번째 index 가 선택된 경우, 해당 resolution disable 여부를 결정짓는다.
		refreshResolutionBtn(diagModeBtn.getItems().get(0).getModeName());

		// Creates the slot canvases and their size listeners. The canvases must exist before
		// setCurrentPreview and refreshPartition use them below.
		dynamicResizeImageViewOnePartition();
		dynamicResizeImageViewTwoPartition();
		dynamicResizeImageViewFourPartition();

		// The paint overlay and gc are created here, before refreshPartition(true) clears them.
		initPaintProperty();

		// Stretches the three partition containers to the drawing pane's size; their own bounds
		// listeners then resize the slots and the overlay.
		drawingPane.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {

			@Override
			public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
				// Preview 영역
				onePartitionContainer.prefWidthProperty().setValue(newValue.getWidth());
				onePartitionContainer.prefHeightProperty().setValue(newValue.getHeight());

				twoPartionContainer.prefWidthProperty().setValue(newValue.getWidth());
				twoPartionContainer.prefHeightProperty().setValue(newValue.getHeight());

				fourPartionContainer.prefWidthProperty().setValue(newValue.getWidth());
				fourPartionContainer.prefHeightProperty().setValue(newValue.getHeight());
			}
		});

		setUIScenario();

		setListener();

		// With no images yet, setCurrentPreview picks the first slot of the ONE layout, and
		// refreshPartition(true) brings that layout forward and shows its guide label.
		setCurrentPreview();
		refreshPartition(true);

		refreshResolutionBtnVisible();
	}

	/**
	 * Hides the resolution selector in SOLUTIONIST mode; in other modes its visibility is left
	 * unchanged.
	 */
	private void refreshResolutionBtnVisible() {
		// SOLUTIONIST 모드인 경우, 해당 element invisible 처리
		if (SharedData.getInstance().getAppMode() == AppMode.SOLUTIONIST) {
			resolutionBtn.visibleProperty().setValue(false);
		}
	}

	/**
	 * Index 0 is VGA and index 1 is 2M. The rest of the class reads the selected index, not the
	 * text.
	 */
	private void initResolutionBtn() {
		List<String> values = Arrays.asList("VGA", "2M");
		resolutionBtn.setItems(FXCollections.observableList(values));
		resolutionBtn.getSelectionModel().select(0);
	}

	/**
	 * Disables the layout, mode and resolution selectors while a preview is showing or the pen is
	 * on. When re-enabling, resolution is handed back to refreshResolutionBtn, which may keep it
	 * disabled for the current mode.
	 */
	private void refreshBtns() {
		if (CameraData.getInstance().isPreviewVisible() || penBtn.selectedProperty().getValue()) {
			onePartitionBtn.disableProperty().setValue(Boolean.TRUE);
			twoPartitionBtn.disableProperty().setValue(Boolean.TRUE);
			fourPartitionBtn.disableProperty().setValue(Boolean.TRUE);
			diagModeBtn.disableProperty().setValue(Boolean.TRUE);
			resolutionBtn.disableProperty().setValue(Boolean.TRUE);
		} else {
			onePartitionBtn.disableProperty().setValue(Boolean.FALSE);
			twoPartitionBtn.disableProperty().setValue(Boolean.FALSE);
			fourPartitionBtn.disableProperty().setValue(Boolean.FALSE);
			diagModeBtn.disableProperty().setValue(Boolean.FALSE);
			refreshResolutionBtn(diagModeBtn.getSelectionModel().getSelectedItem().getModeName());
		}
	}

	private void setUIScenario() {
		// The pen stays disabled until at least one image exists; after that it is disabled only
		// while a preview is showing.
		CameraData.getInstance().previewVisibleProperty().addListener(new ChangeListener<Boolean>() {

			@Override
			public void changed(ObservableValue<? extends Boolean> observable,
					Boolean oldValue,
					Boolean newValue) {
				if (mImageFiles.size() == 0) {
					penBtn.disableProperty().setValue(Boolean.TRUE);
				} else {
					penBtn.disableProperty().setValue(newValue);
				}
			}
		});

		partitionToggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {

			@Override
			public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
				// Clicking the selected toggle would leave the group empty; reselecting oldValue
				// keeps exactly one layout chosen.
				if (newValue == null) {
					oldValue.setSelected(true);
				} else {
					// A null oldValue means this is the first selection, which needs no relayout.
					if (oldValue == null) {
						return;
					} else if (partitionToggleGroup.getSelectedToggle().equals(onePartitionBtn)) {
						mCurrentPartition = PartitionMode.ONE;
						refreshPartition(true);
					} else if (partitionToggleGroup.getSelectedToggle().equals(twoPartitionBtn)) {
						mCurrentPartition = PartitionMode.TWO;
						refreshPartition(true);
					} else {
						mCurrentPartition = PartitionMode.FOUR;
						refreshPartition(true);
					}
				}
			}
		});

		/*
		 * Pen Button (Edit 버튼) 클릭시 각 파티션에 맞게 그려질 수 있도록 선을 긋는다.
		 */
		penBtn.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				// Runs later on the FX thread. refreshBtns locks the selectors, and the remote
				// menu is disabled while drawing. Turning the pen on resizes the overlay to the
				// current layout and raises it above the previews.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						refreshBtns();

						remoteController.setDisable(newValue);

						// 선을 긋기위해 현재 화면의 mode 를 체크하고 그에 따른 width 를 계산한다.
						// 하여 canvas 에 대해 width, height 를 계산하기위해 GraphicContext를 얻어온다.
						if (newValue) {
							updatePaintCanvasSize();

							canvas.toFront();
							canvas.toFront();
							canvas.toFront();
						}
					}
				});
			}
		});
	}

	/**
	 * Loads the remote menu pane into viewContentPane and keeps its controller so the pen toggle
	 * can disable it.
	 */
	private void addRemocon() throws IOException {
		FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/remote_menu_layout2.fxml"),
				SharedData.getInstance().getResourceBundle());
		AnchorPane remotePane = (AnchorPane) loader.load();
		remoteController = (RemoteMenuLayoutController) loader.getController();
		viewContentPane.getChildren().add(remotePane);
	}

	/**
	 * Hides the guide labels of slots that already hold an image, counting shots in order: one
	 * image hides the first slot of each layout, two images also hide the second, and so on up to
	 * four. It only hides; refreshImages makes the labels of empty slots visible again.
	 */
	private void refreshGuideImages() {
		int imageCount = mImageFiles.size();
		if (imageCount >= 1) {
			oneGuideImg.setVisible(false);
			twoLeftguideImage.setVisible(false);
			fourLTGuideImage.setVisible(false);
		}

		if (imageCount >= 2) {
			twoRightGuideImage.setVisible(false);
			fourRTGuideImage.setVisible(false);
		}

		if (imageCount >= 3) {
			fourLBGuideImage.setVisible(false);
		}

		if (imageCount >= 4) {
			fourRBGuideImage.setVisible(false);
		}
	}

	// 현재 Partition 의 컨테이너를 앞으로 가져온다.
	// isCanvasReset 이 true 인 경우 paint canvas 를 초기화하고 guide image 와 preview 이미지를 다시 display 한다.
	private void refreshPartition(boolean isCanvasReset) {
		Log.e(TAG, "refreshPartition");
		switch (mCurrentPartition) {
		case ONE:
			onePartitionRootContainer.toFront();
			onePartitionRootContainer.toFront();
			onePartitionRootContainer.toFront();
			break;
		case TWO:
			twoPartionContainer.toFront();
			twoPartionContainer.toFront();
			twoPartionContainer.toFront();
			break;
		case FOUR:
			fourPartionContainer.toFront();
			fourPartionContainer.toFront();
			fourPartionContainer.toFront();
			break;
		default:
			break;
		}

		// A reset drops the drawing made for the old layout, because the overlay size and slot
		// positions differ per layout.
		if (isCanvasReset) {
			gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());// init canvas
			canvas.setImage(null);
			refreshGuideImages();
			refreshImages();
		}
	}

	// DisplayMode 가 변경된 경우, 혹은 현재 Spot이 바뀔경우 이미지들을 display 한다.
	// Retake 버튼에 의해 display 되는 경우 해당 이미지 교체
	private void refreshImages() {
		// Each slot of the current layout shows the latest image whose index falls on it, a slot
		// being the index modulo the layout size. For TWO, left takes the largest even index below
		// the count and right takes the largest odd one: with 5 images, left shows image 4 and
		// right shows image 3.
		int imageCount = mImageFiles.size();

		// 현재 이미지가 한개도 표시안된 상태이면 모드 변경시 init 해준다.
		if (imageCount <= 0) {
			// With no images, only the first slot's guide label is made visible; the other labels
			// keep their current visibility.
			switch (mCurrentPartition) {
			case ONE:
				oneGuideImg.setVisible(true);
				break;
			case TWO:
				twoLeftguideImage.setVisible(true);
				break;
			case FOUR:
				fourLTGuideImage.setVisible(true);
				break;
			default:
				break;
			}

			return;
		}

		// 이미 하나이상의 이미지가 저장되어 있는 상태. 화면에 display 를 다시 해주어야 하기때문에 이전의 정보를 가져와 보여준다.
		switch (mCurrentPartition) {
		case ONE:
			// The single layout shows the newest image.
			loadImage(mImageFiles.get(imageCount - 1), preview1, imageCount - 1);
			break;
		case TWO:
			// pri(2*n)의 Image
			loadImage(mImageFiles.get((imageCount - 1) / 2 * 2), preview2, (imageCount - 1) / 2 * 2);

			// pri(2*n+1)의 Image
			if (imageCount >= 2) {
				int index = ((imageCount - 2) / 2 * 2) + 1;
				loadImage(mImageFiles.get(index), preview3, index);
			} else {
				twoRightGuideImage.setVisible(true);
			}
			break;
		// Each corner shows the latest image at its position modulo 4. With 6 images, top-left
		// gets 4, top-right 5, bottom-left 2 and bottom-right 3, the last two coming from the
		// previous round. Corners with no image yet get their guide label back.
		case FOUR:

			// pri(4*n) 의 Image
			loadImage(mImageFiles.get(((imageCount - 1) / 4 * 4)), preview4, (imageCount - 1) / 4 * 4);

			// pri(4*n+1)의 Image
			if (imageCount >= 2) {
				int index = ((imageCount - 2) / 4 * 4) + 1;
				if (index >= imageCount) {
					return;
				}
				loadImage(mImageFiles.get(index), preview5, index);
			} else {
				fourRTGuideImage.setVisible(true);
			}

			// pri(4*n+2)의 Image
			if (imageCount >= 3) {
				int index = ((imageCount - 3) / 4 * 4) + 2;
				if (index >= imageCount) {
					return;
				}
				loadImage(mImageFiles.get(index), preview6, index);
			} else {
				fourLBGuideImage.setVisible(true);
			}

			// pri(4*n+3)의 Image
			if (imageCount >= 4) {
				int index = ((imageCount - 4) / 4 * 4) + 3;
				if (index >= imageCount) {
					return;
				}
				loadImage(mImageFiles.get(index), preview7, index);
			} else {
				fourRBGuideImage.setVisible(true);
			}

			break;
		default:
			break;
		}
	}

	// Preview 의 해당 Image 선택
	private void loadImage(File imageFile, ResizableCanvas preview, int index) {
		// Draws a stored file into a slot and records which mImageFiles entry it shows. prevIndex
		// is the slot's 0–6 position, the same numbering onPreview and onShot pass to
		// DrawingUtils. A read failure is only printed and leaves the slot's image and index
		// unchanged.
		try {
			int prevIndex = 0;
			if (preview == preview1) {
				prevIndex = 0;
			} else if (preview == preview2) {
				prevIndex = 1;
			} else if (preview == preview3) {
				prevIndex = 2;
			} else if (preview == preview4) {
				prevIndex = 3;
			} else if (preview == preview5) {
				prevIndex = 4;
			} else if (preview == preview6) {
				prevIndex = 5;
			} else {
				prevIndex = 6;
			}
			WritableImage writeImage = DrawingUtils.drawImage(imageFile, preview, prevIndex);
			preview.setImage(writeImage);
			preview.setIndex(index);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	// 사진을 한번이라도 선택한 이후 다시 해당 partition 으로 접근시 남는 preview
	// 를 선택 할 수 있게 해준다.
	private void setCurrentPreview() {

		// Chooses the slot for the next new shot as the shot count modulo the layout size. With 5
		// shots, TWO picks right (5 % 2 = 1) and FOUR picks top-right (5 % 4 = 1). ONE always
		// reuses preview1.
		int shotCount = mImageFiles.size();

		// mCurrentPreview 는 Partition(One,Two,Four) 모드에 따라 설정이 된다.
		switch (mCurrentPartition) {
		case ONE:
			mCurrentPreview = preview1;
			break;
		case TWO:
			if (shotCount % 2 == 0) { // 다음 촬영 위치 : left preview
				mCurrentPreview = preview2;
			} else {
				mCurrentPreview = preview3; // 다음 촬영 위치 : right preview
			}
			break;
		case FOUR:
			if (shotCount % 4 == 0) { // 다음 촬영 위치 : left top preview
				mCurrentPreview = preview4;
			} else if (shotCount % 4 == 1) { // 다음 촬영 위치 : right top preview
				mCurrentPreview = preview5;
			} else if (shotCount % 4 == 2) { // 다음 촬영 위치 : left bottom preview
				mCurrentPreview = preview6;
			} else if (shotCount % 4 == 3) { // 다음 촬영 위치 : right bottom preview
				mCurrentPreview = preview7;
			}
			break;
		default:
			break;
		}
	}

	private void initPaintProperty() {
		// Creates the free-hand overlay: a press starts a path, a drag extends it, and a release
		// snapshots the canvas into its stored image. Only primary-button events draw.
		canvas = new ResizableCanvas(true);
		StackPane.setAlignment(canvas, Pos.CENTER);
		drawingPane.getChildren().add(canvas);

		canvas.visibleProperty().setValue(Boolean.TRUE);
		canvas.setCursor(Cursor.CROSSHAIR);
		canvas.minWidth(0);
		canvas.minHeight(0);

		// drawingPane 에 canvas 설정 후, gc에 대한 마우스 핸들러를 등록한다.
		gc = canvas.getGraphicsContext2D();
		canvas.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {

				if (event.getButton() != MouseButton.PRIMARY) {
					return;
				}

				gc.beginPath();
				gc.moveTo(event.getX(), event.getY());
				// moveTo then lineTo to the same point starts the path at the press position
				// before any drag adds to it.
				gc.lineTo(event.getX(), event.getY());
				gc.stroke();
			}
		});

		canvas.addEventHandler(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {

				if (event.getButton() != MouseButton.PRIMARY) {
					return;
				}

				gc.lineTo(event.getX(), event.getY());
				gc.stroke();

			}
		});

		canvas.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {

				if (event.getButton() != MouseButton.PRIMARY) {
					return;
				}

				// The snapshot is stored with setImage after each stroke; the eraser and layout
				// resets drop it with setImage(null).
				WritableImage wim = new WritableImage((int) canvas.getWidth(), (int) canvas.getHeight());
				canvas.snapshot(null, wim);
				canvas.setImage(wim);
			}
		});

		// Reselects the previous colour when the active one is clicked again, so the group keeps a
		// selection. Each toggle maps to a full-intensity RGB stroke colour.
		colorToggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {

			@Override
			public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
				if (newValue == null) {
					oldValue.setSelected(true);
				} else {
					if (colorToggleGroup.getSelectedToggle().equals(redPaint)) {
						gc.setStroke(Color.rgb(0xFF, 0x00, 0x00));
					} else if (colorToggleGroup.getSelectedToggle().equals(yellowPaint)) {
						gc.setStroke(Color.rgb(0xFF, 0xFF, 0x00));
					} else if (colorToggleGroup.getSelectedToggle().equals(greenPaint)) {
						gc.setStroke(Color.rgb(0x00, 0xFF, 0x00));
					} else if (colorToggleGroup.getSelectedToggle().equals(cyanPaint)) {
						gc.setStroke(Color.rgb(0x00, 0xFF, 0xFF));
					} else if (colorToggleGroup.getSelectedToggle().equals(bluePaint)) {
						gc.setStroke(Color.rgb(0x00, 0x00, 0xFF));
					} else if (colorToggleGroup.getSelectedToggle().equals(pinkPaint)) {
						gc.setStroke(Color.rgb(0xFF, 0x00, 0xFF));
					} else if (colorToggleGroup.getSelectedToggle().equals(blackPaint)) {
						gc.setStroke(Color.rgb(0x00, 0x00, 0x00));
					} else if (colorToggleGroup.getSelectedToggle().equals(whitePaint)) {
						gc.setStroke(Color.rgb(0xff, 0xff, 0xff));
					}
				}
			}
		});

		// With the pen off, the overlay ignores the mouse, so clicks reach the slot canvases and
		// guide labels beneath it.
		canvas.mouseTransparentProperty().bind(penBtn.selectedProperty().not());

		// The initial stroke is red and 2 pixels wide until a colour toggle changes it.
		gc.setStroke(Color.RED);
		gc.setLineWidth(2);
	}

	/*
	 * onePartitionConatiner 의 bound size 가 변경된 경우, Preview 영역에 대한 이미지 혹은 카메라 프리뷰를
	 * 다시 그려주도록 한다.
	 */
	private void dynamicResizeImageViewOnePartition() {
		// Creates preview1 once; a second call returns early. Adding at index 0 puts the canvas
		// behind the container's other children, and a listener resizes it whenever the container
		// resizes.
		if (preview1 != null) {
			return;
		}

		preview1 = new ResizableCanvas(true);
		preview1.minWidth(0);
		preview1.minHeight(0);
		StackPane.setAlignment(preview1, Pos.CENTER);
		onePreviewContainer.getChildren().add(0, preview1);

		preview1.setOnMouseClicked(previewClickHandler);

		onePartitionContainer.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {

			@Override
			public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
				// The margin is subtracted from both dimensions before Utils.getRecommendBounds is
				// asked for a size, so a 660×500 container asks for 640×480. The overlay follows
				// only while ONE is the active layout.
				Size size = Utils.getRecommendBounds(newValue.getWidth() - PREVIEW_MARGIN,
						newValue.getHeight() - PREVIEW_MARGIN);

				// 현재 mode 가 ONE 인 경우, Paint 에 대한 캔버스 처리
				if (mCurrentPartition == PartitionMode.ONE) {
					canvas.widthProperty().setValue(size.width);
					canvas.heightProperty().setValue(size.height);
				}

				onePreviewContainer.prefWidthProperty().setValue(size.width);
				onePreviewContainer.prefHeightProperty().setValue(size.height);

				oneGuideImg.prefWidthProperty().setValue(size.width);
				oneGuideImg.prefHeightProperty().setValue(size.height);
				preview1.widthProperty().setValue(size.width);
				preview1.heightProperty().setValue(size.height);

				refreshDrawingPane();
			}
		});

		// Sizes preview1 once from the container's current bounds, before any change event
		// arrives.
		Size size = Utils.getRecommendBounds(onePartitionContainer.getWidth() - PREVIEW_MARGIN,
				onePartitionContainer.getHeight() - PREVIEW_MARGIN);

		preview1.widthProperty().setValue(size.width);
		preview1.heightProperty().setValue(size.height);
	}

	// 특정 preview 의 width, height 가 변경됨으로 인해 drawingPane 의 최소 높이, 넚이를
	// requestLayout 을 통해 계산한다.
	private void refreshDrawingPane() {
		// Deferred with runLater so the layout request runs after the current bounds-change
		// handling has returned.
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				drawingPane.requestLayout();
			}
		});
	}

	/**
	 * Creates preview2 and preview3 once. Only the left zone's bounds are observed, and both
	 * halves get the same size from it.
	 */
	private void dynamicResizeImageViewTwoPartition() {
		if (preview2 != null) {
			return;
		}

		preview2 = new ResizableCanvas(true);
		preview2.minWidth(0);
		preview2.minHeight(0);
		StackPane.setAlignment(preview2, Pos.CENTER);
		twoPreviewLeftContainer.getChildren().add(0, preview2);
		preview2.setOnMouseClicked(previewClickHandler);

		preview3 = new ResizableCanvas(true);
		preview3.minWidth(0);
		preview3.minHeight(0);
		StackPane.setAlignment(preview3, Pos.CENTER);
		twoRightPreviewContainer.getChildren().add(0, preview3);
		preview3.setOnMouseClicked(previewClickHandler);

		twoLeftZoneContainer.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {

			@Override
			public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
				Size size = Utils.getRecommendBounds(newValue.getWidth() - PREVIEW_MARGIN,
						newValue.getHeight() - PREVIEW_MARGIN);

				// 현재 mode 가 TWO 인 경우, Paint 에 대한 캔버스 처리
				if (mCurrentPartition == PartitionMode.TWO) {
					// The overlay spans both halves: a 400×300 slot gives an 802×300 overlay.
					canvas.widthProperty().setValue(size.width * 2 + 2);
					canvas.heightProperty().setValue(size.height);
				}

				twoPreviewLeftContainer.prefWidthProperty().setValue(size.width);
				twoPreviewLeftContainer.prefHeightProperty().setValue(size.height);

				twoRightPreviewContainer.prefWidthProperty().setValue(size.width);
				twoRightPreviewContainer.prefHeightProperty().setValue(size.height);

				twoLeftguideImage.prefWidthProperty().setValue(size.width);
				twoLeftguideImage.prefHeightProperty().setValue(size.height);

				twoRightGuideImage.prefWidthProperty().setValue(size.width);
				twoRightGuideImage.prefHeightProperty().setValue(size.height);

				preview2.widthProperty().setValue(size.width);
				preview2.heightProperty().setValue(size.height);

				preview3.widthProperty().setValue(size.width);
				preview3.heightProperty().setValue(size.height);

				refreshDrawingPane();
			}
		});
	}

	/**
	 * Creates the four corner canvases and sizes all four from the top-left zone's bounds.
	 */
	private void dynamicResizeImageViewFourPartition() {
		preview4 = new ResizableCanvas(true);
		preview4.minWidth(0);
		preview4.minHeight(0);
		StackPane.setAlignment(preview4, Pos.CENTER);
		fourLTPreviewContainer.getChildren().add(0, preview4);
		preview4.setOnMouseClicked(previewClickHandler);

		preview5 = new ResizableCanvas(true);
		preview5.minWidth(0);
		preview5.minHeight(0);
		StackPane.setAlignment(preview5, Pos.CENTER);
		fourRTPreviewContainer.getChildren().add(0, preview5);
		preview5.setOnMouseClicked(previewClickHandler);

		preview6 = new ResizableCanvas(true);
		preview6.minWidth(0);
		preview6.minHeight(0);
		StackPane.setAlignment(preview6, Pos.CENTER);
		fourLBPreviewContainer.getChildren().add(0, preview6);
		preview6.setOnMouseClicked(previewClickHandler);

		preview7 = new ResizableCanvas(true);
		preview7.minWidth(0);
		preview7.minHeight(0);
		StackPane.setAlignment(preview7, Pos.CENTER);
		fourRBPreviewContainer.getChildren().add(0, preview7);
		preview7.setOnMouseClicked(previewClickHandler);

		fourLTContainer.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {

			@Override
			public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
				Size size = Utils.getRecommendBounds(newValue.getWidth() - PREVIEW_MARGIN,
						newValue.getHeight() - PREVIEW_MARGIN);

				if (mCurrentPartition == PartitionMode.FOUR) {
					// The overlay covers the 2×2 grid: 400×300 slots give an 802×602 overlay.
					canvas.widthProperty().setValue(size.width * 2 + 2);
					canvas.heightProperty().setValue(size.height * 2 + 2);
				}

				fourLTPreviewContainer.prefWidthProperty().setValue(size.width);
				fourLTPreviewContainer.prefHeightProperty().setValue(size.height);

				fourRTPreviewContainer.prefWidthProperty().setValue(size.width);
				fourRTPreviewContainer.prefHeightProperty().setValue(size.height);

				fourLBPreviewContainer.prefWidthProperty().setValue(size.width);
				fourLBPreviewContainer.prefHeightProperty().setValue(size.height);

				fourRBPreviewContainer.prefWidthProperty().setValue(size.width);
				fourRBPreviewContainer.prefHeightProperty().setValue(size.height);

				fourLTGuideImage.prefWidthProperty().setValue(size.width);
				fourLTGuideImage.prefHeightProperty().setValue(size.height);

				fourRTGuideImage.prefWidthProperty().setValue(size.width);
				fourRTGuideImage.prefHeightProperty().setValue(size.height);

				fourLBGuideImage.prefWidthProperty().setValue(size.width);
				fourLBGuideImage.prefHeightProperty().setValue(size.height);

				fourRBGuideImage.prefWidthProperty().setValue(size.width);
				fourRBGuideImage.prefHeightProperty().setValue(size.height);

				preview4.widthProperty().setValue(size.width);
				preview4.heightProperty().setValue(size.height);

				preview5.widthProperty().setValue(size.width);
				preview5.heightProperty().setValue(size.height);

				preview6.widthProperty().setValue(size.width);
				preview6.heightProperty().setValue(size.height);

				preview7.widthProperty().setValue(size.width);
				preview7.heightProperty().setValue(size.height);

				refreshDrawingPane();
			}
		});
	}

	/*
	 * 현재 Partition 에 대한 paint canvas 의 width, height 를 측정한다.
	 * 
	 * 해당 method 는 isPenBtn.selectedProperty 에 true 에 대해서만 호출 된다.
	 */
	private void updatePaintCanvasSize() {
		// Recomputes the overlay size the same way the layout bounds listeners do, for when the
		// pen is turned on without a resize. It runs later on the FX thread and then asks
		// drawingPane for a new layout.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				Size size;
				// Canvas size Set

				switch (mCurrentPartition) {
				case ONE:
					Bounds bound = onePartitionContainer.getLayoutBounds();
					size = Utils.getRecommendBounds(bound.getWidth() - PREVIEW_MARGIN, bound.getHeight() - PREVIEW_MARGIN);
					canvas.widthProperty().setValue(size.width);
					canvas.heightProperty().setValue(size.height);

					Log.e(TAG, "updatePaintCanvas:" + size);
					break;

				case TWO:
					bound = twoLeftZoneContainer.getLayoutBounds();
					size = Utils.getRecommendBounds(bound.getWidth() - PREVIEW_MARGIN, bound.getHeight() - PREVIEW_MARGIN);
					canvas.widthProperty().setValue(size.width * 2 + 2);
					canvas.heightProperty().setValue(size.height);
					Log.e(TAG, "updatePaintCanvas:" + size);
					break;
				case FOUR:
					bound = fourLTContainer.getLayoutBounds();
					size = Utils.getRecommendBounds(bound.getWidth() - PREVIEW_MARGIN, bound.getHeight() - PREVIEW_MARGIN);
					canvas.widthProperty().setValue(size.width * 2 + 2);
					canvas.heightProperty().setValue(size.height * 2 + 2);
					Log.e(TAG, "updatePaintCanvas:" + size);
					break;
				}

				drawingPane.requestLayout();
			}
		});
	}

	/**
	 * Opens a modal, resizable zoom window for mImageFiles[index], styled with the skin or hair
	 * stylesheet plus the chart stylesheet. The file is handed to the controller after show(), and
	 * the window is then maximized.
	 */
	private void launchZoomWindow(int index) {
		try {
			FXMLLoader loader = new FXMLLoader(AramLite.class.getResource("fxml/zoom_layout.fxml"),
					SharedData.getInstance().getResourceBundle());
			Parent root = (Parent) loader.load();
			ZoomLayoutController controller = (ZoomLayoutController) loader.getController();
			Stage stage = new Stage();
			stage.setTitle(Define.getInstance().getDisplayAppName());

			InputStream stream = null;
			if (SharedData.getInstance().getAppMode() == AppMode.SOLUTIONIST) {
				stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_skin-s.png");
			} else {
				stream = AramLite.class.getResourceAsStream("fxml/css/image/icon_wizard.png");
			}

			stage.getIcons().add(new Image(stream));
			Scene scene = new Scene(root);
			
			if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
				scene.getStylesheets().add(skinThemeUrl);
			} else {
				scene.getStylesheets().add(hairThemeUrl);
			}
			scene.getStylesheets().add(themeUrl1);
			stage.setScene(scene);
			stage.setResizable(true);
			stage.setWidth(656);
			stage.setHeight(518);
			stage.setMinHeight(518);
			stage.setMinWidth(656);

			stage.initStyle(StageStyle.DECORATED);
			stage.initModality(Modality.APPLICATION_MODAL);
			// Centres on the main stage using the fixed 656×518 size set above, since the window
			// is not yet shown.
			double xPos = SharedData.getInstance().getStage().getX() + SharedData.getInstance().getStage().getWidth() / 2.
					- (stage.getWidth() / 2.);
			double yPos = SharedData.getInstance().getStage().getY() + SharedData.getInstance().getStage().getHeight() / 2.
					- (stage.getHeight() / 2.);
			stage.setX(xPos);
			stage.setY(yPos);
			stage.show();

			controller.setImageFile(mImageFiles.get(index));
			stage.setMaximized(true);
			if (stream != null) {
				stream.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Attaches or detaches mKeyListener on the shared CameraData, so device key presses reach this
	 * screen only while it is registered.
	 */
	public void setKeyListener(boolean listen) {
		if (listen) {
			CameraData.getInstance().setKeyListener(mKeyListener);
		} else {
			CameraData.getInstance().removeKeyListener(mKeyListener);
		}
	}

	@FXML
	private void previewCancelAction(ActionEvent event) {
		// 하나의 Preview 에 X 선 버튼을 눌러 프리뷰를 종료했기때문에 다른 화면도 영향을 주지 않기 위해 필요함.
		forceStopPreview();
	}

	private void penModeBtnAction(ActionEvent event) {
		boolean isVisible = canvas.visibleProperty().getValue();
		canvas.visibleProperty().setValue(!isVisible);
	}

	/**
	 * Attached to every slot canvas. A left click during a preview takes the shot, the same as a
	 * guide-label click. A right click outside a preview makes the clicked canvas current and
	 * opens Retake/Zoom at the pointer. A left click outside a preview does nothing here.
	 */
	EventHandler<MouseEvent> previewClickHandler = new EventHandler<MouseEvent>() {

		@Override
		public void handle(MouseEvent event) {
			Log.e(TAG, "previewClicked");

			if (event.getButton() == MouseButton.PRIMARY) {
				if (CameraData.getInstance().isPreviewVisible()) {
					// 현재 프리뷰인 경우에는 shot 을 요청한다.
					if (SharedData.getInstance().getWebCamInstance() != null) {
						webCamInst.takeShot(true);
					} else {
						LiteCamera camera = CameraData.getInstance().getCameraInstance();
						if (resolutionBtn.getSelectionModel().getSelectedIndex() == 0) {
							camera.takeShot(true);
						} else {
							camera.takeShot2M(true);
						}
					}
				}
			} else if (event.getButton() == MouseButton.SECONDARY) {

				// 현재 preview 모드인 경우에는 아무런 동작 안함.
				if (CameraData.getInstance().isPreviewVisible()) {
					return;
				}

				// The event source is the clicked slot canvas; making it current lets Retake and
				// Zoom act on it.
				ResizableCanvas preview = (ResizableCanvas) event.getSource();
				mCurrentPreview = preview;
				makeOptionContextMenu(event.getScreenX(), event.getScreenY());
				optionContextMenu.show(SharedData.getInstance().getStage(), event.getScreenX(), event.getScreenY());
			}
		}
	};

	/**
	 * Forces VGA and disables the selector for HairPoreStatus, HairThickness and CuticleStatus1000
	 * on HAIR2, and for CuticleStatus in SOLUTIONIST mode. For every other mode the selector is
	 * enabled and the current choice is kept.
	 */
	private void refreshResolutionBtn(String mode) {
		boolean isDisable = false;

		Log.e(TAG, "refreshResolutionBtn-mode:" + mode);

		if (((mode.equals("HairPoreStatus") ||
				mode.equals("HairThickness")
				|| mode.equals("CuticleStatus1000"))
				&& SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE)
				|| (mode.equals("CuticleStatus") && SharedData.getInstance().getAppMode() == AppMode.SOLUTIONIST)) {
			isDisable = true;
		}

		if (isDisable) {
			resolutionBtn.getSelectionModel().select(0);
		}
		resolutionBtn.disableProperty().setValue(isDisable);
	}

	/**
	 * Right-button handler that reopens optionContextMenu at the pointer unless a preview is
	 * showing, then fixes the menu's width at 400.
	 */
	EventHandler<MouseEvent> contextMenuHandler = new EventHandler<MouseEvent>() {

		@Override
		public void handle(MouseEvent event) {
			Log.e(TAG, "contextMenuHandler clicked");
			if (!event.isSecondaryButtonDown()) {
				return;
			}

			// 현재 preview 모드인 경우에는 아무런 동작 안함.
			if (CameraData.getInstance().isPreviewVisible()) {
				return;
			}

			Log.e(TAG, "event:" + event);
			Log.e(TAG, "contextMenu:" + optionContextMenu);
			optionContextMenu.show(SharedData.getInstance().getStage(), event.getScreenX(), event.getScreenY());
			optionContextMenu.minWidthProperty().setValue(400);
			optionContextMenu.maxWidthProperty().setValue(400);
			optionContextMenu.prefWidthProperty().setValue(400);
		}
	};

	/**
	 * Camera callbacks shared by the device camera and the webcam, since InitWebcamTask registers
	 * this same object. Preview, shot and ready events go to the methods below; connection changes
	 * are handled here on the FX thread.
	 */
	CameraListener listener = new CameraListener() {

		@Override
		public boolean onPreview(byte[] data) {
			return ViewLayoutController.this.onPreview(data);
		}

		@Override
		public boolean onShot(byte[] data) {
			return ViewLayoutController.this.onShot(data);
		}

		@Override
		public boolean onConnection(CONNECTION_STATE state) {

			// A disconnect stops the preview. A WIFI connection finishes a preview requested while
			// offline. Losing the device to another one stops the preview only if one is showing.
			// Every path returns false.
			if (state == CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED) {
				Platform.runLater(new Runnable() {

					@Override
					public void run() {
						stopPreview(false);
					}
				});
			} else if (state == CONNECTION_STATE.CONNECTION_STATE_WIFI) {
				Platform.runLater(new Runnable() {

					@Override
					public void run() {
						// 장비가 접속 완료 되었으나 Retain Preview 하는 경우에 처리
						if (isCameraPreviewRequest) {
							setCurrentPreview();
							startDevicePreview();
							isCameraPreviewRequest = false;
						}
					}
				});
			} else if (state == CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED_BY_OTHER_DEVICE) {
				Platform.runLater(new Runnable() {

					@Override
					public void run() {
						// 다른 기기에 의해 연결이 끊긴 경우 Preview 중이면 종료한다.
						if (CameraData.getInstance().isPreviewVisible()) {
							stopPreview(false);
						}
					}
				});
			}
			return false;
		}

		@Override
		public boolean onPreviewReady() {
			return ViewLayoutController.this.onPreviewReady();
		}

		@Override
		public void onApScanComplete() {

		}

		@Override
		public void onGetSerialNumber(String serialNumber) {
		}

		@Override
		public void onGetThicknessRatio(String mode, String ratio) {
		}

	};

	public void setListener() {
		CameraData.getInstance().setCameraListener(listener);
	}

	private KeyListener mKeyListener = new KeyListener() {

		@Override
		public boolean onKey(KEY_ID keyId, KEY_STATE state) {
			// Maps device keys: the camera key starts a preview or shoots, up/down switch mode or
			// stop a preview, and CO-off stops a device preview. While the pen is on or a progress
			// dialog is up, each key returns true without acting.
			Log.i(TAG, "keyId : " + keyId + ", state : " + state);

			if (penBtn.selectedProperty().getValue()) {
				return true;
			}

			if (Utils.isProgressDialogShowing()) {
				return true;
			}

			switch (keyId) {
			case KEY_ID_MENU_CAMERA: // Preview 영역이 아닌 경우, Preview 요청, Preview 영역인 경우 촬영
				Log.i(TAG,
					  "CameraData.getInstance().getCameraInstance().getConnectionState():"
							  + CameraData.getInstance().getCameraInstance().getConnectionState());
				// In a preview the camera key shoots. After a device shot the connection is
				// checked again, and if it is lost a reconnect is started so the WIFI callback can
				// resume the preview.
				if (CameraData.getInstance().isPreviewVisible()) {
					if (SharedData.getInstance().getWebCamInstance() != null) {
						webCamInst.takeShot(true);
						return true;
					} else {
						LiteCamera camera = CameraData.getInstance().getCameraInstance();
						if (resolutionBtn.getSelectionModel().getSelectedIndex() == 0) {
							camera.takeShot(true);
						} else {
							camera.takeShot2M(true);
						}
					}

					if (CameraData.getInstance().getCameraInstance().getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_WIFI
							|| CameraData.getInstance().getCameraInstance()
										 .getConnectionState() == CONNECTION_STATE.CONNECTION_STATE_USB) {
						return true;
					} else {
						// 접속이 안되어 있음. 장비에대한 접속을 시도 한다.
						if (!CameraData.getInstance().isPingProcessRunning()) {
							CameraData.getInstance().getCameraInstance().makeCameraPing();
							CameraData.getInstance().getCameraInstance().makeSocket();
							isCameraPreviewRequest = true;
							return true;
						} else {
							Utils.showDisconnectDialog();
							return false;
						}
					}
				} else { // Preview 영역이 아니면 Preview 요청.
					// Coordinates of -1 make launchPreview centre the webcam chooser on the slot
					// instead of placing it at a click point.
					setCurrentPreview();
					launchPreview(-1, -1);
					return true;
				}

			case KEY_ID_MENU_DOWN:
			case KEY_ID_MENU_UP:
				// While the webcam chooser is open, the up/down keys are left to it.
				if (hairLossContextMenu != null && hairLossContextMenu.isShowing()) {
					Log.i(TAG, "hairLossContextMenu : " + hairLossContextMenu.isShowing());
					return true;
				} else {
					if (CameraData.getInstance().isPreviewVisible()) {
						forceStopPreview();
						return true;
					} else {
						if (keyId == KEY_ID.KEY_ID_MENU_UP) {
							changeMode(true);
						} else {
							changeMode(false);
						}
					}
				}
				break;
			case KEY_ID_MENU_MODE:
				return true;
			case KEY_ID_MENU_CO_OFF: // CO 센서 off
				// CO-off stops only device previews; with a webcam in use the key is ignored.
				if (SharedData.getInstance().getWebCamInstance() == null) {
					if (CameraData.getInstance().isPreviewVisible()) {
						stopPreview(false);
					}
				}
				return true;
			default:
			}
			return false;
		}
	};

	/**
	 * Steps the mode selection with wrap-around: with five modes, up from index 0 goes to 4, and
	 * down from 4 goes to 0.
	 */
	private void changeMode(boolean isUp) {

		ObservableList<ModeEnum> items = diagModeBtn.getItems();
		int size = items.size();
		int selectIndex = diagModeBtn.getSelectionModel().getSelectedIndex();

		if (isUp) {
			if (--selectIndex < 0) {
				selectIndex = size - 1;
			}
		} else {
			if (++selectIndex >= size) {
				selectIndex = 0;
			}
		}
		diagModeBtn.getSelectionModel().select(selectIndex);
		// convert resolution
		refreshResolutionBtn(diagModeBtn.getItems().get(selectIndex).getModeName());
	}

	/**
	 * Draws one preview frame into the current slot. Frames that arrive after the preview has
	 * closed return true at once. The slot's 0–6 position picks the DrawingUtils drawing index.
	 * Webcam frames and certain hair modes go through drawImageWebcam; the rest go through
	 * drawImage.
	 */
	public boolean onPreview(final byte[] bytes) {
		try {
			// Close 이후 들어오는 Preview Image 는 무시한다.
			if (!CameraData.getInstance().isPreviewVisible()) {
				return true;
			}

			// The slot's stored image is cleared on every frame shown while the preview is open.
			mCurrentPreview.setImage(null);

			int index = 0;

			if (mCurrentPreview == preview1) {
				index = 0;
			} else if (mCurrentPreview == preview2) {
				index = 1;
			} else if (mCurrentPreview == preview3) {
				index = 2;
			} else if (mCurrentPreview == preview4) {
				index = 3;
			} else if (mCurrentPreview == preview5) {
				index = 4;
			} else if (mCurrentPreview == preview6) {
				index = 5;
			} else {
				index = 6;
			}

			if (SharedData.getInstance().getWebCamInstance() != null) {
				DrawingUtils.drawImageWebcam(bytes, mCurrentPreview, index, true);
				return false;
			} else {
				final ModeEnum selectItem = diagModeBtn.getSelectionModel().getSelectedItem();

				// WIZARD decides by mode alone, sending HairPoreStatus, HairThickness and
				// CuticleStatus1000 to drawImageWebcam. SOLUTIONIST decides by diagnosis type too;
				// for example, on HAIR3 only CuticleStatus does.
				if (SharedData.getInstance().getAppMode() == AppMode.WIZARD) {
					if (selectItem.getModeName().equals("HairPoreStatus")
							|| selectItem.getModeName().equals("HairThickness")
							|| selectItem.getModeName().equals("CuticleStatus1000")) {
						DrawingUtils.drawImageWebcam(bytes, mCurrentPreview, index, true);
					} else {
						DrawingUtils.drawImage(bytes, mCurrentPreview, index);
					}
				} else if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
					DrawingUtils.drawImage(bytes, mCurrentPreview, index);
				} else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE) {
					if (selectItem.getModeName().equals("HairPoreStatus")
							|| selectItem.getModeName().equals("HairThickness")) {
						DrawingUtils.drawImageWebcam(bytes, mCurrentPreview, index, true);
					} else {
						DrawingUtils.drawImage(bytes, mCurrentPreview, index);
					}
				} else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR3_TYPE) {
					if (selectItem.getModeName().equals("CuticleStatus")) {
						DrawingUtils.drawImageWebcam(bytes, mCurrentPreview, index, true);
					} else {
						DrawingUtils.drawImage(bytes, mCurrentPreview, index);
					}
				}
			}
		} catch (IOException ex) {
			Logger.getLogger(ViewLayoutController.class.getName())
				  .log(Level.SEVERE, null, ex);
		}
		return false;
	}

	/**
	 * Called when the device reports it is ready. On the FX thread it stops both pending timers,
	 * hides the progress dialog, calls CameraData.startPreview and refreshes the selector locks.
	 */
	public boolean onPreviewReady() {
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				// Either timer may still be pending; stopping both keeps the delayed dialog and
				// the timeout stop from firing after readiness.
				if (showProgressWorker != null) {
					showProgressWorker.stop();
				}
				if (progressTimeoutWorker != null) {
					progressTimeoutWorker.stop();
				}
				Utils.hideProgressDialog();
				CameraData.getInstance().startPreview();
				refreshBtns();
			}
		});
		return false;
	}

	/**
	 * Saves a captured frame and shows it in the current slot, on the FX thread. Null data reports
	 * FailShot and stops the preview. Otherwise the image is resized, written as a JPEG under the
	 * skin or hair save path, and either appended to mImageFiles or, for a retake, stored in place
	 * of mImageFiles[mShotCurrentIndex].
	 */
	public boolean onShot(final byte[] bytes) {
		Platform.runLater(new Runnable() {

			@Override
			public void run() {

				if (SharedData.getInstance().getWebCamInstance() != null) {
					// The shutter sound is played only for webcam shots.
					Utils.playSound("shutter.wav");
				}

				File dir = null;

				if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
					dir = new File(Define.getInstance().getSkinViewImageSavePath());
				} else {
					dir = new File(Define.getInstance().getHairViewImageSavePath());
				}

				// The save directory is created on demand before anything is written.
				if (!dir.exists()) {
					dir.mkdirs();
				}

				if (bytes == null) {
					Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("FailShot"));
					stopPreview(false);
					return;
				}

				// Stops the device preview as soon as non-null data arrives, before decoding and
				// saving.
				CameraData.getInstance().getCameraInstance().stopPreview();

				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				File imageFile = null;
				if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
					imageFile = new File(Define.getInstance().getSkinViewImageSavePath() + getSaveFileName());
				} else {
					imageFile = new File(Define.getInstance().getHairViewImageSavePath() + getSaveFileName());
				}

				BufferedImage image = null;
				BufferedImage resizeImage = null;
				int imageIndex = -1;
				try {
					image = ImageIO.read(bais);

					// Images 1600 pixels wide or more are resized with 1600×1200 as the target;
					// smaller ones use 640×480.
					if (image.getWidth() >= 1600) {
						resizeImage = Scalr.resize(image, 1600, 1200);
					} else {
						resizeImage = Scalr.resize(image, 640, 480);
					}

					ImageIO.write(resizeImage, "jpg", imageFile);
					// The retake index is copied here because stopPreview(true) below resets
					// mShotCurrentIndex to -1, and the index is still needed afterwards to label
					// the slot.
					imageIndex = mShotCurrentIndex;

					if (mShotCurrentIndex != -1) {
						// index 가 설정되어 있으면 Replace, 아니면 Add.
						mImageFiles.set(mShotCurrentIndex, imageFile);
					} else {
						mImageFiles.add(imageFile);
					}
				} catch (Exception ex) {
					// A failure in decoding, resizing or writing shows FailShot and leaves
					// mImageFiles unchanged, because set/add run only after a successful write.
					Logger.getLogger(DiagnosisLayoutController.class.getName())
						  .log(Level.SEVERE, null, ex);

					Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("FailShot"));
				} finally {
					// The buffered images are flushed and the byte stream closed however the try
					// block ends.
					if (resizeImage != null) {
						resizeImage.flush();
					}
					if (image != null) {
						image.flush();
					}
					if (bais != null) {
						try {
							bais.close();
						} catch (IOException ex) {
							Logger.getLogger(ViewLayoutController.class.getName())
								  .log(Level.SEVERE, null, ex);
						}
					}
				}

				// stopPreview redraws the stored images through refreshImages before the new file
				// is drawn into the slot below.
				stopPreview(true);

				try {
					// The slot's 0–6 position in this canvas list is the same drawing index used
					// by loadImage and onPreview.
					WritableImage writeImage = DrawingUtils.drawImage(imageFile, mCurrentPreview,
							Arrays.asList(preview1, preview2, preview3, preview4, preview5, preview6, preview7)
								  .indexOf(mCurrentPreview));
					mCurrentPreview.setImage(writeImage);

					// A new shot is the last list entry; a retake keeps its original index.
					if (imageIndex != -1) {
						mCurrentPreview.setIndex(imageIndex);
					} else {
						mCurrentPreview.setIndex(mImageFiles.size() - 1);
					}
					setGuideImageVisible(false);
				} catch (IOException ex) {
					setGuideImageVisible(true);
				}
			}

		});

		return false;
	}

	/**
	 * Builds the JPEG name from prefix, mode name, resolution and time, e.g.
	 * SKINVIEW_Pore_2M_yyyyMMdd_HHmmss.jpg when index 1 is selected. As a side effect it updates
	 * mCurrentResolution. Outside WIZARD, any hair type other than HAIR2 gets the HAIRVIEW_III
	 * prefix.
	 */
	private String getSaveFileName() {

		String mode = diagModeBtn.getSelectionModel().getSelectedItem().getModeName();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String dateStr = dateFormat.format(new Date(System.currentTimeMillis()));

		// Index 1 of resolutionBtn is recorded as 2M; any other index is recorded as VGA.
		if (resolutionBtn.getSelectionModel().getSelectedIndex() == 1)
			mCurrentResolution = "2M";
		else
			mCurrentResolution = "VGA";

		if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE)
			return String.format("SKINVIEW_%s_%s_%s.jpg", mode, mCurrentResolution, dateStr);
		else {
			// App WIZARD
			if (SharedData.getInstance().getAppMode() == AppMode.WIZARD)
				return String.format("HAIRVIEW_%s_%s_%s.jpg", mode, mCurrentResolution, dateStr);
			// App SOLUTIONIST : II & III
			else {
				if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE)
					return String.format("HAIRVIEW_II_%s_%s_%s.jpg", mode, mCurrentResolution, dateStr);
				else
					return String.format("HAIRVIEW_III_%s_%s_%s.jpg", mode, mCurrentResolution, dateStr);

			}
		}
	}

	/**
	 * Shows the progress dialog 300 ms after a preview start, so a quick ready signal can stop it
	 * before it appears. It plays once per start.
	 */
	Timeline showProgressWorker = new Timeline(new KeyFrame(Duration.millis(300), new EventHandler<ActionEvent>() {

		// KeyFrame event handler
		@Override
		public void handle(javafx.event.ActionEvent event) {
			Utils.showProgressDialog();
		}
	}));

	/**
	 * Fires 10 s after a preview start unless readiness or task completion stops it first. It then
	 * hides the progress dialog, shows InitError and stops the preview.
	 */
	Timeline progressTimeoutWorker = new Timeline(new KeyFrame(Duration.millis(10000), new EventHandler<ActionEvent>() {

		// KeyFrame event handler
		@Override
		public void handle(javafx.event.ActionEvent event) {
			Utils.hideProgressDialog();
			Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("InitError"));
			stopPreview(false);
		}
	}));

	/**
	 * Starts the device camera on the current slot: clears the overlay, hides the slot's guide
	 * label, and asks CameraData for a preview with the LED index tied to the mode and diagnosis
	 * type. The boolean passed alongside is true when 2M is selected; calls that pass only the
	 * index send no resolution flag.
	 */
	private void startDevicePreview() {

		gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());// init canvas
		canvas.setImage(null);

		setGuideImageVisible(false);

		final String mode = diagModeBtn.getSelectionModel().getSelectedItem().getModeName();

		if (SharedData.getInstance().getCurrentDiagType() == SharedData.SKIN_TYPE) {
			if (mode.equals("Pore")) {
				CameraData.getInstance()
						  .startPreview(LED.getInstance().getPore30Index(),
										resolutionBtn.getSelectionModel().getSelectedIndex() == 1);
			} else if (mode.equals("Melanin")) {
				CameraData.getInstance()
						  .startPreview(LED.getInstance().getMelaninIndex(),
										resolutionBtn.getSelectionModel().getSelectedIndex() == 1);
			} else if (mode.equals("Trouble")) {
				CameraData.getInstance()
						  .startPreview(LED.getInstance().getAcneIndex(),
										resolutionBtn.getSelectionModel().getSelectedIndex() == 1);
			} else if (mode.equals("Wrinkle")) {
				CameraData.getInstance()
						  .startPreview(LED.getInstance().getWrinkleIndex(),
										resolutionBtn.getSelectionModel().getSelectedIndex() == 1);
			} else if (mode.equals("Sensitivity")) {
				CameraData.getInstance()
						  .startPreview(LED.getInstance().getSensitiveIndex(),
										resolutionBtn.getSelectionModel().getSelectedIndex() == 1);
			}
		} else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR2_TYPE) {
			if (mode.equals("HairLoss")) {
				CameraData.getInstance()
						  .startPreview(LED.getInstance().get1XIndex());
			} else if (mode.equals("ScalpStatus")) {
				CameraData.getInstance()
						  .startPreview(LED.getInstance().getScalpStatusIndex(),
										resolutionBtn.getSelectionModel().getSelectedIndex() == 1);
			} else if (mode.equals("HairDensity")) {
				CameraData.getInstance()
						  .startPreview(LED.getInstance().getScalpStatusIndex(),
										resolutionBtn.getSelectionModel().getSelectedIndex() == 1);
			} else if (mode.equals("KeratinOfScalp")) {
				CameraData.getInstance()
						  .startPreview(LED.getInstance().getKeratinIndex(),
										resolutionBtn.getSelectionModel().getSelectedIndex() == 1);
			} else if (mode.equals("ExposureOfScalp")) {

				CameraData.getInstance()
						  .startPreview(LED.getInstance().getRednessIndex(),
										resolutionBtn.getSelectionModel().getSelectedIndex() == 1);
			} else if (mode.equals("HairThickness")) {
				CameraData.getInstance().startPreview(LED.getInstance().getHairThicknessIndex());
			} else if (mode.equals("HairPoreStatus")) {
				CameraData.getInstance().startPreview(LED.getInstance().getHairPoreIndex());
			} else if (mode.equals("CuticleStatus")) {
				CameraData.getInstance().startPreview(LED.getInstance().getHairCuticleIndex(),
						resolutionBtn.getSelectionModel().getSelectedIndex() == 1);
			} else if (mode.equals("HairAcne")) {
				CameraData.getInstance()
						  .startPreview(LED.getInstance().getHairAcneIndex(),
										resolutionBtn.getSelectionModel().getSelectedIndex() == 1);
			} else if (mode.equals("CuticleStatus1000")) {
				CameraData.getInstance().startPreview(LED.getInstance().getCuticleStatus1000Index());
			}
		} else if (SharedData.getInstance().getCurrentDiagType() == SharedData.HAIR3_TYPE) {
			if (mode.equals("HairLoss")) {
				CameraData.getInstance()
						  .startPreview(LED.getInstance().get1XIndex());
			} else if (mode.equals("HairPoreStatus")) {
				CameraData.getInstance().startPreview(LED.getInstance().getHairPore203Index(),
						resolutionBtn.getSelectionModel().getSelectedIndex() == 1);
			} else if (mode.equals("HairThickness")) {
				CameraData.getInstance().startPreview(LED.getInstance().getHairThickness203Index(),
						resolutionBtn.getSelectionModel().getSelectedIndex() == 1);
			} else if (mode.equals("CuticleStatus")) {
				CameraData.getInstance().startPreview(LED.getInstance().getHairCuticleIndex());
			}
		}

		// init progress dialog
		if (CameraData.getInstance().getDeviceVersionCode() >= 402) { // 장비 버전 코드 402 이상
			if (showProgressWorker != null) {
				showProgressWorker.stop();
				showProgressWorker.setCycleCount(1);
				showProgressWorker.play();
			}

			if (progressTimeoutWorker != null) {
				progressTimeoutWorker.stop();
				progressTimeoutWorker.setCycleCount(1);
				progressTimeoutWorker.play();
			}
		}

		setPreviewCancelBtnVisible(true);
		refreshBtns();

		// Saving is disabled while a preview runs; stopPreview enables it again once at least one
		// image exists.
		saveBtn.disableProperty().setValue(Boolean.TRUE);
	}

	/*
	 * Hair 모드에서 WebCam 을 사용하는 경우 외부 Library(Sarxos - webcam) 를 통해 Preview 를 시작한다.
	 */
	private void startWebcamPreview() {
		// Opens the chosen webcam on a background thread through InitWebcamTask, while the FX
		// thread shows the cancel button, locks the selectors and arms the progress timers.
		// isPreviewCancelReq is cleared first so a cancel during opening can be detected.
		isPreviewCancelReq = false;
		gc.clearRect(0, 0, canvas.getWidth(), canvas.getHeight());// init canvas
		canvas.setImage(null);
		setGuideImageVisible(false);

		diagModeBtn.getSelectionModel().getSelectedItem().getModeName();

		webCamInitTask = new InitWebcamTask(currentWebcam);
		webCamInitTask.stateProperty().addListener(new ChangeListener<Worker.State>() {

			@Override
			public void changed(ObservableValue<? extends State> observable, State oldValue,
					State newValue) {
				Log.e(TAG, "newValue:" + newValue);
				// JavaFX delivers Task state changes on the FX thread. Any finished state (failed,
				// succeeded or cancelled) ends the progress display.
				if (newValue == State.FAILED || newValue == State.SUCCEEDED || newValue == State.CANCELLED) {
					if (showProgressWorker != null) {
						showProgressWorker.stop();
					}
					if (progressTimeoutWorker != null) {
						progressTimeoutWorker.stop();
					}
					Utils.hideProgressDialog();
				}

				if (newValue == State.SUCCEEDED) {
					/*
					 * preview 가 standby 상태에서 call 될 수 있으므로 forcePreview flag 체크.
					 */
					if (!isPreviewCancelReq) {
						// A cancel pressed while the webcam was opening wins, so the preview stays
						// hidden even though opening succeeded.
						CameraData.getInstance().setPreviewVisible(true);
					} else {
						CameraData.getInstance().setPreviewVisible(false);
					}
				} else if (newValue == State.FAILED || newValue == State.CANCELLED) {
					CameraData.getInstance().setPreviewVisible(false);
				}
				// The flag is reset after each outcome so it applies to one opening only.
				isPreviewCancelReq = false;
				refreshBtns();
			}
		});

		// A plain thread runs the task; the state listener above sees the outcome.
		new Thread(webCamInitTask).start();

		/*
		 * 무조건 프로그레스바가 생성되기전에 카메라가 ready 상태로 변경 될 수 있기때문에 사용자 경험향상을 위해
		 * animation 사용.
		 */
		if (showProgressWorker != null) {
			showProgressWorker.stop();
			showProgressWorker.setCycleCount(1);
			showProgressWorker.play();
		}

		if (progressTimeoutWorker != null) {
			progressTimeoutWorker.stop();
			progressTimeoutWorker.setCycleCount(1);
			progressTimeoutWorker.play();
		}

		setPreviewCancelBtnVisible(true);
		refreshBtns();

		saveBtn.disableProperty().setValue(Boolean.TRUE);
	}

	// >>>>>>>> Webcam >>>>>>>>>
	private WebCamera webCamInst;
	/**
	 * Webcam picked in launchPreview, Retake or the chooser menu, which InitWebcamTask opens.
	 * webCamInst above is the open WebCamera, also published in SharedData; stopPreview sets it
	 * back to null in HairLoss mode.
	 */
	private Webcam currentWebcam;

	/**
	 * Opens a webcam off the FX thread. It creates the WebCamera and publishes it through
	 * SharedData, which switches the shot code paths to it. It then attaches the close listener
	 * and the shared camera listener and starts the preview. It returns null; callers only watch
	 * its state.
	 */
	public class InitWebcamTask extends Task<Integer> {

		private Webcam cam;

		public InitWebcamTask(Webcam cam) {
			this.cam = cam;
		}

		@Override
		protected Integer call() throws Exception {

			webCamInst = new WebCamera();
			SharedData.getInstance().setWebCamInstance(webCamInst);
			webCamInst.setWebcam(cam, webcamStatusListener);
			webCamInst.setCameraListener(listener);
			webCamInst.startPreview();
			return null;
		}

	}

	private InitWebcamTask webCamInitTask;
	private boolean isWebcamMode = false;

	// 현재 강제로 web cam 을 끌경우 onWebcamClosed up 됨으로 체크 flag set.
	// 불필요한 dialog show 를 방지하기 위함.
	private boolean requestClosed = false;

	/**
	 * Only the close event acts. The handler shows DisconnectWebcam unless requestClosed shows
	 * that the app closed the webcam itself, then stops the preview and clears the flag.
	 */
	private WebcamListener webcamStatusListener = new WebcamListener() {

		@Override
		public void webcamOpen(WebcamEvent we) {
		}

		@Override
		public void webcamClosed(WebcamEvent we) {

			/**
			 * Close = 현재 장비의 연결이 끊어진경우 app 에서 요청시 2가지 case 로 분기 - WebCam 연결 후 Hair Loss
			 * 측정 중 장비가 연결 끊어진경우 - WebCam 연결 후, Hair Loss 후 stopPreview 요청에 의한 경우 -
			 * close 체크 후, stopPreview()
			 */
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					if (!requestClosed) {
						Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("DisconnectWebcam"));
					}
					stopPreview(false);
					requestClosed = false;
				}
			});
		}

		@Override
		public void webcamDisposed(WebcamEvent we) {
			Log.e(TAG, "webcamDisposed");
		}

		@Override
		public void webcamImageObtained(WebcamEvent we) {

		}
	};

	// <<<<<<<<<<< Webcam <<<<<<<<<<<<

	// 현재 shooting 된 경우 해당 guideImage.setVisible(fase) 처리.
	// 현재 shooting 되지 않은 상태에서 True 처리.
	// 해당 guideImg 의 visible 에 대한 flag 는 shot image 가 생성된 경우 visible
	// false 설정.
	private void setGuideImageVisible(boolean isVisible) {
		// Shows or hides the guide label of the current slot only. In ONE the single label is used
		// whatever canvas is current.
		switch (mCurrentPartition) {
		case ONE:
			oneGuideImg.setVisible(isVisible);
			break;
		case TWO:
			if (mCurrentPreview == preview2) {
				twoLeftguideImage.setVisible(isVisible);
			}

			if (mCurrentPreview == preview3) {
				twoRightGuideImage.setVisible(isVisible);
			}
			break;
		case FOUR:
			if (mCurrentPreview == preview4) {
				fourLTGuideImage.setVisible(isVisible);
			}
			if (mCurrentPreview == preview5) {
				fourRTGuideImage.setVisible(isVisible);
			}
			if (mCurrentPreview == preview6) {
				fourLBGuideImage.setVisible(isVisible);
			}
			if (mCurrentPreview == preview7) {
				fourRBGuideImage.setVisible(isVisible);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A slot counts as filled when its guide label is hidden, so guide visibility doubles as the
	 * record of filled slots. A canvas that is not one of the seven returns false.
	 */
	private boolean isCurrentViewShoted() {
		if (mCurrentPreview == preview1) {
			return !oneGuideImg.visibleProperty().getValue();
		} else if (mCurrentPreview == preview2) {
			return !twoLeftguideImage.visibleProperty().getValue();
		} else if (mCurrentPreview == preview3) {
			return !twoRightGuideImage.visibleProperty().getValue();
		} else if (mCurrentPreview == preview4) {
			return !fourLTGuideImage.visibleProperty().getValue();
		} else if (mCurrentPreview == preview5) {
			return !fourRTGuideImage.visibleProperty().getValue();
		} else if (mCurrentPreview == preview6) {
			return !fourLBGuideImage.visibleProperty().getValue();
		} else if (mCurrentPreview == preview7) {
			return !fourRBGuideImage.visibleProperty().getValue();
		}
		return false;
	}

	/**
	 * Showing affects only the current slot's button; hiding clears every cancel button of the
	 * active layout.
	 */
	private void setPreviewCancelBtnVisible(boolean isVisible) {
		switch (mCurrentPartition) {
		case ONE:
			onePreviewCancelBtn.setVisible(isVisible);
			break;
		case TWO:
			if (isVisible) {
				if (mCurrentPreview == preview2) {
					twoLeftPreviewCancelBtn.setVisible(isVisible);
				} else {
					twoRightPreviewCancelBtn.setVisible(isVisible);
				}
			} else {
				twoLeftPreviewCancelBtn.setVisible(isVisible);
				twoRightPreviewCancelBtn.setVisible(isVisible);
			}
			break;
		case FOUR:
			if (isVisible) {
				if (mCurrentPreview == preview4) {
					fourLTPreviewCancelBtn.setVisible(isVisible);
				} else if (mCurrentPreview == preview5) {
					fourRTPreviewCancelBtn.setVisible(isVisible);
				} else if (mCurrentPreview == preview6) {
					fourLBPreviewCancelBtn.setVisible(isVisible);
				} else {
					fourRBPreviewCancelBtn.setVisible(isVisible);
				}
			} else {
				fourLTPreviewCancelBtn.setVisible(isVisible);
				fourRTPreviewCancelBtn.setVisible(isVisible);
				fourLBPreviewCancelBtn.setVisible(isVisible);
				fourRBPreviewCancelBtn.setVisible(isVisible);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * User-initiated stop, posted to the FX thread. It marks the cancel so a webcam that is still
	 * opening does not show its preview, then stops without a shot.
	 */
	public void forceStopPreview() {
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				Log.e(TAG, "isPreviewCancelReq-set true");
				isPreviewCancelReq = true;
				stopPreview(false);
			}
		});
	}

	/**
	 * Ends any preview. In HairLoss mode it also closes the webcam: requestClosed is set first so
	 * the resulting close event shows no disconnect message, and the task and the instance are
	 * dropped. mShotCurrentIndex then goes back to -1 for the next new shot.
	 */
	private void stopPreview(boolean isShot) {
		CameraData.getInstance().stopPreview();
		setPreviewCancelBtnVisible(false);

		final String modeName = diagModeBtn.getSelectionModel().getSelectedItem().getModeName();
		// case. HairLoss
		if (modeName.equals("HairLoss")) {
			requestClosed = true;
			if (webCamInst != null) {
				webCamInst.clear();
			}

			if (webCamInitTask != null) {
				webCamInitTask.cancel();
			}

			webCamInst = null;
			webCamInitTask = null;
			SharedData.getInstance().setWebCamInstance(webCamInst);
		}

		// Clears the live frame drawn into the current slot before the stored images are redrawn.
		GraphicsContext graphic2D = mCurrentPreview.getGraphicsContext2D();
		graphic2D.clearRect(0, 0, mCurrentPreview.getWidth(), mCurrentPreview.getHeight());

		/*
		 * 원래 guide image 로 다시 돌려준다. shoot 된 이미지가 있었을 경우, Retake 요청시 preview 화면이
		 * display 되나 그 화면을 취소 했을경우에 다시 shot 된 이미지를 display 해야 하며 shot 된 이미지가 없어서
		 * Preview 화면만 동작한 경우 guide image flag 를 display 한다.
		 */
		refreshImages();

		refreshBtns();
		mShotCurrentIndex = -1;

		if (mImageFiles.size() > 0) {
			saveBtn.disableProperty().setValue(Boolean.FALSE);
		}
	}

	/**
	 * True once at least one shot has been stored.
	 */
	public boolean existData() {
		return mImageFiles.size() > 0;
	}

}
