/*
 * The game world that Screen hands play to (state 11), with the shared tables and helpers that the
 * menus draw with. Loading fills it part by part, one step per frame (Screen.loadStepsA to D);
 * paint, update and handleInput then run play: the tile map, the units bucketed by row, popups,
 * the HUD and Camera's own sub-state (0 play, 2 a lifting veil, 3 the in-game menu, 6 the map's
 * name).
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Camera {
	/**
	 * Glyph-string tables in BitmapFont.loadShortTable's layout: 13 map names, 16 the save slot
	 * panel (0 empty, 1 and 2 the slots, 3 the level label, 7 the heading), 17 on and off, 18 the
	 * help pages, 19 the about lines, 20 item names by item id, 21 the in-game menu's save and
	 * quit, 22 dialog pages.
	 */
	public static int[][][] messageTable;
	public static int panelX = (240 - 176) / 2;
	public static int panelY = (320 - 204) / 2;
	public static byte activeSaveSlot;
	public static short[] saveSlotStatus = { -1, -1 };
	public static long[] saveSlotPlayTimes = new long[2];
	public static int[] saveSlotIcons = { -1, -1 };
	public static long lastTickTime;
	public static int elapsed;
	private static int[][] sheets;
	private static int[] sheetWidths;

	/**
	 * tileMapId names the map's .ff file and currentId its .npc file and the map in play.
	 */
	public static int tileMapId;
	public static int currentId;
	public static int dialogIndex;
	public static int cameraX;
	public static int cameraY;
	public static MapData[] skills;
	public static Effect[] effectTable;
	public static Vector bagItems = new Vector();
	public static int[] flagWords = new int[4];
	private static Vector[] nodes = new Vector[0];

	/**
	 * Camera's sub-state (0 play, 2 the veil, 3 the in-game menu, 6 the map's name); mode is 2
	 * while an event runs, when no trigger fires.
	 */
	public byte currentState;
	public int mode;
	public Menu menu = new Menu();
	public Actor[] dialogs;
	public Image[] images;
	public Image backgroundImage;
	public Image[] images2;
	public byte[] skillData;
	public byte[] statusData;
	public byte[] eventData;
	public byte[] entityData;
	public byte[] projectileData;
	public int eventRecordSize;
	public int entityRecordSize;
	public int projectileRecordSize;
	public int rowSpan;
	public int columnSpan;
	public boolean dirty;
	public boolean fastMode;
	public int mapWidth;
	public int mapHeight;
	public int gridWidth;
	public int gridHeight;
	public boolean[][] blocked = new boolean[0][0];
	public Vector triggers = new Vector();
	public int selectedIndex;
	public int cameraShake;
	public int flashTimer;
	public int shakeCount;

	private Monster player;
	private Vector units = new Vector();
	private Vector popups = new Vector();
	private Stage stage = new Stage();
	private Vector animations;
	private short[][] events = new short[0][];
	private short[][] projectiles;
	private RecordTable missions = new RecordTable();
	private Vector loadedSprites = new Vector();
	private int fixedSprite = -1;
	private int stateTimer;
	private boolean hitting;
	private int nameIndex;
	private int startX;
	private int startY;
	private int opening = -1;
	private int entryX = -1;
	private int entryY;
	private byte[] slotData;

	public static void loadBinaries() {
		int[] ids = { 13, 16, 17, 18, 19, 20, 21, 22 };

		for (int i = 0; i < ids.length; i++)
			messageTable[ids[i]] = UiRenderer.font.loadShortTable("/bin/m" + ids[i] + ".dat");
	}

	/**
	 * A border in color (-1 for the default gold), over the tile image repeated across the panel
	 * when filled.
	 */
	public static void drawPanelFrame(Graphics g, int x, int y, int w, int h, Image tile,
			int color, boolean filled) {
		if (filled && tile != null) {
			g.setClip(x, y, w, h);

			for (int i = 0; i < w; i += tile.getWidth())
				for (int j = 0; j < h; j += tile.getHeight())
					g.drawImage(tile, x + i, y + j, 0);
		}
		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		g.setColor(color < 0 ? 13148240 : color);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(6299680);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	public static void drawBevelBox(Graphics g, int x, int y, int w, int h, int color) {
		UiRenderer.drawColoredRect(g, color, x, y, w, h, 0);
		g.setColor(16777215);
		g.drawLine(x, y, x + w - 1, y);
		g.drawLine(x, y, x, y + h - 1);
		g.setColor(0);
		g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
		g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
	}

	public static void allocateSheets(int n) {
		sheets = new int[n][];
		sheetWidths = new int[n];
	}

	/**
	 * Draws the glyphs, wrapped to w, into a mutable w by h image and keeps its lit pixels as the
	 * sheet's mask.
	 */
	public static void redrawCells(int[] glyphs, int w, int h, int sheet) {
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();

		g.setColor(0);
		g.fillRect(0, 0, w, h);
		UiRenderer.font.drawGlyphGrid(g, UiRenderer.font.wrapText(glyphs, w), h / 16, 0, 0, 0, 0, 0, 16777215);

		sheets[sheet] = new int[w * h];
		img.getRGB(sheets[sheet], 0, w, 0, 0, w, h);

		for (int i = 0; i < sheets[sheet].length; i++)
			sheets[sheet][i] &= 16777215;

		sheetWidths[sheet] = w;
	}

	/**
	 * Draws the w by h part of a sheet from srcX, srcY with its text in color, framed in
	 * frameColor unless that is negative.
	 */
	public static void drawSheetTile(Graphics g, int x, int y, int w, int h, int sheet, int srcX,
			int frameColor, int srcY, int color) {
		int[] pixels = new int[w * h];

		for (int r = 0; r < h; r++)
			for (int c = 0; c < w; c++)
				if (sheets[sheet][(srcY + r) * sheetWidths[sheet] + srcX + c] != 0)
					pixels[r * w + c] = -16777216 | color;

		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		g.drawRGB(pixels, 0, w, x, y, w, h, true);

		if (frameColor >= 0) {
			g.setColor(frameColor);
			g.drawRect(x - 1, y - 1, w + 1, h + 1);
		}
	}

	/**
	 * The level label from messageTable[16][3] followed by the level's digits.
	 */
	public static void drawTitleBar(Graphics g, int level, int x, int y) {
		int[] label = messageTable[16][3];

		UiRenderer.font.drawGlyphRow(g, label, x, y, 16776960);
		UiRenderer.font.drawGlyphRow(g, UiRenderer.font.toDigits(level),
				x + UiRenderer.font.totalWidth(label, 0, label.length) + 2, y, 16777215);
	}

	/**
	 * A slot holds one record that starts with the level, the play time and the map name index;
	 * a missing store is an empty slot.
	 */
	public static void loadSaveSlots() {
		for (int i = 0; i < 2; i++) {
			saveSlotStatus[i] = -1;
			saveSlotIcons[i] = -1;
			saveSlotPlayTimes[i] = 0L;

			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(readSlot(i)));

				saveSlotStatus[i] = in.readShort();
				saveSlotPlayTimes[i] = in.readLong();
				saveSlotIcons[i] = in.readShort();
			} catch (Exception ex) {
			}
		}
	}

	private static byte[] readSlot(int slot) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("slot" + slot, false);
		byte[] data = rs.getRecord(1);

		rs.closeRecordStore();
		return data;
	}

	/**
	 * The address is the MIDlet's Promo-URL property.
	 */
	public void openPromoPage() {
		try {
			GameMidlet.instance.platformRequest(GameMidlet.instance.getAppProperty("Promo-URL"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A record file: short record count, short record size, then the records. Returns the records
	 * and leaves their size in entityRecordSize.
	 */
	public byte[] loadBinary(String path) {
		byte[] data = new byte[0];

		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
			int n = in.readShort();

			entityRecordSize = in.readShort();
			data = new byte[n * entityRecordSize];
			in.readFully(data);
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return data;
	}

	private static DataInputStream record(byte[] data, int size, int i) {
		return new DataInputStream(new ByteArrayInputStream(data, i * size, size));
	}

	/**
	 * skill.bin, one MapData per record: byte kind (0 attack, 1 cast), byte level divisor
	 * (startX), short health cost, short mana cost, short cooldown ticks, byte cleared (cast
	 * through sprite 203 first), byte enemy sprite row (difficulty), byte player sprite row
	 * (facing), short range in px (defense), short cast base (layerD), short power (stepCount),
	 * short status id or -1 (spawnRef), byte 1 when the status goes on the targets (locked).
	 */
	public void loadSkills() {
		skills = new MapData[skillData.length / entityRecordSize];

		try {
			for (int i = 0; i < skills.length; i++) {
				DataInputStream in = record(skillData, entityRecordSize, i);
				MapData s = skills[i] = new MapData();

				s.tileType = in.readByte();
				s.startX = in.readByte();
				s.healthCost = in.readShort();
				s.manaCost = in.readShort();
				s.flags = in.readShort();
				s.cleared = in.readByte() != 0;
				s.difficulty = in.readByte();
				s.facing = in.readByte();
				s.defense = in.readShort();
				s.layerD = in.readShort();
				s.stepCount = in.readShort();
				s.spawnRef = in.readShort();
				s.locked = in.readByte() != 0;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * status.bin, one Effect per record: byte type, nine shorts stat0 to stat8, short spellId,
	 * short overlay sprite, byte icon cell, short duration in ticks.
	 */
	public void loadStatus() {
		effectTable = new Effect[statusData.length / entityRecordSize];

		try {
			for (int i = 0; i < effectTable.length; i++) {
				DataInputStream in = record(statusData, entityRecordSize, i);
				Effect e = effectTable[i] = new Effect();

				e.type = in.readByte();
				e.stat0 = in.readShort();
				e.stat1 = in.readShort();
				e.stat2 = in.readShort();
				e.stat3 = in.readShort();
				e.stat4 = in.readShort();
				e.stat5 = in.readShort();
				e.stat6 = in.readShort();
				e.stat7 = in.readShort();
				e.stat8 = in.readShort();
				e.spellId = in.readShort();
				e.spawnRef = in.readShort();
				e.iconCell = in.readByte();
				e.duration = in.readShort();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * zidan.bin, per projectile: short speed in px per tick, short power, short range in px.
	 */
	public void loadProjectiles() {
		projectiles = new short[projectileData.length / projectileRecordSize][3];

		try {
			for (int i = 0; i < projectiles.length; i++) {
				DataInputStream in = record(projectileData, projectileRecordSize, i);

				for (int j = 0; j < 3; j++)
					projectiles[i][j] = in.readShort();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The cg picture every dialog is drawn on, images[0].
	 */
	public void loadSpriteSetN() {
		GameUtil.loadImages(images, new int[] { 0 }, "cg");
	}

	/**
	 * After play, a fresh cg set that holds only the kept share.
	 */
	public void loadSpriteSet() {
		images = new Image[6];
		loadSpriteSetN();
	}

	/**
	 * Damage number sheets for popups, and the picture of popup value -1.
	 */
	public void loadEffects() {
		GameUtil.loadImages(UiRenderer.digitImages, new int[] { 0, 33, 34 }, "n");
	}

	public void loadHud() {
		GameUtil.loadImages(UiRenderer.hudImages, new int[] { 0, 1 }, "h");
		GameUtil.loadImages(UiRenderer.digitImages, new int[] { 30, 32 }, "n");
	}

	/**
	 * The in-game menu's panel and cursor.
	 */
	public void loadCursor() {
		GameUtil.loadImages(UiRenderer.digitImages, new int[] { 15, 20 }, "n");
	}

	/**
	 * The tile sheet every map is drawn from.
	 */
	public void loadTiles() {
		if (images2 == null)
			images2 = new Image[] { GameUtil.loadImage("/t/0.png") };
	}

	/**
	 * dialog.bin in BitmapFont.loadShortTable's layout, one row per dialog: cg picture id, first
	 * page in messageTable[22], page count.
	 */
	public void loadDialogData() {
		int[][] rows = UiRenderer.font.loadShortTable("/bin/dialog.bin");

		dialogs = new Actor[rows.length];
		for (int i = 0; i < rows.length; i++)
			dialogs[i] = new Actor(rows[i][0], rows[i][1], rows[i][2], null);
	}

	/**
	 * Whatever of play's pictures and dialogs the path into play has not loaded yet.
	 */
	public void loadAll() {
		loadHud();
		loadCursor();
		loadTiles();
		if (dialogs == null)
			loadDialogData();
	}

	/**
	 * A new game's event bits.
	 */
	public void loadEvents() {
		flagWords = new int[4];
	}

	public void loadMissions() {
		missions = new RecordTable();
	}

	/**
	 * A new game's bag: the items of Sounds.shopItems[0].
	 */
	public void loadItems() {
		bagItems = new Vector();
		for (int i = 0; i < Sounds.shopItems[0].length; i++)
			bagItems.addElement(item(Sounds.shopItems[0][i]));
	}

	private static ItemData item(int id) {
		ItemData it = new ItemData();

		it.load(id);
		return it;
	}

	/**
	 * A new level 1 player, who puts on the first piece of each kind in the bag and starts at
	 * full health and mana, in a world with no sub-state or popups left from an earlier game.
	 */
	public void reset() {
		ItemData[] bag = new ItemData[bagItems.size()];

		currentState = 0;
		popups.removeAllElements();
		player = newPlayer();
		bagItems.copyInto(bag);
		for (int i = 0; i < bag.length; i++)
			if (bag[i].kind >= 0 && bag[i].kind < 4 && player.itemSlots[bag[i].kind] == null)
				player.equipItem(bag[i]);
		player.health = player.maxHealth;
		player.mana = player.maxMana;
	}

	private Monster newPlayer() {
		Monster m = new Monster();

		m.spriteId = 100;
		m.iconIndex = 1;
		m.isVisible = true;
		m.level = 1;
		m.baseHealth = 100;
		m.baseMana = 30;
		m.baseAttack = 12;
		m.baseArmor = 5;
		m.baseWalkSpeed = 4;
		m.baseHealthRegen = 2;
		m.baseManaRegen = 2;
		// Row 0 is the swing on fire, rows 1 to 4 the skills on keys 1, 3, 7 and 9: skill id,
		// skill level, cooldown left.
		m.skillRows = new short[][] { { 0, 1, 0 }, { 1, 1, 0 }, { 2, 1, 0 }, { 3, 1, 0 }, { 4, 1, 0 } };
		m.hotkeyRows = new short[] { 1, 2, 3, 4 };
		m.nextExp = StatCalc.expForLevel(1);
		ready(m);
		return m;
	}

	/**
	 * Stats from the unit's base values, at full health and mana, standing face down.
	 */
	private static void ready(Unit u) {
		u.refreshStats();
		u.walkSpeed = StatCalc.computeWalkSpeed(u);
		u.health = u.maxHealth;
		u.mana = u.maxMana;
		u.direction = 2;
		u.setSpriteRow(0);
	}

	/**
	 * A .ff map: short columns, short rows, short backdrop picture (/t/<n>.png), the tiles as
	 * rows x columns shorts (cells of /t/0.png, -1 for none), the walls as rows x columns bytes
	 * (non-zero is blocked), then short animated tile count and per tile short sequence, short
	 * cell x, short cell y (SpriteAnimation's col and row).
	 */
	public void loadManFrames(String path) {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));

			stage.reset();
			gridWidth = stage.width = in.readShort();
			gridHeight = stage.height = in.readShort();
			mapWidth = gridWidth * 16;
			mapHeight = gridHeight * 16;
			backgroundImage = GameUtil.loadImage("/t/" + in.readShort() + ".png");
			stage.tiles = new short[gridHeight][gridWidth];
			blocked = new boolean[gridHeight][gridWidth];

			for (int r = 0; r < gridHeight; r++)
				for (int c = 0; c < gridWidth; c++)
					stage.tiles[r][c] = in.readShort();

			for (int r = 0; r < gridHeight; r++)
				for (int c = 0; c < gridWidth; c++)
					blocked[r][c] = in.readByte() != 0;

			stage.layers = new int[1][in.readShort()][3];
			for (int i = 0; i < stage.layers[0].length; i++)
				for (int j = 0; j < 3; j++)
					stage.layers[0][i][j] = in.readShort();

			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * eventNPC.bin records (eventRecordSize bytes): byte kind, byte 1 when it happens once, then
	 * three shorts: a dialog (kind 0: dialog index), a map change (kind 1: map id, entry x and y in
	 * px) or an NPC (kind 2: sprite, overlay animation or -1). monster.bin records
	 * (entityRecordSize bytes): shorts health, attack, defense, speed, experience, gold, then bytes
	 * sprite, AI mode, chase range in tiles, mana, projectile, skill count and per skill its id and
	 * level. The .npc file: shorts map name index, start x and y in px, opening event (-1 for
	 * none), unit count and per unit a byte kind (0 an NPC from eventNPC.bin, 1 an enemy from
	 * monster.bin) with shorts record, column, row, then trigger count and per trigger six shorts
	 * (map id, box x1 y1 x2 y2, event).
	 */
	public void loadMap(String path) {
		try {
			events = new short[eventData.length / eventRecordSize][5];
			for (int i = 0; i < events.length; i++) {
				DataInputStream in = record(eventData, eventRecordSize, i);

				events[i][0] = in.readByte();
				events[i][1] = in.readByte();
				for (int j = 2; j < 5; j++)
					events[i][j] = in.readShort();
			}

			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));

			nameIndex = in.readShort();
			startX = in.readShort();
			startY = in.readShort();
			opening = in.readShort();
			units = new Vector();
			triggers = new Vector();
			Mob.visibleOnMap[currentId] = true;

			if (player != null) {
				player.mapId = (short) currentId;
				player.posX = entryX >= 0 ? entryX : startX;
				player.posY = entryX >= 0 ? entryY : startY;
				units.addElement(player);
				entryX = -1;
			}

			for (int n = in.readShort(); n > 0; n--) {
				byte kind = in.readByte();
				int rec = in.readShort();
				Unit u = kind == 0 ? newMob(events[rec]) : (Unit) newHero(rec);

				u.posX = in.readShort() * 16 + 8;
				u.posY = in.readShort() * 16 + 8;
				u.mapId = (short) currentId;
				u.kind = 1;
				u.isVisible = true;
				units.addElement(u);
			}

			for (int n = in.readShort(); n > 0; n--) {
				int[] t = new int[6];

				for (int j = 0; j < 6; j++)
					t[j] = in.readShort();
				triggers.addElement(t);
			}
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private Mob newMob(short[] rec) {
		Mob m = new Mob();

		m.spriteId = rec[2];
		m.overlayAnimation = (byte) rec[3];
		ready(m);
		return m;
	}

	private Hero newHero(int rec) throws IOException {
		DataInputStream in = record(entityData, entityRecordSize, rec);
		EnemyData e = new EnemyData();
		Hero h = new Hero();

		e.hpBase = in.readShort();
		e.attackBase = in.readShort();
		e.defenseBase = in.readShort();
		e.speed = in.readShort();
		e.exp = in.readShort();
		e.gold = in.readShort();
		e.sprite = in.readByte();
		e.aiMode = in.readByte();
		e.behavior = in.readByte();
		e.rank = in.readByte();
		e.typeId = in.readByte();
		e.skillTable = new short[in.readByte()][2];
		for (int i = 0; i < e.skillTable.length; i++) {
			e.skillTable[i][0] = in.readByte();
			e.skillTable[i][1] = in.readByte();
		}

		h.spriteId = e.sprite;
		h.variant = e.aiMode;
		h.chaseRange = (short) (e.behavior * 16);
		h.baseHealth = e.hpBase;
		h.baseMana = e.rank;
		h.baseAttack = e.attackBase;
		h.baseArmor = e.defenseBase;
		h.baseWalkSpeed = e.speed;
		h.exp = e.exp;
		h.gold2 = e.gold;
		h.projectileType = e.typeId;
		h.skillSlots = new int[6][3];
		for (int i = 0; i < 6; i++) {
			h.skillSlots[i][0] = i < e.skillTable.length ? e.skillTable[i][0] : -1;
			h.skillSlots[i][1] = i < e.skillTable.length ? e.skillTable[i][1] : 0;
		}
		ready(h);
		return h;
	}

	/**
	 * Reads a slot's record; its map ids and play time are set here, the rest waits for
	 * restoreUnits.
	 */
	public void loadSlot(int slot) {
		try {
			slotData = readSlot(slot);

			DataInputStream in = new DataInputStream(new ByteArrayInputStream(slotData));

			in.readShort();
			lastTickTime = in.readLong();
			in.readShort();
			currentId = in.readShort();
			tileMapId = in.readShort();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The saved player, bag, equipment and event bits, in the order save writes them.
	 */
	public void restoreUnits() {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(slotData));

			units.removeElement(player);
			player = newPlayer();
			player.level = in.readShort();
			in.readLong();
			in.skip(6);
			player.mapId = (short) currentId;
			player.posX = in.readShort();
			player.posY = in.readShort();
			int health = in.readInt();
			int mana = in.readInt();

			player.exp = in.readInt();
			player.nextExp = in.readInt();
			player.baseHealth = in.readInt();
			player.baseMana = in.readInt();
			player.baseAttack = in.readInt();
			player.baseArmor = in.readInt();

			bagItems = new Vector();
			for (int n = in.readShort(); n > 0; n--)
				bagItems.addElement(item(in.readShort()));

			for (int i = 0; i < 4; i++) {
				int id = in.readShort();

				if (id >= 0)
					player.setItem(item(id), i);
			}

			flagWords = new int[in.readShort()];
			for (int i = 0; i < flagWords.length; i++)
				flagWords[i] = in.readInt();

			player.refreshStats();
			player.health = health;
			player.mana = mana;
			units.addElement(player);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			out.writeShort(player.level);
			out.writeLong(lastTickTime);
			out.writeShort(nameIndex);
			out.writeShort(currentId);
			out.writeShort(tileMapId);
			out.writeShort(player.posX);
			out.writeShort(player.posY);
			out.writeInt(player.health);
			out.writeInt(player.mana);
			out.writeInt(player.exp);
			out.writeInt(player.nextExp);
			out.writeInt(player.baseHealth);
			out.writeInt(player.baseMana);
			out.writeInt(player.baseAttack);
			out.writeInt(player.baseArmor);

			out.writeShort(bagItems.size());
			for (int i = 0; i < bagItems.size(); i++)
				out.writeShort(((ItemData) bagItems.elementAt(i)).itemId);

			for (int i = 0; i < 4; i++)
				out.writeShort(player.itemSlots[i] == null ? -1 : player.itemSlots[i].itemId);

			out.writeShort(flagWords.length);
			for (int i = 0; i < flagWords.length; i++)
				out.writeInt(flagWords[i]);

			byte[] data = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore("slot" + activeSaveSlot, true);

			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void rebuildIndex() {
		nodes = new Vector[gridHeight];
		for (int i = 0; i < nodes.length; i++)
			nodes[i] = new Vector();

		for (int i = 0; i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);

			u.bucketRow = u.tileRow = u.posY / 16;
			addToNode(u, u.tileRow);
		}
		if (player != null)
			scrollTo(player.posX, player.posY);
	}

	public static void addToNode(Unit u, int row) {
		if (row >= 0 && row < nodes.length)
			nodes[row].addElement(u);
	}

	public static void removeFromNode(Unit u, int row) {
		if (row >= 0 && row < nodes.length)
			nodes[row].removeElement(u);
	}

	private static void moveNode(Unit u) {
		u.tileRow = u.posY / 16;
		if (u.bucketRow != u.tileRow) {
			removeFromNode(u, u.bucketRow);
			addToNode(u, u.tileRow);
			u.bucketRow = u.tileRow;
		}
	}

	private void load(int sprite) {
		Integer id = new Integer(sprite);

		if (!loadedSprites.contains(id)) {
			Game.instance.loadSprite("/s/" + sprite + ".spx", sprite);
			loadedSprites.addElement(id);
		}
	}

	/**
	 * Popups, the cast, the NPC marker, projectiles and every status overlay.
	 */
	public void loadCommonSprites() {
		int[] ids = { 201, 202, 203, 297, 305, 306 };

		for (int i = 0; i < ids.length; i++)
			load(ids[i]);
		for (int i = 0; i < effectTable.length; i++)
			if (effectTable[i].spawnRef >= 0)
				load(effectTable[i].spawnRef);
	}

	/**
	 * The map's enemies.
	 */
	public void loadStageSprites() {
		for (int i = 0; i < units.size(); i++)
			if (units.elementAt(i) instanceof Hero)
				load(((Unit) units.elementAt(i)).spriteId);
	}

	/**
	 * The map's NPCs.
	 */
	public void loadSprites() {
		for (int i = 0; i < units.size(); i++)
			if (units.elementAt(i) instanceof Mob)
				load(((Unit) units.elementAt(i)).spriteId);
	}

	/**
	 * The player, in the picture of the weapon worn.
	 */
	public void loadFixedSprites() {
		if (fixedSprite < 0) {
			fixedSprite = player.spriteId;
			Game.instance.loadSprite("/s/" + fixedSprite + ".spx", fixedSprite);
		}
		if (player.itemSlots[0] != null)
			Game.instance.setImage(GameUtil.loadImage("/s/" + player.itemSlots[0].imageId + ".png"), player.iconIndex);
	}

	public void releaseSprites() {
		for (int i = 0; i < loadedSprites.size(); i++)
			Game.instance.unloadSprite(((Integer) loadedSprites.elementAt(i)).intValue());
		loadedSprites.removeAllElements();
	}

	public void releaseFixedSprites() {
		Game.instance.unloadSprite(fixedSprite);
		fixedSprite = -1;
	}

	/**
	 * tile.bin: short clip count and per clip six shorts (picture, x, y, w, h, transform), short
	 * sequence count and per sequence a short frame count and per frame a short count of shorts
	 * and those shorts (clip, x, y triples), then short picture count and their /t/<n>.png ids.
	 */
	public void loadTileSprites() {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/bin/tile.bin"));

			SpriteAnimation.spriteTable = new short[in.readShort()][6];
			for (int i = 0; i < SpriteAnimation.spriteTable.length; i++)
				for (int j = 0; j < 6; j++)
					SpriteAnimation.spriteTable[i][j] = in.readShort();

			SpriteAnimation.frameTable = new short[in.readShort()][][];
			for (int i = 0; i < SpriteAnimation.frameTable.length; i++) {
				SpriteAnimation.frameTable[i] = new short[in.readShort()][];
				for (int j = 0; j < SpriteAnimation.frameTable[i].length; j++) {
					SpriteAnimation.frameTable[i][j] = new short[in.readShort()];
					for (int k = 0; k < SpriteAnimation.frameTable[i][j].length; k++)
						SpriteAnimation.frameTable[i][j][k] = in.readShort();
				}
			}

			SpriteAnimation.tileImages = new Image[in.readShort()];
			for (int i = 0; i < SpriteAnimation.tileImages.length; i++)
				SpriteAnimation.tileImages[i] = GameUtil.loadImage("/t/" + in.readShort() + ".png");
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		animations = new Vector();
		for (int i = 0; i < stage.layers[0].length; i++)
			animations.addElement(new SpriteAnimation((short) stage.layers[0][i][0], stage.layers[0][i][1], stage.layers[0][i][2]));
	}

	public void releaseTileSprites() {
		animations = null;
		SpriteAnimation.spriteTable = null;
		SpriteAnimation.frameTable = null;
		SpriteAnimation.tileImages = null;
	}

	public void applyMenuState(byte oldState, boolean unloadOld, byte newState, boolean loadNew) {
		currentState = newState;
		stateTimer = 0;
		mode = 0;
	}

	/**
	 * True while a hit (event -1) is dealt: a unit it brings to 0 health then dies through its
	 * hurt state (4), while other damage kills at once.
	 */
	public boolean isHitting(int event) {
		return event == -1 && hitting;
	}

	private boolean done(int event) {
		return (flagWords[event / 31] & (1 << 30) >>> (event % 31)) != 0;
	}

	/**
	 * Starts an event: -1 is the map's opening. A once-only event is marked in flagWords through
	 * the mission table and never starts again.
	 */
	public boolean triggerEvent(int id) {
		if (id == -1)
			id = opening;
		if (mode == 2 || id < 0 || id >= events.length || done(id) || events[id][0] > 1)
			return false;

		short[] e = events[id];

		if (e[1] == 1)
			missions.setFirstValue((short) id, (short) id, (short) 1, (byte) 0);
		mode = 2;

		if (e[0] == 0) {
			dialogIndex = e[2];
			menu.items = new int[dialogs[dialogIndex].y][];
			for (int i = 0; i < menu.items.length; i++)
				menu.items[i] = messageTable[22][dialogs[dialogIndex].x + i];
			menu.index = 0;
			Screen.instance.setState(Screen.state, (byte) 15, false, true);
		} else {
			tileMapId = currentId = e[2];
			entryX = e[3];
			entryY = e[4];
			Screen.instance.setState(Screen.state, (byte) 12, false, true);
		}
		return true;
	}

	public void runTrigger(int event) {
		triggerEvent(event);
	}

	/**
	 * Centres the view on x, y, kept inside the map.
	 */
	public void scrollTo(int x, int y) {
		cameraX = Math.max(0, Math.min(x - Screen.screenWidth / 2, mapWidth - Screen.screenWidth));
		cameraY = Math.max(0, Math.min(y - Screen.screenHeight / 2, mapHeight - Screen.screenHeight));
	}

	private boolean free(int x, int y) {
		return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight && !blocked[y / 16][x / 16];
	}

	public static void centerOn(Unit u, int x, int y) {
		if (Screen.gameData.free(x, y)) {
			u.posX = x;
			u.posY = y;
			moveNode(u);
		}
	}

	public void handleInput(int command, int direction) {
		if (currentState == 3) {
			menuInput(command, direction);
			return;
		}
		if ((currentState != 0 && currentState != 6) || player.state != 0)
			return;

		switch (command) {
		case -100:
			player.frameTimer = 0;
			break;
		case -1:
			walk(0);
			break;
		case -4:
			walk(1);
			break;
		case -2:
			walk(2);
			break;
		case -3:
			walk(3);
			break;
		case -5:
			player.skill = skills[player.skillRows[0][0]];
			player.onEvent(player.skill.cleared ? 5 : 2, true);
			break;
		case Canvas.KEY_NUM1:
			cast(0);
			break;
		case Canvas.KEY_NUM3:
			cast(1);
			break;
		case Canvas.KEY_NUM7:
			cast(2);
			break;
		case Canvas.KEY_NUM9:
			cast(3);
			break;
		case -6:
			currentState = 3;
			menu.index = 0;
			buildMenu();
		}
	}

	/**
	 * One step of the player's 12 px wide feet, which stop at walls and the map's edges.
	 */
	private void walk(int dir) {
		player.setDirection((byte) dir);
		player.updateSpriteFrame();

		int x = player.posX + player.stepX + Sounds.dirX[dir] * 6;
		int y = player.posY + player.stepY + Sounds.dirY[dir] * 6;

		if (free(x + Sounds.dirY[dir] * 5, y + Sounds.dirX[dir] * 5) && free(x - Sounds.dirY[dir] * 5, y - Sounds.dirX[dir] * 5)) {
			player.move(dir, player.walkSpeed);
			moveNode(player);
			scrollTo(player.posX, player.posY);
		}
	}

	private void cast(int key) {
		short[] row = player.skillRows[player.hotkeyRows[key]];
		MapData s = skills[row[0]];

		if (row[2] == 0 && !player.isSilenced && player.mana >= StatCalc.manaCostForLevel(row[1], s)) {
			player.skill = s;
			player.lastSkillRow = player.hotkeyRows[key];
			player.onEvent(s.cleared ? 3 : 7, true);
		}
	}

	/**
	 * Starts a swing: every unit may be hit once again.
	 */
	public void startSwing(Unit unit) {
		for (int i = 0; i < units.size(); i++)
			((Unit) units.elementAt(i)).isSelected = false;
	}

	/**
	 * Pays for and starts the player's skill: mana (none when slowed), health, cooldown, its row,
	 * and its status when that goes on the caster.
	 */
	public void startSkill(Monster m) {
		short[] row = m.skillRows[m.lastSkillRow];
		MapData s = m.skill;

		if (!m.isSlowed)
			m.mana -= StatCalc.manaCostForLevel(row[1], s);
		m.changeHealth(-StatCalc.healthCostForLevel(row[1], s));
		row[2] = s.flags;
		m.setSpriteRow(s.facing);
		startSwing(m);
		if (s.spawnRef >= 0 && !s.locked)
			applyItemEffect(false, effectTable[s.spawnRef], m);
	}

	/**
	 * Turns the caster toward the nearest enemy.
	 */
	public void faceNearestEnemy(Monster m) {
		Unit near = null;

		for (int i = 0; i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);

			if (u instanceof Hero && u.health > 0 && (near == null || distance(m, u) < distance(m, near)))
				near = u;
		}
		if (near != null) {
			byte dir = toward(m, near.posX, near.posY);

			if (dir != m.direction) {
				m.setDirection(dir);
				m.updateSpriteFrame();
			}
		}
	}

	private static int distance(Unit a, Unit b) {
		return Math.abs(a.posX - b.posX) + Math.abs(a.posY - b.posY);
	}

	private static byte toward(Unit u, int x, int y) {
		int dx = x - u.posX;
		int dy = y - u.posY;

		if (Math.abs(dx) >= Math.abs(dy))
			return dx >= 0 ? (byte) 1 : (byte) 3;
		return dy >= 0 ? (byte) 2 : (byte) 0;
	}

	/**
	 * Hits once each living enemy within range in front of the unit, 12 px to either side: a
	 * swing (state 2) by computeDamageBase, a skill by computeDamageSkill.
	 */
	public void strikeInFront(Unit unit, int dir, int range) {
		MapData s = unit.skill;

		for (int i = 0; i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);
			int along = (u.posX - unit.posX) * Sounds.dirX[dir] + (u.posY - unit.posY) * Sounds.dirY[dir];
			int across = Math.abs(Sounds.dirX[dir] != 0 ? u.posY - unit.posY : u.posX - unit.posX);

			if (!(u instanceof Hero) || u.isSelected || u.health <= 0 || along < 0 || along > range || across > 12)
				continue;

			u.isSelected = true;
			hitting = true;
			int damage = unit.state == 2 ? StatCalc.computeDamageBase(unit, u, 1, s.stepCount, false)
					: StatCalc.computeDamageSkill(unit, u, 1, s.stepCount, ((Monster) unit).skillRows[((Monster) unit).lastSkillRow][1], true);

			u.changeHealth(-damage);
			hitting = false;
			showEffect(u.posX - cameraX, u.posY - cameraY - 24, 0, damage, false);
			if (s.spawnRef >= 0 && s.locked)
				applyItemEffect(true, effectTable[s.spawnRef], u);
			u.onEvent(4, true);
			if (unit.state == 7) {
				shakeCount = 4;
				cameraShake = 2;
				flashTimer = 2;
			}
		}
	}

	/**
	 * A Hero's attack: a projectile from it toward the player.
	 */
	public void fireProjectile(Hero h) {
		Projectile p = new Projectile(h);

		p.target = player;
		p.attack = h.attack;
		p.walkSpeed = projectiles[h.projectileType][0];
		p.mapId = h.mapId;
		p.bucketRow = p.tileRow;
		units.addElement(p);
		addToNode(p, p.tileRow);
	}

	/**
	 * Adds to list each living fighter (the player or an enemy) of the other side than self
	 * (either side when flag is set) within radius of x, y: a circle in mode 0, a square in mode 1.
	 * A spellId of 0 or more is put on each unit gathered that does not carry it yet.
	 */
	public void collectTargets(int x, int y, Unit self, int spellId, int mode, int radius, Vector list, boolean flag) {
		for (int i = 0; i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);
			int dx = Math.abs(u.posX - x);
			int dy = Math.abs(u.posY - y);

			if (u == self || !(u instanceof Hero || u == player) || u.health <= 0 || list.contains(u)
					|| (!flag && (u instanceof Hero) == (self instanceof Hero)))
				continue;
			if (mode == 0 ? dx * dx + dy * dy <= radius * radius : dx <= radius && dy <= radius) {
				list.addElement(u);
				if (spellId >= 0 && slotOf(u.debuffSlots, spellId) < 0)
					applyItemEffect(true, effectTable[spellId], u);
			}
		}
	}

	private static int slotOf(int[][] slots, int id) {
		for (int i = 0; i < slots.length; i++)
			if (slots[i][0] == id)
				return i;
		return -1;
	}

	/**
	 * Pushes the unit away from source, a tile at a time for radius px, stopping at walls.
	 */
	public void knockBack(Unit unit, Unit source, int radius) {
		int dir = toward(source, unit.posX, unit.posY);

		unit.hasMoved = true;
		for (int n = radius / 16; n > 0 && free(unit.posX + Sounds.dirX[dir] * 16, unit.posY + Sounds.dirY[dir] * 16); n--) {
			unit.posX += Sounds.dirX[dir] * 16;
			unit.posY += Sounds.dirY[dir] * 16;
		}
		moveNode(unit);
	}

	/**
	 * A popup at screen x, y: value above 0 a number from digitImages[33 + kind], -1 to -4 a
	 * picture (see UiRenderer.drawPopup).
	 */
	public void showEffect(int x, int y, int kind, int value, boolean flag) {
		HitBox p = new HitBox();

		p.x = x;
		p.y = y;
		p.height = kind;
		p.value = value;
		p.enabled = flag;
		popups.addElement(p);
	}

	/**
	 * Puts the effect in the unit's first free buff (or debuff) slot for its duration and applies
	 * it; area damage (type 8) takes its damage, push and radii from stat0 to stat3.
	 */
	public void applyItemEffect(boolean debuff, Effect e, Unit u) {
		int[][] slots = debuff ? u.debuffSlots : u.buffSlots;
		int i = slotOf(slots, -1);

		if (i < 0)
			return;
		for (int j = 0; j < effectTable.length; j++)
			if (effectTable[j] == e)
				slots[i][0] = j;
		slots[i][1] = e.duration;
		slots[i][2] = e.type == 8 ? e.stat2 : 0;
		slots[i][3] = e.type == 8 ? e.stat3 : 0;
		if (e.type == 8) {
			u.hitBonus = e.stat0;
			u.splashRadius = e.stat1;
		}
		u.applyEffect(e, e.stat0);
	}

	/**
	 * After the player's death: every status ends, then the saved game reloads (state 10) when
	 * the active slot holds one, else play fades out to the main menu (state 16).
	 */
	public void endAfterDeath() {
		for (int i = 0; i < units.size(); i++) {
			Unit u = (Unit) units.elementAt(i);

			for (int j = 0; j < 3; j++) {
				if (u.buffSlots[j][0] >= 0)
					u.removeEffect(effectTable[u.buffSlots[j][0]], true);
				if (u.debuffSlots[j][0] >= 0)
					u.removeEffect(effectTable[u.debuffSlots[j][0]], true);
				u.buffSlots[j][0] = u.buffSlots[j][1] = u.debuffSlots[j][0] = u.debuffSlots[j][1] = -1;
			}
		}
		popups.removeAllElements();
		loadSaveSlots();
		Screen.instance.setState(Screen.state, saveSlotStatus[activeSaveSlot] >= 0 ? (byte) 10 : (byte) 16, true, true);
	}

	public void update() {
		if (currentState == 3)
			return;
		if ((currentState == 6 && ++stateTimer > 20) || (currentState == 2 && ++stateTimer > 9)) {
			if (currentState == 6)
				dirty = false;
			currentState = 0;
		}

		Unit[] all = new Unit[units.size()];

		units.copyInto(all);
		for (int i = 0; i < all.length && Screen.state == 11; i++) {
			if (all[i] instanceof Monster)
				((Monster) all[i]).update();
			else if (all[i] instanceof Hero)
				think((Hero) all[i]);
			else if (all[i] instanceof Projectile)
				fly((Projectile) all[i]);
			else
				((Mob) all[i]).update();
		}

		for (int i = popups.size() - 1; i >= 0; i--)
			if (++((HitBox) popups.elementAt(i)).index > 7)
				popups.removeElementAt(i);

		if (shakeCount > 0)
			shakeCount--;
		if (flashTimer > 0)
			flashTimer--;
	}

	/**
	 * An enemy's tick: its own timers, then what its state does when its animation ends; idle, it
	 * uses the first ready skill the player is in range of, or walks a path toward a player
	 * within its chase range (h.chaseRange).
	 */
	private void think(Hero h) {
		h.update();

		if (h.frameReady) {
			switch (h.state) {
			case 7:
				// A cast lands as it ends, then the enemy stands as after an attack.
				hurt(h, player, StatCalc.computeDamageSkill(h, player, 1, h.castProgress, 1, true), h.skill);
			case 2:
			case 4:
				if (h.health <= 0) {
					h.onEvent(9, true);
					break;
				}
				h.onEvent(0, true);
				h.setSpriteRow(0);
				break;
			case 3:
			case 5:
				h.isVisible = true;
				h.onEvent(h.state == 5 ? 2 : 7, true);
				break;
			case 9:
				units.removeElement(h);
				removeFromNode(h, h.bucketRow);
				player.exp += h.exp;
				player.levelUp();
			}
		}
		h.frameReady = false;

		int dist = distance(h, player);

		if (h.state != 0 || player.health <= 0)
			return;

		for (int i = 0; i < 6; i++) {
			int[] row = h.skillSlots[i];

			if (row[0] >= 0 && row[2] == 0 && dist <= skills[row[0]].defense
					&& h.mana >= StatCalc.manaCostForLevel(1, skills[row[0]])) {
				h.setDirection(toward(h, player.posX, player.posY));
				if (skills[row[0]].tileType == 1)
					h.prepareSkill(i);
				else
					h.useSkill(i);
				return;
			}
		}

		// A step begun is finished, so the enemy always stops on a tile's centre.
		if (h.posX % 16 == 8 && h.posY % 16 == 8) {
			if (dist > h.chaseRange || dist <= 16)
				return;
			h.resetPath();
			h.setPathTo(player.posX / 16, player.posY / 16);
		}
		if (h.waypoints != null && h.waypointIndex < h.waypoints.length) {
			if (h.direction != h.waypoints[h.waypointIndex][2]) {
				h.setDirection((byte) h.waypoints[h.waypointIndex][2]);
				h.updateSpriteFrame();
			}
			h.updateMovement();
		}
	}

	/**
	 * Damage from an enemy's cast or projectile: a popup, the player's hurt state, and the
	 * skill's status on whichever side it goes.
	 */
	private void hurt(Unit from, Monster to, int damage, MapData s) {
		hitting = true;
		to.changeHealth(-damage);
		hitting = false;
		showEffect(to.posX - cameraX, to.posY - cameraY - 24, 1, damage, true);
		if (s != null && s.spawnRef >= 0)
			applyItemEffect(s.locked, effectTable[s.spawnRef], s.locked ? (Unit) to : from);
		to.onEvent(4, true);
	}

	/**
	 * A projectile flies straight at its target and hurts it on arrival; a wall or its range ends
	 * it.
	 */
	private void fly(Projectile p) {
		p.update();

		int dx = p.target.posX - p.posX;
		int dy = p.target.posY - p.posY - 8;
		short[] kind = projectiles[p.projectileType];

		if (Math.abs(dx) + Math.abs(dy) <= p.walkSpeed) {
			hurt(p, player, StatCalc.computeDamageBase(p, player, 1, kind[1], false), null);
		} else if (++p.timeAlive * p.walkSpeed <= kind[2]) {
			p.facingLeft = dx < 0;
			p.posX += Math.max(-p.walkSpeed, Math.min(p.walkSpeed, dx));
			p.posY += Math.max(-p.walkSpeed, Math.min(p.walkSpeed, dy));
			if (free(p.posX, p.posY)) {
				moveNode(p);
				return;
			}
		}
		units.removeElement(p);
		removeFromNode(p, p.bucketRow);
	}

	public void paint(Graphics g) {
		int x0 = cameraX;

		if (shakeCount > 0)
			cameraX += shakeCount % 2 == 0 ? cameraShake : -cameraShake;

		g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
		if (backgroundImage != null)
			for (int x = -(cameraX % backgroundImage.getWidth()); x < Screen.screenWidth; x += backgroundImage.getWidth())
				for (int y = -(cameraY % backgroundImage.getHeight()); y < Screen.screenHeight; y += backgroundImage.getHeight())
					g.drawImage(backgroundImage, x, y, 0);

		int top = cameraY / 16;
		int left = cameraX / 16;
		int cells = images2[0].getWidth() / 16;

		for (int r = top; r < Math.min(gridHeight, top + rowSpan); r++)
			for (int c = Math.max(0, left); c < Math.min(gridWidth, left + columnSpan); c++)
				if (stage.tiles[r][c] >= 0)
					g.drawRegion(images2[0], stage.tiles[r][c] % cells * 16, stage.tiles[r][c] / cells * 16, 16, 16, 0,
							c * 16 - cameraX, r * 16 - cameraY, 0);

		for (int i = 0; animations != null && i < animations.size(); i++)
			((SpriteAnimation) animations.elementAt(i)).draw(g);

		for (int r = top; r < Math.min(nodes.length, top + rowSpan); r++)
			for (int i = 0; i < nodes[r].size(); i++)
				((Unit) nodes[r].elementAt(i)).render(g);

		for (int i = 0; i < popups.size(); i++)
			UiRenderer.drawPopup(g, (HitBox) popups.elementAt(i));

		cameraX = x0;
		drawHud(g);

		if (flashTimer > 0)
			drawPanelFrame(g, 0, 0, Screen.screenWidth, Screen.screenHeight, null, 16777215, false);

		if (currentState == 6) {
			int[] name = messageTable[13][nameIndex];

			drawBevelBox(g, Screen.screenWidth / 2 - 60, 60, 120, 22, 9450752);
			UiRenderer.font.drawGlyphRowCentered(g, name, Screen.screenWidth / 2, 65, 16777215, 2);
		} else if (currentState == 2) {
			UiRenderer.drawColoredRect(g, 0, 0, 0, Screen.screenWidth, Screen.screenHeight * (9 - stateTimer) / 9, 0);
		} else if (currentState == 3) {
			drawPanelFrame(g, panelX, panelY, 176, 204, UiRenderer.digitImages[15], -1, true);
			UiRenderer.font.drawGlyphGrid(g, menu.items, 11, Math.max(0, menu.index - 10), panelX + 30, panelY + 14, 0, 0, 16777215);
			UiRenderer.drawTiledFill(g, UiRenderer.digitImages[20], 0, panelX + 10, panelY + 14 + 16 * Math.min(menu.index, 10), 0, 4);
		}
	}

	/**
	 * Health and mana bars, the level, the hotkey skills greyed by their cooldowns, and the
	 * player's status icons.
	 */
	private void drawHud(Graphics g) {
		Image panel = UiRenderer.hudImages[0];
		Image keys = UiRenderer.hudImages[1];

		UiRenderer.drawClippedImage(g, panel, 0, 0, panel.getWidth(), panel.getHeight(), 0, 0);
		UiRenderer.drawColoredRect(g, 13369344, 4, 4, 80 * player.health / Math.max(1, player.maxHealth), 6, 0);
		UiRenderer.drawColoredRect(g, 17612, 4, 13, 80 * player.mana / Math.max(1, player.maxMana), 6, 0);
		drawTitleBar(g, player.level, 4, 22);

		int x = Screen.screenWidth - keys.getWidth();
		int y = Screen.screenHeight - keys.getHeight();

		UiRenderer.drawClippedImage(g, keys, x, y, keys.getWidth(), keys.getHeight(), 0, 0);
		for (int i = 0; i < 4; i++) {
			short[] row = player.skillRows[player.hotkeyRows[i]];

			if (row[2] > 0)
				UiRenderer.drawColoredRect(g, 4210752, x + i * keys.getWidth() / 4 + 2, y + 2, keys.getWidth() / 4 - 4,
						(keys.getHeight() - 4) * row[2] / Math.max(1, skills[row[0]].flags), 0);
		}
		player.drawStatus(g);
	}

	/**
	 * The dialog over the paused world: its cg picture above the dialog picture with the page.
	 */
	public void drawTitle(Graphics g) {
		Image pic = images[dialogs[dialogIndex].id];
		Image box = images[0];
		int y = Screen.screenHeight - box.getHeight();

		paint(g);
		if (pic != null)
			UiRenderer.drawClippedImage(g, pic, (Screen.screenWidth - pic.getWidth()) / 2, y - pic.getHeight(), pic.getWidth(), pic.getHeight(), 0, 0);
		UiRenderer.drawClippedImage(g, box, 0, y, box.getWidth(), box.getHeight(), 0, 0);
		UiRenderer.font.drawGlyphGrid(g, UiRenderer.font.wrapText(menu.items[menu.index], box.getWidth() - 16), 5, 0, 8, y + 8,
				0, 0, 16777215);
	}

	/**
	 * The bag's items by name, then save and quit.
	 */
	private void buildMenu() {
		int n = bagItems.size();

		menu.items = new int[n + 2][];
		for (int i = 0; i < n; i++)
			menu.items[i] = messageTable[20][((ItemData) bagItems.elementAt(i)).itemId];
		menu.items[n] = messageTable[21][0];
		menu.items[n + 1] = messageTable[21][1];
		menu.index = Math.min(menu.index, n + 1);
	}

	/**
	 * The in-game menu: up and down move, fire uses or puts on an item (kinds 0 to 3 are worn),
	 * saves, or quits to the main menu; a soft key closes it.
	 */
	private void menuInput(int command, int direction) {
		int n = bagItems.size();

		if (direction == -6 || direction == -7) {
			applyMenuState(currentState, false, (byte) 0, false);
		} else if (command == -1 || command == -2) {
			menu.index = (menu.index + (command == -1 ? n + 1 : 1)) % (n + 2);
		} else if (command == -5 && menu.index < n) {
			ItemData it = (ItemData) bagItems.elementAt(menu.index);

			if (it.kind >= 0 && it.kind < 4)
				player.equipItem(it);
			else if (!player.useItem(it, -1))
				showEffect(player.posX - cameraX, player.posY - cameraY - 24, 0, -1, false);
			buildMenu();
		} else if (command == -5 && menu.index == n) {
			save();
			applyMenuState(currentState, false, (byte) 0, false);
		} else if (command == -5) {
			Screen.instance.setState(Screen.state, (byte) 16, true, true);
		}
	}

	public static void removeFromBag(ItemData item) {
		bagItems.removeElement(item);
	}

	public static void removeFromBagById(short id) {
		for (int i = 0; i < bagItems.size(); i++)
			if (((ItemData) bagItems.elementAt(i)).itemId == id) {
				bagItems.removeElementAt(i);
				return;
			}
	}
}
