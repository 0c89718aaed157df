package com.jalvitro.negocio;

import com.jalvitro.model.dao.AcuiferoDAO;
import com.jalvitro.model.dao.AcuiferoValorDAO;
import com.jalvitro.model.dao.BDCContaminanteDAO;
import com.jalvitro.model.dao.BasDAO;
import com.jalvitro.model.dao.CultivoDAO;
import com.jalvitro.model.dao.GeoDAO;
import com.jalvitro.model.dao.ProyectoDAO;
import com.jalvitro.model.db.Acuifero;
import com.jalvitro.model.db.AcuiferoValor;
import com.jalvitro.model.db.Geo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Lógica de negocio de la ventana de captura de datos
 */
public class CdcBL {
	
	/** Los DAO necesarios para acceder a la información */
	private GeoDAO geoDAO;
	/**
	 * Each DAO field is created inside the method that uses it and set back to null before that
	 * method returns.
	 */
	private CultivoDAO culDAO;
	private BasDAO basDAO;
	private ProyectoDAO proDAO;
	private AcuiferoDAO acuDAO;
	private AcuiferoValorDAO acvDAO;
	private BDCContaminanteDAO bdcContaminanteDAO;
	
	/**
	 * Devuelve el primer año en el que hay datos para alguna de las zonas del
	 * proyecto
	 * 
	 * @param idProyecto Identificador del proyecto para el que se solicita
	 * @return
	 * @throws Exception
	 */
	public int getPrimerAnyoDatos(Long idProyecto) throws Exception {
		// A null, zero or negative id falls back to the active project, which must already be set.
		if (idProyecto == null || idProyecto <= 0) {
			idProyecto = Aplicacion.getProyectoActivo().getId();
		}
		/* Asigno el objeto para acceso a datos */
		geoDAO = new GeoDAO();
		/* Se pide a geoDAO que devuelva el primer año de cada proyecto */
		int primerAnyo = geoDAO.getPrimerAnyoProyecto(idProyecto);
		/* Libero el DAO hasta la siguiente llamada */
		geoDAO = null;
		return primerAnyo;
	}

	/**
	 * Devuelve el último año en el que hay datos para alguna de las zonas del
	 * proyecto
	 * 
	 * @param idProyecto Identificador del proyecto para el que se solicita
	 * @return
	 * @throws Exception
	 */
	public int getUltimoAnyoDatos(Long idProyecto) throws Exception {
		if (idProyecto == null || idProyecto <= 0) {
			idProyecto = Aplicacion.getProyectoActivo().getId();
		}
		/* Asigno el objeto para acceso a datos */
		geoDAO = new GeoDAO();
		/* Se pide a geoDAO que devuelva el último año de cada proyecto */
		int ultimoAnyo = geoDAO.getUltimoAnyoProyecto(idProyecto);
		/* Libero el DAO hasta la siguiente llamada */
		geoDAO = null;
		return ultimoAnyo;
	}

	/**
	 * Devuelve el número de zonas del proyecto indicado
	 * 
	 * @param idProyecto Identificador del proyecto, el activo si es nulo o no válido
	 * @return Número de zonas
	 * @throws Exception
	 */
	public int getNumeroZonas(Long idProyecto) throws Exception {
		if (idProyecto == null || idProyecto <= 0) {
			idProyecto = Aplicacion.getProyectoActivo().getId();
		}
		/* Asigno el objeto para acceso a datos */
		geoDAO = new GeoDAO();
		/* Se crea el objetop filtro => proyecto => contar => este es el nº de zonas */
		Geo filtro = new Geo();
		filtro.setProId(idProyecto);
		// The count is narrowed to int.
		int res = (int) geoDAO.contar(filtro);
		/* Libero el DAO hasta la siguiente llamada */
		geoDAO = null;
		return res;
	}

	/**
	 * Devuelve la lista con los cultivos del proyecto para cada una de las zonas en
	 * el año indicado
	 * 
	 * @param idProyecto Identificador del proyecto sobre el que se obtienen datos
	 * @param anyo       Año para el que se solicitan los datos
	 * @return Lista con todos los cultivos del proyecto para el año solicitado
	 *         ordenados por fecha de inicio ascendente
	 * @throws Exception
	 */
	public List<Geo> listarCultivos(List<Geo> zonas, Long idProyecto, int anyo) throws Exception {
		if (idProyecto == null || idProyecto <= 0) {
			idProyecto = Aplicacion.getProyectoActivo().getId();
		}
		/* Asigno el objeto para acceso a datos */
		culDAO = new CultivoDAO();
		/* Cargo los cultivos de cada zona */
		for (Geo g : zonas) {
			// The previous list is emptied before it is replaced, so any other holder of that list
			// also sees it empty. The given zones are filled in place and the same list is
			// returned.
			if (g.getCultivos() != null) {
				g.getCultivos().clear();
				g.setCultivos(null);
			}
			g.setCultivos(culDAO.listar(g.getId(), anyo));
		}
		/* Libero el DAO hasta la siguiente llamada */
		culDAO = null;
		return zonas;
	}	

	/**
	 * Comprueba que las zonas asociadas al proyecto indicado - el activo si es nulo
	 * o no se indica idProyecto - tengan todos los datos de frecuencia de riego,
	 * método de riego, tipo suelo y está o no sobregado. En el AU están por defecto
	 * a cero y vacío. Si alguna zona tiene los datos en ese estado se devuelve TRUE
	 * y en caso contrario FALSE.
	 * 
	 * @param idProyecto
	 * @return TRUE si alguna zona tiene el AU inicial por defecto
	 * @throws Exception
	 */
	public boolean checkGeoAUInicial(Long idProyecto) throws Exception {
		if (idProyecto == null || idProyecto <= 0) {
			idProyecto = Aplicacion.getProyectoActivo().getId();
		}
		/* Asigno el objeto para acceso a datos */
		geoDAO = new GeoDAO();
		/* Se ejecuta el SP de comprobación de todas las zonas del proyecto */
		boolean hayDatos = geoDAO.comprobarDatosAUInicial(idProyecto);
		/* Libero el DAO hasta la siguiente llamada */
		geoDAO = null;
		return hayDatos;
	}	

	/**
	 * Recorre el periodo indicado por sub-series anuales y devuelve la última
	 * fecha con datos generados para la variable indicada.
	 * 
	 * @param idProyecto Identificador del proyecto, el activo si es nulo o no válido
	 * @param fechaIni   Fecha de inicio de la comprobación
	 * @param fechaFin   Fecha final de la comprobación
	 * @param varSel     Variable a comprobar
	 * @return Última fecha generada, o null si no hay datos
	 * @throws Exception
	 */
	public Date checkDatos(Long idProyecto, Calendar fechaIni, Calendar fechaFin, String varSel) throws Exception {
		if (fechaIni == null) {
			throw new Exception("No ha llegado fecha de inicio de comprobación.");
		}
		if (fechaFin == null) {
			throw new Exception("No ha llegado fecha final de comprobación.");
		}
		if (varSel == null) {
			throw new Exception("No ha llegado la variable a comprobar");
		}
		if (idProyecto == null || idProyecto <= 0) {
			idProyecto = Aplicacion.getProyectoActivo().getId();
		}
		Date res = null;
		try {
			// There is no project version check here. Only days generated for the chosen variable
			// are counted.
			bdcContaminanteDAO = new BDCContaminanteDAO();
			Date lastGenerated = null;
			Calendar fechaDesde = (Calendar) fechaIni.clone();
			Calendar fechaHasta = (Calendar) fechaIni.clone();
			// The first sub-series ends on 30 September. When the start month is October or
			// later, that end moves one year ahead. For example, a start on 1 October ends on 30
			// September of the next year.
			fechaHasta.set(Calendar.MONTH, Calendar.SEPTEMBER);
			fechaHasta.set(Calendar.DAY_OF_MONTH, 30);
			if (fechaIni.get(Calendar.MONTH) >= Calendar.OCTOBER) {
				fechaHasta.add(Calendar.YEAR, 1);
			}
			/* Se asegura que no sobrepasa la fecha final */
			if (fechaHasta.after(fechaFin)) {
				fechaHasta.setTime(fechaFin.getTime());
			}
			// Each pass checks one sub-series. Every end is clamped to fechaFin, so the last
			// sub-series may be partial and the loop stops once the start passes fechaFin.
			while (!fechaHasta.after(fechaFin)) {
				int nDaysGenerated = bdcContaminanteDAO.contar(idProyecto, fechaDesde.getTime(), fechaHasta.getTime(), varSel);
				/* Si no hay datos se devuelve la última fecha encontrada */
				if (nDaysGenerated == 0) {
					return res;
				}
				/* Número de días a comprobar */
				int nDays = (int)((fechaHasta.getTimeInMillis() + fechaHasta.get(Calendar.DST_OFFSET)
						- fechaDesde.getTimeInMillis() - fechaDesde.get(Calendar.DST_OFFSET)) / 1000 / 60 / 60 / 24 + 1);
				lastGenerated = bdcContaminanteDAO.getMaxGeneratedDay(idProyecto, fechaDesde.getTime(), fechaHasta.getTime(), varSel);
				// The day count is inclusive, so a full year of 365 days is 364 days of difference
				// plus 1. When fewer days are generated than that and the latest generated day
				// falls before the end, that day is returned.
				if (nDaysGenerated < nDays && lastGenerated != null) {
					if (fechaHasta.getTime().equals(lastGenerated)) {
						/* Si todos los días están al completo se devuelve VACÍO */
						return res;
					} else if (fechaHasta.getTime().after(lastGenerated)) {
						/* Devolver la fecha hasta la que llegan los datos generados */
						res = lastGenerated;
						return res;
					}
				}
				/* Asignación fecha máx. generada para próxima sub-serie ... */
				res = lastGenerated;
				// The last generated day of this sub-series is kept, and the next sub-series
				// starts the day after this end.
				fechaDesde.setTime(fechaHasta.getTime());
				fechaDesde.add(Calendar.DAY_OF_YEAR, 1);
				fechaHasta.add(Calendar.YEAR, 1);
				if (fechaHasta.after(fechaFin) && !fechaDesde.after(fechaFin)) {
					fechaHasta.setTime(fechaFin.getTime());
				}
			}
			return res;
			
		} finally {
			// This runs on every early return and on exceptions too.
			bdcContaminanteDAO = null;
		}
	}

	/**
	 * Lista todos los acuíferos del proyecto indicado y leo el valor de su cota
	 * para la fecha indicada. En caso de que no lo encuentre se mete un objeto
	 * vacío para evitar excepciones al estar referenciado a NULL.
	 * 
	 * @param idProyecto
	 * @param dia
	 * @return
	 * @throws Exception
	 */
	public List<Acuifero> listarAcuiferosConValor(Long idProyecto, Date dia) throws Exception {
		// Unlike the other methods, idProyecto is used as given, with no fallback to the active
		// project.
		acuDAO = new AcuiferoDAO();
		acvDAO = new AcuiferoValorDAO();
		List<Acuifero> acuiferos = acuDAO.listar(idProyecto);
		if (acuiferos == null) {
			acuiferos = new ArrayList<Acuifero>();
		}
		/* Leemos valor de cada uno de ellos y lo añadimos a su objeto antes de devolverlos */
		for (Acuifero acu : acuiferos) {
			/* Leo su valor SI LO TIENE ... */
			AcuiferoValor acv = acvDAO.leer(acu.getId(), dia);
			/* Si lo ha encontrado en la BBDD retoco su valor y en caso contrario me
			 * aseguro de la existencia de un objeto sin valor  */
			if (acv == null) {
				// Every aquifer ends up with a value object. A missing row or a null value becomes
				// 0.0, so callers never get a null value.
				acv = new AcuiferoValor(acu.getId(), dia, 0.0);
			} else if (acv.getValor() == null) {
				acv.setValor(0D);
			}
			acu.setValor(acv);
		}
		acuDAO = null;
		acvDAO = null;
		return acuiferos;
	}

}
