/*
 * Callback for a two-choice answer, with separate methods for yes and no.
 */
package callback;

public interface OnYesNoClickListener {
	public void onYesClicked();
	public void onNoClicked();
}
