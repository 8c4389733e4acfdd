/*
 * Shows a TV volume overlay for the music stream and keeps it in step with the platform audio
 * state. The instance registers itself with AudioManager as the volume controller and registers a
 * broadcast receiver for volume, mute, device-routing, screen-off and close-dialog intents.
 * Controller callbacks arrive on binder threads and are posted as messages to a main-looper
 * handler. The receiver is also dispatched on that handler, so row state and views are touched on
 * the main thread. One VolumeRow holds a slider whose progress is the level times 100. A shown
 * dialog is dismissed by a delayed DISMISS message, and the separate mute dialog follows the row's
 * muted flag.
 */
package com.selnelor.tv.service.volume;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.media.IAudioService;
import android.media.IVolumeController;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selnelor.android.tv.util.LogHelper;
import com.selnelor.tv.service.R;

/**
 * Construct it once with a context that can create overlay windows, and call destroy when it is no
 * longer needed so that the receiver is unregistered.
 */
public class VolumeDialog {
    private static final String TAG = "TvService.VolumeDialog";
    private Window mWindow;
    private ViewGroup mDialogView;
    private ViewGroup mDialogRowsView;
    private Dialog mDialog;

    private Dialog mMuteDialog;
    private Window muteWindow;
    private final VolumeHandler mHandler;
    private VolumeRow mRow;
    private final Context mContext;
    private final VC mVolumeController = new VC();
    private final Receiver mReceiver = new Receiver();
    private boolean mDestroyed;
    private boolean mShowing;
    private AudioManager mAudio;
    private IAudioService mAudioService;
    /**
     * Window in milliseconds after a user slider change during which external volume updates do
     * not move the slider; a RECHECK message is posted for the end of the window instead.
     */
    private static final long USER_ATTEMPT_GRACE_PERIOD = 1000L;
    private static final int TOUCH_FEEDBACK_TIMEOUT_MS = 1000;
    private SafetyWarningDialog mSafetyWarning;
    private boolean mMuted;
    private static final int DYNAMIC_STREAM_START_INDEX = 100;
    private boolean isFirstChanged = true;

    private static final int ARC_STREAM_UI_TYPE = AudioManager
            .STREAM_MUSIC;
    /**
     * FLAG_SHOW_UI: onVolumeChangedW shows the dialog only when this bit is set in the flags, so
     * ARC updates that pass it always show the overlay.
     */
    private static final int ARC_VOLUME_FLAG = AudioManager.FLAG_SHOW_UI;
    private static final int VIBRATE_HINT_DURATION = 50;
    private static final int UPDATE_ANIMATION_DURATION = 80;

    public VolumeDialog(Context context) {
        // The themed wrapper is used for both dialogs, the row inflation and the safety warning,
        // so they all take the qs_theme style.
        mContext = new ContextThemeWrapper(context, R.style.qs_theme);
        mHandler = new VolumeHandler();
        Object service = mContext.getSystemService(Context.AUDIO_SERVICE);
        if (service instanceof AudioManager) {
            mAudio = (AudioManager)service;
        }
        // The receiver registers with mHandler as its scheduler, so the handler must be created
        // before this call.
        mReceiver.init();
        mAudioService = IAudioService.Stub.asInterface(
                ServiceManager.getService(Context.AUDIO_SERVICE));
        // initDialog builds the row, which reads stream volumes through mAudio, so mAudio must be
        // assigned first; the controller is registered last, once the views it drives exist.
        initDialog();
        setVolumeController();
    }

    private void setVolumeController() {
        try {
            // A SecurityException here is logged and swallowed, so the dialog still works from
            // broadcasts but receives no controller callbacks.
            mAudio.setVolumeController(mVolumeController);
        } catch (SecurityException e) {
            LogHelper.warning("HiTvApp_Service_",TAG, "Unable to set the volume controller", e);
        }
    }

    private void setAudioManagerStreamVolume(int stream,int level,int flag) {
        mAudio.setStreamVolume(stream, level, flag);
    }

    private void initDialog(){
        LogHelper.debug("HiTvApp_Service_",TAG,"init dialog");
        mDialog = new Dialog(mContext);
        mShowing = false;
        mWindow = mDialog.getWindow();
        // Window features must be requested before setContentView adds content, which is why this
        // comes first.
        mWindow.requestFeature(Window.FEATURE_NO_TITLE);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        // NOT_FOCUSABLE and NOT_TOUCH_MODAL keep key input with the foreground app, and
        // WATCH_OUTSIDE_TOUCH lets outside touches reach the dialog for cancel-on-outside-touch.
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        mWindow.setType(WindowManager.LayoutParams.TYPE_VOLUME_OVERLAY);
        mWindow.setWindowAnimations(android.R.style.Animation_Toast);

        WindowManager.LayoutParams lp = mWindow.getAttributes();

        lp.format = PixelFormat.TRANSLUCENT;
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER;
        // Lifts the overlay 50 pixels above the bottom edge, horizontally centered.
        lp.y = 50;
        lp.windowAnimations = -1;
        mWindow.setAttributes(lp);
        mWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        mDialog.setCanceledOnTouchOutside(true);
        mDialog.setContentView(R.layout.volume_dialog);

        mDialogView = mDialog.findViewById(R.id.volume_dialog);
        mDialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
        // Hovering over the panel restarts the dismiss timeout, so the dialog stays up while a
        // pointer is over it; returning true consumes the event.
        mDialogView.setOnHoverListener((View v, MotionEvent event) -> {
                rescheduleTimeoutH();
                return true;
        });

        mDialogRowsView = mDialog.findViewById(R.id.volume_dialog_rows);
        // The row inflates through mDialog's layout inflater, so it can only be built after
        // mDialog exists.
        mRow = new VolumeRow();
        mRow.slider.setOnSeekBarChangeListener(new VolumeSeekBarChangeListener());
        mDialogRowsView.addView(mRow.view);
        initMuteDialog();

    }

    /**
     * State of the one slider row for STREAM_MUSIC. Progress is stored in hundredths of a level,
     * so a level of 15 is progress 1500.
     */
    public class VolumeRow {
        private SeekBar slider;
        private ObjectAnimator anim; // slider progress animation for non-touch-related updates
        private int animTargetProgress;
        private boolean tracking;
        private TextView value;
        /**
         * -1 means no user request is pending; updateVolumeRowSliderH resets it to -1 once the
         * reported level matches the request.
         */
        private int requestedLevel = -1; // pending user-requested level via progress changed
        /**
         * Level sent in place of 0 when the user drags the slider to the bottom, so dragging alone
         * never sets a level of 0.
         */
        private int avoidLevel = 1;
        private long userAttempt; // last user-driven slider change
        private int level;
        private int levelMin;
        private boolean muted;
        private int oldLevel;
        private ImageButton icon;
        private boolean routedToBluetooth = false;
        private View view;
        private int stream = AudioManager.STREAM_MUSIC;
        private int iconRes = R.drawable.ic_volume_media;
        private int iconMuteRes = R.drawable.ic_volume_media_mute;
        private int levelMax;

        private VolumeRow() {
            tracking = false;
            view = mDialog.getLayoutInflater().inflate(R.layout.volume_dialog_row, null);
            view.setId(stream);
            slider = view.findViewById(R.id.volume_row_slider);
            value = view.findViewById(R.id.volume_row_value);
            anim = null;
            level = mAudio.getStreamVolume(stream);
            value.setText(""+level);
            LogHelper.debug("HiTvApp_Service_",TAG,"volume level after initialization is "+level);
            // Max and min are scaled by 100 to match the progress units; with a max volume of 15
            // the slider runs 0 to 1500.
            levelMax = mAudio.getStreamMaxVolume(stream)*100;
            levelMin = (100 * mAudio.getStreamMinVolumeInt(stream));
            slider.setMax(levelMax);
            slider.setMin(levelMin);
            // Last audible level from AudioManager; later overwritten with the previous level
            // whenever the level changes.
            oldLevel = mAudio.getLastAudibleStreamVolume(stream);
            muted = mAudio.isStreamMute(stream);
            //init icon status
            icon = view.findViewById(R.id.volume_row_icon);
            icon.setImageResource(level == 0 ? iconMuteRes : iconRes);
            //icon click function
            icon.setOnClickListener((view) -> {
                // Requests the opposite of the cached muted flag. The flag itself is only updated
                // when the STREAM_MUTE_CHANGED broadcast arrives, and the icon is chosen from the
                // pre-toggle state.
                mAudio.setStreamMute(stream,!muted);
                icon.setImageResource(muted ? iconRes : iconMuteRes);
            });
        }
    }

    /** Returns the volume level implied by the slider progress. */
    private static int getImpliedLevel(SeekBar seekBar, int progress) {
        // Maps progress back to a level: 0 stays 0, the maximum maps to the top level, and
        // anything in between maps to 1 plus a proportional share of the levels below the top. For
        // max 10000 (100 levels), n = 99; progress 5000 gives 1 + (int)(0.5 × 99) = 50, and
        // progress 50 gives 1 + (int)0.495 = 1, so any non-zero progress yields at least 1.
        final int m = seekBar.getMax();
        final int n = m / 100 - 1;
        final int level = progress == 0 ? 0
                : progress == m ? m / 100 : (1 + (int) (((float)progress / m) * n));
        return level;
    }

    /**
     * Turns user drags into AudioManager volume requests and schedules a recheck when a drag ends
     * off the confirmed level.
     */
    public final class VolumeSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        private String TAG = "TvService.VolumeDialog.VolumeSeekBarChangeListener";

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            LogHelper.debug("HiTvApp_Service_",TAG, AudioSystem.streamToString(mRow.stream)
                    + " onProgressChanged " + progress  +" fromUser="+fromUser);
            // Shows whole levels; integer division turns progress 4250 into "42". This runs for
            // programmatic updates too, before the fromUser check.
            mRow.value.setText(""+progress / 100);
            if (!fromUser) {
                return;
            }
            // Clamps drags below the stream minimum. With a minimum volume of 5, levelMin is 500,
            // and progress 300 is pushed back to 500 both on the slider and for the level
            // calculation.
            if(mRow.levelMin > 0){
                final int minProgress = mRow.levelMin;
                if(progress < minProgress ){
                    seekBar.setProgress(minProgress);
                    progress = minProgress;
                }
            }

            int userLevel = getImpliedLevel(seekBar, progress);
            LogHelper.debug("HiTvApp_Service_",TAG,"onProgressChanged:userLevel = "+userLevel+
                    "mRow.level = "+mRow.level+"mRow.muted = "+mRow.muted);
            // Sends a request only when the implied level differs from the last one sent, so
            // repeated progress events within one level cause one AudioManager call; userAttempt
            // starts the grace period.
            if (mRow.requestedLevel != userLevel) {
                    mRow.userAttempt = SystemClock.uptimeMillis();
                    LogHelper.debug("HiTvApp_Service_",TAG,"onProgressChanged:userLevel = "+userLevel);
                    userLevel = userLevel == 0 ? mRow.avoidLevel : userLevel;
                    // Flags 0 ask AudioManager for no UI of its own for this change.
                    setAudioManagerStreamVolume(mRow.stream, userLevel, 0);
                    mRow.requestedLevel = userLevel;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            LogHelper.debug("HiTvApp_Service_",TAG,"onStartTrackingTouch " + mRow.stream);
            mRow.tracking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            LogHelper.debug("HiTvApp_Service_",TAG,"onStopTrackingTouch " + mRow.stream);
            mRow.tracking = false;
            // Releasing the slider restarts the grace period; if the slider's level still differs
            // from the confirmed row level, a RECHECK after the grace period lets
            // updateVolumeRowSliderH bring the slider back in step.
            mRow.userAttempt = SystemClock.uptimeMillis();
            int progress = seekBar.getProgress();
            int level = getImpliedLevel(seekBar, progress);
            if (mRow.level != level) {
                mHandler.sendMessageDelayed(
                        mHandler.obtainMessage(VolumeHandler.RECHECK, mRow), USER_ATTEMPT_GRACE_PERIOD);
            }
        }
    }

    /**
     * Idempotent through mDestroyed. Once set, the controller callbacks and notifyVisible return
     * early.
     */
    public void destroy() {
        LogHelper.debug("HiTvApp_Service_",TAG,"destroy start");
        if (mDestroyed) {
            return;
        }
        mDestroyed = true;
        mReceiver.destroy();
        dismissVolumeDialog();
        mMuteDialog.dismiss();
    }

    /**
     * Returns true and shows the dialog only when the flags carry FLAG_SHOW_UI; otherwise it does
     * nothing and returns false.
     */
    private boolean onVolumeChangedW(int streamType, int flags) {
        LogHelper.debug("HiTvApp_Service_",TAG,"onVolumeChangedW ");
        final boolean showUI = (flags & ARC_VOLUME_FLAG) != 0;
        if (showUI) {
            showVolumeDialog();
            return true;
        }
        return false;
    }

    private void showVolumeDialog(){
        LogHelper.debug("HiTvApp_Service_",TAG,"showH:start to show VolumeDialog ");
        // Drops pending SHOW and DISMISS messages before a fresh DISMISS is scheduled below, so an
        // earlier timeout cannot close the newly shown dialog.
        mHandler.removeMessages(VolumeHandler.SHOW);
        mHandler.removeMessages(VolumeHandler.DISMISS);
        // Runs before mShowing is set: if the row is muted and the dialog is already showing, it
        // is dismissed and the mute dialog is shown, after which the volume dialog is still shown
        // below.
        showMuteDialog();
        rescheduleTimeoutH();
        mShowing = true;
        mDialog.show();
        notifyVisible(true);
    }

    private void rescheduleTimeoutH() {
        mHandler.removeMessages(VolumeHandler.DISMISS);
        // The dialog stays 5000 ms while a safety warning exists and 3000 ms otherwise; each call
        // replaces the previous DISMISS message.
        final int timeout = (mSafetyWarning != null ? 5000 : 3000);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(VolumeHandler.DISMISS), timeout);
        LogHelper.debug("HiTvApp_Service_",TAG,
                "rescheduleTimeout " + timeout + " " + Debug.getCaller());
    }

    private boolean showMuteDialog(){
        LogHelper.debug("HiTvApp_Service_",TAG," showMuteDialog , muted:"+mRow.muted +
                "  mShowing = "+mShowing );
        // The mute dialog's visibility follows the cached muted flag; when muted, the volume
        // dialog is taken down first if it is showing.
        if(mRow.muted){
            if(mShowing){
                dismissVolumeDialog();
            }
            mMuteDialog.show();
        }else{
           mMuteDialog.dismiss();
        }
        return false;
    }

    private void dismissVolumeDialog(){
        LogHelper.debug("HiTvApp_Service_",TAG,"dismissVolumeDialog() ");
        mHandler.removeMessages(VolumeHandler.DISMISS);
        mHandler.removeMessages(VolumeHandler.SHOW);
        // Cancels any view animation and, with the message removals above, leaves nothing queued
        // to reopen or re-dismiss the dialog.
        mDialogView.animate().cancel();
        mShowing = false;
        mDialog.dismiss();
        // The safety warning is closed together with the volume dialog.
        if (mSafetyWarning != null) {
            LogHelper.debug("HiTvApp_Service_",TAG,"SafetyWarning dismissed");
            mSafetyWarning.dismiss();
        }
        notifyVisible(false);
    }

    /**
     * Flips the Bluetooth flag instead of setting it, so it relies on checkRoutedToBluetoothW
     * reporting a change only when the real routing differs from the flag. Only the resource ids
     * change here; the icon picks them up the next time it is set.
     */
    private void updateVolumeRowIconRes(boolean routedChanged) {
        if(!routedChanged) {
            return;
        }
        LogHelper.debug("HiTvApp_Service_",TAG,"update volumeRow icon resource");
        mRow.routedToBluetooth = !mRow.routedToBluetooth;
        if (mRow.routedToBluetooth) {
            mRow.iconRes = R.drawable.ic_volume_media_bt;
            mRow.iconMuteRes = R.drawable.ic_volume_media_bt_mute;
        } else {
            mRow.iconRes = R.drawable.ic_volume_media;
            mRow.iconMuteRes = R.drawable.ic_volume_media_mute;
        }
    }

    /**
     * Moves the slider to the row's confirmed level unless the user is interacting: it returns
     * while tracking, and within the grace period it reposts RECHECK for the end of the window
     * instead of moving the slider.
     */
    private void updateVolumeRowSliderH(VolumeRow row){
        LogHelper.debug("HiTvApp_Service_",TAG,"start to updateVolumeRowSliderH");
        //start to update volume slider
        row.slider.requestFocus();
        if (row.level == row.requestedLevel) {
            row.requestedLevel = -1;
        }

        if (row.tracking) {
            return;
        }

        if(row.stream != ARC_STREAM_UI_TYPE) {
            return;
        }
        int progress = row.slider.getProgress();
        int level = getImpliedLevel(row.slider, progress);
        // A muted row targets level 0, but a muted row returns below before any progress is
        // written.
        final int vlevel = row.muted ? 0
                : row.level;
        LogHelper.debug("HiTvApp_Service_",TAG,"vlevel = "+vlevel+" level ="+level);
        final boolean inGracePeriod = ((SystemClock.uptimeMillis() - row.userAttempt)
                < USER_ATTEMPT_GRACE_PERIOD);
        // Clears any queued RECHECK for this row, so at most one is pending after this call.
        mHandler.removeMessages(VolumeHandler.RECHECK, row);
        LogHelper.debug("HiTvApp_Service_",TAG,
                "mShowing = " + mShowing + "  inGracePeriod = " + inGracePeriod);
        if (mShowing && inGracePeriod) {
            LogHelper.debug("HiTvApp_Service_",TAG,"inGracePeriod");
            mHandler.sendMessageAtTime(mHandler.obtainMessage(VolumeHandler.RECHECK, row),
                    row.userAttempt + USER_ATTEMPT_GRACE_PERIOD);
        } else {
            //if volume not changed and dialog showing,not refresh the progress
            if (vlevel == level && mShowing) {
                return;
            }
            if (row.muted) {
                return;
            }
            final int newProgress = vlevel * 100;
            LogHelper.debug("HiTvApp_Service_",TAG,"progress = "+progress+"  newProgress = "+newProgress);
            updateVolumeProgress(progress, newProgress, row, vlevel);
        }

    }

    /**
     * Writes newProgress to the slider: an 80 ms decelerating animation while the dialog shows, a
     * direct set otherwise, and an icon swap to the mute image when the target is 0.
     */
    private void updateVolumeProgress(int progress,int newProgress,VolumeRow row,int index){
        if (progress != newProgress) {
            if (mShowing) {
                // animate!
                if (row.anim != null && row.anim.isRunning()
                        && row.animTargetProgress == newProgress) {
                    return;  // already animating to the target progress
                }
                // start/update animation and remember target progress.
                if (row.anim == null) {
                    row.anim = ObjectAnimator.ofInt(row.slider, "progress", progress, newProgress);
                    row.anim.setInterpolator(new DecelerateInterpolator());
                } else {
                    // A single animator per row is reused; cancelling it first keeps two
                    // animations from driving the same slider.
                    row.anim.cancel();
                    row.anim.setIntValues(progress, newProgress);
                }
                row.animTargetProgress = newProgress;
                row.anim.setDuration(UPDATE_ANIMATION_DURATION);
                row.anim.start();
            } else {
                // update slider directly to new value
                if (row.anim != null) {
                    row.anim.cancel();
                }
                row.slider.setProgress(newProgress,true);
                LogHelper.debug("HiTvApp_Service_",TAG,"progress = "+row.slider.getProgress());
            }
            final int iconRes =
                    newProgress == 0 ? row.iconMuteRes : row.iconRes;
            row.icon.setImageResource(iconRes);
        } else if(isFirstChanged){
            row.value.setText(""+index);
            isFirstChanged = false;
        } else {
            LogHelper.debug("HiTvApp_Service_",TAG,"volume progress not changed ");
        }
        // Records the level this update was based on as the previous level.
        mRow.oldLevel = mRow.level;
    }

    private void showSafetyWarningH(int flags) {
        // Creates a warning only when the flags ask for UI or warnings, or when the dialog is
        // already showing, and only if none exists. Its cleanUp clears the field and refreshes the
        // slider.
        if ((flags & (AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_SHOW_UI_WARNINGS)) != 0
                || mShowing) {
                if (mSafetyWarning != null) {
                return;
            }
            mSafetyWarning = new SafetyWarningDialog(mContext, mAudio) {
                @Override
                protected void cleanUp() {
                    mSafetyWarning = null;
                    updateVolumeRowSliderH(mRow);
                }
            };
            mSafetyWarning.show();
            updateVolumeRowSliderH(mRow);
        }
        // Runs in every case; while a warning exists, the timeout becomes 5000 ms.
        rescheduleTimeoutH();
    }

    private void notifyVisible(boolean visible) {
        LogHelper.debug("HiTvApp_Service_",TAG,"notifyVisible() ");
        if (mDestroyed) {
            return;
        }
        // Reports visibility to AudioManager for this controller; skipped after destroy.
        mAudio.notifyVolumeControllerVisible(mVolumeController, visible);
        LogHelper.debug("HiTvApp_Service_",TAG,"notifyVisible() end");
    }

    /**
     * Its onReceive runs on mHandler's main looper, alongside the controller messages.
     */
    private final class Receiver extends BroadcastReceiver {

        private  void init() {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(AudioManager.VOLUME_CHANGED_ACTION);
            filter.addAction(AudioManager.STREAM_DEVICES_CHANGED_ACTION);
            filter.addAction(AudioManager.STREAM_MUTE_CHANGED_ACTION);
            filter.addAction(AudioManager.MASTER_MUTE_CHANGED_ACTION);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            // Only senders holding the named permission are delivered, and mHandler makes
            // callbacks run on the main thread.
            mContext.registerReceiver(this,filter,"com.selnelor.permission.COMMON_PERMISSION",
                    mHandler);
        }

        private void destroy(){
            mContext.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.debug("HiTvApp_Service_",TAG,"RECEIVE BROADCAST");
            String action = intent.getAction();
            switch(action){
                case AudioManager.STREAM_DEVICES_CHANGED_ACTION:
                    setStreamDevicesChangedVolume(intent);
                    break;
                case AudioManager.STREAM_MUTE_CHANGED_ACTION:
                    int streamType = intent.getIntExtra(AudioManager.EXTRA_VOLUME_STREAM_TYPE, -1);
                    boolean muted = intent.getBooleanExtra(AudioManager.EXTRA_STREAM_VOLUME_MUTED, false);
                    LogHelper.debug("HiTvApp_Service_",TAG,
                            "onReceive STREAM_MUTE_CHANGED_ACTION stream=" + streamType+" muted="+muted);
                    // Ignores mute changes for other streams; only the music row is tracked.
                    if (streamType != mRow.stream) {
                        break;
                    }
                    mRow.muted = muted;
                    showMuteDialog();
                    break;
                case AudioManager.MASTER_MUTE_CHANGED_ACTION:
                    muted = intent.getBooleanExtra(AudioManager.EXTRA_MASTER_VOLUME_MUTED, false);
                    LogHelper.debug("HiTvApp_Service_",TAG,
                            "onReceive MASTER_MUTE_CHANGED_ACTION muted = " + muted);
                    // Master mute overwrites the row's muted flag directly, whichever stream flag
                    // was last reported.
                    mRow.muted = muted;
                    showMuteDialog();
                    break;
                case AudioManager.VOLUME_CHANGED_ACTION:
                    setArcVolume(intent);
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    LogHelper.debug("HiTvApp_Service_",TAG,"onReceive ACTION_SCREEN_OFF");
                    dismissVolumeDialog();
                    break;
                case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                    LogHelper.debug("HiTvApp_Service_",TAG,"onReceive ACTION_CLOSE_SYSTEM_DIALOGS");
                    dismissVolumeDialog();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns true only for STREAM_MUSIC, when whether music is routed to any A2DP output differs
     * from the row's flag; the XOR is the "changed" test that updateVolumeRowIconRes relies on.
     */
    private boolean checkRoutedToBluetoothW(int stream){
        boolean routedChanged = false;
        if (stream == AudioManager.STREAM_MUSIC) {
            boolean routedToBluetooth =
                    (mAudio.getDevicesForStream(AudioManager.STREAM_MUSIC) &
                            (AudioManager.DEVICE_OUT_BLUETOOTH_A2DP |
                                    AudioManager.DEVICE_OUT_BLUETOOTH_A2DP_HEADPHONES |
                                    AudioManager.DEVICE_OUT_BLUETOOTH_A2DP_SPEAKER)) != 0;
            routedChanged = routedToBluetooth ^ mRow.routedToBluetooth;//not equal
        }
        return routedChanged;
    }

    /**
     * Refreshes the row level from the music stream on a routing change, updates the icon set, and
     * calls onVolumeChangedW with flags 0, which never shows the dialog.
     */
    private void setStreamDevicesChangedVolume (Intent intent){
        int stream = intent.getIntExtra(AudioManager.EXTRA_VOLUME_STREAM_TYPE, -1);
        int devices = intent.getIntExtra(AudioManager.EXTRA_VOLUME_STREAM_DEVICES, -1);
        int oldDevices = intent.getIntExtra(AudioManager.EXTRA_PREV_VOLUME_STREAM_DEVICES, -1);
        int level = mAudio.getStreamVolume(AudioManager.STREAM_MUSIC);
        mRow.level = level;
        LogHelper.debug("HiTvApp_Service_",TAG,
                "onReceive STREAM_DEVICES_CHANGED_ACTION stream=" + stream
                        + " devices=" + devices + " oldDevices=" + oldDevices
                        + "level = " + level);
        boolean routedChanged = checkRoutedToBluetoothW(stream);
        updateVolumeRowIconRes(routedChanged);
        onVolumeChangedW(stream, 0);
    }

    private void setArcVolume(Intent intent) {
        // Treats a missing devices extra as the speaker, so only intents that name HDMI ARC as the
        // device are handled.
        int playType = intent.getIntExtra(AudioManager.EXTRA_VOLUME_STREAM_DEVICES,
                                          AudioManager.DEVICE_OUT_SPEAKER);
        if (playType == AudioManager.DEVICE_OUT_HDMI_ARC) {
            // The level comes straight from the intent; if the extra is missing, the level becomes
            // -1.
            int nowVolumeNumber = intent.getIntExtra(AudioManager.EXTRA_VOLUME_STREAM_VALUE, -1);
            mRow.oldLevel = mRow.level;
            mRow.level = nowVolumeNumber;

            // The slider is synced before the dialog is shown, so at that point mShowing is
            // usually false and the progress is set directly rather than animated.
            updateVolumeRowSliderH(mRow);
            onVolumeChangedW(ARC_STREAM_UI_TYPE, ARC_VOLUME_FLAG);
        }
    }

    public void onLayoutDirectionChanged(int layoutDirection) {
        mDialogView.setLayoutDirection(layoutDirection);
    }

    /**
     * All messages run on the main looper. arg1 and arg2 carry the stream and flags, the layout
     * direction, or the warning flags, depending on the message.
     */
    private final class VolumeHandler extends Handler {
        private static final int VOLUME_CHANGED = 1;
        private static final int DISMISS_REQUESTED = 2;
        private static final int LAYOUT_DIRECTION_CHANGED = 3;
        private static final int SHOW = 4;
        private static final int DISMISS = 5;
        private static final int RECHECK = 6;
        private static final int SHOW_SAFETY_WARNING = 7;

        VolumeHandler () {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case VOLUME_CHANGED : {
                    LogHelper.debug("HiTvApp_Service_",TAG, "message\uff1aVOLUME_CHANGED");
                    // Only unmuted music-stream changes refresh the level, slider and dialog;
                    // other streams and muted states are ignored.
                    if (!mRow.muted && msg.arg1 == ARC_STREAM_UI_TYPE) {
                        mRow.oldLevel = mRow.level;
                        mRow.level = mAudio.getStreamVolume(ARC_STREAM_UI_TYPE);
                        updateVolumeRowSliderH(mRow);
                        onVolumeChangedW(msg.arg1, msg.arg2);
                    }
                    break;
                }
                case DISMISS_REQUESTED : {
                    LogHelper.debug("HiTvApp_Service_",TAG, "message\uff1aDISMISS_REQUESTED");
                    dismissVolumeDialog();
                    break;
                }
                case LAYOUT_DIRECTION_CHANGED: {
                    LogHelper.debug("HiTvApp_Service_",TAG, "message\uff1aLAYOUT_DIRECTION_CHANGED");
                    onLayoutDirectionChanged(msg.arg1);
                    break;
                }
                case DISMISS: {
                    LogHelper.debug("HiTvApp_Service_",TAG, "message\uff1aDISMISS");
                    dismissVolumeDialog();
                    break;
                }
                case RECHECK: {
                    LogHelper.debug("HiTvApp_Service_",TAG, "message\uff1aRECHECK");
                    // The end of a grace period: resync the slider, then re-apply mute dialog
                    // visibility.
                    updateVolumeRowSliderH(mRow);
                    showMuteDialog();
                    break;
                }
                case SHOW_SAFETY_WARNING: {
                    LogHelper.debug("HiTvApp_Service_",TAG,"message\uff1aSHOW_SAFETY_WARNING");
                    showSafetyWarningH(msg.arg1);
                    break;
                }
            }
        }
    }

    /**
     * Binder callbacks from the audio service. Each one does no UI work itself; after the
     * mDestroyed check it posts a message to mHandler.
     */
    private final class VC extends IVolumeController.Stub{
        private final String TAG = "TvService.VolumeDialog.VC";

        @Override
        public void displaySafeVolumeWarning(int flags) throws RemoteException {
            LogHelper.debug("HiTvApp_Service_",TAG, "displaySafeVolumeWarning ");
            if (mDestroyed) {
                return ;
            }
            // flags travel in arg1 to showSafetyWarningH.
            mHandler.obtainMessage(VolumeHandler.SHOW_SAFETY_WARNING, flags, 0).sendToTarget();
        }

        @Override
        public void volumeChanged(int streamType, int flags) throws RemoteException {
            LogHelper.debug("HiTvApp_Service_",TAG, "volumeChanged " + AudioSystem.streamToString(streamType) + " ");
            if (mDestroyed) {
                return;
            }
            mHandler.obtainMessage(VolumeHandler.VOLUME_CHANGED, streamType, flags).sendToTarget();
        }

        @Override
        public void masterMuteChanged(int flags) throws RemoteException {
            // Master mute is handled through the MASTER_MUTE_CHANGED broadcast in Receiver; this
            // callback only logs.
            LogHelper.debug("HiTvApp_Service_",TAG, "masterMuteChanged");
        }

        @Override
        public void setLayoutDirection(int layoutDirection) throws RemoteException {
            LogHelper.debug("HiTvApp_Service_",TAG, "setLayoutDirection");
            if (mDestroyed) {
                return;
            }
            mHandler.obtainMessage(VolumeHandler.LAYOUT_DIRECTION_CHANGED,
                    layoutDirection, 0).sendToTarget();
        }

        @Override
        public void dismiss() throws RemoteException {
            LogHelper.debug("HiTvApp_Service_",TAG, "dismiss requested:"+"mDestroyed = "
                    +mDestroyed);
            if (mDestroyed) {
                return;
            }
            mHandler.obtainMessage(VolumeHandler.DISMISS_REQUESTED, 0).sendToTarget();
            mHandler.sendEmptyMessage(VolumeHandler.DISMISS_REQUESTED);

        }

        @Override
        public void displayCsdWarning(int csdWarning, int displayDurationMs) {
            LogHelper.debug("HiTvApp_Service_",TAG, "displayCsdWarning " + csdWarning);
        }

        @Override
        public void setA11yMode(int mode) {
            LogHelper.debug("HiTvApp_Service_",TAG, "setA11yMode to " + mode);
            if (mDestroyed) {
                return ;
            }
        }
    }

    /**
     * Builds the small mute indicator at the bottom-right, 30 pixels up. Unlike the volume dialog
     * it does not watch outside touches and keeps the inset-decor flag.
     */
    private void initMuteDialog(){
        LogHelper.debug("HiTvApp_Service_",TAG,"creat Dialog start");
        mMuteDialog = new Dialog(mContext);
        muteWindow = mMuteDialog.getWindow();
        muteWindow.requestFeature(Window.FEATURE_NO_TITLE);
        muteWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        muteWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        muteWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        muteWindow.setType(WindowManager.LayoutParams.TYPE_VOLUME_OVERLAY);
        muteWindow.setWindowAnimations(android.R.style.Animation_Toast);
        muteWindow.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        mMuteDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams mlp = muteWindow.getAttributes();
        mlp.format = PixelFormat.TRANSLUCENT;
        mlp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        mlp.y = 30;
        mlp.windowAnimations = -1;
        muteWindow.setAttributes(mlp);
        // ADJUST_NOTHING keeps the soft keyboard from moving the indicator.
        muteWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        mMuteDialog.setContentView(R.layout.volume_dialog_mute);
        LogHelper.debug("HiTvApp_Service_",TAG,"creat Dialog end");
    }

}
