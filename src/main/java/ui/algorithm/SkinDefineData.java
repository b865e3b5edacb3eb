/*
 * Maps skin readings to levels and age-based standard values, using one of two table sets chosen
 * once at construction. getSkinLevel and getStandardValue compare a mode string ignoring case,
 * pass the value to the matching per-measure method, and return -1 for any mode they do not know.
 * Level methods sort a 0..100 reading into levels 1..5 and return -1 for negative readings.
 * Standard methods sort an age into decade rows.
 */
package ui.algorithm;

public class SkinDefineData {
    /**
     * Each instance holds its own table choice, set by its constructor; the Asian tables are the
     * default.
     */
    private boolean mIsSkinTypeAsian = true;

    /**
     * Only type 0 selects the Asian tables; any other value, including a negative one, selects the
     * other set, and no shown method changes the choice afterwards.
     */
    public SkinDefineData(int type) {
        if (type == 0) {
            mIsSkinTypeAsian = true;
        } else {
            mIsSkinTypeAsian = false;
        }
    }

    public int getSkinLevel(String mode, int value) {
        // Elasticity shares the hydration thresholds, so it counts upward like hydration. Sebum
        // has no branch here and falls through to -1.
        if ("MODE_SKIN_HYDRATION".equalsIgnoreCase(mode) || "MODE_SKIN_ELASTICITY".equalsIgnoreCase(mode)) {
            return getHydrationLevel(value);
        } else if ("MODE_SKIN_PORE".equalsIgnoreCase(mode)) {
            return getPoreLevel(value);
        } else if ("MODE_SKIN_ACNE".equalsIgnoreCase(mode)) {
            return getAcneLevel(value);
        } else if ("MODE_SKIN_MELANIN".equalsIgnoreCase(mode)) {
            return getMelaninLevel(value);
        } else if ("MODE_SKIN_HEMOGLOBIN".equalsIgnoreCase(mode)) {
            return getHemoglobinLevel(value);
        } else if ("MODE_SKIN_WRINKLE".equalsIgnoreCase(mode)) {
            return getWrinkleLevel(value);
        }

        // -1 is also what the level methods return for out-of-range readings, so callers cannot
        // tell an unknown mode from a bad reading.
        return -1;
    }

    /**
     * Unlike getSkinLevel, this handles sebum but not elasticity, so elasticity returns -1 here.
     */
    public int getStandardValue(String mode, int age) {
        if ("MODE_SKIN_HYDRATION".equalsIgnoreCase(mode)) {
            return getHydrationStandardValue(age);
        } else if ("MODE_SKIN_PORE".equalsIgnoreCase(mode)) {
            return getPoreStandardValue(age);
        } else if ("MODE_SKIN_ACNE".equalsIgnoreCase(mode)) {
            return getAcneStandardValue(age);
        } else if ("MODE_SKIN_MELANIN".equalsIgnoreCase(mode)) {
            return getMelaninStandardValue(age);
        } else if ("MODE_SKIN_HEMOGLOBIN".equalsIgnoreCase(mode)) {
            return getHemoglobinStandardValue(age);
        } else if ("MODE_SKIN_WRINKLE".equalsIgnoreCase(mode)) {
            return getWrinkleStandardValue(age);
        } else if ("MODE_SKIN_SEBUM".equalsIgnoreCase(mode)) {
            return getSebumStandardValue(age);
        }

        return -1;
    }

    /**
     * Sebum ignores the table choice and uses inclusive bounds, so age 20 gets 61 and age 21 gets
     * 59; the other standard tables switch rows at exclusive bounds.
     */
    public int getSebumStandardValue(int age) {
        if (age <= 20) {
            return 61;
        } else if (age <= 50) {
            return 59;
        } else {
            return 58;
        }
    }

    /**
     * Each row covers a decade with an exclusive upper bound. For example, age 35 is under 40 and
     * gets 53 with the Asian tables or 48 otherwise. The under-20 and 20s rows give the same
     * value, as do the 50s and 60-plus rows, and negative ages land in the first row.
     */
    public int getHydrationStandardValue(int age) {
        if (age < 20) {
            return (mIsSkinTypeAsian ? 55 : 50);
        } else if (age < 30) {
            return (mIsSkinTypeAsian ? 55 : 50);
        } else if (age < 40) {
            return (mIsSkinTypeAsian ? 53 : 48);
        } else if (age < 50) {
            return (mIsSkinTypeAsian ? 50 : 45);
        } else if (age < 60) {
            return (mIsSkinTypeAsian ? 49 : 40);
        } else {
            return (mIsSkinTypeAsian ? 49 : 40);
        }
    }

    /**
     * The pore, acne, melanin, hemoglobin and wrinkle standards use the same decade rows, and
     * their values never fall with age in either table. For example, age 45 gives a pore standard
     * of 30 with the Asian tables or 40 otherwise.
     */
    public int getPoreStandardValue(int age) {
        if (age < 20) {
            return (mIsSkinTypeAsian ? 10 : 15);
        } else if (age < 30) {
            return (mIsSkinTypeAsian ? 20 : 30);
        } else if (age < 40) {
            return (mIsSkinTypeAsian ? 25 : 35);
        } else if (age < 50) {
            return (mIsSkinTypeAsian ? 30 : 40);
        } else if (age < 60) {
            return (mIsSkinTypeAsian ? 32 : 45);
        } else {
            return (mIsSkinTypeAsian ? 32 : 45);
        }
    }

    public int getAcneStandardValue(int age) {
        if (age < 20) {
            return (mIsSkinTypeAsian ? 5 : 10);
        } else if (age < 30) {
            return (mIsSkinTypeAsian ? 25 : 30);
        } else if (age < 40) {
            return (mIsSkinTypeAsian ? 33 : 38);
        } else if (age < 50) {
            return (mIsSkinTypeAsian ? 40 : 45);
        } else if (age < 60) {
            return (mIsSkinTypeAsian ? 45 : 50);
        } else {
            return (mIsSkinTypeAsian ? 45 : 50);
        }
    }

    public int getMelaninStandardValue(int age) {
        if (age < 20) {
            return (mIsSkinTypeAsian ? 10 : 15);
        } else if (age < 30) {
            return (mIsSkinTypeAsian ? 18 : 23);
        } else if (age < 40) {
            return (mIsSkinTypeAsian ? 25 : 32);
        } else if (age < 50) {
            return (mIsSkinTypeAsian ? 40 : 45);
        } else if (age < 60) {
            return (mIsSkinTypeAsian ? 45 : 50);
        } else {
            return (mIsSkinTypeAsian ? 48 : 55);
        }
    }

    public int getHemoglobinStandardValue(int age) {
        if (age < 20) {
            return (mIsSkinTypeAsian ? 5 : 8);
        } else if (age < 30) {
            return (mIsSkinTypeAsian ? 10 : 14);
        } else if (age < 40) {
            return (mIsSkinTypeAsian ? 15 : 19);
        } else if (age < 50) {
            return (mIsSkinTypeAsian ? 17 : 24);
        } else if (age < 60) {
            return (mIsSkinTypeAsian ? 20 : 25);
        } else {
            return (mIsSkinTypeAsian ? 20 : 27);
        }
    }

    public int getWrinkleStandardValue(int age) {
        if (age < 20) {
            return (mIsSkinTypeAsian ? 5 : 8);
        } else if (age < 30) {
            return (mIsSkinTypeAsian ? 8 : 12);
        } else if (age < 40) {
            return (mIsSkinTypeAsian ? 15 : 20);
        } else if (age < 50) {
            return (mIsSkinTypeAsian ? 32 : 35);
        } else if (age < 60) {
            return (mIsSkinTypeAsian ? 38 : 43);
        } else {
            return (mIsSkinTypeAsian ? 42 : 52);
        }
    }

    /**
     * Hydration counts up: higher readings give higher levels. A reading of 45 is within 40..59
     * with the Asian tables and gives 3; with the other tables it is above 39 and within 59,
     * giving 4.
     */
    public int getHydrationLevel(int value) {
        if (value < 0) {
            return -1;
        } else if (value <= (mIsSkinTypeAsian ? 19 : 9)) {
            return 1;
        } else if (value <= (mIsSkinTypeAsian ? 39 : 19)) {
            return 2;
        } else if (value <= (mIsSkinTypeAsian ? 59 : 39)) {
            return 3;
        } else if (value <= (mIsSkinTypeAsian ? 79 : 59)) {
            return 4;
        } else if (value <= (mIsSkinTypeAsian ? 100 : 100)) {
            return 5;
        } else {
            // Readings above 100 still get level 5, while the other level methods return -1 there.
            return 5;
        }
    }

    /**
     * Pore counts down: the lowest band gives 5 and the top band up to 100 gives 1. Trace: 30 is
     * above 20 but within 40, so the Asian tables give 4, while the other tables put 30 under 40
     * and give 5. Bounds are inclusive.
     */
    public int getPoreLevel(int value) {
        if (value < 0) {
            return -1;
        } else if (value <= (mIsSkinTypeAsian ? 20: 40)) {
            return 5;
        } else if (value <= (mIsSkinTypeAsian ? 40: 60)) {
            return 4;
        } else if (value <= (mIsSkinTypeAsian ? 60: 80)) {
            return 3;
        } else if (value <= (mIsSkinTypeAsian ? 80: 95)) {
            return 2;
        } else if (value <= (mIsSkinTypeAsian ? 100: 100)) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Acne uses the same downward scale with a narrow first Asian band. A reading of 10 is above 5
     * and gives 4 with the Asian tables, but gives 5 with the other tables, whose first band
     * reaches 20.
     */
    public int getAcneLevel(int value) {
        if (value < 0) {
            return -1;
        } else if (value <= (mIsSkinTypeAsian ? 5: 20)) {
            return 5;
        } else if (value <= (mIsSkinTypeAsian ? 20: 50)) {
            return 4;
        } else if (value <= (mIsSkinTypeAsian ? 50: 65)) {
            return 3;
        } else if (value <= (mIsSkinTypeAsian ? 65: 90)) {
            return 2;
        } else if (value <= (mIsSkinTypeAsian ? 100: 100)) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Melanin uses exactly the pore thresholds for both table sets, so equal readings give equal
     * levels.
     */
    public int getMelaninLevel(int value) {
        if (value < 0) {
            return -1;
        } else if (value <= (mIsSkinTypeAsian ? 20: 40)) {
            return 5;
        } else if (value <= (mIsSkinTypeAsian ? 40: 60)) {
            return 4;
        } else if (value <= (mIsSkinTypeAsian ? 60: 80)) {
            return 3;
        } else if (value <= (mIsSkinTypeAsian ? 80: 95)) {
            return 2;
        } else if (value <= (mIsSkinTypeAsian ? 100: 100)) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Example: 50 with the Asian tables is above 40 and within 60, giving 2. With the other tables
     * it is also above 40 and within 60, but that is the third band, giving 3.
     */
    public int getHemoglobinLevel(int value) {
        if (value < 0) {
            return -1;
        } else if (value <= (mIsSkinTypeAsian ? 10: 25)) {
            return 5;
        } else if (value <= (mIsSkinTypeAsian ? 25: 40)) {
            return 4;
        } else if (value <= (mIsSkinTypeAsian ? 40: 60)) {
            return 3;
        } else if (value <= (mIsSkinTypeAsian ? 60: 80)) {
            return 2;
        } else if (value <= (mIsSkinTypeAsian ? 100: 100)) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * This differs from hemoglobin only by a 38 bound. A reading of 39 gives 2 with the Asian
     * tables and 3 with the others, while hemoglobin's Asian tables give 3 for the same reading.
     */
    public int getWrinkleLevel(int value) {
        if (value < 0) {
            return -1;
        } else if (value <= (mIsSkinTypeAsian ? 10: 25)) {
            return 5;
        } else if (value <= (mIsSkinTypeAsian ? 25: 38)) {
            return 4;
        } else if (value <= (mIsSkinTypeAsian ? 38: 60)) {
            return 3;
        } else if (value <= (mIsSkinTypeAsian ? 60: 80)) {
            return 2;
        } else if (value <= (mIsSkinTypeAsian ? 100: 100)) {
            return 1;
        } else {
            return -1;
        }
    }
}
