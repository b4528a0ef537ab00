/*
 * Handles confirmation of the block dialog for the device selected by idDevice on
 * PrincipalActivity. It closes an open side menu, shows a loading dialog that cannot be dismissed,
 * and starts two activity tasks with that device's imei and "block". It then marks the device
 * blocked locally, redraws the map and swaps the button states. It reads and writes the activity's
 * fields directly, so idDevice must index an existing entry in devices before the click.
 */
package com.selberia.qrv.screens.map;

import android.content.DialogInterface;
import android.widget.Button;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selberia.qrv.R;
import com.selberia.qrv.util.ActivityUtils;

/**
 * Field values and the activity are fixed at construction, so each dialog gets its own listener.
 */
class BloquearDialogClickListener implements DialogInterface.OnClickListener {
    final Button botaoBloquearInterno, botaoDesbloquearInterno;
    private final PrincipalActivity principalActivity;

    BloquearDialogClickListener(final PrincipalActivity principalActivity,
                                final Button botaoBloquearInterno, final Button botaoDesbloquearInterno) {
        this.principalActivity = principalActivity;
        this.botaoBloquearInterno = botaoBloquearInterno;
        this.botaoDesbloquearInterno = botaoDesbloquearInterno;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {

        if (principalActivity.menu.isMenuShowing()) // se o menu ainda estiver aberto ele será fechado
            principalActivity.menu.toggle(true);

        principalActivity.loading = ActivityUtils.createLoading(PrincipalActivity.tempThis);
        principalActivity.loading.setCancelable(false);
        principalActivity.loading.show();
        // Both tasks are only started here; the local flag, marker and buttons below change at
        // once, without waiting for either task's result.
        principalActivity.new BloquearDevice().execute(principalActivity.devices.get(principalActivity.idDevice).imei, "block");
        principalActivity.new VerificaStatusDispositivo().execute(principalActivity.devices.get(principalActivity.idDevice).imei, "block");

        principalActivity.devices.get(principalActivity.idDevice).bloqueado = true;

        // clear removes every marker, so afterwards the map shows just the selected device, at the
        // backed-up position, with the blocked icon.
        principalActivity.map.clear();
        principalActivity.map.addMarker(new MarkerOptions().position(principalActivity.posicaoMomentoBackup)
                .title(principalActivity.devices.get(principalActivity.idDevice).nome)
                .snippet(principalActivity.stringInfoMapBackup)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marca1_blocked)));

        botaoBloquearInterno.setEnabled(false);
        botaoDesbloquearInterno.setEnabled(true);

        // Alpha 0.4 dims the now-disabled block button, and 1.0 restores the unblock button, so
        // the look matches the enabled state.
        botaoBloquearInterno.setAlpha(0.4f);
        botaoDesbloquearInterno.setAlpha(1.0f);
    }
}
