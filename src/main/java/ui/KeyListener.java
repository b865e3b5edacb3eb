/*
 * Adapter over ACameraListener that leaves only onKey abstract, so a subclass handles key events
 * and inherits fixed answers for every other callback it overrides here. Preview, shot and
 * preview-ready return true; connection, disconnection, moisture and idle return false; the void
 * callbacks do nothing.
 */
package ui;

import com.talvatia.lite.base.ACameraListener;
import com.talvatia.lite.base.CONNECTION_STATE;
import com.talvatia.lite.base.KEY_ID;
import com.talvatia.lite.base.KEY_STATE;

abstract public class KeyListener implements ACameraListener {

	@Override
	abstract public boolean onKey(KEY_ID id, KEY_STATE state);

	/**
	 * These true results differ from MoistureListener, which returns false for the same preview,
	 * shot and preview-ready callbacks.
	 */
	@Override
	public boolean onPreview(byte[] imgData) {
		return true;
	}

	@Override
	public boolean onShot(byte[] imgData) {
		return true;
	}

	@Override
	public boolean onPreviewReady() {
		return true;
	}

	@Override
	public boolean onConnection(CONNECTION_STATE state) {
		return false;
	}

	@Override
	public boolean onDisconnection() {
		return false;
	}

	@Override
	public boolean onMoisture(int value) {
		return false;
	}

	@Override
	public boolean onIdle(int value) {
		return false;
	}

	@Override
	public void onApScanComplete() {
		
	}

	@Override
	public void onBatteryStatusChanged(int batteryState, int isCharging) {
		
	}

	@Override
	public void onGetApInfoError() {
		
	}

	@Override
	public void onGetApInfo(String ssid, String macAddress) {
		
	}

	@Override
	public void onGetPowerOffInterval(int interval) {
		
	}

	@Override
	public void onGetSerialNumber(String serialNumber) {
		
	}

	@Override
	public void onGetVersion(String ver) {
		
	}

	@Override
	public void onGetThicknessRatio(String mode, String ratio) {
		
	}
}
