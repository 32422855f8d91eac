/**
 * The definition behind a bag entry: equipment (Sprite), consumables (StatusEffect) and the
 * crude and other items. A bag slot holds at most maxStack of one entry.
 */
public class IconDef {
    String name;
    short price;
    byte iconId;
    short maxStack;
    byte kind;

    public IconDef() {
        // Every definition allows 99 a slot until a loader sets another limit.
        maxStack = 99;
    }
}
