/*
 * Runs the front-end screens of a kart racing game: the splash, main menu, character and track
 * selection, help, about, options, quit confirmation, pause, post-race ranking and a scrolling
 * logo. Each frame, paint dispatches on the shared static screenState byte. The "enter" states 4,
 * 6, 8 and 10 do one-time setup and then move screenState to their paired paint state. State 0 is
 * handled by onEnter, which resets the main menu and moves to state 1. Key input is read from the
 * bit mask GameScreen.inputFlags through isPressed, and handlers clear the mask after acting so
 * that one press is consumed once. Unlocked tracks and the sound setting are kept in a one-byte
 * record that saveProgress writes and loadSave reads; both do nothing once cheatEnabled is 1.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen2 {
   static GameScreen controller;
   static final int screenWidth;
   static final int screenHeight;
   static final int halfHeight;
   static final int halfWidth;
   /**
    * originY and originX are the top-left corner of a 120x130 area centred on the screen. For a
    * 176x208 screen they are 28 and 39; the framed screens place their content relative to this
    * point.
    */
   static final int originY;
   static final int originX;
   /**
    * Added to the y of drawn text. The constructor sets it to -3 when GameScreen.screenMode is 1.
    */
   static int offsetY;
   static String[] menuItems;
   /**
    * paintSplash measures the drop of the logo from this start time.
    */
   static long splashStartTime;
   static int logoY;
   static int logoX;
   /**
    * Indexed by bounceIndex, which rises by one every 32 ms once a menu item is confirmed. The
    * selected row moves right by this amount and every other row moves left by it.
    */
   static final int[] bounceOffsets;
   static boolean animating;
   /**
    * cursorY eases toward targetY in paintMenu, and the checker bar is drawn at cursorY.
    */
   static int cursorY;
   static int targetY;
   /**
    * Indexed by easeIndex, which is derived from menuStartTime. The checker bar slides in from x =
    * -128 and halves its distance each 32 ms step until it reaches 0.
    */
   static final int[] easeOffsets;
   static int easeIndex;
   static int bounceIndex;
   /**
    * While true, paint shows only the dialog box, and no screen state runs.
    */
   boolean showingDialog;
   static long animStartTime;
   static long menuStartTime;
   private int flashFrame;
   /**
    * The chosen character, kept in 0..3 by the mask in paintCharSelect. paintRanking compares it
    * with the race winner.
    */
   static int selection;
   /**
    * score counts races in the current run, and track select seeds it as track index * 3. level is
    * derived as score / 3 in getLevel.
    */
   public static int level;
   public static int score;
   /**
    * The phase of paintRanking: 0 awards points, 1 sorts, and 2 draws and waits. reset returns it
    * to 0.
    */
   private byte subState;
   private int textScroll;
   private int lineHeight;
   /**
    * Entries 0..3 are the four tracks, and 1 means unlocked. Entry 4 exists only so that neighbour
    * checks past the last track read 0.
    */
   static byte[] unlockedFlags;
   /**
    * Running points per character index, added to in paintRanking and zeroed by clearScores.
    */
   int[] scores = new int[4];
   /**
    * A cursor shared by the main menu, track select and pause screens. Each screen resets it or
    * uses it in its own range.
    */
   static int menuIndex;
   String[] helpFiles = new String[]{"help01.txt", "help02.txt", "help03.txt"};
   byte[] textBuffer = new byte[1024];
   String textContent;
   int textLength;
   /**
    * Counts 0..3 and wraps, to drive the blink of the selected track.
    */
   static byte blinkCounter;
   static byte screenState;
   /**
    * An int mirror of GameScreen.soundEnabled, kept in step when loading, saving and toggling.
    */
   static int soundEnabled;
   private static RecordStore recordStore;
   private static String saveStoreName;
   /**
    * The number of leading digits of the help-screen key sequence matched so far.
    */
   private static int cheatIndex;
   static int cheatEnabled;
   static String[] characterNames;
   /**
    * paintMenu reads only the second column, the y of each of the five rows, which are 17 px
    * apart.
    */
   int[][] menuPositions = new int[][]{{25, 40}, {25, 57}, {25, 74}, {25, 91}, {25, 108}};
   /**
    * Top-left offsets from the origin of the four track previews, laid out in a 2x2 grid.
    */
   int[][] trackPositions;
   /**
    * Portrait positions in a 2x2 grid. Indices 0 and 1 form the top row and 2 and 3 the bottom
    * row, so ±2 moves between rows and ±1 moves within a row.
    */
   static final int[] cursorXs;
   static final int[] cursorYs;
   /**
    * The screenState entered once the confirm animation ends, indexed by main menu row. Row 0 goes
    * to 3, row 1 to 8, row 2 to 6, row 3 to 10 and row 4 to 12.
    */
   byte[] nextStates;
   /**
    * Stays 0 until the splash kart reaches its resting x. The splash then waits 3000 ms from this
    * time.
    */
   long introEndTime;
   int sparkleSize;
   /**
    * Ten (size, color) pairs, stepped through once per frame by flashFrame.
    */
   int[] sparkleColors;
   /**
    * Points given for finishing places 1st to 4th.
    */
   int[] scoreGains;
   /**
    * Character indices that paintRanking sorts into descending order of score before drawing.
    */
   int[] rankOrder;
   /**
    * Set to 1 to ask for a full repaint. The help and about screens clear it after drawing.
    */
   byte needsRedraw;
   /**
    * The y just below the last line that drawWrappedText drew. When it reaches screenHeight - 24,
    * the text overflows and can be scrolled down.
    */
   int textHeight;
   byte helpPage;
   private static int logoHeight;
   Image[] logos;
   String siteLine;
   String siteName;
   /**
    * The x position of the moving part of the logo, stepped by 5 per frame. The value
    * Integer.MIN_VALUE selects the static layout.
    */
   int logoScroll;
   public boolean scrollFinished;
   static final Font smallFont;

   /**
    * Gets the result from record 1 of the save store. If the store is empty, the default byte is
    * added as record 1 first, so getRecord(1) always has something to read. If any step throws,
    * data keeps the default -127 (0x81), which leaves only track 0 unlocked and turns sound on.
    */
   private static void loadSave() {
      if (cheatEnabled == 1) {
         return;
      }
      byte[] data = new byte[]{-127};

      try {
         recordStore = RecordStore.openRecordStore(saveStoreName, true);
         if (recordStore.getNumRecords() == 0) {
            recordStore.addRecord(data, 0, 1);
         }

         data = recordStore.getRecord(1);
         recordStore.closeRecordStore();
      } catch (RecordStoreNotFoundException ignored) {
      } catch (Exception ignored) {
      }

      // Bits 1-3 unlock the later entries, the top bit holds the sound setting.
      unlockedFlags[0] = 1;
      unlockedFlags[1] = (byte)((data[0] & 2) == 2 ? 1 : 0);
      unlockedFlags[2] = (byte)((data[0] & 4) == 4 ? 1 : 0);
      unlockedFlags[3] = (byte)((data[0] & 8) == 8 ? 1 : 0);
      // Masking with -128 keeps only bit 7. Because the byte is sign-extended, the result is -128
      // exactly when that bit is set, which matches Byte.MIN_VALUE.
      soundEnabled = (data[0] & -128) == Byte.MIN_VALUE ? 1 : 0;
      // GameScreen.soundEnabled is set to true first and then turned off when the saved bit is
      // clear, so the two settings always agree after loading.
      GameScreen.soundEnabled = true;
      if (soundEnabled == 0) {
         GameScreen.soundEnabled = false;
      }
   }

   /**
    * Packs the four unlock flags into bits 0-3 and sound into bit 7 of one byte. For example,
    * tracks 0 and 1 unlocked with sound on gives 1|2|0x80 = 0x83, stored as -125. Any storage
    * error is swallowed, and nothing is saved in that case.
    */
   static final void saveProgress() {
      if (cheatEnabled == 1) {
         return;
      }

      try {
         byte[] data = new byte[1];
         data[0] = 0;
         data[0] |= unlockedFlags[0] == 1 ? 1 : 0;
         data[0] |= unlockedFlags[1] == 1 ? 2 : 0;
         data[0] |= unlockedFlags[2] == 1 ? 4 : 0;
         data[0] |= unlockedFlags[3] == 1 ? 8 : 0;
         // soundEnabled is re-read from GameScreen.soundEnabled here, so the saved bit reflects
         // the live setting rather than a stale copy.
         soundEnabled = 0;
         if (GameScreen.soundEnabled) {
            soundEnabled = 1;
         }

         data[0] |= soundEnabled == 1 ? -128 : 0;
         recordStore = RecordStore.openRecordStore(saveStoreName, true);
         // The first save adds record 1. Every later save overwrites that same record, so the
         // store never holds more than one record.
         if (recordStore.getNumRecords() == 0) {
            recordStore.addRecord(data, 0, 1);
         } else {
            recordStore.setRecord(1, data, 0, 1);
         }

         recordStore.closeRecordStore();
      } catch (Exception ignored) {
      }
   }

   /**
    * Chooses the localized string that matches fileName, stores its bytes in textBuffer and
    * returns the byte count. The drawing arguments are not used. A name that does not match leaves
    * the previous buffer in place. Callers rebuild the text with new String(textBuffer, 0,
    * length), which uses the same default encoding as getBytes.
    */
   final int loadText(Graphics g, String fileName, int y, int width, int color) {
      if (fileName.equals(this.helpFiles[0])) {
         this.textBuffer = LocalizedText.strings[LocalizedText.helpPage1Id].getBytes();
      } else if (fileName.equals(this.helpFiles[1])) {
         this.textBuffer = LocalizedText.strings[LocalizedText.helpPage2Id].getBytes();
      } else if (fileName.equals(this.helpFiles[2])) {
         this.textBuffer = LocalizedText.strings[LocalizedText.helpPage3Id].getBytes();
      } else if (fileName.equals("about.txt")) {
         // The about text is prefixed with "v" and Popeye.version.
         this.textBuffer = ("v" + Popeye.version + LocalizedText.strings[LocalizedText.aboutTextId]).getBytes();
      }

      return this.textBuffer.length;
   }

   /**
    * Does greedy word wrapping. end moves forward one character at a time, and the width of
    * start..end inclusive is measured; a line is cut at a newline, at the last character, or when
    * the width exceeds maxWidth. Lines are centred on the screen (anchor 17 = TOP|HCENTER) and are
    * 2 px plus the font height apart. It returns the y below the last line, stopping once y passes
    * screenHeight - 24.
    */
   final int drawWrappedText(Graphics g, String text, int startY, int maxWidth, int color) {
      Font font = Font.getFont(0, 1, 8);
      g.setFont(font);
      this.lineHeight = font.getHeight();
      int y = startY;
      int maxY = screenHeight - 24;
      g.setColor(color);
      int length = text.length();
      int end = 0;
      int start = 0;

      do {
         int width = font.stringWidth(text.substring(start, end + 1));
         // Example: in "Hello world foo", if "Hello world f" is too wide, end steps back to the
         // space after "world". The line becomes "Hello world " and the next line starts at "foo".
         if (text.charAt(end) == '\n' || end + 1 == length || width > maxWidth) {
            if (width > maxWidth) {
               while(text.charAt(end) != ' ') {
                  --end;
               }
            }

            String line;
            // A newline ends the line without itself being drawn. Any other cut keeps the
            // character at end.
            if (text.charAt(end) == '\n') {
               line = text.substring(start, end);
            } else {
               line = text.substring(start, end + 1);
            }

            // startY may be negative when the text is scrolled. Lines above the top are skipped
            // but still advance y, so the returned y stays correct.
            if (y >= 0 && y < screenHeight) {
               g.drawString(line, screenWidth >> 1, y, 17);
            }

            y += 2 + this.lineHeight;
            if (y > maxY) {
               break;
            }

            start = end + 1;
         }

         ++end;
      } while(end < length);

      return y;
   }

   /**
    * Resets the main menu so the bar slides in again from menuStartTime, then moves to state 1.
    * logoY is 2, the resting height the splash logo ends at. Only after this can paintMenu draw,
    * because it loads the kart and logo images that paintMenu and drawCheckerBar draw.
    */
   public final void onEnter(Graphics g) {
      if (GameScreen.pendingSound != 0) {
         // When GameScreen.pendingSound is nonzero, sound 0 starts again when the menu is entered.
         controller.playSoundWithVolume(0, true);
      }

      menuIndex = 0;
      easeIndex = 0;
      targetY = this.menuPositions[0][1];
      cursorY = targetY;
      bounceIndex = 0;
      screenState = 1;
      this.needsRedraw = 1;
      menuStartTime = System.currentTimeMillis();
      logoY = 2;
      GameScreen.inputFlags = 0;
      ImageCache.loadImage(ImageCache.kartId);
      ImageCache.loadImage(ImageCache.popeyeLogosId);
      this.setSoftKeys(g, MenuText.selectKey, MenuText.quitKey);
      GameScreen.frameCount = 0;
   }

   /**
    * Draws the menu whenever needsRedraw is 1. This method never clears it, and onEnter sets it,
    * so the menu is repainted every frame. Input is taken only while no confirm animation runs.
    * The animation, the bar slide-in and the cursor easing are all advanced from timestamps at the
    * end of each call.
    */
   public final void paintMenu(Graphics g) {
      if (this.needsRedraw == 1) {
         this.paintBackground(g, 0);
         // The clip shows a 90x35 window of the logo strip. The image is drawn 90 pixels left,
         // so the window shows its second frame.
         g.setClip(screenWidth - 90 >> 1, logoY, 90, 35);
         g.drawImage(ImageCache.images[ImageCache.popeyeLogosId], (screenWidth - 90 >> 1) - 90, logoY, 20);
         byte rowShift = 0;
         // On screens shorter than 130 px, each row moves up 2 px per index, so row 4 sits 8 px
         // higher.
         if (screenHeight < 130) {
            rowShift = -2;
         }

         // The bar's x combines the slide-in and the confirm bounce, and its y follows the eased
         // cursor with the same row shift as the text.
         this.drawCheckerBar(g, easeOffsets[easeIndex] + bounceOffsets[bounceIndex], rowShift * menuIndex + cursorY);
         g.setFont(Font.getFont(0, 1, 8));

         for(int item = 0; item < 5; ++item) {
            if (menuIndex == item) {
               GameScreen.clearScreen(g);
               g.setColor(1117225);
               // Each label is drawn twice, first as a dark copy 1 px up and to the left as a
               // shadow, then in its own color. The selected row uses +bounce and the other rows
               // use -bounce, so they move apart once a row is confirmed.
               g.drawString(menuItems[item], screenWidth / 2 - 1 + bounceOffsets[bounceIndex], rowShift * item + offsetY + this.menuPositions[item][1] + 2 - 1, 17);
               g.setColor(308988);
               g.drawString(menuItems[item], screenWidth / 2 + bounceOffsets[bounceIndex], rowShift * item + offsetY + this.menuPositions[item][1] + 2, 17);
               g.setColor(255, 255, 255);
               // When GameScreen.screenMode is -1, the raw key state is printed at the top.
               if (GameScreen.screenMode == -1) {
                  g.drawString(" " + GameScreen.lastNonZeroKey + "," + GameScreen.inputFlags + "," + controller.pendingKey, screenWidth / 2, 10, 17);
               }
            } else {
               GameScreen.clearScreen(g);
               g.setColor(1117225);
               g.drawString(menuItems[item], screenWidth / 2 - 1 - bounceOffsets[bounceIndex], rowShift * item + offsetY + this.menuPositions[item][1] + 2 - 1, 17);
               g.setColor(12359439);
               g.drawString(menuItems[item], screenWidth / 2 - bounceOffsets[bounceIndex], rowShift * item + offsetY + this.menuPositions[item][1] + 2, 17);
            }
         }
      }

      if (!animating) {
         // Mask 4 moves up and mask 8 moves down, with wrapping between rows 0 and 4. targetY set
         // in these branches is recomputed right after from menuIndex anyway.
         if (this.isPressed(4)) {
            if (menuIndex != 0) {
               --menuIndex;
            } else {
               targetY = this.menuPositions[4][1];
               menuIndex = 4;
            }

            this.needsRedraw = 1;
            GameScreen.inputFlags = 0;
         }

         if (this.isPressed(8)) {
            if (menuIndex != 4) {
               ++menuIndex;
            } else {
               menuIndex = 0;
               targetY = this.menuPositions[0][1];
            }

            GameScreen.inputFlags = 0;
            this.needsRedraw = 1;
         }

         targetY = this.menuPositions[menuIndex][1];
         // The back key opens the quit confirmation, state 12, from any row.
         if (this.isPressed(128)) {
            screenState = 12;
            GameScreen.inputFlags = 0;
         }

         // Confirming does not change state at once. It starts the 256 ms bounce, and nextStates
         // is applied when the bounce ends.
         if (this.isPressed(16)) {
            GameScreen.inputFlags = 0;
            animating = true;
            animStartTime = System.currentTimeMillis();
         }
      } else {
         // One step every 32 ms. For example, 100 ms gives index 3 and an offset of 8. From 256 ms
         // the index is clamped to 7 (offset 128), the animation stops and the row's next state is
         // entered.
         bounceIndex = (int)(System.currentTimeMillis() - animStartTime >> 5);
         if (bounceIndex >= bounceOffsets.length) {
            bounceIndex = bounceOffsets.length - 1;
            animating = false;
            screenState = this.nextStates[menuIndex];
         }
      }

      easeIndex = (int)(System.currentTimeMillis() - menuStartTime >> 5);
      if (easeIndex >= easeOffsets.length) {
         easeIndex = easeOffsets.length - 1;
      }

      // Move the cursor half the remaining distance each frame.
      int step;
      // Example: moving down from 40 to 57 gives steps 8, 4, 2 and 1 (48, 52, 54, 55), then a step
      // of 0 snaps to 57. Moving up, the arithmetic shift rounds toward minus infinity, so a gap
      // of -1 still gives a step of -1 and never stalls.
      if ((step = targetY - cursorY >> 1) == 0) {
         cursorY = targetY;
      } else {
         cursorY += step;
      }
   }

   /**
    * Registers the GameScreen in the static controller, which every later call uses, and resets
    * the selection and race counters. Because those fields are static, building a second instance
    * resets them for all code.
    */
   GameScreen2(GameScreen screen) {
      int[][] itemPositions = new int[][]{{30, 40}, {31, 57}, {32, 74}, {33, 91}, {33, 108}};
      this.trackPositions = new int[][]{{13, 28}, {62, 28}, {13, 75}, {62, 75}};
      int[] frameXs = new int[]{0, 24, 72, 48, 0, 48};
      int[] frameRows = new int[]{0, 0, 0, 0, 1, 1};
      this.nextStates = new byte[]{3, 8, 6, 10, 12};
      this.introEndTime = 0L;
      this.sparkleSize = 0;
      this.sparkleColors = new int[]{35, 16776960, 36, 16777008, 37, 16777056, 38, 16777104, 39, 16777152, 40, 16777215, 39, 16777152, 38, 16777104, 37, 16777056, 36, 16777008};
      this.scoreGains = new int[]{10, 8, 6, 4};
      this.rankOrder = new int[]{0, 1, 2, 3};
      this.logos = new Image[2];
      this.siteLine = null;
      this.siteName = null;
      this.logoScroll = screenWidth;
      this.scrollFinished = false;
      controller = screen;
      selection = 0;
      level = 0;
      score = 0;
      if (GameScreen.screenMode == 1) {
         offsetY = -3;
      }

      // Loads the saved flags. Entry 4 is then cleared, because paintTrackSelect reads
      // unlockedFlags[menuIndex + 1] and [menuIndex + 2] past the last track and must find them
      // locked.
      loadSave();
      unlockedFlags[4] = 0;
   }

   /**
    * Zeroes the per-character points, which paintRanking otherwise keeps adding to across races.
    */
   public final void clearScores() {
      for(int player = 0; player < 4; ++player) {
         this.scores[player] = 0;
      }
   }

   /**
    * Drops the logo and then slides the kart in from the right. After the kart stops, it waits 3
    * seconds or for any key before going to the menu. logoY is elapsed/4 - 40, so the logo moves
    * from -40 and stops at 2 after about 172 ms.
    */
   public final void paintSplash(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(458884);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.drawImage(ImageCache.images[ImageCache.titleGraphicId], screenWidth >> 1, screenHeight >> 1, 3);
      logoY = (int)(System.currentTimeMillis() - splashStartTime);
      logoY = (logoY >> 2) - 40;
      if (logoY > 2) {
         logoY = 2;
         if (logoX != screenWidth - 97 >> 1) {
            // The kart moves by 1/16 of the remaining distance, capped at 4 px. With a width of
            // 176, the target is 39; starting at 176 the step is -9, capped to -4. Near the end,
            // -15 >> 4 gives -1, so it lands exactly on the target, and introEndTime is then set.
            int distance = (screenWidth - 97 >> 1) - logoX;
            int step;
            if ((step = distance >> 4) < -4) {
               step = -4;
            }

            logoX += step;
            if (logoX == screenWidth - 97 >> 1) {
               this.introEndTime = System.currentTimeMillis();
            }
         }
      }

      g.setClip(screenWidth - 90 >> 1, logoY, 90, 35);
      g.drawImage(ImageCache.images[ImageCache.popeyeLogosId], screenWidth - 90 >> 1, logoY, 20);
      g.setClip(0, 0, screenWidth, screenHeight);
      // Anchor 36 is BOTTOM|LEFT, so the kart sits on the bottom edge with its left side at logoX.
      g.drawImage(ImageCache.images[ImageCache.kartRacingId], logoX, screenHeight - 2, 36);
      // The back key skips straight to the quit confirmation.
      if (this.isPressed(128)) {
         GameScreen.gameState = 5;
         screenState = 12;
         GameScreen.inputFlags = 0;
      } else if ((this.introEndTime == 0L || System.currentTimeMillis() - this.introEndTime <= 3000L) && GameScreen.inputFlags == 0) {
         ;
      } else {
         GameScreen.gameState = 5;
         screenState = 0;
         ImageCache.unloadImage(ImageCache.kartRacingId);
      }

   }

   /**
    * States that are not listed, such as 2, draw nothing. The enter states also set the soft-key
    * labels before their setup runs.
    */
   public final void paint(Graphics g) {
      if (this.showingDialog) {
         this.paintDialog(g);
      } else {
         switch(screenState) {
         case 0:
            this.onEnter(g);
            return;
         case 1:
            this.paintMenu(g);
            return;
         case 3:
            this.paintCharSelect(g);
            return;
         case 4:
            this.setSoftKeys(g, MenuText.selectKey, MenuText.menuKey);
            this.enterTrackSelect(g);
            return;
         case 5:
            this.paintTrackSelect(g);
            return;
         case 6:
            this.setSoftKeys(g, "", MenuText.menuKey);
            this.enterHelp(g);
            return;
         case 7:
            this.paintHelp(g);
            return;
         case 8:
            this.setSoftKeys(g, MenuText.selectKey, MenuText.menuKey);
            this.enterOptions(g);
            return;
         case 9:
            this.paintOptions(g);
            return;
         case 10:
            this.setSoftKeys(g, "", MenuText.menuKey);
            this.enterAbout(g);
            return;
         case 11:
            this.paintAbout(g);
            return;
         case 12:
            this.paintConfirm(g);
            break;
         default:
            break;
         }
      }

   }

   /**
    * A fixed-position box with two text lines. Anchors 33 (BOTTOM|HCENTER) and 17 (TOP|HCENTER)
    * put the lines above and below y 100-104. Any key closes it and plays sound 0.
    */
   public final void paintDialog(Graphics g) {
      g.setColor(0);
      g.fillRoundRect(44, 52, 88, 104, 10, 10);
      g.setColor(16777215);
      g.fillRoundRect(46, 54, 84, 100, 10, 10);
      g.setColor(0);
      g.drawString(LocalizedText.strings[LocalizedText.dialogLine1Id], 88, 100, 33);
      g.drawString(LocalizedText.strings[LocalizedText.dialogLine2Id], 88, 104, 17);
      if (GameScreen.inputFlags != 0) {
         this.showingDialog = false;
         controller.playSoundWithVolume(0, true);
         GameScreen.inputFlags = 0;
      }

   }

   /**
    * Draws the four portraits and a flashing circle behind the selected one, and moves the
    * selection. Confirming goes to state 4 (track select setup) and back goes to state 0.
    */
   public final void paintCharSelect(Graphics g) {
      this.paintBackground(g, 1);
      ImageCache.loadImage(ImageCache.racersId);
      int titleWidth = smallFont.stringWidth(LocalizedText.strings[LocalizedText.selectCharacterId]);
      this.drawOutlinedText(g, LocalizedText.strings[LocalizedText.selectCharacterId], 3 + GameScreen.screenWidth / 2 - titleWidth / 2, 27, 16711680);
      this.setSoftKeys(g, MenuText.selectKey, MenuText.menuKey);
      // flashFrame runs 0..9, one step per frame, and selects a (size, color) pair from
      // sparkleColors.
      ++this.flashFrame;
      if (this.flashFrame == 10) {
         this.flashFrame = 0;
      }

      // sparkleColors holds pairs of (size, color).
      this.sparkleSize = this.sparkleColors[this.flashFrame * 2];
      g.setColor(this.sparkleColors[1 + this.flashFrame * 2]);
      GameScreen.clearScreen(g);
      // The +12 centres the circle on the 24x24 portrait, whatever its current size.
      g.fillArc(originX + cursorXs[selection] + 12 - this.sparkleSize / 2, originY + cursorYs[selection] + 12 - this.sparkleSize / 2, this.sparkleSize, this.sparkleSize, 0, 360);

      for(int slot = 0; slot < 4; ++slot) {
         // The racer sheet holds the portraits side by side, each 24 px wide. Moving the image
         // left by slot*24 inside a 24x24 clip shows portrait number slot.
         GameScreen.setClipArea(g, originX + cursorXs[slot], originY + cursorYs[slot], 24, 24);
         g.drawImage(ImageCache.images[ImageCache.racersId], originX + cursorXs[slot] - slot * 24, originY + cursorYs[slot], 0);
      }

      if (GameScreen.inputFlags != 0) {
         if (this.isPressed(4)) {
            selection -= 2;
         }

         if (this.isPressed(8)) {
            selection += 2;
         }

         if (this.isPressed(1)) {
            --selection;
         }

         if (this.isPressed(2)) {
            ++selection;
         }

         // Masking wraps the selection into 0..3. For example, up from 0 gives -2 & 3 = 2, the
         // bottom-left portrait, and right from 1 gives 2.
         selection &= 3;
         if (this.isPressed(16)) {
            screenState = 4;
         }

         if (this.isPressed(128)) {
            screenState = 0;
         }

         GameScreen.inputFlags = 0;
      }

   }

   /**
    * Makes the next paintRanking call start again at point awarding.
    */
   public final void reset() {
      this.subState = 0;
      menuIndex = 0;
   }

   /**
    * Runs one phase per call. Phase 0 awards points, phase 1 sorts, and phase 2 draws the table
    * and handles continue or quit. Phases 0 and 1 draw nothing, so the table appears on the third
    * call.
    */
   public final void paintRanking(Graphics g) {
      switch(this.subState) {
      case 0:
         // When fewer than four finishers were recorded, the empty places are filled from
         // GameScreen.rankOrder, so that all four places get points.
         if (GameScreen.stageController.rankCount != 4) {
            for(int slot = GameScreen.stageController.rankCount; slot < 4; ++slot) {
               GameScreen.stageController.rankIds[slot] = GameScreen.rankOrder[slot];
            }
         }

         GameScreen.stageController.rankCount = 4;

         for(int place = 0; place < 4; ++place) {
            // For example, rankIds {2, 0, 3, 1} give character 2 ten points, character 0 eight,
            // character 3 six and character 1 four.
            this.scores[GameScreen.stageController.rankIds[place]] += this.scoreGains[place];
         }

         this.subState = 1;
         ImageCache.loadImage(ImageCache.interfaceBarId);
         return;
      case 1:
         this.subState = 2;
         GameScreen.inputFlags = 0;

         // Exchange sort into descending order of score. It swaps only when the earlier entry is
         // strictly lower, so equal scores stay in place.
         for(int first = 0; first < 3; ++first) {
            for(int second = first + 1; second < 4; ++second) {
               if (this.scores[this.rankOrder[first]] < this.scores[this.rankOrder[second]]) {
                  int swap = this.rankOrder[first];
                  this.rankOrder[first] = this.rankOrder[second];
                  this.rankOrder[second] = swap;
               }
            }
         }
         break;
      case 2:
         int yShift = 84 - originY;
         int xShift = 27 - originX;
         int extraWidth = 0;
         // When GameScreen.selectedIndex is 4, the box is 6 px wider and shifted 3 px left.
         if (GameScreen.selectedIndex == 4) {
            extraWidth = 6;
            xShift -= 3;
         }

         this.paintBackground(g, 0);
         g.setFont(Font.getFont(0, 1, 8));
         g.setColor(255, 239, 146);
         g.drawRect(34 - xShift, 107 - yShift, 106 + extraWidth, 80);
         g.setColor(0, 0, 0);
         g.drawRect(36 - xShift, 109 - yShift, 102 + extraWidth, 76);
         g.setColor(255, 189, 33);
         g.drawRect(38 - xShift, 111 - yShift, 97 + extraWidth, 72);
         g.setColor(0, 123, 173);
         g.fillRect(39 - xShift, 112 - yShift, 96 + extraWidth, 70);

         // Three separators 18 px apart divide the four rows.
         for(int line = 0; line < 3; ++line) {
            g.setColor(0, 0, 0);
            g.drawLine(39 - xShift, 129 + line * 18 - yShift, 135 - xShift + extraWidth, 129 + line * 18 - yShift);
            g.setColor(255, 189, 33);
            g.drawLine(40 - xShift, 129 + line * 18 - yShift, 134 - xShift + extraWidth, 129 + line * 18 - yShift);
         }

         g.setColor(255, 241, 157);

         for(int row = 0; row < 4; ++row) {
            GameScreen.drawOutlinedText(g, characterNames[this.rankOrder[row]], 44 - xShift, offsetY + 114 + row * 18 - yShift, 16777088);
            GameScreen.drawOutlinedText(g, this.scores[this.rankOrder[row]] + LocalizedText.strings[LocalizedText.pointsId], 98 - xShift, offsetY + 114 + row * 18 - yShift, 16777088);
         }

         this.setSoftKeys(g, MenuText.continueKey, MenuText.menuKey);
         // Continue counts one more race and goes to gameState 6. After races 3, 6 and 9 and
         // later, the run ends and returns to the menu.
         if (this.isPressed(16)) {
            GameScreen.gameState = 6;
            GameScreen.inputFlags = 0;
            ++score;
            if (score == 3 || score == 6 || score >= 9) {
               // A run unlocks the next track only if the player's character won the final race.
               // After 3 races score/3 is 1, after 6 it is 2, and after 9 it is 3.
               if (this.rankOrder[0] == selection && score != 10) {
                  unlockedFlags[score / 3] = 1;
                  if (cheatEnabled != 1) {
                     saveProgress();
                  }
               }

               GameScreen.gameState = 5;
               screenState = 0;
               GameScreen.inputFlags = 0;
               ImageCache.reset();
               System.gc();
               controller.playSoundWithVolume(0, true);
            }

            // Images are released on every continue, whether or not the run ended.
            ImageCache.reset();
         }

         // The back key abandons the run and returns to the main menu, and it starts sound 0.
         if (this.isPressed(128)) {
            GameScreen.gameState = 5;
            screenState = 0;
            GameScreen.inputFlags = 0;
            ImageCache.reset();
            System.gc();
            controller.playSoundWithVolume(0, true);
         }
         break;
      default:
         break;
      }

   }

   public final int getScore() {
      return score;
   }

   /**
    * Track select seeds score with index*3, so this returns the current track index. For example,
    * score 7 gives level 2.
    */
   public final int getLevel() {
      level = score / 3;
      return level;
   }

   /**
    * A two-option pause screen. menuIndex 0 highlights continue and 1 highlights quit. Up or down
    * toggles between them. Confirming either returns to gameState 7 or releases images and goes
    * back to the main menu.
    */
   public final void paintPause(Graphics g) {
      int titleWidth = smallFont.stringWidth(LocalizedText.strings[LocalizedText.titleTextId]);
      g.setColor(7, 0, 132);
      g.fillRect(0, 0, screenWidth, screenHeight);
      // Loads the title graphic only if it has not been loaded yet, so it is not reloaded every
      // frame.
      if (ImageCache.images[ImageCache.titleGraphicId] == null) {
         ImageCache.loadImage(ImageCache.titleGraphicId);
      }

      g.drawImage(ImageCache.images[ImageCache.titleGraphicId], screenWidth / 2 - 48, screenHeight / 4 - 20, 0);
      this.drawOutlinedText(g, LocalizedText.strings[LocalizedText.titleTextId], GameScreen.screenWidth / 2 - titleWidth / 2, screenHeight / 8 - 16, 16776960);
      System.currentTimeMillis();
      long startTime = 0L;
      if (menuIndex == 0) {
         int optionWidth = smallFont.stringWidth(LocalizedText.strings[LocalizedText.continueId]);
         this.drawOutlinedText(g, LocalizedText.strings[LocalizedText.continueId], GameScreen.screenWidth / 2 - optionWidth / 2, screenHeight * 3 / 4, 16711680);
         optionWidth = smallFont.stringWidth(LocalizedText.strings[LocalizedText.quitId]);
         this.drawOutlinedText(g, LocalizedText.strings[LocalizedText.quitId], GameScreen.screenWidth / 2 - optionWidth / 2, screenHeight * 3 / 4 + 17, 10066329);
      } else {
         int optionWidth = smallFont.stringWidth(LocalizedText.strings[LocalizedText.continueId]);
         this.drawOutlinedText(g, LocalizedText.strings[LocalizedText.continueId], GameScreen.screenWidth / 2 - optionWidth / 2, screenHeight * 3 / 4, 10066329);
         optionWidth = smallFont.stringWidth(LocalizedText.strings[LocalizedText.quitId]);
         this.drawOutlinedText(g, LocalizedText.strings[LocalizedText.quitId], GameScreen.screenWidth / 2 - optionWidth / 2, screenHeight * 3 / 4 + 17, 16711680);
      }

      this.setSoftKeys(g, MenuText.selectKey, "");
      if (this.isPressed(16)) {
         GameScreen.inputFlags = 0;
         if (menuIndex == 0) {
            GameScreen.gameState = 7;
         } else {
            ImageCache.reset();
            GameScreen.gameState = 5;
            screenState = 0;
         }

         menuIndex = 0;
      }

      if (this.isPressed(4) || this.isPressed(8)) {
         menuIndex = 1 - menuIndex;
         GameScreen.inputFlags = 0;
      }

   }

   /**
    * Opens the help screen on page 0, scrolled to the top. cheatIndex is cleared so a partly typed
    * sequence from an earlier visit does not carry over.
    */
   final void enterHelp(Graphics g) {
      screenState = 7;
      cheatIndex = 0;
      this.textScroll = 0;
      this.needsRedraw = 1;
      this.helpPage = 0;
      this.textLength = this.loadText(g, this.helpFiles[this.helpPage], 25 + this.textScroll, 100, 16777215);
      this.textContent = new String(this.textBuffer, 0, this.textLength);
   }

   /**
    * Repaints only when needsRedraw is 1. Key handling below sets it after any scroll or page
    * change.
    */
   final void paintHelp(Graphics g) {
      int bottomLimit = screenHeight - 24;
      if (this.needsRedraw == 1) {
         this.needsRedraw = 0;
         this.paintBackground(g, 0);
         // The text is clipped below the 25 px title band, so scrolled lines do not draw over the
         // title.
         GameScreen.setClipArea(g, 0, 25, screenWidth, screenHeight - 25);
         this.textHeight = this.drawWrappedText(g, this.textContent, 25 + this.textScroll, 144, 16777215);
         if (this.textScroll != 0) {
            this.drawUpArrow(g);
         }

         if (this.textHeight >= bottomLimit) {
            this.drawDownArrow(g);
         }

         g.setClip(0, screenHeight >> 1, 13, 7);
         g.drawImage(ImageCache.images[ImageCache.vertBarGraphicId], 0, (screenHeight >> 1) - 155, 0);
         g.setClip(screenWidth - 13, screenHeight >> 1, 13, 7);
         g.drawImage(ImageCache.images[ImageCache.vertBarGraphicId], screenWidth - 13, (screenHeight >> 1) - 148, 0);
         GameScreen.clearScreen(g);
         int titleWidth = smallFont.stringWidth(LocalizedText.strings[LocalizedText.helpTitleId]);
         this.drawOutlinedText(g, LocalizedText.strings[LocalizedText.helpTitleId], GameScreen.screenWidth / 2 - titleWidth / 2, 4, 16711680);
         this.setSoftKeys(g, "", MenuText.menuKey);
      }

      // Typing the digit sequence on this screen unlocks everything.
      int keyCode;
      // Key codes 48-57 are the digits '0'-'9'. A wrong digit resets the match to the start, and
      // that digit is not checked again as a first digit. Once cheatEnabled is 1, loadSave and
      // saveProgress return early, so these unlocks are never stored.
      if ((keyCode = GameScreen.lastKeyCode) >= 48 && keyCode <= 57) {
         if (keyCode == "7746884".charAt(cheatIndex)) {
            GameScreen.lastKeyCode = 0;
            GameScreen.inputFlags = 0;
            ++cheatIndex;
            if (cheatIndex == "7746884".length()) {
               cheatEnabled = 1;
               unlockedFlags[0] = 1;
               unlockedFlags[1] = 1;
               unlockedFlags[2] = 1;
               unlockedFlags[3] = 1;
               cheatIndex = 0;
            }
         } else {
            cheatIndex = 0;
         }
      }

      if (cheatEnabled == 1) {
         GameScreen.clearScreen(g);
         g.setFont(Font.getFont(0, 1, 8));
         GameScreen.drawOutlinedText(g, "Cheat ON !!!", 54, 0, 16777215);
      }

      // Scrolling down moves the text up by one line pitch, and only while the last drawn line
      // reaches the bottom limit.
      if (this.textHeight >= bottomLimit && this.isPressed(8)) {
         this.needsRedraw = 1;
         this.textScroll -= 2 + this.lineHeight;
         GameScreen.inputFlags = 0;
      }

      // Scrolling up is allowed only while the text is scrolled down, and is clamped at 0.
      if (this.textScroll < 0 && this.isPressed(4)) {
         this.needsRedraw = 1;
         this.textScroll += 2 + this.lineHeight;
         if (this.textScroll > 0) {
            this.textScroll = 0;
         }

         GameScreen.inputFlags = 0;
      }

      if (this.isPressed(128)) {
         screenState = 0;
         GameScreen.inputFlags = 0;
      }

      // Left and right change page, wrapping through 0..2, and reset the scroll. The y and width
      // passed here are not used by loadText.
      if (this.isPressed(1)) {
         --this.helpPage;
         if (this.helpPage < 0) {
            this.helpPage = 2;
         }

         this.textScroll = 0;
         this.textLength = this.loadText(g, this.helpFiles[this.helpPage], 40 + this.textScroll, 140, 16777215);
         this.textContent = new String(this.textBuffer, 0, this.textLength);
         this.needsRedraw = 1;
         GameScreen.inputFlags = 0;
      }

      if (this.isPressed(2)) {
         ++this.helpPage;
         if (this.helpPage == 3) {
            this.helpPage = 0;
         }

         this.textScroll = 0;
         this.textLength = this.loadText(g, this.helpFiles[this.helpPage], 40 + this.textScroll, 140, 16777215);
         this.textContent = new String(this.textBuffer, 0, this.textLength);
         this.needsRedraw = 1;
         GameScreen.inputFlags = 0;
      }

   }

   /**
    * Loads the about text and moves to state 11 with the scroll at the top.
    */
   final void enterAbout(Graphics g) {
      screenState = 11;
      this.textScroll = 0;
      this.textLength = this.loadText(g, "about.txt", 25 + this.textScroll, 100, 16777215);
      this.textContent = new String(this.textBuffer, 0, this.textLength);
      this.needsRedraw = 1;
   }

   /**
    * Like paintHelp, but the text wraps at the full screen width, and the clip starts at y 25 with
    * no page switching.
    */
   final void paintAbout(Graphics g) {
      int bottomLimit = screenHeight - 24;
      if (this.needsRedraw == 1) {
         this.needsRedraw = 0;
         this.paintBackground(g, 0);
         GameScreen.clearScreen(g);
         int titleWidth = smallFont.stringWidth(LocalizedText.strings[LocalizedText.aboutTitleId]);
         this.drawOutlinedText(g, LocalizedText.strings[LocalizedText.aboutTitleId], GameScreen.screenWidth / 2 - titleWidth / 2, 4, 16711680);
         GameScreen.setClipArea(g, 0, 25, screenWidth, screenHeight);
         this.textHeight = this.drawWrappedText(g, this.textContent, 25 + this.textScroll, screenWidth, 16777215);
         if (this.textScroll < 0) {
            this.drawUpArrow(g);
         }

         if (this.textHeight >= bottomLimit) {
            this.drawDownArrow(g);
         }

         this.setSoftKeys(g, "", MenuText.menuKey);
      }

      if (this.textHeight >= bottomLimit && this.isPressed(8)) {
         this.needsRedraw = 1;
         this.textScroll -= 2 + this.lineHeight;
         GameScreen.inputFlags = 0;
      }

      // Up always asks for a repaint, and the scroll is clamped so it never goes above 0.
      if (this.isPressed(4)) {
         this.needsRedraw = 1;
         if (this.textScroll <= 0) {
            this.textScroll += 2 + this.lineHeight;
         }

         if (this.textScroll > 0) {
            this.textScroll = 0;
         }

         GameScreen.inputFlags = 0;
      }

      if (this.isPressed(128)) {
         screenState = 0;
         GameScreen.inputFlags = 0;
      }

   }

   /**
    * Puts the cursor on track 0 and loads the preview sheet before state 5 draws it.
    */
   final void enterTrackSelect(Graphics g) {
      menuIndex = 0;
      screenState = 5;
      ImageCache.loadImage(ImageCache.trackPreviewsId);
   }

   /**
    * Draws the four previews in a 2x2 grid and moves a cursor that can only stop on unlocked
    * tracks. Confirming starts a race on the chosen track.
    */
   final void paintTrackSelect(Graphics g) {
      ++blinkCounter;
      blinkCounter = (byte)(blinkCounter & 3);
      this.paintBackground(g, 1);
      int titleWidth = smallFont.stringWidth(LocalizedText.strings[LocalizedText.selectTrackId]);
      this.setSoftKeys(g, MenuText.selectKey, MenuText.menuKey);

      int slot;
      int frame;
      for(slot = 0; slot < 4; ++slot) {
         frame = 2;
         if (slot == menuIndex) {
            // blinkCounter/2*2 gives 0, 0, 2, 2 over four frames, so the selected track swaps
            // between frame rows 0 and 2 every two frames. Other tracks show row 2.
            frame = blinkCounter / 2 * 2;
         }

         if (unlockedFlags[slot] == 0) {
            frame = 1;
         }

         // The sheet has one 45 px column per track and one 28 px row per frame. Moving the image
         // left by slot*45 and up by frame*28 inside a 46x28 clip shows that cell.
         GameScreen.setClipArea(g, originX + this.trackPositions[slot][0], originY + this.trackPositions[slot][1], 46, 28);
         if (frame == 1) {
            // A locked track first gets row 2 and then row 1 drawn on top of it.
            g.drawImage(ImageCache.images[ImageCache.trackPreviewsId], originX + this.trackPositions[slot][0] - slot * 45, originY + this.trackPositions[slot][1] - 56, 0);
         }

         g.drawImage(ImageCache.images[ImageCache.trackPreviewsId], originX + this.trackPositions[slot][0] - slot * 45, originY + this.trackPositions[slot][1] - frame * 28, 0);
         GameScreen.clearScreen(g);
         GameScreen.drawOutlinedText(g, MenuText.trackNames[slot], originX + this.trackPositions[slot][0] + 4, offsetY + originY + this.trackPositions[slot][1] + 30, 16777215);
      }

      GameScreen.setClipArea(g, 0, 0, screenWidth, screenHeight);
      this.drawOutlinedText(g, LocalizedText.strings[LocalizedText.selectTrackId], 3 + GameScreen.screenWidth / 2 - titleWidth / 2, 27, 16711680);
      // Only an unlocked track can be started. score is set to index*3 so that getLevel returns
      // the index, and a win after three races unlocks index + 1.
      if (this.isPressed(16) && unlockedFlags[menuIndex] == 1) {
         score = menuIndex * 3;
         GameScreen.inputFlags = 0;
         GameScreen.gameState = 6;
         ImageCache.reset();
      }

      if (this.isPressed(128)) {
         GameScreen.gameState = 5;
         GameScreen.inputFlags = 0;
         screenState = 0;
         ImageCache.reset();
      }

      if (this.isPressed(1)) {
         if (menuIndex != 0) {
            --menuIndex;
         }

         GameScreen.inputFlags = 0;
      }

      // Right and down move only onto a track that is already unlocked. Down is allowed only from
      // the top row, and up only from the bottom row.
      if (this.isPressed(2)) {
         if (unlockedFlags[menuIndex + 1] == 1) {
            ++menuIndex;
         }

         GameScreen.inputFlags = 0;
      }

      if (this.isPressed(4)) {
         if (menuIndex > 1) {
            menuIndex -= 2;
         }

         GameScreen.inputFlags = 0;
      }

      if (this.isPressed(8)) {
         if (menuIndex < 2) {
            if (unlockedFlags[menuIndex + 2] == 1) {
               menuIndex += 2;
            }
         }

         GameScreen.inputFlags = 0;
      }

   }

   /**
    * Paints a solid top band of height halfHeight - 64, a strip of 13 px bar tiles clipped to 128
    * px below it, and a bottom band of the same height. For a height of 208, the bands are 40 px
    * and the strip covers y 40-168. The +1 tile covers a partial tile at the right edge.
    */
   final void paintBackground(Graphics g, int framed) {
      GameScreen.clearScreen(g);
      ImageCache.loadImage(ImageCache.vertBarGraphicId);
      int tileCount = screenWidth / 13;
      ++tileCount;
      int bandHeight = halfHeight - 64;
      g.setColor(176, 32, 48);
      g.fillRect(0, 0, screenWidth, bandHeight);
      GameScreen.setClipArea(g, 0, 0, screenWidth, bandHeight + 128);

      int tile;
      for(tile = 0; tile < tileCount; ++tile) {
         g.drawImage(ImageCache.images[ImageCache.vertBarGraphicId], tile * 13, bandHeight, 0);
      }

      GameScreen.setClipArea(g, 0, 0, screenWidth, screenHeight);
      g.setColor(224, 48, 48);
      g.fillRect(0, screenHeight - bandHeight - 1, screenWidth, bandHeight);
      // The framed variant also fills the borders around the centred area and draws the interface
      // bar 5 px above originY.
      if (framed != 0) {
         g.setColor(0, 96, 160);
         g.fillRect(0, 0, screenWidth, originY);
         g.fillRect(0, screenHeight - originY, screenWidth, originY);
         g.fillRect(0, 0, originX, screenHeight);
         g.fillRect(screenWidth - originX, 0, originX, screenHeight);
         ImageCache.loadImage(ImageCache.interfaceBarId);
         g.drawImage(ImageCache.images[ImageCache.interfaceBarId], originX, originY - 5, 0);
      }

   }

   /**
    * Loads the option icons and moves to state 9.
    */
   final void enterOptions(Graphics g) {
      screenState = 9;
      menuIndex = 0;
      ImageCache.loadImage(ImageCache.optionsIconsId);
   }

   /**
    * menuIndex is forced to 0 every frame, so the sound toggle is the only option. Confirming
    * toggles sound right away, starting sound 0 or stopping playback. Back saves the setting with
    * saveProgress and returns to the menu.
    */
   final void paintOptions(Graphics g) {
      this.paintBackground(g, 1);
      int textWidth = smallFont.stringWidth(LocalizedText.strings[LocalizedText.optionsTitleId]);
      this.drawOutlinedText(g, LocalizedText.strings[LocalizedText.optionsTitleId], 1 + GameScreen.screenWidth / 2 - textWidth / 2, 27, 16711680);
      this.setSoftKeys(g, MenuText.selectKey, MenuText.menuKey);
      menuIndex = 0;
      textWidth = smallFont.stringWidth(LocalizedText.strings[LocalizedText.soundLabelId]);
      this.drawOutlinedText(g, LocalizedText.strings[LocalizedText.soundLabelId], 100 - textWidth, 74, 16776960);
      GameScreen.setClipArea(g, originX + 78, originY + 52, 27, 23);
      // The icon sheet holds two 27 px frames. On shows the first frame, and off moves the image
      // 27 px left to show the second.
      g.drawImage(ImageCache.images[ImageCache.optionsIconsId], originX + 78 - (soundEnabled == 0 ? 27 : 0), originY + 52, 0);
      if (this.isPressed(16)) {
         switch(menuIndex) {
         case 0:
            if (soundEnabled == 0) {
               soundEnabled = 1;
               GameScreen.soundEnabled = true;
               controller.playSoundWithVolume(0, true);
            } else {
               soundEnabled = 0;
               controller.stopAndReset();
               GameScreen.soundEnabled = false;
            }
            break;
         default:
            break;
         }

         GameScreen.inputFlags = 0;
      }

      if (this.isPressed(128)) {
         saveProgress();
         screenState = 0;
         GameScreen.inputFlags = 0;
      }

   }

   /**
    * True only when every bit of mask is set. In this class, 4 and 8 move by rows, 1 and 2 move by
    * columns, 16 confirms and 128 backs out.
    */
   final boolean isPressed(int mask) {
      return (GameScreen.inputFlags & mask) == mask;
   }

   static final void fillScreen(Graphics g, int color) {
      g.setColor(color);
      // The clip is cleared first so that the fill covers the whole screen.
      GameScreen.clearScreen(g);
      g.fillRect(0, 0, screenWidth, screenHeight);
   }

   /**
    * Passes the labels on to the controller. The Graphics argument is not used.
    */
   final void setSoftKeys(Graphics g, String leftKey, String rightKey) {
      controller.setSoftKeys(leftKey, rightKey);
   }

   /**
    * Both arrows are 13x9 windows onto the vertical bar sheet. The image offset picks which part
    * of the sheet shows through.
    */
   final void drawUpArrow(Graphics g) {
      g.setClip((screenWidth >> 1) - 6, 17, 13, 9);
      g.drawImage(ImageCache.images[ImageCache.vertBarGraphicId], (screenWidth >> 1) - 6, -112, 0);
   }

   final void drawDownArrow(Graphics g) {
      g.setClip((screenWidth >> 1) - 6, screenHeight - 14, 13, 9);
      g.drawImage(ImageCache.images[ImageCache.vertBarGraphicId], (screenWidth >> 1) - 6, screenHeight - 14 - 138, 0);
   }

   /**
    * The bar is three quarters of the screen width, 132 px for a width of 176, and 15 px tall. It
    * has 5 px checker squares in lightening greys at its left end and two lines meeting in a point
    * at its right end, with the kart image just past the point.
    */
   final void drawCheckerBar(Graphics g, int x, int y) {
      int barWidth = (screenWidth >> 2) * 3;
      GameScreen.clearScreen(g);
      g.setColor(16777215);
      g.fillRect(x, y, barWidth, 15);
      g.setColor(1052688);
      g.fillRect(x, y, 5, 5);
      g.fillRect(x, y + 10, 5, 5);
      g.setColor(4210752);
      g.fillRect(x + 5, y + 5, 5, 5);
      g.setColor(7368816);
      g.fillRect(x + 10, y, 5, 5);
      g.fillRect(x + 10, y + 10, 5, 5);
      g.setColor(10526880);
      g.fillRect(x + 15, y + 5, 5, 5);
      g.setColor(13684944);
      g.fillRect(x + 20, y, 5, 5);
      g.fillRect(x + 20, y + 10, 5, 5);
      g.setColor(64);
      g.drawLine(x + barWidth, y, x + barWidth + 6, y + 5);
      g.drawLine(x + barWidth, y + 14, x + barWidth + 6, y + 10);
      g.drawImage(ImageCache.images[ImageCache.kartId], x + barWidth + 6, y - 4, 20);
   }

   /**
    * Draws the text at all eight 1 px offsets in black, then in color on top, so it stays readable
    * on any background. Anchor 0 places it at the top-left.
    */
   public final void drawOutlinedText(Graphics g, String text, int x, int y, int color) {
      g.setFont(smallFont);
      g.setColor(0, 0, 0);
      g.drawString(text, x - 1, y - 1, 0);
      g.drawString(text, x, y - 1, 0);
      g.drawString(text, x + 1, y - 1, 0);
      g.drawString(text, x - 1, y, 0);
      g.drawString(text, x + 1, y, 0);
      g.drawString(text, x - 1, y + 1, 0);
      g.drawString(text, x, y + 1, 0);
      g.drawString(text, x + 1, y + 1, 0);
      g.setColor(color);
      g.drawString(text, x, y, 0);
   }

   /**
    * Draws nothing until both logo images are loaded, and retries the loading on each call that
    * finds one missing. After that, logos[0] is centred and logos[1] is drawn as a 22 px bar with
    * logoHeight extra pixels below it. logoScroll moves 5 px per frame, rightward when scrolling
    * in and leftward when scrolling out, and scrollFinished is set at the end of either run.
    */
   public final void paintLogo(Graphics g, boolean scrollOut) {
      fillScreen(g, 0);
      // Only the scroll-in mode sets the two footer lines. Scroll-out keeps whatever an earlier
      // call set.
      if (!scrollOut) {
         this.siteLine = "kestrel.example/";
         this.siteName = "popeyekart";
      }

      if (this.logos[0] == null || this.logos[1] == null) {
         for(int index = 0; index < 2; ++index) {
            try {
               this.logos[index] = Image.createImage("/mf" + index);
            } catch (Exception ignored) {
            }
         }

         return;
      } else {
         logoHeight = this.logos[1].getHeight() - 22;
         int barY = (screenHeight >> 1) - 11;
         int barLeft = (screenWidth >> 1) - (this.logos[1].getWidth() >> 1);
         int barRight = barLeft + this.logos[1].getWidth() - 10;
         g.drawImage(this.logos[0], screenWidth / 2, screenHeight / 2, 3);
         if (this.siteLine != null) {
            g.setColor(16777215);
            g.setFont(Font.getFont(64, 0, 8));
            g.drawString(this.siteLine, screenWidth / 2, screenHeight - (screenHeight >> 2), 33);
            g.drawString(this.siteName, screenWidth / 2, screenHeight - (screenHeight >> 2), 17);
            if (this.logoScroll == Integer.MIN_VALUE) {
               g.drawString("\u00a92004 Kestrel", screenWidth / 2, screenHeight / 2 >> 2, 33);
               g.drawString("Media,Ltd.", screenWidth / 2, screenHeight / 2 >> 2, 17);
            }
         }

         g.setClip(0, barY, screenWidth, 22);
         // While logoScroll is at or right of the bar's left edge, the bar is shown from
         // logoScroll + 22 to barRight. A 24 px slice of the image's left end follows logoScroll.
         if (this.logoScroll >= barLeft) {
            g.clipRect(this.logoScroll + 22, barY, barRight - (this.logoScroll + 22), 22);
            g.drawImage(this.logos[1], screenWidth / 2, barY, 17);
            g.setClip(0, barY, screenWidth, 22);
            g.clipRect(this.logoScroll, barY, 24, 22);
            g.drawImage(this.logos[1], this.logoScroll, barY, 20);
         } else if (this.logoScroll == Integer.MIN_VALUE) {
            g.drawImage(this.logos[1], screenWidth / 2, barY, 17);
         } else if (barLeft - this.logoScroll < screenWidth / 2) {
            g.drawImage(this.logos[1], screenWidth / 2, barY, 17);
            if (logoHeight == 0) {
               this.logoScroll -= screenWidth / 2;
               return;
            }

            g.setColor(16777215);
            g.setClip(screenWidth / 2 - (barLeft - this.logoScroll), barY + 22, 1 + (barLeft - this.logoScroll << 1), logoHeight);
            g.fillRect(screenWidth / 2 - (barLeft - this.logoScroll), barY + 22, 1, logoHeight);
            g.fillRect(screenWidth / 2 + (barLeft - this.logoScroll), barY + 22, 1, logoHeight);
            g.drawImage(this.logos[1], screenWidth / 2, barY, 17);
         } else {
            g.setClip(0, barY, screenWidth, 22 + logoHeight);
            g.drawImage(this.logos[1], screenWidth / 2, barY, 17);
         }

         if (scrollOut) {
            // Scroll-out stops moving once logoScroll is more than half a screen width past 0 to
            // the left.
            if (this.logoScroll >= -screenWidth / 2) {
               this.logoScroll -= 5;
            } else {
               this.scrollFinished = true;
            }
         }

         if (!scrollOut) {
            this.logoScroll += 5;
            if (this.logoScroll >= screenWidth) {
               this.scrollFinished = true;
            }
         }

      }
   }

   /**
    * Width and the green channel both grow with current/total, so the bar turns from red toward
    * yellow as it fills. total must not be 0. For example, 1 of 4 gives a quarter of the width and
    * green 63.
    */
   public final void drawProgressBar(Graphics g, int current, int total) {
      g.setColor(255, 255 * current / total, 0);
      g.fillRect(0, screenHeight - 16, screenWidth * current / total, 16);
      g.setFont(Font.getFont(0, 0, 8));
      GameScreen.drawOutlinedText(g, LocalizedText.strings[LocalizedText.loadingId], 20, offsetY + screenHeight - 15, 16777215);
   }

   /**
    * Asks whether to quit. A question mark is added to the text when LocalizedText.firstSlot is 1.
    * Yes clears the soft keys, puts logoScroll half a screen left, clears scrollFinished and moves
    * to gameState 12. No returns to the main menu.
    */
   final void paintConfirm(Graphics g) {
      this.paintBackground(g, 0);
      int textWidth = smallFont.stringWidth(LocalizedText.strings[LocalizedText.quitId]);
      if (LocalizedText.firstSlot == 1) {
         this.drawOutlinedText(g, LocalizedText.strings[LocalizedText.quitId] + " ?", GameScreen.screenWidth / 2 - textWidth / 2, 50, 16776960);
      } else {
         this.drawOutlinedText(g, LocalizedText.strings[LocalizedText.quitId], GameScreen.screenWidth / 2 - textWidth / 2, 50, 16776960);
      }

      this.setSoftKeys(g, MenuText.yesKey, MenuText.noKey);
      if (this.isPressed(16)) {
         this.setSoftKeys(g, "", "");
         this.logoScroll = 0 - screenWidth / 2;
         GameScreen.inputFlags = 0;
         GameScreen.gameStartTime = 0L;
         this.scrollFinished = false;
         GameScreen.gameState = 12;
      }

      if (this.isPressed(128)) {
         screenState = 0;
         menuIndex = 0;
         GameScreen.inputFlags = 0;
      }

   }

   static {
      // Every size here is copied from GameScreen, so GameScreen's static fields must be set
      // before this class is first used. logoX starts at screenWidth so that the splash kart
      // begins off the right edge.
      screenWidth = GameScreen.screenWidth;
      screenHeight = GameScreen.screenHeight;
      halfHeight = screenHeight / 2;
      halfWidth = screenWidth / 2;
      originY = halfHeight - 65;
      originX = halfWidth - 60;
      offsetY = 0;
      menuItems = new String[]{"Play", "Options", "Help", "About", "Exit"};
      splashStartTime = 0L;
      logoX = screenWidth;
      bounceOffsets = new int[]{0, 2, 4, 8, 16, 32, 64, 128};
      animating = false;
      easeOffsets = new int[]{-128, -64, -32, -16, -8, -4, -2, 0};
      easeIndex = 0;
      bounceIndex = 0;
      selection = 0;
      level = 0;
      score = 0;
      unlockedFlags = new byte[5];
      menuIndex = 0;
      blinkCounter = 0;
      soundEnabled = 0;
      recordStore = null;
      saveStoreName = "popeyesave";
      cheatEnabled = 0;
      characterNames = new String[]{"Popeye", "Olive Oyl", "Brutus", "Wimpy"};
      cursorXs = new int[]{24, 72, 24, 72};
      cursorYs = new int[]{41, 41, 77, 77};
      logoHeight = 0;
      smallFont = Font.getFont(64, 0, 8);
   }
}
