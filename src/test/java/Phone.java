import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet on MicroEmulator's headless device in this JVM, as the phone would, and plays
 * it through GameMidlet.canvas with keys.
 */
final class Phone
{

    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;
    static final int FIRE = 53;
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
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
        } else
        {
            ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        long end = System.currentTimeMillis() + 10000;
        while(GameMidlet.canvas == old || GameMidlet.canvas == null)
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("the MIDlet did not start");
            Thread.sleep(20);
        }
        return GameMidlet.canvas;
    }

    /**
     * Skips the intro with a key in each stage and waits for the first menu.
     */
    static TennisCanvas startToMenu() throws Exception
    {
        TennisCanvas canvas = start();
        for(int i = 0; i < 2; i++)
        {
            Thread.sleep(550);
            press(FIRE);
        }
        waitMenu(2);
        return canvas;
    }

    /**
     * Waits until menu id takes keys.
     */
    static void waitMenu(int id) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        TennisCanvas canvas = GameMidlet.canvas;
        while(canvas.menuId != id || canvas.phase != 3 || canvas.screen != 4)
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("menu " + id + " did not come, at " + canvas.menuId);
            Thread.sleep(5);
        }
    }

    /**
     * Moves the selection to entry index of the current menu and chooses it.
     */
    static void choose(int index) throws Exception
    {
        TennisCanvas canvas = GameMidlet.canvas;
        while(canvas.selectedIndex < index)
            press(DOWN);
        while(canvas.selectedIndex > index)
            press(UP);
        press(FIRE);
        Thread.sleep(250);
        frames(2);
    }

    static void press(int key) throws Exception
    {
        TennisCanvas canvas = GameMidlet.canvas;
        canvas.keyPressed(key);
        frames(2);
        canvas.keyReleased(key);
        frames(2);
    }

    static void frames(int n) throws Exception
    {
        int end = GameMidlet.canvas.frameCount + n;
        long limit = System.currentTimeMillis() + 20000 + n * 100L;
        while(GameMidlet.canvas.frameCount < end && GameMidlet.canvas.running)
        {
            if(System.currentTimeMillis() > limit)
                throw new AssertionError("the canvas stopped: running " + GameMidlet.canvas.running + " menu " + GameMidlet.canvas.menuId + " phase " + GameMidlet.canvas.phase + " frame " + GameMidlet.canvas.frameCount);
            Thread.sleep(2);
        }
    }
}
