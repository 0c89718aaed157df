package com.jalvitro.negocio.tareas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalvitro.EntornoPrueba;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.negocio.ProyectoBL;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Sistema > Compactar DB reconstruye la base de datos y conserva sus datos. */
public class CompactDBTaskTest extends EntornoPrueba {

	@Test
	public void compactaYConservaLosProyectos() throws Exception {
		assertNotNull(new ProyectoBL().crear("compactar"));
		final JMenu sistema = Aplicacion.framePrincipal.getJMenuBar().getMenu(0);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				((JMenuItem) sistema.getMenuComponent(3)).doClick();
			}
		});
		String msg = esperarDialogo("compactada", 60);
		assertNotNull("dialogo de fin: " + dialogos, msg);
		assertTrue(msg, msg.matches(".*compactada de \\d+Mb a \\d+Mb.*"));
		// la base de datos arranca de nuevo tras el dialogo y el proyecto sigue alli
		Thread.sleep(1000);
		assertEquals("compactar", new ProyectoBL().leer("compactar").getNombre());
	}
}
