/*
 * Runs the game's main loop on its own thread, then shows an end screen once. Before looping, it
 * creates the first state, resets frame timing and passes the canvas size on. Each pass pauses or
 * resumes with the canvas's visibility and then either sleeps or runs a frame. A frame updates the
 * state with the last frame's duration, handles queued touch events oldest first, then renders and
 * repaints. When the loop flag clears, it opens any status text as a platform request and stops
 * music. It then builds a config table and calls showAtEnd on a VservManager made from it, at most
 * once.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

// Main loop thread: drives the canvas frames, then opens any pending URL and shows the exit ad
final class GameLoop extends Thread {
   private final GameCanvas canvas;
   /**
    * Filled just before the end sequence and handed to the manager along with the MIDlet saved
    * beside it.
    */
   static Hashtable configHashTable;
   static MIDlet vservMidlet;
   /**
    * Guards the end sequence: once set, later passes through the end of run return before building
    * a new table or manager.
    */
   static boolean isEndInstanceRunning;

   private GameLoop(GameCanvas canvas, byte unused) {
      this.canvas = canvas;
   }

   public final void run() {
      // The main while loop runs only while this flag stays true, so it has to be set before
      // entering.
      GameCanvas.exitRequested = true;
      GameCanvas.currentState = GameScreen2.create(GameCanvas.getAppMidlet(), 640);
      GameCanvas.visible = true;
      // Starting at zero means the first update receives zero elapsed milliseconds, and the
      // timestamp below is the base for measuring the first frame.
      GameCanvas.lastFrame = 0;
      GameCanvas.lastFrameTime = System.currentTimeMillis();
      this.canvas.sizeChanged(GameCanvas.getAppCanvas().getWidth(), GameCanvas.getAppCanvas().getHeight());

      while(GameCanvas.exitRequested) {
         if (this.canvas.isShown()) {
            if (GameCanvas.hidden) {
               GameCanvas.checkShown();
            }

            if (GameCanvas.isSuspended()) {
               GameCanvas.clearSuspended(false);
               GameCanvas.resume();
            }
         } else {
            GameCanvas.pause();
         }

         // While not visible the thread polls every 500 ms without updating or drawing; when
         // visible it only yields for 1 ms between frames.
         if (!GameCanvas.visible) {
            try {
               sleep(500L);
            } catch (InterruptedException ignored) {
               ;
            }
         } else {
            try {
               sleep(1L);
            } catch (InterruptedException ignored) {
               ;
            }

            if (GameCanvas.isRecordStoreBusy()) {
               if (GameCanvas.isRecordOpen()) {
                  GameCanvas.clearRecordOpen(false);
               } else if (GameCanvas.lastFrame > 2000 && !GameCanvas.isRecordOpen()) {
                  GameCanvas.pause();
               }
            }

            if (GameCanvas.hasPendingPress() && GameCanvas.visible) {
               GameCanvas.resumeMusic();
               GameCanvas.clearPendingPress(false);
            }

            // The state advances by the previous frame's measured duration in milliseconds.
            GameCanvas.currentState.update(GameCanvas.lastFrame);
            if (GameCanvas.wasInputDirty()) {
               GameCanvas.clearInputDirty(false);
            }

            GameCanvas.clearSoftKeys(-193);

            // The size is checked again before removal in case handling the event emptied the
            // queue, which would otherwise make removeElementAt fail.
            while(GameCanvas.getTouchEvents().size() > 0) {
               GameCanvas.handlePointerEvent(this.canvas, (int[])GameCanvas.getTouchEvents().elementAt(0));
               if (GameCanvas.getTouchEvents().size() > 0) {
                  GameCanvas.getTouchEvents().removeElementAt(0);
               }
            }

            GameCanvas.renderFrame();
            this.canvas.repaint();
            this.canvas.serviceRepaints();
            long now = System.currentTimeMillis();
            // Frame time covers update, input, render and repaint; for example a start at 1000 ms
            // and now at 1016 ms gives lastFrame 16.
            GameCanvas.lastFrame = (int)(now - GameCanvas.lastFrameTime);
            GameCanvas.lastFrameTime = now;
         }
      }

      if (GameCanvas.getStatusText() != null) {
         try {
            // Failures from the platform request are swallowed so the shutdown steps below still
            // run.
            GameCanvas.getAppMidlet().platformRequest(GameCanvas.getStatusText());
         } catch (Exception ignored) {
            ;
         }
      }

      GameCanvas.stopMusic();
      vservMidlet = GameCanvas.getAppMidlet();
      if (isEndInstanceRunning) {
         return;
      }

      isEndInstanceRunning = true;
      configHashTable = new Hashtable();
      configHashTable.put("cache", "30848");
      configHashTable.put("staticAdOnlyOnFailure", "false");
      configHashTable.put("viewMandatory", "false");
      configHashTable.put("zoneId", "30848");
      configHashTable.put("showAt", "both");
      configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
      configHashTable.put("staticAdPosition", "0");
      configHashTable.put("showAds", "true");
      (new VservManager(vservMidlet, configHashTable)).showAtEnd();
   }

   GameLoop(GameCanvas canvas) {
      this(canvas, (byte) 0);
   }
}
