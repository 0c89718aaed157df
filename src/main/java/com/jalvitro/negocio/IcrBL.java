package com.jalvitro.negocio;

import com.jalvitro.model.dao.BasDAO;
import com.jalvitro.model.dao.GeoDAO;
import com.jalvitro.model.db.Geo;

import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * Unlike the other business classes, the DAOs here are created lazily and kept for later calls on
 * the same instance.
 */
public class IcrBL {

	private BasDAO basDAO;
	
	private GeoDAO geoDAO;

	private BasDAO getBasDAO() {
		if (basDAO == null) 
			basDAO = new BasDAO();
		return basDAO;
	}

	/**
	 * A DAO set here replaces the lazily created one. Setting null makes the next call create a
	 * new DAO.
	 */
	public void setBasDAO(BasDAO basDAO) {
		this.basDAO = basDAO;
	}

	private GeoDAO getGeoDAO() {
		if (geoDAO == null) {
			geoDAO = new GeoDAO();
		}
		return geoDAO;
	}

	public void setGeoDAO(GeoDAO geoDAO) {
		this.geoDAO = geoDAO;
	}

	/**
	 * Devuelve la primera fecha con datos para el proyecto indicado
	 * 
	 * @param idProyecto Identificador del proyecto sobre el que se hace la consulta
	 * @return Primera fecha con datos
	 * @throws Exception
	 */
	public Date getPrimeraFechaDatos(Long idProyecto) throws Exception {
		/* Debo asegurarme de que me llega el id del proyecto ... */
		if (idProyecto == null || idProyecto <= 0) {
			idProyecto = Aplicacion.getProyectoActivo().getId();
		}
		// The flag true asks for the first date with data, and false asks for the last.
		return getBasDAO().getFechaDatos(idProyecto, true);
	}

	/**
	 * Devuelve la última fecha con datos para el proyecto indicado
	 * 
	 * @param idProyecto Identificador del proyecto sobre el que se hace la consulta
	 * @return Última fecha con datos
	 * @throws Exception
	 */
	public Date getUltimaFechaDatos(Long idProyecto) throws Exception {
		/* Compruebo que me llegue el id del proyecto de consulta ... */
		if (idProyecto == null || idProyecto <= 0) {
			idProyecto = Aplicacion.getProyectoActivo().getId();
		}
		return getBasDAO().getFechaDatos(idProyecto, false);
	}

	/**
	 * Devuelve una lista ordenada con las zonas y sus identificadores para el
	 * proyecto indicado. La lista se devuelve ordenada por nombre de zona.
	 * 
	 * @param idProyecto Identificador del proyecto sobre el que se hace la consulta
	 * @return Lista mapeada de zonas asociadas al proyecto
	 * @throws Exception
	 */
	public TreeMap<String, Long> getZonasId(Long idProyecto) throws Exception {
		/* Compruebo que me llegue el id del proyecto de consulta ... */
		if (idProyecto == null || idProyecto <= 0) {
			idProyecto = Aplicacion.getProyectoActivo().getId();
		}
		List<Geo> zonas = getGeoDAO().listar(idProyecto);
		TreeMap<String, Long> zonasId = new TreeMap<String, Long>();
		for (Geo zona : zonas) {
			// The map is keyed and sorted by zone name. A repeated name keeps only the last id
			// read, and a null name makes the TreeMap throw.
			zonasId.put(zona.getZona(), zona.getId());
		}
		// Only the DAO's list is emptied, and the returned map keeps its own entries.
		zonas.clear();
		zonas = null;
		return zonasId;
	}
}
