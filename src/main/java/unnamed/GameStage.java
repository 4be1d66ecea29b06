/*
 * Runs the front end of the game as a per-frame state machine: a stepped loading screen, the main
 * menu with its particle and smoke effects, scrolling help and credits text, a music toggle, quit
 * and overwrite confirmations, and a scripted opening cutscene. The owner calls update and paint
 * once per frame and forwards key presses; the byte `state` decides which of these each call acts
 * on. Loading spreads resource creation over many frames by counting `step`. The cutscene reads
 * its byte script one command per frame. Each command either changes a phase or sets up dialog,
 * shaking, skills, transitions or actor visibility, and it then hands off to GameScreen. The menu
 * and cutscene keep separate resource sets, and each set is dropped to null before control moves
 * on.
 */
package unnamed;

import com.dranefen.main.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 场景管理器：负责加载界面、主菜单、帮助、制作人员、音乐开关、
 * 退出/存档确认以及开场剧情动画。
 *
 * 【使用方式】
 * GameStage gameStage = new GameStage();
 * gameStage.update();  // 每帧调用
 * gameStage.paint(g);  // 每帧调用
 * gameStage.keyPressed(keyCode);  // 按键事件
 */
public final class GameStage {
	
	// ============================================
	// 状态常量
	// ============================================
	private static final byte STATE_GAME            = 0;   // 已交给主游戏
	/**
	 * The state codes are not contiguous, and 2 is unused; update and paint test each value
	 * explicitly, so a new state needs a branch in update, paint and keyPressed.
	 */
	private static final byte STATE_LOADING         = 1;   // 加载界面
	private static final byte STATE_MAIN_MENU       = 3;   // 主菜单
	private static final byte STATE_HELP_SCREEN     = 4;   // 帮助画面
	private static final byte STATE_MUSIC_TOGGLE    = 5;   // 音乐开关
	private static final byte STATE_INTRO           = 10;  // 开场动画
	private static final byte STATE_CREDITS_SCREEN  = 9;   // 制作人员
	private static final byte STATE_SAVE_CONFIRM    = 12;  // 存档确认
	private static final byte STATE_QUIT_CONFIRM    = 11;  // 退出确认
	
	/**
	 * Only keyPressed, loadResource and updateIntro change this field; once it is STATE_GAME,
	 * update and paint do nothing.
	 */
	public byte state = STATE_LOADING;
	/**
	 * This counter is shared by both loaders: loadResource and loadIntro each increment it once
	 * per frame and reset it to 0 when they finish, so it must be 0 before either one starts.
	 */
	public byte step=0;
	/**
	 * keyPressed ignores every key while either this flag or isInputLocked is true; updateMainMenu
	 * clears this one each frame.
	 */
	public boolean isSliding = false;      // 画面滑动中
	public boolean isInputLocked = true;   // 输入锁定中
	public Image frameImg;                 // 存档确认边框
	
	// ============================================
	// 主菜单相关
	// ============================================
	public Image bgImg;           // 封面
	public Image menuImage;       // 菜单项图片
	public Image lunhuiImage;     // 轮回图标
	/**
	 * Selects both the highlighted row in menuImage and the action taken on FIRE; keyPressed
	 * clamps it to 0..5 to match the six rows.
	 */
	public byte menuId = 0;       // 当前选中菜单项 (0-5)
	public short menuX;         // 菜单X坐标
	public short menuY;         // 菜单Y坐标
	public short menuWidth;       // 菜单项宽度
	public short menuItemHeight;  // 菜单项高度
	
	/**
	 * Grows by one per menu frame up to 3 * lunhuiWidth, and the star and smoke effects are
	 * switched on by its thresholds.
	 */
	public int entranceTicks = 0;        // 菜单入场计数
	public short lunhuiX;         // 轮回X
	public short lunhuiY;         // 轮回Y
	public short lunhuiWidth;     // 轮回宽度
	public short lunhuiHeight;    // 轮回高度
	
	// 粒子效果（主菜单用）
	public ParticleSystem iconParticles;      // 轮回图标粒子
	public ParticleSystem starParticles;    // 菜单星光粒子
	public Image[] menuParticleImages;         // 菜单粒子图片
	public boolean showMenuStars = false;      // 是否显示菜单粒子
	
	// 烟雾效果
	public Image[] smokeImages;
	/**
	 * Interleaved pairs, x at index 2i and y at 2i+1, for each smoke image i.
	 */
	public short[] smokePositions;
	/**
	 * Holds one x,y velocity pair that every smoke puff shares.
	 */
	public short[] smokeVelocities;
	/**
	 * Interleaved width,height pairs; the width is one third of the image, because each smoke
	 * image holds three frames side by side.
	 */
	public short[] smokeSizes;
	/**
	 * Spacing in pixels between successive puffs, applied to both x and y when positions are set
	 * or reset.
	 */
	public short smokeGap = 5;
	public boolean smokeActive = false;
	
	// 确认按钮图片
	public Image okImage;
	public Image cancelImage;
	
	// ============================================
	// 开场动画相关
	// ============================================
	private static final byte INTRO_LOADING      = 1;  // 初始化
	private static final byte INTRO_SCROLL   = 2;  // 背景上移
	private static final byte INTRO_OPEN_BARS  = 3;  // 黑边展开
	private static final byte INTRO_SCRIPT   = 4;  // 执行剧情脚本
	private static final byte INTRO_DIALOG      = 5;  // 对话框显示
	private static final byte INTRO_FLASH = 6;  // 白闪或技能
	private static final byte INTRO_TRANSITION  = 7;  // 画面转场
	/**
	 * A value of 0 matches no case in updateIntro, which leaves the cutscene idle after the script
	 * ends.
	 */
	public byte battlePhase = INTRO_LOADING;  // 当前阶段
	/**
	 * A shared tick counter: the bar opening, the white flash and the skill display each reset it
	 * to 0 when they start or end.
	 */
	public int comTime = 0;             // 计时器
	
	// 转场相关
	public short transitionTimer;                      // 转场计时器
	/**
	 * 0 draws nothing, 1 closes stripes to black, 2 opens them again, and 3 holds a full black
	 * screen between the two.
	 */
	public byte compType;              // 转场类型
	public byte stripeCount = 15;      // 转场条纹数
	public byte cutMode;                // 背景模式（0：卡通背景，其他：黑底粒子）

	// 剧情相关
	public SpriteData[] ics;                    // 角色动画数据
	public AnimationPlayer[] aniPlayer;       // 角色动画
	public SpriteData[] skillImageSets;         // 技能动画数据
	public AnimationPlayer[] skillPlayers;    // 技能动画
	public Image[] introParticleImages;      // 黑底场景粒子图片
	public ParticleSystem introParticles;    // 黑底场景粒子
	public boolean isWhiteScreen = false;
	
	public Image comImg;   // 背景图
	
	// 背景及黑边参数
	public int x = 0;                   // 背景X坐标
	public int y = 0;                   // 背景Y坐标
	public int imgHeight;
	/**
	 * Height of each top and bottom letterbox bar once fully open, set in loadIntro from the font
	 * height.
	 */
	public int barHeight;                   // 黑边高度
	
	// 震动
	public boolean shaking;
	/**
	 * Vertical pixel offset added to the background, actors and skill while shaking is on; it
	 * stays at its last value until script command 3 zeroes it.
	 */
	public int shakeOffset;
	
	// 技能效果
	public boolean castingSkill;
	public int skillX;
	public int skillY;
	public int skillIndex;      // 技能动画索引
	public int casterIndex;         // 施放技能的角色索引
	
	// 脚本相关
	public ByteReader reader;
	
	// 对话框
	public TextDialog dialogBox;
	
	// ============================================
	// 帮助画面及制作人员
	// ============================================
	public int startLine = 0;           // 起始行
	public String[] helpLines;         // 帮助文字（分行后）
	
	// 帮助文字
	public static String helpText = "游戏简介：/n 距今四千两百年前，华夏大地经历着文明的碰撞，同时也演绎了一幕幕悲壮的史诗。"+
	"昔者，共工与颛顼争为帝，怒而触不周之山，天柱折，地维绝。天倾西北，故日月星辰移焉；地不满东南，故水潦尘埃归焉。"
	+"在惊天地泣鬼神的决斗下，流淌着多少皇族权力争夺的暗战和刻骨铭心的爱怨情仇？"
	+"一个力大无匹，一个狡黠睿智，到底谁更有资格主宰这个世界？"
	+"谁更能控制天字第一号的暗杀组织？"
	+"鬼斧神器最终又会落入谁的手中？"
	+"又是谁毅然选择了殉情的不归路？"
	+"更有谁用一腔少女之血封印了远古的神印，投入战国帛书之中，引来后世无数盗墓高手的觊觎，"
	+"就让千世劫的传奇为您缓缓揭开这个序幕……/n"
	+"游戏操作：/n"
	+"移动及交互：/n使用上下左右方向键或2、4、6、8数位键移动主角。当主角站在其它任务或者宝箱、事件点前面时，按下“确定”键或数字键5键与身前任务、物体发生交互。/n"
	+"对话框及菜单操作：/n当游戏中出现对话框时可按下“确定”键或者数字键5键滚屏观看。游戏中除时间执行状态及战斗状态外，可以通过左软键弹出菜单项进行操作。用上下左右键或2、4、6、8移动光标，用“确定”键或数字键5键选定相应操作。右软键为返回键。/n"
	+"战斗状态的操作：/n游戏的战斗方式为回合制战斗。当进入战斗模式后玩家要按照游戏中队伍人员排列顺序依次执行战斗操作。/n"
	+"打造系统： /n 简介：/n千世劫独有的打造系统，玩家可以利用游戏过程中收集到的材料打造出独一无二的装备，真正意义上的独一无二/n"
	+"材料：/n千世劫中一共有5种材料，分别为木材，矿石，兽骨，兽筋和兽皮。木材和矿石可以在野外地图中发现，木材在树下，矿石在山边，如果你看到地图上闪着白光，那就说明那里有材料可以采集。而兽骨，兽筋，兽皮都是打动物类型怪掉落的，这些材料各自都有独特的属性，具体的就靠你在游戏中发掘了。在各个城市的杂货铺都能买到材料，但是相比采集到的材料，它的属性可是会差很多的。/n"
	+"装备：/n收集到了足够的材料之后，你就可以在菜单接口中选择打造菜单，将材料打造成你需要的装备。装备分为剑，斧，刺，杖，盔甲，法袍，项链和靴子，每种装备打造需要的材料都是不一样的。同样的，你可以在每个城市的铁匠铺买到这些类型的装备，但是，记住，最好的装备都是自己打造出来的/n"
	+"任务说明：/n游戏中包含了丰富的任务，完成任务可以获得金币，经验以及一些物品的奖励。/n"
	+"任务提示说明/nNPC头上的黄色感叹号说明这个NPC有任务可接。灰色问号表示你接受了某个在这个NPC交的任务，但还没完成。黄色问号表示在这个NPC有任务可以完成。在任务接口里，任务标示为完成，说明你可以找到某个特定NPC交该任务以获取奖励。";
	
	public static String creditsText = "【游戏发行商】/n"
			+ " 示例发行 /n"
			+"【游戏开发商】/n"
			+ " 示例工作室 /n"
			+"【客服电话】/n"
			+ " 000-00000000";
	public String[] creditsLines;   // 制作人员文字（分行后）
	
	// ============================================
	// 文字脚本和剧情数据
	// ============================================
	public byte[] introScript = new byte[]{
			1, 1, 1, 5, 0, 0, 1, 5, 1, 2, 1, 1, 5, 0, 1, 6, 1, 5, 1,
					2, 4, 6, 1, 0, 6, 0, 1, 5, 1, 3, 6, 0, 5, 3,
					1, 1, 1, 1, 1, 1, 1, 8, 1, 7, 1, 11, 0,
					11, 1, 10, 2, 9, 1, 1, 1, 1, 1
	};
	/**
	 * Index of the next line of `text` to show; each dialog command in the script uses it and then
	 * advances it, so the script's dialog commands must not outnumber the strings.
	 */
	public byte textIndex;
	public String[] text = {
			"共工：颛顼，你为何要把我共工族赶尽杀绝？难道你忘记了氏族留根的祖训了吗！",
			
			"颛顼：你问我为何？我还要问你为何呢！你为何要推翻我轩辕氏的皇权！",
			
			"共工：少废话！接招！",
			
			"颛顼：还不赖嘛",
			
			"共工：你也不错嘛",
			
			"共工：吃我一招",
			
			"颛顼：厄！！！",
			
			"共工：这！这是！",
			
			"颛顼：灭神咒！",
			
			"共工：你竟然使用九黎遗老的诅咒禁术！",
			
			"颛顼：只有最强大的力量才能在这乱世力挽狂澜，力量没有善恶之分。",
			
			"共工：难道你忘记了祖先的遗训了吗？",
			
			"颛顼：没有，我时刻记着轩辕一族的使命，保天下苍生安定。把你的开天斧也给我吧，只有我才能让它发挥出真正的力量。",
			
			"共工：做梦！",
			
			"一千五百年后，冥元界内。",
			
			"颛顼元神：呃……那冥顽不化的共工又快转世了，你们查找到什么迹象没有？",
			
			"魑：回皇王，此次共工转世的迹象并没有前几次那般明显，故还未曾找到。",
			
			"颛顼元神：混账！让你们一代代传承下去就是为此，真是一群无能之辈！",
			
			"魑：皇王息怒，属下定仔细搜寻！",
			
			"颛顼元神：罢了罢了，那共工为了成功转世，一次次减弱“血咒”的作用。已经是第五次了，找不到也在情理之中，还是孤亲自转世与他对峙吧。"
	};

	public static int textBoxWidth = 160;      // 文字框宽度
	public static int textBoxHeight = 180;       // 文字框高度
	/**
	 * As a static initializer this runs when the class is loaded, so Collision.defaultFont must
	 * already exist by then.
	 */
	public static int lineHeight = Collision.defaultFont.getHeight() + 2;  // 行高
	/**
	 * Set in loading step 18 as textBoxHeight / lineHeight; for example, a 16-pixel font gives
	 * lineHeight 18 and 180 / 18 = 10 visible lines.
	 */
	public int linesPerPage;                   // 每页行数
	
	
	// ============================================
	// 主构造函数
	// ============================================
	public GameStage() {
		// 初始化加载状态
		state = STATE_LOADING;
		isInputLocked = true;
		isSliding = true;
	}


	
	// ============================================
	// 主更新方法
	// ============================================
	public final void update() {
		// Only these three states have per-frame logic; the help, credits, music and confirmation
		// screens change only through keyPressed.
		if (state == STATE_LOADING) {
			loadResource();
		} else if (state == STATE_MAIN_MENU) {
			updateMainMenu();
		} else if (state == STATE_INTRO) {
			updateIntro();
		}
	}

	// ============================================
	// 主绘制方法
	// ============================================
	public final void paint(Graphics g) {
		// Passing step with a total of 20 matches the loader, whose final step 20 switches to the
		// menu.
		if (state == STATE_LOADING) {
			// 显示加载界面
			GameScreen.instance.paintLoading(g, step, 20);
		} else if (state == STATE_MAIN_MENU) {
			// 画主菜单
			drawMainMenu(g);
		} else if (state == STATE_HELP_SCREEN) {
			// 画帮助画面
			drawHelp(g);
		} else if (state == STATE_CREDITS_SCREEN) {
			// 画制作人员画面
			drawCredits(g);
		} else if (state == STATE_INTRO) {
			// 画开场动画
			drawIntro(g);
		} else if (state == STATE_MUSIC_TOGGLE) {
			// 画音乐开关画面
			drawMusicToggle(g);
		} else if (state == STATE_QUIT_CONFIRM) {
			// 画退出确认画面
			drawQuit(g);
		} else if (state == STATE_SAVE_CONFIRM) {
			drawSave(g);
		}
	}

	private void drawSave(Graphics g) {
		// Draws the overwrite prompt over whatever the screen last showed, with no full-screen
		// clear first.
		GameUtil.drawFrame(g, frameImg, 140, 80, 50, 120, (byte) 2);
		g.setColor(0xffffff);
		g.drawString("是否覆盖旧存档", 240/2, 140, Graphics.TOP|Graphics.HCENTER);
		g.drawString("是", 60, 190, Graphics.BOTTOM|Graphics.LEFT);
		g.drawString("否",180,190, Graphics.BOTTOM|Graphics.RIGHT);
	}
	private static void drawQuit(Graphics g) {
		g.setColor(0x0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.drawString("是否退出游戏？", 240/2, 160, Graphics.TOP|Graphics.HCENTER);
		g.drawString("是",0,320,Graphics.BOTTOM|Graphics.LEFT);
		g.drawString("否",240,320, Graphics.BOTTOM|Graphics.RIGHT);
	}

	// 绘制菜单背景（深蓝背景 + 按钮）
	private void draw(Graphics g) {
		// Shared backdrop for the help, credits and music screens: a solid fill, soft-key images
		// in the bottom corners, and the selected menu row as a title.
		g.setColor(0x122a4f);
		g.fillRect(0, 0, 240,320);
		// 确定按钮
		if (state==STATE_MUSIC_TOGGLE) {
			g.drawImage(okImage,0,320,Graphics.BOTTOM|Graphics.LEFT);
		}
		
		// 取消按钮
		g.drawImage(cancelImage, 240, 320,Graphics.BOTTOM|Graphics.RIGHT);
		
		// 菜单选项
		GameUtil.drawImageRegion(g,menuImage, 0, menuId * menuItemHeight,
				menuWidth, menuItemHeight, (240-menuWidth) >> 1, menuItemHeight);
	}
	
	// 绘制帮助画面
	private void drawHelp(Graphics g) {
		draw(g);
		drawTextRegion(g, helpLines, startLine);

	}
	
	// 绘制制作人员画面
	private void drawCredits(Graphics g) {
		draw(g);
		drawTextRegion(g, creditsLines, startLine);
		
	}
	
	// 绘制文字区域
	private  void drawTextRegion(Graphics g, String[] text, int start) {
		g.setColor(0xffffff);
		int first = start > 0 ? start : 0;
		
		int end = ((first + linesPerPage) > text.length) ? text.length : (first + linesPerPage);
		for (int i = first; i < end; i++) {
			// The box is centred on a 240x320 screen: x = (240 - 160) >> 1 = 40 and top y = (320 -
			// 180) >> 1 = 70.
			g.drawString(text[i], (240-textBoxWidth)>>1, ((320-textBoxHeight)>>1) + (i-start)*lineHeight,
					Graphics.TOP | Graphics.LEFT);
		}
	
	}

	
	// 绘制音乐开关画面
	private void drawMusicToggle(Graphics g) {
		draw(g);
		g.setColor(0xffffff);
		if(GameScreen.instance.musicOn){
			g.drawString("音乐开", 120, 160, Graphics.HCENTER|Graphics.TOP);
		}else{
			g.drawString("音乐关", 120, 160, Graphics.HCENTER|Graphics.TOP);
		}
	}
	
	// ============================================
	// 按键处理
	// ============================================
	public final void keyPressed(final int key) {
		// 检查是否可以操作
		if (isSliding || isInputLocked) {
			// Keys are dropped, not queued, while the screen is loading or sliding in.
			return;
		}
		
		int mappedKey = ActionMapper.mapKey(key);
		// The key at keyCodes[5] is treated as FIRE, so both it and the canvas fire key confirm;
		// keyCodes[6] is used as the back key throughout.
		if (mappedKey == ActionMapper.keyCodes[5]) {
			mappedKey = Canvas.FIRE;
		}
		
		// 主菜单
		if (this.state == STATE_MAIN_MENU) {
			switch (mappedKey) {
			case Canvas.UP: // 上
				menuId--;
				if (menuId < 0) {
					menuId = 0;
				}
				break;
			case Canvas.DOWN: // 下
				menuId++;
				// Clamps at the ends rather than wrapping: UP on item 0 and DOWN on item 5 leave
				// the selection unchanged.
				if (menuId > 5) {
					menuId = 5;
				}
				break;
			case Canvas.FIRE: // 确定
				if (menuId == 0) {
					// 开始游戏，检查是否有存档
					if (GameUtil.recordExists("QSJ")) {
						// With a save present, the same intro start is deferred to the
						// STATE_SAVE_CONFIRM handler below, which repeats these assignments.
						this.state = STATE_SAVE_CONFIRM;  // 有存档，询问是否覆盖
					} else {
						// 无存档，直接播放开场动画
						state = STATE_INTRO;
						// Resetting the phase and step makes loadIntro start again from its first
						// case on the next update, with input locked until it finishes.
						battlePhase = INTRO_LOADING;
						step = 0;
						isInputLocked = true;
						isSliding = true;
						GameScreen.instance.playMusic("/music/battle.mid");
					}
				} else if (menuId == 1) {
					// 继续游戏，检查是否有存档
					if (!GameUtil.recordExists("QSJ")) {
						return;  // 无存档，无法继续
					}
					// The state is set and the menu resources dropped before GameScreen takes
					// over, so later update and paint calls do nothing here.
					state = STATE_GAME;
					releaseResource();
					GameScreen.instance.continueGame();
				}  else if (menuId == 2) {
					state = STATE_MUSIC_TOGGLE;  // 音乐开关
				} else if (menuId == 3) {
					startLine = 0;
					// The text is re-split on every visit and wrapped to textBoxWidth; startLine
					// is reset so the page always opens at the top.
					helpLines = Collision.splitAndWrap(helpText,"/n", textBoxWidth);
					state = STATE_HELP_SCREEN;
				} else if (menuId == 4) {
					startLine = 0;
					creditsLines = Collision.splitAndWrap(creditsText, "/n", textBoxWidth);
					state = STATE_CREDITS_SCREEN;
				} else if (menuId == 5) {
					this.state = STATE_QUIT_CONFIRM;
				}
				break;
			}
			// The menu branch returns whatever the key, so the confirmation checks below only run
			// in their own states.
			return;
		}
		
		// 制作人员画面
		if (this.state == STATE_CREDITS_SCREEN) {
			handleCreditsKey(key);
			return;
		}
		
		// 开场动画
		if (this.state == STATE_INTRO) {
			handleIntroKey(key);
			return;
		}
		
		// 音乐开关画面
		if (this.state == STATE_MUSIC_TOGGLE) {
			handleMusicKey(key);
			return;
		}
		
		// 帮助画面
		if (this.state == STATE_HELP_SCREEN) {
			handleHelpKey(key);
			return;
		}
		
		// 退出确认
		if (this.state == STATE_QUIT_CONFIRM) {
			if (mappedKey == Canvas.FIRE) {
				GameMIDlet.instance.exit();  // 退出游戏
			} else if (mappedKey == ActionMapper.keyCodes[6]) {
				this.state = STATE_MAIN_MENU;
				menuId = 0;
			}
		} else if (this.state == STATE_SAVE_CONFIRM) {
			// 存档确认
			if (mappedKey == Canvas.FIRE) {
				// 确认覆盖存档，播放开场动画
				this.state = STATE_INTRO;
				battlePhase = INTRO_LOADING;
				step = 0;
				isInputLocked = true;
				isSliding = true;
				GameScreen.instance.playMusic("/music/battle.mid");
			} else if (mappedKey == ActionMapper.keyCodes[6]) {
				// 取消，返回主菜单
				this.state = STATE_MAIN_MENU;
				menuId = 0;
			}
		}
	}
	
	// 帮助画面按键处理
	private void handleHelpKey(final int key) {
		int mappedKey = ActionMapper.mapKey(key);
		if (mappedKey ==
				 ActionMapper.keyCodes[5]) {
			mappedKey = Canvas.FIRE;
		}
		if (mappedKey == ActionMapper.keyCodes[6]) {
			// 返回主菜单
			this.state = STATE_MAIN_MENU;
		} else if (mappedKey == Canvas.UP) {
			// 向上滚动
			startLine--;
			if (startLine < 0) {
				startLine = 0;
			}
		} else if (mappedKey == Canvas.DOWN) {
			// 向下滚动
			startLine++;
			// The maximum start is length minus linesPerPage; for example, 25 lines and 10 per
			// page allow starts 0 to 15, and texts shorter than one page clamp to 0.
			if (startLine > (helpLines.length - linesPerPage)) {
				startLine = Math.max(0, helpLines.length - linesPerPage);
			}
		}
	}
	
	// 制作人员画面按键处理
	private void handleCreditsKey(final int key) {
		int mappedKey = ActionMapper.mapKey(key);
		if (mappedKey == ActionMapper.keyCodes[5]) {
			mappedKey = Canvas.FIRE;
		}
		if (mappedKey == ActionMapper.keyCodes[6]) {
			// 返回主菜单
			this.state = STATE_MAIN_MENU;
		} else if (mappedKey == Canvas.UP) {
			// 向上滚动
			startLine--;
			if (startLine < 0) {
				startLine = 0;
			}
		} else if (mappedKey == Canvas.DOWN) {
			// 向下滚动
			startLine++;
			// Same clamp as on the help screen, applied to the credits lines.
			if (startLine > (creditsLines.length - linesPerPage)) {
				startLine = Math.max(0, creditsLines.length - linesPerPage);
			}
		}
	}
	
	// 音乐开关画面按键处理
	private void handleMusicKey(final int key) {
		int mappedKey = ActionMapper.mapKey(key);
		if (mappedKey == ActionMapper.keyCodes[5]) {
			mappedKey = Canvas.FIRE;
		}
		if (mappedKey == ActionMapper.keyCodes[6]) {
			// 返回主菜单
			this.state = STATE_MAIN_MENU;
		} else if (mappedKey == Canvas.FIRE) {
			// The flag is flipped first, and the player is then started or stopped only when its
			// playing state differs, so repeated presses never call play twice in a row.
			GameScreen.instance.musicOn = !GameScreen.instance.musicOn;
			if (GameScreen.instance.musicOn) {
				// 打开音乐
				if (!GameScreen.instance.music.isPlaying()) {
					GameScreen.instance.music.play();
				}
			} else {
				// 关闭音乐
				if (GameScreen.instance.music.isPlaying()) {
					GameScreen.instance.music.stop();
				}
			}
		}
	}
	
	
	// 开场动画按键处理
	private void handleIntroKey(int key) {
		if (isSliding || isInputLocked) {
			return;
		}
		
		// Only the dialog phase reacts to keys, by passing the raw key code to the dialog box; the
		// other phases ignore input.
		switch (battlePhase) {
		case INTRO_LOADING:
			break;
		case INTRO_SCROLL:
			break;
		case INTRO_OPEN_BARS:
			break;
		case INTRO_SCRIPT:
            break;
		case INTRO_DIALOG:
			dialogBox.handleKey(key);
			break;
		}
	}
	// 分步加载开场动画资源
	private void loadIntro() {
		// Work runs only on steps 1, 3, 6, 7, 8 and 10, so the load is spread over ten frames, and
		// the loading screen shows step against a total of 10.
		step++;
		
		switch (step) {
		case 1: {
			// 释放菜单资源，重置状态
			releaseResource();

			x=0;
			y=0;
			compType=0;
			cutMode=0;
			break;
		}
		case 3: {
			// 初始化角色动画
			ics = new SpriteData[3];
			aniPlayer = new AnimationPlayer[3];
			ics[0] = new SpriteData(1, "/flash/gonggong.bin", "/flash/", (byte) 0);
			ics[1] = new SpriteData(1, "/flash/zhuanxu.bin", "/flash/", (byte) 0);
			ics[2] = new SpriteData(1, "/monster/monster20.bin", "/monster/", (byte) 2);

			aniPlayer[0] = new AnimationPlayer(ics[0]);  // 共工
			aniPlayer[1] = new AnimationPlayer(ics[1]);  // 颛顼
			aniPlayer[2] = new AnimationPlayer(ics[2]);  // 怪物20

			aniPlayer[0].setAnimation(0, 0);
			aniPlayer[1].setAnimation(0, 0);
			aniPlayer[2].setAnimation(0, 0);

			aniPlayer[0].setOffset(183,390);
			aniPlayer[1].setOffset(50, 410);
			aniPlayer[2].setOffset(50, 410);

			// Stays hidden until a script command 10 names actor 2.
			aniPlayer[2].visible = false;  // 怪物20初始隐藏
            
			break;
		}
		case 6: {
			comImg = GameUtil.loadImage("/flash/cartoonback.png");
			comImg.getWidth();
			imgHeight = comImg.getHeight();
			// Two text lines plus 16 pixels; for example, a 16-pixel font gives 48.
			barHeight = Collision.defaultFont.getHeight() * 2 + 16;
			break;
		}
		case 7: {
			introParticleImages = new Image[4];
			for (int i = 0; i < 4; i++) {
				introParticleImages[i] = GameUtil.loadImage("/frame/par" + i + ".png");
			}
			introParticles = new ParticleSystem(
					introParticleImages, 100, 280, 320, -10, 160,
					(byte) 3, (byte) 40);
			break;
		}
		case 8: {
			skillImageSets = new SpriteData[4];
			skillPlayers = new AnimationPlayer[4];
			byte[] skillIds = {1, 6, 10, 3};
			for (int i = 0; i < 4; i++) {
				// Indices 0 and 3 come from sprite data files, and 1 and 2 from single strip
				// images built with their own frame sizes; script command 5 selects among these
				// four by skillIndex.
				if (i == 0) {
					skillImageSets[i] = new SpriteData(2, "/skill/skill" + skillIds[i] + ".bin", "/skill/", (byte) 3);
					skillPlayers[i] = new AnimationPlayer(skillImageSets[i]); 
				} else if (i == 3) {
					skillImageSets[i] = new SpriteData(1, "/skill/skill" + skillIds[i] + ".bin", "/skill/", (byte) 3);
					skillPlayers[i] = new AnimationPlayer(skillImageSets[i]);  
				} else if (i == 1) {
					skillPlayers[i] = new AnimationPlayer("/flash/startskill" + i + ".png", 121);
				} else if (i == 2) {
					skillPlayers[i] = new AnimationPlayer("/flash/startskill" + i + ".png", 96);
				}
				// Every skill starts at animation 0, frame 0, so the first cast shows it from the
				// beginning.
				skillPlayers[i].setAnimation(0, 0);

			}
			break;
		}
		case 10:
			// Both input flags clear together, because keyPressed needs both false before
			// handleIntroKey is reached.
			isSliding = false;      // 启用输入
			isInputLocked = false;
			step = 0;  // 重置计数器
			battlePhase = INTRO_SCROLL;  // 跳到下一阶段
			break;
		}
	}
	// ============================================
	// 释放开场动画资源
	// ============================================
	public final void releaseBattle() {
		comImg=null;
		aniPlayer=null;
		// The loop calls SpriteData.clearCache for each actor entry; all the references are then
		// dropped so the assets can be collected.
		for (int i = 0; i < ics.length; i++) {
			SpriteData.clearCache();
			ics[i] = null;
		}
		ics= null;
		skillPlayers= null;
		for (int i = 0; i < skillImageSets.length; i++) {
			if (skillImageSets[i] != null) {
				SpriteData.clearCache();
				skillImageSets[i] = null;
			}
			
		}
		skillImageSets= null;
		skillImageSets= null;
		introParticles = null;
		introParticleImages = null;
	}
	
	// 开场动画主更新
	private void updateIntro() {
		if (shaking) {
			// 震动时每3帧向右偏移一次，其余帧向左偏移，形成抖动
			if (GameScreen.instance.frameCounter % 3 == 0) {
				shakeOffset = 3;
			} else{
				shakeOffset = -3;
			}
		}
		
		switch (battlePhase) {
		case INTRO_LOADING:
			loadIntro();
			break;
			
		case INTRO_SCROLL: {
			// 背景上移
			y = y-3;
			
			// The image bottom reaches the screen bottom when y = 320 - imgHeight; for example,
			// with imgHeight 500, y steps by 3 until it passes -180, is clamped to exactly -180,
			// and the bars start.
			if (320 - y > imgHeight){
				y= 320 - imgHeight;
				battlePhase = INTRO_OPEN_BARS;
				comTime = 0;
			}
			break;
		}
		
		case INTRO_OPEN_BARS: {
			// 黑边展开
			comTime++;
			// Each bar is drawn comTime * 2 high, so this ends near full height; for example, with
			// barHeight 48, frame 25 exceeds 24, and the phase switches so paintBars draws the
			// full 48.
			if (comTime > barHeight / 2) {
				comTime = 0;
				textIndex = 0;
				battlePhase = INTRO_SCRIPT;
				// A fresh reader is created for every cutscene run, so the script always starts
				// from its first byte.
				reader =new ByteReader(introScript);
			}
			break;
		}
		
		case INTRO_SCRIPT: {
			// 脚本结束
			if (reader.position > reader.length - 1) {
				if (GameScreen.instance.unlocked) {
					battlePhase = 0;
					this.state = STATE_GAME;
					releaseBattle();
					GameScreen.instance.startBattle();
				} else {
					battlePhase = 0;
					GameScreen.instance.renderer.loadScript("/1.sms", 0);
				}
				return;
			}

			// Each frame runs one command; commands 5, 6, 7, 10 and 11 also read argument bytes,
			// and any value outside 1 to 11 is skipped as a bare byte.
			int command = reader.readByte();

			switch (command) {
			case 1:
				dialogBox = new TextDialog();
				dialogBox.init(2);
				dialogBox.setMessage(0, text[textIndex]);
				battlePhase = INTRO_DIALOG;
				textIndex += 1;
				break;
			case 2:
				shaking = true;
				break;
			case 3:
				shaking = false;
				shakeOffset = 0;
				break;
			case 4:
				battlePhase = INTRO_FLASH;
				comTime = 0;
				isWhiteScreen = true;
				break;
			case 5:
				// Reads two argument bytes, the caster actor and the skill index, in that order.
				casterIndex = reader.readByte();
				skillIndex = reader.readByte();

				skillPlayers[skillIndex].setAnimation(0, 0);
				aniPlayer[casterIndex].setAnimation(4, 0);
				// The effect is placed at the other fighter: caster 0 targets actor 1's offset,
				// and any other caster targets actor 0.
				if (casterIndex == 0) {
					skillX=aniPlayer[1].offsetX;
					skillY=aniPlayer[1].offsetY;
				} else {
					skillX=aniPlayer[0].offsetX;
					skillY=aniPlayer[0].offsetY;
				}
				castingSkill = true;
				// The skill and white flash share the INTRO_FLASH phase; each one returns to
				// INTRO_SCRIPT when its own timer runs out.
				battlePhase = INTRO_FLASH;
				break;
			case 6: {
				int actor = reader.readByte();
				int animation=reader.readByte();
				aniPlayer[actor].setAnimation(animation, 0);
				break;
			}
			case 7:
				// 0 shows the cartoon background image; any other value switches paintBackground
				// to black with particles.
				cutMode =  reader.readByte();
				break;
			case 8:
				// A close transition ends in the held black screen (compType 3), and command 9
				// later opens it again.
				compType = 0x01;
				battlePhase = INTRO_TRANSITION;
				break;
			case 9:
				compType = 0x02;
				battlePhase = INTRO_TRANSITION;
				break;
			case 0xA: {
				int actor=
						 reader.readByte();
				
				aniPlayer[actor].visible = true;
				break;
			}
			case 0xB: {
				int actor= reader.readByte();
				
				aniPlayer[actor].visible = false;
				break;
			}
			}
			break;
		}
		
		case INTRO_DIALOG: {
			// 对话框显示
			dialogBox.tick();
			break;
		}
		
		case INTRO_FLASH: {
			// 白闪
			if (isWhiteScreen) {
				comTime++;
				if (comTime > 10*2) {
					comTime = 0;
					isWhiteScreen = false;
					battlePhase = INTRO_SCRIPT;
				}
			}
			
			// 技能
			if (castingSkill) {
				// The skill is hidden on its last frame and made visible again only when the cast
				// ends, so it plays once per cast.
				if(skillPlayers[skillIndex].isLastFrame()) {
					skillPlayers[skillIndex].visible = false;
				}
				if (aniPlayer[casterIndex].isLastFrame()) {
					aniPlayer[casterIndex].setAnimation(0, 0);
				}
				comTime++;
				// The cast lasts 27 updates (comTime must exceed 26), however long the animations
				// are.
				if (comTime>13*2) {
				comTime = 0;
				castingSkill = false;
				skillPlayers[skillIndex].visible = true;
				battlePhase = INTRO_SCRIPT;
				}  
			}
			break;
		}
		
		case INTRO_TRANSITION: {
			
			// 转场
			if (compType == 0x03) {
				
				// compType 3 does nothing here; the phase was already set back to INTRO_SCRIPT
				// when the close finished.
				return;
			} else if (compType == 0x01) {
				transitionTimer++;
				if (transitionTimer > 20 * 2) {
					 // After 41 frames, the closed stripes are replaced by a full black screen
					 // that paintTransition keeps drawing during later script phases.
					 compType = 0x03;
					battlePhase = INTRO_SCRIPT;
					transitionTimer = 0;
					return;
				}
			} else if (compType == 0x02) {
				transitionTimer++;
				if (transitionTimer > 20 * 2) {
					// Ends the open transition with compType 0, so paintTransition stops drawing
					// anything.
					compType = 0x00;
					transitionTimer = 0;
					battlePhase = INTRO_SCRIPT;
					return;
				}
			}
			
			break;
		}
	}
	}
	// ============================================
	// 绘制开场动画
	// ============================================
	private void drawIntro(Graphics g) {
		if (battlePhase == INTRO_LOADING) {
			// 初始化时显示加载界面
			GameScreen.instance.paintLoading(g, step, 10);
			return;
		}
		// 绘制背景
		if (battlePhase == INTRO_SCROLL || battlePhase == INTRO_SCRIPT
				|| battlePhase == INTRO_OPEN_BARS || battlePhase == INTRO_FLASH
				|| battlePhase== INTRO_TRANSITION || battlePhase == INTRO_DIALOG) {
			// Actors are painted in every phase after loading, so their animation frames keep
			// advancing behind dialogs and transitions too.
			paintBackground(g);
			paintActors(g);
		}
		if (battlePhase == INTRO_FLASH) {
			paintSkill(g);
			paintWhiteFlash(g);
		}
		// 绘制黑边
		if (battlePhase == INTRO_SCRIPT
				|| battlePhase == INTRO_OPEN_BARS || battlePhase == INTRO_FLASH
				|| battlePhase == INTRO_TRANSITION || battlePhase == INTRO_DIALOG) {
			paintBars(g);
		}

		// 绘制转场动画
		paintTransition(g);
		
		// 绘制对话框
		if (battlePhase== INTRO_DIALOG) {
			dialogBox.paint(g);
		}
	}
	// 绘制背景
	private void paintBackground(Graphics g) {
		// The particle system is only drawn here, not stepped by this class.
		if (cutMode == 0x00) {
			g.drawImage(comImg, x, y + shakeOffset, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);
			introParticles.draw(g);
		}
	}
	
	// 绘制角色动画（共工/颛顼/怪物）
	private void paintActors(Graphics g) {
		// 每3帧更新一次动画（降低动画速度）
		if (GameScreen.instance.frameCounter % 3 == 0) {
			// The frame advance happens in paint, so actor animation speed follows paint calls:
			// one frame per three values of frameCounter.
			for (int i = 0; i < aniPlayer.length; i++) {
					aniPlayer[i].nextFrame();
			}
		}
		
		// 绘制所有角色动画
		for (int i =  0; i < aniPlayer.length; i++) {
			// Every actor gets the same scroll and shake offset, so actors move with the
			// background.
			aniPlayer[i].draw(g, x, y + shakeOffset);
		}
	}
	
	// 绘制黑边
	private void paintBars(Graphics g) {
		g.setColor(0x000000);
		if (battlePhase == INTRO_OPEN_BARS) {
			// The bars grow by 2 pixels per tick from the top and bottom edges.
			g.fillRect(0, 0, 240, comTime * 2);
			g.fillRect(0, 320 - comTime * 2, 240, comTime * 2);
		} else {
			g.fillRect(0, 0, 240, barHeight);
			g.fillRect(0, 320 - barHeight, 240, barHeight);
		}
	}
	
	// 绘制白闪
	private void paintWhiteFlash(Graphics g) {
		// Drawn only when frameCounter % 3 == 0, so the white fill flickers rather than holding.
		if (isWhiteScreen && GameScreen.instance.frameCounter % 3 == 0) {
			// 闪烁效果
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 240, 320);
		}
	}
	private void paintSkill(Graphics g) {
		if (castingSkill) {
			if (GameScreen.instance.frameCounter % 3 == 0) {
				skillPlayers[skillIndex].nextFrame();
			}
			// The skill offset is relative to the background origin x,y and does not include
			// shakeOffset.
			skillPlayers[skillIndex].draw(g, skillX + x, skillY + y);
		}
		
	}
	// 绘制转场动画
	private void paintTransition(Graphics g) {
		if (compType == 0x03) {
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);
		} else if (compType == 0x01) {
			g.setColor(0x000000);
			for (int i = 0; i < stripeCount; i++) {
				// With 15 stripes, each starts at i * 240 / 15 = 16 * i pixels; the i * 2 delay
				// staggers them across the screen.
				GameUtil.drawStripe(g, i * 240 / stripeCount, 0, transitionTimer - i * 2, 0, 320);
			}
		} else if (compType== 0x02) {
			g.setColor(0x000000);
			for (int i = 0; i < stripeCount; i++) {
				// Uses the negated stagger to play the same stripes in reverse, with an explicit
				// stripe width of 240 / 15 = 16.
				GameUtil.drawStripe(g, i * 240 / stripeCount, 0,
						-(transitionTimer - i * 2), 240 / stripeCount, 320);
			}
		}
	}

	
	// ============================================
	// 主菜单更新
	// ============================================
	private void updateMainMenu() {
		isSliding = false;
		// 入场计数
		if (entranceTicks < 3 * lunhuiWidth) {
			entranceTicks++;
			
		}
		
		// 显示粒子效果
		if (entranceTicks > 0) {
			showMenuStars = true;
			isSliding = false;
		}
		
		// 开始烟雾动画
		if (entranceTicks > lunhuiWidth) {
			smokeActive = true;
		}
		
		// 更新烟雾动画
		if (smokeActive) {
			// Positions hold one x,y pair per smoke image, so this loop relies on smokePositions
			// being twice the length of smokeImages.
			for (int i = 0; i < smokeImages.length; i++) {
				smokePositions[i * 2 + 0] += smokeVelocities[0];
				smokePositions[i * 2 + 1] += smokeVelocities[1];
				
				// 如果烟雾飞出屏幕，重置位置
				if (smokePositions[i * 2 + 1] < -50) {
					// Once any puff rises above y = -50, all puffs are reset together to x = -10 -
					// j * smokeGap, around one new random y, so they stay in formation.
					int randomY = GameUtil.randomInt(140);
					for (int j = 0; j < smokeImages.length; j++) {
						smokePositions[j * 2 + 0] = (short)(-10 - j * smokeGap);
					 smokePositions[j * 2 + 1] = (short)(randomY - j * smokeGap);
					}
				}
			}
		}
	}
	
	// 绘制主菜单
	private void drawMainMenu(Graphics g) {
		
		// 绘制封面和菜单选项
		g.drawImage(bgImg, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
		GameUtil.drawImageRegion(g,menuImage, 0, menuId* menuItemHeight,
				menuWidth, menuItemHeight,menuX, menuY);
		
		// 绘制粒子效果
		if (showMenuStars) {
			starParticles.draw(g);
		}
		
		// 绘制烟雾
		if (smokeActive) {
			for (int i = 0; i < smokeImages.length; i++) {
				// frameCounter % 15 / 5 cycles 0, 1, 2 every five frames, and multiplying by the
				// frame width selects one of the three frames in the smoke strip.
				GameUtil.drawImageRegion(g, smokeImages[i], (GameScreen.instance.frameCounter%15/5)*smokeSizes[i*2],0,smokeSizes[i*2],smokeSizes[i*2+1],smokePositions[i*2],smokePositions[i*2+1]);

			}
		}
	}
	
	// ============================================
	// 分步加载菜单资源
	// ============================================
	private void loadResource() {
			// Work runs only on steps 2, 6, 10, 14, 18 and 20, one group per frame, so loading is
			// spread over twenty updates.
			step++;
			try {
				switch (step) {
				case 2:{
					bgImg = GameUtil.loadImage("/frame/cover.png");

				    lunhuiImage = GameUtil.loadImage("/frame/lunhui.png");
					
					lunhuiX = 136;
					lunhuiY = 206;
					lunhuiWidth = (short) lunhuiImage.getWidth();
					lunhuiHeight = (short) lunhuiImage.getHeight();
					break;
				}
				case 6: {
					menuImage = GameUtil.loadImage("/frame/menu.png");
					
					
					menuX = 89;
					menuY = 286;
					menuWidth = (short) menuImage.getWidth();
					// The menu image holds six rows of equal height; for example, a 120-pixel
					// image gives 20-pixel rows, and item 3 reads from y = 60.
					menuItemHeight = (short) (menuImage.getHeight() / 6);  // 6个菜单项
					break;
				}
				case 10: {
				    menuParticleImages = new Image[4];
					for (int i = 0; i < menuParticleImages.length; i++) {
						menuParticleImages[i] = GameUtil.loadImage("/frame/par" + i + ".png");
					}
					// Must follow step 2, because the icon particles use lunhuiWidth, lunhuiHeight
					// and lunhuiX/Y, which are set there.
					iconParticles = new ParticleSystem(menuParticleImages, 40, lunhuiWidth, lunhuiHeight,
							lunhuiX+lunhuiWidth, lunhuiY+lunhuiHeight/ 2, (byte) 2, (byte) 3);
					starParticles = new ParticleSystem(menuParticleImages, 60, 240, 426, 120, -106, (byte) 1, (byte) 5);

					iconParticles.setMaxHits(4);
					break;
				}
				case 14: {
				    smokeImages = new Image[2];
					for (int i = 0; i < smokeImages.length; i++) {
						smokeImages[i] = GameUtil.loadImage("/frame/yan" + i + ".png");
					}
					smokeGap = 5;
					smokeSizes = new short[smokeImages.length * 2];
					for (int i = 0; i < smokeSizes.length / 2; i++) {
						// Each smoke image is split into three equal-width frames, which the menu
						// drawing cycles through.
						smokeSizes[i*2+0] = (short) (smokeImages[i].getWidth()/3);
						smokeSizes[i * 2 + 1] = (short) smokeImages[i].getHeight();
					}
					smokePositions = new short[smokeImages.length * 2];
					for (int i = 0; i < smokePositions.length / 2; i++) {
						// Puffs start in a diagonal line, each offset by smokeGap; for example,
						// with a gap of 5, puff 1 starts at (-15, 75).
						smokePositions[i * 2 + 0] = (short) (-10 - i * smokeGap);
						smokePositions[(i * 2 + 1)] = (short) (80 - i * smokeGap);
					}
					smokeVelocities = new short[2];
					smokeVelocities[0] = 3;
					smokeVelocities[1] = -1;
				}
				// 继续执行下一分支：此步也加载按钮和边框图片
				case 18: {
				    okImage=GameUtil.loadImage("/frame/ok.png");
					cancelImage=GameUtil.loadImage("/frame/cancel.png");
					// 每页行数
					linesPerPage = textBoxHeight / lineHeight;
				    frameImg = GameUtil.loadImage("/frame/frame1.png");
					break;
				}
				case 20:{
					// 加载完毕，切换到主菜单
					state = STATE_MAIN_MENU;
					step=0;
					isInputLocked = false;
					break;
				}
				}
			} catch (Exception e) {
				// An exception is printed and loading continues; step still advances, so that
				// step's resources may be left null.
				e.printStackTrace();
			}
		}

	private void releaseResource() {
			// 释放菜单资源
			bgImg = null;
			menuImage = null;
			menuParticleImages = null;
			smokeImages = null;
			starParticles = null;
			smokeSizes = null;
			smokePositions = null;
			smokeVelocities = null;
			okImage=null;
			cancelImage=null;
			frameImg=null;
	 }
}
