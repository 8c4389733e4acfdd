package com.selnelor.dtv.play;

/**
 * Stand-in for a DTV middleware player: keeps how it was stopped and which resource it released.
 */
public class Player {
    public EnStopType stopType;
    public int releasedResource = -1;

    public int stop(EnStopType type) {
        stopType = type;
        return 0;
    }

    public int releaseResource(int type) {
        releasedResource = type;
        return 0;
    }
}
