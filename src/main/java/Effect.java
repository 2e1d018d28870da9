/**
 * One status record of status.bin: its type (see Unit.applyEffect), nine stat amounts, the spell
 * it casts on units it gathers, the overlay sprite (negative for none), the icon cell in
 * digitImages[30] and its full duration in ticks.
 */
public class Effect {
	public byte type;
	public short stat0;
	public short stat1;
	public short stat2;
	public short stat3;
	public short stat4;
	public short stat5;
	public short stat6;
	public short stat7;
	public short stat8;
	public short spellId;
	public short spawnRef;
	public byte iconCell;
	public int duration;
}
