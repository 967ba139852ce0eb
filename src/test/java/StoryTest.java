/*
 * Follows the story flow in TankWarCanvas: a key in the intro starts chapter 0, scene keys step
 * through the dialogue pairs, and standing on an exit tile starts the wipe into the next chapter.
 * The same tests also check the monster types of stages 1, 3 and 4.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The story: the intro, the scenes, the stage exits and the monsters of stages 1, 3 and 4. */
public class StoryTest extends EmulatorGame {

	/**
	 * drawSceneStep reads script[line] and script[line + 1], and each key moves line on by 2. So
	 * half a script's length is the number of keys skipScenes spends on it.
	 */
	static int pairs(int... scenes) {
		int n = 0;
		for (int i = 0; i < scenes.length; i++) {
			n += GameUtils.dialogueScript[scenes[i]].length / 2;
		}
		return n;
	}

	@Test
	public void introAndSceneGoByWithKeyPresses() throws Exception {
		// The canvas is shared by every test in the JVM, so the thread is stopped and the mode is
		// set back to the intro before anything else.
		start().stopThread();
		Thread.sleep(120);
		canvas.mode = TankWarCanvas.MODE_INTRO; // as the MIDlet starts
		frames(3);
		assertEquals(TankWarCanvas.MODE_INTRO, canvas.mode);
		// The key sets keyTyped. On that frame, enterChapter(0, true) loads stage 0 and shows its
		// scene.
		press(Canvas.KEY_NUM5);
		assertEquals(TankWarCanvas.MODE_SCENE, canvas.mode);
		assertEquals(0, TankWarCanvas.stage);
		// Frames without a key leave the scene on its first pair.
		frames(3);
		assertEquals(pairs(0), skipScenes());
		assertEquals(TankWarCanvas.MODE_PLAY, canvas.mode);
	}

	@Test
	public void standingOnTheExitStartsTheNextStageWithItsScenes() throws Exception {
		// Exit tiles per stage. Stage 2 has none here, because playFrame ends stages 2 and 6 on
		// the boss's death sequence instead.
		int[] exitX = {9, 40, 0, 20, 41};
		int[] exitY = {3, 11, 0, 5, 5};
		// These are the scenes of the chapter after each stage, as listed in SCENES, one index on.
		int[][] scenes = {{1}, {2, 3}, {}, {5}, {6, 7}};
		for (int stage = 0; stage <= 4; stage++) {
			if (stage == 2) {
				continue;
			}
			newGame(stage);
			Tank player = TankWarCanvas.player;
			// Level 3 checks that enterChapter with newGame false keeps the player's level.
			player.setLevel(3);
			placePlayer(exitX[stage] * 16 + 8, exitY[stage] * 16 + 8);
			frames(1);
			assertEquals(TankWarCanvas.MODE_WIPE, canvas.mode);
			for (int i = 0; i < 40 && canvas.mode == TankWarCanvas.MODE_WIPE; i++) {
				frames(1);
			}
			assertEquals(TankWarCanvas.MODE_SCENE, canvas.mode);
			assertEquals(stage + 1, TankWarCanvas.stage);
			assertEquals(pairs(scenes[stage]), skipScenes());
			assertEquals(TankWarCanvas.MODE_PLAY, canvas.mode);
			// After stage 4, chapter 5 tells scenes 6 and 7. endScenes then goes on to chapter 6,
			// whose scene list is empty, so play starts on stage 6.
			assertEquals(stage == 4 ? 6 : stage + 1, TankWarCanvas.stage);
			assertEquals(3, player.level);
		}
		assertTrue(Camera.isSpecialState());
	}

	@Test
	public void stagesThreeAndFourFireTheSecondFormsShot() throws Exception {
		newGame(3);
		fire();
		assertEquals(6, Actor.playerShotsHead.kind);
	}

	/** The player on stage n faces a monster that stands (dx, dy) away. */
	static Enemy facing(int stage, int dx, int dy) throws Exception {
		newGame(stage);
		// Each stage takes its monster from a different tile row. onlyMonster moves all the others
		// out of view.
		Enemy monster = onlyMonster(stage == 4 ? 40 : stage == 3 ? 30 : 9);
		monster.x = TankWarCanvas.player.x + dx;
		monster.y = TankWarCanvas.player.y + dy;
		return monster;
	}

	static void waitForAHit(Tank player) {
		// Steps frames until the first damage lands, for at most 300.
		for (int i = 0; i < 300 && player.health == player.fullHealth; i++) {
			frames(1);
		}
	}

	@Test
	public void rangedMeleeAndBomberMonstersAttackAsTheirAiSays() throws Exception {
		Enemy ranged = facing(1, 60, 0);
		waitForAHit(TankWarCanvas.player);
		assertEquals(100 - ranged.attackDamage, TankWarCanvas.player.health);
		assertTrue(Actor.enemyShotsHead.exploded); // a shot did it

		Enemy melee = facing(3, 60, 0);
		waitForAHit(TankWarCanvas.player);
		assertEquals(100 - melee.attackDamage, TankWarCanvas.player.health); // its shot, on frame index 3

		// The bomber stands 60 pixels above the tank. It hits the player, loses all its health and
		// leaves no enemy shot behind.
		Enemy bomber = facing(4, 0, -60);
		waitForAHit(TankWarCanvas.player);
		assertEquals(100 - bomber.attackDamage, TankWarCanvas.player.health);
		assertEquals(0, bomber.health); // it blew itself up
		assertNull(Actor.enemyShotsHead);
	}

	@Test
	public void eachMonsterTypeDiesToThePlayersShots() throws Exception {
		int[] stages = {1, 3, 4};
		for (int s = 0; s < stages.length; s++) {
			Enemy monster = stages[s] == 4 ? facing(4, 0, -70) : facing(stages[s], 70, 0);
			// Two shots at 145 each are fired, 5 frames apart.
			TankWarCanvas.player.setLevel(25); // a shot does 145
			fire();
			frames(5);
			fire();
			frames(5);
			assertTrue(monster.health <= 0);
			assertEquals(monster.experience, TankWarCanvas.player.experience);
		}
	}

	@Test
	public void afterSceneEightTheIntroComesBackForANewGame() throws Exception {
		newGame(3);
		TankWarCanvas.player.setLevel(5);
		// Chapter 7 is the last entry of SCENES, so no stage is loaded. After scene 8, endScenes
		// returns to the intro.
		canvas.enterChapter(7, false);
		assertEquals(pairs(8), skipScenes());
		assertEquals(TankWarCanvas.MODE_INTRO, canvas.mode);
		// The key starts chapter 0 with newGame true, which resets the player back to level 1.
		press(Canvas.KEY_NUM5);
		assertEquals(0, TankWarCanvas.stage);
		assertEquals(1, TankWarCanvas.player.level);
	}
}
