/*
 * Lets the user pick a start and end hour for one day's ignition alarm in a dialog, and saves
 * alarm lists through LocalSettings. openHourSelector copies the chosen day and its current hours
 * into the fields, then builds the dialog. Each time picker checks its choice against the other
 * field with checkTime before writing it. Confirm hands both hours back to the view through
 * setAlarmHour and then saveAlarmHour.
 */
package com.selberia.qrv.screens.scheduledAlarm;

import android.app.TimePickerDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.internal.Preconditions;
import com.selberia.qrv.R;
import com.selberia.qrv.data.LocalSettings;
import com.selberia.qrv.models.IgnitionAlarm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ScheduledAlarmPresenter implements ScheduledAlarmContract.Presenter {

    /**
     * Set by openHourSelector from the last DayAlarm passed in, and read when the dialog is filled
     * and when Confirm is clicked.
     */
    int day;
    String startHour, endHour;
    private final ScheduledAlarmContract.View scheduledAlarmView;
    private String imei;
    protected ScheduledAlarmPresenter(ScheduledAlarmContract.View scheduledAlarmView, String imei) {
        // Throws at construction if no view is given, so later calls can use the view without null
        // checks.
        this.scheduledAlarmView = Preconditions.checkNotNull(scheduledAlarmView, "scheduledAlarmView cannot be null!");
        this.scheduledAlarmView.setPresenter(this);

        this.imei = imei;
    }

    @Override
    public void start() {

    }

    @Override
    public void openHourSelector(IgnitionAlarm.DayAlarm dayAlarm) {
        // These must be set before the dialog is built, because it reads them to fill both text
        // fields.
        day = dayAlarm.day;
        startHour = dayAlarm.startHour;
        endHour = dayAlarm.endHour;
        showHourSelectorDialog();
    }

    @Override
    public void saveIgnitionAlarm(String imei, ArrayList<IgnitionAlarm.DayAlarm> dayAlarms, int idDevice) {
        LocalSettings.getLocalSettings(scheduledAlarmView.context())
                .saveIgnitionAlarm(imei, dayAlarms, idDevice);
    }

    private void showHourSelectorDialog()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(scheduledAlarmView.context());
        LayoutInflater inflater = this.scheduledAlarmView.activity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.alert_hour_selector, null);
        dialogBuilder.setView(dialogView);

        Button close = (Button) dialogView.findViewById(R.id.btnClose);
        Button confirm = (Button) dialogView.findViewById(R.id.btnConfirm);
        RelativeLayout horaInicial = (RelativeLayout) dialogView.findViewById(R.id.horaInicioContent);
        RelativeLayout horaFinal = (RelativeLayout) dialogView.findViewById(R.id.horaFimContent);
        // Created before the listeners are attached so the Close and Confirm lambdas can capture
        // it and dismiss it.
        AlertDialog dialog = dialogBuilder.create();
        close.setOnClickListener(v -> {
            dialog.dismiss();
        });

        EditText txtInicial = (EditText) dialogView.findViewById(R.id.txtHoraInicio);
        txtInicial.setText(startHour);
        EditText txtFinal = (EditText) dialogView.findViewById(R.id.txtHoraFim);
        txtFinal.setText(endHour);

        TextView txtError = (TextView) dialogView.findViewById(R.id.txtError);

        horaInicial.setOnClickListener(v -> {
            // The picker opens at the current clock time, not at the hour already in the field.
            Calendar mcurrentTime = Calendar.getInstance();
            int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
            int minute = mcurrentTime.get(Calendar.MINUTE);
            TimePickerDialog mTimePicker;
            mTimePicker = new TimePickerDialog(scheduledAlarmView.activity(), (timePicker, selectedHour, selectedMinute) -> {
                // With no end hour yet, any start is accepted; otherwise the start must fall
                // strictly before the end. For example, start 08:30 against end 08:30 is rejected,
                // and the field keeps its old text.
                if (!txtFinal.getText().toString().trim().equals("")){
                    // The picked time is joined without padding, for example "9:5", which still
                    // parses under the HH:mm pattern.
                    if (checkTime(selectedHour+":"+selectedMinute, txtFinal.getText().toString())){
                        txtInicial.setText(String.format("%02d:%02d", selectedHour, selectedMinute));
                        txtError.setVisibility(View.GONE);
                    }else {
                        txtError.setText("A hora final não pode ser menor ou igual a inicial!");
                        txtError.setVisibility(View.VISIBLE);
                    }
                }else {
                    txtInicial.setText(String.format("%02d:%02d", selectedHour, selectedMinute));
                    txtError.setVisibility(View.GONE);
                }
            }, hour, minute, true);//Yes 24 hour time
            mTimePicker.setTitle("Selecione o horário");
            mTimePicker.show();

        });

        horaFinal.setOnClickListener(v -> {
            Calendar mcurrentTime = Calendar.getInstance();
            int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
            int minute = mcurrentTime.get(Calendar.MINUTE);
            TimePickerDialog mTimePicker;
            mTimePicker = new TimePickerDialog(scheduledAlarmView.activity(), (timePicker, selectedHour, selectedMinute) -> {
                // Picking an end hour needs a start hour first; the choice is dropped and an error
                // shows if the start field is blank.
                if (!txtInicial.getText().toString().trim().equals("")){
                    if (checkTime(txtInicial.getText().toString(), selectedHour+":"+selectedMinute)){
                        txtFinal.setText(String.format("%02d:%02d", selectedHour, selectedMinute));
                        txtError.setVisibility(View.GONE);
                    }else {
                        txtError.setText("A hora final não pode ser menor ou igual a inicial!");
                        txtError.setVisibility(View.VISIBLE);
                    }
                }else {
                    txtError.setText("Selecione a hora inicial!");
                    txtError.setVisibility(View.VISIBLE);
                }
            }, hour, minute, true);//Yes 24 hour time
            mTimePicker.setTitle("Selecione o horário");
            mTimePicker.show();

        });

        confirm.setOnClickListener(v -> {
            // Only presence is checked here; order was already enforced when each time was picked.
            if (!txtInicial.getText().toString().trim().equals("") && !txtFinal.getText().toString().trim().equals("")){
                // Uses the day field from the latest openHourSelector call and stores the trimmed
                // text before asking the view to save.
                scheduledAlarmView.setAlarmHour(day, txtInicial.getText().toString().trim(), txtFinal.getText().toString().trim());
                scheduledAlarmView.saveAlarmHour();
                txtError.setVisibility(View.GONE);
                dialog.dismiss();
            }else
            {
                txtError.setText("Você deve selecionar o horário inicial e final.");
                txtError.setVisibility(View.VISIBLE);
            }
        });

        dialog.show();
    }

    /**
     * Returns true only when time is strictly earlier than endtime on the same day. For example,
     * "22:00" to "02:00" gives false, so an interval across midnight can't be set. A string that
     * can't be parsed also gives false.
     */
    private boolean checkTime(String time, String endtime)
    {
        boolean status;
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        try {
            status = df.parse(time).before(df.parse(endtime));
        } catch (ParseException e) {
            e.printStackTrace();
            status = false;
        }
        if (status) return true;
        return false;
    }
}
