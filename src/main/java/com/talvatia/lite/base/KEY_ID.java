package com.talvatia.lite.base;

/**
 * Each key event reaches the listener as an id paired with a KEY_STATE.
 */
public enum KEY_ID {
	KEY_ID_MENU_UP, KEY_ID_MENU_DOWN, KEY_ID_MENU_CAMERA, KEY_ID_MENU_MODE,

	KEY_ID_MENU_AF_ON, // search touch
	KEY_ID_MENU_AF_OFF, // search touch

	KEY_ID_MENU_FU, // Frequency Up
	KEY_ID_MENU_FD, // Frequency Down
	KEY_ID_MENU_SF, // Scale Factor (Camera Only)
	KEY_ID_MENU_CO_ON, // Compensator touch
	KEY_ID_MENU_CO_OFF, // Compensator touch
}
