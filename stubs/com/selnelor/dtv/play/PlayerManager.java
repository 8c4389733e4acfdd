package com.selnelor.dtv.play;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the DTV middleware's player manager: its players in a list.
 */
public class PlayerManager {
    private final List<Player> mPlayers = new ArrayList<>();

    public List<Player> getPlayers() {
        return mPlayers;
    }
}
