/*
 * Reaches the platform storage service through the "mount" binder and reports mounted volumes: how
 * many have an internal path, and a list of their paths. The service proxy is looked up lazily and
 * cached in a static field that both queries share. When the binder is absent or the remote call
 * fails, each query returns an empty result, 0 or an empty list, instead of throwing.
 */
package com.selnelor.tv.service.util;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.storage.IStorageManager;
import android.os.storage.VolumeInfo;
import android.text.TextUtils;

import com.selnelor.android.tv.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class MyStorageManager {

    private static final String TAG = "MyStorageManager";

    /**
     * Cached proxy; it stays null and the lookup is retried on the next call for as long as the
     * "mount" service is not registered.
     */
    private static IStorageManager storageManager;

    public static IStorageManager getStorageManager() {
        if (storageManager == null) {
            IBinder binder = ServiceManager.getService("mount");
            if (binder != null) {
                storageManager = IStorageManager.Stub.asInterface(binder);
            }
        }
        return storageManager;
    }

    public static int getStorageNum() {

        IStorageManager mStorageManager = getStorageManager();

        if (mStorageManager == null) {
            return 0;
        }

        VolumeInfo[] volumes = null;

        List<VolumeInfo> volumeList = new ArrayList<VolumeInfo>();

        try {
            // If this call throws RemoteException, volumeList stays empty and the method returns
            // 0.
            volumes = mStorageManager.getVolumes(0);

            for (int i = 0; i < volumes.length; i++) {
                // A volume counts only when it is mounted and its internal path is non-null; a
                // non-null empty path still counts here, while getMountPathList uses
                // TextUtils.isEmpty and excludes it.
                if (volumes[i].state == VolumeInfo.STATE_MOUNTED
                        && volumes[i].internalPath != null) {
                    volumeList.add(volumes[i]);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return volumeList.size();

    }

    public static ArrayList<String> getMountPathList() {

        IStorageManager mStorageManager = getStorageManager();

        ArrayList<String> pathList = new ArrayList<String>();

        if (mStorageManager == null) {
            LogHelper.debug(TAG, "service == null");
            return pathList;
        }

        try {
            VolumeInfo[] volumes = mStorageManager.getVolumes(0);
            List<VolumeInfo> volumeList = new ArrayList<VolumeInfo>();

            for (int i = 0; i < volumes.length; i++) {
                // The first pass keeps mounted volumes; the second pass adds the public path only
                // for those whose internal path is non-empty.
                if (volumes[i].state == VolumeInfo.STATE_MOUNTED) {
                    volumeList.add(volumes[i]);
                }
            }

            for (int j = 0; j < volumeList.size(); j++) {
                String internalPath = volumeList.get(j).internalPath;

                if (!TextUtils.isEmpty(internalPath)) {
                    String path = volumeList.get(j).path;
                    // the emulated storage is exposed per user; use the primary user's directory
                    if ("/storage/emulated".equals(path)) {
                        path += "/0";
                    }

                    pathList.add(path);
                }
            }

        } catch (RemoteException e) {
            // The exception can come only from getVolumes, before anything is added, so the caller
            // gets an empty list.
            LogHelper.error(TAG, "error:" + e.toString());
        }

        return pathList;
    }
}
