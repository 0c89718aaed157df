/*
 * Holds shared labels, codes and index values as public static finals, with no behaviour of its
 * own. Several groups are linked by position: ICR_XLS_* values index the icr array, and AGRUPAR*
 * values index agrupaciones. Some labels repeat the values of others. Changing a value or
 * reordering an array can silently break any lookup that relies on these pairings.
 */
package com.jalvitro.util;

public class Constantes
{	
	public static final String TOTAL = "Total";
	
	/**
	 * AppProperties uses this as the default window title it writes into a newly created settings
	 * file.
	 */
	public static final String TITULO_APP = "Evaluador Medioambiental de Regadios";

	/**
	 * Each int equals its code's position in icr: NH at 0, EUCA at 1, ER at 2, DH at 3 and FD at
	 * 4. For example, icr[ICR_XLS_DH] is "DH".
	 */
	public static final int ICR_XLS_ER=2;
	public static final String ICR_ER="ER";
	public static final int ICR_XLS_FDR=4;
	public static final String ICR_FDR="FD";
	public static final int ICR_XLS_EUCA=1;
	public static final String ICR_EUCA="EUCA";
	public static final int ICR_XLS_DH=3;
	public static final String ICR_DH="DH";
	public static final int ICR_XLS_NHN=0;
	public static final String ICR_NHN="NH";
	
	public static final String ASPERSION = "ASPERSION";
	public static final String SUPERFICIAL = "SUPERFICIAL";
	public static final String SUBTERRANEA = "SUBTERRANEA";
	public static final String RIEGO = "RIEGO";
	
	public static final String XY = "XY";
	public static final String X = "X";
	public static final String Y = "Y";
	
	/**
	 * The constant named P holds "LLUVIA". The one-letter string "P" is held by PO.
	 */
	public static final String P = "LLUVIA";
	public static final String ETo = "ETo";
	public static final String V = "v";
	public static final String HR = "HR";
	public static final String T = "T";
	
	public static final String CUENCA = "CUENCA";
	
	public static final String AGUA = "Agua";
	
	public static final String A = "a";
	public static final String B = "b";
	
	public static final String PEA = "PEA";
	public static final String ET = "ET";
	public static final String ETC = "ETC";
	public static final String ETR = "ETR";
	public static final String DRENAJE = "D";
	public static final String AGUAUTIL = "AU";
	
	public static final String PEF = "Pef";
	public static final String DR = "DR";
	public static final String SUP = "Sup";
	public static final String NF = "NF";
	
	
	/**
	 * Java ignores the trailing comma, so this array has exactly ten entries. PEF is at index 1
	 * and AGUAUTIL at index 9.
	 */
	public static final String[] vcr =
	{
		P,
		PEF,
		RIEGO,
		PEA,
		ETo,
		ETC,
		ETR,
		DRENAJE,
		DR,
			
		AGUAUTIL,
		
		
	}; 
	
	/**
	 * The order here must match the ICR_XLS_* ints above. Moving an entry changes which code each
	 * int selects.
	 */
	public static final String[] icr =
	{
		Constantes.ICR_NHN,
		Constantes.ICR_EUCA,
		Constantes.ICR_ER,
		Constantes.ICR_DH,
		Constantes.ICR_FDR,
	};	
	
	public static final String ACUMULADO = "Acumulado";
	public static final String DIA = "Dia";
	public static final String AGRUPACION = "Balance";
	public static final String BALANCE_ACUMULADO = "Balance Acumulado";
	
	public static final String SUELOS = "SUELOS";
	public static final String ACUIFEROS = "ACUIFEROS";
	public static final String HOJA_SALES = "SALES";
	public static final String NO3_N = "NO3-";
	public static final String PO = "P";
	public static final String HCO3 = "HCO3-";
	public static final String SO4 = "SO4--";
	public static final String CL = "Cl-";
	public static final String CA = "Ca2+";
	public static final String MG = "Mg2+";
	public static final String NA = "Na+";
	public static final String KPLUS = "K+";
	public static final String CO3 = "CO3--";
	
	/**
	 * The first entry is HOJA_SALES, not one of the ion labels. The nine ion labels therefore sit
	 * at indices 1 to 9. PO is not in this array.
	 */
	public static final String[] sales = 
	{
		HOJA_SALES,
		
		NO3_N,
		CO3,
		HCO3,
		SO4,
		CL,
		CA,
		MG,
		NA,
		KPLUS,
	};
	public static final String SALINIDAD_CUENCA = "SALINIDAD CUENCA";
	/**
	 * These two hold the same values as A and B ("a" and "b"). A lookup by either name finds the
	 * same text.
	 */
	public static final String SALINIDAD_PARAM_A = "a";
	public static final String SALINIDAD_PARAM_B = "b";
	
	public static final String ETCZONADIA = "Etc_Zona_Dia";
	public static final String ZONA = "Zona";
	public static final String FECHAESTACION = "fecha/estacion";
	public static final String COORDESTACION = "coord/estacion";
	public static final String VARIOSZONAS = "Varios/Zonas";
	public static final String CULTIVOZONAS = "Cultivo/Zonas";
	public static final String COEFFLUJO = "Coefi./flujo";
	public static final String CULTIVOMES = "Cultivo/mes";
	
	public static final String AÑO = "AÑO";
	public static final String FECHA = "FECHA";
	/**
	 * FECHA_MINUS and FECHAMINUSC both hold "fecha", so the two are interchangeable.
	 */
	public static final String FECHA_MINUS = "fecha";
	public static final String FECHA_INICIO = "Fecha inicio";
	public static final String FECHA_FINAL = "Fecha final";
	public static final String FECHAZONA = "fecha/zona";
	public static final String VARIOSSUELOS = "varios/suelos";
	public static final String VARIOSACUIFEROS = "varios/acuifero";
	
	public static final String ALMACSUELO = "Suelo";
	public static final String ALMACACUIFERO = "Almac. Acuifero";
	public static final String SUMENTRADAS = "Entradas";
	public static final String SUMSALIDAS = "Salidas";
	public static final String SUMALMAC = "Almacenamiento";
	public static final String ESA = "E-S-A";
	public static final String ESA_SUPDENTRO = "E-S-A (Sup. Dentro)";
	public static final String ESA_SUPREGABLE = "E-S-A (Sup. Regable)";
	public static final String ESA_SUPREGADA = "E-S-A (Sup. Regada)";
	public static final String DESBALANCE = "Desbalance";
	
	/**
	 * Twelve labels, Kc1 to Kc12, and twelve more below, Nd1 to Nd12. Code that builds them from a
	 * number n must keep n between 1 and 12.
	 */
	public static final String KC1="Kc1";
	public static final String KC2="Kc2";
	public static final String KC3="Kc3";
	public static final String KC4="Kc4";
	public static final String KC5="Kc5";
	public static final String KC6="Kc6";
	public static final String KC7="Kc7";
	public static final String KC8="Kc8";
	public static final String KC9="Kc9";
	public static final String KC10="Kc10";
	public static final String KC11="Kc11";
	public static final String KC12="Kc12";
	
	public static final String ND1="Nd1";
	public static final String ND2="Nd2";
	public static final String ND3="Nd3";
	public static final String ND4="Nd4";
	public static final String ND5="Nd5";
	public static final String ND6="Nd6";
	public static final String ND7="Nd7";
	public static final String ND8="Nd8";
	public static final String ND9="Nd9";
	public static final String ND10="Nd10";
	public static final String ND11="Nd11";
	public static final String ND12="Nd12";

	public static final String RTO = "Rto";
	public static final String EN = "EN";
	public static final String CULTIVO = "Cultivo";
	public static final String CUL_BARBECHO = "Barbecho";
	public static final String CUL_OTROS = "Otros cultivos";
	public static final String SUPERFICIE = "SUPERFICIE";
	public static final String POROSIDAD = "POROSIDAD";

	public static final String SUPTOTAL = "Sup. Total";
	public static final String SUPDENTRO = "Sup. Dentro";
	public static final String SUPREGABLE = "Sup. Regable";
	public static final String SUPREGADA = "Sup. Regada";
	public static final String SUPNOREGABLE = "Sup. No Regable";
	public static final String INICIO = "Inicio";
	public static final String INICIAL = "Inicial";
	public static final String SUPDENTRO_MAYUSC = "SUPDENTRO";
	public static final String SUPZONA = "SUPZONA";
	public static final String STRES = "ESTRES";
	public static final String HUMEDAD_INI = "AU INICIAL";
	public static final String CRAD = "CRAD";
	public static final String K1 = "K1";
	public static final String K2 = "K2";
	public static final String U = "u";
	public static final String L = "L";
	public static final String K = "K";
	public static final String I = "I";
	public static final String I_MINUS = "i";
	public static final String FECHAMINUSC = "fecha";
	public static final String DRENAJECOLUMNA = "Drenaje";
	public static final String DRENAJE_SUPDENTRO = "Drenaje (Sup. Dentro)";
	public static final String DRENAJE_SUPREGABLE = "Drenaje (Sup. Regable)";
	public static final String DRENAJE_SUPREGADA = "Drenaje (Sup. Regada)";
	public static final String DRENAJE_BAS = "Drenaje BAS";
	public static final String DRENAJE_ERROR = "Error Drenaje";

	
	public static final String IAA = "IAA";
	
	public static final String COMARCA = "Comarca";
	public static final String COMARCA_MAYUSC = "COMARCA";
	
	/**
	 * Each value is its label's index in agrupaciones: AGRUPARDIARIO (0) gives "Diario" and
	 * AGRUPARTOTAL (5) gives "Total". The last label equals TOTAL.
	 */
	public static final int AGRUPARDIARIO = 0;
	public static final int AGRUPARMES = 1;
	public static final int AGRUPARTRIMESTRE = 2;
	public static final int AGRUPARSEMESTRE = 3;
	public static final int AGRUPARANUAL = 4;
	public static final int AGRUPARTOTAL = 5;
	public static final String[] agrupaciones =
	{
		"Diario",
		"Mensual",
		"Trimestral",
		"Semestral",
		"Anual",
		"Total",
	};
	
	/**
	 * These letters are a separate code from the AGRUPAR* ints. AGRUP_CICLO has no matching entry
	 * in agrupaciones, and the total case uses 'O', not 'T'.
	 */
	public static final char AGRUP_DIARIA = 'D';
	public static final char AGRUP_MENSUAL = 'M';
	public static final char AGRUP_TRIMESTRAL = 'T';
	public static final char AGRUP_SEMESTRAL = 'S';
	public static final char AGRUP_ANUAL = 'A';
	public static final char AGRUP_TOTAL = 'O';
	public static final char AGRUP_CICLO = 'C';
	
	public static final String FRIEGO = "FRIEGO";
	public static final String FKC = "FKC";
	public static final String FHENTR = "FHENTR";
	public static final String FHSALI = "FHSALI";
	public static final String FGEO = "FGEO";
	public static final String FCLIM = "FCLIM";
	public static final String FALMA = "FALMA";
	
	/**
	 * Name suffixes, each with its own text. Code that joins a suffix to a base name gets the
	 * suffix exactly as written here, leading characters included.
	 */
	public static final String NOMBRE_FICHERO_AGUA = "_BHD";
	public static final String NOMBRE_FICHERO_SALES = "_BCD";
	public static final String NOMBRE_FICHERO_BAS = "_BAS";
	public static final String NOMBRE_FICHERO_VCR = " _VCR";
	public static final String NOMBRE_FICHERO_IR = "_ICR";
	
	/**
	 * These are selector values, 0 or 1, checked by their int value. ALMAC_AU and ALMAC_ALMAC
	 * below work the same way.
	 */
	public static final int CORREGIR_ETP_COEFICIENTE = 0;
	public static final int CORREGIR_BAS = 1;
	
	/**
	 * These match the first five AGRUPAR* values, 0 to 4. There is no total entry.
	 */
	public static final int INDICEDIARIO = 0;
	public static final int INDICEMENSUAL = 1;
	public static final int INDICETRIMESTRAL = 2;
	public static final int INDICESEMESTRAL = 3;
	public static final int INDICEANUAL = 4;
	
	public static final int ALMAC_AU = 0;
	public static final int ALMAC_ALMAC = 1;
	
	public static final String TOTALBAS = "Total BAS";
	public static final String TOTALRBAS = "TotalR BAS";
	
	/**
	 * The strings equal the ICR_* codes: INDICENHN is "NH", the same as ICR_NHN.
	 */
	public static final String INDICENHN = "NH";
	public static final String INDICEDH = "DH";
	public static final String INDICEEUCA = "EUCA";
	public static final String INDICEFDR = "FD";
	public static final String INDICEER = "ER";
	
	/**
	 * These ints follow the order NH, DH, EUCA, FD, ER, which differs from the order of icr and
	 * the ICR_XLS_* ints. For example, 1 here means DH, while icr[1] is "EUCA", so the two groups
	 * cannot be mixed.
	 */
	public static final int INDICENHNINT = 0;
	public static final int INDICEDHINT = 1;
	public static final int INDICEEUCAINT = 2;
	public static final int INDICEFDRINT = 3;
	public static final int INDICEERINT = 4;
	
	public static final String ICS = "ICS";
	public static final String ICN = "ICN";
}
