/*
 * Plays tournaments through the menus, using Phone.finish to bring each match to its last game,
 * and reads the tournament statics on TennisCanvas (settings[2], roundTotal, roundScores,
 * bracketPlayers, roundIndex) after the steps. The first test wins four rounds with a restart
 * between the first and second, browses the draw with the arrow keys, then starts another
 * tournament and loses it. assertOnCourt compares one pixel of the court picture and of the near
 * player's sprite with those expected for the court.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The tournament from the main menu, its draw, continuing it after a restart, and the court that
 * each match is played on.
 */
public class TournamentTest
{

    @Test
    public void wonToTheChampionOnCourtThreeThenALostOne() throws Exception
    {
        TennisCanvas canvas = Phone.mainMenu(true);
        Phone.choose(1);
        Phone.waitMenu(9);
        // Entry 3 of menu 9 picks the court, used for every round as the loop checks, and entry 0
        // of menu 10 starts the tournament.
        Phone.choose(3);
        Phone.waitMenu(10);
        Phone.choose(0);
        for(int round = 0; round < 4; round++)
        {
            if(round == 1)
            {
                // closed and started again, the tournament goes on from the main menu
                canvas = Phone.mainMenu(false);
                Phone.choose(1);
                // With a tournament saved, the main menu's entry 1 leads to menu 14, whose entry 0
                // goes on with it.
                Phone.waitMenu(14);
                Phone.choose(0);
            }
            Phone.waitMenu(11);
            Phone.choose(0);
            Phone.waitMenu(12);
            Phone.choose(0);
            Phone.waitMatch();
            assertOnCourt(canvas, 3, 0xf0f0f0);
            // setCount 3 means finish writes one set won and plays the second to its end.
            assertEquals(3, canvas.setCount);
            Phone.finish(0);
            assertEquals(canvas.labels[22], canvas.matchResultText);
            Phone.choose(0);
            // The bookkeeping is checked after round 0 only; the later rounds go straight to the
            // next match.
            if(round > 0)
                continue;
            Phone.waitMenu(11);
            assertEquals(1, TennisCanvas.settings[2]);
            assertEquals(1, TennisCanvas.roundTotal);
            assertEquals(2, TennisCanvas.roundScores[0][0]);
            assertEquals(0, TennisCanvas.roundScores[0][1]);
            // the human moves on in slot 0 and meets the winner of the next pair
            int pair = TennisCanvas.roundScores[0][2] > TennisCanvas.roundScores[0][3] ? 2 : 3;
            assertEquals(TennisCanvas.bracketPlayers[0][pair], TennisCanvas.bracketPlayers[1][1]);
        }
        // After the fourth win menu 13 shows the draw with roundIndex at roundCount, one past the
        // final's index 3.
        Phone.waitMenu(13);
        assertEquals(4, TennisCanvas.roundTotal);
        assertEquals(TennisCanvas.roundCount, TennisCanvas.roundIndex);
        // the draw: back to the final, then the first round, whose pairs scroll
        Phone.press(Phone.LEFT);
        assertEquals(3, TennisCanvas.roundIndex);
        for(int i = 0; i < 3; i++)
            Phone.press(Phone.LEFT);
        assertEquals(0, TennisCanvas.roundIndex);
        // Down in round 0 scrolls its pairs by one row; four presses of right walk back to
        // roundIndex 4.
        Phone.press(Phone.DOWN);
        assertEquals(1, canvas.scrollRow);
        for(int i = 0; i < 4; i++)
            Phone.press(Phone.RIGHT);
        assertEquals(4, TennisCanvas.roundIndex);
        Phone.choose(0);
        Phone.waitMenu(42);

        // a new tournament, lost in the first round
        Phone.choose(0);
        Phone.waitMenu(9);
        Phone.choose(1);
        Phone.waitMenu(10);
        Phone.choose(1);
        Phone.waitMenu(11);
        // The new tournament starts with roundTotal back at 0.
        assertEquals(0, TennisCanvas.roundTotal);
        Phone.choose(0);
        Phone.waitMenu(12);
        Phone.choose(0);
        Phone.waitMatch();
        assertOnCourt(canvas, 1, 0xffc800);
        Phone.finish(1);
        assertEquals(canvas.labels[23], canvas.matchResultText);
        Phone.choose(0);
        Phone.waitMenu(50);
        // The loss leads to the main menu and settings[2] returns to 0, so no tournament is left
        // to continue.
        assertEquals(0, TennisCanvas.settings[2]);
    }

    @Test
    public void exhibitionOnTheChosenCourt() throws Exception
    {
        // Court entry 2 and sets entry 1, which gives setCount 3.
        TennisCanvas canvas = Phone.exhibition(2, 1);
        assertOnCourt(canvas, 2, 0xe63c3c);
        assertEquals(3, canvas.setCount);
    }

    /**
     * The court picture is the court's own file, and the near player wears its palette.
     */
    private static void assertOnCourt(TennisCanvas canvas, int court, int kit) throws Exception
    {
        assertEquals(court, canvas.courtType);
        // The court files are numbered from 1, so court 2 is campo3.png; only the top-left pixel
        // is compared, with alpha masked off.
        assertEquals(pixel(Image.createImage("/campo" + (court + 1) + ".png")), pixel(canvas.courtImages[0]));
        assertEquals(kit, pixel(TennisCanvas.sprites[1][0]));
    }

    private static int pixel(Image image)
    {
        int rgb[] = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
