/*
 * Opens the position history screen with its positions passed as a JSON string extra. It checks
 * the device name in the header, each row's fields and signal word, and that the loading dialog is
 * gone, including when the list is empty.
 */
package com.selberia.qrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HistoricoTest {

    @Before
    public void setUp() {
        TestSupport.freshStart();
    }

    /**
     * Builds one position in the JSON form the screen parses. Speed is a number and every other
     * field is a string.
     */
    private static String position(String date, String lat, String lng, int speed, String text, String gps) {
        return String.format("{\"date\":\"%s\",\"latitude\":\"%s\",\"longitude\":\"%s\",\"velocidade\":%d,\"infoTexto\":\"%s\",\"indicadorSinalGPS\":\"%s\"}",
                date, lat, lng, speed, text, gps);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void oneRowPerPositionWithOrWithoutAnAddress() {
        // Three positions in time order. The middle one's text says it has no address, and it
        // still gets its own row with its speed.
        String lista = "{\"listaReceived\":[" + position("2024-06-10 08:00:00.0", "-23.5505", "-46.6333", 0, "Ignição ligada", "F")
                + "," + position("2024-06-10 08:10:00.0", "-10.0", "-50.0", 38, "Sem endereço", "F")
                + "," + position("2024-06-10 08:30:00.0", "-23.5613", "-46.6558", 12, "Em movimento", "V") + "]}";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Historico.class)
                .putExtra("listaReceived", lista).putExtra("nomeDispositivo", "Fiat Uno");
        Historico activity = Robolectric.buildActivity(Historico.class, intent).setup().get();
        assertEquals("Fiat Uno", activity.txtNomeDevice.getText().toString());

        // Rows can be added after setup returns, so the test idles until all three exist.
        TestSupport.idleUntil(() -> activity.linearHistorico.getChildCount() == 3);
        View first = activity.linearHistorico.getChildAt(0);
        // A timestamp with a trailing .0 is shown as day/month/year, a dash, then
        // hour:minute:second.
        assertEquals("10/06/2024 - 08:00:00", text(first, R.id.txtData));
        assertEquals("-23.5505", text(first, R.id.txtLatitude));
        assertEquals("-46.6333", text(first, R.id.txtLongitude));
        assertEquals("0 Km/h", text(first, R.id.txtVelocidade));
        assertEquals("Ignição ligada", text(first, R.id.txtMensagemChat));
        // The GPS indicator becomes a word: F shows Bom here, and V shows Fraco in the last row.
        assertEquals("Bom", text(first, R.id.txtNivelSinal));
        assertEquals("38 Km/h", text(activity.linearHistorico.getChildAt(1), R.id.txtVelocidade));
        View last = activity.linearHistorico.getChildAt(2);
        assertEquals("10/06/2024 - 08:30:00", text(last, R.id.txtData));
        assertEquals("12 Km/h", text(last, R.id.txtVelocidade));
        assertEquals("Fraco", text(last, R.id.txtNivelSinal));
        // The loading dialog is dismissed once the rows are in.
        assertFalse(activity.loading.isShowing());
    }

    @Test
    public void anEmptyListLeavesNoLoadingOnScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Historico.class)
                .putExtra("listaReceived", "{\"listaReceived\":[]}").putExtra("nomeDispositivo", "Fiat Uno");
        Historico activity = Robolectric.buildActivity(Historico.class, intent).setup().get();
        // An empty array also ends with the dialog dismissed rather than left on screen.
        assertFalse(activity.loading.isShowing());
    }
}
