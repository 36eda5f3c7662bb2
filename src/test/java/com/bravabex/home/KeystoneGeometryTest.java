package com.bravabex.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeystoneGeometryTest {

    // corners: top-left, top-right, bottom-right, bottom-left, x then y
    @Test public void straightAheadIsTheFullFrame() {
        assertArrayEquals(KeystoneActivity.full(), KeystoneActivity.geometry(0, 0));
        assertEquals("0,0,1919,0,1919,1079,0,1079", KeystoneActivity.join(KeystoneActivity.full()));
    }

    @Test public void theSignOfTiltPicksTopOrBottomAndOfYawLeftOrRight() {
        int[] full = KeystoneActivity.full(), up = KeystoneActivity.geometry(0, 10), down = KeystoneActivity.geometry(0, -10);
        assertTrue(up[0] > full[0] && up[2] < full[2]);
        assertArrayEquals(new int[]{full[4], full[5], full[6], full[7]}, new int[]{up[4], up[5], up[6], up[7]});
        assertTrue(down[6] > full[6] && down[4] < full[4]);
        assertArrayEquals(new int[]{full[0], full[1], full[2], full[3]}, new int[]{down[0], down[1], down[2], down[3]});
        int[] right = KeystoneActivity.geometry(10, 0), left = KeystoneActivity.geometry(-10, 0);
        assertTrue(right[3] > 0 && right[5] < 1079 && right[1] == 0 && right[7] == 1079);
        assertTrue(left[1] > 0 && left[7] < 1079 && left[3] == 0 && left[5] == 1079);
        assertTrue(KeystoneActivity.geometry(0, 20)[0] > up[0]);
    }

    @Test public void everyCornerStaysInsideTheFrame() {
        for (int yaw = -40; yaw <= 40; yaw += 5)
            for (int tilt = -40; tilt <= 40; tilt += 5) {
                int[] g = KeystoneActivity.geometry(yaw, tilt);
                for (int i = 0; i < 8; i++)
                    assertTrue(yaw + "," + tilt, g[i] >= 0 && g[i] <= (i % 2 == 0 ? 1919 : 1079));
            }
    }
}
