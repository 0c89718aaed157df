package com.jalvitro.view.util;

import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Coloca los componentes de un panel con SpringLayout en una rejilla de filas y columnas.
 */
public class SpringUtilities {

	/**
	 * Rejilla compacta: cada columna toma el ancho de su componente mas ancho y cada fila el alto
	 * del mas alto. Los componentes se leen por filas; el panel debe usar SpringLayout.
	 */
	public static void makeCompactGrid(JPanel panel, int filas, int columnas, int inicialX, int inicialY,
			int espacioX, int espacioY) {
		SpringLayout layout = (SpringLayout) panel.getLayout();

		Spring x = Spring.constant(inicialX);
		for (int c = 0; c < columnas; c++) {
			Spring ancho = Spring.constant(0);
			for (int f = 0; f < filas; f++) {
				ancho = Spring.max(ancho, getRestricciones(panel, f, c, columnas).getWidth());
			}
			for (int f = 0; f < filas; f++) {
				SpringLayout.Constraints r = getRestricciones(panel, f, c, columnas);
				r.setX(x);
				r.setWidth(ancho);
			}
			x = Spring.sum(x, Spring.sum(ancho, Spring.constant(espacioX)));
		}

		Spring y = Spring.constant(inicialY);
		for (int f = 0; f < filas; f++) {
			Spring alto = Spring.constant(0);
			for (int c = 0; c < columnas; c++) {
				alto = Spring.max(alto, getRestricciones(panel, f, c, columnas).getHeight());
			}
			for (int c = 0; c < columnas; c++) {
				SpringLayout.Constraints r = getRestricciones(panel, f, c, columnas);
				r.setY(y);
				r.setHeight(alto);
			}
			y = Spring.sum(y, Spring.sum(alto, Spring.constant(espacioY)));
		}

		SpringLayout.Constraints restPanel = layout.getConstraints(panel);
		restPanel.setConstraint(SpringLayout.SOUTH, y);
		restPanel.setConstraint(SpringLayout.EAST, x);
	}

	private static SpringLayout.Constraints getRestricciones(JPanel panel, int fila, int columna, int columnas) {
		Component c = panel.getComponent(fila * columnas + columna);
		return ((SpringLayout) panel.getLayout()).getConstraints(c);
	}
}
