package com.selberia.qrv.screens.map;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.Marker;
import com.selberia.qrv.R;
import com.selberia.qrv.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrincipalActivityTest {

    @Before
    public void setUp() {
        TestSupport.freshStart();
    }

    @Test
    public void loadShowsTheDeviceOnTheMap() {
        PrincipalActivity activity = Robolectric.buildActivity(PrincipalActivity.class, TestSupport.principalIntent()).setup().get();
        TestSupport.idleUntil(() -> activity.map != null && !activity.map.getMarkers().isEmpty());
        Marker marker = activity.map.getMarkers().get(0);
        assertEquals("Fiat Uno", marker.getTitle());
        assertEquals(R.drawable.marca1, marker.getIcon().getResourceId());
        assertEquals("Fiat Uno", activity.getTitle().toString());
        assertEquals("Olá Maria Silva!", activity.getSupportActionBar().getSubtitle().toString());
    }
}
