/*
 * Models a map unit: its position, derived stats, timed effects, sprite animation and grid
 * pathing. Effects sit in buff and debuff slots that index Camera.effectTable. applyEffect turns
 * an effect on, updateEffects ticks the slots once per call, and removeEffect undoes an effect
 * when its duration runs out. For movement, resetPath flood-fills the shared static pathNodes from
 * the unit's tile. setPathTo then traces back from a target to build waypoints, which
 * updateMovement follows. updateMovement and moveTo both keep the unit registered in Camera's
 * per-row node lists. render, move and onEvent do nothing in this class.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit {
  public int posX;
  public int posY;
  public int tileRow;
  /**
   * Row of the Camera node list the unit is registered in. Whenever it differs from tileRow, the
   * unit is moved to the list for tileRow.
   */
  public int bucketRow;
  public int speedIndex;
  public int hitCount;
  public byte direction;
  public int savedWalkSpeed;
  public int walkSpeed;
  /**
   * Per-tick step vector, set only by setDirection from walkSpeed.
   */
  public int stepX;
  public int stepY;
  public int baseWalkSpeed;
  public byte kind;
  public int state;
  public int facing; //Sprite row, combined with the direction into frameIndex.
  public int animTick;
  public short level;
  public int attack;
  public int baseAttack;
  public int armor;
  public int baseArmor;
  public int rangeBonus;
  public int critChance;
  public byte attackPower;
  public byte attackSpeed;
  public byte defense;
  public byte evasion;
  public short spawnRef;
  public short spawnDelay;
  public short mapId;
  public short gridStep;
  public byte tileFlag;
  public boolean isAlive;
  public short spriteId;
  public short frameIndex;
  public short frameCount;
  public short frameTimer;
  public boolean frameReady;
  public boolean facingLeft;
  public boolean isSelected;
  public boolean isActive;
  public Unit target;
  public int goldReward;
  public MapData skill;
  public short[][] skillRows;
  public int health;
  public int maxHealth;
  public int mana;
  public int maxMana;
  public int baseHealth;
  public int baseMana;
  /**
   * Three slots each. Index 0 holds the effect's index in Camera.effectTable, or -1 for empty.
   * Index 1 is the remaining ticks. A slot whose duration is negative but whose effect is set is
   * never counted down or removed.
   */
  public int[][] buffSlots;
  public int[][] buffDurations;
  public int[][] debuffSlots;
  public int[][] debuffDurations;
  /**
   * Effects of type 0 add to and subtract from indices 0–8.
   */
  public int[] statValues;
  public int[] statBonuses;
  public int[] statCaps;
  public boolean[] buffActive;
  public boolean[] debuffActive;
  public short healthRegen;
  public short baseHealthRegen;
  public short manaRegen;
  public short baseManaRegen;
  public int regenTimer;
  public boolean isVisible;
  public boolean isStunned;
  public boolean isRooted;
  public int pendingAttack;
  public boolean isSilenced;
  public boolean isInvulnerable;
  public boolean isSlowed;
  public boolean isFrozen;
  public boolean hasMoved;
  public boolean isDead;
  public int hitBonus;
  public int splashRadius;
  public boolean isCasting;
  public int castProgress;
  public boolean isRecalled;
  public short pathStart;
  public short pathEnd;
  public int[][] skillSlots;
  public int activeSkill;
  public int deaths;
  public int assists;
  public int gold;
  public int mapX;
  public int mapY;
  public int tileX;
  public int tileY;
  public int rangeTiles;
  public int moveCount;
  public short dropChance;
  public short dropItem;
  public int timeAlive;
  /**
   * Static, so every unit shares one list. Each entry is {tileX, tileY, cost}, and resetPath must
   * run for a unit before its setPathTo.
   */
  static Vector pathNodes = new Vector();
  /**
   * Each entry is {tileX, tileY, direction}. Entry 0 is the starting tile.
   */
  public int[][] waypoints;
  public int waypointIndex;
  public byte overlayAnimation;
  public int overlayTimer;
  public short overlayLoops;
  public short recallTimer;
  public byte teamId;

  public Unit() {
    frameReady=false;
    isActive=true;
    target=null;
    // The -1 markers mean "none". paintOverlay returns at once for a negative animation, and
    // updateTimer never counts a -1 recallTimer down.
    overlayAnimation=-1;
    overlayLoops=-1;
    recallTimer=-1;

    buffSlots=new int[3][4]; //[][0] - effect; [][1] - duration; [][2], [][3] - effect parameters
    buffDurations=new int[3][4];
    for(int i=0; i<3; i++) { buffSlots[i][0]=-1; buffDurations[i][0]=-1; }
    debuffSlots=new int[3][4];
    debuffDurations=new int[3][4];
    for(int i=0; i<3; i++) { debuffSlots[i][0]=-1; debuffDurations[i][0]=-1; }

    // statValues and statCaps get ten entries, statBonuses nine.
    statValues=new int[10];
    statBonuses=new int[9];
    statCaps=new int[10];
  }

  //Effect types: 0 - stat buff; 1 - damage; 2 - invulnerability; 3 - silence; 4 - slow; 5 - freeze; 6 - die.
  	public void applyEffect(Effect effect,int damage) {
        // A type 0 buff is undone by removeEffect case 0, which subtracts the same nine fields.
        // Type 4 also refills mana to maxMana, and removing it does not change mana back.
        switch(effect.type)
        {
            case 0:
                statValues[0]+=effect.stat0;
                statValues[1]+=effect.stat1;
                statValues[2]+=effect.stat2;
                statValues[3]+=effect.stat3;
                statValues[4]+=effect.stat4;
                statValues[5]+=effect.stat5;
                statValues[6]+=effect.stat6;
                statValues[7]+=effect.stat7;
                statValues[8]+=effect.stat8;
                refreshStats();
				walkSpeed=StatCalc.computeWalkSpeed(this);
                break;
            // The damage is only stored here. updateEffects deals it through takeHit on the
            // periodic debuff ticks.
            case 1: pendingAttack=damage; break;
            case 2: isInvulnerable=true; break;
            case 3: isSilenced=true; break;
            case 4: mana=maxMana; isSlowed=true; break;
			case 5: isFrozen=true; break;
			case 6: isDead=true; break;
        }
  }

  //Effect types: 0 - stat buff; 1 - damage; 2 - invulnerability; 3 - silence; 4 - slow; 5 - freeze; 6 - die; 8 - area damage.
  	public void removeEffect(Effect effect,boolean ifDebuffs) {
        	//Keeps the effect while another active slot of the same type still runs.
        	if(ifDebuffs!=true)
        	{
        	// Type 0 is left out of this check, so each stat buff always subtracts its own deltas
        	// even while another stat buff is active. The calling slot has duration 0 when
        	// updateEffects removes it, so the duration > 0 test keeps it from matching itself.
        	for(int i=0;i<buffSlots.length;i++)
        	if(buffSlots[i][0]>=0 && Camera.effectTable[buffSlots[i][0]].type!=0 &&
                Camera.effectTable[buffSlots[i][0]].type==effect.type &&
        			buffSlots[i][1]>0)
        		return;
        	
        	for(int i=0;i<debuffSlots.length;i++)
            if(debuffSlots[i][0]>=0 && Camera.effectTable[debuffSlots[i][0]].type!=0 &&
                    Camera.effectTable[debuffSlots[i][0]].type==effect.type &&
        			debuffSlots[i][1]>0)
        		return;
        	}
        	
        	switch(effect.type)
        	{
        	case 0:
                statValues[0]-=effect.stat0;
                statValues[1]-=effect.stat1;
                statValues[2]-=effect.stat2;
                statValues[3]-=effect.stat3;
                statValues[4]-=effect.stat4;
                statValues[5]-=effect.stat5;
                statValues[6]-=effect.stat6;
                statValues[7]-=effect.stat7;
                statValues[8]-=effect.stat8;
                refreshStats();
				walkSpeed=StatCalc.computeWalkSpeed(this);
                break;
        	case 1: pendingAttack=0; break;
        	case 2: isInvulnerable=false; break;
        	case 3: isSilenced=false; break;
        		case 4: isSlowed=false; break;
        		case 5: isFrozen=false; break;
        		case 6: isDead=false; break;
        		// applyEffect has no case 8. This case clears the two fields that the area damage
        		// in updateEffects uses.
        		case 8:
        		splashRadius=0; hitBonus=0; break;
        	}
  	}

  public void setDirection(byte direction) {
  	this.direction=direction;
	
	if(direction==1) facingLeft=false;
	else if(direction==3) facingLeft=true;
	
	    // The per-tick step is the unit direction vector scaled by walkSpeed, so direction 1 at walkSpeed
	    // 3 gives a step of 3 along dirX[1].
	    stepX=Sounds.dirX[direction]*walkSpeed;
	    stepY=Sounds.dirY[direction]*walkSpeed;
  }
  
  public void updateSpriteFrame() { //Needs to be called whenever the direction of the unit changes.
  	  // Each sprite row has three frames. Directions 0, 1, 2 and 3 map to offsets 0, 1, 2 and 1,
  	  // so right and left share a frame and facingLeft tells them apart. For example, facing 2
  	  // with direction 3 gives 6+0+1 = 7.
  	  frameIndex=(short)((facing*3)+(direction%3)+(direction/3));
  }
  
  public void setSpriteRow(int row) {
	    facing=row;
	    updateSpriteFrame();
  	    // Restarting the timer makes the new row's animation begin at its first tick.
  	    frameTimer=0;
  }
  
  public void render(Graphics g) { return; }
  public void move(int dir,int speed) { return; }
  public void onEvent(int event,boolean flag) { return; }

  public void updateEffects() {

  	for(int i=0;i<buffSlots.length;i++ )
	{
  	  if(buffSlots[i][0]!=-1)
  	  {
      	if(Camera.effectTable[buffSlots[i][0]].type!=8) { }
	    else
	    {
	    //Area damage: hits every living unit gathered around the caster.
	    Vector targets=new Vector();
	    // Both calls add to the same targets vector. One call uses mode 0 with slot parameter [3],
	    // the other mode 1 with parameter [2].
	    Screen.gameData.collectTargets(posX,posY,this,Camera.effectTable[buffSlots[i][0]].spellId, 0,buffSlots[i][3],targets, false);
	    Screen.gameData.collectTargets(posX,posY,this,Camera.effectTable[buffSlots[i][0]].spellId, 1,buffSlots[i][2],targets, false);
        for(int k=0,k2=targets.size();k<k2;k++)
        {
          Unit unit=(Unit)targets.elementAt(k);
          if(unit.isDead) continue;
          Screen.gameData.showEffect(unit.posX-Camera.cameraX,unit.posY-Camera.cameraY, 0, hitBonus, false);
          unit.changeHealth( -hitBonus );
          // Knock-back is skipped for frozen units and for units already moved this tick. hasMoved
          // is cleared at the end of each updateEffects call.
          if(unit.isFrozen!=true && unit.hasMoved!=true)
          Screen.gameData.knockBack(unit,this,splashRadius);
        }
	    }
        // A slot with duration n is counted down over n calls and removed on call n+1. For
        // example, duration 2 goes 2→1→0, then the third call clears the slot.
        if(buffSlots[i][1]>0) buffSlots[i][1]-=1;
        else if(buffSlots[i][1]==0)
        { 
          removeEffect(Camera.effectTable[buffSlots[i][0]],false);
          buffSlots[i][1]=buffSlots[i][0]=-1; //Clears slot for next buff.
        }
	  }
	} 
  	
    for(int i=0;i<debuffSlots.length;i++ )
	{
    	if(debuffSlots[i][0]==-1)
    		continue;
    	
      // The hit lands when the remaining duration mod 75 is 1. For example, a duration of 151 hits
      // at 151, 76 and 1. Negative durations give -1 and never hit.
      if(debuffSlots[i][1]%75==1) //Periodic effects fire every 75 ticks.
      switch(Camera.effectTable[debuffSlots[i][0]].type)
      {
      default: break;
      case 1:
        takeHit(pendingAttack);
        break;
      }
      
      if(debuffSlots[i][1]>0) debuffSlots[i][1]-=1;
	  else if(debuffSlots[i][1]==0)
	  {
	    removeEffect(Camera.effectTable[debuffSlots[i][0]],false);
	    debuffSlots[i][1]=debuffSlots[i][0]=-1; //Clears slot for next debuff.
	   }
	}
	
	hasMoved=false;
  }
    
  private void takeHit(int atkPoints) {
    Screen.gameData.showEffect(posX-Camera.cameraX,posY-Camera.cameraY, 0,
        atkPoints, false);
    changeHealth( -atkPoints );
  }

  /**
   * Health is clamped to 0..maxHealth. When it ends at 0, event 9 is raised unless isHitting(-1)
   * reports true.
   */
  public void changeHealth(int delta) {
    health+=delta;
    health=Math.max(0,Math.min(health,maxHealth));
	  if(health==0 && Screen.gameData.isHitting(-1)!=true) onEvent(9,true);
  }
  
  public void paintOverlay(Graphics g,byte animation) {
	  if(animation<0) return;
    // drawSprite returns the advanced timer, which is stored back for the next frame.
    overlayTimer=Game.instance.drawSprite(g,posX-Camera.cameraX,posY-Camera.cameraY, 297,297, animation, overlayTimer, false, true);
	  // overlayLoops counts down once per completed animation, where overlayTimer has wrapped to 0.
	  if(overlayLoops>0 && overlayTimer==0) overlayLoops--;
  }
  
  public void pushWalkSpeed(int newLevel, boolean flag) {
    // With flag false the earlier savedWalkSpeed is kept, so nested pushes do not overwrite it.
    if(flag) savedWalkSpeed=walkSpeed;
    walkSpeed=newLevel;
  }
  
  public void updateMovement() {
  	// move is called with the current direction and walkSpeed.
  	move(direction,walkSpeed);

	if(kind==0)
    Screen.gameData.scrollTo(posX,posY);

	// The unit must be removed from the old bucketRow list before bucketRow is updated, or it
	// would stay listed under the old row.
	if(bucketRow!=tileRow)
	{
      Camera.removeFromNode(this,bucketRow);
	  Camera.addToNode(this,tileRow);
	  bucketRow=tileRow;
	}

	//Advances to the next waypoint once the centre of its tile is reached.
	if(posX%16!=8 || posY%16!=8 || (posX-8)/16!=waypoints[waypointIndex][0] || (posY-8)/16!=waypoints[waypointIndex][1])
	return;

	waypointIndex++;
  }
  
  public boolean moveTo(int x, int y) { //x and y - coordinates of next target point
    // Within 4 pixels on both axes the unit snaps onto the target and reports arrival. Each call
    // steps 4 pixels, so a closer target would be overshot; for example, posX 50 and x 52 snaps to
    // 52.
    if(Math.abs(posX-x)<4 &&
       Math.abs(posY-y)<4) {
      posX=x;
      posY=y;
      
      return true;
    }

	//Turns toward the target, horizontal axis first.
	if(Math.abs(posX-x)>=0x4)
	    setDirection((posX-x)>0 ? (byte)3 : (byte)1);
    else if(Math.abs(posY-y)>=0x4)
        setDirection((posY-y)>0 ? (byte)0 : (byte)2);
	
	updateSpriteFrame(); //Updates sprite frame to current direction.
	// The step is a fixed 4 pixels, not walkSpeed.
	move(direction,4);

	if(bucketRow!=tileRow)
	{
	  Camera.removeFromNode(this,bucketRow);
	  Camera.addToNode(this,tileRow);
	  bucketRow=tileRow;
	}

    // Only units of kind 0 on the active map move the view.
    if(kind==0 &&
       mapId==Camera.currentId)
    Screen.gameData.scrollTo(x,y);

    return false;
  }
  
  public void resetPath() {
    pathNodes.removeAllElements();
    buildPathMap();
  }

  //Breadth-first flood fill from the unit's tile; each reachable tile gets a cost decreasing with distance.
  private void buildPathMap() {
    short[][] g = new short[Screen.gameData.gridHeight][Screen.gameData.gridWidth];
    for(int j=0; j<g.length; j++)
      for(int i=0; i<g[j].length; i++)
        g[j][i] = -1;
    
    //Add source node.
    int column = posX/16, row = tileRow;
    // The source cost is twice the larger grid side, and each step costs one. For example, a 20×15
    // grid starts at 40, its neighbours get 39, and expansion stops where the cost reaches 0.
    int nodeCost = (short)Math.max(Screen.gameData.gridHeight,
      Screen.gameData.gridWidth) * 2;
    int[] sourceNode = new int[]{column, row, nodeCost};
    
    Vector processQueue = new Vector();
    processQueue.addElement(sourceNode);
    g[row][column] = (short)nodeCost;
    
    // The queue is read from index 0 and that element is removed only after its four neighbours
    // are tried. This makes it first-in first-out, which gives breadth-first order.
    while(!processQueue.isEmpty()) {
      int[] currNode = (int[])processQueue.elementAt(0);
      for(int i=0; i<4; i++) {
        if(currNode[2] > 0) {
          int dx = currNode[0] + Sounds.dirX[i];
          int dy = currNode[1] + Sounds.dirY[i];
          if(dy < 0 || dy >= g.length) continue;
          if(dx < 0 || dx >= g[dy].length) continue;
          
          if(g[dy][dx] < (short)(-1)) continue;
          
          if(!isWalkable(currNode[0] + Sounds.dirX[i],
                         currNode[1] + Sounds.dirY[i])) continue;
          
          // A tile is rewritten only for a strictly higher cost. Each tile therefore keeps the
          // cost of its shortest route, so costs rise by exactly one toward the source.
          if((currNode[2] - 1) > g[dy][dx]) {
            g[dy][dx] = (short)(currNode[2] - 1);
            processQueue.addElement(new int[] {
              currNode[0] + Sounds.dirX[i],
              currNode[1] + Sounds.dirY[i], g[dy][dx] });
          }
        }
      }
      
      processQueue.removeElementAt(0);
    }

    //Collects every reached tile into pathNodes.
    for(int j=0; j<g.length; j++)
      for(int i=0; i<g[j].length; i++) {
        // Tiles still at -1 were never reached and are left out.
        if(g[j][i] < 0) continue;
  
        pathNodes.addElement(new int[]{i, j, g[j][i]});
      }
  }

  private boolean isWalkable(int tx, int ty) {
    if(tx<0 || ty<0) return false;
    if(tx>=(Screen.gameData.gridWidth) ||
       ty>=(Screen.gameData.gridHeight)) return false;
    // blocked is indexed [row][column], like the cost grid.
    if(Screen.gameData.blocked[ty][tx]) return false;
    return true;
  }
  
  public void setPathTo(int x, int y) {
    // The target tile must already be in pathNodes from resetPath. If it is not, the path is empty
    // and the unit stays.
    Vector path = tracePath(posX/16, tileRow, x, y);
    
    int[][] waypointTemp = new int[path.size()][3];
    Enumeration e = path.elements();
    for(int i=0; i<waypointTemp.length && e.hasMoreElements(); i++) {
      int[] d = (int[])e.nextElement();
      waypointTemp[i][0] = d[0];
      waypointTemp[i][1] = d[1];
    }
    
    // Waypoint 0 keeps the unit's current direction. Every later waypoint gets the direction of
    // the step from its predecessor; for example, (2,3)→(3,3) gives 1, which is right.
    for(int i=0; i<waypointTemp.length; i++)
      if(i == 0) waypointTemp[i][2] = direction;
      else {
        //RIGHT
        if(waypointTemp[i-1][0] < waypointTemp[i][0])
          waypointTemp[i][2] = 1;
        //DOWN
        else if(waypointTemp[i-1][1] < waypointTemp[i][1])
          waypointTemp[i][2] = 2;
        //LEFT
        else if(waypointTemp[i-1][0] > waypointTemp[i][0])
          waypointTemp[i][2] = 3;
        //UP
        else if(waypointTemp[i-1][1] > waypointTemp[i][1])
          waypointTemp[i][2] = 0;
      }
  
  
    waypoints = new int[waypointTemp.length][3];
    System.arraycopy(waypointTemp, 0, waypoints, 0, waypointTemp.length);
  
    // Waypoint 0 is skipped, so following starts at the first real step.
    waypointIndex = 1; //Waypoint 0 is the unit's own tile.
  }
  
  private Vector tracePath(int cx, int cy, int tx, int ty) {
    Vector path = new Vector();
    int[] p = new int[3];
    int[] prev = new int[3];
    
    //Search for final target node.
    for(int i=0; i<pathNodes.size(); i++) {
      p = (int[])pathNodes.elementAt(i);
      // The first entry with the target coordinates is used. A target that was never reached
      // returns an empty path.
      if(p[0] == tx && p[1] == ty) {
        path.addElement(p);
        break;
      }
    }
    if(path.isEmpty()) return path;
    
    //Walks back along increasing costs until the starting node is reached.
    while(p[0] != cx || p[1] != cy) {
      for(int i=0; i<pathNodes.size(); i++) {
        prev = (int[])pathNodes.elementAt(i);
  
        // The predecessor is a four-way neighbour whose cost is exactly one higher. Inserting it
        // at index 0 leaves the path ordered from the unit's tile to the target.
        if(((Math.abs(prev[0] - p[0]) == 1 &&
            ((prev[1] - p[1]) == 0)) ||
            (Math.abs(prev[1] - p[1]) == 1 &&
            ((prev[0] - p[0]) == 0))) &&
            (prev[2] - p[2]) == 1) {
          path.insertElementAt(prev, 0);
          p = prev;
          break;
        }
      }
    }
  
    return path;
  }

  public void refreshStats() {
        // Each derived stat is floored at 0 before health and mana are clamped to the new maxima.
        maxHealth=Math.max(0,StatCalc.computeMaxHealth(this));
        maxMana=Math.max(0,StatCalc.computeMaxMana(this));
		attack=Math.max(0, StatCalc.computeAttack(this));

        armor=Math.max(0,StatCalc.computeArmor(this));
        healthRegen=(short)Math.max(0,StatCalc.computeHealthRegen(this));
        manaRegen=(short)Math.max(0,StatCalc.computeManaRegen(this));
        // The byte casts keep only the low 8 bits, so these results read back unchanged only
        // within 0..127.
        attackPower=(byte)Math.max(0,StatCalc.computeCritical(this));
        defense=(byte)Math.max(0,StatCalc.computeLuck(this));

		health=Math.max(0,Math.min(health,maxHealth));
		mana=Math.max(0,Math.min(mana,maxMana));
  }

  public void updateTimer() {
    // Units in state 3 or 5 do not advance their animation.
    if(state==3 || state==5) return;
    frameTimer++;
    if(frameTimer==Game.instance.getFrameCount(spriteId,frameIndex)) {
      // frameReady is only set here, never cleared.
      frameReady=true;
      frameTimer=0;
    }
    
    if(recallTimer>0 && frameTimer==0) recallTimer--; //Counts down once per completed frame period.
  }
}
