/**
 * Item definition read from the packed record table.
 */
public class ItemData {

   public int   itemId;
  public byte  kind;
    public byte  tier;
    public byte   slot;
    public byte requiredLevel;
    public byte hpBonus;
    public byte manaBonus;
    public byte defBonus;
    public byte spdBonus;
    public byte healthRegenBonus;
    public byte manaRegenBonus;
    public byte criticalBonus;
    public byte luckBonus;
    public byte effectId;
    public short attackBonus;
    public short armorBonus;
    public byte  level;
    public short useCost;
    public short duration;
    public short imageId;
    public short weight;
    public short value;

    /**
     * Shared record table for every item; load and readSlot index it as itemIdx * recordSize plus
     * a byte offset, so both statics must be set before either is called.
     */
    static byte[] data = null;
    /**
     * Bytes per record; load reads offsets 1 through 23 of each record.
     */
    static short recordSize;

    // -------------------------------------------------------------------------
    // load()
    // -------------------------------------------------------------------------
    public void load(int itemIdx) {

        // The id is the record index itself; byte 0 of the record is never read.
        this.itemId = itemIdx;
        kind         = data[itemIdx * recordSize + 1];
        tier         = data[itemIdx * recordSize + 2];
        slot         = data[itemIdx * recordSize + 3];
        // Two-byte fields at offsets 4, 9, 11, 20 and 22 are read big-endian through readShort.
        imageId      = readShort(itemIdx * recordSize + 4);
        requiredLevel = data[itemIdx * recordSize + 6];
        hpBonus      = data[itemIdx * recordSize + 7];
        manaBonus    = data[itemIdx * recordSize + 8];
        attackBonus  = readShort(itemIdx * recordSize + 9);
        armorBonus   = readShort(itemIdx * recordSize + 11);
        defBonus     = data[itemIdx * recordSize + 13];
        spdBonus     = data[itemIdx * recordSize + 14];
        healthRegenBonus = data[itemIdx * recordSize + 15];
        manaRegenBonus = data[itemIdx * recordSize + 16];
        criticalBonus = data[itemIdx * recordSize + 17];
        luckBonus    = data[itemIdx * recordSize + 18];
        effectId     = data[itemIdx * recordSize + 19];
        useCost      = readShort(itemIdx * recordSize + 20);
        // Derived rather than stored: useCost 100 gives duration 25, and integer division drops
        // any remainder.
        duration     = (short) (useCost / 4);
        weight       = readShort(itemIdx * recordSize + 22);
        // Derived from weight: weight 2 gives 2*2*200+300 = 1100. The short cast wraps once the
        // int result passes 32767, first at weight 13 (34100).
        value        = (short) (weight * weight * 200 + 300);
        level        = 1;
    }

    // -------------------------------------------------------------------------
    // readShort()
    // -------------------------------------------------------------------------
    private short readShort(int offset) {
        // Masking each byte to 0..255 stops sign extension before the high byte is shifted; bytes
        // 0x01 and 0x2C give 300, and results above 0x7FFF turn negative in the short.
        return (short) (((short) (0xFF & data[offset]) << 8) | (short) (0xFF & data[offset + 1]));
    }

    // -------------------------------------------------------------------------
    // readSlot()
    // -------------------------------------------------------------------------
    public static int readSlot(int itemIdx) {
        // Reads byte 3, which load() stores in slot.
        return data[itemIdx * recordSize + 3];
    }
}
