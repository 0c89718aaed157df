/*
 * Runs the shutdown sequence off the event thread: it logs, stops the database server, saves the
 * window's screen position and the active project's name in the application properties, and
 * flushes them. Then done() ends the JVM. The window event from the constructor is the only state,
 * and it is read only to find the window's position.
 */
package com.jalvitro.negocio.tareas;

import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.util.AppProperties;
import com.jalvitro.util.DBServer;
import com.jalvitro.util.Utilidades;

import java.awt.event.WindowEvent;
import java.util.logging.Level;

import org.jdesktop.swingworker.SwingWorker;

public class CloseAppTask extends SwingWorker {
    
    /**
     * Supplies the window whose on-screen location is saved as the last position.
     */
    private WindowEvent e;

    public CloseAppTask(WindowEvent e) {
        this.e = e;
    }
    
    protected Object doInBackground() throws Exception {    
        Utilidades.writeInLogs(Level.INFO, getClass(), "Saliendo de la aplicación...");       
        DBServer.stopServer();
        // The double coordinates are cut to whole pixels before they are stored, so 120.7 is saved
        // as 120.
        int x = (int)e.getWindow().getLocationOnScreen().getX();
        int y = (int)e.getWindow().getLocationOnScreen().getY();
        AppProperties.getInstance().setProperty("emr.window.loc_x", x);
        AppProperties.getInstance().setProperty("emr.window.loc_y", y);
        // A project whose id is null counts as unsaved, so the property is cleared rather than set
        // to its name.
        if (Aplicacion.getProyectoActivo() != null && Aplicacion.getProyectoActivo().getId() != null) {
            AppProperties.getInstance().setProperty("emr.proyectos.ultimo_activo", Aplicacion.getProyectoActivo().getNombre());
        } else {
            AppProperties.getInstance().setProperty("emr.proyectos.ultimo_activo", null);
        } 
        // Properties are written out here because done() exits the JVM right after this method
        // returns.
        AppProperties.getInstance().flush();
        return null;
    }
        
    public void done() {
        // SwingWorker calls done() even when doInBackground throws, so the application exits with
        // status 0 either way.
        System.exit(0);        
    }
    
}
