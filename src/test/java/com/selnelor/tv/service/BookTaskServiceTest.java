/*
 * Robolectric tests of BookTaskService. At screen-off it picks the nearest coming wakeup among
 * booked tasks, EPG and channel scans and the scheduled power-on, and writes it to resumeTimer in
 * seconds with a lead time that depends on the source. It also runs the CI operator refresh flow
 * driven by DTV messages. Every test starts with the service created and the DTV clock fixed at a
 * Wednesday 19:00, so the expected delays are whole hours from that time.
 */
package com.selnelor.tv.service;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.KeyEvent;

import com.selnelor.android.tvapi.SystemSetting;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.dtv.book.BookTask;
import com.selnelor.dtv.play.CIPlus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BookTaskServiceTest {
    private Application app;
    private ContentResolver resolver;
    /**
     * The system-setting fake receives resumeTimer, and it holds the feature flags that the tests
     * switch on.
     */
    private SystemSetting setting;
    private Calendar dtvNow;

    @Before
    public void setUp() throws Exception {
        Stage.reset();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        setting = HitvManager.getInstance().getSystemSetting();
        dtvNow = Calendar.getInstance();
        dtvNow.set(2026, Calendar.DECEMBER, 16, 19, 0, 0); // a Wednesday
        // Once set, the DTV time, not the system clock, is the reference the wakeup delays are
        // measured from.
        Stage.dtv().getNetworkManager().getTimeManager().setCalendarTime(dtvNow);
        Robolectric.buildService(BookTaskService.class).create();
    }

    /**
     * Screen-off triggers the wakeup programming. Idling afterwards lets the queued work finish
     * before the assertions.
     */
    private void screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Stage.idle();
    }

    @Test
    public void screenOffProgramsTheNearestWakeup() {
        setting.epgEnable = true;
        setting.powerOnPanelEnable = true;
        SystemProperties.set("persist.sys.suspend.mode", "lightsleep");
        // The EPG scan at 21:00 is two hours away and the recording one hour away, so the
        // recording wins. 3600 s less a 120 s lead gives 3480, and the booktask reason names the
        // PVR wakeup.
        Settings.System.putInt(resolver, "setting_auto_scan_epg_time", 21 * 3600);
        Calendar recording = (Calendar) dtvNow.clone();
        recording.add(Calendar.HOUR_OF_DAY, 1);
        Stage.dtv().getBookManager().getAllTasks().add(new BookTask(1, recording, 1800, BookTask.Type.RECORD));

        screenOff();

        assertEquals(3600 - 120, setting.resumeTimer);
        assertEquals("book_pvr", Settings.Secure.getString(resolver, "booktask"));
        assertFalse(setting.powerOnPanelEnable); // the software wakeup timer is scheduled
    }

    @Test
    public void withoutDtvTimeTheSystemClockMeasuresTheWakeup() {
        // Clearing the TimeManager's time field leaves no DTV time, so the system clock measures
        // the two hours to the channel scan. The one-second tolerance covers a second boundary
        // between building the scan time and the service reading the clock.
        ReflectionHelpers.setField(Stage.dtv().getNetworkManager().getTimeManager(), "mTime", null);
        setting.autoUpdateProgEnable = true;
        Calendar scan = Calendar.getInstance();
        scan.add(Calendar.HOUR_OF_DAY, 2);
        Settings.System.putInt(resolver, "setting_auto_scan_channel_time",
                scan.get(Calendar.HOUR_OF_DAY) * 3600 + scan.get(Calendar.MINUTE) * 60 + scan.get(Calendar.SECOND));
        screenOff();
        assertTrue("resume " + setting.resumeTimer, Math.abs(setting.resumeTimer - 7200) <= 1);
    }

    @Test
    public void nothingPositiveProgramsNothing() {
        // With no feature enabled and no task booked, resumeTimer keeps its initial 0 and no
        // booktask reason is written.
        screenOff();

        assertEquals(0, setting.resumeTimer);
        assertNull(Settings.Secure.getString(resolver, "booktask"));
    }

    @Test
    public void powerOnWakesAMinuteEarlyByItsRepeat() {
        Settings.System.putInt(resolver, "setting_poweron_time", 20 * 3600);
        Settings.System.putInt(resolver, "setting_poweron_repeat", 2);
        // A power-on at 20:00 is one hour after 19:00 and wakes 60 s early, giving 3540 with
        // repeat 2 on a Wednesday.
        screenOff();
        assertEquals(3600 - 60, setting.resumeTimer);

        // workdays only: nothing on a Saturday
        setting.resumeTimer = 0;
        // Three days after the Wednesday is a Saturday, so repeat 3 programs nothing. On the
        // Friday below it gives 3540 again.
        dtvNow.set(2026, Calendar.DECEMBER, 19, 19, 0, 0);
        Stage.dtv().getNetworkManager().getTimeManager().setCalendarTime(dtvNow);
        Settings.System.putInt(resolver, "setting_poweron_repeat", 3);
        screenOff();
        assertEquals(0, setting.resumeTimer);

        dtvNow.set(2026, Calendar.DECEMBER, 18, 19, 0, 0); // Friday
        Stage.dtv().getNetworkManager().getTimeManager().setCalendarTime(dtvNow);
        screenOff();
        assertEquals(3600 - 60, setting.resumeTimer);
    }

    @Test
    public void ciOperatorRefreshComesWhenItsTimeDoesAndSaysYesByItself() {
        CIPlus ciPlus = Stage.dtv().getCIPlus();
        // The refresh time is sent as epoch seconds, 600 s after the DTV now, and is stored at
        // once in the share preferences.
        Stage.dtv().notifyMessage(12451855, (int) (dtvNow.getTimeInMillis() / 1000) + 600, 0, null);
        assertEquals(dtvNow.getTimeInMillis() / 1000 + 600,
                app.getSharedPreferences("share", 0).getInt("ci_updata_time", 0));
        // At 599 s no dialog exists yet. At 600 s it shows, and the stored refresh time is reset
        // to 0.
        Stage.idleFor(599_000);
        assertNull(ShadowDialog.getLatestDialog());
        Stage.idleFor(1_000);
        Dialog refresh = ShadowDialog.getLatestDialog();
        assertTrue(refresh.isShowing());
        assertEquals(0, app.getSharedPreferences("share", 0).getInt("ci_updata_time", -1));
        // Left unanswered for five seconds, the dialog accepts by itself: one search runs and the
        // dialog closes.
        Stage.idleFor(5_000);
        assertEquals(1, ciPlus.searchCount);
        assertFalse(refresh.isShowing());

        // Later messages with time 0 bring back the same dialog object, which the test keeps
        // using. No leaves the search count at 1, and Yes raises it to 2.
        Stage.dtv().notifyMessage(12451855, 0, 0, null);
        Stage.idle();
        refresh.findViewById(R.id.ci_op_refresh_no).performClick();
        Stage.idleFor(6_000);
        assertEquals(1, ciPlus.searchCount);
        Stage.dtv().notifyMessage(12451855, 0, 0, null);
        Stage.idle();
        refresh.findViewById(R.id.ci_op_refresh_yes).performClick();
        Stage.idleFor(6_000);
        assertEquals(2, ciPlus.searchCount);

        Stage.dtv().notifyMessage(12451855, 0, 0, null);
        Stage.idle();
        // A power key-up stops the automatic yes: six seconds later no search has run and the
        // dialog is still showing.
        refresh.onKeyUp(KeyEvent.KEYCODE_POWER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POWER));
        Stage.idleFor(6_000);
        assertEquals(2, ciPlus.searchCount);
        assertTrue(refresh.isShowing());
    }

    @Test
    public void ciRefreshDoneReturnsToStandbyOnlyAfterACiWakeup() {
        Stage.Power power = Stage.power();
        // Both messages are the same event. Only when booktask is book_ci does the service set the
        // CI standby mode to 0 and sleep with the lightsleep flags; with book_epg nothing sleeps.
        Settings.System.putString(resolver, "setting_standby_mode", "lightsleep");
        Settings.Secure.putString(resolver, "booktask", "book_epg");
        Stage.dtv().notifyMessage(12451862, 0, 0, null);
        assertNull(power.sleepFlags);

        Settings.Secure.putString(resolver, "booktask", "book_ci");
        Stage.dtv().notifyMessage(12451862, 0, 0, null);
        assertEquals(0, Stage.dtv().getCIPlus().standbyMode);
        assertEquals(Integer.valueOf(0x2000_0000), power.sleepFlags);
    }
}
