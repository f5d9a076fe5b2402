/*
 * Shows a Google map in one of three modes chosen from the launching intent's "mode" extra: "1"
 * shows one contragent whose position the user can set by tapping, "2" shows markers for every
 * contragent with a saved position, and anything else gives a plain titled map. onCreate reads the
 * extras and fixes mode, title and CntID before requesting the map, so onMapReady, which runs
 * later, can branch on them. Positions are read and written through Var.dbHelper as float LAT and
 * LONG values keyed by contragent ID, and marker titles come from reverse geocoding in GetAdress.
 */
package com.bralavia.marsagent;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Intent action that opens the contragent card; the info-window listener sends it with a
     * "cntid" extra holding the contragent ID and an empty "docid".
     */
    public static final String ACTIONCARDCONTRAGENT = "android.intent.action.CardContragent";
    /**
     * Assigned at the start of onMapReady, before the click listener that uses it is registered.
     */
    private GoogleMap mMap;
    /**
     * 0 for a generic map, 1 for a single contragent, 2 for all contragents; both onMapReady and
     * the click listener branch on it.
     */
    private int mode = 0;
    /**
     * Contragent row ID from the "cntid" extra, set only in mode 1, where every read and write of
     * LAT and LONG uses it.
     */
    private String CntID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the activity title depending on the mode
        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            if (arguments.getString("mode").equals("1")) {
                mode = 1;
                CntID = arguments.getString("cntid");
                setTitle(Var.dbHelper.TitleByID(CntID));
            } else if (arguments.getString("mode").equals("2")) {
                mode = 2;
                setTitle("Карта покупателей");
            } else {
                setTitle("Карта");
            }
        } else setTitle("Карта");

        setContentView(R.layout.activity_maps);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called asynchronously once the map is ready, after mode and CntID above
        // are already set.
        mapFragment.getMapAsync(this);
    }


    /**
     * Manipulates the map once available.
     * Mode 1 shows and edits the position of one contragent, mode 2 shows all contragents.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng point) {
                // Taps only move the marker in mode 1; in other modes they are ignored.
                if (mode == 1) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(point);
                    // Coordinates are narrowed to float for storage; between 32 and 64 degrees a
                    // float steps by about 0.0000038, roughly 40 cm of latitude, so the saved
                    // point can differ slightly from the tap.
                    float latitude = (float) point.latitude;
                    float longitude = (float) point.longitude;
                    markerOptions.title(GetAdress(MapsActivity.this, latitude, longitude));

                    // Each tap saves the new position at once, overwriting the previous one.
                    Var.dbHelper.SetFvl(CntID, "LAT", latitude);
                    Var.dbHelper.SetFvl(CntID, "LONG", longitude);

                    // Clearing first leaves exactly one marker on the map, the one for the latest
                    // tap.
                    mMap.clear();
                    mMap.animateCamera(CameraUpdateFactory.newLatLng(point));
                    mMap.addMarker(markerOptions);
                }
            }
        });

        if (mode != 0) {
            if (mode == 1) {
                float lat = Var.dbHelper.GetFvl(CntID, "LAT");
                float lon = Var.dbHelper.GetFvl(CntID, "LONG");
                // A latitude of exactly 0 counts as no saved position, so the camera centres on
                // the device location in Var.imHere and no marker is drawn.
                if (lat == 0) {
                    LatLng here = new LatLng(Var.imHere.getLatitude(), Var.imHere.getLongitude());
                    // Jumps to zoom 10 and then animates to zoom 14 over 2000 ms; every centred
                    // view below uses the same two steps.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(here, 10.0f));
                    mMap.animateCamera(CameraUpdateFactory.zoomTo(14.0f), 2000, null);
                } else {
                    LatLng here = new LatLng(lat, lon);
                    mMap.addMarker(new MarkerOptions().position(here).title(GetAdress(MapsActivity.this, lat, lon)));
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(here, 10.0f));
                    mMap.animateCamera(CameraUpdateFactory.zoomTo(14.0f), 2000, null);
                }

            } else if (mode == 2) {
                // Column 0 is the row ID used to read coordinates, 1 the title and 2 the code,
                // which becomes the marker snippet.
                String query = " select Rowguid,Title,Code";
                query = query + " from Object H where  ClassID='CONTRAGENT'";
                Cursor c = Var.db.rawQuery(query, null);
                LatLng here = null;
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    float lat = Var.dbHelper.GetFvl(c.getString(0), "LAT");
                    float lon = Var.dbHelper.GetFvl(c.getString(0), "LONG");
                    if (lat != 0) {
                        here = new LatLng(lat, lon);
                        mMap.addMarker(new MarkerOptions().position(here).title(c.getString(1)).snippet(c.getString(2)));
                        // The listener is installed again for each marker; it works from the
                        // tapped marker's snippet, so it serves any marker.
                        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker marker) {
                                Intent intent = new Intent(ACTIONCARDCONTRAGENT);
                                // The code kept in the snippet is mapped back to the contragent ID
                                // for the card.
                                String ContragentID = Var.dbHelper.ObjectID("CONTRAGENT", marker.getSnippet());
                                intent.putExtra("cntid", ContragentID);
                                intent.putExtra("docid", "");
                                startActivity(intent);
                            }
                        });
                    }
                    c.moveToNext();
                }
                c.close();
                // The camera goes to the last contragent that had a position; if none did, here
                // stays null and the camera is left as it was.
                if (here != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(here, 10.0f));
                    mMap.animateCamera(CameraUpdateFactory.zoomTo(14.0f), 2000, null);
                }
            } else {
                // Add a marker at the current location and move the camera
                LatLng sydney = new LatLng(Var.imHere.getLatitude(), Var.imHere.getLongitude());
                mMap.addMarker(new MarkerOptions().position(sydney).title("Marker"));
                mMap.moveCamera(CameraUpdateFactory.newLatLng(sydney));
            }
        }
    }

    /**
     * Returns the first address line of the best geocoder match, null when the geocoder finds
     * nothing, or an empty string when the lookup throws IOException.
     */
    public String GetAdress(Context con, float lat, float lng) {
        Geocoder gcd = new Geocoder(this, Locale.getDefault());
        String str = null;
        List<Address> addresses;
        try {
            addresses = gcd.getFromLocation(lat, lng, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                str = address.getAddressLine(0);
            }
        } catch (IOException e) {
            str = "";
        }
        return str;
    }

    /**
     * Draws red text onto a bitmap sized to the measured text bounds plus padding on each side,
     * then adds it as a marker icon at loc; a 40 by 12 pixel bound with padding 4 gives a 48 by 20
     * bitmap. Returns null when a reference argument is null or fontSize is not positive.
     */
    public Marker showTextOnMarker(Context con, GoogleMap map, LatLng loc, String text, int padding, int fontSize) {
        if (con == null || map == null || loc == null || text == null || fontSize <= 0) {
            return null;
        }
        TextView textView = new TextView(con);
        textView.setText(text);
        textView.setTextSize(fontSize);
        Paint paintText = textView.getPaint();
        Rect boundsText = new Rect();
        paintText.getTextBounds(text, 0, textView.length(), boundsText);
        paintText.setTextAlign(Paint.Align.CENTER);
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmpText = Bitmap.createBitmap(boundsText.width() + 2 * padding, boundsText.height() + 2 * padding, conf);
        Canvas canvasText = new Canvas(bmpText);
        paintText.setColor(Color.RED);

        // With CENTER alignment x is the bitmap's middle; the baseline is lifted by bounds.bottom
        // so descenders end exactly at the bottom padding.
        canvasText.drawText(text, canvasText.getWidth() / 2, canvasText.getHeight() - padding - boundsText.bottom, paintText);
        // Anchor (0.5, 1) puts the bottom centre of the bitmap on loc.
        MarkerOptions markerOptions = new MarkerOptions().position(loc).icon(BitmapDescriptorFactory.fromBitmap(bmpText)).anchor(0.5f, 1);
        return map.addMarker(markerOptions);
    }
}
