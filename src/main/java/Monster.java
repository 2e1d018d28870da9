/*
 * Extends Unit with a tick-driven combat state machine: update acts on the current state each call
 * and switches states through onEvent, which also starts the matching animation. render and
 * drawStatus draw the body, effect sprites and buff and debuff icons from the same slot arrays.
 * move shifts position along a direction table, clamps it to the map and runs any trigger
 * containing the new point. Equipment goes through unequipItem and setItem, which subtract or add
 * an item's ten bonuses in statCaps, and useItem applies percentage restores and effects.
 */
import javax.microedition.lcdui.Graphics;

public class Monster extends Unit {
	
	public static byte MAX_HP_FACTOR = 48;

    public int exp;
    /**
     * Threshold that exp must exceed to gain a level; levelUp recomputes it after every step.
     */
    public int nextExp;
    public short[] attackVals;
    public short[] defenseVals;
    public short[] speedVals;
    /**
     * Equipped items indexed by ItemData.kind; setItem does no range check, so an item's kind must
     * be 0 to 3.
     */
    public ItemData[] itemSlots;
    public int iconIndex;
	public byte[][] patternData;
    public byte[] patternSeq;
    public static int instanceCount;
    public byte targetIndex;
    /**
     * Row indexes into skillRows; update reads only the first four and counts down column 2 of
     * each named row once per tick.
     */
    public short[] hotkeyRows;
    public short lastSkillRow;
    public int defenseBase;

    public Monster() {
        attackVals  = new short[4];
        defenseVals = new short[4];
        speedVals  = new short[4];
       itemSlots  = new ItemData[4];
		targetIndex = -1;
    }



    // -------------------------------------------------------------------------
    // render()
    // -------------------------------------------------------------------------
    public void render(Graphics g) {
        // State 3 draws sprite 203 at row 0, and state 4 draws the unit's own sprite, whatever
        // isVisible says. Every other state draws the body and overlay only while isVisible.
        // Positions subtract the camera offset to get screen coordinates.
        switch (state) {
        case 3:
            Game.instance.drawSprite(g, posX - Camera.cameraX, posY - Camera.cameraY, -1, 203, 0, frameTimer, facingLeft, false);
            break;
        case 4:
            Game.instance.drawSprite(g, posX - Camera.cameraX, posY - Camera.cameraY, -1, spriteId, frameIndex, frameTimer, facingLeft, false);
            break;
        default:
		
            if (isVisible) {
                Game.instance.drawSprite(g, posX - Camera.cameraX, posY - Camera.cameraY, -1, spriteId, frameIndex, frameTimer, facingLeft, false);
                // Drawn only while visible, after the body sprite.
                paintOverlay(g, overlayAnimation);
            }
            break;
        }

        if (isVisible) {
            for (int i = 0; i < debuffSlots.length; i++) {
                // Slot column 0 is an effectTable index, with -1 or any negative meaning empty; column 2
                // keeps that effect's animation timer between frames.
                if (debuffSlots[i][0] >= 0 && Camera.effectTable[debuffSlots[i][0]].spawnRef > 0) {
                    // The value drawSprite returns replaces column 2, so each slot's effect
                    // animation runs on its own timer.
                    debuffSlots[i][2] = Game.instance.drawSprite(g, posX - Camera.cameraX, posY - Camera.cameraY, -1, Camera.effectTable[debuffSlots[i][0]].spawnRef, 1, debuffSlots[i][2], false, true);
                }
            }
            for (int i = 0; i < buffSlots.length; i++) {
                if (buffSlots[i][0] >= 0 && Camera.effectTable[buffSlots[i][0]].spawnRef > 0) {
                    buffSlots[i][2] = Game.instance.drawSprite(g, posX - Camera.cameraX, posY - Camera.cameraY, -1, Camera.effectTable[buffSlots[i][0]].spawnRef, 1, buffSlots[i][2], false, true);
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // drawStatus()
    // -------------------------------------------------------------------------
    public void drawStatus(Graphics g) {
        int yOff;
        int yOff2;

        // Each active debuff slot i draws a 17-pixel icon at x = 5 + 17 * i on row y 40, cut from
        // cell iconCell * 17 of digitImages[30]; the effect's duration must be nonzero for the
        // division below.
        for (int i = 0; i < debuffSlots.length; i++) {
            if (debuffSlots[i][0] >= 0) {
                yOff = 40;
                UiRenderer.drawClippedImage(g, UiRenderer.digitImages[30],
                        5 + i * 17, yOff, 17, 17,
                        Camera.effectTable[debuffSlots[i][0]].iconCell * 17, 0);
                // drawClippedImage left the clip on this icon cell, so image 32 shows only inside
                // it, sliding left as column 1 grows: duration 100 and column 1 at 50 give x = 5 -
                // 850 / 100 = -3 for slot 0.
                g.drawImage(UiRenderer.digitImages[32],
                        5 + i * 17 - debuffSlots[i][1] * 17 / Camera.effectTable[debuffSlots[i][0]].duration, yOff,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
        // Buffs use the same layout one row lower, at y 60.
        for (int i = 0; i < buffSlots.length; i++) {
            if (buffSlots[i][0] >= 0) {
                yOff2 = 60;
                UiRenderer.drawClippedImage(g, UiRenderer.digitImages[30],
                        5 + i * 17, yOff2, 17, 17,
                        Camera.effectTable[buffSlots[i][0]].iconCell * 17, 0);
                g.drawImage(UiRenderer.digitImages[32],
                        5 + i * 17 - buffSlots[i][1] * 17 / Camera.effectTable[buffSlots[i][0]].duration, yOff2,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    // -------------------------------------------------------------------------
    // move()
    // -------------------------------------------------------------------------
    public void move(int dir, int distance) {
        // dir must index Sounds.dirX and dirY; distance scales their step, and stepX and stepY
        // keep the last displacement.
        stepX = Sounds.dirX[dir] * distance;
        stepY = Sounds.dirY[dir] * distance;

        posX += stepX;
        posY += stepY;

        // Clamp to map bounds
        posX = Math.max(Math.min(Screen.gameData.mapWidth - 1, posX), 0);
        // With mapHeight 320, posY 330 becomes 319 and -5 becomes 0; posX is clamped the same way
        // against mapWidth.
        posY = Math.max(Math.min(Screen.gameData.mapHeight - 1, posY), 0);

        // Only the tile row is refreshed, in 16-pixel tiles: posY 35 gives row 2.
        tileRow = posY / 16;

        // Triggers fire only for a unit on the current map and never while gameData.mode is 2.
        if (mapId == Camera.currentId && Screen.gameData.mode != 2) {
            for (int i = 0; i < Screen.gameData.triggers.size(); i++) {
                int[] trigger = (int[]) Screen.gameData.triggers.elementAt(i);
                // Uses a point offset by 8 right and 8 up from posX,posY; trigger holds a map id, a box
                // as x1,y1,x2,y2 inclusive, and an action id.
                if (trigger[0] == Camera.currentId
                        && posX + 8 >= trigger[1] && posX + 8 <= trigger[3]
                        && posY - 8 >= trigger[2] && posY - 8 <= trigger[4]) {
                    // The firing trigger's index is stored before runTrigger is called. The loop
                    // does not stop at a match, so every trigger whose box holds the point fires
                    // during one move, in list order.
                    Screen.gameData.selectedIndex = i;
                    Screen.gameData.runTrigger(trigger[5]);
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // onEvent()
    // -------------------------------------------------------------------------
    public void onEvent(int newState, boolean clearAnim) {
       // Once state 9 is entered, every later call returns here without changing anything.
       if (this.state == 9) return;
        // State is set before the switch, so values with no case, such as 1, 6 or 8, change only
        // the state.
        this.state = newState;

        switch (newState) {
        case 0:
            if (clearAnim) {
                // These setSpriteRow calls choose an animation; onEvent changes state.
                setSpriteRow(0);
                frameTimer = 0;
            }
            break;

        // Ignores clearAnim and always restarts the swing; skill must be set, because its facing
        // picks the sprite row.
        case 2:
            Screen.gameData.startSwing(this);
            setSpriteRow(skill.facing);
            frameTimer = 0;
            break;

        // Both states hide the unit and clear isStunned, which update uses to tell its first phase
        // from its second.
        case 3:
        case 5:
            if (clearAnim) {
                setSpriteRow(5);
                frameTimer = 0;
                isVisible = false;
                isStunned   = false;
                isRooted = false;
            }
            break;

        case 4:
            if (clearAnim) {
                setSpriteRow(6);
                frameTimer = 0;
                Screen.gameData.cameraShake = Screen.gameData.flashTimer = Screen.gameData.shakeCount = 0;
            }
            break;

        case 7:
            Screen.gameData.startSkill(this);
            break;

        // Ignores clearAnim, so update's onEvent(9, false) still restarts row 6.
        case 9:
            setSpriteRow(6);
            frameTimer = 0;
            break;
        }
    }

    // -------------------------------------------------------------------------
    // update()
    // -------------------------------------------------------------------------
    public void update() {
        updateTimer();

        switch (state) {
        // Unless isInvulnerable, the unit strikes its facing direction with skill.defense and the
        // view scrolls to it on every tick; frameReady returns it to state 0 and drops skill.
        case 2:
            if (!isInvulnerable) {
                Screen.gameData.strikeInFront(this, direction, skill.defense);
                Screen.gameData.scrollTo(posX, posY);
            }
            if (frameReady) {
                onEvent(0, true);
                skill = null;
            }
            updateEffects();
            break;

        // Two phases, each lasting getFrameCount(203, 0) ticks. The first sets isStunned and
        // centres the camera on the unit. The second moves state 5 to 2 and state 3 to 7, and
        // shows the unit again.
        case 3:
        case 5:
            frameTimer++;
            if (!isStunned) {
                if (frameTimer >= Game.instance.getFrameCount(203, 0)) {
                    isStunned = true;
                    frameTimer = 0;
                    Camera.centerOn(this,
                            Camera.cameraX + Screen.screenWidth / 2,
                            Camera.cameraY + Screen.screenHeight / 2);
                }
            } else {
                if (frameTimer >= Game.instance.getFrameCount(203, 0)) {
                    if (state == 5) onEvent(2, true);
                    else onEvent(7, true);
                    isVisible = true;
                    isStunned   = true;
                    isRooted = true;
                }
            }
            break;

        // Once the animation sets frameReady, a unit with health above 0 returns to state 0; any
        // other unit enters state 9.
        case 4:
            if (frameReady) {
                if (health > 0) {
                    onEvent(0, true);
                } else {
                    onEvent(9, false);
                }
            }
            break;

        // Same as state 2, except the unit turns toward the nearest enemy first on each tick.
        case 7:
            Screen.gameData.faceNearestEnemy(this);
            if (!isInvulnerable) {
                Screen.gameData.strikeInFront(this, direction, skill.defense);
                Screen.gameData.scrollTo(posX, posY);
            }
            if (frameReady) {
                onEvent(0, true);
                skill = null;
            }
            updateEffects();
            break;

        // The unit stays hidden, and endAfterDeath is called on each tick that sees frameReady.
        case 9:
            isVisible = false;
            if (frameReady) {
                Screen.gameData.endAfterDeath();
            }
            break;

        default:
            updateEffects();
            break;
        }

        // Cleared after the state logic, so a true frameReady is acted on by one update only.
        frameReady = false;

        // Count down the third value of each ordered entry
        for (int i = 0; i < 4; i++) {
            // hotkeyRows needs at least four entries; each timer stops at 0.
            if (skillRows[hotkeyRows[i]][2] > 0)
                skillRows[hotkeyRows[i]][2]--;
        }

        // Periodic update every 100 ticks
        regenTimer++;
        // True on ticks 99, 199, 299 and so on, so regeneration runs once per 100 updates. Health
        // goes through changeHealth, while mana is added and capped at maxMana.
        if ((regenTimer % 100) == 99) {
            changeHealth(healthRegen);
            mana += manaRegen;
            mana = Math.min(mana, maxMana);
        }
    }

    // -------------------------------------------------------------------------
    // levelUp()
    // Levels up while the accumulated value exceeds the threshold.
    // -------------------------------------------------------------------------
    public void levelUp() {
       // The test is strict, so exp equal to nextExp does not level. With exp 250 and nextExp 100,
       // one pass leaves 150 and raises the level, then the loop tests 150 against the newly
       // computed nextExp.
       while (this.exp > this.nextExp) {
            this.exp -= this.nextExp;
          // At level 60 the loop still spends exp and refreshes nextExp, but level and stats stop
          // rising.
          if (this.level < 60) {
                this.level++;
               StatCalc.levelUpStats(this);
            }
            this.nextExp = StatCalc.expForLevel(this.level);
        }
    }

    // -------------------------------------------------------------------------
    // equipItem()
    // -------------------------------------------------------------------------
    public void equipItem(ItemData item) {
        // item.kind is read before any null test, so item must not be null. Emptying the slot
        // first subtracts the old item's bonuses before setItem adds the new ones.
        ItemData old = unequipItem(item.kind);
        setItem(item, item.kind);

        if (item != null) {
            // The equipped item leaves the bag and the item it replaced goes back into it.
            Camera.bagItems.removeElement(item);
        }
        if (old != null) {
            Camera.bagItems.addElement(old);
        }

        // Slot 0 also reloads the sprite image
        if (item.kind == 0) {
            // The path comes from the item just stored in slot 0: imageId 12 loads /s/12.png.
            Game.instance.setImage(
                    GameUtil.loadImage(new StringBuffer().append("/s/")
                            .append(itemSlots[0].imageId)
                            .append(".png").toString()),
                    iconIndex);
        }
    }

    // -------------------------------------------------------------------------
    // setItem()
    // -------------------------------------------------------------------------
    public void setItem(ItemData item, int slot) {
        // Adds bonuses without removing the slot's current item, so the slot must be emptied
        // first, as equipItem does through unequipItem.
        itemSlots[slot] = item;
        attackVals[slot]  = (short) item.itemId;
 // statCaps 0 to 9 collect hp, mana, attack, armor, def, spd, health regen, mana regen, critical
 // and luck bonuses. unequipItem subtracts the same ten, and refreshStats then recomputes stats
 // from them.
 statCaps[0] += item.hpBonus;
        statCaps[1] += item.manaBonus;
        statCaps[2] += item.attackBonus;
        statCaps[3] += item.armorBonus;
        statCaps[4] += item.defBonus;
        statCaps[5] += item.spdBonus;
        statCaps[6] += item.healthRegenBonus;
        statCaps[7] += item.manaRegenBonus;
        statCaps[8] += item.criticalBonus;
        statCaps[9] += item.luckBonus;
        refreshStats();
    }

    // -------------------------------------------------------------------------
    // unequipItem()
    // -------------------------------------------------------------------------
    public ItemData unequipItem(int slot) {
        // Out-of-range and empty slots return null with no stat change, so equipItem can call this
        // for any kind.
        if (slot < 0 || slot >= itemSlots.length) return null;
        if (itemSlots[slot] == null) {
            return null;
        }

        ItemData item = itemSlots[slot];
        statCaps[0]  -= item.hpBonus;
        statCaps[1]  -= item.manaBonus;
        statCaps[2]  -= item.attackBonus;
        statCaps[3]  -= item.armorBonus;
        statCaps[4]  -= item.defBonus;
        statCaps[5]  -= item.spdBonus;
        statCaps[6]  -= item.healthRegenBonus;
        statCaps[7]  -= item.manaRegenBonus;
        statCaps[8]  -= item.criticalBonus;
        statCaps[9]  -= item.luckBonus;
        refreshStats();
        itemSlots[slot] = null;
        return item;
    }

    // -------------------------------------------------------------------------
    // useItem()
    // -------------------------------------------------------------------------
    public boolean useItem(ItemData item, int itemId) {
       
        // An itemId other than -1 loads a fresh item from the record table and ignores the item
        // argument. With -1 the given item is used, and null returns false.
        if (itemId != -1) {
            item = new ItemData();
            item.load(itemId);
        } else if (item == null) {
            return false;
        }
        // Below the required level nothing changes: the item stays in the bag and false is
        // returned.
        if (item.requiredLevel <= level) {
            // Bonuses act as percentages of the maxima: maxHealth 200 with hpBonus 25 restores 50.
            // Mana is then clamped to 0 through maxMana, so a negative bonus cannot leave it below
            // 0.
            changeHealth(maxHealth * item.hpBonus / 100);
            mana += (maxMana * item.manaBonus / 100);
            mana = Math.min(maxMana, Math.max(0, mana));

            if (item.effectId >= 0) {
                Screen.gameData.applyItemEffect(isRecalled, Camera.effectTable[item.effectId], this);
            }

            // Removal matches how the item was given: by reference for -1, by id otherwise.
            if (itemId == -1) {
                Camera.removeFromBag(item);
            } else {
                Camera.removeFromBagById((short) itemId);
            }

            Screen.gameData.showEffect(posX - Camera.cameraX, posY - Camera.cameraY, 0, -4, false);
            return true;
        }
        return false;
     
    }
}
