/*
 * Maps a hydration reading to a percentage by comparing it with five thresholds stepped down from
 * an idle reading. Lower readings give higher percentages, and readings between two thresholds are
 * interpolated linearly.
 */
package analysis.skin;

public class HydrateUtil {
	private static Double[] mKeys = { 0d, 20d, 50d, 90d, 99d };
	private static final float UPPER = 150000f;
	/**
	 * Each gap is scaled by idle/150000, truncated and subtracted cumulatively. With idle 150000
	 * the thresholds are 149900, 144900, 137400, 114400 and 101400, paired with 0, 20, 50, 90 and
	 * 99 percent.
	 */
	private static Integer[] mFreqGab = { 100, 5000, 7500, 23000, 13000 };

	public static double getPercent(int idle, int hydrate) {
		// A reading at or above idle gives -1, and a negative reading is returned unchanged.
		if (idle <= hydrate) {
			return -1d;
		}
		if (hydrate < 0) {
			return hydrate;
		}
		// [0]: IDLE - 100 *(IDLE/150K)
		// [1]: IDLE - 100 *(IDLE/150K) - 5000 *(IDLE/150K)
		// [2]: IDLE - 100 *(IDLE/150K) - 5000 *(IDLE/150K) - 7500 *(IDLE/150K)
		// [3]: IDLE - 100 *(IDLE/150K) - 5000 *(IDLE/150K) - 7500 *(IDLE/150K)
		// - 23000 *(IDLE/150K)
		// [4]: IDLE - 100 *(IDLE/150K) - 5000 *(IDLE/150K) - 7500 *(IDLE/150K)
		// - 23000 *(IDLE/150K) - 13000 *(IDLE/150K)
		int[] freq = new int[mKeys.length];
		for (int loop = 0; loop < mKeys.length; loop++) {
			int gab = 0;
			for (int loop2 = 0; loop2 <= loop; loop2++) {
				gab += (int) (mFreqGab[loop2] * (idle / UPPER));
			}
			freq[loop] = idle - gab;
		}

		if (hydrate < freq[freq.length - 1]) {
			return 100d;
		}
		if (hydrate >= freq[0]) {
			return 0d;
		}

		// The first threshold at or below the reading picks the segment. With idle 150000, a
		// reading of 147400 falls between 149900 and 144900 and gives 0 + 20/5000 × 2500 = 10. The
		// earlier checks keep the two thresholds of the chosen segment apart, so the division
		// never divides by zero.
		for (int loop = 1; loop < freq.length - 1; loop++) {
			if (hydrate >= freq[loop]) {
				int prevFreq = freq[loop - 1];
				Double prevPerc = mKeys[loop - 1];
				Double currentPerc = mKeys[loop];

				Double freqGab = (double) (prevFreq - freq[loop]);
				Double percGab = currentPerc - prevPerc;
				Double gabPerFreq = percGab / freqGab;

				Double currentGab = prevFreq - (double) hydrate;
				Double result = prevPerc + (gabPerFreq * currentGab);
				return result;
			}
		}

		int loop = freq.length - 1;

		int prevFreq = freq[loop - 1];
		Double prevPerc = mKeys[loop - 1];
		Double currentPerc = mKeys[loop];

		Double freqGab = (double) (prevFreq - freq[loop]);
		Double percGab = currentPerc - prevPerc;
		Double gabPerFreq = percGab / freqGab;

		Double currentGab = prevFreq - (double) hydrate;
		Double result = prevPerc + (gabPerFreq * currentGab);
		return result;

	}
}
