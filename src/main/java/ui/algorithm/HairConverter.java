/*
 * Converts raw integer results into 0 to 100 scores through a lookup table chosen by mode. setMode
 * stores the mode and loads its table into mScoreMap, so it must be called before getScore. Until
 * then, or for a mode with no table, scores pass through unconverted. getScore(x, y) indexes the
 * table by row x and column y, and getScore(score) uses row 0. The static helpers bucket a final
 * score into levels 1 to 5 and return age-based standard values for two scalp modes.
 */
package ui.algorithm;

public class HairConverter {
    private final String TAG = getClass().getSimpleName();

    /**
     * Last mode given to setMode; it is null before the first call.
     */
    private String mMode;

    /**
     * Rows are indexed by x and columns by y; rows may differ in length, and null means no
     * conversion.
     */
    private int[][] mScoreMap;

    /**
     * Set mode and loads score map.
     */
    public void setMode(String mode) {

        mMode = mode;
        // loadScoreMap calls equals on the mode, so a null mode throws NullPointerException.
        loadScoreMap();
    }

    /**
     * Get final score based on real number
     * @param score
     * @return If score-map is not exists, return same score or score is less than 0, return same score.
     * Or return score between 0~100
     */
    public int getScore(int score) {

        if (mScoreMap == null || score < 0) {

            return score;
        }

        // Single-value modes keep their table in row 0, so density score 30 gives mScoreMap[0][30]
        // = 75, and a score past the row's end gives -1.
        return getScore(0, score);
    }

    /**
     * Get final score based on real number
     * @param x
     * @param y
     * @return
     * If score-map is not exists, return score = x * 10 + y or score is less than 0, return -1.
     * Or return score between 0~100
     */
    public int getScore(int x, int y) {

        if (x < 0 || y < 0) {

            return -1;
        }

        if (mScoreMap == null) {

            // For example, (3, 4) gives 34; when y is above 9 the result overlaps the next x, so
            // (1, 12) and (2, 2) both give 22.
            return x * 10 + y;
        }

        // Bounds are checked per row, so in the hair-loss table of 5 rows of 4, (4, 3) gives 100
        // while (5, 0) and (0, 4) give -1.
        if (x >= mScoreMap.length || y >= mScoreMap[x].length) {

            return -1;
        }

        return mScoreMap[x][y];
    }

    /**
     * Get level based on final score
     */
    public static int getLevelFromScore(int score) {

        // A score of 0–20 gives 5, 21–40 gives 4, 41–60 gives 3, 61–80 gives 2 and 81–100 gives 1,
        // so higher scores give lower levels; a negative score or one above 100 gives 0. For
        // example, 75 gives 2.
        if (score >=0 && score < 21)
            return 5;

        if (score > 20 && score < 41)
            return 4;

        if (score > 40 && score < 61)
            return 3;

        if (score > 60 && score < 81)
            return 2;

        if (score > 80 && score < 101)
            return 1;

        return 0;
    }

    private void loadScoreMap() {

        // Every branch assigns mScoreMap, so switching modes never keeps the previous table.
        if (mMode.equals(Constants.MODE_HAIR_LOSS)) {

            mScoreMap = new int[][] {
                    { 0, 25, 75, 100 },
                    { 0, 25, 75, 100 },
                    { 0, 25, 75, 100 },
                    { 0, 25, 75, 100 },
                    { 0, 25, 75, 100 }
            };
        } else if (mMode.equals(Constants.MODE_HAIR_DENSITY)) {

            // One row of 121 entries falling from 100 to 0, so valid inputs are 0 to 120.
            mScoreMap = new int[][] {
                    {
                            100, 99, 98, 98, 97, 96, 95, 94, 93, 93,
                            92, 91, 90, 89, 88, 88, 87, 86, 85, 84,
                            83, 83, 82, 81, 80, 79, 78, 78, 77, 76,
                            75, 74, 73, 73, 72, 71, 70, 69, 68, 68,
                            67, 66, 65, 64, 63, 63, 62, 61, 60, 59,
                            58, 58, 57, 56, 55, 54, 53, 53, 52, 51,
                            50, 49, 48, 48, 47, 46, 45, 44, 43, 43,
                            42, 41, 40, 39, 38, 38, 37, 36, 35, 34,
                            33, 33, 32, 31, 30, 29, 28, 28, 27, 26,
                            25, 24, 23, 23, 22, 21, 20, 19, 18, 18,
                            17, 16, 15, 14, 13, 13, 12, 11, 10, 9,
                            8, 8, 7, 6, 5, 4, 3, 3, 2, 1, 0
                    }
            };
        } else if (mMode.equals(Constants.MODE_HAIR_THICKNESS)) {

            // One row of 76 entries, so valid inputs are 0 to 75; for example, 20 maps to 73.
            mScoreMap = new int[][] {
                    {
                            100, 99, 97, 96, 95, 93, 92, 91, 89, 88,
                            87, 85, 84, 83, 81, 80, 79, 77, 76, 75,
                            73, 72, 71, 69, 68, 67, 65, 64, 63, 61,
                            60, 59, 57, 56, 55, 53, 52, 51, 49, 48,
                            47, 45, 44, 43, 41, 40, 39, 37, 36, 35,
                            33, 32, 31, 29, 28, 27, 25, 24, 23, 21,
                            20, 19, 17, 16, 15, 13, 12, 11, 9, 8,
                            7, 5, 4, 3, 1, 0
                    }
            };
        } else if (mMode.equals(Constants.MODE_HAIR_KERATIN_OF_SCALP)) {

            // Nine rows of five; getScore(2, 3) returns 48. The exposure table below has the same
            // rows 0 to 7 and differs only in row 8.
            mScoreMap = new int[][] {

                    {2, 4, 6, 8, 10 },
                    {12, 15, 20, 25, 30 },
                    {32, 35, 40, 48, 50 },
                    {52, 54, 56, 58, 60 },
                    {62, 64, 66, 68, 70 },
                    {72, 74, 76, 78, 80 },
                    {82, 84, 86, 88, 90 },
                    {92, 94, 96, 98, 100 },
                    {5, 42, 56, 79, 97 }
            };
        } else if (mMode.equals(Constants.MODE_HAIR_EXPOSURE_OF_SCALP)) {

            mScoreMap = new int[][] {

                    { 2, 4, 6, 8, 10 },
                    { 12, 15, 20, 25, 30 },
                    { 32, 35, 40, 48, 50 },
                    { 52, 54, 56, 58, 60 },
                    { 62, 64, 66, 68, 70 },
                    { 72, 74, 76, 78, 80 },
                    { 82, 84, 86, 88, 90 },
                    { 92, 94, 96, 98, 100 },
                    {7, 48, 56, 77, 92 }
            };
        } else if (mMode.equals(Constants.MODE_HAIR_SCALP_STATUS)) {

            // Eight rows of five, so x runs 0 to 7 and y runs 0 to 4; the pore-status table below
            // has the same shape.
            mScoreMap = new int[][] {

                    { 2, 4, 6, 8, 10},
                    { 38, 53, 58, 73, 79 },
                    { 35, 54, 65, 67, 70 },
                    { 45, 47, 67, 85, 91 },
                    { 53, 57, 63, 86, 90 },
                    { 45, 48, 62, 65, 95 },
                    { 73, 82, 84, 93, 97 },
                    { 62, 83, 85, 92, 94 }
            };
        } else if (mMode.equals(Constants.MODE_HAIR_PORE_STATUS)) {

            mScoreMap = new int[][] {

                    { 2, 4, 6, 8, 10 },
                    { 32, 53, 58, 73, 79 },
                    { 43, 46, 62, 64, 75 },
                    { 56, 58, 59, 73, 78 },
                    { 43, 48, 53, 62, 95 },
                    { 53, 68, 72, 94, 98 },
                    { 62, 65, 69, 95, 97 },
                    { 38, 45, 62, 93, 97 }
            };
        } else if (mMode.equals(Constants.MODE_HAIR_CUTICLE_STATUS)) {

            // Five rows of five whose values never decrease when read row by row, from 2 up to
            // 100.
            mScoreMap = new int[][] {

                    { 2, 7, 12, 17, 22 },
                    { 29, 36, 43, 50, 57 },
                    { 61, 64, 67, 70, 73 },
                    { 77, 81, 85, 89, 93 },
                    { 94, 94, 95, 95, 100 }
            };
        } else {

            // Not converted
            mScoreMap = null;
        }

    }

    /**
     * Matches the mode ignoring case; every mode other than keratin and exposure of scalp gets 50.
     */
    public static int getStandardValue(String mode, int age) {

        if (Constants.MODE_HAIR_KERATIN_OF_SCALP.equalsIgnoreCase(mode))
            return getKeratinOfScalpStandardValue(age);
        else if (Constants.MODE_HAIR_EXPOSURE_OF_SCALP.equalsIgnoreCase(mode))
            return getExposureOfScalpStandardValue(age);

        return 50;
    }

    /**
     * Under 20 gives 10, 20–29 gives 20, 30–39 gives 25 and 40–49 gives 30; 50 or more gives 32,
     * because the under-60 branch and the fallthrough both return 32. For example, age 35 gives
     * 25.
     */
    public static int getKeratinOfScalpStandardValue(int age) {

        if (age < 20)
            return 10;
        else if (age < 30)
            return 20;
        else if (age < 40)
            return 25;
        else if (age < 50)
            return 30;
        else if (age < 60)
            return 32;

        return 32;
    }

    /**
     * Returns the same value for every age as getKeratinOfScalpStandardValue.
     */
    public static int getExposureOfScalpStandardValue(int age) {

        if (age < 20)
            return 10;
        else if (age < 30)
            return 20;
        else if (age < 40)
            return 25;
        else if (age < 50)
            return 30;
        else if (age < 60)
            return 32;

        return 32;
    }
}
