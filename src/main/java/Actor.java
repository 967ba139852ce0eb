/**
 * Stores an actor's position, size, health and animation state, and keeps two static singly linked
 * lists of projectiles, one for player shots and one for enemy shots. setState picks a sequence
 * from facing and state and restarts it. draw renders the current frame relative to the camera and
 * advances it, looping in states 0 and 1 and playing once in states 3 and 4. die and updateAll
 * handle the per-tick work: finishing one-shot states and death, and drawing, updating and pruning
 * both lists.
 */
public class Actor {
	public int health;
	public int x;
	public int y;
	public int width;
	public int height;
	public int speed;
	public int facing;
	public int state; // 5 = destroyed
	public int fullHealth;
	public int experience;
	public int levelUpExperience = 100;
	public int attackDamage;
	public int shotLifetime = 10;
    public AnimationSheet animations;
    public byte animIndex;
    public byte frameIndex;
    /**
     * Set by advanceFrame once a one-shot sequence holds on its last frame, and by every loopFrame
     * call; setState clears it and checks it before leaving states 3 and 4.
     */
    public boolean animEnded;
    /**
     * Set to 1, 2 or 3, by facing, only when setState enters state 3.
     */
    public byte muzzleFlashAnim;
    public byte muzzleFlashFrame;
    //投射物链表
    public static Projectile playerShotsHead;
    public static Projectile enemyShotsHead;
    
	
	//绘制并推进动画帧
    public void draw() {
        // Facing 2 draws with flip flag 0 and any other facing with 1.
        int drawFacing = (this.facing == 2) ? 0 : 1;
        this.animations.drawSequence(TankWarCanvas.screenGraphics, drawFacing, this.x - Camera.cameraX, this.y - Camera.cameraY, this.animIndex, this.frameIndex);
        // Frames move only on ticks where TankWarCanvas.animPhase is set; states 2 and 5 hold
        // their frame.
        switch (this.state) {
            case 0:
            case 1:
                if (TankWarCanvas.animPhase) this.loopFrame();
                break;
            case 3:
            case 4:
                if (TankWarCanvas.animPhase) this.advanceFrame();
                break;
            case 2:
            default:
                break;
        }
    }
    /**
     * Unlinks nodes whose alive flag is false and draws then updates the rest, so a shot that dies
     * during this pass is removed on the next call. Fragments pushed onto the enemy list during
     * the player walk are handled in this same call; fragments pushed during the enemy walk sit
     * before the current node and wait for the next call.
     */
    public static final void updateAll() {
        Projectile act = Actor.playerShotsHead;
        Projectile prev = act;
        while (act != null) {
            if (!act.alive) {
                // prev is left on the old head here, but it is reassigned at the next live node,
                // before the non-head branch can run.
                if (act == Actor.playerShotsHead) {
                    Actor.playerShotsHead = act.next;
                    act.next = null;
                    act = Actor.playerShotsHead;
                    continue;
                }
                // prev.next is the dead node: read its successor first, clear its link, then join
                // prev to the successor without moving prev.
                act = act.next;
                prev.next.next = null;
                prev.next = act;
                continue;
            }
            act.draw(TankWarCanvas.screenGraphics);
            act.update();
            prev = act;
            act = act.next;
        }
        Projectile inact = Actor.enemyShotsHead;
        prev = inact;
        while (inact != null) {
            if (!inact.alive) {
                if (inact == Actor.enemyShotsHead) {
                    Actor.enemyShotsHead = inact.next;
                    inact.next = null;
                    inact = Actor.enemyShotsHead;
                    continue;
                }
                inact = inact.next;
                prev.next.next = null;
                prev.next = inact;
                continue;
            }
            inact.draw(TankWarCanvas.screenGraphics);
            inact.update();
            prev = inact;
            inact = inact.next;
        }
    }
    /**
     * Pushes onto the front in constant time and marks the shot to be tested against monsters or
     * the boss instead of the player.
     */
    public static final void addPlayerShot(Projectile node) {
        node.next = Actor.playerShotsHead;
        Actor.playerShotsHead = node;
        node.hitsEnemies = true;
    }
    public static final void addEnemyShot(Projectile node) {
        node.next = Actor.enemyShotsHead;
        Actor.enemyShotsHead = node;
        node.hitsEnemies = false;
    }
    /**
     * Detaches the list first, then breaks each next link so the former nodes stop referencing one
     * another.
     */
    public static final void clearPlayerShots() {
        Projectile head = playerShotsHead;
        playerShotsHead = null;
        while (head != null) {
            Projectile next = head.next;
            head.next = null;
            head = next;
        }
    }
    public static final void clearEnemyShots() {
        Projectile head = enemyShotsHead;
        enemyShotsHead = null;
        while (head != null) {
            Projectile next = head.next;
            head.next = null;
            head = next;
        }
    }
	/**
	 * A one-shot state 3 or 4 returns to state 0 once its animation has ended. Then zero or
	 * negative health calls TankWarCanvas.addEffect at y plus half the height and enters state 5;
	 * the state check keeps this from repeating.
	 */
	public final void die() {
	    switch (this.state) {
	        case 3:
	        case 4:
	            if (this.animEnded) {
	                this.setState(0, this.facing, false);
	            }
	            break;
	    }
	    if (this.health <= 0 && this.state != 5) {
	    	TankWarCanvas.addEffect((byte) 0, this.x, this.y + this.height / 2, 1);
            this.setState(5, this.facing, false);
	    }
	}
	 /**
	  * Without force, the same state and facing is a no-op, state 5 is never left, and states 3
	  * and 4 are left early only for state 5. force skips these checks and restarts the sequence
	  * even if nothing changed.
	  */
	 public final void setState(int newState, int dir, boolean force) {
	        int seqIndex = 0;
	        if (!force) {
	            if (this.state == newState && this.facing == dir) {
	                return;
	            }
	            if (newState != 5) {
		            switch (this.state) {
		                case 3:
		                case 4:
		                    if (!this.animEnded) {
		                        return;
		                    }
		                    break;
		                case 5:
		                    return;
		                case 0:
		                case 1:
		                case 2:
		                default:
		                    break;
		            }
		        }
	        }
	        this.state = newState;
	        this.facing = dir;
	        // Facing 1 uses sequences 5 to 9, facing 0 uses 10 to 14, and facings 2 and 3 use 0 to
	        // 4; facing 0 with state 3 gives 13 and muzzle flash 3. State 2, or a facing outside 0
	        // to 3, leaves 0.
	        switch (this.facing) {
	            case 1: {
	                switch (this.state) {
	                    case 0: {
	                        seqIndex = 6;
	                        break;
	                    }
	                    case 1: {
	                        seqIndex = 5;
	                        break;
	                    }
	                    case 3: {
	                        this.muzzleFlashAnim = 2;
	                        seqIndex = 8;
	                        break;
	                    }
	                    case 4: {
	                        seqIndex = 7;
	                        break;
	                    }
	                    case 5: {
	                        seqIndex = 9;
	                        break;
	                    }
	                }
	                break;
	            }
	            case 0: {
	                switch (this.state) {
	                    case 0: {
	                        seqIndex = 11;
	                        break;
	                    }
	                    case 1: {
	                        seqIndex = 10;
	                        break;
	                    }
	                    case 3: {
	                        this.muzzleFlashAnim = 3;
	                        seqIndex = 13;
	                        break;
	                    }
	                    case 4: {
	                        seqIndex = 12;
	                        break;
	                    }
	                    case 5: {
	                        seqIndex = 14;
	                        break;
	                    }
	                }
	                break;
	            }
	            case 2:
	            case 3: {
	                switch (this.state) {
	                    case 0: {
	                        seqIndex = 1;
	                        break;
	                    }
	                    case 1: {
	                        seqIndex = 0;
	                        break;
	                    }
	                    case 3: {
	                        this.muzzleFlashAnim = 1;
	                        seqIndex = 3;
	                        break;
	                    }
	                    case 4: {
	                        seqIndex = 2;
	                        break;
	                    }
	                    case 5: {
	                        seqIndex = 4;
	                        break;
	                    }
	                }
	                break;
	            }
	        }
	        this.animIndex = (byte) seqIndex;
	        this.animEnded = false;
	        this.frameIndex = 0;
	        switch (this.state) {
	            case 3: {
	                this.muzzleFlashFrame = 0;
	            }
	        }
	    }

	
	/**
	 * Holds on the last frame: with 4 frames it steps 0, 1, 2, 3 and sets animEnded on the next
	 * call made at frame 3.
	 */
	public final void advanceFrame() {
        if (this.frameIndex < this.animations.sequences[this.animIndex].length - 1) {
            this.animEnded = false;
            ++this.frameIndex;
        } else {
            this.animEnded = true;
        }
    }

    /**
     * With 3 frames it steps 0, 1, 2, 0; animEnded is true after every call.
     */
    public final void loopFrame() {
        this.animEnded = true;
        ++this.frameIndex;
        if (this.frameIndex >= this.animations.sequences[this.animIndex].length) {
            this.frameIndex = 0;
        }
    }
	/**
	 * Returns {left, top, width, height} centred on (cx, cy): width 30 and height 24 give {cx-15,
	 * cy-12, 30, 24}, or {cx-10, cy-8, 20, 16} while Camera.isSpecialState() holds.
	 */
	public int[] getBounds(int cx, int cy) {
        int[] bounds = new int[4];
        if (Camera.isSpecialState()) {
        	 bounds[0] = cx - this.width / 3;
             bounds[1] = cy - this.height / 3;
             bounds[2] = 2 * this.width / 3;
             bounds[3] = 2 * this.height / 3;
        } else {	
            bounds[0] = cx - this.width / 2;
            bounds[1] = cy - this.height / 2;
            bounds[2] = this.width;
            bounds[3] = this.height;
        }
        return bounds;
    }
	public boolean collidesWith(int ox, int oy, int ow, int oh) {
        int[] bounds = this.getBounds(this.x, this.y);
        return Actor.rectOverlap(bounds[0], bounds[1], bounds[2], bounds[3], ox, oy, ow, oh);
    }
	/**
	 * Edges are inclusive, so touching boxes overlap: x 0 width 10 against x 10 passes, since 10
	 * <= 0 + 10.
	 */
	public static final boolean rectOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        return by + bh >= ay && by <= ay + ah && bx + bw >= ax && bx <= ax + aw;
    }
	public static final boolean boundsOverlap(int[] a, int[] b) {
        return b[1] + b[3] >= a[1] && b[1] <= a[1] + a[3] && b[0] + b[2] >= a[0] && b[0] <= a[0] + a[2];
    }
}
