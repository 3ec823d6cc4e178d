/*
 * Starts the game MIDlet in MicroEmulator's headless device inside the test JVM, steers it by
 * calling keyPressed and keyReleased on the live canvas, and keeps in step with the canvas thread
 * by polling its fields: frameCount for frames, menuId, phase and revealIndex for menus, screen
 * and gameMode for matches. start is the base the other entry points build on: startToMenu passes
 * the intro, mainMenu answers the music question and exhibition walks the court and sets menus.
 * heldKeys mirrors the keys the canvas was told are down, so hold sends only changes and press
 * begins by releasing everything. Every wait gives up with an AssertionError after a time limit
 * instead of hanging.
 */
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet on MicroEmulator's headless device in this JVM, as the phone would, and plays
 * it through GameMidlet.canvas with keys.
 */
final class Phone
{

    /**
     * One bit per key, in the order of the list in hold: bit 0 for UP up to bit 5 for ZERO.
     */
    static int heldKeys;
    /**
     * Key codes as the canvas receives them; the keypad codes are the character codes of the
     * digits, as in MIDP, so 50 is key 2, 56 key 8, 52 key 4, 54 key 6, 53 key 5 and 48 key 0.
     */
    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;
    static final int FIRE = 53;
    static final int ZERO = 48;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    /**
     * Starts the MIDlet: the first call starts the emulator, later ones start the MIDlet again in
     * the same emulator, which keeps its record stores in memory.
     */
    static TennisCanvas start() throws Exception
    {
        TennisCanvas old = GameMidlet.canvas;
        if(old == null)
        {
            // Headless AWT lets MicroEmulator run with no display; with the system class loader
            // the MIDlet's classes are the ones this test reads, so GameMidlet.canvas is shared.
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
        } else
        {
            // the running one ends as an exit entry ends it
            old.running = false;
            // The emulator must drop the old MIDlet before initMIDlet(true) starts a new one in
            // the same emulator.
            while(MIDletBridge.getCurrentMIDlet() == old.midlet)
                Thread.sleep(10);
            ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        long end = System.currentTimeMillis() + 10000;
        // A start is seen when GameMidlet.canvas becomes a new object, which is why the old one
        // was kept to compare against.
        while(GameMidlet.canvas == old || GameMidlet.canvas == null)
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("the MIDlet did not start");
            Thread.sleep(20);
        }
        return GameMidlet.canvas;
    }

    /**
     * Skips the intro with a key in each stage and waits for the first menu; from there frames
     * run as fast as the machine runs them.
     */
    static TennisCanvas startToMenu() throws Exception
    {
        TennisCanvas canvas = start();
        // Each of the two intro stages takes a fire press after about half a second; StartTest
        // shows the first press moves subState to 2 and the second reaches menu 2.
        for(int i = 0; i < 2; i++)
        {
            Thread.sleep(550);
            press(FIRE);
        }
        waitMenu(2);
        canvas.frameDelay = 1;
        return canvas;
    }

    /**
     * Waits until menu id takes keys.
     */
    static void waitMenu(int id) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        TennisCanvas canvas = GameMidlet.canvas;
        // A menu takes keys only when it is the menu asked for, in phase 3, with its entries no
        // longer sliding in, since a press sent while they slide would be cleared when they
        // arrive.
        while(canvas.menuId != id || canvas.phase != 3 || sliding(canvas))
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("menu " + id + " did not come, at " + canvas.menuId);
            Thread.sleep(5);
        }
    }

    /**
     * Whether the entries are still sliding in; setPhase clears the keys when they arrive.
     */
    static boolean sliding(TennisCanvas canvas)
    {
        // These cases return false at once so waitMenu never waits on revealIndex for them; for
        // the rest, with visibleItems 5 and itemCount 3, the slide ends when revealIndex reaches
        // 3.
        if(canvas.itemCount == 0 || canvas.menuId == 12 || canvas.menuId == 13 || canvas.menuId == 23)
            return false;
        int type = canvas.itemOptions[0][0];
        if(type == 4 || type == 5 || type == 11 || type == 12)
            return false;
        return canvas.revealIndex < canvas.visibleItems && canvas.revealIndex < canvas.itemCount;
    }

    /**
     * Moves the selection to entry index of the current menu and chooses it.
     */
    static void choose(int index) throws Exception
    {
        TennisCanvas canvas = GameMidlet.canvas;
        // The selection moves one press at a time, each press taking four frames, so selectedIndex
        // read between presses is current.
        while(canvas.selectedIndex < index)
            press(DOWN);
        while(canvas.selectedIndex > index)
            press(UP);
        press(FIRE);
        // The sleep and two frames give the chosen entry time to start its change before the
        // caller waits on the next menu.
        Thread.sleep(250);
        frames(2);
    }

    /**
     * Starts, answers no music and waits for the main menu; tutorialDone stands for a saved
     * tutorial.
     */
    static TennisCanvas mainMenu(boolean tutorialDone) throws Exception
    {
        TennisCanvas canvas = startToMenu();
        if(tutorialDone)
            TennisCanvas.settings[7] = 1;
        // Entry 1 of the music question answers no, which StartTest shows as settings[1] = 1.
        choose(1);
        waitMenu(50);
        return canvas;
    }

    /**
     * From a fresh start with the tutorial done and no music, an exhibition of one set on court
     * 0: the match is on when this returns.
     */
    static TennisCanvas exhibition() throws Exception
    {
        return exhibition(0, 0);
    }

    /**
     * The same with entry court of the court menu and entry sets of the sets menu.
     */
    static TennisCanvas exhibition(int court, int sets) throws Exception
    {
        TennisCanvas canvas = mainMenu(true);
        choose(0);
        waitMenu(5);
        choose(court);
        waitMenu(6);
        choose(sets);
        long end = System.currentTimeMillis() + 10000;
        // The match counts as started when screen is 6, gameMode 4 and playerPair exists.
        while(canvas.screen != 6 || canvas.gameMode != 4 || canvas.playerPair == null)
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("the match did not start");
            Thread.sleep(5);
        }
        frames(2);
        return canvas;
    }

    /**
     * Holds exactly these keys.
     */
    static void hold(int keys[])
    {
        // Fixed order of the six keys hold can press; bit i of heldKeys belongs to all[i].
        int all[] = {UP, DOWN, LEFT, RIGHT, FIRE, ZERO};
        TennisCanvas canvas = GameMidlet.canvas;
        for(int i = 0; i < all.length; i++)
        {
            boolean held = false;
            for(int j = 0; j < keys.length; j++)
                held |= keys[j] == all[i];
            // Only changes reach the canvas: hold({UP, FIRE}) after hold({DOWN, LEFT}) sends
            // presses for UP and FIRE and releases for DOWN and LEFT, and repeating the same call
            // sends nothing.
            if(held && (heldKeys & 1 << i) == 0)
                canvas.keyPressed(all[i]);
            if(!held && (heldKeys & 1 << i) != 0)
                canvas.keyReleased(all[i]);
            heldKeys = held ? heldKeys | 1 << i : heldKeys & ~(1 << i);
        }
    }

    /**
     * Plays frames with the human losing every point: it serves long, and runs to the back left
     * corner when the computer has the ball. Returns at the first frame where done holds.
     */
    static void lose(java.util.function.BooleanSupplier done, int limit) throws Exception
    {
        TennisCanvas canvas = GameMidlet.canvas;
        // A canvas that stops running ends the loop too, and then the method fails just as on
        // reaching limit.
        for(int i = 0; i < limit && canvas.running; i++)
        {
            if(done.getAsBoolean())
            {
                hold(new int[0]);
                return;
            }
            // In state 3 the human has the ball to serve, and up with fire serves long; in every
            // other frame down and left hold the player toward the back left corner.
            if(canvas.screen == 6 && canvas.playerPair.players[0].state == 3)
                hold(new int[] {UP, FIRE});
            else
                hold(new int[] {DOWN, LEFT});
            frames(1);
        }
        throw new AssertionError("not reached in " + limit + " frames");
    }

    /**
     * Waits for the match screen to take play.
     */
    static TennisCanvas waitMatch() throws Exception
    {
        TennisCanvas canvas = GameMidlet.canvas;
        long end = System.currentTimeMillis() + 10000;
        // Unlike exhibition's wait, this one also waits for resetKeysPending to clear, so the
        // first keys sent in the match are not among those the reset clears.
        while(canvas.screen != 6 || canvas.gameMode != 4 || canvas.playerPair == null || canvas.resetKeysPending)
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("the match did not start");
            Thread.sleep(5);
        }
        return canvas;
    }

    /**
     * Plays a match that side 0 (the human) or 1 has all but won: every set but the last is
     * won 6-0 and the last stands at 5-0. The human serves the last game; the loser does not
     * move.
     */
    static void finish(int winner) throws Exception
    {
        final TennisCanvas canvas = waitMatch();
        // With setCount 3, sets is 1: set 0 is given 6 games to the winner, currentSet becomes 1
        // at 5 games, and one more game ends the match.
        int sets = canvas.setCount / 2;
        for(int i = 0; i < sets; i++)
            canvas.setGames[i][winner] = 6;
        canvas.currentSet = sets;
        canvas.setGames[sets][winner] = 5;
        if(winner == 0)
        {
            // scoreP1 counts the sets the human has won, matching the set scores written above.
            canvas.scoreP1 = sets;
            for(int i = 0; i < 20000 && canvas.pointResult != 4; i++)
            {
                // waitTicks is forced to -100 every frame so the opponent does not move; the human
                // serves with fire and otherwise holds down until pointResult is 4.
                canvas.playerPair.players[1].waitTicks = -100;
                hold(canvas.playerPair.players[0].state == 3 ? new int[] {FIRE} : new int[] {DOWN});
                frames(1);
            }
        } else
        {
            canvas.scoreP2 = sets;
            lose(() -> canvas.pointResult == 4, 20000);
        }
        hold(new int[0]);
        // Menu 23 follows the match's end, and TournamentTest reads matchResultText there.
        waitMenu(23);
    }

    static void press(int key) throws Exception
    {
        // Everything held is released first so only this key is down; two frames after the press
        // and two after the release let the canvas thread see each change.
        hold(new int[0]);
        TennisCanvas canvas = GameMidlet.canvas;
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(2);
    }

    static void frames(int n) throws Exception
    {
        int end = GameMidlet.canvas.frameCount + n;
        // The time limit grows with n, 20 seconds plus 100 ms a frame, so 20.3 seconds for three
        // frames; a canvas that stops running ends the wait without an error.
        long limit = System.currentTimeMillis() + 20000 + n * 100L;
        while(GameMidlet.canvas.frameCount < end && GameMidlet.canvas.running)
        {
            if(System.currentTimeMillis() > limit)
                throw new AssertionError("the canvas stopped: running " + GameMidlet.canvas.running + " menu " + GameMidlet.canvas.menuId + " phase " + GameMidlet.canvas.phase + " frame " + GameMidlet.canvas.frameCount);
            Thread.sleep(2);
        }
    }
}
