/*
 * Thumbnail callback with two events: selecting an item, and toggling its checked flag.
 */
package callback;

import ui.ImageManagementThumbnailInfo;

public interface OnThumbnailSelectListener {
	public void onSelected(ImageManagementThumbnailInfo item);
	public void onChecked(ImageManagementThumbnailInfo item, boolean checked);
}
