/*
 * Settings screen that shows and saves two on/off preferences, sound and vibrate, in the same
 * preferences file the chat uses. onCreate reads each value (defaulting to true) into a field and
 * sets the matching toggle. Each toggle handler flips its field and commits the new value at once.
 * The fields, not the buttons' checked state, are what gets saved, so field and button agree only
 * because onCreate set both from the same stored value.
 */
package com.selberia.qrv;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

public class Configuracoes extends AppCompatActivity {

    public static final String PREFERENCIAS = "QRV-6";
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    ToggleButton toggleSom;
    ToggleButton toggleVibrar;
    TextView txtValorRaio;
    SeekBar quantidadeRaio;
    boolean som;
    boolean vibrar;
    int raio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracoes);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toggleSom = (ToggleButton) findViewById(R.id.toggleSom);
        toggleVibrar = (ToggleButton) findViewById(R.id.toggleVibrar);

        settings = getSharedPreferences(PREFERENCIAS, MODE_PRIVATE);
        editor = settings.edit();

        // A missing key counts as on, so on first launch both toggles show checked.
        som = settings.getBoolean("som", true);
        if(som) {
            toggleSom.setChecked(true);
        } else {
            toggleSom.setChecked(false);
        }

        vibrar = settings.getBoolean("vibrar", true);
        if(vibrar) {
            toggleVibrar.setChecked(true);
        } else {
            toggleVibrar.setChecked(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.configuracoes, menu);
        return true;
    }

    public void setToggleSom(View view) {
        // Flips the field instead of reading the button, so each tap alternates the stored value
        // whatever the button shows.
        if(som) {
            som = false;
        } else {
            som = true;
        }
        settings.edit();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("som", som);
        // commit writes synchronously on the UI thread before the handler returns.
        editor.commit();
    }

    public void setToggleVibrar(View view) {
        if(vibrar) {
            vibrar = false;
        } else {
            vibrar = true;
        }
        settings.edit();
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("vibrar", vibrar);
        editor.commit();
    }
}
