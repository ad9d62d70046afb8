/*
 * An XObject is one fighter on the battle field, either a role (isrole) or a non-role opponent,
 * whose stats, sprite ids, sounds and flags come from a Table row chosen by a packed index: the
 * hex string of its top byte picks the table and its low 24 bits the row. The constructor fills in
 * the stats; non-roles load their sprites and attack effect there too, while roles need createRole
 * for that. Each call to runAI advances a numbered state machine by one step, Move applies the
 * planned velocity, and paint draws the body, health bars and effects. Equipment, passive magic
 * and SpecialEffects change stats only through addAttribute, and calling it again with add=false
 * undoes the change. Targets, hatred and area hits go through MartiaArsLegendView.cp and its
 * xobjVec, and role progress is copied into the Util arrays.
 */
package com.ly.a09.levelanalytic;

import com.milerix.android.framework.Graphics;
import com.milerix.android.framework.Image;
import com.milerix.android.framework.LSystem;
import com.ly.a09.pyy.Util;
import com.ly.a09.screen.CheckPoint;
import com.ly.a09.tool.Cache;
import com.ly.a09.tool.DataTransfer;
import com.ly.a09.tool.Table;
import com.ly.a09.view.MartiaArsLegendView;

import java.util.Vector;

/**
 * Sprite actions come in pairs. sprite_action%2 is the facing: updateDir picks even when the focus
 * lies to the left and odd when it lies to the right. sprite_action/2 is the pose group: 0 stand,
 * 1 walk, 3 death (6/7), 4 hit (8/9), 5 the state-8 pose (10/11), and 7 the role lightning pose
 * (14/15, or 16/17 for index 134217728); group 2 (4/5) is restored after a hit taken in state 3.
 */
public class XObject {
	
	/**
	 * Serves both as the addAction type for a planned walk and as the offset added to the facing
	 * bit for the stand pose, so sprite_action%2+ACTION_MOVE is 0 or 1.
	 */
	public static final int ACTION_MOVE=0;
	
	/**
	 * addAction type that queues a row in action instead of starting a walk.
	 */
	public static final int ACTION_MAGIC=1;
	/**
	 * Shared by every instance and created by the first constructor call; paint advances it while
	 * this object is in STATE_LIGHTNING, and runAI rewinds it to frame 0 when its cycle ends.
	 */
	private static SpriteX lightning;
	
	/**
	 * Created only in the non-role branch of the constructor, so it stays null for roles.
	 */
	private HatredManagement hatred; 
	
	/**
	 * Main body sprite, loaded by setSpx; most methods dereference it, so setSpx (through the
	 * constructor or createRole) must run first.
	 */
	private SpriteX spx;
	/**
	 * Alternate body sprite that uses the same animation file with the image changespxid; paint
	 * draws it instead of spx while changeSpx is set by a stored effect with isChangePic.
	 * changespxid stays -1 for roles, and -1 means no alternate.
	 */
	private SpriteX spx1;
	private int changespxid = -1;
	
	private int move_script;
	private int sprite_action;
	private int sprite_id;
	private Image shadow;
	
	public int frame_width;
	public int frame_height;
	
	private boolean notStop;
	/**
	 * Queue of up to five ACTION_MAGIC rows laid out as {type, var[0], var[1], 0, var[2]};
	 * action_max counts the rows filled, and freeAction sets action_index and action_max back to
	 * 0.
	 */
	private float [][]action = new float[5][5];
	
	private boolean canmove;
	
	/**
	 * Planned straight-line walk: [0] and [1] are the per-tick x and y steps, [2] is the ticks
	 * already walked and [3] the total ticks, so getMoveTime returns [3]-[2].
	 */
	private float []move=new float[4];
	
	private int runDir;
	private int action_max;
	private int action_index;
	private int gravity;
	
	private int dir;
	private float speed;
	
	private float speed_x;
	private float speed_y;
	
	/**
	 * For showType 2, depth is 0 while the entrance animation plays, and runAI sets it to 1 once
	 * that animation is done.
	 */
	private int depth;
	/**
	 * Height above the ground in pixels: paint draws the body at y-z, and a falling entrance
	 * starts at 854 and drops by 20 per runAI call.
	 */
	private int z;
	
	private int width;
	private int height;
	private float x;
	private float y;
	
	private boolean lasting;
	private boolean existence;
	
	/**
	 * Keys for getBasicAttribute and setBasicAttribute; BASIC_NAME has no case in either, so
	 * reading it returns -1 and writing it does nothing.
	 */
	public static final int BASIC_ID=0;
	public static final int BASIC_NAME=1;
	public static final int BASIC_X=2;
	public static final int BASIC_Y=3;
	public static final int BASIC_SPRITEID=4;
	public static final int BASIC_SPRITEACTION=5;
	public static final int BASIC_RECTWIDTH=6;
	public static final int BASIC_RECTHEIGHT=7;
	public static final int BASIC_SCRIPT=8;
	public static final int BASIC_SPEEDX=9;
	public static final int BASIC_SPEEDY=10;
	public static final int BASIC_GRAVITY=11;
	public static final int BASIC_SPEED=12;
	public static final int BASIC_DIR=13;
	public static final int BASIC_DEPTH=14;
	public static final int BASIC_Z=15;

	private boolean isrole;
    /**
     * addExp stops adding experience at level 20 by comparing with a literal.
     */
    public  static final int MAX_LEVEL = 20;
	private int level;
	private String name;

	private Image hard;
	
	private boolean isboss;

    /**
     * Base number of ticks between normal attacks; runAI compares attack_gay with getAttackGay,
     * which scales this value by attackgayRate.
     */
    private int ATTACKGAY;			//攻击间隔
    private boolean remote;
    private int hp;
    private int maxHp;
    private int exp;
    private int maxExp;
    private int attack;
    private int defind;
    private int critRate=0;         //暴击几率
    public Effects attEff;
    /**
     * Packed table reference for the normal attack. Column 0 of its row gives attack_action, and
     * attEff is built from it. It holds -1 until the constructor reads it.
     */
    private int attack_show=-1;
    /**
     * A sound id below 0 means no sound, because the play methods skip it; otherwise the hex
     * string of the id names an ogg file.
     */
    private int attacksound;
    private int deadsound;
    private int undersound;
    /**
     * Equipment slots indexed by Goods.getBody; the constructor creates four slots only for roles,
     * so non-roles keep null.
     */
    public Goods []equipment;
    /**
     * Low 24 bits of a role's index, used as the slot in Util.roleLevel and Util.roleExp.
     */
    private int oppositeIndex;
    
    /**
     * Entrance and placement style read for non-roles, with -1 turned into 0. A value of 1 drops
     * the object from z=854, 2 plays its current animation once before it stands, and 0 makes
     * remote attackers and setRandomPos walk to random spots, while other values jump there or
     * stay put.
     */
    private int showType;
    
    /**
     * True when its table column is 0. Objects that cannot attack deal damage type 1, which heals,
     * and non-roles among them look for targets through findTreatFocus.
     */
    private boolean canAttack;		//能攻击人
    /**
     * Percent of the damage a role deals that goes into a non-role's hatred for it: 150 with 40
     * damage dealt adds 60.
     */
    private int hatredCoefficient;
    private int id;
    /**
     * Unique per object and taken from the static OBJID counter; cp lookups such as
     * findRandAttackFocus receive it.
     */
    private int obj_id;
	/**
	 * Set by setUnder when a hit lands and consumed by upUnder, which plays the hit pose only from
	 * states 0 to 2.
	 */
	public  boolean readyUnder;		//即将被击

	/**
	 * Focus position captured by saveFocusXY; moveToAttack recomputes the attack point once the
	 * focus is no longer there.
	 */
	private int focus_x;			//目标X
    private int focus_y;			//目标Y
    
    /**
     * One of the six ATTACKPOINT_ values. setAttackPos uses it to place the melee attack point on
     * that side of the focus, attack_width away horizontally and attack_height above, level with,
     * or below it.
     */
    private int  attack_point;		//攻击位置
    public  static final int ATTACKPOINT_LEFTTOP=0;
    public  static final int ATTACKPOINT_LEFTCENTER=1;
    public  static final int ATTACKPOINT_LEFTBOTTON=2;
    public  static final int ATTACKPOINT_RIGHTTOP=3;
    public  static final int ATTACKPOINT_RIGHTCENTER=4;
    public  static final int ATTACKPOINT_RIGHTBOTTON=5;
	/**
	 * Retarget rule for non-role attackers after each normal attack: 1 picks a random focus and 3
	 * takes getFastFocus. Values 1 to 3 also set nothavehatred through setAttackMode.
	 */
	private int attackMode;
    
	/**
	 * Saved focus. Objects that cannot attack restore it in state 0, and createRole copies it back
	 * into focus.
	 */
	private XObject sfocus;
    private XObject focus;
    private static final int STATE_LIGHTNING=99;
    private int attack_action;
    /**
     * Current step of the state machine in runAI; its numbers match the case labels there.
     */
    private int state;
    /**
     * Ticks since the last normal attack; runAI increments it in every state except 3, and the end
     * of an attack resets it to 0.
     */
    private int attack_gay;
    /**
     * State to return to when the hit reaction (state 5) ends; setUnderAttack sets it to 4 on
     * death.
     */
    private int oldstate;
    private boolean canSelect;
    private boolean dead;
    private boolean wudi;
    private boolean win;
    /**
     * Half the height of the melee reach box in getisinAttackRange, and the vertical offset of the
     * top and bottom attack points.
     */
    private static final int attack_height=30;
    private static final int ACTION_MAX=5;
	private boolean visible;
	/**
	 * Shared counter that feeds obj_id; each construction takes the current value and then
	 * increments it.
	 */
	private static int OBJID=0;
    /**
     * Point the object walks to: the melee slot next to its focus, a firing spot, a wander point
     * in state 9, or a victory position.
     */
    private int attack_x;      //攻击位置
    private int attack_y;		//攻击位置
	/**
	 * Set in setFocus; melee reach extends from the object's own x by this width on the side it
	 * faces.
	 */
	private int attack_width;	//自身与目标宽度各一半之和
	
    /**
     * Skills owned by this object. readyMagic is the skill being cast, and while it is non-null
     * runMove freezes and many retargeting steps are skipped.
     */
    private Vector<Magic> magic=new Vector<Magic>();		//魔法
    private Magic readyMagic;
    /**
     * chenmo is set by a type-1 effect that has a duration; it blocks useMagic, auto-casting in
     * updateMagic, and useWaitingMagic.
     */
    private boolean chenmo;
    /**
     * kongju is set by a type-2 effect and keeps the object in state 9 until updateSPEC clears it.
     */
    private boolean kongju;
    public boolean xuanyun;
    private int xuanyuntime;
    /**
     * Number of stored type-0 effects; xuanyun clears only when the last of them expires.
     */
    public int xuanyunnum;
    /**
     * Ticks left of the reLive protection; paint shows wudispx while this is positive.
     */
    private int wuditime;
    /**
     * Number of active wudi sources; wudi clears only when this drops to 0.
     */
    private int wudinum;
    private int readytime;
    
    private int index;
    /**
     * Set once the death animation has finished; callers read it through isCanFree.
     */
    private boolean canfree;
    /**
     * Active SpecialEffects copies; updateSPEC ages and expires them, and paint draws them.
     */
    private Vector<SpecialEffects> spec=new Vector<SpecialEffects>();
    /**
     * One-shot hit sprites added by addUnderAttack; paint removes each one when its cycle ends.
     */
    private Vector<SpriteX> underAttack=new Vector<SpriteX>();

    /**
     * Shared by every instance and loaded by the first constructor call: wudispx, drawn over
     * objects under reLive protection, and the health bar images (background, trailing bar, role
     * fill and non-role fill).
     */
    public static SpriteX wudispx;
    public static Image bloodback;
    public static Image secondblood;
    public static Image bloodrole;
    public static Image bloodenemy;
    
    
    /**
     * Modes 1 to 3 set nothavehatred; other modes leave it unchanged, and this method never clears
     * it.
     */
    public void setAttackMode(int attackMode)
    {
    	this.attackMode=attackMode;
    	switch (attackMode) {
		case 1:
			nothavehatred=true;
			break;

		case 2:
			nothavehatred=true;
			break;
		case 3:
			nothavehatred=true;
			break;
		default:
			break;
		}
    }
    
    /**
     * Grants 150 ticks of wudi from a single source; updatewudi counts the ticks down, and paint
     * shows wudispx meanwhile.
     */
    public void reLive()
    {
    	wudi=true;
    	wudinum=1;
    	wuditime=150;
    }

/**
 * When wuditime reaches 0, one wudi source is dropped. After reLive alone, wudinum 1 goes to 0 and
 * wudi ends; with a wudi effect also stored, wudinum goes from 2 to 1 and wudi stays on.
 */
public void updatewudi()
    {
    	if (wuditime>0)
    	{
    		wuditime--;
    		if (wuditime<=0)
    		{
    			wudinum--;
    			if (wudinum<=0)
    			{
    		    	wudi=false;
    			}
    		}
    	}
    }
/**
 * Percent modifiers applied on top of base stats. Each starts at 100 and is moved by addAttribute;
 * reductionRate scales damage taken, and moneyRate is only read through getMoneyRate.
 */
private int reductionRate=100;
	private int moneyRate=100;
	private int attackRate=100;
	private int defindRate=100;
	private int expRate=100;
	private int maxHpRate=100;
	private int speedRate=100;
	private int attackgayRate=100;
	/**
	 * Pushed into every Magic through setdelCoolingTime and setCoolTimeRate whenever the value
	 * changes or a skill is added.
	 */
	private int magicCoolTime=0;
	private int magicCoolTimeRate=100;
	/**
	 * Skills requested through useMagic that have not started yet; useWaitingMagic starts at most
	 * one per runAI call.
	 */
	private Vector<Magic> waitMagic=new Vector<Magic>();
	
	/**
	 * Each entry is {interval in ticks, script index, tick counter, firings left}; firings left of
	 * -1 repeats forever.
	 */
	private Vector<int[]> timeEvent=new Vector<int[]>();
	/**
	 * Each entry is {hp percent threshold, script index}; runHpEvent fires an entry once and
	 * removes it when hp falls to or below the threshold.
	 */
	private Vector<int[]> hpEvent=new Vector<int[]>();
	/**
	 * Opacity of the trailing health bar: set to 255 on damage and lowered by 10 per runAI call,
	 * so it fades out in 26 calls.
	 */
	private int alpha;
	/**
	 * Hp before the latest damage; paint draws it as the trailing bar behind the current one.
	 */
	private int secondhp;
    
	public void addHpEvent(int hpRate,int ScriptIndex)
	{
		hpEvent.addElement(new int[] {hpRate,ScriptIndex});
	}
	public void addTimeEvent(int second,int ScriptIndex,int num)
	{
		// Seconds are converted at 30 ticks each, so 2 seconds fires on every 60th runTimeEvent
		// call.
		timeEvent.addElement(new int[] {second*30,ScriptIndex,0,num});
	}
	public boolean isBoss()
	{
		return isboss;
	}
	
	public void setwudi(boolean iswudi)
	{
		this.wudi=iswudi;
	}

    public int getOppositeIndex()
    {
        return oppositeIndex;
    }
    
    public int getExp()
    {
    	return exp;
    }
    
    public void setExp(int exp)
    {
    	this.exp=exp;
    }

   public int getMaxExp()
   {
	   return maxExp;
   }
    public int getLevel()
    {
    	return level;
    }
    
    /**
     * upAttribute reloads the table stats for the new level, which also refills hp for roles; the
     * level is then written back to Util.roleLevel for this role's slot.
     */
    public void setLevel(int level)
    {
    	this.level=level;
    	upAttribute();
        Util.roleLevel[oppositeIndex]= this.level;
    }
    
    public String getName()
    {
        return name;
    }
    
    public Image getHard()
    {
    	return hard;
    }
    
    public void paintHard(Graphics g, int x_,int y_ )
    {
    	if (hard!=null)
    	{
    		g.drawImage(hard, x_, y_);
    	}
    }
	
	public int getMagicSize()
	{
		return magic.size();
	}
	
	public int getMagicCoolTime()
	{
		return magicCoolTime;
	}
		
	public int getMagicCoolTimeRate()
	{
		return magicCoolTimeRate;
	}
	
	public void addMagic(Magic magic)
	{
		// A passive skill's bonus is applied once here and removed again by delMagic.
		if (magic.isPassive())
		{
			addAttribute(magic.getAttribute(), magic.getValue(), true);
		}
	    magic.setdelCoolingTime(magicCoolTime);
		magic.setCoolTimeRate(magicCoolTimeRate);
		// Skills added to non-roles get setCooling before they are stored.
		if (!isrole)
			magic.setCooling();	
		this.magic.addElement(magic);
		if (isrole)
		{
			// The skill id and level go to the row of Util.allRoleSkillData at the last position
			// of the allrole entry's list; that is the skill just added when this object is that
			// entry.
			int roleIndex=getIndex()&0xffffff;
			Vector<Magic> vMagic=MartiaArsLegendView.allrole[roleIndex].getMagic();
			Util.allRoleSkillData[roleIndex][vMagic.size()-1][0]=magic.getIndex();
			Util.allRoleSkillData[roleIndex][vMagic.size()-1][1]=magic.getLevel();
		
        }
	}
	
	public void changeMagic(int index,Magic magic)
	{
		// An out-of-range index does nothing. Otherwise the replaced skill is freed, and for roles
		// the stored slot is rewritten.
		if (index>=0&&index<this.magic.size())
		{
			Magic temp=this.magic.elementAt(index);
			temp.free();
			this.magic.set(index, magic);
			if (isrole)
			{
				int roleIndex=getIndex()&0xffffff;
				Util.allRoleSkillData[roleIndex][index][0]=magic.getIndex();
				Util.allRoleSkillData[roleIndex][index][1]=magic.getLevel();
			}
		}
	}
	
	public void delMagic(Magic magic)
	{
		if (magic.isPassive())
		{
			addAttribute(magic.getAttribute(), magic.getValue(), false);	
		}
		magic.free();
		this.magic.removeElement(magic);
	}
	
	/**
	 * Removes the skill without calling free, then has Util.setMagicData rebuild the data for the
	 * skill's user index minus 1. An index outside the list makes Vector.elementAt throw.
	 */
	public void delMagic(int index) {
		Magic temp = magic.elementAt(index);
		if (temp.isPassive())
			addAttribute(temp.getAttribute(), temp.getValue(), false);
		magic.removeElement(temp);
		
		int roleIndex=temp.getUserIndex() - 1;
		Util.setMagicData(roleIndex);
	}

	
	public Magic getMagic(int index) {
		return magic.elementAt(index);
	}
	
	public void addHatred(int index,int hatred)
	{
		this.hatred.addHatred(index, hatred);
	}
	
	public HatredManagement getHatredManagement()
	{
		return hatred;
	}
	
	public void freeReadyMagic()
	{
		readyMagic=null;
	}
	
	/**
	 * Brings a role back to a living idle state with full hp: clears flags, focus and queued
	 * skills, ends every cooldown, and strips every stored effect.
	 */
	public void reSetRole()
	{
		this.win=false;
		this.dead=false;
		this.canfree=false;
		this.visible=true;
		this.readyMagic=null;
		this.hp=getMaxHp();
		alpha=0;
		setCoolover();
		setAction(1);
		this.sfocus=null;
		this.focus=null;
		this.state=0;
		this.xuanyun=false;
		this.kongju=false;
		this.wudi=false;
		this.wudinum=0;
		this.xuanyunnum=0;
		this.waitMagic.removeAllElements();
		int num=0;
		// Every pass removes an element, so a-num stays 0 and the loop empties spec from the
		// front; effects with reset set first reverse their two attribute changes.
		for (int a=0;a-num<spec.size();a++)
		{
			SpecialEffects temp=spec.elementAt(a-num);
			if (temp.reset())
			{
				addAttribute(temp.getAttType(),temp.getAtt(),!temp.add());
				addAttribute(temp.getAttType1(),temp.getAtt1(),!temp.add1());
			}
			switch (temp.getType())
			{
			case 0:
				xuanyun=false;
				setAction(sprite_action%2+ACTION_MOVE);
				state=0;
				break;	
			case 1:
				chenmo=false;
				break;	
			case 2:
				readyMagic=null;
				setAction(sprite_action%2+ACTION_MOVE);
				state=0;
				kongju=false;
				break;
			case 6:
				wudi=false;
				break;
			// A stored type-7 effect leaves the state-8 pose and state 8 in place, even though the
			// reset set state 0 above.
			case 7:
				setAction(sprite_action%2+10);
				state=8;
				readyMagic=null;
				break;		
			case 10:
				nothavehatred=false;
				break;
			}
			temp.free();
			spec.removeElementAt(a-num);
			num++;
		}
		// addHp turns sprite cycling off on death; this turns it back on.
		spx.setCycle(true);
	}
	

	public void createRole()
	{
        // Does for roles what the constructor does for non-roles: column 0 of the attack
        // reference's row is the attack pose, and attEff is built from the same reference.
        int table_index = Table.findData(Integer.toHexString((attack_show >> 24) << 24));

        attack_action = Table.getData(table_index,attack_show&0xFFFFFF,0);
        attEff = new Effects(attack_show,index,null);
		// Roles get their sprite only here, so createRole must run before runAI, Move or paint
		// touch spx.
		setSpx();
		this.visible=true;
		setCanSelect(true);
		this.kongju=false;
		this.wudi=false;
		this.xuanyun=false;
		this.chenmo=false;
		this.xuanyunnum=0;
		this.wudinum=0;
		this.focus=sfocus;
	}
	
	
	public void setCanSelect(boolean canSelect)
	{
		this.canSelect=canSelect;
	}
	
	/**
	 * The item goes into the slot given by getBody and both of its attributes are added;
	 * unEquipment subtracts the same two values. An attribute type of -1 has no effect.
	 */
	public void inEquipment(Goods equipment)
	{
		this.equipment[equipment.getBody()]=equipment;
		addAttribute(equipment.getAttribute1(), equipment.getValue1(), true);
		addAttribute(equipment.getAttribute2(), equipment.getValue2(), true);
	}
	
	public void unEquipment(Goods equipment)
	{
		addAttribute(equipment.getAttribute1(), equipment.getValue1(), false);
		addAttribute(equipment.getAttribute2(), equipment.getValue2(), false);
		this.equipment[equipment.getBody()]=null;
	}
	
	public Goods getEquipment(int body)
	{
		if (body>=0&&body<equipment.length)
			return equipment[body];
		return null;
	}
	
	/**
	 * Percent scaling with integer division: attack 80 with attackRate 125 gives 100.
	 */
	public int getAttack()
	{
		return attack*attackRate/100;
	}
	
	public int getDefind()
	{
		return defind*defindRate/100;
	}
	
	public int getCritRate()
	{
		return critRate;
	}
	
	/**
	 * Never below 1: ATTACKGAY 30 with attackgayRate 80 gives 24, and a rate of 0 still gives 1.
	 */
	public int getAttackGay()
	{
		return Math.max(ATTACKGAY*attackgayRate/100, 1);
	}
	
	public int getHp()
	{
		return hp;
	}
	
	public void setNotHaveHatred(boolean notHatred)
	{
		this.nothavehatred=notHatred;
	}
	
	public boolean isNotHaveHatred()
	{
		return nothavehatred;
	}
	
	public boolean iswudi()
	{
		return wudi;
	}

	public boolean isCanSelect()
	{
		if (dead)
			return false;
		return canSelect;
	}
	
	/**
	 * The cast applies to speed before the scaling: speed 5.7 with speedRate 150 gives 5*150/100 =
	 * 7.
	 */
	public int getSpeed()
	{
		return (int) speed*speedRate/100;
	}
	
	/**
	 * Fixed step in pixels per tick, used by moveToWinPos.
	 */
	public int getWinSpeed()
	{
		return 8;
	}
	
	/**
	 * Besides reporting a match, this restarts the timer of the first stored effect with the same
	 * index.
	 */
	private boolean haveSameSpec(int index)
	{
		boolean same=false;
		for (int a=0;a<spec.size();a++)
		{
			SpecialEffects temp=spec.elementAt(a);
			if (temp.getIndex()==index)
			{
				temp.reSetTime();
				same=true;
				break;
			}
		}
		return same;
	}
	
	/**
	 * Ages the stored effects by one step per call. A type-11 effect reapplies its attribute
	 * whenever canUpSPEC allows. An expired effect undoes its changes if reset is set, clears its
	 * status flag and is removed; every other effect gets update.
	 */
	public void updateSPEC()
	{
		int num=0;
		// a-num is the current entry's position after num removals, so removing one entry does not
		// skip the next.
		for (int a=0;a-num<spec.size();a++)
		{
			SpecialEffects temp=spec.elementAt(a-num);
			if (temp.getType()==11)
			{
				if (temp.canUpSPEC())
					addAttribute(temp.getAttType(),temp.getAtt(),temp.add());
			}
			if (temp.isCanFree())
			{
				if (temp.isChangePic())
					changeSpx=false;
				if (temp.reset())
				{
					addAttribute(temp.getAttType(),temp.getAtt(),!temp.add());
					addAttribute(temp.getAttType1(),temp.getAtt1(),!temp.add1());
				}
				switch (temp.getType())
				{
				case 0:
					if (!isboss)
					{
						// Overlapping type-0 effects each added to xuanyunnum; only the last one
						// to expire returns the object to its stand pose and state 0.
						xuanyunnum--;
						if (xuanyunnum<=0)
						{
							xuanyun=false;
							setAction(sprite_action%2+ACTION_MOVE);
							state=0;
						}
					}
					else
					{
						return;
					}
					break;	
				case 1:
					chenmo=false;
					break;	
				case 2:
					readyMagic=null;
					setAction(sprite_action%2+ACTION_MOVE);
					state=0;
					kongju=false;
					break;
				case 6:
					wudinum--;
					if (wudinum<=0)
					{
						wudi=false;
					}
					break;
				case 7:
					setAction(sprite_action%2+10);
					state=8;
					readyMagic=null;
					break;		
				case 10:
					nothavehatred=false;
					break;
				}
				temp.free();
				spec.removeElementAt(a-num);
				num++;
			}
			else
				temp.update();
		}
	}
	
	/**
	 * Advances every skill's cooldown. Non-roles cast any ready skill automatically unless chenmo
	 * is set; roles cast only through useMagic.
	 */
	public void updateMagic()
	{		
		for (int a=0;a<magic.size();a++)
		{
			Magic temp=magic.elementAt(a);
			temp.update();
			if (!isrole&&temp.canUse()&&!chenmo)
			{
				useMagic(temp);
			}
		}
	}

	private boolean isCanUse;
	
	public void setIsCanUse(boolean isCanUse)
	{
		this.isCanUse=isCanUse;
	}
	
	public boolean getIsCanUse()
	{
		return isCanUse;
	}
	
	public void setCoolover()
	{
		for (int a=0;a<magic.size();a++)
		{
			magic.elementAt(a).setCoolover();
		}
	}
	
	/**
	 * Works in two parts. First, a copy is stored when the effect lasts (a duration above 0, or
	 * getActionOver) and no effect with the same index is stored; a match has its timer refreshed
	 * instead. Bosses do not store type 0, and under wudi only effects with getGoalFocusMy are
	 * stored. Second, the same wudi rule gates the immediate attribute changes and the status
	 * switch below.
	 */
	public void addSPEC(SpecialEffects specEff)
	{
		if (specEff!=null&&!dead)
		{
			boolean added=false;
			if ((specEff.getContinuedTime()>0||specEff.getActionOver())&&!haveSameSpec(specEff.getIndex()))
			{
				if (!isboss||specEff.getType()!=0)
					if (!wudi||specEff.getGoalFocusMy())
					{
						spec.addElement(new SpecialEffects(specEff));
						added=true;
						if (specEff.isChangePic())
							this.changeSpx=true;
					}
			}
			if (!wudi||specEff.getGoalFocusMy())
			{
				addAttribute(specEff.getAttType(),specEff.getAtt(),specEff.add());
				addAttribute(specEff.getAttType1(),specEff.getAtt1(),specEff.add1());	
				switch (specEff.getType())
				{
				case 0://眩晕
					if (!isboss)
					{
						xuanyun=true;
						readyMagic=null;
						// Counted only when a copy was stored, so each stored type-0 effect is
						// matched by one decrement in updateSPEC.
						if (added)
							xuanyunnum++;	
						resetMove();
						setAction(sprite_action%2+ACTION_MOVE);
						state=0;
					}
					break;
				case 1://沉默
					if (!isboss)
					{
						// Interrupts a cast that is still in its readiness pose (state 6); a cast
						// already in state 7 continues.
						if (state==6)
						{
							sprite_action=sprite_action%2;
							state=0;
							readyMagic=null;
						}
						if (specEff.getContinuedTime()>0)
							chenmo=true;
					}
					break;	
				case 2://恐惧
					if (!isboss)
					{
						readyMagic=null;
						kongju=true;
					    // Picks a random wander point with x from 20 to 833 and y from getMapY()+2
					    // to 477. With mapY 200, %276 gives 0 to 275, plus 202, so y is 202 to
					    // 477.
					    attack_x = Math.abs(LSystem.rand.nextInt()%(814))+20;
					    attack_y = Math.abs(LSystem.rand.nextInt()%(480-CheckPoint.getMapY()-4))+CheckPoint.getMapY()+2;				
				        state = 9;
					}
					break;
				case 6://无敌
					wudi=true;
					if (added)
						wudinum++;
					break;	
				case 7://昏迷
					if (!isboss)
					{
						resetMove();
						setAction(sprite_action%2+10);
						state=8;
						readyMagic=null;
					}
					break;	
				case 9:
					// Asks cp for a random target, then keeps hatred only for the new focus.
					MartiaArsLegendView.cp.findRandAttackFocus(getUniquenessID());
		    		if (focus!=null)
		    			hatred.addAndFreeOtherHatred(focus.getIndex(), 0);
					break;
				case 10:
					MartiaArsLegendView.cp.findRandAttackFocus(getUniquenessID());
		    		if (focus!=null)
		    			hatred.addAndFreeOtherHatred(focus.getIndex(), 0);
					nothavehatred=true;
					break;
				}
			}
		}
	}
	
	/**
	 * Maps a type number to a stat: 0 attack, 1 attackRate, 2 defind, 3 defindRate, 4 speed, 5
	 * speedRate, 6 hp, 7 hp percent, 8 maxHp, 9 maxHpRate, 10 critRate, 11 expRate, 12 and 13 the
	 * skill cooldown values, 14 ATTACKGAY, 15 attackgayRate, 16 moneyRate and 17 reductionRate.
	 * add=false negates the value, so the same call undoes a bonus; -1 and unknown types change
	 * nothing.
	 */
	public void addAttribute(int type,int value,boolean add)
	{
		if (type==-1)
		{
			return;
		}
		if (!add)
			value=-value;
		switch (type)
		{
		case 0:
	 		attack+=value;
			break;
		case 1:
	 		attackRate+=value;
			break;
		case 2:
            defind+=value;
			break;
		case 3:
			defindRate+=value;
			break;
		case 4:
	 		speed+=value;
			break;	
		case 5:
	 		speedRate+=value;
			break;	
		case 6:
			addHp(value);
			break;	
		case 7:
			addRateHp(value);
			break;
		case 8:
			addMaxHp(value);
			break;
		case 9:
			addRateMaxHp(value);
			break;
		case 10:
			critRate+=value;
			break;	
		case 11:
			expRate+=value;
			break;	
		case 12:
			magicCoolTime+=value;
			for (int a=0;a<magic.size();a++)
			{
				Magic temp=magic.elementAt(a);
				temp.setdelCoolingTime(magicCoolTime);
			}
			break;	
		case 13:
			magicCoolTimeRate+=value;
			for (int a=0;a<magic.size();a++)
			{
				Magic temp=magic.elementAt(a);
				temp.setCoolTimeRate(magicCoolTimeRate);
			}
			break;	
		case 14:
			// The interval stats are subtracted, so a positive value means fewer ticks between
			// attacks.
			ATTACKGAY-=value;
			break;	
		case 15:
			attackgayRate-=value;
			break;
		case 16:
			moneyRate+=value;
			break;
		case 17:
			reductionRate+=value;
			break;	
		}
	}
	
	public int getMoneyRate()
	{
		return moneyRate;
	}
	
	/**
	 * Starts a cast, fixing the damage now from the current attack and crit. Skills with a
	 * readiness action enter state 6 with that pose; the rest go straight to state 7 with the cast
	 * pose. Setting frame 0 and clearing Endcycle restarts the animation, so runAI only sees the
	 * end of this one.
	 */
	private void changeUseMagic(Magic magic)
	{
		readyMagic=magic;
		readyMagic.setDamage(getAttack(),getCritRate());
		if (magic.isHaveReadyAction())
		{
			readytime=magic.getReadyTime();
			int dir=sprite_action%2;
			setAction(magic.getReadyAction()+dir);
			spx.setFrame(0);
			spx.Endcycle=false;
			state=6;
			readyMagic.playReadySound();
		}
		else
		{
			int dir=sprite_action%2;
			setAction(magic.getEffects().getRoleAttack()+dir);
			if (readyMagic.dontHaveAttackEffects())
			{
				// Skills without separate attack effects play their cast pose at delay 80; the end
				// of state 7 sets the delay back to 32.
				spx.setDelay(80);
			}
			spx.setFrame(0);
			spx.Endcycle=false;
			state=7;
			readyMagic.playMagicSound();
		}
	}
	
	/**
	 * Spawns the skill's Effects at the sprite's first collision box. Attack range 2 sends one to
	 * every selectable object on the chosen side. Roles aim at focus (or at sfocus for own-side
	 * skills when focus is null), or at themselves when no target is needed. Non-roles pick by
	 * getUSEFocus: 0 focus, 1 random, 3 getFastFocus.
	 */
	private void addEffects()
	{
		if (readyMagic!=null)
		{
			if (readyMagic.getEffects().getAttackRange()==2)
			{
				for (int a=0;a<MartiaArsLegendView.cp.xobjVec.size();a++)
				{
					XObject obj=MartiaArsLegendView.cp.xobjVec.elementAt(a);
					if (readyMagic.getGoalFocusMy())
					{
						if (isrole==obj.getIsRole()&&obj.isCanSelect())
						{
							Effects eff=new Effects(readyMagic.getEffects());
							eff.setPosition(spx.getCollidesX(0), spx.getCollidesY(0));
							eff.setMy(this,obj,readyMagic.getGoalFocusMy());
							CheckPoint.addEffets(eff);
						}	
					}
					else
					{
						if (isrole!=obj.getIsRole()&&obj.isCanSelect())
						{
							Effects eff=new Effects(readyMagic.getEffects());
							eff.setPosition(spx.getCollidesX(0), spx.getCollidesY(0));
							eff.setMy(this,obj,readyMagic.getGoalFocusMy());
							CheckPoint.addEffets(eff);
						}
					}
				}
			}
			else if (isrole)
			{
				Effects eff=new Effects(readyMagic.getEffects());
				eff.setPosition(spx.getCollidesX(0), spx.getCollidesY(0));
				if (readyMagic.needSelectFocus())
					eff.setMy(this,readyMagic.getGoalFocusMy()&&focus==null?sfocus:focus,readyMagic.getGoalFocusMy());
				else
					eff.setMy(this,this,true);
				CheckPoint.addEffets(eff);
			}
			else
			{
				Effects eff=new Effects(readyMagic.getEffects());
				switch (readyMagic.getUSEFocus())
				{
				case 0:
					eff.setMy(this,focus,readyMagic.getGoalFocusMy());
					break;
				case 1:
					eff.setMy(this,MartiaArsLegendView.cp.getRandFocus(getUniquenessID(),readyMagic.getGoalFocusMy()),readyMagic.getGoalFocusMy());
					break;
				case 3:
					eff.setMy(this,MartiaArsLegendView.cp.getFastFocus(getUniquenessID(),readyMagic.getGoalFocusMy()),readyMagic.getGoalFocusMy());
					break;
				}
				CheckPoint.addEffets(eff);
			}
		}		
	}
	
	/**
	 * Requests a skill. chenmo blocks the request, and a non-role that is already casting is
	 * refused, while a role may queue more. The skill starts cooling and waits in waitMagic. Roles
	 * also enter STATE_LIGHTNING with pose 14/15 (16/17 for index 134217728), become
	 * cp.lightningobj and play a fixed sound.
	 */
	public void useMagic(Magic magic)
	{		
		if (!chenmo)
			if (isrole||readyMagic==null)
			{
				magic.setCooling();	
				this.waitMagic.addElement(magic);       
				if (isrole)
				{
					int action=sprite_action%2+14;
					if (index==134217728)
						action+=2;
					setAction(action);
					state=99;
					MartiaArsLegendView.cp.lightningobj=this;
					MartiaArsLegendView.sound.playSound("ogg/" +Integer.toHexString(0x300002A)+ ".ogg",false,0);
				}
			}
	}
	
	/**
	 * Shows the same lightning pose without changing state, and only for a role in state 0.
	 */
	public void changeDianji()
	{
		if (isrole&&state==0)
		{
			int action=sprite_action%2+14;
			if (index==134217728)
				action+=2;
			setAction(action);
		}
	}
	
	/**
	 * Runs only when not casting, not chenmo, not xuanyun and not in STATE_LIGHTNING. Starts the
	 * first queued skill that can start now: one needing no target starts at once; with no focus,
	 * only an own-side skill; with a focus, any skill whose needMelee is false, and melee skills
	 * only while standing exactly on the attack point within reach. The rest stay queued.
	 */
	private void useWaitingMagic()
	{
		if (readyMagic==null&&!chenmo&&state!=99&&!xuanyun)
	    for (int a=0;a<waitMagic.size();a++)
	    {
	    	Magic magic=waitMagic.elementAt(a);
	    	if (!magic.needSelectFocus())
	    	{
	    		changeUseMagic(magic);
	    		waitMagic.removeElementAt(a);
	    		return;
	    	}
	    	else
	    	{
	    		if (focus==null)
	    		{
	    			if (magic.getGoalFocusMy())
	    			{
	    	    		changeUseMagic(magic);
	    	    		waitMagic.removeElementAt(a);
	    	    		return;
	    			}
	    		}
	    		else
	    		{
	    			if (!magic.needMelee())
	    			{
			    		changeUseMagic(magic);
			    		waitMagic.removeElementAt(a);
			    		return;
	    			}
	        		if ((int)x==attack_x&&(int)y==attack_y&&getisinAttackRange())
	        		{
	        			
	        			changeUseMagic(magic);
	    	    		waitMagic.removeElementAt(a);
	    	    		return;
	        		}
	    		}		
	    	}
	    }
	}
	
	/**
	 * Clones the effect's hit sprite only when it has one and effWithOBJ holds; paint plays it
	 * once at chest height.
	 */
	public void addUnderAttack(Effects eff)
	{
		if (eff.getUnderAttackSPX()!=null&&eff.effWithOBJ())
		{
			SpriteX attack_spx=new SpriteX(eff.getUnderAttackSPX());
			attack_spx.setAction(eff.getUnderAttackSpxAction());
			underAttack.add(attack_spx);
		}
	}
	
	public Vector<Magic> getMagic()
	{
		return magic;
	}
	
	/**
	 * False with no focus and always true for remote attackers. For melee, the rectangle passed to
	 * isWithCollision is attack_width wide on the facing side and 60 high around y; for example, x
	 * 400, attack_width 50 and an even facing give x 350 to 400.
	 */
	public boolean getisinAttackRange()
	{		
		boolean z=true;
		if (focus==null)
			z=false;
		else if (remote)
			z=true;
		else
		{
			if (sprite_action%2==0)
			{
				if (!Util.isWithCollision(focus.getBasicAttribute(BASIC_X), focus.getBasicAttribute(BASIC_Y), 1, 1, 
						(int)x-attack_width, (int)y-attack_height, attack_width, attack_height*2))
				{
					z=false;
				}
			}
			else
			{
				if (!Util.isWithCollision(focus.getBasicAttribute(BASIC_X), focus.getBasicAttribute(BASIC_Y), 1, 1,
						(int)x, (int)y-attack_height, attack_width, attack_height*2))
				{
					z=false;
				}
			}
		}
		return z;
	}
	
	public void saveFocusXY()
	{
		if (focus!=null)
		{
			focus_x=getFocus().getBasicAttribute(BASIC_X);
			focus_y=getFocus().getBasicAttribute(BASIC_Y);
		}
	}
	
	
	public int getFocusX()
	{
		return focus_x;
	}
	
	public boolean getisCanMove()
	{
		return canmove;
	}
		
	public int getFocusY()
	{
		return focus_y;
	}
	
	public void setState(int state)
	{
		this.state=state;
	}
	
	public int getState()
	{
		return state;
	}
	
	/**
	 * Manhattan distance from the given point: (10,0) to an object at (13,4) is 3+4 = 7.
	 */
	public int getFrom(int x,int y)
	{
		return Math.abs(x-(int)this.x)+Math.abs(y-(int)this.y);
	}
	
	/**
	 * Integer percent: hp 37 of 120 gives 30.
	 */
	public int getHpPercent()
	{
		return hp*100/getMaxHp();
	}
	
	public int getUniquenessID()
	{
		return obj_id;
	}
	
	public XObject getFocus()
	{
		return focus;
	}
	
	/**
	 * Melee only: puts attack_x and attack_y on the chosen side of the focus. With the focus at
	 * (500,300) and attack_width 60, LEFTCENTER gives (440,300) and RIGHTBOTTON gives (560,330).
	 * The object then enters state 1 unless xuanyun or kongju is set or its state is 6, 7, 8 or
	 * STATE_LIGHTNING.
	 */
	public void setAttackPos()
	{
		if (!remote)
			if (focus!=null)
			{
				int focus_x=focus.getBasicAttribute(BASIC_X);
				int focus_y=focus.getBasicAttribute(BASIC_Y);
				switch (attack_point)
				{
					case ATTACKPOINT_LEFTTOP:
						attack_x=focus_x-attack_width;
						attack_y=focus_y-attack_height;
						break;
					case ATTACKPOINT_LEFTCENTER:
						attack_x=focus_x-attack_width;
						attack_y=focus_y;
						break;
					case ATTACKPOINT_LEFTBOTTON:
						attack_x=focus_x-attack_width;
						attack_y=focus_y+attack_height;
						break;
					case ATTACKPOINT_RIGHTTOP:
						attack_x=focus_x+attack_width;
						attack_y=focus_y-attack_height;
						break;
					case ATTACKPOINT_RIGHTCENTER:
						attack_x=focus_x+attack_width;
						attack_y=focus_y;
						break;
					case ATTACKPOINT_RIGHTBOTTON:
						attack_x=focus_x+attack_width;
						attack_y=focus_y+attack_height;
						break;
				}
				if (!xuanyun&&!kongju&&state!=8&&state!=7&&state!=6&&state!=STATE_LIGHTNING)
				state=1;
			}
	}
	
	public void setAttackPoint(int point)
	{
		if (!remote)
		{
			attack_point=point;
			setAttackPos();
		}
	}
	
	public int getAttackPoint()
	{
		if (remote)
			return -1;
		return attack_point;
	}
	
	/**
	 * XOR: true only when the focus is on the other side.
	 */
	public boolean isCanAttack()
	{
		if (focus==null)
			return false;
		return isrole^focus.getIsRole();
	}
	
	public void saveFocus()
	{
		this.sfocus=this.focus;
	}
	
	/**
	 * When an object that cannot attack has its focus cleared and nothing is saved, the old focus
	 * is saved into sfocus first, so state 0 can return to it. On a real change, attack_width
	 * becomes the sum of half of each frame width, so 40 and 60 give 50. Remote non-roles with
	 * showType 0 pick a random firing spot (x 100 to 753, y 200 to 439) unless already standing on
	 * their attack point. Other remote objects fire from where they stand, and melee objects ask
	 * cp.selectAttackPoint and turn toward the focus.
	 */
	public void setFocus(XObject focus)
	{ 
		if (focus==null&&sfocus==null&&!getCanAttack())
		{
			saveFocus();
		}
		if (focus!=this.focus)
		{
			this.focus=focus;	
			if (focus!=null&&!isrole)
				hatred.setFocus(focus.getIndex());
			attack_width=0;			
			if (focus!=null)
			{	
				if (!isrole)
					hatred.setFocus(focus.getIndex());
				attack_width=frame_width/2+focus.frame_width/2;
				if (remote)
				{
					if (!isrole)
					{
						if (showType==0)
						{
							if ((int)x==attack_x&&(int)y==attack_y)
							{
								attack_x=(int)x;
								attack_y=(int)y;
							}
							else
							{
							    attack_x = Math.abs(LSystem.rand.nextInt()%(654))+100;
							    attack_y = Math.abs(LSystem.rand.nextInt()%(240))+200;
							}
						}
						else
						{
							attack_x=(int)x;
							attack_y=(int)y;
						}
					}
					else
					{
						attack_x=(int)x;
						attack_y=(int)y;
					}
				}
				else
				{
					MartiaArsLegendView.cp.selectAttackPoint(this);
					updateDir();
				}	
			}					
		}		
	}
	
	/**
	 * Hidden objects also count as dead.
	 */
	public boolean isDead()
	{
		return dead||!visible;
	}
	
	/**
	 * A negative amount starts the trailing-bar fade from the old hp. Reaching 0 clamps hp, clears
	 * the cast and enters the non-cycling death pose once, since state 4 blocks repeats. Hp above
	 * the maximum is clamped.
	 */
	public void addHp(int num)
	{
		if (num<0)
		{
			secondhp=hp;
			alpha=255;
		}
		hp+=num;
		if (hp<=0)
		{
			hp=0;	
			if (state!=4)
			{
				dead=true;
				readyMagic=null;
				sprite_action=sprite_action%2+6;
				spx.setAction(sprite_action);
				spx.setCycle(false);
				state=4;
			}
		}
		else if (hp>getMaxHp())
		{
			hp=getMaxHp();
		}
	}
	
	public void addRateHp(int num)
	{
		// Percent of maximum hp: 15 with a maximum of 200 adds 30.
		addHp(getMaxHp()*num/100);
	}
	
	public void addMaxHp(int num)
	{
		// Raising the maximum raises current hp by the same amount, without clamping.
		maxHp+=num;
		hp+=num;
	}

	/**
	 * Scales the maximum by the percent, then heals that percent of the new maximum.
	 */
	public void addRateMaxHp(int num)
	{
		maxHpRate+=num;
		addRateHp(num);
	}
	
	public int getMaxHp()
	{
		return maxHp*maxHpRate/100;
	}
	
	public void setUnder()
	{
		// Hit reactions are skipped while dead, already in state 5, or in state 8.
		if (dead||state==5)
			return;
		if (state==8)
		{
			return;
		}
		readyUnder=true;
	}
	
	public void upUnder()
	{
		// Only states 0 to 2 can be interrupted; the previous state is saved so that state 5 can
		// restore it.
		if (dead||!(state==1||state==0||state==2))
			return;
		if (dead)
		{
			readyUnder=false;
		}
		else
		{
			if (readyUnder)
			{
				sprite_action=sprite_action%2+8;
				spx.setAction(sprite_action);
				oldstate=state;
				readyUnder=false;
				state=5;
			}		
		}
	}
	
	public boolean isCrit(int crit)
	{
		// crit is a percent: the absolute value of rand%100 runs from 0 to 99, so crit 25 succeeds
		// for 25 of the 100 values and crit 0 never does.
		return Math.abs(LSystem.rand.nextInt()%100)<crit;
	}
	
	/**
	 * Type 0 is damage and type 1 is healing. The amount is at least 1 and doubled on a crit; type
	 * 0 is then scaled by reductionRate (a negative rate counts as 0) and ignored under wudi. For
	 * example, 40 with a crit and reductionRate 50 takes 80*50/100 = 40 hp.
	 */
	public void setUnderAttack(int damage,int type,XObject attobj,int crit)
	{
		if (dead)
			return;
		int max=Math.max(damage,1);
		if (isCrit(crit))
		{
			max=max+max;
		}
		switch (type)
		{
		case 0:
			if (!wudi)
			{
				int rate=reductionRate;
				if (reductionRate<=0)
					rate=0;
				int i=max*rate/100;
				secondhp=hp;
				alpha=255;
				hp-=i;
				if (hp<=0)
				{ 
					if (state!=4)
					{
						hp=0;
						dead=true;
						playDeadSound();
						sprite_action=sprite_action%2+6;
						spx.setAction(sprite_action);
						oldstate=4;
						state=4;
					}
				}
				else
				{
					playUnderSound();
					setUnder();
					if (attobj!=null&&attobj.getIsRole()&&!isrole&&canAttack)
					{
						// A non-role that can attack adds hatred for the role that hit it. It then
						// switches focus to the index that addHatred returns, unless nothavehatred
						// is set, it is casting, or it already targets that object.
						int index= hatred.addHatred(attobj.getIndex(),attobj.hatredCoefficient*i/100);
						if (!isNotHaveHatred()&&readyMagic==null&&(focus==null||(focus.getIndex()!=index)))
						{
							setFocus(MartiaArsLegendView.cp.getObj(index));
						}
					}
					// A role that can attack, with no focus, no walk left and no cast, turns on
					// its attacker.
					if (isrole&&canAttack&&attobj!=null&&focus==null&&attobj.isrole!=isrole&&getMoveTime()<=0&&readyMagic==null)
					{
						setFocus(attobj);
					}
				}
			}
			break;
		case 1:				
			// Healing ignores wudi and reductionRate and is clamped to the maximum.
			this.hp+=max;
			if (this.hp>=getMaxHp())
				this.hp=getMaxHp();
			break;
		}
	}

	public void setLasting(boolean lasting)
	{
		this.lasting=lasting;
	}
	
	public boolean getLasting()
	{
		return lasting;
	}
	
	public void setRole(boolean isrole)
	{
		this.isrole=isrole;
	}
	
	public boolean getIsRole()
	{
		return isrole;
	}
	
	/**
	 * Loads the shadow image through Cache, under a name from DataTransfer; freeSpx returns it.
	 */
	public void setShadow()
	{
		shadow=Cache.loadImageCach("assets/png/" + DataTransfer.getName(0x2000079)+".png");
	}
	
	private int shadowSpxIndex;
	
	public int getShadowSpxIndex()
	{
		return shadowSpxIndex;
	}
	
	/**
	 * Hiding also marks the object dead, and showing it clears that flag.
	 */
	public void setVisible(boolean visible)
	{
		this.visible=visible;
		dead=!visible;
	}
	
	/**
	 * True only after setSpx has loaded the sprite and while the object is visible; freeSpx clears
	 * it.
	 */
	public boolean getExistence()
	{
		return existence&&visible;
	}
	
	
    public void setNotStop(boolean notstop)
    {
        this.notStop = notstop;
    }
    
    public void setRunDir(int dir)
    {
    	this.runDir=dir;
    }
   
    /**
     * For ACTION_MOVE, var is {x step, y step, ticks}. The call is ignored when ticks is 0,
     * getSpeed is 0 or xuanyun is set; otherwise it replaces the current plan and enters state 1.
     */
    public void addAction(int type,float []var)
	{	
    	switch(type)
		{
		case ACTION_MOVE:
			if (!(var[2]==0)&&getSpeed()>0&&!xuanyun)
			{
				move[0]=var[0];
				move[1]=var[1];
				move[2]=0;
				move[3]=var[2];
				canmove=true;	
				state=1;
			}
			break;	
	    case ACTION_MAGIC:
			action[action_max][0]=type;				
			action[action_max][1]=var[0];
			action[action_max][2]=var[1];
			action[action_max][3]=0;
			action[action_max][4]=var[2];
			action_max++;
	    }		
	}
	   
    /**
     * True once every queued action row has been consumed, including when none were queued.
     */
    public boolean getActionOver()
    {
    	return action_index>=action_max;
    }


    public boolean getNotStop()
    {
        return this.notStop;
    }

    public void freeAction()
    {
        this.action_index = 0;
        this.action_max = 0;
    }

    public void runAction()
    {
    }

    public int getMoveTime()
    {
    	return (int)(move[3]-move[2]);
    }
    
    /**
     * Called from Move. The first tick sets the velocity through changeSpeed, and each later tick
     * only counts. When the count reaches the total, speed drops to 0 or xuanyun is set, the
     * velocity is zeroed and the plan ends. While casting, the counter is frozen.
     */
    public void runMove()
    {
        if (canmove&&!useingMagic())
    	{
  		    if (move[2]>=move[3]||getSpeed()<=0||xuanyun)
  		    {
  		    	changeSpeed(0,0);
		    	canmove=false;	
  		    }
  		    else 
  		    {
                if (move[2]==0)
                    changeSpeed(move[0],move[1]);  	              
                move[2]++;
  			}
    	}
    }

    public int getIndex()
    {
        return index;
    }
    
    /**
     * Draws the equipment in slot 0 over a role's body, using the sprite's current action, frame
     * and position.
     */
    public void paintEquitment(Graphics g,int x,int y,int action,int frame)
    {
    	if (isrole)
    	{
	    	if (equipment[0]!=null)
	    	{
	    		equipment[0].paint(g,spx.getAction(),spx.getFrame(), spx.getX(), spx.getY());
	    	}    	
    	}
    }
    
    private void paintEquitment(Graphics g)
    {

    	if (isrole)
    	{
	    	if (equipment[0]!=null)
	    	{
	            paintEquitment(g,spx.getAction(),spx.getFrame(), spx.getX(), spx.getY());
	    	}    	
    	}
    }
    
    private boolean changeSpx;
    
    /**
     * Draws in this order: effects with relationship 1 under the body, the shadow, the body (spx1
     * while changeSpx), wudispx while wuditime runs, slot-0 equipment, effects with relationship 0
     * at chest height, health bars while alive, hit sprites, and the lightning sprite in
     * STATE_LIGHTNING.
     */
    public void paint(Graphics g)
    {
        if (spx != null&&visible)
        {
        	int a;
        	for (a=0;a<spec.size();a++)
        	{
        		SpecialEffects sp = spec.elementAt(a);
        		if (sp.getRelationship()==1)
        		{
        			sp.setPosition((int)x,(int)y);
        			sp.paint(g);
        		}
        	}
		if (shadow!=null)
        	g.drawImage(shadow,(int)x-(shadow.getWidth() / 2), (int)y - (shadow.getHeight() / 2));
        	if (changeSpx&&spx1!=null)
        	{
        		spx1.setAction(spx.getAction());
        		spx1.setFrame(spx.getFrame());
        		spx1.setPosition((int)x,(int)y-z);
        		spx1.paint(g);
        	}
        	else
        	{
                spx.setPosition((int)x,(int)y-z);
                spx.paint(g);
        	}   
            if (wuditime>0)
            {
                wudispx.setPosition((int)x,(int)y-z-this.frame_height/2);	
            	wudispx.update();
            	wudispx.paint(g);
            }
            paintEquitment(g);
        	for (a=0;a<spec.size();a++)
        	{
        		SpecialEffects sp = spec.elementAt(a);	
        		if (sp.getRelationship()==0)
        		{
        			sp.setPosition((int)x,(int)y-this.frame_height/2);
        			sp.paint(g);
        		}
        	}    
        	if (!dead)
{
   		
			// The bars sit 10 pixels above the top of the frame, and the fill is proportional to
			// hp: a 100-pixel bar at 45 of 150 hp draws 30 pixels.
			g.drawImage(bloodback, (int)x-bloodback.getWidth() / 2,(int)y-spx.getFrameHeight()-10-z-bloodback.getHeight());
			// The trailing bar is drawn at the width of secondhp with opacity alpha, so the lost
			// part fades after a hit.
			g.drawImageEx(secondblood, (int)x-secondblood.getWidth() / 2,(int)y-z-spx.getFrameHeight()-10-secondblood.getHeight(), secondblood.getWidth()*secondhp/getMaxHp(), secondblood.getHeight(),0, 0, 0, 0,alpha, 1.0f);
			if (isrole)
			{
			    g.drawImage(bloodrole, (int)x-bloodrole.getWidth() / 2,(int)y-z-spx.getFrameHeight()-10-bloodback.getHeight(), bloodrole.getWidth()*hp/getMaxHp(), bloodrole.getHeight(),0, 0);
			}
			else
			{
				g.drawImage(bloodenemy, (int)x-bloodenemy.getWidth() / 2,(int)y-z-spx.getFrameHeight()-10-bloodback.getHeight(), bloodenemy.getWidth()*hp/getMaxHp(), bloodenemy.getHeight(),0, 0);
			}
}
        	int temp=0;
        	// Same removal-offset pattern as updateSPEC; a hit sprite whose cycle has ended is
        	// drawn one last time and then dropped.
        	for (a=0;a-temp<underAttack.size();a++)
        	{
        		SpriteX spr=underAttack.elementAt(a-temp);
                spr.setPosition((int)x,(int)y-this.frame_height/2);
        		spr.paint(g);
        		if (spr.Endcycle)
        		{
        			underAttack.removeElementAt(a-temp);
        			temp++;
        		}
        		else
        			spr.update();
        	}
        	if (state==STATE_LIGHTNING)
        	{
        		lightning.setPosition((int)x,(int)y);
        		lightning.update();
        		lightning.paint(g);
        	}
        }
    }
    

	public void setStand()
	{
		setAction(sprite_action%2);
	}

	public void playUnderSound()
	{
		if (undersound>=0)
		    MartiaArsLegendView.sound.playSound("ogg/" + Integer.toHexString(undersound)+".ogg", false,index);
	}
	
	public void playSound()
	{
		if (attacksound>=0)
		    MartiaArsLegendView.sound.playSound("ogg/" + Integer.toHexString(attacksound)+".ogg", false,index);
	}
	
	public void playDeadSound()
	{
		if (deadsound>=0)
		    MartiaArsLegendView.sound.playSound("ogg/" + Integer.toHexString(deadsound)+".ogg", false,index);
	}

    /**
     * Plays the attack sound and switches to the attack pose (attack_action) in the current
     * facing.
     */
    public void setAttack()
    {
    	playSound();
        setAction(sprite_action%2+attack_action);
    }

    public int getX()
    {
        return (int) x;
    }

    public int getY()
    {
        return (int) y;
    }

    /**
     * Re-aims when the focus has moved since saveFocusXY (melee only, and not in state 9), then
     * plans a straight walk at getSpeed per tick. A target 30 right and 40 down at speed 5 gives
     * length 50 and time 10, so steps of (3,4) for 10 ticks; a gap shorter than one tick is
     * covered in a single step.
     */
    public void moveToAttack()
    {
        if (getFocus() != null&&getSpeed()>0)
        {
            if ((getFocusX() != getFocus().getBasicAttribute(BASIC_X) ||
                getFocusY() != getFocus().getBasicAttribute(BASIC_Y)) && 
                !remote && state != 9)
            {
                    setAttackPos();
            }
            int my_x = getBasicAttribute(BASIC_X);
            int my_y =  getBasicAttribute(BASIC_Y);
            if (my_x!= attack_x || my_y != attack_y)
            {
                double length = Math.sqrt(Math.pow(attack_x - my_x, 2) +
                                          Math.pow(attack_y - my_y, 2));
                float time = (float) (length / getSpeed());

              if (time < 1f)
              {
				addAction(ACTION_MOVE
				, new float[]{attack_x-my_x, attack_y-my_y, 1});
			}
                else
                {
				addAction(ACTION_MOVE, new float[]{(attack_x - my_x) / time
				, (attack_y - my_y) / time, (int) time});
                }
            }
        }
    }

    /**
     * Returns true while standing on the victory point. Otherwise it plans a walk at getWinSpeed
     * only once the previous plan is used up, so a walk is not restarted partway.
     */
    public boolean moveToWinPos()
    {
    	boolean z=false;
        int my_x = getBasicAttribute(BASIC_X);
        int my_y = getBasicAttribute(BASIC_Y);
        if (my_x == attack_x && my_y ==  attack_y)
        {
        	z=true;
        }
        else
        {
	        if ((getMoveTime() <= 0))
	        {
	            double length = Math.sqrt(Math.pow(attack_x - my_x, 2) +
	                                      Math.pow(attack_y - my_y, 2));
	            float time = (float) (length / getWinSpeed());
	            if (time < 1f)
	            {
				addAction(ACTION_MOVE, new float[]
				                       {
				                       attack_x-my_x, attack_y-my_y,
				                       1
				                       });
			}
	            else
	            {
				addAction(ACTION_MOVE, new float[]
				                       {
				                       (attack_x - my_x) / time,
				                       (attack_y - my_y) / time,
				                       (int) time
				                       });
	            }
	        }
        }       
        return z;
    }

    /**
     * Zeroing the total makes getMoveTime non-positive, so runMove ends the plan on its next call.
     */
    public void resetMove()
    {
        move[3] = 0;
        this.speed_x = 0;
        speed_y = 0;
    }

	public int getShowType()
	{
		return showType;
	}
	
	public boolean getIsRemote()
	{
		return remote;
	}
	
	public boolean useingMagic()
	{
		return readyMagic!=null;
	}
    
    /**
     * Drops targets and cancels any cast and walk; state 1 with win set makes runAI walk to this
     * point and then stand.
     */
    public void setWinPos(int x,int y)
    {
    	this.attack_x=x;
    	this.attack_y=y;
    	this.focus=null;
    	this.sfocus=null;
    	this.win=true;
    	resetMove();
    	state=1;
		readyMagic=null;
    }
    
   /**
    * Skipped while casting. With showType 0 the object drops its targets and walks to a random
    * point (x 100 to 753, y 200 to 439); other show types jump there directly.
    */
   public void setRandomPos()
    {
	   if (readyMagic==null)
	   {
            if (showType == 0)
            {
             	attack_x = Math.abs(LSystem.rand.nextInt()%(654))+100;
             	attack_y = Math.abs(LSystem.rand.nextInt()%(240))+200;
             	focus=null;
             	sfocus=null;
             	resetMove();
             	state=1;
            }
            else
            {
	    		x = Math.abs(LSystem.rand.nextInt()%(654))+100;
	    		y = Math.abs(LSystem.rand.nextInt()%(240))+200;
             	attack_x = (int)x;
             	attack_y = (int)y;
            }
	   }
    }
   
    public boolean isInWinPos()
    {
    	return attack_x==(int)x&&attack_y==(int)y;
    }
    
    public void removeallEvent()
    {
    	hpEvent.removeAllElements();
    	timeEvent.removeAllElements();
    }
  
	/**
	 * Non-roles only, and not while casting. Each entry whose threshold is at or above the current
	 * percent runs its script once and is removed: at 40% hp, an entry at 50 fires and an entry at
	 * 30 stays.
	 */
	public void runHpEvent()
	{
		if (!isrole&&readyMagic==null)
		{
			int temp=0;
			int size=hpEvent.size();
			for (int a=0;a<size;a++)
			{
				int [] event=hpEvent.elementAt(a-temp);
				if (getHpPercent()<=event[0])
				{
					MartiaArsLegendView.addScript(event[1],this,null,null);
					hpEvent.removeElementAt(a-temp);
					temp++;
				}	
			}
		}
	}
    
	/**
	 * Paused in state 10 and while casting. Each call advances every counter. On reaching the
	 * interval, the script runs, the counter restarts, and firings left drops by one unless it is
	 * -1; the entry is removed once it reaches 0 or below.
	 */
	public void runTimeEvent()
	{
		if (!isrole&&readyMagic==null&&state!=10)
		{
			int temp=0;
			for (int a=0;a-temp<timeEvent.size();a++)
			{
				int [] event=timeEvent.elementAt(a-temp);
				event[2]++;
				if (event[2]>=event[0])
				{
					MartiaArsLegendView.addScript(event[1],this,null,null);
					event[2]=0;
					if (event[3]!=-1)
					{
						event[3]--;
						if (event[3]<=0)
						{
							timeEvent.removeElementAt(a-temp);
                            temp++;
                        }
	                }
		        }
	        }
        }
	}
	
	    public boolean isCanFree()
    {
    	return canfree;
    }  
    
	/**
	 * Only states 1 and 9 move, by the velocity set through changeSpeed, and xuanyun freezes the
	 * position. Remote objects in state 2 only turn toward their focus. The sprite is placed at
	 * ground level, and paint lifts it by z.
	 */
	public void Move()
	{
		if (getExistence()==true)
		{
			if ((state==1||state==9))
			{
				updateDir();
				runMove();
				if (!xuanyun)
				{
					x+=speed_x;
					y+=speed_y;
				}
			}
			else if (remote&&state==2)
				updateDir();
	        runAction();
			if (spx != null)
	        {
	            spx.update();
	            spx.setPosition((int)x,(int)y);
	        }
		}
	}

	private boolean nothavehatred;
	
	/**
	 * One step of behaviour per call: decays wudi and the trailing bar, then, for existing
	 * objects, handles death, events, auto-targeting, the entrance, effects and the state machine.
	 */
	public void runAI()
	{
		updatewudi();
		if (alpha>0)
		{
			alpha-=10;
			if (alpha<0)
				alpha=0;
		}
		
		 if (getExistence())
         {
       	 // Once the role's lightning pose has played through, it returns to the stand pose.
       	 if (isrole)
       	 {
       		 int action=sprite_action%2+14;
       	        if (index==134217728)
       	        	action+=2;
                 if (sprite_action/2==action/2&&spx.Endcycle)
                 {
                	 spx.setAction(sprite_action%2);              	
                 }
       	 }
       	 // Dead objects are forced into state 4 with the death pose.
       	 if (this.dead&&state!=4)
       	 {
       		 state=4;
       		 setAction(sprite_action%2+6);
       	 }
       	 if (state==4)
       	 {
       		 // Pose group 3 is actions 6 and 7.
       		 if (spx.getAction()/2!=3)
       			setAction(sprite_action%2+6);
       		 if (spx.Endcycle)
       		canfree=true;
       	 }
       	 else
       	 {
       	 runTimeEvent();
       	 runHpEvent();
       	 // While cp.state is 0, a role that can attack, with no walk left and no focus, takes the
       	 // first selectable object of the other side that has x between 0 and 854 and lies within
       	 // 300 pixels horizontally and 200 vertically.
       	 if (MartiaArsLegendView.cp.state==0)
     	 {
       		 if ((isrole)&&(canAttack)&&(getMoveTime()<=0)&&focus==null)
       		 {
             	  for (int a=0;a<MartiaArsLegendView.cp.xobjVec.size();a++)
             	  {
             		  XObject obj=MartiaArsLegendView.cp.xobjVec.elementAt(a);
     				  if (obj.getIsRole()!=getIsRole()&&obj.canSelect&&obj.getX()>=0&&obj.getX()<=854&&Math.abs(obj.getX()-getX())<300&&Math.abs(obj.getY()-getY())<200)
     				  {
     					  	setFocus(obj);
     					  	break;
     				  }
             	  }
       		 }
     	 }

       	 // Falling entrance: the walk pose shows while z drops by 20 per call, which takes 43
       	 // calls from 854. On landing, if no attack point is set (0,0), the current position
       	 // becomes the attack point and the object becomes selectable.
       	 if (z>0)
       	{
       		if (sprite_action/2!=1)
       			setAction(2);

   			z-=20;
	   		if (z<=0)
	   		{
	   			z=0;
		 		if (attack_x==0&&attack_y==0)
		 		{
					attack_x=(int)x;
					attack_y=(int)y;
					this.canSelect=true;
				}
	   		}
       	}
       	 else
       	 {
       	 // showType 2 entrance: waits for the current animation to end, then stands in state 0 and
       	 // sets depth to 1, so this runs only once.
       	 if (showType==2&&depth==0)
       	 {
       		 if (spx.Endcycle)
       		 {
                  setAction(sprite_action%2);
                  state=0;
                  depth=1;
       		 }
       	 }
       	 else
       	 {
         // A dead focus is dropped, and a non-role that is not casting retargets to the object
         // with the most hatred.
         if (focus!=null&&focus.isDead()&&!dead)
         {
        	 focus=null;
        	 if (!isrole&&readyMagic==null)
        	    setFocus(MartiaArsLegendView.cp.getObj(hatred.getBiger()));
         }
	    	  // While alive, queued skills start first, then effects age, cooldowns advance and
	    	  // pending hits play, in that order.
	    	  if (!dead)
	    	  {
	            useWaitingMagic();      
	            updateSPEC();
				updateMagic();
	    	  	upUnder();
	    	  }
	    	  if (state!=3)
	    		  attack_gay++;
	         switch (state)
	         {
	             case 0://等待
	            	// A saved focus is restored only for objects that cannot attack.
	            	if (sfocus!=null&&!getCanAttack()&&sfocus!=null)
	            	{
	            		setFocus(sfocus);
	            		sfocus=null;
	            	}
	                if (focus!=null&&!xuanyun)
	                {
	                    state = 1;
	                }
	                if (!isrole&&focus==null&&!xuanyun)
	                {
	                	if (canAttack)
	                    MartiaArsLegendView.cp.findRandAttackFocus(getUniquenessID());	     	
	                	else
	                	MartiaArsLegendView.cp.findTreatFocus(getUniquenessID());
	                }
	                break;
	             case 1://走路
	            	 // Victory walk: once at the point, the object shows stand pose 1 and goes to
	            	 // state 0.
	            	 if (win)
	            	 {
	            	     if (moveToWinPos())
	            	     {
	                    	setAction(1);
	                    	state=0;   
	                    	win=false;	 
	            	     }  
	            	 }
	            	 else
	            	 {
	        		 // A role that has a non-remote focus in reach, which also targets it, stops
	        		 // where it stands and switches to state 2.
	        		 if (isrole&&getisinAttackRange()&&focus.getFocus() != null && focus.getFocus().equals(this)&&!focus.remote) 
	        		 {
	                 resetMove();
	                 attack_x=(int)x;
	                 attack_y=(int)y;
	                 setAction(sprite_action%2);
	                 state = 2; //Move > Attack
	        		 } 
	        		 else
	        		 {
	            	// Objects that cannot attack, or remote objects, with showType other than 0
	            	// keep their current spot as the attack point.
	            	if ((!canAttack||remote)&&showType!=0)
	            	{
	            		attack_x=(int)x;
	            		attack_y=(int)y;
	            	}
	                moveToAttack();

                // With no focus and no walk left, the object stands in state 0.
                if ( (getMoveTime() <= 0)&&focus==null)
                {
                	setAction(sprite_action%2);
                    speed_y = 0;
                    speed_x = 0;
                    state = 0; //Move > Wait
                }
                
                if (!getisinAttackRange()) 
                {
               	 setAttackPos();
                }
                else if (focus!=null)
                {	               
                	// Standing on the attack point within reach: stop and enter state 2.
                	if ((int)x==attack_x&&(int)y==attack_y)
                	{
                        setAction(sprite_action%2);
	                    speed_y = 0;
	                    speed_x = 0;
                		state=2;                	
                    }
                	else if (!isrole&&canAttack&&!remote&&(focus.getMoveTime()>0)&&getisinAttackRange()) 
                	{	                	
                		setAction(sprite_action%2);
	                    speed_y = 0;
	                    speed_x = 0;
                		state=2; 
                	}
                } 	        		 
	        }
	            	 }
	                break;
	            case 2://待攻击
	            	if (focus==null||focus.isDead())
	            	{
	            		setAction(sprite_action%2);
	            		state=0;
	            	}
	            	else if ((attack_gay >= getAttackGay())&&getisinAttackRange()) 
	            	{
	            		setAttack();
	            		state = 3;   
	            	}
	            	else if (!getisinAttackRange()) 
	            	{
	            		setAttackPos();
	            	}
	            	else if (focus.getMoveTime() <= 0)
	            	{
	            		if (!isrole&&focus.isrole!=isrole&&!remote)
	            		setAttackPos();	            		
	            	}
	            	
	                break;
	            case 3://攻击
	            	// Damage lands on animation frames that have a collision box. Remote objects
	            	// spawn a copy of attEff; melee objects hit directly if still in reach.
	            	// Objects that can attack deal attack minus the focus's defind as type 0,
	            	// floored to 1 in setUnderAttack (50 against 65 gives 1); the others heal by
	            	// their full attack as type 1.
	            	if (spx.getCollidesCount()>0)
	            	{
		            	if (remote)
			            {
			            	if (focus!=null||!canAttack)
			            	{
			            		Effects eff=new Effects(this.attEff);
				            	eff.setPosition(spx.getCollidesX(0),spx.getCollidesY(0));
				            	eff.setMy(this,focus,!canAttack);
				            	eff.setdamage(canAttack?getAttack()-focus.getDefind():getAttack(), canAttack?0:1, getCritRate());
				            	CheckPoint.addEffets(eff);
			            	}
	            			
			            }
			            else if (getisinAttackRange())
			            {
			            	if (focus!=null&&!focus.isDead())
			                {
			            		this.attEff.playSound();
			            		focus.setUnderAttack(canAttack?getAttack()-focus.getDefind():getAttack(),canAttack?0:1,this,getCritRate());
			            		focus.addUnderAttack(attEff);
			            	}          
			            }
	    			}
	            	// At the end of the animation, the interval counter resets and the object
	            	// stands in state 2. Non-roles that cannot attack look for a new target, and
	            	// attackers with attackMode 1 or 3 retarget.
	            	if (spx.Endcycle)
	            	{
                        attack_gay=0;
                        setStand();
                        state=2;
                        if (!canAttack&&!isrole)
                        {
                        	MartiaArsLegendView.cp.findTreatFocus(getUniquenessID());
                        }
                        if (attackMode!=0&&canAttack&&!isrole)
                        {
                        	switch (attackMode)
                        	{
                        	case 1:
								MartiaArsLegendView.cp.findRandAttackFocus(getUniquenessID());
								break;
								
                        	case 3:
								setFocus(MartiaArsLegendView.cp.getFastFocus(getUniquenessID(),false));
								break;
                        	}
                        }
	            	}
	                break;
	            case 4://死亡
		            if (spx.Endcycle)
		            {
		            	canfree=true;
		            }
	                break;
	    		// At the end of the hit reaction, the pose group of the saved state comes back
	    		// (stand for 0, 2 and 5, walk for 1, group 2 for 3) and the object returns to that
	    		// state; a saved 5 becomes 0.
	    		case 5://被击
    			if (spx.Endcycle)
        		{
                    switch(oldstate)
                    {
                        case 0:
                        	sprite_action =sprite_action%2;
                            break;
                        case 1:
                        	sprite_action =sprite_action%2 + 2;
                            break;
                        case 2:
                        	sprite_action =sprite_action%2 ;
                            break;
                        case 3:
                        	sprite_action =sprite_action%2+4;
                            break;
                        case 5:
                        	sprite_action =sprite_action%2;
                            oldstate = 0;
                            break;
                    }
                    state = oldstate;
                    setAction(sprite_action);
                }
	    			break;	  
	    		// After the readiness animation, the cast pose starts and state 7 follows;
	    		// readyMagic must still be set at this point.
	    		case 6://施法准备
	    			if (spx.Endcycle)
	    			{
    				int dir=sprite_action%2;
    				setAction(readyMagic.getEffects().getRoleAttack()+dir);   
    			 	state=7;   
    			 	readyMagic.playMagicSound();
	    			}  				 		
	            	break;
	    		// Hits land on collision frames. Skills without separate effects apply directly
	    		// according to getAttackRange: 0 hits the focus; 1 hits every living object of the
	    		// chosen side whose 50x30 box around its sprite meets the collision box; 2 hits
	    		// every living object of that side. Other skills spawn their effects through
	    		// addEffects.
	    		case 7://攻击
	            	if (spx.getCollidesCount()>0)
	            	{      
	            		if (readyMagic.dontHaveAttackEffects())
	            		{
	            			switch (readyMagic.getAttackRange())
	            			{
	            			case 0:
								 if (focus!=null&&!focus.isDead())
								 {
									 readyMagic.getEffects().playSound();
									 // A SPEC of type 5, or any SPEC from an own-side skill, goes
									 // on the caster; otherwise it goes on the target. Damage type
									 // 2 deals nothing.
									 if (readyMagic.getSPEC()!=null)
									 {
										 if (readyMagic.getSPEC().getType()==5)
										 {
											 addSPEC(readyMagic.getSPEC());
										 }
										 else if (readyMagic.getGoalFocusMy())
										 {
											 addSPEC(readyMagic.getSPEC());
										 }
										 else
										 {
											 focus.addSPEC(readyMagic.getSPEC()); 
										 }
									 }
									 if (readyMagic.getDamageType()!=2)
									 {
										 focus.setUnderAttack(readyMagic.getDamage(),readyMagic.getDamageType(),this,readyMagic.getCritRate());
										 focus.addUnderAttack(attEff);  
									 }
								    				 
								 }
	            				break;
	            			case 1:
	            				for (int a=0;a<MartiaArsLegendView.cp.xobjVec.size();a++)
	            				{
	            					XObject obj=MartiaArsLegendView.cp.xobjVec.elementAt(a);
	            					if (readyMagic.getGoalFocusMy())
	            					{
	            						if (!obj.isDead()&&isrole==obj.isrole&&Util.isWithCollision(spx.getCollidesX(0), spx.getCollidesY(0), spx.getCollidesWidth(0), spx.getCollidesHeight(0), obj.getSpr().getX()-25, obj.getSpr().getY()-15, 50, 30))
	            						{
					            			 readyMagic.getEffects().playSound();
											 if (readyMagic.getSPEC()!=null)
											 {
												 if (readyMagic.getSPEC().getType()==5)
												 {
													 addSPEC(readyMagic.getSPEC());
												 }
												 else if (readyMagic.getGoalFocusMy())
												 {
													 addSPEC(readyMagic.getSPEC());
												 }
												 else
												 {
													 obj.addSPEC(readyMagic.getSPEC()); 
												 }
											 }
											 if (readyMagic.getDamageType()!=2)
											 {
												 obj.setUnderAttack(readyMagic.getDamage(),readyMagic.getDamageType(),this,readyMagic.getCritRate());  
												 obj.addUnderAttack(attEff); 
											 }
	            						}
	            					}
	            					else
	            					{		            				
	            						if (!obj.isDead()&&isrole!=obj.isrole&&Util.isWithCollision(spx.getCollidesX(0), spx.getCollidesY(0), spx.getCollidesWidth(0), spx.getCollidesHeight(0), obj.getSpr().getX()-25, obj.getSpr().getY()-15, 50, 30))
	            						{
	    				            		 readyMagic.getEffects().playSound();
											 if (readyMagic.getSPEC()!=null)
											 {
												 if (readyMagic.getSPEC().getType()==5)
												 {
													 addSPEC(readyMagic.getSPEC());
												 }
												 else if (readyMagic.getGoalFocusMy())
												 {
													 addSPEC(readyMagic.getSPEC());
												 }
												 else
												 {
													 obj.addSPEC(readyMagic.getSPEC()); 
												 }
											 }
											 if (readyMagic.getDamageType()!=2)
											 {
												 obj.setUnderAttack(readyMagic.getDamage(),readyMagic.getDamageType(),this,readyMagic.getCritRate());  
												 obj.addUnderAttack(attEff); 
											 }
	            						}
	            					}			            					
	            				}
	            				break;
	            			case 2:
	            				for (int a=0;a<MartiaArsLegendView.cp.xobjVec.size();a++)
	            				{
	            					XObject obj=MartiaArsLegendView.cp.xobjVec.elementAt(a);
	            					
	            					if (readyMagic.getGoalFocusMy())
	            					{
	            						if (!obj.isDead()&&isrole==obj.isrole)
	            						{
	            				            readyMagic.getEffects().playSound();
											 if (readyMagic.getSPEC()!=null)
											 {
												 if (readyMagic.getSPEC().getType()==5)
												 {
													 addSPEC(readyMagic.getSPEC());
												 }
												 else if (readyMagic.getGoalFocusMy())
												 {
													 addSPEC(readyMagic.getSPEC());
												 }
												 else
												 {
													 obj.addSPEC(readyMagic.getSPEC()); 
												 }
											 }		 
											 if (readyMagic.getDamageType()!=2)
											 {
												 obj.setUnderAttack(readyMagic.getDamage(),readyMagic.getDamageType(),this,readyMagic.getCritRate());  
												 obj.addUnderAttack(attEff); 
											 }
	            						}
	            					}
	            					else
	            					{
	            						if (!obj.isDead()&&isrole!=obj.isrole)
	            						{
	            				            readyMagic.getEffects().playSound();
											 if (readyMagic.getSPEC()!=null)
											 {
												 if (readyMagic.getSPEC().getType()==5)
												 {
													 addSPEC(readyMagic.getSPEC());
												 }
												 else if (readyMagic.getGoalFocusMy())
												 {
													 addSPEC(readyMagic.getSPEC());
												 }
												 else
												 {
													 obj.addSPEC(readyMagic.getSPEC()); 
												 }
											 }
											 if (readyMagic.getDamageType()!=2)
											 {
												 obj.setUnderAttack(readyMagic.getDamage(),readyMagic.getDamageType(),this,readyMagic.getCritRate());  
												 obj.addUnderAttack(attEff); 
											 }
	            						}
	            					}
	            				}
	            				break;
	            			}
	            			
	            		}
	            		else
	            		{
	            			addEffects();	
		            	}
	            	}

	   			 	// At the end of the cast, the object takes the walk pose at delay 32, enters
	   			 	// state 1 and clears readyMagic, so moving and retargeting resume.
	   			 	if (spx.Endcycle)
	   			 	{
        				spx.setAction(sprite_action%2+2);
    			 		spx.setDelay(32);
	        			state=1;	
	        			readyMagic=null;	
	   			 	}
	            	break;
	    		// State 8 lasts one cycle of its pose, after which the object stands in state 0.
	    		case 8://昏迷
	    			if ( spx.Endcycle)
	    			{
	    				spx.setAction(sprite_action%2);
	        			state=0;
	    			}
	    			break;
	    		// While kongju is set, the object wanders to a fresh random point each time it
	    		// reaches one, and returns to state 0 once updateSPEC clears kongju.
	    		case 9://恐惧
		    		if (((int)x==attack_x&&(int)y==attack_y))
		    		{
		    		    attack_x = Math.abs(LSystem.rand.nextInt()%(814))+20;
		    		    attack_y = Math.abs(LSystem.rand.nextInt()%(480-CheckPoint.getMapY()-4))+CheckPoint.getMapY()+2;	
		    		}
		    		moveToAttack();
		        	if (!kongju)
		        	{
		        		state=0;
		        	}
		        	break;
	            // The end of the lightning sprite's cycle ends the pose: cp.lightningobj is
	            // released, the sprite is rewound for its next use, and the object returns to
	            // state 0.
	            case STATE_LIGHTNING://雷电
	            		if (lightning.Endcycle)
	            		{
	    	    		MartiaArsLegendView.cp.lightningobj=null;
	    	    		setAction(sprite_action%2);
	    	    		lightning.setFrame(0);
	    				lightning.Endcycle=false;
	    	    		state=0;        
	            		}
	            		break;
	            }
     	 }
       	 	}
         }
	}
	
	}
    /**
     * Out-of-range indices are ignored. Within one pose group (a facing flip) the frame is kept,
     * so turning does not restart the animation: going from 2 to 3 keeps the frame, while 2 to 4
     * starts at 0.
     */
    public void setAction(int index)
    {
    	if (index>=0&&index<spx.getActionCount())
    	{
    		int temp=0;
    		if (sprite_action/2==index/2)
    			temp=spx.getFrame();
                sprite_action = index;
                spx.setAction(index);
                spx.setFrame(temp);
    	}
    }
  
    /**
     * Coordinates and speeds are truncated to int; BASIC_NAME and unknown keys return -1.
     */
    public int getBasicAttribute(int index)
    {
    	switch (index)
    	{
		case BASIC_ID:
			return id;
		case BASIC_X:
			return (int)x;
		case BASIC_Y:
			return (int)y;
		case BASIC_SPRITEID:
			return sprite_id;
		case BASIC_SPRITEACTION:
			return sprite_action;
		case BASIC_RECTWIDTH:
			return width;
		case BASIC_RECTHEIGHT:
			return height;
		case BASIC_SCRIPT:
			return move_script;
		case BASIC_SPEEDX:
			return (int)speed_x;
		case BASIC_SPEEDY:
			return (int)speed_y;
		case BASIC_GRAVITY:
			return gravity;
		case BASIC_SPEED:
			return (int)speed;
		case BASIC_DIR:
			return dir;
		case BASIC_DEPTH:
			return depth;
		case BASIC_Z:
			return z;
    	}
		return -1;
    	
    }
    
    /**
     * BASIC_SPRITEACTION sets only the field and does not switch the sprite the way setAction
     * does.
     */
    public void setBasicAttribute(int index,int value)
    {
    	switch (index)
    	{
		case BASIC_ID:
			id=value;
			break;
		case BASIC_X:
			x=value;
			break;
		case BASIC_Y:
			y=value;
			break;
		case BASIC_SPRITEID:
			sprite_id=value;
			break;
		case BASIC_SPRITEACTION:
			sprite_action=value;
			break;
		case BASIC_RECTWIDTH:
			width=value;
			break;
		case BASIC_RECTHEIGHT:
			height=value;
			break;
		case BASIC_SCRIPT:
			move_script=value;
			break;
		case BASIC_SPEEDX:
			speed_x=value;
			break;
		case BASIC_SPEEDY:
			speed_y=value;
			break;
		case BASIC_GRAVITY:
			gravity=value;
			break;
		case BASIC_SPEED:
			speed=value;
			break;
		case BASIC_DIR:
			dir=value;
			break;
		case BASIC_DEPTH:
			depth=value;
			break;
		case BASIC_Z:
			z=value;
			break;
    	}
    }
    public boolean isHaveSpx()
    {
    	return spx!=null;
    }

    /**
     * Loads spx only once: in the sprite_id row, column 1 names the animation file and column 0
     * the image, both loaded through Cache; it also loads the shadow and marks the object as
     * existing. spx1 reuses the same animation with the image changespxid.
     */
    public void setSpx()
    {
    	if (spx==null)
    	{
            int data_index = Table.findData(Integer.toHexString((sprite_id >> 24) << 24));
            setShadow();
    		spx=new SpriteX(Cache.loadSprCach("sprite/" + Integer.toHexString(Table.getData(data_index,sprite_id&0xFFFFFF,1))+".sprite","assets/png/" + Integer.toHexString(Table.getData(data_index,sprite_id&0xFFFFFF,0)) + ".png"));
    		spx.setAction(sprite_action);
    		frame_width=spx.getFrameWidth();
    		frame_height=spx.getFrameHeight();
    		this.existence=true;
    	}
    	if (spx1==null&&changespxid!=-1)
    	{
            int data_index = Table.findData(Integer.toHexString((sprite_id >> 24) << 24));
       		spx1=new SpriteX(Cache.loadSprCach("sprite/" + Integer.toHexString(Table.getData(data_index,sprite_id&0xFFFFFF,1))+".sprite","assets/png/" + Integer.toHexString(changespxid) + ".png"));
       		spx1.setAction(sprite_action);
    	}
    }

    /**
     * Hex name of the animation file in the sprite_id row.
     */
    public String getSpxId()
    {
        int data_index = Table.findData(Integer.toHexString((sprite_id >> 24) << 24));
    	return Integer.toHexString(Table.getData(data_index,sprite_id&0xFFFFFF,1));
    }

    public void freeMagic()
    {
    	for (int a=0;a<magic.size();a++)
    	{
    		Magic m=magic.elementAt(a);
    		m.free();
    	}
    }
    
    /**
     * Returns the sprites and the shadow to Cache, frees attEff and clears existence. Skills are
     * freed only for non-roles, so roles keep theirs.
     */
    public void freeSpx()
    {
    	if (spx!=null)
    	{
    		Cache.freeSprCach(spx, false);
    		this.spx=null;
    	}
    	if (spx1!=null)
    	{
    		Cache.freeSprCach(spx1, false);
    		this.spx1=null;
    	}
        if (shadow != null)
        {
        	Cache.freeImageCach(shadow, false);
            shadow = null;
        }
        if (attEff!=null)
        {
        	attEff.free();
        	attEff=null;
        }
        this.existence=false;
        if (!isrole)
        	freeMagic();
        spec.removeAllElements();
        underAttack.removeAllElements();
        waitMagic.removeAllElements();
        readyMagic=null;
    }

    public int getId()
    {
        return id;
    }

    public void delFocus()
    {
    	this.sfocus=null;
    	this.focus=null;
    }

    public void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
        if (spx != null)
        	spx.setPosition(x, y);
    }

    /**
     * Requires spx to be loaded.
     */
    public void setPositionRel(int x, int y)
    {
        this.x += x;
        this.y += y;
        spx.setPosition((int) this.x,(int) this.y);
    }

    /**
     * Chooses a pose only when there is no focus, since updateDir handles facing otherwise: moving
     * right gives action 3, moving left gives 2, stopping gives the stand pose in the current
     * facing, and moving only vertically gives the walk pose in the current facing.
     */
    public void changeSpeed(float speed_x, float speed_y)
    {
        this.speed_x = speed_x;
        this.speed_y = speed_y;
        if (focus==null)
        {
        	if (this.speed_x>0)
        		setAction(3);
        	else if (this.speed_x<0)
        		setAction(2);
        	else if (speed_x==0&&speed_y==0)
        		setAction(sprite_action%2);
        	else
        	setAction(sprite_action%2+2);	
        }
    }
    
    /**
     * Faces the focus: even actions when it lies to the left, odd when it lies to the right, no
     * change when level. A moving object also switches to the walk pose group.
     */
    public void updateDir()
    {
		if (!xuanyun&&focus!=null)
		{
			if (getBasicAttribute(BASIC_X) > getFocus().getBasicAttribute(BASIC_X))
			{
				int action=sprite_action;
				if (action%2==1)
	    	    	setAction(action-1);
			}
			else if (getBasicAttribute(BASIC_X) < getFocus().getBasicAttribute(BASIC_X))
			{
				int action=sprite_action;
				if (action%2==0)
	    	    	setAction(action+1);
			}
			if (sprite_action/2!=1&&(speed_x!=0||speed_y!=0))
				setAction(sprite_action%2+2);
		}    	
    }
    
    public boolean getCanAttack()
    {
    	return canAttack;
    }
    
	/**
	 * Carries experience over into as many levels as it covers, with upAttribute setting maxExp
	 * for each new level. For example, exp 250 with maxExp 100 and then 120 gains two levels and
	 * leaves exp 30. Each level also refills hp and updates Util.roleExp and Util.roleLevel.
	 */
	public boolean levelUP()
	{
		boolean levelup=false;
		while (exp>=maxExp)
		{
			exp-=maxExp;
            level++;
            Util.roleExp[oppositeIndex]= exp;
            Util.roleLevel[oppositeIndex]= level;
            upAttribute();
            levelup=true;
		 }
		 return levelup;
    }
	
	/**
	 * Applies expRate: 50 at a rate of 120 gives 60.
	 */
	public int getExp(int exp)
	{
		return expRate*exp/100;
	}
	 
	/**
	 * No experience is gained at level 20 or above; the result tells whether at least one level
	 * was gained.
	 */
	public boolean addExp(int exp)
	{
		boolean levelUP;
        if (level < 20)
        {
        	this.exp+=getExp(exp);
        	Util.roleExp[oppositeIndex]=this.exp;
        	levelUP=levelUP();
		 }
        else
        {
        	levelUP=false;
        }
        return levelUP;
	}
	
	/**
	 * Roles only. Columns 4 to 7 of the role row are packed references for max hp, maxExp, attack
	 * and defind. All four are read from the table found through the hp reference, at column
	 * level-1, so level 1 reads column 0. Hp is refilled.
	 */
	public void upAttribute()
	{
        int dateIndex = Table.findData(Integer.toHexString((index >> 24) << 24));

		if (isrole)
		{
			int hpindex = Table.getData(dateIndex, index & 0xFFFFFF, 4);
			int vtIndex = Table.findData(Integer.toHexString((hpindex >> 24) << 24));
	        hp = maxHp = Table.getData(vtIndex,hpindex&0xFFFFFF,level-1);

	        int expindex = Table.getData(dateIndex, index&0xFFFFFF, 5);
	        maxExp= Table.getData(vtIndex,expindex&0xFFFFFF,level-1);

	        int attindex = Table.getData(dateIndex, index&0xFFFFFF, 6);
	        attack= Table.getData(vtIndex,attindex&0xFFFFFF,level-1);

	        int defindex = Table.getData(dateIndex, index&0xFFFFFF, 7);
	        defind= Table.getData(vtIndex,defindex&0xFFFFFF,level-1);
		}
	}
	
	/**
	 * Ignored until the sprite is loaded.
	 */
	public void changeHeightY(int y)
	{
		if (isHaveSpx())
			this.z=y;
	}

    public int getDir()
    {
    	return dir;
    }
    
    public void setSpeed(int speed,int dir)
    {
       
    }
    
    /**
     * Mirrors the current velocity on either axis.
     */
    public void setReberseSpeed(boolean fx,boolean fy)
    {
    	if (fx)
    		speed_x=-speed_x;
    	if (fy)
    		speed_y=-speed_y;  	
    }
    
    public SpriteX getSpr()
    {
    	return this.spx;
    }

    /**
     * Moves this object's own sprite to the test point (relative to x and y when rel is true)
     * before testing; the sprite stays there until Move or paint positions it again.
     */
    public boolean collidWidth(int x,int y,boolean rel,XObject obj)
    {
    	if (rel==true)
    	{
    		int absX=x+(int)this.x;
    		int absY=y+(int)this.y;
    		if (spx!=null)
    		    spx.setPosition(absX, absY);
    	}
    	else
    	{
       		if (spx!=null)
       		spx.setPosition(x, y);
    	}
    	return spx.collidesWith(obj.getSpr());
    }
    
    /**
     * When no allrole entry shares this index, only skill levels are refreshed. Otherwise, in
     * order: equipment and magic come off so their bonuses are removed; rates reset to 100; base stats reload
     * through setLevel; saved equipment goes back on (id 0 is an empty slot); magic is rebuilt
     * from saved skill data. Rows of Util.allRoleEquipmentData must be no longer than equipment.
     */
    public void getRoleData()
    {
        XObject[] allRole = MartiaArsLegendView.allrole;
        int roleIndex  = -1;
        int i;
		for (i = 0; i < allRole.length; i++)
		{
			if (index == allRole[i].getIndex()) {
				roleIndex = i;
				break;
			}
		}
    	
        if(roleIndex != -1) {
    	for (i = 0; i < Util.allRoleEquipmentData[roleIndex].length; i++)
    	{
            if (equipment[i]!=null)
                unEquipment(equipment[i]);
        }
        // Walks backwards so that removing through delMagic does not shift skills not yet visited.
        for (i = this.magic.size() - 1; i >= 0; i--)
        {
          delMagic(this.magic.elementAt(i));
        }
        moneyRate=100;
        attackRate=100;
        defindRate=100;
        expRate=100;
        maxHpRate=100;
        speedRate=100;
        int dateIndex = Table.findData(Integer.toHexString((index >> 24) << 24));
        // critRate is reloaded from column 8 because crit bonuses were added to it directly.
        critRate=Table.getData(dateIndex,index&0xFFFFFF,8);
        attackgayRate=100;
        magicCoolTime=0;
        magicCoolTimeRate=100;
        setLevel(Util.roleLevel[roleIndex]);
        setExp(Util.roleExp[roleIndex]);
   
        for (int a=0;a<Util.allRoleEquipmentData[roleIndex].length;a++)
        {
        	if (Util.allRoleEquipmentData[roleIndex][a][0]!=0)
        	{
        		Goods goods=new Goods(Util.allRoleEquipmentData[roleIndex][a][0]);
        		goods.setLevel( Util.allRoleEquipmentData[roleIndex][a][1]);
                inEquipment(goods);
        	}
        }	
        // Clears any leftovers before rebuilding the skills from saved data; slots with id 0 are
        // empty.
        this.magic.removeAllElements();
        for (i = 0; i < Util.allRoleSkillData[roleIndex].length; i++)
        {
           	if (Util.allRoleSkillData[roleIndex][i][0]!=0)
        	{
        		Magic magic=new Magic(Util.allRoleSkillData[roleIndex][i][0],true);
        		magic.setLevel(Util.allRoleSkillData[roleIndex][i][1]);
                addMagic(magic);
            }     
        }
        }
        // Runs in both cases: each skill takes its level from Util.skillLevel at its
        // getOppositeIndex.
        if (this.magic!=null) {
                for (i = 0; i < this.magic.size(); i++) {
                    if (this.magic.elementAt(i) != null) {
                        Magic magic_i = this.magic.elementAt(i);
                        magic_i.setLevel(Util.skillLevel[magic_i.getOppositeIndex()]);
                    }
                }
        	}
    }
    /**
     * Returns a level's stats without changing the object, as {attack, defind, max hp, critRate}
     * with the current rates applied; level 3 reads column 2.
     */
    public int[] getLevelData(int level)
    {
        int dateIndex = Table.findData(Integer.toHexString((index >> 24) << 24));     
        int [] data=new int[4];
		int hpindex = Table.getData(dateIndex, index&0xFFFFFF, 4);
		int vtIndex = Table.findData(Integer.toHexString((hpindex >> 24) << 24));
		int maxHp= Table.getData(vtIndex,0xFFFFFF&hpindex,level-1);
        int expindex = Table.getData(dateIndex, index&0xFFFFFF, 4);
        Table.getData(vtIndex,0xFFFFFF&expindex,level-1);
        int attindex = Table.getData(dateIndex, index&0xFFFFFF, 6);
        int attack= Table.getData(vtIndex,0xFFFFFF&attindex,level-1);
        int defindex = Table.getData(dateIndex, index&0xFFFFFF, 7);
        int defind= Table.getData(vtIndex,0xFFFFFF&defindex,level-1);
        data[0]=attackRate*attack/100;
        data[1]=defindRate*defind/100;
        data[2]=maxHpRate*maxHp/100;
        data[3]=critRate;
        return data;
    }
    
    /**
     * The shared assets (lightning, the health bar images and wudispx) load on the first
     * construction. Each object takes the next obj_id, and roles and non-roles read different
     * columns of their row.
     */
    public XObject(int index,boolean isrole,boolean addscripte)
	{
        if (lightning==null)
        {
            lightning=new SpriteX(Cache.loadSprCach("sprite/" + Integer.toHexString(0x01000022) + ".sprite", "assets/png/" + Integer.toHexString(0x02000070) + ".png"));
            lightning.setDelay(80);
        }
    	if (bloodback==null)
    	{
    		secondblood=Image.createImage("assets/png/" + Integer.toHexString(0x020000A3) + ".png");
    		XObject.bloodback=Image.createImage("assets/png/" + Integer.toHexString(0x02000062) + ".png");
    		XObject.bloodrole=Image.createImage("assets/png/" + Integer.toHexString(0x02000063) + ".png");
    		XObject.bloodenemy=Image.createImage("assets/png/" + Integer.toHexString(0x02000061) + ".png");
    	}  
    	if (wudispx==null)
    	{
    		wudispx=new SpriteX(Cache.loadSprCach("sprite/" + Integer.toHexString(0x0100002F) + ".sprite", "assets/png/" + Integer.toHexString(0x020000D2) + ".png"));
    		wudispx.setDelay(80);
    	}  
		this.index=index;
		this.isrole=isrole;
        int dateIndex = Table.findData(Integer.toHexString((index >> 24) << 24));
        obj_id=OBJID;
        OBJID++;
        attack_show=-1;
        // Roles read their stats for the starting level from value tables and get four equipment
        // slots, an optional starting item (column 18, when at least 0) and a portrait (column 19,
        // unless -1); their sprites come later through createRole.
        if (isrole)
        {
            oppositeIndex=index&0xFFFFFF;
            name = Table.getString(dateIndex,index&0xFFFFFF,0);
            sprite_id = Table.getData(dateIndex, index&0xFFFFFF, 13);
            level= Table.getData(dateIndex, index&0xFFFFFF, 1);
            speed=Table.getData(dateIndex, index&0xFFFFFF, 3);
            this.ATTACKGAY=Table.getData(dateIndex, index&0xFFFFFF, 2);
            
            this.remote=Table.getData(dateIndex, index&0xFFFFFF, 10)==1;
            this.attack_show=Table.getData(dateIndex, index&0xFFFFFF, 12);
            this.attacksound=Table.getData(dateIndex, index&0xFFFFFF, 15);
            this.critRate=Table.getData(dateIndex, index&0xFFFFFF, 8);
            this.undersound=Table.getData(dateIndex, index&0xFFFFFF, 16);
            this.deadsound=-1;
            int hpindex = Table.getData(dateIndex, index&0xFFFFFF, 4);
            int vtIndex = Table.findData(Integer.toHexString((hpindex >> 24) << 24));
            hp = maxHp = Table.getData(vtIndex,hpindex&0xFFFFFF,level-1);
            int expindex = Table.getData(dateIndex, index&0xFFFFFF, 5);
            maxExp= Table.getData(vtIndex,expindex&0xFFFFFF,level-1);
            int attindex = Table.getData(dateIndex, index&0xFFFFFF, 6);
            attack= Table.getData(vtIndex,attindex&0xFFFFFF,level-1);
            int defindex = Table.getData(dateIndex, index&0xFFFFFF, 7);
            defind= Table.getData(vtIndex,defindex&0xFFFFFF,level-1);
        
            canAttack=Table.getData(dateIndex, index&0xFFFFFF, 11)==0;
            hatredCoefficient= Table.getData(dateIndex, index&0xFFFFFF, 17);  
            equipment=new Goods[4];
            int armindex=Table.getData(dateIndex,index&0xFFFFFF,18);
            if (armindex>=0)
            inEquipment(new Goods(armindex));    
            if (Table.getData(dateIndex, index&0xFFFFFF, 19)!=-1)
            hard = Image.createImage("assets/png/" + Integer.toHexString(Table.getData(dateIndex,index&0xFFFFFF,19))+".png");      
        }
        else
        {
        	this.ATTACKGAY=Table.getData(dateIndex, index&0xFFFFFF, 3);
            name = Table.getString(dateIndex,index&0xFFFFFF,0);
            sprite_id = Table.getData(dateIndex, index&0xFFFFFF, 8);
            this.changespxid= Table.getData(dateIndex, index&0xFFFFFF, 9);
            level= Table.getData(dateIndex, index&0xFFFFFF, 1);
            this.attack=Table.getData(dateIndex, index&0xFFFFFF, 4);
            // With CheckPoint.hero set, non-role attack and hp rise by half: 80 becomes 120.
            if (CheckPoint.hero)
            	this.attack=this.attack*150/100;
            this.defind=Table.getData(dateIndex, index&0xFFFFFF, 5);
            this.hp=this.maxHp=Table.getData(dateIndex, index&0xFFFFFF, 2);
            if (CheckPoint.hero)
            {
            	this.hp=this.maxHp=this.maxHp*150/100;
            }
            this.speed=Table.getData(dateIndex, index&0xFFFFFF, 10);
            move_script = Table.getData(dateIndex, index&0xFFFFFF, 11);
            
            this.remote=Table.getData(dateIndex, index&0xFFFFFF, 6)==1;
            this.attack_show=Table.getData(dateIndex, index&0xFFFFFF, 7);
            this.showType=Table.getData(dateIndex, index&0xFFFFFF, 12);
            this.isboss=Table.getData(dateIndex, index&0xFFFFFF, 16)==1;
            if (showType==-1)
            	showType=0;
            this.attacksound=Table.getData(dateIndex, index&0xFFFFFF, 14);
            this.deadsound=Table.getData(dateIndex, index&0xFFFFFF, 15);
            this.undersound=-1;
            this.canAttack=Table.getData(dateIndex, index&0xFFFFFF, 13)==0;  
            this.hatred= new HatredManagement();
            // The non-role's movement script is queued only when addscripte is true and the row
            // has one.
            if (addscripte)
            if (move_script!=-1)
			{
				MartiaArsLegendView.addScript(move_script, this, null, null);
			}
            int table_index = Table.findData(Integer.toHexString((attack_show >> 24) << 24));
            attack_action = Table.getData(table_index,attack_show&0xFFFFFF,0);
            attEff = new Effects(attack_show,index,null);
            setSpx();
            this.visible=true;
            this.canSelect=true;
            //从空中落下出场
            if (showType==1)
            {
                // showType 1 starts unselectable and 854 pixels up; runAI lowers it and makes it
                // selectable on landing.
                canSelect=false;
                this.z=854;
            }
        }
	}
	
	
	 /**
	  * Equal to the column numbers that setSpx reads for the image (0) and the animation file (1).
	  */
	 static final int DATA_IMG=0;
	 static final int DATA_SPR=1;
}
