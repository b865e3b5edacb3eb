/*
 * Callback handing its implementer the path of a received file as a String.
 */
package callback;

public interface OnFileReceiveListener {
	public void onReceiveFile(String filePath);

}
