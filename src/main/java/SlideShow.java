/*
 * Entry point that creates the shared SlideShowCanvas and makes itself and the canvas available
 * through static fields used by the other classes. startApp shows the canvas and calls onShown,
 * pauseApp calls onHidden, and destroyApp drops the canvas. loadOptions and saveOptions keep two
 * option bytes, slideDelaySec and gridCursor, in the first record of the "optn" record store. On
 * the first run that record is created with the defaults 3 and 1, and any failure is ignored.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SlideShow extends MIDlet {
   public static boolean ready = false;
   public static SlideShowCanvas mainCanvas;
   public static SlideShow instance;

   public SlideShow() {
      instance = this;
      mainCanvas = new SlideShowCanvas();
   }

   protected void destroyApp(boolean unconditional) {
      mainCanvas = null;
      Display.getDisplay(this).setCurrent(null);
   }

   public static final void loadOptions() {
      try {
         RecordStore store = RecordStore.openRecordStore("optn", true);
         byte[] options;
         if(store.getNumRecords() == 0) {
            // First run: store the default options
            options = new byte[]{3, 1};
            store.addRecord(options, 0, options.length);
         } else {
            // Record IDs start at 1, so this reads the single record written on the first run.
            options = store.getRecord(1);
         }

         SlideShowCanvas.slideDelaySec = options[0];
         SlideShowCanvas.gridCursor = options[1];
         store.closeRecordStore();
         store = null;
         System.gc();
      } catch (Exception e) {
         ;
      }
   }

   protected void pauseApp() {
      SlideShowCanvas.onHidden();
   }

   public static final void saveOptions() {
      try {
         RecordStore store = RecordStore.openRecordStore("optn", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // writeByte keeps only the low eight bits of each value, so both options must fit in a
         // byte to survive a reload.
         out.writeByte(SlideShowCanvas.slideDelaySec);
         out.writeByte(SlideShowCanvas.gridCursor);
         byte[] data = bytes.toByteArray();
         out.close();
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         ;
      }
   }

   protected final void startApp() {
      Display.getDisplay(this).setCurrent(mainCanvas);
      SlideShowCanvas.onShown();
   }
}
