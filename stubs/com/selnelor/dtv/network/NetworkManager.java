package com.selnelor.dtv.network;

import com.selnelor.dtv.network.si.TimeManager;

/**
 * Stand-in for the DTV middleware's network manager: hands out its time manager.
 */
public class NetworkManager {
    private final TimeManager mTimeManager = new TimeManager();

    public TimeManager getTimeManager() {
        return mTimeManager;
    }
}
