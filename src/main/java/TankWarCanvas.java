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

	/** Number keys 1, 3, 7, 9 in a row toggle GameUtils.cheatEnabled. */
	private static final String CHEAT_CODE = "1379";
	private static String keyHistory = "";
	private static boolean cheatTyped;
	/** One-shot animations of effectSheet, held as display-only projectiles. */
	private static final Vector effects = new Vector();

	private final Image frame;
	private MidiPlayer music;
	/**
	 * The game thread reads this each frame, so stopThread takes effect after the frame under way.
	 */
	private volatile boolean running = true;
	/** Frames since the player died; the view closes on the player over DEATH_FRAMES. */
	private int deathTimer;
	private static final int DEATH_FRAMES = 25;

	static final int MODE_INTRO = 0, MODE_SCENE = 1, MODE_PLAY = 2, MODE_WIPE = 3;
	int mode = MODE_INTRO;
	/** Set by a key press while the intro or a scene is shown; the game thread moves on. */
	private boolean keyTyped;
	/** The scenes told before each stage; the last entry comes after stage 6. */
	private static final int[][] SCENES = {{0}, {1}, {2, 3}, {4}, {5}, {6, 7}, {}, {8}};
	/** Where the story is: 0-6 a stage, 7 the ending. */
	private int chapter;
	private int sceneNo;
	private int line;
	private int wipeFrame;

	public TankWarCanvas() {
		setFullScreenMode(true);
		frame = Image.createImage(Camera.VIEW_WIDTH, Camera.VIEW_HEIGHT);
		screenGraphics = frame.getGraphics();
		resSheet = new AnimationSheet("/res.png", "/res.bin");
		effectSheet = new AnimationSheet("/effect.png", "/effect.bin");
		Camera.initBuffer();
		player = new Tank(4);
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
			// Frames start at most every 50 ms, about 20 a second. A frame that runs longer is
			// followed at once, with no catch-up.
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
		Actor.clearPlayerShots();
		Actor.clearEnemyShots();
		effects.removeAllElements();
	}

	/** Moves the story to chapter n: its stage is loaded, then its scenes are told. */
	void enterChapter(int n, boolean newGame) {
		chapter = n;
		// The last chapter is the ending. It has no stage, so its scenes are told over the map of
		// the stage before.
		if (n < SCENES.length - 1) {
			startStage(n, newGame);
		}
		sceneNo = 0;
		line = 0;
		mode = MODE_SCENE;
		// A chapter with no scenes goes straight on, as chapter 6 does.
		if (SCENES[n].length == 0) {
			endScenes();
		}
	}

	private void endScenes() {
		if (chapter == 5) {
			// The cave is shown, not played.
			enterChapter(6, false);
		} else if (chapter == SCENES.length - 1) {
			mode = MODE_INTRO;
		} else {
			clearKeys();
			mode = MODE_PLAY;
		}
	}

	/** Updates and draws one frame of whatever is shown. */
	void nextFrame() {
		Graphics g = screenGraphics;
		int shake = renderMode == 2 ? GameUtils.randomInt(-3, 3) : 0;
		// This sets the total offset to shake instead of adding to it. Each frame undoes the last
		// one's shake, and with renderMode not 2 the origin returns to 0, 0.
		g.translate(shake - g.getTranslateX(), shake - g.getTranslateY());
		// Read and cleared once per frame, so one key press moves the intro or a scene on by a
		// single step.
		boolean typed = keyTyped;
		keyTyped = false;
		switch (mode) {
		case MODE_INTRO:
			GameUtils.fillScreen(g, 0);
			drawLines(g, GameUtils.introLines, 2 * GameUtils.hanCharWidth, 20, 0xFFFFFF);
			if (typed) {
				enterChapter(0, true);
			}
			break;
		case MODE_SCENE:
			drawSceneStep(g);
			if (typed) {
				// A script is pairs of a marker and a text, so a press moves on by one pair. After
				// the last pair comes the next scene, and after the last scene endScenes.
				line += 2;
				if (line >= GameUtils.dialogueScript[SCENES[chapter][sceneNo]].length) {
					line = 0;
					if (++sceneNo == SCENES[chapter].length) {
						endScenes();
					}
				}
			}
			break;
		case MODE_PLAY:
			playFrame(g);
			break;
		default:
			if (GameUtils.drawMosaicWipe(g, ++wipeFrame, 0)) {
				enterChapter(chapter + 1, false);
			}
		}
		frameCounter++;
		animPhase = !animPhase;
	}

	/** One pair of the scene told: a line in a box over the stage's map, or a flash for a beat. */
	private void drawSceneStep(Graphics g) {
		String[] script = GameUtils.dialogueScript[SCENES[chapter][sceneNo]];
		// Marker "100" is a flash that swaps colour every frame. Marker "99" draws the box in dark
		// blue instead of black.
		if (script[line].equals("100")) {
			GameUtils.fillScreen(g, animPhase ? 0xFFFFFF : 0xFF4000);
			return;
		}
		Camera.paint();
		Camera.drawTileBackground();
		player.draw();
		String[] rows = GameUtils.wrapText(script[line + 1], GameUtils.font, Camera.VIEW_WIDTH - 16);
		// For example, two rows 16 high in a view 320 high give top 276. The box then runs from
		// 272 to 316.
		int top = Camera.VIEW_HEIGHT - 12 - rows.length * GameUtils.fontHeight;
		g.setClip(0, 0, Camera.VIEW_WIDTH, Camera.VIEW_HEIGHT);
		g.setColor(script[line].equals("99") ? 0x303060 : 0);
		g.fillRect(4, top - 4, Camera.VIEW_WIDTH - 8, Camera.VIEW_HEIGHT - top);
		drawLines(g, rows, 8, top, 0xFFFFFF);
	}

	private static void drawLines(Graphics g, String[] rows, int x, int y, int rgb) {
		// The clip is reset because drawRotatedImage leaves it on the last region drawn.
		g.setClip(0, 0, Camera.VIEW_WIDTH, Camera.VIEW_HEIGHT);
		g.setColor(rgb);
		g.setFont(GameUtils.font);
		for (int i = 0; i < rows.length; i++) {
			g.drawString(rows[i], x, y + i * GameUtils.fontHeight, Graphics.TOP | Graphics.LEFT);
		}
	}

	private void playFrame(Graphics g) {
		player.update();
		Camera.updateCamera();
		Camera.paint();
		Camera.drawTileBackground();
		Camera.drawScene();
		// Walked backwards so that removing a finished effect does not skip the next one.
		for (int i = effects.size() - 1; i >= 0; i--) {
			Projectile e = (Projectile) effects.elementAt(i);
			effectSheet.drawSequence(g, e.variant == 2 ? 0 : 1, e.x - Camera.cameraX, e.y - Camera.cameraY, e.animIndex, e.frame);
			// The frame only advances every other frame, so each frame shows twice. The effect is
			// dropped after its last frame.
			if (animPhase && ++e.frame >= effectSheet.sequences[e.animIndex].length) {
				effects.removeElementAt(i);
			}
		}
		drawLines(g, new String[] {"HP " + player.health + "  LV " + player.level + "  BOMB " + player.bombCount}, 2, 2, 0xFFFFFF);
		if (player.state == 5) {
			deathTimer++;
			// The bars close from 192 (24 * 8 on the first frame) to 0 at DEATH_FRAMES.
			GameUtils.drawWipeBars(g, (DEATH_FRAMES - deathTimer) * 8, player.x - Camera.cameraX, player.y - Camera.cameraY, 0);
			if (deathTimer >= DEATH_FRAMES) {
				deathTimer = 0;
				player.respawn();
				Camera.resetMapState();
				clearShots();
			}
		}
		// Stages 2 and 6 end when the boss's death sequence is over. The others end when the
		// player stands on a tile of type 2.
		boolean stageDone = stage == 2 || stage == 6 ? InputHandler.isDeathSequenceOver() : Camera.getTileType(player.x, player.y) == 2;
		if (stageDone) {
			wipeFrame = 0;
			mode = MODE_WIPE;
		}
	}

	public static void addEffect(byte type, int x, int y, int dir) {
		effects.addElement(new Projectile(type, x, y, dir));
	}

	/** Draws a region of img with a MIDP 2.0 transform, clipped to where it lands. */
	public static void drawRotatedImage(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
		// MIDP transforms 4 to 7 turn the region a quarter, so the drawn width and height swap.
		// The clip takes (x, y) as the top left corner.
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
		keyTyped = mode != MODE_PLAY;
		// Every key is recorded, arrows included, and only the last four are kept. A match empties
		// the history so the same presses count once.
		keyHistory += (char) keyCode;
		if (keyHistory.endsWith(CHEAT_CODE)) {
			cheatTyped = true;
			keyHistory = "";
		} else if (keyHistory.length() > CHEAT_CODE.length()) {
			keyHistory = keyHistory.substring(1);
		}
		switch (keyCode) {
		// Bomb and exit go by key code, before any game action the key may map to.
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
		// Any release clears the state, so only one key is held at a time: a new press replaces
		// the last.
		keyState = 0;
	}
}
