/*
 * Callback that reports a checked or unchecked state as one boolean.
 */
package callback;

public interface OnCheckListener {
	public void onChecked(boolean checked);
}
