import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless device, through the emulator's MIDlet class loader
 * as a phone would, stops its frame thread and runs frames one at a time; the game's classes are
 * reached by reflection, since that loader holds them.
 */
public class Phone {
	final ClassLoader loader;
	final Object screen;
	/** Addresses the MIDlet asked the host to open. */
	final Vector requests = new Vector();

	Phone() throws Exception {
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--quiet", "--classpath", new File("target/classes").toURI().toString(), "--propertiesjad", "game.jad",
				"GameMidlet" });
		for (int i = 0; i < 2; i++)
			try {
				RecordStore.deleteRecordStore("slot" + i);
			} catch (Exception e) {
			}
		final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (m.getName().equals("platformRequest"))
							requests.addElement(args[0]);
						return m.invoke(emulator, args);
					}
				}));
		// The MIDlet starts on the emulator's own thread.
		for (int i = 0; MIDletBridge.getCurrentMIDlet() == before || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet"); i++) {
			if (i > 1000)
				throw new IllegalStateException("the MIDlet did not start: " + MIDletBridge.getCurrentMIDlet());
			Thread.sleep(20);
		}
		loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		screen = get("Screen", "instance");
		Thread.sleep(300);
		call(screen, "stopThread");
		Thread.sleep(300);
	}

	Class cls(String name) throws Exception {
		return loader.loadClass(name);
	}

	private static Field field(Class c, String name) {
		for (; c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new IllegalArgumentException(name);
	}

	/** A field of an object, or a static field of a class given by name. */
	Object get(Object target, String name) throws Exception {
		if (target instanceof String)
			return field(cls((String) target), name).get(null);
		return field(target.getClass(), name).get(target);
	}

	int num(Object target, String name) throws Exception {
		return ((Number) get(target, name)).intValue();
	}

	void set(Object target, String name, Object value) throws Exception {
		if (target instanceof String)
			field(cls((String) target), name).set(null, value);
		else
			field(target.getClass(), name).set(target, value);
	}

	/** Calls the method of that name and argument count on an object, or on a class given by name. */
	Object call(Object target, String name, Object... args) throws Exception {
		Class c = target instanceof String ? cls((String) target) : target.getClass();
		for (; c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					try {
						return m.invoke(target instanceof String ? null : target, args);
					} catch (java.lang.reflect.InvocationTargetException e) {
						throw (Exception) e.getCause();
					}
				}
		throw new IllegalArgumentException(name);
	}

	Object newInstance(String name) throws Exception {
		java.lang.reflect.Constructor k = cls(name).getDeclaredConstructor();
		k.setAccessible(true);
		return k.newInstance();
	}

	Object camera() throws Exception {
		return get("Screen", "gameData");
	}

	int state() throws Exception {
		return num("Screen", "state");
	}

	/** One pass of Screen.run without its sleep: the clock, the held key, the state's frame. */
	void frame() throws Exception {
		set("Camera", "lastTickTime", new Long(((Long) get("Camera", "lastTickTime")).longValue() + 1));
		int held = num(screen, "heldCommand");
		if (state() == 11 && held != -100) {
			int sub = num(camera(), "currentState");
			if (sub == 0 || sub == 6 || sub == 45)
				call(camera(), "handleInput", held, num(screen, "heldDirection"));
		}
		if (((Boolean) get(screen, "keyWaiting")).booleanValue())
			call(screen, "updateFrame");
		set("Screen", "frameCount", num("Screen", "frameCount") + 1);
	}

	void frames(int n) throws Exception {
		for (int i = 0; i < n; i++)
			frame();
	}

	/** Runs frames until the screen reaches the state, at most limit of them. */
	void until(int state, int limit) throws Exception {
		for (int i = 0; i < limit && state() != state; i++)
			frame();
	}

	void press(int key) throws Exception {
		call(screen, "keyPressed", key);
	}

	void release(int key) throws Exception {
		call(screen, "keyReleased", key);
	}

	void key(int key) throws Exception {
		press(key);
		release(key);
	}

	/** A key held for one frame, as play reads held keys once a frame. */
	void tap(int key) throws Exception {
		press(key);
		frame();
		release(key);
	}

	/** What Screen.paint draws now, as an image of the fixed screen. */
	Image shot() throws Exception {
		Image img = Image.createImage(240, 320);
		call(screen, "paint", img.getGraphics());
		return img;
	}

	static int pixel(Image img, int x, int y) {
		int[] p = new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0] & 0xFFFFFF;
	}

	/** From the start to the main menu with sound off (the right soft key at the sound prompt). */
	void toMenu() throws Exception {
		until(14, 40);
		key(-7);
		until(3, 200);
	}

	/** A new game, from the main menu's item 0 to its opening dialog. */
	void newGame() throws Exception {
		toMenu();
		key(-3);
		key(-5);
		until(15, 40);
	}

	/** A new game past its opening (skipped with the left soft key) and the veil, in play on map 20. */
	void play() throws Exception {
		newGame();
		key(-6);
		frames(12);
	}

	/** How many loads of a sprite Game counts now. */
	short loads(int sprite) throws Exception {
		return ((short[]) get(get("Game", "instance"), "loadCount"))[sprite];
	}

	Object player() throws Exception {
		return get(camera(), "player");
	}

	/** The n-th unit of a class on the map, in the order the .npc file lists them. */
	Object unit(String kind, int n) throws Exception {
		Vector units = (Vector) get(camera(), "units");
		for (int i = 0; i < units.size(); i++)
			if (units.elementAt(i).getClass().getName().equals(kind) && n-- == 0)
				return units.elementAt(i);
		return null;
	}

	/** Puts a unit at x, y facing dir, its row bucket kept. */
	void place(Object u, int x, int y, int dir) throws Exception {
		set(u, "posX", x);
		set(u, "posY", y);
		call(u, "setDirection", (byte) dir);
		call(u, "updateSpriteFrame");
		call(camera(), "rebuildIndex");
	}
}
