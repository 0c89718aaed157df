/*
 * Starts the application in three stages: it starts the log manager, runs InitTask through a
 * progress panel, then builds the main frame and stores it in Aplicacion.framePrincipal. A failure
 * at any stage shows an error dialog and ends the process with exit code -1.
 */
package com.jalvitro;

import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.negocio.tareas.InitTask;
import com.jalvitro.util.GestorLog;
import com.jalvitro.util.Utilidades;
import com.jalvitro.view.FramePrincipal;
import com.jalvitro.view.PanelProgreso;

import java.util.logging.Level;

import javax.swing.SwingUtilities;

public class Main {

	public static void main(String[] args) {
		
		try {
			//Inicialización del gestor de log
			GestorLog.getInstance();
			Utilidades.writeInLogs(Level.ALL, Main.class, "Inicializando la aplicación...");
			
		} catch(Exception e) {
			// The log could not be started, so the error goes to a dialog and to standard error
			// instead of Utilidades.writeInLogs.
			Aplicacion.showErrorDialog("EMR: Error grave.", "No se ha podido " +
					"inicializar el log de la aplicación.");
			e.printStackTrace(System.err);
			System.exit(-1);
		}
		
		try {
			//Configuración inicial.
			PanelProgreso initTask = new PanelProgreso("EMR", "Iniciando aplicación", 
				InitTask.class, null, false);
			initTask.executeTask();
			
			//Inicializar el form.
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					try {
						// This runs later on the Swing event thread, after the outer try has
						// finished, so its errors need this separate handler.
						Aplicacion.framePrincipal = new FramePrincipal();
												
					} catch(Exception e) {
						Utilidades.writeInLogs(e);
						Aplicacion.showErrorDialog("EMR: Error inesperado", "Ha " +
								"ocurrido un error inesperado y es posible que la " +
								"aplicación no funcione correctamente. Se fuerza un " +
								"cierre para evitar corromper los datos.\r\nPara más " +
								"información consulte el log de la aplicación.");
						System.exit(-1);
					}
				}
			});
			
		} catch(Exception e) {
			Utilidades.writeInLogs(e);
			Aplicacion.showErrorDialog("EMR: Error grave", "Ha ocurrido un error " +
					"inesperado durante el inicio de la aplicación.\r\nPara más " +
					"información consulte el log de la aplicación.");
			System.exit(-1);
		}
	}
}
