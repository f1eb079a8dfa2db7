package unnamed;

import com.lanmera.GameScreen;

/**
 * Saving the running game (run on LoadingThread after the save screens).
 */
public final class SceneLoader {
    private SceneLoader() {
    }

    public static void load(GameScreen scene, int slot) {
        // FILL: save the running game (hero, bag, quests, event state, map) into save slot 'slot'
    }
}
