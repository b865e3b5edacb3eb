/*
 * Adapter over ACameraListener that leaves only onMoisture abstract, so a subclass reacts to
 * moisture readings. Each boolean callback overridden here returns false and each void callback
 * overridden here is empty.
 */
package ui;

import com.talvatia.lite.base.ACameraListener;
import com.talvatia.lite.base.CONNECTION_STATE;
import com.talvatia.lite.base.KEY_ID;
import com.talvatia.lite.base.KEY_STATE;

public abstract class MoistureListener implements ACameraListener {
    @Override
    public abstract boolean onMoisture(int value);

    @Override
    public boolean onKey(KEY_ID id, KEY_STATE state) {
        return false;
    }

    @Override
    public boolean onConnection(CONNECTION_STATE state) {
        return false;
    }

    @Override
    public boolean onDisconnection() {
        return false;
    }

    /**
     * Returning false here, and for onPreviewReady and onShot, is the opposite of KeyListener's
     * answer for the same callbacks.
     */
    @Override
    public boolean onPreview(byte[] imgData) {
        return false;
    }

    @Override
    public boolean onPreviewReady() {
        return false;
    }

    @Override
    public boolean onShot(byte[] imgData) {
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
