/*
 * Reads one skin image, runs the hemoglobin analysis with four tuning values, saves the marked
 * image as a JPEG and yields the hemoglobin level in display form as the task's value. The result
 * image is built from the cropped original and passed to the analysis alongside it, and only its
 * pixels are written out.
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

public class HemoglobinAnalysisTask extends Task<Integer> {
	private String mSrcFilePath;
	private String mResultFilePath;
	private int mAlgoL, mAlgoA, mAlgoA2, mAlgoW;

	public HemoglobinAnalysisTask(String srcFilePath, String resultFilePath, int algoL, int algoA, int algoA2,
			int algoW) {
		mSrcFilePath = srcFilePath;
		mResultFilePath = resultFilePath;
		mAlgoL = algoL;
		mAlgoA = algoA;
		mAlgoA2 = algoA2;
		mAlgoW = algoW;
	}

	@Override
	protected Integer call() throws Exception {
		BufferedImage img = null;
		try {
			img = ImageIO.read(new File(mSrcFilePath));
			Image originalimg = new Image(img.getWidth(), img.getHeight(), false);
			img.getRGB(0, 0, img.getWidth(), img.getHeight(), originalimg.mpRGB, 0, img.getWidth());
			Rectangle rtOrg = new Rectangle(0, 0, img.getWidth(), img.getHeight());
			originalimg = originalimg.GetCropImage(rtOrg);
			
			Image resultimg = new Image(originalimg);
			SkinAnalysis skina = new SkinAnalysis(SkinAnalysis.FULLOEMMODE.APM_ARAM);
			skina.doSkinHemoglobin4(originalimg, resultimg, mAlgoL, mAlgoA, mAlgoA2, mAlgoW);
			// TYPE_INT_RGB ignores the alpha byte of each packed pixel, so the JPEG writer gets a
			// plain three-channel image.
			BufferedImage bfImage = new BufferedImage(resultimg.mWidth, resultimg.mHeight, BufferedImage.TYPE_INT_RGB);
			bfImage.setRGB(0, 0, resultimg.mWidth, resultimg.mHeight, resultimg.mpRGB, 0, resultimg.mWidth);
			File file = new File(mResultFilePath);
			try {
				// A failed write is only printed, and the level is still returned.
				ImageIO.write(bfImage, "jpg", file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return Utils.getDisplayValue(skina.m_SLevelHemoglobin);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
}
