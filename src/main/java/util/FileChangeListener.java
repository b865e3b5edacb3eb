/*
 * Single-method callback contract that hands implementors a File through fileChanged.
 */
package util;

import java.io.File;

public interface FileChangeListener {
	public void fileChanged(File file);
}
