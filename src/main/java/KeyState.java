/*
 * Holds the pressed state of each key as static flags that setKeyState writes and the screens read
 * and clear. Every event sets lastKeyCode, which a release then sets back to zero, and a press
 * also sets anyKey, which this code never clears. Soft keys are matched against softLeftCode and
 * softRightCode. Other keys go through getGameAction, so the direction and fire game actions share
 * flags with the 2, 4, 6, 8 and 5 number keys.
 */
import javax.microedition.lcdui.Canvas;

public class KeyState {
   public static boolean anyKey;
   /**
    * These raw soft-key codes are plain static fields, not constants, so they can be reassigned
    * before keys are read.
    */
   public static int softLeftCode = -6;
   public static int softRightCode = -7;
   public static boolean key0;
   public static boolean keyDown;
   public static boolean key7;
   public static boolean key9;
   public static boolean keyFire = false;
   public static boolean keyLeft;
   public static boolean keyRight = false;
   public static boolean softLeft;
   public static boolean softRight;
   public static boolean keyStar;
   public static boolean keyUp = false;
   public static boolean key1;
   public static boolean key3;
   public static boolean keyHash;
   public static int lastKeyCode;

   public static final void setKeyState(int keyCode, boolean pressed, Canvas canvas) {
      lastKeyCode = keyCode;
      if(pressed) {
         anyKey = true;
      } else {
         lastKeyCode = 0;
      }

      if(keyCode == softLeftCode) {
         softLeft = pressed;
      } else if(keyCode == softRightCode) {
         softRight = pressed;
      } else {
         // Game actions and the matching number keys share one flag
         int gameAction = canvas.getGameAction(keyCode);
         // Tests run in the order up, left, right, then 0, down, fire and the remaining number
         // keys. A key that matches two tests sets only the first flag, and a key that matches
         // none changes no flag.
         if(gameAction != Canvas.UP && keyCode != Canvas.KEY_NUM2) {
            if(gameAction != Canvas.LEFT && keyCode != Canvas.KEY_NUM4) {
               if(gameAction != Canvas.RIGHT && keyCode != Canvas.KEY_NUM6) {
                  if(keyCode == Canvas.KEY_NUM0) {
                     key0 = pressed;
                  } else if(gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                     keyDown = pressed;
                  } else if(gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                     keyFire = pressed;
                  } else if(keyCode == Canvas.KEY_NUM3) {
                     key3 = pressed;
                  } else if(keyCode == Canvas.KEY_NUM1) {
                     key1 = pressed;
                  } else if(keyCode == Canvas.KEY_NUM7) {
                     key7 = pressed;
                  } else if(keyCode == Canvas.KEY_NUM9) {
                     key9 = pressed;
                  } else if(keyCode == Canvas.KEY_POUND) {
                     keyHash = pressed;
                  } else if(keyCode == Canvas.KEY_STAR) {
                     keyStar = pressed;
                  }
               } else {
                  keyRight = pressed;
               }
            } else {
               keyLeft = pressed;
            }
         } else {
            keyUp = pressed;
         }

      }
   }
}
