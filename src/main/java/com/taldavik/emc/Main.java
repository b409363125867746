/*
 * Empty subclass that inherits every behavior from MainActivity unchanged.
 */
package com.taldavik.emc;

import app.pos.MainActivity;

public class Main extends MainActivity {
}
