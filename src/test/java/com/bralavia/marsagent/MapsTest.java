/*
 * Runs MapsActivity's map callbacks against recorded calls. Setup places the device at 53.2, 50.1
 * and adds two clients, of which only C2 has a point. recordingMap builds a GoogleMap whose
 * delegate keeps added markers in markers and map listeners in listeners. Tests call onMapReady
 * themselves, fire a stored listener and check the markers, stored coordinates or started
 * activity. JUnit makes a new instance per test, so both collections start empty each time.
 */
package com.bralavia.marsagent;

import android.content.Intent;
import android.location.Location;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.zzab;
import com.google.android.gms.maps.internal.zzaj;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Google Maps draws only with Play services, which the host lacks: the map handed to onMapReady
 * is the library's own GoogleMap over a recording delegate, so MapsActivity's code runs whole.
 */
public class MapsTest extends AppTest {
    MainActivity main;
    final List<MarkerOptions> markers = new ArrayList<>();
    final Map<String, Object> listeners = new HashMap<>();

    @Before
    public void clientsWithPoints() throws Exception {
        activatedBase();
        main = start();
        Location here = new Location("gps");
        here.setLatitude(53.2);
        here.setLongitude(50.1);
        // Passing the location through onLocationChanged gives the app a device position without
        // any provider.
        main.onLocationChanged(here);
        Var.db.execSQL("insert into Object (Rowguid,ClassID,Code,Title) values ('C1','CONTRAGENT','K0001','Магазин'),('C2','CONTRAGENT','K0002','Аптека')");
        Var.dbHelper.SetFvl("C2", "LAT", 53.5f);
        Var.dbHelper.SetFvl("C2", "LONG", 49.5f);
        // Camera updates the activity builds go through this proxy, which returns its arguments
        // wrapped by ObjectWrapper, so they can be created without Play services.
        CameraUpdateFactory.zza((ICameraUpdateFactoryDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ICameraUpdateFactoryDelegate.class}, (proxy, method, args) -> ObjectWrapper.wrap(args)));
    }

    private GoogleMap recordingMap() {
        IGoogleMapDelegate delegate = (IGoogleMapDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IGoogleMapDelegate.class}, (proxy, method, args) -> {
                    // The marker proxy returned by addMarker answers getSnippet with the options'
                    // snippet and null for every other call.
                    switch (method.getName()) {
                        case "addMarker":
                            MarkerOptions options = (MarkerOptions) args[0];
                            markers.add(options);
                            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{zzt.class},
                                    (m, call, a) -> call.getName().equals("getSnippet") ? options.getSnippet() : null);
                        case "clear":
                            markers.clear();
                            return null;
                        case "setOnMapClickListener":
                        case "setOnInfoWindowClickListener":
                            listeners.put(method.getName(), args[0]);
                            return null;
                        default:
                            // A proxy that returns null for a primitive return type throws
                            // NullPointerException, so boolean methods answer false and the rest
                            // answer null.
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        return new GoogleMap(delegate);
    }

    @Test
    public void oneClientMapPlacesTheDevicePointAndATapStoresTheClientsPoint() throws Exception {
        main.startActivity(new Intent(CardContragent.ACTIONMAPS).putExtra("mode", "1").putExtra("cntid", "C1"));
        MapsActivity maps = follow(main);
        maps.onMapReady(recordingMap());
        assertEquals(0, markers.size());
        ((zzaj) listeners.get("setOnMapClickListener")).onMapClick(new LatLng(53.25, 50.25));
        assertEquals(1, markers.size());
        assertEquals(53.25f, Var.dbHelper.GetFvl("C1", "LAT"), 0.0001);
        assertEquals(50.25f, Var.dbHelper.GetFvl("C1", "LONG"), 0.0001);
    }

    @Test
    public void allClientsMapPlacesClientsWithPointsAndOpensTheCard() throws Exception {
        main.startActivity(new Intent(CardContragent.ACTIONMAPS).putExtra("mode", "2").putExtra("cntid", ""));
        MapsActivity maps = follow(main);
        maps.onMapReady(recordingMap());
        // Only C2 has coordinates, so one marker titled Аптека is drawn. An info-window click on a
        // marker with snippet K0002 opens the card with cntid C2, mapping the code back to the row
        // id.
        assertEquals(1, markers.size());
        assertEquals("Аптека", markers.get(0).getTitle());
        zzt marker = (zzt) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{zzt.class},
                (m, call, a) -> call.getName().equals("getSnippet") ? "K0002" : null);
        ((zzab) listeners.get("setOnInfoWindowClickListener")).zze(marker);
        assertEquals("C2", shadowOf(maps).getNextStartedActivity().getStringExtra("cntid"));
    }
}
