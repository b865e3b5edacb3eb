/*
 * Shows a live webcam preview on a canvas. A shot is saved as a JPEG at a fixed path and redrawn,
 * and a use listener hands control back. setWebcam covers the view with a progress overlay and
 * starts InitWebcamTask on a new thread. The task builds a WebCamera, wires both listeners and
 * starts the preview, and its state change hides the overlay and refreshes the buttons. A preview
 * click or the camera key either starts a preview or takes a shot and releases the camera.
 * isPreview, webCamInst and requestClosed are written from both the FX thread and the task thread,
 * and CameraData's preview-visible flag is set while this window holds the camera.
 */
package ui.controller;

import com.talvatia.lite.base.ACameraListener;
import com.talvatia.lite.base.CONNECTION_STATE;
import com.talvatia.lite.base.KEY_ID;
import com.talvatia.lite.base.KEY_STATE;
import com.talvatia.lite.pc.WebCamera;
import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamEvent;
import com.github.sarxos.webcam.WebcamListener;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import ui.CameraData;
import ui.Define;
import ui.ResizableCanvas;
import ui.SharedData;

import util.DrawingUtils;
import util.Log;
import util.Utils;

public class WebcamPreviewLayoutController implements Initializable {
	
	private static final String TAG = WebcamPreviewLayoutController.class.getSimpleName();
		
	/** container */
	@FXML
	private HBox previewContainer;
	
	private WebCamera webCamInst;
	
	private ResizableCanvas preview;
	
	/**
	 * Set to true by the task after startPreview returns, and cleared by stopPreview and after a
	 * shot. refreshBtns reads it to enable or disable useBtn.
	 */
	private boolean isPreview;
	
	private Button cameraBtn;
	
	public static interface OnUseListener {
		public void onUse();
	}
	
	private OnUseListener listener;
	
	@FXML
	private Button useBtn;
	
	/** waiting view */
	@FXML
	private HBox dimView;
	
	@FXML
    private Button previewCancelBtn;
	
	/**
	 * Once set by clearWebcam, useBtnClicked or the up/down keys, a later camera close is treated as expected and
	 * the disconnect dialog is skipped.
	 */
	private boolean requestClosed = false;
	/**
	 * Remembers the last camera passed to setWebcam, so the camera button can restart the preview
	 * with setWebcam(null).
	 */
	private Webcam mCam;
	
	/** border label */
	@FXML
	private Label cameraThumb;
	
	@FXML
	private Label borderLabel;
	
	/**
	 * Passed to every canvas draw and set only by hideBorder.
	 */
	private boolean useColorFilter = false;
	
	@FXML
	private Label colorFilterLabel;
	
    @FXML
    private void previewCancelAction(ActionEvent event) {
		stopPreview();
    }
	
	/**
	 * Wrapped in runLater because InitWebcamTask calls this from its worker thread.
	 */
	private void disableBtns(boolean isDisable) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                useBtn.disableProperty().setValue(isDisable);
            }
        });
	}
		
    /**
     * Needs webCamInst, which InitWebcamTask creates. After stopping, it redraws the saved shot so
     * the canvas doesn't keep the last live frame.
     */
    private void stopPreview() {
		isPreview = false;
		webCamInst.stopPreview();
		showCaptureImage();
		refreshBtns();
    }
	
	public void hideBorder() {
		borderLabel.visibleProperty().setValue(false);
		useColorFilter = true;
	}
	
    @FXML
    private void previewClicked(MouseEvent event) {
		if ( dimView.visibleProperty().getValue() ) // ignore clicks while the waiting view is shown
			return;
		cameraBtnClicked();
    }
	
	/**
	 * Initializes the controller class.
	 */
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		// The canvas starts at 640x480 inside the container.
		preview = new ResizableCanvas(true);
		preview.minWidth(0);
		preview.minHeight(0);
		preview.widthProperty().setValue(640);
		preview.heightProperty().setValue(480);
		previewContainer.getChildren().add(preview);
	}
	
	private void cameraBtnClicked() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// Starting a preview returns before the task runs, so refreshBtns below still sees
				// isPreview false. The task's SUCCEEDED handler refreshes again.
				if (!isPreview) {
					setWebcam(null);
				} else {
					// The shot's bytes arrive later in onShot. clearWebcam then marks the camera
					// close as requested so no disconnect dialog appears.
					webCamInst.takeShot(true);
					clearWebcam();
					isPreview = false;
				}
				refreshBtns();
			}
		});
	}
		
	public boolean sendKey(KEY_ID keyId, KEY_STATE state) {
		Log.e(TAG, "sendKey:" + keyId);
		// While a progress dialog is showing, the key is dropped and true is returned. Otherwise
		// the action is queued on the FX thread and false is returned.
		if (Utils.isProgressDialogShowing())
			return true;
		
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				switch(keyId) {
					case KEY_ID_MENU_CAMERA:
						cameraBtnClicked();
						break;
					case KEY_ID_MENU_MODE:
						// The mode key is ignored while CameraData reports the preview as visible,
						// and closeStage clears that flag.
						if (CameraData.getInstance().isPreviewVisible())
							return;
						if (listener != null)
							listener.onUse();
						closeStage();
						break;
					case KEY_ID_MENU_DOWN:
					case KEY_ID_MENU_UP:
						requestClosed = true;
						closeStage();
						break;
					default:
						break;
				}
			}
		});
		return false;
	}
	
	/**
	 * Only onPreview and onShot do work here. The other callbacks return true or do nothing.
	 */
	ACameraListener webcamListener = new ACameraListener() {

		@Override
		public boolean onPreviewReady() {
			return true;
		}

		@Override
		public boolean onKey(KEY_ID keyId, KEY_STATE state) {
			return true;
		}

		@Override
		public boolean onConnection(CONNECTION_STATE state) {
			Log.e(TAG, "onConnection");
			return true;
		}

		@Override
		public boolean onDisconnection() {
			Log.e(TAG, "onDisconnection");
			return true;
		}

		@Override
		public boolean onPreview(byte[] bytes) {
			// Clearing the held image lets the incoming frame replace any capture image drawn by
			// showCaptureImage.
			preview.setImage(null);
			try {
				DrawingUtils.drawImageWebcam(bytes, preview, 0, useColorFilter);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return true;
		}

		@Override
		public boolean onShot(byte[] bytes) {
			// On the FX thread, the sound plays and the bytes are decoded and overwritten to the
			// webcam image path as JPEG. Any failure is logged and shown as FailShot.
			// showCaptureImage runs either way and draws whatever file is at that path.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					Utils.playSound("shutter.wav");
					ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
					
					File webcamFile = new File(Define.getInstance().getWebcamImagePath());
					try {
						BufferedImage image = ImageIO.read(bais);
						ImageIO.write(image, "jpg", webcamFile);
						image.flush();
						if (bais != null)
							bais.close();
						
					} catch (Exception ex) {
						Logger.getLogger(DiagnosisLayoutController.class.getName()).log(Level.SEVERE, null, ex);
						Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("FailShot"));
					}
					showCaptureImage();
				}
			});
			return true;
		}

		@Override
		public boolean onIdle(int value) {
			return true;
		}

		@Override
		public boolean onMoisture(int value) {
			return true;
		}

		@Override
		public void onGetSerialNumber(String serialNumber) {}
		@Override
		public void onGetVersion(String version) {}
		@Override
		public void onBatteryStatusChanged(int level, int isCharge) {}
		@Override
		public void onGetApInfo(String ssid, String macAddress) {}
		@Override
		public void onGetApInfoError() {}
		@Override
		public void onGetPowerOffInterval(int interval) {}
		@Override
		public void onGetThicknessRatio(String mode, String ratio) {}
		@Override
		public void onApScanComplete() {}
		
	};
	
	private void showCaptureImage() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				try {
					File f = new File(Define.getInstance().getWebcamImagePath());

					/* draw image to canvas */
					WritableImage writeImage = DrawingUtils.drawImageWebcam(f, preview, 0, useColorFilter);
					preview.setImage(writeImage);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	public void setWebcam(Webcam cam) {
		// A null argument keeps the previously stored camera.
		if (cam != null)
			mCam = cam;
		showWaitingView();
		InitWebcamTask task = new InitWebcamTask(mCam);
		// Task state changes arrive on the FX thread. The waiting view hides on any finished
		// state, and the buttons refresh on success or failure.
		task.stateProperty().addListener(new ChangeListener<Worker.State>() {
			@Override
			public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) {
				if (newValue == Worker.State.FAILED || newValue == Worker.State.SUCCEEDED || newValue == Worker.State.CANCELLED) {
					hideWaitingView();
				}
				if (newValue == Worker.State.SUCCEEDED) {
					refreshBtns();
				}
				if (newValue == Worker.State.FAILED) {
					Log.e(TAG, "InitWebcamTask failed: " + task.getException());
					// The task constructor set this flag to true, so a failed start resets it.
					CameraData.getInstance().setPreviewVisible(false);
					refreshBtns();
				}
			}
		});
		new Thread(task).start();
	}
	
	/**
	 * Every close stops the preview. The disconnect dialog appears only if nothing marked the
	 * close as requested.
	 */
	private WebcamListener webcamStatusListener = new WebcamListener() {
        @Override
        public void webcamOpen(WebcamEvent we) {
			Log.e(TAG, "webcamOpen");
        }

        @Override
        public void webcamClosed(WebcamEvent we) {
			Log.e(TAG, "webcamClosed");
			if (!requestClosed) {
				Utils.showMessageDialog(SharedData.getInstance().getResourceBundle().getString("DisconnectWebcam"));
			}
			stopPreview();
        }

        @Override
        public void webcamDisposed(WebcamEvent we) {
			Log.e(TAG, "webcamDisposed");
        }

        @Override
        public void webcamImageObtained(WebcamEvent we) {
        }
    };
	
	/**
	 * The constructor sets preview-visible on the calling thread before the task runs. call() then
	 * runs on the new thread and always returns null.
	 */
	public class InitWebcamTask extends Task<Integer> {

		private Webcam cam;
		
		public InitWebcamTask(Webcam cam) {
			this.cam = cam;
			CameraData.getInstance().setPreviewVisible(true);
		}
		
		@Override
		protected Integer call() throws Exception {
			// If setup throws, disableBtns(false) is never reached. The FAILED handler in
			// setWebcam then refreshes the buttons instead.
			disableBtns(true);
			webCamInst = new WebCamera();
			webCamInst.setWebcam(cam, webcamStatusListener);
			webCamInst.setCameraListener(webcamListener);
			webCamInst.startPreview();
			isPreview = true;
			disableBtns(false);
			return null;
		}
		
	}
	
	private void cancelBtnClicked(ActionEvent event) {
		closeStage();
	}
	
	private void closeStage() {
		// Unlike clearWebcam, this does not check webCamInst for null.
		webCamInst.clear();
		Stage stage = (Stage)previewContainer.getScene().getWindow();
		stage.close();

		Log.e(TAG, "closeStage");
		CameraData.getInstance().setPreviewVisible(false);
	}
	
	public void clearWebcam() {
		requestClosed = true;
		if(webCamInst != null) {
			webCamInst.clear();
		}
		CameraData.getInstance().setPreviewVisible(false);
	}
	
	/**
	 * useBtn stays disabled while previewing, so a shot must end the preview before the result can
	 * be used.
	 */
	private void refreshBtns() {
		if (isPreview) {
			useBtn.disableProperty().setValue(true);
		} else {
			useBtn.disableProperty().setValue(false);
		}
	}
	
	private void showWaitingView() {
		dimView.setStyle("-fx-background-color:#999999");
		dimView.visibleProperty().setValue(Boolean.TRUE);
		// Children are cleared first so repeated calls don't stack indicators. A progress of -1
		// makes the indicator indeterminate.
		dimView.getChildren().clear();
		dimView.getChildren().add(new ProgressIndicator(-1));
	}
	
	private void hideWaitingView() {
		dimView.setStyle("-fx-background-color:transparent");
		dimView.visibleProperty().setValue(Boolean.FALSE);
	}
	
	@FXML
	private void useBtnClicked(ActionEvent event) {
		requestClosed = true;
		// The listener is notified before the camera is cleared and the window closes.
		if (listener != null)
			listener.onUse();
		closeStage();
	}
	
	public void setOnUseListener(OnUseListener listener) {
		this.listener = listener;
	}
}
