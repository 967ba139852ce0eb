/*
 * Plays the jobs of stage 0 through the real key path: keyPressed sets keyState, and each
 * nextFrame acts on it. Every test starts from newGame(0), with the player reset at (48, 800) and
 * the frames stepped by hand.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The jobs of stage 0, played through MainMIDlet in MicroEmulator with its keys. */
public class Stage0Test extends EmulatorGame {
	Tank player;

	@Before
	public void setUp() throws Exception {
		newGame(0);
		player = TankWarCanvas.player;
	}

	@Test
	public void tankDrivesAndAWallStopsIt() {
		assertEquals(48, player.x);
		assertEquals(800, player.y);
		hold(Canvas.RIGHT, 5);
		// 5 frames of RIGHT at 4 pixels a frame give 48 + 20 = 68.
		assertEquals(68, player.x);
		hold(Canvas.LEFT, 20);
		// 20 frames would reach -12, but the wall holds the tank at 32, facing 2.
		assertEquals(32, player.x); // the left edge meets the wall in column 0
		assertEquals(2, player.facing);
	}

	@Test
	public void shotsKillAMonsterWhichGivesExperienceAndDropsAnItem() {
		Enemy monster = onlyMonster(34);
		monster.x = 48;
		monster.y = 740;
		player.setLevel(8); // a shot does 60, a walker has 60
		fire();
		frames(5);
		assertTrue(monster.health <= 0);
		// The experience was 0 after the reset, so it now equals exactly what this monster gives.
		assertEquals(monster.experience, player.experience);
		untilDropped(monster);
		byte drop = monster.dropId;
		assertTrue(drop >= 3 && drop <= 6); // this walker's drop flag is -1
		int bombs = player.bombCount;
		// Driving up from y 800 takes the tank over the drop left at y 740. Drop 5 adds a bomb,
		// and any other drop becomes the player's action.
		hold(Canvas.UP, 10);
		assertEquals(-1, monster.dropId);
		if (drop == 5) {
			assertEquals(bombs + 1, player.bombCount);
		} else {
			assertEquals(drop, player.action);
		}
	}

	@Test
	public void bombFiresShockwavesAndSpendsABomb() {
		// KEY_NUM0 sets keyState to 256, the bomb. One bomb is spent, and six shockwaves of kind 2
		// fill the player's shot list.
		press(Canvas.KEY_NUM0);
		assertEquals(4, player.bombCount);
		int waves = 0;
		for (Projectile p = Actor.playerShotsHead; p != null; p = p.next) {
			assertEquals(2, p.kind);
			waves++;
		}
		assertEquals(6, waves);
	}

	@Test
	public void orbStartsItsAction() {
		// Tile (12, 44) centred: 12 * 16 + 8 = 200 and 44 * 16 + 8 = 712. Touching orb 0 sets its
		// flag to -128.
		placePlayer(12 * 16 + 8, 44 * 16 + 8);
		frames(1);
		assertEquals(-128, Camera.orbs[0][2]);
		assertTrue(player.action >= 9 && player.action <= 11);
		assertTrue(player.actionTimer > 0);
	}

	@Test
	public void towerShotRaisedSpikeAndMonsterShotHurtThePlayer() throws Exception {
		// onlyMonster moves every other monster away, and this line moves the row-42 monster as
		// well, so only tower shots can hit.
		onlyMonster(42).x = -1000;
		placePlayer(200, 646); // on the floor strip left of the tower
		for (int i = 0; i < 20 && player.health == 100; i++) {
			frames(1);
		}
		assertEquals(80, player.health); // a tower shot carries 20

		// A fresh game restores 100 health before each of the three hazards.
		newGame(0);
		player = TankWarCanvas.player;
		placePlayer(232, 744); // over the spike
		frames(1);
		assertEquals(90, player.health);

		newGame(0);
		player = TankWarCanvas.player;
		Enemy monster = onlyMonster(42);
		monster.y = 760;
		for (int i = 0; i < 200 && player.health == 100; i++) {
			frames(1);
		}
		assertEquals(100 - monster.attackDamage, player.health);
	}

	@Test
	public void hiddenTrapFallsUnderThePlayer() {
		placePlayer(112, 592);
		frames(10);
		// After 10 frames on the trap its countdown runs, and by 25 it has fallen and left the
		// player dying in state 5.
		assertTrue(Camera.hiddenTraps[0][2] != -1); // counting down
		assertEquals(0, player.state);
		frames(15);
		assertEquals(-2, Camera.hiddenTraps[0][3]);
		assertEquals(5, player.state);
	}

	@Test
	public void switchBurnsTheFireTrapsWhileTheCameraPansThereAndBack() {
		onlyMonster(-1); // every monster out of the way
		placePlayer(168, 520); // below the passage in row 30
		hold(Canvas.UP, 10);
		// 512 is the top of tile row 32, where the unburnt traps stop the tank.
		assertEquals(512, player.y); // the fire traps close it
		placePlayer(48, 800);
		hold(Canvas.RIGHT, 54); // onto the switch
		assertEquals(Camera.STATE_PAN_TO_TARGET, Camera.cameraState);
		int fromX = Camera.startX;
		int fromY = Camera.startY;
		boolean reached = false;
		// The camera pans to the fire traps and back. reached records that it touched the target
		// before it came home to its start.
		for (int i = 0; i < 400 && Camera.cameraState != Camera.STATE_FOLLOW_PLAYER; i++) {
			frames(1);
			reached |= Camera.cameraX == Camera.targetX && Camera.cameraY == Camera.targetY;
		}
		assertTrue(reached);
		assertEquals(fromX, Camera.cameraX);
		assertEquals(fromY, Camera.cameraY);
		assertEquals(-1, Camera.switches[0][2]);
		placePlayer(168, 520);
		hold(Canvas.UP, 20);
		// 20 frames up from 520 at 4 pixels a frame reach 440, past the burnt traps.
		assertEquals(440, player.y); // the burnt traps let the tank through
	}

	@Test
	public void playerDiesAndRespawnsAtTheStartWithTheMapReset() {
		placePlayer(12 * 16 + 8, 44 * 16 + 8);
		frames(1);
		assertEquals(-128, Camera.orbs[0][2]);
		player.health = 0;
		frames(1);
		assertEquals(5, player.state);
		// The death wipe lasts DEATH_FRAMES (25) frames and then calls respawn and
		// Camera.resetMapState, so 40 frames cover it. The orb flag back at 0 or above shows the
		// map reset.
		frames(40);
		assertEquals(0, player.state);
		assertEquals(48, player.x);
		assertEquals(800, player.y);
		assertEquals(player.fullHealth, player.health);
		assertTrue(Camera.orbs[0][2] >= 0);
	}

	@Test
	public void cheatCodeLetsTheTankThroughAWall() {
		// Each press appends its key code to keyHistory, and the four codes in a row set
		// cheatTyped. newGame had cleared cheatEnabled, so true here means the code switched it
		// on.
		press(Canvas.KEY_NUM1);
		press(Canvas.KEY_NUM3);
		press(Canvas.KEY_NUM7);
		press(Canvas.KEY_NUM9);
		assertTrue(GameUtils.cheatEnabled);
		hold(Canvas.LEFT, 12);
		// 12 frames left from x 48 go below 16, through the wall that stopped the tank at 32
		// without the cheat.
		assertTrue(player.x < 16);
		fire();
		assertEquals(10000, Actor.playerShotsHead.damage);
	}
}
