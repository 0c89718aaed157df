/*
 * Reads, inserts and deletes daily rows that hold p, riego, pea, et and almsuelo for a pro_id and
 * fecha, together with their child rows of acuifero and flujo values. The hoja field picks the
 * table family. "SALES" uses inf_sales with its inf_sales_acuifero and inf_sales_flujo children,
 * and any other value uses inf_cdc joined to cdc on cdc_var, with inf_cdc_acuifero and
 * inf_cdc_flujo children. In leer and crear the header row is handled first, because its id keys
 * every child row. The mappers doUnique, doUniqueAcui and doUniqueFH also branch on hoja to choose
 * the id column, so hoja must name the same family as the query that produced the ResultSet, and
 * crear overwrites hoja from its argument, which affects later calls on the same instance.
 */
package com.jalvitro.model.dao;

import com.jalvitro.model.db.Acuifero;
import com.jalvitro.model.db.AcuiferoValor;
import com.jalvitro.model.db.CdcDataDias;
import com.jalvitro.model.db.FlujoHidrico;
import com.jalvitro.model.db.FlujoHidricoValor;
import com.jalvitro.util.Utilidades;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

public class CdcDataDAO extends BaseDAO<CdcDataDias, Long> {
	
	/**
	 * Selects the table family for every query and mapper. The compare is case-sensitive, so only
	 * exactly "SALES" takes the sales tables. The default "nosales" takes the CDC path, where the
	 * text is also bound as cdc_var. It must stay non-null, because every method calls
	 * contentEquals on it.
	 */
	private String hoja = "nosales";
	
	/**
	 * Needs to be called before leer, eliminar or the mappers whenever the wanted family differs
	 * from the last value set here or by crear.
	 */
	public void SetHoja(String valor) throws Exception{
		hoja = valor;
	}

	@Override
	public CdcDataDias leer(Long id) throws Exception {
		// Returns null for any id; reads of this type go through the five-argument overload.
		return null;
	}

	/**
	 * Returns null when proId is null or not positive, when fecha is null, or when no header row
	 * matches. Otherwise it fills three lists that line up by index with fhE, fhS and acui, using
	 * one child query per element and a null entry where that child row is absent. For example,
	 * fhE of three flows with one missing row gives a list of size three holding one null. fhE,
	 * fhS and acui must be non-null once a header is found.
	 */
	public CdcDataDias leer(Long  proId, Date fecha, List<FlujoHidrico> fhE, List<FlujoHidrico> fhS, List<Acuifero> acui) throws Exception {
		if ( proId == null || proId <= 0)
			return null;
		if ( fecha == null )
			return null;		

		CdcDataDias objRes = null;		
		// SALES headers are matched by pro_id and fecha alone; this path has no cdc_id or cdc_var
		// filter.
		if (hoja.contentEquals("SALES")) {
			objRes = executeQueryUnique ("SELECT * FROM inf_sales WHERE pro_id = ? AND fecha = ?",
					new Object[] { proId, fecha }, 
					new Integer[] { java.sql.Types.NUMERIC, java.sql.Types.DATE });
			if(objRes != null) {
				//Recuperar todos los flh entrantes
				List<FlujoHidricoValor> lstFHEValor = new ArrayList<FlujoHidricoValor>();
				for (FlujoHidrico itemFHE: fhE) {
					FlujoHidricoValor fhEValor = null;
					// objRes.getId() is the header id that doUnique reads from INF_SALES_ID, so
					// this child lookup depends on that mapping running under the same hoja.
					ResultSet rs = executeQueryUniqueResult ("SELECT * FROM inf_sales_flujo WHERE inf_sales_id = ? AND flh_id = ?",
							new Object[] { objRes.getId(),itemFHE.getId() }, 
							new Integer[] { java.sql.Types.NUMERIC, java.sql.Types.NUMERIC });

					fhEValor = doUniqueFH (rs);
					System.out.println ("Recuperado fheVAlor " + String.valueOf(fhEValor != null ? fhEValor.getFhId() : null));
					lstFHEValor.add(fhEValor);
				}
				System.out.println ("lista de fhevalor " + String.valueOf(lstFHEValor.size()));
				objRes.setFlujosEntrada(lstFHEValor);
				//Recuperar todos los flh salientes
				List<FlujoHidricoValor> lstFHSValor = new ArrayList<FlujoHidricoValor>();
				// Outgoing flows are read from the same inf_sales_flujo table as incoming ones;
				// only the caller's split into fhE and fhS tells them apart.
				for (FlujoHidrico itemFHS: fhS) {
					FlujoHidricoValor fhSValor = null;
					ResultSet rs = executeQueryUniqueResult ("SELECT * FROM inf_sales_flujo WHERE inf_sales_id = ? AND flh_id = ?",
							new Object[] { objRes.getId(),itemFHS.getId() }, 
							new Integer[] { java.sql.Types.NUMERIC, java.sql.Types.NUMERIC });

					fhSValor = doUniqueFH (rs);
					lstFHSValor.add(fhSValor);
				}
				objRes.setFlujosSalida(lstFHSValor);
				
				//Recuperar todos los acuiferos
				List<AcuiferoValor> lstAcuiValor = new ArrayList<AcuiferoValor>();
				for (Acuifero itemAcui: acui) {
					AcuiferoValor acuiValor = null;
					ResultSet rs = executeQueryUniqueResult ("SELECT * FROM inf_sales_acuifero WHERE inf_sales_id = ? AND acu_id = ?",
							new Object[] { objRes.getId(),itemAcui.getId() }, 
							new Integer[] { java.sql.Types.NUMERIC, java.sql.Types.NUMERIC });
					
					acuiValor = doUniqueAcui (rs);
					lstAcuiValor.add(acuiValor);
				}
				objRes.setAcuiferos(lstAcuiValor);
				
				return objRes;
			} else {
				return objRes;
			}
		} else {
			// The join on cdc matches the header by the hoja text in cdc_var rather than by a
			// numeric cdc_id. A pro_id and date with rows for several cdc_var values yields only
			// the row for the current hoja.
			objRes = executeQueryUnique ("SELECT inf_cdc.* FROM cdc inner join inf_cdc on cdc.cdc_id = inf_cdc.cdc_id WHERE inf_cdc.pro_id = ? AND inf_cdc.fecha = ? AND cdc.cdc_var = ?",
					new Object[] { proId, fecha, hoja }, 
					new Integer[] { java.sql.Types.NUMERIC, java.sql.Types.DATE, java.sql.Types.VARCHAR });
			if(objRes != null) {
				//Recuperar todos los flh entrantes
				List<FlujoHidricoValor> lstFHEValor = new ArrayList<FlujoHidricoValor>();
				for (FlujoHidrico itemFHE: fhE) {
					FlujoHidricoValor fhEValor = null;
					// Same per-element lookup as on the SALES path, here keyed by inf_cdc_id.
					ResultSet rs = executeQueryUniqueResult ("SELECT * FROM inf_cdc_flujo WHERE inf_cdc_id = ? AND flh_id = ?",
							new Object[] { objRes.getId(),itemFHE.getId() }, 
							new Integer[] { java.sql.Types.NUMERIC, java.sql.Types.NUMERIC });

					fhEValor = doUniqueFH (rs);
					System.out.println ("Recuperado fheVAlor " + String.valueOf(fhEValor != null ? fhEValor.getFhId() : null));
					lstFHEValor.add(fhEValor);
				}
				System.out.println ("lista de fhevalor " + String.valueOf(lstFHEValor.size()));
				objRes.setFlujosEntrada(lstFHEValor);
				//Recuperar todos los flh salientes
				List<FlujoHidricoValor> lstFHSValor = new ArrayList<FlujoHidricoValor>();
				for (FlujoHidrico itemFHS: fhS) {
					FlujoHidricoValor fhSValor = null;
					ResultSet rs = executeQueryUniqueResult ("SELECT * FROM inf_cdc_flujo WHERE inf_cdc_id = ? AND flh_id = ?",
							new Object[] { objRes.getId(),itemFHS.getId() }, 
							new Integer[] { java.sql.Types.NUMERIC, java.sql.Types.NUMERIC });

					fhSValor = doUniqueFH (rs);
					lstFHSValor.add(fhSValor);
				}
				objRes.setFlujosSalida(lstFHSValor);
				
				//Recuperar todos los acuiferos
				List<AcuiferoValor> lstAcuiValor = new ArrayList<AcuiferoValor>();
				for (Acuifero itemAcui: acui) {
					AcuiferoValor acuiValor = null;
					ResultSet rs = executeQueryUniqueResult ("SELECT * FROM inf_cdc_acuifero WHERE inf_cdc_id = ? AND acu_id = ?",
							new Object[] { objRes.getId(),itemAcui.getId() }, 
							new Integer[] { java.sql.Types.NUMERIC, java.sql.Types.NUMERIC });
					
					acuiValor = doUniqueAcui (rs);
					lstAcuiValor.add(acuiValor);
				}
				objRes.setAcuiferos(lstAcuiValor);

				return objRes;
			} else {
				return objRes;
			}
			
		}
	}
	
	
	@Override
	public List<CdcDataDias> listar(CdcDataDias filtro) throws Exception {
		return null;
	}

	@Override
	public long contar(CdcDataDias filtro) throws Exception {
		return 0;
	}

	/**
	 * Returns null when obj is null or its proId is null or not positive. hoja is taken from obj,
	 * so obj.getHoja() must be non-null, and the new value stays set for later calls. If the
	 * header insert reports no rows, obj comes back with its id cleared and no child rows are
	 * written. Otherwise the header is read back, and its id is stamped into every AcuiferoValor
	 * and FlujoHidricoValor of obj before their rows are inserted.
	 */
	@Override
	public CdcDataDias crear(CdcDataDias obj) throws Exception {		
		CdcDataDias objRes = null;
		if (obj == null)
			return null;
		if (obj.getProId() == null || obj.getProId() <= 0)
			return null;
				
		int res = -1;
		// Insertar datos
		hoja = obj.getHoja();
		String nombreTabla = "inf_cdc";
		if (hoja.contentEquals("SALES")) {
			nombreTabla = "inf_sales";
			// The sales header stores salinidad_cuenca where the CDC header stores cdc_id; the
			// other seven columns are the same in both.
			res = executeUpdate ("INSERT INTO " + nombreTabla + " (pro_id, fecha, salinidad_cuenca, p, riego, pea, et, almsuelo)" 
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[] { obj.getProId(), obj.getFecha(), obj.getValorSalinidadCuenca(), obj.getValorP(), 
								obj.getValorR(), obj.getValorPEA(), obj.getValorET(), obj.getAlmSuelo() }, 
						new Integer[] { java.sql.Types.NUMERIC, java.sql.Types.DATE, java.sql.Types.NUMERIC,
								java.sql.Types.NUMERIC, java.sql.Types.NUMERIC, java.sql.Types.NUMERIC, 
								java.sql.Types.NUMERIC, java.sql.Types.NUMERIC });
		} else {
			res = executeUpdate ("INSERT INTO " + nombreTabla + " (pro_id, fecha, cdc_id, p, riego, pea, et, almsuelo)" 
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[] { obj.getProId(), obj.getFecha(), obj.getCdcId(), obj.getValorP(), 
								obj.getValorR(), obj.getValorPEA(), obj.getValorET(), obj.getAlmSuelo() }, 
						new Integer[] { java.sql.Types.NUMERIC, java.sql.Types.DATE, java.sql.Types.NUMERIC,
								java.sql.Types.NUMERIC, java.sql.Types.NUMERIC, java.sql.Types.NUMERIC, 
								java.sql.Types.NUMERIC, java.sql.Types.NUMERIC });
		}
		
		if (res <= 0) {
			System.out.println("la insercion no se ha podido hacer");
			objRes = obj;
			objRes.setId(null);
		} else {
			System.out.println("BIEN LA INSERCION " + nombreTabla);
			// Holds only the table name, the open parenthesis and the parent id column. The insert
			// appends " acu_id, acu_valor)", giving for example INSERT INTO inf_cdc_acuifero
			// (inf_cdc_id, acu_id, acu_valor) VALUES (?, ?, ?).
			nombreTabla = "inf_cdc_acuifero (inf_cdc_id,";
			if (hoja.contentEquals("SALES")) {				
				// The new header is taken as the row with the highest id, not looked up by pro_id
				// and fecha, and that id is what the child inserts use.
				objRes = executeQueryUnique ("SELECT * FROM inf_sales WHERE inf_sales_id = (SELECT max(inf_sales_id) FROM inf_sales)",
						null, null);
				nombreTabla = "inf_sales_acuifero (inf_sales_id,";
			} else {
				objRes = executeQueryUnique ("SELECT * FROM inf_cdc WHERE inf_cdc_id = (SELECT max(inf_cdc_id) FROM inf_cdc)",
						null, null);
			}
			//Insertar valores de los acuiferos
			if (obj.getAcuiferos() != null) {
				for (AcuiferoValor acu:obj.getAcuiferos()) {
					// Overwrites the id on the caller's own AcuiferoValor objects with the new
					// header id. Each child insert's update count replaces res and is not checked
					// afterwards.
					acu.setId(objRes.getId());
					System.out.println("insertar valores acuiferos " + nombreTabla );
					res = executeUpdate ("INSERT INTO " + nombreTabla + " acu_id, acu_valor)" 
						+ " VALUES (?, ?, ?)",
							new Object[] { acu.getId(), acu.getAcuId(), acu.getValor() }, 
							new Integer[] { java.sql.Types.NUMERIC, java.sql.Types.NUMERIC, java.sql.Types.NUMERIC});
				}
			}			
			//Insertar valores de los flujos
			// The SALES or CDC flow table is chosen here, and both flow loops below use this
			// prefix.
			nombreTabla = "inf_cdc_flujo (inf_cdc_id,";
			if (hoja.contentEquals("SALES")) {
				nombreTabla = "inf_sales_flujo (inf_sales_id,";
			} 
			if (obj.getFlujosEntrada() != null) {
				for (FlujoHidricoValor flh:obj.getFlujosEntrada()) {
					// Mutates the caller's FlujoHidricoValor objects. Incoming and outgoing flows
					// go to the same flujo table with the same three columns.
					flh.setId(objRes.getId());
					Utilidades.writeInLogs(Level.INFO,this.getClass(),"insertar valores flujos Entrantes " + nombreTabla); 
					Utilidades.writeInLogs(Level.INFO,this.getClass()," val " + String.valueOf(flh.getId()) + "  " + String.valueOf(flh.getFhId()) + "  " + String.valueOf(flh.getValor())); 
					res = executeUpdate ("INSERT INTO " + nombreTabla + " flh_id, flh_valor)" 
						+ " VALUES (?, ?, ?)",
							new Object[] { flh.getId(), flh.getFhId(), flh.getValor() }, 
							new Integer[] { java.sql.Types.NUMERIC, java.sql.Types.NUMERIC, java.sql.Types.NUMERIC });
				}
			}
			if (obj.getFlujosSalida() != null) {
				for (FlujoHidricoValor flh:obj.getFlujosSalida()) {
					flh.setId(objRes.getId());
					Utilidades.writeInLogs(Level.INFO,this.getClass(),"insertar valores flujos Salientes " + nombreTabla);
					Utilidades.writeInLogs(Level.INFO,this.getClass()," val " + String.valueOf(flh.getId()) + "  " + String.valueOf(flh.getFhId()) + "  " + String.valueOf(flh.getValor())); 
					res = executeUpdate ("INSERT INTO " + nombreTabla + " flh_id, flh_valor)" 
						+ " VALUES (?, ?, ?)",
							new Object[] { flh.getId(), flh.getFhId(), flh.getValor() }, 
							new Integer[] { java.sql.Types.NUMERIC, java.sql.Types.NUMERIC, java.sql.Types.NUMERIC });
				}

			}
		}
		// On success this is the object from the read-back rather than obj, and this method never
		// copies obj's child lists onto it.
		return objRes;
	}

	@Override
	public int actualizar(CdcDataDias obj) throws Exception {
		return 0;
	}

	@Override
	public CdcDataDias crearOActualizar(CdcDataDias obj) throws Exception {
		return null;
	}

	/**
	 * The id is matched against pro_id. The call deletes every header row of that pro_id in the
	 * current family, on every date, and leaves the child rows untouched. It returns the update
	 * count, or -1 when id is null or not positive.
	 */
	@Override
	public int eliminar(Long id) throws Exception {
		if ( id == null || id <= 0)
			return -1;
		
		if (hoja.contentEquals("SALES")) {
			return executeUpdate ("DELETE FROM inf_sales WHERE pro_id = ?", 
					new Object[] { id },
					new Integer[] { java.sql.Types.NUMERIC });
		} else {
			return executeUpdate ("DELETE FROM inf_cdc WHERE pro_id = ?", 
					new Object[] { id },
					new Integer[] { java.sql.Types.NUMERIC });
			
		}
	}
	
	/**
	 * Returns -1 when id is null or not positive or either date is null, and otherwise the update
	 * count. BETWEEN includes both ends, so equal fechaIni and fechaFin delete a single day. cdcId
	 * narrows only the CDC delete and is not read on the SALES path, where it may be null.
	 */
	public int eliminar(Long id, Date fechaIni, Date fechaFin, Long cdcId) throws Exception {
		if ( id == null || id <= 0)
			return -1;
		
		if ( id == null || id < 0)
			return -1;
		
		if ( fechaIni == null)
			return -1;
		
		if ( fechaFin == null)
			return -1;
		
		if (hoja.contentEquals("SALES")) {
			System.out.println ("BORRAR SALES ENTRE LAS FECHAS " + fechaIni.toString() +
					" hasta " + fechaFin.toString());
			return executeUpdate ("DELETE FROM inf_sales WHERE pro_id = ? AND fecha BETWEEN ? AND ? ", 
					new Object[] { id, fechaIni, fechaFin },
					new Integer[] { java.sql.Types.NUMERIC, java.sql.Types.DATE, java.sql.Types.DATE });
		} else {
			System.out.println ("BORRAR OTRA VARIABLE ENTRE LAS FECHAS " + fechaIni.toString() +
					" hasta " + fechaFin.toString());
			return executeUpdate ("DELETE FROM inf_cdc WHERE pro_id = ? AND cdc_id = ? AND fecha BETWEEN ? AND ? ", 
					new Object[] { id, cdcId, fechaIni, fechaFin },
					new Integer[] { java.sql.Types.NUMERIC, java.sql.Types.NUMERIC, java.sql.Types.DATE, java.sql.Types.DATE });
			
		}
	}


	/**
	 * Maps only the first row and leaves any later rows unread. Both branches set both
	 * family-specific fields: SALES gives cdcId 0, and the CDC path gives salinidad 0.0. Any
	 * exception, such as a missing column, is logged and turned into null, which cannot be told
	 * apart from no row. getLong and getDouble return 0 for SQL NULL.
	 */
	@Override
	protected CdcDataDias doUnique(ResultSet rs) {
		CdcDataDias obj = null;
		try {
			if (!rs.next())
				return null;
			obj = new CdcDataDias();   
			if (hoja.contentEquals("SALES")) {
				obj.setId 			(rs.getLong("INF_SALES_ID"));
				obj.setValorSalinidadCuenca (rs.getDouble("SALINIDAD_CUENCA"));
				obj.setCdcId (0L);
			} else {
				obj.setId 			(rs.getLong("INF_CDC_ID"));
				obj.setValorSalinidadCuenca (0.0);
				obj.setCdcId (rs.getLong("CDC_ID"));
			}			
			obj.setProId 		(rs.getLong("PRO_ID"));
			obj.setFecha 		(rs.getDate("FECHA"));
			obj.setValorP 		(rs.getDouble("P"));
			obj.setValorR 		(rs.getDouble("RIEGO"));
			obj.setValorPEA 	(rs.getDouble("PEA"));
			obj.setValorET 		(rs.getDouble("ET"));
			obj.setAlmSuelo 	(rs.getDouble("ALMSUELO"));
			return obj;
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			return null;
		}
	}
	
	/**
	 * Maps the first row of an acuifero child query. id holds the parent header id, acuId the
	 * aquifer and valor the ACU_VALOR column. Returns null when there is no row or any read fails,
	 * which becomes a null entry in the list that leer builds.
	 */
	protected AcuiferoValor doUniqueAcui(ResultSet rs) {
		AcuiferoValor obj = null;
		try {
			if (!rs.next()) {
				System.out.println("No se ha encontrado registro de Acuifero valor");
				return null;
			}
			obj = new AcuiferoValor();   
			System.out.println("LLego a doUniqueAcui" );
			if (hoja.contentEquals("SALES")) {
				System.out.println ("Asigno el identificador de Sales" + String.valueOf(rs.getLong("INF_SALES_ID")));
				obj.setId 			(rs.getLong("INF_SALES_ID"));
			} else {
				obj.setId 			(rs.getLong("INF_CDC_ID"));
			}	
			System.out.println ("Asigno el identificador de acu_id" + String.valueOf(rs.getLong("ACU_ID")));
			obj.setAcuId			(rs.getLong("ACU_ID"));
			System.out.println ("Asigno el identificador de acuvalor" + String.valueOf(rs.getDouble("ACU_VALOR")));
			obj.setValor 		(rs.getDouble("ACU_VALOR"));
			return obj;
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			return null;
		}
	}
	
	/**
	 * Same mapping as doUniqueAcui, applied to flujo rows with FLH_ID and FLH_VALOR.
	 */
	protected FlujoHidricoValor doUniqueFH(ResultSet rs) {
		FlujoHidricoValor obj = null;
		try {
			if (!rs.next()) {
				System.out.println("No se ha encontrado registro de FLH valor");
				return null;
			}
			obj = new FlujoHidricoValor();   
			System.out.println("LLego a doUniqueFH" );
			if (hoja.contentEquals("SALES")) {
				System.out.println ("Asigno el identificador de Sales" + String.valueOf(rs.getLong("INF_SALES_ID")));
				obj.setId 			(rs.getLong("INF_SALES_ID"));
			} else {
				obj.setId 			(rs.getLong("INF_CDC_ID"));
			}	
			System.out.println ("Asigno el identificador de flh_id" + String.valueOf(rs.getLong("FLH_ID")));
			obj.setFhId			(rs.getLong("FLH_ID"));
			System.out.println ("Asigno el identificador de flhvalor" + String.valueOf(rs.getDouble("FLH_VALOR")));
			obj.setValor 		(rs.getDouble("FLH_VALOR"));
						
			return obj;
		} catch (Exception e) {
			Utilidades.writeInLogs(e);
			return null;
		}
	}

	@Override
	protected List<CdcDataDias> doList(ResultSet rs) {
		return null;
	}
}
