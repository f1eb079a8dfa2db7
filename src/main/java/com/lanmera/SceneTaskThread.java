package com.lanmera;

final class SceneTaskThread extends Thread
{
	private final GameScreen scene;

	SceneTaskThread(GameScreen gamescreen)
	{
		scene = gamescreen;
	}

	public final void run()
	{
		// Runs GameScreen.loadSavedGame away from the calling thread.
		GameScreen.loadSavedGame();
	}
}
