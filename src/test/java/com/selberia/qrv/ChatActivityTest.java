package com.selberia.qrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private ChatActivity chat;
    private LinearLayout rows;

    @Before
    public void setUp() {
        TestSupport.freshStart();
        // the refresh plays R.raw.send
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    /** The chat as the CHAT push opens it, once its messages are shown. */
    private void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("idUsuario", 1);
        chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        rows = chat.findViewById(R.id.listaMensagens);
        TestSupport.idleUntil(() -> rows.getChildCount() == 3);
    }

    private String text(int row) {
        return ((TextView) rows.getChildAt(row).findViewById(R.id.txtMensagemChat)).getText().toString();
    }

    private int side(int row) {
        return Gravity.getAbsoluteGravity(((LinearLayout) rows.getChildAt(row)).getGravity(), 0) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private void send(String mensagem) {
        ((TextView) chat.findViewById(R.id.txtMensagemChat)).setText(mensagem);
        chat.findViewById(R.id.botaoEnviar).performClick();
    }

    @Test
    public void loadsTheChatAndRefreshesEverySecond() {
        open();
        assertEquals("Olá! Seu rastreador foi instalado.", text(0));
        assertEquals("Obrigada!", text(1));
        // the service's messages on the left (item_chat_esquerda), the user's on the right
        assertEquals(Gravity.LEFT, side(0));
        assertEquals(Gravity.RIGHT, side(1));

        StubServer.addChatMessage(1, "Recebeu o alerta?");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.idleUntil(() -> rows.getChildCount() == 4);
        assertEquals("Recebeu o alerta?", text(3));

        // the answer is stamped as the service stamps: the next refresh doesn't bring that message back
        send("Recebi");
        TestSupport.idleUntil(() -> chat.mensagens.size() == 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.idleUntil(() -> rows.getChildCount() >= 5);
        assertEquals(5, rows.getChildCount());
    }

    @Test
    public void sendsTheTypedMessageAndNotAnEmptyOne() {
        open();
        send("");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(StubServer.lastParams("chat/enviar"));

        send("Sim, obrigada");
        TestSupport.idleUntil(() -> StubServer.lastParams("chat/enviar") != null);
        assertEquals("Sim, obrigada", StubServer.lastParams("chat/enviar").get("mensagem"));
        assertEquals("", ((TextView) chat.findViewById(R.id.txtMensagemChat)).getText().toString());
    }

    @Test
    public void backIsRefusedUntilTheUserAnswers() {
        RuntimeEnvironment.getApplication().getSharedPreferences("QRV-6", 0).edit().putBoolean("respondeu", false).commit();
        open();

        chat.onBackPressed();
        assertFalse(chat.isFinishing());
        assertEquals("Você precisa responder a mensagem para poder utlizar o aplicativo!", ShadowToast.getTextOfLatestToast());

        send("Ok");
        chat.onBackPressed();
        assertTrue(chat.isFinishing());
    }
}
