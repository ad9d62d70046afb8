/*
 * Static helpers and shared game state live here: digit drawing from a strip image, rectangle and
 * point hit tests, random numbers, line wrapping of Chinese text, and saving and loading progress.
 * initData builds every progress array at its size, using defaults and rows from Table.
 * savePackData and readPackData stream those arrays in the same fixed order to the private file
 * "saveData.wx". readPackData runs initData first so each array exists at the size the reader
 * expects. The shop methods fill canBuyGoodsData, which is saved with the rest and turned back
 * into Goods by getBuyEquipment.
 */
package com.ly.a09.pyy;

import android.content.Context;

import com.milerix.android.framework.Graphics;
import com.milerix.android.framework.Image;
import com.ly.a09.levelanalytic.Goods;
import com.ly.a09.levelanalytic.XObject;
import com.ly.a09.tool.SL;
import com.ly.a09.tool.Table;
import com.ly.a09.view.MartiaArsLegendView;
import com.telmevel.mt.MartialArtsLegendActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.util.Random;
import java.util.Vector;

public class Util {
	/**
	 * Experience per role, one slot per role; initData sizes it to 8 and resets it to 0.
	 */
	public static int[] roleExp;
	public static int[] roleLevel;
	/**
	 * Item ids and levels from the last save, filled by readPackData; initData sets both to null.
	 */
	public static int[] packIndex;
	public static int[] packLevel;
	public static int packLen;
	public static Random random=new Random();
	public static boolean[][] allSkillPageData; //所有技能页状态 true 开启 ；false 未开启
	public static boolean[] buyRoleState; //可购买人物状态 true 开启 ；false 未开启
	public static int skillLevel[];
	/**
	 * Width of one character in the units wrapping measures; getMyChinsesStr multiplies it by the
	 * characters allowed per line.
	 */
	public static int CHARW = 0;
	public static int[][][] allRoleEquipmentData; //所有角色装备数据 1个角色，4个装备，1个装备2个数据，ID和等级
	public static int[][][] allRoleSkillData; //所有角色武功数据 1个角色，3个技能，1个技能2个数据，ID和等级
	
	/**
	 * Nine shop slots of id and level; an id of 0 marks an empty slot for getBuyEquipment.
	 */
	public static int[][] canBuyGoodsData=new int[9][2]; //可购买物品数据;1个元素的2个数据,ID和等级(品质)

	/**按键*/
	public static int px, py, dx, dy, rx, ry; 
	/**
	 * The body is empty, so every message passed here is discarded.
	 */
	public static void print(String msg) {
	}
	/**
	 * Sets all six touch coordinates back to -1 together.
	 */
	public static void resetKey() {
		px = py = dx = dy = rx = ry = -1;
	}
	
	
	public static void drawNum(Graphics g, Image img, int num, 
			int x, int y, int width, int height) {
		String numStr = String.valueOf(num);
		// gaps stays 0, so each digit lands at x + i * width.
		int gaps = 0;
		for (int i = 0, len = numStr.length(); i < len; ++i) {
			// Each decimal character is drawn as that cell of the strip; a negative number's '-'
			// would make parseInt throw.
			int tmpNum = Integer.parseInt(numStr.substring(i, i + 1));
			Util.drawClipImagH(g, img, tmpNum, 
					x - gaps + i * width, y, width, height);
		}
	}

	public static void drawClipImagH(Graphics g, Image img, int id, 
			int x, int y, int width, int height) {
		// Only cell id of the strip is drawn, at x. For id 3 and width 10, the source starts at 30.
		g.drawImage(img, x, y, width, height, id * width, 0);
	}
	
	/**两个矩形碰撞检测 (整型)
	 * @param rx1  int 第一个矩形的x坐标
	 * @param ry1  int 第一个矩形的y坐标
	 * @param rw1  int 第一个矩形的宽度
	 * @param rh1  int 第一个矩形的高度
	 * @param rx2  int 第二个矩形的x坐标
	 * @param ry2  int 第二个矩形的y坐标
	 * @param rw2  int 第二个矩形的宽度 
	 * @param rh2  int 第二个矩形的高度
	 * @return     boolean 是否碰撞 
	 */
	public static boolean isWithCollision(int rx1,int ry1,
			int rw1,int rh1,int rx2,int ry2,int rw2,int rh2){
		// The comparisons are strict, so touching edges count as a hit: rx1 0, rw1 10 and rx2 10
		// give 10 < 10 false, so true is returned.
		if((ry1+rh1<ry2)||(ry1>ry2+rh2)||(rx1+rw1<rx2)||(rx1>rx2+rw2)){
			return false;
		}else{
			return true;
		}
	}
	

	/** 判断点是否在一个矩形内 */
	public static boolean isPointCollision(int pX, int pY, 
			int rX, int rY, int rWidth, int rHeight) {
		// Edges are inclusive, so a point exactly at rX + rWidth is inside.
		return pX >= rX && pX <= rX + rWidth &&
			   pY >= rY && pY <= rY + rHeight;
	}
	
	/**取随机数
	 * @param min  int 随机数的下限
	 * @param max  int  随机数的上限
	 * @return  int 返回一个下限于上限间的随机数 
	 */
	public static int getRandom(int min, int max){
		if(random == null){
			random = new Random();
		}
		// The remainder lies between -(n-1) and n-1 for n = max - min + 1, and abs folds it into
		// 0..n-1. For getRandom(4, 6), n is 3, so results are 4, 5 or 6.
		return (Math.abs(random.nextInt() % (max - min + 1)) + min);
	}
	
	
	
	
	/**获得中文文本
	 * @param String str 是要显示的文本
	 * @param int line 每行的字数
	 * @return String [] 装一行文本的String数组 
	 */
	public static String[] getMyChinsesStr(String str,int line) {
		int strW = line*CHARW;
		char ch; // 用于保存str中的每一个字符
		String tmpStr = ""; // 用于保存截取str的前n个字符
		int x = 0; // 用于区分是否是一个新行
		int w = 0; // 表示当前行的宽度
		int cnt = 0;//数组的下标，意思是数组长度
		String[] strs = null;
		//换行符：就是说不管当前所画的字符的宽度是否大于要换行，都进行换行
		//strs最后的返回结果
		try {
			// This sizes the buffer at one slot per character and one per full line, plus 50
			// spare, so every line fits. A line of 0 throws; the catch then keeps only the lines
			// built so far, so line 0 returns an empty array.
			strs = new String[str.length() / line + str.length() + 50]; // 一段文字行数，如果第一行就是换行则不满一行也要另算一行
			// i advances only when a character is consumed, so a character that overflows the line
			// is looked at again as the first character of the next line.
			for (int i = 0; i < str.length();) {
				ch = str.charAt(i);
				w = CHARW; // 每个字加上字与字之间的宽
				if (ch == '\n') { // 当字符为换行字符时
					// A newline at the start of a line gives an empty line, so two newlines in a
					// row, or a newline right after an automatic wrap, leave a blank line.
					if (x == 0) { //判断是不是一个新行，如果是，则下面的代码是不执行的，因为当前行的字符宽度为0
						i = i + 1;
						strs[cnt] = "";
						cnt++;
						tmpStr = "";
						
					} else { //如果不是一个新行，则
						i = i + 1;
						x = 0;
						strs[cnt] = tmpStr;
						cnt++;
						tmpStr = "";
					}
				} else { //当字符不为换行符时，经过以下判断，可以进行自动换行
					if (x + w <= strW) {
						tmpStr += ch;
						x += w;
						i++;
					} else {
						x = 0;
						// A punctuation mark that would start a new line is kept on the line it
						// ends. With room for three, "一二三，四" gives "一二三，" and "四".
						if(isBiaoDian(ch)) {
							tmpStr+=ch;
							i++;
						}
						strs[cnt] = tmpStr;
						cnt++;
						tmpStr = "";
					}
				}
			}
			
			// Text after the last newline or wrap is still unsaved here, so it is added as a final
			// line.
			if (!tmpStr.equals("")) { // 处理最后一段文本
				strs[cnt] = tmpStr;
				cnt++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		//把最终结果放进一个数组里面
		String[] myStrs = new String[cnt];
		// Copies the filled lines into an array of exactly cnt entries, dropping the spare slots.
		for (int i = 0; i < cnt; i++) {
			myStrs[i] = strs[i];
		}
		return myStrs;
	}
	
	private static boolean isBiaoDian(char ch){
		boolean flage = false;
		// Covers full-width Chinese punctuation, the ideographic space and some ASCII marks;
		// getMyChinsesStr uses it so these never begin a wrapped line.
		if(ch=='，'||ch=='！'||ch=='。'||ch=='…'||ch=='～'
				||ch=='／'||ch=='《'||ch=='》'||ch=='？'
				||ch=='、'||ch=='；'||ch=='：'||ch=='（'
				||ch=='）'||ch=='［'||ch=='］'||ch=='\u3000'
				||ch=='“'||ch=='”'||ch==','||ch=='?'
				||ch=='('||ch==')'||ch=='!'||ch=='>'
				||ch=='<') {
			flage = true;
		}
		return flage;
	}
	
	/**
	 * 打开所有武功
	 */
	public static void openAllSkill() {
		for (int i = 0; i < Util.allSkillPageData.length; i++) {
			for (int j = 0; j < Util.allSkillPageData[i].length; j++) {
				Util.allSkillPageData[i][j] = true;
			}
		}
	}
	
	/**
	 * 保存数据
	 */
	public static void savePackData(){
		// "saveover" is set false before writing and true only after the last field, so a save cut
		// off by an exception leaves it false.
		SL.writeBoolean("saveover",false);
		FileOutputStream openFileOutput = null;
		try {
			openFileOutput = MartialArtsLegendActivity.act.openFileOutput("saveData.wx",Context.MODE_PRIVATE);
			DataOutputStream stream=new DataOutputStream(openFileOutput);
			
			stream.writeInt(MartiaArsLegendView.money);
			stream.writeInt(MartiaArsLegendView.money2);
			// Only the 18 item length is written as a count; every later section has no length and
			// is read back using the array sizes from initData.
			int packl=18;
			stream.writeInt(packl);
			for (int i = 0; i < packl; i++) {
				if (MartiaArsLegendView.pack.pack[i] != null) {
					stream.writeInt(MartiaArsLegendView.pack.pack[i].getIndex());
				}else {
					// -1 marks an empty item slot, and its level is written as 0 below.
					stream.writeInt(-1);
				}
			}
			for (int i = 0; i < packl; i++) {
				if (MartiaArsLegendView.pack.pack[i] != null) {
					stream.writeInt(MartiaArsLegendView.pack.pack[i].getLevel());
				}else {
					stream.writeInt(0);
				}
			}
			
			// Writes one level and experience pair per entry of allrole; readPackData reads
			// roleLevel.length pairs, so the two counts must be equal.
			for (int i = 0; i < MartiaArsLegendView.allrole.length; i++) {
				stream.writeInt(Util.roleLevel[i]);
				stream.writeInt(Util.roleExp[i]);

			}
			// One index per slot of roleIndex, or -1 for an empty slot; getRole rebuilds the team
			// from these.
			for (int i = 0; i < roleIndex.length; i++) {
				stream.writeInt((MartiaArsLegendView.role[i]!=null?MartiaArsLegendView.role[i].getIndex():-1));
			}
			
			for (int i = 0; i < allRoleEquipmentData.length; i++) {
				for (int j = 0; j < allRoleEquipmentData[i].length; j++) {
					stream.writeInt(allRoleEquipmentData[i][j][0]);
					stream.writeInt(allRoleEquipmentData[i][j][1]);
				}
			}
			
			for (int i = 0; i < allRoleSkillData.length; i++) {
				for (int j = 0; j < allRoleSkillData[i].length; j++) {
					stream.writeInt(allRoleSkillData[i][j][0]);
					stream.writeInt(allRoleSkillData[i][j][1]);
				}
			}
			
			for (int i = 0; i < buyRoleState.length; i++) {
				stream.writeBoolean(buyRoleState[i]);
			}
			for (int i = 0; i < canBuyGoodsData.length; i++) {
				stream.writeInt(canBuyGoodsData[i][0]);
				stream.writeInt(canBuyGoodsData[i][1]);
			}
			for (int i = 0; i < skillLevel.length; i++) {
				stream.writeInt(skillLevel[i]);
			}
			// The number of booleans per skill comes from Table column 25 through initData, so the
			// reader expects the same page counts.
			for (int i = 0; i < allSkillPageData.length; i++) {
				for (int j = 0; j < allSkillPageData[i].length; j++) {
					stream.writeBoolean(allSkillPageData[i][j]);
				}
			}
			SL.writeBoolean("saveover",true);
			// Marks that a save exists so a new game can continue from it.
			SL.writeBoolean("first",true);//存过档: 开始游戏从存档继续
			openFileOutput.close();
			
		} catch (Exception e) {
			if (openFileOutput != null) {
				try {
					openFileOutput.close();
				} catch (Exception ignored) {
				}
			}
		}
		System.out.println("save");
	}
	
	/**
	 * Team role ids read from the save; getRole passes each one to addRoleToRow.
	 */
	public static int[] roleIndex=new int[3];  //存储人物的id
	public static void initData() {
		// Defaults for a new game; readPackData also relies on this to size every array it fills.
		MartiaArsLegendView.money=2000;
		MartiaArsLegendView.money2=20;
		
		Util.packIndex=null;
		Util.packLevel=null;
		
		roleLevel = new int[8];
		roleExp = new int[8];
		for (int i = 0; i < roleLevel.length; i++) {
			Util.roleLevel[i]=1;
			Util.roleExp[i]=0;
		}
		
		for(int i = 0; i < MartiaArsLegendView.role.length; i++){
			MartiaArsLegendView.role[i] = null;
		}
		MartiaArsLegendView.rowindex=0;
		// Starts the team with two roles whose ids are 1<<27 and (1<<27)|1.
		MartiaArsLegendView.addRoleToRow(1<<27);
		MartiaArsLegendView.addRoleToRow(1<<27|1);
		
		allRoleEquipmentData = new int[8][4][2];
		for (int i = 0; i < allRoleEquipmentData.length; i++) { //循环角色
			for (int j = 0; j < allRoleEquipmentData[i].length; j++) { //循环装备
				// Slots of a role with no equipment keep the array default of 0 for id and level.
				if (MartiaArsLegendView.allrole[i].getEquipment(j) != null) {
					allRoleEquipmentData[i][j][0]	= MartiaArsLegendView.allrole[i].getEquipment(j).getIndex();
					allRoleEquipmentData[i][j][1]   = MartiaArsLegendView.allrole[i].getEquipment(j).getLevel();
				}
			}
		}
		
		allRoleSkillData = new int[8][3][2];
		buyRoleState = new boolean[8];
		// Only the first two roles start buyable; the other slots are false by default.
		buyRoleState[0]=true;
		buyRoleState[1]=true;
		buyRoleState[2]=false;
		buyRoleState[3]=false;
		
		skillLevel = new int[52];
		allSkillPageData = new boolean[52][];
		for (int j = 0; j <52;j++) {
			   // Skill ids keep the table number 0xA in the top byte and the row in the low 24
			   // bits. num>>24<<24 keeps only the top byte, 0x0A000000, whose hex "a000000" finds
			   // the table, and num&0xffffff picks row j.
			   int num = (0xA<<24)+j;
			   int id=num>>24<<24;
               int index=Table.findData(Integer.toHexString(id));
			   // Column 25 is each skill's page count and sets the length of its page array.
			   int skillPage = Table.getData(index, num&0xffffff,25);     //每个技能学习的页数
			   allSkillPageData[j]=new boolean[skillPage];
		   }
		//open allSkillPageData status
		for (int m = 0; m < allSkillPageData.length; m++) {
			int num = (0xA<<24)+m;
			int id=num>>24<<24;
            int index=Table.findData(Integer.toHexString(id));
            int state=Table.getData(index, num&0xffffff, 27);
            // A state of 1 in column 27 opens every page of that skill; any other value leaves
            // them all closed.
            if (state==1) {   //1 youshu,0 qianzai
            	for (int j = 0; j < allSkillPageData[m].length; j++) {
            		allSkillPageData[m][j] = true;
				}
            	
            }else {
            	for (int j = 0; j < allSkillPageData[m].length; j++) {
            		allSkillPageData[m][j] = false;
				}
			}
            
		}
		
		//open skill (add allRoleSkillData) 第几个角色的第几个技能的第几个数据
		int skillCount[]=new int[allRoleSkillData.length];
		for (int i = 0;i < allSkillPageData.length; i++) {
              int num = (0xA<<24)+i;
              int id=num>>24<<24;
              int index=Table.findData(Integer.toHexString(id));
              int state=Table.getData(index, num&0xffffff,27);
              // Column 24 names the role that learns the skill: 0 means every role, 6 means none,
              // and any other value is the role number counted from 1.
              int chatacter=Table.getData(index, num&0xffffff,24);  //学武功的角色
              
              if(state==1){  //1 youshu,0 qianzai
                  if(chatacter==0){//0 mark all character
                      for(int j=0;j<allRoleSkillData.length;j++){
                    	  // A skill for every role is written into slot 0 of each role, so a later
                    	  // such skill replaces an earlier one.
                    	  allRoleSkillData[j][0][0]=num;
                          allRoleSkillData[j][0][1]=0;
                      }
                  }else if(chatacter!=6){
                		  // skillCount holds each role's next free slot, so each role's skills
                		  // fill slots in table order; each role has three slots, so at most three
                		  // such skills per role fit.
                		  allRoleSkillData[chatacter-1][skillCount[chatacter-1]][0]=num;      //chatacter-1是指第几个角色（索引从0开始），skillCount是指哪个武功
                		  allRoleSkillData[chatacter-1][skillCount[chatacter-1]][1]=0;
                		  skillCount[chatacter-1]++;
                  }
              }
        }
	}
	
	public static void readPackData(){
		// initData runs first so every array exists at the size the file layout assumes; values
		// not in the file keep their defaults.
		initData();
		print("读数据");
		FileInputStream fis = null;
		try{
			// A missing file makes openFileInput throw rather than return null. Control then lands
			// in the catch, initData's defaults stand, and getRole is skipped.
			fis = MartialArtsLegendActivity.act.openFileInput("saveData.wx");
			if(fis == null){
				print("读数据，没数据");
				return;
			}else {
				print("读数据，有数据");
				DataInputStream stream=new DataInputStream(fis);
				MartiaArsLegendView.money = stream.readInt();
				MartiaArsLegendView.money2 = stream.readInt();
				// The item count is read from the file, so packIndex and packLevel take whatever
				// length was saved.
				packLen = stream.readInt();
				packIndex=new int[packLen];
				for (int i = 0; i < packLen; i++) {
					packIndex[i]=stream.readInt();
				}
				 packLevel = new int[packLen];
				for (int i = 0; i < packLen; i++) {
					packLevel[i]=stream.readInt();
				}
				for (int i = 0; i < roleLevel.length; i++) {
					roleLevel[i]=stream.readInt();
					roleExp[i]=stream.readInt();
				}
				for (int i = 0; i < roleIndex.length; i++) {
					roleIndex[i]=stream.readInt();
				}
				// These loop bounds match the 8 by 4 equipment array that initData allocates.
				for (int i = 0; i < 8; i++) { //人物数量
					for (int j = 0; j < 4; j++) { //每个角色有4个装备
						allRoleEquipmentData[i][j][0] = stream.readInt();
						allRoleEquipmentData[i][j][1] = stream.readInt();
					}
				}
				for (int i = 0; i < allRoleSkillData.length; i++) { //循环角色
					for (int j = 0; j < allRoleSkillData[i].length; j++) { //循环技能
						allRoleSkillData[i][j][0] = stream.readInt();
						allRoleSkillData[i][j][1] = stream.readInt();
					}
				}
				
				for (int i = 0; i < buyRoleState.length; i++) {
					buyRoleState[i] = stream.readBoolean();
				}
				for (int i = 0; i < canBuyGoodsData.length; i++) {
					canBuyGoodsData[i][0] = stream.readInt();
					canBuyGoodsData[i][1] = stream.readInt();
				}
				for (int i = 0; i < skillLevel.length; i++) {
					skillLevel[i] = stream.readInt();
				}
				for (int i = 0; i < allSkillPageData.length; i++) {
					for (int j = 0; j < allSkillPageData[i].length; j++) {
						allSkillPageData[i][j] = stream.readBoolean();
					}
				}
				stream.close();
				fis.close();
				// The team is rebuilt from roleIndex only after the whole file has been read.
				getRole();
			}
		}catch(Exception e){
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ignored) {
				}
			}
			// A read that fails part way has already overwritten some fields, so initData runs
			// again to return everything to defaults.
			initData();
			
		}
		
		System.out.println("read");
	}
	
	/**
	 * 获得属性对应string
	 * @param index 
	 * 0是攻击力， 1是攻击力百分比，
	 * 2是防御力，3是防御力百分比，
	 * 4是速度，5是速度百分比，
	 * 6是生命，7是生命百分比， 
	 * 8是最大生命，9是最大生命百分比，
	 * 10是暴击率，11是经验提高百分比，
	 * 12是技能CD时间，13是技能CD时间百分比，
	 * 14是攻速，15是攻速百分比
	 */
	public static String getAddTypeStr(int index){
		String str;
		// Maps the 16 bonus type codes 0 to 15 to their labels; any other code gets an error label
		// instead of an exception.
		switch (index) {
		case 0: //攻击力
			str = "攻击力";
			break;
		case 1:
			str = "攻击力百分比";
			break;
		case 2:
			str = "防御力";
			break;
		case 3:
			str = "防御力百分比";
			break;
		case 4:
			str = "速度";
			break;
		case 5:
			str = "速度百分比";
			break;
		case 6:
			str = "生命";
			break;
		case 7:
			str = "生命百分比";
			break;
		case 8:
			str = "最大生命";
			break;
		case 9:
			str = "最大生命百分比";
			break;
		case 10:
			str = "暴击率";
			break;
		case 11:
			str = "经验提高百分比";
			break;
		case 12:
			str = "技能CD时间";
			break;
		case 13:
			str = "技能CD时间百分比";
			break;
		case 14:
			str = "攻速";
			break;
		case 15:
			str = "攻速百分比";
			break;
		default:
			str = "获得奖励类型错误";
			break;
		}
		return str;
	}
	
	/**
	 * 获得可以购买的装备
	 */
	public static Goods[] getBuyEquipment(){
		Goods [] goods = new Goods[9];
		// Slots with id 0 stay null in the result, so callers must skip null entries.
		for (int i = 0; i < canBuyGoodsData.length; i++) {
			if (canBuyGoodsData[i][0] != 0) {
				goods[i] = new Goods(canBuyGoodsData[i][0]);
				goods[i].setLevel(canBuyGoodsData[i][1]);
			}
		}
		print("获得可购买物品");
		return goods;
	}
	
	/**
	 * 刷新商店
	 */
	public static Goods[] refreshBuyEquipment(){
		print("刷新购买物品");
		Goods [] goods = new Goods[9];
		XObject[] role = MartiaArsLegendView.role;
		int roleLv = 0;      //角色总等级
		int roleNum = 0;      //角色人数
		// Only filled team slots count toward the average.
		for (int i = 0; i < role.length; i++) {
			if (role[i] != null) {
				roleLv += role[i].getLevel();
				roleNum++;
			}
		}
		int averageLv = 0; //平均等级
		if (roleNum > 0) {
			// Integer division rounds down: levels 7 and 12 average to 9.
			averageLv = roleLv/roleNum;
		}
		int itemQualityLevel ;
		// Averages up to 5 pick quality 0, up to 10 quality 1, up to 15 quality 2, and higher
		// levels quality 3; an average of 9 picks quality 1.
		if (averageLv <= 5) {
			itemQualityLevel = 0;       //itemQualityLevel:装备品质 0~3
		}else if (averageLv <= 10) {
			itemQualityLevel = 1;
		}else if (averageLv <= 15) {
			itemQualityLevel = 2;
		}else {
			itemQualityLevel = 3;
		}
		
		Vector<Goods> vGoods = new Vector<Goods>();
		Goods allGoods [];
		int body;
		int quality;
		allGoods = new Goods[72];
		for (int i = 0; i < allGoods.length; i++) {
			// Row i of table 0x17, found the same way as the skill rows in initData; allGoods only
			// gives the row count of 72.
			int num = (0x17<<24)+i;
			int id = num>>24<<24;
			int index=Table.findData(Integer.toHexString(id));
			quality = Table.getData(index, num&0xffffff, 12);
			body = Table.getData(index, num&0xffffff, 1);   // 0 武器，1 内甲， 2 外甲， 3 头盔
			// Only weapons and inner armour of the chosen quality can appear in the shop.
			if (quality == itemQualityLevel && (body == 1 || body == 0)) {
				vGoods.add(new Goods(num));
			}
		}
		if (vGoods.size() > 0) {
			if (vGoods.size()>goods.length) {
				for (int i = 0; i < goods.length; i++) {
					// Each chosen item is removed from the pool, so the nine picks are all
					// different.
					int rand =Util.getRandom(0, vGoods.size()-1);
					goods[i] = vGoods.elementAt(rand);
					vGoods.removeElementAt(rand);
				}
			}else {
				// With nine candidates or fewer, all of them are shown in table order and the
				// remaining slots stay null.
				for (int i = 0; i < vGoods.size(); i++) {
					goods[i] = vGoods.elementAt(i);
				}
			}
			
			for (int i = 0; i < goods.length; i++) {
				if(goods[i]!=null){
					canBuyGoodsData[i][0] = goods[i].getIndex();
					// Refreshed items are stored at level 0.
					canBuyGoodsData[i][1] = 0;
				}else{
					canBuyGoodsData[i][0] = 0;
					canBuyGoodsData[i][1] = 0;
				}
				print("canBuyGoodsData[0][0] = "+canBuyGoodsData[i][0]);
			}
			
			
			print("刷新可购买物品");
			return goods;
		}else {
			// With no candidates, the result is all null and canBuyGoodsData keeps its previous
			// contents.
			return goods;      //如果没有不进行刷新，与原表数据一致
		}
		
	}
	
	/**
	 * 获得第一次游戏可购买的装备
	 */
	public static Goods[] getFirstBuyEquipment(){
		Goods [] goods = new Goods[9];
		XObject[] role = MartiaArsLegendView.role;
		// The first shop always uses quality 0, with no dependence on the team's levels.
		int itemQualityLevel = 0; //itemQualityLevel:装备品质
		Util.getRandom(4, 6);
		
		Vector<Goods> vGoods = new Vector<Goods>();
		Goods allGoods [];
		int body;
		int quality;
		allGoods = new Goods[72];
		for (int i = 0; i < allGoods.length; i++) {
			int num = (0x17<<24)+i;
			int id = num>>24<<24;
			int index=Table.findData(Integer.toHexString(id));
			quality = Table.getData(index, num&0xffffff, 12);
			body = Table.getData(index, num&0xffffff, 1);   // 0 武器，1 内甲， 2 外甲， 3 头盔
			if (quality == itemQualityLevel && (body == 1 || body == 0)) {
				vGoods.add(new Goods(num));
			}
		}
		
		// Candidates are taken in table order with no random pick.
		for(int i=0; i<vGoods.size(); i++){
			goods[i] = vGoods.elementAt(i);
		}
		
		for(int i=0; i<goods.length; i++){
			if(goods[i]!=null){
				canBuyGoodsData[i][0] = goods[i].getIndex();
				// Unlike refreshBuyEquipment, this stores each item's own level from getLevel.
				canBuyGoodsData[i][1] = goods[i].getLevel();
			}else{
				canBuyGoodsData[i][0] = 0;
				canBuyGoodsData[i][1] = 0;
			}
		}
		
		return goods;
		
	}
	
	/**
	 * 把角色技能数据放进去
	 * @param index:allrole的索引
	 */
	public static void setMagicData(int index){
		
		//清除allRoleSkillData对应角色的数据
		for (int i = 0; i < allRoleSkillData[index].length; i++) {
			// The role's slots are cleared first so a skill no longer equipped does not stay in
			// the saved data.
			allRoleSkillData[index][i][0] = 0;
			allRoleSkillData[index][i][1] = 0;
		}
		
		//save the magic ID and LEVEL
		for(int i = 0; i < MartiaArsLegendView.allrole[index].getMagic().size(); i++){      //已装备的技能的size
			allRoleSkillData[index][i][0] = MartiaArsLegendView.allrole[index].getMagic().elementAt(i).getIndex();
			allRoleSkillData[index][i][1] = MartiaArsLegendView.allrole[index].getMagic().elementAt(i).getLevel();
		}
		
	}
	
	
	
	public static void getRoleData(){
		for (int i = 0; i < MartiaArsLegendView.role.length; i++) {
			if (MartiaArsLegendView.role[i] != null) {
				// Asks each filled team slot to load its own data and logs its name and index.
				MartiaArsLegendView.role[i].getRoleData();
				System.out.println("name = "+MartiaArsLegendView.role[i].getName()+" index = "+MartiaArsLegendView.role[i].getIndex());
			}
		}
		
		
	}
	
	/**
	 * 根据ID创建角色
	 */
	public static void getRole() {
		// Clears every team slot and resets rowindex before rebuilding the team.
		for(int i=0; i<MartiaArsLegendView.role.length; i++){
			MartiaArsLegendView.role[i] = null;
			MartiaArsLegendView.rowindex = 0;
		}
		
		for (int i = 0; i < MartiaArsLegendView.role.length; i++) { //按ID加入角色
			// Every saved id, including -1 for a slot that was empty at save time, is passed to
			// addRoleToRow; roleIndex has three entries, so the team array must not be longer than
			// that.
			MartiaArsLegendView.addRoleToRow(roleIndex[i]);	
		}
	}

}
