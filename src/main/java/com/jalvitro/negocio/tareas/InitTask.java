/*
 * Runs application startup off the Swing event thread. It reads the projects folder from the
 * stored settings, or builds a default and saves it when none is stored, then creates that folder.
 * Next it starts the database server and sets one Swing default. Progress is reported as
 * "text_label" property-change events for a listener to display. If the database cannot start, it
 * shows an error dialog and ends the whole process with status -1, so it never returns in that
 * case.
 */
package com.jalvitro.negocio.tareas;

import com.jalvitro.Main;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.util.AppProperties;
import com.jalvitro.util.DBServer;
import com.jalvitro.util.Utilidades;

import java.awt.Color;
import java.io.File;
import java.util.logging.Level;

import javax.swing.UIManager;

import org.jdesktop.swingworker.SwingWorker;

public class InitTask extends SwingWorker
{

	@Override
	protected Object doInBackground()
			throws Exception
	{
		this.firePropertyChange("text_label", null, "Inicializando propiedades...");
		AppProperties props = AppProperties.getInstance();
		
		String strRutaPro = (String)props.getProperty(AppProperties.PROP_RUTAPROY);
		// A missing or empty setting gets the default user.home + separator + "Proyectos EMR", for
		// example /home/u/Proyectos EMR. flush then writes it to disk so later runs read it back.
		if( strRutaPro==null || "".equals(strRutaPro) )
		{
			strRutaPro = System.getProperty("user.home")+System.getProperty("file.separator")+"Proyectos EMR";
			props.setProperty(AppProperties.PROP_RUTAPROY, strRutaPro);
			props.flush();
		}
		Aplicacion.rutaProyectos = strRutaPro;
		File rutaPro = new File(strRutaPro);
		if( !rutaPro.exists() || !rutaPro.isDirectory() )
		{
			rutaPro.mkdirs();
		}
		Utilidades.writeInLogs(Level.INFO, Main.class, "Ruta para los proyecto asignada: "+strRutaPro);
		rutaPro = null;
		strRutaPro = null;
		
		this.firePropertyChange("text_label", null, "Tareas inicialización DB...");
		try{
			// Both a false return and a thrown exception end the process. Each shows a different
			// message, and only the false case suggests a second running copy.
			if( !DBServer.startServer() )
			{
				Aplicacion.showErrorDialog("EMR: Error Grave", "EMR no ha podido ser inicilizado porque no se ha podido abrir una conexión con la base de datos."+
						"\r\n¿Es posible que ya este ejecutando este programa?."+
						"\r\n\r\nConsulte el log de la aplicación para más información.");
				System.exit(-1);
			}
		}catch(Exception e)
		{
			Aplicacion.showErrorDialog("EMR: Error DB", "La base de datos no ha podido ser inicializada por lo que no se puede ejecutar la aplicación.\r\nConsulte el log de la aplicación para conocer los detalles.");
			System.exit(-1);
		}
		Utilidades.writeInLogs(Level.INFO, Main.class, "Base de datos inicializada.");
		
		UIManager.put("TextField.inactiveBackground", Color.WHITE);
		
		return null;
	}

}
