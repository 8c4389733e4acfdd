package com.selnelor.android.tvapi;

import com.selnelor.android.tv.TvSourceManager;

/**
 * Stand-in for the TV vendor framework's HitvManager (a device): hands out its parts, each a plain
 * stand-in that keeps what the code sets in fields.
 */
public class HitvManager {
    private static HitvManager sInstance;

    private final SystemSetting mSystemSetting = new SystemSetting();
    private final Picture mPicture = new Picture();
    private final Factory mFactory = new Factory();
    private final AtvChannel mAtvChannel = new AtvChannel();
    private final CusEx mCusEx = new CusEx();

    public static synchronized HitvManager getInstance() {
        if (sInstance == null) {
            sInstance = new HitvManager();
        }
        return sInstance;
    }

    public SystemSetting getSystemSetting() {
        return mSystemSetting;
    }

    public Picture getPicture() {
        return mPicture;
    }

    public Factory getFactory() {
        return mFactory;
    }

    public AtvChannel getAtvChannel() {
        return mAtvChannel;
    }

    public CusEx getCusEx() {
        return mCusEx;
    }

    /** The one source manager of the TV. */
    public TvSourceManager getSourceManager() {
        return TvSourceManager.getInstance();
    }
}
