package cn.cmgame.billing.util;

/**
 * The billing SDK's run-time constants, set when it starts.
 */
public class Const {

	/** Suffix of the keys under which the user's data is stored. */
	public static String PI = "";
}
