/*
 * Reads daily zone values for one project from inf_bas joined with geo and inf_bas_valor, and
 * turns them into VBAS objects. The two aggregate readers build their SQL by type. For 'AU' they
 * read the value on the end date and on the day before the start, fill any missing start from the
 * zone's geo_auinicial, and return end minus start. For every other type they sum the values per
 * zone over the range. doList and doUnique map rows that may or may not carry BAS_ID and
 * BAS_FECHA, and the generic BaseDAO operations all throw.
 */
package com.jalvitro.model.dao;

import com.jalvitro.model.db.VBAS;
import com.jalvitro.util.Utilidades;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class VBasDAO extends BaseDAO {

	/*
	 * leerAgrupadoSuma
	 * Para el tipo 'AU' el valor es la diferencia entre el agua util al final del
	 * periodo y la del dia anterior al inicio; para los demas tipos es la suma de
	 * los valores del periodo, agrupada por zona.
	 */

	public List<VBAS> leerAgrupadoSuma(Long idProyecto, Date fechaDesde, Date fechaHasta, String tipo)
			throws Exception {
		// Invalid input returns null rather than an empty list, so callers must check for null
		// when the project, either date or tipo is missing.
		if (idProyecto == null || idProyecto <= 0)
			return null;
		if (fechaDesde == null || fechaHasta == null)
			return null;
		if (tipo == null)
			return null;
		
		StringBuilder query;
		// The match is case-sensitive, so 'au' falls through to the summing branch.
		if (tipo.equals("AU")) {	
			
			// AU uses equality on bas_fecha instead of a range, and the same SQL string is reused
			// for both the end and the start read.
			query = new StringBuilder(
					"select b.pro_id, b.geo_id, g.geo_zona, v.bas_tipo, v.bas_valor FROM inf_bas b " ) 
					.append("INNER JOIN geo g ON (g.geo_id = b.geo_id) ")
					.append("INNER JOIN inf_bas_valor v ON (v.bas_id = b.bas_id) "
					).append("WHERE b.pro_id = ? AND bas_fecha = ? ")
					.append("AND bas_tipo = ? ")
					.append("GROUP BY b.pro_id, b.geo_id, g.geo_zona, v.bas_tipo ")
					.append("ORDER BY b.geo_id ASC");
			
			//Agua util final
			List<VBAS> valorFin = (List<VBAS>) executeQueryList(query.toString(), new Object[] {idProyecto, fechaHasta, tipo },
					new Integer[] { Types.NUMERIC, Types.DATE, Types.VARCHAR },false);
			
			// The start read is taken on the day before fechaDesde, so the difference covers the
			// first day of the period too. For example, fechaDesde 1 January gives fechaIni 31
			// December of the previous year, because Calendar rolls the year back.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(fechaDesde);
			calendar.add(Calendar.DAY_OF_YEAR, -1);	//dia anterior al inicio del periodo
			Date fechaIni = calendar.getTime();
			
			List<VBAS> valorIni = (List<VBAS>) executeQueryList(query.toString(), new Object[] {idProyecto, fechaIni, tipo },
					new Integer[] { Types.NUMERIC, Types.DATE, Types.VARCHAR },false);
			//Si falta el agua util inicial de alguna zona, esa zona toma el AUinicial
			if (valorIni == null || faltaZona(valorIni, valorFin)) {
				
				// This fallback runs when some zone has no reading for that day. It returns each
				// zone's geo_auinicial, labelled 'AU', and only zones without a reading take it.
				StringBuilder query2 = new StringBuilder("select g.pro_id, g.geo_id, g.geo_zona, 'AU' BAS_TIPO,"
						+ " g.geo_auinicial BAS_VALOR FROM " )
						.append("geo g ")
						.append("WHERE g.pro_id = ?")
						.append("ORDER BY g.geo_id ASC");
				
				List<VBAS> auInicial = (List<VBAS>) executeQueryList(query2.toString(), new Object[] {idProyecto}, new Integer[] { Types.NUMERIC }, false);
				// A null start list becomes empty, so every zone of the project then takes its
				// value from geo_auinicial.
				if (valorIni == null)
					valorIni = new ArrayList<VBAS>();
				for (VBAS zona : auInicial) {
					// Zones are matched by id, so a zone that already has a measured start keeps
					// it and the geo value is ignored.
					if (buscarZona(valorIni, zona.getIdZona()) == null)
						valorIni.add(zona);
				}
			}
			
			// Final and initial rows are paired by geo_id.
			for (VBAS item : valorFin) {
				// The lookup is a linear scan of valorIni for each end row.
				VBAS ini = buscarZona(valorIni, item.getIdZona());
				// Worked example: an end value of 120 and a start of 100 give AUfinal 120,
				// AUinicial 100 and valor 20. A drop in water gives a negative valor.
				item.setAUfinal(item.getValor());
				item.setAUinicial(ini.getValor());
				item.setValor(item.getValor() - ini.getValor());
			}	
			// The rows from the end-date query are returned after being modified in place, still
			// ordered by geo_id.
			return valorFin;	
		}else {
			// BETWEEN includes both fechaDesde and fechaHasta. The sum is aliased BAS_VALOR so the
			// row mappers find it under the same name as a plain value.
			query = new StringBuilder(
							"SELECT b.pro_id, b.geo_id, g.geo_zona, v.bas_tipo, sum(v.bas_valor) "
						 + "BAS_VALOR FROM inf_bas b " ) 
						 .append("INNER JOIN geo g ON (g.geo_id = b.geo_id) ")
						 .append("INNER JOIN inf_bas_valor v ON (v.bas_id = b.bas_id) ")
						 .append("WHERE b.pro_id = ? AND bas_fecha BETWEEN ? AND ? ")
						 .append("AND bas_tipo = ? ")
						 .append("GROUP BY b.pro_id, b.geo_id, g.geo_zona, v.bas_tipo ")
						 .append("ORDER BY b.geo_id ASC");
			
			return (List<VBAS>) executeQueryList(query.toString(), new Object[] { idProyecto, fechaDesde, fechaHasta, tipo }, 
				new Integer[] {Types.NUMERIC, Types.DATE, Types.DATE, Types.VARCHAR} , false);	
			
		}			
	}

	/*
	 * leerAgrupadoZonaSuma
	 * Igual que leerAgrupadoSuma, restringido a una zona (idZona).
	 */

	public VBAS leerAgrupadoZonaSuma(Long idProyecto, Date fechaDesde, Date fechaHasta, String tipo, Long idZona)
			throws Exception {
		// Same guards as the list version, and idZona must also be positive.
		if (idProyecto == null || idProyecto <= 0)
			return null;
		if (idZona == null || idZona <= 0)
			return null;
		if (fechaDesde == null || fechaHasta == null)
			return null;
		if (tipo == null)
			return null;
		
		StringBuilder query;
		if (tipo.equals("AU")) {	
			
			query = new StringBuilder(
					"select b.pro_id, b.geo_id, g.geo_zona, v.bas_tipo, v.bas_valor FROM inf_bas b " ) 
					.append("INNER JOIN geo g ON (g.geo_id = b.geo_id) ")
					.append("INNER JOIN inf_bas_valor v ON (v.bas_id = b.bas_id) "
					).append("WHERE b.pro_id = ? AND bas_fecha = ? ")
					.append("AND bas_tipo = ? ")
					.append("AND g.geo_id = ? ")
					.append("GROUP BY b.pro_id, b.geo_id, g.geo_zona, v.bas_tipo ")
					.append("ORDER BY b.geo_id ASC");
			
			//Agua util final
			VBAS valorFin = (VBAS) executeQueryUnique(query.toString(), new Object[] {idProyecto, fechaHasta, tipo, idZona },
					new Integer[] { Types.NUMERIC, Types.DATE, Types.VARCHAR, Types.NUMERIC });
			// With no end-date reading for the zone there is nothing to subtract from, so the
			// method returns null.
			if (valorFin == null)
				return null;
			
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(fechaDesde);
			calendar.add(Calendar.DAY_OF_YEAR, -1);	//dia anterior al inicio del periodo
			Date fechaIni = calendar.getTime();
			
			VBAS valorIni = (VBAS) executeQueryUnique(query.toString(), new Object[] {idProyecto, fechaIni, tipo, idZona },
					new Integer[] { Types.NUMERIC, Types.DATE, Types.VARCHAR, Types.NUMERIC });
			//Si el valor inicial de agua util es null, se solicita el AUinicial
			if (valorIni == null) {			
				StringBuilder query2 = new StringBuilder("select g.pro_id, g.geo_id, g.geo_zona, 'AU' BAS_TIPO,"
						+ " g.geo_auinicial BAS_VALOR FROM " )
						.append("geo g ")
						.append("WHERE g.pro_id = ?")
						.append("AND g.geo_id = ? ")
						.append("ORDER BY g.geo_id ASC");
				
				// The geo fallback runs only when the start reading is absent; a stored start of
				// zero is still used as is.
				valorIni = (VBAS) executeQueryUnique(query2.toString(), new Object[] {idProyecto, idZona}, new Integer[] { Types.NUMERIC, Types.NUMERIC });
			}
			// Same arithmetic as the list version: end 80 and start 95 give valor -15.
			valorFin.setAUfinal(valorFin.getValor());
			valorFin.setAUinicial(valorIni.getValor());
			valorFin.setValor(valorFin.getValor() - valorIni.getValor());
			return valorFin;
					

		} else {
			// The summing query is narrowed to one geo_id and read as a single row.
			query = new StringBuilder(
							"SELECT b.pro_id, b.geo_id, g.geo_zona, v.bas_tipo, sum(v.bas_valor) "
						 + "BAS_VALOR FROM inf_bas b " ) 
						 .append("INNER JOIN geo g ON (g.geo_id = b.geo_id) ")
						 .append("INNER JOIN inf_bas_valor v ON (v.bas_id = b.bas_id) ")
						 .append("WHERE b.pro_id = ? AND bas_fecha BETWEEN ? AND ? ")
						 .append("AND bas_tipo = ? ")
						 .append("AND g.geo_id = ? ")
						 .append("GROUP BY b.pro_id, b.geo_id, g.geo_zona, v.bas_tipo ")
						 .append("ORDER BY b.geo_id ASC");
			return (VBAS) executeQueryUnique(query.toString(), new Object[] { idProyecto, fechaDesde, fechaHasta, tipo, idZona }, 
														new Integer[] {Types.NUMERIC, Types.DATE, Types.DATE, Types.VARCHAR, Types.NUMERIC} );
	
		}	
	}

	/**
	 * Returns every value row in the range without aggregation, ordered by type, then date, then
	 * zone. It selects bas_id and bas_fecha so the mappers fill the id and date.
	 */
	public List<VBAS> listar(Long idProyecto, Date fechaDesde, Date fechaHasta) throws Exception {
		if (idProyecto == null || idProyecto <= 0)
			return null;
		if (fechaDesde == null || fechaHasta == null)
			return null;
		
		StringBuilder query = new StringBuilder(
				"SELECT b.pro_id, b.geo_id, b.bas_id, g.geo_zona, b.bas_fecha, v.bas_tipo, v.bas_valor FROM inf_bas b ")
						.append("INNER JOIN geo g ON (g.geo_id = b.geo_id) ")
						.append("INNER JOIN inf_bas_valor v ON (v.bas_id = b.bas_id) ")
						.append("WHERE b.pro_id = ? AND bas_fecha BETWEEN ? AND ? ")
						.append("ORDER BY bas_tipo ASC, bas_fecha ASC, geo_id ASC");	
		return (List<VBAS>) executeQueryList(query.toString(), new Object[] { Long.valueOf(idProyecto), fechaDesde, fechaHasta },
				new Integer[] { Types.NUMERIC, Types.DATE, Types.DATE }, false);
	}

	/**
	 * Counts only rows whose bas_tipo is in the fixed set of eleven types and does not join geo,
	 * so it can differ from the size of listar's result. Invalid input gives 0, not null.
	 */
	public Long contar(Long idProyecto, Date fechaDesde, Date fechaHasta) throws Exception {
		if (idProyecto == null || idProyecto <= 0)
			return 0L;
		if (fechaDesde == null || fechaHasta == null)
			return 0L;
	
		StringBuilder query = new StringBuilder(
				"SELECT count(*) FROM inf_bas b")
						.append(" INNER JOIN inf_bas_valor v ON (v.bas_id = b.bas_id) ")						 
						.append(" WHERE bas_tipo IN ('LLUVIA', 'RIEGO', 'PEA', 'ETo', 'ETC', 'AU', 'ETR', 'D', 'Pef', 'DR', 'Sup') ")
						.append(" AND b.pro_id = ? AND bas_fecha BETWEEN ? AND ? ");
		return executeQueryCount(query.toString(), new Object[] { idProyecto, fechaDesde, fechaHasta },
				new Integer[] { Types.NUMERIC, Types.DATE, Types.DATE });
	}

	/**
	 * Returns the first element whose zone id equals idZona, or null when there is none.
	 */
	private VBAS buscarZona(List<VBAS> lista, long idZona) {
		for (VBAS v : lista) {
			if (v.getIdZona() == idZona)
				return v;
		}
		return null;
	}

	/**
	 * Returns true as soon as one end-date zone has no start row. An empty valorFin gives false.
	 */
	private boolean faltaZona(List<VBAS> valorIni, List<VBAS> valorFin) {
		for (VBAS item : valorFin) {
			if (buscarZona(valorIni, item.getIdZona()) == null)
				return true;
		}
		return false;
	}

	/**
	 * The generic operations are not supported; reads go through the typed listar, contar and
	 * leerAgrupado methods.
	 */
	@Override
	public Object leer(Object id) throws Exception {
		throw new Exception("El método leer(Object) no esta implementado. Consulte el javadoc de la clase.");
	}

	@Override
	public List listar(Object filtro) throws Exception {
		throw new Exception("El método listar(Object) no esta implementado. Consule el javadoc de la clase.");
	}

	@Override
	public long contar(Object filtro) throws Exception {
		throw new Exception("El método contar(Object) no esta implementado. Consulte el javadoc de la clase.");
	}

	@Override
	public Object crear(Object obj) throws Exception {
		throw new Exception("El método crear(Object) no esta implementado. Consulte el javadoc de la clase.");
	}

	@Override
	public int actualizar(Object obj) throws Exception {
		throw new Exception("El método actualizar(Object) no esta implementado. Consulte el javadoc de la clase.");
	}

	@Override
	public Object crearOActualizar(Object obj) throws Exception {
		throw new Exception(
				"El método crearOActualizar(Object) no esta implementado. Consulte el javadoc de la clase.");
	}

	@Override
	public int eliminar(Object id) throws Exception {
		throw new Exception("El método eliminar(Object) no esta implementado. Consulte el javadoc de la clase.");
	}

	@Override
	protected VBAS doUnique(ResultSet rs) {
		VBAS obj = new VBAS();
		try {
			if (!rs.next())
				return null;
			try {
				// findColumn throws when BAS_ID is absent, as in the aggregate queries. The catch
				// then sets idBas to 0 and fecha to null and reads only BAS_VALOR.
				rs.findColumn("BAS_ID");
				obj.setIdBas(rs.getLong("BAS_ID"));				
				obj.setFecha(getDateOrNull(rs.getObject("BAS_FECHA")));	
				obj.setValor(rs.getDouble("BAS_VALOR"));				
			} catch (Exception e) {
				obj.setIdBas(0L);
				obj.setFecha(null);
				obj.setValor(rs.getDouble("BAS_VALOR"));
			}
			// GEO_ID, GEO_ZONA and BAS_TIPO are selected by every query in this class, including
			// the geo_auinicial fallback.
			obj.setIdZona(rs.getLong("GEO_ID"));
			obj.setZona(rs.getString("GEO_ZONA"));
			obj.setTipo(rs.getString("BAS_TIPO"));
			
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			return null;
		}
		return obj;
	}

	@Override
	protected List<VBAS> doList(ResultSet rs) {
		// Each row is probed for BAS_ID the same way as in doUnique. Any error discards the
		// partial list and returns null.
		List<VBAS> lista = new ArrayList<VBAS>();
				
		try {
			while (rs.next()) {
				VBAS obj = new VBAS();
				try {
					rs.findColumn("BAS_ID");
					obj.setIdBas(rs.getLong("BAS_ID"));
					obj.setFecha(getDateOrNull(rs.getObject("BAS_FECHA")));	
					obj.setValor(rs.getDouble("BAS_VALOR"));
				} catch (Exception e) {
					obj.setIdBas(0L);
					obj.setFecha(null);
					obj.setValor(rs.getDouble("BAS_VALOR"));
				}				
			
				obj.setIdZona(rs.getLong("GEO_ID"));
				obj.setZona(rs.getString("GEO_ZONA"));
				obj.setTipo(rs.getString("BAS_TIPO"));
			
				lista.add(obj);
			}
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			return null;
		}
		return lista;
	}

}
