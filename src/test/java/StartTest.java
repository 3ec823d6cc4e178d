/*
 * Checks the first run from the intro through the music question to the exit question, then starts
 * the MIDlet again in the same emulator to show the music answer was saved and loaded.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{

    @Test
    public void introThenMusicQuestion() throws Exception
    {
        TennisCanvas canvas = Phone.start();
        assertEquals(0, canvas.screen);
        assertEquals(0, canvas.subState);
        Thread.sleep(600);
        Phone.press(Phone.FIRE);
        assertEquals(2, canvas.subState);
        Thread.sleep(600);
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        assertEquals(4, canvas.screen);
        assertEquals(2, canvas.menuId);
        // the music answer, then the exit question from the main menu
        Phone.choose(1);
        Phone.waitMenu(50);
        assertEquals(1, TennisCanvas.settings[1]);
        Phone.choose(5);
        // Entry 5 of the main menu leads to the exit question, menu 0; its entry 0 ends the
        // MIDlet, so running is false and the emulator's current MIDlet is no longer this one.
        Phone.waitMenu(0);
        Phone.choose(0);
        Thread.sleep(500);
        assertFalse(canvas.running);
        assertNotSame(canvas.midlet, MIDletBridge.getCurrentMIDlet());
        // started again, the answer is still there
        canvas = Phone.startToMenu();
        assertTrue(GameMidlet.settingsLoaded);
        assertEquals(1, TennisCanvas.settings[1]);
    }
}
