// Stand-in for the host's repeatable stream over a file: reads the file, and deletes it on close when asked to.
package org.mule.sdk.api.streaming.bytes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class ImmutableFileRepeatableInputStream extends FilterInputStream
{
    private final File file;
    private final boolean deleteOnClose;

    public ImmutableFileRepeatableInputStream(File file, boolean deleteOnClose)
    {
        super(open(file));
        this.file = file;
        this.deleteOnClose = deleteOnClose;
    }

    private static InputStream open(File file)
    {
        try
        {
            return new FileInputStream(file);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() throws IOException
    {
        super.close();
        if (deleteOnClose)
        {
            file.delete();
        }
    }
}
