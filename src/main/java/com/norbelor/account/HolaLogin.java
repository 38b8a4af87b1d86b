/*
 * Static entry points that forward each kind of account login to the AccountLogin singleton.
 */
package com.norbelor.account;

/**
 * Static account login reports over AccountLogin.
 */
public class HolaLogin {

    public static void guestLogin(String playerId) {
        AccountLogin.getInstance().guestLogin(playerId);
    }

    public static void facebookLogin(String playerId, String facebookId, String profileName) {
        // AccountLogin receives playerId, profileName, facebookId, which is a different order from
        // this method's own parameters.
        AccountLogin.getInstance().facebookLogin(playerId, profileName, facebookId);
    }

    public static void twitterLogin(String playerId, long twitterId, String twitterName, String profileName) {
        // The numeric twitter id is passed on as decimal text: 12345 becomes "12345".
        AccountLogin.getInstance().twitterLogin(playerId, String.valueOf(twitterId));
    }

    public static void portalLogin(String playerId, String email) {
        AccountLogin.getInstance().portalLogin(playerId, email);
    }
}
