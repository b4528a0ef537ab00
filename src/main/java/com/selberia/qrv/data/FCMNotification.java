/*
 * Receives Firebase Cloud Messaging pushes, filters repeats, records each shown message in a
 * capped JSON history in shared preferences, and displays it with a sound chosen from the message
 * text. Incoming intents go through handleIntent into onMessageReceived, which uses the stored
 * last body and timestamp to decide whether to call sendNotification. That method saves the
 * history through addMessageToList, posts a silent notification and then plays the sound itself
 * through playNotificationSound. The settings field is assigned in onMessageReceived and read by
 * both helpers, so they depend on being reached through that path.
 */
package com.selberia.qrv.data;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.selberia.qrv.ListaNotificacoes;
import com.selberia.qrv.Notificacao;
import com.selberia.qrv.R;
import com.selberia.qrv.screens.login.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class FCMNotification extends FirebaseMessagingService {
    private static final String TAG = "FCMNotification";
    ListaNotificacoes listaNotificacoes;
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    public static final String PREFERENCIAS = "QRV-6";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "Title: " + remoteMessage.getData().get(2));

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

            // Must run before sendNotification, because addMessageToList and playNotificationSound
            // both read this field.
            settings = getSharedPreferences(PREFERENCIAS, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // ultimaMensagem and timeLast drive the repeat filter. For example, a body equal to
            // the last one that arrives 10 seconds after timeLast is shown only when it contains
            // "velocidade", while the same body after 40 seconds is shown and resets timeLast.
            String ultimaMensagem = settings.getString("ultimaMensagem", "");
            long timerUltimaMensagem = settings.getLong("timeLast", 0);

            if (timerUltimaMensagem != 0) {
                long timeNow = System.currentTimeMillis();
                double tempoEmSegundos = (timeNow - timerUltimaMensagem) / 1000.0;
                if (tempoEmSegundos > 30) {
                    editor.putLong("timeLast", timeNow);
                    sendNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle());
                } else {
                    if (ultimaMensagem.equals(remoteMessage.getNotification().getBody())) {
                        if (remoteMessage.getNotification().getBody().contains("velocidade")) {
                            sendNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle());
                        }
                    } else {
                        editor.putLong("timeLast", timeNow);
                        sendNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle());
                    }
                }
            } else if (ultimaMensagem.equals("")) {
                // When neither a timestamp nor a previous body is stored, the message is shown and
                // timeLast stays unset, so the next message again takes this no-timestamp path.
                sendNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle());
            } else {
                if (!ultimaMensagem.equals(remoteMessage.getNotification().getBody())) {
                    sendNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle());
                } else {
                    // A repeat with no stored timestamp starts the 30-second window; a different
                    // body on this path leaves timeLast at zero.
                    long timeNow = System.currentTimeMillis();
                    editor.putLong("timeLast", timeNow);
                    if (remoteMessage.getNotification().getBody().contains("velocidade")) {
                        sendNotification(remoteMessage.getNotification().getBody(), remoteMessage.getNotification().getTitle());
                    }
                }
            }

            // The body is stored even when it was suppressed, so the next comparison is always
            // against the most recently received message.
            editor.putString("ultimaMensagem", remoteMessage.getNotification().getBody());
            // This local editor shadows the field editor, which addMessageToList commits
            // separately.
            editor.commit();
        }
    }

    /**
     * Only logs the new token; nothing is stored or sent anywhere.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        getApplicationContext();
    }



    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, String title) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every notification uses request code 200, and tapping any of them opens MainActivity,
        // clearing activities above it if it is already in the task.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 200 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        SimpleDateFormat data = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        SimpleDateFormat hora = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        // The message enters the history before display, so it is kept even if building the
        // notification below fails.
        addMessageToList(title, messageBody, data.format(new Date()) + " às " + hora.format(new Date()));

        int min = 0;
        int max = 10000000;
        Random r = new Random();
        // A random id in 0..10000000 usually keeps notifications from replacing each other; a
        // collision would replace the earlier one.
        int notificationId = r.nextInt(max - min + 1) + min;

        int tipo = 2;
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // "desativada" must be tested before "ativada" because it contains it. The tipo chosen
        // here (1, 2 or 3) is later filtered against the user's setting in playNotificationSound.
        if (messageBody.toLowerCase().contains("desativada")) {
            soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarme_horario);
            tipo = 1;
        } else if (messageBody.toLowerCase().contains("ativada")) {
            soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.serenity);
            tipo = 2;
        } else if (messageBody.toLowerCase().contains("cerca")) {
            soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alarme_cerca_virtual);
            tipo = 3;
        } else {
            tipo = 1;
        }

        String[] msg;
        // The body is expected as ';'-separated parts, and only the second part is shown; a body
        // without ';' makes msg[1] throw ArrayIndexOutOfBoundsException.
        msg = messageBody.split(";");
        String id = "QRV-Notification";

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, id)
                        .setSmallIcon(R.drawable.notification)
                        .setContentTitle(title)
                        .setContentText(msg[1])
                        .setAutoCancel(true)
                        .setSound(null)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is named after the current body and has no sound, so audible feedback
            // comes only from playNotificationSound.
            NotificationChannel mChannel = new NotificationChannel(id, messageBody, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setSound(null, null);
            notificationManager.createNotificationChannel(mChannel);
        }
        notificationManager.notify(notificationId, notificationBuilder.build());
        playNotificationSound(this, soundUri, tipo);
    }

    /**
     * Keeps a JSON history under "notificacoes" of at most 20 entries, dropping the oldest first.
     * With 20 stored, the last 19 are copied by walking backward from the end, reversed back to
     * their original order, and the new entry appended, giving 20 again; with 18 stored, the new
     * one is simply appended for 19.
     */
    private void addMessageToList(String Titulo, String Mensagem, String Time) {

        Notificacao notificacao = new Notificacao(Titulo, Mensagem, Time);
        String notificacoes = settings.getString("notificacoes", "");
        Gson gson = new Gson();

        if (notificacoes.equals("")) {
            listaNotificacoes = new ListaNotificacoes();
            listaNotificacoes.notificacoes.add(notificacao);
        } else {
            listaNotificacoes = gson.fromJson(notificacoes, ListaNotificacoes.class);
            int tamanho = listaNotificacoes.notificacoes.size() + 1;
            if (tamanho < 20) {
                listaNotificacoes.notificacoes.add(notificacao);
            } else {
                ArrayList<Notificacao> lista = new ArrayList<Notificacao>();
                for (int x = listaNotificacoes.notificacoes.size(); x > listaNotificacoes.notificacoes.size() - 19; x--) {
                    lista.add(listaNotificacoes.notificacoes.get(x - 1));
                }
                Collections.reverse(lista);
                lista.add(notificacao);

                listaNotificacoes.notificacoes = lista;
            }
        }

        notificacoes = gson.toJson(listaNotificacoes);
        editor = settings.edit();
        editor.putString("notificacoes", notificacoes);
        editor.commit();
    }

    /**
     * Rebuilds a RemoteMessage from every intent extra, converted to string data, and passes it to
     * onMessageReceived. With no extras, or on any exception (such as a null extra value making
     * toString throw), the default Firebase handling runs instead.
     */
    @Override
    public void handleIntent(Intent intent) {
        try {
            if (intent.getExtras() != null) {

                RemoteMessage.Builder builder = new RemoteMessage.Builder(TAG);

                for (String key : intent.getExtras().keySet()) {

                    builder.addData(key, intent.getExtras().get(key).toString());
                }
                RemoteMessage message = builder.build();
                Log.e(TAG, "handleIntent: " + message.getData().get(0));
                onMessageReceived(message);

            } else {
                super.handleIntent(intent);
            }
        } catch (Exception e) {
            super.handleIntent(intent);
        }
    }


    /**
     * The tipoNotificacao preference picks the policy: 1 (the default) plays every sound, 3 plays
     * only type 3 sounds (bodies containing "cerca"), and any other value stays silent.
     * Exceptions, including a null settings when this is called outside onMessageReceived, are
     * caught and printed.
     */
    public void playNotificationSound(Context c, Uri alarmUri, int tipoNotificacao) {

        try {
            int Tipo = settings.getInt("tipoNotificacao", 1);
            Ringtone r = RingtoneManager.getRingtone(c, alarmUri);

            if (Tipo == 1 || Tipo == 3) {
                if (tipoNotificacao == 3 && Tipo == 3) {

                    r.play();
                } else if (Tipo == 1) {
                    r.play();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
