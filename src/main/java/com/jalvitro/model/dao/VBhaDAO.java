/*
 * Reads a project's water-balance records from inf_bhd_agua and maps each one to a VBHA. For each
 * record it attaches the inflow, aquifer and outflow values found through inf_bha_flujo and
 * inf_bha_acuifero. listar passes a date-range query to executeQueryList, and doList maps each row
 * and runs three prepared sub-queries for it. Two name listers query JDBC directly for the
 * distinct flow or aquifer names a project uses. The generic operations throw, and doUnique
 * returns null.
 */
package com.jalvitro.model.dao;

import com.jalvitro.model.db.VBHA;
import com.jalvitro.util.Utilidades;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VBhaDAO extends BaseDAO {

	public List<VBHA> listar(Long idProyecto, Date fechaDesde, Date fechaHasta) throws Exception {
		if (idProyecto == null || idProyecto <= 0)
			return null;
		if (fechaDesde == null || fechaHasta == null)
			return null;
		// SELECT * is used because doList reads more than a dozen BHA_ columns by name.
		return (List<VBHA>) executeQueryList("SELECT * FROM inf_bhd_agua WHERE pro_id = ? AND bha_fecha BETWEEN ? AND ?",
				new Object[] { Long.valueOf(idProyecto), fechaDesde, fechaHasta }, new Integer[] { Types.NUMERIC, Types.DATE, Types.DATE }, false);
	}

	/**
	 * Invalid input returns 0 rather than null.
	 */
	public Long contar(Long idProyecto, Date fechaIni, Date fechaFin) throws Exception {
		if (idProyecto == null || idProyecto <= 0)
			return 0L;
		if (fechaIni == null || fechaFin == null)
			return 0L;
		return executeQueryCount(
				"SELECT count(*) from inf_bhd_agua WHERE pro_id = ? AND bha_fecha BETWEEN ? AND ?",
				new Object[] { idProyecto, fechaIni, fechaFin }, new Integer[] { Types.NUMERIC, Types.DATE, Types.DATE });
	}

	public List<String> listarFlujosNombre(Long idProyecto, Character tipo) throws Exception {
		if (idProyecto == null || idProyecto <= 0)
			return null;
		if (tipo == null)
			return null;
		// tipo is upper-cased before the check, so 'e' is accepted as 'E'. Any value other than
		// 'E' or 'S' returns null.
		tipo = Character.toUpperCase(tipo.charValue());
		if (tipo.charValue() != 'E' && tipo.charValue() != 'S')
			return null;

		// DISTINCT covers name, type and id, so a name shared by two flh_id values appears twice.
		// Only column 1, the name, is kept, ordered by type descending and then by id.
		StringBuilder sql = new StringBuilder(
				"SELECT DISTINCT flh_nombre, flh_tipo, f.flh_id FROM inf_bhd_agua b")
						.append(" INNER JOIN inf_bha_flujo v ON (v.bha_id = b.bha_id)")
						.append(" INNER JOIN flujo_hidrico f ON (f.flh_id = v.flh_id)")
						.append(" WHERE b.pro_id = ? AND f.flh_es = ?")
						.append(" ORDER BY flh_tipo DESC, flh_id");

		List<String> res = new ArrayList<String>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		// The finally block closes the result set and statement even when the query throws. The
		// connection from getConnection is not closed here.
		try {
			ps = getConnection().prepareStatement(sql.toString());
			ps.setLong(1, idProyecto.longValue());
			ps.setString(2, tipo.toString());
			rs = ps.executeQuery();
			while (rs.next())
				res.add(rs.getString(1));
			return res;
		} finally {
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
		}
	}

	public List<String> listarAcuiferosNombre(Long idProyecto) throws Exception {
		if (idProyecto == null || idProyecto <= 0)
			return null;

		// DISTINCT covers name and id, so one name used by two aquifers appears twice, ordered by
		// acu_id.
		StringBuilder sql = new StringBuilder(
				"SELECT DISTINCT acu_nombre, a.acu_id FROM inf_bhd_agua b")
						.append(" INNER JOIN inf_bha_acuifero v ON (v.bha_id = b.bha_id)")
						.append(" INNER JOIN acuifero a ON (a.acu_id = v.acu_id)").append(" WHERE b.pro_id = ?")
						.append(" ORDER BY acu_id");

		List<String> res = new ArrayList<String>();

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = getConnection().prepareStatement(sql.toString());
			ps.setLong(1, idProyecto.longValue());
			rs = ps.executeQuery();
			while (rs.next())
				res.add(rs.getString(1));
			return res;
		} finally {
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
		}
	}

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

	/**
	 * Single-record reads are not supported; doUnique returns null.
	 */
	@Override
	protected Object doUnique(ResultSet rs) {
		return null;
	}

	@Override
	protected List<VBHA> doList(ResultSet rs) {
		List<VBHA> lista = new ArrayList<VBHA>();
		PreparedStatement psE = null, psA = null, psS = null;
		ResultSet rsAux = null;
		try {
			StringBuilder sql = new StringBuilder(
					"SELECT flh_nombre, baf_valor, f.flh_id").append(" FROM inf_bhd_agua b")
							.append(" INNER JOIN inf_bha_flujo v ON (v.bha_id = b.bha_id)")
							.append(" INNER JOIN flujo_hidrico f ON (f.flh_id = v.flh_id)")
							.append(" WHERE flh_es = 'E'").append(" AND b.bha_id = ? AND b.bha_fecha = ?").append(" ORDER BY flh_id");
			
			// The three statements are prepared once before the row loop and reused for every
			// record, with both parameters reset each time.
			psE = getConnection().prepareStatement(sql.toString());
			
			sql = new StringBuilder(
					"SELECT acu_nombre, baa_valor, a.acu_id").append(" FROM inf_bhd_agua b")
							.append(" INNER JOIN inf_bha_acuifero v ON (v.bha_id = b.bha_id)")
							.append(" INNER JOIN acuifero a ON (a.acu_id = v.acu_id)")
							.append(" AND b.bha_id = ? AND b.bha_fecha = ?").append(" ORDER BY acu_id");
			psA = getConnection().prepareStatement(sql.toString());
			
			sql = new StringBuilder(
					"SELECT flh_nombre, baf_valor, f.flh_id").append(" FROM inf_bhd_agua b")
							.append(" INNER JOIN inf_bha_flujo v ON (v.bha_id = b.bha_id)")
							.append(" INNER JOIN flujo_hidrico f ON (f.flh_id = v.flh_id)")
							.append(" WHERE flh_es = 'S'").append(" AND b.bha_id = ? AND b.bha_fecha = ?").append(" ORDER BY flh_id");
			psS = getConnection().prepareStatement(sql.toString());
			
			// Each record costs three extra queries, for inflows, aquifer values and outflows.
			while (rs.next()) {
				VBHA obj = new VBHA();
				obj.setId(rs.getLong("BHA_ID"));
				obj.setProId(rs.getLong("PRO_ID"));
				obj.setFecha(getDateOrNull(rs.getObject("BHA_FECHA")));
				obj.setValorP(rs.getDouble("BHA_P"));
				obj.setRiego(rs.getDouble("BHA_RIEGO"));
				obj.setValorPEA(rs.getDouble("BHA_PEA"));
				obj.setValorET(rs.getDouble("BHA_ET"));
				obj.setAlmSuelo(rs.getDouble("BHA_ALMSUELO"));
				obj.setAlmAcuifero(rs.getDouble("BHA_ALMACUIFERO"));
				obj.setSumEntradas(rs.getDouble("BHA_SUMENTRADAS"));
				obj.setSumSalidas(rs.getDouble("BHA_SUMSALIDAS"));
				obj.setSumAlm(rs.getDouble("BHA_SUMALM"));
				obj.setEsa(rs.getDouble("BHA_ESA"));
				obj.setDesbalance(rs.getDouble("BHA_DESBALANCE"));
				obj.setDrenaje(rs.getDouble("BHA_DRENAJE"));
				obj.setdBas(rs.getDouble("BHA_DBAS"));
				// Each sub-query is keyed by the record id and its date, which is converted to
				// java.sql.Date.
				psE.setLong(1, obj.getId().longValue());
				psE.setDate(2, new java.sql.Date(obj.getFecha().getTime()));
				rsAux = psE.executeQuery();
				while (rsAux.next()) {				
					obj.addEntrada(rsAux.getString(1), Double.valueOf(rsAux.getDouble(2)));					
				}				
				// rsAux is closed before it is reassigned, so only the last result set remains for
				// the finally block.
				rsAux.close();				
				
				psA.setLong(1, obj.getId().longValue());
				psA.setDate(2, new java.sql.Date(obj.getFecha().getTime()));
				rsAux = psA.executeQuery();
				while (rsAux.next()) {					
					obj.addValorAcuifero(rsAux.getString(1), Double.valueOf(rsAux.getDouble(2)));					
				}				
				rsAux.close();							
				
				psS.setLong(1, obj.getId().longValue());
				psS.setDate(2, new java.sql.Date(obj.getFecha().getTime()));
				rsAux = psS.executeQuery();
				while (rsAux.next())					
					obj.addSalida(rsAux.getString(1), Double.valueOf(rsAux.getDouble(2)));				
				rsAux.close();
				lista.add(obj);
			}
			// The explicit closes are followed by closeQuietly in finally; closing a closed JDBC
			// statement has no effect.
			psE.close();
			psA.close();
			psS.close();
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			return null;
		} finally {
			closeQuietly(rsAux);
			closeQuietly(psE);
			closeQuietly(psA);
			closeQuietly(psS);
		}
		return lista;
	}

}
