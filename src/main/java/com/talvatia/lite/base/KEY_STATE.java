/*
 * States a key event can report: pressed, held, or released.
 */
package com.talvatia.lite.base;

public enum KEY_STATE {
	KEY_STATE_DOWN, 
	KEY_STATE_HOLD,
    KEY_STATE_UP
}
