/*
 * Robolectric tests for PanicActivity. setUp saves four devices to LocalSettings, builds the
 * activity and waits until its list shows one row per device. toca taps a button on a row and
 * returns the SMS text and the number the screen then shows. The tests check the commands for each
 * tracker type, the formatting of the number, the refusal of a device with no type, the up arrow,
 * and closing the screen while the list is still being loaded on the AsyncTask serial executor.
 */
package com.selberia.qrv.screens.panic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selberia.qrv.Device;
import com.selberia.qrv.R;
import com.selberia.qrv.TestSupport;
import com.selberia.qrv.data.LocalSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PanicActivityTest {

    private PanicActivity activity;
    private RecyclerView lista;

    @Before
    public void setUp() {
        TestSupport.freshStart();
        // Gson reads this leniently, so unquoted names and single-quoted strings parse. The fourth
        // device has no tipo and an empty numeroChip, for the unknown-type test.
        ArrayList<Device> devices = new Gson().fromJson("[{id:11,nome:'Fiat Uno',numeroChip:'(11) 99000-0011',tipo:'cobam'},"
                + "{id:12,nome:'Hilux',numeroChip:'(11) 99000-0012',tipo:'calamp'},"
                + "{id:13,nome:'Moto',numeroChip:'(21) 99000-0013',tipo:'e3'},{id:14,nome:'Sem tipo',numeroChip:''}]",
                new TypeToken<ArrayList<Device>>() { }.getType());
        LocalSettings.getLocalSettings(RuntimeEnvironment.getApplication()).setDevices(devices);
        activity = Robolectric.buildActivity(PanicActivity.class).setup().get();
        lista = activity.findViewById(R.id.listaDevices);
        // The rows are bound asynchronously, so the test waits for all four before tapping any.
        TestSupport.idleUntil(() -> lista.getChildCount() == 4);
    }

    /**
     * Returns {SMS text, SMS number} read from the info area after the tap.
     */
    private String[] toca(int linha, int botao) {
        lista.getChildAt(linha).findViewById(botao).performClick();
        return new String[] {((TextView) activity.findViewById(R.id.txtSMSText)).getText().toString(),
                ((TextView) activity.findViewById(R.id.txtSMSNumber)).getText().toString()};
    }

    @Test
    public void listsTheSavedDevicesWithTheirSmsCommands() {
        assertEquals(View.GONE, activity.findViewById(R.id.linearInfo).getVisibility());
        assertEquals("Hilux", ((TextView) lista.getChildAt(1).findViewById(R.id.txtName)).getText().toString());
        // The number "(11) 99000-0011" is shown as "+5511990000011": punctuation and spaces are
        // dropped and +55 is put in front.
        assertEquals("[stop489710, +5511990000011]", Arrays.toString(toca(0, R.id.btnBloquear)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearInfo).getVisibility());
    }

    @Test
    public void eachTrackerTypeHasItsOwnCommands() {
        assertEquals("resume489710", toca(0, R.id.btnDesbloquear)[0]);
        assertEquals("!R3,8,0", toca(1, R.id.btnBloquear)[0]);
        assertEquals("!R3,9,0", toca(1, R.id.btnDesbloquear)[0]);
        assertEquals("REG000000# outro SMS com DD", toca(2, R.id.btnBloquear)[0]);
        // Row 2's number "(21) 99000-0013" becomes "+5521990000013" in the same way.
        assertEquals("[REG000000# outro SMS com TD, +5521990000013]", Arrays.toString(toca(2, R.id.btnDesbloquear)));
    }

    @Test
    public void aDeviceWithNoTypeIsUnknown() {
        toca(3, R.id.btnBloquear);
        assertEquals("Tipo de rastreador desconhecido!", ShadowToast.getTextOfLatestToast());
        // The info area stays hidden when the type is unknown.
        assertEquals(View.GONE, activity.findViewById(R.id.linearInfo).getVisibility());
    }

    @Test
    public void upArrowClosesWithResultOk() {
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingWhileTheListLoadsDoesNotCrash() throws InterruptedException {
        // the list's task waits behind this one until the screen is gone
        CountDownLatch saiu = new CountDownLatch(1);
        // Blocks the serial executor until the latch opens, so the list task queued by the
        // activity cannot run before the screen is destroyed.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                saiu.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        ActivityController<PanicActivity> controller = Robolectric.buildActivity(PanicActivity.class).setup();
        // Destroys the activity while its list task is still queued behind the blocked one.
        controller.pause().stop().destroy();
        saiu.countDown();
        CountDownLatch carregada = new CountDownLatch(1);
        // This task runs only after the list task, because the executor runs tasks in order.
        AsyncTask.SERIAL_EXECUTOR.execute(carregada::countDown);
        assertTrue(carregada.await(30, TimeUnit.SECONDS));
        // Runs the main-thread work the list task posted; the test passes if that work, reaching a
        // destroyed activity, throws nothing.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
