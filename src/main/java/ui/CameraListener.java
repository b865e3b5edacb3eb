package ui;

import com.talvatia.lite.base.ACameraListener;
import com.talvatia.lite.base.CONNECTION_STATE;
import com.talvatia.lite.base.KEY_ID;
import com.talvatia.lite.base.KEY_STATE;

/**
 * Adapter for the screen listeners: preview, shot, connection, preview-ready, AP scan, serial and
 * thickness ratio stay abstract. The other boolean callbacks return false like MoistureListener, and
 * the void callbacks ignore their input.
 */
public abstract class CameraListener implements ACameraListener {

	@Override
	public boolean onKey(KEY_ID id, KEY_STATE state) {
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
	public void onBatteryStatusChanged(int batteryState, int isCharging) {

	}

	@Override
	public void onGetApInfo(String ssid, String macAddress) {

	}

	@Override
	public void onGetApInfoError() {

	}

	@Override
	public void onGetPowerOffInterval(int interval) {

	}

	@Override
	public void onGetVersion(String ver) {

	}
}
