/*
 * Runs the game as a fixed-rate frame loop on its own thread. run starts the message and network
 * systems, shows and initializes the canvas, then updates and paints frames until requestStop sets
 * the stopped flag. Shutdown of both systems and the canvas happens on this thread after the loop
 * ends.
 */
package prirevel;

import app.net.packet.RequestSender;
import app.tokens.NetManager;

public class GameLoop extends Thread
{

  /**
   * Target frame length in milliseconds: 1000 / 40 gives 25 frames per second.
   */
  private static final int FRAME_DELAY = 40;
  private volatile boolean paused = false;
  private volatile boolean stopped = false;

  public MainCanvas canvas = null;

  public GameLoop()
  {
    this.canvas = new MainCanvas();
  }

  public void pause()
  {
    this.paused = true;
  }

  public void resumeLoop()
  {
    this.paused = false;
  }

  public void run()
  {
    startSystems();
    Prirevel.display.setCurrent(this.canvas);
    this.canvas.getKeys();
    this.canvas.init();
    paused = false;
    stopped = false;
    long beforeTime = 0;
    long timeDiff = 0;
    while (!stopped)
    {
      if (paused)
      {
        continue;
      }
      try
      {
        if (Thread.currentThread() != this)
        {
          continue;
        }
        beforeTime = System.currentTimeMillis();

        this.canvas.update();

        this.canvas.paintFrame();

        long afterTime = System.currentTimeMillis();

        timeDiff = afterTime - beforeTime;

        // frames finishing early wait out the rest of the fixed frame delay
        if (timeDiff < FRAME_DELAY)
        {
          // A frame that finishes early reports the target rate. For example, a 15 ms frame
          // reports 25 and then waits the remaining 25 ms.
          canvas.setFramesPerSecond(1000 / FRAME_DELAY);
          synchronized (this)
          {
            wait(FRAME_DELAY - timeDiff);
          }
        }
        else
        {
          // A slow frame reports its measured rate, so a 50 ms frame gives 1000 / 50 = 20.
          canvas.setFramesPerSecond(1000 / timeDiff);
          Thread.yield();
        }
      }
      catch (InterruptedException ie)
      {
      }
    }
    // Runs only once stopped is set, and the canvas is null afterwards.
    stopSystems();
    this.canvas.close();
    this.canvas = null;
  }

  public void launch()
  {
    start();
  }

  private void startSystems()
  {
    System.out.println("Start message system!");
    NetManager.getInstance().launch(this.canvas);
    System.out.println("Start network sytem!");
    RequestSender.getInstance().begin();
  }

  public void requestStop()
  {
    this.stopped = true;
  }

  private void stopSystems()
  {
    try
    {
      System.out.println("Start to close message system...");
      // Both systems are asked to stop before either is joined. Any exception skips the remaining
      // steps and prints only its message.
      NetManager.getInstance().requestStop();
      System.out.println("Start to close network system...");
      RequestSender.getInstance().shutdown();
      NetManager.getInstance().join();
      NetManager.destroy();
      System.out.println("Message system close successfully!");
      RequestSender.getInstance().join();
      RequestSender.destroy();
      System.out.println("Network system close successfully!");
    }
    catch (Exception ie)
    {
      System.out.println(ie.getMessage());
    }
  }
}
