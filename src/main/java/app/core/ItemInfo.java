/*
 * Plain data holder: kind 1 sets directory, name, description and keywords to empty strings, other
 * kinds leave them null, and number is 0 either way.
 */
package app.core;

public final class ItemInfo {
    public int number;
    public String directory;
    public String name;
    public String guid;
    public String code;
    public String latinName;
    public String description;
    public String keywords;

    public ItemInfo(int kind) {
        if (kind != 1) {
            number = 0;
            return;
        }
        number = 0;
        directory = "";
        name = "";
        description = "";
        keywords = "";
    }
}
