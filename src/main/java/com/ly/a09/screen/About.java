package com.ly.a09.screen;

/**
 * About the game: rows 6-9 of the message table 1a000000, on a screen of its own; its back
 * button returns to the main menu (Help's mode 0).
 */
public class About extends Help {

	public About() {
		super(0, 0x4b00000b, 6, 4);
	}
}
