/*
 * Loads one level's stats for a skill from /skill/skill<id>.bin and can build its animation from
 * the same file. The file stores each per-level value four times, once per level. loadSkillData
 * keeps the entry at index level - 1, so level must be 1 to 4 for those fields to be filled. The
 * id-and-level constructor only reads stats, while init creates the sprite and animator.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class Skill
{
    public byte skillId;
    public byte skillType;
    public String name;
    public String description;
    public byte level;
    public byte aim;
    public short mpCost;
    public byte range;
    public short powerPercent;
    public int extraValue;
    public int useCount;
    public SpriteData sprite;
    public AnimationPlayer animator;

    public Skill()
    {
        // skillId is still 0 here, so the sprite comes from skill0.bin.
        this.init();
    }

    public Skill(int id, int lvl)
    {
        this.skillId = (byte)id;
        this.level = (byte)lvl;
        this.loadSkillData();
    }

    private void loadSkillData()
    {
    	final InputStream is = this.getClass().getResourceAsStream("/skill/skill" + this.skillId + ".bin");
        try
        {
        	// The file opens with the length of a sprite block, which is skipped along with two
        	// more bytes before the name.
        	final short spriteLength = GameUtil.readShort(is);
        	is.skip(spriteLength);
            is.skip(2L);
            GameUtil.log("offlen = " + spriteLength);
            this.name = GameUtil.readString(is);
            GameUtil.log(this.name);

            for (int ii = 0; ii < 4; ++ii)
            {
                // Every level's entry must be read to keep the stream in step, but only index
                // level - 1 is stored; level 2 keeps the second entry.
                if (ii == this.level - 1)
                {
                    this.description = GameUtil.readString(is);
                }
                else
                {
                	GameUtil.readString(is);
                }
            }

            GameUtil.log(this.description);

            for (int ii = 0; ii < 4; ++ii)
            {
                if (ii == this.level - 1)
                {
                    this.mpCost = GameUtil.readShort(is);
                }
                else
                {
                	GameUtil.readShort(is);
                }
            }

            for (int ii = 0; ii < 4; ++ii)
            {
                if (ii == this.level - 1)
                {
                    this.powerPercent = GameUtil.readShort(is);
                }
                else
                {
                	GameUtil.readShort(is);
                }
            }

            for (int ii = 0; ii < 4; ++ii)
            {
                if (ii == this.level - 1)
                {
                    this.extraValue = GameUtil.readShort(is);
                }
                else
                {
                	GameUtil.readShort(is);
                }
            }
            
            // These are stored as shorts but narrowed to bytes. The fourth trailing short is read
            // and dropped.
            this.aim = (byte)GameUtil.readShort(is);
            this.range = (byte)GameUtil.readShort(is);
            this.skillType = (byte)GameUtil.readShort(is);
            GameUtil.readShort(is);
            GameUtil.log(this.name);
            GameUtil.log("skillType = " + this.skillType);
            GameUtil.log("skillAim = " + this.aim);
            GameUtil.log("skillRange = " + this.range);
            is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public final void init()
    {
        this.sprite = new SpriteData(2, "/skill/skill" + this.skillId + ".bin", "/skill/", (byte)3);
        this.animator = new AnimationPlayer(this.sprite);
        this.animator.setAnimation(0, 0);
    }

    public final void release()
    {
        SpriteData.clearCache();
        this.sprite = null;
        this.animator = null;
    }

    public final void upgrade()
    {
    	// Capped at 4, the highest level the file holds, so upgrading at the cap rereads the same
    	// values.
    	level += 1;
        
        if (level > 4)
        {
        	level = 4;
        }
        
        this.loadSkillData();
    }

    public final void setLevel(int lev)
    {
    	this.level = (byte)lev;
        this.loadSkillData();
    }
}
