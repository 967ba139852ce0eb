/*
 * Static helpers shared by a MIDP game: image loading with a fallback, full-screen fills and two
 * screen transitions sized to the Camera view, text wrapping measured in font pixels, degree-based
 * sine and cosine from a quarter-wave table, and a bitwise integer square root. Font metrics are
 * read when the class loads, and introLines is wrapped with them at the same time. Static
 * initializers run in textual order, so font and hanCharWidth must stay declared above introLines.
 * dialogueScript holds one array per scene, in code/text string pairs; "100" is paired with an
 * empty string.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtils {

    /**
     * Only randomInt draws from this generator.
     */
    private static final Random random = new Random();

	public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Width of one full-width CJK glyph. wrapText uses the same glyph as its smallest allowed line
	 * width, and introLines subtracts four of them from the view width as a margin.
	 */
	public static int hanCharWidth = font.charWidth('哈');
	public static int fontHeight = font.getHeight();

	public static boolean cheatEnabled = false;

	public static Image loadImage(String fileName) {
		Image image = null;

		try {
			// On failure, an Alert titled with the file name replaces the current screen on the
			// MIDlet's display. A 2x2 blank image is returned instead of null, so callers can draw
			// it without a null check.
			image = Image.createImage(fileName);
		} catch (Exception e) {
			Alert alert = new Alert(fileName);
			Display.getDisplay(MainMIDlet.instance).setCurrent(alert);
			System.out.println("Image " + fileName + " Load Error" + e);
			image = Image.createImage(2, 2);
		}

		return image;
	}

	public static void fillScreen(Graphics g, int rgb) {
		g.setColor(rgb);
		g.fillRect(0, 0, Camera.VIEW_WIDTH, Camera.VIEW_HEIGHT);
	}

	public static void drawWipeBars(Graphics g, int barThickness, int fullWidth, int fullHeight, int color){
	    // The clip is reset first, so an earlier clip cannot stop the bars from reaching the view
	    // edges.
	    g.setClip(0, 0, Camera.VIEW_WIDTH, Camera.VIEW_HEIGHT);
	    g.setColor(color);

	    // The four rects cover the whole view except a square of side 2 * barThickness centred at
	    // (fullWidth, fullHeight). Example: thickness 10 and centre (120, 160) leave the hole x
	    // 110..130, y 150..170. Shrinking the thickness closes the hole.
	    g.fillRect(0, 0, Camera.VIEW_WIDTH, fullHeight - barThickness);
	    g.fillRect(0, fullHeight + barThickness, Camera.VIEW_WIDTH, Camera.VIEW_HEIGHT - fullHeight - barThickness);
	    g.fillRect(0, fullHeight - barThickness, fullWidth - barThickness, 2 * barThickness);
	    g.fillRect(fullWidth + barThickness, fullHeight - barThickness, Camera.VIEW_WIDTH - fullWidth - barThickness, 2 * barThickness);
	}

	/**
	 * 绘制马赛克退场过渡效果。
	 *
	 * @param g         Graphics对象
	 * @param frame     过渡帧数
	 * @param color     填充颜色
	 * @return 如果马赛克覆盖整个屏幕，返回true；否则返回false
	 */
    public static boolean drawMosaicWipe(Graphics g, int frame, int color) {
        int cellSize = 16; // 每个马赛克单元的大小
        // The row centre starts half a cell above frame * 16, so each frame moves the pattern down
        // by one cell.
        int yGrid = frame * cellSize - (cellSize >> 1);
        g.setClip(0, 0, Camera.VIEW_WIDTH, Camera.VIEW_HEIGHT);
        g.setColor(color);
        // The lowest row gets 2x2 squares. Each row above grows by 2 pixels, up to a full 16x16
        // cell, so the top rows join into a solid band.
        for (int size = 1; size <= cellSize >> 1; size++) {
            // The bound runs half a cell past the view width, so a partial cell at the right edge
            // is still covered.
            for (int x = (cellSize >> 1); x < Camera.VIEW_WIDTH + (cellSize >> 1); x += cellSize) {
                g.fillRect(x - size, yGrid - size, size << 1, size << 1);
            }
            yGrid -= cellSize;
        }
        // After eight rows, yGrid is frame * 16 - 136, so yFill is frame * 16 - 128. That is the
        // top edge of the full-size row, so the solid fill meets it with no gap. Example: frame 10
        // fills 0..32 with squares below it. Frame 0 draws nothing visible.
        int yFill = yGrid + (cellSize >> 1);
        if (yFill > 0) {
            g.fillRect(0, 0, Camera.VIEW_WIDTH, yFill);
        }
        // True only once the solid fill passes the bottom of the view, i.e. when frame * 16 >
        // VIEW_HEIGHT + 128.
        if (yFill > Camera.VIEW_HEIGHT) {
            return true;
        }
        return false;
    }

    /**
     * 将文本进行换行处理。
     * @param text      文本
     * @param font      字体
     * @param maxWidth  最大宽度，单位为像素
     * @return 换行后的文本子串，每一行都不超过指定的最大宽度；文本为null时返回null
     */
    public static String[] wrapText(final String text, Font font, final int maxWidth) {
        if (text == null) {
            return null;
        }

        int mw = maxWidth;

        // The width is raised to at least one full-width glyph, so any line can hold at least one
        // such character.
        if (mw < font.charWidth('哈')) {
            mw = font.charWidth('哈');
        }

        int len = 0;
        int width = 0;
        Vector v = new Vector();
        String t = text;
        final int CR = 10;
        final int TAB = 9;
        final char SPACE_CHAR = 32; // Space

        while (t.length() > len) {
            char c = t.charAt(len);

            switch (c) {
                case TAB: {
                    // The tab becomes two full-width spaces in place. len does not advance, so the
                    // next pass measures the inserted spaces like normal text.
                    StringBuffer sb = new StringBuffer(t);
                    sb.deleteCharAt(len);
                    sb.insert(len, "　　"); // 全角空格
                    t = sb.toString();
                    break;
                }
                case CR: {
                    // The newline itself is dropped. Two newlines in a row give an empty line,
                    // which is how the "\n\n" in introLines makes a blank line between paragraphs.
                    v.addElement(t.substring(0, len));
                    t = t.substring(len + 1);
                    len = 0;
                    width = 0;
                    break;
                }
                default: {
                    // 采用“宁断勿过”的换行规则。
                    if (width + font.charWidth(c) > mw) {
                        v.addElement(t.substring(0, len));
                        t = t.substring(len);
                        len = 0;
                        width = 0;
                    } else {
                        width += font.charWidth(c);
                        len++;
                    }
                }
            }
        }

        // The remainder is always added. An empty input, or text ending in a newline, therefore
        // ends with an empty string.
        v.addElement(t);
        String splitText[] = new String[v.size()];
        v.copyInto(splitText);

        return splitText;
    }

    // 复杂对话脚本
    // 二维字符串数组，第一维表示不同的场景，第二维表示对话内容
    // 每两项为一组：角色编号、对话文本
	public static final String[][] dialogueScript = {
		// 场景0
		{
			"3","八戒：大家快往天上看，好像有什么东西。", "99",
			"众人抬头。", "0",
			"萧子昂：啊~~~~", "100", "",
			"1","唐僧：悟空。。救命呀！我快被妖怪压死啦，救我！", "2",
			"悟空：吵死啦！怎么又是你出状况。", "1",
			"唐僧：要是吃你的肉能长生不老，你看咱俩谁的状况多。再唠叨我就给你唱歌！", "2",
			"悟空：=。= 怕了你了。", "2",
			"悟空：大胆妖怪，敢当着面袭击我师父。找打！", "0",
			"萧子昂：不要！我不是妖怪。是月光宝盒把我从未来送到这里的。", "3",
			"八戒： 大师兄，别听他的，妖怪都这么说。打，往死里打！", "4",
			"沙和尚：二师兄所言极是。", "2",
			"悟空： 这不用你们说我也知道。", "0",
			"萧子昂：为什么非认定我是妖怪，打我你们别后悔（幸好随身带了战斗胶囊）", "99",
			"突然，一阵狂风袭来，黄沙漫天……", "5",
			"炼丹炉怪：哈哈，机会来了，看招--风卷残云！", "2",
			"悟空：不好，大家快闪开！", "99",
			"狂风过后，沙漠上就剩悟空跟八戒两人，远处传来唐僧跟沙和尚的呼救声，还时不时传来怪物的阵阵笑声。", "3",
			"八戒：咦？", "99",
			"八戒从地上捡起萧子昂遗落的战斗胶囊。", "3",
			"八戒：猴哥，看这是什么？", "2",
			"悟空：嗯？", "99",
			"悟空接过战斗胶囊仔细观察一番。", "2",
			"悟空：这什么破玩意儿？", "99",
			"说罢悟空把胶囊随手丢掉。", "99",
			"轰！……", "100", "",
			"99",
			"胶囊落地后发生爆炸，烟尘散去，展现在二人眼前的是一辆小型坦克。", "2",
			"悟空：我靠！？", "3",
			"猴哥，你这是变了个什么啊？", "2",
			"废话！这么难看的东西能是我变的？", "3",
			"八戒：（晕，你什么时候变过好看的？）", "2",
			"悟空：嘀咕什么那？快来研究一下，说不定是个好东西。", "99",
			"悟空坐上坦克一通瞎折腾。", "2",
			"悟空：哎呀！踩这它会动啊。这个按钮是？", "99",
			"轰！…… 轰！…", "100", "", "99",
			"悟空按下坦克火炮钮，炮弹打在对面岩石上，岩石顿时迸裂。", "2",
			"悟空：这么厉害！果然是个好东西！有了它以后岂不是省很多事？", "3",
			"八戒：猴哥，让我也玩一下。", "2",
			"悟空：边儿玩去，我去救师傅他们了。", "3",
			"八戒：你可不能把我一个人丢这啊。", "2",
			"悟空：哎，真麻烦。那就先委屈二弟了 …", "99",
			"只见悟空念了几声咒语，然后向八戒吹了口气，八戒立刻变小了。悟空一把抓起“小八戒”把他塞进了口袋。八戒立刻向外爬，露出头大喊。", "3",
			"八戒：弼马温，你这也太损了！", "99",
			"悟空一把把“小八戒”给塞了回去，又使劲塞了两下。", "2",
			"悟空：进去吧你，嚷什么嚷。", "2",
			"悟空：世界清净了 …", "99",
			"悟空独自开着坦克进入了沙漠 …"
		},

		// 场景1
		{
			"1","唐僧：救命啊，救命啊，悟空快来救我T.T", "5",
			"炼丹炉怪：你敢不叫唤么，一路上就听你喊了，再喊，现在就给你活吃了。", "5",
			"炼丹炉怪：这些是什么？（拿起战斗胶囊）看着很好吃的样子。", "0",
			"萧子昂：不要！", "100", "", "5",
			"炼丹炉怪：我怎么了？什么东西从身体里长出来了。感觉我的力量在增长。（boss从身体里长出一根根的炮管）。哇哈哈哈，这东西真不错，带回去给小的们也尝尝~~", "99",
			"悟空带者八戒追上来", "2",
			"悟空：妖怪别跑，把师父给我交出来。", "5",
			"炼丹炉怪：！！大闹天宫的齐天大圣果然名不虚传。追的真快。", "2",
			"悟空：必须的~~", "5",
			"炼丹炉怪：小子挺狂啊，接招！", "2",
			"悟空：哎。。。。取个经怎么就这么麻烦呢。", "99",
			"轰！", "100", "", "99",
			"原来 悟空趁其不备，开了一发炮弹，正正的打中炼丹炉怪。", "5",
			"炼丹炉怪：算你狠，有本事你跟我进洞打。", "2",
			"悟空：你的地盘听你的。", "5",
			"炼丹炉怪：到时候一定让你见见我的真——正——实——力！", "99",
			"炼丹炉怪瞬间消失在沙漠中..."
		},

		// 场景2
		{
			"99",
			"远处传来唐僧委琐的求救声音", "1",
			"唐僧：谁~来~救~救~我！", "5",
			"炼丹炉怪：啊啊啊！我受不了了，小的门，快架油锅，把他们赶紧给我炸了。", "99",
			"悟空把八戒从口袋里掏了出来。", "2",
			"悟空：八戒你先去找找师父被关在哪里了，我随后就来！", "3",
			"八戒：好，猴哥你快点来。"
		},

		// 场景3
		{"5",
			"炼丹炉怪： 动作挺快嘛，这么快就到这里了。", "2",
			"悟空：明明就是你的手下太弱。赶紧把师父和师弟给我交出来。", "5",
			"炼丹炉怪：哈哈，你晚了一步。过几日就是我们妖魔首领的生日，我已经叫人把唐僧他们作为寿礼送过去了。哈哈哈", "2",
			"悟空：八戒，你快去追师父他们，这里交给我了。", "3",
			"八戒：没问题，包我身上了！", "5",
			"炼丹炉怪：一个都别想跑", "3",
			"八戒：俺老猪，别的不行，逃命最拿手，我溜。", "2",
			"悟空：筋斗云！"
		},

		// 场景4
		{"99","与此同时，八戒追进一片森林里。", "3",
			"八戒：应该是这里吧？那些妖怪怎么突然人间蒸发了…", "3",
			"八戒：妖怪！你们都给我听好了.识相的就赶快把师父给送回来。不然，我可就不客气了。听见了没有~~~", "99",
			"过了10分钟….", "3",
			"八戒：没人说话是把。看我进去怎么收拾你们。"
		},

		// 场景5
		{
			"3","八戒：远处好像有个山洞。白骨洞？应该是妖怪的老窝了。", "3",
			"八戒大喊一声：师父别怕，老猪救您来啦。有我在您救放心把。", "3",
			"八戒： 啊！", "100", "",
			"3","八戒：这谁扔的香蕉皮。"
		},

		// 场景6
		{"99","悟空随后赶来", "2",
			"悟空：找到师傅没有？", "3",
			"八戒：应该就在这里。", "2",
			"悟空：我们分头找。", "3",
			"八戒：好"
		},

		// 场景7
		{"99","???:又一个送死的。哈哈哈哈！", "99",
			"???: 哈~~哈~~哈哈!!", "100", ""
		},

		// 场景8
		{
			"2","悟空：死猪，打架就打架吧，你关灯干什么。",
			"3","八戒：我哪知道怎么回事。",
			"2","悟空：你什么都不知道，就知道吃！",
			"3","八戒：那你还问我。",
			"2","悟空：你找打是不？赶紧找火把去。我去找师父他们。", "1",
			"唐僧：来人啊有没有人呀，救命啊！！",
			"2","悟空：师父，我快来救你了。",
			"3","八戒：师父，我早来了，找火把去了。你们看我还找到一个盒子。", "99",
			"众人一看，齐声说道：月光宝盒",
			"0","萧子昂：哈哈哈  我能回去了。", "99",
			".............", "99",
			"众人出山洞", "99",
			"和萧子昂分别后，唐僧一行人继续往西天走去........."
		},
	};
	
	/**
	 * Sine of each whole degree from 0 to 90, scaled by 256. There are 91 entries, ending at 256
	 * for 90 degrees. sin derives the other quadrants from it.
	 */
	private static final short[] sineTable = { 0, 4, 8, 13, 17, 22, 26, 31, 35,
			40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104,
			108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 154,
			157, 161, 164, 167, 171, 174, 177, 181, 184, 187, 190, 193, 196,
			198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228,
			230, 232, 233, 235, 237, 238, 240, 242, 243, 244, 246, 247, 248,
			249, 250, 251, 252, 252, 253, 254, 254, 255, 255, 255, 255, 255,
			256
	};

	// custom intro line texts
	public static final String[] introLines = wrapText(
			"　　萧子昂是来自未来的军械制造专家。周末去军事科技博物馆参观，"
			+ "发现一个小朋友爬到展台上，手正伸向展品月光宝盒，他急忙上前阻止。"
			+ "不料脚下一滑，将宝盒打翻在地。借着昏暗的灯光，误打误撞得被传送到唐僧西天取经的年代。\n\n"
			+ "　　话说某日，烈日当头，唐僧师徒走在去西天的路上。悟空探路回来告诉师傅前方是片一望无际的沙漠。"
			+ "师徒一行人决定稍适休息，再继续赶路。这时，一道黑影从空中袭来……",
			font, Camera.VIEW_WIDTH - 4 * hanCharWidth);

	// 生成一个范围[min, max]的随机整型数
	public static final int randomInt(int min, int max) {
		// The >>> 1 keeps the value non-negative before %. Example: randomInt(3, 5) gives n % 3 + 3,
		// so 3..5. If max + 1 == min, the modulus is zero and this throws ArithmeticException.
		return ((random.nextInt() >>> 1) % (max + 1 - min)) + min;
	}
	
	// 角度制正弦，结果放大256倍
	public static final int sin(int t) {
		// Java's % keeps the dividend's sign, so deg is |t| mod 360 in 0..359. Odd symmetry restores
		// the sign: sin(-30) = -sin(30) = -127.
		int sign = ((t < 0) ? -1 : 1);
		int deg = Math.abs(t % 360);
		if (deg <= 90) {
			return sineTable[deg] * sign;
		}
		// The second quadrant mirrors around 90 degrees. The third and fourth quadrants take the
		// negative of the mirrored value. Example: sin(200) = -sineTable[20] = -87, and sin(300) =
		// -sineTable[60] = -221.
		if (deg <= 180) {
			return sineTable[180 - deg] * sign;
		}
		if (deg <= 270) {
			return -sineTable[deg - 180] * sign;
		}
		return -sineTable[360 - deg] * sign;
	}

	public static final int cos(int i) {
		// Cosine is sine shifted by 90 degrees. Example: cos(0) = sin(90) = 256 and cos(90) =
		// sin(180) = 0.
		return sin(i + 90);
	}

	// 逐位求整数平方根（参数按无符号数处理）
	public static final int sqrt(int i) {
		// Each of the 16 steps brings the top two bits of i down into remainder, giving a root of up
		// to 65535. A negative i is read as a large unsigned value.
		int remainder = 0;
		int root = 0;
		int trial = 0;
		for (int step = 0; step < 16; step++) {
			root <<= 1;
			// remainder keeps whatever the root found so far has not yet accounted for. The top
			// two bits of i are shifted into it, and then i drops them.
			remainder = (remainder << 2) + (i >>> 30);
			i <<= 2;
			// trial = 2 * root + 1 tests whether appending a 1 bit to the root still fits the remainder.
			// Example: sqrt(100) = 10, sqrt(99) = 9.
			trial = (root << 1) + 1;
			if (trial <= remainder) {
				remainder -= trial;
				// Incrementing sets the new low bit of root, which the shift at the start of the
				// step made room for.
				root++;
			}
		}
		// The result is the floor of the square root, since the remainder left over is simply
		// discarded.
		return root;
	}
}
