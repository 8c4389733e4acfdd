/*
 * Keeps a process-wide record of which CI card slots hold an active card, along with the number of
 * slots the hardware supports. Slots are added or removed one at a time, or replaced all at once
 * by refreshCiCardStatus, which reads per-slot status from a CIPlus object. Readers get either a
 * sorted copy of the slots or their count.
 */
package com.selnelor.tv.service.ci;

import com.selnelor.android.tv.util.LogHelper;
import com.selnelor.dtv.play.CIPlus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class CiPlusDataManager {
    public static final String TAG = CiPlusDataManager.class.getSimpleName();

    /**
     * Volatile so that the double-checked lock in getInstance gives other threads a fully built
     * instance.
     */
    private static volatile CiPlusDataManager sInstance = null;
    /**
     * Holds slot indexes; because it is a set, adding a slot that is already present leaves it
     * unchanged.
     */
    private HashSet<Integer> mActiveCardSlots = new HashSet<Integer>();
    private int mMaxCiCardSlot = 0;

    public static CiPlusDataManager getInstance() {
        if (sInstance == null) {
            synchronized (CiPlusDataManager.class) {
                if (sInstance == null) {
                    sInstance = new CiPlusDataManager();
                }
            }
        }
        return sInstance;
    }

    public int getMaxCiCardSlot() {
        return mMaxCiCardSlot;
    }

    public void setMaxCiCardSlot(int supportSlotNumber) {
        mMaxCiCardSlot = supportSlotNumber;
        LogHelper.debug("HiTvApp_Service_", TAG, "set max support slot number " + supportSlotNumber);
    }

    public void addCiCardSlot(int slot,int setActiveFlag){
        mActiveCardSlots.add(slot);
        LogHelper.debug("HiTvApp_Service_", TAG, "add ci card, list " + Arrays.toString(mActiveCardSlots.toArray()));
    }

    public void deleteCiCardSlot(int slot) {
        // The int is boxed for Set.remove, and removing a slot that is not present changes
        // nothing.
        mActiveCardSlots.remove(slot);
        LogHelper.debug("HiTvApp_Service_", TAG, "delete ci card, list " + Arrays.toString(mActiveCardSlots.toArray()));
    }

    public List<Integer> getActiveCiCard() {
        // Copying and then sorting in ascending order keeps callers away from the internal set and
        // removes hash order; slots {3,0,1} come back as [0,1,3].
        List<Integer> list = new ArrayList<Integer>(mActiveCardSlots);
        Collections.sort(list);
        return list;
    }

    public int getCiCardSize() {
        return mActiveCardSlots.size();
    }

    public void refreshCiCardStatus(CIPlus ciplus) {
        List<Integer> slotStatusList = ciplus.getCIPlusCardStatus();
        HashSet<Integer> activeSet = new HashSet<Integer>();
        if (null != slotStatusList) {
            // The list index is the slot number and a status of 1 marks that slot active, so
            // [0,1,1] gives {1,2}; a null list leaves no slot active.
            for (int i = 0; i < slotStatusList.size(); ++i) {
                if (slotStatusList.get(i) == 1) {
                    activeSet.add(Integer.valueOf(i));
                }
            }
        }
        mActiveCardSlots.clear();
        // The old set is replaced outright, so slots added through addCiCardSlot but not reported
        // active here are dropped.
        mActiveCardSlots = activeSet;
    }

}
