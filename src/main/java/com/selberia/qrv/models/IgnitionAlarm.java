/*
 * Holds a device's ignition alarm schedule as per-day entries, each with an active flag and start
 * and end hour strings.
 */
package com.selberia.qrv.models;

import java.util.ArrayList;

public class IgnitionAlarm {

    public int idDevice;
    public String imei;
    public ArrayList<DayAlarm> daysAlarms = new ArrayList<>();

    public static class DayAlarm {

        public int day;
        public boolean isActive = false;
        public String startHour;
        public String endHour;
    }

}
