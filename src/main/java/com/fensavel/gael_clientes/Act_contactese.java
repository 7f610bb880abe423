/*
 * Only inflates the act_contactese layout; everything on the screen comes from that layout.
 */
package com.fensavel.gael_clientes;

import android.app.Activity;
import android.os.Bundle;

import com.mdku.sis.llamenosapp.R;

/**
 * Contact screen opened from Act_info: the app's logo and name and the company's telephone.
 */
public class Act_contactese extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_contactese);
    }
}
