import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Single animation instance.
 */
class SpriteAnimation {

    public static short spriteTable[][];
    public static short frameTable[][][];
    public static Image tileImages[];

    int sequence;
    int row;
    int col;
    int frameIndex;
    int clip;
    int offX;
    int offY;
    int tileIdx;
    int srcX;
    int srcY;
    int srcW;
    int srcH;
    int drawX;
    int drawY;

    SpriteAnimation(short spriteId, int col, int row) {
        sequence   = spriteId;
        this.col = col;
        this.row = row;
    }

    // -------------------------------------------------------------------------
    // draw()
    // Draws all sub-frames of the current frame, then advances frame counter.
    // -------------------------------------------------------------------------
    public void draw(Graphics g) {
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);

        // Each frame entry is a flat run of triples: clip id, x offset, y offset.
        for (int i = 0; i < frameTable[sequence][frameIndex].length / 3; i++) {
            clip = frameTable[sequence][frameIndex][i * 3];
            offX = frameTable[sequence][frameIndex][i * 3 + 1];
            offY = frameTable[sequence][frameIndex][i * 3 + 2];

            tileIdx = spriteTable[clip][0];
            srcX    = spriteTable[clip][1];
            srcY    = spriteTable[clip][2];
            srcW    = spriteTable[clip][3];
            srcH    = spriteTable[clip][4];

            // col sets x and row sets y; each is a 16-pixel cell centred on the clip and shifted
            // by the camera scroll.
            drawX = col * 16 - srcW / 2 + offX + 16 / 2 - Camera.cameraX;
            drawY = row * 16 - srcH / 2 + offY + 16 / 2 - Camera.cameraY;

            // The rotation column is optional; rows with five entries draw untransformed.
            int rotation = (spriteTable[clip].length < 6) ? 0 : spriteTable[clip][5];
            g.drawRegion(tileImages[tileIdx], srcX, srcY, srcW, srcH, rotation, drawX, drawY, 0);
        }
        // Advance frame counter (wraps to 0 at end)
        frameIndex = (frameIndex + 1) % frameTable[sequence].length;
    }
}
