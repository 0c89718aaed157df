/*
 * Tests Sistema > Nuevo Proyecto through the panel: a valid name creates and opens the project and
 * its folder. An empty or repeated name gives an error message. crear reopens the panel for every
 * name and closes it afterwards, so calls can follow one another.
 */
package com.jalvitro.view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalvitro.EntornoPrueba;
import com.jalvitro.negocio.Aplicacion;

import java.awt.Container;
import java.io.File;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Sistema > Nuevo Proyecto. */
public class PanelProyectoTest extends EntornoPrueba {

	/** Abre el panel, escribe el nombre, pulsa Aceptar y devuelve el dialogo que sale. */
	private static String crear(final String nombre) throws Exception {
		menu(0, "Nuevo Proyecto");
		final Container panel = (Container) buscar(Aplicacion.framePrincipal.getContentPane(), PanelProyecto.class);
		SwingUtilities.invokeAndWait(() -> ((JTextField) buscar(panel, "jtfNombre")).setText(nombre));
		// Old dialogs are cleared so the wait below returns the message for this name only.
		dialogos.clear();
		pulsar(panel, "Aceptar");
		String msg = esperarDialogo("EMR", 20);
		assertNotNull(msg);
		// The panel is closed so the next crear opens a fresh one from the menu.
		SwingUtilities.invokeAndWait(() -> Aplicacion.framePrincipal.cerrarPanel());
		return msg;
	}

	@Test
	public void creaYAbreElProyecto() throws Exception {
		String msg = crear("Regadio Norte");
		assertTrue(msg, msg.contains("se ha creado con éxito"));
		// Creating also opens the project: the title names it and Datos (menu 1) becomes enabled.
		assertTrue(Aplicacion.framePrincipal.getTitle().endsWith("[Proyecto activo: Regadio Norte]"));
		assertTrue(Aplicacion.framePrincipal.getJMenuBar().getMenu(1).isEnabled());
		assertTrue(new File("Proyectos EMR/Regadio Norte").isDirectory());
	}

	@Test
	public void nombreVacioORepetido() throws Exception {
		// An empty name must be rejected with its own message.
		String msg = crear("");
		assertTrue(msg, msg.contains("Debe elegir un nombre para el proyecto."));
		// The first Repetido must be created so that the second, with the same name, fails.
		crear("Repetido");
		msg = crear("Repetido");
		assertTrue(msg, msg.contains("El proyecto no se ha podido crear."));
	}
}
