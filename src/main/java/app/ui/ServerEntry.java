package app.ui;

/**
 * One server's name, label, host and path. The no-argument constructor leaves all four null.
 */
public class ServerEntry
{

    private String path;
    private String host;
    private String name;
    private String label;

    public ServerEntry(String n, String l, String h, String p)
    {
        name = null;
        label = null;
        host = null;
        path = null;
        name = n;
        label = l;
        host = h;
        path = p;
    }

    public ServerEntry()
    {
        name = null;
        label = null;
        host = null;
        path = null;
    }

    public String getPath()
    {
        return path;
    }

    public String getHost()
    {
        return host;
    }

    public String getName()
    {
        return name;
    }

    public String getLabel()
    {
        return label;
    }
}
