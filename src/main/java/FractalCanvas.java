/*
 * Animates and reveals randomly chosen fractal pictures on a full-screen game canvas, with
 * soft-key commands, a timed intro and picture saving. One Runnable instance serves every worker:
 * run() branches on threadState, and each launcher sets that field, starts a thread and spins
 * until the new thread has moved it on. The generator thread waits on this canvas while appState
 * is 0 or 2; once startGenerator sets appState 1 and notifies, it starts the wave effect thread,
 * renders one fractal into fractalBuffer and fractalIndices, and clears effectRunning. The effect
 * thread then stops its ripple, recolours the indices through palette and reveals the new picture
 * band by band in displayBuffer. Save requests run on their own thread and report back through an
 * in-canvas message box and alerts.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Shared static flags and the pixel buffers coordinate the threads, and every wait and notify uses
 * this instance as the monitor.
 */
public final class FractalCanvas extends GameCanvas implements Runnable {
   /**
    * Each command's kind byte picks its branch in runCommand: 0 pause, 1 stop, 2 back, 4 generate,
    * 5 save.
    */
   private static Token stopCommand;
   private static Token pauseCommand;
   private static Token backCommand;
   private static Token generateCommand;
   private static Token saveCommand;
   /**
    * The intro picture stays up for at most this many milliseconds, or until any key is held.
    */
   private static int introTimeout = 3000;
   /**
    * Position matters: entry 0 is fired by key -7 and drawn at the right, entry 1 by key -5 in the
    * centre, entry 2 by key -6 at the left.
    */
   private Vector commandList;
   private static Random random = new Random(System.currentTimeMillis());
   private int screenWidth;
   private int screenHeight;
   private int centerX;
   private int centerY;
   private boolean introRunning = true;
   private LabelledTask mandelbrot;
   private LabelledTask julia;
   private LabelledTask newton;
   private LabelledTask currentFractal;
   /**
    * displayBuffer holds what is on screen, while fractalBuffer is the RGB target handed to every
    * renderer and refilled by applyPalette; both are row-major, one int per pixel.
    */
   private int[] displayBuffer;
   private int[] fractalBuffer;
   /**
    * 256 colours read from the first pixel column of a palette image, indexed by the per-pixel
    * values in fractalIndices and savedIndices.
    */
   public static int[] palette;
   public static byte[] fractalIndices;
   /**
    * Copy of fractalIndices taken after each masked reveal, so a later palette change can recolour
    * the picture already on screen.
    */
   private static byte[] savedIndices;
   private Graphics screenGraphics;
   /**
    * The four role codes that run() compares with threadState to decide what a newly started
    * thread does.
    */
   private static int generatorRole = 0;
   private static int introRole = 1;
   private static int effectRole = 2;
   private static int saveRole = 3;
   public static int mergeProgress;
   private int threadState;
   private String picturePath;
   private String pictureName;
   private String locationName;
   /**
    * appState picks the soft-key set in refreshCommands: 0 idle with back/save/generate, 1
    * generating with back/pause, 2 and 3 with none, 4 saving with stop.
    */
   int appState;
   private static boolean firstRound;
   private static boolean introShowing = true;
   private static boolean effectRunning = false;
   private static boolean needsRedraw = false;
   private static long introStartTime;
   private static String messageText;
   private static boolean messageVisible = false;
   private static boolean messageRedraw;
   private static boolean fractalDone;
   public static boolean paused;
   public static boolean effectPending;
   public static boolean quitRequested;
   /**
    * Holds 361 entries so degree 360 is valid; runEffectLoop only indexes it modulo 360.
    */
   private int[] cosTable = new int[361];
   private Thread effectThread;
   private Thread saveThread;
   private Thread generatorThread;
   /**
    * True only during the first pass of a reveal, when new fractal pixels are ANDed with the old
    * picture instead of copied.
    */
   private boolean maskEnabled;
   private int liveThreads = 0;
   private static boolean firstEffect = true;
   /**
    * Set by startEffect before it spawns the effect thread and cleared by that thread once its
    * first frame is ready, which releases the spinning caller.
    */
   private static boolean startingEffect;

   public FractalCanvas() {
      super(false);
      this.setFullScreenMode(true);

      try {
         // Probing the class first means a device without DeviceControl throws here, the Throwable
         // is caught and construction carries on without touching the backlight.
         Class.forName("com.nokia.mid.ui.DeviceControl");
         DeviceControl.setLights(0, 100);
      } catch (Throwable e) {
         e.printStackTrace();
      }

      // cosine lookup table scaled by 256
      for(int i = 0; i < 361; ++i) {
         // Worked values: 60 degrees gives 0.5 * 256 = 128, and 180 degrees gives -256.
         this.cosTable[i] = (int)(Math.cos(Math.toRadians(i)) * 256.0D);
      }

      // Runs before the screen size is read; if firstRound is still false, applyPalette sees a
      // pixel count of 0 and changes nothing.
      setPalette(ColorStripForm.selectedIndex);
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.centerX = this.screenWidth / 2;
      this.centerY = this.screenHeight / 2;
      this.commandList = new Vector();
      this.screenGraphics = this.getGraphics();
      this.fractalBuffer = new int[this.screenWidth * this.screenHeight];
      this.displayBuffer = new int[this.screenWidth * this.screenHeight];
      // Index buffers have one byte per pixel, indexed y * width + x like the int buffers.
      fractalIndices = new byte[this.screenWidth * this.screenHeight];
      savedIndices = new byte[this.screenWidth * this.screenHeight];
      firstRound = true;
      this.appState = 0;
      backCommand = new Token(Texts.get(20), (byte)2);
      pauseCommand = new Token(Texts.get(8), (byte)0);
      stopCommand = new Token(Texts.get(21), (byte)1);
      generateCommand = new Token(Texts.get(22), (byte)4);
      saveCommand = new Token(Texts.get(9), (byte)5);
      this.refreshCommands();
      // All three renderers draw into the same fractalBuffer and draw numbers from the same
      // Random, so only one of them may run at a time.
      this.mandelbrot = new MandelbrotFractal(this.screenWidth, this.screenHeight, this.fractalBuffer, random, this);
      this.julia = new JuliaRenderer(this.screenWidth, this.screenHeight, this.centerX, this.centerY, this.fractalBuffer, random, this);
      this.newton = new NewtonFractal(this.screenWidth, this.screenHeight, this.centerX, this.centerY, this.fractalBuffer, null, random, this);
      // Handshake: the first thread sees generatorRole and changes threadState to introRole, which
      // ends the spin below; the second thread then reads introRole and sets effectRole, which
      // releases the generator's own spin.
      this.threadState = generatorRole;
      this.generatorThread = new Thread(this);
      this.generatorThread.start();

      // wait until the first thread has taken the generator role
      while(this.threadState == generatorRole) {
         Thread.yield();
      }

      new Thread(this).start();
   }

   public final void keyPressed(int keyCode) {
      System.out.println(new StringBuffer().append("key:").append(keyCode).toString());
      // Keys are ignored while the intro shows, and a key only fires when the command list is long
      // enough to hold its entry.
      switch(keyCode) {
      case -7:
         if (introShowing) {
            return;
         }

         if (this.commandList.size() > 0) {
            this.runCommand((Token)this.commandList.elementAt(0));
         }
         break;
      case -6:
         if (introShowing) {
            return;
         }

         if (this.commandList.size() > 2) {
            this.runCommand((Token)this.commandList.elementAt(2));
            return;
         }
         break;
      case -5:
         if (introShowing) {
            return;
         }

         if (this.commandList.size() > 1) {
            this.runCommand((Token)this.commandList.elementAt(1));
            return;
         }
      }

   }

   private void queueCommand(Token command) {
      this.commandList.addElement(command);
   }

   private void refreshCommands() {
      System.out.println("refresh custom commands");
      this.commandList.removeAllElements();
      // States 2 and 3 leave the list empty.
      switch(this.appState) {
      case 0:
         this.queueCommand(backCommand);
         this.queueCommand(saveCommand);
         this.queueCommand(generateCommand);
         return;
      case 1:
         this.queueCommand(backCommand);
         this.queueCommand(pauseCommand);
         return;
      case 2:
         return;
      case 3:
         return;
      case 4:
         this.queueCommand(stopCommand);
         return;
      default:
      }
   }

   private void runCommand(Token command) {
      System.out.println(new StringBuffer().append("command:").append(command.text).toString());
      // Kind 2 runs freeze(false), which opens the menu, then leaves through the break shared with
      // kind 3 and unknown kinds; kind 1 only sets flags that other code reads.
      switch(command.kind) {
      case 0:
         this.freeze(true);
         return;
      case 1:
         this.appState = 3;
         quitRequested = true;
         return;
      case 2:
         this.freeze(false);
      case 3:
      default:
         break;
      case 4:
         this.startGenerator();
         return;
      case 5:
         Main.menu.showStorageList();
      }

   }

   public final void setPalette(int index) {
      System.out.println(new StringBuffer().append("palette change:").append(index).toString());
      Image image = null;

      try {
         palette = new int[256];
         // An index outside 0..7 leaves image null, so getRGB throws, the exception is caught and
         // palette stays 256 zeros.
         switch(index) {
         case 0:
            image = Image.createImage("/rainbow.png");
            break;
         case 1:
            image = Image.createImage("/red.png");
            break;
         case 2:
            image = Image.createImage("/blue.png");
            break;
         case 3:
            image = Image.createImage("/green.png");
            break;
         case 4:
            image = Image.createImage("/magenta.png");
            break;
         case 5:
            image = Image.createImage("/cyan.png");
            break;
         case 6:
            image = Image.createImage("/yellow.png");
            break;
         case 7:
            image = Image.createImage("/grey.png");
         }

         // A scan length of 1 with width 1 and height 256 copies the top 256 pixels of the left
         // column, one colour per row, so each palette image needs at least 256 rows.
         image.getRGB(palette, 0, 1, 0, 0, 1, 256);
      } catch (Exception e) {
         e.printStackTrace();
      }

      // firstRound stays true until the first fractal round ends. Before that there is no picture
      // to recolour, and only the palette array is replaced.
      if (!firstRound) {
         this.applyPalette();
         if (this.maskEnabled) {
            // Redoes the masked merge across the whole screen so a palette change during the first
            // reveal pass keeps the AND with the old picture; with height 100 the bands start at
            // 0, 15, ... 90, and the last is cut to 10 rows.
            int rowStep = 15;

            for(int y = 0; y < this.screenHeight; y += rowStep) {
               if (y + rowStep > this.screenHeight) {
                  rowStep = this.screenHeight - y;
               }

               for(int offset = 0; offset < this.screenWidth * rowStep; ++offset) {
                  this.displayBuffer[this.screenWidth * y + offset] = this.fractalBuffer[this.screenWidth * y + offset] & this.displayBuffer[this.screenWidth * y + offset];
               }
            }
         }
      }

   }

   public final void showNotify() {
      needsRedraw = true;
      System.out.println("show");
   }

   public final void hideNotify() {
      // Leaving the canvas while generating runs pauseCommand, which freezes the canvas so the
      // worker threads wait instead of drawing off screen.
      if (this.appState == 1) {
         this.runCommand(pauseCommand);
      }

      System.out.println("hide");
   }

   public final void paint(Graphics graphics) {
      System.out.println("paint()");
      // needsRedraw is set by showNotify, so the whole buffer and the labels are repainted only
      // after the canvas becomes visible again.
      if (needsRedraw) {
         graphics.drawRGB(this.displayBuffer, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight, false);
         this.drawCommands(graphics);
         needsRedraw = false;
      }

      if (introShowing) {
         try {
            Image intro = Image.createImage("/intro.png");
            // If the image cannot be loaded, nothing is drawn over the buffer.
            graphics.drawImage(intro, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
         } catch (Exception e) {
            return;
         }
      } else if (messageVisible) {
         graphics.drawRGB(this.displayBuffer, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight, false);
         String[] lines = AppUtils.wrapText(messageText, this.screenWidth - 6, AppUtils.defaultFont);
         graphics.setFont(AppUtils.defaultFont);
         int lineHeight = AppUtils.defaultFont.getHeight();
         // Each line takes its font height plus 2 pixels, plus 10 of padding for a single line or
         // 5 for more; two 14-pixel lines give 2 * 16 + 5 = 37.
         int boxHeight = lines.length * (lineHeight + 2);
         switch(lines.length) {
         case 1:
            boxHeight += 10;
            break;
         default:
            boxHeight += 5;
         }

         // message box sits just above the command labels
         int y;
         // Lifting the box by the small bold font's height keeps it clear of the soft-key labels
         // along the bottom edge.
         y = this.screenHeight - boxHeight - 1;
         y -= AppUtils.smallBoldFont.getHeight();
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         // A light grey rounded rectangle is drawn first, then a white one inset by 2 pixels,
         // which leaves a grey border.
         graphics.setColor(13421772);
         graphics.fillRoundRect(0, y, this.screenWidth, boxHeight, 10, 10);
         graphics.setColor(16777215);
         graphics.fillRoundRect(2, y + 2, this.screenWidth - 4, boxHeight - 4, 10, 10);
         y += 3;
         graphics.setColor(0);

         for(int i = 0; i < lines.length; ++i) {
            // Each line is centred on centerX.
            graphics.drawString(lines[i], this.centerX, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight + 2;
         }

         if (messageRedraw) {
            this.drawCommands(graphics);
         }

      } else {
         this.drawCommands(graphics);
      }
   }

   private void drawCommands(Graphics graphics) {
      int count = this.commandList.size();
      graphics.setFont(AppUtils.smallBoldFont);
      // Entry 0 is drawn without a size check, so the list must hold at least one command whenever
      // labels are painted.
      this.drawCommandLabel(graphics, ((Token)this.commandList.elementAt(0)).text, this.screenHeight, Graphics.RIGHT);
      graphics.setFont(AppUtils.systemFont);
      if (count > 1) {
         this.drawCommandLabel(graphics, ((Token)this.commandList.elementAt(1)).text, this.screenHeight, Graphics.HCENTER);
      }

      graphics.setFont(AppUtils.smallBoldFont);
      if (count > 2) {
         this.drawCommandLabel(graphics, ((Token)this.commandList.elementAt(2)).text, this.screenHeight, Graphics.LEFT);
      }

   }

   private void drawCommandLabel(Graphics graphics, String label, int y, int position) {
      graphics.setColor(0);
      int x = 0;
      int anchor = 0;
      // Case HCENTER reaches break by falling through to default.
      switch(position) {
      case Graphics.HCENTER:
         anchor = Graphics.BOTTOM | Graphics.HCENTER;
         x = this.centerX;
      default:
         break;
      case Graphics.LEFT:
         anchor = Graphics.BOTTOM | Graphics.LEFT;
         x = 0;
         break;
      case Graphics.RIGHT:
         anchor = Graphics.BOTTOM | Graphics.RIGHT;
         x = this.screenWidth;
      }

      // black outline, then white text on top
      graphics.setColor(0);
      // Four copies offset by one pixel in each direction make a black outline around the white
      // text drawn last.
      graphics.drawString(label, x - 1, y, anchor);
      graphics.drawString(label, x + 1, y, anchor);
      graphics.drawString(label, x, y + 1, anchor);
      graphics.drawString(label, x, y - 1, anchor);
      graphics.setColor(16777215);
      graphics.drawString(label, x, y, anchor | Graphics.BOTTOM);
   }

   private static void showMessage(String text, long duration, boolean redrawCommands) {
      // Only sets flags; the box appears on the next paint call, and messageRedraw decides whether
      // labels are drawn over it.
      messageRedraw = redrawCommands;
      messageVisible = true;
      messageText = text;
   }

   public static void showAlert(String text, String detail, Displayable next, AlertType type) {
      // Always shows a blank title, a 3000 ms timeout and no command; the detail argument plays no
      // part.
      showTimedAlert(" ", text, null, next, 3000, false, type);
   }

   private static void showTimedAlert(String title, String text, String commandLabel, Displayable next, int timeout, boolean blocking, AlertType type) {
      Alert alert = new Alert(title);
      alert.setString(text);
      alert.setTimeout(timeout);
      alert.setType(type);
      if (commandLabel != null) {
         alert.addCommand(new Command(commandLabel, Command.OK, 0));
      }

      // setCurrent with a next screen shows next once the alert times out or is dismissed.
      Main.display.setCurrent(alert, next);
   }

   public final void startGenerator() {
      System.out.println("IN doAction_startGenerator");
      effectPending = false;
      paused = false;
      this.appState = 1;
      this.refreshCommands();
      // The effect thread is started or woken before the notify below, so its ripple is already
      // running when the generator thread begins a new fractal.
      this.startEffect();
      Main.show(Main.canvas);
      this.screenGraphics.drawRGB(this.displayBuffer, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight, false);
      this.paint(this.screenGraphics);
      this.flushGraphics();
      synchronized(this) {
         // Wakes a thread waiting on this canvas, normally the generator sleeping in appState 0 or
         // 2.
         this.notify();
      }

      System.out.println("OUT doAction_startGenerator");
   }

   private void freeze(boolean stayOnCanvas) {
      System.out.println("IN doAction_freeze");
      // appState ends at 0 whichever branch follows; paused makes the effect thread block at its
      // next waitEffect check.
      this.appState = 2;
      paused = true;
      this.appState = 0;
      if (stayOnCanvas) {
         this.refreshCommands();
         this.screenGraphics.drawRGB(this.displayBuffer, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight, false);
         this.paint(this.screenGraphics);
         this.flushGraphics();
      } else {
         Main.menu.showMenu(false, true);
      }

      System.out.println("OUT doAction_freeze");
   }

   public final void run() {
      ++this.liveThreads;
      System.out.println(new StringBuffer().append("thread started: ").append(this.threadState).append(", liveThreads:").append(this.liveThreads).toString());
      // the role of each thread is picked by threadState at the moment it starts
      if (this.threadState == generatorRole) {
         // Each pass either renders one fractal (appState 1) or sleeps until notified (appState 0
         // or 2).
         while(true) {
            System.out.println(new StringBuffer().append("START FRACTAL:").append(this.appState).toString());
            // Only on the first pass does threadState still hold generatorRole; handing over
            // introRole lets the constructor start the intro thread.
            if (this.threadState == generatorRole) {
               this.threadState = introRole;

               while(this.threadState != effectRole) {
                  Thread.yield();
               }
            }

            if (this.appState == 1) {
               this.startEffect();
               System.out.println(new StringBuffer().append("generated:").append(fractalDone).toString());
               System.out.println(new StringBuffer().append("palette:").append(ColorStripForm.paletteChanged).toString());
               effectPending = false;
               paused = false;
               // nextInt(4) gives 0..3. Case 1 and the default both pick newton, so it is
               // chosen half the time and the other two a quarter each.
               switch(Math.abs(random.nextInt(4))) {
               case 0:
                  this.currentFractal = this.mandelbrot;
                  break;
               case 1:
                  this.currentFractal = this.newton;
                  break;
               case 2:
                  this.currentFractal = this.julia;
                  break;
               default:
                  this.currentFractal = this.newton;
               }

               System.out.println(new StringBuffer().append("FRACTAL CREATION:").append(this.currentFractal.getLabel()).toString());
               fractalDone = false;
               // Rendering runs synchronously on this thread and fills fractalBuffer and
               // fractalIndices.
               this.currentFractal.run();
               fractalDone = true;
               System.out.println("FRACTAL DONE");
               ColorStripForm.paletteChanged = false;
               // Clearing effectRunning ends the ripple loop, so the effect thread goes on to
               // reveal the finished picture.
               effectRunning = false;
               System.out.println(new StringBuffer().append("after start fractal:").append(this.appState).toString());
               if (this.appState == 2 || this.appState == 0) {
                  System.out.println("generate thread will be put to sleep");
                  synchronized(this) {
                     try {
                        // appState is checked again while holding the lock, because startGenerator
                        // sets appState 1 before it notifies; a change in between therefore skips
                        // the wait instead of sleeping through it.
                        if (this.appState == 2 || this.appState == 0) this.wait();
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }

                  System.out.println("generate thread awaken");
               }

               firstRound = false;

               // Polling every 100 ms until the reveal ends means the next startEffect finds no
               // live effect thread and spawns a fresh one.
               while(this.effectThread.isAlive()) {
                  try {
                     Thread.sleep(100L);
                  } catch (InterruptedException e) {
                  }
               }
            } else if (this.appState == 2 || this.appState == 0) {
               System.out.println("generate thread will be put to sleep");
               synchronized(this) {
                  try {
                     if (this.appState == 2 || this.appState == 0) this.wait();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               System.out.println("generate thread awaken");
            }
         }
      } else if (this.threadState == introRole) {
         // Setting effectRole releases the generator thread spinning in its first pass.
         this.threadState = effectRole;
         introStartTime = System.currentTimeMillis();

         // Each pass sleeps 100 plus 300 ms; once a key or the 3000 ms timeout hides the intro and
         // the menu is shown, the next pass ends the loop and the thread.
         while(this.introRunning) {
            int keyStates = this.getKeyStates();
            if (introShowing) {
               if (System.currentTimeMillis() - introStartTime > introTimeout) {
                  introShowing = false;
               }

               if (keyStates != 0) {
                  introShowing = false;
               }

               if (!introShowing) {
                  Main.show(Main.menu);
               }

               try {
                  Thread.sleep(100L);
               } catch (Exception e) {
               }
            } else {
               this.introRunning = false;
            }

            try {
               Thread.sleep(300L);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      } else if (this.threadState == effectRole) {
         System.out.println(new StringBuffer().append("PAINT EFFECT, fractal generated:").append(fractalDone).toString());
         effectRunning = true;
         // The very first effect ripples the intro picture, whose pixels are read straight into
         // displayBuffer.
         if (firstEffect) {
            System.out.println("intro screen used for effect");
            Image intro = null;

            try {
               intro = Image.createImage("/intro.png");
            } catch (Exception e) {
            }

            intro.getRGB(this.displayBuffer, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight);
            firstEffect = false;
         } else if (!fractalDone) {
            this.screenGraphics.drawRGB(this.displayBuffer, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight, false);
         }

         // Releases startEffect, which spins until this flag clears.
         startingEffect = false;
         System.out.println("into the EFFECT!!!!!!!!!!!!!");
         // displayBuffer is passed as its own source, so each frame shifts the previous one.
         this.runEffectLoop(this.displayBuffer);
         if (!paused) {
            // applyPalette colours fractalBuffer with the new indices and displayBuffer with the
            // old ones, so the masked pass ANDs the new colours with the previous picture before
            // the plain pass copies the new picture in.
            this.applyPalette();
            this.maskEnabled = true;
            this.mergeImages(this.displayBuffer);
            // Taken between the two passes, so savedIndices matches the new picture from here on.
            System.arraycopy(fractalIndices, 0, savedIndices, 0, savedIndices.length);
            this.maskEnabled = false;
            this.mergeImages(this.displayBuffer);
         } else {
            this.drawCommands(this.screenGraphics);
            this.flushGraphics();
         }

         System.gc();
         System.out.println("OUT OF PAINT EFFECT");
      } else if (this.threadState == saveRole) {
         System.out.println("thread save picture");
         // The saving message stays up during the export, with labels drawn over it.
         showMessage(Texts.get(7), -1L, true);
         // saveImage returns an error text on failure and null on success.
         String error = PngExporter.saveImage(null, this.displayBuffer, this.screenWidth, this.screenHeight, this.picturePath);
         messageRedraw = false;
         if (error != null) {
            this.appState = 0;
            this.refreshCommands();
            this.paint(this.screenGraphics);
            this.flushGraphics();
            messageVisible = false;
            // The error alert is followed by whatever screen showNameEntry(false) returns.
            showTimedAlert(" ", error, null, Main.menu.showNameEntry(false), 3000, false, AlertType.ERROR);
         } else {
            ++AppUtils.pictureCount;
            String message = Texts.format(4, new String[]{this.pictureName, this.locationName});
            // The success message names the picture and its location, stays for 3000 ms, and then
            // the canvas goes back to appState 0.
            showMessage(message, 3000L, false);
            this.paint(this.screenGraphics);
            this.flushGraphics();

            try {
               Thread.sleep(3000L);
            } catch (Exception e) {
               e.printStackTrace();
            }

            this.appState = 0;
            this.refreshCommands();
            messageVisible = false;
            // After the first saved picture only, an info alert with timeout Alert.FOREVER stays up
            // until dismissed.
            if (AppUtils.pictureCount == 1L) {
               Main.menu.showMenu(false, false);
               showTimedAlert(Texts.get(26), Texts.get(1), Texts.get(27), Main.menu, Alert.FOREVER, false, AlertType.INFO);
            } else {
               Main.menu.showMenu(false, true);
            }
         }
      }

      --this.liveThreads;
      System.out.println(new StringBuffer().append("thread ended, numOfLiveThreads:").append(this.liveThreads).toString());
   }

   private void startEffect() {
      System.out.println("IN startEffect thread");
      // A live effect thread is only notified, waking it from waitEffect; a new thread is started
      // only when none is running.
      if (this.effectThread != null && this.effectThread.isAlive()) {
         System.out.println("IN startEffect thread, spawn old thread");
         synchronized(this) {
            this.notify();
         }
      } else {
         System.out.println("IN startEffect thread, start new thread");
         // The progress bar restarts from empty for each new effect thread.
         mergeProgress = 0;
         this.threadState = effectRole;
         startingEffect = true;
         this.effectThread = new Thread(this);
         this.effectThread.start();

         // wait until the effect thread has started
         while(startingEffect) {
            Thread.yield();
         }
      }

   }

   private void waitEffect() {
      System.out.println("effect thread will be put to sleep");
      synchronized(this) {
         try {
            // paused is checked again under the lock, so a resume that came before this point does
            // not leave the thread waiting.
            if (paused) this.wait();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      System.out.println("effect thread awaken");
   }

   private void mergeImages(int[] mask) {
      System.out.println("IN Merge images");

      // The progress bar grows by width / 20 per step over 20 steps; width 176 gives steps of 8
      // and a final length of 160.
      int step = this.screenWidth / 20;
      int rowStep = 15;

      int y;
      for(y = 0; y < this.screenHeight; y += rowStep) {
         if (paused) {
            this.waitEffect();
         }

         // The last band is trimmed to the rows that remain, so the band never runs past the
         // buffer.
         if (y + rowStep > this.screenHeight) {
            rowStep = this.screenHeight - y;
         }

         for(int offset = 0; offset < this.screenWidth * rowStep; ++offset) {
            if (this.maskEnabled) {
               this.displayBuffer[this.screenWidth * y + offset] = this.fractalBuffer[this.screenWidth * y + offset] & mask[this.screenWidth * y + offset];
            } else {
               this.displayBuffer[this.screenWidth * y + offset] = this.fractalBuffer[this.screenWidth * y + offset];
            }
         }

         // Only the band just merged is copied to the screen and flushed, which shows the new
         // picture spreading down in 15-row bands.
         this.screenGraphics.drawRGB(this.displayBuffer, this.screenWidth * y, this.screenWidth, 0, y, this.screenWidth, rowStep, false);
         this.drawCommands(this.screenGraphics);
         this.flushGraphics(0, y, this.screenWidth, y + rowStep);
      }

      try {
         mergeProgress = 0;

         // Twenty steps 200 ms apart keep the finished picture up for about 4 seconds while the
         // bar fills, checking for a pause after each step.
         for(y = 0; y < 20; ++y) {
            mergeProgress += step;
            this.drawMergeBar();
            this.drawCommands(this.screenGraphics);
            this.flushGraphics(0, 0, this.screenWidth, this.screenHeight);
            Thread.sleep(200L);
            if (paused) {
               this.waitEffect();
            }
         }
      } catch (InterruptedException e) {
      }

      System.out.println("OUT Merge images");
   }

   private void drawMergeBar() {
      this.screenGraphics.setColor(11184810);
      this.screenGraphics.drawRoundRect(3, 3, this.screenWidth - 7, 11, 5, 5);
      this.screenGraphics.setColor(16777215);
      // Caps the fill at the outline's inner width, screenWidth - 7.
      if (mergeProgress > this.screenWidth - 7) {
         mergeProgress = this.screenWidth - 7;
      }

      this.screenGraphics.fillRoundRect(4, 4, mergeProgress, 10, 5, 5);
   }

   public final void requestSave(String path, String name, String location) {
      // Path and names are stored in fields that the save thread reads when it starts.
      this.picturePath = path;
      this.pictureName = name;
      this.locationName = location;
      this.appState = 4;
      quitRequested = false;
      this.refreshCommands();
      Main.show(this);
      // fractalBuffer, not displayBuffer, is drawn here as the background for the save screen.
      this.screenGraphics.drawRGB(this.fractalBuffer, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight, false);
      this.flushGraphics();
      // Only one save thread runs at a time. A request made while one is alive updates the path
      // and names it reads, but starts nothing new.
      if (this.saveThread == null || !this.saveThread.isAlive()) {
         this.threadState = saveRole;
         this.saveThread = new Thread(this);
         this.saveThread.start();
      }

   }

   private void runEffectLoop(int[] source) {
      long start = System.currentTimeMillis();
      int waveFactor = random.nextInt(4) + 1;

      // shifts each row sideways along a growing cosine wave
      while(effectRunning) {
         // elapsed counts hundredths of a second, so the wave's amplitude keeps growing the longer
         // the effect runs.
         int elapsed = (int)(System.currentTimeMillis() - start) / 10;

         for(int row = 0; row < this.screenHeight; ++row) {
            // Worked shift: after 3 s elapsed is 300, row 0 with waveFactor 1 reads cos(300) =
            // 128, and 300 * 128 / 30000 = 1 pixel; at elapsed 3000 the largest shift is 3000 *
            // 256 / 30000 = 25.
            int shift = elapsed * this.cosTable[(elapsed + row * waveFactor) % 360] / 30000;

            try {
               // A shift that pushes the copy before the buffer's start or past its end makes
               // arraycopy throw; that row is left as it is, while middle rows simply spill into
               // the next row. Overlapping ranges copy as if through a temporary array.
               System.arraycopy(source, this.screenWidth * row, this.displayBuffer, this.screenWidth * row + shift, this.screenWidth);
            } catch (Exception e) {
            }
         }

         this.screenGraphics.drawRGB(this.displayBuffer, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight, false);
         this.drawMergeBar();
         this.drawCommands(this.screenGraphics);
         this.flushGraphics();

         try {
            Thread.sleep(200L);
         } catch (Exception e) {
         }

         // A pause blocks the animation here until startEffect or startGenerator notifies.
         if (paused) {
            this.waitEffect();
         }
      }

   }

   private void applyPalette() {
      int i = 0;

      // signed bytes are mapped back into 0..127
      for(int count = this.screenWidth * this.screenHeight; i < count; ++i) {
         // A byte index of -56 maps to -56 + 128 = 72, so only palette entries 0 to 127 are ever
         // used.
         if (fractalIndices[i] >= 0) {
            this.fractalBuffer[i] = palette[fractalIndices[i]];
         } else {
            this.fractalBuffer[i] = palette[fractalIndices[i] + 128];
         }

         if (savedIndices[i] >= 0) {
            this.displayBuffer[i] = palette[savedIndices[i]];
         } else {
            this.displayBuffer[i] = palette[savedIndices[i] + 128];
         }
      }

   }
}
