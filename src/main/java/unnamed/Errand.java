/*
 * A game quest that fills its fields from its own record in a binary table, selected by id. Types
 * 0 and 1 count progress up to a target count. Type 2 is completed by talking to a target role
 * during a script, which adds that role to the party. Type 3 is marked done as soon as it loads.
 * finish takes back handed-over heroes or items and then grants money, experience split across the
 * party, and up to two items, listing each gain in a paged dialog.
 */
package unnamed;

import java.util.Vector;

/**
 * 游戏中的任务
 */
public final class Errand {

    public byte id;
    public short target;
    public short targetCount;
    public short progress;
    public String errandName;
    public String errandNote;
    public byte type, done;
    public short[] rewards;

    /**
     * 以任务的ID来建立任务
     *
     * @param id 任务的ID
     */
    public Errand(byte id) {
	this.id = id;
    }

    public final void load() {

	ByteReader reader = new ByteReader("/event/errand.bin");
	byte recordId;

	// Allocated before the scan, so a quest whose id is never found keeps four zero rewards and
	// grants only the completion line.
	rewards = new short[4];

	// Records are read until readByte returns -1. Every record has the same layout: two strings,
	// one short for the type, two target shorts and four reward shorts. Non-matching records read
	// the same fields so the stream stays aligned.
	while ((recordId = reader.readByte()) != -1) {
	    GameUtil.log("id = " + recordId);
	    if (recordId == id) {
		errandName = reader.readString();
		errandNote = reader.readString();
		type = (byte) reader.readShort();
		target = reader.readShort();
		targetCount = reader.readShort();
		GameUtil.log("targetNum = " + targetCount);
		for (int i = 0; i < 4; ++i) {
		    rewards[i] = reader.readShort();
		}
	    } else {
		reader.readString();
		reader.readString();
		reader.readShort();
		reader.readShort();
		reader.readShort();
		for (int i = 0; i < 4; ++i) {
		    reader.readShort();
		}
	    }
	}

	// 类型3的任务直接标记为已完成
	if (type == 3) {
	    done = 1;
	}

	GameUtil.log("errandName = " + errandName);
	GameUtil.log("errandNote = " + errandNote);
    }

    /**
     * 给予奖励，例如金钱，经验，以及道具等奖励
     */
    private void grantRewards() {

	Vector messages = new Vector();

	messages.addElement("完成任务：" + errandName);
	if (rewards[0] != 0) {
	    SaveData.money += rewards[0];

	    messages.addElement("获得" + rewards[0] + "金钱");
	}
	UnitData item = null;
	if (rewards[1] != 0) {
	    PlayerActor heroes[] = SaveData.getActiveHeroes();
	    // Integer split with the remainder dropped. For example, 100 experience across 3 heroes
	    // gives each 33.
	    int exp = rewards[1] / heroes.length;
	    for (int i = 0; i < heroes.length; ++i) {
		heroes[i].attrs[1] += exp;
		messages.addElement(heroes[i].name + "获得" + exp + "经验");
		// levelUp runs at most once per reward, even if the new total passes several thresholds.
		if (heroes[i].attrs[1] > heroes[i].getTotalExp() + heroes[i].attrs[2]) {
		    heroes[i].levelUp();
		    messages.addElement(heroes[i].name + "升到" + heroes[i].attrs[0] + "级");
		}
		// 当经验足够的时候提升技能等级
		for (int j = 0; heroes[i].skills != null && j < heroes[i].skills.length; ++j) {
		    // A skill upgrades when its use count exceeds level*level*6+6 and its level is below
		    // 4. At level 2 that means more than 30 uses.
		    if (heroes[i].skills[j].useCount > heroes[i].skills[j].level
			    * heroes[i].skills[j].level * 6 + 6
			    && heroes[i].skills[j].level < 4) {
			heroes[i].skills[j].upgrade();
			messages.addElement(heroes[i].name + "的" + heroes[i].skills[j].name
				+ "升到" + heroes[i].skills[j].level + "级");
		    }
		}
		// 升级增加技巧
		for (int k = 0; k < heroes[i].skillList.length / 2; ++k) {
		    if (heroes[i].attrs[0] >= heroes[i].skillList[k * 2 + 1] && !heroes[i].hasSkill(heroes[i].skillList[k * 2])) {
			Skill skill = new Skill(heroes[i].skillList[k * 2], 1);
			heroes[i].addSkill(skill);
			messages.addElement(heroes[i].name + "习得" + skill.name);
		    }
		}
	    }
	}

	if (rewards[2] != 0) {
	    item = GameScreen.instance.gameScene.loadItem(rewards[2], 350);
	    SaveData.addItem(item);
	    messages.addElement("获得" + item.name);
	}
	if (rewards[3] != 0) {
	    item = GameScreen.instance.gameScene.loadItem(rewards[3], 350);
	    SaveData.addItem(item);
	    messages.addElement("获得" + item.name);
	}

	String[] texts = new String[messages.size()];
	messages.copyInto(texts);

	GameScreen.instance.gameScene.messageBox
		= new PagedDialog(texts);
	GameScreen.instance.gameScene.subState = 5;
    }

    public final void update() {

	if (GameScreen.instance.gameScene.inScript
		&& type == 2) {
	    if (target == GameScreen.instance.gameScene.dialogRole.id) {
		done = 1;
		SaveData.addHero(GameScreen.instance.gameScene.dialogRole);
		GameScreen.instance.gameScene.messageBox
			= new PagedDialog(GameScreen.instance.gameScene.dialogRole.name + "加入队伍");

		GameScreen.instance.gameScene.subState = 5;
	    }
	} else if (type == 0 || type == 1) {
	    // Each call adds one up to targetCount. With targetCount 3, the third call marks the quest
	    // done and turns off gather points for the target.
	    if (progress < targetCount) {
		++progress;
	    }
	    if (progress >= targetCount) {
		progress = targetCount;
		done = 1;
		// 任务完成
		GameScreen.instance.gameScene.deactivateGatherPoints(target);
	    }
	}
    }

    /**
     * The hand-over only happens inside a script. Type 2 takes back the hero with the target id,
     * and type 0 takes back the target item.
     */
    public final void finish() {
	// 交接任务
	if (GameScreen.instance.gameScene.inScript
		&& type == 2) {
	    SaveData.removeHeroById(target);
	} else if (GameScreen.instance.gameScene.inScript
		&& type == 0) {
	    SaveData.removeItemById(target);
	}
	// 给予奖励
	grantRewards();
    }
}
