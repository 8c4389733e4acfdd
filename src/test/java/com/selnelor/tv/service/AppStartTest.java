/*
 * Robolectric check of start-up. The application must start TvService, SettingService and
 * BookTaskService, in that order and no others. The test then seeds settings and the TV fakes and
 * creates SettingService, then checks what its start-up applies to the AI mode, the backlight, the
 * power-on mode, the system clock, captions and the CI card list.
 */
package com.selnelor.tv.service;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.Settings;

import com.selnelor.android.tv.TvSourceManager;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.tv.service.ci.CiPlusDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void setUp() throws Exception {
        Stage.reset();
    }

    @Test
    public void appStartsItsServicesAndSettingServiceInitialisesTheTv() {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService pops the queue of started services in order. These three lines
        // therefore check both which services start and their order, and the null that follows
        // proves there is no fourth.
        assertEquals(TvService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(SettingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(BookTaskService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        // Each value seeded below is an input to SettingService's onCreate and pairs with one of
        // the assertions after create.
        ContentResolver resolver = app.getContentResolver();
        Settings.System.putInt(resolver, "setting_ai_mode", 1);
        Settings.System.putInt(resolver, "setting_poweron_mode", 2);
        HitvManager hitv = HitvManager.getInstance();
        hitv.getSystemSetting().tvSystem = 5;
        Stage.dtv().getCIPlus().cardStatus.addAll(Arrays.asList(0, 1));
        Calendar rtc = Calendar.getInstance();
        // The fake RTC runs three days ahead of the system clock, so syncing the clock from it
        // shows up as a large jump rather than a no-op.
        rtc.add(Calendar.DAY_OF_MONTH, 3);
        hitv.getSystemSetting().rtcTime = rtc;

        Robolectric.buildService(SettingService.class).create();

        assertEquals(0, Settings.System.getInt(resolver, "setting_ai_mode", -1));
        assertEquals(100, hitv.getPicture().backlight);
        assertEquals(2, hitv.getFactory().poweronMode);
        // The one-minute tolerance covers the time that passes between seeding the RTC and the
        // check.
        assertTrue(Math.abs(ShadowSystem.currentTimeMillis() - rtc.getTimeInMillis()) < 60_000);
        assertFalse(Stage.dtv().getCCManager().shown);
        assertEquals(0, TvSourceManager.getInstance().cc);
        // Card statuses [0, 1] leave only slot 1 active, so the active list stores slot indices
        // whose status is 1.
        assertEquals(Collections.singletonList(1), CiPlusDataManager.getInstance().getActiveCiCard());
    }
}
