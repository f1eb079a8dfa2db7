/*
 * Runs the given GameScreen's startLevel on a new thread.
 */
package com.lanmera;

/**
	在独立线程中开始场景的关卡
 */
final class SceneUpdateThread extends Thread
{
	private final GameScreen scene;
	SceneUpdateThread(GameScreen gamescreen)
	{
		scene = gamescreen;
	}

	public final void run()
	{
		scene.startLevel();
	}
}
