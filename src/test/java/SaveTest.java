/*
 * These tests drive the in-game menu through Phone on top of a new game in play. The menu is
 * opened with a one-frame tap of the left soft key, since play reads held keys only once a frame.
 * Inside the menu, the up and down keys and fire act on each press. The checks cover the bag held
 * in a static of Camera, the stats that equipment changes, the save slot records, and the game as
 * reloaded after a continue or a death.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The in-game menu with the bag, equipment, saving, continuing, quitting and the reload after
 * death. A new game's bag holds, after the wooden sword and the armour are put on: the iron
 * sword, two health potions, a mana potion and an elixir for level 3.
 */
public class SaveTest {
	static Vector bag(Phone p) throws Exception {
		return (Vector) p.get("Camera", "bagItems");
	}

	static int id(Phone p, Object item) throws Exception {
		return p.num(item, "itemId");
	}

	/** Opens the in-game menu and moves its cursor to the entry. */
	static void choose(Phone p, int entry) throws Exception {
		// Up and down wrap around the seven entries, so entry may be 0 to 6.
		p.tap(-6);
		for (int i = 0; i < entry; i++)
			p.key(-2);
		p.key(-5);
	}

	@Test
	public void theMenuOpensOverPausedPlayMovesAndCloses() throws Exception {
		Phone p = new Phone();
		p.play();
		Object cam = p.camera();
		Object slime = p.unit("Hero", 0);
		p.tap(-6);
		assertEquals(3, p.num(cam, "currentState"));
		assertEquals(7, ((int[][]) p.get(p.get(cam, "menu"), "items")).length);
		// Up from entry 0 wraps to entry 6, and two downs from there go 6 to 0 to 1.
		p.key(-1);
		assertEquals(6, p.num(p.get(cam, "menu"), "index"));
		p.key(-2);
		p.key(-2);
		assertEquals(1, p.num(p.get(cam, "menu"), "index"));
		// The unit's frameTimer stays the same through five frames, which shows play is paused
		// behind the menu.
		int timer = p.num(slime, "frameTimer");
		p.frames(5);
		assertEquals(timer, p.num(slime, "frameTimer"));
		Image img = p.shot();
		assertEquals(0x4A2E1A, Phone.pixel(img, 40, 70));
		assertEquals(0xFFE000, Phone.pixel(img, 46, 58 + 14 + 16 + 5));
		p.key(-7);
		assertEquals(0, p.num(cam, "currentState"));
	}

	@Test
	public void potionsRestoreAndLeaveTheBagWhileItemsAboveTheLevelStay() throws Exception {
		Phone p = new Phone();
		p.play();
		Object pl = p.player();
		Vector popups = (Vector) p.get(p.camera(), "popups");
		p.set(pl, "health", 50);
		// Entry 1 is a health potion. It raises health from 50 to 105 and leaves the bag, which
		// goes from five items to four.
		choose(p, 1);
		assertEquals(105, p.num(pl, "health"));
		assertEquals(4, bag(p).size());
		assertEquals(-4, p.num(popups.lastElement(), "value"));
		// Two downs reach entry 3, the level-3 elixir with id 5. It does nothing at level 1, so
		// the bag keeps it and the count stays at four.
		p.key(-2);
		p.key(-2);
		p.key(-5);
		assertEquals(5, id(p, bag(p).elementAt(3)));
		assertEquals(4, bag(p).size());
		assertEquals(-1, p.num(popups.lastElement(), "value"));
	}

	@Test
	public void equippingSwapsPiecesAndKeepsStatsBalanced() throws Exception {
		Phone p = new Phone();
		p.play();
		Object pl = p.player();
		// The caps are cloned so the final check compares them against values taken before any
		// equipping.
		int[] caps = ((int[]) p.get(pl, "statCaps")).clone();
		Image[] images = (Image[]) p.get(p.get("Game", "instance"), "images");
		assertEquals(15, p.num(pl, "attack"));
		assertEquals(0x3060F0, Phone.pixel(images[1], 8, 10));
		// Entry 0, the iron sword with id 1, goes into slot 0 and the wooden sword with id 0 moves
		// to the end of the bag. Attack rises from 15 to 20, and the player's image 1 is
		// recoloured.
		choose(p, 0);
		assertEquals(1, id(p, ((Object[]) p.get(pl, "itemSlots"))[0]));
		assertEquals(0, id(p, bag(p).lastElement()));
		assertEquals(20, p.num(pl, "attack"));
		assertEquals(0x40E0F0, Phone.pixel(images[1], 8, 10));
		// Four downs reach the wooden sword, now the fifth and last item. Equipping it puts back
		// the attack, maxHealth and caps as they were.
		for (int i = 0; i < 4; i++)
			p.key(-2);
		p.key(-5);
		assertEquals(0, id(p, ((Object[]) p.get(pl, "itemSlots"))[0]));
		assertEquals(15, p.num(pl, "attack"));
		assertEquals(110, p.num(pl, "maxHealth"));
		assertArrayEquals(caps, (int[]) p.get(pl, "statCaps"));
	}

	@Test
	public void aSavedGameContinuesWhereItWasSaved() throws Exception {
		Phone p = new Phone();
		p.play();
		Object pl = p.player();
		p.place(pl, 184, 200, 1);
		p.set(pl, "health", 80);
		p.set(pl, "exp", 7);
		choose(p, 0);
		// Five downs from entry 0 reach entry 5, which saves the game and closes the menu.
		for (int i = 0; i < 5; i++)
			p.key(-2);
		p.key(-5);
		assertEquals(0, p.num(p.camera(), "currentState"));
		long saved = ((Long) p.get("Camera", "lastTickTime")).longValue();

		// Entry 6 quits and fades to the main menu. Its first fire opens the slot list in state 5,
		// which shows slot 0 as used with the saved play time, and a second fire loads that slot
		// in state 13.
		choose(p, 6);
		assertEquals(16, p.state());
		p.until(3, 20);
		p.key(-5);
		assertEquals(5, p.state());
		assertEquals(1, ((short[]) p.get("Camera", "saveSlotStatus"))[0]);
		assertEquals(saved, ((long[]) p.get("Camera", "saveSlotPlayTimes"))[0]);
		assertEquals(0, ((int[]) p.get("Camera", "saveSlotIcons"))[0]);

		p.key(-5);
		assertEquals(13, p.state());
		p.until(11, 30);
		pl = p.player();
		assertEquals(184, p.num(pl, "posX"));
		assertEquals(200, p.num(pl, "posY"));
		assertEquals(80, p.num(pl, "health"));
		assertEquals(7, p.num(pl, "exp"));
		assertEquals(20, p.num(pl, "attack"));
		assertEquals(1, id(p, ((Object[]) p.get(pl, "itemSlots"))[0]));
		// The bag as saved: two health potions, the mana potion, the elixir, and then the wooden
		// sword that the iron sword replaced.
		int[] ids = { 3, 3, 4, 5, 0 };
		assertEquals(ids.length, bag(p).size());
		for (int i = 0; i < ids.length; i++)
			assertEquals(ids[i], id(p, bag(p).elementAt(i)));
		assertEquals(1 << 30, ((int[]) p.get("Camera", "flagWords"))[0]);
		assertTrue(((Long) p.get("Camera", "lastTickTime")).longValue() > saved);
		assertEquals(6, p.num(p.camera(), "currentState"));
		// Each sprite is loaded once, so a load after a quit does not count it twice.
		assertEquals(1, p.loads(100));
		assertEquals(1, p.loads(201));
	}

	@Test
	public void quittingFadesToTheMenuAndFreesPlay() throws Exception {
		Phone p = new Phone();
		p.play();
		Object cam = p.camera();
		p.tap(-6);
		// Up from entry 0 wraps to entry 6, which quits. Quitting frees the images and brings
		// every listed sprite's count back to zero.
		p.key(-1);
		p.key(-5);
		assertEquals(16, p.state());
		assertNull(p.get(cam, "backgroundImage"));
		assertNull(p.get(cam, "images2"));
		assertNull(p.get("SpriteAnimation", "tileImages"));
		for (int sprite : new int[] { 100, 110, 111, 120, 201, 203, 220, 305 })
			assertEquals(0, p.loads(sprite));
		p.until(3, 20);
		assertEquals(3, p.state());

		// A new game after it opens on its dialog, with no menu left over.
		p.key(-3);
		p.key(-5);
		p.until(15, 40);
		assertEquals(0, p.num(p.camera(), "currentState"));
		// A fresh game gets all five bag items back.
		assertEquals(5, bag(p).size());
	}

	@Test
	public void deathReloadsTheSavedGame() throws Exception {
		Phone p = new Phone();
		p.play();
		// The game is saved at its start, before anything changes.
		choose(p, 5);
		Object pl = p.player();
		p.place(pl, 216, 232, 1);
		p.set(pl, "health", 1);
		// With 1 health at this spot the player dies within 60 frames, which brings state 10. The
		// saved start is then loaded again, at full health.
		p.until(10, 60);
		assertEquals(10, p.state());
		p.until(11, 30);
		pl = p.player();
		assertEquals(56, p.num(pl, "posX"));
		assertEquals(72, p.num(pl, "posY"));
		assertEquals(110, p.num(pl, "health"));
		assertEquals(0, p.num(pl, "state"));
		assertEquals(6, p.num(p.camera(), "currentState"));
		assertEquals(1, p.loads(100));
		assertEquals(1, p.loads(201));
		assertEquals(1, p.loads(110));
	}
}
