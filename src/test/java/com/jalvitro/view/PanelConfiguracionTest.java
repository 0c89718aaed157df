/*
 * Tests the Sistema > Configuracion panel: the default values it shows, and saving a new projects
 * folder and log level. Saved values are checked in data/emr.properties and data/log.properties,
 * in Aplicacion.rutaProyectos and on disk. The test then writes to the application log to show the
 * new level filters out informational entries.
 */
package com.jalvitro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvitro.EntornoPrueba;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.util.Utilidades;

import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Level;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Sistema > Configuracion guarda la ruta de proyectos y el nivel de log. */
public class PanelConfiguracionTest extends EntornoPrueba {

	/**
	 * Loads a properties file for checking. The stream is closed by try-with-resources even if
	 * load fails.
	 */
	private static Properties leer(String fichero) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(fichero)) {
			p.load(in);
		}
		return p;
	}

	@Test
	public void guardaLosCambios() throws Exception {
		menu(0, "Configuracion");
		final Container panel = (Container) buscar(Aplicacion.framePrincipal.getContentPane(), PanelConfiguracion.class);
		// By default the application path is the working directory and the projects path is the
		// absolute path of "Proyectos EMR".
		assertEquals(System.getProperty("user.dir"), ((JTextField) buscar(panel, "jtfRutaApp")).getText());
		assertEquals(new File("Proyectos EMR").getAbsolutePath(), ((JTextField) buscar(panel, "jtfRutaPro")).getText());
		assertTrue(((JTextField) buscar(panel, "jtfRutaLog")).getText().endsWith("emr.log"));
		final JComboBox nivel = (JComboBox) buscar(panel, "cmbLogLevel");
		assertEquals("Informativo", nivel.getSelectedItem());

		final String nueva = new File("otros proyectos").getAbsolutePath() + File.separator;
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) buscar(panel, "jtfRutaPro")).setText(nueva);
			// Combo index 2 must be saved as SEVERE in log.properties.
			nivel.setSelectedIndex(2);
		});
		pulsar(panel, "Aceptar");
		// The panel closing is taken as the sign that the save has finished before the files are
		// read.
		assertTrue(esperar(() -> buscar(Aplicacion.framePrincipal.getContentPane(), PanelConfiguracion.class) == null, 10));
		assertEquals(nueva, leer("data/emr.properties").getProperty("emr.ruta_proyectos"));
		assertEquals("SEVERE", leer("data/log.properties").getProperty("java.util.logging.Level"));
		// Saving must also create the new projects folder.
		assertTrue(new File(nueva).isDirectory());
		assertEquals(nueva, Aplicacion.rutaProyectos);
		// el log de la aplicacion sigue escribiendose con la nueva configuracion, solo los errores
		Utilidades.writeInLogs(Level.INFO, getClass(), "informativo filtrado");
		Utilidades.writeInLogs(Level.SEVERE, getClass(), "tras configurar");
		String log = new String(Files.readAllBytes(new File("log/emr.log").toPath()), "UTF-8");
		assertTrue(log.contains("tras configurar"));
		assertFalse(log.contains("informativo filtrado"));
	}
}
