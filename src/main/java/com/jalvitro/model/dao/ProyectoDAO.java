package com.jalvitro.model.dao;

import com.jalvitro.model.db.Proyecto;
import com.jalvitro.util.Utilidades;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Clase para acceso a datos de proyectos
 */
public class ProyectoDAO extends BaseDAO<Proyecto, Long>
{
    /**
     * Crea un proyecto en la base de datos
     * @param obj The object to insert
     * @return El objeto original con el id si se inserta correctamente, en caso de fallo retorna null
     * @throws Exception 
     */
    @Override
    public Proyecto crear(Proyecto obj) throws Exception
    {
        // Validación de datos
        if(obj == null)             
            return null;

        // A project is identified by its name elsewhere in this class, so a missing or empty name
        // returns null without touching the database.
        if(obj.getNombre() == null || obj.getNombre().length() == 0) 
            return null;
        
        // A null imported flag is stored as false. This also changes the caller's object, so the
        // BOOLEAN parameter is never null.
        if(obj.getImportado() == null) 
            obj.setImportado(false);

        // pro_id is sent as NULL so the database assigns it, and almsuelo_ini always starts at
        // 0.0. The version columns are not listed, so they take the table's defaults.
        String sql = "INSERT INTO proyecto (pro_id, pro_nombre, pro_importado, almsuelo_ini) VALUES (NULL, ?, ?, 0.0)";

        // The value and type arrays run in parallel: entry i of the types describes entry i of the
        // values, in the order of the ? marks.
        int res = executeUpdate(sql, new Object[]{obj.getNombre(), obj.getImportado()}, new Integer[]{Types.VARCHAR, Types.BOOLEAN});
        
        // When no row is inserted, the same object comes back with its id cleared rather than as
        // null.
        if(res<=0)              obj.setId(null);
        else
        {
            // The new row is taken to be the one with the highest pro_id.
            sql = "SELECT * FROM proyecto WHERE pro_id = (SELECT max(pro_id) FROM proyecto)";
            // The caller gets a fresh instance read from the database, holding the database values
            // for every column, the versions included.
            obj = executeQueryUnique(sql, null, null);
        }
           
        return obj;
    }
    
    /**
     * Actualiza los datos de un proyecto existente
     * @param obj
     * @return Las filas afectadas
     * @throws Exception 
     */
    @Override
    public int actualizar(Proyecto obj) throws Exception
    {
        // Invalid input returns -1, which callers can tell apart from 0 rows updated.
        if(obj == null)                             return -1;
        if(obj.getId() == null || obj.getId()<=0)   return -1;
        if(obj.getNombre() == null || "".equals(obj.getNombre())) return -1;
        
        // Only the name and the imported flag change here. Versions and almsuelo_ini have their
        // own methods below.
        String sql = "UPDATE proyecto SET pro_nombre = ?, pro_importado = ? WHERE pro_id = ?";
        
        int res = executeUpdate(sql, 
                                new Object[]{obj.getNombre(), obj.getImportado(), obj.getId()}, 
                                new Integer[]{Types.VARCHAR, Types.BOOLEAN, Types.NUMERIC});
        
        return res;
    }
    
    /**
     * Crea o actualiza un Proyecto
     * @param obj
     * @return El objeto original con el id si se inserta/actualiza correctamente, en caso de fallo retorna null
     * @throws Exception 
     */
    @Override
    public Proyecto crearOActualizar(Proyecto obj) throws Exception
    {
        // Validación de datos
        if(obj == null)                             return null;
        if(obj.getNombre() == null || obj.getNombre().length() == 0)   return null;
        
        // Any id set by the caller is ignored. The name alone decides between update and insert.
        obj.setId(null);
        Proyecto tmp = leer(obj.getNombre());
        
        if(tmp != null && tmp.getId()>0)
        {
            obj.setId(tmp.getId());
            // Finding the project by name but updating no row makes the result null.
            if(actualizar(obj)<1)           obj = null;
        }
        else        obj = crear(obj);
        
        return obj;
    }
    
    /**
     * Estable el flag del importado del proyecto
     * @param idProyecto
     * @param flag 
     */
    public int setFlagImportado(long idProyecto, boolean flag) throws Exception
    {
        // A non-positive id returns -1 without running the query.
        if(idProyecto<=0)       return -1;
        
        String sql = "UPDATE proyecto SET pro_importado = ? WHERE pro_id = ?";
        int res = executeUpdate(sql, new Object[]{flag, idProyecto}, new Integer[]{Types.BOOLEAN, Types.NUMERIC});
        
        return res;
    }
    
    /**
     * Aumenta la versión general de datos del proyecto
     * @param idProyecto 
     */
    public void aumentarDataVer(long idProyecto) throws Exception
    {
        // Unlike setFlagImportado, the version and storage methods throw for a non-positive id
        // instead of returning -1.
        if(idProyecto<=0)       
            throw new Exception("No se ha especificado identificador de proyecto.");

        // The increment happens inside one SQL statement, so no value is read into Java first. The
        // affected row count is discarded, so an unknown id changes nothing and raises nothing.
        String sql = "UPDATE proyecto SET pro_verdata = pro_verdata+1 WHERE pro_id = ?";
        executeUpdate(sql, new Object[]{idProyecto}, new Integer[]{Types.NUMERIC});
    }
    
    /**
     * Actualiza la versión de importación de datos básicos
     * @param idProyecto 
     */
    public void actualizarBasVer(long idProyecto) throws Exception
    {
        if(idProyecto<=0)
            throw new Exception("No se ha especificado identificador de proyecto.");

        // Copies the current data version. For example, verdata 5 and verbas 3 become verbas 5,
        // and they stay equal until the next aumentarDataVer.
        String sql = "UPDATE proyecto SET pro_verbas = pro_verdata WHERE pro_id = ?";
        executeUpdate(sql, new Object[]{idProyecto}, new Integer[]{Types.INTEGER});
    }
    
    /**
     * Actualiza la versión de datos de importación ICR
     * @param idProyecto 
     */
    public void actualizarIcrVer(long idProyecto) throws Exception
    {
        if(idProyecto<=0)
            throw new Exception("No se ha especificado identificador de proyecto.");

        // Same copy as actualizarBasVer, but into pro_vericr.
        String sql = "UPDATE proyecto SET pro_vericr = pro_verdata WHERE pro_id = ?";
        executeUpdate(sql, new Object[]{idProyecto}, new Integer[]{Types.INTEGER});
    }
    
    /**
     * Actualiza la versión de datos de importación BDC
     * @param idProyecto 
     */
    public void actualizarBdcVer(long idProyecto) throws Exception
    {
        if(idProyecto<=0)
            throw new Exception("No se ha especificado identificador de proyecto.");

        // Same copy as actualizarBasVer, but into pro_verbdc.
        String sql = "UPDATE proyecto SET pro_verbdc = pro_verdata WHERE pro_id = ?";
        executeUpdate(sql, new Object[]{idProyecto}, new Integer[]{Types.INTEGER});
    }
    
    /**
     * Guarda el valor del almacenamiento en suelo del proyecto
     * @param idProyecto
     * @param almSueloIni 
     */
    public void actualizarAlmacenamientoSuelo(long idProyecto, double almSueloIni) throws Exception
    {
        if(idProyecto<=0)
            throw new Exception("No se ha especificado identificador de proyecto.");

        String sql = "UPDATE proyecto SET almsuelo_ini = ? WHERE pro_id = ?";
        // Overwrites the 0.0 that crear stores. An unknown id is silently ignored.
        executeUpdate(sql, new Object[]{almSueloIni, idProyecto}, new Integer[]{Types.DOUBLE, Types.INTEGER});
    }
    
    /**
     * Elimina un proyecto
     * @param id The id of the project to remove
     * @return The rows affected
     * @throws Exception 
     */
    @Override
    public int eliminar(Long id) throws Exception
    {
        // Validación de datos
        if(id==null || id<=0)   return -1;
        
        // Preparar instruccion SQL
        String sql = "DELETE FROM proyecto WHERE pro_id = ?";

        // Ejecucion query
        int res = executeUpdate(sql, new Object[] {id}, new Integer[]{Types.NUMERIC});
        
        // Returns -1 for an invalid id and 0 when no project has that id.
        return res;
    }
    
    /**
     * Elimina un proyecto de la base de datos
     * @param nombre Nombre del proyecto
     * @return El número de filas afectadas, -1 si los datos no son válidos
     * @throws Exception 
     */
    public int eliminar(String nombre) throws Exception
    {
        // Validación de datos
        if(nombre==null || "".equals(nombre))   return -1;
        
        // Preparar instruccion SQL
        String sql = "DELETE FROM proyecto WHERE pro_nombre = ?";

        // Ejecución query
        int res = executeUpdate(sql, new Object[] {nombre}, new Integer[]{Types.VARCHAR});
        
        // The name must match exactly, unlike listar, which matches a substring.
        return res;
    }
    
    /**
     * Retorna un proyecto por su id
     * @param id The id of the project to return
     * @return El proyecto si lo encuentra
     * @throws Exception 
     */
    @Override
    public Proyecto leer(Long id) throws Exception
    {
        // Invalid input returns null, the same result as a project that does not exist.
        if(id==null || id<=0)   return null;
        
        String sql = "SELECT * FROM proyecto WHERE pro_id = ?";
        Proyecto p = executeQueryUnique(sql, new Object[]{id}, new Integer[]{Types.NUMERIC});
        return p;
    }
    
    /**
     * Obtiene un proyecto por su nombre
     * @param nombre Nombre del proyecto
     * @return El proyecto
     */
    public Proyecto leer(String nombre) throws Exception
    {
        if(nombre==null || "".equals(nombre))       return null;
        
        String sql = "SELECT * FROM proyecto WHERE pro_nombre = ?";
        // The name must match exactly. doUnique reads only the first row, so if names repeat only
        // one project is returned.
        Proyecto p = executeQueryUnique(sql, new Object[]{nombre}, new Integer[]{Types.VARCHAR});
        return p;
    }
    
    /**
     * Obtiene una lista de todos los proyectos de la base de datos
     * @return La lista de proyectos
     */
    public List<Proyecto> listar() throws Exception
    {
        // A null filter adds no conditions, so every project is listed.
        List<Proyecto> res = listar(null);
        
        return res;
    }
    
    @Override
    public List<Proyecto> listar(Proyecto filtro) throws Exception 
    {
        StringBuilder sql = new StringBuilder();
        // "WHERE 1=1" lets each filter append " AND ..." without tracking whether it is the first
        // condition.
        sql.append("SELECT * FROM proyecto WHERE 1=1");

        List<Object> params = new ArrayList<>();
        List<Integer> tipos = new ArrayList<>();
        
        if(filtro!=null)
        {
            // The id filter is applied only for positive ids.
            if(filtro.getId()!=null && filtro.getId()>0)
            {
                sql.append(" AND pro_id = ?");
                params.add(filtro.getId());
                tipos.add(Types.NUMERIC);
            }
            
            if(filtro.getNombre()!=null && "" != filtro.getNombre())
            {
                // This is a substring match: the name "rio" becomes "%rio%". Any % or _ inside the
                // name also act as LIKE wildcards.
                sql.append(" AND pro_nombre LIKE ?");
                params.add("%".concat(filtro.getNombre()).concat("%"));
                tipos.add(Types.VARCHAR);
            }
            
            if(filtro.getImportado()!=null)
            {
                // A null imported flag means no filter on that column.
                sql.append(" AND pro_importado IS ?");
                params.add(filtro.getImportado());
                tipos.add(Types.BOOLEAN);
            }
        }
        
        // With no filters the query receives null arrays, not empty ones.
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
        
        List<Proyecto> res = executeQueryList(sql.toString(), nombresParam, tiposParam, false);
        
        return res;
    }
    
    /**
     * The filter's id is not applied here. Only the name and the imported flag narrow the count.
     */
    @Override
    public long contar(Proyecto filtro) throws Exception
    {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT count(*) FROM proyecto WHERE 1=1");
        
        List<Object> params = new ArrayList<>();
        List<Integer> tipos = new ArrayList<>();
        
        if(filtro!=null)
        {
            if(filtro.getNombre()!=null && "" != filtro.getNombre())
            {
                sql.append(" AND pro_nombre LIKE ?");
                params.add("%".concat(filtro.getNombre()).concat("%"));
                tipos.add(Types.VARCHAR);
            }
            
            if(filtro.getImportado()!=null)
            {
                sql.append(" AND pro_importado IS ?");
                params.add(filtro.getImportado());
                tipos.add(Types.BOOLEAN);
            }
        }
        
        Object[] nombresParam = null;
        if(!params.isEmpty())         nombresParam = params.toArray();
        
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
    
    @Override
    protected List<Proyecto> doList(ResultSet rs)
    {
        List<Proyecto> res = new ArrayList<>();

        try
        {
            // For SQL NULL, JDBC getBoolean returns false and getInt returns 0, so null version
            // columns read as 0.
            while(rs.next())
            {
                Proyecto obj = new Proyecto();

                obj.setId(rs.getLong("PRO_ID"));
                obj.setNombre(rs.getString("PRO_NOMBRE"));
                obj.setImportado(rs.getBoolean("PRO_IMPORTADO"));
                obj.setDataVer(rs.getInt("PRO_VERDATA"));
                obj.setBasVer(rs.getInt("PRO_VERBAS"));
                obj.setIcrVer(rs.getInt("PRO_VERICR"));
                obj.setBdcVer(rs.getInt("PRO_VERBDC"));
                obj.setAlmSueloIni(rs.getDouble("ALMSUELO_INI"));

                res.add(obj);
            }
        }
        catch(Exception e)
        {
            // Any read error gives null rather than a partial list, so callers must tell null
            // apart from an empty list.
            Utilidades.writeInLogs(Level.SEVERE, this.getClass(), e.getMessage());
            res = null;
        }
        
        return res;
    }
    
    @Override
    protected Proyecto doUnique(ResultSet rs)
    {
        Proyecto obj = null;

        try
        {
            // An empty result gives null. Only the first row is read.
            if(!rs.next())      return null;
            
            obj = new Proyecto();
            
            obj.setId(rs.getLong("PRO_ID"));
            obj.setNombre(rs.getString("PRO_NOMBRE"));
            obj.setImportado(rs.getBoolean("PRO_IMPORTADO"));
            obj.setDataVer(rs.getInt("PRO_VERDATA"));
            obj.setBasVer(rs.getInt("PRO_VERBAS"));
            obj.setIcrVer(rs.getInt("PRO_VERICR"));
            obj.setBdcVer(rs.getInt("PRO_VERBDC"));
            obj.setAlmSueloIni(rs.getDouble("ALMSUELO_INI"));
        }
        catch(Exception e)
        {
            Utilidades.writeInLogs(Level.SEVERE, this.getClass(), e.getMessage());
            throw new IllegalStateException(e.getMessage(), e);
        }

        return obj;
    }
}
