package com.talvatia.lite.base;

/**
 * ACamera ignores the boolean results of these callbacks.
 */
public interface ACameraListener {

	/**
	 * A Key callback event.
	 */
	public boolean onKey(final KEY_ID keyId, final KEY_STATE val);

	// The change event callback
	public boolean onConnection(final CONNECTION_STATE connectionState);

	// Disconnection event callback
	public boolean onDisconnection();

	/**
	 * JPEG callback event.
	 * 
	 * @param data
	 *            FrameData..
	 */
	public boolean onPreview(final byte[] data);

	// Preview ready event callback
	public boolean onPreviewReady();

	public boolean onShot(final byte[] data);

	public boolean onIdle(int value);

	public boolean onMoisture(final int value);

	public void onApScanComplete();

	/**
	 * isCharge is passed as an int, not a boolean.
	 */
	public void onBatteryStatusChanged(int batteryLevel, int isCharge);

	public void onGetApInfo(String ssid, String macAddress);

	public void onGetApInfoError();

	public void onGetPowerOffInterval(int interval);

	public void onGetSerialNumber(String serialNumber);

	public void onGetVersion(String version);

	public void onGetThicknessRatio(String mode, String ratio);

}
