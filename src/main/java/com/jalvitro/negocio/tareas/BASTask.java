/*
 * Runs a project's soil water balance as a Swing background task, then writes the Excel reports
 * chosen in the form. doInBackground runs its stages in a fixed order: the day-by-day calculation
 * in realizarCalculo, the BAS workbook, the BHD and contaminant workbooks, and the grouped balance
 * workbooks. Each stage is gated by a form flag and followed by a cancel check, and the reports
 * read back the rows the calculation stored. The calculation writes through DAOs inside one named
 * database transaction, committed at each hydrological-year boundary and at the end; done() rolls
 * back whatever is still open after a failure or cancel. Messages go through writeMsg to the
 * project log and, via publish and process, to the console text area, while currentOp, isError and
 * the report paths are shared between the background work and the finishing steps.
 */
package com.jalvitro.negocio.tareas;

import com.jalvitro.model.dao.AcuiferoDAO;
import com.jalvitro.model.dao.BasDAO;
import com.jalvitro.model.dao.BhdAguaDAO;
import com.jalvitro.model.dao.BhdCultivoDAO;
import com.jalvitro.model.dao.BhdDAO;
import com.jalvitro.model.dao.EstacionDAO;
import com.jalvitro.model.dao.FlujoHidricoDAO;
import com.jalvitro.model.dao.GeoDAO;
import com.jalvitro.model.dao.ProyectoDAO;
import com.jalvitro.model.dao.VBasDAO;
import com.jalvitro.model.dao.VBhaDAO;
import com.jalvitro.model.dao.VBhdDAO;
import com.jalvitro.model.data.BASForm;
import com.jalvitro.model.data.BalanceAgrupado;
import com.jalvitro.model.db.Acuifero;
import com.jalvitro.model.db.BAS;
import com.jalvitro.model.db.BHAAcuifero;
import com.jalvitro.model.db.BHAFlujo;
import com.jalvitro.model.db.BHDAgua;
import com.jalvitro.model.db.BHDAnual;
import com.jalvitro.model.db.BHDCultivo;
import com.jalvitro.model.db.Cultivo;
import com.jalvitro.model.db.Estacion;
import com.jalvitro.model.db.FlujoHidrico;
import com.jalvitro.model.db.Geo;
import com.jalvitro.model.db.VBAS;
import com.jalvitro.model.db.VBHA;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.negocio.BasBL;
import com.jalvitro.negocio.calculos.CalculoBAS;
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

import jxl.format.Alignment;
import jxl.write.WritableCellFormat;

import org.jdesktop.swingworker.SwingWorker;

/**
 * doInBackground returns null on every path, so the outcome is carried by isError, isCancelled and
 * the console messages rather than by the result value.
 */
public class BASTask extends SwingWorker<List<String>,String> {
    /**
     * Name of the single transaction that realizarCalculo opens and commits; done() checks and
     * rolls back the same name, so both sides must use this constant.
     */
    private static final String __TXNAME="INFBAS_TASK";
    
    private final JTextArea consola;
    private final BASForm form;
    private final CalculoBAS calculo;
    private final BasBL infBL;
    /**
     * Project log opened in the constructor and closed at the end of done(); writeMsg writes to it
     * only while it reports itself open.
     */
    private final LogProyecto log;
    /**
     * Assigned at the start of doInBackground; it stays null if getInstance throws, which is why
     * done() tests it before touching the transaction.
     */
    private DBServer db;
    /**
     * Set only when doInBackground catches an exception while the task is not cancelled; it
     * selects the error message in done() and the file deletion in limpiarDatos.
     */
    private boolean isError=false;
    /**
     * Label of the step in progress, reassigned before each stage and each calculation step so the
     * error message in done() can name where a failure happened.
     */
    private String currentOp=null;
    /**
     * Path of the BAS workbook, set by generarBAS before the file is written; limpiarDatos deletes
     * this file after a failure or cancel, and null means no BAS file was started.
     */
    private String xlsBAS=null;
    /**
     * Set by generarBHD and then overwritten by generarContaminantes, which runs right after it,
     * with its own path; limpiarDatos deletes whatever path it holds at the end.
     */
    private String xlsBHD=null;
    
    /**
     * The log is named after the project returned by Aplicacion.getProyectoActivo(), with the
     * "bas" category; the calculation helper and business object are created fresh for each task.
     */
    public BASTask(BASForm form, JTextArea consola) {
        super();
        this.consola=consola;
        this.form=form;
        this.calculo=new CalculoBAS();
        infBL=new BasBL();
        
        log=LogProyecto.getInstance(Aplicacion.getProyectoActivo().getNombre(), "bas");
    }

    /**
     * The stages run in this order because every report reads rows stored by the calculation.
     * Progress is reset to 0 and set to 100 around each stage, and a label change is fired for the
     * UI. Any exception ends the whole run at once; the remaining stages are skipped and the
     * finally block still runs.
     */
    @Override
    protected synchronized List<String> doInBackground() throws Exception {
        currentOp="inicializando";
        try {
            db=DBServer.getInstance();
            if(! isCancelled()) {
                // Recalculation is skipped when the form reports every date as already computed,
                // unless a forced recalculation was requested; the reports below then use the rows
                // already stored.
                if(form.isTodoCalculado() && !form.isForzarCalculo()) {
                    writeMsg(Level.INFO,"Cálculo de balance omitido.");
                } else {
                    currentOp="Cálculando balance";
                    setProgress(0);
                    writeMsg(Level.INFO,"Calculando balance de agua en el suelo.");
                    firePropertyChange("text_label","","Calculando BAS");
                    // Cloned so that moving the start to the pending date never changes the form's
                    // own calendar, which the reports later use for their file names and date
                    // ranges.
                    Calendar fechaIni=(Calendar)form.getFechaIni().clone();
                    //si el balance está pendiente desde un punto determinado y no se fuerza el cálculo, se empieza desde ahí
                    if(form.getPendienteDesde()!=null && !form.isForzarCalculo())
                        fechaIni.setTime(form.getPendienteDesde());
                    // On cancel, realizarCalculo leaves its day loop without committing, so the
                    // check right after returns before any report is written and done() can roll
                    // back.
                    realizarCalculo(fechaIni);
                    setProgress(100);
                    if(isCancelled()) {
                        return null;
                    }
                }
                // The BAS report always covers the form's full date range, not the pending start
                // that the calculation may have used.
                if(form.isGenerarBas()) {
                    currentOp="Generando informe BAS";
                    setProgress(0);
                    writeMsg(Level.INFO,"Generando informe BAS.");
                    firePropertyChange("text_label","","Generando informe BAS");
                    generarBAS();
                    setProgress(100);
                    writeMsg(Level.INFO,"FIN GENERACIÓN DE informe BAS.");
                    if(isCancelled()) {
                        return null;
                    }
                }
                // The contaminant workbook is produced only together with the BHD workbook, and
                // both record their paths in xlsBHD.
                if(form.isGenerarBhd()) {
                    currentOp="Generando informe BHD";
                    setProgress(0);
                    writeMsg(Level.INFO,"Generando informe BHD.");
                    firePropertyChange("text_label","","Generando informe BHD");
                    generarBHD();
                    setProgress(100);

                    currentOp="Generando excel entrada Contaminantes CDC";
                    setProgress(0);
                    writeMsg(Level.INFO,"Generando excel entrada Contaminantes");
                    firePropertyChange("text_label","","Generando excel entrada Contaminantes");
                    generarContaminantes();
                    setProgress(100);
                    if(isCancelled()) {
                        return null;
                    }
                }
                // One workbook is written per grouping character from getAgrupacion; a null value
                // skips this stage, and since it is the last stage no cancel check follows it.
                if(form.getAgrupacion()!=null) {
                    currentOp="Generando informes agrupados";
                    setProgress(0);
                    writeMsg(Level.INFO,"Generando informes agrupados.");
                    firePropertyChange("text_label","","Generando informes agrupados");
                    generarAgrupado();
                    setProgress(100);
                }
            }        
        } catch(Exception e) {
            // Exceptions raised after a cancel are not counted as errors, so isError stays false
            // and done() reports a user cancel instead of a failure.
            if(! isCancelled()) {
                isError=true;
                log.writeLine(Level.SEVERE,e.getMessage());
                Utilidades.writeInLogs(e);
            }
            // Returning from the catch block still runs finally, so partial report files are
            // removed after a failure as well.
            return null;
        } finally {
            // finally runs on every path, including the early returns after a cancel, so
            // limpiarDatos always gets the chance to delete partial files.
            firePropertyChange("text_label","","Realizando tareas de finalización.");
            writeMsg(Level.INFO,"Realizando tareas de finalización.");
            limpiarDatos();
        }
	
	return null;
    }
    
    @Override
    protected synchronized void done() {
        // A cancel calls done() at once; synchronized with doInBackground, it waits for the worker
        // to stop before it rolls back.
        // A transaction still open here means realizarCalculo did not reach its final commit. The
        // rows of the current hydrological year are discarded only when the run failed or was
        // cancelled.
        if(db != null && db.isActiveTransaction(__TXNAME) && (isError || isCancelled())) {
            db.rollbackTransaction(__TXNAME);
        }
        // isError is only set when the run was not cancelled, so exactly one of the three messages
        // applies: error, user cancel or success.
        if(isError) {
            writeMsg(Level.SEVERE,"Cálculo de Balance cancelado debido a un error durante la operación: "+ currentOp +".\r\n\t\tConsulte el log de la operación para más detalles.");
        } else if(isCancelled()) {
            writeMsg(Level.WARNING,"Cálculo de Balance cancelado por el usuario.");
        } else {
            writeMsg(Level.INFO,"Cálculo de Balance finalizado.");
        }
        // The log is closed last, after the final message has gone through writeMsg.
        log.terminate();
        System.gc();
    }

    /**
     * SwingWorker calls this on the Event Dispatch Thread with the strings passed to publish,
     * possibly several batched together; each line gets the current time from sdfConsola as a
     * prefix and a platform line separator, and the whole batch is appended to the console in one
     * call.
     */
    @Override
    protected void process(List<String> chunks) {
        StringBuilder sb=new StringBuilder();
        for(String line : chunks) {
            sb.append(Aplicacion.sdfConsola.format(new Date())).append(line).append(System.getProperty("line.separator"));
        }
        consola.append(sb.toString());
    }
    
    /**
     * Level.ALL marks detail meant only for the log file: such messages are written to the log
     * when it is open but are never published to the console, while every other level goes to
     * both.
     */
    private void writeMsg(Level lvl, String msg) {
        if(log.isOpen()) {
            log.writeLine(lvl, msg);
        }
        if(! Level.ALL.equals(lvl)) {
            publish(msg);
        }
    }
    
    /**
     * Converts a count into a 0–100 percentage with integer division: 250 of 1000 gives 25, and
     * 1010 of 1000 is capped at 100, because SwingWorker.setProgress rejects values outside that
     * range. A total of zero or less counts as finished.
     */
    private void actualizarProgreso(int procesado, int total) {
        //Sin total conocido se considera completado
        int actualPgr=total>0 ? (procesado*100)/total : 100;
        if(actualPgr>100)
            actualPgr=100;
        setProgress(actualPgr);
        publish(new String[]{});        
    }

    /**
     * Called from the finally block of doInBackground; nothing is deleted after a successful run,
     * and a null or empty path means that report was never started.
     */
    private void limpiarDatos() {
        //Borramos los ficheros generados si la tarea se ha cancelado o ha fallado
        if(isCancelled() || isError) {
            if(xlsBAS!=null && xlsBAS.length()>0)
                new File(xlsBAS).delete();
            if(xlsBHD!=null && xlsBHD.length()>0)
                new File(xlsBHD).delete();
        }
    }
    
    /**
     * Computes and stores one BAS row per zone and one water-sheet row for the whole project for
     * each day from fechaIni through the form's end date, plus one annual BHD row per zone and
     * hydrological year. Everything is written inside the __TXNAME transaction, and each finished
     * hydrological year is committed when the next one starts, so a later failure or cancel loses
     * only the year in progress. Zones and station distances are loaded once; crops and annual BHD
     * rows are reloaded at each year change.
     */
    private void realizarCalculo(Calendar fechaIni) throws Exception {
        writeMsg(Level.INFO,"Realizando operaciones previas al cálculo.");
        // The run fails before any data is read if the named transaction cannot be opened.
        if(! db.createTransaction(__TXNAME))
            throw new Exception ("No se ha podido inicializar una transacción.");
        
        GeoDAO geoDAO=new GeoDAO();
        BhdDAO bhdDAO=new BhdDAO();
        BhdCultivoDAO bhdCulDAO=new BhdCultivoDAO();
        BhdAguaDAO bhaDAO=new BhdAguaDAO();
        BasDAO basDAO=new BasDAO();
        
        //Tomamos la fecha inicio.
        Calendar fechaActual=Calendar.getInstance();
        fechaActual.setTimeInMillis(fechaIni.getTimeInMillis());
        //Calculamos el año hidrológico actual
        int anyoIni=Utilidades.getAnyoHidrologico(fechaActual);
        int anyoHidroActual=anyoIni;
        final int anyoFin=Utilidades.getAnyoHidrologico(form.getFechaFin());
               
        writeMsg(Level.ALL,"Recogiendo datos de flujos hidricos independientes.");
        FlujoHidricoDAO fhDAO=new FlujoHidricoDAO();
        FlujoHidrico fhFiltro=new FlujoHidrico();
        fhFiltro.setProId(form.getProyecto().getId());
        fhFiltro.setEs('E');
        // The same filter object is reused, switched from entries ('E') to exits ('S'); an empty
        // result is turned into null so the daily loop can skip the flow calculation with a null
        // test.
        List<FlujoHidrico> fhEntrada=fhDAO.listar(fhFiltro);
        if(fhEntrada==null || fhEntrada.isEmpty()) {
            fhEntrada=null;
            writeMsg(Level.INFO,"No hay flujos hídricos independientes de entrada.");
        }
        fhFiltro.setEs('S');
        List<FlujoHidrico> fhSalida=fhDAO.listar(fhFiltro);
        if(fhSalida==null || fhSalida.isEmpty()) {
            fhSalida=null;
            writeMsg(Level.INFO,"No hay flujos hídricos independientes de salida.");
        }
        fhDAO=null;
        int procesado=0;
        // Progress budget: zones times whole days between start and end, plus one percent of that
        // amount per year boundary. For example, 10 zones over 365 days give 3650 units;
        // percentTot is 36, so one boundary makes the total 3686. The day count uses integer
        // division and leaves out the inclusive end day, which is why actualizarProgreso caps at
        // 100.
        int totalProcesar=infBL.getNumeroZonas(form.getProyecto().getId());
        //Número de zonas por número de días del periodo
        totalProcesar=totalProcesar*(int)((form.getFechaFin().getTimeInMillis()-fechaIni.getTimeInMillis())/1000/60/60/24);
        int percentTot=totalProcesar/100;
        totalProcesar+=percentTot*(anyoFin-anyoIni);
        //Recogemos las zonas del proyecto
        writeMsg(Level.INFO,"Realizando cálculo de balance de agua en el suelo");
        writeMsg(Level.INFO,"\tAño hidrológico en proceso: " + anyoHidroActual);
        List<Geo> zonas=geoDAO.listar(form.getProyecto().getId());
        //Recogemos sus cultivos y distancias a las estaciones
        zonas=infBL.listarCultivos(zonas, form.getProyecto().getId(), anyoHidroActual);
        EstacionDAO estDAO=new EstacionDAO();
        List<Estacion> estaciones=estDAO.listar(form.getProyecto().getId());
        //Calculamos distancias a las estaciones
        calculo.calcularDistancias(zonas,estaciones);
        estaciones.clear();
        estaciones=null;
        estDAO=null;
        
        // A forced recalculation first deletes the stored BAS, water-sheet and annual BHD rows of
        // the starting hydrological year. For year 2010 the range is 01/10/2009 to 30/09/2010, so
        // the whole year is deleted even when fechaIni falls inside it.
        if(form.isForzarCalculo()) {
            writeMsg(Level.INFO,"\t\tEliminando datos antiguos.");
            Date inicioAnyo=Aplicacion.sdfFecha.parse("01/10/"+ (anyoHidroActual-1));
            Date finAnyo=Aplicacion.sdfFecha.parse("30/09/"+ anyoHidroActual);
            basDAO.eliminar(form.getProyecto().getId(), inicioAnyo, finAnyo);
            bhaDAO.eliminar(form.getProyecto().getId(), inicioAnyo, finAnyo);
            bhdDAO.eliminar(form.getProyecto().getId(), anyoHidroActual);
            inicioAnyo=null;
            finAnyo=null;
            //Realizamos un checkpoint para liberar los datos inmediatamente
            db.doCheckpoint();
        }
        
        /* inserta datos en la hoja BHD */
        calcularBHDAnyoZona(zonas,anyoHidroActual,bhdDAO,bhdCulDAO);
        
        //AU del día anterior por zona
        HashMap<Long,Double> auAnterior=new HashMap<Long, Double>();
                
        ProyectoDAO proDAO;
        //Fecha de corte
        Calendar fechaBreak=Calendar.getInstance();
        fechaBreak.set(Calendar.YEAR, 2009);
        fechaBreak.set(Calendar.MONTH, Calendar.SEPTEMBER);
        fechaBreak.set(Calendar.DAY_OF_MONTH, 31);

        writeMsg(Level.INFO,"\t\tCálculando balance hídrico diario y agua en el suelo.");
        // The loop includes the end date and stops early on cancel; no commit follows a cancel,
        // which leaves the current year for done() to roll back.
        while(fechaActual.getTimeInMillis()<=form.getFechaFin().getTimeInMillis() && !isCancelled()) {
            //Totales del día para la hoja de agua
            Double totalP=0D;
            Double totalPEA=0D;
            Double totalRiego=0D;
            Double totalET=0D;
            Double totalDBas=0D;
            Double totalAlmSuelo=0D;
            Double totalSupDentro=0D;
            // Each zone yields one BAS row per day in list order, while the day's project totals
            // are accumulated across zones for the water-sheet row.
            for(Geo zona : zonas) {
                BAS basObj=new BAS();
                basObj.setProId(form.getProyecto().getId());
                basObj.setFecha(fechaActual.getTime());
                basObj.setGeoId(zona.getId());

                //Calculamos dentro de zona
                totalSupDentro+=zona.getSupDentro();
                //Valores climáticos
                currentOp="calculo precipitaciones";
                // Each climate value is obtained by calcularClima from the zone's station
                // distances for the current day, under the same key that is then stored on the BAS
                // row.
                double valorClima=calculo.calcularClima(zona.getDistanciaEstaciones(), "LLUVIA", fechaActual);
                // The day's rain total converts each zone's value with valor/1000 times its inside
                // area, so 5 mm over 20,000 m2 adds 100 m3, the unit of the water sheet.
                basObj.putTipoValor("LLUVIA",valorClima);
                //Añadimos al total las lluvias
                totalP=totalP + ((valorClima/1000) * zona.getSupDentro());
		currentOp="calculo ETo";
                valorClima=calculo.calcularClima(zona.getDistanciaEstaciones(), "ETo", fechaActual);
                basObj.putTipoValor("ETo",valorClima);
                // HR
                currentOp="calculo HR";
                valorClima=calculo.calcularClima(zona.getDistanciaEstaciones(), "HR", fechaActual);
                basObj.putTipoValor("HR",valorClima);
                //Velocidad del Viento (v)
                currentOp="calculo V";
                valorClima=calculo.calcularClima(zona.getDistanciaEstaciones(), "v", fechaActual);
                basObj.putTipoValor("v",valorClima);
                
                //PEA -> Calcula total de pea de todas las zonas para sumarlo despues a la hoja de agua
                currentOp="calculo PEA";
                // The calculations receive basObj, and the loop later reads "Drenaje BAS" and "AU"
                // from it, so they must run before those reads; each returns the zone's
                // contribution to its day total.
                totalPEA=totalPEA + calculo.calcularPEA(zona,basObj,fechaActual);

                //Riegos
                currentOp="calculo de riegos";
                totalRiego=totalRiego + calculo.calcularRiego(zona, basObj, fechaActual);
                //Calculo ETC
                currentOp="calculo ETc";
                // On the first day no previous AU exists for the zone. Unless the form asks to use
                // a stored per-zone AU and the zone has one, the starting AU becomes crad times
                // the form's percentage (crad 120 and 0.5 give 60), and it is saved as the zone's
                // initial AU, which the BAS and BHD reports later read. calcularET still receives
                // null as anterior in both cases.
                Double anterior=auAnterior.get(zona.getId());
                //Si no se proporciona el AU inicial seguimos el metodo antiguo
                if (anterior==null) {
                    if(!form.isAuGeo() || (form.isAuGeo() && zona.getAguaUtil()==null)) {
                        //si no hay anterior ponemos el porcentaje de variación inicial
                        zona.setAguaUtil(zona.getCrad()*form.getPorcentajeCrad());
                        //Guardamos el AU inicial en geo
                        geoDAO.actualizarAuInicial(zona.getId(), zona.getAguaUtil());
                    } 
                }
                totalET=totalET + calculo.calcularET(zona,basObj,fechaActual,anterior);

                //Obtenemos los datos de basObj para hoja AGUA y los quitamos del hash map
                //para poder insertarlo a la bd.
                totalDBas+=basObj.getValor("Drenaje BAS");
                // The day's AU becomes the next day's anterior for this zone, and AU times inside
                // area feeds the soil storage total.
                auAnterior.put(zona.getId(), basObj.getValor("AU"));
                totalAlmSuelo+=(basObj.getValor("AU") * zona.getSupDentro());
                // These keys are removed only after their values have been read, so they are not
                // in the map passed to crearOActualizar.
                basObj.getTipoValor().remove("Drenaje BAS");
                basObj.getTipoValor().remove("HR");
                basObj.getTipoValor().remove("v");
                //Guardamos los datos en la base de datos
                currentOp="insertando datos BAS del año a DB";
                basDAO.crearOActualizar(basObj);
                // procesado counts zone-days, the same unit as totalProcesar.
                procesado++;
                basObj=null;
            }
            
            //Flujos Hidricos independientes
            currentOp="calculo flujos hídricos independientes";
            // With no independent flows the lists stay empty, so the water row always gets
            // non-null lists and the flow totals stay 0.
            List<BHAFlujo> flujosEntrada=new ArrayList<BHAFlujo>();
            if(fhEntrada!=null)
                flujosEntrada=calculo.calcularFlujosIndependientes(fhEntrada,fechaActual);
            
            Double totalEntradas=0D;
            for(BHAFlujo fe : flujosEntrada) {
                totalEntradas+=fe.getValor();
            }
            
            List<BHAFlujo> flujosSalida=new ArrayList<BHAFlujo>();
            if(fhSalida!=null)
                flujosSalida=calculo.calcularFlujosIndependientes(fhSalida,fechaActual);
            Double totalSalidas=0D;
            for(BHAFlujo fs : flujosSalida) {
                totalSalidas+=fs.getValor();
            }
            
            //Almacenamiento Suelo
            //-----------------
            currentOp="calculo almacenamiento Suelo";
            // The division and multiplication by the inside area cancel, so this equals
            // totalAlmSuelo/1000, turning mm times m2 into m3; with no inside area at all it
            // yields NaN.
            double totalAlm=totalAlmSuelo / totalSupDentro / 1000 * totalSupDentro;
            
            //Acuifero
            currentOp="calculo acuifero";
            List<BHAAcuifero> listaAcu=new ArrayList<BHAAcuifero>();
            // The call fills listaAcu, which is then stored on the water row, and returns the
            // day's aquifer storage total.
            double totalAcuifero=calculo.calcularAlmacenamientoAcuifero(fechaActual, form.getProyecto().getId(), listaAcu);

            //Valores de la hoja agua
            currentOp="valores bhd, hoja agua";
            Double sumEntradas = totalP + totalRiego + totalEntradas;
            Double sumSalidas = totalPEA + totalET + totalSalidas;
            Double sumAlm=totalAlm + totalAcuifero;
            // E-S-A is inflow minus outflow minus storage, and desbalance expresses it as a
            // percentage of half the sum of the three totals: with entries 110, exits 60 and
            // storage 40, ESA is 10 and desbalance is 200*10/210, about 9.5. When all three sums
            // are zero the result is NaN.
            Double esa=sumEntradas - sumSalidas - sumAlm;
            Double desbalance=200*(sumEntradas - sumSalidas - sumAlm)/(sumEntradas + sumSalidas + sumAlm);
            // This drainage figure uses only the independent flows: exits minus entries.
            Double drenaje=totalSalidas - totalEntradas;

            //Guardamos los datos de la hoja AGUA en un objeto para ser insertados en la base de datos
            BHDAgua bhdAgua=new BHDAgua();
            bhdAgua.setProId(form.getProyecto().getId());
            bhdAgua.setFecha(fechaActual.getTime());
            bhdAgua.setValorP(totalP);
            bhdAgua.setRiego(totalRiego);
            bhdAgua.setValorPEA(totalPEA);
            bhdAgua.setValorET(totalET);
            bhdAgua.setAlmSuelo(totalAlm);
            bhdAgua.setAlmAcuifero(totalAcuifero);
            bhdAgua.setSumEntradas(sumEntradas);
            bhdAgua.setSumSalidas(sumSalidas);
            bhdAgua.setSumAlm(sumAlm);
            bhdAgua.setEsa(esa);
            bhdAgua.setDesbalance(desbalance);
            bhdAgua.setDrenaje(drenaje);
            bhdAgua.setdBas(totalDBas);
            bhdAgua.setAcuiferos(listaAcu);
            bhdAgua.setFlujosEntrada(flujosEntrada);
            bhdAgua.setFlujosSalida(flujosSalida);
            bhaDAO.crearOActualizar(bhdAgua);
            listaAcu.clear();
            listaAcu=null;
            flujosEntrada.clear();
            flujosEntrada=null;
            flujosSalida.clear();
            flujosSalida=null;

            //Pasamos al siguiente
            currentOp="avanzando día";
            // The day advances before the year test below. A new hydrological year begins when the
            // month is October or later and the calendar year plus one differs from the current
            // label: in year 2010, 15 November 2009 gives 2010 and nothing changes, while 1
            // October 2010 gives 2011 and starts year 2011.
            fechaActual.add(Calendar.DATE, 1);
            
            //Comprovamos el año hidrologico actual
            if(fechaActual.get(Calendar.MONTH)>=Calendar.OCTOBER && 
                    fechaActual.get(Calendar.YEAR)+1 != anyoHidroActual) {
                //borramos la consola
                consola.setText("");
                // When the new year would start after the end date, nothing is committed here; the
                // loop then ends and the final commit below stores the last year.
                if(!fechaActual.after(form.getFechaFin())) {
                    //realizamos un guardado intermedio
                    db.commitTransaction(__TXNAME);
                    // The same transaction name is opened again at once, so the next year's writes
                    // stay inside __TXNAME where done() can roll them back.
                    db.createTransaction(__TXNAME);
                    
                    anyoHidroActual++;
                    writeMsg(Level.INFO,"\tAño hidrológico en proceso: " + anyoHidroActual);
                    // Adds the extra progress units reserved per year boundary in totalProcesar.
                    procesado+=percentTot;
                    // The forced deletion for the new year runs after the intermediate commit, so
                    // it belongs to the new year's transaction.
                    if(form.isForzarCalculo()) {
                        writeMsg(Level.INFO,"\t\tEliminando datos antiguos.");
                        Date inicioAnyo=Aplicacion.sdfFecha.parse("01/10/"+ (anyoHidroActual-1));
                        Date finAnyo=Aplicacion.sdfFecha.parse("30/09/"+ anyoHidroActual);
                        basDAO.eliminar(form.getProyecto().getId(), inicioAnyo, finAnyo);
                        bhaDAO.eliminar(form.getProyecto().getId(), inicioAnyo, finAnyo);
                        bhdDAO.eliminar(form.getProyecto().getId(), anyoHidroActual);
                        inicioAnyo=null;
                        finAnyo=null;
                        //Realizamos un checkpoint para liberar los datos inmediatamente
                        db.doCheckpoint();
                    }
                    writeMsg(Level.INFO,"\t\tCálculando balance hídrico diario y agua en el suelo.");
                    /* Datos referentes al cultivo y a la hoja BHD */
                    //Buscamos los cultivos de el año que estamos
                    currentOp="recogiendo cultivos año";
                    writeMsg(Level.INFO,currentOp + " fecha " + Aplicacion.sdfFecha.format(fechaActual.getTime()));
                    // Crops can change from year to year, so each zone's crop list is reloaded
                    // before the new year's annual BHD rows are written.
                    zonas=infBL.listarCultivos(zonas, form.getProyecto().getId(), anyoHidroActual);
                    //Necesitamos superficies de agua regada, regable, dentro y toda la zona para la hoja BHD
                    currentOp="calculando BHD año";
                    writeMsg(Level.INFO,currentOp  + " fecha " + Aplicacion.sdfFecha.format(fechaActual.getTime()));
                    calcularBHDAnyoZona(zonas,anyoHidroActual,bhdDAO, bhdCulDAO);
                }
                // The log is flushed at every October crossing, even when no new year is started
                // because the end date has passed.
                log.flush();
            }
            // Progress is updated once per day, after all zones have been processed.
            actualizarProgreso(procesado,totalProcesar);
        }
        auAnterior.clear();
        auAnterior=null;
        if(fhEntrada!=null) {
            fhEntrada.clear();
            fhEntrada=null;
        }
        if(fhSalida!=null) {
            fhSalida.clear();
            fhSalida=null;
        }
        geoDAO=null;
        bhdDAO=null;
        bhdCulDAO=null;
        bhaDAO=null;
        basDAO=null;
        // Only a run that reached the end without a cancel bumps the project's BAS version,
        // refreshes the main window's project and commits the final year.
        if(!isCancelled() && !isError) {
            //Actualizamos la versión de los bas
            proDAO=new ProyectoDAO();
            proDAO.actualizarBasVer(form.getProyecto().getId());
            proDAO=null;
            Aplicacion.framePrincipal.releerProyectoActivo();

            DBServer.getInstance().commitTransaction(__TXNAME);
            writeMsg(Level.INFO,"Cálculo de balance de agua en el suelo finalizado.");
        }
    }
    
    /**
     * Writes one annual BHD row per zone for the given hydrological year, with the zone's crop
     * areas as child rows. Crops with no area are skipped. Every crop other than fallow (Barbecho,
     * in any case) counts as both irrigable and irrigated; fallow counts only as irrigable.
     */
    private void calcularBHDAnyoZona(List<Geo> zonas, Integer anyoHidro,BhdDAO bhdDAO, BhdCultivoDAO bhdCulDAO) throws Exception {
        //  -Nombres de los cultivos para la lista dinamica de cultivos en hoja BHD
        writeMsg(Level.INFO,"\t\tCalculando superficies de la zona de estudio.");
        for(Geo zona : zonas) {
            double regable=0D;
            double regada=0D;
            double secano=0D;
            List<BHDCultivo> listaCultivos=new ArrayList<BHDCultivo>();
            for(Cultivo c : zona.getCultivos()) {
                if (c.getSuperficie()==null)
                    continue;
                if(!"BARBECHO".equals(c.getNombre().toUpperCase())) {
                    regable+=c.getSuperficie();
                    regada+=c.getSuperficie();
                } else {
                    regable+=c.getSuperficie();
                }
                BHDCultivo bhdC=new BHDCultivo();
                bhdC.setCulId(c.getId());
                bhdC.setCulNombre(c.getNombre());
                bhdC.setValor(c.getSuperficie());
                listaCultivos.add(bhdC);
            }
            /* si la superficie de la zona de estudio es menor que la de la geo entonces aprovechamos y calculamos
             la proporcion de superficie no catastral que tiene la zona*/
            if (zona.getSupZona() >= zona.getSupDentro()) {
                // Example: crops of 50 plus 10 of fallow in a zone of 100 with 80 inside give
                // regable 60*0.8 = 48, regada 50*0.8 = 40 and secano 80-40 = 40. When the zone is
                // smaller than its inside area nothing is scaled and secano stays 0.
                regable=(zona.getSupDentro()/zona.getSupZona())*regable;
                regada=(zona.getSupDentro()/zona.getSupZona())*regada;
                secano=zona.getSupDentro()-regada;
            }
            BHDAnual bhdZona=new BHDAnual();
            bhdZona.setProId(form.getProyecto().getId());
            bhdZona.setGeoId(zona.getId());
            bhdZona.setZona(zona.getZona());
            bhdZona.setComarca(zona.getComarca());
            bhdZona.setAnyo(anyoHidro);
            bhdZona.setSupDentro(zona.getSupDentro());
            bhdZona.setSupRegable(regable);
            bhdZona.setSupRegada(regada);
            bhdZona.setSupNoRegada(secano);
            bhdZona.setSupTotal(zona.getSupZona());
            bhdZona.setCultivos(listaCultivos);
            // The annual row is saved first because the id on the returned row is set on each crop
            // row before that crop row is saved.
            bhdZona=bhdDAO.crearOActualizar(bhdZona);
            for(BHDCultivo c : listaCultivos) {
                c.setBhdId(bhdZona.getId());
                bhdCulDAO.crearOActualizar(c);
            }
        }
    }

    /**
     * Builds the path informes/BAS - <start> a <end> - <project>.xls under the project folder and
     * stores it in xlsBAS before the file is written, so limpiarDatos can remove it after a
     * failure. It then creates sheets LLUVIA, Pef, RIEGO, PEA, ETo, ETC, ETR, D, DR and AU at
     * indexes 0 to 9 and records each index by name for escribirDatosBAS; once created, the
     * workbook is closed in finally.
     */
    private void generarBAS() throws Exception {
        writeMsg(Level.ALL,"Creando archivo BAS");
        //Construimos el nombre del archivo
        StringBuilder sb=new StringBuilder();
        sb.append(form.getProyecto().getRutaProyecto()).append(System.getProperty("file.separator")).append("informes").append(System.getProperty("file.separator"));
        sb.append("BAS - ").append(Aplicacion.sdfFichero.format(form.getFechaIni().getTime()))
           .append(" a ").append(Aplicacion.sdfFichero.format(form.getFechaFin().getTime())).append(" - ").append(form.getProyecto().getNombre()).append(".xls");
        xlsBAS=sb.toString();
        sb.delete(0, sb.length());
        sb=null;
        File f=null;
        //Si ya existe el archivo lo renombramos a "(oldN)" con el primer N libre
        if ((f=new File(xlsBAS)).exists()) {
            int i=1;
            File fAux=null;
            while((fAux=new File(xlsBAS.replace(".xls", " (old" + (i++) +").xls") )).exists());
            f.renameTo(fAux);
            fAux=null;
        }
        writeMsg(Level.ALL,"Genera el archivo excel");
        XlsFacade xls = new XlsFacade(f,true);
        try {
            writeMsg(Level.ALL,"Define HashMap de las hojas");
            HashMap<String,Integer> ixHojas=new HashMap<String, Integer>();
            writeMsg(Level.ALL,"Generando libro LLUVIA");
            xls.createSheet("LLUVIA",0);
            ixHojas.put("LLUVIA", 0);
            xls.addText("Los valores de esta hoja estan en mm",xls.getNoteCellFormat());
            xls.addText("Dia",1,1);
            xls.setColumnWidth(1, 10);
            // Each sheet gets "Dia" at column 1, row 1 as the header of the date column, and its
            // panes are frozen at (2, 2).
            xls.inmobilizePanel(2, 2);
            writeMsg(Level.ALL,"Generando libro Pef");
            xls.createSheet("Pef",1);
            ixHojas.put("Pef", 1);
            xls.addText("Los valores de esta hoja estan en mm",xls.getNoteCellFormat());
            xls.addText("Dia",1,1);
            xls.setColumnWidth(1, 10);
            xls.inmobilizePanel(2, 2);
            writeMsg(Level.ALL,"Generando libro RIEGO");
            xls.createSheet("RIEGO",2);
            ixHojas.put("RIEGO", 2);
            xls.addText("Los valores de esta hoja estan en mm",xls.getNoteCellFormat());
            xls.addText("Dia",1,1);
            xls.setColumnWidth(1, 10);
            xls.inmobilizePanel(2, 2);
            writeMsg(Level.ALL,"Generando libro PEA");
            xls.createSheet("PEA",3);
            ixHojas.put("PEA", 3);
            xls.addText("Los valores de esta hoja estan en mm",xls.getNoteCellFormat());
            xls.addText("Dia",1,1);
            xls.setColumnWidth(1, 10);
            xls.inmobilizePanel(2, 2);
            writeMsg(Level.ALL,"Generando libro ETo");
            xls.createSheet("ETo",4);
            ixHojas.put("ETo", 4);
            xls.addText("Los valores de esta hoja estan en mm",xls.getNoteCellFormat());
            xls.addText("Dia",1,1);
            xls.setColumnWidth(1, 10);
            xls.inmobilizePanel(2, 2);
            writeMsg(Level.ALL,"Generando libro ETC");
            xls.createSheet("ETC",5);
            ixHojas.put("ETC", 5);
            xls.addText("Los valores de esta hoja estan en mm",xls.getNoteCellFormat());
            xls.addText("Dia",1,1);
            xls.setColumnWidth(1, 10);
            xls.inmobilizePanel(2, 2);
            writeMsg(Level.ALL,"Generando libro ETR");
            xls.createSheet("ETR",6);
            ixHojas.put("ETR", 6);
            xls.addText("Los valores de esta hoja estan en mm",xls.getNoteCellFormat());
            xls.addText("Dia",1,1);
            xls.setColumnWidth(1, 10);
            xls.inmobilizePanel(2, 2);
            writeMsg(Level.ALL,"Generando libro D");
            xls.createSheet("D",7);
            ixHojas.put("D", 7);
            xls.addText("Los valores de esta hoja estan en mm",xls.getNoteCellFormat());
            xls.addText("Dia",1,1);
            xls.setColumnWidth(1, 10);
            xls.inmobilizePanel(2, 2);
            writeMsg(Level.ALL,"Generando libro DR");
            xls.createSheet("DR",8);
            ixHojas.put("DR", 8);
            xls.addText("Los valores de esta hoja estan en mm",xls.getNoteCellFormat());
            xls.addText("Dia",1,1);
            xls.setColumnWidth(1, 10);
            xls.inmobilizePanel(2, 2);
            writeMsg(Level.ALL,"Generando libro AU");
            xls.createSheet("AU",9);
            ixHojas.put("AU", 9);
            xls.addText("Los valores de esta hoja estan en mm",xls.getNoteCellFormat());
            xls.addText("Dia",1,1);
            // Only the AU sheet reserves row 2 for "Inicio", which escribirDatosBAS fills with
            // each zone's starting AU, so its daily rows start one row lower than on the other
            // sheets.
            xls.addText("Inicio",1,2);
            xls.setColumnWidth(1, 10);
            xls.inmobilizePanel(2, 2);

            writeMsg(Level.ALL,"Escribiendo datos diarios.");
            escribirDatosBAS(ixHojas,xls);
        } finally {
            writeMsg(Level.ALL,"Finalizado, cerrando el libro.");
            xls.closeDocument();
            xls=null;
            writeMsg(Level.ALL,"libro BAS cerrado");
            System.gc();
        }
    }
    
    /**
     * Fills the BAS sheets from VBAS rows read one month at a time. Each row is placed by sheet
     * (its type, with "P" mapped to LLUVIA), by its date row in column 1 and by its zone column in
     * row 1, and the date or zone header is added when missing. Each date row gets, in the column
     * after the last zone written, the area-weighted mean of its values. The loop relies on rows
     * of the same sheet and date arriving together, because pending totals are written when the
     * date row or the sheet changes.
     */
    private void escribirDatosBAS(HashMap<String,Integer> ixHojas,XlsFacade xls) throws Exception {
        writeMsg(Level.ALL,"Entro en escribirDatosBAS");
        Calendar fechaDesde=Calendar.getInstance();
        fechaDesde.setTimeInMillis(form.getFechaIni().getTimeInMillis());
        writeMsg(Level.ALL,"EscribirDatosBAS fecha desde "+fechaDesde.toString());
        BasDAO basDAO=new BasDAO();
        VBasDAO vBasDAO=new VBasDAO();
        GeoDAO geoDAO=new GeoDAO();
        
        //Calcular el progreso
        writeMsg(Level.ALL,"Calcular Progreso "+form.getFechaIni().getTime().toString()+" hasta "+form.getFechaFin().getTime().toString() );
        // The progress total is the number of VBAS rows in the full range, with one step per value
        // written.
        int totalProgress=vBasDAO.contar(form.getProyecto().getId(), 
                                        form.getFechaIni().getTime(), form.getFechaFin().getTime()).intValue();
        int progress=0;
        int year=Utilidades.getAnyoHidrologico(fechaDesde);
        int countGc=0;
        while(fechaDesde.getTimeInMillis()<= form.getFechaFin().getTimeInMillis() && !isCancelled()) {
        writeMsg(Level.ALL,"Dentro de Bucle de recuperacion de datos "+fechaDesde.toString());
            //Obtenemos un intervalo de un mes y el día anterior
            fechaDesde.add(Calendar.DATE,-1);
            Date diaAnterior=fechaDesde.getTime();
            fechaDesde.add(Calendar.DATE,1);
            Date dia=fechaDesde.getTime();
            fechaDesde.add(Calendar.MONTH, 1);
            Date hasta=fechaDesde.getTime();
            List<VBAS> datos=vBasDAO.listar(form.getProyecto().getId(), dia, hasta);
            HashMap<Long,Double> auAnterior=basDAO.getAuDia(form.getProyecto().getId(), diaAnterior);
            //Hoja en la que se está escribiendo
            int ixHoja=-1;
            Integer row=null;
            Integer col=null;
            Integer rowAnterior=null;
            Double totalFila=0D;
            Double totalSuperficie=0D;
            Double totalAuInicial=0D;
            Double totalAuSuperficie=0D;
            //Contador de filas procesadas en la hoja
            int i=0;
            for(VBAS fila : datos) {
                i++;
                writeMsg(Level.ALL,"Dentro de fila de datos a escribir");
                if(isCancelled())
                    break;
                String fecha=Aplicacion.sdfFecha.format(fila.getFecha());
                String tipoHoja=fila.getTipo();
                //Recogemos el nombre (hoja) correspondiente
                if(fila.getTipo().equals("P"))
                    tipoHoja="LLUVIA";
                writeMsg(Level.ALL," Tipo " +fila.getTipo() + String.valueOf(ixHojas.get(tipoHoja)));
                // Every VBAS type must be one of the sheet names or "P", since a missing key makes
                // ixHojas.get return null and this comparison then throws. A sheet change first
                // writes the pending total of the previous sheet's last row.
                if(ixHoja!=ixHojas.get(tipoHoja)) {
                    //Reiniciamos i
                    i=0;
                    //Si ya se estaba procesando otra hoja escribimos su total pendiente
                    if(rowAnterior!=null) {
                        // Row 2 is the first data row on every sheet except AU, so the "TotalBAS"
                        // header is written when a total first lands there.
                        if(rowAnterior==2)
                            //Escribimos la columna
                            xls.addText("TotalBAS", col+1, 1);
                        // Area-weighted mean: zone A with 10 mm on 30 m2 and zone B with 20 mm on
                        // 10 m2 give (300+200)/40 = 12.5.
                        Double total=totalFila/totalSuperficie;
                        xls.addNumber(total, col+1, rowAnterior);
                        totalFila=0D;
                        totalSuperficie=0D;
                    }
                    //Cambiamos de hoja
                    ixHoja=ixHojas.get(tipoHoja);
                    xls.setWritableSheet(ixHoja);
                }
                //buscamos la fecha en la primera columna de la segunda hasta la ultima segun haya filas
                row=xls.findRowOnCol(1,fecha);
                
                //No existe la row, por lo tanto tenemos que crearla y escribir el valor de la fecha
                if(row==null) {
                    // A date not yet on the sheet takes the first empty row of column 1. Its
                    // arrival also means the previous row is complete, so that row's total is
                    // written now; the totalSuperficie test skips this when nothing has been
                    // summed yet.
                    row=xls.findFirstRowEmpty(1);
                    writeMsg(Level.ALL,"Escribiendo fecha en BAS" + fecha);
                    xls.addText(fecha,1,row);
                    //Significa que no sera la primera vez que escriba algo y puede haber totales en blanco de zona
                    if(rowAnterior!=null && totalSuperficie != 0) {
                        //Escribimos el total de la fila anterior
                        if(rowAnterior==2) {
                            xls.addText("TotalBAS", col+1, 1);
                        }
                        // On the AU sheet the first data row is 3, so the header is written there,
                        // and row 2 receives the area-weighted mean of the initial AU values
                        // gathered while the zone columns were created.
                        if(rowAnterior==3 && ixHoja == ixHojas.get("AU")) {
                            xls.addText("TotalBAS", col+1, 1);
                            Double total=totalAuInicial/totalSuperficie;
                            xls.addNumber(total, col+1, rowAnterior-1);
                            totalAuInicial=0D;
                            totalAuSuperficie=0D;
                        }
                        Double total=totalFila/totalSuperficie;
                        xls.addNumber(total, col+1, rowAnterior);
                        totalFila=0D;
                        totalSuperficie=0D;
                    }
                }
                //Guardamos la referencia a la anterior
                rowAnterior=row;
                //Buscamos la columna de la zona o la primera libre
                col=xls.findColOnRow(1,fila.getZona());
                if(col==null) {
                    col=xls.findFirstColEmpty(1);
                    writeMsg(Level.ALL,"Valor Get zona "+fila.getZona() + " en la columna "+col.toString());
                    xls.addText(fila.getZona(), col, 1);
                    // A zone column is created on the AU sheet only once, so its Inicio value is
                    // the AU stored for the day before this window, or the zone's saved initial AU
                    // when no row exists for that day.
                    if(ixHoja == ixHojas.get("AU")) {
                        Double val=auAnterior.get(fila.getIdZona());
                        if (val==null) {
                            val=geoDAO.getAuInicial(fila.getIdZona());
                        }
                        writeMsg(Level.ALL,"Valor "+val.toString() + " en columna "+col.toString());
                        xls.addNumber(val, col,2);
                        Geo zGeo=geoDAO.leer(fila.getIdZona());
                        totalAuInicial=totalAuInicial + (val * zGeo.getSupDentro());
                        totalAuSuperficie=totalAuSuperficie + zGeo.getSupDentro();
                        diaAnterior=null;
                    }
                }
                // The zone is read again for every value so that the value can be weighted by its
                // inside area in the row total.
                Geo zGeo=geoDAO.leer(fila.getIdZona());
                totalFila=totalFila+ (fila.getValor() * zGeo.getSupDentro());
                totalSuperficie=totalSuperficie+zGeo.getSupDentro();
                //Escribimos el valor
                writeMsg(Level.ALL,"Escribe el valor "+fila.getValor()+" en la columna "+col);
                xls.addNumber(fila.getValor(), col, row);
                progress++;
                actualizarProgreso(progress,totalProgress);
            }
            //Escribimos el total del periodo
            Double total=totalFila/totalSuperficie;
            // After the window ends, the total of the last row still open is written.
            xls.addNumber(total, col+1, rowAnterior);
            datos.clear();
            datos=null;
            fechaDesde.add(Calendar.DATE, 1);
            // A garbage collection is requested every third hydrological year crossed by the
            // windows.
            if(year!=Utilidades.getAnyoHidrologico(fechaDesde)) {
                writeMsg(Level.INFO,"\tAño hidrológico " + year + " finalizado");
                year++;
                countGc++;
                if(countGc==3) {
                    writeMsg(Level.INFO,"\tLimpeza en el año " + year + " hacer ");
                    System.gc();
                    countGc=0;
                }
            }
        }
    }
   
    /**
     * Writes the contaminant input workbook: one sheet per species in the order listed, each with
     * the water-sheet column layout and one row per stored day in which only the date is filled,
     * as the sheet notes ask for the values to be entered there. The path is kept in xlsBHD so
     * limpiarDatos can delete the file after a failure.
     */
    private void generarContaminantes() throws Exception {
        writeMsg(Level.ALL,"Creando archivo Contaminates");
        //Construimos el nombre del archivo
        StringBuilder sb=new StringBuilder(form.getProyecto().getRutaProyecto()).append(System.getProperty("file.separator")).append("informes").append(System.getProperty("file.separator"));
        sb.append("CdC - ").append(Aplicacion.sdfFichero.format(form.getFechaIni().getTime()))
           .append(" a ").append(Aplicacion.sdfFichero.format(form.getFechaFin().getTime())).append(" - ").append(form.getProyecto().getNombre()).append(".xls");
        //Guardamos el nombre para comprovar si se debe o no borrar el archivo si se cancela
        xlsBHD=sb.toString();
        sb.delete(0, sb.length());
        sb=null;
        File f=null;
        //Si ya existe el archivo lo renombramos a "(oldN)" con el primer N libre
        if ((f=new File(xlsBHD)).exists()) {
            int i=1;
            File fAux=null;
            while((fAux=new File(xlsBHD.replace(".xls", " (old" + (i++) +").xls") )).exists());
            f.renameTo(fAux);
            fAux=null;
        }

        XlsFacade xls = new XlsFacade(f,true);
        VBhaDAO bhaDAO=new VBhaDAO();
        try {
            writeMsg(Level.ALL,"Escribiendo datos Contaminantes - Hoja CO3-.");
            crearConcentraciones(xls,"SALES",bhaDAO);
            crearConcentraciones(xls,"NO3-",bhaDAO);
            crearConcentraciones(xls,"P",bhaDAO);
            crearConcentraciones(xls,"CO3--",bhaDAO);
            crearConcentraciones(xls,"HCO3-",bhaDAO);
            crearConcentraciones(xls,"SO4--",bhaDAO);
            crearConcentraciones(xls,"Cl-",bhaDAO);
            crearConcentraciones(xls,"Ca2+",bhaDAO);
            crearConcentraciones(xls,"Mg2+",bhaDAO);
            crearConcentraciones(xls,"Na+",bhaDAO);
            crearConcentraciones(xls,"K+",bhaDAO);
        } finally {
            writeMsg(Level.ALL,"Finalizado. Cerrando el libro.");
            xls.closeDocument();
            xls=null;
        }
    }
    
    /**
     * Writes the BHD workbook: first the Resumen sheet with one column per hydrological year, then
     * the Agua sheet with one row per stored day. Progress runs over both, with escribirBHDAgua
     * continuing from the annual count.
     */
    private void generarBHD() throws Exception {
        writeMsg(Level.ALL,"Creando archivo BHD");
        //Construimos el nombre del archivo
        StringBuilder sb=new StringBuilder(form.getProyecto().getRutaProyecto()).append(System.getProperty("file.separator")).append("informes").append(System.getProperty("file.separator"));
        sb.append("BHD - ").append(Aplicacion.sdfFichero.format(form.getFechaIni().getTime()))
           .append(" a ").append(Aplicacion.sdfFichero.format(form.getFechaFin().getTime())).append(" - ").append(form.getProyecto().getNombre()).append(".xls");
        //Guardamos el nombre para comprovar si se debe o no borrar el archivo si se cancela
        xlsBHD=sb.toString();
        sb.delete(0, sb.length());
        sb=null;
        File f=null;
        //Si ya existe el archivo lo renombramos a "(oldN)" con el primer N libre
        if ((f=new File(xlsBHD)).exists()) {
            int i=1;
            File fAux=null;
            while((fAux=new File(xlsBHD.replace(".xls", " (old" + (i++) +").xls") )).exists());
            f.renameTo(fAux);
            fAux=null;
        }

        XlsFacade xls = new XlsFacade(f,true);
        VBhdDAO bhdDAO=new VBhdDAO();
        VBhaDAO bhaDAO=new VBhaDAO();
        try {
            // numAnual is passed to escribirBHDAgua as its starting progress count, so the Agua
            // rows continue the bar from there.
            int numAnual=bhdDAO.contar(form.getProyecto().getId(), 
                    Utilidades.getAnyoHidrologico(form.getFechaIni()),Utilidades.getAnyoHidrologico(form.getFechaFin())).intValue();
            int totalProgress=numAnual + 
                bhaDAO.contar(form.getProyecto().getId(), form.getFechaIni().getTime(), form.getFechaFin().getTime()).intValue();
            writeMsg(Level.ALL,"Escribiendo datos BHD anuales.");
            escribirBHDAnual(xls,bhdDAO,totalProgress);
            writeMsg(Level.ALL,"Escribiendo datos BHD - Hoja Agua.");
            escribirBHDAgua(xls,bhaDAO,numAnual,totalProgress);
        } finally {
            bhdDAO=null;
            bhaDAO=null;
            writeMsg(Level.ALL,"Finalizado. Cerrando el libro.");
            xls.closeDocument();
            xls=null;
        }
    }

    /**
     * Appends a sheet named hoja and writes a header with the Agua layout. As used in this class,
     * a final argument of 2 to addText or moveCursor advances the cursor one column, which the
     * getCol()-1 width calls rely on, and 1 advances one row. The SALES sheet adds a SALINIDAD
     * CUENCA column and a blank one, plus rows labelled a and b before Inicio.
     */
    private void crearConcentraciones(XlsFacade xls,String hoja, VBhaDAO bhaDAO) throws Exception {
        Calendar fechaDesde=(Calendar)form.getFechaIni().clone();
        Calendar fechaHasta=(Calendar)form.getFechaIni().clone();
        // Days are read in windows of three months, the first clamped to the end date, and each
        // next window starts the day after the previous end. From 1 Oct 2009 to 31 Dec 2010 the
        // windows are 1 Oct–1 Jan, 2 Jan–1 Apr, 2 Apr–1 Jul and so on, the last one ending on 31
        // Dec 2010.
        fechaHasta.add(Calendar.MONTH, 3);
        if(fechaHasta.after(form.getFechaFin()))
            fechaHasta=(Calendar)form.getFechaFin().clone();
      // Añadimos la hoja
        xls.createSheet(hoja, xls.getNumberOfSheets());
        writeMsg(Level.ALL,"Generando cabecera Contaminantes, hoja " + hoja);
        //Escribimos la cabecera de la hoja
        if (hoja.contentEquals("SALES")) {
            xls.addText("La información de esta hoja debe introducirse en ds/m",xls.getNoteCellFormat());
        } else {
            xls.addText("La información de esta hoja debe introducirse en mg/l",xls.getNoteCellFormat());            
        }
        // Definir la posición 1,1 para la escritura
        xls.setCursorLoc(1, 1);
        xls.addText("Dia", xls.getTitleCellFormat(), 2);
        xls.setColumnWidth(xls.getCol()-1, 10); // Ojo no se cambia la posición de la columna
        if (hoja.contentEquals("SALES")) {
            xls.addText("SALINIDAD CUENCA", xls.getTitleCellFormat(), 2);
            xls.setColumnWidth(xls.getCol()-1, 20); // Ojo no se cambia la posición de la columna
            xls.addText("", xls.getTitleCellFormat(), 2);
        }
        xls.addText("LLUVIA", xls.getTitleCellFormat(), 2);
        xls.setColumnWidth(xls.getCol()-1, 7); // Ojo no se cambia la posición de la columna
        xls.addText("RIEGO", xls.getTitleCellFormat(), 2);
        List<String> fhEntrada=bhaDAO.listarFlujosNombre(form.getProyecto().getId(), 'E');
        // Without entry flows the cursor still moves one column, so the group keeps one empty
        // column before the blank separator.
        if(fhEntrada!=null && !fhEntrada.isEmpty()){
            for(String entrada : fhEntrada)
                xls.addText(entrada,xls.getTitleCellFormat(),2);
            }
        if(fhEntrada==null || fhEntrada.isEmpty())
            xls.moveCursor(2);

        fhEntrada.clear();
        fhEntrada=null;
        xls.addText("", xls.getTitleCellFormat(), 2);
        xls.addText("PEA",xls.getTitleCellFormat(),2);
        xls.addText("ET",xls.getTitleCellFormat(),2);
        List<String> fhSalida=bhaDAO.listarFlujosNombre(form.getProyecto().getId(), 'S');
        if(fhSalida!=null && !fhSalida.isEmpty()){
            for(String salida : fhSalida)
                xls.addText(salida,xls.getTitleCellFormat(),2);
        } else
            xls.moveCursor(2);
        fhSalida.clear();
        fhSalida=null;
        xls.addText("", xls.getTitleCellFormat(), 2);
        List<String> acuiferos=bhaDAO.listarAcuiferosNombre(form.getProyecto().getId());
        if(acuiferos!=null && !acuiferos.isEmpty()){
            for(String entrada : acuiferos)
                xls.addText(entrada,xls.getTitleCellFormat(),2);
        } else
            xls.moveCursor(2);
        xls.addText("", xls.getTitleCellFormat(), 2);
        xls.addText("Suelo",xls.getTitleCellFormat(),2);
        // The header row and the Dia column stay visible while scrolling, with panes frozen at (2,
        // 2).
        xls.inmobilizePanel(2, 2);
        if (hoja.contentEquals("SALES")) { 
            xls.setCursorLoc(1,xls.getRow()+1);
            xls.addText("a", 2);
            xls.setCursorLoc(1,xls.getRow()+1);
            xls.addText("b", 2);
            xls.setCursorLoc(1,xls.getRow()+1);
        }
        // Inicio goes in column 1 of the row below the header, or below the a and b rows on the
        // SALES sheet.
        xls.setCursorLoc(1,xls.getRow()+1);
        // La fecha de inicio
        xls.addText("Inicio", 2);

        // Each stored day adds a row with its date in column 1; the other columns are left empty.
        while(!isCancelled()) {
            List<VBHA> datos=bhaDAO.listar(form.getProyecto().getId(), fechaDesde.getTime(), fechaHasta.getTime());
            for(VBHA fila : datos) {
                String fecha="";
                xls.setCursorLoc(1, xls.getRow()+1);
                //Escribimos la fecha
                fecha=Aplicacion.sdfFecha.format(fila.getFecha());
                xls.addText(fecha,2);
            }
            datos.clear();
            datos=null;
            fechaDesde.setTime(fechaHasta.getTime());
            fechaDesde.add(Calendar.DATE, 1);
            if(fechaDesde.after(form.getFechaFin())) {
                break;
            } else {
                fechaHasta.add(Calendar.MONTH, 3);
                if(fechaHasta.after(form.getFechaFin())) {
                    // Once fechaHasta refers to the form's end calendar itself, the next start
                    // falls after the end and the loop exits, so that shared calendar is never
                    // moved by add.
                    fechaHasta=form.getFechaFin();
                }
            }
        }
    }

    /**
     * Writes the Agua sheet: the header, an Inicio row with the initial storage, then one row per
     * VBHA day with rain, irrigation, entry flows, PEA, ET, exit flows, aquifers and soil storage.
     * currentProgress starts at the annual count so the bar continues from escribirBHDAnual.
     */
    private void escribirBHDAgua(XlsFacade xls,VBhaDAO bhaDAO,int currentProgress, int totalProgress) throws Exception {
        Calendar fechaDesde=(Calendar)form.getFechaIni().clone();
        Calendar fechaHasta=(Calendar)form.getFechaIni().clone();
        fechaHasta.add(Calendar.MONTH, 3);
        if(fechaHasta.after(form.getFechaFin()))
            fechaHasta=(Calendar)form.getFechaFin().clone();
      // Añadimos la hoja Agua
        xls.createSheet("Agua", xls.getNumberOfSheets());
        writeMsg(Level.ALL,"Generando cabecera BHD, hoja AGUA");
        //Escribimos la cabecera de la hoja Agua
        xls.addText("La información de esta hoja esta en m3",xls.getNoteCellFormat());
        // Definir la posición 1,1 para la escritura
        xls.setCursorLoc(1, 1);
         xls.addText("Dia", xls.getTitleCellFormat(), 2);
         xls.setColumnWidth(xls.getCol()-1, 10); // Ojo no se cambia la posición de la columna
        xls.addText("LLUVIA", xls.getTitleCellFormat(), 2);
        xls.setColumnWidth(xls.getCol()-1, 7); // Ojo no se cambia la posición de la columna
        xls.addText("RIEGO", xls.getTitleCellFormat(), 2);
        List<String> fhEntrada=bhaDAO.listarFlujosNombre(form.getProyecto().getId(), 'E');
        if(fhEntrada!=null && !fhEntrada.isEmpty()){
            for(String entrada : fhEntrada)
                xls.addText(entrada,xls.getTitleCellFormat(),2);
            }
        if(fhEntrada==null || fhEntrada.isEmpty())
            xls.moveCursor(2);

        fhEntrada.clear();
        fhEntrada=null;
        xls.addText("", xls.getTitleCellFormat(), 2);
        xls.addText("PEA",xls.getTitleCellFormat(),2);
        xls.addText("ET",xls.getTitleCellFormat(),2);
        List<String> fhSalida=bhaDAO.listarFlujosNombre(form.getProyecto().getId(), 'S');
        if(fhSalida!=null && !fhSalida.isEmpty()){
            for(String salida : fhSalida)
                xls.addText(salida,xls.getTitleCellFormat(),2);
        } else
            xls.moveCursor(2);
        fhSalida.clear();
        fhSalida=null;
        xls.addText("", xls.getTitleCellFormat(), 2);
        List<String> acuiferos=bhaDAO.listarAcuiferosNombre(form.getProyecto().getId());
        if(acuiferos!=null && !acuiferos.isEmpty()){
            for(String entrada : acuiferos)
                xls.addText(entrada,xls.getTitleCellFormat(),2);
        } else
            xls.moveCursor(2);
        xls.addText("", xls.getTitleCellFormat(), 2);
        xls.addText("Suelo",xls.getTitleCellFormat(),2);
        xls.addText("",xls.getTitleCellFormat(),2);

        xls.inmobilizePanel(2, 2);
        xls.setCursorLoc(1,xls.getRow()+1);
        // La fecha de inicio
        xls.addText("Inicio", 2);
        Double totalAcui=0D;
        // Each aquifer's initial value comes from the first stored aquifer of that name in the
        // project, and at least one must exist, since get(0) on an empty list throws. The column
        // is located by the header name written above.
        for(String entrada : acuiferos) {
            Acuifero acuiACT=new Acuifero(); 
            acuiACT.setNombre(entrada);
            acuiACT.setProId(form.getProyecto().getId());
            AcuiferoDAO acuiDAO=new AcuiferoDAO();
            List<Acuifero> dataAcuiACT = acuiDAO.listar(acuiACT);
            Acuifero acuiData=dataAcuiACT.get(0);
            Double valorInicial=acuiData.getValorinicial();
            totalAcui+=valorInicial;
            xls.setCursorCol(xls.findColOnRow(1,entrada));
            xls.addNumber(valorInicial,2);
        }
        Double totalAlmSuelo=0D;
        Double totalSupDentro=0D;
        GeoDAO geoDAO=new GeoDAO();
        List<Geo> zonas=geoDAO.listar(form.getProyecto().getId());
        for(Geo zona : zonas) {
            // Initial soil storage is the sum of initial AU times inside area divided by 1000, as
            // in the daily balance, so 60 mm over 20,000 m2 gives 1200 m3; the same value is saved
            // on the project through actualizarAlmacenamientoSuelo.
            totalAlmSuelo=totalAlmSuelo + (geoDAO.getAuInicial(zona.getId()) * zona.getSupDentro());
            totalSupDentro=totalSupDentro + zona.getSupDentro();
        }
        double totalAlm=totalAlmSuelo / totalSupDentro / 1000 * totalSupDentro;
        xls.setCursorCol(xls.findColOnRow(1,"Suelo"));
        xls.addNumber(Double.valueOf(totalAlm),2);
        
        //Actualizamos el valor inicial del almacenamiento del suelo
        ProyectoDAO proyDAO=new ProyectoDAO();
        proyDAO.actualizarAlmacenamientoSuelo(form.getProyecto().getId(), totalAlm);
        //Vaciamos acuiferos
        acuiferos.clear();
        acuiferos=null;
        
        while(!isCancelled()) {
            
            List<VBHA> datos=bhaDAO.listar(form.getProyecto().getId(), fechaDesde.getTime(), fechaHasta.getTime());
            //Variable para saber las columnas ya usadas por cada nombre repetido
            HashMap<String,Integer> prevCols=new HashMap<String, Integer>();
            for(VBHA fila : datos) {
                String fecha="";
                xls.setCursorLoc(1, xls.getRow()+1);
                //Escribimos la fecha y los valores
                fecha=Aplicacion.sdfFecha.format(fila.getFecha());
                xls.addText(fecha,2);
                xls.addNumber(fila.getValorP(),2);
                xls.addNumber(fila.getRiego(),2);
                //entradas
                for(Map.Entry<String,Double> entrada : fila.getEntradas().entrySet()) {
                    // Each named value is written on the current row in the header column carrying
                    // its name in row 1, so the column order does not depend on the map's
                    // iteration order.
                    Integer[] cols=xls.findColsOnRow(1, entrada.getKey());
                    int ix=0;
                    if(prevCols.containsKey(entrada.getKey())) {
                        ix=prevCols.get(entrada.getKey())+1;
                    }
                    xls.addNumber(entrada.getValue(), cols[ix], xls.getRow());
                    prevCols.put(entrada.getKey(), ix);
                }
                //Reseteamos prevCols
                prevCols.clear();
                // After the entries the cursor is moved to the PEA header, so PEA and ET land in
                // place however many entry columns exist.
                xls.setCursorCol(xls.findColOnRow(1, "PEA"));
                xls.addNumber(fila.getValorPEA(),2);
                xls.addNumber(fila.getValorET(),2);
                //salidas
                for(Map.Entry<String,Double> salida : fila.getSalidas().entrySet()) {
                    Integer[] cols=xls.findColsOnRow(1, salida.getKey());
                    int ix=0;
                    if(prevCols.containsKey(salida.getKey())) {
                        ix=prevCols.get(salida.getKey())+1;
                    }
                    xls.addNumber(salida.getValue(), cols[ix], xls.getRow());
                    prevCols.put(salida.getKey(), ix);
                }
                //acuiferos
                for(Map.Entry<String,Double> acuifero : fila.getValoresAcu().entrySet()) {
                    Integer[] cols=xls.findColsOnRow(1, acuifero.getKey());
                    int ix=0;
                    if(prevCols.containsKey(acuifero.getKey())) {
                        ix=prevCols.get(acuifero.getKey())+1;
                    }
                    xls.addNumber(acuifero.getValue(), cols[ix], xls.getRow());
                    prevCols.put(acuifero.getKey(), ix);
                }                
                //Reseteamos prevCols
                prevCols.clear();
                // Soil storage is likewise placed by finding its header, after the aquifers were
                // written by name.
                xls.setCursorCol(xls.findColOnRow(1, "Suelo"));
                xls.addNumber(fila.getAlmSuelo(),2);

                currentProgress++;
                actualizarProgreso(currentProgress,totalProgress);
            }
            datos.clear();
            datos=null;
            // Windows advance exactly as in crearConcentraciones: the next one starts the day
            // after the previous end and is clamped to the end date.
            fechaDesde.setTime(fechaHasta.getTime());
            fechaDesde.add(Calendar.DATE, 1);
            if(fechaDesde.after(form.getFechaFin())) {
                break;
            } else {
                fechaHasta.add(Calendar.MONTH, 3);
                if(fechaHasta.after(form.getFechaFin())) {
                    fechaHasta=form.getFechaFin();
                }
            }
        }
    }
    
    /**
     * Resumen sheet with one column per hydrological year, starting at column 2. Rows are fixed: 3
     * total, 5 inside, 6 irrigable, 7 irrigated, 9 Barbecho, 10 Otros cultivos, then one row per
     * other crop. Crop row headers come from the first year's crop names; a crop first seen in a
     * later year gets its row below them.
     */
    private void escribirBHDAnual(XlsFacade xls, VBhdDAO bhdDAO, int totalProgress) throws Exception {
        // Definir el año de inicio y fin
        int anyoInicio=Utilidades.getAnyoHidrologico(form.getFechaIni());
        int anyoFinal=Utilidades.getAnyoHidrologico(form.getFechaFin());
       //Recogemos datos 
       WritableCellFormat titFormat=xls.getTitleCellFormat();
       titFormat.setAlignment(Alignment.LEFT);
       /* Progreso */
       int progress=0;
       //Creamos el libro para la hoja Resumen (BHD Anual)
       int ixHoja=0;
       // Resumen is created at index 0, so it comes before the Agua sheet appended afterwards.
       xls.createSheet("Resumen",ixHoja);
       //Fila del primer cultivo
       int firstCulRow=0;
       //Columna inicial de los años
       int totCol=2;
        for(int anyoActual=anyoInicio; anyoActual<=anyoFinal && !isCancelled() ; anyoActual++) {
                writeMsg(Level.ALL,"Generando cabecera BHD, hoja " + anyoActual);
                // The label column is written only for the first year; with addText advancing one
                // row, the labels fill rows 1 to 10 of column 1 and the first year's crops follow
                // from row 11.
                if(anyoActual==anyoInicio) {
                        //Escribimos la cabecera solo si es el primer año
                        xls.addText("Resumen anual de superficies evaluadas (m2)",xls.getNoteCellFormat());
                        xls.setCursorLoc(1,1);
                        xls.addText("",titFormat,1);
                        xls.addText("Año",titFormat,1);
                        xls.addText("Sup. Total",titFormat,1);
                        xls.addText("",titFormat,1);
                        xls.addText("Sup. Dentro",titFormat,1);
                        xls.addText("Sup. Regable",titFormat,1);
                        xls.addText("Sup. Regada",titFormat,1);
                        xls.addText("",titFormat,1);
                        firstCulRow=xls.getRow();
                        xls.addText("Barbecho",titFormat,1);
                        xls.addText("Otros cultivos",titFormat,1);
                }
                //Sacamos todos los nombres de la lista de cultivos
                HashMap<String,Double> totSupCultivos=new HashMap<String,Double>();
                totSupCultivos.put("Barbecho", 0D);
                totSupCultivos.put("Otros cultivos", 0D);
                List<String> nombresCultivo=bhdDAO.listarNombresCultivos(form.getProyecto().getId(), anyoActual);
                for(String cultivo : nombresCultivo) {
                    // Barbecho and Otros cultivos are matched ignoring case and have fixed rows,
                    // so they are never added as crop rows.
                    if ("Barbecho".equalsIgnoreCase(cultivo) || "Otros cultivos".equalsIgnoreCase(cultivo)) {
                        continue;
                    }
                    totSupCultivos.put(cultivo, 0D);
                    if(anyoActual==anyoInicio) {
                        xls.addText(cultivo, titFormat, 1);
                    } else if(xls.findRowOnCol(1, cultivo)==null) {
                        xls.addText(cultivo, 1, xls.getNumberRows(1), titFormat);
                    }
                }
            xls.inmobilizePanel(2, 3);
            nombresCultivo.clear();
            nombresCultivo=null;

            
               int lastCulRow=xls.getRow()-1;
            //Definimos el ancho de las columnas
            xls.setColumnWidth(20);
            double totSupTotal=0D;
            double totSupDentro=0D;
            double totSupRegable=0D;
            double totSupRegada=0D;
            double totSupNoRegada=0D;
            //Recogemos los datos anuales de cada zona
            List<BHDAnual> datos=bhdDAO.listar(form.getProyecto().getId(),anyoActual);
            // Sums every zone's annual row for the year. Each crop name in the data must be among
            // the names returned by listarNombresCultivos for that year, or the map lookup yields
            // null and the addition throws.
            for(BHDAnual col : datos) {
                //Los totales
                totSupTotal+=col.getSupTotal();
                totSupDentro+=col.getSupDentro();
                totSupRegable+=col.getSupRegable();
                totSupRegada+=col.getSupRegada();
                totSupNoRegada+=col.getSupNoRegada();
                //Recogemos los cultivos
                for(BHDCultivo c : col.getCultivos()) {
                    if("Barbecho".equalsIgnoreCase(c.getCulNombre())) {
                        totSupCultivos.put("Barbecho", totSupCultivos.get("Barbecho")+c.getValor());
                    } else if("Otros cultivos".equalsIgnoreCase(c.getCulNombre())) {
                        totSupCultivos.put("Otros cultivos", totSupCultivos.get("Otros cultivos")+c.getValor());
                    } else {
                        totSupCultivos.put(c.getCulNombre(), totSupCultivos.get(c.getCulNombre())+c.getValor());
                    }   
                }
            }
            // The year's values go in column totCol, which starts at 2 and moves one column right
            // per year.
            writeMsg(Level.ALL,"Valor de totCol " + String.valueOf(totCol));
            //Definimos la posición de los valores de las zonas
            xls.setCursorLoc(totCol, 2);
            //Escribimos el año
            xls.addText(String.valueOf(anyoActual),xls.getTitleCellFormat(),2);
            //Definimos la posición de los valores del bloque
            xls.setCursorLoc(totCol, 3);
            //Escribimos los totales
            xls.setColumnWidth(12);
            xls.addNumber(totSupTotal,1);
            //Se skipea una y se escribe sup dentro
            xls.setCursorLoc(totCol, 5);
            xls.addNumber(totSupDentro,2);
            //Sup regable
            xls.setCursorLoc(totCol, 6);
            xls.addNumber(totSupRegable,2);
            xls.setCursorLoc(totCol, 7);
            xls.addNumber(totSupRegada,2);
            //Se escriben los totales de los cultivos
            xls.setCursorLoc(totCol, 9);
            xls.addNumber(totSupCultivos.get("Barbecho"),2);
            xls.setCursorLoc(totCol, 10);
            xls.addNumber(totSupCultivos.get("Otros cultivos"),2);
            //Rellenamos el resto de la columna con 0
            xls.fillRange(totCol, xls.getRow(), totCol, xls.getNumberRows(xls.getCol()),0);
            // The column was pre-filled with zeros so that crops without area this year read 0.
            // Fallow and other are removed after their fixed rows are written, so the loop below
            // places only named crops, each at the row whose label matches.
            totSupCultivos.remove("Barbecho");
            totSupCultivos.remove("Otros cultivos");
            for(Map.Entry<String,Double> valores : totSupCultivos.entrySet()) {
                writeMsg(Level.ALL,"Valor de totCol " + String.valueOf(totCol));
                writeMsg(Level.ALL,"Valor cultivo " + valores.getKey());
                writeMsg(Level.ALL,"Valor de fila " + xls.findRowOnCol(1, valores.getKey()));
                xls.setCursorLoc(totCol, xls.findRowOnCol(1, valores.getKey()));
                xls.addNumber(valores.getValue(),2);
            }
            totSupCultivos.clear();
            //Siguiente columna
            totCol++;
            progress++;
            // Progress advances one step per year, against a total that also counts the Agua rows.
            actualizarProgreso(progress,totalProgress);
        }
    }

    /**
     * Escribe un balance en un archivo excel por cada agrupación del formulario
     * @throws Exception 
     */
    public void generarAgrupado() throws Exception {
        // xls is held outside the loop so finally can close a workbook left open by an exception;
        // after a normal close it is set to null so it is not closed twice.
        XlsFacade xls=null;
        try {
            // The grouping 'O' gives "tot" in the file name and any other character its lower-case
            // form, so 'M' gives "ABH - m - <start> a <end> - <project>.xls".
            for(Character agrupacion : form.getAgrupacion()) {
                //Construimos el nombre del archivo
                String fileNameTpl=new StringBuilder(form.getProyecto().getRutaProyecto())
                    .append(System.getProperty("file.separator")).append("informes")
                    .append(System.getProperty("file.separator")).append("ABH - ")
                    .append(agrupacion=='O' ? "tot" : Character.toLowerCase(agrupacion)).append(" - ")
                    .append(Aplicacion.sdfFichero.format(form.getFechaIni().getTime())).append(" a ")
                    .append(Aplicacion.sdfFichero.format(form.getFechaFin().getTime())).append(" - ")
                    .append(form.getProyecto().getNombre()).toString();
                
                File actualFile=new File(fileNameTpl+".xls");
                //Si ya existe el archivo lo renombramos a "(oldN)" con el primer N libre
                if(actualFile.exists()) {
                    int i=1;
                    File fAux=null;
                    while((fAux=new File(actualFile.getAbsolutePath().replace(".xls", " (old" + (i++) +").xls") )).exists());
                    actualFile.renameTo(fAux);
                    fAux=null;
                }
                xls = new XlsFacade(actualFile,true);
                // Grouping 'O' writes only the "Balance" sheet; every other grouping also writes
                // "Balance Acumulado" at index 1, filled from calcularAgrupacionAcumulado.
                int ncalcAcum=2;
                if(agrupacion=='O')
                    ncalcAcum=1; 
                for(int acum=0; acum<ncalcAcum; acum++) {
                    List<BalanceAgrupado> valores;
                    if(acum==0) {
                        creaHojaAgrupado(xls, "Balance", acum);
                        //Recogemos la agrupación de datos
                        valores=calculo.calcularAgrupacion(form.getProyecto().getId(), form.getFechaIni(), form.getFechaFin(), agrupacion);
                    } else {
                        creaHojaAgrupado(xls, "Balance Acumulado", acum);
                        valores=calculo.calcularAgrupacionAcumulado(form.getProyecto().getId(), form.getFechaIni(), form.getFechaFin(), agrupacion);
                    }
                    //Columnas ya usadas por cada nombre repetido
                    HashMap<String,Integer> prevCols=new HashMap<String, Integer>();
                    // Each BalanceAgrupado becomes one row below the header, laid out to match
                    // creaHojaAgrupado: dates, rain and irrigation, entry flows by name, PEA and
                    // ET, exit flows and aquifers by name, then soil storage and the summary
                    // groups. The setCursorCol(+1) steps skip the blank separator columns that the
                    // header leaves between groups.
                    for(BalanceAgrupado fila : valores) {
                        if(isCancelled())
                            break;
                        xls.setCursorLoc(1, xls.getRow()+1);
                        //Fecha inicio
                        xls.addText(fila.getFechaInicio(), 2);
                        //Fecha fin
                        xls.addText(fila.getFechaFin(), 2);
                        xls.addNumber(fila.getValorP(),2);
                        xls.addNumber(fila.getValorR(),2);
                        //entradas
                        for(Map.Entry<String,Double> entrada : fila.getValoresEntrada().entrySet()) {
                            Integer[] cols=xls.findColsOnRow(1, entrada.getKey());
                            int ix=0;
                            if(prevCols.containsKey(entrada.getKey())) {
                                ix=prevCols.get(entrada.getKey())+1;
                            }
                            xls.addNumber(entrada.getValue(), cols[ix], xls.getRow());
                            prevCols.put(entrada.getKey(), ix);
                        }
                        //Reseteamos prevCols
                        prevCols.clear();
                        xls.setCursorCol(xls.findColOnRow(1, "PEA"));
                        xls.addNumber(fila.getValorPEA(),2);
                        xls.addNumber(fila.getValorET(),2);
                        //salidas
                        for(Map.Entry<String,Double> salida : fila.getValoresSalida().entrySet()) {
                            Integer[] cols=xls.findColsOnRow(1, salida.getKey());
                            int ix=0;
                            if(prevCols.containsKey(salida.getKey())) {
                                ix=prevCols.get(salida.getKey())+1;
                            }
                            xls.addNumber(salida.getValue(), cols[ix], xls.getRow());
                            prevCols.put(salida.getKey(), ix);
                        }
                        //Reseteamos prevCols
                        prevCols.clear();
                        //acuifero
                        for(Map.Entry<String,Double> acuifero : fila.getValoresAcuifero().entrySet()) {
                            Integer[] cols=xls.findColsOnRow(1, acuifero.getKey());
                            int ix=0;
                            if(prevCols.containsKey(acuifero.getKey())) {
                                ix=prevCols.get(acuifero.getKey())+1;
                            }
                            xls.addNumber(acuifero.getValue(), cols[ix], xls.getRow());
                            prevCols.put(acuifero.getKey(), ix);
                        }
                        //Reseteamos prevCols
                        prevCols.clear();
                        // Suelo is found by name, so the summary groups after it keep the same
                        // spacing whatever the number of flows and aquifers.
                        xls.setCursorCol(xls.findColOnRow(1, "Suelo"));
                        xls.addNumber(fila.getAlmSuelo(),2);
                        xls.setCursorCol(xls.getCol()+1);
                        xls.addNumber(fila.getSumEntradas(),2);
                        xls.addNumber(fila.getSumSalidas(),2);
                        xls.addNumber(fila.getSumAlm(),2);
                        xls.setCursorCol(xls.getCol()+1);
                        xls.addNumber(fila.getEsa(),2);
                        xls.addNumber(fila.getDesbalance(),2);
                        xls.setCursorCol(xls.getCol()+1);
                        xls.addNumber(fila.getDrenajeDentro(),2);
                        xls.addNumber(fila.getDrenajeRegable(),2);
                        xls.addNumber(fila.getDrenajeRegada(),2);
                        xls.addNumber(fila.getDrenajeBas(),2);
                        xls.addNumber(fila.getErrorDrenaje(),2);
                        xls.setCursorCol(xls.getCol()+1);
                        xls.addNumber(fila.getIaa(),2);
                    }
                    //Liberamos todo
                    valores.clear();
                    valores=null;
                    prevCols=null;
                    actualFile=null;
                    // A cancel ends the row loop and then the sheet loop, and the workbook is
                    // still closed before the method returns.
                    if(isCancelled())
                        break;
                }
                xls.closeDocument();
                xls=null;
                if(isCancelled())
                    return;
            }       
        } finally {
            if(xls!=null) {
                xls.closeDocument();
                xls=null;
            }
        }
    }

    /**
     * Writes the header row of a grouped balance sheet at position ordenHoja: start and end dates
     * in columns 1 and 2, then groups separated by one blank column. Panes are frozen at the
     * cursor after the two date headers, which is (3, 2). Flow and aquifer names come from the
     * same VBhaDAO calls the water sheet uses, so generarAgrupado can find each value's column by
     * name.
     */
    private void creaHojaAgrupado(XlsFacade xls, String nombreHoja,int ordenHoja) throws Exception {
        VBhaDAO bhaDAO=new VBhaDAO();
        try {
            //Creamos la hoja
            xls.createSheet(nombreHoja,ordenHoja);
            xls.addText("Los resultados en mm y desbalance en %");
            //setCursorLoc (columna,fila)
            xls.setCursorLoc(1, 1);
            xls.addText("Fecha inicio",xls.getTitleCellFormat(),2);
            xls.addText("Fecha final",xls.getTitleCellFormat(),2);
            xls.inmobilizePanel(xls.getCol(), xls.getRow()+1);
            // LLUVIA
            xls.setColumnWidth(10);
            xls.addText("LLUVIA", xls.getTitleCellFormat(), 2);
            xls.addText("RIEGO", xls.getTitleCellFormat(), 2);
            //Flujos hidricos de entrada
            List<String> nombres=bhaDAO.listarFlujosNombre(form.getProyecto().getId(), 'E');
            for(String nombre : nombres)
                xls.addText(nombre,xls.getTitleCellFormat(),2);
            nombres.clear();
            nombres=null;
            xls.setColumnWidth(3);
            xls.setCursorCol(xls.getCol()+1);
            // Evaporaciones PEA y ET
            xls.addText("PEA",xls.getTitleCellFormat(),2);
            xls.addText("ET",xls.getTitleCellFormat(),2);
            // Salidas
            nombres=bhaDAO.listarFlujosNombre(form.getProyecto().getId(), 'S');
            for(String nombre : nombres) {
                xls.addText(nombre,xls.getTitleCellFormat(),2);
            }
            nombres.clear();
            nombres=null;
            //Acuiferos -- Suelo
            xls.setColumnWidth(3);
            xls.setCursorCol(xls.getCol()+1);
            nombres=bhaDAO.listarAcuiferosNombre(form.getProyecto().getId());
            for(String nombre : nombres) {
                xls.addText(nombre,xls.getTitleCellFormat(),2);
            }
            nombres.clear();
            nombres=null;
            xls.setColumnWidth(3);
            xls.setCursorCol(xls.getCol()+1);
            xls.addText("Suelo",xls.getTitleCellFormat(),2);
            //Sumas
            xls.setColumnWidth(3);
            xls.setCursorCol(xls.getCol()+1);
            xls.addText("Entradas",xls.getTitleCellFormat(),2);
            xls.addText("Salidas",xls.getTitleCellFormat(),2);
            xls.addText("Almacenamiento",xls.getTitleCellFormat(),2);
            xls.setColumnWidth(3);
            xls.setCursorCol(xls.getCol()+1);
            xls.addText("E-S-A",xls.getTitleCellFormat(),2);
            xls.addText("Desbalance",xls.getTitleCellFormat(),2);
            // Drenajes
            xls.setColumnWidth(3);
            xls.setCursorCol(xls.getCol()+1);
            xls.addText("Drenaje (Sup. Dentro)",xls.getTitleCellFormat(),2);
            xls.addText("Drenaje (Sup. Regable)",xls.getTitleCellFormat(),2);
            xls.addText("Drenaje (Sup. Regada)",xls.getTitleCellFormat(),2);
            xls.addText("Drenaje BAS",xls.getTitleCellFormat(),2);
            xls.addText("Error Drenaje",xls.getTitleCellFormat(),2);
            xls.setColumnWidth(3);
            xls.setCursorCol(xls.getCol()+1);
            xls.addText("IAA",xls.getTitleCellFormat(),2);
        } finally {
            bhaDAO=null;
        }
    }
}
