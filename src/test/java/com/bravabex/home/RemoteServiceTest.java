package com.bravabex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {

    private static HttpURLConnection get(String path, String pin) throws Exception {
        for (int i = 0; ; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + RemoteService.PORT + path).openConnection();
            if (pin != null) c.setRequestProperty("X-Pin", pin);
            try { c.getResponseCode(); return c; }
            catch (java.net.ConnectException e) { if (i == 100) throw e; Thread.sleep(50); }
        }
    }

    private static String body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    @Test public void servesThePageAndThePinGuardedApi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        RemoteService.start(app);
        ServiceController<RemoteService> service = Robolectric.buildService(RemoteService.class,
                shadowOf(app).getNextStartedService()).create();
        try {
            assertTrue(body(get("/", null)).contains("X-Pin"));
            assertEquals(401, get("/api/state", null).getResponseCode());
            assertEquals(401, get("/api/state", "wrong").getResponseCode());
            String pin = RemoteService.pin(app);
            HttpURLConnection state = get("/api/state", pin);
            assertEquals("application/json", state.getContentType().split(";")[0]);
            assertTrue(body(state).startsWith("{\"name\":"));
            assertEquals(200, get("/api/do?what=brightness&level=50", pin).getResponseCode());
            assertEquals(50, DimService.level(app));
        } finally {
            service.destroy();
        }
    }

    @Test public void theFifthWrongPinRefusesEveryCallForAMinute() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<RemoteService> service = Robolectric.buildService(RemoteService.class).create();
        try {
            String pin = RemoteService.pin(app);
            assertEquals(200, get("/api/state", pin).getResponseCode());
            for (int i = 0; i < 5; i++) assertEquals(401, get("/api/state", "wrong").getResponseCode());
            assertEquals(429, get("/api/state", pin).getResponseCode());
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
            assertEquals(200, get("/api/state", pin).getResponseCode());
        } finally {
            service.destroy();
        }
    }
}
