/*
 * Checks the notification history screen against a history stored the way the push services store
 * it. Rows appear newest first, each colored by its kind of event, and tapping a row opens the map
 * screen with no extras. Clearing asks first, then empties both the rows and the stored value.
 */
package com.selberia.qrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.selberia.qrv.screens.map.PrincipalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoricoNotificationTest {

    /**
     * The file name comes from the activity's own constant, so the test writes where the screen
     * reads.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(HistoricoNotification.PREFERENCIAS, 0);

    /** Stores the history as the push services save it, oldest first. */
    private void store(String... messages) {
        ListaNotificacoes lista = new ListaNotificacoes();
        for (String message : messages) {
            // Every entry has the same device name and time, so only the message tells the rows
            // apart.
            lista.notificacoes.add(new Notificacao("Fiat Uno", message, "10/06/2024 08:00"));
        }
        prefs.edit().putString("notificacoes", new Gson().toJson(lista)).commit();
    }

    @Test
    public void rowsNewestFirstByKindAndARowOpensTheMap() {
        store("Ignição ativada", "Ignição desativada", "Saiu da Cerca");
        HistoricoNotification activity = Robolectric.buildActivity(HistoricoNotification.class).setup().get();

        // The entries are stored oldest first, so the expected order is the reverse of the store
        // call.
        String[] messages = {"Saiu da Cerca", "Ignição desativada", "Ignição ativada"};
        // Row 0, the fence message, expects colorAccent; row 1, ignition off, expects colorRed;
        // row 2, ignition on, expects colorPrimary.
        int[] colors = {R.color.colorAccent, R.color.colorRed, R.color.colorPrimary};
        assertEquals(3, activity.linearHistorico.getChildCount());
        for (int i = 0; i < 3; i++) {
            ViewGroup row = (ViewGroup) activity.linearHistorico.getChildAt(i);
            assertEquals(messages[i] + " para Fiat Uno | 10/06/2024 08:00", ((TextView) row.findViewById(R.id.txtMensagem)).getText().toString());
            // The color is read from the first child's background, which the cast requires to be a
            // plain ColorDrawable.
            assertEquals(activity.getColor(colors[i]), ((ColorDrawable) row.getChildAt(0).getBackground()).getColor());
        }

        activity.linearHistorico.getChildAt(1).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrincipalActivity.class.getName(), opened.getComponent().getClassName());
        // There are no extras at all: the row does not tell the map which device or event it came
        // from.
        assertNull(opened.getExtras());
    }

    @Test
    public void clearAsksThenEmptiesTheHistory() {
        store("Ignição ativada", "Excesso de velocidade");
        HistoricoNotification activity = Robolectric.buildActivity(HistoricoNotification.class).setup().get();

        shadowOf(activity).clickMenuItem(R.id.ic_action_limpar);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Two rows remain while the dialog is open, so nothing is cleared before the positive
        // button is pressed.
        assertEquals(2, activity.linearHistorico.getChildCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, activity.linearHistorico.getChildCount());
        // Clearing stores an empty string instead of removing the key, so the null default is not
        // what comes back.
        assertEquals("", prefs.getString("notificacoes", null));
        assertEquals("Histórico excluído com sucesso!", ShadowToast.getTextOfLatestToast());
        // A fresh screen reads the emptied value and shows no rows, so an empty stored string must
        // be handled as no history.
        HistoricoNotification again = Robolectric.buildActivity(HistoricoNotification.class).setup().get();
        assertEquals(0, again.linearHistorico.getChildCount());
    }
}
