package com.talvatia.lite.base;

import ui.SharedData;

/**
 * Maps each imaging mode to an LED index. The table used depends on the app mode read at every
 * call, so results follow mode changes made after getInstance.
 */
public class LED {
	/**
	 * Indices used when the app mode is SOLUTIONIST. Neither table assigns 8 or 9.
	 */
	private class Solutionist {
		public static final int LED_1X = 0; // 1x NORMAL
		public static final int LED_SEBUM = 1; // SEBUM 100x NORMAL
		public static final int LED_PORE_30 = 2; // PORE 30 600x NORMAL
		public static final int LED_PORE_60 = 3; // PORE 60 400x NORMAL
		public static final int LED_MELANIN = 4; // MELANIN 400x LLL
		public static final int LED_SENSITIVE = 5; // SENSITIVE 100x NORMAL
		public static final int LED_WRINKLE = 6; // WRINKLE 100x NORMAL
		public static final int LED_ACNE = 7; // ACNE 200x NORMAL
		public static final int LED_SCALP_STATUS = 10; // TWEEZE 20x NORMAL
		public static final int LED_KERATIN = 11; // Keratin NORMAL NORMAL  NORMAL
		public static final int LED_REDNESS = 12; // REDNESS NORMAL NORMAL
		public static final int LED_HAIR_PORE = 13; //Hair_Pore 260x NORMAL NORMAL
		public static final int LED_HAIR_THICKNESS = 14; //Hair_Thickness 240x NORMAL NORMAL
		public static final int LED_HAIR_PORE_203 = 15; //Hair_Pore200 300x NNN NNN
		public static final int LED_HAIR_THICKNESS_203 = 16; //Hair Thickness200 240x NNN NNN
		public static final int LED_HAIR_CUTICLE = 17; //HAir Cuticle 300x  NNN NNN
	}

	/**
	 * Indices for every other app mode. Values 0 to 14 match the Solutionist table, so those
	 * getters return the same number in either mode.
	 */
	private class Wizard {
		public static final int LED_1X = 0; // 1x NORMAL
		public static final int LED_SEBUM = 1; // SEBUM 100x NORMAL
		public static final int LED_PORE_30 = 2; // PORE 30 600x NORMAL
		public static final int LED_PORE_60 = 3; // PORE 60 400x NORMAL
		public static final int LED_MELANIN = 4; // MELANIN 400x LLL
		public static final int LED_SENSITIVE = 5; // SENSITIVE 100x NORMAL
		public static final int LED_WRINKLE = 6; // WRINKLE 60x NORMAL
		public static final int LED_ACNE = 7; // ACNE 100x NORMAL
		public static final int LED_SCALP_STATUS = 10; // SCALPSTATUS 1x NNN
		public static final int LED_KERATIN = 11; // Keratin 400x NNN
		public static final int LED_REDNESS = 12; // REDNESS 400x NNN
		public static final int LED_HAIR_PORE = 13; //Hair_Pore LLL LLL
		public static final int LED_HAIR_THICKNESS = 14; //Hair_Thickness LLL LLL

		/**
		 * Cuticle and acne use 20, 21 and 30, outside the Solutionist range.
		 */
		public static final int LED_HAIR_CUTICLE = 20; //HAIR_CUTICLE LLL LLL
		public static final int LED_HAIR_ACNE = 30; //Hair_Acne 30x LLL
		public static final int LED_HAIR_CUTICLE_1000 = 21; // Cuticle Dual
	}

	private static LED mInstance = null;

	/**
	 * Created lazily on first use; the instance holds no state of its own.
	 */
	public static LED getInstance() {
		if (mInstance == null) {
			mInstance = new LED();
		}
		return mInstance;
	}

	public int get1XIndex() {
		if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
			return Solutionist.LED_1X;
		} else {
			return Wizard.LED_1X;
		}
	}

	public int getSebumIndex() {
		if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
			return Solutionist.LED_SEBUM;
		} else {
			return Wizard.LED_SEBUM;
		}
	}

	public int getPore30Index() {
		if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
			return Solutionist.LED_PORE_30;
		} else {
			return Wizard.LED_PORE_30;
		}
	}

	public int getPore60Index() {
		if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
			return Solutionist.LED_PORE_60;
		} else {
			return Wizard.LED_PORE_60;
		}
	}

	public int getMelaninIndex() {
		if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
			return Solutionist.LED_MELANIN;
		} else {
			return Wizard.LED_MELANIN;
		}
	}

	public int getSensitiveIndex() {
		if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
			return Solutionist.LED_SENSITIVE;
		} else {
			return Wizard.LED_SENSITIVE;
		}
	}

	public int getWrinkleIndex() {
		if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
			return Solutionist.LED_WRINKLE;
		} else {
			return Wizard.LED_WRINKLE;
		}
	}

	public int getAcneIndex() {
		if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
			return Solutionist.LED_ACNE;
		} else {
			return Wizard.LED_ACNE;
		}
	}

	public int getScalpStatusIndex() {
		if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
			return Solutionist.LED_SCALP_STATUS;
		} else {
			return Wizard.LED_SCALP_STATUS;
		}
	}

	public int getKeratinIndex() {
		if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
			return Solutionist.LED_KERATIN;
		} else {
			return Wizard.LED_KERATIN;
		}
	}

	public int getRednessIndex() {
		if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
			return Solutionist.LED_REDNESS;
		} else {
			return Wizard.LED_REDNESS;
		}
	}

	public int getHairPoreIndex() {
		if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
			return Solutionist.LED_HAIR_PORE;
		} else {
			return Wizard.LED_HAIR_PORE;
		}
	}
	public int getHairThicknessIndex() {
		if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
			return Solutionist.LED_HAIR_THICKNESS;
		} else {
			return Wizard.LED_HAIR_THICKNESS;
		}
	}

	/**
	 * Returns the Solutionist value in every app mode.
	 */
	public int getHairThickness203Index() {
		return Solutionist.LED_HAIR_THICKNESS_203;
	}

	/**
	 * Returns the Solutionist value in every app mode.
	 */
	public int getHairPore203Index() {
		return Solutionist.LED_HAIR_PORE_203;
	}

	/**
	 * This is the only mode-dependent getter whose result differs: 17 for SOLUTIONIST and 20
	 * otherwise.
	 */
	public int getHairCuticleIndex() {
		if (SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
			return Solutionist.LED_HAIR_CUTICLE;
		} else {
			return Wizard.LED_HAIR_CUTICLE;
		}
	}

	/**
	 * Returns the Wizard value in every app mode.
	 */
	public int getHairAcneIndex() {
		return Wizard. LED_HAIR_ACNE;
	}

	/**
	 * Returns the Wizard value in every app mode.
	 */
	public int getCuticleStatus1000Index() {
		return Wizard.LED_HAIR_CUTICLE_1000;
	}

}
