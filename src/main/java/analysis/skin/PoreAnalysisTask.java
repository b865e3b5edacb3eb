/*
 * Runs the pore analysis on one skin image and saves two JPEGs: the marked result, and a second
 * image returned by the analysis, which is written to the separate threed path. The task's value
 * is the pore level in display form, or null on any exception. A finally block flushes the
 * buffered images on every exit, whether the task succeeds or fails.
 */
package analysis.skin;

import com.lib.image.Image;
import com.lib.image.SkinAnalysis;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javafx.concurrent.Task;

import javax.imageio.ImageIO;

import util.Utils;

public class PoreAnalysisTask extends Task<Integer> {
	private final String TAG = getClass().getSimpleName();
	private String mSrcFilePath;
	private String mResultFilePath;
	private String mThreedFilePath;
	private int mAlgoH, mAlgoL, mAlgoS, mAlgoW;

	public PoreAnalysisTask(String srcFilePath, String resultFilePath, String threedFilePath, int algoH, int algoL,
			int algoS, int algoW) {
		mSrcFilePath = srcFilePath;
		mResultFilePath = resultFilePath;
		mThreedFilePath = threedFilePath;

		mAlgoH = algoH;
		mAlgoL = algoL;
		mAlgoS = algoS;
		mAlgoW = algoW;

	}

	@Override
	protected Integer call() throws Exception {
		BufferedImage img = null;
		BufferedImage bfImage = null;
		BufferedImage bfThreedImage = null;
		try {
			img = ImageIO.read(new File(mSrcFilePath));
			Image originalimg = new Image(img.getWidth(), img.getHeight(), false);
			img.getRGB(0, 0, img.getWidth(), img.getHeight(), originalimg.mpRGB, 0, img.getWidth());

			Rectangle rtOrg = new Rectangle(0, 0, img.getWidth(), img.getHeight());
			originalimg = originalimg.GetCropImage(rtOrg);
			
			Image resultimg = new Image(originalimg);
			SkinAnalysis skina = new SkinAnalysis(SkinAnalysis.FULLOEMMODE.APM_ARAM);
			// The returned image is only saved. The level is read from skina after both writes.
			Image threed = skina.doSkinPore4(originalimg, resultimg, true, mAlgoH, mAlgoL, mAlgoS, mAlgoW);
			
			
			bfImage = new BufferedImage(resultimg.mWidth, resultimg.mHeight, BufferedImage.TYPE_INT_RGB);
			bfImage.setRGB(0, 0, resultimg.mWidth, resultimg.mHeight, resultimg.mpRGB, 0, resultimg.mWidth);
			File file = new File(mResultFilePath);
			// Each write failure is caught on its own, so one missing JPEG stops neither the other
			// write nor the returned level.
			try {
				ImageIO.write(bfImage, "jpg", file);
			} catch (IOException e) {
				e.printStackTrace();
			}

			File threedFile = new File(mThreedFilePath);
			bfThreedImage = new BufferedImage(threed.mWidth, threed.mHeight, BufferedImage.TYPE_INT_RGB);
			bfThreedImage.setRGB(0, 0, threed.mWidth, threed.mHeight, threed.mpRGB, 0, threed.mWidth);
			try {
				ImageIO.write(bfThreedImage, "jpg", threedFile);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return Utils.getDisplayValue(skina.m_SLevelPore);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// flush releases cached image resources. It runs after the return value is computed
			// but before the task completes.
			if (img != null) {
				img.flush();
				img = null;
			}
			if (bfImage != null) {
				bfImage.flush();
				bfImage = null;
			}
			if (bfThreedImage != null) {
				bfThreedImage.flush();
				bfThreedImage = null;
			}
		}
		return null;
	}

}
