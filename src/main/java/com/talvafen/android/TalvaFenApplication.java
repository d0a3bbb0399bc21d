/*
 * Configures the application for this client: it initialises shared utilities, sets the client
 * name reported to the server from the app's version name, and supplies the preference screen, the
 * game service class and the activity helper that the base App asks for.
 */
package com.talvafen.android;

import android.app.Activity;

import com.telbeza.chess.Utils;

import icc.ChessClubActivityHelper;

import online.ActivityHelper;
import online.App;
import online.ClientInfo;

import util.Initializer;

public class TalvaFenApplication extends App {
    @Override
    public String getChatBotJid() {
        return "icc";
    }

    @Override
    public boolean isAdEnabled() {
        // Ads show when forced or for non-members; TalvaFenService copies member in from the game
        // state on event type 1017.
        return forceAds || !member;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Initializer.init(getApplicationContext());
        ClientInfo.clientName = "GameServer Android " + Utils.getVersionName(getApplicationContext());
    }

    @Override
    public int getCustomPreferencesXml() {
        return R.xml.preferences;
    }

    @Override
    public Class getServiceClass() {
        return TalvaFenService.class;
    }

    @Override
    public ActivityHelper getActivityHelper(Activity activity) {
        return new ChessClubActivityHelper(activity);
    }

}
