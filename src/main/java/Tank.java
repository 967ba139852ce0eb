import javax.microedition.lcdui.Graphics;

public class Tank extends Actor {
	/**
	 * Whether or not the player is moving, this is used for the special areas
	 */
	private byte moving;
	/**
	 * The direction the player is facing, always one of the 4 directions compassed
	 */
	private int moveDirection;
	private int form;
	private int maxShotCooldown = 10;
	/**
	 * If this is 0 or below, the player can shoot
	 */
	private int shotCooldown;
	public int level;
	public int bombCount = 5;
	/**
	 * Frames left until the current action ends
	 */
	public int actionTimer;
	public byte action = -1;
	public byte actionFrame;
	private byte animFrame;
	public int offsetX;
	public int offsetY;
	
	public Tank(int speed) {
		this.speed = speed;
		width = 32;
		height = 32;
		
		setState(0, 0, true);
		setLevel(1);
		experience = 0;
	}
	
	public void loadSprite() {
		int form = -1;
		
		// Stages 3 and 4 use hero_1, the others hero_0
		switch (TankWarCanvas.stage) {
		case 0:
		case 1:
		case 2:
		case 5:
		case 6:
			form = 0;
			break;
		case 3:
		case 4:
			form = 1;
			break;
		default:
		}
		
		// Reloading is skipped when the stage keeps the same sprite form.
		if (this.form == form && animations != null) {
			return;
		}
		
		this.form = form;
		// Destroy the old sprite data
		animations = null;
		// The old sheet is dropped before collecting so it can be freed before the new one is
		// loaded.
		System.gc();
		animations = new AnimationSheet("/hero_" + form + ".png", "/hero_" + form + ".bin");
	}
	
	public void setAction(byte action) {
		if (state == 5) {
			return;
		}
		// Actions 0, 1, 2 and 5 take effect at once, the others last until actionTimer runs out
		switch (action) {
		case 0: // Restore a third of the maximum health
			health += fullHealth / 3;
			if (health > fullHealth) {
				health = fullHealth;
			}
			break;
		case 1: // Restore two thirds of the maximum health
			health += 2 * fullHealth / 3;
			if (health > fullHealth) {
				health = fullHealth;
			}
			break;
		case 2: // Full health
			health = fullHealth;
			break;
		case 3:
			// Undo the running action first, so a damage or step boost from an earlier action is
			// not kept when a new one replaces it.
			resetAction();
			attackDamage = 2 * (20 + level * 5);
			this.action = action;
			actionTimer = 120;
			break;
		case 4:
			// Temporary invulnerability
			resetAction();
			this.action = action;
			actionTimer = 120;
			break;
		case 5: // One more bomb
			if (bombCount < 99) {
				bombCount++;
			}
			break;
		case 6:
			// Doubles the movement step
			resetAction();
			speed = 8;
			this.action = action;
			actionTimer = 120;
			break;
		case 9: // Reversed controls
			resetAction();
			this.action = action;
			actionTimer = 120;
			break;
		case 10: // The player cannot move
			resetAction();
			this.action = action;
			actionTimer = 60;
			break;
		case 14: // Level up
			resetAction();
			this.action = action;
			actionTimer = 40;
			break;
		case 11:
		case 12:
			resetAction();
			this.action = action;
			actionTimer = 120;
			break;
		default:
		}
		
		actionFrame = 0;
	}
	
	private void resetAction() {
		switch (action) {
		// Deactivate the action
		case 3:
			// Restores the value setLevel gives, halving the boost from action 3.
			attackDamage = 20 + level * 5;
			break;
		case 6:
			// Back to the normal movement step after action 6 doubled it to 8.
			speed = 4;
			break;
		default:
		}
		action = -1;
	}
	
	private void handleInput() {
		if (TankWarCanvas.checkKeyHistory()) {
			GameUtils.cheatEnabled = !GameUtils.cheatEnabled;
		}
		
		if (state == 5) {
			return;
		}
		
		if (Camera.isSpecialState()) {
			switch(TankWarCanvas.keyState) {
			case 4: // Left
				moveDirection = 2;
				moving = 1;
				return;
			case 8: // Right
				moveDirection = 3;
				moving = 1;
				return;
			case 1: // Up
				moveDirection = 0;
				moving = 1;
				return;
			case 2: // Down
				moveDirection = 1;
				moving = 1;
				return;
			case 256:
				// Bomb
				dropBombs();
				TankWarCanvas.clearKeys();
				return;
			default:
			}
			
			moving = 0;
			setState(0, 0, false);
		} else {
			switch(TankWarCanvas.keyState) {
			case 1:
				// Move the player up
				setState(1, action == 9 ? 1 : 0, false);
				return;
			case 2:
				setState(1, action == 9 ? 0 : 1, false);
				return;
			case 4:
				setState(1, action == 9 ? 3 : 2, false);
				return;
			case 8:
				setState(1, action == 9 ? 2 : 3, false);
				return;
			case 16:
				// Fire a projectile.
				shoot();
				TankWarCanvas.clearKeys();
				return;
			case 256:
				// Bomb
				dropBombs();
				TankWarCanvas.clearKeys();
				return;
			default:
			}
			
			// The player's not trying to go anywhere, return to idle state
			setState(0, facing, false);
		}
	}
	
	public void setArea(int area) {
		// Teleports the player to a specified location
		int newX = 0;
		int newY = 0;
		
		switch (area) {
		case 0:
			newX = 48;
			newY = 800;
			setState(0, 0, true);
			break;
		case 1:
			newX = 112;
			newY = 112;
			setState(0, 3, true);
			break;
		case 2:
		case 6:
			newX = Camera.mapWidth / 2;
			newY = Camera.mapHeight - height;
			setState(0, 0, true);
			break;
		case 3:
			newX = 64;
			newY = 640;
			setState(0, 3, true);
			break;
		case 4:
			newX = 784;
			newY = 832;
			setState(0, 0, true);
			break;
		case 5:
			newX = 240;
			newY = 464;
			setState(0, 0, true);
			break;
		// An unknown area moves the player to 0, 0 without changing state.
		default:
			break;
		}
		
		x = newX;
		y = newY;
		Camera.setCameraCenter(newX, newY);
	}
	
	/**
	 * Handles input, movement and the action timer once per frame.
	 */
	public void update() {
		if (shotCooldown > 0) {
			// Counting down before input lets a shot fire on the same frame the cooldown reaches
			// 0.
			shotCooldown--;
		}
		// Handle input: update the movement or attacking status
		handleInput();
		
		// The new position the player wanted to be at
		int newY = y;
		int newX = x;
		
		boolean canMove = false;
		
		if (Camera.isSpecialState()) {
			if (Camera.boss.phase == -1) {
				return;
			}
			
			// The player fires on its own in the special areas
			shoot();
			
			if (moving == 1 && state != 5) {
				// Move the player
				switch (moveDirection) {
				// Special areas steer by moveDirection and the moving flag, not by facing and state.
				case 0: // North
					newY -= speed;
					break;
				case 1: // South
					newY += speed;
					break;
				case 2: // West
					newX -= speed;
					break;
				case 3: // East
					newX += speed;
					break;
				default:
					break;
				}
			}
		} else if (state == 1) {
			switch (facing) {
			case 0: // North
				newY -= speed;
				break;
			case 1: // South
				newY += speed;
				break;
			case 2: // West
				newX -= speed;
				break;
			case 3: // East
				newX += speed;
				break;
			default:
				break;
			}
		}
		
		// Determine whether the player can move to the new position
		if (GameUtils.cheatEnabled) {
			// While this flag is on, every movement check is skipped.
			canMove = true;
		} else if (Camera.isSpecialState()) {
			// Stop moving at the edges of the map
			if (Camera.isOutsideView(newX, newY)) {
				canMove = false;
			} else {
				canMove = true;
			}
		} else {
			if (action == 10) {
				// The player cannot move during this action
				canMove = false;
			} else {
				if (Camera.hitsRect(getBounds(x, y), getBounds(newX, newY), facing)) {
					// Rect is solid, cannot walk
				} else {
					// The move is allowed only if the loop reaches index 0 without finding a
					// living monster overlapping the new bounds.
					int i = Camera.monsters.length - 1;
					
					for (; i >= 0; i--) {
						if (Camera.monsters[i].health > 0 && boundsOverlap(getBounds(newX, newY), Camera.monsters[i].getBounds(Camera.monsters[i].x, Camera.monsters[i].y))) {
							break;
						}
						
						if (i == 0) {
							// No living monster is in the way
							canMove = true;
						}
					}
				}
			}
		}
		
		if (canMove) {
			// Update the player's location.
			this.x = newX;
			this.y = newY;
		}
		
		if (actionTimer > 0) {
			actionTimer--;
			
			// The action's effect is undone exactly on the frame the timer runs out.
			if (actionTimer == 0) {
				resetAction();
			}
		}
		die();
	}
	
	public void shoot() {
		if (shotCooldown <= 0 && state != 5) {
			int type = form == 0 ? 0 : 6;
			
			Projectile projectile = new Projectile((byte) type, getShotPosition() >> 16, getShotPosition() & 0xFFFF, facing, shotLifetime, Camera.isSolidAt(x, y), attackDamage);
			
			if (GameUtils.cheatEnabled) {
				projectile.damage = 10000;
			}
			
			projectile.setAxisVelocity(projectile.lookupValue((byte) 3), facing);
			Actor.addPlayerShot(projectile);

			shotCooldown = maxShotCooldown;
			setState(3, facing, false);
		}
	}
	
	public void takeDamage(int damage) {
		// No damage while state is 4 or during actions 4 and 14, so a single hit cannot be applied
		// twice in a row.
		if (state != 4 && action != 4 && action != 14) {
			setState(4, facing, false);
			health -= damage;
		}
	}
	
	/**
	 * Where the fire comes out from.
	 * @return The position where fire should come out
	 */
	public final int getShotPosition() {
		int offsetX = 0, offsetY = 0;
		
		switch (facing) {
		case 0: // North
			offsetY = -27;
			break;
		case 1: // South
			offsetY = 20;
			break;
		case 2: // West
			offsetX = -26;
			offsetY = -7;
			break;
		case 3: // East
			offsetX = 26;
			offsetY = -7;
			break;
		default:
		}
		
		// Packs x into the high 16 bits and y into the low 16 bits. Callers unpack with >> 16 and
		// & 0xFFFF, so the y part must stay within 0..65535. Example: x=100, y=200 facing north
		// gives (100 << 16) + 173.
		return ((offsetX + x) << 16) + (offsetY + y);
	}
	
	public final int getSlashPosition() {
		int offsetX = 0, offsetY = 0;
		
		switch (facing) {
		case 0: // North
			offsetY = 26;
			break;
		case 1: // South
			offsetY = -24;
			break;
		case 2: // West
			offsetX = 26;
			break;
		case 3: // East
			offsetX = -26;
			break;
		default:
		}
		
		return ((offsetX + x) << 16) + (offsetY + y);
	}
	
	public void dropBombs() {
		if (bombCount <= 0) {
			return;
		}
		
		// Shockwave count is (level / 5 + 2) * 3, capped at 18. Level 1 fires 6 at 0, 60, ... 300
		// degrees, level 10 fires 12, and level 20 and above fire 18.
		int waveCount = (level / 5) + 2;
		
		if (waveCount * 3 > 18) {
			waveCount = 18;
		} else {
			waveCount *= 3;
		}
		
		// Spread the shockwaves evenly
		// in all directions
		int noFired = -1;
		
		while (++noFired < waveCount) {
			Projectile projectile = new Projectile((byte) 2, x, y, -1, shotLifetime, Camera.isSolidAt(x, y), attackDamage);
			projectile.setVelocityAngle(projectile.lookupValue((byte) 3), noFired * 360 / waveCount);
			Actor.addPlayerShot(projectile);
		}
		
		Projectile p = Actor.enemyShotsHead;
		
		while (p != null) {
			p.explode();
			p = p.next;
		}
		
		bombCount--;
	}
	
	public void draw() {
		int drawFacing = facing == 2 ? 0 : 1;
		
		if (TankWarCanvas.animPhase) {
			offsetX = GameUtils.randomInt(-1, 0);
			offsetY = GameUtils.randomInt(0, 1);
		}
		
		if (Camera.isSpecialState()) {
			TankWarCanvas.screenGraphics.drawImage(Camera.cloudImage, x - Camera.cameraX + offsetX, y - Camera.cameraY + 7 + offsetY, Graphics.HCENTER | Graphics.VCENTER);
		}
		
		if (animFrame >= 0 && state != 5) {
			// Draw the effect at the slash position
			TankWarCanvas.effectSheet.drawSequence(TankWarCanvas.screenGraphics, drawFacing, (getSlashPosition() >> 16) - Camera.cameraX, (getSlashPosition() & 0xFFFF) - Camera.cameraY, (byte) 4, animFrame);
		}
		
		if (TankWarCanvas.animPhase) {
			animFrame++;
		}
		
		if (animFrame >= TankWarCanvas.effectSheet.sequences[4].length) {
			// Reset animation
			if (state == 0) {
				// Starting at -5 leaves a pause of five animation ticks before the effect shows
				// again while idle.
				animFrame = -5;
			} else {
				animFrame = 0;
			}
		}
		
		super.draw();
		
		if (state == 3 && !Camera.isSpecialState() && form == 0) {
			// Draw attack
			TankWarCanvas.effectSheet.drawSequence(TankWarCanvas.screenGraphics, drawFacing, (getShotPosition() >> 16) - Camera.cameraX, (getShotPosition() & 0xFFFF) - Camera.cameraY, muzzleFlashAnim, muzzleFlashFrame);
			
			if (TankWarCanvas.animPhase) {
				muzzleFlashFrame++;
			}
		}
		
		if (action != -1 && actionTimer > 0) {
			// Draw actions
			
			if (TankWarCanvas.animPhase) {
				actionFrame++;
			}
			
			// Wrap the overlay frame so it never indexes past its sequence.
			if (actionFrame > TankWarCanvas.resSheet.sequences[action].length - 1) {
				actionFrame = 0;
			}
			
			// Action 11 has no overlay drawn.
			if (action != 11) {
				int y = this.y;
				
				if (action == 14) {
					y = y - Camera.cameraY - 5;
				} else {
					y = y - Camera.cameraY - height;
				}
				
				TankWarCanvas.resSheet.drawSequence(TankWarCanvas.screenGraphics, 1, x - Camera.cameraX, y, action, actionFrame);
			}
		}
	}
	
	public void addExperience(int xp) {
		if (level >= 30) {
			// Cap out at level 30
			return;
		}
		
		if (state == 5) {
			return;
		}
		
		experience += xp;
		
		if (experience >= levelUpExperience) {
			// The leftover carries into the next level. The threshold is taken from
			// levelUpExperience before setLevel raises it, and one call gains at most one level.
			experience -= levelUpExperience;
			
			// Level up first starts action 14, which also blocks damage for 40 frames.
			setAction((byte) 14);
			bombCount += 5;
			if (bombCount > 99) {
				bombCount = 99;
			}
			
			// Level up, increase level
			setLevel(level + 1);
		}
	}
	
	public void setLevel(int level) {
		if (level > 30) {
			level = 30;
		}
		
		// Adjust the player stats
		this.level = level;
		
		// Adjust attack damage
		attackDamage = 20 + level * 5;
		// Health is refilled and capped at fullHealth everywhere, and addExperience compares
		// against levelUpExperience. At level 1 both are 100, attackDamage is 25, shotLifetime is
		// 10 and maxShotCooldown is 10. At level 30 maxShotCooldown is 4.
		fullHealth = 90 + 10 * level;
		health = fullHealth;
		levelUpExperience = 80 + level * 20;
		shotLifetime = 10 + (level / 2);
		maxShotCooldown = 10 - level / 5;
	}
	
	public void reset() {
		resetAction();
		setLevel(1);
		experience = 0;
		bombCount = 5;
		setArea(TankWarCanvas.stage);
		setState(0, facing, true);
	}
	
	public void respawn() {
		resetAction();
		setArea(TankWarCanvas.stage);
		setState(0, facing, true);
		// Unlike reset, level, experience and bombs are kept.
		health = fullHealth;
	}
}
