package com.selnelor.android.tv;

/**
 * Stand-in for the TV vendor framework's input source manager (a device): keeps the current
 * source, its holder and the caption switch in fields.
 */
public class TvSourceManager {
    private static TvSourceManager sInstance;

    public int curSourceId;
    public String sourceHolder;
    public int deselectedSourceId = -1;
    public int cc;

    public static synchronized TvSourceManager getInstance() {
        if (sInstance == null) {
            sInstance = new TvSourceManager();
        }
        return sInstance;
    }

    public int getCurSourceId(int window) {
        return curSourceId;
    }

    public String getSourceHolder() {
        return sourceHolder;
    }

    public void setSourceHolder(String holder) {
        sourceHolder = holder;
    }

    public void deselectSource(int sourceId, boolean clear) {
        deselectedSourceId = sourceId;
    }

    public void showCc(int show) {
        cc = show;
    }
}
