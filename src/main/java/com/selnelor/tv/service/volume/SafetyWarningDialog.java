/*
 * Builds an alert in the volume-overlay window layer, with a message and one OK button. The dialog
 * is its own click and dismiss listener, so OK calls AudioManager.disableSafeMediaVolume and every
 * dismissal calls the subclass hook without any further wiring.
 */
package com.selnelor.tv.service.volume;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.WindowManager;

import com.selnelor.tv.service.R;

/**
 * Warns that volume past the safe level may harm hearing. OK lifts the safe-volume limit; however
 * the dialog closes, cleanUp() runs.
 */
public abstract class SafetyWarningDialog extends AlertDialog
        implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
    private final AudioManager mAudioManager;

    public SafetyWarningDialog(Context context, AudioManager audioManager) {
        super(context);
        mAudioManager = audioManager;
        setMessage(context.getString(R.string.safety_warning));
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
        setOnDismissListener(this);
        // TYPE_VOLUME_OVERLAY puts the warning in the same window layer as the volume UI rather
        // than in an activity window.
        getWindow().setType(WindowManager.LayoutParams.TYPE_VOLUME_OVERLAY);
    }

    /**
     * Subclasses release whatever state they tied to this warning here. Because AlertDialog
     * buttons dismiss the dialog, the hook also runs after an OK click.
     */
    protected abstract void cleanUp();

    @Override
    public void onClick(DialogInterface dialog, int which) {
        mAudioManager.disableSafeMediaVolume();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        cleanUp();
    }
}
