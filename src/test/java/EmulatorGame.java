import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the real MainMIDlet in MicroEmulator once per JVM and gives the tests its canvas.
 */
public class EmulatorGame {
	static TankWarCanvas canvas;

	static TankWarCanvas start() throws Exception {
		if (canvas != null) {
			return canvas;
		}
		// Headless runs the MIDlet at 240x320. As a daemon, its thread does not keep the JVM alive
		// after the tests.
		Thread host = new Thread() {
			public void run() {
				Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "MainMIDlet"});
			}
		};
		host.setDaemon(true);
		host.start();
		// Waits up to 30 s (600 x 50 ms) for the MIDlet to build its canvas.
		for (int i = 0; i < 600 && (MainMIDlet.instance == null || MainMIDlet.instance.gameCanvas == null); i++) {
			Thread.sleep(50);
		}
		canvas = MainMIDlet.instance.gameCanvas;
		return canvas;
	}

	/** Stops the game thread so that a test steps the frames itself, then starts stage n afresh. */
	static void newGame(int n) throws Exception {
		start().stopThread();
		// Gives the game thread time to finish its last frame before the test steps frames itself.
		Thread.sleep(120);
		// The flag is static, so a cheat typed in an earlier test would carry over.
		GameUtils.cheatEnabled = false;
		canvas.enterChapter(n, true);
		skipScenes();
	}

	/** A key for each step of the scenes told. */
	static int skipScenes() {
		int steps = 0;
		// Each press runs one frame, which moves the scene on by one pair.
		for (; canvas.mode == TankWarCanvas.MODE_SCENE; steps++) {
			press(Canvas.KEY_NUM5);
		}
		return steps;
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			canvas.nextFrame();
		}
	}

	static void hold(int gameAction, int n) {
		canvas.keyPressed(canvas.getKeyCode(gameAction));
		frames(n);
		canvas.keyReleased(canvas.getKeyCode(gameAction));
	}

	/** A key pressed for one frame. */
	static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		frames(1);
		canvas.keyReleased(keyCode);
	}

	static void fire() {
		press(canvas.getKeyCode(Canvas.FIRE));
	}

	/** Moves the player to (x, y) and the view onto it, as a teleport would. */
	static void placePlayer(int x, int y) {
		TankWarCanvas.player.x = x;
		TankWarCanvas.player.y = y;
		Camera.setCameraCenter(x, y);
		// So that the map is drawn anew around the moved view.
		Camera.needsRedraw = true;
	}

	/** Frames until a dying monster lies dead with its drop (state 10), at most 40. */
	static void untilDropped(Enemy monster) {
		for (int i = 0; i < 40 && monster.state != 10; i++) {
			frames(1);
		}
	}

	/** The monster from tile row tileY; every other one is moved out of view, where it stays still. */
	static Enemy onlyMonster(int tileY) {
		Enemy found = null;
		for (int i = 0; i < Camera.monsters.length; i++) {
			// Passing -1 matches no row, so every monster is moved away and null is returned.
			if (Camera.monsters[i].tileY == tileY) {
				found = Camera.monsters[i];
			} else {
				Camera.monsters[i].x = -1000;
				Camera.monsters[i].y = -1000;
			}
		}
		return found;
	}
}
