/*
 * Stops the canvas loop, then calls its private loadLanguageStrings by reflection for one id at a
 * time and checks the fields it fills: menuId, backTarget, itemCount and each entry's type and
 * target in itemOptions. check compares those with a table of rows in which ANY skips a value,
 * though a type-1 entry must still have a target. The second half walks every menu reachable from
 * menu 2 through back targets and entry targets and requires each to show a header or an entry.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

/**
 * Every menu that the code gives a role loads from /english.bin, through the canvas's own
 * loader, with the entry types and targets that its role needs.
 */
public class StringsTest
{

    /**
     * -100 lies outside every id, type and target compared here, -1 included, so it can mark a
     * value as not compared.
     */
    static final int ANY = -100;

    @Test
    public void menusLoadWithTheirRoles() throws Exception
    {
        TennisCanvas canvas = Phone.startToMenu();
        // The loop is stopped first so the canvas thread does not load menus into the same fields
        // while the test loads and reads them.
        canvas.running = false;
        Thread.sleep(300);
        // a tournament of four rounds, none played
        TennisCanvas.roundCount = 4;
        // Id 51 loads the 32 labels along with menu 51.
        load(canvas, 51, 51);
        assertEquals(32, canvas.labels.length);
        check(canvas, 2, 2, -1, new int[][] {{1, 40}, {1, 40}});
        check(canvas, 5, 5, ANY, new int[][] {{1, 6}, {1, 6}, {1, 6}, {1, 6}});
        check(canvas, 6, 6, ANY, new int[][] {{1, ANY}, {1, ANY}, {1, ANY}});
        check(canvas, 8, 8, -1, new int[0][]);
        assertEquals(1, canvas.headerCount);
        check(canvas, 9, 9, ANY, new int[][] {{1, 10}, {1, 10}, {1, 10}, {1, 10}});
        check(canvas, 10, 10, ANY, new int[][] {{1, ANY}, {1, ANY}});
        check(canvas, 11, 11, ANY, new int[][] {{1, 12}, {1, 13}});
        check(canvas, 12, 12, ANY, new int[][] {{1, 8}});
        check(canvas, 13, 13, 11, new int[][] {{6, ANY}});
        check(canvas, 14, 14, ANY, new int[][] {{1, 11}, {1, 9}});
        check(canvas, 23, 23, ANY, new int[][] {{1, ANY}});
        // An id can load a menu with another id: 39 loads menu 0 and 58 loads menu 57.
        check(canvas, 39, 0, 40, new int[][] {{3, ANY}, {6, ANY}});
        check(canvas, 58, 57, -1, new int[][] {{9, ANY}, {1, ANY}, {1, 56}});
        check(canvas, 56, 56, 57, new int[][] {{12, ANY}});
        assertEquals(2, canvas.hints.length);
        int tutorial[] = {45, 24, 37, 25, 27, 28, 29, 30, 31, 38};
        for(int i = 0; i < tutorial.length; i++)
            check(canvas, tutorial[i], tutorial[i], -1, new int[][] {{4, ANY}});
        // Id 40 loads the main menu 50, whose first three entries lead to 5, 9 and 8, and which
        // also has entries leading to 41 and 39.
        load(canvas, 40, 50);
        int main[][] = {{1, 5}, {1, 9}, {1, 8}};
        for(int i = 0; i < main.length; i++)
            assertArrayEquals(main[i], new int[] {canvas.itemOptions[i][0], canvas.itemOptions[i][1]});
        assertTrue(has(canvas, 41) && has(canvas, 39));
        // Id 41 loads the options, menu 47: six entries, the first of type 2 with two texts, the
        // last leading back to 40.
        load(canvas, 41, 47);
        assertEquals(6, canvas.itemCount);
        assertEquals(2, canvas.itemOptions[0][0]);
        assertEquals(2, canvas.itemTexts[0].length);
        assertArrayEquals(new int[] {1, 40}, canvas.itemOptions[5]);
        // With roundTotal 4, id 11 loads menu 42 with an entry leading to 13; roundTotal goes back
        // to 0 so the walk below sees no rounds played.
        TennisCanvas.roundTotal = 4;
        load(canvas, 11, 42);
        assertTrue(has(canvas, 13));
        TennisCanvas.roundTotal = 0;
        // every menu that a menu leads to, or goes back to, has something to show
        Vector seen = new Vector();
        Vector next = new Vector();
        next.addElement(new Integer(2));
        // Breadth-first over menu ids with a Vector as the queue: seen stops repeats, and id 20 is
        // never loaded.
        while(!next.isEmpty())
        {
            int id = ((Integer)next.elementAt(0)).intValue();
            next.removeElementAt(0);
            if(seen.contains(new Integer(id)) || id == 20)
                continue;
            seen.addElement(new Integer(id));
            load(canvas, id, ANY);
            assertTrue("menu " + id, canvas.headerCount + canvas.itemCount > 0);
            if(canvas.backTarget > -1)
                next.addElement(new Integer(canvas.backTarget));
            for(int i = 0; i < canvas.itemCount; i++)
                if(canvas.itemOptions[i][0] != 2 && canvas.itemOptions[i][1] > -1)
                    next.addElement(new Integer(canvas.itemOptions[i][1]));
        }
        // The walk must reach 32 and 43 as well as the menus near the start.
        assertTrue(seen.contains(new Integer(32)) && seen.contains(new Integer(43)));
    }

    private static void load(TennisCanvas canvas, int id, int menu) throws Exception
    {
        // getDeclaredMethod with setAccessible reaches the private loader; the id is boxed for
        // invoke.
        Method method = TennisCanvas.class.getDeclaredMethod("loadLanguageStrings", int.class);
        method.setAccessible(true);
        method.invoke(canvas, new Integer(id));
        if(menu != ANY)
            assertEquals(menu, canvas.menuId);
    }

    private static void check(TennisCanvas canvas, int id, int menu, int back, int rows[][]) throws Exception
    {
        load(canvas, id, menu);
        if(back != ANY)
            assertEquals("back of " + id, back, canvas.backTarget);
        assertEquals("entries of " + id, rows.length, canvas.itemCount);
        for(int i = 0; i < rows.length; i++)
        {
            assertEquals("type of " + id + "/" + i, rows[i][0], canvas.itemOptions[i][0]);
            if(rows[i][1] != ANY)
                assertEquals("target of " + id + "/" + i, rows[i][1], canvas.itemOptions[i][1]);
            else
            if(rows[i][0] == 1)
                assertTrue(canvas.itemOptions[i][1] > -1);
        }
    }

    private static boolean has(TennisCanvas canvas, int target)
    {
        for(int i = 0; i < canvas.itemCount; i++)
            if(canvas.itemOptions[i][0] == 1 && canvas.itemOptions[i][1] == target)
                return true;

        return false;
    }
}
