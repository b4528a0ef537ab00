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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
    private ActivityController<ChatActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("idUsuario", 1);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        chat = controller.get();
        // Robolectric never ends the scroll bar's fade: its frames would run on while the clock is idled
        chat.findViewById(R.id.scrollView).setVerticalScrollBarEnabled(false);
        rows = chat.findViewById(R.id.listaMensagens);
        TestSupport.idleUntil(() -> rows.getChildCount() == 3);
        return controller;
    }

    /** One more second of the chat open, and a new message from the service shown by its refresh. */
    private void refreshBrings(String mensagem) {
        StubServer.addChatMessage(1, mensagem);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.idleUntil(() -> rows.getChildCount() == 4);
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

        refreshBrings("Recebeu o alerta?");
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

    @Test
    public void onlyANewMessagePlaysTheSoundAndItsPlayerIsReleased() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.idleUntil(() -> StubServer.lastParams("chat/refresh") != null);
        // a refresh with nothing new plays nothing; the one that brings a message plays once
        refreshBrings("Recebeu o alerta?");
        assertEquals(1, players.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void pollingStopsWhilePausedAndComesBackOnResume() {
        ActivityController<ChatActivity> controller = open();
        controller.pause();
        // paused before the first refresh: the handler holds no refresh (a posted Runnable is a message of what 0)
        assertFalse(chat.h.hasMessages(0));

        controller.resume();
        refreshBrings("Recebeu o alerta?");
        assertEquals("Recebeu o alerta?", text(3));
    }

    @Test
    public void aFailedLoadDismissesTheLoadingDialog() {
        // a user the chat service doesn't know: the load answers false
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("idUsuario", 99);
        chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        TestSupport.idleUntil(() -> "Ocorreu um erro ao tentar carregar o chat!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(chat.loading.isShowing());
    }
}
