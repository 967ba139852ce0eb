import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The boss fights of stages 2 and 6, played through MainMIDlet in MicroEmulator. */
public class BossTest extends EmulatorGame {

	static Field bossField(String name) throws Exception {
		// The field is reached through reflection with access forced.
		Field f = InputHandler.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static int bossHealth() throws Exception {
		return bossField("health").getInt(Camera.boss);
	}

	static void setBossHealth(int health) throws Exception {
		bossField("health").setInt(Camera.boss, health);
	}

	/** Stage n, the player near enough to the boss for the shots that fire on their own. */
	static Tank fight(int n) throws Exception {
		newGame(n);
		TankWarCanvas.player.health = 1000; // to live through the fight
		hold(Canvas.UP, 36);
		return TankWarCanvas.player;
	}

	/** Frames until the boss's health changes, at most n. */
	static void untilBossHit(int n) throws Exception {
		int health = bossHealth();
		// This returns after n frames even if nothing changed; the assertions that follow then
		// fail.
		for (int i = 0; i < n && bossHealth() == health; i++) {
			frames(1);
		}
	}

	@Test
	public void shotsTakeTheBossDownExceptWhileItIsImmune() throws Exception {
		Tank player = fight(2);
		int health = bossHealth(); // the boss moves at random, so a shot may have hit already
		untilBossHit(300);
		assertEquals(health - player.attackDamage, bossHealth());
		InputHandler boss = Camera.boss;
		// A hit makes the boss immune, so a direct takeDamage changes nothing.
		assertTrue(boss.isInvulnerable());
		boss.takeDamage(player.attackDamage); // what a shot does on arrival
		assertEquals(health - player.attackDamage, bossHealth());
		for (int i = 0; i < 200 && boss.isInvulnerable(); i++) {
			frames(1);
		}
		untilBossHit(100);
		assertTrue(bossHealth() <= health - 2 * player.attackDamage); // hits count again
	}

	@Test
	public void theBossesShotsAndTouchHurtThePlayer() throws Exception {
		newGame(2);
		Tank player = TankWarCanvas.player;
		for (int i = 0; i < 600 && player.health == 100; i++) {
			frames(1);
		}
		// a hand shot carries 10, and both hands may hit in the same frame
		assertTrue(player.health == 90 || player.health == 80);

		newGame(2);
		player = TankWarCanvas.player;
		int[] bounds = Camera.boss.getBounds();
		// Centred on the boss's bottom edge, 4 px inside its bounds, so the tanks touch. Touch
		// costs 1.
		placePlayer(bounds[0] + bounds[2] / 2, bounds[1] + bounds[3] - 4);
		frames(1);
		assertEquals(99, player.health);
	}

	@Test
	public void phasesChangeAtTheHealthThirds() throws Exception {
		fight(2);
		InputHandler boss = Camera.boss;
		frames(1);
		assertEquals(1, boss.phase);
		// Health is set just above a third so the next hit crosses it.
		setBossHealth(2010);
		untilBossHit(300);
		frames(1);
		assertEquals(2, boss.phase);
		assertEquals(Camera.STATE_SPECIAL_SCROLL_DOWN, Camera.cameraState); // the sky scrolls
		int scroll = Camera.bgScrollY;
		frames(1);
		// In phase 2 bgScrollY falls by one each frame.
		assertEquals(scroll - 1, Camera.bgScrollY);
		for (int i = 0; i < 200 && boss.isInvulnerable(); i++) {
			frames(1);
		}
		setBossHealth(1010);
		untilBossHit(300);
		frames(1);
		assertEquals(3, boss.phase);

		Projectile shell = null;
		for (int i = 0; i < 300 && shell == null; i++) {
			frames(1);
			for (Projectile p = Actor.enemyShotsHead; p != null; p = p.next) {
				if (p.kind == 5 && !p.exploded) {
					shell = p;
				}
			}
		}
		assertNotNull(shell);
		for (int i = 0; i < 20 && !shell.exploded; i++) {
			frames(1);
		}
		int fragments = 0;
		// The fragments sit ahead of the shell in the list, so walking from the head to the shell
		// finds them all.
		for (Projectile p = Actor.enemyShotsHead; p != shell; p = p.next) {
			fragments += p.kind == 3 && p.x == shell.x && p.y == shell.y ? 1 : 0;
		}
		assertEquals(6, fragments); // the shell bursts into six
	}

	@Test
	public void theBossesDeathGivesALevelAndEndsTheStage() throws Exception {
		// Each pair is a boss stage and the scene told after it.
		int[][] next = {{2, 4}, {6, 8}};
		for (int b = 0; b < next.length; b++) {
			Tank player = fight(next[b][0]);
			setBossHealth(1);
			untilBossHit(300);
			frames(1);
			assertEquals(-1, Camera.boss.phase);
			assertEquals(2, player.level);
			frames(10);
			assertEquals(2, TankWarCanvas.renderMode); // the blasts shake the view
			// The shaking ends with the stage, within 80 frames.
			for (int i = 0; i < 80 && canvas.mode == TankWarCanvas.MODE_PLAY; i++) {
				frames(1);
			}
			assertEquals(0, TankWarCanvas.renderMode);
			for (int i = 0; i < 40 && canvas.mode == TankWarCanvas.MODE_WIPE; i++) {
				frames(1);
			}
			assertEquals(StoryTest.pairs(next[b][1]), skipScenes());
		}
		assertEquals(TankWarCanvas.MODE_INTRO, canvas.mode); // after stage 6, scene 8 then the intro
	}

	@Test
	public void theSecondBossChargesDownAndPushesThePlayer() throws Exception {
		newGame(6);
		InputHandler boss = Camera.boss;
		frames(1);
		setBossHealth(4000);
		frames(1);
		assertEquals(2, boss.phase);
		// 140 plus the 12 frames below passes frame 150.
		TankWarCanvas.frameCounter = 140;
		frames(12); // the charge starts at frame 150 of the phase
		Actor.clearEnemyShots();
		Tank player = TankWarCanvas.player;
		int[] bounds = boss.getBounds();
		placePlayer(bounds[0] + bounds[2] / 2, 260);
		int y = player.y;
		for (int i = 0; i < 40 && player.y == y; i++) {
			frames(1);
		}
		// The charge pushes the player 8 px down.
		assertEquals(y + 8, player.y);
		assertEquals(95, player.health); // a fifth of its 25
	}
}
