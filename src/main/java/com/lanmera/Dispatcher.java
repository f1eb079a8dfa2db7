package com.lanmera;

import javax.microedition.lcdui.Graphics;

import unnamed.CachedImage;
import unnamed.DialogPanel;
import unnamed.Draw;
import unnamed.FontSettings;
import unnamed.GameData;
import unnamed.HelpScreen;
import unnamed.KeyCodes;
import unnamed.LoadingScreen;
import unnamed.SaveSlotScreen;
import unnamed.ScriptHelper;
import unnamed.UiBase;

/**
 * The boot and title scene: logos, the sound prompt, the boot loading screen, the title menu, and
 * the hand-over to a GameScreen for a new or a saved game.
 */
public class Dispatcher extends BaseScene {
    /** Boot steps: logos, sound prompt, boot loading, building the game, title menu. */
    static final int LOGOS = 0, PROMPT = 1, LOADING = 2, BUILDING = 3, MENU = 4;
    /** Frames each logo shows. */
    private static final int LOGO_FRAMES = 15;

    /** Boot step, LOGOS to MENU; BUILDING while PhaseThread builds the game scene. */
    int state;
    /** Logo shown (0 = /uc/1104.png) and the frames it has been shown. */
    private int logo;
    private int logoFrames;
    /** Selected row of the title menu (labels GameData.menuTexts). */
    int selected;
    /** The scene setScreen chose: a saved game to continue, or null for a new game. */
    private GameScreen scene;

    /**
     * Cold start from MyMIDlet: starts with the logos.
     */
    public Dispatcher(byte startState) {
        initLayer(true);
        loadingScreen = new LoadingScreen();
        GameData.loadLogoImages();
        state = startState;
    }

    /**
     * Return to the title menu from a game (command 1011); skips the boot steps.
     */
    public Dispatcher() {
        initLayer(true);
        loadingScreen = new LoadingScreen();
        showMenu();
    }

    private void showMenu() {
        selected = 0;
        state = MENU;
        // Title music (sound 0, /mu/1.mid), stopped when a game starts.
        BaseScene.playSound(0, true);
    }

    /** The logo image, or null past the last one (/uc/logo.dat holds the logos in order). */
    private static CachedImage logoImage(int index) {
        CachedImage image = GameData.loadImage((short) (1104 + index), (short) 1001, 0);
        return image == null || image.image == null ? null : image;
    }

    /** Shows the next logo; after the last one, frees them and asks about sound. */
    private void nextLogo() {
        logo++;
        logoFrames = 0;
        if (logo >= GameData.ucImageGroups[1].length || logoImage(logo) == null) {
            GameData.releaseImages(1001);
            state = PROMPT;
            layer.push(new DialogPanel((short) 7101));
        }
    }

    /**
     * Runs on LoadWaitThread once the boot loading screen has been drawn.
     */
    void onLoaded() {
        FontSettings.progressTarget = 40;
        GameData.loadAllResources();
        FontSettings.progressTarget = 80;
        // The menu waits until the bar has run through its quick first half.
        while (FontSettings.progress < FontSettings.progressTarget / 2) {
            try {
                Thread.sleep(GameCanvas.frameInterval);
            } catch (InterruptedException e) {
            }
        }
        loadingScreen.reset();
        showMenu();
    }

    /**
     * Runs on PhaseThread while state is BUILDING.
     */
    void dispatch() {
        GameScreen gs = scene;
        BaseScene.stopSound(0);
        if (gs == null) {
            GameScreen.reset();
            // Nothing of a game played before in this run carries over: quests, training,
            // the units kept for maps left, the once-only stone message.
            GameData.pendingList.removeAllElements();
            GameData.buffValues = new short[4];
            GameScreen.mapCache.clear();
            GameScreen.autoSave = true;
            gs = new GameScreen();
            gs.initLayer(false);
            GameScreen.preloadChapter(1);
            gs.enterMap(1, -1, null);
        } else {
            gs.initLayer(false);
            ScriptHelper.load(gs, GameScreen.saveSlot);
        }
        GameCanvas.getInstance().setScene(gs);
    }

    /**
     * Starts play in slot GameScreen.saveSlot: a non-null scene continues the saved game, null
     * starts a new game.
     */
    public void setScreen(GameScreen scene) {
        this.scene = scene;
        loadingScreen.start();
        state = BUILDING;
        new PhaseThread(this).start();
    }

    /**
     * The answer of the boot sound prompt (1001, 1002) after FontSettings.soundOn was set.
     */
    public void onSelect(int selectorID) {
        if (state == PROMPT) {
            layer.popElement();
            state = LOADING;
            loadingScreen.start();
            new LoadWaitThread(this).start();
        }
    }

    protected void onKeyPressed(int keyCode) {
        if (state == LOGOS) {
            nextLogo();
        } else if (state == PROMPT || state == MENU && !layer.isEmpty()) {
            layer.handleKey(keyCode);
        } else if (state == MENU) {
            int action = KeyCodes.toAction(keyCode);
            if (action == 13) {
                selected = (selected + GameData.menuTexts.length - 1) % GameData.menuTexts.length;
            } else if (action == 17) {
                selected = (selected + 1) % GameData.menuTexts.length;
            } else if (action == 18 || KeyCodes.toSoftKey(keyCode) == 0) {
                choose(selected);
            }
        }
    }

    /**
     * Title menu rows: new game, continue, help, exit.
     */
    private void choose(int row) {
        UiBase handler = layer.commandHandler;
        if (row == 0) {
            // Picks the first empty slot and starts there, or offers the slot list when all are used.
            new SaveSlotScreen(9007).layout();
        } else if (row == 1) {
            handler.onEvent(1007, null);
        } else if (row == 2) {
            layer.push(new HelpScreen((short) 0));
        } else {
            handler.onEvent(1008, null);
        }
    }

    public void onTick() {
        if (state == LOGOS) {
            if (++logoFrames > LOGO_FRAMES) {
                nextLogo();
            }
        } else if (state == LOADING || state == BUILDING) {
            LoadingScreen.tick();
        }
    }

    public void paint(Graphics g) {
        int w = GameCanvas.layoutWidth;
        int h = GameCanvas.layoutHeight;
        g.setClip(0, 0, w, h);
        if (state == LOADING || state == BUILDING) {
            loadingScreen.draw(g);
            return;
        }
        Draw.fillRect(g, 0, 0, w, h, 0);
        if (state == LOGOS) {
            CachedImage image = logoImage(logo);
            if (image != null) {
                Draw.drawImage(g, image, (w - image.image.getWidth()) / 2, (h - image.image.getHeight()) / 2);
            }
            return;
        }
        if (state == MENU) {
            paintMenu(g, w, h);
        }
        layer.paint(g, true);
        if (state == PROMPT) {
            // The prompt panel (7101) draws no text of its own.
            String text = GameData.getInfoText(940);
            int textW = FontSettings.textWidth(text);
            Draw.drawString(g, text, (w - textW) / 2, (h - FontSettings.lineHeight) / 2, textW, FontSettings.lineHeight, 0xFFFFFF);
        }
    }

    private void paintMenu(Graphics g, int w, int h) {
        String[] labels = GameData.menuTexts;
        int rowH = FontSettings.lineHeight + 8;
        int panelW = 160;
        for (int i = 0; i < labels.length; i++) {
            if (panelW < FontSettings.textWidth(labels[i]) + 40) {
                panelW = FontSettings.textWidth(labels[i]) + 40;
            }
        }
        int panelH = rowH * labels.length + 20;
        int x = (w - panelW) / 2;
        int y = (h - panelH) / 2;
        UiBase.drawCommands(g, GameData.getBgTable(701), (short) x, (short) y, (short) panelW, (short) panelH, 0, null, true);
        for (int i = 0; i < labels.length; i++) {
            int rowY = y + 10 + i * rowH;
            int color = 0xC0C0C0;
            if (i == selected) {
                Draw.drawPanel(g, x + 10, rowY, panelW - 20, rowH - 2, 0x806040);
                color = 0xFFF000;
            }
            int textW = FontSettings.textWidth(labels[i]);
            Draw.drawString(g, labels[i], x + (panelW - textW) / 2, rowY + 3, textW, FontSettings.lineHeight, color);
        }
    }
}
