package unnamed;

import java.util.Vector;

/**
 * 游戏中的任务
 */
public final class Errand {

    public byte targetId;
    public short targetNpc;
    public short targetNum;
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
	this.targetId = id;
    }

    public final void load() {

	ByteReader br = new ByteReader("/event/errand.bin");
	byte b;

	rewards = new short[4];

	while ((b = br.readByte()) != -1) {
	    GameUtil.log("id = " + b);
	    if (b == targetId) {
		errandName = br.readString();
		errandNote = br.readString();
		type = (byte) br.readShort();
		targetNpc = br.readShort();
		targetNum = br.readShort();
		GameUtil.log("targetNum = " + targetNum);
		for (int i = 0; i < 4; ++i) {
		    rewards[i] = br.readShort();
		}
	    } else {
		br.readString();
		br.readString();
		br.readShort();
		br.readShort();
		br.readShort();
		for (int i = 0; i < 4; ++i) {
		    br.readShort();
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

	Vector sv = new Vector();

	sv.addElement("完成任务：" + errandName);
	if (rewards[0] != 0) {
	    SaveData.money += rewards[0];

	    sv.addElement("获得" + rewards[0] + "金钱");
	}
	UnitData ud = null;
	if (rewards[1] != 0) {
	    PlayerActor pactor[] = SaveData.getActiveHeroes();
	    int exp = rewards[1] / pactor.length;
	    for (int i = 0; i < pactor.length; ++i) {
		pactor[i].attrs[1] += exp;
		sv.addElement(pactor[i].name + "获得" + exp + "经验");
		if (pactor[i].attrs[1] > pactor[i].getTotalExp() + pactor[i].attrs[2]) {
		    pactor[i].levelUp();
		    sv.addElement(pactor[i].name + "升到" + pactor[i].attrs[0] + "级");
		}
		// 当经验足够的时候提升技能等级
		for (int j = 0; pactor[i].buffs != null && j < pactor[i].buffs.length; ++j) {
		    if (pactor[i].buffs[j].bonus > pactor[i].buffs[j].level
			    * pactor[i].buffs[j].level * 6 + 6
			    && pactor[i].buffs[j].level < 4) {
			pactor[i].buffs[j].upgrade();
			sv.addElement(pactor[i].name + "的" + pactor[i].buffs[j].name
				+ "升到" + pactor[i].buffs[j].level + "级");
		    }
		}
		// 升级增加技巧
		for (int k = 0; k < pactor[i].skillList.length / 2; ++k) {
		    if (pactor[i].attrs[0] >= pactor[i].skillList[k * 2 + 1] && !pactor[i].hasBuff(pactor[i].skillList[k * 2])) {
			Skill skill = new Skill(pactor[i].skillList[k * 2], 1);
			pactor[i].addBuff(skill);
			sv.addElement(pactor[i].name + "习得" + skill.name);
		    }
		}
	    }
	}

	if (rewards[2] != 0) {
	    ud = GameScreen.instance.battleScreen.loadInstruction(rewards[2], 350);
	    SaveData.addItem(ud);
	    sv.addElement("获得" + ud.name);
	}
	if (rewards[3] != 0) {
	    ud = GameScreen.instance.battleScreen.loadInstruction(rewards[3], 350);
	    SaveData.addItem(ud);
	    sv.addElement("获得" + ud.name);
	}

	String[] texts = new String[sv.size()];
	sv.copyInto(texts);

	GameScreen.instance.battleScreen.messageBox
		= new PagedDialog(texts);
	GameScreen.instance.battleScreen.subState = 5;
    }

    public final void update() {

	if (GameScreen.instance.battleScreen.inScript
		&& type == 2) {
	    if (targetNpc == GameScreen.instance.battleScreen.dialogRole.timer) {
		done = 1;
		SaveData.addHero(GameScreen.instance.battleScreen.dialogRole);
		GameScreen.instance.battleScreen.messageBox
			= new PagedDialog(GameScreen.instance.battleScreen.dialogRole.name + "加入队伍");

		GameScreen.instance.battleScreen.subState = 5;
	    }
	} else if (type == 0 || type == 1) {
	    if (progress < targetNum) {
		++progress;
	    }
	    if (progress >= targetNum) {
		progress = targetNum;
		done = 1;
		// 任务完成
		GameScreen.instance.battleScreen.deactivateEnemy(targetNpc);
	    }
	}
    }

    public final void finish() {
	// 交接任务
	if (GameScreen.instance.battleScreen.inScript
		&& type == 2) {
	    SaveData.removeHeroById(targetNpc);
	} else if (GameScreen.instance.battleScreen.inScript
		&& type == 0) {
	    SaveData.removeItemById(targetNpc);
	}
	// 给予奖励
	grantRewards();
    }
}
