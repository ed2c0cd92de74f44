/*
 * Robolectric tests that store three corners from a hand-built server JSON, open
 * CornerSelectActivity on them and check its rows and menu items. A long press opens MapsActivity
 * only for corners with coordinates, the update-location item reorders rows by distance from the
 * device's last known GPS fix, and the geocode item finds and stores a location for the corner
 * that has only an address. Each test starts from TestSupport.reset and the master data loaded in
 * setUp.
 */
package com.galdafen.android.hansoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The corner's map (MapsActivity) and sorting the corners by the device's last location. */
@RunWith(RobolectricTestRunner.class)
public class MapsAndLocationTest {
    // In the server's order: a far corner (Busan), a near one (Seoul), one with only an address.
    private static final String MASTER = "[" + corner(1, "부산 코너", "부산 중구 중앙대로 100", "35.1028", "129.0403")
            + "," + corner(2, "시청 코너", "서울 중구 세종대로 110", "37.5665", "126.978")
            + "," + corner(3, "주소만 코너", "서울 종로구 종로 1", "", "") + "]";

    private Context mContext;

    /**
     * Builds one corner object with the server's key names; n is appended to a group of eleven
     * zeros, so it must be a single digit from 1 to 9 to keep a valid UUID, and it also serves as
     * the nid. Empty latitude and longitude strings mark a corner without a location.
     */
    private static String corner(int n, String title, String address, String lat, String lon) {
        return "{\"title\":\"" + title + "\",\"UUID\":\"00000000-0000-0000-0000-00000000000" + n + "\",\"nid\":\"" + n
                + "\",\"agent UUID\":\"00000000-0000-0000-0000-0000000000a1\",\"agent\":\"김철수\",\"agent ID\":\"11\""
                + ",\"customer UUID\":\"00000000-0000-0000-0000-0000000000c1\",\"customer\":\"한숲빌딩\",\"customer ID\":\"21\""
                + ",\"clean 1\":\"주간청소\",\"clean 2\":\"주3\",\"clean 3\":\"\",\"address\":\"" + address
                + "\",\"latitude\":\"" + lat + "\",\"longitude\":\"" + lon + "\"}";
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        mContext = RuntimeEnvironment.getApplication();
        // Stores the three corners through the same method the app uses for a server reply, so
        // each test sees them in MASTER's order.
        MasterData.get(mContext).updateMasterFromServerResponse(MASTER);
    }

    private Activity startCornerSelect() {
        Intent intent = CornerSelectActivity.newIntent(mContext, null, 0);
        Activity activity = Robolectric.buildActivity(CornerSelectActivity.class, intent).setup().get();
        // Runs the work the activity posted to the main looper during setup, so the list rows
        // exist before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Each row as "title|distance". */
    private static List<String> rows(Activity activity) {
        List<String> rows = new ArrayList<>();
        for (Map.Entry<String, View> row : TestSupport.cornerRows(activity).entrySet()) {
            // The key is the corner title from TestSupport.cornerRows; the value part is whatever
            // the activity put in the distance column.
            rows.add(row.getKey() + "|" + ((TextView) row.getValue().findViewById(R.id.corner_distance)).getText());
        }
        return rows;
    }

    @Test
    public void longPressOnCornerOpensItsMap() {
        Activity activity = startCornerSelect();
        Map<String, View> rows = TestSupport.cornerRows(activity);

        // A corner without a location has no map: the long press is left unconsumed.
        assertFalse(rows.get("주소만 코너").performLongClick());
        // A false return together with no started activity shows the row neither handled the press
        // nor launched anything.
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(rows.get("시청 코너").performLongClick());
        Intent mapIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), mapIntent.getComponent().getClassName());

        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, mapIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("시청 코너", maps.getSupportActionBar().getTitle());
        assertEquals("서울 중구 세종대로 110", maps.getSupportActionBar().getSubtitle());
        // Here the map fragment's view is a TextView describing the marker and camera, so the
        // map's state is checked as text; the camera centres on the corner's coordinates at zoom
        // 17.
        TextView map = (TextView) maps.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        assertEquals("Marker: 시청 코너 (37.5665, 126.978)\nCamera: (37.5665, 126.978) zoom 17.0\n",
                map.getText().toString());
    }

    @Test
    public void updateLocationSortsCornersNearestFirst() {
        Activity activity = startCornerSelect();
        // Before any location is known, both located corners show the same marker and the
        // address-only corner shows nothing; rows stay in server order.
        List<String> unsorted = Arrays.asList("부산 코너|\u273B", "시청 코너|\u273B", "주소만 코너|");
        assertEquals(unsorted, rows(activity));

        // No last known location: the list stays as it was.
        shadowOf(activity).clickMenuItem(R.id.update_location);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(unsorted, rows(activity));

        // The device at Seoul Station: the Seoul corner comes first, the one without a location last.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5547);
        here.setLongitude(126.9707);
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(activity).clickMenuItem(R.id.update_location);
        shadowOf(Looper.getMainLooper()).idle();

        float[] meters = new float[1];
        // The expected text is built from the same distanceBetween result the app works from, so
        // the check does not depend on how getSmartDistanceString rounds; Busan lies well beyond
        // 100 km from here and shows the capped text.
        Location.distanceBetween(37.5665, 126.978, 37.5547, 126.9707, meters);
        assertEquals(Arrays.asList("시청 코너|" + MasterCorner.getSmartDistanceString(meters[0]),
                "부산 코너|100+KM", "주소만 코너|"), rows(activity));
    }

    /** Robolectric's Geocoder shadow leaves the lookup within bounds unanswered; this answers it. */
    @Implements(Geocoder.class)
    public static class ShadowBoundedGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults, double lowerLeftLatitude,
                double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) {
            Address address = new Address(Locale.KOREA);
            address.setLatitude(37.5702);
            address.setLongitude(126.9831);
            // Answers with the fixed point only for the address-only corner's address and with an
            // empty list for any other name, so only that corner can gain a location.
            return "서울 종로구 종로 1".equals(name) ? Arrays.asList(address) : new ArrayList<Address>();
        }
    }

    @Test
    @Config(shadows = ShadowBoundedGeocoder.class)
    public void geocodingStoresTheAddressLocationOfCornersWithout() throws Exception {
        Activity activity = startCornerSelect();
        shadowOf(activity).clickMenuItem(R.id.update_geocode);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Geocoding runs in the background after the dialog's positive button; the hidden progress
        // container is the sign that it finished.
        TestSupport.waitFor(() -> activity.findViewById(R.id.progressBar_container).getVisibility() == View.GONE);
        assertEquals(Arrays.asList("부산 코너|\u273B", "시청 코너|\u273B", "주소만 코너|\u273B"), rows(activity));

        TestSupport.reset();
        // After the reset this reads the corner back from storage by its nid, proving the geocoded
        // point was saved and not only shown.
        MasterCorner stored = MasterData.get(mContext).getCornerByNodeId("3");
        assertEquals(37.5702, stored.getLatitude(), 1e-9);
        assertEquals(126.9831, stored.getLongitude(), 1e-9);
    }
}
