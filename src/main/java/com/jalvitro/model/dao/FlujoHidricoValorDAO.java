/*
 * Stores dated numeric values for hydric flows in flh_valor, where each row links through flh_id
 * to a flow and carries fhv_fecha and fhv_valor. Rows are found either by fhv_id or by the pair of
 * flow id and date; crearOActualizar uses that pair to update an existing value or insert a new
 * one, and the list overloads apply the single-row methods one element at a time. The filter-based
 * listar and contar reduce to the flow id alone. Dates are bound as SQL DATE and read back as
 * java.util.Date.
 */
package com.jalvitro.model.dao;

import com.jalvitro.model.db.FlujoHidricoValor;
import com.jalvitro.util.Utilidades;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FlujoHidricoValorDAO extends BaseDAO<FlujoHidricoValor, Long>{

	/**
	 * Inserts without an fhv_id so the database assigns it, then returns the row with the highest
	 * fhv_id; null for invalid input or when the insert does not affect exactly one row.
	 */
	@Override
	public FlujoHidricoValor crear(FlujoHidricoValor obj) throws Exception {

		if(obj==null)
			return null;

		if(obj.getFhId()==null || obj.getFhId()<=0)
			return null;

		if(obj.getFecha()==null)
			return null;

		int res=this.executeUpdate("INSERT INTO flh_valor (flh_id, fhv_fecha, fhv_valor) VALUES (?, ?, ?)",
						new Object[]{obj.getFhId(),
									 obj.getFecha(),
									 obj.getValor()},
						new Integer[]{Types.NUMERIC,
									  Types.DATE,
									  Types.DOUBLE});

		if(res==1)
			obj=this.executeQueryUnique("SELECT * FROM flh_valor WHERE fhv_id = (SELECT MAX(fhv_id) FROM flh_valor)", 
														    null, 
														    null);
		else
			obj=null;

		return obj;
	}

	/**
	 * Inserts each element independently and returns how many succeeded, so [a, b, c] with b
	 * invalid yields 2; -1 for a null or empty list. Rows inserted before a failing element
	 * remain.
	 */
	public int crear(List<FlujoHidricoValor> lista) throws Exception{
		
		if(lista==null || lista.isEmpty())
			return -1;
		
		int count=0;
		
		for(FlujoHidricoValor obj:lista){
			if(this.crear(obj)!=null)
				++count;
		}
		
		return count;
		
	}
	
	/**
	 * Updates date and value of the row whose fhv_id is obj.getId(); flh_id is checked but not
	 * written. Returns the affected-row count, or -1 on invalid input.
	 */
	@Override
	public int actualizar(FlujoHidricoValor obj) throws Exception {
		
		if(obj==null)
			return -1;
		
		if(obj.getFhId()==null || obj.getFhId()<=0)
			return -1;
		
		if(obj.getFecha()==null)
			return -1;
		
		int res=this.executeUpdate("UPDATE flh_valor SET fhv_fecha = ?, fhv_valor = ? WHERE fhv_id = ?",
				   					new Object[]{obj.getFecha(),
							 		 			 obj.getValor(),
							 		 			 obj.getId()},
							 		 new Integer[]{Types.DATE,
												   Types.DOUBLE,
												   Types.NUMERIC});
		
		return res;
	}

	/**
	 * Upsert keyed by (fhId, fecha): a match lends its fhv_id to obj, which is then updated;
	 * otherwise a new row is inserted. Returns null when validation fails or the update touches no
	 * row.
	 */
	@Override
	public FlujoHidricoValor crearOActualizar(FlujoHidricoValor obj) throws Exception {
		
		if(obj==null)
			return null;
		
		if(obj.getFhId()==null || obj.getFhId()<=0)
			return null;
		
		if(obj.getFecha()==null)
			return null;
		
		FlujoHidricoValor tmp=this.leer(obj.getFhId(), obj.getFecha());
		
		if(tmp!=null && tmp.getFhId()>0){
			obj.setId(tmp.getId());
			if(this.actualizar(obj)<1)
				obj=null;
		}
		else
			obj=this.crear(obj);
		
		return obj;
	}
	
	/**
	 * The result keeps the input order and size, holding null for each element that failed, so
	 * callers must check entries one by one.
	 */
	public List<FlujoHidricoValor> crearOActualizar(List<FlujoHidricoValor> lista) throws Exception {

		if(lista==null || lista.isEmpty())
			return null;

		List<FlujoHidricoValor> aux=new ArrayList<FlujoHidricoValor>();

		for(FlujoHidricoValor obj:lista){
			aux.add(this.crearOActualizar(obj));
		}

		return aux;
	}
	
	@Override
	public int eliminar(Long id) throws Exception {
			
		if(id==null || id<=0)
			return -1;
		
		return this.executeUpdate("DELETE FROM flh_valor WHERE fhv_id = ?", 
								  new Object[]{id}, 
								  new Integer[]{Types.NUMERIC});
	}
	
	/**
	 * Deletes the value of one flow on one date; returns the deleted-row count, or -1 for invalid
	 * input.
	 */
	public int eliminar(long fhId, Date fecha) throws Exception {
		
		if(fhId<=0)
			return -1;
		
		if(fecha==null)
			return -1;
		
		return this.executeUpdate("DELETE FROM flh_valor WHERE flh_id = ? AND fhv_fecha = ?", 
								  new Object[]{fhId,fecha}, 
								  new Integer[]{Types.NUMERIC,
												Types.DATE});
	}
	
	/**
	 * BETWEEN includes both ends, so values dated exactly fechaIni or fechaFin are deleted too.
	 */
	public int eliminar(long fhId, Date fechaIni, Date fechaFin) throws Exception{
		
		if(fhId<=0)
			return -1;
		
		if(fechaIni==null||fechaFin==null)
			return -1;
				
		return this.executeUpdate("DELETE FROM flh_valor WHERE flh_id = ? AND fhv_fecha BETWEEN ? AND ?", 
				  				   new Object[]{fhId,fechaIni,fechaFin}, 
				  				   new Integer[]{Types.NUMERIC,
				  				   				 Types.DATE,
				  				   				 Types.DATE});
	}
	
	@Override
	public FlujoHidricoValor leer(Long id) throws Exception {
				
		if(id==null || id<=0)
			return null;
		
		return this.executeQueryUnique("SELECT * FROM flh_valor WHERE fhv_id = ?", 
								  					       new Object[]{id}, 
								  					       new Integer[]{Types.NUMERIC});
	}
	
	/**
	 * Natural-key lookup used by crearOActualizar; fhv_fecha is compared as an SQL DATE.
	 */
	public FlujoHidricoValor leer(long fhId, Date fecha) throws Exception {
		
		if(fhId<=0)
			return null;
		
		if(fecha==null)
			return null;
		
		FlujoHidricoValor obj=this.executeQueryUnique("SELECT * FROM flh_valor " +
																		   "WHERE flh_id = ? AND fhv_fecha = ?", 
																		   new Object[]{fhId,fecha}, 
																		   new Integer[]{Types.NUMERIC,
																			  			 Types.DATE});
		
		return obj;
	}

	/**
	 * Values of one flow in no declared order, since the query has no ORDER BY; null for flhId <=
	 * 0.
	 */
	public List<FlujoHidricoValor> listar(long flhId) throws Exception {
		
		if(flhId<=0)
			return null;
		
		return this.executeQueryList("SELECT * FROM flh_valor WHERE flh_id = ?", 
															   new Object[]{flhId}, 
															   new Integer[]{Types.NUMERIC}, 
															   false);
	}
	
	/**
	 * Only the filter's fhId is used; every other field is ignored.
	 */
	@Override
	public List<FlujoHidricoValor> listar(FlujoHidricoValor filtro) throws Exception {
				
		return this.listar(filtro.getFhId().longValue());
	}
	
	public long contar(long flhId) throws Exception {

		if(flhId<=0)
			return -1;
		
		return this.executeQueryCount("SELECT count(*) FROM flh_valor WHERE flh_id = ?", 
									   new Object[]{flhId}, 
									   new Integer[]{Types.NUMERIC});
	}
	
	/**
	 * Counts by the filter's fhId alone, giving -1 when it is not positive.
	 */
	@Override
	public long contar(FlujoHidricoValor filtro) throws Exception {
		
		return this.contar(filtro.getFhId().longValue());
	}

	/**
	 * Maps the first row, copying the SQL date into a new java.util.Date through getTime(); null
	 * for an empty set or after a logged error.
	 */
	@Override
	protected FlujoHidricoValor doUnique(ResultSet rs) {
		FlujoHidricoValor obj=null;
		
		try {
			
			if(rs.first()){
				
				obj=new FlujoHidricoValor();
				obj.setId(rs.getLong("FHV_ID"));
				obj.setFhId(rs.getLong("FLH_ID"));
				obj.setFecha(new Date(rs.getDate("FHV_FECHA").getTime()));
				obj.setValor(rs.getDouble("FHV_VALOR"));
			}
			
			return obj;
			
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			return null;
		}
		
		
	}

	/**
	 * Rewinds and maps every row in query order; returns null instead of a partial list on any
	 * error.
	 */
	@Override
	protected List<FlujoHidricoValor> doList(ResultSet rs) {
	
		List<FlujoHidricoValor> res=new ArrayList<FlujoHidricoValor>();
		
		try {
			rs.beforeFirst();
			
			while(rs.next()){
								
				FlujoHidricoValor obj=new FlujoHidricoValor();
				obj.setId(rs.getLong("FHV_ID"));
				
				obj.setFhId(rs.getLong("FLH_ID"));
				obj.setFecha(new Date(rs.getDate("FHV_FECHA").getTime()));
				obj.setValor(rs.getDouble("FHV_VALOR"));
								
				res.add(obj);
			}
			
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			return null;
		}
				
		return res;
			
	}

}
