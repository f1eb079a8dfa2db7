/*
 * Singleton canvas that owns the game loop and forwards input to the current BaseScene. The
 * constructor measures the canvas, builds the touch zones and starts a thread whose run loop paces
 * frames to frameInterval, re-sends a held key, calls scene.onTick and requests a repaint. paint
 * tracks clip-size changes and draws the scene, its overlay and, at 640x360, the touch controls.
 * Statics such as paused, lastFrameTime and the layout size are shared with other classes.
 */
package com.lanmera;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.FontSettings;
import unnamed.Draw;
import unnamed.KeyCodes;

/**
	游戏画布类

 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
	private static GameCanvas instance = null;

	/** 场景布局的宽 */
	public static short layoutWidth;

	/** 场景布局的高 */
	public static short layoutHeight = 0;

	/** 当前场景 */
	public BaseScene scene = null;

	/** 是否支持触摸事件 */
	public static boolean pointerEvents = false;

	/** 按住不放的按键 */
	private int pendingKey = -111;
	/**
	 * Frames pendingKey has been held; run raises it until it passes the repeat threshold, and
	 * keyReleased resets it.
	 */
	private byte holdFrames = 0;

	/** 游戏循环的周期数 */
	public static int frameCount = 0;
	/**
	 * Start time of the last unpaused frame, used by run for pacing and by BaseScene.showMessage
	 * as the message timestamp.
	 */
	public static long lastFrameTime = 0;

	/**
	 * False after paint sees a new clip size; updateLayout then rebuilds the touch zones and paint
	 * calls scene.update once.
	 */
	private boolean layoutCurrent = true;

	/** 画布绘制的宽和高 */
	public static int canvasWidth;
	public static int canvasHeight = 0;

	/** 每帧间隔(毫秒) */
	public static short frameInterval = 90;

	private static Image backgroundImage = null;
	private static boolean imageLoaded = false;

	/**
	 * Keeps paint from re-entering itself; it is set on entry and cleared on each exit except the
	 * paused one.
	 */
	private boolean painting = false;
	public static boolean mapVisible = true;

	/**
	 * Written from system callbacks (hideNotify, MyMIDlet.pauseApp) and read on the frame thread,
	 * hence volatile.
	 */
	public static volatile boolean paused = false;
	private boolean flag = false;

	private static byte mode = 2;
	private static byte[] keyStates = {-5, 0, 0};
	/**
	 * Set by paint only at 640x360 and never cleared in this class; until then taps are ignored.
	 */
	public static boolean touchEnabled = false;

	private static short[][] touchZones = null;
	
	public Command softKey1;
	public Command softKey2=null;
	// 查询是否支持触摸事件
	public GameCanvas() 
	{
		pointerEvents=super.hasPointerEvents();
		pointerEvents = false;
		
		// On platform value 12 the soft keys are blank Commands handled by commandAction;
		// elsewhere the canvas goes full screen.
		if(MyMIDlet.platform == 12){
			softKey1 = new Command(" ", Command.OK, 1);;
			softKey2 = new Command(" ", Command.EXIT, 1);
			this.addCommand(softKey1);
			this.addCommand(softKey2);
			this.setCommandListener(this);
		}else{
			this.setFullScreenMode(true);
		}
		
		canvasWidth = (short)super.getWidth();
		canvasHeight = (short)super.getHeight();
		updateLayout();
		if(layoutWidth < 180)
			pointerEvents = false;
		// The loop starts while scene is still null, so until setScene it only paces and repaints.
		new Thread(this).start();
		super.repaint();
	}

	public final void commandAction(Command c, Displayable d) {
		if(c==softKey1)
			keyPressed(KeyCodes.SOFT_LEFT);
		else if(c==softKey2)
			keyPressed(KeyCodes.SOFT_RIGHT);
	}
	
	public final void setSoftKeys(String left,String right) {
		this.removeCommand(softKey1);
		this.removeCommand(softKey2);
		softKey1 = new Command(left, Command.OK, 1);;
		softKey2 = new Command(right, Command.EXIT, 1);
		this.addCommand(softKey1);
		this.addCommand(softKey2);
		this.setCommandListener(this);

	}
	protected final void hideNotify()
	{
		paused = true;
	}


	// 更新场景布局
	private void updateLayout() {
		layoutWidth = (short)canvasWidth;
		layoutHeight = (short)canvasHeight;
		if(layoutWidth < 180)
			pointerEvents = false;

		// Touch zones are built from the first layout and again whenever paint finds a new size.
		// At 640x360, zone A sits at y 150 (360/2-30) and zone E at x 554 (640-66-20).
		if(touchZones == null || !layoutCurrent)
		{
			// 初始化触摸事件区域: x, y, 宽, 高, 对应键值
			touchZones = new short[][]{
				{10, (short)(layoutHeight/2-30), 60, 60, KeyCodes.KEY_A},
				{123, (short)(layoutHeight/2-30), 65, 65, KeyCodes.KEY_B},
				{70, (short)(layoutHeight/2-80), 60, 60, KeyCodes.KEY_C},
				{70, (short)(layoutHeight/2+20), 60, 60, KeyCodes.KEY_D},
				{(short)(layoutWidth-66-20), (short)(layoutHeight/2-33), 66, 66, KeyCodes.KEY_E}};
		}
	}

	/**
	 * 返回该画布类实例
	 * @return 画布类实例
	 */
	public static GameCanvas getInstance()
	{
		if(instance == null)
			instance = new GameCanvas();
		return instance;
	}

	/**
	 * 按键按下
	 * @param keyCode		按键码
	 */
	public final void keyPressed(int keyCode) 
	{
		// A press while paused only resumes and is not passed on; paint's paused branch returns
		// with painting still true, so it is cleared here.
		if(paused){
			paused = false;
			painting = false;
			return;
		}
		BaseScene scene = this.scene;
		if(scene == null)
			return;
		byte keyId;
		// Only keys whose action id is 13 to 17 and for which KeyCodes.indexOf returns -1 are kept
		// for auto-repeat in run.
		if((keyId = KeyCodes.toAction(keyCode)) != -111 && keyId > 11 && keyId < 18 && KeyCodes.indexOf(keyId) == -1)
			pendingKey = keyCode;
		try {
			scene.onKeyPressed(keyCode);
		} catch(Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * System key repeats are ignored; repetition comes from run through pendingKey.
	 */
	protected final void keyRepeated(int keyCode) { 
		if(this.scene == null)
			return;
	}

	/**
	 * 按键键弹起
	 * @param keyCode		按键码
	 */
	protected final void keyReleased(int keyCode)
	{
		if(this.scene == null)
			return;
		// Only the held key's release stops repeating; every release still reaches the scene, with
		// its exceptions dropped.
		if(pendingKey == keyCode)
		{
			pendingKey = -111;
			holdFrames = 0;
		}
		try
		{
			scene.onKeyReleased(keyCode);
		} catch(Exception exception) {
		} 
	}

	/**
	 * 触摸事件
	 * @param x				x坐标
	 * @param y				y坐标
	 */
	protected final void pointerPressed(int x, int y) 
	{
		if(this.scene == null)
			return;
		if(GameCanvas.paused){
			GameCanvas.paused = false;
			painting = false;
			return;
		}
		// The first zone that FontSettings.intersects matches for a 2x2 box at the tap is sent as
		// a key press; other taps are dropped.
		if(touchEnabled)
		{
			for(int i = 0; i < touchZones.length; i++)
			{
				if(FontSettings.intersects(x, y, 2, 2, touchZones[i][0], touchZones[i][1], touchZones[i][2], touchZones[i][3]))
				{
					keyPressed(touchZones[i][4]);
					return;
				}
			}
		}
	}

	/**
	 * 触摸事件结束
	 * @param x				x坐标
	 * @param y				y坐标
	 */
	protected final void pointerReleased(int x, int y) 
	{
		if(this.scene == null)
			return;
		if(touchEnabled)
		{
			for(int i = 0; i < touchZones.length; i++)
			{
				if(FontSettings.intersects(x, y, 2, 2, touchZones[i][0], touchZones[i][1], touchZones[i][2], touchZones[i][3]))
				{
					keyReleased(touchZones[i][4]);
					return;
				}
			}
		}
	}

	/**
	 * 触摸事件拖动
	 * @param x				x坐标
	 * @param y				y坐标
	 */
	protected final void pointerDragged(int x, int y) { 
	if(this.scene == null)
		return;
	}

	/**
	 * 设置当前场景
	 * @param scene			场景
	 */
	public final void setScene(BaseScene scene)
	{
		// The new scene gets events and ticks from the next call; no onEnter or onExit is called
		// here.
		this.scene = scene;
	}

	public final void paint(Graphics g) {
		if(painting)
			return;
		painting = true;

		// layoutCurrent becomes false only when the clip size changes. scene.update therefore runs
		// only on those paints, and the flag is then set back to true.
		if(canvasWidth != (short)g.getClipWidth())
		{
			canvasWidth = (short)g.getClipWidth();
			layoutCurrent = false;
		}
		if(canvasHeight != (short)g.getClipHeight())
		{
			canvasHeight = (short)g.getClipHeight();
			layoutCurrent = false;
		}
		
		// A 360-wide clip shows a centred prompt to turn the screen sideways instead of the scene.
		if(g.getClipWidth()==360){
			g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
			g.setColor(0x0);
			g.fillRect(0, 0, g.getClipWidth(),g.getClipHeight());
			g.setColor(0xffffff);
			g.drawString("请将屏幕横放", (g.getClipWidth()-FontSettings.font.stringWidth("请将屏幕横放"))/2, (g.getClipHeight()-FontSettings.lineHeight)/2, Graphics.TOP|Graphics.LEFT);
			painting = false;
			return;
		}
		g.setFont(FontSettings.font);
        if(paused){
        	Draw.fillRect(g, 0, 0, canvasWidth, canvasHeight, 0);
        	Draw.drawTextColor(g, "游戏暂停中,按任意键取消", 10, 10, 0xffffff);
        	return;
        }
		// Runs every paint to copy the canvas size into the layout size; zones are rebuilt only
		// when layoutCurrent is false.
		updateLayout();
		if(!layoutCurrent)
		{
			if(scene != null)
			{
				scene.update();
			}
			layoutCurrent = true;
		}

		g.setFont(FontSettings.font);
		if(scene != null)
		{
			try
			{

				scene.paint(g);
				scene.paintOverlay(g);

				// Resets the clip so the controls draw over whatever clip the scene left.
				g.setClip(0, 0, layoutWidth, layoutHeight);
				
				// At 360 high, sprite 203 lands at (554, 147), the same spot as touch zone E, and
				// sprite 202 at y 94.
				if(canvasWidth==640 && canvasHeight==360){
					touchEnabled = true;
					Draw.drawSprite(g, 202,10,(layoutHeight-171)/2);
					if(scene.layer!=null&&!scene.layer.isInteractive()){
						if(scene.layer.layout.state[1]==2){
						}
					}else{
						Draw.drawSprite(g, 203,layoutWidth-66-20,(layoutHeight-66)/2);
					}
				}	
			}catch(Exception e){	
				e.printStackTrace();
			}
			
		}
		
		painting = false;
	}

	public final void run()
	{
		do
			try
			{
				long l;
				// Sleeps the rest of the frame period. With frameInterval 90 and 30 ms elapsed, it
				// sleeps 60 ms.
				if((l = System.currentTimeMillis() - lastFrameTime) < frameInterval)
				{
					if(frameInterval - l < 0L) {
						Thread.sleep(20L);
					} else {
						Thread.sleep(frameInterval - l);
					}
				}
				if(paused){
					continue;
				}else{
					lastFrameTime = System.currentTimeMillis();
					
					// The repeat threshold is 0 for a GameScreen with no layer or an interactive
					// one, else 3. With 3, holdFrames climbs from 0 to 4 over four frames and the
					// key repeats every frame from the fifth, about 450 ms at 90 ms a frame.
					if(pendingKey != -111)
					{
						int minFrames = 0;
						if(this.scene != null )
						{
							if(scene instanceof GameScreen)
							{
								if(this.scene.layer != null && !this.scene.layer.isInteractive())
									minFrames = 3;
							} else {
								minFrames = 3;
							}
						}
						if(holdFrames > minFrames)
						{
							try
							{
								this.scene.onKeyPressed(pendingKey);
							} catch(Exception exception) { 
								exception.printStackTrace();
							}
						} else { 
							holdFrames++;
						}
					}
					frameCount++;
					if(scene != null)
					{
						// onTick runs only when there is no layer or the layer is interactive.
						if(scene.layer == null || scene.layer.isInteractive())
							scene.onTick();
					}
		
				}
				super.repaint();
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}
		while(true);
	}		
	public static short frameDelay = 90;
}
