/*
 * Shows the chat for the user id passed in the intent extras: it loads the whole history once,
 * then polls for new messages while the screen is in the foreground. CarregarChat fills the shared
 * list mensagens, redraws it and dismisses the progress dialog. RefreshChat is started every delay
 * milliseconds by a runnable on h that onResume posts and onPause removes; it asks only for
 * messages newer than the last entry's date and redraws the whole list. EnviarMensagem sends the
 * typed text and, on success, appends a local outgoing entry stamped with the device clock. The
 * "respondeu" preference, set true on each non-empty send, decides whether back and up navigation
 * are allowed.
 */
package com.selberia.qrv;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends AppCompatActivity {

    /**
     * Name of the preferences file; Configuracoes opens the same name, so both screens read and
     * write one store.
     */
    public static final String PREFERENCIAS = "QRV-6";
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    Servidor servidor = new Servidor();
    int idUsuario;
    /**
     * Non-cancelable dialog shown in onCreate; only CarregarChat's onPostExecute dismisses it, on
     * success or failure.
     */
    ProgressDialog loading;
    // Refresh and send add to it in the background while the screen reads it
    List<Mensagem> mensagens = Collections.synchronizedList(new ArrayList<Mensagem>());
    /**
     * Rebuilt from scratch from mensagens on every load or refresh, so its child count equals the
     * list size after each redraw.
     */
    LinearLayout listaMensagens;
    /**
     * Static handle set in onCreate; the tasks use it to post to the UI thread and as the
     * MediaPlayer context.
     */
    static ChatActivity tempThis;
    /**
     * Created as the activity is constructed, so it posts to the main thread's looper.
     */
    Handler h = new Handler();
    int delay = 1000;
    /**
     * Loaded in onCreate, but navigation checks read the preference directly rather than this
     * field.
     */
    boolean respondeu = true;
    /**
     * Holds whichever runnable is currently posted, so onPause can remove it.
     */
    Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#116aa5")));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Conversa com a QRV");

        Bundle params = getIntent().getExtras();
        // getInt gives 0 if the extras lack "idUsuario"; that 0 would then be sent to the server
        // as the user id.
        idUsuario = params.getInt("idUsuario");

        loading = new ProgressDialog(ChatActivity.this);
        loading.setMessage("Carregando...");
        loading.setCancelable(false);
        // Stays up, blocking input, until the first load reports back.
        loading.show();
        tempThis = this;

        settings = getSharedPreferences(PREFERENCIAS, MODE_PRIVATE);
        editor = settings.edit();

        listaMensagens = (LinearLayout) findViewById(R.id.listaMensagens);

        respondeu = settings.getBoolean("respondeu", true);

        // The initial full load; onResume's polling starts in parallel, so the first refresh can
        // run before this task has filled the list.
        new CarregarChat().execute(params.getInt("idUsuario") + "");

        ImageView botaoEnviar = (ImageView)findViewById(R.id.botaoEnviar);
        // Dims the button to half opacity while pressed and restores it on release or cancel;
        // returning false leaves the touch unconsumed so other handling of it still runs.
        OnTouchListener touchListener = new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:{
                        v.setAlpha(.5f);
                        break;
                    }
                    case MotionEvent.ACTION_UP:{
                        v.setAlpha(1);
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        v.setAlpha(1);
                        break;
                    }
                }
                return false;
            }
        };
        botaoEnviar.setOnTouchListener(touchListener);
    }

    @Override
    protected void onResume() {
        // Polls the server for new messages every "delay" milliseconds
        runnable = new Runnable() {
            public void run() {
                new RefreshChat().execute(idUsuario+"");
                // Keeps the field pointing at the runnable that is about to be reposted, so
                // removeCallbacks in onPause finds the pending post.
                runnable = this;
                h.postDelayed(runnable, delay);
            }
        };
        // The first refresh runs only after one full delay, not right away.
        h.postDelayed(runnable, delay);

        super.onResume();
    }

    protected void onPause() {
        // Stops future polls only; a RefreshChat already executing still finishes and redraws.
        h.removeCallbacks(runnable);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Read from preferences each time, so a send (which commits true) unblocks navigation at
        // once.
        if(settings.getBoolean("respondeu", true)) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, "Voc\u00ea precisa responder a mensagem para poder utlizar o aplicativo!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        if (id == android.R.id.home) {
            // Same gate as onBackPressed; the event is reported as handled even when navigation is
            // refused.
            if(settings.getBoolean("respondeu", true)) {
                this.onBackPressed();
                return true;
            } else {
                Toast.makeText(this, "Voc\u00ea precisa responder a mensagem para poder utlizar o aplicativo!", Toast.LENGTH_LONG).show();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void enviarMensagem(View view) {
        EditText txtMsg = (EditText) findViewById(R.id.txtMensagemChat);
        String mensagem = txtMsg.getText().toString();
        // Empty text is ignored; nothing is sent and "respondeu" is left unchanged.
        if(!mensagem.equals("")) {
            txtMsg.setText("");
            settings.edit();
            SharedPreferences.Editor editor = settings.edit();
            // Marked answered before the server replies, so a failed send still unblocks
            // navigation.
            editor.putBoolean("respondeu", true);
            editor.commit();
            new EnviarMensagem().execute(idUsuario+"", mensagem);
        }
    }

    /**
     * Returns the MD5 digest of the string's default-charset bytes as hex text, appending each
     * byte's unsigned value; returns an empty string if MD5 is unavailable.
     */
    public String md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Takes the user id and the message text as its two string parameters and returns whether the
     * server reported status true.
     */
    private class EnviarMensagem extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            List<NameValuePair> urlParametros = new ArrayList<NameValuePair>(2);
            urlParametros.add(new BasicNameValuePair("idUsuario", params[0]));
            urlParametros.add(new BasicNameValuePair("mensagem", params[1]));
            // Adds a token derived from a fixed prefix plus the user id; the other two requests do
            // not send it.
            urlParametros.add(new BasicNameValuePair("mobile", md5("qrvchat" + idUsuario)));
            JSONParser jsonParser = new JSONParser();
            JSONObject json = jsonParser.getJSONFromUrl(servidor.retornaAdminURL() + "chat/enviar", urlParametros);
            try {
                // A null reply or a missing "status" key throws here and is caught below, leaving
                // the result false.
                if(json.getBoolean("status")) {
                    result = true;
                    // Uses the same date format as the server's "data" values, because RefreshChat
                    // sends the newest entry's date as lastSync.
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String formattedDate = df.format(c.getTime());
                    // false marks the entry outgoing, so the redraw inflates the right-side layout
                    // for it.
                    Mensagem msg = new Mensagem(params[1], false, formattedDate);
                    // Added from the worker thread; it is not drawn here but appears on the next
                    // refresh redraw.
                    mensagens.add(msg);
                    result = true;
                }
            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
            return result;
        }

        protected void onPostExecute(Boolean result) {
            if(!result) {
                // Back is allowed here because enviarMensagem already committed "respondeu" as
                // true.
                Toast.makeText(ChatActivity.this, "Ocorreu um erro ao tentar carregar o chat!", Toast.LENGTH_LONG).show();
                onBackPressed();
            }
        }
    }

    private class RefreshChat extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            List<NameValuePair> urlParametros = new ArrayList<NameValuePair>(2);
            urlParametros.add(new BasicNameValuePair("idUsuario", params[0]));
            String lastSync;
            // Uses the newest entry's date, or a fixed early default when the list is empty; after
            // a send that newest entry carries the device-clock stamp.
            if(mensagens.size() > 0) {
                lastSync = mensagens.get(mensagens.size()-1).data;
            } else {
                lastSync = "2000-01-01 00:00:00";
            }
            urlParametros.add(new BasicNameValuePair("lastSync", lastSync));
            // Saves the value just sent under "lastSync"; this activity never reads it back.
            editor = settings.edit();
            editor.putString("lastSync", lastSync);
            editor.commit();
            JSONParser jsonParser = new JSONParser();
            JSONObject json = jsonParser.getJSONFromUrl(servidor.retornaAdminURL() + "chat/refresh", urlParametros);
            try {
                if(json.getBoolean("status")) {
                    result = true;
                    JSONArray jsonMensagens = json.getJSONArray("mensagens");
                    for (int x = 0; x < jsonMensagens.length(); x++) {
                        JSONObject jsonMensagem = jsonMensagens.getJSONObject(x);
                        String mensagem = jsonMensagem.getString("mensagem");
                        boolean tipo;
                        // tipo 1 becomes an incoming (left-side) message; any other value is
                        // treated as outgoing.
                        if(jsonMensagem.getInt("tipo") == 1) {
                            tipo = true;
                        } else {
                            tipo = false;
                        }
                        String data = jsonMensagem.getString("data");
                        Mensagem msg = new Mensagem(mensagem, tipo, data);
                        // New messages are appended after the existing ones, so list order is
                        // arrival order.
                        mensagens.add(msg);
                    }
                    result = true;
                }
            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
            return result;
        }

        protected void onPostExecute(Boolean result) {
            if(result) {
                // onPostExecute already runs on the UI thread, so runOnUiThread runs this block at
                // once.
                tempThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
                        // Counts rows before the rebuild; for example, with 5 rows shown and 2
                        // messages added (by this refresh or a local send), 7 > 5 triggers the
                        // sound.
                        int mostradas = listaMensagens.getChildCount();
                        listaMensagens.removeAllViews();
                        for(int i = 0; i < mensagens.size(); i++) {
                            View view;
                            if(mensagens.get(i).in) {
                                view = getLayoutInflater().inflate(R.layout.item_chat_esquerda, listaMensagens, false);
                            } else {
                                view = getLayoutInflater().inflate(R.layout.item_chat_direita, listaMensagens, false);
                            }
                            TextView txtMensagem = (TextView) view.findViewById(R.id.txtMensagemChat);
                            txtMensagem.setText(mensagens.get(i).mensagem);
                            TextView txtData = (TextView) view.findViewById(R.id.txtData);
                            txtData.setText(mensagens.get(i).data);
                            // Each row's view id is its index in mensagens.
                            view.setId(i);
                            listaMensagens.addView(view);
                        }
                        // The sound plays only when the refresh shows a message not shown before
                        if (listaMensagens.getChildCount() > mostradas) {
                            MediaPlayer mp = MediaPlayer.create(tempThis, R.raw.send);
                            // Each player releases itself when playback ends, so repeated
                            // refreshes do not keep players open.
                            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                public void onCompletion(MediaPlayer player) {
                                    player.release();
                                }
                            });
                            mp.start();
                        }
                        // Posted so the scroll runs after the new rows are laid out; scrolling at
                        // once would stop short of the last row.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Fetches the full history with only the user id; parsing is the same as RefreshChat's, and
     * entries are appended to whatever is already in the list.
     */
    private class CarregarChat extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            List<NameValuePair> urlParametros = new ArrayList<NameValuePair>(2);
            urlParametros.add(new BasicNameValuePair("idUsuario", params[0]));
            JSONParser jsonParser = new JSONParser();
            JSONObject json = jsonParser.getJSONFromUrl(servidor.retornaAdminURL() + "chat/carregar", urlParametros);
            try {
                if(json.getBoolean("status")) {
                    result = true;
                    JSONArray jsonMensagens = json.getJSONArray("mensagens");
                    for (int x = 0; x < jsonMensagens.length(); x++) {
                        JSONObject jsonMensagem = jsonMensagens.getJSONObject(x);
                        String mensagem = jsonMensagem.getString("mensagem");
                        boolean tipo;
                        if(jsonMensagem.getInt("tipo") == 1) {
                            tipo = true;
                        } else {
                            tipo = false;
                        }
                        String data = jsonMensagem.getString("data");
                        Mensagem msg = new Mensagem(mensagem, tipo, data);
                        mensagens.add(msg);
                    }
                    result = true;
                }
            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
            return result;
        }

        protected void onPostExecute(Boolean result) {
            if(result) {
                // Draws every message with the same layout choice as a refresh, but plays no
                // sound.
                tempThis.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
                        listaMensagens.removeAllViews();
                        for(int i = 0; i < mensagens.size(); i++) {
                            View view;
                            if(mensagens.get(i).in) {
                                view = getLayoutInflater().inflate(R.layout.item_chat_esquerda, listaMensagens, false);
                            } else {
                                view = getLayoutInflater().inflate(R.layout.item_chat_direita, listaMensagens, false);
                            }
                            TextView txtMensagem = (TextView) view.findViewById(R.id.txtMensagemChat);
                            txtMensagem.setText(mensagens.get(i).mensagem);
                            TextView txtData = (TextView) view.findViewById(R.id.txtData);
                            txtData.setText(mensagens.get(i).data);
                            view.setId(i);
                            listaMensagens.addView(view);
                        }
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                        loading.dismiss();
                    }
                });
            } else {
                loading.dismiss();
                Toast.makeText(ChatActivity.this, "Ocorreu um erro ao tentar carregar o chat!", Toast.LENGTH_LONG).show();
                // If "respondeu" is false, this call shows the must-answer toast instead of
                // leaving the screen.
                onBackPressed();
            }
        }
    }
}
