/*
 * Gives read-only access to BHD records. listar selects a project's inf_bhd rows for one year,
 * joined with their geo zone. doList turns each of those rows into a BHDAnual and runs a second
 * prepared query per row to attach its crop values from inf_bhd_cultivo. contar counts the same
 * joined rows over an inclusive range of years, and listarNombresCultivos reads distinct crop
 * names straight from geo and geo_cultivo with its own statement. Invalid arguments return early
 * without touching the database, and every generic CRUD override throws, so only the typed methods
 * can be used.
 */
package com.jalvitro.model.dao;

import com.jalvitro.model.db.BHDAnual;
import com.jalvitro.model.db.BHDCultivo;
import com.jalvitro.util.Utilidades;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class VBhdDAO extends BaseDAO {

	/**
	 * Lista de cultivos con su información de superficie para un proyecto y un año determinados.
	 * 
	 * @param idProyecto
	 * @param anyo
	 * @return
	 * @throws Exception
	 */
	public List<BHDAnual> listar(Long idProyecto, Integer anyo) throws Exception {
		// A null, zero or negative id or year skips the query and returns null rather than an
		// empty list, so callers must check for null.
		if (idProyecto != null && idProyecto > 0 && anyo != null && anyo > 0) {
			// doList reads GEO_ZONA and GEO_COMARCA as well as the inf_bhd columns from b.*, so
			// this select list must keep both geo columns or that mapping fails. The inner join
			// drops any inf_bhd row whose geo_id has no matching geo row.
			String sql = new StringBuilder("SELECT b.*, g.geo_zona, g.geo_comarca")
				.append(" FROM inf_bhd b")
				.append(" INNER JOIN geo g ON (g.geo_id = b.geo_id)")
				.append(" WHERE b.pro_id = ? AND b.bhd_anyo = ?")
				.append(" ORDER BY g.geo_id, g.geo_comarca")
				.toString();
			// The id is bound as NUMERIC and the year as INTEGER, in the same order as the two
			// placeholders.
			return ((List<BHDAnual>) executeQueryList(sql, new Object[]{idProyecto, anyo}, new Integer[]{Types.NUMERIC, Types.INTEGER}, false));
		} else {
			return (null);
		}
	}
	
	/**
	 * Contabiliza el número de registros BHD de un proyecto que existen entre dos años.
	 * 
	 * @param idProyecto
	 * @param anyoIni
	 * @param anyoFin
	 * @return
	 * @throws Exception
	 */
	public Long contar(Long idProyecto, Integer anyoIni, Integer anyoFin) throws Exception {
		// Unlike listar, bad arguments give a count of 0, not null.
		if (idProyecto != null && idProyecto > 0
			&& anyoIni != null && anyoIni > 0 && anyoFin != null && anyoFin > 0) {
			// BETWEEN includes both ends, so anyoIni 5 and anyoFin 7 count rows of years 5, 6 and
			// 7. If anyoIni is greater than anyoFin, no row matches and the count is 0. The same
			// geo join as in listar keeps each year's count in line with what listar returns.
			String sql = new StringBuilder("SELECT count(*)")
				.append(" FROM inf_bhd b")
				.append(" INNER JOIN geo g ON (g.geo_id = b.geo_id)")
				.append(" WHERE b.pro_id = ? AND b.bhd_anyo BETWEEN ? AND ?")
				.toString();
			return (executeQueryCount(sql, new Object[]{idProyecto, anyoIni, anyoFin}, 
				new Integer[]{Types.NUMERIC, Types.INTEGER, Types.INTEGER}));
		} else {
			return ((long) 0);
		}
	}

	/**
	 * Recupera la lista de cultivos para un proyecto y un año.
	 * 
	 * @param idProyecto
	 * @param anyo
	 * @return
	 * @throws Exception
	 */
	public List<String> listarNombresCultivos(Long idProyecto, Integer anyo) throws Exception {
		if (idProyecto != null && idProyecto > 0 && anyo != null && anyo > 0) {
			// Crop names come from geo_cultivo for the project's zones, not from inf_bhd, so a
			// name appears even when no BHD value exists for it. DISTINCT collapses a name that is
			// used in several zones.
			StringBuilder sql = new StringBuilder("SELECT DISTINCT cul_nombre FROM geo g")
				.append(" INNER JOIN geo_cultivo c ON (c.geo_id = g.geo_id)")
				.append(" WHERE g.pro_id = ? AND c.cul_anyo = ?")
				.append(" ORDER BY cul_nombre");
			List<String> res = new ArrayList<String>();
			PreparedStatement ps = null;
			ResultSet rs = null;
			// Exceptions here reach the caller, unlike in doList. The finally block closes the
			// result set and the statement on both the normal and the failing path.
			try {
				ps = getConnection().prepareStatement(sql.toString());
				ps.setLong(1, idProyecto);
				ps.setInt(2, anyo);
				rs = ps.executeQuery();
				// Leaves an empty list, not null, when the project has no crops for that year.
				while ((rs.next())) {
					res.add(rs.getString(1));
				}
				return (res);
			} finally {
				if (rs != null) { rs.close(); }
				if (ps != null) { ps.close(); }
			}
		} else {
			return (null);
		}
	}

	@Override
	protected Object doUnique(ResultSet rs) {
		// No se puede implementar para esta query, ya que solo se pueden obtener los datos básicos de la BHD
		// y faltarían los datos de los cultivos.
		return (null);
	}

	@Override
	protected List<BHDAnual> doList(ResultSet rs) {
		List<BHDAnual> lista = new ArrayList<BHDAnual>();
		PreparedStatement ps = null;
		ResultSet rsAux = null;
		try {
			// The crop query is prepared once, outside the loop, and re-executed for each outer
			// row with a new bhd_id. The join on cul_anyo = bhd_anyo picks the crop definition of
			// the record's own year.
			StringBuilder sql = new StringBuilder("SELECT b.bhd_id, b.geo_id, c.cul_id, c.cul_nombre, v.bhc_valor")
				.append(" FROM inf_bhd_cultivo v")
				.append(" INNER JOIN inf_bhd b ON (b.bhd_id = v.bhd_id)")
				.append(" INNER JOIN geo_cultivo c ON (c.cul_id = v.cul_id AND c.cul_anyo = b.bhd_anyo)")
				.append(" WHERE v.bhd_id = ?")
				.append(" ORDER BY b.geo_id, c.cul_nombre");
			ps = getConnection().prepareStatement(sql.toString());
			// Each outer row must carry the b.* columns plus GEO_ZONA and GEO_COMARCA, as selected
			// by listar.
			while (rs.next()) {
				BHDAnual obj = new BHDAnual();
				obj.setId(rs.getLong("BHD_ID"));
				obj.setProId(rs.getLong("PRO_ID"));
				obj.setGeoId(rs.getLong("GEO_ID"));
				obj.setZona(rs.getString("GEO_ZONA"));
				obj.setComarca(rs.getString("GEO_COMARCA"));
				obj.setAnyo(rs.getInt("BHD_ANYO"));
				obj.setSupTotal(rs.getDouble("BHD_SUPTOTAL"));
				obj.setSupDentro(rs.getDouble("BHD_SUPDENTRO"));
				obj.setSupRegable(rs.getDouble("BHD_SUPREGABLE"));
				obj.setSupRegada(rs.getDouble("BHD_SUPREGADA"));
				obj.setSupNoRegada(rs.getDouble("BHD_SUPNOREGADA"));
				List<BHDCultivo> cultivos = new ArrayList<BHDCultivo>();
				// Ahora hay que buscar los valores BHD para cada cultivo.
				ps.setLong(1, obj.getId());
				rsAux = ps.executeQuery();
				while (rsAux.next()) {
					BHDCultivo c = new BHDCultivo();
					c.setBhdId(rsAux.getLong("BHD_ID"));
					c.setCulId(rsAux.getLong("CUL_ID"));
					c.setCulNombre(rsAux.getString("CUL_NOMBRE"));
					c.setValor(rsAux.getDouble("BHC_VALOR"));
					cultivos.add(c);
				}
				// Closed on each pass so that only one inner result set is open at a time on the
				// reused statement.
				rsAux.close();
				obj.setCultivos(cultivos);
				lista.add(obj);
			}
			ps.close();
			return (lista);
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			return (null);
		} finally {
			// This also runs on the normal path after the closes above, and under the JDBC
			// contract closing an already closed statement or result set does nothing.
			try {
				if (rsAux != null) { rsAux.close(); }
				if (ps != null) { ps.close(); }
			} catch (Exception e) {
				Utilidades.writeInLogs(e);
			}
		}
	}
	
	// --------------------------------------------------------------------------------------------------------
	// Métodos no implementados, no se deben usar aquí.
	// --------------------------------------------------------------------------------------------------------
	
	@Override
	public Object leer(Object id) throws Exception {
		// Each generic entry point below throws unconditionally; use the typed listar, contar and
		// listarNombresCultivos instead.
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
		throw new Exception("El método crearOActualizar(Object) no esta implementado. Consulte el javadoc de la clase.");
	}

	@Override
	public int eliminar(Object id) throws Exception {
		throw new Exception("El método eliminar(Object) no esta implementado. Consulte el javadoc de la clase.");
	}

}
