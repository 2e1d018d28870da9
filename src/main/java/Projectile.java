/*
 * A projectile unit that starts at its Hero's position, row and projectileType, draws sprite 305
 * offset by the camera, and on update moves from frame 0 to frame 1 once the frame timer is ready.
 */
import javax.microedition.lcdui.Graphics;

public class Projectile extends Unit
{
	public short projectileType;
	public byte[][] slots;
	public boolean active;

	Projectile(Hero h) {
		this.kind = 3;
		spriteId = 305;
		posX = h.posX;
		posY = h.posY;
		tileRow = h.tileRow;
		this.projectileType = h.projectileType;

		slots = new byte[3][2];

		for (int i = 0; i < 3; i++)
			slots[i][1] = -1;
	}

	public void render(Graphics g) {
		Game.instance.drawSprite(g, posX - Camera.cameraX, posY - Camera.cameraY, -1, 305, frameIndex, frameTimer, facingLeft, false);
	}

	public void update() {
		updateTimer();

		if (frameReady && frameIndex == 0)
			frameIndex = 1;
	}
}
