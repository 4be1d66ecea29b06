/*
 * Models one actor character on the map. It loads its walking sprite and stats from
 * /actor/actor<id>.bin, steps in one of four directions per update with collision and
 * sidestepping, and holds battle attributes derived from base values, growth rates and equipment.
 * Direction 0 moves up, 1 down, 2 left and 3 right, matching the sign of each offset change.
 * load() must run before any movement, drawing or bounds call, because those use actorAnim, and
 * setLevel needs the stats that load() reads. stepToTarget, moveAlongPath and updateMove share the
 * moving, walkingToTarget and direction fields, and for the party leader updateMove also drives
 * random battles.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class PlayerActor extends Entity {

	/**
	 * Starts facing down (1), with no encounter countdown running (-1) and the animation advancing
	 * on every third frame tick.
	 */
	public PlayerActor(int roleId, byte kind) {
		direction = 1;
		encounterCountdown = -1;
		moveInterval = 3;
		id = (short) roleId;
		attrs = new int[27];
		super.kind = kind;
		frontRect = new Rect();
	}

	/**
	 * Loads the walking sprite, starts animation 0 at frame 0, sets a 5-pixel step and then reads
	 * the stats from the same file.
	 */
	public final void load() {
		actorModel = new SpriteData(1,
				"/actor/actor" + id + ".bin",
				"/actor/", (byte) 1);
		actorAnim = new AnimationPlayer(actorModel);
		actorAnim.setAnimation(0, 0);
		moveStep = 5;
		minX = 0;
		minY = 0;
		loadStats();
	}

	private void loadStats() {
		ByteReader byteReader = new ByteReader("/actor/actor" + id + ".bin");
		// The first short gives the length of a block to skip; two more bytes are then skipped
		// before the name string.
		byteReader.skip(byteReader.readShort());
		byteReader.skip(2);
		name = byteReader.readString();
		// Portraits cycle 1 to 4 with the id: id 5 gives (4 % 4) + 1 = 1.
		portraitIndex = (byte) ((id - 1) % 4 + 1);
		hasStats = byteReader.readByte() == 1;
		// Only actors whose flag byte is 1 carry stats. For the others, baseAttrs and growthRates
		// stay null and setLevel cannot be used.
		if (hasStats) {
			baseAttrs = new int[11];
			for (int i = 0; i < 11; i++)
				baseAttrs[i] = byteReader.readShort();

			// Growth values are stored as shorts but narrowed to bytes.
			growthRates = new byte[14];
			for (int j = 0; j < 14; j++)
				growthRates[j] = (byte) byteReader.readShort();

			startLevel = byteReader.readShort();
			equipment = new UnitData[4];
			slotKinds = new byte[4];
			for (int k = 0; k < 4; k++)
				slotKinds[k] = (byte) byteReader.readShort();

			// pairs of values, terminated by a non-positive entry
			short entry;
			// Each positive entry is followed by a second short, and both are appended, so
			// skillList holds flat pairs.
			while ((entry = byteReader.readShort()) > 0) {
				skillList = Collision.appendShort(skillList, entry);
				skillList = Collision.appendShort(skillList, byteReader.readShort());
			}
		}
	}

	public final void loadAttack() {
		attackModel = new SpriteData(1,
				"/actor/actorattack" + id + ".bin",
				"/actor/", (byte) 0);
		attackAnim =  new AnimationPlayer(attackModel);
		attackAnim.setAnimation(0, 0);
		battleOffsetY = 0;
		battleOffsetX = 0;
	}

	public final void initPath(int[] path) {
		pathFinder = new PathFinder(path, this);
	}

	/**
	 * Drops the battle sprite after clearing the sprite cache.
	 */
	public final void releaseAttack() {
		SpriteData.clearCache();
		attackModel = null;
		attackAnim = null;
	}

	/**
	 * Party members keep their walking sprite; any other actor clears the cache and drops it.
	 */
	public final void release() {
		if (!inParty) {
			if (actorModel != null)
				SpriteData.clearCache();
			actorModel = null;
			actorAnim = null;
		}
	}

	/**
	 * Does nothing unless moving. Builds a probe strip moveStep deep on the facing side of the
	 * drawn rectangle; at a map edge no probe is built and only the animation advances.
	 */
	public final void updateMove() {
		if (!moving)
			return;
		Rect bounds = actorAnim.getDrawRect();
		moveHitbox = null;
		switch (direction) {
		case 1: // '\001'
			if (actorAnim.offsetY < GameScreen.instance.gameScene.mapHeight - bounds.height / 2)
				moveHitbox = new Rect(bounds.x, bounds.y + bounds.height, bounds.width, moveStep);
			break;

		case 2: // '\002'
			if (actorAnim.offsetX > 0)
				moveHitbox = new Rect(bounds.x - moveStep, bounds.y, moveStep, bounds.height);
			break;

		case 3: // '\003'
			if (actorAnim.offsetX < GameScreen.instance.gameScene.mapWidth - bounds.width / 2)
				moveHitbox = new Rect(bounds.x + bounds.width, bounds.y, moveStep, bounds.height);
			break;

		case 0: // '\0'
			if (actorAnim.offsetY > 0)
				moveHitbox = new Rect(bounds.x, bounds.y - moveStep, bounds.width, moveStep);
			break;
		}
		if (moveHitbox == null) {
			if (GameScreen.instance.frameCounter % moveInterval == 0)
				actorAnim.nextFrame();
			return;
		}
		boolean canMove = false;
		// When blocked, findFreeStep may turn the actor perpendicular, and the sidestep then uses
		// the new direction. Example: facing left (2) with space 6 pixels lower, it turns down (1)
		// and returns (0, 1), so the move is dx 0 and dy 5 * 1, provided the new position stays
		// inside the map limits.
		blocked = collidesWith(moveHitbox);
		if (blocked) {
			ShortPair point;
			if ((point = findFreeStep()) != null) {
				if (actorAnim.offsetY + (direction == 1 || direction == 0 ? moveStep
						* point.second
						: 0) > minY + bounds.height
						&& actorAnim.offsetY
								+ (direction == 1 || direction == 0 ? moveStep
										* point.second : 0) < GameScreen.instance.gameScene.mapHeight
						&& actorAnim.offsetX
								+ (direction == 2 || direction == 3 ? moveStep
										* point.first : 0) > minX + bounds.width
						/ 2
						&& actorAnim.offsetX
								+ (direction == 2 || direction == 3 ? moveStep
										* point.first : 0) < GameScreen.instance.gameScene.mapWidth
						- bounds.width / 2) {
					moveBy(direction == 2 || direction == 3 ? moveStep
							* point.first : 0, direction == 1 || direction == 0 ? moveStep
							* point.second : 0);
					if (GameScreen.instance.frameCounter % moveInterval == 0)
						actorAnim.nextFrame();
					return;
				}
			} else if (walkingToTarget) {
				walkingToTarget = false;
				moveTaskPending = false;
				SaveData.setRole(id, SaveData.sceneId, moveTargetX,
						moveTargetY, patrols ? 1 : 0, moveTargetDir);
				// turn with 4 to 7 plays that animation and stores the direction minus 4.
				if (moveTargetDir >= 0 && moveTargetDir <= 3)
					turn(moveTargetDir + 4);

				if (joiningParty)
					inParty = true;
				if (GameScreen.instance.gameScene.inScript)
					GameScreen.instance.gameScene.advanceScript(0);
				actorAnim.resetFrame();
				return;
			}
			// Reached when blocked with no usable sidestep: the actor stays in place but keeps
			// animating.
			if (GameScreen.instance.frameCounter % moveInterval == 0)
				actorAnim.nextFrame();
		}else{
			canMove = true;
		}
if(canMove){
	switch (direction) {
	case 1: // '\001'
		moveBy(0, moveStep);
		break;

	case 2: // '\002'
		moveBy(-moveStep, 0);
		break;

	case 3: // '\003'
		moveBy(moveStep, 0);
		break;

	case 0: // '\0'
		moveBy(0, -moveStep);
		break;
	}
	if (GameScreen.instance.frameCounter % moveInterval == 0)
		actorAnim.nextFrame();
}

		// Only the party leader rolls encounters, and only after a move or a blocked step; the
		// early returns above skip this block.
		if (this == SaveData.heroes[SaveData.leaderIndex]) {
			if (SaveData.encountersOn && SaveData.maxMonsters > 0
					&& !GameScreen.instance.gameScene.inScript) {
				// count down a random delay, then try to start a battle
				if (encounterCountdown == -1) {
					Random random;
					(random = new Random()).setSeed(System.currentTimeMillis());
					// The delay is 70 plus up to about 50, so roughly 70 to 120 further moving
					// calls pass before a battle is tried.
					encounterCountdown = 70 + Math.abs(random.nextInt()) / 42949672;
					return;
				}
				if (encounterCountdown > 0) {
					encounterCountdown--;
					return;
				}
				// Once the countdown hits zero it resets to -1 whether or not a battle starts. A
				// battle starts only in game state 2, with no script running and no pending walk.
				encounterCountdown = -1;
				if (GameScreen.instance.gameScene.gameState == 2
						&& !GameScreen.instance.gameScene.inScript && !moveTaskPending
						&& !walkingToTarget)
					GameScreen.instance.gameScene.startBattle();
				return;
			}
		}
	}

	// looks for a free sidestep around an obstacle and turns that way
	private ShortPair findFreeStep() {
		// Tries the probe shifted 6 pixels across the movement axis, down before up for horizontal
		// moves and right before left for vertical ones, and turns toward the first free side.
		// Returns null when both sides are blocked.
		if (direction == 2 || direction == 3) {
			if (!collidesAt(moveHitbox.x, moveHitbox.y + 6,
					moveHitbox.width, moveHitbox.height)) {
				setDirection((byte) 1);
				return new ShortPair(0, 1);
			}
			if (!collidesAt(moveHitbox.x, moveHitbox.y - 6,
					moveHitbox.width, moveHitbox.height)) {
				setDirection((byte) 0);
				return new ShortPair(0, -1);
			}
		} else if (direction == 0 || direction == 1) {
			if (!collidesAt(moveHitbox.x + 6, moveHitbox.y,
					moveHitbox.width, moveHitbox.height)) {
				setDirection((byte) 3);
				return new ShortPair(1, 0);
			}
			if (!collidesAt(moveHitbox.x - 6, moveHitbox.y,
					moveHitbox.width, moveHitbox.height)) {
				setDirection((byte) 2);
				return new ShortPair(-1, 0);
			}
		}
		return null;
	}

	/**
	 * Keeps the entity position equal to the animation offset, truncated to short.
	 */
	private void moveBy(int dx, int dy) {
		actorAnim.offsetX += dx;
		actorAnim.offsetY += dy;
		super.x = (short) actorAnim.offsetX;
		super.y = (short) actorAnim.offsetY;
	}

	private static boolean collidesWith(Rect rect) {
		// Blocks on walls, on kind 1 objects that are not party heroes, on any kind 2 object, and
		// on kind 4 doors only while they are closed.
		if (GameScene.wallGrid.intersects(rect.x, rect.y, rect.width, rect.height))
			return true;
		for (int i = 0; i < GameScreen.instance.gameScene.roleLayer.objects.length; i++)
			if (GameScreen.instance.gameScene.roleLayer.objects[i].kind == 1
					&& !SaveData.containsHero(GameScreen.instance.gameScene.roleLayer.objects[i])
							&& Collision.intersects(rect,
									GameScreen.instance.gameScene.roleLayer.objects[i].getBounds()))
				return true;
			else if (GameScreen.instance.gameScene.roleLayer.objects[i].kind == 2
					&& Collision.intersects(rect,
							GameScreen.instance.gameScene.roleLayer.objects[i].getBounds()))
				return true;
			else if (GameScreen.instance.gameScene.roleLayer.objects[i].kind == 4
					&& ((Door) GameScreen.instance.gameScene.roleLayer.objects[i]).frameIndex == Door.STATE_CLOSED
							&& Collision.intersects(rect,
									GameScreen.instance.gameScene.roleLayer.objects[i].getBounds()))
				return true;

		return false;
	}

	private static boolean collidesAt(int x, int y, int width, int height) {
		return collidesWith(new Rect(x, y, width, height));
	}

	/**
	 * Sets the direction and starts that direction's animation with no equality check.
	 */
	public final void setDirection(byte dirIndex) {
		direction = dirIndex;
		actorAnim.startAnimation(dirIndex);
	}

	public final void draw(Graphics g) {
		if (!visible)
			return;
		actorAnim.draw(g, 0, 0);
	}

	/**
	 * Moves the animation and mirrors its offset into the entity position.
	 */
	public final void setPosition(int x, int y) {
		actorAnim.setOffset(x, y);
		super.x = (short) actorAnim.offsetX;
		super.y = (short) actorAnim.offsetY;
	}

	/**
	 * Grows the array by one, with a copy, on each add.
	 */
	public final void addSkill(Skill skill) {
		if (skills == null)
			skills = new Skill[1];
		else {
			Skill skillArray[];
			System.arraycopy(skills, 0,
					skillArray = new Skill[skills.length + 1], 0, skills.length);
			skills = skillArray;
		}
		skills[skills.length - 1] = skill;
	}

	public final void addSkillById(int skillId, short level) {
		addSkill(new Skill(skillId, level));
	}

	/**
	 * Fills the level and base stats through calcStat, sets next-level experience, recomputes
	 * bonuses, and refills attrs[3] and attrs[5] to their maxima. Requires hasStats.
	 */
	public final void setLevel(int level) {
		attrs[0] = level;
		attrs[4] = calcStat(baseAttrs[0], level, growthRates[0]);
		attrs[6] = calcStat(baseAttrs[1], level, growthRates[1]);
		attrs[7] = calcStat(baseAttrs[2], level, growthRates[2]);
		attrs[8] = calcStat(baseAttrs[3], level, growthRates[3]);
		attrs[9] = calcStat(baseAttrs[4], level, growthRates[4]);
		attrs[10] = calcStat(baseAttrs[5], level, growthRates[5]);
		attrs[15] = calcStat(baseAttrs[6], level, growthRates[6]);
		attrs[13] = calcStat(baseAttrs[7], level, growthRates[7]);
		attrs[14] = calcStat(baseAttrs[8], level, growthRates[7]);
		attrs[11] = baseAttrs[9] * 100;
		attrs[12] = baseAttrs[10] * 100;
		attrs[2] = calcNextLevelExp();
		updateBonuses();
		attrs[3] = getMaxHp();
		attrs[5] = getMaxMp();
	}

	/**
	 * Bonus slots 16 to 26 pair with base slots 4, 6, 7, 8, 9, 10, 15, 13, 14, 11 and 12, as the
	 * getters show. The old HP and MP bonuses are removed from attrs[3] and attrs[5] first and the
	 * new ones added back last, so those values shift by the change: 80 with an old bonus of 20
	 * and a new bonus of 30 becomes 90.
	 */
	public final void updateBonuses() {
		attrs[3] -= attrs[16];
		attrs[5] -= attrs[17];
		for (int i = 16; i < 27; i++)
			attrs[i] = 0;

		for (int i = 0; i < equipment.length; i++)
			if (equipment[i] != null) {
				for (int j = 16; j < 27; j++)
					attrs[j] += equipment[i].attributes[j - 16];

				// An item with a positive baseStats[0] adds to both attack bounds; any other item
				// adds baseStats[2] to defense.
				if (equipment[i].baseStats[0] > 0) {
					attrs[23] += equipment[i].baseStats[0];
					attrs[24] += equipment[i].baseStats[1];
				} else {
					attrs[22] += equipment[i].baseStats[2];
				}
			}
		// Derived bonuses use totals that already include equipment. growthRates 10 to 13 are
		// divisors and must be nonzero, or an ArithmeticException is thrown.
		attrs[16] += (attrs[7] + attrs[18]) * growthRates[8];
		attrs[17] += (attrs[9] + attrs[20]) * growthRates[9];
		attrs[21] += (attrs[9] + attrs[20]) / growthRates[10];
		attrs[23] += (attrs[7] + attrs[18]) / growthRates[11];
		attrs[24] += (attrs[7] + attrs[18]) / growthRates[11];
		attrs[25] += (attrs[8] + attrs[19]) * 100 / growthRates[12];
		attrs[26] += (attrs[8] + attrs[19]) * 100 / growthRates[13];
		attrs[3] += attrs[16];
		attrs[5] += attrs[17];
	}

	public final void levelUp() {
		setLevel(attrs[0] + 1);
		attrs[3] = getMaxHp();
		attrs[5] = getMaxMp();
	}

	/**
	 * Integer growth per level: base 100, growth 8 and level 5 give 100 + 12 * 4 = 148.
	 */
	private static int calcStat(int base, int level, int growth) {
		return base + (base / growth) * (level - 1);
	}

	/**
	 * Experience needed at the current level: level 1 needs 50 + 80 + 6 = 136.
	 */
	private int calcNextLevelExp(){
		return 50 + 80 * attrs[0] + 6 * attrs[0] * attrs[0];
	}
	public final int getMaxHp() {
		return attrs[4] + attrs[16];
	}

	public final int getMaxMp() {
		return attrs[6] + attrs[17];
	}

	public final int getStrength() {
		return attrs[7] + attrs[18];
	}

	public final int getMagicPower() {
		return attrs[10] + attrs[21];
	}

	public final int getAgility() {
		return attrs[8] + attrs[19];
	}

	public final int getIntelligence() {
		return attrs[9] + attrs[20];
	}

	public final int getDodgeRate() {
		return attrs[12] + attrs[26];
	}

	public final int getCritRate() {
		return attrs[11] + attrs[25];
	}

	public final int getAttackMax() {
		return attrs[14] + attrs[24];
	}

	public final int getAttackMin() {
		return attrs[13] + attrs[23];
	}

	public final int getDefense() {
		return attrs[15] + attrs[22];
	}

	/**
	 * Sums the same formula over the levels below the current one: at level 3 that is 136 + 234 =
	 * 370.
	 */
	public final int getTotalExp() {
		int totalExp = 0;
		for (int level = 1; level < attrs[0]; level++)
			totalExp += 50 + 80 * level + 6 * level * level;

		return totalExp;
	}

	public final Rect getBounds() {
		return actorAnim.getDrawRect();
	}

	/**
	 * Places frontRect, the same size as the bounds, directly beside them on the facing side.
	 */
	public final void updateFrontRect() {
		Rect bounds = getBounds();
		switch (direction) {
		case 0:
			frontRect.x = bounds.x;
			frontRect.y = bounds.y - bounds.height;
			frontRect.width = bounds.width;
			frontRect.height = bounds.height;
			break;

		case 1:
			frontRect.x = bounds.x;
			frontRect.y = bounds.y + bounds.height;
			frontRect.width = bounds.width;
			frontRect.height = bounds.height;
			break;

		case 2:
			frontRect.x = bounds.x - bounds.width;
			frontRect.y = bounds.y;
			frontRect.width = bounds.width;
			frontRect.height = bounds.height;
			break;

		case 3:
			frontRect.x = bounds.x + bounds.width;
			frontRect.y = bounds.y;
			frontRect.width = bounds.width;
			frontRect.height = bounds.height;
			break;
		}
	}

	/**
	 * Resolves x before y and turns only when more than moveStep off on an axis. With target x
	 * 100, x 90 and a step of 5 it turns right; at x 95 the gap of 5 is not enough, so y is
	 * checked. Within moveStep on both axes the walk finishes.
	 */
	public final void stepToTarget() {
		if (!walkingToTarget)
			return;
		if (moveTargetX - super.x < -moveStep) {
			turn(2);
			moving = true;
		} else if (moveTargetX - super.x > moveStep) {
			turn(3);
			moving = true;
		} else if (moveTargetY - super.y < -moveStep) {
			turn(0);
			moving = true;
		} else if (moveTargetY - super.y > moveStep) {
			turn(1);
			moving = true;
		} else {
			SaveData.setRole(id, SaveData.sceneId, moveTargetX, moveTargetY,
					patrols ? 1 : 0, moveTargetDir);
			if (joiningParty)
				inParty = true;
			moving = false;
			actorAnim.setAnimation(0, 0);
			walkingToTarget = false;
			moveTaskPending = false;
			if (moveTargetDir >= 0 && moveTargetDir <= 3)
				turn(moveTargetDir + 4);
			if (GameScreen.instance.gameScene.inScript)
				GameScreen.instance.gameScene.advanceScript(0);
		}
		updateMove();
	}

	/**
	 * Arms a walk for stepToTarget. On arrival a targetDir of 0 to 3 is faced; any other value
	 * leaves the facing unchanged.
	 */
	public final void setTarget(int targetX, int targetY, int targetDir) {
		moveTargetX = (short) targetX;
		moveTargetY = (short) targetY;
		moveTargetDir = (byte) targetDir;
		moveTaskPending = true;
		walkingToTarget = true;
	}

	/**
	 * Values 4 to 7 select a separate animation, and the stored direction is then reduced by 4 for
	 * any value above 3.
	 */
	public final void turn(int dirIndex) {
		if (direction != dirIndex) {
			direction = (byte) dirIndex;
			actorAnim.setAnimation(direction, 0);
			actorAnim.resetFrame();
		}
		if (dirIndex > 3)
			direction = (byte) (dirIndex - 4);
		else
			direction = (byte) dirIndex;
	}

	/**
	 * Uses the same axis order as stepToTarget, but the target comes from pathFinder after
	 * advance(), and reaching it only stops moving.
	 */
	public final void moveAlongPath() {
		if (!patrolling)
			return;
		pathFinder.advance();
		ShortPair point = pathFinder.target;
		if (point.first - super.x < -moveStep) {
			turn(2);
			moving = true;
		} else if (point.first - super.x > moveStep) {
			turn(3);
			moving = true;
		} else if (point.second - super.y < -moveStep) {
			turn(0);
			moving = true;
		} else if (point.second - super.y > moveStep) {
			turn(1);
			moving = true;
		} else {
			moving = false;
		}
		updateMove();
	}

	/**
	 * Patrolling uses a 3-pixel step instead of 5.
	 */
	public final void startPatrol() {
		if (patrols) {
			patrolling = true;
			moveStep = 3;
			if (pathFinder != null)
				pathFinder.start();
		}
	}

	/**
	 * Returns false when no skills have been added.
	 */
	public final boolean hasSkill(int skillId) {
		for (int i = 0; skills != null && i < skills.length; i++)
			if (skills[i].skillId == skillId)
				return true;

		return false;
	}

	/**
	 * Attribute table of 27 ints: 0 is the level, 2 next-level experience, 3 and 5 are refilled
	 * from max HP and MP, 4 to 15 hold base values and 16 to 26 hold bonuses.
	 */
	public int[]  attrs;
	public boolean hasStats;
	public int[] baseAttrs;
	public byte[] growthRates;
	public SpriteData  actorModel;
	public AnimationPlayer  actorAnim;
	public SpriteData  attackModel;
	public AnimationPlayer  attackAnim;
	public Skill[]  skills;
	public int battleOffsetY;
	public int battleOffsetX;
	public byte[] slotKinds;
	public UnitData[] equipment;
	public short startLevel;
	public short[] skillList;
	public byte direction;
	public String name;
	public byte portraitIndex;
	/**
	 * Probe strip built by updateMove; null at a map edge.
	 */
	public Rect moveHitbox;
	public boolean moving;
	public boolean blocked;
	public byte moveStep;
	public short minX;
	public short minY;
	public byte moveInterval;
	public boolean inParty;
	public boolean joiningParty;
	public boolean walkingToTarget;
	public boolean moveTaskPending;
	/**
	 * A value of -1 means no encounter countdown is running.
	 */
	public int encounterCountdown;
	public Rect frontRect;
	public boolean patrols;
    public boolean patrolling;
	public PathFinder pathFinder;
	public short moveTargetX;
	public short moveTargetY;
	public byte moveTargetDir;


}
