package com.jalvitro.model.dao;

import com.jalvitro.model.db.Cdc;
import com.jalvitro.util.Utilidades;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO de la tabla de cálculos de proyectos: -CDC
 * 
 */
public class CdcDAO extends BaseDAO<Cdc, Long>{

	
	@Override
	public Cdc leer(Long id) throws Exception {
		return null;
	}
	
	/**
	 * Lee el cálculo de cdc para un proyecto registrado a partir de los identificadores suministrados. 
	 * @param id			identificador de proyecto
	 * @param varCalculo	variable de cálculo
	 * @return				cálculo encontrado, o null
	 * @throws Exception
	 */
	 public Cdc leer(Long id,String varCalculo) throws Exception{
		 // Here id is the project id, not cdc_id. A calculation is found by project and variable.
		 if( (id == null) || (id <= 0) )
				return null;
		 if( (varCalculo == null) || (varCalculo.length() <= 0) )
				return null;
		
		 return executeQueryUnique(
					"SELECT * FROM cdc WHERE pro_id = ? AND cdc_var = ?",
					new Object[]{ id,varCalculo },
				new Integer[] { Types.NUMERIC, Types.VARCHAR }); 
	 }

	@Override
	public List<Cdc> listar(Cdc filtro) throws Exception {
		return null;
	}

	@Override
	public long contar(Cdc filtro) throws Exception {
		return 0;
	}

	@Override
	public Cdc crear(Cdc obj) throws Exception {
		if( obj == null )
			return null;

		if( (obj.getProId() == null) || (obj.getProId() <= 0) )
			return null;
		// cdc_id is left out of the insert, so the database assigns it.
		obj.setId(null);
		// Types follow the column order: pro_id NUMERIC, cdc_var VARCHAR, almsuelo_ini NUMERIC.
		int res = executeUpdate("INSERT INTO cdc (pro_id, cdc_var, almsuelo_ini) VALUES (?, ?, ?)",
				new Object[]{ obj.getProId(),obj.getHojaCDC(),obj.getAlm_suelo() },
				new Integer[] { Types.NUMERIC, Types.VARCHAR, Types.NUMERIC });
		// On success, the row with the highest cdc_id is reloaded and returned. A failed insert
		// returns the input with its id still null.
		if( res <= 0 )
			obj.setId(null);
		else
			obj = executeQueryUnique(
					"SELECT * FROM cdc WHERE cdc_id = (SELECT max(cdc_id) FROM cdc)",
					null, null);
		return obj;
	}

	@Override
	public int actualizar(Cdc obj) throws Exception {
		return 0;
	}
	
	@Override
	public Cdc crearOActualizar(Cdc obj) throws Exception {
		return null;
	}

	@Override
	public int eliminar(Long id) throws Exception {
		if( (id != null) && (id > 0) )
		{
			// Despite the parameter name, this deletes by pro_id and removes every calculation of
			// the project.
			return executeUpdate(
					"DELETE FROM cdc WHERE pro_id = ?",
					new Object[] { id },
					new Integer[] { Types.NUMERIC });
		}
		return -1;
	}
	
	/**
	 * Borra un cdc
	 * @param id	identificador de proyecto
	 * @param var	variable de cálculo
	 * @return		filas borradas, o -1 si los datos no son válidos
	 * @throws Exception
	 */
	public int eliminar(Long id, String var) throws Exception{
		// Both a positive project id and a non-empty variable are required. Otherwise -1 is
		// returned without deleting anything.
		if( (id != null) && (id > 0) )
		{
			if(var == null || var.length()==0){
				return -1;
			}
			return executeUpdate(
					"DELETE FROM cdc WHERE pro_id = ? AND cdc_var = ?",
					new Object[] { id,var },
					new Integer[] { Types.NUMERIC,Types.VARCHAR });
		}
		return -1;
	}

	@Override
	protected Cdc doUnique(ResultSet rs) {
		Cdc obj = null;
		try
		{
			// Null means either no row or a read error, which is logged.
			if( !rs.next() )
				return null;
			obj = new Cdc();
			obj.setId(rs.getLong("CDC_ID"));
			obj.setProId(rs.getLong("PRO_ID"));
			obj.setHojaCDC(rs.getString("CDC_VAR"));
			obj.setAlm_suelo(rs.getDouble("ALMSUELO_INI"));
		} catch( Exception e )
		{
			Utilidades.writeInLogs(e);
			return null;
		}
		return obj;
	}

	@Override
	protected List<Cdc> doList(ResultSet rs) {
		List<Cdc> res = new ArrayList<Cdc>();
		Cdc obj;
		try
		{
			while( rs.next() )
			{
				obj = new Cdc();
				obj.setId(rs.getLong("CDC_ID"));
				obj.setProId(rs.getLong("PRO_ID"));
				obj.setHojaCDC(rs.getString("CDC_VAR"));
				obj.setAlm_suelo(rs.getDouble("ALMSUELO_INI"));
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
