package main;

import app.engine.Drawable;
import app.engine.GameData;
import app.engine.RandomUtil;
import app.engine.ScreenDraw;
import app.engine.ScreenNavigator;
import app.engine.TextPager;
import app.engine.TileMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main game canvas: stage loading and drawing, key mapping and key events,
// the frame loop, and the record store save and load code.
public final class GameCanvas extends Canvas implements Drawable, Runnable {
   /**
    * Single canvas instance; flushFrame repaints through it, so it must be set before run()
    * reaches a frame.
    */
   private static GameCanvas instance;
   private ScreenNavigator navigator = new ScreenNavigator();
   private static MapScroller mapScroller = new MapScroller();
   public static int activeIndex;
   public static int cursorY;
   public static boolean dirty2;
   private static int initStep;
   public static int frameCount2;
   public static Graphics graphics;
   private static int keyState;
   public static int counter2;
   private static int keyBuffer;
   private static int keyLockTimer;
   public static int screenState = 1;
   public static boolean paused;
   private static boolean needRedraw;
   public static Image backImage;
   public static Image[] buttonImages = new Image[14];
   public static Image borderImage2;
   public static Image bgImage;
   private static Image splashImage;
   private static Image bboxImage;
   private static Image equipImage;
   private static Image kingImage;
   public static boolean bonusStage = false;
   public static boolean effectOn = false;
   static boolean isActive = true;
   private static int gold;
   private static int frameCount;
   private long frameStart;
   public static int chapterId;
   private static boolean soundEnabled = true;
   public static boolean pauseRequested = false;
   public static boolean dataLoaded;
   private int loadStep;
   private int scrollOffset;
   private String[] menuTexts;
   private int dialogIndex;
   private String recordPrefix;
   static boolean restoredFromSave = false;
   private static byte[] saveBuffer;
   public static int counter = 0;
   static byte[] flags = {0, 10, 10, 10, 10, 10, 10, 10, 10};
   private static boolean autoSave;
   private boolean fromGame;
   private int animTimer;
   public static int leftCooldown;
   public static int rightCooldown;
   private int introOffset;
   private static int equipIndex;

   /**
    * Wipe effect: one bar of width scrollOffset is drawn at the left of each 16-pixel column, 11
    * columns covering 176 pixels. The row argument is not used.
    */
   private void drawTransition(int row, int dir) {
      graphics.setColor(0);
      ScreenDraw.clipRows(graphics, 0, 0, 176, 204);
      // dir 1 grows the bars until they pass 16 pixels, then hands off to step 7. Any other dir
      // shrinks them below 0, then hands off to step 8.
      if (dir == 1) {
         this.scrollOffset++;
         if (this.scrollOffset > 16) {
            this.loadStep = 7;
            return;
         }
      } else {
         this.scrollOffset--;
         if (this.scrollOffset < 0) {
            this.loadStep = 8;
            return;
         }
      }

      for (int col = 0; col < 11; ++col) {
         graphics.fillRect(col << 4, 0, this.scrollOffset, 204);
      }

   }

   /**
    * Stage loader, one step per frame: 0 resets state and reads the chapter script, 1 shows a tip
    * until a step count is reached, 2 loads images and map, 6 wipes in, 7 draws the map and wipes
    * out, 8 starts music and switches to screen state 7.
    */
   private void updateStage() {
      if (this.loadStep == 0) {
         navigator.stopMusic();
         activeIndex = 0;
         bonusStage = false;
         // Chapter 701 starts on cell 8 as a bonus stage; 702 starts on cell 5. cursorY follows
         // whichever start cell is chosen.
         if (chapterId == 701) {
            activeIndex = 8;
            bonusStage = true;
         } else if (chapterId == 702) {
            activeIndex = 5;
         }

         cursorY = activeIndex;
         equipIndex = -1;
         fromGame = true;
         autoSave = false;
         TileMap.hidden = false;
         effectOn = false;
         BattleState.busy = false;
         BattleState.isGameOver = false;
         BattleState.selectedSkill = 0;
         isActive = true;
         leftCooldown = 0;
         rightCooldown = 0;
         this.animTimer = 0;
         BattleState.busy = false;
         BattleState.isGameOver = false;
         BattleState.selectedSkill = 0;
         isActive = true;
         leftCooldown = 0;
         rightCooldown = 0;
         setNumberDisplay(-1, -1);
         TextPager.reset(false);
         MapScroller.shake(0);
         if (BattleState.pendingCount >= 10) {
            BattleState.unlockTitle(2);
         }

         // A tip dialog opens on chapter 0 only when the game did not come from a saved slot.
         if (chapterId == 0 && !restoredFromSave && BattleState.getStatus(0) == 1) {
            startLoadDialog(17, 0);
         } else if (chapterId == 104) {
            BattleState.slotMarkers[0] = -1;
         } else if (chapterId == 204) {
            BattleState.slotMarkers[2] = -1;
         } else if (chapterId == 304) {
            BattleState.slotMarkers[3] = -1;
         } else if (chapterId == 208) {
            BattleState.slotMarkers[4] = -1;
         } else if (chapterId == 601) {
            if (BattleState.pendingCount == 0) {
               BattleState.unlockTitle(1);
            }
         } else if (chapterId == 606) {
            BattleState.slotMarkers[7] = -1;
         } else if (chapterId == 607) {
            BattleState.slotMarkers[8] = -1;
         } else if (chapterId == 610) {
            startLoadDialog(66, 0);
         } else if (chapterId == 702) {
            startLoadDialog(71, 0);
         }

         // The script must be read before MapScroller.load, which takes saveBuffer and its length.
         // If the script fails to load, saveBuffer keeps its earlier contents or stays null.
         loadScript("/script" + chapterId + ".bin");
         MapScroller.load(saveBuffer, saveBuffer.length);
         MapScroller.restoreCells(false);
         // A zero frameCount2 is raised to 1 here; step 8 sets it back to 0.
         if (frameCount2 == 0) {
            frameCount2 = 1;
         }

         this.loadStep = 1;
      } else if (this.loadStep == 1) {
         ScreenDraw.fillScreen(graphics, 0);
         ScreenDraw.drawBorderedRect(graphics, 0, 19, 176, 120, 16745472, 16434560);
         ScreenDraw.drawBorderedRect(graphics, 1, 20, 174, 118, 16434560, 16707534);
         TextPager.drawOutlinedText(graphics, "\u5c0f\u63d0\u793a\uff1a", -1, 24, 25011, 8962304, 20);
         // Characters per line: screen width divided by the width of one wide glyph, minus one.
         String[] lines = TextPager.splitText(this.menuTexts[this.dialogIndex], 176 / Drawable.font.stringWidth("\u8fdb") - 1);

         for (int line = 0; line < lines.length; ++line) {
            TextPager.drawOutlinedText(graphics, lines[line], -1, 44 + line * 20, 25011, 8962304, 20);
         }

         TextPager.drawOutlinedText(graphics, "\u88c5\u8f7d\u4e2d......", -1, 159, 16777215, 0, 20);
         // Stays on the tip screen until stepReached(20) reports true.
         if (RandomUtil.stepReached(20)) {
            this.loadStep = 2;
         }
      } else if (this.loadStep == 2) {
         // Step 2 resets activeIndex to 0 after step 0 may have set it to 8 or 5.
         activeIndex = 0;
         MapScroller.scrollX = 0;
         MapScroller.scrollY = 0;
         effectOn = false;
         releaseImages(true);
         loadLevelImages(chapterId);
         TileMap.loadMap("/p" + chapterId + ".DAT");
         MapScroller.resetScroll();
         mapScroller.updateCells();
         // Steps 3 to 5 are skipped; the wipe-in runs next.
         this.loadStep = 6;
      } else if (this.loadStep == 6) {
         this.drawTransition(11, 1);
      } else if (this.loadStep == 7) {
         mapScroller.refreshCells(false);
         TileMap.drawMap(MapScroller.scrollX, MapScroller.scrollY, graphics);
         MapScroller.refreshVisible();
         this.drawStatusBar();
         clearHud();
         this.drawTransition(11, 2);
      } else if (this.loadStep == 8) {
         this.loadStep = 0;
         frameCount2 = 0;
         if (soundEnabled) {
            if (chapterId == 0 || chapterId == 610 || chapterId == 701 || chapterId == 702) {
               navigator.playMusic("menu", true, 1);
            } else {
               navigator.playMusic("gate", true, 1);
            }
         }

         // The tip index advances once per stage load and wraps around, so the next load shows the
         // next tip.
         ++this.dialogIndex;
         this.dialogIndex %= this.menuTexts.length;
         screenState = 7;
      }
   }

   /**
    * Keys are ignored while keyLockTimer is positive; run() lowers it by one each unpaused frame.
    */
   public final void keyPressed(int key) {
      if (keyLockTimer > 0) {
         return;
      }
      // Assignment, not OR: a new press replaces every bit already held in keyState.
      keyState = mapKeyCode(key);
   }

   /**
    * Bits that are also set in counter2 are cleared from keyState on release. Any other bit is
    * kept in keyBuffer instead.
    */
   public final void keyReleased(int key) {
      int mask = mapKeyCode(key);
      if ((counter2 & mask) != 0) {
         keyState &= ~mask;
      } else {
         keyBuffer |= mask;
      }

   }

   public final void keyRepeated(int key) {
      if (keyLockTimer > 0) {
         return;
      }
      keyState = mapKeyCode(key);
   }

   // Maps a device key code to the game's key bit mask.
   private static int mapKeyCode(int keyCode) {
      // Small absolute codes are matched on their magnitude, so negative and positive forms give
      // the same mask. Several masks set two bits, one direction bit and one digit bit. For
      // example 1028 is 1024 plus 4, the bit that key '2' also gives, so a direction key and its
      // keypad digit test alike.
      switch (Math.abs(keyCode)) {
         case 1:
            return 1028;
         case 2:
            return 4112;
         case 5:
            return 8256;
         case 6:
            return 2304;
         case 20:
            return 16416;
         case 21:
            return 65536;
         case 22:
            return 32768;
         default:
            // The digit and star/hash keys are matched on the exact key code; unknown keys give 0.
            switch (keyCode) {
               case 35:
                  return 524288;
               case 42:
                  return 262144;
               case 48:
                  return 1;
               case 49:
                  return 2;
               case 50:
                  return 4;
               case 51:
                  return 8;
               case 52:
                  return 16;
               case 53:
                  return 32;
               case 54:
                  return 64;
               case 55:
                  return 128;
               case 56:
                  return 256;
               case 57:
                  return 512;
               default:
                  return 0;
            }
      }
   }

   /**
    * Pausing stops music. needRedraw is set so that, if run() gets a frame before showNotify
    * clears it, the frame skips the 50 ms wait.
    */
   protected final void hideNotify() {
      navigator.stopMusic();
      needRedraw = true;
      paused = true;
   }

   protected final void showNotify() {
      paused = false;
      needRedraw = false;
      // Returning while in state 7 switches to state 9 and rebuilds the menu list. States 5, 11,
      // 16, 18, 21, 22 and 25 resume menu music. States 17, 19, 20, 23 and 24 resume menu or gate
      // music by chapter. Any other state stays silent.
      if (screenState == 7) {
         frameCount2 = 0;
         screenState = 9;
         buildMenuList(1);
         clearInputState(2);
      } else if (screenState != 5 && screenState != 11 && screenState != 16 && screenState != 18 && screenState != 21 && screenState != 22 && screenState != 25) {
         if (screenState == 17 || screenState == 19 || screenState == 20 || screenState == 23 || screenState == 24) {
            if (soundEnabled) {
               if (chapterId == 0 || chapterId == 610 || chapterId == 701 || chapterId == 702) {
                  navigator.playMusic("menu", true, 1);
               } else {
                  navigator.playMusic("gate", true, 1);
               }
            }
         }
      } else if (soundEnabled) {
         navigator.playMusic("menu", true, 1);
      }
   }

   private static void flushFrame() {
      ((Canvas) instance).repaint();
      ((Canvas) instance).serviceRepaints();
   }

   /**
    * Blocks until one frame has been drawn, then busy-waits until ms milliseconds have passed
    * since the call. The frames argument is not used. frameCount starts at -1, so the loop ends
    * after the first unpaused frame. The elapsed >= 0 test ends the wait if the clock goes
    * backwards.
    */
   private static void waitFrame(int frames, int ms) {
      long start = System.currentTimeMillis();

      frameCount = -1;
      while (frameCount < 1) {
         Thread.yield();
         if (!paused) {
            flushFrame();
            ++frameCount;

            long elapsed;
            do {
               Thread.yield();
            } while ((elapsed = System.currentTimeMillis() - start) < ms && elapsed >= 0L);
            start = System.currentTimeMillis();
         }
      }

   }

   /**
    * Game thread: loads progress, shows the intro splash on a first start, then runs about 20
    * frames a second until screenState becomes 0, and finally shuts the MIDlet down.
    */
   public final void run() {
      Thread.yield();
      Purchase.loadProgress();
      if (screenState == 1) {
         try {
            bboxImage = Image.createImage("/bbox.png");
            equipImage = Image.createImage("/red.png");
            kingImage = Image.createImage("/king86.png");
            // Image load errors are swallowed, so the intro still runs with any image left null.
            if (splashImage == null) {
               loadImage("/splash1.png");
            }
         } catch (Exception e) {
            ;
         }

         this.introOffset = -8;
         initStep = 1;
         waitFrame(1, 300);
         initStep = 2;
         waitFrame(1, 200);
      }

      while (screenState != 0) {
         Thread.yield();
         if (!paused) {
            if (keyLockTimer > 0) {
               --keyLockTimer;
            }

            this.frameStart = System.currentTimeMillis();
            flushFrame();
            if (!needRedraw) {
               long elapsed;
               do {
                  Thread.yield();
               } while ((elapsed = System.currentTimeMillis() - this.frameStart) < 50L && elapsed > 0L);
            }
         }
      }

      this.navigator.stopMusic();
      cMIDlet.instance.destroyApp(true);
   }

   /**
    * The title flags are one record of booleans, one per entry of titleUnlocked, in array order. A
    * shorter record throws, and the throw is swallowed after the earlier flags have already been
    * set.
    */
   private static void loadSettings() {
      RecordStore store;
      try {
         if ((store = RecordStore.openRecordStore("shanhaiyouxia_Title", true)).getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);

            for (int i = 0; i < BattleState.titleUnlocked.length; ++i) {
               BattleState.titleUnlocked[i] = in.readBoolean();
            }

            bytes.close();
            in.close();
            store.closeRecordStore();
            store = null;
         }
         // After a read, store is null here; the resulting exception ends the method silently.
         store.closeRecordStore();
      } catch (Exception e) {}
   }

   /**
    * Writes record 1, or adds it when the store is empty, so the store only ever holds one record.
    */
   static void saveSettings() {
      byte[] data = null;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         for (int i = 0; i < BattleState.titleUnlocked.length; ++i) {
            out.writeBoolean(BattleState.titleUnlocked[i]);
         }

         data = bytes.toByteArray();
         bytes.close();
         out.close();
      } catch (Exception e) {
         ;
      }

      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("shanhaiyouxia_Title", true)).getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {}
   }

   /**
    * The field order written here is the save format; loadGame must read exactly the same
    * sequence. Changing any array length makes older saves misread.
    */
   private void saveGame(int slotNum) {
      byte[] data = null;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeInt(chapterId);
         out.writeInt(BattleState.level);
         out.writeInt(BattleState.currentMp);
         out.writeInt(BattleState.energy);
         out.writeInt(BattleState.experience);

         int i;
         for (i = 0; i < BattleState.equippedIds.length; ++i) {
            out.writeInt(BattleState.equippedIds[i]);
         }

         for (i = 0; i < flags.length; ++i) {
            out.writeByte(flags[i]);
         }

         for (i = 0; i < BattleState.enabledFlags.length; ++i) {
            out.writeBoolean(BattleState.enabledFlags[i]);
         }

         out.writeInt(BattleState.firstSelection);
         out.writeInt(BattleState.focusB);

         // Only the first four values of each group of eight are stored.
         for (i = 0; i < BattleState.auxTable.length; i += 8) {
            out.writeInt(BattleState.auxTable[i]);
            out.writeInt(BattleState.auxTable[i+1]);
            out.writeInt(BattleState.auxTable[i+2]);
            out.writeInt(BattleState.auxTable[i+3]);
         }

         out.writeInt(BattleState.currentIndex);

         for (i = 0; i < BattleState.cachedValues.length; ++i) {
            out.writeInt(BattleState.cachedValues[i]);
         }

         out.writeByte(BattleState.stateG);
         // The position is saved from the active map cell, but loadGame puts it into savedPosX and
         // savedPosY instead.
         out.writeInt(MapScroller.cells[activeIndex].posX);
         out.writeInt(MapScroller.cells[activeIndex].posY);

         for (i = 0; i < BattleState.slotMarkers.length; ++i) {
            out.writeByte(BattleState.slotMarkers[i]);
         }

         out.writeInt(BattleState.focusC);
         out.writeInt(BattleState.focusD);
         // Written to keep the record layout; loadGame reads this value and discards it.
         out.writeInt(BattleState.pendingCount);
         out.writeInt(BattleState.energy2);
         out.writeInt(gold);
         out.writeInt(counter);
         out.writeInt(BattleState.bonusAttack);
         out.writeInt(BattleState.bonusDefense);
         out.writeInt(BattleState.bonusCrit);
         out.writeInt(BattleState.bonusMp);
         out.writeInt(BattleState.bonusHp);
         data = bytes.toByteArray();
         bytes.close();
         out.close();
      } catch (Exception e) {
         ;
      }

      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore(recordPrefix + slotNum, true)).getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         ;
      }
   }

   private boolean hasSaveSlot(int slotNum) {
      RecordStore store;
      try {
         if ((store = RecordStore.openRecordStore(recordPrefix + slotNum, true)).getNumRecords() > 0) {
            store.closeRecordStore();
            return true;
         } else {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         ;
      }

      return false;
   }

   /**
    * Returns true only when a record was found and fully read. A short or broken record throws
    * partway through, leaving earlier fields changed and returning false.
    */
   private boolean loadGame(int slotNum) {
      RecordStore store;
      try {
         if ((store = RecordStore.openRecordStore(recordPrefix + slotNum, true)).getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in;
            chapterId = (in = new DataInputStream(bytes)).readInt();
            BattleState.level = in.readInt();
            BattleState.currentMp = in.readInt();
            BattleState.energy = in.readInt();
            BattleState.experience = in.readInt();

            int i;
            for (i = 0; i < BattleState.equippedIds.length; ++i) {
               BattleState.equippedIds[i] = in.readInt();
            }

            for (i = 0; i < flags.length; ++i) {
               flags[i] = in.readByte();
            }

            for (i = 0; i < BattleState.enabledFlags.length; ++i) {
               BattleState.enabledFlags[i] = in.readBoolean();
            }

            BattleState.firstSelection = in.readInt();
            BattleState.focusB = in.readInt();

            for (i = 0; i < BattleState.auxTable.length; i += 8) {
               BattleState.auxTable[i] = in.readInt();
               BattleState.auxTable[i+1] = in.readInt();
               BattleState.auxTable[i+2] = in.readInt();
               BattleState.auxTable[i+3] = in.readInt();
            }

            BattleState.currentIndex = in.readInt();

            for (i = 0; i < BattleState.cachedValues.length; ++i) {
               BattleState.cachedValues[i] = in.readInt();
            }

            BattleState.stateG = in.readByte();
            BattleState.savedPosX = in.readInt();
            BattleState.savedPosY = in.readInt();

            for (i = 0; i < BattleState.slotMarkers.length; ++i) {
               BattleState.slotMarkers[i] = in.readByte();
            }

            BattleState.focusC = in.readInt();
            BattleState.focusD = in.readInt();
            in.readInt();
            BattleState.energy2 = in.readInt();
            gold = in.readInt();
            counter = in.readInt();
            BattleState.bonusAttack = in.readInt();
            BattleState.bonusDefense = in.readInt();
            BattleState.bonusCrit = in.readInt();
            BattleState.bonusMp = in.readInt();
            BattleState.bonusHp = in.readInt();
            // This flag stops the chapter 0 tip dialog when the stage loads.
            restoredFromSave = true;
            bytes.close();
            in.close();
            store.closeRecordStore();
            return true;
         }

         store.closeRecordStore();
      } catch (Exception e) {
         ;
      }

      return false;
   }

   /**
    * Returns -1 on end of stream or on an I/O error, so callers cannot tell the two apart.
    */
   static int readStreamByte(InputStream in) {
      try {
         return in.read();
      } catch (Exception e) {
         return -1;
      }
   }

   // Reads a big-endian unsigned 16-bit value.
   static final int readUnsignedShort(byte[] data, int offset) {
      int high;
      if ((high = data[offset++]) < 0) {
         high += 256;
      }

      int value = (high << 8) + data[offset];
      if (data[offset] < 0) {
         value += 256;
      }

      return value;
   }

   // Reads all sprite animations from /a.bin and returns the number of bytes consumed.
   private int loadAnimations() {
      try {
         InputStream in;
         int spriteCount = GameData.readShort(in = this.getClass().getResourceAsStream("/a.bin"));
         int totalBytes = 2;
         MapScroller.triggers = new Sprite[spriteCount];

         for (int s = 0; s < spriteCount; ++s) {
            Sprite sprite = new Sprite();
            MapScroller.triggers[s] = sprite;
            sprite.frame = GameData.readShort(in);
            int pixelCount = GameData.readShort(in);
            // Each pixel entry takes 4 bytes, so pixelCount 10 reserves 40 bytes.
            sprite.pixels = new byte[pixelCount << 2];
            int spriteBytes = 4 + GameData.readBytes(in, sprite.pixels, 0, pixelCount << 2);
            int rowCount = GameData.readShort(in);
            spriteBytes += 2;
            // Each tile row owns 8 palette bytes at offset r * 8. The first byte of each row
            // header is read and dropped.
            sprite.palette = new byte[rowCount << 3];
            sprite.tileRows = new byte[rowCount][];

            for (int r = 0; r < rowCount; ++r) {
               readStreamByte(in);
               int rowLength = readStreamByte(in);
               spriteBytes += 2;
               sprite.tileRows[r] = new byte[rowLength << 2];
               spriteBytes += GameData.readBytes(in, sprite.tileRows[r], 0, rowLength << 2);
               spriteBytes += GameData.readBytes(in, sprite.palette, r << 3, 8);
            }

            int frameTotal = GameData.readShort(in);
            spriteBytes += 2;
            sprite.rowCounts = new byte[frameTotal];
            sprite.tileData = new byte[frameTotal][];
            sprite.extra = new byte[frameTotal];
            // Room for up to four offsets per frame; more than four would write into the next
            // frame's slots or past the array.
            sprite.offsets = new short[frameTotal << 2];

            for (int f = 0; f < frameTotal; ++f) {
               int blockLength = readStreamByte(in);
               int tileCount = readStreamByte(in);
               spriteBytes += 2;
               sprite.rowCounts[f] = (byte) tileCount;
               sprite.tileData[f] = new byte[tileCount << 1];
               spriteBytes += GameData.readBytes(in, sprite.tileData[f], 0, tileCount << 1);
               sprite.extra[f] = (byte) readStreamByte(in);
               ++spriteBytes;

               // The rest of the block holds 16-bit offsets.
               int offsetCount = (blockLength - 1 - (tileCount << 1) - 1) / 2;
               for (int o = 0; o < offsetCount; ++o) {
                  sprite.offsets[(f << 2) + o] = (short) GameData.readShort(in);
                  spriteBytes += 2;
               }
            }

            totalBytes += spriteBytes;
         }

         in.close();
         return totalBytes;
      } catch (Exception e) {
         System.out.println("Anim_err");
         return 0;
      }
   }

   /**
    * The script is a signed 16-bit length followed by that many bytes. A length above 32767 reads
    * as negative, so the array allocation throws and the error is swallowed.
    */
   private static void loadScript(String name) {
      try {
         DataInputStream in;
         short length;
         saveBuffer = new byte[length = (in = new DataInputStream(name.getClass().getResourceAsStream(name))).readShort()];
         for (short i = 0; i < length; ++i) {
            saveBuffer[i] = in.readByte();
         }

      } catch (Exception e) {
         ;
      }
   }
}
