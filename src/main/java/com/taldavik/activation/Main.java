/*
 * Empty subclass that inherits every behavior from MainActivity unchanged.
 */
package com.taldavik.activation;

import app.pos.MainActivity;

public class Main extends MainActivity {
}
