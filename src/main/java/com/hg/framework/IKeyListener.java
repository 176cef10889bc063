package com.hg.framework;

public interface IKeyListener {
	/**
	 * Returns true when the key was handled.
	 */
	boolean onKeyPressed(int keyCode);
}
