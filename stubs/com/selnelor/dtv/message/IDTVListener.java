package com.selnelor.dtv.message;

/**
 * Stand-in for the DTV middleware's event listener interface.
 */
public interface IDTVListener {
    void notifyMessage(int messageID, int param1, int param2, Object object);
}
