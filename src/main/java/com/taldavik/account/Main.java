/*
 * Subclass of MainActivity whose onCreate only forwards to the superclass.
 */
package com.taldavik.account;

import app.pos.MainActivity;

import android.os.Bundle;

public class Main extends MainActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
