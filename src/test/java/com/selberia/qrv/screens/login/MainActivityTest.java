package com.selberia.qrv.screens.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.selberia.qrv.R;
import com.selberia.qrv.TestSupport;
import com.selberia.qrv.screens.map.PrincipalActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestSupport.freshStart();
    }

    @Test
    public void typedLoginOpensTheMap() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idleUntil(() -> activity.findViewById(R.id.btnEntrar) != null);

        ((TextView) activity.findViewById(R.id.txtLogin)).setText("demo");
        ((TextView) activity.findViewById(R.id.txtPassword)).setText("demo123");
        activity.btnEntrar.performClick();

        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrincipalActivity.class.getName(), opened.getComponent().getClassName());
        assertNotNull(opened.getStringExtra("regId"));
    }
}
