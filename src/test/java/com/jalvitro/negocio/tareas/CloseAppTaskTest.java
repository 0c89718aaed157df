/*
 * Runs Sistema > Salir twice under a SecurityManager that records the exit status and throws
 * instead of letting the JVM stop. Answering No must leave the window up with no status. Answering
 * Yes must record 0, remove the database lock file and write the project and window position to
 * emr.properties. The manager is removed in a finally block.
 */
package com.jalvitro.negocio.tareas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvitro.EntornoPrueba;
import com.jalvitro.negocio.Aplicacion;

import java.io.File;
import java.io.FileInputStream;
import java.security.Permission;
import java.util.Properties;

import javax.swing.JOptionPane;

import org.junit.Test;

/** Sistema > Salir pide confirmacion, para la base de datos, guarda la ventana y sale con 0. */
public class CloseAppTaskTest extends EntornoPrueba {

	/**
	 * Written from whichever thread calls System.exit and polled by the test thread.
	 */
	private static volatile Integer salida;

	@Test
	@SuppressWarnings("removal")
	public void saleTrasConfirmar() throws Exception {
		abrirProyecto("ultimo");
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				salida = status;
				// The throw stops the exit, so the test JVM and the frame stay alive.
				throw new SecurityException("salida interceptada");
			}
		});
		try {
			salir();
		} finally {
			System.setSecurityManager(null);
		}
	}

	private void salir() throws Exception {
		respuesta = JOptionPane.NO_OPTION;
		menu(0, "Salir");
		assertTrue(esperarDialogo("¿Está seguro que desea salir", 10) != null);
		Thread.sleep(500);
		assertTrue("No deja la ventana abierta", Aplicacion.framePrincipal.isShowing());
		assertEquals(null, salida);

		respuesta = JOptionPane.YES_OPTION;
		dialogos.clear();
		menu(0, "Salir");
		assertTrue(esperar(() -> salida != null, 20));
		assertEquals(Integer.valueOf(0), salida);
		assertFalse("base de datos parada", new File("data/emrdb.lock.db").exists());
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream("data/emr.properties")) {
			p.load(in);
		}
		assertEquals("ultimo", p.getProperty("emr.proyectos.ultimo_activo"));
		// getLocationOnScreen only works on a showing frame, which holds here because the exit was
		// intercepted.
		assertEquals(String.valueOf(Aplicacion.framePrincipal.getLocationOnScreen().x), p.getProperty("emr.window.loc_x"));
	}
}
