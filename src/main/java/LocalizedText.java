/*
 * Loads the 28 interface strings of one language from a length-prefixed UTF resource into strings
 * and publishes some of them as menu labels. Each slot id is one more than the one before, so the
 * slot order must match the order of entries in every language file. loadLanguage must run before
 * applyLabels, or the labels copied into MenuText and GameScreen2 are null.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class LocalizedText {

    public static int firstSlot = 0;

    public static int selectLabel = firstSlot;
    public static int exitLabel = selectLabel + 1;
    public static int aboutLabel = exitLabel + 1;
    public static int selectCharacterId = aboutLabel + 1;
    public static int helpLabel = selectCharacterId + 1;
    public static int optionsLabel = helpLabel + 1;
    public static int pauseLabel = optionsLabel + 1;
    public static int selectTrackId = pauseLabel + 1;
    public static int quitLabel = selectTrackId + 1;
    public static int soundLabelId = quitLabel + 1;
    public static int menuLabel = soundLabelId + 1;
    public static int continueLabel = menuLabel + 1;
    public static int yesLabel = continueLabel + 1;
    public static int noLabel = yesLabel + 1;
    public static int playLabel = noLabel + 1;
    public static int dockLabel = playLabel + 1;
    public static int cityLabel = dockLabel + 1;
    public static int beachLabel = cityLabel + 1;
    public static int finalLabel = beachLabel + 1;

    /**
     * Slots 19 to 27 continue the same chain; spinachLabel is 24 and helpPage3Id 27.
     */
    public static int pointsId = finalLabel + 1;
    public static int loadingId = pointsId + 1;
    public static int dialogLine1Id = loadingId + 1;
    public static int dialogLine2Id = dialogLine1Id + 1;
    public static int aboutTextId = dialogLine2Id + 1;

    public static int spinachLabel = aboutTextId + 1;
    public static int helpPage1Id = spinachLabel + 1;
    public static int helpPage2Id = helpPage1Id + 1;
    public static int helpPage3Id = helpPage2Id + 1;

    // Names that show the word of a slot above: the pause screen's options and title, and each
    // screen's title, which is its menu item.
    public static int continueId = continueLabel;
    public static int quitId = quitLabel;
    public static int titleTextId = pauseLabel;
    public static int helpTitleId = helpLabel;
    public static int optionsTitleId = optionsLabel;
    public static int aboutTitleId = aboutLabel;

    /**
     * 28 entries; helpPage3Id is index 27.
     */
    public static String[] strings = new String[helpPage3Id + 1];

    /**
     * Index i names the language that loadLanguage reads for languageId i.
     */
    public static String[] languageNames = {
        "English",
        "Français",
        "Italiano",
        "Deutsch",
        "Español"
    };

    /**
     * selectLabels and exitLabels hold one entry per language in the same order as languageNames.
     */
    public static String[] selectLabels = {
        "Select",
        "Sélect.",
        "Selez.",
        "Ausw.",
        "Selec."
    };

    public static String[] exitLabels = {
        "Exit",
        "Quitter",
        "Uscire",
        "Verl.",
        "Salir"
    };

    LocalizedText() {
    }

    /**
     * Copies strings into the static label fields, so it must be called again after each
     * loadLanguage to take a new language.
     */
    public static final void applyLabels(GameScreen2 screen) {

        MenuText.menuKey = strings[menuLabel];
        MenuText.continueKey = strings[continueLabel];
        MenuText.selectKey = strings[selectLabel];

        MenuText.yesKey = strings[yesLabel];
        MenuText.noKey = strings[noLabel];
        MenuText.quitKey = strings[quitLabel];

        MenuText.spinachKey = strings[spinachLabel];

        MenuText.pauseKey = strings[pauseLabel];

        // The main menu's items, in the order of GameScreen2.nextStates.
        GameScreen2.menuItems = new String[] {
            strings[playLabel],
            strings[optionsLabel],
            strings[helpLabel],
            strings[aboutLabel],
            strings[exitLabel]
        };

        // Dock, beach, city, final: the same order as the road and strip images in ImageCache, not
        // the slot order, where cityLabel comes before beachLabel.
        MenuText.trackNames = new String[] {
            strings[dockLabel],
            strings[beachLabel],
            strings[cityLabel],
            strings[finalLabel]
        };

    }

    /**
     * Any languageId other than 1 to 4 falls back to the English file through the default label.
     */
    public final void loadLanguage(int languageId) {

        String filename = "";

        switch (languageId) {
            default:
            case 0:
                filename = "/English_utf.txt";
                break;
            case 1:
                filename = "/French_utf.txt";
                break;
            case 2:
                filename = "/Italian_utf.txt";
                break;
            case 3:
                filename = "/German_utf.txt";
                break;
            case 4:
                filename = "/Spanish_utf.txt";
                break;
        }

        try {
            // getResourceAsStream returns null for a missing file; the first readUTF then throws,
            // the catch prints the message and strings keeps its previous contents.
            InputStream in = getClass().getResourceAsStream(filename);
            DataInputStream d = new DataInputStream(in);

            // readUTF reads a two-byte length and that many bytes of modified UTF-8 per entry; the
            // count of 28 matches the length of strings, and a read failure part way leaves the
            // earlier slots replaced and the later ones unchanged.
            for (int i = 0; i < 28; i++) {
                strings[i] = d.readUTF();
            }

            System.gc();
            // Reached only when all 28 reads succeed; a failure skips the close.
            in.close();
            System.gc();
        }
        catch (Exception e) {
            System.out.println("Error loading language: " + e.toString());
        }
    }

}
