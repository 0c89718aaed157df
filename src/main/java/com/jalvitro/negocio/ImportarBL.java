/*
 * Supports importing spreadsheet data into a project. setFlagProyecto marks a project as imported
 * once zone, station and crop records exist for it, and aumentarVersion raises its data version
 * through ProyectoDAO. The crearMapa methods search an XlsFacade sheet for fixed header labels
 * along one column or row and map each label to the position where it was found. If any lookup
 * throws, they return null instead of a partial map, so callers must check for null before reading
 * positions. getZonasId turns the project's zones into a name-to-id lookup.
 */
package com.jalvitro.negocio;

import com.jalvitro.model.dao.AgroDAO;
import com.jalvitro.model.dao.EstacionDAO;
import com.jalvitro.model.dao.GeoDAO;
import com.jalvitro.model.dao.ProyectoDAO;
import com.jalvitro.model.dao.RiegoDAO;
import com.jalvitro.model.db.Agro;
import com.jalvitro.model.db.Estacion;
import com.jalvitro.model.db.Geo;
import com.jalvitro.util.XlsFacade;

import java.util.HashMap;
import java.util.List;

import jxl.Cell;

public class ImportarBL {
	
	/**
	 * Counts geo, station and crop rows for the project in that order. The first count that is
	 * zero or less returns false before the imported flag is written.
	 */
	public boolean setFlagProyecto(Long idProyecto) throws Exception {
		if( idProyecto==null || idProyecto<=0 ) return false;
		
		Geo geo = new Geo();
		GeoDAO geoDAO = new GeoDAO();
		geo.setProId(idProyecto);
		long res = geoDAO.contar(geo);
		if ( res<=0 ) return false;
		geo = null;
		geoDAO = null;
		
		Estacion estacion = new Estacion();
		EstacionDAO climaDAO = new EstacionDAO();
		estacion.setProId(idProyecto);
		res = climaDAO.contar(estacion);
		if ( res<=0 ) return false;
		estacion = null;
		climaDAO = null;
		
		Agro agro = new Agro();
		AgroDAO agroDAO = new AgroDAO();
		agro.setProId(idProyecto);
		res = agroDAO.contar(agro);
		if ( res<=0 ) return false;
		agro = null;
		agroDAO = null;

		
		RiegoDAO riegoDAO = new RiegoDAO();
		res = riegoDAO.contar(idProyecto);
		riegoDAO = null;
		
		ProyectoDAO proyectoDAO = new ProyectoDAO();
		res = proyectoDAO.setFlagImportado(idProyecto.intValue(), true);
		proyectoDAO = null;
		// True only when the flag update reports exactly one affected row; a result of 0 leaves
		// the method returning false.
		if( res==1 )return true;
		return false;
	}
	
	public void aumentarVersion(Long idProyecto) throws Exception {
		// A null or non-positive id returns without touching the database.
		if( idProyecto==null || idProyecto<=0 )return;
		ProyectoDAO proDAO = new ProyectoDAO();
		proDAO.aumentarDataVer(idProyecto);
	}
	
	/**
	 * Every label is searched in column 1 and mapped to the row where it was found. An exception
	 * from any lookup replaces the partially filled map with null.
	 */
	public HashMap<String, Integer> crearMapaGeo(XlsFacade xls, int col) {
		HashMap<String, Integer> mapa = new HashMap<String, Integer>();
		try {
			int c = xls.findRowOnCol(1, "Varios/Zonas");
			mapa.put("Varios/Zonas", c);
			
			c = xls.findRowOnCol(1, "Comarca");
			mapa.put("Comarca", c);
			
			c = xls.findRowOnCol(1, "X");
			mapa.put("X", c);
			
			c = xls.findRowOnCol(1, "Y");
			mapa.put("Y", c);
			
			c = xls.findRowOnCol(1, "SUPZONA");
			mapa.put("SUPZONA", c);
			
			c = xls.findRowOnCol(1, "SUPDENTRO");
			mapa.put("SUPDENTRO", c);
			
			c = xls.findRowOnCol(1, "CRAD");
			mapa.put("CRAD", c);
			
			c = xls.findRowOnCol(1, "AU INICIAL");
			mapa.put("AU INICIAL", c);
		}
		catch(Exception ignore){ mapa = null; }
		
		return mapa;
	}
	
	/**
	 * Accepts a column only if its second cell (index 1) reads exactly "fecha/estacion". A null
	 * array or one with fewer than two cells throws inside the try and yields false.
	 */
	public boolean checkHojaClima(Cell[] columna) {
		boolean res = true;
		try {
			Cell c = columna[1];
			if( !"fecha/estacion".equals(c.getContents()) ) res = false;
		}
		catch(Exception ignore){ res = false; }
		
		return res;
	}
	
	/**
	 * Searches the given row for 27 labels: "Cultivo/mes", Kc1 to Kc12, Nd1 to Nd12, "Rto" and
	 * "EN". Each label is mapped to the column where it was found.
	 */
	public HashMap<String, Integer> crearMapaAgro(XlsFacade xls, int row) {
		HashMap<String, Integer> mapa = new HashMap<String, Integer>();
		try {
			int col = xls.findColOnRow(row, "Cultivo/mes");
			mapa.put("Cultivo/mes", col);
			
			col = xls.findColOnRow(row, "Kc1");
			mapa.put("Kc1", col);
			col = xls.findColOnRow(row, "Kc2");
			mapa.put("Kc2", col);
			col = xls.findColOnRow(row, "Kc3");
			mapa.put("Kc3", col);
			col = xls.findColOnRow(row, "Kc4");
			mapa.put("Kc4", col);
			col = xls.findColOnRow(row, "Kc5");
			mapa.put("Kc5", col);
			col = xls.findColOnRow(row, "Kc6");
			mapa.put("Kc6", col);
			col = xls.findColOnRow(row, "Kc7");
			mapa.put("Kc7", col);
			col = xls.findColOnRow(row, "Kc8");
			mapa.put("Kc8", col);
			col = xls.findColOnRow(row, "Kc9");
			mapa.put("Kc9", col);
			col = xls.findColOnRow(row, "Kc10");
			mapa.put("Kc10", col);
			col = xls.findColOnRow(row, "Kc11");
			mapa.put("Kc11", col);
			col = xls.findColOnRow(row, "Kc12");
			mapa.put("Kc12", col);
			
			col = xls.findColOnRow(row, "Nd1");
			mapa.put("Nd1", col);
			col = xls.findColOnRow(row, "Nd2");
			mapa.put("Nd2", col);
			col = xls.findColOnRow(row, "Nd3");
			mapa.put("Nd3", col);
			col = xls.findColOnRow(row, "Nd4");
			mapa.put("Nd4", col);
			col = xls.findColOnRow(row, "Nd5");
			mapa.put("Nd5", col);
			col = xls.findColOnRow(row, "Nd6");
			mapa.put("Nd6", col);
			col = xls.findColOnRow(row, "Nd7");
			mapa.put("Nd7", col);
			col = xls.findColOnRow(row, "Nd8");
			mapa.put("Nd8", col);
			col = xls.findColOnRow(row, "Nd9");
			mapa.put("Nd9", col);
			col = xls.findColOnRow(row, "Nd10");
			mapa.put("Nd10", col);
			col = xls.findColOnRow(row, "Nd11");
			mapa.put("Nd11", col);
			col = xls.findColOnRow(row, "Nd12");
			mapa.put("Nd12", col);
			
			col = xls.findColOnRow(row, "Rto");
			mapa.put("Rto", col);
			col = xls.findColOnRow(row, "EN");
			mapa.put("EN", col);
		}
		catch(Exception ignore){ mapa = null; }
		
		return mapa;
	}
	
	/**
	 * Same test as checkHojaClima, but the second cell must read exactly "fecha/zona".
	 */
	public boolean checkHojaRiego(Cell[] columna) {
		boolean res = true;
		try {
			Cell c = columna[1];
			if( !"fecha/zona".equals(c.getContents()) ) res = false;
		}
		catch(Exception ignore){ res = false; }
		
		return res;
	}
	
	/**
	 * Both flow types get "Coefi./flujo" and "fecha", plus three type-specific labels, for five
	 * entries in all. The match on tipo is case-sensitive, so "superficial" or null falls to the
	 * else branch.
	 */
	public HashMap<String, Integer> crearMapaFH(XlsFacade xls, String tipo, int col) {
		HashMap<String, Integer> mapa = new HashMap<String, Integer>();
		try {
			int row = xls.findRowOnCol(col, "Coefi./flujo");
			mapa.put("Coefi./flujo", row);
			
			if( "SUPERFICIAL".equals(tipo) ) {
				row = xls.findRowOnCol(col, "K1");
				mapa.put("K1", row);
				
				row = xls.findRowOnCol(col, "K2");
				mapa.put("K2", row);
				
				row = xls.findRowOnCol(col, "u");
				mapa.put("u", row);
			}
			else if ( "SUBTERRANEA".equals(tipo) ){
				
				row = xls.findRowOnCol(col, "L");
				mapa.put("L", row);
				
				row = xls.findRowOnCol(col, "K");
				mapa.put("K", row);
				
				row = xls.findRowOnCol(col, "i");
				mapa.put("i", row);
			}
			else {
				// The catch below drops this message, so callers see only a null map for an
				// unknown type.
				throw new Exception("No se puede reconocer el tipo de flujo hidrico de salida. Tipo [" + tipo + "]");
			}
			
			row = xls.findRowOnCol(col, "fecha");
			mapa.put("fecha", row);
		}
		catch(Exception e){ mapa = null; }
		
		return mapa;
	}
	
	/**
	 * Maps five labels to the rows where they were found along column col; any failed lookup
	 * returns null.
	 */
	public HashMap<String, Integer> crearMapaAlm(XlsFacade xls, int col) {
		HashMap<String, Integer> mapa = new HashMap<String, Integer>();
		try {
			int row = xls.findRowOnCol(col, "varios/acuifero");
			mapa.put("varios/acuifero", row);
			
			row = xls.findRowOnCol(col, "SUPERFICIE");
			mapa.put("SUPERFICIE", row);
			
			row = xls.findRowOnCol(col, "POROSIDAD");
			mapa.put("POROSIDAD", row);

			
			row = xls.findRowOnCol(col, "Inicial");
			mapa.put("Inicial", row);
			
			row = xls.findRowOnCol(col, "fecha");
			mapa.put("fecha", row);
		}
		catch(Exception e){ mapa = null; }
		
		return mapa;
	}
	
	
	/**
	 * If two zones share a name, the later one in the DAO list overwrites the earlier, so only its
	 * id is kept.
	 */
	public HashMap<String, Long> getZonasId(Long idProyecto) throws Exception {
		// A null or non-positive id falls back to the active project's id.
		if( idProyecto==null || idProyecto<=0 ) idProyecto = Aplicacion.getProyectoActivo().getId();
		GeoDAO geoDAO = new GeoDAO();
		List<Geo> zonas = geoDAO.listar(idProyecto);
		geoDAO = null;
		HashMap<String, Long> zonasId = new HashMap<String, Long>();
		for( Geo zona : zonas ) zonasId.put(zona.getZona(), zona.getId()); 
		zonas.clear();
		zonas = null;
		return zonasId;
	}
}
