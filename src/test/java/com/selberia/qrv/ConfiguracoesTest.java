/*
 * Checks that the settings screen's two switches start from the saved preferences, that each tap
 * flips and stores its value, and that the home button closes the screen.
 */
package com.selberia.qrv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracoesTest {

    @Test
    public void togglesShowAndFlipTheSavedValues() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Configuracoes.PREFERENCIAS, 0);
        // Only som is saved, as false. vibrar is left unset, so its switch shows the default,
        // which the next assertions expect to be on.
        prefs.edit().putBoolean("som", false).commit();
        Configuracoes activity = Robolectric.buildActivity(Configuracoes.class).setup().get();
        assertFalse(activity.toggleSom.isChecked());
        assertTrue(activity.toggleVibrar.isChecked());

        activity.toggleSom.performClick();
        activity.toggleVibrar.performClick();
        // These are read right after the clicks, with no looper idle, so each value must be stored
        // during its click.
        assertTrue(prefs.getBoolean("som", false));
        assertFalse(prefs.getBoolean("vibrar", true));
        activity.toggleSom.performClick();
        assertFalse(prefs.getBoolean("som", true));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
