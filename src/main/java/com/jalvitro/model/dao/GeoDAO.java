/*
 * Stores and queries the rows of the geo table, mapping them to and from Geo objects. Each row is
 * a zone of a project, found by pro_id and the zone name geo_zona. Every write and the id, list
 * and count queries go through the inherited executeUpdate, executeQueryUnique, executeQueryList
 * and executeQueryCount helpers, and doList and doUnique turn rows into Geo objects. The lookups
 * of initial useful water (geo_auinicial) and inner surface instead prepare their own statement on
 * getConnection and close it in finally. crearOActualizar ties these together: it looks a zone up
 * by project and name, then either inserts it or updates it.
 */
package com.jalvitro.model.dao;

import com.jalvitro.model.db.Geo;
import com.jalvitro.util.Utilidades;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Long type argument matches the geo_id key taken by leer(Long) and eliminar(Long).
 */
public class GeoDAO extends BaseDAO<Geo, Long> {

	@Override
	public Geo crear(Geo obj) throws Exception {

		// A null object or a blank zone name inserts nothing and returns null.
		if (obj == null)
			return null;
		if (obj.getZona() == null || "".equals(obj.getZona()))
			return null;
		// The INSERT passes a literal NULL for geo_id, so the database assigns the key and any id
		// already on the object is discarded.
		obj.setId(null);
		int res = executeUpdate(
				"INSERT INTO geo (geo_id, pro_id, geo_zona, geo_comarca, geo_supzona, geo_supdentro, geo_coordx, geo_coordy, geo_crad, geo_auinicial) VALUES (NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				new Object[] { obj.getProId(), obj.getZona(), obj.getComarca(), obj.getSupZona(), obj.getSupDentro(),
						obj.getCoordX(), obj.getCoordY(), obj.getCrad(), obj.getAguaUtil() },
				new Integer[] { Types.NUMERIC, Types.VARCHAR, Types.VARCHAR, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE,
						Types.DOUBLE, Types.DOUBLE, Types.DOUBLE });
		// Only exactly one inserted row counts as success; the new id is then read back as the
		// highest geo_id in the table, e.g. 57 if that is the current maximum, and any other row
		// count yields null.
		if (res == 1) {
			Long id = executeQueryCount("SELECT max(geo_id) FROM geo", null, null);
			obj.setId(id);
		} else
			obj = null;

		return obj;

	}

	@Override
	public int actualizar(Geo obj) throws Exception {

		if (obj == null)
			return -1;
		// Each failed precondition returns -1 without touching the database; otherwise the result
		// is the number of updated rows. pro_id is not in the SET list, so an update never moves a
		// zone to another project.
		if (obj.getId() == null || obj.getId().longValue() <= 0)
			return -1;
		if (obj.getZona() == null || "".equals(obj.getZona()))
			return -1;

		int res = executeUpdate(
				"UPDATE geo SET geo_zona = ?, geo_comarca = ?, geo_supzona = ?, geo_supdentro = ?, geo_coordx = ?, geo_coordy = ?, geo_crad = ?, geo_auinicial = ? WHERE geo_id = ?",
				new Object[] { obj.getZona(), obj.getComarca(), obj.getSupZona(), obj.getSupDentro(), obj.getCoordX(),
						obj.getCoordY(), obj.getCrad(), obj.getAguaUtil(), obj.getId() },
				new Integer[] { Types.VARCHAR, Types.VARCHAR, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE,
						Types.DOUBLE, Types.DOUBLE, Types.NUMERIC });
		return res;

	}

	@Override
	public Geo crearOActualizar(Geo obj) throws Exception {

		if (obj == null)
			return null;
		if (obj.getZona() == null || "".equals(obj.getZona()))
			return null;

		// comprobar si existe
		Geo tmp = leer(obj.getProId().longValue(), obj.getZona());
		if (tmp == null || tmp.getId() <= 0)
			obj = crear(obj);
		else {
			// Copying the stored id lets actualizar pass its id check and makes its WHERE clause
			// hit the existing row; an update touching no row turns the result into null.
			obj.setId(tmp.getId());
			int r = actualizar(obj);
			if (r < 1) {
				obj = null;
			}
		}

		return obj;

	}

	@Override
	public int eliminar(Long id) throws Exception {
		if (id == null || id <= 0)
			return -1;
		// A null or non-positive id returns -1; otherwise the count of deleted rows, 0 when no
		// zone has that id.
		return executeUpdate("DELETE FROM geo WHERE geo_id = ?", new Object[] { id }, new Integer[] { Types.NUMERIC });
	}

	public int eliminar(Long idProyecto, String zona) throws Exception {

		if (idProyecto == null || idProyecto <= 0)
			return -1;
		if (zona == null || zona.length() == 0)
			return -1;

		// Removes every row of the project with that zone name and returns how many were deleted.
		int r = executeUpdate("DELETE FROM geo WHERE pro_id = ? AND geo_zona = ?",
				new Object[] { idProyecto, zona }, new Integer[] { Types.NUMERIC, Types.VARCHAR, Types.INTEGER });

		return r;

	}
	
	public int eliminarPorProyecto(long proId) throws Exception {
		// A non-positive project id returns -1; otherwise all zones of the project are deleted at
		// once.
		if (proId <= 0)
			return -1;
		return executeUpdate("DELETE FROM geo WHERE pro_id = ?", new Object[] { proId }, new Integer[] { Types.NUMERIC });

	}

	@Override
	public Geo leer(Long id) throws Exception {

		Geo obj;

		if (id == null || id <= 0)
			return null;

		// doUnique maps the row, giving null when no zone has this id.
		obj = executeQueryUnique("SELECT * FROM geo WHERE geo_id = ?", new Object[] { id },
				new Integer[] { Types.NUMERIC });

		return obj;

	}

	public Geo leer(long idProyecto, String zona) throws Exception {

		Geo obj;

		if (idProyecto <= 0)
			return null;
		if (zona == null || "".equals(zona))
			return null;

		// If several rows share this project and zone name, doUnique keeps only the first one
		// read.
		obj = executeQueryUnique("SELECT * FROM geo WHERE pro_id = ? AND geo_zona = ?",
				new Object[] { idProyecto, zona }, new Integer[] { Types.NUMERIC, Types.VARCHAR });

		return obj;

	}

	/**
	 * Devuelve el listado de los ID de las zonas de un proyecto o lugar
	 * 
	 * @param proId Identificador del lugar o proyecto
	 * @return List<Long>
	 */
	public List<Long> listarIds(long proId) throws Exception {

		// Unlike leer, an invalid project id here throws instead of returning null.
		if (proId <= 0)
			throw new Exception("Identificador de proyecto inválido.");

		List<Long> lista = new ArrayList<Long>();
		PreparedStatement ps = null;

		try {

			ps = this.getConnection().prepareStatement("SELECT geo_id FROM geo WHERE pro_id = ?");
			ps.setLong(1, proId);
			ResultSet rs = ps.executeQuery();
			// There is no ORDER BY, so the ids come back in whatever order the database returns
			// them.
			while (rs.next())
				lista.add(rs.getLong(1));

		} finally {

			if (ps != null)
				ps.close();

		}

		return lista;

	}

	public List<Geo> listar(Long proId) throws Exception {
		if (proId == null || proId <= 0)
			return null;
		// A filter with only the project id set lists every zone of that project.
		Geo obj = new Geo();
		obj.setProId(proId);
		return listar(obj);
	}

	@Override
	public List<Geo> listar(Geo filtro) throws Exception {

		List<Object> params = new ArrayList<Object>();
		List<Integer> tipos = new ArrayList<Integer>();
		// Starting with "1=1" lets each condition be appended as " AND ...". For a filter with
		// proId 3 and zona "Norte", this builds "... WHERE 1=1 AND pro_id = ? AND geo_zona = ?"
		// with params [3, "Norte"] and types [NUMERIC, VARCHAR]. A null or empty filter lists the
		// whole table.
		StringBuilder sql = new StringBuilder("SELECT * FROM geo WHERE 1=1");

		// filtro por ID
		if (filtro != null) {
			if (filtro.getId() != null && filtro.getId() > 0) {
				sql.append(" AND geo_id = ?");
				params.add(filtro.getId());
				tipos.add(Types.NUMERIC);
			}
			if (filtro.getProId() != null && filtro.getProId() > 0) {
				sql.append(" AND pro_id = ?");
				params.add(filtro.getProId());
				tipos.add(Types.NUMERIC);
			}
			if (filtro.getZona() != null && filtro.getZona().length() > 0) {
				sql.append(" AND geo_zona = ?");
				params.add(filtro.getZona());
				tipos.add(Types.VARCHAR);
			}
			if (filtro.getComarca() != null && filtro.getComarca().length() > 0) {
				sql.append(" AND geo_comarca = ?");
				params.add(filtro.getComarca());
				tipos.add(Types.VARCHAR);
			}
		}

		// When no condition was added, null arrays are passed rather than empty ones.
		Object[] nombresParam = null;
		if (!params.isEmpty()) {
			nombresParam = params.toArray();
			params = null;
		}
		Integer[] tiposParam = null;
		if (!tipos.isEmpty()) {
			tiposParam = new Integer[tipos.size()];
			tipos.toArray(tiposParam);
			tipos = null;
		}

		return executeQueryList(sql.toString(), nombresParam, tiposParam, false);

	}

	@Override
	public long contar(Geo filtro) throws Exception {

		List<Object> params = new ArrayList<Object>();
		List<Integer> tipos = new ArrayList<Integer>();
		// The conditions mirror listar exactly, so the same filter counts the rows listar would
		// return.
		StringBuilder sql = new StringBuilder("SELECT count(*) FROM geo WHERE 1=1");

		// filtro por ID
		if (filtro != null) {
			if (filtro.getId() != null && filtro.getId() > 0) {
				sql.append(" AND geo_id = ?");
				params.add(filtro.getId());
				tipos.add(Types.NUMERIC);
			}
			if (filtro.getProId() != null && filtro.getProId() > 0) {
				sql.append(" AND pro_id = ?");
				params.add(filtro.getProId());
				tipos.add(Types.NUMERIC);
			}
			if (filtro.getZona() != null && filtro.getZona().length() > 0) {
				sql.append(" AND geo_zona = ?");
				params.add(filtro.getZona());
				tipos.add(Types.VARCHAR);
			}
			if (filtro.getComarca() != null && filtro.getComarca().length() > 0) {
				sql.append(" AND geo_comarca = ?");
				params.add(filtro.getComarca());
				tipos.add(Types.VARCHAR);
			}
		}

		Object[] nombresParam = null;
		if (!params.isEmpty()) {
			nombresParam = params.toArray();
			params = null;
		}
		Integer[] tiposParam = null;
		if (!tipos.isEmpty()) {
			tiposParam = new Integer[tipos.size()];
			tipos.toArray(tiposParam);
			tipos = null;
		}

		return executeQueryCount(sql.toString(), nombresParam, tiposParam);

	}

	/**
	 * Devuelve el primer año con datos de cultivo
	 * @param idProyecto Identificador del proyecto
	 * @return Primer año con datos de cultivo
	 * @throws Exception
	 */
	public int getPrimerAnyoProyecto(long idProyecto) throws Exception {
		if (idProyecto <= 0)
			return 0;
		// Takes the lowest cul_anyo among the geo_cultivo rows joined to this project's zones; an
		// invalid project id returns 0 without querying.
		return executeQueryCount("SELECT min(cul_anyo) as cul_anyo FROM geo g "
				+ "INNER JOIN geo_cultivo v ON (v.geo_id = g.geo_id) "
				+ "WHERE pro_id = ?", new Object[] { idProyecto },
				new Integer[] { Types.NUMERIC }).intValue();
	}
	
	/**
	 * Devuelve el ultimo año con datos de cultivo
	 * @param idProyecto Identificador del proyecto
	 * @return Ultimo año con datos de cultivo
	 * @throws Exception
	 */
	public int getUltimoAnyoProyecto(long idProyecto) throws Exception {
		if (idProyecto <= 0)
			return 0;
		// Same join as getPrimerAnyoProyecto, but with the highest cul_anyo.
		return executeQueryCount("SELECT  max(cul_anyo) as cul_anyo FROM geo g "
				+ "INNER JOIN geo_cultivo v ON (v.geo_id = g.geo_id) "
				+ "WHERE pro_id = ?", new Object[] { idProyecto },
				new Integer[] { Types.NUMERIC }).intValue();
	}

	public boolean comprobarDatosAnyo(long idProyecto, long anyo) throws Exception {
		if (idProyecto <= 0 || anyo <= 0)
			return false;
		// The bounds ">= anyo" and "<= anyo" select only rows for that exact year.
		int count = executeQueryCount(
				"SELECT count(v.*) FROM geo g " + 
				"INNER JOIN geo_cultivo v ON (v.geo_id = g.geo_id) " + 
				"WHERE cul_anyo >= ? AND cul_anyo <= ? " + 
				"AND pro_id = ?",
				new Object[] { anyo, anyo, idProyecto }, new Integer[] { Types.NUMERIC, Types.NUMERIC, Types.NUMERIC }).intValue();
		// The result is true only when no crop rows exist for that year. For example, 3 matching
		// rows give false, as do invalid arguments.
		if (count > 0)
			return false;
		else
			return true;
	}

	public boolean comprobarDatosAUInicial(long idProyecto) throws Exception {
		if (idProyecto <= 0)
			return false;
		int numZonas = executeQueryCount(
				"SELECT count(g.*) FROM geo g " + 
				"WHERE pro_id = ?",
				new Object[] { idProyecto }, new Integer[] { Types.NUMERIC }).intValue();
		int count = executeQueryCount(
				"SELECT count(g.*) FROM geo g " + 
				"WHERE pro_id = ? AND geo_auinicial IS NOT NULL",
				new Object[] { idProyecto }, new Integer[] { Types.NUMERIC }).intValue();
		// True only when the project has at least one zone and every zone has geo_auinicial set.
		// For example, 4 zones with 4 set give true, 4 with 3 set give false, and 0 zones give
		// false.
		if (count > 0 && numZonas == count)
			return true;
		else
			return false;
	}

	/**
	 * Actualiza el agua util inicial de una zona
	 * 
	 * @param geoId    Identificador de la zona
	 * @param auInicial Agua Util inicial
	 * @return Numero de registros actualizados
	 * @throws Exception
	 */
	public int actualizarAuInicial(long geoId, double auInicial) throws Exception {
		// An invalid zone id throws; otherwise the result is the updated row count, 0 when the
		// zone does not exist.
		if (geoId <= 0)
			throw new Exception("El identificador de zona es inválido.");
		int r = executeUpdate("UPDATE geo SET geo_auinicial = ? WHERE geo_id = ?", new Object[] { auInicial, geoId },
				new Integer[] { Types.NUMERIC, Types.NUMERIC });
		return r;
	}
	
	public double getAuInicial(Long geoId) throws Exception {
		
		if (geoId == null || geoId <= 0)
			throw new Exception("El identificador de zona es inválido.");
		
		double res = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			
			ps = this.getConnection().prepareStatement("SELECT geo_auinicial FROM geo WHERE geo_id = ?");
			ps.setLong(1, geoId);
			rs = ps.executeQuery();
			// With no matching row the result stays 0. JDBC getDouble also returns 0 for SQL NULL,
			// so a missing value and a stored 0 look the same to callers.
			if (rs.first())
				res = rs.getDouble(1);
			
		} finally {
			
			if (rs != null) rs.close();
			if (ps != null) ps.close();
			
		}
		
		return res;
		
	}
	
	public double getAuInicial(Long idProyecto, String zona) throws Exception {
		
		if (idProyecto == null || idProyecto <= 0)
			throw new Exception("El identificador de proyecto es inválido.");
		if (zona == null || zona.length() == 0)
			throw new Exception("El nombre de la zona es inválido.");
		
		Double res = 0.0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			
			// Because NULL values are filtered out, a zone without an initial value gives no row
			// and the method returns the default 0.0.
			ps = this.getConnection().prepareStatement("SELECT geo_auinicial FROM geo g "
					+ "WHERE pro_id = ? "
					+ "AND geo_zona = ? "
					+ "AND geo_auinicial IS NOT NULL");
			ps.setLong(1, idProyecto);
			ps.setString(2, zona);
			rs = ps.executeQuery();
			if (rs.first())
				res = rs.getDouble(1);
			
		} finally {
			
			if (rs != null) rs.close();
			if (ps != null) ps.close();
			
		}
		
		return res;
		
	}
	
	/**
	 * Devuelve una lista con las zonas y agua útil inicial
	 * @param idProyecto
	 * @return HashMap<Long, Double>
	 * @throws Exception
	 */
	public HashMap<Long, Double> getAuInicialZonas(Long idProyecto) throws Exception {
		
		if (idProyecto == null || idProyecto <= 0)
			throw new Exception("El identificador de proyecto es inválido.");
		
		HashMap<Long, Double> res = new HashMap<Long, Double>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = this.getConnection().prepareStatement("SELECT g.geo_id, g.geo_auinicial FROM geo g "
					+ "WHERE pro_id = ? "
					+ "ORDER BY geo_id");
			ps.setLong(1, idProyecto);
			rs = ps.executeQuery();
			while (rs.next()) {
				// getDoubleOrNull keeps NULL as null for zones without initial water, unlike
				// getDouble. The HashMap does not keep the ORDER BY sequence.
				res.put(rs.getLong(1), this.getDoubleOrNull(rs.getObject(2)));
			}
			
		} finally {
			
			if (rs != null) rs.close();
			if (ps != null) ps.close();
			
		}
		
		return res;
		
	}
	
	public HashMap<Long, Double> getSuperficiesDentro(Long idProyecto) throws Exception {
		
		if (idProyecto == null || idProyecto <= 0)
			throw new Exception("El identificador de proyecto es inválido.");
		
		HashMap<Long, Double> res = new HashMap<Long, Double>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = this.getConnection().prepareStatement("SELECT g.geo_id, g.geo_supdentro FROM geo g "
					+ "WHERE g.pro_id = ?");
			ps.setLong(1, idProyecto);
			rs = ps.executeQuery();
			while (rs.next()) {
				// getDouble maps a NULL geo_supdentro to 0.0 in the map.
				res.put(rs.getLong(1), rs.getDouble(2));
			}
			
		} finally {
			
			if (rs != null) rs.close();
			if (ps != null) ps.close();
			
		}
		
		return res;
		
	}

	public Double getTotalSuperficieDentro(Long idProyecto) throws Exception {
		
		if (idProyecto == null || idProyecto <= 0)
			throw new Exception("Identificador de proyecto inválido.");
		
		Double res = 0.0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			
			// SUM over no rows yields NULL, which getDouble turns into 0.0, so a project without
			// zones totals 0.0.
			ps = this.getConnection().prepareStatement("SELECT SUM(g.geo_supdentro) FROM geo g WHERE g.pro_id = ?");
			ps.setLong(1, idProyecto);
			rs = ps.executeQuery();
			if (rs.first())
				res = rs.getDouble(1);
			
		} finally {
			
			if (ps !=  null) ps. close();
			if (rs != null) rs.close();
			
		}
		
		return res;
		
	}
	
	@Override
	protected List<Geo> doList(ResultSet rs) {
		try {
			
			List<Geo> res = new ArrayList<Geo>();
			// Each row becomes one Geo. Any exception is logged and null is returned instead of a
			// partial list, so callers must allow for null as well as an empty list.
			while(rs.next()) {
				Geo obj = new Geo();
				obj.setId(rs.getLong("GEO_ID"));
				obj.setProId(rs.getLong("PRO_ID"));
				obj.setZona(rs.getString("GEO_ZONA"));
				obj.setComarca(rs.getString("GEO_COMARCA"));
				
				obj.setSupZona(rs.getDouble("GEO_SUPZONA"));
				obj.setSupDentro(rs.getDouble("GEO_SUPDENTRO"));
				obj.setCoordX(rs.getDouble("GEO_COORDX"));
				obj.setCoordY(rs.getDouble("GEO_COORDY"));
				obj.setCrad(rs.getDouble("GEO_CRAD"));
				// The initial useful water stays null when the column is NULL, while the other
				// numeric columns read as 0 in that case.
				obj.setAguaUtil(getDoubleOrNull(rs.getObject("GEO_AUINICIAL")));
				res.add(obj);
			}
			return res;
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			return null;
		}
	}
	
	@Override
	protected Geo doUnique(ResultSet rs) {

		Geo obj = null;
		
		try {		
			
			// Only the first row is read; no row leaves obj null, and an exception is logged and
			// also returns null.
			if (rs.next()) {
				obj = new Geo();
				obj.setId(rs.getLong("GEO_ID"));
				obj.setProId(rs.getLong("PRO_ID"));
				obj.setZona(rs.getString("GEO_ZONA"));
				obj.setComarca(rs.getString("GEO_COMARCA"));
				obj.setSupZona(rs.getDouble("GEO_SUPZONA"));
				obj.setSupDentro(rs.getDouble("GEO_SUPDENTRO"));
				obj.setCoordX(rs.getDouble("GEO_COORDX"));
				obj.setCoordY(rs.getDouble("GEO_COORDY"));
				obj.setCrad(rs.getDouble("GEO_CRAD"));
				obj.setAguaUtil(getDoubleOrNull(rs.getObject("GEO_AUINICIAL")));
			}
			
			return obj;
			
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			return null;
		}
		
	}
	
}
