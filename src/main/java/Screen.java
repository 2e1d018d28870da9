/*
 * Runs a full-screen Nokia canvas that drives the whole game as a state machine keyed by the
 * static byte state. A background thread calls updateFrame and repaint on each pass, sleeping up
 * to 100 ms; paint draws the screen for the current state, and keyPressed sends keys to a handler
 * for that state. Every change of screen goes through setState, which frees the old state's
 * images, loads the new state's images and only then stores the new state. Long loads are split
 * into numbered steps, one per frame, counted by stepIndex from 0 to 20 while a progress bar is
 * shown. Gameplay (state 11) hands drawing, updating and input to the shared Camera held in
 * gameData.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the same object is the body of the frame thread started in paintFooter.
 */
public class Screen extends FullCanvas implements Runnable {
	/**
	 * Current screen, read by paint, keyPressed and updateFrame and written only at the end of
	 * setState; values used here run from -128 to 16, with 11 meaning gameplay run by gameData.
	 */
	public static byte state;
	/**
	 * The loop in run continues only while this field still refers to the running thread, so
	 * assigning null or a new thread ends the old loop after its current pass.
	 */
	private Thread thread;
	public boolean running;
	public static int frameCount;
	/**
	 * True while the game runs normally; hideNotify clears it, after which paint shows only the
	 * return message and run skips updateFrame until keyPressed sets it again.
	 */
	public boolean keyWaiting;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Step counter for the loading states: each loader does the work for the current value and
	 * then adds one, and the value 20 finishes the load; paintLoadingBar turns it into the bar
	 * width and percentage.
	 */
	private int stepIndex;
	/**
	 * Highlighted item of the seven-item strip in state 3, from 0 to 6; handlers that return to
	 * state 3 set it after calling setState so the item they came from stays highlighted.
	 */
	private int subIndex;
	/**
	 * Highlighted entry inside a panel: 0 to 2 in state 7, 0 or 1 in state 6.
	 */
	private int selectedIndex;
	private Image[] menuImages;
	private Image logoImage;
	private Image[] uiImages;
	/**
	 * Number of the logo image on show; entering state 1 loads /logo/5.png and updateFrame moves
	 * on to the following numbers.
	 */
	private int logoIndex = 5;
	public static Camera gameData;
	public static Screen instance;
	/**
	 * Full-screen ARGB pixel array for state 16; every pixel holds the same color, so drawing it
	 * with alpha over the menu background dims the whole screen evenly.
	 */
	public int[] frameBuffer;

	/**
	 * ARGB black whose alpha falls from fully opaque (0xFF000000) to fully transparent (0);
	 * stepping one entry per frame lifts a black veil in nine steps.
	 */
	public int[] fadeColors = new int[] { -16777216, -285212672, -872415232, -1308622848, -1728053248, 2130706432, 1711276032, 1275068416, 855638016,
		0 };
	/**
	 * Shared frame counter: state 16 uses it to index fadeColors, while states 1, -7 and -6 use it
	 * as a plain delay, so each of them resets it to 0 when done.
	 */
	public int fadeIndex;
	public int delayCounter;
	static boolean flipFlag;
	long lastTime;
	/**
	 * The normalized key code of a key held during gameplay, with heldDirection holding the same
	 * code; -100 in both means no key is held.
	 */
	public int heldCommand = -100;

	public int heldDirection = -100;

	public int lastKeyCode = 0;

	int laneTopOffset = -7;

	int laneBottomOffset = -6;
	long frameStartTime = 0L;

	/**
	 * Value placed in the last column of most stageLayout rows.
	 */
	public static int stageWidth = 40;

	/**
	 * Row of stageLayout that paintStageSelect draws; updateFrame advances it in state -7, and
	 * being static it keeps its value across screens.
	 */
	public static int stageIndex = 0;

	int[] slotXLeft = { 35, 88, 140 };

	int[] slotX = { 48, 119, 191 };

	int[] slotXMid = { 51, 103, 156 };

	int[] slotXRight = { 89, 160, 229 };
	int[] slotXWide = { 74, 181, 286 };

	/**
	 * y offsets used by stageLayout for images other than 8; paintStageSelect adds 134 to them.
	 */
	int[] laneOffsets = { 16, 14, 5, 1, -3, -2, 2 };
	int[] laneOffsetsAlt = { 16, 12, 2, -8, -12 };
	/**
	 * Offsets that mark the four frames of image 8 in stageLayout; paintStageSelect tells them
	 * apart by value, so the four values must stay distinct.
	 */
	int[] rowOffsets = { 18, 15, -2, 0 };

	int stageHeight = (72);

	// One row per animation frame: (image, y offset) for each of the three slots, then a duration
	public int[][] stageLayout = { { 5, laneOffsets[6], 3, laneOffsets[6], 4, laneOffsets[6], 500 },

		{ 5, laneOffsets[2], 3, laneOffsets[2], 4, laneOffsets[2], stageWidth },

		{ 5, laneOffsets[1], 3, laneOffsets[1], 4, laneOffsets[1], stageWidth },

		{ 5, laneOffsets[0], 3, laneOffsets[0], 4, laneOffsets[0], stageWidth, 5 },

		{ -1, rowOffsets[0], -1, rowOffsets[0], -1, rowOffsets[0], stageWidth },

		{ -1, rowOffsets[0], 8, rowOffsets[0], -1, rowOffsets[0], stageWidth },

		{ -1, rowOffsets[0], 8, rowOffsets[1], -1, rowOffsets[0], stageWidth },

		{ -1, rowOffsets[0], 8, rowOffsets[2], -1, rowOffsets[0], stageWidth },

		{ -1, rowOffsets[0], 8, rowOffsets[3], -1, rowOffsets[0], stageWidth },

		{ -1, rowOffsets[0], 8, rowOffsets[0], -1, rowOffsets[0], stageWidth },

		{ -1, rowOffsets[0], 8, rowOffsets[1], 8, rowOffsets[0], stageWidth, 4 },

		{ -1, rowOffsets[0], 8, rowOffsets[2], 8, rowOffsets[1], stageWidth },


		{ 8, rowOffsets[0], 8, rowOffsets[3], 8, rowOffsets[2], stageWidth },

		{ 8, rowOffsets[1], 8, rowOffsets[0], 8, rowOffsets[3], stageWidth },

		{ 8, rowOffsets[2], 8, rowOffsets[1], 8, rowOffsets[0], stageWidth },

		{ 8, rowOffsets[3], 8, rowOffsets[2], 8, rowOffsets[1], stageWidth },

		{ 8, rowOffsets[0], 8, rowOffsets[3], 8, rowOffsets[2], stageWidth },

		{ 8, rowOffsets[1], 8, rowOffsets[0], 8, rowOffsets[3], stageWidth },

		{ 8, rowOffsets[2], 5, laneOffsets[0], 8, rowOffsets[0], stageWidth },

		{ 8, rowOffsets[3], 5, laneOffsets[1], 8, rowOffsets[1], stageWidth },

		{ 8, rowOffsets[0], 5, laneOffsets[2], 8, rowOffsets[2], stageWidth },

		{ 8, rowOffsets[1], 5, laneOffsets[3], 8, rowOffsets[3], stageWidth },

		{ 8, rowOffsets[2], 5, laneOffsets[4], 8, rowOffsets[0], stageWidth },

		{ 8, rowOffsets[3], 5, laneOffsets[5], 8, rowOffsets[1], stageWidth },

		{ 6, laneOffsets[0], 5, laneOffsets[6], 8, rowOffsets[2], stageWidth },

		{ 6, laneOffsets[1], 5, laneOffsets[6], 8, rowOffsets[3], stageWidth },

		{ 6, laneOffsets[2], 5, laneOffsets[6], 8, rowOffsets[0], stageWidth },

		{ 6, laneOffsets[3], 5, laneOffsets[6], 8, rowOffsets[1], stageWidth },

		{ 6, laneOffsets[4], 5, laneOffsets[6], 8, rowOffsets[2], stageWidth },

		{ 6, laneOffsets[5], 5, laneOffsets[6], 8, rowOffsets[3], stageWidth },

		{ 7, laneOffsets[0], 5, laneOffsets[6], 6, laneOffsets[6], stageWidth },
		{ 7, laneOffsets[1], 5, laneOffsets[6], 6, laneOffsets[6], stageWidth },

		{ 7, laneOffsets[2], 5, laneOffsets[6], 6, laneOffsets[6], stageWidth },

		{ 7, laneOffsets[6], 5, laneOffsets[6], 6, laneOffsets[6], 1000 } };

	/**
	 * Size of the soft key label images drawn in the bottom corners of states -128 and -8.
	 */
	int footerWidth = 49;
	int footerHeight = 22;

	/**
	 * The screen size is fixed at 240 by 320 here rather than read from the canvas. setState gets
	 * -1 as old state with unloadOld false, so nothing is freed and only the title images
	 * (uiImages 0, 11 and 12) are loaded.
	 */
	public Screen() {
		instance = this;
		screenWidth = 240;
		screenHeight = 320;
		gameData = new Camera();
		this.uiImages = new Image[17];
		this.menuImages = new Image[2];
		UiRenderer.digitImages = new Image[50];
		UiRenderer.iconImages = new Image[2];
		setState((byte) -1, (byte) -6, false, true);
		this.running = true;
		this.keyWaiting = true;
	}

	/**
	 * Each call flips flipFlag, so it shows whether an odd or even number of size changes has been
	 * seen.
	 */
	protected void sizeChanged(int w, int h) {
		if (!flipFlag) {
			flipFlag = true;
		} else {
			flipFlag = false;
		}
		super.sizeChanged(w, h);
	}

	protected void paint(Graphics g) {
		String msg = null;

		// msg is set exactly when keyWaiting is false, the same condition under which the overlay
		// branch below draws it.
		if (!this.keyWaiting) {
			msg = "按任意键返回";
		}

		if (this.keyWaiting) {
			g.setClip(0, 0, screenWidth, screenHeight);

			switch (state) {
			case -128:
				paintExitConfirm(g);

				break;
			case -8:
				// State -8: a full-screen black fill with uiImages[2] centered and soft key labels
				// in both bottom corners; its keys go to onExitKey.
				UiRenderer.drawColoredRect(g, 0, 0, 0, screenWidth, screenHeight, 0);
				UiRenderer.drawClippedImage(g, this.uiImages[2], screenWidth / 2
						- this.uiImages[2].getWidth() / 2,
						(screenHeight - this.uiImages[2].getHeight()) / 2,
						this.uiImages[2].getWidth(), this.uiImages[2].getHeight(), 0, 0);

				UiRenderer.drawClippedImage(g, this.uiImages[15], 0, screenHeight
						- this.footerHeight, this.footerWidth, this.footerHeight, 0, 0);

				UiRenderer.drawClippedImage(g, this.uiImages[16], screenWidth
						- this.footerWidth, screenHeight - this.footerHeight,
						this.footerWidth, this.footerHeight, 0, 0);

				break;
			case -7:
				paintStageSelect(g);

				break;
			case -6:
				paintTitle(g);

				break;
			case 1:
				paintLogoImage(
						g,
						(screenWidth - this.logoImage.getWidth())
								/ 2,
						(screenHeight - this.logoImage
								.getHeight()) / 2);

				break;
			// All five loading states share one progress screen.
			case 2:
			case 4:
			case 10:
			case 12:
			case 13:
				paintLoadingBar(g);

				break;
			case 3:
				paintSideMenu(g, this.subIndex);

				break;
			// States 5 to 8 draw a panel over the menu strip, which keeps the item that opened it
			// raised.
			case 5:
				paintSideMenu(g, this.subIndex);

				paintStatusPanel(g, Camera.panelX,
						Camera.panelY);

				break;
			case 6:
				paintSideMenu(g, this.subIndex);

				paintOptionPanel(g, Camera.panelX,
						(screenHeight - 110)
								/ 2, 176, 110);

				break;
			case 7:
				paintSideMenu(g, this.subIndex);

				paintSelectPanel(g,
						Camera.panelX,
						Camera.panelY);

				break;
			case 8:
				paintSideMenu(g, this.subIndex);

				paintMainMenu(g,
						Camera.panelX,
						Camera.panelY);

				break;
			case 11:
				gameData.paint(g);
				break;
			case 14:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				paintTitleWithBanner(g);
				break;
			case 15:
				gameData.drawTitle(g);
				break;
			case 16:
				paintFrame(g);
				break;
			}

		}

		// Paused overlay: a black band 30 px tall across the middle with the white message on top;
		// anchor 17 is HCENTER | TOP.
		if ((!this.keyWaiting)) {
			g.setClip(0, 0, screenWidth,
					screenHeight);

			g.setColor(0);

			g.fillRect(0, screenHeight / 2 - 15,
					screenWidth, 30);

			g.setColor(16777215);

			g.drawString(msg, screenWidth / 2,
					screenHeight / 2 - 10, 17);

			return;
		}
	}

	/**
	 * State 14's screen: the title screen with uiImages[12] along the bottom edge.
	 */
	public void paintTitleWithBanner(Graphics g) {
		paintTitle(g);

		UiRenderer.drawClippedImage(g, this.uiImages[12], 0,
				screenHeight
						- this.uiImages[12]
								.getHeight(),
				this.uiImages[12].getWidth(),
				this.uiImages[12].getHeight(), 0, 0);
	}

	/**
	 * State 8: a 176 by 204 panel listing every glyph string in messageTable[19], one per 16 px
	 * row starting 32 px below its top.
	 */
	private void paintMainMenu(Graphics g, int x, int y) {
		Camera.drawPanelFrame(g, x, y, 176, 204,
				UiRenderer.digitImages[15], -1, true);

		for (int i = 0; i < Camera.messageTable[19].length; i++)
			UiRenderer.font.drawGlyphRowCentered(g, Camera.messageTable[19][i],
					screenWidth / 2, y + 32 + 16 * i, 16777215, 2);
	}

	/**
	 * State 7: the heading comes from the even entries of messageTable[18] (2 * selectedIndex)
	 * while the body is sheet selectedIndex, which setState filled from the odd entries. Worked:
	 * selectedIndex 1 shows heading entry 2 over sheet 1, built from entry 3.
	 */
	private void paintSelectPanel(Graphics g, int x, int y) {
		Camera.drawPanelFrame(g, x, y, 176, 204,
				UiRenderer.digitImages[15], -1, true);

		Camera.drawBevelBox(g, x + 39, y + 2, 98, 24,
				9450752);

		UiRenderer.font.drawGlyphRowCentered(g,
				Camera.messageTable[18][2 * this.selectedIndex],
				x + 88,
				y + 2 + (0 + 4)
						+ (0 + 2), 16777215, 2);

		UiRenderer.drawTiledFill(g, UiRenderer.digitImages[13],
				1, x + 45, y + 7, 86,
				12);

		Camera.drawSheetTile(g, x + 12, y + 45, 152,
				130, this.selectedIndex, 0, -1, 0, 16777215);

		// Page dots under the body, with selectedIndex + 1 of 3 marked.
		UiRenderer.drawProgressBar(g, x + 88 - 5,
				y + 204 - 15, UiRenderer.digitImages[10],
				UiRenderer.digitImages[16], 2, -1, 3,
				this.selectedIndex + 1, 3);

		// Both arrows come from the same 11 by 11 region of digitImages[1]; transform 3
		// (Sprite.TRANS_ROT180) turns the left one round so it points the other way from the right
		// one, drawn with transform 0.
		g.setClip(0, 0, screenWidth, screenHeight);

		g.drawRegion(UiRenderer.digitImages[1], 0, 0, 11, 11, 3, x
				+ 88 - 27, y + 204 - 15, 0);

		g.drawRegion(UiRenderer.digitImages[1], 0, 0, 11, 11, 0, x
				+ 88 + 17, y + 204 - 15, 0);
	}

	/**
	 * State 6: two 120 by 22 boxes 35 px apart, with tops at y + 27 and y + 62; the one matching
	 * selectedIndex gets the other box color and a marker from digitImages[20].
	 */
	private void paintOptionPanel(Graphics g, int x, int y, int w, int h) {
		Camera.drawPanelFrame(g, x, y, w, h,
				UiRenderer.digitImages[15], -1, true);

		for (int i = 0; i < 2; i++) {
			if (i == this.selectedIndex) {
				Camera.drawBevelBox(g, x + 28, y + 27 + 35 * i, 120, 22,
						11303424);

				UiRenderer.drawTiledFill(g, UiRenderer.digitImages[20],
						0, x + 40, y + 32 + 35 * i, 0, 4);
			} else {
				Camera.drawBevelBox(g, x + 28, y + 27 + 35 * i, 120, 22,
						9450752);
			}

			UiRenderer.font.drawGlyphRowCentered(g,
					Camera.messageTable[17][i],
					x + 88,
					y + 27 + (0 + 3)
							+ (0 + 2) + 35 * i, 16777215, 2);
		}
	}

	/**
	 * State 5: one 72 px tall row per save slot 0 and 1, filled behind for Camera.activeSaveSlot.
	 * A negative saveSlotStatus marks an empty slot, which shows only the text in
	 * messageTable[16][0]; otherwise the row shows a play time, a title bar for the status and,
	 * unless the icon is -1, an icon caption.
	 */
	private void paintStatusPanel(Graphics g, int x, int y) {
		Camera.drawPanelFrame(g, x, y, 176, 204,
				UiRenderer.digitImages[15], -1, true);

		Camera.drawBevelBox(g, x + 39, y + 10, 98, 24,
				9450752);

		UiRenderer.font.drawGlyphRowCentered(g, Camera.messageTable[16][7], x
				+ 88, y + 10
				+ (0 + 4)
				+ (0 + 2), 16777215, 2);

		for (int i = 0; i < 2; i++) {
			if (i == Camera.activeSaveSlot)
				UiRenderer.drawColoredRect(g, 99215, x + 8, y + 44
						+ 72 * i, 160, 55, 0);

			UiRenderer.drawClippedImage(g, UiRenderer.digitImages[14], x + 8,
					y + 44 + 72 * i, 61, 58, 0, 0);

			Camera.drawPanelFrame(g, x + 8, y + 44 + 72 * i, 160, 55, null, -1,
					false);

			UiRenderer.font.drawGlyphRow(g,
					Camera.messageTable[16][1 + i], x
							+ 78, y + 50 + 72 * i,
					16777215);

			if (Camera.saveSlotStatus[i] < 0) {
				UiRenderer.font.drawGlyphRow(g,
						Camera.messageTable[16][0], x
								+ 78, y + 70 + 72 * i,
						16777215);
			} else {
				UiRenderer.drawClippedImage(g, UiRenderer.digitImages[41], x + 145,
						y + 67 + 72 * i, 4, 9, 0, 0);

				// Two numbers from the stored tick count: units of 1500 modulo 60 on the right,
				// whole units of 90000 (60 × 1500) on the left. Worked: 97500 gives 65 % 60 = 5 on
				// the right and 1 on the left.
				UiRenderer.drawIntImage(g, (int) (Camera.saveSlotPlayTimes[i] / 1500L % 60L), x + 145
						+ 20, y
						+ 68 + 72 * i, 1,
						UiRenderer.digitImages[19]);

				UiRenderer.drawIntImage(g, (int) (Camera.saveSlotPlayTimes[i] / 90000L),
						x + 145 - 5, y + 68 + 72 * i, 1, UiRenderer.digitImages[19]);

				Camera.drawTitleBar(g, (int) Camera.saveSlotStatus[i], x + 78, y + 65
						+ 72 * i);

				if (Camera.saveSlotIcons[i] != -1)
					UiRenderer.font.drawGlyphRow(g,
							Camera.messageTable[13][Camera.saveSlotIcons[i]], x + 78, y + 82
									+ 72 * i,
							16777215);
			}
			if (i == Camera.activeSaveSlot) {
				UiRenderer.drawTiledFill(g, UiRenderer.digitImages[20], 0, x + 60, y + 49
						+ 72 * i, 0, 4);
			}
		}
	}

	/**
	 * Background plus the seven-item strip, which is one image cut 24 px per item by source x 24 *
	 * i. Worked: at width 240 the strip starts at (240 - 168) / 2 = 36, so item 2 sits at x 84, at
	 * y 210 when selected and 220 otherwise.
	 */
	private void paintSideMenu(Graphics g, int selected) {
		UiRenderer.drawColoredRect(g, 0, 0, 0, screenWidth,
				screenHeight, 0);

		UiRenderer.drawClippedImage(g, this.menuImages[0], 0, 0, screenWidth,
				screenHeight, 0, 0);

		int num = 7;

		// The selected menu item is drawn raised by 10 pixels
		for (int i = 0; i < num; i++) {
			if (i == selected)
				UiRenderer.drawClippedImage(g, this.menuImages[1], (screenWidth - 24 * num)
						/ 2 + 24 * i,
						screenHeight - 110,
						24, 92, 24 * i, 0);
			else
				UiRenderer.drawClippedImage(g, this.menuImages[1], (screenWidth - 24 * num)
						/ 2 + 24 * i,
						screenHeight - 100,
						24, 92, 24 * i, 0);
		}
	}

	/**
	 * State 16: the menu background with frameBuffer blended over it; the final true makes drawRGB
	 * honor the alpha of the fadeColors entry. frameBuffer is null again once state 16 is left.
	 */
	private void paintFrame(Graphics g) {
		UiRenderer.drawClippedImage(g, this.menuImages[0], 0, 0, screenWidth, screenHeight,
				0, 0);

		if (this.frameBuffer != null) {
			g.setClip(0, 0, screenWidth, screenHeight);

			g.drawRGB(this.frameBuffer, 0, screenWidth,
					0, 0, screenWidth,
					screenHeight, true);
		}
	}

	/**
	 * Each pass advances Camera.lastTickTime, requests a repaint, waits, replays any held game
	 * key, then updates the current state and counts the frame.
	 */
	public void run() {
		Thread th = Thread.currentThread();

		while (th == this.thread) {
			Camera.lastTickTime += 1L;

			repaint();

			// Worked: if 30 ms passed since the previous pass it sleeps 70 ms; at 100 ms or more
			// it calls serviceRepaints instead to flush the pending paint. On the first pass
			// lastTime is 0, so elapsed is the whole clock value and there is no sleep.
			long curTime = System.currentTimeMillis();
			long elapsed = curTime - this.lastTime;
			this.lastTime = curTime;

			// Aim for one frame every 100 ms
			if (100L - elapsed > 0L)
				try {
					Thread.sleep(100L - elapsed);
				} catch (InterruptedException ex) {
				}
			else
				serviceRepaints();

			// Game sub-states 0, 6 and 45 get the held key once per frame for as long as it is
			// down, rather than once per press.
			if ((state == 11) && (this.heldCommand != -100)
					&& (this.heldDirection != -100) && ((gameData.currentState == 0)
							|| (gameData.currentState == 6) || (gameData.currentState == 45)))
				gameData.handleInput(this.heldCommand, this.heldDirection);

			// Skipping updateFrame while paused freezes loaders and animations until a key resumes
			// play.
			if (this.keyWaiting)
				updateFrame();

			// Counts passes since hideNotify last zeroed it; keyPressed uses it to ignore keys
			// during the first three frames after the canvas returns.
			frameCount += 1;
		}
	}

	/**
	 * While paused, a key only resumes play once at least three frames have run since hideNotify,
	 * and that press is not passed on. Otherwise command and direction both start as the same
	 * normalized code, and each state handler reads one or the other.
	 */
	protected void keyPressed(int key) {
		if (!this.keyWaiting) {
			if (frameCount >= 3) {
				this.keyWaiting = true;

				if (GameUtil.soundEnabled)
					GameUtil.playMusic(
							GameUtil.musicId,
							GameUtil.loopCount);
			}
			return;
		}

		int command = normalizeKey(key);
		int direction = normalizeKey(key);

		if (command == -5 || direction == KEY_NUM5) {
			direction = -5;
		}
		switch (state) {
		case 3:
			onMainKey(direction, command);

			break;
		case -128:
			onLogoKey(direction, command);
			break;
		case -8:
			onExitKey(direction, command);
			break;
		// Outside sub-states 0, 6 and 45 the key goes to gameData once; inside them it is stored
		// for run to repeat.
		case 11:
			if ((gameData.currentState != 0) && (gameData.currentState != 6)
					&& (gameData.currentState != 45)) {
				gameData.handleInput(command,
						direction);
			} else {
				// Held keys are replayed every frame by run()
				this.heldCommand = command;
				this.heldDirection = direction;
				return;
			}
			break;
		// Either soft key or fire closes the panel; item 4 is the one that opens state 8 in
		// onMainKey.
		case 8:
			switch (direction) {
			case -7:
			case -6:
				setState(state, (byte) 3, true, true);
				this.subIndex = 4;
				return;
			}
			switch (command) {
			case -5:
				setState(state, (byte) 3, true, true);
				this.subIndex = 4;
			}

			break;
		case 14:
			onConfirmKey(direction, command);

			break;
		case 5:
			onShopKey(direction, command);

			break;
		case 6:
			onOptionKey(direction, command);

			break;
		case 7:
			onMenuKey(direction, command);

			break;
		// The left soft key leaves at once; any other key advances gameData.menu.index and leaves
		// after the last item. Leaving resets the menu, returns to gameplay and calls
		// applyMenuState with 2.
		case 15:
			switch (direction) {
			case -6:
				gameData.menu.reset();

				setState(state, (byte) 11, true, false);

				gameData.applyMenuState(gameData.currentState, false,
						(byte) 2,
						false);

				return;
			}
			if (gameData.menu.index >= gameData.menu.items.length - 1) {
				gameData.menu.reset();

				setState(state, (byte) 11, true, false);

				gameData.applyMenuState(gameData.currentState, false,
						(byte) 2,
						false);
			}

			else {
				gameData.menu.index += 1;
			}
		}
	}

	/**
	 * Clears the held key. Game sub-states 0 and 6 are also told of the release by receiving -100,
	 * -100; sub-state 45 simply stops getting repeats.
	 */
	protected void keyReleased(int key) {
		this.heldCommand = this.heldDirection = -100;

		switch (state) {
		case 11:
			if ((gameData != null)
					&& ((gameData.currentState == 0) || (gameData.currentState == 6)))
				gameData.handleInput(this.heldCommand, this.heldDirection);
			break;
		}
	}

	protected void keyRepeated(int key) {
	}

	/**
	 * Starts a new frame thread; any earlier thread stops after its current pass because run
	 * compares itself with this field.
	 */
	public void paintFooter() {
		this.thread = new Thread(this);
		this.thread.start();
	}

	public void stopThread() {
		this.thread = null;
	}

	/**
	 * Pausing: the thread ends, all sound stops, and frameCount restarts so keyPressed can tell
	 * how many frames have run since.
	 */
	protected void hideNotify() {
		stopThread();
		GameUtil.stopAllPlayers();

		this.keyWaiting = false;
		frameCount = 0;
	}

	/**
	 * A fresh thread starts, but play stays paused behind the message until a key is pressed.
	 */
	protected void showNotify() {
		paintFooter();
	}

	/**
	 * Runs in this order: setup for the new state, freeing the old state's images if unloadOld,
	 * loading the new state's images if loadNew, and last state = newState. Callers pass the
	 * current state as oldState. Some states free images an earlier state loaded (leaving -8 also
	 * frees 13 and 14 from state -128, leaving -7 also frees 11 and 12 from the title), so the id
	 * lists must be kept in step across states.
	 */
	public void setState(byte oldState, byte newState, boolean unloadOld,
			boolean loadNew) {
		switch (newState) {
		// Case 3 has no break and runs into case 14, so entering either state leaves subIndex at
		// 1. Entering state 3 also restarts music track 0 unless it is already the current track.
		case 3:
			if (GameUtil.musicId != 0) {
				GameUtil.stopAllPlayers();

				GameUtil.playMusic(0,
						-1);
			}

			this.subIndex = 0;
		case 14:
			this.subIndex = 1;

			break;
		// State 5 always opens on save slot 0.
		case 5:
			Camera.activeSaveSlot = 0;

			break;
		// Renders three 152 by 130 sheets for state 7 from the odd entries of messageTable[18]: i
		// stays 0, so sheet j uses entry j * 2 + 1, giving 1, 3 and 5.
		case 7:
			Camera.allocateSheets(3);

			int i = 0;

			for (int j = 0; j < 3; j++) {
				i = 0;

				if (j == 2) {
					i = 0;
				}

				Camera.redrawCells(Camera.messageTable[18][(j * 2 + 1 + i)], 152,
						130, j);
			}

			break;
		// Loading states restart their step counter so the progress bar starts empty.
		case 2:
		case 4:
		case 10:
		case 12:
		case 13:
			this.stepIndex = 0;
		}

		if (unloadOld) {
			switch (oldState) {
			// State 15 loaded one image into gameData.images, chosen by the current dialog's id,
			// and the same index is freed here, so Camera.dialogIndex must not change while state
			// 15 is shown.
			case 15:
				int[] ids = { gameData.dialogs[Camera.dialogIndex].id };

				GameUtil.unloadImages(gameData.images, ids);

				break;
			case -8:
				ids = new int[] { 2, 13, 14, 15, 16 };

				GameUtil.unloadImages(this.uiImages, ids);

				break;
			case -7:
				ids = new int[] { 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };

				GameUtil.unloadImages(this.uiImages, ids);

				break;
			case -128:
				break;
			case 1:
				this.logoImage = null;

				break;
			case 2:
			case 4:
			case 10:
			case 12:
			case 13:
				ids = new int[] { 0, 1 };

				GameUtil.unloadImages(UiRenderer.iconImages, ids);

				break;
			case 3:
				ids = new int[] { 0, 1 };

				GameUtil.unloadImages(this.menuImages, ids);

				break;
			case 5:
			case 6:
			case 7:
			case 8:
				ids = new int[] { 0, 1 };

				GameUtil.unloadImages(this.menuImages, ids);

				ids = new int[] { 1, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 20, 19,
						41 };

				GameUtil.unloadImages(UiRenderer.digitImages, ids);

				break;
			// Leaving gameplay releases the sprite sets, calls loadSpriteSet after those releases,
			// and drops the map images.
			case 11:
				if (gameData != null) {
					gameData.releaseSprites();
					gameData.releaseTileSprites();
					gameData.releaseFixedSprites();

					gameData.loadSpriteSet();

					gameData.backgroundImage = null;
					gameData.images2 = null;
					SpriteAnimation.tileImages = null;
				}

				break;
			case 16:
				this.frameBuffer = null;

				ids = new int[] { 0, 1 };

				GameUtil.unloadImages(this.menuImages, ids);
			}

		}

		if (loadNew) {
			switch (newState) {
			case -8:
				int[] ids = new int[] { 2, 15, 16 };

				GameUtil.loadImages(this.uiImages, ids, "logo");

				break;
			case -7:
				ids = new int[] { 0, 1 };

				GameUtil.loadImages(this.menuImages, ids, "sm");

				ids = new int[] { 1, 3, 4, 5, 6, 7, 8, 9, 10 };

				GameUtil.loadImages(this.uiImages, ids, "logo");

				break;
			case 15:
				ids = new int[] { gameData.dialogs[Camera.dialogIndex].id };

				GameUtil.loadImages(gameData.images, ids, "cg");

				break;
			case -6:
				ids = new int[] { 0, 11, 12 };

				GameUtil.loadImages(this.uiImages, ids, "logo");

				break;
			case -128:
				ids = new int[] { 13, 14 };

				GameUtil.loadImages(this.uiImages, ids, "logo");

				break;
			case 1:
				this.logoImage = GameUtil.loadImage("/logo/"
						+ 5 + ".png");

				break;
			case 2:
			case 4:
			case 10:
			case 12:
			case 13:
				ids = new int[] { 0, 1 };

				GameUtil.loadImages(UiRenderer.iconImages, ids, "l");

				break;
			case 3:
				ids = new int[] { 0, 1 };

				GameUtil.loadImages(this.menuImages, ids, "sm");

				break;
			case 5:
			case 6:
			case 7:
			case 8:
				ids = new int[] { 0, 1 };

				GameUtil.loadImages(this.menuImages, ids, "sm");

				ids = new int[] { 1, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 20, 19,
						41 };

				GameUtil.loadImages(UiRenderer.digitImages, ids, "n");

				break;
			// Every pixel starts as the current fadeColors entry, so the first frame of state 16
			// is one flat color.
			case 16:
				this.frameBuffer = new int[screenWidth * screenHeight];

				for (int i = 0; i < this.frameBuffer.length; i++) {
					this.frameBuffer[i] = this.fadeColors[this.fadeIndex];
				}

				ids = new int[] { 0, 1 };

				GameUtil.loadImages(this.menuImages, ids, "sm");
			}

		}

		state = newState;
	}

	/**
	 * Per-frame logic for the current state, called from run only while not paused. Loader
	 * exceptions are printed and swallowed; since each loader adds to stepIndex only after its
	 * step finishes, a step that throws is retried on the next frame.
	 */
	private void updateFrame() {
		switch (state) {
		case 13:
			try {
				loadStepsA();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			break;
		case 11:
			gameData.update();

			break;
		case 12:
			try {
				loadStepsC();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			break;
		case 16:
			// One fadeColors entry per frame: with ten entries the veil lifts over nine frames,
			// and on the frame after the last entry the index returns to 0 and the main menu
			// opens.
			if (this.fadeIndex < this.fadeColors.length - 1) {
				this.fadeIndex += 1;

				for (int i = 0; i < this.frameBuffer.length; i++)
					this.frameBuffer[i] = this.fadeColors[this.fadeIndex];
			} else {
				this.fadeIndex = 0;

				setState(state, (byte) 3, true,
						true);
			}

			break;
		case 1:
			// Each logo stays up for 51 frames while fadeIndex counts 1 to 51, then the next
			// number is tried.
			if (++this.fadeIndex > 50) {
				this.fadeIndex = 0;

				this.logoIndex += 1;

				// Show the next logo image until none is left
				this.logoImage = GameUtil
						.loadImage("/logo/"
								+ this.logoIndex + ".png");

				// A loaded image keeps state 1; a null result means there are no more logos and
				// boot loading starts.
				if (this.logoImage != null)
					return;
				setState(state, (byte) 2, true,
						true);
			}

			break;
		case 2:
			// Boot loading: only steps 0, 5, 6 and 10 do work, but every step takes one frame, so
			// the bar moves 5 % per frame and step 20 opens the main menu.
			switch (this.stepIndex) {
			case 20:
				setState(state, (byte) 3, true,
						true);

				return;
			case 0:
				UiRenderer.hudImages = new Image[2];

				break;
			case 5:
				UiRenderer.font = new BitmapFont();

				break;
			case 10:
				// Layout read here: a short record count, a short record size, then per record a
				// length byte and that many signed bytes widened to shorts. Worked: with record
				// size 8 and length 3, one length byte and three values are read, and 8 - 1 - 3 =
				// 4 bytes are skipped.
				DataInputStream stream = new DataInputStream(getClass()
						.getResourceAsStream("/bin/shop.bin"));
				try
				{
					short length = stream.readShort();
					short itemSize = stream.readShort();

					Sounds.shopItems = new short[length][];

					for (int i = 0; i < length; i++) {
						Sounds.shopItems[i] = new short[stream.readByte()];

						for (int j = 0; j < Sounds.shopItems[i].length; j++) {
							Sounds.shopItems[i][j] = (short) stream.readByte();
						}

						// Each record has a fixed size; skip its unused tail
						stream.skip(itemSize - 1
								- Sounds.shopItems[i].length);
					}

					stream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}

				break;
			case 6:
				// The message table is created with 23 empty slots before Camera.loadBinaries
				// runs.
				Camera.messageTable = new int[23][][];

				Camera.loadBinaries();
			}

			this.stepIndex += 1;

			break;
		case 4:
			try {
				// Camera.lastTickTime is zeroed on every frame of a new-game load, so the tick
				// count is 0 when play begins.
				Camera.lastTickTime = 0L;

				loadStepsD();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			break;
		case 10:
			try {
				loadStepsB();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			break;
		case -7:
			// fadeIndex is not reset while the rows play, so after the first 21 frames stageIndex
			// moves on one row every frame.
			if (++this.fadeIndex > 20) {
				stageIndex += 1;
			}

			// On the last row fadeIndex is held at 0 and delayCounter counts 51 more frames before
			// boot loading starts, with music 0 if sound is on.
			if (stageIndex >= this.stageLayout.length - 1) {
				this.fadeIndex = 0;

				if (++this.delayCounter > 50) {
					this.delayCounter = 0;

					if (GameUtil.soundEnabled) {
						GameUtil.playMusic(0,
								-1);
					}
					setState(state, (byte) 2,
							true, true);
				}
			}
			break;
		case -6:
			// The title stays up for 21 frames, then state 14 opens.
			if (++this.fadeIndex > 20) {
				this.fadeIndex = 0;

				setState(state, (byte) 14, true,
						true);
			}

			break;
		}
	}

	// Loads a saved game, one step per frame
	private void loadStepsA() throws IOException {
		// Steps with no case (1, 13, 18, 19) do nothing but still take a frame. Step 0 creates a
		// new Camera, so everything gameData held before is dropped; the slot is read at step 6,
		// before steps 7 and 9 build file names from Camera.tileMapId and Camera.currentId.
		switch (this.stepIndex) {
		// Step 0 set dirty to true, so applyMenuState gets 6 unless something cleared dirty in
		// between.
		case 20:
			setState(state, (byte) 11, true,
					true);

			if (gameData.dirty) {
				gameData.applyMenuState((byte) -1, false, (byte) 6,
						false);
			} else {
				gameData.applyMenuState((byte) -1, false, (byte) 0,
						false);
			}

			return;
		case 0:
			gameData = new Camera();

			gameData.rowSpan = (screenHeight / 16 + 2);

			gameData.columnSpan = (screenWidth / 16 + 2);

			gameData.dirty = (gameData.fastMode = true);

			GameUtil.loadEquipmentData();

			break;

		case 2:
			gameData.skillData = gameData.loadBinary("/bin/skill.bin");

			gameData.loadSkills();

			break;
		case 3:
			gameData.images = new Image[6];

			gameData.loadSpriteSetN();

			break;
		case 4:
			gameData.statusData = gameData
					.loadBinary("/bin/status.bin");

			gameData.loadStatus();

			break;
		case 5:
			gameData.loadEffects();

			gameData.loadTiles();

			break;
		case 6:
			gameData.loadMissions();

			gameData.loadSlot(Camera.activeSaveSlot);

			break;
		case 7:
			gameData.loadManFrames("/man/" + Camera.tileMapId + ".ff");

			break;
		// Order matters: eventRecordSize copies entityRecordSize between the two loadBinary calls, so
		// it keeps the value left after eventNPC.bin; steps 9 and 10 use both buffers before step
		// 11 drops them and zeroes both counters.
		case 8:
			gameData.eventData = gameData
					.loadBinary("/bin/eventNPC.bin");

			gameData.eventRecordSize = gameData.entityRecordSize;

			gameData.entityData = gameData.loadBinary("/bin/monster.bin");

			break;
		case 9:
			gameData.loadMap("/man/" + Camera.currentId + ".npc");

			break;
		case 10:
			gameData.restoreUnits();

			break;
		case 11:
			gameData.entityData = (gameData.eventData = null);

			gameData.entityRecordSize = 0;

			gameData.eventRecordSize = 0;

			gameData.rebuildIndex();

			break;
		case 12:
			// projectileRecordSize takes entityRecordSize as it stands after zidan.bin is loaded into
			// projectileData.
			gameData.projectileData = gameData.loadBinary("/bin/zidan.bin");

			gameData.projectileRecordSize = gameData.entityRecordSize;

			gameData.loadProjectiles();

			break;
		case 14:
			gameData.loadHud();
			gameData.loadCursor();

			break;
		case 15:
			gameData.loadCommonSprites();

			gameData.loadStageSprites();

			break;
		case 16:
			gameData.loadSprites();

			gameData.loadFixedSprites();

			// Tile sprites load only in fast mode, which step 0 switched on.
			if (gameData.fastMode)
				gameData.loadTileSprites();
			break;
		case 17:
			gameData.loadAll();
		}

		this.stepIndex += 1;
	}

	// Reloads the current map from the loaded slot, one step per frame
	private void loadStepsB() {
		// Reuses the gameData already in play: sprites are freed first, effects, tiles and the
		// slot are reloaded, then map data is rebuilt as in loadStepsA. Step 20 picks 6 or 0 for
		// applyMenuState from fastMode rather than from dirty.
		switch (this.stepIndex) {
		case 20:
			setState(state, (byte) 11, true,
					true);

			if (gameData.fastMode) {
				gameData.applyMenuState((byte) -1, false, (byte) 6,
						false);
			} else {
				gameData.applyMenuState((byte) -1, false, (byte) 0,
						false);
			}

			return;
		case 0:
			gameData.releaseSprites();

			break;
		case 1:
			gameData.releaseTileSprites();

			break;
		case 2:
			gameData.loadEffects();

			break;
		case 3:
			gameData.loadTiles();

			break;
		case 4:
			// Requests garbage collection after the sprite releases and before the larger loads.
			System.gc();

			break;
		case 5:
		case 13:
		case 14:
		case 18:
		case 19:
		default:
			break;
		case 6:
			gameData.loadSlot(Camera.activeSaveSlot);

			break;
		case 7:
			gameData.loadHud();

			gameData.loadCursor();

			break;
		case 8:
			gameData.loadManFrames("/man/" + Camera.tileMapId + ".ff");

			break;
		case 9:
			gameData.eventData = gameData
					.loadBinary("/bin/eventNPC.bin");

			gameData.eventRecordSize = gameData.entityRecordSize;

			gameData.entityData = gameData.loadBinary("/bin/monster.bin");

			break;
		case 10:
			gameData.loadMap("/man/" + Camera.currentId + ".npc");

			break;
		case 11:
			gameData.restoreUnits();

			break;
		case 12:
			gameData.entityData = (gameData.eventData = null);

			gameData.entityRecordSize = 0;

			gameData.eventRecordSize = 0;

			gameData.rebuildIndex();
		case 15:
			gameData.loadCommonSprites();

			gameData.loadStageSprites();

			break;
		case 16:
			gameData.loadSprites();

			gameData.loadFixedSprites();

			if (gameData.fastMode)
				gameData.loadTileSprites();
			break;
		case 17:
			gameData.loadAll();
		}

		this.stepIndex += 1;
	}

	// Switches to another map, one step per frame
	private void loadStepsC() {
		// Switches maps without reading a slot: frames and the NPC file named by Camera.tileMapId
		// and Camera.currentId are loaded, sprites are swapped at step 5 and dialog data is
		// reloaded at step 11. It ends with applyMenuState 2 instead of choosing 0 or 6.
		switch (this.stepIndex) {
		case 20:
			setState(state, (byte) 11, true,
					true);

			gameData.applyMenuState((byte) -1, false, (byte) 2,
					false);

			return;
		case 0:
			gameData.loadManFrames("/man/"
					+ Camera.tileMapId + ".ff");

			break;
		case 6:
		case 7:
		case 18:
		case 19:
		default:
			break;
		case 11:
			gameData.loadDialogData();

			break;
		case 15:
			gameData.loadCommonSprites();

			gameData.loadStageSprites();

			break;
		case 16:
			gameData.loadSprites();

			if (gameData.fastMode)
				gameData.loadTileSprites();
			break;
		case 17:
			gameData.loadAll();

			break;
		case 5:
			gameData.releaseSprites();

			gameData.releaseTileSprites();

			break;
		case 8:
			gameData.eventData = gameData
					.loadBinary("/bin/eventNPC.bin");

			gameData.eventRecordSize = gameData.entityRecordSize;

			gameData.entityData = gameData.loadBinary("/bin/monster.bin");

			break;
		case 9:
			gameData.loadMap("/man/" + Camera.currentId + ".npc");

			break;
		case 10:
			gameData.entityData = (gameData.eventData = null);

			gameData.entityRecordSize = 0;

			gameData.eventRecordSize = 0;

			gameData.rebuildIndex();
		case 12:
		case 13:
		case 14:
		}
		this.stepIndex += 1;
	}

	// Starts a new game, one step per frame
	private void loadStepsD() throws IOException {
		// Like loadStepsA but on the existing gameData: step 5 loads events and items, step 6
		// calls reset instead of reading a slot, and step 7 sets both Camera.tileMapId and
		// Camera.currentId to 20 before the file names are built.
		switch (this.stepIndex) {
		// When triggerEvent(-1) returns true, applyMenuState is not called here; otherwise play
		// opens with 6 or 0 as in loadStepsA.
		case 20:
			setState(state, (byte) 11, true,
					true);

			if (!gameData.triggerEvent(
					-1))
				if (gameData.dirty) {
					gameData.applyMenuState((byte) -1, false, (byte) 6,
							false);
				}
				else
					gameData.applyMenuState((byte) -1, false, (byte) 0,
							false);

			return;
		case 0:
			gameData.rowSpan = (screenHeight / 16 + 2);

			gameData.columnSpan = (screenWidth / 16 + 2);

			gameData.dirty = (gameData.fastMode = true);

			GameUtil.loadEquipmentData();

			break;
		case 2:
			gameData.skillData = gameData.loadBinary("/bin/skill.bin");

			gameData.loadSkills();

			break;
		case 3:
			gameData.images = new Image[6];

			gameData.loadSpriteSetN();

			break;
		case 4:
			gameData.statusData = gameData
					.loadBinary("/bin/status.bin");

			gameData.loadStatus();

			break;
		case 5:
			gameData.loadEffects();

			gameData.loadEvents();

			gameData.loadItems();

			break;
		case 6:
			gameData.loadMissions();

			gameData.reset();

			break;
		case 7:
			Camera.tileMapId = 20;
			Camera.currentId = 20;

			gameData.loadManFrames("/man/" + Camera.tileMapId + ".ff");

			break;
		case 8:
			gameData.eventData = gameData
					.loadBinary("/bin/eventNPC.bin");

			gameData.eventRecordSize = gameData.entityRecordSize;

			gameData.entityData = gameData.loadBinary("/bin/monster.bin");

			break;
		case 9:
			gameData.loadMap("/man/" + Camera.currentId + ".npc");

			break;
		case 10:
			gameData.entityData = (gameData.eventData = null);

			gameData.entityRecordSize = 0;

			gameData.eventRecordSize = 0;

			gameData.rebuildIndex();

			break;
		case 12:
			gameData.projectileData = gameData.loadBinary("/bin/zidan.bin");

			gameData.projectileRecordSize = gameData.entityRecordSize;

			gameData.loadProjectiles();

			break;
		case 15:
			gameData.loadCommonSprites();

			gameData.loadStageSprites();

			break;
		case 16:
			gameData.loadSprites();

			gameData.loadFixedSprites();

			if (gameData.fastMode)
				gameData.loadTileSprites();
			break;
		case 17:
			gameData.loadAll();
		case 11:
		}
		this.stepIndex += 1;
	}

	/**
	 * State 1: a white background with the logo at x, y.
	 */
	private void paintLogoImage(Graphics g, int x, int y) {
		UiRenderer.drawColoredRect(g, 16777215, 0, 0, screenWidth,
				screenHeight, 0);

		UiRenderer.drawClippedImage(g, this.logoImage, x, y,
				this.logoImage.getWidth(),
				this.logoImage.getHeight(), 0, 0);
	}

	/**
	 * The frame image iconImages[1] is drawn first and the bar on top of it. Worked: at stepIndex
	 * 10 the bar is drawn at half its width and the text shows 50 %; at 20 it is full and shows
	 * 100 %.
	 */
	private void paintLoadingBar(Graphics g) {
		g.setColor(0);

		g.fillRect(0, 0, screenWidth, screenHeight);

		UiRenderer.drawClippedImage(g, UiRenderer.iconImages[1], (screenWidth - UiRenderer.iconImages[1]
				.getWidth())
				/ 2,
				(screenHeight - UiRenderer.iconImages[1]
						.getHeight()) / 2,
				UiRenderer.iconImages[1].getWidth(),
				UiRenderer.iconImages[1].getHeight(), 0, 0);

		// The bar fills in 20 loading steps
		UiRenderer.drawClippedImage(g, UiRenderer.iconImages[0], (screenWidth - UiRenderer.iconImages[0]
				.getWidth())
				/ 2,
				(screenHeight - UiRenderer.iconImages[0]
						.getHeight()) / 2,
				UiRenderer.iconImages[0].getWidth()
						* this.stepIndex / 20,
				UiRenderer.iconImages[0]
						.getHeight(), 0, 0);

		g.setClip(0, 0, screenWidth, screenHeight);

		g.setColor(65280);

		g.setFont(Sounds.font);

		g.drawString("读取进度...." + 5 * this.stepIndex
				+ "%", screenWidth / 2, screenHeight - 40,
				17);
	}

	/**
	 * State 7: the right soft key or fire returns to the main menu on item 5, which opens state 7;
	 * the left soft key acts as fire; left and right step through the three pages.
	 */
	private void onMenuKey(int direction, int command) {
		switch (direction) {
		case -7:
			setState(state, (byte) 3, true, true);

			this.subIndex = 5;

			return;
		case -6:
			command = -5;
			break;
		}

		switch (command) {
		case -5:
			setState(state, (byte) 3, true, true);

			this.subIndex = 5;

			break;
		case -4:
			this.selectedIndex = (++this.selectedIndex % 3);

			break;
		case -3:
			// Adding 2 modulo 3 steps back one without going negative: 0 becomes 2, 2 becomes 1.
			this.selectedIndex = ((this.selectedIndex + 2) % 3);

			break;
		case -2:
		case -1:
		}
	}

	/**
	 * State 14, soft keys only. The right soft key turns sound off; the left soft key always ends
	 * with sound on, starting track 14 only when subIndex is not 0, and setState leaves it at 1.
	 * Both go on to state -7.
	 */
	private void onConfirmKey(int direction, int command) {
		switch (direction) {
		case -7:
			GameUtil.soundEnabled = (false);

			GameUtil.stopAllPlayers();

			setState(state, (byte) -7, true, true);

			break;
		case -6:
			GameUtil.soundEnabled = (this.subIndex == 0);

			if (!GameUtil.soundEnabled) {
				GameUtil.soundEnabled = (true);

				GameUtil.playMusic(14, 1);
			}

			setState(state, (byte) -7, true, true);

			break;
		}
	}

	/**
	 * State 5: the right soft key returns to item 1 of the main menu; fire or the left soft key
	 * loads the highlighted slot through state 13 (loadStepsA) unless it is empty; up and down
	 * toggle between slots 0 and 1.
	 */
	private void onShopKey(int direction, int command) {
		switch (direction) {
		case -7:
			setState(state, (byte) 3, true, true);

			this.subIndex = 1;

			return;
		case -6:
			command = -5;
			break;
		}

		switch (command) {
		case -5:
			// Empty save slots cannot be loaded
			if (Camera.saveSlotStatus[Camera.activeSaveSlot] < 0) {
				return;
			}
			// oldState is given as 5, so the panel and digit images of state 5 are freed.
			setState((byte) 5, (byte) 13, true, true);

			return;
		case -2:
		case -1:
			Camera.activeSaveSlot = (byte) (++Camera.activeSaveSlot % 2);
		}
	}

	/**
	 * State 6: fire or the left soft key sets sound from selectedIndex (0 on, 1 off), starts or
	 * stops music and returns to item 3, then falls into case -4 and stops. Up and down toggle
	 * selectedIndex between 0 and 1; left and right do nothing.
	 */
	private void onOptionKey(int direction, int command) {
		switch (direction) {
		case -7:
			setState(state, (byte) 3, true, true);

			this.subIndex = 3;

			return;
		case -6:
			command = -5;
			break;
		}

		switch (command) {
		case -5:
			GameUtil.soundEnabled = (this.selectedIndex == 0);

			if (GameUtil.soundEnabled) {
				GameUtil.playMusic(0,
						-1);
			} else {
				GameUtil.stopAllPlayers();
			}
			setState(state, (byte) 3, true, true);

			this.subIndex = 3;
		case -4:
			break;
		case -3:
			break;
		case -2:
		case -1:
			this.selectedIndex += 1;

			this.selectedIndex %= 2;

			break;
		}
	}

	/**
	 * State 3: movement comes from command, with left and right wrapping over 0 to 6, and
	 * activation from direction (fire or the left soft key). Items lead to: 0 state 4
	 * (loadStepsD), 1 state 5 after reading the save slots, 2 gameData.openPromoPage, 3 state 6, 4
	 * state 8, 5 state 7, 6 state -128.
	 */
	private void onMainKey(int direction, int command) {
		switch (command) {
		case -4:
			if (++this.subIndex >= 7) {
				this.subIndex = 0;
			}
			break;
		case -3:
			if (--this.subIndex < 0) {
				this.subIndex = 6;
			}
			break;
		}
		switch (direction) {
		case -6:
		case -5:
			switch (this.subIndex) {
			case 0:
				setState(state, (byte) 4, true, true);

				break;
			case 1:
				Camera.loadSaveSlots();

				setState(state, (byte) 5, true, true);

				break;
			case 5:
				this.selectedIndex = 0;

				setState(state, (byte) 7, true, true);

				break;
			case 2:
				gameData.openPromoPage();

				break;
			case 3:
				this.selectedIndex = 0;

				setState(state, (byte) 6, true, true);

				break;
			case 4:
				setState(state, (byte) 8, true, true);

				break;
			case 6:
				setState(state, (byte) -128, true, true);
			}

			break;

		}
	}

	/**
	 * Handles state -128: the right soft key goes on to state -8 and the left soft key goes back
	 * to the main menu.
	 */
	private void onLogoKey(int direction, int command) {
		switch (direction) {
		case -7:
			setState(state, (byte) -8, true, true);

			return;
		case -6:
			setState(state, (byte) 3, true, true);
		}

	}

	/**
	 * Handles state -8: every accepted key ends the MIDlet through notifyDestroyed, and fire or
	 * the left soft key first call gameData.openPromoPage.
	 */
	private void onExitKey(int direction, int command) {
		switch (direction) {
		case -7:
			this.running = false;

			GameMidlet.instance.notifyDestroyed();

			return;
		case -5:
		case -6:
			gameData.openPromoPage();

			this.running = false;

			GameMidlet.instance.notifyDestroyed();
		}

	}

	// Maps the number keys 2, 4, 5, 6 and 8 onto the navigation key codes
	public int normalizeKey(int key) {
		// Also records the raw code in lastKeyCode; codes it does not map come back unchanged. -1
		// to -4 are the FullCanvas arrow keys, -6 and -7 its first two soft keys and -5 its third,
		// the center select key.
		this.lastKeyCode = key;

		switch (key) {
		case -6:
			return -6;
		case -7:
			return -7;
		case KEY_NUM5:
		case -5:
			return -5;
		case -4:
		case KEY_NUM6:
			return -4;
		case KEY_NUM4:
		case -3:
			return -3;
		case -2:
		case KEY_NUM8:
			return -2;
		case -1:
		case KEY_NUM2:
			return -1;
		}
		return key;
	}

	// Draws the text wrapped into the box, showing the given page and a page counter
	public int drawWrappedText(Graphics g, String[] lines, int page, int color,
			int x, int y, int width, int height, int position) {
		int index = 0;
		int lineHeight = 0;
		int lineWidth = Sounds.charWidth + 1;
		int lineCount = lines.length;
		int charsPerLine = 0;
		int maxLines = 0;

		// charsPerLine is only the first guess for a chunk; maxLines leaves one row free for the
		// page counter. Worked with charWidth 12: width 214 gives 17 chars, and height 320 with 13
		// px rows gives 320 / 13 - 1 = 23 lines.
		charsPerLine = width / Sounds.charWidth;

		maxLines = height / lineWidth - 1;

		// Chunks before firstLine belong to earlier pages and are measured but not drawn.
		int firstLine = maxLines * page;
		int first = 0;
		int last = 0;
		int curLine = 0;
		int partialPartNum = 0;
		int count = 0;
		boolean isFound = false;

		g.setClip(x, y, width, height);

		g.setColor(color);

		g.setFont(Sounds.font);

		// A single short centered text is placed in the middle of the screen
		if ((lineCount == 1) && (position == 17)) {
			int textLength = lines[0].length();

			// Worked with the figures above: a 40 char line gives 40 / 17 = 2, so y becomes (320 -
			// 13 * 2) / 2 = 147 and x moves to the screen center, replacing the x and y passed in.
			partialPartNum = textLength / charsPerLine;

			if (partialPartNum < maxLines) {
				y = (screenHeight - lineWidth
						* partialPartNum)
						/ 2;

				x = screenWidth / 2;
			}
		}

		for (int i = 0; i < lineCount; i++)
			for (first = 0, last = (0 + lines[i].length()); last > first;) {
				// Starts from the guess and adjusts one char at a time: a chunk too wide shrinks,
				// one narrower than width minus one charWidth grows unless it already reaches the
				// end of the string, and anything in between is kept.
				lineHeight = Math.min(last - first, charsPerLine);

				while (!isFound) {
					count = Sounds.font.substringWidth(lines[i], first,
							lineHeight);

					if (count > width) {
						lineHeight--;
					} else {
						if (count > width
								|| count < width
										- Sounds.charWidth) {
							if (first + lineHeight == last) {
								isFound = true;
							} else
								lineHeight++;
						}
						else isFound = true;
					}
				}

				if ((index++ - firstLine >= 0) && (curLine < maxLines)) {
					// The clip is opened to the whole screen for each draw, so text is not cut at
					// the box edges.
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawSubstring(lines[i], first, lineHeight, x,
							y + curLine
									* lineWidth,
							position);

					curLine++;
				}

				first += lineHeight;

				isFound = false;
			}

		// Camera.elapsed gets the page count index / maxLines + 1. Worked: 30 chunks at 23 per
		// page give 2, and page 0 then shows <1/2>, centered one row above the box bottom.
		Camera.elapsed = (index / maxLines + 1);

		if (Camera.elapsed > 1) {
			g.drawString("<" + (page + 1) + "/" + Camera.elapsed + ">",
					x
							+ width
							/ 2,
					y
							+ height
							- lineWidth, 17);
		}

		return 0;
	}

	/**
	 * Title screen: uiImages[11] centered in the upper half and uiImages[0] below the middle, 5 px
	 * left of center. logoY is non-zero only for screen heights from 129 to 176, so at the fixed
	 * 320 it stays 0.
	 */
	private void paintTitle(Graphics g) {
		int PIC_GAP = 5;
		UiRenderer.drawColoredRect(g, 0, 0, 0, screenWidth,
				screenHeight, 0);

		UiRenderer.drawClippedImage(g, this.uiImages[11], screenWidth / 2
				- this.uiImages[11].getWidth()
				/ 2, (screenHeight / 2 - this.uiImages[11]
						.getHeight()) / 2,
				this.uiImages[11].getWidth(),
				this.uiImages[11].getHeight(), 0, 0);

		int logoY = 0;
		int x = screenWidth / 2
				- this.uiImages[0].getWidth() / 2
				- PIC_GAP;
		if (screenHeight <= 128) {
			logoY = 0;
		} else {
			if (screenHeight <= 176)
				logoY = this.uiImages[0].getHeight();
			else {
				logoY = 0;
			}
		}
		UiRenderer.drawClippedImage(g, this.uiImages[0], x, screenHeight / 2
				+ logoY,
				this.uiImages[0].getWidth(),
				this.uiImages[0].getHeight(), 0, 0);
	}

	/**
	 * State -7: draws one row of stageLayout over the header image. Each slot pairs an image
	 * number with a y offset: -1 leaves it empty, 6 and 7 move the image to the left or right slot
	 * x, and other images are centered at offset + 134. Worked: row 0 puts image 5 in slot 0 at x
	 * 48, y 2 + 134 = 136.
	 */
	private void paintStageSelect(Graphics g) {
		int startYOffset = 34;

		UiRenderer.drawColoredRect(g, 0, 0, 0, screenWidth,
				screenHeight, 0);

		UiRenderer.drawClippedImage(g, this.uiImages[1], (screenWidth - this.uiImages[1]
				.getWidth())
				/ 2, 0, this.uiImages[1].getWidth(),
				this.uiImages[1].getHeight(), 0, 0);

		for (int i = 0; i < 3; i++) {
			if (this.stageLayout[stageIndex][(i * 2)] == -1) {
				continue;
			}
			int x = this.slotX[i];

			if (this.stageLayout[stageIndex][(i * 2)] == 6) {
				x = this.slotX[0];
			}
			else if (this.stageLayout[stageIndex][(i * 2)] == 7)
				x = this.slotX[2];

			// Image 8 is a four-step cycle picked by its offset: rowOffsets[0] draws uiImages[9]
			// with its top at 107, rowOffsets[1] draws uiImages[8] centered at 134, rowOffsets[2]
			// draws uiImages[10] with its top at 106, and rowOffsets[3] draws nothing. mute moves
			// slots 1 and 2 one pixel left for the top-anchored frames.
			if (this.stageLayout[stageIndex][(i * 2)] == 8) {
				int[] mute = { 0, -1, -1 };

				if (this.stageLayout[stageIndex][(i * 2 + 1)] == this.rowOffsets[0])
					g.drawImage(this.uiImages[9],
							x
									+ mute[i],
							73 + startYOffset, 16 | 0x1);

				else if (this.stageLayout[stageIndex][(i * 2 + 1)] == this.rowOffsets[1])
					g.drawImage(this.uiImages[this.stageLayout[stageIndex][(i * 2)]],
							x, 100 + startYOffset, 1 | 0x2);

				else if (this.stageLayout[stageIndex][(i * 2 + 1)] == this.rowOffsets[2]) {
					g.drawImage(this.uiImages[10],
							x
									+ mute[i],
							72 + startYOffset, 16 | 0x1);
				}
			}
			else g.drawImage(this.uiImages[this.stageLayout[stageIndex][(i * 2)]], x,
					this.stageLayout[stageIndex][(i * 2 + 1)] + 100
							+ startYOffset,
					1 | 0x2);
		}
	}

	/**
	 * State -128: one centered line of text through drawWrappedText, which moves it to the middle
	 * of the screen, with soft key labels uiImages[13] and [14] in the bottom corners.
	 */
	public void paintExitConfirm(Graphics g) {
		UiRenderer.drawColoredRect(g, 0, 0, 0, screenWidth,
				screenHeight, 0);

		String[] texts = { "确认退出" };

		drawWrappedText(g, texts, 0, 16777215, 13, 0, screenWidth
				- 26, screenHeight, 17);

		UiRenderer.drawClippedImage(g, this.uiImages[13], 0, screenHeight
				- this.footerHeight, this.footerWidth, this.footerHeight, 0, 0);

		UiRenderer.drawClippedImage(g, this.uiImages[14], screenWidth
				- this.footerWidth, screenHeight - this.footerHeight, this.footerWidth,
				this.footerHeight, 0, 0);
	}
}
