package com.m3839.union.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.FcmBackend;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class InitSdkTest {
    final List<String> results = new ArrayList<>();
    final UnionFcmListener listener = (code, message) -> results.add(code + " " + message);

    @After
    public void release() {
        UnionFcmSDK.releaseSDK();
    }

    @Test
    public void emptyGameIdIsReportedWithoutRequest() {
        StandInServer server = FcmBackend.install();
        int before = server.requests.size();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        UnionFcmSDK.initSDK(game, new UnionFcmParam.Builder().setGameId("").build(), listener);
        UnionFcmSDK.initSDK(game, null, listener);

        assertEquals(List.of("10001 Game ID must be not empty", "10001 Game ID must be not empty"), results);
        assertTrue(server.requestsTo("loginSwitch").isEmpty());
        assertEquals(before, server.requests.size());
    }
}
