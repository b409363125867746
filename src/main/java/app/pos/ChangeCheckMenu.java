/*
 * Menu that reports whether the language index differs from the stored temporary index.
 */
package app.pos;

import arb.mhm.arbstandard.ArbMenu;

import app.core.SettingsStore;

public class ChangeCheckMenu extends ArbMenu {
	public final boolean isChanged() 
	{
		return SettingsStore.getLangIndex() != SettingsStore.indexTemp;
	}

}
