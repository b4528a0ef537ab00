/*
 * Hosts the scheduled-alarm screen for one device, using the imei, device name and device id from
 * the launching intent's extras. When the imei is empty or the id is missing, it shows an error
 * toast and closes. Otherwise it attaches or reuses the fragment in frameDetails, passes it the
 * device data, and creates the presenter with the same imei.
 */
package com.selberia.qrv.screens.scheduledAlarm;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.selberia.qrv.R;
import com.selberia.qrv.util.ActivityUtils;

public class ScheduledAlarmActivity extends AppCompatActivity {

    private static final String TAG = "ScheduledAlarmActivity";

    ScheduledAlarmFragment scheduledAlarmFragment;
    private ScheduledAlarmPresenter scheduledAlarmPresenter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base);

        Bundle bundle = getIntent().getExtras();

        String imei = bundle.getString("imei", "");
        String deviceName = bundle.getString("deviceName", "");
        int idDevice = bundle.getInt("idDevice", -1);

        // -1 is the default when idDevice is absent, so these checks catch a missing imei or id.
        // An empty deviceName is allowed.
        if (imei.equals("") || idDevice == -1) {
            Toast.makeText(this, "Ocorreu um erro ao tentar abrir esta opção!", Toast.LENGTH_LONG).show();
            supportFinishAfterTransition();
        } else {

            // The fragment manager may already hold the fragment when the activity is recreated,
            // so it is looked up before a new one is added.
            scheduledAlarmFragment = (ScheduledAlarmFragment) getSupportFragmentManager().findFragmentById(R.id.frameDetails);

            if (scheduledAlarmFragment == null){
                scheduledAlarmFragment = ScheduledAlarmFragment.newInstance();

                ActivityUtils.addFragmentToActivity(
                        getSupportFragmentManager(), scheduledAlarmFragment, R.id.frameDetails
                );
            }

            // These setters run in every onCreate, whether the fragment is new or reused, because
            // its onCreateView reads imei, idDevice and deviceName.
            scheduledAlarmFragment.setIdDevice(idDevice);
            scheduledAlarmFragment.setImei(imei);
            scheduledAlarmFragment.setDeviceName(deviceName);
            scheduledAlarmPresenter = new ScheduledAlarmPresenter(scheduledAlarmFragment, imei);
        }
    }
}
