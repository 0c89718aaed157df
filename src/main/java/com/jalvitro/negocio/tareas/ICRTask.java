/*
 * Background Swing worker that builds two sets of Excel reports for each grouping letter chosen in
 * the form: first VCR workbooks, then ICR workbooks computed from the VCR values kept in memory.
 * doInBackground runs generarVCR and then generarICR, and the order matters because generarVCR
 * fills the two per-grouping maps that generarICR reads. Status flows out through setProgress,
 * "text_label" property events and publish, and process appends the published lines, timestamped,
 * to the console text area on the event thread. On error or cancellation, done rolls back the
 * named transaction if it is still open and limpiarDatos deletes the last workbook of each kind;
 * isError and currentOp carry the outcome between these steps.
 */
package com.jalvitro.negocio.tareas;

import com.jalvitro.model.dao.GeoDAO;
import com.jalvitro.model.data.ICRAgrupado;
import com.jalvitro.model.data.ICRCultivo;
import com.jalvitro.model.data.ICRForm;
import com.jalvitro.model.data.VBasAgrupado;
import com.jalvitro.model.db.ICRVar;
import com.jalvitro.model.db.VBAS;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.negocio.BasBL;
import com.jalvitro.negocio.IcrBL;
import com.jalvitro.negocio.calculos.CalculoBAS;
import com.jalvitro.negocio.calculos.CalculoICR;
import com.jalvitro.util.Constantes;
import com.jalvitro.util.DBServer;
import com.jalvitro.util.LogProyecto;
import com.jalvitro.util.Utilidades;
import com.jalvitro.util.XlsFacade;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JTextArea;

import org.jdesktop.swingworker.SwingWorker;

/**
 * The String chunks are console lines; the List<String> result is never filled, since
 * doInBackground always returns null.
 */
public class ICRTask  extends SwingWorker<List<String>, String>{
    
    /**
     * Name of the database transaction that done() rolls back on the shared DBServer when the run
     * fails or is cancelled and the transaction is still open.
     */
    private final static String __TXNAME="INFICR_TASK";
    
    /**
     * Text area that process() appends the timestamped messages to; it is touched only from
     * process, which SwingWorker runs on the event dispatch thread.
     */
    private final JTextArea consola;
    
    /**
     * Supplies the project, the date range and the list of grouping letters; both generators read
     * it for every file name and every calculation.
     */
    private final ICRForm form;
    private final CalculoBAS calculo;
    private final CalculoICR calculoICR;
    private final BasBL infBL;
    private final IcrBL infIcrBL;
    /**
     * Per-project log; writeMsg writes to it only while it is open, and done() terminates it at
     * the end of the run.
     */
    private final LogProyecto log;
    // Valores VCR de cada agrupacion, por variable.
    private final HashMap<Character, LinkedHashMap<String, List<VBasAgrupado> > > valoresVCR;
    /**
     * Accumulated VCR values, keyed the same way as valoresVCR; for grouping 'O' its inner map
     * stays empty because only the non-accumulated pass runs there.
     */
    private final HashMap<Character, LinkedHashMap<String, List<VBasAgrupado> > > valoresAcumuladoVCR;
    /**
     * Assigned when the worker starts; it stays null if DBServer.getInstance fails, which done()
     * checks before it touches transactions.
     */
    private DBServer db;
    /**
     * Set only when an exception escapes while the worker is not cancelled; done() and
     * limpiarDatos read it to choose the outcome.
     */
    private boolean isError=false;
    /**
     * Name of the stage in progress, quoted in the error message that done() writes.
     */
    private String currentOp=null;
    /**
     * Absolute path of the most recently created VCR workbook; each grouping overwrites it, so
     * limpiarDatos can delete only the last one.
     */
    private String xlsVCR=null;
    private String xlsICR=null;
    
    /**
     * Builds the calculators and a fresh, empty pair of result maps; the work itself starts only
     * when the SwingWorker is executed.
     */
    public ICRTask(ICRForm form, JTextArea consola){
        this.consola=consola;
        this.form=form;
        calculo=new CalculoBAS();
        calculoICR=new CalculoICR();
        infBL=new BasBL();
        infIcrBL=new IcrBL();
        // Requires an active project, whose name selects the log.
        log=LogProyecto.getInstance(Aplicacion.getProyectoActivo().getNombre(), "bas");
        this.valoresVCR=new HashMap<Character, LinkedHashMap<String, List<VBasAgrupado>>>();
        this.valoresAcumuladoVCR=new HashMap<Character, LinkedHashMap<String, List<VBasAgrupado>>>();
    }
    
    /**
     * Runs both report stages in order and reports status through progress and "text_label"
     * events; the real results are the files written and the console messages.
     */
    @Override
    protected synchronized List<String> doInBackground() throws Exception {
        this.currentOp="inicializando";
        try {
            db = DBServer.getInstance();
            // With no grouping list nothing is generated, but the finally block still runs its
            // cleanup.
            if (!isCancelled() && form.getAgrupacion()!=null){
                this.currentOp="Generando informes agrupados";
                setProgress(0);
                this.writeMsg(Level.INFO,"Generando informes agrupados. VCR");
                this.firePropertyChange("text_label","","Generando informes agrupados VCR");
                // Must finish before generarICR, which reads the VCR maps this call fills for each
                // grouping.
                generarVCR();
                // A cancel during the VCR stage ends the run here; the finally block still deletes
                // the partial workbook.
                if (isCancelled()){
                    return null;
                }
                // Progress is driven to 100 and then reset to 0 so the bar restarts for the ICR
                // stage.
                setProgress(100);
                this.writeMsg(Level.INFO,"Generando informes agrupados. ICR");
                setProgress(0);
                this.firePropertyChange("text_label","","Generando informes agrupados ICR");
                generarICR();
                setProgress(100);
            } 
        } catch (Exception e) {
            // An exception raised after a cancel is not flagged as an error, so done() reports the
            // cancellation instead of a failure.
            if (!isCancelled()){
                isError=true;
                log.writeLine(Level.SEVERE, e.getMessage());
                Utilidades.writeInLogs(e);
            }
        } finally{
            this.firePropertyChange("text_label","", "Realizando tareas de finalización.");
            this.writeMsg(Level.INFO,"Realizando tareas de finalización.");
            // Runs after success, failure and cancel alike; limpiarDatos itself decides whether
            // anything is deleted.
            limpiarDatos();
        }
        return null;
    }

    /**
     * Runs on the event thread once the worker has ended; it settles the transaction, writes the
     * final message and closes the log.
     */
    @Override
    protected synchronized void done() {
        // A cancel calls done() at once; synchronized with doInBackground, it waits for the worker
        // to stop before it rolls back.
        // Rolls back only when the named transaction is still open and the run failed or was
        // cancelled; a successful run leaves it as it is.
        if (db!=null && db.isActiveTransaction(__TXNAME) && (isError || isCancelled())){
            db.rollbackTransaction(__TXNAME);
        }
        // An error takes precedence over cancellation, and currentOp names the stage that was
        // running when it failed.
        if (isError){
            writeMsg(Level.SEVERE, "Informes Índice Calidad Riego cancelado debido a un error durante la operación: "+currentOp+".\r\n\t\tConsulte el log de la operación para más detalles.");
        } else if (isCancelled()){
            writeMsg(Level.WARNING, "Informes Índice Calidad Riego cancelado por el usuario.");
        } else {
            writeMsg(Level.INFO, "Informes Índice Calidad Riego finalizado.");
        }
        log.terminate();
        System.gc();
    }

    /**
     * Receives, on the event dispatch thread, the messages published since the previous call, in
     * publish order.
     */
    @Override
    protected void process(List<String> chunks) {
        // Builds a single block so the text area is appended once per batch; each line gets the
        // current time from sdfConsola as a prefix and the platform line separator at the end.
        StringBuilder sb=new StringBuilder();
        for (String line : chunks){
            sb.append(Aplicacion.sdfConsola.format(new Date()))
                    .append(line)
                    .append(System.getProperty("line.separator"));
        }
        consola.append(sb.toString());
    }

    /**
     * Level.ALL messages go only to the log; every other level is also published to the console.
     */
    private void writeMsg(Level lvl, String msg){
        if (log.isOpen()) log.writeLine(lvl,msg);
        if (!Level.ALL.equals(lvl)){
            this.publish(msg);
        }
    }
    
    /**
     * Turns a count into a percentage with integer arithmetic, clamped at 100 because setProgress
     * accepts only 0 to 100; e.g. 61 of 121 gives 6100/121 = 50.
     */
    private void actualizarProgreso(int procesado,int total){
        int actualPgr=(procesado*100)/total;
        if (actualPgr > 100) actualPgr=100;
        setProgress(actualPgr);
        publish();
    }
    
    /**
     * Deletes the workbooks only when the run failed or was cancelled, so a successful run keeps
     * them; only the last path recorded for each kind is known here.
     */
    private void limpiarDatos(){
        if (isCancelled() || isError){
            if(xlsVCR!=null && xlsVCR.length()>0){
                new File(xlsVCR).delete();
            }
            if(xlsICR!=null && xlsICR.length()>0){
                new File(xlsICR).delete();
            }
        }
    }

    
    /**
     * Writes one ICR workbook per grouping from the VCR values stored by generarVCR, with a plain
     * sheet for each ICR variable and, for every grouping except 'O', an accumulated sheet as
     * well.
     */
    public void generarICR() throws Exception {
        new GeoDAO();
        Double totalSupDentro=1D;
        List<ICRAgrupado> valores=null;
        List<ICRAgrupado> valoresCultivo=null;
        List<ICRCultivo> valoresAcuCultivo=null;
        XlsFacade xls=null;
        try {
            totalSupDentro=0D;
            for (Character agrupacion : form.getAgrupacion()){
                // Los valores VCR que generarVCR calculo para esta agrupacion
                LinkedHashMap<String, List<VBasAgrupado>> valoresVCR=this.valoresVCR.get(agrupacion);
                LinkedHashMap<String, List<VBasAgrupado>> valoresAcumuladoVCR=this.valoresAcumuladoVCR.get(agrupacion);
                // The name joins the project path, the informes folder, "ICR - ", "tot" for
                // grouping 'O' or the grouping letter in lower case, the formatted start and end
                // dates and the project name.
                String fileNameTpl=new StringBuilder(form.getProyecto().getRutaProyecto())
                        .append(System.getProperty("file.separator"))
                        .append("informes")
                        .append(System.getProperty("file.separator"))
                        .append("ICR - ")
                        .append((agrupacion=='O') ? "tot" : Character.toLowerCase(agrupacion))
                        .append(" - ")
                        .append(Aplicacion.sdfFichero.format(form.getFechaIni().getTime()))
                        .append(" a ")
                        .append(Aplicacion.sdfFichero.format(form.getFechaFin().getTime()))
                        .append(" - ")
                        .append(form.getProyecto().getNombre()).toString();
                File actualFile=new File(new StringBuilder(fileNameTpl).append(".xls").toString());
                if (actualFile.exists()){
                    // keep the previous file under the first free " (oldN)" name
                    int i=1;
                    File fAux=null;
                    // Tries " (old1).xls", " (old2).xls" and so on until a name is free; e.g. with
                    // (old1) already taken, the previous report becomes (old2).
                    while ((fAux=new File(actualFile.getAbsolutePath().replace(".xls", new StringBuilder(" (old").append(i++).append(").xls").toString()))).exists()) {}
                    actualFile.renameTo(fAux);
                    fAux=null;
                }
                // The path is recorded right after the workbook is created, so a failure from here
                // on still lets limpiarDatos delete it.
                xls=new XlsFacade(actualFile,true);
                xlsICR=actualFile.getAbsolutePath();
                int indexVar=0;
                int procesado=0;
                // Progress budget of two steps per variable plus a one-percent slack; percentTot
                // uses integer division, so it is 0 below 50 variables, and e.g. 60 variables give
                // 120 + 1 = 121.
                int totalProcesar=Constantes.icr.length*2;
                int percentTot=(totalProcesar/100);
                totalProcesar=totalProcesar+percentTot;
                for (String var : Constantes.icr){
                    // Grouping 'O' gets only the plain sheet; every other grouping also gets the
                    // accumulated one.
                    int ncalcAcum=2;
                    if (agrupacion=='O') ncalcAcum=1;
                    actualizarProgreso(procesado, totalProcesar);
                    for (int acum=0;acum<ncalcAcum;acum++){
                        if (acum!=0){
                            // Sheets are paired by variable: the plain one goes at position
                            // indexVar*2 and the accumulated one at indexVar*2+1.
                            creaHoja(xls, new StringBuilder(var).append(" ").append("Acumulado").toString(), (indexVar*2)+acum);
                            writeMsg(Level.INFO,new StringBuilder("Calculando Valores Agrupados Acumulados de "+" ").append(var).toString());
                            // Zone values come from the accumulated VCR map, while crop values are
                            // computed from the per-period map and then summed row by row below.
                            if(var.equals("NH")){
                                valores = calculoICR.calcularICRNHN(form.getProyecto().getId(), form.getFechaIni(), form.getFechaFin(), valoresAcumuladoVCR);
                                valoresCultivo = calculoICR.calcularICRNHN(form.getProyecto().getId(), form.getFechaIni(), form.getFechaFin(), valoresVCR);
                            }
                            if(var.equals("EUCA")){
                                valores = calculoICR.calcularICREUCA(form.getProyecto().getId(), form.getFechaIni(), form.getFechaFin(), valoresAcumuladoVCR);
                                valoresCultivo = calculoICR.calcularICREUCA(form.getProyecto().getId(), form.getFechaIni(), form.getFechaFin(),valoresVCR);
                            }
                            if(var.equals("ER")){
                                valores = calculoICR.calcularICRER(form.getProyecto().getId(), form.getFechaIni(), form.getFechaFin(), valoresAcumuladoVCR);
                                valoresCultivo = calculoICR.calcularICRER(form.getProyecto().getId(), form.getFechaIni(), form.getFechaFin(), valoresVCR);
                            }
                            if(var.equals("DH")){
                                valores = calculoICR.calcularICRDH(form.getProyecto().getId(), form.getFechaIni(), form.getFechaFin(), valoresAcumuladoVCR);
                                valoresCultivo = calculoICR.calcularICRDH(form.getProyecto().getId(), form.getFechaIni(), form.getFechaFin(), valoresVCR);
                            }
                            if(var.equals("FD")){
                                valores = calculoICR.calcularICRFDR(form.getProyecto().getId(), form.getFechaIni(), form.getFechaFin(), valoresAcumuladoVCR);                          
                                valoresCultivo = calculoICR.calcularICRFDR(form.getProyecto().getId(), form.getFechaIni(), form.getFechaFin(), valoresVCR);
                            }
                            
                            // Keeps running per-crop totals across rows. The first row's crops are
                            // copied in; each later row gets its crops replaced by the sums so
                            // far, new crops are added, and crops missing from the row are
                            // appended to it with their running totals. E.g. rows A(10,2);
                            // A(5,3),B(4,1); B(6,2) end as A(15,5) in row two and B(10,3), A(15,5)
                            // in row three.
                            valoresAcuCultivo = null;
                            for(ICRAgrupado fila: valoresCultivo){
                               if(valoresAcuCultivo == null){
                                   writeMsg(Level.INFO,"No hay valores en AcuCultivo  " );
                                   valoresAcuCultivo = new ArrayList();
                                   for(ICRCultivo item : fila.getLstValoresCultivo()){
                                       writeMsg(Level.INFO,new StringBuilder("A El valor que se mete es  ").append(item.getCultivo()).append(" ").append(String.valueOf(item.getValor())).append("  ").append(String.valueOf(item.getSuperficie())).toString());
                                        ICRCultivo tmp = new ICRCultivo();
                                        tmp.setCultivo(item.getCultivo());
                                        tmp.setSuperficie(item.getSuperficie());
                                        tmp.setValor(item.getValor());
                                        valoresAcuCultivo.add(tmp);
                                   }
                                   // The first row keeps its own values; only copies go into the
                                   // running list, so later sums change the copies and not this
                                   // row.
                                   continue;
                               }
                               
                               boolean escrito = false;
                               for(ICRCultivo itemVal : fila.getLstValoresCultivo()){
                                   escrito = false;
                                   for(ICRCultivo itemAnt : valoresAcuCultivo){
                                       if(itemVal.getCultivo().equals(itemAnt.getCultivo())){
                                          writeMsg(Level.INFO,"Encuento cultivo de valores en AcuCultivo  " );
                                          // Both the row item and the running item get the new
                                          // sums, so the row shows the cumulative value and the
                                          // next row adds to it.
                                          double tmpVal=itemVal.getValor()+itemAnt.getValor();
                                          double tmpSup=itemVal.getSuperficie()+itemAnt.getSuperficie();
                                          writeMsg(Level.INFO,new StringBuilder("B El valor que se mete es  ").append(itemVal.getCultivo()).append(" ").append(String.valueOf(itemVal.getValor())).append("  ").append(String.valueOf(itemVal.getSuperficie())).toString());
                                          itemVal.setValor(tmpVal);
                                          itemAnt.setValor(tmpVal); 
                                          itemVal.setSuperficie(tmpSup);
                                          itemAnt.setSuperficie(tmpSup);
                                          escrito = true;
                                          break;
                                       }
                                   }
                                   
                                   // A crop seen for the first time is added as a copy, so the row
                                   // item and the running item stay separate objects.
                                   if(!escrito){
                                       ICRCultivo tmp = new ICRCultivo();
                                       tmp.setCultivo(itemVal.getCultivo());
                                       tmp.setSuperficie(itemVal.getSuperficie());
                                       tmp.setValor(itemVal.getValor());
                                       valoresAcuCultivo.add(tmp);
                                   }
                               }
                               
                               boolean encontrado = false;
                               // Carries forward crops absent from this row; crops just added from
                               // this row are found in it and skipped.
                               for(ICRCultivo itemAnt : valoresAcuCultivo){
                                   encontrado = false;
                                   for(ICRCultivo itemVal : fila.getLstValoresCultivo()){
                                       if(itemAnt.getCultivo().equals(itemVal.getCultivo())){
                                           encontrado = true;
                                           break;
                                       }
                                   }
                                   if(encontrado == false){
                                       ICRCultivo tmp = new ICRCultivo();
                                       tmp.setCultivo(itemAnt.getCultivo());
                                       tmp.setSuperficie(itemAnt.getSuperficie());
                                       tmp.setValor(itemAnt.getValor());
                                       fila.getLstValoresCultivo().add(tmp);
                                   }
                               }
                            }
                            
                            // Rows are matched by index, so both calculations must return the same
                            // periods in the same order, and valores must not be longer than
                            // valoresCultivo.
                            for(int j=0; j<valores.size();j++){
                                valores.get(j).setLstValoresCultivo(valoresCultivo.get(j).getLstValoresCultivo());
                            }                         
                        } else {
                            creaHoja(xls, var, (indexVar*2)+acum);
                            writeMsg(Level.INFO,new StringBuilder("Calculando Valores Agrupados de  ").append(var).toString());
                            // The plain sheet is computed from the per-period VCR map, with the
                            // variable name picking the calculation.
                            if(var.equals("NH")){
                                valores = calculoICR.calcularICRNHN(form.getProyecto().getId(), form.getFechaIni(), form.getFechaFin(), valoresVCR);
                            }
                            if(var.equals("EUCA")){
                                valores = calculoICR.calcularICREUCA(form.getProyecto().getId(), form.getFechaIni(), form.getFechaFin(), valoresVCR);
                            }        
                            if(var.equals("ER")){
                                valores = calculoICR.calcularICRER(form.getProyecto().getId(), form.getFechaIni(), form.getFechaFin(), valoresVCR);
                            }
                            if(var.equals("DH")){
                                valores = calculoICR.calcularICRDH(form.getProyecto().getId(), form.getFechaIni(), form.getFechaFin(), valoresVCR);
                            }
                            if(var.equals("FD")){
                                valores = calculoICR.calcularICRFDR(form.getProyecto().getId(), form.getFechaIni(), form.getFechaFin(), valoresVCR);
                            }
                        }
                        procesado++;
                        // Row 1 holds the headers and column 1 the period, so the data starts at
                        // row 2, column 2.
                        int row=2;
                        int col=1;
                        double totalFila=0D;
                        totalSupDentro=0D;
                        double totalFilaAll=0D;
                        double totalSupDentroAll=0D;
                        int ultimaCultivos=0;
                        // Each period row gets its zone values, then a Total over all zones, a
                        // Total Regado over irrigated zones, and then the per-crop columns.
                        for (ICRAgrupado fila : valores){
                            xls.addText(new StringBuilder(String.valueOf(fila.getFechaInicio())).append(" - ").append(fila.getFechaFin()).toString(), col, row);
                            col=col+1;
                            for (ICRVar columna : fila.getLstValoresZona()){
                                if (row==2){
                                    xls.addText(columna.getZona(), col, 1);
                                }
                                // A NaN zone value leaves a blank cell and adds nothing to either
                                // weighted sum, but its surface still counts toward the all-zones
                                // surface below.
                                if (Double.isNaN(columna.getValor())){
                                    xls.addText("", col, row);
                                    totalFila+=0D;
                                    totalSupDentro=totalSupDentro+0D;
                                    totalFilaAll+=0D;
                                } else {
                                    xls.addNumber(columna.getValor(), col, row);
                                    // Only zones with irrigation (getRiego above 0) feed the Total
                                    // Regado sums.
                                    if(columna.getRiego()>0){
                                        totalFila+=columna.getValorPonderado();
                                        totalSupDentro=totalSupDentro+columna.getSuperficieDentro();
                                    }
                                    totalFilaAll+=columna.getValorPonderado();
                                }
                                totalSupDentroAll=totalSupDentroAll + columna.getSuperficieDentro();
                                col=col+1;
                            }
                            if (row==2){
                                xls.addText("Total", col, 1);
                                xls.addText("Total Regado", col+1, 1);
                            }
                            // Total is the weighted value over the surface of all zones, e.g.
                            // weighted values 30 and 20 over surfaces 40 and 60 give 50/100 = 0.5;
                            // the cell stays blank unless the weighted sum is positive.
                            if(totalFilaAll>0){
                            xls.addNumber(totalFilaAll/totalSupDentroAll, col, row);
                            }else{
                            xls.addText("",col,row);
                            }
                            // Total Regado divides only irrigated, non-NaN zones and is blank when
                            // their surface is zero.
                            if(totalSupDentro>0){
                            xls.addNumber(totalFila/totalSupDentro,col+1,row);
                            }else{
                            xls.addText("",col+1,row);
                            }

                            // Crop columns start two past the zone columns, after the two total
                            // columns; ultimaCultivos is fixed from the first row and then marks
                            // the next free column.
                            Integer colCultivos=col+2;
                            if (ultimaCultivos==0){
                              ultimaCultivos=colCultivos;
                            }
                            for(ICRCultivo columna : fila.getLstValoresCultivo()){
                              // A crop keeps the column where its name already sits in row 1; an
                              // unseen crop gets a new header at the next free column, which then
                              // moves right by one.
                              colCultivos = xls.findColOnRow(1, columna.getCultivo());
                              if (colCultivos==null){
                                colCultivos=ultimaCultivos;
                                xls.addText(columna.getCultivo(), colCultivos, 1);
                                ultimaCultivos++;
                              }                  
                              if (Double.isNaN(columna.getValor())){
                                  xls.addText("", colCultivos, row);
                              } else {
                                  // Crop cells show the value per unit of surface; on the
                                  // accumulated sheet both numbers are running sums, e.g. 15/5 =
                                  // 3.
                                  Double valorFinal = columna.getValor()/columna.getSuperficie();
                                  xls.addNumber(valorFinal, colCultivos, row);
                              }
                            }
                         
                            row=row+1;
                            col=1;
                            totalFila=0D;
                            totalSupDentro=0D;
                            totalFilaAll=0D;
                            totalSupDentroAll=0D;       
                        }
                        col=1;
                        // The row list is emptied once it has been written.
                        valores.clear();
                        // Each pass moves progress by one calculation step plus percentTot for the
                        // write.
                        procesado=procesado+percentTot;
                        actualizarProgreso(procesado, totalProcesar);
                    }
                    // Cancellation is checked once per variable, so the sheets for the current
                    // variable are finished first.
                    if (isCancelled()){
                        break;
                    }
                    indexVar++;
                }
                // Each workbook is closed before the next grouping starts; after a cancel the
                // method returns once the file is closed.
                xls.closeDocument();
                xls=null;
                if (isCancelled()){
                    return;
                }
            }
        } finally {
            // Closes a workbook that was left open by an exception.
            if (xls!=null){
                xls.closeDocument();
                xls=null;
            }
        }
    }

    /**
     * Computes VCR values per grouping and variable, writes one workbook per grouping, and stores
     * each list in the two maps for generarICR; grouping 'C' uses the crop-based calculations.
     */
    public void generarVCR() throws Exception {
        GeoDAO geoDAO=new GeoDAO();
        Double totalSupDentro=1D;
        List<VBasAgrupado> valores=null;
        XlsFacade xls=null;
        try {
            // Total surface inside the project area; it is the divisor of every row's Total and is
            // the same for all rows and groupings.
            totalSupDentro=geoDAO.getTotalSuperficieDentro(this.form.getProyecto().getId());
            for (Character agrupacion : this.form.getAgrupacion()){
                // Fresh inner maps are created per grouping, so a grouping listed twice replaces
                // its earlier values.
                valoresVCR.put(agrupacion, new LinkedHashMap<String, List<VBasAgrupado>>());
                valoresAcumuladoVCR.put(agrupacion, new LinkedHashMap<String, List<VBasAgrupado>>());
                String fileNameTpl=new StringBuilder(form.getProyecto().getRutaProyecto())
                        .append(System.getProperty("file.separator"))
                        .append("informes")
                        .append(System.getProperty("file.separator"))
                        .append("VCR - ")
                        .append((agrupacion=='O') ? "tot" : Character.toLowerCase(agrupacion))
                        .append(" - ")
                        .append(Aplicacion.sdfFichero.format(form.getFechaIni().getTime()))
                        .append(" a ")
                        .append(Aplicacion.sdfFichero.format(form.getFechaFin().getTime()))
                        .append(" - ")
                        .append(form.getProyecto().getNombre()).toString();
                File actualFile=new File(new StringBuilder(fileNameTpl).append(".xls").toString());
                if (actualFile.exists()){
                    // keep the previous file under the first free " (oldN)" name
                    int i=1;
                    File fAux=null;
                    while ((fAux=new File(actualFile.getAbsolutePath().replace(".xls", new StringBuilder(" (old").append(i++).append(").xls").toString()))).exists()) {}
                    actualFile.renameTo(fAux);
                    fAux=null;
                }
                xls=new XlsFacade(actualFile,true);
                // Records the path for limpiarDatos; with several groupings only the last one is
                // kept.
                xlsVCR=actualFile.getAbsolutePath();
                int indexVar=0;
                int procesado=0;
                int totalProcesar=Constantes.vcr.length*2;
                int percentTot=(totalProcesar/100);
                totalProcesar=totalProcesar+percentTot;
                for (String var : Constantes.vcr){
                    writeMsg(Level.INFO,new StringBuilder("Generando las hojas de variable ").append(var).toString());
                    int ncalcAcum=2;
                    if (agrupacion=='O') ncalcAcum=1;
                    actualizarProgreso(procesado, totalProcesar);
                    for (int acum=0;acum<ncalcAcum;acum++){
                        if (acum==0){
                            creaHoja(xls, var, (indexVar*2)+acum);
                            writeMsg(Level.INFO,new StringBuilder("Calculando Valores Agrupados de  ").append(var).toString());
                            // Grouping 'C' uses the crop variants; every other letter uses the
                            // generic ones, with the letter passed through.
                            if (agrupacion=='C'){
                                valores = calculoICR.calcularAgrupacionCultivo(this.form.getProyecto().getId(), this.form.getFechaIni(), this.form.getFechaFin(), agrupacion, var);
                            } else {
                                valores = calculoICR.calcularAgrupacion(this.form.getProyecto().getId(), this.form.getFechaIni(), this.form.getFechaFin(), agrupacion, var);
                            }
                            // Stored by variable name for generarICR: plain lists go to valoresVCR
                            // and accumulated ones to valoresAcumuladoVCR.
                            valoresVCR.get(agrupacion).put(var, valores);
                         } else {
                            creaHoja(xls, new StringBuilder(var).append(" ").append("Acumulado").toString(), (indexVar*2)+acum);
                            writeMsg(Level.INFO,new StringBuilder("Calculando Valores Agrupados Acumulados de  ").append(var).toString());
                            if (agrupacion=='C'){
                                valores = this.calculoICR.calcularAgrupacionAcumuladoCultivo(this.form.getProyecto().getId(), this.form.getFechaIni(), this.form.getFechaFin(), agrupacion,var);
                            } else {
                                valores = calculoICR.calcularAgrupacionAcumulado(this.form.getProyecto().getId(), this.form.getFechaIni(), this.form.getFechaFin(), agrupacion,var);
                            }
                            valoresAcumuladoVCR.get(agrupacion).put(var, valores);
                        }
                        procesado++;
                        int row=2;
                        int col=1;
                        double totalFila=0D;
                        double totalFilaRegado=0D;
                        double totalSupRegado=0D;
                        // colTotal is where Total sits, fixed by the first row; colNueva is the
                        // next free column for zones first seen in a later row, starting after
                        // Total Regado.
                        int colTotal=0;
                        int colNueva=0;
                        for (VBasAgrupado fila : valores){
                            xls.addText(new StringBuilder(String.valueOf(fila.getFechaInicio())).append(" - ").append(fila.getFechaFin()).toString(), col, row);
                            col=col+1;
                            for (VBAS columna : fila.getLstValoresZona()){
                                // The first row lays out the zone headers in its own order; later
                                // rows look each zone up by name in row 1, so values stay under
                                // the right header even if the order or the set of zones changes.
                                if (row==2){
                                    xls.addText(columna.getZona(), col, 1);
                                } else {
                                    Integer colZona=xls.findColOnRow(1, columna.getZona());
                                    if (colZona==null){
                                        // E.g. a first row with zones at columns 2 to 4 puts Total
                                        // at 5 and Total Regado at 6, and a zone first seen later
                                        // goes to 7.
                                        colZona=colNueva++;
                                        xls.addText(columna.getZona(), colZona, 1);
                                    }
                                    col=colZona;
                                }
                                xls.addNumber(columna.getValor(), col, row);
                                // Row sums: the weighted value for Total, and the irrigated
                                // weighted value and irrigated surface for Total Regado.
                                totalFila+=columna.getValorPonderado();
                                totalFilaRegado+=columna.getValorRiegoPonderado();
                                totalSupRegado+=columna.getSuperficieRiego();
                                col=col+1;
                            }
                            if (row==2){
                                colTotal=col;
                                colNueva=col+2;
                                xls.addText("Total", col, 1);
                                xls.addText("Total Regado", col+1, 1);
                            }
                            // The totals always go to the columns fixed by the first row, whatever
                            // column the last zone used.
                            col=colTotal;
                            // Total divides by the whole-project surface, e.g. a weighted sum of
                            // 50 over 100 gives 0.5; Total Regado divides by the irrigated
                            // surface, or writes 0 when there is none.
                            xls.addNumber(totalFila/totalSupDentro, col, row);
                            if (totalSupRegado>0){
                            xls.addNumber(totalFilaRegado/totalSupRegado, col+1, row);
                            }else{
                            xls.addNumber(0, col+1, row);
                            }
                            row=row+1;
                            col=1;
                            totalFila=0D;
                            totalFilaRegado=0D;
                            totalSupRegado=0D;
                        }
                        col=1;
                        procesado=procesado+percentTot;
                        actualizarProgreso(procesado, totalProcesar);
                    }
                    if (isCancelled()){
                        break;
                    }
                    indexVar++;
                }
                // Each workbook is closed before the next grouping starts; after a cancel the
                // method returns once the file is closed.
                xls.closeDocument();
                xls=null;
                if (isCancelled()){
                    return;
                }
            }
        } finally {
            if (xls!=null){
                xls.closeDocument();
                xls=null;
            }
        }
    }
  
    /**
     * Creates a sheet at the given position with a unit note, a "Dia" header at column 1, row 1
     * with width 10, and then calls inmobilizePanel(2, 2).
     */
    private void creaHoja(XlsFacade xls, String nombreHoja, int ordenHoja) throws Exception{
        xls.createSheet(nombreHoja, ordenHoja);
        // Sheets for EUCA, ER, DH and FD, plain or accumulated, are noted as percentages; any
        // other sheet name is noted as millimetres.
        if (nombreHoja.equals("EUCA") || nombreHoja.equals("EUCA Acumulado") || nombreHoja.equals("ER") || nombreHoja.equals("ER Acumulado") ||  nombreHoja.equals("DH") || nombreHoja.equals("DH Acumulado") || nombreHoja.equals("FD") || nombreHoja.equals("FD Acumulado")){
             xls.addText("Los valores de esta hoja estan en %", xls.getNoteCellFormat());
        }else{
            xls.addText("Los valores de esta hoja estan en mm", xls.getNoteCellFormat());
        }
        xls.addText("Dia", 1, 1);
        xls.setColumnWidth(1, 10);
        xls.inmobilizePanel(2, 2);
    }
    
}
