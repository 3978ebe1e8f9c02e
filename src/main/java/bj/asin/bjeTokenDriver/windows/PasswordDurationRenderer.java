/*
 * List cell renderer that lets the default renderer set colours, selection and text, then replaces
 * the text with getLabel() for PasswordMemorizationDuration values.
 */
package bj.asin.bjeTokenDriver.windows;

import bj.asin.bjeTokenDriver.payload.enums.PasswordMemorizationDuration;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Renderer pour afficher les durees en texte lisible
 */
final class PasswordDurationRenderer extends DefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value,
												  int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// Any other value, including null, keeps the text set by the default renderer.
		if (value instanceof PasswordMemorizationDuration)
			setText(((PasswordMemorizationDuration) value).getLabel());
		return this;
	}
}
