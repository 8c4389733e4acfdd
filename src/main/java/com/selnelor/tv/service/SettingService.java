/*
 * Long-running TV background service that turns settings changes, system broadcasts and digital-TV
 * engine events into device actions: sleep and scheduled power-off count-downs, backlight and
 * power-on mode, captions tied to mute, CI card dialogs, emergency-warning and booking alerts, USB
 * record paths, hot keys and a factory-mode launch. onCreate wires content observers to mHandler
 * message codes, registers broadcast receivers (run on the main thread) and subscribes
 * mDtvListener to engine event IDs. Count-down dialogs tick once a second on mHandler and share
 * the static isShowTime guard, so only one count-down dialog runs at a time. onDestroy undoes
 * every registration and subscription that onCreate makes.
 */
package com.selnelor.tv.service;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selnelor.android.tv.TvSourceManager;
import com.selnelor.android.tv.util.LogHelper;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.dtv.DTV;
import com.selnelor.dtv.book.BookManager;
import com.selnelor.dtv.book.BookTask;
import com.selnelor.dtv.message.IDTVListener;
import com.selnelor.dtv.network.si.TimeManager;
import com.selnelor.dtv.play.CIPlus;
import com.selnelor.dtv.play.EnStopType;
import com.selnelor.dtv.play.Player;
import com.selnelor.dtv.play.PlayerManager;
import com.selnelor.tv.service.ci.CiPlusDataManager;
import com.selnelor.tv.service.model.SettingProviderObserver;
import com.selnelor.tv.service.util.MyStorageManager;
import com.selnelor.tv.service.util.Util;
import com.selnelor.tv.service.widget.CIPlusDialog;
import com.selnelor.tv.service.widget.ProgressWheel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

/**
 * Started-only service: onBind returns null, so clients reach it through start intents, broadcasts
 * and settings writes rather than a binder.
 */
public class SettingService extends Service {
    private final static String TAG = "SettingService";
    /**
     * System property read on ACTION_SHUTDOWN; its value is only logged.
     */
    private static final String SHUTDOWN_ACTION_PROPERTY = "sys.shutdown.requested";
    private static final String SHUTDOWN_REASON_REBOOT = "1";

    /**
     * Same value as IntentFilter.SYSTEM_HIGH_PRIORITY, so ordered broadcasts matching the settings
     * receiver's filter reach it ahead of normal-priority receivers.
     */
    private static final int PRIORITY_MAX = 1000;
    /**
     * Delay in milliseconds between a USB detach and the record-path reset, so resetRecordPath
     * reads the mount list two seconds after the event.
     */
    private static final int USB_MSG_DELAY_TIME = 2000;
    /**
     * DTV engine clock, assigned in initDtv; every method that reads it assumes onCreate has
     * already run initDtv.
     */
    private TimeManager mTimeManager = null;

    /**
     * Codes for mHandler, except MSG_COUNT_TIME_SINGLELISTENER and MSG_UPDATE_PROGRESSBAR, which
     * go to mCountTimeHandler. Codes must stay distinct within one handler because removeMessages
     * and hasMessages match on them.
     */
    private static final int MSG_SLEEP_TIME = 100;
    private static final int MSG_COUNT_TIME = 105;
    private static final int MSG_OFFTIME_COUNT_TIME = 104;
    public static final int MSG_COUNT_TIME_SINGLELISTENER = 110;
    public static final int MSG_SETTINGS_SLEEPMODE_CHANGE = 106;
    public static final int MSG_SETTINGS_OFFTIME_CHANGE = 107;
    public static final int MSG_SETTINGS_OFFTIME_REPEAT_CHANGE = 108;
    public static final int MSG_SETTINGS_SINGLE_LISTENER = 109;
    public static final int MSG_SETTINGS_CI_LIST_SHOW = 112;
    private static final int MSG_SCREEN_ON = 101;
    public static final int MSG_UPDATE_PROGRESSBAR = 111;
    public static final int MSG_SETTINGS_INPUT_SOURCE = 1113;
    public static final int MSG_SETTINGS_FAC_SOURCE = 1114;
    public static final int MSG_SETTINGS_FAC_START = 1116;
    public static final int MSG_SETTINGS_FAC1 = 1117;
    public static final int MSG_SETTINGS_FAC2 = 1118;
    public static final int MSG_SETTINGS_FAC3 = 1119;
    public static final int MSG_SETTINGS_FAC4 = 1120;
    public static final int MSG_SETTINGS_BACKLIGHT = 1121;
    public static final int MSG_SETTINGS_POWERON_MODE = 1122;

    private static final int MSG_USB_IN = 1001;
    private static final int MSG_USB_OUT = 1002;
    private static final int MSG_CI_OP_REFRESH = 113;

    /**
     * EWS mode value that makes ewsStart read the detailed warning fields from the parcel and open
     * an activity instead of sending a broadcast.
     */
    private static final int HI_SVR_EWS_MODE_INDONESIA = 4;

    /**
     * Values stored in setting_poweroff_repeat; 0 means no scheduled power-off, and
     * handleOffTimeCountTime ignores any other value.
     */
    private static final int WORKDAY = 3;
    private static final int EVERYDAY = 2;
    private static final int ONCE = 1;
    /**
     * These match Calendar.DAY_OF_WEEK values (Sunday is 1, Saturday is 7), so they can be
     * compared directly with Calendar.get results.
     */
    private static final int WEEK_SATURDAY = 7;
    private static final int WEEK_FRIDAY = 6;
    private static final int WEEK_SUNDAY = 1;
    /**
     * Static flag set while a count-down dialog is up. setSleepTime and handleOffTimeCountTime
     * check it so a second count-down never stacks on the first, and the dismiss listener clears
     * it.
     */
    private static boolean isShowTime = false;

    /**
     * Paths treated as internal storage; a record path equal to any of them is replaced when an
     * external volume mounts.
     */
    private static final String LOCAL_RECORD_PATH_1 = "/storage/sdcard";
    private static final String LOCAL_RECORD_PATH_2 = "/mnt/sdcard";
    private static final String DEFAULT_RECORD_PATH = "/storage/emulated/0";
    /**
     * Key in the DTV config under which the recording directory is stored.
     */
    private static final String RECORD_FILE_NAME = "au8RecordFilePath";

    // system value
    private ContentResolver mResolver = null;
    /**
     * Each observer is built with mHandler and a message code, and registerContentObservers pairs
     * it with one Settings.System key.
     */
    private SettingProviderObserver mSleepModeSettingProviderObserver = null;
    private SettingProviderObserver mOffTimeSettingProviderObserver = null;
    private SettingProviderObserver mOffTimeRepeatSettingProviderObserver = null;
    private SettingProviderObserver mSingleListenerObserver = null;
    private SettingProviderObserver mInputSourceObserver = null;
    private SettingProviderObserver mSettingBacklightObserver = null;
    private SettingProviderObserver mSettingPoweronModeObserver = null;
    private int count = 0;
    /**
     * Sleep timer length in milliseconds, from getSleepModeTime; 0 or less means no sleep timer.
     */
    private int sleepModeTime = 0;
    /**
     * Seconds left in the power-off or sleep count-down; handleCountTime shows and then decrements
     * it once per tick.
     */
    private int mCountTime = 0;
    /**
     * Seconds left in the single-listener count-down, counting 10 down to 0 on mCountTimeHandler.
     */
    private int mSinglelistenerCount = 0;
    /**
     * Last known mute state of STREAM_MUSIC, seeded in onCreate; handleMuteChange ignores
     * broadcasts that repeat this value.
     */
    private boolean mStreamMusicMute = false;
    // Listener dialog
    private AlertDialog mSingleListenerDialog;
    /**
     * Current count-down dialog; its dismiss listener clears isShowTime and stops the ticks.
     */
    private AlertDialog mCountTimeDialog;
    private TextView mSingleListenerText;
    // countTime view
    private TextView tvCountTimeTitle = null;
    private Timer mWakeupTimer = null;
    private Instrumentation mInstrumentation = null;

    /**
     * The views and progress fields below belong to whichever dialog built them most recently; the
     * tick handlers write to them without null checks, so they must be set before the first tick.
     */
    private TextView tvCountTimeValues = null;
    private SeekBar seekbar = null;
    private View view = null;
    private ProgressWheel progressBar = null;
    private int progressBarValue = 0;
    /**
     * Cached setting_poweroff_repeat value, reread before each use by handleOfflineRepeatChange
     * and handleOffTimeCountTime.
     */
    private int repeatFrequency = 0;
    private BroadcastReceiver mStandByReceiver = null;
    private SettingServiceReceiver mSettingServiceReceiver;
    private boolean isfac = false;

    private DTV mDTV;
    private BookManager mBookManager;
    /**
     * DTV clock time captured at screen-off; on screen-on the sleep duration is added to it and
     * pushed back to the DTV time manager.
     */
    private Calendar beforeStandbyCalendar;

    /**
     * One CI dialog shared by the handler, the DTV listener and onStartCommand, created on first
     * need and reused afterwards.
     */
    private CIPlusDialog mCiplusDialog;

    private final static String BOOKTASK = "booktask";
    private final static String BOOKTASK_WAKEUP = "booktask_wakeup";
    /**
     * Broadcast sent when captions are switched on because audio was muted in caption-on-mute
     * mode.
     */
    private final static String ACTION_CC_MUTE_ON = "com.selnelor.tv.cc.mute.on";

    /**
     * On detach, schedules the record-path reset; on attach, only shows a toast, since the path is
     * set later when a volume mounts.
     */
    private BroadcastReceiver mUsbBroadCastReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    LogHelper.debug("HiTvApp_Service_", TAG, "ACTION_USB_DEVICE_DETACHED");

                    Message msg = new Message();
                    msg.what = MSG_USB_OUT;
                    // A new Message per event; a second detach within the delay queues a second
                    // reset rather than replacing the first.
                    mHandler.sendMessageDelayed(msg, USB_MSG_DELAY_TIME);
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    LogHelper.debug("HiTvApp_Service_", TAG, "ACTION_USB_DEVICE_ATTACHED");
                    Toast.makeText(context,
                            SettingService.this.getResources().getString(R.string.sub_device_attached),
                            Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reacts only to ACTION_MEDIA_MOUNTED and posts MSG_USB_IN at once, so setRecordPath may move
     * recording onto the new volume.
     */
    private BroadcastReceiver mMediaBroadCastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                LogHelper.debug("HiTvApp_Service_", TAG, "ACTION_MEDIA_MOUNTED");
                Message msg = new Message();
                msg.what = MSG_USB_IN;
                mHandler.sendMessage(msg);
                Toast.makeText(context,
                        SettingService.this.getResources().getString(R.string.sub_device_mounted),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Opens the TV UI main activity; a launch failure is logged and otherwise ignored.
     */
    private void startSourceActivity() {
        Log.d("SDX", " #####start HDMI Source#####  ");

        Intent intent = null;
        try {
            intent = new Intent();
            intent.setComponent(new ComponentName("com.selnelor.tvui", "com.selnelor.tvui.MainActivity"));
            // A service has no task of its own, so NEW_TASK is required; CLEAR_TASK also drops any
            // activities already stacked in that task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);

        } catch (Exception e) {
            Log.e("SDX", e.toString());
        }
    }

    /**
     * Main dispatcher. A no-argument Handler binds to the looper of the thread that builds the
     * service, the main thread, so every case below runs on the UI thread and may touch dialogs.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SLEEP_TIME:
                    setSleepTime();
                    return;
                case MSG_SCREEN_ON:
                    // screen on also refreshes the power-off timer
                case MSG_SETTINGS_OFFTIME_CHANGE:
                case MSG_SETTINGS_OFFTIME_REPEAT_CHANGE:
                    handleOfflineRepeatChange();
                    break;
                case MSG_SETTINGS_SLEEPMODE_CHANGE:
                    // Recomputes the sleep length from the setting before rescheduling, so a write
                    // of 0 cancels a pending MSG_SLEEP_TIME.
                    sleepModeTime = getSleepModeTime();
                    showSleepModeStatus();
                    break;
                case MSG_OFFTIME_COUNT_TIME:
                    handleOffTimeCountTime();
                    break;
                case MSG_COUNT_TIME:
                    handleCountTime();
                    break;
                case MSG_SETTINGS_SINGLE_LISTENER:
                    // Only a positive value opens the dialog; writing 0, as the dialog's own key
                    // handler does, leads here and shows nothing.
                    int single_listener = Settings.System.getInt(mResolver, "setting_single_listener", 0);
                    if (single_listener > 0) {
                        showSingleListenerDialog();
                    }
                    break;
                case MSG_USB_IN:
                    setRecordPath();
                    break;
                case MSG_USB_OUT:
                    resetRecordPath();
                    break;
                case MSG_SETTINGS_INPUT_SOURCE:
                    // When persist.sys.hisi is true the input-source change is left to other code
                    // and no activity is started.
                    if (!SystemProperties.getBoolean("persist.sys.hisi", false)) {
                        startSourceActivity();

                    }

                    break;

                case MSG_SETTINGS_FAC_SOURCE:
                    // Polls every 500 ms until the top activity is the expected binding screen,
                    // then hands over to MSG_SETTINGS_FAC_START after another 500 ms; the
                    // removeMessages call drops any duplicate poll still queued.
                    if(getTopActivity(SettingService.this).equals("com.instwall.stepbysteplibrary.activity.BindScreenActivity"))
                    {
                        Log.d("SDX", " MSG_SETTINGS_FAC_SOURCE OK ");
                        mHandler.removeMessages(MSG_SETTINGS_FAC_SOURCE);
                        mHandler.sendEmptyMessageDelayed(MSG_SETTINGS_FAC_START, 500);

                    }
                    else {
                        Log.d("SDX", " MSG_SETTINGS_FAC_SOURCE NO");
                        // Keeps polling with no limit for as long as the binding screen is not on
                        // top.
                        mHandler.sendEmptyMessageDelayed(MSG_SETTINGS_FAC_SOURCE, 500);
                    }
                    break;

                case MSG_SETTINGS_FAC_START:
                    Log.d("SDX", " MSG_SETTINGS_FAC_START  ");

                    // MSG_SETTINGS_FAC_START and MSG_SETTINGS_FAC1 through MSG_SETTINGS_FAC4 form
                    // a retry chain: each step launches the factory-mode app again if it is not
                    // the top package. The chain waits 2 s, 3 s, 3 s and 10 s between steps, about
                    // 18 s in all.
                    if(!getTopPackageName(SettingService.this).equals("com.instwall.factorymode")) {
                        mHandler.removeMessages(MSG_SETTINGS_FAC_START);
                        startFac();

                        // The chain continues only when this step launched the app; if the factory
                        // app is already on top, no later check is scheduled.
                        mHandler.sendEmptyMessageDelayed(MSG_SETTINGS_FAC1, 2000);

                    }
                    break;

                case MSG_SETTINGS_FAC1:
                    Log.d("SDX", " MSG_SETTINGS_FAC  ");
                    if(!getTopPackageName(SettingService.this).equals("com.instwall.factorymode")) {
                        mHandler.removeMessages(MSG_SETTINGS_FAC1);
                        startFac();
                    }
                        // Unlike the start step, this step and the next two post their successor
                        // whether or not they relaunched the app.
                        mHandler.sendEmptyMessageDelayed(MSG_SETTINGS_FAC2, 3000);

                    break;

                case MSG_SETTINGS_FAC2:
                    Log.d("SDX", " MSG_SETTINGS_FAC  ");
                    if(!getTopPackageName(SettingService.this).equals("com.instwall.factorymode")) {
                        mHandler.removeMessages(MSG_SETTINGS_FAC2);
                        startFac();
                    }

                    mHandler.sendEmptyMessageDelayed(MSG_SETTINGS_FAC3, 3000);
                    break;

                case MSG_SETTINGS_FAC3:
                    Log.d("SDX", " MSG_SETTINGS_FAC  ");
                    if(!getTopPackageName(SettingService.this).equals("com.instwall.factorymode")) {
                        mHandler.removeMessages(MSG_SETTINGS_FAC3);
                        startFac();
                    }

                    mHandler.sendEmptyMessageDelayed(MSG_SETTINGS_FAC4, 10000);
                    break;

                case MSG_SETTINGS_FAC4:
                    Log.d("SDX", " MSG_SETTINGS_FAC  ");
                    if(!getTopPackageName(SettingService.this).equals("com.instwall.factorymode")) {
                        mHandler.removeMessages(MSG_SETTINGS_FAC4);
                        // Last step of the chain; nothing further is posted.
                        startFac();
                    }
                    break;

                case MSG_SETTINGS_BACKLIGHT:
                    // Reads the backlight again on every change and pushes it to the picture
                    // module; 100 is used when the key is unset.
                    int backlightVal = Settings.System.getInt(getContentResolver(), "setting_screen_backlight",
                            100);
                    Log.d("SDX", "MSG_SETTINGS_BACKLIGHT === :" + backlightVal);
                    HitvManager.getInstance().getPicture().setBacklight(backlightVal);
                    break;
                case MSG_SETTINGS_POWERON_MODE:
                    int powerOnVal = Settings.System.getInt(getContentResolver(), "setting_poweron_mode", 0);
                    Log.d("SDX", "MSG_SETTINGS_POWERON_MODE === :" + powerOnVal);
                    // The power-on mode value is passed through unchanged; 0 is the default when
                    // the key is unset.
                    HitvManager.getInstance().getFactory().setPoweronMode(powerOnVal);
                    break;
                case MSG_SETTINGS_CI_LIST_SHOW:
                    // Created lazily with the service as context; the same instance is reused by
                    // the DTV listener and onStartCommand.
                    if (mCiplusDialog == null) {
                        mCiplusDialog = new CIPlusDialog(SettingService.this,
                                R.style.Translucent_NoTitle);
                    }
                    mCiplusDialog.showCiCardDialog();

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Turns a booking event into a broadcast for the TV UI with the task's Id, ChannelId, Duration
     * and type ordinal; if the book manager has no task with that ID, nothing is sent.
     */
    private void bookRemind(int book_id, int channel_id) {
        // Resumes DTV memory before the book manager is queried, because the task lookup goes
        // through the DTV engine.
        mDTV.resumeDTVMem();
        BookManager bookManager = mDTV.getBookManager();
        BookTask bookTask = bookManager.getTaskByID(book_id);
        if (bookTask != null) {
            Bundle parameters = new Bundle();
            parameters.putInt("Id", book_id);
            parameters.putInt("ChannelId", channel_id);
            parameters.putInt("Duration", bookTask.getDuration());
            parameters.putInt("Type", bookTask.getType().ordinal());
            Intent it = new Intent("com.selnelor.book.alarm.arriving");
            it.setPackage("com.selnelor.tvui");
            // FLAG_RECEIVER_INCLUDE_BACKGROUND lets the UI package's receiver get the alarm even
            // while that app runs in the background.
            it.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
            it.putExtras(parameters);
            sendBroadcast(it);

        }
    }

    /**
     * The event IDs handled here must match those in subScribeEvent and unSubScribeEvent; an ID
     * subscribed but not handled falls to default and is ignored. The listener may run off the
     * main thread, yet several cases touch the shared CI dialog directly.
     */
    private IDTVListener mDtvListener = new IDTVListener() {
        @Override
        public void notifyMessage(int messageId, int value1, int value2, Object object) {
            switch (messageId) {
                // Cases that show a CI dialog create the shared dialog first if needed; the
                // dismiss cases only act on an existing, showing dialog.
                case 12451848:
                    if (mCiplusDialog == null) {
                        mCiplusDialog = new CIPlusDialog(SettingService.this,
                                R.style.Translucent_NoTitle);
                    }
                    mCiplusDialog.showEnqDialog();
                    break;
                case 12451845:
                    Toast.makeText(SettingService.this, R.string.ci_card_inserted, Toast.LENGTH_SHORT).show();
                    // Card slot data kept in CiPlusDataManager: value2 sets the maximum slot,
                    // value1 names the slot to delete, and value1 with value2 add a slot.
                    CiPlusDataManager.getInstance().setMaxCiCardSlot(value2);
                    break;
                case 12451846:
                    CiPlusDataManager.getInstance().deleteCiCardSlot(value1);
                    Toast.makeText(SettingService.this, R.string.ci_card_removed,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 12451850:
                    CiPlusDataManager.getInstance().addCiCardSlot(value1, value2);
                    break;
                case 12451847:
                    LogHelper.debug("HiTvApp_Service_", TAG, "HI_SVR_EVT_CI_MMI_DATA_READY:");
                    if (mCiplusDialog == null) {
                        mCiplusDialog = new CIPlusDialog(SettingService.this,
                                R.style.Translucent_NoTitle);
                    }
                    mCiplusDialog.updateMenuDialog();
                    break;
                case 12451849:
                    if (mCiplusDialog != null && mCiplusDialog.isShowing()) {
                        mCiplusDialog.dismiss();
                    }
                    break;
                case 12451851:
                    if (mCiplusDialog != null && mCiplusDialog.isShowing()) {
                        mCiplusDialog.dismiss();
                    }
                    // This event also dismisses the CI dialog and then continues the power-key
                    // flow, leading to a standby scan or standby.
                    handlePowerKeyNext();
                    break;
                case 12451852:
                    if (mCiplusDialog == null) {
                        mCiplusDialog = new CIPlusDialog(SettingService.this,
                                R.style.Translucent_NoTitle);
                    }
                    mCiplusDialog.showUpgradingDialog();
                    break;
                case 12451853:
                case 12451854:
                    if (mCiplusDialog != null) {
                        mCiplusDialog.releaseUpgradingDialog();
                    }
                    break;
                // value1 is the booking ID and value2 the channel ID passed to bookRemind.
                case 12189698:
                    bookRemind(value1, value2);
                    break;
                case 12451842:
                    // value1 is the EWS mode, value2 the channel ID, and the object must be a
                    // Parcel; ewsStart reads it only in the Indonesia-mode branch.
                    ewsStart(value1, value2, (Parcel) object);
                    break;
                case 12451843:
                    ewsStop(value1, value2);
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Acts only when the current source ID is 18 or 21; on any other source the warning is logged
     * and dropped.
     */
    private void ewsStart(int Mode, int ChannelID, Parcel bean) {
        int CurSourceID = TvSourceManager.getInstance().getCurSourceId(0);
        // On source 18 the mode picks the path: other modes broadcast the channel to play, while
        // the Indonesia mode unpacks the warning details and opens the EWS alarm activity.
        if (CurSourceID == 18) {
            if (Mode != HI_SVR_EWS_MODE_INDONESIA) {
                sendEWSPlayCast(ChannelID);
            } else {
                // Fields are read in a fixed order, three ints then six strings, which must match
                // the order the engine wrote them; a mismatch would shift every later field.
                int Disaster = bean.readInt();
                int Authority = bean.readInt();
                int Location = bean.readInt();
                String strLocationCode = bean.readString();
                String strDisasterCode = bean.readString();
                String strDisasterPos = bean.readString();
                String strDisasterDate = bean.readString();
                String strDisasterCharacter = bean.readString();
                String strDisasterMessage = bean.readString();
                LogHelper.debug("HiTvApp_Service_", TAG, "disasterCode= " + Disaster + " authorityCode= " + Authority + " locationType= " + Location +
                        " strLocationCode= " + strLocationCode + " strDisasterCode= " + strDisasterCode + " strDisasterPos= " + strDisasterPos +
                        " strDisasterDate= " + strDisasterDate + " strDisasterCharacter= " + strDisasterCharacter + " strDisasterMessage= " + strDisasterMessage);
                Bundle parameters = new Bundle();
                parameters.putInt("Disaster", Disaster);
                parameters.putInt("Authority", Authority);
                parameters.putInt("Location", Location);
                parameters.putString("LocationDesc", strLocationCode);
                parameters.putString("DisasterDesc", strDisasterCode);
                parameters.putString("Position", strDisasterPos);
                parameters.putString("Date", strDisasterDate);
                parameters.putString("Character", strDisasterCharacter);
                parameters.putString("Message", strDisasterMessage);
                Intent sintent = new Intent();
                sintent.putExtras(parameters);
                sintent.setAction("com.selnelor.action.EWS_ALARM");
                sintent.setPackage("com.selnelor.tvui");
                sintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Activity launch from a service, hence NEW_TASK; the intent is limited to the TV
                // UI package by setPackage.
                startActivity(sintent);
            }
        } else if (TvSourceManager.getInstance().getCurSourceId(0) == 21) {
            sendEWSPlayCast(ChannelID);
        } else {
            LogHelper.debug("HiTvApp_Service_", TAG, "Current source is not supported EWS");
        }
    }

    /**
     * Mirrors ewsStart; the Indonesia mode on source 18 sends nothing on stop, since its alert is
     * an activity rather than a played channel.
     */
    private void ewsStop(int Mode, int ChannelID) {
        int CurSourceID = TvSourceManager.getInstance().getCurSourceId(0);
        LogHelper.debug("HiTvApp_Service_", TAG, "stop CurSourceID=" + CurSourceID);
        if (CurSourceID == 18) {
            // Stop sends the same play broadcast with the channel ID as start does, so the
            // receiver cannot tell start from stop by this intent alone.
            if (Mode != HI_SVR_EWS_MODE_INDONESIA) {
                sendEWSPlayCast(ChannelID);
                LogHelper.debug("HiTvApp_Service_", TAG, "EWS stop dvbt ChannelID= " + ChannelID);
            }
        } else if (CurSourceID == 21) {
            sendEWSPlayCast(ChannelID);
            LogHelper.debug("HiTvApp_Service_", TAG, "EWS stop isdbt ChannelID= " + ChannelID);
        } else {
            LogHelper.debug("HiTvApp_Service_", TAG, "other logic of HI_SVR_EVT_EWS_STOP");
        }
    }

    /**
     * Broadcast carrying the EWS channel ID; only receivers holding the common permission get it.
     */
    private void sendEWSPlayCast(int ChannelID) {
        Intent intentPlay = new Intent("com.selnelor.ews.alarm.play");
        Bundle parametersPlay = new Bundle();
        parametersPlay.putInt("EwsChannelID", ChannelID);
        intentPlay.putExtras(parametersPlay);
        sendBroadcast(intentPlay, "com.selnelor.permission.COMMON_PERMISSION");
        LogHelper.debug("HiTvApp_Service_", TAG, "EWS start ChannelID= " + ChannelID);
    }

    /**
     * Fires 20 s before the sleep time ends (see showSleepModeStatus) and opens the 20-second
     * count-down, whose end puts the device in standby.
     */
    private void setSleepTime() {
        if (!isShowTime) {
            showCountTimeDialog(MSG_SLEEP_TIME);
        } else {
            // With a count-down already on screen the sleep request is dropped by clearing the
            // setting, which in turn cancels any further MSG_SLEEP_TIME through the sleep-mode
            // observer.
            Util.putSystemSettingsInt(mResolver, "setting_sleep_mode_time", 0);
        }
    }

    /**
     * Shows a ten-second single-listener notice driven by mCountTimeHandler; any key other than
     * volume cancels it and clears setting_single_listener.
     */
    private void showSingleListenerDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.single_listen, null);
        mSingleListenerText = view.findViewById(R.id.progress_title);
        seekbar = view.findViewById(R.id.progress_seekbar);
        // Sets the view field, which the tick handler later hides; the local variable named view
        // shadows the field, hence the explicit this.
        this.view = view.findViewById(R.id.single_view);

        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pm.gravity = Gravity.CENTER;
        layout.addView(view, pm);
        layout.setGravity(Gravity.CENTER);
        // Built on the application context with a system-alert window type so a service, which has
        // no activity window, can show it over any app.
        mSingleListenerDialog = new AlertDialog.Builder(this.getApplicationContext(),
                R.style.Translucent_NoTitle_Noframe)
                .setView(layout).create();
        Window dialogWindow = mSingleListenerDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.y = (int) getResources().getDimension(R.dimen.dimen_full_screen_y);
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        // Start value 10 with seekbar maximum 10: the tick handler sets progress to 10 minus the
        // count, so the bar fills from 0 to 9 over ten seconds.
        mSinglelistenerCount = 10;
        mCountTimeHandler.sendEmptyMessage(MSG_COUNT_TIME_SINGLELISTENER);
        seekbar.setMax(10);
        seekbar.setProgress(0);
        // Both down and up events reach this listener; only ACTION_DOWN is acted on.
        mSingleListenerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                            || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                            || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                        // Volume keys return false so the system still changes the volume while
                        // the notice stays open.
                        return false;
                    } else {
                        // Stops the ticks before dismissing so no later tick writes to the closed
                        // dialog's views; clearing the setting also keeps the observer from
                        // reopening it.
                        mCountTimeHandler.removeMessages(MSG_COUNT_TIME_SINGLELISTENER);
                        Util.putSystemSettingsInt(getContentResolver(), "setting_single_listener", 0);
                        mSingleListenerDialog.dismiss();
                        return true;
                    }
                }
                return false;
            }
        });
        mSingleListenerDialog.show();
    }


    /**
     * Opens the 20-second count-down dialog; value is the message code that asked for it, and only
     * MSG_SLEEP_TIME makes dismissal clear the sleep setting.
     */
    private void showCountTimeDialog(int value) {
        // Set before anything else so that a caller checking isShowTime during this setup does not
        // start a second dialog.
        isShowTime = true;
        View view = LayoutInflater.from(this).inflate(R.layout.count_time_down_view,
                null);
        tvCountTimeTitle = view.findViewById(R.id.tv_title);
        tvCountTimeValues = view.findViewById(R.id.tv_values);

        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(view, pm);
        layout.setGravity(Gravity.CENTER);
        progressBar = layout.findViewById(R.id.roundProgressBar);
        // Application context plus TYPE_SYSTEM_ALERT, as in the single-listener dialog, because
        // the service has no activity window.
        mCountTimeDialog = new AlertDialog.Builder(this.getApplicationContext(),
                R.style.CountTime_Translucent_NoTitle_Noframe)
                .setView(layout)
                .create();
        Window dialogWindow = mCountTimeDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.y = 0;
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        progressBar.setMax(10);
        progressBar.setProgress(0);
        mCountTimeDialog.show();
        // 20 ticks of one second each: handleCountTime shows 20 down to 1 and calls standby on the
        // tick that finds 0, about 20 s after this point.
        mCountTime = 20;
        // First tick runs at once, so the number shows without waiting a second.
        mHandler.sendEmptyMessage(MSG_COUNT_TIME);
        // Every way the dialog closes, by key press or at the end of the count, passes through
        // here, which resets the shared flag and stops further ticks.
        mCountTimeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SettingService.isShowTime = false;
                if (mHandler.hasMessages(MSG_COUNT_TIME)) {
                    mHandler.removeMessages(MSG_COUNT_TIME);
                }
                // Clearing the sleep setting after a sleep count-down stops the sleep timer from
                // firing again; a power-off count-down leaves its own settings as
                // handleOffTimeCountTime left them.
                if (MSG_SLEEP_TIME == value) {
                    Util.putSystemSettingsInt(mResolver, "setting_sleep_mode_time", 0);
                }
            }
        });
        // Any key, including its up event, cancels the count-down; returning false lets the key be
        // handled normally as well.
        mCountTimeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                mCountTimeDialog.dismiss();
                return false;
            }
        });
    }

    /**
     * Second main-looper handler for the progress animation and the single-listener ticks, so that
     * removing one of these never drops mHandler's messages.
     */
    private Handler mCountTimeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PROGRESSBAR:
                    // Each count-down tick resets progressBarValue to 0 and starts this loop,
                    // which sets progress 1 through 11 at 10 ms steps and then stops; one sweep
                    // takes about 110 ms of each second.
                    if (progressBarValue <= 10) {
                        progressBarValue++;
                        progressBar.setProgress(progressBarValue);
                        mCountTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_PROGRESSBAR, 10);
                    } else {
                        mCountTimeHandler.removeMessages(MSG_UPDATE_PROGRESSBAR);
                    }
                    break;
                case MSG_COUNT_TIME_SINGLELISTENER:
                    mSingleListenerText.setText(mSinglelistenerCount
                            + getResources().getString(R.string.setting_single_listener_count_tip));
                    if (mSinglelistenerCount > 0) {
                        // Trace: count 10 gives progress 0, count 1 gives progress 9, and the tick
                        // at count 0 takes the else branch.
                        seekbar.setProgress(10 - mSinglelistenerCount);
                        mCountTimeHandler.sendEmptyMessageDelayed(MSG_COUNT_TIME_SINGLELISTENER, 1000);
                    } else {
                        // At zero the bar and its container are hidden, the exit tip is shown, and
                        // the backlight is switched on; the dialog itself stays open until a key
                        // dismisses it.
                        seekbar.setVisibility(View.GONE);
                        view.setVisibility(View.GONE);
                        mSingleListenerText.setText(getResources().getString(R.string.setting_single_listener_exit_tip));
                        HitvManager.getInstance().getPicture().enableBacklight(true);
                    }
                    // Runs on every tick, so after the final tick the count is -1 and no further
                    // tick is scheduled.
                    mSinglelistenerCount--;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Moves the record path to an external volume only while it still points at one of the three
     * internal paths; a path already set elsewhere is left alone.
     */
    private void setRecordPath() {

        LogHelper.debug("HiTvApp_Service_", TAG, "Now path = " + mDTV.getConfig().getString(RECORD_FILE_NAME, DEFAULT_RECORD_PATH));
        String strPath = mDTV.getConfig().getString(RECORD_FILE_NAME, DEFAULT_RECORD_PATH);

        // An unset key counts as the default path, so a fresh config also switches to the new
        // volume.
        if (DEFAULT_RECORD_PATH.equals(strPath)
                || LOCAL_RECORD_PATH_1.equals(strPath)
                || LOCAL_RECORD_PATH_2.equals(strPath)) {
            final ArrayList<String> mountPathList = MyStorageManager.getMountPathList();
            // A null list from MyStorageManager means nothing to choose from, so the path is left
            // as it is.
            if (mountPathList == null) {
                return;
            }

            // If every mount is internal, setPath changes nothing and the internal path remains.
            setPath(mountPathList);
        } else {
            LogHelper.debug("HiTvApp_Service_", TAG, "No need to set record path");
        }
    }

    /**
     * After a USB detach, decides whether the record path must fall back: it checks whether the
     * configured path is still mounted and how many storages remain.
     */
    private void resetRecordPath() {
        LogHelper.debug("HiTvApp_Service_", TAG, "ACTION_USB_DEVICE_DETACHED");
        boolean hasRecordType = false;

        final ArrayList<String> mountPathList = MyStorageManager.getMountPathList();
        if (mountPathList == null) {
            return;
        }
        for (String name : mountPathList) {
            LogHelper.debug("HiTvApp_Service_", TAG, "pathName = " + name);
            // Compares with an empty default so an unset key never matches a mount path.
            if (name.equals(mDTV.getConfig().getString(RECORD_FILE_NAME, ""))) {
                hasRecordType = true;
                break;
            }
        }

        final int storageNum = MyStorageManager.getStorageNum();
        LogHelper.debug("HiTvApp_Service_", TAG, "storageNum = " + storageNum);

        // One storage left is taken as internal only, so recording goes back to the default path
        // even if the old path is still in the list.
        if (storageNum == 1) {
            LogHelper.debug("HiTvApp_Service_", TAG, "Partition does not exist, need to reset");
            mDTV.getConfig().setString(RECORD_FILE_NAME, DEFAULT_RECORD_PATH);
        } else if (storageNum > 1) {
            if (hasRecordType) {
                LogHelper.debug("HiTvApp_Service_", TAG, "Partition still exists,no reset required");
            } else {
                setPath(mountPathList);
            }
        } else {
            LogHelper.debug("HiTvApp_Service_", TAG, "No storage");
        }

    }

    /**
     * Writes the first mount path that is none of the three internal paths and stops; list order
     * decides which external volume wins.
     */
    private void setPath(ArrayList<String> mountPathList) {
        for (String name : mountPathList) {
            LogHelper.debug("HiTvApp_Service_", TAG, "pathName = " + name);

            if (!(DEFAULT_RECORD_PATH.equals(name))
                    && !(LOCAL_RECORD_PATH_1.equals(name))
                    && !(LOCAL_RECORD_PATH_2.equals(name))) {
                LogHelper.debug("HiTvApp_Service_", TAG, "set path_name = " + name);
                mDTV.getConfig().setString(RECORD_FILE_NAME, name);
                LogHelper.debug("HiTvApp_Service_", TAG, "Set record path");
                break;
            }
        }
    }

    /**
     * Turns a seconds-since-midnight value into epoch milliseconds on the current date, taken from
     * the DTV clock or, if it has none, the system clock.
     */
    private long getUTCTime(int time) {
        Calendar date = mTimeManager.getCalendarTime();
        if (date == null) {
            date = Calendar.getInstance();
        }
        // Example: 3661 gives hour 1, minute 1, second 1, so the result is 01:01:01 today; values
        // of 86400 or more give hours past 23, which Calendar rolls into the next day.
        int hour = time / (60 * 60);
        int minute = (time % (60 * 60)) / 60;
        int second = (time % (60 * 60)) % 60;
        LogHelper.debug("HiTvApp_Service_", TAG, " time= " + time + " hour= " + hour + " minute= " + minute + " second= " + second);
        // Only the time-of-day fields are replaced; the date comes from the calendar above, so a
        // time earlier than now yields a moment in the past.
        date.set(Calendar.HOUR_OF_DAY, hour);
        date.set(Calendar.MINUTE, minute);
        date.set(Calendar.SECOND, second);

        final long timeToSet = date.getTimeInMillis();
        LogHelper.debug("HiTvApp_Service_", TAG, "mPowerTimeSet  timeToSet: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(timeToSet));
        return timeToSet;
    }
    


    /**
     * No binding is offered; callers must start the service or use its broadcasts.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Marks factory mode in a persistent system property, then launches the factory app; if the
     * launch fails the property is still set.
     */
    private void startFac(){
        SystemProperties.set("persist.sys.factorymode", "true");
        Intent intent = new Intent();
        intent.setClassName("com.instwall.factorymode", "com.instwall.factorymode.MainActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.w("SettingService", "No activity found ");
        }
    }

    /**
     * Hides the package for the current foreground user, then disables it; unhide reverses both
     * steps in the same order.
     */
    private void hide(String pkg_name, PackageManager pm) {
        int uid = ActivityManager.getCurrentUser();//获取当前用户id
        //隐藏
        pm.setApplicationHiddenSettingAsUser(pkg_name, true, new UserHandle(uid));
        disableApplication(pkg_name,pm);
    }

    private void unhide(String pkg_name, PackageManager pm) {
        int uid = ActivityManager.getCurrentUser();//获取当前用户id
        //显示
        pm.setApplicationHiddenSettingAsUser(pkg_name, false, new UserHandle(uid));
        enableApplication(pkg_name,pm);
    }

    //禁用某个应用
    private void disableApplication(String pkgName,PackageManager pm) {

        // Skips the call when the package is already disabled. Flags 0 omit DONT_KILL_APP, so
        // disabling may stop the package's running process, and an unknown package raises the
        // caught IllegalArgumentException.
        try {
            int state = pm.getApplicationEnabledSetting( pkgName );
            Log.d("SDX", "disableApplication state: " + state + " pkgName:" + pkgName );
            if ( state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                return;
            }
            pm.setApplicationEnabledSetting( pkgName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        } catch ( IllegalArgumentException e ) {
            Log.w("SDX", "disableApplication error:" + e.getMessage());
        }

    }

    /**
     * Mirror of disableApplication: returns early if already enabled, and otherwise sets the
     * enabled state with flags 0.
     */
    private void enableApplication(String pkgName, PackageManager pm) {
        try {
            int state = pm.getApplicationEnabledSetting(pkgName);
            Log.d("SDX", "enableApplication state: " + state + " pkgName:" + pkgName);
            if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                return;
            }
            pm.setApplicationEnabledSetting(pkgName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        } catch (IllegalArgumentException e) {
            Log.w("SDX", "enableApplication error:" + e.getMessage());
        }
    }

    /**
     * Setup order matters: mResolver before the observers and getSleepModeTime, receivers and
     * observers before initDtv, and initDtv before subScribeEvent, syncTvTimeIfNeeded and anything
     * that reads mTimeManager or mDTV.
     */
    @Override
    public void onCreate() {
        LogHelper.info("HiTvApp_Service_", TAG, "===== onCreate =====");
        getResources().getString(R.string.str_count_time);
        mResolver = getContentResolver();
        // AI mode is forced off at every service start, whatever value it held before.
        Util.putSystemSettingsInt(mResolver, "setting_ai_mode", 0);

        SystemProperties.set( "persist.sys.screencap.mode","1");


        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Seeds the cached mute state so the first mute broadcast is compared against the real
        // current value.
        mStreamMusicMute = audioManager.isStreamMute(AudioManager.STREAM_MUSIC);

        // Each observer pairs mHandler with one message code; the repeat and power-off time
        // observers use different codes that lead to the same rescheduling method.
        mSleepModeSettingProviderObserver = new SettingProviderObserver(mHandler,
                MSG_SETTINGS_SLEEPMODE_CHANGE);
        mOffTimeSettingProviderObserver = new SettingProviderObserver(mHandler,
                MSG_SETTINGS_OFFTIME_CHANGE);
        mOffTimeRepeatSettingProviderObserver = new SettingProviderObserver(
                mHandler, MSG_SETTINGS_OFFTIME_REPEAT_CHANGE);
        mSingleListenerObserver = new SettingProviderObserver(mHandler,
                MSG_SETTINGS_SINGLE_LISTENER);
        mInputSourceObserver = new SettingProviderObserver(mHandler , MSG_SETTINGS_INPUT_SOURCE);
        mSettingBacklightObserver = new SettingProviderObserver(mHandler , MSG_SETTINGS_BACKLIGHT);
        mSettingPoweronModeObserver = new SettingProviderObserver(mHandler , MSG_SETTINGS_POWERON_MODE);
        // Reset on every start in case the static flag survived from an earlier instance in the
        // same process.
        isShowTime = false;

        sleepModeTime = getSleepModeTime();
        mSettingServiceReceiver = new SettingServiceReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SHUTDOWN);
        intentFilter.addAction(Intent.ACTION_REBOOT);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);

        // Priority only affects ordered broadcasts; the actions added after this line share the
        // same filter and so the same priority.
        intentFilter.setPriority(PRIORITY_MAX);

        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(AudioManager.STREAM_MUTE_CHANGED_ACTION);

        intentFilter.addAction("com.selnelor.tv.setting.ci.list");
        intentFilter.addAction("com.android.selnelor.SendHotKey");
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);

        // With a broadcast permission given, only senders holding the common permission are
        // delivered to this receiver.
        registerReceiver(mSettingServiceReceiver, intentFilter,
                "com.selnelor.permission.COMMON_PERMISSION", null);

        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mUsbBroadCastReceiver, usbFilter);

        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        // ACTION_MEDIA_MOUNTED carries a file: URI, and a filter with an action but no data scheme
        // does not match intents that carry data, so the scheme is required.
        mediaFilter.addDataScheme("file");
        registerReceiver(mMediaBroadCastReceiver, mediaFilter);
        registerStandByReceiver();
        registerContentObservers();

        // initDtv must run before subScribeEvent, which uses mDTV, and before syncTvTimeIfNeeded,
        // which uses mTimeManager.
        initDtv();
        subScribeEvent();
        showSleepModeStatus();
        // Posted rather than called, so the power-off schedule is computed after onCreate returns,
        // from the same path a screen-on takes.
        mHandler.sendEmptyMessage(MSG_SCREEN_ON);
        syncTvTimeIfNeeded();
        initCCShow();
        initCiPlus();
        // set the system clock from the RTC
        Calendar rtc =HitvManager.getInstance().getSystemSetting().getRtcTime();
        // The system clock is set from the RTC only when one is returned; with null the current
        // system time stays.
        if(rtc!=null)
        {
            long current =rtc.getTimeInMillis();
            SystemClock.setCurrentTimeMillis(current);
        }
        // Backlight and power-on mode are pushed to the hardware once at start, because their
        // observers only fire on later changes.
        int val = Settings.System.getInt(getContentResolver(), "setting_screen_backlight",
                100);
        Log.d("SDX", "Set default backlight parameters backlight val:" + val);

        HitvManager.getInstance().getPicture().setBacklight(val);

        int PowerOnVal = Settings.System.getInt(getContentResolver(), "setting_poweron_mode",
                0);
        Log.d("SDX", "Set default poweron_mode parameters powerOnVal val:" + PowerOnVal);

        HitvManager.getInstance().getFactory().setPoweronMode(PowerOnVal);
        super.onCreate();

    }


    /**
     * Class name of the top activity in the most recent running task; the FAC polling compares it
     * to a fixed activity name.
     */
    public static String getTopActivity(Context context)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        Log.d("SDX", "cls:" + cn.getClassName());
        return cn.getClassName();
    }

    /**
     * Package of the top activity in the most recent running task; the factory retry steps use it
     * to see whether the factory app is in front.
     */
    public static String getTopPackageName(Context context)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;

        Log.d("测试", "pkg:" + cn.getPackageName());
        return cn.getPackageName();
    }

    /**
     * Second screen-on/off receiver that keeps the DTV clock and wake-up timer right across
     * standby; it runs alongside SettingServiceReceiver, which handles screen-on separately.
     */
    private void registerStandByReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        mStandByReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Screen-off is treated as entering standby: it captures the DTV time and arms a
                // wake-up for the next booking, if any.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    // 待机
                    LogHelper.debug("HiTvApp_Service_", TAG, "ACTION_SCREEN_OFF come");
                    beforeStandbyCalendar = mDTV.getNetworkManager().getTimeManager().getCalendarTime();
                    BookTask task = mDTV.getBookManager().getComingTask();
                    if (task != null) {
                        Calendar calendar = task.getStartDateCalendar();
                        long taskMillis = calendar.getTimeInMillis(); // 预约时间
                        // Falls back to the system clock when the DTV clock has no time, so the
                        // interval is still in real milliseconds.
                        long standbyMillis = beforeStandbyCalendar == null ? System.currentTimeMillis()
                                : beforeStandbyCalendar.getTimeInMillis(); // 待机前时间
                        // Seconds from standby to the task. Example: a task 600 s away gives 600,
                        // and intervals above 60 are shortened by 20 so the device wakes 20 s
                        // early, here at 580; intervals of 60 or less, zero or negative included,
                        // are passed on unchanged.
                        int interval = (int) ((taskMillis - standbyMillis) / 1000);
                        Date date = new Date(taskMillis);
                        LogHelper.debug("HiTvApp_Service_", TAG, "task data = " + date);
                        //预留开机时间
                        if (interval > 60) {
                            interval = interval - 20;
                        }
                        LogHelper.debug("HiTvApp_Service_", TAG, "interval = " + interval);
                        // With no coming task no wake-up interval is set here.
                        mDTV.getNetworkManager().getTimeManager().setWakeupInternal(interval);
                    }
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    // 开机
                    LogHelper.debug("HiTvApp_Service_", TAG, "ACTION_SCREEN_ON come");

                    // Screen-on after a standby: the DTV clock is moved forward by the time slept
                    // instead of waiting for a broadcast time signal.
                    if (beforeStandbyCalendar != null) {
                        int interval = mDTV.getNetworkManager().getTimeManager().getSleepTime();
                        LogHelper.debug("HiTvApp_Service_", TAG, "sleeptime interval = " + interval);

                        if (interval > 0) {
                            // Example: standby at 20:00:00 and a reported sleep of 3600 s sets the
                            // DTV clock to 21:00:00; a sleep time of 0 or less leaves the clock
                            // alone.
                            beforeStandbyCalendar.add(Calendar.SECOND, interval);
                            mDTV.getNetworkManager().getTimeManager().setCalendarTime(beforeStandbyCalendar);
                        }
                    }
                } else {
                    LogHelper.debug("HiTvApp_Service_", TAG, "other logic of mStandByReceiver");
                }
            }

        };
        registerReceiver(mStandByReceiver, intentFilter);
    }


    /**
     * Subscribes the listener to each engine event ID it handles; this list must match
     * unSubScribeEvent and the cases in mDtvListener.
     */
    private void subScribeEvent() {
        mDTV.subScribeEvent(12451845, mDtvListener, 0);
        mDTV.subScribeEvent(12451846, mDtvListener, 0);
        mDTV.subScribeEvent(12451847, mDtvListener, 0);
        mDTV.subScribeEvent(12451848, mDtvListener, 0);
        mDTV.subScribeEvent(12451849, mDtvListener, 0);
        mDTV.subScribeEvent(12451850, mDtvListener, 0);
        mDTV.subScribeEvent(12451851, mDtvListener, 0);
        mDTV.subScribeEvent(12451852, mDtvListener, 0);
        mDTV.subScribeEvent(12451853, mDtvListener, 0);
        mDTV.subScribeEvent(12451854, mDtvListener, 0);

        mDTV.subScribeEvent(12189698, mDtvListener, 0);

        mDTV.subScribeEvent(12451842, mDtvListener, 0);
        mDTV.subScribeEvent(12451843, mDtvListener, 0);
    }


    /**
     * Initialises CI+ only for TV system 5; on success CiPlusDataManager reads the current card
     * state so slot data is filled before any card event.
     */
    private void initCiPlus() {
        int curTvSystem = HitvManager.getInstance().getSystemSetting().getTvSystem();
        // 5: European TV system
        if(curTvSystem != 5) {
            LogHelper.debug("HiTvApp_Service_", TAG, "ci init failed! not Europe");
            return;
        }
        LogHelper.debug("HiTvApp_Service_", TAG, "ci init ");
        CIPlus ciplus = mDTV.getCIPlus();
        // A null CIPlus object skips init without logging; a non-zero return code is logged and
        // card status is not refreshed.
        if (ciplus != null) {
            int ret = ciplus.initCIPlus();
            if (ret == 0) {
                CiPlusDataManager.getInstance().refreshCiCardStatus(ciplus);
                LogHelper.debug("HiTvApp_Service_", TAG, "CI init success!");
            } else {
                LogHelper.debug("HiTvApp_Service_", TAG, "CI init error! result code " + ret);
            }
        }
    }

    /**
     * Applies the stored caption mode at start: 1 shows captions, 2 shows them only while music
     * audio is muted, and any other value hides them.
     */
    private void initCCShow() {
        DTV dtv = DTV.getInstance("dtv-live://plugin.libhi_dtvplg");
        int ccMode = Settings.System.getInt(getContentResolver(),
                "setting_cc_mode", 0);
        LogHelper.debug("HiTvApp_Service_", TAG, "initCCShow CCMode = " + ccMode);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        LogHelper.debug("HiTvApp_Service_", TAG, "initCCShow MuteState = " + audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
        // Captions are switched in both the DTV caption manager and the source manager, so both
        // stay in the same state.
        if (ccMode == 2) {
            if (audioManager.isStreamMute(AudioManager.STREAM_MUSIC)) {
                dtv.getCCManager().showCC(true);
                HitvManager.getInstance().getSourceManager().showCc(1);
            } else {
                dtv.getCCManager().showCC(false);
                HitvManager.getInstance().getSourceManager().showCc(0);
            }
        } else if (ccMode == 1) {
            dtv.getCCManager().showCC(true);
            HitvManager.getInstance().getSourceManager().showCc(1);
        } else {
            dtv.getCCManager().showCC(false);
            HitvManager.getInstance().getSourceManager().showCc(0);
        }
    }

    /**
     * Only a global tv_auto_time of exactly 1 lets the DTV time be written to the system clock.
     */
    private void syncTvTimeIfNeeded() {
        int autoSyncTime = Settings.Global.getInt(getContentResolver(), "tv_auto_time", 0);
        if (autoSyncTime == 1) {
            mTimeManager.setTimeToSystem(true);
        }
    }

    /**
     * The five keys registered with true also match descendant URIs; backlight and power-on mode
     * match only their exact URIs.
     */
    private void registerContentObservers() {
        mResolver.registerContentObserver(
                Settings.System.getUriFor("setting_sleep_mode_time"), true,
                mSleepModeSettingProviderObserver);

        mResolver.registerContentObserver(
                Settings.System.getUriFor("setting_poweroff_time"), true,
                mOffTimeSettingProviderObserver);
        mResolver.registerContentObserver(
                Settings.System.getUriFor("setting_poweroff_repeat"), true,
                mOffTimeRepeatSettingProviderObserver);
        mResolver.registerContentObserver(
                Settings.System.getUriFor("setting_single_listener"), true,
                mSingleListenerObserver);
        mResolver.registerContentObserver(
                Settings.System.getUriFor("setting_input_source"), true,
                mInputSourceObserver);
        mResolver.registerContentObserver(
                Settings.System.getUriFor("setting_screen_backlight"), false ,
                mSettingBacklightObserver);
        mResolver.registerContentObserver(
                Settings.System.getUriFor("setting_poweron_mode"), false ,
                mSettingPoweronModeObserver);
    }


    /**
     * Setting is in minutes; example: 15 gives 15 * 60 * 1000 = 900000 ms.
     */
    public int getSleepModeTime() {
        int sleepTime = Settings.System.getInt(mResolver, "setting_sleep_mode_time",
                0);
        return sleepTime * 60 * 1000;
    }

    /**
     * Schedules the sleep count-down so it ends at the sleep time: 30 minutes gives 1800000 ms and
     * a post after 1780000 ms, leaving the 20-second dialog to run out exactly then.
     */
    private void showSleepModeStatus() {
        if (sleepModeTime > 0) {
            mHandler.removeMessages(MSG_SLEEP_TIME);
            LogHelper.debug("HiTvApp_Service_", TAG, "Sleep Mode :" + sleepModeTime);
            // removeMessages above keeps one pending sleep message; any earlier schedule is
            // replaced.
            mHandler.sendEmptyMessageDelayed(MSG_SLEEP_TIME, sleepModeTime - 20 * 1000);
        } else {
            mHandler.removeMessages(MSG_SLEEP_TIME);
        }
    }

    /**
     * All DTV access in the service goes through this engine instance; book and time managers are
     * cached from it.
     */
    private void initDtv() {
        mDTV = DTV.getInstance("dtv-live://plugin.libhi_dtvplg");
        mBookManager = mDTV.getBookManager();
        mTimeManager = mDTV.getNetworkManager().getTimeManager();
    }


    /**
     * START_STICKY makes the system restart the service after it is killed, and such restarts pass
     * a null intent, hence the null check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.info("HiTvApp_Service_", TAG, "===== onStartCommand ===== " + startId);
        // Power-down requests with CI cards present and panel power-on enabled first show a CI
        // count-down whose end calls handlePowerKeyNext; otherwise the power-key flow runs at
        // once.
        if (intent != null && "com.selnelor.tv.service.power.down".equals(intent.getAction())) {
            boolean isPowerOnPanelEnable = HitvManager.getInstance().getSystemSetting().isPowerOnPanelEnable();
            LogHelper.debug("HiTvApp_Service_", TAG, "isPowerOnPanelEnable =" + isPowerOnPanelEnable);
            if (isPowerOnPanelEnable && CiPlusDataManager.getInstance().getCiCardSize() > 0) {
                CIPlus ciplus = mDTV.getCIPlus();
                // Without a CIPlus object the request ends here and no standby follows.
                if (ciplus == null) {
                    return START_STICKY;
                }
                if (mCiplusDialog == null) {
                    mCiplusDialog = new CIPlusDialog(this, R.style.Translucent_NoTitle);
                }
                mCiplusDialog
                        .showCountDownDialog(this::handlePowerKeyNext);
            } else {
                handlePowerKeyNext();
            }
        }
        // Every path, including the early one above, returns START_STICKY.
        return START_STICKY;
    }

    /**
     * Reverses onCreate's registrations; receivers must be unregistered exactly once, since
     * unregistering one twice throws IllegalArgumentException.
     */
    @Override
    public void onDestroy() {
        LogHelper.info("HiTvApp_Service_", TAG, "===== onDestroy =====");
        // Nulling the field guards against a second unregister if onDestroy runs again.
        if (mSettingServiceReceiver != null) {
            unregisterReceiver(mSettingServiceReceiver);
            mSettingServiceReceiver = null;
        }
        if (mSleepModeSettingProviderObserver != null) {
            mResolver.unregisterContentObserver(mSleepModeSettingProviderObserver);
        }
        if (mOffTimeSettingProviderObserver != null) {
            mResolver.unregisterContentObserver(mOffTimeSettingProviderObserver);
        }
        if (mOffTimeRepeatSettingProviderObserver != null) {
            mResolver.unregisterContentObserver(mOffTimeRepeatSettingProviderObserver);
        }
        if (mSingleListenerObserver != null) {
            mResolver.unregisterContentObserver(mSingleListenerObserver);
        }
        if(mInputSourceObserver != null){
            mResolver.unregisterContentObserver(mInputSourceObserver);
        }
        if(mSettingBacklightObserver != null){
            mResolver.unregisterContentObserver(mSettingBacklightObserver);
        }
        if(mSettingPoweronModeObserver != null){
            mResolver.unregisterContentObserver(mSettingPoweronModeObserver);
        }
        if (mUsbBroadCastReceiver != null) {
            unregisterReceiver(mUsbBroadCastReceiver);
        }
        if (mMediaBroadCastReceiver != null) {
            unregisterReceiver(mMediaBroadCastReceiver);
        }

        if (mStandByReceiver != null) {
            unregisterReceiver(mStandByReceiver);
            mStandByReceiver = null;
        }
        if (mInstrumentation != null) {
            mInstrumentation = null;
        }
        // Clearing both handlers stops pending count-down, sleep, power-off and factory messages
        // from firing after the service is gone.
        mHandler.removeCallbacksAndMessages(null);
        mCountTimeHandler.removeCallbacksAndMessages(null);
        // Must mirror subScribeEvent so the engine drops every reference to mDtvListener.
        unSubScribeEvent();
        super.onDestroy();
    }

    /**
     * Removes the listener from each event ID registered in subScribeEvent.
     */
    private void unSubScribeEvent() {
        mDTV.unSubScribeEvent(12451845, mDtvListener);
        mDTV.unSubScribeEvent(12451846, mDtvListener);
        mDTV.unSubScribeEvent(12451847, mDtvListener);
        mDTV.unSubScribeEvent(12451848, mDtvListener);
        mDTV.unSubScribeEvent(12451849, mDtvListener);
        mDTV.unSubScribeEvent(12451850, mDtvListener);
        mDTV.unSubScribeEvent(12451851, mDtvListener);
        mDTV.unSubScribeEvent(12451852, mDtvListener);
        mDTV.unSubScribeEvent(12451853, mDtvListener);
        mDTV.unSubScribeEvent(12451854, mDtvListener);

        mDTV.unSubScribeEvent(12189698, mDtvListener);

        mDTV.unSubScribeEvent(12451842, mDtvListener);
        mDTV.unSubScribeEvent(12451843, mDtvListener);
    }

    /**
     * Copies the system time to the DTV clock; called after time or date changes.
     */
    public void setSystemTimeToDTV() {
        LogHelper.debug("HiTvApp_Service_", TAG, "set the system time to dtv time");
        Calendar now = Calendar.getInstance();
        mTimeManager.setCalendarTime(now);
        LogHelper.debug("HiTvApp_Service_", TAG, "set time :" + now.getTimeInMillis());
    }

    /**
     * Passes the zone's raw offset in seconds, without daylight saving: UTC+8 has a raw offset of
     * 28800000 ms, giving 28800. Automatic zone sync is turned off first so the DTV engine keeps
     * this value.
     */
    public void setSystemTimeZoneToDTV() {
        Calendar now = Calendar.getInstance();
        int tzoffset = now.getTimeZone().getRawOffset() / 1000;
        LogHelper.debug("HiTvApp_Service_", TAG, "timeZone rowOffset is " + tzoffset);
        mTimeManager.syncTimeZone(false);
        mTimeManager.setTimeZone(tzoffset);
    }

    /**
     * Returns -1 when automatic programme updates are off; otherwise seconds from currentTime
     * (epoch milliseconds) to the next scan time of day.
     */
    private int initScanChannelTimeInterval(long currentTime) {
        int scanChannelTime = Settings.System.getInt(getContentResolver(),
                "setting_auto_scan_channel_time", 0);
        int timeInterval = -1;
        if (HitvManager.getInstance().getSystemSetting().getAutoUpdateProgEnable()) {
            // Example: scan at 02:00 (7200) and now 03:00 gives -3600 s, so a day is added: 82800
            // s, which is 23 hours.
            timeInterval = (int) (getUTCTime(scanChannelTime) - currentTime) / 1000;
            if (timeInterval <= 0) {
                timeInterval += 24 * 60 * 60;
            }
        }
        return timeInterval;
    }

    /**
     * Seconds until the stored CI update time, 0 when none is stored; it also drops any queued CI
     * refresh message.
     */
    private int initCiPlusTimeInterval(long currentTime) {
        //read ci auto update time
        int timeInterval = 0;
        SharedPreferences sharedPreferences = this.getSharedPreferences("share", Context.MODE_PRIVATE);
        int updatetime = sharedPreferences.getInt("ci_updata_time", 0);
        // The stored value is scaled by 1000 before currentTime is subtracted; a value of 0 or
        // less leaves the interval at 0.
        if (updatetime > 0) {
            timeInterval = (int) (updatetime * 1000 - currentTime) / 1000;
        }

        mHandler.removeMessages(MSG_CI_OP_REFRESH);

        return timeInterval;
    }

    /**
     * Same rule as the channel-scan interval, gated by the EPG setting and keyed on
     * setting_auto_scan_epg_time; -1 means disabled.
     */
    private int initScanEpgTimeInterval(long currentTime) {
        int timeInterval = -1;
        int scanEpgTime = Settings.System.getInt(getContentResolver(),
                "setting_auto_scan_epg_time", 0);
        if (HitvManager.getInstance().getSystemSetting().getEPGEnable()) {
            timeInterval = (int) (getUTCTime(scanEpgTime) - currentTime) / 1000;
            if (timeInterval <= 0) {
                timeInterval += 24 * 60 * 60;
            }
        }
        return timeInterval;
    }

    /**
     * Seconds until powerOnTime comes round, judged by time of day only; the dates only decide
     * whether the result is moved on by a day.
     */
    private long getTimeInterval(long powerOnTime) {

        long powerTime;
        long nowtime = System.currentTimeMillis();
        //毫秒转换日期时间为（yyyy-MM-dd HH:mm:ss）
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(nowtime);

        Calendar newc = Calendar.getInstance(); //获取当前日历

        Date time_new = new Date(nowtime);  //  具体时间
        newc.setTime(time_new);  //设置时间到日历

        Log.d("SDX", "当前时间"+ "TimeMillis=" + nowtime + "  yyyy-MM-dd HH:mm:ss=" + time);

        int newYEAR = newc.get(Calendar.YEAR); //当前时间日历年
        int newMonth = newc.get(Calendar.MONTH) ; //当前时间日历月
        int newDay = newc.get(Calendar.DAY_OF_MONTH); //当前时间日历天
        int newHOUR_OF_DAY = newc.get(Calendar.HOUR_OF_DAY); //当前时间日历时
        int newMinute = newc.get(Calendar.MINUTE); //当前时间日历分
        int newSecond = newc.get(Calendar.SECOND); //当前时间日历秒

        // 输出日期时间
        Log.d("SDX", "当前日期："+ newYEAR +":"+ newMonth +":"+ newDay+":"+ newHOUR_OF_DAY+":"+ newMinute+":"+ newSecond);

        // Seconds since midnight now; example: 22:00:00 gives 79200.
        long currentTime = newHOUR_OF_DAY * 3600 + newMinute * 60 + newSecond;  //  当天已过的秒数

        Calendar originC = Calendar.getInstance(); //日历

        Date powerData = new Date(powerOnTime);  // 开机具体时间
        originC.setTime(powerData);

        int powerYEAR = originC.get(Calendar.YEAR); //开机日历年
        int powerMonth = originC.get(Calendar.MONTH) ; //开机日历月
        int powerDay = originC.get(Calendar.DAY_OF_MONTH); //开机日历天
        int powerHOUR_OF_DAY = originC.get(Calendar.HOUR_OF_DAY); //开机日历时
        int powerMinute = originC.get(Calendar.MINUTE); //开机日历分
        int powerSecond = originC.get(Calendar.SECOND); //开机日历秒

        // 输出日期时间
        Log.d("SDX", "开机日期："+ powerYEAR +":"+ powerMonth +":"+ powerDay+":"+ powerHOUR_OF_DAY+":"+ powerMinute+":"+ powerSecond);

        long powerTimes = powerHOUR_OF_DAY * 3600 + powerMinute * 60 + powerSecond;  //  取出开机时间 单位为秒

        // Example: power-on at 07:00:00 (25200) against now 22:00:00 (79200) gives -54000.
        long diff = powerTimes - currentTime; //计算差值

        Log.d("SDX", "计时=" + diff + "s 后开机");

        // A negative difference wraps by 86400 only when the power-on date is today or its day of
        // month is one more than today's; -54000 becomes 32400 s, nine hours. Otherwise a negative
        // value is returned as is.
        if (diff < 0 && (((powerYEAR == newYEAR && powerMonth == newMonth && powerDay == newDay) || (powerDay - newDay ) == 1)))
        {
            diff += 3600 * 24; //第二天计时
            Log.d("SDX", "计算第二天跨天开机时间距离现在=" + diff + "s");
        }
        powerTime = diff;
        Log.d("SDX", "开机时间：" +powerOnTime + "最终开机计时=" + powerTime + "s 后开机");

        return powerTime;
    }

    /**
     * Seconds from now until the stored power-on time; an absent setting or "0" means no timer and
     * returns 0.
     */
    private int initPowerTimeInterval() {

        String PoTime = Settings.System.getString(getContentResolver(), "setting_poweron_time");
        Log.d("SDX", "setting_poweron_time:" + PoTime);

        int powerTimeInterval = 0;

        // The setting holds epoch milliseconds as a decimal string.
        if (PoTime == null || (PoTime.equals("0"))) {
            Log.d("SDX", "无定时开关机！");
            powerTimeInterval = 0;
        } else {
            // Any non-numeric value makes parseLong throw NumberFormatException, and nothing here
            // catches it.
            long pOTime = Long.parseLong(PoTime);
            // 时间格式规范化输出

            String timepoweron = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(pOTime);
            Log.d("SDX", "取出的开机时间:" + pOTime + "    开机时间:" + timepoweron);
            Long diff = pOTime - System.currentTimeMillis();
            Long day = diff / (1000*60*60*24);
            Long hour = (diff/(1000*60*60))-(day*24);
            Long min = ((diff/(60*1000))-day*24*60)-hour*60;
            Long second = (diff/1000)-day*24*60*60-hour*60*60-min*60;
            Log.e("SDX", "  day =" + day + "  hour =" + hour  +"======  min =" + min + "  second =" + second);

            // The day, hour, minute and second breakdown above only feeds the log. Example: a
            // power-on 3600000 ms away returns 3600, and a past time returns a negative value.
            powerTimeInterval = (int) (diff / 1000);

            Log.d("SDX", "间隔" + powerTimeInterval + "秒后开机");
        }


        return powerTimeInterval;
    }



            

    /**
     * DTV clock in epoch milliseconds, or 0 when the engine has no time.
     */
    private long getDtvTime() {
        long curDtvTime = 0;
        Calendar date = mTimeManager.getCalendarTime();
        if (date == null) {
            return curDtvTime;
        }
        curDtvTime = date.getTimeInMillis();
        return curDtvTime;
    }

    /**
     * Schedules MSG_OFFTIME_COUNT_TIME so the 20-second count-down ends at setting_poweroff_time
     * (seconds since midnight), using the DTV clock when it has a time.
     */
    private void handleOfflineRepeatChange() {
        DTV dtv = DTV.getInstance("dtv-live://plugin.libhi_dtvplg");
        TimeManager timeManager = dtv.getNetworkManager().getTimeManager();
        // Falls back to the system clock when the DTV clock has no time yet.
        Calendar calendar = timeManager.getCalendarTime();
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        int nowhour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int time = 0;
        int deltaSecond = 20;
        // Example: 21:30:00 gives 77400.
        int nowTime = nowhour * 3600 + minute * 60 + second;  //当天已过的秒数
        int DAY = 24 * 60 * 60;

        LogHelper.debug("HiTvApp_Service_", TAG, nowhour + ":" + minute + ":" + second);
        int powerOffTime = Settings.System.getInt(getContentResolver(), "setting_poweroff_time",
                0);
        // Power-off at 22:00 (79200) and now 21:30 gives 1800 s; the message is posted after 1780
        // s.
        if(powerOffTime - nowTime > 0) {
            time = powerOffTime - nowTime;
        }
        else {
            // Power-off not later than now wraps to tomorrow: now 23:00 (82800) and power-off
            // 01:00 (3600) give 86400 - 82800 + 3600 = 7200 s; equal times give a full day.
            time = DAY - nowTime + powerOffTime;
        }

        repeatFrequency = Settings.System.getInt(getContentResolver(),
                "setting_poweroff_repeat", 0);

        LogHelper.debug("HiTvApp_Service_", TAG, "power off after :" + time + "s " + "nowTime :" + nowTime + " powerOffTime :" + powerOffTime + " repeatFrequency :" + repeatFrequency);
        // Repeat 0 posts nothing, and 20 s or less leaves no room for the count-down. A message
        // already queued still fires, but handleOffTimeCountTime rereads the setting and does
        // nothing for 0.
        if (repeatFrequency > 0) {
            if (time > deltaSecond) {
                mHandler.removeMessages(MSG_OFFTIME_COUNT_TIME);
                mHandler.sendEmptyMessageDelayed(MSG_OFFTIME_COUNT_TIME, (time - deltaSecond) * 1000);
            }
        }
    }

    private void handleOffTimeCountTime() {
        repeatFrequency = Settings.System.getInt(getContentResolver(),
                "setting_poweroff_repeat", 0);
        // A repeating power-off comes again in a day, also while the TV stays on (a skipped
        // weekend day, a cancelled count-down); a screen-on schedules it anew.
        if (repeatFrequency == EVERYDAY || repeatFrequency == WORKDAY) {
            mHandler.sendEmptyMessageDelayed(MSG_OFFTIME_COUNT_TIME, 24 * 60 * 60 * 1000);
        }
        switch (repeatFrequency) {
            // A one-time power-off clears both settings before showing the count-down, so the
            // observers reschedule with repeat 0 and nothing recurs.
            case ONCE:
                Util.putSystemSettingsInt(getContentResolver(), "setting_poweroff_time",
                        0);
                Util.putSystemSettingsInt(getContentResolver(), "setting_poweroff_repeat",
                        0);
                if (!isShowTime) {
                    showCountTimeDialog(MSG_OFFTIME_COUNT_TIME);
                }
                break;
            case EVERYDAY:
                if (!isShowTime) {
                    showCountTimeDialog(MSG_OFFTIME_COUNT_TIME);
                }
                break;
            case WORKDAY:
                // Weekday test uses the DTV clock when set, otherwise the system clock.
                Calendar currentTime = mTimeManager.getCalendarTime();
                if (currentTime == null) {
                    currentTime = Calendar.getInstance();
                }
                int currentDay = currentTime.get(Calendar.DAY_OF_WEEK);
                // Saturday and Sunday skip the dialog; the 24-hour repost above still brings the
                // check back the next day.
                if (currentDay == WEEK_SUNDAY || currentDay == WEEK_SATURDAY) {
                    break;
                }
                if (!isShowTime) {
                    showCountTimeDialog(MSG_OFFTIME_COUNT_TIME);
                }
                break;
            default:
                break;
        }
    }

    /**
     * One count-down tick; the same method ends the count by dismissing the dialog and entering
     * standby.
     */
    private void handleCountTime() {
        LogHelper.debug("HiTvApp_Service_", TAG, "mCountTime = " + mCountTime);
        // Each tick updates the text, starts the progress sweep and posts the next tick one second
        // later.
        if (mCountTime > 0) {
            tvCountTimeValues.setText(mCountTime + " "
                    + getString(R.string.setting_power_off_count_tip));
            tvCountTimeTitle.setText(mCountTime + "");
            mCountTimeHandler.sendEmptyMessage(MSG_UPDATE_PROGRESSBAR);
            // Reset after the progress message is queued but before it runs, because both handlers
            // share the main looper and this tick finishes first.
            progressBarValue = 0;
            mHandler.sendEmptyMessageDelayed(MSG_COUNT_TIME, 1000);
            mCountTime--;
        } else {
            mCountTimeHandler.removeMessages(MSG_UPDATE_PROGRESSBAR);
            // No tick is pending here, so the dismiss listener removes none. It still clears the
            // sleep setting for a sleep count-down.
            if (mCountTimeDialog != null && mCountTimeDialog.isShowing()) {
                mCountTimeDialog.dismiss();
            }
            // Standby follows whether or not the dialog was still showing.
            Util.gotoStandBy(this);
        }
    }

    /**
     * Only real changes go on; in caption mode 2 a mute shows captions and sends
     * ACTION_CC_MUTE_ON, an unmute hides them, and other modes just record the state.
     */
    private void handleMuteChange(boolean mute){
        if(mStreamMusicMute == mute){
            return;
        }
        mStreamMusicMute = mute;
        // mDTV is fetched again here instead of relying on the instance set in initDtv.
        mDTV = DTV.getInstance("dtv-live://plugin.libhi_dtvplg");
        int ccMode = Settings.System.getInt(mResolver, "setting_cc_mode",0);
        LogHelper.debug("HiTvApp_Service_", TAG, "handleMuteChange CCMode:" + ccMode + " mute:" + mute);
        int ccOnMuteMode = 2;
        if(ccMode == ccOnMuteMode){
            if(mute){
                sendBroadcast(new Intent(ACTION_CC_MUTE_ON), "com.selnelor.permission.COMMON_PERMISSION");
                mDTV.getCCManager().showCC(true);
                HitvManager.getInstance().getSourceManager().showCc(1);
                LogHelper.debug("HiTvApp_Service_", TAG, "show CC");
            }else{
                mDTV.getCCManager().showCC(false);
                HitvManager.getInstance().getSourceManager().showCc(0);
                LogHelper.debug("HiTvApp_Service_", TAG, "close CC show");
            }
        }
    }

    /**
     * Ends the power-key flow: with standby auto-scan on and the current source holder matching
     * the player name checked here, the scan broadcast is sent instead of entering standby.
     */
    public void handlePowerKeyNext() {
        LogHelper.info("HiTvApp_Service_", TAG, "DTV_KEYVALUE_POWER:" + HitvManager.getInstance().getAtvChannel().isStandbyAutoScanEnable());
        if (HitvManager.getInstance().getAtvChannel().isStandbyAutoScanEnable() && "HiTvPlayer"
                .equals(TvSourceManager.getInstance().getSourceHolder())) {
            sendBroadcast(new Intent("com.selnelor.tv.STANDBY_SCAN"),
                    "com.selnelor.permission.COMMON_PERMISSION");
        } else {
            Util.gotoStandBy(this);
        }
    }


    /**
     * Acts on the integer hotkey extra, -1 when absent, which falls to default and does nothing.
     */
    private void handleHotKey(Intent intent, Context context){

        int keyValue = intent.getIntExtra("hotkey", -1);
        Log.d("SDX", "=========handleHotKey========= "+ keyValue);
        int sourceValue = 0;
        switch (keyValue){
            // Both codes unhide and re-enable the factory-mode package, set the factory test flag
            // through the custom extension, and launch it.
            case 86:
            case 87:
                    PackageManager packageManager = getApplicationContext().getPackageManager();
                    unhide("com.instwall.factorymode", packageManager);
                    HitvManager.getInstance().getCusEx().cus_set_tcl_fac_test_flag(true);
                startFac();

                break;
            // Each source key reads its own source setting, defaulting to 0 for the first and 1
            // for the second, and switches to it.
            case 185:
                sourceValue = Settings.System.getInt(context.getContentResolver(),
                        "setting_source_source1", 0);
                switchSource(sourceValue, context);
                break;
            case 186:
                sourceValue = Settings.System.getInt(context.getContentResolver(),
                        "setting_source_source2", 1);
                switchSource(sourceValue, context);
                break;
            // Opens the quick source or the settings activity of the settings app; CLEAR_TASK
            // restarts that task from the chosen screen.
            case 2001:
                Intent sIntent = new Intent();
                sIntent.setComponent(new ComponentName(
                        "com.selnelor.tvsetting",
                        "com.selnelor.tvsetting.main.QuickSourceActivity"));
                sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(sIntent);
                break;
            case 2005:
                Intent intentMENU = new Intent();
                intentMENU.setComponent(new ComponentName(
                        "com.selnelor.tvsetting",
                        "com.selnelor.tvsetting.main.SettingActivity"));
                intentMENU.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intentMENU);
                break;
            default:
                break;
        }
    }

    /**
     * Accepts source values 0 to 22; anything outside shows an error toast and leaves the current
     * source playing.
     */
    private void switchSource(int sourceValue, Context context) {
        LogHelper.debug("HiTvApp_Service_", TAG, "one-key change source to TV, source : " + sourceValue);
        if (sourceValue > 22 || sourceValue < 0) {
            Toast.makeText(context, context.getResources().getString(R.string.str_tv_source_error),5 * 1000).show();
        } else {
            DTV dtv = DTV.getInstance("dtv-live://plugin.libhi_dtvplg");
            // The DTV player is stopped before the TV UI is asked to play the chosen source,
            // carried in the SourceName extra.
            releaseDtv(dtv);

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setAction("com.selnelor.action.PLAY_ATV");
            intent.setPackage("com.selnelor.tvui");
            intent.putExtra("SourceName", sourceValue);
            context.startActivity(intent);
        }
    }

    /**
     * Releases the current source, then launches a media player selected by
     * setting_source_source3, with the onekeyplay extra set to 1.
     */
    private void handleMediaKey(Context context){
        DTV dtv = DTV.getInstance("dtv-live://plugin.libhi_dtvplg");
        int curSource = TvSourceManager.getInstance().getCurSourceId(0);
        // The source holder is set to the literal string "null", not a null reference.
        TvSourceManager.getInstance().setSourceHolder("null");
        // Source 13 is left untouched; for other sources, DTV sources stop the player and release
        // the engine, while others are deselected through TvSourceManager.
        if (curSource != 13) {
            if (Util.isDTVSource(curSource)) {
                releaseDtv(dtv);
                dtv.releaseDTVMem();
                dtv.unPrepareDTV();
            } else {
                TvSourceManager.getInstance().deselectSource(TvSourceManager.getInstance().getCurSourceId(0), true);
            }

            // TV sources also free DTV memory, which a DTV source has already done in the branch
            // above.
            if (Util.isTVSource()){
                DTV.getInstance("dtv-live://plugin.libhi_dtvplg").releaseDTVMem();
            }
        }
        Intent intent_play = new Intent();
        intent_play.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        int play_pl = Settings.System.getInt(context.getContentResolver(), "setting_source_source3", 13);
        // Value 13, also the default, opens the built-in video player; any other value opens the
        // other player activity.
        if(play_pl == 13) {
            LogHelper.debug("HiTvApp_Service_", TAG, "change source to media");
            intent_play.setClassName("com.selnelor.android.videoplayer", "com.selnelor.android.videoplayer.activity.VideoActivity");
        }else {
            LogHelper.debug("HiTvApp_Service_", TAG, "change source to exoPlayer");
            intent_play.setClassName("com.google.android.exoplayer2.demo", "com.google.android.exoplayer2.demo.SampleChooserActivity");
        }
        intent_play.putExtra("onekeyplay", 1);
        context.startActivity(intent_play);
    }

    /**
     * Stops and releases only the first player in the manager's list, leaving a black screen; with
     * no players nothing happens.
     */
    private void releaseDtv(DTV dtv) {
        LogHelper.debug("HiTvApp_Service_", TAG, "releaseDtv");
        PlayerManager playerManager = dtv.getPlayerManager();
        Player player = null;
        if (playerManager.getPlayers().size() > 0){
            player = playerManager.getPlayers().get(0);
        }
        if (player != null) {
            // Stop must come before releaseResource so that playback ends before its resources are
            // freed.
            player.stop(EnStopType.BLACKSCREEN);
            player.releaseResource(0);
        }
    }

    /**
     * Receiver for the filter built in onCreate; it runs on the main thread and delivers only
     * broadcasts from senders holding the common permission.
     */
    public class SettingServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            LogHelper.debug("HiTvApp_Service_", TAG, "onReceive action:" + action);
            switch (action) {
                case "com.selnelor.tvsetting.standby":
                    Log.d(TAG, "standby!");
                    break;
                // On shutdown, a pending scheduled power-on is handed to the hardware resume
                // timer; 0 means no timer and sets nothing.
                case Intent.ACTION_SHUTDOWN: {
                    String reason = SystemProperties.get(SHUTDOWN_ACTION_PROPERTY);
                    Log.d(TAG, "ACTION_SHUTDOWN reason : " + reason);


                    Log.d("SDX", "==============================" + initPowerTimeInterval());
                    // initPowerTimeInterval is evaluated on each call, and each call measures
                    // against the current time again.
                    if (initPowerTimeInterval() != 0) {
                        Log.d("SDX", "===============set resumetime===============" + initPowerTimeInterval());
                        HitvManager.getInstance().getSystemSetting().setResumeTimer(initPowerTimeInterval());
                    }
                    break;
                }
                // Screen-on cancels any wake-up timer and reschedules the power-off count-down
                // through MSG_SCREEN_ON.
                case Intent.ACTION_SCREEN_ON: {
                    if (mWakeupTimer != null) {
                        mWakeupTimer.cancel();
                        mWakeupTimer = null;
                    }
                    mHandler.sendEmptyMessage(MSG_SCREEN_ON);
                    break;
                }
                case Intent.ACTION_BOOT_COMPLETED: {
                    Log.d("SDX", "=========ACTION_BOOT_COMPLETED========= ");
                    break;
                }
                // After a manual time or date change, the system time is copied to the DTV clock
                // and the RTC, and the power-off schedule is recomputed against the new time.
                case Intent.ACTION_TIME_CHANGED:
                case Intent.ACTION_DATE_CHANGED: {
                    setSystemTimeToDTV();
                    Calendar rtimetoTV=Calendar.getInstance();
                    Log.d("SDX", "ACTION_TIME_CHANGED 1");
                    HitvManager.getInstance().getSystemSetting().setRtcTime(rtimetoTV);
                    mHandler.sendEmptyMessage(MSG_SETTINGS_OFFTIME_CHANGE);
                    break;
                }
                // A zone change pushes the raw offset to the DTV engine and the system time to the
                // RTC, then reschedules the power-off.
                case Intent.ACTION_TIMEZONE_CHANGED: {
                    setSystemTimeZoneToDTV();
                    Calendar rtc =HitvManager.getInstance().getSystemSetting().getRtcTime();
                    Log.d("SDX", "=========ACTION_TIMEZONE_CHANGED========= " +rtc);
                    Calendar rtimetoTV=Calendar.getInstance();
                    Log.d("SDX", "ACTION_TIME_CHANGED 2");
                    HitvManager.getInstance().getSystemSetting().setRtcTime(rtimetoTV);

                    mHandler.sendEmptyMessage(MSG_SETTINGS_OFFTIME_CHANGE);
                    break;
                }
                // The muted flag is read first but used only for music-stream broadcasts; other
                // stream types are ignored.
                case AudioManager.STREAM_MUTE_CHANGED_ACTION: {
                    boolean state = intent.getBooleanExtra(AudioManager.EXTRA_STREAM_VOLUME_MUTED,
                            false);
                    if (intent.getIntExtra(AudioManager.EXTRA_VOLUME_STREAM_TYPE, -1) == AudioManager.STREAM_MUSIC) {
                        handleMuteChange(state);
                    }
                    break;
                }
                // Posted to mHandler so the CI dialog is built and shown in the handler's case,
                // which creates it if needed.
                case "com.selnelor.tv.setting.ci.list":
                    mHandler.sendEmptyMessage(MSG_SETTINGS_CI_LIST_SHOW);
                    break;
                case "com.android.selnelor.SendHotKey":
                    handleHotKey(intent, context);
                    break;
                // A locale change resets the DTV language through Util.
                case Intent.ACTION_LOCALE_CHANGED:
                    Util.setDtvLanguage();
                    break;
                default:
                    break;

            }
        }
    }
}
