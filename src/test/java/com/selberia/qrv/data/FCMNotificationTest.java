/*
 * Feeds push messages to the FCMNotification service and checks three results. The first is the
 * notifications posted through the shadowed NotificationManager. The second is the history kept as
 * JSON under "notificacoes" in the "QRV-6" preferences. The third is the sound resource given to
 * MediaPlayer. Robolectric starts each test with a fresh application, so posted notifications and
 * stored history always begin empty.
 */
package com.selberia.qrv.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.selberia.qrv.ListaNotificacoes;
import com.selberia.qrv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FCMNotificationTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** A message with a notification, in the extras Firebase hands the service. */
    private void push(String title, String body) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("gcm.n.e", "1")
                .putExtra("gcm.notification.title", title)
                .putExtra("gcm.notification.body", body);
        // Each push reaches a new service instance, so the repeat test's dropped second push means
        // the last-seen state outlives the instance.
        Robolectric.setupService(FCMNotification.class).handleIntent(intent);
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private ListaNotificacoes history() {
        // With nothing stored the default is the empty string, which Gson turns into null, so this
        // is read only after a push.
        return new Gson().fromJson(app.getSharedPreferences("QRV-6", 0).getString("notificacoes", ""), ListaNotificacoes.class);
    }

    @Test
    public void pushPostsTheSecondFieldAndKeepsIt() {
        push("Fiat Uno", "11;Ignição ativada");

        // For body "11;Ignição ativada" the notification shows only the part after the semicolon.
        // The history entry keeps the whole body, adds " para " and the title, and may hold more
        // after " | ".
        Notification n = posted().get(0);
        assertEquals("Fiat Uno", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ignição ativada", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("11;Ignição ativada para Fiat Uno", history().notificacoes.get(0).mensagem.split(" \\| ")[0]);
    }

    @Test
    public void soundFollowsTheBodysWords() {
        List<DataSource> played = new ArrayList<>();
        // Records every data source a MediaPlayer is given, in order, so played.get(i) matches the
        // i-th push.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo();
        });
        push("Fiat Uno", "11;Ignição desativada");
        push("Fiat Uno", "11;Ignição ativada");
        push("Fiat Uno", "11;Saiu da cerca");

        String base = "android.resource://" + app.getPackageName() + "/";
        assertEquals(DataSource.toDataSource(app, Uri.parse(base + R.raw.alarme_horario)), played.get(0));
        assertEquals(DataSource.toDataSource(app, Uri.parse(base + R.raw.serenity)), played.get(1));
        assertEquals(DataSource.toDataSource(app, Uri.parse(base + R.raw.alarme_cerca_virtual)), played.get(2));
    }

    @Test
    public void repeatWithinThirtySecondsIsDroppedUnlessSpeed() {
        push("Fiat Uno", "11;Ignição ativada");
        push("Fiat Uno", "11;Ignição ativada");
        // Two identical pushes give one notification, while both speed-limit pushes are posted, so
        // the total is 1 + 2 = 3.
        assertEquals(1, posted().size());

        push("Fiat Uno", "11;Limite de velocidade");
        push("Fiat Uno", "11;Limite de velocidade");
        assertEquals(3, posted().size());
    }

    @Test
    public void historyKeepsTheLatestTwenty() {
        for (int i = 1; i <= 21; i++) {
            push("Fiat Uno", i + ";Ignição ativada");
        }

        ListaNotificacoes lista = history();
        // Twenty-one pushes leave twenty entries, oldest first: push 1 is dropped, so index 0
        // starts with "2;" and index 19 with "21;".
        assertEquals(20, lista.notificacoes.size());
        assertTrue(lista.notificacoes.get(0).mensagem.startsWith("2;"));
        assertTrue(lista.notificacoes.get(19).mensagem.startsWith("21;"));
    }
}
