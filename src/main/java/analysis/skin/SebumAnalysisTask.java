/*
 * Analyses a U-zone and a T-zone sebum image with one SkinAnalysis instance and yields both levels
 * in display form as {U, T}. Both analyses run before either result JPEG is written, so a failure
 * in the T analysis writes neither file. Only IOException is turned into a null value. Exceptions
 * from the analysis are rethrown and fail the task, and other runtime errors also escape call().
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

public class SebumAnalysisTask extends Task<Integer[]> {
	private String mOrgSebumUPath;
	private String mOrgSebumTPath;
	private String mResultSebumUPath;
	private String mResultSebumTPath;
	private int mAlgoR;

	public SebumAnalysisTask(String orgSebumUPath, String orgSebumTPath, String resultSebumUPath,
			String resultSebumTPath, int algoR) {
		mOrgSebumUPath = orgSebumUPath;
		mOrgSebumTPath = orgSebumTPath;
		mResultSebumUPath = resultSebumUPath;
		mResultSebumTPath = resultSebumTPath;
		mAlgoR = algoR;
	}

	@Override
	protected Integer[] call() throws Exception {
		BufferedImage img = null;
		try {
			img = ImageIO.read(new File(mOrgSebumUPath));
			Image orgUImg = new Image(img.getWidth(), img.getHeight(), false);
			img.getRGB(0, 0, img.getWidth(), img.getHeight(), orgUImg.mpRGB, 0, img.getWidth());
			Rectangle rtOrg = new Rectangle(0, 0, img.getWidth(), img.getHeight());
			// The pixels are already copied into orgUImg, so the decoded image is flushed before
			// the analysis runs, and the variable is reused for the T image.
			img.flush();
			orgUImg = orgUImg.GetCropImage(rtOrg);
			Image resultUImg = new Image(orgUImg);
			SkinAnalysis skina = new SkinAnalysis(SkinAnalysis.FULLOEMMODE.APM_ARAM);
			// A failed analysis is printed and rethrown, so no level is read from it.
			try {
				// true selects the U-zone pass, whose level is read from m_SLevelSebum. The T pass
				// below passes false and is read from m_SLevelSebumT.
				skina.doSkinSebum2(orgUImg, resultUImg, true, mAlgoR);
			} catch (Exception e1) {
				e1.printStackTrace();
				throw e1;
			}
			// The level is read right after the U pass, before the same instance runs again.
			int sebumUValue = Utils.getDisplayValue(skina.m_SLevelSebum);

			img = ImageIO.read(new File(mOrgSebumTPath));
			Image orgTImg = new Image(img.getWidth(), img.getHeight(), false);
			img.getRGB(0, 0, img.getWidth(), img.getHeight(), orgTImg.mpRGB, 0, img.getWidth());
			rtOrg = new Rectangle(0, 0, img.getWidth(), img.getHeight());
			img.flush();
			orgTImg = orgTImg.GetCropImage(rtOrg);
			Image resultTImg = new Image(orgTImg);
			try {
				skina.doSkinSebum2(orgTImg, resultTImg, false, mAlgoR);
			} catch (Exception e1) {
				e1.printStackTrace();
				throw e1;
			}
			int sebumTValue = Utils.getDisplayValue(skina.m_SLevelSebumT);

			BufferedImage bfImage = new BufferedImage(resultUImg.mWidth, resultUImg.mHeight, BufferedImage.TYPE_INT_RGB);
			bfImage.setRGB(0, 0, resultUImg.mWidth, resultUImg.mHeight, resultUImg.mpRGB, 0, resultUImg.mWidth);
			File file = new File(mResultSebumUPath);
			try {
				ImageIO.write(bfImage, "jpg", file);
				bfImage.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}

			bfImage = new BufferedImage(resultTImg.mWidth, resultTImg.mHeight, BufferedImage.TYPE_INT_RGB);
			bfImage.setRGB(0, 0, resultTImg.mWidth, resultTImg.mHeight, resultTImg.mpRGB, 0, resultTImg.mWidth);
			file = new File(mResultSebumTPath);
			try {
				ImageIO.write(bfImage, "jpg", file);
				bfImage.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The U value comes first in the array.
			return new Integer[] { sebumUValue, sebumTValue };
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}

}
