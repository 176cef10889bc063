// Stand-in for the Unity engine's player view: a plain coloured placeholder where the game would
// draw. pause() and resume() only record whether the player runs.
package com.unity3d.player;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

	private boolean mPaused;

	public UnityPlayer(Context context) {
		super(context);
		setBackgroundColor(Color.rgb(0x6c, 0xb4, 0xee));
		setFocusable(true);
	}

	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
	}

	public boolean isPaused() {
		return mPaused;
	}
}
