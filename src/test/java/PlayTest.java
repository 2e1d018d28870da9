/*
 * Each test builds its own Phone, which clears both save slots, then drives the game the way a
 * player would: from the main menu into a new game, through the opening dialog and the veil, and
 * into play. Frames are stepped one at a time, so every assertion lands on a known frame. The
 * checks read the game's fields by reflection: player and camera positions, parsed records,
 * sub-states and pixel colours from a painted shot.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A new game loaded into play, walking, the view, the sub-states and the records play reads.
 */
public class PlayTest {
	@Test
	public void newGameLoadsMap20AndAHeldArrowWalksToAWall() throws Exception {
		Phone p = new Phone();
		p.toMenu();
		// Fire on main menu item 0 starts the new game in state 4, which advances stepIndex by one
		// each frame from 1 to 20; the frame after step 20 opens the dialog state 15.
		p.key(-3);
		p.key(-5);
		assertEquals(4, p.state());
		for (int step = 1; step <= 20; step++) {
			p.frame();
			assertEquals(step, p.num(p.screen, "stepIndex"));
		}
		p.frame();
		assertEquals(15, p.state());
		// The left soft key skips the dialog, and twelve frames carry the veil through into play,
		// state 11.
		p.key(-6);
		p.frames(12);
		assertEquals(11, p.state());
		assertEquals(20, p.num("Camera", "currentId"));
		Object pl = p.player();
		assertEquals(56, p.num(pl, "posX"));
		assertEquals(72, p.num(pl, "posY"));
		assertEquals(1, p.num(pl, "level"));
		assertEquals(110, p.num(pl, "maxHealth"));

		p.press(-3);
		// Three frames move the player from 56 to 44, so 4 pixels a frame. Ten more at that pace
		// would end at 4, but the walk stops at 24, and three frames after the release it still
		// stands there.
		p.frames(3);
		assertEquals(44, p.num(pl, "posX"));
		assertEquals(3, p.num(pl, "direction"));
		p.frames(10);
		p.release(-3);
		assertEquals(24, p.num(pl, "posX"));
		p.frames(3);
		assertEquals(24, p.num(pl, "posX"));
	}

	@Test
	public void wallsStopTheFeetOnEverySide() throws Exception {
		Phone p = new Phone();
		p.play();
		Object pl = p.player();
		// The wall row 7 spans columns 4 to 10; its top edge is y 112.
		p.place(pl, 88, 100, 2);
		// One tapped frame moves the player from 100 to 104. The second tap is refused, so 104 is
		// as close to the top edge at 112 as the player may come.
		p.tap(-2);
		assertEquals(104, p.num(pl, "posY"));
		p.tap(-2);
		assertEquals(104, p.num(pl, "posY"));
		p.place(pl, 88, 140, 0);
		// From below, the same wall lets the player move from 140 to 136 and no further.
		p.tap(-1);
		assertEquals(136, p.num(pl, "posY"));
		p.tap(-1);
		assertEquals(136, p.num(pl, "posY"));
		// Column 10 below it: walking right from column 9 stops at its left edge x 160.
		p.place(pl, 148, 150, 1);
		// A tap moves the player from 148 to 152, and the next one stops short of the edge at 160.
		p.tap(-4);
		assertEquals(152, p.num(pl, "posX"));
		p.tap(-4);
		assertEquals(152, p.num(pl, "posX"));
		p.place(pl, 56, 150, 1);
		// Key 54 is MIDP's keypad 6, which walks right like the arrow does: 56 to 60.
		p.tap(54);
		assertEquals(60, p.num(pl, "posX"));
	}

	@Test
	public void theViewFollowsThePlayerInsideTheMap() throws Exception {
		Phone p = new Phone();
		p.play();
		Object cam = p.camera();
		// scrollTo centres the view on a 240 by 320 screen and clamps it to the map. For 10, 10
		// the offsets would be negative, so they clamp to 0. For 200, 250 they are 200 - 120 = 80
		// and 250 - 160 = 90. For 1000, 1000 they clamp to the far edge of a map 24 by 26 tiles of
		// 16 pixels.
		p.call(cam, "scrollTo", 10, 10);
		assertEquals(0, p.num("Camera", "cameraX"));
		assertEquals(0, p.num("Camera", "cameraY"));
		p.call(cam, "scrollTo", 200, 250);
		assertEquals(80, p.num("Camera", "cameraX"));
		assertEquals(90, p.num("Camera", "cameraY"));
		p.call(cam, "scrollTo", 1000, 1000);
		assertEquals(24 * 16 - 240, p.num("Camera", "cameraX"));
		assertEquals(26 * 16 - 320, p.num("Camera", "cameraY"));

		Object pl = p.player();
		p.place(pl, 184, 200, 2);
		// The tap moves the player down to y 204, and the view follows by itself: 204 - 160 = 44
		// and 184 - 120 = 64.
		p.tap(-2);
		assertEquals(204 - 160, p.num("Camera", "cameraY"));
		assertEquals(184 - 120, p.num("Camera", "cameraX"));
	}

	@Test
	public void theMapDrawsTilesWallsBackdropAndUnitsInTheirColours() throws Exception {
		Phone p = new Phone();
		p.play();
		Image img = p.shot();
		// With the view at 0, 0 each point is in map pixels, and the tile centres are column * 16
		// + 8.
		assertEquals(0x101840, Phone.pixel(img, 8, 200));
		assertEquals(0x2E7D32, Phone.pixel(img, 40, 200));
		assertEquals(0x8C8C8C, Phone.pixel(img, 4 * 16 + 8, 7 * 16 + 8));
		assertEquals(0x1040C0, Phone.pixel(img, 56, 62));
		assertEquals(0x20C020, Phone.pixel(img, 8 * 16 + 8, 4 * 16 + 2));
		assertEquals(0xE02020, Phone.pixel(img, 13 * 16 + 8, 11 * 16 + 2));
		// The HUD: health and mana bars over its panel.
		assertEquals(0xCC0000, Phone.pixel(img, 10, 6));
		assertEquals(0x0044CC, Phone.pixel(img, 10, 15));
		assertEquals(4, ((java.util.Vector) p.get(p.camera(), "animations")).size());
		// The animated water stands at column 4, row 20.
		p.place(p.player(), 88, 296, 2);
		p.frame();
		int water = Phone.pixel(p.shot(), 4 * 16 + 8 - p.num("Camera", "cameraX"), 20 * 16 + 8 - p.num("Camera", "cameraY"));
		assertTrue(water == 0x1E60D0 || water == 0x60A0F0);
	}

	@Test
	public void theMapNameShowsAMomentAndTheVeilLifts() throws Exception {
		Phone p = new Phone();
		p.play();
		Object cam = p.camera();
		// Sub-state 6 shows the map name, which colours this point. It lasts through 20 frames and
		// ends on the 21st.
		p.call(cam, "applyMenuState", (byte) 0, false, (byte) 6, false);
		assertEquals(9450752, Phone.pixel(p.shot(), 65, 62));
		p.frames(20);
		assertEquals(6, p.num(cam, "currentState"));
		p.frame();
		assertEquals(0, p.num(cam, "currentState"));
		assertNotEquals(9450752, Phone.pixel(p.shot(), 65, 62));

		// Sub-state 2 is the veil. Four frames in, the centre is still black while the pixel at
		// 40, 200 already shows the map's tile colour, and ten frames end it.
		p.call(cam, "applyMenuState", (byte) 0, false, (byte) 2, false);
		p.frames(4);
		Image img = p.shot();
		assertEquals(0, Phone.pixel(img, 120, 100));
		assertEquals(0x2E7D32, Phone.pixel(img, 40, 200));
		p.frames(6);
		assertEquals(0, p.num(cam, "currentState"));
	}

	@Test
	public void recordsParseIntoSkillsStatusesEnemiesAndNpcs() throws Exception {
		Phone p = new Phone();
		p.play();
		Object slash = ((Object[]) p.get("Camera", "skills"))[1];
		assertEquals(8, p.num(slash, "manaCost"));
		assertEquals(30, p.num(slash, "flags"));
		assertEquals(32, p.num(slash, "defense"));
		assertEquals(2, p.num(slash, "facing"));
		assertEquals(120, p.num(slash, "stepCount"));
		Object aura = ((Object[]) p.get("Camera", "effectTable"))[2];
		assertEquals(8, p.num(aura, "type"));
		assertEquals(40, p.num(aura, "stat3"));
		assertEquals(1, p.num(aura, "spellId"));
		assertEquals(-1, p.num(aura, "spawnRef"));
		assertEquals(30, p.num(aura, "duration"));

		// The third Hero on the map. Its x is the centre of column 19, and a skill slot of -1 ends
		// its list.
		Object shaman = p.unit("Hero", 2);
		assertEquals(111, p.num(shaman, "spriteId"));
		assertEquals(60, p.num(shaman, "maxHealth"));
		assertEquals(10, p.num(shaman, "exp"));
		assertEquals(19 * 16 + 8, p.num(shaman, "posX"));
		int[][] skills = (int[][]) p.get(shaman, "skillSlots");
		assertEquals(5, skills[0][0]);
		assertEquals(6, skills[1][0]);
		assertEquals(-1, skills[2][0]);
		Object npc = p.unit("Mob", 0);
		assertEquals(120, p.num(npc, "spriteId"));
		assertEquals(0, p.num(npc, "overlayAnimation"));
		assertEquals(4, ((java.util.Vector) p.get(p.camera(), "triggers")).size());
	}
}
