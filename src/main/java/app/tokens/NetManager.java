package app.tokens;

import java.util.Vector;

import app.game.level.MapScene;
import app.net.packet.PacketWriter;
import app.net.packet.RequestSender;
import app.net.packet.ResponseHandler;
import prirevel.MainCanvas;

/**
 * The message system that GameLoop starts beside RequestSender. Its thread runs the local events
 * 150-158 that chain the map loading, so that work leaves the network thread (most events are
 * posted from parseResponse) and the paint loop. The send forms build a request packet and queue
 * it on RequestSender; each request carries its fields in argument order, numbers as decimal
 * strings and a null string as an empty one.
 */
public class NetManager extends Thread
{
    private static NetManager instance = null;

    private MainCanvas canvas = null;
    private boolean stopped = false;
    // Event codes and their String[] arguments (null when there are none), in posting order.
    private Vector events = new Vector();
    private Vector eventArgs = new Vector();

    private NetManager()
    {
    }

    public static NetManager getInstance()
    {
        if (instance == null)
        {
            instance = new NetManager();
        }
        return instance;
    }

    public static void destroy()
    {
        if (instance != null)
        {
            instance.events.removeAllElements();
            instance.eventArgs.removeAllElements();
            instance.canvas = null;
        }
        instance = null;
    }

    public void launch(MainCanvas canvas)
    {
        this.canvas = canvas;
        this.stopped = false;
        start();
    }

    public void requestStop()
    {
        this.stopped = true;
        synchronized (this)
        {
            notify();
        }
    }

    public void run()
    {
        while (!this.stopped)
        {
            int code = 0;
            String[] args = null;
            synchronized (this)
            {
                while (this.events.size() == 0)
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException ie)
                    {
                    }
                    if (this.stopped)
                    {
                        return;
                    }
                }
                code = ((Integer) this.events.elementAt(0)).intValue();
                args = (String[]) this.eventArgs.elementAt(0);
                this.events.removeElementAt(0);
                this.eventArgs.removeElementAt(0);
            }
            try
            {
                runEvent(code, args);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    private void runEvent(int code, String[] args)
    {
        switch (code)
        {
            case TokenCodes.EVENT_ROLE_READ: // role info read
                MapScene.getInstance().loadMap();
                break;
            case TokenCodes.EVENT_ENTER_MAP: // go to map args[0] at args[1], args[2]
                this.canvas.enterMap(args[0], args[1], args[2]);
                break;
            case TokenCodes.EVENT_MAP_STORED: // the data of a new map is stored
                MapScene.getInstance().reset();
                break;
            case TokenCodes.EVENT_MAP_BUILT: // the map is built
                MapScene.getInstance().loadMapObjects();
                break;
            case TokenCodes.EVENT_PLAYERS_READ: // the other players are read
                MapScene.getInstance().requestBugImages();
                break;
            case TokenCodes.EVENT_MONSTERS_STORED: // the monster table is stored
                MapScene.getInstance().loadMonsters();
                break;
            case TokenCodes.EVENT_EXIT_ANSWERED: // the exit is answered
                this.canvas.restart();
                break;
            case TokenCodes.EVENT_TASKS_STORED: // the task table is stored
                MapScene.getInstance().loadTasks();
                break;
        }
    }

    public void postEvent(int code)
    {
        postEvent(code, null);
    }

    public void postEvent(int code, String a, String b, String c)
    {
        postEvent(code, new String[] { a, b, c });
    }

    private synchronized void postEvent(int code, String[] args)
    {
        this.events.addElement(new Integer(code));
        this.eventArgs.addElement(args);
        notify();
    }

    // Events: no handler.

    public void send(int event)
    {
        postEvent(event);
    }

    public void send(int event, String a, String b, String c, String d, String e, String f)
    {
        postEvent(event, new String[] { a, b, c, d, e, f });
    }

    public void sendPacket(int event, String a, String b, String c, String d, String e, String f)
    {
        send(event, a, b, c, d, e, f);
    }

    // Requests of six strings.

    public void send(int cmd, String a, String b, String c, String d, String e, String f,
            ResponseHandler handler)
    {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(cmd);
        writer.writeString(a);
        writer.writeString(b);
        writer.writeString(c);
        writer.writeString(d);
        writer.writeString(e);
        writer.writeString(f);
        RequestSender.getInstance().enqueue(writer, handler);
    }

    public void sendRequest(int cmd, String a, String b, String c, String d, String e, String f,
            ResponseHandler handler)
    {
        send(cmd, a, b, c, d, e, f, handler);
    }

    public void sendPacket(int cmd, String a, String b, String c, String d, String e, String f,
            ResponseHandler handler)
    {
        send(cmd, a, b, c, d, e, f, handler);
    }

    public void sendCommand(int cmd, String a, String b, String c, String d, String e, String f,
            ResponseHandler handler)
    {
        send(cmd, a, b, c, d, e, f, handler);
    }

    // Requests built by the caller: the writer already starts with the command byte.

    public void send(int cmd, PacketWriter writer, ResponseHandler handler)
    {
        RequestSender.getInstance().enqueue(writer, handler);
    }

    public void sendPacket(int cmd, PacketWriter writer, ResponseHandler handler)
    {
        send(cmd, writer, handler);
    }

    // Requests with the player's position: x, y, a number, then three strings.

    public void send(int cmd, int x, int y, long n, String a, String b, String c,
            ResponseHandler handler)
    {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(cmd);
        writer.writeIntAsString(x);
        writer.writeIntAsString(y);
        writer.writeLongAsString(n);
        writer.writeString(a);
        writer.writeString(b);
        writer.writeString(c);
        RequestSender.getInstance().enqueue(writer, handler);
    }

    public void sendRequest(int cmd, int x, int y, long n, String a, String b, String c,
            ResponseHandler handler)
    {
        send(cmd, x, y, n, a, b, c, handler);
    }

    public void sendPositionCommand(int cmd, int x, int y, long n, String a, String b, String c,
            ResponseHandler handler)
    {
        send(cmd, x, y, n, a, b, c, handler);
    }

    // Requests with the player's position: x, y, four numbers, then six strings.

    public void send(int cmd, int x, int y, long n1, long n2, long n3, long n4, String a,
            String b, String c, String d, String e, String f, ResponseHandler handler)
    {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(cmd);
        writer.writeIntAsString(x);
        writer.writeIntAsString(y);
        writer.writeLongAsString(n1);
        writer.writeLongAsString(n2);
        writer.writeLongAsString(n3);
        writer.writeLongAsString(n4);
        writer.writeString(a);
        writer.writeString(b);
        writer.writeString(c);
        writer.writeString(d);
        writer.writeString(e);
        writer.writeString(f);
        RequestSender.getInstance().enqueue(writer, handler);
    }

    public void sendRequest(int cmd, int x, int y, long n1, long n2, long n3, long n4, String a,
            String b, String c, String d, String e, String f, ResponseHandler handler)
    {
        send(cmd, x, y, n1, n2, n3, n4, a, b, c, d, e, f, handler);
    }
}
