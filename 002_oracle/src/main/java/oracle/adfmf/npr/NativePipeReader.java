/*
 * Loads the native "npr" library once, then, run as a thread, gets a pipe's two descriptors from
 * native code, reads text from the read end in a loop and logs each non-empty chunk to logcat
 * under the "JVM" tag. stopReading, called from another thread, sets both descriptors to -1 so the
 * loop ends, and closes them through native cleanup.
 */
package oracle.adfmf.npr;

import android.util.Log;

import oracle.adfmf.util.Utility;

/*
 * NativePipeReader notifies the NPR JNI library to create and initialize a pipe,
 * spawns a thread to read from that pipe, and logs to os log[cat] utilities.
 */
public class NativePipeReader extends Thread
{
    private static final boolean s_libLoaded;
    static
    {
        boolean loaded = true;
        try
        {
            System.loadLibrary("npr");
        }
        catch (Throwable t)
        {
            // Any load failure leaves the flag false, so run does nothing.
            loaded = false;
        }
        s_libLoaded = loaded;
    }

    boolean isLibLoaded()
    {
        return s_libLoaded;
    }

    int getFdRead()
    {
        return m_fdRead;
    }

    int getFdWrite()
    {
        return m_fdWrite;
    }

    /**
     * Volatile so the reading thread sees the -1 written by stopReading.
     */
    private volatile int m_fdRead  = -1;
    private volatile int m_fdWrite = -1;

    private native int[] nativeInitPipe();
    private native void nativeReadPipe(int fdRead, StringBuilder sbOut);

    private native void nativeCleanupPipe(int fdRead, int fdWrite);

    private synchronized void cleanupPipe()
    {
        // Synchronized and guarded by -1, so a second call does nothing.
        if (m_fdRead != -1)
        {
            // Copies keep the real descriptors for the native call after the fields are reset.
            int fdRead = m_fdRead;
            int fdWrite = m_fdWrite;

            m_fdRead = -1;
            m_fdWrite = -1;

            this.nativeCleanupPipe(fdRead, fdWrite);
        }
    }

    public void stopReading()
    {
        cleanupPipe();
    }

    @Override
    public void run()
    {
        if (this.isLibLoaded())
        {
            int [] fdPipe = nativeInitPipe();

            if (fdPipe != null && fdPipe[0] != -1)
            {
                m_fdRead = fdPipe[0];
                m_fdWrite = fdPipe[1];

                StringBuilder sb = new StringBuilder();

                try
                {
                    while (m_fdRead != -1)
                    {
                        // Cleared each pass so a log line holds only the latest read.
                        sb.setLength(0);
                        this.nativeReadPipe(this.getFdRead(), sb);
                        String sbtext = sb.toString();
                        if (Utility.isNotEmpty(sbtext))
                        {
                            Log.d("JVM", sbtext);
                        }
                    }
                }
                catch (Throwable t)
                {
                    // gobble up
                }
                // Also reached when the native read throws.
                cleanupPipe();
            }
        }
    }
}
