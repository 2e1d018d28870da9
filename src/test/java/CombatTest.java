/*
 * Each test builds a fresh Phone, starts play, then reads and writes game fields and calls methods
 * by name through it. It moves units with place, drives input with tap, press and frame counts,
 * and asserts on state codes, health, mana and slot arrays. Units are looked up by kind and index,
 * so the tests rely on the order in which the map creates them.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/**
 * Fighting on map 20: swings, skills, statuses, area effects, enemy attacks and paths, deaths and
 * level-ups, through Camera and the unit classes as play joins them.
 */
public class CombatTest {
	/**
	 * Probes unit(kind, n) upward from 0 and stops at the first null. The result is a count only
	 * if indices have no gaps; with two heroes left it returns 2.
	 */
	static int count(Phone p, String kind) throws Exception {
		int n = 0;
		while (p.unit(kind, n) != null)
			n++;
		return n;
	}

	@Test
	public void aSwingHitsTheEnemyInFrontOnce() throws Exception {
		Phone p = new Phone();
		p.play();
		Object pl = p.player();
		Object front = p.unit("Hero", 0);
		Object behind = p.unit("Hero", 1);
		((int[][]) p.get(front, "skillSlots"))[0][2] = 10000;
		((int[][]) p.get(behind, "skillSlots"))[0][2] = 10000;
		p.place(behind, 184, 184, 1);
		p.place(pl, 200, 184, 1);
		// One tap puts the player in state 2 and the front enemy in state 4. The 17 to 21 window
		// is the same one damageIsAtLeastOneAndVariesByTwo checks for attack 15 against armor 2.
		p.tap(-5);
		assertEquals(2, p.num(pl, "state"));
		int damage = 40 - p.num(front, "health");
		assertTrue("damage " + damage, damage >= 17 && damage <= 21);
		assertEquals(4, p.num(front, "state"));
		assertEquals(1, ((Vector) p.get(p.camera(), "popups")).size());
		// Two more frames leave health where the first hit left it, so the swing lands once. The
		// enemy behind the player is never touched.
		p.frames(2);
		assertEquals(40 - damage, p.num(front, "health"));
		assertEquals(40, p.num(behind, "health"));
		p.frames(2);
		// Four frames after the swing, the player is back in state 0.
		assertEquals(0, p.num(pl, "state"));
	}

	@Test
	public void aSkillPaysCoolsDownAndTurnsToTheNearestEnemy() throws Exception {
		Phone p = new Phone();
		p.play();
		Object pl = p.player();
		Object slime = p.unit("Hero", 0);
		p.place(pl, 200, 184, 3);
		// The player faces 3 when the skill starts but ends up facing 1, toward the slime. Mana
		// drops to 22 and skillRows[1][2] reads 29.
		p.tap(49);
		assertEquals(7, p.num(pl, "state"));
		assertEquals(22, p.num(pl, "mana"));
		assertEquals(1, p.num(pl, "direction"));
		assertEquals(29, ((short[][]) p.get(pl, "skillRows"))[1][2]);
		assertTrue(p.num(slime, "health") < 40);
		p.frames(3);
		assertEquals(0, p.num(pl, "state"));
		// Three frames later the player is idle again, yet a second tap starts nothing and costs
		// no mana.
		p.tap(49);
		assertEquals(0, p.num(pl, "state"));
		assertEquals(22, p.num(pl, "mana"));
	}

	@Test
	public void aClearedSkillCastsThroughSprite203ThenStrikesWithItsStatus() throws Exception {
		Phone p = new Phone();
		p.play();
		Object pl = p.player();
		assertEquals(15, p.num(pl, "attack"));
		// State 3 holds through at least ten frames and turns into state 7 by the twelfth, when
		// mana has dropped to 18.
		p.tap(57);
		assertEquals(3, p.num(pl, "state"));
		p.frames(10);
		assertEquals(3, p.num(pl, "state"));
		p.frames(2);
		assertEquals(7, p.num(pl, "state"));
		assertEquals(18, p.num(pl, "mana"));
		assertEquals(3, ((int[][]) p.get(pl, "buffSlots"))[0][0]);
		// Worked: 12 * 150 / 100 is 18, plus 3 gives 21, the same attack that effectTable[3] gives
		// in the next test.
		assertEquals(12 * 150 / 100 + 3, p.num(pl, "attack"));
	}

	@Test
	public void statusesRunOutAndRestoreStats() throws Exception {
		Phone p = new Phone();
		p.play();
		Object pl = p.player();
		Object[] effects = (Object[]) p.get("Camera", "effectTable");
		// With false as its first argument, effect 3 raises attack from 15 to 21. It holds for
		// exactly 100 frames; the 101st restores 15 and empties buff slot 0 back to -1.
		p.call(p.camera(), "applyItemEffect", false, effects[3], pl);
		assertEquals(21, p.num(pl, "attack"));
		p.frames(100);
		assertEquals(21, p.num(pl, "attack"));
		p.frame();
		assertEquals(15, p.num(pl, "attack"));
		assertEquals(-1, ((int[][]) p.get(pl, "buffSlots"))[0][0]);

		p.call(p.camera(), "applyItemEffect", true, effects[1], pl);
		// regenTimer is zeroed so that any change in health comes only from the status.
		p.set(pl, "regenTimer", 0);
		int health = p.num(pl, "health");
		p.frames(49);
		assertEquals(health, p.num(pl, "health"));
		p.frame();
		// Health stays put for 49 frames and drops by 5 on the 50th.
		assertEquals(health - 5, p.num(pl, "health"));
	}

	@Test
	public void areaEffectsGatherTheOtherSideWithinTheirRadius() throws Exception {
		Phone p = new Phone();
		p.play();
		Object cam = p.camera();
		Object pl = p.player();
		Object a = p.unit("Hero", 0);
		Object b = p.unit("Hero", 1);
		p.place(p.unit("Mob", 0), 110, 110, 2);
		p.place(a, 130, 100, 2);
		p.place(b, 130, 130, 2);
		p.place(pl, 100, 100, 2);
		Vector list = new Vector();
		// Called with -1 and 0, only a is gathered. The mob at (110, 110) is closer to the caller
		// but is not taken.
		p.call(cam, "collectTargets", 100, 100, pl, -1, 0, 40, list, false);
		assertEquals(1, list.size());
		assertSame(a, list.elementAt(0));
		// The list is not cleared between these calls, so its size of 2 includes the entry left by
		// the first call.
		p.call(cam, "collectTargets", 100, 100, pl, 1, 1, 40, list, false);
		assertEquals(2, list.size());
		p.call(cam, "collectTargets", 100, 100, pl, 1, 1, 40, list, false);
		// Applying status 1 a second time leaves b's debuff slot 1 empty, so a repeated status
		// does not take a second slot.
		assertEquals(1, ((int[][]) p.get(b, "debuffSlots"))[0][0]);
		assertEquals(-1, ((int[][]) p.get(b, "debuffSlots"))[1][0]);

		list.removeAllElements();
		// With a as the source, the player is the one gathered, so which side is gathered depends
		// on the source unit.
		p.call(cam, "collectTargets", 130, 100, a, -1, 0, 40, list, false);
		assertEquals(1, list.size());
		assertSame(pl, list.elementAt(0));
	}

	@Test
	public void enemiesShootProjectilesThatHurtThePlayer() throws Exception {
		Phone p = new Phone();
		p.play();
		Object pl = p.player();
		p.place(pl, 216, 232, 1);
		int health = p.num(pl, "health");
		boolean flew = false;
		// The loop ends on the first health loss or after 40 frames. flew records whether a
		// projectile existed in any of those frames.
		for (int i = 0; i < 40 && p.num(pl, "health") == health; i++) {
			p.frame();
			flew |= count(p, "Projectile") > 0;
		}
		assertTrue(flew);
		assertTrue(p.num(pl, "health") < health);
		// A hit player shows state 4, the same code a hit enemy shows.
		assertEquals(4, p.num(pl, "state"));
	}

	@Test
	public void enemiesWalkAroundAWallToThePlayer() throws Exception {
		Phone p = new Phone();
		p.play();
		Object pl = p.player();
		Object slime = p.unit("Hero", 2);
		((int[][]) p.get(slime, "skillSlots"))[0][2] = 10000;
		((int[][]) p.get(slime, "skillSlots"))[1][2] = 10000;
		boolean[][] blocked = (boolean[][]) p.get(p.camera(), "blocked");
		p.place(slime, 184, 168, 2);
		p.place(pl, 136, 168, 2);
		// The slime is checked every frame for 150 frames, and it never stands on a blocked tile,
		// indexed as blocked[posY / 16][posX / 16].
		for (int i = 0; i < 150; i++) {
			p.frame();
			assertFalse(blocked[p.num(slime, "posY") / 16][p.num(slime, "posX") / 16]);
		}
		int x = p.num(slime, "posX");
		int y = p.num(slime, "posY");
		// The slime stops at a tile center (8 mod 16), one tile (16 px by Manhattan distance) from
		// the player.
		assertEquals(8, x % 16);
		assertEquals(8, y % 16);
		assertEquals(16, Math.abs(x - 136) + Math.abs(y - 168));

		// A wall tile is never reached, so the path to it is empty and the enemy stays.
		assertTrue(blocked[7][4]);
		p.call(slime, "resetPath");
		// setPathTo takes the column, then the row, matching blocked[7][4].
		p.call(slime, "setPathTo", 4, 7);
		assertEquals(0, ((int[][]) p.get(slime, "waypoints")).length);
	}

	@Test
	public void aDeadEnemyBlinksLeavesAndItsExperienceLevelsThePlayer() throws Exception {
		Phone p = new Phone();
		p.play();
		Object pl = p.player();
		Object slime = p.unit("Hero", 0);
		// At health 1 a single swing kills. The enemy shows state 4, then state 9 four frames
		// later, and leaves the list four frames after that.
		p.set(slime, "health", 1);
		p.place(pl, 200, 184, 1);
		p.tap(-5);
		assertEquals(4, p.num(slime, "state"));
		p.frames(4);
		assertEquals(9, p.num(slime, "state"));
		p.frames(4);
		assertEquals(2, count(p, "Hero"));
		assertEquals(6, p.num(pl, "exp"));

		// exp 10 does not level up but 11 does, and the 10 is taken off, leaving 1.
		p.set(pl, "exp", 10);
		p.call(pl, "levelUp");
		assertEquals(1, p.num(pl, "level"));
		p.set(pl, "exp", 11);
		p.call(pl, "levelUp");
		assertEquals(2, p.num(pl, "level"));
		assertEquals(1, p.num(pl, "exp"));
		assertEquals(10, p.num(pl, "nextExp"));
		// Worked: 105 * 110 / 100 = 115 under int division; health is refilled to that maximum.
		assertEquals(105 * 110 / 100, p.num(pl, "maxHealth"));
		assertEquals(p.num(pl, "maxHealth"), p.num(pl, "health"));
	}

	@Test
	public void thePlayersDeathPlaysThenFadesToTheMenuWithoutASave() throws Exception {
		Phone p = new Phone();
		p.play();
		Object pl = p.player();
		p.place(pl, 216, 232, 1);
		p.set(pl, "health", 1);
		// Placed where enemy fire reaches and left at 1 health, the player dies, passing state 9
		// on the way to game state 16, then 3.
		p.until(16, 60);
		assertEquals(9, p.num(pl, "state"));
		assertEquals(16, p.state());
		p.until(3, 20);
		assertEquals(3, p.state());
	}

	@Test
	public void damageIsAtLeastOneAndVariesByTwo() throws Exception {
		Phone p = new Phone();
		p.play();
		Object a = p.newInstance("Hero");
		Object d = p.newInstance("Hero");
		p.set(a, "attack", 15);
		p.set(d, "armor", 2);
		for (int i = 0; i < 50; i++) {
			// Fifty tries all stay inside 17 to 21, and armor 40 brings the result down to the
			// floor of 1.
			int damage = ((Integer) p.call("StatCalc", "computeDamageBase", a, d, 1, 50, false)).intValue();
			assertTrue(damage >= 17 && damage <= 21);
		}
		p.set(d, "armor", 40);
		assertEquals(1, ((Integer) p.call("StatCalc", "computeDamageBase", a, d, 1, 50, false)).intValue());

		// The bonus grows with the attacker's armor lead: 10 ahead gives 10 * 300 * 10 / 3000.
		p.set(a, "armor", 50);
		int bonus = ((Integer) p.call("StatCalc", "computeDamageBonus", a, d, 1, 200, 1, false)).intValue();
		// The worked bonus is 10, and a spread of two either way gives the 8 to 12 window.
		assertTrue(bonus >= 8 && bonus <= 12);
	}
}
