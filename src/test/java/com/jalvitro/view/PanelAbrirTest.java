/*
 * Tests the Sistema > Abrir Proyecto panel: opening a selected project, deleting one with its
 * data, and the messages shown with nothing selected. abrirPanel reopens the panel each time and
 * stores it and its combo in static fields that the test steps then use. It also preselects an
 * item and clears the dialog list.
 */
package com.jalvitro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvitro.EntornoPrueba;
import com.jalvitro.model.dao.EstacionDAO;
import com.jalvitro.model.dao.ProyectoDAO;
import com.jalvitro.model.db.Estacion;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.negocio.ProyectoBL;

import java.awt.Container;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Sistema > Abrir Proyecto, abrir y eliminar. */
public class PanelAbrirTest extends EntornoPrueba {

	/**
	 * Reassigned by every abrirPanel call, so they always point at the panel currently shown.
	 */
	private static Container panel;
	private static JComboBox combo;

	private static void abrirPanel(final String seleccion) throws Exception {
		// The open panel is closed first so the menu builds a new panel whose combo lists the
		// current projects.
		SwingUtilities.invokeAndWait(() -> Aplicacion.framePrincipal.cerrarPanel());
		menu(0, "Abrir Proyecto");
		panel = (Container) buscar(Aplicacion.framePrincipal.getContentPane(), PanelAbrir.class);
		combo = (JComboBox) buscar(panel, "jcbProyectos");
		// A null selection leaves the combo with no project selected, which sinSeleccion relies
		// on.
		SwingUtilities.invokeAndWait(() -> combo.setSelectedItem(seleccion));
		dialogos.clear();
	}

	@Test
	public void abreYEliminaProyectos() throws Exception {
		ProyectoBL bl = new ProyectoBL();
		long idA = bl.crear("A").getId();
		long idB = bl.crear("B").getId();
		// B is flagged as imported so that opening it has to enable Informes.
		new ProyectoDAO().setFlagImportado(idB, true);
		abrirPanel("B");
		// With A and B created, the combo must hold three entries.
		assertEquals(3, combo.getItemCount());
		pulsar(panel, "Aceptar");
		// Opening runs asynchronously, so the title is polled for up to 10 units until it names B.
		assertTrue(esperar(() -> Aplicacion.framePrincipal.getTitle().endsWith("[Proyecto activo: B]"), 10));
		assertTrue("Informes tras importar", Aplicacion.framePrincipal.getJMenuBar().getMenu(2).isEnabled());

		// Eliminar A con sus datos: se confirma y la lista queda sin el
		Estacion e = new Estacion();
		e.setProId(idA);
		e.setNombre("E1");
		e.setCoordX(0.0);
		e.setCoordY(0.0);
		new EstacionDAO().crear(e);
		assertEquals(1, valor("SELECT count(*) FROM estacion WHERE pro_id = ?", idA), 0);
		abrirPanel("A");
		pulsar(panel, "Eliminar");
		assertNotNull(esperarDialogo("eliminado correctamente", 20));
		assertNull(bl.leer("A"));
		assertEquals(0, valor("SELECT count(*) FROM estacion WHERE pro_id = ?", idA), 0);
		// The combo is refreshed after the deletion and drops from three entries to two.
		assertTrue(esperar(() -> combo.getItemCount() == 2, 5));
		// B stays the active project, so deleting A must not change the active project to A.
		assertFalse(Aplicacion.getProyectoActivo().getNombre().equals("A"));
	}

	@Test
	public void sinSeleccion() throws Exception {
		// With nothing selected, Aceptar and Eliminar each must show their own message.
		abrirPanel(null);
		pulsar(panel, "Aceptar");
		assertNotNull(esperarDialogo("Debe seleccionar un proyecto a abrir.", 10));
		pulsar(panel, "Eliminar");
		assertNotNull(esperarDialogo("No ha seleccionado ningún proyecto a eliminar.", 10));
	}
}
