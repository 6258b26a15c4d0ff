// Stand-in for ftp4j's FTPFile: one entry of a directory listing (name, type, modified date).
package it.sauronsoftware.ftp4j;

import java.util.Date;

public class FTPFile
{
    public static final int TYPE_FILE = 0;
    /**
     * ftp4j also defines TYPE_LINK; this stub has only these two types.
     */
    public static final int TYPE_DIRECTORY = 1;

    private final String name;
    private final int type;
    private final Date modifiedDate;

    FTPFile(String name, int type, Date modifiedDate)
    {
        this.name = name;
        this.type = type;
        this.modifiedDate = modifiedDate;
    }

    public String getName()
    {
        return name;
    }

    public int getType()
    {
        return type;
    }

    public Date getModifiedDate()
    {
        return modifiedDate;
    }
}
