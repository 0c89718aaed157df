/*
 * Swing panel that lets the user choose an Excel (.xls) file and an optional date range, then runs
 * an import into the active project. The chosen path is stored in the active project's import-path
 * map under the key "jtfCDC" after each browse, on cancel and before an import starts, so the form
 * is pre-filled when the panel reopens. Accepting checks that the file is readable, opens a
 * project log and runs ImportarCDCTask through PanelProgreso, passing this panel as the task
 * argument. callbackImportacion reads a result code and message, writes them to that log, shows a
 * dialog and closes the log. The public getters expose the chosen dates and the open log.
 */
package com.jalvitro.view;

import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.negocio.tareas.ImportarCDCTask;
import com.jalvitro.util.LogProyecto;
import com.jalvitro.util.Utilidades;
import com.jalvitro.view.util.FiltroArchivos;
import com.jalvitro.view.util.SpringUtilities;
import com.jalvitro.view.util.UtilidadesGui;
import com.toedter.calendar.JDateChooser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

/** 
 * Panel gr&aacute;fico para importar los datos de la CDC desde un archivo MS Excel al
 * proyecto activo.
 */
public class PanelImportarCDC extends JPanel {

    /**
     * Null until doImportar opens it; callbackImportacion dereferences it and then resets it to
     * null, so the callback relies on a preceding successful doImportar.
     */
    private LogProyecto log = null;

    private JPanel pnlFechas;
    private JPanel pnlForm;
    private JPanel pnlBottom;
    private JLabel lblTitulo;
    private JLabel lblCDC;
    private JButton btnAceptar;
    private JButton btnCancelar;

    private JDateChooser jdcFechaIni;
    private JDateChooser jdcFechaFin;
    private JTextField jtfCDC;

    /**
     * Starts null and is set to the parent folder of each newly chosen file, so the next file
     * dialog opens there when the text field is empty.
     */
    private String ultimoDirectorio;

    public PanelImportarCDC() {
        // Must run before initComponents, because building the text field reads from the project's
        // import-path map and would fail on a null map.
        initRutas();
        initComponents();
    }

    private void initRutas() {
        // Creates the map lazily, so later get and put calls on it never meet null.
        if(Aplicacion.getProyectoActivo().getRutasImp() == null)
            Aplicacion.getProyectoActivo().setRutasImp(new HashMap<>());
    }

    private void initComponents() {
        setOpaque(false);
        setPreferredSize(Aplicacion.containerSize);
        setBorder(new EmptyBorder(15,15,15,15));
        setLayout(new BorderLayout(5,15));

        lblTitulo = UtilidadesGui.crearLabel("lblTitulo", "IMPORTAR DATOS CONCENTRACION DE CONTAMINANTES DESDE ARCHIVO EXCEL", new Font("Verdana", Font.BOLD, 11));
        add(lblTitulo, BorderLayout.PAGE_START);
        
        JPanel pnlCentral = new JPanel();
        pnlCentral.setOpaque(false);
        pnlCentral.setLayout(new BorderLayout());

        pnlFechas = new JPanel();
        pnlFechas.setOpaque(false);
        pnlFechas.setLayout(new SpringLayout());
        
        pnlForm = new JPanel();
        pnlForm.setOpaque(false);
        pnlForm.setLayout(new SpringLayout());

        Font fontLabel = new Font("Tahoma", Font.BOLD, 11);
        Dimension dateSize = new Dimension(150, 22);
        Dimension dimCampos = new Dimension(400, 22); 
        Dimension dimButton = new Dimension(38, 22);

        /* Filtros de importacion */
        JLabel lblFechaInicio = new JLabel("Fecha Inicio (dd/mm/aaaa):");
        lblFechaInicio.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
        // Null initial date leaves the chooser empty; getFechaIni then returns null until the user
        // picks a date.
        jdcFechaIni = new JDateChooser(null, "dd/MM/yyyy");
        jdcFechaIni.setMaximumSize(dateSize);
        jdcFechaIni.setPreferredSize(dateSize);
        lblFechaInicio.setLabelFor(jdcFechaIni);
        pnlFechas.add(lblFechaInicio);
        pnlFechas.add(jdcFechaIni);

        JLabel lblFechaFin = new JLabel("Fecha Final (dd/mm/aaaa):");
        lblFechaFin.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
        jdcFechaFin = new JDateChooser(null, "dd/MM/yyyy");
        jdcFechaFin.setMaximumSize(dateSize);
        jdcFechaFin.setPreferredSize(dateSize);
        lblFechaFin.setLabelFor(jdcFechaFin);
        pnlFechas.add(lblFechaFin);
        pnlFechas.add(jdcFechaFin);

        // Pre-fills the field with the path remembered for this project, or leaves it empty when
        // none was saved.
        jtfCDC = UtilidadesGui.crearCampo("jtfCDC", Aplicacion.getProyectoActivo().getRutasImp().get("jtfCDC"), dimCampos, true);
        lblCDC = UtilidadesGui.crearLabel("lblCDC", "CDC", fontLabel, jtfCDC);
        JButton btnBuscarCDC = UtilidadesGui.crearButton("btnBuscarCDC", "...", "Buscar archivo CDC", dimButton);
        btnBuscarCDC.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                buscarArchivo(jtfCDC);
            }
        });
        
        pnlForm.add(lblCDC);
        pnlForm.add(jtfCDC);
        pnlForm.add(btnBuscarCDC);

        pnlCentral.add(pnlFechas, BorderLayout.PAGE_START);
        pnlCentral.add(pnlForm, BorderLayout.CENTER);
        add(pnlCentral, BorderLayout.CENTER);
        
        // One row of four cells puts both label and date chooser pairs side by side.
        SpringUtilities.makeCompactGrid(pnlFechas,
                1, 4,  //rows, cols
                15, 0,   //initX, initY
                10, 10);  //xPad, yPad

        SpringUtilities.makeCompactGrid(pnlForm,
                1, 3,  //rows, cols
                15, 0,   //initX, initY
                5, 0);  //xPad, yPad

        /* Botones de accion */
        btnAceptar = UtilidadesGui.crearButton("btnAceptar", "Aceptar", "Acepta los cambios de configuración");
        btnAceptar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                doImportar();
            }
        });

        btnCancelar = UtilidadesGui.crearButton("btnCancelar", "Cancelar", "Cancela los cambios realizados.");
        btnCancelar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                cerrarPanel();
            }
        });
        
        // The width is 30 pixels less than the container, matching the 15-pixel empty border on
        // each side.
        pnlBottom = UtilidadesGui.doPanelButtons(Aplicacion.containerSize.width-30, 30, new JButton[]{btnAceptar, btnCancelar}, 10);
        add(pnlBottom, BorderLayout.PAGE_END);
    }

    /**
     * Saving the path before closing means the project keeps what was typed even when the user
     * cancels.
     */
    private void cerrarPanel() {
        asignarRutas();

        Aplicacion.framePrincipal.cerrarPanel(this);
    }

    private void asignarRutas() {
        Aplicacion.getProyectoActivo().getRutasImp().put("jtfCDC", jtfCDC.getText());
    }

    /** Abre una ventana para seleccionar el fichero a abrir y lo
     * asigna al componente pasado como parametro
     */
    private void buscarArchivo(JTextField comp) {
        try {
            if(comp == null) return;

            // The text field's content takes precedence over the last directory as the dialog's
            // starting point.
            String curDir = ultimoDirectorio;

            if(comp.getText().length() > 0) {
                curDir = comp.getText();
            }

            String selected = UtilidadesGui.buscarFichero(this, curDir, new FiltroArchivos("xls", "Archivo de MS Excel"));
            if(selected == null) return;
            // An empty selection, or one equal to the remembered directory, leaves the field
            // unchanged.
            if(selected.length() > 0 && !selected.equals(ultimoDirectorio)) {
                if(!selected.equals(comp.getText())) {
                    comp.setText(selected);
                    File nuevo = new File(selected);
                    // Remembers the folder, not the file; for example choosing /datos/cdc.xls sets
                    // ultimoDirectorio to /datos.
                    ultimoDirectorio = nuevo.getParent();

                    nuevo = null;
                }
            }
        } catch(Exception e) {
            Utilidades.writeInLogs(e);
            // The message shows the path and component name as they were before the field is
            // cleared.
            JOptionPane.showMessageDialog(this, new StringBuilder("No se ha podido seleccionar el archivo ").append(comp.getText()).append(" a ").append(comp.getName()).toString()); 
            comp.setText(null);
        }

        // Stores the result under the component's name, the same key asignarRutas uses for jtfCDC;
        // the early returns for a null component or a cancelled dialog skip this step.
        Aplicacion.getProyectoActivo().getRutasImp().put(comp.getName(), comp.getText());
    }

    private void doImportar() {
        /* Comprobar errores en archivo */
        File f = null;
        List<String> hojasNo = new ArrayList<>();

        String rutaCDC = jtfCDC.getText();
        // Short-circuit evaluation means f is only built when the text is non-empty, and exists()
        // is checked before canRead(); any failure clears the field and records CDC as missing.
        if(rutaCDC == null || rutaCDC.length() == 0 || 
           !(f = new File(rutaCDC)).exists() || !f.canRead()) {
            jtfCDC.setText(null);
            hojasNo.add("CDC");
        }
        f = null;

        // si faltan todos
        if(hojasNo.size() == 1) {
            Aplicacion.showErrorDialog("EMR: Importación", "No ha seleccionado ninguna hoja a importar.");
            hojasNo.clear();
            hojasNo = null;
            return;
        }
        else if(!hojasNo.isEmpty()) {
            StringBuilder sb = new StringBuilder("Las siguientes hojas seran omitidas:\r\n");
            for(String hoja : hojasNo)
                sb.append(hoja).append(System.getProperty("line.separator"));

            sb.append(System.getProperty("line.separator")).append("¿Desea continuar?");
            hojasNo.clear();
            hojasNo = null;

            if(JOptionPane.showConfirmDialog(this, sb.toString(), "EMR: Importación", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
                return;
        }

        try {
            // Persists the path before the task starts, so it is kept even if the task fails.
            asignarRutas();
            // A log is opened per import from the project name and the "imp" suffix, and kept in
            // the field for callbackImportacion.
            log = LogProyecto.getInstance(Aplicacion.getProyectoActivo().getNombre(), "imp");
            
            // The task class is given with this panel as its only argument, so the task can reach
            // the dates and log through the public getters.
            PanelProgreso importTask = new PanelProgreso("EMR: Importación",
                                                         "Nueva importación CDC.",
                                                         ImportarCDCTask.class,
                                                         new Object[]{this},
                                                         true);
            importTask.executeTask();

        } catch(Exception e) {
            // Failures here are written to the application logs and shown as a generic error; the
            // panel stays open.
            Utilidades.writeInLogs(e);
            System.out.println(new StringBuilder("Error ").append(e.getMessage()).toString());
            Aplicacion.showErrorDialog("EMR: Error importación", "Ha ocurrido un error ejecutando la tarea. Consulte el log de la aplicación para más información.");
        }
    }

    /**
     * mensaje[0] must be an Integer result code and mensaje[1] a String message. A negative code
     * logs SEVERE and shows an error while leaving the panel open; zero logs INFO and a positive
     * code logs WARNING, and both of these close the panel after the dialog. The log path is
     * appended after a blank line in every dialog.
     */
    public void callbackImportacion(Object[] mensaje) {
        Integer code = (Integer)mensaje[0];
        String mssge = (String)mensaje[1];
        String msgBox = new StringBuilder(mssge).append(System.getProperty("line.separator"))
                                                .append(System.getProperty("line.separator"))
                                                .append("Puede consultar el log de la operación en ")
                                                .append(log.getLogPath()).toString();

        if(code.intValue() < 0) {
            log.writeLine(Level.SEVERE, mssge);
            JOptionPane.showMessageDialog(this, msgBox, "EMR: Importacion", JOptionPane.ERROR_MESSAGE);
        }
        else {
            if(code.intValue() == 0) {
                log.writeLine(Level.INFO, mssge);
                JOptionPane.showMessageDialog(this, msgBox, "EMR: Importacion", JOptionPane.INFORMATION_MESSAGE);
            } else if(code.intValue() > 0) {
                log.writeLine(Level.WARNING, mssge);
                JOptionPane.showMessageDialog(this, msgBox, "EMR: Importacion", JOptionPane.WARNING_MESSAGE);
            }
            Aplicacion.framePrincipal.cerrarPanel();
        }

        // The log is closed and cleared after each result, so the next doImportar opens a fresh
        // one.
        log.terminate();
        log = null;
    }

    /**
     * Returns null when no start date was chosen, so callers must treat null as no lower bound
     * given.
     */
    public Calendar getFechaIni() {
        if(jdcFechaIni.getDate() != null)
            return jdcFechaIni.getCalendar();
        return null;
    }

    /**
     * Same rule as getFechaIni: null means no end date was chosen.
     */
    public Calendar getFechaFin() {
        if(jdcFechaFin.getDate() != null)
            return jdcFechaFin.getCalendar();
        return null;
    }

    /**
     * Returns null outside the span between doImportar opening the log and callbackImportacion
     * closing it.
     */
    public LogProyecto getLogProyecto() {
        return log;
    }
}
