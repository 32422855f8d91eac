/*
 * Holds the recipe table and runs recipe checks, costs, craft attempts and the recipe list screen.
 * loadRecipes fills recipes from a stream. canCraft, missingCost, tryCraft and drawRecipeList each
 * compare a row's ingredient pairs with GameView's inventory counts through GameView.kindOf,
 * indexOf and countOf. tryCraft also takes gold and moves items. drawRecipeList shows the rows
 * named in recipeIndexes, with selectedRecipe marking one list position.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Crafting {
    /**
     * One row per recipe, 12 shorts each: [0] output item id, [1] output count, [2] fee, [3]
     * success chance given to Painter.chance, then four (ingredient id, required count) pairs in
     * [4..11], where a zero count marks an empty pair.
     */
    static short[][] recipes;

    /**
     * Item kinds as returned by GameView.kindOf; tryCraft tests only KIND_WEAPON, to keep weapon
     * ingredients when a craft fails.
     */
    public static final byte KIND_MATERIAL = 0;
    public static final byte KIND_WEAPON = 1;
    public static final byte KIND_ARMOR = 2;
    public static final byte KIND_ACCESSORY = 3;
    public static final byte KIND_CONSUMABLE = 4;

    /**
     * Holds recipe row numbers as objects whose toString parses as a short; selectedRecipe counts
     * positions in this list, not row numbers.
     */
    static Vector recipeIndexes = new Vector();
    static int selectedRecipe;

    /**
     * Reads a short count, then count rows of 12 shorts in row order. On an IOException it prints
     * a message, and rows not yet read stay zero.
     */
    static void loadRecipes(DataInputStream is) {
        try {
            short count = is.readShort();
            recipes = new short[count][12];

            int index = 0;
            while (index < count) {
                int fieldIndex = 0;
                while (fieldIndex < recipes[index].length) {
                    recipes[index][fieldIndex] = is.readShort();
                    fieldIndex++;
                }
                index++;
            }
        } catch (IOException e) {
            System.out.println("load makeList error!");
        }
    }

    /**
     * Returns false at the first pair whose required count exceeds GameView.countOf; zero-count
     * pairs are skipped, so a row with no ingredients passes. The loop steps by two from index 4
     * and reads index + 1, so the row length must be even.
     */
    public static boolean canCraft(short[] recipe) {
        int index = 4;
        while (index < recipe.length) {
            if (recipe[index + 1] != 0 && GameView.countOf(GameView.kindOf(recipe[index]), GameView.indexOf(recipe[index])) < recipe[index + 1]) {
                return false;
            }
            index += 2;
        }

        return true;
    }

    /**
     * Prices the shortfall: for each ingredient owned below its requirement, price times (required
     * minus owned). Example: need 5, own 2, price 10 adds 30; owning 7 adds nothing.
     */
    public static int missingCost(short[] recipe) {
        int index = 4;
        int missing = 0;

        while (index < recipe.length) {
            if (recipe[index + 1] != 0) {
                byte kind = GameView.kindOf(recipe[index]);
                short value = GameView.indexOf(recipe[index]);
                short count = GameView.countOf(kind, value);

                if (count < recipe[index + 1]) {
                    missing += GameView.itemByKind(kind, value).price * (recipe[index + 1] - count);
                }
            }
            index += 2;
        }

        return missing;
    }

    /**
     * cost is charged as passed in rather than read from recipe[2], and ingredient counts are not
     * checked here; guaranteed skips the chance roll.
     */
    static void tryCraft(short[] recipe, int cost, boolean guaranteed) {
        boolean craftFailed = false;
        boolean crafted = false;

        // Too little gold shows the not-enough-money text, moves the scene selection to entry 3
        // and changes nothing else.
        if (GameView.gold < cost) {
            MainCanvas.startText(new String[] { "金钱不足！" });
            MainCanvas.instance.scene.selectEntry(3);
            return;
        }

        if (guaranteed || Painter.chance(recipe[3])) {
            // If tryAdd refuses the output, crafted stays false, so no ingredients or gold are
            // taken.
            if (GameView.tryAdd(GameView.kindOf(recipe[0]), GameView.indexOf(recipe[0]), recipe[1], true)) {
                GameView.moveSlot(recipe[0], GameScreen.cellHits[GameScreen.selected]);
                crafted = true;
            }
        } else {
            // A failed roll still counts as crafted, so the fee and ingredients are consumed
            // below.
            MainCanvas.startText(new String[] { "锻造失败！" });
            crafted = true;
            craftFailed = true;
        }

        if (crafted) {
            int itemIndex = 4;
            while (itemIndex < recipe.length) {
                if (recipe[itemIndex + 1] != 0) {
                    byte kind = GameView.kindOf(recipe[itemIndex]);
                    short value = GameView.indexOf(recipe[itemIndex]);

                    // On a failed roll, weapon-kind ingredients are kept and all others removed;
                    // on success every ingredient is removed.
                    if (!(kind == KIND_WEAPON && craftFailed)) {
                        GameView.removeItem(kind, value, recipe[itemIndex + 1]);
                    }
                }
                itemIndex += 2;
            }

            // Gold is deducted after a success and after a failed roll alike.
            GameView.addGold(-cost);
        }
    }

    static void drawRecipeList(int x, int y, int alpha) {
        int recipeIndex;
        IconDef item;

        // The 240 by 320 panel is drawn before the empty check, so an empty list still shows the
        // background.
        Painter.drawRect(x, y, 240, 320, true, (byte) 0, 0, alpha);

        int count = recipeIndexes.size();
        if (count <= 0) {
            return;
        }

        recipeIndex = 0;
        while (recipeIndex < count) {
            // Names are drawn 20 pixels apart, white for the selected position and green
            // otherwise.
            short[] recipe = recipes[Short.parseShort(recipeIndexes.elementAt(recipeIndex).toString())];
            item = GameView.itemByKind(GameView.kindOf(recipe[0]), GameView.indexOf(recipe[0]));
            Painter.drawText(new StringBuffer().append(item.name).append("配方").toString(), x + 10, y + recipeIndex * 20, (byte) 0, recipeIndex == selectedRecipe ? 0xffffff : 0xff00, alpha);
            recipeIndex++;
        }

        // selectedRecipe must be below the list size or elementAt throws. Ingredient lines start
        // 150 pixels down, with the owned count red when it is below the requirement.
        short[] recipe = recipes[Short.parseShort(recipeIndexes.elementAt(selectedRecipe).toString())];
        int lineIndex = 0;
        int fieldIndex = 4;

        while (fieldIndex < recipe.length) {
            if (recipe[fieldIndex + 1] != 0) {
                byte kind = GameView.kindOf(recipe[fieldIndex]);
                short value = GameView.indexOf(recipe[fieldIndex]);
                item = GameView.itemByKind(kind, value);

                short ownedCount = GameView.countOf(kind, value);
                Painter.drawText(item.name, x + 10, y + 150 + 20 * lineIndex, (byte) 0, 0xff0000, alpha);
                Painter.drawText(new StringBuffer().append(ownedCount).append(" / ").append(recipe[fieldIndex + 1]).toString(), x + 120, y + 150 + 20 * lineIndex, (byte) 0, ownedCount < recipe[fieldIndex + 1] ? 0xff0000 : 0xffffff, alpha);
                lineIndex++;
            }

            fieldIndex += 2;
        }

        // Chance and fee are printed straight from recipe[3] and recipe[2].
        Painter.drawText(new StringBuffer().append("合成几率:").append(recipe[3]).toString(), x + 10, y + 260, (byte) 2, 0xffff00, alpha);
        Painter.drawText(new StringBuffer().append("合成费用:").append(recipe[2]).toString(), x + 10, y + 280, (byte) 2, 0xffff00, alpha);
    }

    /**
     * Returns the first row that uses itemId as an ingredient with a positive count, or -1. Only
     * ingredient slots match, never the output in recipe[0]; a pair (itemId, 0) is skipped.
     */
    static int findRecipeIndex(int itemId) {
        int recipeIndex = 0;

        while (recipeIndex < recipes.length) {
            int fieldIndex = 4;
            while (fieldIndex < recipes[recipeIndex].length) {
                if (recipes[recipeIndex][fieldIndex] == itemId && recipes[recipeIndex][fieldIndex + 1] > 0) {
                    return recipeIndex;
                }
                fieldIndex += 2;
            }
            recipeIndex++;
        }

        return -1;
    }
}
