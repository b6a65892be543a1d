/*
 * Works out the device's country from a geocoded last known location, the SIM or network country
 * code, or the default locale, and keeps it in static fields with a label for its source. init
 * must run first; until then the country and provider getters return empty strings and the
 * coordinate getters return 0. initLocation fills the shared location that getCountryByGeo then
 * reads. Separate helpers return the Android ID, the telephony device ID and the advertising ID.
 */
package com.garmevo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GarmeVo {

    /**
     * Empty until init runs; a SIM or geocoder value is an upper-case two-letter code, while the
     * locale value may itself be empty.
     */
    private static String mCountry = "";
    private static Location mLocation = null;
    /**
     * One of "SIM", "NETWORK", "GPS" or "LOCALE", or empty. For example, a SIM of "DE" and a
     * network fix geocoded to "FR" give country "FR" with provider "NETWORK"; if the geocoder
     * fails, they give "DE" with "SIM".
     */
    private static String mCountryProvider = "";

    public static void init(Context context) {

        String str;

        str = getCountryBySim(context);
        if (str != null) {
            mCountry = str;
            mCountryProvider = "SIM";
            Log.d("COUNTRY", "SIM Country = " + str);
        }

        // A geocoder country, when one is found, replaces the SIM country, so it takes precedence.
        // Without one, the provider that initLocation set for the fix gives way to the earlier one.
        String provider = mCountryProvider;
        initLocation(context);
        if (mLocation != null) {
            str = getCountryByGeo(context);
            if (str != null) {
                mCountry = str;
                Log.d("COUNTRY", "GEO Country = " + str);
            } else {
                mCountryProvider = provider;
            }
        }
        // The locale is read on every call, but its country and provider are used only when
        // neither the SIM nor the geocoder set one.
        str = getCountryByLocale(context);
        Log.d("COUNTRY", "LOCALE Country = " + str);
        // Reached with an empty country only when neither the SIM nor the geocoder gave a code, so
        // provider becomes "LOCALE" even if the locale country is empty too.
        if (mCountry == "") {
            mCountry = str;
            mCountryProvider = "LOCALE";
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Only a SecurityException, raised when the phone-state permission is missing, is turned into
     * an empty string; other exceptions propagate.
     */
    public static String getDeviceId(Context context) {
        String deviceId = "";
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            deviceId = telephonyManager.getDeviceId();
        } catch (SecurityException e) {
        }
        return deviceId;
    }

    /**
     * The advertising ID lookup blocks and fails on the main thread; any failure, including that
     * one, yields an empty string.
     */
    public static String getAdvertisingId(Context context) {
        String advertId = "";
        try {
            advertId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
        }
        return advertId;
    }

    public static String getCountry() {
        return mCountry;
    }

    public static String getCountryProvider() {
        return mCountryProvider;
    }

    /**
     * Returns 0 with no fix, which cannot be told apart from a real fix at longitude 0.
     */
    public static double getLongitude() {
        if (mLocation != null) {
            return mLocation.getLongitude();
        }
        return 0;
    }

    public static double getLatitude() {
        if (mLocation != null) {
            return mLocation.getLatitude();
        }
        return 0;
    }


    private static String getCountryByLocale(Context context) {
        Locale locale = null;
        // From API 24 the configuration holds a locale list, and the first entry is the primary
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale.getCountry();
    }


    /**
     * Reads only cached fixes and never requests a new one, so the location may be stale. The
     * network fix is tried first, and GPS is tried only when there is none.
     */
    private static void initLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            try {
                Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (loc != null) {
                    mLocation = loc;
                    mCountryProvider = "NETWORK";
                }
            } catch (Exception e) {
            }
            if (mLocation == null) {
                try {
                    Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (loc != null) {
                        mLocation = loc;
                        mCountryProvider = "GPS";
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Before API 23 permissions are granted at install time, so they are treated as held.
     */
    private static boolean checkPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static String getCountryByGeo(Context context) {
        try {
            // An empty result list, a network IOException, or a missing country code (whose
            // toUpperCase call throws) all end in null.
            Geocoder gcd = new Geocoder(context, Locale.US);
            try {
                List<Address> addresses = gcd.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
                if (addresses.size() > 0) {
                    return addresses.get(0).getCountryCode().toUpperCase();
                }
            } catch (IOException e) {
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
        return null;
    }


    /**
     * The SIM code wins; the network code is tried only when the SIM code is unusable and the
     * phone is not CDMA. Locale.US makes upper-casing independent of the device language, so "us"
     * always becomes "US".
     */
    private static String getCountryBySim(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = manager.getSimCountryIso();
            if (simCountry != null && simCountry.length() == 2) { // SIM country code is available
                return simCountry.toUpperCase(Locale.US);
            } else if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) { // CDMA phone: network country is not used
                return null;
            }
            String networkCountry = manager.getNetworkCountryIso();
            if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                return networkCountry.toUpperCase(Locale.US);
            }
        } catch (Exception e) {
        }
        return null;
    }
}
