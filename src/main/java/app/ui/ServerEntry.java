/*
 * Holds four strings that the four-argument constructor fills once. There are no setters, so an
 * entry's values never change after it is built.
 */
package app.ui;

/**
 * One character's name, sex, job and map code. The no-argument constructor leaves all four null.
 */
public class ServerEntry
{

    private String mapCode;
    private String job;
    private String name;
    private String sex;

    /**
     * Argument order is name, sex, job, mapCode, which differs from the field declaration order.
     * Callers must follow the parameter order.
     */
    public ServerEntry(String name, String sex, String job, String mapCode)
    {
        this.name = null;
        this.sex = null;
        this.job = null;
        this.mapCode = null;
        this.name = name;
        this.sex = sex;
        this.job = job;
        this.mapCode = mapCode;
    }

    public ServerEntry()
    {
        name = null;
        sex = null;
        job = null;
        mapCode = null;
    }

    public String getMapCode()
    {
        return mapCode;
    }

    public String getJob()
    {
        return job;
    }

    public String getName()
    {
        return name;
    }

    public String getSex()
    {
        return sex;
    }
}
