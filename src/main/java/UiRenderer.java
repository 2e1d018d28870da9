/*
 * Static drawing helpers built around drawClippedImage, which shows one cell of a strip image by
 * clipping to the destination and shifting the image by the cell's offset. The number routines lay
 * out digits from a ten-cell strip through it. drawPopup adds floating numbers or sprites, and
 * drawProgressBar frames a bar segment with values. The fill helpers reset the clip to the full
 * screen first. drawClippedImage leaves its clip set, so a later draw without its own setClip
 * stays inside that cell.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * UI drawing helpers — clipped image blitting, number rendering, popups, progress bars.
 */
public class UiRenderer {

    /**
     * Upward rise per popup.index in drawPopup, subtracted from popup.y, so index must be 0 to 7.
     */
    public static int digitWidths[] = {
        16, 22, 28, 38, 48, 48, 56, 56
    };

    /**
     * drawStatus reads entries 30 and 32; drawPopup reads entry 0 and 33 plus popup.height.
     */
    public static Image digitImages[];
    public static Image iconImages[];
    public static Image hudImages[];
    public static BitmapFont font;
    static Sounds resources;

    // -------------------------------------------------------------------------
    // drawTiledFill()
    // -------------------------------------------------------------------------
    public static void drawTiledFill(Graphics g, Image img,
                                      int dir, int x, int y, int step, int tex) {
        int imgW = img.getWidth();
        int imgH = img.getHeight();
        // Triangle wave offset: 2 - (frameCount/3 % 5), two nested abs() folds
        int offset = Math.abs(Math.abs(2 - (Screen.frameCount / 3 % 5)) - 2);
        // Pairs of drawRegion transform arguments per dir: entry dir * 2 for the first edge and
        // dir * 2 + 1 for the second, so dir must be 0 to 3.
        int tileIdx[] = { 0, 2, 2, 0, 5, 6, 7, 4 };

        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);

        // Top/Left tiled edges (tex bits 4 or 16)
        if ((tex & 4) != 0 || (tex & 16) != 0) {
            // dir / 2 selects the axis: dir 0 or 1 moves x back by offset, dir 2 or 3 moves y.
            g.drawRegion(img, 0, 0, imgW, imgH, tileIdx[dir * 2],
                    x - offset * (1 - dir / 2), y - offset * (dir / 2), 0);
        }
        // Bottom/Right tiled edges (tex bits 8 or 32)
        if ((tex & 8) != 0 || (tex & 32) != 0) {
            // The second copy sits step minus the image size further along the same axis and moves
            // outward by offset: step 64, imgW 16 and offset 2 give x + 50.
            g.drawRegion(img, 0, 0, imgW, imgH, tileIdx[dir * 2 + 1],
                    x + (step - imgW + offset) * (1 - dir / 2),
                    y + (step - imgH + offset) * (dir / 2),
                    0);
        }
    }

    // -------------------------------------------------------------------------
    // drawClippedImage()
    // -------------------------------------------------------------------------
    public static void drawClippedImage(Graphics g, Image img,
                                         int clipX, int clipY, int clipW, int clipH,
                                         int srcX, int srcY) {
        // Clipping to the destination, then shifting the image by the source offset, shows only
        // the cell at srcX,srcY; the clip stays set after return.
        g.setClip(clipX, clipY, clipW, clipH);
        g.drawImage(img, clipX - srcX, clipY - srcY, 0);
    }

    // -------------------------------------------------------------------------
    // drawColoredRect()
    // -------------------------------------------------------------------------
    public static void drawColoredRect(Graphics g, int color, int x, int y,
                                        int w, int h, int centerX) {
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        g.setColor(color);
        // centerX is a flag: nonzero treats x as the horizontal centre.
        if (centerX == 0)
            g.fillRect(x, y, w, h);
        else
            g.fillRect(x - w / 2, y, w, h);
    }

    // -------------------------------------------------------------------------
    // drawRoundRect()
    // -------------------------------------------------------------------------
    public static void drawRoundRect(Graphics g, int color, int x, int y,
                                      int w, int h, int arcW, int arcH) {
        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        g.setColor(color);
        g.fillRoundRect(x, y, w, h, arcW, arcH);
    }

    // -------------------------------------------------------------------------
    // drawIntImage()
    // -------------------------------------------------------------------------
    public static void drawIntImage(Graphics g, int val, int x, int y,
                                    int pad, Image digits) {
        // The strip holds ten equal cells: digit d uses cell d - 1, and zero uses cell 9.
        int charW = digits.getWidth() / 10;
        int charH = digits.getHeight();
        int tmp, digit, len;

        // Values below 10 also draw a zero two cells left of x, giving a leading zero: with pad 0,
        // 7 shows as 07 and 0 as 00.
        if (val / 10 == 0) {
            drawClippedImage(g, digits, x - charW - charW, y, charW, charH, 9 * charW, 0);
        }
        if (val != 0) {
            len = 0;
            // Digits are drawn right to left so the number ends at x; each step moves left by
            // charW + pad. A negative value draws no digits here.
            while (val > 0) {
                tmp = val / 10;
                digit = val % 10;
                x -= charW + pad;
                if (digit != 0)
                    drawClippedImage(g, digits, x, y, charW, charH, (digit - 1) * charW, 0);
                else
                    drawClippedImage(g, digits, x, y, charW, charH, 9 * charW, 0);
                val = tmp;
                len++;
            }
        } else {
            drawClippedImage(g, digits, x - charW, y, charW, charH, 9 * charW, 0);
        }
    }

    // -------------------------------------------------------------------------
    // drawIntImageRight()
    // -------------------------------------------------------------------------
    public static void drawIntImageRight(Graphics g, int val, int x, int y,
                                          int pad, Image digits) {
        int charW = digits.getWidth() / 10;
        int charH = digits.getHeight();
        int tmp, digit;

        // Right-aligned like drawIntImage but with no leading zero: 120 with charW 8 and pad 0
        // fills x - 24 to x. Negative values draw nothing.
        if (val == 0) {
            drawClippedImage(g, digits, x - charW, y, charW, charH, 9 * charW, 0);
        } else {
            while (val > 0) {
                tmp = val / 10;
                digit = val % 10;
                x -= charW + pad;
                if (digit != 0)
                    drawClippedImage(g, digits, x, y, charW, charH, (digit - 1) * charW, 0);
                else
                    drawClippedImage(g, digits, x, y, charW, charH, 9 * charW, 0);
                val = tmp;
            }
        }
    }

    // -------------------------------------------------------------------------
    // drawIntImageCenter()
    // Draws the number starting at x, digits laid out left to right.
    // -------------------------------------------------------------------------
    public static void drawIntImageCenter(Graphics g, int val, int x, int y,
                                           int pad, Image digits) {
        int charW = digits.getWidth() / 10;
        int charH = digits.getHeight();
        int tmp, digit;
        int numDigits = digitCount(val);

        // Zero takes the first cell at x; negative values draw nothing, since the loop needs val >
        // 0.
        if (val == 0) {
            drawClippedImage(g, digits, x, y, charW, charH, 9 * charW, 0);
        } else {
            // Moves x past the right end so the right-to-left loop ends with the first digit at
            // x; with pad 0 and 3 digits, x moves 3 cells right.
            x += numDigits * (charW + pad);
            while (val > 0) {
                tmp = val / 10;
                digit = val % 10;
                x -= charW + pad;
                if (digit != 0)
                    drawClippedImage(g, digits, x, y, charW, charH, (digit - 1) * charW, 0);
                else
                    drawClippedImage(g, digits, x, y, charW, charH, 9 * charW, 0);
                val = tmp;
            }
        }
    }

    // -------------------------------------------------------------------------
    // drawPopup()
    // Popup number/effect that animates upward from a position
    // -------------------------------------------------------------------------
    public static void drawPopup(Graphics g, HitBox popup) {
        // value chooses what is drawn, height picks the strip digitImages[33 + height], and index
        // is the animation step. Each step lifts the popup by digitWidths[index] and drifts it 3
        // pixels further from the screen centre.
        int numDigits = digitCount(popup.value);
        int imgIdx    = 5 + popup.height + 28;
        int charW     = 15;
        int charH     = 25;
        // Digits run leftward from centerX - charW: x 100 with 3 digits gives centerX 100 + 45 / 2
        // = 122, and digits at 107, 92 and 77.
        int centerX   = popup.x + numDigits * charW / 2;
        int drawX;

        int tmp = 1;
        int dig;
        // Positive values draw digits. -1 draws image 0 centred on drawX, and -2, -3 and -4 draw
        // sprites 201, 202 and 306 with index as the timer. 0 and other negatives draw nothing.
        if (popup.value > 0) {
            for (int i = 0; i < numDigits; i++) {
                // tmp walks 1, 10, 100, so dig is the i-th digit from the right. Cells here are
                // indexed by the digit itself, not the zero-last layout of the ten-cell strips
                // above.
                dig = popup.value / tmp % 10;
                tmp *= 10;
                drawX = centerX - charW - i * charW
                        + (popup.x > Screen.screenWidth / 2 ? 3 : -3) * popup.index;
                drawClippedImage(g, digitImages[imgIdx],
                        drawX,
                        popup.y - digitWidths[popup.index],
                        charW, charH, dig * charW, 0);
            }
        } else if (popup.value == -1) {
            drawX = popup.x + (popup.x > Screen.screenWidth / 2 ? 3 : -3) * popup.index;
            // Resets any clip left by earlier drawClippedImage calls so the whole image can show.
            g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            g.drawImage(digitImages[0], drawX, popup.y - digitWidths[popup.index],
                    Graphics.HCENTER | Graphics.TOP);
        } else if (popup.value == -2) {
            Game.instance.drawSprite(g, popup.x, popup.y,
                    201, 201, 0, popup.index, false, false);
        } else if (popup.value == -3) {
            Game.instance.drawSprite(g, popup.x, popup.y,
                    202, 202, 0, popup.index, false, false);
        } else if (popup.value == -4) {
            Game.instance.drawSprite(g, popup.x, popup.y,
                    306, 306, 0, popup.index, false, false);
        }
    }

    // -------------------------------------------------------------------------
    // drawProgressBar()
    // flags == 1: only val1, before the bar when subIdx is 0, after it otherwise;
    // else val1 before the bar and val2 after it
    // -------------------------------------------------------------------------
    public static void drawProgressBar(Graphics g, int x, int y, Image fontImg, Image barImg,
                                        int flags, int subIdx, int style,
                                        int val1, int val2) {
        // barImg holds four equal segments side by side; style 0 to 3 picks the one drawn at x,y.
        int segW = barImg.getWidth() / 4;
        drawClippedImage(g, barImg, x, y, segW, barImg.getHeight(), style * segW, 0);

        if (flags == 1) {
            if (subIdx == 0)
                drawIntImageRight(g, val1, x, y, 0, fontImg);
            else
                drawIntImageCenter(g, val1, x + segW, y, 0, fontImg);
        } else {
            // val1 ends at the bar's left edge and val2 starts at its right edge, x + segW,
            // framing the bar.
            drawIntImageRight(g, val1, x, y, 0, fontImg);
            drawIntImageCenter(g, val2, x + segW, y, 0, fontImg);
        }
    }

    // -------------------------------------------------------------------------
    // digitCount()
    // -------------------------------------------------------------------------
    public static int digitCount(int n) {
        // Counts the decimal digits of a positive n, so 123 gives 3; 0 and negatives give 1,
        // matching the single zero cell drawn for 0.
        int count = 0;
        while (n > 0) {
            n /= 10;
            count++;
        }
        if (count == 0) count++;
        return count;
    }
}
