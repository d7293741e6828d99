/*
 * Pans a large image across the screen in steps. On each axis the view takes one of totalSteps
 * plus one positions, from the left or top edge to the right or bottom edge. start sets the image
 * and turns a pixel offset into step counts. drawFrame turns the step counts back into a pixel
 * origin, shares it with Transition and draws arrows toward the sides that can still scroll.
 * update applies one key flag per call, and the star and hash keys zoom through SlideShowCanvas,
 * then restart panning on the resized background at the same relative position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SlideTransition {
   private static boolean transitioning;
   private static int stepsX = 0;
   private static int stepsY = 0;
   private static int posX;
   private static int posY;
   private static Image image;
   private static int totalSteps = 10;
   private static int imageHeight;
   private static int imageWidth;

   public static void drawFrame(Graphics graphics) {
      // For example, an image 400 px wide on a 240 px screen at step 5 of 10 gives -(160)*5/10 =
      // -80; at step 10 the image's right edge lines up with the screen edge.
      posX = -(imageWidth - SlideShowCanvas.screenWidth) * stepsX / totalSteps;
      posY = -(imageHeight - SlideShowCanvas.screenHeight) * stepsY / totalSteps;
      Transition.setOrigin(posX, posY);
      graphics.drawImage(image, posX, posY, Graphics.TOP | Graphics.LEFT);
      // An arrow appears only on a side where more of the image remains to scroll.
      if(stepsX != totalSteps) {
         graphics.drawImage(SlideShowCanvas.arrowRightImage, SlideShowCanvas.screenWidth - 20, SlideShowCanvas.screenHeight >> 1, 0);
      }

      if(stepsX != 0) {
         graphics.drawImage(SlideShowCanvas.arrowLeftImage, 0, SlideShowCanvas.screenHeight >> 1, Graphics.TOP | Graphics.LEFT);
      }

      if(stepsY != totalSteps) {
         graphics.drawImage(SlideShowCanvas.arrowBottomImage, SlideShowCanvas.screenWidth >> 1, SlideShowCanvas.screenHeight - 20, 0);
      }

      if(stepsY != 0) {
         graphics.drawImage(SlideShowCanvas.arrowTopImage, SlideShowCanvas.screenWidth >> 1, 0, 0);
      }

   }

   /**
    * Callers pass the start offset as zero or negative. The image width must differ from the
    * screen width or the division fails.
    */
   public static void start(Image newImage, int newImageWidth, int newImageHeight, int startX, int startY) {
      posX = startX;
      posY = startY;
      transitioning = true;
      image = newImage;
      imageWidth = newImageWidth;
      imageHeight = newImageHeight;
      // Convert the pixel offset into a step count, rounding up
      stepsX = -startX * totalSteps / (imageWidth - SlideShowCanvas.screenWidth);
      if(-startX * totalSteps % (imageWidth - SlideShowCanvas.screenWidth) != 0) {
         ++stepsX;
      }

      stepsY = -startY * totalSteps / (imageHeight - SlideShowCanvas.screenHeight);
      if(-startY * totalSteps % (imageHeight - SlideShowCanvas.screenHeight) != 0) {
         ++stepsY;
      }

   }

   public static void update(Graphics graphics) {
      // Each arrow key moves one step and redraws; at an end nothing is drawn, but the flag is
      // still cleared.
      if(KeyState.keyLeft) {
         if(stepsX != 0) {
            --stepsX;
            drawFrame(graphics);
         }

         KeyState.keyLeft = false;
         transitioning = false;
      } else if(KeyState.keyFire) {
         // Fire and the left soft key both set exitRequested and return to the menu.
         SlideShowCanvas.exitRequested = true;
         SlideShowCanvas.screenState = SlideShowCanvas.STATE_MENU;
         KeyState.keyFire = false;
      } else if(KeyState.softLeft) {
         SlideShowCanvas.exitRequested = true;
         SlideShowCanvas.screenState = SlideShowCanvas.STATE_MENU;
         KeyState.softLeft = false;
      } else if(KeyState.keyRight) {
         if(stepsX != totalSteps) {
            ++stepsX;
            drawFrame(graphics);
         }

         KeyState.keyRight = false;
         transitioning = false;
      } else if(KeyState.keyUp) {
         if(stepsY != 0) {
            --stepsY;
            drawFrame(graphics);
         }

         KeyState.keyUp = false;
         transitioning = false;
      } else if(KeyState.keyDown) {
         if(stepsY != totalSteps) {
            ++stepsY;
            drawFrame(graphics);
         }

         KeyState.keyDown = false;
         transitioning = false;
      } else if(KeyState.key0) {
         // The 0 key returns to normal view at page 1 with zoom reset, and needsRedraw makes the
         // view draw that page again.
         SlideShowCanvas.screenState = SlideShowCanvas.STATE_VIEW;
         SlideShowCanvas.currentPage = 1;
         SlideShowCanvas.currentPageShown = SlideShowCanvas.currentPage;
         SlideShowCanvas.needsRedraw = true;
         SlideShowCanvas.zoomStep = 0;
         KeyState.key0 = false;
      } else if(KeyState.keyStar) {
         // Zooms in only while below zoomLevels. The new offset keeps the same step fraction on
         // the resized background, so the view stays at the same relative position.
         if(SlideShowCanvas.zoomStep < SlideShowCanvas.zoomLevels) {
            SlideShowCanvas.menuItem = SlideShowCanvas.ITEM_ZOOM_IN;
            SlideShowCanvas.zoomIn(graphics);
            int offsetX = -(Transition.getBackgroundWidth() - SlideShowCanvas.screenWidth) * stepsX / totalSteps;
            int offsetY = -(Transition.getBackgroundHeight() - SlideShowCanvas.screenHeight) * stepsY / totalSteps;
            start(Transition.background, Transition.getBackgroundWidth(), Transition.getBackgroundHeight(), offsetX, offsetY);
            drawFrame(graphics);
         }

         KeyState.keyStar = false;
      } else if(KeyState.keyHash) {
         SlideShowCanvas.menuItem = SlideShowCanvas.ITEM_ZOOM_OUT;
         SlideShowCanvas.zoomOut(graphics);
         KeyState.keyHash = false;
         // Zooming back out to step 0 leaves panning and draws the background at the origin;
         // otherwise panning restarts at the same step fraction.
         if(SlideShowCanvas.zoomStep == 0) {
            SlideShowCanvas.screenState = SlideShowCanvas.STATE_VIEW;
            Transition.setOrigin(0, 0);
            Transition.drawImageAt(graphics, Transition.background, 0, 0, Transition.getBackgroundWidth(), Transition.getBackgroundHeight(), Graphics.TOP | Graphics.LEFT);
         } else {
            int offsetX = -(Transition.getBackgroundWidth() - SlideShowCanvas.screenWidth) * stepsX / totalSteps;
            int offsetY = -(Transition.getBackgroundHeight() - SlideShowCanvas.screenHeight) * stepsY / totalSteps;
            start(Transition.background, Transition.getBackgroundWidth(), Transition.getBackgroundHeight(), offsetX, offsetY);
            drawFrame(graphics);
         }
      }

   }
}
