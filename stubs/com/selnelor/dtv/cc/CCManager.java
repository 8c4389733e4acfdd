package com.selnelor.dtv.cc;

/**
 * Stand-in for the DTV middleware's closed-caption manager: whether captions are shown.
 */
public class CCManager {
    public boolean shown;

    public void showCC(boolean show) {
        shown = show;
    }
}
