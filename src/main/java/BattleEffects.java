/**
 * The card sheet for battle. Composite frame k is the face of card id k (0 to 53), and 54 is the
 * card back. A non-null anim tells GameCanvas that the battle assets are loaded.
 */
public final class BattleEffects {
    static Animator anim;

    static void load() {
        anim = new Animator("/pukeziyuan");
    }
}
