/*
 * Callback handed the ImageManagementThumbnailInfo item reported as deleted.
 */
package callback;

import ui.ImageManagementThumbnailInfo;

public interface OnDeleteListener {
	public void onDeleted(ImageManagementThumbnailInfo image);
}
