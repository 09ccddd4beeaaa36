/*
 * Test base for the anti-addiction SDK: before each test it installs the FcmBackend routes on a
 * fresh StandInServer state and builds a Robolectric activity, and after each test it releases the
 * SDK. A test registers games and users, calls start, then checks results and the fragments that
 * shown finds.
 */
package testsupport;

import android.app.Activity;
import android.app.Fragment;

import com.m3839.union.fcm.UnionFcmListener;
import com.m3839.union.fcm.UnionFcmParam;
import com.m3839.union.fcm.UnionFcmSDK;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import app.net.http.HttpUtils;
import standin.FcmBackend;
import standin.StandInServer;

/**
 * A game activity that starts the anti-addiction SDK as a game does, against the stand-in
 * server, and records every onFcm the game gets as "code message".
 */
public abstract class SdkRun {
    protected final List<String> results = new ArrayList<>();
    /**
     * Each onFcm is appended as "code message", so a callback (1000, "ok") adds "1000 ok".
     */
    protected final UnionFcmListener listener = (code, message) -> results.add(code + " " + message);
    protected StandInServer server;
    protected Activity game;

    @Before
    public void startGame() {
        // install clears the games, users and requests from earlier tests, so each test sees only
        // what it registers.
        server = FcmBackend.install();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        HttpUtils.lastClickTime = 0;
    }

    @After
    public void releaseSdk() {
        UnionFcmSDK.releaseSDK();
    }

    /**
     * Overwrites any game under the same id. The returned object is the one in the map, so later
     * edits to it change the server's answers.
     */
    protected FcmBackend.Game register(String gameId, int status) {
        FcmBackend.Game registered = new FcmBackend.Game();
        registered.status = status;
        FcmBackend.games.put(gameId, registered);
        return registered;
    }

    protected FcmBackend.User user(String uid) {
        // The token "token-" + uid is the one accessToken compares, and displayMode 0 makes a
        // normal grant answer fcm 0 instead of the default 1.
        FcmBackend.User user = new FcmBackend.User(uid, "1", "token-" + uid);
        user.displayMode = 0;
        FcmBackend.users.put(uid, user);
        return user;
    }

    protected void start(String gameId) {
        UnionFcmSDK.initSDK(game, new UnionFcmParam.Builder().setGameId(gameId).build(), listener);
    }

    /** The fragment of this kind on the game's screen, or null. */
    protected <T> T shown(Class<T> kind) {
        // Without this, fragments committed but not yet executed would not be found. The first
        // fragment of the kind is returned.
        game.getFragmentManager().executePendingTransactions();
        for (Fragment fragment : game.getFragmentManager().getFragments()) {
            if (kind.isInstance(fragment)) {
                return kind.cast(fragment);
            }
        }
        return null;
    }
}
