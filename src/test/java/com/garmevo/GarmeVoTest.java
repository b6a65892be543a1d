/*
 * Robolectric tests that fix how GarmeVo chooses a country code and names its source (SIM, LOCALE
 * or NETWORK), which last-known fix supplies latitude and longitude, and what its ID getters
 * return. Each test first sets up the shadowed telephony, location, permission and geocoder state,
 * then calls GarmeVo.init and reads the static getters, so all setup must come before init. setUp
 * clears GarmeVo's private statics by reflection and the geocoder's static country, so no test
 * sees another's results.
 */
package com.garmevo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GarmeVoTest.DeviceGeocoder.class)
public class GarmeVoTest {

    /** The device's geocoder, which the host gives: it answers with the country set here. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static so a test can set the answer before init without holding the shadow instance;
         * null means the geocoder finds no address.
         */
        static String sCountryCode;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // An empty list, not null, comes back when no country is set, and maxResults is
            // ignored, so at most one address is ever returned.
            List<Address> addresses = new ArrayList<>();
            if (sCountryCode != null) {
                Address address = new Address(Locale.US);
                address.setCountryCode(sCountryCode);
                addresses.add(address);
            }
            return addresses;
        }
    }

    private Application mApp;
    private ShadowTelephonyManager mTelephony;
    private ShadowLocationManager mLocations;

    @Before
    public void setUp() throws Exception {
        // GarmeVo's static state outlives a test in the sandbox: start each one from the first state.
        setStatic("mCountry", "");
        setStatic("mLocation", null);
        setStatic("mCountryProvider", "");
        // Null by default, so only tests that set a country get a geocoder match.
        DeviceGeocoder.sCountryCode = null;
        mApp = RuntimeEnvironment.getApplication();
        mTelephony = shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE));
        mLocations = shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Passing null as the target works only because the named field is static; a wrong name makes
     * getDeclaredField throw, and every test then fails in setUp.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field field = GarmeVo.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Registers a last-known fix for one provider only, so a test can register both providers and
     * see which one GarmeVo prefers.
     */
    private void fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        mLocations.setLastKnownLocation(provider, location);
    }

    /**
     * Checks the country together with the name of the source it came from.
     */
    private void assertCountry(String country, String provider) {
        assertEquals(country, GarmeVo.getCountry());
        assertEquals(provider, GarmeVo.getCountryProvider());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void localeGivesCountryWhenNoSimOrLocation() {
        GarmeVo.init(mApp);
        assertCountry("FR", "LOCALE");
    }

    @Test
    public void simCountryWinsUppercased() {
        // Lowercase "de" goes in and "DE" is expected, so the SIM code is uppercased.
        mTelephony.setSimCountryIso("de");
        GarmeVo.init(mApp);
        assertCountry("DE", "SIM");
    }

    @Test
    public void simCountryNotTwoLettersFallsBackToNetworkCountry() {
        // An empty SIM code is not two letters, so the network code "it" is used, yet the source
        // is still reported as "SIM".
        mTelephony.setSimCountryIso("");
        mTelephony.setNetworkCountryIso("it");
        GarmeVo.init(mApp);
        assertCountry("IT", "SIM");
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void cdmaPhoneDoesNotUseNetworkCountry() {
        // On a CDMA phone the network code is ignored, so with no SIM code the result falls back
        // to the fr-rFR locale.
        mTelephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        mTelephony.setNetworkCountryIso("it");
        GarmeVo.init(mApp);
        assertCountry("FR", "LOCALE");
    }

    @Test
    public void networkFixTakenBeforeGpsAndGeocoderCountryReplacesSim() {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mTelephony.setSimCountryIso("de");
        fix(LocationManager.GPS_PROVIDER, 1, 2);
        // Both providers have fixes, and the expected 45.5, 9.25 shows that the network fix wins
        // over the GPS fix at 1, 2.
        fix(LocationManager.NETWORK_PROVIDER, 45.5, 9.25);
        // The geocoder answers "it" for that fix, so the country becomes "IT" from "NETWORK" and
        // replaces the SIM's "DE".
        DeviceGeocoder.sCountryCode = "it";
        GarmeVo.init(mApp);
        assertEquals(45.5, GarmeVo.getLatitude(), 0);
        assertEquals(9.25, GarmeVo.getLongitude(), 0);
        assertCountry("IT", "NETWORK");
    }

    @Test
    public void gpsFixUsedWithoutNetworkFixAndNoGeocoderMatchKeepsSimCountry() {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mTelephony.setSimCountryIso("de");
        // No geocoder country is set, so the lookup returns an empty list and "DE" from the SIM
        // remains.
        fix(LocationManager.GPS_PROVIDER, 52.5, 13.5);
        GarmeVo.init(mApp);
        assertEquals(52.5, GarmeVo.getLatitude(), 0);
        assertCountry("DE", "SIM");
    }

    @Test
    public void withoutLocationPermissionNoLocationAndSimCountryStays() {
        shadowOf(mApp).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        mTelephony.setSimCountryIso("de");
        fix(LocationManager.NETWORK_PROVIDER, 45.5, 9.25);
        DeviceGeocoder.sCountryCode = "it";
        GarmeVo.init(mApp);
        // Zero latitude and longitude show that no fix was read, although one was registered.
        assertEquals(0, GarmeVo.getLatitude(), 0);
        assertEquals(0, GarmeVo.getLongitude(), 0);
        assertCountry("DE", "SIM");
    }

    @Test
    public void androidIdIsTheSecureSetting() {
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", GarmeVo.getAndroidId(mApp));
    }

    @Test
    public void deviceIdIsTelephonyIdAndEmptyWhenPermissionCheckThrows() {
        mTelephony.setDeviceId("356938035643809");
        assertEquals("356938035643809", GarmeVo.getDeviceId(mApp));
        // With the permission revoked, the shadow throws on the device-ID read, and GarmeVo is
        // expected to return an empty string.
        mTelephony.setReadPhoneStatePermission(false);
        assertEquals("", GarmeVo.getDeviceId(mApp));
    }

    @Test
    public void advertisingIdIsEmptyWithoutPlayServices() {
        assertEquals("", GarmeVo.getAdvertisingId(mApp));
    }
}
