/**
 * Each tick, update runs one of five touch-driven behaviours picked by phase. Every branch tests a
 * touch the same way: the Hero must be within 8 horizontally and 12 vertically of a point offset
 * from posX/posY (16 in phase 0, 8 elsewhere). timer, subState, momentum, rising and alive are
 * reused with a different meaning in each phase. On touch the code calls into Level and Hero to
 * collect, complete, spark, bounce or set a target.
 */
public final class ShooterEnemy {

    public int  posX;        // world X
    public int  posY;        // world Y
    public int  phase;      // behaviour type (0–4)
    public int  subState;   // sub-state
    public int  timer;      // sub-counter used within same state
    public int  momentum;   // vertical speed or hop step
    public int  variant;    // value passed to Level.collect
    /**
     * Starts true. In phase 2, false stops all further updates. In phase 3, false marks a hidden
     * wait of 64 ticks before it reappears.
     */
    public boolean alive  = true;

    public boolean rising; // counting direction in phase 1, table movement in phase 2
    public boolean flagged;

    // Vertical offsets applied in phase 2
    public static byte[] bobTable;

    // =========================================================================
    // Constructor
    // =========================================================================

    public ShooterEnemy(int variant) {
        this.variant = variant;
    }

    // =========================================================================
    // Main update
    // =========================================================================

    public final void update() {
        switch (phase) {

            // ------------------------------------------------------------------
            case 0:
                // Completes the level when Hero touches it
                if (Math.abs(Hero.posX - (posX + 16)) < 8
                        && Math.abs(Hero.posY - (posY + 16)) < 12) {
                    // Runs on every tick the Hero stays in range, because this branch records
                    // nothing to show it already fired.
                    Level.complete();
                }
                break;

            // ------------------------------------------------------------------
            case 1:
                // Animates until touched, then moves off
                timer++;
                // subState steps once every fourth tick: timer counts 1, 2, 3, 4, and on reaching
                // 4 it resets and steps.
                if (timer > 3) {
                    timer = 0;
                    // A subState of 3 freezes the ping-pong.
                    if (subState != 3) {
                        // ping-pong subState between 0 and 2
                        if (rising) {
                            subState--;
                            if (subState == 0) {
                                rising = false;
                                // Setting timer to -2 holds the end frame longer. It counts -1
                                // through 4, which takes six ticks instead of four before the next
                                // step.
                                timer  = -2;
                            }
                        } else {
                            subState++;
                            if (subState == 2) {
                                rising = true;
                                timer  = -2;
                            }
                        }
                    }
                }

                // While subState holds this value, the touch branch below is skipped.
                if (subState == Level.pickupFrameCounts[1] - 1) {
                    // touched: move with momentum until off the top
                    if (posY > -16) {
                        // momentum starts at 4 and drops by one per tick down to -4. posY moves
                        // down by 4, 3, 2, 1 and 0, then rises, and stops once it is at or above
                        // -16.
                        posY += momentum;
                    }
                    if (momentum > -4) {
                        momentum--;
                    }
                } else if (Math.abs(Hero.posX - (posX + 8)) < 8
                        && Math.abs(Hero.posY - (posY + 8)) < 12) {
                    // touched by Hero
                    Level.collect((byte) variant);
                    Level.restoreLives();
                    subState  = Level.pickupFrameCounts[1] - 1;
                    momentum = 4;
                }
                break;

            // ------------------------------------------------------------------
            case 2:
                // Bobbing pickup, removed when touched
                if (!alive) {
                    break;
                }
                timer++;
                if (rising) {
                    // follow the offset table
                    if (timer == bobTable.length) {
                        timer = 0;
                    }
                    // subState alternates between 0 and 2 with the parity of timer.
                    if (timer % 2 == 0) {
                        subState = 0;
                    } else {
                        subState = 2;
                    }
                    posY += bobTable[timer];
                } else if (timer > 3) {
                    // hop sequence
                    if (momentum > -1) {
                        // A hop runs momentum 1 to 5, one step every four ticks. Steps 1 and 2 set
                        // subState to the step; posY moves -3, +2 and +1 on steps 3 to 5, so the
                        // net shift is zero. Step 6 goes back to idle (-1). While idle, timer is
                        // not reset, so a new hop gets a 2-in-10 chance on every tick.
                        timer = 0;
                        momentum++;
                        if (momentum > 5) {
                            momentum = -1;
                            subState    = 0;
                        } else {
                            subState = momentum < 3 ? momentum : 0;
                            switch (momentum) {
                                case 3:
                                    posY -= 3;
                                    break;
                                case 4:
                                    posY += 2;
                                    break;
                                case 5:
                                    subState = 1;
                                    posY++;
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (GameCanvas.randomInt(10) < 2) {
                        // occasionally start a new hop
                        momentum = 0;
                    }
                }

                // touched by Hero
                if (Math.abs(Hero.posX - (posX + 8)) < 8
                        && Math.abs(Hero.posY - (posY + 8)) < 12) {
                    // Clearing alive makes later ticks break out early, so collect and complete
                    // run only once.
                    alive = false;
                    Level.sparkAt((byte) (posX >> 3), (byte) (posY >> 3));
                    Level.collect((byte) variant);
                    Level.complete();
                }
                break;

            // ------------------------------------------------------------------
            case 3:
                // Cycles through three sub-states; touchable only in subState 2
                timer--;
                // After a touch, the object is hidden for 65 ticks (timer counts 64 down to -1).
                // It then spends 65 ticks in subState 0 and 7 in subState 1. From then on it stays
                // in subState 2, since that branch keeps setting 2 again.
                if (timer < 0) {
                    if (!alive) {
                        alive = true;
                        timer  = 64;
                    } else if (subState == 0) {
                        subState  = 1;
                        timer  = 6;
                    } else {
                        subState  = 2;
                        timer  = 127;
                    }
                }
                if (subState == 2) {
                    // touched by Hero
                    if (Math.abs(Hero.posX - (posX + 8)) < 8
                            && Math.abs(Hero.posY - (posY + 8)) < 12) {
                        Level.sparkAt((byte) (posX >> 3), (byte) (posY >> 3));
                        alive     = false;
                        timer     = 64;
                        subState  = 0;
                        Hero.jump(16);
                    }
                }
                break;

            // ------------------------------------------------------------------
            case 4:
                // Passes momentum and timer to Level when touched
                if (Math.abs(Hero.posX - (posX + 8)) < 8
                        && Math.abs(Hero.posY - (posY + 8)) < 12) {
                    // These are copied on every tick of overlap. Phase 4 never changes momentum or
                    // timer, so Level gets whatever values the object was given.
                    Level.targetColumn = momentum;
                    Level.targetRow    = timer;
                }
                break;

            default:
                // no-op for unknown phases
                break;
        }
    }
}
