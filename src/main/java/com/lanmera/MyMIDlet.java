/*
 * The first startApp loads character data and UI images, creates the canvas singleton, installs a
 * Dispatcher as its first scene and shows the canvas; later startApp calls do nothing. pauseApp
 * only sets GameCanvas.paused.
 */
package com.lanmera;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Collision;
import unnamed.GameData;

public class MyMIDlet extends MIDlet{
	private static Runtime runtime=null;
	private static boolean started;
	
	public static MyMIDlet instance=null;
	public static boolean ready;
	public MyMIDlet() {
		Collision.display=Display.getDisplay(this);
}
	static{
		runtime=Runtime.getRuntime();
	}
	static public byte phase=1;
	static public byte platform=2;
	static public boolean exiting=false;
		/**
		 * Returns false on platform value 1 without a request; otherwise asks the platform to open
		 * path and returns true even if the request throws.
		 */
		public final boolean openLink(String path){
			boolean b=true;
			try{
				if(platform==1)
					b=false;
				if(platform!=1)
				{
					this.platformRequest(path);
				}
			}catch(Exception e){
				
			}
			return  b;
		}
	/**
	 * 暂停游戏
	 */
	protected void pauseApp() {
		GameCanvas.paused=true;
	}

	/**
	 * 游戏开始
	 */
	protected void startApp() {
		if(!started)
		{
			started=true;
			instance=this;
			GameData.loadCharData();
			GameData.loadUiImages();
			GameCanvas canvas=GameCanvas.getInstance();
			System.gc();
			Dispatcher dispatcher=new Dispatcher((byte)0);
			
			canvas.setScene(dispatcher);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.repaint();
			}
		}

	/**
	 * 游戏结束
	 */
	protected void destroyApp(boolean c) {
	}
	/**
	 * 返回这个MIDlet
	 * @return	被获取到的MIDlet
	 */
	static public MyMIDlet getInstance() {
		if(instance!=null)
			return instance;
		return null;
	}
	
}
