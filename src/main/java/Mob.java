import javax.microedition.lcdui.Graphics;

public class Mob extends Unit {
  public static boolean[] visibleOnMap = new boolean[Sounds.mapCount];
  public static boolean[] discovered = new boolean[Sounds.mapCount];
  public byte variant;
  public int rangeLimit;
  public int cooldown2;

  /**
   * Drawn only when isVisible is set and the map is visible. Looping is on, but the returned frame
   * is discarded, so this call does not advance it.
   */
  public void render(Graphics g) {
    if (isVisible && visibleOnMap[mapId]) {
      Game.instance.drawSprite(g, posX - Camera.cameraX, posY - Camera.cameraY, -1, spriteId, frameIndex, frameTimer, facingLeft, true);
      paintOverlay(g, overlayAnimation);
    }
  }

  public void move(int dirIndex, int distance) {
    stepX = Sounds.dirX[dirIndex] * distance;
    stepY = Sounds.dirY[dirIndex] * distance;
    posX += stepX;
    posY += stepY;
    posX = Math.max(Math.min(Screen.gameData.mapWidth - 1, posX), 0);
    posY = Math.max(Math.min(Screen.gameData.mapHeight - 1, posY), 0);
    // Row in 16-unit steps. Example: posY 40 gives 2.
    tileRow = (posY / 16);
  }

  public void update() {
    updateTimer();
  }
}
