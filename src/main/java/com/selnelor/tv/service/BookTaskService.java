/*
 * Plans how the box wakes from standby. When the screen turns off, it works out the seconds until
 * each pending job: the daily channel scan, the daily EPG scan, the earliest booked task, a stored
 * CI+ operator profile refresh, and the daily power-on time. The smallest positive value goes to
 * the system resume timer and is tagged in the secure setting "booktask". In light-sleep or
 * low-power suspend modes, an in-process timer that injects a wakeup key backs it up. Separately,
 * DTV events schedule the CI+ refresh and store its start time for that plan, and after a
 * CI-planned wake they call Util.gotoStandBy once the refresh finishes.
 */
package com.selnelor.tv.service;

import android.app.Instrumentation;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.selnelor.android.tv.util.LogHelper;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.dtv.DTV;
import com.selnelor.dtv.book.BookManager;
import com.selnelor.dtv.book.BookTask;
import com.selnelor.dtv.message.IDTVListener;
import com.selnelor.dtv.network.si.TimeManager;
import com.selnelor.dtv.play.CIPlus;
import com.selnelor.tv.service.util.Util;
import com.selnelor.tv.service.widget.CIPlusDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BookTaskService extends Service {
    private static final String BOOKTASK = "booktask";
    private static final String BOOKTASK_WAKEUP = "booktask_wakeup";
    private static final String TAG = "BookTaskService";
    private static final String SHUTDOWN_REASON_REBOOT = "1";
    private static final String SHUTDOWN_ACTION_PROPERTY = "sys.shutdown.requested";

    /**
     * Values of the "setting_poweron_repeat" system setting, as read in calculateResumeTime and
     * matched in setPowerOnResumeTime.
     */
    private static final int ONCE = 1;
    private static final int EVERYDAY = 2;
    private static final int WORKDAY = 3;

    /**
     * Same numbering as Calendar.DAY_OF_WEEK, so they compare directly with its result.
     */
    private static final int WEEK_SUNDAY = 1;
    private static final int WEEK_SATURDAY = 7;

    /**
     * Delayed message that runs the CI+ refresh when its stored start time arrives;
     * initCIPlusTimeInterval removes it on screen off.
     */
    private static final int MSG_CI_OP_REFRESH = 100;

    /**
     * Fetched once in initDtv. Every time calculation here reads this DTV clock and falls back to
     * the device clock when it returns null.
     */
    private TimeManager mTimeManager = null;
    /**
     * At most one wakeup timer is pending: scheduleWakeupTimer cancels the old one before creating
     * a new one, and onDestroy cancels it.
     */
    private Timer mWakeupTimer = null;
    private BookTaskReceiver mBookTaskReceiver;
    private Instrumentation mInstrumentation = null;
    private DTV mDTV;
    private BookManager mBookManager;
    private CIPlusDialog mCIPlusDialog;

    @Override
    public void onCreate() {
        LogHelper.info("HiTvApp_Service_", TAG, "===== onCreate =====");
        // initDtv must run first, because subScribeEvent below uses mDTV and the receiver's work
        // uses mBookManager and mTimeManager.
        initDtv();
        mBookTaskReceiver = new BookTaskReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Only screen-off is registered, so the wake plan is recomputed each time the device
        // enters standby.
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mBookTaskReceiver, intentFilter);
        subScribeEvent();
        super.onCreate();
    }

    /**
     * Created while the service is constructed on the main thread, so the delayed CI+ refresh,
     * which shows a dialog, runs there too.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_CI_OP_REFRESH:
                LogHelper.debug("HiTvApp_Service_", TAG, "delay op refresh working.");
                // Zero makes startCIPlusUpdate show the refresh dialog now instead of scheduling
                // again.
                startCIPlusUpdate(0);
                break;
            }
        }
    };

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can reach the service instance through
         * the binder.
         */
        BookTaskService getService() {
            return BookTaskService.this;
        }
    }

    @Override
    public void onDestroy() {
        LogHelper.info("HiTvApp_Service_", TAG, "===== onDestroy =====");
        if (mBookTaskReceiver != null)
            unregisterReceiver(mBookTaskReceiver);
        if (mInstrumentation != null)
            mInstrumentation = null;
        // Drops a pending CI+ refresh so it cannot fire against a destroyed service.
        mHandler.removeCallbacksAndMessages(null);
        if (mWakeupTimer != null)
            mWakeupTimer.cancel();
        unSubScribeEvent();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind; each one returns this same service instance.
        return new LocalBinder();
    }

    // 12451855: CI operator profile refresh, 12451862: CI operator profile refresh finished
    private void subScribeEvent() {
        // Called after initDtv in onCreate; unSubScribeEvent removes the same two subscriptions in
        // onDestroy.
        mDTV.subScribeEvent(12451855, mDtvListener, 0);
        mDTV.subScribeEvent(12451862, mDtvListener, 0);
    }

    private void unSubScribeEvent() {
        mDTV.unSubScribeEvent(12451855, mDtvListener);
        mDTV.unSubScribeEvent(12451862, mDtvListener);
    }

    private IDTVListener mDtvListener = new IDTVListener() {
        public void notifyMessage(int messageID, int param1, int param2, Object object) {
            LogHelper.debug("HiTvApp_Service_", TAG,
                    "messageID:" + messageID + " param1: " + param1 + " param2:" + param2);
            switch (messageID) {
            case 12451855:
                // param1 is the refresh start time in seconds on the getDtvTime clock; 0 means
                // start now.
                startCIPlusUpdate(param1);
                break;
            case 12451862:
                // The finish event only has an effect when the last planned wake was for the CI
                // refresh; stopCIPlusUpdate checks that.
                stopCIPlusUpdate();
                break;
            }
        }
    };

    /**
     * Registered for ACTION_SCREEN_OFF only, the step into standby: it programs the wakeup.
     */
    public class BookTaskReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogHelper.debug("HiTvApp_Service_", TAG, "onReceive action:" + action);
            switch (action) {
            case Intent.ACTION_SHUTDOWN:
                break;

            case Intent.ACTION_SCREEN_OFF:
                calculateResumeTime();
                break;
            default:
                break;
            }
        }
    }

    private void initDtv() {
        mDTV = DTV.getInstance("dtv-live://plugin.libhi_dtvplg");
        mBookManager = mDTV.getBookManager();
        mTimeManager = mDTV.getNetworkManager().getTimeManager();
    }

    private long getDtvTime() {
        // Epoch milliseconds from the DTV clock, or the device clock while the DTV has no time
        // (null calendar).
        Calendar date = mTimeManager.getCalendarTime();
        if (date == null)
            return System.currentTimeMillis();
        return date.getTimeInMillis();
    }

    /**
     * Converts a time of day, given as seconds since midnight, into epoch milliseconds for that
     * time today, keeping the current date and milliseconds. For example 27000 gives hour 7,
     * minute 30, second 0, so 07:30:00 today. A time that has already passed is not moved to
     * tomorrow here; callers add a day where needed.
     */
    private long getUTCTime(int time) {

        Calendar currentDate = mTimeManager.getCalendarTime();
        if (currentDate == null)
            currentDate = Calendar.getInstance();
        int hour = time / 3600;
        int minute = ((time % 3600) / 60);
        int second = ((time % 3600) % 60);
        LogHelper.debug("HiTvApp_Service_", TAG, " time= " + time + " hour= " + hour + " minute= " + minute
                + " second= " + second);

        currentDate.set(Calendar.HOUR_OF_DAY, hour);
        currentDate.set(Calendar.MINUTE, minute);
        currentDate.set(Calendar.SECOND, second);

        long timeToSet = currentDate.getTimeInMillis();
        LogHelper.debug("HiTvApp_Service_", TAG,
                "mPowerTimeSet  timeToSet: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                        .format(timeToSet));
        return timeToSet;

    }

    /**
     * Returns the task with the earliest start date, or null when the manager gives no list or an
     * empty one. Strict after() keeps the first listed task on ties. Past tasks are not filtered
     * out, so the result can lie in the past.
     */
    public BookTask getNearbyBook() {
        BookTask tmpBook = null;
        ArrayList<BookTask> list = null;
        // A null result fails instanceof, which is how the no-tasks case reaches the null return
        // below.
        if (mBookManager.getAllTasks() instanceof List) {
            list = (ArrayList<BookTask>) mBookManager.getAllTasks();
        }

        if (null == list)
            return tmpBook;
        LogHelper.debug("HiTvApp_Service_", TAG, "BookTask List Size : " + list.size());

        if (list.size() > 0) {
            tmpBook = list.get(0);
            for (BookTask book : list) {
                if (tmpBook.getStartDate().after(book.getStartDate())) {
                    tmpBook = book;
                }
            }
        }

        return tmpBook;
    }

    /**
     * Each job's interval is measured from a base time: now for the scans, now plus 60 s for CI+
     * and power-on, and now plus 120 s for recordings, so those wakes come one or two minutes
     * before the due time. Example: with now at 20:00:00, a recording at 20:10:00 gives 600 − 120
     * = 480 s.
     */
    public void calculateResumeTime() {
        LogHelper.debug("HiTvApp_Service_", TAG, "begin calculateResumeTime ");
        // Resets the flag that the wakeup timer sets to 1 when it fires, so a 1 left from an
        // earlier wake does not remain.
        Settings.Secure.putInt(getContentResolver(), BOOKTASK_WAKEUP, 0);
        int scanChannelTimeInterval;
        int scanEpgTimeInterval;
        int bookTimeInterval;
        int powerOnTimeInterval;
        int updateCIPlusTimeInterval;

        long bookPvrTime = getDtvTime() + 120 * 1000;
        long bookCiOrPowerOnTime = getDtvTime() + 60 * 1000;
        long bookEpgOrScanTime = getDtvTime();
        scanChannelTimeInterval = initScanChannelTimeInterval(bookEpgOrScanTime);
        updateCIPlusTimeInterval = initCIPlusTimeInterval(bookCiOrPowerOnTime);
        scanEpgTimeInterval = initScanEpgTimeInterval(bookEpgOrScanTime);
        bookTimeInterval = initBookTimeInterval(bookPvrTime);
        powerOnTimeInterval = initPowerTimeInterval(bookCiOrPowerOnTime);

        int shortestInterval = Integer.MAX_VALUE;
        int shortestIndex = -1;

        // Index order matters: 0 is the channel scan, 1 the EPG scan, 2 the booking, 3 CI+ and 4
        // power-on. The three-argument calculateResumeTime maps the indices back to these jobs,
        // and on ties the lower index wins because the comparison is strict.
        int[] wakeTimeArrays = { scanChannelTimeInterval, scanEpgTimeInterval, bookTimeInterval,
                updateCIPlusTimeInterval, powerOnTimeInterval };

        for (int number = 0; number < wakeTimeArrays.length; number++) {
            // Zero and negative intervals mean disabled or already past and are never chosen. If
            // none is positive, shortestIndex stays -1.
            if (wakeTimeArrays[number] > 0 && wakeTimeArrays[number] < shortestInterval) {
                shortestInterval = wakeTimeArrays[number];
                shortestIndex = number;
            }
        }

        LogHelper.debug("HiTvApp_Service_", TAG, " scanChannelTimeInterval: " + scanChannelTimeInterval
                + " scanEpgTimeInterval: " + scanEpgTimeInterval + " bookTimeInterval: " + bookTimeInterval
                + " powerOnTimeInterval: " + powerOnTimeInterval + " scanCiPlusTimeInterval: "
                + updateCIPlusTimeInterval);
        // powerOnTimeInterval is passed separately because index 4 has its own repeat handling.
        calculateResumeTime(shortestIndex, shortestInterval, powerOnTimeInterval);
    }

    /**
     * Returns -1 when auto program update is disabled. Otherwise a configured time that has
     * already passed moves to tomorrow: at 22:00 with a 02:00 setting (7200), the raw value of
     * about −72000 s becomes about 14400 s.
     */
    private int initScanChannelTimeInterval(long curDtvTime) {
        int scanChannelTime = Settings.System.getInt(getContentResolver(), "setting_auto_scan_channel_time",
                0);
        int scanChannelTimeInterval = -1;
        if (HitvManager.getInstance().getSystemSetting().getAutoUpdateProgEnable()) {
            scanChannelTimeInterval = (int) (getUTCTime(scanChannelTime) - curDtvTime) / 1000;
            if (scanChannelTimeInterval <= 0)
                scanChannelTimeInterval += 24 * 60 * 60;
        }
        return scanChannelTimeInterval;
    }

    private int initCIPlusTimeInterval(long curDtvTime) {
        int updateCiPlusTimeInterval = 0;
        SharedPreferences sharedPreferences = getSharedPreferences("share", MODE_PRIVATE);
        int updateCiPlusTime = sharedPreferences.getInt("ci_updata_time", 0);
        // The stored value is in epoch seconds and is written by startCIPlusUpdate. 0 means
        // nothing is pending and yields 0, which is never chosen; a start time that has already
        // passed gives a negative value, which is also skipped.
        if (updateCiPlusTime > 0) {
            updateCiPlusTimeInterval = (int) ((updateCiPlusTime * 1000L - curDtvTime) / 1000);
        }
        // Screen-off moves the CI+ refresh from the in-process delayed message to the standby wake
        // plan, so the pending message is dropped here.
        mHandler.removeMessages(MSG_CI_OP_REFRESH);
        return updateCiPlusTimeInterval;
    }

    private int initScanEpgTimeInterval(long curDtvTime) {
        int scanEpgTimeInterval = -1;
        int scanEpgTime = Settings.System.getInt(getContentResolver(), "setting_auto_scan_epg_time", 0);
        // Same day-wrap rule as the channel scan, gated by the EPG setting; returns -1 when that
        // is disabled.
        if (HitvManager.getInstance().getSystemSetting().getEPGEnable()) {
            scanEpgTimeInterval = (int) (getUTCTime(scanEpgTime) - curDtvTime) / 1000;
            if (scanEpgTimeInterval <= 0)
                scanEpgTimeInterval += 24 * 60 * 60;
        }
        return scanEpgTimeInterval;
    }

    private int initBookTimeInterval(long curDtvTime) {
        BookTask comingBookTask = getNearbyBook();
        long bookTime = 0;
        if (comingBookTask == null)
            bookTime = 0;
        else
            bookTime = comingBookTask.getStartDateCalendar().getTimeInMillis();
        int bookTimeInterval;
        // No task gives 0 and a task whose start has passed gives a negative value; neither is
        // chosen by the shortest search.
        if (bookTime > 0) {
            bookTimeInterval = (int) ((bookTime - curDtvTime) / 1000);
        } else {
            bookTimeInterval = 0;
        }
        return bookTimeInterval;
    }

    private int initPowerTimeInterval(long curDtvTime) {
        int powerOnTime = Settings.System.getInt(getContentResolver(), "setting_poweron_time", 0);
        // There is no wrap to tomorrow here. Once today's power-on time has passed, or falls
        // within the next minute, the value is zero or negative and power-on is not chosen.
        int powerOnTimeInterval = (int) (getUTCTime(powerOnTime) - curDtvTime) / 1000;
        return powerOnTimeInterval;
    }

    /**
     * True only for the "lightsleep" and "lowpower" values of persist.sys.suspend.mode; in those
     * modes a Java timer is added alongside the system resume timer.
     */
    private boolean needWakeupTimer() {
        boolean needTimer = false;
        switch (SystemProperties.get("persist.sys.suspend.mode")) {
        case "lightsleep":
        case "lowpower":
            needTimer = true;
            break;
        default:
            needTimer = false;
            break;
        }
        return needTimer;
    }

    private void scheduleWakeupTimer(int time) {
        if (mWakeupTimer != null) {
            mWakeupTimer.cancel();
            mWakeupTimer = null;
        }
        try {
            // The task runs on the Timer's own thread, which sendKeyDownUpSync needs because it
            // may not be called from the main thread. It sets booktask_wakeup to 1 and then
            // injects a wakeup key press.
            mWakeupTimer = new Timer();
            mWakeupTimer.schedule(new TimerTask() {
                public void run() {
                    LogHelper.debug("HiTvApp_Service_", TAG, "sendKeyDownUpSync wakeup");
                    Settings.Secure.putInt(getContentResolver(), BOOKTASK_WAKEUP, 1);
                    if (mInstrumentation == null)
                        mInstrumentation = new Instrumentation();
                    mInstrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_WAKEUP);
                }
            }, time * 1000);
        } catch (IllegalArgumentException e) {
            LogHelper.error("HiTvApp_Service_", TAG, e.toString());
        } catch (IllegalStateException e) {
            LogHelper.error("HiTvApp_Service_", TAG, e.toString());
        }
    }

    /**
     * ONCE and EVERYDAY use the interval as given. WORKDAY sets nothing on Saturday or Sunday and
     * uses the interval, which is always within today, on other days. Any other frequency sets
     * nothing.
     */
    private void setPowerOnResumeTime(int frequency, int powerOnTimeInterval) {
        switch (frequency) {
        case ONCE:
        case EVERYDAY:
            HitvManager.getInstance().getSystemSetting().setResumeTimer(powerOnTimeInterval);
            break;
        case WORKDAY:
            // The weekday comes from the DTV clock, falling back to the device clock.
            Calendar currentTime = mTimeManager.getCalendarTime();
            if (currentTime == null) {
                currentTime = Calendar.getInstance();
            }
            int weekDay = currentTime.get(Calendar.DAY_OF_WEEK);
            if (weekDay == WEEK_SUNDAY || weekDay == WEEK_SATURDAY) {
                break;
            }
            HitvManager.getInstance().getSystemSetting().setResumeTimer(powerOnTimeInterval);

            break;
        }
    }

    /**
     * shortestIndex is -1 when nothing is due; otherwise it indexes the wake array, and
     * shortestInterval holds that job's seconds.
     */
    private void calculateResumeTime(int shortestIndex, int shortestInterval, int powerOnTimeInterval) {
        if (shortestIndex == -1) {
            LogHelper.debug("HiTvApp_Service_", TAG, "calculateResumeTime end, no need to wakeup");
            return;
        }
        // The power-on path only programs the resume timer according to the repeat rule; it writes
        // no booktask tag and adds no Java timer.
        if (shortestIndex == 4) {
            int frequency = Settings.System.getInt(getContentResolver(), "setting_poweron_repeat", 0);
            LogHelper.debug("HiTvApp_Service_", TAG, "systemwakeup  frequency " + frequency);
            LogHelper.debug("HiTvApp_Service_", TAG,
                    "system will wakeup  after " + powerOnTimeInterval + "s");
            setPowerOnResumeTime(frequency, powerOnTimeInterval);
        } else {
            // The tag stored under "booktask" is what stopCIPlusUpdate later reads to tell a CI
            // wake from the others.
            String bookTaskValue = "none";
            switch (shortestIndex) {
            case 0:
                bookTaskValue = "book_scan";
                break;
            case 1:
                bookTaskValue = "book_epg";
                break;
            case 2:
                bookTaskValue = "book_pvr";
                break;
            case 3:
                bookTaskValue = "book_ci";
                break;
            }

            HitvManager.getInstance().getSystemSetting().setResumeTimer(shortestInterval);
            HitvManager.getInstance().getSystemSetting().SetWakeupTimeOutBG(true);
            Settings.Secure.putString(getContentResolver(), BOOKTASK, bookTaskValue);
            if (shortestInterval > 0 && needWakeupTimer()) {
                LogHelper.debug("HiTvApp_Service_", TAG,
                        "The current standby mode supports appointment wakeup");
                HitvManager.getInstance().getSystemSetting().enablePowerOnPanel(false);
                scheduleWakeupTimer(shortestInterval);
            }
            LogHelper.debug("HiTvApp_Service_", TAG,
                    "save book task = " + bookTaskValue + ",system wakeup after " + shortestInterval + "s");
        }
    }

    /**
     * taskStartTime is in epoch seconds on the DTV clock. Zero runs the refresh now: it shows the
     * dialog and clears the stored time. Otherwise the time is saved for initCIPlusTimeInterval
     * and, if it is still ahead, a delayed message re-enters here with 0. Example: a start 300 s
     * ahead gives a delayTime of 300000 ms.
     */
    private void startCIPlusUpdate(int taskStartTime) {
        LogHelper.debug("HiTvApp_Service_", TAG, "HI_SVR_EVT_CI_OP_REFRESH " + taskStartTime);
        SharedPreferences sharedPreferences = getSharedPreferences("share", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (taskStartTime == 0) {
            if (mCIPlusDialog == null) {
                // Built once on first use and reused for later refreshes.
                mCIPlusDialog = new CIPlusDialog(this, R.style.Translucent_NoTitle);
            }
            mCIPlusDialog.showRefreshOpDialog();
            editor.putInt("ci_updata_time", 0);
            // commit writes synchronously, so the cleared value is already stored when the next
            // standby plan reads it.
            editor.commit();
        } else {
            LogHelper.debug("HiTvApp_Service_", TAG,
                    "HI_SVR_EVT_CI_OP_REFRESH---> taskStartTime = " + taskStartTime);
            editor.putInt("ci_updata_time", taskStartTime);
            editor.commit();
            long delayTime = taskStartTime * 1000L - getDtvTime();
            // A start time that has already passed posts nothing but stays stored; the next plan
            // then sees a negative interval and skips it.
            if (delayTime > 0) {
                mHandler.sendEmptyMessageDelayed(MSG_CI_OP_REFRESH, delayTime);
                LogHelper.debug("HiTvApp_Service_", TAG,
                        "HI_SVR_EVT_CI_OP_REFRESH will start work after " + delayTime + "ms");
            }
        }
    }

    private void stopCIPlusUpdate() {
        LogHelper.debug("HiTvApp_Service_", TAG, "HI_SVR_EVT_CI_OP_REFRESH_FINISH");
        String bookTaskValue = "";
        // A null or empty setting leaves bookTaskValue empty, which never matches "book_ci".
        if (!TextUtils.isEmpty(Settings.Secure.getString(getContentResolver(), BOOKTASK))) {
            bookTaskValue = Settings.Secure.getString(getContentResolver(), BOOKTASK);
        }
        LogHelper.debug("HiTvApp_Service_", TAG, "bookTaskValue = " + bookTaskValue);
        // Only when the last planned wake was for the CI+ refresh does the finish event set CI+
        // standby mode to 0 and call Util.gotoStandBy; after any other wake the event does
        // nothing.
        if ("book_ci".equals(bookTaskValue)) {
            CIPlus ciplus = mDTV.getCIPlus();
            if (ciplus != null) {
                ciplus.setCIPlusStandbyMode(0);
            }
            Util.gotoStandBy(this);
        }
    }
}
