package ui;

import java.util.ArrayList;

import com.talvatia.lite.base.ACameraListener;
import com.talvatia.lite.base.CONNECTION_STATE;
import com.talvatia.lite.pc.LiteCamera;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Process-wide camera state: the one LiteCamera, the current screen's listener (the root listener
 * set on the camera forwards to it), the key listeners and the preview / hydration flags.
 */
public class CameraData {

	private static final CameraData instance = new CameraData();

	public static CameraData getInstance() {
		return instance;
	}

	private LiteCamera camera = null;

	private ACameraListener cameraListener = null;

	private ACameraListener cameraListenerRoot = null;

	private final ArrayList<ACameraListener> keyListeners = new ArrayList<>();

	private final ObjectProperty<CONNECTION_STATE> connectState = new SimpleObjectProperty<>(CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED);

	private final BooleanProperty previewVisible = new SimpleBooleanProperty(false);

	private final BooleanProperty hydrationDiagnosising = new SimpleBooleanProperty(false);

	private final BooleanProperty hydrationCancel = new SimpleBooleanProperty(false);

	private volatile int deviceVersionCode = 0;

	private boolean previewServerRunning = false;

	public LiteCamera getCameraInstance() {
		return camera;
	}

	public void setCameraInstance(LiteCamera camera) {
		this.camera = camera;
	}

	public ObjectProperty<CONNECTION_STATE> connectStateProperty() {
		return connectState;
	}

	public void setConnectState(CONNECTION_STATE state) {
		connectState.setValue(state);
	}

	// The camera's own previous state, not the UI mirror above.
	public CONNECTION_STATE getPrevConnectionState() {
		return camera == null ? null : camera.getPrevConnectionState();
	}

	public boolean isPingProcessRunning() {
		return camera != null && camera.isPingRunning();
	}

	// The current screen's listener; the camera itself keeps the root listener.
	public void setCameraListener(ACameraListener listener) {
		cameraListener = listener;
	}

	public ACameraListener getCameraListener() {
		return cameraListener;
	}

	public void setCameraListenerRoot(ACameraListener root) {
		cameraListenerRoot = root;
	}

	// A copy, since a listener may add or remove listeners while the caller iterates.
	public synchronized ArrayList<ACameraListener> getKeyListeners() {
		return new ArrayList<>(keyListeners);
	}

	// The newest listener is asked first, so a child layout answers before its menu.
	public synchronized void setKeyListener(KeyListener listener) {
		if (!keyListeners.contains(listener)) {
			keyListeners.add(0, listener);
		}
	}

	public synchronized void removeKeyListener(KeyListener listener) {
		keyListeners.remove(listener);
	}

	public synchronized void removeAllKeyListener() {
		keyListeners.clear();
	}

	public BooleanProperty previewVisibleProperty() {
		return previewVisible;
	}

	public boolean isPreviewVisible() {
		return previewVisible.get();
	}

	public void setPreviewVisible(boolean visible) {
		previewVisible.set(visible);
	}

	/**
	 * Sends the LED / preview-on command. Devices from version 402 answer CAM_READY and the screen
	 * then calls startPreview(); older ones send no CAM_READY, so the stream is opened at once.
	 */
	public void startPreview(int led) {
		setPreviewVisible(true);
		camera.turnLED(led);
		if (deviceVersionCode < 402) {
			camera.startPreview();
		}
	}

	public void startPreview(int led, boolean is2M) {
		setPreviewVisible(true);
		camera.turnLED(led, is2M);
		if (deviceVersionCode < 402) {
			camera.startPreview();
		}
	}

	public void startPreview() {
		setPreviewVisible(true);
		camera.startPreview();
	}

	public void stopPreview() {
		if (camera != null) {
			camera.stopPreview();
			camera.turnOffLED();
		}
		setPreviewVisible(false);
	}

	public void setDeviceVersionCode(int code) {
		deviceVersionCode = code;
	}

	public int getDeviceVersionCode() {
		return deviceVersionCode;
	}

	public void setPreviewServerRunning(boolean running) {
		previewServerRunning = running;
	}

	public BooleanProperty hydrationDiagnosisingProperty() {
		return hydrationDiagnosising;
	}

	public boolean isHydrationDiagnosising() {
		return hydrationDiagnosising.get();
	}

	public void setHydrationDiagnosising(boolean diagnosising) {
		hydrationDiagnosising.set(diagnosising);
	}

	public BooleanProperty hydrationCancelProperty() {
		return hydrationCancel;
	}

	public boolean isHydrationCancel() {
		return hydrationCancel.get();
	}
}
