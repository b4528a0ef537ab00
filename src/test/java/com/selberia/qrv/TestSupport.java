package com.selberia.qrv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;
import com.selberia.qrv.data.LocalSettings;
import com.selberia.qrv.screens.map.PrincipalActivity;

import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** What the tests share: the server stand-in with its shipped data, and waiting for AsyncTasks. */
public final class TestSupport {

    /** The demo user of stubs/server/data.json, as MainActivity hands it to the map screen. */
    public static final User DEMO = new User(1, "Maria Silva", "", "", "", "", "", "demo123", "",
            "", "", "", "", "", "", 0, "", "demo", "");

    private TestSupport() {
    }

    /** The server stand-in up with its shipped data, and no devices left from another test. */
    public static void freshStart() {
        StubServer.start();
        StubServer.reset();
        LocalSettings.localSettings = null;
    }

    /** Runs the main looper until the condition holds: AsyncTasks work on real threads. */
    public static void idleUntil(BooleanSupplier condition) {
        long limit = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > limit) {
                throw new AssertionError("condition not met in 30 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The intent with which MainActivity opens the map after a typed login. */
    public static Intent principalIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), PrincipalActivity.class)
                .putExtra("user", new Gson().toJson(DEMO))
                .putExtra("regId", "token-de-teste");
    }
}
