/*
 * Receives push messages delivered as GoogleCloudMessaging intents, filters out quick repeats, and
 * turns each message into an Android notification whose sound, channel and tap target depend on
 * keywords in the text. onHandleIntent reads the user's switches and the last message seen from
 * the QRV-6 preferences, then hands the raw text to sendNotification. sendNotification splits the
 * text on ';' into device name, message and device id, and may check the device's ignition
 * schedule for today. showNotification picks one builder method per NotificationType; most of them
 * fill the shared contentView, and the ignition, fence, speed and alarm builders also append the
 * event to a stored history of at most 20 entries. Fields such as settings, context,
 * tipoNotificacao and desativou are filled early in each job and read by later methods, so those
 * methods rely on being reached through onHandleIntent.
 */
package com.selberia.qrv;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.selberia.qrv.data.LocalSettings;
import com.selberia.qrv.models.IgnitionAlarm;
import com.selberia.qrv.screens.map.PrincipalActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

public class GcmIntentService extends JobIntentService {
    /**
     * Name of the private SharedPreferences file that holds the user's switches, the last message
     * and its time, the notification history and flags such as recebeuNotificacao; every
     * preference read or write in this service goes through this file.
     */
    public static final String PREFERENCIAS = "QRV-6";
    private static final String TAG = "GcmIntentService";
    /**
     * JobIntentService expects one fixed job id per service class, and enqueueWork always passes
     * 50, so every queued message joins the same job.
     */
    static final int SERVICE_JOB_ID = 50;
    AudioAttributes audioAttributes;
    NotificationChannel channel;
    /**
     * Android vibration pattern in milliseconds: the first value is the delay before vibrating,
     * then on and off times alternate, so this waits 250, vibrates 250 and pauses 250.
     */
    long[] pattern = {250, 250, 250};
    /**
     * tipoNotificacao is the sound mode read in sendNotification (default 1). The ignition
     * builders map 1 to their sound channel, 2 to the silent QRV_NOSOUND channel and 3 to the
     * alertafence sound. corNotificacao is the colour passed to setLights in
     * chooseOptionNotification.
     */
    int tipoNotificacao, corNotificacao;
    /**
     * isNotificationAlive mirrors the recebeNotificacao switch. When it is false,
     * chooseOptionNotification builds the ignition notification but does not post it, and it still
     * updates recebeuNotificacao.
     */
    Boolean isServiceFound, isNotificationAlive;
    SharedPreferences settings;
    String stringNotificacoes;
    Uri uri;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    /**
     * Custom layout filled by createRemoteView and attached with setContent by the fence, speed,
     * chat and alarm builders. Each of them must call createRemoteView first, or the view would
     * still hold the previous message's text.
     */
    RemoteViews contentView;
    // Empty until addMessageToList loads the history: chatNotification reads it without adding.
    ListaNotificacoes listaNotificacoes = new ListaNotificacoes();
    SharedPreferences.Editor editor;
    Context context;
    /**
     * Loaded once per message in onHandleIntent. somLigado and vibrarLigado gate the builder's
     * sound and vibration in chooseOptionNotification. recebeuNotificacao is the stored toggle
     * that chooseOptionNotification compares with desativou.
     */
    boolean somLigado, recebeuNotificacao;

    boolean vibrarLigado;
    Boolean desativou;

    /**
     * Entry point for callers. It queues the intent so that onHandleWork later runs it on the
     * JobIntentService background thread, one intent at a time.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, GcmIntentService.class, SERVICE_JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // All handling runs here on the JobIntentService worker thread, which is why
        // sendNotification may block in Thread.sleep.
        onHandleIntent(intent);
    }

    /**
     * Runs once per queued intent. Only MESSAGE_TYPE_MESSAGE intents with non-empty extras reach
     * sendNotification. The text comes from the 'message' extra, and after any handling it becomes
     * the stored ultimaMensagem used to spot repeats.
     */
    protected void onHandleIntent(Intent intent) {

        context = getApplicationContext();
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging
                .getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {

            // Assigns the shared settings field. sendNotification, addMessageToList and the
            // builders read it later, so it must be set before any of them runs.
            settings = getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
            // A local editor, separate from the editor field the builders use. Its timeLast and
            // ultimaMensagem puts are saved only by the commit after the notification work. If
            // sendNotification throws, for example on a message with fewer than three ';' parts,
            // neither value is stored.
            SharedPreferences.Editor editor = settings.edit();

            // All four default to true, so a fresh install plays sound, vibrates, posts
            // notifications and starts recebeuNotificacao as true.
            somLigado = settings.getBoolean("som", true);
            vibrarLigado = settings.getBoolean("vibrar", true);
            recebeuNotificacao = settings.getBoolean("recebeuNotificacao", true);
            isNotificationAlive = settings.getBoolean("recebeNotificacao", true);

            // Apenas tratar notificações, não se preocupar com pesquisa de dados por exemplo
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {

                // ultimaMensagem is the previous raw message, and timeLast is the time in
                // milliseconds when the repeat timer was last reset. On a fresh install they start
                // as the empty string and 0.
                String mensagem = settings.getString("ultimaMensagem", "");
                long tempoRecebido = settings.getLong("timeLast", 0);

                // Verificar a validade da ultima notificacao recebida
                // Checar de 30 em 30 segundos a mensagem recebida anteriormente
                if (tempoRecebido != 0) {
                    long tempoAtual = System.currentTimeMillis();//Current timestamp in milis
                    double seconds = (tempoAtual - tempoRecebido) / 1000.0;
                    // A repeat of the stored message is shown again only after more than 30
                    // seconds, and here timeLast moves only when something is shown. For example,
                    // the same text at 0 s, 20 s and 40 s is shown at 0 s and 40 s; a different
                    // text is shown at once.
                    if (seconds > 30 || !mensagem.equals(extras.getString("message"))) {
                        editor.putLong("timeLast", tempoAtual);
                        sendNotification(extras.getString("message"));
                    } else if (extras.getString("message").contains("velocidade")) {
                        // A repeat within 30 seconds is still shown if it contains 'velocidade'.
                        // timeLast is left unchanged here, so the 30-second window keeps counting
                        // from the earlier reset.
                        sendNotification(extras.getString("message"));
                    }
                } else if (mensagem.equals("")) {
                    // With no timer and no stored text, this is the first message handled: show it
                    // and start the timer.
                    editor.putLong("timeLast", System.currentTimeMillis());
                    sendNotification(extras.getString("message"));
                } else if (!mensagem.equals(extras.getString("message"))) {
                    // There is no timer yet, but the text differs from the stored one: show it and
                    // start the timer.
                    editor.putLong("timeLast", System.currentTimeMillis());
                    sendNotification(extras.getString("message"));
                } else {
                    // Same text as stored and no timer: start the timer without showing, except
                    // that text containing 'velocidade' is shown anyway.
                    editor.putLong("timeLast", System.currentTimeMillis());
                    if (extras.getString("message").contains("velocidade")) {
                        sendNotification(extras.getString("message"));
                    }
                }
                // Stored for every message, shown or not, so the next arrival is compared with
                // this one.
                editor.putString("ultimaMensagem", extras.getString("message"));
                // commit writes synchronously, so both values are saved before the job moves on
                // and the next queued message reads them.
                editor.commit();
            }
        }
    }

    /**
     * Expects msg as 'device;message;idDevice;...', where the remaining fields depend on the type:
     * username and date-time for most types, four fields for ignition, or the sender's user id for
     * chat. A null msg, which onHandleIntent passes when there is no 'message' extra, is ignored.
     */
    private void sendNotification(String msg) {
        if (msg != null) {
            // The tokenizer is passed on after the first three tokens are taken, so each builder
            // continues from the fourth field. StringTokenizer skips empty fields, so two adjacent
            // ';' shift every later field forward by one.
            StringTokenizer tokens = new StringTokenizer(msg, ";");
            String device = tokens.nextToken();
            String mensagem = tokens.nextToken();
            String idDevice = tokens.nextToken();

            // idDevice must be a decimal integer, or parseInt throws. A null result means the
            // device has no ignition schedule, and the message is shown with no time check.
            IgnitionAlarm ignitionAlarm = LocalSettings.getLocalSettings(this).getIgnitionAlarmByIdDevice(Integer.parseInt(idDevice));

            NotificationType notificationType = getNotificationType(mensagem);
            // True for "Desativada" messages; it drives the recebeuNotificacao toggle in
            // chooseOptionNotification.
            desativou = mensagem.contains("Desativada");

            // Read for each message, not only once per job; the builders read the field
            // afterwards.
            tipoNotificacao = settings.getInt("tipoNotificacao", 1);
            //se a IgnitionAlarm for nulo, quer dizer que nao veio sobrecarregada,
            // entao vamos apenas exibir a notificacao padrao
            if (ignitionAlarm == null) {
                showNotification(notificationType, device, mensagem, idDevice, tokens);
            } else {
                // verificar o dia de hoje, se esta marcada o alarme do dia
                Calendar c = Calendar.getInstance();
                // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. After the
                // decrement, dow is 0 to 6 with Sunday at 0; for example, a Wednesday gives 4,
                // then 3.
                int dow = c.get(Calendar.DAY_OF_WEEK); //Verificar o dia de hoje em inteiro, para nos
                // auxiliar a escolher o dia da semana correto.
                dow--; //retirar 1 para nao dar IndexOutOfBounds
                // daysAlarms needs an entry for each index from 0 to 6. When today's entry is
                // inactive, the message is shown with no time check, like a device without a
                // schedule.
                if (ignitionAlarm.daysAlarms.get(dow).isActive) {
                    // estando ativada a IgnitionAlarm no dia; verificar o horario com o inicio e fim
                    // para decidir se exibe a notificacao ou nao
                    int hora = c.get(Calendar.HOUR_OF_DAY);
                    int minuto = c.get(Calendar.MINUTE);
                    // Builds the current time in the same zero-padded HH:mm form as startHour and
                    // endHour, so 9:05 becomes '09:05' and checkTime can parse both with one
                    // pattern.
                    String horaAtual = String.format("%02d:%02d", hora, minuto);
                    // checkTime(a, b) is true only when b is strictly after a, so isHora needs
                    // startHour < now < endHour. With 08:00 to 18:00, 08:00 itself counts as
                    // outside, and a window whose end is earlier than its start, such as 22:00 to
                    // 06:00, matches no time.
                    boolean isHora = checkTime(ignitionAlarm.daysAlarms.get(dow).startHour, horaAtual)
                            && checkTime(horaAtual, ignitionAlarm.daysAlarms.get(dow).endHour);
                    // A second tokenizer over the same text, created before showNotification
                    // consumes the first one. It lets the out-of-hours alert reread username and
                    // date-time from the fourth field onward.
                    final StringTokenizer tokensAlarm = new StringTokenizer(msg, ";");
                    // When today is active, the normal notification is posted first, whether the
                    // time is inside or outside the window.
                    showNotification(notificationType, device, mensagem, idDevice, tokens);
                    // Aguardo dois segundos para a usuario dar uma olhada e notar tanto a notificacao
                    // como o alerta sobre o horario. Caso contrario ficaria ambiguo!!!
                    try {
                        // Blocks the job thread for 2000 ms between the two notifications. An
                        // interrupt only prints the stack trace, and the method then continues.
                        Thread.sleep(1000 * 2);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Only ignition-on messages outside the window raise the extra alert; off,
                    // fence and other types get just the normal notification.
                    if (!isHora && notificationType == NotificationType.ON) {
                        // Skips device, message and idDevice, so speedNotification reads username
                        // and date-time next, the same position the original tokens had.
                        tokensAlarm.nextToken();
                        tokensAlarm.nextToken();
                        tokensAlarm.nextToken();
                        // Reuses the speed builder, with its channel and sound, to post a fixed
                        // alert text for the same device.
                        showNotification(NotificationType.SPEED, device, "Alerta: Ignição fora do horário!", idDevice, tokensAlarm);
                    }
                } else {
                    showNotification(notificationType, device, mensagem, idDevice, tokens);
                }
            }
        }
    }

    /**
     * Dispatches on the type from getNotificationType. Each builder then consumes the remaining
     * tokens itself.
     */
    public void showNotification(NotificationType notificationType, String device, String mensagem, String idDevice, StringTokenizer tokens) {

        switch (notificationType) {
            case ON:
                onNotification(device, mensagem, idDevice, tokens);
                break;
            case OFF:
                offNotification(device, mensagem, idDevice, tokens);
                break;
            case OUTDATE:
                outDateNotification(device, mensagem, idDevice, tokens);
                break;
            case FENCE:
                fenceNotification(device, mensagem, idDevice, tokens);
                break;
            case SPEED:
                speedNotification(device, mensagem, idDevice, tokens);
                break;
            case CHAT:
                chatNotification(device, mensagem, idDevice, tokens);
                break;
            case SOS:
                sosNotification(device, mensagem, idDevice, tokens);
                break;
            case ALARM:
                // Movement alarms are posted only while LocalSettings reports the alarm as active;
                // otherwise the message is dropped without a notification or history entry.
                if (LocalSettings.getLocalSettings(context).isAlarmActive()) {
                    alarmNotification(device, mensagem, idDevice, tokens);
                }
                break;
            // NONE, the result for text with no known keyword, posts nothing.
            default:
                break;
        }
    }

    private void sosNotification(String device, String mensagem, String idDevice, StringTokenizer tokens) {

    }

    /**
     * Handles ignition-on messages. It reads four more fields (username, date-time, vehicle,
     * description), records the event in history, registers the channel for tipoNotificacao, and
     * passes everything to chooseOptionNotification, which posts it.
     */
    private void onNotification(String device, String mensagem, String idDevice, final StringTokenizer tokens) {
        // With a null tokenizer, nothing is recorded or posted.
        if (tokens != null) {
            final String username = tokens.nextToken();
            String dataHora = tokens.nextToken();
            String veiculo = tokens.nextToken();
            String descricao = tokens.nextToken();

            createRemoteView(device, mensagem, username + " " + dataHora);
            // The event is stored in history before any posting decision, so the entry appears
            // even when isNotificationAlive later suppresses the notification.
            addMessageToList(device, mensagem, dataHora);

            // Mode 3 swaps the ignition sound for alertafence. Other modes keep alertaon, although
            // the mode 2 channel is set to no sound.
            Uri notification = tipoNotificacao != 3 ? Uri.parse("android.resource://" + getPackageName() + "/" +
                    R.raw.alertaon) : Uri.parse("android.resource://" + getPackageName() + "/" +
                    R.raw.alertafence);

            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Channels exist only from Android O. A channel id created earlier keeps the sound it
            // was first given, because the system ignores sound changes to an existing channel.
            // Alarm usage plays the sound on the alarm stream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                switch (tipoNotificacao) {
                    case 1:
                        channel = new NotificationChannel(QRV_ON, "QRV ON Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
                        channel.setSound(notification, audioAttributes);
                        break;
                    case 2:
                        channel = new NotificationChannel(QRV_NOSOUND, "QRV NO SOUND Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
                        channel.setSound(null, null);
                        break;
                    case 3:
                        channel = new NotificationChannel(QRV_FENCE, "QRV ON ALARM Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
                        channel.setSound(notification, audioAttributes);
                        break;
                }
                // Called for every message. Creating a channel whose id already exists leaves its
                // sound and importance as they were.
                mNotificationManager.createNotificationChannel(channel);
            }

            // Values other than 1, 2 or 3 match no case, so the event is recorded in history but
            // no notification is posted.
            switch (tipoNotificacao) {
                case 1:
                    // Emitir sinal para ser reproduzido em aparelhos motorola
                    if (isMotorola()) {
                        // Apenas dispositivos OREO e superiores
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            try {
                                Uri notificationMotorola = Uri.parse("android.resource://" + getPackageName() + "/" +
                                        R.raw.alertaonmotorola);
                                // When isMotorola() holds on Android O or later, mode 1 also plays
                                // the alertaonmotorola resource directly as a Ringtone, in
                                // addition to the notification's sound. Any exception is printed,
                                // and the notification is still posted.
                                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notificationMotorola);
                                r.play();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Emitir sinal padrao
                    chooseOptionNotification(idDevice, QRV_ON, notification, device, mensagem, username,
                            dataHora, veiculo, descricao);
                    break;
                case 2:
                    chooseOptionNotification(idDevice, QRV_NOSOUND, notification, device, mensagem, username,
                            dataHora, veiculo, descricao);
                    break;
                case 3:
                    chooseOptionNotification(idDevice, QRV_FENCE, notification, device, mensagem, username,
                            dataHora, veiculo, descricao);
                    break;
            }
        }
    }

    /**
     * Same flow as onNotification for ignition-off messages, using alertaoff and the QRV_OFF
     * channel. This method reads the tokenizer without a null check, so four fields must remain
     * after idDevice.
     */
    private void offNotification(String device, String mensagem, String idDevice, final StringTokenizer tokens) {

        final String username = tokens.nextToken();
        String dataHora = tokens.nextToken();
        String veiculo = tokens.nextToken();
        String descricao = tokens.nextToken();

        createRemoteView(device, mensagem, username + " " + dataHora);
        addMessageToList(device, mensagem, dataHora);

        Uri notification = tipoNotificacao != 3 ? Uri.parse("android.resource://" + getPackageName() + "/" +
                R.raw.alertaoff) : Uri.parse("android.resource://" + getPackageName() + "/" +
                R.raw.alertafence);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            switch (tipoNotificacao) {
                case 1:
                    channel = new NotificationChannel(QRV_OFF, "QRV OFF Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setSound(notification, audioAttributes);
                    break;
                case 2:
                    channel = new NotificationChannel(QRV_NOSOUND, "QRV NO SOUND Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setSound(null, null);
                    break;
                case 3:
                    channel = new NotificationChannel(QRV_FENCE, "QRV OFF ALARM Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
                    channel.setSound(notification, audioAttributes);
                    break;
            }
            mNotificationManager.createNotificationChannel(channel);
        }

        switch (tipoNotificacao) {
            case 1:
                // Emitir sinal para ser reproduzido em aparelhos motorola
                if (isMotorola()) {
                    // Apenas dispositivos OREO e superiores
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        try {
                            Uri notificationMotorola = Uri.parse("android.resource://" + getPackageName() + "/" +
                                    R.raw.alertaoffmotorola);
                            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notificationMotorola);
                            r.play();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Emitir sinal padrao
                chooseOptionNotification(idDevice, QRV_OFF, notification, device, mensagem, username,
                        dataHora, veiculo, descricao);
                break;
            case 2:
                chooseOptionNotification(idDevice, QRV_NOSOUND, notification, device, mensagem, username,
                        dataHora, veiculo, descricao);
                break;
            case 3:
                chooseOptionNotification(idDevice, QRV_FENCE, notification, device, mensagem, username,
                        dataHora, veiculo, descricao);
                break;
        }
    }

    /*
     * É necessario uma notificao personalizada com os valores de ativacao e autoCancel
     * */
    private void outDateNotification(String device, String mensagem, String idDevice, StringTokenizer tokens) {

        // Handles expired-version messages. It reads only username and date-time, adds nothing to
        // history, and sets the 'desatualizado' flag before posting.
        String username = tokens.nextToken();
        String dataHora = tokens.nextToken();

        createRemoteView(device, mensagem, username + " " + dataHora);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            channel = new NotificationChannel(QRV_OUTDATE, "QRV OUT OF DATE Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
            // A null sound Uri makes the QRV_OUTDATE channel silent on Android O and later.
            channel.setSound(null, audioAttributes);
            mNotificationManager.createNotificationChannel(channel);
        }
        editor = settings.edit();
        // Persisted as true on each expiry message; nothing in this service clears it.
        editor.putBoolean("desatualizado", true);
        editor.commit();

        Intent contentIntent = new Intent(this, Desatualizado.class);

        // FLAG_ONE_SHOT lets the tap fire once, and FLAG_UPDATE_CURRENT replaces the extras of an
        // existing matching PendingIntent. Request code 0 makes every expiry notification share
        // one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, contentIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // setContentText is called twice and the builder keeps the last value, so the collapsed
        // text is the fixed expiry sentence rather than mensagem. The expanded BigTextStyle shows
        // 'Sua versão expirou!'.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).
                setSmallIcon(getNotificationIcon()).setContentTitle(device).setContentText(mensagem).
                setStyle(new NotificationCompat.BigTextStyle().bigText("Sua versão expirou!")).setLights(Color.GREEN,
                100, 3000).setVibrate(pattern).setAutoCancel(true).
                setContentText("Aplicativo com versão expirada. Favor atualizar.");

        Random random = new Random();

        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setChannelId(QRV_OUTDATE);
        // Notification ids are random from 0 to 19. Posting with an id already on screen replaces
        // that notification, so at most 20 from these calls are visible, and a new one may replace
        // an older one at random.
        mNotificationManager.notify(random.nextInt(20), mBuilder.build());
    }

    /**
     * Handles fence messages. It reads username and date-time, records history, and posts through
     * QRV_FENCE with alertafence only when recebeNotificacao is on. Afterwards recebeuNotificacao
     * is always set to true, which steers the next ignition toggle in chooseOptionNotification.
     */
    private void fenceNotification(String device, String mensagem, String idDevice, StringTokenizer tokens) {
        String username = tokens.nextToken();
        String datahora = tokens.nextToken();

        createRemoteView(device, mensagem, username + " " + datahora);

        addMessageToList(device, mensagem, datahora);

        Uri alerta = Uri.parse("android.resource://" + getPackageName() + "/" +
                R.raw.alertafence);
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            channel = new NotificationChannel(QRV_FENCE, "QRV FENCE ALARM Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(alerta, audioAttributes);
            mNotificationManager.createNotificationChannel(channel);
        }

        Intent contentIntent = new Intent(this, PrincipalActivity.class);
        contentIntent.putExtra("idDeviceNotification", "" + idDevice);

        // The request code makes PendingIntents differ even though only the extras change. Without
        // it, one idDeviceNotification would overwrite another. The device's id keeps it distinct
        // per device, whatever the history size.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(idDevice), contentIntent, 0);

        // Re-reads the same switch that isNotificationAlive was loaded from earlier in this job.
        settings = getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
        Boolean permissaoNotificacao = settings.getBoolean("recebeNotificacao", true);

        // The builder's sound, lights and vibration take effect on versions before O; from O on,
        // the QRV_FENCE channel's settings govern.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).
                setSmallIcon(getNotificationIcon()).setContent(contentView).setStyle(new NotificationCompat.BigTextStyle()).setSound(alerta).setLights(Color.RED,
                100, 3000).setVibrate(pattern).setAutoCancel(true).setContentText(mensagem);

        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setChannelId(QRV_FENCE);
        if (permissaoNotificacao) {
            mNotificationManager.notify(rand.nextInt(20), mBuilder.build());
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("recebeuNotificacao", true);
        editor.commit();
    }

    /**
     * Shared random source for notification ids; each call draws a value from 0 to 19.
     */
    Random rand = new Random();
    /**
     * Channel ids. Each builder creates and posts to its own channel, except that the ignition
     * builders use QRV_NOSOUND in mode 2 and share QRV_FENCE with the fence builder in mode 3.
     */
    String QRV_OUTDATE = "QRV_OUTDATE";
    String QRV_ON = "QRV_ON";
    String QRV_OFF = "QRV_OFF";
    String QRV_FENCE = "QRV_FENCE";
    String QRV_SPEED = "QRV_SPEED";
    String QRV_CHAT = "QRV_CHAT";
    String QRV_NOSOUND = "QRV_NOSOUND";
    String QRV_ALARM = "QRV_ALARM";
    String QRV_ON_MOTOROLA = "QRV_ON_MOTOROLA";
    String QRV_OFF_MOTOROLA = "QRV_OFF_MOTOROLA";


    /**
     * Converts the ListaNotificacoes history to and from the 'notificacoes' JSON string.
     */
    Gson gson = new Gson();

    /**
     * Handles speed messages and the out-of-hours alert from sendNotification. It follows the same
     * flow as fenceNotification with the speed sound and the QRV_SPEED channel, but sets no style
     * or content text, so only the custom view carries the text.
     */
    private void speedNotification(String device, String mensagem, String idDevice, StringTokenizer tokens) {

        String username = tokens.nextToken();
        String datahora = tokens.nextToken();

        createRemoteView(device, mensagem, username + " " + datahora);
        addMessageToList(device, mensagem, datahora);

        Uri alerta = Uri.parse("android.resource://" + getPackageName() + "/" +
                R.raw.speed);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            channel = new NotificationChannel(QRV_SPEED, "QRV SPEED ALARM Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(alerta, audioAttributes);
            mNotificationManager.createNotificationChannel(channel);
        }

        Intent contentIntent = new Intent(this, PrincipalActivity.class);
        contentIntent.putExtra("idDeviceNotification", "" + idDevice);
        // Extras do not make PendingIntents differ, and flag 0 returns an existing match
        // unchanged. The fence, speed, alarm and ignition taps for one device therefore all share
        // one PendingIntent that opens PrincipalActivity with that id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(idDevice), contentIntent, 0);

        settings = getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
        Boolean permissaoNotificacao = settings.getBoolean("recebeNotificacao", true);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).
                setSmallIcon(getNotificationIcon()).setContent(contentView).setSound(alerta).setLights(Color.RED,
                100, 3000).setVibrate(pattern).setAutoCancel(true);

        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setChannelId(QRV_SPEED);
        if (permissaoNotificacao) {
            mNotificationManager.notify(rand.nextInt(20), mBuilder.build());
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("recebeuNotificacao", true);
        editor.commit();
    }

    /**
     * Handles chat messages, where the field after idDevice is the sender's user id, and records
     * nothing in history. If ChatActivity is already on top of a task, nothing else happens;
     * otherwise the chat screen opens at once and a notification is posted as well.
     */
    private void chatNotification(String device, String mensagem, String idDevice, StringTokenizer tokens) {

        createRemoteView(device, mensagem, "");

        Uri notification = Uri.parse("android.resource://" + getPackageName() + "/" +
                R.raw.alertachat);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            channel = new NotificationChannel(QRV_CHAT, "QRV CHAT Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(notification, audioAttributes);
            mNotificationManager.createNotificationChannel(channel);
        }

        Intent install = new Intent(this, PrincipalActivity.class);

        install.putExtra("idDeviceNotification", "" + idDevice);

        // Used as the PendingIntent request code. listaNotificacoes is loaded only by
        // addMessageToList, so this is 1 unless an earlier message in the same service instance
        // loaded the history, in which case it is that history's size plus 1.
        int count = listaNotificacoes.notificacoes.size() + 1;

        if (!isChatRunning()) {
            SharedPreferences.Editor editor = settings.edit();
            // 'respondeu' is reset to false whenever a chat message arrives while the chat screen
            // is not on top.
            editor.putBoolean("respondeu", false);
            editor.commit();

            String idUsuario = tokens.nextToken();
            // The sender id must be numeric, or parseInt throws before anything is opened or
            // posted.
            int id = Integer.parseInt(idUsuario);

            Intent intentChat = new Intent(GcmIntentService.this, ChatActivity.class);
            intentChat.putExtra("idUsuario", id);

            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service context;
            // without it, startActivity throws.
            intentChat.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(GcmIntentService.this, count, intentChat, 0);

            // Opens the chat screen immediately, without waiting for a tap. The notification
            // posted below opens it too, with the same user id.
            startActivity(intentChat);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(GcmIntentService.this).setSmallIcon(getNotificationIcon()).
                            setContent(contentView).
                            setSound(notification).setLights(Color.GREEN, 100, 3000).
                            setVibrate(pattern).setAutoCancel(true);

            mBuilder.setContentIntent(pendingIntent);
            mBuilder.setChannelId(QRV_CHAT);
            mNotificationManager.notify(rand.nextInt(20), mBuilder.build());

        }
    }

    /**
     * Handles movement alarms, which are reached only when LocalSettings reports the alarm as
     * active. It records history and posts through QRV_ALARM with the alertafence sound. Unlike
     * fence and speed, it ignores the recebeNotificacao switch and leaves recebeuNotificacao
     * unchanged.
     */
    private void alarmNotification(String device, String mensagem, String idDevice, StringTokenizer tokens) {
        String username = tokens.nextToken();
        String dataHora = tokens.nextToken();

        createRemoteView(device, mensagem, username + " " + dataHora);
        addMessageToList(device, mensagem, dataHora);

        // Todo Alarme possui o som de nossas notificações
        Uri notification = Uri.parse("android.resource://" + getPackageName() + "/" +
                R.raw.alertafence);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .build();
            channel = new NotificationChannel(QRV_ALARM, "QRV ALARM Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(notification, audioAttributes);
            mNotificationManager.createNotificationChannel(channel);
        }

        Intent contentIntent = new Intent(this, PrincipalActivity.class);
        contentIntent.putExtra("idDeviceNotification", "" + idDevice);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(idDevice), contentIntent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).
                setSmallIcon(getNotificationIcon()).setContent(contentView).setSound(notification).setLights(Color.GREEN,
                100, 3000).setVibrate(pattern).setAutoCancel(true);

        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setChannelId(QRV_ALARM);
        mNotificationManager.notify(rand.nextInt(20), mBuilder.build());
    }

    /**
     * Lollipop and later get the qrv_dark1 drawable; earlier versions get the launcher icon.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.qrv_dark1 : R.drawable.ic_launcher;
    }

    /**
     * True when a running task reported by ActivityManager has ChatActivity on top, matched by
     * class name without regard to case. The check runs only on Android Q and later, so below Q
     * this returns false and chatNotification always opens the chat.
     */
    public boolean isChatRunning() {
        boolean contemActiv = false;
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);


        for (int i = 0; i < taskInfo.size(); i++) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (taskInfo.get(i).topActivity.getClassName().equalsIgnoreCase("com.selberia.qrv.ChatActivity")) {
                    contemActiv = true;
                }
            }
        }
        return contemActiv;
    }

    enum NotificationType {
        OUTDATE,
        ON,
        OFF,
        FENCE,
        SPEED,
        CHAT,
        SOS,
        NONE, ALARM
    }

    /**
     * Checks the keywords in a fixed order, case-sensitively, and returns the first match. For
     * example, 'Ignição Desativada' has no 'Ativada' with a capital A, so it falls through to OFF,
     * while text containing both 'Ativada' and 'Cerca' is ON.
     */
    private NotificationType getNotificationType(String mensagem) {

        if (mensagem.contains("Ativada")) {
            return NotificationType.ON;
        } else if (mensagem.contains("Desativada")) {
            return NotificationType.OFF;
        } else if (mensagem.contains("Expirada")) {
            return NotificationType.OUTDATE;
        } else if (mensagem.contains("Cerca")) {
            return NotificationType.FENCE;
        } else if (mensagem.contains("Limite")) {
            return NotificationType.SPEED;
        } else if (mensagem.contains("Chat")) {
            return NotificationType.CHAT;
        } else if (mensagem.contains("pânico")) {
            return NotificationType.SOS;
        } else if (mensagem.contains("movido")) {
            return NotificationType.ALARM;
        }
        return NotificationType.NONE;
    }

    // Lógica para criar uma notificação personalizada
    private void createRemoteView(String device, String mensagem, String username) {
        settings = getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
        String style = "";
        // The caller passes username and dataHora separated by a space. For example, device "ABC"
        // with "user1 10:00" gives "ABC Rastreamento - user1 10:00". An empty string drops the
        // suffix.
        if (!username.equals("")) {
            style = device + " Rastreamento - " + username;
        } else {
            style = device + " Rastreamento";
        }
        // Night mode selects custom_notification_dark_mode, otherwise custom_notification. This
        // reads the context field, which onHandleIntent must already have set.
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            contentView = new RemoteViews(getPackageName(), R.layout.custom_notification_dark_mode);
        } else {
            contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
        }
        contentView.setTextViewText(R.id.txtTitulo, style);
        // The vehicle line is always blank: the title holds the device plus user and time, and
        // txtMensagem holds the message.
        contentView.setTextViewText(R.id.txtVeiculo, "");
        contentView.setTextViewText(R.id.txtMensagem, mensagem);
    }

    /**
     * Appends one entry to the JSON history under 'notificacoes' and caps it at 20, oldest first
     * and newest last. The history is read from preferences each time, so afterwards
     * listaNotificacoes matches what was just saved.
     */
    private void addMessageToList(String titulo, String mensagem, String data) {
        // Definir Notificação para ser salva na lista
        Notificacao notificacao = new Notificacao(titulo, mensagem, data);

        // Pegar dados salvos
        String vazio = "";
        stringNotificacoes = settings.getString("notificacoes", "");

        // Verificar se a lista está sem conteúdo e ainda no início
        if (stringNotificacoes.equals(vazio)) {
            // No saved history yet, so a new list starts with this entry.
            listaNotificacoes = new ListaNotificacoes();
            listaNotificacoes.notificacoes.add(notificacao);
        } else {
            listaNotificacoes = gson.fromJson(stringNotificacoes, ListaNotificacoes.class);
            // Counts the list as it would be after adding. Below 20 the entry is simply appended;
            // for example, 18 saved entries give 19, and the list becomes 19 long.
            int tamanhoAtual = listaNotificacoes.notificacoes.size() + 1; // + 1 para referência da nova mensagem
            if (tamanhoAtual < 20) {
                listaNotificacoes.notificacoes.add(notificacao);
            } else {// fazer aqui compactação da lista, limitando o tamanho de mensagens para 20

                ArrayList<Notificacao> lista = new ArrayList<>();

                // Copies the newest 19 entries, walking back from the end. With 20 saved, tamanho
                // runs from 20 down to 2, copying indexes 19 to 1 and dropping index 0; with 19
                // saved, it runs from 19 to 1 and keeps them all. The bound reads size each time,
                // but the loop does not modify the list.
                for (int tamanho = listaNotificacoes.notificacoes.size(); tamanho > listaNotificacoes.notificacoes.size() - 19; tamanho--) {
                    lista.add(listaNotificacoes.notificacoes.get(tamanho - 1));
                }
                // Restores oldest-first order before the new entry goes last, so in this branch
                // the result always has exactly 20 entries.
                Collections.reverse(lista);
                lista.add(notificacao);

                listaNotificacoes.notificacoes = lista;
            }
        }
        // The whole list is written back with commit, replacing the previous JSON.
        String json = gson.toJson(listaNotificacoes);
        editor = settings.edit();
        editor.putString("notificacoes", json);
        editor.commit();
    }

    /**
     * Posts one ignition notification through CHANNEL_ID, titled with the vehicle and with the
     * description followed directly by the date-time as text. The tipoNotificacao branches differ
     * in how sound and vibration are set on the builder; each posts only when isNotificationAlive,
     * whatever the recebeuNotificacao state.
     */
    private void chooseOptionNotification(String idDevice, final String CHANNEL_ID, Uri uriAlerta,
                                          String header, String title, String user, String dataHora,
                                          String vehicle, String description) {
        Intent contentIntent = new Intent(this, PrincipalActivity.class);
        contentIntent.putExtra("idDeviceNotification", "" + idDevice);
        // The request code is the device id, so taps for the same device share one PendingIntent
        // that opens PrincipalActivity with that id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Integer.parseInt(idDevice), contentIntent, 0);
        if (tipoNotificacao == 1) {
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID).
                    setSmallIcon(getNotificationIcon()).setContentTitle(vehicle).
                    setContentText(description + dataHora).
                    setLights(corNotificacao,
                            100, 3000).setAutoCancel(true);
            // On Android O and later the channel's own sound and vibration apply, so these
            // switches take effect only on older versions.
            if (somLigado) {
                mBuilder.setSound(uriAlerta);
            }

            if (vibrarLigado) {
                mBuilder.setVibrate(pattern);
            }
            mBuilder.setContentIntent(pendingIntent);

            // recebeuNotificacao alternates with ignition events. Starting from true, an on
            // message takes the second branch and stores false; an off message then takes the
            // first branch and stores true. Two on messages in a row send the second one to the
            // last branch, which leaves the flag false. The toggle changes only the stored flag;
            // every branch posts the same notification.
            if (desativou && !recebeuNotificacao) {
                if (isNotificationAlive) {
                    mBuilder.setChannelId(CHANNEL_ID);
                    mNotificationManager.notify(rand.nextInt(20), mBuilder.build());
                }
                editor = settings.edit();
                editor.putBoolean("recebeuNotificacao", true);
                editor.commit();
            } else if (!desativou && recebeuNotificacao) {
                if (isNotificationAlive) {
                    mBuilder.setChannelId(CHANNEL_ID);
                    mNotificationManager.notify(rand.nextInt(20), mBuilder.build());
                }
                editor = settings.edit();
                editor.putBoolean("recebeuNotificacao", false);
                editor.commit();
            } else {
                if (isNotificationAlive) {
                    mBuilder.setChannelId(CHANNEL_ID);
                    mNotificationManager.notify(rand.nextInt(20), mBuilder.build());
                }
            }
        } else if (tipoNotificacao == 2) {
            // Mode 2 sets no sound or vibration on the builder, and the QRV_NOSOUND channel it
            // posts to has no sound.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(getNotificationIcon()).setContentTitle(vehicle).
                            setContentText(description + dataHora).
                            setLights(corNotificacao, 100, 3000).setAutoCancel(true);


            mBuilder.setContentIntent(pendingIntent);

            if (desativou && !recebeuNotificacao) {
                if (isNotificationAlive) {
                    mBuilder.setChannelId(CHANNEL_ID);
                    mNotificationManager.notify(rand.nextInt(20), mBuilder.build());
                }
                editor = settings.edit();
                editor.putBoolean("recebeuNotificacao", true);
                editor.commit();
            } else if (!desativou && recebeuNotificacao) {
                if (isNotificationAlive) {
                    mBuilder.setChannelId(CHANNEL_ID);
                    mNotificationManager.notify(rand.nextInt(20), mBuilder.build());
                }
                editor = settings.edit();
                editor.putBoolean("recebeuNotificacao", false);
                editor.commit();
            } else {
                if (isNotificationAlive) {
                    mBuilder.setChannelId(CHANNEL_ID);
                    mNotificationManager.notify(rand.nextInt(20), mBuilder.build());
                }
            }
        } else if (tipoNotificacao == 3) {

            // Mode 3 always attaches alertaon and vibration on the builder, ignoring somLigado and
            // vibrarLigado. On Android O and later, the QRV_FENCE channel plays its own
            // alertafence sound instead.
            Uri firstNotification = Uri.parse("android.resource://" + getPackageName() + "/" +
                    R.raw.alertaon);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(getNotificationIcon()).
                            setContentTitle(vehicle).
                            setContentText(description + dataHora).
                            setLights(corNotificacao, 100, 3000).setAutoCancel(true);

            mBuilder.setContentIntent(pendingIntent);

            mBuilder.setSound(firstNotification);
            mBuilder.setVibrate(pattern);

            if (desativou && !recebeuNotificacao) {
                if (isNotificationAlive) {
                    mBuilder.setChannelId(CHANNEL_ID);
                    mNotificationManager.notify(rand.nextInt(20), mBuilder.build());
                }
                editor = settings.edit();
                editor.putBoolean("recebeuNotificacao", true);
                editor.commit();
            } else if (!desativou && recebeuNotificacao) {
                if (isNotificationAlive) {
                    mBuilder.setChannelId(CHANNEL_ID);
                    mNotificationManager.notify(rand.nextInt(20), mBuilder.build());
                }
                editor = settings.edit();
                editor.putBoolean("recebeuNotificacao", false);
                editor.commit();
            } else {
                if (isNotificationAlive) {
                    mBuilder.setChannelId(CHANNEL_ID);
                    mNotificationManager.notify(rand.nextInt(20), mBuilder.build());
                }
            }
        } else {
            // Any other mode takes its sound and vibration from the user's switches, as mode 1
            // does, but skips the toggle check and always stores recebeuNotificacao as true.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(getNotificationIcon()).setContentTitle(vehicle).
                            setContentText(description + dataHora).
                            setLights(corNotificacao, 100, 3000).setAutoCancel(true);

            mBuilder.setContentIntent(pendingIntent);

            if (somLigado) {
                mBuilder.setSound(uriAlerta);
            }

            if (vibrarLigado) {
                mBuilder.setVibrate(pattern);
            }

            if (isNotificationAlive) {
                mBuilder.setChannelId(CHANNEL_ID);
                mNotificationManager.notify(rand.nextInt(20), mBuilder.build());
            }
            editor = settings.edit();
            editor.putBoolean("recebeuNotificacao", true);
            editor.commit();
        }
    }

    /**
     * Lowercases the manufacturer string before the substring check, so any capitalization of the
     * name matches.
     */
    public boolean isMotorola() {
        boolean motorola = false;
        String manufacturer = Build.MANUFACTURER.toLowerCase();

        if (manufacturer.contains("motorola")) {
            motorola = true;
        }
        return motorola;
    }

    /**
     * Returns true only when endTime is strictly later than startTime within one day. Equal times,
     * an earlier endTime, or text that fails to parse as HH:mm all give false; for example,
     * ('08:00', '09:30') is true and ('09:30', '09:30') is false.
     */
    private boolean checkTime(String startTime, String endTime) {
        boolean isBefore = false;
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");

        Date start;
        Date end;
        try {
            start = df.parse(startTime);
            end = df.parse(endTime);
            if (end.before(start))
                isBefore = false;
            if (end.after(start))
                isBefore = true;
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        return isBefore;
    }
}
