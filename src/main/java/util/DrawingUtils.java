/*
 * Decodes images from files or byte arrays and paints them onto a ResizableCanvas by first
 * converting each into a preallocated WritableImage slot chosen by index, then stretching that
 * slot over the whole canvas. There are three slot pools: 800x600 for general images, 640x480 for
 * webcam frames and 480x360 for hair-loss images. Some entry points draw at once on the calling
 * thread, while others queue the draw with Platform.runLater and skip it if the camera preview is
 * hidden. The byte-array entry points also overwrite the shared static fields mImage, mPreview and
 * mIndex, which the two static runnables read when they run.
 */
package util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

import org.imgscalr.Scalr;

import ui.CameraData;
import ui.ResizableCanvas;

public class DrawingUtils {
	private static final String TAG = DrawingUtils.class.getSimpleName();

	// Last decoded frame and its target, read by the runnables on the FX thread
	private static ResizableCanvas mPreview;
	private static BufferedImage mImage;
	private static int mIndex;

	private static boolean mUseColorFilter = false;
	
	/**
	 * SwingFXUtils.toFXImage writes into the slot it is given, so each index keeps one reused
	 * 800x600 image across frames. Valid indexes are 0 to 6; anything else throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static WritableImage[] mWritableImage = new WritableImage[] {
		new WritableImage(800, 600),
		new WritableImage(800, 600),
		new WritableImage(800, 600),
		new WritableImage(800, 600),
		new WritableImage(800, 600),
		new WritableImage(800, 600),
		new WritableImage(800, 600)
	};
	
	/**
	 * Webcam pool of seven 640x480 slots, indexed 0 to 6, reused the same way as mWritableImage.
	 */
	private static WritableImage[] mWritableImageWebcam = new WritableImage[] {
		new WritableImage(640, 480),
		new WritableImage(640, 480),
		new WritableImage(640, 480),
		new WritableImage(640, 480),
		new WritableImage(640, 480),
		new WritableImage(640, 480),
		new WritableImage(640, 480)
	};
	
	/**
	 * Hair-loss pool has only four 480x360 slots, so its valid indexes are 0 to 3 even though the
	 * other pools accept 0 to 6.
	 */
	private static WritableImage[] mWritableImageHairLoss = new WritableImage[] {
		new WritableImage(480, 360),
		new WritableImage(480, 360),
		new WritableImage(480, 360),
		new WritableImage(480, 360)
	};
	
	/**
	 * Reads the file, scales it with Scalr against an 800 by 600 target and draws it right away on
	 * the calling thread. It returns the filled 800x600 slot for this index.
	 */
	public static WritableImage drawImage(File f, ResizableCanvas preview, int index) throws IOException {
		BufferedImage image = ImageIO.read(f);
		BufferedImage resizeImage = Scalr.resize(image, 800, 600);
		drawImage(resizeImage, preview, index);

		// The pixels have already been copied into the slot, so both intermediate images can
		// release their cached resources.
		if(image != null)
			image.flush();
		
		if(resizeImage != null)
			resizeImage.flush();
		
		return mWritableImage[index];
	}
	
	public static WritableImage drawImageWebcam(File f, ResizableCanvas preview, int index, boolean useColorFilter) throws IOException {
		BufferedImage image = ImageIO.read(f);
		SwingFXUtils.toFXImage(image, mWritableImageWebcam[index]);

		GraphicsContext graphic2D = preview.getGraphicsContext2D();
		// The source rectangle is the whole slot and the destination is the whole canvas, so the
		// frame is stretched to fit. For example, a 640x480 slot on a 1280x720 canvas is scaled by
		// 2 horizontally and 1.5 vertically, which does not keep the aspect ratio.
		graphic2D.drawImage(mWritableImageWebcam[index], 0, 0, mWritableImageWebcam[index].getWidth(), mWritableImageWebcam[index].getHeight(), 0, 0, preview.getWidth(), preview.getHeight());

		if(image != null)
			image.flush();
			
		return mWritableImageWebcam[index];
	}

	/**
	 * Decodes the bytes and stores the frame, canvas and index in the shared fields, then only
	 * queues the draw on the FX thread. The slot it returns is filled when that queued draw runs,
	 * so right after the call it may still hold the previous frame.
	 */
	public static WritableImage drawImage(byte[] bytes, ResizableCanvas preview, int index) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

		mImage = ImageIO.read(bais);
		mPreview = preview;
		mIndex = index;

		drawImageOnPreview(mImage, preview, index);
		
		if(bais != null)
			bais.close();

		if(mImage != null)
			mImage.flush();

		return mWritableImage[index];
	}
	
	/**
	 * Unlike the queued webcam variant, this converts and paints at once on the calling thread. It
	 * does not check whether the preview is visible, and it still updates the shared fields.
	 */
	public static WritableImage drawImageWebcamNotPreview(byte[] bytes, ResizableCanvas preview, int index) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

		mImage = ImageIO.read(bais);
		mPreview = preview;
		mIndex = index;

		SwingFXUtils.toFXImage(mImage, mWritableImageWebcam[mIndex]);

		GraphicsContext graphic2D = mPreview.getGraphicsContext2D();
		graphic2D.drawImage(mWritableImageWebcam[mIndex], 0, 0, mWritableImageWebcam[mIndex].getWidth(), mWritableImageWebcam[mIndex].getHeight(), 0, 0, mPreview.getWidth(), mPreview.getHeight());
		
		if(bais != null)
			bais.close();

		if(mImage != null)
			mImage.flush();

		return mWritableImageWebcam[mIndex];
	}

	public static WritableImage drawImageWebcam(byte[] bytes, ResizableCanvas preview, int index, boolean useColorFilter) throws IOException {
		mUseColorFilter = useColorFilter;
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

		mImage = ImageIO.read(bais);
		mPreview = preview;
		mIndex = index;
		
		// The frame is captured in a final local so that the queued runnable draws this call's
		// frame, even if a later call replaces mImage before the FX thread gets to it.
		final BufferedImage frame = mImage;
		// The lock on the canvas covers only posting the runnable; the drawing itself happens
		// later on the FX thread, outside this lock.
		synchronized (preview) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					// ImageIO.read returns null when no reader recognises the bytes, so an
					// undecodable frame is skipped here instead of failing on the FX thread.
					if (!CameraData.getInstance().isPreviewVisible() || frame == null)
						return;
					drawImageWebcam(frame, preview, index);
				}
			});
		}
		
		if(bais != null)
			bais.close();

		if(mImage != null)
			mImage.flush();
			
		return mWritableImageWebcam[index];
	}

	/**
	 * Draws synchronously into the 480x360 pool, so index must be 0 to 3.
	 */
	public static WritableImage drawImageHairLoss(byte[] bytes, ResizableCanvas preview, int index) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

		BufferedImage image = ImageIO.read(bais);
		SwingFXUtils.toFXImage(image, mWritableImageHairLoss[index]);

		GraphicsContext graphic2D = preview.getGraphicsContext2D();
		// The canvas is cleared first so that earlier content cannot show through transparent
		// areas of the new image.
		graphic2D.clearRect(0, 0, preview.getWidth(), preview.getHeight());
		graphic2D.drawImage(mWritableImageHairLoss[index], 0, 0, mWritableImageHairLoss[index].getWidth(), mWritableImageHairLoss[index].getHeight(), 0, 0, preview.getWidth(), preview.getHeight());

		if(image != null)
			image.flush();
			
		return mWritableImageHairLoss[index];
	}

	/**
	 * Paint step shared by the file entry point, which calls it directly, and by
	 * drawImageOnPreview, which runs it on the FX thread.
	 */
	private static void drawImage(BufferedImage image, ResizableCanvas preview, int index) {
		SwingFXUtils.toFXImage(image, mWritableImage[index]);

		GraphicsContext graphic2D = preview.getGraphicsContext2D();
		graphic2D.drawImage(mWritableImage[index], 0, 0, mWritableImage[index].getWidth(), mWritableImage[index].getHeight(), 0, 0, preview.getWidth(), preview.getHeight());
	}

	private static void drawImageWebcam(BufferedImage image, ResizableCanvas preview, int index) {
		SwingFXUtils.toFXImage(image, mWritableImageWebcam[index]);

		GraphicsContext graphic2D = preview.getGraphicsContext2D();
		graphic2D.drawImage(mWritableImageWebcam[index], 0, 0, mWritableImageWebcam[index].getWidth(), mWritableImageWebcam[index].getHeight(), 0, 0, preview.getWidth(), preview.getHeight());
	}

	/**
	 * The arguments are copied into finals so that the anonymous runnable works on this call's
	 * values rather than on the shared static fields.
	 */
	private static void drawImageOnPreview(BufferedImage orgImage, ResizableCanvas preview, int index) {
		final BufferedImage frame = orgImage;
		final ResizableCanvas canvas = preview;
		final int frameIndex = index;
		synchronized (preview) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					if (!CameraData.getInstance().isPreviewVisible() || frame == null)
						return;
					drawImage(frame, canvas, frameIndex);
				}
			});
		}
	}

	/**
	 * Reads mImage, mPreview and mIndex when it runs, not when it is posted, so it paints whatever
	 * the most recent byte-array call stored.
	 */
	static Runnable drawingThreadWebcamNotPreview = new Runnable() {
		@Override
		public void run() {
			Log.e(TAG, "drawImageWebcamNotPreview:" + mIndex);
			SwingFXUtils.toFXImage(mImage, mWritableImageWebcam[mIndex]);

			GraphicsContext graphic2D = mPreview.getGraphicsContext2D();
			graphic2D.drawImage(mWritableImageWebcam[mIndex], 0, 0, mWritableImageWebcam[mIndex].getWidth(), mWritableImageWebcam[mIndex].getHeight(), 0, 0, mPreview.getWidth(), mPreview.getHeight());
		}
	};

	/**
	 * Also uses the shared fields at run time, but indexes the four-slot hair-loss pool, so mIndex
	 * must be 0 to 3 when it runs.
	 */
	static Runnable drawingThreadHairLoss = new Runnable() {
		@Override
		public void run() {
			SwingFXUtils.toFXImage(mImage, mWritableImageHairLoss[mIndex]);

			GraphicsContext graphic2D = mPreview.getGraphicsContext2D();
			graphic2D.drawImage(mWritableImageHairLoss[mIndex], 0, 0, mWritableImageHairLoss[mIndex].getWidth(), mWritableImageHairLoss[mIndex].getHeight(), 0, 0, mPreview.getWidth(), mPreview.getHeight());
		}
	};
}
