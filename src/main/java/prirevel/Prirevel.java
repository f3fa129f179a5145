package prirevel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Prirevel extends MIDlet
{
  public static Display display = null;
  // 1 sends the game's HTTP requests through the 10.0.0.172 gateway with an X-Online-Host header;
  // any other value connects to the hosts directly.
  public static int networkMode = 1;
  public static int ready = 1;
  // 0 downloads the NPC, walk and skill pictures from the server (63-67); any other value copies
  // the ones bundled in the jar.
  public static int pictureSource = 0;
  public GameLoop gameThread = null;
  public static Prirevel instance = null;

  /**
   * Display is set before the loop thread starts, because run() makes the canvas current through
   * Prirevel.display.
   */
  public Prirevel()
  {
    instance = this;
    display = Display.getDisplay(this);
    this.gameThread = new GameLoop();
    System.out.println("==================================");
    System.out.println("Game start...");
    this.gameThread.launch();
  }

  public void destroyApp(boolean unconditional)
  {
    System.out.println("==================================");
    System.out.println("Game close...");
    instance.stopGameThread();
    System.out.println("Game close successfully!");
    System.out.println("==================================");
  }

  public void pauseApp()
  {
    if (instance != null)
    {
      instance.gameThread.pause();
    }
  }

  public static void destroyGame()
  {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    // instance is cleared last, so later pauseApp and startApp calls skip the loop.
    instance = null;
  }

  public void startApp()
  {
    if (instance != null)
    {
      instance.gameThread.resumeLoop();
    }
  }

  private void stopGameThread()
  {
    this.gameThread.requestStop();
    try
    {
      // Blocks until run() has stopped the network systems and closed the canvas.
      this.gameThread.join();
    }
    catch (Exception ie)
    {
      System.out.println(ie.getMessage());
    }
    this.gameThread = null;
  }

  private void openDownloadPage()
  {
    try
    {
      instance.platformRequest("http://download.example:8888/GD7/Prirevel_S60V2.jad");
    }
    catch (Exception ce)
    {
    }
    // A failed platform request is ignored; the game exits either way.
    destroyGame();
  }

  public static void exitGame()
  {
    // Called from a key press: the exit joins the game loop, whose flushGraphics may wait for that
    // same key thread in MicroEmulator, so it runs on a thread of its own.
    new Thread()
    {
      public void run()
      {
        instance.openDownloadPage();
      }
    }.start();
  }

}
