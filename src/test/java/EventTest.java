/*
 * Each test starts a Phone with a new game or in play and checks the game state code, the Camera's
 * dialog index, mode and images, and the bits in flagWords[0]. A dialog sets its bit when it ends,
 * and a set bit stops that dialog from starting again. triggerEvent(-1) returning false shows that
 * no event is waiting once a dialog has ended or a map has loaded.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The opening, dialogs started by trigger boxes, changing maps and the once-only event bits.
 */
public class EventTest {
	@Test
	public void theOpeningIsADialogThatPlaysOnce() throws Exception {
		Phone p = new Phone();
		p.newGame();
		Object cam = p.camera();
		assertEquals(15, p.state());
		assertEquals(0, p.num("Camera", "dialogIndex"));
		assertEquals(2, ((int[][]) p.get(p.get(cam, "menu"), "items")).length);
		Image img = p.shot();
		assertEquals(0x804020, Phone.pixel(img, 120, 180));
		assertEquals(0x102060, Phone.pixel(img, 120, 310));

		// The first key moves to page 1 and the second ends the dialog: images[1] is released and
		// bit 30 is set.
		p.key(-5);
		assertEquals(1, p.num(p.get(cam, "menu"), "index"));
		p.key(-5);
		assertEquals(11, p.state());
		assertEquals(2, p.num(cam, "currentState"));
		assertNull(((Image[]) p.get(cam, "images"))[1]);
		assertEquals(1 << 30, ((int[]) p.get("Camera", "flagWords"))[0]);
		assertEquals(Boolean.FALSE, p.call(cam, "triggerEvent", -1));
	}

	@Test
	public void walkingIntoATriggerBoxStartsItsDialogOnce() throws Exception {
		Phone p = new Phone();
		p.play();
		Object cam = p.camera();
		// Holding -4 walks the player into the trigger box, which opens dialog 1 in mode 2 with
		// images[2] loaded.
		p.press(-4);
		p.until(15, 30);
		p.release(-4);
		assertEquals(15, p.state());
		assertEquals(1, p.num("Camera", "dialogIndex"));
		assertEquals(2, p.num(cam, "mode"));
		assertNotNull(((Image[]) p.get(cam, "images"))[2]);
		assertEquals(0x208040, Phone.pixel(p.shot(), 120, 180));

		// -6 ends the dialog at once and adds bit 29 to bit 30.
		p.key(-6);
		assertEquals(11, p.state());
		assertEquals(0, p.num(cam, "mode"));
		assertEquals((1 << 30) | (1 << 29), ((int[]) p.get("Camera", "flagWords"))[0]);
		// Walking out with -3 and back in with -4 leaves the state at 11, because the set bit
		// keeps the dialog from opening again.
		p.frames(10);
		p.press(-3);
		p.frames(3);
		p.release(-3);
		p.press(-4);
		p.frames(6);
		p.release(-4);
		assertEquals(11, p.state());
	}

	@Test
	public void aMapChangeLoadsTheOtherMapAtItsEntryAndBack() throws Exception {
		Phone p = new Phone();
		p.play();
		Object cam = p.camera();
		Object pl = p.player();
		p.place(pl, 348, 184, 1);
		// Standing on the edge for a frame changes nothing; only the tap moves the game into state
		// 12.
		p.frame();
		assertEquals(11, p.state());
		p.tap(-4);
		assertEquals(12, p.state());
		p.until(11, 30);
		assertEquals(21, p.num("Camera", "currentId"));
		assertEquals(21, p.num("Camera", "tileMapId"));
		// The player arrives at map 21's entry (40, 88). mapWidth 288 is 18 tiles of 16 px.
		assertEquals(40, p.num(pl, "posX"));
		assertEquals(88, p.num(pl, "posY"));
		assertEquals(2, p.num(cam, "currentState"));
		assertEquals(18 * 16, p.num(cam, "mapWidth"));
		assertNull(p.unit("Mob", 0));
		assertNotNull(p.unit("Hero", 2));
		assertEquals(0, p.loads(120));
		assertEquals(1, p.loads(110));
		assertEquals(Boolean.FALSE, p.call(cam, "triggerEvent", -1));
		p.frames(10);
		assertEquals(0x301040, Phone.pixel(p.shot(), 8, 200));

		// The first -3 tap stays in play; only the second starts the change back.
		p.place(pl, 36, 184, 3);
		p.tap(-3);
		assertEquals(11, p.state());
		p.tap(-3);
		assertEquals(12, p.state());
		p.until(11, 30);
		assertEquals(20, p.num("Camera", "currentId"));
		// The player returns at (344, 184), not the (348, 184) spot the first change was made
		// from.
		assertEquals(344, p.num(pl, "posX"));
		assertEquals(184, p.num(pl, "posY"));
		assertEquals(1, p.loads(120));
		assertEquals(1, p.loads(110));
		assertEquals(1, p.loads(201));
		assertEquals(1, p.loads(100));
	}
}
