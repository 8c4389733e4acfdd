package com.selnelor.dtv;

import com.selnelor.dtv.book.BookManager;
import com.selnelor.dtv.cc.CCManager;
import com.selnelor.dtv.config.ConfigManager;
import com.selnelor.dtv.message.IDTVListener;
import com.selnelor.dtv.network.NetworkManager;
import com.selnelor.dtv.play.CIPlus;
import com.selnelor.dtv.play.PlayerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the DTV middleware (a device): one instance per plugin name, holding its managers,
 * the listeners subscribed per event id and the state the code sets.
 */
public class DTV {
    private static final Map<String, DTV> sInstances = new HashMap<>();

    private final Map<Integer, List<IDTVListener>> mListeners = new HashMap<>();
    private final NetworkManager mNetworkManager = new NetworkManager();
    private final BookManager mBookManager = new BookManager();
    private final CIPlus mCIPlus = new CIPlus();
    private final ConfigManager mConfig = new ConfigManager();
    private final CCManager mCCManager = new CCManager();
    private final PlayerManager mPlayerManager = new PlayerManager();

    public String sysLang;
    public boolean memReleased;
    public boolean prepared = true;

    public static synchronized DTV getInstance(String pluginName) {
        DTV dtv = sInstances.get(pluginName);
        if (dtv == null) {
            dtv = new DTV();
            sInstances.put(pluginName, dtv);
        }
        return dtv;
    }

    public NetworkManager getNetworkManager() {
        return mNetworkManager;
    }

    public BookManager getBookManager() {
        return mBookManager;
    }

    public CIPlus getCIPlus() {
        return mCIPlus;
    }

    public ConfigManager getConfig() {
        return mConfig;
    }

    public CCManager getCCManager() {
        return mCCManager;
    }

    public PlayerManager getPlayerManager() {
        return mPlayerManager;
    }

    public void setSysLang(String language) {
        sysLang = language;
    }

    public void resumeDTVMem() {
        memReleased = false;
    }

    public void releaseDTVMem() {
        memReleased = true;
    }

    public void unPrepareDTV() {
        prepared = false;
    }

    public synchronized int subScribeEvent(int eventId, IDTVListener listener, int flag) {
        List<IDTVListener> listeners = mListeners.get(eventId);
        if (listeners == null) {
            listeners = new ArrayList<>();
            mListeners.put(eventId, listeners);
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        return 0;
    }

    public synchronized int unSubScribeEvent(int eventId, IDTVListener listener) {
        List<IDTVListener> listeners = mListeners.get(eventId);
        if (listeners != null) {
            listeners.remove(listener);
        }
        return 0;
    }

    /**
     * Delivers an event to the listeners subscribed to its id, in the order they subscribed, as
     * the middleware does. A listener may subscribe or unsubscribe while it is called.
     */
    public void notifyMessage(int eventId, int param1, int param2, Object object) {
        List<IDTVListener> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(mListeners.getOrDefault(eventId, new ArrayList<>()));
        }
        for (IDTVListener listener : listeners) {
            listener.notifyMessage(eventId, param1, param2, object);
        }
    }
}
