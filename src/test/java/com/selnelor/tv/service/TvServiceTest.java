/*
 * Checks TvService's volume dialogs and DTV clock under Robolectric. A fake audio service is put
 * in AudioManager's static sService, so the controller the service registers through
 * setVolumeController lands in the test's hands. setUp resets the singletons, creates the service,
 * and pulls out the volume dialog, the mute indicator, the slider and the icon by reflection. Each
 * test feeds in volume, mute and device changes through that controller or through broadcasts,
 * idles the main looper, and checks what shows and for how long. tearDown removes the fake so it
 * does not outlive the test.
 */
package com.selnelor.tv.service;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.IAudioService;
import android.media.IVolumeController;
import android.os.SystemClock;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selnelor.android.tv.ITvTime;
import com.selnelor.tv.service.volume.SafetyWarningDialog;
import com.selnelor.tv.service.volume.VolumeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TvServiceTest {
    private static final int MUSIC = AudioManager.STREAM_MUSIC;

    /** The audio service, as the test plays it. */
    static class AudioService extends IAudioService.Default {
        IVolumeController controller;
        /**
         * Returned for every stream. A test sets it before a devices-changed broadcast to choose
         * the output the service sees.
         */
        int deviceMask;
        boolean safeVolumeDisabled;

        @Override
        public void setVolumeController(IVolumeController controller) {
            this.controller = controller;
        }

        @Override
        public int getDeviceMaskForStream(int stream) {
            return deviceMask;
        }

        @Override
        public void disableSafeMediaVolume(String callingPackage) {
            safeVolumeDisabled = true;
        }
    }

    private final AudioService audioService = new AudioService();
    private Application app;
    private AudioManager audio;
    private ServiceController<TvService> service;
    private Dialog volume;
    private Dialog mute;
    private SeekBar slider;
    private ImageButton icon;

    @Before
    public void setUp() throws Exception {
        Stage.reset();
        // Set before the service is built, so the controller is already registered with the fake
        // when a test first uses audioService.controller.
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", audioService);
        app = RuntimeEnvironment.getApplication();
        audio = app.getSystemService(AudioManager.class);
        service = Robolectric.buildService(TvService.class).create();
        // The dialogs are read from private fields by name, so renaming mVolumeDialog, mDialog or
        // mMuteDialog breaks every test here.
        VolumeDialog dialog = Stage.get(service.get(), "mVolumeDialog");
        volume = Stage.get(dialog, "mDialog");
        mute = Stage.get(dialog, "mMuteDialog");
        slider = volume.findViewById(R.id.volume_row_slider);
        icon = volume.findViewById(R.id.volume_row_icon);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(AudioManager.class, "sService", null);
    }

    /**
     * Sets the level first and only then reports it to the controller, so the service reads the
     * new level. The flags decide whether the dialog should show, and idling runs whatever the
     * call posted to the main looper.
     */
    private void volumeChanged(int level, int flags) throws Exception {
        audio.setStreamVolume(MUSIC, level, 0);
        audioService.controller.volumeChanged(MUSIC, flags);
        Stage.idle();
    }

    /** Showing a window moves the host's clock on a little: timeouts are checked from both ends. */
    private static void idleUntil(long uptime) {
        Stage.idleFor(uptime - SystemClock.uptimeMillis());
    }

    @Test
    public void clockShowsDtvTimeInItsOwnZoneOnceItHasOne() throws Exception {
        // Bound with an empty intent; the returned binder must implement ITvTime for the cast to
        // hold.
        ITvTime clock = (ITvTime) service.get().onBind(new Intent());
        assertEquals("--:--", clock.getUpdateTime());

        // The expected text is the set time, 08:04:09 in GMT+07:00, one second later after idling
        // 1000 ms, shown in that zone and without a leading zero on the hour.
        Calendar dtvTime = Calendar.getInstance(TimeZone.getTimeZone("GMT+07:00"));
        dtvTime.set(2026, Calendar.MARCH, 5, 8, 4, 9);
        Stage.dtv().getNetworkManager().getTimeManager().setCalendarTime(dtvTime);
        Stage.idleFor(1000);
        // Waits up to 5 s of real time, since the clock is updated off the main looper and idling
        // alone does not make the new time show.
        long end = System.nanoTime() + 5_000_000_000L;
        while ("--:--".equals(clock.getUpdateTime()) && System.nanoTime() < end) {
            Thread.sleep(10);
        }
        assertEquals("2026-03-05 8:04:10", clock.getUpdateTime());
    }

    @Test
    public void volumeChangeWithShowUiShowsTheLevelForThreeSeconds() throws Exception {
        long before = SystemClock.uptimeMillis();
        volumeChanged(8, AudioManager.FLAG_SHOW_UI);
        long after = SystemClock.uptimeMillis();
        assertTrue(volume.isShowing());
        // Progress runs at 100 per volume step, so level 8 shows as 800.
        assertEquals(800, slider.getProgress());
        assertEquals("8", ((TextView) volume.findViewById(R.id.volume_row_value)).getText().toString());

        // Showing a window moves the clock, so the timer may have started anywhere between before
        // and after. The dialog must still show at before+2999 and be gone by after+3000.
        idleUntil(before + 2999);
        assertTrue(volume.isShowing());
        idleUntil(after + 3000);
        assertFalse(volume.isShowing());

        // A change without FLAG_SHOW_UI must not bring the dialog back.
        volumeChanged(5, 0);
        assertFalse(volume.isShowing());
    }

    @Test
    public void sliderDragSetsTheVolumeButNeverZeroAndIconTogglesMute() throws Exception {
        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(slider);
        // Progress 750 is expected to set step 8, and a drag to 0 is expected to set 1, never 0.
        drag.onProgressChanged(slider, 750, true);
        assertEquals(8, audio.getStreamVolume(MUSIC));
        drag.onProgressChanged(slider, 0, true);
        assertEquals(1, audio.getStreamVolume(MUSIC));
        drag.onStopTrackingTouch(slider);

        // The click mutes. The mute broadcast is then delivered by hand before the second click,
        // which is expected to unmute and show the plain media icon again.
        icon.performClick();
        assertTrue(audio.isStreamMute(MUSIC));
        Stage.muteChanged(MUSIC, true);
        icon.performClick();
        assertFalse(audio.isStreamMute(MUSIC));
        assertEquals(R.drawable.ic_volume_media, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void impliedLevelMapsProgressToVolumeSteps() throws Exception {
        // getImpliedLevel is private and static, hence reflection and the null receiver in invoke.
        Method implied = VolumeDialog.class.getDeclaredMethod("getImpliedLevel", SeekBar.class, int.class);
        implied.setAccessible(true);
        // With max 1500, that is 15 steps, only the ends map exactly (0 to 0, 1500 to 15).
        // Anything strictly between lands in 1..14, so 1 gives 1, 1499 gives 14 and 750 gives 8.
        slider.setMax(1500);
        assertEquals(0, implied.invoke(null, slider, 0));
        assertEquals(15, implied.invoke(null, slider, 1500));
        assertEquals(1, implied.invoke(null, slider, 1));
        assertEquals(8, implied.invoke(null, slider, 750));
        assertEquals(14, implied.invoke(null, slider, 1499));
    }

    @Test
    public void systemUpdateWaitsOutTheGracePeriodAfterADrag() throws Exception {
        volumeChanged(5, AudioManager.FLAG_SHOW_UI);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(slider).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(slider);
        // Calling the listener by hand does not move the slider, so its progress is set as well.
        slider.setProgress(1000);
        drag.onProgressChanged(slider, 1000, true);
        drag.onStopTrackingTouch(slider);

        // Right after a drag the system change must leave the slider as dragged. Once 1100 ms pass
        // it applies, so 3 steps shows as 300.
        volumeChanged(3, AudioManager.FLAG_SHOW_UI);
        assertEquals(1000, slider.getProgress());
        Stage.idleFor(1100);
        assertEquals(300, slider.getProgress());
    }

    @Test
    public void muteShowsTheIndicatorInsteadOfTheDialogAndScreenOffDismisses() throws Exception {
        volumeChanged(6, AudioManager.FLAG_SHOW_UI);
        // A mute on the ring stream must change nothing. Only a mute on the music stream swaps the
        // volume dialog for the indicator at the bottom right.
        Stage.muteChanged(AudioManager.STREAM_RING, true);
        assertFalse(mute.isShowing());
        assertTrue(volume.isShowing());
        Stage.muteChanged(MUSIC, true);
        assertFalse(volume.isShowing());
        assertTrue(mute.isShowing());
        assertEquals(android.view.Gravity.BOTTOM | android.view.Gravity.RIGHT,
                mute.getWindow().getAttributes().gravity);

        // A master unmute is expected to clear the mute, so the next FLAG_SHOW_UI change shows the
        // volume dialog rather than the indicator.
        Stage.send(new Intent(AudioManager.MASTER_MUTE_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_MASTER_VOLUME_MUTED, false));
        volumeChanged(7, AudioManager.FLAG_SHOW_UI);
        assertFalse(mute.isShowing());
        assertTrue(volume.isShowing());

        // Screen off and the close-system-dialogs broadcast must each dismiss a showing volume
        // dialog.
        Stage.send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(volume.isShowing());
        volumeChanged(8, AudioManager.FLAG_SHOW_UI);
        Stage.send(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        assertFalse(volume.isShowing());
    }

    @Test
    public void arcVolumeMovesTheSliderAndBluetoothSwapsTheIcons() throws Exception {
        // An HDMI ARC volume report gives its value in steps: 12 is expected to show as 1200 and
        // to open the dialog without any flag.
        Stage.send(new Intent(AudioManager.VOLUME_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_VOLUME_STREAM_DEVICES, AudioManager.DEVICE_OUT_HDMI_ARC)
                .putExtra(AudioManager.EXTRA_VOLUME_STREAM_VALUE, 12));
        assertEquals(1200, slider.getProgress());
        assertTrue(volume.isShowing());

        // The mask is read when the devices-changed broadcast arrives, so it is set first. Idling
        // 3000 ms then runs out the three-second timeout of the dialog the ARC report opened.
        audioService.deviceMask = AudioManager.DEVICE_OUT_BLUETOOTH_A2DP;
        Stage.send(new Intent(AudioManager.STREAM_DEVICES_CHANGED_ACTION)
                .putExtra(AudioManager.EXTRA_VOLUME_STREAM_TYPE, MUSIC));
        Stage.idleFor(3000);
        volumeChanged(4, AudioManager.FLAG_SHOW_UI);
        assertEquals(R.drawable.ic_volume_media_bt, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void safeVolumeWarningShowsOnceAndKeepsTheDialogFiveSeconds() throws Exception {
        volumeChanged(9, AudioManager.FLAG_SHOW_UI);
        long before = SystemClock.uptimeMillis();
        // Asked twice before idling, yet only one warning may appear. The volume dialog must then
        // stay five seconds instead of three.
        audioService.controller.displaySafeVolumeWarning(AudioManager.FLAG_SHOW_UI);
        audioService.controller.displaySafeVolumeWarning(AudioManager.FLAG_SHOW_UI);
        Stage.idle();
        long after = SystemClock.uptimeMillis();
        // getShownDialogs keeps every dialog shown during this test, dismissed ones too, so the
        // count covers every warning ever shown.
        long warnings = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof SafetyWarningDialog).count();
        assertEquals(1, warnings);
        SafetyWarningDialog warning = (SafetyWarningDialog) ShadowDialog.getLatestDialog();

        idleUntil(before + 4999);
        assertTrue(volume.isShowing());
        idleUntil(after + 5000);
        assertFalse(volume.isShowing());
        assertFalse(warning.isShowing());
    }

    @Test
    public void safetyWarningOkLiftsTheLimit() throws Exception {
        audioService.controller.displaySafeVolumeWarning(AudioManager.FLAG_SHOW_UI);
        Stage.idle();
        SafetyWarningDialog warning = (SafetyWarningDialog) ShadowDialog.getLatestDialog();
        // The positive button is expected to call disableSafeMediaVolume on the audio service and
        // close the warning.
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stage.idle();
        assertTrue(audioService.safeVolumeDisabled);
        assertFalse(warning.isShowing());
    }
}
