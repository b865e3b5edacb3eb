/*
 * Callback given an untyped Object result, so implementers must cast it themselves.
 */
package callback;

public interface OnDiagCompleteListener {
	public void onDiagComplete(Object result);
}
