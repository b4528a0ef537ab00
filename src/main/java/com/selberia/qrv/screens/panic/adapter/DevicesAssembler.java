/*
 * Rebuilds the device rows from the devices stored in LocalSettings, copying each one's id, name,
 * imei, chip number and type into a DevicesItem.
 */
package com.selberia.qrv.screens.panic.adapter;

import android.content.Context;

import com.selberia.qrv.Device;
import com.selberia.qrv.data.LocalSettings;

import java.util.ArrayList;

public class DevicesAssembler {

    /**
     * One static list shared by all callers. Each getList call clears and refills this same
     * instance, so a list returned earlier changes as well, and it comes back empty when no
     * devices are stored.
     */
    private static ArrayList<DevicesItem> navigationList = new ArrayList<>();

    public static ArrayList<DevicesItem> getList(Context context) {

        navigationList.clear();

        ArrayList<Device> devices = LocalSettings.getLocalSettings(context).getDevices();

        if (devices != null) {
            for (int i = 0; i < devices.size(); i++) {
                Device device = devices.get(i);

                DevicesItem devicesItem = new DevicesItem(device.id, device.nome, device.imei, device.numeroChip, device.tipo);
                navigationList.add(devicesItem);
            }
        }

        return navigationList;
    }
}
