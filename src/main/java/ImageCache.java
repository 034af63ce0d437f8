/*
 * Keeps a table of PNG images addressed by integer ids, loading each on demand from the resource
 * named in imageNames and dropping it again on request. The static block hands out the ids in the
 * same order as imageNames, so one id indexes images, loadStates and the name table alike. reset
 * must run before any load or unload, since its first call allocates both arrays; later calls only
 * unload everything.
 */
import javax.microedition.lcdui.Image;

public final class ImageCache {

    static Image[] images;
    /**
     * Per slot, 0 means not loaded and 1 means the image is held in images.
     */
    static int[] loadStates;
    static boolean needsInit = true;

    static final int interfaceElementsId;
    static final int interfaceGraphicId;
    static final int interfaceBarId;
    static final int countdownGraphicId;
    static final int backgroundGraphicId;
    static final int vertBarGraphicId;
    static final int titleGraphicId;
    static final int optionsIconsId;
    static final int trackPreviewsId;
    static final int racersId;
    static final int sprRacersId;
    static final int roadId;
    static final int stripId;
    static final int powerupsId;
    static final int popeyeLogosId;
    static final int kartRacingId;
    static final int kartId;
    static final int powerups2Id;
    static final int imageCount;

    static int nextId = 0;

    static {
        interfaceElementsId = nextId++;
        interfaceGraphicId = nextId++;
        interfaceBarId = nextId++;
        countdownGraphicId = nextId++;
        backgroundGraphicId = nextId++;
        vertBarGraphicId = nextId++;
        titleGraphicId = nextId++;
        // The ids of character_text to options_text in imageNames, which nothing loads.
        ++nextId;
        ++nextId;
        ++nextId;
        ++nextId;
        ++nextId;
        ++nextId;
        optionsIconsId = nextId++;
        trackPreviewsId = nextId++;
        racersId = nextId++;
        sprRacersId = nextId++;
        // roadId and stripId each take four consecutive ids, one a track.
        roadId = sprRacersId + 1;
        stripId = roadId + 4;
        powerupsId = stripId + 4;
        popeyeLogosId = powerupsId + 1;
        kartRacingId = popeyeLogosId + 1;
        kartId = kartRacingId + 1;
        powerups2Id = kartId + 1;
        imageCount = powerups2Id + 1;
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
     * A second call for a held slot does nothing; a failed load prints the error and leaves the
     * slot at 0, so a later call tries again.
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
            // One slot for each name in imageNames.
            images = new Image[imageCount];
            loadStates = new int[imageCount];
            for (int index = 0; index < imageCount; index++) {
                loadStates[index] = 0;
            }
            needsInit = false;
        }
        for (int index = 0; index < imageCount; index++) {
            unloadImage(index);
        }
    }
}
