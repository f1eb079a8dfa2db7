/*
 * Polls every 50 ms until the dispatcher's loading screen reports drawn, then calls onLoaded on
 * this thread.
 */
package com.lanmera;

/**
 * 引导类
 */
final class LoadWaitThread extends Thread
{
	private final Dispatcher loader;

	LoadWaitThread(Dispatcher entrance)
	{
		loader = entrance;
	}

	public final void run()
	{
		while(!loader.loadingScreen.drawn)
		{
			try
			{
				Thread.sleep(50L);
			}catch(Exception exception) { }
		}
		loader.onLoaded();
	}
}
