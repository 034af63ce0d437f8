/**
 * Holds the menu and track labels in English as defaults, used until LocalizedText.applyLabels
 * overwrites each field from the loaded language file.
 */
public final class MenuText {

    static String menuKey = "MENU";
    static String continueKey = "CONTINUE";
    static String selectKey = "SELECT";

    static String yesKey = "YES";
    static String noKey = "NO";
    static String quitKey = "QUIT";

    static String spinachKey = "SPINACH";

    static String pauseKey = "PAUSE";

    static String[] trackNames;

    static {
        String[] menuItems = {
            "Play",
            "Options",
            "Help",
            "About",
            "Exit"
        };

        trackNames = new String[] {
            "Dock",
            "Beach",
            "City",
            "Final"
        };
    }

}
