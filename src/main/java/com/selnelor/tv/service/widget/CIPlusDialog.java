/*
 * Drives a single dialog window for a CI+ card. It switches between a card slot list, a card menu,
 * an enquiry input, an upgrade notice, an operator refresh prompt and a power-down countdown by
 * swapping its content layout. Callers pick the screen through the public show and update methods,
 * which read their text from the CIPlus object and send user choices back to it. mCurrentMode
 * records which layout is loaded, and those methods check it to decide whether to inflate a new
 * layout or only refresh the current one. While the dialog is started it listens for DTV events,
 * and dismissing it returns the mode to MODE_DEFAULT and cancels any pending countdown.
 */
package com.selnelor.tv.service.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selnelor.android.tv.util.LogHelper;
import com.selnelor.dtv.DTV;
import com.selnelor.dtv.message.IDTVListener;
import com.selnelor.dtv.play.CIPlus;
import com.selnelor.tv.service.R;
import com.selnelor.tv.service.SettingService;
import com.selnelor.tv.service.ci.CiPlusDataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One instance is reused across screens. setContentView replaces the view tree, so the view fields
 * only point into the layout most recently bound by the matching init method.
 */
public class CIPlusDialog extends Dialog {
    private static final String TAG = CIPlusDialog.class.getSimpleName();

    /**
     * Screen states kept in mCurrentMode; MODE_DEFAULT means no screen layout is active.
     */
    private static final int MODE_DEFAULT = 0;
    private static final int MODE_CARD_LIST = 1;
    private static final int MODE_MENU_LIST = 2;
    private static final int MODE_MENU_ENQ = 3;
    private static final int MODE_COUNT_DOWN = 4;
    private static final int MODE_UPGRADING = 5;
    private static final int MODE_OP_REFRESH = 6;

    /**
     * Bits OR'ed into the window's private flags by addPrivateFlags. The power bit is added once
     * in the constructor, and the other two are added when the upgrade or countdown screen is
     * shown.
     */
    private static final int HI_PRIVATE_FLAG_INTERCEPT_POWER_KEY = 0x20000000;
    private static final int HI_PRIVATE_FLAG_INTERCEPT_HOME_KEY = 0x40000000;
    private static final int HI_PRIVATE_FLAG_INTERCEPT_FUNC_KEY = 0x80000000;

    private static final int RESPOND_SUCCESS = 0;

    /**
     * Reset to MODE_DEFAULT by dismiss and releaseUpgradingDialog. Most show methods compare
     * against it before choosing to reload a layout.
     */
    private int mCurrentMode = MODE_DEFAULT;
    /**
     * Created anew for each countdown screen and null until the first one, so every user checks it
     * before cancelling messages.
     */
    private CountDownHandler mCountDownHandler;

    private TextView mTitle;
    private TextView mSubtitle;
    private ListView mListView;
    private TextView mDescription;
    private TextView mBottomText;
    private TextView mExitText;
    private ArrayAdapter<String> mListAdapter;
    private ArrayAdapter<String> mCardListAdapter;

    private ListView mCardListView;
    /**
     * Slot numbers in the same order as the card list rows, so a row position indexes into it on
     * click.
     */
    private List<Integer> mActiveCardSlots;

    private CiEnqInputView mPwdEdit;

    private CIPlus mCiPlus;
    private DTV mDTV;

    /**
     * Called by the enquiry input view when text is committed. The text goes to the card as it is,
     * and only the returned code is logged.
     */
    private CiEnqInputView.ITextWatcher mTextWatcher = new CiEnqInputView.ITextWatcher() {
        @Override
        public void onTextCommit(String ciEnq) {
            int ret = mCiPlus.responseCIPlusEnq(ciEnq);
            LogHelper.debug("HiTvApp_Service_", TAG, "CIplusEnqResponse result " + ret);
        }
    };

    /**
     * Of the events subscribed in onStart, only two cause action here. 12451846 closes the dialog,
     * and 12451850 rebuilds the card list only while that list is the screen in use, since
     * mCardListAdapter is null until the card list has been bound once.
     */
    private IDTVListener mDtvListener = new IDTVListener() {
        @Override
        public void notifyMessage(int messageID, int param1, int param2, Object obj) {
            LogHelper.debug("HiTvApp_Service_", TAG,
                    "messageID:" + messageID + " param1: " + param1 + " param2:" + param2);
            switch (messageID) {
            case 12451846:
                dismiss();
                break;
            case 12451850:
                if (mCurrentMode == MODE_CARD_LIST) {
                    updateCardList();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Makes the dialog an application overlay sized to its content. It also fetches the DTV and
     * CIPlus objects before any screen can be shown, since every show method relies on mCiPlus.
     */
    public CIPlusDialog(Context context, int theme) {
        super(context, theme);

        Window window = getWindow();
        window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        window.addPrivateFlags(HI_PRIVATE_FLAG_INTERCEPT_POWER_KEY);
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        initDtv();
    }

    /**
     * Subscriptions last only from onStart to onStop, so mDtvListener gets no events while the
     * dialog is stopped. The ID list here must match the one in onStop.
     */
    @Override
    protected void onStart() {
        LogHelper.info("HiTvApp_Service_", TAG, "===== onStart =====");
        super.onStart();

        // CI+ event IDs
        mDTV.subScribeEvent(12451845, mDtvListener, 0);
        mDTV.subScribeEvent(12451846, mDtvListener, 0);
        mDTV.subScribeEvent(12451847, mDtvListener, 0);
        mDTV.subScribeEvent(12451848, mDtvListener, 0);
        mDTV.subScribeEvent(12451849, mDtvListener, 0);
        mDTV.subScribeEvent(12451850, mDtvListener, 0);
        mDTV.subScribeEvent(12451851, mDtvListener, 0);
    }

    /**
     * Removes each registration made in onStart, using the same seven IDs.
     */
    @Override
    protected void onStop() {
        LogHelper.info("HiTvApp_Service_", TAG, "===== onStop =====");
        super.onStop();

        mDTV.unSubScribeEvent(12451845, mDtvListener);
        mDTV.unSubScribeEvent(12451846, mDtvListener);
        mDTV.unSubScribeEvent(12451847, mDtvListener);
        mDTV.unSubScribeEvent(12451848, mDtvListener);
        mDTV.unSubScribeEvent(12451849, mDtvListener);
        mDTV.unSubScribeEvent(12451850, mDtvListener);
        mDTV.unSubScribeEvent(12451851, mDtvListener);
    }

    /**
     * Consumed keys return true without calling super, so the key-down of BACK, MENU, POWER and
     * every other listed-out key never reaches Dialog.onKeyDown. Their actions happen in onKeyUp
     * instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /*
         * Only the center and direction keys are passed on, all others are consumed
         */
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return super.onKeyDown(keyCode, event);
            default:
                break;
        }

        return true;
    }

    /**
     * Acts on key release. In the card list BACK closes the dialog; on other screens it asks the
     * card to go back one menu level and leaves the dialog open. MENU calls closeCIPlusMenu
     * without dismissing here. Every path returns true, so unlisted keys are consumed.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogHelper.debug("HiTvApp_Service_", TAG, "onKeyUp code " + keyCode);

        // While the card is upgrading, the UI intercepts all keys.
        if (mCiPlus.isCIPlusUpgrading()) {
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mCurrentMode == MODE_CARD_LIST) {
                    dismiss();
                } else {
                    mCiPlus.backCIPlusMenu();
                }
                return true;
            // UP, DOWN and CENTER releases go to default handling so list navigation and item
            // clicks keep working.
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return super.onKeyUp(keyCode, event);
            case KeyEvent.KEYCODE_POWER:
                // POWER starts a countdown. The next power step runs when it ends, and only when
                // the dialog was created from a SettingService (the context the theme wraps).
                showCountDownDialog(() -> {
                    Context context = ((ContextWrapper) getContext()).getBaseContext();
                    if (context instanceof SettingService) {
                        ((SettingService) context).handlePowerKeyNext();
                    }
                });
                return true;
            case KeyEvent.KEYCODE_MENU:
                mCiPlus.closeCIPlusMenu();
                return true;
            default:
                // ignore others key
                break;
        }
        return true;
    }

    /**
     * super.dismiss hides the window first. The mode reset then lets showCiCardDialog open again,
     * and removing all handler messages stops a countdown from ticking or finishing after the
     * dialog is gone.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        LogHelper.debug("HiTvApp_Service_", TAG, "dialog dismiss");
        mCurrentMode = MODE_DEFAULT;
        if (mCountDownHandler != null) {
            mCountDownHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The DTV instance is looked up once by its plugin URI, and the CIPlus object from it is kept
     * for the dialog's lifetime.
     */
    private void initDtv() {
        mDTV = DTV.getInstance("dtv-live://plugin.libhi_dtvplg");
        mCiPlus = mDTV.getCIPlus();
    }

    /**
     * Must run after setContentView(R.layout.ci_card_list_view), because findViewById searches
     * only the current content.
     */
    private void initCardListView() {
        mCardListView = findViewById(R.id.ci_card_list);
        mExitText = findViewById(R.id.ci_card_list_exit);
        mExitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogHelper.debug("HiTvApp_Service_", TAG, "exit button has been clicked");
                dismiss();
            }
        });
        mCardListAdapter = new ArrayAdapter<String>(getContext(), R.layout.ci_menu_list_item);
        mCardListView.setAdapter(mCardListAdapter);

        mCardListView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                // Wrap-around: with 4 rows, UP on row 0 selects row 3, and DOWN on row 3 selects
                // row 0. The selection changes only on ACTION_DOWN, but both the down and the up
                // event return true so the ListView never sees the edge key.
                case KeyEvent.KEYCODE_DPAD_UP:
                    /*
                     * Note that the ListView will request scroll when the first or last item is selected.
                     * Providing the focus range of ListView can consume the UP/DOWN key event for user.
                     */
                    if (mCardListView.getSelectedItemPosition() == 0) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            mCardListView.setSelection(mCardListView.getCount() - 1);
                        }
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (mCardListView.getSelectedItemPosition() == mCardListView.getCount() - 1) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            mCardListView.setSelection(0);
                        }
                        return true;
                    }
                    break;
                default:
                    break;
                }
                // Returning false lets the ListView move the selection normally when it is away
                // from the edges.
                return false;
            }
        });

        mCardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The row position maps to a slot through mActiveCardSlots. For example, rows
                // built from slots [0, 1] make row 1 request slot 1's menu.
                requestMenu(mActiveCardSlots.get(position));
            }
        });
    }

    /**
     * Binds the menu layout loaded by updateMenuDialog, with the same wrap-around navigation as
     * the card list.
     */
    private void initCardMenuView() {
        mListView = findViewById(R.id.ci_info_list);
        // titles display
        mTitle = findViewById(R.id.ci_info_title);
        mSubtitle = findViewById(R.id.ci_info_subtitle);
        mDescription = findViewById(R.id.ci_info_desc);
        mBottomText = findViewById(R.id.ci_info_bottom_text);

        // menu item adapter
        mListAdapter = new ArrayAdapter<String>(getContext(), R.layout.ci_menu_list_item);
        mListView.setAdapter(mListAdapter);
        mListView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    /*
                     * Note that the ListView will request scroll when the first or last item is selected.
                     * Providing the focus range of ListView can consume the UP/DOWN key event for user.
                     */
                    if (mListView.getSelectedItemPosition() == 0) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            mListView.setSelection(mListView.getCount() - 1);
                        }
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (mListView.getSelectedItemPosition() == mListView.getCount() - 1) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            mListView.setSelection(0);
                        }
                        return true;
                    }
                    break;
                default:
                    break;
                }
                return false;
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                LogHelper.debug("HiTvApp_Service_", TAG, "menu item click position " + position);
                // Rows are 0-based while the card's answer is 1-based, so the third row (position
                // 2) answers 3. queryMenuAndRefresh keeps empty rows so this mapping holds.
                mCiPlus.answerCIPlusMenu(position + 1);
            }
        });
    }

    /**
     * mSubtitle is reassigned to the enquiry layout's view, since the earlier layout's views are
     * gone after setContentView.
     */
    private void initEnqView() {
        mSubtitle = findViewById(R.id.ci_info_subtitle);
        mPwdEdit = findViewById(R.id.ci_enq_password);
        mPwdEdit.setTextWatcher(mTextWatcher);
    }

    /**
     * Reads the title, expected length and hide flag from the card, then resets the input to an
     * empty, enabled field with those settings. A length of zero or less is only logged, and the
     * field is still enabled and focused.
     */
    private void updateEnqView() {
        String title = mCiPlus.getCIPlusEnqTitle();
        int numberLen = mCiPlus.getCIPlusEnqLength();
        boolean isHide = mCiPlus.isCIPlusEnqHide();
        mSubtitle.setText(title == null ? "" : title);

        LogHelper.debug("HiTvApp_Service_", TAG, "number length " + numberLen + " hide " + isHide);
        mPwdEdit.setText("");
        mPwdEdit.setEnqHide(isHide);
        mPwdEdit.setInputLength(numberLen);
        mPwdEdit.setEnabled(true);
        if (numberLen <= 0) {
            LogHelper.debug("HiTvApp_Service_", TAG, "illegal number length! ");
        }
        mPwdEdit.requestFocus();
    }

    /**
     * Asks the card in the given slot to open its menu. The return code is only logged.
     */
    private void requestMenu(int slotId) {
        int ret = mCiPlus.enterCIPlusMenu(slotId);
        LogHelper.debug("HiTvApp_Service_", TAG,
                String.format(Locale.ROOT, "request menu from card slot=%1d ret=%d", slotId, ret));
    }

    /**
     * Rebuilds the rows from the active slot list held by CiPlusDataManager; a null or empty list
     * leaves the list cleared. Each row is the slot's menu string plus its slot number, e.g. slot
     * 1 named "Module" gives "Module (CAM1)".
     */
    private void updateCardList() {
        mCardListAdapter.clear();

        mActiveCardSlots = CiPlusDataManager.getInstance().getActiveCiCard();
        if (mActiveCardSlots != null && mActiveCardSlots.size() > 0) {
            ArrayList<String> menus = new ArrayList<>(mActiveCardSlots.size());
            for (int i = 0; i < mActiveCardSlots.size(); i++) {
                int index = mActiveCardSlots.get(i);
                String name = mCiPlus.getCIPlusMenuStr(index);
                menus.add(name + " (CAM" + index + ")");
            }
            mCardListAdapter.addAll(menus);
            mCardListView.setSelection(0);
            LogHelper.debug("HiTvApp_Service_", TAG, "AI menu list" + menus.toString());
        }
    }

    /**
     * Pulls the title, subtitle, bottom text and items from the card. The card title shows in
     * mSubtitle and the card subtitle in mDescription, each hidden when empty. When the item count
     * is zero or negative, the adapter keeps its previous rows.
     */
    private void queryMenuAndRefresh() {
        String title = mCiPlus.getCIPlusTitle();
        String subtitle = mCiPlus.getCIPlusSubTitle();
        String bottom = mCiPlus.getCIPlusBottomText();
        int itemNum = mCiPlus.getCIPlusNumItem();
        if (itemNum > 0) {
            ArrayList<String> list = new ArrayList<>(itemNum);
            for (int i = 0; i < itemNum; i++) {
                String item = mCiPlus.getCIPlusItemText(i);
                // An empty text keeps its row, so that row i still answers item i + 1.
                list.add(TextUtils.isEmpty(item) ? "" : item);
            }
            if (list.size() > 0 && mListAdapter != null) {
                mListAdapter.clear();
                mListAdapter.addAll(list);
                // Focusing the list and selecting row 0 lets the DPAD and CENTER keys act on the
                // new menu at once.
                mListView.requestFocus();
                mListView.setSelection(0);
            }
            LogHelper
                    .debug("HiTvApp_Service_", TAG,
                            String.format(Locale.ROOT, "title=%s description=%s bottom=%s list=%s", title, subtitle,
                                    bottom, list.toString()));
        }

        if (TextUtils.isEmpty(title)) {
            mSubtitle.setVisibility(View.GONE);
        } else {
            mSubtitle.setVisibility(View.VISIBLE);
            mSubtitle.setText(title);
        }

        if (TextUtils.isEmpty(subtitle)) {
            mDescription.setVisibility(View.GONE);
        } else {
            mDescription.setVisibility(View.VISIBLE);
            mDescription.setText(subtitle);
        }

        mBottomText.setText(bottom);
    }

    /**
     * Ignored during the countdown, so a card menu cannot replace the power-down screen. The
     * layout is loaded and shown only when coming from another mode; repeat calls only refresh the
     * items.
     */
    public void updateMenuDialog() {
        if (mCurrentMode == MODE_COUNT_DOWN) {
            return;
        }
        if (mCurrentMode != MODE_MENU_LIST) {
            setContentView(R.layout.ci_infomation_view);
            initCardMenuView();
            show();
            mCurrentMode = MODE_MENU_LIST;
        }
        queryMenuAndRefresh();
    }

    /**
     * Opens only from MODE_DEFAULT, so any other screen in use keeps priority. updateCardList runs
     * before show so the rows are filled when the list first appears.
     */
    public void showCiCardDialog() {
        if (mCurrentMode == MODE_DEFAULT) {
            setContentView(R.layout.ci_card_list_view);
            initCardListView();
            updateCardList();
            show();
            mCurrentMode = MODE_CARD_LIST;
        }
    }

    /**
     * A repeat enquiry while already on the enquiry screen only refreshes the fields and keeps the
     * current layout.
     */
    public void showEnqDialog() {
        if (mCurrentMode != MODE_MENU_ENQ) {
            setContentView(R.layout.ci_enq_view);
            initEnqView();
            updateEnqView();
            show();
        } else {
            updateEnqView();
        }
        mCurrentMode = MODE_MENU_ENQ;
    }

    /**
     * Stops a running countdown's messages first, so its finish step cannot dismiss the upgrade
     * notice, then adds the two intercept bits. While the card reports upgrading, onKeyUp consumes
     * every key.
     */
    public void showUpgradingDialog() {
        if (mCurrentMode == MODE_COUNT_DOWN && mCountDownHandler != null) {
            mCountDownHandler.removeCallbacksAndMessages(null);
        }
        setContentView(R.layout.ci_upgrade_notice_view);
        show();
        getWindow().addPrivateFlags(HI_PRIVATE_FLAG_INTERCEPT_FUNC_KEY | HI_PRIVATE_FLAG_INTERCEPT_HOME_KEY);

        mCurrentMode = MODE_UPGRADING;
    }

    /**
     * Dismisses only if the upgrade notice is the current screen and visible, but sets the mode to
     * MODE_DEFAULT in every case.
     */
    public void releaseUpgradingDialog() {
        if (mCurrentMode == MODE_UPGRADING) {
            if (isShowing()) {
                dismiss();
            }
        }

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.privateFlags &= ~(HI_PRIVATE_FLAG_INTERCEPT_FUNC_KEY | HI_PRIVATE_FLAG_INTERCEPT_HOME_KEY);
        window.addPrivateFlags(params.privateFlags);

        mCurrentMode = MODE_DEFAULT;
    }

    /**
     * Returns true only when a new countdown starts; a second POWER press during the countdown
     * returns false and leaves it running. The card is told about the power-down before the layout
     * is built.
     */
    public boolean showCountDownDialog(final ICountDownCallback callback) {
        if (mCurrentMode != MODE_COUNT_DOWN) {
            mCiPlus.noticeCIPlusPowerDown();
            setContentView(R.layout.count_time_down_view);
            initCountDownView(callback);
            show();
            getWindow().addPrivateFlags(HI_PRIVATE_FLAG_INTERCEPT_FUNC_KEY | HI_PRIVATE_FLAG_INTERCEPT_HOME_KEY);

            mCurrentMode = MODE_COUNT_DOWN;
            return true;
        }
        return false;
    }

    /**
     * 35 ticks of one second each, so onCountDownFinish runs about 35 seconds after start unless
     * dismiss cancels the messages first.
     */
    private void initCountDownView(ICountDownCallback callback) {
        TextView title = findViewById(R.id.tv_title);
        TextView countDown = findViewById(R.id.tv_values);
        ProgressWheel progress = findViewById(R.id.roundProgressBar);
        mCountDownHandler = new CountDownHandler(getContext(), title, countDown, progress, callback);
        mCountDownHandler.setCount(35);
        mCountDownHandler.start();
    }

    /**
     * Not shown over an upgrade, and it replaces any countdown by cancelling its messages. If no
     * button is pressed within 5000 ms, the yes action runs by default; a click removes that
     * pending default first.
     */
    public void showRefreshOpDialog() {
        if (mCurrentMode == MODE_UPGRADING) {
            return;
        }
        if (mCurrentMode == MODE_COUNT_DOWN && mCountDownHandler != null) {
            mCountDownHandler.removeCallbacksAndMessages(null);
        }

        setContentView(R.layout.ci_op_refresh_view);
        Button button_no = findViewById(R.id.ci_op_refresh_no);
        Button button_yes = findViewById(R.id.ci_op_refresh_yes);
        final Runnable defaultChooseRunnable = () -> {
            // POWER, another screen or a dismissal in the meantime has taken the prompt away.
            if (!button_yes.isAttachedToWindow()) {
                return;
            }
            mCiPlus.startCIPlusSearch();
            CIPlusDialog.this.dismiss();
        };
        View.OnClickListener clickListener = v -> {
            button_yes.removeCallbacks(defaultChooseRunnable); // Cancel the delayed default choice
            switch (v.getId()) {
                case R.id.ci_op_refresh_no:
                    CIPlusDialog.this.dismiss();
                    break;
                case R.id.ci_op_refresh_yes:
                    mCiPlus.startCIPlusSearch();
                    CIPlusDialog.this.dismiss();
                    break;
                default:
                    break;
            }
        };
        button_no.setOnClickListener(clickListener);
        button_yes.setOnClickListener(clickListener);
        // Posting on the yes button ties the default to that view, and removeCallbacks in the
        // click listener cancels it through the same runnable.
        button_yes.postDelayed(defaultChooseRunnable, 5000);
        show();

        mCurrentMode = MODE_OP_REFRESH;
    }

    /**
     * Called by the countdown after it has dismissed the dialog, so the callback runs with the
     * mode already back at MODE_DEFAULT.
     */
    public interface ICountDownCallback {
        void onCountDownFinish();
    }

    /**
     * Runs the countdown on the thread that created it. ACTION_COUNT_DOWN fires once a second, and
     * each tick starts a burst of ACTION_UPDATE_PROGRESS messages that fill the progress wheel in
     * 10 ms steps.
     */
    private class CountDownHandler extends Handler {
        private static final int ACTION_COUNT_DOWN = 1;
        private static final int ACTION_UPDATE_PROGRESS = 2;
        private int mCount = 0;
        private int mProgressValue;
        private Context mContext;
        private TextView mCountDownText;
        private TextView mCountDownValue;
        private ProgressWheel mProgress;

        private ICountDownCallback mCallback;

        public CountDownHandler(Context context, TextView text, TextView value, ProgressWheel progress,
                ICountDownCallback callback) {
            mCountDownText = text;
            mCountDownValue = value;
            mProgress = progress;
            // The wheel range of 10 matches the ACTION_UPDATE_PROGRESS steps of one tick.
            mProgress.setMax(10);
            mProgress.setProgress(0);
            mContext = context;
            mCallback = callback;
        }

        public void setCount(int cnt) {
            mCount = cnt;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_COUNT_DOWN:
                    // Shows the count and then decrements it. With a count of 35 the screen reads
                    // 35 down to 1, and the tick that finds 0 ends the countdown.
                    if (mCount > 0) {
                        mCountDownValue.setText(mCount + " " + mContext.getString(R.string.setting_power_off_count_tip));
                        mCountDownText.setText("" + mCount);
                        sendEmptyMessage(ACTION_UPDATE_PROGRESS);
                        // The reset takes effect before the update just queued is handled, since
                        // this handler processes messages one at a time on its looper. Each
                        // second's fill therefore starts from zero.
                        mProgressValue = 0;
                        sendEmptyMessageDelayed(ACTION_COUNT_DOWN, 1000);
                        mCount--;
                    } else {
                        // Stops the wheel, then closes the dialog before calling back; dismiss
                        // also clears any remaining messages of this handler.
                        removeMessages(ACTION_UPDATE_PROGRESS);

                        Window window = getWindow();
                        WindowManager.LayoutParams params = window.getAttributes();
                        params.privateFlags &= ~(HI_PRIVATE_FLAG_INTERCEPT_FUNC_KEY | HI_PRIVATE_FLAG_INTERCEPT_HOME_KEY);
                        window.addPrivateFlags(params.privateFlags);

                        dismiss();
                        if (mCallback != null) {
                            mCallback.onCountDownFinish();
                        }
                    }
                    break;
                case ACTION_UPDATE_PROGRESS:
                    // From 0 the wheel advances one step every 10 ms until the value passes 10,
                    // then stops scheduling.
                    if (mProgressValue <= 10) {
                        mProgressValue++;
                        mProgress.setProgress(mProgressValue);
                        sendEmptyMessageDelayed(ACTION_UPDATE_PROGRESS, 10);
                    } else {
                        removeMessages(ACTION_UPDATE_PROGRESS);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Sends the first tick immediately. setCount must be called first, or a count of 0 ends
         * the countdown on the first tick.
         */
        void start() {
            sendEmptyMessage(ACTION_COUNT_DOWN);
        }
    }
}
