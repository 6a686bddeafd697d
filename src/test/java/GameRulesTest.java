/*
 * Checks single methods of the game canvas by calling them through one shared Phone, with no key
 * presses: payout amounts, the reroll that breaks triples, money text, number reading, text
 * wrapping and recovery from a short saved record. Each test first sets the canvas fields the
 * method reads. Phone.draws fixes what the random source returns, so every result is known in
 * advance. All tests act on one running game, so fields that one test sets stay set for the next.
 */
import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules the jobs rest on, called on the canvas of a running game that waits at the coin
 * value screen.
 */
public class GameRulesTest {
    private static Phone phone;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.freshHome("rules");
        phone = Phone.start();
    }

    @Test
    public void payoutTable() throws Exception {
        // Coins paid for a triple of each symbol at bet level 1. At betLevel 2 each amount
        // doubles, so three of symbol 4 pay 2 × 200 = 400.
        int triple[] = { 5, 50, 10, 30, 200, 300, 100, 0 };
        phone.set("betLevel", new Integer(2));
        for (int s = 0; s < 8; ++s) {
            phone.fill("symbols", new int[] { s, s, s });
            assertEquals("three of symbol " + s, 2 * triple[s], ((Integer) phone.call("payout")).intValue());
        }
        phone.fill("symbols", new int[] { 3, 1, 1 });
        assertEquals(4, ((Integer) phone.call("payout")).intValue());
        phone.fill("symbols", new int[] { 0, 0, 2 });
        assertEquals(0, ((Integer) phone.call("payout")).intValue());
    }

    @Test
    public void heldReelsKeepTheirSymbolsAndRerollsMakeNoTriple() throws Exception {
        // One held reel: the draws would make a triple, so the first free reel moves up one.
        phone.fill("held", new boolean[] { false, true, false });
        // The free reels draw 5 and 5, which make a triple with the held 5. Reel 0 therefore ends
        // at 6, and reel 2 keeps 5.
        phone.fill("symbols", new int[] { 0, 5, 0 });
        phone.draws(5, 5);
        phone.call("avoidTriple");
        assertArrayEquals(new int[] { 6, 5, 5 }, (int[]) phone.get("symbols"));
        // Two held reels of symbol 7: the free reel moves down one.
        phone.fill("held", new boolean[] { true, true, false });
        phone.fill("symbols", new int[] { 7, 7, 0 });
        phone.draws(7);
        phone.call("avoidTriple");
        assertArrayEquals(new int[] { 7, 7, 6 }, (int[]) phone.get("symbols"));
        // Two held reels of other symbols when the 1 in 256 draw hits: no reel that is held
        // changes.
        phone.fill("symbols", new int[] { 3, 4, 0 });
        phone.set("betLevel", new Integer(1));
        phone.set("loadAction", new Integer(1));
        phone.set("restoreScreen", Boolean.FALSE);
        phone.set("loadReady", Boolean.TRUE);
        phone.draws(123, 0, 0);
        phone.call("finishLoad");
        assertArrayEquals(new int[] { 3, 4, 4 }, (int[]) phone.get("symbols"));
    }

    @Test
    public void formatMoney() throws Exception {
        // 1505 hundredths show two decimals, and a whole amount drops the fraction.
        assertEquals("15.05", phone.call("formatMoney", new Integer(1505)));
        assertEquals("15", phone.call("formatMoney", new Integer(1500)));
    }

    @Test
    public void readNumberSkipsCommentsAndSeparators() throws Exception {
        ByteArrayInputStream in;
        StringBuffer buffer;
        in = new ByteArrayInputStream("# 1 2\n12 # 34\n7,8".getBytes());
        buffer = new StringBuffer();
        assertEquals(12, ((Integer) phone.call("readNumber", in, buffer)).intValue());
        assertEquals(7, ((Integer) phone.call("readNumber", in, buffer)).intValue());
        assertEquals(8, ((Integer) phone.call("readNumber", in, buffer)).intValue());
        try {
            // Reflection wraps the NumberFormatException thrown on the ended stream in
            // InvocationTargetException.
            phone.call("readNumber", in, buffer);
            fail("an ended stream gave a number");
        } catch (InvocationTargetException ex) {
            assertTrue(ex.getCause() instanceof NumberFormatException);
        }
    }

    @Test
    public void layoutTextBreaksAtWordsAndHashes() throws Exception {
        String text;
        Vector lines;
        Font font;
        StringBuffer wrapped;
        int line, start, length;
        text = "Hello#World##and some more words that wrap";
        font = (Font) phone.get("font");
        phone.call("layoutText", text, new Integer(0), new Integer(80), new Integer(188));
        lines = (Vector) phone.get("lines");
        wrapped = new StringBuffer();
        assertTrue(lines.size() > 4);
        for (int n = 0; n < lines.size(); ++n) {
            line = ((Integer) lines.elementAt(n)).intValue();
            // Each line is packed into one int: its start is in the bits from 16 up, and its
            // length is in bits 8 to 15.
            start = line >>> 16;
            length = (line >>> 8) & 0xFF;
            // 7 of the 80 pixels are kept for the scroll bar.
            assertTrue(font.substringWidth(text, start, length) <= 80 - 7);
            // A single '#' breaks the line, and '##' adds an empty one.
            if (n < 3) {
                assertEquals(new String[] { "Hello", "World", "" }[n], text.substring(start, start + length));
            } else {
                // Rejoining the wrapped lines with single spaces must rebuild the tail, so no word
                // may be split or lost.
                if (n > 3) wrapped.append(' ');
                wrapped.append(text.substring(start, start + length));
            }
        }
        assertEquals("and some more words that wrap", wrapped.toString());
    }

    @Test
    public void shortRecordStartsNewGame() throws Exception {
        RecordStore records;
        RecordStore.deleteRecordStore("FFWR");
        records = RecordStore.openRecordStore("FFWR", true);
        // Four bytes are fewer than the 31 of a full save, which is four ints and a boolean
        // (4+4+1+4) plus an int and a short for each of three reels (3 × 6).
        records.addRecord(new byte[] { 0, 0, 0, 1 }, 0, 4);
        records.closeRecordStore();
        // A balance of 1 makes the reset to 50000 visible. The three draws become the new reel
        // symbols.
        phone.set("balance", new Integer(1));
        phone.draws(1, 2, 3);
        phone.call("loadSettings");
        assertEquals(50000, phone.number("balance"));
        assertEquals(200000, phone.number("jackpot"));
        assertArrayEquals(new int[] { 1, 2, 3 }, (int[]) phone.get("symbols"));
        records = RecordStore.openRecordStore("FFWR", false);
        assertEquals(31, records.getRecord(1).length);
        records.closeRecordStore();
    }
}
