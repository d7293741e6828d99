/*
 * Runs a picture slide show on a MIDP canvas. A background thread started by the constructor loads
 * settings and images, then loops about every 50 ms until SlideShow.ready is set. Meanwhile each
 * paint hands its Graphics to a screen-state machine driven by KeyState flags, and that machine
 * changes shared static fields such as currentPage, zoomStep and menuItem. The screens run from
 * two logos into a ten-slot menu bar, then to a plain view, autoplay, pan, help and a 3x3
 * transition picker. Work that spans many frames is not done inside paint: the state machine
 * raises needsRedraw, needsFullRedraw or exitRequested, and the run loop performs the page
 * transition or menu-bar slide with the Graphics saved by the last paint.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static, so the run thread and the paint callbacks share one set of values.
 */
public class SlideShowCanvas extends BaseCanvas implements Runnable {
   /**
    * Values of screenState: runStateMachine moves from STATE_INIT to STATE_FIRST_LOGO, then
    * STATE_SECOND_LOGO, then STATE_MENU, and the remaining states are entered from the menu or the
    * view.
    */
   public static final int STATE_INIT = 0;
   public static final int STATE_SECOND_LOGO = 1;
   public static final int STATE_FIRST_LOGO = 2;
   public static final int STATE_AUTOPLAY = 3;
   public static final int STATE_HELP = 4;
   public static final int STATE_PAN = 5;
   public static final int STATE_MENU = 6;
   public static final int STATE_OPTIONS_TRANSITION = 7;
   public static final int STATE_VIEW = 8;
   public static final int MODE_2 = 2;
   public static final int MODE_3 = 3;
   public static final int MODE_9 = 9;
   public static final int MODE_10 = 10;
   /**
    * Stays -1 until the constructor sets STATE_INIT; no case in runStateMachine matches -1.
    */
   public static int screenState = -1;
   /**
    * Selected cell of the 3x3 transition grid, 1 to 9 row by row; run() passes it to
    * Transition.runTransition as the transition to play.
    */
   public static int gridCursor;
   /**
    * Read once from the main canvas on the first logo frame; all later layout math uses these
    * values.
    */
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Page number handed to the next transition; every assignment in this class sets it equal to
    * currentPage.
    */
   public static int currentPageShown;
   /**
    * 1-based number of the current picture, kept between 1 and pageCount by the wrap-around rules.
    */
   public static int currentPage;
   public static Font font;
   /**
    * Graphics from the latest paintContent call, reused by run() to draw transitions and menu-bar
    * slides outside of paint.
    */
   public static Graphics currentGraphics;
   /**
    * Highlighted menu slot: 1 to 10 on the bar, or 11 and 12 for the transition and delay rows of
    * the options submenu, which are reached only by pressing up from slot 8.
    */
   public static int menuItem;
   public static Image handImage;
   public static Image menuBarImage;
   public static Image slideMenuImage;
   public static Image subMenuImage;
   public static Image arrowLeftImage;
   public static Image arrowTopImage;
   public static Image arrowRightImage;
   public static Image arrowBottomImage;
   public static Image logoImage;
   public static Thread thread;
   /**
    * Holds the start timestamp while a transition runs, then its elapsed milliseconds; autoplay
    * adds this value to lastSlideChange.
    */
   public static long transitionDuration;
   public static int pageCount;
   /**
    * Timestamp from which the autoplay delay is counted; it can lie in the future.
    */
   public static long lastSlideChange;
   public static long lastFrameTime;
   public static Random random;
   public static boolean navigateLeft;
   public static boolean exitRequested;
   /**
    * Number of 6/5 zoom steps applied to the current picture, from 0 to zoomLevels; 0 means the
    * picture is at its file size.
    */
   public static int zoomStep;
   public static boolean active;
   /**
    * needsRedraw asks run() for a page transition, needsFullRedraw for the menu bar to slide away,
    * and exitRequested for it to slide into view; while any of them is set, paintContent skips the
    * state machine.
    */
   public static boolean needsRedraw;
   public static boolean needsFullRedraw;
   /**
    * Autoplay delay in seconds; the menu keeps it within 1..9, and 0 is shown and treated as half
    * a second.
    */
   public static byte slideDelaySec;
   /**
    * True while the delay value is being edited; left and right then change the value instead of
    * moving the cursor.
    */
   public static boolean submenuOpen;
   public static final int ALT_2 = 2;
   public static boolean keyReleaseAllowed;
   public static int defaultZoom;
   public static int pendingState;
   /**
    * Set to 1 after moving forward and 2 after moving back.
    */
   public static int lastDirection;
   public static final int ITEM_VIEW = 1;
   public static final int ITEM_PREVIOUS = 2;
   public static final int ITEM_AUTOPLAY = 3;
   public static final int ITEM_NEXT = 4;
   public static final int ITEM_ZOOM_IN = 5;
   public static final int ITEM_ZOOM_OUT = 6;
   public static final int ITEM_PAN = 7;
   public static final int ITEM_OPTIONS = 8;
   public static final int ITEM_HELP = 9;
   public static final int ITEM_EXIT = 10;
   public static final int ITEM_TRANSITION = 11;
   public static final int ITEM_DELAY = 12;
   /**
    * Upper limit for zoomStep; 3 by default, replaced by the last byte of the settings file.
    */
   public static byte zoomLevels;
   public static String statusText;
   /**
    * Time of the most recent key press, used by keyReleased to drop a release reported in the same
    * millisecond.
    */
   public static long lastKeyTime;

   /**
    * All loading happens in run() on the new thread, so the canvas can be painted before settings
    * and images are ready.
    */
   public SlideShowCanvas() {
      screenState = STATE_INIT;
      thread = new Thread(this);
      thread.start();
   }

   /**
    * An exception from any step stops the remaining steps and is only printed.
    */
   public static final void initialize() {
      try {
         loadSettings();
         loadImages();
         SlideShow.loadOptions();
         HelpScreen.loadText();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Skipping the state machine while run() animates leaves key flags unconsumed, so a key pressed
    * during a transition is handled once the transition ends, and no new state draws over the
    * animation.
    */
   public void paintContent(Graphics g) {
      currentGraphics = g;
      if (!needsRedraw && !needsFullRedraw && !exitRequested) {
         runStateMachine(g);
      }
   }

   /**
    * Draws the menu bar, then centres the grid image in the space above it and outlines the
    * gridCursor cell with two nested rectangles, giving a 2-pixel red frame. With gridCursor 5,
    * the column is (5-1)%3 = 1 and the row is (5-1)/3 = 1, so the centre cell is framed.
    */
   public static final void drawSlideMenu(Graphics g) {
      drawMenuBar(g);
      int x = (screenWidth - slideMenuImage.getWidth()) / 2;
      int y = (screenHeight - slideMenuImage.getHeight() - menuBarImage.getHeight()) / 2;
      g.drawImage(slideMenuImage, x, y, Graphics.TOP | Graphics.LEFT);
      g.setColor(16711680);
      // The image is treated as a 3-pixel border plus two 2-pixel gaps around three cells; a
      // 100-pixel width gives (100-10)/3-1 = 29.
      int cellWidth = (slideMenuImage.getWidth() - 6 - 4) / 3 - 1;
      int cellHeight = (slideMenuImage.getHeight() - 6 - 4) / 3 - 1;
      // highlight the selected cell of the 3x3 grid
      g.drawRect(x + 3 + (gridCursor - 1) % 3 * (cellWidth + 3), y + 3 + (gridCursor - 1) / 3 * (cellHeight + 3), cellWidth, cellHeight);
      g.drawRect(x + 2 + (gridCursor - 1) % 3 * (cellWidth + 3), y + 2 + (gridCursor - 1) / 3 * (cellHeight + 3), cellWidth + 2, cellHeight + 2);
   }

   /**
    * Places the ten-slot bar centred just above the 10-pixel progress strip at the bottom of the
    * screen, redraws the strip and frames the selected slot. For slots 8, 11 and 12 it also draws
    * the options submenu rising above slot 8. Any exception while drawing is printed, and the rest
    * of the drawing is skipped.
    */
   public static final void drawMenuBar(Graphics g) {
      // Subtraction binds tighter than the shift, so this is half of (screenWidth - bar width).
      int x = screenWidth - menuBarImage.getWidth() >> 1;
      int y = screenHeight - menuBarImage.getHeight() - 9 - 1;

      try {
         // Ten equal slots remain after 24 pixels of borders and gaps; a 176-pixel bar gives
         // (176-24)/10 = 15, and slot n starts at x + 5 + (n-1)*17.
         int itemWidth = (menuBarImage.getWidth() - 6 - 18) / 10;
         int itemHeight = menuBarImage.getHeight() - 4;
         g.drawImage(menuBarImage, x, y, Graphics.TOP | Graphics.LEFT);
         drawProgressBar(g, 0, 0, screenWidth);
         // Slots 11 and 12 are not on the bar, so for them only the submenu rows are framed.
         if (menuItem <= 10) {
            g.setColor(16711680);
            g.drawRect(x + 2 + 3 + (menuItem - 1) * (itemWidth + 2), y + 2 + 1, itemWidth - 1, itemHeight - 2);
            g.drawRect(x + 1 + 3 + (menuItem - 1) * (itemWidth + 2), y + 2, itemWidth + 1, itemHeight);
         }

         // The hand image covers slot 7 (pan) while the picture is not zoomed, the same condition
         // under which left/right navigation skips that slot.
         if (zoomStep == 0) {
            g.setColor(16711680);
            g.drawImage(handImage, x + 2 + 3 + 6 * (itemWidth + 2), y + 2 + 2, 0);
         }

         // The submenu sits directly above slot 8, with the transition row one item height up and
         // the delay row two item heights up.
         if (menuItem == ITEM_OPTIONS || menuItem == ITEM_TRANSITION || menuItem == ITEM_DELAY) {
            g.drawImage(subMenuImage, x + 3 - 2 + 7 * (itemWidth + 2), y - subMenuImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.setColor(16711680);
            if (menuItem == ITEM_TRANSITION) {
               g.drawRect(x + 3 + 7 * (itemWidth + 2), y - itemHeight - 2 - 1, itemWidth + 1, itemHeight - 1);
               g.drawRect(x + 1 + 3 + 7 * (itemWidth + 2), y - itemHeight - 2, itemWidth - 1, itemHeight - 3);
            } else if (menuItem == ITEM_DELAY) {
               // The delay row shows the value followed by "c", or "0.5" when the value is 0; it
               // is black on yellow normally and yellow on black while being edited.
               if (!submenuOpen) {
                  g.drawRect(x + 3 + 7 * (itemWidth + 2), y - 2 * itemHeight - 2 - 2, itemWidth + 2, itemHeight + 2);
                  g.setColor(16776960);
                  g.fillRect(x + 1 + 3 + 7 * (itemWidth + 2), y + 2 - 2 * itemHeight - 2 - 2, itemWidth, itemHeight);
                  g.setColor(0);
                  if (slideDelaySec > 0) {
                     g.drawString(Integer.toString(slideDelaySec) + "c", x + 1 + 3 + 7 * (itemWidth + 2), y - 2 * itemHeight - 2 - 2, Graphics.TOP | Graphics.LEFT);
                  } else {
                     g.drawString("0.5", x + 1 + 3 + 7 * (itemWidth + 2), y - 2 * itemHeight - 2 - 2, Graphics.TOP | Graphics.LEFT);
                  }
               } else {
                  // delay value is being edited: draw it inverted
                  g.drawRect(x + 3 + 7 * (itemWidth + 2), y - 2 * itemHeight - 2 - 2, itemWidth + 2, itemHeight + 2);
                  g.setColor(0);
                  g.fillRect(x + 1 + 3 + 7 * (itemWidth + 2), y + 2 - 2 * itemHeight - 2 - 2, itemWidth, itemHeight);
                  g.setColor(16776960);
                  if (slideDelaySec > 0) {
                     g.drawString(Integer.toString(slideDelaySec) + "c", x + 1 + 3 + 7 * (itemWidth + 2), y - 2 * itemHeight - 2 - 2, Graphics.TOP | Graphics.LEFT);
                  } else {
                     g.drawString("0.5", x + 1 + 3 + 7 * (itemWidth + 2), y - 2 * itemHeight - 2 - 2, Graphics.TOP | Graphics.LEFT);
                  }
               }
            }

            // For slots 8 and 11 the delay row is still drawn, so the submenu always shows the
            // current value.
            if (!submenuOpen && menuItem != ITEM_DELAY) {
               g.setColor(16776960);
               g.fillRect(x + 1 + 3 + 7 * (itemWidth + 2), y + 2 - 2 * itemHeight - 2 - 2, itemWidth, itemHeight);
               g.setColor(0);
               if (slideDelaySec > 0) {
                  g.drawString(Integer.toString(slideDelaySec) + "c", x + 1 + 3 + 7 * (itemWidth + 2), y - 2 * itemHeight - 2 - 2, Graphics.TOP | Graphics.LEFT);
               } else {
                  g.drawString("0.5", x + 1 + 3 + 7 * (itemWidth + 2), y - 2 * itemHeight - 2 - 2, Graphics.TOP | Graphics.LEFT);
               }
            }
         }
      } catch (Exception e) {
         System.out.println(e.toString());
      }

   }

   /**
    * Draws a 10-pixel strip on the bottom rows, filled in proportion to currentPage/pageCount with
    * a small arrow tip. For width 176 and page 3 of 8, 176*3/8 = 66, so the fill reaches x + 63
    * and the tip lines sit at 63, 64 and 65.
    */
   public static final void drawProgressBar(Graphics g, int x, int y, int width) {
      // This y matches the 10 pixels that drawMenuBar leaves below the bar.
      int barY = screenHeight - 9 - 1;
      int total = pageCount;
      g.setColor(0);
      g.fillRect(x, barY, width, 10);
      g.setColor(0);
      g.drawLine(x, barY + 9 - 1, x + width, barY + 9 - 1);
      g.drawLine(x + width - 1, barY + 9 - 1, x + width - 1, barY);
      g.setColor(0);
      g.drawLine(x, barY + 1, x + width, barY + 1);
      g.drawLine(x, barY + 9 - 1, x, barY + 1);
      g.setColor(15370752);
      g.fillRect(x, barY + 2, x + width * currentPage / total - 3, 5);
      g.drawLine(x + width * currentPage / total - 3, barY + 2, x + width * currentPage / total - 3, barY + 6);
      g.drawLine(x + width * currentPage / total - 2, barY + 2, x + width * currentPage / total - 2, barY + 6);
      g.drawLine(x + width * currentPage / total - 1, barY + 3, x + width * currentPage / total - 1, barY + 5);
      g.setColor(16776960);
      g.drawLine(x, barY + 2, x + width * currentPage / total - 3, barY + 2);
      g.setColor(6423040);
      g.drawLine(x, barY + 7, x + width * currentPage / total - 3, barY + 7);
   }

   /**
    * Runs on the run() thread after needsFullRedraw is set. Each frame repaints the saved
    * background, draws the bar 2 pixels lower, waits 20 ms and refreshes the main canvas. A
    * 20-pixel bar takes 11 frames, from y = screenHeight-20 down to screenHeight.
    */
   public static final void animateIn(Graphics g) {
      int x = (screenWidth - menuBarImage.getWidth()) / 2;
      int y = screenHeight - menuBarImage.getHeight();

      // slide the menu bar down off the screen
      while(y - 2 < screenHeight) {
         try {
            Transition.drawImageAt(g, Transition.background, Transition.getOriginX(), Transition.getOriginY(), Transition.getBackgroundWidth(), Transition.getBackgroundHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawImage(menuBarImage, x, y, 0);
            y += 2;
            Thread.sleep(20L);
            SlideShow.mainCanvas.refresh();
         } catch (Exception e) {
            System.out.println(e.toString());
         }
      }

   }

   /**
    * Forwards to an empty static hook.
    */
   public void hideNotify() {
      onHidden();
   }

   /**
    * The press time is stamped before the flag is set, so keyReleased can compare against it.
    */
   protected void keyPressed(int keyCode) {
      lastKeyTime = System.currentTimeMillis();
      KeyState.setKeyState(keyCode, true, this);
   }

   /**
    * A release in the same millisecond as its press is dropped, so the pressed flag stays set
    * until the state machine consumes and clears it.
    */
   protected void keyReleased(int keyCode) {
      if (keyReleaseAllowed) {
         if (System.currentTimeMillis() - lastKeyTime != 0L) {
            KeyState.setKeyState(keyCode, false, this);
         }
      }

   }

   /**
    * Reads /data/system/n.txt as one byte for the page count, two ints for the left and right
    * soft-key codes, and one byte for the zoom limit. pageCount is reset to 0 first, so an
    * unreadable file leaves 0, and a partial read keeps the fields read before the failure.
    * readByte is signed, so counts above 127 read as negative.
    */
   public static void loadSettings() {
      DataInputStream in = new DataInputStream(SlideShow.instance.getClass().getResourceAsStream("/data/system/n.txt"));
      pageCount = 0;

      try {
         pageCount = in.readByte();
         KeyState.softLeftCode = in.readInt();
         KeyState.softRightCode = in.readInt();
         zoomLevels = in.readByte();
         in.close();
      } catch (Exception ignored) {
      }

   }

   /**
    * The right soft-key code is set to -7 first, so that value stays if /data/system/c.txt is
    * missing or shorter than four bytes.
    */
   public static final void loadConfigValue() {
      KeyState.softRightCode = -7;
      DataInputStream in = new DataInputStream(SlideShow.instance.getClass().getResourceAsStream("/data/system/c.txt"));
      int value = 0;

      try {
         value = in.readInt();
         in.close();
         KeyState.softRightCode = value;
      } catch (Exception ignored) {
      }

   }

   /**
    * The first image that fails to load stops the rest, so every later image field stays null.
    */
   public static void loadImages() {
      try {
         arrowLeftImage = Image.createImage("/data/system/arrow-l.png");
         arrowTopImage = Image.createImage("/data/system/arrow-t.png");
         arrowRightImage = Image.createImage("/data/system/arrow-r.png");
         arrowBottomImage = Image.createImage("/data/system/arrow-b.png");
         menuBarImage = Image.createImage("/data/system/ssmenu.png");
         slideMenuImage = Image.createImage("/data/system/slidemenu.png");
         subMenuImage = Image.createImage("/data/system/submenu.png");
         handImage = Image.createImage("/data/system/dishand.png");
      } catch (Exception e) {
         System.out.println(e.toString());
      }

   }

   public static void onHidden() {
   }

   /**
    * Called once per paint. It reads and clears KeyState flags, draws directly for the menu
    * states, and leaves animations to run() through the three request flags. Each branch clears
    * only the flag it handled, so at most one arrow or action key is handled per call.
    */
   public static final void runStateMachine(Graphics g) {
      // The right soft key exits from any state, because run() stops looping once SlideShow.ready
      // is set.
      if (KeyState.softRight) {
         SlideShow.ready = true;
      }

      switch(screenState) {
      // Only advances; the first logo is loaded on the next paint.
      case STATE_INIT:
         screenState = STATE_FIRST_LOGO;
         break;
      // Uses the same two-paint pattern as the first logo: one paint loads and draws logo1, and
      // the next clears it, holds for 3 s and opens the menu on picture 1.
      case STATE_SECOND_LOGO:
         g.fillRect(0, 0, screenWidth, screenHeight);
         if (logoImage == null) {
            try {
               try {
                  logoImage = Image.createImage("/data/system/logo1.png");
               } catch (Exception e) {
                  try {
                     logoImage = Image.createImage("/data/system/logo1.jpg");
                  } catch (Exception ignored) {
                  }
               }

               // With both files missing, logoImage is null and drawImage throws
               // NullPointerException, which sends the catch straight to the menu.
               g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            } catch (Exception e) {
               System.out.println(e.toString());
               screenState = STATE_MENU;
               loadPicture(g, 1);
               drawMenuBar(g);
            }
         } else {
            try {
               logoImage = null;
               // The sleep blocks the thread that is painting, so the logo stays on screen for 3
               // s.
               Thread.sleep(3000L);
               screenState = STATE_MENU;
               loadPicture(g, 1);
               drawMenuBar(g);
            } catch (Exception e) {
               System.out.println(e.toString());
            }
         }
         break;
      case STATE_FIRST_LOGO:
         if (logoImage == null) {
            try {
               g.setColor(16777215);
               g.fillRect(0, 0, 500, 500);
               // Screen size is captured here, on the first logo frame, before any layout code
               // uses it.
               screenWidth = SlideShow.mainCanvas.getWidth();
               screenHeight = SlideShow.mainCanvas.getHeight();

               try {
                  logoImage = Image.createImage("/data/system/logo.png");
               } catch (Exception e) {
                  try {
                     logoImage = Image.createImage("/data/system/logo.jpg");
                  } catch (Exception ignored) {
                  }
               }

               g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            } catch (Exception e) {
               System.out.println(e.toString());
               screenState = STATE_MENU;
               loadPicture(g, 1);
               drawMenuBar(g);
            }
         } else {
            try {
               // logoImage is cleared so that STATE_SECOND_LOGO sees null and loads its own logo.
               logoImage = null;
               Thread.sleep(3000L);
               screenState = STATE_SECOND_LOGO;
            } catch (Exception e) {
               System.out.println(e.toString());
            }
         }
         break;
      // Advances one page once the delay has passed since lastSlideChange, wrapping from pageCount
      // back to 1; any handled key leaves for STATE_VIEW or STATE_MENU.
      case STATE_AUTOPLAY:
         lastFrameTime = System.currentTimeMillis();
         // a delay of 0 seconds means half a second
         long delay = slideDelaySec > 0 ? slideDelaySec * 1000L : 500L;
         if (lastFrameTime - lastSlideChange >= delay) {
            if (currentPage == pageCount) {
               currentPage = 1;
            } else {
               ++currentPage;
            }

            currentPageShown = currentPage;
            needsRedraw = true;
            // transitionDuration still holds the previous transition's length, because the new
            // transition runs later in run(). Adding it pushes the next change back, so the delay
            // counts from about when the new slide has finished appearing.
            lastSlideChange = System.currentTimeMillis() + transitionDuration;
         }

         if (KeyState.keyFire) {
            screenState = STATE_VIEW;
            KeyState.keyFire = false;
         } else if (KeyState.keyLeft) {
            // Wraps around: going back from page 1 gives pageCount, and going forward from
            // pageCount gives 1.
            currentPage = currentPage == 1 ? pageCount : currentPage - 1;
            currentPageShown = currentPage;
            needsRedraw = true;
            screenState = STATE_VIEW;
            KeyState.keyLeft = false;
         } else if (KeyState.keyRight) {
            currentPage = currentPage == pageCount ? 1 : currentPage + 1;
            currentPageShown = currentPage;
            needsRedraw = true;
            screenState = STATE_VIEW;
            KeyState.keyRight = false;
         } else if (KeyState.keyUp) {
            // Sets exitRequested so that run() slides the bar into view.
            screenState = STATE_MENU;
            exitRequested = true;
            KeyState.keyUp = false;
         } else if (KeyState.key0) {
            screenState = STATE_VIEW;
            currentPage = 1;
            currentPageShown = currentPage;
            needsRedraw = true;
            zoomStep = 0;
            KeyState.key0 = false;
         } else if (KeyState.keyStar) {
            zoomIn(g);
            screenState = STATE_VIEW;
            KeyState.keyStar = false;
         } else if (KeyState.keyHash) {
            zoomOut(g);
            screenState = STATE_VIEW;
            KeyState.keyHash = false;
         } else if (KeyState.softLeft) {
            screenState = STATE_MENU;
            KeyState.softLeft = false;
            exitRequested = true;
         }
         break;
      case STATE_HELP:
         HelpScreen.update(g);
         break;
      case STATE_PAN:
         // Passes each paint to SlideTransition, first drawFrame and then update.
         SlideTransition.drawFrame(g);
         SlideTransition.update(g);
         break;
      case STATE_MENU:
         // Slots 2, 4, 8 and 11 keep the bar drawn on every paint.
         if (menuItem == ITEM_PREVIOUS || menuItem == ITEM_NEXT) {
            drawMenuBar(g);
         }

         if (menuItem == ITEM_OPTIONS || menuItem == ITEM_TRANSITION) {
            drawMenuBar(g);
         }

         if (KeyState.softRight) {
            SlideShow.ready = true;
         }

         // The left soft key hides the bar through needsFullRedraw and returns to the view; the
         // arrow checks below still run in the same call.
         if (KeyState.softLeft) {
            needsFullRedraw = true;
            KeyState.softLeft = false;
            screenState = STATE_VIEW;
         }

         // While the delay editor is open, left lowers the delay but not below 1. On a submenu
         // item, it restores the background to erase the submenu and jumps to slot 7, or to slot 6
         // when not zoomed. From slot 1 it wraps to 10; otherwise it steps back one slot, skipping
         // slot 7 when not zoomed.
         if (KeyState.keyLeft) {
            if (menuItem == ITEM_DELAY && submenuOpen) {
               if (slideDelaySec > 1) {
                  --slideDelaySec;
               }
            } else if (!submenuOpen && (menuItem == ITEM_OPTIONS || menuItem == ITEM_TRANSITION || menuItem == ITEM_DELAY)) {
               Transition.drawImageAt(g, Transition.background, Transition.getOriginX(), Transition.getOriginY(), Transition.getBackgroundWidth(), Transition.getBackgroundHeight(), Graphics.TOP | Graphics.LEFT);
               screenState = STATE_MENU;
               menuItem = ITEM_PAN;
               if (menuItem == ITEM_PAN && zoomStep == 0) {
                  --menuItem;
               }
            } else if (menuItem == ITEM_VIEW) {
               menuItem = ITEM_EXIT;
            } else {
               --menuItem;
               // item 7 is only available while zoomed in
               if (menuItem == ITEM_PAN && zoomStep == 0) {
                  --menuItem;
               }
            }

            KeyState.keyLeft = false;
            drawMenuBar(g);
         } else if (KeyState.keyRight) {
            if (menuItem == ITEM_DELAY && submenuOpen) {
               if (slideDelaySec < 9) {
                  ++slideDelaySec;
               }
            } else if (!submenuOpen && (menuItem == ITEM_OPTIONS || menuItem == ITEM_TRANSITION || menuItem == ITEM_DELAY)) {
               Transition.drawImageAt(g, Transition.background, Transition.getOriginX(), Transition.getOriginY(), Transition.getBackgroundWidth(), Transition.getBackgroundHeight(), Graphics.TOP | Graphics.LEFT);
               screenState = STATE_MENU;
               menuItem = ITEM_HELP;
            } else if (menuItem == ITEM_EXIT) {
               menuItem = ITEM_VIEW;
            } else {
               ++menuItem;
               if (menuItem == ITEM_PAN && zoomStep == 0) {
                  ++menuItem;
               }
            }

            drawMenuBar(g);
            KeyState.keyRight = false;
         } else if (KeyState.keyDown && !submenuOpen) {
            if (menuItem == ITEM_TRANSITION) {
               menuItem = ITEM_OPTIONS;
               drawMenuBar(g);
            } else if (menuItem == ITEM_DELAY) {
               menuItem = ITEM_TRANSITION;
               Transition.drawImageAt(g, Transition.background, Transition.getOriginX(), Transition.getOriginY(), Transition.getBackgroundWidth(), Transition.getBackgroundHeight(), Graphics.TOP | Graphics.LEFT);
               drawMenuBar(g);
            } else {
               screenState = STATE_VIEW;
               needsFullRedraw = true;
            }

            KeyState.keyDown = false;
         } else if (KeyState.keyDown && submenuOpen) {
            menuItem = ITEM_TRANSITION;
            drawMenuBar(g);
            submenuOpen = false;
            KeyState.keyDown = false;
            SlideShow.saveOptions();
         } else if (KeyState.keyUp && !submenuOpen) {
            if (menuItem == ITEM_OPTIONS) {
               menuItem = ITEM_TRANSITION;
               drawMenuBar(g);
            } else if (menuItem == ITEM_TRANSITION) {
               menuItem = ITEM_DELAY;
               drawMenuBar(g);
            }

            KeyState.keyUp = false;
         } else if (KeyState.key0) {
            currentPage = 1;
            currentPageShown = currentPage;
            needsRedraw = true;
            zoomStep = 0;
            KeyState.key0 = false;
         } else if (KeyState.keyStar) {
            zoomIn(g);
            drawMenuBar(g);
            KeyState.keyStar = false;
         } else if (KeyState.keyHash) {
            zoomOut(g);
            drawMenuBar(g);
            KeyState.keyHash = false;
         } else if (KeyState.keyFire) {
            switch(menuItem) {
            case ITEM_VIEW:
               needsFullRedraw = true;
               screenState = STATE_VIEW;
               break;
            case ITEM_PREVIOUS:
               // Previous and next wrap like the view's arrows, reset zoomStep and record
               // lastDirection before run() plays the transition.
               if (currentPage > 1) {
                  --currentPage;
                  currentPageShown = currentPage;
                  needsRedraw = true;
                  zoomStep = 0;
                  lastDirection = 2;
               } else {
                  currentPage = pageCount;
                  currentPageShown = currentPage;
                  needsRedraw = true;
                  zoomStep = 0;
                  lastDirection = 2;
               }
               break;
            // lastSlideChange is not reset, so the first change can come at once if the delay has
            // already passed.
            case ITEM_AUTOPLAY:
               needsFullRedraw = true;
               screenState = STATE_AUTOPLAY;
               zoomStep = 0;
               break;
            case ITEM_NEXT:
               if (currentPage < pageCount) {
                  ++currentPage;
                  currentPageShown = currentPage;
                  needsRedraw = true;
                  zoomStep = 0;
                  lastDirection = 1;
               } else {
                  currentPage = 1;
                  currentPageShown = currentPage;
                  needsRedraw = true;
                  zoomStep = 0;
                  lastDirection = 1;
               }
               break;
            case ITEM_ZOOM_IN:
               zoomIn(g);
               drawMenuBar(g);
               break;
            case ITEM_ZOOM_OUT:
               zoomOut(g);
               drawMenuBar(g);
               break;
            case ITEM_PAN:
               // The pan view works only on a zoomed image.
               if (zoomStep > 0) {
                  needsFullRedraw = true;
                  SlideTransition.start(Transition.background, Transition.getBackgroundWidth(), Transition.getBackgroundHeight(), Transition.getOriginX(), Transition.getOriginY());
                  screenState = STATE_PAN;
               }
               break;
            // HelpScreen draws itself once here; after that, STATE_HELP passes each paint to
            // HelpScreen.update.
            case ITEM_HELP:
               HelpScreen.drawScreen(g);
               screenState = STATE_HELP;
               break;
            // Only sets SlideShow.ready; run() then ends the app.
            case ITEM_EXIT:
               SlideShow.ready = true;
               break;
            case ITEM_TRANSITION:
               // Restores the background before drawing the 3x3 grid over it.
               Transition.drawImageAt(g, Transition.background, Transition.getOriginX(), Transition.getOriginY(), Transition.getBackgroundWidth(), Transition.getBackgroundHeight(), Graphics.TOP | Graphics.LEFT);
               drawSlideMenu(g);
               screenState = STATE_OPTIONS_TRANSITION;
               break;
            // Fire on the delay row starts editing; left and right then adjust the value.
            case ITEM_DELAY:
               if (!submenuOpen) {
                  submenuOpen = true;
                  drawMenuBar(g);
               }
               break;
            default:
               break;
            }

            KeyState.keyFire = false;
         }
         break;
      // Moves gridCursor within 1..9. Left and right step by one and cross row ends, so 4 moves
      // left to 3; up and down move by a row of three when one exists. Fire closes the grid,
      // redraws the bar, returns to the menu and calls SlideShow.saveOptions.
      case STATE_OPTIONS_TRANSITION:
         drawMenuBar(g);
         if (KeyState.keyLeft) {
            if (gridCursor > 1) {
               --gridCursor;
               drawSlideMenu(g);
            }

            KeyState.keyLeft = false;
         } else if (KeyState.keyRight) {
            if (gridCursor < 9) {
               ++gridCursor;
               drawSlideMenu(g);
            }

            KeyState.keyRight = false;
         } else if (KeyState.keyUp) {
            if (gridCursor >= 4) {
               gridCursor -= 3;
               drawSlideMenu(g);
            }

            KeyState.keyUp = false;
         } else if (KeyState.keyDown) {
            if (gridCursor <= 6) {
               gridCursor += 3;
               drawSlideMenu(g);
            }

            KeyState.keyDown = false;
         } else if (KeyState.keyFire) {
            Transition.drawImageAt(g, Transition.background, Transition.getOriginX(), Transition.getOriginY(), Transition.getBackgroundWidth(), Transition.getBackgroundHeight(), Graphics.TOP | Graphics.LEFT);
            drawMenuBar(g);
            screenState = STATE_MENU;
            KeyState.keyFire = false;
            SlideShow.saveOptions();
         }
         break;
      // Plain viewing with the bar hidden: arrows change page with wrap-around, * and # zoom, up
      // or the left soft key bring the bar back, and fire starts autoplay.
      case STATE_VIEW:
         if (KeyState.softLeft) {
            exitRequested = true;
            KeyState.softLeft = false;
            screenState = STATE_MENU;
         } else if (KeyState.key0) {
            currentPage = 1;
            currentPageShown = currentPage;
            needsRedraw = true;
            zoomStep = 0;
            KeyState.key0 = false;
         } else if (KeyState.keyStar) {
            zoomIn(g);
            KeyState.keyStar = false;
         } else if (KeyState.keyHash) {
            zoomOut(g);
            KeyState.keyHash = false;
         } else if (KeyState.keyUp) {
            exitRequested = true;
            KeyState.keyUp = false;
            screenState = STATE_MENU;
         } else if (KeyState.keyLeft) {
            if (currentPage > 1) {
               --currentPage;
               currentPageShown = currentPage;
               needsRedraw = true;
               zoomStep = 0;
               lastDirection = 2;
            } else {
               currentPage = pageCount;
               currentPageShown = currentPage;
               needsRedraw = true;
               zoomStep = 0;
               lastDirection = 2;
            }

            KeyState.keyLeft = false;
         } else if (KeyState.keyRight) {
            if (currentPage < pageCount) {
               ++currentPage;
               currentPageShown = currentPage;
               needsRedraw = true;
               zoomStep = 0;
               lastDirection = 1;
            } else {
               currentPage = 1;
               currentPageShown = currentPage;
               needsRedraw = true;
               zoomStep = 0;
               lastDirection = 1;
            }

            KeyState.keyRight = false;
         } else if (KeyState.keyFire) {
            screenState = STATE_AUTOPLAY;
            zoomStep = 0;
            KeyState.keyFire = false;
         }
      }

   }

   /**
    * The one worker loop. It performs whatever the state machine requested, then sleeps so each
    * pass takes about 50 ms, until SlideShow.ready becomes true. After that it drops the thread
    * and logo references and destroys the app.
    */
   public void run() {
      long lastTick = 0L;
      initialize();

      while(!SlideShow.ready) {
         try {
            refresh();
            // The request flags are set only by runStateMachine inside paintContent, after
            // currentGraphics is stored, so currentGraphics is non-null here.
            if (needsRedraw) {
               // needsRedraw is cleared only after the transition, so paintContent stays paused
               // for its whole length.
               transitionDuration = System.currentTimeMillis();
               Transition.runTransition(currentGraphics, gridCursor, currentPageShown);
               needsRedraw = false;
               transitionDuration = System.currentTimeMillis() - transitionDuration;
            }

            if (needsFullRedraw) {
               animateIn(currentGraphics);
               needsFullRedraw = false;
            }

            if (exitRequested) {
               animateOut(currentGraphics);
               exitRequested = false;
            }

            Thread.yield();
            // keep each loop at about 50 ms
            long now = System.currentTimeMillis();
            // If the previous target was 1000 and now is 1020, wait is 30 and the next target is
            // 1050; if a pass overruns, there is no sleep and the target restarts at now. On the
            // first pass lastTick is 0, so wait is negative.
            long wait = 50L - (now - lastTick);
            if (wait <= 0L) {
               lastTick = now;
            } else {
               try {
                  Thread.sleep(wait);
               } catch (Exception e) {
                  System.out.println(e.toString());
               }

               lastTick = now + wait;
            }
         } catch (Exception ignored) {
         }
      }

      // Reached only after SlideShow.ready is set; exceptions inside a pass are ignored so the
      // loop keeps running.
      thread = null;
      logoImage = null;
      SlideShow.instance.destroyApp(true);
      SlideShow.instance.notifyDestroyed();
   }

   /**
    * Runs after exitRequested, when the menu is entered. The bar rises from the bottom edge 2
    * pixels per 20 ms frame over the repainted background. The loop's update step calls
    * drawMenuBar after every frame, so the full bar with its highlight and progress strip ends on
    * top.
    */
   public static final void animateOut(Graphics g) {
      int x = (screenWidth - menuBarImage.getWidth()) / 2;

      // slide the menu bar up into view
      for(int y = screenHeight; y > screenHeight - menuBarImage.getHeight(); drawMenuBar(g)) {
         try {
            Transition.drawImageAt(g, Transition.background, Transition.getOriginX(), Transition.getOriginY(), Transition.getBackgroundWidth(), Transition.getBackgroundHeight(), Graphics.TOP | Graphics.LEFT);
            g.drawImage(menuBarImage, x, y, 0);
            y -= 2;
            Thread.sleep(20L);
            SlideShow.mainCanvas.refresh();
         } catch (Exception e) {
            System.out.println(e.toString());
         }
      }

   }

   public void showNotify() {
      onShown();
   }

   /**
    * Loads the numbered picture from /data/pictures, trying .jpg and then .png, draws it at the
    * top-left, and makes it the Transition background with origin 0,0. Old references are dropped
    * and System.gc is requested before decoding, so the previous picture's memory can be reclaimed
    * first. If neither file loads, image is null, drawImage throws, the error is printed and the
    * background stays null.
    */
   public static final void loadPicture(Graphics g, int page) {
      currentPage = page;

      try {
         Image image = null;
         logoImage = null;
         Transition.background = null;
         System.gc();

         try {
            image = Image.createImage("/data/pictures/" + currentPage + ".jpg");
         } catch (Exception e) {
            try {
               image = Image.createImage("/data/pictures/" + currentPage + ".png");
            } catch (Exception ignored) {
            }
         }

         g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
         Transition.setOrigin(0, 0);
         Transition.setBackground(image);
         image = null;
      } catch (Exception e) {
         System.out.println(e.toString());
      }

   }

   public static void onShown() {
   }

   /**
    * Each step scales the current background by 6/5 and recentres it. If Transition reports the
    * new size, 176x208 becomes 211x249, and on a 176x208 screen the origin is ((176-211)/2,
    * (208-249)/2) = (-17, -20). Steps compound, so three steps give about 1.73 times the file
    * size. Nothing happens once zoomStep reaches zoomLevels.
    */
   public static void zoomIn(Graphics g) {
      int newWidth;
      int newHeight;
      int originX;
      int originY;
      if (zoomStep < zoomLevels) {
         ++zoomStep;

         try {
            newWidth = Transition.getBackgroundWidth() * 6 / 5;
            newHeight = Transition.getBackgroundHeight() * 6 / 5;
            Transition.background = Transition.scaleImage(Transition.background, 2, Transition.getBackgroundWidth(), Transition.getBackgroundHeight(), newWidth, newHeight);
            Transition.doNothing(newWidth, newHeight);
            originX = (screenWidth - Transition.getBackgroundWidth()) / 2;
            originY = (screenHeight - Transition.getBackgroundHeight()) / 2;
            Transition.setOrigin(originX, originY);
            Transition.drawImageAt(g, Transition.background, originX, originY, Transition.getBackgroundWidth(), Transition.getBackgroundHeight(), Graphics.TOP | Graphics.LEFT);
         } catch (Exception e) {
            e.toString();
         }
      }

   }

   /**
    * Shrinks by 5/6 per step, but the step back to 0 reloads the file instead, because integer
    * rounding does not undo exactly: 176*6/5 = 211, while 211*5/6 = 175.
    */
   public static void zoomOut(Graphics g) {
      if (zoomStep > 0) {
         --zoomStep;
         if (zoomStep == 0) {
            // back at normal size: reload the original picture
            loadPicture(g, currentPage);
         } else {
            try {
               int newWidth = Transition.getBackgroundWidth() * 5 / 6;
               int newHeight = Transition.getBackgroundHeight() * 5 / 6;
               Transition.background = Transition.scaleImage(Transition.background, 2, Transition.getBackgroundWidth(), Transition.getBackgroundHeight(), newWidth, newHeight);
               Transition.doNothing(newWidth, newHeight);
               int originX = (screenWidth - Transition.getBackgroundWidth()) / 2;
               int originY = (screenHeight - Transition.getBackgroundHeight()) / 2;
               Transition.setOrigin(originX, originY);
               Transition.drawImageAt(g, Transition.background, originX, originY, Transition.getBackgroundWidth(), Transition.getBackgroundHeight(), Graphics.TOP | Graphics.LEFT);
            } catch (Exception e) {
               e.toString();
            }
         }
      }

   }

   static {
      // Defaults before settings load: pageCount is -1 until loadSettings reads the file, the menu
      // starts on slot 1, the grid cursor on cell 2, the delay at 3 s, and zoom is limited to 3
      // steps.
      pendingState = -1;
      currentPage = 0;
      pageCount = -1;
      slideDelaySec = 3;
      menuItem = ITEM_VIEW;
      submenuOpen = false;
      logoImage = null;
      lastSlideChange = 0L;
      lastFrameTime = 0L;
      active = true;
      keyReleaseAllowed = true;
      gridCursor = 2;
      needsRedraw = false;
      zoomStep = 0;
      zoomLevels = 3;
      needsFullRedraw = false;
      exitRequested = false;
      random = new Random();
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      defaultZoom = 2;
      lastDirection = 1;
      navigateLeft = false;
      statusText = "none";
      lastKeyTime = 0L;
   }
}
