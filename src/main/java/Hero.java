// The hero: walks, jumps, attacks, is hurt; walls and floors from Level.groundAt
public final class Hero {

	public static final int MAX_LIVES = 3;

	public static int fineX;        // middle, 1/8 pixel
	public static int fineY;        // feet, 1/8 pixel
	public static int posX;         // the same in pixels
	public static int posY;
	public static int velY;         // 1/8 pixel per tick, down positive
	public static int state;        // 0 standing, 1 walking, 2 falling, 3 rising, 7 attacking
	public static int facing;       // 6 right, 13 left
	public static int jumpTime;     // ticks in which a held jump key keeps rising
	public static boolean launched; // set by the spring object
	public static boolean onGround;
	public static int attackTime;
	public static int blinkTime;    // ticks left blinking after a hurt
	public static int lives;
	public static int hitX, hitY, hitKind; // a hit the hero dealt, reported by Enemy

	public static final void jump(final int n) {
		jumpTime = n;
		velY = -28;
	}

	public static final void bounce(final int v) {
		velY = v << 3;
		jumpTime = 0;
	}

	// No lives left is GAME OVER: keys locked until the level starts again
	public static final void hurt(final int knock) {
		if (blinkTime > 0) {
			return;
		}
		blinkTime = 40;
		fineX += (facing == 6 ? -knock : knock) << 3;
		if (--lives <= 0) {
			GameCanvas.keyLocked = true;
			GameCanvas.clearKeys();
		}
	}

	public static final void update() {
		if (blinkTime > 0) {
			--blinkTime;
		}
		if (launched) {
			launched = false;
			bounce(-8);
		}
		int dx = 0;
		if (GameCanvas.isKeyDown(12) || GameCanvas.isKeyDown(4)) {
			dx = -16;
			facing = 13;
		} else if (GameCanvas.isKeyDown(13) || GameCanvas.isKeyDown(6)) {
			dx = 16;
			facing = 6;
		}
		if (dx != 0 && Level.groundAt(((fineX + dx) >> 3) - 5, posY - 16, 10, 16) == -1) {
			fineX += dx;
		}
		final boolean jumpKey = GameCanvas.isKeyDown(10) || GameCanvas.isKeyDown(2);
		if (onGround && jumpKey) {
			jump(8);
		}
		if (jumpTime > 0 && jumpKey) {
			--jumpTime;
			velY = -28;
		} else {
			jumpTime = 0;
			velY = Math.min(velY + 4, 64);
		}
		if (attackTime > 0) {
			--attackTime;
		} else if (GameCanvas.isKeyDown(18) || GameCanvas.isKeyDown(5)) {
			attackTime = 8;
		}
		fineY += velY;
		posX = fineX >> 3;
		posY = fineY >> 3;
		onGround = false;
		int hit;
		if (velY < 0) {
			// head against a ceiling
			if (Level.groundAt(posX - 5, posY - 16, 10, 1) != -1) {
				fineY -= velY;
				velY = 0;
				jumpTime = 0;
			}
		} else if ((hit = Level.groundAt(posX - 5, posY, 10, 1)) != -1) {
			fineY = (posY - hit) << 3;
			velY = 0;
			onGround = true;
		}
		posY = fineY >> 3;
		state = attackTime > 0 ? 7 : !onGround ? (velY < 0 ? 3 : 2) : dx != 0 ? 1 : 0;
	}
}
