package com.lanmera;

import javax.microedition.lcdui.Graphics;

/**
 * The boot and title scene: logos, the sound prompt, the boot loading screen, the title menu, and
 * the hand-over to a GameScreen for a new or a saved game.
 */
public class Dispatcher extends BaseScene {
    /** 3 while PhaseThread builds the game scene. */
    int state;

    /**
     * Cold start from MyMIDlet: starts with the logos.
     */
    public Dispatcher(byte startState) {
        // FILL: initLayer(true), controller = new LoadingScreen(), begin the boot sequence at startState
    }

    /**
     * Return to the title menu from a game (command 1011); skips the boot steps.
     */
    public Dispatcher() {
        // FILL: initLayer(true) and show the title menu
    }

    /**
     * Runs on LoadWaitThread once the boot loading screen has been drawn.
     */
    void onLoaded() {
        // FILL: GameData.loadAllResources(), raise FontSettings.progressTarget, then go to the title menu
    }

    /**
     * Runs on PhaseThread while state is 3.
     */
    void dispatch() {
        // FILL: build the GameScreen chosen by setScreen (initLayer(false), load or new game) and set it on the canvas
    }

    /**
     * Starts play in slot GameScreen.sceneId: a non-null scene continues the saved game, null
     * starts a new game.
     */
    public void setScreen(GameScreen scene) {
        // FILL: remember scene, set state 3 and start new PhaseThread(this)
    }

    /**
     * The answer of the boot sound prompt (1001, 1002) after FontSettings.enabled was set.
     */
    public void onSelect(int selectorID) {
        // FILL: continue the boot sequence after the sound prompt
    }

    protected void onKeyPressed(int keyCode) {
        // FILL: keys of the logos and the title menu; other keys to layer.handleKey
    }

    public void onShow() {
        // FILL: advance the boot sequence each frame
    }

    public void paint(Graphics g) {
        // FILL: draw logos, the boot loading screen (controller.draw) or the title menu, then layer.paint(g, true)
    }
}
