/*
 * Runs the game on top of GameCanvas: the constructor reads every picture from one packed resource
 * and starts the level, and each tick runs one frame of play and then draws it. startLevel turns
 * Level's byte records into Enemy, ShooterEnemy and Player objects and puts the hero at its start.
 * play drains the key queue, moves the hero, lets objects hold it up, places the view, updates
 * enemies, pickups and objects, then applies what they reported through static fields such as
 * Hero.hitKind and Level.targetColumn. All of this state is static and shared with Hero and Level,
 * and render draws whatever the last play left.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game: the level, the hero, enemies, pickups and objects, ticked and drawn
public final class MainCanvas extends GameCanvas {

	// width, height of each object state's pictures
	public static final int[] objectSizes = { 24, 8, 24, 8, 16, 16, 16, 16, 16, 8, 24, 8, 16, 16 };
	public static final int[] objectFrameCounts = { 1, 1, 5, 1, 3, 3, 3 };
	/**
	 * Set before each object's update to levelHeight minus the height of its state's picture.
	 */
	public static int lowestY;      // lowest y of the object being updated
	public static boolean triggerOn; // the hero's attack strikes at triggerX, triggerY
	public static int triggerX;
	public static int triggerY;
	/**
	 * Counts up while keys are locked; the level starts again on the frame it passes 60.
	 */
	public static int endTimer;     // ticks shown GAME OVER or COMPLETE

	public static Hero hero;
	public static Enemy[] enemies;
	public static ShooterEnemy[] pickups;
	public static Player[] objects;

	public static Image[] tileImages;
	public static Image[] heroImages;
	public static Image[] enemyImages;  // 16 frames, then the same hue-shifted
	public static Image[] diveImages;
	public static Image[][] pickupImages;
	public static Image[][] objectImages;

	/**
	 * Each load takes the next pictures from israw, so the order of the calls must match the
	 * resource. Any failure is only printed, which leaves objects null.
	 */
	public MainCanvas(final Skeletor midlet) {
		super(midlet);
		try {
			GameCanvas.israw = openResource("/i");
			readHeader();
			loadImages(tileImages = new Image[1], 1, false, -1);
			loadImages(heroImages = new Image[2], 2, false, -1);
			enemyImages = loadFrames(10, 6, 85);
			diveImages = loadFrames(3, 3, -1);
			pickupImages = new Image[Level.pickupFrameCounts.length][];
			for (int j = 0; j < Level.pickupFrameCounts.length; ++j) {
				loadImages(pickupImages[j] = new Image[Level.pickupFrameCounts[j]], Level.pickupFrameCounts[j], false, -1);
			}
			objectImages = new Image[objectFrameCounts.length][];
			for (int j = 0; j < objectFrameCounts.length; ++j) {
				loadImages(objectImages[j] = new Image[objectFrameCounts[j]], objectFrameCounts[j], false, -1);
			}
			GameCanvas.israw.close();
			Level.viewWidth = getWidth();
			Level.viewHeight = getHeight();
			hero = new Hero();
			startLevel();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Reads count pictures, the first mirrored of them also mirrored (at j + mirrored);
	// hue != -1 appends a hue-shifted copy of all
	public static final Image[] loadFrames(final int count, final int mirrored, final int hue) throws IOException {
		// Example with count 10 and mirrored 6: size is 16, pictures 0 to 5 go to 0 to 5 with
		// their mirrors at 6 to 11, and pictures 6 to 9 go to 12 to 15. With a hue the array is 32
		// long, and the inner loop runs again at at + 16 after adjustHue has recoloured png, which
		// fills 16 to 31.
		final int size = count + mirrored;
		final Image[] frames = new Image[hue == -1 ? size : size << 1];
		for (int j = 0; j < count; ++j) {
			final byte[] png = readImageData();
			for (int at = j < mirrored ? j : j + mirrored; at < frames.length; at += size) {
				frames[at] = Image.createImage(png, 0, png.length);
				if (j < mirrored) {
					frames[at + mirrored] = transformImage(png, 2);
				}
				if (hue != -1) {
					adjustHue(png, hue);
				}
			}
		}
		return frames;
	}

	// The level from the start: its enemies, pickups and objects, the hero with full lives
	public static final void startLevel() throws IOException {
		Level.load();
		byte[] d = Level.enemies;
		final Enemy[] newEnemies = new Enemy[d.length / 3];
		for (int j = 0, k = 0; j < newEnemies.length; ++j, k += 3) {
			final Enemy e = newEnemies[j] = new Enemy(hero);
			// The third byte's bits are 1 leap, 2 glide, 4 duck, 8 hidden and 16 crouching;
			// columns and rows become pixels by << 3.
			e.canLeap = (d[k + 2] & 1) != 0;
			e.canGlide = (d[k + 2] & 2) != 0;
			e.canDuck = (d[k + 2] & 4) != 0;
			e.startsHidden = (d[k + 2] & 8) != 0;
			e.isCrouching = (d[k + 2] & 16) != 0;
			e.setPosition(d[k] << 3, d[k + 1] << 3);
		}
		d = Level.pickups;
		final ShooterEnemy[] newPickups = new ShooterEnemy[d.length / 7];
		for (int j = 0, k = 0; j < newPickups.length; ++j, k += 7) {
			final ShooterEnemy p = newPickups[j] = new ShooterEnemy(d[k + 1]);
			p.phase = d[k];
			p.posX = d[k + 2] << 3;
			p.posY = d[k + 3] << 3;
			p.momentum = d[k + 4];
			p.timer = d[k + 5];
			p.rising = d[k + 6] != 0;
		}
		d = Level.objects;
		final Player[] newObjects = new Player[d.length / 3];
		for (int j = 0, k = 0; j < newObjects.length; ++j, k += 3) {
			final Player o = newObjects[j] = new Player();
			o.state = d[k];
			o.posX = d[k + 1] << 3;
			o.posY = d[k + 2] << 3;
			if (o.state == 1) {
				o.pushed = o.posY;
			}
			o.active = true;
		}
		// The fields are replaced only after all three arrays are built.
		enemies = newEnemies;
		pickups = newPickups;
		objects = newObjects;
		sendHero(Level.map[2], Level.map[3]);
		Hero.velY = 0;
		Hero.facing = 6;
		Hero.blinkTime = 0;
		Level.restoreLives();
		Level.items.reset();
		Level.targetColumn = 0;
		endTimer = 0;
		GameCanvas.keyLocked = false;
	}

	// The hero's middle in tile column col, its feet at the bottom of tile row
	private static final void sendHero(final int col, final int row) {
		// Example: column 3, row 21 gives posX 28 and posY 176, and fine values 224 and 1408.
		Hero.fineX = (Hero.posX = (col << 3) + 4) << 3;
		Hero.fineY = (Hero.posY = (row + 1) << 3) << 3;
	}

	/**
	 * Aims at one frame per 50 ms: it sleeps for what is left after play and flushScreen, and not
	 * at all when they took longer.
	 */
	public void tick() throws Exception {
		final long start = System.currentTimeMillis();
		play();
		flushScreen();
		final long rest = 50 - (System.currentTimeMillis() - start);
		if (rest > 0) {
			Thread.sleep(rest);
		}
	}

	// One frame: keys, the hero, the view, enemies, pickups and objects
	public static final void play() throws IOException {
		int key;
		// pollKey returns -66 once the queue is empty. Keys are handled in order, so a 15 exits
		// only if the menu was already open when it is read.
		while ((key = pollKey()) != -66) {
			if (key == 14) {
				GameCanvas.menuOpen = !GameCanvas.menuOpen;
			} else if (key == 15 && GameCanvas.menuOpen) {
				GameCanvas.stopped = true;
				midlet.notifyDestroyed();
			}
		}
		if (GameCanvas.menuOpen) {
			return;
		}
		if (GameCanvas.keyLocked) {
			// endTimer starts at 0, so the restart comes on the 61st locked frame.
			if (++endTimer > 60) {
				startLevel();
			}
			return;
		}
		// standOn runs after Hero.update, so an object under the hero overrides the ground that
		// Hero found in this same frame.
		Hero.update();
		for (int j = 0; j < objects.length; ++j) {
			standOn(objects[j]);
		}
		triggerOn = Hero.state == 7;
		triggerX = Hero.posX + (Hero.facing == 6 ? 12 : -12);
		triggerY = Hero.posY - 8;
		// Centres the view on the hero and clamps it inside the level; max comes last, so a level
		// narrower than the view gives 0. Example: posX 28 and viewWidth 240 give -92, which
		// becomes 0.
		Level.viewX = Math.max(0, Math.min(Hero.posX - (Level.viewWidth >> 1), Level.levelWidth - Level.viewWidth));
		Level.viewY = Math.max(0, Math.min(Hero.posY - (Level.viewHeight >> 1), Level.levelHeight - Level.viewHeight));
		for (int j = 0; j < enemies.length; ++j) {
			enemies[j].update();
			enemies[j].awake |= enemies[j].onScreen;
		}
		for (int j = 0; j < pickups.length; ++j) {
			pickups[j].update();
		}
		for (int j = 0; j < objects.length; ++j) {
			final Player o = objects[j];
			if (o.active) {
				lowestY = Level.levelHeight - objectSizes[(o.state << 1) + 1];
				if (triggerOn && o.state == 2 && triggerX >= o.posX && triggerX <= o.posX + objectSizes[4]
						&& triggerY >= o.posY && triggerY <= o.posY + objectSizes[5]) {
					o.phase = 1;
				}
				o.update();
			}
		}
		// Enemies, pickups and objects may move fineX and fineY, so the pixel position is taken
		// again here.
		Hero.posX = Hero.fineX >> 3;
		Hero.posY = Hero.fineY >> 3;
		if (Hero.hitKind != 0) {
			Level.sparkAt(Hero.hitX >> 3, Hero.hitY >> 3);
			Hero.hitKind = 0;
		}
		// 0 means no request. A column whose left edge is at or past levelWidth, such as the 1000
		// set by Level.complete, locks the keys; any other column moves the hero there.
		if (Level.targetColumn != 0) {
			if (Level.targetColumn << 3 >= Level.levelWidth) {
				GameCanvas.keyLocked = true;
				GameCanvas.clearKeys();
			} else {
				sendHero(Level.targetColumn, Level.targetRow);
			}
			Level.targetColumn = 0;
		}
		if (Level.sparkTime > 0) {
			--Level.sparkTime;
		}
	}

	// The hero lands on objects of states 0, 1, 3, 4 and 5: 1 sinks, 4 is pressed, 5 carries it
	private static final void standOn(final Player o) {
		// Only the hero's middle and feet are tested: the middle must be within the width, the
		// feet from the top to 8 below it, and the hero must not be rising.
		if (!o.active || o.state == 2 || o.state == 6 || Hero.velY < 0
				|| Hero.posX < o.posX || Hero.posX > o.posX + objectSizes[o.state << 1]
				|| Hero.posY < o.posY || Hero.posY > o.posY + 8) {
			return;
		}
		Hero.fineY = o.posY << 3;
		Hero.velY = 0;
		Hero.onGround = true;
		if (Hero.state == 2) {
			Hero.state = 0;
		}
		if (o.state == 1) {
			o.jumped = true;
			o.grounded = 1;
			// Sinks 1 pixel a frame, down to levelHeight minus its 8-pixel height, and lowers the
			// hero by 8 fine units to match.
			if (o.posY < Level.levelHeight - objectSizes[3]) {
				o.posY++;
				Hero.fineY += 8;
			}
		} else if (o.state == 4) {
			o.phase = 1;
		} else if (o.state == 5) {
			o.pushed = 1;
		}
		Hero.posY = Hero.fineY >> 3;
	}

	/**
	 * Hiding the canvas opens the menu, so play stays frozen until a 14 closes it.
	 */
	public final void hideNotify() {
		GameCanvas.menuOpen = true;
	}

	public void render(final Graphics g) {
		final int width = getWidth();
		g.setColor(0x6090D0);
		g.fillRect(0, 0, width, getHeight());
		if (objects == null) {
			return;
		}
		g.translate(-Level.viewX, -Level.viewY);
		// Every row is drawn, but only the columns in view; cx < columns skips the columns past
		// the map, which solid counts as solid.
		for (int cy = 0; cy < Level.rows; ++cy) {
			for (int cx = Level.viewX >> 3; cx <= (Level.viewX + width) >> 3; ++cx) {
				if (cx < Level.columns && Level.solid(cx, cy)) {
					g.drawImage(tileImages[0], cx << 3, cy << 3, 0);
				}
			}
		}
		for (int j = 0; j < objects.length; ++j) {
			final Player o = objects[j];
			if (o.active) {
				g.drawImage(objectImages[o.state][o.frame], o.posX, o.posY, 0);
			}
		}
		for (int j = 0; j < pickups.length; ++j) {
			final ShooterEnemy p = pickups[j];
			if (p.alive) {
				g.drawImage(pickupImages[p.phase][p.subState], p.posX, p.posY, 0);
			}
		}
		for (int j = 0; j < enemies.length; ++j) {
			final Enemy e = enemies[j];
			final int frame = e.getDrawFrame();
			if (e.active && e.onScreen && frame >= 0) {
				final boolean hued = e.canLeap || e.canGlide || e.canDuck;
				g.drawImage(enemyImages[hued ? frame + 16 : frame], e.getLeft(), e.getTop(), 0);
				if (e.state == 11 && e.subState >= 0) {
					g.drawImage(diveImages[e.getDiveFrame()], e.getLeft() + (e.direction == 3 ? 22 : -18),
							e.getTop(), 0);
				}
			}
		}
		// Testing bit 1 shows the hero for two frames, then hides it for two, while blinkTime runs
		// down.
		if ((Hero.blinkTime & 2) == 0) {
			g.drawImage(heroImages[Hero.state == 7 ? 1 : 0], Hero.posX - 6, Hero.posY - 16, 0);
		}
		if (Level.sparkTime > 0) {
			final int x = Level.sparkX + 4;
			final int y = Level.sparkY + 4;
			// The radius cycles through 2 to 5 as sparkTime falls.
			final int r = (Level.sparkTime & 3) + 2;
			g.setColor(0xFFFFFF);
			g.drawLine(x - r, y, x + r, y);
			g.drawLine(x, y - r, x, y + r);
		}
		g.translate(Level.viewX, Level.viewY);
		String held = "";
		for (int j = 0; j < Level.items.size; ++j) {
			held += " " + Level.items.buffer[j];
		}
		g.setColor(0xFFFFFF);
		g.drawString("Lives " + Hero.lives + "  Items" + held, 2, 2, Graphics.TOP | Graphics.LEFT);
		// PAUSED comes first; otherwise locked keys mean GAME OVER when no lives are left and
		// COMPLETE when some are.
		final String message = GameCanvas.menuOpen ? "PAUSED"
				: !GameCanvas.keyLocked ? null : Hero.lives <= 0 ? "GAME OVER" : "COMPLETE";
		if (message != null) {
			g.drawString(message, width >> 1, 80, Graphics.TOP | Graphics.HCENTER);
		}
	}
}
