package com.talvatia.lite.base;

/**
 * Base for camera devices. Subclasses report device events through the protected on* methods,
 * which forward each event to the single registered listener and do nothing when none is set.
 */
public abstract class ACamera {
	private ACameraListener mListener = null;

	// Current connection state.
	private CONNECTION_STATE mConnectionState = CONNECTION_STATE.CONNECTION_STATE_DISCONNECTED;

	/**
	 * Null until the first call to setConnectionState.
	 */
	private CONNECTION_STATE mPrevConnectionState;

	public CONNECTION_STATE getConnectionState() {
		return mConnectionState;
	}

	public CONNECTION_STATE getPrevConnectionState() {
		return mPrevConnectionState;
	}

	// Set connection state
	protected void setConnectionState(final CONNECTION_STATE connectionState) {
		// The old state is saved first so getPrevConnectionState returns what was current before
		// this call. Setting the same state twice makes both fields equal.
		mPrevConnectionState = mConnectionState;
		mConnectionState = connectionState;
		Log.v("change state to : " + mConnectionState);

		// The listener runs after both fields are updated, so it can read the current and the
		// previous state.
		if (mListener != null) {
			mListener.onConnection(connectionState);
		}
	}

	// Key callback event
	protected void onKey(KEY_ID keyId, KEY_STATE state) {
		if (mListener != null) {
			mListener.onKey(keyId, state);
		}
	}

	// preview data callback event
	protected void onPreview(final byte[] data) {
		if (mListener != null) {
			mListener.onPreview(data);
		}
	}

	// preview size and all property ready.
	protected void onPreviewReady() {
		if (mListener != null) {
			mListener.onPreviewReady();
		}
	}

	// Called when a shot event arrives.
	protected void onShot(final byte[] data) {
		if (mListener != null) {
			mListener.onShot(data);
		}
	}

	// Idle value callback event.
	protected void onIdle(int value) {
		if (mListener != null) {
			mListener.onIdle(value);
		}
	}

	// Moisture measurement result callback event.
	protected void onMoisture(final int value) {
		if (mListener != null) {
			mListener.onMoisture(value);
		}
	}

	// Access Point scan result callback
	protected void onApScanComplete() {
		if (mListener != null) {
			mListener.onApScanComplete();
		}
	}

	// When performing Access Point scan error
	protected void onGetApInfoError() {
		if (mListener != null) {
			mListener.onGetApInfoError();
		}
	}

	// Battery status changed. level: remaining power, isCharge: whether it is being charged
	protected void onBatteryStatusChanged(int level, int isCharge) {
		if (mListener != null) {
			mListener.onBatteryStatusChanged(level, isCharge);
		}
	}

	protected void onGetApInfo(String ssid, String macAddress) {
		if (mListener != null) {
			mListener.onGetApInfo(ssid, macAddress);
		}
	}

	protected void onGetPowerOffInterval(int powerOffInterval) {
		if (mListener != null) {
			mListener.onGetPowerOffInterval(powerOffInterval);
		}
	}

	protected void onGetSerialNumber(String serialNumber) {
		if (mListener != null) {
			mListener.onGetSerialNumber(serialNumber);
		}
	}

	protected void onGetVersion(String version) {
		if (mListener != null) {
			mListener.onGetVersion(version);
		}
	}

	/**
	 * Mode and ratio reach the listener as onGetThicknessRatio.
	 */
	protected void onGetThickness(final String mode, final String ratio) {
		if (mListener != null) {
			mListener.onGetThicknessRatio(mode, ratio);
		}
	}

	// Takes a picture.
	public abstract void takeShot(boolean stopPreview);

	// Performs a moisture measurement. The result is delivered through onMoisture.
	public abstract void doMoisture();

	// Starts the camera preview.
	public abstract void startPreview();

	// Stops the camera preview.
	public abstract void stopPreview();

	/**
	 * Replaces any earlier listener, since only one is held at a time.
	 */
	public void setCameraListener(ACameraListener listener) {
		mListener = listener;
	}

	public boolean removeCameraListener(ACameraListener listener) {
		// Clears the listener only when the same instance is passed; any other instance leaves it
		// registered.
		if (mListener == listener) {
			mListener = null;
			return true;
		}
		return false;
	}

}
