package com.selnelor.android.tv;

import android.os.Binder;
import android.os.RemoteException;

/**
 * Stand-in for the TV vendor framework's ITvTime binder interface: the DTV clock as text.
 */
public interface ITvTime {
    String getUpdateTime() throws RemoteException;

    abstract class Stub extends Binder implements ITvTime {
    }
}
