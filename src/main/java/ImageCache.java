import javax.microedition.lcdui.Image;

/**
 * Image slots with lazy loading. loadStates 0 means not loaded and 1 means loaded.
 */
public final class ImageCache {

    static Image[] images;
    static int[] loadStates;
    static boolean needsInit = true;

    static final int interfaceElementsId;
    static final int interfaceGraphicId;
    static final int interfaceBarId;
    static final int countdownGraphicId;
    static final int backgroundGraphicId;
    static final int vertBarGraphicId;
    static final int titleGraphicId;
    static final int characterTextId;
    static final int pauseElementsId;
    static final int helpTextId;
    static final int aboutTextId;
    static final int trackTextId;
    static final int optionsTextId;
    static final int optionsIconsId;
    static final int trackPreviewsId;
    static final int racersId;
    static final int sprRacersId;
    static final int dockRoadId;
    static final int beachRoadId;

    static int nextId = 0;

    static {
        interfaceElementsId = nextId++;
        interfaceGraphicId = nextId++;
        interfaceBarId = nextId++;
        countdownGraphicId = nextId++;
        backgroundGraphicId = nextId++;
        vertBarGraphicId = nextId++;
        titleGraphicId = nextId++;
        // Six reserved ids, matching six names in imageNames between title_01 and character_text
        // in number only.
        ++nextId;
        ++nextId;
        ++nextId;
        ++nextId;
        ++nextId;
        ++nextId;
        characterTextId = nextId++;
        pauseElementsId = nextId++;
        helpTextId = nextId++;
        aboutTextId = nextId++;
        // trackTextId and optionsTextId each take four consecutive ids, which shifts later ids
        // away from their imageNames positions.
        trackTextId = aboutTextId + 1;
        optionsTextId = trackTextId + 4;
        optionsIconsId = optionsTextId + 4;
        trackPreviewsId = optionsIconsId + 1;
        racersId = trackPreviewsId + 1;
        sprRacersId = racersId + 1;
        dockRoadId = sprRacersId + 1;
        beachRoadId = dockRoadId + 1;
    }

    static final String[] imageNames = {
        "interface_elements",
        "interface",
        "interface_bar",
        "countdown",
        "bg_03",
        "vertbar",
        "title_01",
        "character_text",
        "pause_elements",
        "help_text",
        "about_text",
        "track_text",
        "options_text",
        "options_icons",
        "track_previews",
        "racers",
        "spr_racers",
        "dock_road",
        "beach_road",
        "city_road",
        "city_road",
        "dock_strip",
        "beach_strip",
        "city_strip",
        "city_strip",
        "powerups",
        "popeye_logos",
        "kart_racing",
        "kart",
        "powerups2"
    };

    /**
     * Loads only if not yet loaded. A failure is logged and the slot stays 0, so a later call
     * retries.
     */
    static final void loadImage(int index) {
        try {
            if (loadStates[index] == 0) {
                images[index] = Image.createImage("/" + imageNames[index] + ".png");
                loadStates[index] = 1;
            }
        } catch (Exception ex) {
            System.err.println(ex + " " + imageNames[index] + ".png");
        }
    }

    static final void unloadImage(int index) {
        if (loadStates[index] != 0) {
            images[index] = null;
            loadStates[index] = 0;
            System.gc();
        }
    }

    static final void reset() {
        if (needsInit) {
            // Arrays are sized beachRoadId, so that index and everything above it are out of range
            // for loadImage.
            images = new Image[beachRoadId];
            loadStates = new int[beachRoadId];
            for (int index = 0; index < beachRoadId; index++) {
                loadStates[index] = 0;
            }
            needsInit = false;
        }
        // Every call after the first frees all loaded images.
        for (int index = 0; index < beachRoadId; index++) {
            unloadImage(index);
        }
    }
}
