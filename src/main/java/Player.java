/**
 * Advances one object by one step per update call, with the behaviour chosen by state. Each branch
 * moves it through posX, posY, timer, frame and phase. Some branches read positions from Hero and
 * MainCanvas and change Hero's fields or call Hero.bounce. checkHit tests a point against a box
 * sized from MainCanvas.objectSizes, and applyGravity drops the object until Level.groundAt finds
 * ground.
 */
public final class Player {

	public int posX;
	public int posY;
	
	public int state;
	public int frame;
	public int timer;
	public int fallSpeed;
	public int walkSpeed;
	public int phase;
	public int pushed;
	public int grounded;
	
	public boolean jumped;
	public boolean active;
	
	public final void update() {
		switch (state) {
		case 3:
			// A trigger within 32 pixels of (posX + 8, posY + 8) starts phase 1. Phases 2 to 29
			// jiggle posY by one pixel each call, after which the object falls until grounded.
			if (MainCanvas.triggerOn && (Math.abs(MainCanvas.triggerX - (posX + 8)) < 32) && (Math.abs(MainCanvas.triggerY - (posY + 8)) < 32)) {
				phase = 1;
			}
			if (phase > 0) {
				if (phase < 30) {
					phase++;
					if ((phase & 1) == 0) {
						posY++;
						return;
					}
					posY--;
					return;	
				}
				if (grounded == 0) {
					applyGravity();
					return;
				}
			}
			break;
		case 4:
			if (phase == 1) {
				timer++;
				if (timer > 4) {
					timer = 0;
					frame++;
					if (frame == 3) {
						frame = 0;
						phase = 0;
					}
					switch (frame) {
					case 0:
						posY += 4;
						break;
					case 1:
						posY += 2;
						Hero.fineY += 16;
						break;
					case 2:
						posY -= 6;
						Hero.launched = true;
						Hero.fineY -= 48;
						break;
					}
				}
				// phase is cleared after every step, so frames advance only on calls where phase
				// was set to 1 again; otherwise the branch below undoes frame 1's +2 or frame 2's
				// net -4.
				phase = 0;
				return;
			}
			switch (frame) {
			case 1:
				posY -= 2;
				break;
			case 2:
				posY += 4;
				break;
			}
			frame = 0;
			return;
		case 6:
			timer++;
			// phase advances every third call and wraps after 3, so frame shows 0, 1, 2, 1.
			if (timer > 2) {
				timer = 0;
				phase++;
				if (phase == 4) {
					phase = 0;
				}
				frame = phase;
				if (frame == 3) {
					frame = 1;
				}
			}
			if (checkHit(6, 0, Hero.posX, Hero.posY - 8) != -1) {
				Hero.bounce(-4);
				return;
			}
			return;
		case 2:
			if (phase == 1) {
				timer++;
				if (frame < 2 && timer < 20) {
					if (frame == 0) {
						frame = 1;
						return;
					}
					frame = 0;
					return;	
				}
				if (timer == 20) {
					timer = 0;
					frame = 2;
					return;
				}
				if (frame == 2 && timer > 3) {
					frame = 3;
					timer = 0;
					return;
				}
				if (frame <= 2) {
					return;
				}
				timer = 0;
				if (frame == 3) {
					frame = 4;
					posY -= 2;
					return;
				}
				frame = 3;
				return;
			}
			return;
		case 0:
			if (posY > MainCanvas.lowestY) {
				posY = MainCanvas.lowestY;
			}
			int hit;
			if ((hit = checkHit(0, 1, Hero.posX, Hero.posY)) > 0) {
				// Each unit of probe depth moves Hero.fineY by 8: a hit of 2 gives -16.
				Hero.fineY -= hit << 3;
				return;
			}
			return;
		case 1:
			// Rises toward pushed, speeding up to 5 pixels a call, and snaps to it once past;
			// jumped keeps grounded for one call only.
			if (posY > pushed && !jumped) {
				fallSpeed--;
				if (fallSpeed < -5) {
					fallSpeed = -5;
				}
				if (fallSpeed < 0) {
					posY += fallSpeed;
				}
			} else if (posY < pushed) {
				posY = pushed;
			} else {
				fallSpeed = 0;
			}
			if (!jumped) {
				grounded = 0;
			}
			jumped = false;
			return;
		case 5:
			timer = 0;
			if (phase == 0) {
				walkSpeed = -2;
				frame++;
				if (frame == 3) {
					frame = 0;
				}
				if (Level.groundAt(posX - 1, posY + 8, 2, 1) != -1) {
					walkSpeed = 0;
					phase = 1;
				}
			} else {
				walkSpeed = 2;
				frame--;
				if (frame == -1) {
					frame = 2;
				}
				// Reverses when ground appears 1 pixel past its leading edge; pushed is cleared
				// each call, so it must be set again every step.
				if (Level.groundAt(posX + MainCanvas.objectSizes[10] + 1, posY + 8, 2, 1) != -1) {
					walkSpeed = 0;
					phase = 0;
				}
			}
			posX += walkSpeed;
			if (pushed == 1) {
				Hero.fineX += walkSpeed << 3;
			} else if (Hero.jumpTime > 0 || Hero.velY < 0) {
				if (checkHit(5, 3, Hero.posX, Hero.posY - 8 - 4) != -1) {
					Hero.bounce(-8);
				}
			}
			pushed = 0;
			return;
		}
	}
	
	private final void applyGravity() {
		fallSpeed++;
		if (fallSpeed > 5) {
			fallSpeed = 5;
		}
		posY += fallSpeed;
		int hit;
		if ((hit = Level.groundAt(posX + 8, posY + 16 + 1, 1, 1)) != -1) {
			grounded = 1;
			fallSpeed = 0;
			posY -= hit - 1;
		}
	}
	
	private final int checkHit(final int index, final int offset, final int hitX, final int hitY) {
		final int maxX = posX + MainCanvas.objectSizes[index << 1];
		final int probeTop = hitY - 1;
		final int limitY = posY + MainCanvas.objectSizes[(index << 1) + 1];
		if (hitX < posX
				|| hitX > maxX
				|| hitY < posY + offset
				|| probeTop > limitY) {
			return -1;
		}
		// Returns the probe's depth below the box top: posY 100 and hitY 104 give 3.
		return probeTop - posY;
	}
}
