/*
 * Receives the name and description typed into an input dialog for one device. On confirm, it
 * first checks connectivity and, if there is none, only shows a toast. Otherwise it shows a
 * loading dialog the user may cancel and runs the activity's Description task with the device,
 * name and description.
 */
package com.selberia.qrv.screens.map;

import android.widget.Toast;

import com.selberia.qrv.util.ActivityUtils;
import com.selberia.qrv.util.interfaces.InputDialogCallback;

class CarregarDeviceCallback implements InputDialogCallback {
    private final PrincipalActivity.CarregarDevice carregarDevice;
    /**
     * Device identifier passed as the first task argument.
     */
    private final String currentDevice;

    CarregarDeviceCallback(PrincipalActivity.CarregarDevice carregarDevice, String currentDevice) {
        this.carregarDevice = carregarDevice;
        this.currentDevice = currentDevice;
    }

    @Override
    public void onConfirm(String name, String description) {
        if (!carregarDevice.principalActivity.hasActiveInternetConnection(PrincipalActivity.context)) {
            Toast.makeText(carregarDevice.principalActivity, "Sem conexão com a Internet!", Toast.LENGTH_LONG).show();
        } else {
            carregarDevice.principalActivity.loading = ActivityUtils.createLoading(PrincipalActivity.tempThis);
            carregarDevice.principalActivity.loading.setCancelable(true);
            carregarDevice.principalActivity.loading.show();
            carregarDevice.principalActivity.new Description().execute(currentDevice, name, description);
        }
    }

    /**
     * Cancel does nothing beyond the dialog closing, so no task starts and no loading dialog is
     * shown.
     */
    @Override
    public void onCancel() {
        //O usuário cancelou só fechar a janela apenas esta janela
    }
}
