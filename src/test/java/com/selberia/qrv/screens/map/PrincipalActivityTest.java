/*
 * Robolectric tests for PrincipalActivity. Each test builds the activity with an intent carrying a
 * user, then waits for the stubbed map to show a single marker named after the current device and
 * for the loading dialog to close. It then checks the title, the greeting subtitle, the device
 * menu rows, the bottom panel, the fence circle and the speed limit. Other tests drive the menu
 * rows, the edit dialog, the info panel, refresh, logout and new intents. They read back the
 * activity's shared preferences and the parameters StubServer recorded. The loads finish
 * asynchronously, so the helpers poll the main looper through TestSupport.idleUntil instead of
 * asserting straight after setup.
 */
package com.selberia.qrv.screens.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.selberia.qrv.R;
import com.selberia.qrv.TestSupport;
import com.selberia.qrv.data.LocalSettings;
import com.selberia.qrv.screens.login.MainActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PrincipalActivityTest {

    /**
     * Same preferences file the activity uses, so tests can seed loginSalvo or the saved user
     * before building the activity and read idDevice or an emptied file afterwards.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences(PrincipalActivity.PREFERENCIAS, Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        TestSupport.freshStart();
    }

    /** Idles until the map holds the named device's marker and the loading is gone, animations done. */
    private static void shows(PrincipalActivity activity, String nome) {
        // The condition needs exactly one marker, so a map still empty, or one holding the
        // previous device's marker beside the new one, keeps the wait going; map is null until the
        // activity has its map.
        TestSupport.idleUntil(() -> activity.map != null && activity.map.getMarkers().size() == 1
                && nome.equals(activity.map.getMarkers().get(0).getTitle()) && !activity.loading.isShowing());
        // Running one more second of looper time lets messages posted with a delay after the last
        // check run before the test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static PrincipalActivity open(Intent intent, String nome) {
        // setup() takes the activity through create, start and resume, which begins the load that
        // shows() waits for.
        PrincipalActivity activity = Robolectric.buildActivity(PrincipalActivity.class, intent).setup().get();
        shows(activity, nome);
        return activity;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The next activity started, past the permission requests (which name no component). */
    private static Intent started(PrincipalActivity activity, Class<?> type) {
        // A one-element array lets the lambda store the intent it polls. getNextStartedActivity
        // removes each intent it returns, so intents with no component are dropped until one
        // naming an activity arrives.
        Intent[] next = new Intent[1];
        TestSupport.idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent() != null);
        // The target is compared by class name because the intent names its component rather than
        // holding a class.
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void loadShowsTheDeviceOnTheMap() {
        PrincipalActivity activity = open(TestSupport.principalIntent(), "Fiat Uno");
        Marker marker = activity.map.getMarkers().get(0);
        assertEquals(R.drawable.marca1, marker.getIcon().getResourceId());
        assertEquals("Fiat Uno", activity.getTitle().toString());
        assertEquals("Olá Maria Silva!", activity.getSupportActionBar().getSubtitle().toString());
        // The four rows match the four devices saved to LocalSettings below; row 1 carries the
        // plate DEF-5678 and row 3 the phone.
        assertEquals(4, activity.listaDispositivos.getChildCount());
        View phone = activity.listaDispositivos.getChildAt(3);
        assertEquals("Celular da Maria", text(phone, R.id.txtNomeDispositivo));
        assertEquals("DEF-5678", text(activity.listaDispositivos.getChildAt(1), R.id.txtPlaca));
        assertEquals("Avenida Paulista, 1578 - Bela Vista - São Paulo - SP",
                text(activity.conteudoMenuInferior, R.id.txtEnderecoInterno));
        // The first device has no fence circle and a hidden speed limit, unlike the Hilux in the
        // next test.
        assertTrue(activity.map.getCircles().isEmpty());
        assertEquals(View.GONE, activity.txtSpeedLimit.getVisibility());
        assertEquals(4, LocalSettings.getLocalSettings(activity).getDevices().size());
    }

    @Test
    public void menuRowSwitchesToTheBlockedDeviceWithFenceAndSpeedLimit() {
        PrincipalActivity activity = open(TestSupport.principalIntent(), "Fiat Uno");
        // Opening row 1 switches the whole screen; shows() then waits until the single marker is
        // titled "Hilux".
        activity.listaDispositivos.getChildAt(1).findViewById(R.id.btnOpenDevice).performClick();
        shows(activity, "Hilux");
        assertEquals("Hilux", activity.getTitle().toString());
        // The stored device value is 1, the index of the tapped row.
        assertEquals(1, prefs.getInt("idDevice", -1));
        assertEquals(R.drawable.marca1_blocked, activity.map.getMarkers().get(0).getIcon().getResourceId());
        Circle fence = activity.map.getCircles().get(0);
        // Delta 0 requires the fence radius to be exactly 300.
        assertEquals(300, fence.getRadius(), 0);
        assertEquals(-23.5874, fence.getCenter().latitude, 1e-9);
        assertEquals(View.VISIBLE, activity.txtSpeedLimit.getVisibility());
        assertEquals("80 Km/h", activity.txtSpeedLimit.getText().toString());
        assertEquals("Desligada", text(activity.conteudoMenuInferior, R.id.txtStatusIgnicao));
    }

    @Test
    public void failedLoadTurnsSavedLoginOffAndReturnsToLogin() {
        // Seeded true so the test can see the failed load turn it off.
        prefs.edit().putBoolean("loginSalvo", true).commit();
        // A user with id 99 whose load fails, so the activity goes back to the login screen
        // instead of showing a map.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrincipalActivity.class)
                .putExtra("user", "{\"id\":99,\"nome\":\"Ninguém\",\"login\":\"x\"}");
        PrincipalActivity activity = Robolectric.buildActivity(PrincipalActivity.class, intent).setup().get();
        // The intent back to MainActivity must carry sair set to true; a missing extra reads as
        // false and fails.
        assertTrue(started(activity, MainActivity.class).getBooleanExtra("sair", false));
        // The default is true, so only an explicitly stored false passes.
        assertFalse(prefs.getBoolean("loginSalvo", true));
    }

    @Test
    public void withoutNetworkTheLoadingGivesWayToTheNotice() {
        // Both mobile and wifi are marked DISCONNECTED, so the activity sees no network at all.
        ShadowConnectivityManager rede = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        for (int tipo : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            rede.setNetworkInfo(tipo, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, tipo, 0, true,
                    NetworkInfo.State.DISCONNECTED));
        }
        PrincipalActivity activity = Robolectric.buildActivity(PrincipalActivity.class, TestSupport.principalIntent()).setup().get();
        assertEquals("Sem conexão com a Internet!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.loading.isShowing());
    }

    @Test
    public void aDeviceWithNoPositionYetOpensWithoutMarker() {
        // User 2 has other devices: the first is "Gol", and row 1 is "Strada", which has no
        // position yet.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrincipalActivity.class)
                .putExtra("user", "{\"id\":2,\"nome\":\"João Pereira\",\"login\":\"joao\"}");
        PrincipalActivity activity = open(intent, "Gol");
        activity.listaDispositivos.getChildAt(1).findViewById(R.id.btnOpenDevice).performClick();
        // shows() needs one marker, so this wait uses the title and the closed loading dialog
        // instead.
        TestSupport.idleUntil(() -> "Strada".equals(activity.getTitle().toString()) && !activity.loading.isShowing());
        assertTrue(activity.map.getMarkers().isEmpty());
    }

    @Test
    public void startedWithoutExtrasOpensTheSavedUsersMap() {
        // what a row of the notification history does, after a login saved the user
        prefs.edit().putString(PrincipalActivity.PROPERTY_USER, new Gson().toJson(TestSupport.DEMO)).commit();
        // The intent has no extras, so the greeting can only come from the user stored under
        // PROPERTY_USER.
        PrincipalActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), PrincipalActivity.class), "Fiat Uno");
        assertEquals("Olá Maria Silva!", activity.getSupportActionBar().getSubtitle().toString());
    }

    /**
     * Opens row 0's edit dialog and finds its two fields by their current text. The name field is
     * searched first, so found.get(0) is the name and found.get(1) the description. It then
     * confirms with the positive button and idles so the save request runs.
     */
    private static void editFirstRow(PrincipalActivity activity, String nome, String descricao) {
        activity.listaDispositivos.getChildAt(0).findViewById(R.id.btnEdit).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ArrayList<View> found = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(found, "Fiat Uno", View.FIND_VIEWS_WITH_TEXT);
        dialog.getWindow().getDecorView().findViewsWithText(found, "ABC-1234", View.FIND_VIEWS_WITH_TEXT);
        // Exactly two matches means each search hit one view; otherwise the indexes below would
        // point at the wrong field.
        assertEquals(2, found.size());
        ((TextView) found.get(0)).setText(nome);
        ((TextView) found.get(1)).setText(descricao);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editSavesTheNameAndTheReopenedMapShowsIt() {
        PrincipalActivity activity = open(TestSupport.principalIntent(), "Fiat Uno");
        editFirstRow(activity, "Uno Azul", "XYZ-0001");
        // After a save the activity starts a new PrincipalActivity and finishes; that intent is
        // reopened below to see the stored name.
        Intent reopen = started(activity, PrincipalActivity.class);
        // The description typed into the dialog reaches the server as the "descricao" parameter.
        assertEquals("XYZ-0001", StubServer.lastParams("index/save-description").get("descricao"));
        assertTrue(activity.isFinishing());
        PrincipalActivity again = open(reopen, "Uno Azul");
        assertEquals("Uno Azul", again.getTitle().toString());
    }

    @Test
    public void editWithAnEmptyFieldIsRefused() {
        PrincipalActivity activity = open(TestSupport.principalIntent(), "Fiat Uno");
        // A description of one space counts as empty, so validation refuses it before any request.
        editFirstRow(activity, "Uno Azul", " ");
        assertEquals("Preencha todos os campos!", ShadowToast.getTextOfLatestToast());
        // No parameters recorded means the save request was never sent.
        assertNull(StubServer.lastParams("index/save-description"));
    }

    @Test
    public void infoPanelShowsThePositionAndRefreshReloads() {
        PrincipalActivity activity = open(TestSupport.principalIntent(), "Fiat Uno");
        // The panel's first child before the click, so assertNotSame proves the info button put in
        // a new view.
        View before = activity.conteudoMenuInferior.getChildAt(0);
        activity.botaoInfo.performClick();
        View panel = activity.conteudoMenuInferior.getChildAt(0);
        assertNotSame(before, panel);
        assertEquals("Avenida Paulista, 1578 - Bela Vista - São Paulo - SP", text(panel, R.id.txtEnderecoInterno));
        assertEquals("Ligada - 0 Km/h", text(panel, R.id.txtStatusIgnicao));
        assertEquals("18:45:00 em 11/06/2024", text(panel, R.id.txtDataInterno));

        // Clearing the map first means shows() can only pass once the update button has drawn the
        // marker again; the menu refresh below is checked the same way.
        activity.map.clear();
        panel.findViewById(R.id.btnUpdate).performClick();
        shows(activity, "Fiat Uno");
        activity.map.clear();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        shows(activity, "Fiat Uno");
    }

    @Test
    public void logoutClearsThePreferencesAndReturnsToTheLoginForm() {
        prefs.edit().putBoolean("loginSalvo", true).commit();
        PrincipalActivity activity = open(TestSupport.principalIntent(), "Fiat Uno");
        ArrayList<View> sair = new ArrayList<>();
        // The logout entry is found by its label "Sair" inside the menu view.
        activity.menu.findViewsWithText(sair, "Sair", View.FIND_VIEWS_WITH_TEXT);
        sair.get(0).performClick();
        Intent login = started(activity, MainActivity.class);
        assertEquals("demo", StubServer.lastParams("index/sair").get("login"));
        // Every key is gone, including the seeded loginSalvo.
        assertTrue(prefs.getAll().isEmpty());
        // The intent it started must still open a working login screen, shown by btnEntrar
        // appearing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login).setup().get();
        TestSupport.idleUntil(() -> main.findViewById(R.id.btnEntrar) != null);
    }

    @Test
    public void notificationTapSwitchesTheOpenMapToItsDevice() {
        // The controller is kept so intents can be delivered to the running activity through
        // newIntent.
        ActivityController<PrincipalActivity> controller =
                Robolectric.buildActivity(PrincipalActivity.class, TestSupport.principalIntent()).setup();
        PrincipalActivity activity = controller.get();
        shows(activity, "Fiat Uno");
        // The first delivery has no idDeviceNotification extra and is followed at once by one
        // carrying "13"; only the second is expected to change the device.
        controller.newIntent(new Intent(activity, PrincipalActivity.class));
        controller.newIntent(new Intent(activity, PrincipalActivity.class).putExtra("idDeviceNotification", "13"));
        // The notification id "13" selects "Moto", and the stored device value becomes 2.
        shows(activity, "Moto");
        assertEquals("Moto", activity.getTitle().toString());
        assertEquals(2, prefs.getInt("idDevice", -1));
        // a portable device has no ignition state
        assertEquals(View.GONE, activity.conteudoMenuInferior.findViewById(R.id.viewIgnicao).getVisibility());
    }
}
