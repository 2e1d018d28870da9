/**
 * Plain container of public player values: level, combat stats, health and mana with their maxima,
 * experience, gold, score, position, cooldown and timer. It has no methods.
 */
public class PlayerStats {

    public byte mana;
    public byte level;
    public short attack;
    public byte strength;
    public short magic;
    public byte rank;
    public byte agility;
    public byte defense;
    public byte speed;
    public byte luck;
    public int hp;
    public int exp;
    public short spirit;
    public short maxHp;
    public short maxMana;
    public int nextExp;
    public int gold;
    public int score;
    public int posX;
    public boolean alive;
    public int posY;
    public int cooldown;
    public int timer;
}
