/*
 * The start: runs the launcher as a device's system would, with Robolectric as its host, on a
 * 1080p television screen. mvn test skips it; the README's command selects it:
 *   mvn -q test -Dtest=Start [-Dstart.seconds=N]
 * It runs until stopped (Ctrl-C) or for start.seconds, and saves target/screen.png every 3 s.
 */
package com.bravabex.home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class Start {

    @Test public void run() throws Exception {
        Host host = new Host();
        host.boot();
        System.out.println("phone remote: http://localhost:" + RemoteService.PORT
                + "  PIN " + RemoteService.pin(RuntimeEnvironment.getApplication()));
        long seconds = Long.getLong("start.seconds", 0), begun = System.currentTimeMillis(), shot = 0;
        while (seconds <= 0 || System.currentTimeMillis() - begun < seconds * 1000) {
            host.step();
            if (System.currentTimeMillis() - shot > 3000) {
                shot = System.currentTimeMillis();
                host.screen(new File("target/screen.png"));
            }
            Thread.sleep(30);
        }
        host.screen(new File("target/screen.png"));
        host.shutdown();
    }
}
