/*
 * Stand-in for the phone's part (not app code; tests and the start only). Robolectric, the app's
 * host here, has Bluetooth and location off, runs no started service and geocodes nothing. This
 * class turns the radios on and places the rider, and its nested shadows, registered in
 * robolectric.properties, do what a phone does for the app: they run each service it starts,
 * destroy a service that stops itself, accept its GpsStatus listener (refused by Robolectric as
 * for apps that target SDK 31 or later, which this one doesn't) and name positions with a small
 * gazetteer of places.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

public class Phone {

    /** Places the geocoder knows: name, latitude, longitude. */
    static final Object[][] PLACES = {
            {"Taipei City", 25.0330, 121.5654},
            {"Taichung City", 24.1477, 120.6736},
            {"Kaohsiung City", 22.6273, 120.3014},
    };

    /** Bluetooth on with LE, location on with the rider at the given position. */
    public static void setUp(Application app, double latitude, double longitude) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        // animations off, as in a phone's developer options: Robolectric would run each one by
        // moving the app's clock on, ahead of the app's threads that work in real time
        try {
            ValueAnimator.class.getMethod("setDurationScale", float.class).invoke(null, 0f);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(locationManager).setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(System.currentTimeMillis());
            shadowOf(locationManager).setLastKnownLocation(provider, location);
        }
    }

    /** Runs the app's clock in step with real time until the condition holds; false on timeout. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        for (long waited = 0; waited < millis; waited += 20) {
            if (condition.getAsBoolean()) {
                return true;
            }
            run(20);
        }
        return condition.getAsBoolean();
    }

    /** Runs the app's clock, and its background threads in real time, for the given time. */
    public static void run(long millis) {
        for (long step = 0; step < millis; step += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts each started service once, then hands it every start command, on the main thread. */
    @Implements(className = "android.app.ContextImpl")
    public static class Services extends ShadowContextImpl {
        static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
        static int startId;
        static Application phone;

        @Implementation
        protected ComponentName startService(final Intent intent) {
            ComponentName name = super.startService(intent);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(intent);
                }
            });
            return name;
        }

        @SuppressWarnings("unchecked")
        static void deliver(Intent intent) {
            if (phone != RuntimeEnvironment.getApplication()) {
                // a new test is a new phone: the services of the last one are gone
                running.clear();
                phone = RuntimeEnvironment.getApplication();
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
                running.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }

        static void stopped(Service service) {
            ServiceController<? extends Service> controller = running.get(service.getClass().getName());
            if (controller != null && controller.get() == service) {
                running.remove(service.getClass().getName());
                controller.destroy();
            }
        }
    }

    /** A service that stops itself is destroyed soon after, as on a phone. */
    @Implements(Service.class)
    public static class Stops extends ShadowService {
        @RealObject
        private Service service;

        /**
         * This stub destroys the service even while a client is bound to it, where Android keeps a
         * stopped service alive until its last binding is gone.
         */
        @Implementation
        protected void stopSelf() {
            super.stopSelf();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Services.stopped(service);
                }
            });
        }
    }

    /** GpsStatus listeners are accepted, as for an app that targets SDK 30. */
    @Implements(LocationManager.class)
    public static class Gps extends ShadowLocationManager {
        private final List<GpsStatus.Listener> listeners = new ArrayList<>();

        /**
         * This stub only stores listeners, never calls them and checks no permission.
         * LocationManager sends them GPS events and requires fine location permission.
         */
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return listeners.add(listener);
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            listeners.remove(listener);
        }
    }

    /** Names a position by the nearest known place, or by none more than a degree from them all. */
    @Implements(Geocoder.class)
    public static class Places {
        private Locale locale = Locale.getDefault();

        @Implementation
        protected void __constructor__(Context context, Locale locale) {
            this.locale = locale;
        }

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * This stub checks no ranges and ignores maxResults. Geocoder throws
         * IllegalArgumentException for a latitude outside -90 to 90 or a longitude outside -180 to
         * 180.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Object[] nearest = PLACES[0];
            for (Object[] place : PLACES) {
                if (distance(place, latitude, longitude) < distance(nearest, latitude, longitude)) {
                    nearest = place;
                }
            }
            List<Address> addresses = new ArrayList<>();
            if (distance(nearest, latitude, longitude) > 1) {
                return addresses;                          // out at sea: no address, as a real geocoder
            }
            Address address = new Address(locale);
            address.setAdminArea((String) nearest[0]);
            address.setLatitude((Double) nearest[1]);
            address.setLongitude((Double) nearest[2]);
            addresses.add(address);
            return addresses;
        }

        private static double distance(Object[] place, double latitude, double longitude) {
            return Math.hypot((Double) place[1] - latitude, (Double) place[2] - longitude);
        }
    }
}
