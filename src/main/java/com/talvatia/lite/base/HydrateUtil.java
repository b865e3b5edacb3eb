/*
 * Maps two integer readings to a whole percentage from 1 to 100 through a power curve chosen by
 * the SharedData app mode.
 */
package com.talvatia.lite.base;

import ui.SharedData;

public class HydrateUtil {
	private static Double[] mKeys = { 0.0, 20.0, 50.0, 90.0, 99.0 };
	private static final float UPPER = 150000;
	private static Integer[] mFreqGab = { 500, 7100, 15000, 27000, 13500 };

	public static double getPercent(int idle, int hydrate) {
		double left = 0.0f;
		double right = 0.0f;
		// Integer division drops the remainders first: idle 52000 and hydrate 40500 give
		// (52-40)*1.6875 = 20.25.
		double percent = (idle/1000 - hydrate/1000) * 1.6875;
		if(SharedData.getInstance().getAppMode() == SharedData.AppMode.SOLUTIONIST) {
			left = 3.7 * Math.pow(percent, 0.55);//solutionist
			right = 3.2 * Math.pow(percent, 0.77);
		} else {
			left = 1.2 * Math.pow(percent, 0.6);
			right = 1.2 * Math.pow(percent, 0.86);
		}
		
		
		percent = left + right;
		percent = Math.round(percent);
		int hvalue = (int)Math.min(percent, 100);
		// A zero result, including the one a negative difference produces, is returned as 1.
		return hvalue == 0 ? 1d : hvalue;
	}
}
