package com.siemens.mp.color_game;

/**
 * Stand-in for the phone maker's game canvas, which no registry serves. MIDP 2.0's own GameCanvas
 * does the real work (off-screen graphics, flushGraphics, size, game actions and key events); this
 * class adds only the constructor that MinerCanvas calls.
 */
public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas
{
	protected GameCanvas(boolean suppressKeyEvents)
	{
		super(suppressKeyEvents);
	}
}
