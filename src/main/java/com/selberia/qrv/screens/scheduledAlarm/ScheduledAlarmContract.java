package com.selberia.qrv.screens.scheduledAlarm;

import com.selberia.qrv.models.IgnitionAlarm;
import com.selberia.qrv.screens.BasePresenter;
import com.selberia.qrv.screens.BaseView;

import java.util.ArrayList;

/**
 * Pairs the scheduled-alarm view with its presenter. The view shows and keeps per-day start and
 * end hours for one device. The presenter opens the hour picker for a day and persists the week's
 * alarms for an imei and device id.
 */
public class ScheduledAlarmContract {
    interface View extends BaseView<Presenter>{


        void saveAlarmHour();

        void setAlarmHour(int dayOfWeek, String horaInicio, String horaFim);

        void setImei(String imei);

        void setDeviceName(String deviceName);

        void setIdDevice(int idDevice);
    }

    interface Presenter extends BasePresenter{
        void openHourSelector(IgnitionAlarm.DayAlarm dayAlarm);

        void saveIgnitionAlarm(String imei, ArrayList<IgnitionAlarm.DayAlarm> daysAlarms, int idDevice);
    }
}
