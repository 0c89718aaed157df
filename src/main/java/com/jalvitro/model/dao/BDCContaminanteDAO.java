/*
 * Reads and writes daily water-balance records for a project and a balance variable: a main row in
 * inf_bdc plus per-flow values in inf_bdc_flujo and per-aquifer values in inf_bdc_acuifero. crear
 * inserts the main row, takes the highest bdc_id as the new record and then inserts its child rows
 * under that id. leer returns the main row with one child entry for each catalogue flow and
 * aquifer passed in. Aggregate queries (max date, distinct-day count, sums, grouped sums) join
 * bdc_var so that callers filter by the variable's text code rather than its id. The field hoja is
 * shared state: crear overwrites it from the object it stores.
 */
package com.jalvitro.model.dao;

import com.jalvitro.model.db.Acuifero;
import com.jalvitro.model.db.BDCAcuifero;
import com.jalvitro.model.db.BDCContaminante;
import com.jalvitro.model.db.BDCFlujo;
import com.jalvitro.model.db.FlujoHidrico;
import com.jalvitro.util.Utilidades;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BDCContaminanteDAO extends BaseDAO<BDCContaminante, Long>{
	/**
	 * Sheet selector; crear replaces it with the stored object's sheet before choosing which of
	 * salinity or nf to keep.
	 */
	private String hoja="nosales";

	public void SetHoja(String valor) throws Exception{
		hoja=valor;
	}


	@Override
	public BDCContaminante leer(Long id) throws Exception {
        return null;
	}

	/**
	 * Returns null when any key is missing or non-positive, or when no inf_bdc row matches
	 * project, variable and date. Otherwise each child list has exactly one entry per item of fhE,
	 * fhS and acui, in input order, so those lists must be non-null.
	 */
	public BDCContaminante leer(Long proId, Date fecha, Long varBDC, List<FlujoHidrico> fhE, List<FlujoHidrico> fhS, List<Acuifero> acui)
			throws Exception{
		BDCFlujo fhEValor, fhSValor;
		BDCContaminante objRes=null;
		List<BDCFlujo> lstFHEValor, lstFHSValor;
		List<BDCAcuifero> lstAcuiValor;
		BDCAcuifero acuiValor;
		ResultSet rs=null;
		if (proId==null||proId<=0)
			return null;
		if (fecha==null)
			return null;

		if (varBDC==null||varBDC<=0)
			return null;
		// The date is bound as SQL DATE, so the match is on the calendar day of fecha.
		objRes=executeQueryUnique("SELECT * FROM inf_bdc WHERE pro_id = ? AND bdc_var_id = ? AND bdc_fecha = ?", new Object[] {proId,varBDC, fecha}, new Integer[] {java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.DATE});
		if (objRes==null){
			return null;
		}

		//Recuperar los flujosEntrantes valores
		lstFHEValor=new ArrayList<BDCFlujo>();
		for (FlujoHidrico itemFHE: fhE){

			fhEValor=null;
			System.out.println("Recuperar FHE  "+itemFHE.getNombre()+" fecha "+fecha.toString()+ " bdc_id "+String.valueOf(objRes.getId()));
			// Entry and exit flows share inf_bdc_flujo and differ only by flh_id, so each
			// catalogue flow is looked up individually by (bdc_id, flh_id).
			rs=executeQueryUniqueResult("SELECT * FROM inf_bdc_flujo WHERE bdc_id = ? AND flh_id = ?", new Object[] {objRes.getId(),itemFHE.getId()}, new Integer[] {java.sql.Types.NUMERIC,java.sql.Types.NUMERIC});
			fhEValor=doUniqueFH(rs);
			// A flow with no stored value still gets an entry keyed to this record and flow, so
			// with two entry flows of which one is stored the list still has two items.
			if (fhEValor==null){
				fhEValor=new BDCFlujo();
				fhEValor.setConId(objRes.getId());
				fhEValor.setFlhId(itemFHE.getId());
			}
			// The name comes from the catalogue item, not the database row, so it is set on both
			// found and placeholder entries.
			fhEValor.setFlhNombre(itemFHE.getNombre());
			System.out.println("Recuperado fheVAlor "+String.valueOf(fhEValor.getValor()));
			lstFHEValor.add(fhEValor);
		}
		System.out.println("lista de fhevalor "+String.valueOf(lstFHEValor.size()));
		objRes.setFlujosEntrada(lstFHEValor);

		//Recuperar los flujosSalidas valores
		lstFHSValor=new ArrayList<BDCFlujo>();
		for (FlujoHidrico itemFHS: fhS){
			fhSValor=null;
			System.out.println("Recuperar FHS  "+itemFHS.getNombre()+" fecha "+fecha.toString()+ " bdc_id "+String.valueOf(objRes.getId()));
			// Same lookup as for entry flows; only the catalogue list differs.
			rs=executeQueryUniqueResult("SELECT * FROM inf_bdc_flujo WHERE bdc_id = ? AND flh_id = ?", new Object[] {objRes.getId(),itemFHS.getId()}, new Integer[] {java.sql.Types.NUMERIC,java.sql.Types.NUMERIC});
			fhSValor=doUniqueFH(rs);
			if (fhSValor==null){
				fhSValor=new BDCFlujo();
				fhSValor.setConId(objRes.getId());
				fhSValor.setFlhId(itemFHS.getId());
			}
			fhSValor.setFlhNombre(itemFHS.getNombre());
			lstFHSValor.add(fhSValor);
		}
		objRes.setFlujosSalida(lstFHSValor);


		//Recuperar valores los acuifero
		lstAcuiValor=new ArrayList<BDCAcuifero>();
		for (Acuifero itemAcui: acui){
			acuiValor=null;
			System.out.println("Recuperar Acuifero  "+itemAcui.getNombre()+" fecha "+fecha.toString()+ " bdc_id "+String.valueOf(objRes.getId()));
			rs=executeQueryUniqueResult("SELECT * FROM inf_bdc_acuifero WHERE bdc_id = ? AND acu_id = ?", new Object[] {objRes.getId(),itemAcui.getId()}, new Integer[] {java.sql.Types.NUMERIC,java.sql.Types.NUMERIC});
			acuiValor=doUniqueAcui(rs);
			// Placeholder aquifer entries carry the record's bdc_id in setId, the same field
			// doUniqueAcui fills from BDC_ID.
			if (acuiValor==null){
				acuiValor=new BDCAcuifero();
				acuiValor.setId(objRes.getId());
				acuiValor.setAcuId(itemAcui.getId());
			}
			acuiValor.setAcuNombre(itemAcui.getNombre());
			lstAcuiValor.add(acuiValor);
		}
		objRes.setAcuiferos(lstAcuiValor);



		return objRes;
	}

	@Override
	public List<BDCContaminante> listar(BDCContaminante filtro) throws Exception {
        return null;
	   }

	    /**
	    * Obtiene la fecha mayor con información generada para un proyecto y una variable
	    * entre dos fechas.
	    *
	    * @param idProyecto
	    * @param fechaIni
	    * @param fechaFin
	    * @param varSel
	    * @return Objeto Date con fecha mayor o nulo si el proyecto no tiene información en el rango
	    */
	   public Date getMaxGeneratedDay(Long idProyecto, Date fechaIni, Date fechaFin, String varSel) throws Exception {
	       if (idProyecto == null || idProyecto <= 0)
	           throw new Exception("No ha llegado identificador de proyecto válido.");

	       if (fechaIni == null)
	           throw new Exception("No ha llegado fecha de inicio de comprobación.");

	       if (fechaFin == null)
	           throw new Exception("No ha llegado fecha final de comprobación.");

	       Date ultimaFechaGenerada = null;
	       PreparedStatement ps = null;
	       ResultSet rs = null;
	       try {
	           ps = getConnection().prepareStatement("SELECT MAX(inf_bdc.bdc_fecha) "+
	        		   									"FROM inf_bdc inner join bdc_var on inf_bdc.bdc_var_id = bdc_var.bdc_var_id "+
	        		   									"WHERE inf_bdc.pro_id = ? "+
	        		   									"AND inf_bdc.bdc_fecha BETWEEN ? AND ? AND bdc_var.bdc_var = ?");
	           ps.setLong(1, idProyecto);
	           // Both bounds are converted to SQL DATE and BETWEEN is inclusive, so rows on
	           // fechaIni and on fechaFin both count.
	           ps.setDate(2, new java.sql.Date(fechaIni.getTime()));
	           ps.setDate(3, new java.sql.Date(fechaFin.getTime()));
	           ps.setString(4, varSel);

	           rs = ps.executeQuery();
	           if (rs.first()) {
	               ultimaFechaGenerada = getDateOrNull(rs.getObject(1));
	           }
	       } finally {
	           if (ps != null)
	               ps.close();
	           if (rs != null)
	               rs.close();
	       }
	       return ultimaFechaGenerada;
	   }

	   /**
	    * Counts distinct days with data, not rows: two rows for the same variable on the same day
	    * add one to the result. Returns 0 when nothing matches.
	    */
	   public int contar(Long idProyecto, Date fechaIni, Date fechaFin, String varSel) throws Exception {
	       if (idProyecto == null || idProyecto <= 0)
	           throw new Exception("No ha llegado identificador de proyecto válido.");

	       if (fechaIni == null)
	           throw new Exception("No ha llegado fecha de inicio de comprobación.");

	       if (fechaFin == null)
	           throw new Exception("No ha llegado fecha final de comprobación.");

	       if (varSel==null)
	           throw new Exception("No ha llegado variable seleccionada contaminante");

	       int res = 0;
	       PreparedStatement ps = null;
	       ResultSet rs = null;
	       try {
	           ps = getConnection().prepareStatement("SELECT count(distinct inf_bdc.bdc_fecha) "+
	        		   									"FROM inf_bdc inner join bdc_var on inf_bdc.bdc_var_id = bdc_var.bdc_var_id "+
	        		   									"WHERE inf_bdc.pro_id = ? "+
	        		   									"AND inf_bdc.bdc_fecha BETWEEN ? AND ? AND bdc_var.bdc_var = ?");
	           ps.setLong(1, idProyecto);
	           ps.setDate(2, new java.sql.Date(fechaIni.getTime()));
	           ps.setDate(3, new java.sql.Date(fechaFin.getTime()));
	           ps.setString(4, varSel);

	           rs = ps.executeQuery();
	           if (rs.first()) {
	               res = rs.getInt(1);
	           }
	       } finally {
	           if (ps != null)
	               ps.close();
	           if (rs != null)
	               rs.close();
	       }
	       return res;
	   }

	@Override
	public long contar(BDCContaminante filtro) throws Exception {
		// The constant 1=1 condition lets every optional filter be appended uniformly as " AND
		// ...". A filter with proId 5 and a date becomes "WHERE 1=1 AND pro_id = ? AND bdc_fecha =
		// ?" with values [5, date] and types [NUMERIC, DATE].
		StringBuilder sql = new StringBuilder("SELECT count(*) FROM inf_bdc WHERE 1=1");
	    List<Object> params = new ArrayList<Object>();
	    List<Integer> tipos = new ArrayList<Integer>();

	    if (filtro != null) {
	    	// Agregar los parametros
	    	if (filtro.getId() != null && filtro.getId() > 0) {
	            sql.append(" AND bdc_id = ?");
	            params.add(filtro.getId());
	            tipos.add(java.sql.Types.NUMERIC);
	    	}

	    	if (filtro.getProId() != null && filtro.getProId() > 0) {
	            sql.append(" AND pro_id = ?");
	            params.add(filtro.getProId());
	            tipos.add(java.sql.Types.NUMERIC);
	    	}

	    	if (filtro.getFecha() != null) {
	            sql.append(" AND bdc_fecha = ?");
	            params.add(filtro.getFecha());
	            tipos.add(java.sql.Types.DATE);
	    	}
	    }

	    // Preparar los parametros para el query.
	    Object[] nombresParam = null;
	    if (!params.isEmpty()) {
	        nombresParam = params.toArray();
	    }

	    Integer[] tiposParam = null;
	    if (!tipos.isEmpty()) {
	        // A typed Integer array is allocated so toArray fills it, giving Integer[] rather than
	        // Object[].
	        tiposParam = new Integer[tipos.size()];
	        tipos.toArray(tiposParam);
	    }

	    params.clear();
	    params = null;
	    tipos.clear();
	    tipos = null;

	    return executeQueryCount(sql.toString(), nombresParam, tiposParam);
	}

	@Override
	public BDCContaminante crear(BDCContaminante obj) throws Exception{
		BDCFlujo flh;
		BDCAcuifero acuBDC;
		BDCContaminante objRes;
		String nombreTabla;
		int res=-1;

		objRes=null;
		if (null==obj) return null;

		if (null==obj.getProId() || obj.getProId()<=0)
			return null;
		hoja=obj.getHoja();
		nombreTabla="inf_bdc";
		// The match is case-sensitive: only "SALES" stores the basin salinity and writes 0.0 into
		// bdc_nf; any other sheet writes 0.0 salinity and stores nf.
		if (hoja.contentEquals("SALES")){
			nombreTabla="inf_bdc";
			res=executeUpdate("INSERT INTO "+nombreTabla+
					" (pro_id, bdc_var_id, bdc_fecha, bdc_salinidad_cuenca, bdc_p, bdc_riego, bdc_pea, bdc_et, bdc_almsuelo, bdc_almacuifero, bdc_entradas, bdc_salidas, bdc_almacenamiento, bdc_esa, bdc_drenaje, bdc_nf )"+
					" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?)",
					new Object[] {obj.getProId(),obj.getBdcVarId(),obj.getFecha(),obj.getSalinidadCuenca(), obj.getValorP(), obj.getValorR(),obj.getValorPEA(),obj.getValorETC(),obj.getAlmSuelo(),obj.getAlmAcuifero(),obj.getEntradas(),obj.getSalidas(),obj.getAlmacenamiento(),obj.getEsa(),obj.getDrenaje(),0.0d},
					new Integer[] {java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.DATE,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC});
		}else{
			res=executeUpdate("INSERT INTO "+nombreTabla+
					" (pro_id, bdc_var_id, bdc_fecha, bdc_salinidad_cuenca, bdc_p, bdc_riego, bdc_pea, bdc_et, bdc_almsuelo, bdc_almacuifero, bdc_entradas, bdc_salidas, bdc_almacenamiento, bdc_esa, bdc_drenaje, bdc_nf)"+
					" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					new Object[] {obj.getProId(),obj.getBdcVarId(),obj.getFecha(),0.0d, obj.getValorP(), obj.getValorR(),obj.getValorPEA(),obj.getValorETC(),obj.getAlmSuelo(),obj.getAlmAcuifero(),obj.getEntradas(),obj.getSalidas(),obj.getAlmacenamiento(),obj.getEsa(),obj.getDrenaje(),obj.getNf()},
					new Integer[] {java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.DATE,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC});
		}
		// executeUpdate's count above zero is taken as success; nothing is written to the child
		// tables otherwise.
		if (res>0){
			System.out.println("BIEN LA INSERCION "+nombreTabla);
			// The new record is taken as whichever inf_bdc row has the highest bdc_id at that
			// moment; its id is then stamped on every child row.
			objRes=executeQueryUnique("SELECT * FROM inf_bdc WHERE bdc_id = (SELECT max(bdc_id) FROM inf_bdc)", null, null);

			//guardar los valores de los acuiferos

			for (Iterator<BDCAcuifero> it = obj.getAcuiferos().iterator(); it.hasNext();){
				acuBDC = it.next();
				acuBDC.setId(objRes.getId());
				System.out.println("insertar valores acuiferos INF_BDC_ACUIFERO");
				res=executeUpdate("INSERT INTO INF_BDC_ACUIFERO (bdc_id, acu_id, acu_valor) VALUES (?, ?, ?)", new Object[] {acuBDC.getId(),acuBDC.getAcuId(),acuBDC.getValor()}, new Integer[] {java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC});
			}
			//guardar los valores de los flujos entrantes
			nombreTabla="inf_bdc_flujo (bdc_id,";
			for (Iterator<BDCFlujo> it = obj.getFlujosEntrada().iterator(); it.hasNext();){
				flh = it.next();
				flh.setConId(objRes.getId());
				System.out.println("insertar valores flujos Entrantes "+nombreTabla);
				res=executeUpdate("INSERT INTO "+nombreTabla+" " +
						"flh_id, flh_valor)"+
						" VALUES (?, ?, ?)", new Object[] {flh.getConId(),flh.getFlhId(),flh.getValor()}, new Integer[] {java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC});
			}
			//guardar los valores de los flujos salientes
			for (Iterator<BDCFlujo> it = obj.getFlujosSalida().iterator(); it.hasNext();){
				flh = it.next();
				flh.setConId(objRes.getId());
				System.out.println("insertar valores flujos Salientes "+nombreTabla);
				res=executeUpdate("INSERT INTO "+nombreTabla+" " +
						"flh_id, flh_valor)"+
						" VALUES (?, ?, ?)", new Object[] {flh.getConId(),flh.getFlhId(),flh.getValor()}, new Integer[] {java.sql.Types.NUMERIC,java.sql.Types.NUMERIC,java.sql.Types.NUMERIC});
			}
		}else{
			System.out.println("la insercion no se ha podido hacer");
			// Returning the caller's object with a null id lets the caller detect the failed
			// insert.
			objRes=obj;
			objRes.setId(null);
		}
		return objRes;
	}

	@Override
	public int actualizar(BDCContaminante obj) throws Exception {
		return 0;
	}

	@Override
	public BDCContaminante crearOActualizar(BDCContaminante obj) throws Exception {
        return null;
    }

	@Override
	public int eliminar(Long id) throws Exception {
		if (id==null||id<=0)
			return -1;
		// The value is bound to pro_id, so every inf_bdc row of that project is deleted;
		// non-positive or null input returns -1 without touching the database.
		return executeUpdate("DELETE FROM inf_bdc WHERE pro_id = ?", new Object[] {id}, new Integer[] {java.sql.Types.NUMERIC});
	}

	@Override
	protected BDCContaminante doUnique(ResultSet rs) {
		BDCContaminante obj = null;
        try {
           if (!rs.next())
               return null;

           obj = new BDCContaminante();
           obj.setSalinidadCuenca(rs.getDouble("BDC_SALINIDAD_CUENCA"));
           obj.setNf(rs.getDouble("BDC_NF"));
           obj.setId(rs.getLong("BDC_ID"));
           obj.setProId(rs.getLong("PRO_ID"));
           obj.setBdcVarId(rs.getLong("BDC_VAR_ID"));
           obj.setFecha(rs.getDate("BDC_FECHA"));
           obj.setValorP(rs.getDouble("BDC_P"));
           obj.setValorR(rs.getDouble("BDC_RIEGO"));
           obj.setValorPEA(rs.getDouble("BDC_PEA"));
           obj.setValorETC(rs.getDouble("BDC_ET"));
           obj.setAlmSuelo(rs.getDouble("BDC_ALMSUELO"));
           obj.setAlmAcuifero(rs.getDouble("BDC_ALMACUIFERO"));
           obj.setEntradas(rs.getDouble("BDC_ENTRADAS"));
           obj.setSalidas(rs.getDouble("BDC_SALIDAS"));
           obj.setAlmacenamiento(rs.getDouble("BDC_ALMACENAMIENTO"));
           obj.setEsa(rs.getDouble("BDC_ESA"));
           obj.setDrenaje(rs.getDouble("BDC_DRENAJE"));

           return obj;
       } catch (Exception e) {
           Utilidades.writeInLogs(e);
       }
       return null;
	}

	/**
	 * Maps one inf_bdc_acuifero row, putting BDC_ID into setId. Returns null on no row or on any
	 * exception, which is logged, so leer then builds a placeholder.
	 */
	protected BDCAcuifero doUniqueAcui(ResultSet rs){
		BDCAcuifero obj=null;
		try{
			if (!rs.next()){
				System.out.println("No se ha encontrado registro de Acuifero valor");
				return null;
			}
			obj=new BDCAcuifero();
			System.out.println("LLego a doUniqueAcui");
			obj.setId(rs.getLong("BDC_ID"));
			System.out.println("Asigno el identificador de acu_id"+String.valueOf(rs.getLong("ACU_ID")));
			obj.setAcuId(rs.getLong("ACU_ID"));
			System.out.println("Asigno el identificador de acuvalor"+String.valueOf(rs.getDouble("ACU_VALOR")));
			obj.setValor(rs.getDouble("ACU_VALOR"));
			return obj;
		}catch(Exception e){
			Utilidades.writeInLogs(e);
		}
		return null;
	}

	/**
	 * Maps one inf_bdc_flujo row, putting BDC_ID into setConId; null on no row or on a logged
	 * exception.
	 */
	protected BDCFlujo doUniqueFH(ResultSet rs){
		BDCFlujo obj=null;
		try{
			if (!rs.next()){
				System.out.println("No se ha encontrado registro de FLH valor");
				return null;
			}
			obj=new BDCFlujo();
			System.out.println("LLego a doUniqueFH");
			obj.setConId(rs.getLong("BDC_ID"));
			System.out.println("Asigno el identificador de flh_id"+String.valueOf(rs.getLong("FLH_ID")));
			obj.setFlhId(rs.getLong("FLH_ID"));
			System.out.println("Asigno el identificador de flhvalor"+String.valueOf(rs.getDouble("FLH_VALOR")));
			obj.setValor(rs.getDouble("FLH_VALOR"));
			return obj;
		}catch(Exception e){
			Utilidades.writeInLogs(e);
		}
		return null;
	}

	@Override
	protected List<BDCContaminante> doList(ResultSet rs) {
        return null;
    }

	/**
	 * Sums precipitation, irrigation, PEA, ET, salinity and nf over every day in the inclusive
	 * range for the variable code. proId, fechaIni and fechaFin must be non-null, as they are
	 * unboxed or dereferenced without checks. The tables are qualified with the EMR schema, unlike
	 * the other queries here.
	 */
	public BDCContaminante leerAgrupadoSuma(Long proId, Date fechaIni, Date fechaFin,String varCalculo)
	        throws Exception {

	    BDCContaminante res = new BDCContaminante();

	    StringBuilder sql = new StringBuilder("SELECT SUM(BDC_P) BDC_P, SUM(BDC_RIEGO) BDC_RIEGO, SUM(BDC_PEA) BDC_PEA,"+
	    										" SUM(BDC_ET) BDC_ET, SUM(BDC_SALINIDAD_CUENCA) BDC_SALINIDAD_CUENCA,"+
	    										" SUM(BDC_NF) BDC_NF"+
	    										" FROM EMR.INF_BDC INNER JOIN EMR.BDC_VAR ON EMR.INF_BDC.BDC_VAR_ID=EMR.BDC_VAR.BDC_VAR_ID"+
	    										" WHERE inf_bdc.pro_id = ? AND bdc_fecha BETWEEN ? AND ? AND BDC_VAR = ?");

	    PreparedStatement ps = null;
	    ResultSet rs = null;
	    try {
	        ps = getConnection().prepareStatement(sql.toString());
	        ps.setLong(1, proId);
	        ps.setDate(2, new java.sql.Date(fechaIni.getTime()));
	        ps.setDate(3, new java.sql.Date(fechaFin.getTime()));
	        ps.setString(4, varCalculo);

	        rs = ps.executeQuery();
	        // SUM over no rows gives SQL NULL, which getDouble reads as 0, so an empty range
	        // yields an object with all six values at 0.0 rather than null.
	        if (rs.first()) {
	            res.setValorP(rs.getDouble(1));
	            res.setValorR(rs.getDouble(2));
	            res.setValorPEA(rs.getDouble(3));
	            res.setValorETC(rs.getDouble(4));
	            res.setSalinidadCuenca(rs.getDouble(5));
	            res.setNf(rs.getDouble(6));
	        }
	    } finally {
	        if (rs != null) {
	            rs.close();
	        }
	        if (ps != null) {
	            ps.close();
	        }

	        sql.delete(0, sql.length());
	        sql = null;
	    }
	    return res;
	}


	/**
	 * Totals flh_valor for every flow whose flujo_hidrico.flh_es equals tipo, over the inclusive
	 * date range and variable code. Returns 0.0 when nothing matches, because getDouble turns the
	 * NULL sum into 0.
	 */
	public Double getSumFlujos(Long idProyecto, Date fechaIni, Date fechaFin,Character tipo,String varCalculo)throws Exception {

		if (idProyecto == null || idProyecto <= 0)
	           throw new Exception("No ha llegado identificador de proyecto válido.");

	       if (fechaIni == null)
	           throw new Exception("No ha llegado fecha de inicio de rango.");

	       if (fechaFin == null)
	           throw new Exception("No ha llegado fecha final de rango.");

	       // Character.toString always has length 1, so only a null tipo reaches this exception.
	       if (tipo==null || tipo.toString().length()==0)
	           throw new Exception("No ha llegado tipo de flujo hídrico.");

	       Double suma=0d;
		   PreparedStatement ps = null;
		   ResultSet rs=null;
	       try {
	    	   	StringBuilder sql=new StringBuilder("SELECT SUM(v.flh_valor)"+
	    		               " FROM inf_bdc b"+
	    		               " INNER JOIN inf_bdc_flujo v ON (v.bdc_id = b.bdc_id)"+
	    		               " INNER JOIN flujo_hidrico f ON (f.flh_id = v.flh_id)"+
	    		               " INNER JOIN bdc_var d on (d.bdc_var_id = b.bdc_var_id)"+
	    		               " WHERE b.pro_id = ?"+
	    		               " AND b.bdc_fecha BETWEEN ? AND ?"+
	    		               " AND f.flh_es = ? AND d.bdc_var = ?");

	    	   	ps = getConnection().prepareStatement(sql.toString());
	           	ps.setLong(1, idProyecto);
	           	ps.setDate(2, new java.sql.Date(fechaIni.getTime()));
	           	ps.setDate(3, new java.sql.Date(fechaFin.getTime()));
	           	ps.setString(4, tipo.toString());
	           	ps.setString(5, varCalculo);

	           rs = ps.executeQuery();
	           if (rs.first()) {
	               suma = rs.getDouble(1);
	           }
	       } finally {
	    	   if (rs!=null)
	    		   rs.close();
	    	   if (ps!=null)
	    		   ps.close();
	       }
	       return suma;
	}


	/**
	 * Same filters as getSumFlujos, but grouped by flow name; the result maps each flh_nombre to
	 * its total. The selected flh_id column is not read, and an empty range gives an empty map.
	 * varCalculo must be non-null because toString is called on it.
	 */
	public HashMap<String, Double> getSumFlujosIndependiente(Long idProyecto, Date fechaIni, Date fechaFin,Character tipo,String varCalculo) throws Exception{

	       if (idProyecto == null || idProyecto <= 0)
	           throw new Exception("Identificador de proyecto inválido.");

	       if (fechaIni == null)
	           throw new Exception("Fecha de inicio de periodo inválida.");

	       if (fechaFin == null)
	           throw new Exception("Fecha final de periodo inválida.");

	       if (tipo==null || tipo.toString().length()==0)
		           throw new Exception("Tipo de flujo hídrico inválido.");

	       HashMap<String, Double> res = new HashMap<String, Double>();
		   PreparedStatement ps = null;
		   ResultSet rs=null;


	       try {
	    	   StringBuilder sql=new StringBuilder(	"SELECT flh_nombre, SUM(flh_valor), f.flh_id"+
					   " FROM inf_bdc b"+
					   " INNER JOIN inf_bdc_flujo v ON (v.bdc_id = b.bdc_id)"+
					   " INNER JOIN flujo_hidrico f ON (f.flh_id = v.flh_id)"+
					   " INNER JOIN bdc_var d on (d.bdc_var_id = b.bdc_var_id)"+
					   " WHERE b.pro_id = ? AND b.bdc_fecha BETWEEN ? AND ?"+
					   " AND f.flh_es = ? AND d.bdc_var = ?"+
					   " GROUP BY flh_nombre ORDER BY flh_id");


	        ps = getConnection().prepareStatement(sql.toString());
	        ps.setLong(1, idProyecto);
	        ps.setDate(2, new java.sql.Date(fechaIni.getTime()));
	        ps.setDate(3, new java.sql.Date(fechaFin.getTime()));
	        ps.setString(4, tipo.toString());
	        ps.setString(5, varCalculo.toString());

	           rs = ps.executeQuery();

	           // Iterar cada fila
	           while (rs.next()) {
	               res.put(rs.getString(1), rs.getDouble(2));
	           }

	       } finally {
	    	   if (ps!=null)
	    		   ps.close();
	    	   if (rs!=null)
	    		   rs.close();
	       }
	       return res;
	}


	/**
	 * Returns aquifer name to value for one day. When the project has no stored dates, or fecha
	 * equals its earliest stored date, the initial values acu_valor_ini from bdc_acu are used;
	 * otherwise the stored acu_valor of the day in question is used.
	 */
	public HashMap<String, Double> getValueAcuiferos(Long idProyecto, Date fecha,boolean inicioFecha,String varCalculo) throws Exception {

	       if (idProyecto == null || idProyecto <= 0)
	           throw new Exception("Identificador de proyecto inválido.");

	       if (fecha == null)
	           throw new Exception("Fecha de inicio de periodo inválida.");

	       HashMap<String, Double> res = new HashMap<String, Double>();
		   PreparedStatement ps = null;
		   ResultSet rs=null;
		   Date fechaIniProyecto=null;
		   StringBuilder sql=null;

	       try {
	    	   	   StringBuilder sqlIniProyecto=new StringBuilder("SELECT min(bdc_fecha)"+
						   " FROM inf_bdc b"+
						   " where b.pro_id = ?");
	    	   	   ps=getConnection().prepareStatement(sqlIniProyecto.toString());
	    	   	   ps.setLong(1, idProyecto);
	    	   	   rs = ps.executeQuery();

		           // Primera fecha con datos del proyecto
		           while (rs.next()) {
		        	   fechaIniProyecto=rs.getDate(1);
		           }
		           // The first statement is closed here because ps and rs are reused for the value
		           // query, and finally only closes the last ones assigned.
		           rs.close();
		           ps.close();

		           // Date.compareTo compares exact milliseconds, so fecha is taken as the project
		           // start only when it carries the same time of day as the stored minimum date,
		           // or when the project has no stored date yet.
		           if(fechaIniProyecto==null || fecha.compareTo(fechaIniProyecto)==0){
		        	   sql=new StringBuilder("SELECT acu_nombre, acu_valor_ini, b.acu_id"+
								   " FROM bdc_acu c inner join bdc_var v on c.bdc_var_id=v.bdc_var_id"+
								   " inner join acuifero b on c.acu_id = b.acu_id"+
								   " WHERE v.pro_id = ?" +
								   " AND v.bdc_var = ? "+
								   " GROUP BY acu_nombre ORDER BY acu_id");
		        	   ps = getConnection().prepareStatement(sql.toString());
		        	   ps.setLong(1, idProyecto);
		        	   ps.setString(2, varCalculo);
		           }else{


		        	   // With inicioFecha the value is read from the previous day, taken as the
		        	   // closing state before fecha. Calendar.add rolls over months and years, so
		        	   // the first day of a month becomes the last day of the one before.
		        	   if (inicioFecha) {
		        		   Calendar dia = Calendar.getInstance();
		        		   dia.setTime(fecha);


		        		   dia.add(Calendar.DAY_OF_YEAR,-1);
		        		   fecha = dia.getTime();

		        	   }

		        	   sql=new StringBuilder("SELECT acu_nombre, acu_valor, a.acu_id"+
					   " FROM inf_bdc b"+
					   " INNER JOIN inf_bdc_acuifero v ON (v.bdc_id = b.bdc_id)"+
					   " INNER JOIN acuifero a ON (a.acu_id = v.acu_id)"+
					   " INNER JOIN bdc_var d on (d.bdc_var_id = b.bdc_var_id)"+
					   " WHERE b.pro_id = ?" +
					   " AND b.bdc_fecha = ?"+
					   " AND d.bdc_var = ? "+
					   " GROUP BY acu_nombre ORDER BY acu_id");

		        	   ps = getConnection().prepareStatement(sql.toString());
		        	   ps.setLong(1, idProyecto);
		        	   ps.setDate(2, new java.sql.Date(fecha.getTime()));
		        	   ps.setString(3, varCalculo);
		           }
	           rs = ps.executeQuery();
	           while (rs.next()) {
	               // A name that appears more than once keeps the value of its last row.
	               res.put(rs.getString(1), rs.getDouble(2));
	           }

	       } finally {
	    	   if (ps!=null)
	    		   ps.close();
	    	   if (rs!=null)
	    		   rs.close();
	       }
	       return res;
	}

	/**
	 * Soil storage for one day: at the project start, or with no data, it is the absolute value of
	 * ALMSUELO_INI from bdc_var; otherwise it is BDC_ALMSUELO of fecha, or of the day before when
	 * inicioFecha is set. With no matching row the result is 0.0.
	 */
	public Double getValueAlmSuelo(Long idProyecto, Date fecha, boolean inicioFecha,String varCalculo) throws Exception{

	       if (idProyecto == null || idProyecto <= 0)
	           throw new Exception("Identificador de proyecto inválido.");

	       if (fecha == null)
	           throw new Exception("Fecha de inicio de periodo inválida.");

	       Double almSuelo = 0d;
		   PreparedStatement ps = null;
		   ResultSet rs=null;
		   Date fechaIniProyecto=null;

		   try {
			   StringBuilder sqlIniProyecto=new StringBuilder("SELECT min(bdc_fecha)"+
						   " FROM inf_bdc b"+
						   " where b.pro_id = ?");
			   ps=getConnection().prepareStatement(sqlIniProyecto.toString());
			   ps.setLong(1, idProyecto);
			   rs = ps.executeQuery();

	           // Primera fecha con datos del proyecto
	           while (rs.next()) {
	        	   fechaIniProyecto=rs.getDate(1);
	           }

	           if(fechaIniProyecto==null || fecha.compareTo(fechaIniProyecto)==0 ){
	        	   StringBuilder sqlIniAlm=new StringBuilder("SELECT ALMSUELO_INI"+
							   " FROM BDC_VAR b"+
							   " where b.pro_id = ?"+" AND b.bdc_var = ?");
	        	   PreparedStatement psAlm=null;
	        	   ResultSet rsAlm=null;
	        	   psAlm=getConnection().prepareStatement(sqlIniAlm.toString());
	        	   psAlm.setLong(1, idProyecto);
	        	   psAlm.setString(2, varCalculo);
	        	   rsAlm = psAlm.executeQuery();
		           while (rsAlm.next()) {
		        	   // Math.abs makes a stored initial value of -12.5 come out as 12.5.
		        	   almSuelo = Math.abs(rsAlm.getDouble(1));
		           }
		           rsAlm.close();
		           psAlm.close();
		           // This early return still goes through finally, which closes the statement and
		           // result set of the earliest-date query.
		           return almSuelo;
	           }else {

	        	   if (inicioFecha) {
	        		   Calendar dia = Calendar.getInstance();
	        		   dia.setTime(fecha);
	        		   dia.add(Calendar.DAY_OF_YEAR,-1);
	        		   fecha = dia.getTime();

	        	   }
	               // getValue returns 0.0 when that day has no row for the variable.
	               almSuelo = getValue(idProyecto, fecha, "BDC_ALMSUELO",varCalculo);
	           }




	       } finally {
	           if (ps!=null)
	    		   ps.close();
	           if (rs!=null)
	     		   rs.close();
	       }
	       return almSuelo;
	}

	/**
	 * Reads one column of the inf_bdc/bdc_var row for a day and variable code. columna is placed
	 * into the SQL text, not bound, so it must be a column name such as BDC_ALMSUELO. Returns 0.0
	 * when no row matches or the value is NULL.
	 */
	public Double getValue(Long idProyecto, Date fecha, String columna,String varCalculo) throws Exception {
	       if (idProyecto == null || idProyecto <= 0)
	           throw new Exception("No ha llegado identificador de proyecto válido.");

	       if (fecha == null)
	           throw new Exception("No ha llegado una fecha válida.");

	       if (columna == null || columna.length() == 0)
	           throw new Exception("No ha llegado nombre de columna.");

	       Double value = 0d;
		   PreparedStatement ps = null;
		   ResultSet rs=null;

	       try {
	    	   // Only the first matching row is read; should several rows match, the rest are
	    	   // ignored.
	    	   StringBuilder sql=new StringBuilder("SELECT "+columna+
	    	   		" FROM inf_bdc b inner join bdc_var d on (b.bdc_var_id= d.bdc_var_id)"+
	    			" WHERE b.pro_id = ? and b.bdc_fecha = ? AND d.bdc_var= ? ");
	    	   	ps = getConnection().prepareStatement(sql.toString());
	           	ps.setLong(1, idProyecto);
	           	ps.setDate(2, new java.sql.Date(fecha.getTime()));
	           	ps.setString(3, varCalculo);

	           rs = ps.executeQuery();
	           if (rs.first()) {
	               value = rs.getDouble(1);
	           }
	       } finally {
	    	   if (rs!=null)
	    		   rs.close();
	    	   if (ps!=null)
	    		   ps.close();
	       }

	       return value;
	}



}
