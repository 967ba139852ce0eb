/*
 * Drives one tile-spawned enemy through a per-tick state machine: updateLogic handles the
 * dead-and-respawn phase, freezes enemies outside the camera, counts down fireCooldown and tick,
 * then hands control to one of four AI routines chosen by type (0 updateWalkerAi, 1
 * updateRangedAi, 3 updateMeleeAi, 4 updateCasterAi). The routines share one set of integer states
 * (0 idle, 1 walking, 3 attacking, 4 reacting to takeDamage, 5 dying, 7 picking a chase step, 8
 * fleeing, 9 alert, 10 dead) and one set of facings: 0 up, 1 down, 2 left, 3 right. Before each
 * step, movement probes a box one speed step ahead with hitsObstacle, and the player's position is
 * read directly from TankWarCanvas.player. render draws either the current animation frame or,
 * once the enemy is dead, the dropped item that updateLogic hands to the player on contact. init
 * must run before the first update, which the constructor does, and runs again for each respawn.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy extends Actor
{
  /**
   * Pixels covered in the current walk (state 1). When it reaches turnInterval the walk ends and
   * it goes back to 0. init does not clear it.
   */
  public int moveDistance = 0;       
  /**
   * Total pixels a flee (state 8) must cover before the enemy turns to chase again; at speed 3
   * that is 200 unblocked steps.
   */
  public int fleeLimit = 600;        
  /**
   * Walk length in pixels before the enemy decides again. At speed 3 a walk lasts 7 steps (21 px),
   * and at speed 5 it lasts 4 steps (20 px).
   */
  public int turnInterval = 20;      
  /**
   * Pixels fled so far. It is set to -1 when a flee completes, and the flee test refuses to start
   * while it is -1. Nothing in this class moves it off -1, so the AI here flees at most once per
   * enemy.
   */
  public int fleeDistance = 0;       
  
  /**
   * Every chase step sets it to 7. When a walk ends, 7 together with the player still in range
   * sends the enemy back to state 7. The walker and ranged AIs set 3 after a shot and the caster
   * sets 0 when idle, and either value makes the next walk end in idle instead.
   */
  public int chaseState = 0;      
  /**
   * Spawn tile. init shifts it left by 4 to get the pixel position, so tile (5, 3) becomes (80,
   * 48).
   */
  public byte tileX;                 
  public byte tileY;            
  /**
   * -1 selects a drop id from randomInt(3, 6) on death; any other value selects one from
   * randomInt(0, 2).
   */
  public byte dropType;       
  /**
   * Sequence in TankWarCanvas.resSheet that is drawn as the dropped item and passed to
   * player.setAction on pickup; -1 means nothing is left to pick up.
   */
  public byte dropId;           
  /**
   * Selects the AI in updateLogic, the stats in init, the muzzle offsets in packFirePoint and the
   * flip rule in render. Only 0, 1, 3 and 4 are given an AI.
   */
  public byte type;           
  /**
   * Only 1 and 2 change anything, through the constructor's bonuses.
   */
  public int variant;            
  /**
   * Ticks left before a respawn attempt. It is set to 500 on entering state 10 and counted down in
   * updateLogic's dead branch.
   */
  public int deadTimer;
  
  /**
   * Paces animation: tick % 2 advances a frame every other tick and tick % 3 every third tick. The
   * counter wraps from 999 to 0, and both of those are multiples of 3, so the alert sequence
   * advances on two ticks in a row at the wrap.
   */
  private int tick = 0;                 
  /**
   * Set on the first sighting or by takeDamage. While it is false, spotting the player plays the
   * alert sequence in state 9 first; once it is true, a sighting goes straight to chasing.
   */
  private boolean alerted = false;      
  /**
   * Mirror argument for drawSequence; render recomputes it from type and facing on every call.
   */
  private int flip = 0;                 
  
  /**
   * Ticks until the enemy may attack again; 0 means ready. updateLogic decrements it once per
   * tick, but only while the enemy is on screen or dying.
   */
  public int fireCooldown;          
  /**
   * Half the side of the square, centred on the enemy, in which the player is detected. init sets
   * 50, variants add 10 or 20, and takeDamage raises it to 200.
   */
  public int detectionRange;
  
  /**
   * Stores the spawn and type data, then runs init(true) to place the enemy and set its base
   * stats. forceReset skips init's player-overlap check, so construction never depends on where
   * the player stands.
   */
  public Enemy(byte type, int variant, byte tileX, byte tileY, AnimationSheet sheet, byte dropType)
  {
    this.type = type;this.variant = variant;
    this.tileX = tileX;this.tileY = tileY;
    this.dropType = dropType;
    
    // The enemy starts facing down. fireCooldown 0 lets a base enemy attack as soon as it is lined
    // up; the variant cases below overwrite it, so a variant's first attack waits 40 or 30 active
    // ticks.
    this.facing = 1;
    this.fireCooldown = 0;
    
    this.animations = sheet;
    
    // init runs first and sets base stats and detectionRange = 50. The variant bonuses below are
    // added on top of those values, so this order must stay.
    this.init(true);
    // Health is raised together with fullHealth, so the flee ratio is measured against the
    // larger maximum.
    switch (this.variant) // Variants 1 and 2 get more health, range, speed and a fire cooldown
    {
    // Example for type 0, variant 1: fullHealth becomes 60 + 20 = 80, detectionRange 60 and speed
    // 4. A respawn through init sets types 0, 1, 3 and 4 back to base health and speed 3, and
    // detectionRange back to 50, so these bonuses last only until the first respawn.
    case 1:
        this.fullHealth += 20;
        this.health = this.fullHealth;this.detectionRange += 10;
        this.speed++;
        this.fireCooldown = 40;
        return;
    
    case 2:
        this.fullHealth += 50;
        this.health = this.fullHealth;this.detectionRange += 20;
        this.speed += 2;
        this.fireCooldown = 30;
        return;
    }
  }
  
  /**
   * Moves the enemy back to its spawn tile and restores base stats, state 0, frame 0 and alerted
   * false. With forceReset false it first tests the player's box against the enemy's box at the
   * spawn point. On overlap it returns before resetting anything, health stays at or below 0 and
   * deadTimer stays 0, so updateLogic retries every tick until the player steps clear.
   */
  public void init(boolean forceReset)
  {
    // Assigned before the overlap test, because that test takes getBounds at this spawn position.
    this.x = this.tileX << 4;
    this.y = this.tileY << 4;
    
    if (!forceReset) {
      if (Actor.boundsOverlap(TankWarCanvas.player.getBounds(TankWarCanvas.player.x, TankWarCanvas.player.y), getBounds(this.x, this.y)))
      {
        return;
      }
    }
    // For types 0, 1, 3 and 4 the switch below sets fullHealth and health again. Any other type
    // keeps its previous fullHealth.
    this.health = this.fullHealth;
    // The flee test divides by fullHealth, so every type that reaches the AI needs a nonzero value
    // here.
    switch (this.type)
    {
    case 0: 
        this.fullHealth = 60;this.health = 60;
        this.width = 32;this.height = 32;
        this.experience = 25;
        this.speed = 3;this.attackDamage = 20;
        break;
    case 1: 
        this.fullHealth = 130;this.health = 130;
        this.width = 32;this.height = 32;
        this.experience = 30;
        this.speed = 3;this.attackDamage = 20;
        break;
    case 3: 
        this.fullHealth = 200;this.health = 200;
        this.width = 32;this.height = 32;
        this.experience = 35;
        this.speed = 3;this.attackDamage = 35;
        break;
    case 4: 
        this.fullHealth = 200;this.health = 200;
        this.width = 32;this.height = 32;
        this.experience = 40;
        this.speed = 3;this.attackDamage = 35;
        break;
    }
    

    // Set to 50 for every type. This drops both any variant bonus and the 200 that takeDamage
    // sets.
    this.detectionRange = 50;
    // State 0 together with alerted false means the next sighting plays the alert sequence again.
    this.state = 0;
    this.frameIndex = 0;
    this.alerted = false;
  }
  
  /**
   * Per-tick entry point. A dead enemy (health at or below 0 in state 10) only counts down to
   * respawn and offers its drop. A living enemy outside the view is frozen unless it is dying.
   * Every other enemy ticks its timers and runs the AI for its type.
   */
  public final void updateLogic()
  {
    if ((this.health <= 0) && (this.state == 10))
    {
      if (this.deadTimer > 0)
      {
        this.deadTimer -= 1;

      }
      else
      {
        // Respawn attempt. init(false) declines while the player covers the spawn point, which
        // leaves the enemy in this branch for another try on the next tick.
        init(false);
      }
      
      // The pickup box passes x - width/4, y - height/4 and half the width and height, e.g. (72,
      // 40, 16, 16) for a 32x32 enemy at (80, 48). Clearing dropId afterwards stops the same drop
      // from being handed over twice.
      if ((this.dropId >= 0) && 
        (TankWarCanvas.player.collidesWith(this.x - this.width / 4, this.y - this.height / 4, this.width / 2, this.height / 2)))
      {
        TankWarCanvas.player.setAction(this.dropId);
        this.dropId = -1;
      }
      return;
    }
    
    // Freezing stops the AI, fireCooldown and tick. State 5 is exempt so that a dying enemy still
    // reaches state 10 and rolls its drop after leaving the view.
    if ((Camera.isBoxOutsideView(getBounds(this.x, this.y))) && (this.state != 5))
    {
      return;
    }
    if (this.fireCooldown > 0) {
      this.fireCooldown -= 1;
    }
    this.tick += 1;
    if (this.tick > 999) {
      this.tick = 0;
    }
    // Types other than 0, 1, 3 and 4 get no AI here, so they neither move nor enter the death
    // states.
    switch (this.type)
    {
    case 0: 
      updateWalkerAi();
      break;
    case 1: 
      updateRangedAi();
      break;
    case 3: 
      updateMeleeAi();
      break;
    case 4: 
      updateCasterAi();
      return;
    }
  }
  
  /**
   * AI for type 3. The first block may change state (death, flee, sighting or random wander), and
   * the switch after it then acts on the resulting state in the same call. Sprite rows are 4 per
   * facing, and an index above 11 is pulled back by 4, so facing 3 reuses facing 2's row and
   * render's flip tells them apart: walk row 4 * 3 = 12 becomes 8.
   */
  public final void updateMeleeAi()
  {
    // States 5 and 10 are excluded so that the effect and the experience award are not repeated
    // while the death sequence plays or the body lies there.
    if ((this.health <= 0) && (this.state != 5) && (this.state != 10))
    {
      TankWarCanvas.addEffect((byte)13, this.x, this.y, 1);
      this.state = 5;
      TankWarCanvas.player.addExperience(this.experience);
      this.frameIndex = 0;
    } else if (this.state == 0)
    {
      // The test compares health against fullHealth in tenths using integer division. With
      // fullHealth 60, health 35 gives 350 / 60 = 5 and qualifies, while health 36 gives 6 and
      // does not. It also needs a random draw below 10 and a flee not already used up.
      if (((this.health * 10) / this.fullHealth <= 5) && (GameUtils.randomInt(0, 100) < 10) && (this.fleeDistance != -1))
      {
        // state is set to 8 before getDirectionToPlayer is called, because that method returns the
        // direction away from the player only in state 8.
        this.state = 8;
        this.facing = getDirectionToPlayer();
      } else if (rectsIntersect(this.x - this.detectionRange, this.y - this.detectionRange, 
        this.detectionRange * 2, this.detectionRange * 2, 
        TankWarCanvas.player.x - this.width / 2, TankWarCanvas.player.y - this.width / 2, 
        this.width, this.width))
      {
        if (!this.alerted)
        {
          this.state = 9;
          this.frameIndex = 0;
          this.alerted = true;
          this.facing = getDirectionToPlayer();
          this.animIndex = ((byte)(3 + 4 * this.facing));
          if (this.animIndex > 11) {
            this.animIndex = ((byte)(this.animIndex - 4));
          }
          TankWarCanvas.addEffect((byte)14, this.x, this.y - this.height, this.facing);
        }
        else
        {
          this.state = 7;
        }
      } else
        switch (GameUtils.randomInt(0, 100))
        {
        case 1:  this.facing = 0; break;
        case 2:  this.facing = 1; break;
        case 3:  this.facing = 2; break;
        case 4:  this.facing = 3; break;
        case 5:  this.state = 1; break;
        case 6:  this.state = 1;
        }
    }
    switch (this.state)
    {

    // Idle holds the first frame of the facing's row.
    case 0: 
      this.animIndex = ((byte)(4 * this.facing));
      if (this.animIndex > 11) {
        this.animIndex = ((byte)(this.animIndex - 4));
      }
      this.frameIndex = 0;
      break;
    

    case 1: 
      switch (this.facing)
      {
      case 0: 
        // speed is the step size in pixels per tick. The box is moved one step ahead
        // and tested before the enemy moves. When it is blocked, the enemy prefers to turn toward
        // the player's side, sometimes turns at random, and otherwise stops.
        if (hitsObstacle(this.x - this.width / 2, this.y - this.width / 2 - this.speed, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width))
        {
          // When blocked and the player is to the right, a draw of 0 turns right; when the player
          // is to the left, a draw may turn left. Failing both, one more draw may pick left or
          // right at random, and otherwise the walk stops. These breaks leave only the facing
          // switch, so the walk-length check below still runs.
          if ((this.x < TankWarCanvas.player.x) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 3;
            break;
          }
          if ((this.x > TankWarCanvas.player.x) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 2;
            break;
          }
          if (GameUtils.randomInt(0, 3) == 0) {
            this.facing = GameUtils.randomInt(2, 3);
          } else {
            this.state = 0;
          }
          break;
        }
        // Only an unblocked step moves the enemy and adds to moveDistance, so a blocked enemy
        // makes no progress toward turnInterval.
        this.y -= this.speed;
        this.moveDistance += this.speed;
        break;
      case 1: 
        if (hitsObstacle(this.x - this.width / 2, this.y - this.width / 2 + this.speed, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width))
        {
          if ((this.x < TankWarCanvas.player.x) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 3;
            break;
          }
          if ((this.x > TankWarCanvas.player.x) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 2;
            break;
          }
          if (GameUtils.randomInt(0, 3) == 0) {
            this.facing = GameUtils.randomInt(2, 3);
          } else {
            this.state = 0;
          }
          break;
        }
        this.y += this.speed;
        this.moveDistance += this.speed;
        break;
      // Horizontal moves mirror the vertical ones. A blocked enemy turns toward the player's row
      // (down when the player's y is larger) or picks up or down at random.
      case 2: 
        if (hitsObstacle(this.x - this.width / 2 - this.speed, this.y - this.width / 2, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width))
        {
          if ((this.y < TankWarCanvas.player.y) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 1;
            break;
          }
          if ((this.y > TankWarCanvas.player.y) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 0;
            break;
          }
          if (GameUtils.randomInt(0, 3) == 0) {
            this.facing = GameUtils.randomInt(0, 1);
          } else {
            this.state = 0;
          }
          break;
        }
        this.x -= this.speed;
        this.moveDistance += this.speed;
        break;
      case 3: 
        if (hitsObstacle(this.x - this.width / 2 + this.speed, this.y - this.width / 2, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width))
        {
          if ((this.y < TankWarCanvas.player.y) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 1;
            break;
          }
          if ((this.y > TankWarCanvas.player.y) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 0;
            break;
          }
          if (GameUtils.randomInt(0, 3) == 0) {
            this.facing = GameUtils.randomInt(0, 1);
          } else {
            this.state = 0;
          }
          break;
        }
        this.x += this.speed;
        this.moveDistance += this.speed;
        break;
      }
      // A walk lasts until at least turnInterval pixels have been covered. It then either resumes
      // chasing, if the enemy was chasing and the player is still within detectionRange, or goes
      // back to idle.
      if (this.moveDistance >= this.turnInterval) {
        this.moveDistance = 0;
        if ((this.chaseState == 7) && 
          (rectsIntersect(this.x - this.detectionRange, this.y - this.detectionRange, 
          this.detectionRange * 2, this.detectionRange * 2, 
          TankWarCanvas.player.x - this.width / 2, TankWarCanvas.player.y - this.width / 2, 
          this.width, this.width)))
        {
          this.state = 7;
        } else {
          this.state = 0;
        }
      }
      // Walk row 4 * facing, clamped as for idle, advancing a frame every other tick.
      this.animIndex = ((byte)(4 * this.facing));
      if (this.animIndex > 11) {
        this.animIndex = ((byte)(this.animIndex - 4));
      }
      if (this.tick % 2 == 0) {
        advanceFrame();
      }
      break;
    

    // The attack row plays until frame 3. On reaching it the projectile is fired, and state 7 is
    // assigned after fireProjectile returns, so the next tick is a fresh chase step.
    case 3: 
      if (this.frameIndex == 3) { fireProjectile();
        this.state = 7;
      } else {
        this.animIndex = ((byte)(1 + 4 * this.facing));
        if (this.animIndex > 11) {
          this.animIndex = ((byte)(this.animIndex - 4));
        }
        if (this.tick % 2 == 0) {
          advanceFrame();
        }
      }
      break;
    

    // Entered from takeDamage with frameIndex 0. It plays row 2 + 4 * facing to its last frame and
    // then hands over to the chase step.
    case 4: 
      boolean done = isAnimationDone();
      
      if (done) {
        this.state = 7;
      }
      this.animIndex = ((byte)(2 + 4 * this.facing));
      if (this.animIndex > 11) {
        this.animIndex = ((byte)(this.animIndex - 4));
      }
      if (this.tick % 2 == 0) {
        advanceFrame();
      }
      
      break;
    

    // Dying uses row 12 for every facing. When the sequence ends the enemy becomes dead (state
    // 10), rolls its drop and starts the 500-tick respawn countdown; no frames advance after that.
    case 5: 
      this.animIndex = 12;
      
      if (isAnimationDone())
      {
        this.state = 10;
        
        if (this.dropType == -1) {
          this.dropId = ((byte)GameUtils.randomInt(3, 6));
        } else {
          this.dropId = ((byte)GameUtils.randomInt(0, 2));
        }
        this.deadTimer = 500;
      }
      else if (this.tick % 2 == 0) {
        advanceFrame();
      }
      
      break;
    

    case 7: 
      // Each chase step faces the player along the larger axis and queues one walk. The walk of
      // turnInterval pixels then returns here while the player is still in range.
      this.facing = getDirectionToPlayer();
      this.chaseState = 7;
      this.state = 1;
      

      // An attack needs the player lined up on the facing axis and fireCooldown at 0, and then
      // happens on a coin flip. fireCooldown = 50 spaces out the attacks, and updateLogic counts it
      // down once per active tick.
      if ((isPlayerAligned()) && (this.fireCooldown == 0) && (GameUtils.randomInt(0, 1) == 0))
      {
        this.fireCooldown = 50;
        this.state = 3;
        if (this.animIndex > 11) {
          this.animIndex = ((byte)(this.animIndex - 4));
        }
      }
      // frameIndex 0 makes either the walk or the attack row start from its first frame.
      this.frameIndex = 0;
      break;
    

    // Fleeing keeps the facing chosen away from the player except when blocked. Then it takes a
    // random perpendicular facing and never stops, unlike walking. Only unblocked steps add to
    // fleeDistance.
    case 8: 
      switch (this.facing)
      {
      case 0: 
        if (hitsObstacle(this.x - this.width / 2, this.y - this.width / 2 - this.speed, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width)) {
          this.facing = GameUtils.randomInt(2, 3);
        } else {
          this.y -= this.speed;
          this.fleeDistance += this.speed;
        }
        break;

      case 1: 
        if (hitsObstacle(this.x - this.width / 2, this.y - this.width / 2 + this.speed, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width)) {
          this.facing = GameUtils.randomInt(2, 3);
        } else {
          this.y += this.speed;
          this.fleeDistance += this.speed;
        }
        break;

      case 2: 
        if (hitsObstacle(this.x - this.width / 2 - this.speed, this.y - this.width / 2, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width)) {
          this.facing = GameUtils.randomInt(0, 1);
        } else {
          this.x -= this.speed;
          this.fleeDistance += this.speed;
        }
        break;

      case 3: 
        if (hitsObstacle(this.x - this.width / 2 + this.speed, this.y - this.width / 2, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width)) {
          this.facing = GameUtils.randomInt(0, 1);
        } else {
          this.x += this.speed;
          this.fleeDistance += this.speed;
        }
        break;
      }
      

      // At 600 pixels (200 steps at speed 3) the flee ends for good: -1 blocks a second flee, and
      // the enemy switches to chasing.
      if (this.fleeDistance >= this.fleeLimit) {
        this.fleeDistance = -1;
        this.state = 7;
      }
      this.animIndex = ((byte)(4 * this.facing));
      if (this.animIndex > 11) {
        this.animIndex = ((byte)(this.animIndex - 4));
      }
      
      if (this.tick % 2 == 0) {
        advanceFrame();
      }
      break;
    // Alert: plays row 3 + 4 * facing at one frame per third tick, then starts chasing with the
    // frame reset.
    case 9: 
      if (isAnimationDone()) {
        this.state = 7;
        this.frameIndex = 0;
      }
      
      this.animIndex = ((byte)(3 + 4 * this.facing));
      if (this.animIndex > 11) {
        this.animIndex = ((byte)(this.animIndex - 4));
      }
      if (this.tick % 3 == 0) {
        advanceFrame();
      }
      
      break;
    }
  }
  
  /**
   * AI for type 0. It uses the same states and transitions as updateMeleeAi, with a different
   * sprite layout and attack. Rows are 6 per facing with no clamp (the facing 3 walk row is 1 + 18
   * = 19), death uses row 24 or 25, and the shot is fired straight from the chase step rather than
   * from an attack sequence.
   */
  public final void updateWalkerAi() {
    if ((this.health <= 0) && (this.state != 5) && (this.state != 10))
    {
      TankWarCanvas.addEffect((byte)13, this.x, this.y, 1);
      this.state = 5;
      TankWarCanvas.player.addExperience(this.experience);
      this.frameIndex = 0;
    } else if (this.state == 0)
    {

      if (((this.health * 10) / this.fullHealth <= 5) && (GameUtils.randomInt(0, 100) < 10) && (this.fleeDistance != -1))
      {
        this.state = 8;
        this.facing = getDirectionToPlayer();
      } else if (rectsIntersect(this.x - this.detectionRange, this.y - this.detectionRange, 
        this.detectionRange * 2, this.detectionRange * 2, 
        TankWarCanvas.player.x - this.width / 2, TankWarCanvas.player.y - this.width / 2, 
        this.width, this.width))
      {
        if (!this.alerted)
        {
          this.state = 9;
          this.frameIndex = 0;
          this.alerted = true;
          this.facing = getDirectionToPlayer();
          // Alert row 4 + 6 * facing; state 9 sets the same row again on every tick.
          this.animIndex = ((byte)(4 + 6 * this.facing));
          TankWarCanvas.addEffect((byte)14, this.x, this.y - this.height, this.facing);
        }
        else
        {
          this.state = 7;
        }
      } else
        switch (GameUtils.randomInt(0, 100))
        {
        case 1:  this.facing = 0; break;
        case 2:  this.facing = 1; break;
        case 3:  this.facing = 2; break;
        case 4:  this.facing = 3; break;
        case 5:  this.state = 1; break;
        case 6:  this.state = 1;
        }
    }
    switch (this.state)
    {

    // Idle here advances a frame on every tick, whereas melee idle holds frame 0.
    case 0: 
      this.animIndex = ((byte)(6 * this.facing));
      advanceFrame();
      break;
    

    case 1: 
      switch (this.facing)
      {
      case 0: 
        if (hitsObstacle(this.x - this.width / 2, this.y - this.width / 2 - this.speed, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width))
        {
          // Blocked-walk handling matches the melee AI: a possible turn toward the player's side,
          // then a random side turn, else stop.
          if ((this.x < TankWarCanvas.player.x) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 3;
            break;
          }
          if ((this.x > TankWarCanvas.player.x) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 2;
            break;
          }
          if (GameUtils.randomInt(0, 3) == 0) {
            this.facing = GameUtils.randomInt(2, 3);
          } else {
            this.state = 0;
          }
          break;
        }
        this.y -= this.speed;
        this.moveDistance += this.speed;
        break;
      case 1: 
        if (hitsObstacle(this.x - this.width / 2, this.y - this.width / 2 + this.speed, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width))
        {
          if ((this.x < TankWarCanvas.player.x) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 3;
            break;
          }
          if ((this.x > TankWarCanvas.player.x) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 2;
            break;
          }
          if (GameUtils.randomInt(0, 3) == 0) {
            this.facing = GameUtils.randomInt(2, 3);
          } else {
            this.state = 0;
          }
          break;
        }
        this.y += this.speed;
        this.moveDistance += this.speed;
        break;
      case 2: 
        if (hitsObstacle(this.x - this.width / 2 - this.speed, this.y - this.width / 2, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width))
        {
          if ((this.y < TankWarCanvas.player.y) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 1;
            break;
          }
          if ((this.y > TankWarCanvas.player.y) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 0;
            break;
          }
          if (GameUtils.randomInt(0, 3) == 0) {
            this.facing = GameUtils.randomInt(0, 1);
          } else {
            this.state = 0;
          }
          break;
        }
        this.x -= this.speed;
        this.moveDistance += this.speed;
        break;
      case 3: 
        if (hitsObstacle(this.x - this.width / 2 + this.speed, this.y - this.width / 2, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width))
        {
          if ((this.y < TankWarCanvas.player.y) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 1;
            break;
          }
          if ((this.y > TankWarCanvas.player.y) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 0;
            break;
          }
          if (GameUtils.randomInt(0, 3) == 0) {
            this.facing = GameUtils.randomInt(0, 1);
          } else {
            this.state = 0;
          }
          break;
        }
        this.x += this.speed;
        this.moveDistance += this.speed;
        break;
      }
      if (this.moveDistance >= this.turnInterval) {
        this.moveDistance = 0;
        if ((this.chaseState == 7) && 
          (rectsIntersect(this.x - this.detectionRange, this.y - this.detectionRange, 
          this.detectionRange * 2, this.detectionRange * 2, 
          TankWarCanvas.player.x - this.width / 2, TankWarCanvas.player.y - this.width / 2, 
          this.width, this.width)))
        {
          this.state = 7;
        } else {
          this.state = 0;
        }
      }
      this.animIndex = ((byte)(1 + 6 * this.facing));
      if (this.tick % 2 == 0) {
        advanceFrame();
      }
      break;
    

    // Plays row 2 + 6 * facing to its last frame, then returns to the chase step.
    case 3: 
      if (isAnimationDone()) {
        this.state = 7;
      }
      this.animIndex = ((byte)(2 + 6 * this.facing));
      if (this.tick % 2 == 0) {
        advanceFrame();
      }
      
      break;
    

    case 4: 
      boolean done = isAnimationDone();
      
      if (done) {
        this.state = 7;
      }
      this.animIndex = ((byte)(3 + 6 * this.facing));
      if (this.tick % 2 == 0) {
        advanceFrame();
      }
      
      break;
    
    // Facings 0 and 1 use row 24 and facings 2 and 3 use row 25. frameIndex is cleared on entering
    // state 10 because render reuses it to animate the drop.
    case 5: 
      if (isAnimationDone())
      {
        this.state = 10;
        
        if (this.dropType == -1) {
          this.dropId = ((byte)GameUtils.randomInt(3, 6));
        } else {
          this.dropId = ((byte)GameUtils.randomInt(0, 2));
        }
        this.frameIndex = 0; this.deadTimer = 500;
      }
            
      if (this.facing <= 1) {
        this.animIndex = 24;
      } else {
        this.animIndex = 25;
      }
      if (this.tick % 2 == 0) {
        advanceFrame();
      }
      break;

    case 7: 
      this.facing = getDirectionToPlayer();
      this.chaseState = 7;
      this.state = 1;
      

      // After the shot, state 0 and chaseState 3 leave the enemy idle. On the next tick the idle
      // sighting check finds the player and, since the enemy is already alerted, returns it to
      // chasing. Meanwhile fireCooldown 50 blocks another shot for 50 active ticks.
      if ((isPlayerAligned()) && (this.fireCooldown == 0) && (GameUtils.randomInt(0, 1) == 0))
      {
        fireProjectile();this.frameIndex = 0;
        this.fireCooldown = 50;
        this.state = 0;
        this.chaseState = 3;
      }
      break;
    

    case 8: 
      switch (this.facing)
      {
      case 0: 
        if (hitsObstacle(this.x - this.width / 2, this.y - this.width / 2 - this.speed, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width)) {
          this.facing = GameUtils.randomInt(2, 3);
        } else {
          this.y -= this.speed;
          this.fleeDistance += this.speed;
        }
        break;
      
      case 1: 
        if (hitsObstacle(this.x - this.width / 2, this.y - this.width / 2 + this.speed, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width)) {
          this.facing = GameUtils.randomInt(2, 3);
        } else {
          this.y += this.speed;
          this.fleeDistance += this.speed;
        }
        break;
      
      case 2: 
        if (hitsObstacle(this.x - this.width / 2 - this.speed, this.y - this.width / 2, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width)) {
          this.facing = GameUtils.randomInt(0, 1);
        } else {
          this.x -= this.speed;
          this.fleeDistance += this.speed;
        }
        break;
      
      case 3: 
        if (hitsObstacle(this.x - this.width / 2 + this.speed, this.y - this.width / 2, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width)) {
          this.facing = GameUtils.randomInt(0, 1);
        } else {
          this.x += this.speed;
          this.fleeDistance += this.speed;
        }
        break;
      }
      

      if (this.fleeDistance >= this.fleeLimit) {
        this.fleeDistance = -1;
        this.state = 7;
      }
      // Fleeing reuses the walk row 1 + 6 * facing.
      this.animIndex = ((byte)(1 + 6 * this.facing));
      
      if (this.tick % 2 == 0) {
        advanceFrame();
      }
      break;
    // Alert plays at one frame per third tick, then hands over to the chase step.
    case 9: 
      if (isAnimationDone()) {
        this.state = 7;
      }
      
      this.animIndex = ((byte)(4 + 6 * this.facing));
      if (this.tick % 3 == 0) {
        advanceFrame();
      }
      break;
    }
  }
  
  /**
   * AI for type 1. It follows the walker's states with 5 rows per facing, pulling indices above 14
   * back by 5 (the facing 3 walk row 1 + 15 = 16 becomes 11). There is no death sequence: the
   * first block sets state 5, and the switch in the same call turns it straight into state 10.
   */
  public final void updateRangedAi() { if ((this.health <= 0) && (this.state != 5) && (this.state != 10))
    {
      TankWarCanvas.addEffect((byte)13, this.x, this.y, 1);
      this.state = 5;
      TankWarCanvas.player.addExperience(this.experience);
      this.frameIndex = 0;
    } else if (this.state == 0)
    {
      if (((this.health * 10) / this.fullHealth <= 5) && (GameUtils.randomInt(0, 100) < 10) && (this.fleeDistance != -1))
      {
        this.state = 8;
        this.facing = getDirectionToPlayer();
      } else if (rectsIntersect(this.x - this.detectionRange, this.y - this.detectionRange, 
        this.detectionRange * 2, this.detectionRange * 2, 
        TankWarCanvas.player.x - this.width / 2, TankWarCanvas.player.y - this.width / 2, 
        this.width, this.width))
      {
        if (!this.alerted)
        {
          this.state = 9;
          this.frameIndex = 0;
          this.alerted = true;
          this.facing = getDirectionToPlayer();
          this.animIndex = ((byte)(4 + 5 * this.facing));
          TankWarCanvas.addEffect((byte)14, this.x, this.y - this.height, this.facing);
        }
        else
        {
          this.state = 7;
        }
      } else
        switch (GameUtils.randomInt(0, 100))
        {
        case 1:  this.facing = 0; break;
        case 2:  this.facing = 1; break;
        case 3:  this.facing = 2; break;
        case 4:  this.facing = 3; break;
        case 5:  this.state = 1; break;
        case 6:  this.state = 1;
        }
    }
    switch (this.state)
    {

    case 0: 
      // Idle row 5 * facing: facing 3 gives 15, which becomes 10.
      this.animIndex = ((byte)(5 * this.facing));
      if (this.animIndex > 14) {
        this.animIndex = ((byte)(this.animIndex - 5));
      }
      advanceFrame();
      break;
    

    case 1: 
      switch (this.facing)
      {
      case 0: 
        if (hitsObstacle(this.x - this.width / 2, this.y - this.width / 2 - this.speed, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width))
        {
          if ((this.x < TankWarCanvas.player.x) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 3;
            break;
          }
          if ((this.x > TankWarCanvas.player.x) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 2;
            break;
          }
          if (GameUtils.randomInt(0, 3) == 0) {
            this.facing = GameUtils.randomInt(2, 3);
          } else {
            this.state = 0;
          }
          break;
        }
        this.y -= this.speed;
        this.moveDistance += this.speed;
        break;
      case 1: 
        if (hitsObstacle(this.x - this.width / 2, this.y - this.width / 2 + this.speed, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width))
        {
          if ((this.x < TankWarCanvas.player.x) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 3;
            break;
          }
          if ((this.x > TankWarCanvas.player.x) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 2;
            break;
          }
          if (GameUtils.randomInt(0, 3) == 0) {
            this.facing = GameUtils.randomInt(2, 3);
          } else {
            this.state = 0;
          }
          break;
        }
        this.y += this.speed;
        this.moveDistance += this.speed;
        break;
      case 2: 
        if (hitsObstacle(this.x - this.width / 2 - this.speed, this.y - this.width / 2, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width))
        {
          if ((this.y < TankWarCanvas.player.y) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 1;
            break;
          }
          if ((this.y > TankWarCanvas.player.y) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 0;
            break;
          }
          if (GameUtils.randomInt(0, 3) == 0) {
            this.facing = GameUtils.randomInt(0, 1);
          } else {
            this.state = 0;
          }
          break;
        }
        this.x -= this.speed;
        this.moveDistance += this.speed;
        break;
      case 3: 
        if (hitsObstacle(this.x - this.width / 2 + this.speed, this.y - this.width / 2, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width))
        {
          if ((this.y < TankWarCanvas.player.y) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 1;
            break;
          }
          if ((this.y > TankWarCanvas.player.y) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 0;
            break;
          }
          if (GameUtils.randomInt(0, 3) == 0) {
            this.facing = GameUtils.randomInt(0, 1);
          } else {
            this.state = 0;
          }
          break;
        }
        this.x += this.speed;
        this.moveDistance += this.speed;
        break;
      }
      if (this.moveDistance >= this.turnInterval) {
        this.moveDistance = 0;
        if ((this.chaseState == 7) && 
          (rectsIntersect(this.x - this.detectionRange, this.y - this.detectionRange, 
          this.detectionRange * 2, this.detectionRange * 2, 
          TankWarCanvas.player.x - this.width / 2, TankWarCanvas.player.y - this.width / 2, 
          this.width, this.width)))
        {
          this.state = 7;
        } else {
          this.state = 0;
        }
      }
      this.animIndex = ((byte)(1 + 5 * this.facing));
      if (this.animIndex > 14) {
        this.animIndex = ((byte)(this.animIndex - 5));
      }
      if (this.tick % 2 == 0) {
        advanceFrame();
      }
      break;
    

    case 3: 
      if (isAnimationDone()) {
        this.state = 7;
      }
      this.animIndex = ((byte)(2 + 5 * this.facing));
      if (this.animIndex > 14) {
        this.animIndex = ((byte)(this.animIndex - 5));
      }
      if (this.tick % 2 == 0) {
        advanceFrame();
      }
      
      break;
    

    case 4: 
      boolean done = isAnimationDone();
      
      if (done) {
        this.state = 7;
      }
      this.animIndex = ((byte)(3 + 5 * this.facing));
      if (this.animIndex > 14) {
        this.animIndex = ((byte)(this.animIndex - 5));
      }
      if (this.tick % 2 == 0) {
        advanceFrame();
      }
      
      break;
    
    // Reached in the same call that sets state 5, so the ranged enemy is dead, with its drop
    // rolled, on the same tick its health reaches 0.
    case 5: 
      this.state = 10;
      this.frameIndex = 0;
      
      if (this.dropType == -1) {
        this.dropId = ((byte)GameUtils.randomInt(3, 6));
      } else {
        this.dropId = ((byte)GameUtils.randomInt(0, 2));
      }
      this.deadTimer = 500;
      
      break;
    

    case 7: 
      this.facing = getDirectionToPlayer();
      this.chaseState = 7;
      this.state = 1;
      

      // Same shoot-then-idle rule as the walker, spaced 50 active ticks apart by fireCooldown.
      if ((isPlayerAligned()) && (this.fireCooldown == 0) && (GameUtils.randomInt(0, 1) == 0))
      {
        fireProjectile();
        this.frameIndex = 0;
        this.fireCooldown = 50;
        this.state = 0;
        this.chaseState = 3;
      }
      break;
    

    case 8: 
      switch (this.facing)
      {
      case 0: 
        if (hitsObstacle(this.x - this.width / 2, this.y - this.width / 2 - this.speed, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width)) {
          this.facing = GameUtils.randomInt(2, 3);
        } else {
          this.y -= this.speed;
          this.fleeDistance += this.speed;
        }
        break;
      
      case 1: 
        if (hitsObstacle(this.x - this.width / 2, this.y - this.width / 2 + this.speed, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width)) {
          this.facing = GameUtils.randomInt(2, 3);
        } else {
          this.y += this.speed;
          this.fleeDistance += this.speed;
        }
        break;
      
      case 2: 
        if (hitsObstacle(this.x - this.width / 2 - this.speed, this.y - this.width / 2, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width)) {
          this.facing = GameUtils.randomInt(0, 1);
        } else {
          this.x -= this.speed;
          this.fleeDistance += this.speed;
        }
        break;
      
      case 3: 
        if (hitsObstacle(this.x - this.width / 2 + this.speed, this.y - this.width / 2, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width)) {
          this.facing = GameUtils.randomInt(0, 1);
        } else {
          this.x += this.speed;
          this.fleeDistance += this.speed;
        }
        break;
      }
      

      if (this.fleeDistance >= this.fleeLimit) {
        this.fleeDistance = -1;
        this.state = 7;
      }
      // Fleeing reuses the walk row, with the same clamp.
      this.animIndex = ((byte)(1 + 5 * this.facing));
      if (this.animIndex > 14) {
        this.animIndex = ((byte)(this.animIndex - 5));
      }
      
      if (this.tick % 2 == 0) {
        advanceFrame();
      }
      break;
    case 9: 
      if (isAnimationDone()) {
        this.state = 7;
      }
      
      // Alert row 4 + 5 * facing, advancing a frame every third tick.
      this.animIndex = ((byte)(4 + 5 * this.facing));
      if (this.animIndex > 14) {
        this.animIndex = ((byte)(this.animIndex - 5));
      }
      if (this.tick % 3 == 0) {
        advanceFrame();
      }
      
      break;
    }
  }
  
  /**
   * AI for type 4. It has no flee check, and its attack destroys the enemy instead of firing. An
   * alerted sighting starts a chasing walk directly (chaseState 7, state 1) without passing
   * through state 7. Idling clears chaseState, so a walk picks row 2 + 5 * facing while chasing
   * and 1 + 5 * facing while wandering.
   */
  public final void updateCasterAi()
  {
    if ((this.health <= 0) && (this.state != 5) && (this.state != 10))
    {
      TankWarCanvas.addEffect((byte)13, this.x, this.y, 1);
      this.state = 5;
      TankWarCanvas.player.addExperience(this.experience);
      this.frameIndex = 0;
    } else if (this.state == 0)
    {
      if (rectsIntersect(this.x - this.detectionRange, this.y - this.detectionRange, 
        this.detectionRange * 2, this.detectionRange * 2, 
        TankWarCanvas.player.x - this.width / 2, TankWarCanvas.player.y - this.width / 2, 
        this.width, this.width))
      {
        if (!this.alerted)
        {
          this.state = 9;
          this.frameIndex = 0;
          this.alerted = true;
          this.facing = getDirectionToPlayer();
          this.animIndex = ((byte)(2 + 5 * this.facing));
          if (this.animIndex > 14) {
            this.animIndex = ((byte)(this.animIndex - 5));
          }
          TankWarCanvas.addEffect((byte)14, this.x, this.y - this.height, this.facing);
        }
        else
        {
          this.chaseState = 7;
          this.state = 1;
        }
      } else
        switch (GameUtils.randomInt(0, 100))
        {
        case 1:  this.facing = 0; break;
        case 2:  this.facing = 1; break;
        case 3:  this.facing = 2; break;
        case 4:  this.facing = 3; break;
        case 5:  this.state = 1; break;
        case 6:  this.state = 1;
        }
    }
    switch (this.state)
    {

    // Idle holds frame 0 and clears the chase, so the next walk ends in idle unless a chase step
    // sets chaseState again.
    case 0: 
      this.animIndex = ((byte)(5 * this.facing));
      this.frameIndex = 0;
      if (this.animIndex > 14) {
        this.animIndex = ((byte)(this.animIndex - 5));
      }
      this.chaseState = 0;
      break;
    
    case 1: 
      switch (this.facing)
      {
      case 0: 
        if (hitsObstacle(this.x - this.width / 2, this.y - this.width / 2 - this.speed, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width))
        {
          if ((this.x < TankWarCanvas.player.x) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 3;
            break;
          }
          if ((this.x > TankWarCanvas.player.x) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 2;
            break;
          }
          if (GameUtils.randomInt(0, 3) == 0) {
            this.facing = GameUtils.randomInt(2, 3);
          } else {
            this.state = 0;
          }
          break;
        }
        this.y -= this.speed;
        this.moveDistance += this.speed;
        break;
      case 1: 
        if (hitsObstacle(this.x - this.width / 2, this.y - this.width / 2 + this.speed, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width))
        {
          if ((this.x < TankWarCanvas.player.x) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 3;
            break;
          }
          if ((this.x > TankWarCanvas.player.x) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 2;
            break;
          }
          if (GameUtils.randomInt(0, 3) == 0) {
            this.facing = GameUtils.randomInt(2, 3);
          } else {
            this.state = 0;
          }
          break;
        }
        this.y += this.speed;
        this.moveDistance += this.speed;
        break;
      case 2: 
        if (hitsObstacle(this.x - this.width / 2 - this.speed, this.y - this.width / 2, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width))
        {
          if ((this.y < TankWarCanvas.player.y) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 1;
            break;
          }
          if ((this.y > TankWarCanvas.player.y) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 0;
            break;
          }
          if (GameUtils.randomInt(0, 3) == 0) {
            this.facing = GameUtils.randomInt(0, 1);
          } else {
            this.state = 0;
          }
          break;
        }
        this.x -= this.speed;
        this.moveDistance += this.speed;
        break;
      case 3: 
        if (hitsObstacle(this.x - this.width / 2 + this.speed, this.y - this.width / 2, 
          this.width, this.width, TankWarCanvas.player.x - this.width / 2, 
          TankWarCanvas.player.y - this.width / 2, this.width, this.width))
        {
          if ((this.y < TankWarCanvas.player.y) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 1;
            break;
          }
          if ((this.y > TankWarCanvas.player.y) && (GameUtils.randomInt(0, 3) == 0)) {
            this.facing = 0;
            break;
          }
          if (GameUtils.randomInt(0, 3) == 0) {
            this.facing = GameUtils.randomInt(0, 1);
          } else {
            this.state = 0;
          }
          break;
        }
        this.x += this.speed;
        this.moveDistance += this.speed;
        break;
      }
      if (this.moveDistance >= this.turnInterval) {
        this.moveDistance = 0;
        if ((this.chaseState == 7) && 
          (rectsIntersect(this.x - this.detectionRange, this.y - this.detectionRange, 
          this.detectionRange * 2, this.detectionRange * 2, 
          TankWarCanvas.player.x - this.width / 2, TankWarCanvas.player.y - this.width / 2, 
          this.width, this.width)))
        {
          this.state = 7;
        } else {
          this.state = 0;
        }
      }
      if (this.chaseState == 7) {
        this.animIndex = ((byte)(2 + 5 * this.facing));
      } else {
        this.animIndex = ((byte)(1 + 5 * this.facing));
      }
      if (this.animIndex > 14) {
        this.animIndex = ((byte)(this.animIndex - 5));
      }
      if (this.tick % 2 == 0) {
        advanceFrame();
      }
      break;
    

    case 4: 
      // On the last frame the state switches to 7 and the case breaks before touching the row or
      // frame.
      boolean done = isAnimationDone();
      
      if (done) {
        this.state = 7;
        
        break;
      }
      
      this.animIndex = ((byte)(3 + 5 * this.facing));
      if (this.animIndex > 14) {
        this.animIndex = ((byte)(this.animIndex - 5));
      }
      if (this.tick % 2 == 0) {
        advanceFrame();
      }
      
      break;
    

    // Dying uses row 15. Once the sequence finishes, the enemy becomes dead and rolls its drop
    // without drawing another frame.
    case 5: 
      if (isAnimationDone())
      {
        this.state = 10;
        
        if (this.dropType == -1) {
          this.dropId = ((byte)GameUtils.randomInt(3, 6));
        } else {
          this.dropId = ((byte)GameUtils.randomInt(0, 2));
        }
        this.deadTimer = 500;
        break;
      }
      
      this.animIndex = 15;
      if (this.tick % 2 == 0) {
        advanceFrame();
      }
      break;
    

    case 7: 
      this.facing = getDirectionToPlayer();
      this.chaseState = 7;
      this.state = 1;
      
      // Close enough: explode in the facing direction and die
      if (isPlayerNear())
      {
        // The two effects sit 10 px to either side and 10 px ahead in the facing direction; for
        // example, facing 2 places them at (x - 10, y - 10) and (x - 10, y + 10).
        switch (this.facing)
        {
        case 0: 
          TankWarCanvas.addEffect((byte)13, this.x - 10, this.y - 10, 1);
          TankWarCanvas.addEffect((byte)13, this.x + 10, this.y - 10, 1);
          break;
        case 1: 
          TankWarCanvas.addEffect((byte)13, this.x - 10, this.y + 10, 1);
          TankWarCanvas.addEffect((byte)13, this.x + 10, this.y + 10, 1);
          break;
        case 2: 
          TankWarCanvas.addEffect((byte)13, this.x - 10, this.y - 10, 1);
          TankWarCanvas.addEffect((byte)13, this.x - 10, this.y + 10, 1);
          break;
        case 3: 
          TankWarCanvas.addEffect((byte)13, this.x + 10, this.y - 10, 1);
          TankWarCanvas.addEffect((byte)13, this.x + 10, this.y + 10, 1);
        }
        
        
        // Health 0 and state 5 are set together, so the death branch at the top of this method,
        // which needs a state other than 5, never runs for this enemy and no experience is
        // awarded. The player takes attackDamage instead, which is 35 for type 4.
        this.health = 0;
        this.frameIndex = 0;
        this.state = 5;
        TankWarCanvas.player.takeDamage(this.attackDamage);
      }
      
      break;
    // Alert: once the sequence finishes it switches to state 7 and breaks; otherwise it plays row
    // 4 + 5 * facing at one frame per third tick.
    case 9: 
      if (isAnimationDone()) {
        this.state = 7;
        break;
      }
      
      this.animIndex = ((byte)(4 + 5 * this.facing));
      if (this.animIndex > 14) {
        this.animIndex = ((byte)(this.animIndex - 5));
      }
      if (this.tick % 3 == 0) {
        advanceFrame();
      }
      
      break;
    }
  }
  
  /**
   * Draws the enemy relative to the camera. Types 1 and 4 pass flip 0 facing left and 1 facing
   * right, type 3 the reverse, and type 0 and any other type always pass 1. When facing up or
   * down, types 1, 3 and 4 keep the flip from their last horizontal facing.
   */
  public final void render(Graphics g)
  {
    if ((this.type == 1) || (this.type == 4))
    {
      switch (this.facing)
      {
      case 2: 
        this.flip = 0;
        break;
      case 3: 
        this.flip = 1;
        break;
      }
      
    } else if (this.type == 3) {
      switch (this.facing)
      {
      case 2: 
        this.flip = 1;
        break;
      case 3: 
        this.flip = 0;
        break;
      }
      
    } else {
      this.flip = 1;
    }
    // Off-screen enemies are skipped with the same test and the same dying exemption that
    // updateLogic uses.
    if ((Camera.isBoxOutsideView(getBounds(this.x, this.y))) && (this.state != 5)) {
      return;
    }
    if ((this.health <= 0) && (this.state == 10))
    {
      // Dead: only the dropped item is drawn
      if (this.dropId >= 0)
      {
        // frameIndex is reused to animate the drop; updateLogic's dead branch does not change it,
        // and init clears it on respawn. It steps only while TankWarCanvas.animPhase is true and
        // wraps at the sequence length, so a 4-frame drop runs 0, 1, 2, 3, 0.
        if (TankWarCanvas.animPhase) this.frameIndex += 1;
        if (this.frameIndex > TankWarCanvas.resSheet.sequences[this.dropId].length - 1) this.frameIndex = 0;
        // The drop is drawn 11 px below the enemy's position.
        TankWarCanvas.resSheet.drawSequence(TankWarCanvas.screenGraphics, this.flip, this.x - Camera.cameraX, this.y - Camera.cameraY + 11, this.dropId, this.frameIndex);
      }
      

    }
    else
    {
      this.animations.drawSequence(TankWarCanvas.screenGraphics, this.flip, this.x - Camera.cameraX, this.y - Camera.cameraY, this.animIndex, this.frameIndex);
      // While the player's action is 11, a marker from the resource sheet is drawn one enemy
      // height above every living enemy.
      if ((TankWarCanvas.player.action == 11) && (this.state != 5))
      {
        TankWarCanvas.resSheet.drawSequence(TankWarCanvas.screenGraphics, this.flip, this.x - Camera.cameraX, this.y - Camera.cameraY - this.height, (byte)11, TankWarCanvas.player.actionFrame);
      }
    }
  }
  
  /**
   * Builds one shot at the muzzle point, sets its speed along the facing axis from
   * projectile.lookupValue(3), adds it to Actor's enemy shots and calls setState with 3. A dying
   * enemy (state 5) fires nothing.
   */
  public void fireProjectile() { if (this.state == 5) return;
    // packFirePoint is called once per coordinate: >> 16 recovers x and & 0xFFFF recovers y. This
    // round trip holds while y lies in 0..65535; both calls read the same fields and so agree.
    Projectile projectile = new Projectile((byte)1, packFirePoint() >> 16, packFirePoint() & 0xFFFF, this.facing, this.shotLifetime, Camera.isSolidAt(this.x, this.y), this.attackDamage);
    
    projectile.setAxisVelocity(projectile.lookupValue((byte)3), this.facing);
    Actor.addEnemyShot(projectile);
    setState(3, this.facing, false);
  }
  
  public void takeDamage(int dmg) {
    this.state = 4;this.frameIndex = 0;
    this.health -= dmg;
    this.detectionRange = 200;
    this.alerted = true;
  }
  
  public final boolean isAnimationDone() { if ((this.type == 1) && (this.animIndex > 14)) {
      this.animIndex = ((byte)(this.animIndex - 5));
    }
    if (this.frameIndex >= this.animations.sequences[this.animIndex].length - 1) {
      return true;
    }
    return false;
  }
  
  // Muzzle position packed as (x << 16) + y
  private int packFirePoint()
  {
    int fireX = 0;int fireY = 0;
    int lateralV = 0;int forwardV = 0;
    int forwardH = 0;int lateralH = 0;
    
    switch (this.type)
    {
    // Type 3 uses the same muzzle offsets as type 0. Any type not listed fires from the enemy's own
    // x and y.
    case 3: 
    case 0: 
      lateralV = 10;
      forwardV = 10;
      forwardH = 15;
      lateralH = 5;
      break;
    // Type 1 fires from the middle of the edge it faces, half its width out: 16 px for a 32-wide
    // enemy.
    case 1: 
      lateralV = 0;
      forwardV = this.width / 2;
      forwardH = this.width / 2;
      lateralH = 0;
      break;
    }
    
    // Worked example, type 0 at (100, 40) facing up: the muzzle is (110, 30), packed as 110 *
    // 65536 + 30 = 7208990. Vertical facings shift sideways by lateralV in opposite directions;
    // horizontal facings go forwardH ahead and lateralH up.
    switch (this.facing)
    {
    case 0: 
      fireX = this.x + lateralV;
      fireY = this.y - forwardV;
      break;
    case 1: 
      fireX = this.x - lateralV;
      fireY = this.y + forwardV;
      break;
    case 2: 
      fireX = this.x - forwardH;
      fireY = this.y - lateralH;
      break;
    case 3: 
      fireX = this.x + forwardH;
      fireY = this.y - lateralH;
    }
    
    
    return (fireX << 16) + fireY;
  }
  
  /**
   * Overlap test on top-left boxes that returns false only when a gap separates them, so boxes
   * sharing an edge count as intersecting: (0, 0, 10, 10) and (10, 0, 10, 10) return true.
   */
  public static final boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) { 
    if ((y2 + h2 < y1) || (y2 > y1 + h1) || (x2 + w2 < x1) || (x2 > x1 + w1)) {
      return false;
    }
    return true;
  }
  
  /**
   * Returns true when the moved box touches the player's box. Otherwise it returns
   * Camera.hitsRect for the move, and a true result there is treated as blocked.
   */
  public final boolean hitsObstacle(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
  {
    if ((y2 + h2 < y1) || (y2 > y1 + h1) || (x2 + w2 < x1) || (x2 > x1 + w1))
    {
      // x1 and y1 are the moved top-left corner, so adding width/2 recovers the moved centre for
      // getBounds. The box height is not used here; every caller in this class passes width for
      // both sides.
      if (Camera.hitsRect(getBounds(this.x, this.y), 
        getBounds(x1 + this.width / 2, y1 + this.width / 2), this.facing)) {
        return true;
      }
    } else {
      return true;
    }
    
    return false;
  }
  
  /**
   * Lined-up test along the facing axis, with uneven windows. Facing up, x - player.x must lie in
   * -19..9; facing down, in -9..19; facing left or right, y - player.y must lie in -4..19.
   * Distance along the facing is not checked.
   */
  public final boolean isPlayerAligned() { switch (this.facing)
    {
    
    case 0:  if ((this.x > TankWarCanvas.player.x - 20) && (this.x < TankWarCanvas.player.x + 10)) {
        return true;
      }
      break;
    
    case 1:  if ((this.x > TankWarCanvas.player.x - 10) && (this.x < TankWarCanvas.player.x + 20)) {
        return true;
      }
      break;
    
    case 2:  if ((this.y > TankWarCanvas.player.y - 5) && (this.y < TankWarCanvas.player.y + 20)) {
        return true;
      }
      break;
    
    case 3:  if ((this.y > TankWarCanvas.player.y - 5) && (this.y < TankWarCanvas.player.y + 20)) {
        return true;
      }
      
      break;
    }
    return false;
  }
  
  /**
   * True when the player's centre is within 20 + width/2 of the enemy on both axes, inclusive: 36
   * px for width 32. The enemy's width stands for the player's size, as in detection.
   */
  public final boolean isPlayerNear()
  {
    if ((TankWarCanvas.player.y + this.width / 2 >= this.y - 20) && 
      (TankWarCanvas.player.y - this.width / 2 <= this.y + 20) && 
      (TankWarCanvas.player.x + this.width / 2 >= this.x - 20) && 
      (TankWarCanvas.player.x - this.width / 2 <= this.x + 20)) {
      return true;
    }
    return false;
  }
  
  // While fleeing (state 8) the direction away from the player is returned
  public final int getDirectionToPlayer()
  {
    // The axis with the larger distance decides. For an enemy at (100, 100) and the player at
    // (130, 110), dx 30 beats dy 10 and the player is to the right, so the result is 3, or 2 in
    // state 8.
    if (Math.abs(this.y - TankWarCanvas.player.y) > Math.abs(this.x - TankWarCanvas.player.x))
    {
      if (this.y > TankWarCanvas.player.y)
      {
        return this.state == 8 ? 1 : 0;
      }
      return this.state == 8 ? 0 : 1;

    }
    
    if (Math.abs(this.x - TankWarCanvas.player.x) > Math.abs(this.y - TankWarCanvas.player.y))
    {
      if (this.x > TankWarCanvas.player.x)
      {
        return this.state == 8 ? 3 : 2;
      }
      return this.state == 8 ? 2 : 3;
    }
    
    // Equal distances on both axes, including the player standing exactly on the enemy's position,
    // give 0 (up) in every state.
    return 0;
  }
}
