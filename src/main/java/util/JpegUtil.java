/*
 * Binds one JPEG file and the metadata that Sanselan reads from it in setFile; that metadata is
 * read only there. edit sets one ASCII tag by writing a rewritten copy with ExifRewriter to a temp
 * file beside the image, then deleting the original and renaming the copy onto its name.
 * copyMetadataTo applies this image's EXIF to another JPEG using the same temp-and-rename
 * sequence. removeExifMetadata writes an EXIF-free copy to a destination the caller chooses. Most
 * failures are logged or printed rather than thrown, and a failed write deletes the temp file and
 * leaves the target untouched.
 */
package util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class JpegUtil {

	private File image;
	private IImageMetadata metadata;
	private Logger LOG = Logger.getLogger(Writer.class.getName());

	public JpegUtil(File file) {
		setFile(file);
	}

	/**
	 * A null file throws at once. If reading the metadata fails, only a stack trace is printed and
	 * the previous metadata value is kept, which is null on the first call.
	 */
	public void setFile(File file) {
		if (file == null) {
			throw new NullPointerException("set file coud not be null");
		}
		image = file;
		try {
			metadata = Sanselan.getMetadata(file);
		} catch (ImageReadException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public File getImage() {
		return image;
	}

	public File getFile() {
		return getImage();
	}

	/**
	 * 
	 * @return null if exif not loaded
	 */
	public JpegImageMetadata getJpegImageMetadata() {
		// The cast throws ClassCastException if Sanselan returned metadata that is not JPEG
		// metadata.
		return (JpegImageMetadata) getMetadata();
	}

	private IImageMetadata getMetadata() {
		return metadata;
	}

	/**
	 * Builds an output set from the loaded EXIF, replaces the tag in the root directory, streams
	 * the rewritten image to a temp file and swaps that file in only if the write and the close
	 * both succeed.
	 */
	public void edit(TagInfo tag, String value) {

		TiffImageMetadata exif = null;
		if (getJpegImageMetadata() != null) {
			exif = getJpegImageMetadata().getExif();
		}
		OutputStream os = null;
		TiffOutputSet outputSet = null;
		TiffOutputField field = null;
		TiffOutputDirectory exifDirectory = null;
		File dst = null;
		boolean written = false;

		try {
			if (exif != null) {
				outputSet = exif.getOutputSet();
			}
		} catch (ImageWriteException ex) {
			Logger.getLogger(Writer.class.getName()).log(Level.SEVERE,
					"Can not get output set", ex);
		}

		// With no loaded EXIF, or when the output set cannot be produced, it starts from an empty
		// set, so the rewritten file's EXIF then holds only this tag.
		if (null == outputSet) {
			outputSet = new TiffOutputSet();
		}

		try {
			// Any existing entry for the tag is removed first, so the directory keeps a single
			// value for it.
			TiffOutputField f = outputSet.findField(tag);

			if (f != null) {
				outputSet.removeField(tag);
			}

			// The count is the byte length of value in the platform default charset, with no
			// terminator added; for example "abc" gives count 3. A null value throws
			// NullPointerException, and this block does not catch it.
			field = new TiffOutputField(tag.tag, tag,
					TiffFieldTypeConstants.FIELD_TYPE_ASCII,
					value.getBytes().length, value.getBytes());

			// The field goes into the root directory of the output set, not into a separate EXIF
			// sub-directory.
			exifDirectory = outputSet.getOrCreateRootDirectory();
			exifDirectory.add(field);
		} catch (ImageWriteException ex) {
			Logger.getLogger(Writer.class.getName()).log(Level.SEVERE, null, ex);
		}

		try {
			// The temp file is created in the image's own directory, so the final rename stays
			// within one file system.
			dst = File.createTempFile("vendor-" + System.currentTimeMillis(),
					".jpeg", getImage().getAbsoluteFile().getParentFile());
			LOG.info("Create tmp file " + dst.getAbsolutePath());
			os = new FileOutputStream(dst);
			os = new BufferedOutputStream(os);
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			if (os != null) {
				new ExifRewriter().updateExifMetadataLossless(getImage(), os,
						outputSet);
				written = true;
			}
		} catch (ImageReadException ex) {
			Logger.getLogger(Writer.class.getName()).log(Level.SEVERE,
					"Can not read image " + getImage().getAbsolutePath(), ex);
		} catch (IOException ex) {
			Logger.getLogger(Writer.class.getName()).log(Level.SEVERE,
					"IOException occured", ex);
		} catch (ImageWriteException ex) {
			Logger.getLogger(Writer.class.getName()).log(Level.SEVERE,
					"Can not write image", ex);
		}

		// Closing flushes the buffered stream, so a close failure means the temp file may be
		// incomplete and must not replace the original.
		if (os != null) {
			try {
				os.close();
			} catch (IOException ex) {
				written = false;
				Logger.getLogger(Writer.class.getName()).log(Level.SEVERE,
						"Can not close stream", ex);
			}
		}

		if (written) {
			getImage().delete();
			dst.renameTo(getImage());
		} else if (dst != null) {
			dst.delete();
		}
	}

	/**
	 * Writes the image data of "to" together with this image's EXIF into a temp file beside "to",
	 * then replaces "to". If no JPEG metadata or EXIF was loaded, the chained call throws
	 * NullPointerException out of this method, because only ImageWriteException is caught.
	 */
	public void copyMetadataTo(File to) {
		File tmp = null;
		boolean written = false;
		OutputStream os = null;
		TiffOutputSet outputSet = null;

		try {
			outputSet = getJpegImageMetadata().getExif().getOutputSet();
		} catch (ImageWriteException ex) {
			Logger.getLogger(Writer.class.getName()).log(Level.SEVERE,
					"Can not get outputSet", ex);
		}

		try {
			tmp = File.createTempFile("vendor_" + System.currentTimeMillis(),
					".jpg", to.getAbsoluteFile().getParentFile());
			os = new FileOutputStream(tmp);
			os = new BufferedOutputStream(os);
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			if (os != null) {
				new ExifRewriter().updateExifMetadataLossless(to, os, outputSet);
				written = true;
			}
		} catch (ImageReadException ex) {
			Logger.getLogger(Writer.class.getName()).log(Level.SEVERE,
					"Can not read image " + getImage().getAbsolutePath(), ex);
		} catch (IOException ex) {
			Logger.getLogger(Writer.class.getName()).log(Level.SEVERE,
					"IOException occured", ex);
		} catch (ImageWriteException ex) {
			Logger.getLogger(Writer.class.getName()).log(Level.SEVERE,
					"Can not write image", ex);
		}

		if (os != null) {
			try {
				os.close();
			} catch (IOException ex) {
				written = false;
				Logger.getLogger(Writer.class.getName()).log(Level.SEVERE,
						"Can not close stream", ex);
			}
		}

		// "to" is deleted only if it exists, so the rename can take over its name.
		if (written) {
			if (to.exists()) {
				to.delete();
			}

			tmp.renameTo(to);
		} else if (tmp != null) {
			tmp.delete();
		}
	}

	/**
	 * Overwrites dst with a copy of jpegImageFile that has no EXIF. Read and write failures reach
	 * the caller, while a failure to close is only logged at finest level.
	 */
	public void removeExifMetadata(File jpegImageFile, File dst)
			throws IOException, ImageReadException, ImageWriteException {

		OutputStream os = null;

		try {
			os = new FileOutputStream(dst);
			os = new BufferedOutputStream(os);

			new ExifRewriter().removeExifMetadata(jpegImageFile, os);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Logger.getLogger(getClass().getName()).finest(
							"Can not remove exif metadata from image "
									+ jpegImageFile.getAbsolutePath());
				}
			}
		}
	}
}
