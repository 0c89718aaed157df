/*
 * Maps rows of acu_cdc, each holding an initial value for one aquifer within one calculation,
 * keyed by cdc_id and acu_id together. The working methods are the two-key read, the insert, the
 * delete and the row mapping; the other overrides return null or 0 without touching the database.
 */
package com.jalvitro.model.dao;

import com.jalvitro.model.db.CdcAcuifero;
import com.jalvitro.util.Utilidades;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class CdcAcuiferoDAO extends BaseDAO<CdcAcuifero, Long> {

	@Override
	public CdcAcuifero leer(Long id) throws Exception {
		return null;
	}
	
	/**
	 * Devuelve un acuífero con el valor insertado para el cálculo del cdc.
	 * @param cdc_id	identificador del cdc
	 * @param acui_id	identificador del acuífero
	 * @return			acuífero encontrado, o null
	 * @throws Exception
	 */
	 public CdcAcuifero leer(Long cdc_id, Long acui_id) throws Exception{
		 // Both keys must be positive; otherwise the method returns null without a query.
		 if( (cdc_id == null) || (cdc_id <= 0) )
				return null;
		 if( (acui_id == null) || (acui_id <= 0) )
				return null;
		
		 // The pair cdc_id and acu_id selects a single row.
		 return executeQueryUnique(
					"SELECT * FROM acu_cdc WHERE cdc_id = ? AND acu_id = ?",
					new Object[]{ cdc_id, acui_id },
				new Integer[] { Types.NUMERIC, Types.NUMERIC }); 
	 }

	@Override
	public List<CdcAcuifero> listar(CdcAcuifero filtro) throws Exception {
		return null;
	}

	@Override
	public long contar(CdcAcuifero filtro) throws Exception {
		return 0;
	}

	@Override
	public CdcAcuifero crear(CdcAcuifero obj) throws Exception {
		if( obj == null )
			return null;

		if( (obj.getAcuId() == null) || (obj.getAcuId() <= 0) )
			return null;
		if( (obj.getCdcId() == null) || (obj.getCdcId() <= 0) )
			return null;
		// The keys come from the caller, since the INSERT supplies both cdc_id and acu_id.
		int res = executeUpdate("INSERT INTO acu_cdc (cdc_id, acu_id, acu_valor_ini) VALUES (?, ?, ?)",
										new Object[]{ obj.getCdcId(), obj.getAcuId(), obj.getValor() },
										new Integer[] { Types.NUMERIC, Types.NUMERIC,Types.NUMERIC });
		// If no row is inserted, the cdc id on the returned object is cleared, which marks the
		// failure. Otherwise the object is replaced by the row re-read by its two keys.
		if( res <= 0 ){
			System.out.println("la insercion no se ha podido hacer");
			obj.setCdcId(null);
		}else{
			System.out.println("BIEN LA INSERCION ERROR DESPUES");
			obj = executeQueryUnique(
					"SELECT * FROM acu_cdc WHERE cdc_id = ? AND acu_id = ?",
					new Object[]{ obj.getCdcId(), obj.getAcuId() },
					new Integer[] { Types.NUMERIC, Types.NUMERIC });
		}
		return obj;
	}

	@Override
	public int actualizar(CdcAcuifero obj) throws Exception {
		return 0;
	}

	@Override
	public CdcAcuifero crearOActualizar(CdcAcuifero obj) throws Exception {
		return null;
	}

	@Override
	public int eliminar(Long id) throws Exception {
		// Only cdc_id is matched, so every aquifer row of that calculation is deleted.
		if( (id != null) && (id > 0) )
		{
			return executeUpdate(
					"DELETE FROM acu_cdc WHERE cdc_id = ?",
					new Object[] { id },
					new Integer[] { Types.NUMERIC });
		}
		return -1;
	}

	@Override
	protected CdcAcuifero doUnique(ResultSet rs) {
		// No row and any read error both give null; the error is logged.
		CdcAcuifero obj = null;
		try
		{
			if( !rs.next() )
				return null;
			obj = new CdcAcuifero();
			obj.setCdcId(rs.getLong("CDC_ID"));
			obj.setAcuId(rs.getLong("ACU_ID"));
			obj.setValor(rs.getDouble("ACU_VALOR_INI"));
		} catch( Exception e )
		{
			Utilidades.writeInLogs(e);
			return null;
		}
		return obj;
	}

	@Override
	protected List<CdcAcuifero> doList(ResultSet rs) {
		List<CdcAcuifero> res = new ArrayList<CdcAcuifero>();
		CdcAcuifero obj;
		try
		{
			while( rs.next() )
			{
				obj = new CdcAcuifero();
				obj.setCdcId(rs.getLong("CDC_ID"));
				obj.setAcuId(rs.getLong("ACU_ID"));
				obj.setValor(rs.getDouble("ACU_VALOR_INI"));
				res.add(obj);
			}
		} catch( Exception e )
		{
			Utilidades.writeInLogs(e);
			return null;
		}
		return res;
	}

}
