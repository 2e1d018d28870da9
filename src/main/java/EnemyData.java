/**
 * Plain container of public per-enemy values: base stats, spawn settings, rewards, display bytes
 * and several two-dimensional short tables. It has no methods, so each field keeps its Java
 * default until assigned elsewhere.
 */
public class EnemyData {
	public short hpBase;
    public short attackBase;
    public short defenseBase;
    public byte aiMode;
    public byte spawnType;
    public byte spawnRate;
    public byte rank;
    public short[][] attackPatterns;
    public short speed;
    public short gold;
    public byte typeId;
    public short exp;
    public byte behavior;
    public byte flags;
    public byte sprite;
    public byte drop;
    public byte shadow;
    public short[][] moveTable;
    public short[][] animTable;
    public byte color;
    public short[][] dropTable;
    public byte size;
    public short[][] skillTable;
}
