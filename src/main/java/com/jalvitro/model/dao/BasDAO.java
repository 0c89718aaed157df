package com.jalvitro.model.dao;

import com.jalvitro.model.data.BASRow;
import com.jalvitro.model.db.BAS;
import com.jalvitro.util.Utilidades;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BasDAO extends BaseDAO<BAS, Long> {

	/**
	 * Returns the latest bas_fecha for the project within the inclusive BETWEEN range. MAX always
	 * yields one row, holding NULL when nothing matches, so the result is null when the range has
	 * no data.
	 */
	public Date getMaxGeneratedDay(Long idProyecto, Date fechaIni,
			Date fechaFin) throws Exception {
		if (idProyecto == null || idProyecto <= 0) {
			throw new Exception("No ha llegado identificador de proyecto válido.");
		}
		if (fechaIni == null) {
			throw new Exception("No ha llegado fecha de inicio de comprobación.");
		}
		if (fechaFin == null) {
			throw new Exception("No ha llegado fecha final de comprobación.");
		}
		
		Date ultimaFechaGenerada = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String query = "SELECT MAX(bas_fecha) FROM inf_bas WHERE pro_id = ? AND bas_fecha BETWEEN ? AND ?";
			ps = this.getConnection().prepareStatement(query);
			ps.setLong(1, idProyecto);
			// java.util.Date is converted through its millisecond value, because setDate takes a
			// java.sql.Date.
			ps.setDate(2, new java.sql.Date(fechaIni.getTime()));
			ps.setDate(3, new java.sql.Date(fechaFin.getTime()));
			rs = ps.executeQuery();
			if (rs.first()) {
				ultimaFechaGenerada = this.getDateOrNull(rs.getObject(1));
			}
		} finally {
			if (rs != null) rs.close();
			if (ps != null) ps.close();
		}
		return ultimaFechaGenerada;
	}
	
	/**
	 * Returns the earliest (min = true) or latest (min = false) bas_fecha the project has, or null
	 * if it has none.
	 */
	public Date getFechaDatos(Long idProyecto, boolean min)
		throws Exception {
		if (idProyecto == null || idProyecto <= 0) {
			throw new Exception("No ha llegado identificador de proyecto válido.");
		}
		Date fecha = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Only the literals MIN or MAX are ever concatenated, so the query text is one of two
			// fixed strings and the project id stays a bound parameter.
			String query = 
				"SELECT " + (min ? "MIN" : "MAX") + "(bas_fecha) FROM inf_bas WHERE pro_id = ?";
			ps = this.getConnection().prepareStatement(query);
			ps.setLong(1, idProyecto);
			rs = ps.executeQuery();
			if (rs.first()) {
				fecha = this.getDateOrNull(rs.getObject(1));
			}
		} finally {
			if (rs != null) rs.close();
			if (ps != null) ps.close();
		}
		return fecha;
	}
	
	/**
	 * Returns the 'AU' value of one zone on one date. It returns null only when no row matches; a
	 * SQL NULL value comes back as 0.0 from getDouble. If several rows match, only the first is
	 * read.
	 */
	public Double getAuZonaDia(Long idZona, Date fecha)
		throws Exception {
		if (idZona == null || idZona <= 0) {
			throw new Exception("No ha llegado identificador de zona válido.");
		}
		if (fecha == null) {
			throw new Exception("No ha llegado fecha válida.");
		}
		Double val = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String query = 
				"SELECT v.bas_valor FROM inf_bas b" +
				" INNER JOIN inf_bas_valor v ON (v.bas_id = b.bas_id)" +
				" WHERE b.geo_id = ? AND b.bas_fecha = ? AND v.bas_tipo = 'AU'";
			ps = this.getConnection().prepareStatement(query);
			ps.setLong(1, idZona);
			ps.setDate(2, new java.sql.Date(fecha.getTime()));
			rs = ps.executeQuery();
			if (rs.first()) {
				val = rs.getDouble(1);
			}
		} finally {
			if (rs != null) rs.close();
			if (ps != null) ps.close();
		}
		return val;
	}

	/**
	 * Maps geo_id to its 'AU' value for every zone of the project on the given day. Zones with no
	 * 'AU' row are absent from the map. If a geo_id appears twice, the later row overwrites the
	 * earlier one.
	 */
	public HashMap<Long, Double> getAuDia(Long idProyecto, Date fecha)
		throws Exception {
		if (idProyecto == null || idProyecto <= 0) {
			throw new Exception("El identificador de proyecto es inválido.");
		}
		if (fecha == null) {
			throw new Exception("No ha llegado fecha.");
		}
		
		HashMap<Long, Double> res = new HashMap<Long, Double>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String query =
				"SELECT g.geo_id, bas_valor FROM inf_bas b" +
				" INNER JOIN inf_bas_valor v ON (v.bas_id = b.bas_id)" +
				" INNER JOIN geo g ON (g.geo_id = b.geo_id)" +
				" WHERE b.pro_id = ? AND b.bas_fecha = ? AND v.bas_tipo = 'AU'";
			ps = this.getConnection().prepareStatement(query);
			ps.setLong(1, idProyecto);
			ps.setDate(2, new java.sql.Date(fecha.getTime()));
		
			rs = ps.executeQuery();
			while (rs.next()) {
				res.put(rs.getLong(1), rs.getDouble(2));
			}
		} finally {
			if (rs != null) rs.close();
			if (ps != null) ps.close();
		}
		return res;
	}
	
	/**
	 * Maps geo_id to the sum of the given value type on that day, each value scaled by the zone's
	 * geo_supdentro / 1000. Example: bas_valor 5 and geo_supdentro 2000 give 5 * 2000 / 1000 =
	 * 10.0.
	 */
	public HashMap<Long, Double> getValorM3(Long idProyecto, String tipo, Date fecha)
		throws Exception {
		if (idProyecto == null || idProyecto <= 0) {
			throw new Exception("El identificador de proyecto es inválido.");
		}
		if (tipo == null || tipo.length() == 0) {
			throw new Exception("El tipo de valor es inválido.");
		}
		if (fecha == null) {
			throw new Exception("La fecha es inválida.");
		}

		HashMap<Long, Double> res = new HashMap<Long, Double>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String query =
				"SELECT g.geo_id, SUM(bas_valor * geo_supdentro / 1000) AS bas_valor" +
				" FROM inf_bas b" +
				" INNER JOIN inf_bas_valor v ON (v.bas_id = b.bas_id)" +
				" INNER JOIN geo g ON (g.geo_id = b.geo_id)" +
				" WHERE b.pro_id = ? AND b.bas_fecha = ? AND v.bas_tipo = ?" +
				" GROUP BY g.geo_id";
			ps = this.getConnection().prepareStatement(query);
			ps.setLong(1, idProyecto);
			ps.setDate(2, new java.sql.Date(fecha.getTime()));
			ps.setString(3, tipo);
			
			rs = ps.executeQuery();
			while (rs.next()) {
				// getDoubleOrNull keeps a NULL sum as null, where getDouble would turn it into
				// 0.0.
				res.put(rs.getLong(1), this.getDoubleOrNull(rs.getObject(2)));
			}
		} finally {
			if (rs != null) rs.close();
			if (ps != null) ps.close();
		}
		return res;
	}
	
	/**
	 * Counts the distinct dates that have records in the inclusive range. Example: rows dated the
	 * 1st, the 1st again and the 3rd count as 2.
	 */
	public int contar(Long idProyecto, Date fechaIni,
			Date fechaFin) throws Exception {
		if (idProyecto == null || idProyecto <= 0) {
			throw new Exception("No ha llegado identificador de proyecto válido.");
		}
		if (fechaIni == null) {
			throw new Exception("No ha llegado fecha de inicio de comprobación.");
		}
		if (fechaFin == null) {
			throw new Exception("No ha llegado fecha final de comprobación.");
		}
		
		int res = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String query = "SELECT count(distinct bas_fecha) FROM inf_bas WHERE pro_id = ? AND bas_fecha BETWEEN ? AND ?";
			ps = this.getConnection().prepareStatement(query);
			ps.setLong(1, idProyecto);
			ps.setDate(2, new java.sql.Date(fechaIni.getTime()));
			ps.setDate(3, new java.sql.Date(fechaFin.getTime()));
			rs = ps.executeQuery();
			if (rs.first()) {
				res = rs.getInt(1);
			}
		} finally {
			if (rs != null) rs.close();
			if (ps != null) ps.close();
		}
		return res;
	}
	
	/**
	 * Invalid ids return null without querying the database.
	 */
	@Override
	public BAS leer(Long id) throws Exception {
		if (id == null || id <= 0) {
			return null;
		}
		BAS obj = super.executeQueryUnique(
				"SELECT * FROM inf_bas WHERE bas_id = ?",
				new Object[]{ id },
				new Integer[]{ Types.NUMERIC });
		return obj;
	}
	
	/**
	 * Looks up the record identified by project, zone and date. crearOActualizar relies on this to
	 * find an existing record. Any null or non-positive key returns null.
	 */
	public BAS leer(Long proId, Long geoId, Date fecha) throws Exception {
		if (proId == null || proId <= 0) {
			return null;
		}
		if (geoId == null || geoId <= 0) {
			return null;
		}
		if (fecha == null) {
			return null;
		}
		BAS obj = super.executeQueryUnique(
				"SELECT * FROM inf_bas WHERE pro_id = ? AND geo_id = ? AND bas_fecha = ?",
				new Object[]{ proId, geoId, fecha },
				new Integer[]{Types.NUMERIC, Types.NUMERIC, Types.DATE});
		return obj;
	}
	
	/**
	 * Pivots one day's values into one BASRow per zone. Each inf_bas_valor row has a single
	 * bas_tipo, so DECODE keeps bas_valor only for its matching column and MAX collapses the group
	 * to that value. A type the zone lacks stays null. Example: a zone with AU 3.0 and P 1.5 gives
	 * AU = 3.0, P = 1.5 and nulls elsewhere.
	 */
	public List<BASRow> listarAsRow(Long idProyecto, Date dia) throws Exception {
		if (idProyecto == null || idProyecto <= 0) {
			throw new Exception("Identificador de proyecto inválido.");
		}
		if (dia == null) {
			throw new Exception("Fecha inválida.");
		}

		List<BASRow> lista = new ArrayList<BASRow>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("SELECT geo_id,");
			sql.append(" MAX(DECODE(v.bas_tipo, 'AU', bas_valor)) AU,");
			sql.append(" MAX(DECODE(v.bas_tipo, 'DR', bas_valor)) DR,");
			sql.append(" MAX(DECODE(v.bas_tipo, 'ETC', bas_valor)) ETC,");
			sql.append(" MAX(DECODE(v.bas_tipo, 'ETR', bas_valor)) ETR,");
			sql.append(" MAX(DECODE(v.bas_tipo, 'ETo', bas_valor)) ETo,");
			sql.append(" MAX(DECODE(v.bas_tipo, 'P', bas_valor)) P,");
			sql.append(" MAX(DECODE(v.bas_tipo, 'PEA', bas_valor)) PEA,");
			sql.append(" MAX(DECODE(v.bas_tipo, 'Pef', bas_valor)) Pef,");
			// The 'RIEGO' type is exposed under the alias R.
			sql.append(" MAX(DECODE(v.bas_tipo, 'RIEGO', bas_valor)) R");
			sql.append(" FROM inf_bas b");
			sql.append(" INNER JOIN inf_bas_valor v ON (v.bas_id = b.bas_id)");
			sql.append(" WHERE pro_id = ? AND bas_fecha = ?");
			sql.append(" GROUP BY geo_id");
			ps = this.getConnection().prepareStatement(sql.toString());
			ps.setLong(1, idProyecto);
			ps.setDate(2, new java.sql.Date(dia.getTime()));
			rs = ps.executeQuery();
			while (rs.next()) {
				BASRow obj = new BASRow();
				obj.setIdZona(rs.getLong("GEO_ID"));
				// The query groups by geo_id only and returns no date, so the requested day is
				// copied onto each row.
				obj.setFecha(dia);
				obj.setValorAU(this.getDoubleOrNull(rs.getObject("AU")));
				obj.setValorDR(this.getDoubleOrNull(rs.getObject("DR")));
				obj.setValorETC(this.getDoubleOrNull(rs.getObject("ETC")));
				obj.setValorETR(this.getDoubleOrNull(rs.getObject("ETR")));
				// The JDBC lookup by column label ignores case, so the unquoted aliases such as
				// ETo match here.
				obj.setValorETo(this.getDoubleOrNull(rs.getObject("ETo")));
				obj.setValorP(this.getDoubleOrNull(rs.getObject("P")));
				obj.setValorPEA(this.getDoubleOrNull(rs.getObject("PEA")));
				obj.setValorPef(this.getDoubleOrNull(rs.getObject("Pef")));
				obj.setValorR(this.getDoubleOrNull(rs.getObject("R")));
				lista.add(obj);
			}
		} finally {
			if (rs != null) rs.close();
			if (ps != null) ps.close();
		}
		return lista;
	}

	/**
	 * Sums each value type per zone over the inclusive date range, each value scaled by
	 * geo_supdentro / 1000. Example: DR 2 on two days in a zone with geo_supdentro 500 gives 2 *
	 * 500 / 1000 * 2 = 2.0. No AU column is built and no date is set on the rows.
	 */
	public List<BASRow> listarM3AsRow(Long idProyecto, Date fechaIni, Date fechaFin)
		throws Exception {
		if (idProyecto == null || idProyecto <= 0) {
			throw new Exception("Identificador de proyecto inválido.");
		}
		if (fechaIni == null || fechaFin == null) {
			throw new Exception("Rango de fechas inválido.");
		}
		
		List<BASRow> lista = new ArrayList<BASRow>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("SELECT g.geo_id,");
			sql.append(" SUM(DECODE(v.bas_tipo, 'DR', bas_valor * geo_supdentro / 1000)) DR,");
			sql.append(" SUM(DECODE(v.bas_tipo, 'ETC', bas_valor * geo_supdentro / 1000)) ETC,");
			sql.append(" SUM(DECODE(v.bas_tipo, 'ETR', bas_valor * geo_supdentro / 1000)) ETR,");
			sql.append(" SUM(DECODE(v.bas_tipo, 'ETo', bas_valor * geo_supdentro / 1000)) ETo,");
			sql.append(" SUM(DECODE(v.bas_tipo, 'P', bas_valor * geo_supdentro / 1000)) P,");
			sql.append(" SUM(DECODE(v.bas_tipo, 'PEA', bas_valor * geo_supdentro / 1000)) PEA,");
			sql.append(" SUM(DECODE(v.bas_tipo, 'Pef', bas_valor * geo_supdentro / 1000)) Pef,");
			sql.append(" SUM(DECODE(v.bas_tipo, 'RIEGO', bas_valor * geo_supdentro / 1000)) R");
			sql.append(" FROM geo g");
			// The join matches on both project and zone, so a zone only collects records of its
			// own project.
			sql.append(" INNER JOIN inf_bas b ON (b.pro_id = g.pro_id AND b.geo_id = g.geo_id)");
			sql.append(" INNER JOIN inf_bas_valor v ON (v.bas_id = b.bas_id)");
			sql.append(" WHERE g.pro_id = ? AND bas_fecha BETWEEN ? AND ?");
			sql.append(" GROUP BY g.geo_id");
			ps = this.getConnection().prepareStatement(sql.toString());
			ps.setLong(1, idProyecto);
			ps.setDate(2, new java.sql.Date(fechaIni.getTime()));
			ps.setDate(3, new java.sql.Date(fechaFin.getTime()));
			rs = ps.executeQuery();
			while (rs.next()) {
				BASRow obj = new BASRow();
				obj.setIdZona(rs.getLong("GEO_ID"));
				obj.setValorDR(this.getDoubleOrNull(rs.getObject("DR")));
				obj.setValorETC(this.getDoubleOrNull(rs.getObject("ETC")));
				obj.setValorETR(this.getDoubleOrNull(rs.getObject("ETR")));
				obj.setValorETo(this.getDoubleOrNull(rs.getObject("ETo")));
				obj.setValorP(this.getDoubleOrNull(rs.getObject("P")));
				obj.setValorPEA(this.getDoubleOrNull(rs.getObject("PEA")));
				obj.setValorPef(this.getDoubleOrNull(rs.getObject("Pef")));
				obj.setValorR(this.getDoubleOrNull(rs.getObject("R")));
				lista.add(obj);
			}
		} finally {
			if (rs != null) rs.close();
			if (ps != null) ps.close();
		}
		return lista;
	}
	
	/**
	 * Returns the same scaled sums as listarM3AsRow for one zone over the inclusive range. The
	 * query aggregates without GROUP BY, so it returns exactly one row. When nothing matches, the
	 * result still carries idZona, with every value null.
	 */
	public BASRow leerM3AsRow(long idGeo, Date fechaIni, Date fechaFin)
		throws Exception {
		if (idGeo <= 0) {
			throw new Exception("Identificador de zona de estudio inválido.");
		}
		if (fechaIni == null || fechaFin == null) {
			throw new Exception("Rango de fechas inválido.");
		}
		
		BASRow obj = new BASRow();
		PreparedStatement ps = null;
		try {
			StringBuilder sql = new StringBuilder("SELECT ");
			sql.append(" SUM(DECODE(v.bas_tipo, 'DR', bas_valor * geo_supdentro / 1000)) DR,");
			sql.append(" SUM(DECODE(v.bas_tipo, 'ETC', bas_valor * geo_supdentro / 1000)) ETC,");
			sql.append(" SUM(DECODE(v.bas_tipo, 'ETR', bas_valor * geo_supdentro / 1000)) ETR,");
			sql.append(" SUM(DECODE(v.bas_tipo, 'ETo', bas_valor * geo_supdentro / 1000)) ETo,");
			sql.append(" SUM(DECODE(v.bas_tipo, 'P', bas_valor * geo_supdentro / 1000)) P,");
			sql.append(" SUM(DECODE(v.bas_tipo, 'PEA', bas_valor * geo_supdentro / 1000)) PEA,");
			sql.append(" SUM(DECODE(v.bas_tipo, 'Pef', bas_valor * geo_supdentro / 1000)) Pef,");
			sql.append(" SUM(DECODE(v.bas_tipo, 'RIEGO', bas_valor * geo_supdentro / 1000)) R");
			sql.append(" FROM geo g");
			sql.append(" INNER JOIN inf_bas b ON (b.pro_id = g.pro_id AND b.geo_id = g.geo_id)");
			sql.append(" INNER JOIN inf_bas_valor v ON (v.bas_id = b.bas_id)");
			sql.append(" WHERE bas_fecha >= ? AND bas_fecha <= ? AND g.geo_id = ?");
			ps = this.getConnection().prepareStatement(sql.toString());
			// The placeholders here are in a different order from the sibling methods: the two
			// dates come first and the zone id last.
			ps.setDate(1, new java.sql.Date(fechaIni.getTime()));
			ps.setDate(2, new java.sql.Date(fechaFin.getTime()));
			ps.setLong(3, idGeo);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				obj.setIdZona(idGeo);
				obj.setValorDR(this.getDoubleOrNull(rs.getObject("DR")));
				obj.setValorETC(this.getDoubleOrNull(rs.getObject("ETC")));
				obj.setValorETR(this.getDoubleOrNull(rs.getObject("ETR")));
				obj.setValorETo(this.getDoubleOrNull(rs.getObject("ETo")));
				obj.setValorP(this.getDoubleOrNull(rs.getObject("P")));
				obj.setValorPEA(this.getDoubleOrNull(rs.getObject("PEA")));
				obj.setValorPef(this.getDoubleOrNull(rs.getObject("Pef")));
				obj.setValorR(this.getDoubleOrNull(rs.getObject("R")));
			}
		} finally {
			if (ps != null) ps.close();
		}
		return obj;
	}
	
	/**
	 * Builds a query from whichever filter fields are set, with WHERE 1=1 so each condition can be
	 * appended as " AND ...". A null or empty filter lists every row. The params and tipos lists
	 * grow in step, in placeholder order.
	 */
	@Override
	public List<BAS> listar(BAS filtro) throws Exception {
		StringBuilder sql = new StringBuilder("SELECT * FROM inf_bas WHERE 1=1");
		List<Object> params = new ArrayList<Object>();
		List<Integer> tipos = new ArrayList<Integer>();
		if (filtro != null) {
			if (filtro.getId() != null && filtro.getId() > 0) {
				sql.append(" AND bas_id = ?");
				params.add(filtro.getId());
				tipos.add(java.sql.Types.NUMERIC);
			}
			if (filtro.getProId() != null && filtro.getProId() > 0) {
				sql.append(" AND pro_id = ?");
				params.add(filtro.getProId());
				tipos.add(java.sql.Types.NUMERIC);
			}
			if (filtro.getGeoId() != null && filtro.getGeoId() > 0) {
				sql.append(" AND geo_id = ?");
				params.add(filtro.getGeoId());
				tipos.add(java.sql.Types.NUMERIC);
			}
			if (filtro.getFecha() != null) {
				sql.append(" AND bas_fecha = ?");
				params.add(filtro.getFecha());
				tipos.add(java.sql.Types.DATE);
			}
		}
		// With no conditions, both arrays are passed as null rather than empty.
		Object[] nombresParam = null;
		if (!params.isEmpty()) {
			nombresParam = params.toArray();
		}
		Integer[] tiposParam = null;
		if (!tipos.isEmpty()) {
			tiposParam =  new Integer[tipos.size()];
			tipos.toArray(tiposParam);
		}
		params.clear();
		params = null;
		tipos.clear();
		tipos = null;
		return super.executeQueryList(sql.toString(), nombresParam, tiposParam, false);
	}
	
	/**
	 * Counts rows with the same filter rules as listar, so the two queries select the same rows.
	 */
	@Override
	public long contar(BAS filtro) throws Exception {
		StringBuilder sql = new StringBuilder("SELECT count(*) FROM inf_bas WHERE 1=1");
		List<Object> params = new ArrayList<Object>();
		List<Integer> tipos = new ArrayList<Integer>();
		if (filtro != null) {
			if (filtro.getId() != null && filtro.getId() > 0) {
				sql.append(" AND bas_id = ?");
				params.add(filtro.getId());
				tipos.add(java.sql.Types.NUMERIC);
			}
			if (filtro.getProId() != null && filtro.getProId() > 0) {
				sql.append(" AND pro_id = ?");
				params.add(filtro.getProId());
				tipos.add(java.sql.Types.NUMERIC);
			}
			if (filtro.getGeoId() != null && filtro.getGeoId() > 0) {
				sql.append(" AND geo_id = ?");
				params.add(filtro.getGeoId());
				tipos.add(java.sql.Types.NUMERIC);
			}
			if (filtro.getFecha() != null) {
				sql.append(" AND bas_fecha = ?");
				params.add(filtro.getFecha());
				tipos.add(java.sql.Types.DATE);
			}
		}
		Object[] nombresParam = null;
		if (!params.isEmpty()) {
			nombresParam = params.toArray();
		}
		Integer[] tiposParam = null;
		if (!tipos.isEmpty()) {
			tiposParam =  new Integer[tipos.size()];
			tipos.toArray(tiposParam);
		}
		params.clear();
		params = null;
		tipos.clear();
		tipos = null;
		return (long) super.executeQueryCount(sql.toString(), nombresParam, tiposParam);
	}

	/**
	 * Needs proId, geoId and fecha, and returns null if any is missing or non-positive. Any id the
	 * caller set is cleared first.
	 */
	@Override
	public BAS crear(BAS obj) throws Exception {
		if (obj == null) {
			return null;
		}
		if (obj.getProId() == null || obj.getProId() <= 0) {
			return null;
		}
		if (obj.getGeoId() == null || obj.getGeoId() <= 0) {
			return null;
		}
		if (obj.getFecha() == null) {
			return null;
		}
		
		if (obj.getId() != null) {
			obj.setId(null);
		}
		// BAS_ID is inserted as null. The new id is then read back as the largest bas_id in the
		// table.
		int res = super.executeUpdate(
				"INSERT INTO inf_bas (BAS_ID, PRO_ID, GEO_ID, BAS_FECHA) VALUES (null, ?, ?, ?)",
				new Object[]{obj.getProId(), obj.getGeoId(), obj.getFecha()},
				new Integer[]{ Types.NUMERIC, Types.NUMERIC, Types.DATE });
		if (res == 1) {
			// executeQueryCount is used here to read the single numeric value the query returns.
			long id = super.executeQueryCount(
					"SELECT bas_id FROM inf_bas WHERE bas_id = (SELECT max(bas_id) FROM inf_bas)",
					null, null);
			obj.setId(id);
			// The return value of crearValores is ignored, so the record counts as created even
			// when no values were written.
			this.crearValores(obj.getId(), obj.getTipoValores());
		} else {
			obj = null;
		}
		return obj;
	}

	/**
	 * Only bas_fecha is written; pro_id and geo_id are checked but not changed. The result is 1
	 * plus whatever crearValores reports. Example: an empty value set makes crearValores return
	 * -1, so the total is 0. crearOActualizar treats a total below 1 as a failure.
	 */
	@Override
	public int actualizar(BAS obj) throws Exception {
		if (obj == null) {
			return -1;
		}
		if (obj.getId() == null || obj.getId() <= 0) {
			return -1;
		}
		if (obj.getProId() == null || obj.getProId() <= 0) {
			return -1;
		}
		if (obj.getGeoId() == null || obj.getGeoId() <= 0) {
			return -1;
		}
		if (obj.getFecha() == null) {
			return -1;
		}
		int res = super.executeUpdate(
				"UPDATE inf_bas SET bas_fecha = ? WHERE bas_id = ?",
				new Object[]{obj.getFecha(), obj.getId() },
				new Integer[]{ Types.DATE, Types.NUMERIC });
		if (res == 1) {
			res += this.crearValores(obj.getId(), obj.getTipoValores());
		}
		return res;
	}
	
	/**
	 * Replaces every value of a record with the given set. It returns -1 without touching the
	 * database when basId is null or the set is empty or null, so existing values are kept in that
	 * case.
	 */
	public int crearValores(Long basId, Set<Map.Entry<String, Double>> tipoValor)
		throws Exception {
		if (basId == null) {
			return -1;
		}
		if (tipoValor == null || tipoValor.isEmpty()) {
			return -1;
		}
		
		int res = 0;
		// The delete runs before the inserts, so the set replaces the old values instead of
		// merging with them.
		super.executeUpdate(
				"DELETE FROM inf_bas_valor WHERE bas_id = ?",
				new Object[]{ basId },
				new Integer[]{ Types.NUMERIC });
		List<Object[]> paramsList = new ArrayList<Object[]>();
		List<Integer[]> tiposList = new ArrayList<Integer[]>();
		String query = "INSERT INTO inf_bas_valor (bas_id, bas_tipo, bas_valor) VALUES (?, ?,?)";
		// Each entry becomes one batched insert row. Its type array matches the parameter order:
		// bas_id, then bas_tipo, then bas_valor.
		for (Map.Entry<String, Double> valor : tipoValor) {
			paramsList.add(new Object[]{ basId, valor.getKey(), valor.getValue() });
			tiposList.add(new Integer[]{ Types.NUMERIC, Types.VARCHAR, Types.DOUBLE });
		}
		res = super.executeBatchUpdate(null, query, paramsList, tiposList);
		return res;
	}

	/**
	 * A record's identity is its project, zone and date, so any caller-supplied id is discarded.
	 * If a stored record exists, its id is adopted and the record is updated, with null returned
	 * when the update total is below 1. Otherwise a new record is created.
	 */
	@Override
	public BAS crearOActualizar(BAS obj) throws Exception {
		if (obj == null) {
			return null;
		}
		if (obj.getProId() == null || obj.getProId() <= 0) {
			return null;
		}
		if (obj.getGeoId() == null || obj.getGeoId() <= 0) {
			return null;
		}
		if (obj.getFecha() == null) {
			return null;
		}
		
		obj.setId(null);
		BAS tmp = this.leer(obj.getProId(), obj.getGeoId(), obj.getFecha());
		if (tmp != null && tmp.getId() != null && tmp.getId() > 0) {
			obj.setId(tmp.getId());
			if (this.actualizar(obj) < 1) {
				obj = null;
			}
		} else {
			obj = this.crear(obj);
		}
		return obj;
	}

	/**
	 * Returns -1 for a null or non-positive id; otherwise returns the count from executeUpdate.
	 */
	@Override
	public int eliminar(Long id) throws Exception {
		if (id == null || id <= 0) {
			return -1;
		}
		return super.executeUpdate("DELETE FROM inf_bas WHERE bas_id = ?",
				new Object[]{id}, new Integer[]{Types.NUMERIC});
	}
	
	/**
	 * Deletes the project's inf_bas rows with dates in the inclusive range. Returns -1 when the
	 * project or either date is missing.
	 */
	public int eliminar(Long idProyecto, Date fechaDesde, Date fechaHasta) throws Exception {
		if (idProyecto == null || idProyecto <= 0) {
			return -1;
		}
		if (fechaDesde == null || fechaHasta == null) {
			return -1;
		}
		
		return super.executeUpdate("DELETE FROM inf_bas WHERE pro_id = ? AND bas_fecha BETWEEN ? AND ?",
				new Object[]{idProyecto, fechaDesde, fechaHasta},
				new Integer[]{Types.NUMERIC, Types.DATE, Types.DATE});
	}

	/**
	 * Moves the cursor once and maps that row, returning null when there is none. Errors are
	 * logged and also return null, so callers cannot tell a failure from a missing row. getLong
	 * turns a SQL NULL id into 0.
	 */
	@Override
	protected BAS doUnique(ResultSet rs) {
		BAS obj = null;
		try {
			if (!rs.next()) {
				return null;
			}
			obj = new BAS();
			obj.setId(rs.getLong("BAS_ID"));
			obj.setProId(rs.getLong("PRO_ID"));
			obj.setGeoId(rs.getLong("GEO_ID"));
			obj.setFecha(this.getDateOrNull(rs.getObject("BAS_FECHA")));
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			return null;
		}
		return obj;
	}
	
	/**
	 * Maps every remaining row. An empty result gives an empty list, but any error is logged and
	 * returns null rather than the rows read so far.
	 */
	@Override
	protected List<BAS> doList(ResultSet rs) {
		List<BAS> res = new ArrayList<BAS>();
		try {
			while (rs.next()) {
				BAS obj = new BAS();
				obj.setId(rs.getLong("BAS_ID"));
				obj.setProId(rs.getLong("PRO_ID"));
				obj.setGeoId(rs.getLong("GEO_ID"));
				obj.setFecha(this.getDateOrNull(rs.getObject("BAS_FECHA")));
				res.add(obj);
			}
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			return null;
		}
		return res;
	}
}
