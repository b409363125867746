/*
 * Empty subclass; all behavior comes from MainActivity unchanged.
 */
package com.taldavik.pos;

import app.pos.MainActivity;

public class Main extends MainActivity {
}
