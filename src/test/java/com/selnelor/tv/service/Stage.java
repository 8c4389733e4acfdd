/*
 * Shared helpers for the Robolectric tests of the TV service. reset() must run before a test
 * builds the service, so that the singletons held in static fields start empty. send() and
 * muteChanged() broadcast and then run the main looper, so receivers have acted by the time the
 * test asserts. power() swaps the PowerManager's binder for a recorder. get() reads private fields
 * of the app's objects by reflection.
 */
package com.selnelor.tv.service;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.IPowerManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import com.selnelor.android.tv.TvSourceManager;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.dtv.DTV;
import com.selnelor.tv.service.ci.CiPlusDataManager;
import com.selnelor.tv.service.util.MyStorageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: a fresh device for each test, and the main looper run. */
final class Stage {
    /**
     * DTV.getInstance is keyed by this address, and StartExample spells the same string out, so
     * both must change together.
     */
    static final String PLUGIN = "dtv-live://plugin.libhi_dtvplg";
    /**
     * sendBroadcast takes this as the permission a receiver must hold to be given the intent.
     */
    static final String PERMISSION = "com.selnelor.permission.COMMON_PERMISSION";

    private Stage() {
    }

    /** Robolectric keeps static fields between tests: the device's singletons start anew. */
    static void reset() throws Exception {
        ((Map<?, ?>) field(DTV.class, "sInstances").get(null)).clear();
        field(HitvManager.class, "sInstance").set(null, null);
        field(TvSourceManager.class, "sInstance").set(null, null);
        field(CiPlusDataManager.class, "sInstance").set(null, null);
        field(MyStorageManager.class, "storageManager").set(null, null);
    }

    static DTV dtv() {
        return DTV.getInstance(PLUGIN);
    }

    /**
     * Runs every task already due on the main looper without moving its clock, so delayed tasks
     * stay queued until idleFor reaches them.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A broadcast from a sender holding the app's permission, delivered. */
    static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent, PERMISSION);
        // Receivers run on the main looper, so the broadcast has only been handled once the looper
        // is idled.
        idle();
    }

    /** The audio service's broadcast that a stream's mute changed, delivered. */
    static void muteChanged(int stream, boolean muted) {
        send(new Intent(AudioManager.STREAM_MUTE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_VOLUME_STREAM_TYPE, stream)
                .putExtra(AudioManager.EXTRA_STREAM_VOLUME_MUTED, muted));
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The power service, as the test plays it: keeps the flags of the last goToSleep. */
    static final class Power extends IPowerManager.Default {
        /**
         * Integer rather than int, so null shows that goToSleep was never called.
         */
        Integer sleepFlags;

        @Override
        public void goToSleep(long time, int reason, int flags) {
            sleepFlags = flags;
        }
    }

    static Power power() {
        Power power = new Power();
        // PowerManager passes its calls to its mService binder, so replacing it sends goToSleep to
        // the recorder. It must be set before the code under test puts the device to sleep.
        ReflectionHelpers.setField(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class),
                "mService", power);
        return power;
    }

    /** A private field of the app's own object, read as the test needs it. */
    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) throws Exception {
        return (T) field(owner.getClass(), name).get(owner);
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, so get() throws
     * NoSuchFieldException when the owner is a subclass of the class that declares the field.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
