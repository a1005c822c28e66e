package com.common.common.helper;

import java.util.HashMap;
import java.util.Map;

/**
 * What the statistics tell the ad manager: the events, the game that was entered and the level of
 * each game mode. The ad manager reads it from here.
 */
public class AdsManagerHelper {

    private static final AdsManagerHelper instance = new AdsManagerHelper();

    private String lastEvent;
    private String currentGame;
    private final Map<String, String> modeLevels = new HashMap<>();

    public static AdsManagerHelper getInstance() {
        return instance;
    }

    public synchronized void onNewEvent(String eventId) {
        lastEvent = eventId;
    }

    public synchronized void onEnterGame(String gameName) {
        currentGame = gameName;
    }

    public synchronized void modeLevel(String mode, String level) {
        modeLevels.put(mode, level);
    }

    public synchronized String getLastEvent() {
        return lastEvent;
    }

    public synchronized String getCurrentGame() {
        return currentGame;
    }

    public synchronized String getModeLevel(String mode) {
        return modeLevels.get(mode);
    }
}
