/*
 * Wraps org.json lookups so that a missing or mistyped key is logged and turned into a fallback
 * value instead of an exception: null for objects and strings, 0 for numbers, and the caller's
 * default for booleans.
 */
package util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	private static final String TAG = JsonUtil.class.getSimpleName();

	public static JSONObject getJSONObject(JSONObject obj, String key) {
		try {
			return obj.getJSONObject(key);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
			return null;
		}
	}

	public static String getString(JSONObject obj, String key) {
		String str = null;
		try {
			str = obj.getString(key);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}

		return str;
	}

	/**
	 * Only JSONException is caught, so a null obj throws. An absent key returns 0, the same as a
	 * stored 0.
	 */
	public static int getInteger(JSONObject obj, String key) {
		int value = 0;
		try {
			value = obj.getInt(key);
		} catch (JSONException ex) {
			Log.e(TAG, ex.getMessage());
		}

		return value;
	}

	public static boolean getBoolean(JSONObject obj, String key, boolean defaultValue) {
		boolean value = defaultValue;
		try {
			value = obj.getBoolean(key);
		} catch (JSONException ex) {
			Log.e(TAG, ex.getMessage());
		}

		return value;
	}

	public static double getDouble(JSONObject obj, String key) {
		double value = 0;
		try {
			value = obj.getDouble(key);
		} catch (JSONException ex) {
			Log.e(TAG, ex.getMessage());
		}

		return value;
	}

	public static void putJsonObject(JSONObject jsonObj, String key, Object value) {
		try {
			jsonObj.put(key, value);
		} catch (JSONException ex) {
			Log.e(TAG, ex.getMessage());
		}
	}
}
