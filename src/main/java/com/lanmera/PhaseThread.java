package com.lanmera;

/**
 * 引导线程类
 */
final class PhaseThread extends Thread
{
	private final Dispatcher loader;

	PhaseThread(Dispatcher entrance)
	{
		loader = entrance;
	}

	public final void run()
	{
		// Dispatches only in state BUILDING. Exceptions are printed, not rethrown.
		if(loader.state==Dispatcher.BUILDING)
		{
			try{
				loader.dispatch();
			} catch(Exception exception) {
				exception.printStackTrace();
			}
		}
	}
}
