/*
 * Calls the parsing, wrapping, paging, pack-reading and script methods of Game and GameCanvas
 * directly, on one MIDlet left on the cover. There no dialog or script changes the fields these
 * tests set. The helpers build inputs: dialog lays out a paged dialog, cmd and script encode
 * six-byte commands, and w sums character widths. Tests that change shared fields reset them at
 * the end, so the next test starts from the same cover state.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules called directly on a started MIDlet resting on the cover (no dialog, no script runs there). */
public class RulesTest
{
    static Game g;
    static final String B = " ";   // the blank entry; handleMenuKey compares it with ==

    @BeforeClass
    public static void cover() throws Exception
    {
        g = GameDriver.toCover();
    }

    @Test
    public void parseTextsRowsGroupsAndBlankLines() throws Exception
    {
        // The input covers each rule: a plain line becomes a one-entry row, {a|b} becomes a row
        // split at |, an extra line break inside braces becomes a blank entry, and a break right
        // after { is dropped.
        String[][] t = g.parseTexts("One\n{a|b}\n{x|\n\ny}\n{\nc|d}\nZ\n".getBytes("ISO-8859-1"));
        assertEquals(5, t.length);
        assertArrayEquals(new String[] {"One"}, t[0]);
        assertArrayEquals(new String[] {"a", "b"}, t[1]);
        assertArrayEquals("a further line break in a group adds a blank", new String[] {"x", B, "y"}, t[2]);
        assertSame(B, t[2][1]);
        assertArrayEquals("the break after { is skipped", new String[] {"c", "d"}, t[3]);
        assertArrayEquals(new String[] {"Z"}, t[4]);
        // Row 15 holds the messages that script command 6 indexes, as scriptStepsCommandByCommand
        // shows.
        String[][] real = g.gameTexts;
        assertEquals(19, real.length);
        assertEquals(2, real[2].length);
        assertEquals(2, real[3].length);
        assertTrue(real[12].length >= 17);
        assertTrue(real[15].length >= 48);
        assertEquals(11, real[16].length);
        assertEquals(2, real[17].length);
        assertEquals(3, real[18].length);
        String line = real[12][16];
        // The line must start with the chars of GameCanvas.keyMap, compared one by one.
        assertTrue("about line 16 holds GameCanvas.keyMap", line.length() >= GameCanvas.keyMap.length);
        for (int i = 0; i < GameCanvas.keyMap.length; i++)
            assertEquals("char " + i + " of " + line, GameCanvas.keyMap[i], line.charAt(i));
    }

    /**
     * Sums single char widths so a wrap width can be set one pixel above a chosen prefix.
     */
    static int w(Font f, String s)
    {
        int n = 0;
        for (char c : s.toCharArray())
            n += f.charWidth(c);
        return n;
    }

    @Test
    public void wrapTextBreaksAtSpacesAndNewlines()
    {
        // MIDP constants: FACE_PROPORTIONAL (64), STYLE_BOLD (1), SIZE_MEDIUM (0).
        Font f = Font.getFont(64, 1, 0);
        GameCanvas v = g.view;
        assertArrayEquals(new String[] {"aaa bbb ccc"}, v.wrapText("aaa bbb ccc", 1000, f));
        // A width one pixel over "aaa bbb" fits two words but not the third. A width one pixel
        // over "aaa" gives each word its own line.
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, v.wrapText("aaa bbb ccc", w(f, "aaa bbb") + 1, f));
        assertArrayEquals(new String[] {"aaa", "bbb", "ccc"}, v.wrapText("aaa bbb ccc", w(f, "aaa") + 1, f));
        // A newline breaks the line even though the rest would fit.
        assertArrayEquals(new String[] {"ab", "cd ef"}, v.wrapText("ab\ncd ef", 1000, f));
        assertArrayEquals("a word wider than the width stays whole", new String[] {"abcdefgh", "ij"}, v.wrapText("abcdefgh ij", 1, f));
    }

    static void dialog(String... lines)
    {
        g.dialogItems = new String[lines.length][];
        g.dialogItemData = new int[lines.length][];
        for (int i = 0; i < lines.length; i++)
        {
            g.dialogItems[i] = new String[] {lines[i]};
            g.dialogItemData[i] = new int[] {0, 0, 0, 8, 10};
        }
        g.dialogHeight = 25;   // two 10-pixel lines a page
        g.dialogMode = 4;
        g.firstLine = 0;
        g.visibleLines = 2;
    }

    @Test
    public void pagedDialogSkipsBlanksAndEndsOnAnEmptyPage()
    {
        assertFalse(g.dialogVisible);
        dialog("a", "b", B, B, "c", "d", B);
        // With pressed false nothing moves, whatever the key.
        assertFalse("no press, no move", g.handleMenuKey(1, false));
        assertEquals(0, g.firstLine);
        assertFalse(g.handleMenuKey(0, true));
        assertEquals("blanks at the page top skipped", 4, g.firstLine);
        assertEquals(2, g.visibleLines);
        // With lastItem false, paging past d to a page holding only the blank at 6 ends the dialog
        // with selectedAction -2.
        g.lastItem = false;
        assertTrue("empty page", g.handleMenuKey(0, true));
        assertEquals(-2, g.selectedAction);

        // Trace: a, b, then c alone, because the blank after it is not counted, then d at
        // firstLine 4.
        dialog("a", "b", "c", B, "d");
        assertFalse(g.handleMenuKey(0, true));
        assertEquals(2, g.firstLine);
        assertEquals("trailing blank not shown", 1, g.visibleLines);
        assertFalse(g.handleMenuKey(0, true));
        assertEquals(4, g.firstLine);
        // With lastItem true the end gives selectedAction 1 instead of -2, and lastItem is
        // cleared.
        g.lastItem = true;
        assertTrue(g.handleMenuKey(0, true));
        assertEquals("empty page after the last item", 1, g.selectedAction);
        assertFalse(g.lastItem);
        // Cleared so the cover has no dialog for later tests.
        g.dialogItems = null;
        g.dialogItemData = null;
    }

    @Test
    public void readPackEntrySpansTableOffsets() throws Exception
    {
        DataInputStream in = new DataInputStream(Game.class.getResourceAsStream("/cor.zpk"));
        byte[] raw = new byte[in.available()];
        in.readFully(raw);
        // The pack starts with eight big-endian 32-bit offsets. The table takes 32 bytes, so
        // off[0] is 32, and entry n spans off[n-1] up to off[n].
        int[] off = new int[8];
        for (int i = 0; i < 8; i++)
            off[i] = (raw[4 * i] & 0xff) << 24 | (raw[4 * i + 1] & 0xff) << 16 | (raw[4 * i + 2] & 0xff) << 8 | raw[4 * i + 3] & 0xff;
        assertEquals("table of 8 offsets, then the data", 32, off[0]);
        for (int n = 1; n <= 7; n++)
            assertArrayEquals("entry " + n, java.util.Arrays.copyOfRange(raw, off[n - 1], off[n]), g.view.readPackEntry("cor.zpk", n));
    }

    static byte[] cmd(int op, int target, int value)
    {
        // A command is op, target, then value as a big-endian int. For example, 258 becomes 0, 0,
        // 1, 2.
        return new byte[] {(byte) op, (byte) target, (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    static byte[] script(byte[]... cmds)
    {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        for (byte[] c : cmds)
            o.write(c, 0, 6);
        return o.toByteArray();
    }

    @Test
    public void scriptStepsCommandByCommand()
    {
        GameCanvas v = g.view;
        assertFalse("not in play", g.active);
        // Command 24 returns true and moves to 6, but makes the next step return false. Command 27
        // keeps returning false without moving, so scriptPos stays 6.
        v.script = script(cmd(24, 0, 0), cmd(27, 0, 0));
        v.scriptPos = 0;
        assertTrue("24 goes on", v.stepScript());
        assertEquals(6, v.scriptPos);
        assertFalse("24 makes the next step wait", v.stepScript());
        assertFalse("27 holds", v.stepScript());
        assertFalse(v.stepScript());
        assertEquals(6, v.scriptPos);

        // Command 6 (target 2, value 14) shows gameTexts[15][14] with face 2 and stops the step.
        // Command 17 (target 5, value 258) writes 5 into map[258], so map needs more than 258
        // bytes.
        v.script = script(cmd(6, 2, 14), cmd(17, 5, 258), cmd(27, 0, 0));
        v.scriptPos = 0;
        v.map = new byte[300];
        assertFalse("6 shows a message", v.stepScript());
        assertEquals("6 moves past itself", 6, v.scriptPos);
        assertEquals(g.gameTexts[15][14], v.pendingMessage);
        assertEquals(2, v.messageFace);
        assertTrue("17 sets a map tile", v.stepScript());
        assertEquals("big-endian value 258", 5, v.map[258]);
        assertEquals(12, v.scriptPos);
        // Run with false as the last argument, the command leaves scriptPos where it is.
        assertFalse(v.runCommand(6, 1, 3, false));
        assertEquals("6 outside a script leaves scriptPos", 12, v.scriptPos);
        assertEquals(g.gameTexts[15][3], v.pendingMessage);
        // Resets the canvas fields this test set, so the other tests see them as before.
        v.script = null;
        v.map = null;
        v.pendingMessage = null;
        v.scriptPos = 0;
    }
}
