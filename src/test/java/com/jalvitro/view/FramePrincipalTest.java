/*
 * Checks the main window at startup: its size, its four menus and which of them are enabled.
 * Informes must follow whether the open project is imported, switching on and off as projects
 * change. It also confirms the schema was created by querying information_schema.
 */
package com.jalvitro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvitro.EntornoPrueba;
import com.jalvitro.model.db.Proyecto;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.util.DBServer;

import java.sql.ResultSet;

import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** el arranque crea el esquema en un data/ nuevo y abre la ventana principal. */
public class FramePrincipalTest extends EntornoPrueba {

	@Test
	public void arrancaConEsquemaYMenus() throws Exception {
		FramePrincipal frame = Aplicacion.framePrincipal;
		assertEquals(1024, frame.getWidth());
		assertEquals(768, frame.getHeight());
		JMenuBar menus = frame.getJMenuBar();
		// Four menus are expected, with Sistema at index 0 and Ayuda at index 3. Datos (1) and
		// Informes (2) start disabled with no project open.
		assertEquals(4, menus.getMenuCount());
		assertEquals("Sistema", menus.getMenu(0).getText());
		assertEquals("Ayuda", menus.getMenu(3).getText());
		assertTrue(menus.getMenu(0).isEnabled());
		assertFalse("Datos sin proyecto", menus.getMenu(1).isEnabled());
		assertFalse("Informes sin proyecto", menus.getMenu(2).isEnabled());
		// Informes sigue al proyecto abierto: se habilita con uno importado y se bloquea con el siguiente
		final Proyecto importado = new Proyecto();
		importado.setId(Long.valueOf(1000));
		importado.setNombre("importado");
		importado.setImportado(Boolean.TRUE);
		SwingUtilities.invokeAndWait(() -> frame.abrirProyecto(importado));
		assertTrue("Informes con proyecto importado", menus.getMenu(2).isEnabled());
		// abrirProyecto opens a project that is not imported, so Datos becomes enabled and
		// Informes must turn off again.
		abrirProyecto("pruebaMenus");
		assertTrue("Datos con proyecto", menus.getMenu(1).isEnabled());
		assertFalse("Informes sin importar", menus.getMenu(2).isEnabled());

		// Schema and table names are compared in upper case as they appear in information_schema.
		ResultSet rs = DBServer.getInstance().getConnection().createStatement().executeQuery(
				"SELECT count(*) FROM information_schema.tables WHERE table_schema = 'EMR' AND table_name = 'PROYECTO'");
		// The cursor must be moved to the single count row before it is read.
		rs.next();
		assertEquals(1, rs.getInt(1));
	}
}
