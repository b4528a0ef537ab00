/*
 * Feeds semicolon-separated push messages to the two GCM services and checks what each leaves
 * behind: the posted notification and its channel, the history stored in the QRV-6 preferences,
 * and the activity that a tap or a chat push opens. Messages for GcmIntentService go from the
 * broadcast through the enqueued job. NewGCMIntentService is handed them directly. Before a push,
 * a test writes settings such as notification mode, the alarm switch, authorized ignition hours or
 * the last-shown time, to pick the branch it checks.
 */
package com.selberia.qrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.google.gson.Gson;
import com.selberia.qrv.data.LocalSettings;
import com.selberia.qrv.models.IgnitionAlarm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    /**
     * An ignition-on push, read by position: device name, event, device id (the id a tap hands on
     * as idDeviceNotification), a tag shown in fence titles, time, and two more fields that the
     * ignition text uses.
     */
    private static final String ON = "Fiat Uno;Ignição Ativada;11;demo;10/06/2024 08:00;Fiat Uno;ABC-1234 ";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the preference file the services read and write, and each test starts it empty.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("QRV-6", 0);

    @Before
    public void setUp() throws Exception {
        // The static settings instance is cleared so an instance built in an earlier test is not
        // reused here.
        LocalSettings.localSettings = null;
        // JobIntentService keeps, in a static map, the job scheduler of the first test's application
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // Without the clear, enqueueWork would use another test's scheduler, and getPendingJob(50)
        // in push() would find no job here.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        // the sender, Google Play services, holds the permission the receiver asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");
    }

    /**
     * The GCM broadcast reaches the manifest's receiver, which enqueues the work; the job scheduler
     * then has the service handle it, which the test does in its place.
     */
    private void push(String message) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // 50 is the job id this service's work is enqueued under. The job is only looked at and
        // never run by the scheduler, so the service gets the intent by hand below.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(50);
        assertEquals(GcmIntentService.class.getName(), job.getService().getClassName());
        // setupService runs the service's onCreate before onHandleWork is called directly.
        Robolectric.setupService(GcmIntentService.class).onHandleWork(intent);
    }

    /** NewGCMIntentService, the other GCM service, handed the same message. */
    private void pushToNew(String message) {
        // No broadcast or job here: the intent carries only the message extra.
        Robolectric.setupService(NewGCMIntentService.class).onHandleWork(new Intent().putExtra("message", message));
    }

    /** Each push ({message, device id}) handed to the service; its notification's tap names that device. */
    private void assertTapsOpenTheirDevice(Consumer<String> service, String[][] pushes) {
        for (String[] p : pushes) {
            service.accept(p[0]);
            // get(0) is this push's notification only because cancelAll below empties the list
            // after each one. The saved intent is what a tap on it would start.
            Intent toque = shadowOf(posted().get(0).contentIntent).getSavedIntent();
            assertEquals(p[1], toque.getStringExtra("idDeviceNotification"));
            manager().cancelAll();
        }
    }

    private void fillHistory() {
        ListaNotificacoes cheia = new ListaNotificacoes();
        // Stores twenty identical entries in the history, in the Gson form the services read back.
        for (int i = 0; i < 20; i++) {
            cheia.notificacoes.add(new Notificacao("Fiat Uno", "Ignição Ativada", "09/06/2024 08:00"));
        }
        prefs.edit().putString("notificacoes", new Gson().toJson(cheia)).commit();
    }

    /**
     * Authorized hours for Fiat Uno, every day active: the open day's window holds every minute but
     * 00:00 and 23:59, the others' none (no time is after 00:00 and before 00:00).
     */
    private void saveFiatUnoHours(int openDay) {
        ArrayList<IgnitionAlarm.DayAlarm> days = new ArrayList<>();
        // Days 0 to 6 each get a window. An openDay of -1 matches no day, so every window is empty
        // and any ignition time falls outside it.
        for (int d = 0; d < 7; d++) {
            IgnitionAlarm.DayAlarm day = new IgnitionAlarm.DayAlarm();
            day.day = d;
            day.isActive = true;
            day.startHour = "00:00";
            // For example, openDay 2 gives day 2 the window 00:00 to 23:59 and the other six days
            // 00:00 to 00:00.
            day.endHour = d == openDay ? "23:59" : "00:00";
            days.add(day);
        }
        // The hours are stored under this key together with device id 11, the id the ON push
        // carries.
        LocalSettings.getLocalSettings(app).saveIgnitionAlarm("358000000000011", days, 11);
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<Notification> posted() {
        return shadowOf(manager()).getAllNotifications();
    }

    private List<Notificacao> history() {
        return new Gson().fromJson(prefs.getString("notificacoes", ""), ListaNotificacoes.class).notificacoes;
    }

    @Test
    public void ignitionOnPostsOnItsChannelAndIsKept() {
        push(ON);

        Notification n = posted().get(0);
        assertEquals("QRV_ON", n.getChannelId());
        assertEquals("Fiat Uno", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ABC-1234 10/06/2024 08:00", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Ignição Ativada para Fiat Uno | 10/06/2024 08:00", history().get(0).mensagem);
    }

    @Test
    public void ignitionOffSilentModeUsesTheSilentChannel() {
        prefs.edit().putInt("tipoNotificacao", 2).commit();
        push("Fiat Uno;Ignição Desativada;11;demo;10/06/2024 18:00;Fiat Uno;ABC-1234 ");

        assertEquals("QRV_NOSOUND", posted().get(0).getChannelId());
        assertEquals(1, history().size());
    }

    @Test
    public void fencePostsWithItsSound() {
        push("Hilux;Saiu da Cerca virtual;12;demo;10/06/2024 09:00");

        Notification n = posted().get(0);
        assertEquals("QRV_FENCE", n.getChannelId());
        TextView titulo = n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.txtTitulo);
        assertEquals("Hilux Rastreamento - demo 10/06/2024 09:00", titulo.getText().toString());
        // The channel's sound URI ends with the raw resource id, so comparing its tail checks that
        // the fence sound is set on the channel.
        assertTrue(manager().getNotificationChannel("QRV_FENCE").getSound().toString().endsWith("/" + R.raw.alertafence));
        assertEquals("Saiu da Cerca virtual para Hilux | 10/06/2024 09:00", history().get(0).mensagem);
    }

    @Test
    public void speedIsKeptButNotPostedWhenNotificationsAreOff() {
        push("Hilux;Limite de velocidade excedido;12;demo;10/06/2024 09:30");
        assertEquals("QRV_SPEED", posted().get(0).getChannelId());

        // With notifications turned off, the next push is still added to the history, which grows
        // to two, but nothing more is posted.
        prefs.edit().putBoolean("recebeNotificacao", false).commit();
        push("Fiat Uno;Limite de velocidade excedido;11;demo;10/06/2024 09:40");
        assertEquals(1, posted().size());
        assertEquals(2, history().size());
    }

    @Test
    public void aTappedNotificationOpensItsDeviceWithTwentyInTheHistory() {
        fillHistory();
        // The alarm switch is turned on so the moved-vehicle push posts as well. Without it, that
        // push posts nothing and get(0) fails.
        LocalSettings.getLocalSettings(app).setAlarmActive(true);
        String[][] pushes = {{"Hilux;Saiu da Cerca virtual;12;demo;10/06/2024 09:00", "12"}, {ON, "11"},
                {"Moto;Veículo movido;13;demo;10/06/2024 10:00", "13"}, {"Hilux;Limite de velocidade excedido;12;demo;10/06/2024 09:30", "12"}};
        assertTapsOpenTheirDevice(this::push, pushes);
    }

    @Test
    public void alarmPostsOnlyWithTheAlarmSwitchOn() {
        push("Moto;Veículo movido;13;demo;10/06/2024 10:00");
        // The alarm switch is off by default, so the moved-vehicle push posts nothing.
        assertTrue(posted().isEmpty());

        LocalSettings.getLocalSettings(app).setAlarmActive(true);
        // This text differs from the first push's, so the push is not a repeat of it.
        push("Moto;Veículo movido de novo;13;demo;10/06/2024 10:05");
        assertEquals("QRV_ALARM", posted().get(0).getChannelId());
    }

    @Test
    public void outdatedVersionNotificationOpensDesatualizado() {
        push("QRV;Versão Expirada;0;demo;10/06/2024 10:00");

        Notification n = posted().get(0);
        assertEquals("Aplicativo com versão expirada. Favor atualizar.", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Desatualizado.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The push also stores a flag that the version has expired.
        assertTrue(prefs.getBoolean("desatualizado", false));
    }

    @Test
    public void chatOpensTheChatAndPosts() {
        // A chat push has four fields. The last one is the user id the chat receives as idUsuario.
        push("QRV;Nova mensagem no Chat;0;1");

        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(1, chat.getIntExtra("idUsuario", 0));
        assertEquals("QRV_CHAT", posted().get(0).getChannelId());
        // The chat push marks the user as not having answered, the flag ChatActivity checks before
        // it allows back.
        assertFalse(prefs.getBoolean("respondeu", true));
    }

    @Test
    public void ignitionOutsideTheAuthorizedHoursAlsoAlerts() {
        // -1 opens no day, so the ignition falls outside the hours on whatever day the test runs.
        saveFiatUnoHours(-1);

        push(ON);

        // The out-of-hours alert is stored after the ignition entry itself, so it is history item
        // 1, and it is posted on the speed channel.
        assertEquals("Alerta: Ignição fora do horário! para Fiat Uno | 10/06/2024 08:00", history().get(1).mensagem);
        assertTrue(posted().stream().anyMatch(n -> "QRV_SPEED".equals(n.getChannelId())));
    }

    @Test
    public void repeatWithinThirtySecondsIsDropped() {
        push(ON);
        // The second push is sent at once, well inside thirty seconds, so only one entry is kept.
        push(ON);
        assertEquals(1, history().size());
    }

    @Test
    public void newServicePostsAChatAndAnIgnitionAsItsFirstMessages() {
        pushToNew("QRV;Nova mensagem no Chat;0;1");
        assertEquals(ChatActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The chat push posts exactly one notification. cancelAll then empties the list so the
        // ignition is counted from zero.
        assertEquals(1, posted().size());
        manager().cancelAll();

        pushToNew(ON);
        assertEquals(1, posted().size());
    }

    @Test
    public void newServiceShowsARepeatOnlyAfterThirtySeconds() {
        pushToNew(ON);
        pushToNew(ON);
        assertEquals(1, history().size());
        // the shown one started the 30-second clock; set it 31 seconds back, and the repeat is shown
        long shown = prefs.getLong("timeLast", 0);
        // A zero here would mean the service never stored the time, and rewinding it below would
        // prove nothing.
        assertNotEquals(0, shown);
        prefs.edit().putLong("timeLast", shown - 31000).commit();
        pushToNew(ON);
        assertEquals(2, history().size());
    }

    @Test
    public void newServiceShowsIgnitionInsideTodaysAuthorizedHours() throws InterruptedException {
        // the window is open at both ends: wait out 23:59 and 00:00
        while ((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE)) % 1439 == 0) {
            Thread.sleep(1000);
        }
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives 0 to 6, the day numbers
        // the saved hours use.
        saveFiatUnoHours(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1);

        pushToNew(ON);
        assertEquals(1, posted().size());
    }

    @Test
    public void newServiceTapOpensItsDeviceWithTwentyInTheHistory() {
        fillHistory();
        // These pushes carry only three fields, and the device id in the third is enough for the
        // tap.
        String[][] pushes = {{"Hilux;Saiu da Cerca virtual;12", "12"}, {ON, "11"}, {"Hilux;Limite de velocidade excedido;12", "12"}};
        assertTapsOpenTheirDevice(this::pushToNew, pushes);
    }
}
