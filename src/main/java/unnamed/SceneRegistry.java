package unnamed;

import java.util.Vector;

/**
 * The AI trigger tables, one short[][] per monster category (category - 1), read from d.dat
 * element 39 by GameData.loadAllResources and used by ScreenStack.applySkillEffects.
 */
public final class SceneRegistry {
    public static Vector entries = new Vector();

    private SceneRegistry() {
    }
}
