/**
 * Static formulas that derive a unit's stats from base values and the three modifier arrays
 * statBonuses, statCaps and statValues, clamped to fixed ranges, plus damage, experience and cost
 * formulas. Damage formulas add GameUtil.randomInt(5) - 2, a spread of -2 to +2, and never return
 * less than 1. The level and growth methods write results back into the unit, recomputing derived
 * stats after changing their bases.
 */
public class StatCalc
{
	public static int computeMaxHealth(Unit u) {
		// Percent scaling: base 200 with modifiers 10, 0 and 5 gives 200 * 115 / 100 = 230; the
		// floor of 1 keeps the maximum positive.
		return Math.max(1, u.baseHealth * (100 + u.statBonuses[0] + u.statCaps[0] + u.statValues[0]) / 100);
	}

	public static int computeMaxMana(Unit u) {
		return Math.max(1, u.baseMana * (100 + u.statBonuses[1] + u.statCaps[1] + u.statValues[1]) / 100);
	}

	public static int computeAttack(Unit u) {
		// Unlike health, statCaps[2] is added flat after the percent step: base 50 at 120% plus 5
		// gives 65, clamped to 0..999.
		return Math.min(999, Math.max(u.baseAttack * (100 + u.statBonuses[2] + u.statValues[2]) / 100 + u.statCaps[2], 0));
	}

	public static int computeArmor(Unit u) {
		return Math.min(999, Math.max(u.baseArmor * (100 + u.statBonuses[3] + u.statValues[3]) / 100 + u.statCaps[3], 0));
	}

	public static int computeHealthRegen(Unit u) {
		return Math.min(99, Math.max(u.baseHealthRegen + u.statCaps[6] + u.statBonuses[4] + u.statValues[4], 0));
	}

	public static int computeManaRegen(Unit u) {
		return Math.min(99, Math.max(u.baseManaRegen + u.statCaps[7] + u.statBonuses[5] + u.statValues[5], 0));
	}

	public static int computeCritical(Unit u) {
		return Math.min(100, Math.max(u.attackSpeed + u.statCaps[8] + u.statBonuses[6] + u.statValues[6], 0));
	}

	public static int computeLuck(Unit u) {
		return Math.min(100, Math.max(u.evasion + u.statCaps[9] + u.statBonuses[7] + u.statValues[7], 0));
	}

	public static int computeWalkSpeed(Unit u) {
		return Math.max(u.baseWalkSpeed + u.statValues[8], 0);
	}

	/**
	 * Levels 1 and 2 both need 10 because the loop does not run; from level 2 on the result is 5 *
	 * lvl * (lvl - 1), so level 3 needs 30 and level 60 needs 17700.
	 */
	public static int expForLevel(int lvl) {
		if ((lvl <= 60) && (lvl >= 1)) {
			int xp = 10;
			for (int i = 2; i < lvl; i++)
				xp += i * 10;

			return xp;
		}
		return -1;
	}

	public static int scaleByPercent(Unit u, int percent) {
		return u.maxHealth * percent / 100;
	}

	public static int computeDamageBase(Unit attacker, Unit defender, int element, int power, boolean magic) {
		// Example: attack 80, armor 30, statCaps[5] 0, power 0, not magic, element 1 gives 50 *
		// 100 * 10 / 1000 = 50, then 48 to 52; element must not be zero.
		return Math.max((attacker.attack - defender.armor) * (100 - defender.statCaps[5] + power) * (magic ? 15 : 10) / (1000 * element) + GameUtil.randomInt(5) - 2, 1);
	}

	public static int computeDamageSkill(Unit attacker, Unit defender, int element, int factor, int scaler, boolean magic) {
		return Math.max((attacker.attack - defender.armor) * (100 + attacker.statCaps[4] + factor * scaler) * (magic ? 15 : 10) / (1000 * element) + GameUtil.randomInt(5) - 2, 1);
	}

	public static int computeDamageBonus(Unit attacker, Unit defender, int element, int factor, int scaler, boolean magic) {
		int dmg = 1;

		// Deals damage only when the attacker's armor is higher, otherwise exactly 1.
		if (attacker.armor > defender.armor) {
			// The divisor is 3000 rather than 1000, so an armor gap of 30 at 100% and element 1
			// gives 10 before the random spread.
			dmg = Math.max((attacker.armor - defender.armor) * (100 + attacker.statCaps[4] + factor * scaler) * (magic ? 15 : 10) / (3000 * element) + GameUtil.randomInt(5) - 2, 1);
		}

		return dmg;
	}

	public static int computeDamageCombo(Unit attacker, Unit defender, int element, int factor, int a, int b, boolean magic) {
		return Math.max((attacker.attack - defender.armor) * (100 + attacker.statCaps[4] + (a - b) * factor) * (magic ? 15 : 10) / (3000 * element) + GameUtil.randomInt(5) - 2, 1);
	}

	public static int computeHealing(int base, int level, Unit u) {
		return Math.min(100, Math.max(base + level * 3 + u.statBonuses[7], 0));
	}

	/**
	 * Each base is raised before its derived value is recomputed, and health and mana are refilled
	 * last so they equal the new maxima.
	 */
	public static void levelUpStats(Monster u) {
		u.baseHealth += 5;
		u.maxHealth = computeMaxHealth(u);
		u.baseMana += 3;
		u.maxMana = computeMaxMana(u);
		u.baseAttack += 2;
		u.attack = computeAttack(u);
		u.baseArmor += 1;
		u.armor = computeArmor(u);
		u.rangeBonus += 2;
		u.critChance += 2;
		u.health = u.maxHealth;
		u.mana = u.maxMana;
	}

	public static void gainAttack(Monster u, int exp) {
		u.rangeTiles += exp;
		// Same formula as computeAttack, applied to the rangeTiles growth field.
		u.mapX = Math.min(999, Math.max(u.rangeTiles * (100 + u.statBonuses[2] + u.statValues[2]) / 100 + u.statCaps[2], 0));
		u.tileX += exp * 5;
		u.assists = Math.max(1, u.tileX * (100 + u.statBonuses[0] + u.statCaps[0] + u.statValues[0]) / 100);
		u.dropChance += 1;
	}

	/**
	 * Mirrors gainAttack: moveCount and mapY follow the armor formula, while defenseBase grows by
	 * 3 per exp and gold follows the max-mana formula.
	 */
	public static void gainDefense(Monster u, int exp) {
		u.moveCount += exp;
		u.mapY = Math.min(999, Math.max(u.moveCount * (100 + u.statBonuses[3] + u.statValues[3]) / 100 + u.statCaps[3], 0));
		u.defenseBase += exp * 3;
		u.gold = Math.max(1, u.defenseBase * (100 + u.statBonuses[1] + u.statCaps[1] + u.statValues[1]) / 100);
		u.dropItem += 1;
	}

	/**
	 * Undoes gainAttack for the same exp, as long as the modifier arrays have not changed, since
	 * every base change is a plain add and the derived values are recomputed.
	 */
	public static void loseAttack(Monster u, int exp) {
		u.rangeTiles -= exp;
		u.mapX = Math.min(999, Math.max(u.rangeTiles * (100 + u.statBonuses[2] + u.statValues[2]) / 100 + u.statCaps[2], 0));
		u.tileX -= exp * 5;
		u.assists = Math.max(1, u.tileX * (100 + u.statBonuses[0] + u.statCaps[0] + u.statValues[0]) / 100);
		u.dropChance -= 1;
	}

	public static void loseDefense(Monster u, int exp) {
		u.moveCount -= exp;
		u.mapY = Math.min(999, Math.max(u.moveCount * (100 + u.statBonuses[3] + u.statValues[3]) / 100 + u.statCaps[3], 0));
		u.defenseBase -= exp * 3;
		u.gold = Math.max(1, u.defenseBase * (100 + u.statBonuses[1] + u.statCaps[1] + u.statValues[1]) / 100);
		u.dropItem -= 1;
	}

	public static int healthCostForLevel(int lvl, MapData pd) {
		// startX must be nonzero; at level 1 this returns healthCost unscaled.
		return Math.max(pd.healthCost * (pd.startX + lvl - 1) / pd.startX, 0);
	}

	/**
	 * Example: manaCost 10, startX 4, level 3 gives 10 * 6 / 4 = 15.
	 */
	public static int manaCostForLevel(int lvl, MapData pd) {
		return Math.max(pd.manaCost * (pd.startX + lvl - 1) / pd.startX, 0);
	}

	public static void applyGrowthA(Hero h) {
		// Health and the max are set together; the other two stats grow by level on every call.
		h.health = (h.maxHealth = h.baseHealth + h.level * 30);
		h.attack = (h.baseAttack += h.level * 4);
		h.armor = (h.baseArmor += h.level);
	}

	public static void applyGrowthB(Hero h) {
		h.health = (h.maxHealth = h.baseHealth + h.level * 20);
		// The += makes growth cumulative: a second call at the same level adds another level * 3
		// attack.
		h.attack = (h.baseAttack += h.level * 3);
		h.armor = (h.baseArmor += h.level * 2);
	}

	public static int computeHitDamage(Monster attacker, PlayerStats defender, boolean magic) {
		return Math.max((defender.cooldown - attacker.armor) * (100 - attacker.statCaps[5] + defender.hp) * (magic ? 15 : 10) / 1000 + GameUtil.randomInt(5) - 2, 1);
	}

	public static int computeSkillDamage(Hero attacker, PlayerStats defender, boolean magic) {
		return Math.max((defender.cooldown - attacker.armor) * (100 + defender.timer + defender.hp * defender.score) * (magic ? 15 : 10) / 1000 + GameUtil.randomInt(5) - 2, 1);
	}
}
