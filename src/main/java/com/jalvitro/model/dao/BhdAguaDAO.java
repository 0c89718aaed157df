/*
 * Reads and writes daily water-balance rows in inf_bhd_agua, which are keyed by project (pro_id)
 * and day (bha_fecha), together with their child rows in inf_bha_flujo (one value per flow) and
 * inf_bha_acuifero (one value per aquifer). The overridden CRUD methods pass SQL to the inherited
 * execute* helpers, along with parallel arrays of values and java.sql.Types codes, and doUnique
 * and doList turn rows into BHDAgua objects. The reporting methods open their own
 * PreparedStatement on getConnection() to read sums, boundary dates or single values over a
 * project and date range. crear and actualizar write the parent row first and then replace its
 * children, so the bha_id must exist before crearFlujos or crearAcuiferos run. Start-of-day
 * storage is taken from the previous day's row, or from initial values in geo and acuifero on the
 * project's first day.
 */
package com.jalvitro.model.dao;

import com.jalvitro.model.db.BHAAcuifero;
import com.jalvitro.model.db.BHAFlujo;
import com.jalvitro.model.db.BHDAgua;
import com.jalvitro.util.Utilidades;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Entity type is BHDAgua with a Long bha_id; getConnection, getDateOrNull and the execute* helpers
 * are inherited, since none is declared here.
 */
public class BhdAguaDAO extends BaseDAO<BHDAgua, Long>{	
	
	@Override
	public BHDAgua leer(Long id)throws Exception{
		// A null or non-positive id returns null without querying, so the caller cannot tell an
		// invalid id from a missing row.
		if(id == null || id <= 0)return null;
		BHDAgua obj = executeQueryUnique("SELECT * FROM inf_bhd_agua WHERE bha_id = ?",
									  new Object[]{id}, 
									  new Integer[]{Types.NUMERIC});
		return obj;
	}

	/**
	 * Looks up the row by project and day, the pair crearOActualizar uses to decide between insert
	 * and update; null arguments give null rather than an exception.
	 */
	public BHDAgua leer(Long proId,Date fecha) throws Exception{
		if(proId == null || proId <= 0)return null;
		if(fecha == null)return null;
		BHDAgua obj = executeQueryUnique("SELECT * FROM inf_bhd_agua WHERE pro_id = ? AND bha_fecha = ?",
				  new Object[]{proId,fecha},
				  new Integer[]{Types.NUMERIC,Types.DATE});		
		return obj;
	}
	
	/**
	 * Returns a new BHDAgua that holds only the five summed columns, while id, project, date and
	 * every other field keep their defaults. proId and both dates must be non-null, because they
	 * are unboxed or dereferenced when bound.
	 */
	public BHDAgua leerAgrupadoSuma(Long proId,Date fechaIni, Date fechaFin) throws Exception{
		BHDAgua res = new BHDAgua();
		StringBuilder sql = new StringBuilder("SELECT " +
					"SUM(BHA_P) BHA_P, " +
					"SUM(BHA_RIEGO) BHA_RIEGO, " +
					"SUM(BHA_PEA) BHA_PEA, " +
					"SUM(BHA_ET) BHA_ET, " +
					"SUM(BHA_DBAS) BHA_DBAS")
				.append(" FROM inf_bhd_agua")
				.append(" WHERE pro_id = ? AND bha_fecha BETWEEN ? AND ?");
		java.sql.PreparedStatement ps = null;
		java.sql.ResultSet rs = null;
		try {
			ps = this.getConnection().prepareStatement(sql.toString());
			ps.setLong(1, proId);
			ps.setDate(2, new java.sql.Date(fechaIni.getTime()));
			ps.setDate(3, new java.sql.Date(fechaFin.getTime()));			
			rs = ps.executeQuery();
			// An aggregate without GROUP BY yields one row even when nothing matches, and SUM of
			// no rows is SQL NULL, which getDouble reads as 0, so no rows gives all zeros and not
			// null.
			if(rs.first()){
				res.setValorP(rs.getDouble(1));
				res.setRiego(rs.getDouble(2));
				res.setValorPEA(rs.getDouble(3));
				res.setValorET(rs.getDouble(4));
				res.setdBas(rs.getDouble(5));				
			}
		}finally{
			if(rs != null)rs.close();
			if(ps != null)ps.close();
			sql.delete(0, sql.length()); sql = null;
		}
		return res;
	}
	
	/**
	 * Returns the named column of the project's row for that exact date as a double; both a
	 * missing row and a NULL column give 0.0.
	 */
	public Double getValue(Long idProyecto, Date fecha, String columna) throws Exception{
		if(idProyecto == null || idProyecto <= 0)throw new Exception("No ha llegado identificador de proyecto válido.");
		if(fecha == null)throw new Exception("No ha llegado una fecha válida.");
		if(columna == null || columna.length() == 0)throw new Exception("No ha llegado nombre de columna.");
		//el nombre de columna se concatena en la consulta, solo se admiten identificadores simples
		if(!columna.matches("[A-Za-z_][A-Za-z0-9_]*"))throw new Exception("Nombre de columna inválido.");
		Double value = 0.0;
		java.sql.PreparedStatement ps = null;
		java.sql.ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("SELECT ")
				.append(columna)
				.append(" FROM inf_bhd_agua WHERE pro_id = ? and bha_fecha = ?");
			ps = this.getConnection().prepareStatement(sql.toString());
			ps.setLong(1, idProyecto);
			ps.setDate(2, new java.sql.Date(fecha.getTime()));
			rs = ps.executeQuery();
			if(rs.first())value = rs.getDouble(1);
		}finally{
			if(rs != null)rs.close();
			if(ps != null)ps.close();
		}
		return value;
	}

	/**
	 * With min true it gives the project's earliest bha_fecha, otherwise the latest. MIN or MAX
	 * over no rows still returns one row holding NULL, and that value goes through getDateOrNull.
	 */
	public Date getFechaDatos(Long idProyecto, boolean min) throws Exception {
		if(idProyecto == null || idProyecto <= 0)throw new Exception("No ha llegado identificador de proyecto válido.");
		Date fecha = null;
		java.sql.PreparedStatement ps = null;
		java.sql.ResultSet rs = null;
		try {
			ps = this.getConnection().prepareStatement(
					new StringBuilder("SELECT ")
								.append((min)? "MIN" : "MAX").append("(bha_fecha)")
								.append(" FROM inf_bhd_agua")
								.append(" WHERE pro_id = ?").toString());
			ps.setLong(1, idProyecto);
			rs = ps.executeQuery();
			if(rs.first())
				fecha = getDateOrNull(rs.getObject(1));
		}finally{
			if(rs != null)rs.close();
			if(ps != null)ps.close();
		}
		return fecha;
	}
	
	/**
	 * Lists the flow values of one daily row whose flujo_hidrico.flh_es equals tipo, joined to the
	 * flow name. bhaId and tipo must be non-null, because they are unboxed and dereferenced when
	 * bound.
	 */
	public List<BHAFlujo> listarFlujos(Long bhaId, Character tipo) throws Exception{
		List<BHAFlujo> flujos = new ArrayList<BHAFlujo>();
		java.sql.PreparedStatement ps = null;
		java.sql.ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("SELECT " +
					"v.baf_valor, " +
					"v.flh_id, " +
					"f.flh_es, " +
					"f.flh_nombre")
				.append(" FROM inf_bha_flujo v")
				.append(" INNER JOIN flujo_hidrico f ON (f.flh_id = v.flh_id)")
				.append(" WHERE v.bha_id = ? AND flh_es = ?");
			ps = this.getConnection().prepareStatement(sql.toString());
			ps.setLong(1, bhaId);
			ps.setString(2, tipo.toString());
			rs = ps.executeQuery();
			while(rs.next()){
				BHAFlujo o = new BHAFlujo();
				// The bha_id comes from the argument and not from the row, since it is not among
				// the selected columns.
				o.setBhaId(bhaId);
				o.setValor(rs.getDouble(1));
				o.setFlhId(rs.getLong(2));
				// The WHERE clause makes flh_es equal the one-character string tipo.toString(), so
				// its first character is tipo itself.
				o.setFlhEs(rs.getString(3).charAt(0));
				o.setFlhNombre(rs.getString(4));
				flujos.add(o);
			}
		}finally{
			if(rs != null)rs.close();
			if(ps != null)ps.close();
		}
		return flujos;
	}
	
	/**
	 * Resolves the day's bha_id with its own query and delegates to the single-row overload.
	 * Unlike leer, it throws when the project has no row for that day.
	 */
	public List<BHAFlujo> listarFlujos(Long proId, Date fecha, Character tipo) throws Exception{
		if(proId == null || proId <= 0)throw new Exception("No ha llegado identificador de proyecto válido.");
		if(fecha == null)throw new Exception("No ha llegado un día.");
		if(tipo == null || tipo.toString().length() == 0)throw new Exception("No ha llegado si se ha de listar entrantes o salientes.");
		java.sql.PreparedStatement ps = this.getConnection().prepareStatement("SELECT bha_id FROM inf_bhd_agua WHERE pro_id = ? AND bha_fecha = ?");
		ps.setLong(1, proId);
		ps.setDate(2, new java.sql.Date(fecha.getTime()));
		java.sql.ResultSet rs = ps.executeQuery();
		Long bhaId = null;
		// bhaId stays null only when no row matches; otherwise it takes the first row's id.
		if(rs.first())bhaId = rs.getLong(1);
		rs.close(); ps.close();
		if(bhaId == null)throw new Exception(new StringBuilder("No se ha encontrado el cálculo de Agua para el proyecto ")
				.append(proId)
				.append(" y la fecha ")
				.append(fecha.toString()).toString());
		return listarFlujos(bhaId, tipo);
	}
	
	/**
	 * Adds every flow value of type tipo over all days of the inclusive range. For example, two
	 * days that each have entering flows of 1.5 and 2.0 give 7.0; no matching rows give SQL NULL,
	 * read as 0.0.
	 */
	public Double getSumFlujos(Long idProyecto, Date fechaIni, Date fechaFin, Character tipo)throws Exception{
		if(idProyecto == null || idProyecto <= 0)throw new Exception("No ha llegado identificador de proyecto válido.");
		if(fechaIni == null)throw new Exception("No ha llegado fecha de inicio de rango.");
		if(fechaFin == null)throw new Exception("No ha llegado fecha final de rango.");
		if(tipo == null || tipo.toString().length() == 0)throw new Exception("No ha llegado tipo de flujo hídrico.");
		Double suma = 0.0;
		java.sql.PreparedStatement ps = null;
		java.sql.ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("SELECT SUM(v.baf_valor)")
				.append(" FROM inf_bhd_agua b")
				.append(" INNER JOIN inf_bha_flujo v ON (v.bha_id = b.bha_id)")
				.append(" INNER JOIN flujo_hidrico f ON (f.flh_id = v.flh_id)")
				.append(" WHERE b.pro_id = ? AND b.bha_fecha BETWEEN ? AND ?")	
				.append(" AND f.flh_es = ?");
			ps = this.getConnection().prepareStatement(sql.toString());
			ps.setLong(1, idProyecto);
			ps.setDate(2, new java.sql.Date(fechaIni.getTime()));
			ps.setDate(3, new java.sql.Date(fechaFin.getTime()));
			ps.setString(4, tipo.toString());
			rs = ps.executeQuery();
			if(rs.first())suma = rs.getDouble(1);
		}finally{
			if(rs != null)rs.close();
			if(ps != null)ps.close();
		}
		return suma;
	}
	
	/**
	 * Gives per-flow totals over the inclusive range, keyed by flh_nombre. Flows that share a name
	 * are summed into one group, and flh_id is selected only for ordering, so its value is not
	 * stored. The HashMap does not keep the ORDER BY sequence, and no matches give an empty map.
	 */
	public  HashMap<String,Double> getSumFlujosIndependiente(Long idProyecto, Date fechaIni, Date fechaFin, Character tipo)throws Exception{
		HashMap<String,Double> res = null;	
		if(idProyecto == null || idProyecto <= 0)throw new Exception("Identificador de proyecto inválido.");
		if(fechaIni == null)throw new Exception("Fecha de inicio de periodo inválida.");
		if(fechaFin == null)throw new Exception("Fecha final de periodo inválida.");
		if(tipo == null || tipo.toString().length() == 0)throw new Exception("Tipo de flujo hídrico inválido.");
		res = new HashMap<String, Double>();
		java.sql.PreparedStatement ps = null;
		java.sql.ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("SELECT flh_nombre, SUM(baf_valor), f.flh_id")
				.append(" FROM inf_bhd_agua b")
				.append(" INNER JOIN inf_bha_flujo v ON (v.bha_id = b.bha_id)")
				.append(" INNER JOIN flujo_hidrico f ON (f.flh_id = v.flh_id)")
				.append(" WHERE b.pro_id = ? AND b.bha_fecha BETWEEN ? AND ?")	
				.append(" AND f.flh_es = ?")
				.append(" GROUP BY flh_nombre ORDER BY flh_id");
			ps = this.getConnection().prepareStatement(sql.toString());
			ps.setLong(1, idProyecto);
			ps.setDate(2, new java.sql.Date(fechaIni.getTime()));
			ps.setDate(3, new java.sql.Date(fechaFin.getTime()));
			ps.setString(4, tipo.toString());		
			rs = ps.executeQuery();
			while(rs.next())res.put(rs.getString(1), rs.getDouble(2));	
			
		}finally{
			if(ps != null)ps.close();
			if(rs != null)rs.close();
		}
		return res;
	}
	
	/**
	 * Returns soil storage for a day. With inicioFecha false it is that day's BHA_ALMSUELO. With
	 * inicioFecha true it is the previous day's value, since the end of one day is the start of
	 * the next, except on the project's first day or when the project has no rows at all.
	 */
	public Double getValueAlmSuelo(Long idProyecto,Date fecha,boolean inicioFecha)throws Exception{
		Double almSuelo = 0.0;
		if(idProyecto == null || idProyecto <= 0)throw new Exception("Identificador de proyecto inválido.");
		if(fecha == null)throw new Exception("Fecha de inicio de periodo inválida.");
		PreparedStatement ps = null;
		ResultSet rs = null;
		Date fechaIniProyecto = null;
		try{		
			StringBuilder sqlIniProyecto = new StringBuilder("SELECT min(bha_fecha) FROM inf_bhd_agua b where b.pro_id = ?");
			ps = this.getConnection().prepareStatement(sqlIniProyecto.toString());	
			ps.setLong(1, idProyecto);
			// MIN over the project's rows returns one row, and getDate reads its SQL NULL as null
			// when the project has none.
			rs = ps.executeQuery();
			while(rs.next())fechaIniProyecto = rs.getDate(1);	
			// The exact millisecond decides the match, so fecha must carry the same time of day as
			// the date read back. At the start of the project's first day there is no previous
			// row, so storage is the initial one of the zones: sum of AU inicial x supDentro / 1000.
			if(inicioFecha && (fechaIniProyecto == null || fecha.compareTo(fechaIniProyecto) == 0)){
				rs.close();
				ps.close();
				// For example two zones with 100 × 50 and 80 × 25 give (5000 + 2000) / 1000 = 7.0;
				// a project with no geo rows gives SQL NULL, read as 0.0.
				ps = this.getConnection().prepareStatement("SELECT SUM(geo_auinicial * geo_supdentro) / 1000 FROM geo WHERE pro_id = ?");
				ps.setLong(1, idProyecto);
				rs = ps.executeQuery();
				if(rs.first())almSuelo = rs.getDouble(1);
				return almSuelo;
			}
			if(inicioFecha){
				Calendar dia = Calendar.getInstance();
				dia.setTime(fecha);
				// Calendar rolls across month and year ends and keeps the time of day, so 1 March
				// 2021 becomes 28 February 2021 and the later exact-date match still works.
				dia.add(Calendar.DAY_OF_YEAR, -1);
				fecha = dia.getTime();
			}						
			// getValue returns 0.0 if no row exists for the shifted date, and the finally block
			// then closes the first-date statement.
			almSuelo = getValue(idProyecto, fecha, "BHA_ALMSUELO");
			return almSuelo;
		}finally{
			if(ps != null)ps.close();
			if(rs != null)rs.close();
		}
	}
	
	/**
	 * Returns per-aquifer storage keyed by acu_nombre. On the project's first date, or when the
	 * project has no rows, it uses acuifero.acu_valorinicial whatever inicioFecha is. On any other
	 * date it reads baa_valor of that day, or of the previous day when inicioFecha is true.
	 */
	public HashMap<String,Double> getValueAcuiferos(Long idProyecto,Date fecha,boolean inicioFecha)throws Exception{
		HashMap<String,Double> res = null;
		if(idProyecto == null || idProyecto <= 0)throw new Exception("Identificador de proyecto inválido.");
		if(fecha == null)throw new Exception("Fecha de inicio de periodo inválida.");
		res = new HashMap<String, Double>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		Date fechaIniProyecto = null;
		StringBuilder sql = null;
		try{		
			StringBuilder sqlIniProyecto = new StringBuilder("SELECT min(bha_fecha) FROM inf_bhd_agua b where b.pro_id = ?");
			ps = this.getConnection().prepareStatement(sqlIniProyecto.toString());	
			ps.setLong(1, idProyecto);
			rs = ps.executeQuery();
			while(rs.next())fechaIniProyecto = rs.getDate(1);	
			// These are closed here because ps and rs are reassigned below, and the finally block
			// only sees the last objects assigned.
			rs.close();
			ps.close();
			if(fechaIniProyecto == null || fecha.compareTo(fechaIniProyecto) == 0){
				// acu_id is selected only for ordering; just the name and the initial value go
				// into the map.
				sql = new StringBuilder("SELECT acu_nombre, acu_valorinicial, acu_id")
					.append(" FROM acuifero b")
					.append(" WHERE b.pro_id = ? ")	
					.append(" GROUP BY acu_nombre ORDER BY acu_id");
				ps = this.getConnection().prepareStatement(sql.toString());
				ps.setLong(1, idProyecto);
			}else{
				if(inicioFecha){
					Calendar dia = Calendar.getInstance();
					dia.setTime(fecha);
					dia.add(Calendar.DAY_OF_YEAR, -1);
					fecha = dia.getTime();
				}		
				
				// Reads the stored per-aquifer values of the single day fecha now holds, matched
				// on the exact date.
				sql = new StringBuilder("SELECT acu_nombre, baa_valor, a.acu_id")
					.append(" FROM inf_bhd_agua b")
					.append(" INNER JOIN inf_bha_acuifero v ON (v.bha_id = b.bha_id)")
					.append(" INNER JOIN acuifero a ON (a.acu_id = v.acu_id)")
					.append(" WHERE b.pro_id = ? AND b.bha_fecha = ? ")	
					.append(" GROUP BY acu_nombre ORDER BY acu_id");
				ps = this.getConnection().prepareStatement(sql.toString());
				ps.setLong(1, idProyecto);
				ps.setDate(2, new java.sql.Date(fecha.getTime()));
			}
			// Both branches bind their parameters before this shared execution; a day without a
			// row leaves the map empty.
			rs = ps.executeQuery();
			while(rs.next())res.put(rs.getString(1), rs.getDouble(2));	
			
		}finally{
			if(ps != null)ps.close();
			if(rs != null)rs.close();
		}
		return res;
	}

	/**
	 * Adds baa_valor per aquifer name over the inclusive range. For example, aquifer A at 2.0 and
	 * 3.0 on two days gives A → 5.0; no matching rows give an empty map.
	 */
	public HashMap<String,Double> getSumAcuiferos(Long idProyecto,Date fechaIni, Date fechaFin) throws Exception{
		HashMap<String,Double> res = null;
		if(idProyecto == null || idProyecto <= 0)throw new Exception("Identificador de proyecto inválido.");
		if(fechaIni == null)throw new Exception("Fecha de inicio de periodo inválida.");
		if(fechaFin == null)throw new Exception("Fecha final de periodo inválida.");
		res = new HashMap<String, Double>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
				StringBuilder sql = new StringBuilder("SELECT acu_nombre, SUM(baa_valor), a.acu_id")
				.append(" FROM inf_bhd_agua b")
				.append(" INNER JOIN inf_bha_acuifero v ON (v.bha_id = b.bha_id)")
				.append(" INNER JOIN acuifero a ON (a.acu_id = v.acu_id)")
				.append(" WHERE b.pro_id = ? AND b.bha_fecha BETWEEN ? AND ?")	
				.append(" GROUP BY acu_nombre ORDER BY acu_id");
				ps = this.getConnection().prepareStatement(sql.toString());
				ps.setLong(1, idProyecto);	
				ps.setDate(2, new java.sql.Date(fechaIni.getTime()));
				ps.setDate(3, new java.sql.Date(fechaFin.getTime()));				
				rs = ps.executeQuery();
				while(rs.next())res.put(rs.getString(1), rs.getDouble(2));
			return res;
		}finally{
			if(ps != null)ps.close();
			if(rs != null)rs.close();
		}
	}
	
	/**
	 * Lists the aquifer values of one daily row with their names, setting bhaId from the argument
	 * on each item; bhaId must be non-null.
	 */
	public List<BHAAcuifero> listarAcuiferos(Long bhaId) throws Exception{
		List<BHAAcuifero> acuiferos = new ArrayList<BHAAcuifero>();
		java.sql.PreparedStatement ps = null;
		java.sql.ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("SELECT " +
					"v.baa_valor, " +
					"v.acu_id, " +
					"a.acu_nombre")
				.append(" FROM inf_bha_acuifero v")
				.append(" INNER JOIN acuifero a ON (a.acu_id = v.acu_id)")
				.append(" WHERE v.bha_id = ?");
			ps = this.getConnection().prepareStatement(sql.toString());
			ps.setLong(1, bhaId);
			rs = ps.executeQuery();
			
			System.out.println("LISTAR ACUIFEROS bhaID "+String.valueOf(bhaId));
			
			while(rs.next()){
				BHAAcuifero o = new BHAAcuifero();
				System.out.println("LISTAR ACUIFEROS HAY ACUIFEROS");
				o.setBhaId(bhaId);
				o.setValor(rs.getDouble(1));
				o.setAcuId(rs.getLong(2));
				o.setAcuNombre(rs.getString(3));
				acuiferos.add(o);
			}
		}finally{
			if(rs != null)rs.close();
			if(ps != null)ps.close();
		}
		return acuiferos;
	}

	/**
	 * The fixed "1=1" lets each filter append " AND ..." in the same way. A null filter, or a
	 * filter whose id and project are null or non-positive and whose date is null, lists every
	 * row.
	 */
	@Override
	public List<BHDAgua> listar(BHDAgua filtro) throws Exception {
		StringBuilder sql = new StringBuilder("SELECT * FROM inf_bhd_agua");
		sql.append(" WHERE 1=1");
		List<Object> params = new ArrayList<Object>();
		List<Integer> tipos = new ArrayList<Integer>();
		if(filtro != null){
			if(filtro.getId() != null && filtro.getId() > 0){
				// params and tipos grow together, so entry i of each describes placeholder i. For
				// example, project 7 plus a date gives "WHERE 1=1 AND pro_id = ? AND bha_fecha =
				// ?" with [7, date] and [NUMERIC, DATE].
				sql.append(" AND bha_id = ?");
				params.add(filtro.getId());
				tipos.add(Types.NUMERIC);
			}
			if(filtro.getProId() != null && filtro.getProId() > 0){
				sql.append(" AND pro_id = ?");
				params.add(filtro.getProId());
				tipos.add(Types.NUMERIC);
			}
			if(filtro.getFecha() != null){
				sql.append(" AND bha_fecha = ?");
				params.add(filtro.getFecha());
				tipos.add(Types.DATE);
			}
		}
		Object[] nombresParam = null;
		// With no filter the arrays stay null rather than empty when passed to the helper.
		if(!params.isEmpty())nombresParam = params.toArray();
		Integer[] tiposParam = null;
		if(!tipos.isEmpty()){
			tiposParam = new Integer[tipos.size()];
			tipos.toArray(tiposParam);
		}
		params.clear(); params = null;
		tipos.clear(); tipos = null;
		return this.executeQueryList(sql.toString(), nombresParam, tiposParam, false);
	}

	@Override
	public long contar(BHDAgua filtro) throws Exception {
		StringBuilder sql = new StringBuilder("SELECT count(*) FROM inf_bhd_agua");
		sql.append(" WHERE 1=1");
		List<Object> params = new ArrayList<Object>();
		List<Integer> tipos = new ArrayList<Integer>();
		if(filtro != null){
			if(filtro.getId() != null && filtro.getId() > 0){
				sql.append(" AND bha_id = ?");
				params.add(filtro.getId());
				tipos.add(Types.NUMERIC);
			}
			if(filtro.getProId() != null && filtro.getProId() > 0){
				sql.append(" AND pro_id = ?");
				params.add(filtro.getProId());
				tipos.add(Types.NUMERIC);
			}
			if(filtro.getFecha() != null){
				sql.append(" AND bha_fecha = ?");
				params.add(filtro.getFecha());
				tipos.add(Types.DATE);
			}
		}
		Object[] nombresParam = null;
		if(!params.isEmpty())nombresParam = params.toArray();
		Integer[] tiposParam = null;
		if(!tipos.isEmpty()){
			tiposParam = new Integer[tipos.size()];
			tipos.toArray(tiposParam);
		}
		params.clear(); params = null;
		tipos.clear(); tipos = null;
		return this.executeQueryCount(sql.toString(), nombresParam, tiposParam);
	}

	@Override
	public BHDAgua crear(BHDAgua obj) throws Exception {
		if(obj == null)return null;
		if(obj.getProId() == null || obj.getProId() <= 0)return null;
		if(obj.getFecha() == null)return null;
		if(obj.getId() != null)obj.setId(null);
		// The 15 placeholders, values and type codes line up by position, so a new column must be
		// added at the same position in all three lists.
		int res = this.executeUpdate("INSERT INTO inf_bhd_agua (bha_id, pro_id, bha_fecha, bha_p, bha_riego, bha_pea, bha_et, " +
													"bha_almsuelo, bha_almacuifero, bha_sumentradas, bha_sumsalidas, bha_sumalm, " +
													"bha_esa, bha_desbalance, bha_drenaje, bha_dbas) " +
							 "VALUES (null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 
							 new Object[]{obj.getProId(),obj.getFecha(),
									 	  obj.getValorP(),obj.getRiego(), obj.getValorPEA(), obj.getValorET(),
									 	  obj.getAlmSuelo(),obj.getAlmAcuifero(),
									 	  obj.getSumEntradas(),obj.getSumSalidas(),obj.getSumAlm(), 
									 	  obj.getEsa(),obj.getDesbalance(),obj.getDrenaje(), obj.getdBas()}, 
							 new Integer[]{Types.NUMERIC, Types.DATE, 
									 	   Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, 
									 	   Types.DOUBLE, Types.DOUBLE, 
									 	   Types.DOUBLE, Types.DOUBLE, Types.DOUBLE,  
									 	   Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE} 
							);
		if(res == 1){
			//se recupera el id del registro recien insertado
			long id = this.executeQueryCount("SELECT bha_id FROM inf_bhd_agua WHERE bha_id = (SELECT max(bha_id) FROM inf_bhd_agua)"
					, null, null);
			// The same obj is returned with its id set, and the child rows are then written under
			// that id; a row count other than 1 returns null and writes no children.
			obj.setId(id);
			//flujos
			this.crearFlujos(id, obj.getFlujosEntrada(), obj.getFlujosSalida());
			//acuiferos
			this.crearAcuiferos(id, obj.getAcuiferos());
		}else obj = null;
		return obj;
	}

	@Override
	public int actualizar(BHDAgua obj) throws Exception {
		if(obj == null)return -1;
		if(obj.getId() == null || obj.getId() <= 0)return -1;
		if(obj.getProId() == null || obj.getProId() <= 0)return -1;
		if(obj.getFecha() == null)return -1;
		int res = this.executeUpdate("UPDATE inf_bhd_agua " +
									 "SET bha_fecha = ?, bha_p = ?, bha_riego = ?, bha_pea = ?, bha_et = ?, " +
									 "bha_almsuelo = ?, bha_almacuifero = ?, " +
									 "bha_sumentradas = ?, bha_sumsalidas = ?, bha_sumalm = ?, " +
									 "bha_esa = ?, bha_desbalance = ?, bha_drenaje = ?, bha_dbas = ? " +
									 "WHERE bha_id = ?", 
									 new Object[]{obj.getFecha(),
											 	  obj.getValorP(),obj.getRiego(), obj.getValorPEA(), obj.getValorET(),
											 	  obj.getAlmSuelo(),obj.getAlmAcuifero(),
											 	  obj.getSumEntradas(),obj.getSumSalidas(),obj.getSumAlm(), 
											 	  obj.getEsa(),obj.getDesbalance(),obj.getDrenaje(), obj.getdBas(),
											 	  obj.getId()}, 
									 new Integer[]{Types.DATE,
											 	   Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, 
											 	   Types.DOUBLE, Types.DOUBLE, 
											 	   Types.DOUBLE, Types.DOUBLE, Types.DOUBLE,  
											 	   Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE,
											 	   Types.NUMERIC} 
									);
		// Children are rewritten only when exactly one parent row changed. If both child lists are
		// empty, each helper returns 0 and the result is 1.
		if(res == 1){
			res += this.crearFlujos(obj.getId(), obj.getFlujosEntrada(), obj.getFlujosSalida());
			//acuiferos
			res += this.crearAcuiferos(obj.getId(), obj.getAcuiferos());
		}
		return res;
	}

	/**
	 * Returns -1 for a null or negative id, and 0 zero is accepted. When both lists are null or
	 * empty it returns 0 before the delete, so the stored flows are kept. Otherwise all flows of
	 * the row are deleted and the merged list, entering then leaving, is batch inserted.
	 */
	private int crearFlujos(Long bhaId, List<BHAFlujo> entrada, List<BHAFlujo> salida) throws Exception{
		if(bhaId == null || bhaId < 0)return -1;
		if((entrada == null || entrada.isEmpty()) && (salida == null || salida.isEmpty()))return 0;
		List<BHAFlujo> lista = new ArrayList<BHAFlujo>();
		//se juntan flujos entrantes y salientes en una lista
		if(entrada != null && !entrada.isEmpty())lista.addAll(entrada);
		if(salida != null && !salida.isEmpty())lista.addAll(salida);
		//se borran los existentes
		this.executeUpdate("DELETE FROM inf_bha_flujo WHERE bha_id = ?", new Object[]{bhaId}, new Integer[]{Types.NUMERIC});
		//se insertan los flujos nuevos en batch
		List<Object[]> paramsList = new ArrayList<Object[]>();
		List<Integer[]> tiposList = new ArrayList<Integer[]>();	
		String query = "INSERT INTO inf_bha_flujo (bha_id, flh_id, baf_valor) VALUES (?, ?, ?)";
		// Each flow's own bha_id is ignored and the argument is used, so flows read from another
		// row are written under this one.
		for(BHAFlujo flujo: lista){
			paramsList.add(new Object[]{bhaId,flujo.getFlhId(),flujo.getValor()});
			tiposList.add(new Integer[]{Types.NUMERIC,Types.NUMERIC,Types.DOUBLE});
		}
		return this.executeBatchUpdate(null, query, paramsList, tiposList);
	}
	
	/**
	 * Follows the same rules as crearFlujos: a null or empty list returns 0 and keeps the existing
	 * aquifer rows, otherwise they are all replaced by the list.
	 */
	private int crearAcuiferos(Long bhaId, List<BHAAcuifero> lista) throws Exception{
		if(bhaId == null || bhaId < 0)return -1;
		if(lista == null || lista.isEmpty())return 0;
		//se borran los existentes
		this.executeUpdate("DELETE FROM inf_bha_acuifero WHERE bha_id = ?", new Object[]{bhaId}, new Integer[]{Types.NUMERIC});
		//se insertan los acuiferos nuevos en batch
		List<Object[]> paramsList = new ArrayList<Object[]>();
		List<Integer[]> tiposList = new ArrayList<Integer[]>();	
		String query = "INSERT INTO inf_bha_acuifero (bha_id, acu_id, baa_valor) VALUES (?, ?, ?)";
		for(BHAAcuifero acu: lista){
			paramsList.add(new Object[]{bhaId,acu.getAcuId(),acu.getValor()});
			tiposList.add(new Integer[]{Types.NUMERIC,Types.NUMERIC,Types.DOUBLE});
		}
		return this.executeBatchUpdate(null, query, paramsList, tiposList);
	}
	
	@Override
	public BHDAgua crearOActualizar(BHDAgua obj) throws Exception {
		if(obj == null)return null;
		if(obj.getProId() == null || obj.getProId() <= 0)return null;
		if(obj.getFecha() == null)return null;
		obj.setId(null);
		BHDAgua tmp = this.leer(obj.getProId(), obj.getFecha());
		if(tmp != null && tmp.getId() != null && tmp.getId() > 0){
			obj.setId(tmp.getId());
			if(this.actualizar(obj) < 1)obj = null;			
		}else obj = this.crear(obj);
		return obj;
	}
	
	@Override
	public int eliminar(Long id) throws Exception {
		if(id == null || id <= 0)return -1;
		int res = this.executeUpdate("DELETE FROM inf_bhd_agua WHERE bha_id = ?", new Object[]{id}, new Integer[]{Types.NUMERIC});
		return res;
	}
	
	/**
	 * Both range ends are inclusive, so the 1st to the 3rd removes up to three rows for a project
	 * with one row per day.
	 */
	public int eliminar(Long idProyecto, Date fechaIni, Date fechaFin) throws Exception {
		if(idProyecto == null || idProyecto <= 0)return -1;
		if(fechaIni == null || fechaFin == null)return -1;
		int res = this.executeUpdate("DELETE FROM inf_bhd_agua " +
									 "WHERE pro_id = ? AND bha_fecha BETWEEN ? AND ?",
									  new Object[]{idProyecto, fechaIni, fechaFin}, 
									  new Integer[]{Types.NUMERIC, Types.DATE, Types.DATE});
		return res;
	}

	@Override
	protected BHDAgua doUnique(java.sql.ResultSet rs) {
		BHDAgua obj = null;
		try{
			if(!rs.next())return null;
			obj = new BHDAgua();
			obj.setId(rs.getLong("BHA_ID"));
			obj.setProId(rs.getLong("PRO_ID"));
			obj.setFecha(getDateOrNull(rs.getDate("BHA_FECHA")));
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
			
		}catch(Exception e){
			Utilidades.writeInLogs(e);
			throw new RuntimeException(e);
		}
		return obj;
	}

	@Override
	protected List<BHDAgua> doList(java.sql.ResultSet rs) {
		List<BHDAgua> res = new ArrayList<BHDAgua>();
		BHDAgua obj = null;
		try{
			while(rs.next()){
				obj = new BHDAgua();
				obj.setId(rs.getLong("BHA_ID"));
				obj.setProId(rs.getLong("PRO_ID"));
				obj.setFecha(getDateOrNull(rs.getDate("BHA_FECHA")));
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
				res.add(obj);
			}
		}catch(Exception e){
			Utilidades.writeInLogs(e);
			return null;
		}
		return res;
	}	
}
