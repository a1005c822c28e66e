package com.common.common;

/**
 * Kinds of app, as the app's manifest meta-data APP_TYPE names them.
 */
public class AppType {

    public static final String C_GAME_APP = "c_game";

    public static final String SDK = "sdk";
}
