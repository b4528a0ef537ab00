/*
 * Shows the signed-in user's tracked devices on a Google map, with a sliding side menu that lists
 * the devices and a bottom panel whose content is swapped for whichever tab button was pressed
 * last. onCreate restores the user and preferences and asks for the map; onMapReady then starts
 * CarregarDevice. CarregarDevice fetches the devices and the latest position record, builds the
 * device list, and chains ObtemEndereco, which reverse-geocodes that record, draws the marker,
 * fence circle and camera move, and refreshes the info panel. The other AsyncTask classes post
 * history, block, fence, speed-limit, rename and logout requests, and write their results back
 * into the shared devices and receiveds lists and the map. idDevice is a position in devices,
 * saved in preferences after every reload, and nearly every handler reads devices.get(idDevice),
 * so they expect at least one loaded device.
 */
package com.selberia.qrv.screens.map;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.selberia.qrv.Configuracoes;
import com.selberia.qrv.Device;
import com.selberia.qrv.GetDirectionsAsyncTask;
import com.selberia.qrv.HistoricoNotification;
import com.selberia.qrv.InfoMap;
import com.selberia.qrv.JSONParser;
import com.selberia.qrv.R;
import com.selberia.qrv.Received;
import com.selberia.qrv.Servidor;
import com.selberia.qrv.User;
import com.selberia.qrv.data.LocalSettings;
import com.selberia.qrv.screens.login.MainActivity;
import com.selberia.qrv.screens.scheduledAlarm.ScheduledAlarmActivity;
import com.selberia.qrv.util.ActivityUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mehdi.sakout.fancybuttons.FancyButton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class PrincipalActivity extends AppCompatActivity implements OnMapReadyCallback, PrincipalContract.View {

    /**
     * Name of the SharedPreferences file that holds the saved user JSON, the selected device
     * index, the notification mode, the fence radius and the loginSalvo flag.
     */
    public static final String PREFERENCIAS = "QRV-6";
    private static final String TAG = "PrincipalActivity";
    /**
     * Request code for the CALL_PHONE permission. onRequestPermissionsResult tells it apart from
     * location (1), so it must differ from 1 and from the notification request code 2 used in
     * loadUserPosition.
     */
    private static final int REQUEST_CALL_PERMISSION = 999; // Permission to call
    /**
     * Key under which the user's JSON is saved, so a launch without the "user" extra can still
     * rebuild the User from preferences.
     */
    public static final String PROPERTY_USER = "registration_user";
    private AlertDialog alerta;
    /**
     * Loading dialog shared by all requests. Each action creates a new one and assigns it here,
     * and whichever task finishes dismisses the dialog stored at that moment.
     */
    AlertDialog loading;
    /**
     * Last point added while drawing the offset trail in CarregarDevice.onPostExecute.
     */
    LatLng posicaoMomento;
    /**
     * Position of the marker drawn by the last ObtemEndereco run. Block and unblock redraw the
     * marker here, and Cerca sends it as the fence center.
     */
    LatLng posicaoMomentoBackup;
    Gson gson = new Gson();
    /**
     * Devices of the user in server order, refilled by CarregarDevice. idDevice indexes into this
     * list.
     */
    ArrayList<Device> devices = new ArrayList<Device>();
    /**
     * Position records. After CarregarDevice it holds the single latest record of the selected
     * device at index 0; after ObtemHistorico it holds the records of the searched period instead.
     */
    ArrayList<Received> receiveds = new ArrayList<Received>();
    SharedPreferences settings;
    SharedPreferences.Editor editor;
    Button botaoProcurarRota;
    LinearLayout botaoBloquear, infoHistorico, infoBlocked;
    View conteudoBloquear;
    /**
     * Gson JSON of the InfoMap for the current marker. Block and unblock reuse it as the snippet
     * so the redrawn marker keeps the same info window.
     */
    String nomeDeviceMomento, stringInfoMapBackup;
    GoogleMap map;
    /**
     * newPolyline is the driving route from handleGetDirectionsResult; newPolylineHistory is the
     * red trail of history records. Each is removed before a new one replaces it.
     */
    private Polyline newPolyline, newPolylineHistory;
    SlidingMenu menu;
    /**
     * Set to true before every CarregarDevice reload.
     */
    Boolean primeiraVez = true;
    /**
     * Phone's last known position from loadUserPosition. It stays 0 when no fix is available, and
     * it is the start point of route requests.
     */
    double myLatitude = 0;
    double myLongitude = 0;
    /**
     * Coordinates of the record shown by ObtemEndereco, used to recenter after closing a route and
     * as the Street View location.
     */
    double latitudePrincipal, longitudePrincipal;
    LinearLayout listaDispositivos;
    TextView txtDistancia, txtTempo, txtVersion, txtInfoBlock, txtSpeedLimit;
    /**
     * idDevice is a list index, not a server id (findDevice converts between them). offset is
     * compared with 1 in fecharHistorico.
     */
    int idDevice = 0, offset = 1;
    /**
     * When true, CarregarDevice.onPostExecute draws every loaded record as a trail and then clears
     * the flag.
     */
    boolean verificandoOffset = false;
    /**
     * ignicao mirrors the "recebeNotificacao" preference, and cerca mirrors alarmeCerca == 1 of
     * the selected device. Both are refreshed on every device load.
     */
    boolean ignicao = false, cerca = false;
    /**
     * isMap records which map type changeSatelite switches to next. isCerca decides whether
     * changeCerca removes the fence or offers radii for a new one.
     */
    Boolean isMap = true, isCerca = false;
    LinearLayout botaoAlerta;
    LinearLayout botaoRota;
    RelativeLayout conteudoMenuInferior;
    LinearLayout botaoHistorico;
    ImageView botaoCerca, botaoSpeedLimit;
    LinearLayout botaoInfo;
    /**
     * Bound by ButterKnife during onCreate; the other views are looked up by hand with
     * findViewById.
     */
    @BindView(R.id.botaoHorarios)
    LinearLayout botaoHorarios;
    LinearLayout infoRota;
    LinearLayout menuInferior;
    View menuInferiorMomento;
    SeekBar quantidadeOffset;

    /**
     * Address parts written by ObtemEndereco from the geocoding reply; the info panel shows them.
     */
    String numero, endereco, bairro, cidade, estado, pais;
    /**
     * dataBackup and horaBackup are the day/month/year and time of the shown record, built in
     * ObtemEndereco. lastSync is read from preferences with a fixed default.
     */
    String dataBackup, horaBackup, lastSync;
    /**
     * Supplies the webservice base URL; each task appends an endpoint path to it.
     */
    Servidor servidor = new Servidor();
    String regId;
    /**
     * menuIsOpen is true once the bottom panel has slid up. isAnimating is true while it slides,
     * and tab handlers ignore taps during that time so two slide animations cannot stack their
     * offsets.
     */
    Boolean menuIsOpen = false;
    Boolean isAnimating = false;
    /**
     * Third argument of ObtemEndereco as a string. "0" clears the map before drawing; "1" skips
     * the position marker.
     */
    String isHistorico;
    /**
     * Tab identifiers stored in menuMomento when a slide-up finishes. CarregarDevice checks for
     * MENU_BLOQUEAR to refresh the block buttons.
     */
    int MENU_HISTORICO = 1, MENU_ALERTA = 2, MENU_BLOQUEAR = 3, MENU_ROTA = 4, MENU_INFO = 5;
    int menuMomento = 0;
    /**
     * Fence radius read from preferences with default 10; SetAroundAlarm sends it.
     */
    int raio;
    /**
     * Notification mode as the alert buttons use it: 1 for default, 2 for silent, 3 for alarm. Any
     * other value is shown as default.
     */
    int tipoNotificacao = -1;
    Circle drawnCircle;
    /**
     * Blocked flag of the last tracker parsed by CarregarDevice, overwritten for each device in
     * the loop.
     */
    Boolean bloqueado;
    User user;
    private PrincipalContract.Presenter presenter;

    /**
     * These are static because the static DatePickerFragment and TimePickerFragment classes have
     * no activity reference. They write the chosen date into these fields and read dataSelecionada
     * to pick the target field (1 for start, 2 for end).
     */
    static EditText dataInicioRota, dataTerminoRota;
    static int dataSelecionada = 1;
    static String dataPesquisa = "";
    /**
     * context and tempThis point to the latest created instance. Dialogs, toasts and pickers use
     * them from nested and static classes.
     */
    static Context context;
    Boolean historicoAberto = false;
    static PrincipalActivity tempThis;
    /**
     * Whether the selected device has a speed limit. changeVelocidade removes the limit when this
     * is true and offers a new one otherwise; ObtemEndereco and SpeedLimit keep it current.
     */
    boolean hasSpeedLimit = false;
    /**
     * Written by BloquearDevice in the background and read in its onPostExecute to decide whether
     * a successful call counts as one monthly block.
     */
    boolean isBlockAction = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);

        // Must run after setContentView, because it looks up R.id.botaoHorarios in the inflated
        // layout; until then botaoHorarios is null.
        ButterKnife.bind(this);

        context = this;

        // Criando o presenter
        presenter = new PrincipalPresenter();

        // The side drawer slides in from the left and opens by dragging from the screen margin.
        // Its views, the device list and the version label, must be looked up through
        // menu.findViewById, not the activity.
        menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.menu);

        // editor is replaced with a fresh settings.edit() before most later writes; each write is
        // committed right away.
        settings = getSharedPreferences(PREFERENCIAS,
                Context.MODE_PRIVATE);
        editor = settings.edit();

        listaDispositivos = (LinearLayout) menu.findViewById(R.id.listaDispositivos);

        // Version
        txtVersion = (TextView) menu.findViewById(R.id.txtVersion);
        // The version label is fixed text, not read from the package.
        txtVersion.setText("v3.8.4");

        // Buscando os botões
        botaoCerca = (ImageView) findViewById(R.id.botaoCerca);
        botaoSpeedLimit = (ImageView) findViewById(R.id.botaoSpeedLimit);
        txtDistancia = (TextView) findViewById(R.id.txtDistancia);
        txtTempo = (TextView) findViewById(R.id.txtTempo);
        txtSpeedLimit  = (TextView) findViewById(R.id.txtSpeedLimit);
        menuInferior = (LinearLayout) findViewById(R.id.menuInferior);
        botaoAlerta = (LinearLayout) findViewById(R.id.botaoAlerta);
        botaoHistorico = (LinearLayout) findViewById(R.id.botaoHistoric);
        botaoBloquear = (LinearLayout) findViewById(R.id.botaoBloquearNovo);
        botaoRota = (LinearLayout) findViewById(R.id.botaoRotaNovo);
        botaoInfo = (LinearLayout) findViewById(R.id.botaoInfo);
        conteudoMenuInferior = (RelativeLayout) findViewById(R.id.conteudoMenuInferior);

        //conteudo em baixo
        infoRota = (LinearLayout) findViewById(R.id.infoRota);
        // A zero-length alpha 0 animation with fillAfter leaves the panel transparent. Later
        // fade-ins start from alpha 0 without a visible flash. The same is done for the history
        // and blocked panels below.
        AlphaAnimation fadeOut = new AlphaAnimation(0.0f, 0.0f);
        fadeOut.setDuration(0);
        fadeOut.setFillAfter(true);
        infoRota.startAnimation(fadeOut);
        infoRota.setVisibility(View.GONE);

        infoHistorico = (LinearLayout) findViewById(R.id.infoHistorico);
        AlphaAnimation fadeOut2 = new AlphaAnimation(0.0f, 0.0f);
        fadeOut2.setDuration(0);
        fadeOut2.setFillAfter(true);
        infoHistorico.startAnimation(fadeOut2);
        infoHistorico.setVisibility(View.GONE);


        infoBlocked = (LinearLayout) findViewById(R.id.infoBlocked);
        AlphaAnimation fadeOut3 = new AlphaAnimation(0.0f, 0.0f);
        fadeOut3.setDuration(0);
        fadeOut3.setFillAfter(true);
        infoBlocked.startAnimation(fadeOut3);
        infoBlocked.setVisibility(View.GONE);

        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Screen height in pixels, used to push the bottom menu down so only a strip of
        // delta_y_offset pixels stays visible.
        final int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        float deltaYOffset = getResources().getDimensionPixelSize(R.dimen.delta_y_offset);

        // Animates translationY from the current y to screenHeight - deltaYOffset. For example, a
        // 1920 px screen with a 200 px offset ends at 1720, leaving the tab row showing and the
        // panel content below the screen.
        ObjectAnimator animation = ObjectAnimator.ofFloat(menuInferior, "translationY", menuInferior.getY(), screenHeight - deltaYOffset);
        animation.setDuration(500);
        animation.start();

        // Location is requested only when both fine and coarse are denied, and the request asks
        // for fine only with code 1. With either one granted, loadUserPosition runs now; otherwise
        // it runs after onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, 1);
        } else {
            loadUserPosition();
        }

        Intent infoIntent = getIntent();
        // With no extras an empty Bundle is used, so the getString calls below return null instead
        // of failing.
        Bundle extras = infoIntent.getExtras() != null ? infoIntent.getExtras() : new Bundle();

        String usuarioInfo = "";

        // If reading the extra throws, the user is sent back to login. usuarioInfo is then "", so
        // the preference fallback below is skipped.
        try {
            usuarioInfo = extras.getString("user");
        } catch (RuntimeException e) {
            Toast.makeText(PrincipalActivity.this, "Não foi possível obter seus dados, tente novamente!", Toast.LENGTH_LONG).show();

            Intent i = new Intent(PrincipalActivity.this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            usuarioInfo = "";
        }

        // regId comes only from the launch intent, and every webservice request sends it as
        // registerId.
        regId = extras.getString("regId");
        raio = settings.getInt("raio", 10);

        // Without a "user" extra the saved JSON is used. The value is then written back, so the
        // next launch without extras still finds it.
        if (usuarioInfo == null) {
            usuarioInfo = settings.getString(PROPERTY_USER, "");
        }

        user = gson.fromJson(usuarioInfo, User.class);
        editor.putString(PROPERTY_USER, usuarioInfo);
        editor.commit();

        // Defaults when nothing is saved yet: notification mode 1 and the first device (index 0).
        tipoNotificacao = settings.getInt("tipoNotificacao", 1);
        idDevice = settings.getInt("idDevice", 0);
        lastSync = (settings.getString("lastSync", "2000-01-01 00:00:00"));

        tempThis = this;

        // Configuração da Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The navigation icon plus setDisplayHomeAsUpEnabled make the menu icon send
        // android.R.id.home, which onOptionsItemSelected uses to toggle the side menu.
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setSubtitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.ic_menu_white);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor("#116aa5")));

        setTitle("QRV Rastreamento");

        // Loading
        loading = ActivityUtils.createLoading(PrincipalActivity.this);
        // Not cancelable. It stays up until the load chain started from onMapReady
        // (CarregarDevice, then ObtemEndereco) dismisses it.
        loading.setCancelable(false);
        loading.show();

        // Without a connection the offline layout replaces the screen and the map is never
        // requested, so onMapReady and the device load do not run.
        if (!hasActiveInternetConnection(context)) {
            Toast.makeText(PrincipalActivity.this, "Sem conexão com a Internet!", Toast.LENGTH_LONG).show();
            loading.dismiss();
            setContentView(R.layout.sem_conexao_new);
        } else {
            // Asynchronous; onMapReady is called once the map exists, and map stays null until
            // then.
            fragment.getMapAsync(this);
        }

        // Adicionar listener para o botão Horários
        botaoHorarios.setOnClickListener(v -> {
            // Abrir a tela de horários programados
            Intent intent = new Intent(PrincipalActivity.this, ScheduledAlarmActivity.class);
            // Passes the selected device's IMEI, name and server id to the scheduled alarm screen.
            intent.putExtra("imei", devices.get(idDevice).imei);
            intent.putExtra("deviceName", devices.get(idDevice).nome);
            intent.putExtra("idDevice", devices.get(idDevice).id);
            startActivity(intent);
        });

        botaoAlerta.setOnClickListener(v -> {
            // The alert tab reacts only for trackers. For phone entries (celular) a tap does
            // nothing.
            if (!devices.get(idDevice).celular) {
                if (!isAnimating) {
                    // The chosen tab gets full opacity and the other five are dimmed to 0.4. Every
                    // tab handler does this with its own button.
                    botaoAlerta.setAlpha(1);
                    botaoHistorico.setAlpha(0.4f);
                    botaoBloquear.setAlpha(0.4f);
                    botaoRota.setAlpha(0.4f);
                    botaoInfo.setAlpha(0.4f);
                    botaoHorarios.setAlpha(0.4f);

                    // Only one content view lives in the panel at a time. The old one is removed
                    // and the new one inflated, and menuInferiorMomento keeps it for later
                    // lookups.
                    conteudoMenuInferior.removeAllViews();

                    ViewGroup parentAlerta = findViewById(R.id.conteudoMenuInferior);
                    LayoutInflater li = getLayoutInflater();
                    View viewAlerta = li.inflate(R.layout.conteudo_alerta, parentAlerta, false);
                    conteudoMenuInferior.addView(viewAlerta, 0);
                    menuInferiorMomento = viewAlerta;

                    final FancyButton botaoSilencioso = (FancyButton) viewAlerta.findViewById(R.id.botaoSilencioso);
                    final FancyButton botaoPadrao = (FancyButton) viewAlerta.findViewById(R.id.botaoPadrao);
                    final FancyButton botaoAlarme = (FancyButton) viewAlerta.findViewById(R.id.botaoAlarme);

                    // Selects the toggle for the saved mode; unknown values fall back to showing
                    // default.
                    if (tipoNotificacao == 1) {
                        setToggleValue(false, botaoSilencioso);
                        setToggleValue(true, botaoPadrao);
                        setToggleValue(false, botaoAlarme);
                    } else if (tipoNotificacao == 2) {
                        setToggleValue(true, botaoSilencioso);
                        setToggleValue(false, botaoPadrao);
                        setToggleValue(false, botaoAlarme);
                    } else if (tipoNotificacao == 3) {
                        setToggleValue(false, botaoSilencioso);
                        setToggleValue(false, botaoPadrao);
                        setToggleValue(true, botaoAlarme);
                    } else {
                        setToggleValue(false, botaoSilencioso);
                        setToggleValue(true, botaoPadrao);
                        setToggleValue(false, botaoAlarme);
                    }

                    // Each mode button saves its value at once with commit and repaints all three
                    // toggles. Tapping the already selected mode does nothing.
                    botaoPadrao.setOnClickListener(view -> {
                        if (tipoNotificacao != 1) {
                            tipoNotificacao = 1;
                            editor = settings.edit();
                            editor.putInt("tipoNotificacao", 1);
                            editor.commit();

                            setToggleValue(false, botaoSilencioso);
                            setToggleValue(true, botaoPadrao);
                            setToggleValue(false, botaoAlarme);
                        }
                    });

                    botaoSilencioso.setOnClickListener(view -> {
                        if (tipoNotificacao != 2) {
                            tipoNotificacao = 2;
                            editor = settings.edit();
                            editor.putInt("tipoNotificacao", 2);
                            editor.commit();

                            setToggleValue(true, botaoSilencioso);
                            setToggleValue(false, botaoPadrao);
                            setToggleValue(false, botaoAlarme);
                        }
                    });

                    botaoAlarme.setOnClickListener(view -> {
                        if (tipoNotificacao != 3) {
                            tipoNotificacao = 3;
                            editor = settings.edit();
                            editor.putInt("tipoNotificacao", 3);
                            editor.commit();

                            setToggleValue(false, botaoSilencioso);
                            setToggleValue(false, botaoPadrao);
                            setToggleValue(true, botaoAlarme);
                        }
                    });

                    // The panel slides up only if it is closed. Switching tabs while it is open
                    // just replaces the content in place. The move is delta_y pixels up from the
                    // current y over 500 ms.
                    if (!menuIsOpen) {
                        float deltaY = getResources().getDimensionPixelSize(R.dimen.delta_y);

                        ObjectAnimator animationSave = ObjectAnimator.ofFloat(menuInferior, "translationY", menuInferior.getY(), menuInferior.getY() - deltaY);
                        animationSave.setDuration(500);
                        animationSave.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                isAnimating = true;
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Set only when the slide ends, so a tab press during the
                                // animation sees isAnimating and is ignored.
                                menuIsOpen = true;
                                isAnimating = false;
                                menuMomento = MENU_ALERTA;
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        animationSave.start();
                    }
                }
            }
        });

        // The history tab has no celular check, so it works for phones and trackers alike.
        botaoHistorico.setOnClickListener(v -> {
            if (!isAnimating) {
                botaoHistorico.setAlpha(1);
                botaoAlerta.setAlpha(0.4f);
                botaoBloquear.setAlpha(0.4f);
                botaoRota.setAlpha(0.4f);
                botaoInfo.setAlpha(0.4f);
                botaoHorarios.setAlpha(0.4f);

                conteudoMenuInferior.removeAllViews();

                ViewGroup parentHistorico = findViewById(R.id.conteudoMenuInferior);
                LayoutInflater liHistorico = getLayoutInflater();
                View viewHistorico = liHistorico.inflate(R.layout.conteudo_historico, parentHistorico, false);
                conteudoMenuInferior.addView(viewHistorico, 0);
                menuInferiorMomento = viewHistorico;

                dataInicioRota = (EditText) viewHistorico.findViewById(R.id.dataInicioRota);
                dataTerminoRota = (EditText) viewHistorico.findViewById(R.id.dataTerminoRota);
                botaoProcurarRota = (Button) viewHistorico.findViewById(R.id.botaoProcurarRota);

                // Prefills the start field with today at 00:00 and the end field with today at the
                // current time, both as dd/MM/yyyy HH:mm. The month is incremented because
                // Calendar.MONTH counts from 0.
                Calendar c = Calendar.getInstance();
                int ano = c.get(Calendar.YEAR);
                int mes = c.get(Calendar.MONTH) + 1;
                int dia = c.get(Calendar.DAY_OF_MONTH);
                int hora = c.get(Calendar.HOUR_OF_DAY);
                int min = c.get(Calendar.MINUTE);
                dataInicioRota.setText(String.format("%02d", dia) + "/" + String.format("%02d", mes) + "/" + String.format("%02d", ano) + " 00:00");
                dataTerminoRota.setText(String.format("%02d", dia) + "/" + String.format("%02d", mes) + "/" + String.format("%02d", ano) + " " + String.format("%02d", hora) + ":" + String.format("%02d", min));

                // disable soft keyboard dataInicioRota
                dataInicioRota.setInputType(InputType.TYPE_NULL);
                // With input type TYPE_NULL, the soft keyboard does not open. The text stays
                // selectable, and the click and focus listeners below open the date picker
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    dataInicioRota.setRawInputType(InputType.TYPE_CLASS_TEXT);
                    dataInicioRota.setTextIsSelectable(true);
                }

                // disable soft keyboard dataTerminoRota
                dataTerminoRota.setInputType(InputType.TYPE_NULL);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    dataTerminoRota.setRawInputType(InputType.TYPE_CLASS_TEXT);
                    dataTerminoRota.setTextIsSelectable(true);
                }

                // Both click and focus open the picker: the first tap on an unfocused field
                // triggers focus, later taps trigger click. dataSelecionada tells
                // TimePickerFragment which field to fill.
                dataInicioRota.setOnClickListener(view -> {
                    dataSelecionada = 1;
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "datePicker");
                });

                dataTerminoRota.setOnClickListener(view -> {
                    dataSelecionada = 2;
                    DialogFragment newFragment = new DatePickerFragment();
                    newFragment.show(getSupportFragmentManager(), "datePicker");
                });

                dataInicioRota.setOnFocusChangeListener((view, hasFocus) -> {
                    if (hasFocus) {
                        dataSelecionada = 1;
                        DialogFragment newFragment = new DatePickerFragment();
                        newFragment.show(getSupportFragmentManager(), "datePicker");

                    }
                });

                dataTerminoRota.setOnFocusChangeListener((view, hasFocus) -> {
                    if (hasFocus) {
                        dataSelecionada = 2;
                        DialogFragment newFragment = new DatePickerFragment();
                        newFragment.show(getSupportFragmentManager(), "datePicker");
                    }
                });

                // The button toggles between searching and clearing, and historicoAberto tracks
                // which one comes next. A search needs both fields non-empty; otherwise a toast
                // names the empty field and no request is sent.
                botaoProcurarRota.setOnClickListener(view -> {
                    if (!historicoAberto) {
                        String dataInicio = dataInicioRota.getText().toString();
                        String dataTermino = dataTerminoRota.getText().toString();

                        if (dataInicio.equals("")) {
                            Toast.makeText(tempThis, "Você precisa selecionar a data de início!", Toast.LENGTH_LONG).show();
                        } else {
                            if (dataTermino.equals("")) {
                                Toast.makeText(tempThis, "Você precisa selecionar a data de término!", Toast.LENGTH_LONG).show();
                            } else {
                                abreHistorico(dataInicio, dataTermino);
                                historicoAberto = true;
                                // The label changes when the request starts. ObtemHistorico sets
                                // it back to "Procurar" if the request fails.
                                botaoProcurarRota.setText("Limpar mapa");
                            }
                        }
                    } else {
                        // Clearing calls fecharHistorico, which redraws the live position, and
                        // then resets the label and flag.
                        fecharHistorico(view);
                        botaoProcurarRota.setText("Procurar");
                        historicoAberto = false;
                    }
                });

                if (!menuIsOpen) {
                    float deltaY = getResources().getDimensionPixelSize(R.dimen.delta_y);

                    ObjectAnimator animationSave = ObjectAnimator.ofFloat(menuInferior, "translationY", menuInferior.getY(), menuInferior.getY() - deltaY);
                    animationSave.setDuration(500);
                    animationSave.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            isAnimating = true;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            menuIsOpen = true;
                            isAnimating = false;
                            menuMomento = MENU_HISTORICO;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    animationSave.start();
                }
            }
        });

        // Like the alert tab, blocking reacts only for trackers. Portable trackers get an
        // explanatory layout instead of the block controls.
        botaoBloquear.setOnClickListener(v -> {
            if (!devices.get(idDevice).celular) {
                if (!isAnimating) {
                    botaoBloquear.setAlpha(1);
                    botaoAlerta.setAlpha(0.4f);
                    botaoHistorico.setAlpha(0.4f);
                    botaoRota.setAlpha(0.4f);
                    botaoInfo.setAlpha(0.4f);
                    botaoHorarios.setAlpha(0.4f);

                    conteudoMenuInferior.removeAllViews();

                    ViewGroup parent = findViewById(R.id.conteudoMenuInferior);
                    LayoutInflater li = getLayoutInflater();

                    if (!devices.get(idDevice).portatil) {
                        // Kept in a field so BloquearDevice.onPostExecute can disable the block
                        // button once the monthly limit is reached.
                        conteudoBloquear = li.inflate(R.layout.conteudo_bloquear, parent, false);
                        conteudoMenuInferior.addView(conteudoBloquear, 0);
                        menuInferiorMomento = conteudoBloquear;

                        final Button botaoBloquearInterno = (Button) conteudoBloquear.findViewById(R.id.botaoBloquearInterno);
                        final Button botaoDesbloquearInterno = (Button) conteudoBloquear.findViewById(R.id.botaoDesbloquearInterno);
                        txtInfoBlock = (TextView) conteudoBloquear.findViewById(R.id.txtInfoBlock);
                        // Shows remaining blocks as 4 minus the blocks already used this month;
                        // with blocks = 1 it reads "3/4".
                        txtInfoBlock.setText("Bloqueios Mensais Disponíveis: " + (4 - devices.get(idDevice).blocks) + "/4");

                        // After confirmation the side menu closes if open, the loading dialog
                        // appears, and two tasks start: BloquearDevice sends the command and
                        // VerificaStatusDispositivo polls until the server reports the device
                        // blocked, then dismisses the loading dialog.
                        botaoBloquearInterno.setOnClickListener(v1 -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(tempThis);
                            builder.setTitle("Bloquear");
                            builder.setMessage("Você tem certeza que deseja BLOQUEAR este dispositivo?");
                            builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    if (menu.isMenuShowing()) {
                                        menu.toggle(true);
                                    }

                                    loading = ActivityUtils.createLoading(PrincipalActivity.this);
                                    loading.setCancelable(false);
                                    loading.show();

                                    new BloquearDevice().execute(devices.get(idDevice).imei, "block");
                                    // The local flag, marker and buttons switch to blocked at
                                    // once, without waiting for the server reply.
                                    devices.get(idDevice).bloqueado = true;

                                    new VerificaStatusDispositivo().execute(devices.get(idDevice).imei, "block");
                                    // map.clear also removes the fence circle and any trail. Only
                                    // the device marker is redrawn, at posicaoMomentoBackup with
                                    // the blocked icon and the stored snippet.
                                    map.clear();
                                    map.addMarker(new MarkerOptions()
                                            .position(posicaoMomentoBackup)
                                            .title(devices.get(idDevice).nome)
                                            .snippet(stringInfoMapBackup)
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.marca1_blocked)));

                                    botaoBloquearInterno.setEnabled(false);
                                    botaoDesbloquearInterno.setEnabled(true);

                                    botaoBloquearInterno.setAlpha(0.4f);
                                    botaoDesbloquearInterno.setAlpha(1f);
                                }
                            });
                            builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {

                                }
                            });
                            alerta = builder.create();
                            alerta.show();

                        });

                        botaoDesbloquearInterno.setOnClickListener(v12 -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(tempThis);
                            builder.setTitle("Desbloquear");
                            builder.setMessage("Você tem certeza que deseja DESBLOQUEAR este dispositivo?");
                            builder.setPositiveButton("Sim", (arg0, arg1) -> {
                                loading = ActivityUtils.createLoading(PrincipalActivity.this);
                                loading.setCancelable(false);
                                loading.show();

                                // Same pair of tasks as blocking, with "unblock": the command plus
                                // polling until the server reports the device unblocked.
                                new BloquearDevice().execute(devices.get(idDevice).imei, "unblock");
                                new VerificaStatusDispositivo().execute(devices.get(idDevice).imei, "unblock");

                                devices.get(idDevice).bloqueado = false;
                                map.clear();
                                map.addMarker(new MarkerOptions()
                                        .position(posicaoMomentoBackup)
                                        .title(devices.get(idDevice).nome)
                                        .snippet(stringInfoMapBackup)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marca1)));

                                botaoBloquearInterno.setEnabled(true);
                                botaoDesbloquearInterno.setEnabled(false);

                                botaoBloquearInterno.setAlpha(1f);
                                botaoDesbloquearInterno.setAlpha(0.4f);
                            });
                            builder.setNegativeButton("Não", (arg0, arg1) -> {

                            });
                            alerta = builder.create();
                            alerta.show();
                        });

                        // Initial button state follows the device's blocked flag: only the
                        // opposite action is enabled, and the unusable button is dimmed.
                        if (devices.get(idDevice).bloqueado) {
                            botaoBloquearInterno.setEnabled(false);
                            botaoDesbloquearInterno.setEnabled(true);
                            botaoBloquearInterno.setAlpha(0.4f);
                        } else {
                            botaoBloquearInterno.setEnabled(true);
                            botaoDesbloquearInterno.setEnabled(false);
                            botaoDesbloquearInterno.setAlpha(0.4f);
                        }

                        // With four or more blocks this month the block button is disabled
                        // whatever the current state, while unblocking stays possible.
                        if (devices.get(idDevice).blocks >= 4) {
                            botaoBloquearInterno.setEnabled(false);
                            botaoBloquearInterno.setAlpha(0.4f);
                        }

                        if (!menuIsOpen) {
                            float deltaY = getResources().getDimensionPixelSize(R.dimen.delta_y);

                            ObjectAnimator animationSave = ObjectAnimator.ofFloat(menuInferior, "translationY", menuInferior.getY(), menuInferior.getY() - deltaY);
                            animationSave.setDuration(500);
                            animationSave.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    isAnimating = true;
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    menuIsOpen = true;
                                    isAnimating = false;
                                    menuMomento = MENU_BLOQUEAR;
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                            animationSave.start();
                        }

                    } else {
                        // Portable trackers get a layout without controls. menuInferiorMomento is
                        // not updated here, so it still points to the previous panel content.
                        View viewBloquearProibido = li.inflate(R.layout.conteudo_bloquear_proibido, parent, false);
                        conteudoMenuInferior.addView(viewBloquearProibido, 0);

                        if (!menuIsOpen) {
                            float deltaY = getResources().getDimensionPixelSize(R.dimen.delta_y);

                            ObjectAnimator animationSave = ObjectAnimator.ofFloat(menuInferior, "translationY", menuInferior.getY(), menuInferior.getY() - deltaY);
                            animationSave.setDuration(500);
                            animationSave.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    isAnimating = true;
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    menuIsOpen = true;
                                    isAnimating = false;
                                    menuMomento = MENU_BLOQUEAR;
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                            animationSave.start();
                        }
                    }
                }
            }
        });

        // This tab opens the notification history screen rather than changing the bottom panel.
        botaoRota.setOnClickListener(v -> {
            Intent intent = new Intent(PrincipalActivity.this, HistoricoNotification.class);
            startActivity(intent);
        });

        botaoInfo.setOnClickListener(v -> initBottomContent());
    }

    /**
     * Fills the bottom panel with the info layout: address, ignition state and time of the shown
     * record. It slides up by delta_y_info instead of delta_y when closed.
     * ObtemEndereco.onPostExecute calls it after every load, so the first load opens the panel on
     * this tab and later loads rewrite it.
     */
    private void initBottomContent() {
        if (!isAnimating) {
            botaoBloquear.setAlpha(0.4f);
            botaoAlerta.setAlpha(0.4f);
            botaoHistorico.setAlpha(0.4f);
            botaoRota.setAlpha(0.4f);
            botaoInfo.setAlpha(1);
            botaoHorarios.setAlpha(0.4f);

            conteudoMenuInferior.removeAllViews();

            ViewGroup parent = findViewById(R.id.conteudoMenuInferior);
            LayoutInflater li = getLayoutInflater();
            View view = li.inflate(R.layout.conteudo_info, parent, false);
            conteudoMenuInferior.addView(view, 0);

            TextView txtEndereco = (TextView) view.findViewById(R.id.txtEnderecoInterno);
            TextView txtStatusIgnicao = (TextView) view.findViewById(R.id.txtStatusIgnicao);
            TextView txtDataInterno = (TextView) view.findViewById(R.id.txtDataInterno);
            LinearLayout viewIgnicao = (LinearLayout) view.findViewById(R.id.viewIgnicao);
            Button btnUpdate = (Button) view.findViewById(R.id.btnUpdate);

            // The update button reloads the selected device through the same path as the refresh
            // menu item.
            btnUpdate.setOnClickListener(view1 -> reloadDevice());

            // endereco is null until the first geocoding reply. After that ObtemEndereco sets it
            // to "Indisponível" or a real value, so later loads always show the joined form.
            if (endereco != null) {
                txtEndereco.setText(endereco + ", " + numero + " - " + bairro + " - " + cidade + " - " + estado);
            } else {
                txtEndereco.setText("Indisponível");
            }

            // Ignition applies to non-portable trackers only; portable ones hide the row.
            if (!devices.get(idDevice).portatil) {
                if (devices.get(idDevice).statusIgnicao) {
                    // Speed comes from the latest record. When receiveds is empty the lookup
                    // throws and only "Ligada" is shown.
                    try {
                        txtStatusIgnicao.setText("Ligada - " + receiveds.get(0).velocidade + " Km/h");
                    } catch (Exception e) {
                        txtStatusIgnicao.setText("Ligada");
                    }
                } else {
                    txtStatusIgnicao.setText("Desligada");
                }
            } else {
                viewIgnicao.setVisibility(View.GONE);
            }

            // Shows the time and date strings kept by ObtemEndereco, as "time em day/month/year".
            txtDataInterno.setText(horaBackup + " em " + dataBackup);

            if (!menuIsOpen) {
                float deltaYInfo = getResources().getDimensionPixelSize(R.dimen.delta_y_info);

                ObjectAnimator animation = ObjectAnimator.ofFloat(menuInferior, "translationY", menuInferior.getY(), menuInferior.getY() - deltaYInfo);
                animation.setDuration(500);
                animation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        isAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        menuIsOpen = true;
                        isAnimating = false;
                        menuMomento = MENU_INFO;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animation.start();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // All map use goes through this field, so tasks that draw on the map assume it has been
        // set here first.
        map = googleMap;
        map.getUiSettings().setZoomControlsEnabled(true);

        // The own-location layer is turned on only when both fine and coarse location are granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
        }

        // Starts the load chain CarregarDevice → ObtemEndereco, which later dismisses the dialog
        // opened in onCreate.
        new CarregarDevice().execute("" + idDevice);

        // Saves the index so the same device is selected on the next launch.
        editor = settings.edit();
        editor.putInt("idDevice", idDevice);
        editor.commit();
    }

    /**
     * Shows a route's distance as given and its time rounded to at most two decimals (12.345
     * becomes "12.35 min"), then brings the route panel forward and fades it in over 300 ms.
     * Without a connection it only shows a toast.
     */
    public void mostrarInfoRota(double distancia, double tempo) {
        if (!hasActiveInternetConnection(context)) {
            Toast.makeText(PrincipalActivity.this, "Sem conexão com a Internet!", Toast.LENGTH_LONG).show();
        } else {
            DecimalFormat formato = new DecimalFormat("#.##");
            txtDistancia.setText(distancia + " Km");
            txtTempo.setText(formato.format(tempo) + " min");

            infoRota.bringToFront();
            infoRota.setVisibility(View.VISIBLE);

            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
            fadeIn.setDuration(300);
            fadeIn.setFillAfter(true);
            infoRota.startAnimation(fadeIn);
        }
    }

    /**
     * Hides the route panel, moves the camera back to the shown record at zoom 18 with tilt 50
     * over 2 s, and removes the route line. Without a connection nothing changes except the toast.
     */
    public void fecharRota(View v) {
        if (!hasActiveInternetConnection(context)) {
            Toast.makeText(PrincipalActivity.this, "Sem conexão com a Internet!", Toast.LENGTH_LONG).show();
        } else {
            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f); //1 to 0 alpha
            fadeOut.setDuration(300);
            fadeOut.setFillAfter(true);
            infoRota.startAnimation(fadeOut);
            // clearAnimation right after starting the fade cancels it, so the panel disappears
            // immediately once set to GONE below.
            infoRota.clearAnimation();

            // Positionando o mapa
            LatLng destino = new LatLng(latitudePrincipal, longitudePrincipal);

            CameraPosition cameraInitial = new CameraPosition.Builder()
                    .target(destino).zoom(18).tilt(50).build();

            map.animateCamera(CameraUpdateFactory
                    .newCameraPosition(cameraInitial), 2000, null);

            newPolyline.remove();

            infoRota.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A notification relaunching this screen carries the device's server id as a string.
     * findDevice turns it into a list index; when the id is unknown (-1) the current selection
     * stays.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            String retorno = extras.getString("idDeviceNotification", "");
            Log.e("idDevice", retorno);
            if (!retorno.equals("")) {
                int idDeviceRetornado = findDevice(Integer.parseInt(retorno));
                if (idDeviceRetornado != -1) {
                    idDevice = idDeviceRetornado;
                    reloadDevice();
                }
            }
        }
    }

    public void handleGetDirectionsResult(ArrayList<LatLng> directionPoints) {
        PolylineOptions rectLine = new PolylineOptions().width(5).color(Color.RED);

        for (int i = 0; i < directionPoints.size(); i++) {
            rectLine.add(directionPoints.get(i));
        }

        if (newPolyline != null) {
            newPolyline.remove();
        }

        newPolyline = map.addPolyline(rectLine);

        // Positionando o mapa
        LatLng recebido = new LatLng(myLatitude, myLongitude);

        CameraPosition cameraInitial = new CameraPosition.Builder()
                .target(recebido).zoom(18).tilt(50).build();

        map.animateCamera(CameraUpdateFactory
                .newCameraPosition(cameraInitial), 2000, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.principal, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home icon toggles the side menu, refresh reloads the current device, and the
        // messaging item opens the contact dialog. Settings is consumed without doing anything,
        // and other ids go to the superclass.
        switch (item.getItemId()) {
            // Clicou no ícone do SlidingMenu
            case android.R.id.home:
                menu.toggle();
                break;
            case R.id.action_settings:
                break;
            case R.id.refresh:
                reloadDevice();
                break;
            case R.id.whatsapp:
                showMessageWhatsapp();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Contact dialog with two WhatsApp chat links, whose text is prefilled with the user's name
     * and login, and a phone option. The phone option first requests CALL_PHONE when needed; on a
     * later grant onRequestPermissionsResult places the call.
     */
    private void showMessageWhatsapp() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout_sitting = getLayoutInflater().inflate( R.layout.alert_whatsapp, null);
        builder.setView(layout_sitting);

        Button btnClose = layout_sitting.findViewById(R.id.btnClose);

        TextView txtFinanceiro = layout_sitting.findViewById(R.id.txtFinanceiro);
        TextView txtSuporte = layout_sitting.findViewById(R.id.txtSuporte);
        TextView txtTelephone = layout_sitting.findViewById(R.id.txtTelephone);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        btnClose.setOnClickListener(view -> alertDialog.dismiss());

        txtFinanceiro.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=5500000000001&text=Meu nome é *" + user.nome + "* e meu usuário é *" + user.login + "*"));
            startActivity(intent);
        });

        txtSuporte.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=5500000000002&text=Meu nome é *" + user.nome + "* e meu usuário é *" + user.login + "*"));
            startActivity(intent);
        });

        txtTelephone.setOnClickListener(view -> {
            String[] permissions = {Manifest.permission.CALL_PHONE};
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, REQUEST_CALL_PERMISSION);
                Toast.makeText(this, "Você precisa dar permissão de ligação para este aplicativo!", Toast.LENGTH_LONG).show();

            } else {
                startCallCentral();
            }
        });
    }

    public void startCallCentral() {
        // ACTION_CALL dials without a confirmation screen, which is why CALL_PHONE must be granted
        // before this runs.
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "00000000000")));
    }

    /**
     * Alternates between satellite and normal map type on each call, using isMap to remember the
     * current one.
     */
    public void changeSatelite(View v) {
        if (isMap) {
            isMap = false;
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else {
            isMap = true;
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * With a fence in place this removes it (radius "0", block "false"). Otherwise it offers radii
     * that map by list position to meters: "10 Km" is position 2, giving 10000. "Cancelar" is
     * position 6 with no case, so it only closes the list.
     */
    public void changeCerca(View view) {
        if (isCerca) {
            loading = ActivityUtils.createLoading(tempThis);
            loading.setCancelable(false);
            loading.show();
            new Cerca().execute("remove", "0", "false");
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Escolha o raio de sua cerca eletrônica");
            String[] types = {"300 metros", "1 Km", "10 Km", "50 Km", "100 Km", "200 Km", "Cancelar"};
            builder.setItems(types, (dialog, which) -> {
                dialog.dismiss();

                switch (which) {
                    case 0:
                        setAutomaticBlock(300);
                        break;
                    case 1:
                        setAutomaticBlock(1000);
                        break;
                    case 2:
                        setAutomaticBlock(10000);
                        break;
                    case 3:
                        setAutomaticBlock(50000);
                        break;
                    case 4:
                        setAutomaticBlock(100000);
                        break;
                    case 5:
                        setAutomaticBlock(200000);
                        break;
                }
            });
            builder.show();
        }
    }

    public void changeVelocidade(View view) {
        // An existing limit is removed right away. The label is hidden before the server answers,
        // and SpeedLimit updates the rest on success.
        if (hasSpeedLimit) {
            loading = ActivityUtils.createLoading(tempThis);
            loading.setCancelable(false);
            loading.show();
            txtSpeedLimit.setVisibility(View.GONE);
            new SpeedLimit().execute("remove", "0", "false");
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            LayoutInflater inflater = getLayoutInflater();
            View layout_sitting = inflater.inflate(R.layout.alert_speedlimit, null);
            builder.setView(layout_sitting);

            Button btnClose = (Button) layout_sitting.findViewById(R.id.btnClose);
            Button btnConfirm = (Button) layout_sitting.findViewById(R.id.btnConfirm);
            final SeekBar seekBar = (SeekBar) layout_sitting.findViewById(R.id.seekBar);
            // The bar runs 0 to 100 and every displayed and sent value adds 20, so limits range
            // from 20 to 120 km/h; progress 60 means 80 km/h.
            seekBar.incrementProgressBy(10);
            seekBar.setMax(100);
            seekBar.setProgress(0);
            final TextView txtValue = (TextView) layout_sitting.findViewById(R.id.txtValue);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    txtValue.setText(String.valueOf(progress + 20) + " Km/h");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();

            btnClose.setOnClickListener(ve -> {
                txtSpeedLimit.setVisibility(View.GONE);
                alertDialog.dismiss();
            });

            // Sends the chosen limit with block "true" and shows the label at once. This path
            // opens no loading dialog, and SpeedLimit.onPostExecute dismisses the current one when
            // it finishes.
            btnConfirm.setOnClickListener(ve -> {
                txtSpeedLimit.setVisibility(View.VISIBLE);
                new SpeedLimit().execute("create", "" + (seekBar.getProgress() + 20), "true");
                txtSpeedLimit.setText(seekBar.getProgress() + 20 + " Km/h");
                alertDialog.dismiss();
            });
        }
    }

    /**
     * Asks whether leaving the fence should block the vehicle. Either answer creates the fence
     * with the given radius in meters, differing only in the third argument, "true" or "false".
     */
    public void setAutomaticBlock(int raio) {

        final int raioFinal = raio;

        AlertDialog.Builder builder = new AlertDialog.Builder(PrincipalActivity.this);
        builder.setMessage("Deseja bloquear o veículo quando ele sair da cerca?");
        builder.setPositiveButton("Sim", (arg0, arg1) -> {
            loading = ActivityUtils.createLoading(PrincipalActivity.this);
            loading.setCancelable(false);
            loading.show();
            new Cerca().execute("create", "" + raioFinal, "true");
        });
        builder.setNegativeButton("Não", (arg0, arg1) -> {
            loading = ActivityUtils.createLoading(PrincipalActivity.this);
            loading.setCancelable(false);
            loading.show();
            new Cerca().execute("create", "" + raioFinal, "false");
        });
        builder.show();
    }

    /**
     * Opens Street View at the shown record's coordinates. If no app handles the intent,
     * startActivity throws and the dialog below offers the store page for the Street View app.
     */
    public void changeView(View view) {
        try {
            Intent stvIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "google.streetview:cbll=" + latitudePrincipal + "," + longitudePrincipal
                            + "&cbp=1,99.56,,1,-5.27&mz=21"));
            stvIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(stvIntent);

        }
        // se não tiver o app instalado ou não conseguir executar o app
        // chamada cai neste catch
        catch (Exception ex) {
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(
                            tempThis);
            builder.setTitle("Recurso indisponível");
            builder.setMessage("Não foi possível iniciar o Google Street View. Deseja efetuar o download deste recurso?");
            builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.google.android.street"));
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    Toast.makeText(getBaseContext(),
                            "Recurso indisponível!", Toast.LENGTH_LONG).show();
                }
            });
            alerta = builder.create();
            alerta.show();

        }
    }

    /**
     * Starts ObtemHistorico for the typed range. Without a connection only a toast appears,
     * although the caller has already switched the button to "Limpar mapa".
     */
    public void abreHistorico(String dataInicio, String dataTermino) {
        if (!hasActiveInternetConnection(context)) {
            Toast.makeText(PrincipalActivity.this, "Sem conexão com a Internet!", Toast.LENGTH_LONG).show();
        } else {
            loading = ActivityUtils.createLoading(tempThis);
            loading.setCancelable(false);
            loading.show();
            new ObtemHistorico().execute(dataInicio, dataTermino);
        }
    }

    /**
     * Clears the history view: empties the map, removes the trail and hides the history panel,
     * then redraws the live state. When offset differs from 1 the offset is reset and the device
     * reloads; otherwise ObtemEndereco redraws from receiveds[0]. With no records the dialog is
     * dismissed here, since no task would dismiss it.
     */
    public void fecharHistorico(View view) {
        if (!hasActiveInternetConnection(context)) {
            Toast.makeText(PrincipalActivity.this, "Sem conexão com a Internet!", Toast.LENGTH_LONG).show();
        } else {
            map.clear();
            loading = ActivityUtils.createLoading(tempThis);
            loading.setCancelable(false);
            loading.show();

            if (newPolylineHistory != null) {
                newPolylineHistory.remove();
            }

            infoHistorico.setVisibility(View.GONE);

            if (offset != 1) {
                quantidadeOffset.setProgress(1);
                offset = 1;
                primeiraVez = true;
                new CarregarDevice().execute("" + idDevice);

                editor = settings.edit();
                editor.putInt("idDevice", idDevice);
                editor.commit();
            } else {
                // After a history search, receiveds holds the searched records, so index 0 is the
                // first record of that period, not a fresh latest position.
                if (!receiveds.isEmpty()) {
                    new ObtemEndereco().execute(receiveds.get(0).latitude, receiveds.get(0).longitude, "0", "0");
                } else {
                    loading.dismiss();
                }
            }
        }
    }

    /**
     * Block action from the side menu. It does the same as the block panel's button and also fades
     * in the blocked banner; it does not touch the panel's buttons.
     */
    public void abreBloquear(View view) {
        if (!hasActiveInternetConnection(context)) {
            Toast.makeText(PrincipalActivity.this, "Sem conexão com a Internet!", Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(tempThis);
            builder.setTitle("Bloquear");
            builder.setMessage("Você tem certeza que deseja BLOQUEAR este dispositivo?");
            builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    infoBlocked.bringToFront();
                    infoBlocked.setVisibility(View.VISIBLE);
                    AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                    fadeIn.setDuration(300);
                    fadeIn.setFillAfter(true);
                    infoBlocked.startAnimation(fadeIn);

                    if (menu.isMenuShowing()) {
                        menu.toggle(true);
                    }

                    loading = ActivityUtils.createLoading(tempThis);
                    loading.setCancelable(false);
                    loading.show();
                    new BloquearDevice().execute(devices.get(idDevice).imei, "block");
                    devices.get(idDevice).bloqueado = true;

                    new VerificaStatusDispositivo().execute(devices.get(idDevice).imei, "block");
                    map.clear();
                    map.addMarker(new MarkerOptions().position(posicaoMomentoBackup).title(devices.get(idDevice).nome).snippet(stringInfoMapBackup).icon(BitmapDescriptorFactory.fromResource(R.drawable.marca1_blocked)));
                }
            });
            builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                }
            });
            alerta = builder.create();
            alerta.show();
        }
    }

    /**
     * Unblock action from the side menu. It hides the blocked banner and then follows the same
     * steps as the panel's unblock button.
     */
    public void fecharBloquear(View view) {
        if (!hasActiveInternetConnection(context)) {
            Toast.makeText(PrincipalActivity.this, "Sem conexão com a Internet!", Toast.LENGTH_LONG).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(tempThis);
            builder.setTitle("Desbloquear");
            builder.setMessage("Você tem certeza que deseja DESBLOQUEAR este dispositivo?");
            builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f); //1 to 0 alpha
                    fadeOut.setDuration(300);
                    fadeOut.setFillAfter(true);
                    infoBlocked.startAnimation(fadeOut);
                    // As in fecharRota, clearing the fade right away makes the banner vanish
                    // immediately.
                    infoBlocked.clearAnimation();
                    infoBlocked.setVisibility(View.GONE);

                    loading = ActivityUtils.createLoading(tempThis);
                    loading.setCancelable(false);
                    loading.show();
                    new BloquearDevice().execute(devices.get(idDevice).imei, "unblock");
                    new VerificaStatusDispositivo().execute(devices.get(idDevice).imei, "unblock");
                    devices.get(idDevice).bloqueado = false;

                    map.clear();
                    map.addMarker(new MarkerOptions().position(posicaoMomentoBackup).title(devices.get(idDevice).nome).snippet(stringInfoMapBackup).icon(BitmapDescriptorFactory.fromResource(R.drawable.marca1)));
                }
            });
            builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                }
            });
            alerta = builder.create();
            alerta.show();
        }
    }

    public void configurar(View view) {
        if (!hasActiveInternetConnection(context)) {
            Toast.makeText(PrincipalActivity.this, "Sem conexão com a Internet!", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, Configuracoes.class);
            startActivity(intent);
        }
    }

    /**
     * Empty on purpose as the code stands; a layout click handler can still reference it.
     */
    public void abreMapa(View view) {
    }

    /**
     * Overridden with an empty body, so the back key does not leave this screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Logout needs the connection, because SairWebservice must tell the server which login and
     * registration id to drop.
     */
    public void sair(View view) {
        if (!hasActiveInternetConnection(context)) {
            Toast.makeText(PrincipalActivity.this, "Sem conexão com a Internet!", Toast.LENGTH_LONG).show();
        } else {
            loading = ActivityUtils.createLoading(tempThis);
            loading.setCancelable(false);
            loading.show();

            new SairWebservice().execute(user.login, regId);
        }
    }

    @Override
    public void setPresenter(PrincipalContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public Activity activity() {
        return this;
    }

    @Override
    public Context context() {
        return this;
    }

    /**
     * Returns true as soon as any network reports CONNECTED. It checks the link state only and
     * sends no request.
     */
    public boolean isNetworkAvailable(Context mContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();

            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean hasActiveInternetConnection(Context mContext) {
        if (isNetworkAvailable(mContext)) {
            return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 1 is the location request from onCreate, and a grant reads the last position. The
        // notification request (code 2) has no case, so its result is not acted on here.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadUserPosition();
                } else {
                    Toast.makeText(PrincipalActivity.this, "Não foi possível obter sua posição GPS", Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case REQUEST_CALL_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCallCentral();
                } else {
                    Toast.makeText(PrincipalActivity.this, "Não foi possível realizar a ligação", Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Reads the last known location from the best provider, which may be disabled because
     * enabledOnly is false, then asks for notification permission. Without either location
     * permission it returns before both steps.
     */
    public void loadUserPosition() {
        LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        String provider = manager.getBestProvider(criteria, false);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Location location = manager.getLastKnownLocation(provider);

        int requestPermissionCode = 2;
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                requestPermissionCode);

        // getLastKnownLocation can return null. The exception is swallowed, so the coordinates
        // keep their previous values, 0 on first use.
        try {
            myLatitude = location.getLatitude();
            myLongitude = location.getLongitude();
        } catch (NullPointerException e) {
        }
    }

    /**
     * Reloads the selected device from the server. The loading dialog here is cancelable, unlike
     * the others. The history and blocked panels are hidden first so they do not show stale data
     * over the new position.
     */
    public void reloadDevice() {
        if (!hasActiveInternetConnection(context)) {
            Toast.makeText(PrincipalActivity.this, "Sem conexão com a Internet!", Toast.LENGTH_LONG).show();
        } else {
            loading = ActivityUtils.createLoading(tempThis);
            loading.setCancelable(true);
            loading.show();

            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
            fadeOut.setDuration(300);
            fadeOut.setFillAfter(true);
            infoHistorico.startAnimation(fadeOut);
            infoHistorico.clearAnimation();
            infoHistorico.setVisibility(View.GONE);

            AlphaAnimation fadeOut2 = new AlphaAnimation(1.0f, 0.0f);
            fadeOut2.setDuration(300);
            fadeOut2.setFillAfter(true);
            infoBlocked.startAnimation(fadeOut2);
            infoBlocked.clearAnimation();
            infoBlocked.setVisibility(View.GONE);

            primeiraVez = true;
            new CarregarDevice().execute("" + idDevice);

            editor = settings.edit();
            editor.putInt("idDevice", idDevice);
            editor.commit();
        }
    }

    /**
     * Linear search by server id that returns the first matching list index, or -1 when the id is
     * not in devices.
     */
    public int findDevice(int idDeviceNotification) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).id == idDeviceNotification) {
                Log.e("QRV", devices.get(i).nome);
                return i;
            }
        }

        return -1;
    }

    /**
     * The selected toggle is white with blue text and an unselected one is blue with white text,
     * so the three mode buttons show which one is active.
     */
    public void setToggleValue(boolean status, FancyButton button) {
        if (status) {
            button.setBackgroundColor(Color.WHITE);
            button.setTextColor(Color.parseColor("#116aa5"));
        } else {
            button.setBackgroundColor(Color.parseColor("#116aa5"));
            button.setTextColor(Color.WHITE);
        }
    }

    /**
     * Loads everything for the selected device in two requests on the background thread: the
     * device list, then the latest record of devices[idDevice]. onPostExecute rebuilds the menu
     * and tab state, then hands off to ObtemEndereco to draw the position.
     */
    class CarregarDevice extends AsyncTask<String, Integer, Boolean> {

        /**
         * Per-device scratch values reused across loop iterations. Each iteration resets them, so
         * one device's fence or limit does not carry over to the next.
         */
        int raioCerca;
        double latitudeCerca, longitudeCerca;
        Boolean isCercaAtiva;
        Boolean hasSpeedLimit;
        int speedLimit;
        PrincipalActivity principalActivity = PrincipalActivity.this;

        private CarregarDevice() {
        }

        /**
         * Any exception here, including a null reply, makes the result false. onPostExecute then
         * clears loginSalvo and returns to login.
         */
        protected Boolean doInBackground(String... posicao) {
            boolean resul = false;

            List<NameValuePair> parametros = new ArrayList<NameValuePair>(2);
            parametros.add(new BasicNameValuePair("idUsuario", "" + user.id));
            parametros.add(new BasicNameValuePair("registerId", regId));

            JSONParser httpParser = new JSONParser();
            JSONObject json = httpParser.getJSONFromUrl(servidor.retornaWebservice() + "index/carregar-device", parametros);

            try {
                if (json.getBoolean("status")) {
                    resul = true;
                    JSONArray jsonDevices = json.getJSONArray("devices");

                    // Cleared only after a positive status, so on failure the previous device list
                    // is kept.
                    devices.clear();

                    for (int i = 0; i < jsonDevices.length(); i++) {
                        JSONObject objeto = jsonDevices.getJSONObject(i);

                        int id = objeto.getInt("id");
                        Boolean celular = objeto.getBoolean("celular");

                        // Phone entries carry only id and name. The rest of the constructor gets
                        // empty and zero values, and the rest of the code tells phones apart
                        // through Device.celular.
                        if (celular) {
                            String nome = objeto.getString("nome");
                            Device device = new Device(id, "", "", "", nome, "", false, 0, 0, false, false, false, 0, 0.0, 0.0, true, false, 0, 0, "");
                            devices.add(device);
                        } else {
                            String imei = objeto.getString("imei");
                            String telefone = objeto.getString("telefone");
                            String tipo = objeto.getString("tipo");
                            String nome = objeto.getString("nome");
                            String descricao = objeto.getString("descricao");
                            Boolean ignicao =objeto.getBoolean("ignicao");
                            Boolean portatil =objeto.getBoolean("portatil");
                            // Without an active fence the center and radius are zeroed, so the
                            // device's stored circle data is 0.
                            isCercaAtiva = false;
                            if (objeto.getBoolean("cerca")) {
                                isCercaAtiva = true;
                                raioCerca = objeto.getInt("raio");
                                latitudeCerca = objeto.getDouble("latitude");
                                longitudeCerca = objeto.getDouble("longitude");
                            } else {
                                raioCerca = 0;
                                latitudeCerca = 0;
                                longitudeCerca = 0;
                            }

                            hasSpeedLimit = false;
                            if (objeto.getBoolean("hasSpeedLimit")) {
                                hasSpeedLimit = true;
                                speedLimit = objeto.getInt("speedLimit");
                            } else {
                                speedLimit = 0;
                            }

                            // The two constructor calls differ only in the blocked flag, passed as
                            // the literal true or false.
                            bloqueado = objeto.getBoolean("bloqueado");
                            int blocks = objeto.getInt("blocks");
                            String dateBlock = objeto.getString("dateBlock");
                            Device device;
                            if (bloqueado) {
                                device = new Device(id, imei, telefone, tipo, nome, descricao, true, 0, 0, ignicao, portatil, isCercaAtiva, raioCerca, latitudeCerca, longitudeCerca, false, hasSpeedLimit, speedLimit, blocks, dateBlock);
                            } else {
                                device = new Device(id, imei, telefone, tipo, nome, descricao, false, 0, 0, ignicao, portatil, isCercaAtiva, raioCerca, latitudeCerca, longitudeCerca, false, hasSpeedLimit, speedLimit, blocks, dateBlock);
                            }

                            devices.add(device);
                        }
                    }

                    // The rest of the load runs only when the server returned at least one device;
                    // with none, onPostExecute leaves the screen as it was.
                    if (devices.size() > 0) {
                        LocalSettings localSettings = LocalSettings.getLocalSettings(context);
                        localSettings.setDevices(devices);

                        // If the block panel is open, its buttons are reset to the refreshed
                        // blocked state. View changes are posted with runOnUiThread because this
                        // runs on the background thread.
                        if (menuIsOpen && menuMomento == MENU_BLOQUEAR) {
                            final Button botaoBloquearInterno = (Button) menuInferiorMomento.findViewById(R.id.botaoBloquearInterno);
                            final Button botaoDesbloquearInterno = (Button) menuInferiorMomento.findViewById(R.id.botaoDesbloquearInterno);

                            tempThis.runOnUiThread(() -> {
                                botaoBloquearInterno.setEnabled(true);
                                botaoDesbloquearInterno.setEnabled(true);

                                botaoBloquearInterno.setAlpha(1f);
                                botaoDesbloquearInterno.setAlpha(1f);
                            });

                            if (devices.get(idDevice).bloqueado) {
                                tempThis.runOnUiThread(() -> {
                                    botaoBloquearInterno.setEnabled(false);
                                    botaoDesbloquearInterno.setEnabled(true);

                                    botaoBloquearInterno.setAlpha(0.4f);
                                });
                            } else {
                                tempThis.runOnUiThread(() -> {
                                    botaoBloquearInterno.setEnabled(true);
                                    botaoDesbloquearInterno.setEnabled(false);

                                    botaoDesbloquearInterno.setAlpha(0.4f);
                                });
                            }
                        }

                        // Second request: the single latest record (quantidadeRegistros "1") for
                        // the selected device. Phones send their server id as idCelular as well.
                        List<NameValuePair> parametros2 = new ArrayList<NameValuePair>(2);
                        parametros2.add(new BasicNameValuePair("imei", devices.get(idDevice).imei));
                        parametros2.add(new BasicNameValuePair("quantidadeRegistros", "1"));
                        parametros2.add(new BasicNameValuePair("registerId", regId));

                        parametros2.add(new BasicNameValuePair("celular", "" + devices.get(idDevice).celular));
                        if (devices.get(idDevice).celular) {
                            parametros2.add(new BasicNameValuePair("idCelular", "" + devices.get(idDevice).id));
                        }

                        JSONParser httpParser2 = new JSONParser();
                        JSONObject json2 = httpParser2.getJSONFromUrl(servidor.retornaWebservice() + "index/carregar-registros", parametros2);

                        try {
                            // Cleared before the status check, so a negative status leaves
                            // receiveds empty, and onPostExecute then clears the map without
                            // drawing a marker.
                            receiveds.clear();
                            if (json2.getBoolean("status")) {
                                JSONArray jsonArray = json2.getJSONArray("registros");

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject objeto = jsonArray.getJSONObject(i);

                                    if (!devices.get(idDevice).celular) {
                                        int id = objeto.getInt("id");
                                        String data = objeto.getString("data");
                                        String imei = objeto.getString("imei");
                                        String latitude = objeto.getString("latitude");
                                        String longitude = objeto.getString("longitude");
                                        // Speed comes as text and is truncated to whole km/h:
                                        // "57.9" becomes 57.
                                        int velocidade = (int) Double.parseDouble(objeto.getString("velocidade"));
                                        Received received = new Received(id, data, imei, "", latitude, "", longitude, "", "", velocidade, "", "", data, devices.get(idDevice).bloqueado);
                                        receiveds.add(received);
                                    } else {
                                        int id = objeto.getInt("id");
                                        String data = objeto.getString("data");
                                        String latitude = objeto.getString("latitude");
                                        String longitude = objeto.getString("longitude");
                                        int velocidade = 0;
                                        Received received = new Received(id, data, "", "", latitude, "", longitude, "", "", velocidade, "", "", data, false);
                                        receiveds.add(received);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Falha ao ler os registros: desfaz o login salvo e volta para a tela de login
                            settings = getSharedPreferences(PREFERENCIAS,
                                    Context.MODE_PRIVATE);
                            // At this point resul is already true, so after this redirect
                            // onPostExecute still runs its success path with whatever records were
                            // read.
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("loginSalvo", false);
                            editor.commit();

                            Toast.makeText(PrincipalActivity.this, "Ocorreu um erro ao tentar conectar com o Servidor, por favor verifique sua conexão!", Toast.LENGTH_LONG).show();
                            Intent i = new Intent(PrincipalActivity.this, MainActivity.class);
                            i.putExtra("sair", true);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                    }
                }
            } catch (Exception e) {
                // A failure in the first request or in the device parsing ends here; the printed
                // message is the only trace.
                System.err.println(e.getMessage());
                resul = false;
            }

            return resul;
        }

        protected void onPostExecute(Boolean resultado) {
            if (resultado) {
                if (devices.size() > 0) {
                    // Rebuilds the side list from scratch. Trackers and phones use different item
                    // layouts, and each item's view id is its list index.
                    listaDispositivos.removeAllViews();

                    for (int i = 0; i < devices.size(); i++) {
                        View item;

                        if (!devices.get(i).celular) {
                            item = getLayoutInflater().inflate(R.layout.item_dispositivo, listaDispositivos, false);
                        } else {
                            item = getLayoutInflater().inflate(R.layout.item_celular, listaDispositivos, false);
                        }

                        TextView txtNomeDispositivo = (TextView) item.findViewById(R.id.txtNomeDispositivo);
                        txtNomeDispositivo.setText(devices.get(i).nome);
                        TextView txtPlaca = (TextView) item.findViewById(R.id.txtPlaca);
                        txtPlaca.setText(devices.get(i).descricao);
                        item.setId(i);
                        // Copies the loop index into a local so each item's listener captures its
                        // own position.
                        int indiceDevice = i;

                        LinearLayout btnOpenDevice = (LinearLayout) item.findViewById(R.id.btnOpenDevice);
                        // Tapping an item makes that index the selection, saves it, closes the
                        // menu and reloads through a new CarregarDevice.
                        btnOpenDevice.setOnClickListener(v -> {
                            if (!hasActiveInternetConnection(context)) {
                                Toast.makeText(PrincipalActivity.this, "Sem conexão com a Internet!", Toast.LENGTH_LONG).show();
                            } else {
                                loading = ActivityUtils.createLoading(tempThis);
                                loading.setCancelable(false);
                                loading.show();

                                if (menu.isMenuShowing()) {
                                    menu.toggle(true);
                                }

                                nomeDeviceMomento = devices.get(indiceDevice).nome;
                                idDevice = indiceDevice;
                                primeiraVez = true;

                                new CarregarDevice().execute("" + indiceDevice);

                                editor = settings.edit();
                                editor.putInt("idDevice", indiceDevice);
                                editor.commit();
                            }
                        });

                        listaDispositivos.addView(item);

                        // Values copied for the edit dialog. The dialog's third label is the
                        // device type followed by its IMEI.
                        String imei = devices.get(i).imei;
                        String nome = devices.get(i).nome;
                        String descricao = devices.get(i).descricao;
                        String nomeDevice = devices.get(i).tipo + " " + devices.get(i).imei;

                        ImageView btnEdit = item.findViewById(R.id.btnEdit);
                        // Saving needs both name and description non-blank after trimming and a
                        // connection. On success Description restarts this screen.
                        btnEdit.setOnClickListener(v -> ActivityUtils.showInputDialog(PrincipalActivity.this, nome, descricao, nomeDevice, (nomeF, descricaoF) -> {
                            if (nomeF.trim().isEmpty() || descricaoF.trim().isEmpty()) {
                                Toast.makeText(PrincipalActivity.this, "Preencha todos os campos!", Toast.LENGTH_LONG).show();
                            } else {
                                if (!hasActiveInternetConnection(context)) {
                                    Toast.makeText(PrincipalActivity.this, "Sem conexão com a Internet!", Toast.LENGTH_LONG).show();
                                } else {
                                    new Description().execute(imei, nomeF, descricaoF);
                                }
                            }
                        }));
                    }

                    // Atualiza título e botões conforme o tipo de equipamento
                    tempThis.runOnUiThread(() -> {
                        // Title shows the selected device name and the subtitle greets the user.
                        // Trackers get every tab plus the fence and speed buttons. Phones get only
                        // history and info at full opacity, and the fence and speed buttons become
                        // invisible and disabled.
                        tempThis.setTitle(devices.get(idDevice).nome);

                        // Atualiza subtitle com nome do usuário
                        getSupportActionBar().setSubtitle("Olá " + user.nome + "!");

                        if (!devices.get(idDevice).celular) {
                            // Equipamentos: liberar todas as ações de menu
                            botaoAlerta.setAlpha(1);
                            botaoHistorico.setAlpha(1);
                            botaoBloquear.setAlpha(1);
                            botaoRota.setAlpha(1);
                            botaoInfo.setAlpha(1);
                            botaoHorarios.setAlpha(1);
                            // Botões adicionais (flutuantes) visíveis e habilitados
                            botaoCerca.setAlpha(1f);
                            botaoCerca.setEnabled(true);
                            botaoSpeedLimit.setAlpha(1f);
                            botaoSpeedLimit.setEnabled(true);
                        } else {
                            // Celulares: apenas Histórico e Info em destaque; demais esmaecidos
                            botaoAlerta.setAlpha(0.4f);
                            botaoHistorico.setAlpha(1f);
                            botaoBloquear.setAlpha(0.4f);
                            botaoRota.setAlpha(0.4f);
                            botaoInfo.setAlpha(1f);
                            botaoHorarios.setAlpha(0.4f);
                            // Botões adicionais desabilitados e ocultos
                            botaoCerca.setAlpha(0f);
                            botaoCerca.setEnabled(false);
                            botaoSpeedLimit.setAlpha(0f);
                            botaoSpeedLimit.setEnabled(false);
                            Toast.makeText(PrincipalActivity.this, "Este dispositivo é um QRVPlus", Toast.LENGTH_LONG).show();
                        }
                    });

                    // Missing preference counts as enabled.
                    if (settings.getBoolean("recebeNotificacao", true)) {
                        ignicao = true;
                    } else {
                        ignicao = false;
                    }

                    if (devices.get(idDevice).alarmeCerca == 1) {
                        cerca = true;
                    } else {
                        cerca = false;
                    }

                    // The speed label shows the stored limit only when the device has one.
                    if (devices.get(idDevice).hasSpeedLimit) {
                        txtSpeedLimit.setText(devices.get(idDevice).speedLimit + " Km/h");
                        txtSpeedLimit.setVisibility(View.VISIBLE);
                    } else {
                        txtSpeedLimit.setVisibility(View.GONE);
                    }

                    // With no record there is nothing to place, so the map is cleared and the
                    // dialog dismissed here. Otherwise ObtemEndereco takes over with mode "0"
                    // (clear and draw marker) and record index 0, and dismisses the dialog itself.
                    if (receiveds.isEmpty()) {
                        // Dispositivo ainda sem posição: nada a marcar no mapa
                        map.clear();
                        loading.dismiss();
                    } else {
                        new ObtemEndereco().execute(receiveds.get(0).latitude, receiveds.get(0).longitude, "0", "0");
                    }

                    // Offset mode draws all loaded records as a red trail and puts a small dot on
                    // every point except the first. The main marker comes from ObtemEndereco.
                    if (verificandoOffset) {
                        PolylineOptions rectLine = new PolylineOptions().width(5).color(Color.RED);

                        if (newPolylineHistory != null) {
                            newPolylineHistory.remove();
                        }

                        for (int i = 0; i < receiveds.size(); i++) {
                            // Obtendo a latitude e longitude
                            double latitude = Double.parseDouble(receiveds.get(i).latitude);
                            double longitude = Double.parseDouble(receiveds.get(i).longitude);

                            // Posicionando o mapa
                            posicaoMomento = new LatLng(latitude, longitude);

                            rectLine.add(posicaoMomento);

                            if (i != 0) {
                                map.addMarker(new MarkerOptions()
                                                .position(posicaoMomento)
                                                .title("")
                                                .snippet("")
                                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.dot_min))
                                );
                            }
                        }

                        newPolylineHistory = map.addPolyline(rectLine);
                        verificandoOffset = false;
                    }
                }
            } else {
                // Failure path of the load: the saved login is marked off and the user goes back
                // to login with the "sair" extra.
                settings = getSharedPreferences(PREFERENCIAS,
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("loginSalvo", false);
                editor.commit();

                Toast.makeText(PrincipalActivity.this, "Ocorreu um erro ao tentar conectar com o Servidor, por favor verifique sua conexão!", Toast.LENGTH_LONG).show();
                Intent i = new Intent(PrincipalActivity.this, MainActivity.class);
                i.putExtra("sair", true);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        }

    }

    /**
     * Logout: sends the login, the selected device's IMEI and the registration id. Success clears
     * every preference in the file and opens login. Failure shows a toast and opens login with the
     * "sair" extra. The loading dialog is dismissed in both cases.
     */
    private class SairWebservice extends AsyncTask<String, Integer, Boolean> {

        protected Boolean doInBackground(String... posicao) {
            boolean resul = false;

            List<NameValuePair> parametros = new ArrayList<NameValuePair>(2);
            parametros.add(new BasicNameValuePair("login", posicao[0]));
            parametros.add(new BasicNameValuePair("imei", devices.get(idDevice).imei));
            parametros.add(new BasicNameValuePair("registerId", posicao[1]));

            JSONParser httpParser = new JSONParser();
            JSONObject json = httpParser.getJSONFromUrl(servidor.retornaWebservice() + "index/sair", parametros);

            try {
                if (json.getBoolean("status")) {
                    resul = true;
                }
            } catch (Exception e) {
                // se houver um erro, salti valor falso para resul
                resul = false;
            }

            return resul;
        }

        protected void onPostExecute(Boolean resultado) {
            if (resultado) {
                settings.edit().clear().commit();
                Intent i = new Intent(PrincipalActivity.this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            } else {
                Toast.makeText(PrincipalActivity.this, "Ocorreu um erro ao tentar sair do aplicativo!", Toast.LENGTH_LONG).show();
                Intent i = new Intent(PrincipalActivity.this, MainActivity.class);
                i.putExtra("sair", true);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }

            loading.dismiss();
        }

    }

    /**
     * Sends an enable flag for the selected device's IMEI. Only a failure has a visible effect,
     * sending the user back to login with the "sair" extra.
     */
    private class SetIgnition extends AsyncTask<String, Integer, Boolean> {

        protected Boolean doInBackground(String... posicao) {
            boolean resul = false;

            List<NameValuePair> parametros = new ArrayList<NameValuePair>(2);
            parametros.add(new BasicNameValuePair("imei", devices.get(idDevice).imei));
            parametros.add(new BasicNameValuePair("enable", posicao[0]));
            parametros.add(new BasicNameValuePair("registerId", regId));

            JSONParser httpParser = new JSONParser();
            JSONObject json = httpParser.getJSONFromUrl(servidor.retornaWebservice() + "rastreador/sair", parametros);

            try {
                if (json.getBoolean("status")) {
                    resul = true;
                }
            } catch (Exception e) {
                // se houver um erro, salti valor falso para resul
                resul = false;
            }

            return resul;
        }

        protected void onPostExecute(Boolean resultado) {
            if (!resultado) {
                Toast.makeText(PrincipalActivity.this, "Ocorreu um erro ao tentar conectar com o Servidor, por favor verifique sua conexão!", Toast.LENGTH_LONG).show();
                Intent i = new Intent(PrincipalActivity.this, MainActivity.class);
                i.putExtra("sair", true);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        }

    }

    /**
     * Same kind of request over SOAP 1.1 with ksoap2, sending IMEI, enable flag, radius and
     * registration id. Success means only that the call did not throw; the reply is just printed.
     */
    private class SetAroundAlarm extends AsyncTask<String, Integer, Boolean> {

        String NAMESPACE = "urn:qrvwsdl";
        String URL = "http://api.tracker.example/webservice/webservice.php";
        String SOAP_ACTION = "urn:qrvwsdl#around_alarm";
        String METHOD_NAME = "around_alarmRequest";

        protected Boolean doInBackground(String... posicao) {
            boolean resul = false;

            // The radius is re-read from preferences here so a value changed elsewhere is used.
            raio = settings.getInt("raio", 10);
            System.out.println("Raio: " + raio);

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
            request.addProperty("imei", devices.get(idDevice).imei);
            request.addProperty("enable", posicao[0]);
            request.addProperty("raio", raio);
            request.addProperty("register_id", regId);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);
            envelope.dotNet = true;

            HttpTransportSE envio = new HttpTransportSE(URL);

            try {
                envio.call(SOAP_ACTION, envelope);
                SoapObject response = (SoapObject) envelope.bodyIn;

                if (response != null) {
                    System.out.println(response.toString());
                }

                resul = true;
            } catch (Exception e) {
                // se houver um erro, salti valor falso para resul
                resul = false;
            }

            return resul;
        }

        protected void onPostExecute(Boolean resultado) {
            if (!resultado) {
                Toast.makeText(PrincipalActivity.this, "Ocorreu um erro ao tentar conectar com o Servidor, por favor verifique sua conexão!", Toast.LENGTH_LONG).show();
                Intent i = new Intent(PrincipalActivity.this, MainActivity.class);
                i.putExtra("sair", true);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        }

    }

    /**
     * Reverse-geocodes a position, then draws it. Arguments are latitude, longitude, mode ("0" to
     * clear the map first, "1" to skip the marker) and the index of the record in receiveds. The
     * geocoding reply fills the shared address fields, and onPostExecute draws the marker, fence,
     * camera move and info panel.
     */
    private class ObtemEndereco extends AsyncTask<String, Integer, Boolean> {

        JSONObject json = new JSONObject();
        double latitude, longitude;
        int idReceived;

        protected Boolean doInBackground(String... posicao) {
            boolean resul = false;

            latitude = Double.parseDouble(posicao[0]);
            longitude = Double.parseDouble(posicao[1]);

            isHistorico = posicao[2];
            idReceived = Integer.parseInt(posicao[3]);

            List<NameValuePair> parametros = new ArrayList<NameValuePair>(2);
            JSONParser httpParser = new JSONParser();

            // Uses the Google Geocoding API with the key from LocalSettings; the parameter list is
            // empty and all data is in the query string.
            json = httpParser.getJSONFromUrl("https://maps.googleapis.com/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&key=" + LocalSettings.getApiKey(), parametros);

            if (json != null) {
                try {
                    // Defaults are set first, and each component is then read by fixed position in
                    // the first result. When a position is absent the JSONException stops the
                    // reads, so later fields keep "Indisponível" while earlier ones keep their
                    // parsed values. Position 4 is skipped.
                    numero = "Indisponível";
                    endereco = "Indisponível";
                    bairro = "Indisponível";
                    cidade = "Indisponível";
                    estado = "Indisponível";
                    pais = "BR";
                    json = json.getJSONArray("results").getJSONObject(0);
                    numero = json.getJSONArray("address_components").getJSONObject(0).getString("short_name");
                    endereco = json.getJSONArray("address_components").getJSONObject(1).getString("short_name");
                    bairro = json.getJSONArray("address_components").getJSONObject(2).getString("short_name");
                    cidade = json.getJSONArray("address_components").getJSONObject(3).getString("short_name");
                    estado = json.getJSONArray("address_components").getJSONObject(5).getString("short_name");
                    pais = json.getJSONArray("address_components").getJSONObject(6).getString("short_name");
                } catch (JSONException e) {
                }

                // Any non-null reply counts as success, even if parsing failed, so a network error
                // is the only case that reaches the failure branch.
                resul = true;
            }

            return resul;
        }

        protected void onPostExecute(Boolean resultado) {
            if (resultado) {
                // Splits the record's timestamp at the space. The date part is reordered from
                // year-month-day to day/month/year. The time part is cut at the first "."; the dot
                // becomes "#" first because split takes a regular expression, in which "." would
                // match every character.
                String[] dataInteira = receiveds.get(idReceived).date.split(" ");
                String[] data = dataInteira[0].split("-");
                String[] hora = dataInteira[1].replace(".", "#").split("#");

                String latitudeObtida, longitudeObtida;
                DecimalFormat decimalFormat = new DecimalFormat("#.######");

                latitudeObtida = decimalFormat.format(Double.parseDouble(receiveds.get(idReceived).latitude)).replace(",", ".");

                longitudeObtida = decimalFormat.format(Double.parseDouble(receiveds.get(idReceived).longitude)).replace(",", ".");

                dataBackup = data[2] + "/" + data[1] + "/" + data[0];
                horaBackup = hora[0];
                latitudePrincipal = Double.parseDouble(receiveds.get(idReceived).latitude);
                longitudePrincipal = Double.parseDouble(receiveds.get(idReceived).longitude);

                // Live mode clears the map before drawing. The other modes keep what is there,
                // such as a history trail.
                if (isHistorico.equals("0")) {
                    map.clear();
                }

                // Posicionando o mapa
                LatLng recebido = new LatLng(latitude, longitude);
                // Saved for marker redraws after block or unblock and as the center of a new
                // fence.
                posicaoMomentoBackup = recebido;

                // The info window data travels as JSON in the marker snippet; MyInfoWindowAdapter
                // and the info window click listener parse it back into an InfoMap.
                InfoMap info = new InfoMap(endereco + ", " + numero, bairro, cidade, estado, pais, latitude, longitude, receiveds.get(idReceived).velocidade, data[2] + "/" + data[1] + "/" + data[0] + " " +  hora[0]);
                String infoJson = gson.toJson(info);
                stringInfoMapBackup = infoJson;

                // The marker icon follows the blocked flag stored in the record.
                if (!isHistorico.equals("1")) {
                    if (receiveds.get(idReceived).bloqueado) {
                        map.addMarker(new MarkerOptions()
                                        .position(recebido)
                                        .title(devices.get(idDevice).nome)
                                        .snippet(infoJson)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marca1_blocked))
                        );
                    } else {
                        map.addMarker(new MarkerOptions()
                                        .position(recebido)
                                        .title(devices.get(idDevice).nome)
                                        .snippet(infoJson)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marca1))
                        );
                    }
                }

                // An active fence is drawn from the device's stored center and radius in meters as
                // a translucent red circle with a thin black border. Otherwise a previously drawn
                // circle is removed and the fence button reset.
                if (devices.get(idDevice).cerca) {
                    botaoCerca.setImageResource(R.drawable.cerca_ligada);
                    LatLng recebidoCerca = new LatLng(devices.get(idDevice).latitude, devices.get(idDevice).longitude);

                    int raio = devices.get(idDevice).raio;

                    drawnCircle = map.addCircle(new CircleOptions()
                            .center(recebidoCerca)
                            .radius(raio)
                            .strokeColor(Color.BLACK)
                            .strokeWidth(1)
                            .fillColor(Color.argb(60, 255, 0, 0)));

                    isCerca = true;
                } else {
                    if (drawnCircle != null) {
                        botaoCerca.setImageResource(R.drawable.cerca);
                        drawnCircle.remove();
                        isCerca = false;
                    }
                }

                // The speed button's icon follows whether a limit exists, and hasSpeedLimit is set
                // so changeVelocidade knows whether to remove or create.
                if (devices.get(idDevice).hasSpeedLimit) {
                    botaoSpeedLimit.setImageResource(R.drawable.velocired);
                    hasSpeedLimit = true;
                } else {
                    botaoSpeedLimit.setImageResource(R.drawable.veloci);
                    hasSpeedLimit = false;
                }

                // Movendo a câmera
                CameraPosition cameraInitial = new CameraPosition.Builder()
                        .target(recebido).zoom(18).tilt(50).build();

                // Tapping a marker's info window asks for driving directions from the phone's last
                // known position to that marker. Any error in parsing the snippet or starting the
                // request is ignored.
                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    InfoMap infoMap;

                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        infoMap = gson.fromJson(marker.getSnippet(), InfoMap.class);

                        try {
                            findDirections(myLatitude, myLongitude, infoMap.latitude, infoMap.longitude, "driving");
                        } catch (Exception e) {
                        }
                    }
                });

                map.setInfoWindowAdapter(new MyInfoWindowAdapter());

                // Moves the camera to the record at zoom 18 with tilt 50 over 3 s.
                map.animateCamera(CameraUpdateFactory
                        .newCameraPosition(cameraInitial), 3000, null);

                // Dismissed only if still showing, since another task may already have closed the
                // current dialog.
                if (loading.isShowing()) {
                    loading.dismiss();
                }

            } else {
                Toast.makeText(PrincipalActivity.this, "Ocorreu um erro ao tentar conectar com o Servidor, por favor verifique sua conexão!", Toast.LENGTH_LONG).show();

                if (loading.isShowing()) {
                    loading.dismiss();
                }

                // On failure the selection falls back to the first device, which is saved and
                // reloaded. If the reply keeps failing, this repeats with every new CarregarDevice
                // run.
                idDevice = 0;
                new CarregarDevice().execute("0");
                editor = settings.edit();
                editor.putInt("idDevice", 0);
                editor.commit();
            }

            // Runs on both paths, so the info panel always reflects the latest address and record
            // and opens if it was closed.
            initBottomContent();
        }

        /**
         * Packs the two endpoints and the travel mode under GetDirectionsAsyncTask's keys and
         * starts that task with the activity, which receives the route in
         * handleGetDirectionsResult.
         */
        public void findDirections(double fromPositionDoubleLat, double fromPositionDoubleLong, double toPositionDoubleLat, double toPositionDoubleLong, String mode) {
            Map<String, String> parametros = new HashMap<String, String>();
            parametros.put(GetDirectionsAsyncTask.USER_CURRENT_LAT, String.valueOf(fromPositionDoubleLat));
            parametros.put(GetDirectionsAsyncTask.USER_CURRENT_LONG, String.valueOf(fromPositionDoubleLong));
            parametros.put(GetDirectionsAsyncTask.DESTINATION_LAT, String.valueOf(toPositionDoubleLat));
            parametros.put(GetDirectionsAsyncTask.DESTINATION_LONG, String.valueOf(toPositionDoubleLong));
            parametros.put(GetDirectionsAsyncTask.DIRECTIONS_MODE, mode);

            new GetDirectionsAsyncTask(tempThis).execute(parametros);
        }

    }

    /**
     * Fetches the records of the selected device between the two typed date-time strings. They
     * replace receiveds, and onPostExecute draws them as a trail.
     */
    private class ObtemHistorico extends AsyncTask<String, Integer, Boolean> {

        protected Boolean doInBackground(String... posicao) {
            boolean resul = false;

            List<NameValuePair> parametros = new ArrayList<NameValuePair>(2);
            parametros.add(new BasicNameValuePair("imei", devices.get(idDevice).imei));
            parametros.add(new BasicNameValuePair("dataInicio", posicao[0]));
            parametros.add(new BasicNameValuePair("dataTermino", posicao[1]));
            parametros.add(new BasicNameValuePair("registerId", regId));
            parametros.add(new BasicNameValuePair("celular", "" + devices.get(idDevice).celular));
            if (devices.get(idDevice).celular) {
                parametros.add(new BasicNameValuePair("idCelular", "" + devices.get(idDevice).id));
            }

            JSONParser httpParser = new JSONParser();
            JSONObject json = httpParser.getJSONFromUrl(servidor.retornaWebservice() + "index/rota-app", parametros);

            try {
                if (json.getBoolean("status")) {
                    // A parse error part-way keeps the records read so far and still counts as
                    // success, so the trail may be shorter than the period.
                    try {
                        JSONArray jsonArray = json.getJSONArray("registros");

                        receiveds.clear();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject objeto = jsonArray.getJSONObject(i);

                            int id = objeto.getInt("id");
                            String data = objeto.getString("data");
                            String imei = objeto.getString("imei");
                            String latitude = objeto.getString("latitude");
                            String longitude = objeto.getString("longitude");
                            int velocidade = (int) Double.parseDouble(objeto.getString("velocidade"));
                            Received received = new Received(id, data, imei, "", latitude, "", longitude, "", "", velocidade, "", "", data, devices.get(idDevice).bloqueado);
                            receiveds.add(received);
                        }
                    } catch (Exception e) {
                        // os registros lidos até o erro continuam válidos
                        e.printStackTrace();
                    }

                    resul = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return resul;
        }

        protected void onPostExecute(Boolean resultado) {
            if (resultado) {
                PolylineOptions rectLine = new PolylineOptions().width(5).color(Color.RED);

                if (newPolylineHistory != null) {
                    newPolylineHistory.remove();
                }

                // Every record joins the red trail. Every record except the first also gets a dot
                // marker whose snippet holds only coordinates, speed and time, with empty address
                // fields.
                for (int i = 0; i < receiveds.size(); i++) {
                    // Obtendo a latitude e longitude
                    double latitude = Double.parseDouble(receiveds.get(i).latitude);
                    double longitude = Double.parseDouble(receiveds.get(i).longitude);

                    // Posicionando o mapa
                    LatLng recebido = new LatLng(latitude, longitude);

                    rectLine.add(recebido);

                    if (i != 0) {
                        String[] dataInteira = receiveds.get(i).date.split(" ");
                        String[] data = dataInteira[0].split("-");
                        String[] hora = dataInteira[1].replace(".", "#").split("#");

                        // Definindo a data
                        String dataTemporaria = data[2] + "/" + data[1] + "/" + data[0];
                        // Same timestamp handling as ObtemEndereco: day/month/year plus the time
                        // without fractional seconds.
                        String horaTemporaria = hora[0];

                        InfoMap info = new InfoMap("", "", "", "", "", latitude, longitude, receiveds.get(i).velocidade, dataTemporaria + " " + horaTemporaria);
                        String infoJson = gson.toJson(info);
                        // After the loop this holds the JSON of the last history point, so a later
                        // block or unblock redraws the marker with that snippet.
                        stringInfoMapBackup = infoJson;

                        map.addMarker(new MarkerOptions()
                                        .position(recebido)
                                        .title("Posição")
                                        .snippet(infoJson)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.dot_min))
                        );
                    }
                }

                newPolylineHistory = map.addPolyline(rectLine);

                // Closes the side menu so the trail is visible.
                if (menu.isMenuShowing()) {
                    menu.toggle(true);
                }
            } else {
                botaoProcurarRota.setText("Procurar");
                Toast.makeText(PrincipalActivity.this, "Ocorreu um erro ao tentar conectar com o Servidor, por favor verifique sua conexão!", Toast.LENGTH_LONG).show();
            }

            loading.dismiss();
        }

    }

    /**
     * Saves a new name and description for a device, identified by IMEI, sending the user's login
     * and password with them. A null reply counts as failure.
     */
    class Description extends AsyncTask<String, Integer, Boolean> {

        protected Boolean doInBackground(String... posicao) {
            boolean resul = false;
            List<NameValuePair> parametros = new ArrayList<NameValuePair>(2);
            JSONParser httpParser = new JSONParser();
            parametros.add(new BasicNameValuePair("imei", posicao[0]));
            parametros.add(new BasicNameValuePair("nome", posicao[1]));
            parametros.add(new BasicNameValuePair("descricao", posicao[2]));
            parametros.add(new BasicNameValuePair("login", "" + user.login));
            parametros.add(new BasicNameValuePair("password", "" + user.senha));
            JSONObject json = httpParser.getJSONFromUrl(servidor.retornaWebservice() + "index/save-description", parametros);

            try {
                if (json != null) {
                    if (json.getBoolean("status")) {
                        resul = true;
                    }
                } else {
                    resul = false;
                }
            } catch (Exception e) {
                resul = false;
                e.printStackTrace();
            }

            return resul;
        }

        protected void onPostExecute(Boolean resultado) {
            // On success this screen is replaced by a fresh instance carrying the current list
            // index, so the device list is rebuilt from the server with the new name.
            if (resultado) {
                Intent i = new Intent(PrincipalActivity.this, PrincipalActivity.class);
                i.putExtra("idDeviceNotification", "" + idDevice);
                // finish antes: com singleTop, uma tela ainda no topo receberia o intent em onNewIntent
                finish();
                startActivity(i);
                Toast.makeText(PrincipalActivity.this, "Dados salvos com sucesso!", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(PrincipalActivity.this, "Ocorreu um erro ao tentar salvar!", Toast.LENGTH_LONG).show();
            }

            loading.dismiss();
        }

    }

    /**
     * Creates or removes the speed limit of the selected device. Arguments are action, speed in
     * km/h and block flag. action and speed are stored only on a positive status, for
     * onPostExecute.
     */
    private class SpeedLimit extends AsyncTask<String, Integer, Boolean> {
        int speed;
        String action;

        protected Boolean doInBackground(String... posicao) {
            boolean resul = false;
            List<NameValuePair> parametros = new ArrayList<NameValuePair>(2);
            JSONParser httpParser = new JSONParser();
            parametros.add(new BasicNameValuePair("imei", devices.get(idDevice).imei));
            parametros.add(new BasicNameValuePair("idUsuario", "" + user.id));
            parametros.add(new BasicNameValuePair("action", posicao[0]));
            parametros.add(new BasicNameValuePair("speed", posicao[1]));
            parametros.add(new BasicNameValuePair("block", posicao[2]));
            JSONObject json = httpParser.getJSONFromUrl(servidor.retornaWebservice() + "index/speed-limit", parametros);

            try {
                if (json.getBoolean("status")) {
                    resul = true;
                    action = posicao[0];
                    speed = Integer.parseInt(posicao[1]);
                } else {
                    resul = false;
                }
            } catch (Exception e) {
                resul = false;
                e.printStackTrace();
            }

            return resul;
        }

        protected void onPostExecute(Boolean resultado) {
            if (resultado) {
                // Create turns the icon red, records the limit on the device object and shows the
                // label. Remove restores the icon and hides the label. The loading dialog is
                // dismissed either way.
                if (action.equals("create")) {
                    botaoSpeedLimit.setImageResource(R.drawable.velocired);
                    Toast.makeText(PrincipalActivity.this, "Limite de velocidade criado!", Toast.LENGTH_LONG).show();

                    hasSpeedLimit = true;
                    devices.get(idDevice).hasSpeedLimit = true;
                    devices.get(idDevice).speedLimit = speed;
                    txtSpeedLimit.setVisibility(View.VISIBLE);
                    txtSpeedLimit.setText(speed + " Km/h");
                } else {
                    botaoSpeedLimit.setImageResource(R.drawable.veloci);
                    Toast.makeText(PrincipalActivity.this, "Limite de velocidade removido!", Toast.LENGTH_LONG).show();

                    hasSpeedLimit = false;
                    devices.get(idDevice).hasSpeedLimit = false;
                    txtSpeedLimit.setVisibility(View.GONE);
                }
            } else {
                Toast.makeText(PrincipalActivity.this, "Ocorreu um erro ao tentar criar o limite de velocidade!\nTente novamente!", Toast.LENGTH_LONG).show();
            }

            loading.dismiss();
        }

    }

    /**
     * Creates or removes the electronic fence of the selected device. Arguments are action, radius
     * in meters and block flag. The center sent is always posicaoMomentoBackup, the last drawn
     * position.
     */
    private class Cerca extends AsyncTask<String, Integer, Boolean> {
        int raio;
        String action;

        protected Boolean doInBackground(String... posicao) {
            boolean resul = false;
            List<NameValuePair> parametros = new ArrayList<NameValuePair>(2);
            JSONParser httpParser = new JSONParser();
            parametros.add(new BasicNameValuePair("imei", devices.get(idDevice).imei));
            parametros.add(new BasicNameValuePair("idUsuario", "" + user.id));
            parametros.add(new BasicNameValuePair("action", posicao[0]));
            parametros.add(new BasicNameValuePair("raio", posicao[1]));
            parametros.add(new BasicNameValuePair("latitude", "" + posicaoMomentoBackup.latitude));
            parametros.add(new BasicNameValuePair("longitude", "" + posicaoMomentoBackup.longitude));
            parametros.add(new BasicNameValuePair("block", posicao[2]));
            JSONObject json = httpParser.getJSONFromUrl(servidor.retornaWebservice() + "index/cerca-eletronica", parametros);

            try {
                if (json.getBoolean("status")) {
                    resul = true;
                    action = posicao[0];
                    raio = Integer.parseInt(posicao[1]);
                } else {
                    resul = false;
                }
            } catch (Exception e) {
                resul = false;
            }

            return resul;
        }

        protected void onPostExecute(Boolean resultado) {
            if (resultado) {
                // Create draws the circle at once and copies center and radius into the device, so
                // the next ObtemEndereco redraws the same fence. Remove deletes the circle drawn
                // here or by ObtemEndereco.
                if (action.equals("create")) {
                    botaoCerca.setImageResource(R.drawable.cerca_ligada);
                    Toast.makeText(PrincipalActivity.this, "Cerca eletrônica criada com sucesso!", Toast.LENGTH_LONG).show();

                    drawnCircle = map.addCircle(new CircleOptions()
                            .center(posicaoMomentoBackup)
                            .radius(raio)
                            .strokeColor(Color.BLACK)
                            .strokeWidth(1)
                            .fillColor(Color.argb(60, 255, 0, 0)));

                    isCerca = true;
                    devices.get(idDevice).cerca = true;
                    devices.get(idDevice).raio = raio;
                    devices.get(idDevice).latitude = posicaoMomentoBackup.latitude;
                    devices.get(idDevice).longitude = posicaoMomentoBackup.longitude;
                } else {
                    botaoCerca.setImageResource(R.drawable.cerca);
                    Toast.makeText(PrincipalActivity.this, "Cerca eletrônica removida com sucesso!", Toast.LENGTH_LONG).show();

                    drawnCircle.remove();

                    isCerca = false;
                    devices.get(idDevice).cerca = false;
                }
            } else {
                Toast.makeText(PrincipalActivity.this, "Ocorreu um erro ao tentar criar sua cerca eletrônica!\nTente novamente!", Toast.LENGTH_LONG).show();
            }

            loading.dismiss();
        }

    }

    /**
     * Info window content for markers. The snippet JSON supplies speed and time, and one inflated
     * view is reused across markers.
     */
    class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private View myContentsView;
        InfoMap info;

        public MyInfoWindowAdapter() {
            myContentsView = getLayoutInflater().inflate(
                    R.layout.custom_info_window, null);
        }

        @Override
        public View getInfoContents(Marker marker) {

            // Markers with an empty snippet (the offset trail dots) switch the reused view to the
            // position_historico layout.
            if (!marker.getSnippet().equals("")) {
                info = gson.fromJson(marker.getSnippet(), InfoMap.class);

                TextView txtVelocidade = (TextView) myContentsView.findViewById(R.id.txtVelocidade);
                TextView txtData = (TextView) myContentsView.findViewById(R.id.txtData);
                txtVelocidade.setText(info.velocidade + " Km/h");
                txtData.setText(info.data);
            } else {
                myContentsView = getLayoutInflater().inflate(R.layout.position_historico, null);
            }

            return myContentsView;
        }

        /**
         * Returning null keeps the default window frame and puts getInfoContents' view inside it.
         */
        @Override
        public View getInfoWindow(Marker arg0) {
            return null;
        }
    }

    /**
     * First step of picking a history date: today is preselected, and the chosen day is kept in
     * the static dataPesquisa as dd/MM/yyyy before the time picker opens.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Month arrives zero-based from the picker, hence +1.
            dataPesquisa = String.format("%02d", day) + "/" + String.format("%02d", month + 1) + "/" + String.format("%02d", year);
            DialogFragment newFragment = new TimePickerFragment();
            newFragment.show(tempThis.getSupportFragmentManager(), "timePicker");
        }

    }

    /**
     * Second step: appends the chosen hour and minute to dataPesquisa and writes the result into
     * the start or end field, depending on dataSelecionada.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
        }

        /**
         * Hour and minute are appended without zero padding, so 9:05 is written as "9:5".
         */
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (dataSelecionada == 1) {
                dataInicioRota.setText(dataPesquisa + " " + hourOfDay + ":" + minute);
            } else {
                dataTerminoRota.setText(dataPesquisa + " " + hourOfDay + ":" + minute);
            }
        }

    }

    /**
     * Polls the server after a block or unblock until the reported state matches the request. It
     * waits 5 s, then checks every 5 s, passing the time the task started as "data". On success it
     * only dismisses the loading dialog; on an exception it returns to login.
     */
    class VerificaStatusDispositivo extends AsyncTask<String, Integer, Boolean> {
        boolean looping = true;

        protected Boolean doInBackground(String... posicao) {
            SimpleDateFormat formatar = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String data =  formatar.format(new Date());

            try {
                Thread.sleep(5000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            List<NameValuePair> parametros = new ArrayList<NameValuePair>(2);
            JSONParser httpParser = new JSONParser();
            parametros.add(new BasicNameValuePair("imei", posicao[0]));
            parametros.add(new BasicNameValuePair("idUsuario", "" + user.id));
            parametros.add(new BasicNameValuePair("registerId", regId));
            parametros.add(new BasicNameValuePair("data", data));

            try {
                int count = 1;
                // looping turns false at the top of the pass where count exceeds 23, so there are
                // at most 24 checks, about 2 minutes in all. Reaching the limit still returns true
                // even if the state never matched.
                while(looping) {
                    if (count > 23) {
                        looping = false;
                    }

                    JSONObject json = httpParser.getJSONFromUrl(servidor.retornaWebservice() + "index/verifica-status", parametros);
                    Boolean respostaBloqueio = json.getBoolean("bloqueado");

                    if (posicao[1].equals("block")) {
                        if (respostaBloqueio) {
                            looping = false;
                        }
                    } else if (posicao[1].equals("unblock")) {
                        if (!respostaBloqueio) {
                            looping = false;
                        }
                    }

                    // The 5 s pause also runs after a matching reply, so the dialog stays up at
                    // least 10 s in all.
                    Thread.sleep(5000);
                    count = count + 1;
                }
            } catch (Exception e) {
                System.err.println(e);
                return false;
            }

            return true;
        }

        protected void onPostExecute(Boolean resultado) {
            if (resultado) {
                if (loading.isShowing()) {
                    loading.dismiss();
                }
            } else {
                Toast.makeText(PrincipalActivity.this, "Ocorreu um erro ao tentar conectar com o Servidor, por favor verifique sua conexão!", Toast.LENGTH_LONG).show();
                Intent i = new Intent(PrincipalActivity.this, MainActivity.class);
                i.putExtra("sair", true);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        }
    }

    /**
     * Sends the block or unblock command for an IMEI. The result is the reply's status.
     * isBlockAction remembers which command ran, so onPostExecute counts only successful blocks.
     */
    class BloquearDevice extends AsyncTask<String, Integer, Boolean> {

        protected Boolean doInBackground(String... posicao) {
            System.out.println(posicao[1]);

            boolean resul = false;
            List<NameValuePair> parametros = new ArrayList<NameValuePair>(2);
            JSONParser httpParser = new JSONParser();
            parametros.add(new BasicNameValuePair("imei", posicao[0]));
            parametros.add(new BasicNameValuePair("operation", posicao[1]));
            parametros.add(new BasicNameValuePair("registerId", regId));
            JSONObject json = httpParser.getJSONFromUrl(servidor.retornaWebservice() + "index/bloquear", parametros);

            try {

                // A null reply or one without "status" throws here, making the result false and
                // leaving isBlockAction unchanged.
                resul = json.getBoolean("status");

                if (posicao[1].equals("block")) {
                    isBlockAction = true;
                } else {
                    isBlockAction = false;
                }
            } catch (Exception e) {
                // o aviso de erro é exibido em onPostExecute
                resul = false;
            }

            return resul;
        }

        protected void onPostExecute(Boolean resultado) {
            if (!resultado) {
                Toast.makeText(PrincipalActivity.this, "Ocorreu um erro ao tentar conectar com o Servidor, por favor verifique sua conexão!", Toast.LENGTH_LONG).show();
            } else {
                if (isBlockAction) {
                    // A successful block uses up one of the four monthly blocks; the label is
                    // updated only if the block panel has been inflated.
                    devices.get(idDevice).blocks = devices.get(idDevice).blocks + 1;
                    // abreBloquear (menu lateral) bloqueia sem que o painel de bloqueio tenha sido aberto
                    if (txtInfoBlock != null) {
                        txtInfoBlock.setText("Bloqueios Mensais Disponíveis: " + (4 - devices.get(idDevice).blocks) + "/4");
                    }
                }
            }

            // Runs after success and after failure: once four blocks are used, the block button of
            // the inflated panel is disabled and dimmed.
            if (devices.get(idDevice).blocks >= 4 && conteudoBloquear != null) {
                final Button botaoBloquearInterno = (Button) conteudoBloquear.findViewById(R.id.botaoBloquearInterno);
                botaoBloquearInterno.setEnabled(false);
                botaoBloquearInterno.setAlpha(0.4f);
            }
        }

    }

}
