/*
 * Callback taking a chosen CallTheme; AppThemeAdapter implements it by saving it on the contact.
 */
package com.quabeto.faketime.setting;

import com.quabeto.faketime.contact.CallTheme;

public interface ThemeSelectionListener {
	void onThemeSelected(CallTheme theme);
}
