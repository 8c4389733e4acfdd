/*
 * Robolectric tests of SettingService's reactions to settings, broadcasts and hot keys. They cover
 * sleep and scheduled power-off count-downs, standby by mode, scheduled power-on at shutdown,
 * single-listener mode, the USB record path, source and picture settings, DTV clock upkeep,
 * captions and locale. Most tests create the service, change a Settings value or send an intent,
 * and idle before asserting. The standby mode starts as lightsleep, so standby shows up as the
 * LIGHTSLEEP sleep flags.
 */
package com.selnelor.tv.service;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemProperties;
import android.os.storage.IStorageManager;
import android.os.storage.VolumeInfo;
import android.provider.Settings;
import android.view.KeyEvent;

import com.selnelor.android.tv.TvSourceManager;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.dtv.book.BookTask;
import com.selnelor.dtv.config.ConfigManager;
import com.selnelor.dtv.network.si.TimeManager;
import com.selnelor.dtv.play.EnStopType;
import com.selnelor.dtv.play.Player;
import com.selnelor.tv.service.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingServiceTest {
    /**
     * Sleep flags that Util.gotoStandBy is expected to use for the lightsleep mode.
     */
    private static final int LIGHTSLEEP = 0x2000_0000;

    /** The storage "mount" service, as the test plays it. */
    static class Storage extends IStorageManager.Default {
        /**
         * Starts with no volumes. Tests replace the array, sometimes mid-test to simulate a
         * removed device, and getVolumes returns it whatever flags are passed.
         */
        VolumeInfo[] volumes = new VolumeInfo[0];

        @Override
        public VolumeInfo[] getVolumes(int flags) {
            return volumes;
        }
    }

    private Application app;
    private ContentResolver resolver;
    private Stage.Power power;
    private TimeManager dtvClock;

    @Before
    public void setUp() throws Exception {
        Stage.reset();
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        power = Stage.power();
        dtvClock = Stage.dtv().getNetworkManager().getTimeManager();
        Settings.System.putString(resolver, "setting_standby_mode", "lightsleep");
    }

    private void start() {
        Robolectric.buildService(SettingService.class).create();
        Stage.idle();
    }

    /**
     * Writing through Settings.System notifies content observers, and idling lets any resulting
     * handler work finish before the caller asserts.
     */
    private void put(String key, int value) {
        Settings.System.putInt(resolver, key, value);
        Stage.idle();
    }

    /**
     * Keeps the current calendar and replaces only the date and time of day, with seconds zeroed
     * and milliseconds left as they were. The DTV clock, not the system clock, drives the
     * power-off schedule.
     */
    private void dtvAt(int day, int hour, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(2026, Calendar.DECEMBER, day, hour, minute, 0); // the 16th is a Wednesday
        dtvClock.setCalendarTime(time);
    }

    /**
     * Returns only a dialog still on screen, so a dismissed count-down reads as null.
     */
    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Builds a mounted public volume. path is what a record path would be set to, and internalPath
     * feeds the check in recordPathNeverMovesToAnInternalPath.
     */
    private static VolumeInfo volume(String path, String internalPath) {
        VolumeInfo volume = new VolumeInfo(path, VolumeInfo.TYPE_PUBLIC, null, null);
        volume.state = VolumeInfo.STATE_MOUNTED;
        volume.path = path;
        volume.internalPath = internalPath;
        return volume;
    }

    @Test
    public void sleepTimerCountsDownThenGoesToStandby() {
        start();
        // A value of 1 means one minute. No dialog shows at 39 s; at 40 s a 20-second count-down
        // shows 20 in both views, and standby follows once it ends, checked at 61 s.
        put("setting_sleep_mode_time", 1);
        Stage.idleFor(39_000);
        assertNull(shownDialog());
        Stage.idleFor(1_000);
        Dialog countDown = shownDialog();
        assertEquals("20", Stage.text(countDown, R.id.tv_title));
        assertEquals("20 " + app.getString(R.string.setting_power_off_count_tip), Stage.text(countDown, R.id.tv_values));

        Stage.idleFor(21_000);
        assertFalse(countDown.isShowing());
        assertEquals(Integer.valueOf(LIGHTSLEEP), power.sleepFlags);
    }

    @Test
    public void anyKeyCancelsTheSleepCountDownAndZeroCancelsTheTimer() {
        start();
        put("setting_sleep_mode_time", 1);
        Stage.idleFor(40_000);
        // Any key cancels: no standby follows, and the setting is written back to 0.
        shownDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        Stage.idleFor(30_000);
        assertNull(shownDialog());
        assertNull(power.sleepFlags);
        assertEquals(0, Settings.System.getInt(resolver, "setting_sleep_mode_time", -1));

        put("setting_sleep_mode_time", 1);
        // Writing 0 before the minute is up cancels the timer outright, so nothing shows even two
        // minutes later.
        put("setting_sleep_mode_time", 0);
        Stage.idleFor(120_000);
        assertNull(shownDialog());
        assertNull(power.sleepFlags);

        put("setting_sleep_mode_time", 1);
        Stage.idleFor(59_500);
        // At 59.5 s the count-down reads 1, and a key still cancels it in time.
        assertEquals("1", Stage.text(shownDialog(), R.id.tv_title));
        shownDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        Stage.idleFor(5_000);
        assertNull(power.sleepFlags);
    }

    @Test
    public void standbyFollowsTheStandbyMode() {
        String[] modes = {"lightsleep", "lowpower", "str"};
        int[] flags = {LIGHTSLEEP, 0x4000_0000, 0x8000_0001};
        // Each mode maps to its own sleep flags. Any other value, and a missing setting, leaves
        // the flags unset and starts no activity.
        for (int i = 0; i < modes.length; i++) {
            Settings.System.putString(resolver, "setting_standby_mode", modes[i]);
            Util.gotoStandBy(app);
            assertEquals(Integer.valueOf(flags[i]), power.sleepFlags);
        }
        // Cleared so that the null checks below prove the unknown modes wrote nothing.
        power.sleepFlags = null;
        Settings.System.putString(resolver, "setting_standby_mode", "other");
        Util.gotoStandBy(app);
        assertNull(power.sleepFlags);
        assertNull(shadowOf(app).getNextStartedActivity());
        Settings.System.putString(resolver, "setting_standby_mode", null);
        Util.gotoStandBy(app);
        assertNull(power.sleepFlags);

        Settings.System.putString(resolver, "setting_standby_mode", "shutdown");
        Util.gotoStandBy(app);
        Intent shutdown = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.internal.intent.action.REQUEST_SHUTDOWN", shutdown.getAction());
        // The getter defaults to true, so a missing confirm extra would fail this check; the
        // request must carry false explicitly.
        assertFalse(shutdown.getBooleanExtra(Intent.EXTRA_KEY_CONFIRM, true));
        assertNull(power.sleepFlags);
    }

    @Test
    public void dtvSourcesAreOneTwoAndEighteenToTwentyOne() {
        // Sweeps -1 to 23 to cover both edges of every range: 1, 2 and 18 to 21 are DTV, and 0, 3,
        // 17, 22 and negative values are not.
        for (int source = -1; source <= 23; source++) {
            boolean dtv = source == 1 || source == 2 || (source >= 18 && source <= 21);
            assertEquals("source " + source, dtv, Util.isDTVSource(source));
        }
    }

    @Test
    public void scheduledPowerOffOnceCountsDownClearsItselfAndGoesToStandby() {
        // At 21:00 DTV time, a power-off at 21:10 is 600 s away. The 20-second count-down starts
        // at 580 s, so nothing shows at 579 s and the dialog is up at 581 s.
        dtvAt(16, 21, 0);
        start();
        put("setting_poweroff_time", 21 * 3600 + 600);
        put("setting_poweroff_repeat", 1);
        Stage.idleFor(579_000);
        assertNull(shownDialog());
        Stage.idleFor(2_000);
        assertTrue(shownDialog() != null);
        // Repeat 1 is a one-shot: once the count-down shows, both the time and the repeat are
        // written back to 0.
        assertEquals(0, Settings.System.getInt(resolver, "setting_poweroff_time", -1));
        assertEquals(0, Settings.System.getInt(resolver, "setting_poweroff_repeat", -1));
        Stage.idleFor(21_000);
        assertEquals(Integer.valueOf(LIGHTSLEEP), power.sleepFlags);
    }

    @Test
    public void powerOffRollsOverToTomorrowAndWorkdaysSkipTheWeekend() {
        dtvAt(16, 22, 0);
        start();
        // From 22:00, a power-off at 21:30 has already passed, so it rolls to the next day. 23.5 h
        // is 84600 s, less the 20 s count-down gives 84580 s.
        put("setting_poweroff_time", 21 * 3600 + 1800);
        put("setting_poweroff_repeat", 2);
        Stage.idleFor(84_579_000);
        assertNull(shownDialog());
        Stage.idleFor(2_000);
        assertTrue(shownDialog() != null);

        shownDialog().dismiss();
        // Three days after the Wednesday is a Saturday. With repeat 3, a 21:10 power-off neither
        // counts down nor sleeps that evening.
        dtvAt(19, 21, 0);
        put("setting_poweroff_time", 21 * 3600 + 600);
        put("setting_poweroff_repeat", 3);
        Stage.idleFor(700_000);
        assertNull(shownDialog());
        assertNull(power.sleepFlags);
        dtvAt(20, 21, 9); // Sunday, the TV still on
        // Each day-long idle gives the schedule one chance on the day the DTV clock shows: Sunday
        // passes with nothing, and Monday reaches standby.
        Stage.idleFor(86_400_000);
        assertNull(shownDialog());
        dtvAt(21, 21, 9); // Monday
        Stage.idleFor(86_400_000);
        assertEquals(Integer.valueOf(LIGHTSLEEP), power.sleepFlags);

        // Repeat 0 turns the schedule off, so a power-off five minutes ahead shows nothing after
        // 400 s.
        put("setting_poweroff_repeat", 0);
        dtvAt(16, 21, 0);
        put("setting_poweroff_time", 21 * 3600 + 300);
        Stage.idleFor(400_000);
        assertNull(shownDialog());
    }

    @Test
    public void shutdownProgramsTheScheduledPowerOn() {
        start();
        // Here the power-on time is stored as epoch milliseconds, 90 minutes ahead. At shutdown,
        // resumeTimer gets the remaining seconds: 5400, or 5399 if a second boundary passes. A
        // stored 0 programs nothing.
        Settings.System.putString(resolver, "setting_poweron_time",
                String.valueOf(System.currentTimeMillis() + 90 * 60 * 1000));
        Stage.send(new Intent(Intent.ACTION_SHUTDOWN));
        int resume = HitvManager.getInstance().getSystemSetting().resumeTimer;
        assertTrue("resume " + resume, resume >= 5399 && resume <= 5400);

        HitvManager.getInstance().getSystemSetting().resumeTimer = 0;
        Settings.System.putString(resolver, "setting_poweron_time", "0");
        Stage.send(new Intent(Intent.ACTION_SHUTDOWN));
        assertEquals(0, HitvManager.getInstance().getSystemSetting().resumeTimer);
    }

    @Test
    public void singleListenerCountsTenToZeroThenShowsTheExitTipWithBacklightOn() {
        start();
        // The backlight starts off. Enabling single-listener mode shows a ten-second count-down,
        // and when it ends the exit tip shows and the backlight is on.
        HitvManager.getInstance().getPicture().backlightEnabled = false;
        put("setting_single_listener", 1);
        Dialog dialog = shownDialog();
        assertEquals("10" + app.getString(R.string.setting_single_listener_count_tip),
                Stage.text(dialog, R.id.progress_title));
        Stage.idleFor(11_000);
        assertEquals(app.getString(R.string.setting_single_listener_exit_tip), Stage.text(dialog, R.id.progress_title));
        assertTrue(HitvManager.getInstance().getPicture().backlightEnabled);
    }

    @Test
    public void aNonVolumeKeyEndsSingleListenerMode() {
        start();
        HitvManager.getInstance().getPicture().backlightEnabled = false;
        put("setting_single_listener", 1);
        Dialog dialog = shownDialog();
        // A volume key leaves the mode running. Any other key closes the dialog and writes the
        // setting back to 0, and the backlight stays off as it was set.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(dialog.isShowing());

        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        Stage.idleFor(11_000);
        assertFalse(dialog.isShowing());
        assertEquals(0, Settings.System.getInt(resolver, "setting_single_listener", -1));
        assertFalse(HitvManager.getInstance().getPicture().backlightEnabled);
    }

    @Test
    public void usbStorageCarriesTheRecordPathAndDetachResetsIt() {
        Storage storage = new Storage();
        // The first volume is the primary emulated storage, and the second is the USB device whose
        // mount sets the record path. Once the device is dropped from the list, detach falls back
        // to the emulated path with /0 appended.
        storage.volumes = new VolumeInfo[] {volume("/storage/emulated", "/data/media"),
                volume("/storage/1234-ABCD", "/mnt/media_rw/1234-ABCD")};
        // Registering under the name mount routes IStorageManager lookups to this Storage fake.
        ShadowServiceManager.addBinderService("mount", IStorageManager.class, storage);
        ConfigManager config = Stage.dtv().getConfig();
        start();

        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED"));
        Stage.idle();
        assertEquals(app.getString(R.string.sub_device_attached), ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/1234-ABCD")));
        Stage.idle();
        assertEquals("/storage/1234-ABCD", config.getString("au8RecordFilePath", null));
        assertEquals(app.getString(R.string.sub_device_mounted), ShadowToast.getTextOfLatestToast());

        storage.volumes = new VolumeInfo[] {storage.volumes[0]};
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_DEVICE_DETACHED"));
        // The check follows two seconds of idling, so a reset made shortly after detach still
        // counts.
        Stage.idleFor(2_000);
        assertEquals("/storage/emulated/0", config.getString("au8RecordFilePath", null));
    }

    @Test
    public void recordPathNeverMovesToAnInternalPath() {
        Storage storage = new Storage();
        // The mounted volume and one other share an internal path, and the record path stays unset
        // through both the mount and the detach.
        storage.volumes = new VolumeInfo[] {volume("/storage/emulated", "/data/media"),
                volume("/storage/sdcard", "/data/sdcard"), volume("/mnt/sdcard", "/data/sdcard")};
        ShadowServiceManager.addBinderService("mount", IStorageManager.class, storage);
        start();
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/sdcard")));
        app.sendBroadcast(new Intent("android.hardware.usb.action.USB_DEVICE_DETACHED"));
        Stage.idleFor(2_000);
        assertNull(Stage.dtv().getConfig().getString("au8RecordFilePath", null));
    }

    @Test
    public void inputSourceChangeOpensTheSourceScreen() {
        start();
        // Changing the input source opens the TV UI main activity, except when persist.sys.hisi is
        // true.
        put("setting_input_source", 5);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.selnelor.tvui.MainActivity", started.getComponent().getClassName());

        SystemProperties.set("persist.sys.hisi", "true");
        put("setting_input_source", 6);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void backlightAndPowerOnModeChangesReachTheTv() {
        start();
        put("setting_screen_backlight", 40);
        put("setting_poweron_mode", 1);
        assertEquals(40, HitvManager.getInstance().getPicture().backlight);
        assertEquals(1, HitvManager.getInstance().getFactory().poweronMode);
    }

    @Test
    public void standbyKeepsTheDtvClockAndWakesForTheComingTask() {
        Calendar task = Calendar.getInstance(); // no DTV time yet: the system clock stands in
        task.add(Calendar.HOUR_OF_DAY, 2);
        Stage.dtv().getBookManager().getAllTasks().add(new BookTask(4, task, 600, BookTask.Type.PLAY));
        start();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Stage.idle();
        // With no DTV time, the task two hours away by the system clock gives a wakeup of 7200 s
        // less a 20 s lead, within a second.
        assertTrue(Math.abs(7200 - 20 - dtvClock.wakeupInternal) <= 1);

        Stage.dtv().getBookManager().getAllTasks().clear();
        dtvAt(16, 10, 0);
        task = dtvClock.getCalendarTime();
        task.add(Calendar.HOUR_OF_DAY, 1);
        Stage.dtv().getBookManager().getAllTasks().add(new BookTask(3, task, 600, BookTask.Type.PLAY));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Stage.idle();
        // With the DTV clock at 10:00 and the task at 11:00, the wakeup is 3600 - 20 = 3580 s.
        assertEquals(3600 - 20, dtvClock.wakeupInternal);

        // At screen-on the DTV clock is moved on by sleepTime: 1800 s after 10:00 gives 10:30.
        dtvClock.sleepTime = 1800;
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Stage.idle();
        Calendar now = dtvClock.getCalendarTime();
        assertEquals(10, now.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, now.get(Calendar.MINUTE));
    }

    @Test
    public void clockChangesReachTheDtvAndTheRtc() {
        // tv_auto_time 1 makes the DTV clock follow the system time from start-up.
        Settings.Global.putInt(resolver, "tv_auto_time", 1);
        start();
        assertTrue(dtvClock.timeToSystem);

        // A time change copies the system time into both the DTV clock and the RTC, each within
        // five seconds.
        Stage.send(new Intent(Intent.ACTION_TIME_CHANGED));
        long now = System.currentTimeMillis();
        assertTrue(Math.abs(dtvClock.getCalendarTime().getTimeInMillis() - now) < 5_000);
        assertTrue(Math.abs(HitvManager.getInstance().getSystemSetting().rtcTime.getTimeInMillis() - now) < 5_000);

        TimeZone zone = TimeZone.getDefault();
        try {
            // GMT+08:00 gives a DTV offset of 8 * 3600 = 28800 s. The default zone is restored in
            // finally so the change cannot leak into other tests.
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
            Stage.send(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            assertEquals(8 * 3600, dtvClock.timeZone);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void captionsInModeTwoFollowMute() {
        // Mode 2 ties captions to mute. Only a mute on STREAM_MUSIC shows them, sets the cc flag
        // to 1 and broadcasts the mute-on action; unmuting hides them and clears the flag.
        Settings.System.putInt(resolver, "setting_cc_mode", 2);
        start();
        assertFalse(Stage.dtv().getCCManager().shown);
        Stage.muteChanged(AudioManager.STREAM_RING, true);
        assertFalse(Stage.dtv().getCCManager().shown);

        Stage.muteChanged(AudioManager.STREAM_MUSIC, true);
        assertTrue(Stage.dtv().getCCManager().shown);
        assertEquals(1, TvSourceManager.getInstance().cc);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.selnelor.tv.cc.mute.on".equals(i.getAction())));

        Stage.muteChanged(AudioManager.STREAM_MUSIC, false);
        assertFalse(Stage.dtv().getCCManager().shown);
        assertEquals(0, TvSourceManager.getInstance().cc);
    }

    @Test
    public void captionsInModeOneShowAlways() {
        // Mode 1 shows captions from start-up without any mute.
        Settings.System.putInt(resolver, "setting_cc_mode", 1);
        start();
        assertTrue(Stage.dtv().getCCManager().shown);
        assertEquals(1, TvSourceManager.getInstance().cc);
    }

    @Test
    public void hotKeysSwitchSourceAndOpenScreens() {
        Player player = new Player();
        Stage.dtv().getPlayerManager().getPlayers().add(player);
        start();
        // The hot key paired with source1 finds 25, which it rejects with a toast and no activity.
        // The key paired with source2 finds 3, stops the player with a black screen and starts ATV
        // play with that source number.
        Settings.System.putInt(resolver, "setting_source_source1", 25);
        Stage.send(new Intent("com.android.selnelor.SendHotKey").putExtra("hotkey", 185));
        assertEquals(app.getString(R.string.str_tv_source_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        Settings.System.putInt(resolver, "setting_source_source2", 3);
        Stage.send(new Intent("com.android.selnelor.SendHotKey").putExtra("hotkey", 186));
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals("com.selnelor.action.PLAY_ATV", play.getAction());
        assertEquals(3, play.getIntExtra("SourceName", -1));
        assertEquals(EnStopType.BLACKSCREEN, player.stopType);

        // The remaining hot keys open screens, and the first of them also sets the factory test
        // flag.
        Stage.send(new Intent("com.android.selnelor.SendHotKey").putExtra("hotkey", 86));
        assertEquals("com.instwall.factorymode", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(HitvManager.getInstance().getCusEx().facTestFlag);
        Stage.send(new Intent("com.android.selnelor.SendHotKey").putExtra("hotkey", 2001));
        assertEquals("com.selnelor.tvsetting.main.QuickSourceActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Stage.send(new Intent("com.android.selnelor.SendHotKey").putExtra("hotkey", 2005));
        assertEquals("com.selnelor.tvsetting.main.SettingActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void localeChangeSetsTheDtvLanguage() {
        start();
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMANY);
            Stage.send(new Intent(Intent.ACTION_LOCALE_CHANGED));
            // A German locale gives the three-letter language code deu. The original locale is
            // restored in finally.
            assertEquals("deu", Stage.dtv().sysLang);
        } finally {
            Locale.setDefault(locale);
        }
    }
}
