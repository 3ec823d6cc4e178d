/*
 * Starts the game and keeps its settings and tournament in record 1 of the record store named by
 * STORE_NAME. startApp loads that record into TennisCanvas's static fields before creating the
 * canvas, and destroyApp writes them back. The record holds the settings bytes, roundTotal as a
 * byte, then roundCount, roundIndex, bracketSize and humanPlayerIndex as ints. For each of
 * roundCount rounds it then holds a bracket row and a score row, each a length byte followed by
 * one byte per entry, and loadSettings and saveSettings must keep this order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet the host starts. It reads the settings and the tournament in progress from the
 * record store before it creates the one TennisCanvas, which shows itself and runs its own loop.
 */
public class GameMidlet extends MIDlet
{

    /**
     * The canvas is created once per MIDlet: a startApp after pauseApp keeps the running one.
     */
    public void startApp()
    {
        // canvas is static, so comparing its midlet lets a new MIDlet instance build its own
        // canvas.
        if(canvas != null && canvas.midlet == this)
            return;
        loadSettings();
        canvas = new TennisCanvas(this);
    }

    public void pauseApp()
    {
    }

    /**
     * Called by the canvas once an exit entry has stopped its loop, and by the host. The settings
     * are written and the MIDlet ends.
     */
    public void destroyApp(boolean unconditional)
    {
        saveSettings();
        notifyDestroyed();
    }

    /**
     * A fresh start is all zeros: English, music on, no tournament, tutorial not done.
     * settingsLoaded tells the canvas that a saved record was found.
     */
    private static void loadSettings()
    {
        TennisCanvas.settings = new byte[9];
        // Exceptions are not rethrown: after a failure settingsLoaded stays false, and fields read
        // before the failure keep their values.
        settingsLoaded = false;
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if(store.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                in.readFully(TennisCanvas.settings);
                // The order of reads must match the writes in saveSettings exactly.
                TennisCanvas.roundTotal = in.readByte();
                TennisCanvas.roundCount = in.readInt();
                TennisCanvas.roundIndex = in.readInt();
                TennisCanvas.bracketSize = in.readInt();
                TennisCanvas.humanPlayerIndex = in.readInt();
                TennisCanvas.bracketPlayers = new int[TennisCanvas.roundCount][];
                TennisCanvas.roundScores = new int[TennisCanvas.roundCount][];
                for(int i = 0; i < TennisCanvas.roundCount; i++)
                {
                    TennisCanvas.bracketPlayers[i] = readRow(in);
                    TennisCanvas.roundScores[i] = readRow(in);
                }

                in.close();
                settingsLoaded = true;
            }
            store.closeRecordStore();
        }
        catch(Exception exception) { }
    }

    /**
     * Writes TennisCanvas.settings and the static tournament state as record 1.
     */
    public static void saveSettings()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(TennisCanvas.settings);
            out.writeByte(TennisCanvas.roundTotal);
            out.writeInt(TennisCanvas.roundCount);
            out.writeInt(TennisCanvas.roundIndex);
            out.writeInt(TennisCanvas.bracketSize);
            out.writeInt(TennisCanvas.humanPlayerIndex);
            // bracketPlayers and roundScores need at least roundCount rows; otherwise the
            // exception drops the whole save.
            for(int i = 0; i < TennisCanvas.roundCount; i++)
            {
                writeRow(out, TennisCanvas.bracketPlayers[i]);
                writeRow(out, TennisCanvas.roundScores[i]);
            }

            // close flushes the data stream before the bytes are taken.
            out.close();
            byte data[] = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // Record 1 is replaced when present; in an empty store the first added record gets id
            // 1, which loadSettings reads.
            if(store.getNumRecords() > 0)
                store.setRecord(1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception exception) { }
    }

    private static void writeRow(DataOutputStream out, int row[])
        throws IOException
    {
        // The length and the values are single bytes, so each must lie within -128..127 to read
        // back unchanged; 200 comes back as -56.
        out.writeByte(row.length);
        for(int i = 0; i < row.length; i++)
            out.writeByte(row[i]);

    }

    private static int[] readRow(DataInputStream in)
        throws IOException
    {
        int row[] = new int[in.readByte()];
        for(int i = 0; i < row.length; i++)
            row[i] = in.readByte();

        return row;
    }

    static final String STORE_NAME = "tennis";
    static boolean settingsLoaded;
    /**
     * Static, so a later startApp can find the canvas already made.
     */
    static TennisCanvas canvas;
}
