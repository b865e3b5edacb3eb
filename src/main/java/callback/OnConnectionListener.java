/*
 * Callback with no arguments that implementers use to react to a closed connection.
 */
package callback;

public interface OnConnectionListener {
	public void onConnectionClose();
}
