package com.jalvitro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvitro.EntornoPrueba;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.util.DBServer;

import java.sql.ResultSet;

import javax.swing.JMenuBar;

import org.junit.Test;

/** el arranque crea el esquema en un data/ nuevo y abre la ventana principal. */
public class FramePrincipalTest extends EntornoPrueba {

	@Test
	public void arrancaConEsquemaYMenus() throws Exception {
		FramePrincipal frame = Aplicacion.framePrincipal;
		assertEquals(1024, frame.getWidth());
		assertEquals(768, frame.getHeight());
		JMenuBar menus = frame.getJMenuBar();
		assertEquals(4, menus.getMenuCount());
		assertEquals("Sistema", menus.getMenu(0).getText());
		assertEquals("Ayuda", menus.getMenu(3).getText());
		assertTrue(menus.getMenu(0).isEnabled());
		assertFalse("Datos sin proyecto", menus.getMenu(1).isEnabled());
		assertFalse("Informes sin proyecto", menus.getMenu(2).isEnabled());

		ResultSet rs = DBServer.getInstance().getConnection().createStatement().executeQuery(
				"SELECT count(*) FROM information_schema.tables WHERE table_schema = 'EMR' AND table_name = 'PROYECTO'");
		rs.next();
		assertEquals(1, rs.getInt(1));
	}
}
