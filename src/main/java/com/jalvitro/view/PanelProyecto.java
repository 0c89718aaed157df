/*
 * Shows a form with one name field and two buttons for creating a project inside the main frame.
 * Aceptar, or Enter in the field, checks that the name is non-empty and asks ProyectoBL to create
 * and open the project. It then reports the result and, on success, closes the panel through the
 * main frame; Cancelar closes it without creating anything.
 */
package com.jalvitro.view;

import com.jalvitro.model.db.Proyecto;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.negocio.ProyectoBL;
import com.jalvitro.view.util.SpringUtilities;
import com.jalvitro.view.util.UtilidadesGui;

import javax.swing.JOptionPane;
import javax.swing.SpringLayout;

public class PanelProyecto extends javax.swing.JPanel {

    private javax.swing.JPanel pnlCenter;
    private javax.swing.JPanel pnlBottom;
    private javax.swing.JButton btnAceptar;
    private javax.swing.JButton btnCancelar;
    private javax.swing.JLabel lblTitulo;
    private javax.swing.JLabel lblNombre;
    private javax.swing.JTextField jtfNombre;
    
    
    /**
     * Business object used only by btnAceptarActionPerformed; cerrarPanel drops the reference.
     */
    private ProyectoBL bl = new ProyectoBL();
    
    public PanelProyecto() {
        initComponents();
    }
    
    private void initComponents() {
        
        setOpaque(false);
        // Prefers the application-wide containerSize.
        setPreferredSize(Aplicacion.containerSize);

        setBorder(new javax.swing.border.EmptyBorder(15, 15, 15, 15));

        setLayout(new java.awt.BorderLayout(5, 15));

        lblTitulo = UtilidadesGui.crearLabel("lblTitulo", "CREACIÓN DE PROYECTO", new java.awt.Font("Verdana", java.awt.Font.BOLD, 11));
        lblTitulo.setFocusable(false);
        add(lblTitulo, java.awt.BorderLayout.PAGE_START);
        
        jtfNombre = UtilidadesGui.crearCampo("jtfNombre", null, 400, 20);
        lblNombre = UtilidadesGui.crearLabel("lblNombre", "Nombre:", 0, 0, null, jtfNombre);
        lblNombre.setFocusable(false);
        lblNombre.setLabelFor(jtfNombre);

        pnlCenter = new javax.swing.JPanel();
        
        pnlCenter.setLayout(new SpringLayout());
        pnlCenter.setOpaque(false);
        pnlCenter.add(lblNombre);
        pnlCenter.add(jtfNombre);
        
        // Lays out one row of two cells, label then field, with horizontal offset and padding.
        SpringUtilities.makeCompactGrid(pnlCenter, 1, 2, 15, 0, 6, 0);
        
        add(pnlCenter, java.awt.BorderLayout.CENTER);
        
        btnAceptar = UtilidadesGui.crearButton("btnAceptar", "Aceptar", "Crea un nuevo proyecto con el nombre especificado.");
        btnAceptar.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnAceptarActionPerformed(evt);
            }
        });

        btnCancelar = UtilidadesGui.crearButton("btnCancelar", "Cancelar", "Cancela la creación de un nuevo proyecto.");
        btnCancelar.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cerrarPanel();
            }
        });

        pnlBottom = UtilidadesGui.doPanelButtons(null, 30, new javax.swing.JButton[]{btnAceptar, btnCancelar}, 10);
        add(pnlBottom, java.awt.BorderLayout.PAGE_END);
        
        // Enter in the name field is routed to btnAceptar through the helper listener.
        jtfNombre.addKeyListener(UtilidadesGui.onEnterPressListener(btnAceptar));
    }
    
    /**
     * Clears the business object and asks the main frame to remove this panel.
     */
    private void cerrarPanel() {
        bl = null;
        Aplicacion.framePrincipal.cerrarPanel(this);
    }
    
    private void btnAceptarActionPerformed(java.awt.event.ActionEvent evt) {
        
        String nombreProyecto = jtfNombre.getText();
        
        // Only empty text is rejected; a name made of spaces passes on to the business layer.
        if (nombreProyecto == null || nombreProyecto.length() <= 0) {
            JOptionPane.showMessageDialog(this, "Debe elegir un nombre para el proyecto.", "EMR: Error crear proyecto", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // A null result is the only failure signal here; the message points to a duplicate name
        // and to the log for details.
        Proyecto p = bl.crearYAbrir(nombreProyecto);
        
        if (p == null) {
            JOptionPane.showMessageDialog(this, "El proyecto no se ha podido crear. ¿Es posible que ya exista un poryecto con el mismo nombre?\r\n\r\nPuede consultar el log de la aplicación para más detalle.", "EMR: Error crear proyecto", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        JOptionPane.showMessageDialog(this, "El proyecto " + nombreProyecto + " se ha creado con éxito.", "EMR: Nuevo Proyecto", JOptionPane.INFORMATION_MESSAGE);
        
        // The panel closes only on success; after either error it stays open for another try.
        cerrarPanel();
    }
}
