/*
 * Callback with no arguments for a close notification; it carries no data.
 */
package callback;

public interface OnCloseListener {
	public void onClosed();
}
