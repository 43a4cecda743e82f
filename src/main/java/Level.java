import java.io.IOException;

// The map of 8-pixel tiles, its spawn list, the view and what pickups report
public final class Level {

	public static byte[] map;      // columns, rows, hero's start column and row, then the tiles (1 solid)
	public static byte[] enemies;  // column, row, flags
	public static byte[] pickups;  // phase, variant, column, row, momentum, timer, rising
	public static byte[] objects;  // state, column, row
	public static int columns;
	public static int rows;
	public static int levelWidth;  // in pixels
	public static int levelHeight;
	public static int viewX, viewY, viewWidth, viewHeight;
	public static int targetColumn; // tile column to send the hero to, past the end: complete
	public static int targetRow;    // tile row
	public static final int[] pickupFrameCounts = { 1, 4, 3, 3, 1 };
	public static final ByteStack items = new ByteStack();
	public static int sparkX, sparkY, sparkTime;

	public static final void load() throws IOException {
		GameCanvas.israw = GameCanvas.openResource("/l");
		map = GameCanvas.readBlock();
		enemies = GameCanvas.readBlock();
		pickups = GameCanvas.readBlock();
		objects = GameCanvas.readBlock();
		ShooterEnemy.bobTable = GameCanvas.readBlock();
		GameCanvas.israw.close();
		columns = map[0];
		rows = map[1];
		levelWidth = columns << 3;
		levelHeight = rows << 3;
	}

	// Outside the map is solid at the sides and below, empty above
	public static final boolean solid(final int cx, final int cy) {
		// Tiles start at index 4, after the four header bytes, row by row; a row above the map is
		// never solid, so the hero may rise past its top.
		return cy >= 0 && (cx < 0 || cx >= columns || cy >= rows || map[4 + cy * columns + cx] != 0);
	}

	// -1 when no solid tile meets the box; else how far y lies below the top of the solid column it meets, 0 if above
	public static final int groundAt(final int x, final int y, final int w, final int h) {
		int hit = -1;
		for (int cx = x >> 3; cx <= (x + w - 1) >> 3; ++cx) {
			for (int cy = y >> 3; cy <= (y + h - 1) >> 3; ++cy) {
				if (solid(cx, cy)) {
					// Climbs to the top of the solid column, so a wall from row 11 down, met at y
					// 176, gives 176 - 11 * 8 = 88.
					while (solid(cx, cy - 1)) {
						--cy;
					}
					hit = Math.max(hit, Math.max(0, y - (cy << 3)));
					// Only the first solid tile down each column counts.
					break;
				}
			}
		}
		return hit;
	}

	// Whether the box is in view
	public static final boolean inView(final int x, final int y, final int w, final int h) {
		return x < viewX + viewWidth && x + w > viewX && y < viewY + viewHeight && y + h > viewY;
	}

	public static final void collect(final byte kind) {
		// Each kind is held at most once.
		if (!items.contains(kind)) {
			items.push(kind);
		}
	}

	// A short sparkle at that tile
	public static final void sparkAt(final int tileX, final int tileY) {
		sparkX = tileX << 3;
		sparkY = tileY << 3;
		sparkTime = 8;
	}

	public static final void restoreLives() {
		Hero.lives = Hero.MAX_LIVES;
	}

	public static final void complete() {
		// play treats any column whose pixel x, column * 8, reaches levelWidth as completion; 1000
		// gives 8000, past any width a byte column count allows.
		targetColumn = 1000;
	}
}
