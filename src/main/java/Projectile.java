/*
 * Models one shot or effect that moves in 8-bit fixed point, animates from the shared effect sheet
 * and is chained into Actor's lists through next. Actor.updateAll calls draw, which advances the
 * frame and clears alive when an explosion ends. It then calls update, which moves the shot,
 * counts down its lifetime, tests walls and targets, and calls explode. explode swaps in the
 * explosion sequence and stops motion; kind 5 also scatters six fragments onto the enemy list.
 */
import javax.microedition.lcdui.Graphics;

public class Projectile {
	
    public int x;             // X position
    public int y;             // Y position
    public byte kind;          // Projectile kind ID
    public int damage;        // Damage dealt on a hit
    /**
     * update derives x and y from these by shifting right 8, so only these fields carry sub-pixel
     * motion.
     */
    private int fixedX;         // Position multiplied by 256
    private int fixedY;         // Position multiplied by 256
    public int velX;          // Velocity multiplied by 256
    public int velY;          // Velocity multiplied by 256
    public boolean alive;           // Whether projectile is alive
    public int ttl;           // Time to live (ticks)
    public boolean stopsAtWalls;    // Uses the stricter blocking check
    public boolean hitsEnemies;    // True = hits enemies, false = hits player
    public int variant;          // Direction variant
    public boolean exploded;        // Whether projectile has exploded/hit
    public Projectile next;
    //动画相关
    public byte animIndex;
    public byte frame;
    private AnimationSheet sheet;
    
    /**
     * Kinds 0, 1, 4 and 6 choose their sequence by variant, with 2 and 3 sharing one; kind 6 uses
     * 20, 22 and 21 where kinds 1 and 4 use 6, 7 and 5. Kinds 2 and 3 use 15 and kind 5 uses 19;
     * anything else keeps 0.
     */
    public Projectile(byte kind, int x, int y, int variant, int lifetime, boolean stopsAtWalls, int damage) {
    	sheet = TankWarCanvas.effectSheet;
    	this.kind = kind;
    	this.ttl = lifetime;
    	this.variant = variant;
    	this.stopsAtWalls = stopsAtWalls;
    	this.x = x;
    	this.y = y;
    	this.fixedX = x << 8;
    	this.fixedY = y << 8;
    	this.alive = true;
    	this.damage = damage;
    	switch (kind) {
            case 0: {
                switch (this.variant) {
                    case 0: {
                        this.animIndex = 8;
                        break;
                    }
                    case 1: {
                        this.animIndex = 10;
                        break;
                    }
                    case 2: 
                    case 3: {
                        this.animIndex = 9;
                        break;
                    }
                }
                break;
            }
            case 1:
            case 4:
            case 6: {
                switch (this.variant) {
                    case 0: {
                        this.animIndex = (byte) (kind == 6 ? 20 : 6);
                        break;
                }
                case 1: {
                    this.animIndex = (byte) (kind == 6 ? 22 : 7);
                    break;
                }
                case 2: 
                case 3: {
                    this.animIndex = (byte) (kind == 6 ? 21 : 5);
                    break;
                }
            }
            break;
        }
        case 2: 
        case 3: {
            this.animIndex = 15;
            break;
        }
        case 5: {
            this.animIndex = 19;
        }
    }
    }

    /**
     * Creates a display-only projectile: kind and movement stay at their defaults here.
     */
    public Projectile(byte animIndex, int x, int y, int variant) {
        sheet = TankWarCanvas.effectSheet;
        this.animIndex = animIndex;
        this.variant = variant;
        // fixedX and fixedY stay 0 here, so x and y last only until update recomputes them.
        this.x = x;
        this.y = y;
        this.alive = true;
    }
//type 3: speed, type 4: explosion animation index
    public final int lookupValue(byte type) {
        // Types other than 3 and 4 return 0, as does type 4 for a kind outside 0 to 6. A speed of
        // 800 is 3.125 pixels per update and 2000 about 7.8.
        int amount = 0;
        switch (type) {
            case 3: {
                switch (this.kind) {
                    case 3: {
                        amount = 800;
                        break;
                    }
                    default: {
                        amount = 2000;
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (this.kind) {
                    case 0: {
                        amount = 11;
                        break;
                    }
                    case 1: 
                    case 2: 
                    case 3: 
                    case 4: 
                    case 5: {
                        amount = 12;
                        break;
                    }
                    case 6: {
                        amount = 23;
                    }
                }
                break;
            }
        }
        return amount;
    }
  //axis 0-3 分别为上下左右
    public void setAxisVelocity(int speed, int axis) {
        // Only one component changes, so calls for a vertical and a horizontal axis combine into a
        // diagonal.
        switch (axis) {
            case 0: {
                this.velY = -speed;
                break;
            }
            case 1: {
                this.velY = speed;
                break;
            }
            case 2: {
                this.velX = -speed;
                break;
            }
            case 3: {
                this.velX = speed;
                break;
            }
        }
    }
    //按角度设置速度
    public void setVelocityAngle(int speed, int degrees) {
        // The shift divides each product by 256 rounding toward negative infinity, so negative
        // components round down.
        this.velX = speed * GameUtils.cos(degrees) >> 8;
        this.velY = speed * GameUtils.sin(degrees) >> 8;
    }

    public void draw(Graphics g) {
    	int drawFacing;
        drawFacing = (variant == 2) ? 0 : 1;    	
        sheet.drawSequence(TankWarCanvas.screenGraphics, drawFacing, x - Camera.cameraX, y - Camera.cameraY, animIndex, frame);
    	if (TankWarCanvas.animPhase) {
            ++frame;
            if (frame >= sheet.sequences[animIndex].length) {
                // An exploded shot dies after its explosion's last frame and is unlinked on
                // Actor.updateAll's next pass; a flying shot loops.
                if (exploded) {
                    alive = false;
                } else {
                    frame = 0;
                }
            }
        }
    }
    public void update() {
        fixedX += velX;
        fixedY += velY;
        --ttl;
        x = fixedX >> 8;
        y = fixedY >> 8;
        // ttl is tested with ==, so lifetime 10 explodes on the tenth update. This runs before the
        // hit test, so a shot that times out or is blocked this tick deals no damage.
        if (ttl == 0 || isBlocked()) {
            explode();
        }
        if (hitsEnemies) {
            if (!exploded) {
                if (!Camera.isSpecialState()) {
                    // Only monsters with positive health are tested, from the last index down,
                    // against a 4 by 4 box centred on the shot; the first hit takes the damage and
                    // ends the search.
                    for (int n = Camera.monsters.length - 1; n >= 0; --n) {
                        if (Camera.monsters[n].health > 0 && Camera.monsters[n].collidesWith(x - 2, y - 2, 4, 4)) {
                        	Camera.monsters[n].takeDamage(damage);
                            explode();
                            break;
                        }
                    }
                } else if (Camera.boss.hashCode() > 0 && Camera.boss.collidesWith(x - 2, y - 2, 4, 4)) {
                	Camera.boss.takeDamage(damage);
                    explode();
                }
            }
        } else if (kind != 5 && !exploded && TankWarCanvas.player.collidesWith(x - 2, y - 2, 4, 4) && TankWarCanvas.player.state != 4) {
        	TankWarCanvas.player.takeDamage(damage);
            explode();
        }
        if (Camera.isOutsideView(x, y)) {
            alive = false;
        }
    }
    public void explode() {
        // Repeat calls return here, so a shot explodes and bursts at most once.
        if (exploded) {
            return;
        }
        animIndex = (byte) lookupValue((byte) 4);
        frame = 0;
        velX = 0;
        velY = 0;
        exploded = true;
        if (kind == 5) {
            // Six kind 3 fragments at 0, 60, ... 300 degrees, with speed 800, lifetime 100 and the
            // parent's damage, always go on the enemy list.
            for (int deg = 0; deg < 360; deg += 60) {
                Projectile frag = new Projectile((byte) 3, x, y, 3, 100, true, damage);
                frag.setVelocityAngle(frag.lookupValue((byte) 3), deg);
                Actor.addEnemyShot(frag);
            }
        }
    }
    public boolean isBlocked() {
        if (exploded) {
            return false;
        }
        byte tile = Camera.getTileType(this.x, this.y);
        if (this.stopsAtWalls) {
            // && binds before ||, so the stricter check blocks when tile is 1, or when
            // Camera.isSolidAt is false and tile is not 6. The other check needs isSolidAt false
            // and tile 1 together.
            if (!Camera.isSolidAt(this.x, this.y) && tile != 6 || tile == 1) {
                return true;
            }
        } else {
            if (!Camera.isSolidAt(this.x, this.y) && tile == 1) {
                return true;
            }
        }
        return false;
    }

    
}
