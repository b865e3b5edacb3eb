/*
 * Callback that delivers an input String to whoever implements it.
 */
package callback;

public interface OnTextInputListener {
	public void onTextInputed(String text);
}
