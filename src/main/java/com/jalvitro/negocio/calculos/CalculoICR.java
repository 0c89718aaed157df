/*
 * Groups per-zone sums of a variable into consecutive periods between two dates and turns those
 * grouped series into irrigation indicators per zone and per crop. The four calcularAgrupacion*
 * methods step from fechaIni to fechaFin using period ends from Utilidades.calculaHastaAgrupado
 * and read sums through VBasDAO. They weight each zone by its inside surface from GeoDAO; the
 * Cultivo variants swap the period for each zone's sowing-to-harvest dates from AgroDAO, and the
 * Acumulado variants divide running totals by the number of periods. Their outputs, keyed by
 * variable name in a LinkedHashMap, feed the calcularICR* methods, which walk several series in
 * step and call a private calculate* helper per period to build NH, DH, ER, FD or EUCA values.
 * Those helpers pair zone entries by position, so every input list must hold the same periods and
 * zones in the same order.
 */
package com.jalvitro.negocio.calculos;

import com.jalvitro.model.dao.AgroDAO;
import com.jalvitro.model.dao.CultivoDAO;
import com.jalvitro.model.dao.GeoDAO;
import com.jalvitro.model.dao.VBasDAO;
import com.jalvitro.model.data.ICRAgrupado;
import com.jalvitro.model.data.ICRCultivo;
import com.jalvitro.model.data.VBasAgrupado;
import com.jalvitro.model.db.Cultivo;
import com.jalvitro.model.db.Geo;
import com.jalvitro.model.db.ICRVar;
import com.jalvitro.model.db.VBAS;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.util.Utilidades;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;

/**
 * Every shown method builds its own DAOs and local maps on each call, so the result of one call
 * does not depend on an earlier call on the same instance.
 */
public class CalculoICR {

	HashMap<String,HashMap<String,Integer[]>> comarcaCultivoDiasMes=new HashMap<String,HashMap<String,Integer[]>>();
	
	/**
	 * Builds one VBasAgrupado per grouping period from fechaIni to fechaFin. For each zone listed
	 * by GeoDAO it sums the variable over the zone's sowing-to-harvest window, or over the
	 * grouping period when the zone has no such dates, then replaces the value by the mean of the
	 * running per-zone totals. fechaIni is cloned before stepping, so the caller's Calendar is not
	 * moved; fechaFin is only read.
	 */
	public List<VBasAgrupado> calcularAgrupacionAcumuladoCultivo(Long idProyecto,Calendar fechaIni,Calendar fechaFin,Character tipoAgrupacion,String variable) throws Exception {
		List<VBasAgrupado> res=new ArrayList<VBasAgrupado>();
		VBasDAO vbasDAO=new VBasDAO();
		GeoDAO geoDAO=new GeoDAO();
		HashMap<Long,Double> lstSupDentro=new HashMap<Long,Double>();
		HashMap<Long,Double> lstTmpValores=new HashMap<Long,Double>();
		AgroDAO agroDAO=new AgroDAO();
		Calendar fechaActualCultivo=null,fechaHastaCultivo=null;;
		try{
			Calendar fechaActual=(Calendar)fechaIni.clone();
			// Inside surface per zone id, read once for the whole call. Every weighted value and
			// surface below unboxes an entry from this map, so each zone that the sums return
			// needs one here.
			lstSupDentro=geoDAO.getSuperficiesDentro(idProyecto);
			List<Geo> lstZonas=geoDAO.listar(idProyecto);
			int veces=1;
			// Outer loop over grouping periods: each period ends where calculaHastaAgrupado says,
			// and the next one starts the day after, so periods are contiguous and never overlap.
			// The loop stops once the start passes fechaFin.
			while (!fechaActual.after(fechaFin)){
				Calendar fechaHasta=Utilidades.calculaHastaAgrupado(fechaActual,fechaFin,tipoAgrupacion);
				// Sacar el año hidrológico de la fecha Hasta para el cálculo del cultivo
				int anyoHHasta=Utilidades.getAnyoHidrologico(fechaHasta);
				
				// Sowing and harvest dates per zone id for the hydrological year of this period's
				// end; index 0 is used as the window start and index 1 as its end. The query runs
				// once per outer period.
				HashMap<Long,Date[]> lstZonasFechas=agroDAO.getSiembraRecogidaZonas(idProyecto,anyoHHasta);
				
				VBasAgrupado basAgrupado=new VBasAgrupado();
				// Period bounds are kept as strings formatted by Aplicacion.sdfFecha. The
				// calculate* helpers later split fechaFin on '/' and parse the third part as the
				// year, so that format must keep the year in that place.
				basAgrupado.setFechaInicio(Aplicacion.sdfFecha.format(fechaActual.getTime()));
				basAgrupado.setFechaFin(Aplicacion.sdfFecha.format(fechaHasta.getTime()));
				basAgrupado.setTipo(variable);
				basAgrupado.setTipoAgrupacion(tipoAgrupacion);
				List<VBAS> lstZonasPeriodos=new ArrayList<VBAS>();
				Calendar iniPeriodo=null,finPeriodo=null;
				for (Geo zona:lstZonas){
					// Fresh calendars for each zone, so dates set for one zone never carry over to
					// the next.
					iniPeriodo=new GregorianCalendar();
					finPeriodo=new GregorianCalendar();
					fechaActualCultivo=new GregorianCalendar();
					fechaHastaCultivo=new GregorianCalendar();
					// A zone with crop dates uses its own window, so its sums ignore the grouping
					// period; any other zone falls back to the period bounds.
					if (lstZonasFechas.containsKey(zona.getId())){
						Date[] fechasCultivo=lstZonasFechas.get(zona.getId());
						iniPeriodo.setTime(fechasCultivo[0]);
						finPeriodo.setTime(fechasCultivo[1]);
						fechaActualCultivo.setTime(fechasCultivo[0]);
						fechaHastaCultivo.setTime(fechasCultivo[1]);						
					}else{
						iniPeriodo.setTime(fechaActual.getTime());
						finPeriodo.setTime(fechaHasta.getTime());
						fechaActualCultivo.setTime(fechaActual.getTime());
						fechaHastaCultivo.setTime(fechaHasta.getTime());
					}
					// Si el fin de cultivo es posterior a la fecha fin, ponemos la fecha fin como fecha final de cultivo
					if (finPeriodo.after(fechaFin)) {
						// Only the end is clipped; a sowing date earlier than fechaIni stays as
						// the start of the window.
						finPeriodo.setTime(fechaFin.getTime());
						fechaHastaCultivo.setTime(fechaFin.getTime());
					}
					
					// Example of the hydrological-year split: when iniPeriodo is 15 Nov 2020 and
					// its year differs from anyoHHasta, finPeriodo becomes 30 Sep 2021, since
					// November is at or after October; for 10 May 2021 it also becomes 30 Sep
					// 2021. Otherwise finPeriodo is the window end. iniPeriodo then moves to the
					// next day, and each pass appends one entry for the zone.
					while (!iniPeriodo.after(finPeriodo)){
						// Si la fecha actual está en un año hidrológico distinto al de la fecha hasta, el Fin de Periodo es el fin de ese año hidrológico
						int anyoHActual=Utilidades.getAnyoHidrologico(iniPeriodo);
						
						anyoHActual=Utilidades.getAnyoHidrologico(iniPeriodo);
						if (anyoHActual!=anyoHHasta){
							finPeriodo=(Calendar)iniPeriodo.clone();
							finPeriodo.set(Calendar.MONTH,Calendar.SEPTEMBER);
							finPeriodo.set(Calendar.DAY_OF_MONTH,30);
							if (iniPeriodo.get(Calendar.MONTH)>=Calendar.OCTOBER)
								finPeriodo.add(Calendar.YEAR,1);
						}else{
							finPeriodo=(Calendar)fechaHastaCultivo.clone();
						}
						iniPeriodo.setTime(finPeriodo.getTime());
						iniPeriodo.add(Calendar.DAY_OF_YEAR, 1);
						// Both reads cover the whole window fechaActualCultivo to
						// fechaHastaCultivo for this one zone; the RIEGO sum is only used to
						// decide whether the zone counts as irrigated.
						VBAS valoresAgrupados=vbasDAO.leerAgrupadoZonaSuma(idProyecto,fechaActualCultivo.getTime(),fechaHastaCultivo.getTime(),variable,zona.getId());
						VBAS valoresRiego=vbasDAO.leerAgrupadoZonaSuma(idProyecto,fechaActualCultivo.getTime(),fechaHastaCultivo.getTime(),"RIEGO",zona.getId());
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "Acumulado Valor de variable "+variable+" - zona "+valoresAgrupados.getZona()+" valor "+valoresAgrupados.getValor());
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "Acumulado Fecha Inicio "+Aplicacion.sdfFecha.format(fechaActualCultivo.getTime())+" Fecha Fin "+Aplicacion.sdfFecha.format(fechaHastaCultivo.getTime()));
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "Acumulado Valor superficie dentro "+lstSupDentro.get(valoresAgrupados.getIdZona()));
						// lstSupDentro.get returns a Double. A zone missing from that map unboxes
						// null and throws NullPointerException, which the outer catch logs and
						// rethrows to the caller.
						double valorPonderado=valoresAgrupados.getValor()*lstSupDentro.get(valoresAgrupados.getIdZona());
						double valorAcu=(valoresAgrupados.getValor());
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "Valor Ponderado Acumulado Cultivo"+String.valueOf(valorPonderado));
						// lstTmpValores keeps a running total per zone across grouping periods,
						// and veces counts the periods so far, starting at 1. Example: sums of 40,
						// 50 and 60 give 40/1=40, 90/2=45 and 150/3=50. valorPonderado is taken
						// from the running total and divided by veces.
						if (!lstTmpValores.containsKey(zona.getId())){
							lstTmpValores.put(zona.getId(),valorAcu);
						}else{
							Utilidades.writeInLogs(Level.INFO, this.getClass(), "Valor Temporal Existente "+String.valueOf(lstTmpValores.get(zona.getId())));
							valorAcu+=lstTmpValores.get(zona.getId());
							lstTmpValores.put(zona.getId(),valorAcu);
							Utilidades.writeInLogs(Level.INFO, this.getClass(), "Valor Ponderado Acumulado Cultivo a Asignar "+String.valueOf(valorAcu));
							Utilidades.writeInLogs(Level.INFO, this.getClass(), "Valor Actualizado en el Temporal Existente "+String.valueOf(lstTmpValores.get(zona.getId())));
						}
						// Recomputed from the running total, so the weighted figure is the
						// accumulated sum times the surface before division. Example: running
						// total 90 with surface 3 gives 270, and with veces 2 the stored value is
						// 135.
						valorPonderado=valorAcu*lstSupDentro.get(valoresAgrupados.getIdZona());
						valoresAgrupados.setValor(valorAcu/veces);
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "Valor Ponderado Acumulado Cultivo "+String.valueOf(valorPonderado)+" con Numero Veces "+String.valueOf(veces));
						// valor and valorPonderado are both divided by veces while
						// superficieDentro keeps the plain surface, so valorPonderado divided by
						// superficieDentro equals valor.
						valoresAgrupados.setValorPonderado(valorPonderado/veces);
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "Valor Ponderado Acumulado Cultivo Asignado "+String.valueOf(valorPonderado/veces));
						valoresAgrupados.setSuperficieDentro(lstSupDentro.get(valoresAgrupados.getIdZona()));
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "Valor Riego Acumulado Ciclo Cultivo "+String.valueOf(valoresRiego.getValor()));
						// A zone counts as irrigated only when its RIEGO sum over the window is
						// positive; otherwise its irrigated weighted value and irrigated surface
						// are set to zero, so irrigated totals leave it out.
						if (valoresRiego.getValor()>0){
							valoresAgrupados.setValorRiegoPonderado(valorPonderado/veces);
							valoresAgrupados.setSuperficieRiego(lstSupDentro.get(valoresAgrupados.getIdZona()));
						}else{
							valoresAgrupados.setValorRiegoPonderado(0.0);
							valoresAgrupados.setSuperficieRiego(0.0);
						}
						// Entries are appended zone by zone in the order geoDAO.listar returned,
						// and the calculate* helpers rely on that order matching across variables.
						lstZonasPeriodos.add(valoresAgrupados);
						
					}
					iniPeriodo=null;
					finPeriodo=null;
					
				}
				basAgrupado.setLstValoresZona(lstZonasPeriodos);
				
				res.add(basAgrupado);
				// The next period starts the day after this one ends. veces rises only here, once
				// per outer period and not once per zone.
				fechaActual.setTime(fechaHasta.getTime());
				fechaActual.add(Calendar.DAY_OF_YEAR,1);
				veces++;
			}
			Utilidades.writeInLogs(Level.INFO, this.getClass(), "Salgo del bucle de Cálculo");
		}catch (Exception ex){
			Utilidades.writeInLogs(Level.INFO, this.getClass(), "Excepcion Acumulado Cultivo"+ex.getMessage());
			throw ex;
		}finally{
			vbasDAO=null;
		}
		Utilidades.writeInLogs(Level.INFO, this.getClass(), "Devuelvo los calculos de Acumulado Cultivo ");
		
		return res;
	}
	
	
	/**
	 * Same period and zone walk as the accumulated crop method but without running totals: each
	 * zone entry keeps the plain sum over its sowing-to-harvest window, or over the grouping
	 * period, plus that sum times the inside surface. Errors are logged and rethrown to the
	 * caller.
	 */
	public List<VBasAgrupado> calcularAgrupacionCultivo(Long idProyecto,Calendar fechaIni,Calendar fechaFin,Character tipoAgrupacion,String variable) throws Exception {
		List<VBasAgrupado> res=new ArrayList<VBasAgrupado>();
		VBasDAO vbasDAO=new VBasDAO();
		GeoDAO geoDAO=new GeoDAO();
		AgroDAO agroDAO=new AgroDAO();
		HashMap<Long,Double> lstSupDentro=new HashMap<Long,Double>();
		Calendar fechaActualCultivo=null,fechaHastaCultivo=null;
		try{
			Calendar fechaActual=(Calendar)fechaIni.clone();
			lstSupDentro=geoDAO.getSuperficiesDentro(idProyecto);
			List<Geo> lstZonas=geoDAO.listar(idProyecto);
			while (!fechaActual.after(fechaFin)){
				Calendar fechaHasta=Utilidades.calculaHastaAgrupado(fechaActual,fechaFin,tipoAgrupacion);
				int anyoHHasta=Utilidades.getAnyoHidrologico(fechaHasta);
				// Crop dates for the hydrological year of this period's end; a zone absent from
				// this map falls back to the period bounds.
				HashMap<Long,Date[]> lstZonasFechas=agroDAO.getSiembraRecogidaZonas(idProyecto,anyoHHasta);
				VBasAgrupado basAgrupado=new VBasAgrupado();
				basAgrupado.setFechaInicio(Aplicacion.sdfFecha.format(fechaActual.getTime()));
				basAgrupado.setFechaFin(Aplicacion.sdfFecha.format(fechaHasta.getTime()));
				basAgrupado.setTipo(variable);
				basAgrupado.setTipoAgrupacion(tipoAgrupacion);
				List<VBAS> lstZonasPeriodos=new ArrayList<VBAS>();
				Calendar iniPeriodo=null,finPeriodo=null;
				for (Geo zona:lstZonas){
					iniPeriodo=new GregorianCalendar();
					finPeriodo=new GregorianCalendar();
					fechaActualCultivo=new GregorianCalendar();
					fechaHastaCultivo=new GregorianCalendar();
					Utilidades.writeInLogs(Level.INFO, this.getClass(), "Inicializadas Fechas Ciclo Cultivo");
					// The choice of window is per zone, so within one period some zones may report
					// a crop cycle and others the grouping period.
					if (lstZonasFechas.containsKey(zona.getId())){
						// Tenemos fechas de cultivo
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "Tengo fechas Cultivos en la zona");
						Date[] fechasCultivo=lstZonasFechas.get(zona.getId());
						iniPeriodo.setTime(fechasCultivo[0]);
						finPeriodo.setTime(fechasCultivo[1]);
						fechaActualCultivo.setTime(fechasCultivo[0]);
						fechaHastaCultivo.setTime(fechasCultivo[1]);						
					}else{
						// Usamos las fechas por defecto
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "UsandoFechas por defecto");
						iniPeriodo.setTime(fechaActual.getTime());
						finPeriodo.setTime(fechaHasta.getTime());
						fechaActualCultivo.setTime(fechaActual.getTime());
						fechaHastaCultivo.setTime(fechaHasta.getTime());
					}
					// Si el fin de cultivo es posterior a la fecha fin, ponemos la fecha fin como fecha final de cultivo
					if (finPeriodo.after(fechaFin)) {
						// Example: a harvest date of 15 Oct with fechaFin at 30 Sep makes the
						// window end at 30 Sep; a sowing date before fechaIni is not moved.
						finPeriodo.setTime(fechaFin.getTime());
						fechaHastaCultivo.setTime(fechaFin.getTime());
					}
					Utilidades.writeInLogs(Level.INFO, this.getClass(), "Antes Bucle Ini Periodo Fin Periodo");
					// Same hydrological-year split as in the accumulated crop method: when the
					// start's year differs from anyoHHasta the piece ends on 30 September,
					// otherwise at the window end, and each pass appends one entry.
					while (!iniPeriodo.after(finPeriodo)){
						// Si la fecha actual está en un año hidrológico distinto al de la fecha hasta, el Fin de Periodo es el fin de ese año hidrológico
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "Comprobando Cambio de Año");
						int anyoHActual=Utilidades.getAnyoHidrologico(iniPeriodo);
						if (anyoHActual!=anyoHHasta){
							finPeriodo=(Calendar)iniPeriodo.clone();
							finPeriodo.set(Calendar.MONTH,Calendar.SEPTEMBER);
							finPeriodo.set(Calendar.DAY_OF_MONTH,30);
							if (iniPeriodo.get(Calendar.MONTH)>=Calendar.OCTOBER)
								finPeriodo.add(Calendar.YEAR,1);
						}else{
							finPeriodo=(Calendar)fechaHastaCultivo.clone();
						}
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "Actualizando Fin Periodo");
						iniPeriodo.setTime(finPeriodo.getTime());
						iniPeriodo.add(Calendar.DAY_OF_YEAR, 1);
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "Fecha Inicio "+Aplicacion.sdfFecha.format(fechaActualCultivo.getTime())+" Fecha Fin "+Aplicacion.sdfFecha.format(fechaHastaCultivo.getTime()));
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "Recuperando valores Agrupados de Zona Cultivo");
						// The variable and RIEGO are read for this zone only, so each returned
						// VBAS carries its own zone id for the surface lookup below.
						VBAS valoresAgrupados=vbasDAO.leerAgrupadoZonaSuma(idProyecto,fechaActualCultivo.getTime(),fechaHastaCultivo.getTime(),variable,zona.getId());
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "Recuperando valores Agrupados de Riego Zona Cultivo");
						VBAS valoresRiego=vbasDAO.leerAgrupadoZonaSuma(idProyecto,fechaActualCultivo.getTime(),fechaHastaCultivo.getTime(),"RIEGO",zona.getId());
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "Valor de variable "+variable+" - zona "+valoresAgrupados.getZona()+" valor "+valoresAgrupados.getValor());
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "Fecha Inicio "+Aplicacion.sdfFecha.format(fechaActualCultivo.getTime())+" Fecha Fin "+Aplicacion.sdfFecha.format(fechaHastaCultivo.getTime()));
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "Valor superficie dentro "+lstSupDentro.get(valoresAgrupados.getIdZona()));
						// Weighted value is the window sum times the zone's inside surface, for
						// example 120 times 2.5 gives 300. A zone id absent from lstSupDentro
						// unboxes null and throws NullPointerException, which the catch logs and
						// rethrows.
						double valorPonderado=valoresAgrupados.getValor()*lstSupDentro.get(valoresAgrupados.getIdZona());
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "Valor Ponderado "+String.valueOf(valorPonderado));
						valoresAgrupados.setValorPonderado(valorPonderado);
						valoresAgrupados.setSuperficieDentro(lstSupDentro.get(valoresAgrupados.getIdZona()));
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "Valor Riego Ciclo Cultivo "+String.valueOf(valoresRiego.getValor()));
						// Same irrigated rule as elsewhere: a positive RIEGO sum copies the
						// weighted value and surface into the irrigated fields, and zero or less
						// sets both to zero.
						if (valoresRiego.getValor()>0){
							valoresAgrupados.setValorRiegoPonderado(valorPonderado);
							valoresAgrupados.setSuperficieRiego(lstSupDentro.get(valoresAgrupados.getIdZona()));
						}else{
							valoresAgrupados.setValorRiegoPonderado(0.0);
							valoresAgrupados.setSuperficieRiego(0.0);
						}
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "Añadiendo a la lista de zonas");
						// Entries follow the zone order of geoDAO.listar, which the calculate*
						// helpers later pair by position.
						lstZonasPeriodos.add(valoresAgrupados);
					}
					iniPeriodo=null;
					finPeriodo=null;
				}
				// Una vez Terminado el Bucle
				Utilidades.writeInLogs(Level.INFO, this.getClass(), "Añadiendo al bas agrupado");
				basAgrupado.setLstValoresZona(lstZonasPeriodos);
				Utilidades.writeInLogs(Level.INFO, this.getClass(), "Añadiendo a la lista de valores");
				res.add(basAgrupado);
				Utilidades.writeInLogs(Level.INFO, this.getClass(), "Sumar las fechas para avanzar");
				// Moving fechaActual to the day after fechaHasta keeps the periods contiguous and
				// ends the loop once it passes fechaFin.
				fechaActual.setTime(fechaHasta.getTime());
				fechaActual.add(Calendar.DAY_OF_YEAR,1);
			}
			Utilidades.writeInLogs(Level.INFO, this.getClass(), "Salgo del bucle de Cálculo");
		}catch (Exception ex){
			Utilidades.writeInLogs(Level.INFO, this.getClass(), "Excepcion Ciclo Cultivo"+ex.getMessage());
			throw ex;
		}finally{
			vbasDAO=null;
		}
		Utilidades.writeInLogs(Level.INFO, this.getClass(), "Devuelvo el valor de lista");
		return res;
	}
	/**
	 * Plain grouping over all zones: for each period it reads the per-zone sums of the variable
	 * and of RIEGO from fechaActual to fechaHasta, then fills in the weighted value, inside
	 * surface and irrigated fields of each entry. Errors are logged and rethrown.
	 */
	public List<VBasAgrupado> calcularAgrupacion(Long idProyecto,Calendar fechaIni,Calendar fechaFin,Character tipoAgrupacion,String variable) throws Exception {
		List<VBasAgrupado> res=new ArrayList<VBasAgrupado>();
		VBasDAO vbasDAO=new VBasDAO();
		GeoDAO geoDAO=new GeoDAO();
		HashMap<Long,Double> lstSupDentro=new HashMap<Long,Double>();
		try{
			Calendar fechaActual=(Calendar)fechaIni.clone();
			// Surfaces are read once per call; each item below unboxes its zone's entry, so a zone
			// absent from this map throws NullPointerException.
			lstSupDentro=geoDAO.getSuperficiesDentro(idProyecto);
			while (!fechaActual.after(fechaFin)){
				Calendar fechaHasta=Utilidades.calculaHastaAgrupado(fechaActual,fechaFin,tipoAgrupacion);
				int anyoHHasta=Utilidades.getAnyoHidrologico(fechaHasta);
				
				VBasAgrupado basAgrupado=new VBasAgrupado();
				basAgrupado.setFechaInicio(Aplicacion.sdfFecha.format(fechaActual.getTime()));
				basAgrupado.setFechaFin(Aplicacion.sdfFecha.format(fechaHasta.getTime()));
				basAgrupado.setTipo(variable);
				basAgrupado.setTipoAgrupacion(tipoAgrupacion);
				Calendar iniPeriodo=(Calendar)fechaActual.clone();
				Calendar finPeriodo=null;
				while (!iniPeriodo.after(fechaHasta)){
					// Si la fecha actual está en un año hidrológico distinto al de la fecha hasta, el Fin de Periodo es el fin de ese año hidrológico
					int anyoHActual=Utilidades.getAnyoHidrologico(iniPeriodo);
					if (anyoHActual!=anyoHHasta){
						finPeriodo=(Calendar)iniPeriodo.clone();
						finPeriodo.set(Calendar.MONTH,Calendar.SEPTEMBER);
						finPeriodo.set(Calendar.DAY_OF_MONTH,30);
						if (iniPeriodo.get(Calendar.MONTH)>=Calendar.OCTOBER)
							finPeriodo.add(Calendar.YEAR,1);
					}else{
						finPeriodo=(Calendar)fechaHasta.clone();
					}
					iniPeriodo.setTime(finPeriodo.getTime());
					iniPeriodo.add(Calendar.DAY_OF_YEAR, 1);
				}
				iniPeriodo=null;
				finPeriodo=null;
				// One read per variable covers the whole period for every zone of the project; the
				// RIEGO list is read over the same dates so the two can be paired.
				List<VBAS> valoresAgrupados=vbasDAO.leerAgrupadoSuma(idProyecto,fechaActual.getTime(),fechaHasta.getTime(),variable);
				List<VBAS> valoresRiego=vbasDAO.leerAgrupadoSuma(idProyecto,fechaActual.getTime(),fechaHasta.getTime(),"RIEGO");
				Iterator<VBAS> itValAGR=valoresAgrupados.iterator();
				Iterator<VBAS> itValRiego=valoresRiego.iterator();
				// The two lists are paired by position, so they must list zones in the same order.
				// Pairing stops at the shorter list, and any extra items of valoresAgrupados keep
				// no weighted or irrigated fields.
				while (itValAGR.hasNext() && itValRiego.hasNext()){
					VBAS item=itValAGR.next();
					VBAS itemRiego=itValRiego.next();
					Utilidades.writeInLogs(Level.INFO, this.getClass(), "Valor de variable "+variable+" - zona "+item.getZona()+" valor "+item.getValor());
					Utilidades.writeInLogs(Level.INFO, this.getClass(), "Fecha Inicio "+Aplicacion.sdfFecha.format(fechaActual.getTime())+" Fecha Fin "+Aplicacion.sdfFecha.format(fechaHasta.getTime()));
					Utilidades.writeInLogs(Level.INFO, this.getClass(), "Valor superficie dentro "+lstSupDentro.get(item.getIdZona()));
					// Weighted value is the zone's period sum times its inside surface, for
					// example 80 times 1.5 gives 120.
					double valorPonderado=item.getValor()*lstSupDentro.get(item.getIdZona());
					Utilidades.writeInLogs(Level.INFO, this.getClass(), "Valor Ponderado "+String.valueOf(valorPonderado));
					item.setValorPonderado(valorPonderado);
					item.setSuperficieDentro(lstSupDentro.get(item.getIdZona()));
					// A zone counts as irrigated only when its RIEGO sum for the period is
					// positive; otherwise both irrigated fields are zero.
					if (itemRiego.getValor()>0){
						item.setValorRiegoPonderado(valorPonderado);
						item.setSuperficieRiego(lstSupDentro.get(item.getIdZona()));
					}else{
						item.setValorRiegoPonderado(0.0);
						item.setSuperficieRiego(0.0);
					}
				}
				// The list returned by the DAO becomes the period's zone values, with its items
				// changed in place above.
				basAgrupado.setLstValoresZona(valoresAgrupados);
				
				Utilidades.writeInLogs(Level.INFO, this.getClass(), "Añadiendo a la lista de valores");
				res.add(basAgrupado);
				
				Utilidades.writeInLogs(Level.INFO, this.getClass(), "Sumar las fechas para avanzar");
				fechaActual.setTime(fechaHasta.getTime());
				fechaActual.add(Calendar.DAY_OF_YEAR,1);
			}
			Utilidades.writeInLogs(Level.INFO, this.getClass(), "Salgo del bucle de Cálculo");
		}catch (Exception ex){
			Utilidades.writeInLogs(Level.INFO, this.getClass(), "Excepcion "+ex.getMessage());
			throw ex;
		}finally{
			vbasDAO=null;
		}
		Utilidades.writeInLogs(Level.INFO, this.getClass(), "Devuelvo el valor de lista");
		return res;
	}
	
	/**
	 * This is the cumulative grouping over all zones. There is no catch, so DAO and lookup
	 * exceptions reach the caller, as the other grouping methods rethrow theirs.
	 */
	public List<VBasAgrupado> calcularAgrupacionAcumulado(Long idProyecto,Calendar fechaIni,Calendar fechaFin,Character tipoAgrupacion,String variable) throws Exception {
		List<VBasAgrupado> res=new ArrayList<VBasAgrupado>();
		VBasDAO vbasDAO=null;
		GeoDAO geoDAO=null;
		HashMap<Long,Double> lstSupDentro=new HashMap<Long,Double>();
		int veces;
		try{
			vbasDAO=new VBasDAO();
			geoDAO=new GeoDAO();
			// Period counter starting at 1; it is the divisor that turns each cumulative sum into
			// a mean per period.
			veces=1;
			Calendar fechaActual=(Calendar)fechaIni.clone();
			lstSupDentro=geoDAO.getSuperficiesDentro(idProyecto);
			while (!fechaActual.after(fechaFin)){
				Calendar fechaHasta=Utilidades.calculaHastaAgrupado(fechaActual,fechaFin,tipoAgrupacion);
				int anyoHHasta=Utilidades.getAnyoHidrologico(fechaHasta);
				
				VBasAgrupado basAgrupado=new VBasAgrupado();
				basAgrupado.setFechaInicio(Aplicacion.sdfFecha.format(fechaActual.getTime()));
				basAgrupado.setFechaFin(Aplicacion.sdfFecha.format(fechaHasta.getTime()));
				basAgrupado.setTipo(variable);
				basAgrupado.setTipoAgrupacion(tipoAgrupacion);
				Calendar iniPeriodo=(Calendar)fechaActual.clone();
				Calendar finPeriodo=null;
				int anyoHActual=Utilidades.getAnyoHidrologico(iniPeriodo);
				while (!iniPeriodo.after(fechaHasta)){
					// Si la fecha actual está en un año hidrológico distinto al de la fecha hasta, el Fin de Periodo es el fin de ese año hidrológico
					anyoHActual=Utilidades.getAnyoHidrologico(iniPeriodo);
					if (anyoHActual!=anyoHHasta){
						finPeriodo=(Calendar)iniPeriodo.clone();
						finPeriodo.set(Calendar.MONTH,Calendar.SEPTEMBER);
						finPeriodo.set(Calendar.DAY_OF_MONTH,30);
						if (iniPeriodo.get(Calendar.MONTH)>=Calendar.OCTOBER)
							finPeriodo.add(Calendar.YEAR,1);
					}else{
						finPeriodo=(Calendar)fechaHasta.clone();
					}
					iniPeriodo.setTime(finPeriodo.getTime());
					iniPeriodo.add(Calendar.DAY_OF_YEAR, 1);
				}
				iniPeriodo=null;
				finPeriodo=null;
				// Every read starts at fechaIni rather than at the period start, so each covers
				// all days from the start up to this period's end. Example with monthly sums of
				// 40, 50 and 60: the third read gives 150, and dividing by veces 3 gives 50.
				List<VBAS> valoresAgrupados=vbasDAO.leerAgrupadoSuma(idProyecto,fechaIni.getTime(),fechaHasta.getTime(),variable);
				List<VBAS> valoresRiego=vbasDAO.leerAgrupadoSuma(idProyecto,fechaIni.getTime(),fechaHasta.getTime(),"RIEGO");
				Iterator<VBAS> itValAGR=valoresAgrupados.iterator();
				Iterator<VBAS> itValRiego=valoresRiego.iterator();
				// Items are paired by position with the RIEGO list, so both reads must return
				// zones in the same order; pairing stops at the shorter list.
				while (itValAGR.hasNext() && itValRiego.hasNext()){
					VBAS item=itValAGR.next();
					VBAS itemRiego=itValRiego.next();
					// The surface weight uses the mean, so valorPonderado is the sum divided by
					// veces times the surface: 150 divided by 3 times 2 gives 100.
					double valorPonderado=(item.getValor()/veces)*lstSupDentro.get(item.getIdZona());
					item.setValor(item.getValor()/veces);
					// Para AU tambien los niveles inicial y final, que EUCA suma a las medias
					if (item.getAUfinal()!=null){
						item.setAUinicial(item.getAUinicial()/veces);
						item.setAUfinal(item.getAUfinal()/veces);
					}
					// The irrigated fields below follow the same rule as the other groupings: a
					// positive RIEGO sum copies the weighted value and surface, and anything else
					// sets both to zero.
					item.setValorPonderado(valorPonderado);
					item.setSuperficieDentro(lstSupDentro.get(item.getIdZona()));
					if (itemRiego.getValor()>0){
						item.setValorRiegoPonderado(valorPonderado);
						item.setSuperficieRiego(lstSupDentro.get(item.getIdZona()));
					}else{
						item.setValorRiegoPonderado(0.0);
						item.setSuperficieRiego(0.0);
					}
				}
				basAgrupado.setLstValoresZona(valoresAgrupados);
				res.add(basAgrupado);
				fechaActual.setTime(fechaHasta.getTime());
				fechaActual.add(Calendar.DAY_OF_YEAR,1);
				// veces rises once per outer period, in step with how many periods the cumulative
				// read spans.
				veces++;
			}
		}finally{
			vbasDAO=null;
		}
		return res;
	}
	
	/**
	 * Walks the ETC, AU, Pef and RIEGO series of valoresVCR in step and builds one NH result per
	 * period through calculateNH. Any exception, including an absent key whose null list fails on
	 * iterator(), is logged and not rethrown, so the caller gets the periods built so far,
	 * possibly an empty list, instead of an error.
	 */
	public List<ICRAgrupado> calcularICRNHN(Long idProyecto,Calendar fechaIni,Calendar fechaFin,LinkedHashMap<String,List<VBasAgrupado>> valoresVCR) throws Exception {
		List<ICRAgrupado> res=new ArrayList<ICRAgrupado>();
		
		ICRAgrupado valNHN=new ICRAgrupado();
		
		// Keys are matched exactly, so the map must use "Pef" with that case alongside "ETC", "AU"
		// and "RIEGO".
		List<VBasAgrupado> lstETC=valoresVCR.get("ETC");
		List<VBasAgrupado> lstAU=valoresVCR.get("AU");
		List<VBasAgrupado> lstPEF=valoresVCR.get("Pef");
		List<VBasAgrupado> lstRiego=valoresVCR.get("RIEGO");
		try{
			Iterator<VBasAgrupado> itETC=lstETC.iterator();
			Iterator<VBasAgrupado> itAU=lstAU.iterator();
			Iterator<VBasAgrupado> itPEF=lstPEF.iterator();
			Iterator<VBasAgrupado> itRiego=lstRiego.iterator();
			// Stops at the shortest series; periods are paired by position, so every series must
			// hold the same periods in the same order.
			while (itETC.hasNext() && itAU.hasNext() && itPEF.hasNext() && itRiego.hasNext()){
				VBasAgrupado itemETC=itETC.next();
				VBasAgrupado itemAU=itAU.next();
				VBasAgrupado itemPEF=itPEF.next();
				VBasAgrupado itemRiego=itRiego.next();
				// Each call returns a new ICRAgrupado, so res gets one entry per paired period in
				// input order.
				valNHN=calculateNH(itemETC,itemAU,itemPEF,itemRiego);
				res.add(valNHN);
			}
			Utilidades.writeInLogs(Level.INFO, this.getClass(), "Salgo del bucle de Cálculo");
		}catch (Exception ex){
			Utilidades.writeInLogs(Level.INFO, this.getClass(), "Excepcion "+ex.getMessage());
		}
		Utilidades.writeInLogs(Level.INFO, this.getClass(), "Devuelvo el valor de lista");
		return res;
	}
	
	/**
	 * Builds the NH result for one period. For each zone, paired by position across the four
	 * lists, NH is ETC minus Pef plus AU: ETC 500, Pef 120 and AU 20 give 400. The period dates
	 * and grouping type come from the ETC item, and for crop grouping it also sums area-weighted
	 * NH per crop name.
	 */
	private ICRAgrupado calculateNH(VBasAgrupado itemETC, VBasAgrupado itemAU, VBasAgrupado itemPEF,VBasAgrupado itemRiego) {
		Utilidades.writeInLogs(Level.INFO, this.getClass(), "Entro en calculateNH");
		ICRAgrupado varICR=new ICRAgrupado();
		List<ICRVar> lstZoneICR = new ArrayList<ICRVar>();
		List<ICRCultivo> lstCultivoICR = new ArrayList<ICRCultivo>();
		// One CultivoDAO per period, used only when the grouping type selects crop totals.
		CultivoDAO cultivoDAO=new CultivoDAO();
		varICR.setFechaInicio(itemETC.getFechaInicio());
		varICR.setFechaFin(itemETC.getFechaFin());
		varICR.setTipo("NH");
		varICR.setTipoAgrupacion(itemETC.getTipoAgrupacion());
		Utilidades.writeInLogs(Level.INFO, this.getClass(), "Valor tipo agrupacion "+itemETC.getTipoAgrupacion().toString());
		List<VBAS> lstZoneETC=itemETC.getLstValoresZona();
		List<VBAS> lstZoneAU=itemAU.getLstValoresZona();
		List<VBAS> lstZonePEF=itemPEF.getLstValoresZona();
		List<VBAS> lstZoneRiego=itemRiego.getLstValoresZona();
		Iterator<VBAS> itETC=lstZoneETC.iterator();
		Iterator<VBAS> itAU=lstZoneAU.iterator();
		Iterator<VBAS> itPEF=lstZonePEF.iterator();
		Iterator<VBAS> itRiego=lstZoneRiego.iterator();
		while (itETC.hasNext() && itAU.hasNext() && itPEF.hasNext() && itRiego.hasNext()){
			Utilidades.writeInLogs(Level.INFO, this.getClass(), "Bucle valores calculateNH");
			VBAS itemZoneETC=itETC.next();
			VBAS itemZoneAU=itAU.next();
			VBAS itemZonePEF=itPEF.next();
			VBAS itemZoneRiego=itRiego.next();
			ICRVar itemNHN=new ICRVar();
			double valorNHN=itemZoneETC.getValor()-itemZonePEF.getValor()+itemZoneAU.getValor();
			double valorNHNPonderado=itemZoneETC.getValorPonderado()-itemZonePEF.getValorPonderado()+itemZoneAU.getValorPonderado();
			// Date, zone id, zone name and surface all come from the ETC entry, so the AU, Pef and
			// RIEGO lists only supply values.
			itemNHN.setFecha(itemZoneETC.getFecha());
			itemNHN.setIdZona(itemZoneETC.getIdZona());
			itemNHN.setSuperficieDentro(itemZoneETC.getSuperficieDentro());
			itemNHN.setTipo("NH");
			itemNHN.setValor(valorNHN);			
			// The weighted value is recomputed as NH times the ETC entry's inside surface, for
			// example 400 times 2 gives 800.
			itemNHN.setValorPonderado(valorNHN*itemZoneETC.getSuperficieDentro());
			itemNHN.setZona(itemZoneETC.getZona());
			// The zone's RIEGO sum is stored with the result so later code can tell irrigated
			// zones from the rest.
			itemNHN.setRiego(itemZoneRiego.getValor());
			lstZoneICR.add(itemNHN);
			// Character.equals against a char literal compares after autoboxing, so either 'C' or
			// 'c' selects crop totals. A null grouping type throws here, outside the inner try,
			// and calcularICRNHN logs it and returns the periods already built.
			if (varICR.getTipoAgrupacion().equals('C') || varICR.getTipoAgrupacion().equals('c')){
				Utilidades.writeInLogs(Level.INFO, this.getClass(), "Tiene que buscar los cultivos");
				
				// The year is the third '/'-separated part of the period end string, for example
				// "30/09/2021" gives 2021. A string without that part throws inside the try below,
				// which only logs it, so the zone is left out of the crop totals.
				String[] fechaSTR=varICR.getFechaFin().split("/");
				List<Cultivo> lstCultivosZona;
				try {
					Utilidades.writeInLogs(Level.INFO, this.getClass(), "Año a buscar cultivos "+fechaSTR[2]);
					lstCultivosZona=cultivoDAO.listar(itemZoneETC.getIdZona(),Integer.parseInt(fechaSTR[2]));
					// Only zones with exactly one crop that year feed the crop totals; zones with
					// none or several are left out.
					if (lstCultivosZona.size()==1){
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "solo hay un cultivo");
						boolean actualizado = false;
						if (!lstCultivoICR.isEmpty()) {
							
							Utilidades.writeInLogs(Level.INFO, this.getClass(), "Busco en los que ya existen");
							// A matching crop name adds this zone's NH times surface to the value
							// and its surface to the total, so value over surface is an
							// area-weighted mean: NH 100 on 2 and NH 200 on 3 give 800 over 5,
							// that is 160.
							for (ICRCultivo itCultivo:lstCultivoICR){
								if (itCultivo.getCultivo().equals(lstCultivosZona.get(0).getNombre())){
									actualizado = true;
									Utilidades.writeInLogs(Level.INFO, this.getClass(), "Actualizo uno ya existente en la lista");
									itCultivo.setValor(itCultivo.getValor()+valorNHN*itemZoneETC.getSuperficieDentro());
									itCultivo.setSuperficie(itCultivo.getSuperficie()+itemZoneETC.getSuperficieDentro());
								}
							}
						}
						// When no entry matched, a new one starts from this zone's weighted NH and
						// surface, so each crop name appears at most once in the list.
						if (!actualizado) {
							Utilidades.writeInLogs(Level.INFO, this.getClass(), "añado uno nuevo en la lista");
							ICRCultivo nCultivo = new ICRCultivo();
							nCultivo.setCultivo(lstCultivosZona.get(0).getNombre());
							nCultivo.setValor(valorNHN*itemZoneETC.getSuperficieDentro());
							nCultivo.setSuperficie(itemZoneETC.getSuperficieDentro());
							lstCultivoICR.add(nCultivo);
						}
						
					}
				} catch (Exception e) {
					Utilidades.writeInLogs(Level.INFO, this.getClass(), "Error "+e.getMessage());
					e.printStackTrace();
					
				}
			}
			
			
			
		}
		Utilidades.writeInLogs(Level.INFO, this.getClass(), "añado lista valores zona");
		varICR.setLstValoresZona(lstZoneICR);
		// The crop list is set only when it holds at least one entry, so for other grouping types,
		// or when no zone had a single crop, the result keeps whatever default ICRAgrupado gives.
		if (!lstCultivoICR.isEmpty()) {
			Utilidades.writeInLogs(Level.INFO, this.getClass(), "añado lista de cultivos al objeto ICRAgrupado");
			varICR.setLstValoresCultivo(lstCultivoICR);
		}
		return varICR;
	}

	/**
	 * Pairs the ETC, ETR and RIEGO series period by period and builds one DH result per period
	 * through calculateDH. Exceptions are logged and not rethrown, so an absent key or a failure
	 * mid-way yields the periods built so far.
	 */
	public List<ICRAgrupado> calcularICRDH(Long idProyecto,Calendar fechaIni,Calendar fechaFin,LinkedHashMap<String,List<VBasAgrupado>> valoresVCR) throws Exception {
		List<ICRAgrupado> res=new ArrayList<ICRAgrupado>();
		
		ICRAgrupado valDH=new ICRAgrupado();
		
		List<VBasAgrupado> lstETC=valoresVCR.get("ETC");
		List<VBasAgrupado> lstETR=valoresVCR.get("ETR");
		List<VBasAgrupado> lstRiego=valoresVCR.get("RIEGO");
		try{
			Iterator<VBasAgrupado> itETC=lstETC.iterator();
			Iterator<VBasAgrupado> itETR=lstETR.iterator();
			Iterator<VBasAgrupado> itRiego=lstRiego.iterator();
			// Stops at the shortest of the three series; they must hold the same periods in the
			// same order.
			while (itETC.hasNext() && itETR.hasNext() && itRiego.hasNext()){
				VBasAgrupado itemETC=itETC.next();
				VBasAgrupado itemETR=itETR.next();
				VBasAgrupado itemRiego=itRiego.next();
				valDH=calculateDH(itemETC,itemETR,itemRiego);
				res.add(valDH);
			}
			Utilidades.writeInLogs(Level.INFO, this.getClass(), "Salgo del bucle de Cálculo");
		}catch (Exception ex){
			Utilidades.writeInLogs(Level.INFO, this.getClass(), "Excepcion "+ex.getMessage());
		}
		Utilidades.writeInLogs(Level.INFO, this.getClass(), "Devuelvo el valor de lista");
		return res;
	}
	
	/**
	 * Builds the DH result for one period: for each zone, paired by position, DH is the share of
	 * ETC not covered by ETR, in percent. ETC 400 and ETR 300 give (400 - 300) / 400 * 100 = 25.
	 */
	private ICRAgrupado calculateDH(VBasAgrupado itemETC, VBasAgrupado itemETR, VBasAgrupado itemRiego) {
		ICRAgrupado varICR=new ICRAgrupado();
		List<ICRVar> lstZoneICR = new ArrayList<ICRVar>();
		List<ICRCultivo> lstCultivoICR = new ArrayList<ICRCultivo>();
		CultivoDAO cultivoDAO=new CultivoDAO();
		varICR.setFechaInicio(itemETC.getFechaInicio());
		varICR.setFechaFin(itemETC.getFechaFin());
		varICR.setTipo("DH");
		varICR.setTipoAgrupacion(itemETC.getTipoAgrupacion());
		List<VBAS> lstZoneETC=itemETC.getLstValoresZona();
		List<VBAS> lstZoneETR=itemETR.getLstValoresZona();
		List<VBAS> lstZoneRiego=itemRiego.getLstValoresZona();
		Iterator<VBAS> itETC=lstZoneETC.iterator();
		Iterator<VBAS> itETR=lstZoneETR.iterator();
		Iterator<VBAS> itRiego=lstZoneRiego.iterator();
		while (itETC.hasNext() && itETR.hasNext() && itRiego.hasNext()){
			VBAS itemZoneETC=itETC.next();
			VBAS itemZoneETR=itETR.next();
			VBAS itemZoneRiego=itRiego.next();
			ICRVar itemDH=new ICRVar();
			double valorDH;
			double valorDHPonderado;
			// A zero ETC gives NaN instead of dividing by zero; the NaN flows into valor and,
			// times the surface, into valorPonderado, and the crop totals skip it.
			if (itemZoneETC.getValor()==0) {
				valorDH=Double.NaN;
				valorDHPonderado=Double.NaN;
			}else {
				valorDH=((itemZoneETC.getValor()-itemZoneETR.getValor())/itemZoneETC.getValor())*100;
				valorDHPonderado=((itemZoneETC.getValorPonderado()-itemZoneETR.getValorPonderado())/itemZoneETC.getValorPonderado())*100;
			}
			// Identity fields come from the ETC entry as in calculateNH; ETR and RIEGO only supply
			// values.
			itemDH.setFecha(itemZoneETC.getFecha());
			itemDH.setIdZona(itemZoneETC.getIdZona());
			itemDH.setSuperficieDentro(itemZoneETC.getSuperficieDentro());
			itemDH.setTipo("DH");
			itemDH.setValor(valorDH);			
			// Weighted value is DH times the inside surface, for example 25 times 4 gives 100; for
			// a zero ETC it stays NaN.
			itemDH.setValorPonderado(valorDH*itemZoneETC.getSuperficieDentro());
			itemDH.setZona(itemZoneETC.getZona());
			itemDH.setRiego(itemZoneRiego.getValor());
			lstZoneICR.add(itemDH);
			// Crop totals use the same rules as calculateNH: year from the third part of fechaFin,
			// only zones with exactly one crop, and one entry per crop name.
			if (varICR.getTipoAgrupacion().equals('C') || varICR.getTipoAgrupacion().equals('c')){
				Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateDH Tiene que buscar los cultivos");
				
				String[] fechaSTR=varICR.getFechaFin().split("/");
				List<Cultivo> lstCultivosZona;
				try {
					Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateDH Año a buscar cultivos "+fechaSTR[2]);
					lstCultivosZona=cultivoDAO.listar(itemZoneETC.getIdZona(),Integer.parseInt(fechaSTR[2]));
					if (lstCultivosZona.size()==1){
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateDH solo hay un cultivo");
						boolean actualizado = false;
						if (!lstCultivoICR.isEmpty()) {
							
							Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateDH Busco en los que ya existen");
							for (ICRCultivo itCultivo:lstCultivoICR){
								// NaN results are excluded both when updating and when adding, so
								// a zone with zero ETC never reaches the crop totals.
								if (itCultivo.getCultivo().equals(lstCultivosZona.get(0).getNombre()) && !Double.isNaN(valorDH)){
									actualizado = true;
									Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateDH Actualizo uno ya existente en la lista");
									itCultivo.setValor(itCultivo.getValor()+valorDH*itemZoneETC.getSuperficieDentro());
									itCultivo.setSuperficie(itCultivo.getSuperficie()+itemZoneETC.getSuperficieDentro());
								}
							}
						}
						if (!actualizado && !Double.isNaN(valorDH)) {
							Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateDH añado uno nuevo en la lista");
							ICRCultivo nCultivo = new ICRCultivo();
							nCultivo.setCultivo(lstCultivosZona.get(0).getNombre());
							nCultivo.setValor(valorDH*itemZoneETC.getSuperficieDentro());
							nCultivo.setSuperficie(itemZoneETC.getSuperficieDentro());
							lstCultivoICR.add(nCultivo);
						}
						
					}
				} catch (Exception e) {
					Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateDH Error "+e.getMessage());
					e.printStackTrace();
					
				}
			}
			
		}
		varICR.setLstValoresZona(lstZoneICR);
		if (!lstCultivoICR.isEmpty()) {
			Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateDH añado lista de cultivos al objeto ICRAgrupado");
			varICR.setLstValoresCultivo(lstCultivoICR);
		}
		return varICR;
	}

	/**
	 * Pairs the DR, PEA and RIEGO series period by period and builds one ER result per period
	 * through calculateER; exceptions are logged and the periods built so far are returned.
	 */
	public List<ICRAgrupado> calcularICRER(Long idProyecto,Calendar fechaIni,Calendar fechaFin,LinkedHashMap<String,List<VBasAgrupado>> valoresVCR) throws Exception {
		List<ICRAgrupado> res=new ArrayList<ICRAgrupado>();
		
		ICRAgrupado valER=new ICRAgrupado();
		
		List<VBasAgrupado> lstDR=valoresVCR.get("DR");
		List<VBasAgrupado> lstPEA=valoresVCR.get("PEA");
		List<VBasAgrupado> lstR=valoresVCR.get("RIEGO");
		try{
			Iterator<VBasAgrupado> itDR=lstDR.iterator();
			Iterator<VBasAgrupado> itPEA=lstPEA.iterator();
			Iterator<VBasAgrupado> itR=lstR.iterator();
			// Stops at the shortest of the three series, which must list the same periods in the
			// same order.
			while (itDR.hasNext() && itPEA.hasNext() && itR.hasNext()){
				VBasAgrupado itemDR=itDR.next();
				VBasAgrupado itemPEA=itPEA.next();
				VBasAgrupado itemR=itR.next();
				valER=calculateER(itemDR,itemPEA,itemR);
				res.add(valER);
			}
			Utilidades.writeInLogs(Level.INFO, this.getClass(), "Salgo del bucle de Cálculo");
		}catch (Exception ex){
			Utilidades.writeInLogs(Level.INFO, this.getClass(), "Excepcion "+ex.getMessage());
		}
		Utilidades.writeInLogs(Level.INFO, this.getClass(), "Devuelvo el valor de lista");
		return res;
	}

	/**
	 * Builds the ER result for one period: for each zone, paired by position, ER is 100 times one
	 * minus (DR + PEA) over RIEGO. DR 20, PEA 10 and RIEGO 150 give (1 - 30/150) * 100 = 80.
	 * Result type is "ER".
	 */
	private ICRAgrupado calculateER(VBasAgrupado itemDR, VBasAgrupado itemPEA, VBasAgrupado itemR) {
		ICRAgrupado varICR=new ICRAgrupado();
		List<ICRVar> lstZoneICR = new ArrayList<ICRVar>();
		List<ICRCultivo> lstCultivoICR = new ArrayList<ICRCultivo>();
		CultivoDAO cultivoDAO=new CultivoDAO();
		varICR.setFechaInicio(itemDR.getFechaInicio());
		varICR.setFechaFin(itemDR.getFechaFin());
		varICR.setTipo("ER");
		varICR.setTipoAgrupacion(itemDR.getTipoAgrupacion());
		List<VBAS> lstZoneDR=itemDR.getLstValoresZona();
		List<VBAS> lstZonePEA=itemPEA.getLstValoresZona();
		List<VBAS> lstZoneR=itemR.getLstValoresZona();
		Iterator<VBAS> itDR=lstZoneDR.iterator();
		Iterator<VBAS> itPEA=lstZonePEA.iterator();
		Iterator<VBAS> itR=lstZoneR.iterator();
		while (itDR.hasNext() && itPEA.hasNext() && itR.hasNext()){
			VBAS itemZoneDR=itDR.next();
			VBAS itemZonePEA=itPEA.next();
			VBAS itemZoneR=itR.next();
			ICRVar itemER=new ICRVar();
			double valorER;
			double valorERPonderado;
			// Zero irrigation gives NaN instead of dividing by zero.
			if (itemZoneR.getValor()==0) {
				valorER=Double.NaN;
				valorERPonderado=Double.NaN;
			}else {
				valorER=(1-((itemZoneDR.getValor()+itemZonePEA.getValor())/itemZoneR.getValor()))*100;
				valorERPonderado=(1-((itemZoneDR.getValorPonderado()-itemZonePEA.getValorPonderado())/itemZoneR.getValorPonderado()))*100;
			}
			itemER.setFecha(itemZoneDR.getFecha());
			itemER.setIdZona(itemZoneDR.getIdZona());
			itemER.setTipo("ER");
			itemER.setValor(valorER);
			itemER.setZona(itemZoneDR.getZona());
			itemER.setRiego(itemZoneR.getValor());
			// With zero irrigation the zone gets zero surface and zero weighted value, so it adds
			// nothing to area-weighted sums while its valor stays NaN. Otherwise the weighted
			// value is ER times the DR entry's surface, for example 80 times 2 gives 160.
			if (itemZoneR.getValor()==0) {
				itemER.setSuperficieDentro(0.0);
				itemER.setValorPonderado(0.0);
			}else {
				itemER.setSuperficieDentro(itemZoneDR.getSuperficieDentro());
				itemER.setValorPonderado(valorER*itemZoneDR.getSuperficieDentro());
			}
			lstZoneICR.add(itemER);
			// Crop totals follow the same rules as in calculateNH, keyed on the DR entry's zone id
			// and surface.
			if (varICR.getTipoAgrupacion().equals('C') || varICR.getTipoAgrupacion().equals('c')){
				Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateER Tiene que buscar los cultivos");
				
				String[] fechaSTR=varICR.getFechaFin().split("/");
				List<Cultivo> lstCultivosZona;
				try {
					Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateER Año a buscar cultivos "+fechaSTR[2]);
					lstCultivosZona=cultivoDAO.listar(itemZoneDR.getIdZona(),Integer.parseInt(fechaSTR[2]));
					if (lstCultivosZona.size()==1){
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateER solo hay un cultivo");
						boolean actualizado = false;
						if (!lstCultivoICR.isEmpty()) {
							
							Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateER Busco en los que ya existen");
							for (ICRCultivo itCultivo:lstCultivoICR){
								// NaN results are excluded both when updating and when adding, so
								// zones without irrigation never reach the crop totals.
								if (itCultivo.getCultivo().equals(lstCultivosZona.get(0).getNombre()) && !Double.isNaN(valorER)){
									actualizado = true;
									Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateER Actualizo uno ya existente en la lista");
									itCultivo.setValor(itCultivo.getValor()+valorER*itemZoneDR.getSuperficieDentro());
									itCultivo.setSuperficie(itCultivo.getSuperficie()+itemZoneDR.getSuperficieDentro());
								}
							}
						}
						if (!actualizado && !Double.isNaN(valorER)) {
							Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateER añado uno nuevo en la lista");
							ICRCultivo nCultivo = new ICRCultivo();
							nCultivo.setCultivo(lstCultivosZona.get(0).getNombre());
							nCultivo.setValor(valorER*itemZoneDR.getSuperficieDentro());
							nCultivo.setSuperficie(itemZoneDR.getSuperficieDentro());
							lstCultivoICR.add(nCultivo);
						}
						
					}
				} catch (Exception e) {
					Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateER Error "+e.getMessage());
					e.printStackTrace();
					
				}
			}
		}
		varICR.setLstValoresZona(lstZoneICR);
		if (!lstCultivoICR.isEmpty()) {
			Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateER añado lista de cultivos al objeto ICRAgrupado");
			varICR.setLstValoresCultivo(lstCultivoICR);
		}
		return varICR;
	}
	
	/**
	 * Pairs the DR and RIEGO series period by period and builds one FD result per period through
	 * calculateFDR; exceptions are logged and the periods built so far are returned.
	 */
	public List<ICRAgrupado> calcularICRFDR(Long idProyecto,Calendar fechaIni,Calendar fechaFin,LinkedHashMap<String,List<VBasAgrupado>> valoresVCR) throws Exception {
		List<ICRAgrupado> res=new ArrayList<ICRAgrupado>();
		
		ICRAgrupado valFDR=new ICRAgrupado();
		
		List<VBasAgrupado> lstDR=valoresVCR.get("DR");
		List<VBasAgrupado> lstR=valoresVCR.get("RIEGO");
		try{
			Iterator<VBasAgrupado> itDR=lstDR.iterator();
			Iterator<VBasAgrupado> itR=lstR.iterator();
			// Stops at the shorter series; both must list the same periods in the same order.
			while (itDR.hasNext() && itR.hasNext()){
				VBasAgrupado itemDR=itDR.next();
				VBasAgrupado itemR=itR.next();
				valFDR=calculateFDR(itemDR,itemR);
				res.add(valFDR);
			}
			Utilidades.writeInLogs(Level.INFO, this.getClass(), "Salgo del bucle de Cálculo");
		}catch (Exception ex){
			Utilidades.writeInLogs(Level.INFO, this.getClass(), "Excepcion "+ex.getMessage());
		}
		Utilidades.writeInLogs(Level.INFO, this.getClass(), "Devuelvo el valor de lista");
		return res;
	}

	/**
	 * Builds the FD result for one period: for each zone, paired by position, FD is DR as a
	 * percentage of RIEGO, so DR 30 and RIEGO 150 give 20. Both the group and each zone entry get
	 * type "FD".
	 */
	private ICRAgrupado calculateFDR(VBasAgrupado itemDR, VBasAgrupado itemR) {
		ICRAgrupado varICR=new ICRAgrupado();
		List<ICRVar> lstZoneICR = new ArrayList<ICRVar>();
		List<ICRCultivo> lstCultivoICR = new ArrayList<ICRCultivo>();
		CultivoDAO cultivoDAO=new CultivoDAO();
		varICR.setFechaInicio(itemDR.getFechaInicio());
		varICR.setFechaFin(itemDR.getFechaFin());
		varICR.setTipo("FD");
		varICR.setTipoAgrupacion(itemDR.getTipoAgrupacion());
		List<VBAS> lstZoneDR=itemDR.getLstValoresZona();
		List<VBAS> lstZoneR=itemR.getLstValoresZona();
		Iterator<VBAS> itDR=lstZoneDR.iterator();
		Iterator<VBAS> itR=lstZoneR.iterator();
		while (itDR.hasNext() && itR.hasNext()){
			VBAS itemZoneDR=itDR.next();
			VBAS itemZoneR=itR.next();
			ICRVar itemFDR=new ICRVar();
			double valorFDR;
			double valorFDRPonderado;
			// Zero irrigation gives NaN instead of dividing by zero.
			if (itemZoneR.getValor()==0) {
				valorFDR=Double.NaN;
				valorFDRPonderado=Double.NaN;
			}else {
				valorFDR=(itemZoneDR.getValor()/itemZoneR.getValor())*100;
				valorFDRPonderado=(itemZoneDR.getValor()/itemZoneR.getValor())*100;
			}
			itemFDR.setFecha(itemZoneDR.getFecha());
			itemFDR.setIdZona(itemZoneDR.getIdZona());
			itemFDR.setTipo("FD");
			itemFDR.setValor(valorFDR);
			itemFDR.setZona(itemZoneDR.getZona());
			itemFDR.setRiego(itemZoneR.getValor());
			// With zero irrigation the zone gets zero surface and zero weighted value, so it drops
			// out of area-weighted sums. Otherwise the weighted value is FD times the DR entry's
			// surface, for example 20 times 3 gives 60.
			if (itemZoneR.getValor()==0) {
				itemFDR.setSuperficieDentro(0.0);
				itemFDR.setValorPonderado(0.0);
			}else {
				itemFDR.setSuperficieDentro(itemZoneDR.getSuperficieDentro());
				itemFDR.setValorPonderado(valorFDR*itemZoneDR.getSuperficieDentro());
			}
			lstZoneICR.add(itemFDR);
			// Crop totals follow the same rules as in calculateNH, keyed on the DR entry's zone id
			// and surface.
			if (varICR.getTipoAgrupacion().equals('C') || varICR.getTipoAgrupacion().equals('c')){
				Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateFDR Tiene que buscar los cultivos");
				
				String[] fechaSTR=varICR.getFechaFin().split("/");
				List<Cultivo> lstCultivosZona;
				try {
					Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateFDR Año a buscar cultivos "+fechaSTR[2]);
					lstCultivosZona=cultivoDAO.listar(itemZoneDR.getIdZona(),Integer.parseInt(fechaSTR[2]));
					if (lstCultivosZona.size()==1){
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateFDR solo hay un cultivo");
						boolean actualizado = false;
						if (!lstCultivoICR.isEmpty()) {
							
							Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateFDR Busco en los que ya existen");
							for (ICRCultivo itCultivo:lstCultivoICR){
								// NaN results are excluded when updating and when adding, so zones
								// without irrigation never reach the crop totals.
								if (itCultivo.getCultivo().equals(lstCultivosZona.get(0).getNombre()) && !Double.isNaN(valorFDR)){
									actualizado = true;
									Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateFDR Actualizo uno ya existente en la lista");
									itCultivo.setValor(itCultivo.getValor()+valorFDR*itemZoneDR.getSuperficieDentro());
									itCultivo.setSuperficie(itCultivo.getSuperficie()+itemZoneDR.getSuperficieDentro());
								}
							}
						}
						if (!actualizado && !Double.isNaN(valorFDR)) {
							Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateFDR añado uno nuevo en la lista");
							ICRCultivo nCultivo = new ICRCultivo();
							nCultivo.setCultivo(lstCultivosZona.get(0).getNombre());
							nCultivo.setValor(valorFDR*itemZoneDR.getSuperficieDentro());
							nCultivo.setSuperficie(itemZoneDR.getSuperficieDentro());
							lstCultivoICR.add(nCultivo);
						}
						
					}
				} catch (Exception e) {
					Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateFDR Error "+e.getMessage());
					e.printStackTrace();
					
				}
			}
			
		}
		varICR.setLstValoresZona(lstZoneICR);
		if (!lstCultivoICR.isEmpty()) {
			Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateFDR añado lista de cultivos al objeto ICRAgrupado");
			varICR.setLstValoresCultivo(lstCultivoICR);
		}
		return varICR;
	}
	
	/**
	 * Pairs the ETR, AU, Pef and RIEGO series period by period and builds one EUCA result per
	 * period through calculateEUCA. Exceptions, including a null AU level, are logged and the
	 * periods built so far are returned.
	 */
	public List<ICRAgrupado> calcularICREUCA(Long idProyecto,Calendar fechaIni,Calendar fechaFin,LinkedHashMap<String,List<VBasAgrupado>> valoresVCR) throws Exception {
		List<ICRAgrupado> res=new ArrayList<ICRAgrupado>();
		
		ICRAgrupado valEUCA=new ICRAgrupado();
		
		// Keys are matched exactly, with "Pef" in that case; an absent key leaves a null list and
		// the iterator call inside the try fails, giving an empty result.
		List<VBasAgrupado> lstETR=valoresVCR.get("ETR");
		List<VBasAgrupado> lstAU=valoresVCR.get("AU");
		List<VBasAgrupado> lstPEF=valoresVCR.get("Pef");
		List<VBasAgrupado> lstR=valoresVCR.get("RIEGO");
		try{
			Iterator<VBasAgrupado> itETR=lstETR.iterator();
			Iterator<VBasAgrupado> itAU=lstAU.iterator();
			Iterator<VBasAgrupado> itPEF=lstPEF.iterator();
			Iterator<VBasAgrupado> itR=lstR.iterator();
			// Stops at the shortest series; all four must hold the same periods in the same order.
			while (itETR.hasNext() && itAU.hasNext() && itPEF.hasNext() && itR.hasNext()){
				VBasAgrupado itemETR=itETR.next();
				VBasAgrupado itemAU=itAU.next();
				VBasAgrupado itemPEF=itPEF.next();
				VBasAgrupado itemR=itR.next();
				valEUCA=calculateEUCA(itemETR,itemAU,itemPEF,itemR);
				res.add(valEUCA);
			}
			Utilidades.writeInLogs(Level.INFO, this.getClass(), "Salgo del bucle de Cálculo");
		}catch (Exception ex){
			Utilidades.writeInLogs(Level.INFO, this.getClass(), "Excepcion "+ex.getMessage());
		}
		Utilidades.writeInLogs(Level.INFO, this.getClass(), "Devuelvo el valor de lista");
		return res;
	}
	
	/**
	 * Builds the EUCA result for one period: for each zone, paired by position, EUCA is (ETR +
	 * final AU) over (initial AU + Pef + RIEGO), in percent. ETR 240, AUfinal 30, AUinicial 50,
	 * Pef 100 and RIEGO 150 give 270 / 300 * 100 = 90. The AU entry supplies its AUinicial and
	 * AUfinal levels, not its valor.
	 */
	private ICRAgrupado calculateEUCA(VBasAgrupado itemETR, VBasAgrupado itemAU, VBasAgrupado itemPEF, VBasAgrupado itemR) {
		ICRAgrupado varICR=new ICRAgrupado();
		List<ICRVar> lstZoneICR = new ArrayList<ICRVar>();
		List<ICRCultivo> lstCultivoICR = new ArrayList<ICRCultivo>();
		CultivoDAO cultivoDAO=new CultivoDAO();
		varICR.setFechaInicio(itemETR.getFechaInicio());
		varICR.setFechaFin(itemETR.getFechaFin());
		varICR.setTipo("EUCA");
		varICR.setTipoAgrupacion(itemETR.getTipoAgrupacion());
		List<VBAS> lstZoneETR=itemETR.getLstValoresZona();
		List<VBAS> lstZoneAU=itemAU.getLstValoresZona();
		List<VBAS> lstZonePEF=itemPEF.getLstValoresZona();
		List<VBAS> lstZoneR=itemR.getLstValoresZona();
		Iterator<VBAS> itETR=lstZoneETR.iterator();
		Iterator<VBAS> itAU=lstZoneAU.iterator();
		Iterator<VBAS> itPEF=lstZonePEF.iterator();
		Iterator<VBAS> itR=lstZoneR.iterator();
		while (itETR.hasNext() && itAU.hasNext() && itPEF.hasNext() && itR.hasNext()){
			VBAS itemZoneETR=itETR.next();
			VBAS itemZoneAU=itAU.next();
			VBAS itemZonePEF=itPEF.next();
			VBAS itemZoneR=itR.next();
			ICRVar itemEUCA=new ICRVar();
			// AUfinal may be null, since the accumulated grouping checks it against null; unboxing
			// a null level here or below throws, and calcularICREUCA logs it and returns the
			// periods already built.
			double denominador=itemZoneAU.getAUinicial()+itemZonePEF.getValor()+itemZoneR.getValor();
			double denominadorPonderado=(itemZoneAU.getAUinicial()*itemZoneAU.getSuperficieDentro())+itemZonePEF.getValorPonderado()+itemZoneR.getValorPonderado();
			double valorEUCA;
			double valorEUCAPonderado;
			// A zero denominator gives NaN instead of dividing by zero.
			if (denominador==0) {
				valorEUCA=Double.NaN;
				valorEUCAPonderado=Double.NaN;
			}else {
				valorEUCA=((itemZoneETR.getValor()+itemZoneAU.getAUfinal())/denominador)*100;
				valorEUCAPonderado=((itemZoneETR.getValorPonderado()+(itemZoneAU.getAUfinal()*itemZoneAU.getSuperficieDentro()))/denominadorPonderado)*100;
			}
			itemEUCA.setFecha(itemZoneETR.getFecha());
			itemEUCA.setIdZona(itemZoneETR.getIdZona());
			itemEUCA.setTipo("EUCA");
			itemEUCA.setValor(valorEUCA);
			itemEUCA.setZona(itemZoneETR.getZona());
			itemEUCA.setRiego(itemZoneR.getValor());
			// With a zero denominator the zone gets zero surface and zero weighted value;
			// otherwise the weighted value is EUCA times the ETR entry's surface, for example 90
			// times 2 gives 180.
			if (denominador==0) {
				itemEUCA.setSuperficieDentro(0.0);
				itemEUCA.setValorPonderado(0.0);				
			}else {
				itemEUCA.setSuperficieDentro(itemZoneETR.getSuperficieDentro());
				itemEUCA.setValorPonderado(valorEUCA*itemZoneETR.getSuperficieDentro());
			}
			lstZoneICR.add(itemEUCA);
			// Crop totals follow the same rules as in calculateNH, keyed on the ETR entry's zone
			// id and surface.
			if (varICR.getTipoAgrupacion().equals('C') || varICR.getTipoAgrupacion().equals('c')){
				Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateEUCA Tiene que buscar los cultivos");
				
				String[] fechaSTR=varICR.getFechaFin().split("/");
				List<Cultivo> lstCultivosZona;
				try {
					Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateEUCA Año a buscar cultivos "+fechaSTR[2]);
					lstCultivosZona=cultivoDAO.listar(itemZoneETR.getIdZona(),Integer.parseInt(fechaSTR[2]));
					if (lstCultivosZona.size()==1){
						Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateEUCA solo hay un cultivo");
						boolean actualizado = false;
						if (!lstCultivoICR.isEmpty()) {
							
							Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateEUCA Busco en los que ya existen");
							for (ICRCultivo itCultivo:lstCultivoICR){
								// NaN results are excluded when updating and when adding, so zones
								// with a zero denominator never reach the crop totals.
								if (itCultivo.getCultivo().equals(lstCultivosZona.get(0).getNombre()) && !Double.isNaN(valorEUCA)){
									actualizado = true;
									Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateEUCA Actualizo uno ya existente en la lista");
									itCultivo.setValor(itCultivo.getValor()+valorEUCA*itemZoneETR.getSuperficieDentro());
									itCultivo.setSuperficie(itCultivo.getSuperficie()+itemZoneETR.getSuperficieDentro());
								}
							}
						}
						if (!actualizado && !Double.isNaN(valorEUCA)) {
							Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateEUCA añado uno nuevo en la lista");
							ICRCultivo nCultivo = new ICRCultivo();
							nCultivo.setCultivo(lstCultivosZona.get(0).getNombre());
							nCultivo.setValor(valorEUCA*itemZoneETR.getSuperficieDentro());
							nCultivo.setSuperficie(itemZoneETR.getSuperficieDentro());
							lstCultivoICR.add(nCultivo);
						}
						
					}
				} catch (Exception e) {
					Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateEUCA Error "+e.getMessage());
					e.printStackTrace();
					
				}
			}
			
		}
		varICR.setLstValoresZona(lstZoneICR);
		if (!lstCultivoICR.isEmpty()) {
			Utilidades.writeInLogs(Level.INFO, this.getClass(), "calculateEUCA añado lista de cultivos al objeto ICRAgrupado");
			varICR.setLstValoresCultivo(lstCultivoICR);
		}
		return varICR;
	}
	
	private void calcularRangoCultivos(long idProyecto,Geo zona,Integer anyo) throws Exception{
		CultivoDAO cultivoDAO=new CultivoDAO();
		List<Cultivo> lstCultivos=cultivoDAO.listar(zona.getId(),anyo);
		AgroDAO agroDAO=new AgroDAO();
		Date fechaSiembra=null;
		Date fechaRecogida=null;
		Date fechaMenorSiembra=null,fechaMayorRecogida=null;
	}
	/**
	 * Derives a sowing date from per-month crop-day counts, indexed 0 for January to 11 for
	 * December, as the month strings built for indexes 9 to 11 show. It returns the first day of
	 * the first month found whose count is partial and whose next month's count equals that
	 * month's assumed length. October to December are tried first, then January to September, and
	 * with no match it returns 1 October of the previous year.
	 */
	private Date calcularFechaSiembra(Integer[] nDiasCultivo,Integer anyo){
		
		int diasMes=0,diasMesSig=0;
		int ndias=0;

		// Example: 12 crop days in October and 30 in November give 31 - 12 + 1 = 20, so "20/10/"
		// plus anyo; the day gets a leading zero below 10, for example 31 - 25 + 1 = 7 gives "07".
		if (nDiasCultivo[9]!=31 && nDiasCultivo[9]!=0 && nDiasCultivo[10]!=null && nDiasCultivo[10].equals(30)) {
			String dia=(((31-nDiasCultivo[9]+1))<10?"0":"")+String.valueOf((31-nDiasCultivo[9]+1));
			return Utilidades.fechaCorta(dia+"/10/"+anyo);
			
		}
		// Same rule for November: 30 minus its count plus 1, when December holds 31, so 10 days
		// give "21/11/" plus anyo.
		if (nDiasCultivo[10]!=30 && nDiasCultivo[10]!=0 && nDiasCultivo[11]!=null && nDiasCultivo[11].equals(31)) {
			String dia=(((30-nDiasCultivo[10]+1))<10?"0":"")+String.valueOf((30-nDiasCultivo[10]+1));
			return Utilidades.fechaCorta(dia+"/11/"+String.valueOf(anyo));
			
		}
		// December is checked against January at index 0, with the same year passed in: 5 days in
		// December and 31 in January give "27/12/" plus anyo.
		if (nDiasCultivo[11]!=31 && nDiasCultivo[11]!=0 && nDiasCultivo[0]!=null &&  nDiasCultivo[0].equals(31)) {
			String dia=(((31-nDiasCultivo[11]+1))<10?"0":"")+String.valueOf((31-nDiasCultivo[11]+1));
			return Utilidades.fechaCorta(dia+"/12/"+String.valueOf(anyo));
		}		
		
		// diasMes and diasMesSig hold the assumed lengths of month i and the month after, with
		// February taken as 29; only indexes 0 to 8 start a match here, so index 9 is read only as
		// a following month.
		for (int i=0;i<9;i++) {
			ndias=nDiasCultivo[i];
			if (i==0) {
				diasMes=31;
				diasMesSig=29;
			}
			if (i==2 || i==4 || i==6 || i==7) {
				diasMes=31;
				diasMesSig=30;
			}
			if (i==3 || i==5 || i==8) {
				diasMes=30;
				diasMesSig=31;
			}
			if (i==1) {
				diasMes=29;
				diasMesSig=31;
			}
			// Example: 10 crop days in March, index 2, with April at 30 give 31 - 10 + 1 = 22, so
			// "22/03/" plus anyo; the month is built as "0" plus i + 1, which gives two digits for
			// January to September.
			if (ndias !=0 && ndias != diasMes && nDiasCultivo[i+1]==diasMesSig) {
				return Utilidades.fechaCorta((((diasMes-ndias+1))<10?"0":"")+String.valueOf((diasMes-ndias+1))+"/0"+String.valueOf(i+1)+"/"+String.valueOf(anyo));				
			}
		}
		// With no partial month found, the start of the hydrological year before anyo is returned,
		// 1 October of anyo - 1.
		return Utilidades.fechaCorta("01/10/"+String.valueOf(anyo-1));
	}

}
