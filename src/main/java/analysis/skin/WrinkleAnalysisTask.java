/*
 * Runs the wrinkle analysis on one skin image with twelve tuning values, writes the marked result
 * as a JPEG and yields the wrinkle level in display form, logging both that value and the raw
 * level. The source is read into the library's pixel buffer and cropped to its full bounds, and
 * the result image is built from it before the analysis runs. Any exception, including an
 * unreadable source, gives a null task value, while a failed JPEG write is only printed.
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

import util.Log;
import util.Utils;

public class WrinkleAnalysisTask extends Task<Integer> {
	private final String TAG = getClass().getSimpleName();
	private String mSrcFilePath;
	private String mResultFilePath;
	private int mAlgoH, mAlgoL, mAlgoT0, mAlgoT1, mAlgoT2, mAlgoT3, mAlgoW1, mAlgoW2, mAlgoW3, mAlgoC0, mAlgoC1,
			mAlgoC2;

	public WrinkleAnalysisTask(String srcFilePath, String resultFilePath, int algoH, int algoL, int algoT0, int algoT1,
			int algoT2, int algoT3, int algoW1, int algoW2, int algoW3, int algoC0, int algoC1, int algoC2) {
		mSrcFilePath = srcFilePath;
		mResultFilePath = resultFilePath;
		mAlgoH = algoH;
		mAlgoL = algoL;
		mAlgoT0 = algoT0;
		mAlgoT1 = algoT1;
		mAlgoT2 = algoT2;
		mAlgoT3 = algoT3;
		mAlgoW1 = algoW1;
		mAlgoW2 = algoW2;
		mAlgoW3 = algoW3;
		mAlgoC0 = algoC0;
		mAlgoC1 = algoC1;
		mAlgoC2 = algoC2;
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
			// true is passed as the third argument, and the tuning values follow in constructor
			// order.
			skina.doSkinWrinkle5(originalimg, resultimg, true, mAlgoH, mAlgoL, mAlgoT0, mAlgoT1, mAlgoT2, mAlgoT3,
					mAlgoW1, mAlgoW2, mAlgoW3, mAlgoC0, mAlgoC1, mAlgoC2);
			BufferedImage bfImage = new BufferedImage(resultimg.mWidth, resultimg.mHeight, BufferedImage.TYPE_INT_RGB);
			bfImage.setRGB(0, 0, resultimg.mWidth, resultimg.mHeight, resultimg.mpRGB, 0, resultimg.mWidth);
			File file = new File(mResultFilePath);
			try {
				ImageIO.write(bfImage, "jpg", file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The level is read after the write, so it is still returned when the write fails.
			int wrinkleLevel = Utils.getDisplayValue(skina.m_SLevelWrinkle);
			Log.e(TAG, "wrinkle value:" + wrinkleLevel);
			Log.e(TAG, "wrinkle skina.m_SLevelWrinkle:" + skina.m_SLevelWrinkle);
			return wrinkleLevel;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
