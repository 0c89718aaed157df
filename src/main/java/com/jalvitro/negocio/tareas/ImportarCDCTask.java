package com.jalvitro.negocio.tareas;

import com.jalvitro.model.dao.AcuiferoDAO;
import com.jalvitro.model.dao.CdcAcuiferoDAO;
import com.jalvitro.model.dao.CdcDAO;
import com.jalvitro.model.dao.CdcDataDAO;
import com.jalvitro.model.dao.CdcSalesAcuiferoDAO;
import com.jalvitro.model.dao.CdcSalesDAO;
import com.jalvitro.model.dao.CdcSalesFlujoHidricoDAO;
import com.jalvitro.model.dao.FlujoHidricoDAO;
import com.jalvitro.model.data.ProyectoActivo;
import com.jalvitro.model.db.Acuifero;
import com.jalvitro.model.db.AcuiferoValor;
import com.jalvitro.model.db.Cdc;
import com.jalvitro.model.db.CdcAcuifero;
import com.jalvitro.model.db.CdcDataDias;
import com.jalvitro.model.db.CdcSales;
import com.jalvitro.model.db.CdcSalesAcuifero;
import com.jalvitro.model.db.CdcSalesFlujoHidrico;
import com.jalvitro.model.db.FlujoHidrico;
import com.jalvitro.model.db.FlujoHidricoValor;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.negocio.ImportarBL;
import com.jalvitro.util.DBServer;
import com.jalvitro.util.LogProyecto;
import com.jalvitro.util.Utilidades;
import com.jalvitro.util.XlsFacade;
import com.jalvitro.view.PanelImportarCDC;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import jxl.read.biff.BiffException;

import org.jdesktop.swingworker.SwingWorker;

/**
 * Background import of the CDC workbook inside one named database transaction. doInBackground only
 * writes rows and records the outcome, and done() commits or rolls back from that outcome. Sheet 0
 * is the SALES sheet; every later sheet becomes its own Cdc record.
 */
public class ImportarCDCTask extends SwingWorker {

	/**
	 * TX Name - Nombre de la transacción
	 */
	private static final String __TXNAME = "IMPORT_CDC_TASK";
	private final PanelImportarCDC panel;
	private final LogProyecto log;
	private final ProyectoActivo proyecto;
	/**
	 * Slot 0 holds an Integer code (0 success, 1 warnings or user cancel, -1 error) and slot 1
	 * holds the text; both are handed to the panel in done().
	 */
	private final Object[] mensajeFinal = new Object[2];
	private final ImportarBL bl;
	private DBServer db;
	private boolean hayWarns = false;
	/**
	 * Shared by leerParametrosSales ("Suelo") and leerParametroAlmSueloIni ("Almac. Suelo"). The
	 * first lookup fixes the column for the other; 0 means it has not been looked up yet.
	 */
	private int columnaAlmSuelo = 0;

	public ImportarCDCTask(PanelImportarCDC panel) {
		super();
		this.panel = panel;
		this.log = panel.getLogProyecto();
		this.proyecto = Aplicacion.getProyectoActivo();
		this.bl = new ImportarBL();
		// Starting at 0 means done() commits unless something sets a negative code.
		this.mensajeFinal[0] = 0;
		this.mensajeFinal[1] = "";

	}

	@Override
	protected synchronized Object doInBackground() throws Exception {
		String currentSh = null;

		try {
			log.writeLine(Level.INFO, "Inicio de la importación de CDC.\r\n");
			this.db = DBServer.getInstance();
			if (db.createTransaction(__TXNAME)) {
				String rutaFile;
				// Named before importing so the failure messages below can say which sheet was
				// being read.
				currentSh = "CDC";
				rutaFile = proyecto.getRutasImp().get("jtfCDC");
				if (rutaFile != null && rutaFile.length() > 0) {
					log.writeLine(Level.INFO, "Comienza importación de CDC desde " + rutaFile);
					importCdc(rutaFile); // << Hoja CDC
					log.writeLine(Level.INFO, "Finalizada importación de CDC\r\n");
				} else {
					log.writeLine(Level.INFO, "Ningún fichero seleccionado para CDC.");
				}
				rutaFile = null;
				currentSh = null;

			} else {
				throw new Exception("No se ha podido inicializar una transacción.");
			}
		} catch (IOException ioe) {
			Utilidades.writeInLogs(ioe);
			// Code -1 makes done() roll back everything written so far.
			setMensajeFinal(-1, "La hoja " + currentSh + " es incorrecta o inaccesible.\r\n" + "La importación ha sido cancelada.");
		} catch (BiffException biffe) {
			Utilidades.writeInLogs(biffe);
			setMensajeFinal(-1, "La hoja " + currentSh + " es incorrecta o inaccesible.\r\n" + "La importación ha sido cancelada.");
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			log.writeLine(Level.SEVERE, "Ha ocurrido un error interno de la aplicacion.\r\n\r\n");

			setMensajeFinal( -1, "La importación durante la hoja " + currentSh
					+ " ha fallado y se han deshechado todos los datos.\r\nRevise el log de la aplicación para ver el detalle del error.");
		}
		// Exceptions are absorbed above, so the result reaches the panel only through
		// mensajeFinal.
		return null;
	}

	/**
	 * Mensaje de finalización de la tarea. El mensaje se construye con 2 partes: - código: 1 - OK - WARN, 0 - OK, -1 - ERROR - razón (STRING)
	 * 
	 * @param code
	 * @param mensaje
	 */
	private void setMensajeFinal(int code, String mensaje) {
		this.mensajeFinal[0] = code;
		this.mensajeFinal[1] = mensaje;
	}

	@Override
	public synchronized void done() {
		// A cancel calls done() at once; synchronized with doInBackground, it waits for the worker
		// to stop before it rolls back.
		// Rollback when cancelled or when the code is negative. A cancel replaces the message with
		// code 1.
		if (isCancelled() || (mensajeFinal[0] != null && ((Integer) mensajeFinal[0]) < 0)) {
			db.rollbackTransaction(__TXNAME);
			if (isCancelled())
				setMensajeFinal(1, "Importación cancelada por el usuario.");
		} else {
			// Commit comes first. The version bump and the project flag run afterwards, and their
			// failures are only logged without undoing the committed import.
			db.commitTransaction(__TXNAME);
			if (hayWarns)
				setMensajeFinal(1, "Importación finalizada con avisos.");
			else
				setMensajeFinal(0, "Importación finalizada con éxito.");

			try {
				bl.aumentarVersion(proyecto.getId());
			} catch (Exception e) {
				Utilidades.writeInLogs(e);
				log.writeLine(Level.SEVERE, "No se ha podido actualizar la versión de datos del proyecto.\r\n\tConsulte el log de la aplicación para saber más detalles.");
			}

			try {
				bl.setFlagProyecto(proyecto.getId());
			} catch (Exception e) {
				Utilidades.writeInLogs(e);
				log.writeLine(Level.SEVERE, "No se ha podido modificar la marca de importado en el proyecto.\r\n\t"
						+ "Consulte el log de la aplicación para saber más detalles.");
			}
			Aplicacion.framePrincipal.releerProyectoActivo();
		}

		// Called on every path so the panel always learns the outcome.
		panel.callbackImportacion(mensajeFinal);
	}

	private void importCdc(String rutaFile) throws Exception {
		int curRow = 0;

		System.out.println("llego a importCdc solo queda importar ");

		log.writeLine(Level.INFO, "Comienza la importación de Hoja CDC");

		// A missing date leaves that end of the range open.
		Date fechaIni = panel.getFechaIni() != null ? panel.getFechaIni().getTime() : null;
		Date fechaFin = panel.getFechaFin() != null ? panel.getFechaFin().getTime() : null;

		XlsFacade xls = new XlsFacade(rutaFile, false);
		// Insertar los datos reales
		firePropertyChange("text_label", "", "Importando CdC...");
		// Recuperar la lista de Acuiferos
		AcuiferoDAO acuiferosDAO = new AcuiferoDAO();
		// Loaded once and reused for every sheet, so every sheet is searched for the same column
		// names.
		List<Acuifero> lstAcuiferos = acuiferosDAO.listar(proyecto.getId().longValue());
		// Recuperar la lista de Fujos hidricos Entrantes
		FlujoHidricoDAO fhDAO = new FlujoHidricoDAO();
		FlujoHidrico fhFiltro = new FlujoHidrico();
		fhFiltro.setProId(proyecto.getId());
		fhFiltro.setEs('E');
		List<FlujoHidrico> fhEntrada = fhDAO.listar(fhFiltro);
		// Filtro nuevamente para Flujos Hidricos Salientes
		fhFiltro.setEs('S');
		List<FlujoHidrico> fhSalida = fhDAO.listar(fhFiltro);

		Cdc cdc = null;

		// contador de filas.
		int pgrRows = 0;

		// Total de filas
		int totalFilas = 0;
		// Estimated total for progress. For each sheet, every column from 2 on adds its row count
		// minus 2. Example: 5 columns of 10 rows give 3 × 8 = 24. If the sum is 0, the division
		// below throws ArithmeticException, which ends as a failed, rolled-back import.
		for (int i = 0; i < xls.getNumberOfSheets(); i++) {
			for (int j = 2; j < xls.setSheet(i).getColumns(); j++) {
				// -2, porque empiezan las filas en 2 (row de Excel) y
				// 0 en JAVA.
				totalFilas += (xls.getNumberRows(j) - 2);
			}
		}

		log.writeLine(Level.INFO, "\t\t\t Numero de hojas excel del documento " + String.valueOf(xls.getNumberOfSheets()));

		for (int nHoja = 0; nHoja < xls.getNumberOfSheets(); nHoja++) {
			log.writeLine(Level.INFO, "\t\t\t Inicio de proceso de hoja " + String.valueOf(nHoja));

			xls.setSheet(nHoja);

			// Adds the whole current sheet before its rows are read, so progress at sheet start
			// already counts that sheet.
			pgrRows += (xls.getNumberCols() - 2) * (xls.getNumberRows(1) - 2);

			// The two estimates come from different counts and can disagree, hence the clamp to
			// 0..100.
			int executado = 100 * pgrRows / totalFilas;

			if (executado < 0)
				executado = 0;
			else if (executado > 100)
				executado = 100;

			setProgress(executado);
			publish();

			// Inicio el Objeto CDC_SALES
			if (nHoja == 0) {
				CdcSales sales = new CdcSales();
				sales.setProId(proyecto.getId());
				// Comprueba si en la tabla cdc_sales ya hay datos anteriores del
				// proyecto. En caso afirmativo los datos deberán borrarse.
				// primero recupero los Datos a Y b
				curRow = 2;
				log.writeLine(Level.INFO, "\t\t\t leer parametro A ");
				leerParametrosSales(curRow, 'a', sales, xls);
				curRow++;
				log.writeLine(Level.INFO, "\t\t\tLeer parametro B ");
				leerParametrosSales(curRow, 'b', sales, xls);
				leerParametroAlmSueloIni(sales, xls);
				CdcSalesDAO salesDAO = new CdcSalesDAO();
				log.writeLine(Level.INFO, "\t\t\tBorrar datos si existen ");
				// A failed delete is taken as "no previous data" and the import continues.
				try {
					salesDAO.eliminar(proyecto.getId());
				} catch (Exception e) {
					log.writeLine(Level.INFO, "\t\t\tExcepction No hay datos " + e.getMessage());
				}

				log.writeLine(Level.INFO, "\t\t\tMando grabar los datos ");
				// recupera el id de la tabla para guardarlo en la tabla acuiferos.

				sales = salesDAO.crear(sales);
				// Por cada acuifero recupero el valor de ini, param a, param b
				log.writeLine(Level.INFO, "\t\t\tRecuperada Lista de Acuiferos ");
				if (lstAcuiferos != null && !lstAcuiferos.isEmpty()) {

					for (Acuifero acuifero : lstAcuiferos) {
						log.writeLine(Level.INFO, "\t\t\tRecupero Ini para acuifero " + acuifero.getNombre());

						// Recupero la columna para cada acuifero
						int columnAcuifero = this.findColumna(xls, acuifero.getNombre());
						// Instancio el ojeto
						CdcSalesAcuifero iniAcuiferoSales = new CdcSalesAcuifero();
						log.writeLine(Level.INFO, "\t\t\tAsigno valores ini para acuifero " + acuifero.getNombre());
						iniAcuiferoSales.setAcuId(acuifero.getId());
						iniAcuiferoSales.setSalesId(sales.getId());
						// Row 5 holds the initial value and rows 2 and 3 the a and b parameters,
						// the same rows leerParametrosSales reads.
						iniAcuiferoSales.setValor(xls.getDouble(columnAcuifero, 5));
						iniAcuiferoSales.setParam_a(xls.getDouble(columnAcuifero, 2));
						iniAcuiferoSales.setParam_b(xls.getDouble(columnAcuifero, 3));
						// Dao para manipular Acuíferos en SALES
						CdcSalesAcuiferoDAO iniAcuiferoSalesDao = new CdcSalesAcuiferoDAO();
						log.writeLine(Level.INFO, "\t\t\t Grabar datos ini para acuifero " + (acuifero.getNombre()));
						log.writeLine(Level.INFO, "\t\t\t Valores para grabar " + iniAcuiferoSales.getSalesId() + " idAcuifero " + iniAcuiferoSales.getAcuId()
								+ " valor " + iniAcuiferoSales.getValor() + " param a " + iniAcuiferoSales.getParam_a() + " param b "
								+ iniAcuiferoSales.getParam_b());

						iniAcuiferoSales = iniAcuiferoSalesDao.crear(iniAcuiferoSales);
						log.writeLine(Level.INFO, "\t\t\t Datos ini grabados para acuifero " + (acuifero.getNombre()));

					}

				}
				log.writeLine(Level.INFO, "\t\t\t Fin de lectura ini de acuiferos");
				// Por cada Flujo Hidrico Entrante recupero su param a y param b
				// FLUJO HIDRICO ENTRANTES
				if (fhEntrada != null && !fhEntrada.isEmpty()) {
					for (FlujoHidrico itemFHE : fhEntrada) {
						log.writeLine(Level.INFO, "\t\t\tRecupero Ini para Flujo Hidrico Entrante " + itemFHE.getNombre());

						// Recupero la columna para cada flujo hidrico
						int columnFHE = this.findColumna(xls, itemFHE.getNombre());
						// Instancio el ojeto
						CdcSalesFlujoHidrico iniFHESales = new CdcSalesFlujoHidrico();
						log.writeLine(Level.INFO, "\t\t\tAsigno valores ini para FHE " + itemFHE.getNombre());
						iniFHESales.setFlhId(itemFHE.getId());
						iniFHESales.setSalesId(sales.getId());
						iniFHESales.setParam_a(xls.getDouble(columnFHE, 2));
						iniFHESales.setParam_b(xls.getDouble(columnFHE, 3));
						// Dao para manipular Flujos Hidricos en SALES
						CdcSalesFlujoHidricoDAO iniFHESalesDao = new CdcSalesFlujoHidricoDAO();
						log.writeLine(Level.INFO, "\t\t\t Grabar datos ini para FHE " + (iniFHESales.getNombre()));
						log.writeLine(Level.INFO, "\t\t\t Valores para grabar " + iniFHESales.getSalesId() + " idFHE " + iniFHESales.getFlhId() + " param a "
								+ iniFHESales.getParam_a() + " param b " + iniFHESales.getParam_b());

						iniFHESales = iniFHESalesDao.crear(iniFHESales);
						log.writeLine(Level.INFO, "\t\t\t Datos ini grabados para FHE " + (itemFHE.getNombre()));
					}

				}

				// FLUJO HIDRICO SALIENTES
				if (fhSalida != null && !fhSalida.isEmpty()) {

					for (FlujoHidrico itemFHS : fhSalida) {
						log.writeLine(Level.INFO, "\t\t\tRecupero Ini para Flujo Hidrico Entrante " + itemFHS.getNombre());

						// Recupero la columna para cada flujo hidrico
						int columnFHS = this.findColumna(xls, itemFHS.getNombre());
						// Instancio el ojeto
						CdcSalesFlujoHidrico iniFHSSales = new CdcSalesFlujoHidrico();
						log.writeLine(Level.INFO, "\t\t\tAsigno valores ini para FHE " + itemFHS.getNombre());
						iniFHSSales.setFlhId(itemFHS.getId());
						iniFHSSales.setSalesId(sales.getId());
						iniFHSSales.setParam_a(xls.getDouble(columnFHS, 2));
						iniFHSSales.setParam_b(xls.getDouble(columnFHS, 3));
						// Dao para manipular Flujos Hidricos en SALES
						CdcSalesFlujoHidricoDAO iniFHSSalesDao = new CdcSalesFlujoHidricoDAO();
						log.writeLine(Level.INFO, "\t\t\t Grabar datos ini para FHE " + (iniFHSSales.getNombre()));
						log.writeLine(Level.INFO, "\t\t\t Valores para grabar " + iniFHSSales.getSalesId() + " idFHE " + iniFHSSales.getFlhId() + " param a "
								+ iniFHSSales.getParam_a() + " param b " + iniFHSSales.getParam_b());
						iniFHSSales = iniFHSSalesDao.crear(iniFHSSales);
						log.writeLine(Level.INFO, "\t\t\t Datos ini grabados para FHE " + (itemFHS.getNombre()));
					}
				}
			} // Finish TABLA CDC_SALES
			else {
				// TABLA acu_cdc
				log.writeLine(Level.INFO, "\t\t\tCreo el mapa de columnas" + String.valueOf(nHoja));
				// Each non-SALES sheet is stored under the project and its sheet name. Any earlier
				// record with that name is deleted first, and row 2 holds its initial values.
				cdc = new Cdc();
				cdc.setProId(proyecto.getId());
				curRow = 2;
				cdc.setHojaCDC(xls.getSheetName());
				int column = 0;
				// Recuperar el nombrre de la columna Suelo y guardar su valor
				// ini.
				column = this.findColumna(xls, "Suelo");
				cdc.setAlm_suelo(xls.getDouble(column, curRow));
				CdcDAO cdcDAO = new CdcDAO();
				log.writeLine(Level.INFO, "\t\t\tBorrar datos si existen en las tablas cdc");
				try {
					cdcDAO.eliminar(proyecto.getId(), cdc.getHojaCDC());
					log.writeLine(Level.INFO, "\t\t\tBorrados los datos si existen en las tablas cdc");
				} catch (Exception e) {
					log.writeLine(Level.INFO, "\t\t\tExcepction No hay datos en tabla cdc" + e.getMessage());

				}
				log.writeLine(Level.INFO, "\t\t\tMando grabar los datos ");
				// Grabar la Fila en la bd
				cdc = cdcDAO.crear(cdc);
				// recupera el id de la tabla para guardarlo en la tabla
				// acu_cdc.
				// Por cada acuifero recupero el valor de ini en esa columna
				log.writeLine(Level.INFO, "\t\t\tRecuperada Lista de Acuiferos para CDC no Sales");
				if (lstAcuiferos != null && !lstAcuiferos.isEmpty()) {

					for (Acuifero acuifero : lstAcuiferos) {
						log.writeLine(Level.INFO, "\t\t\tRecupero Ini para acuifero " + acuifero.getNombre());
						// Recupero la columna para cada acuifero
						int columnAcuifero = this.findColumna(xls, acuifero.getNombre());
						// Instancio el ojeto
						CdcAcuifero iniAcuiferoCdc = new CdcAcuifero();
						log.writeLine(Level.INFO, "\t\t\tAsigno valores ini para acuifero " + acuifero.getNombre());
						iniAcuiferoCdc.setAcuId(acuifero.getId());
						iniAcuiferoCdc.setCdcId(cdc.getId());
						iniAcuiferoCdc.setValor(xls.getDouble(columnAcuifero, curRow));
						// Dao para manipular Acuíferos en acu_cdc
						CdcAcuiferoDAO iniAcuiferoCdcDao = new CdcAcuiferoDAO();
						iniAcuiferoCdc = iniAcuiferoCdcDao.crear(iniAcuiferoCdc);
						log.writeLine(Level.INFO, "\t\t\t Datos ini grabados para acuifero en tabla acu_cdc no sales" + (acuifero.getNombre()));
					}
				}
				log.writeLine(Level.INFO, "\t\t\t Fin de lectura ini de acuiferos para CDC no sales");
			}
			// Finish acu_cdc
			// empiezo con CDC DATA
			CdcDataDias data = new CdcDataDias();
			data.setProId(proyecto.getId());
			int columna = 0;
			// determinar el fila inicial base dependiendo de la hoja.
			curRow = 3;
			CdcDataDAO dataDiaDao = new CdcDataDAO();
			// Stays 0 for SALES, which has no Cdc record.
			long idCdc = 0;
			if (nHoja == 0) {
				data.setHoja("SALES");
				dataDiaDao.SetHoja("SALES");
				curRow = 6;
			} else {
				data.setHoja(xls.getSheetName());
				dataDiaDao.SetHoja(xls.getSheetName());
				curRow = 3;
				data.setCdcId(cdc.getId());
				idCdc = cdc.getId();
				log.writeLine(Level.INFO, "\t\t\tEmpezar a importar nueva variable " + xls.getSheetName() + " Identificador variable " + String.valueOf(idCdc));
			}

			// Runs before the row loop, so the rows created below come after the deletion within
			// the same transaction. Without both dates nothing is deleted by range: SALES, which has
			// no Cdc record whose deletion cascades to its days, then replaces all of the project's.
			if (dataDiaDao.eliminar(proyecto.getId(), fechaIni, fechaFin, idCdc) < 0 && nHoja == 0)
				dataDiaDao.eliminar(proyecto.getId());

			log.writeLine(Level.INFO, "\t\t\tVoy a empezar el bucle que recorre las filas ");

			// El numero total de filas de la hoja.
			int numRows = xls.getNumberRows(1);
			log.writeLine(Level.INFO, "\t\t\tEl total de filas es " + String.valueOf(numRows) + "En la hoja " + String.valueOf(nHoja));

			while (curRow < numRows) {
				log.writeLine(Level.INFO, "\t\t\t Importando la fila " + String.valueOf(curRow));

				if (isCancelled()) {
					// Leaves only this sheet's row loop. Later sheets still start, but each breaks
					// at its first row, and done() then rolls back.
					break;
				}

				// solo está relleno el primer número de la columna
				data.setFecha(xls.getDate(1, curRow));

				// Rows without a readable date are skipped but still advance curRow.
				if (data.getFecha() == null) {
					log.writeLine(Level.INFO,
							"\t\t\tEn la Hoja CDC numero " + String.valueOf(nHoja) + " La fecha para la fila #" + curRow + " es inválida. Se salta a la siguiente fila.");
				} else {
					// compruebo que entre en el rango de fechas o que no haya
					// rango
					// de fechas.
					if (fechaIni == null || data.getFecha().compareTo(fechaIni) >= 0) {
						// compruebo que termine dentro del rango de fechas.
						if (fechaFin != null && data.getFecha().getTime() >= (fechaFin.getTime() + 1000 * 60 * 60 * 24)) {
							// A date at or past fechaFin plus one day (86,400,000 ms) ends this sheet,
							// so the whole end day is included and rows are taken to be in
							// ascending date order. Rows before fechaIni are skipped without
							// stopping.
							break;
						}

						// Si estoy en la hoja SALES importar la salinidad
						if (nHoja == 0) {
							// SALINIDAD CUENCA
							columna = this.findColumna(xls, "SALINIDAD CUENCA");
							// Only the SALES sheet has this column.
							data.setValorSalinidadCuenca(xls.getDouble(columna, curRow));
						}
						// LLUVIA (P)
						columna = this.findColumna(xls, "LLUVIA");
						data.setValorP(xls.getDouble(columna, curRow));
						// RIEGO (R)
						columna = this.findColumna(xls, "RIEGO");
						data.setValorR(xls.getDouble(columna, curRow));
						// PEA
						columna = this.findColumna(xls, "PEA");
						data.setValorPEA(xls.getDouble(columna, curRow));
						// ET
						columna = this.findColumna(xls, "ET");
						data.setValorET(xls.getDouble(columna, curRow));
						// Almacenamiento Suelo
						columna = this.findColumna(xls, "Suelo");
						data.setAlmSuelo(xls.getDouble(columna, curRow));

						// Recuperar los valores de Acuiferos,FHE,FHS
						// Recuperar la lista de valores de Acuiferos
						List<AcuiferoValor> lstValorAcuiferos = recuperarDatosAcuiferos(xls, lstAcuiferos, curRow, data.getFecha());
						// Guardar la lista de valores para Acuiferos en la
						// clase
						// principal
						if (lstValorAcuiferos != null) {
							// Null means there are no acuíferos, and the field is then left
							// untouched.
							data.setAcuiferos(lstValorAcuiferos);
						}
						// Recuperar la lista de valores para Flujos Hidricos
						List<FlujoHidricoValor> lstValorFHE = recuperarDatosFlujosHidricos(xls, fhEntrada, curRow, data.getFecha());
						if (lstValorFHE != null) {
							data.setFlujosEntrada(lstValorFHE);
						}
						// Recuperar la lista de valores para Flujos Hidricos
						List<FlujoHidricoValor> lstValorFHS = recuperarDatosFlujosHidricos(xls, fhSalida, curRow, data.getFecha());
						if (lstValorFHS != null) {
							data.setFlujosSalida(lstValorFHS);
						}
						// Introducir en la bd
						log.writeLine(Level.INFO, "\t\t\t Introducir en al bd ");
						dataDiaDao.crear(data);

						// ACTUALIZO eL PROGRESO
						int ejecutado = 100 * (curRow - 2 + pgrRows) / totalFilas;

						if (ejecutado < 0)
							ejecutado = 0;
						else if (ejecutado > 100)
							ejecutado = 100;

						setProgress(ejecutado);
						publish();
					}
				}

				curRow++;
			}
		}

		// ACABAMOS LA TAREA
		setProgress(100);
		publish();

		xls.closeDocument();
		xls = null;
		// ponemos avisar al GC de que debería liberar memoria aquí
		System.gc();

	}

	/**
	 * 
	 * @param xls
	 * @param lstFlujoHidrico
	 * @param curRow
	 * @param fecha
	 * @return
	 * @throws Exception
	 */
	private List<FlujoHidricoValor> recuperarDatosFlujosHidricos(XlsFacade xls, List<FlujoHidrico> lstFlujoHidrico, int curRow, Date fecha) throws Exception {

		// Returns null rather than an empty list when there are no flows; callers check for null.
		List<FlujoHidricoValor> lstValorFlujoHidrico = new ArrayList<FlujoHidricoValor>();
		if (lstFlujoHidrico != null && !lstFlujoHidrico.isEmpty()) {
			log.writeLine(Level.INFO, "\t\t\tRecuperada Lista de Flujos Hidricos ");
			for (FlujoHidrico fh : lstFlujoHidrico) {
				int columnFH = this.findColumna(xls, fh.getNombre());
				FlujoHidricoValor valorFh = new FlujoHidricoValor();
				valorFh.setFhId(fh.getId());
				valorFh.setFecha(fecha);
				valorFh.setValor(xls.getDouble(columnFH, curRow));
				lstValorFlujoHidrico.add(valorFh);

			}
		} else {
			// Callers treat null as "nothing to set".
			lstValorFlujoHidrico = null;
		}

		return lstValorFlujoHidrico;
	}

	/**
	 * 
	 * @param xls
	 *            Excel Facade de importación
	 * @param lstAcuiferos
	 *            Lista de acuíferos.
	 * @param curRow
	 * @param fecha
	 *            Fecha del día de la hoja.
	 * @return
	 * @throws Exception
	 */
	private List<AcuiferoValor> recuperarDatosAcuiferos(XlsFacade xls, List<Acuifero> lstAcuiferos, int curRow, Date fecha) throws Exception {
		List<AcuiferoValor> lstValorAcuiferos = new ArrayList<AcuiferoValor>();
		log.writeLine(Level.INFO, "\t\t\tRecuperada Lista de Acuiferos ");
		if (lstAcuiferos != null && !lstAcuiferos.isEmpty()) {

			for (Acuifero acuifero : lstAcuiferos) {
				log.writeLine(Level.INFO, "\t\t\tRecuperar dato de acuifero " + acuifero.getNombre());
				// Recupero la columna para cada acuifero
				int columnAcuifero = this.findColumna(xls, acuifero.getNombre());
				AcuiferoValor valorAcuifero = new AcuiferoValor();
				valorAcuifero.setAcuId(acuifero.getId());
				valorAcuifero.setFecha(fecha);
				valorAcuifero.setValor(xls.getDouble(columnAcuifero, curRow));
				lstValorAcuiferos.add(valorAcuifero);
			}

		} else {
			lstValorAcuiferos = null;
		}
		return lstValorAcuiferos;
	}

	/**
	 * Recuperar el valor del almacenamiento del suelo ini.
	 * 
	 * @param sales
	 * @param xls
	 * @throws Exception
	 */
	private void leerParametroAlmSueloIni(CdcSales sales, XlsFacade xls) throws Exception {
		// Reads row 5, the same row as the per-acuífero initial values.
		if (this.columnaAlmSuelo == 0)
			this.columnaAlmSuelo = this.findColumna(xls, "Almac. Suelo");

		sales.setAlSuelo_ini(xls.getDouble(columnaAlmSuelo, 5));
	}

	/**
	 * Recupera los parametros A y B de la tabla sales
	 * 
	 * @param curRow
	 * @param tipoParametro
	 * @param sales
	 * @param xls
	 * @throws Exception
	 */
	private void leerParametrosSales(int curRow, char tipoParametro, CdcSales sales, XlsFacade xls) throws Exception {
		// Definir un array de 5 elementos
		double data[] = new double[5];
		// Values are stored in a fixed order (rain, irrigation, PEA, ET, soil) into indexes 0 to
		// 4, which the setters below rely on.
		int num = 0;
		// P(lluvia)
		data[num] = xls.getDouble(this.findColumna(xls, "LLUVIA"), curRow);
		num++;
		// Riego
		data[num] = xls.getDouble(this.findColumna(xls, "RIEGO"), curRow);
		num++;
		// PEA
		data[num] = xls.getDouble(this.findColumna(xls, "PEA"), curRow);
		num++;
		// ET
		data[num] = xls.getDouble(this.findColumna(xls, "ET"), curRow);
		num++;
		// Almac. Suelo ini
		if (this.columnaAlmSuelo == 0)
			this.columnaAlmSuelo = this.findColumna(xls, "Suelo");

		data[num] = xls.getDouble(this.columnaAlmSuelo, curRow);
		// salvar entre parametro a y b.
		if (tipoParametro == 'a') {
			sales.setP_a(data[0]);
			sales.setRiego_a(data[1]);
			sales.setPea_a(data[2]);
			sales.setEt_a(data[3]);
			sales.setAlSuelo_a(data[4]);
		} else {
			sales.setP_b(data[0]);
			sales.setRiego_b(data[1]);
			sales.setPea_b(data[2]);
			sales.setEt_b(data[3]);
			sales.setAlSuelo_b(data[4]);
		}
	}

	/**
	 * Devuelve la columna donde se encuentra el texto en cuestion. En caso de no encontrarlo lanza una excepción.
	 * 
	 * @param xls
	 * @param nombreColumna
	 * @return Columna excel correspondiente al texto en cuestion.
	 */
	private int findColumna(XlsFacade xls, String nombreColumna) throws Exception {
		// De momento busca solo en 1
		int index = 0;
		// Se recorren las columnas hasta un máximo de 100.
		while (index < 100) {
			// Scans header row 1, columns 0 to 99, for an exact, case-sensitive match and returns
			// the first one.
			if (xls.getString(index, 1) != null) {
				if (xls.getString(index, 1).equals(nombreColumna)) {
					return index;
				} else {
					index++;
				}
			} else {
				index++;
			}
		}
		throw new Exception("La columna " + nombreColumna + " no está en la cabecera de la hoja " + xls.getSheetName() + ".");
	}
}
