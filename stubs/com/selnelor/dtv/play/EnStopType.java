package com.selnelor.dtv.play;

/**
 * Stand-in for the DTV middleware's player stop types.
 */
public enum EnStopType {
    BLACKSCREEN
}
