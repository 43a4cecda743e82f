/*
 * Checks the game through its static state while MicroEmulator's Headless runs it, so every check
 * uses the real level resource. Each test first calls outside. In the JUnit copy of this class,
 * outside starts the emulator once, loads the class again through the MIDlet's class loader and
 * calls the same test there. In that inner copy it stops the game thread and starts the level
 * again, so the body runs on a fresh level with nothing else ticking. Bodies then place the hero,
 * set GameCanvas.keyMask bits or push keys, step MainCanvas.play and assert positions, states and
 * counts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

// Each test runs inside the game that MicroEmulator's Headless starts, in the MIDlet's class loader
public class GameTest {

	/**
	 * Kept across tests, so the emulator is started only once.
	 */
	private static ClassLoader game;

	// Outside the game: runs the same test inside it and returns true
	private static boolean outside(final String test) throws Throwable {
		// A set instance means this copy runs inside the game.
		if (GameCanvas.instance != null) {
			stopThread();
			MainCanvas.startLevel();
			return false;
		}
		// The test classes are added to the game's loader so that GameTest can be loaded inside
		// it.
		if (game == null) {
			Headless.main(new String[] { "--appclasspath", "target/classes", "Skeletor" });
			game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
			((MIDletClassLoader) game).addURL(new File("target/test-classes").toURI().toURL());
		}
		// Reflection wraps any failure, so the cause is rethrown to report the assertion itself.
		final Class<?> copy = game.loadClass("GameTest");
		try {
			copy.getMethod(test).invoke(copy.newInstance());
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		return true;
	}

	/**
	 * Joins in steps of 100 ms until the thread has ended, then closes the menu and drops held
	 * keys, so later play calls start with no input.
	 */
	private static void stopThread() throws InterruptedException {
		while (GameCanvas.gameThread != null && GameCanvas.gameThread.isAlive()) {
			GameCanvas.stopped = true; // again, should run() have just begun
			GameCanvas.gameThread.join(100);
		}
		GameCanvas.stopped = true;
		GameCanvas.gameThread = null;
		GameCanvas.menuOpen = false;
		GameCanvas.resetKeys();
	}

	// The hero's feet at pixel x, y
	private static void place(final int x, final int y) {
		// Pixel and fine positions are set together and velY is cleared; jumpTime and state are
		// left as they were.
		Hero.fineX = x << 3;
		Hero.fineY = y << 3;
		Hero.posX = x;
		Hero.posY = y;
		Hero.velY = 0;
	}

	private static void play(final int ticks) throws Exception {
		for (int j = 0; j < ticks; ++j) {
			// Calls play directly, without drawing or sleeping, so frames run at once and in step
			// with the test.
			MainCanvas.play();
		}
	}

	@Test
	public void startsAndWalksUnderTheKeys() throws Throwable {
		if (outside("startsAndWalksUnderTheKeys")) {
			return;
		}
		// The only test that uses the game thread: 600 ms is about 12 frames at 2 pixels each,
		// roughly 24 pixels, and only more than 8 is required, to allow for timing.
		GameCanvas.instance.startThread();
		final int x = Hero.posX;
		GameCanvas.instance.keyPressed(-4);
		Thread.sleep(600);
		GameCanvas.instance.keyReleased(-4);
		stopThread();
		assertTrue(Hero.posX > x + 8);
		assertEquals(6, Hero.facing);
	}

	@Test
	public void groundAtMeasuresSurfaceStepAndWall() throws Throwable {
		if (outside("groundAtMeasuresSurfaceStepAndWall")) {
			return;
		}
		// The ground's top is at 176 (row 22), so this gives 0. At x 130 column 16 is solid from
		// row 21, whose top is 168, and 176 - 168 = 8. At 660 the column climbs to row 11, whose
		// top is 88, giving 176 - 88 = 88.
		assertEquals(0, Level.groundAt(40, 176, 1, 5));   // on the ground
		assertEquals(8, Level.groundAt(130, 176, 1, 5));  // a step of one tile
		assertEquals(88, Level.groundAt(660, 176, 1, 5)); // the wall up to row 11
		assertEquals(-1, Level.groundAt(40, 100, 4, 4));  // air
		assertEquals(8, Level.groundAt(124, 176, 8, 1));  // of two columns, the higher
	}

	@Test
	public void heroJumpsHigherWhileHeldAndLands() throws Throwable {
		if (outside("heroJumpsHigherWhileHeldAndLands")) {
			return;
		}
		// Held for 12 frames, the jump keeps velY at -28 for frames 0 to 7 until jumpTime runs
		// out. A tap keeps it only in frame 0, after which 4 is added each frame, so velY is still
		// negative (state 3) in frame 1.
		final int tap = peakOfJump(1);
		final int held = peakOfJump(12);
		assertTrue(tap < 176 && held < tap - 16);
		assertEquals(176, Hero.posY);
		assertEquals(0, Hero.state);
		// The ceiling test at the head, 16 pixels above the feet, stops the rise, so the feet stay
		// at 136 or below.
		place(440, 176); // under the ledge at y 120
		assertTrue(peakOfJump(12) >= 136);
	}

	// Holds the jump key for ticks; the highest the feet went, back on the ground
	private static int peakOfJump(final int ticks) throws Exception {
		int peak = Hero.posY;
		for (int j = 0; j < 60; ++j) {
			GameCanvas.keyMask = j < ticks ? 1 << 10 : 0;
			play(1);
			if (j == 1) {
				assertEquals(3, Hero.state);
			}
			peak = Math.min(peak, Hero.posY);
		}
		return peak;
	}

	@Test
	public void heroStopsAtWalls() throws Throwable {
		if (outside("heroStopsAtWalls")) {
			return;
		}
		// Walking left at 2 pixels a frame, the box's left edge is the middle minus 5. At 148 that
		// edge would reach x 143 inside the step, so the hero stops at 150.
		place(160, 176); // the step at x 128 to 143 is jumped, not walked
		GameCanvas.keyMask = 1 << 12;
		play(10);
		assertEquals(150, Hero.posX);
		assertEquals(13, Hero.facing);
		// Jumping while walking lifts the box over the step.
		GameCanvas.keyMask = 1 << 10 | 1 << 12;
		play(20);
		assertTrue(Hero.posX < 128);
		// The wall test covers the 16 pixels above the feet, so a ledge at head height blocks
		// walking too.
		place(494, 127); // the head one above the ledge's top, beside it
		GameCanvas.keyMask = 1 << 12;
		play(1);
		assertEquals(494, Hero.posX);
	}

	@Test
	public void packedPictureRebuildsMirrorsAndRecolours() throws Throwable {
		if (outside("packedPictureRebuildsMirrorsAndRecolours")) {
			return;
		}
		// Rebuilds the first packed picture into bytes that ImageIO can read; after the byte
		// change, writeChecksum runs over 72 bytes from data + 15.
		GameCanvas.israw = GameCanvas.openResource("/i");
		GameCanvas.readHeader();
		final byte[] png = GameCanvas.readImageData(); // the 8x8 tile
		final int data = GameCanvas.findChunk(png, 0x49444154, 8);
		png[data + 16] = 2; // its first pixel in palette colour 2
		GameCanvas.writeChecksum(png, data + 15, 72);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
		assertEquals(8, image.getWidth());
		assertEquals(0xE6C83C, image.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0x965A28, image.getRGB(7, 0) & 0xFFFFFF);
		// transformPng with 2 mirrors left and right, so the colours at x 0 and x 7 swap.
		image = ImageIO.read(new ByteArrayInputStream(GameCanvas.transformPng(png, 2)));
		assertEquals(0xE6C83C, image.getRGB(7, 0) & 0xFFFFFF);
		assertEquals(0x965A28, image.getRGB(0, 0) & 0xFFFFFF);
		// A hue of 85 must make green the largest channel at x 7. The CRC stored after that chunk
		// must match a CRC-32 of the 37 bytes from its offset + 4, which are 4 bytes and then 11
		// three-byte colours.
		GameCanvas.adjustHue(png, 85);
		final int rgb = ImageIO.read(new ByteArrayInputStream(png)).getRGB(7, 0);
		assertTrue((rgb >> 8 & 255) > (rgb >> 16 & 255) && (rgb >> 8 & 255) > (rgb & 255));
		final byte[] plte = new byte[3 * 11 + 4];
		System.arraycopy(png, GameCanvas.findChunk(png, 0x504C5445, 8) + 4, plte, 0, plte.length);
		final java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(plte);
		final byte[] written = new byte[4];
		System.arraycopy(png, GameCanvas.findChunk(png, 0x504C5445, 8) + 8 + 33, written, 0, 4);
		assertArrayEquals(new byte[] { (byte) (crc.getValue() >> 24), (byte) (crc.getValue() >> 16),
				(byte) (crc.getValue() >> 8), (byte) crc.getValue() }, written);
	}

	@Test
	public void hurtBlinksAndGameOverStartsTheLevelAgain() throws Throwable {
		if (outside("hurtBlinksAndGameOverStartsTheLevelAgain")) {
			return;
		}
		// The second hurt falls inside the 40-frame blink and is ignored; after blinkTime is
		// cleared, the next two hurts count and the last one locks the keys.
		Hero.hurt(0);
		Hero.hurt(0);
		assertEquals(2, Hero.lives);
		Hero.blinkTime = 0;
		Hero.hurt(0);
		Hero.blinkTime = 0;
		Hero.hurt(0);
		assertTrue(GameCanvas.keyLocked);
		// A press while locked leaves keyMask at 0. After 61 frames startLevel restores 3 lives,
		// unlocks the keys and puts the hero back at x 28.
		GameCanvas.instance.keyPressed(-4);
		assertEquals(0, GameCanvas.keyMask);
		place(300, 176);
		play(61);
		assertEquals(3, Hero.lives);
		assertFalse(GameCanvas.keyLocked);
		assertEquals(28, Hero.posX);
	}

	@Test
	public void softKeysPauseResumeAndExit() throws Throwable {
		if (outside("softKeysPauseResumeAndExit")) {
			// The inner run ends with notifyDestroyed, so the current MIDlet is no longer
			// Skeletor.
			assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Skeletor);
			return;
		}
		// While the menu is open after pauseApp, 5 frames with bit 13 held do not move the hero;
		// once 14 closes it, 5 frames at 2 pixels each bring it from 28 to 38.
		GameCanvas.midlet.pauseApp();
		GameCanvas.keyMask = 1 << 13;
		play(5);
		assertEquals(28, Hero.posX);
		GameCanvas.pushKey(14);
		play(5);
		assertEquals(38, Hero.posX);
		// stopped is cleared so that an exit would show. The 15 read before the 14 finds the menu
		// closed and is ignored, the 14 opens the menu, and the later 15 exits.
		GameCanvas.stopped = false;
		GameCanvas.pushKey(15); // exits only while paused
		GameCanvas.pushKey(14);
		play(1);
		assertTrue(GameCanvas.menuOpen);
		assertFalse(GameCanvas.stopped);
		GameCanvas.pushKey(15);
		play(1);
		assertTrue(GameCanvas.stopped);
	}

	// The level's enemy n, awake and idle
	private static Enemy enemy(final int n) {
		final Enemy e = MainCanvas.enemies[n];
		e.awake = true;
		e.cooldown = 1000;
		return e;
	}

	@Test
	public void enemyWakesInViewAndChasesTheHero() throws Throwable {
		if (outside("enemyWakesInViewAndChasesTheHero")) {
			return;
		}
		final Enemy e = MainCanvas.enemies[0];
		// Enemy 0 is on screen at the start and wakes after one frame, while enemy 2 does not. Ten
		// frames later enemy 0 heads in direction 2 and the gap to fineX has shrunk by over 100.
		play(1);
		assertTrue(e.awake);
		assertFalse(MainCanvas.enemies[2].awake);
		final int far = e.posX - Hero.fineX;
		play(10);
		assertEquals(2, e.direction);
		assertTrue(e.posX - Hero.fineX < far - 100); // the run's speed halves each tick
	}

	@Test
	public void stompRemovesAnEnemyUnlessCrouchingOrDivingFront() throws Throwable {
		if (outside("stompRemovesAnEnemyUnlessCrouchingOrDivingFront")) {
			return;
		}
		Enemy e = enemy(0);
		// Feet 10 below the enemy's top stomp it: it is removed, the hero bounces with velY -20
		// and a spark appears.
		place(e.posX >> 3, e.getTop() + 10);
		play(1);
		assertFalse(e.active);
		assertEquals(-20, Hero.velY);
		assertTrue(Level.sparkTime > 0);
		// On the crouching enemy the stomp fails and the touch costs a life instead.
		e = enemy(5); // crouching: its top is 12 higher
		place(e.posX >> 3, e.getTop() - 2);
		play(1);
		assertTrue(e.active);
		assertEquals(2, Hero.lives);
		e = enemy(3); // diving to the left: its front
		e.state = 11;
		e.subState = 1;
		e.stateTimer = 10;
		e.direction = 2;
		// blinkTime is cleared so that this touch counts; the diving enemy's front costs the
		// second life.
		Hero.blinkTime = 0;
		place(e.getLeft() - 4, e.getTop() + 10);
		play(1);
		assertTrue(e.active);
		assertEquals(1, Hero.lives);
	}

	@Test
	public void touchHurtsAndAttackFromTheSideKnocksBackAndStuns() throws Throwable {
		if (outside("touchHurtsAndAttackFromTheSideKnocksBackAndStuns")) {
			return;
		}
		final Enemy e = enemy(0);
		// Standing inside enemy 0 costs a life. From 6 pixels left of it, the attack key (bit 18)
		// puts it in state 5 with a spark. 30 frames later it is in state 6 with draw frame 15,
		// and touching it then costs nothing.
		place(e.posX >> 3, 176);
		play(1);
		assertEquals(2, Hero.lives);
		Hero.blinkTime = 0;
		place(e.getLeft() - 6, 176);
		GameCanvas.keyMask = 1 << 18;
		play(1);
		assertEquals(5, e.state);
		assertTrue(Level.sparkTime > 0);
		GameCanvas.keyMask = 0;
		play(30);
		assertEquals(6, e.state);
		assertEquals(15, e.getDrawFrame());
		place(e.posX >> 3, 176); // a stunned enemy does not hurt
		play(1);
		assertEquals(2, Hero.lives);
	}

	@Test
	public void hiddenEnemyWakesWhenTheHeroComesNear() throws Throwable {
		if (outside("hiddenEnemyWakesWhenTheHeroComesNear")) {
			return;
		}
		final Enemy e = enemy(4);
		// At 40 pixels away the hidden enemy draws nothing (frame -1); 10 pixels from its left
		// edge it goes to state 8, and 25 frames later its state is -1.
		place((e.posX >> 3) - 40, 176);
		play(1);
		assertEquals(-1, e.getDrawFrame());
		place(e.getLeft() - 10, 176);
		play(1);
		assertEquals(8, e.state);
		play(25);
		assertEquals(-1, e.state);
	}

	@Test
	public void exitCompletesTheLevelWhichStartsAgain() throws Throwable {
		if (outside("exitCompletesTheLevelWhichStartsAgain")) {
			return;
		}
		// Item 1 is taken first so that the restart can be seen emptying the list. At x 784 one
		// frame completes the level with all lives kept.
		Level.collect((byte) 1);
		place(784, 176);
		play(1);
		assertTrue(GameCanvas.keyLocked);
		assertEquals(3, Hero.lives);
		play(61);
		assertFalse(GameCanvas.keyLocked);
		assertEquals(0, Level.items.size);
	}

	@Test
	public void lifePickupGivesItsItemFillsTheLivesAndFliesOff() throws Throwable {
		if (outside("lifePickupGivesItsItemFillsTheLivesAndFliesOff")) {
			return;
		}
		// With one life, touching pickup 0 at x 160 gives item 1 and refills the lives to 3. Its
		// subState 3 carries it up to y -16 or above within 70 frames, and the items list still
		// holds one entry.
		Hero.lives = 1;
		place(160, 176);
		play(1);
		assertTrue(Level.items.contains((byte) 1));
		assertEquals(3, Hero.lives);
		assertEquals(3, MainCanvas.pickups[0].subState);
		play(70);
		assertTrue(MainCanvas.pickups[0].posY <= -16);
		assertEquals(1, Level.items.size);
	}

	@Test
	public void finishPickupsBobOrHopAndCompleteTheLevel() throws Throwable {
		if (outside("finishPickupsBobOrHopAndCompleteTheLevel")) {
			return;
		}
		final ShooterEnemy bobbing = MainCanvas.pickups[4];
		// Pickup 4 is 3 pixels above 96 after 3 frames and back at 96 after 12. At x 744 pickup 3
		// is taken, giving item 2, a spark and a completed level.
		play(3);
		assertEquals(96 - 3, bobbing.posY);
		play(9);
		assertEquals(96, bobbing.posY);
		place(744, 176);
		play(1);
		assertFalse(MainCanvas.pickups[3].alive);
		assertTrue(Level.items.contains((byte) 2));
		assertTrue(Level.sparkTime > 0);
		assertTrue(GameCanvas.keyLocked);
	}

	@Test
	public void springPickupThrowsTheHeroUpWhenReadyAndComesBack() throws Throwable {
		if (outside("springPickupThrowsTheHeroUpWhenReadyAndComesBack")) {
			return;
		}
		final ShooterEnemy spring = MainCanvas.pickups[1];
		// After one frame on pickup 1 the hero has not been launched (velY 0). Seven frames later
		// the pickup is gone and jumpTime is 16, three more frames lift the feet above 170, and
		// within 70 more the pickup is back.
		place(536, 176);
		play(1);
		assertEquals(0, Hero.velY);
		play(7);
		assertFalse(spring.alive);
		assertEquals(16, Hero.jumpTime);
		play(3);
		assertTrue(Hero.posY < 170);
		play(70);
		assertTrue(spring.alive);
	}

	@Test
	public void doorSendsTheHeroToItsTile() throws Throwable {
		if (outside("doorSendsTheHeroToItsTile")) {
			return;
		}
		// The door sends the hero to column 88: its middle is 88 * 8 + 4 = 708 and its feet sit on
		// the bottom of the row, at 176.
		place(640, 176);
		play(1);
		assertEquals(88 * 8 + 4, Hero.fineX >> 3);
		assertEquals(176, Hero.fineY >> 3);
	}

	@Test
	public void heroStandsOnAPlatformAndJumpsOff() throws Throwable {
		if (outside("heroStandsOnAPlatformAndJumpsOff")) {
			return;
		}
		// Dropped at 146, the hero stands on the platform top at 152 within 5 frames; two frames
		// of jump then lift it above 146.
		place(52, 146);
		play(5);
		assertEquals(152, Hero.posY);
		assertEquals(0, Hero.state);
		GameCanvas.keyMask = 1 << 10;
		play(2);
		assertTrue(Hero.posY < 146);
	}

	@Test
	public void sinkingPlatformSinksUnderTheHeroAndRisesBack() throws Throwable {
		if (outside("sinkingPlatformSinksUnderTheHeroAndRisesBack")) {
			return;
		}
		// Object 3 sinks 1 pixel a frame under the hero, from 168 to 178 in 10 frames, taking the
		// hero with it. After the hero leaves for x 230, the object is back at 168 within 20
		// frames.
		final Player o = MainCanvas.objects[3];
		place(276, 168);
		play(10);
		assertEquals(178, o.posY);
		assertEquals(178, Hero.posY);
		place(230, 176);
		play(20);
		assertEquals(168, o.posY);
	}

	@Test
	public void attackMakesTheBlockFallToTheGroundAndRunsTheAnimation() throws Throwable {
		if (outside("attackMakesTheBlockFallToTheGroundAndRunsTheAnimation")) {
			return;
		}
		final Player block = MainCanvas.objects[2];
		final Player animated = MainCanvas.objects[1];
		// From x 190 the attack starts the block and leaves object 1 alone; in 60 frames the block
		// settles at y 160. From x 160 the attack starts object 1, which after 40 frames shows
		// frame 3 or later and sits above y 160.
		place(190, 176);
		GameCanvas.keyMask = 1 << 18;
		play(1);
		assertTrue(block.phase > 0);
		assertEquals(0, animated.phase);
		GameCanvas.keyMask = 0;
		play(60);
		assertEquals(160, block.posY);
		place(160, 176);
		GameCanvas.keyMask = 1 << 18;
		play(1);
		assertEquals(1, animated.phase);
		play(40);
		assertTrue(animated.frame >= 3 && animated.posY < 160);
	}

	@Test
	public void springObjectLaunchesTheHeroStandingOnIt() throws Throwable {
		if (outside("springObjectLaunchesTheHeroStandingOnIt")) {
			return;
		}
		// Standing on the spring at x 408 must lift the feet above 110 within 30 frames.
		place(408, 168);
		int peak = 168;
		for (int j = 0; j < 30; ++j) {
			play(1);
			peak = Math.min(peak, Hero.posY);
		}
		assertTrue(peak < 110);
	}

	@Test
	public void movingPlatformCarriesTheHeroAndThrowsUpOneFromBelow() throws Throwable {
		if (outside("movingPlatformCarriesTheHeroAndThrowsUpOneFromBelow")) {
			return;
		}
		final Player o = MainCanvas.objects[4];
		// Over 8 frames the hero's fineX moves by the platform's pixel shift times 8. From below
		// with jump held, some frame must show velY -64, the value that bounce(-8) sets.
		place(340, 168);
		final int heroX = Hero.fineX;
		final int x = o.posX;
		play(8);
		assertTrue(o.posX != x);
		assertEquals((o.posX - x) << 3, Hero.fineX - heroX);
		place(o.posX + 12, 200);
		GameCanvas.keyMask = 1 << 10;
		boolean thrown = false;
		for (int j = 0; j < 8; ++j) {
			play(1);
			thrown |= Hero.velY == -64;
		}
		assertTrue(thrown);
	}

	@Test
	public void bumperThrowsTheHeroUp() throws Throwable {
		if (outside("bumperThrowsTheHeroUp")) {
			return;
		}
		// -32 is 4 pixels a frame upward, reached within one frame at x 488.
		place(488, 176);
		play(1);
		assertEquals(-32, Hero.velY);
	}
}
