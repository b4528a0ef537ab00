// Stand-in for the Google Maps SDK (a renderer): a circle put on a GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final CircleOptions options;
    private final List<Circle> owner;

    /** Made by GoogleMap.addCircle; owner is the map's list it leaves on remove(). */
    public Circle(CircleOptions options, List<Circle> owner) {
        this.options = options;
        this.owner = owner;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public double getRadius() {
        return options.radius;
    }

    public void remove() {
        owner.remove(this);
    }
}
