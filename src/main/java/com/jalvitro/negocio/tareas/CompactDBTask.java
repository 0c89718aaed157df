/*
 * Shrinks the embedded H2 database by rebuilding it in the background. It stops the server, dumps
 * the whole database to a SQL script, deletes the database files and runs the script to recreate
 * them. It records the file size before and after in whole megabytes. On the event thread, done()
 * reports the outcome from the shared fields and always tries to restart the server. Progress text
 * reaches listeners as "text_label" property changes.
 */
package com.jalvitro.negocio.tareas;

import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.util.DBServer;
import com.jalvitro.util.Utilidades;

import java.io.File;
import java.nio.charset.Charset;
import java.util.logging.Level;

import org.h2.store.fs.FileUtils;
import org.h2.tools.DeleteDbFiles;
import org.h2.tools.RunScript;
import org.h2.tools.Script;
import org.jdesktop.swingworker.SwingWorker;

public class CompactDBTask extends SwingWorker {

    /**
     * Set in the background thread and read by done() to pick the error or the success dialog.
     */
    private boolean result = false;
    /**
     * Sizes are truncated to whole MB. For example, 5,500,000 bytes / 1024 = 5371 KB, and 5371 /
     * 1024 = 5 MB.
     */
    private int iniFileSize = 0;
    private int finFileSize = 0;
    
    protected Object doInBackground() {    
        Charset charset = Charset.forName("UTF-8");
        String urlConn = "jdbc:h2:data/emrdb";      
        String scriptFile = "data/tmp_db.sql";
        String dbName = "emrdb";
        String usr = "emru";
        String pass = "<db-password>";
        try {
            Utilidades.writeInLogs(Level.INFO, getClass(), "Deteniendo el servidor...");
            // This local shadows the field; done() reads only the field.
            boolean result = DBServer.stopServer();
            if (!result) {
                throw new Exception("No se ha podido detener la base de datos para realizar la operación.");
            }
            // Built from the working directory, the same base that the relative URL "data/emrdb"
            // resolves against.
            String fileName = System.getProperty("user.dir")+
                              System.getProperty("file.separator")+
                              "data"+
                              System.getProperty("file.separator")+
                              "emrdb.h2.db";
            File dbFile = new File(fileName);
            this.iniFileSize = (int)(((dbFile.length()/1024)/1024));
            showMsg("Generando archivo de respaldo.");
            Utilidades.writeInLogs(Level.FINE, getClass(), "Generando script de respaldo.");
            // Dumps schema and data into the script file, which is the only copy while the files
            // are deleted.
            Script.execute(urlConn, usr, pass, scriptFile);
            Utilidades.writeInLogs(Level.FINE, getClass(), "Eliminando archivo de DB.");
            // The final argument runs the delete quietly, without listing the deleted files.
            DeleteDbFiles.execute("data", dbName, true);
            Utilidades.writeInLogs(Level.FINE, getClass(), "Regenerando DB.");
            showMsg("Compactando la base de datos.");
            // The false flag stops at the first failing statement, which sends control to the
            // catch block.
            RunScript.execute(urlConn, usr, pass, scriptFile, charset, false);
            // Reached only on success; if any step fails, the script file is left in data.
            FileUtils.delete(scriptFile); 
            // The same File object is measured again once the database has been regenerated.
            this.finFileSize = (int)(((dbFile.length()/1024)/1024));
            this.result = true;
        } catch (Exception e) {
            this.result = false;
            Utilidades.writeInLogs(Level.SEVERE, getClass(), "Ha ocurrido un error compactando la base de datos.");
            Utilidades.writeInLogs(e);
        }        
        return null;
    }
        
    public void done() {
        if (!this.result) {
            Aplicacion.showErrorDialog("EMR: Error",
                "La base de datos no ha podido ser compactada.\r\nPara más información consulte el log de la aplicación.");
        } else {
            Aplicacion.showInformationDialog("EMR: Compactar DB", "La base de datos ha sido compactada de "+iniFileSize+"Mb a "+finFileSize+"Mb.");
        }
        try {
            // Runs whether or not the compaction succeeded, so the application gets its database
            // back either way.
            boolean result = DBServer.startServer();        
            if (!result) {
                Aplicacion.showInformationDialog("EMR: Compactar DB", "La base de datos no ha podido ser iniciada de nuevo."+
                    " Por favor, reinicie la aplicación.\r\nSi el problema persiste elimine la carpeta data"+
                        " dentro del directorio de la aplicación.");
            }
        } catch (Exception e) {
            Utilidades.writeInLogs(Level.SEVERE, getClass(), "Error iniciando la base de datos.");
            Utilidades.writeInLogs(e);
        }
    }
    
    private void showMsg(String msg) {
        // Listeners on "text_label" receive the message as the new value.
        this.firePropertyChange("text_label", "", msg);
    }
    
}
