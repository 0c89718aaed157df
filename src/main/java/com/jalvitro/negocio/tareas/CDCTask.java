/*
 * Runs a contaminant balance in the background and writes its results to the database and to Excel
 * workbooks, reporting progress to a Swing text area. doInBackground runs up to three phases in
 * order. First, realizarCalculo runs for each selected variable: it stores initial soil and
 * aquifer storage, then one row per day, and commits once per hydrological year. Next, generarBDC
 * writes the daily workbook. Last, generarAgrupado writes one grouped workbook per grouping. The
 * fields db, isError, currentOp and xlsCDC are set during the run and read afterwards by done and
 * limpiarDatos to roll back, report and delete a partial file. Every message passes through
 * writeMsg into the project log and, unless its level is ALL, through publish to process, which
 * appends it to the console.
 */
package com.jalvitro.negocio.tareas;

import com.jalvitro.model.dao.AcuiferoDAO;
import com.jalvitro.model.dao.BDCAcuiferoDAO;
import com.jalvitro.model.dao.BDCContaminanteDAO;
import com.jalvitro.model.dao.BDCVarDAO;
import com.jalvitro.model.dao.BhdAguaDAO;
import com.jalvitro.model.dao.BhdCultivoDAO;
import com.jalvitro.model.dao.BhdDAO;
import com.jalvitro.model.dao.CdcAcuiferoDAO;
import com.jalvitro.model.dao.CdcDAO;
import com.jalvitro.model.dao.CdcDataDAO;
import com.jalvitro.model.dao.CdcSalesAcuiferoDAO;
import com.jalvitro.model.dao.CdcSalesDAO;
import com.jalvitro.model.dao.CdcSalesFlujoHidricoDAO;
import com.jalvitro.model.dao.FlujoHidricoDAO;
import com.jalvitro.model.dao.VBhaDAO;
import com.jalvitro.model.data.CDCForm;
import com.jalvitro.model.data.ContaminanteAgrupado;
import com.jalvitro.model.db.Acuifero;
import com.jalvitro.model.db.BDCAcuifero;
import com.jalvitro.model.db.BDCContaminante;
import com.jalvitro.model.db.BDCFlujo;
import com.jalvitro.model.db.BDCVar;
import com.jalvitro.model.db.BHDAgua;
import com.jalvitro.model.db.BHDAnual;
import com.jalvitro.model.db.BHDCultivo;
import com.jalvitro.model.db.Cdc;
import com.jalvitro.model.db.CdcAcuifero;
import com.jalvitro.model.db.CdcDataDias;
import com.jalvitro.model.db.CdcSales;
import com.jalvitro.model.db.CdcSalesAcuifero;
import com.jalvitro.model.db.CdcSalesFlujoHidrico;
import com.jalvitro.model.db.Cultivo;
import com.jalvitro.model.db.FlujoHidrico;
import com.jalvitro.model.db.Geo;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.negocio.CdcBL;
import com.jalvitro.negocio.calculos.CalculoCDC;
import com.jalvitro.util.DBServer;
import com.jalvitro.util.LogProyecto;
import com.jalvitro.util.Utilidades;
import com.jalvitro.util.XlsFacade;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.swing.JTextArea;

import org.jdesktop.swingworker.SwingWorker;

/**
 * The result type is never used because doInBackground returns null on every path. The
 * intermediate String values are the console lines that writeMsg publishes.
 */
public class CDCTask extends SwingWorker<List<String>, String> {

    /**
     * Name of the one database transaction. realizarCalculo opens and commits it under this name,
     * and done uses the same name to check for an open transaction and roll it back.
     */
    private static final String __TXNAME = "CDC_TASK";

    /**
     * Target of process, which appends the timestamped messages to it.
     */
    private final JTextArea consola;
    /**
     * Holds the run's options: dates, variables, flags for already calculated, forced calculation
     * and report generation, and the groupings. setTodoCalculado writes back to it.
     */
    private final CDCForm form;
    private final CalculoCDC calculo;
    /**
     * Built in the constructor. It is not read anywhere in the methods that follow.
     */
    private final CdcBL infBL;
    /**
     * Project log opened for the active project. done terminates it, and writeMsg writes to it
     * only while it is open.
     */
    private final LogProyecto log;

    /**
     * Stays null until doInBackground fetches the instance, so done checks for null before it
     * looks at the transaction.
     */
    private DBServer db;
    /**
     * Set only in the catch of doInBackground, and only when the task was not cancelled. done and
     * limpiarDatos read it to decide between error handling and a normal finish.
     */
    private boolean isError = false;
    /**
     * Label of the phase in progress. done puts it in the error message, so each phase and each
     * daily step updates it before doing work.
     */
    private String currentOp = null;

    /**
     * Path of the daily workbook, set by generarBDC. limpiarDatos deletes that file when the run
     * was cancelled or failed. Grouped workbooks are not tracked here.
     */
    private String xlsCDC = null;

    /**
     * The log name comes from Aplicacion.getProyectoActivo(), so a project must be active when the
     * task is constructed, not merely when it runs.
     */
    public CDCTask(CDCForm form, JTextArea consola) {
        this.consola = consola;
        this.form = form;
        this.calculo = new CalculoCDC();
        this.infBL = new CdcBL();
        this.log = LogProyecto.getInstance(Aplicacion.getProyectoActivo().getNombre(), "bas");
    }

    @Override
    protected synchronized List<String> doInBackground() throws Exception {
        this.currentOp = "inicializando";
        try {
            this.db = DBServer.getInstance();

            if (!isCancelled()) {
                //copia local del fecha inicio para no modificarla
                Calendar fechaIni = (Calendar) this.form.getFechaIni().clone();

                // With no variable list the calculation phase is skipped, but the daily and
                // grouped report phases can still run on data stored earlier.
                if (this.form.getVariables() != null) {
                    for (String varSel : this.form.getVariables()) {
                        if (isCancelled()) {
                            break;
                        }
                        // Each variable's state is looked up in the form's map. A variable marked
                        // true is skipped unless forced calculation is on. For example, NO3-
                        // marked true with forcing off is skipped, while SALES marked false is
                        // recalculated.
                        boolean todoCalculado = this.form.getCalculado().get(varSel);
                        if (todoCalculado && !this.form.isForzarCalculo()) {
                            continue;
                        }

                        this.currentOp = "Cálculando balance contaminates";

                        this.setProgress(0);
                        this.writeMsg(Level.INFO, "Calculando balance de contaminantes.");
                        // Sends a text_label property change so listeners can update a status
                        // label. The old value is always the empty string.
                        this.firePropertyChange("text_label", "", "Calculando Balance de Contaminantes");
                        // The same fechaIni clone goes to every variable. realizarCalculo copies
                        // it before advancing, so each variable starts again from the start date.
                        this.realizarCalculo(fechaIni, varSel);
                    }
                    this.setProgress(100);
                    // A cancel here skips both report phases. The finally block still runs before
                    // null is returned.
                    if (isCancelled()) {
                        return null;
                    }
                } else {
                    this.writeMsg(Level.INFO, "Cálculo de balance omitido.");
                }

                if (this.form.isGenerarCDC()) {
                    this.currentOp = "Generando informe  diario contamaninantes";
                    this.setProgress(0);
                    this.writeMsg(Level.INFO, "Generando informe diaro de contaminantes.");
                    this.firePropertyChange("text_label", "", "Generando informe diario de contaminates");
                    // The form is marked fully calculated right after the daily workbook is
                    // written, and that flag is what lets the grouped phase below run.
                    this.generarBDC();

                    //marcar como todo calculado
                    this.form.setTodoCalculado(true);
                    this.setProgress(100);
                    if (isCancelled()) {
                        return null;
                    }
                }

                // los informes agrupados necesitan todos los calculos anteriores
                if (this.form.getAgrupacion() != null && this.form.isTodoCalculado()) {
                    // When the daily workbook is not generated, the grouped phase runs only if the
                    // form already carried the fully-calculated flag.
                    this.currentOp = "Generando informes agrupados de contaminantes";
                    this.setProgress(0);
                    this.writeMsg(Level.INFO, "Generando informes agrupados de contaminantes.");
                    this.firePropertyChange("text_label", "", "Generando informes agrupados de contaminantes");
                    this.generarAgrupado(this.form.getVariables());
                    this.setProgress(100);
                }
            }
        } catch (Exception e) {
            // Exceptions thrown after a cancel are not flagged as errors. done then reports a user
            // cancel instead of an error and still rolls back.
            if (!isCancelled()) {
                this.isError = true;
                this.log.writeLine(Level.SEVERE, "error haciendo calculos " + e.getMessage());
                Utilidades.writeInLogs(e);
            }
            return null;
        } finally {
            // Runs after success, failure and cancel alike.
            this.firePropertyChange("text_label", "", "Realizando tareas de finalización.");
            this.writeMsg(Level.INFO, "Realizando tareas de finalización.");
            this.limpiarDatos();
        }

        return null;
    }

    @Override
    protected synchronized void done() {
        // A cancel calls done() at once; synchronized with doInBackground, it waits for the worker
        // to stop before it rolls back.
        // Rollback only happens when the run failed or was cancelled and a transaction is still
        // open. A normal run has already committed in realizarCalculo.
        if (this.db != null && this.db.isActiveTransaction(CDCTask.__TXNAME) && (this.isError || this.isCancelled())) {
            this.db.rollbackTransaction(CDCTask.__TXNAME);
        }

        // The messages are checked in priority order: error first, then cancel, then normal
        // completion.
        if (this.isError) {
            this.writeMsg(Level.SEVERE, "Cálculo de Balance cancelado debido a un error durante la operación: " + this.currentOp + ".\r\n\t\tConsulte el log de la operación para más detalles.");
        } else if (this.isCancelled()) {
            this.writeMsg(Level.WARNING, "Cálculo de Balance cancelado por el usuario.");
        } else {
            this.writeMsg(Level.INFO, "Cálculo de Balance finalizado.");
        }
        // The log is terminated after the final message. Any later writeMsg call skips the log
        // because isOpen is checked there.
        this.log.terminate();
        System.gc();
    }

    @Override
    protected void process(List<String> chunks) {
        StringBuilder sb = new StringBuilder();
        for (String line : chunks) {
            sb.append(Aplicacion.sdfConsola.format(new Date()))
                    .append(line).append(System.getProperty("line.separator"));
        }

        this.consola.append(sb.toString());
    }

    /**
     * Level.ALL marks a log-only message: it goes to the project log if open but is never
     * published to the console. Every other level reaches both.
     */
    private void writeMsg(Level lvl, String msg) {
        if (this.log.isOpen()) {
            this.log.writeLine(lvl, msg);
        }
        if (!Level.ALL.equals(lvl)) {
            this.publish(msg);
        }
    }

    /**
     * Converts a count into a percentage with integer division. For example, 50 of 200 gives 25, a
     * total of 0 gives 100, and anything above 100 is capped at 100, which matters because the
     * callers' totals are estimates. publish with no chunks adds no console text.
     */
    private void actualizarProgreso(int procesado, int total) {
        int actualPgr = total > 0 ? (procesado * 100) / total : 100;
        if (actualPgr > 100) {
            actualPgr = 100;
        }
        this.setProgress(actualPgr);
        this.publish();
    }

    /**
     * Deletes the file only when the run was cancelled or failed and a daily workbook path was
     * actually set. A normal run keeps the file.
     */
    private void limpiarDatos() {
        if ((this.isCancelled() || this.isError) && this.xlsCDC != null && this.xlsCDC.length() > 0) {
            new File(this.xlsCDC).delete();
        }
    }

    /**
     * Recomputes one variable (hoja). It first loads the independent flows, the aquifers and, for
     * SALES only, the per-flow and per-aquifer parameters. It then replaces the variable's BDCVar
     * record, stores initial aquifer storage, and writes one contaminant row per day from the
     * start date to the end date inclusive. The shared transaction is committed at each
     * hydrological-year change and once at the end, so a cancel loses only the year still open.
     */
    private void realizarCalculo(Calendar fechaIni, String varCalculo) throws Exception {
        this.writeMsg(Level.INFO, "Realizando operaciones previas al cálculo.");
        // The transaction must exist before any write. A failure becomes an exception, which
        // doInBackground turns into isError.
        if (!this.db.createTransaction(CDCTask.__TXNAME)) {
            throw new Exception("No se ha podido inicializar una transacción.");
            
        }

        BhdAguaDAO bhaDAO = new BhdAguaDAO();
        CdcSalesDAO cdcSalesDAO = new CdcSalesDAO();
        CdcDataDAO cdcDataDAO = new CdcDataDAO();
        
        //valor auxiliar para recorrer todas las fechas
        Calendar fechaActual = Calendar.getInstance();
        // Works on its own calendar, so the fechaIni passed in stays unchanged for the next
        // variable.
        fechaActual.setTimeInMillis(fechaIni.getTimeInMillis());

        // Hydrological year numbers bracket the run. Their difference weights the progress total,
        // and anyoHidroActual drives the per-year commits and the NF value.
        int anyoIni = Utilidades.getAnyoHidrologico(fechaActual);
        int anyoHidroActual = anyoIni;
        int anyoFin = Utilidades.getAnyoHidrologico(this.form.getFechaFin());
        
        this.writeMsg(Level.ALL, "Recogiendo datos de flujos hidricos " + "independientes.");
        FlujoHidricoDAO fhDAO = new FlujoHidricoDAO();
        FlujoHidrico fhFiltro = new FlujoHidrico();
        fhFiltro.setProId(this.form.getProyecto().getId());
        
        // One filter object serves both queries: it is set to 'E' for incoming flows here and
        // changed to 'S' for outgoing flows below.
        fhFiltro.setEs('E');
        List<FlujoHidrico> fhEntrada = fhDAO.listar(fhFiltro);
        // A null or empty result becomes an empty list, so the loops and the daily DAO reads below
        // always get a non-null list.
        if (fhEntrada == null || fhEntrada.isEmpty()) {
            fhEntrada = new ArrayList<>();
            this.writeMsg(Level.INFO, "No hay flujos hídricos independientes de entrada.");
        }

        fhFiltro.setEs('S');
        List<FlujoHidrico> fhSalida = fhDAO.listar(fhFiltro);
        if (fhSalida == null || fhSalida.isEmpty()) {
            fhSalida = new ArrayList<>();
            this.writeMsg(Level.INFO, "No hay flujos hídricos independientes de salida.");
        }

        fhDAO = null;
        

        // RECUPERAR ACUIFEROS
        this.writeMsg(Level.INFO, "Recuperando los datos de los Acuiferos");
        AcuiferoDAO acuiferosDAO = new AcuiferoDAO();        
        List<Acuifero> lstAcuiferos = acuiferosDAO.listar(this.form.getProyecto().getId());

        // las listas de parametros solo se rellenan en caso de ser sales,
        // si no quedan sin inicializar
        
        CdcSales salesParams = cdcSalesDAO.leer(this.form.getProyecto().getId());
        List<CdcSalesFlujoHidrico> fhEntradaParams = null;
        List<CdcSalesFlujoHidrico> fhSalidaParams = null;
        List<CdcSalesAcuifero> lstAcuiParams = null;
        // Only SALES builds the parameter lists. For every other variable they stay null and are
        // never read.
        if (varCalculo.equals("SALES")) {
            fhEntradaParams = new ArrayList<>();
            fhSalidaParams = new ArrayList<>();

            this.writeMsg(Level.INFO, "Recorrer FHE y recuperar parametros param a, b y datos.");
            for (FlujoHidrico itemFHE : fhEntrada) {
                CdcSalesFlujoHidricoDAO saleFHEDAO = new CdcSalesFlujoHidricoDAO();
                this.writeMsg(Level.INFO, "LLamada recupera parametros FHE de . " + String.valueOf(salesParams.getId()) + " --" + String.valueOf(itemFHE.getId()));
                // Parameters are keyed by the sales record id and the flow id. The flow's name is
                // copied onto the result, and the list keeps the same order as fhEntrada.
                CdcSalesFlujoHidrico salesFHE = saleFHEDAO.leer(salesParams.getId(), itemFHE.getId());
                this.writeMsg(Level.INFO, "Recuperados parametros FHE. " + itemFHE.getNombre());
                salesFHE.setNombre(itemFHE.getNombre());
                fhEntradaParams.add(salesFHE);
            }

            this.writeMsg(Level.INFO, "Recorrer FHS y recuperar parametros param a, b y datos.");
            for (FlujoHidrico itemFHS : fhSalida) {
                CdcSalesFlujoHidricoDAO saleFHSDAO = new CdcSalesFlujoHidricoDAO();
                CdcSalesFlujoHidrico salesFHS = saleFHSDAO.leer(salesParams.getId(), itemFHS.getId());
                salesFHS.setNombre(itemFHS.getNombre());
                this.writeMsg(Level.INFO, "Recuperados parametros FHS. " + itemFHS.getNombre());
                fhSalidaParams.add(salesFHS);
            }

            lstAcuiParams = new ArrayList<>();
            this.writeMsg(Level.INFO, "Recorrer Acuiferos y recuperar parametros param a, b y datos.");
            for (Acuifero itemAcui : lstAcuiferos) {
                CdcSalesAcuiferoDAO salesAcuiDAO = new CdcSalesAcuiferoDAO();
                // The same pattern applies to aquifers: keyed by sales id and aquifer id, with the
                // aquifer name copied onto each parameter record.
                CdcSalesAcuifero salesAcui = salesAcuiDAO.leer(salesParams.getId(), itemAcui.getId());
                salesAcui.setAcuNombre(itemAcui.getNombre());
                this.writeMsg(Level.INFO, "Recuperados parametros Acuifero. " + itemAcui.getNombre());
                lstAcuiParams.add(salesAcui);
            }

        }

        // Header record for this variable and project. Its generated id links the aquifer storage
        // rows and every daily row written below.
        BDCVar bdcVar = new BDCVar();

        bdcVar.setHoja(varCalculo);
        bdcVar.setProId(this.form.getProyecto().getId());

        //recuperar datos iniciales diferente si es para sales o no. 
        double almSuelo = 0;
        Cdc cdcData = null;

        // DOS FLUJOS DIFERENTES 
        if (varCalculo.equals("SALES")) {
            almSuelo = calculo.calcularCDCSalesAlmSueloIni(this.form.getProyecto().getId(),salesParams);
        } else {
            CdcDAO cdcDAO = new CdcDAO();
            cdcData = cdcDAO.leer(this.form.getProyecto().getId(), varCalculo);
            almSuelo = calculo.calcularCDCAlmSueloIni(this.form.getProyecto().getId(), cdcData,varCalculo);
        }
        bdcVar.setAlm_suelo(almSuelo);

        BDCVarDAO bdcVarDAO = new BDCVarDAO();
        
        //eliminar previamente la hoja calculada si existe
        //debido a que si se calculan por separado las hojas
        //se duplicaran.        
        bdcVarDAO.eliminar(this.form.getProyecto().getId(),varCalculo);        
        
        this.writeMsg(Level.INFO, "Antes de grabar los datos de BCDVar de ALM Suelo Inicial" + bdcVar.getHoja());
        // crear returns the stored record, and it is reassigned here because its id is needed for
        // every later row.
        bdcVar = bdcVarDAO.crear(bdcVar);

        this.writeMsg(Level.INFO, "Valor antes del bucle de bdc_var_id " + String.valueOf(bdcVar.getId()));

        double almAcui = 0;

        // si es sales se agregan los parametros de sales
        // si es sales realizar el calculo con parametrso sales otro diferente
        if (varCalculo.equals("SALES")) {
            this.writeMsg(Level.INFO, "Recorrer Parametrso Sales Acuifero para Almacenamiento inicial ");
            for (CdcSalesAcuifero itemAcui : lstAcuiParams) {
                AcuiferoDAO acuiDAO = new AcuiferoDAO();
                // Each aquifer is read again by id so the sales storage calculation receives the
                // full Acuifero together with its parameters.
                Acuifero acui = acuiDAO.leer(itemAcui.getAcuId());
                this.writeMsg(Level.INFO, "Alm Inicial de SALES para el Acuifero " + acui.getNombre());

                BDCAcuifero bdcAcui = new BDCAcuifero();
                this.writeMsg(Level.INFO, "Valor EN del bucle de bdc_var_id " + String.valueOf(bdcVar.getId()));
                // The BDCAcuifero id field holds the BDCVar id, not a separate key. Each row is
                // identified by that id plus the aquifer id, and escribirBDCDiario later looks up
                // the initial value by exactly this pair.
                bdcAcui.setId(bdcVar.getId());
                bdcAcui.setAcuId(itemAcui.getAcuId());
                this.writeMsg(Level.INFO, "Antes de calcular el almacenamiento inicial con los parametros sales del acuifero " + acui.getNombre());
                almAcui = calculo.calcularCDCSalesAlmAcuifero(acui, itemAcui);

                bdcAcui.setValor(almAcui);

                BDCAcuiferoDAO bdcAcuiDAO = new BDCAcuiferoDAO();
                this.writeMsg(Level.INFO, "Grabar almacenamiento inicial sales Acuifero " + acui.getNombre());
                bdcAcui = bdcAcuiDAO.crear(bdcAcui);
            }

        } else {            
            this.writeMsg(Level.INFO, "Recorrer Acuifero para Almacenamiento inicial CDC ");
            for (Acuifero acui : lstAcuiferos) {
                BDCAcuifero bdcAcui = new BDCAcuifero();
                this.writeMsg(Level.INFO, "Valor EN del bucle de bdc_var_id " + String.valueOf(bdcVar.getId()));
                bdcAcui.setId(bdcVar.getId());
                bdcAcui.setAcuId(acui.getId());

                CdcAcuiferoDAO cdcAcuiDAO = new CdcAcuiferoDAO();
                // For non-SALES variables the aquifer parameters are keyed by the Cdc record id
                // and the aquifer id.
                CdcAcuifero cdcAcuifero = cdcAcuiDAO.leer(cdcData.getId(), acui.getId());
                this.writeMsg(Level.INFO, "Antes de calcular el almacenamiento inicial CDC del acuifero " + acui.getNombre());
                almAcui = calculo.calcularCDCAlmAcuifero(acui, cdcAcuifero, varCalculo);

                bdcAcui.setValor(almAcui);

                BDCAcuiferoDAO bdcAcuiDAO = new BDCAcuiferoDAO();
                this.writeMsg(Level.INFO, "Grabar almacenamiento inicial CDC Acuifero " + acui.getNombre());
                bdcAcui = bdcAcuiDAO.crear(bdcAcui);
            }
        }
        

        //datos para el progreso de la tarea
        
        //numero de dias 

        int procesado = 0;
        // The total is the whole-day difference between the dates plus one percent of it for each
        // hydrological year crossed, matching the extra increments added at each year change
        // below. For example, 730 days spanning a difference of 2 years gives percentTot 7 and a
        // total of 744.
        int totalProcesar = (int) (((this.form.getFechaFin().getTimeInMillis() - fechaIni.getTimeInMillis()) / 1000 / 60 / 60 / 24));
        int percentTot = totalProcesar / 100;
        totalProcesar += (percentTot * (anyoFin - anyoIni));        
        this.writeMsg(Level.INFO, "\t\t Cálculando CDC Contaminantes. " + varCalculo);

        double valorNF = 0;
        // Only NO3- gets an NF value: the annual result for the current hydrological year divided
        // by 365.0. Other variables store 0.
        if (varCalculo.equals("NO3-")) {
            valorNF = calculo.calcularNF(this.form.getProyecto().getId(),anyoHidroActual) / 365.0;
        }

        // The end date is inclusive. Cancellation is checked before each day, so a cancel stops
        // after the current day is stored.
        while (fechaActual.getTimeInMillis() <= this.form.getFechaFin().getTimeInMillis()
                && !this.isCancelled()) {
            this.currentOp = "calculo BDC Diario Variable " + varCalculo;
            this.writeMsg(Level.INFO, this.currentOp + " fecha " + Aplicacion.sdfFecha.format(fechaActual.getTime()));

            // The day's water balance is read, and its incoming and outgoing flows and its
            // aquifers are attached before the contaminant calculation uses it.
            BHDAgua bhdAgua = bhaDAO.leer(this.form.getProyecto().getId(),fechaActual.getTime());
            bhdAgua.setFlujosEntrada(bhaDAO.listarFlujos(bhdAgua.getId(),'E'));
            bhdAgua.setFlujosSalida(bhaDAO.listarFlujos(bhdAgua.getId(),'S'));
            this.writeMsg(Level.INFO, "Recuperar acuiferos de bhdAgua " + String.valueOf(bhdAgua.getId()));
            
            bhdAgua.setAcuiferos(bhaDAO.listarAcuiferos(bhdAgua.getId()));

            //obtener los datos necesarios para realizar el calculo.
            //       parametros, flujos hidricos, parametros cdcAcuifero,
            //       cdcSalesAcuifero, parametros CdcSalesFlujoHidricos 
            BDCContaminante bdcContaminante = null;

            if (varCalculo.equals("SALES")) {
                // The shared DAO's sheet is set before every read, so the daily data always come
                // from this variable's sheet.
                cdcDataDAO.SetHoja("SALES");
                CdcDataDias datosSalesDia = cdcDataDAO.leer(this.form.getProyecto().getId(), fechaActual.getTime(), fhEntrada, fhSalida, lstAcuiferos);

                bdcContaminante = this.calculo.calcularCDCSales(salesParams, datosSalesDia, bhdAgua, fhEntradaParams, fhSalidaParams, lstAcuiParams);
            } else {
                cdcDataDAO.SetHoja(varCalculo);
                CdcDataDias datosDia = cdcDataDAO.leer(this.form.getProyecto().getId(), fechaActual.getTime(), fhEntrada, fhSalida, lstAcuiferos);                
                bdcContaminante = this.calculo.calcularCDC(datosDia, bhdAgua, varCalculo);
            }

            // The calculator returns only the balance values, so the keys linking the row to the
            // variable, project, sheet and day are filled in here.
            bdcContaminante.setBdcVarId(bdcVar.getId());
            bdcContaminante.setProId(this.form.getProyecto().getId());
            bdcContaminante.setHoja(varCalculo);
            bdcContaminante.setFecha(fechaActual.getTime());
            bdcContaminante.setNf(valorNF);
            
            // Total storage is soil plus aquifer. For example, entradas 10, salidas 4, suelo 3 and
            // acuifero 1 give almacenamiento 4 and an esa of 2.
            double totalAlmacenamientos = bdcContaminante.getAlmSuelo() + bdcContaminante.getAlmAcuifero();
            bdcContaminante.setAlmacenamiento(totalAlmacenamientos);

            //             Entradas - Salidas - Almacenamiento
            double esa = bdcContaminante.getEntradas() - bdcContaminante.getSalidas() - bdcContaminante.getAlmacenamiento();
            bdcContaminante.setEsa(esa);
            
            BDCContaminanteDAO bdcContDAO = new BDCContaminanteDAO();
            bdcContaminante = bdcContDAO.crear(bdcContaminante);

            procesado++;

            // The date is advanced before the year check, so the check sees the next day to
            // process.
            fechaActual.add(Calendar.DAY_OF_YEAR, 1);
            // From October onward a new hydrological year is detected while the calendar year plus
            // one differs from the counter. For example, with the counter at 2000, advancing to 1
            // October 2000 gives 2001, which differs from 2000, so the year is committed and the
            // counter becomes 2001. The rest of October to December then compares 2001 with 2001
            // and does nothing.
            if (fechaActual.get(Calendar.MONTH) >= Calendar.OCTOBER 
                    && (fechaActual.get(Calendar.YEAR) + 1) != anyoHidroActual) {
                  //commitear datos cada anyho hidrologico  
                //antes de abrir una nueva transaccion, validar que se haya terminado ya los calculos
                if (!fechaActual.after(this.form.getFechaFin())) {
                    // Committing per year bounds the size of the open transaction and keeps
                    // finished years if a later year fails or is cancelled.
                    this.db.commitTransaction(CDCTask.__TXNAME);
                    this.db.createTransaction(CDCTask.__TXNAME);
                    anyoHidroActual++;
                    this.writeMsg(Level.INFO, "\tAño hidrológico en proceso: " + anyoHidroActual);
                    
                    if (varCalculo.equals("NO3-")) {
                        valorNF = calculo.calcularNF(this.form.getProyecto().getId(),anyoHidroActual) / 365.0;
                    }

                    //asumir que los calculos sumaran aproximadamente lo mismo 
                    //que el numero de años estudiados sobre el total  
                    procesado += percentTot;
                }

                //haciendo flush del log del proyecto
                this.log.flush();
            }

            this.actualizarProgreso(procesado, totalProcesar);
        }

        // On cancel the last year's rows stay uncommitted, and done rolls that transaction back.
        // Years committed earlier remain in the database.
        if (this.isCancelled()) {
            return;
        }

        this.db.commitTransaction(CDCTask.__TXNAME);
        
        this.writeMsg(Level.INFO, "Fin de los calculos y commit " + varCalculo);
    }

    /**
     * Builds one annual record per zone for the given hydrological year. It sums crop surfaces,
     * scales them to the part of the zone inside the study area, and creates or updates the record
     * together with its crop rows.
     */
    private void calcularBHDAnyoZona(
            List<Geo> zonas, Integer anyoHidro, BhdDAO bhdDAO, BhdCultivoDAO bhdCulDAO)
            throws Exception {

        this.writeMsg(Level.INFO, "\t\tCalculando superficies de la zona de estudio.");

        for (Geo zona : zonas) {
            //PASO 1. Calcular las superficies regable y regada
            double regable = 0;
            double regada = 0;
            double secano = 0;

            List<BHDCultivo> listaCultivos = new ArrayList<>();
            for (Cultivo c : zona.getCultivos()) {
                // Crops with no surface are left out of both the sums and the crop history.
                if (c.getSuperficie() == null) {
                    continue;
                }

                //sumar superficie regable y regada
                regable += c.getSuperficie();
                // Every crop counts as regable, but fallow (BARBECHO, compared in upper case) is
                // not counted as regada.
                if (!"BARBECHO".equals(c.getNombre().toUpperCase())) {
                    regada += c.getSuperficie();
                }

                //crear elemento del historico                    
                BHDCultivo bhdC = new BHDCultivo();
                bhdC.setCulId(c.getId());
                bhdC.setCulNombre(c.getNombre());
                bhdC.setValor(c.getSuperficie());

                listaCultivos.add(bhdC);
            }

            //si las superficies son mayores, sacar la proporcion par 
            //corregir las superficies.
            if (zona.getSupZona() >= zona.getSupDentro()) {
                regable = ((zona.getSupDentro() / zona.getSupZona()) * regable);
                regada = ((zona.getSupDentro() / zona.getSupZona()) * regada);
                secano = (zona.getSupDentro() - regada);
            }

            //PASO 2. crear el objeto y luego los asociados
            BHDAnual bhdZona = new BHDAnual();
            bhdZona.setProId(this.form.getProyecto().getId());
            bhdZona.setGeoId(zona.getId());
            bhdZona.setZona(zona.getZona());
            bhdZona.setComarca(zona.getComarca());
            bhdZona.setAnyo(anyoHidro);
            bhdZona.setSupDentro(zona.getSupDentro());
            bhdZona.setSupRegable(regable);
            bhdZona.setSupRegada(regada);
            bhdZona.setSupNoRegada(secano);
            bhdZona.setSupTotal(zona.getSupZona());

            //asociacion de cultivos y otros datos
            bhdZona.setCultivos(listaCultivos);

            //crear o actualizar el registro del bhda            
            bhdZona = bhdDAO.crearOActualizar(bhdZona);
            for (BHDCultivo c : listaCultivos) {
                c.setBhdId(bhdZona.getId());
                bhdCulDAO.crearOActualizar(c);
            }
        }
    }
    
    /**
     * Writes the daily workbook to informes/"BCD - <start> a <end> - <project>.xls" under the
     * project folder. An existing file with that name is first renamed to the first free "
     * (oldN).xls" name, and the new workbook is then created at the original path.
     */
    private void generarBDC() throws Exception {
        this.writeMsg(Level.ALL, "Creando archivo BCD");
        StringBuilder sb = new StringBuilder(this.form.getProyecto().getRutaProyecto())
                .append(System.getProperty("file.separator"))
                .append("informes").append(System.getProperty("file.separator"))
                .append("BCD - ").append(Aplicacion.sdfFichero.format(this.form.getFechaIni().getTime()))
                .append(" a ").append(Aplicacion.sdfFichero.format(this.form.getFechaFin().getTime()))
                .append(" - ").append(this.form.getProyecto().getNombre())
                .append(".xls");
        this.xlsCDC = sb.toString();
        sb.delete(0, sb.length());
        sb = null;
        
        File f = null;
        
        if((f = new File(this.xlsCDC)).exists()) {
            //primero renombrar el archivo existente como old
            
            //buscar desde 1 hasta que no exista un archivo
            int i = 1;
            File fAux = null;
            while((fAux = new File(this.xlsCDC.replace(".xls", " (old" + (i++) + ").xls"))).exists());
            // f still points to the original path after the rename, so XlsFacade below creates the
            // new workbook under the standard name.
            f.renameTo(fAux);
            fAux = null;
        }

        XlsFacade xls = new XlsFacade(f, true);
        BDCContaminanteDAO bdcDAO = new BDCContaminanteDAO();

        try {
            int numAnual = 8;
            // A fixed total of 373 steps. escribirBDCDiario counts one step per day across all
            // sheets, so a 730-day run reaches 100% at day 373 and stays there through the clamp
            // in actualizarProgreso.
            int totalProgress = (numAnual + 365);

            this.writeMsg(Level.ALL, "Escribiendo datos BDC anuales.");
            this.escribirBDCDiario(xls, bdcDAO, 0, totalProgress);
        } finally {
            bdcDAO = null;
            this.writeMsg(Level.ALL, "Finalizado. Cerrando el libro.");
            xls.closeDocument();
            xls = null;
        }
    }

  
    /**
     * Writes one sheet per stored variable of the project that is also selected in the form. Row 0
     * holds a unit note, row 1 the header, the next row the initial storage ("Inicio"), and then
     * one row per day. Data cells are placed by finding the header text on row 1, so a value lands
     * in the column whose header equals its flow or aquifer name.
     */
    private void escribirBDCDiario
            (XlsFacade xls, BDCContaminanteDAO bdcDAO,
                    int currentProgress, int totalProgress)
            throws Exception {
        
        //traer los valores de la variable con los datos de almacenamiento inicial
        BDCVar bdcVar = new BDCVar();
        bdcVar.setProId(this.form.getProyecto().getId());

        BDCVarDAO bdcVarDAO = new BDCVarDAO();
        List<BDCVar> lstBDCVar = bdcVarDAO.listar(bdcVar);
        List<String> variables = this.form.getVariables();
        
        boolean escribir = false;
        
        for (BDCVar varHoja : lstBDCVar) {
            // Reset for each stored variable. It becomes true only when the variable's sheet name
            // matches a selected variable.
            escribir = false;
            
            for (String varSelec: variables) {
                this.writeMsg(Level.ALL, "Comprobando si hay que generar hoja " + varHoja.getHoja() + " con " + varSelec);
                if (varHoja.getHoja().equals(varSelec)) {
                    escribir = true;
                    break;
                }
            }
            
            if (escribir) { //escribir datos
                // Each sheet is appended after the existing ones, so sheet order follows the order
                // of lstBDCVar.
                xls.createSheet(varHoja.getHoja(), xls.getNumberOfSheets());
                this.writeMsg(Level.ALL, "Generando cabecera BDC, hoja " + varHoja.getHoja());
                
                xls.addText("La información de esta hoja esta en kg", xls.getNoteCellFormat());
                xls.setCursorLoc(1, 1);
 
                xls.addText("Dia", xls.getTitleCellFormat(), 2);
                xls.setColumnWidth(xls.getCol() - 1, 10);

                if (varHoja.getHoja().equals("SALES")) {
                    xls.addText("SALINIDAD CUENCA", xls.getTitleCellFormat(), 2);
                    xls.setColumnWidth(xls.getCol() - 1, 18);
                }
                
                if (varHoja.getHoja().equals("NO3-")) {
                    xls.addText("NF", xls.getTitleCellFormat(), 2);
                    xls.setColumnWidth(xls.getCol() - 1,7);
                }

                xls.addText("", xls.getTitleCellFormat(), 2);
                xls.addText("LLUVIA", xls.getTitleCellFormat(), 2);
                xls.setColumnWidth(xls.getCol() - 1, 7);

                xls.addText("RIEGO", xls.getTitleCellFormat(), 2);

                //1ro listar los flujos hidricos de entrada si existen
                FlujoHidricoDAO fhDAO = new FlujoHidricoDAO();
                FlujoHidrico fhFiltro = new FlujoHidrico();
                fhFiltro.setProId(this.form.getProyecto().getId());

                fhFiltro.setEs('E');
                List<FlujoHidrico> fhEntrada = fhDAO.listar(fhFiltro);
                if (fhEntrada != null && !fhEntrada.isEmpty()) {
                    for (FlujoHidrico entrada : fhEntrada) {
                        xls.addText(entrada.getNombre(), xls.getTitleCellFormat(), 2);
                    }
                }

                if (fhEntrada == null || fhEntrada.isEmpty()) {
                    xls.moveCursor(2);
                }

                xls.addText("", xls.getTitleCellFormat(), 2);
                xls.addText("PEA", xls.getTitleCellFormat(), 2);
                xls.addText("ET", xls.getTitleCellFormat(), 2);

                fhFiltro.setEs('S');
                List<FlujoHidrico> fhSalida = fhDAO.listar(fhFiltro);
                if (fhSalida != null && !fhSalida.isEmpty()) {
                    for (FlujoHidrico salida : fhSalida) {
                        xls.addText(salida.getNombre(), xls.getTitleCellFormat(), 2);
                    }
                } else {
                    xls.moveCursor(2);
                }

                xls.addText("", xls.getTitleCellFormat(), 2);
                AcuiferoDAO acuiferosDAO = new AcuiferoDAO();
                List<Acuifero> lstAcuiferos = acuiferosDAO.listar(this.form.getProyecto().getId());
                if (lstAcuiferos != null && !lstAcuiferos.isEmpty()) {
                    for (Acuifero acuifero : lstAcuiferos) {
                        xls.addText(acuifero.getNombre(), xls.getTitleCellFormat(), 2);
                    }
                } else {
                    xls.moveCursor(2);
                }
                xls.addText("", xls.getTitleCellFormat(), 2);
                xls.addText("Suelo", xls.getTitleCellFormat(), 2);
                xls.addText("", xls.getTitleCellFormat(), 2);
                
                // Freezes the panes so the day column and the header stay visible while scrolling.
                xls.inmobilizePanel(2, 2);
            
                // fila con el almacenamiento inicial
                xls.setCursorLoc(1, xls.getRow() + 1);
                xls.addText("Inicio", 2);

                Double totalAcui = 0D;
                
                //iterar los acuiferos y recuperar los datos de cada uno.
                for (Acuifero acuifero : lstAcuiferos) {
                    BDCAcuifero acuiBDC = new BDCAcuifero();
                    acuiBDC.setAcuId(acuifero.getId());
                    // Looks up the initial storage by BDCVar id and aquifer id, the same pair
                    // realizarCalculo used when storing it. The first row returned is used, so at
                    // least one row must exist.
                    acuiBDC.setId(varHoja.getId());
                    BDCAcuiferoDAO bdcAcuiDAO = new BDCAcuiferoDAO();
                    List<BDCAcuifero> dataAcuiACT = bdcAcuiDAO.listar(acuiBDC);
                    BDCAcuifero acuiData= dataAcuiACT.get(0);
                    
                    Double valorInicial = acuiData.getValor();
                    totalAcui = totalAcui + valorInicial;
                    
                    xls.setCursorCol(xls.findColOnRow(1, acuifero.getNombre()));
                    xls.addNumber(valorInicial, 2);
                    
                }
                
                double almSueloIni = varHoja.getAlm_suelo();
                
                xls.setCursorCol(xls.findColOnRow(1, "Suelo"));                
                xls.addNumber(almSueloIni, 2);

                //va el recuento de la lista de bdc
                //iteramos para generar en el xls cada linea del bdc.
                
                Calendar fechaDesde = (Calendar) this.form.getFechaIni().clone();
                Calendar fechaHasta = (Calendar) this.form.getFechaFin().clone();
                
                
                
                while (!this.isCancelled()
                        && (fechaDesde.getTimeInMillis()) <= fechaHasta.getTimeInMillis()) {
                    //traemos la linea de datos, al recuperar agrupamos acuiferos y
                    //flujos hidricos
                    BDCContaminante fila = bdcDAO.leer(this.form.getProyecto().getId(),
                            fechaDesde.getTime(), varHoja.getId(), fhEntrada, fhSalida, lstAcuiferos);

                    //columna uno, fecha (X)
                    String fecha = "";
                    xls.setCursorLoc(1, xls.getRow() + 1);

                    fecha = Aplicacion.sdfFecha.format(fila.getFecha());

                    xls.addText(fecha, 2);

                    if (varHoja.getHoja().equals("SALES")) {
                        xls.addNumber(fila.getSalinidadCuenca(), 2);
                    }
                    
                    if (varHoja.getHoja().equals("NO3-")) {
                        xls.addNumber(fila.getNf(), 2);
                    }

                    //volver a buscar el encabezado la columna LLUVIA
                    xls.setCursorCol(xls.findColOnRow(1, "LLUVIA"));

                    // Rain and irrigation are written into adjacent cells, matching the header,
                    // where RIEGO follows LLUVIA directly.
                    xls.addNumber(fila.getValorP(), 2);
                    xls.addNumber(fila.getValorR(), 2);
                    for (BDCFlujo entrada : fila.getFlujosEntrada()) {
                        xls.setCursorCol(xls.findColOnRow(1, entrada.getFlhNombre()));
                        xls.addNumber(entrada.getValor(), 2);
                    }

                    xls.setCursorCol(xls.findColOnRow(1, "PEA"));
                    // PEA and ET are likewise adjacent in the header, so only PEA needs a lookup.
                    xls.addNumber(fila.getValorPEA(), 2);
                    xls.addNumber(fila.getValorETC(), 2);
                    for (BDCFlujo salida : fila.getFlujosSalida()) {
                        xls.setCursorCol(xls.findColOnRow(1, salida.getFlhNombre()));
                        xls.addNumber(salida.getValor(), 2);
                    }

                    for (BDCAcuifero acuifero : fila.getAcuiferos()) {
                        xls.setCursorCol(xls.findColOnRow(1, acuifero.getAcuNombre()));
                        xls.addNumber(acuifero.getValor(), 2);
                    }

                    xls.setCursorCol(xls.findColOnRow(1, "Suelo"));
                    xls.addNumber(fila.getAlmSuelo(), 2);               

                    // The counter carries on across sheets because it is a local that keeps
                    // increasing for every variable.
                    currentProgress++;
                    this.actualizarProgreso(currentProgress, totalProgress);

                    fila = null;
                    fechaDesde.add(Calendar.DAY_OF_YEAR, 1);
                }
            }
                        
        }

    }

    /**
     * Writes one workbook per selected grouping, named informes/"ABC - <tot for 'O', otherwise the
     * lower-cased grouping letter> - <start> a <end> - <project>.xls". Each variable gets a sheet
     * of grouped values and, except for grouping 'O', a second " Acu" sheet of accumulated values.
     * Existing files are renamed to the first free " (oldN).xls" name, as in generarBDC.
     */
    public void generarAgrupado(List<String> variables) throws Exception {
        this.writeMsg(Level.ALL, "Creando archivo BDC AGRUPADO");
        XlsFacade xls = null;
        try {
            for (Character agrupacion : this.form.getAgrupacion()) {
                int numHoja = 0;
                String fileNameTpl = new StringBuilder(this.form.getProyecto().getRutaProyecto())
                        .append(System.getProperty("file.separator")).append("informes")
                        .append(System.getProperty("file.separator")).append("ABC - ")
                        .append(agrupacion == 'O' ? "tot" : Character.toLowerCase(agrupacion))
                        .append(" - ").append(Aplicacion.sdfFichero.format(this.form.getFechaIni().getTime()))
                        .append(" a ").append(Aplicacion.sdfFichero.format(this.form.getFechaFin().getTime()))
                        .append(" - ").append(this.form.getProyecto().getNombre()).toString();
                        
                this.writeMsg(Level.ALL, "Creando archivo BDC AGRUPADO POR CADA AGRUPACION SELECCIONADA");
                File actualFile = new File(fileNameTpl + ".xls");
                if(actualFile.exists()) {
                    //primero renombrar el archivo existente como old
            
                    //buscar desde 1 hasta que no exista un archivo
                    int i = 1;
                    File fAux = null;
                    while((fAux = new File(actualFile.getAbsolutePath().replace(".xls", " (old" + (i++) + ").xls"))).exists());
                    actualFile.renameTo(fAux);
                    fAux = null;
                }
                
                xls = new XlsFacade(actualFile, true);
                
                this.writeMsg(Level.ALL, "BDC AGRUPADO antes de empezar a recorrer variables");
                BDCVar bdcVar = new BDCVar();
                bdcVar.setProId(this.form.getProyecto().getId());
                BDCVarDAO bdcVarDAO = new BDCVarDAO();
                
                for (String varHoja : variables) {
                    // Grouping 'O' produces only the plain sheet. Every other grouping also
                    // produces the accumulated one.
                    int ncalcAcum = 2;
                    if (agrupacion == 'O') {
                        ncalcAcum = 1;
                    }
                    
                    for (int acum = 0; acum < ncalcAcum; acum++) {
                        List<ContaminanteAgrupado> valores;
                        if (acum == 0) {
                            // Sheet positions are numHoja*2 for the plain sheet and numHoja*2+1
                            // for the accumulated one. With grouping 'O' and two variables, the
                            // positions passed are 0 and 2.
                            this.creaHojaAgrupado(xls, numHoja * 2, varHoja);
                            this.writeMsg(Level.ALL, "BDC AGRUPADO  primera variable " + varHoja); 
                            valores = calculo.calcularAgrupacion(this.form.getProyecto().getId()
                                    , this.form.getFechaIni(), this.form.getFechaFin(), agrupacion, varHoja);
                            this.writeMsg(Level.ALL, "BDC AGRUPADO recuperados los valores agrupados");
                        } else {
                            this.creaHojaAgrupado(xls, numHoja * 2 + 1, varHoja + " Acu");
                            this.writeMsg(Level.ALL, "BDC AGRUPADO  primera variable " + varHoja);
                            valores = calculo.calcularAgrupacionAcumulado(this.form.getProyecto().getId()
                                    , this.form.getFechaIni(), this.form.getFechaFin(), agrupacion, varHoja);
                            this.writeMsg(Level.ALL, "BDC AGRUPADO recuperados los valores agrupados");
                        }                        
                        
                        //mapa para lograr cachear columnas para flujos que se repiten
                        HashMap<String, Integer> prevCols = new HashMap<>();
                        for (ContaminanteAgrupado fila : valores) {
                            this.writeMsg(Level.ALL, "BDC AGRUPADO recorriendo valores agrupados");
                            if (this.isCancelled()) {
                                break;
                            }
                            
                            // Each grouped period gets a new row directly under the previous one,
                            // starting after the header row.
                            xls.setCursorLoc(1, xls.getRow() + 1);
                            this.writeMsg(Level.ALL, "BDC AGRUPADO fechas");
                            xls.addText(fila.getFechaInicio(), 2);
                            xls.addText(fila.getFechaFin(), 2);
                            
                            this.writeMsg(Level.ALL, "BDC AGRUPADO precipitacion y riego");
                            xls.addNumber(fila.getValorP(), 2);
                            xls.addNumber(fila.getValorR(), 2);

                            this.writeMsg(Level.ALL, "BDC AGRUPADO flujos de entrada");
                            for (Map.Entry<String, Double> entrada : fila.getValoresEntrada().entrySet()) {                            
                                Integer[] cols = xls.findColsOnRow(1, entrada.getKey());
                                                
                                int ix = 0;
                                if (prevCols.containsKey(entrada.getKey())) {
                                    ix = prevCols.get(entrada.getKey()) + 1;
                                }
                                
                                // Writes at an explicit column and row, so the cursor position
                                // does not affect where flow values go.
                                xls.addNumber(entrada.getValue(), cols[ix], xls.getRow());
                                
                                prevCols.put(entrada.getKey(), ix);
                            }
                            prevCols.clear();
                            this.writeMsg(Level.ALL, "BDC AGRUPADO pea y et");
                            xls.setCursorCol(xls.findColOnRow(1, "PEA"));
                            xls.addNumber(fila.getValorPEA(), 2);
                            xls.addNumber(fila.getValorET(), 2);     
                            
                            this.writeMsg(Level.ALL, "BDC AGRUPADO flujos de salida");
                            for (Map.Entry<String, Double> salida : fila.getValoresSalida().entrySet()) {
                                Integer[] cols = xls.findColsOnRow(1, salida.getKey());
                                                
                                int ix = 0;
                                if (prevCols.containsKey(salida.getKey())) {
                                    ix = prevCols.get(salida.getKey()) + 1;
                                }
                                
                                xls.addNumber(salida.getValue(), cols[ix], xls.getRow());
                                prevCols.put(salida.getKey(), ix);
                            }
                            prevCols.clear();
                            
                            for (Map.Entry<String, Double> acuifero : fila.getValoresAcuifero().entrySet()) {
                                Integer[] cols = xls.findColsOnRow(1, acuifero.getKey());
                                                
                                int ix = 0;
                                if (prevCols.containsKey(acuifero.getKey())) {
                                    ix = prevCols.get(acuifero.getKey()) + 1;
                                }
                                
                                xls.addNumber(acuifero.getValue(), cols[ix], xls.getRow());
                                prevCols.put(acuifero.getKey(), ix);
                            }
                            prevCols.clear();
                            
                            xls.setCursorCol(xls.findColOnRow(1, "Suelo"));
                            xls.addNumber(fila.getAlmSuelo(), 2);
                            
                            // Skipping one column here matches the spacer column that
                            // creaHojaAgrupado leaves before Entradas, and the later skips match
                            // the spacers before E-S-A, Drenaje and the optional columns.
                            xls.setCursorCol(xls.getCol() + 1);
                            xls.addNumber(fila.getSumEntradas(), 2);
                            xls.addNumber(fila.getSumSalidas(), 2);
                            xls.addNumber(fila.getSumAlm(), 2);
                            
                            xls.setCursorCol(xls.getCol() + 1);
                            xls.addNumber(fila.getEsaDentro(), 2);
                            xls.addNumber(fila.getEsaRegable(), 2);
                            xls.addNumber(fila.getEsaRegada(), 2);
                            
                            xls.setCursorCol(xls.getCol() + 1);
                            xls.addNumber(fila.getDrenajeDentro(), 2);
                            xls.addNumber(fila.getDrenajeRegable(), 2);
                            xls.addNumber(fila.getDrenajeRegada(), 2);
                            
                            // varHoja is the bare variable name on both the plain and the
                            // accumulated sheet, so both get the extra columns, just as
                            // creaHojaAgrupado adds their headers for the names with and without "
                            // Acu".
                            if (varHoja.equals("SALES")) {
                                xls.setCursorCol(xls.getCol() + 1);
                                xls.addNumber(fila.getSalinidadCuenca(), 2);
                                xls.setCursorCol(xls.getCol() + 1);
                                xls.addNumber(fila.getIcs(), 2);
                            }
                            
                            if (varHoja.equals("NO3-")) {
                                xls.setCursorCol(xls.getCol() + 1);
                                xls.addNumber(fila.getNF(), 2);
                                xls.setCursorCol(xls.getCol() + 1);
                                xls.addNumber(fila.getIcn(), 2);
                            }
                        }
                        valores.clear();
                        valores = null;
                        prevCols = null;
                    }
                    
                    numHoja++;
                }
                
                actualFile = null;
                // Each workbook is closed before the next grouping opens its own. A cancel stops
                // only the row loop, so the remaining sheets of the current workbook are still
                // created before this return.
                xls.closeDocument();
                xls = null;
                if (this.isCancelled()) {
                    return;
                }
            }
            
        } finally {
            // xls is non-null here only when an exception left a workbook open, because the normal
            // path sets it to null after closing.
            if (xls != null) {
                xls.closeDocument();
                xls = null;
            }
        }
            
    }

    /**
     * Writes the header of one grouped sheet at the given position. Row 0 holds a unit note and
     * row 1 the column titles, in the order generarAgrupado fills them. Spacer columns are made
     * with setColumnWidth(3) followed by a one-column skip, and the data writer skips the same
     * columns.
     */
    private void creaHojaAgrupado(XlsFacade xls, int numHoja, String varContaminante) throws Exception {
        VBhaDAO bhaDAO = new VBhaDAO();
        List<String> nombres;
        try {
            xls.createSheet(varContaminante, numHoja);
            
            // Both the plain and the " Acu" nitrate sheets get the N-NO3- unit note. Every other
            // variable gets the generic Kg/ha note.
            if (varContaminante.equals("NO3-") || varContaminante.equals("NO3- Acu")) {
                xls.addText("Los resultados están dados en Kg N-NO3-/ha");
            } else {
                xls.addText("Los resultados están dados en Kg/ha");
            }
            
            xls.setCursorLoc(1, 1);
            
            xls.addText("Fecha inicio", xls.getTitleCellFormat(), 2);
            xls.addText("Fecha final", xls.getTitleCellFormat(), 2);
            
            // Freezes the panes after the two date columns and below the header row.
            xls.inmobilizePanel(xls.getCol(), xls.getRow() + 1);
            
            xls.setColumnWidth(10);
            xls.addText("LLUVIA", xls.getTitleCellFormat(), 2);
            xls.addText("RIEGO", xls.getTitleCellFormat(), 2);

            // Flow and aquifer titles come from VBhaDAO. generarAgrupado places values by matching
            // map keys to these titles, so the keys must use the same names.
            nombres = bhaDAO.listarFlujosNombre(this.form.getProyecto().getId(), 'E');
            for (String nombre : nombres) {
                xls.addText(nombre, xls.getTitleCellFormat(), 2);
            }
            nombres.clear();
            nombres = null;
            
            xls.setColumnWidth(3);
            xls.setCursorCol(xls.getCol() + 1);

            xls.addText("PEA", xls.getTitleCellFormat(), 2);
            xls.addText("ET", xls.getTitleCellFormat(), 2);

            nombres = bhaDAO.listarFlujosNombre(this.form.getProyecto().getId(), 'S');
            for (String nombre : nombres) {
                xls.addText(nombre, xls.getTitleCellFormat(), 2);
            }
            nombres.clear();
            nombres = null;
            
            xls.setColumnWidth(3);
            xls.setCursorCol(xls.getCol() + 1);

            nombres = bhaDAO.listarAcuiferosNombre(this.form.getProyecto().getId());
            for (String nombre : nombres) {
                xls.addText(nombre, xls.getTitleCellFormat(), 2);
            }
            nombres.clear();
            nombres = null;
            
            xls.setColumnWidth(3);
            xls.setCursorCol(xls.getCol() + 1);

            xls.addText("Suelo", xls.getTitleCellFormat(), 2);

            xls.setColumnWidth(3);
            xls.setCursorCol(xls.getCol() + 1);

            xls.addText("Entradas", xls.getTitleCellFormat(), 2);
            xls.addText("Salidas", xls.getTitleCellFormat(), 2);
            xls.addText("Almacenamiento", xls.getTitleCellFormat(), 2);

            xls.setColumnWidth(3);
            xls.setCursorCol(xls.getCol() + 1);

            xls.addText("E-S-A (Sup. Dentro)", xls.getTitleCellFormat(), 2);
            xls.addText("E-S-A (Sup. Regable)", xls.getTitleCellFormat(), 2);
            xls.addText("E-S-A (Sup. Regada)", xls.getTitleCellFormat(), 2);

            xls.setColumnWidth(3);
            xls.setCursorCol(xls.getCol() + 1);
            xls.addText("Drenaje (Sup. Dentro)", xls.getTitleCellFormat(), 2);
            xls.addText("Drenaje (Sup. Regable)", xls.getTitleCellFormat(), 2);
            xls.addText("Drenaje (Sup. Regada)", xls.getTitleCellFormat(), 2);

            // Both the plain and the accumulated SALES sheets get SALINIDAD CUENCA and ICS, each
            // preceded by a spacer, in the order the data writer fills them.
            if (varContaminante.equals("SALES") || varContaminante.equals("SALES Acu")) {
                xls.setColumnWidth(3);
                xls.setCursorCol(xls.getCol() + 1);
                
                xls.addText("SALINIDAD CUENCA", xls.getTitleCellFormat(), 2);
                
                xls.setColumnWidth(3);
                xls.setCursorCol(xls.getCol() + 1);
                xls.addText("ICS", xls.getTitleCellFormat(), 2);
            }

            if (varContaminante.equals("NO3-") || varContaminante.equals("NO3- Acu")) {
                xls.setColumnWidth(3);
                xls.setCursorCol(xls.getCol() + 1);
                xls.addText("NF", xls.getTitleCellFormat(), 2);

                xls.setColumnWidth(3);
                xls.setCursorCol(xls.getCol() + 1);
                xls.addText("ICN", xls.getTitleCellFormat(), 2);
            }
        } finally {
            bhaDAO = null;
        }
    }

}
