/*
 * Hosts the panic screen. It reuses the fragment that the fragment manager restored in
 * frameDetails, or adds a new one when none exists. It then creates a PanicPresenter, which
 * registers itself with that fragment.
 */
package com.selberia.qrv.screens.panic;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selberia.qrv.R;
import com.selberia.qrv.util.ActivityUtils;

public class PanicActivity extends AppCompatActivity {

    private static final String TAG = "PanicActivity";
    PanicFragment panicFragment;
    private PanicPresenter panicPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_panic);


        // Load the previous view state if one exists.
        panicFragment = (PanicFragment) getSupportFragmentManager().findFragmentById(R.id.frameDetails);

        // After recreation the fragment manager has restored the fragment, so a new one is added
        // only when none is found; adding another would stack two fragments.
        if (panicFragment == null) {
            // Create Fragment
            panicFragment = PanicFragment.newInstance();
            ActivityUtils.addFragmentToActivity(getSupportFragmentManager(), panicFragment, R.id.frameDetails);
        }

        // Create the presenter
        panicPresenter = new PanicPresenter(panicFragment);

    }
}
