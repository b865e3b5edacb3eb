/*
 * Runs the melanin analysis on one skin image against a white reference image, saves the marked
 * result as a JPEG and yields the melanin level in display form. The reference comes from the
 * algorithm directory when the download file exists, and otherwise from a resource bundled beside
 * AramLite. Source and reference are both unpacked into the library's pixel buffers before
 * SkinAnalysis compares them using seven tuning values. Any exception gives a null task value.
 */
package analysis.skin;

import com.lib.image.Image;
import com.lib.image.SkinAnalysis;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javafx.concurrent.Task;

import javax.imageio.ImageIO;

import ui.AramLite;
import ui.Define;

import util.Log;
import util.Utils;

public class MelaninAnalysisTask extends Task<Integer> {
	private static final String TAG = MelaninAnalysisTask.class.getSimpleName();
	private String mSrcFilePath;
	private String mResultFilePath;
	private int mAlgoL, mAlgoB1, mAlgoA1, mAlgoB2, mAlgoR1, mAlgoR2, mAlgoW;

	public MelaninAnalysisTask(String srcFilePath, String resultFilePath, int algoL, int algoB1, int algoA1, int algoB2,
			int algoR1, int algoR2, int algoW) {
		mSrcFilePath = srcFilePath;
		mResultFilePath = resultFilePath;
		mAlgoL = algoL;
		mAlgoB1 = algoB1;
		mAlgoA1 = algoA1;
		mAlgoB2 = algoB2;
		mAlgoR1 = algoR1;
		mAlgoR2 = algoR2;
		mAlgoW = algoW;
	}

	private boolean existWhitecalImage() {
		File whitecalFile = new File(Define.ALGO_DIR + "whitecal.jpg");
		return whitecalFile.exists();
	}
	
	/**
	 * Reports whether the downloaded white reference file exists, and logs its path and the
	 * outcome.
	 */
	private boolean existWhitecalDownloadImage() {
		File whitecalFile = new File(Define.WHITECAL_DOWNLOAD_FILE);
		Log.e(TAG, "whitecalFile:" + whitecalFile);
		Log.e(TAG, "whitecalFile exist:" + whitecalFile.exists());
		return whitecalFile.exists();
	}
	
	@Override
	protected Integer call() throws Exception {
		BufferedImage img = null;
		BufferedImage whiteImg = null;
		try {
			img = ImageIO.read(new File(mSrcFilePath));
			Image originalimg = new Image(img.getWidth(), img.getHeight(), false);
			img.getRGB(0, 0, img.getWidth(), img.getHeight(), originalimg.mpRGB, 0, img.getWidth());
			
			// The check is made on Define.WHITECAL_DOWNLOAD_FILE, while the image actually read is
			// the whitecal.jpg under Define.ALGO_DIR.
			if (existWhitecalDownloadImage()) {
				whiteImg = ImageIO.read(new File(Define.ALGO_DIR + "whitecal.jpg"));
				Log.e(TAG, "whitecal image loadingPath:" + Define.ALGO_DIR + "whitecal.jpg");
			} else {
				// The resource path is relative to AramLite's package. A missing resource gives a
				// null stream, which ImageIO.read rejects with an exception, and the task then
				// ends with null.
				InputStream image = AramLite.class.getResourceAsStream("fxml/css/image/whitecal.jpg");
				whiteImg = ImageIO.read(image);
				Log.e(TAG, "whitecal image load local image");
				if (image != null) {
					image.close();
				}
			}
			
			
			// The reference keeps its own size and, unlike the source, is not cropped.
			Image reflimg = new Image(whiteImg.getWidth(), whiteImg.getHeight(), false);
			whiteImg.getRGB(0, 0, whiteImg.getWidth(), whiteImg.getHeight(), reflimg.mpRGB, 0, whiteImg.getWidth());
			
			Rectangle rtOrg = new Rectangle(0, 0, img.getWidth(), img.getHeight());
			originalimg = originalimg.GetCropImage(rtOrg);
			Image resultimg = new Image(originalimg);
			SkinAnalysis skina = new SkinAnalysis(SkinAnalysis.FULLOEMMODE.APM_ARAM);
			skina.doSkinMelanin7(originalimg, reflimg, resultimg, mAlgoL, mAlgoB1, mAlgoA1, mAlgoB2, mAlgoR1, mAlgoR2,
					mAlgoW);
			BufferedImage bfImage = new BufferedImage(resultimg.mWidth, resultimg.mHeight, BufferedImage.TYPE_INT_RGB);
			bfImage.setRGB(0, 0, resultimg.mWidth, resultimg.mHeight, resultimg.mpRGB, 0, resultimg.mWidth);

			File file = new File(mResultFilePath);
			try {
				ImageIO.write(bfImage, "jpg", file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return Utils.getDisplayValue(skina.m_SLevelMelanin);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

}
