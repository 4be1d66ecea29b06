/*
 * Runs a turn-based fight between the saved party and a group of monsters, driven from outside by
 * per-frame update, paint and onKey calls. start loads assets on a worker thread, and update
 * animates a loading bar until that thread is done and progress reaches 100. The byte phase then
 * decides what all three entry points do. Heroes act one at a time, picked by menu or at random in
 * auto mode; then monsters strike one at a time, with heroAlive and monsterAlive marking who may
 * still act this round. Results return to the map scene through returnFlag, battleResult and
 * subState.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// fight scene，core file
/**
 * 战斗场景类，负责游戏中战斗系统的所有逻辑和显示。
 * 实现了回合制战斗系统，支持玩家与怪物之间的战斗。
 * 包含技能、物品使用、攻击和防御等多种战斗操作。
 */
public final class BattleScene implements KeyCodes
{
    // ==================================================================================
    // 核心状态变量
    // ==================================================================================
    
	
    // 总体状态
    public byte state;                        // 战斗总体状态：0=加载状态，1=战斗状态
    
    // 资源加载相关
    public boolean loaded = false;            // 资源是否加载完毕
    /**
     * Raised to 20, 40, 60, 80 and 100 by the loader thread. update moves loadProgress toward it
     * by 10 per frame, so the bar fills smoothly even though each stage jumps by 20.
     */
    private byte loadTarget;                  // 加载目标进度（用于显示加载画面）
    /**
     * Reset to 0 together with loadTarget when the fight switches to state 1, so the next load
     * starts from an empty bar.
     */
    private byte loadProgress;                // 当前加载进度
    
    // 战斗阶段控制
    public byte phase;                        // 战斗回合阶段，决定当前显示和处理的内容
    
    // 菜单系统
    public byte menuMode;                     // 当前菜单模式：0=主菜单,1=选择攻击目标,2=技能列表,21=技能目标,3=物品列表,31=物品目标
    /**
     * Index into menuLabels and into the rows of slotStr. onKey clamps it to 0..slotCount-1 and
     * resets it to 0 whenever an action is confirmed, so the next hero starts on the first
     * command.
     */
    public byte menuIndex;                    // 当前菜单选项索引
    /**
     * onKey relies on this order: index 0 attacks, 1 opens skills, 2 opens items, 3 starts auto
     * fight and 4 tries to escape.
     */
    public String[] menuLabels = {"攻击", "技能", "道具", "自动战斗", "逃跑"}; // 菜单选项文本
    
    // 菜单布局和控制
    public short panelWidth;                  // 技能/物品面板宽度
    public short panelHeight;                 // 技能/物品面板高度
    public short listX;                       // 列表X坐标位置
    public short listY;                       // 列表Y坐标位置
    /**
     * With 3 rows, the skill and item lists scroll once the cursor passes the third row, keeping
     * the cursor on the last visible row.
     */
    public byte visibleRows;                       // 每页显示的行数
    public short lineHeight;                  // 列表每行高度
    
    // 战斗结果
    public int escapeResult;                  // 逃跑结果：1=逃跑成功，2=逃跑失败，3=BOSS战不能逃跑
    /**
     * Set from the command menu and cleared when the last ready hero of a round has acted, so auto
     * mode only lasts for the rest of the current hero round.
     */
    public boolean autoFight;            // 是否处于自动战斗
    
    // 英雄槽位系统
    public short slotStartX;                  // 英雄选择槽起始X坐标位置
    public short slotStartY;                  // 英雄选择槽起始Y坐标位置
    public short slotSpacing;                 // 英雄选择槽位间距
    /**
     * Odd-indexed command slots are drawn raised by this many pixels, which gives the row of slots
     * a zigzag shape. initLayout sets it to half the slot height.
     */
    public short slotBob;                     // 选择上下浮动幅度
    public byte slotCount;                    // 选择槽位总数
    /**
     * slotStr holds two columns of this width: the first is drawn for the highlighted option and
     * the second for the others. It has one row of cellHeight per option.
     */
    public short cellHalfWidth;               // 选项文本图像单元宽度
    public short cellHeight;                  // 选项文本图像单元高度
    public short slotWidth;                   // 选择槽位宽度
    public short slotHeight;                  // 选择槽位高度
    
    // 战斗单位
    public byte[] presetMonsters;             // 预设怪物ID数组（用于关卡战斗）
    /**
     * Indexes line up with monsterAlive and, for area skills, with damages, so index i in all
     * three refers to the same monster.
     */
    public Monster[] monsters;                // 怪物数组
    public boolean bossFight;                 // 是否为Boss战
    /**
     * Decided in loadMonsters, either from presetMonsters or from a random roll against
     * SaveData.maxMonsters. Placement code positions groups of 1 to 4.
     */
    public byte monsterCount = 0;             // 怪物数量
    /**
     * Comes from SaveData.getActiveHeroes. Throughout this class attrs[3] is used as current HP,
     * attrs[5] as current MP and attrs[0] as level.
     */
    public PlayerActor[] heroes;                     // 英雄数组
    
    // PlayerActor
    public Image headSheet;                   // 英雄头像精灵图
    public Image skillNameSheet;              // 技能名称图片
    public Image roleNameFrame;               // 角色名称框
    /**
     * The portrait sheet is split into 4 equal columns and the name sheet into 4 equal rows. Both
     * are indexed by a hero's portraitIndex minus one.
     */
    public short headCellW;                   // 头像单元宽度
    public short headH;                       // 头像高度
    public short skillNameW;                  // 技能名称宽度
    public short skillNameCellH;              // 技能名称单元高度
    public short roleNameW;                   // 角色名称框宽度
    public short roleNameH;                   // 角色名称框高度
    
    // 战斗单位状态
    public byte[] heroAlive;                  // 英雄本回合可行动标记
    /**
     * Like heroAlive, 1 means the unit may still act this round. A monster's flag is cleared when
     * it attacks or dies, and syncStates rebuilds it from HP once every monster has acted.
     * heroAlive is cleared when a hero acts or falls, and refilled from HP when the hero round
     * ends.
     */
    public byte[] monsterAlive;               // 怪物本回合可行动标记
    
    // 战斗行动控制
    public byte attackerMonster;           // 当前攻击怪物索引
    /**
     * Chosen by key in phase 0 and at random in auto mode. After each action it is reset to the
     * lowest index whose heroAlive flag is 1.
     */
    public byte activeHero;                // 当前行动英雄索引
    public byte targetMonster;             // 目标怪物索引
    /**
     * Serves both as the victim of the current monster attack and as the ally chosen for a
     * supportive skill or an item.
     */
    public byte targetHero;                // 目标英雄索引
    
    // 战斗动画相关
    public short effectX;                     // 技能效果X坐标
    /**
     * Reused for two purposes: the end point of a hero's or monster's attack run, and the spot
     * where a single-target skill effect and its number are drawn.
     */
    public short effectY;                     // 技能效果Y坐标
    public short startX;                      // 攻击动画起始X坐标
    public short startY;                      // 攻击动画起始Y坐标
    /**
     * Pixels moved per frame during an attack run, computed as (start - end) / actionFrames.
     * update subtracts it from the attacker's offset on each of the first actionFrames frames.
     */
    public short stepX;                       // X方向移动步长
    public short stepY;                       // Y方向移动步长
    /**
     * Counts frames of the current action in phases 2, 3 and 10. paintHud also borrows it to time
     * how long the not-enough-magic notice stays up.
     */
    public byte actionTimer;               // 动作计时器
    /**
     * Set to 3 in initLayout. An attack run therefore takes frames 0 to 2, the strike starts on
     * frame 3 and the hit window covers frames 5 to 10.
     */
    public byte actionFrames;              // 攻击动画帧数
    /**
     * Counted down once per update in phases 9 and 11. It is normally set to 15, and to 20 when a
     * failed escape ends the hero round.
     */
    public byte waitTimer;                 // 回合切换等待计时器
    
    // 战斗效果
    public byte skillIdx;                  // 当前使用的技能索引
    /**
     * 1 after a loss or a successful escape, 2 after a victory. It is copied into the map scene's
     * battleResult when control returns.
     */
    public byte resultKind;                // 战斗结果类型
    /**
     * Only ever set to true in this class, once the fight has finished and the map is to take
     * over.
     */
    public boolean returnFlag = false;        // 是否需要返回地图
    /**
     * Holds one value for single-target actions, and one slot per monster or per hero for area
     * skills, with zero for targets that are skipped. paint reads it while the number floats.
     */
    public short[] damages = new short[0];    // 伤害值数组
    /**
     * At most one of critical and dodged is set per attack, because the critical roll is checked
     * first and takes precedence over the dodge roll.
     */
    public boolean critical = false;          // 是否暴击
    public boolean dodged = false;            // 是否闪避
    /**
     * Toggled on every frame of a critical hit window, so paintFlash tints the field red on
     * alternate frames.
     */
    public boolean flashOn = false;           // 闪烁效果开关
    public boolean skillMode;                 // 是否处于技能模式
    public boolean skillEffectOn;             // 是否显示技能效果
    public boolean noMagic;                   // 是否魔法不足
    public boolean itemMode;                  // 是否处于道具使用模式
    /**
     * While true, animTick counts up each update and the number pop-up is drawn. It clears itself
     * once animTick passes 25, and every turn resolution waits for that.
     */
    public boolean hitFlash;                  // 是否显示受击数值效果
    /**
     * A basic attack, from hero or monster, subtracts its damage on the single update where this
     * equals 10.
     */
    public short animTick;                    // 动画计时器
    /**
     * Rebuilt from SaveData.items each time the item menu opens, keeping only kind 13 entries. It
     * is null when nothing matches.
     */
    public UnitData[] itemsList;                  // 战斗中可用道具列表
    public int itemCursor;                    // 道具选择光标位置
    
    // UI布局参数
    public Image bgImage;                     // 战斗背景图像
    /**
     * Drawing code assumes a fixed 240x320 screen. The battlefield lies between the top bar and
     * the bottom bar.
     */
    public short topBarH;                     // 状态栏高度
    public short bottomBarH;                  // 菜单栏高度
    public short barWidth;                    // 状态条宽度（HP/MP条）
    public short barHeight;                   // 状态条高度
    public short barX;                        // 状态条X坐标
    public short barY;                        // 状态条Y坐标
    /**
     * The MP bar and its digits are drawn this many pixels to the right of and below the HP bar.
     */
    public short barOffset;                   // HP条与MP条之间的偏移
    public short headX;                       // 头像X坐标位置
    public short headGap;                     // 头像与底边的间距
    public short wrapWidth;                   // 文本自动换行宽度
    public short dialogW;                     // 对话框宽度
    public short dialogH;                     // 对话框高度
    /**
     * Index of the result line shown in phase 4. Each confirm key press advances it.
     */
    public short msgIdx;                      // 消息文本索引
    
    // 图片资源
    public Image arrowImg;                    // 指向箭头图像
    public Image dmgNumImg;                   // 伤害数字图像
    public Image healNumImg;                  // 治疗数字图像
    /**
     * Only the lower half of this image is drawn, as the marker that rises over a unit that
     * dodged.
     */
    public Image critImg;                     // 闪避/暴击特效图像
    public Image dialogFrame;                 // 对话框边框图像
    public Image barImg;                      // 状态条图像（HP/MP条）
    public Image numImg;                      // 普通数字图像
    public Image slotFrame;                   // 选择槽位边框图像
    public Image slotStr;                     // 选项文本图像
    public Image bloodImg;                    // 低血量提示图像
    /**
     * Three frames, each shown for 3 ticks, drawn on both sides of the highlighted command.
     */
    public Image[] starImgs;                  // 星星动画图像数组
    
    /**
     * Built by endBattle and shown one line at a time in phase 4.
     */
    public String[] resultLines;              // 战斗结果文本行

    // ==================================================================================
    // 战斗系统主要方法
    // ==================================================================================
    
    /**
     * 开始战斗，初始化战斗状态并加载资源。
     * 该方法启动一个新线程来加载战斗所需的所有资源。
     */
    public final void start()
    {
        GameUtil.log("in start battles");
        // State 0 makes update animate the loading bar and paint draw only the loading screen,
        // until loaded is set.
        state = 0;
        // The anonymous Runnable starts its own thread from its instance initializer, so creating
        // it is enough to begin loading. The object itself is not kept.
        new Runnable() {
            public Thread thread = null;
            public final void run() {
                BattleScene.runLoad(BattleScene.this);
                GameUtil.log("战斗载入完毕");
                // Set only after every stage has run. update waits for this and also for a full
                // bar before entering state 1.
                loaded = true;
            }

            {
                thread = new Thread(this);
                thread.start();
            }
        };
    }

    /**
     * 加载战斗过程中所需的资源，包括界面布局、英雄、怪物和战斗背景音乐。
     * 该方法在单独线程中运行，以避免阻塞主游戏线程。
     */
    private void loadAssets()
    {
        try {
            // Starts turn selection from hero 0.
            activeHero = 0;
            // initLayout runs first because it sets actionFrames and the bar, list and slot sizes
            // that paint and the attack setup read.
            initLayout();
            // The pauses between stages give update frames in which to animate the bar toward each
            // new target.
            Thread.sleep(100L);
            loadTarget = 20;
            loadHeroes();
            Thread.sleep(100L);
            loadTarget = 40;
            loadMonsters();
            Thread.sleep(100L);
            loadTarget = 60;
            Thread.sleep(100L);
            loadTarget = 80;
            // The battle music starts before the bar completes, so it is already playing when the
            // fight appears.
            GameScreen.instance.playMusic("/music/battle.mid");
            Thread.sleep(100L);
            loadTarget = 100;
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * 更新战斗状态，处理战斗逻辑和动画。
     * 该方法在每一帧被调用，推进动画和回合逻辑。
     * 该方法对不同阶段采用不同的处理逻辑。
     */
    public final void update()
    {
        // The labelled block lets each phase finish with break label0 instead of deeply nested
        // returns.
        label0: 
        {
            if (state == 0) {
                // Progress climbs 10 per frame and is capped at the current target. Going from 20
                // toward 40 therefore takes two frames.
                if (loadProgress < loadTarget) {
                    loadProgress += 10;
                    if (loadProgress > loadTarget) {
                        loadProgress = loadTarget;
                    }
                }
                // Both conditions are needed: the thread may finish before the bar has animated to
                // 100, and the bar cannot pass loadTarget until the thread raises it to 100.
                if ((loaded) && (loadProgress >= 100)) {
                    loadTarget = (loadProgress = 0);
                    state = 1;
                    phase = 0;
                    break label0;
                }
            } else if (state == 1) {
                // animTick runs only while a number pop-up is active. At 26 the pop-up ends, and
                // the waiting turn logic may then resolve.
                if (hitFlash) {
                    animTick += 1;
                    if (animTick > 25) {
                        animTick = 0;
                        hitFlash = false;
                    }
                }
                // Every unit's animation advances on every third frame, whatever the phase.
                for (int i = 0; i < heroes.length; i++) {
                    if (GameScreen.instance.frameCounter % 3 == 0) {
                        heroes[i].attackAnim.nextFrame();
                    }
                }
                for (int i = 0; i < monsters.length; i++) {
                    if ((GameScreen.instance.frameCounter % 3 == 0) && (monsters[i].animator != null)) {
                        monsters[i].animator.nextFrame();
                    }
                }
                // Phases 0 and 1 wait for key input, which onKey handles.
                if (phase == 0) {
                    break label0;
                }
                if (phase == 1) {
                    break label0;
                }
                // Auto fight: after the 15-frame wait, a random ready hero attacks a random living
                // monster, and the phase 2 attack timeline takes over.
                if (phase == 11) {
                    waitTimer -= 1;
                    if (waitTimer <= 0) {
                        waitTimer = 15;
                        pickHeroAndMonster();
                        phase = 2;
                    }
                    break label0;
                }
                if (phase == 2)
                {
                    // Item use counts its own frames. The heal number shows on frames 12 to 17,
                    // and after frame 18, once the pop-up has faded, the turn passes on.
                    if (itemMode) {
                        actionTimer += 1;
                        if (heroes[activeHero].attackAnim.isLastFrame()) {
                            updateActorAnim(heroes[activeHero]);
                        }
                        if (actionTimer > 11)
                        {
                            if (actionTimer < 18)
                            {
                                hitFlash = true;
                            }
                        }
                        // Resolution needs both frame 19 or later and the end of the number
                        // pop-up.
                        if (actionTimer <= 18 || hitFlash) break label0;
                        itemMode = false;
                        // If no hero is left to act, the user returns to its slot and the monster
                        // round starts in 15 frames. Every hero with HP is marked ready again, so
                        // monsters can target living heroes and those heroes can act next round.
                        if (allDead(heroAlive))
                        {
                            heroes[activeHero].battleOffsetX = (heroes[activeHero].battleOffsetY = 0);
                            updateActorAnim(heroes[activeHero]);
                            phase = 9;
                            waitTimer = 15;
                            for (int i = 0; i < heroes.length; i++) {
                                if (heroes[i].attrs[3] > 0) {
                                    heroAlive[i] = 1;
                                }
                            }
                            break label0;
                        }
                        heroes[activeHero].battleOffsetX = (heroes[activeHero].battleOffsetY = 0);
                        phase = 0;
                        updateActorAnim(heroes[activeHero]);
                        // Picks the lowest-index hero still able to act. The loop stops at the
                        // last index even if that hero has already acted.
                        for (activeHero = 0; (heroAlive[activeHero] == 0) && 
                                (activeHero < heroes.length - 1); activeHero += 1);
                        break label0;
                    }
                    if (skillMode)
                    {
                        // The effect animation starts on frame 10, after the hero's cast animation
                        // from applySkill has begun.
                        if (actionTimer == 10) {
                            skillEffectOn = true;
                        } else {
                            if (heroes[activeHero].attackAnim.isLastFrame()) {
                                updateActorAnim(heroes[activeHero]);
                            }
                            // Frames 12 to 17 are the hit window: monsters hit by a damaging skill
                            // are pushed 10 pixels, and a critical toggles the red flash.
                            if (actionTimer > 11 && actionTimer < 18)
                            {
                                hitFlash = true;
                                if (heroes[activeHero].skills[skillIdx].aim == 1)
                                {
                                    // A single-target skill has one damage entry, so only the
                                    // chosen target shakes. An area skill shakes every monster
                                    // whose entry is non-zero.
                                    if (damages.length == 1) {
                                        monsters[targetMonster].offsetX = -10;
                                    } else {
                                        for (int i = 0; i < damages.length; i++) {
                                            if (damages[i] != 0) {
                                                monsters[i].offsetX = -10;
                                            }
                                        }
                                    }
                                }
                                if (critical) {
                                    flashOn = (!flashOn);
                                }
                            }
                            else
                            {
                                // Outside the window the flash stops and every monster returns to
                                // its place.
                                flashOn = false;
                                if (heroes[activeHero].skills[skillIdx].aim == 1) {
                                    for (int i = 0; i < monsters.length; i++) {
                                        monsters[i].offsetX = 0;
                                    }
                                }
                            }
                            // The effect advances every third frame and is released as soon as it
                            // reaches its last frame.
                            if (skillEffectOn)
                            {
                                if (GameScreen.instance.frameCounter % 3 == 0) {
                                    heroes[activeHero].skills[skillIdx].animator.nextFrame();
                                }
                                if (heroes[activeHero].skills[skillIdx].animator.isLastFrame())
                                {
                                	heroes[activeHero].skills[skillIdx].release();
                                    skillEffectOn = false;
                                }
                            }
                            // After frame 18 and the end of the pop-up, the damage already applied
                            // in applySkill is checked, and monsters at or below 0 HP are clamped
                            // and killed.
                            if (actionTimer > 18)
                            {
                                if (!hitFlash)
                                {
                                    skillMode = false;
                                    critical = false;
                                    if (heroes[activeHero].skills[skillIdx].aim == 1) {
                                        // For an area skill damages has one entry per monster, so
                                        // this loop checks every monster.
                                        for (int i = 0; i < damages.length; i++) {
                                            if (monsters[i].stats[0] <= 0) {
                                                monsters[i].stats[0] = 0;
                                                monsterAlive[i] = 0;
                                                monsters[i].die();
                                            }
                                        }
                                        // one target: damages[0] is the target's, not monsters[0]'s
                                        if (heroes[activeHero].skills[skillIdx].range == 1 && monsters[targetMonster].stats[0] <= 0) {
                                            monsters[targetMonster].stats[0] = 0;
                                            monsterAlive[targetMonster] = 0;
                                            monsters[targetMonster].die();
                                        }
                                    }
                                    heroes[activeHero].battleOffsetX = (heroes[activeHero].battleOffsetY = 0);
                                    // skillIdx is reset so the skill list opens at the top for the
                                    // next hero.
                                    skillIdx = 0;
                                    // The victory check comes before the hero-round check, so the
                                    // last blow ends the fight at once. All heroes switch to
                                    // animation 7 for the result screen.
                                    if (allDead(monsterAlive))
                                    {
                                        endBattle();
                                        for (int i = 0; i < heroes.length; i++) {
                                            heroes[i].attackAnim.setAnimation(7, 0);
                                        }
                                        break label0;
                                    }
                                    // A fresh single-slot array, so single-target code that reads
                                    // damages[0] has a slot to read.
                                    damages = new short[1];
                                    if (allDead(heroAlive))
                                    {
                                        updateActorAnim(heroes[activeHero]);
                                        phase = 9;
                                        waitTimer = 15;
                                        for (int j = 0; j < heroes.length; j++) {
                                            if (heroes[j].attrs[3] > 0) {
                                                heroAlive[j] = 1;
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // More heroes can act: input returns to phase 0 on the
                                        // lowest-index ready hero.
                                        phase = 0;
                                        updateActorAnim(heroes[activeHero]);
                                        for (activeHero = 0; (heroAlive[activeHero] == 0) && 
                                                (activeHero < heroes.length - 1); activeHero += 1);
                                    }
                                }
                            }
                        }
                    } else if (actionTimer < actionFrames) //普通攻击
                    {
                        // On frames 0 to actionFrames-1 the hero slides toward the monster by the
                        // step. With 3 frames and a step of 33 it ends 99 pixels closer.
                        heroes[activeHero].battleOffsetX -= stepX;
                        heroes[activeHero].battleOffsetY -= stepY;
                    }
                    else if (actionTimer == actionFrames)
                    {
                        // On arrival the hero plays strike animation 3 for a critical and 2
                        // otherwise.
                        if (critical) {
                            heroes[activeHero].attackAnim.setAnimation(3, 0);
                        } else {
                            heroes[activeHero].attackAnim.setAnimation(2, 0);
                        }
                    }
                    else
                    {
                        // Hit window from frame actionFrames+2 to actionFrames+7 (5 to 10 with 3
                        // frames): the target recoils 10 pixels left, or 20 on a dodge.
                        if (actionTimer > actionFrames + 1 && actionTimer < actionFrames + 8)
                        {
                            hitFlash = true;
                            if (dodged) {
                                monsters[targetMonster].offsetX = -20;
                            } else {
                                monsters[targetMonster].offsetX = -10;
                            }
                            if (critical) {
                                flashOn = (!flashOn);
                            }
                        }
                        else
                        {
                            flashOn = false;
                            monsters[targetMonster].offsetX = 0;
                        }
                        // When the strike animation ends, the hero snaps back to its slot and
                        // takes the pose that matches its HP.
                        if (heroes[activeHero].attackAnim.isLastFrame())
                        {
                            updateActorAnim(heroes[activeHero]);
                            heroes[activeHero].battleOffsetX = (heroes[activeHero].battleOffsetY = 0);
                        }
                        // Damage lands on the one update where animTick is 10, partway into the
                        // number pop-up. A monster brought to 0 or below is clamped, loses its
                        // ready flag and dies.
                        if (animTick == 10)
                        {
                            monsters[targetMonster].stats[0] -= damages[0];
                            if (monsters[targetMonster].stats[0] <= 0)
                            {
                                monsters[targetMonster].stats[0] = 0;
                                monsterAlive[targetMonster] = 0;
                                monsters[targetMonster].die();
                            }
                        }
                        // The turn resolves from frame actionFrames+8 onward, once the pop-up has
                        // finished.
                        if (actionTimer >= actionFrames + 8)
                        {
                            if (!hitFlash)
                            {
                                if (allDead(monsterAlive))
                                {
                                    endBattle();
                                    for (int x = 0; x < heroes.length; x++) {
                                        heroes[x].attackAnim.setAnimation(7, 0);
                                    }
                                    break label0;
                                }
                                // critical and dodged are cleared so the next attack starts
                                // without either flag.
                                damages = new short[1];
                                critical = false;
                                dodged = false;
                                // The hero round is over: auto mode ends, monsters act after 15
                                // frames, and living heroes are marked ready for the next round.
                                if (allDead(heroAlive))
                                {
                                    autoFight = false;
                                    phase = 9;
                                    waitTimer = 15;
                                    for (int i = 0; i < heroes.length; i++) {
                                        if (heroes[i].attrs[3] > 0) {
                                            heroAlive[i] = 1;
                                        }
                                    }
                                }
                                else if (autoFight)
                                {
                                    // Heroes remain in auto mode, so the flow loops back to the
                                    // 15-frame wait and a new random attacker.
                                    phase = 11;
                                }
                                else
                                {
                                    phase = 0;

                                    for (activeHero = 0; (heroAlive[activeHero] == 0) &&
                                            (activeHero < heroes.length - 1); ) {
                                        activeHero += 1;
                                    }
                                }
                                // Runs after each branch above and restores the resting pose of
                                // whichever hero activeHero now names.
                                updateActorAnim(heroes[activeHero]);
                            }
                        }
                    }
                    // Shared frame count for the skill path and the basic-attack path. The item
                    // path counts on its own and always leaves before reaching here.
                    actionTimer += 1;
                }
                else
                {
                    // Phase 9 is the pause before each single monster attack.
                    if (phase == 9) {
                        waitTimer -= 1;
                        if (waitTimer <= 0) {
                            waitTimer = 0;
                            // startMonsterAttack picks the attacker and the victim and rolls the
                            // damage before the attack animation begins.
                            startMonsterAttack();
                            phase = 3;
                        }
                    }
                    else if (phase == 3)
                    {
                        // While skillMode is still set, the monster attack timeline does not
                        // advance.
                        if (skillMode) {
                            break label0;
                        }
                        // Same timeline as the hero attack: slide in, strike on arrival, hit
                        // window, then damage at animTick 10.
                        if (actionTimer < actionFrames) {
                            monsters[attackerMonster].offsetX -= stepX;
                            monsters[attackerMonster].offsetY -= stepY;
                        } else if (actionTimer == actionFrames) {
                            monsters[attackerMonster].animator.setAnimation(2, 0);
                        } else {
                            if (actionTimer > actionFrames + 1 && actionTimer < actionFrames + 8)
                            {
                                hitFlash = true;
                                if (dodged) {
                                    // Heroes recoil to the right, by 10 pixels or 20 on a dodge,
                                    // mirroring the leftward recoil of monsters.
                                    heroes[targetHero].battleOffsetX = 20;
                                } else {
                                    heroes[targetHero].battleOffsetX = 10;
                                }
                                if (critical) {
                                    flashOn = (!flashOn);
                                }
                            }
                            else
                            {
                                flashOn = false;
                                heroes[targetHero].battleOffsetX = 0;
                            }
                            // Once its strike animation ends, the monster returns to its slot and
                            // its idle animation.
                            if (monsters[attackerMonster].animator.isLastFrame())
                            {
                                monsters[attackerMonster].offsetX = 0;
                                monsters[attackerMonster].offsetY = 0;
                                monsters[attackerMonster].animator.setAnimation(0, 0);
                            }
                            if (animTick == 10)
                            {
                                // Damage comes off current HP. A hero brought to 0 loses its ready
                                // flag, and updateActorAnim switches it to the fallen pose.
                                heroes[targetHero].attrs[3] -= damages[0];
                                if (heroes[targetHero].attrs[3] <= 0)
                                {
                                    heroes[targetHero].attrs[3] = 0;
                                    heroAlive[targetHero] = 0;
                                }
                                updateActorAnim(heroes[targetHero]);
                            }
                            if (!hitFlash)
                            {
                                // Resolves strictly after actionFrames+8, one frame later than the
                                // hero path.
                                if (actionTimer > actionFrames + 8)
                                {
                                    // No hero is left standing, so the fight is lost.
                                    if (allDead(heroAlive))
                                    {
                                        onBattleLose();
                                        break label0;
                                    }
                                    damages = new short[1];
                                    critical = false;
                                    dodged = false;
                                    // If every monster has acted or died, syncStates rebuilds both
                                    // ready arrays from HP and returns to hero input. Otherwise
                                    // the next monster attacks after 15 frames.
                                    if (allDead(monsterAlive)) {
                                        syncStates();
                                    } else {
                                        phase = 9;
                                        waitTimer = 15;
                                    }
                                }
                            }
                        }
                        actionTimer += 1;
                    }
                    else
                    {
                        // Phases 5 and 7 only wait for keys. Phase 4 also settles heroes whose
                        // one-shot animation has ended back into the idle pose.
                        if (phase == 6) break label0;
                        if (phase == 4)
                        {
                            for (int i = 0; i < heroes.length; i++) {
                                if (heroes[i].attackAnim.isLastFrame()) {
                                    heroes[i].attackAnim.setAnimation(0, 0);
                                }
                            }
                            break label0;
                        }
                        if (phase == 5) {
                            break label0;
                        }
                        if (phase == 7) {
                            break label0;
                        }
                        // The escape message stays up for 20 frames before its outcome is applied.
                        if (phase == 10) {
                            actionTimer += 1;
                            if (actionTimer > 20)
                            {
                                actionTimer = 0;
                                // On success, fallen heroes return with a tenth of max HP (15 for
                                // 150). Control then goes back to the map with result 1 and the
                                // scene music, and a running script is advanced.
                                if (escapeResult == 1)
                                {
                                    for (int i = 0; i < heroes.length; i++) {
                                        if (heroes[i].attrs[3] == 0) {
                                            heroes[i].attrs[3] = (heroes[i].getMaxHp() / 10);
                                        }
                                    }
                                    GameScreen.instance.gameScene.subState = 1;
                                    returnFlag = true;
                                    resultKind = 1;
                                    GameScreen.instance.gameScene.battleResult = resultKind;
                                    GameScreen.instance.playMusic("/music/scene" + SaveData.themeId + ".mid");
                                    if (GameScreen.instance.gameScene.inScript) {
                                        GameScreen.instance.gameScene.advanceScript(0);
                                    }
                                }
                                else if ((escapeResult == 2) || (escapeResult == 3))
                                {
                                    // A failed or refused escape has already used up the hero's
                                    // turn, so play continues exactly as after any other hero
                                    // action.
                                    phase = 0;
                                    if (allDead(heroAlive))
                                    {
                                        updateActorAnim(heroes[activeHero]);
                                        phase = 9;
                                        waitTimer = 20;
                                        for (int i = 0; i < heroes.length; i++) {
                                            if (heroes[i].attrs[3] > 0) {
                                                heroAlive[i] = 1;
                                            }
                                        }
                                        break label0;
                                    }
                                    phase = 0;
                                    updateActorAnim(heroes[activeHero]);
                                    for (activeHero = 0; (heroAlive[activeHero] == 0) && 
                                            (activeHero < heroes.length - 1); activeHero += 1);
                                }
                            }
                        }
                    }
                }
            }
        }
        
    }

    /**
     * 绘制战斗场景，根据当前状态和阶段显示不同内容。
     * 该方法负责渲染战斗界面，包括背景、角色、怪物、菜单和各种效果。
     *
     * @param g 图形对象，用于绘制游戏内容
     */
    public final void paint(Graphics g)
    {
        // All text in the scene uses the shared default font, whose height also drives the text
        // positions below.
        g.setFont(Collision.defaultFont);
        // In state 0 only the loading screen is drawn.
        if (state == 0)
        {
            GameScreen.instance.paintLoading(g, loadProgress, 100);
            return;
        }
        if (state != 1) return;
        paintBackground(g);
        // Draw order depends on the phase: in phase 2 heroes are drawn over monsters so the
        // attacking hero stays visible, and in phase 3 monsters are drawn last.
        if (phase == 0)
        {
            paintHeroes(g);
            paintMonsters(g);
            // Phase 0 marks the hero whose turn it is with an animated arrow 25 pixels above it.
            paintArrow(g, heroes[activeHero].attackAnim.offsetX,
                    heroes[activeHero].attackAnim.offsetY - 25,
                    GameScreen.instance.frameCounter);
        }
        else if (phase == 1)
        {
            paintHeroes(g);
            paintMonsters(g);
            paintMenu(g);
        }
        else
        {
            if (phase == 2)
            {
                paintFlash(g);
                paintMonsters(g);
                paintHeroes(g);
                if (itemMode)
                {
                    // The item's gain rises straight up over the target hero, using the heal
                    // digits and type 2.
                    if (hitFlash) {
                        paintDamage(g, healNumImg, heroes[targetHero].attackAnim.offsetX - 13, heroes[targetHero].attackAnim.offsetY - 5,
                                animTick, damages[0], 2);
                    }
                }
                else if (skillMode)
                {
                    // A single-target skill draws its effect and its number at effectX and
                    // effectY, which applySkill set to the target's position.
                    if (heroes[activeHero].skills[skillIdx].range == 1)
                    {
                        if (skillEffectOn) {
                            heroes[activeHero].skills[skillIdx].animator.draw(g, effectX, effectY);
                        }
                        if (hitFlash)
                        {
                            // Both a critical and a damaging skill use red damage digits that pop
                            // to the left. Only a healing skill uses the heal digits, which pop to
                            // the right.
                            if (critical) {
                                paintDamage(g, dmgNumImg, effectX - 5, effectY, animTick, damages[0], 0);
                            } else if (heroes[activeHero].skills[skillIdx].aim == 1) {
                                paintDamage(g, dmgNumImg, effectX - 5, effectY, animTick, damages[0], 0);
                            } else {
                                paintDamage(g, healNumImg, effectX - 5, effectY, animTick, damages[0], 1);
                            }
                        }
                    }
                    else
                    {
                        // An area skill draws its effect and number over each monster or hero
                        // whose damage entry is non-zero.
                        for (int i = 0; i < damages.length; i++) {
                            if (damages[i] != 0) {
                                if (heroes[activeHero].skills[skillIdx].aim == 1)
                                {
                                    if (skillEffectOn) {
                                        heroes[activeHero].skills[skillIdx].animator
                                                .draw(g, monsters[i].animator.offsetX, monsters[i].animator.offsetY - 10);
                                    }
                                    if (hitFlash)
                                    {
                                        if (critical) {
                                            paintDamage(g, dmgNumImg, monsters[i].animator.offsetX - 5,
                                                    monsters[i].animator.offsetY - 10, animTick, damages[i], 0);
                                        } else {
                                            paintDamage(g, dmgNumImg, monsters[i].animator.offsetX - 5,
                                                    monsters[i].animator.offsetY - 10, animTick, damages[i], 0);
                                        }
                                    }
                                }
                                else
                                {
                                    if (skillEffectOn) {
                                        heroes[activeHero].skills[skillIdx].animator
                                                .draw(g, heroes[i].attackAnim.offsetX, heroes[i].attackAnim.offsetY - 10);
                                    }
                                    if (hitFlash) {
                                        paintDamage(g, healNumImg, heroes[i].attackAnim.offsetX - 5,
                                                heroes[i].attackAnim.offsetY - 10, animTick, damages[i], 1);
                                    }
                                }
                            }
                        }
                    }
                }
                else if (hitFlash) {
                    // For a basic attack, a dodge draws the lower half of critImg rising 3 pixels
                    // per tick instead of a number.
                    if (critical) {
                        paintDamage(g, dmgNumImg, monsters[targetMonster].posX - 5,
                                monsters[targetMonster].posY, animTick, damages[0], 0);
                    } else if (dodged) {
                        GameUtil.drawImageRegion(g, critImg, 0, critImg.getHeight() / 2,
                                critImg.getWidth(), critImg.getHeight() / 2,
                                monsters[targetMonster].posX - 5, monsters[targetMonster].posY - 10 - animTick * 3);
                    } else {
                        paintDamage(g, dmgNumImg, monsters[targetMonster].posX - 5,
                                monsters[targetMonster].posY, animTick, damages[0], 0);
                    }
                }
            }
            else if (phase == 9)
            {
                paintHeroes(g);
                paintMonsters(g);
            }
            else if (phase == 3)
            {
                paintFlash(g);
                paintHeroes(g);
                paintMonsters(g);
                if (!skillMode)
                {
                    if (hitFlash) {
                        if (critical) {
                            // Damage to a hero pops to the right (type 1) from just above that
                            // hero.
                            paintDamage(g, dmgNumImg, heroes[targetHero].attackAnim.offsetX - 5,
                                    heroes[targetHero].attackAnim.offsetY - 10, animTick, damages[0], 1);
                        } else if (dodged) {
                            GameUtil.drawImageRegion(g, critImg, 0, critImg.getHeight() / 2,
                                    critImg.getWidth(), critImg.getHeight() / 2,
                                    heroes[targetHero].attackAnim.offsetX - 5,
                                    heroes[targetHero].attackAnim.offsetY - 10 - animTick * 3);
                        } else {
                            paintDamage(g, dmgNumImg, heroes[targetHero].attackAnim.offsetX - 5,
                                    heroes[targetHero].attackAnim.offsetY - 10, animTick, damages[0], 1);
                        }
                    }
                }
                else if (skillEffectOn)
                {
                }
            }
            else if (phase != 6)
            {
                if (phase == 4)
                {
                    paintHeroes(g);
                    paintMonsters(g);
                    // The dialog is centered in the field between the bars, because the shift
                    // applies after the subtraction. With 30 and 70 pixel bars and a 180x60
                    // dialog, x = (240-180)>>1 = 30 and y = (320+30-70-60)>>1 = 110.
                    GameUtil.drawFrame(g, dialogFrame, dialogW, dialogH, 240 - dialogW >> 1,
                            320 + topBarH - bottomBarH - dialogH >> 1, (byte)2);
                    g.setColor(16777215);
                    // The guard keeps a stray extra confirm from indexing past the last result
                    // line while the map takes over.
                    if (msgIdx < resultLines.length) {
                        g.drawString(resultLines[msgIdx], 120,
                                320 + topBarH - bottomBarH - Collision.defaultFont.getHeight() >> 1, 17);
                    }
                }
                else if (phase == 5)
                {
                    paintMonsters(g);
                    paintHeroes(g);
                    // The loss message is skipped for fights that the map scene marks as
                    // survivable. onKey then restores the heroes and returns to the map.
                    if (GameScreen.instance.gameScene.survivableFight == false)
                    {
                        GameUtil.drawFrame(g, dialogFrame, dialogW, dialogH, 240 - dialogW >> 1,
                                320 + topBarH - bottomBarH - dialogH >> 1, (byte)2);
                        g.setColor(16777215);
                        g.drawString("你失败了！！", 120, 320 + topBarH - bottomBarH - Collision.defaultFont.getHeight() >> 1, 17);
                    }
                }
                else if (phase == 10)
                {
                    paintHeroes(g);
                    paintMonsters(g);
                    GameUtil.drawFrame(g, dialogFrame, dialogW, dialogH, 240 - dialogW >> 1,
                            320 + topBarH - bottomBarH - dialogH >> 1, (byte)2);
                    g.setColor(16777215);
                    if (escapeResult == 1) {
                        g.drawString("逃跑成功", 120, 320 + topBarH - bottomBarH - Collision.defaultFont.getHeight() >> 1, 17);
                    } else if (escapeResult == 2) {
                        g.drawString("逃跑失败！！", 120, 320 + topBarH - bottomBarH - Collision.defaultFont.getHeight() >> 1, 17);
                    } else if (escapeResult == 3) {
                        g.drawString("BOSS战不能逃跑！！", 120, 320 + topBarH - bottomBarH - Collision.defaultFont.getHeight() >> 1, 17);
                    }
                }
                else if (phase == 11)
                {
                    paintHeroes(g);
                    paintMonsters(g);
                }
            }
        }
        // The bars are drawn after the field so they cover any sprite that crosses into them.
        paintBars(g);
        paintHud(g);
        // The game-over screen is painted last and covers everything, the bars included.
        if (phase == 7)
        {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(16777215);
            g.drawString("英雄饮恨，重新再战斗吧", 120, 160, 17);
        }
    }

    /**
     * 绘制战斗背景。
     *
     * @param g 图形对象
     */
    private void paintBackground(Graphics g)
    {
        // Anchor 20 is TOP|LEFT, so the background starts just under the top bar.
        g.drawImage(bgImage, 0, topBarH, 20);
    }

    /**
     * 绘制HUD界面，包括战斗中的状态信息和战斗的交互信息面板。
     *
     * @param g 图形对象
     */
    private void paintHud(Graphics g)
    {
        // In phase 0 the top bar names the hero whose turn it is, and the bottom bar shows that
        // hero's portrait and gauges.
        if (phase == 0)
        {
            g.setColor(16777215);
            // Anchor 17 is TOP|HCENTER, so x 120 centers the text on the screen, and the y offset
            // centers one font line in the top bar.
            g.drawString(heroes[activeHero].name + "行动",
                    120, (topBarH >> 1) - (Collision.defaultFont.getHeight() >> 1), 17);
            paintActorIcon(g, activeHero);
            // Restores the full-screen clip after the portrait and bar drawing.
            g.setClip(0, 0, 240, 320);
            return;
        }
        if (phase == 1)
        {
            if (menuMode == 0)
            {
                paintActorIcon(g, activeHero);
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString(menuLabels[menuIndex],
                        120, (topBarH >> 1) - (Collision.defaultFont.getHeight() >> 1), 17);
            }
            else if (menuMode == 1)
            {
                paintActorIcon(g, activeHero);
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("请选择攻击目标",
                        120, (topBarH >> 1) - (Collision.defaultFont.getHeight() >> 1), 17);
            }
            else if (menuMode == 2)
            {
                g.setColor(16777215);
                g.drawString(heroes[activeHero].skills[skillIdx].name, 120,
                        (topBarH >> 1) - (Collision.defaultFont.getHeight() >> 1), 17);
                // While the skill is affordable, its description is wrapped to wrapWidth and
                // stacked in the bottom bar with 3 pixels between lines.
                if (!noMagic)
                {
                    String[] descLines = Collision.wrapToWidth(heroes[activeHero].skills[skillIdx].description, wrapWidth);
                    for (int i = 0; i < descLines.length; i++) {
                        g.drawString(descLines[i], 240 - wrapWidth >> 1,
                                320 - (bottomBarH * 3 / 4) - Collision.defaultFont.getHeight() / 2 + i * (Collision.defaultFont.getHeight() + 3), 20);
                    }
                }
                else
                {
                    // The not-enough-magic notice is timed by paint calls: actionTimer counts
                    // them, and after 11 calls the notice clears.
                    actionTimer += 1;
                    g.drawString("魔法不足", 120, 320 - bottomBarH / 2, 17);
                    if (actionTimer > 10)
                    {
                        actionTimer = 0;
                        noMagic = false;
                    }
                }
            }
            else if (menuMode == 21)
            {
                // A damaging skill shows the caster's panel, and a supportive one shows the chosen
                // ally's panel.
                if (heroes[activeHero].skills[skillIdx].aim == 1) {
                    paintActorIcon(g, activeHero);
                } else {
                    paintActorIcon(g, targetHero);
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("請選擇施法目標",
                        120, (topBarH >> 1) - (Collision.defaultFont.getHeight() >> 1), 17);
            }
            else if (menuMode == 3)
            {
                // With no usable items there is no selection to describe, so nothing else is
                // drawn.
                if (itemsList == null) {
                    return;
                }
                g.setColor(16777215);
                int effectIdx = 0;
                // Lists every positive attribute of the selected item on its own line. Indices 11
                // and 13 get a percent sign, matching the percentage effects in applyItem.
                for (int i = 0; i < itemsList[itemCursor].attributes.length; i++) {
                    if (itemsList[itemCursor].attributes[i] > 0)
                    {
                        if ((i == 11) || (i == 13)) {
                            g.drawString(SaveData.attributeNames[i] + itemsList[itemCursor].attributes[i] + " %", 120,
                                    320 - bottomBarH + 5 + effectIdx * (Collision.defaultFont.getHeight() + 2), 17);
                        } else {
                            g.drawString(SaveData.attributeNames[i] + itemsList[itemCursor].attributes[i], 120,
                                    320 - bottomBarH + 5 + effectIdx * (Collision.defaultFont.getHeight() + 2), 17);
                        }
                        effectIdx++;
                    }
                }
            }
            else if (menuMode == 31)
            {
                paintActorIcon(g, targetHero);
                g.setClip(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("请选择使用目标",
                        120, (topBarH >> 1) - (Collision.defaultFont.getHeight() >> 1), 17);
            }
        }
        else if (phase == 2)
        {
            paintActorIcon(g, activeHero);
            g.setColor(16777215);
            if (itemMode) {
                // The top bar shows user, target and item name. itemsList still holds the list
                // built when the menu opened.
                g.drawString(heroes[activeHero].name + "对" + heroes[targetHero].name + "使用" + itemsList[itemCursor].name,
                        120, (topBarH >> 1) - (Collision.defaultFont.getHeight() >> 1), 17);
            } else if (!skillMode) {
                g.drawString(heroes[activeHero].name + "攻击" + monsters[targetMonster].name, 120,
                        (topBarH >> 1) - (Collision.defaultFont.getHeight() >> 1), 17);
            } else if (heroes[activeHero].skills[skillIdx].aim == 1) {
            }
        }
        else if (phase != 9)
        {
            if (phase == 3)
            {
                g.setColor(16777215);
                g.drawString(monsters[attackerMonster].name + "攻击" + heroes[targetHero].name,
                        120, (topBarH >> 1) - (Collision.defaultFont.getHeight() >> 1), 17);
                // During a monster attack the bottom bar shows the attacker's name and HP instead
                // of a hero panel.
                paintAttackerHp(g);
            }
        }
    }

    /**
     * 绘制顶部和底部状态条UI界面。
     * 该方法负责渲染状态条中的背景和边框等UI界面。
     *
     * @param g 图形对象
     */
    private void paintBars(Graphics g)
    {
        // The top bar covers y 0 to topBarH, and the bottom bar covers the last bottomBarH pixels
        // of the 320-pixel screen.
        GameUtil.drawFrame(g, dialogFrame, 240, topBarH, 0, 0, (byte)1);
        GameUtil.drawFrame(g, dialogFrame, 240, bottomBarH, 0, 320 - bottomBarH, (byte)0);
    }

    /**
     * 绘制活动Actor的图标状态UI界面部分，包括头像和状态信息。
     *
     * @param g 图形对象
     * @param heroIdx 角色索引
     */
    private void paintActorIcon(Graphics g, int heroIdx)
    {
        // Anchor 36 is BOTTOM|LEFT, so the name frame sits headGap pixels above the screen bottom.
        // The name and the portrait are placed relative to it.
        g.drawImage(roleNameFrame, headX, 320 - headGap, 36);
        // portraitIndex counts from 1, so index 1 selects the first row of the name sheet and the
        // first column of the portrait sheet.
        GameUtil.drawImageRegion(g, skillNameSheet, 0,
                skillNameCellH * (heroes[heroIdx].portraitIndex - 1),
                skillNameW, skillNameCellH,
                headX + (roleNameW - skillNameW) / 2,
                320 - headGap - roleNameH + (roleNameH - skillNameCellH) / 2);

        GameUtil.drawImageRegion(g, headSheet, headCellW * (heroes[heroIdx].portraitIndex - 1), 0,
                headCellW, headH,
                headX, 320 - headGap - headH - roleNameH);

        // The HP gauge is drawn from current and max HP, with the digits drawn below it.
        GameUtil.drawBar(g, barImg, barX, 320 + barY - bottomBarH, barWidth, barHeight,
                15476776, 7406856,
                heroes[heroIdx].attrs[3],
                heroes[heroIdx].getMaxHp());

        // Low-HP warning: at or below 30% of attrs[4] (29 of 100, say) the blood overlay shows on
        // 3 frames out of every 6, so it blinks.
        if ((heroes[heroIdx].attrs[3] <= heroes[heroIdx].attrs[4] * 3 / 10) &&
                (GameScreen.instance.frameCounter % 6 < 3))
        {
            g.drawImage(bloodImg, barX + 2, 320 + barY - bottomBarH + 1, 20);
            Collision.drawImageRegion(g, bloodImg, 0, 0,
                    bloodImg.getWidth(),
                    bloodImg.getHeight(),
                    2, barX + barWidth + barImg.getWidth() * 2 - 2, 320 + barY - bottomBarH + 1, 24);
        }

        GameUtil.drawDigits(g, numImg,
                barX + 30, 320 + barY - bottomBarH + barHeight + 4, 6, 9,
                heroes[heroIdx].attrs[3],
                heroes[heroIdx].getMaxHp());

        // The MP gauge repeats the HP layout, shifted diagonally by barOffset.
        GameUtil.drawBar(g, barImg, barX + barOffset, 320 + barY - bottomBarH + barOffset, barWidth, barHeight,
                687558, 75353,
                heroes[heroIdx].attrs[5],
                heroes[heroIdx].getMaxMp());

        GameUtil.drawDigits(g, numImg,
                barX + 30 + barOffset, 320 + barY - bottomBarH + barOffset + barHeight + 4, 6, 9,
                heroes[heroIdx].attrs[5],
                heroes[heroIdx].getMaxMp());
    }

    /**
     * 绘制当前攻击怪物的名字和HP条。
     *
     * @param g 图形对象
     */
    private void paintAttackerHp(Graphics g)
    {
        // Anchor 24 is TOP|RIGHT, so the monster's name ends at barX, left of its HP bar.
        g.drawString(monsters[attackerMonster].name,
                barX, 320 + barY - bottomBarH + 1,
                24);
        g.setColor(16711680);
        // Fill width is current HP over max HP times the bar width. With 30 of 120 HP on a
        // 55-pixel bar it is 1650/120 = 13 pixels.
        g.fillRect(barX, 320 + barY - bottomBarH + numImg.getHeight() + 1,
                monsters[attackerMonster].stats[0] * barWidth / monsters[attackerMonster].stats[1],
                barHeight);
        g.setColor(16777215);
        g.drawRect(barX, 320 + barY - bottomBarH + numImg.getHeight() + 1, barWidth - 1, barHeight - 1);
    }

    /**
     * 绘制所有英雄。
     *
     * @param g 图形对象
     */
    private void paintHeroes(Graphics g)
    {
        // Each hero is drawn at its battle offset, which is non-zero only while it runs in,
        // recoils or has not yet snapped back.
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].attackAnim.draw(g, heroes[i].battleOffsetX, heroes[i].battleOffsetY);
        }
    }

    /**
     * 绘制选择一个动作的选择菜单框。
     * 该方法根据当前菜单模式（如主菜单、目标选择、技能、物品等）
     * 来渲染相应的选择菜单UI界面。
     *
     * @param g 图形对象
     */
    private void paintMenu(Graphics g)
    {
        if (menuMode == 0)
        {
            for (int i = 0; i < slotCount; i++)
            {
                // Every slot frame is drawn, with odd-indexed slots lifted by slotBob.
                g.drawImage(slotFrame, slotStartX + i * slotSpacing, slotStartY - i % 2 * slotBob, 20);
                if (i == menuIndex)
                {
                    // The highlighted option uses the first column of slotStr and gets two
                    // animated stars, 13 and 34 pixels into the slot.
                    GameUtil.drawImageRegion(g, slotStr, 0, i * cellHeight, cellHalfWidth, cellHeight,
                            slotStartX + (slotWidth - cellHalfWidth) / 2 + i * slotSpacing,
                            slotStartY + (slotHeight - cellHeight) / 2 - i % 2 * slotBob);
                    // frameCounter % 9 / 3 cycles through star frames 0, 1 and 2, holding each one
                    // for 3 frames.
                    g.drawImage(starImgs[(GameScreen.instance.frameCounter % 9 / 3)],
                            slotStartX + i * slotSpacing + 13, slotStartY - i % 2 * slotBob + 9, 3);
                    g.drawImage(starImgs[(GameScreen.instance.frameCounter % 9 / 3)],
                            slotStartX + i * slotSpacing + 34, slotStartY - i % 2 * slotBob + 9, 3);
                }
                else
                {
                    // Options that are not highlighted use the second column of slotStr.
                    GameUtil.drawImageRegion(g, slotStr, cellHalfWidth, i * cellHeight, cellHalfWidth, cellHeight,
                            slotStartX + (slotWidth - cellHalfWidth) / 2 + i * slotSpacing,
                            slotStartY + (slotHeight - cellHeight) / 2 - i % 2 * slotBob);
                }
            }
        }
        else if (menuMode == 1)
        {
            paintArrow(g, monsters[targetMonster].animator.offsetX, monsters[targetMonster].animator.offsetY - 23,
                    GameScreen.instance.frameCounter);
        }
        else if (menuMode == 2)
        {
            GameUtil.drawFrame(g, dialogFrame, panelWidth, panelHeight, listX, listY, (byte)0);
            if (heroes[activeHero].skills != null)
            {
                // The window starts scrolling only when the cursor passes the last visible row.
                // Cursor 4 with 3 rows shows entries 2 to 4, cut short at the end of the list.
                int topIndex = skillIdx - visibleRows + 1 > 0 ? skillIdx - visibleRows + 1 : 0;
                int bottomItemIndex = topIndex + visibleRows > heroes[activeHero].skills.length ?
                        heroes[activeHero].skills.length : topIndex + visibleRows;
                for (int i = topIndex; i < bottomItemIndex; i++)
                {
                    g.setColor(16777215);
                    if (i == skillIdx) {
                        // 65280 is 0x00FF00, so the selected entry is green and the others are
                        // white.
                        g.setColor(65280);
                    }
                    g.drawString(heroes[activeHero].skills[i].name, listX + 15, listY + 10 + (i - topIndex) * lineHeight, 20);
                }
            }
        }
        else if (menuMode == 21)
        {
            if (heroes[activeHero].skills[skillIdx].aim == 1)
            {

                // A single-target skill marks only the current target. An area skill marks every
                // monster still flagged in monsterAlive.
                if (heroes[activeHero].skills[skillIdx].range == 1) {
                    paintArrow(g, monsters[targetMonster].animator.offsetX,
                            monsters[targetMonster].animator.offsetY - 23, GameScreen.instance.frameCounter);
                } else {
                    for (int i = 0; i < monsters.length; i++) {
                        if (monsterAlive[i] == 1) {
                            paintArrow(g, monsters[i].animator.offsetX, monsters[i].animator.offsetY - 23,
                                    GameScreen.instance.frameCounter);
                        }
                    }
                }
            }
            else if (heroes[activeHero].skills[skillIdx].aim == 2)
            {
                // Supportive skills point at allies: one arrow on targetHero, or one on each hero
                // whose heroAlive flag is 1.
                if (heroes[activeHero].skills[skillIdx].range == 1) {
                    paintArrow(g, heroes[targetHero].attackAnim.offsetX, heroes[targetHero].attackAnim.offsetY - 23,
                            GameScreen.instance.frameCounter);
                } else {
                    for (int i = 0; i < heroes.length; i++) {
                        if (heroAlive[i] == 1) {
                            paintArrow(g, heroes[i].attackAnim.offsetX, heroes[i].attackAnim.offsetY - 23,
                                    GameScreen.instance.frameCounter);
                        }
                    }
                }
            }
        }
        else if (menuMode == 3)
        {
            GameUtil.drawFrame(g, dialogFrame, panelWidth, panelHeight, listX, listY, (byte)0);
            if (itemsList != null)
            {
                // The same scrolling window as the skill list, plus the item count right-aligned
                // at the panel's right edge.
                int topIdx = itemCursor - visibleRows + 1 > 0 ? itemCursor - visibleRows + 1 : 0;
                int bottomIdx = topIdx + visibleRows > itemsList.length ? itemsList.length : topIdx + visibleRows;
                for (int i = topIdx; i < bottomIdx; i++)
                {
                    g.setColor(16777215);
                    if (i == itemCursor) {
                        g.setColor(65280);
                    }
                    g.drawString(itemsList[i].name, listX + 10, listY + 16 + (i - topIdx) * lineHeight, 20);
                    g.drawString("" + itemsList[i].count, listX + panelWidth - 10,
                            listY + 16 + (i - topIdx) * lineHeight, 24);
                }
                // A down arrow appears whenever the cursor is not on the last item, and an up
                // arrow once the window has scrolled.
                if (itemCursor < itemsList.length - 1) {
                    Collision.drawImageRegion(g, arrowImg, 0, 0, 11, 12, 0,
                            (panelWidth / 2) + listX, listY + panelHeight - 4, 33);
                }
                if (topIdx > 0) {
                    Collision.drawImageRegion(g, arrowImg, 0, 0, 11, 12, 3,
                            (panelWidth / 2) + listX, listY + 4, 17);
                }
            }
            else
            {
                g.setColor(16777215);
                // Shown when the item menu found no kind 13 items.
                g.drawString("没有物品", 120, 130, 17);
            }
        }
        else if (menuMode == 31)
        {
            paintArrow(g, heroes[targetHero].attackAnim.offsetX, heroes[targetHero].attackAnim.offsetY - 23,
                    GameScreen.instance.frameCounter);
        }
    }

    /**
     * 绘制所有怪物。
     * @param g 图形对象
     */
    private void paintMonsters(Graphics g)
    {
        for (int i = 0; i < monsters.length; i++) {
            monsters[i].draw(g);
        }
    }

    /**
     * 绘制指示目标的箭头。
     * @param g 图形对象
     * @param x 箭头的X坐标
     * @param y 箭头的Y坐标
     * @param tick 用于动画的时间刻度
     */
    private void paintArrow(Graphics g, int x, int y, int tick)
    {
        // tick / 2 % 4 selects one of four 11-pixel frames, each held for two ticks.
        GameUtil.drawImageRegion(g, arrowImg, tick / 2 % 4 * 11, 0, 11, 12, x, y, 33);
    }

    /**
     * 暴击时绘制红色闪屏效果。
     * @param g 图形对象
     */
    private void paintFlash(Graphics g)
    {
        // The red tint covers only the field between the bars, so the top and bottom panels stay
        // readable.
        if (flashOn)
        {
            g.setClip(0, 0, 240, 320);
            g.setColor(16711680);
            g.fillRect(0, topBarH, 240, 320 - topBarH - bottomBarH);
        }
    }

    /**
     * 绘制伤害或治疗数值。
     * @param g 图形对象
     * @param image 用于绘制的数字图像
     * @param x 左上角的X坐标
     * @param y 左上角的Y坐标
     * @param tick 用于动画的时间刻度
     * @param value 显示的数值
     * @param type 弹出方式：0=向左弹出，1=向右弹出，2=竖直上升
     */
    private static void paintDamage(Graphics g, Image image, int x, int y, int tick, short value, int type)
    {
        // The digit image is split into 11 equal cells. The cell at index 10 is drawn first, just
        // left of the number.
        int frameW = image.getWidth() / 11;
        int frameH = image.getHeight();
        if (type == 2)
        {
            // Type 2 rises straight up by 3 pixels per tick.
            GameUtil.drawImageRegion(g, image, 10 * frameW, 0, frameW, frameH, x, y - tick * 3);
            Collision.drawNumber(g, value, x + frameW, y - tick * 3, image, frameW, frameH, 20);
        }
        else
        {
            // Types 0 and 1 drift 2 pixels per tick sideways while bouncing. yOffset shrinks from
            // 20 in steps of 6: at tick 10, tickScale is 20, 20*10/180 = 1, and yOffset is 14.
            int tickScale = tick * 2;
            int yOffset = 20 - tickScale * 10 / 180 * 6;
            System.out.println("off = " + yOffset);
            // The bounce height is the absolute sine value at angle 10*tickScale multiplied by
            // yOffset and shifted right by 8. It is negated so the number only ever moves up.
            int yOffsetScale = -Math.abs(GameUtil.sin(10 * tickScale) * yOffset >> 8);

            // Type 0 mirrors the drift so the number moves to the left.
            if (type == 0) {
                tickScale = -tickScale;
            }
            GameUtil.drawImageRegion(g, image, 10 * frameW, 0, frameW, frameH,
                    x + tickScale, y + yOffsetScale);
            Collision.drawNumber(g, value, x + frameW + tickScale, y + yOffsetScale,
                    image, frameW, frameH, 20);
        }
    }

    /**
     * 按键输入处理方法，处理战斗场景下的用户按键输入事件。
     * 该方法根据当前游戏状态和按键值来执行相应的操作，如打开菜单、切换选项、执行攻击指令等。
     *
     * @param keyCode 按键值
     */
    public final void onKey(int keyCode)
    {
        // Raw keys are mapped first. Input is ignored until the fight has loaded.
        int code = ActionMapper.mapKey(keyCode);
        if (state != 1) return;
        if (phase == 0)
        {
            // Codes 6 and 1 step forward and back through heroes that can still act. If no such
            // hero lies in that direction, the selection stays where it was.
            if (code == 6)
            {
                byte savedHeroIdx = activeHero;
                while (activeHero < heroes.length - 1)
                {
                    activeHero += 1;
                    if (heroAlive[activeHero] == 1) {
                        break;
                    }
                }
                if (heroAlive[activeHero] == 0) {
                    activeHero = savedHeroIdx;
                }
            }
            else if (code == 1)
            {
                byte savedHeroIdx = activeHero;
                while (activeHero > 0) {
                    activeHero -= 1;
                    if (heroAlive[activeHero] == 1) {
                        break;
                    }
                }
                if (heroAlive[activeHero] == 0) {
                    activeHero = savedHeroIdx;
                }
            }
            else if (code == 8)
            {
                // Confirm opens the command menu for the selected hero.
                phase = 1;
            }
        }
        else if (phase == 1)
        {
            if (menuMode == 0)
            {
                // Codes 5 and 2 move along the command slots, clamped at both ends.
                if (code == 5)
                {
                    menuIndex += 1;
                    if (menuIndex > slotCount - 1)
                    {
                        menuIndex = (byte)(slotCount - 1);
                        return;
                    }
                }
                else if (code == 2)
                {
                    menuIndex -= 1;
                    if (menuIndex < 0)
                    {
                        menuIndex = 0;
                        return;
                    }
                }
                else if (code == 8)
                {
                    switch (menuIndex)
                    {
                        case 0:
                            menuMode = 1;
                            // Attack first targets the living monster with the lowest index.
                            targetMonster = 0;
                            while (monsterAlive[targetMonster] == 0)
                            {
                                targetMonster += 1;
                                if (targetMonster > monsters.length - 1) {
                                    break;
                                }
                            }
                            break;
                        case 1:
                            // The skill list opens only for a hero that has skills.
                            if (heroes[activeHero].skills != null) {
                                menuMode = 2;
                            }
                            break;
                        case 2:
                            // The usable list is rebuilt on each visit, so counts and removals
                            // made by applyItem show up the next time.
                            itemsList = null;
                            Vector itemsVector = new Vector();
                            for (int i = 0; (SaveData.items != null) && (i < SaveData.items.length); i++) {
                                if (SaveData.items[i].kind == 13) {
                                    itemsVector.addElement(SaveData.items[i]);
                                }
                            }
                            if (itemsVector.size() > 0)
                            {
                                itemsList = new UnitData[itemsVector.size()];

                                itemsVector.copyInto(itemsList);
                            }
                            itemCursor = 0;
                            menuMode = 3;
                            break;
                        case 3:
                            menuMode = 0; //auto fight
                            // Auto fight hands the rest of the hero round to phase 11, which picks
                            // attackers and targets at random.
                            phase = 11;
                            waitTimer = 15;
                            autoFight = true;
                            menuIndex = 0;
                            break;
                        case 4:
                            menuIndex = 0; //escape
                            // Attempting to escape uses up this hero's turn whatever the outcome.
                            heroAlive[activeHero] = 0;
                            phase = 10;
                            // The escape roll uses the acting hero's level minus the first
                            // monster's level. A roll bounded by 20 plus that gap must exceed 10,
                            // so a larger gap raises the bound. Boss fights always refuse.
                            int levelGap = heroes[activeHero].attrs[0] - this.monsters[0].level;
                            if (bossFight)
                            {
                                escapeResult = 3;
                            }
                            else
                            {
                                if (GameUtil.randomInt(20 + levelGap) > 10)
                                {
                                    escapeResult = 1;
                                }
                                else
                                {
                                    escapeResult = 2;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    // The key matching ActionMapper.keyCodes[6] steps back to hero selection.
                    if (code == ActionMapper.keyCodes[6])
                    {
                        phase = 0;
                        return;
                    }
                }
            }
            else if (menuMode == 1)
            {
                if (code == 6)
                {
                    // Moves to the next living monster, or stays on the current one if none lies
                    // that way.
                    byte saveMonsterIdx = targetMonster;
                    while (targetMonster < monsters.length - 1)
                    {
                        targetMonster += 1;
                        if (monsterAlive[targetMonster] == 1) {
                            break;
                        }
                    }
                    if (monsterAlive[targetMonster] == 0) {
                        targetMonster = saveMonsterIdx;
                    }
                    return;
                }
                if (code == 1)
                {
                    byte saveMonsterIdx = targetMonster;
                    while (targetMonster > 0)
                    {
                        targetMonster = (byte)(targetMonster - 1);
                        if (monsterAlive[targetMonster] == 1) {
                            break;
                        }
                    }
                    if (monsterAlive[targetMonster] == 0) {
                        targetMonster = saveMonsterIdx;
                    }
                    return;
                }
                if (code == 8)
                {
                    // Confirming resets the menu for the next hero, then starts the attack run
                    // with its damage already rolled.
                    menuIndex = 0;
                    menuMode = 0;
                    phase = 2;
                    startHeroAttack(activeHero, targetMonster);
                    return;
                }
                if (code == ActionMapper.keyCodes[6])
                {
                    menuMode = 0;
                    return;
                }
            }
            else if (menuMode == 2)
            {
                if (code == 6)
                {
                    // The skill cursor is clamped to the list with no wrap-around.
                    if (skillIdx < heroes[activeHero].skills.length - 1) {
                        skillIdx += 1;
                    }
                }
                else if (code == 1)
                {
                    if (skillIdx > 0) {
                        skillIdx -= 1;
                    }
                }
                else if (code == 8)
                {
                    // Not enough MP: the notice is flagged and actionTimer is reset, since
                    // paintHud uses it to time the notice.
                    if (heroes[activeHero].attrs[5] < heroes[activeHero].skills[skillIdx].mpCost)
                    {
                        noMagic = true;
                        actionTimer = 0;
                        return;
                    }
                    menuMode = 21;
                    // A damaging skill preselects the first living monster, and a supportive one
                    // preselects the first hero still ready to act.
                    if (heroes[activeHero].skills[skillIdx].aim == 1)
                    {
                        targetMonster = 0;
                        while (monsterAlive[targetMonster] == 0)
                        {
                            targetMonster += 1;
                        }
                    }
                    else if (heroes[activeHero].skills[skillIdx].aim == 2)
                    {
                        targetHero = 0;
                        while (heroAlive[targetHero] == 0)
                        {
                            targetHero += 1;
                        }
                    }
                }
                else if (code == ActionMapper.keyCodes[6])
                {
                    menuMode = 0;
                    return;
                }
            }
            else if (menuMode == 21)
            {
                // Target cycling applies only to single-target skills. Area skills already mark
                // every target.
                if (heroes[activeHero].skills[skillIdx].aim == 1)
                {
                    if (heroes[activeHero].skills[skillIdx].range == 1)
                    {
                        if (code == 6)
                        {
                            byte saveMonsterIdx = targetMonster;
                            while (targetMonster < monsters.length - 1)
                            {
                                targetMonster += 1;
                                if (monsterAlive[targetMonster] == 1) {
                                    break;
                                }
                            }
                            if (monsterAlive[targetMonster] == 0) {
                                targetMonster = saveMonsterIdx;
                            }
                        }
                        else if (code == 1)
                        {
                            byte saveMonsterIdx = targetMonster;
                            while (targetMonster > 0)
                            {
                                targetMonster = (byte)(targetMonster - 1);
                                if (monsterAlive[targetMonster] == 1) {
                                    break;
                                }
                            }
                            if (monsterAlive[targetMonster] == 0) {
                                targetMonster = saveMonsterIdx;
                            }
                        }
                    }
                }
                else if (heroes[activeHero].skills[skillIdx].aim == 2)
                {
                    if (heroes[activeHero].skills[skillIdx].range == 1)
                    {
                        if (code == 6)
                        {
                            byte saveHeroIdx = targetHero;
                            while (targetHero < heroes.length - 1)
                            {
                                targetHero += 1;
                                // Ally targets are cycled by HP rather than by heroAlive, so
                                // heroes who have already acted can still be chosen.
                                if (heroes[targetHero].attrs[3] > 0) {
                                    break;
                                }
                            }
                            if (heroes[targetHero].attrs[3] <= 0) {
                                targetHero = saveHeroIdx;
                            }
                        }
                        else if (code == 1)
                        {
                            byte saveHeroIdx = targetHero;
                            while (targetHero > 0)
                            {
                                targetHero = (byte)(targetHero - 1);
                                if (heroes[targetHero].attrs[3] > 0) {
                                    break;
                                }
                            }
                            if (heroes[targetHero].attrs[3] <= 0) {
                                targetHero = saveHeroIdx;
                            }
                        }
                    }
                }
                // phase must already be 2 when applySkill runs, because applySkill does nothing in
                // any other phase.
                if (code == 8)
                {
                    menuIndex = 0;
                    menuMode = 0;
                    phase = 2;
                    skillMode = true;
                    actionTimer = 0;
                    // Casting spends the caster's turn.
                    heroAlive[activeHero] = 0;
                    applySkill(heroes[activeHero].skills[skillIdx]);
                }
                if (code == ActionMapper.keyCodes[6])
                {
                    menuMode = 2;
                    return;
                }
            }
            else if (menuMode == 3)
            {
                // This key returns to the command menu. With an empty list no other key does
                // anything.
                if (code == ActionMapper.keyCodes[6]) {
                    menuMode = 0;
                }
                if (itemsList == null) {
                    return;
                }
                if (code == 6)
                {
                    if (itemCursor < itemsList.length - 1) {
                        itemCursor += 1;
                    }
                }
                else if (code == 1)
                {
                    if (itemCursor > 0) {
                        itemCursor -= 1;
                    }
                }
                else if (code == 8) {
                    // Choosing an item moves on to picking the hero who receives it.
                    menuMode = 31;
                }
            }
            else if (menuMode == 31)
            {
                if (code == ActionMapper.keyCodes[6])
                {
                    menuMode = 3;
                    return;
                }
                if (code == 6)
                {
                    // Moves to the next hero with HP above 0, or keeps the current target if there
                    // is none.
                    byte savedHeroIdx = targetHero;
                    while (targetHero < heroes.length - 1)
                    {
                        targetHero += 1;
                        if (heroes[targetHero].attrs[3] > 0) {
                            break;
                        }
                    }
                    if (heroes[targetHero].attrs[3] <= 0) {
                        targetHero = savedHeroIdx;
                    }
                    return;
                }
                if (code == 1)
                {
                    byte savedHeroIdx = targetHero;
                    while (targetHero > 0)
                    {
                        targetHero -= 1;
                        if (heroes[targetHero].attrs[3] > 0) {
                            break;
                        }
                    }
                    if (heroes[targetHero].attrs[3] <= 0) {
                        targetHero = savedHeroIdx;
                    }
                    return;
                }
                // Using an item spends the hero's turn, and the effect is applied immediately.
                // Phase 2 only animates it.
                if (code == 8) {
                    menuIndex = 0;
                    actionTimer = 0;
                    menuMode = 0;
                    phase = 2;
                    itemMode = true;
                    heroAlive[activeHero] = 0;
                    applyItem(itemsList[itemCursor]);
                }
            }
        }
        else if (phase != 2)
        {
            // Phases 9 and 3 ignore keys. The escape and auto phases fall through without acting
            // on them.
            if (phase == 9) {
                return;
            }
            if (phase == 3) {
                return;
            }
            if (phase != 6)
            {
                if (phase != 4)
                {
                    if (phase != 5)
                    {
                        if (phase == 7) {
                            // On the game-over screen, confirm opens the main menu.
                            if (code == 8) {
                                GameScreen.instance.showMenu();
                            }
                        } else if (phase != 10) {
                            if (phase != 11) {
                                return;
                            }
                        }
                    }
                    else if (code == 8) {
                        // A survivable loss restores every hero to 15% of max HP (30 of 200, say),
                        // returns to the map with result 1 and clears the survivable flag.
                        if (GameScreen.instance.gameScene.survivableFight)
                        {
                            GameScreen.instance.gameScene.battleResult = resultKind;
                            GameScreen.instance.playMusic("/music/scene" + SaveData.themeId + ".mid");
                            GameScreen.instance.gameScene.subState = 1;
                            if (GameScreen.instance.gameScene.inScript) {
                                GameScreen.instance.gameScene.advanceScript(0);
                            }
                            for (int i = 0; i < heroes.length; i++) {
                                heroes[i].attrs[3] = (heroes[i].getMaxHp() * 15 / 100);
                            }
                            GameScreen.instance.gameScene.survivableFight = false;
                            returnFlag = true;

                        }
                        else
                        {
                            // Any other loss reports the result and moves to the game-over screen.
                            GameScreen.instance.gameScene.battleResult = resultKind;
                            returnFlag = true;
                            if (GameScreen.instance.gameScene.inScript) {
                                GameScreen.instance.gameScene.advanceScript(0);
                            }
                            phase = 7;
                        }
                    }
                }
                else if (code == 8)
                {
                    // Confirm shows the next result line. After the last one, the map takes over.
                    msgIdx += 1;
                    if (msgIdx > resultLines.length - 1)
                    {
                        returnToMap();
                    }
                }
            }
        }
    }

    /**
     * Hands control back to the map after the victory messages. It resets msgIdx for the next
     * fight, reports resultKind, restores the scene music, advances any running script and clears
     * the survivable flag.
     */
    private void returnToMap()
    {
        msgIdx = 0;
        GameScreen.instance.gameScene.battleResult = resultKind;
        GameScreen.instance.gameScene.subState = 1;
        GameScreen.instance.playMusic("/music/scene" + SaveData.themeId + ".mid");
        returnFlag = true;
        if (GameScreen.instance.gameScene.inScript) {
            GameScreen.instance.gameScene.advanceScript(0);
        }
        GameScreen.instance.gameScene.survivableFight = false;
    }
    
    /**
     * Spends MP and resolves a skill as soon as it is confirmed. Damage or healing is computed and
     * applied to HP here, and update later only animates it and removes the dead.
     */
    private void applySkill(Skill skill)
    {
        if (phase == 2)
        {
            heroes[activeHero].attrs[5] -= heroes[activeHero].skills[skillIdx].mpCost;
            heroes[activeHero].attackAnim.setAnimation(4, 0);
            skill.init();
            skill.useCount+=1;
            GameUtil.log("in the use skill");
            int critFlag = 0;
            // The caster's critical rate is compared with a roll bounded by 10000. A critical
            // doubles the result of calcDamage.
            if (GameUtil.randomInt(10000) < heroes[activeHero].getCritRate()) {
                critFlag = 1;
            }
            int i;
            switch (skill.skillType)
            {
                // Type 1 uses attrs[10] scaled by powerPercent against the monster's stats[4],
                // reduced by extraValue percent. 120 at 150% is 180 against 100 with 20% off, 80,
                // giving 90000/660 = 136.
                case 1:
                    if (skill.aim == 1)
                    {
                        if (skill.range == 1)
                        {
                            damages = new short[1];
                            effectX = (short)monsters[targetMonster].animator.offsetX;
                            effectY = (short)(monsters[targetMonster].animator.offsetY - 10);
                            if (critFlag == 1)
                            {
                                critical = true;
                                damages[0] = ((short)(2 * 
                                        calcDamage(heroes[activeHero].attrs[10] * heroes[activeHero].skills[skillIdx].powerPercent / 100,
                                        monsters[targetMonster].stats[4] * (100 - heroes[activeHero].skills[skillIdx].extraValue) / 100)));
                            }
                            else
                            {
                                damages[0] = ((short)calcDamage(
                                        heroes[activeHero].attrs[10] * heroes[activeHero].skills[skillIdx].powerPercent / 100,
                                        monsters[targetMonster].stats[4] * (100 - heroes[activeHero].skills[skillIdx].extraValue) / 100));
                            }
                            monsters[targetMonster].stats[0] -= damages[0];
                        }
                        else if (skill.range == 2)
                        {
                            // An area skill gets one damage slot per monster, with 0 for monsters
                            // already dead.
                            damages = new short[monsters.length];
                            if (critFlag == 1)
                            {
                                critical = true;
                                for (i = 0; i < damages.length; i++) {
                                    if (monsterAlive[i] == 1) {
                                        damages[i] = ((short)(2 * calcDamage(heroes[activeHero].attrs[10] * 
                                                heroes[activeHero].skills[skillIdx].powerPercent / 100,
                                                monsters[i].stats[4] * (100 - heroes[activeHero].skills[skillIdx].extraValue) / 100)));
                                    } else {
                                        damages[i] = 0;
                                    }
                                }
                            }
                            else
                            {
                                for (i = 0; i < damages.length; i++) {
                                    if (monsterAlive[i] == 1) {
                                        damages[i] = ((short)calcDamage(heroes[activeHero].attrs[10] * 
                                                heroes[activeHero].skills[skillIdx].powerPercent / 100,
                                                monsters[i].stats[4] * (100 - heroes[activeHero].skills[skillIdx].extraValue) / 100));
                                    } else {
                                        damages[i] = 0;
                                    }
                                }
                            }
                            // Dead monsters were given 0 damage, so subtracting every entry leaves
                            // them unchanged.
                            for (i = 0; i < damages.length; i++) {
                                monsters[i].stats[0] -= damages[i];
                            }
                        }
                    }
                    break;
                // Type 2 is physical: it uses a random attack between min and max (max on a
                // critical), scaled by powerPercent, against stats[3] reduced by extraValue
                // percent.
                case 2:
                    if (skill.aim == 1)
                    {
                        if (skill.range == 1)
                        {
                            damages = new short[1];
                            effectX = (short)monsters[targetMonster].animator.offsetX;
                            effectY = (short)(monsters[targetMonster].animator.offsetY - 10);
                            if (critFlag == 1)
                            {
                                critical = true;
                                damages[0] = ((short)(2 * 
                                        calcDamage(heroes[activeHero].getAttackMax() * heroes[activeHero].skills[skillIdx].powerPercent / 100,
                                        monsters[targetMonster].stats[3] * (100 - heroes[activeHero].skills[skillIdx].extraValue) / 100)));
                            }
                            else
                            {
                                damages[0] = ((short)calcDamage(GameUtil.randomInt(heroes[activeHero].getAttackMin(),
                                        heroes[activeHero].getAttackMax()) * heroes[activeHero].skills[skillIdx].powerPercent / 100,
                                        monsters[targetMonster].stats[3] * (100 - heroes[activeHero].skills[skillIdx].extraValue) / 100));
                            }
                            monsters[targetMonster].stats[0] -= damages[0];
                        }
                        else if (skill.range == 2)
                        {
                            damages = new short[monsters.length];
                            if (critFlag == 1)
                            {
                                critical = true;
                                for (i = 0; i < damages.length; i++) {
                                    if (monsterAlive[i] == 1) {
                                        damages[i] = ((short)(2 * calcDamage(heroes[activeHero].getAttackMax() * 
                                                heroes[activeHero].skills[skillIdx].powerPercent / 100,
                                                monsters[i].stats[3] * (100 - heroes[activeHero].skills[skillIdx].extraValue) / 100)));
                                    } else {
                                        damages[i] = 0;
                                    }
                                }
                            }
                            else
                            {
                                for (i = 0; i < damages.length; i++) {
                                    if (monsterAlive[i] == 1) {
                                        damages[i] = ((short)calcDamage(GameUtil.randomInt(heroes[activeHero].getAttackMin(),
                                                heroes[activeHero].getAttackMax()) * heroes[activeHero].skills[skillIdx].powerPercent / 100,
                                                monsters[i].stats[3] * (100 - heroes[activeHero].skills[skillIdx].extraValue) / 100));
                                    } else {
                                        damages[i] = 0;
                                    }
                                }
                            }
                            for (i = 0; i < damages.length; i++) {
                                monsters[i].stats[0] -= damages[i];
                            }
                        }
                    }
                    break;
                // Type 3 heals by powerPercent of magic power plus extraValue, clamped to max HP.
                // At 120% of 50 magic power plus 10 it restores 70.
                case 3:
                    if (skill.aim == 2)
                    {
                        if (skill.range == 1)
                        {
                            damages = new short[1];
                            effectX = (short)heroes[targetHero].attackAnim.offsetX;
                            effectY = (short)heroes[targetHero].attackAnim.offsetY;
                            damages[0] = ((short)(heroes[activeHero].skills[skillIdx].powerPercent * heroes[activeHero].getMagicPower() / 100 +
                                    heroes[activeHero].skills[skillIdx].extraValue));
                            heroes[targetHero].attrs[3] += damages[0];
                            if (heroes[targetHero].attrs[3] > heroes[targetHero].getMaxHp()) {
                                heroes[targetHero].attrs[3] = heroes[targetHero].getMaxHp();
                            }
                        }
                        else if (skill.range == 2)
                        {
                            // An area heal covers every hero with positive max HP, including
                            // heroes at 0 HP.
                            damages = new short[heroes.length];
                            for (i = 0; i < damages.length; i++) {
                                if (heroes[i].getMaxHp() > 0) {
                                    damages[i] = ((short)(heroes[activeHero].skills[skillIdx].powerPercent * heroes[activeHero].getMagicPower() / 100 + heroes[activeHero].skills[skillIdx].extraValue));
                                } else {
                                    damages[i] = 0;
                                }
                            }
                            for (i = 0; i < damages.length; i++) {
                                heroes[i].attrs[3] += damages[i];
                                if (heroes[i].attrs[3] > heroes[i].getMaxHp()) {
                                    heroes[i].attrs[3] = heroes[i].getMaxHp();
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        GameUtil.log("AtkToX = " + effectX);
        GameUtil.log("AtkToY = " + effectY);
    }
    
    /**
     * Sets up a basic attack: the run from the hero's slot to beside the monster, the spent turn
     * and the damage roll, so update only has to animate it. With the hero at x 180, the monster
     * at 60 and a 40-pixel hero, the run ends at 80 and the step is 100/3 = 33.
     */
    private void startHeroAttack(int heroIdx, int monsterIdx)
    {
        startX = (short)heroes[heroIdx].attackAnim.offsetX;
        startY = (short)heroes[heroIdx].attackAnim.offsetY;
        // The run stops half a hero width to the right of the monster, so the sprites meet instead
        // of overlapping.
        effectX = (short)(monsters[monsterIdx].animator.offsetX + heroes[heroIdx].attackAnim.getDrawRect().width / 2);
        effectY = (short)monsters[monsterIdx].animator.offsetY;
        stepX = (short)((startX - effectX) / actionFrames);
        stepY = (short)((startY - effectY) / actionFrames);
        actionTimer = 0;
        heroes[heroIdx].attackAnim.setAnimation(1, 0);
        heroAlive[heroIdx] = 0;
        int critFlag = 0;
        int dodgeFlag = 0;
        // The critical roll comes first and overrides a dodge. A critical doubles the damage from
        // max attack, a dodge makes it 0, and otherwise attack is random between min and max.
        if (GameUtil.randomInt(10000) < heroes[heroIdx].getCritRate()) {
            critFlag = 1;
        }
        if (GameUtil.randomInt(10000) < monsters[monsterIdx].stats[9]) {
            dodgeFlag = 1;
        }
        damages = new short[1];
        if (critFlag == 1)
        {
            critical = true;
            damages[0] = ((short)(2 * calcDamage(heroes[heroIdx].getAttackMax(), monsters[monsterIdx].stats[3])));
        }
        else if (dodgeFlag == 1)
        {
            damages[0] = 0;
            dodged = true;
        }
        else
        {
            damages[0] = ((short)calcDamage(GameUtil.randomInt(heroes[heroIdx].getAttackMin(), heroes[heroIdx].getAttackMax()), monsters[monsterIdx].stats[3]));
        }
    }

    /**
     * Applies an item to targetHero at once. Index 11 heals that percent of max HP and 12 a flat
     * amount; 13 and 14 do the same for MP; 16 makes the target ready to act. The HP gain is
     * shown, or the MP gain if no HP was restored.
     */
    private void applyItem(UnitData item)
    {
        int heal = 0;
        int magic = 0;
        for (int i = 0; i < item.attributes.length; i++) {
            if (item.attributes[i] > 0) {
                if (i == 11)
                {
                    // A percentage heal is based on the target's max HP: 30 on a 200-HP hero adds
                    // 60.
                    heal += item.attributes[i] * heroes[targetHero].getMaxHp() / 100;
                    heroes[targetHero].attrs[3] += item.attributes[i] * heroes[targetHero].getMaxHp() / 100;
                }
                else if (i == 12)
                {
                    heal += item.attributes[i];
                    heroes[targetHero].attrs[3] += item.attributes[i];
                }
                else if (i == 13)
                {
                    magic += item.attributes[i] * heroes[targetHero].getMaxMp() / 100;
                    heroes[targetHero].attrs[5] += item.attributes[i] * heroes[targetHero].getMaxMp() / 100;
                }
                else if (i == 14)
                {
                    magic += item.attributes[i];
                    heroes[targetHero].attrs[5] += item.attributes[i];
                }
                else if (i == 15) {
                    continue;
                }
                else if (i == 16) {
                    heroAlive[targetHero] = 1;
                }
            }
        }
        damages = new short[1];
        if (heal != 0) {
            damages[0] = ((short)heal);
        } else if (magic != 0) {
            damages[0] = ((short)magic);
        }
        // HP and MP are clamped once, after every attribute has been added.
        if (heroes[targetHero].attrs[3] > heroes[targetHero].getMaxHp()) {
            heroes[targetHero].attrs[3] = heroes[targetHero].getMaxHp();
        }
        if (heroes[targetHero].attrs[5] > heroes[targetHero].getMaxMp()) {
            heroes[targetHero].attrs[5] = heroes[targetHero].getMaxMp();
        }
        // The user plays its use animation while phase 2 counts down the item timeline.
        heroes[activeHero].attackAnim.setAnimation(4, 0);
        // The stack shrinks by one, and an empty stack is removed from the saved inventory.
        item.count -= 1;
        if (item.count <= 0) {
            SaveData.removeItem(item);
        }
    }

    /**
     * Starts a new round after every monster has acted. Ready flags are rebuilt from current HP,
     * poses are refreshed, and input returns to the first living hero in phase 0.
     */
    private void syncStates()
    {
        for (int i = 0; i < heroes.length; i++) {
            if (heroes[i].attrs[3] > 0) {
                heroAlive[i] = 1;
            } else {
                heroAlive[i] = 0;
            }
            updateActorAnim(heroes[i]);
        }
        for (int i = 0; i < monsters.length; i++) {
            if (monsters[i].stats[0] > 0) {
                monsterAlive[i] = 1;
            } else {
                monsterAlive[i] = 0;
            }
        }
        activeHero = 0;
        // Finds the first hero with HP. This is only reached after the loss check has found a
        // living hero.
        while (heroAlive[activeHero] == 0) {
            activeHero += 1;
            if (activeHero > heroAlive.length - 1) {
                break;
            }
        }
        actionTimer = 0;
        phase = 0;
        menuMode = 0;
    }

    /**
     * Returns true when no entry is 1, which includes an empty array.
     */
    private static boolean allDead(byte[] alive)
    {
        boolean none = true;
        for (int i = 0; i < alive.length; i++) {
            if (alive[i] == 1)
            {
                none = false;
                break;
            }
        }
        return none;
    }

    /**
     * Entered only while some hero is ready and some monster lives, so both retry loops eventually
     * land on a valid index.
     */
    private void pickHeroAndMonster()
    {
        activeHero = (byte)GameUtil.randomInt(heroes.length);
        while (heroAlive[activeHero] == 0) {
            activeHero = (byte)GameUtil.randomInt(heroes.length);
        }
        targetMonster = (byte)GameUtil.randomInt(monsters.length);
        while (monsterAlive[targetMonster] == 0) {
            targetMonster = (byte)GameUtil.randomInt(monsters.length);
        }
        startHeroAttack(activeHero, targetMonster);
    }

    /**
     * Mirror of startHeroAttack for the monster round. A random ready monster attacks a random
     * hero marked in heroAlive, and the attacker's flag is cleared so it acts once per round.
     */
    private void startMonsterAttack()
    {
        attackerMonster = (byte)GameUtil.randomInt(monsters.length);
        while (monsterAlive[attackerMonster] == 0) {
            attackerMonster = (byte)GameUtil.randomInt(monsters.length);
        }
        targetHero = (byte) GameUtil.randomInt(heroes.length);
        while (heroAlive[targetHero] == 0) {
            targetHero = (byte)GameUtil.randomInt(heroes.length);
        }
        GameUtil.log("enemyIndex = " + attackerMonster);
        startX = (short)monsters[attackerMonster].animator.offsetX;
        startY = (short)monsters[attackerMonster].animator.offsetY;
        // The run stops half a monster width to the left of the hero.
        effectX = (short)(heroes[targetHero].attackAnim.offsetX - monsters[attackerMonster].animator.getDrawRect().width / 2);
        effectY = (short)heroes[targetHero].attackAnim.offsetY;

        stepX = (short)((startX - effectX) / actionFrames);
        stepY = (short)((startY - effectY) / actionFrames);
        actionTimer = 0;
        monsters[attackerMonster].animator.setAnimation(1, 0);
        monsterAlive[attackerMonster] = 0;
        int critFlag = 0;
        int dodgeFlag = 0;
        // Monster critical uses stats[8] against a roll bounded by 10000, and the dodge uses the
        // hero's dodge rate. Normal damage is random between half and all of stats[2].
        if (GameUtil.randomInt(10000) < monsters[attackerMonster].stats[8]) {
            critFlag = 1;
        }
        if (GameUtil.randomInt(10000) < heroes[targetHero].getDodgeRate()) {
            dodgeFlag = 1;
        }
        damages = new short[1];
        if (critFlag == 1)
        {
            critical = true;
            damages[0] = ((short)(2 * calcDamage(monsters[attackerMonster].stats[2], heroes[targetHero].getDefense())));
        }
        else if (dodgeFlag == 1)
        {
            damages[0] = 0;
            dodged = true;
        }
        else
        {
            damages[0] = ((short)calcDamage(GameUtil.randomInt(monsters[attackerMonster].stats[2] / 2, monsters[attackerMonster].stats[2]),
                    heroes[targetHero].getDefense()));
        }
    }

    /**
     * Defense scales damage down instead of subtracting from it: 100 attack against 50 defense
     * gives 50000/600 = 83, and 250 defense halves any attack.
     */
    private static int calcDamage(int atk, int def)
    {
        return 500 * atk / (500 + 2 * def);
    }

    /**
     * Fixed layout for a 240x320 screen plus the UI images. For example listX = (240-100)>>1 = 70
     * and listY = ((320-30-70-100)>>1)+30 = 90 center the list panel in the field.
     */
    private void initLayout()
    {
        topBarH = 30;
        bottomBarH = 70;
        barWidth = 55;
        barHeight = 9;
        barX = 92;
        barY = 12;
        headX = 26;
        headGap = 4;
        barOffset = 29;

        panelWidth = 100;
        panelHeight = 100;
        dialogW = 180;
        dialogH = 60;
        wrapWidth = 180;
        listX = (short)(240 - panelWidth >> 1);
        listY = (short)((320 - topBarH - bottomBarH - panelHeight >> 1) + topBarH);
        visibleRows = 3;
        lineHeight = (short)(Collision.defaultFont.getHeight() + 3);

        GameUtil.loadImage("/sys/slash.png");
        arrowImg = GameUtil.loadImage("/sys/arrow.png");
        dmgNumImg = GameUtil.loadImage("/sys/numdamage.png");
        healNumImg = GameUtil.loadImage("/sys/numhealth.png");
        bgImage = GameUtil.loadImage("/battle/battleback" + SaveData.themeId + ".png");
        critImg = GameUtil.loadImage("/sys/duckcri.png");
        actionTimer = 0;
        // Three frames for every attack run. The hit windows in update are measured from this
        // value.
        actionFrames = 3;
        dialogFrame = GameUtil.loadImage("/frame/dialogframe.png");
        barImg = GameUtil.loadImage("/frame/bar.png");
        numImg = GameUtil.loadImage("/frame/num1.png");
        slotFrame = GameUtil.loadImage("/frame/comFrame.png");
        slotStr = GameUtil.loadImage("/frame/comStr.png");
        bloodImg = GameUtil.loadImage("/frame/blood.png");
        slotCount = 5;
        slotWidth = (short)slotFrame.getWidth();
        slotHeight = (short)slotFrame.getHeight();
        slotSpacing = 39;
        slotBob = ((short)(slotHeight / 2));
        // Centers the row of 5 slots, which spans 4 gaps of 39 plus one slot width. A 50-pixel
        // slot gives (240-156-50)/2 = 17.
        slotStartX = (short)((240 - (slotCount - 1) * slotSpacing - slotWidth) / 2);
        slotStartY = ((short)230);
        cellHalfWidth = (short)(slotStr.getWidth() / 2);
        // slotStr holds one row per command, so its height divided by slotCount is one cell.
        cellHeight = (short)(slotStr.getHeight() / slotCount);
        starImgs = new Image[3];
        for (int i = 0; i < 3; i++) {
            starImgs[i] = GameUtil.loadImage("/frame/star" + i + ".png");
        }
    }

    /**
     * Takes the active party, loads the attack animations, measures the portrait sheets, places 1
     * to 3 heroes from the KeyCodes slot tables and marks every hero with HP as ready.
     */
    private void loadHeroes()
    {
        heroes = SaveData.getActiveHeroes();
        for (int i = 0; i < heroes.length; i++)
        {
            heroes[i].loadAttack();
            updateActorAnim(heroes[i]);
        }
        headSheet = GameUtil.loadImage("/actor/battlehead.png");
        skillNameSheet = GameUtil.loadImage("/frame/skillname.png");
        roleNameFrame = GameUtil.loadImage("/frame/rolenameframe.png");
        headCellW = (short)(headSheet.getWidth() / 4);
        headH = (short)headSheet.getHeight();
        skillNameW = (short)skillNameSheet.getWidth();
        skillNameCellH = (short)(skillNameSheet.getHeight() / 4);
        roleNameW = (short)roleNameFrame.getWidth();
        roleNameH = (short)roleNameFrame.getHeight();
        if (heroes.length == 1)
        {
            heroes[0].attackAnim.setOffset(KeyCodes.heroSlots1[0], KeyCodes.heroSlots1[1]);
        }
        else if (heroes.length == 2)
        {
            for (int i = 0; i < heroes.length; i++) {
                // Slot tables store x,y pairs, so hero i reads entries 2i and 2i+1.
                heroes[i].attackAnim.setOffset(KeyCodes.heroSlots2[0 + i * 2], KeyCodes.heroSlots2[1 + i * 2]);
            }
        }
        else if (heroes.length == 3)
        {
            for (int i = 0; i < heroes.length; i++) {
                heroes[i].attackAnim.setOffset(KeyCodes.heroSlots3[0 + i * 2], KeyCodes.heroSlots3[1 + i * 2]);
            }
        }
        heroAlive = new byte[heroes.length];
        for (int i = 0; i < heroes.length; i++) {
            // Heroes that start at 0 HP are flagged as unable to act from the first round.
            if (heroes[i].attrs[3] == 0) {
                heroAlive[i] = 0;
            } else {
                heroAlive[i] = 1;
            }
        }
    }

    /**
     * Builds the monster group, either from presetMonsters or at random from SaveData.monsterIds.
     * It loads each monster, places groups of 1 to 4 from the KeyCodes slot tables and marks them
     * all ready.
     */
    private void loadMonsters()
    {
        byte monsterId = 0;
        int roll = 0;
        Random r = null;
        if (presetMonsters == null)
        {
            r = new Random();
            r.setSeed(System.currentTimeMillis());
            roll = Math.abs(r.nextInt());
            // Scales the roll to 0..100. Above 66 gives maxMonsters, 34..66 one fewer, 1..33 two
            // fewer, and 0 exactly one, falling back to maxMonsters when it is too small to
            // subtract from. With maxMonsters 3, a 50 gives 2.
            int percent = roll / 21474836;
            if (percent > 66)
            {
                monsterCount = SaveData.maxMonsters;
            }
            else if (percent > 33)
            {
                if (SaveData.maxMonsters > 1) {
                    monsterCount = ((byte)(SaveData.maxMonsters - 1));
                } else {
                    monsterCount = SaveData.maxMonsters;
                }
            }
            else if (percent > 0)
            {
                if (SaveData.maxMonsters > 2) {
                    monsterCount = ((byte)(SaveData.maxMonsters - 2));
                } else {
                    monsterCount = SaveData.maxMonsters;
                }
            }
            else {
                monsterCount = 1;
            }
        }
        else
        {
            monsterCount = ((byte)presetMonsters.length);
        }
        monsters = new Monster[monsterCount];
        for (int count = 0; count < monsterCount; count++)
        {
            if (presetMonsters == null)
            {
                // Each id covers an equal share of the int range. With 4 ids the share is
                // 536870911, so a roll of 1500000000 picks index 2.
                int range = Integer.MAX_VALUE / SaveData.monsterIds.length;
                roll = Math.abs(r.nextInt());
                monsterId = SaveData.monsterIds[roll / range];
            }
            else
            {
                monsterId = presetMonsters[count];
            }
            monsters[count] = new Monster(monsterId);
            monsters[count].load();
        }
        if (monsterCount == 1)
        {
            monsters[0].animator.setOffset(KeyCodes.monsterSlots1[0], KeyCodes.monsterSlots1[1]);
            // posX and posY keep the slot position, which paint uses to place basic-attack numbers
            // over the monster.
            monsters[0].posX = KeyCodes.monsterSlots1[0];
            monsters[0].posY = KeyCodes.monsterSlots1[1];
        }
        else if (monsterCount == 2)
        {
            for (int j = 0; j < monsterCount; j++)
            {
                monsters[j].animator.setOffset(KeyCodes.monsterSlots2[0 + j * 2], KeyCodes.monsterSlots2[1 + j * 2]);
                monsters[j].posX = KeyCodes.monsterSlots2[0 + j * 2];
                monsters[j].posY = KeyCodes.monsterSlots2[1 + j * 2];
            }
        }
        else if (monsterCount == 3)
        {
            for (int j = 0; j < monsterCount; j++)
            {
                monsters[j].animator.setOffset(KeyCodes.monsterSlots3[0 + j * 2], KeyCodes.monsterSlots3[1 + j * 2]);
                monsters[j].posX = KeyCodes.monsterSlots3[0 + j * 2];
                monsters[j].posY = KeyCodes.monsterSlots3[1 + j * 2];
            }
        }
        else if (monsterCount == 4)
        {
            for (int j = 0; j < monsterCount; j++)
            {
                monsters[j].animator.setOffset(KeyCodes.monsterSlots4[0 + j * 2], KeyCodes.monsterSlots4[1 + j * 2]);
                monsters[j].posX = KeyCodes.monsterSlots4[0 + j * 2];
                monsters[j].posY = KeyCodes.monsterSlots4[1 + j * 2];
            }
        }
        // Every monster starts the fight ready to act.
        monsterAlive = new byte[monsterCount];
        for (int j = 0; j < monsterCount; j++) {
            monsterAlive[j] = 1;
        }
    }

    /**
     * Chooses a hero's resting pose from HP: 8 at 0 HP, 5 below 30% of max, otherwise 0. At 29 of
     * 100, 2900/100 = 29 is below 30, so the pose is 5.
     */
    private void updateActorAnim(PlayerActor hero)
    {
        if (hero.attrs[3] == 0)
        {
            hero.attackAnim.setAnimation(8, 0);
            return;
        }
        if (hero.attrs[3] * 100 / hero.getMaxHp() < 30)
        {
            hero.attackAnim.setAnimation(5, 0);
            return;
        }
        hero.attackAnim.setAnimation(0, 0);
    }

    /**
     * Runs on victory. It updates kill errands, grants money and shared exp, levels up heroes and
     * skills, teaches new skills, rolls drops, collects every message into resultLines and
     * switches to phase 4.
     */
    private void endBattle()
    {
        int i,j,k;
        for (i = 0; i < monsters.length; i++) {
            // Each matching errand is updated once for every monster with that id in the group.
            for (j = 0; (SaveData.errands != null) && (j < SaveData.errands.length); j++) {
                if ((SaveData.errands[j].type == 1) &&
                        (SaveData.errands[j].target == monsters[i].monsterId))
                {
                    GameUtil.log("updataErrand for fight");
                    SaveData.errands[j].update();
                }
            }
        }
        Vector resultVector = new Vector();
        int money = 0;
        int exp = 0;
        for (i = 0; i < monsters.length; i++)
        {
            money += monsters[i].stats[5];
            exp += monsters[i].stats[6];
        }
        resultVector.addElement("战斗胜利");
        resultVector.addElement("获得金钱" + money);
        SaveData.money += money;
        if (SaveData.doubleExp) {
            exp *= 2;
        }
        // The exp pool grows by 20% per party member before it is split. 100 exp with 3 heroes
        // gives 100*160/300 = 53 each.
        int expShare = exp * (heroes.length * 20 + 100) / (100 * heroes.length);
        short maxLevel = 0;
        for (i = 0; i < monsters.length; i++) {
            if (monsters[i].level > maxLevel) {
                maxLevel = monsters[i].level;
            }
        }
        for (i = 0; i < heroes.length; i++)
        {
            // Each level above the strongest monster removes a twentieth: 2 levels above gives
            // 53*18/20 = 47, and 20 or more gives nothing. Heroes below that level get more than
            // the share.
            k = 20 - (heroes[i].attrs[0] - maxLevel);
            if (k < 0) {
                k = 0;
            }
            int expGain = expShare * k / 20;
            heroes[i].attrs[1] += expGain;
            resultVector.addElement(heroes[i].name + "获得" + expGain + "经验");
            // At most one level-up per fight, since this check is not repeated.
            if (heroes[i].attrs[1] > heroes[i].getTotalExp() + heroes[i].attrs[2])
            {
                heroes[i].levelUp();
                resultVector.addElement(heroes[i].name + "升到" + heroes[i].attrs[0] + "级");
            }
            for (j = 0; heroes[i].skills != null && j < heroes[i].skills.length; j++) {
                // A skill upgrades after more than level*level*6+6 uses, up to level 4. At level 1
                // that means more than 12 uses.
                if ((heroes[i].skills[j].useCount > heroes[i].skills[j].level * heroes[i].skills[j].level * 6 + 6) && (heroes[i].skills[j].level < 4))
                {
                    heroes[i].skills[j].upgrade();
                    resultVector.addElement(heroes[i].name + "的" + heroes[i].skills[j].name + "升到" + heroes[i].skills[j].level + "级");
                }
            }
            // skillList stores pairs of skill id and required level. Any skill the hero now
            // qualifies for and lacks is learned at level 1.
            for (j = 0; j < heroes[i].skillList.length / 2; j++) {
                if ((heroes[i].attrs[0] >= heroes[i].skillList[(j * 2 + 1)]) &&
                        (!heroes[i].hasSkill(heroes[i].skillList[(j * 2 + 0)])))
                {
                    Skill skill = new Skill(heroes[i].skillList[(j * 2 + 0)], 1);
                    heroes[i].addSkill(skill);
                    resultVector.addElement(heroes[i].name + "习得" + skill.name);
                }
            }
        }
        for (i = 0; i < monsters.length; i++) {
            for (j = 0; j < monsters[i].dropIds.length; j++) {
                // Each drop entry is rolled separately against its rate out of 100.
                if (GameUtil.randomInt(100) < monsters[i].dropRates[j])
                {
                    UnitData item = GameScreen.instance.gameScene.loadItem(monsters[i].dropIds[j], 350);
                    boolean isOk = false;
                    // Kind 14 items are kept only when a type 0 errand targets that id, and only
                    // the first such errand is updated. Other kinds are always kept.
                    if (item.kind == 14)
                    {
                        for (k = 0; (SaveData.errands != null) && (k < SaveData.errands.length); k++) {
                            if ((SaveData.errands[k].type == 0) && (SaveData.errands[k].target == item.id))
                            {
                                SaveData.errands[k].update();
                                isOk = true;
                                break;
                            }
                        }
                    }
                    else {
                        isOk = true;
                    }
                    if (isOk)
                    {
                        SaveData.addItem(item);
                        resultVector.addElement("获得" + item.name);
                    }
                }
            }
        }
        resultLines = new String[resultVector.size()];
        resultVector.copyInto(resultLines);
        resultKind = 2;
        phase = 4;
        // Fallen heroes come back with a tenth of max HP once the fight is won.
        for (i = 0; i < heroes.length; i++) {
            if (heroes[i].attrs[3] == 0) {
                heroes[i].attrs[3] = (heroes[i].getMaxHp() / 10);
            }
        }
    }

    /**
     * Reports result 1 and shows the loss screen. onKey decides in phase 5 whether the party
     * survives.
     */
    private void onBattleLose()
    {
        GameUtil.log("battleLose");
        resultKind = 1;
        phase = 5;
    }

    /**
     * 释放战斗中涉及的资源。
     * 该方法负责清理并释放怪物、英雄等战斗中所占用的资源。
     */
    public final void dispose()
    {
        // Releases each hero's attack animation, so heroes must already have been loaded.
        monsters = null;
        for (int i = 0; i < heroes.length; i++) {
            heroes[i].releaseAttack();
        }
        heroes = null;
    }

    /**
     * Static bridge the loader thread uses to reach the private loadAssets.
     */
    public static void runLoad(BattleScene scene) {
        scene.loadAssets();
    }
    
    
}
