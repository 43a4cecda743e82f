/**
 * Walking enemy run by a state machine: -1 idle, 1 run, 2 leap, 3 jump, 4 falling, 5 knocked back,
 * 6 stunned, 7 hidden, 8 waking, 10 glide, 11 dive.
 */
public final class Enemy {

    public int     posX;      // world X position (fixed point, 1/8 pixel)
    public int     posY;      // world Y position (fixed point, 1/8 pixel)
    public boolean active;    // false = inactive / dead / not yet spawned
    public int     state;     // FSM state
    public int     direction; // facing: 2=left, 3=right
    public boolean awake;     // AI and physics run only while true

    public int  frame;       // animation frame index
    public int  subState;    // dive attack sub-state (-1 = none)
    public int  stateTimer;  // counts ticks in current state
    public int  cooldown;    // ticks until next enemy AI decision
    public int  stunTimer;   // ticks spent stunned
    public int  hopCount;    // wake-up animation step counter

    public int  velX, velY;  // velocity (integrated every update)
    public int  minX, maxX;  // horizontal boundaries
    public int  minY;        // minimum Y

    public int  distX, distY; // signed distance to Hero (Hero.posX, Hero.posY)

    public boolean onScreen;  // result of Level.inView for the enemy's box
    public int  targetX, targetY; // used by dive-attack AI

    public boolean canLeap;
    public boolean canGlide;
    public boolean canDuck;
    public boolean startsHidden; // Enemy begins in hidden ambush state
    public boolean isCrouching;  // raised hitbox; cannot be stomped

    public static byte[] spriteData;
    public static byte[] spriteMask;

    // =========================================================================
    // Init
    // =========================================================================

    public Enemy(Hero hero) {
    }

    // =========================================================================
    // Frame helpers
    // =========================================================================

    // Frame index offset by 6 when not facing right outside states 5, 6
    // and 10; -1 while hidden.
    public final int getDrawFrame() {
        // Hidden draws nothing, and waking draws nothing until its first step changes frame from
        // 0. Knock-back, stun and glide share frames for both facings; otherwise left-facing
        // frames sit 6 after right-facing ones.
        if (state == 7 || (state == 8 && frame == 0)) {
            return -1;
        }
        if (direction != 3 && state != 10 && state != 5 && state != 6) {
            return frame + 6;
        }
        return frame;
    }

    // subState, offset by 3 unless facing right
    public final int getDiveFrame() {
        if (direction == 3) {
            return subState;
        }
        return subState + 3;
    }

    // =========================================================================
    // Initialisation helpers
    // =========================================================================

    public final void setPosition(int x, int y) {
        // Positions are in eighths of a pixel, so x = 100 is stored as 800. minX 64 and minY 192
        // are 8 and 24 pixels. With levelWidth 320, maxX is 312 << 3 = 2496.
        posX        = x << 3;
        posY        = y << 3;
        frame       = 0;
        // The enemy starts falling, so the first landing makes it idle. awake false keeps AI and
        // physics off until set elsewhere.
        state        = 4;
        direction    = 2;
        stateTimer   = 0;
        subState     = -1;
        minY         = 192;
        minX         = 64;
        maxX         = (Level.levelWidth - 8) << 3;
        active       = true;
        awake        = false;
        if (startsHidden) {
            state   = 7;
            hopCount  = 0;
        }
    }

    // =========================================================================
    // Position helpers
    // =========================================================================

    public final int getLeft() {
        // The box is 22 by 20 pixels, centred on posX with posY at its bottom. posX 800 gives left
        // 89.
        return (posX >> 3) - 11;
    }

    public final int getTop() {
        return (posY >> 3) - 20;
    }

    // =========================================================================
    // State transitions
    // =========================================================================

    private void startJump() {
        state  = 3;
        velY = -30;
    }

    private void startRun(int dir) {
        state  = 1;
        direction = dir;
        velY = -16;
        if (dir == 2) {
            velX = -60;
        } else {
            velX = 60;
        }
    }

    // =========================================================================
    // AI decision
    // =========================================================================

    private void chooseAction() {
        // distY negative = Hero is above
        if (Math.abs(distY) > Math.abs(distX) && distY < 0) {
            if (distY <= -30 && canGlide) {
                state = 10; // glide upward
            } else {
                startJump();
            }
            return;
        }

        int dir;
        if (distX > 0) {
            dir = 3; // face right
        } else {
            dir = 2; // face left
        }

        int absX = Math.abs(distX);

        // Leap wins over run and dive for gaps over 40. Within 8, nothing starts.
        if (absX > 40 && canLeap) {
            startLeap(dir);
            return;
        }

        if (absX > 8) {
            // run toward Hero
            if (canDuck && GameCanvas.randomInt(10) < 5) {
                // dive attack
                startDive(dir);
            } else {
                startRun(dir);
            }
        }
    }

    // =========================================================================
    // State entry helpers
    // =========================================================================

    private void startLeap(int dir) {
        state     = 2;
        direction = dir;
        velY      = -32;
        if (dir == 2) {
            velX = -120;
        } else {
            velX = 120;
        }
    }

    private void startDive(int dir) {
        direction  = dir;
        state      = 11;
        subState   = -1;
        stateTimer = 0;
        if (direction == 2) {
            // Facing left, the target is 16 left of the box. Facing right, it is 19 right of the
            // left edge, 3 inside the right edge.
            targetX = getLeft() - 16;
        } else {
            targetX = getLeft() + 19;
        }
        targetY = getTop() + 7;
    }

    // =========================================================================
    // Ground resolution
    // =========================================================================

    // Called with parameter 0 while rising and 1 while falling.
    // Uses Level.groundAt to hit-test a narrow window around Enemy.
    private void resolveGround(int phase) {
        int hit;
        if (phase == 1) {
            // ---- vertical collision while falling ----
            hit = Level.groundAt(posX >> 3, posY >> 3, 1, 5);
            if (hit == -1) {
                // in air — assume falling
                if (velY > 0
                        && state != 5
                        && state != 6
                        && state != 7
                        && state != 8) {
                    state = 4;
                }
            } else {
                // landed
                if (state != 7 && state != 8) {
                    if (state == 5) {
                        state = 6; // stun on landing after knock-back
                    } else if (state != 6) {
                        state = -1; // default
                    }
                }
                // hit is the overlap returned by groundAt, and subtracting it lifts the enemy out
                // of the floor. Hidden (7) and waking (8) keep their state on landing, knock-back
                // (5) becomes stun (6), and anything else becomes idle (-1).
                posY -= hit;
                velY = 0;
            }
        } else {
            // ---- ceiling collision while rising ----
            hit = Level.groundAt(posX >> 3,
                    (posY >> 3) - 20, 1, 5);
            if (hit != -1) {
                velY = 0;
                if (state != 5 && state != 6) {
                    state = 4;
                }
            }
        }

        // ---- push back out of a step taller than 8 ----
        if (hit > 8) {
            if (velX < 0) {
                // slide right
                posX += 11;
                if (state == 1 || state == 2 || state == 3) {
                    state = -1;
                }
            } else if (velX > 0) {
                // slide left
                posX -= 11;
                if (state == 1 || state == 2 || state == 3) {
                    state = -1;
                }
            } else if (direction == 2) {
                posX += 11;
                if (state == 1 || state == 2 || state == 3) {
                    state = -1;
                }
            } else {
                posX -= 11;
                if (state == 1 || state == 2 || state == 3) {
                    state = -1;
                }
            }
            velX = 0;
        }
    }

    // =========================================================================
    // Hit checking against the player
    // =========================================================================

    // Tests whether Hero is close enough to touch
    // and applies the appropriate consequences
    private void checkHit() {
        // Enemy bounding box in pixels
        int left  = getLeft();
        int top   = getTop();
        int right = left + 22;
        int bot  = top  + 20;

        // crouching raises the top of the hitbox
        if (isCrouching) {
            top -= 12;
        }
        int atkLeft  = left;
        int atkRight = right;
        // dive attack extends the box on the facing side
        if (state == 11 && subState > 0) {
            if (direction == 2) {
                atkLeft = left - 18;
            } else {
                atkRight = right + 18;
            }
        }

        int heroCenX = Hero.fineX >> 3;
        int heroCenY = (Hero.fineY >> 3) - 8;

        // Hero attack from the side knocks the enemy back
        if (Hero.state == 7
                && state != 6
                && heroCenY >= top
                && heroCenY - 8  <= bot
                && Math.abs(heroCenX - (left + 11)) < 26) {
            // Facing 6 counts only with the Hero left of the box, and facing 13 only with it right
            // of the box. Any facing counts exactly at the left edge. The early return keeps the
            // same tick from also hurting the Hero.
            if ((heroCenX < left && Hero.facing == 6)
                    || (heroCenX > left && Hero.facing == 13)
                    || heroCenX == left) {
                subState         = -1;
                state            = 5;   // knocked back
                frame            = 14;
                // The push goes away from the Hero, and velY -32 adds an upward pop.
                if (Hero.posX < left) {
                    velX += 100;
                } else {
                    velX -= 100;
                }
                velY            -= 32;
                // report the hit to Hero
                Hero.hitY    = top;
                Hero.hitX    = left + 8;
                Hero.hitKind = 3;
                return;
            }
        }

        if (heroCenY >= top && heroCenY <= bot) {
            // Hero overlaps Enemy's hitbox
            if (heroCenX >= atkLeft && heroCenX <= atkRight) {

                // Hero landing on top of Enemy — standard stomp
                if (Hero.state == 2 && heroCenY < top + 8) {
                    Hero.velY = -20;
                    Hero.fineY -= (heroCenY - top) << 3;
                    if (isCrouching) {
                        Hero.hurt(0);
                        return;
                    }
                    // While diving (subState 1 or 2), the 18 pixels added on the facing side hurt
                    // a stomping Hero instead of being killed.
                    if (subState > 0
                            && ((direction == 2 && heroCenX < atkLeft + 18)
                                || (direction == 3 && heroCenX > atkRight - 18))) {
                        Hero.hurt(0);
                        return;
                    }
                    subState                    = -1;
                    // With active false, update returns at once from now on. hitKind 6 reports the
                    // kill at the box's top-left.
                    active                      = false;
                    Hero.hitKind                 = 6;
                    Hero.hitX                    = left;
                    Hero.hitY                    = top;
                    return;
                }

                // any other touch hurts Hero unless the enemy is stunned
                if (state != 6 && Hero.state != 7) {
                    Hero.hurt(0);
                    return;
                }
            } else if (state == 7 && Math.abs(heroCenX - (atkLeft + 8)) < 32) {
                // Hero approaches a hidden Enemy — wake it up
                state  = 8;
                hopCount = 0;
            }
        }
    }

    // =========================================================================
    // Main update
    // =========================================================================

    public final void update() {
        if (!active) {
            return;
        }

        // box test via Level.inView
        onScreen = Level.inView(getLeft(), getTop(),
                                  22,
                                  20);

        if (!awake) {
            return;
        }

        // AI and checkHit are skipped during knock-back (state 5), so nothing overwrites the
        // knock-back velocity. The state ends only when resolveGround lands the enemy into stun
        // (6).
        if (state != 5) {
            // normal AI processing
            distX = Hero.posX - getLeft();
            distY = Hero.posY - getTop();

            checkHit();

            if (state == -1) {
                cooldown--;
                if (cooldown < 0) {
                    // The wait is 80 plus twice randomInt(10), so a roll of 3 gives 86 ticks.
                    // chooseAction may leave the enemy idle, which just starts another wait.
                    cooldown = 80 + (GameCanvas.randomInt(10) << 1);
                    chooseAction();
                }
            }

            if (state == 10) {
                velY = -3;
                if (distY > 30) {
                    state = 4;
                }
            }
        }

        // apply velocity
        posX += velX;
        posY += velY;
        // Halving each tick is the only horizontal drag. A leap of 120 becomes 60, 30, 15, 7, 3
        // over the following ticks, and knock-back adds its 100 to whatever is left.
        velX >>= 1;

        // clamp horizontal to level bounds
        if (posX < minX) {
            posX = minX;
            velX = 0;
        } else if (posX > maxX) {
            posX = maxX;
            velX = 0;
        }

        // clamp vertical
        if (posY < minY) {
            posY = minY;
            velY = 0;
            if (state == 10) {
                state = 4;
            }
        }

        // gravity & ground resolution
        if (state < 9) {
            velY += 4;
            // The cap limits a fall to 64 units, 8 pixels, per tick.
            if (velY > 64) {
                velY = 64;
            }
            if (velY < 0) {
                resolveGround(0);
            } else {
                resolveGround(1);
            }
        }

        animate();
    }

    // =========================================================================
    // Animation frame selection
    // =========================================================================

    private void animate() {
        switch (state) {

            case -1:
                // Normal idle — blink every 40 ticks
                stateTimer++;
                // stateTimer counts 1 to 40, then wraps to 0, a 41-tick cycle. Ticks 0 to 3 show
                // frame 0.
                if (stateTimer > 40) {
                    stateTimer = 0;
                }
                if (stateTimer < 4) {
                    frame = 0;
                } else {
                    frame = 1;
                }
                break;

            case 1:
            case 4:
                // Airborne / locomotion
                frame = 2;
                break;

            case 2:
            case 3:
                frame = 3;
                break;

            case 6:
                // Stunned after landing from a knock-back
                stunTimer++;
                frame = 15;
                // The stun lasts 121 ticks.
                if (stunTimer > 120) {
                    frame      = 1;
                    stunTimer  = 0;
                    state      = -1;
                    stateTimer = 0;
                }
                break;

            case 8:
                // Waking from the hidden state
                stateTimer++;
                // One step every 3 ticks. Steps 0 and 1 show frame 3, later ones frame 1, and the
                // seventh step ends the wake after about 21 ticks.
                if (stateTimer > 2) {
                    stateTimer = 0;
                    if (hopCount < 2) {
                        frame = 3;
                    } else {
                        frame = 1;
                    }
                    hopCount++;
                    if (hopCount == 7) {
                        state    = -1;
                        hopCount = 0;
                    }
                }
                break;

            case 10:
                // Gliding — two-frame wave
                stateTimer++;
                if (stateTimer > 30) {
                    stateTimer = 0;
                }
                if (stateTimer < 5) {
                    frame = 13;
                } else {
                    frame = 12;
                }
                break;

            case 11:
                // Diving attack
                stateTimer++;
                // Ticks 1 to 5 wind up, tick 6 sets subState 0, and from tick 7 subState
                // alternates 2 and 1, which widens the hitbox. After tick 40 the dive ends.
                if (stateTimer < 6) {
                    // about to dive
                    frame = 4;
                } else if (stateTimer < 7) {
                    subState = 0;
                    frame    = 5;
                } else {
                    // subState alternates between 1 and 2
                    if (stateTimer % 2 == 0) {
                        subState = 1;
                    } else {
                        subState = 2;
                    }
                    if (stateTimer > 40) {
                        state      = -1;
                        stateTimer = 0;
                        subState   = 0;
                    }
                }
                break;

            default:
                break;
        }
    }
}
