package com.jalvitro.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Clase que implementa el formato de escritura de las trazas en el archivo de
 * log: fecha y hora, nivel y mensaje en una l&iacute;nea.
 */
public class LogFormatter extends Formatter {

	/**
	 * Metodo heredado de Formatter que genera las trazas para el archivo de log
	 * con el formato "[dd/MM/yyyy HH:mm:ss] NIVEL mensaje".
	 * 
	 * @param record
	 *            Objeto con todos los datos que conforman el registro de la
	 *            traza.
	 * @return Traza lista para ser anexada al archivo de log.
	 */
	@Override
	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();

		// Traza de fecha y hora
		Date d = new Date(record.getMillis());
		// A new formatter is built on each call because SimpleDateFormat keeps state between
		// calls.
		SimpleDateFormat sf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		sb.append("[").append(sf.format(d)).append("] ");

		// Mensaje de traza y tipo
		sb.append(record.getLevel().getName()).append(" ").append(formatMessage(record)).append("\r\n");
		return sb.toString();
	}
	
}
