/*
 * Callback with two outcomes: onSuccess carries an integer return code, onError carries nothing.
 */
package callback;

public interface OnNetworkingStatusListener {
	public void onSuccess(int retCode);
	public void onError();

}
