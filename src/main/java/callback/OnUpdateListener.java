/*
 * Callback with no arguments for an update notification; it carries no payload.
 */
package callback;

public interface OnUpdateListener {
	public void onUpdate();
}
