/*
 * Shows and edits the EMR configuration: the application folder (read-only), the projects folder,
 * the log file path and the log level, laid out as a four-row label/field grid. The constructor
 * loads the shared AppProperties, creates the components and then copies the current values into
 * them with setParameters. Clicking a path field opens a directory chooser that writes the chosen
 * path back into the field. Aceptar saves only values that differ from the stored ones into
 * AppProperties and GestorLog, then returns to the main panel. Cancelar reloads the stored values
 * and returns.
 */
package com.jalvitro.view;

import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.util.AppProperties;
import com.jalvitro.util.GestorLog;
import com.jalvitro.util.Utilidades;
import com.jalvitro.view.util.SpringUtilities;
import com.jalvitro.view.util.UtilidadesGui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.border.EmptyBorder;

/**
 * Panel para mostrar y editar los datos de configuración
 */
public class PanelConfiguracion extends javax.swing.JPanel{
    /**
     * Shared properties instance, read by setParameters and written by doAceptar for the projects
     * path.
     */
    private AppProperties props;

    private javax.swing.JPanel pnlForm;
    private javax.swing.JPanel pnlBottom;
    private javax.swing.JButton btnCancelar;
    private javax.swing.JComboBox cmbLogLevel;
    private javax.swing.JButton btnAceptar;
    private javax.swing.JLabel lblTitulo;
    private javax.swing.JLabel lblLog;
    private javax.swing.JLabel lblRutaApp;
    private javax.swing.JLabel lblNivelLog;
    private javax.swing.JTextField jtfRutaApp;
    private javax.swing.JLabel lblProyectos;
    private javax.swing.JTextField jtfRutaLog;
    private javax.swing.JTextField jtfRutaPro;

    /** Contructor */
    public PanelConfiguracion(){
        // On failure the error is logged, a dialog is shown and the panel asks the main frame to
        // close it.
        try{
            props = AppProperties.getInstance();
        }catch(Exception e){
            Utilidades.writeInLogs(Level.SEVERE, PanelConfiguracion.class, "init", "No se han podido cargar las propiedades de la aplicación.");
            JOptionPane.showMessageDialog(Aplicacion.framePrincipal,
                    "Ha ocurrido un error y no se puede cargar la configuración de la aplicación.\r\n\r\n" +
                    "Consulte el log de la aplicación para más detalles.", "EMR: Error configuración", JOptionPane.ERROR_MESSAGE);
            this.cerrarPanel();
        }
        // initComponents must run before setParameters, because setParameters writes into the
        // fields created there.
        initComponents();
        setParameters();
    }

    /** Crea los objetos de la forma */
    private void initComponents() {
        this.setOpaque(false);
        this.setPreferredSize(Aplicacion.containerSize);
        this.setBorder(new EmptyBorder(15,15,15,15));
        this.setLayout(new BorderLayout(5,15));

        //Cabecera
        lblTitulo = UtilidadesGui.crearLabel("lblTitulo", "DATOS DE CONFIGURACIÓN", new Font("Verdana", Font.BOLD, 11));
        this.add(lblTitulo, BorderLayout.PAGE_START);

        //Datos del form
        pnlForm = new JPanel();
        pnlForm.setOpaque(false);
        // SpringLayout takes its rows from the order of add calls, so each label is added right
        // before its field.
        pnlForm.setLayout(new SpringLayout());

        Dimension dimCampos = new Dimension(400,22);

        jtfRutaApp = UtilidadesGui.crearCampo("jtfRutaApp", null, dimCampos, false);
        jtfRutaApp.setBackground(Color.LIGHT_GRAY);
        lblRutaApp = UtilidadesGui.crearLabel("lblRutaApp", "Ruta aplicación: ", null, jtfRutaApp);
        pnlForm.add(lblRutaApp);
        pnlForm.add(jtfRutaApp);

        jtfRutaPro = UtilidadesGui.crearCampo("jtfRutaPro", null, dimCampos, false);
        // The click handler is named by a string, so renaming examinarRutaProyecto also requires
        // changing this argument.
        jtfRutaPro.addMouseListener(UtilidadesGui.onClickDo(this, "examinarRutaProyecto", null));
        lblProyectos = UtilidadesGui.crearLabel("lblProyectos", "Ruta proyectos: ", null, jtfRutaPro);
        pnlForm.add(lblProyectos);
        pnlForm.add(jtfRutaPro);

        jtfRutaLog = UtilidadesGui.crearCampo("jtfRutaLog", null, dimCampos, false);
        jtfRutaLog.addMouseListener(UtilidadesGui.onClickDo(this, "examinarRutaLog", null));
        lblLog = UtilidadesGui.crearLabel("lblLog", "Ruta fichero log: ", null, jtfRutaLog);
        pnlForm.add(lblLog);
        pnlForm.add(jtfRutaLog);

        cmbLogLevel = UtilidadesGui.crearCombo("cmbLogLevel", dimCampos, new String[]{"Todo", "Informativo", "Solo Errores"}, null);
        lblNivelLog = UtilidadesGui.crearLabel("lblNivelLog", "Nivel de log: ", null, cmbLogLevel);
        pnlForm.add(lblNivelLog);
        pnlForm.add(cmbLogLevel);

        //Lay out the panel.
        SpringUtilities.makeCompactGrid(pnlForm, 4,2, 15,0, 6, 0);

        this.add(pnlForm, BorderLayout.CENTER);

        //Botones
        btnAceptar = UtilidadesGui.crearButton("btnAceptar", "Aceptar", "Acepta los cambios de configuración");
        btnAceptar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                doAceptar();
            }
        });
        btnCancelar = UtilidadesGui.crearButton("btnCancelar", "Cancelar", "Cancela los cambios realizados.");
        btnCancelar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Reloading from the stored values first throws away unsaved edits, so reopening
                // the panel shows the saved configuration.
                setParameters();
                cerrarPanel();
            }
        });
        // The width subtracts 30 to match the 15-pixel left and right borders set on this panel.
        pnlBottom = UtilidadesGui.doPanelButtons(Aplicacion.containerSize.width-30, 30, new JButton[]{btnAceptar, btnCancelar}, 10);
        this.add(pnlBottom, BorderLayout.PAGE_END);

    }

    /**
     * Vuelve al panel principal
     */
    private void cerrarPanel()
    {
        Aplicacion.framePrincipal.cerrarPanel(this);
    }

    /**
     * Obtiene la ruta elegida por el usuario
     */
    private void examinarRutaProyecto(){
        String rutaActual = jtfRutaPro.getText();
        // An empty field makes the chooser start in the application's current projects folder.
        if(rutaActual==null || "".equals(rutaActual)) rutaActual = Aplicacion.rutaProyectos;
        JFileChooser chooser = new JFileChooser();
        chooser.setCurrentDirectory(new File(rutaActual));
        chooser.setDialogTitle("Seleccione una directorio");
        chooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);

        if (chooser.showOpenDialog(this) == javax.swing.JFileChooser.APPROVE_OPTION) {
            String newRutaPro = chooser.getSelectedFile().getAbsolutePath();
            // A trailing separator is always appended, e.g. a selection of C:\datos becomes
            // C:\datos\.
            if(!newRutaPro.endsWith(System.getProperty("file.separator"))) newRutaPro += System.getProperty("file.separator");
            jtfRutaPro.setText(newRutaPro);
            jtfRutaPro.setToolTipText(jtfRutaPro.getText());
        }        
    }

    /**
     * Obtiene la ruta elegida por el usuario
     */
    private void examinarRutaLog(){
        String rutaActual = jtfRutaLog.getText();
        if(rutaActual==null || "".equals(rutaActual)) rutaActual = System.getProperty("user.home");
        // Cuts the file name so the chooser opens in the log's folder, e.g. C:\logs\emr.log gives
        // C:\logs\.
        int idxFichero = rutaActual.lastIndexOf("emr.log");
        if(idxFichero >= 0) rutaActual = rutaActual.substring(0, idxFichero);
        JFileChooser chooser = new JFileChooser();
        chooser.setCurrentDirectory(new File(rutaActual));
        chooser.setDialogTitle("Seleccione una directorio");
        chooser.setFileSelectionMode(javax.swing.JFileChooser.DIRECTORIES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);

        if (chooser.showOpenDialog(this) == javax.swing.JFileChooser.APPROVE_OPTION) {
            String newRutaLog = chooser.getSelectedFile().getAbsolutePath();
            if(!newRutaLog.endsWith(System.getProperty("file.separator"))) newRutaLog += System.getProperty("file.separator");
            // Only a directory is chosen, so the file name emr.log is appended to it, e.g. C:\logs
            // gives C:\logs\emr.log.
            jtfRutaLog.setText(newRutaLog+"emr.log");
            jtfRutaLog.setToolTipText(jtfRutaLog.getText());
        }     
    }

    /**
     * Acepta los cambios realizados
     */
    private void doAceptar(){
        //Ruta proyectos
        String strRuta = jtfRutaPro.getText();
        // The projects path is saved only when it is non-empty and differs from the stored value,
        // so unchanged input causes no disk write.
        if(strRuta!=null && strRuta.length()>0 && !strRuta.equals(props.getStrProperty("emr.ruta_proyectos"))){
            try{
                File rutaPro = new File(strRuta);
                boolean exist = rutaPro.exists();
                boolean isDir = false;
                if(exist) isDir = rutaPro.isDirectory();
                // A missing path is created with mkdirs; if the path exists but is a file, mkdirs
                // returns false and the exception is thrown.
                if((!exist || !isDir) && !rutaPro.mkdirs())
                    throw new Exception("No se puede leer o crear el directorio elegido ["+rutaPro.getAbsolutePath()+"]");
                // The in-memory path is updated before the property is written and flush persists
                // it; a failure at any step is logged and shown, but the log settings below are
                // still applied.
                Aplicacion.rutaProyectos = strRuta;
                props.setProperty("emr.ruta_proyectos", strRuta);
                props.flush();
            }catch(Exception e){
                Utilidades.writeInLogs(e);
                JOptionPane.showMessageDialog(this,
                    "No se ha podido guardar el archivo de configuración.\r\n\r\n" +
                    "Consulte el log de la aplicación para más información.", "EMR: Error configuración", JOptionPane.ERROR_MESSAGE);
            }
        }

        //Ruta Log
        strRuta = jtfRutaLog.getText();
        // The log file is changed only when the text differs from the current log file.
        if(strRuta!=null && strRuta.length()>0 && !strRuta.equals(GestorLog.getLogFile()))
            GestorLog.setLogFile(strRuta);

        //Nivel Log
        Level newLevel = null;
        switch(cmbLogLevel.getSelectedIndex()){
            case 0: newLevel = Level.FINE; break;
            case 1: newLevel = Level.INFO; break;
            case 2: newLevel = Level.SEVERE; break;
        }
        if(!(GestorLog.getLevel()).equals(newLevel))
            GestorLog.setLevel(newLevel);

        // The panel closes after all three settings have been handled, including when saving the
        // projects path failed.
        cerrarPanel();
    }

    /** Coloca los parámetros actuales (desde Propiedades) dentro de los incputs del panel */
    private void setParameters() {
        //Ruta app
        jtfRutaApp.setText(System.getProperty("user.dir"));
        jtfRutaApp.setToolTipText(jtfRutaApp.getText());
        //Ruta proyectos
        jtfRutaPro.setText(props.getStrProperty("emr.ruta_proyectos"));
        jtfRutaPro.setToolTipText(jtfRutaPro.getText());
        //Ruta Log
        jtfRutaLog.setText(GestorLog.getLogFile().replace('/', '\\'));
        jtfRutaLog.setToolTipText(jtfRutaLog.getText());
        //Nivel Log
        Level level = GestorLog.getLevel();
        // A level other than FINE, INFO or SEVERE leaves the combo on its current selection.
        if(level.equals(Level.FINE)) cmbLogLevel.setSelectedIndex(0);
        else if(level.equals(Level.INFO)) cmbLogLevel.setSelectedIndex(1);
        else if(level.equals(Level.SEVERE)) cmbLogLevel.setSelectedIndex(2);
    }

}
