/*
 * A memory minigame; only type 0 is implemented, and the other types do nothing in init, update,
 * onKey or paint. Four markers sit on a circle, and the game flashes a random sequence of them.
 * The player then repeats the sequence with the cursor before a timer and a few lives run out.
 * update, onKey and paint all dispatch on the shared stage and timer fields: 1 shows the rules, 2
 * flashes the sequence, 3 takes input and 4 shows the result. The result is written to the scene's
 * branchMode, and any running script is advanced.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 记忆游戏的具体实现
 *
 * 总共有五种状态，首先是显示出规则
 *
 * 1、显示规则，按中键开始 2、依次显示序列 3、按顺序输入 4、显示结果（胜利动画或者失败） 5、结束
 */
public final class MemoryGame {

    /**
     * 状态数据
     */
    public byte type;
    public byte stage;//时间状态下的各个阶段
    public byte result;//结果：1 失败，2 胜利

    public short timer;

    /**
     * 坐标数据
     */
    public short centerX, centerY;
    public short radius;//表盘半径
    public short markerSize;//位置标识的大小
    public short angle;//当前旋转角度
    public short[] points;        // 全数字表盘的位置标识坐标
    public byte flashTime;//“时间点”之间的限制间隔
    public byte maxTime;//输入环节的限制时间
    public byte lives;
    public byte level;
    public byte step;//当前序列位置
    public byte cursor;//当前以选择点
    public byte lastPicked;//上次以选的点
    public boolean lastCorrect;//上次选对没得
    public byte sequenceLength;
    public byte sequence[];

    /**
     * 介绍界面的显示
     */
    public short panelWidth, panelHeight;

    public String introText
	    = "这是一个考验记忆力的游戏，请记住下面各位置出现的顺序，然后按顺序点击出来，准备好了按中键继续";
    public String[] introLines;

    /**
     * 特效图片资源
     */
    public Image[] frames;

    /**
     * 胜利时的特效
     */
    public ParticleSystem ring;

    /**
     * 时间每段位置的颜色
     */
    public static final int colors[] = {(255 << 16) + (174 << 8) + 0,
	(24 << 16) + (99 << 8) + 8,
	(0 << 16) + (114 << 8) + 255,
	(255 << 16) + (0 << 8) + 0,
	(147 << 16) + (68 << 8) + 16};

    public MemoryGame() {
    }

    public MemoryGame(int type, int level) {
	this.type = (byte) type;
	this.level = (byte) level;
    }

    public final void init() {
	initLayout();
	switch (type) {
	    case 0:
		initLevel();
		break;
	    default:
		break;
	}
    }

    private void initLayout() {
	centerX = 120;
	centerY = 160;
    }

    /**
     * 随机选取要输入的序列
     */
    private void initLevel() {

	// Stage stays 5 while resources load and becomes 1 only once setup is complete.
	stage = 5;
	// Level 1 gives 4 entries and level 3 gives 8.
	sequenceLength = (byte) (level * 2 + 2);
	sequence = new byte[sequenceLength];

	for (int i = 0; i < sequenceLength; ++i) {
	    // The input cursor cycles 0 to 3, so only entries in that range can be matched.
	    sequence[i] = (byte) GameUtil.randomInt(4);//随机取点
	}

	radius = 100;
	markerSize = 10;
	lives = 2;
	cursor = 0;
	flashTime = 25;
	maxTime = 120;
	int n = 4;

	angle = 270;

	points = new short[2 * n];

	for (int i = 0; i < n; ++i) {
	    // Trig values are shifted right by 8, treating them as fixed point scaled by 256. The four
	    // markers start at 270 degrees and are 90 degrees apart.
	    points[2 * i + 0] = (short) (centerX + (GameUtil.cos(angle + i * 360 / n) * radius >> 8));
	    points[2 * i + 1] = (short) (centerY + (GameUtil.sin(angle + i * 360 / n) * radius >> 8));
	}

	panelWidth = 140;
	panelHeight = 120;

	// The width is reduced by 40 to match the 20-pixel left margin used when drawing the intro.
	introLines = Collision.wrapToWidth(introText, panelWidth - 40);

	frames = new Image[4];

	for (int i = 0; i < 4; ++i) {
	    frames[i] = GameUtil.loadImage("/frame/par" + i + ".png");
	}

	ring = new ParticleSystem(frames, 100, centerX, centerY, 0, 360,
		radius, 4, 13);

	stage = 1;
    }

    public final void update() {
	switch (type) {
	    case 0:
		advance();
		break;
	    default:
		break;
	}
    }

    /**
     * 各阶段的更新
     */
    private void advance() {
	// One frame counter shared by every stage. Transitions and inputs reset it, and the flash,
	// input timeout and win animation all time against it.
	++timer;
	if (stage == 1) {
	    return;
	} else if (stage == 2) {
	    // step starts at -1, so nothing shows until the first interval passes. Each entry then
	    // shows for flashTime+1 frames, and after the last one step returns to 0 for input.
	    if (timer > flashTime) {
		timer = 0;
		++step;
		if (step == sequenceLength) {
		    step = 0;
		    stage = 3;
		}
	    }
	} else if (stage == 3) {
	    // Each timeout of maxTime frames costs a life and restarts the countdown. Lives start at 2
	    // and the game is lost only below zero, so the third miss ends it.
	    if (timer > maxTime) {
		timer = 0;
		--lives;
	    }
	    if (step == sequenceLength) {
		stage = 4;
		result = 2;
		timer = 0;
	    }
	    // Checked after the win test, so a loss in the same frame overrides a win.
	    if (lives < 0) {
		lives = 0;
		stage = 4;
		result = 1;
		timer = 0;
	    }
	} else if (stage == 4) {
	    // A loss waits for FIRE in handleKey. A win animates for 150 frames and then reports by
	    // itself, although FIRE reports it sooner.
	    if (result == 1) {
	    } else if (result == 2) {
		moveRing();
		if (timer > 150) {
		    timer = 0;
		    stage = 5;

		    GameScreen.instance.gameScene.branchMode = result;
		    GameScreen.instance.gameScene.subState = 1;

		    // 判断是否是移动阶段
		    if (GameScreen.instance.gameScene.inScript) {
			GameScreen.instance.gameScene.advanceScript(0);
		    }
		}
	    }
	}
    }

    public final void onKey(int keyCode) {
	switch (type) {
	    case 0:
		handleKey(keyCode);
		break;
	    default:
		break;
	}
    }

    private void handleKey(int key) {
	key = ActionMapper.mapKey(key);
	if (stage == 1) {
	    // 规则显示一段时间后按中键开始
	    if (timer >= 30 && key == Canvas.FIRE) {
		timer = 0;
		step = -1;
		stage = 2;
		return;
	    }
	} else if (stage == 2) {
	    return;
	} else if (stage == 3) {
	    if (key == Canvas.LEFT) {
		--cursor;
		if (cursor < 0) {
		    cursor = 3;
		}
		return;
	    }
	    else if (key == Canvas.RIGHT) {
		++cursor;
		if (cursor > 3) {
		    cursor = 0;
		}
		return;
	    }
	    else if (key == Canvas.FIRE) {
		// A wrong pick costs a life without moving step. Resetting timer restarts both the input
		// countdown and the shrinking-marker effect.
		if (cursor != sequence[step]) {
		    timer = 0;
		    --lives;
		    lastCorrect = false;
		    return;
		} else if (cursor == sequence[step]) {
		    timer = 0;

		    lastPicked = cursor;
		    ++step;
		    lastCorrect = true;
		    return;
		}
	    }
	} else if (stage == 4) {
	    if (result == 1) {
		if (key == Canvas.FIRE) {
		    GameScreen.instance.gameScene.branchMode = result;
		    GameScreen.instance.gameScene.subState = 1;

		    // 判断是否是移动阶段
		    if (GameScreen.instance.gameScene.inScript) {
			GameScreen.instance.gameScene.advanceScript(0);
			return;
		    }
		}
	    } else if (result == 2) {
		if (key == Canvas.FIRE) {
		    GameScreen.instance.gameScene.branchMode = result;
		    GameScreen.instance.gameScene.subState = 1;

		    // 判断是否是移动阶段
		    if (GameScreen.instance.gameScene.inScript) {
			GameScreen.instance.gameScene.advanceScript(0);
		    }
		}
	    }
	}
    }

    public final void paint(Graphics g) {
	switch (type) {
	    case 0:
		paintState(g);
		break;
	    default:
		break;
	}
    }

    private void paintState(Graphics g) {
	if (stage == 1) {
	    paintIntro(g);
	} else if (stage == 2) {
	    if (step != -1) {
		g.setColor(colors[sequence[step]]);
		// The flash shrinks over time: at markerSize 10 it goes from radius 10 to 5 by frame 25.
		int size = markerSize - timer / 5;
		g.fillArc(points[(sequence[step]) * 2 + 0] - size,
			points[(sequence[step]) * 2 + 1] - size,
			size * 2,
			size * 2, 0, 360);
	    }
	} else if (stage == 3) {
	    paintPlay(g);
	} else if (stage == 4) {
	    if (result == 1) {
		g.setColor((170 << 16) + (170 << 8) + 170);
		// The panel is centred on a 240x320 screen: with a 140x120 panel it starts at (50, 100).
		g.fillRect((240 - panelWidth) >> 1,
			(320 - panelHeight) >> 1,
			panelWidth, panelHeight);
		g.setColor((255 << 16) + (255 << 8) + 255);
		g.drawString("你失败了", 120,
			120, Graphics.TOP | Graphics.HCENTER);

	    } else if (result == 2) {
		ring.draw(g);
	    }
	}
    }

    /**
     * 绘制游戏规则界面
     *
     * @param g
     */
    private void paintIntro(Graphics g) {
	g.setColor((170 << 16) + (170 << 8) + 170);
	g.fillRect((240 - panelWidth) >> 1,
		(320 - panelHeight) >> 1,
		panelWidth, panelHeight);

	g.setColor((255 << 16) + (255 << 8) + 255);
	for (int i = 0; i < introLines.length; ++i) {
	    g.drawString(introLines[i],
		    ((240 - panelWidth) >> 1) + 20,
		    ((320 - panelHeight) >> 1) + 10 + i * (Collision.defaultFont.getHeight() + 2),
		    Graphics.TOP | Graphics.LEFT);
	}
    }

    private void paintPlay(Graphics g) {
	g.setColor((255 << 16) + (255 << 8) + 255);

	// With maxTime 120, the display starts at 6 and drops by one every 20 frames.
	g.drawString("剩余时间" + (maxTime - timer) / 20, 10, 10, Graphics.TOP | Graphics.LEFT);
	g.drawString("机会" + lives, 230, 10, Graphics.TOP | Graphics.RIGHT);

	g.setColor(0xff00ff);
	g.drawRect(points[cursor * 2 + 0] - markerSize,
		points[cursor * 2 + 1] - markerSize,
		markerSize * 2, markerSize * 2);

	if (lastCorrect) {
	    g.setColor(colors[lastPicked]);
	    int size = markerSize - timer / 5;
	    g.fillArc(points[lastPicked * 2 + 0] - size,
		    points[lastPicked * 2 + 1] - size,
		    size * 2, size * 2, 0, 360);
	}
    }

    /**
     * 胜利动画，更新特效并旋转各位置点
     */
    private void moveRing() {
	// Particle speed rises with the timer. The angle grows quadratically, so the markers spin
	// faster and faster: at timer 41 the angle is (270+100)%360 = 10.
	ring.setSpeed((byte) (4 + timer / 100), (byte) (13 + timer / 20));
	angle = (short) ((270 + (timer - 1) * (timer - 1) / 16) % 360);

	for (int i = 0; i < 4; ++i) {
	    points[2 * i + 0] = (short) (centerX + (GameUtil.cos(angle + i * 360 / 4) * radius >> 8));
	    points[2 * i + 1] = (short) (centerY + (GameUtil.sin(angle + i * 360 / 4) * radius >> 8));
	}
    }
}
