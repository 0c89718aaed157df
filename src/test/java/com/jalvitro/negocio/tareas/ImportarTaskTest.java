/*
 * Runs the general Datos > Importar panel with the seven books from LibrosPrueba and checks the
 * database rows. The first test checks samples from each book and the imported flag. It then
 * re-imports three books over a date range and checks that row counts do not change. Last, it
 * checks that crearOActualizar overwrites an existing day. The second test covers an empty
 * selection and a missing file that is listed before continuing. It also covers a GEO sheet whose
 * content makes the import fail. The book array passed to importar is positional, and a null entry
 * leaves that sheet unselected.
 */
package com.jalvitro.negocio.tareas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalvitro.EntornoPrueba;
import com.jalvitro.LibrosPrueba;
import com.jalvitro.model.dao.AcuiferoValorDAO;
import com.jalvitro.model.dao.FlujoHidricoValorDAO;
import com.jalvitro.model.db.AcuiferoValor;
import com.jalvitro.model.db.FlujoHidricoValor;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.view.PanelImportar;
import com.toedter.calendar.JDateChooser;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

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

		// Zone Z1 must keep the surface given in the GEO book.
		assertEquals(150000, valor("SELECT geo_supdentro FROM geo WHERE pro_id = ? AND geo_zona = 'Z1'", id), 0);
		assertEquals(6, valor("SELECT count(*) FROM geo_cultivo c JOIN geo g ON c.geo_id = g.geo_id WHERE pro_id = ?"
				+ " AND cul_anyo = ?", id, LibrosPrueba.ANYO_HIDRO), 0);
		assertEquals(6, valor("SELECT count(*) FROM agro WHERE pro_id = ?", id), 0);
		// The stored kc5 is the product .95 * 1.1, so it is compared with a 1e-9 tolerance instead
		// of exactly.
		assertEquals(.95 * 1.1, valor("SELECT agr_kc5 FROM agro WHERE pro_id = ? AND agr_comarca = 'PARAMO'"
				+ " AND agr_cultivo = 'TRIGO'", id), 1e-9);
		int d = 287; // 15/07/2023
		assertEquals(LibrosPrueba.eto(1, d), valor("SELECT cli_valor FROM clima c JOIN estacion e ON c.est_id = e.est_id"
				+ " WHERE pro_id = ? AND est_nombre = 'E2' AND cli_tipo = 'ETo' AND cli_fecha = DATE '2023-07-15'", id), 1e-9);
		// Total climate rows for the project must equal 2 * DIAS * 4.
		assertEquals(2 * LibrosPrueba.DIAS * 4, valor("SELECT count(*) FROM clima c JOIN estacion e ON c.est_id = e.est_id"
				+ " WHERE pro_id = ?", id), 0);
		// Irrigation uses the day after d, so index 288 must match the row dated 2023-07-16.
		assertEquals(LibrosPrueba.riego(1, d + 1), valor("SELECT rie_valor FROM riego r JOIN geo g ON r.geo_id = g.geo_id"
				+ " WHERE pro_id = ? AND geo_zona = ? AND rie_tipo = ? AND rie_fecha = ?", id, "Z2", "RIEGO",
				java.sql.Date.valueOf("2023-07-16")), 0);
		assertEquals(LibrosPrueba.flujo(3, d), valor("SELECT fhv_valor FROM flh_valor v JOIN flujo_hidrico f ON"
				+ " v.flh_id = f.flh_id WHERE pro_id = ? AND flh_es = 'S' AND flh_nombre = 'SALIDA SUB' AND flh_l = 50"
				+ " AND fhv_fecha = DATE '2023-07-15'", id), 1e-9);
		assertEquals(1000000, valor("SELECT acu_valorinicial FROM acuifero WHERE pro_id = ? AND acu_tipo = 'ACUIFEROS'", id), 1e-6);
		assertEquals(LibrosPrueba.acuifero(d), valor("SELECT acv_valor FROM acuifero_valor v JOIN acuifero a ON"
				+ " v.acu_id = a.acu_id WHERE pro_id = ? AND acv_fecha = DATE '2023-07-15'", id), 1e-9);
		// The imported flag must be set both in the proyecto table and on the active project
		// object held by Aplicacion.
		assertEquals(1, valor("SELECT count(*) FROM proyecto WHERE pro_id = ? AND pro_importado", id), 0);
		assertTrue(Aplicacion.getProyectoActivo().getImportado());
		File[] logs = new File("Proyectos EMR/pruebaImp/logs").listFiles();
		// The first file in the project's logs folder must record the end of the ALM import.
		assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").contains("Finalizada importación de ALM"));

		// De nuevo CLIMA, FHS y ALM solo para enero: los dias fuera del rango se conservan
		String[] cuentas = { "SELECT count(*) FROM clima c JOIN estacion e ON c.est_id = e.est_id WHERE pro_id = ?",
				"SELECT count(*) FROM flh_valor v JOIN flujo_hidrico f ON v.flh_id = f.flh_id WHERE pro_id = ?",
				"SELECT count(*) FROM acuifero_valor v JOIN acuifero a ON v.acu_id = a.acu_id WHERE pro_id = ?" };
		// Row counts are taken before the ranged re-import so each table can be compared after it.
		double[] antes = new double[cuentas.length];
		for (int i = 0; i < cuentas.length; i++)
			antes[i] = valor(cuentas[i], id);
		menu(1, "Importar");
		final List<JDateChooser> fechas = fechas((Container) buscar(Aplicacion.framePrincipal.getContentPane(),
				PanelImportar.class), new ArrayList<JDateChooser>());
		SwingUtilities.invokeAndWait(() -> {
			// The range covers days 92 to 122 and is set on the event thread before the books are
			// chosen.
			fechas.get(0).setDate(LibrosPrueba.fecha(92));
			fechas.get(1).setDate(LibrosPrueba.fecha(122));
		});
		File[] libros = LibrosPrueba.crear(new File("libros-pruebaImp"));
		// Only positions 1, 5 and 6 are filled, so only those three books are imported again
		// within the range.
		String msg = importar(new File[] { null, libros[1], null, null, null, libros[5], libros[6] }, FIN);
		assertTrue(msg, msg.contains("finalizada"));
		// Days inside the range are replaced and days outside are kept, so every count must equal
		// its earlier value.
		for (int i = 0; i < cuentas.length; i++)
			assertEquals(cuentas[i], antes[i], valor(cuentas[i], id), 0);

		// Guardar otra vez el valor de un dia que ya lo tiene lo sustituye
		java.sql.Date dia = java.sql.Date.valueOf("2023-07-15");
		AcuiferoValor acu = new AcuiferoValor();
		acu.setAcuId((long) valor("SELECT acu_id FROM acuifero WHERE pro_id = ?", id));
		acu.setFecha(dia);
		acu.setValor(9.5);
		// 15/07/2023 already has a value from the import, so the check that it now reads 9.5 shows
		// the row was overwritten.
		assertNotNull(new AcuiferoValorDAO().crearOActualizar(acu));
		assertEquals(9.5, valor("SELECT acv_valor FROM acuifero_valor WHERE acu_id = ? AND acv_fecha = ?", acu.getAcuId(), dia), 0);
		FlujoHidricoValor flujo = new FlujoHidricoValor();
		flujo.setFhId((long) valor("SELECT flh_id FROM flujo_hidrico WHERE pro_id = ? AND flh_nombre = 'SALIDA SUB'", id));
		flujo.setFecha(dia);
		flujo.setValor(9.5);
		// The same overwrite rule is checked for the SALIDA SUB flow on the same day.
		assertNotNull(new FlujoHidricoValorDAO().crearOActualizar(flujo));
		assertEquals(9.5, valor("SELECT fhv_valor FROM flh_valor WHERE flh_id = ? AND fhv_fecha = ?", flujo.getFhId(), dia), 0);
	}

	@Test
	public void erroresDeSeleccionYDeHojaGeo() throws Exception {
		// The books are created before abrirProyecto, and the project opened is not marked as
		// imported.
		File[] libros = LibrosPrueba.crear(new File("libros-err"));
		long id = abrirProyecto("pruebaErr");
		// Seven null entries mean no sheet is selected. This message comes under the accented
		// title.
		String msg = importar(new File[7], "EMR: Importación");
		assertTrue(msg, msg.contains("No ha seleccionado ninguna hoja a importar."));

		// Un fichero que no existe se lista; tras contestar Si se importa el resto
		msg = importar(new File[] { libros[0], libros[1], null, null, null, null, new File("no-existe.xls") }, FIN);
		String aviso = dialogos.get(0);
		assertTrue(aviso, aviso.contains("Las siguientes hojas seran omitidas") && aviso.contains("ALM")
				&& aviso.contains("\n\u00bfDesea continuar?"));
		assertTrue(msg, msg.contains("finalizada"));
		// The two stations come from the CLIMA book, so they show the rest was imported after the
		// warning.
		assertEquals(2, valor("SELECT count(*) FROM estacion WHERE pro_id = ?", id), 0);

		File geo = new File("libros-err/GEO-mal.xls");
		// The jxl workbook has a GEO sheet holding only a label at column 1, row 0. It must be
		// written before close for the file to hold that content.
		WritableWorkbook wb = Workbook.createWorkbook(geo);
		wb.createSheet("GEO", 0).addCell(new Label(1, 0, "Zonas"));
		wb.write();
		wb.close();
		msg = importar(new File[] { geo, null, null, null, null, null, null }, FIN);
		// The failure message names the GEO sheet that was being read.
		assertTrue(msg, msg.contains("La importación durante la hoja GEO ha fallado"));
	}
}
