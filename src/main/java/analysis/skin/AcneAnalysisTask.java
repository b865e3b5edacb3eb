/*
 * Runs one acne analysis as a JavaFX Task. The source image is read into the library's pixel
 * buffer and analysed by SkinAnalysis with the three tuning values. The marked result is written
 * as a JPEG, and the acne level, passed through Utils.getDisplayValue, becomes the task's value.
 * Any exception ends the task with a null value instead of a failure.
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

public class AcneAnalysisTask extends Task<Integer> {
	private String mSrcFilePath;
	private String mResultFilePath;
	private int mAlgoW, mAlgoR, mAlgoS;

	public AcneAnalysisTask(String srcFilePath, String resultFilePath, int algoW, int algoR, int algoS) {
		mSrcFilePath = srcFilePath;
		mResultFilePath = resultFilePath;
		mAlgoW = algoW;
		mAlgoR = algoR;
		mAlgoS = algoS;
	}

	@Override
	protected Integer call() throws Exception {
		BufferedImage img = null;
		try {
			img = ImageIO.read(new File(mSrcFilePath));
			Image originalimg = new Image(img.getWidth(), img.getHeight(), false);
			// getRGB fills mpRGB row by row with packed ARGB ints, starting at offset 0 with a
			// stride equal to the width, so the buffer must hold width times height entries.
			img.getRGB(0, 0, img.getWidth(), img.getHeight(), originalimg.mpRGB, 0, img.getWidth());
			Rectangle rtOrg = new Rectangle(0, 0, img.getWidth(), img.getHeight());
			originalimg = originalimg.GetCropImage(rtOrg);
			Image resultimg = new Image(originalimg);
			SkinAnalysis skina = new SkinAnalysis(SkinAnalysis.FULLOEMMODE.APM_ARAM);
			skina.doSkinAcne_T(originalimg, resultimg, mAlgoW, mAlgoR, mAlgoS);
			BufferedImage bfImage = new BufferedImage(resultimg.mWidth, resultimg.mHeight, BufferedImage.TYPE_INT_RGB);
			bfImage.setRGB(0, 0, resultimg.mWidth, resultimg.mHeight, resultimg.mpRGB, 0, resultimg.mWidth);
			File file = new File(mResultFilePath);
			try {
				ImageIO.write(bfImage, "jpg", file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return Utils.getDisplayValue(skina.m_SLevelAcne);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
}
