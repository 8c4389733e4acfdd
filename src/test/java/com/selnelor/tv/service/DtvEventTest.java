/*
 * Robolectric tests of how SettingService reacts to DTV messages: CI card insert and remove, the
 * CI card list, the menu, enquiry and upgrade dialogs, power-down with and without a card, booking
 * reminders and emergency warnings. The helpers start the service, inject a message through the
 * DTV fake's notifyMessage and then idle, so every assertion sees the handling already done. The
 * standby mode is lightsleep in every test, which is why standby appears as sleep flags
 * 0x2000_0000.
 */
package com.selnelor.tv.service;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selnelor.android.tv.TvSourceManager;
import com.selnelor.android.tvapi.HitvManager;
import com.selnelor.dtv.DTV;
import com.selnelor.dtv.book.BookTask;
import com.selnelor.dtv.play.CIPlus;
import com.selnelor.tv.service.ci.CiPlusDataManager;
import com.selnelor.tv.service.widget.CIPlusDialog;
import com.selnelor.tv.service.widget.CiEnqInputView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DtvEventTest {
    /**
     * SettingService's onStartCommand treats this action as power-down. It arrives either as the
     * starting intent or later through powerDown.
     */
    private static final String POWER_DOWN = "com.selnelor.tv.service.power.down";

    private Application app;
    private DTV dtv;
    private CIPlus ciPlus;
    private Stage.Power power;

    @Before
    public void setUp() throws Exception {
        Stage.reset();
        app = RuntimeEnvironment.getApplication();
        dtv = Stage.dtv();
        ciPlus = dtv.getCIPlus();
        power = Stage.power();
        Settings.System.putString(app.getContentResolver(), "setting_standby_mode", "lightsleep");
    }

    /**
     * Builds the service, creates it and delivers one start command with start id 1. A null intent
     * starts the service with no command action.
     */
    private SettingService start(Intent intent) {
        SettingService service = Robolectric.buildService(SettingService.class, intent).create()
                .startCommand(0, 1).get();
        Stage.idle();
        return service;
    }

    private static void powerDown(SettingService service) {
        // Calls onStartCommand on the running instance rather than building a new one, so state
        // from earlier steps, such as an inserted card, carries over.
        service.onStartCommand(new Intent(POWER_DOWN), 0, 2);
        Stage.idle();
    }

    private void event(int id, int param1, int param2, Object object) {
        dtv.notifyMessage(id, param1, param2, object);
        Stage.idle();
    }

    /**
     * Pads cardStatus with zeros until the slot index exists, then marks the slot with status 1,
     * names it and sends the card message with the slot as the first parameter, so the data
     * manager and the dialogs see the same state. For example, cardIn(1) on an empty list gives
     * [0, 1], and a later cardIn(3) pads and marks it to [0, 1, 0, 1].
     */
    private void cardIn(int slot, String name) {
        while (ciPlus.cardStatus.size() <= slot) {
            ciPlus.cardStatus.add(0);
        }
        ciPlus.cardStatus.set(slot, 1);
        ciPlus.cardNames.put(slot, name);
        event(12451850, slot, 1, null);
    }

    /**
     * The cast assumes the last dialog shown was a CI dialog; any other dialog type throws
     * ClassCastException here.
     */
    private static CIPlusDialog ciDialog() {
        return (CIPlusDialog) ShadowDialog.getLatestDialog();
    }

    private static void keyUp(Dialog dialog, int keyCode) {
        dialog.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        Stage.idle();
    }

    /**
     * Filters every broadcast sent since the test began, so a count includes broadcasts from
     * earlier steps of the same test.
     */
    private List<Intent> broadcasts(String action) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void cardEventsToastAndKeepTheSlots() {
        start(null);
        // The second parameter of the insert event sets the slot count to 2.
        event(12451845, 0, 2, null);
        assertEquals(app.getString(R.string.ci_card_inserted), ShadowToast.getTextOfLatestToast());
        assertEquals(2, CiPlusDataManager.getInstance().getMaxCiCardSlot());
        event(12451850, 1, 1, null);
        event(12451850, 0, 1, null);
        // The list reads [0, 1] even though slot 1 was reported first.
        assertEquals(Arrays.asList(0, 1), CiPlusDataManager.getInstance().getActiveCiCard());

        // Removal toasts and drops only the removed slot.
        event(12451846, 1, 0, null);
        assertEquals(app.getString(R.string.ci_card_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList(0), CiPlusDataManager.getInstance().getActiveCiCard());
    }

    @Test
    public void cardListShowsActiveSlotsAndOpensTheClickedCardsMenu() {
        start(null);
        cardIn(1, "Canal");
        Stage.send(new Intent("com.selnelor.tv.setting.ci.list"));
        CIPlusDialog dialog = ciDialog();
        ListView list = dialog.findViewById(R.id.ci_card_list);
        // Each entry is the card name followed by its slot index in the form (CAMn). The same
        // adapter shows a card added later as a new entry.
        assertEquals("Canal (CAM1)", list.getAdapter().getItem(0));

        cardIn(3, "Other");
        assertEquals("Other (CAM3)", list.getAdapter().getItem(1));
        // Position 1 holds slot 3, and clicking it enters slot 3. Positions therefore map to slot
        // indices, not to position numbers.
        list.performItemClick(null, 1, 1);
        assertEquals(3, ciPlus.enteredSlot);

        dialog.findViewById(R.id.ci_card_list_exit).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void menuShowsTheCardsMenuAndAnswersClicks() {
        start(null);
        cardIn(0, "Card");
        // The menu is entered and its texts are seeded before the menu message, so the dialog
        // shows what CIPlus holds when the message arrives.
        ciPlus.enterCIPlusMenu(0);
        ciPlus.title = "Main menu";
        ciPlus.subTitle = "Pick one";
        ciPlus.bottomText = "Press OK";
        // The empty string still counts as an item, so three entries are shown.
        ciPlus.items.addAll(Arrays.asList("Info", "", "Settings"));
        event(12451847, 0, 0, null);
        CIPlusDialog dialog = ciDialog();
        ListView items = dialog.findViewById(R.id.ci_info_list);
        assertEquals(3, items.getAdapter().getCount());
        assertEquals("Settings", items.getAdapter().getItem(2));
        // The mapping is shifted: the CIPlus title fills the subtitle view, and subTitle fills the
        // description view.
        assertEquals("Main menu", Stage.text(dialog, R.id.ci_info_subtitle));
        assertEquals("Pick one", Stage.text(dialog, R.id.ci_info_desc));
        assertEquals("Press OK", Stage.text(dialog, R.id.ci_info_bottom_text));

        // Clicking position 2 answers 3, one more than the position. Back lowers the menu level by
        // one, menu drops it to 0, and the close message dismisses the dialog.
        items.performItemClick(null, 2, 2);
        assertEquals(3, ciPlus.answer);
        assertEquals(2, ciPlus.menuLevel);
        keyUp(dialog, KeyEvent.KEYCODE_BACK);
        assertEquals(1, ciPlus.menuLevel);
        keyUp(dialog, KeyEvent.KEYCODE_MENU);
        assertEquals(0, ciPlus.menuLevel);
        event(12451849, 0, 0, null);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void enquirySendsThePinAtFullLength() {
        start(null);
        ciPlus.enqTitle = "Enter PIN";
        ciPlus.enqLength = 4;
        ciPlus.enqHide = true;
        event(12451848, 0, 0, null);
        CIPlusDialog dialog = ciDialog();
        assertEquals("Enter PIN", Stage.text(dialog, R.id.ci_info_subtitle));
        CiEnqInputView pin = dialog.findViewById(R.id.ci_enq_password);
        // With enqLength 4 nothing is sent after three digits. The fourth digit sends the whole
        // string and disables the field.
        pin.append("123");
        assertNull(ciPlus.enqResponse);
        pin.append("4");
        assertEquals("1234", ciPlus.enqResponse);
        assertFalse(pin.isEnabled());
    }

    @Test
    public void enquiryBackDeletesTheLastDigit() {
        start(null);
        ciPlus.enqLength = 4;
        event(12451848, 0, 0, null);
        CiEnqInputView pin = ciDialog().findViewById(R.id.ci_enq_password);
        // Key-down events type digits as a remote would. A back key-up deletes one character and
        // returns true, leaving 8, and three more digits complete 8509. On an empty field, back
        // returns false, so the key is not consumed.
        type(pin, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_5);
        assertTrue(pin.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertEquals("8", pin.getText().toString());
        type(pin, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_9);
        assertEquals("8509", ciPlus.enqResponse);
        pin.setText("");
        assertFalse(pin.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
    }

    private static void type(CiEnqInputView pin, int... keys) {
        for (int key : keys) {
            pin.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
    }

    @Test
    public void upgradeNoticeBlocksKeysUntilReleased() {
        start(null);
        // While upgrading is true, the notice replaces the dialog content and back is consumed on
        // key-down and key-up without changing the menu level. The upgrade-end message, sent with
        // upgrading false, closes the dialog.
        ciPlus.upgrading = true;
        ciPlus.menuLevel = 1;
        event(12451852, 0, 0, null);
        CIPlusDialog dialog = ciDialog();
        // The notice is the first child of the content frame, a TextView with no id of its own.
        TextView notice = (TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app.getString(R.string.ci_upgrade_notice), notice.getText().toString());
        assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        keyUp(dialog, KeyEvent.KEYCODE_BACK);
        assertEquals(1, ciPlus.menuLevel);

        ciPlus.upgrading = false;
        event(12451853, 0, 0, null);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void powerDownWithACardCountsDownThirtyFiveSecondsThenGoesToStandby() {
        HitvManager.getInstance().getSystemSetting().powerOnPanelEnable = true;
        SettingService service = start(null);
        cardIn(0, "Card");
        // With a card in, power-down notifies the CI fake and shows a 35-second count-down. At 34
        // s nothing has slept; by 36 s the dialog is gone and standby has run.
        powerDown(service);
        CIPlusDialog dialog = ciDialog();
        assertTrue(ciPlus.powerDownNoticed);
        assertEquals("35", Stage.text(dialog, R.id.tv_title));
        Stage.idleFor(34_000);
        assertNull(power.sleepFlags);
        Stage.idleFor(2_000);
        assertFalse(dialog.isShowing());
        assertEquals(Integer.valueOf(0x2000_0000), power.sleepFlags);
    }

    @Test
    public void powerDownWithoutACardScansInStandbyOrGoesToStandbyAtOnce() {
        // With standby auto-scan on and the player holding the source, power-down broadcasts the
        // standby-scan intent and does not sleep. Once another holder owns the source, the next
        // power-down sleeps at once.
        HitvManager.getInstance().getAtvChannel().standbyAutoScanEnable = true;
        TvSourceManager.getInstance().sourceHolder = "HiTvPlayer";
        SettingService service = start(new Intent(POWER_DOWN));
        assertEquals(1, broadcasts("com.selnelor.tv.STANDBY_SCAN").size());
        assertNull(power.sleepFlags);

        TvSourceManager.getInstance().sourceHolder = "other";
        powerDown(service);
        assertEquals(Integer.valueOf(0x2000_0000), power.sleepFlags);
    }

    @Test
    public void powerInACiDialogAndThePowerEventTakeThePowerStep() {
        start(null);
        cardIn(0, "Card");
        Stage.send(new Intent("com.selnelor.tv.setting.ci.list"));
        // A power key-up in a CI dialog starts the same 35-second power-down, so standby has run
        // 36 s later. The power event instead reaches standby with no wait.
        keyUp(ciDialog(), KeyEvent.KEYCODE_POWER);
        Stage.idleFor(36_000);
        assertEquals(Integer.valueOf(0x2000_0000), power.sleepFlags);

        power.sleepFlags = null;
        event(12451851, 0, 0, null);
        assertEquals(Integer.valueOf(0x2000_0000), power.sleepFlags);
    }

    @Test
    public void menuUpdateNeverReplacesTheCountDownAndTheCardListOpensOnlyFromDefault() {
        HitvManager.getInstance().getSystemSetting().powerOnPanelEnable = true;
        SettingService service = start(null);
        cardIn(0, "Card");
        ciPlus.items.add("Info");
        event(12451847, 0, 0, null);
        Stage.send(new Intent("com.selnelor.tv.setting.ci.list"));
        CIPlusDialog dialog = ciDialog();
        // A card menu is already on screen, so the list intent does not replace it and the card
        // list view is absent.
        assertNull(dialog.findViewById(R.id.ci_card_list));

        powerDown(service);
        // After power-down, a menu update leaves the count-down in place rather than showing the
        // menu.
        event(12451847, 0, 0, null);
        assertNull(dialog.findViewById(R.id.ci_info_list));
        assertEquals("35", Stage.text(dialog, R.id.tv_title));
    }

    @Test
    public void bookReminderTellsTheTvUi() {
        Calendar start = Calendar.getInstance();
        // A booking with id 7 exists. A reminder for id 8 broadcasts nothing. Id 7 sends one
        // broadcast, addressed to the TV UI package, carrying the task's id, duration and type
        // ordinal and the message's second parameter as the channel.
        dtv.getBookManager().getAllTasks().add(new BookTask(7, start, 1800, BookTask.Type.RECORD));
        start(null);
        event(12189698, 8, 21, null);
        assertTrue(broadcasts("com.selnelor.book.alarm.arriving").isEmpty());

        event(12189698, 7, 21, null);
        Intent alarm = broadcasts("com.selnelor.book.alarm.arriving").get(0);
        assertEquals("com.selnelor.tvui", alarm.getPackage());
        Bundle extras = alarm.getExtras();
        assertEquals(7, extras.getInt("Id"));
        assertEquals(21, extras.getInt("ChannelId"));
        assertEquals(1800, extras.getInt("Duration"));
        assertEquals(BookTask.Type.RECORD.ordinal(), extras.getInt("Type"));
    }

    @Test
    public void ewsPlaysOnSources18And21AndIndonesiaOpensTheAlarm() {
        start(null);
        // On source 21, a warning with first parameter 1 broadcasts a play carrying the second
        // parameter as the channel. From source 3, neither message type broadcasts anything.
        TvSourceManager.getInstance().curSourceId = 21;
        event(12451842, 1, 40, null);
        assertEquals(40, broadcasts("com.selnelor.ews.alarm.play").get(0).getIntExtra("EwsChannelID", -1));

        TvSourceManager.getInstance().curSourceId = 3;
        event(12451842, 1, 41, null);
        event(12451843, 1, 41, null);
        assertEquals(1, broadcasts("com.selnelor.ews.alarm.play").size());

        TvSourceManager.getInstance().curSourceId = 18;
        // The parcel holds three ints and then six strings, and the writes must stay in the order
        // the service reads them. The third int becomes Location, the third string Position and
        // the sixth string Message. setDataPosition(0) rewinds the parcel so reading starts at the
        // first int.
        Parcel bean = Parcel.obtain();
        bean.writeInt(1);
        bean.writeInt(2);
        bean.writeInt(3);
        for (String field : new String[] {"loc", "code", "pos", "date", "char", "Flood warning"}) {
            bean.writeString(field);
        }
        bean.setDataPosition(0);
        event(12451842, 4, 42, bean);
        Intent alarm = shadowOf(app).getNextStartedActivity();
        assertEquals("com.selnelor.action.EWS_ALARM", alarm.getAction());
        assertEquals(3, alarm.getIntExtra("Location", -1));
        assertEquals("pos", alarm.getStringExtra("Position"));
        assertEquals("Flood warning", alarm.getStringExtra("Message"));
        // With first parameter 4 on source 18, the alarm activity opens and no further play
        // broadcast is sent.
        assertEquals(1, broadcasts("com.selnelor.ews.alarm.play").size());
    }

    @Test
    public void refreshCiCardStatusKeepsTheSlotsWhoseStatusIsOne() {
        // Statuses [0, 1, 1, 2] keep the indices whose status is 1, giving [1, 2]. A null status
        // list empties the active set instead of failing.
        ciPlus.cardStatus = Arrays.asList(0, 1, 1, 2);
        CiPlusDataManager.getInstance().refreshCiCardStatus(ciPlus);
        assertEquals(Arrays.asList(1, 2), CiPlusDataManager.getInstance().getActiveCiCard());
        ciPlus.cardStatus = null;
        CiPlusDataManager.getInstance().refreshCiCardStatus(ciPlus);
        assertEquals(0, CiPlusDataManager.getInstance().getCiCardSize());
    }
}
