/*
 * Builds the "about" screen: a styled description of the EMR tool, a clickable link to the
 * program's web page, two side-by-side contact cards and an ISBN line, stacked top to bottom in
 * one vertical BoxLayout. The constructor does all of the building through initComponents, which
 * first calls doTextPanel to create and fill the text pane. Clicks on the link labels open a web
 * page or a mailto: address through Utilidades.openURL. Hovering a link switches the whole panel's
 * cursor to a hand, and leaving it restores the default cursor.
 */
package com.jalvitro.view;

import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.util.Utilidades;
import com.jalvitro.view.util.UtilidadesGui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class PanelAcercaDe extends javax.swing.JPanel {
    private javax.swing.JTextPane txtAbout;
    private javax.swing.JPanel pnlAppLink;
    private javax.swing.JLabel lblLinkEmr;
    private javax.swing.JPanel pnlAbouts;
    private javax.swing.JPanel pnlJesus;
    private javax.swing.JLabel lblJesusNombre;
    private javax.swing.JLabel lblJesusPuesto;
    private javax.swing.JLabel lblJesusLink;
    private javax.swing.JLabel lblJesusMail;
    private javax.swing.JPanel pnlSergio;
    private javax.swing.JLabel lblSergio;
    private javax.swing.JLabel lblSergioPuesto;
    private javax.swing.JLabel lblSergioMail;
    private javax.swing.JLabel lblSergioLink;
    private javax.swing.JPanel pnlISBN;
    private javax.swing.JLabel lblISBN;

    /**
     * All children are created and added here once; the panel adds or removes nothing afterwards.
     */
    public PanelAcercaDe() {
        initComponents();
    }

    /**
     * Creates txtAbout and fills its document by appending each fragment at the current end, so
     * the fragments appear in the order of the insertString calls; initComponents relies on
     * txtAbout being non-null after this returns.
     */
    private void doTextPanel(){
        try {
            txtAbout = new JTextPane();
            StyledDocument doc = txtAbout.getStyledDocument();
            // stNorm is the default style of the default style context, and the two named styles
            // below take it as parent, so they inherit Arial 14 justified and change only what
            // they set themselves.
            Style stNorm = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
            StyleConstants.setFontFamily(stNorm, "Arial");
            StyleConstants.setFontSize(stNorm, 14);
            StyleConstants.setAlignment(stNorm, StyleConstants.ALIGN_JUSTIFIED);
            Style stCenter = doc.addStyle("centered", stNorm);
            StyleConstants.setAlignment(stCenter, StyleConstants.ALIGN_CENTER);
            // Only the bold attribute is overridden, so bold fragments keep the same family and
            // size as the surrounding normal text.
            Style stBold = doc.addStyle("bold", stNorm);
            StyleConstants.setBold(stBold, true);

            doc.insertString(doc.getLength(), "El carácter difuso de la contaminación agraria dificulta su cuantificación y asignación a un determinado territorio.", stNorm );
            // The bold fragments " E", " M" and " R" are followed by normal-weight word endings,
            // so the initials of "Evaluación Medioambiental de Regadíos" stand out as the letters
            // of the acronym.
            doc.insertString(doc.getLength(), " EMR", stBold );
            doc.insertString(doc.getLength(), " es una herramienta informática que automatiza los cálculos para la", stNorm );
            doc.insertString(doc.getLength(), " E", stBold );
            doc.insertString(doc.getLength(), "valuación",stNorm);
            doc.insertString(doc.getLength(), " M", stBold );
            doc.insertString(doc.getLength(), "edioambiental de", stNorm );
            doc.insertString(doc.getLength(), " R", stBold );
            doc.insertString(doc.getLength(), "egadíos (aprovechamiento del agua de riego e impacto agroambiental) basados en la ejecución de balances hídricos y la cuantificación de contaminantes (sales, nitrato e iones mayoritarios) exportados en el drenaje de cuencas hidrológicas de regadío.", stNorm );
            // Three newlines leave two empty lines between paragraphs, since the text pane has no
            // separate paragraph spacing here.
            doc.insertString(doc.getLength(), "\n\n\n", stNorm );
            doc.insertString(doc.getLength(), "En el directorio de instalación de esta aplicación el usuario puede acceder al manual de EMR (Carpeta Doc), plantillas de los ficheros de entrada (Carpeta Plantillas) y base de datos agronómicos para las comarcas de regadío aragonesas (Carpeta AGRO).", stNorm );
            doc.insertString(doc.getLength(), "\n\n\n", stNorm );
            doc.insertString(doc.getLength(), "Recomendamos la lectura del manual antes de afrontar por primera vez un proyecto de EMR. Ante cualquier cuestión no dude en contactar con los responsables del programa.", stNorm );
        }catch(Exception e){
            Utilidades.writeInLogs(e);
        }
    }

    private void initComponents() {
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // The preferred size comes from the application-wide container size, the same value later
        // used to size the contact card row.
        this.setPreferredSize(Aplicacion.containerSize);
        this.setFont(new java.awt.Font( "Arial", Font.PLAIN, 11 ));
        this.setOpaque(false);
        
        // The 500x400 box drives the rest of the layout: its width sets the row widths and the
        // card width, and its height plus the 20-pixel separator give the 420 subtracted below.
        Dimension dimCajaTexto = new Dimension(500,400);
        Font fontLabel = new java.awt.Font( "Arial", Font.BOLD, 12 );
        Font fontLink = new java.awt.Font( "Arial", Font.PLAIN, 12 );
        
        //Texto descriptivo
        doTextPanel();
        // txtAbout was created inside doTextPanel, so that call must stay before these setters.
        txtAbout.setBackground(new Color(153,204,255));
        txtAbout.setBorder(BorderFactory.createTitledBorder(null, "EMR v3.0", TitledBorder.CENTER, TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.BOLD, 12)));
        // In a Y_AXIS BoxLayout a component can stretch up to its maximum size, so capping it at
        // 500x400 keeps the text box from growing with the panel.
        txtAbout.setMaximumSize(dimCajaTexto);
        txtAbout.setPreferredSize(dimCajaTexto);
        this.add(txtAbout);
        
        //Separador
        JPanel sep = new JPanel();
        sep.setOpaque(false);
        // An empty transparent panel used only as a 20-pixel vertical gap.
        sep.setPreferredSize(new Dimension(dimCajaTexto.width, 20));
        this.add(sep);

        //Link principal
        pnlAppLink = new JPanel();
        pnlAppLink.setOpaque(false);
        pnlAppLink.setPreferredSize(new Dimension(dimCajaTexto.width, 100));
        lblLinkEmr = UtilidadesGui.crearLabel("lblLinkEmr", "<html><u><font color='blue'>http://www.sitio-cientifico.example/emr.html</font></u></html>", fontLink);
        lblLinkEmr.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        lblLinkEmr.setToolTipText("Visita la página del programa");
        // Each mouse event is forwarded to a private handler; entering and exiting change the
        // cursor and clicking opens the program's page.
        lblLinkEmr.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                lblLinkEmrMouseClicked(evt);
            }
            public void mouseEntered(MouseEvent evt) {
                lblLinkEmrMouseEntered(evt);
            }
            public void mouseExited(MouseEvent evt) {
                lblLinkEmrMouseExited(evt);
            }
        });
        pnlAppLink.add(lblLinkEmr);
        this.add(pnlAppLink);

        //Cédulas de los responsables
        pnlAbouts = new JPanel();
        // Height is whatever the container leaves after the 400-pixel text box and the 20-pixel
        // gap; for example a 700-pixel container gives 280.
        pnlAbouts.setPreferredSize(new Dimension(dimCajaTexto.width, Aplicacion.containerSize.height-420));
        // X_AXIS places the two cards side by side.
        pnlAbouts.setLayout(new BoxLayout(pnlAbouts, BoxLayout.X_AXIS));
        pnlAbouts.setAlignmentY(0.0F);
        pnlAbouts.setOpaque(false);

        // Each card gets half the text box width: 500 / 2 = 250, so a card is 250x80 and each
        // label 250x15, and four 15-pixel labels plus the 3-pixel top border fit in the 80.
        int widthEachAbout = dimCajaTexto.width / 2;
        Dimension eachAbout = new Dimension(widthEachAbout, 80);
        Dimension eachLabel = new Dimension(eachAbout.width, 15);
            //Responsable científico
            pnlJesus = new JPanel();
            pnlJesus.setOpaque(false);
            pnlJesus.setPreferredSize(eachAbout);
            pnlJesus.setMaximumSize(eachAbout);
            // In the horizontal BoxLayout, alignmentY 0 on both cards lines up their top edges.
            pnlJesus.setAlignmentY(0.0F);
            pnlJesus.setAlignmentX(0.0F);
            pnlJesus.setLayout(new BoxLayout(pnlJesus, BoxLayout.Y_AXIS));
            // A 10-pixel left inset keeps the left card's labels off the panel edge; the right
            // card mirrors this with a right inset.
            pnlJesus.setBorder(new EmptyBorder(3, 10, 0, 0));
                lblJesusNombre = UtilidadesGui.crearLabel("lblJesusNombre", "Ana Pérez Gómez", eachLabel, fontLabel, null);
                pnlJesus.add(lblJesusNombre);
                lblJesusPuesto = UtilidadesGui.crearLabel("lblJesusPuesto", "Responsable Científico", eachLabel, fontLabel, null);
                pnlJesus.add(lblJesusPuesto);
                lblJesusMail = UtilidadesGui.crearLabel("lblJesusMail", "<html><u><font color='blue'>responsable.cientifico@sitio-cientifico.example</font></u></html>", eachLabel, fontLink, null);
                // The mail label's handlers change the cursor on hover and open a mailto: address
                // on click.
                lblJesusMail.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent evt) {
                        lblMailJesusMouseClicked(evt);
                    }
                    public void mouseEntered(MouseEvent evt) {
                        lblMailJesusMouseEntered(evt);
                    }
                    public void mouseExited(MouseEvent evt) {
                        lblMailJesusMouseExited(evt);
                    }
                });
                pnlJesus.add(lblJesusMail);
                lblJesusLink = UtilidadesGui.crearLabel("lblJesusLink", "<html><u><font color='blue'>http://www.sitio-cientifico.example</font></u></html>", eachLabel, fontLink, null);
                // Same pattern as the mail label, but the click opens a web page.
                lblJesusLink.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent evt) {
                        lblLinkJesusMouseClicked(evt);
                    }
                    public void mouseEntered(MouseEvent evt) {
                        lblLinkJesusMouseEntered(evt);
                    }
                    public void mouseExited(MouseEvent evt) {
                        lblLinkJesusMouseExited(evt);
                    }
                });
                pnlJesus.add(lblJesusLink);
            pnlAbouts.add(pnlJesus);

            //Responsable informático
            pnlSergio = new JPanel();
            pnlSergio.setOpaque(false);
            pnlSergio.setPreferredSize(eachAbout);
            pnlSergio.setMaximumSize(eachAbout);
            pnlSergio.setAlignmentY(0.0F);
            // alignmentX 1 plus the right-aligned labels below push this card's text against its
            // right edge, mirroring the left card.
            pnlSergio.setAlignmentX(1.0F);
            pnlSergio.setLayout(new BoxLayout(pnlSergio, BoxLayout.Y_AXIS));
            pnlSergio.setBorder(new EmptyBorder(3, 0, 0, 10));
                lblSergio = UtilidadesGui.crearLabel("lblSergio", "Luis Martín Sanz", eachLabel, fontLabel, null);
                lblSergio.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
                pnlSergio.add(lblSergio);
                lblSergioPuesto = UtilidadesGui.crearLabel("lblSergioPuesto", "Responsable Informático", eachLabel, fontLabel, null);
                lblSergioPuesto.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
                pnlSergio.add(lblSergioPuesto);
                lblSergioMail = UtilidadesGui.crearLabel("lblSergioMail", "<html><u><font color='blue'>responsable.informatico@empresa-software.example</font></u></html>", eachLabel, fontLink, null);
                lblSergioMail.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
                // This card has no web link label; only the mail label is wired to handlers.
                lblSergioMail.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent evt) {
                        lblMailSergioMouseClicked(evt);
                    }
                    public void mouseEntered(MouseEvent evt) {
                        lblMailSergioMouseEntered(evt);
                    }
                    public void mouseExited(MouseEvent evt) {
                        lblMailSergioMouseExited(evt);
                    }
                });
                pnlSergio.add(lblSergioMail);
            pnlAbouts.add(pnlSergio);

        this.add(pnlAbouts);
        
        //lblISBN
        pnlISBN = new JPanel();
        pnlISBN.setOpaque(false);
        // Reuses the 250x80 card size, so the ISBN row has the same bounds as one contact card.
        pnlISBN.setPreferredSize(eachAbout);
        pnlISBN.setMaximumSize(eachAbout);
        pnlISBN.setBorder(new EmptyBorder(3, 0, 0, 10));
            lblISBN = UtilidadesGui.crearLabel("lblISBN", "ISBN: 978-84-09-32636-5", eachLabel, fontLabel, null);
            lblISBN.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            pnlISBN.add(lblISBN);

        this.add(pnlISBN);
    }

    private void lblLinkSergioMouseExited(MouseEvent evt) {
        this.setDefaultCursor();
    }

    private void lblLinkSergioMouseEntered(MouseEvent evt) {
        this.setHandCursor();
    }

    private void lblLinkSergioMouseClicked(MouseEvent evt) {
        Utilidades.openURL("http://www.otra-empresa.example");
    }

    private void lblMailSergioMouseExited(MouseEvent evt) {
        this.setDefaultCursor();
    }

    private void lblMailSergioMouseEntered(MouseEvent evt) {
        this.setHandCursor();
    }

    /**
     * Opens a mailto: address through Utilidades.openURL, which is expected to hand it to the
     * system mail client.
     */
    private void lblMailSergioMouseClicked(MouseEvent evt) {
        Utilidades.openURL("mailto:contacto@otra-empresa.example");
    }

    private void lblMailJesusMouseExited(MouseEvent evt) {
        this.setDefaultCursor();
    }

    private void lblMailJesusMouseEntered(MouseEvent evt) {
        this.setHandCursor();
    }

    private void lblMailJesusMouseClicked(MouseEvent evt) {
        Utilidades.openURL("mailto:responsable.cientifico@sitio-cientifico.example");
    }

    private void lblLinkJesusMouseExited(MouseEvent evt) {
        this.setDefaultCursor();
    }

    private void lblLinkJesusMouseEntered(MouseEvent evt) {
        this.setHandCursor();
    }

    private void lblLinkJesusMouseClicked(MouseEvent evt) {
        Utilidades.openURL("http://www.sitio-cientifico.example");
    }

    /**
     * The enter/exit pairs always set and reset the cursor on the panel itself, so only the link
     * currently under the mouse shows a hand.
     */
    private void lblLinkEmrMouseExited(MouseEvent evt) {
        this.setDefaultCursor();
    }

    private void lblLinkEmrMouseEntered(MouseEvent evt) {
        this.setHandCursor();
    }

    private void lblLinkEmrMouseClicked(MouseEvent evt) {
        Utilidades.openURL("http://www.sitio-cientifico.example/emr.html");
    }

    /**
     * The cursor is set on this panel rather than on the label; child components that have no
     * cursor of their own show their parent's cursor.
     */
    private void setHandCursor() {
        this.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
    }

    private void setDefaultCursor() {
        this.setCursor(Cursor.getDefaultCursor());
    }

}
