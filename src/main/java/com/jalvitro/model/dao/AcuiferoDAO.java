package com.jalvitro.model.dao;

import com.jalvitro.model.db.Acuifero;
import com.jalvitro.util.Utilidades;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the acuifero table. Rejected input never throws: create and read methods return
 * null, update and delete methods return -1.
 */
public class AcuiferoDAO extends BaseDAO<Acuifero, Long> {

	@Override
	public Acuifero crear(Acuifero obj) throws Exception {

		// An aquifer needs a positive project id and a non-empty name and type; otherwise nothing
		// is inserted and null is returned.
		if(obj == null)
			return null;

		if(obj.getProId() == null || obj.getProId() <= 0)
			return null;

		if(obj.getNombre() == null || "".equals(obj.getNombre()))
			return null;

		if(obj.getTipo() == null || "".equals(obj.getTipo()))
			return null;

		//Insertar los datos.
		obj.setId(null);
		// The id is sent as NULL and cleared on the object, so the stored id is only known after
		// reading the row back.
		int res = this.executeUpdate(
				"INSERT INTO acuifero (acu_id, pro_id, acu_nombre, acu_tipo, acu_superficie, acu_porosidad, acu_valorinicial) "
				+ "VALUES (NULL, ?, ?, ?, ?, ?, ?)", 
				new Object[]{obj.getProId(), obj.getNombre(), obj.getTipo(), obj.getSuperficie(), obj.getPorosidad(), obj.getValorinicial()}, 
				new Integer[]{Types.NUMERIC, Types.VARCHAR, Types.VARCHAR, Types.DOUBLE, Types.NUMERIC, Types.DOUBLE});

		//Comprobar si se ha insertado el registro.
		if(res <= 0)
			obj.setId(null);
		else {
			//Leer el registro insertado.
			obj = this.executeQueryUnique(
					"SELECT * FROM acuifero WHERE acu_id = (SELECT max(acu_id) FROM acuifero)",
					null, null);
		}

		// On success this is a new object holding the row with the highest acu_id, not the
		// argument; on failure it is the argument with a null id.
		return obj;
	}

	@Override
	public int actualizar(Acuifero obj) throws Exception {

		if(obj == null)
			return -1;

		if(obj.getId() == null || obj.getId() <= 0)
			return -1;

		// pro_id is checked but never written, so an update cannot move an aquifer to another
		// project.
		if(obj.getProId() == null || obj.getProId() <= 0)
			return -1;

		if(obj.getNombre() == null || "".equals(obj.getNombre()))
			return -1;

		if(obj.getTipo() == null || "".equals(obj.getTipo()))
			return -1;

		//Actualizar el registro.
		int res = this.executeUpdate(
				"UPDATE acuifero SET acu_nombre = ?, acu_tipo = ?, acu_superficie = ?, acu_porosidad = ?, acu_valorinicial = ? "
				+ "WHERE acu_id = ?", 
				new Object[]{obj.getNombre(), obj.getTipo(), obj.getSuperficie(), obj.getPorosidad(), obj.getValorinicial(), obj.getId()}, 
				new Integer[]{Types.VARCHAR, Types.VARCHAR, Types.DOUBLE, Types.NUMERIC, Types.DOUBLE, Types.NUMERIC});

		return res;
	}

	@Override
	public Acuifero crearOActualizar(Acuifero obj) throws Exception {
		if(obj == null)
			return null;

		if(obj.getProId() == null || obj.getProId() <= 0)
			return null;

		if(obj.getNombre() == null || "".equals(obj.getNombre()))
			return null;

		if(obj.getTipo() == null || "".equals(obj.getTipo()))
			return null;

		// Any incoming id is ignored; the existing row is found by project, name and type, which
		// act together as the key here.
		obj.setId(null);

		//Comprobar si existe el acuífero.
		Acuifero tmp = this.leer(obj.getProId(), obj.getNombre(), obj.getTipo());

		//En función de si existe o no.
		if(tmp == null || tmp.getId() <= 0) {
			//Crear el acuífero.
			obj = this.crear(obj);
		}
		else {
			//Actualizar el acuífero
			obj.setId(tmp.getId());
			// A failed update yields null, as a failed insert does.
			if(this.actualizar(obj) < 1)
				obj = null;
		}

		return obj;
	}

	@Override
	public int eliminar(Long id) throws Exception {

		if(id == null || id <= 0)
			return -1;

		//Eliminar el registro.
		return this.executeUpdate("DELETE FROM acuifero WHERE acu_id = ?", 
				new Object[]{id}, new Integer[]{Types.NUMERIC});
	}

	/**
	 * Elimina todos los acuíferos de un proyecto.
	 * @param proId Id del proyecto.
	 * @return		Número de registros eliminados.
	 */
	public int eliminarPorProyecto(long proId) throws Exception {
		// A non-positive project id deletes nothing and returns -1.
		if(proId <= 0)
			return -1;

		//Eliminar el registro.
		return this.executeUpdate("DELETE FROM acuifero WHERE pro_id = ?", 
				new Object[]{proId}, new Integer[]{Types.NUMERIC});
	}

	@Override
	public Acuifero leer(Long id) throws Exception {
		//Comprobar id.
		if(id == null || id <= 0)
			return null;

		Acuifero obj = this.executeQueryUnique("SELECT * FROM acuifero WHERE acu_id = ?",
				new Object[]{id}, new Integer[]{Types.NUMERIC});

		return obj;
	}
	
	/**
	 * Lee un acuífero por su nombre.
	 * 
	 * @param proId  Id del proyecto.
	 * @param nombre Nombre del acuífero.
	 * @param tipo	 Tipo.
	 * @return		 Acuífero leído o null si no se encuentra.
	 * @throws Exception Error al operar con la BD.
	 */
	private Acuifero leer(Long proId, String nombre, String tipo) throws Exception {

		//Comprobar id.
		if(proId == null || proId <= 0)
			return null;

		//Comprobar nombre.
		if(nombre == null || "".equals(nombre))
			return null;

		//Comprobar tipo.
		if(tipo == null || "".equals(tipo))
			return null;

		//Leer acuífero.
		Acuifero obj = this.executeQueryUnique("SELECT * FROM acuifero WHERE pro_id = ? "
				+ "AND acu_nombre = ? AND acu_tipo = ?", new Object[]{proId, nombre, tipo},
				new Integer[]{Types.NUMERIC, Types.VARCHAR, Types.VARCHAR});

		return obj;
	}

	/**
	 * Lista todos los acuíferos de un proyecto.
	 * @param proId Id del proyecto.
	 * @return		Lista de acuíferos del proyecto.
	 * @throws Exception Error al operar con la BD.
	 */
	public List<Acuifero> listar(long proId) throws Exception {

		//Comprobar proId.
		if(proId <= 0)
			return null;

		//Crear un objeto filtro.
		Acuifero obj = new Acuifero();
		// Only the project id is set, so the listing is filtered by project alone and ordered by
		// acu_id.
		obj.setProId(proId);

		//Consultar con el filtro.
		return this.listar(obj);
	}

	/**
	 * Each field adds a condition only when set: ids must be positive and strings non-empty, and a
	 * null filter lists every row. WHERE 1=1 lets every condition start with AND. Values and JDBC
	 * types are appended in the same order so each stays paired with its placeholder.
	 */
	@Override
	public List<Acuifero> listar(Acuifero filtro) throws Exception {

		//Crear la SQL personalizada.
		StringBuilder sql = new StringBuilder("SELECT * FROM acuifero WHERE 1=1");
		List<Object> params = new ArrayList<Object>();
		List<Integer> tipos = new ArrayList<Integer>();

		//Aplicar el filtro.
		if(filtro != null) {
			if(filtro.getId() != null && filtro.getId() > 0) {
				sql.append(" AND acu_id = ?");
				params.add(filtro.getId());
				tipos.add(Types.NUMERIC);
			}
			if(filtro.getProId() != null && filtro.getProId() > 0) {
				sql.append(" AND pro_id = ?");
				params.add(filtro.getProId());
				tipos.add(Types.NUMERIC);
			}
			if(filtro.getNombre() != null && !"".equals(filtro.getNombre())) {
				sql.append(" AND acu_nombre = ?");
				params.add(filtro.getNombre());
				tipos.add(Types.VARCHAR);
			}
			if(filtro.getTipo() != null && !"".equals(filtro.getTipo())) {
				sql.append(" AND acu_tipo = ?");
				params.add(filtro.getTipo());
				tipos.add(Types.VARCHAR);
			}
		}

		//Ordenar
		sql.append(" ORDER BY acu_id");

		//Crear array con los valores de los parámetros y comprobar si hay parámetros.
		Object[] nombresParam = null;
		// Without conditions, null arrays are passed instead of empty ones.
		if(!params.isEmpty())
			nombresParam = params.toArray();

		//Crear array con los tipos de los parámetros y comprobar si hay parámetros.
		Integer[] tiposParam = null;
		if(!tipos.isEmpty()) {
			tiposParam = new Integer[tipos.size()];
			tipos.toArray(tiposParam);
		}

		//Vaciar listas.
		params.clear();
		params = null;
		tipos.clear();
		tipos = null;

		//Ejecutar la SQL personalizada.
		return this.executeQueryList(sql.toString(), nombresParam, tiposParam, false);
	}

	/**
	 * Same conditions as listar, without ordering.
	 */
	@Override
	public long contar(Acuifero filtro) throws Exception {

		//Crear la SQL personalizada.
		StringBuilder sql = new StringBuilder("SELECT count(*) FROM acuifero WHERE 1=1");
		List<Object> params = new ArrayList<Object>();
		List<Integer> tipos = new ArrayList<Integer>();

		//Aplicar el filtro.
		if(filtro != null) {
			if(filtro.getId() != null && filtro.getId() > 0) {
				sql.append(" AND acu_id = ?");
				params.add(filtro.getId());
				tipos.add(Types.NUMERIC);
			}
			if(filtro.getProId() != null && filtro.getProId() > 0) {
				sql.append(" AND pro_id = ?");
				params.add(filtro.getProId());
				tipos.add(Types.NUMERIC);
			}
			if(filtro.getNombre() != null && !"".equals(filtro.getNombre())) {
				sql.append(" AND acu_nombre = ?");
				params.add(filtro.getNombre());
				tipos.add(Types.VARCHAR);
			}
			if(filtro.getTipo() != null && !"".equals(filtro.getTipo())) {
				sql.append(" AND acu_tipo = ?");
				params.add(filtro.getTipo());
				tipos.add(Types.VARCHAR);
			}
		}

		//Crear array con los valores de los parámetros y comprobar si hay parámetros.
		Object[] nombresParam = null;
		if(!params.isEmpty())
			nombresParam = params.toArray();

		//Crear array con los tipos de los parámetros y comprobar si hay parámetros.
		Integer[] tiposParam = null;
		if(!tipos.isEmpty()) {
			tiposParam = new Integer[tipos.size()];
			tipos.toArray(tiposParam);
		}

		//Vaciar listas.
		params.clear();
		params = null;
		tipos.clear();
		tipos = null;

		//Ejecutar la SQL personalizada.
		return this.executeQueryCount(sql.toString(), nombresParam, tiposParam);
	}

	/**
	 * Cuenta los acuíferos de un proyecto.
	 * @param idProyecto Id del proyecto.
	 * @return			 Número de acuíferos existentes.
	 * @throws Exception Error al operar con la BD.
	 */
	public long contar(long idProyecto) throws Exception {

		//Query personalizada.
		String sql = "SELECT count(*) FROM acuifero WHERE pro_id = ?";

		//Ejecutar query y devolver el resultado.
		return this.executeQueryCount(sql, new Object[]{idProyecto}, new Integer[]{Types.NUMERIC});
	}

	@Override
	protected Acuifero doUnique(ResultSet rs) {
		Acuifero obj = null;

		// rs.first() needs a scrollable ResultSet; on a forward-only one it throws, which ends
		// here as a logged error and null. Only the first row is mapped.
		try {
			//Comprobar si se ha encontrado un registro.
			if(rs.first()) {
				obj = new Acuifero();

				//Asignar los datos.
				obj.setId(rs.getLong("ACU_ID"));
				obj.setProId(rs.getLong("PRO_ID"));
				obj.setNombre(rs.getString("ACU_NOMBRE"));
				obj.setTipo(rs.getString("ACU_TIPO"));
				// getDouble maps SQL NULL to 0.0, so a missing surface or initial value reads back
				// as zero.
				obj.setSuperficie(rs.getDouble("ACU_SUPERFICIE"));
				// Porosity is read as an int.
				obj.setPorosidad(rs.getInt("ACU_POROSIDAD"));
				obj.setValorinicial(rs.getDouble("ACU_VALORINICIAL"));
			}
		} catch(Exception e) {
			Utilidades.writeInLogs(e);
			obj = null;
		}
		return obj;
	}

	@Override
	protected List<Acuifero> doList(ResultSet rs) {
		List<Acuifero> res = new ArrayList<Acuifero>();

		// The cursor is rewound so every row is listed even if it has already moved; on any error
		// the partial list is dropped and null returned.
		try {
			//Recorrer todos los registros encontrados y añadirlos a la lista.
			rs.beforeFirst();
			while(rs.next()) {
				Acuifero obj = new Acuifero();

				//Asignar los datos.
				obj.setId(rs.getLong("ACU_ID"));
				obj.setProId(rs.getLong("PRO_ID"));
				obj.setNombre(rs.getString("ACU_NOMBRE"));
				obj.setTipo(rs.getString("ACU_TIPO"));
				obj.setSuperficie(rs.getDouble("ACU_SUPERFICIE"));
				obj.setPorosidad(rs.getInt("ACU_POROSIDAD"));
				obj.setValorinicial(rs.getDouble("ACU_VALORINICIAL"));
				res.add(obj);
			}
		} catch(Exception e) {
			res = null;
			Utilidades.writeInLogs(e);
		}

		return res;
	}
}
