/*
 * Each test drives a Phone through key codes and checks the game state code, the screen's subIndex
 * and selectedIndex, GameUtil's sound fields and pixels of the drawn image. Menu items run from 0
 * to 6 in a ring, and the menu opens on item 1. Leaving a screen returns to state 3 with subIndex
 * on the item that opened it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The screens outside play, from GameMidlet's start through the main menu's items.
 */
public class MenuTest {
	/**
	 * Returns true if any pure white pixel lies in [x0, x1) on row y; the tests use it to tell
	 * whether a line of text was drawn.
	 */
	static boolean lit(Image img, int x0, int x1, int y) {
		for (int x = x0; x < x1; x++)
			if (Phone.pixel(img, x, y) == 0xFFFFFF)
				return true;
		return false;
	}

	@Test
	public void startRunsTitleSoundPromptIntroAndBootToTheMenu() throws Exception {
		Phone p = new Phone();
		// fadeIndex 0 starts the fade from its beginning. Twenty frames reach state -6 and one
		// more reaches state 14.
		p.set(p.screen, "fadeIndex", 0);
		p.frames(20);
		assertEquals(-6, p.state());
		assertEquals(0xE07020, Phone.pixel(p.shot(), 120, 60));
		p.frame();
		assertEquals(14, p.state());
		assertEquals(0x606060, Phone.pixel(p.shot(), 120, 300));

		// -6 at the prompt turns sound on and plays track 14 once.
		p.key(-6);
		assertEquals(-7, p.state());
		assertEquals(Boolean.TRUE, p.get("GameUtil", "soundEnabled"));
		assertEquals(14, p.num("GameUtil", "musicId"));
		assertEquals(1, p.num("GameUtil", "loopCount"));
		assertEquals(0x802020, Phone.pixel(p.shot(), 120, 10));

		// Boot ends with stageIndex on the last row of stageLayout. The bar is filled at x 40 and
		// still empty at x 200.
		p.until(2, 200);
		assertEquals(((int[][]) p.get(p.screen, "stageLayout")).length - 1, p.num("Screen", "stageIndex"));
		p.frames(10);
		Image bar = p.shot();
		assertEquals(0x30C030, Phone.pixel(bar, 40, 158));
		assertEquals(0x505050, Phone.pixel(bar, 200, 158));
		p.until(3, 20);
		assertEquals(3, p.state());
		assertNotNull(p.get("UiRenderer", "font"));
		// Boot has loaded shop row 0 with 7 items and messageTable[19] with 7 lines, and the menu
		// plays track 0.
		assertEquals(7, ((short[][]) p.get("Sounds", "shopItems"))[0].length);
		assertEquals(7, ((int[][][]) p.get("Camera", "messageTable"))[19].length);
		assertEquals(0, p.num("GameUtil", "musicId"));
	}

	@Test
	public void menuItemsWrapAtBothEnds() throws Exception {
		Phone p = new Phone();
		p.toMenu();
		int[] colors = { 0xC04040, 0xC08040, 0xC0C040, 0x40C040, 0x40C0C0, 0x4040C0, 0xC040C0 };
		int[] keys = { -3, -3, 52, -4, 54, 54 };
		int[] items = { 0, 6, 5, 6, 0, 1 };
		// Trace from item 1: -3 gives 0, -3 wraps to 6, 52 gives 5, -4 gives 6, 54 wraps to 0, and
		// 54 gives 1. So -3 and 52 step back, while -4 and 54 step forward.
		for (int i = 0; i < keys.length; i++) {
			p.key(keys[i]);
			assertEquals(items[i], p.num(p.screen, "subIndex"));
			Image img = p.shot();
			assertEquals(colors[items[i]], Phone.pixel(img, 48 + 24 * items[i], 214));
			// The chosen item is drawn in its own color at x 48 + 24 * item; the next item in the
			// ring is drawn in 0x103838.
			assertEquals(0x103838, Phone.pixel(img, 48 + 24 * ((items[i] + 1) % 7), 214));
		}
	}

	@Test
	public void optionsTurnSoundOnOrOff() throws Exception {
		Phone p = new Phone();
		p.toMenu();
		// Two steps forward from item 1 reach options (item 3). -2 then -5 chooses off and returns
		// to the menu.
		p.key(-4);
		p.key(-4);
		p.key(-5);
		assertEquals(6, p.state());
		p.key(-2);
		p.key(-5);
		assertEquals(3, p.state());
		assertEquals(3, p.num(p.screen, "subIndex"));
		assertEquals(Boolean.FALSE, p.get("GameUtil", "soundEnabled"));

		p.key(-5);
		// -1 then -7 leaves options without applying the choice, so sound stays off.
		p.key(-1);
		p.key(-7);
		assertEquals(3, p.state());
		assertEquals(Boolean.FALSE, p.get("GameUtil", "soundEnabled"));
		// Opening options and confirming at once turns sound on and restarts track 0.
		p.key(-5);
		p.key(-5);
		assertEquals(Boolean.TRUE, p.get("GameUtil", "soundEnabled"));
		assertEquals(0, p.num("GameUtil", "musicId"));

		// After help's last page, options still opens on item 3 with "on" chosen.
		int[] keys = { -4, -4, -5, -3, -6, -3, -3, -5 };
		// From item 3, two steps reach help, which is opened and left with -6; two steps back then
		// reach options again.
		for (int i = 0; i < keys.length; i++)
			p.key(keys[i]);
		assertEquals(6, p.state());
		assertEquals(0x40C040, Phone.pixel(p.shot(), 48 + 24 * 3, 218));
		p.key(-5);
		assertEquals(Boolean.TRUE, p.get("GameUtil", "soundEnabled"));
	}

	@Test
	public void aboutListsEveryLineAndReturns() throws Exception {
		Phone p = new Phone();
		p.toMenu();
		// Three steps forward from item 1 reach about (item 4).
		for (int i = 0; i < 3; i++)
			p.key(-4);
		p.key(-5);
		assertEquals(8, p.state());
		Image img = p.shot();
		int lines = ((int[][][]) p.get("Camera", "messageTable"))[19].length;
		for (int i = 0; i < lines; i++)
			assertTrue("line " + i, lit(img, 32, 208, 58 + 32 + 16 * i + 5));
		assertFalse(lit(img, 32, 208, 58 + 32 + 16 * lines + 5));
		p.key(-5);
		assertEquals(3, p.state());
		assertEquals(4, p.num(p.screen, "subIndex"));
	}

	@Test
	public void helpTurnsItsThreePages() throws Exception {
		Phone p = new Phone();
		p.toMenu();
		// Four steps forward reach help (item 5). Its pages wrap forward from 2 to 0, and -3 steps
		// back from 0 to 2.
		for (int i = 0; i < 4; i++)
			p.key(-4);
		p.key(-5);
		assertEquals(7, p.state());
		assertTrue(lit(p.shot(), 44, 196, 103 + 5));
		int[] keys = { -4, -4, -4, -3 };
		int[] pages = { 1, 2, 0, 2 };
		for (int i = 0; i < keys.length; i++) {
			p.key(keys[i]);
			assertEquals(pages[i], p.num(p.screen, "selectedIndex"));
		}
		// The last page's body is 36 wide glyphs: three rows of the 152 px sheet, not four.
		Image img = p.shot();
		assertTrue(lit(img, 44, 196, 103 + 32 + 5));
		assertFalse(lit(img, 44, 196, 103 + 48 + 5));
		p.key(-6);
		assertEquals(3, p.state());
		assertEquals(5, p.num(p.screen, "subIndex"));
	}

	@Test
	public void moreGamesAsksTheHostToOpenThePromotionPage() throws Exception {
		Phone p = new Phone();
		p.toMenu();
		// Item 2 makes a single request to the host and stays on the menu in state 3.
		p.key(-4);
		p.key(-5);
		assertEquals("http://localhost:8080/more-games", p.requests.lastElement());
		assertEquals(3, p.state());
	}

	@Test
	public void exitConfirmsThenEndsTheMidlet() throws Exception {
		Phone p = new Phone();
		p.toMenu();
		// Two steps back from item 1 wrap to exit (item 6). -5 asks for confirmation in state
		// -128, and -6 cancels.
		p.key(-3);
		p.key(-3);
		p.key(-5);
		assertEquals(-128, p.state());
		p.key(-6);
		assertEquals(3, p.state());
		p.key(-3);
		p.key(-3);
		p.key(-5);
		// This time -7 leads to state -8 instead. Confirming there records one request and stops
		// the screen's loop.
		p.key(-7);
		assertEquals(-8, p.state());
		p.key(-5);
		assertEquals(1, p.requests.size());
		assertEquals(Boolean.FALSE, p.get(p.screen, "running"));
	}

	@Test
	public void continueShowsBothSlots() throws Exception {
		Phone p = new Phone();
		RecordStore rs = RecordStore.openRecordStore("slot0", true);
		// The asserts below show what this record yields: status 3, play time 97500 and icon 1.
		// Slot 1 has no record and reads -1.
		byte[] rec = { 0, 3, 0, 0, 0, 0, 0, 1, 124, -36, 0, 1 };
		rs.addRecord(rec, 0, rec.length);
		rs.closeRecordStore();
		p.toMenu();
		p.key(-5);
		assertEquals(5, p.state());
		assertEquals(3, ((short[]) p.get("Camera", "saveSlotStatus"))[0]);
		assertEquals(97500L, ((long[]) p.get("Camera", "saveSlotPlayTimes"))[0]);
		assertEquals(1, ((int[]) p.get("Camera", "saveSlotIcons"))[0]);
		assertEquals(-1, ((short[]) p.get("Camera", "saveSlotStatus"))[1]);
		Image img = p.shot();
		assertEquals(0xFFFFFF, Phone.pixel(img, 32 + 145 + 1, 58 + 67 + 4));
		// Only slot 0's row is lit white; the empty slot 1's row is not.
		assertNotEquals(0xFFFFFF, Phone.pixel(img, 32 + 145 + 1, 58 + 67 + 72 + 4));

		p.key(-2);
		assertEquals(1, p.num("Camera", "activeSaveSlot"));
		// Confirming an empty slot stays on state 5; -7 returns to the menu on item 1.
		p.key(-5);
		assertEquals(5, p.state());
		p.key(-7);
		assertEquals(3, p.state());
		assertEquals(1, p.num(p.screen, "subIndex"));
	}

	@Test
	public void pauseShowsTheReturnMessageAndAKeyResumes() throws Exception {
		Phone p = new Phone();
		p.toMenu();
		MIDlet midlet = (MIDlet) p.get("GameMidlet", "instance");
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		Image img = p.shot();
		// Paused, the screen is black at the edge, and the band from y 146 to 174 must hold more
		// than 20 bright pixels of text.
		assertEquals(0, Phone.pixel(img, 5, 160));
		int text = 0;
		for (int y = 146; y < 175; y++)
			for (int x = 0; x < 240; x++)
				text += (Phone.pixel(img, x, y) & 0xFF) > 0x80 ? 1 : 0;
		assertTrue(text > 20);
		p.frames(2);
		p.key(-4);
		assertEquals(Boolean.FALSE, p.get(p.screen, "keyWaiting"));

		// Restored, the emulator starts the MIDlet again and its frame thread runs.
		MIDletBridge.getMIDletAccess(midlet).startApp();
		// The sleep gives the restarted frame thread time to run before a key is sent.
		Thread.sleep(700);
		assertEquals(Boolean.FALSE, p.get(p.screen, "keyWaiting"));
		p.key(-4);
		p.call(p.screen, "stopThread");
		assertEquals(Boolean.TRUE, p.get(p.screen, "keyWaiting"));
		// The key that resumes play is not taken as a menu step, so subIndex stays at 1.
		assertEquals(1, p.num(p.screen, "subIndex"));
	}
}
