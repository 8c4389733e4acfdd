/*
 * Static helpers for the TV service: writing an int system setting and logging the outcome,
 * classifying input source ids, passing the device language to the DTV plugin, and entering
 * standby. gotoStandBy reads the standby mode from system settings. It then either calls
 * PowerManager.goToSleep with a flag for that mode or starts a shutdown request that skips
 * confirmation.
 */
package com.selnelor.tv.service.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import com.selnelor.android.tv.util.LogHelper;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.dtv.DTV;

import java.util.Locale;

public class Util {

    private static final String TAG = "Util";

    private static final String SETTING_STANDBY_MODE = "setting_standby_mode";
    /**
     * Flags passed as the third goToSleep argument; each sets a single high bit, so low-order bits
     * can be OR-ed in, as the STR case does.
     */
    private static final int GO_TO_SLEEP_FLAG_STANDBY_STR = 0x8000_0000;
    private static final int GO_TO_SLEEP_FLAG_STANDBY_LIGHTSLEEP = 0x2000_0000;
    private static final int GO_TO_SLEEP_FLAG_STANDBY_LOWPOWER = 0x4000_0000;

    public static boolean putSystemSettingsInt(ContentResolver cr, String key, int value) {
        // The boolean from Settings.System.putInt is returned unchanged; the log only records
        // whether the write succeeded.
        boolean res = Settings.System.putInt(cr, key, value);

        if (res) {
            LogHelper.debug("HiTvApp_Service_", TAG, "store key: " + key + "; value: " + value + "; success");
        } else {
            LogHelper.debug("HiTvApp_Service_", TAG, "store key: " + key + "; value: " + value + "; failed");
        }

        return res;
    }

    public static boolean isDTVSource(int sourceId) {
        // Fixed set of source ids treated as DTV; any other value, 0 included, gives false.
        if (sourceId == 2 || sourceId == 1
                || sourceId == 18
                || sourceId == 19
                || sourceId == 20
                || sourceId == 21) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isTVSource() {
        int curSourId = HitvManager.getInstance().getSourceManager().getCurSourceId(0);
        // Accepts the same ids as isDTVSource plus 0, using the current source id that the source
        // manager returns for argument 0.
        if (curSourId == 0 || curSourId == 2
                || curSourId == 1
                || curSourId == 18
                || curSourId == 19
                || curSourId == 20
                || curSourId == 21) {
            return true;
        } else {
            return false;
        }
    }

    public static void setDtvLanguage() {
        // A three-letter ISO 639-2 code, such as "eng" for English, becomes the DTV system
        // language.
        String language = Locale.getDefault().getISO3Language();
        LogHelper.debug("HiTvApp_Service_", TAG, "set language to dtv and language: " + language);
        DTV.getInstance("dtv-live://plugin.libhi_dtvplg").setSysLang(language);
    }

    public static void gotoStandBy(Context context) {
        // This initial value is never used by itself; each sleeping case assigns its own flag
        // first, and the default branch does not sleep.
        int standbyType = GO_TO_SLEEP_FLAG_STANDBY_LIGHTSLEEP;
        PowerManager powerManager = null;
        Object obj = context.getSystemService(Context.POWER_SERVICE);
        if (obj instanceof PowerManager) {
            powerManager = (PowerManager) obj;
            // A missing setting is mapped to the empty string because a switch on a null String
            // throws NullPointerException; the empty string then falls to default.
            String suspendMode = Settings.System.getString(context.getContentResolver(), SETTING_STANDBY_MODE);
            switch (suspendMode == null ? "" : suspendMode) {
                case "lightsleep":// standby
                    LogHelper.debug("HiTvApp_Service_", "Util", "lightsleep suspend");
                    standbyType = GO_TO_SLEEP_FLAG_STANDBY_LIGHTSLEEP;
                    // goToSleep expects its time argument in the SystemClock.uptimeMillis time
                    // base.
                    powerManager.goToSleep(SystemClock.uptimeMillis(),
                            PowerManager.GO_TO_SLEEP_REASON_POWER_BUTTON, standbyType);
                    break;
                case "lowpower":// low-power
                    LogHelper.debug("HiTvApp_Service_", "Util", "lowpower suspend");
                    standbyType = GO_TO_SLEEP_FLAG_STANDBY_LOWPOWER;
                    powerManager.goToSleep(SystemClock.uptimeMillis(),
                            PowerManager.GO_TO_SLEEP_REASON_POWER_BUTTON, standbyType);
                    break;
                case "shutdown":
                    LogHelper.debug("HiTvApp_Service_", "Util", "shut down");
                    // Shutdown goes through an activity intent instead of PowerManager.
                    // EXTRA_KEY_CONFIRM false skips the confirmation dialog, and
                    // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity.
                    Intent powerOffIntent = new Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN");
                    powerOffIntent.putExtra(Intent.EXTRA_KEY_CONFIRM, false);
                    powerOffIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(powerOffIntent);
                    break;
                case "str":  // STR (suspend to RAM) standby
                    LogHelper.debug("HiTvApp_Service_", "Util", "STR suspend");
                    standbyType = GO_TO_SLEEP_FLAG_STANDBY_STR;
                    // OR-ing in 1 turns 0x8000_0000 into 0x8000_0001 as the flags value passed
                    // below.
                    standbyType |= 1;
                    powerManager.goToSleep(SystemClock.uptimeMillis(),
                            PowerManager.GO_TO_SLEEP_REASON_POWER_BUTTON, standbyType);
                    break;
                // An unrecognized mode, or a missing one, is only logged, and the device stays
                // awake.
                default:
                    LogHelper.debug("HiTvApp_Service_", "Util", "other logic of suspend.mode");
                    break;
                }
        }
    }
}
