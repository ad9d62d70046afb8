package com.ly.a09.tool;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * The game's data tables. Table key k (the hex of an id's top byte, e.g. "8000000") is the asset
 * table/k.txt: UTF-8 text, one row per line, cells separated by white space, lines starting with
 * '#' left out. A cell is a number (decimal or 0x hex) or a word; a row may end early, and a
 * missing cell reads as -1 ("none"). findData loads a table once and returns its handle.
 */
public class Table {
	private static Vector<String> keys = new Vector<String>();
	private static Vector<String[][]> tables = new Vector<String[][]>();

	public static synchronized int findData(String key) {
		int handle = keys.indexOf(key);
		if (handle >= 0)
			return handle;
		byte[] data = StreamTool.readFile("table/" + key + ".txt");
		if (data == null) {
			System.out.println("no table " + key);
			return -1;
		}
		Vector<String[]> rows = new Vector<String[]>();
		String[] lines = new String(data, Charset.forName("UTF-8")).split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			rows.addElement(line.split("\\s+"));
		}
		keys.addElement(key);
		tables.addElement(rows.toArray(new String[rows.size()][]));
		return keys.size() - 1;
	}

	public static int getData(int table, int row, int col) {
		String cell = getString(table, row, col);
		if (cell == null)
			return -1;
		return (int) (long) Long.decode(cell);
	}

	public static int getDateLength(int table) {
		return tables.elementAt(table).length;
	}

	public static String getString(int table, int row, int col) {
		String[] cells = tables.elementAt(table)[row];
		return col < cells.length ? cells[col] : null;
	}
}
