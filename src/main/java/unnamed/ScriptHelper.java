package unnamed;

import com.lanmera.GameScreen;

/**
 * Save-slot access from scripts and the load path.
 */
public final class ScriptHelper {
    private ScriptHelper() {
    }

    /**
     * Script event 30.
     */
    public static void open(GameScreen scene, int slot) {
        // FILL: script event 30: save the game into slot 'slot'
    }

    /**
     * Called by GameScreen.leaveSubScene when a saved game is loaded.
     */
    public static void close(GameScreen scene, int slot) {
        // FILL: restore hero, bag, quests, event state and map of save slot 'slot' into scene
    }
}
