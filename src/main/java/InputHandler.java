/*
 * Runs a boss enemy with two variants. The constructor picks health, damage and sprite files from
 * a type code. Each tick, update moves the body, runs the variant's phase script, checks contact
 * with the player and grants experience once health reaches zero. The scripts use the shared
 * TankWarCanvas.frameCounter as a clock and restart it at each phase change; they choose attacks
 * through setAction and body poses through setBodyFrame, which write sequence/frame pairs into
 * byte arrays that draw renders at offsets from partPosition. After death, the static frameCounter
 * times the exit sequence, and reset clears it.
 */
import javax.microedition.lcdui.Graphics;

public class InputHandler {
	/**
	 * Body position in world coordinates; partPosition and getBounds offset from it, and getBounds
	 * also subtracts the camera position.
	 */
	private int posX, posY;
	/**
	 * Per-tick step used while moveState is 1: velX is chosen as 2 or -2, and velY as -1, 0 or 1.
	 */
	private int velX, velY;
	private int health;
	private int maxHealth;
	private int damage;
	
	/**
	 * Ticks left before updateMovement picks a new move; type 1's volley also reads it as its
	 * sweep counter.
	 */
	private int moveTimer;
	/**
	 * 0 stands still and 1 applies velX/velY each tick.
	 */
	private byte moveState;
	
	/**
	 * Body pose group chosen by setBodyFrame; takeDamage sets 1, advanceIdle returns finished
	 * groups to 0, and isInvulnerable reads it.
	 */
	private byte animState;
	/**
	 * Attack chosen by setAction; for type 2, 4 drops the body down and 5 lifts it back, and
	 * updateMovement skips both.
	 */
	private byte actionState; 
	
	// each frame array holds { sequence index, frame index }
	private byte[] bodyFrame = new byte[2]; 
	private byte[] leftHandFrame = new byte[2];
	private byte[] rightHandFrame = new byte[2];
	private byte[] projectileFrame = new byte[2];
	
	private boolean projectileActive;
	private boolean armsActive = true;
	
	/**
	 * Health stage: 1 above two thirds, 2 and 3 after the later thresholds are first crossed, and
	 * -1 after death.
	 */
	public byte phase;
	/**
	 * Static death timer, shared by all instances: update counts it only while phase is -1, draw
	 * and isDeathSequenceOver read it, and reset zeroes it.
	 */
	private static int frameCounter;
	
	/**
	 * Second key for setBodyFrame; many calls pass it back unchanged so that only the pose group
	 * changes.
	 */
	private byte subState;
	private boolean chargeActive;
	private byte[] chargeFrame = new byte[2];
	
	/**
	 * Copied from the player's levelUpExperience at construction time, so it reflects the player's
	 * state when the boss was built.
	 */
	private int reward;
	private AnimationSheet spriteSet;
	
	/**
	 * Set only by constructor types 2 and 6 (to 1 and 2); any other type leaves it 0 with
	 * maxHealth 0, and no variant switch in this class matches.
	 */
	public int bossType;

	public InputHandler(int type) {
		switch(type) {
		case 2:
			maxHealth = 3000;
			this.bossType = 1;
			damage = 10;
			break;

		case 6:
			maxHealth = 6000;
			this.bossType = 2;
			damage = 25;
			break;
		}
		reward = TankWarCanvas.player.levelUpExperience;
		health = maxHealth;

		// Both files are keyed by variant; for example, type 6 loads /boss_2.png and /boss_2.bin.
		spriteSet = new AnimationSheet("/boss_"+bossType+".png", "/boss_"+bossType+".bin");
		posX = Camera.VIEW_WIDTH/2;
		posY = 48;
		
		// Besides setting the starting poses, reset restores health and zeroes the static death
		// timer.
		reset();
	}
	
	// returns the part's world position packed as (x << 16) + y
	public final int partPosition(int part) {
		// Parts not listed for the variant keep zero offsets and resolve to the body position.
		int offsetX = 0;
		int offsetY = 0;
		
		switch(bossType) {
		case 1:
			switch(part) {
			case 0:
				offsetX = -48;
				offsetY = -26; 
				break;
			case 1:
				offsetX = 48; 
				offsetY = -26;
				break;
			case 2:
				offsetX = -54;
				offsetY = -14;
				break;
			case 3:
				offsetX = 42;
				offsetY = -14;
				break;
			case 4:
				offsetX = -48;
				offsetY = -13;
				break;
			case 5:
				offsetX = 48;
				offsetY = -13;
				break;
			case 6:
				offsetX = -42;
				offsetY = -13;
				break;
			case 7:
				offsetX = 54;
				offsetY = -13;
				break;
			case 8:
				offsetX = -19;
				offsetY = -14;
				break;
			case 9:
				offsetX = 19;
				offsetY = -14;
				break;
				
			case 10:
				offsetX = -40;
				offsetY = 11;
				break;

			case 11:
				offsetX = 40;
				offsetY = 11;
				break;
			}
			break;
		case 2:
			switch(part) {
			case 0:
				offsetX = -28;
				offsetY = -16; 
				break;
			case 1:
				offsetX = 28; 
				offsetY = -16;
				break;
			case 2:
				offsetX = -29;
				offsetY = 4;
				break;
			case 3:
				offsetX = 29;
				offsetY = 4;
				break;
				
			case 12:
				offsetX = -36;
				offsetY = -20;
				break;
				
			case 13:
				offsetX = 36;
				offsetY = -20;
				break;
			}
			break;
		}
		// Example: type 1 part 0 with posX 120 and posY 48 gives (72 << 16) + 22. Callers recover
		// x with >> 16 and y with & 0xFFFF, which holds only while both stay non-negative and y
		// stays below 65536.
		return (((posX+offsetX) << 16) + (posY+offsetY));
	}

	public void update() {
		if(phase != -1) {
			updateMovement();
			
			switch(bossType) {
			case 1:
				updateTypeOne();
				break;
			case 2:
				updateTypeTwo();
				break;
			}

			// The player loses 1 health on every tick the two rectangles overlap.
			if(Actor.boundsOverlap(TankWarCanvas.player.getBounds(TankWarCanvas.player.x, TankWarCanvas.player.y), getBounds())) {
				TankWarCanvas.player.takeDamage(1);
			}

			// Setting phase to -1 sends later updates to the else branch, so the reward is granted
			// once.
			if(health <= 0) {
				TankWarCanvas.player.addExperience(reward);
				
				phase = -1;
			}
			
		} else {
			// Counts ticks since death: draw hides the boss above 35, and isDeathSequenceOver
			// reports true above 60.
			frameCounter++;
			updateDeath();
		}
	}
	
	/**
	 * Polled during death: above 35 it sets renderMode to 0, replacing the 2 written by
	 * updateDeath, and above 60 it reports the sequence finished.
	 */
	public static boolean isDeathSequenceOver() {
		if(frameCounter > 60) {
			return true;
		}
		
		if(frameCounter > 35) {
			TankWarCanvas.renderMode = 0;
		}
		return false;
	}
	
	private void updateDeath() {
		// Calls explode on every enemy shot in the list on each death tick.
		Projectile proj = Actor.enemyShotsHead;
		
		while(proj != null) {
			proj.explode();
			proj = proj.next;
		}
		
		// Because the counter is incremented before this call, effect 13 spawns at a random point
		// inside the bounds on animPhase ticks 1 to 34 of the death.
		if(TankWarCanvas.animPhase && frameCounter < 35) {	
			int[] bounds = getBounds();
			
			TankWarCanvas.addEffect((byte) 13, GameUtils.randomInt(bounds[0], bounds[0]+bounds[2]), 
					GameUtils.randomInt(bounds[1], bounds[1]+bounds[3]), 3);
			TankWarCanvas.renderMode = 2;
		}
	}
    
	public void updateMovement(){
		// Type 2's actions 4 and 5 move posY themselves, so wandering pauses then.
		if(actionState == 4 || actionState == 5) { return; }
		if(moveTimer > 0) {
			moveTimer--;
		} else {
			moveTimer = GameUtils.randomInt(25, 55);
			
			// Roughly 30% of choices stop a moving boss. Otherwise the boss walks 2 px per tick
			// toward the player's side, drifting vertically about 30% of the time with equal odds
			// of up or down. A boss that is already stopped always starts moving again.
			if(GameUtils.randomInt(0, 100) >= 70 && moveState != 0){
				moveState = 0;
			} else {
				velX = (posX > TankWarCanvas.player.x ? -2 : 2);
				velY = (GameUtils.randomInt(0, 100) < 70 ? 0 : 1);
					
			    if(GameUtils.randomInt(0, 100) < 50) { velY = -velY; }
				
				moveState = 1;	
			}
		}
		
		if(moveState == 1) {
			posX += velX;
			posY += velY;
			
			// Leaving 30..210 or 36..96 undoes the step and reverses that axis. Example: posX 210
			// with velX 2 steps to 212, is pulled back to 210, and velX becomes -2.
			if(posX < 30 || posX > 210) { posX -= velX; velX = -velX; }
			if(posY < 36 || posY > 96) { posY -= velY; velY = -velY; }
		}
	}
	
	private void updateTypeTwo() {
		// Unlike type 1, which advances its body only on animPhase ticks, type 2 advances all its
		// frames on every tick.
		if(chargeActive)	advanceFrame(chargeFrame);

		if(actionState == 1) {
			// While action 1 runs, each hand fires whenever its frame index is 0, so once per loop
			// of hand sequence 6.
			spawnHandAttack(leftHandFrame);
			spawnHandAttack(rightHandFrame);
		}
		
		advanceFrame(leftHandFrame);
		advanceFrame(rightHandFrame);
		advanceFrame(bodyFrame);
		
		int timer = 0;
		// For 6000 health this means above 4000: on a 120-tick loop, 75 ticks of action 1 and 45
		// of action 0.
		if (health > 2*maxHealth/3) {
			phase = 1;
			
			if (TankWarCanvas.frameCounter % 120 < 75) {
				setAction((byte) 1, false);
			} else {
				setAction((byte) 0, false);
			}
			
		} else if (phase == 1) {
			// The first tick at or below two thirds plays a transition pose, sets camera state 4
			// and restarts the shared clock, so the phase-2 script begins at tick 0.
			setBodyFrame((byte) 0, (byte) 1, false);
			phase = 2;
			Camera.cameraState = 4;
			
			TankWarCanvas.frameCounter = 0;
			
		} else	{
			// Phase 2 uses the raw clock with no modulo: ticks 0-74 run action 1, 75-119 action 0,
			// 120-149 body group 1, and from 150 action 4 until action 5 finishes rising and
			// restarts the clock. Type 2 has no third phase.
			timer = TankWarCanvas.frameCounter;
			
			if (timer < 75) {
				setAction((byte) 1, false);
				
			} else {
				if (timer < 120) {
					setAction((byte) 0, false);
					
				} else {
					if(timer < 150) {
						setBodyFrame((byte) 1, subState, false);	
						
					} else {
						if(actionState != 5) {
							setAction((byte) 4, false);
						}
					}
				}
			}
		}

		
		switch(actionState) {
		case 4:
			// Drops 8 px per tick until the box bottom passes the view height minus the player's
			// height, then steps back and switches to rising.
			posY += 8;
			
			int[] bounds = getBounds();
			if((bounds[1]) + bounds[3] > Camera.VIEW_HEIGHT-TankWarCanvas.player.height) {
				posY -= 8;
				
				setAction((byte) 5, false);
			}
			
			// A player caught under the drop is pushed 8 px down and takes a fifth of damage (5
			// for type 2's 25), on top of the 1 from update's contact check.
			if(Actor.boundsOverlap(TankWarCanvas.player.getBounds(TankWarCanvas.player.x, TankWarCanvas.player.y), getBounds())) {
				TankWarCanvas.player.y += 8;
				TankWarCanvas.player.takeDamage(damage/5);
			}
			break;
			
		case 5:
			posY -= 2;
			
			// Rising stops below 96, the lower edge of the wander range, and the clock restart
			// begins the phase-2 cycle again.
			if(posY < 96) {
				setAction((byte) 0, false);
				TankWarCanvas.frameCounter = 0;
			}
			break;
		}
	}
	
	private void updateTypeOne() {
		if(TankWarCanvas.animPhase) {
			if(projectileActive) {
				advanceFrame(projectileFrame);
				
				// The side parts play sequence 1 once, starting at the phase-2 transition; when it
				// reaches its last frame they switch to looping sequence 0.
				if ((projectileFrame[0] == 1) && (isFrameEnd(projectileFrame))) {
					projectileFrame[0] = 0;
					projectileFrame[1] = 0;
				}
			} 
			advanceFrame(bodyFrame);
		}
		
		// Clearing armsActive, which setAction 2 does for the volley, freezes and hides both
		// hands.
		if(armsActive) {
			if(actionState == 1) {
				updateHand(leftHandFrame);
				updateHand(rightHandFrame);
				
				spawnHandAttack(leftHandFrame);
				spawnHandAttack(rightHandFrame);
			}

			advanceFrame(leftHandFrame);
			advanceFrame(rightHandFrame);
		}
		
		int timer = 0;
		
		// For 3000 health this means above 2000: on a 120-tick loop, 75 ticks of hand fire and 45
		// of rest.
		if (health > 2*maxHealth/3) {
			phase = 1;
			timer = TankWarCanvas.frameCounter % 120;
			
			if (timer < 75) {
				setAction((byte) 1, false);
			} else {
				setAction((byte) 0, false);
			}
			
		} else {
			if (health > maxHealth/3) {
				// The first tick in the middle third plays a transition pose, starts the side
				// parts, sets camera state 4 and restarts the clock.
				if (phase == 1) {
					setBodyFrame((byte) 2, (byte) 1, false);
					phase = 2;
					projectileActive = true;
					projectileFrame[0] = 1;
					projectileFrame[1] = 0;
					Camera.cameraState = 4;
					
					TankWarCanvas.frameCounter = 0;
				} else {
					// Phase 2 repeats every 230 ticks: 0-74 hand fire, 75-119 rest, 120-149 body
					// group 1 (invulnerable), 150-179 volley, and 180-229 rest.
					timer = TankWarCanvas.frameCounter % 230;
					
					if (timer < 75) {
						setAction((byte) 1, false);
						
					} else if (timer < 120) {
						setAction((byte) 0, false);
						
					} else if (timer < 150) {
						setBodyFrame((byte) 1, subState, false);
					} else if (timer < 180) {
						setAction((byte) 2, false);
						
					} else {
						setAction((byte) 0, false);
					}	
				}
			
			} else {
				// At or below a third (1000 of 3000), another transition and clock restart; phase
				// 3 replaces hand fire with action 3 for the first 120 ticks of each 230.
				if (phase == 2) {
					setBodyFrame((byte) 2, (byte) 2, false);
					phase = 3;
					TankWarCanvas.frameCounter = 0;
				} else {
					timer = TankWarCanvas.frameCounter % 230;
					
					if(timer < 120) {
						setAction((byte) 3, false);
						
					} else if (timer < 150) {
						setBodyFrame((byte) 1, subState, false);
						
					} else if (timer < 180) {
						setAction((byte) 2, false);										
					} else {
						setAction((byte) 0, false);
					}	
				}
			}
		}
		
		switch(actionState) {
		case 2:
			// setAction 2 set moveTimer to 30 during the same tick, so a pair fires at 30, 27 and
			// so on down to 3. The left shot's angle, 20*(moveTimer/3), sweeps from 200 to 20, and
			// the right shot mirrors it as 180 minus that. Example: 27 gives 180 and 0.
			if (moveTimer%3 == 0) {
				int pos = partPosition(0);
				Projectile proj = new Projectile((byte) 3, pos>>16, pos&0x0000FFFF, 3, 100, true, damage);
				proj.setVelocityAngle(proj.lookupValue((byte) 3), 20*(moveTimer/3));
				Actor.addEnemyShot(proj);

				pos = partPosition(1);
				proj = new Projectile((byte) 3, pos>>16, pos&0x0000FFFF, 3, 100, true, damage);
				proj.setVelocityAngle(proj.lookupValue((byte) 3), 180-20*(moveTimer/3));
				Actor.addEnemyShot(proj);
			}
			break;
			
		case 3:
			// Action 3 runs on a 40-tick cycle: the last 10 ticks hold body group 3, and tick 39
			// fires one shot each from parts 8 and 9.
			if (timer%40 >= 30) {
				setBodyFrame((byte) 3, subState, false);
			}
			
			if(timer%40 == 39) {
				int pos = partPosition(8);
				Projectile proj = new Projectile((byte) 5, pos>>16, pos&0x0000FFFF, 3, 10, true, damage);
				proj.setAxisVelocity(proj.lookupValue((byte) 3), 1);
				Actor.addEnemyShot(proj);

				pos = partPosition(9);
				proj = new Projectile((byte) 5, pos>>16, pos&0x0000FFFF, 3, 10, true, damage);
				proj.setAxisVelocity(proj.lookupValue((byte) 3), 1);
				Actor.addEnemyShot(proj);
			}
			break;
		}
	}
	
	/**
	 * Unless forced, repeating the current action does nothing, so the scripts can call it every
	 * tick without restarting hand sequences.
	 */
	public void setAction(byte action, boolean force) {
		if (!force && actionState == action) return;
		actionState = action;
		
		switch(bossType) {
		case 1:
			switch(action) {
			case 0:
				leftHandFrame[0] = 3;
				leftHandFrame[1] = 0;
				
				rightHandFrame[0] = 3;
				rightHandFrame[1] = 0;
				break;
				
			case 1:
				armsActive = true;
				break;
				
			case 2:
				// The volley reuses the move timer as its 30-tick sweep counter, stops the boss
				// and hides the arms.
				moveTimer = 30;
				moveState = 0;	
				armsActive = false;
				break;
			}
			break;
		case 2:
			switch(action) {
			case 0:
				leftHandFrame[0] = 5;
				leftHandFrame[1] = 0;
				
				rightHandFrame[0] = 5;
				rightHandFrame[1] = 0;
				break;
			case 1:
				leftHandFrame[0] = 6;
				leftHandFrame[1] = 0;
				
				rightHandFrame[0] = 6;
				rightHandFrame[1] = 0;
				break;
				
			case 4:
				leftHandFrame[0] = 5;
				leftHandFrame[1] = 0;
				
				rightHandFrame[0] = 5;
				rightHandFrame[1] = 0;
				
				chargeActive = true;
				chargeFrame[0] = 7;
				chargeFrame[1] = 0;
				break;
				
			case 5:
				chargeActive = false;
				break;
			}
			break;
		}
	}

	/**
	 * Chooses the aim sequence from the horizontal gap between this hand and the player, switching
	 * only at the current sequence's last frame. Example: hand x 100 and player x 70 give a gap of
	 * 30, above 20, so sequence 6.
	 */
	private void updateHand(byte[] hand) {
		int handX;
		if(hand == leftHandFrame) {
			handX = partPosition(0)>>16;	
		} else {
			handX = partPosition(1)>>16;
		}

		int diff = handX-TankWarCanvas.player.x;

		if(diff > 20) {
			if (isFrameEnd(hand)) {
				hand[0] = 6;
				hand[1] = 0;
			}	
		} else {
			if(diff < -20) {
				if(isFrameEnd(hand)) {
					hand[0] = 18;
					hand[1] = 0;
				}
			} else {
				if(isFrameEnd(hand)) {
					hand[0] = 4;
					hand[1] = 0;
				}
			}
		}
	}
	
	/**
	 * Type 1 fires once per loop, on frame 2 of sequences 4, 6 or 18 (angles 90, 113 and 67,
	 * matching updateHand's choices), from each hand's own muzzle part. Type 2 fires on frame 0 of
	 * whatever sequence its hand shows.
	 */
	private void spawnHandAttack(byte[] hand) {
		
		int handPos = 0;
		int angle = 0;
	
		switch(bossType) {
			case 1:
				if(hand[1] != 2) return;
				
				switch(hand[0]) {
					case 4:
						if(hand == leftHandFrame) {
							handPos = partPosition(4);
						} else {
							handPos = partPosition(5);
						}															
							
						angle = 90; 
						break;
						
					case 6:
						if(hand == leftHandFrame) {
							handPos = partPosition(2);
						} else {
							handPos = partPosition(3);
						}
																												
						angle = 113; 
						break;
							
					case 18:
						if(hand == leftHandFrame) {
							handPos = partPosition(6);
						} else {
							handPos = partPosition(7);
						}							
			
						angle = 67; 
						break;
						
					default:
						return;
				}
				if(handPos != 0) {
					Projectile proj = new Projectile((byte) 3, handPos>>16, handPos&0x0000FFFF, 3, 100, true, damage);
					proj.setVelocityAngle(proj.lookupValue((byte) 3), angle);
					Actor.addEnemyShot(proj);
				}
				break;
			
			case 2:
				if (hand[1] == 0) {
					if (hand == leftHandFrame) {
						handPos = partPosition(2);
					} else {
						handPos = partPosition(3);
					}

					Projectile proj = new Projectile((byte) 3, handPos>>16, handPos&0x0000FFFF, 3, 100, true, damage);
					proj.setAxisVelocity(proj.lookupValue((byte) 3), 1);
					Actor.addEnemyShot(proj);
				}
				
				break;
		}	
	}
	/**
	 * Wraps to 0 after the last frame, using the same test as isFrameEnd, so isFrameEnd being true
	 * means the next advance wraps; frame[0] must index a sequence loaded in spriteSet.
	 */
	public void advanceFrame(byte[] frame) {
		if(frame[1] >= spriteSet.sequences[frame[0]].length-1) {
			frame[1] = 0;
		} else {
			frame[1]++;
		}
	}
	
	public void draw() {
		// After death the boss stays visible for 35 ticks while the effects play, then disappears.
		if(phase == -1 && frameCounter > 35) return;
		
		// bossType 1 is drawn by drawTypeOne, with projectile parts 10/11 and arms. bossType 2 is
		// drawn by drawTypeTwo, with charge parts 12/13.
		switch(bossType) {
		case 1:
			drawTypeOne(TankWarCanvas.screenGraphics);
			break;
		case 2:
			drawTypeTwo(TankWarCanvas.screenGraphics);
			break;
		}
		
		// Runs after drawing, so a finished pose shows its last frame once before returning to
		// group 0.
		advanceIdle();
	}
	/**
	 * Painted in order: charge parts, then the body, then the hands over it.
	 */
	private void drawTypeTwo(Graphics g) {
		if(chargeActive) {
			spriteSet.drawSequence(g, 0, (partPosition(12)>>16)-Camera.cameraX, (partPosition(12)&0x0000FFFF)-Camera.cameraY, chargeFrame[0], chargeFrame[1]);
			spriteSet.drawSequence(g, 1, (partPosition(13)>>16)-Camera.cameraX, (partPosition(13)&0x0000FFFF)-Camera.cameraY, chargeFrame[0], chargeFrame[1]);
		}
		
		spriteSet.drawSequence(g, 1, this.posX-Camera.cameraX, this.posY-Camera.cameraY, bodyFrame[0], bodyFrame[1]);
		spriteSet.drawSequence(g, 1, (partPosition(0)>>16)-Camera.cameraX, (partPosition(0)&0x0000FFFF)-Camera.cameraY, leftHandFrame[0], leftHandFrame[1]);
		spriteSet.drawSequence(g, 1, (partPosition(1)>>16)-Camera.cameraX, (partPosition(1)&0x0000FFFF)-Camera.cameraY, rightHandFrame[0], rightHandFrame[1]);
	}
	
	private void drawTypeOne(Graphics g) {
		if(projectileActive) {
			spriteSet.drawSequence(g, 0, (partPosition(10)>>16)-Camera.cameraX, (partPosition(10)&0x0000FFFF)-Camera.cameraY, projectileFrame[0], projectileFrame[1]);
			spriteSet.drawSequence(g, 1, (partPosition(11)>>16)-Camera.cameraX, (partPosition(11)&0x0000FFFF)-Camera.cameraY, projectileFrame[0], projectileFrame[1]);
		}
		
		spriteSet.drawSequence(g, 1, this.posX-Camera.cameraX, this.posY-Camera.cameraY, bodyFrame[0], bodyFrame[1]);
		
		if(armsActive) {
			spriteSet.drawSequence(g, 1, (partPosition(0)>>16)-Camera.cameraX, (partPosition(0)&0x0000FFFF)-Camera.cameraY, leftHandFrame[0], leftHandFrame[1]);
			spriteSet.drawSequence(g, 1, (partPosition(1)>>16)-Camera.cameraX, (partPosition(1)&0x0000FFFF)-Camera.cameraY, rightHandFrame[0], rightHandFrame[1]);	
		}		
	}
	
	/**
	 * Returns {x, y, w, h} in screen coordinates. Example: type 2 at (120, 48) with the camera at
	 * (0, 0) gives {87, -3, 66, 82}.
	 */
	public int[] getBounds() {
		int[] rect = new int[4];
		
		switch(bossType) {
		case 1:
			rect[0] = -58;
			rect[1] = -80;
			rect[2] = 116;
			rect[3] = 96;
			break;
			
		case 2:
			rect[0] = -33;
			rect[1] = -51;
			rect[2] = 66;
			rect[3] = 82;
			break;		
		}
		rect[0] = posX+rect[0]-Camera.cameraX;
		rect[1] = posY+rect[1]-Camera.cameraY;
	
		return rect;
	}
	
	/**
	 * Type 2 forces action 0 here; type 1 leaves actionState and phase as they were.
	 */
	public void reset() {
		switch(bossType) {
		case 1:
			setBodyFrame((byte) 0, (byte) 0, true);
			
			armsActive = true;
			
			leftHandFrame[0] = 3;
			leftHandFrame[1] = 0;
			
			rightHandFrame[0] = 3;
			rightHandFrame[1] = 0;
			
			projectileActive = false;
			break;
			
		case 2:
			setBodyFrame((byte) 0, (byte) 0, true);
			setAction((byte) 0, true);
			
			chargeActive = false;
			
			leftHandFrame[0] = 5;
			leftHandFrame[1] = 0;
			
			rightHandFrame[0] = 5;
			rightHandFrame[1] = 0;
			break;
		}
		health = maxHealth;
		frameCounter = 0;
	}
	
	/**
	 * Skips unchanged pairs unless forced, so a pose is not restarted. Pairs with no table entry,
	 * such as type 1 group 2 with variant 0, still update animState and subState but leave
	 * bodyFrame unchanged.
	 */
	private void setBodyFrame(byte state, byte action, boolean force) {
		if (!force && animState == state && subState == action) return;
		
		animState = state;
		subState = action;
		
		switch(bossType) {
		case 1:	
			switch(state) {
			case 0:
				switch(action) {
				case 0:
					bodyFrame[0] = 7;
					bodyFrame[1] = 0;
					break;
				case 1:
					bodyFrame[0] = 14;
					bodyFrame[1] = 0;
					break;	
				case 2:
					bodyFrame[0] = 15;
					bodyFrame[1] = 0;
					break;
				}
				break;
			
			case 1:
				switch(action) {
				case 0:
					bodyFrame[0] = 11;
					bodyFrame[1] = 0;
					break;
				case 1:
					bodyFrame[0] = 12;
					bodyFrame[1] = 0;
					break;	
				case 2:
					bodyFrame[0] = 13;
					bodyFrame[1] = 0;
					break;
				}
				break;
				
			case 2:
				switch(action) {
				case 1:
					bodyFrame[0] = 8;
					bodyFrame[1] = 0;
					break;	
				case 2:
					bodyFrame[0] = 9;
					bodyFrame[1] = 0;
					break;
				}
				break;
			
			case 3:
				switch(action) {
				case 2:
					bodyFrame[0] = 16;
					bodyFrame[1] = 0;
					break;
				}
				break;
			}
			break;
		
		case 2:	
			switch(state) {
			case 0:
				switch(action) {
				case 0:
					bodyFrame[0] = 0;
					bodyFrame[1] = 0;
					break;
				case 1:
					bodyFrame[0] = 3;
					bodyFrame[1] = 0;
					break;	
				case 2:
					bodyFrame[0] = 4;
					bodyFrame[1] = 0;
					break;
				}
				break;
			case 1:
				switch(action) {
				case 0:
					bodyFrame[0] = 1;
					bodyFrame[1] = 0;
					break;
				case 1:
					bodyFrame[0] = 2;
					bodyFrame[1] = 0;
					break;	
				case 2:
					bodyFrame[0] = 2;
					bodyFrame[1] = 0;
					break;
				}
				break;
			}
			break;
		}
	}
	
	/**
	 * getBounds is camera-relative, so the rectangle given here must be in screen coordinates too.
	 */
	public boolean collidesWith(int x, int y, int w, int h) {
		int[] bounds = this.getBounds();
		return Actor.rectOverlap(bounds[0], bounds[1], bounds[2], bounds[3], x, y, w, h);
		
	}
	
	/**
	 * Health may go below zero here; update handles death on its next call. For both variants body
	 * group 1 is invulnerable, so further hits are ignored until advanceIdle ends the pose.
	 */
	public void takeDamage(int damage) {
		if (isInvulnerable()) return;
		
		health -= damage;
		this.setBodyFrame((byte) 1, subState, false);
	}
	
	/**
	 * Returns one-shot poses to group 0 once their last frame is reached: groups 1-3 for type 1
	 * and group 1 for type 2.
	 */
	public void advanceIdle() {
		switch(bossType) {
		case 1:
			switch(animState) {
			case 1:
			case 2:
			case 3:
				if (isFrameEnd(bodyFrame)) {
					setBodyFrame((byte) 0, subState, false);
				}			
				break;
			}
			break;
	
		case 2:
			switch(animState) {
			case 1:
				if (isFrameEnd(bodyFrame)) {
					setBodyFrame((byte) 0, subState, false);
				}	
				break;
			}
			break;
		}
	}
	
	private boolean isFrameEnd(byte[] frame) {
		if(frame[1] >= spriteSet.sequences[frame[0]].length -1) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Type 1 is immune in body groups 1 and 2; type 2 is immune in group 1 and throughout actions
	 * 4 and 5, so a type 2 boss mid-drop takes no damage.
	 */
	public boolean isInvulnerable() {
		switch(bossType) {
		case 1:
			switch(animState) {
			case 1:
			case 2:
				return true;
				
			default:
				return false;
			}
			
		case 2:
			if(!(actionState == 4 || actionState == 5)) {
				if(animState == 1) {
					return true;
				}
			} else {
				return true;
			}
			break;
		}
		return false;
	}
}
