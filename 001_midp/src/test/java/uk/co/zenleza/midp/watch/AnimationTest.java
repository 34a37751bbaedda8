/*
 * Presses digit keys on the watch face and checks, after each one, the animation mode, the speed
 * and the frame delay that are saved in config. It then paints a 320 by 320 canvas twice to check
 * that key 2 moves the particles between paints.
 */
package uk.co.zenleza.midp.watch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static uk.co.zenleza.midp.Phone.*;

import java.util.List;

import org.junit.Test;

public class AnimationTest {

    private AlarmClock2 clock;

    @Test
    public void keysOneToNineChangeAndSaveTheAnimation() throws Exception {
        clock = (AlarmClock2) startLicensed("AlarmClock");
        // {mode, speed, frame delay} after each key
        press('2', 2, 3, 250);
        press('6', 2, 4, 250);
        press('7', 2, 4, 500);
        press('7', 2, 4, 1000);
        press('9', 2, 4, 500);
        press('4', 2, 3, 500);
        press('5', 3, 3, 250);
        press('8', 4, 3, 250);
        press('3', 1, 3, 250);
        press('1', 0, 0, 250);
        assertEquals(250, clock.getTickInterval());

        // a larger screen has fuller rings, each of whose particles key 2 turns
        keys("2");
        // The same clock's face, reporting a 320 by 320 size.
        WatchFaceCanvas large = new WatchFaceCanvas(clock) {
            public int getWidth() {
                return 320;
            }

            public int getHeight() {
                return 320;
            }
        };
        // The second paint places the particles elsewhere, so the two lists of image positions
        // differ.
        List<String> particles = Face.images(large);
        assertNotEquals(particles, Face.images(large));
    }

    /**
     * Config byte 15 holds the mode, the 4 bytes at 16 the speed, and the 4 bytes at 20 the frame
     * delay.
     */
    private void press(char key, int mode, int speed, int delay) throws Exception {
        keys(String.valueOf(key));
        assertEquals(mode, clock.getConfigByte(15));
        assertEquals(speed, clock.getConfigLong(16, 4));
        assertEquals(delay, clock.getConfigLong(20, 4));
    }
}
