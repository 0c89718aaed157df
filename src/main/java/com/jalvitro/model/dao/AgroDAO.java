package com.jalvitro.model.dao;

import com.jalvitro.model.db.Agro;
import com.jalvitro.util.Utilidades;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Data access for the agro table. Rows are keyed by agr_id. crearOActualizar treats (pro_id,
 * agr_comarca, agr_cultivo) as the lookup key. Each row holds twelve monthly KC values, twelve
 * monthly ND values, plus rto and en.
 */
public class AgroDAO extends BaseDAO<Agro,Long>
{	
	public AgroDAO()
	{
		super();
	}
	
	/**
	 * Crea datos agrícolas.
	 * @param obj Datos agrícolas a crear.
	 * @return Datos agrícolas creados (null en caso de error).
	 * @throws Exception En caso de error.
	 */
	@Override
	public Agro crear(Agro obj) throws Exception
	{
		if(obj == null)
			return null;
		if(obj.getProId() == null || obj.getProId() <= 0)
			return null;
		if(obj.getComarca() == null || "".equals(obj.getComarca()))
			return null;
		if(obj.getCultivo() == null || "".equals(obj.getCultivo()))
			return null;
		// The 29 values and the 29 types must stay aligned with the column list: pro_id, comarca,
		// cultivo, then KC1 to KC12 as DOUBLE, ND1 to ND12 as NUMERIC, then rto and en. agr_id is
		// passed as NULL, so the database assigns it.
		int res = executeUpdate("INSERT INTO agro (agr_id, pro_id, agr_comarca, agr_cultivo, agr_kc1, agr_kc2, agr_kc3, agr_kc4, agr_kc5, agr_kc6, agr_kc7, agr_kc8, agr_kc9, agr_kc10, agr_kc11, agr_kc12, agr_nd1, agr_nd2, agr_nd3, agr_nd4, agr_nd5, agr_nd6, agr_nd7, agr_nd8, agr_nd9, agr_nd10, agr_nd11, agr_nd12, agr_rto, agr_en) VALUES (NULL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
									new Object[]{obj.getProId(), obj.getComarca(), obj.getCultivo(), obj.getKc1(), obj.getKc2(), obj.getKc3(), obj.getKc4(), obj.getKc5(), obj.getKc6(), obj.getKc7(), obj.getKc8(), obj.getKc9(), obj.getKc10(), obj.getKc11(), obj.getKc12(), obj.getNd1(), obj.getNd2(), obj.getNd3(), obj.getNd4(), obj.getNd5(), obj.getNd6(), obj.getNd7(), obj.getNd8(), obj.getNd9(), obj.getNd10(), obj.getNd11(), obj.getNd12(), obj.getRto(), obj.getEn()},
									new Integer[]{Types.NUMERIC, Types.VARCHAR, Types.VARCHAR, 
													Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, 
													Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, 
													Types.DOUBLE, Types.DOUBLE});
		// The new row is re-read as the one with the highest agr_id. The returned object is that
		// row, not the instance passed in.
		if(res > 0)
			obj = executeQueryUnique("SELECT * FROM agro WHERE agr_id = (SELECT max(agr_id) FROM agro)", null, null);
		else
			obj.setId(null);
		return obj;
	}
	
	/**
	 * Actualiza datos agrícolas.
	 * @param obj Datos agrícolas a actualizar.
	 * @return Número de filas modificadas (si es negativo es un error producido por el programador).
	 * @throws Exception En caso de error.
	 */
	@Override
	public int actualizar(Agro obj) throws Exception
	{
		if(obj == null)
			return -1;
		if(obj.getId() == null || obj.getId() <= 0)
			return -1;
		if(obj.getProId() == null || obj.getProId() <= 0)
			return -1;
		if(obj.getCultivo() == null || "".equals(obj.getCultivo()))
			return -1;
		// pro_id is checked but never written, so a row cannot move to another project. The id is
		// bound last, matching the WHERE placeholder.
		return executeUpdate("UPDATE agro SET agr_comarca = ?, agr_cultivo = ?, " +
								"agr_kc1 = ?, agr_kc2 = ?, agr_kc3 = ?, agr_kc4 = ?, agr_kc5 = ?, agr_kc6 = ?, agr_kc7 = ?, agr_kc8 = ?, agr_kc9 = ?, agr_kc10 = ?, agr_kc11 = ?, agr_kc12 = ?, " +
								"agr_nd1 = ?, agr_nd2 = ?, agr_nd3 = ?, agr_nd4 = ?, agr_nd5 = ?, agr_nd6 = ?, agr_nd7 = ?, agr_nd8 = ?, agr_nd9 = ?, agr_nd10 = ?, agr_nd11 = ?, agr_nd12 = ?, " +
								"agr_rto = ?, agr_en = ? WHERE agr_id = ?",
									new Object[]{obj.getComarca(), obj.getCultivo(), 
													obj.getKc1(), obj.getKc2(), obj.getKc3(), obj.getKc4(), obj.getKc5(), obj.getKc6(), obj.getKc7(), obj.getKc8(), obj.getKc9(), obj.getKc10(), obj.getKc11(), obj.getKc12(), 
													obj.getNd1(), obj.getNd2(), obj.getNd3(), obj.getNd4(), obj.getNd5(), obj.getNd6(), obj.getNd7(), obj.getNd8(), obj.getNd9(), obj.getNd10(), obj.getNd11(), obj.getNd12(), 
													obj.getRto(), obj.getEn(), obj.getId()},
									new Integer[]{Types.VARCHAR, Types.VARCHAR, 
													Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, 
													Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, Types.NUMERIC, 
													Types.DOUBLE, Types.DOUBLE, Types.NUMERIC});
	}
	
	/**
	 * Crea o actualiza ambientes agroclimáticos.
	 * @param obj Ambiente agroclimático a crear o actualizar.
	 * @return Ambiente agroclimático creado o actualizado (null en caso de error).
	 * @throws Exception En caso de error.
	 */
	@Override
	public Agro crearOActualizar(Agro obj) throws Exception
	{
		if(obj == null)
			return null;
		if(obj.getProId() == null || obj.getProId() <= 0)
			return null;
		if(obj.getCultivo() == null || "".equals(obj.getCultivo()))
			return null;
		// Any id set by the caller is ignored. The existing row is found only by project, comarca
		// and crop.
		obj.setId(null);
		// An empty comarca makes leer return null, which routes to crear. crear then also returns
		// null for that case.
		Agro tmp = leer(obj.getProId(), obj.getComarca(), obj.getCultivo());
		if(tmp != null && tmp.getId() > 0)
		{
			obj.setId(tmp.getId());
			// An update that changes no row returns null rather than the object.
			if(actualizar(obj) < 1)
				obj = null;
		}
		else
			obj = crear(obj);
		return obj;
	}
	
	/**
	 * Elimina un ambiente agroclimático.
	 * @param id Identificador de ambiente agroclimático a eliminar.
	 * @return Número de filas eliminadas (si es negativo es un error producido por el programador).
	 * @throws Exception En caso de error.
	 */
	@Override
	public int eliminar(Long id) throws Exception
	{
		if(id == null || id <= 0)
			return -1;
		// Returns -1 without touching the database for a null or non-positive id.
		return executeUpdate("DELETE FROM agro WHERE agr_id = ?",
						new Object[]{id},
						new Integer[]{Types.NUMERIC});
	}
	
	/**
	 * Elimina ambientes agroclimáticos de un proyecto.
	 * @param proId Identificador del proyecto cuyos ambientes agroclimáticos serán eliminados.
	 * @return Número de filas eliminadas (si es negativo es un error producido por el programador).
	 * @throws Exception En caso de error.
	 */
	public int eliminarPorProyecto(long proId) throws Exception
	{
		if(proId <= 0)
			return -1;
		return executeUpdate("DELETE FROM agro WHERE pro_id = ?",
				new Object[]{proId},
				new Integer[]{Types.NUMERIC});
	}
	
	/**
	 * Lee un ambiente agroclimático.
	 * @param id Identificador del ambiente agroclimático.
	 * @return Ambiente agroclimático (null en caso de error).
	 * @throws Exception En caso de error.
	 */
	@Override
	public Agro leer(Long id) throws Exception
	{
		if(id == null || id <= 0)
			return null;
		Agro obj = executeQueryUnique("SELECT * FROM agro WHERE agr_id = ?",
										new Object[]{id},
										new Integer[]{Types.NUMERIC});
		return obj;
	}
	
	/**
	 * Lee un ambiente agroclimático.
	 * @param proId Identificador de proyecto.
	 * @param comarca Comarca agroclimática.
	 * @param cultivo Nombre de cultivo.
	 * @return Ambiente agroclimático (null en caso de error).
	 * @throws Exception En caso de error.
	 */
	public Agro leer(Long proId, String comarca, String cultivo) throws Exception
	{
		if(proId == null || proId <= 0)
			return null;
		if(comarca == null || "".equals(comarca))
			return null;
		if(cultivo == null || "".equals(cultivo))
			return null;
		// Values are compared as given, without UPPER. The date queries, by contrast, match crop
		// and comarca case-insensitively.
		Agro obj = executeQueryUnique("SELECT * FROM agro WHERE pro_id = ? AND agr_comarca = ? AND agr_cultivo = ?",
										new Object[]{proId, comarca, cultivo},
										new Integer[]{Types.NUMERIC, Types.VARCHAR, Types.VARCHAR});
		return obj;
	}
	
	/**
	 * Obtiene fecha de siembra y de recogida de cada zona de un cultivo.
	 * <br>Este método solo devuelve las fechas de siembra más tempranas y la fecha de recogida más tardía.
	 * @param proId Identificador de proyecto.
	 * @param anyo Año hidrológico.
	 * @return Fechas de siembra y recogida de cada zona.
	 * @throws Exception En caso de error.
	 */
	public HashMap<Long,Date[]> getSiembraRecogidaZonas(long proId, int anyo) throws Exception
	{		
		if(proId <= 0)
			throw new Exception("Identificador de proyecto inválido.");
		if(anyo <= 0)
			throw new Exception("Año hidrológico inválido.");
		
		StringBuilder sql = new StringBuilder("SELECT geo_id, min(siembra), max(recogida) FROM (");
		sql.append(" SELECT g.geo_id, c.cul_anyo, agr_cultivo,");
		sql.append(" CASE");
		// The sowing date is the first day of the earliest month with an ND value. It is found by
		// counting back ND days from the month's end. For example, agr_nd10 = 15 gives day 32 - 15
		// = 17, so October 17, covering days 17 to 31. Branch order matters: October, November and
		// December come first and use cul_anyo - 1, then January to September use cul_anyo.
		sql.append(" WHEN agr_nd10 IS NOT NULL AND agr_nd10 < 31 AND agr_nd11 IS NOT NULL THEN CAST(c.cul_anyo -1 || '-10-' || (32 - agr_nd10) AS DATE)");
		sql.append(" WHEN agr_nd11 IS NOT NULL AND agr_nd11 < 30 AND agr_nd12 IS NOT NULL THEN CAST(c.cul_anyo -1 || '-11-' || (31 - agr_nd11) AS DATE)");
		// The October and November branches take effect only when ND is below the month's length
		// and the next month is also set. A month with ND equal to its full length falls through
		// to the next branch.
		sql.append(" WHEN agr_nd12 IS NOT NULL AND agr_nd12 < 31 AND agr_nd1 IS NOT NULL THEN CAST(c.cul_anyo -1 || '-12-' || (32 - agr_nd12) AS DATE)");
		sql.append(" WHEN agr_nd1 IS NOT NULL THEN CAST(c.cul_anyo || '-01-' || (32 - agr_nd1) AS DATE)");
		sql.append(" WHEN agr_nd2 IS NOT NULL THEN CAST(c.cul_anyo || '-02-' || (30 - agr_nd2) AS DATE)");
		sql.append(" WHEN agr_nd3 IS NOT NULL THEN CAST(c.cul_anyo || '-03-' || (32 - agr_nd3) AS DATE)");
		sql.append(" WHEN agr_nd4 IS NOT NULL THEN CAST(c.cul_anyo || '-04-' || (31 - agr_nd4) AS DATE)");
		sql.append(" WHEN agr_nd5 IS NOT NULL THEN CAST(c.cul_anyo || '-05-' || (32 - agr_nd5) AS DATE)");
		sql.append(" WHEN agr_nd6 IS NOT NULL THEN CAST(c.cul_anyo || '-06-' || (31 - agr_nd6) AS DATE)");
		sql.append(" WHEN agr_nd7 IS NOT NULL THEN CAST(c.cul_anyo || '-07-' || (32 - agr_nd7) AS DATE)");
		sql.append(" WHEN agr_nd8 IS NOT NULL THEN CAST(c.cul_anyo || '-08-' || (32 - agr_nd8) AS DATE)");
		sql.append(" WHEN agr_nd9 IS NOT NULL THEN CAST(c.cul_anyo || '-09-' || (31 - agr_nd9) AS DATE)");
		sql.append(" END  siembra,");
		sql.append(" CASE");
		// Harvest is December 31 of cul_anyo + 1 when all twelve months are set. Otherwise the
		// first matching branch wins, and ND is used directly as the day. For example, agr_nd9 =
		// 20 gives September 20 of cul_anyo.
		sql.append(" WHEN (agr_nd1 is not null and agr_nd2 is not null and agr_nd3 is not null and agr_nd4 is not null and agr_nd5 is not null and agr_nd6 is not null and agr_nd7 is not null and agr_nd8 is not null and agr_nd9 is not null and agr_nd10 is not null and agr_nd11 is not null and agr_nd12 is not null) THEN CAST(c.cul_anyo + 1 || '-12-31' AS DATE)");
		// The October to December branches match only when the following month is null, which
		// marks that month as the last one in use. From September down to January, the latest
		// non-null month is taken with no further check.
		sql.append(" WHEN agr_nd12 IS NOT NULL AND agr_nd1 IS NULL THEN CAST(c.cul_anyo || '-12-' || agr_nd12 AS DATE)");
		sql.append(" WHEN agr_nd11 IS NOT NULL AND agr_nd12 IS NULL THEN CAST(c.cul_anyo || '-11-' || agr_nd11 AS DATE)");
		sql.append(" WHEN agr_nd10 IS NOT NULL AND agr_nd11 IS NULL THEN CAST(c.cul_anyo || '-10-' || agr_nd10 AS DATE)");
		sql.append(" WHEN agr_nd9 IS NOT NULL THEN CAST(c.cul_anyo || '-09-' || agr_nd9 AS DATE)");
		sql.append(" WHEN agr_nd8 IS NOT NULL THEN CAST(c.cul_anyo || '-08-' || agr_nd8 AS DATE)");
		sql.append(" WHEN agr_nd7 IS NOT NULL THEN CAST(c.cul_anyo || '-07-' || agr_nd7 AS DATE)");
		sql.append(" WHEN agr_nd6 IS NOT NULL THEN CAST(c.cul_anyo || '-06-' || agr_nd6 AS DATE)");
		sql.append(" WHEN agr_nd5 IS NOT NULL THEN CAST(c.cul_anyo || '-05-' || agr_nd5 AS DATE)");
		sql.append(" WHEN agr_nd4 IS NOT NULL THEN CAST(c.cul_anyo || '-04-' || agr_nd4 AS DATE)");
		sql.append(" WHEN agr_nd3 IS NOT NULL THEN CAST(c.cul_anyo || '-03-' || agr_nd3 AS DATE)");
		sql.append(" WHEN agr_nd2 IS NOT NULL THEN CAST(c.cul_anyo || '-02-' || agr_nd2 AS DATE)");
		sql.append(" WHEN agr_nd1 IS NOT NULL THEN CAST(c.cul_anyo || '-01-' || agr_nd1 AS DATE)");
		sql.append(" END  recogida");
		sql.append(" FROM agro a");
		sql.append(" INNER JOIN geo g ON (g.pro_id = a.pro_id)");
		// Crop names match case-insensitively. Only crops with a positive, non-null area in the
		// given year contribute dates.
		sql.append(" INNER JOIN geo_cultivo c ON (c.geo_id = g.geo_id AND UPPER(c.cul_nombre) = UPPER(a.agr_cultivo) AND c.cul_superficie IS NOT NULL AND c.cul_superficie > 0)");
		sql.append(" WHERE a.pro_id = ? AND c.cul_anyo = ?");
		sql.append(" )");
		// min and max per geo_id merge every matching crop of a zone into the earliest sowing and
		// the latest harvest.
		sql.append(" GROUP BY geo_id");
		sql.append(" ORDER BY geo_id");
		HashMap<Long,Date[]> resultado = new HashMap<Long,Date[]>();
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			Date fechaSiembra;
			Date fechaCosecha;
			ps = getConnection().prepareStatement(sql.toString());
			// Parameter 1 binds a.pro_id and parameter 2 binds c.cul_anyo. The order must follow
			// the placeholders in the WHERE clause.
			ps.setLong(1, proId);
			ps.setInt(2, anyo);
			rs = ps.executeQuery();
			while(rs.next())
			{
				fechaSiembra = getDateOrNull(rs.getObject(2));
				fechaCosecha = getDateOrNull(rs.getObject(3));
				
				//Si la fecha de recolección es anterior a la de siembra se añade un año a la recolección.
				if(fechaSiembra != null && fechaCosecha != null && fechaCosecha.before(fechaSiembra))
				{
					Calendar cal = new GregorianCalendar();
					cal.setTime(fechaCosecha);
					cal.add(Calendar.YEAR, 1);
					// The Date already read is changed in place, so the array stored below holds
					// the shifted value. For example, harvest 2020-06-30 with sowing 2020-10-17
					// becomes 2021-06-30.
					fechaCosecha.setTime(cal.getTimeInMillis());
				}
				// A geo_id appears only once because of GROUP BY, so put never overwrites an
				// earlier zone.
				resultado.put(rs.getLong(1), new Date[]{fechaSiembra,fechaCosecha});
			}
			return resultado;
		}
		finally
		{
			// Closing the statement also closes its ResultSet under JDBC rules.
			if(ps != null)
				ps.close();
			sql.delete(0, sql.length());
			sql = null;
		}
	}
	
	
	
	/**
	 * Obtiene los valores ND de cada mes de un cultivo.
	 * @param proId Identificador de proyecto.
	 * @param culId Identificador de cultivo.
	 * @param comarca Comarca.
	 * @return Valores ND de los doce meses del cultivo.
	 * @throws Exception En caso de error.
	 */
	public Integer[] getFechasCultivo(long proId, long culId, String comarca) throws Exception
	{
		if(proId <= 0)
			throw new Exception("Identificador de proyecto inválido.");
		if(culId <= 0)
			throw new Exception("Cultivo inválido.");
		if(comarca == null || comarca.length() == 0)
			throw new Exception("Comarca inválida.");
		
		StringBuilder sql = new StringBuilder("SELECT agr_nd1, agr_nd2, agr_nd3, agr_nd4, agr_nd5, agr_nd6, agr_nd7, agr_nd8, agr_nd9, agr_nd10, agr_nd11, agr_nd12 ");
		sql.append(" FROM geo_cultivo c");
		sql.append(" INNER JOIN agro a ON (UPPER(a.agr_cultivo) = UPPER(c.cul_nombre) AND a.pro_id = ? AND UPPER(a.agr_comarca) = ?)");
		sql.append(" WHERE cul_id = ?");
		Integer[] res = new Integer[12];
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = getConnection().prepareStatement(sql.toString());
			ps.setLong(1, proId);
			// The comarca is upper-cased to match UPPER(a.agr_comarca). Without this, mixed-case
			// input would find nothing.
			ps.setString(2, comarca.toUpperCase());
			ps.setLong(3, culId);
			rs = ps.executeQuery();
			// Each row overwrites the whole array, so the last matching row wins. With no row, all
			// twelve entries stay null. getInt returns 0 for a SQL NULL, so an unset month comes
			// back as 0.
			while(rs.next())
			for(int i=0; i<12; i++)
				res[i] = rs.getInt(i + 1);
			return res;
		}
		finally
		{
			if(ps != null)
				ps.close();
			sql.delete(0, sql.length());
			sql = null;
		}
	}
	
	/**
	 * Obtiene fecha de siembra y de recogida de un cultivo.
	 * @param proId Identificador de proyecto.
	 * @param culId Identificador de cultivo.
	 * @param comarca Comarca.
	 * @return Fechas de siembra y recogida del cultivo (null si no hay).
	 * @throws Exception En caso de error.
	 */
	public Date[] getSiembraRecogidaCultivo(long proId, long culId, String comarca) throws Exception
	{		
		if(proId <= 0)
			throw new Exception("Identificador de proyecto inválido.");
		if(culId <= 0)
			throw new Exception("Cultivo inválido.");
		if(comarca == null || comarca.length() == 0)
			throw new Exception("Comarca inválida.");
		
		StringBuilder sql = new StringBuilder("SELECT siembra, recogida FROM (");
		sql.append(" SELECT ");
		sql.append(" CASE");
		// As in getSiembraRecogidaZonas, October to December sowing falls in cul_anyo - 1, the
		// first months of the hydrological year, so it comes before a harvest in cul_anyo.
		sql.append(" WHEN agr_nd10 IS NOT NULL AND agr_nd10 < 31 AND agr_nd11 IS NOT NULL THEN CAST(c.cul_anyo -1 || '-10-' || (32 - agr_nd10) AS DATE)");
		sql.append(" WHEN agr_nd11 IS NOT NULL AND agr_nd11 < 30 AND agr_nd12 IS NOT NULL THEN CAST(c.cul_anyo -1 || '-11-' || (31 - agr_nd11) AS DATE)");
		sql.append(" WHEN agr_nd12 IS NOT NULL AND agr_nd12 < 31 AND agr_nd1 IS NOT NULL THEN CAST(c.cul_anyo -1 || '-12-' || (32 - agr_nd12) AS DATE)");
		sql.append(" WHEN agr_nd1 IS NOT NULL THEN CAST(c.cul_anyo || '-01-' || (32 - agr_nd1) AS DATE)");
		sql.append(" WHEN agr_nd2 IS NOT NULL THEN CAST(c.cul_anyo || '-02-' || (30 - agr_nd2) AS DATE)");
		sql.append(" WHEN agr_nd3 IS NOT NULL THEN CAST(c.cul_anyo || '-03-' || (32 - agr_nd3) AS DATE)");
		sql.append(" WHEN agr_nd4 IS NOT NULL THEN CAST(c.cul_anyo || '-04-' || (31 - agr_nd4) AS DATE)");
		sql.append(" WHEN agr_nd5 IS NOT NULL THEN CAST(c.cul_anyo || '-05-' || (32 - agr_nd5) AS DATE)");
		sql.append(" WHEN agr_nd6 IS NOT NULL THEN CAST(c.cul_anyo || '-06-' || (31 - agr_nd6) AS DATE)");
		sql.append(" WHEN agr_nd7 IS NOT NULL THEN CAST(c.cul_anyo || '-07-' || (32 - agr_nd7) AS DATE)");
		sql.append(" WHEN agr_nd8 IS NOT NULL THEN CAST(c.cul_anyo || '-08-' || (32 - agr_nd8) AS DATE)");
		sql.append(" WHEN agr_nd9 IS NOT NULL THEN CAST(c.cul_anyo || '-09-' || (31 - agr_nd9) AS DATE)");
		sql.append(" END  siembra,");
		sql.append(" CASE");
		sql.append(" WHEN (agr_nd1 is not null and agr_nd2 is not null and agr_nd3 is not null and agr_nd4 is not null and agr_nd5 is not null and agr_nd6 is not null and agr_nd7 is not null and agr_nd8 is not null and agr_nd9 is not null and agr_nd10 is not null and agr_nd11 is not null and agr_nd12 is not null) THEN CAST(c.cul_anyo + 1 || '-12-31' AS DATE)");
		sql.append(" WHEN agr_nd12 IS NOT NULL AND agr_nd1 IS NULL THEN CAST(c.cul_anyo || '-12-' || agr_nd12 AS DATE)");
		sql.append(" WHEN agr_nd11 IS NOT NULL AND agr_nd12 IS NULL THEN CAST(c.cul_anyo || '-11-' || agr_nd11 AS DATE)");
		sql.append(" WHEN agr_nd10 IS NOT NULL AND agr_nd11 IS NULL THEN CAST(c.cul_anyo || '-10-' || agr_nd10 AS DATE)");
		sql.append(" WHEN agr_nd9 IS NOT NULL THEN CAST(c.cul_anyo || '-09-' || agr_nd9 AS DATE)");
		sql.append(" WHEN agr_nd8 IS NOT NULL THEN CAST(c.cul_anyo || '-08-' || agr_nd8 AS DATE)");
		sql.append(" WHEN agr_nd7 IS NOT NULL THEN CAST(c.cul_anyo || '-07-' || agr_nd7 AS DATE)");
		sql.append(" WHEN agr_nd6 IS NOT NULL THEN CAST(c.cul_anyo || '-06-' || agr_nd6 AS DATE)");
		sql.append(" WHEN agr_nd5 IS NOT NULL THEN CAST(c.cul_anyo || '-05-' || agr_nd5 AS DATE)");
		sql.append(" WHEN agr_nd4 IS NOT NULL THEN CAST(c.cul_anyo || '-04-' || agr_nd4 AS DATE)");
		sql.append(" WHEN agr_nd3 IS NOT NULL THEN CAST(c.cul_anyo || '-03-' || agr_nd3 AS DATE)");
		sql.append(" WHEN agr_nd2 IS NOT NULL THEN CAST(c.cul_anyo || '-02-' || agr_nd2 AS DATE)");
		sql.append(" WHEN agr_nd1 IS NOT NULL THEN CAST(c.cul_anyo || '-01-' || agr_nd1 AS DATE)");
		sql.append(" END  recogida");
		sql.append(" FROM geo_cultivo c");
		sql.append(" INNER JOIN agro a ON (UPPER(a.agr_cultivo) = UPPER(c.cul_nombre) AND a.pro_id = ? AND UPPER(a.agr_comarca) = ?)");
		sql.append(" WHERE cul_id = ?");
		sql.append(" )");
		Date[] res = null;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			ps = getConnection().prepareStatement(sql.toString());
			ps.setLong(1, proId);
			ps.setString(2, comarca.toUpperCase());
			ps.setLong(3, culId);
			rs = ps.executeQuery();
			// Only the first row is used when several agro rows match. The result stays null when
			// nothing matches.
			if(rs.first())
				res = new Date[]{getDateOrNull(rs.getObject(1)),getDateOrNull(rs.getObject(2))};
		}
		finally
		{
			if(ps != null)
				ps.close();
			sql.delete(0, sql.length());
			sql = null;
		}
		return res;
	}
	
	/**
	 * Lista ambientes agroclimáticos.
	 * @param proId Identificador del proyecto de los ambientes.
	 * @return Lista de ambientes agroclimáticos.
	 * @throws Exception En caso de error.
	 */
	public List<Agro> listar(Long proId) throws Exception
	{
		// proId must not be null, because unboxing it for the comparison throws
		// NullPointerException. A non-positive id returns null, not an empty list.
		if(proId <= 0)
			return null;
		Agro obj = new Agro();
		obj.setProId(proId);
		return listar(obj);
	}
	
	/**
	 * Lista ambientes agroclimáticos.
	 * @param filtro Filtro para búsqueda.
	 * @return Lista de ambientes agroclimáticos.
	 * @throws Exception En caso de error.
	 */
	@Override
	public List<Agro> listar(Agro filtro) throws Exception
	{
		// WHERE 1=1 lets every optional filter be appended with AND. A null filter, or one with
		// non-positive ids and empty strings, lists every row.
		StringBuilder sql = new StringBuilder("SELECT * FROM agro WHERE 1=1");
		List<Object> params = new ArrayList<Object>();
		List<Integer> tipos = new ArrayList<Integer>();
		if(filtro != null)
		{
			if(filtro.getId() != null && filtro.getId() > 0)
			{
				sql.append(" AND agr_id = ?");
				params.add(filtro.getId());
				tipos.add(Types.NUMERIC);
			}
			if(filtro.getProId() != null && filtro.getProId() > 0)
			{
				sql.append(" AND pro_id = ?");
				params.add(filtro.getProId());
				tipos.add(Types.NUMERIC);
			}
			if(filtro.getComarca() != null && !"".equals(filtro.getComarca()))
			{
				sql.append(" AND agr_comarca = ?");
				params.add(filtro.getComarca());
				tipos.add(Types.VARCHAR);
			}
			if(filtro.getCultivo() != null && !"".equals(filtro.getCultivo()))
			{
				sql.append(" AND agr_cultivo = ?");
				params.add(filtro.getCultivo());
				tipos.add(Types.VARCHAR);
			}

		}
		// When no filter applies, the parameter and type arrays are passed as null, not as empty
		// arrays.
		Object[] nombresParam = null;
		if(!params.isEmpty())
			nombresParam = params.toArray();
		Integer[] tiposParam = null;
		if(!tipos.isEmpty())
		{
			tiposParam = new Integer[tipos.size()];
			tipos.toArray(tiposParam);
		}
		params.clear();
		params = null;
		tipos.clear();
		tipos = null;
		return executeQueryList(sql.toString(), nombresParam, tiposParam, false);
	}
	
	/**
	 * Recuenta ambientes agroclimáticos.
	 * @param filtro Filtro para búsqueda.
	 * @return Número de ambientes agroclimáticos.
	 * @throws Exception En caso de error.
	 */
	@Override
	public long contar(Agro filtro) throws Exception
	{
		// Builds the same filters as listar, so a count matches the length of the list for the
		// same filter.
		StringBuilder sql = new StringBuilder("SELECT count(*) FROM agro WHERE 1=1");
		List<Object> params = new ArrayList<Object>();
		List<Integer> tipos = new ArrayList<Integer>();
		if(filtro != null)
		{
			if(filtro.getId() != null && filtro.getId() > 0)
			{
				sql.append(" AND agr_id = ?");
				params.add(filtro.getId());
				tipos.add(Types.NUMERIC);
			}
			if(filtro.getProId() != null && filtro.getProId() > 0)
			{
				sql.append(" AND pro_id = ?");
				params.add(filtro.getProId());
				tipos.add(Types.NUMERIC);
			}
			if(filtro.getComarca() != null && !"".equals(filtro.getComarca()))
			{
				sql.append(" AND agr_comarca = ?");
				params.add(filtro.getComarca());
				tipos.add(Types.VARCHAR);
			}
			if(filtro.getCultivo() != null && !"".equals(filtro.getCultivo()))
			{
				sql.append(" AND agr_cultivo = ?");
				params.add(filtro.getCultivo());
				tipos.add(Types.VARCHAR);
			}

		}
		Object[] nombresParam = null;
		if(!params.isEmpty())
			nombresParam = params.toArray();
		Integer[] tiposParam = null;
		if(!tipos.isEmpty())
		{
			tiposParam = new Integer[tipos.size()];
			tipos.toArray(tiposParam);
		}
		params.clear();
		params = null;
		tipos.clear();
		tipos = null;
		return executeQueryCount(sql.toString(), nombresParam, tiposParam);
	}

	/**
	 * Recupera un ambiente agroclimático desde el primer registro de un resultset.
	 * @param rs Resultset de entrada.
	 * @return Objeto recuperado.
	 */
	@Override
	protected Agro doUnique(ResultSet rs)
	{
		Agro obj = null;
		try
		{
			// Only the first row is read. A missing row and a read error both return null, so
			// callers cannot tell them apart.
			if(rs.first())
			{
				obj = new Agro();
				// getLong, getInt and getDouble return 0 for SQL NULL. An unset ND or KC column
				// therefore comes back as 0, while the SQL date queries treat it as NULL.
				obj.setId(rs.getLong("AGR_ID"));
				obj.setProId(rs.getLong("PRO_ID"));
				obj.setComarca(rs.getString("AGR_COMARCA"));
				obj.setCultivo(rs.getString("AGR_CULTIVO"));
				obj.setKc1(rs.getDouble("AGR_KC1"));
				obj.setKc2(rs.getDouble("AGR_KC2"));
				obj.setKc3(rs.getDouble("AGR_KC3"));
				obj.setKc4(rs.getDouble("AGR_KC4"));
				obj.setKc5(rs.getDouble("AGR_KC5"));
				obj.setKc6(rs.getDouble("AGR_KC6"));
				obj.setKc7(rs.getDouble("AGR_KC7"));
				obj.setKc8(rs.getDouble("AGR_KC8"));
				obj.setKc9(rs.getDouble("AGR_KC9"));
				obj.setKc10(rs.getDouble("AGR_KC10"));
				obj.setKc11(rs.getDouble("AGR_KC11"));
				obj.setKc12(rs.getDouble("AGR_KC12"));
				obj.setNd1(rs.getInt("AGR_ND1"));
				obj.setNd2(rs.getInt("AGR_ND2"));
				obj.setNd3(rs.getInt("AGR_ND3"));
				obj.setNd4(rs.getInt("AGR_ND4"));
				obj.setNd5(rs.getInt("AGR_ND5"));
				obj.setNd6(rs.getInt("AGR_ND6"));
				obj.setNd7(rs.getInt("AGR_ND7"));
				obj.setNd8(rs.getInt("AGR_ND8"));
				obj.setNd9(rs.getInt("AGR_ND9"));
				obj.setNd10(rs.getInt("AGR_ND10"));
				obj.setNd11(rs.getInt("AGR_ND11"));
				obj.setNd12(rs.getInt("AGR_ND12"));
				obj.setRto(rs.getDouble("AGR_RTO"));
				obj.setEn(rs.getDouble("AGR_EN"));
			}
			return obj;
		}
		catch(Exception e)
		{
			Utilidades.writeInLogs(e);
			return null;
		}
	}

	/**
	 * Recupera una lista de ambientes agroclimáticos desde todos los registros de un resultset.
	 * @param rs Resultset de entrada.
	 * @return Lista de objetos recuperados.
	 */
	@Override
	protected List<Agro> doList(ResultSet rs)
	{
		List<Agro> res = new ArrayList<Agro>();
		try
		{
			Agro obj;
			// The cursor is rewound first so every row is read even if it was already moved. This
			// needs a scrollable ResultSet.
			rs.beforeFirst();
			while(rs.next())
			{
				obj = new Agro();
				obj.setId(rs.getLong("AGR_ID"));
				obj.setProId(rs.getLong("PRO_ID"));
				obj.setComarca(rs.getString("AGR_COMARCA"));
				obj.setCultivo(rs.getString("AGR_CULTIVO"));
				obj.setKc1(rs.getDouble("AGR_KC1"));
				obj.setKc2(rs.getDouble("AGR_KC2"));
				obj.setKc3(rs.getDouble("AGR_KC3"));
				obj.setKc4(rs.getDouble("AGR_KC4"));
				obj.setKc5(rs.getDouble("AGR_KC5"));
				obj.setKc6(rs.getDouble("AGR_KC6"));
				obj.setKc7(rs.getDouble("AGR_KC7"));
				obj.setKc8(rs.getDouble("AGR_KC8"));
				obj.setKc9(rs.getDouble("AGR_KC9"));
				obj.setKc10(rs.getDouble("AGR_KC10"));
				obj.setKc11(rs.getDouble("AGR_KC11"));
				obj.setKc12(rs.getDouble("AGR_KC12"));
				obj.setNd1(rs.getInt("AGR_ND1"));
				obj.setNd2(rs.getInt("AGR_ND2"));
				obj.setNd3(rs.getInt("AGR_ND3"));
				obj.setNd4(rs.getInt("AGR_ND4"));
				obj.setNd5(rs.getInt("AGR_ND5"));
				obj.setNd6(rs.getInt("AGR_ND6"));
				obj.setNd7(rs.getInt("AGR_ND7"));
				obj.setNd8(rs.getInt("AGR_ND8"));
				obj.setNd9(rs.getInt("AGR_ND9"));
				obj.setNd10(rs.getInt("AGR_ND10"));
				obj.setNd11(rs.getInt("AGR_ND11"));
				obj.setNd12(rs.getInt("AGR_ND12"));
				obj.setRto(rs.getDouble("AGR_RTO"));
				obj.setEn(rs.getDouble("AGR_EN"));
				res.add(obj);
			}
			return res;
		}
		catch(Exception e)
		{
			// On any read error the partial list is discarded and null is returned, not an empty
			// list.
			Utilidades.writeInLogs(e);
			return null;
		}
	}
}
