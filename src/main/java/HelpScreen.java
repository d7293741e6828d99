/*
 * Shows scrollable help text read from a resource. loadText reads the text once, works out the
 * layout (text area bounds, line height, visible line count) and word-wraps the text into the
 * lines array. drawScreen paints the header, the slice of lines starting at scrollOffset, a
 * scrollbar and the footer. update reacts to the fire, down and up flags in KeyState. loadText has
 * to run before drawScreen or update, because both read lines and the layout fields, which start
 * as null or zero.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class HelpScreen {
   private static int lineHeight = 0;
   private static int areaBottom = 0;
   private static int areaTop = 0;
   private static int visibleLines = 0;
   private static long unusedLong = 0L;
   private static int currentLine = 0;
   /**
    * Read when the class is initialized, so SlideShow.mainCanvas must already exist when this
    * class is first used.
    */
   private static int screenHeight = SlideShow.mainCanvas.getHeight();
   private static int screenWidth = SlideShow.mainCanvas.getWidth();
   /**
    * Stays null until loadText runs and is kept afterwards, so the text is read and wrapped only
    * once.
    */
   private static String[] lines;
   /**
    * Index of the first line shown; update keeps it between 0 and lines.length minus visibleLines.
    */
   private static int scrollOffset = 0;

   public HelpScreen() {
   }

   public static void drawScreen(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      Font bodyFont = SlideShowCanvas.font;
      Font titleFont = SlideShowCanvas.font;
      graphics.setColor(3359015);
      graphics.drawLine(0, areaTop - 2, screenWidth, areaTop - 2);
      graphics.setColor(13946786);
      graphics.drawLine(0, areaTop - 1, screenWidth, areaTop - 1);
      graphics.setFont(titleFont);
      graphics.setColor(16777215);
      graphics.drawString("Помощь", screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
      graphics.setFont(bodyFont);
      int y = areaTop;
      int lineIndex = scrollOffset;

      // Drawing stops at whichever limit comes first: visibleLines lines, the end of the text, or
      // the bottom of the text area.
      for(; lineIndex - scrollOffset < visibleLines && lineIndex < lines.length && y < areaBottom; ++lineIndex) {
         currentLine = lineIndex;
         graphics.drawString(lines[lineIndex], 2, y, Graphics.TOP | Graphics.LEFT);
         y += lineHeight;
      }

      // Scrollbar when the text does not fit on one screen
      if(lines.length > visibleLines) {
         int trackHeight = areaBottom - areaTop;
         // The thumb is the track scaled by the visible share. For example, a 200 px track with 10
         // of 40 lines visible gives a 50 px thumb, and offset 15 of 30 places it at
         // (200-50)*15/30 = 75. The surrounding check keeps the divisor lines.length minus
         // visibleLines positive.
         int thumbHeight = trackHeight * visibleLines / lines.length;
         int thumbY = (trackHeight - thumbHeight) * scrollOffset / (lines.length - visibleLines);
         graphics.setColor(4281903);
         graphics.fillRect(screenWidth - 5, areaTop, 5, trackHeight);
         graphics.setColor(7242080);
         graphics.drawLine(screenWidth - 3, areaTop, screenWidth - 3, areaBottom);
         graphics.setColor(16773120);
         graphics.fillRect(screenWidth - 5, thumbY + areaTop, 4, thumbHeight);
         graphics.setColor(16773120);
         graphics.drawRect(screenWidth - 5, thumbY + areaTop, 4, thumbHeight - 1);
         graphics.setColor(16773120);
         // Redraws the outline clipped to the thumb minus its left column and top row, then the
         // full-screen clip is restored.
         graphics.setClip(screenWidth - 4, thumbY + areaTop + 1, 4, thumbHeight - 1);
         graphics.drawRect(screenWidth - 5, thumbY + areaTop, 4, thumbHeight - 1);
         graphics.setClip(0, 0, screenWidth, screenHeight);
      }

      graphics.setColor(3359015);
      graphics.drawLine(0, areaBottom - 2, screenWidth, areaBottom - 2);
      graphics.setColor(13946786);
      graphics.drawLine(0, areaBottom - 1, screenWidth, areaBottom - 1);
      graphics.setFont(titleFont);
      graphics.setColor(16777215);
      graphics.drawString("<5> - Выход", screenWidth >> 1, screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
   }

   public static void loadText() {
      // Every call scrolls back to the top, even when the text is already loaded.
      scrollOffset = 0;
      if(lines == null) {
         StringBuffer buffer = new StringBuffer();
         DataInputStream stream = new DataInputStream(SlideShow.instance.getClass().getResourceAsStream("/data/system/text.txt"));

         try {
            String chunk;
            // readUTF throws at the end of the stream instead of returning null, so the catch
            // below is what ends this loop; each UTF chunk becomes one newline-terminated
            // paragraph.
            while((chunk = stream.readUTF()) != null) {
               buffer.append(chunk);
               buffer.append('\n');
            }
         } catch (Exception e) {
            ;
         } finally {
            try {
               stream.close();
            } catch (Exception e) {
               ;
            }
         }

         String text = buffer.toString();
         areaBottom = screenHeight - SlideShowCanvas.font.getHeight();
         areaTop = SlideShowCanvas.font.getHeight() + 5;
         lineHeight = SlideShowCanvas.font.getHeight() + 3;
         // For example, font height 12 on a 220 px screen gives areaBottom 208, areaTop 17 and
         // lineHeight 15, so (208-17)/15 = 12 visible lines.
         visibleLines = (areaBottom - areaTop) / lineHeight;
         scrollOffset = 0;
         Vector wrapped = new Vector();
         int maxWidth = screenWidth - 9;
         int lastSpace = 0;
         int lineStart = 0;
         // A rough character limit taken from the width of 'A'; stringWidth is measured only after
         // a candidate line goes past it.
         int maxChars = maxWidth / SlideShowCanvas.font.charWidth('A');
         int length = text.length();

         // Wrap the text into lines that fit the screen width
         for(int index = 0; index <= length; ++index) {
            // A break is considered only at a space, a newline or the end of the text, and only
            // when the pending line is wider than maxWidth.
            if((index == length || text.charAt(index) == '\n' || text.charAt(index) == ' ') && index - lineStart > maxChars && SlideShowCanvas.font.stringWidth(text.substring(lineStart, index)) > maxWidth) {
               // Breaks at the last space seen when it lies inside the pending line; otherwise
               // cuts a hard piece maxChars long.
               if(lineStart < lastSpace - 1) {
                  wrapped.addElement(text.substring(lineStart, lastSpace));
                  lineStart = lastSpace + 1;
               } else {
                  wrapped.addElement(text.substring(lineStart, lineStart + maxChars));
                  lineStart += maxChars;
               }

               // Scanning resumes right after the new line start, so the words carried over are
               // measured again.
               index = lineStart;
            } else if(index != length && text.charAt(index) != '\n') {
               if(index != length && text.charAt(index) == ' ') {
                  lastSpace = index;
               }
            } else {
               // A newline or the end of the text closes the line, and an empty line is kept as an
               // empty string. For example, "ab\n" yields "ab" and then "" at the end of the text.
               if(lineStart != index) {
                  wrapped.addElement(text.substring(lineStart, index));
               } else {
                  wrapped.addElement("");
               }

               lineStart = index + 1;
            }
         }

         int count = wrapped.size();
         lines = new String[count];

         for(int index = 0; index < count; ++index) {
            lines[index] = (String)wrapped.elementAt(index);
         }

      }
   }

   /**
    * Handles one flag per call, checking fire, then down, then up, and clears it so a held key
    * acts only once.
    */
   public static void update(Graphics graphics) {
      if(KeyState.keyFire) {
         // Leaving help redraws the saved background and the menu bar at once instead of going
         // through drawScreen.
         SlideShowCanvas.screenState = SlideShowCanvas.STATE_MENU;
         Transition.drawImageAt(graphics, Transition.background, Transition.getOriginX(), Transition.getOriginY(), Transition.getBackgroundWidth(), Transition.getBackgroundHeight(), Graphics.TOP | Graphics.LEFT);
         SlideShowCanvas.drawMenuBar(graphics);
         KeyState.keyFire = false;
      } else if(KeyState.keyDown) {
         // Scrolling stops once the last line is on screen; for example, 40 lines with 12 visible
         // allows offsets 0 to 28.
         if(scrollOffset + visibleLines < lines.length) {
            ++scrollOffset;
         }

         KeyState.keyDown = false;
         drawScreen(graphics);
      } else if(KeyState.keyUp) {
         if(scrollOffset > 0) {
            --scrollOffset;
         }

         KeyState.keyUp = false;
         drawScreen(graphics);
      }

   }
}
