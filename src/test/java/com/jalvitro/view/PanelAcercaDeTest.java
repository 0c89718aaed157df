/*
 * Opens Ayuda > Acerca De (menu index 3) and checks that its panel is shown without raising any
 * dialog.
 */
package com.jalvitro.view;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalvitro.EntornoPrueba;
import com.jalvitro.negocio.Aplicacion;

import org.junit.Test;

/** Ayuda > Acerca De muestra su panel. */
public class PanelAcercaDeTest extends EntornoPrueba {

	@Test
	public void muestraElPanel() throws Exception {
		menu(3, "Acerca De");
		PanelAcercaDe panel = (PanelAcercaDe) buscar(Aplicacion.framePrincipal.getContentPane(), PanelAcercaDe.class);
		assertNotNull(panel);
		assertTrue(panel.isShowing());
		// The recorded dialogs are printed if any exist, so an unexpected message is visible in
		// the failure.
		assertTrue(dialogos.toString(), dialogos.isEmpty());
	}
}
