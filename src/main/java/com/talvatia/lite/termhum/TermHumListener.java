/*
 * Callback that receives each parsed pair of values from SerialTermHum.
 */
package com.talvatia.lite.termhum;

public interface TermHumListener {
    public void onTermHum(float term, float hum);
}
