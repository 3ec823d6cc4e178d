/*
 * Tests the match rules end to end. Each test starts an exhibition through Phone, may set scores
 * and set counts on the canvas directly, and lets play run with Phone until a condition on the
 * canvas holds within a tick limit. The tests read the canvas's public state, chiefly pointResult,
 * which these assertions use as 0 in play, 1 or 2 a point scored, 4 the set over with its result,
 * 6 a tie-break, 7 a fault and 8 a double fault.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The match's rules as the canvas judges them, played through GameMidlet.canvas with keys.
 */
public class MatchTest
{

    @Test
    public void serveInThenFaultAndDoubleFault() throws Exception
    {
        final TennisCanvas canvas = Phone.exhibition();
        TennisPlayer human = canvas.playerPair.players[0];
        // A match opens with the human about to serve.
        assertEquals(3, human.state);
        // with music on, the stroke plays the racket sound
        TennisCanvas.settings[1] = 0;
        Phone.press(Phone.FIRE);
        // The serve's stroke restarts canvas.music.
        assertEquals(Player.STARTED, canvas.music.getState());
        // the serve hands the ball over, and lands in the box across
        assertFalse(human.serving);
        assertTrue(canvas.playerPair.players[1].serving);
        assertTrue(canvas.rallyStarted);
        // The serve's first bounce, within 200 ticks, is judged in: serveChecked is set and there
        // is no point result.
        Phone.lose(() -> canvas.bounceCount == 1, 200);
        assertTrue(canvas.serveChecked);
        assertEquals(0, canvas.pointResult);
        // a long serve is a fault, and the second one loses the point
        Phone.lose(() -> canvas.pointResult == 7, 2000);
        assertEquals(1, canvas.faultCount);
        Phone.lose(() -> canvas.pointResult == 8, 2000);
        Phone.lose(() -> canvas.pointResult == 0, 2000);
        assertEquals(0, canvas.faultCount);
        assertTrue(canvas.score[1] > 0);
    }

    @Test
    public void strokesHandTheBallOverAndEachSideWinsRallies() throws Exception
    {
        final TennisCanvas canvas = Phone.exhibition();
        boolean computerStruck = false;
        boolean humanStruck = false;
        boolean humanWon = false;
        boolean computerWon = false;
        // The loop stops once all four outcomes were seen, after 20000 ticks, or when screen
        // leaves 6, the match screen.
        for(int i = 0; i < 20000 && !(computerStruck && humanStruck && humanWon && computerWon) && canvas.screen == 6; i++)
        {
            TennisPlayer human = canvas.playerPair.players[0];
            BallPoint ball = canvas.ball.points[0];
            // Scores and games are taken before the tick so that afterwards the test can tell who
            // took the point.
            int scored[] = {canvas.score[0], canvas.score[1]};
            int games[] = {canvas.setGames[0][0], canvas.setGames[0][1]};
            boolean humanTurn = human.serving;
            // the human runs to the ball's side and serves with fire
            int dx = (ball.x >> 8) - (human.fixedX >> 8);
            // The human presses fire while about to serve; otherwise, while it is its turn, it
            // runs toward the ball's x with a 20 unit dead zone.
            if(human.state == 3)
                Phone.hold(new int[] {Phone.FIRE});
            else
            if(ball.active && humanTurn && dx > 20)
                Phone.hold(new int[] {Phone.RIGHT});
            else
            if(ball.active && humanTurn && dx < -20)
                Phone.hold(new int[] {Phone.LEFT});
            else
                Phone.hold(new int[0]);
            boolean rally = canvas.pointResult == 0 && !canvas.hitRegistered;
            Phone.frames(1);
            // A stroke resets bounceCount to 0 and flips the turn, so whoever held the turn gave
            // it to the other.
            if(canvas.hitRegistered && canvas.bounceCount == 0 && humanTurn != human.serving && canvas.playerPair.players[1] != null)
            {
                // whoever struck gave the turn to the other
                assertEquals(humanTurn, canvas.playerPair.players[1].serving);
                if(humanTurn)
                    humanStruck = true;
                else
                    computerStruck = true;
            }
            if(canvas.pointResult == 1 || canvas.pointResult == 2)
            {
                // A point counts as won by a changed, nonzero score, or by a game won, when the
                // score returns to 0; points with a fault pending are left out.
                boolean toHuman = canvas.score[0] != scored[0] && canvas.score[0] != 0 || canvas.setGames[0][0] > games[0];
                boolean toComputer = canvas.score[1] != scored[1] && canvas.score[1] != 0 || canvas.setGames[0][1] > games[1];
                humanWon |= toHuman && canvas.faultCount == 0;
                computerWon |= toComputer && canvas.faultCount == 0;
            }
        }
        assertTrue(humanStruck);
        assertTrue(computerStruck);
        assertTrue(humanWon);
        assertTrue(computerWon);
    }

    @Test
    public void wholeSetEndsWithTheResult() throws Exception
    {
        final TennisCanvas canvas = Phone.exhibition();
        // Up to 40000 ticks are allowed for a whole set to end with pointResult 4.
        Phone.lose(() -> canvas.pointResult == 4, 40000);
        assertEquals(canvas.labels[23], canvas.matchResultText);
        assertEquals(6, canvas.setGames[0][1]);
        Phone.lose(() -> canvas.screen == 4, 2000);
        Phone.waitMenu(23);
        // scoreP1 and scoreP2 count sets won.
        assertEquals(0, canvas.scoreP1);
        assertEquals(1, canvas.scoreP2);
        Phone.choose(0);
        Phone.waitMenu(50);
    }

    @Test
    public void setsGoOnPastSixFiveAndToATieBreakAtSixAll() throws Exception
    {
        final TennisCanvas canvas = Phone.exhibition();
        // The human leads 6-5; the computer's next game makes 6-6, where pointResult 6 starts the
        // tie-break.
        canvas.setGames[0][0] = 6;
        canvas.setGames[0][1] = 5;
        Phone.lose(() -> canvas.pointResult == 6, 10000);
        assertTrue(canvas.tieBreak);
        assertEquals(6, canvas.setGames[0][1]);
        Phone.lose(() -> canvas.pointResult == 1, 10000);
        // Tie-break points count 1, 2 and so on instead of 15 and 30.
        assertEquals(1, canvas.score[1]);
        Phone.lose(() -> canvas.pointResult == 4, 20000);
        // Winning the tie-break makes 7-6 and takes the set.
        assertEquals(7, canvas.setGames[0][1]);
        assertEquals(0, canvas.scoreP1);
        assertEquals(1, canvas.scoreP2);
    }

    @Test
    public void aSetWonSevenFiveCountsOnce() throws Exception
    {
        final TennisCanvas canvas = Phone.exhibition();
        canvas.setGames[0][0] = 5;
        canvas.setGames[0][1] = 5;
        // From 5-5 the set must go to 7-5 and be counted once in scoreP2.
        Phone.lose(() -> canvas.pointResult == 4, 20000);
        assertEquals(7, canvas.setGames[0][1]);
        assertEquals(1, canvas.scoreP2);
    }

    @Test
    public void aTieBreakEndsWithItsSetWhenTheMatchGoesOn() throws Exception
    {
        final TennisCanvas canvas = Phone.exhibition();
        // one set all after a second set decided by a tie-break, in a match of three sets
        canvas.setGames = new int[][] {{6, 0}, {6, 6}, {0, 0}};
        canvas.setCount = 3;
        canvas.currentSet = 1;
        canvas.scoreP1 = 1;
        canvas.tieBreak = true;
        canvas.tieBreakPoints = 1;
        Phone.lose(() -> canvas.currentSet == 2, 20000);
        // The new set starts without a tie-break, and its first point counts 15.
        assertFalse(canvas.tieBreak);
        Phone.lose(() -> canvas.pointResult == 1, 10000);
        assertEquals(15, canvas.score[1]);
    }
}
