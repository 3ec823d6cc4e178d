/*
 * Plays through the whole tutorial that the first exhibition forces, from its first text to
 * settings[7] = 1, pacing itself on the canvas's tutorial fields: phase 1 is a text, 2 a drill and
 * 3 a passed drill showing its message. waitText moves between steps, turnPages presses fire
 * through a step's text, and returnBalls plays each return drill by steering the human onto the
 * ball and holding the step's keys. goal decides whether a return was the stroke the step teaches,
 * and only those returns must bounce inside the step's landing box.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TutorialTest
{

    /**
     * The tutorial forced by the first exhibition, each drill passed with the keys it teaches.
     */
    @Test
    public void fromTheFirstTextToTutorialDone() throws Exception
    {
        final TennisCanvas canvas = Phone.startToMenu();
        Phone.choose(1);
        Phone.waitMenu(50);
        Phone.choose(0);
        // Menu 45, the tutorial's first text, comes because settings[7] was not set.
        waitText(canvas, 45);
        // slow enough that every frame is seen, so a bounce is seen where it lands
        canvas.frameDelay = 15;
        turnPages(canvas);
        waitText(canvas, 24);
        turnPages(canvas);
        // the serve drill: three serves in
        Phone.lose(() -> canvas.tutorialPhase == 2, 100);
        for(int i = 0; i < 2000 && canvas.tutorialPhase != 3; i++)
        {
            Phone.hold(canvas.playerPair.players[0].state == 3 ? new int[] {Phone.FIRE} : new int[0]);
            Phone.frames(1);
        }
        assertEquals(3, canvas.tutorialSuccesses);
        // texts, keys and landing run in parallel: step k waits for texts[k] and returns with
        // keys[k], so the third, text 27, holds fire and left and its goal returns must bounce
        // with x at most 300.
        int texts[] = {37, 25, 27, 28, 30, 31};
        int keys[][] = {{Phone.FIRE}, {}, {Phone.FIRE, Phone.LEFT}, {Phone.FIRE, Phone.RIGHT}, {Phone.FIRE, Phone.UP}, {Phone.ZERO}};
        // where the returns land: x from, x to, y from, y to
        int landing[][] = {{0, 1024, 0, 512}, {0, 1024, 0, 512}, {0, 300, 0, 512}, {724, 1024, 0, 512}, {0, 1024, -10, 150}, {0, 1024, -10, 150}};
        for(int step = 0; step < texts.length; step++)
        {
            waitText(canvas, texts[step]);
            turnPages(canvas);
            returnBalls(canvas, keys[step], landing[step]);
            // The message names step, phase and counts so a failing drill shows where it stopped.
            assertTrue("step " + canvas.tutorialStep + " phase " + canvas.tutorialPhase + " successes " + canvas.tutorialSuccesses + " attempts " + canvas.tutorialAttempts, canvas.tutorialSuccesses >= 3);
        }
        waitText(canvas, 38);
        turnPages(canvas);
        Phone.waitMenu(50);
        assertFalse(canvas.tutorialActive);
        assertEquals(1, TennisCanvas.settings[7]);
        // the next exhibition is a match at once
        Phone.choose(0);
        Phone.waitMenu(5);
    }

    /**
     * Waits for the text of the next step, with a key once a passed drill's message is done.
     */
    private static void waitText(TennisCanvas canvas, int menu) throws Exception
    {
        Phone.hold(new int[0]);
        // Up to 2000 rounds; fire is pressed only once the passed drill's message is done, and
        // otherwise a single frame runs.
        for(int i = 0; i < 2000 && !(canvas.menuId == menu && canvas.tutorialPhase == 1); i++)
            if(canvas.tutorialPhase == 3 && canvas.messageDone)
                Phone.press(Phone.FIRE);
            else
                Phone.frames(1);
        assertEquals(menu, canvas.menuId);
    }

    private static void turnPages(TennisCanvas canvas) throws Exception
    {
        while(canvas.tutorialPhase == 1)
            Phone.press(Phone.FIRE);
    }

    /**
     * Whether the last return was the stroke that the step teaches.
     */
    private static boolean goal(TennisCanvas canvas, TennisPlayer human)
    {
        // Direction comes from shotDirX's sign and length from shotDepth: step 6 needs a depth of
        // 300 or more and step 7 one below 0.
        switch(canvas.tutorialStep)
        {
        case 1:
            return canvas.tutorialHit;
        case 3:
            return human.shotDirX < 0;
        case 4:
            return human.shotDirX > 0;
        case 6:
            return human.shotDepth >= 300;
        case 7:
            return human.shotDepth < 0;
        default:
            return true;
        }
    }

    /**
     * Stands in the way of each ball the machine sends and, as it comes, holds the keys of the
     * step, until the step is passed, again after five misses; the returns that the step teaches
     * land inside landing.
     */
    private static void returnBalls(TennisCanvas canvas, int keys[], int landing[]) throws Exception
    {
        int landed = 0;
        for(int i = 0; i < 20000 && canvas.tutorialPhase != 3; i++)
        {
            // five misses show the step's text again
            if(canvas.tutorialPhase != 2)
            {
                turnPages(canvas);
                Phone.frames(1);
                continue;
            }
            TennisPlayer human = canvas.playerPair.players[0];
            BallManager ball = canvas.ball;
            BallPoint point = ball.points[0];
            // a held aim moves the player: stand where it carries the player onto the ball
            int aim = keys.length > 1 && keys[1] == Phone.LEFT ? -50 : keys.length > 1 && keys[1] == Phone.RIGHT ? 50 : 0;
            // Positions are fixed point with 8 fraction bits, hence >> 8; where predict succeeds
            // for the human's y its predictX is the target, otherwise the ball's current x.
            int dx = (ball.predict(human.fixedY >> 8) ? ball.predictX : point.x >> 8) - (human.fixedX >> 8) - aim;
            int dy = (point.y >> 8) - (human.fixedY >> 8);
            // With no ball in play or the human not serving, the human first goes down to y 960,
            // then toward x 512.
            boolean idle = !point.active || !human.serving;
            if(idle)
                dx = 512 - (human.fixedX >> 8);
            // Once the ball is less than 250 above the human, or below, the step's keys are held;
            // until then only the moves run.
            if(!idle && dy > -250)
                Phone.hold(keys);
            else
            if(idle && (human.fixedY >> 8) < 960)
                Phone.hold(new int[] {Phone.DOWN});
            else
            if(dx > 20)
                Phone.hold(new int[] {Phone.RIGHT});
            else
            if(dx < -20)
                Phone.hold(new int[] {Phone.LEFT});
            else
                Phone.hold(new int[0]);
            // returned is read before the frame: a ball in play that has not bounced yet; if the
            // frame brings its first bounce and goal holds, the bounce point must lie in the
            // landing box.
            boolean returned = !human.serving && canvas.bounceCount == 0;
            Phone.frames(1);
            int x = point.x >> 8;
            int y = point.y >> 8;
            if(returned && canvas.bounceCount == 1 && goal(canvas, human))
            {
                assertTrue("step " + canvas.tutorialStep + " landed at " + x + "," + y + " depth " + human.shotDepth + " dir " + human.shotDirX, x >= landing[0] && x <= landing[1] && y >= landing[2] && y <= landing[3]);
                landed++;
            }
        }
        // At least one goal return must have landed, so a step passed without the taught stroke
        // fails.
        assertTrue(landed > 0);
    }
}
