/*
 * Robolectric tests of CustomInstallReceiver. They seed or clear its preference file and send
 * INSTALL_REFERRER broadcasts, then check the stored string, getReferrer and getReferrerValue. The
 * tests run in name order and share the receiver's static state, so job22a loads from preferences
 * before any broadcast fills the cache, and later tests start from what earlier ones left.
 */
package com.es.analytis;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;

// The receiver caches the referrer in statics: the lazy load from preferences must run first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class CustomInstallReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver's own preference file, so what is written here is what it reads lazily.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(CustomInstallReceiver.KKP_GAME_PREFERENCE, Context.MODE_PRIVATE);

    private void installReferrer(String referrer) {
        // Idling the main looper makes the receiver handle the broadcast before the asserts run.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void job22aStoredReferrerLoadedLazily() {
        // commit writes synchronously, so the value is in place before the first getReferrer call.
        prefs.edit().putString(CustomInstallReceiver.KEY_REFERRER, "utm_source=saved").commit();
        assertEquals("utm_source=saved", CustomInstallReceiver.getReferrer(app));
        assertEquals("saved", CustomInstallReceiver.getReferrerValue(app, "utm_source", "d"));
    }

    @Test
    public void job22bInstallReferrerSavedAndParsed() {
        // The referrer arrives URL-encoded and is expected stored and returned decoded:
        // utm_source%3Dgoogle becomes utm_source=google.
        installReferrer("utm_source%3Dgoogle");
        assertEquals("utm_source=google", prefs.getString(CustomInstallReceiver.KEY_REFERRER, null));
        assertEquals("utm_source=google", CustomInstallReceiver.getReferrer(app));
        assertEquals("google", CustomInstallReceiver.getReferrerValue(app, "utm_source", "d"));
    }

    @Test
    public void job22cSeveralPairsKeptRawAndNullClears() {
        // Surrounding spaces are expected trimmed, while the %20 inside stays as sent.
        installReferrer(" a=1%20&c&b=x=y ");
        assertEquals("a=1%20&c&b=x=y", CustomInstallReceiver.getReferrer(app));
        // Values split at the first = only, so b=x=y gives x=y. A key with no = (c), or one that
        // is absent (z), gives the default d.
        assertEquals("1%20", CustomInstallReceiver.getReferrerValue(app, "a", "d"));
        assertEquals("x=y", CustomInstallReceiver.getReferrerValue(app, "b", "d"));
        assertEquals("d", CustomInstallReceiver.getReferrerValue(app, "c", "d"));
        assertEquals("d", CustomInstallReceiver.getReferrerValue(app, "z", "d"));
        // A null referrer is expected to reset getReferrer to "" and remove the stored key, so
        // every lookup falls back to the default.
        installReferrer(null);
        assertEquals("", CustomInstallReceiver.getReferrer(app));
        assertEquals("d", CustomInstallReceiver.getReferrerValue(app, "a", "d"));
        assertFalse(prefs.contains(CustomInstallReceiver.KEY_REFERRER));
    }
}
