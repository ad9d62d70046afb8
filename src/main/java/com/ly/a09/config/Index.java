package com.ly.a09.config;

/**
 * The script commands' names by opcode, for the interpreter's trace. Opcodes the interpreter does
 * not run are named by number.
 */
public class Index {
	public static String[] cmdChName = new String[160];
	static {
		String[] named = { "3跳转", "4条件跳转", "6开关跳转", "7设置变量", "8设置开关", "9结束", "10等待",
				"11设置位置动作", "13设置动作", "16相对移动", "19设置速度", "24取属性", "25设置属性", "27碰撞检测", "30压栈",
				"31出栈", "42遮罩", "43删除遮罩", "44闪屏", "47播放音效", "50地图名称", "57按键锁", "81继承脚本",
				"86删除角色", "88加入队列", "89从队列中删除", "93名称", "133移动到攻击点", "134随机目标", "136取状态",
				"137取血量", "140添加武功", "141时间事件", "142添加敌人", "143血量事件", "144设置状态", "145设置动作",
				"146设置位置", "148攻击模式", "149随机位置", "150敌人入队", "151随机出敌" };
		for (int i = 0; i < cmdChName.length; i++)
			cmdChName[i] = "指令" + i;
		for (int i = 0; i < named.length; i++) {
			int k = 0;
			while (Character.isDigit(named[i].charAt(k)))
				k++;
			cmdChName[Integer.parseInt(named[i].substring(0, k))] = named[i].substring(k);
		}
	}
}
