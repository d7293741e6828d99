/*
 * Abstract full-screen canvas whose paint passes straight to paintContent, so subclasses draw
 * through one hook, while refresh asks for a repaint and waits until it has been serviced.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas {
   public static final boolean optionFlagA = false;
   public static final boolean optionFlagB = false;

   public BaseCanvas() {
      this.setFullScreenMode(true);
   }

   public abstract void paintContent(Graphics graphics);

   public void paint(Graphics graphics) {
      this.paintContent(graphics);
   }

   public final void refresh() {
      this.repaint();
      this.serviceRepaints();
   }
}
