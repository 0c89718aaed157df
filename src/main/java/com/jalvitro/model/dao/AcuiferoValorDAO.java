package com.jalvitro.model.dao;

import com.jalvitro.model.db.AcuiferoValor;
import com.jalvitro.util.Utilidades;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Data access for acuifero_valor, the dated values of an aquifer, looked up by acu_id and
 * acv_fecha. Rejected input returns null or -1 rather than throwing.
 */
public class AcuiferoValorDAO extends BaseDAO<AcuiferoValor, Long> {

	@Override
	public AcuiferoValor crear(AcuiferoValor obj) throws Exception {

		if(obj == null)
			return null;

		if(obj.getAcuId() == null || obj.getAcuId() <= 0)
			return null;

		if(obj.getFecha() == null)
			return null;

		//Insertar los datos.
		int res = this.executeUpdate(
				"INSERT INTO acuifero_valor (acv_id, acu_id, acv_fecha, acv_valor) "
				+ "VALUES (NULL, ?, ?, ?)", 
				new Object[]{obj.getAcuId(), obj.getFecha(), obj.getValor()}, 
				new Integer[]{Types.NUMERIC, Types.DATE, Types.DOUBLE});

		//Comprobar si se ha insertado el registro.
		if(res == 1) {
			//Leer el registro insertado.
			obj = this.executeQueryUnique(
					"SELECT * FROM acuifero_valor WHERE acv_id = (SELECT MAX(acv_id) FROM acuifero_valor)",
					null, null);
		}
		else
			obj = null;

		// Only exactly one inserted row counts as success; the result is then the row with the
		// highest acv_id, read back as a new object, and null otherwise.
		return obj;
	}

	/**
	 * Crea los valores proporcionados.
	 * @param lista Valores a crear.
	 * @return		Número de valores insertados.
	 * @throws Exception Error al operar la BD.
	 */
	public int crear(List<AcuiferoValor> lista) throws Exception {

		// A null or empty list gives -1, distinct from 0, which means none of the given values was
		// inserted.
		if(lista == null || lista.isEmpty())
			return -1;

		int count = 0;
		//Crear objeto a objeto.
		for(AcuiferoValor obj : lista) {
			// Each value is inserted with its own call; rejected or failed entries are skipped and
			// not counted.
			if(this.crear(obj) != null)
				++count;
		}

		return count;
	}

	@Override
	public int actualizar(AcuiferoValor obj) throws Exception {

		if(obj == null)
			return -1;

		// acu_id is checked but not written; only the date and value of the row with this id
		// change.
		if(obj.getId() == null || obj.getId() <= 0)
			return -1;

		if(obj.getAcuId() == null || obj.getAcuId() <= 0)
			return -1;

		if(obj.getFecha() == null)
			return -1;

		//Actualizar el registro.
		int res = this.executeUpdate(
				"UPDATE acuifero_valor SET acv_fecha = ?, acv_valor = ? "
				+ "WHERE acv_id = ?", 
				new Object[]{obj.getFecha(), obj.getValor(), obj.getId()}, 
				new Integer[]{Types.DATE, Types.DOUBLE, Types.NUMERIC});

		return res;
	}

	@Override
	public AcuiferoValor crearOActualizar(AcuiferoValor obj) throws Exception {
		// An existing row is looked up by aquifer and date; if none is found the value is
		// inserted, otherwise the row is updated.
		if(obj == null)
			return null;

		if(obj.getAcuId() == null || obj.getAcuId() <= 0)
			return null;

		if(obj.getFecha() == null)
			return null;

		//Comprobar si existe el registro.
		AcuiferoValor tmp = this.leer(obj.getAcuId(), obj.getFecha());

		//En función de si existe o no.
		if(tmp == null || tmp.getAcuId() <= 0 || tmp.getFecha() == null)
			//Crear el valor.
			obj = this.crear(obj);
		else {
			//Actualizar el valor
			obj.setId(tmp.getId());
			if(this.actualizar(obj) < 1)
				obj = null;
		}

		return obj;
	}

	/**
	 * Crea o actualiza los valores proporcionados.
	 * @param lista Valores a procesar.
	 * @throws Exception Error al operar con la BD.
	 */
	public List<AcuiferoValor> crearOActualizar(List<AcuiferoValor> lista) throws Exception {

		// A null or empty list is returned unchanged.
		if(lista == null || lista.isEmpty())
			return lista;

		// One result per input, in the same order, with null where that entry was rejected or
		// failed.
		List<AcuiferoValor> aux = new ArrayList<AcuiferoValor>();
		//Objeto a objeto.
		for(AcuiferoValor obj : lista) {
			aux.add(this.crearOActualizar(obj));
		}

		return aux;
	}

	@Override
	public int eliminar(Long id) throws Exception {

		if(id == null || id <= 0)
			return -1;

		//Eliminar el registro.
		return this.executeUpdate("DELETE FROM acuifero_valor WHERE acv_id = ?", 
				new Object[]{id}, new Integer[]{Types.NUMERIC});
	}

	/**
	 * Elimina todos los registros de un acuífero para una fecha.
	 * @param acuId		 Id del acuífero.
	 * @param fecha		 Fecha a eliminar.
	 * @return			 Número de registros eliminados.
	 * @throws Exception Error al operar con la BD.
	 */
	public int eliminar(long acuId, Date fecha) throws Exception {
		// Deletes every value of the aquifer on that date; a non-positive id returns -1.
		if(acuId <= 0)
			return -1;

		//Eliminar el registro.
		return this.executeUpdate("DELETE FROM acuifero_valor WHERE acu_id = ? AND acv_fecha = ?", 
				new Object[]{acuId, fecha}, new Integer[]{Types.NUMERIC, Types.DATE});
	}

	/**
	 * Elimina los registros en un rango de fechas.
	 * @param acuId Id del acuífero.
	 * @param fechaIni Fecha de inicio.
	 * @param fechaFin Fecha de fin.
	 * @return			 Número de registros eliminados.
	 * @throws Exception Error al operar con la BD.
	 */
	public int eliminar(long acuId, Date fechaIni, Date fechaFin) throws Exception {
		if(acuId <= 0)
			return -1;

		// Both ends are required. BETWEEN is inclusive, so values dated exactly on fechaIni or
		// fechaFin are deleted too.
		if(fechaIni == null || fechaFin == null)
			return -1;

		//Eliminar el registro.
		return this.executeUpdate("DELETE FROM acuifero_valor WHERE acu_id = ? AND acv_fecha BETWEEN ? AND ?", 
				new Object[]{acuId, fechaIni, fechaFin}, new Integer[]{Types.NUMERIC, Types.DATE, Types.DATE});
	}

	@Override
	public AcuiferoValor leer(Long id) throws Exception {
		//Comprobar id.
		if(id == null || id <= 0)
			return null;

		AcuiferoValor obj = this.executeQueryUnique("SELECT * FROM acuifero_Valor WHERE acv_id = ?",
				new Object[]{id}, new Integer[]{Types.NUMERIC});

		return obj;
	}

	/**
	 * Lee un registro según id de acuífero y fecha.
	 * 
	 * @param acuId Id del acuífero.
	 * @param fecha Fecha.
	 * @return		Registro leído.
	 * @throws Exception Error al operar con la BD.
	 */
	public AcuiferoValor leer(long acuId, Date fecha) throws Exception {

		//Comprobar id.
		if(acuId <= 0)
			return null;

		// When several rows share the date, only the first one is mapped.
		AcuiferoValor obj = this.executeQueryUnique("SELECT * FROM acuifero_valor WHERE acu_id = ? AND acv_fecha = ?",
				new Object[]{acuId, fecha}, new Integer[]{Types.NUMERIC, Types.DATE});

		return obj;
	}

	/**
	 * Lista todos los registros del acuífero y cualquier valor.
	 * @param acuId Id del acuífero.
	 * @return		Lista de registros.
	 * @throws Exception Error al operar con la BD.
	 */
	public List<AcuiferoValor> listar(Long acuId) throws Exception {

		//Comprobar acuId.
		if(acuId == null || acuId <= 0)
			return null;

		//Consultar con el filtro.
		return this.executeQueryList("SELECT * FROM acuifero_valor WHERE acu_id = ?",
				new Object[]{acuId}, new Integer[]{Types.NUMERIC}, false);
	}

	/**
	 * Lista los valores del acuífero que tienen un valor mayor que cero.
	 * @param acuId Id del acuífero.
	 * @return		Lista de valores.
	 * @throws Exception Error al operar con la BD.
	 */
	public List<AcuiferoValor> listarConValor(Long acuId) throws Exception {

		//Comprobar acuId.
		if(acuId == null || acuId <= 0)
			return null;

		//Consultar con el filtro.
		return this.executeQueryList("SELECT * FROM acuifero_valor WHERE acu_id = ? "
				+ "AND (acv_valor IS NOT NULL AND acv_valor > 0.0)",
				new Object[]{acuId}, new Integer[]{Types.NUMERIC}, false);
	}

	/**
	 * Lista de todos los registros de un proyecto para una fecha.
	 * @param idProyecto Id del proyecto.
	 * @param fecha		 Fecha a listar
	 * @return			 Lista de registros obtenidos.
	 * @throws Exception Error al operar con la BD.
	 */
	public List<AcuiferoValor> listarFechaProyecto(Long idProyecto, Date fecha) throws Exception {

		//Comprobar datos.
		if(idProyecto == null || idProyecto <= 0)
			return null;

		// Covers every aquifer of the project on that date; both arguments are required.
		if(fecha == null)
			return null;

		//Consultar con el filtro.
		return this.executeQueryList("SELECT * FROM acuifero_valor WHERE acu_id IN"
				+ " (SELECT acu_id FROM acuifero WHERE pro_id = ?) AND acv_fecha = ?",
				new Object[]{idProyecto, fecha}, new Integer[]{Types.NUMERIC, Types.DATE}, false);
	}

	/**
	 * Filters only by aquifer and date, with no ordering; a null filter, or one with neither field
	 * set, lists every row.
	 */
	@Override
	public List<AcuiferoValor> listar(AcuiferoValor filtro) throws Exception {

		//Crear la SQL personalizada.
		StringBuilder sql = new StringBuilder("SELECT * FROM acuifero_valor WHERE 1=1");
		List<Object> params = new ArrayList<Object>();
		List<Integer> tipos = new ArrayList<Integer>();

		//Aplicar el filtro.
		if(filtro != null) {
			if(filtro.getAcuId() != null && filtro.getAcuId() > 0) {
				sql.append(" AND acu_id = ?");
				params.add(filtro.getAcuId());
				tipos.add(Types.NUMERIC);
			}
			if(filtro.getFecha() != null) {
				sql.append(" AND acv_fecha = ?");
				params.add(filtro.getFecha());
				tipos.add(Types.DATE);
			}
		}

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
	 * Cuenta los valores de un acuífero.
	 * @param acuId Id del acuífero.
	 * @return		Número de registros.
	 * @throws Exception Error al operar con la BD.
	 */
	public long contar(Long acuId) throws Exception {

		//Comprobar acuId.
		if(acuId == null || acuId <= 0)
			return 0;

		//Consultar con el filtro.
		return this.executeQueryCount("SELECT count(*) FROM acuifero_valor WHERE acu_id = ?",
				new Object[]{acuId}, new Integer[]{Types.NUMERIC});
	}

	/**
	 * Unlike listar, only acuId is applied here; a date in the filter does not narrow the count.
	 */
	@Override
	public long contar(AcuiferoValor filtro) throws Exception {

		//Crear la SQL personalizada.
		StringBuilder sql = new StringBuilder("SELECT count(*) FROM acuifero_valor WHERE 1=1");
		List<Object> params = new ArrayList<Object>();
		List<Integer> tipos = new ArrayList<Integer>();

		//Aplicar el filtro.
		if(filtro != null) {
			if(filtro.getAcuId() != null && filtro.getAcuId() > 0) {
				sql.append(" AND acu_id = ?");
				params.add(filtro.getAcuId());
				tipos.add(Types.NUMERIC);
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

	@Override
	protected AcuiferoValor doUnique(ResultSet rs) {
		AcuiferoValor obj = null;

		// rs.first() needs a scrollable ResultSet; on any error the result is logged and null
		// returned.
		try {
			//Comprobar si se ha encontrado un registro.
			if(rs.first()) {
				obj = new AcuiferoValor();

				//Asignar los datos.
				obj.setId(rs.getLong("ACV_ID"));
				obj.setAcuId(rs.getLong("ACU_ID"));
				obj.setFecha(getDateOrNull(rs.getObject("ACV_FECHA")));
				// getDouble reads a NULL valor as 0.0, the same as a stored zero; listarConValor
				// excludes both in SQL.
				obj.setValor(rs.getDouble("ACV_VALOR"));
			}
		} catch(Exception e) {
			Utilidades.writeInLogs(e);
			obj = null;
		}
		return obj;
	}

	@Override
	protected List<AcuiferoValor> doList(ResultSet rs) {
		List<AcuiferoValor> res = new ArrayList<AcuiferoValor>();

		// The cursor is rewound so every row is listed; on any error the partial list is dropped
		// and null returned.
		try {
			//Recorrer todos los registros encontrados y añadirlos a la lista.
			rs.beforeFirst();
			while(rs.next()) {
				AcuiferoValor obj = new AcuiferoValor();

				//Asignar los datos.
				obj.setId(rs.getLong("ACV_ID"));
				obj.setAcuId(rs.getLong("ACU_ID"));
				obj.setFecha(getDateOrNull(rs.getObject("ACV_FECHA")));
				obj.setValor(rs.getDouble("ACV_VALOR"));
				
				res.add(obj);
			}
		} catch(Exception e) {
			res = null;
			Utilidades.writeInLogs(e);
		}

		return res;
	}
}
