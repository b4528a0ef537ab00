/*
 * Drives the login screen against the stub server and checks where it leads next. A good login
 * opens the map, with the user and push token as extras. A stopped server opens the panic screen.
 * A refused saved login returns to the form. Saved credentials live in MainActivity.PREFERENCIAS,
 * which the tests seed and read directly. Each test begins with TestSupport.freshStart, so server
 * data and LocalSettings carry nothing over from another test.
 */
package com.selberia.qrv.screens.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.google.gson.Gson;
import com.selberia.qrv.R;
import com.selberia.qrv.TestSupport;
import com.selberia.qrv.User;
import com.selberia.qrv.screens.map.PrincipalActivity;
import com.selberia.qrv.screens.panic.PanicActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String RECUSADO = "Não foi possível entrar em sua conta!\nTente novamente!";
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.freshStart();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFERENCIAS, 0);
    }

    private MainActivity formulario(String login, String senha) {
        // The form appears only after work done off the main thread, so its fields are looked up
        // only after the button exists.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil(() -> activity.findViewById(R.id.btnEntrar) != null);
        ((TextView) activity.findViewById(R.id.txtLogin)).setText(login);
        ((TextView) activity.findViewById(R.id.txtPassword)).setText(senha);
        activity.btnEntrar.performClick();
        return activity;
    }

    private Intent aberta(MainActivity activity) {
        // peek leaves the started intent queued and get then removes it, so a later check sees
        // only newer starts.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private void salvaLogin(String senha) {
        // commit writes synchronously, so the activity built next already finds the saved login
        // during setup.
        prefs.edit().putBoolean("loginSalvo", true).putString("login", "demo").putString("senha", senha).commit();
    }

    @Test
    public void startShowsTheFormOrThePanicScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil(() -> activity.findViewById(R.id.btnEntrar) != null);
        assertNotNull(activity.findViewById(R.id.txtLogin));
        // While the server answers, no screen is started. The second activity is built only after
        // the server stops, and that launch leads to PanicActivity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        StubServer.stop();
        assertEquals(PanicActivity.class.getName(),
                aberta(Robolectric.buildActivity(MainActivity.class).setup().get()).getComponent().getClassName());
    }

    @Test
    public void typedLoginOpensTheMapAndIsSaved() {
        Intent opened = aberta(formulario("demo", "demo123"));
        assertEquals(PrincipalActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Maria Silva", new Gson().fromJson(opened.getStringExtra("user"), User.class).nome);
        assertNotNull(opened.getStringExtra("regId"));
        // The token the map receives must be the one sent as registerId in the last login request.
        assertEquals(opened.getStringExtra("regId"), StubServer.lastParams("index/efetuar-login").get("registerId"));
        assertTrue(prefs.getBoolean("loginSalvo", false));
        assertEquals("demo", prefs.getString("login", null));
        assertEquals("demo123", prefs.getString("senha", null));
    }

    @Test
    public void wrongPasswordStaysOnTheForm() {
        MainActivity activity = formulario("demo", "errada");
        // The refusal arrives asynchronously, so the test waits for the toast text before checking
        // that nothing was started or saved.
        TestSupport.idleUntil(() -> RECUSADO.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(prefs.getBoolean("loginSalvo", false));
        assertNotNull(activity.findViewById(R.id.btnEntrar));
    }

    @Test
    public void savedLoginLogsInByItself() {
        salvaLogin("demo123");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent opened = aberta(activity);
        // With a saved login the form is never inflated, so the button is absent.
        assertNull(activity.findViewById(R.id.btnEntrar));
        assertEquals(PrincipalActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Maria Silva", new Gson().fromJson(opened.getStringExtra("user"), User.class).nome);
    }

    @Test
    public void refusedSavedLoginIsClearedAndReturnsToTheForm() {
        salvaLogin("antiga");
        Intent opened = aberta(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // A refused saved login empties the whole preferences file and reopens MainActivity.
        // Building an activity from that returned intent must show the form instead of retrying
        // the login.
        assertTrue(prefs.getAll().isEmpty());
        assertEquals(RECUSADO, ShadowToast.getTextOfLatestToast());

        MainActivity again = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        TestSupport.idleUntil(() -> again.findViewById(R.id.btnEntrar) != null);
    }
}
