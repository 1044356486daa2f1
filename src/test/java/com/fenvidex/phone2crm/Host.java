package com.fenvidex.phone2crm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

import host.DeviceProvider;

/** Test and start helpers: the device stand-in, permissions, and waiting for background work. */
public class Host {
    public static final String[] PERMISSIONS = {"android.permission.READ_CALL_LOG",
            "android.permission.READ_CONTACTS", "android.permission.READ_SMS", "android.permission.READ_PHONE_STATE"};

    /** Registers the device stand-in over stubs/device.json for the call log, contacts and SMS. */
    public static DeviceProvider device() {
        DeviceProvider provider = Robolectric.buildContentProvider(DeviceProvider.class).create().get();
        for (String authority : DeviceProvider.AUTHORITIES)
            ShadowContentResolver.registerProviderInternal(authority, provider);
        return provider;
    }

    /** Lets the shown call history read again at once, as after its 3 s throttle has run out. */
    public static void historyThrottlePassed() {
        try {
            java.lang.reflect.Field loaded = com.fenvidex.phone2crm.fragments.CallHistoryFragment.class.getDeclaredField("loadedList");
            loaded.setAccessible(true);
            loaded.setLong(com.fenvidex.phone2crm.fragments.CallHistoryFragment.getInstance(), 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Date daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -days);
        return cal.getTime();
    }

    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their answers there). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
