package com.selnelor.tv.service;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingServiceTest {
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        Stage.reset();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        Robolectric.buildService(SettingService.class).create();
        Stage.idle();
    }

    @Test
    public void inputSourceChangeOpensTheSourceScreen() {
        Settings.System.putInt(resolver, "setting_input_source", 5);
        Stage.idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.selnelor.tvui.MainActivity", started.getComponent().getClassName());

        SystemProperties.set("persist.sys.hisi", "true");
        Settings.System.putInt(resolver, "setting_input_source", 6);
        Stage.idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
