package com.lanmera;

import unnamed.SceneLoader;
import unnamed.ScreenStack;

final class LoadingThread extends Thread
{
	public final void run()
	{
		{

			// Loads the level off the frame thread, then pops the top layer element.
			SceneLoader.save((GameScreen)GameCanvas.getInstance().scene,GameScreen.sceneId);
			ScreenStack layer=GameCanvas.getInstance().scene.layer;
			layer.popElement();
		}

		GameScreen.threadRunning = false;
	}
}
