/*
 * Drives the game through Phone's key helpers and reads the canvas's fields after each step to
 * check the menus: the pause menu freezing and resuming a match, quitting through a question, the
 * options toggling the music and paging text, and hide and show interruptions. Each test starts
 * the MIDlet again through Phone, whose emulator keeps its record stores, so saved answers carry
 * from one start to the next. Every step waits on frames or on a menu id, so the canvas thread has
 * acted before an assertion reads its fields.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The pause menu, the options with the music and the text pages, and the interruptions.
 */
public class MenusTest
{

    @Test
    public void pauseResumesAndQuits() throws Exception
    {
        TennisCanvas canvas = Phone.exhibition();
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitMenu(57);
        // The ball's y is read once the pause menu has settled, with gameMode 1, so an unchanged y
        // after five more frames shows the match is frozen.
        int ballY = canvas.ball.points[0].y;
        assertEquals(1, canvas.gameMode);
        assertEquals(6, canvas.screen);
        Phone.frames(5);
        assertEquals(ballY, canvas.ball.points[0].y);
        // Entry 0 resumes: gameMode returns to 4 and the ball moves again within three frames.
        Phone.choose(0);
        assertEquals(4, canvas.gameMode);
        Phone.frames(3);
        assertTrue(canvas.ball.points[0].y != ballY);
        // quit: the question, back to the pause menu, the question again, and out
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitMenu(57);
        // Entry 2 opens the question, menu 56; the left soft key returns to the pause menu 57
        // without quitting, which is why the question is reached twice.
        Phone.choose(2);
        assertEquals(56, canvas.menuId);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitMenu(57);
        Phone.choose(2);
        // The right soft key answers the second question and leads to menu 50 on screen 4, out of
        // the match.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(50);
        assertEquals(4, canvas.screen);
    }

    @Test
    public void quittingATutorialThatATournamentForcedEndsIt() throws Exception
    {
        TennisCanvas canvas = Phone.mainMenu(false);
        Phone.choose(1);
        Phone.waitMatch();
        // Fire turns the tutorial's pages until tutorialPhase is 2, and the pause menu is opened
        // from there.
        while(canvas.tutorialPhase != 2)
            Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitMenu(57);
        Phone.choose(2);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu(50);
        // Quitting cleared tutorialActive, and the rest of the test depends on it: fire on a text
        // page from the options must lead back to menu 47.
        assertFalse(canvas.tutorialActive);
        // so a text page's fire leads back again
        Phone.choose(3);
        Phone.waitMenu(47);
        Phone.choose(1);
        Phone.waitMenu(32);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(47);
    }

    @Test
    public void optionsTurnTheMusicOnAndOffAndShowPages() throws Exception
    {
        TennisCanvas canvas = Phone.mainMenu(false);
        // mainMenu answered no to music, so music is still null here and only becomes a player
        // once the options turn it on.
        assertNull(canvas.music);
        Phone.choose(3);
        Phone.waitMenu(47);
        // Entry 0 of the options toggles settings[1]: 0 with music playing, 1 with it stopped, the
        // same value the start's music question stores.
        Phone.choose(0);
        assertEquals(0, TennisCanvas.settings[1]);
        Phone.frames(3);
        assertEquals(Player.STARTED, canvas.music.getState());
        Phone.choose(0);
        assertEquals(1, TennisCanvas.settings[1]);
        assertTrue(canvas.music.getState() != Player.STARTED);
        // a text page turns with down and up, and fire leads back
        Phone.choose(1);
        Phone.waitMenu(32);
        // optionTexts[0] has more than one page, so down can move the page index itemOptions[0][3]
        // from 0 to 1 and up can move it back.
        assertTrue(canvas.optionTexts[0].length > 1);
        Phone.press(Phone.DOWN);
        assertEquals(1, canvas.itemOptions[0][3]);
        Phone.press(Phone.UP);
        assertEquals(0, canvas.itemOptions[0][3]);
        Phone.press(Phone.FIRE);
        Phone.waitMenu(47);
        // Music is turned back on before leaving by entry 5, so the restart shows that settings[1]
        // = 0 was saved.
        Phone.choose(0);
        Phone.choose(5);
        Phone.waitMenu(50);
        canvas = Phone.startToMenu();
        assertEquals(0, TennisCanvas.settings[1]);
    }

    @Test
    public void hiddenAndShown() throws Exception
    {
        TennisCanvas canvas = Phone.startToMenu();
        Phone.choose(0);
        Phone.waitMenu(50);
        Phone.frames(3);
        assertEquals(Player.STARTED, canvas.music.getState());
        // hideNotify sets paused and stops the music; the down press while paused leaves
        // selectedIndex at 0.
        canvas.hideNotify();
        assertTrue(canvas.paused);
        assertTrue(canvas.music.getState() != Player.STARTED);
        Phone.press(Phone.DOWN);
        assertEquals(0, canvas.selectedIndex);
        canvas.showNotify();
        // After showNotify the game stays paused until a key: fire clears paused and the music
        // starts again within three frames.
        Phone.press(Phone.FIRE);
        assertFalse(canvas.paused);
        Phone.frames(3);
        assertEquals(Player.STARTED, canvas.music.getState());
        // a key held across the interruption is let go
        canvas.keyPressed(Phone.DOWN);
        canvas.showNotify();
        assertEquals(0, canvas.heldNow);
        // in a match the pause menu opens
        TennisCanvas.settings[7] = 1;
        Phone.choose(0);
        Phone.waitMenu(5);
        Phone.choose(0);
        Phone.waitMenu(6);
        Phone.choose(0);
        Phone.waitMatch();
        canvas.hideNotify();
        Phone.waitMenu(57);
        assertEquals(1, canvas.gameMode);
    }
}
