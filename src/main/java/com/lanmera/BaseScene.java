package com.lanmera;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.BaseScreen;
import unnamed.FontSettings;
import unnamed.GameData;
import unnamed.LoadingScreen;
import unnamed.ScreenStack;
import unnamed.ScriptParser;
import unnamed.SoundPlayer;
import unnamed.TextBox;

/**
	基本场景类

	提供了子场景、背景音乐、音效等功能。
 */
public class BaseScene 
{
	/** Effect animations (ScriptParser) playing in the scene */
	public Vector effects=new Vector();
	/** 当前子场景 */
	public ScreenStack layer=null;
	public LoadingScreen loadingScreen=null;
	public static TextBox message=null;
	public static long messageTime=0;
	private static Vector sounds=new Vector();

	public final void initLayer(boolean vertical) {
		layer = new ScreenStack(null,vertical,this);
	}

	public void paint(Graphics g) {
		if(layer!=null)
		{
			layer.paint(g,true);
		}
	}
	
	public void paintOverlay(Graphics g) {
	}
	
	public final void update() {
		if(layer!=null&&layer.elements.size()>0)
		{
			// 更新子场景
			for(int i=0;i<layer.elements.size();i++)
				((BaseScreen)layer.elements.elementAt(i)).update();
			// The layout is flushed only after every screen has been updated.
			layer.layout.flush();
		}
		
	}

	/** 当按键按下时调用 */
	protected void onKeyPressed(int keyCode) {}
	/** 当按键弹起时调用 */
	protected void onKeyReleased(int keyCode) {}
	public void onEnter(ScriptParser parser) {}
	public void onExit(ScriptParser parser) {}
	public void onSelect(int selectorID) {}
	/** 游戏循环每帧调用 */
	public void onTick() {}
	public boolean isReady() {return true;}
	public void onPhase(byte phase) {}
	public void onTimer(int type) {}
	
	
	/**
	 * 播放声音
	 * @param soundId	播放的声音
	 * @param loop	是否循环播放
	 */
	public static void playSound(int soundId, boolean loop) {
		if(loop)
		{
			playSoundTimes(soundId,-1);
		}
		else
		{
			System.out.println("id = "+soundId);
			playSoundTimes(soundId,1);
		}
	}

	/**
	 * Sounds are cached, one per id. A repeat call for a cached id never reloads it and only calls
	 * play while its playing flag is false, so times applies on the first load only. A times of -1
	 * is the looping case.
	 */
	public static void playSoundTimes(int soundId, int times){
		// While muted, nothing is loaded or added to the cache.
		if(!FontSettings.soundOn)
			return;
		for(int i=0;i<sounds.size();i++){
			SoundPlayer sound=(SoundPlayer)sounds.elementAt(i); 
			if(sound.soundId==soundId)
			{
				if(!sound.playing)
					sound.play();
				return;
			}
		}
		SoundPlayer sound=new SoundPlayer();
		sound.soundId = soundId;  
		// Ids 6 through 13 load as WAV and every other id loads as MIDI. The id also indexes
		// GameData.musicStreams, so it must lie within that array.
		switch(soundId){
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			sound.load(GameData.musicStreams[soundId],"audio/x-wav",times);
			break;
		default:
			sound.load(GameData.musicStreams[soundId],"audio/midi",times);
			break;
		}
		sound.start();
		sounds.addElement(sound);
	}
	public  static void stopAllSounds(){
		for(int i=0;i<sounds.size();i++){
			SoundPlayer sound=(SoundPlayer)sounds.elementAt(i); 
			sound.stop();
		}
	}
	
	public static void stopSound(int soundId) {
		if(!FontSettings.soundOn)
			return;
		System.out.println("close");
		for(int i=0;i<sounds.size();i++){
			SoundPlayer sound=(SoundPlayer)sounds.elementAt(i); 
			if(sound.soundId==soundId)
			{
				sound.stop();
				// Only the first matching entry is stopped, and the cache never holds two players
				// for one id.
				break;
			}
		}
	}
	
	/** 显示消息框 */
	public static void showMessage(String text, boolean timed){
		TextBox msg=new TextBox();
		msg.drawMode = 6;
		msg.alignment = 1;
		msg.screenMode = 1;
		// The box starts at x 10 and is layoutWidth-20 wide, leaving a 10 px margin on each side.
		// On a 640-wide layout that makes it 620 wide.
		msg.layoutText(text, (byte)3, 10, 50, GameCanvas.layoutWidth-20,-1);
		// messageTime holds the frame clock at the moment the message is set.
		messageTime = GameCanvas.lastFrameTime;
		message=msg;
	}
	
	public static void showDefaultMessage(String text){
		showMessage(text,true);
	}
}
