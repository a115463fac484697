/*
 * Decides whether bundled assets must be installed again by comparing the package's last-update
 * time, held as a decimal string, with the value stored in a marker file. Both values are read
 * once in the constructor. needsAssetsInstall compares them. persistInstallDate writes the current
 * value to the file and then updates the in-memory copy, so after a successful write
 * needsAssetsInstall returns false for this instance.
 */
package oracle.adfmf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.logging.Level;

import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.Trace;

public class AssetsInfo {
    /**
     * Current last-update time as text; for example, a lastUpdateTime of 1234 is held as "1234".
     */
    private final String m_installDate;
    private final String m_doneFileName;
    /**
     * Not final because persistInstallDate replaces it after a successful write; it starts as the
     * file's first line or "-1".
     */
    private String       m_persistDate;
    private final Application m_app;

    public AssetsInfo(Application app, String doneFileName) {
        super();
        this.m_app = app;
        this.m_doneFileName = doneFileName;
        this.m_installDate = getCurrentInstallDate();
        this.m_persistDate = getPersistedInstallDate();
        
    }
    
    public boolean needsAssetsInstall() {
        // Any difference counts, including "-1" or the null left by an empty file, since equals
        // with null returns false.
        if (!m_installDate.equals(m_persistDate))
            return true;
        return false;
    }
    
    public String getDoneFileName() {
        return m_doneFileName;
    }
    
    public void persistInstallDate() {
        File file = new File(m_doneFileName);
        FileOutputStream fos = null;
        OutputStreamWriter writer = null;
        BufferedWriter bw = null;
        try {
            // Missing parent directories are created before the file; an existing file is
            // rewritten from its start because FileOutputStream truncates it.
            if (file.exists() == false) {
                File dir = file.getParentFile();
                dir.mkdirs();
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            writer = new OutputStreamWriter(fos, "UTF-8");
            bw = new BufferedWriter(writer);
            bw.write(m_installDate);
            // Flushed through to the file here, so a failed write is reported before the date is
            // taken as persisted.
            bw.flush();
            m_persistDate = m_installDate;
        } catch (IOException e) {
            Trace.log(Utility.FrameworkLogger, Level.SEVERE, this.getClass(),
                      "persistInstallDate", "oracle.adfmf.resource.ANDErrorBundle",
                      "ADF-MF-12042", new Object[] { e.toString() });
        } finally {
            // The outermost wrapper is closed first so buffered text reaches streams that are
            // still open; the later closes act on streams already closed through it.
            Utility.closeSilently(bw);
            Utility.closeSilently(writer);
            Utility.closeSilently(fos);
        }
    }
    
    private String getCurrentInstallDate() {
        String ret = null;
        try {
            int flags = 0;
            final PackageInfo packageInfo = m_app.getPackageManager().getPackageInfo(m_app.getPackageName(), flags);
            // lastUpdateTime is in milliseconds and changes when the package is installed again or
            // updated.
            ret = Long.toString(packageInfo.lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            Trace.log(Utility.FrameworkLogger, Level.SEVERE, this.getClass(),
                      "getCurrentInstallDate", "oracle.adfmf.resource.ANDErrorBundle",
                      "ADF-MF-12905", new Object[] { e.toString() });
        }
        return ret;
    }
    
    private String getPersistedInstallDate() {
        File file = new File(m_doneFileName);
        // A missing, non-regular or unreadable file yields "-1" without opening anything.
        if (file.exists() == false || file.isFile() == false || file.canRead() == false)
            return "-1";
        
        String persisted = "-1";
        FileInputStream fis = null;
        InputStreamReader reader = null;
        BufferedReader bufferedReader = null;
        try {
            fis = new FileInputStream(file);
            reader = new InputStreamReader(fis, "UTF-8");
            bufferedReader = new BufferedReader(reader);
            // Only the first line is read, which matches persistInstallDate writing the value with
            // no line break.
            persisted = bufferedReader.readLine();
        } catch (IOException e) {
            Trace.log(Utility.FrameworkLogger, Level.SEVERE, this.getClass(),
                      "getPersistedInstallDate", "oracle.adfmf.resource.ANDErrorBundle",
                      "ADF-MF-12043", new Object[] { e.toString() });
        } finally {
            Utility.closeSilently(bufferedReader);
            Utility.closeSilently(reader);
            Utility.closeSilently(fis);
        }
        
        return persisted;
    }
}
