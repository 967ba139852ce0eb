/*
 * Checks single game rules on stage 0 by setting the state directly and then stepping frames.
 * Before each test, newGame stops the game thread and skips the scenes, so frames move only when
 * frames, hold or press call nextFrame. The tests write to Camera arrays and player fields, drive
 * a few frames, and then read the state back.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The rules that the jobs of a stage rest on, on stage 0 in MicroEmulator. */
public class RulesTest extends EmulatorGame {
	Tank player;

	@Before
	public void setUp() throws Exception {
		newGame(0);
		player = TankWarCanvas.player;
		onlyMonster(-1); // every monster out of the way
	}

	@Test
	public void experienceCarriesOverIntoTheNextLevelWhichBlocksDamageForAWhile() {
		// Seven points more than a level needs give one level with 7 carried over. The action set
		// on level-up (14) is what keeps the next 50 damage off.
		player.addExperience(player.levelUpExperience + 7);
		assertEquals(2, player.level);
		assertEquals(7, player.experience);
		assertEquals(10, player.bombCount);
		assertEquals(14, player.action);
		player.takeDamage(50);
		assertEquals(player.fullHealth, player.health);
	}

	@Test
	public void aWallStopsTheTanksShot() {
		// One frame of LEFT turns the tank toward the wall in column 0. Two frames after firing,
		// the shot has blown up and has not gone past x 0.
		hold(Canvas.LEFT, 1);
		fire();
		Projectile shot = Actor.playerShotsHead;
		frames(2);
		assertTrue(shot.exploded);
		assertTrue(shot.x >= 0);
	}

	@Test
	public void leavingAHiddenTrapBeforeItFallsIsSafe() {
		placePlayer(112, 592);
		frames(5);
		// The player steps off after 5 frames. The trap still falls (-2), but the player stays in
		// state 0, not dying.
		placePlayer(48, 800);
		frames(25);
		assertEquals(-2, Camera.hiddenTraps[0][3]);
		assertEquals(0, player.state);
	}

	@Test
	public void aSpikeHurtsOnlyWhileRaised() {
		// These two values for spike 0 hold it lowered, so standing over it for 5 frames costs
		// nothing.
		Camera.groundSpikes[0][2] = -30;
		Camera.groundSpikes[0][3] = -1;
		placePlayer(232, 744);
		frames(5);
		assertEquals(100, player.health);
	}

	@Test
	public void reversedControlsDriveTheOtherWay() {
		player.setAction((byte) 9);
		hold(Canvas.UP, 5);
		// At 4 pixels a frame, 5 frames of UP move the tank from y 800 to 820, which is downward.
		assertEquals(820, player.y);
		assertEquals(1, player.facing);
	}

	@Test
	public void aDeadMonsterComesBackHomeUnlessThePlayerStandsThere() {
		Enemy monster = onlyMonster(42);
		monster.x = 48;
		monster.y = 740;
		monster.takeDamage(100);
		untilDropped(monster);
		// A zero timer lets the monster return on the next frame, but its home tile (tile times
		// 16) is occupied, so it stays dead in state 10.
		monster.deadTimer = 0;
		placePlayer(monster.tileX << 4, monster.tileY << 4);
		frames(3);
		assertEquals(10, monster.state);
		placePlayer(48, 800);
		frames(1);
		assertEquals(monster.fullHealth, monster.health);
		assertEquals(monster.tileY << 4, monster.y);
	}

	@Test
	public void aSecondSwitchWaitsUntilTheCameraIsBackFromTheFirst() {
		Camera.switches = new byte[][] {Camera.switches[0], {17, 50, 1}}; // one tile right of the first
		Camera.fireTraps = new byte[][][] {Camera.fireTraps[0], {{9, 20, 1}, {10, 20, 1}}};
		Camera.setTileFlag(17, 50, (byte) 3);
		placePlayer(48, 800);
		// 54 frames at 4 pixels take x from 48 to 264, which is tile column 16.
		hold(Canvas.RIGHT, 54); // onto the first switch
		assertEquals(Camera.STATE_PAN_TO_TARGET, Camera.cameraState);
		hold(Canvas.RIGHT, 8); // onto the second while the camera pans
		assertEquals(17, player.x >> 4);
		for (int i = 0; i < 400 && Camera.switches[1][2] != -1; i++) {
			frames(1);
		}
		assertEquals(-1, Camera.switches[0][2]);
		assertEquals(0, Camera.fireTraps[0][2][2]);
		assertEquals(-1, Camera.switches[1][2]);
	}

	@Test
	public void aSwitchWhoseFireTrapIsInViewBurnsItWithoutPanning() {
		// Trap 1 of switch 0 is moved to tile (17, 55), inside the view when the switch is hit.
		Camera.fireTraps[0][1][0] = 17; // at the bottom right edge, as the switch is
		Camera.fireTraps[0][1][1] = 55;
		placePlayer(48, 800);
		hold(Canvas.RIGHT, 54); // onto the switch
		for (int i = 0; i < 100 && Camera.cameraState != Camera.STATE_FOLLOW_PLAYER; i++) {
			frames(1);
		}
		assertEquals(-1, Camera.switches[0][2]);
	}
}
