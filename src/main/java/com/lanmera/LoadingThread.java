package com.lanmera;

import unnamed.SceneLoader;
import unnamed.ScreenStack;

final class LoadingThread extends Thread
{
	public final void run()
	{
		{

			// Saves the game to slot GameScreen.saveSlot off the frame thread, then pops the top layer element.
			SceneLoader.save((GameScreen)GameCanvas.getInstance().scene,GameScreen.saveSlot);
			ScreenStack layer=GameCanvas.getInstance().scene.layer;
			layer.popElement();
		}

		GameScreen.threadRunning = false;
	}
}
