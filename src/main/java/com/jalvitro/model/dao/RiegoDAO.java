package com.jalvitro.model.dao;

import com.jalvitro.model.db.Riego;
import com.jalvitro.util.Utilidades;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Clase para el acceso a datos de la entidad Riego
 */
public class RiegoDAO extends BaseDAO<Riego, Long>
{
    /**
     * Crea un registro de riego en la base de datos
     * @param obj
     * @return El registro con id, null en caso de fallo
     * @throws Exception 
     */
    @Override
    public Riego crear(Riego obj) throws Exception
    {
        // Validación de datos
        if(obj==null)               return null;
        // Parcel, type and date are required. They also form the key crearOActualizar uses to find
        // an existing record.
        if(obj.getGeoId()==null || obj.getGeoId()<=0)       return null;
        if(obj.getTipo()==null || "".equals(obj.getTipo())) return null;
        if(obj.getFecha()==null)                            return null;
        
        // rie_id is always assigned by the database, so any id set by the caller is discarded.
        obj.setId(null);

        String sql = "INSERT INTO riego (rie_id, geo_id, rie_tipo, rie_fecha, rie_valor)"
                    + " VALUES (NULL, ?, ?, ?, ?)";
        
        int res = executeUpdate(sql, new Object[] {obj.getGeoId(), obj.getTipo(), obj.getFecha(), obj.getValor()}, 
                                new Integer[]{Types.NUMERIC, Types.VARCHAR, Types.DATE, Types.NUMERIC});

        // On failure the same object comes back with a null id rather than null.
        if(res<=0)              obj.setId(null);
        else
        {
            // The new row is taken to be the one with the highest rie_id. The caller gets a fresh
            // instance.
            sql = "SELECT * FROM riego WHERE rie_id = (SELECT max(rie_id) FROM riego)";
            obj = executeQueryUnique(sql, null, null);
        }

        return obj;
    }
    
    /**
     * Actualiza un registro de riego en la base de datos
     * @param obj Objeto con los datos a guardar
     * @return Filas afectadas
     * @throws Exception 
     */
    @Override
    public int actualizar(Riego obj) throws Exception
    {
        if(obj==null)                               return -1;
        if(obj.getId()==null || obj.getId()<=0)     return -1;
        // geo_id is validated but not part of the SET clause, so actualizar never moves a record
        // to another parcel.
        if(obj.getGeoId()==null || obj.getGeoId()<=0)       return -1;
        if(obj.getTipo()==null || "".equals(obj.getTipo())) return -1;
        if(obj.getFecha()==null)                            return -1;

        String sql = "UPDATE riego SET rie_tipo = ?, rie_fecha = ?, rie_valor = ? WHERE rie_id = ?";
        int res = executeUpdate(sql, 
                                new Object[] {obj.getTipo(), obj.getFecha(), obj.getValor(), obj.getId()}, 
                                new Integer[]{Types.VARCHAR, Types.DATE, Types.NUMERIC, Types.NUMERIC});

        return res;
    }
    
    /**
     * Crea o actualiza un registro de riego en la base de datos
     * @param obj Objeto con los datos a guardar
     * @return El objeto con ID en caso de éxito, null en otro caso
     * @throws Exception 
     */
    @Override
    public Riego crearOActualizar(Riego obj) throws Exception
    {
        if(obj==null)                               return null;
        if(obj.getGeoId()==null || obj.getGeoId()<=0)       return null;
        if(obj.getTipo()==null || "".equals(obj.getTipo())) return null;
        if(obj.getFecha()==null)                            return null;
        
        // The caller's id is ignored. The triple of parcel, type and date decides between update
        // and insert.
        obj.setId(null);
        Riego tmp = leer(obj.getGeoId(), obj.getTipo(), obj.getFecha());

        if(tmp!=null && tmp.getId()>0)
        {
            obj.setId(tmp.getId());
            // A match that updates no row makes the result null.
            if(actualizar(obj)<1)           obj = null;
        }
        else        obj = crear(obj);

        return obj;
    }
    
    /**
     * Elimina un registro de riego de la base de datos
     * @param id Identificador con el id del registro a eliminar
     * @return El número de filas afectadas
     * @throws Exception 
     */
    @Override
    public int eliminar(Long id) throws Exception
    {
        // Validación de datos
        if(id==null || id<=0)       return -1;
        
        // Preparamos instrucción en SQL
        String sql = "DELETE FROM riego WHERE rie_id = ?";
        
        // Ejecutamos consulta
        int res = executeUpdate(sql, new Object[] {id}, new Integer[]{Types.NUMERIC});
        
        return res;
    }
    
    /**
     * Elimina riegos de una zona por tipo de riego y rango de fechas
     * @param tipo
     * @param zona
     * @param fechaIni
     * @param fechaFin
     * @return La cantidad de filas afectadas
     * @throws Exception 
     */
    public int eliminar(String tipo, String zona, Date fechaIni, Date fechaFin) throws Exception
    {
        // Every argument is required. Missing input returns -1 before any query runs.
        if(tipo==null || tipo.length() == 0)    return -1;
        if(zona==null || zona.length() == 0)    return -1;
        if(fechaIni==null || fechaFin==null)    return -1;
        
        // Records are selected through their parcel's zone in the geo table. BETWEEN includes both
        // ends, so fechaIni equal to fechaFin deletes that single day.
        String sql = "DELETE FROM riego WHERE geo_id IN (SELECT geo_id FROM geo WHERE geo_zona = ?)"
                    + " AND rie_tipo = ? AND rie_fecha BETWEEN ? AND ?";
        
        int res = executeUpdate(   sql, 
                                    new Object[]{zona, tipo, fechaIni, fechaFin}, 
                                    new Integer[]{Types.VARCHAR, Types.VARCHAR, Types.DATE, Types.DATE});
        
        return res;                                    
    }

    /**
     * Elimina los riegos de un proyecto
     * @param proId Identificador del proyecto
     * @return El número de filas afectadas o -1 si no se ha proporcionado ID
     * @throws Exception 
     */
    public int eliminarPorProyecto(long proId) throws Exception
    {
        // A non-positive project id returns -1 without running the query.
        if(proId<=0)                        return -1;
        
        String sql = "DELETE FROM riego WHERE geo_id IN (SELECT geo_id FROM geo WHERE pro_id = ?)";
        int res = executeUpdate(sql, new Object[]{proId}, new Integer[]{Types.NUMERIC});
        
        return res;
    }
    
    /**
     * Obtiene un registro de riego de la base de datos
     * @param id Identificador con el id del registro a obtener
     * @return El objeto con el registro
     * @throws Exception 
     */
    @Override
    public Riego leer(Long id) throws Exception
    {
        if(id==null || id<=0)   return null;
        
        String sql = "SELECT * FROM riego WHERE rie_id = ?";
        Riego obj = executeQueryUnique(sql, new Object[]{id}, new Integer[]{Types.NUMERIC});
        return obj;
    }
    
    /**
     * Obtiene un registro de riego de la base de datos
     * @param geoId Identificador de la parcela
     * @param tipo Tipo de riego
     * @param fecha Fecha del evento
     * @return El objeto con el registro
     * @throws Exception 
     */
    public Riego leer(Long geoId, String tipo, Date fecha) throws Exception
    {
        if(geoId==null || geoId<=0)                 return null;
        if(tipo==null || "".equals(tipo))           return null;
        if(fecha==null)                             return null;
        
        // The date must equal the stored rie_fecha exactly for a record to be found.
        String sql = "SELECT * FROM riego WHERE geo_id = ? AND rie_tipo = ? AND rie_fecha = ?";
        Riego obj = executeQueryUnique(sql, new Object[]{geoId, tipo, fecha}, new Integer[]{Types.NUMERIC, Types.VARCHAR, Types.DATE});
        return obj;
    }
    
    /**
     * Obtiene una lista de registros de riego de una parcela
     * @param geoId Identificador de la parcela
     * @return Lista de registros de riego
     */
    public List<Riego> listar(Long geoId) throws Exception
    {
        // A non-positive parcel id returns null rather than an empty list.
        if(geoId==null || geoId<=0)        return null;
        
        // The filter carries only the parcel id, so listar adds a single condition.
        Riego obj = new Riego();
        obj.setGeoId(geoId);
        
        List<Riego> res = listar(obj);
        return res;
    }
    
    /**
     * Obtiene una lista de registros que cumplen una condición
     * @param filtro Objeto con los filtros para seleccionar
     * @return Lista de registros
     */
    @Override
    public List<Riego> listar(Riego filtro) throws Exception
    {
        StringBuilder sql = new StringBuilder();
        // "WHERE 1=1" lets each filter append " AND ..." without tracking whether it is the first
        // condition.
        sql.append("SELECT * FROM riego WHERE 1=1");

        List<Object> params = new ArrayList<>();
        List<Integer> tipos = new ArrayList<>();
        
        if(filtro!=null)
        {
            if(filtro.getId()!=null && filtro.getId()>0)
            {
                sql.append(" AND rie_id = ?");
                params.add(filtro.getId());
                tipos.add(Types.NUMERIC);
            }
            
            if(filtro.getGeoId()!=null && filtro.getGeoId()>0)
            {
                sql.append(" AND geo_id = ?");
                params.add(filtro.getGeoId());
                tipos.add(Types.NUMERIC);
            }
            
            if(filtro.getTipo()!=null && !"".equals(filtro.getTipo()))
            {
                sql.append(" AND rie_tipo = ?");
                params.add(filtro.getTipo());
                tipos.add(Types.VARCHAR);
            }
            
            if(filtro.getFecha()!=null && !"".equals(filtro.getFecha()))
            {
                sql.append(" AND rie_fecha = ?");
                params.add(filtro.getFecha());
                tipos.add(Types.DATE);
            }
        }
        
        Object[] nombresParam = null;
        if(!params.isEmpty())     nombresParam = params.toArray();
        
        Integer[] tiposParam = null;
        if(!tipos.isEmpty())
        {
            tiposParam = new Integer[tipos.size()];
            tipos.toArray(tiposParam);
        }
        
        // Limpieza de memoria
        params.clear();
        params = null;
        tipos.clear();
        tipos = null;
        
        List<Riego> res = executeQueryList(sql.toString(), nombresParam, tiposParam, false);
        
        return res;
    }
    
    /**
     * Applies the same conditions as listar, including the id, so the count matches the size of
     * the list.
     */
    @Override
    public long contar(Riego filtro) throws Exception
    {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT count(*) FROM riego WHERE 1=1");

        List<Object> params = new ArrayList<>();
        List<Integer> tipos = new ArrayList<>();

        if(filtro!=null)
        {
            if(filtro.getId()!=null && filtro.getId()>0)
            {
                sql.append(" AND rie_id = ?");
                params.add(filtro.getId());
                tipos.add(Types.NUMERIC);
            }
            
            if(filtro.getGeoId()!=null && filtro.getGeoId()>0)
            {
                sql.append(" AND geo_id = ?");
                params.add(filtro.getGeoId());
                tipos.add(Types.NUMERIC);
            }
            
            if(filtro.getTipo()!=null && !"".equals(filtro.getTipo()))
            {
                sql.append(" AND rie_tipo = ?");
                params.add(filtro.getTipo());
                tipos.add(Types.VARCHAR);
            }
            
            if(filtro.getFecha()!=null && !"".equals(filtro.getFecha()))
            {
                sql.append(" AND rie_fecha = ?");
                params.add(filtro.getFecha());
                tipos.add(Types.DATE);
            }
        }

        Object[] nombresParam = null;
        if(!params.isEmpty())     nombresParam = params.toArray();

        Integer[] tiposParam = null;
        if(!tipos.isEmpty())
        {
            tiposParam = new Integer[tipos.size()];
            tipos.toArray(tiposParam);
        }

        // Limpieza de memoria
        params.clear();
        params = null;
        tipos.clear();
        tipos = null;

        long res = executeQueryCount(sql.toString(), nombresParam, tiposParam);

        return res;
    }
    
    /**
     * Cuenta el número de eventos de riego de un proyecto
     * @param idProyecto Identificador del proyecto asociado
     * @return El número de eventos
     */
    public Long contar(long idProyecto) throws Exception
    {
        // Counts irrigation records whose parcel belongs to the project, through the join with
        // geo. No id check is made here.
        String sql = "SELECT count(*) FROM riego r"
                    + " INNER JOIN geo g ON ("
                    + "g.geo_id = r.geo_id) WHERE g.pro_id = ?";
        
        Long res = executeQueryCount(sql, new Object[]{idProyecto}, new Integer[]{Types.NUMERIC});
        return res;
    }
    
    /**
     * Ejecuta las acciones necesarias para una consulta devolviendo una única
     *      fila
     * @param rs Consulta ejecutada
     * @return Objeto con el registro proveniente de la consulta, null si se
     *      produce algún fallo
     */
    @Override
    protected Riego doUnique(ResultSet rs)
    {
        Riego obj = null;
        
        try 
        {
            // JDBC first() needs a scrollable result set. On a forward-only one it throws, which
            // is caught below and yields null.
            if(rs.first())
            {
                obj = new Riego();
                
                obj.setId(rs.getLong("RIE_ID"));
                obj.setGeoId(rs.getLong("GEO_ID"));
                obj.setTipo(rs.getString("RIE_TIPO"));
                // getDate returns a java.sql.Date, which is copied into a plain java.util.Date
                // with the same milliseconds. A NULL rie_fecha makes getTime throw, so the record
                // comes back as null.
                obj.setFecha(new Date(rs.getDate("RIE_FECHA").getTime()));
                obj.setValor(rs.getDouble("RIE_VALOR"));
            }
        } 
        catch (Exception e)
        {
            // Any failure is logged and the record is returned as null.
            Utilidades.writeInLogs(e);
            obj = null;
        }

        return obj;
    }
    
    /**
     * Ejecuta las acciones necesarias para una consulta devolviendo muchas
     *      filas
     * @param rs Consulta ejecutada
     * @return Lista con los registros proveniente de la consulta, null si se
     *      produce algún fallo
     */
    @Override
    protected List<Riego> doList(ResultSet rs)
    {
        List<Riego> res = new ArrayList<>();
        
        try
        {
            // Rewinds the cursor so that rows already read, for example by first(), are not
            // skipped. This also needs a scrollable result set.
            rs.beforeFirst();
            
            while(rs.next())
            {
                Riego obj = new Riego();

                obj.setId(rs.getLong("RIE_ID"));
                obj.setGeoId(rs.getLong("GEO_ID"));
                obj.setTipo(rs.getString("RIE_TIPO"));
                obj.setFecha(new Date(rs.getDate("RIE_FECHA").getTime()));
                obj.setValor(rs.getDouble("RIE_VALOR"));

                res.add(obj);
            }
        }
        catch(Exception e)
        {
            Utilidades.writeInLogs(e);
            // A failure on any row discards the rows already read and returns null.
            res = null;
        }
        
        return res;
    }
}
