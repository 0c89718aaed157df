package com.jalvitro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvitro.EntornoPrueba;

import java.io.File;
import java.util.logging.Level;

import org.junit.Test;

/** Cada tarea abre un log nuevo del proyecto, aunque otras lo hayan abierto en el mismo minuto. */
public class LogProyectoTest extends EntornoPrueba {

	@Test
	public void unFicheroPorTarea() throws Exception {
		for (int i = 0; i < 3; i++) {
			LogProyecto log = LogProyecto.getInstance("logs", LogProyecto.OP_IMPORTAR);
			assertTrue(log.writeLine(Level.INFO, "tarea " + i));
			assertTrue(log.terminate());
		}
		assertEquals(3, new File("Proyectos EMR/logs/logs").list().length);
	}
}
