package com.selnelor.tv.service;

import android.os.Looper;

import com.selnelor.android.tv.TvSourceManager;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.dtv.DTV;
import com.selnelor.tv.service.ci.CiPlusDataManager;
import com.selnelor.tv.service.util.MyStorageManager;

import java.lang.reflect.Field;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: a fresh device for each test, and the main looper run. */
final class Stage {
    static final String PLUGIN = "dtv-live://plugin.libhi_dtvplg";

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

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A private field of the app's own object, read as the test needs it. */
    @SuppressWarnings("unchecked")
    static <T> T get(Object owner, String name) throws Exception {
        return (T) field(owner.getClass(), name).get(owner);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
