package com.selberia.qrv;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Tells the user that this version of the app expired (opened from the OUTDATE notification).
 */
public class Desatualizado extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.desatualizado);
    }
}
