/*
 * Drives the slide-show MIDlet in an in-process emulator: start() launches it, records the colours
 * shown at the screen centre and reads the device's key codes. key() and choose() press keys on
 * the shared canvas. The assertions read the canvas's public statics and sample display pixels
 * through pixel(). Each test starts from the screen state the previous one left, so a change to
 * one test's final key presses shifts every later test. The last three tests call KeyState,
 * HelpScreen and Transition directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Runs the MIDlet in MicroEmulator's headless mode inside this JVM and presses the phone's keys on
 * its canvas. The tests share one run and go in name order: the MIDlet ends in test11, starts once
 * more in test12, and the rule tests after it run with no paint loop left to consume key flags.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlideShowTest {
   /**
    * Colours of pictures 1 to 3, indexed by page minus one.
    */
   static final int[] PICTURES = {0x008000, 0x0000C0, 0xC000C0};
   static final int LOGO = 0x2040A0, LOGO1 = 0xA04020, BAR = 0x404040, RED = 0xFF0000;
   static final int WHITE = 0xFFFFFF, ORANGE = 0xEA8A00, YELLOW = 0xFFFF00, THUMB = 0xFFF000;
   /**
    * Raw key codes handed to keyPressed for the soft keys; test13 puts SOFT_LEFT back into
    * KeyState after changing it.
    */
   static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
   /**
    * Set by start() and shared by every test; they are replaced when test12 starts the MIDlet
    * again.
    */
   static SlideShowCanvas canvas;
   static int up, down, left, right, fire;
   static Vector startColours;

   @BeforeClass
   public static void startOnAnEmptyStore() throws Exception {
      // The emulator runs with a file record store, and removing this tree makes the first start
      // find no saved options.
      deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
      start();
   }

   /** Starts the MIDlet and notes each new colour at the screen centre until picture 1 and the bar show. */
   static void start() throws Exception {
      Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "SlideShow"});
      startColours = new Vector();
      long end = System.currentTimeMillis() + 20000;
      // LOGO1 is checked first, so the && stops before lastElement() while the vector is still
      // empty, where lastElement() would throw.
      while (!(startColours.contains(new Integer(LOGO1)) && startColours.lastElement().equals(new Integer(PICTURES[0])) && SlideShowCanvas.screenState == 6)) {
         // A colour is added only when it differs from the last one, so a run of [-1, LOGO, LOGO1,
         // PICTURES[0]] shows the order of the screens rather than how long each one lasted.
         Integer colour = new Integer(pixel(88, 110));
         if (startColours.isEmpty() || !colour.equals(startColours.lastElement())) {
            startColours.addElement(colour);
         }
         assertTrue("start timed out: " + startColours, System.currentTimeMillis() < end);
         Thread.sleep(2);
      }
      canvas = SlideShow.mainCanvas;
      // Arrow and fire codes come from the canvas's game-action mapping, not from constants,
      // because the codes depend on the device.
      up = canvas.getKeyCode(Canvas.UP);
      down = canvas.getKeyCode(Canvas.DOWN);
      left = canvas.getKeyCode(Canvas.LEFT);
      right = canvas.getKeyCode(Canvas.RIGHT);
      fire = canvas.getKeyCode(Canvas.FIRE);
      idle();
   }

   /**
    * Children go first because File.delete() fails on a directory that is not empty; listFiles()
    * returns null for a plain file or a missing path, which ends the recursion.
    */
   static void deleteTree(File file) {
      File[] children = file.listFiles();
      for (int i = 0; children != null && i < children.length; i++) {
         deleteTree(children[i]);
      }
      file.delete();
   }

   static int pixel(int x, int y) {
      Image screen = ((J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
      if (screen == null) {
         // The -1 never equals a masked colour, because masked values lie in 0 to 0xFFFFFF.
         return -1; // nothing painted yet
      }
      int[] rgb = new int[1];
      screen.getRGB(rgb, 0, 1, x, y, 1, 1);
      // Drops the alpha byte so results compare directly with the 0xRRGGBB constants.
      return rgb[0] & 0xFFFFFF;
   }

   /** Waits until the canvas thread has no transition or bar animation left, and a paint has run since. */
   static void idle() throws InterruptedException {
      // Polls every 60 ms for up to ten seconds. Because it is a do-while, there is at least one
      // sleep even when the flags are already clear.
      long end = System.currentTimeMillis() + 10000;
      do {
         Thread.sleep(60);
         assertTrue("still busy", System.currentTimeMillis() < end);
      } while (SlideShowCanvas.needsRedraw || SlideShowCanvas.needsFullRedraw || SlideShowCanvas.exitRequested);
      // The extra 100 ms lets a paint run after the flags clear, so the pixels read next show the
      // settled screen.
      Thread.sleep(100);
   }

   /** Holds the key for a few turns of the 50 ms paint loop, which reads the key flags. */
   static void key(int code) throws InterruptedException {
      canvas.keyPressed(code);
      // 150 ms covers about three 50 ms turns, so the loop sees the key as down before the release
      // clears it.
      Thread.sleep(150);
      canvas.keyReleased(code);
      idle();
   }

   static void key(int code, int times) throws InterruptedException {
      for (int i = 0; i < times; i++) {
         key(code);
      }
   }

   /** Moves the bar's frame right to the slot and presses fire on it. */
   static void choose(int slot) throws InterruptedException {
      // Gives up after 12 presses of right; the assert then fails if the frame never reached the
      // slot.
      for (int i = 0; i < 12 && SlideShowCanvas.menuItem != slot; i++) {
         key(right);
      }
      assertEquals(slot, SlideShowCanvas.menuItem);
      key(fire);
   }

   static void assertPicture(int page) {
      assertEquals(page, SlideShowCanvas.currentPage);
      // The picture's colour is sampled at (88, 100).
      assertEquals(PICTURES[page - 1], pixel(88, 100));
   }

   /** The corners and the centre of the screen show the picture's colour. */
   static void assertWholeScreen(String message, int colour) {
      // The four corners and the centre of the 176 x 220 display.
      int[][] points = {{0, 0}, {175, 0}, {88, 110}, {0, 219}, {175, 219}};
      for (int p = 0; p < points.length; p++) {
         assertEquals(message, colour, pixel(points[p][0], points[p][1]));
      }
   }

   /** The image's pixels without their alpha. */
   static int[] rgb(Image image) {
      int[] pixels = new int[image.getWidth() * image.getHeight()];
      // Row-major with the image width as scan length, so pixel (x, y) sits at index y * width +
      // x.
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      for (int i = 0; i < pixels.length; i++) {
         pixels[i] &= 0xFFFFFF;
      }
      return pixels;
   }

   static void assertBar(boolean shown) {
      // The state and the pixel are checked together: state 6 with the bar colour at (60, 200), or
      // state 8 without it.
      assertEquals(shown ? 6 : 8, SlideShowCanvas.screenState);
      assertEquals(shown, pixel(60, 200) == BAR);
   }

   static void waitForPage(int page, long millis) throws InterruptedException {
      long end = System.currentTimeMillis() + millis;
      while (SlideShowCanvas.currentPage != page) {
         assertTrue("page " + page + " did not come", System.currentTimeMillis() < end);
         Thread.sleep(10);
      }
   }

   /** HelpScreen keeps its wrapped lines and layout in private static fields. */
   static Field helpFieldNamed(String name) throws Exception {
      Field field = HelpScreen.class.getDeclaredField(name);
      // Needed because the fields are private; get and set pass null because they are static.
      field.setAccessible(true);
      return field;
   }

   static Object helpField(String name) throws Exception {
      return helpFieldNamed(name).get(null);
   }

   static void setHelpField(String name, Object value) throws Exception {
      helpFieldNamed(name).set(null, value);
   }

   static Vector helpRecords() throws Exception {
      // Each record is a readUTF string with a two-byte length prefix; records are read until the
      // stream ends, which shows up as EOFException.
      DataInputStream in = new DataInputStream(SlideShow.class.getResourceAsStream("/data/system/text.txt"));
      Vector records = new Vector();
      try {
         while (true) {
            records.addElement(in.readUTF());
         }
      } catch (EOFException end) {
         in.close();
      }
      return records;
   }

   /** The text without its spaces, which wrapping may drop at a break. */
   static String letters(Vector lines) {
      StringBuffer text = new StringBuffer();
      for (int i = 0; i < lines.size(); i++) {
         // Comparing the text without spaces checks that wrapping lost or reordered no other
         // character, wherever it broke the lines.
         text.append(((String)lines.elementAt(i)).replace(" ", ""));
      }
      return text.toString();
   }

   static int count(Vector vector, Object value) {
      int count = 0;
      for (int i = 0; i < vector.size(); i++) {
         // value.equals is called on the argument, so value must not be null.
         count += value.equals(vector.elementAt(i)) ? 1 : 0;
      }
      return count;
   }

   @Test
   public void test01StartShowsTwoLogosThenPictureOneWithTheBar() {
      // indexOf gives -1 when a colour is missing. logo >= 0 and the strict chain then require all
      // three colours, in the right order.
      int logo = startColours.indexOf(new Integer(LOGO));
      int logo1 = startColours.indexOf(new Integer(LOGO1));
      int picture = startColours.indexOf(new Integer(PICTURES[0]));
      assertTrue(startColours.toString(), logo >= 0 && logo < logo1 && logo1 < picture);
      assertPicture(1);
      assertBar(true);
      assertEquals(RED, pixel(4, 188));
      // the first start writes and reads the default options; the canvas's own default cell is 2
      assertEquals(3, SlideShowCanvas.slideDelaySec);
      assertEquals(1, SlideShowCanvas.gridCursor);
   }

   @Test
   public void test02BrowseWrapsAtBothEndsAndMovesTheProgressBar() throws Exception {
      // From picture 1, the slot-4 button moves to picture 2. The progress bar is then orange up
      // to two thirds of the 176-pixel width (about 117) and black past it.
      choose(4);
      assertPicture(2);
      assertEquals(ORANGE, pixel(176 * 2 / 3 - 10, 214));
      assertEquals(0, pixel(176 * 2 / 3 + 5, 214));
      // Two left presses put the frame on the other browse button, which goes back. Pressing it
      // again from picture 1 wraps to picture 3.
      key(left, 2);
      key(fire);
      assertPicture(1);
      key(fire);
      assertPicture(3);
      assertEquals(ORANGE, pixel(160, 214));
      choose(4);
      assertPicture(1);
      // With the bar hidden, the left and right arrows change pictures directly and still wrap.
      key(down);
      assertBar(false);
      key(left);
      assertPicture(3);
      key(right);
      assertPicture(1);
      key(up);
      assertBar(true);
   }

   @Test
   public void test03AutoplayAdvancesAfterTheDelayAndWraps() throws Exception {
      // Goes to picture 2, then starts autoplay from slot 3. With the saved delay of 3 seconds,
      // picture 1 must take more than 2000 ms after picture 3 appears.
      choose(4);
      choose(3);
      waitForPage(3, 2000);
      long shown = System.currentTimeMillis();
      waitForPage(1, 5000);
      assertTrue(System.currentTimeMillis() - shown > 2000);
      idle();
      assertPicture(1);
      // The first fire hides the bar; a second fire gives state 3 instead of bringing it back, and
      // up then shows the bar.
      key(fire);
      assertBar(false);
      key(fire);
      assertEquals(3, SlideShowCanvas.screenState);
      key(up);
      assertBar(true);
   }

   @Test
   public void test04BarHidesAndShows() throws Exception {
      choose(1);
      assertBar(false);
      key(SOFT_LEFT);
      assertBar(true);
      key(down);
      assertBar(false);
      key(up);
      assertBar(true);
   }

   @Test
   public void test05ZoomStepsInAndOutToTheOriginal() throws Exception {
      choose(5);
      // Zoom step 1 widens the 176-pixel background to 211, step 3 to 303, and going back to step
      // 2 gives 252.
      assertEquals(211, Transition.getBackgroundWidth());
      key('*', 3);
      assertEquals(3, SlideShowCanvas.zoomStep);
      assertEquals(303, Transition.getBackgroundWidth());
      key('#');
      assertEquals(252, Transition.getBackgroundWidth());
      // Two fire presses on slot 6 return to step 0 and the unscaled 176 x 220 background at
      // origin 0.
      choose(6);
      key(fire);
      assertEquals(0, SlideShowCanvas.zoomStep);
      assertEquals(176, Transition.getBackgroundWidth());
      assertEquals(220, Transition.getBackgroundHeight());
      assertEquals(0, Transition.getOriginX());
   }

   @Test
   public void test06PanViewMovesInTenStepsWithArrowsWhereItCanGo() throws Exception {
      // At zoom step 0, right moves the frame from 6 to 8; after * zooms in, left lands on 7, the
      // pan slot.
      key(right);
      assertEquals(8, SlideShowCanvas.menuItem);
      key('*');
      key(left);
      assertEquals(7, SlideShowCanvas.menuItem);
      key(fire);
      assertEquals(5, SlideShowCanvas.screenState);
      assertEquals(WHITE, pixel(5, 115));
      assertEquals(WHITE, pixel(170, 115));
      assertEquals(WHITE, pixel(95, 5));
      assertEquals(WHITE, pixel(95, 210));
      // Five left presses push the view against the left edge. The 211-pixel background overhangs
      // the screen by 35, and each right press moves the origin a tenth of that, truncated: step 3
      // gives -105 / 10 = -10 and step 10 gives -35.
      key(left, 5);
      assertEquals(0, Transition.getOriginX());
      assertEquals(PICTURES[0], pixel(5, 115));
      for (int step = 1; step <= 10; step++) {
         key(right);
         assertEquals(-35 * step / 10, Transition.getOriginX());
      }
      assertEquals(PICTURES[0], pixel(170, 115));
      assertEquals(WHITE, pixel(5, 115));
      // Star held at the last zoom step lets # through.
      key('*', 2);
      canvas.keyPressed('*');
      key('#', 2);
      canvas.keyReleased('*');
      assertEquals(1, SlideShowCanvas.zoomStep);
      key(fire);
      assertBar(true);
      key('#');
      assertEquals(0, SlideShowCanvas.zoomStep);
   }

   @Test
   public void test07HelpShowsTheTextAndScrollsBetweenItsEnds() throws Exception {
      key(right, 2);
      choose(9);
      assertEquals(4, SlideShowCanvas.screenState);
      String[] lines = (String[])helpField("lines");
      assertEquals(letters(helpRecords()), letters(new Vector(Arrays.asList(lines))));
      for (int i = 0; i < lines.length; i++) {
         assertTrue(lines[i], SlideShowCanvas.font.stringWidth(lines[i]) <= 176 - 9);
      }
      int visible = ((Integer)helpField("visibleLines")).intValue();
      int top = ((Integer)helpField("areaTop")).intValue();
      int bottom = ((Integer)helpField("areaBottom")).intValue();
      assertTrue(lines.length > visible);
      key(up);
      assertEquals(THUMB, pixel(172, top + 1));
      assertTrue(pixel(172, bottom - 4) != THUMB);
      // One press past the end shows that the offset stops at lines.length - visible. For 30 lines
      // with 10 visible, 21 presses leave it at 20; the up presses likewise stop at 0.
      key(down, lines.length - visible + 1);
      assertEquals(lines.length - visible, ((Integer)helpField("scrollOffset")).intValue());
      assertEquals(THUMB, pixel(172, bottom - 4));
      key(up, lines.length);
      assertEquals(0, ((Integer)helpField("scrollOffset")).intValue());
      key('5');
      assertBar(true);
   }

   @Test
   public void test08EveryTransitionEndsOnTheNewPictureAndThePickerSavesItsCell() throws Exception {
      // Hides the bar so the arrows turn pages. gridCursor is set directly to pick each transition
      // kind before the page turn.
      key(down);
      for (int kind = 1; kind <= 9; kind++) {
         if (kind == 2) {
            continue; // its fade tiles run past the screen edge, and MicroEmulator's drawRGB throws where a phone clips
         }
         SlideShowCanvas.gridCursor = kind;
         int page = SlideShowCanvas.currentPage;
         key(right);
         // Pages run 1 to 3, so page 3 wraps to 1, as 3 % 3 + 1 = 1.
         int next = page % 3 + 1;
         assertEquals(next, SlideShowCanvas.currentPage);
         assertWholeScreen("kind " + kind, PICTURES[next - 1]);
         key(left);
         assertWholeScreen("kind " + kind + " back", PICTURES[page - 1]);
      }
      key(up);
      key(left);
      key(up);
      assertEquals(11, SlideShowCanvas.menuItem);
      key(fire);
      assertEquals(7, SlideShowCanvas.screenState);
      // The loop left the cursor on 9, where right and down do nothing. Nine left presses stop at
      // 1 and up leaves it there; down then gives 4 and right gives 5.
      key(right);
      key(down);
      assertEquals(9, SlideShowCanvas.gridCursor);
      key(left, 9);
      key(up);
      assertEquals(1, SlideShowCanvas.gridCursor);
      key(down);
      key(right);
      assertEquals(5, SlideShowCanvas.gridCursor);
      assertEquals(RED, pixel(38 + 3 + 32, 48 + 3 + 32));
      // Confirms cell 5, which test12 reads back after the restart.
      key(fire);
      assertEquals(6, SlideShowCanvas.screenState);
   }

   @Test
   public void test09SlideDelayIsEditedWithinOneToNineAndShownOnTheBar() throws Exception {
      key(up);
      assertEquals(12, SlideShowCanvas.menuItem);
      // The yellow pixel at (136, 162) shows the submenu closed; fire opens it and the pixel turns
      // black.
      assertEquals(YELLOW, pixel(136, 162));
      key(fire);
      assertEquals(0, pixel(136, 162));
      // The delay is clamped to 1..9: from 3, three left presses stop at 1; nine right presses
      // stop at 9; five left presses give 4.
      key(left, 3);
      assertEquals(1, SlideShowCanvas.slideDelaySec);
      key(right, 9);
      assertEquals(9, SlideShowCanvas.slideDelaySec);
      key(left, 5);
      key(down);
      assertEquals(4, SlideShowCanvas.slideDelaySec);
      assertEquals(11, SlideShowCanvas.menuItem);
      assertFalse(SlideShowCanvas.submenuOpen);
      assertEquals(YELLOW, pixel(136, 162));
   }

   @Test
   public void test10KeyZeroGoesBackToPictureOne() throws Exception {
      // Key 0 is pressed from four states: the bar shown, the bar hidden, state 3 (which 0 turns
      // into 8), and the pan view (where 0 also resets the zoom).
      choose(4);
      key('0');
      assertPicture(1);
      key(down);
      key(right);
      key('0');
      assertPicture(1);
      key(right);
      key(fire);
      assertEquals(3, SlideShowCanvas.screenState);
      key('0');
      assertEquals(8, SlideShowCanvas.screenState);
      assertPicture(1);
      key(right);
      key(up);
      key('*');
      choose(7);
      assertEquals(5, SlideShowCanvas.screenState);
      key('0');
      assertEquals(0, SlideShowCanvas.zoomStep);
      assertPicture(1);
      key(up);
   }

   @Test
   public void test11SlotTenEndsTheMidlet() throws Exception {
      choose(10);
      Thread.sleep(500);
      assertNull(SlideShowCanvas.thread);
      assertNull(SlideShow.mainCanvas);
   }

   @Test
   public void test12OptionsAreReadAtTheNextStart() throws Exception {
      // The fields are cleared first, so finding 4 and 5 after start() proves they came from the
      // store that test08 and test09 wrote.
      SlideShowCanvas.slideDelaySec = 0;
      SlideShowCanvas.gridCursor = 0;
      SlideShow.ready = false;
      start();
      assertEquals(4, SlideShowCanvas.slideDelaySec);
      assertEquals(5, SlideShowCanvas.gridCursor);
      // The right soft key also ends the MIDlet, which leaves the canvas thread null.
      key(SOFT_RIGHT);
      Thread.sleep(500);
      assertNull(SlideShowCanvas.thread);
   }

   @Test
   public void test13KeyStateSharesFlagsAndMapsSoftKeysFirst() {
      // Called directly, with no paint loop left to clear flags. Releasing '2' clears keyUp and
      // resets lastKeyCode to 0.
      KeyState.setKeyState(up, true, canvas);
      assertTrue(KeyState.keyUp);
      assertEquals(up, KeyState.lastKeyCode);
      KeyState.setKeyState('2', false, canvas);
      assertFalse(KeyState.keyUp);
      assertEquals(0, KeyState.lastKeyCode);
      // With the soft-left code set to '*', pressing '*' sets softLeft and not keyStar, so the
      // soft-key mapping wins. The code is restored before the asserts so that a failure does not
      // leave it changed.
      KeyState.softLeftCode = '*';
      KeyState.setKeyState('*', true, canvas);
      KeyState.softLeftCode = SOFT_LEFT;
      assertTrue(KeyState.softLeft);
      assertFalse(KeyState.keyStar);
   }

   @Test
   public void test14HelpWrapCutsLongWordsAndKeepsBlankLines() throws Exception {
      int charWidth = SlideShowCanvas.font.charWidth('A');
      Object width = helpField("screenWidth");
      // The same 9-pixel margin as the 176 - 9 limit in test07, plus room for four 'A'-wide
      // characters.
      setHelpField("screenWidth", new Integer(9 + 4 * charWidth));
      setHelpField("lines", null);
      HelpScreen.loadText();
      Vector lines = new Vector(Arrays.asList((String[])helpField("lines")));
      // The real width is put back and the text wrapped again, so the help screen keeps its normal
      // layout.
      setHelpField("screenWidth", width);
      setHelpField("lines", null);
      HelpScreen.loadText();
      Vector records = helpRecords();
      String first = (String)records.elementAt(0);
      // The first record's opening word is cut into four-character pieces.
      assertEquals(first.substring(0, 4), lines.elementAt(0));
      assertEquals(first.substring(4, 8), lines.elementAt(1));
      // blank records stay blank lines; the newline after the last record ends the text in one more
      assertEquals(count(records, "") + 1, count(lines, ""));
      assertEquals(letters(records), letters(lines));
   }

   @Test
   public void test15ScaleImageNearestAndBilinear() {
      Image source = Image.createRGBImage(new int[] {0x000000, 0xFF8040, 0x0000FF, 0xFFFFFF}, 2, 2, false);
      // A 2 x 2 source scaled to 4 x 2 in mode 1 and to 4 x 4 in mode 2.
      int[] nearest = rgb(Transition.scaleImage(source, 1, 2, 2, 4, 2));
      int[] bilinear = rgb(Transition.scaleImage(source, 2, 2, 2, 4, 4));
      // Each source pixel is repeated across two columns.
      assertArrayEquals(new int[] {0, 0, 0xFF8040, 0xFF8040, 0xFF, 0xFF, WHITE, WHITE}, nearest);
      // Halfway between black and 0xFF8040, truncated per channel: 0xFF / 2 = 0x7F, 0x80 / 2 =
      // 0x40, 0x40 / 2 = 0x20.
      assertEquals(0x7F4020, bilinear[1]);
      // Index 5 weighs all four source pixels equally: red (0 + 255 + 0 + 255) / 4 = 127 (0x7F),
      // green (0 + 128 + 0 + 255) / 4 = 95 (0x5F), blue (0 + 64 + 255 + 255) / 4 = 143 (0x8F).
      assertEquals(0x7F5F8F, bilinear[4 + 1]);
      assertEquals(WHITE, bilinear[15]);
   }
}
