package com.jalvitro.negocio.tareas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalvitro.EntornoPrueba;
import com.jalvitro.LibrosPrueba;
import com.jalvitro.negocio.Aplicacion;

import java.io.File;
import java.nio.file.Files;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableWorkbook;

import org.junit.Test;

/**
 * Datos > Importar: importa los libros de LibrosPrueba desde el panel y comprueba la base de datos.
 */
public class ImportarTaskTest extends EntornoPrueba {

	private static final String FIN = "EMR: Importacion";

	@Test
	public void importaLosSieteLibros() throws Exception {
		long id = proyectoImportado("pruebaImp");

		assertEquals(150000, valor("SELECT geo_supdentro FROM geo WHERE pro_id = ? AND geo_zona = 'Z1'", id), 0);
		assertEquals(6, valor("SELECT count(*) FROM geo_cultivo c JOIN geo g ON c.geo_id = g.geo_id WHERE pro_id = ?"
				+ " AND cul_anyo = ?", id, LibrosPrueba.ANYO_HIDRO), 0);
		assertEquals(6, valor("SELECT count(*) FROM agro WHERE pro_id = ?", id), 0);
		assertEquals(.95 * 1.1, valor("SELECT agr_kc5 FROM agro WHERE pro_id = ? AND agr_comarca = 'PARAMO'"
				+ " AND agr_cultivo = 'TRIGO'", id), 1e-9);
		int d = 287; // 15/07/2023
		assertEquals(LibrosPrueba.eto(1, d), valor("SELECT cli_valor FROM clima c JOIN estacion e ON c.est_id = e.est_id"
				+ " WHERE pro_id = ? AND est_nombre = 'E2' AND cli_tipo = 'ETo' AND cli_fecha = DATE '2023-07-15'", id), 1e-9);
		assertEquals(2 * LibrosPrueba.DIAS * 4, valor("SELECT count(*) FROM clima c JOIN estacion e ON c.est_id = e.est_id"
				+ " WHERE pro_id = ?", id), 0);
		assertEquals(LibrosPrueba.riego(1, d + 1), valor("SELECT rie_valor FROM riego r JOIN geo g ON r.geo_id = g.geo_id"
				+ " WHERE pro_id = ? AND geo_zona = ? AND rie_tipo = ? AND rie_fecha = ?", id, "Z2", "RIEGO",
				java.sql.Date.valueOf("2023-07-16")), 0);
		assertEquals(LibrosPrueba.flujo(3, d), valor("SELECT fhv_valor FROM flh_valor v JOIN flujo_hidrico f ON"
				+ " v.flh_id = f.flh_id WHERE pro_id = ? AND flh_es = 'S' AND flh_nombre = 'SALIDA SUB' AND flh_l = 50"
				+ " AND fhv_fecha = DATE '2023-07-15'", id), 1e-9);
		assertEquals(1000000, valor("SELECT acu_valorinicial FROM acuifero WHERE pro_id = ? AND acu_tipo = 'ACUIFEROS'", id), 1e-6);
		assertEquals(LibrosPrueba.acuifero(d), valor("SELECT acv_valor FROM acuifero_valor v JOIN acuifero a ON"
				+ " v.acu_id = a.acu_id WHERE pro_id = ? AND acv_fecha = DATE '2023-07-15'", id), 1e-9);
		assertEquals(1, valor("SELECT count(*) FROM proyecto WHERE pro_id = ? AND pro_importado", id), 0);
		assertTrue(Aplicacion.getProyectoActivo().getImportado());
		File[] logs = new File("Proyectos EMR/pruebaImp/logs").listFiles();
		assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("Finalizada importación de ALM"));
	}

	@Test
	public void erroresDeSeleccionYDeHojaGeo() throws Exception {
		File[] libros = LibrosPrueba.crear(new File("libros-err"));
		long id = abrirProyecto("pruebaErr");
		String msg = importar(new File[7], "EMR: Importación");
		assertTrue(msg, msg.contains("No ha seleccionado ninguna hoja a importar."));

		// Un fichero que no existe se lista; tras contestar Si se importa el resto
		msg = importar(new File[] { libros[0], libros[1], null, null, null, null, new File("no-existe.xls") }, FIN);
		String aviso = dialogos.get(0);
		assertTrue(aviso, aviso.contains("Las siguientes hojas seran omitidas") && aviso.contains("ALM")
				&& aviso.contains("\n\u00bfDesea continuar?"));
		assertTrue(msg, msg.contains("finalizada"));
		assertEquals(2, valor("SELECT count(*) FROM estacion WHERE pro_id = ?", id), 0);

		File geo = new File("libros-err/GEO-mal.xls");
		WritableWorkbook wb = Workbook.createWorkbook(geo);
		wb.createSheet("GEO", 0).addCell(new Label(1, 0, "Zonas"));
		wb.write();
		wb.close();
		msg = importar(new File[] { geo, null, null, null, null, null, null }, FIN);
		assertTrue(msg, msg.contains("La importación durante la hoja GEO ha fallado"));
	}
}
