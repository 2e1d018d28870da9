/*
 * Static helpers that load PNG images into caller-owned arrays, draw random numbers from one
 * shared Random, play MIDI tracks from resources and read the equipment table into ItemData.
 * During playback playMusic closes the player recorded in playingId before it loads and starts the
 * requested track.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class GameUtil
{
	private static Random random = new Random();

	public static int musicId = -1;
	public static int loopCount = -1;

	public static Player[] players = new Player[Sounds.trackCount];
	public static int playingId = -1;
	public static int playingLoops = 0;
	public static boolean soundEnabled = false;
	static byte soundState = -1;

	public static void loadImages(Image[] arr, int[] keys, String folder) {
		for (int i = 0; i < keys.length; i++)
			if ((keys[i] >= 0) && (arr[keys[i]] == null))
				arr[keys[i]] = loadImage("/" + folder + "/" + keys[i] + ".png");
	}

	public static void unloadImages(Image[] arr, int[] keys) {
		for (int i = 0; i < keys.length; i++)
			if (keys[i] >= 0)
				arr[keys[i]] = null;
	}

	public static Image loadImage(String filename) {
		Image image = null;
		try {
			image = Image.createImage(filename);
		}
		catch (IOException e) {
		}
		return image;
	}

	public static int randomRange(int min, int max) {
		int v = random.nextInt();
		if (v < 0)
			v = -v;
		// Inclusive of both ends: for min 3 and max 5, v % 3 gives 0 to 2, shifted to 3 to 5.
		v = v % (max + 1 - min) + min;
		return v;
	}

	public static int randomInt(int max) {
		// Returns 0 to max - 1; max must not be zero.
		return Math.abs(random.nextInt() % max);
	}

	public static int[] shuffledIndices(int n) {
		int[] arr = new int[n];

		for (int i = 0; i < arr.length; i++)
			arr[i] = i + 1;

		// Only the first half of the positions is swapped with random partners, and every swap
		// keeps the array a permutation of 1..n.
		for (int i = 0; i < arr.length / 2; i++) {
			int temp = arr[i];
			int j = randomInt(arr.length);
			arr[i] = arr[j];
			arr[j] = temp;
		}

		return arr;
	}

	public static void stopAllPlayers() {
		try {
			for (int i = 0; i < players.length; i++)
				if ((players[i] != null) && (players[i].getState() == Player.STARTED))
					players[i].stop();
		}
		catch (Exception e) {
		}
	}

	public static void playMusic(int id, int loops) {
		// Stored before the early return, so the requested track is recorded even while sound is
		// off.
		musicId = id;
		loopCount = loops;

		if (!soundEnabled || id < 0)
			return;

		stopAllPlayers();

		if (playingId >= 0) {
			if (players[playingId] != null)
				players[playingId].close();

			players[playingId] = null;
			playingId = -1;
		}

		try {
			if (players[id] == null)
				loadPlayer(id);

			// If loading failed the slot is null, the resulting exception is swallowed, and
			// playingId stays at -1.
			players[id].realize();
			players[id].prefetch();

			playingId = id;
			playingLoops = loops;

			if (players[id] != null) {
				players[id].setLoopCount(loops);
				players[id].start();
			}
		} catch (Exception e) {
		}
	}

	private static void loadPlayer(int id) {
		players[id] = createPlayer("/sound/" + id + ".mid", "audio/midi");
	}

	private static Player createPlayer(String filename, String format) {
		InputStream is = filename.getClass().getResourceAsStream(filename);
		Player player = null;
		try {
			player = Manager.createPlayer(is, format);
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (MediaException e1) {
			e1.printStackTrace();
		}
		return player;
	}

	public static void loadEquipmentData() {
		DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/bin/equipment.bin"));
		try {
			short items = stream.readShort();
			ItemData.recordSize = stream.readShort();
			// recordSize is stored first because the buffer size depends on it; the buffer holds
			// items times recordSize bytes.
			ItemData.data = new byte[items * ItemData.recordSize];
			stream.readFully(ItemData.data, 0, ItemData.data.length);
			stream.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
}
