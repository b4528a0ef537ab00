/*
 * Robolectric tests for ScheduledAlarmActivity and its scheduledAlarmFragment. The activity is
 * built with imei, deviceName and idDevice extras, and opening it stores an IgnitionAlarm for that
 * imei with seven inactive days. A weekday button opens a dialog whose start and end fields each
 * open a TimePickerDialog, and the confirm button checks the hours before saving the day. The
 * tests then read the stored alarms back through LocalSettings, which keeps one entry per imei,
 * plus a single alarm-active flag.
 */
package com.selberia.qrv.screens.scheduledAlarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selberia.qrv.R;
import com.selberia.qrv.TestSupport;
import com.selberia.qrv.data.LocalSettings;
import com.selberia.qrv.models.IgnitionAlarm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScheduledAlarmActivityTest {

    /**
     * The imei is the key the stored alarm is found by.
     */
    private static final String UNO = "358000000000011";

    @Before
    public void setUp() {
        TestSupport.freshStart();
    }

    private static ScheduledAlarmActivity open(Intent intent) {
        return Robolectric.buildActivity(ScheduledAlarmActivity.class, intent).setup().get();
    }

    /** The extras botaoHorarios hands on. */
    private static Intent device(String imei, String name, int id) {
        return new Intent(RuntimeEnvironment.getApplication(), ScheduledAlarmActivity.class)
                .putExtra("imei", imei).putExtra("deviceName", name).putExtra("idDevice", id);
    }

    private static LocalSettings settings() {
        return LocalSettings.getLocalSettings(RuntimeEnvironment.getApplication());
    }

    /**
     * The dialog opened by the tap is the latest one Robolectric recorded.
     */
    private static AlertDialog openDay(View day) {
        day.performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a field of the hour dialog and sets the time picker it opens. */
    private static void pick(AlertDialog dialog, int field, int hour, int minute) {
        dialog.findViewById(field).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the picker's hour and minute; confirming then hands them to the dialog field that
        // opened it.
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the picker's callback update the field and any error text before the test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void dayHoursAreSavedAndShown() {
        ScheduledAlarmFragment fragment = open(device(UNO, "Fiat Uno", 11)).scheduledAlarmFragment;
        assertEquals("Fiat Uno", fragment.txtDeviceName.getText().toString());
        IgnitionAlarm saved = settings().getIgnitionAlarmByImei(UNO);
        // Days are indexed 0 to 6: btnDomingo uses entry 0 and btnSegunda entry 1, as the
        // assertions below show.
        assertEquals(7, saved.daysAlarms.size());
        for (int day = 0; day < 7; day++) {
            assertEquals(day, saved.daysAlarms.get(day).day);
            assertFalse(saved.daysAlarms.get(day).isActive);
        }

        AlertDialog dialog = openDay(fragment.btnSegunda);
        pick(dialog, R.id.horaInicioContent, 8, 0);
        pick(dialog, R.id.horaFimContent, 18, 30);
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertFalse(dialog.isShowing());
        // Picks 8:00 and 18:30 are shown zero-padded as "das 08:00 até 18:30".
        assertEquals("das 08:00 até 18:30", fragment.txtSegundaHorario.getText().toString());
        assertEquals("Horário Autorizado salvo com sucesso!", ShadowToast.getTextOfLatestToast());
        IgnitionAlarm.DayAlarm monday = settings().getIgnitionAlarmByImei(UNO).daysAlarms.get(1);
        assertTrue(monday.isActive);
        assertEquals("08:00", monday.startHour);
        assertEquals("18:30", monday.endHour);

        // The switch sets the alarm-active flag in LocalSettings.
        fragment.switchToggle.performClick();
        assertTrue(settings().isAlarmActive());
    }

    @Test
    public void hourDialogChecks() {
        AlertDialog dialog = openDay(open(device(UNO, "Fiat Uno", 11)).scheduledAlarmFragment.btnDomingo);
        String order = "A hora final não pode ser menor ou igual a inicial!";

        // Confirming with no hours shows an error and leaves the dialog open.
        dialog.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Você deve selecionar o horário inicial e final.", text(dialog, R.id.txtError));
        assertTrue(dialog.isShowing());
        // An end hour picked before any start hour is refused, and the end field stays empty.
        pick(dialog, R.id.horaFimContent, 9, 0);
        assertEquals("Selecione a hora inicial!", text(dialog, R.id.txtError));
        assertEquals("", text(dialog, R.id.txtHoraFim));

        pick(dialog, R.id.horaInicioContent, 10, 0);
        assertEquals(View.GONE, dialog.findViewById(R.id.txtError).getVisibility());
        // End 10:00 equal to start 10:00 is refused as well, since the end must be strictly later.
        pick(dialog, R.id.horaFimContent, 10, 0);
        assertEquals(order, text(dialog, R.id.txtError));
        assertEquals("", text(dialog, R.id.txtHoraFim));
        pick(dialog, R.id.horaFimContent, 12, 0);
        // End is 12:00, so start 12:05 is refused and the start field keeps 10:00.
        pick(dialog, R.id.horaInicioContent, 12, 5);
        assertEquals(order, text(dialog, R.id.txtError));
        assertEquals("10:00", text(dialog, R.id.txtHoraInicio));
        // Since confirm never succeeded, Sunday is still inactive in storage.
        assertFalse(settings().getIgnitionAlarmByImei(UNO).daysAlarms.get(0).isActive);
    }

    @Test
    public void eachDeviceKeepsItsOwnStoredHours() {
        ScheduledAlarmFragment uno = open(device(UNO, "Fiat Uno", 11)).scheduledAlarmFragment;
        // Sets Sunday (index 0) directly and saves it, without the dialog.
        uno.setAlarmHour(0, "07:00", "19:00");
        uno.saveAlarmHour();
        open(device("358000000000012", "Hilux", 12));
        // Opening a second imei adds its own entry, so two alarms are stored.
        assertEquals(2, settings().getIgnitionAlarms().size());
        assertFalse(settings().getIgnitionAlarmByImei("358000000000012").daysAlarms.get(0).isActive);
        // The alarm-active flag is not tied to an imei, so the reopened Fiat Uno screen shows its
        // switch on.
        settings().setAlarmActive(true);

        ScheduledAlarmFragment again = open(device(UNO, "Fiat Uno", 11)).scheduledAlarmFragment;
        assertEquals("das 07:00 até 19:00", again.txtDomingoHorario.getText().toString());
        // A day that was never set shows "Não definido".
        assertEquals("Não definido", again.txtSegundaHorario.getText().toString());
        assertTrue(again.switchToggle.isChecked());
    }

    @Test
    public void missingImeiShowsToastAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduledAlarmActivity.class)
                .putExtra("deviceName", "Fiat Uno").putExtra("idDevice", 11);
        assertTrue(open(intent).isFinishing());
        assertEquals("Ocorreu um erro ao tentar abrir esta opção!", ShadowToast.getTextOfLatestToast());
        // Without an imei the activity closes before creating any alarm, so nothing is stored.
        assertNull(settings().getIgnitionAlarms());
    }
}
