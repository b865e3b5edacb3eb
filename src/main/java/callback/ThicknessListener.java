/*
 * Measurement callback that passes a double level and a flag saying whether it is valid.
 */
package callback;

public interface ThicknessListener {
	public void onMeasurement(double level, boolean valid);
}
