/*
 * Computes a zone-based daily water balance and then groups stored daily results into period
 * balances. calcularDistancias fills each zone with its distance to every station, and
 * calcularClima uses that map to interpolate a climate value for a day. For each zone and day,
 * calcularRiego and calcularPEA store per-area values in the BAS record, and calcularET reads
 * those values back to derive actual evapotranspiration, drainage and useful soil water.
 * calcularFlujosIndependientes and calcularAlmacenamientoAcuifero turn daily readings into flow
 * and aquifer volumes. calcularAgrupacion and calcularAgrupacionAcumulado read the stored daily
 * sums through the DAOs and express each group in millimetres over the total inside surface.
 */
package com.jalvitro.negocio.calculos;

import com.jalvitro.model.dao.AgroDAO;
import com.jalvitro.model.dao.BhdAguaDAO;
import com.jalvitro.model.dao.BhdDAO;
import com.jalvitro.model.dao.ClimaDAO;
import com.jalvitro.model.dao.FlujoHidricoValorDAO;
import com.jalvitro.model.dao.RiegoDAO;
import com.jalvitro.model.data.BalanceAgrupado;
import com.jalvitro.model.db.Acuifero;
import com.jalvitro.model.db.Agro;
import com.jalvitro.model.db.BAS;
import com.jalvitro.model.db.BHAAcuifero;
import com.jalvitro.model.db.BHAFlujo;
import com.jalvitro.model.db.BHDAgua;
import com.jalvitro.model.db.Clima;
import com.jalvitro.model.db.Cultivo;
import com.jalvitro.model.db.Estacion;
import com.jalvitro.model.db.FlujoHidrico;
import com.jalvitro.model.db.FlujoHidricoValor;
import com.jalvitro.model.db.Geo;
import com.jalvitro.model.db.Riego;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.negocio.BasBL;
import com.jalvitro.util.Utilidades;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Instances keep a per-instance cache of crop calendars, so reusing one instance across days
 * avoids repeated AgroDAO.getFechasCultivo queries for the same comarca and crop.
 */
public class CalculoBAS
{
	/**
	 * Cache used only by obtenerKc, keyed first by comarca and then by crop name; each array is
	 * indexed by Calendar month (0 to 11) and holds the number of days the crop occupies that
	 * month.
	 */
	HashMap<String, HashMap<String, Integer[]>> comarcaCultivoDiasMes = new HashMap<String, HashMap<String, Integer[]>>();

	/**
	 * Stores on each zone a map from station id to plain Euclidean distance in the shared
	 * coordinate plane; calcularClima later receives that map to weight station readings.
	 */
	public void calcularDistancias(List<Geo> zonas, List<Estacion> estaciones) throws Exception
	{
		for(Geo zona : zonas)
		{
			HashMap<Long, Double> distancias = new HashMap<Long, Double>();
			for(Estacion e : estaciones)
			{
				// For example, a station at (3,4) and a zone at (0,0) give sqrt(9+16) = 5.
				double dist = Math.sqrt(Math.pow(e.getCoordX() - zona.getCoordX(), 2)
				                        + Math.pow(e.getCoordY() - zona.getCoordY(), 2));
				distancias.put(e.getId(), dist);
			}
			zona.setDistanciaEstaciones(distancias);
		}
	}

	/**
	 * Interpolates a climate value of the given type for one day by inverse distance squared
	 * weighting over every station in the map. For example, a station at distance 2 reading 10 and
	 * one at distance 4 reading 20 give (10/4 + 20/16) / (1/4 + 1/16) = 3.75 / 0.3125 = 12. Any
	 * DAO failure is logged and rethrown as a generic exception naming the type and day.
	 */
	public Double calcularClima(HashMap<Long, Double> distancias, String tipo, Calendar dia) throws Exception
	{
		final ClimaDAO cliDAO = new ClimaDAO();
		double numerador = 0;
		double denominador = 0;

		try
		{
			Iterator it = distancias.entrySet().iterator();
			while(it.hasNext())
			{
				Map.Entry entry = (Map.Entry) it.next();

				final Long idEstacion = (Long) entry.getKey();
				final Double distancia = (Double) entry.getValue();

				final Clima c = cliDAO.leer(idEstacion, tipo, dia.getTime());

				// Readings that are null or whose integer part is -1 are skipped, so they add
				// nothing to either sum.
				if(c != null && c.getValor() != null && c.getValor().intValue() != -1)
				{
					// A distance whose integer part is zero (under one unit) would make the weight
					// explode, so that station's reading is returned at once and the remaining
					// stations are ignored.
					if(distancia.intValue() == 0)
						return c.getValor();

					numerador += c.getValor() / Math.pow(distancia, 2);
					denominador += 1D / Math.pow(distancia, 2);
				}
			}
		}
		catch(Exception e)
		{
			Utilidades.writeInLogs(e);
			throw new Exception("No se ha podido calcular el valor de clima tipo " +
			                    tipo + " el día " + Aplicacion.sdfFecha.format(dia.getTime()));
		}
		// When no station supplied a usable reading the denominator stays zero, and 0 is returned
		// instead of dividing by zero.
		return denominador == 0D ? 0D : (numerador / denominador);
	}

	/**
	 * Computes spray-irrigation loss for a zone and day from wind and relative humidity already
	 * stored in the BAS record. It stores the loss as a depth under "PEA" and returns it as a
	 * volume over the inside surface; calcularET reads "PEA" back, so this must run before it for
	 * the same BAS.
	 */
	public double calcularPEA(Geo zona, BAS bas, Calendar dia) throws Exception
	{
		final RiegoDAO riegoDAO = new RiegoDAO();
		double correccion = 1;
		double valor = 0D;
		double valorPEA = 0D;
		try
		{
			double valorV = bas.getValor(CalculoBAS.TIPO_CLIMA_V);
			double valorHR = bas.getValor(CalculoBAS.TIPO_CLIMA_HR);

			// Loss percentage from wind speed and humidity. For example v = 2 and HR = 50 give
			// 20.34 + 0.856 - 5.725 = 15.471 percent.
			final double porcentaje = 20.34 + 0.214 * Math.pow(valorV, 2) -
			                          0.00229 * Math.pow(valorHR, 2);

			// The sprinkler volume is read by the BAS's geo id; a missing record or value counts
			// as zero sprinkler volume.
			Riego r = riegoDAO.leer(bas.getGeoId(), "ASPERSION", dia.getTime());
			if(r == null) r = new Riego();
			if(r.getValor() == null) r.setValor(0D);

			// A non-positive percentage leaves both the returned volume and the stored PEA at
			// zero.
			if(porcentaje > 0D)
			{
				// Scales the zone's sprinkler volume by the share of the zone inside the study
				// area. For example 1000 with supDentro/supZona = 0.5 and 15.471 percent gives a
				// volume of 77.355.
				correccion = zona.getSupDentro() / zona.getSupZona();
				valor = r.getValor() * correccion * porcentaje / 100D;
				// Converts that volume into a depth over the inside surface by dividing by
				// supDentro and multiplying by 1000.
				valorPEA = valor / zona.getSupDentro() * 1000D;
			}

			bas.putTipoValor("PEA", valorPEA);
			return valor;
		}
		catch(Exception e)
		{
			final String diaFormat = Aplicacion.sdfFecha.format(dia.getTime());
			Utilidades.writeInLogs(e);
			throw new Exception("No se ha podido calcular el valor PEA de la zona "
			                    + zona.getZona() + " el día " + diaFormat);
		}
	}

	/**
	 * Builds one BHAFlujo per input flow for the day, in list order, with the volume derived from
	 * that flow's reading for the day. A missing reading counts as zero before the formula is
	 * applied.
	 */
	public List<BHAFlujo> calcularFlujosIndependientes(
			List<FlujoHidrico> lista, Calendar dia) throws Exception
	{
		List<BHAFlujo> valores = new ArrayList<>();
		FlujoHidricoValorDAO fhvDAO = new FlujoHidricoValorDAO();

		for(FlujoHidrico fh : lista)
		{
			final FlujoHidricoValor fhv = fhvDAO.leer(
					fh.getId(), dia.getTime());

			double valor = fhv != null && fhv.getValor() != null
			               ? fhv.getValor() : 0D;

			// Tipo is compared case-insensitively; types other than SUPERFICIAL and SUBTERRANEA
			// keep the raw reading unchanged.
			if(fh.getTipo().equalsIgnoreCase("SUPERFICIAL"))
			{
				// Tipo Superficial, aplicar formula Q=K1 * (H+K2) elevado a U
				valor = ( fh.getK1()
				        * Math.pow(valor + fh.getK2(), fh.getU()) * 24 * 3600);
			}
			else if(fh.getTipo().equalsIgnoreCase("SUBTERRANEA"))
			{
				valor = (fh.getL() * valor * fh.getK() * fh.getI());
			}
			// Each flow produces exactly one output entry, even when its reading was missing.
			BHAFlujo flujo = new BHAFlujo();
			flujo.setFlhId(fh.getId());
			flujo.setValor(valor);
			valores.add(flujo);
		}
		fhvDAO = null;
		return valores;
	}

	/**
	 * Reads the zone's irrigation volume for the day and stores it under "RIEGO" as a depth over
	 * the whole zone surface, then returns the volume scaled to the inside part. For example 2000
	 * over supZona 10000 stores 200, and with supDentro 5000 it returns 1000. calcularET reads
	 * "RIEGO" back, so this must run first.
	 */
	public Double calcularRiego(Geo zona, BAS bas, Calendar dia) throws Exception
	{
		final RiegoDAO riegoDAO = new RiegoDAO();
		double valor = 0D;
		try
		{
			Riego r = riegoDAO.leer(zona.getId(), "RIEGO", dia.getTime());
			valor = r != null && r.getValor() != null ? r.getValor() : 0;
			bas.putTipoValor("RIEGO", valor / zona.getSupZona() * 1000D);
			valor *= zona.getSupDentro() / zona.getSupZona();
		}
		catch(Exception e)
		{
			Utilidades.writeInLogs(e);
			throw new Exception("No se ha podido calcular el riego de la zona "
			                    + zona.getZona() + " el día " + Aplicacion.sdfFecha.format(dia.getTime()));
		}
		return valor;
	}

	/**
	 * Computes crop water demand and the daily soil water balance for one zone, storing ETR, D,
	 * Drenaje BAS, AU, Pef, DR and ETC in the BAS record. It returns ETR as a volume over the
	 * inside surface. auAnterior is the previous day's useful water; when it is null, the zone's
	 * initial useful water is used. The record must already hold ETo, RIEGO, PEA and LLUVIA
	 * values.
	 */
	public Double calcularET(Geo zona, BAS bas, Calendar dia, Double auAnterior) throws Exception
	{
		double etcZona = 0D;
		String cultivo = null;
		String fecha = dia.getTime().toString();
		try
		{
			// Adds up the declared crop surfaces; crops without a surface are skipped both here
			// and in the demand loop.
			double supErial = 0;
			for(Cultivo c : zona.getCultivos())
			{
				if(c.getSuperficie() == null)
					continue;
				supErial += c.getSuperficie();
			}

			// The uncultivated remainder of the zone, which is later added to the fallow crop's
			// surface.
			supErial = zona.getSupZona() - supErial;

			// All crop surfaces are scaled to the part of the zone inside the study area.
			final double correccion = zona.getSupDentro() / zona.getSupZona();
			// En BAS el ETo viene en mm, se pasa a m
			final double valorETo = bas.getValor(CalculoBAS.TIPO_CLIMA_ETO) * .001D;

			for(Cultivo c : zona.getCultivos())
			{
				if(c.getSuperficie() == null)
					continue;

				// El barbecho incluye ademas la superficie no cultivada
				double superficie = c.getSuperficie();
				// The name is compared in upper case, so any casing of BARBECHO takes the
				// uncultivated remainder.
				if (c.getNombre().toUpperCase().equals("BARBECHO"))
					superficie += supErial;

				cultivo = c.getNombre();

				superficie *= correccion;
				// obtenerKc may replace the crop with bare soil for days outside the crop's
				// calendar, so the Kc can change from day to day.
				final double kc = obtenerKc(zona.getProId(), c.getId(), cultivo, zona.getComarca(), dia);

				// Multiplicar el valor obtenido por la superficie para ver cuanta
				// agua se necesita
				etcZona += (superficie * valorETo * kc);
			}
		}
		catch(Exception e)
		{
			Utilidades.writeInLogs(e);
			throw new Exception("No se ha podido realizar el cálculo ETc de los cultivos " +
			                    "de la zona " + zona.getZona() + " para el cultivo " + cultivo +
			                    " para la fecha " + fecha);
		}

		// Valor almacenamiento
		final double cradZona = zona.getCrad();
		// These stored values are depths, so the balance below works in millimetres, while etcZona
		// is converted to a depth by dividing by supDentro and multiplying by 1000.
		final double valorRiego = bas.getValor(CalculoBAS.TIPO_RIEGO);
		final double valorPEA = bas.getValor(CalculoBAS.TIPO_PEA);
		final double valorP = bas.getValor(CalculoBAS.TIPO_LLUVIA);
		final double valorSupDentro = zona.getSupDentro();

		double sumaEntrada = 0;

		// Tener en cuenta el anterior
		if(auAnterior == null)
			sumaEntrada = zona.getAguaUtil() + (valorRiego - valorPEA) + valorP;
		else sumaEntrada = auAnterior + (valorRiego - valorPEA) + valorP;

		// ETR const.
		double valorETR = sumaEntrada;
		// ETR is the smaller of the available water and the crop demand. For example, etcZona 500
		// over supDentro 10000 is 50; with AU 30, RIEGO 5, PEA 1 and LLUVIA 20 the input is 54, so
		// ETR is 50.
		if(sumaEntrada >= ((etcZona / valorSupDentro) * 1000D))
			valorETR = ((etcZona / valorSupDentro) * 1000D);
		bas.putTipoValor("ETR", valorETR);

		// Drenaje sin regar
		double drenaje = 0D;
		// Only water above the root-zone capacity drains. Continuing the example with crad 3, 54 -
		// 50 = 4 exceeds 3, so D = 1.
		if(sumaEntrada - valorETR > cradZona)
			drenaje = sumaEntrada - valorETR - cradZona;
		bas.putTipoValor("D", drenaje);

		// Converts the drainage depth back to a volume over the inside surface.
		bas.putTipoValor("Drenaje BAS", (drenaje * zona.getSupDentro()) / 1000D);

		// AUt+1 = AUt + Ft + Pt - Et - Dt
		double aguaUtil = drenaje > 0D ? cradZona : (sumaEntrada - valorETR);

		bas.putTipoValor("AU", aguaUtil);

		// From here auAnterior means the starting useful water in either case, so Pef and DR use
		// the same starting point as the balance.
		if(auAnterior == null)
			auAnterior = zona.getAguaUtil();

		// Pef efectiva
		double valorPEF = valorP;
		// Effective rain is capped at the room left after ETR. In the example, 3 + 50 - 30 = 23
		// exceeds the rain of 20, so Pef stays 20.
		if(valorP >= cradZona + valorETR - auAnterior)
			valorPEF = cradZona + valorETR - auAnterior;
		bas.putTipoValor("Pef", valorPEF);

		// DR = (Dprg-CRad)
		// Se drena algo?
		double drenajeRiego = 0D;
		// Drainage attributed to irrigation is computed only on days with drainage. If rain alone
		// already fills the soil, all net irrigation drains; otherwise the part used to fill the
		// gap is deducted. In the example, 30 + 20 - 50 = 0 is below crad 3, so DR = 4 - 3 = 1.
		if(drenaje > 0D)
		{
			// Dprg = Ft + Pt - (Au + Pt - ETRt)
			// Comprobar que si CRad > AUt+Pef-et
			if(cradZona <= auAnterior + valorP - valorETR)
				drenajeRiego = valorRiego - valorPEA;
			else drenajeRiego = valorRiego - valorPEA - (cradZona - (auAnterior + valorP - valorETR));
		}

		bas.putTipoValor("DR", drenajeRiego);

		// ETc BAS
		double valorETc = (etcZona / valorSupDentro) * 1000D;
		bas.putTipoValor("ETC", valorETc);
		// Returned as a volume, unlike the stored depths.
		return (valorETR * zona.getSupDentro()) / 1000D;
	}

	/**
	 * Returns the crop coefficient for the month of the given date, read from the matching Agro
	 * record through a getKc1 to getKc12 getter. BARBECHO, and crops outside their growing days,
	 * are looked up as SUELO DESNUDO. Throws when the crop name is empty, when no Agro record
	 * exists or when the getter cannot be invoked.
	 */
	private Double obtenerKc(long idProyecto, long idCultivo,
	                         String cultivo, String comarca, Calendar fecha) throws Exception
	{

		final AgroDAO agroDAO = new AgroDAO();
		int mes = fecha.get(Calendar.MONTH);

		if(cultivo == null || cultivo.length() == 0)
			throw new Exception("No ha llegado cultivo para la obtención de la Kc.");

		// El barbecho tiene disponible la totalidad de la superficie por el volumen que hay que obtener, pero para los
		// kc de barbecho tenemos que sacar el suelo desnudo
		if(cultivo.toUpperCase().equals("BARBECHO"))
			cultivo = "SUELO DESNUDO";

		// Only real crops consult the calendar; bare soil and OTROS CULTIVOS use their monthly Kc
		// directly.
		if(!cultivo.equalsIgnoreCase("SUELO DESNUDO") &&
		   !cultivo.equalsIgnoreCase("OTROS CULTIVOS"))
		{

			int dia = fecha.get(Calendar.DAY_OF_MONTH);

			// Looks up the calendar in the cache first and queries AgroDAO only when the comarca
			// or the crop is absent from it.
			HashMap<String, Integer[]> cultivosMeses = this.comarcaCultivoDiasMes.get(comarca);
			Integer[] nDiasCultivo;

			if(cultivosMeses == null)
			{
				nDiasCultivo = agroDAO.getFechasCultivo(idProyecto, idCultivo, comarca);

				cultivosMeses = new HashMap<String, Integer[]>();
				cultivosMeses.put(cultivo, nDiasCultivo);
				this.comarcaCultivoDiasMes.put(comarca, cultivosMeses);
			}
			else
			{
				nDiasCultivo = cultivosMeses.get(cultivo);

				if(nDiasCultivo == null)
				{
					nDiasCultivo = agroDAO.getFechasCultivo(idProyecto, idCultivo, comarca);

					cultivosMeses = new HashMap<String, Integer[]>();
					cultivosMeses.put(cultivo, nDiasCultivo);
					this.comarcaCultivoDiasMes.put(comarca, cultivosMeses);
				}
			}

			// A month with zero crop days is treated entirely as bare soil.
			if(nDiasCultivo[mes] == 0)
			{
				cultivo = "SUELO DESNUDO";
			}
			// El cultivo no ocupa el mes completo
			else if((int) nDiasCultivo[mes] != fecha.getActualMaximum(Calendar.DAY_OF_MONTH))
			{
				Calendar tmp = new GregorianCalendar(fecha.get(Calendar.YEAR),
				                                     mes - 1 < 0
				                                     ? 12 : mes - 1,
				                                     1);

				// En el mes anterior al iniciado hay mas de un mes de cultivo
				// Calendar.Febrero === 1 (los meses empiezan por 0)
				int mesAnterior = mes - 1;
				// January's previous month wraps to index 11, December, in the calendar array.
				if(mesAnterior < 0)
					mesAnterior = 11;

				// If the previous month was not fully occupied, the crop starts this month and
				// occupies its last n days. A 29-day February counts as full. For example, in a
				// 30-day April with 10 crop days after a partial March, the crop starts on day 21,
				// so day 15 is bare soil.
				if((int) nDiasCultivo[mesAnterior] != tmp.getActualMaximum(Calendar.DAY_OF_MONTH) &&
				   !(mesAnterior == 1 && nDiasCultivo[mesAnterior].intValue() == 29))
				{
					// El mes anterior no es el de mas de un mes de cultivo, no
					// hay que comprobar el anterior
					// dia del mes mas pequeño que el dia de inicio del cultivo
					if(dia < (fecha.getActualMaximum(Calendar.DAY_OF_MONTH) -
					          nDiasCultivo[mes] + 1))
					{
						cultivo = "SUELO DESNUDO";
					}
				}
				else
				{
					// dia posterior al dia de fin del cultivo en el mes actual
					if(dia > (int) nDiasCultivo[mes])
						cultivo = "SUELO DESNUDO";
				}
				tmp.clear();
				tmp = null;
			}
		}
		final Agro agro = agroDAO.leer(idProyecto, comarca, cultivo);

		if(agro == null)
			throw new Exception("No hay datos de AGRO para el cultivo " +
			                    cultivo + " en la comarca " + comarca);

		Double res = null;
		try
		{
			// The Calendar month is zero-based, so one is added to pick the getter. For example,
			// March (2) calls getKc3.
			final String kcMethodName = new StringBuilder("getKc").append(mes + 1).toString();
			final Method kcMethod = agro.getClass().getMethod(kcMethodName);
			res = (Double) kcMethod.invoke(agro);
		}
		catch(Exception e)
		{
			Utilidades.writeInLogs(e);
			throw new Exception("No se ha podido localizar el kc del mes " + (mes + 1) +
			                    " para el cultivo " + cultivo + " en la comarca " + comarca);
		}
		return res;
	}

	/**
	 * Computes the water stored in each aquifer that has a value for the day and appends one
	 * BHAAcuifero per aquifer to the caller's list. It returns the sum of those volumes. The list
	 * is only appended to, never cleared, so the caller controls its contents.
	 */
	public double calcularAlmacenamientoAcuifero(Calendar dia, Long idProyecto, List<BHAAcuifero> lista) throws Exception
	{
		double total = 0;
		try
		{
			final BasBL bl = new BasBL();
			final List<Acuifero> acuiferos = bl.listarAcuiferosConValor(idProyecto, dia.getTime());

			for(Acuifero acu : acuiferos)
			{
				// Hm3 = H * S * P
				final Double valor = acu.getValor().getValor()
				                     * acu.getSuperficie()
				                     * (acu.getPorosidad().doubleValue() / 100);

				BHAAcuifero baa = new BHAAcuifero();
				baa.setAcuId(acu.getId());
				baa.setValor(valor);
				lista.add(baa);
				total += baa.getValor();
			}
			acuiferos.clear();
		}
		catch(Exception e)
		{
			Utilidades.writeInLogs(e);
			throw new Exception("No se ha podido calcular el almacenamiento de agua " +
			                    "en los acuiferos para el día " + Aplicacion.sdfFecha.format(dia.getTime()));
		}
		return total;
	}

	/**
	 * Splits the range into consecutive groups whose ends come from
	 * Utilidades.calculaHastaAgrupado and returns one BalanceAgrupado per group, in order. Each
	 * group's values are sums over that group alone, converted to millimetres over the project's
	 * total inside surface.
	 */
	public List<BalanceAgrupado> calcularAgrupacion(Long idProyecto, Calendar fechaIni,
	                                                Calendar fechaFin, Character tipoAgrupacion) throws Exception
	{
		List<BalanceAgrupado> res = new ArrayList<BalanceAgrupado>();
		BhdDAO bhdDAO = new BhdDAO();
		BhdAguaDAO aguaDAO = new BhdAguaDAO();

		try
		{
			// Clonar la fecha
			Calendar fechaActual = (Calendar) fechaIni.clone();

			// Obtener la superficie puede dar tiempo!!
			final double supDentro = bhdDAO.getTotalSuperficieDentro(idProyecto);

			// Each group starts the day after the previous group's end, so groups never overlap
			// and together cover the whole range.
			while(!fechaActual.after(fechaFin))
			{
				// Varia el fin
				Calendar fechaHasta = Utilidades.calculaHastaAgrupado(fechaActual, fechaFin, tipoAgrupacion);

				// Mirar si el grupo llega a incluir un año hidrologico que implique un cambio de superficie
				int anyoHHasta = Utilidades.getAnyoHidrologico(fechaHasta);

				BalanceAgrupado balanceActual = new BalanceAgrupado();
				balanceActual.setFechaInicio(Aplicacion.sdfFecha.format(fechaActual.getTime()));
				balanceActual.setFechaFin(Aplicacion.sdfFecha.format(fechaHasta.getTime()));

				// Mirar el año hidrologico para decidir cuando cambiar de superficie
				Calendar iniPeriodo = (Calendar) fechaActual.clone();
				Calendar finPeriodo = null;

				// Cuts the group into sub-periods ending on 30 September whenever a sub-period's
				// hydrological year differs from the group end's, so each sub-period is divided by
				// that year's regable and regada surfaces.
				while(!iniPeriodo.after(fechaHasta))
				{
					int anyoHActual = Utilidades.getAnyoHidrologico(iniPeriodo);

					// Cual es el anyo hidrologico menor?
					if(anyoHActual != anyoHHasta)
					{
						// Cada vez que cambio de año hidrologico hay que cambiar la superficie
						finPeriodo = (Calendar) iniPeriodo.clone();
						finPeriodo.set(Calendar.MONTH, Calendar.SEPTEMBER);
						finPeriodo.set(Calendar.DAY_OF_MONTH, 30);

						// Si es del 1 al 30 de septiembre sera el mismo año, sin embargo en caso contrario es el año siguiente
						if(iniPeriodo.get(Calendar.MONTH) > Calendar.SEPTEMBER)
							finPeriodo.add(Calendar.YEAR, 1);
					}
					else finPeriodo = (Calendar) fechaHasta.clone();

					// Superficies?
					HashMap<Integer, Double> superficies = bhdDAO.getTotalSuperficies(idProyecto, anyoHActual);
					BHDAgua aguaPeriodo = aguaDAO.leerAgrupadoSuma(idProyecto, iniPeriodo.getTime(), finPeriodo.getTime());

					double entrantes = 0.0;
					entrantes += aguaDAO.getSumFlujos(idProyecto, iniPeriodo.getTime(), finPeriodo.getTime(), 'E');
					double salientes = 0.0;
					salientes += aguaDAO.getSumFlujos(idProyecto, iniPeriodo.getTime(), finPeriodo.getTime(), 'S');
					// Net drainage is the outgoing minus incoming flow, multiplied by 1000 so that
					// dividing by a surface gives a depth.
					double difSalEnt = (salientes - entrantes) * 1000D;

					// Que hacer con el drenaje: (S-E)
					balanceActual.addDrenajeDentro(difSalEnt / supDentro);
					// A zero regable or regada surface adds 0 instead of dividing by zero; the add
					// methods accumulate the results across sub-periods.
					balanceActual.addDrenajeRegable(((superficies.get(BhdDAO.SUP_REGABLE).doubleValue() != 0D
					                                  ? (difSalEnt / superficies.get(BhdDAO.SUP_REGABLE).doubleValue())
					                                  : 0D)));
					balanceActual.addDrenajeRegada(superficies.get(BhdDAO.SUP_REGADA).doubleValue() != 0D
					                               ? (difSalEnt / superficies.get(BhdDAO.SUP_REGADA).doubleValue()) : 0D);

					aguaPeriodo = null;
					superficies.clear();

					// The next sub-period starts the day after this one ends, and the loop stops
					// once it passes the group end.
					iniPeriodo.setTime(finPeriodo.getTime());
					iniPeriodo.add(Calendar.DAY_OF_YEAR, 1);
				}

				iniPeriodo = null;
				finPeriodo = null;

				final BHDAgua aguaAgrupado = aguaDAO.leerAgrupadoSuma(idProyecto, fechaActual.getTime(),
				                                                      fechaHasta.getTime());

				// Rain and irrigation are the base inputs, while spray loss and evapotranspiration
				// are the base outputs; independent flows are added to these below.
				double entradas = aguaAgrupado.getValorP() + aguaAgrupado.getRiego();
				double salidas = aguaAgrupado.getValorPEA() + aguaAgrupado.getValorET();

				// Flujos independientes
				final HashMap<String, Double> fhe = aguaDAO.getSumFlujosIndependiente(idProyecto,
				                                                                      fechaActual.getTime(), fechaHasta.getTime(), 'E');

				// Each flow's raw volume is added to the totals before the entry itself is
				// overwritten with its depth, so the map handed to the balance holds depths.
				for(Map.Entry<String, Double> entrada : fhe.entrySet())
				{
					entradas += entrada.getValue();
					entrada.setValue((entrada.getValue() * 1000D) / supDentro);
				}
				balanceActual.setValoresEntrada(fhe);

				final HashMap<String, Double> fhs = aguaDAO.getSumFlujosIndependiente(idProyecto,
				                                                                      fechaActual.getTime(), fechaHasta.getTime(), 'S');

				for(Map.Entry<String, Double> salida : fhs.entrySet())
				{
					salidas += salida.getValue();
					salida.setValue((salida.getValue() * 1000D) / supDentro);
				}
				balanceActual.setValoresSalida(fhs);

				// Obtener el valor de los acuiferos
				Utilidades.writeInLogs(Level.INFO, getClass(), new StringBuilder("Calculo de Agrupado Acuiferos día ").
						append(Aplicacion.sdfFecha.format(fechaActual.getTime())).toString());
				final HashMap<String, Double> acuiferosIni = aguaDAO.getValueAcuiferos(
						idProyecto, fechaActual.getTime(), true);
				Utilidades.writeInLogs(Level.INFO, getClass(), new StringBuilder("Calculo de Agrupado Acuiferos día ").
						append(Aplicacion.sdfFecha.format(fechaHasta.getTime())).toString());
				final HashMap<String, Double> acuiferosFin = aguaDAO.getValueAcuiferos(
						idProyecto, fechaHasta.getTime(), false);

				double almAcu = 0D;
				// Aquifer change per key is the end value minus the start value for the same key,
				// as a depth, and almAcu sums those changes.
				for(Map.Entry<String, Double> acuifero : acuiferosFin.entrySet())
				{
					acuifero.setValue(((acuifero.getValue() -
					                    acuiferosIni.get(acuifero.getKey())) * 1000D) / supDentro);
					almAcu += acuifero.getValue();
				}

				balanceActual.setValoresAcuifero(acuiferosFin);
				balanceActual.setAlmAcuifero(almAcu);

				entradas = (entradas * 1000D) / supDentro;
				salidas = (salidas * 1000D) / supDentro;
				balanceActual.setValorP((aguaAgrupado.getValorP() * 1000D) / supDentro);
				balanceActual.setValorR((aguaAgrupado.getRiego() * 1000D) / supDentro);
				balanceActual.setValorPEA((aguaAgrupado.getValorPEA() * 1000D) / supDentro);
				balanceActual.setValorET((aguaAgrupado.getValorET() * 1000D) / supDentro);
				balanceActual.setSumEntradas(entradas);
				balanceActual.setSumSalidas(salidas);

				final double almSueloIni = aguaDAO.getValueAlmSuelo(idProyecto, fechaActual.getTime(), true);
				final double almSueloFin = aguaDAO.getValueAlmSuelo(idProyecto, fechaHasta.getTime(), false);

				final double almSuelo = ((almSueloFin - almSueloIni) * 1000D) / supDentro;

				balanceActual.setAlmSuelo(almSuelo);
				balanceActual.setDrenajeBas((aguaAgrupado.getdBas() * 1000D) / supDentro);
				balanceActual.setSumAlm(almSuelo + almAcu);
				// Esa is the balance residual. The desbalance expresses it as a percentage of the
				// mean magnitude: with inputs 100, outputs 80, aquifer 10 and soil 5, the residual
				// is 5 and the desbalance is 200 × 5 / 195 ≈ 5.13.
				balanceActual.setEsa(entradas - salidas - almAcu - almSuelo);
				balanceActual.setDesbalance((200D * (entradas - salidas - almAcu - almSuelo)) /
				                            (entradas + salidas + almAcu + almSuelo));

				// Error drenaje
				double difDrenaje = balanceActual.getDrenajeBas() - balanceActual.getDrenajeDentro()
				                    - balanceActual.getAlmAcuifero();
				Utilidades.writeInLogs(Level.INFO, getClass(), new StringBuilder("Calculo de Error Drenaje ").append(Double.toString(balanceActual.getDrenajeBas())).append(
						"-").append(Double.toString(balanceActual.getDrenajeDentro())).append("-").append(Double.toString(balanceActual.getAlmAcuifero())).append("=").append(Double.toString(difDrenaje)).
						toString());
				double sumDrenaje = balanceActual.getDrenajeBas() + balanceActual.getDrenajeDentro()
				                    + balanceActual.getAlmAcuifero();
				Utilidades.writeInLogs(Level.INFO, getClass(), new StringBuilder("Calculo de Error Drenaje ").append(Double.toString(balanceActual.getDrenajeBas())).append(
						"+").append(Double.toString(balanceActual.getDrenajeDentro())).append("+").append(Double.toString(balanceActual.getAlmAcuifero())).append("=").append(Double.toString(sumDrenaje)).
						toString());
				// The drainage error is left unset when the sum is zero, avoiding a division by
				// zero.
				if(sumDrenaje != 0D)
					balanceActual.setErrorDrenaje((difDrenaje / sumDrenaje) * 200D);

				Double iaa = null;
				// The index stays null when rain plus irrigation is zero. For example, R 40, P 60,
				// drainage 10 and PEA 5 give (1 - 15/100) × 100 = 85.
				if((balanceActual.getValorR() + balanceActual.getValorP()) != 0D)
					iaa = (1D - ((balanceActual.getDrenajeDentro() + balanceActual.getValorPEA()) /
					             (balanceActual.getValorR() + balanceActual.getValorP()))) * 100D;

				balanceActual.setIaa(iaa);
				res.add(balanceActual);

				// Repetir
				fechaActual.setTime(fechaHasta.getTime());
				fechaActual.add(Calendar.DAY_OF_YEAR, 1);
			}

		}
		finally
		{
			bhdDAO = null;
			aguaDAO = null;
		}
		return res;
	}

	/**
	 * Produces the same group rows as calcularAgrupacion, but every quantity is summed from
	 * fechaIni up to each group's end and divided by veces, the 1-based group number. Each row is
	 * therefore the cumulative total averaged per group. For example, a cumulative rain of 300 mm
	 * at the third group is reported as 100.
	 */
	public List<BalanceAgrupado> calcularAgrupacionAcumulado(Long idProyecto, Calendar fechaIni,
	                                                         Calendar fechaFin, Character tipoAgrupacion) throws Exception
	{
		List<BalanceAgrupado> res = new ArrayList<BalanceAgrupado>();
		BhdDAO bhdDAO = new BhdDAO();
		BhdAguaDAO aguaDAO = new BhdAguaDAO();
		// veces counts the groups emitted so far plus one, and is incremented only after each row
		// is built.
		int veces = 1;

		try
		{
			// Clonar la fecha
			Calendar fechaActual = (Calendar) fechaIni.clone();

			// Obtener la superficie puede dar tiempo!!
			final double supDentro = bhdDAO.getTotalSuperficieDentro(idProyecto);

			while(!fechaActual.after(fechaFin))
			{
				// Varia el fin
				Calendar fechaHasta = Utilidades.calculaHastaAgrupado(fechaActual, fechaFin, tipoAgrupacion);

				// Mirar si el grupo llega a incluir un año hidrologico que implique un cambio de superficie
				int anyoHHasta = Utilidades.getAnyoHidrologico(fechaHasta);

				BalanceAgrupado balanceActual = new BalanceAgrupado();
				// The start date is always fechaIni, because each row covers everything from the
				// beginning of the range.
				balanceActual.setFechaInicio(Aplicacion.sdfFecha.format(fechaIni.getTime()));
				balanceActual.setFechaFin(Aplicacion.sdfFecha.format(fechaHasta.getTime()));

				// Mirar el año hidrologico para decidir cuando cambiar de superficie
				Calendar iniPeriodo = (Calendar) fechaIni.clone();
				Calendar finPeriodo = null;

				while(!iniPeriodo.after(fechaHasta))
				{
					int anyoHActual = Utilidades.getAnyoHidrologico(iniPeriodo);

					// Cual es el anyo hidrologico menor?
					if(anyoHActual != anyoHHasta)
					{
						// Cada vez que cambio de año hidrologico hay que cambiar la superficie
						finPeriodo = (Calendar) iniPeriodo.clone();
						finPeriodo.set(Calendar.MONTH, Calendar.SEPTEMBER);
						finPeriodo.set(Calendar.DAY_OF_MONTH, 30);

						// Si es del 1 al 30 de septiembre sera el mismo año, sin embargo en caso contrario es el año siguiente
						if(iniPeriodo.get(Calendar.MONTH) > Calendar.SEPTEMBER)
							finPeriodo.add(Calendar.YEAR, 1);
					}
					else finPeriodo = (Calendar) fechaHasta.clone();

					// Superficies?
					HashMap<Integer, Double> superficies = bhdDAO.getTotalSuperficies(idProyecto, anyoHActual);
					BHDAgua aguaPeriodo = aguaDAO.leerAgrupadoSuma(idProyecto, iniPeriodo.getTime(), finPeriodo.getTime());

					// Sub-periods run from fechaIni and each sums flows from its own iniPeriodo.
					double entrantes = 0.0;
					// Desde inicio del subperiodo, que parte del inicio del proceso.
					entrantes += aguaDAO.getSumFlujos(idProyecto, iniPeriodo.getTime(), finPeriodo.getTime(), 'E');
					double salientes = 0.0;
					salientes += aguaDAO.getSumFlujos(idProyecto, iniPeriodo.getTime(), finPeriodo.getTime(), 'S');
					double difSalEnt = (salientes - entrantes) * 1000D;

					// Que hacer con el drenaje: (S-E)/veces
					balanceActual.addDrenajeDentro((difSalEnt / supDentro) / veces);
					balanceActual.addDrenajeRegable(((superficies.get(BhdDAO.SUP_REGABLE).doubleValue() != 0D
					                                  ? (difSalEnt / superficies.get(BhdDAO.SUP_REGABLE).doubleValue())
					                                  : 0D)) / veces);
					balanceActual.addDrenajeRegada((superficies.get(BhdDAO.SUP_REGADA).doubleValue() != 0D
					                                ? (difSalEnt / superficies.get(BhdDAO.SUP_REGADA).doubleValue()) : 0D) / veces);

					aguaPeriodo = null;
					superficies.clear();

					iniPeriodo.setTime(finPeriodo.getTime());
					iniPeriodo.add(Calendar.DAY_OF_YEAR, 1);
				}

				iniPeriodo = null;
				finPeriodo = null;

				// Desde inicio del proceso, no del periodo.
				final BHDAgua aguaAgrupado = aguaDAO.leerAgrupadoSuma(idProyecto, fechaIni.getTime(),
				                                                      fechaHasta.getTime());

				double entradas = aguaAgrupado.getValorP() + aguaAgrupado.getRiego();
				double salidas = aguaAgrupado.getValorPEA() + aguaAgrupado.getValorET();

				// Flujos independientes
				// Desde inicio del proceso, no del periodo.
				final HashMap<String, Double> fhe = aguaDAO.getSumFlujosIndependiente(idProyecto,
				                                                                      fechaIni.getTime(), fechaHasta.getTime(), 'E');

				for(Map.Entry<String, Double> entrada : fhe.entrySet())
				{
					entradas += entrada.getValue();
					entrada.setValue((entrada.getValue() * 1000D) / supDentro / veces);
				}
				balanceActual.setValoresEntrada(fhe);

				// Desde inicio del proceso, no del periodo.
				final HashMap<String, Double> fhs = aguaDAO.getSumFlujosIndependiente(idProyecto,
				                                                                      fechaIni.getTime(), fechaHasta.getTime(), 'S');

				for(Map.Entry<String, Double> salida : fhs.entrySet())
				{
					salidas += salida.getValue();
					// Multiplicar por 1000D por tratarse de un valor en metros cubicos y dividir por superficie y por el numero de veces
					salida.setValue((salida.getValue() * 1000D) / supDentro / veces);
				}
				balanceActual.setValoresSalida(fhs);

				// Obtener el valor de los acuiferos
				Utilidades.writeInLogs(Level.INFO, getClass(), new StringBuilder("Calculo de Agrupado Acuiferos día ").
						append(Aplicacion.sdfFecha.format(fechaIni.getTime())).toString());
				// Storage change is measured from the start of the whole range, so aquifer and
				// soil values are cumulative and then averaged per group.
				final HashMap<String, Double> acuiferosIni = aguaDAO.getValueAcuiferos(
						idProyecto, fechaIni.getTime(), true);
				Utilidades.writeInLogs(Level.INFO, getClass(), new StringBuilder("Calculo de Agrupado Acuiferos día ").
						append(Aplicacion.sdfFecha.format(fechaHasta.getTime())).toString());
				final HashMap<String, Double> acuiferosFin = aguaDAO.getValueAcuiferos(
						idProyecto, fechaHasta.getTime(), false);

				double almAcu = 0D;
				for(Map.Entry<String, Double> acuifero : acuiferosFin.entrySet())
				{
					acuifero.setValue((((acuifero.getValue() -
					                     acuiferosIni.get(acuifero.getKey())) * 1000D) / supDentro) / veces);
					almAcu += acuifero.getValue();
				}

				balanceActual.setValoresAcuifero(acuiferosFin);
				balanceActual.setAlmAcuifero(almAcu);

				// Multiplicar por 1000D por tratarse de un valor en metros cubicos y dividir por superficie y por el numero de veces
				entradas = ((entradas * 1000D) / supDentro) / veces;
				salidas = ((salidas * 1000D) / supDentro) / veces;
				balanceActual.setValorP(((aguaAgrupado.getValorP() * 1000D) / supDentro) / veces);
				balanceActual.setValorR(((aguaAgrupado.getRiego() * 1000D) / supDentro) / veces);
				balanceActual.setValorPEA(((aguaAgrupado.getValorPEA() * 1000D) / supDentro) / veces);
				balanceActual.setValorET(((aguaAgrupado.getValorET() * 1000D) / supDentro) / veces);
				balanceActual.setSumEntradas(entradas);
				balanceActual.setSumSalidas(salidas);

				// Desde inicio del proceso, no del periodo.
				final double almSueloIni = aguaDAO.getValueAlmSuelo(idProyecto, fechaIni.getTime(), true);
				final double almSueloFin = aguaDAO.getValueAlmSuelo(idProyecto, fechaHasta.getTime(), false);

				// Multiplicar por 1000D por tratarse de un valor en metros cubicos y dividir por superficie y por el numero de veces
				final double almSuelo = ((((almSueloFin - almSueloIni) * 1000D) / supDentro) / veces);

				balanceActual.setAlmSuelo(almSuelo);
				// Multiplicar por 1000D por tratarse de un valor en metros cubicos y dividir por superficie y por el numero de veces
				balanceActual.setDrenajeBas(((aguaAgrupado.getdBas() * 1000D) / supDentro) / veces);
				balanceActual.setSumAlm(almSuelo + almAcu);
				balanceActual.setEsa(entradas - salidas - almAcu - almSuelo);
				// Because every term is divided by the same veces, the percentage desbalance
				// equals the one for the undivided cumulative totals.
				balanceActual.setDesbalance((200D * (entradas - salidas - almAcu - almSuelo))
				                            / (entradas + salidas + almAcu + almSuelo));

				// Error drenaje
				double difDrenaje = balanceActual.getDrenajeBas() - balanceActual.getDrenajeDentro()
				                    - balanceActual.getAlmAcuifero();
				Utilidades.writeInLogs(Level.INFO, getClass(),
				                       new StringBuilder("Calculo de Error Drenaje ").append(Double.toString(balanceActual.getDrenajeBas())).append("-").
						                       append(Double.toString(balanceActual.getDrenajeDentro())).append("-").
						                       append(Double.toString(balanceActual.getAlmAcuifero())).append("=").
						                       append(Double.toString(difDrenaje)).toString());
				double sumDrenaje = balanceActual.getDrenajeBas() + balanceActual.getDrenajeDentro()
				                    + balanceActual.getAlmAcuifero();
				Utilidades.writeInLogs(Level.INFO, getClass(),
				                       new StringBuilder("Calculo de Error Drenaje ").append(Double.toString(balanceActual.getDrenajeBas())).append("+").
						                       append(Double.toString(balanceActual.getDrenajeDentro())).append("+").
						                       append(Double.toString(balanceActual.getAlmAcuifero())).append("=").
						                       append(Double.toString(sumDrenaje)).toString());
				if(sumDrenaje != 0D)
					balanceActual.setErrorDrenaje((difDrenaje / sumDrenaje) * 200D);

				Double iaa = null;
				if((balanceActual.getValorR() + balanceActual.getValorP()) != 0D)
					iaa = (1D - ((balanceActual.getDrenajeDentro() + balanceActual.getValorPEA()) /
					             (balanceActual.getValorR() + balanceActual.getValorP()))) * 100D;

				balanceActual.setIaa(iaa);
				res.add(balanceActual);

				// Repetir
				fechaActual.setTime(fechaHasta.getTime());
				fechaActual.add(Calendar.DAY_OF_YEAR, 1);
				// Advanced after the group row is added, so the first row is divided by 1.
				veces++;
			}

		}
		finally
		{
			bhdDAO = null;
			aguaDAO = null;
		}
		return res;
	}

	/**
	 * Keys into the BAS value map; "PEA" and "RIEGO" match the literal keys written by calcularPEA
	 * and calcularRiego, so they must be renamed together.
	 */
	private static final String TIPO_CLIMA_HR = "HR";
	private static final String TIPO_CLIMA_V = "v";
	private static final String TIPO_CLIMA_ETO = "ETo";
	private static final String TIPO_PEA = "PEA";
	private static final String TIPO_RIEGO = "RIEGO";
	private static final String TIPO_LLUVIA = "LLUVIA";
}
