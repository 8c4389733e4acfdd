package com.selnelor.dtv.play;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the DTV middleware's CI+ module (a device): the cards in their slots, the MMI menu
 * and enquiry the card sends, and what the code answers, kept in fields.
 */
public class CIPlus {
    /** Per slot: 1 when a card is in it and active. */
    public List<Integer> cardStatus = new ArrayList<>();
    public final Map<Integer, String> cardNames = new HashMap<>();
    public int initResult;
    public boolean upgrading;
    public int standbyMode = -1;
    public boolean powerDownNoticed;
    public int searchCount;

    public String title;
    public String subTitle;
    public String bottomText;
    public final List<String> items = new ArrayList<>();
    /** Depth of the card's menu: 0 closed, 1 its main menu. */
    public int menuLevel;
    public int enteredSlot = -1;
    public int answer = -1;

    public String enqTitle;
    public int enqLength;
    public boolean enqHide;
    public String enqResponse;

    public int initCIPlus() {
        return initResult;
    }

    public List<Integer> getCIPlusCardStatus() {
        return cardStatus;
    }

    public String getCIPlusMenuStr(int slot) {
        return cardNames.get(slot);
    }

    public void setCIPlusStandbyMode(int mode) {
        standbyMode = mode;
    }

    public boolean isCIPlusUpgrading() {
        return upgrading;
    }

    public void noticeCIPlusPowerDown() {
        powerDownNoticed = true;
    }

    public void startCIPlusSearch() {
        searchCount++;
    }

    /** Opens the menu of the card in the slot; -1 when the slot holds no active card. */
    public int enterCIPlusMenu(int slot) {
        if (slot < 0 || slot >= cardStatus.size() || cardStatus.get(slot) != 1) {
            return -1;
        }
        enteredSlot = slot;
        menuLevel = 1;
        return 0;
    }

    public void answerCIPlusMenu(int answer) {
        this.answer = answer;
        menuLevel++;
    }

    public void backCIPlusMenu() {
        if (menuLevel > 0) {
            menuLevel--;
        }
    }

    public void closeCIPlusMenu() {
        menuLevel = 0;
    }

    public String getCIPlusTitle() {
        return title;
    }

    public String getCIPlusSubTitle() {
        return subTitle;
    }

    public String getCIPlusBottomText() {
        return bottomText;
    }

    public int getCIPlusNumItem() {
        return items.size();
    }

    public String getCIPlusItemText(int index) {
        return items.get(index);
    }

    public String getCIPlusEnqTitle() {
        return enqTitle;
    }

    public int getCIPlusEnqLength() {
        return enqLength;
    }

    public boolean isCIPlusEnqHide() {
        return enqHide;
    }

    public int responseCIPlusEnq(String text) {
        enqResponse = text;
        return 0;
    }
}
