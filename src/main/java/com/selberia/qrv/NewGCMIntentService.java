/*
 * Turns incoming cloud messages into Android notifications for the tracking app. Work queued
 * through enqueueWork reaches onHandleIntent, which drops a payload repeated within 30 seconds and
 * otherwise passes it to sendNotification. sendNotification splits the semicolon-separated text,
 * applies the device's ignition-alarm schedule and picks a handler by keywords in the message. The
 * handlers build the custom view with createRemoteView, and ON, OFF, fence and speed messages also
 * go into a stored history of up to 20 entries. ON and OFF messages post through
 * chooseOptionNotification, while the expiry, fence, speed and chat handlers build and post their
 * own. State passes between these steps through instance fields (settings, uri, contentView,
 * desativou and the preference flags), so each handler relies on onHandleIntent and
 * createRemoteView having filled them first.
 */
package com.selberia.qrv;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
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
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

public class NewGCMIntentService extends JobIntentService {

    private static final String TAG = "NewGCMIntentService";
    /**
     * Name of the private preferences file that every read and write in this class uses, holding
     * the user flags, the last payload, the history and the logged-in user.
     */
    public static final String PREFERENCIAS = "QRV-6";
    int tipoNotificacao;
    int corNotificacao;
    /**
     * Reassigned in onHandleIntent, createRemoteView and the fence and speed handlers, always to
     * the same file.
     */
    SharedPreferences settings;
    /**
     * Shared editor reused by the expiry, history and option methods; onHandleIntent, fence, speed
     * and chat use local editors instead.
     */
    SharedPreferences.Editor editor;
    Boolean desativou;
    /**
     * Read from the "som" and "vibrar" preferences, default true; only chooseOptionNotification
     * applies them, so fence, speed and chat notifications always set sound and vibration.
     */
    boolean somLigado;
    boolean vibrarLigado;
    /**
     * Sound of the current ON or OFF message, set before chooseOptionNotification reads it; the
     * fence, speed and chat handlers use their own local uri.
     */
    Uri uri;
    Context context;
    /**
     * Mirrors the "recebeNotificacao" preference, default true; when false,
     * chooseOptionNotification builds but does not post, though it may still update
     * recebeuNotificacao.
     */
    Boolean isNotificationAlive;
    private NotificationManager mNotificationManager;
    /**
     * Source of notification ids: nextInt(20) gives 0 to 19, and posting with an id already on
     * screen replaces that notification.
     */
    Random rand = new Random();
    /**
     * Used by every notification here except the expiry one, which posts on "Channel1".
     */
    String CHANNEL_ID = "QRV_CHANNEL1";
    Notificacao notification;
    String stringNotificacoes;
    // Empty until addMessageToList loads the history: chatNotification reads it without adding.
    ListaNotificacoes listaNotificacoes = new ListaNotificacoes();
    /**
     * Built by createRemoteView at the start of each handler and set as the custom content of the
     * notifications that follow.
     */
    RemoteViews contentView;
    Gson gson = new Gson();
    /**
     * Snapshot of the stored "recebeuNotificacao" flag taken in onHandleIntent;
     * chooseOptionNotification compares it with desativou.
     */
    boolean recebeuNotificacao;
    NotificationCompat.Builder builder;
    Boolean isServiceFound;
    /**
     * Vibration timing in milliseconds as the platform reads it: wait 250, vibrate 250, pause 250.
     */
    long[] pattern = {250, 250, 250};
    AudioAttributes audioAttributes;
    NotificationChannel channel;
    /**
     * JobIntentService expects one fixed job id for all work of this class, so every enqueue uses
     * 50.
     */
    static final int SERVICE_JOB_ID = 50;

    public NewGCMIntentService() {

    }

    /**
     * Entry point for callers: the intent is queued and later delivered to onHandleWork on a
     * background thread.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, NewGCMIntentService.class, SERVICE_JOB_ID, work); }

    @Override
    protected void onHandleWork(Intent intent) {
        onHandleIntent(intent); }

    /**
     * Only non-empty GCM data messages are handled; other message types, such as deleted or
     * send-error notices, change no stored state.
     */
    protected void onHandleIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty())
        {
            // Fields filled here are read later by sendNotification and chooseOptionNotification,
            // so they must be set before either runs.
            settings = getSharedPreferences(PREFERENCIAS, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            somLigado = settings.getBoolean("som", true);
            vibrarLigado = settings.getBoolean("vibrar", true);
            recebeuNotificacao = settings.getBoolean("recebeuNotificacao", true);
            isNotificationAlive = settings.getBoolean("recebeNotificacao", true);
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
            {
                // The previous payload, written at the end of this branch whether or not it was
                // shown.
                String ultimaMensagem = settings.getString("ultimaMensagem","");
                //Se o tempo entre as mensagens forem de 30 segundos ou a ultima mensagem for diferente da atual, exibe
                //a notificação

                long tempo = settings.getLong("timeLast", 0);

                // Example: timeLast 100000 and now 125000 gives 25 s, so an identical payload is
                // dropped, while a different one, or the same one 31 s later, is shown and resets
                // timeLast.
                if(tempo != 0) //Se não está vazio
                {
                    int secondsTimeout = 30;

                    long curTime = System.currentTimeMillis();
                    if(((curTime - tempo)/1000.0 > secondsTimeout) || (!(ultimaMensagem.equals(extras.getString("message")))))
                    {
                        // timeLast is written whenever a notification is sent.
                        editor.putLong("timeLast", curTime);
                        sendNotification(extras.getString("message"));
                    }
                }
                else if(ultimaMensagem.equals("")) //Se a última mensagem está vazia a primeira mensagem recebida é exibida
                {
                    editor.putLong("timeLast", System.currentTimeMillis());
                    sendNotification(extras.getString("message"));
                }
                else if (!(ultimaMensagem.equals(extras.getString("message"))))
                {
                    // timeLast is 0 but an earlier payload exists, so only a change of text is
                    // shown and a repeat stays silent.
                    editor.putLong("timeLast", System.currentTimeMillis());
                    sendNotification(extras.getString("message"));
                }
                // Stored even for suppressed payloads, so the 30-second window compares against
                // the latest payload received, not the latest one shown.
                editor.putString("ultimaMensagem", extras.getString("message"));
                // This editor carries only timeLast and ultimaMensagem; flags written by the
                // handlers were committed through their own editors.
                editor.commit();
            }
        }
    }

    /**
     * Expects at least three tokens, title;message;idDevice, with a fourth user id for chat; fewer
     * tokens make nextToken throw NoSuchElementException, and a non-numeric idDevice makes
     * parseInt throw NumberFormatException.
     */
    private void sendNotification(String msg)
    {
        String title = "";
        String message = "";
        StringTokenizer st = new StringTokenizer(msg, ";");
        title = st.nextToken();
        message = st.nextToken();
        String idDevice = st.nextToken();

        LocalSettings localSettings = LocalSettings.getLocalSettings(this);
        IgnitionAlarm ignitionAlarmByIdDevice = localSettings.getIgnitionAlarmByIdDevice(Integer.parseInt(idDevice));

        NotificationType notificationType = getNotificationType(message);
        // True for "Desativada" messages; chooseOptionNotification toggles recebeuNotificacao by it.
        desativou = message.contains("Desativada");

        // Devices without an ignition alarm, and days whose entry is inactive, always notify; an
        // active day notifies only inside its hour range.
        if (ignitionAlarmByIdDevice == null) {
            showNotification(notificationType, title, message, idDevice, st);
        } else {
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and daysAlarms holds Sunday to
            // Saturday at 0 to 6, so one is taken off.
            int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
            // daysAlarms needs an entry at every index from 0 to 6.
            if ((ignitionAlarmByIdDevice.daysAlarms.get(dayOfWeek).isActive)) {
                Calendar calendar = Calendar.getInstance();
                // Not zero-padded, so 9:05 becomes "9:5", which SimpleDateFormat still parses with
                // HH:mm because field widths are ignored when parsing separated fields.
                String now = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
                // Both comparisons are strict, so the range excludes its ends: with 08:00 to
                // 18:00, 12:30 is inside while 08:00 and 18:00 are not.
                boolean insideRange = checkTime(ignitionAlarmByIdDevice.daysAlarms.get(dayOfWeek).startHour, now) &&
                        checkTime(now, ignitionAlarmByIdDevice.daysAlarms.get(dayOfWeek).endHour);

                if (insideRange) {
                    showNotification(notificationType, title, message, idDevice, st);
                }
            } else {
                showNotification(notificationType, title, message, idDevice, st);
            }
        }
    }

    /**
     * NONE has no case, so a message with no known keyword produces neither a notification nor a
     * history entry; st is read further only by CHAT.
     */
    public void showNotification(NotificationType notificationType, String title, String message, String idDevice, StringTokenizer st) {
        switch (notificationType) {
            case ON:
                onNotification(title, message, idDevice);
                break;
            case OFF:
                offNotification(title, message, idDevice);
                break;
            case OUTDATE:
                outDateNotification(title, message, idDevice);
                break;
            case FENCE:
                fenceNotification(title, message, idDevice);
                break;
            case SPEED:
                speedNotification(title, message, idDevice);
                break;
            case CHAT:
                chatNotification(title, message, idDevice, st);
                break;
            case ALARM:
                alarmNotification(title, message, idDevice);
                break;
        }
    }

    /**
     * ON and OFF differ only in sound resource: each sets the uri field, fills contentView and the
     * history, then leaves building and posting to chooseOptionNotification.
     */
    private void onNotification(String title, String message, String idDevice) {
        createRemoteView(title, message);
        addMessageToList(title, message, "");

        // Stored in the field because chooseOptionNotification sets this sound on the builder.
        uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.on);
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8 (API 26); below that the builder's own sound, lights
        // and vibration apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            channel = new NotificationChannel(CHANNEL_ID, "QRV Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(uri, audioAttributes);
            mNotificationManager.createNotificationChannel(channel);
        }

        chooseOptionNotification(idDevice);
    }

    private void offNotification(String title, String message, String idDevice) {
        createRemoteView(title, message);
        addMessageToList(title, message, "");

        uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.off);
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            channel = new NotificationChannel(CHANNEL_ID, "QRV Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(uri, audioAttributes);
            mNotificationManager.createNotificationChannel(channel);
        }

        chooseOptionNotification(idDevice);
    }

    /**
     * Marks the app as out of date in preferences and posts a notification that opens
     * Desatualizado; it adds nothing to the history.
     */
    private void outDateNotification(String title, String message, String idDevice) {
        createRemoteView(title, message);

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel = new NotificationChannel("Channel1", "QRV Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, audioAttributes);
            mNotificationManager.createNotificationChannel(channel);
        }

        editor = settings.edit();
        editor.putBoolean("desatualizado", true);
        editor.commit();

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("Channel1", "QRV Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }

        // FLAG_ONE_SHOT lets the intent fire once; FLAG_UPDATE_CURRENT refreshes the extras of an
        // existing one with request code 0.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Desatualizado.class), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // The later setContentText replaces message, so the collapsed text is always the fixed
        // expiry sentence, with the BigTextStyle text when expanded.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle(title)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText("Sua versão expirou!"))
                        .setLights(Color.GREEN, 100, 3000)
                        .setVibrate(new long[]{250, 250, 250})
                        .setAutoCancel(true)
                        .setContentText("Aplicativo com versão expirada. Favor atualizar.");

        Random r = new Random();

        mBuilder.setContentIntent(contentIntent);

        mBuilder.setChannelId("Channel1");
        mNotificationManager.notify(r.nextInt(20), mBuilder.build());
    }

    /**
     * Posts directly rather than through chooseOptionNotification, so tipoNotificacao and the
     * desativou rules are not consulted, only recebeNotificacao.
     */
    private void fenceNotification(String title, String message, String idDevice) {
        createRemoteView(title, message);
        addMessageToList(title, message, "");

        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.cerca);

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            channel = new NotificationChannel(CHANNEL_ID, "QRV Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(uri, audioAttributes);
            mNotificationManager.createNotificationChannel(channel);
        }

        Intent i = new Intent(this, PrincipalActivity.class);
        i.putExtra("idDeviceNotification", "" + idDevice);

        // The request code is the device's id, so each device gets its own PendingIntent. With
        // flags 0, an existing PendingIntent for the same code keeps its original extras, which
        // then name the same device.
        PendingIntent contentIntent = PendingIntent.getActivity(this, Integer.parseInt(idDevice), i,0);

        settings = getSharedPreferences(PREFERENCIAS, MODE_PRIVATE);
        Boolean notificacaoAtiva = settings.getBoolean("recebeNotificacao", true);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setContent(contentView)
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .setSound(uri)
                        .setLights(Color.RED, 100, 3000)
                        .setVibrate(pattern)
                        .setAutoCancel(true)
                        .setContentText(message)
        ;

        mBuilder.setContentIntent(contentIntent);
        if(notificacaoAtiva)
        {
            mBuilder.setChannelId(CHANNEL_ID);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                channel.setSound(uri, audioAttributes);
            mNotificationManager.notify(rand.nextInt(20), mBuilder.build());
        }

        // Written whether or not the notification was posted, so the next ON message in
        // chooseOptionNotification takes the branch that stores false.
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("recebeuNotificacao", true);
        editor.commit();
    }

    /**
     * Same flow as fenceNotification, but without BigTextStyle or content text, so the message
     * appears only in the custom view.
     */
    private void speedNotification(String title, String message, String idDevice) {
        createRemoteView(title, message);
        addMessageToList(title, message, "");

        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.speed);

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            channel = new NotificationChannel(CHANNEL_ID, "QRV Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(uri, audioAttributes);
            mNotificationManager.createNotificationChannel(channel);
        }

        Intent i = new Intent(this, PrincipalActivity.class);
        i.putExtra("idDeviceNotification", "" + idDevice);

        PendingIntent contentIntent = PendingIntent.getActivity(this, Integer.parseInt(idDevice), i,0);

        settings = getSharedPreferences(PREFERENCIAS, MODE_PRIVATE);
        Boolean notificacaoAtiva = settings.getBoolean("recebeNotificacao", true);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setContent(contentView)
                        .setSound(uri)
                        .setLights(Color.RED, 100, 3000)
                        .setVibrate(pattern)
                        .setAutoCancel(true)
        ;

        mBuilder.setContentIntent(contentIntent);
        if(notificacaoAtiva)
        {
            mBuilder.setChannelId(CHANNEL_ID);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                channel.setSound(uri, audioAttributes);
            mNotificationManager.notify(rand.nextInt(20), mBuilder.build());
        }
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("recebeuNotificacao", true);
        editor.commit();
    }

    /**
     * Chat messages are not added to the history, yet tempId reads listaNotificacoes, which stays
     * empty until addMessageToList loads it. If ChatActivity is already on top of a task, nothing is
     * opened or posted.
     */
    private void chatNotification(String title, String message, String idDevice, StringTokenizer st) {
        createRemoteView(title, message);

        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.chat);

        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();


            channel = new NotificationChannel(CHANNEL_ID, "QRV Notification Channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(uri, audioAttributes);
            mNotificationManager.createNotificationChannel(channel);
        }


        Intent i = new Intent(this, PrincipalActivity.class);
        i.putExtra("idDeviceNotification", "" + idDevice);
        int tempId = listaNotificacoes.notificacoes.size() + 1;

        // Opens the chat only when it is not already in the foreground
        if(isChatRunning()==false)
        {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("respondeu", false);
            editor.commit();

            // The fourth token is read only here; when the chat is already on top it stays unread.
            int idUsuario = Integer.parseInt(st.nextToken());

            Intent intentChat = new Intent(this, ChatActivity.class);
            intentChat.putExtra("idUsuario", idUsuario);

            // A service is not an activity, and starting an activity from a non-activity context
            // without FLAG_ACTIVITY_NEW_TASK throws AndroidRuntimeException.
            intentChat.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent contentIntent = PendingIntent.getActivity(this, tempId, intentChat, 0);
            // The chat opens at once, and tapping the notification posted below opens the same
            // screen again.
            startActivity(intentChat);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(getNotificationIcon())
                            .setContent(contentView)
                            .setSound(uri)
                            .setLights(Color.GREEN, 100, 3000)
                            .setVibrate(pattern)
                            .setAutoCancel(true);

            mBuilder.setContentIntent(contentIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                channel.setSound(uri, audioAttributes);

            mBuilder.setChannelId(CHANNEL_ID);
            // Unlike the fence and speed handlers, recebeNotificacao is not checked, so a chat
            // notification posts whenever the chat is not on top.
            mNotificationManager.notify(rand.nextInt(20), mBuilder.build());
        }
    }

    private void alarmNotification(String title, String message, String idDevice) {
        Log.e(TAG, "alarmNotification: ");
    }

    /**
     * API 21 and above get qrv_dark1, older versions ic_launcher.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.qrv_dark1 : R.drawable.ic_launcher;
    }

    /**
     * Checks the top activity of every returned task against the fully qualified class name,
     * ignoring case, and returns true if any matches; from API 21, getRunningTasks returns only
     * this app's own tasks.
     */
    public boolean isChatRunning() {
        boolean chatRunning = false;

        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(Integer.MAX_VALUE);

        for (int i = 0; i < runningTaskInfo.size(); ++i) {
            String topActivity = runningTaskInfo.get(i).topActivity.getClassName();
            if (topActivity.equalsIgnoreCase("com.selberia.qrv.ChatActivity")) {
                chatRunning = true;
            }
        }
        return chatRunning;
    }

    enum NotificationType {
        OUTDATE, ON, OFF, FENCE, SPEED, CHAT, NONE, ALARM
    }

    /**
     * Keywords are checked in order and the first match wins, so a message with both "Cerca" and
     * "Limite" is FENCE; matching is case-sensitive, so "Desativada" does not contain "Ativada"
     * and reaches OFF.
     */
    private NotificationType getNotificationType(String message) {
        if (message.contains("Ativada")) {
            return NotificationType.ON;
        } else if (message.contains("Desativada")) {
            return NotificationType.OFF;
        } else if (message.contains("Expirada")) {
            return NotificationType.OUTDATE;
        } else if (message.contains("Cerca")) {
            return NotificationType.FENCE;
        } else if (message.contains("Limite")) {
            return NotificationType.SPEED;
        } else if (message.contains("Chat")) {
            return NotificationType.CHAT;
        } else if (message.contains("Veículo movimentado")) {
            return NotificationType.ALARM;
        }
        return NotificationType.NONE;
    }

    /**
     * The title becomes title + " Rastreamento", plus " - " and the stored login when
     * registration_user parses: "Carro" with login "user1" gives "Carro Rastreamento - user1". An
     * empty preference makes Gson return null and a malformed one is caught, both leaving the
     * login out.
     */
    private void createRemoteView(String title, String message) {
        String tempTitle = title + " " + "Rastreamento";

        // Also refreshes the settings field that later handlers read.
        settings = getSharedPreferences(PREFERENCIAS, MODE_PRIVATE);

        String userName = "";
        Gson gson = new Gson();

        try {
            User user = gson.fromJson(settings.getString("registration_user", ""), User.class);

            if (user != null) {
                userName = user.login;
                tempTitle += " - " + userName;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Every call replaces contentView, so each notification built afterwards shows the latest
        // title and message.
        contentView = new RemoteViews(getPackageName(), R.layout.custom_notification);
        contentView.setTextViewText(R.id.txtTitulo, tempTitle);
        contentView.setTextViewText(R.id.txtVeiculo, "");
        contentView.setTextViewText(R.id.txtMensagem, message);
    }

    /**
     * Loads the stored JSON history, appends the entry and writes it back, capping the list at 20
     * entries.
     */
    private void addMessageToList(String title, String message, String time) {
        Notificacao notificacao = new Notificacao(title, message, time);
        String listaNotificacoesString = settings.getString("notificacoes", "");

        if (listaNotificacoesString.equals("")) {
            listaNotificacoes = new ListaNotificacoes();
            listaNotificacoes.notificacoes.add(notificacao);
        } else {
            //Adiciona notificacao em lista
            listaNotificacoes = gson.fromJson(listaNotificacoesString, ListaNotificacoes.class);

            // Size after adding; below 20 the entry is simply appended, so 18 stored gives 19.
            int tamanhoLista = listaNotificacoes.notificacoes.size() + 1;

            if (tamanhoLista < 20) {
                listaNotificacoes.notificacoes.add(notificacao);
            } else {
                // Keeps the last 19 entries in their original order, then appends the new one
                ArrayList<Notificacao> temp = new ArrayList<Notificacao>();

                // With 19 or more stored this walks back from the end: 19 stored keeps all 19 and
                // the new one makes 20, while 25 stored drops the oldest 6.
                for (int i = listaNotificacoes.notificacoes.size(); i > (listaNotificacoes.notificacoes.size() - 19); i--) {
                    temp.add(listaNotificacoes.notificacoes.get(i - 1));
                }
                Collections.reverse(temp);
                temp.add(notificacao);
                listaNotificacoes.notificacoes = temp;
            }
        }
        String stringNotificacoes = gson.toJson(listaNotificacoes);
        editor = settings.edit();
        editor.putString("notificacoes", stringNotificacoes);
        editor.commit();
    }

    /**
     * Builds and posts the ON or OFF notification from fields set earlier (uri, contentView,
     * desativou, mNotificationManager and the preference flags), so it must run after
     * createRemoteView and the caller's uri assignment; tapping opens PrincipalActivity with the
     * device id as extra.
     */
    private void chooseOptionNotification(String idDevice) {
        Intent i = new Intent(this, PrincipalActivity.class);
        i.putExtra("idDeviceNotification", "" + idDevice);

        PendingIntent contentIntent = PendingIntent.getActivity(this, Integer.parseInt(idDevice), i,0);

        // Values 1, 2 and 3 build the same notification and apply the same recebeuNotificacao
        // rules; any other value stores true after every message, and a missing preference means
        // 1.
        int tipoNotificacao = settings.getInt("tipoNotificacao", 1);

        if (tipoNotificacao == 1) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(getNotificationIcon())
                            .setContent(contentView)
                            .setLights(corNotificacao, 100, 3000)
                            .setAutoCancel(true);

            if (somLigado)
                mBuilder.setSound(uri);

            if (vibrarLigado)
                mBuilder.setVibrate(pattern);

            mBuilder.setContentIntent(contentIntent);

            // Posting depends only on isNotificationAlive. desativou and recebeuNotificacao decide
            // whether recebeuNotificacao is set to true, set to false or left unchanged.
            if (desativou && !recebeuNotificacao) {
                // Trace: with the flag stored true, an "Ativada" message takes the next branch and
                // stores false; a following "Desativada" sees false and lands here, storing true;
                // two ON messages in a row leave false unchanged.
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
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(getNotificationIcon())
                            .setContent(contentView)
                            .setLights(corNotificacao, 100, 3000)
                            .setAutoCancel(true);
            if (somLigado)
                mBuilder.setSound(uri);

            if (vibrarLigado)
                mBuilder.setVibrate(pattern);

            mBuilder.setContentIntent(contentIntent);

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
            // Same as types 1 and 2; setting the content intent before sound and vibration does
            // not change the result.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(getNotificationIcon())
                            .setContent(contentView)
                            .setLights(corNotificacao, 100, 3000)
                            .setAutoCancel(true);

            mBuilder.setContentIntent(contentIntent);

            if (somLigado)
                mBuilder.setSound(uri);

            if (vibrarLigado)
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
            // Unknown types post under the same isNotificationAlive rule but always store
            // recebeuNotificacao as true.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(getNotificationIcon())
                            .setContent(contentView)
                            .setLights(corNotificacao, 100, 3000)
                            .setAutoCancel(true);

            mBuilder.setContentIntent(contentIntent);

            if (somLigado)
                mBuilder.setSound(uri);

            if (vibrarLigado)
                mBuilder.setVibrate(pattern);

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
     * Returns true only when startTime is strictly earlier than endTime as HH:mm times on the same
     * day; a string that fails to parse gives false, which suppresses the notification.
     */
    private boolean checkTime(String startTime, String endTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        try {
            if (sdf.parse(startTime).before(sdf.parse(endTime))) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }
}
