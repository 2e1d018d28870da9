/**
 * A plain record of public fields with no behaviour, which callers read and write directly. Every
 * field starts at the Java default of zero or false, except equipSlots, which each instance
 * allocates as its own three-byte array. Values are stored as bytes, shorts, ints or booleans, so
 * anything written must fit the declared type's range.
 */
public class StatBlock
{
	public short hitPoints;
	public byte attackLevel;
	public byte defenseLevel;
	public short maxHitPoints;
	public short strength;
	public boolean flagA;
	public byte speedLevel;
	public byte magicLevel;
	public byte luckLevel;
	public short maxMagic;
	public byte skillA;
	public byte skillB;
	public short exp;
	public short nextExp;
	public byte rank;
	public int gold;
	public short weight;
	public byte itemA;
	public byte itemB;
	public byte itemC;
	public byte itemD;
	public short shopLevel;
	public byte[] equipSlots = new byte[3];
	public short buffAttack;
	public short buffDefense;
	public boolean isPoisoned;
	public boolean isSilenced;
	public boolean isStunned;
	public boolean isBlinded;
	public boolean isSleeping;
	public boolean isConfused;
	public byte statusA;
	public short buffSpeed;
	public short buffMagic;
	public short buffLuck;
	public byte statusB;
	public byte statusC;
	public byte statusD;
	public byte statusE;
	public short buffEvasion;
	public int totalTime;
	public byte traitA;
	public byte traitB;
	public byte traitC;
	public boolean hasAura;
	public boolean hasShield;
	public boolean hasCharm;
	public boolean hasMark;
	public int startTick;
	public int endTick;
}
