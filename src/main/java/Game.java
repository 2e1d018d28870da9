/*
 * Loads sprite definitions from binary resources into per-sprite arrays indexed by sprite number,
 * counts references to each sprite and to the PNG sheets its parts use, and draws animation frames
 * with Graphics.drawRegion. loadSprite fills three tables: partTable holds source rectangles on
 * the sheets, frameParts holds per-frame placement groups, and frameData holds per-action rows of
 * frame-part indices. drawFrame and the box getters read all three tables. drawSprite stores
 * action and frame in instance fields that drawFrame then reads, so drawing calls on the shared
 * instance must not interleave. Each loadSprite needs a matching unloadSprite, because data is
 * released only when the count returns to zero.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game {

  /**
   * Read in drawFrame as transformTable[part flip][row flags] to get the transform passed to
   * drawRegion, so both indices must be 0 to 7.
   */
  public static byte[][] transformTable = new byte[][] { { 0, 1, 2, 3, 4, 5, 6, 7 }, { 1, 0, 3, 2, 5, 4, 7, 6 }, { 2, 3, 0, 1, 6, 7, 4, 5 }, { 3, 2, 1, 0, 7, 6, 5, 4 }, { 4, 6, 5, 7, 0, 2, 1, 3 }, { 5, 7, 4, 6, 1, 3, 0, 2 }, { 6, 4, 7, 5, 2, 0, 3, 1 }, { 7, 5, 6, 4,
      3, 1, 2, 0 } };

  /**
   * Read only by rotate, which replaces a row's flags with column 2 of the row for the current
   * flags; flags must be 0 to 7.
   */
  public static byte[][] rotateTable = new byte[][] { { 6, 5, 2, 1 }, { 7, 4, 3, 0 }, { 4, 7, 0, 3 }, { 5, 6, 1, 2 }, { 1, 2, 5, 6 }, { 0, 3, 4, 7 }, { 3, 0, 7, 4 }, { 2, 1, 6, 5 } };

  /**
   * Per sprite, one row per action: [0],[1] header values, [2] frame count, [3] transform flags,
   * [4] extra shorts per frame (0 or 1), then per frame a frameParts index followed by that many
   * extra values.
   */
  short[][][] frameData = new short[400][][];

  /**
   * Per sprite and frame part: [0..2] sizes of three groups of 4-short entries, [3..6] a
   * rectangle, then the entries. The first group's entries are part index, x, y and flip, and
   * drawFrame draws them.
   */
  short[][][] frameParts = new short[400][][];

  /**
   * Per sprite part: image index, then source x, y, width and height on that image.
   */
  short[][][] partTable = new short[400][][];

  byte[][] spriteFlags = new byte[400][];

  /**
   * Set by drawSprite before drawFrame and rotate read them; they are shared by every sprite drawn
   * through this instance.
   */
  int action;

  int frame;

  Image[] images = new Image[400];

  /**
   * Counts loaded parts, over all sprites, that use each image; unloadSprite drops the image when
   * its count reaches zero.
   */
  short[] imageUsage = new short[400];

  short[] loadCount = new short[400];

  /**
   * Added to every part position in drawFrame; the mirrored placements are computed around this
   * point.
   */
  int offsetX;

  int offsetY;

  boolean visible = true;

  public static Game instance = new Game();

  public void loadSprite(String resource, int spriteIndex) {
    // Incremented even when the data is already loaded, so every call must be matched by one
    // unloadSprite.
    loadCount[spriteIndex]++;
    if (partTable[spriteIndex] != null) {
      return;
    }
    InputStream in = getClass().getResourceAsStream(resource);
    DataInputStream din = new DataInputStream(in);
    try {
      // skip the file header
      din.readInt();
      din.readByte();
      din.readByte();
      short numParts = din.readShort();
      short numImages = din.readShort();
      // Each header is 5 shorts, and only [0], the sheet number, is used: it loads /s/<n>.png once
      // and sprites share it.
      short[][] imgHeaders = new short[numImages][5];
      for (int i = 0; i < numImages; i++) {
        for (int j = 0; j < 5; j++) {
          imgHeaders[i][j] = din.readShort();
        }
        if (images[imgHeaders[i][0]] == null) {
          setImage(GameUtil.loadImage(new StringBuffer().append("/s/").append(imgHeaders[i][0]).append(".png").toString()), imgHeaders[i][0]);
        }
      }

      partTable[spriteIndex] = new short[numParts][5];
      for (int i = 0; i < numParts; i++) {
        for (int j = 0; j < 5; j++) {
          partTable[spriteIndex][i][j] = din.readShort();
        }
        // Counted per part, not per sprite, which matches the per-part decrement in unloadSprite.
        imageUsage[partTable[spriteIndex][i][0]]++;
      }
      short numFrames = din.readShort();
      frameParts[spriteIndex] = new short[numFrames][];
      for (int i = 0; i < numFrames; i++) {
        short numHurtBoxes = din.readShort();
        short numAttackBoxes = din.readShort();
        short numGuardBoxes = din.readShort();
        short hitX = din.readShort();
        short hitY = din.readShort();
        short hitW = din.readShort();
        short hitH = din.readShort();
        short[][] hurtBoxArr = new short[numHurtBoxes][4];
        for (int j = 0; j < numHurtBoxes; j++) {
          hurtBoxArr[j][0] = din.readShort();
          hurtBoxArr[j][1] = din.readShort();
          hurtBoxArr[j][2] = din.readShort();
          hurtBoxArr[j][3] = din.readByte();
        }

        short[][] attackBoxArr = new short[numAttackBoxes][4];
        for (int j = 0; j < numAttackBoxes; j++) {
          for (int k = 0; k < 4; k++) {
            attackBoxArr[j][k] = din.readShort();
          }
        }

        short[][] guardBoxArr = new short[numGuardBoxes][2];
        for (int j = 0; j < numGuardBoxes; j++) {
          for (int k = 0; k < 2; k++) {
            guardBoxArr[j][k] = din.readShort();
          }
        }

        short numLabels = din.readShort();
        short[][] labelArr = new short[numLabels][4];
        for (int j = 0; j < numLabels; j++) {
          for (int k = 0; k < 4; k++) {
            labelArr[j][k] = din.readShort();
          }
        }

        short numExtraBoxes = din.readShort();
        short[][] extraBoxArr = new short[numExtraBoxes][4];
        for (int j = 0; j < numExtraBoxes; j++) {
          for (int k = 0; k < 4; k++) {
            extraBoxArr[j][k] = din.readShort();
          }
        }

        short numShadowBoxes = din.readShort();
        short[][] shadowBoxArr = new short[numShadowBoxes][4];
        for (int j = 0; j < numShadowBoxes; j++) {
          for (int k = 0; k < 4; k++) {
            shadowBoxArr[j][k] = din.readShort();
          }
        }

        short numTrailingBoxes = din.readShort();
        short[][] trailingBoxArr = new short[numTrailingBoxes][4];
        for (int j = 0; j < numTrailingBoxes; j++) {
          for (int k = 0; k < 4; k++) {
            trailingBoxArr[j][k] = din.readShort();
          }
        }

        // Keeps only the first, sixth and seventh box groups. For example, 2, 1 and 1 entries give
        // 7+8+4+4 = 23 shorts, with entries starting at 7, 15 and 19.
        frameParts[spriteIndex][i] = new short[7 + numHurtBoxes * 4 + numExtraBoxes * 4 + numShadowBoxes * 4];
        frameParts[spriteIndex][i][0] = numHurtBoxes;
        frameParts[spriteIndex][i][1] = numExtraBoxes;
        frameParts[spriteIndex][i][2] = numShadowBoxes;
        frameParts[spriteIndex][i][3] = hitX;
        frameParts[spriteIndex][i][4] = hitY;
        frameParts[spriteIndex][i][5] = hitW;
        frameParts[spriteIndex][i][6] = hitH;
        int k = 7;
        for (int j = 0; j < numHurtBoxes; j++) {
          for (int m = 0; m < hurtBoxArr[0].length; m++) {
            frameParts[spriteIndex][i][k + m] = hurtBoxArr[j][m];
          }
          k += 4;
        }
        for (int j = 0; j < numExtraBoxes; j++) {
          for (int m = 0; m < extraBoxArr[0].length; m++) {
            frameParts[spriteIndex][i][k + m] = extraBoxArr[j][m];
          }
          k += 4;
        }
        for (int j = 0; j < numShadowBoxes; j++) {
          for (int m = 0; m < shadowBoxArr[0].length; m++) {
            frameParts[spriteIndex][i][k + m] = shadowBoxArr[j][m];
          }
          k += 4;
        }
      }
      short numRows = din.readShort();
      frameData[spriteIndex] = new short[numRows][];
      for (int i = 0; i < numRows; i++) {
        short row_header_0 = din.readShort();
        short row_header_1 = din.readShort();
        short row_len = din.readShort();
        byte row_header_3 = din.readByte();
        byte row_header_4 = din.readByte();
        // With 3 frames and one extra value each, the row is 5 + 3*2 = 11 shorts, and the frame
        // entries sit at 5, 7 and 9.
        frameData[spriteIndex][i] = new short[5 + row_len * (row_header_3 + 1)];
        frameData[spriteIndex][i][0] = row_header_0;
        frameData[spriteIndex][i][1] = row_header_1;
        frameData[spriteIndex][i][2] = row_len;
        frameData[spriteIndex][i][3] = row_header_4;
        frameData[spriteIndex][i][4] = row_header_3;
        short[] frame_data_arr = new short[row_len];
        int idx = 0;
        int j = 5;
        for (int k = 0; k < row_len; k++) {
          frame_data_arr[k] = din.readShort();
          frameData[spriteIndex][i][j] = frame_data_arr[k];
          // The extra byte is in the stream only when the row's extra count is 1, so the read must
          // stay conditional to keep the stream aligned.
          if (row_header_3 == 1) {
            idx = din.readByte();
            frameData[spriteIndex][i][j + 1] = (short) idx;
          }
          j += 1 + row_header_3;
        }
      }
      din.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Ignores indexes that are out of range or not loaded. Otherwise it decrements the count and
   * frees the sprite's tables only on the final release.
   */
  public void unloadSprite(int spriteIndex) {
    if ((spriteIndex < 0) || (spriteIndex >= frameData.length) || (loadCount[spriteIndex] <= 0)) {
      return;
    }
    loadCount[spriteIndex]--;

    if (loadCount[spriteIndex] == 0) {
      frameData[spriteIndex] = null;
      frameParts[spriteIndex] = null;
      // Undoes the per-part imageUsage increments from loadSprite, so a sheet another loaded
      // sprite still uses stays in images.
      for (int i = 0; i < partTable[spriteIndex].length; i++) {
        short imageIndex = partTable[spriteIndex][i][0];
        imageUsage[imageIndex]--;
        if (imageUsage[imageIndex] == 0) {
          images[imageIndex] = null;
        }
      }
      partTable[spriteIndex] = null;
    }
  }

  public void setImage(Image img, int imgIndex) {
    images[imgIndex] = img;
  }

  public void setAction(int actionIndex) {
    action = actionIndex;
  }

  /**
   * getFrameCount returns -1 for a missing row, so every frame is rejected there and an
   * IndexOutOfBoundsException follows.
   */
  public void setFrame(int spriteIndex, int actionIndex, int frame) {
    if ((frame >= 0) && (frame < getFrameCount(spriteIndex, actionIndex))) {
      this.frame = frame;
    } else {

      System.out.println(new StringBuffer().append("sprite:").append(spriteIndex).append(" frame:").append(frame).append(" action:").append(actionIndex).toString());
      throw new IndexOutOfBoundsException();
    }
  }

  /**
   * Writes into the shared frameData row, so the change affects every later draw of that action
   * until drawSprite calls it again after drawing.
   */
  void rotate(int index) {
    short flags = frameData[index][action][3];
    frameData[index][action][3] = rotateTable[flags][2];
  }

  /**
   * Wraps around: with 4 frames, frame 3 becomes 4 % 4 = 0.
   */
  public int nextFrame(int index, int action, int frame) {
    frame++;
    frame %= getFrameCount(index, action);

    return frame;
  }

  /**
   * Any failure, such as an unloaded sprite or an action past the row count, is printed and
   * reported as -1 rather than thrown.
   */
  public int getFrameCount(int index, int action) {
    try {

      return frameData[index][action][2];
    } catch (Exception e) {
      System.out.println(new StringBuffer().append("spx:").append(index).append(" action:").append(action).toString());
    }

    return -1;
  }

  /**
   * Draws one frame with its origin at (x, y) and returns the frame index to use next.
   */
  public int drawSprite(Graphics g, int x, int y, int drawMode, int spriteIndex, int actionIndex, int frameIndex, boolean facingLeft, boolean loop) {
    setAction(actionIndex);
    setFrame(spriteIndex, actionIndex, frameIndex);
    g.translate(x, y);
    // Clip is centred on the translated origin. An odd width such as 241 gives a clip from -120
    // that is 240 wide.
    g.setClip(-Screen.screenWidth / 2, -Screen.screenHeight / 2, 2 * (Screen.screenWidth / 2), 2 * (Screen.screenHeight / 2));
    // The row flags are changed only around this one drawFrame call, which mirrors the frame for a
    // left-facing sprite.
    if (facingLeft) {
      rotate(spriteIndex);
      drawFrame(g, drawMode, spriteIndex);
      rotate(spriteIndex);
    } else {
      drawFrame(g, drawMode, spriteIndex);
    }

    g.translate(-x, -y);
    // Without looping, the index is only incremented, and the caller must stop at getFrameCount;
    // Hero.update resets frameTimer itself.
    if (!loop) {
      frameIndex++;
      return frameIndex;
    }

    return nextFrame(spriteIndex, actionIndex, frameIndex);
  }

  /**
   * Draws the current action and frame of a sprite, part by part, relative to the translated
   * origin plus offsetX and offsetY.
   */
  public void drawFrame(Graphics g, int drawMode, int spriteIndex) {
    if (g == null) {
      throw new NullPointerException();
    }

    if (visible) {
      short flags = frameData[spriteIndex][action][3];
      // With no row transform, each part is drawn where it is stored, using its own flip.
      if (flags == 0) {
        short extraCount = frameData[spriteIndex][action][4];
        // Skips the extra value, if any: with one extra per frame, frame 2 reads index 5 + 2*2 =
        // 9.
        short partIndex = frameData[spriteIndex][action][frame * (1 + extraCount) + 5];
        short numParts = frameParts[spriteIndex][partIndex][0];
        int k = 7;
        for (int i = 0; i < numParts; i++) {
          short elem_idx = frameParts[spriteIndex][partIndex][k];
          int element_x = frameParts[spriteIndex][partIndex][1 + k] + offsetX;
          int element_y = frameParts[spriteIndex][partIndex][2 + k] + offsetY;
          short sprite_flip = frameParts[spriteIndex][partIndex][3 + k];
          short imageIndex = partTable[spriteIndex][elem_idx][0];
          short sourceX = partTable[spriteIndex][elem_idx][1];
          short sourceY = partTable[spriteIndex][elem_idx][2];
          short sourceW = partTable[spriteIndex][elem_idx][3];
          short sourceH = partTable[spriteIndex][elem_idx][4];

          g.drawRegion(images[imageIndex], sourceX, sourceY, sourceW, sourceH, sprite_flip, element_x, element_y, 0);
          k += 4;
        }

      } else {
        short extraCount = frameData[spriteIndex][action][4];
        short partIndex = frameData[spriteIndex][action][frame * (1 + extraCount) + 5];
        short numParts = frameParts[spriteIndex][partIndex][0];
        int k = 7;
        for (int i = 0; i < numParts; i++) {
          short elemIdx = frameParts[spriteIndex][partIndex][k];
          int elementX = frameParts[spriteIndex][partIndex][1 + k] + offsetX;
          int elementY = frameParts[spriteIndex][partIndex][2 + k] + offsetY;
          short flip = frameParts[spriteIndex][partIndex][3 + k];
          short imageIndex = partTable[spriteIndex][elemIdx][0];
          short sourceX = partTable[spriteIndex][elemIdx][1];
          short sourceY = partTable[spriteIndex][elemIdx][2];
          short sourceW = partTable[spriteIndex][elemIdx][3];
          short sourceH = partTable[spriteIndex][elemIdx][4];
          // dx and dy are the part's stored x and y negated, which is what the mirrored placements
          // below need.
          int dx = offsetX - elementX;
          int dy = offsetY - elementY;
          byte b1 = transformTable[flip][flags];
          switch (flags) {
            case 0: {
              break;
            }
            case 1: {
              elementY = offsetY - (sourceH - dy);
              break;
            }
            case 2: {
              elementX = offsetX - (b1 >= 4 ? sourceH - dx : sourceW - dx);
              break;
            }
            // Mirrors the part through the origin on both axes. With offset 0, x = 10 and width
            // 20, dx = -10, and the part that spanned 10 to 30 now spans -30 to -10.
            case 3: {
              elementX = offsetX - (sourceW - dx);
              elementY = offsetY - (sourceH - dy);
              break;
            }
            // Cases 4 to 7 swap axes: x is derived from the y offset and y from the x offset, and
            // sourceH and sourceW trade places as the extents.
            case 4: {
              elementX = offsetX - dy;
              elementY = offsetY - dx;
              break;
            }
            case 5: {
              elementX = offsetX - (sourceH - dy);
              elementY = offsetY - dx;
              break;
            }
            case 6: {
              elementX = offsetX - dy;
              elementY = offsetY - (sourceW - dx);
              break;
            }
            case 7: {
              elementX = offsetX - (sourceH - dy);
              elementY = offsetY - (sourceW - dx);
            }
          }

          g.drawRegion(images[imageIndex], sourceX, sourceY, sourceW, sourceH, b1, elementX, elementY, 0);
          k += 4;
        }
      }
    }
  }

  /**
   * Returns a copy of the third entry group, or null when it is empty; with group sizes 2, 1 and
   * 1, it copies 4 shorts from index 19.
   */
  public short[] getHurtBoxes(int spriteIndex, int actionIndex, int frameIndex) {
    short[] boxes = null;
    short partIndex = frameData[spriteIndex][actionIndex][5 + frameIndex * (frameData[spriteIndex][actionIndex][4] + 1)];
    if (frameParts[spriteIndex][partIndex][2] != 0) {
      boxes = new short[frameParts[spriteIndex][partIndex][2] * 4];
      System.arraycopy(frameParts[spriteIndex][partIndex], 7 + (frameParts[spriteIndex][partIndex][0] + frameParts[spriteIndex][partIndex][1]) * 4, boxes, 0, boxes.length);
    }

    return boxes;
  }

  /**
   * Returns a copy of the second entry group, starting after the 4-short entries of the first, or
   * null when that group is empty.
   */
  public short[] getAttackBoxes(int spriteIndex, int actionIndex, int frameIndex) {
    short[] boxes = null;
    short partIndex = frameData[spriteIndex][actionIndex][5 + frameIndex * (frameData[spriteIndex][actionIndex][4] + 1)];
    if (frameParts[spriteIndex][partIndex][1] != 0) {
      boxes = new short[frameParts[spriteIndex][partIndex][1] * 4];
      System.arraycopy(frameParts[spriteIndex][partIndex], 7 + frameParts[spriteIndex][partIndex][0] * 4, boxes, 0, boxes.length);
    }

    return boxes;
  }
}
