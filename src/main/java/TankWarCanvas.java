import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game screen: owns the game thread, the off-screen frame, the keys and the stage flow.
 */
public class TankWarCanvas extends Canvas implements Runnable {
	public static Tank player;
	public static Graphics screenGraphics;
	public static boolean animPhase;
	public static int frameCounter;
	public static int stage;
	/** 2 while a boss's death blasts go off: the view shakes. */
	public static int renderMode;
	/** The key held: 1 up, 2 down, 4 left, 8 right, 16 fire, 256 bomb, 0 none. */
	public static int keyState;
	public static AnimationSheet resSheet;
	public static AnimationSheet effectSheet;

	/** Number keys 1, 3, 7, 9 in a row toggle GameUtils.enabled. */
	private static final String CHEAT_CODE = "1379";
	private static String keyHistory = "";
	private static boolean cheatTyped;
	/** One-shot animations of effectSheet, held as display-only projectiles. */
	private static final Vector effects = new Vector();

	private final Image frame;
	private MidiPlayer music;
	private volatile boolean running = true;
	/** Frames since the player died; the view closes on the player over DEATH_FRAMES. */
	private int deathTimer;
	private static final int DEATH_FRAMES = 25;

	public TankWarCanvas() {
		setFullScreenMode(true);
		frame = Image.createImage(Camera.VIEW_WIDTH, Camera.VIEW_HEIGHT);
		screenGraphics = frame.getGraphics();
		resSheet = new AnimationSheet("/res.png", "/res.bin");
		effectSheet = new AnimationSheet("/effect.png", "/effect.bin");
		Camera.initBuffer();
		player = new Tank(4);
		startStage(0, true);
		music = new MidiPlayer("/music.mid", -1);
		music.play();
		new Thread(this).start();
	}

	public void stopThread() {
		running = false;
		music.release();
	}

	public void run() {
		while (running) {
			long start = System.currentTimeMillis();
			nextFrame();
			repaint();
			serviceRepaints();
			long wait = 50 - (System.currentTimeMillis() - start);
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	protected void paint(Graphics g) {
		g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/** Loads stage n; a new game resets the player, otherwise level, experience and bombs stay. */
	static void startStage(int n, boolean newGame) {
		stage = n;
		Camera.loadMap(n);
		Camera.loadMapData();
		Camera.loadLevel();
		player.loadSprite();
		if (newGame) {
			player.reset();
		} else {
			player.respawn();
		}
		clearShots();
	}

	private static void clearShots() {
		Actor.clearActive();
		Actor.clearInactive();
		effects.removeAllElements();
	}

	/** Updates and draws one frame of the stage being played. */
	void nextFrame() {
		Graphics g = screenGraphics;
		int shake = renderMode == 2 ? GameUtils.randomInt(-3, 3) : 0;
		g.translate(shake - g.getTranslateX(), shake - g.getTranslateY());
		player.update();
		Camera.updateCamera();
		Camera.paint();
		Camera.drawTileBackground();
		Camera.drawScene();
		for (int i = effects.size() - 1; i >= 0; i--) {
			Projectile e = (Projectile) effects.elementAt(i);
			effectSheet.drawSequence(g, e.variant == 2 ? 0 : 1, e.x - Camera.cameraX, e.y - Camera.cameraY, e.animIndex, e.frame);
			if (animPhase && ++e.frame >= effectSheet.sequences[e.animIndex].length) {
				effects.removeElementAt(i);
			}
		}
		g.setClip(0, 0, Camera.VIEW_WIDTH, Camera.VIEW_HEIGHT);
		g.setColor(0xFFFFFF);
		g.setFont(GameUtils.font);
		g.drawString("HP " + player.health + "  LV " + player.level + "  BOMB " + player.bombCount, 2, 2, Graphics.TOP | Graphics.LEFT);
		if (player.state == 5) {
			deathTimer++;
			GameUtils.drawWipeBars(g, (DEATH_FRAMES - deathTimer) * 8, player.x - Camera.cameraX, player.y - Camera.cameraY, 0);
			if (deathTimer >= DEATH_FRAMES) {
				deathTimer = 0;
				player.respawn();
				Camera.resetMapState();
				clearShots();
			}
		}
		frameCounter++;
		animPhase = !animPhase;
	}

	public static void addEffect(byte type, int x, int y, int dir) {
		effects.addElement(new Projectile(type, x, y, dir));
	}

	/** Draws a region of img with a MIDP 2.0 transform, clipped to where it lands. */
	public static void drawRotatedImage(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
		if (transform >= 4) {
			g.setClip(x, y, h, w);
		} else {
			g.setClip(x, y, w, h);
		}
		g.drawRegion(img, srcX, srcY, w, h, transform, x, y, anchor);
	}

	public static void clearKeys() {
		keyState = 0;
	}

	/** True once after the last keys pressed spell the cheat code. */
	public static boolean checkKeyHistory() {
		boolean typed = cheatTyped;
		cheatTyped = false;
		return typed;
	}

	protected void keyPressed(int keyCode) {
		keyHistory += (char) keyCode;
		if (keyHistory.endsWith(CHEAT_CODE)) {
			cheatTyped = true;
			keyHistory = "";
		} else if (keyHistory.length() > CHEAT_CODE.length()) {
			keyHistory = keyHistory.substring(1);
		}
		switch (keyCode) {
		case KEY_NUM0:
			keyState = 256;
			return;
		case KEY_POUND:
			MainMIDlet.instance.exitGame();
			return;
		default:
		}
		switch (getGameAction(keyCode)) {
		case UP:
			keyState = 1;
			break;
		case DOWN:
			keyState = 2;
			break;
		case LEFT:
			keyState = 4;
			break;
		case RIGHT:
			keyState = 8;
			break;
		case FIRE:
			keyState = 16;
			break;
		default:
		}
	}

	protected void keyReleased(int keyCode) {
		keyState = 0;
	}
}
