package com.ly.a09.script;

import com.ly.a09.levelanalytic.XObject;

import java.nio.charset.Charset;
import java.util.Stack;
import java.util.Vector;

/**
 * One running script, parsed from a .csc asset (plain UTF-8 text): one command a line, the
 * opcode then its parameters, separated by white space; blank lines and lines starting with '#'
 * are not commands, so jump targets count command lines from 0. A parameter is a number (type 0,
 * decimal or 0x hex), "@n" for global variable n (type 0x80: getParameType >> 7 selects
 * Script.Value instead of the script's own hosting_Number), or a quoted text without blanks
 * (type 1). The interpreter is MartiaArsLegendView.RunCommand.
 */
public class Script {
	public static int[] Value = new int[100];
	public static boolean[] Value_switch = new boolean[100];

	public int line;
	public int[][] Command;
	public int[] Line_head;
	private int[][] types;
	private String[][] strings;
	public boolean script_lock;
	public boolean script_runaction;
	public int script_time;
	public Vector<XObject> spr = new Vector<XObject>();
	public Stack<Integer> sk = new Stack<Integer>();
	public Vector<Integer> enemyCache = new Vector<Integer>();
	public int[] hosting_Number = new int[10];
	public XObject obj;
	public XObject collides;
	private Script father;

	public Script(byte[] csc, Script father, XObject obj, XObject collides) {
		this.father = father;
		this.obj = obj;
		this.collides = collides;
		Vector<String[]> lines = new Vector<String[]>();
		if (csc != null) {
			String[] ls = new String(csc, Charset.forName("UTF-8")).split("\n");
			for (int i = 0; i < ls.length; i++) {
				String l = ls[i].trim();
				if (l.length() > 0 && !l.startsWith("#"))
					lines.addElement(l.split("\\s+"));
			}
		}
		int n = lines.size();
		Line_head = new int[n];
		Command = new int[n][];
		types = new int[n][];
		strings = new String[n][];
		for (int i = 0; i < n; i++) {
			String[] w = lines.elementAt(i);
			Line_head[i] = Integer.parseInt(w[0]);
			Command[i] = new int[w.length - 1];
			types[i] = new int[w.length - 1];
			strings[i] = new String[w.length - 1];
			for (int j = 1; j < w.length; j++) {
				String p = w[j];
				if (p.startsWith("\"")) {
					types[i][j - 1] = 1;
					strings[i][j - 1] = p.substring(1, p.length() - 1);
				} else if (p.startsWith("@")) {
					types[i][j - 1] = 0x80;
					Command[i][j - 1] = Integer.parseInt(p.substring(1));
				} else {
					Command[i][j - 1] = (int) (long) Long.decode(p);
				}
			}
		}
	}

	public Script getFather() {
		return father;
	}

	/** Starts the script at command line pos (negative: from the start). */
	public void setPosIndex(int pos) {
		if (pos >= 0)
			line = pos;
	}

	public int getParameInt(int i) {
		return Command[line][i];
	}

	public int getParameType(int i) {
		return types[line][i];
	}

	public String getParameString(int i) {
		return strings[line][i];
	}

	/** sel 0: the script's own hosting_Number[idx]; 1: the global Value[idx]. */
	public int getRef(int sel, int idx) {
		return sel == 0 ? hosting_Number[idx] : Value[idx];
	}

	/** op 0 sets, 1 adds, 2 subtracts, 3 multiplies, 4 divides, 5 takes the remainder. */
	public void setRef(int sel, int idx, int op, int value) {
		int[] v = sel == 0 ? hosting_Number : Value;
		switch (op) {
		case 0:
			v[idx] = value;
			break;
		case 1:
			v[idx] += value;
			break;
		case 2:
			v[idx] -= value;
			break;
		case 3:
			v[idx] *= value;
			break;
		case 4:
			v[idx] /= value;
			break;
		case 5:
			v[idx] %= value;
			break;
		}
	}
}
