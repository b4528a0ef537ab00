/*
 * Login screen that first probes a fixed server for an HTTP 200 and only then decides what to
 * show. On failure it opens PanicActivity; on success continueLoading either logs in automatically
 * with credentials saved in shared preferences or shows the login form. Each login first fetches a
 * Firebase instance token, then VerificaLogin posts credentials, token, app version and device
 * details to the webservice on a background thread. A successful login opens PrincipalActivity
 * with the user serialized by Gson, while a failed automatic login clears preferences and restarts
 * this screen. CriaPushNotification is the fallback used when no token could be obtained.
 */
package com.selberia.qrv.screens.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.selberia.qrv.JSONParser;
import com.selberia.qrv.R;
import com.selberia.qrv.Servidor;
import com.selberia.qrv.User;
import com.selberia.qrv.device.DeviceInfo;
import com.selberia.qrv.screens.map.PrincipalActivity;
import com.selberia.qrv.screens.panic.PanicActivity;
import com.selberia.qrv.util.ActivityUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements MainContract.View {

    private static final String TAG = "MainActivity";
    /**
     * Name of the private preferences file holding the saved-login flag, the credentials and the
     * push token values.
     */
    public static final String PREFERENCIAS = "QRV-6";
    /**
     * Key under which CriaPushNotification stores the Firebase token.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code passed to the Play Services error dialog in checkPlayServices.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    Gson gson = new Gson();
    Servidor servidor = new Servidor();
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    GoogleCloudMessaging gcm;
    AtomicInteger msgId = new AtomicInteger();
    /**
     * regid holds the latest Firebase token; the token listeners write it and it is passed on to
     * VerificaLogin.
     */
    String regid, SENDER_ID = "YOUR_SENDER_ID";
    Context context;
    /**
     * Created by verificaLogin and dismissed at the end of VerificaLogin.onPostExecute; it stays
     * null on the automatic-login path.
     */
    AlertDialog loading;

    /**
     * Blocks the screen while VerificaConexao runs; its onPostExecute dismisses it whatever the
     * result.
     */
    AlertDialog remoteConfigLoading;
    /**
     * Set in continueLoading; it chooses automatic login or the form, and later whether
     * VerificaLogin saves credentials or clears preferences. It is null until continueLoading
     * runs, so VerificaLogin must only start after that.
     */
    Boolean loginSalvo;

    /**
     * Set in continueLoading and used as the Context for getAppVersion and the failure Toast
     * inside callbacks and inner tasks.
     */
    MainActivity tempThis;

    /**
     * These views are bound by ButterKnife only in the login-form branch, so they stay null when
     * the saved-login path runs.
     */
    @BindView(R.id.btnEntrar)
    Button btnEntrar;
    @BindView(R.id.locationLottie)
    LottieAnimationView locationLottie;
    @BindView(R.id.loadingLottie)
    LottieAnimationView loadingLottie;
    /**
     * Looked up only in the form branch; verificaLogin reads their text when the token task
     * completes.
     */
    TextView txtLogin, txtSenha;
    MainContract.Presenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A placeholder layout is shown until the connectivity probe decides which real layout to
        // use.
        setContentView(R.layout.black);
        presenter = new MainPresenter();
        remoteConfigLoading = ActivityUtils.createLoading(this);
        // The dialog is not cancelable, so the user cannot get past the probe before it answers.
        remoteConfigLoading.setCancelable(false);
        remoteConfigLoading.show();
        // continueLoading is reached only from VerificaConexao.onPostExecute after the probe
        // succeeds.
        new VerificaConexao().execute();
    }

    private void continueLoading() {
        // context must be set here because verificaLogin passes it to hasActiveInternetConnection.
        context = MainActivity.this;
        tempThis = this;

        //Pegar preferencias salvas-----------------------------------------------------------------
        settings = getSharedPreferences(PREFERENCIAS, MODE_PRIVATE);
        loginSalvo = settings.getBoolean("loginSalvo", false);
        //------------------------------------------------------------------------------------------

        editor = settings.edit();
        // A saved login skips the form and logs in straight away with the stored login and senha.
        if (loginSalvo) {
            // With no connected network the error layout is shown and no login is attempted.
            if (!hasActiveInternetConnection(context)) {
                Toast.makeText(MainActivity.this, "Sem conexão com a Internet!",
                               Toast.LENGTH_LONG).show();
                setContentView(R.layout.sem_conexao);
            } else {
                //Main View--------------------------------------------------------------------------
                setContentView(R.layout.loading);
                //-----------------------------------------------------------------------------------

                //Pegar preferencias salvas----------------------------------------------------------
                String login = settings.getString("login", "");
                String senha = settings.getString("senha", "");
                //-----------------------------------------------------------------------------------

                //Pegar Registration ID -------------------------------------------------------------
                FirebaseInstanceId.getInstance()
                                  .getInstanceId()
                                  .addOnCompleteListener(task -> {
                                      // If the token task fails, CriaPushNotification retries the
                                      // token fetch and still runs the login.
                                      if (!task.isSuccessful()) {
                                          Log.w(TAG, "getInstanceId failed", task.getException());
                                          new CriaPushNotification().execute(login, senha);
                                          return;
                                      }
                                      regid = task.getResult()
                                                  .getToken();
                                      // An empty token takes the same fallback; otherwise the
                                      // token and the versionCode, as a string, go to
                                      // VerificaLogin.
                                      if (!"".equals(regid)) {
                                          new VerificaLogin().execute(login, senha, regid,
                                                                      "" + getAppVersion(tempThis));
                                      } else {
                                          new CriaPushNotification().execute(login, senha);
                                      }
                                  });
            }
        } else {
            //Main View--------------------------------------------------------------------------------
            setContentView(R.layout.activity_main);
            // The bind must follow setContentView(activity_main) so the annotated views exist in
            // the hierarchy.
            ButterKnife.bind(this);
            //-----------------------------------------------------------------------------------------

            //Instanciar elementos----------------------------------------------------------------------
            txtLogin = (TextView) findViewById(R.id.txtLogin);
            txtSenha = (TextView) findViewById(R.id.txtPassword);
            //------------------------------------------------------------------------------------------
            btnEntrar.setOnClickListener(view -> {
                verificaLogin(view);
            });

            //Setup loading view -----------------------------------------------------------------------
            locationLottie = findViewById(R.id.locationLottie);
            // Both animations repeat forever; the loading one is faded to alpha 0 over 1 ms so it
            // keeps running but stays invisible.
            presenter.setupAnimation(locationLottie, "bouncy_mapmaker.json", LottieDrawable.INFINITE);
            presenter.setupAnimation(loadingLottie, "preloader.json", LottieDrawable.INFINITE);
            loadingLottie.animate()
                         .alpha(0f)
                         .setDuration(1)
                         .start();
            //------------------------------------------------------------------------------------------


        }
        setTitle("QRV Rastreamento");

        // A "sair" extra ends the whole process, giving callers a way to exit the app through this
        // screen.
        if (getIntent().getBooleanExtra("sair", false)) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        // The relaxed thread policy stops StrictMode from flagging disk or network work on the
        // main thread above Gingerbread.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
                                                                                  .build();
            StrictMode.setThreadPolicy(policy);
        }
    }

    /**
     * Returns true as soon as any network from getAllNetworkInfo reports CONNECTED, and false when
     * the service or the array is null. It checks only local link state, not whether a server can
     * be reached.
     */
    public boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] netInfos = connectivityManager.getAllNetworkInfo();
            if (netInfos != null) {
                for (NetworkInfo netInfo : netInfos) {
                    if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Delegates entirely to isNetworkAvailable.
     */
    public boolean hasActiveInternetConnection(Context ctx) {
        if (isNetworkAvailable(ctx)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Click handler for the form. It shows the loading dialog, fetches the token and then runs the
     * same token-or-fallback branching as the saved-login path, using the text fields' current
     * values.
     */
    public void verificaLogin(View view) {
        if (!hasActiveInternetConnection(context)) {
            Toast.makeText(MainActivity.this, "Sem conexão com a Internet!", Toast.LENGTH_LONG)
                 .show();
        } else {
            loading = ActivityUtils.createLoading(this);
            loading.setCancelable(false);
            loading.show();
            FirebaseInstanceId.getInstance()
                              .getInstanceId()
                              .addOnCompleteListener(task -> {
                                  if (!task.isSuccessful()) {
                                      Log.w(TAG, "getInstanceId failed", task.getException());
                                      new CriaPushNotification().execute(txtLogin.getText()
                                                                                 .toString(), txtSenha.getText()
                                                                                                      .toString());
                                      return;
                                  }
                                  regid = task.getResult()
                                              .getToken();
                                  if (!"".equals(regid)) {
                                      new VerificaLogin().execute(txtLogin.getText()
                                                                          .toString(), txtSenha.getText()
                                                                                               .toString(), regid, "" + getAppVersion(tempThis));
                                  } else {
                                      new CriaPushNotification().execute(txtLogin.getText()
                                                                                 .toString(), txtSenha.getText()
                                                                                                      .toString());
                                  }
                              });
        }
    }

    @Override
    public void setPresenter(MainContract.Presenter presenter) {
        this.presenter = presenter;
    }


    /**
     * Arguments are positional: login, senha, registration token, app version. doInBackground
     * calls the webservice and onPostExecute navigates on the main thread.
     */
    private class VerificaLogin extends AsyncTask<String, Integer, Boolean> {

        String login, senha, regId, versao;
        User user;

        protected Boolean doInBackground(String... posicao) {

            login = posicao[0];
            senha = posicao[1];
            regId = posicao[2];
            versao = posicao[3];
            Boolean resul = false;
            // The capacity of 2 is only an initial size; the list grows to hold all eight
            // parameters.
            List<NameValuePair> params = new ArrayList<NameValuePair>(2);
            params.add(new BasicNameValuePair("login", login));
            params.add(new BasicNameValuePair("senha", senha));
            params.add(new BasicNameValuePair("registerId", regId));
            params.add(new BasicNameValuePair("tipo", "android"));
            params.add(new BasicNameValuePair("versao", versao));
            params.add(new BasicNameValuePair("device_version", DeviceInfo.getDeviceInfo(MainActivity.this, DeviceInfo.Device.DEVICE_VERSION)));
            params.add(new BasicNameValuePair("device_system_version", DeviceInfo.getDeviceInfo(MainActivity.this, DeviceInfo.Device.DEVICE_SYSTEM_VERSION)));
            params.add(new BasicNameValuePair("device_id", DeviceInfo.getDeviceId(MainActivity.this)));

            JSONParser jParser = new JSONParser();
            // Posts to the login endpoint under the base address returned by Servidor.
            JSONObject json = jParser.getJSONFromUrl(servidor.retornaWebservice() + "index/efetuar-login", params);

            try {
                // A null json throws NullPointerException here and a missing "status" throws
                // JSONException; both land in the catch below and leave resul false.
                if (json.getBoolean("status")) {

                    JSONObject objU = json.getJSONObject("usuario");

                    int id = objU.getInt("id");

                    // ------- Nome do Usuario ----------
                    String nome = "";
                    // org.json getString throws JSONException for a missing key, so any absent
                    // user field also ends as a failed login.
                    if (objU.getString("nome") != null) {
                        nome = objU.getString("nome");
                    }
                    // ----------------------------------

                    // ------- Senha do Usuario ---------
                    String senha = "";
                    if (objU.getString("senha") != null) {
                        senha = objU.getString("senha");
                    }
                    // ----------------------------------


                    // ------- Usuario Bloqueado? ---------
                    int bloqueado = -1;

                    if (objU.getString("bloqueado") != null) {
                        bloqueado = objU.getInt("bloqueado");
                    }
                    // ----------------------------------

                    //-------- Login do Usuario ----------
                    String login = "";
                    if (objU.getString("login") != null) {
                        login = objU.getString("login");
                    }
                    //------------------------------------


                    user = new User(id, nome, "", "", "", "", "", senha, "",
                                    "", "", "", "", "", "", bloqueado,
                                    "", login, "");

                    if (user.login != null) {
                        bloqueado = user.bloqueado;
                    }

                    // True only when status is true and all five user fields parsed.
                    resul = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return resul;
        }

        protected void onPostExecute(Boolean resul) {

            // On failure user is still null, and Gson serializes null as the text "null".
            String userJson = gson.toJson(user);

            if (resul) {
                // On the first successful login the flag and the entered credentials are saved,
                // and the token is passed on as the "regId" extra; the saved-login path sends only
                // the user.
                if (!loginSalvo) {
                    editor = settings.edit();
                    editor.putBoolean("loginSalvo", true);
                    editor.putString("login", this.login);
                    editor.putString("senha", this.senha);
                    editor.commit();

                    MainActivity.this.startActivity(new Intent(MainActivity.this,
                                                               PrincipalActivity.class).putExtra("user", userJson)
                                                                                       .putExtra("regId", regId));
                } else {
                    MainActivity.this.startActivity(new Intent(MainActivity.this,
                                                               PrincipalActivity.class).putExtra("user", userJson));
                }

            } else {
                // A failed automatic login clears every preference, including token values, and
                // restarts this screen with CLEAR_TOP so the form appears next time.
                if (loginSalvo) {
                    settings.edit()
                            .clear()
                            .commit();
                    MainActivity.this.startActivity(new Intent(MainActivity.this,
                                                               MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                                                  .putExtra("user", userJson));

                }
                Toast.makeText(MainActivity.this.tempThis,
                               "Não foi possível entrar em sua conta!\nTente novamente!",
                               Toast.LENGTH_LONG).show();

            }
            // The guard covers the automatic path, where loading was never created.
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
            }
        }
    }

    /**
     * Returns the installed versionCode; NameNotFoundException is rethrown unchecked, so callers
     * get no checked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                                             .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns true only for SUCCESS; for a user-recoverable error it also shows the Play Services
     * dialog with PLAY_SERVICES_RESOLUTION_REQUEST.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Fallback taking login and senha only; it re-requests the token, stores it in preferences and
     * then starts VerificaLogin.
     */
    private class CriaPushNotification extends AsyncTask<String, Integer, Boolean> {

        String login, senha;

        @Override
        protected Boolean doInBackground(String... params) {
            login = params[0];
            senha = params[1];

            // The listener runs later on the main thread; doInBackground returns true at once
            // without waiting, so onPostExecute passes whatever regid holds at that moment.
            FirebaseInstanceId.getInstance()
                              .getInstanceId()
                              .addOnCompleteListener(task -> {
                                  if (!task.isSuccessful()) {
                                      Log.w(TAG, "getInstanceId failed", task.getException());
                                      return;
                                  }
                                  regid = task.getResult()
                                              .getToken();
                                  Log.e(TAG, "Device registered");
                                  // Uses the editor created in continueLoading to store the token
                                  // with the current versionCode.
                                  editor.putString(PROPERTY_REG_ID, regid);
                                  editor.putInt(PROPERTY_APP_VERSION, getAppVersion(tempThis));
                                  editor.commit();
                              });
            return true;
        }

        @Override
        protected void onPostExecute(Boolean resul) {
            if (resul) {
                new VerificaLogin().execute(this.login, this.senha, regid, "" + getAppVersion(tempThis));
            }
        }
    }


    /**
     * Reachability probe: true only when a fixed server answers HTTP 200.
     */
    private class VerificaConexao extends AsyncTask<String, Integer, Boolean> {

        HttpURLConnection urlc;

        protected Boolean doInBackground(String... posicao) {

            boolean resul = false;
            try {
                URL url = new URL("http://www.tracking-service.example");
                urlc = (HttpURLConnection) url.openConnection();
                urlc.setRequestProperty("User-Agent", "Test");
                urlc.setRequestProperty("Connection", "close");
                // The 1500 ms limit applies to connecting; any IOException, a timeout included,
                // yields false.
                urlc.setConnectTimeout(1500);
                urlc.connect();

                if (urlc.getResponseCode() == 200) {
                    resul = true;
                } else {
                    resul = false;
                }

            } catch (IOException ex) {
                resul = false;
            }

            return resul;
        }

        /**
         * Success continues to continueLoading, otherwise PanicActivity opens; the dialog is
         * dismissed in both cases.
         */
        protected void onPostExecute(Boolean resul) {
            if (resul) {
                MainActivity.this.continueLoading();
            } else {
                Intent panicIntent = new Intent(MainActivity.this, PanicActivity.class);
                startActivity(panicIntent);
            }
            remoteConfigLoading.dismiss();
            urlc.disconnect();
        }
    }

    /**
     * Re-runs the probe when the activity returns to the foreground, replacing remoteConfigLoading
     * so that onPostExecute dismisses this new dialog.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        remoteConfigLoading = ActivityUtils.createLoading(this);
        remoteConfigLoading.setIcon(R.drawable.ic_launcher);
        remoteConfigLoading.setCancelable(false);
        new VerificaConexao().execute();
    }

    /**
     * The activity serves as its own Activity and Context for the BaseView contract.
     */
    @Override
    public Activity activity() {
        return this;
    }

    @Override
    public Context context() {
        return this;
    }
}
