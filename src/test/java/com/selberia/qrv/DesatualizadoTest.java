/*
 * Opens the expired-version screen and checks that the first view in its content holds the
 * outdated-version text.
 */
package com.selberia.qrv;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DesatualizadoTest {

    @Test
    public void tellsThatTheVersionExpired() {
        Desatualizado activity = Robolectric.buildActivity(Desatualizado.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only part of the text is matched, so the rest of the wording can change without breaking
        // the test.
        assertTrue(((TextView) content.getChildAt(0)).getText().toString().contains("versão do aplicativo está desatualizada"));
    }
}
