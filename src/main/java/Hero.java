/*
 * Player unit that renders itself in layers through the shared sprite instance, moves within the
 * map bounds, ticks its timers, cooldowns and regeneration, and switches between action states.
 * useSkill and prepareSkill charge costs, start cooldowns and choose a state through onEvent.
 * onEvent sets the sprite row and timers. update then advances frames for states 3 and 5, and
 * Unit.updateTimer handles the other states. Once state 9 is entered, onEvent ignores every later
 * change.
 */
import javax.microedition.lcdui.Graphics;

public class Hero extends Unit {
  public boolean locked;
  public byte variant;
  public byte level2;
  public short chaseRange;
  public int exp;
  public int gold2;
  public short strength;
  public short defense2;
  public short agility;
  public short luck;
  public short speed;
  public short critRate;
  public short evasion2;
  public byte[][] equipment;
  public short projectileType;

  public Hero() {
    locked = false;
  }

  /**
   * Layer order: buffs whose effect sprite is 220 go under the body (frame in column 3), then the
   * body and overlay, then debuffs and all buffs on top (frames in column 2). Effect sprites loop,
   * so the stored frames wrap.
   */
  public void render(Graphics g) {
    // In state 9 the unit is skipped on odd frameTimer ticks, which makes it flicker.
    if (state == 9 && frameTimer % 2 == 1) {
      return;
    }
    if (state == 3 || state == 5) {
      // Non-looping: update resets frameTimer when it reaches the frame count of sprite 203.
      Game.instance.drawSprite(g, posX - Camera.cameraX, posY - Camera.cameraY, -1, 203, 0, frameTimer, facingLeft, false);
      return;
    }
    // This check comes after the state 3/5 branch, so sprite 203 is still drawn while onEvent has
    // cleared isVisible for those states.
    if (!Mob.visibleOnMap[mapId] || !isVisible) {
      return;
    }
    int i;
    for (i = 0; i < buffSlots.length; i++) {
      if (buffSlots[i][0] >= 0 && Camera.effectTable[buffSlots[i][0]].spawnRef == 220) {
        buffSlots[i][3] = Game.instance.drawSprite(g, posX - Camera.cameraX, posY - Camera.cameraY, -1, (Camera.effectTable[buffSlots[i][0]]).spawnRef, 0, buffSlots[i][3], false, true);
      }
    }
    // The returned frame is discarded; frameTimer is advanced by updateTimer in update.
    Game.instance.drawSprite(g, posX - Camera.cameraX, posY - Camera.cameraY, -1, spriteId, frameIndex, frameTimer, facingLeft, false);

    paintOverlay(g, overlayAnimation);
    for (i = 0; i < debuffSlots.length; i++) {
      if (debuffSlots[i][0] >= 0 && (Camera.effectTable[debuffSlots[i][0]]).spawnRef >= 0) {
        debuffSlots[i][2] = Game.instance.drawSprite(g, posX - Camera.cameraX, posY - Camera.cameraY, -1, (Camera.effectTable[debuffSlots[i][0]]).spawnRef, 1, debuffSlots[i][2], false, true);
      }
    }

    for (i = 0; i < buffSlots.length; i++) {
      if (buffSlots[i][0] >= 0 && (Camera.effectTable[buffSlots[i][0]]).spawnRef >= 0) {
        buffSlots[i][2] = Game.instance.drawSprite(g, posX - Camera.cameraX, posY - Camera.cameraY, -1, (Camera.effectTable[buffSlots[i][0]]).spawnRef, 1, buffSlots[i][2], false, true);
      }
    }
  }

  /**
   * Clamps the position to the map and recomputes tileRow from 16-pixel rows, so posY 40 gives row
   * 2.
   */
  public void move(int dirIndex, int distance) {
    stepX = (Sounds.dirX[dirIndex] * distance);
    stepY = (Sounds.dirY[dirIndex] * distance);
    posX += stepX;
    posY += stepY;
    posX = Math.max(Math.min(Screen.gameData.mapWidth - 1, posX), 0);
    posY = Math.max(Math.min(Screen.gameData.mapHeight - 1, posY), 0);
    tileRow = (posY / 16);
  }

  public void update() {
    // Counts ticks since prepareSkill last reset it to 0.
    pathEnd++;
    if (state == 3 || state == 5) {
      frameTimer++;
      if (frameTimer == Game.instance.getFrameCount(203, 0)) {
        frameReady = true;
        frameTimer = 0;
      }
    } else {
      updateTimer();
    }
    updateEffects();
    for (int i = 0; i < 6; i++) {
      // Per-slot cooldowns set in useSkill and prepareSkill, counted down to 0.
      if (skillSlots[i][2] > 0) {
        skillSlots[i][2]--;
      }
    }
    regenTimer++;
    // Fires once every 100 ticks, first at tick 99. Health goes through changeHealth, and mana is
    // capped at maxMana.
    if (regenTimer % 100 == 99) {
      changeHealth(healthRegen);
      mana += manaRegen;
      mana = Math.min(mana, maxMana);
    }
  }

  public void onEvent(int newState, boolean immediate) {
    if (state == 9) {
      return;
    }
    // The state is stored before the switch, so the cases and anything they call see the new
    // state.
    state = newState;

    switch (newState) {
      default:
        break;
      case 2:
        // Fires with the state already 2 and skill already set by useSkill.
        Screen.gameData.fireProjectile(this);
        setSpriteRow(skill.difficulty);
        break;
      case 3:
      case 5:
        // States 3 and 5 hide the unit and clear stun and root while sprite 203 plays.
        setSpriteRow(5);
        frameTimer = 0;
        isVisible = false;
        isStunned = false;
        isRooted = false;
        break;
      case 4:
      case 9:
        setSpriteRow(6);
        frameTimer = 0;
        break;
      case 7:
        resetAction();
    }
  }

  /**
   * Costs are computed at level 1. A slowed unit pays no mana, and cleared skills enter state 5
   * instead of 2.
   */
  public void useSkill(int indx) {
    activeSkill = indx;
    MapData le = Camera.skills[skillSlots[indx][0]];
    int healthcost = StatCalc.healthCostForLevel(1, le);
    int manaCost = StatCalc.manaCostForLevel(1, le);
    if (isSlowed) {
      manaCost = 0;
    }
    changeHealth(-healthcost);
    mana -= manaCost;
    // Starts the cooldown that update counts down.
    skillSlots[indx][2] = (Camera.skills[skillSlots[indx][0]]).flags;
    // Must be set before onEvent, because state 2 reads skill.difficulty.
    skill = le;
    if (le.cleared) {
      onEvent(5, true);
    } else {
      onEvent(2, true);
    }
  }

  public void prepareSkill(int indx) {
    activeSkill = indx;
    // activeSkill and skill must be set before onEvent(7), because resetAction reads both.
    skill = Camera.skills[skillSlots[indx][0]];
    skillSlots[indx][2] = skill.flags;
    isCasting = false;
    // castProgress comes from computeHealing on the skill's layerD at level 1.
    castProgress = StatCalc.computeHealing(skill.layerD, 1, this);
    if (skill.cleared) {
      onEvent(3, true);
    } else {
      onEvent(7, true);
    }
    // Set after onEvent, so the tick count restarts from this call.
    pathEnd = 0;
  }

  public void resetAction() {
    // Uses skill and activeSkill as set by the caller, and restarts the cooldown in that slot.
    setSpriteRow(skill.difficulty);
    frameTimer = 0;
    skillSlots[activeSkill][2] = skill.flags;
  }

  /**
   * Each facing owns three sprite rows. Variant 0 always uses the middle one: facing 2 gives row
   * 7. Otherwise, facing 2 with direction 4 gives 6 + 1 + 1 = 8.
   */
  public void updateSpriteFrame() {
    if (variant == 0) {
      frameIndex = (short) (facing * 3 + 1);
    } else {
      frameIndex = (short) (facing * 3 + direction % 3 + direction / 3);
    }
    frameTimer = 0;
  }
}
