import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** MainMIDlet starts the game on its own thread at 240x320, and the exit key ends it. */
public class StartAndExitTest {
	@Test
	public void gameRunsFullScreenUntilTheExitKey() throws Exception {
		TankWarCanvas canvas = EmulatorGame.start();
		assertEquals(240, canvas.getWidth());
		assertEquals(320, canvas.getHeight());
		int frames = TankWarCanvas.frameCounter;
		// The game thread draws frames on its own, with no key.
		Thread.sleep(500);
		assertTrue(TankWarCanvas.frameCounter > frames);
		assertEquals(TankWarCanvas.MODE_INTRO, canvas.mode);

		canvas.keyPressed(Canvas.KEY_POUND);
		assertTrue(MainMIDlet.instance.exitRequested);
		// Gives the thread time to stop before the counter is watched for 300 ms.
		Thread.sleep(200);
		frames = TankWarCanvas.frameCounter;
		Thread.sleep(300);
		assertEquals(frames, TankWarCanvas.frameCounter);
	}
}
