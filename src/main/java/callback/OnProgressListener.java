/*
 * Progress callback: the implementer states its preferred interval and receives progress against a
 * total.
 */
package callback;

public interface OnProgressListener {
	public int progressInterval();
	public void onProgress(long progress, long total);
}
