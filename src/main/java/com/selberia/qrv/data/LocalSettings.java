/*
 * Keeps device lists, per-device ignition alarms and an alarm on/off flag in one private
 * SharedPreferences file whose name comes from a string resource, storing the lists as Gson JSON.
 * Instances are reached through a lazily created static singleton. Each method reads or writes via
 * getLocalSettings(context).sharedPref, so the singleton's preferences are used even when a method
 * is called on another instance. Every write uses commit, which blocks until the value is saved,
 * and readers return null rather than an empty list when nothing is stored.
 */
package com.selberia.qrv.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selberia.qrv.Device;
import com.selberia.qrv.R;
import com.selberia.qrv.models.IgnitionAlarm;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class LocalSettings {

    private static final String TAG = "LocalSettings";
    private static final String DEVICES = "DEVICES";
    private static final String ALARM = "ALARM";
    private static final String IGNITION_ALARM = "IGNITION_ALARM";
    public static LocalSettings localSettings;
    Context context;

    SharedPreferences sharedPref;

    //Configurações relacionadas ao Geocoder
    private static String geocodingApiKey = "YOUR_GEOCODING_API_KEY";

    /**
     * The first caller's Context is kept in the static field; later calls return the same instance
     * and ignore their argument.
     */
    public static LocalSettings getLocalSettings(Context context) {

        if (localSettings == null) {
            localSettings = new LocalSettings(context);
        }

        return localSettings;
    }

    public LocalSettings(Context c) {
        this.context = c;
        sharedPref = c.getSharedPreferences(c.getResources().getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    public static String getApiKey() {
        return geocodingApiKey;
    }

    /**
     * Clears the key and commits before writing the new JSON, so two synchronous disk writes
     * happen; the stored result is the serialized list.
     */
    public void setDevices(ArrayList<Device> devices) {
        LocalSettings localSettings = getLocalSettings(context);
        SharedPreferences prefs = localSettings.sharedPref;

        SharedPreferences.Editor editor = prefs.edit();

        Gson gson = new Gson();

        editor.putString(DEVICES, "");
        editor.commit();

        String jsonDevices = gson.toJson(devices);

        editor.putString(DEVICES, jsonDevices);
        editor.commit();
    }

    /**
     * Linear scan over a freshly parsed list. With duplicate ids the last match is returned, and
     * null comes back when none matches or nothing is stored.
     */
    public Device getDeviceById(int id) {

        Device device_ = null;

        ArrayList<Device> devices = getDevices();

        if (devices != null) {
            for (Device device : devices) {
                if (device.id == id)
                    device_ = device;
            }
        }

        return device_;
    }

    /**
     * Returns null, not an empty list, when the key is missing or empty. The TypeToken is needed
     * so Gson builds Device elements instead of generic maps.
     */
    public ArrayList<Device> getDevices() {

        ArrayList<Device> devices = null;

        Gson gson = new Gson();

        LocalSettings localSettings = getLocalSettings(context);
        SharedPreferences prefs = localSettings.sharedPref;

        String devicesString = prefs.getString(DEVICES, "");

        if (!devicesString.equals("")) {

            Type listType = new TypeToken<ArrayList<Device>>() {
            }.getType();

            devices = gson.fromJson(devicesString, listType);

        }

        return devices;
    }

    /**
     * If an alarm exists for idDevice, it takes this imei and these days. Otherwise a new entry is
     * appended.
     */
    public void saveIgnitionAlarm(String imei, ArrayList<IgnitionAlarm.DayAlarm> days, int idDevice) {

        // Starts a new list when nothing is stored; otherwise it updates an entry in place or
        // appends one, then rewrites the whole list under IGNITION_ALARM.
        ArrayList<IgnitionAlarm> alarms = getIgnitionAlarms();

        if (alarms == null) {
            alarms = new ArrayList<>();
            IgnitionAlarm alarm = new IgnitionAlarm();
            alarm.idDevice = idDevice;
            alarm.imei = imei;
            alarm.daysAlarms = days;
            alarms.add(alarm);
        } else {
            // The existence check parses the stored JSON a second time. If several entries share
            // idDevice, only the first in the list is updated, while getIgnitionAlarmByIdDevice
            // returns the last.
            if (getIgnitionAlarmByIdDevice(idDevice) != null) {
                for (IgnitionAlarm a : alarms) {
                    if (a.idDevice == idDevice) {
                        a.imei = imei;
                        a.daysAlarms = days;
                        break;
                    }
                }
            } else {
                IgnitionAlarm alarm = new IgnitionAlarm();
                alarm.idDevice = idDevice;
                alarm.imei = imei;
                alarm.daysAlarms = days;
                alarms.add(alarm);
            }
        }

        Gson gson = new Gson();
        String ignitionAlarmsString = gson.toJson(alarms);

        LocalSettings localSettings = getLocalSettings(context);
        SharedPreferences prefs = localSettings.sharedPref;
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(IGNITION_ALARM, ignitionAlarmsString);
        editor.commit();

    }

    /**
     * Returns the last entry whose imei equals the argument, or null. Every stored entry needs a
     * non-null imei, because a.imei.equals would throw otherwise.
     */
    public IgnitionAlarm getIgnitionAlarmByImei(String imei) {

        IgnitionAlarm alarm = null;

        Gson gson = new Gson();
        LocalSettings localSettings = getLocalSettings(context);
        SharedPreferences prefs = localSettings.sharedPref;
        String ignitionAlarmsString = prefs.getString(IGNITION_ALARM, "");

        ArrayList<IgnitionAlarm> alarms = null;

        if (!ignitionAlarmsString.equals("")) {

            Type ignitionsListType = new TypeToken<ArrayList<IgnitionAlarm>>() {
            }.getType();

            alarms = gson.fromJson(ignitionAlarmsString, ignitionsListType);
        }

        if (alarms != null) {
            for (IgnitionAlarm a : alarms) {
                if (a.imei.equals(imei)) {
                    alarm = a;
                }
            }
        }
        return alarm;
    }

    /**
     * Returns null when nothing is stored, which saveIgnitionAlarm treats as an empty starting
     * list.
     */
    public ArrayList<IgnitionAlarm> getIgnitionAlarms() {

        ArrayList<IgnitionAlarm> alarms = null;

        Gson gson = new Gson();
        LocalSettings localSettings = getLocalSettings(context);
        SharedPreferences prefs = localSettings.sharedPref;
        String ignitionAlarmsString = prefs.getString(IGNITION_ALARM, "");

        if (!ignitionAlarmsString.equals("")) {

            Type ignitionsListType = new TypeToken<ArrayList<IgnitionAlarm>>() {
            }.getType();

            alarms = gson.fromJson(ignitionAlarmsString, ignitionsListType);
        }

        return alarms;
    }

    /**
     * Parses its own copy of the list, so changes to the returned object are not saved unless
     * written again through saveIgnitionAlarm.
     */
    public IgnitionAlarm getIgnitionAlarmByIdDevice(int idDevice) {

        IgnitionAlarm alarm = null;

        Gson gson = new Gson();
        LocalSettings localSettings = getLocalSettings(context);
        SharedPreferences prefs = localSettings.sharedPref;
        String ignitionAlarmsString = prefs.getString(IGNITION_ALARM, "");

        ArrayList<IgnitionAlarm> alarms = null;

        if (!ignitionAlarmsString.equals("")) {

            Type ignitionsListType = new TypeToken<ArrayList<IgnitionAlarm>>() {
            }.getType();

            alarms = gson.fromJson(ignitionAlarmsString, ignitionsListType);
        }

        if (alarms != null) {
            for (IgnitionAlarm a : alarms) {
                if (a.idDevice == idDevice) {
                    alarm = a;
                }
            }
        }
        return alarm;
    }

    /**
     * Defaults to false when the flag was never set.
     */
    public boolean isAlarmActive() {
        LocalSettings localSettings = getLocalSettings(context);
        SharedPreferences prefs = localSettings.sharedPref;
        return prefs.getBoolean(ALARM, false);
    }

    public void setAlarmActive(boolean active) {
        LocalSettings localSettings = getLocalSettings(context);
        SharedPreferences prefs = localSettings.sharedPref;
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(ALARM, active);
        editor.commit();
    }
}
