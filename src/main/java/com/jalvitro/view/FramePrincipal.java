package com.jalvitro.view;

import com.jalvitro.model.db.Proyecto;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.negocio.ProyectoBL;
import com.jalvitro.negocio.tareas.CloseAppTask;
import com.jalvitro.negocio.tareas.CompactDBTask;
import com.jalvitro.util.AppProperties;
import com.jalvitro.util.Utilidades;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Clase principal de la aplicación.
 */

public class FramePrincipal extends JFrame {
    /** Panel contenedor de todos los demás paneles */
    private JPanel panelContenedor;
    /** Panel que se muestra actualmente en la aplicación */
    private JPanel panelActivo = null;
    /** Panel mostrado en la aplicación por redireccionamiento */
    private JPanel redirectPanel = null;

    /** Barra de menús de la aplicación */
    private JMenuBar jmbPrincipal;

    /** Menú "Sistema" de la aplicación */
    private JMenu menuSistema;
    /** Menú "Datos" de la aplicación */
    private JMenu menuDatos;
    /** Menú "Informes" de la aplicación */
    private JMenu menuInformes;
    /** Menú "Ayuda" de la aplicación */
    private JMenu menuAyuda;

    /** Opción "Nuevo Proyecto" del menú "Sistema" de la aplicación */
    private JMenuItem jmiNuevoProyecto;
    /** Opción "Abrir Proyecto" del menú "Sistema" de la aplicación */
    private JMenuItem jmiAbrir;
    /** Opción "Configuración" del menú "Sistema" de la aplicación. */
    private JMenuItem jmiConfiguracion;
    /** Opción "Compactar DB" del menú "Sistema" de la aplicación */
    private JMenuItem jmiCompactDb;
    /** Opción "Salir" del menú "Sistema" de la aplicación */
    private JMenuItem jmiSalir;

    /** Opción "Importar" del menú "Datos" de la aplicación */
    private JMenuItem jmiImportar;
    /** Opción "Importar CdC" del menú "Datos" de la aplicación */
    private JMenuItem jmiImportarCDC;
    /** Opción "Exportar" del menú "Datos" de la aplicación */
    private JMenuItem jmiExportar;

    /** Opción "Balance de Agua" del menú "Informes" de la aplicación */
    private JMenuItem jmiInfBas;
    /** Opción "Calidad del Riego" del menú "Informes" de la aplicación */
    private JMenuItem jmiInfIcr;
    /** Opción "Balance Contaminantes" del menú "Informes" de la aplicación */
    private JMenuItem jmiInfBdc;

    /** Opción "Acerca De" del menú "Ayuda" de la aplicación */
    private JMenuItem jmiAcercaDe;
    
    /**
     * Crea una instancia de la clase FramePrincipal.
     * @throws Exception 
     */
    public FramePrincipal() throws Exception {
        // Published before init() so that panels and tasks started from this window can reach it
        // through Aplicacion.framePrincipal. If init() throws, the reference still points at this
        // partly built frame.
        Aplicacion.framePrincipal = this;
        init();
    }
    
    /**
     * Inicia/Resetea el estado de la ventana principal.
     * @throws Exception 
     */
    public void init() throws Exception {
        final AppProperties props = AppProperties.getInstance();
        UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());

        //Centrar la ventana
        Integer x = props.getIntProperty("emr.window.loc_x");
        Integer y = props.getIntProperty("emr.window.loc_y");
        // The saved position is used only when both coordinates are present. Otherwise the fixed
        // 1024x768 window is centred: on a 1920x1080 screen, x = (1920 - 1024) / 2 = 448 and y =
        // (1080 - 768) / 2 = 156. A screen smaller than the window gives negative offsets.
        if (x == null || y == null) {
            Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
            x = ((int) ((dimension.getWidth() - 1024) / 2));
            y = ((int) ((dimension.getHeight() - 768) / 2));
        }
        setLocation(x.intValue(), y.intValue());
        
        //Eliminación de la ventana
        WindowListener wndCloser = new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // The closing event is passed to CloseAppTask as its only argument.
                final Object source = e;
                final int res = JOptionPane.showConfirmDialog(null, 
                        "¿Está seguro que desea salir de la aplicación?", "EMR v3.0", 
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                // Only an explicit No cancels. Dismissing the dialog returns CLOSED_OPTION, and
                // shutdown continues.
                if (res == JOptionPane.NO_OPTION) {
                    return;
                }
                
                try {
                    //Mostrar dialogo
                    PanelProgreso closeTask = new PanelProgreso("EMR",
                            "Cerrando la aplicación...", CloseAppTask.class,
                            new Object [] {source}, false);
                    closeTask.executeTask();
                } catch (Exception ex) {
                    // If the close task cannot be built or run, the error is logged and the JVM
                    // exits with status -1.
                    Utilidades.writeInLogs(ex);
                    System.exit(-1);
                }
            }
        };
        addWindowListener(wndCloser);
        // Without this, the JFrame default HIDE_ON_CLOSE would hide the window even after the user
        // answers No.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                
        //Propiedades y posicionamiento de la ventana
        setTitle(props.getStrProperty("emr.window.titulo"));
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        setFont(new Font("Verdana", Font.PLAIN, Aplicacion.GUI_FONT_SIZE));
        // The fixed, non-resizable size matches the 1024x768 used for centring. It also keeps
        // Aplicacion.containerSize, recorded below, valid for the panels that size themselves from
        // it.
        setPreferredSize(new Dimension(1024, 768));
        setResizable(false);
        // getResource returns null for a missing resource, and ImageIcon then fails. A bad icon
        // path aborts init().
        setIconImage(new ImageIcon(getClass().getResource(props.getStrProperty("emr.window.ruta_icono"))).getImage());

        //Barra de menú
        jmbPrincipal = new javax.swing.JMenuBar();
        menuSistema = new javax.swing.JMenu();
        jmiNuevoProyecto = new javax.swing.JMenuItem();
        jmiAbrir = new javax.swing.JMenuItem();
        jmiConfiguracion = new javax.swing.JMenuItem();
        jmiCompactDb = new javax.swing.JMenuItem();
        jmiSalir = new javax.swing.JMenuItem();
        menuDatos = new javax.swing.JMenu();
        jmiImportar = new javax.swing.JMenuItem();
        jmiImportarCDC = new javax.swing.JMenuItem();
        jmiExportar = new javax.swing.JMenuItem();
        menuInformes = new javax.swing.JMenu();
        jmiInfBas = new javax.swing.JMenuItem();
        jmiInfIcr = new javax.swing.JMenuItem();
        jmiInfBdc = new javax.swing.JMenuItem();
        menuAyuda = new javax.swing.JMenu();
        jmiAcercaDe = new javax.swing.JMenuItem();

        menuSistema.setText("Sistema");

        jmiNuevoProyecto.setIcon(new ImageIcon(getClass().getResource("/resources/img/nuevo.gif")));
        jmiNuevoProyecto.setText("Nuevo Proyecto");
        jmiNuevoProyecto.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                abrirPanel(new PanelProyecto());
            }
        });
        menuSistema.add(jmiNuevoProyecto);

        jmiAbrir.setIcon(new ImageIcon(getClass().getResource("/resources/img/abrir.gif")));
        jmiAbrir.setText("Abrir Proyecto");
        jmiAbrir.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                abrirPanel(new PanelAbrir());
            }
        });
        menuSistema.add(jmiAbrir);

        jmiConfiguracion.setIcon(new ImageIcon(getClass().getResource("/resources/img/configuracion.gif")));
        jmiConfiguracion.setText("Configuracion");
        jmiConfiguracion.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                abrirPanel(new PanelConfiguracion());
            }
        });
        menuSistema.add(jmiConfiguracion);

        jmiCompactDb.setIcon(new ImageIcon(getClass().getResource("/resources/img/compact.gif")));
        jmiCompactDb.setText("Compactar DB");
        jmiCompactDb.setToolTipText("Compacta la base de datos para que ocupe menos espacio en disco.");
        jmiCompactDb.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                compactarDB();
            }
        });
        menuSistema.add(jmiCompactDb);

        jmiSalir.setIcon(new ImageIcon(getClass().getResource("/resources/img/salir.gif")));
        jmiSalir.setText("Salir");
        jmiSalir.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                salirApp();
            }
        });
        menuSistema.add(jmiSalir);

        jmbPrincipal.add(menuSistema);

        menuDatos.setText("Datos");
        // Datos and Informes start disabled; activarMenus() enables them once a project is open.
        menuDatos.setEnabled(false);

        jmiImportar.setIcon(new ImageIcon(getClass().getResource("/resources/img/establecerdatos.gif")));
        jmiImportar.setText("Importar");
        jmiImportar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                abrirPanel(new PanelImportar());
            }
        });
        menuDatos.add(jmiImportar);

        jmiImportarCDC.setIcon(new ImageIcon(getClass().getResource("/resources/img/establecerdatos.gif")));
        jmiImportarCDC.setText("Importar CdC");
        jmiImportarCDC.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                abrirPanel(new PanelImportarCDC());
            }
        });
        menuDatos.add(jmiImportarCDC);

        jmiExportar.setIcon(new ImageIcon(getClass().getResource("/resources/img/guardar.gif")));
        jmiExportar.setText("Exportar");
        jmiExportar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                Aplicacion.showErrorDialog("EMR", "NO IMPLEMENTADO");
            }
        });
        menuDatos.add(jmiExportar);

        jmbPrincipal.add(menuDatos);

        menuInformes.setText("Informes");
        menuInformes.setEnabled(false);
        jmiInfBas.setText("Balance de Agua");
        jmiInfBas.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                abrirPanel(new PanelInformeBAS());
            }
        });
        menuInformes.add(jmiInfBas);
        jmiInfIcr.setText("Indices de Calidad del Riego");
        jmiInfIcr.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                abrirPanel(new PanelInformeICR());
            }
        });
        menuInformes.add(jmiInfIcr);
        jmiInfBdc.setText("Balance de Contaminantes");
        jmiInfBdc.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                abrirPanel(new PanelInformeCDC());
            }
        });
        menuInformes.add(jmiInfBdc);
        jmbPrincipal.add(menuInformes);

        menuAyuda.setText("Ayuda");

        jmiAcercaDe.setIcon(new ImageIcon(getClass().getResource("/resources/img/acercade.gif")));
        jmiAcercaDe.setText("Acerca De");
        jmiAcercaDe.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                abrirPanel(new PanelAcercaDe());
            }
        });
        menuAyuda.add(jmiAcercaDe);

        jmbPrincipal.add(menuAyuda);

        setJMenuBar(jmbPrincipal);
        
        //Panel contenedor
        panelContenedor = new JPanel() {
            // Called on every repaint. The background resource is loaded again each time and
            // stretched to the panel's current size.
            @Override
            public void paintComponent(Graphics g) {
                //Añadir Imagen
                final ImageIcon bgImage = new ImageIcon(getClass().getResource(
                        props.getStrProperty("emr.window.ruta_background")));
                g.drawImage(bgImage.getImage(), 0, 0, (int) getSize().getWidth(),
                        (int) getSize().getHeight(), bgImage.getImageObserver());
            }
        };
        panelContenedor.setOpaque(true);
        getContentPane().add(panelContenedor);
        // containerSize must be read after pack(). Before layout the panel size is 0x0, and every
        // panel sized from it would collapse.
        setVisible(true);
        pack();
        Aplicacion.containerSize = panelContenedor.getSize();
    }
    
    /** Ejecuta la tarea de compactar la BD */
    private void compactarDB() {
        try {
            PanelProgreso compactTask = new PanelProgreso("EMR", "Iniciando Compactar DB",
                    CompactDBTask.class, null, false);
            compactTask.executeTask();
        } catch (Exception e) {
            Utilidades.writeInLogs(e);
            JOptionPane.showMessageDialog(Aplicacion.framePrincipal,
                    "Ha ocurrido un error durante la ejecución de la tarea. "
                    + "Consulte el log de la aplicación para más información.",
                    "EMR: Error compactando DB", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** Procede a ejecutar los pasos para salir de la aplicación */
    private void salirApp() {
        // Routing through processWindowEvent sends Salir through the same windowClosing listener.
        // It therefore gets the same confirmation and close task as the window's close box.
        WindowEvent winClosing = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
        processWindowEvent(winClosing);
    }
    
    /** Activa la opción de menú Datos. */
    public void activarMenus() {
        final Proyecto activo = Aplicacion.getProyectoActivo();
        // A project counts as open only with a non-null, positive id. Anything else locks every
        // menu.
        if (activo == null || activo.getId() == null || activo.getId() <= 0L) {
            bloquearMenus();
        } else {
            menuDatos.setEnabled(true);
            // Informes also needs the project to be marked as imported; a null flag counts as not
            // imported.
            menuInformes.setEnabled(activo.getImportado() != null && activo.getImportado().booleanValue());
        }
    }
    
    /** Bloquea todos los menús de la aplicación */
    public void bloquearMenus() {
        menuDatos.setEnabled(false);
        menuInformes.setEnabled(false);
    }
    
    /**
     * Abre un proyecto en la aplicación.
     * @param p
     */
    public void abrirProyecto(Proyecto p) {
        StringBuilder sb = new StringBuilder();
        try {
            // The base title is added first. If p is rejected, the title is set without any
            // project name.
            sb.append(AppProperties.getInstance().getStrProperty("emr.window.titulo"));
            // A null project, id or name is rejected before setProyectoActivo. The active project
            // is then left as it was.
            if (p == null || p.getId() == null || p.getNombre() == null) {
                throw new Exception("No ha llegado ningún proyecto válido.");
            }
            Aplicacion.setProyectoActivo(p);
            sb.append(" [Proyecto activo: ").append(p.getNombre()).append("]");
            Utilidades.writeInLogs(Level.INFO, FramePrincipal.class, "Proyecto " + p.getNombre() +
                    " abierto.");
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this,
                    "No se ha podido abrir el proyecto. Por favor, vuelva a intentarlo.\r\n\r\n"
                    + "Para más información consulte el log de la aplicación.",
                    "EMR: Error abriendo proyecto", JOptionPane.ERROR_MESSAGE);
            Utilidades.writeInLogs(e);
        }
        // Runs whether or not the open succeeded, so the menus follow whichever project is active.
        activarMenus(); //Activar las opciones de menú
        setTitle(sb.toString());
    }
    
    /** Cierra el proyecto abierto. */
    public void cerrarProyectoActivo() {
        try {
            Aplicacion.setProyectoActivo(null);
            bloquearMenus();
            setTitle(AppProperties.getInstance().getStrProperty("emr.window.titulo"));
        } catch (Exception ignore) {
            Utilidades.writeInLogs(ignore);
        }
    }
    
    /** Vuelve a leer los datos de la BD del proyecto activo y los cachea en la aplicación */
    public void releerProyectoActivo() {
        // Nothing to reload without an active project with a positive id.
        if (Aplicacion.getProyectoActivo() == null || Aplicacion.getProyectoActivo().getId() == null
                || Aplicacion.getProyectoActivo().getId() <= 0L) {
            return;
        }
        
        final ProyectoBL bl = new ProyectoBL();
        final Proyecto p = bl.leer(Aplicacion.getProyectoActivo().getId());
        // Going through abrirProyecto means a null result from leer is reported in an error
        // dialog. It does not clear the active project.
        abrirProyecto(p);
    }

    /**
     * Abre un panel en el contenedor.
     * @param panel Panel a mostrar.
     */
    public void abrirPanel(JPanel panel) {
        if (panel == null) return;
        
        //Si un panel desea ser redirigido se procede a ello
        //PD.: No se abre el panel "panel" sino la instancia "redirectPanel"
        if (redirectPanel != null) {
            panel = null;
            panel = redirectPanel;
            redirectPanel = null;
        }

        if (panelActivo != null) {
            // Asking for a panel of the same class as the one shown is ignored. The shown instance
            // keeps its state, and the new instance is discarded.
            if (panelActivo.getClass().equals(panel.getClass())) {
                return;
            }
            
            cerrarPanel();
        }
        
        panelActivo = panel;
        panelContenedor.add(panelActivo);
        // Re-lays out the frame so the added panel is shown.
        pack();
    }
    
    /**
     * Indica que se quiere abrir un panel redireccionado.
     * @param panelClass Clase del panel a abrir.
     */
    public void redirectPanel(Class panelClass) {
        if (panelClass == null) return;

        try {
            // The instance is created before the type check, so its constructor runs even when the
            // class is then rejected.
            final Object panel = panelClass.newInstance();
            // Accepts JPanel itself or a direct subclass. A deeper subclass is silently ignored.
            if (!panel.getClass().equals(JPanel.class)
                    && !panel.getClass().getSuperclass().equals(JPanel.class)) {
                return;
            }

            // A pending redirect of the same class is kept, and the new instance is dropped.
            if (redirectPanel != null && panel.getClass().equals(redirectPanel.getClass())) {
                return;
            }

            this.redirectPanel= (JPanel) panel;
        } catch (Exception ignore) {
            Utilidades.writeInLogs(ignore);
        }
    }
    
    /**
     * Abre un panel en el contenedor.
     * @param panelClass Clase del panel a mostrar.
     */
    public void abrirPanel(Class panelClass) {
        try {
            if (panelClass == null) {
                throw new Exception("No ha llegado ningún panel a abrir.");
            }
            // Only direct subclasses of JPanel are accepted here. JPanel itself and indirect
            // subclasses are rejected.
            if (!panelClass.getSuperclass().equals(JPanel.class)) {
                throw new Exception(panelClass.getName() + " no es un panel de la aplicación.");
            }

            // Needs an accessible no-argument constructor. Any failure ends in the log and the
            // internal error dialog.
            abrirPanel((JPanel) panelClass.newInstance());
        } catch (Exception e) {
            Utilidades.writeInLogs(e);
            Aplicacion.showErrorDialog("EMR: Error interno",
                    "Debido a un error interno no se ha podido abrir el "
                    + "panel indicado.");
        }
    }
    
    /** Elimina del JFrame el panel que se muestra actualmente y lo destruye. */
    public void cerrarPanel() {
        cerrarPanel(null);
    }

    /**
     * Elimina del JFrame principal el panel proporcionado y lo destruye.
     * @param panel Panel a cerrar.
     */
    public void cerrarPanel(JPanel panel) {
        // null means the active panel. With no active panel there is nothing to close.
        panel = (panel == null) ? panelActivo : panel;
        if (panel == null) return;
        
        // Invalidate before removing and validate after, so the container is laid out again
        // without the panel.
        invalidate();
        panel.setVisible(false);
        panelContenedor.remove(panel);
        // A panel other than the active one can be removed without clearing panelActivo.
        if (panel.equals(panelActivo)) {
            panelActivo = null;
        }
        panel = null;
        validate();
        System.gc();
    }

}
