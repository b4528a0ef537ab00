/*
 * Exercises the map screen's actions against the stub server's shipped devices, using the
 * menu-index constants to choose a device. Every test first calls load, which seeds the last
 * device index and builds PrincipalActivity with the login intent. load then waits through idle
 * and empties the queue of started intents. Taps go through click and answer, which run
 * main-looper work after each press. Results are read from the map's shapes, the preferences,
 * toasts, dialogs and StubServer.lastParams, which holds the parameters of the last request to an
 * endpoint.
 */
package com.selberia.qrv.screens.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.selberia.qrv.R;
import com.selberia.qrv.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PrincipalActionsTest {

    /**
     * Positions in the device menu, stored as idDevice. The tests treat CELULAR as a phone with no
     * alert modes, MOTO as a device that cannot be blocked, and HILUX as one with no blocks left.
     */
    private static final int UNO = 0, HILUX = 1, MOTO = 2, CELULAR = 3;
    /**
     * The activity under test, assigned by load. It stays null until a test calls load.
     */
    private PrincipalActivity a;

    @Before
    public void setUp() {
        TestSupport.freshStart();
    }

    /** Opens the map on the device at that index of the menu, as the last session left it. */
    private void load(int device) {
        // commit is synchronous, so the activity reads this index during its setup.
        prefs().edit().putInt("idDevice", device).commit();
        a = Robolectric.buildActivity(PrincipalActivity.class, TestSupport.principalIntent()).setup().get();
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the bottom menu's animation
        // getNextStartedActivity removes the intent it returns, so this loop empties the queue.
        // Later checks then see only intents started by the test's own taps.
        while (shadowOf(a).getNextStartedActivity() != null) { } // the location permission's request
    }

    private void idle() {
        // Waits, up to TestSupport's 30 s limit, until the map exists, at least one marker is
        // placed and the loading dialog is closed.
        TestSupport.idleUntil(() -> a.map != null && !a.map.getMarkers().isEmpty() && !a.loading.isShowing());
    }

    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(PrincipalActivity.PREFERENCIAS, Context.MODE_PRIVATE);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        // Runs the work the click posted to the main looper, so views it shows or changes can be
        // read right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int icon(ImageView view) {
        // Robolectric tracks which resource id the drawable was created from, which is how the on
        // and off icons are told apart.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private Marker vehicle() {
        // The first marker on the map, which the tests read as the selected vehicle.
        return a.map.getMarkers().get(0);
    }

    /** Route history of Fiat Uno's shipped positions, then "Limpar mapa". */
    private void routeThenClear() {
        click(R.id.botaoHistoric);
        ((EditText) a.findViewById(R.id.dataInicioRota)).setText("10/06/2024 00:00");
        ((EditText) a.findViewById(R.id.dataTerminoRota)).setText("11/06/2024 23:59");
        click(R.id.botaoProcurarRota);
        // One polyline and a closed loading dialog show that the route response has been drawn.
        TestSupport.idleUntil(() -> a.map.getPolylines().size() == 1 && !a.loading.isShowing());
        // The second press acts as "Limpar mapa". Callers check that their fence or speed limit
        // survives this clearing.
        click(R.id.botaoProcurarRota);
        idle();
    }

    /** The map buttons lie below a strip that shows, so Satélite can be tapped. */
    private void assertButtonsBelow(View strip) {
        // Runs posted work first, so the positions compared reflect the strip being shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((View) a.findViewById(R.id.botaoCerca).getParent()).getTop() >= strip.getBottom());
    }

    private static boolean lit(View button) {
        // A selected alert button has a plain white background. The cast throws if the background
        // is not a ColorDrawable.
        return ((ColorDrawable) button.getBackground()).getColor() == Color.WHITE;
    }

    @Test
    public void alertModeIsStoredAndShown() {
        load(UNO);
        click(R.id.botaoAlerta);
        View silencioso = a.findViewById(R.id.botaoSilencioso), padrao = a.findViewById(R.id.botaoPadrao),
                alarme = a.findViewById(R.id.botaoAlarme);
        // Before any choice, the standard mode is shown as selected.
        assertTrue(lit(padrao));
        // Each pair is a button and the tipoNotificacao value it stores: silent 2, alarm 3,
        // standard 1. After each click only the matching button is lit.
        int[][] passos = {{R.id.botaoSilencioso, 2}, {R.id.botaoAlarme, 3}, {R.id.botaoPadrao, 1}};
        for (int[] passo : passos) {
            click(passo[0]);
            assertEquals(passo[1], prefs().getInt("tipoNotificacao", -1));
            assertEquals(passo[1] == 2, lit(silencioso));
            assertEquals(passo[1] == 1, lit(padrao));
            assertEquals(passo[1] == 3, lit(alarme));
        }
    }

    @Test
    public void phoneHasNoAlertModeButItsRoute() {
        load(CELULAR);
        click(R.id.botaoAlerta);
        // The phone has no alert-mode buttons, yet its route search still works.
        assertNull(a.findViewById(R.id.botaoSilencioso));
        click(R.id.botaoHistoric);
        ((EditText) a.findViewById(R.id.dataInicioRota)).setText("12/06/2024 00:00");
        ((EditText) a.findViewById(R.id.dataTerminoRota)).setText("12/06/2024 23:59");
        click(R.id.botaoProcurarRota);
        TestSupport.idleUntil(() -> a.map.getPolylines().size() == 1);
        // The phone's route is requested by idCelular, here 15, and its positions give a two-point
        // line.
        assertEquals("15", StubServer.lastParams("index/rota-app").get("idCelular"));
        assertEquals(2, a.map.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void routeHistoryThroughThePickersThenCleared() {
        load(UNO);
        click(R.id.botaoHistoric);
        EditText hoje = a.findViewById(R.id.dataInicioRota);
        // The start field defaults to today at midnight, formatted with the same pattern the field
        // shows.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()) + " 00:00", hoje.getText().toString());
        click(R.id.botaoProcurarRota); // today's range holds no position: the app's message, its positions kept
        TestSupport.idleUntil(() -> !a.loading.isShowing());
        // A range with no positions ends in the connection-error toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ocorreu um erro ao tentar conectar"));
        click(R.id.botaoProcurarRota);
        idle();
        assertEquals(1, a.map.getMarkers().size());

        click(R.id.botaoHistoric);
        EditText inicio = a.findViewById(R.id.dataInicioRota), termino = a.findViewById(R.id.dataTerminoRota);
        inicio.setText("10/06/2024 00:00");

        // Tapping the end field opens a date picker and, once a date is confirmed, a time picker;
        // both are found by their fragment tags.
        click(R.id.dataTerminoRota);
        DatePickerDialog data = (DatePickerDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // DatePickerDialog counts months from zero, so 5 gives the 06 in the asserted text.
        data.updateDate(2024, 5, 11);
        data.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog hora = (TimePickerDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("timePicker")).getDialog();
        hora.updateTime(23, 59);
        hora.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("11/06/2024 23:59", termino.getText().toString());

        click(R.id.botaoProcurarRota);
        TestSupport.idleUntil(() -> a.map.getPolylines().size() == 1 && !a.loading.isShowing());
        assertEquals("10/06/2024 00:00", StubServer.lastParams("index/rota-app").get("dataInicio"));
        // The route draws one line through five positions and one marker per position. The last
        // marker uses dot_min, and the search button becomes the map-clearing action.
        assertEquals(5, a.map.getPolylines().get(0).getPoints().size());
        assertEquals(5, a.map.getMarkers().size());
        assertEquals(R.drawable.dot_min, a.map.getMarkers().get(4).getIcon().getResourceId());
        Button procurar = a.findViewById(R.id.botaoProcurarRota);
        assertEquals("Limpar mapa", procurar.getText().toString());

        // Clearing removes the line and the route markers, leaving only the vehicle marker.
        procurar.performClick();
        idle();
        assertTrue(a.map.getPolylines().isEmpty());
        assertEquals(1, a.map.getMarkers().size());
        assertEquals("Fiat Uno", vehicle().getTitle());
        // the route comes newest first: the vehicle is back at its newest position
        assertEquals(-46.656, vehicle().getPosition().longitude, 1e-6);
    }

    @Test
    public void routeHistoryNeedsBothDates() {
        load(UNO);
        click(R.id.botaoHistoric);
        ((EditText) a.findViewById(R.id.dataInicioRota)).setText("");
        // An empty start is rejected first, then an empty end, each with its own toast.
        click(R.id.botaoProcurarRota);
        assertEquals("Você precisa selecionar a data de início!", ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.dataInicioRota)).setText("10/06/2024 00:00");
        ((EditText) a.findViewById(R.id.dataTerminoRota)).setText("");
        click(R.id.botaoProcurarRota);
        assertEquals("Você precisa selecionar a data de término!", ShadowToast.getTextOfLatestToast());
        // Null here shows that neither search reached the route endpoint.
        assertNull(StubServer.lastParams("index/rota-app"));
    }

    @Test
    public void blockAsksThenBlocksPollsAndCounts() {
        load(UNO);
        click(R.id.botaoBloquearNovo);
        TextView info = a.findViewById(R.id.txtInfoBlock);
        // Three of four monthly blocks remain, and unblocking starts disabled.
        assertEquals("Bloqueios Mensais Disponíveis: 3/4", info.getText().toString());
        Button bloquear = a.findViewById(R.id.botaoBloquearInterno), desbloquear = a.findViewById(R.id.botaoDesbloquearInterno);
        assertFalse(desbloquear.isEnabled());
        bloquear.performClick();
        // After confirmation the marker takes the blocked icon and the two buttons swap enabled
        // states before the status poll answers.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.drawable.marca1_blocked, vehicle().getIcon().getResourceId());
        assertFalse(bloquear.isEnabled());
        assertTrue(desbloquear.isEnabled());
        TestSupport.idleUntil(() -> !a.loading.isShowing()); // polls after 5 s
        assertEquals("block", StubServer.lastParams("index/bloquear").get("operation"));
        assertNotNull(StubServer.lastParams("index/verifica-status"));
        // After the poll the counter drops by one, from 3/4 to 2/4, and no other screen has been
        // opened.
        assertEquals("Bloqueios Mensais Disponíveis: 2/4", info.getText().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void blockFromTheMenuThenUnblockFromTheBlockedPanel() {
        load(UNO);
        shadowOf(a).clickMenuItem(android.R.id.home);
        ((ViewGroup) a.findViewById(R.id.listaDispositivos).getParent()).getChildAt(2).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming closes the menu and shows the blocked panel, which must push the map buttons
        // below it.
        assertFalse(a.menu.isMenuShowing());
        View painel = a.findViewById(R.id.infoBlocked);
        assertEquals(View.VISIBLE, painel.getVisibility());
        assertButtonsBelow(painel);
        assertEquals(R.drawable.marca1_blocked, vehicle().getIcon().getResourceId());
        TestSupport.idleUntil(() -> !a.loading.isShowing()); // polls after 5 s

        ((ViewGroup) painel).getChildAt(1).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, painel.getVisibility());
        assertEquals(R.drawable.marca1, vehicle().getIcon().getResourceId());
        TestSupport.idleUntil(() -> !a.loading.isShowing());
        assertEquals("unblock", StubServer.lastParams("index/bloquear").get("operation"));
        click(R.id.botaoBloquearNovo);
        // Unblocking gives no block back: the counter stays at 2/4 while the buttons return to
        // block-enabled.
        assertEquals("Bloqueios Mensais Disponíveis: 2/4", ((TextView) a.findViewById(R.id.txtInfoBlock)).getText().toString());
        assertTrue(a.findViewById(R.id.botaoBloquearInterno).isEnabled());
        assertFalse(a.findViewById(R.id.botaoDesbloquearInterno).isEnabled());
    }

    @Test
    public void fourBlocksThisMonthDisableBlocking() {
        load(HILUX);
        click(R.id.botaoBloquearNovo);
        // With 0 of 4 left, only unblocking is offered.
        assertEquals("Bloqueios Mensais Disponíveis: 0/4", ((TextView) a.findViewById(R.id.txtInfoBlock)).getText().toString());
        assertFalse(a.findViewById(R.id.botaoBloquearInterno).isEnabled());
        assertTrue(a.findViewById(R.id.botaoDesbloquearInterno).isEnabled());
    }

    @Test
    public void portableDeviceCannotBeBlocked() {
        load(MOTO);
        click(R.id.botaoBloquearNovo);
        // This device gets a message in the bottom menu instead of the block buttons.
        assertNull(a.findViewById(R.id.botaoBloquearInterno));
        TextView proibido = (TextView) ((ViewGroup) a.findViewById(R.id.conteudoMenuInferior)).getChildAt(0);
        assertEquals("O bloqueio não é permitido para este dispositivo.", proibido.getText().toString());
    }

    @Test
    public void fenceIsCreatedAtTheVehicleThenRemoved() {
        load(UNO);
        ImageView cerca = a.findViewById(R.id.botaoCerca);
        click(R.id.botaoCerca);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        TestSupport.idleUntil(() -> a.map.getCircles().size() == 1 && !a.loading.isShowing());
        Circle circulo = a.map.getCircles().get(0);
        assertEquals(300, circulo.getRadius(), 0);
        assertEquals(vehicle().getPosition(), circulo.getCenter());
        assertEquals(R.drawable.cerca_ligada, icon(cerca));
        Map<String, String> pedido = StubServer.lastParams("index/cerca-eletronica");
        assertEquals("300", pedido.get("raio"));
        assertEquals("true", pedido.get("block"));
        // The fence circle and its on icon must survive a route search followed by clearing the
        // map.
        routeThenClear();
        assertEquals(300, a.map.getCircles().get(0).getRadius(), 0);
        assertEquals(R.drawable.cerca_ligada, icon(cerca));

        // A second tap removes the fence without a dialog and sends action remove.
        click(R.id.botaoCerca);
        TestSupport.idleUntil(() -> a.map.getCircles().isEmpty() && !a.loading.isShowing());
        assertEquals("remove", StubServer.lastParams("index/cerca-eletronica").get("action"));
        assertEquals(R.drawable.cerca, icon(cerca));
    }

    @Test
    public void speedLimitFromTheSeekBarThenRemoved() {
        load(UNO);
        TextView rotulo = a.findViewById(R.id.txtSpeedLimit);
        click(R.id.botaoSpeedLimit);
        // Closing the dialog without confirming sends nothing and keeps the label hidden.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
        assertNull(StubServer.lastParams("index/speed-limit"));
        assertEquals(View.GONE, rotulo.getVisibility());

        click(R.id.botaoSpeedLimit);
        android.app.Dialog dialogo = ShadowDialog.getLatestDialog();
        ((SeekBar) dialogo.findViewById(R.id.seekBar)).setProgress(60);
        assertEquals("80 Km/h", ((TextView) dialogo.findViewById(R.id.txtValue)).getText().toString());
        dialogo.findViewById(R.id.btnConfirm).performClick();
        // hasSpeedLimit turns true once the limit is accepted, and the label then shows it.
        TestSupport.idleUntil(() -> a.hasSpeedLimit);
        assertEquals("80", StubServer.lastParams("index/speed-limit").get("speed"));
        assertEquals("80 Km/h", rotulo.getText().toString());
        assertEquals(View.VISIBLE, rotulo.getVisibility());
        routeThenClear();
        // After a route search and clearing, the speed button keeps its red icon.
        assertEquals(R.drawable.velocired, icon(a.findViewById(R.id.botaoSpeedLimit)));

        // Tapping again removes the limit without a dialog.
        click(R.id.botaoSpeedLimit);
        TestSupport.idleUntil(() -> !a.hasSpeedLimit && !a.loading.isShowing());
        assertEquals("remove", StubServer.lastParams("index/speed-limit").get("action"));
        assertEquals(View.GONE, rotulo.getVisibility());
    }

    @Test
    public void directionsFromTheUserToTheVehicle() {
        // Grants the location permissions and gives every provider the same last known point, so
        // whichever provider the activity asks returns it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager gerente = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String fonte : gerente.getAllProviders()) {
            Location aqui = new Location(fonte);
            aqui.setLatitude(-23.5505);
            aqui.setLongitude(-46.6333);
            shadowOf(gerente).setLastKnownLocation(fonte, aqui);
        }
        load(UNO);
        // Tapping the vehicle's info window asks for directions. The line must start at the user's
        // longitude and end at the vehicle's latitude, and the distance and time labels must be
        // numeric.
        a.map.getOnInfoWindowClickListener().onInfoWindowClick(vehicle());
        View infoRota = a.findViewById(R.id.infoRota);
        TestSupport.idleUntil(() -> infoRota.getVisibility() == View.VISIBLE);
        List<LatLng> rota = a.map.getPolylines().get(0).getPoints();
        assertEquals(-46.6333, rota.get(0).longitude, 1e-6);
        assertEquals(vehicle().getPosition().latitude, rota.get(rota.size() - 1).latitude, 1e-6);
        assertTrue(((TextView) a.findViewById(R.id.txtDistancia)).getText().toString().matches("[0-9.]+ Km"));
        assertTrue(((TextView) a.findViewById(R.id.txtTempo)).getText().toString().matches("[0-9.,]+ min"));
        assertButtonsBelow(infoRota);

        ((ViewGroup) infoRota).getChildAt(2).performClick();
        assertTrue(a.map.getPolylines().isEmpty());
        assertEquals(View.GONE, infoRota.getVisibility());
    }

    @Test
    public void directionsUnreachableShowsError() {
        load(UNO);
        // Stopping the server after the map has loaded makes only the directions request fail.
        StubServer.stop();
        a.map.getOnInfoWindowClickListener().onInfoWindowClick(vehicle());
        TestSupport.idleUntil(() -> "Ocorreu um erro!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(a.map.getPolylines().isEmpty());
    }

    @Test
    public void mapTypeAndStreetView() {
        load(UNO);
        ViewGroup botoes = (ViewGroup) a.findViewById(R.id.botaoCerca).getParent();
        // The first map button toggles between the satellite and normal map types.
        botoes.getChildAt(0).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, a.map.getMapType());
        botoes.getChildAt(0).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, a.map.getMapType());

        // The second button opens Street View at the vehicle's coordinates.
        botoes.getChildAt(1).performClick();
        Intent rua = shadowOf(a).getNextStartedActivity();
        assertTrue(rua.getDataString().startsWith("google.streetview:cbll=-23.5615,-46.656&"));
        // With checkActivities(true), startActivity throws when no activity handles the intent.
        // The next tap then shows a warning dialog, and the negative answer gives a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        botoes.getChildAt(1).performClick();
        AlertDialog aviso = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) aviso.findViewById(android.R.id.message)).getText().toString().contains("Street View"));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Recurso indisponível!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactLinksCarryTheUserAndTheCallWaitsForPermission() {
        load(UNO);
        shadowOf(a).clickMenuItem(R.id.whatsapp);
        android.app.Dialog contato = ShadowDialog.getLatestDialog();
        // Both contact links open a view intent whose text ends with the user's name and login.
        for (int id : new int[]{R.id.txtFinanceiro, R.id.txtSuporte}) {
            contato.findViewById(id).performClick();
            Intent link = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertTrue(link.getDataString().endsWith("Meu nome é *Maria Silva* e meu usuário é *demo*"));
        }
        // The call first requests permission with code 999 and starts nothing.
        contato.findViewById(R.id.txtTelephone).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(999, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The permission result is delivered by calling the callback directly; only a granted
        // result starts the call intent.
        a.onRequestPermissionsResult(999, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent ligacao = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, ligacao.getAction());
        assertEquals("tel:00000000000", ligacao.getDataString());
    }
}
