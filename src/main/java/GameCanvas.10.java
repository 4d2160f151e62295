/*
 * Runs one tick of a physics step for object 0 and the ten units held in slots 1 to 10.
 * updateUnits clears the per-tick flags and walks the slots from 10 down to 1. For each unit that
 * is not removed, it calls resolveCollisions, moves the unit by its velocity and advances its
 * state machine. After the loop it moves object 0 and settles that object's state.
 * resolveCollisions uses applyHits to place each body's far end and areNear to test the two
 * segments, then trades velocity along the contact direction. The shared arrays flags and
 * bonusValues2 are indexed 0 to 10, so they need at least 11 entries.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	public static int status;
	public static int timer;
	public static int score;
	public static int frame;
	public static int menuIndex = 0;
	public static int menuOffset = 0;
	public static int attempts = 2;
	public static int level;
	public static int stage = 1;
	public static int round = 1;
	public static int shotCount;
	public static int goalCount;
	public static int selection = 0;
	public static final int[] scoreSteps = {2, 50, 100, 200, 400};
	public static boolean paused;
	public static int optionCount = 7;
	public static int cameraX;
	public static boolean soundEnabled = false;
	public static boolean vibrationEnabled = false;
	public static int cameraY = 0;
	public static byte[] saveData;
	public static boolean keyLeft;
	public static boolean keyRight;
	public static boolean keyFire;
	public static int[] highScores;
	public static boolean keyUp;
	public static byte[] recordBuffer = new byte[4];
	public static boolean keyDown;
	public static boolean needsRepaint;
	public static boolean running;
	public static boolean loaded;
	public static int[] offsets;
	public static int[] positions;
	public static int[] accelerations;
	public static int[] velocities;
	/**
	 * One mark per slot 0 to 10 for "already collided this tick". updateUnits clears it at the
	 * start of every tick, and resolveCollisions skips any slot that is marked.
	 */
	public static boolean[] flags;
	/**
	 * Per-unit tick counter, cleared on impact or landing. It grows the deceleration in states 2
	 * and 3, and in state 5 it counts settle ticks until the unit stops.
	 */
	public static int[] bonusValues2;
	public static boolean gameOver = false;
	public static int hitPoints;
	public static boolean replayMode;
	public static boolean shotTaken;
	public static Sprite2 currentKeys;
	public static boolean menuVisible = false;
	public static boolean musicPlaying;
	public static boolean goalScored = false;
	/**
	 * Widens the allowed range of positions[0]: the soft limit is toFixed(bonusTimer + 10), and
	 * the side test past the far line uses toFixed(bonusTimer + 13).
	 */
	public static int bonusTimer;
	/**
	 * cursorX2 and cursorY are read straight after projectPoint and copied into a sprite's
	 * clipped[0] and clipped[1].
	 */
	public static int cursorX2;
	public static int cursorY;
	/**
	 * updateUnits latches this to 1 on the first contact, and nothing in these methods sets it
	 * back.
	 */
	public static int contactFlag;

	/**
	 * Places the far end of a unit from its pose and current frame.
	 */
	private static void applyHits(int deckIndex) {
		// Slot 0 never gets a far end here, so object 0 keeps whatever target values it already
		// has.
		if (deckIndex == 0) {
			return;
		}
		// Both values are indices into lookupTableA and lookupTableB. When getDepth returns
		// anything outside 0 to 5, both stay 0.
		int hitStrength = 0;
		int hitDirection = 0;
		switch (getDepth(deckIndex)) {
			case 0:
			case 4:
			case 5:
				hitStrength = 64;
				break;
			case 1:
				if (getCount(deckIndex) >= 3 && getCount(deckIndex) <= 5) {
					hitStrength = 96;
				} else {
					hitStrength = 32;
				}
				// Depth 1 gives eight even steps: hitDirection is getCount times 32, so count 5
				// gives 160.
				switch (getCount(deckIndex)) {
					case 0:
						hitDirection = 0;
						break;
					case 1:
						hitDirection = 32;
						break;
					case 2:
						hitDirection = 64;
						break;
					case 3:
						hitDirection = 96;
						break;
					case 4:
						hitDirection = 128;
						break;
					case 5:
						hitDirection = 160;
						break;
					case 6:
						hitDirection = 192;
						break;
					case 7:
						hitDirection = 224;
						break;
					default:
						break;
				}
				break;
			case 2:
				if (getCount(deckIndex) >= 4 && getCount(deckIndex) <= 11) {
					hitStrength = 128;
				} else {
					hitStrength = 0;
				}
				// Depth 2 steps by 16 but skips 64, so count 3 gives 48 and count 4 gives 80. The
				// last two counts, 12 and 13, use 213 and 234.
				switch (getCount(deckIndex)) {
					case 0:
						hitDirection = 0;
						break;
					case 1:
						hitDirection = 16;
						break;
					case 2:
						hitDirection = 32;
						break;
					case 3:
						hitDirection = 48;
						break;
					case 4:
						hitDirection = 80;
						break;
					case 5:
						hitDirection = 96;
						break;
					case 6:
						hitDirection = 112;
						break;
					case 7:
						hitDirection = 128;
						break;
					case 8:
						hitDirection = 144;
						break;
					case 9:
						hitDirection = 160;
						break;
					case 10:
						hitDirection = 176;
						break;
					case 11:
						hitDirection = 192;
						break;
					case 12:
						hitDirection = 213;
						break;
					case 13:
						hitDirection = 234;
						break;
					default:
						break;
				}
				break;
			case 3:
				switch (getCount(deckIndex)) {
					case 0:
						hitStrength = 107;
						hitDirection = 128;
						break;
					case 1:
						hitDirection = 128;
						hitStrength = 85;
						break;
					case 2:
						hitDirection = 0;
						hitStrength = 43;
						break;
					case 3:
						hitDirection = 0;
						hitStrength = 21;
						break;
					default:
						hitStrength = 64;
						break;
				}
				break;
			default:
				break;
		}
		// Multiplication binds tighter than the shift, so this is (toFixed(30) *
		// lookupTableB(hitStrength)) >> 6. The two lines below take two table factors and
		// therefore shift by 12.
		setTargetZ(deckIndex, getZ(deckIndex) + (toFixed(30) * lookupTableB(hitStrength) >> 6));
		setTargetY(deckIndex, getY(deckIndex) + (toFixed(30) * Math.abs(lookupTableA(hitStrength)) * lookupTableB(hitDirection) >> 12));
		setTargetX(deckIndex, getX(deckIndex) + (toFixed(30) * Math.abs(lookupTableA(hitStrength)) * lookupTableA(hitDirection) >> 12));
		// The far end's Z is held at 0 or above, which keeps the sampled points in areNear from
		// going below zero.
		if (getTargetZ(deckIndex) < 0) {
			setTargetZ(deckIndex, 0);
		}
	}

	/**
	 * Checks whether two units come within the threshold, sampling three points
	 * between each unit's position and its far end (one point for object 0).
	 */
	private static boolean areNear(int deckIndex1, int deckIndex2, int threshold) {
		// Each step is a third of the segment, and i and j only reach 2. The points sampled are
		// the start, one third and two thirds along; the far end itself is never tested. Integer
		// division truncates, so for a span of 10 the step is 3.
		final int dX = (getTargetX(deckIndex1) - getX(deckIndex1)) / 3;
		final int dY = (getTargetY(deckIndex1) - getY(deckIndex1)) / 3;
		final int dZ = (getTargetZ(deckIndex1) - getZ(deckIndex1)) / 3;
		final int dXX = (getTargetX(deckIndex2) - getX(deckIndex2)) / 3;
		final int dYY = (getTargetY(deckIndex2) - getY(deckIndex2)) / 3;
		final int dZZ = (getTargetZ(deckIndex2) - getZ(deckIndex2)) / 3;
		for (int i = 0; i < (deckIndex1 == 0 ? 1 : 3); i++) {
			for (int j = 0; j < (deckIndex2 == 0 ? 1 : 3); j++) {
				// All three axes must each be within threshold, so this is a box test, not a
				// distance test.
				if (Math.abs(getX(deckIndex1) + i * dX - getX(deckIndex2) - j * dXX) <= threshold
						&& Math.abs(getY(deckIndex1) + i * dY - getY(deckIndex2) - j * dYY) <= threshold
						&& Math.abs(getZ(deckIndex1) + i * dZ - getZ(deckIndex2) - j * dZZ) <= threshold) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Tests one unit against every other slot, moves velocity between each touching pair and
	 * assigns new states. It returns true if any contact happened this call.
	 */
	private static boolean resolveCollisions(int deckIndex) {
		boolean collision = false;
		// radius2 and mass1 only change when i reaches 0. Because the loop counts down, slot 0
		// comes last, so those larger values never carry over to another pair.
		int radius1 = toFixed(8);
		int radius2 = toFixed(8);
		int mass1 = 3;
		if (getState2(deckIndex) == 7) {
			return false;
		}
		for (int i = 10; i >= 0; i--) {
			if (flags[i] || getState2(i) == 8 || getState2(i) == 7 || i == deckIndex) {
				continue;
			}
			if (i == 0) {
				// the unit has to stand still while object 0 is moving
				if (getVelX(deckIndex) != 0 || getVelY(deckIndex) != 0 || getVelX(i) == 0 && getVelY(i) == 0
						|| getState2(0) == 3 || getState2(0) == 4) {
					continue;
				}
				radius2 = toFixed(13);
				mass1 = 15;
				applyHits(deckIndex);
				applyHits(i);
				// Object 0 is also ignored once its Y is past toFixed(1981).
				if (!areNear(deckIndex, i, radius1 + radius2) || getY(i) > toFixed(1981)) {
					continue;
				}
				// Stores the projected screen point of the unit's next position in the sprite's
				// clipped coordinates.
				final Sprite2 sprite2 = Sprite2.obtain(currentKeys, true);
				projectPoint(fixedRound(getX(deckIndex) + getVelX(deckIndex)), fixedRound(getY(deckIndex) + getVelY(deckIndex)), getZ(deckIndex) + getVelZ(deckIndex));
				sprite2.clipped[0] = (short) cursorX2;
				sprite2.clipped[1] = (short) cursorY;
			} else {
				// a moving unit can only hit a resting one
				if (getVelX(deckIndex) == 0 && getVelY(deckIndex) == 0 || getY(i) > toFixed(1971) || getVelX(i) != 0
						|| getVelY(i) != 0 || getVelZ(i) != 0) {
					continue;
				}
				applyHits(deckIndex);
				applyHits(i);
				if (!areNear(deckIndex, i, radius1 + radius2)) {
					continue;
				}
			}
			// Both sides are flagged so neither collides again this tick. Slot 0 is never flagged,
			// so object 0 can be struck by several units in one tick.
			collision = true;
			if (i != 0) {
				flags[i] = true;
			}
			flags[deckIndex] = true;
			// edgeCoords gives the direction from this unit to the other, and the two tables split
			// it into X and Y factors.
			final int direction = edgeCoords(getX(i) - getX(deckIndex), getY(i) - getY(deckIndex));
			final int directionX = lookupTableA(direction);
			final int directionY = lookupTableB(direction);
			// The difference of the two velocities projected on that direction is doubled and
			// divided by 3 + mass1. That divisor is 6 against a unit and 18 against object 0.
			final int spin = 2 * (directionX * getVelX(deckIndex) + directionY * getVelY(deckIndex)
					- (directionX * getVelX(i) + directionY * getVelY(i))) / (3 + mass1);
			// Raises VelY by a quarter before the impulse, with truncation: 10 becomes 50, then
			// 12.
			setVelY(deckIndex, getVelY(deckIndex) * 5);
			setVelY(deckIndex, getVelY(deckIndex) / 4);
			setVelX(deckIndex, getVelX(deckIndex) - fixedRound(fixedRound(spin * mass1 * directionX)));
			setVelY(deckIndex, getVelY(deckIndex) - fixedRound(fixedRound(spin * mass1 * directionY)));
			// After the impulse, X keeps three quarters and Y keeps seven eighths. For example,
			// VelX 100 becomes 75.
			setVelX(deckIndex, getVelX(deckIndex) * 3);
			setVelX(deckIndex, getVelX(deckIndex) / 4);
			setVelY(deckIndex, getVelY(deckIndex) * 7);
			setVelY(deckIndex, getVelY(deckIndex) / 8);
			if (getVelY(deckIndex) < 0) {
				setVelY(deckIndex, 0);
			}
			if (i == 0) {
				// Object 0's Y speed picks the result. Above 3350 the unit goes to state 1 with
				// VelZ 4 and a doubled VelY; otherwise it goes to state 2 with VelZ 2. The frame
				// count is 2 or 3 for positive VelX and 0 or 1 otherwise.
				if (getVelY(0) > 3350) {
					setState(deckIndex, 1);
					setDepth(deckIndex, 3);
					if (getVelX(deckIndex) > 0) {
						setCount(deckIndex, randomInRange(2, 3));
					} else {
						setCount(deckIndex, randomInRange(0, 1));
					}
					setVelZ(deckIndex, 4);
					if (Math.abs(getX(0)) < 768) {
						setVelY(deckIndex, getVelY(deckIndex) * 2);
					} else {
						setVelY(deckIndex, getVelY(deckIndex) * 2);
					}
				} else {
					setState(deckIndex, 2);
					setVelZ(deckIndex, 2);
					setDepth(deckIndex, 3);
					if (getVelX(deckIndex) > 0) {
						setCount(deckIndex, randomInRange(2, 3));
					} else {
						setCount(deckIndex, randomInRange(0, 1));
					}
				}
				// Object 0 gets only a quarter of the impulse, because of the >> 2.
				setVelX(i, getVelX(i) + (fixedRound(fixedRound(spin * 3 * directionX)) >> 2));
				setVelY(i, getVelY(i) + (fixedRound(fixedRound(spin * 3 * directionY)) >> 2));
			} else {
				setVelX(i, getVelX(i) + fixedRound(fixedRound(spin * 3 * directionX)));
				setVelY(i, getVelY(i) + fixedRound(fixedRound(spin * 3 * directionY)));
				// Both units' Y speeds are multiplied by 3 and then divided by 2, so 40 becomes
				// 60.
				setVelY(deckIndex, getVelY(deckIndex) * 3);
				setVelY(deckIndex, getVelY(deckIndex) / 2);
				setVelY(i, getVelY(i) * 3);
				setVelY(i, getVelY(i) / 2);
				// The struck unit's counter restarts so its deceleration starts small.
				bonusValues2[i] = 0;
				// The hitter's state before impact decides both new states. In state 2, if object
				// 0's VelY is under 1060, the pair is sent to states 5 and 6 and the speed test
				// below is skipped.
				switch (getState2(deckIndex)) {
					case 1:
						if (getVelZ(deckIndex) < 0) {
							setState(deckIndex, 3);
							setDepth(deckIndex, 2);
						}
						setState(i, 2);
						setVelZ(i, 2);
						break;
					case 2:
						if (getVelY(0) < 1060) {
							setState(deckIndex, 5);
							setState(i, 6);
							break;
						}
						if (getVelY(deckIndex) > 100) {
							setState(deckIndex, 2);
						} else {
							setState(deckIndex, 3);
						}
						setState(i, 3);
						break;
					case 3:
					case 9:
						setState(i, 5);
						setState(deckIndex, 5);
						break;
					case 5:
						setState(deckIndex, 7);
						setState(i, 6);
						setVelX(i, 0);
						setVelY(i, 0);
						break;
					case 6:
					case 7:
						setState(i, 6);
						break;
					default:
						break;
				}
				// A struck unit left in state 0 never drifts sideways.
				if (getState2(i) == 0 && getVelX(i) != 0) {
					setVelX(i, 0);
				}
			}
			// Y speeds never end a contact negative.
			if (getVelY(deckIndex) < 0) {
				setVelY(deckIndex, 0);
			}
			if (getVelY(i) < 0) {
				setVelY(i, 0);
			}
		}
		return collision;
	}

	/**
	 * Zeroes a slot's position and velocity on all three axes and then passes the slot to
	 * resetEntityState.
	 */
	private static void resetUnit(int deckIndex) {
		setX(deckIndex, 0);
		setY(deckIndex, 0);
		setZ(deckIndex, 0);
		setVelX(deckIndex, 0);
		setVelY(deckIndex, 0);
		setVelZ(deckIndex, 0);
		resetEntityState(deckIndex);
	}

	/**
	 * Moves all units and object 0 and updates their states.
	 *
	 * @param skipPlayer when 0, the unit states are advanced as well
	 * @param captureDragon when true, a contact is not flagged
	 * @return whether every unit has come to rest
	 */
	private static boolean updateUnits(int skipPlayer, boolean captureDragon) {
		// Starts true and is cleared by any unit still in a state other than 0, 7 or 8.
		boolean slotsBlanked = true;
		for (int i = 0; i <= 10; i++) {
			flags[i] = false;
		}
		// Slot 0 is left out here; it moves after the loop. It is only ever a collision target in
		// resolveCollisions.
		for (int i = 10; i > 0; i--) {

			//skip removed units
			if (getState2(i) == 8) {
				continue;
			}
			// Collisions are resolved before the move, so an impulse changes the position in this
			// same tick.
			final boolean hasPlacard = resolveCollisions(i);

			//update position on the map
			setX(i, getX(i) + getVelX(i) / 1);
			setY(i, getY(i) + getVelY(i) / 1);

			if (!captureDragon && contactFlag == 0 && hasPlacard) {
				contactFlag = 1;
			}

			// The state machine runs only when skipPlayer is 0. Units in state 0 are moved but
			// never advanced here.
			if (skipPlayer == 0 && getState2(i) != 8 && getState2(i) != 0) {
				if (getY(i) > toFixed(1971)) {

					//unit is out
					setVelX(i, 0);
					setVelY(i, 0);
					setDepth(i, 2);
					setState(i, 8);
				} else if (getVelX(i) == 0 && getVelY(i) == 0 && getState2(i) != 6) {

					//unit has stopped
					setState(i, 7);
					// Depth 3 drops to 2 first. The switch then steps depth 0 to 1 and 1 to 2, so
					// depth reaches 2 within two ticks.
					if (getDepth(i) == 3) {
						setDepth(i, 2);
					}
					switch (getDepth(i)) {
						case 0:
							setDepth(i, 1);
							break;
						case 1:
							setDepth(i, 2);
							break;
						default:
							break;
					}
					// Every vertical update uses the same rule: add VelZ to Z, take 2 from VelZ,
					// and clamp at the ground. VelZ 4 lifts Z by 4 and then by 2, and the unit
					// comes back down after that.
					setZ(i, getZ(i) + getVelZ(i));
					setVelZ(i, getVelZ(i) - 2);
					if (getZ(i) < 0) {
						setVelZ(i, 0);
						setZ(i, 0);
					}
				} else if (Math.abs(getX(i)) < toFixed(90) && getState2(i) != 9) {
					switch (getState2(i)) {
						case 1:
							switch (getDepth(i)) {
								case 0:
									{
										// frame from the direction of motion
										int cX = (edgeCoords(getVelX(i), getVelY(i)) + toAngle(13)) / toAngle(26) & 0xff;
										if (cX > 13) {
											cX = 13;
										}
										setCount(i, cX);
										setDepth(i, 1);
										break;
									}
								case 1:
									{
										setDepth(i, 2);
										int cX = getCount(i);
										// Steps one frame in the sign of VelX and wraps, so 13
										// goes to 0 and -1 goes to 13.
										if (getVelX(i) < 0) {
											cX--;
										} else {
											cX++;
										}
										if (cX > 13) {
											cX = 0;
										}
										if (cX < 0) {
											cX = 13;
										}
										setCount(i, cX);
										break;
									}
								case 2:
									{
										int cX = getCount(i);
										if (getVelX(i) < 0) {
											cX--;
										} else {
											cX++;
										}
										if (cX > 13) {
											cX = 0;
										}
										if (cX < 0) {
											cX = 13;
										}
										setCount(i, cX);
										break;
									}
								case 3:
									if (getVelX(i) > 0) {
										setCount(i, randomInRange(2, 3));
										break;
									}
									setCount(i, randomInRange(0, 1));
									break;
								default:
									break;
							}
							setZ(i, getZ(i) + getVelZ(i));
							setVelZ(i, getVelZ(i) - 2);
							// On landing, the unit leaves a marker at its next position, enters
							// state 3 with its counter reset, and goes to depth 2.
							if (getZ(i) <= 0) {
								setZ(i, 0);
								setVelZ(i, 0);
								final Sprite2 sprite2 = Sprite2.obtain(currentKeys, true);
								projectPoint(fixedRound(getX(i) + getVelX(i)), fixedRound(getY(i) + getVelY(i)), 0);
								sprite2.clipped[0] = (short) cursorX2;
								sprite2.clipped[1] = (short) cursorY;
								setState(i, 3);
								bonusValues2[i] = 0;
								setDepth(i, 2);
							}
							break;
						case 2:
							// The counter grows by one each tick and is taken off VelY, so after
							// four ticks VelY has lost 1 + 2 + 3 + 4 = 10.
							bonusValues2[i]++;
							setVelX(i, getVelX(i) - isFlashing(getVelX(i)) * bonusValues2[i]);
							setVelY(i, getVelY(i) - bonusValues2[i]);
							switch (getDepth(i)) {
								case 0:
									// When the count is 15, the frame is re-aimed with
									// toAngle(180) added to the motion angle, and the depth is
									// left unchanged.
									if (getCount(i) == 15) {
										int cX = (edgeCoords(getVelX(i), getVelY(i)) + toAngle(180) + toAngle(13)) / toAngle(26) & 0xff;
										if (cX > 13) {
											cX = 13;
										}
										setCount(i, cX);
										break;
									}
									setDepth(i, 1);
									break;
								case 1:
									setDepth(i, 2);
									break;
								case 3:
									if (getVelX(i) > 0) {
										setCount(i, randomInRange(2, 3));
										break;
									}
									setCount(i, randomInRange(0, 1));
									break;
								default:
									break;
							}
							// Once |VelX| + VelY falls under 100, the unit goes to the settling
							// state 5.
							if (Math.abs(getVelX(i)) + getVelY(i) < 100) {
								setState(i, 5);
							}
							setZ(i, getZ(i) + getVelZ(i));
							setVelZ(i, getVelZ(i) - 2);
							if (getZ(i) < 0) {
								setVelZ(i, 0);
								setZ(i, 0);
							}
							break;
						case 3:
							{
								switch (getDepth(i)) {
									case 0:
										setDepth(i, 1);
										break;
									case 1:
										setDepth(i, 2);
										break;
									case 2:
										bonusValues2[i]++;
										// The two factors together keep about 24% of VelX: 200
										// becomes 54 and then 48.
										setVelX(i, 27 * getVelX(i) / 100);
										setVelX(i, getVelX(i) * 90 / 100);
										setVelY(i, getVelY(i) - bonusValues2[i]);
										break;
									case 4:
										setVelX(i, 0);
										setVelY(i, 0);
										break;
									default:
										break;
								}
								int cX = getCount(i);
								if (getVelX(i) < 0) {
									cX--;
								} else if (getVelX(i) > 0) {
									cX++;
								}
								if (cX > 13) {
									cX = 0;
								}
								if (cX < 0) {
									cX = 13;
								}
								setCount(i, cX);
								// The vertical update only runs once VelY is under 100 and the
								// unit moves to state 5.
								if (getVelY(i) < 100) {
									setState(i, 5);
									bonusValues2[i] = 0;
									setZ(i, getZ(i) + getVelZ(i));
									setVelZ(i, getVelZ(i) - 2);
									if (getZ(i) < 0) {
										setVelZ(i, 0);
										setZ(i, 0);
									}
								}
								break;
							}
						case 5:
							{
								switch (getDepth(i)) {
									case 0:
										setDepth(i, 1);
										break;
									case 1:
									case 5:
										setDepth(i, 2);
										break;
									case 2:
										bonusValues2[i]++;
										break;
									default:
										break;
								}
								// Each tick keeps 27% of VelX and 20% of VelY. A VelY of 300 goes
								// to 60, then 12, then 2, then 0.
								setVelX(i, 27 * getVelX(i) / 100);
								setVelY(i, 20 * getVelY(i) / 100);
								// faster units turn through more frames
								int cX = getCount(i);
								// The frame step grows from 1 to 3 with speed, using thresholds at
								// 15 and 50.
								if (getVelX(i) < -50) {
									cX -= 3;
								} else if (getVelX(i) < -15) {
									cX -= 2;
								} else if (getVelX(i) < 0) {
									cX--;
								} else if (getVelX(i) > 50) {
									cX += 3;
								} else if (getVelX(i) > 15) {
									cX += 2;
								} else if (getVelX(i) > 0) {
									cX++;
								}
								// Loops are used instead of a single wrap because a step of 3 can
								// overshoot. For example, 12 + 3 = 15 wraps to 1.
								while (cX > 13) {
									cX -= 14;
								}
								while (cX < 0) {
									cX += 14;
								}
								setCount(i, cX);
								// The counter only grows at depth 2, so a unit stops after six
								// ticks there.
								if (bonusValues2[i] > 5) {
									setState(i, 7);
									setVelX(i, 0);
									setVelY(i, 0);
								}
								setZ(i, getZ(i) + getVelZ(i));
								setVelZ(i, getVelZ(i) - 2);
								if (getZ(i) < 0) {
									setVelZ(i, 0);
									setZ(i, 0);
								}
								break;
							}
						case 6:
							setVelX(i, 20 * getVelX(i) / 100);
							setVelY(i, 20 * getVelY(i) / 100);
							switch (getDepth(i)) {
								case 0:
								case 5:
									setDepth(i, 1);
									break;
								case 1:
									setDepth(i, 2);
									break;
								case 2:
									bonusValues2[i]++;
									// A unit in state 6 stops once its VelY falls under 20 while
									// at depth 2.
									if (getVelY(i) < 20) {
										setState(i, 7);
									}
									break;
								default:
									break;
							}
							setZ(i, getZ(i) + getVelZ(i));
							setVelZ(i, getVelZ(i) - 2);
							if (getZ(i) < 0) {
								setVelZ(i, 0);
								setZ(i, 0);
							}
							break;
						case 7:
							switch (getDepth(i)) {
								case 0:
									setDepth(i, 1);
									break;
								case 1:
									setDepth(i, 2);
									break;
								default:
									break;
							}
							setVelX(i, 20 * getVelX(i) / 100);
							setVelY(i, 20 * getVelY(i) / 100);
							setZ(i, getZ(i) + getVelZ(i));
							setVelZ(i, getVelZ(i) - 2);
							if (getZ(i) < 0) {
								setVelZ(i, 0);
								setZ(i, 0);
							}
							break;
						default:
							break;
					}
				} else {

					//unit reached the side: hold it at the edge
					setZ(i, getZ(i) + getVelZ(i));
					setVelZ(i, getVelZ(i) - 2);
					if (getZ(i) < 0) {
						setVelZ(i, 0);
						setZ(i, 0);
					}
					// Puts the unit at toFixed(85) times isFlashing(X), which is inside the
					// toFixed(90) bound. X motion is cut, and Y keeps 27%.
					setX(i, toFixed(85) * isFlashing(getX(i)));
					setVelX(i, 0);
					setVelY(i, 27 * getVelY(i) / 100);
					int cX = getCount(i);
					// Frames 4 and 11 are left unchanged. The listed frames are shifted by
					// isFlashing(X) in opposite directions, and the shift is not wrapped.
					switch (cX) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 7:
						case 8:
						case 9:
						case 10:
							cX += isFlashing(getX(i));
							break;
						case 5:
						case 6:
						case 12:
						case 13:
							cX -= isFlashing(getX(i));
							break;
						default:
							break;
					}
					setCount(i, cX);
					setState(i, 9);
					switch (getDepth(i)) {
						case 0:
							setDepth(i, 1);
							break;
						case 1:
							setDepth(i, 2);
							break;
						default:
							break;
					}
				}
			}
			if (slotsBlanked && getState2(i) != 8 && getState2(i) != 7 && getState2(i) != 0) {
				slotsBlanked = false;
			}
		}
		// The old position is kept so a stop can be placed along the path of this tick's move.
		final int oldX0 = getX(0);
		final int oldY0 = getY(0);

		//update position of object 0
		setX(0, getX(0) + getVelX(0) / 1);
		setY(0, getY(0) + getVelY(0) / 1);

		//object 0 is stopped in front of a unit in state 0
		for (int i = 1; i <= 10; i++) {
			if (getState2(i) == 0) {
				final int range = toFixed(21);
				final boolean inRange = Math.abs(getY(i) - getY(0)) <= range && Math.abs(getX(i) - getX(0)) <= range;
				if (inRange) {
					final int stopY = getY(i) - toFixed(21);
					if (stopY - oldY0 > 0) {
						// X is placed along the move to match. With old (0, 0), new (50, 100) and
						// stopY 40, X becomes 40 × 50 / 100 = 20.
						setX(0, oldX0 + (stopY - oldY0) * (getX(0) - oldX0) / (getY(0) - oldY0));
						setY(0, stopY);
						break;
					}
				}
			}
		}

		if (getY(0) >= toFixed(1981)) {
			// A random side is chosen. If positions[0] is still inside toFixed(bonusTimer + 13) on
			// that side, object 0 enters state 4 and is sent sideways at ±toFixed(16). Otherwise
			// it sinks 4 per tick in state 3, and once Z falls to -19 or below it enters state 8.
			final int chance = randomInRange(0, 1);
			if (chance == 0 && positions[0] < toFixed(bonusTimer + 13)
					|| chance == 1 && positions[0] > toFixed(-bonusTimer - 13)) {
				setZ(0, -10);
				setY(0, toFixed(1981));
				setVelX(0, chance == 0 ? toFixed(16) : toFixed(-16));
				setVelY(0, 0);
				setState(0, 4);
			} else if (getZ(0) > -19) {
				setZ(0, getZ(0) - 4);
				setState(0, 3);
				setVelX(0, 0);
				setVelY(0, 0);
			} else {
				setState(0, 8);
			}
		} else if (Math.abs(positions[0]) > toFixed(bonusTimer + 10)) {

			//pull the position back towards the limit
			if (positions[0] > 0) {
				// Closes a fifth of the gap to toFixed(bonusTimer + 29) on its side each tick, and
				// the velocity is cleared.
				positions[0] += (toFixed(bonusTimer + 10 + 19) - positions[0]) / 5;
			} else {
				positions[0] += (toFixed(-bonusTimer - 10 - 19) - positions[0]) / 5;
			}
			velocities[0] = 0;
			// The state check runs before state 3 is set, so startSlide and playSound fire only on
			// the first tick, and only when hitPoints is 0.
			if (getState2(0) != 3 && hitPoints == 0) {
				startSlide(true, true, 3);
				playSound(-1);
			}
			setState(0, 3);
		}
		// While object 0 is in state 3, this key test ends it with state 8 and reports rest at
		// once.
		if (getState2(0) == 3 && isPressed(328192)) {
			setState(0, 8);
			slotsBlanked = true;
		}
		return slotsBlanked;
	}

}
