package com.jalvitro.negocio.calculos;

import com.jalvitro.model.dao.AgroDAO;
import com.jalvitro.model.dao.BDCContaminanteDAO;
import com.jalvitro.model.dao.BhdDAO;
import com.jalvitro.model.dao.CultivoDAO;
import com.jalvitro.model.dao.GeoDAO;
import com.jalvitro.model.dao.ProyectoDAO;
import com.jalvitro.model.data.ContaminanteAgrupado;
import com.jalvitro.model.db.Acuifero;
import com.jalvitro.model.db.AcuiferoValor;
import com.jalvitro.model.db.Agro;
import com.jalvitro.model.db.BDCAcuifero;
import com.jalvitro.model.db.BDCContaminante;
import com.jalvitro.model.db.BDCFlujo;
import com.jalvitro.model.db.BHAAcuifero;
import com.jalvitro.model.db.BHAFlujo;
import com.jalvitro.model.db.BHDAgua;
import com.jalvitro.model.db.Cdc;
import com.jalvitro.model.db.CdcAcuifero;
import com.jalvitro.model.db.CdcDataDias;
import com.jalvitro.model.db.CdcSales;
import com.jalvitro.model.db.CdcSalesAcuifero;
import com.jalvitro.model.db.CdcSalesFlujoHidrico;
import com.jalvitro.model.db.Cultivo;
import com.jalvitro.model.db.FlujoHidricoValor;
import com.jalvitro.model.db.Geo;
import com.jalvitro.model.db.Proyecto;
import com.jalvitro.negocio.Aplicacion;
import com.jalvitro.util.Utilidades;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.logging.Level;

public class CalculoCDC {

    HashMap<String, HashMap<String, Integer[]>> comarcaCultivoDiasMes = new HashMap<String, HashMap<String, Integer[]>>();;
    
    public CalculoCDC()
    {    
    }
    
    /**
     * Initial soil storage for salts: the linear correction a * ini + b scaled by the project's
     * initial soil water / 1000. Any exception while reading or computing returns 0, so a failure
     * cannot be told apart from a true zero.
     */
    public double calcularCDCSalesAlmSueloIni(Long idProyecto, CdcSales sales)
    {
        ProyectoDAO proyDAO = new ProyectoDAO();
        double valorAlmSueloIni = 0;

        try
        {
            //Recupero el alm suelo inicial
            Proyecto proy = proyDAO.leer(idProyecto);
            // Example: a 1, ini 2, b 0.5 and project storage 100 give (2 + 0.5) * 100 / 1000 =
            // 0.25.
            valorAlmSueloIni = (sales.getAlSuelo_a() * sales.getAlSuelo_ini() + sales.getAlSuelo_b())  * proy.getAlmSueloIni() / 1000 ;
        }
        catch (Exception e)
        {
            Utilidades.writeInLogs(Level.SEVERE, this.getClass(),e.getMessage());
            valorAlmSueloIni = 0;
        }
                
        return valorAlmSueloIni;    
    }
    
    /**
     * Aquifer counterpart of the salt soil storage, using the aquifer's initial value instead of
     * the project's. Nothing is caught here.
     */
    public double calcularCDCSalesAlmAcuifero(Acuifero acuifero, CdcSalesAcuifero salesAcui)
    {
        double valorAlmAcui = 0;
        
        valorAlmAcui = (salesAcui.getParam_a() * salesAcui.getValor() + salesAcui.getParam_b() ) * acuifero.getValorinicial() / 1000 ;
         
        return valorAlmAcui;    
    }
    
    /**
     * Daily contaminant balance for salts. Each term is (a * daily value + b) * water volume /
     * 1000, with a and b taken from the configured parameters. P, riego and the entering flows go
     * into entradas. PEA, ETc and the leaving flows go into salidas. Soil and aquifer storage are
     * stored but are not part of either sum.
     */
    public BDCContaminante calcularCDCSales(CdcSales sales, CdcDataDias datosDia,
                                    BHDAgua bhdAgua, List<CdcSalesFlujoHidrico> paramsFHE,
                                    List<CdcSalesFlujoHidrico> paramsFHS,
                                    List<CdcSalesAcuifero> paramsACU)
    {
        System.out.println("llego a calcular CDC");
        Utilidades.writeInLogs(Level.INFO, this.getClass(),"llego a calcular CDC para el dia " + datosDia.getFecha().toString());
        Double entradas=0.0;
        Double salidas=0.0;
        Double drenaje=0.0;
        Double totalFlhEntrante = 0.0;
        Double totalFlhSaliente = 0.0;
        
        BDCContaminante bdcCont = new BDCContaminante();
        
        //Recupero el valor de la Salinidad de la Cuenca
        Utilidades.writeInLogs(Level.INFO, this.getClass(),"SALINIDAD CUENCA " + String.valueOf(datosDia.getValorSalinidadCuenca()));
        bdcCont.setSalinidadCuenca(datosDia.getValorSalinidadCuenca());
        
        //Calculo el valor de P = (a * Pdia + b) * P
        Utilidades.writeInLogs(Level.INFO, this.getClass(), String.valueOf(sales.getP_a()));
        Utilidades.writeInLogs(Level.INFO, this.getClass(), String.valueOf(sales.getP_b()));
        Utilidades.writeInLogs(Level.INFO, this.getClass(), String.valueOf(datosDia.getValorP()));
        Utilidades.writeInLogs(Level.INFO, this.getClass(), String.valueOf(bhdAgua.getValorP()));
        // Example: a 1.2, daily P 0.5, b 0.1 and water P 40 give (0.6 + 0.1) * 40 / 1000 = 0.028.
        double valorP = (sales.getP_a() * datosDia.getValorP() + sales.getP_b()) * bhdAgua.getValorP() / 1000;
        Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calculo valor P " + String.valueOf(valorP));
        bdcCont.setValorP(valorP);
        entradas += valorP;
        
        //Calculo valor R = (a * Rdia + b) * Riego
        double valorRiego = (sales.getRiego_a() * datosDia.getValorR() + sales.getRiego_b()) * bhdAgua.getRiego() / 1000;
        Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calculo valor Riego " + String.valueOf(valorRiego));
        bdcCont.setValorR(valorRiego);
        entradas += valorRiego;
        
        //Calculo valor PEA = (a * PEAdia + b) * PEA
        double valorPea = (sales.getPea_a() * datosDia.getValorPEA() + sales.getPea_b()) * bhdAgua.getValorPEA() / 1000;
        Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calculo valor Pea " + String.valueOf(valorPea));
        bdcCont.setValorPEA(valorPea);
        salidas += valorPea;
        
        //Calculo valor ETc = (a * ETcdia + b) * ETc
        double valorEtc = (sales.getEt_a() * datosDia.getValorET() + sales.getEt_b()) * bhdAgua.getValorET() / 1000;
        Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calculo valor Etc " + String.valueOf(valorEtc));
        bdcCont.setValorETC(valorEtc);
        salidas += valorEtc;
        
        //Calculo valor Alm Suelo = (a * AlmSuelo_dia + b ) * Alm Suelo
        double valorAlmSuelo = (sales.getAlSuelo_a() * datosDia.getAlmSuelo() + sales.getAlSuelo_b()) * bhdAgua.getAlmSuelo() / 1000 ;
        Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calculo valor AlmSuelo " + String.valueOf(valorAlmSuelo));
        bdcCont.setAlmSuelo(valorAlmSuelo);
        
        
        //Se recogen los valores de la tabla flujos hidricos de entrada w Agua dia
        List<BDCFlujo> lstBDCFlujoE = new ArrayList<BDCFlujo>();
        for (FlujoHidricoValor fhEDia:datosDia.getFlujosEntrada())
        {
            // A fresh BDCFlujo for each daily flow. It is added once a parameter row matches, even
            // when no BHA flow has the same id. In that case its fields stay unset and entradas
            // does not change.
            BDCFlujo bdcFlujoE = new BDCFlujo();
            //Recupero los parametros de la tabla parametros que he configurado en las opciones
            for (CdcSalesFlujoHidrico itemParamsFHE:paramsFHE)
            {
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"FheDia " + String.valueOf(fhEDia.getFhId()));
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"ItemsParams FHE " + String.valueOf(itemParamsFHE.getFlhId()));
                if (fhEDia.getFhId().equals(itemParamsFHE.getFlhId()))
                {
                    //Recupero el valor del flujo hidrico de la tabla BHA_flujo
                    for (BHAFlujo itemBHAFHE:bhdAgua.getFlujosEntrada())
                    {
                        if (fhEDia.getFhId().equals(itemBHAFHE.getFlhId()))
                        {
                            //Recupero el valor del flujo fh de la tabla flujo hidrico
                            double valorFHE = (itemParamsFHE.getParam_a() * fhEDia.getValor() + itemParamsFHE.getParam_b()) * itemBHAFHE.getValor() / 1000;
                            Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calculo valor FHE " + itemParamsFHE.getNombre() + " -- " + String.valueOf(valorFHE));
                            bdcFlujoE.setFlhId(fhEDia.getFhId());
                            bdcFlujoE.setFlhEs('E');
                            bdcFlujoE.setValor(valorFHE);
                            bdcFlujoE.setFlhNombre(itemParamsFHE.getNombre());
                            entradas += valorFHE;
                            totalFlhEntrante += valorFHE;
                            // Only the first BHA flow with the same id is used; later duplicates
                            // are ignored.
                            break;
                        }
                    }
                    //Solo se anyade el flujo si tiene parametros configurados
                    lstBDCFlujoE.add(bdcFlujoE);
                    // Only the first matching parameter row applies. Daily flows with no parameter
                    // row are left out of the list.
                    break;
                }                
            }
        }
        bdcCont.setFlujosEntrada(lstBDCFlujoE);
        
        //Se recogen los valores de la tabla flujos hidricos de salida w Agua dia
        List<BDCFlujo> lstBDCFlujoS = new ArrayList<BDCFlujo>();
        for (FlujoHidricoValor fhSDia:datosDia.getFlujosSalida())
        {
            //Recupero los parametros de la tabla parametros que he configurado en las opciones
            BDCFlujo bdcFlujoS = new BDCFlujo();
            for (CdcSalesFlujoHidrico itemParamsFHS:paramsFHS)
            {
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"FhSDia " + String.valueOf(fhSDia.getFhId()));
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"ItemsParams FHS " + String.valueOf(itemParamsFHS.getFlhId()));            
                if (fhSDia.getFhId().equals(itemParamsFHS.getFlhId()))
                {
                    //Recupero el valor del flujo hidrico de la tabla BHA_flujos
                    for (BHAFlujo itemBHAFHS:bhdAgua.getFlujosSalida())
                    {
                        if (fhSDia.getFhId().equals(itemBHAFHS.getFlhId()))
                        {
                            //Recupero el valor del flujo hidrico de la tabla BHA_flujos
                            double valorFHS = (itemParamsFHS.getParam_a() * fhSDia.getValor() + itemParamsFHS.getParam_b()) * itemBHAFHS.getValor() / 1000;
                            Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calculo valor FHS " + itemParamsFHS.getNombre() + " -- " + String.valueOf(valorFHS));
                            bdcFlujoS.setFlhId(fhSDia.getFhId());
                            bdcFlujoS.setFlhEs('S');
                            bdcFlujoS.setValor(valorFHS);
                            bdcFlujoS.setFlhNombre(itemParamsFHS.getNombre());
                            salidas += valorFHS;
                            totalFlhSaliente += valorFHS;
                            break;
                        }
                    }
                    //Solo se anyade el flujo si tiene parametros configurados
                    lstBDCFlujoS.add(bdcFlujoS);
                    break;
                }
            }
        }
        bdcCont.setFlujosSalida(lstBDCFlujoS);
        
        //Se recogen los valores de la tabla acuifero w Agua dia
        List<BDCAcuifero> lstBDCAcuifero = new ArrayList<BDCAcuifero>();
        double totalAlmAcuifero= 0;
        for (AcuiferoValor acuDia:datosDia.getAcuiferos())
        {
            //Recupero los parametros de la tabla parametros que he configurado en las opciones
            BDCAcuifero bdcAcuifero = new BDCAcuifero();
            for (CdcSalesAcuifero itemParamsACU:paramsACU)
            {
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"ACUDia " + String.valueOf(acuDia.getAcuId()));
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"ItemsParams ACU " + String.valueOf(itemParamsACU.getAcuId()));                
                if (acuDia.getAcuId().equals(itemParamsACU.getAcuId()))
                {
                    //Recupero el valor del flujo acuifero de la tabla BHA_acuiferos
                    for (BHAAcuifero itemBHAACU:bhdAgua.getAcuiferos())
                    {
                        if (acuDia.getAcuId().equals(itemBHAACU.getAcuId()))
                        {
                            //Calculo el valor del acuifero
                            double valorACU = (itemParamsACU.getParam_a() * acuDia.getValor() + itemParamsACU.getParam_b()) * itemBHAACU.getValor() / 1000;
                            Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calculo valor ACU " + itemParamsACU.getAcuNombre() + " -- " + String.valueOf(itemParamsACU.getParam_a()) + " -- " + String.valueOf(itemParamsACU.getParam_b()) + " -- " + String.valueOf(itemBHAACU.getValor()));
                            Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calculo valor ACU " + itemParamsACU.getAcuNombre() + " -- " + String.valueOf(valorACU));
                            bdcAcuifero.setAcuId(acuDia.getAcuId());
                            bdcAcuifero.setValor(valorACU);
                            bdcAcuifero.setAcuNombre(itemParamsACU.getAcuNombre());
                            totalAlmAcuifero += valorACU;
                            break;
                        }
                    }
                    //Solo se anyade el acuifero si tiene parametros configurados
                    lstBDCAcuifero.add(bdcAcuifero);
                    break;
                }   
            }
        }
        
        // Drainage counts only the hydric flows, not P, riego, PEA or ETc. Example: leaving 3.0
        // and entering 1.2 give 1.8.
        drenaje=totalFlhSaliente-totalFlhEntrante;        
        bdcCont.setAcuiferos(lstBDCAcuifero);
        // The aquifer total is the sum of the matched aquifer values. Aquifers with parameters but
        // no BHA match add an entry with unset fields and add nothing here.
        bdcCont.setAlmAcuifero(totalAlmAcuifero);
        bdcCont.setEntradas(entradas); bdcCont.setSalidas(salidas); bdcCont.setDrenaje(drenaje);
        
        return bdcCont;
    }
    
    /**
     * Initial soil storage for a non-salt variable: alm_suelo * project initial soil water / 1000,
     * times 7/31 for NO3-. A null varCalculo throws before the try. Any exception inside the try
     * is logged and yields 0.
     */
    public double calcularCDCAlmSueloIni(Long idProyecto, Cdc cdcData, String varCalculo)
    {
        double valorAlmSueloIni = 0;
        double conversion = 1;        
        if(varCalculo.contentEquals("NO3-"))
        {
            // 7.0 keeps the division in floating point, giving about 0.2258. With 7 / 31 in
            // integers the factor would be 0 and every NO3- value would vanish.
            conversion = 7.0 / 31;
            Utilidades.writeInLogs(Level.INFO, this.getClass(),"Valor conversion en CDC AlmSueloIni " + String.valueOf(conversion));
        }
        
        ProyectoDAO proyDAO = new ProyectoDAO();

        try
        {
            //Recupero el alm suelo inicial
            Proyecto proy = proyDAO.leer(idProyecto);
            double almAguaInicial = proy.getAlmSueloIni();
            // Example: alm_suelo 50 and initial water 200 give 10, or about 2.258 with the NO3-
            // factor.
            valorAlmSueloIni = cdcData.getAlm_suelo() * almAguaInicial / 1000 * conversion;   
            Utilidades.writeInLogs(Level.INFO, this.getClass(),"Valor almSuelo en CDC AlmSueloIni " + String.valueOf(valorAlmSueloIni));
        }
        catch (Exception e)
        {
            Utilidades.writeInLogs(Level.SEVERE, this.getClass(),e.getMessage());            
            valorAlmSueloIni = 0;
        }
                
        return valorAlmSueloIni;
    }

    /**
     * Same formula as the soil version, for one aquifer. There is no exception handling, so null
     * arguments reach the caller.
     */
    public double calcularCDCAlmAcuifero( Acuifero acuifero, CdcAcuifero cdcAcui, String varCalculo)
    {
        double valorAlmAcui = 0;
        double conversion = 1;        
        if(varCalculo.contentEquals("NO3-"))
        {
            conversion = 7.0 / 31;
            Utilidades.writeInLogs(Level.INFO, this.getClass(),"Valor conversion en CDC AlmAcuifero " + String.valueOf(conversion));
        }
        
        valorAlmAcui = cdcAcui.getValor() * acuifero.getValorinicial() / 1000 * conversion;
        Utilidades.writeInLogs(Level.INFO, this.getClass(),"Valor almAcuifero en CDC AlmAcuifero " + String.valueOf(valorAlmAcui));
        return valorAlmAcui;
    }
    
    /**
     * Daily balance for variables other than salts. Each term is daily value * water volume / 1000
     * * conversion, and there are no a/b parameters. Every daily flow and aquifer is matched
     * against the BHA lists by id alone. Basin salinity is always 0.
     */
    public BDCContaminante calcularCDC(CdcDataDias datosDia,
                                    BHDAgua bhdAgua, String variable)
    {
        System.out.println("llego a calcular CDC NO SALES");
        Utilidades.writeInLogs(Level.INFO, this.getClass(),"llego a calcular CDC NO SALES para el dia " + datosDia.getFecha().toString());
        Double entradas=0.0;
        Double salidas=0.0;
        Double drenaje=0.0;
        Double totalFlhEntrante = 0.0;
        Double totalFlhSaliente = 0.0;
        
        BDCContaminante bdcCont = new BDCContaminante();
        //Sin salinidad de la cuenca
        bdcCont.setSalinidadCuenca(0.0);
        
        double conversion = 1;        
        Utilidades.writeInLogs(Level.INFO, this.getClass(),"La variable que se va a calcular es " + variable);
        // contentEquals is case-sensitive, so only exactly "NO3-" gets the conversion. A null
        // variable throws here.
        if(variable.contentEquals("NO3-"))
        {
            conversion = 7.0 / 31;
            Utilidades.writeInLogs(Level.INFO, this.getClass(),"Valor CONVERSION " + String.valueOf(conversion));
        }
        
        //Calculo el valor de P = Pdia * P
        Utilidades.writeInLogs(Level.INFO, this.getClass(), String.valueOf(datosDia.getValorP()));
        Utilidades.writeInLogs(Level.INFO, this.getClass(), String.valueOf(bhdAgua.getValorP()));
        // Example: daily P 20 and water P 50 give 20 * 50 / 1000 = 1.0, and with NO3- that becomes
        // about 0.2258.
        double valorP = datosDia.getValorP() * bhdAgua.getValorP() / 1000 * conversion;
        Utilidades.writeInLogs(Level.INFO, this.getClass(),"NO SALES Calculo valor P " + String.valueOf(valorP));
        bdcCont.setValorP(valorP);
        entradas += valorP;
        
        //Calculo valor R = Rdia * Riego
        double valorRiego = datosDia.getValorR() * bhdAgua.getRiego() / 1000 * conversion;
        Utilidades.writeInLogs(Level.INFO, this.getClass(),"NO SALES Calculo valor Riego " + String.valueOf(valorRiego));
        bdcCont.setValorR(valorRiego);
        entradas += valorRiego;
        
        //Calculo valor PEA = PEAdia * PEA
        double valorPea = datosDia.getValorPEA() * bhdAgua.getValorPEA() / 1000 * conversion;
        Utilidades.writeInLogs(Level.INFO, this.getClass(),"NO SALES Calculo valor Pea " + String.valueOf(valorPea));
        bdcCont.setValorPEA(valorPea);
        salidas += valorPea;
        
        //Calculo valor ETc = ETcdia * ETc
        double valorEtc = datosDia.getValorET() * bhdAgua.getValorET() / 1000 * conversion;
        Utilidades.writeInLogs(Level.INFO, this.getClass(),"NO SALES Calculo valor Etc " + String.valueOf(valorEtc));
        bdcCont.setValorETC(valorEtc);
        salidas += valorEtc;
        
        //Calculo valor Alm Suelo = AlmSuelo_dia * Alm Suelo
        double valorAlmSuelo = datosDia.getAlmSuelo() * bhdAgua.getAlmSuelo() / 1000 * conversion;
        Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calculo valor AlmSuelo " + String.valueOf(valorAlmSuelo));
        bdcCont.setAlmSuelo(valorAlmSuelo);
        
        
        //Se recogen los valores de la tabla flujos hidricos de entrada w Agua dia
        List<BDCFlujo> lstBDCFlujoE = new ArrayList<BDCFlujo>();
        Utilidades.writeInLogs(Level.INFO, this.getClass(),"Recuperar datos dia FHE " + String.valueOf(datosDia.getFlujosEntrada().size()));
        for (FlujoHidricoValor fhEDia:datosDia.getFlujosEntrada())
        {
            BDCFlujo bdcFlujoE = new BDCFlujo();
            {
                //Recupero el valor del flujo hidrico de la tabla BHA_flujo
                for (BHAFlujo itemBHAFHE:bhdAgua.getFlujosEntrada())
                {
                    if (fhEDia.getFhId().equals(itemBHAFHE.getFlhId()))
                    {
                        //Recupero el valor del flujo fh de la tabla flujo hidrico
                        double valorFHE = (fhEDia.getValor() * itemBHAFHE.getValor() ) / 1000 * conversion;
                        Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calculo valor FHE " + itemBHAFHE.getFlhNombre() + " -- " + String.valueOf(valorFHE));
                        bdcFlujoE.setFlhId(fhEDia.getFhId());
                        bdcFlujoE.setFlhEs('E');
                        bdcFlujoE.setValor(valorFHE);
                        bdcFlujoE.setFlhNombre(itemBHAFHE.getFlhNombre());
                        entradas += valorFHE;
                        totalFlhEntrante += valorFHE;
                        break;
                    }
                }
            }
            Utilidades.writeInLogs(Level.INFO, this.getClass(),"Anyado el FHE a la lista " + String.valueOf(fhEDia.getFhId()));
            // Added for every daily flow. When no BHA flow matches, the entry keeps unset fields
            // and the sums stay as they were. The outflow and aquifer loops below follow the same
            // rule.
            lstBDCFlujoE.add(bdcFlujoE);
        }
        bdcCont.setFlujosEntrada(lstBDCFlujoE);
        
        //Se recogen los valores de la tabla flujos hidricos de salida w Agua dia
        List<BDCFlujo> lstBDCFlujoS = new ArrayList<BDCFlujo>();
        for (FlujoHidricoValor fhSDia:datosDia.getFlujosSalida())
        {
            BDCFlujo bdcFlujoS = new BDCFlujo();
            //Recupero el valor del flujo hidrico de la tabla BHA_flujos
            for (BHAFlujo itemBHAFHS:bhdAgua.getFlujosSalida())
            {
                if (fhSDia.getFhId().equals(itemBHAFHS.getFlhId()))
                {
                    //Recupero el valor del flujo hidrico de la tabla BHA_flujos
                    double valorFHS = (fhSDia.getValor() * itemBHAFHS.getValor()) / 1000 * conversion;
                    Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calculo valor FHS " + itemBHAFHS.getFlhNombre() + " -- " + String.valueOf(valorFHS));
                    bdcFlujoS.setFlhId(fhSDia.getFhId());
                    bdcFlujoS.setFlhEs('S');
                    bdcFlujoS.setValor(valorFHS);
                    bdcFlujoS.setFlhNombre(itemBHAFHS.getFlhNombre());
                    salidas += valorFHS;
                    totalFlhSaliente += valorFHS;
                    break;
                }
            }
            lstBDCFlujoS.add(bdcFlujoS);
        }
        bdcCont.setFlujosSalida(lstBDCFlujoS);
        
        //Se recogen los valores de la tabla acuifero w Agua dia
        List<BDCAcuifero> lstBDCAcuifero = new ArrayList<BDCAcuifero>();
        double totalAlmAcuifero= 0;
        for (AcuiferoValor acuDia:datosDia.getAcuiferos())
        {
            BDCAcuifero bdcAcuifero = new BDCAcuifero();
            //Recupero el valor del flujo acuifero de la tabla BHA_acuiferos
            for (BHAAcuifero itemBHAACU:bhdAgua.getAcuiferos())
            {
                if (acuDia.getAcuId().equals(itemBHAACU.getAcuId()))
                {
                    //Calculo el valor del acuifero
                    double valorACU = acuDia.getValor() * itemBHAACU.getValor() / 1000 * conversion ;
                    Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calculo valor ACU " + itemBHAACU.getAcuNombre() + " -- " + String.valueOf(valorACU));
                    bdcAcuifero.setAcuId(acuDia.getAcuId());
                    bdcAcuifero.setValor(valorACU);
                    bdcAcuifero.setAcuNombre(itemBHAACU.getAcuNombre());
                    totalAlmAcuifero += valorACU;
                    break;
                }
            }
            lstBDCAcuifero.add(bdcAcuifero);
        }
        
        drenaje=totalFlhSaliente-totalFlhEntrante;        
        bdcCont.setAcuiferos(lstBDCAcuifero);
        bdcCont.setAlmAcuifero(totalAlmAcuifero);
        bdcCont.setEntradas(entradas); bdcCont.setSalidas(salidas); bdcCont.setDrenaje(drenaje);
             
        return bdcCont;
    }    
    
    //Calcular NF para un anyo hidrologico
    public double calcularNF (Long proyectoID, int anyoHidrologico)
    {
        // Sums surface * Rto * En over every comarca and crop of the hydrological year. Any
        // exception is logged and the method returns 0.
        CultivoDAO cultivoDAO = new CultivoDAO();
        GeoDAO geoDAO = new GeoDAO();
        HashMap<String, HashMap<String,Double>> supComarcaCultivos = new HashMap<String,HashMap<String,Double>>();
        Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calcular NF LLego a la función");
        
        try
        {
            //1. Recuperar las comarcas
            List<Geo> lstGeo = geoDAO.listar(proyectoID);
            Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calcular NF recupero zonas geo");
            
            for (Geo geo:lstGeo)
            {
                //Mapa de superficies por cultivo de la comarca de la zona
                HashMap<String,Double> supCultivos = supComarcaCultivos.containsKey(geo.getComarca())
                        ? supComarcaCultivos.get(geo.getComarca()) : new HashMap<String,Double>();
                //2. Para cada una recuperar los cultivos y sup
                List<Cultivo> lstCultivoGeo = cultivoDAO.listar(geo.getId(), anyoHidrologico);
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calcular NF recupero cultivos de cada zona");
                
                for (Cultivo cultivo:lstCultivoGeo)
                {
                    //3. Calcular por comarca y anyo la suma de las supcortadas por cultivo teniendo en cuenta las comartadas por zona
                    double supTotal = cultivo.getSuperficie();
                    // The crop's share of its zone, applied to the area inside the project.
                    // Example: crop 30 in a zone of 120 is 25 %, and with supDentro 80 that gives
                    // 20. A zero zone area gives Infinity or NaN in double arithmetic, not an
                    // exception.
                    double porcentaje = supTotal * 100 / geo.getSupZona();
                    double sup= geo.getSupDentro() * porcentaje / 100;
                    Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calcular NF recupero superficie de cultivo " + cultivo.getNombre());
                    
                    // Areas of a crop with the same name add up across the zones of the comarca.
                    if (supCultivos.containsKey(cultivo.getNombre()))
                    {
                        sup += supCultivos.get(cultivo.getNombre());
                    }
                    supCultivos.put(cultivo.getNombre(), sup);    
                    supComarcaCultivos.put(geo.getComarca(), supCultivos);
                }                
            }            
            AgroDAO agroDAO = new AgroDAO();
           
            double supTotal = 0;
            double NF = 0;
        
            Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calcular NF Recorrer comarcas y cultivos");
            //Recorrer todas las comarcas y cultivos
            for (Entry<String, HashMap<String,Double>> itemComarcaCultivo: supComarcaCultivos.entrySet())
            {
                HashMap<String,Double> itemSupCultivos = itemComarcaCultivo.getValue();
                String comarca = itemComarcaCultivo.getKey();
                for (Entry<String,Double> itemCultivo: itemSupCultivos.entrySet())
                {
                    supTotal += itemCultivo.getValue();
                    Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calcular NF sup Cultivo " + String.valueOf(itemCultivo.getValue()) + " nombre " + itemCultivo.getKey());
                    // Recuperar y sumar rendimiento y eficiencia por comarca y cultivo
                    Agro agro = agroDAO.leer(proyectoID, comarca, itemCultivo.getKey());
                    Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calcular NF Recupero Rendimiento y En de cada cultivo");
                    if (agro != null)
                    {   
                        Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calcular NF Recuperados datos de Agro para " + comarca + " y cultivo " + itemCultivo.getKey());
                        // Crops without Agro data add nothing. Example: surface 20, Rto 5 and En
                        // 0.3 add 30.
                        NF += itemCultivo.getValue() * agro.getRto() * agro.getEn();
                    }
                    else
                    {
                        Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calcular NF No hay datos agro para " + comarca + " y cultivo " + itemCultivo.getKey());
                        NF += 0;
                    }
                    Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calcular NF calculado NF sin ponderar");
                }            
            }

            Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calcular NF pondero NF con la supTotal");
            
            Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calcular NF Devuelvo el valor Calculado de NF");
            return NF;
        }
        catch (Exception e)
        {
            Utilidades.writeInLogs(Level.SEVERE, this.getClass(),"Error en Calculo NF " + e.getMessage());
        }
        
        return 0;
    }
    
    
    //Recibe proyecto, rango de fechas y tipoAgrupamiento
    public List<ContaminanteAgrupado> calcularAgrupacion(Long idProyecto, 
                                                            Calendar fechaIni, Calendar fechaFin,
                                                            Character tipoAgrupacion,
                                                            String varCalculo) throws Exception
    {
        // Splits [fechaIni, fechaFin] into consecutive periods of the tipoAgrupacion size and
        // returns one per-hectare balance per period. Drainage is summed per hydrological year
        // inside each period, and the other totals are read once for the whole period. Exceptions
        // from the DAOs reach the caller.
        Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION ");
        List<ContaminanteAgrupado> res = new ArrayList<ContaminanteAgrupado>();
        
        BDCContaminanteDAO bdcDAO = new BDCContaminanteDAO();
        
        ContaminanteAgrupado balanceActual;
        
        // Square metres per hectare. Volumes are multiplied by this and divided by supDentro to
        // give per-hectare values, e.g. 0.5 * 10000 / 20000 = 0.25.
        double m2Ha = 10000.0;
        
        BhdDAO bhdDAO = new BhdDAO();
        
        // fechaActual is a clone, so moving it forward never changes the caller's fechaIni.
        try
        {
            //Recorrer el intervalo de fechas
            Calendar fechaActual = (Calendar) fechaIni.clone();
            Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION fecha actual " + fechaActual.toString());
            
            //Superficie total dentro del proyecto
            double supDentro = bhdDAO.getTotalSuperficieDentro(idProyecto);
            Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION Superficie dentro " + String.valueOf(supDentro));
            
            int anyoHHasta;
            // Both ends are inclusive, so a range of a single day still yields one period.
            while (!fechaActual.after(fechaFin))
            {
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION Calcular fecha fin de periodo ");
                //1. Calcular fecha fin de periodo
                Calendar fechaHasta = Utilidades.calculaHastaAgrupado(fechaActual, fechaFin, tipoAgrupacion);
                
                anyoHHasta = Utilidades.getAnyoHidrologico(fechaHasta);
                
                //2. Creando datos del periodo agrupado
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION creando objeto periodo agrupacion");
                //Anyadimos objeto BCDContaminante agrupado
                balanceActual = new ContaminanteAgrupado();
                
                balanceActual.setFechaInicio(Aplicacion.sdfFecha.format(fechaActual.getTime()));
                balanceActual.setFechaFin(Aplicacion.sdfFecha.format(fechaHasta.getTime()));
                
                //5. Introducir nuevo inicio de periodo a partir del final del anterior
                Calendar iniPeriodo = (Calendar) fechaActual.clone();
                Calendar finPeriodo = null;
                
                //Superficies del primer dia del periodo (clave 3: regable, clave 4: regada)
                int anyoHActual = Utilidades.getAnyoHidrologico(iniPeriodo);
                // The loop below replaces this map for every sub-period. After the loop it holds
                // the areas of the last hydrological year visited, and esaRegable and esaRegada
                // use those. This first read only keeps the map non-null if the loop body never
                // runs.
                HashMap<Integer,Double> superficies = bhdDAO.getTotalSuperficies(idProyecto, anyoHActual);
                
                //Mientras la fecha actual sea igual o menor que la fecha final
                //calcular para obtener datos totales y ponderados
                //3. Mientras no haya finalizado el rango a agrupar acceder por anyo
                while (!iniPeriodo.after(fechaHasta))
                {
                    Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION Bucle fechas");
                    anyoHActual = Utilidades.getAnyoHidrologico(iniPeriodo);
                    
                    //4. Si se cambia el anyo o hemos terminado
                    if (anyoHActual != anyoHHasta)
                    {
                        //5. Fin de periodo al final del anyo hidrologico
                        finPeriodo = (Calendar) iniPeriodo.clone();
                        // When iniPeriodo is in an earlier hydrological year than fechaHasta, this
                        // sub-period ends on 30 September. From 15 November of year Y that is 30
                        // September of Y+1; from 10 March of Y+1 it is also 30 September of Y+1.
                        // This October to September boundary must agree with
                        // Utilidades.getAnyoHidrologico.
                        finPeriodo.set(Calendar.MONTH, Calendar.SEPTEMBER);
                        finPeriodo.set(Calendar.DAY_OF_MONTH, 30);

                        //Si estamos en el anyo siguiente sumar 1
                        if (iniPeriodo.get(Calendar.MONTH) >= Calendar.OCTOBER)
                        {
                            finPeriodo.add(Calendar.YEAR, 1);
                        }
                    }
                    else 
                    {
                        // The last sub-period, the one in the same hydrological year as
                        // fechaHasta, ends exactly at fechaHasta.
                        finPeriodo = (Calendar) fechaHasta.clone();

                    }
                    
                    Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION superficies regable y regada");
                    //Obtener superficies del anyo correspondiente
                    //6. Calcular superficies regable y regada del periodo
                    superficies.clear();
                    superficies = bhdDAO.getTotalSuperficies(idProyecto, anyoHActual);
                    
                    //7. Hacer las diferencia de salida entrada de agua para el periodo
                    //8. Calcular bdcAgua del periodo para poder sumar por periodo
                    Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION drenajes por superficie");
                    BDCContaminante aguaPeriodo = bdcDAO.leerAgrupadoSuma(idProyecto, iniPeriodo.getTime(), finPeriodo.getTime(), varCalculo);

                    //10. Sumar entrantes y salientes Flujos
                    double entrantes = 0;
                    //Calcular entrantes
                    Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION flujos entrantes");
                    entrantes += bdcDAO.getSumFlujos(idProyecto, iniPeriodo.getTime(), finPeriodo.getTime(), 'E', varCalculo);              
                    //Calcular salientes
                    double salientes = 0;
                    Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION flujos salientes");
                    salientes += bdcDAO.getSumFlujos(idProyecto, iniPeriodo.getTime(), finPeriodo.getTime(), 'S', varCalculo);
                    
                    //Se calcula el drenaje sin ponderar
                    double difSalEnt = (salientes - entrantes) * m2Ha;
                    
                        // Drainage is added once per sub-period, so a period that crosses a
                        // hydrological year sums two or more pieces. supDentro is not checked for
                        // zero here: a zero area gives Infinity or NaN, not an exception. Example:
                        // salientes 2.0 and entrantes 0.5 give 1.5 * 10000 = 15000, and with
                        // supDentro 30000 that adds 0.5.
                        balanceActual.addDrenajeDentro(difSalEnt / supDentro);
                        
                        // Keys 3 (regable) and 4 (regada) must be in the map. A missing key
                        // unboxes null and throws, while a zero area adds 0.
                        balanceActual.addDrenajeRegable(superficies.get(BhdDAO.SUP_REGABLE) != 0 ? 
                                                                    difSalEnt / superficies.get(BhdDAO.SUP_REGABLE) : 0);
                        balanceActual.addDrenajeRegada(superficies.get(BhdDAO.SUP_REGADA) != 0 ? 
                                                                    difSalEnt / superficies.get(BhdDAO.SUP_REGADA) : 0);                        
                    
                    
                    Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION diferencia entrantes saliente");
                    
                    
                    //Borrar datos temporales
                    aguaPeriodo = null;
                    
                    // The next sub-period starts the day after finPeriodo. The loop ends once that
                    // passes fechaHasta.
                    Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION Añade un día al inicio del periodo");
                    //Anyadir dia al inicio del periodo
                    iniPeriodo.setTime(finPeriodo.getTime());
                    iniPeriodo.add(Calendar.DAY_OF_MONTH, 1);
                }//END bucle dias del periodo
                
                //Realizar operaciones globales
                iniPeriodo = null;
                finPeriodo = null;
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION Sale del bucle del periodo");
                
                //12. Sumar o restar cdc a los calculados del periodo de fh 
                BDCContaminante contAgrupado = bdcDAO.leerAgrupadoSuma(idProyecto, fechaActual.getTime(), fechaHasta.getTime(), varCalculo);

                // Period entradas are P + R plus the entering flows, and salidas are PEA + ETC
                // plus the leaving flows. Soil and aquifer storage are kept apart as changes
                // between the first and last day.
                double entradas = contAgrupado.getValorP() + contAgrupado.getValorR();
                double salidas = contAgrupado.getValorPEA() + contAgrupado.getValorETC();
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION Entradas y salidas");
                //Flujos de entrada
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION  Flujos hidricos entrantes");
                HashMap<String,Double> fhe = bdcDAO.getSumFlujosIndependiente(idProyecto, fechaActual.getTime(), fechaHasta.getTime(), 'E', varCalculo);
                //Añadir valor a entradas y ponderar cada flujo
                for(Entry<String, Double> entrada:fhe.entrySet())
                {
                    // The raw value must be added to entradas before the entry is overwritten with
                    // its per-hectare value. Swapping the two lines would add an already weighted
                    // figure, and weighting would then be applied twice.
                    entradas += entrada.getValue();
                    //Ponderando los flujos correspondientes
                    entrada.setValue(entrada.getValue() * m2Ha / supDentro);
                }
                // The map handed over holds per-hectare values, replaced in place by the loop
                // above.
                balanceActual.setValoresEntrada(fhe);
                //Flujos de salida
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION Flujos hidricos salientes");
                HashMap<String,Double> fhs = bdcDAO.getSumFlujosIndependiente(idProyecto, fechaActual.getTime(), fechaHasta.getTime(), 'S', varCalculo);
                //Anyadir valor a salidas y ponderar cada flujo
                for(Entry<String, Double> salida:fhs.entrySet())
                {
                    salidas += salida.getValue();
                    //Ponderando los flujos correspondientes
                    salida.setValue(salida.getValue() * m2Ha / supDentro);
                }
                balanceActual.setValoresSalida(fhs);
                //Acuiferos (procesar acuiferos en el bucle)
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calculo de Agrupado Acuiferos día "+Aplicacion.sdfFecha.format(fechaActual.getTime()));
                HashMap<String,Double> acuiferosIni = bdcDAO.getValueAcuiferos(idProyecto, fechaActual.getTime(), true, varCalculo);
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calculo de Agrupado Acuiferos día "+Aplicacion.sdfFecha.format(fechaHasta.getTime()));
                HashMap<String,Double> acuiferosFin = bdcDAO.getValueAcuiferos(idProyecto, fechaHasta.getTime(), false, varCalculo);
                
                Double almAcu = 0.0;
                // Every aquifer key in acuiferosFin must also be in acuiferosIni, or get returns
                // null and unboxing throws. Example: fin 12 and ini 10 with supDentro 20000 give 2
                // * 10000 / 20000 = 1.
                for(Entry<String, Double> acuifero:acuiferosFin.entrySet())
                {
                    //Ponderando la variacion de cada acuifero por la superficie
                    acuifero.setValue((acuifero.getValue() - acuiferosIni.get(acuifero.getKey())) * m2Ha / supDentro);
                    //Para calcular los totales sumo los valores de cada acuifero
                    almAcu += acuifero.getValue();
                }
                balanceActual.setValoresAcuifero(acuiferosFin);
                //Guardo el valor del almacenamiento de agua por acuiferos para tenerlo para el calculo de ESA
                balanceActual.setAlmAcuifero(almAcu);
                
                //Ponderar entradas y salidas por la superficie
                entradas = (entradas * m2Ha / supDentro); 
                // entradas and salidas are weighted only here, after both flow loops have added
                // their unweighted values.
                salidas = (salidas * m2Ha / supDentro);
                
                balanceActual.setValorP(contAgrupado.getValorP() * m2Ha / supDentro); 
                balanceActual.setValorR(contAgrupado.getValorR() * m2Ha / supDentro);
                balanceActual.setValorPEA(contAgrupado.getValorPEA() * m2Ha / supDentro); 
                balanceActual.setValorET(contAgrupado.getValorETC() * m2Ha / supDentro);
                
                balanceActual.setSumEntradas(entradas);
                balanceActual.setSumSalidas(salidas);
                
                //Obtener AlmSuelo Ini, y AlmSuelo Fin
                double almSueloIni = bdcDAO.getValueAlmSuelo(idProyecto, fechaActual.getTime(), true, varCalculo);
                double almSueloFin = bdcDAO.getValueAlmSuelo(idProyecto, fechaHasta.getTime(), false, varCalculo);
                
                double almSuelo = (almSueloFin - almSueloIni) * m2Ha / supDentro;
                balanceActual.setAlmSuelo(almSuelo);
                
                balanceActual.setSumAlm(almSuelo + almAcu);
                //9. Calcular ESA por superficie
                Double esaDentro = entradas - salidas - almAcu - almSuelo;
                // ESA per hectare over supDentro is entradas - salidas - almAcu - almSuelo, all
                // already weighted. Example: 5 - 3 - 0.5 - 0.25 = 1.25.
                balanceActual.setEsaDentro(esaDentro);
                
                // This rescales from supDentro to the regable area, and the next line does the same
                // for the regada area, giving 0 when that area is 0. Example: 1.25 * 30000 / 15000 = 2.5.
                double esaRegable = superficies.get(BhdDAO.SUP_REGABLE) != 0 ?
                        esaDentro * supDentro / superficies.get(BhdDAO.SUP_REGABLE) : 0;
                double esaRegada = superficies.get(BhdDAO.SUP_REGADA) != 0 ?
                        esaDentro * supDentro / superficies.get(BhdDAO.SUP_REGADA) : 0;
                
                balanceActual.setEsaRegable(esaRegable);
                balanceActual.setEsaRegada(esaRegada);
                
                //Comprobar si lo que se calcula es NO3 o sales para recuperar sus valores de tablas de cada uno
                //Sacar el valor correspondiente de la tabla
                if (varCalculo.equals("SALES"))
                {
                    //millisDif hasta - desde
                    //Calcular número de días del periodo
                    long millisDif = fechaHasta.getTimeInMillis() - fechaActual.getTimeInMillis();
                    long diasDif = millisDif / (24 * 60 * 60 * 1000);
                    
                    Double salinidadCuencaPonderado = contAgrupado.getSalinidadCuenca();
                    // ICs divides the drainage summed over all sub-periods by the salinity and is
                    // 0 when the salinity is 0.
                    balanceActual.setSalinidadCuenca(salinidadCuencaPonderado);
                    
                    //ICs
                    balanceActual.setIcs((salinidadCuencaPonderado!=0)? balanceActual.getDrenajeDentro() / salinidadCuencaPonderado:0);
                }
                                
                // NF is divided by supDentro only, without the m2Ha factor the other values get.
                // ICn is 0 when NF is 0. Values of varCalculo other than exactly "SALES" or "NO3-"
                // leave ICs, ICn and NF unset.
                if (varCalculo.equals("NO3-"))
                {
                    //Recupero el valor del contaminante para el periodo y lo paso a m2
                    Double nfAgrupado = (contAgrupado.getNf() / supDentro);
                    balanceActual.setNF(nfAgrupado);
                    
                    //ICn
                    balanceActual.setIcn((nfAgrupado!=0) ? balanceActual.getDrenajeDentro() / nfAgrupado :0);
                }                                                
                // The next period starts the day after fechaHasta. Utilidades.calculaHastaAgrupado
                // must return a date not before fechaActual, or the outer loop never moves past
                // fechaFin.
                res.add(balanceActual);                
                //conseguimos la fecha actual + 1 dia para comenzar en el siguiente periodo
                //Al haber utilizado las funciones Calculahasta, pongo el inicio
                fechaActual.setTime(fechaHasta.getTime());
                //Añade un día al inicio del periodo
                fechaActual.add(Calendar.DAY_OF_MONTH, 1);

            }                      
            
            return res;
        }
        finally
        {
            // The finally block only drops the DAO references; it catches nothing.
            bhdDAO = null;
            bdcDAO = null;
        }
    }
    
    
    //Recibe proyecto, rango de fechas y tipoAgrupamiento; acumula desde fechaIni
    public List<ContaminanteAgrupado> calcularAgrupacionAcumulado(Long idProyecto, 
                                                            Calendar fechaIni, Calendar fechaFin,
                                                            Character tipoAgrupacion,
                                                            String varCalculo) throws Exception
    {
        // Same steps as calcularAgrupacion, but every period's sums start at fechaIni and are
        // divided by veces, the 1-based number of the period. Each result is the running total up
        // to that period's end divided by how many periods it spans.
        Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION ACUMULADO");
        List<ContaminanteAgrupado> res = new ArrayList<ContaminanteAgrupado>();
        
        BDCContaminanteDAO bdcDAO = new BDCContaminanteDAO();
        
        ContaminanteAgrupado balanceActual;
        
        double m2Ha = 10000.0;
        
        BhdDAO bhdDAO = new BhdDAO();
        
        // veces starts at 1 so that the first period is divided by 1 and left unchanged.
        int veces = 1;
        
        try
        {
            //Recorrer el intervalo de fechas
            Calendar fechaActual = (Calendar) fechaIni.clone();
            Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION fecha actual " + fechaActual.toString());
            
            //Superficie total dentro del proyecto
            double supDentro = bhdDAO.getTotalSuperficieDentro(idProyecto);
            Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION Superficie dentro " + String.valueOf(supDentro));
            
            int anyoHHasta;
            while (!fechaActual.after(fechaFin))
            {
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION Calcular fecha fin de periodo ");
                //1. Calcular fecha fin de periodo
                Calendar fechaHasta = Utilidades.calculaHastaAgrupado(fechaActual, fechaFin, tipoAgrupacion);
                
                anyoHHasta = Utilidades.getAnyoHidrologico(fechaHasta);
                
                //2. Creando datos del periodo agrupado
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION creando objeto periodo agrupacion");
                //Anyadimos objeto BCDContaminante agrupado
                balanceActual = new ContaminanteAgrupado();
                
                // Every accumulated result reports fechaIni as its start, whatever the period.
                balanceActual.setFechaInicio(Aplicacion.sdfFecha.format(fechaIni.getTime()));
                balanceActual.setFechaFin(Aplicacion.sdfFecha.format(fechaHasta.getTime()));
                
                //5. Introducir nuevo inicio de periodo a partir del final del anterior
                Calendar iniPeriodo = (Calendar) fechaActual.clone();
                Calendar finPeriodo = null;
                
                //Superficies del primer dia del periodo (clave 3: regable, clave 4: regada)
                int anyoHActual = Utilidades.getAnyoHidrologico(iniPeriodo);
                HashMap<Integer,Double> superficies = bhdDAO.getTotalSuperficies(idProyecto, anyoHActual);
                
                //Mientras la fecha actual sea igual o menor que la fecha final
                //calcular para obtener datos totales y ponderados
                //3. Mientras no haya finalizado el rango a agrupar acceder por anyo
                while (!iniPeriodo.after(fechaHasta))
                {
                    Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION Bucle fechas");
                    anyoHActual = Utilidades.getAnyoHidrologico(iniPeriodo);
                    
                    //4. Si se cambia el anyo o hemos terminado
                    if (anyoHActual != anyoHHasta)
                    {
                        //5. Fin de periodo al final del anyo hidrologico
                        finPeriodo = (Calendar) iniPeriodo.clone();
                        finPeriodo.set(Calendar.MONTH, Calendar.SEPTEMBER);
                        finPeriodo.set(Calendar.DAY_OF_MONTH, 30);

                        //Si estamos en el anyo siguiente sumar 1
                        if (iniPeriodo.get(Calendar.MONTH) >= Calendar.OCTOBER)
                        {
                            finPeriodo.add(Calendar.YEAR, 1);
                        }
                    }
                    else 
                    {
                        finPeriodo = (Calendar) fechaHasta.clone();

                    }
                    
                    Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION superficies regable y regada");
                    //Obtener superficies del anyo correspondiente
                    //6. Calcular superficies regable y regada del periodo
                    superficies.clear();
                    superficies = bhdDAO.getTotalSuperficies(idProyecto, anyoHActual);
                    
                    //7. Hacer las diferencia de salida entrada de agua para el periodo
                    //8. Calcular bdcAgua del periodo para poder sumar por periodo
                    Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION drenajes por superficie");
                    BDCContaminante aguaPeriodo = bdcDAO.leerAgrupadoSuma(idProyecto, iniPeriodo.getTime(), finPeriodo.getTime(), varCalculo);

                    //10. Sumar entrantes y salientes Flujos
                    double entrantes = 0;
                    //Calcular entrantes
                    Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION flujos entrantes");
                    // Unlike calcularAgrupacion, the first sub-period's flow sums start at fechaIni
                    // rather than iniPeriodo, which makes the drainage cumulative.
                    Calendar desdeSuma = iniPeriodo.after(fechaActual) ? iniPeriodo : fechaIni;
                    entrantes += bdcDAO.getSumFlujos(idProyecto, desdeSuma.getTime(), finPeriodo.getTime(), 'E', varCalculo);              
                    //Calcular salientes
                    double salientes = 0;
                    Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION flujos salientes");
                    salientes += bdcDAO.getSumFlujos(idProyecto, desdeSuma.getTime(), finPeriodo.getTime(), 'S', varCalculo);
                    
                    //Se calcula el drenaje sin ponderar
                    double difSalEnt = (salientes - entrantes) * m2Ha;
                    
                        // Example: difSalEnt 30000 with supDentro 20000 in the third period gives
                        // 30000 / 20000 / 3 = 0.5.
                        balanceActual.addDrenajeDentro(difSalEnt / supDentro / veces);
                        
                        balanceActual.addDrenajeRegable((superficies.get(BhdDAO.SUP_REGABLE) != 0 ? 
                                                                    difSalEnt / superficies.get(BhdDAO.SUP_REGABLE) : 0) / veces);
                        balanceActual.addDrenajeRegada((superficies.get(BhdDAO.SUP_REGADA) != 0 ? 
                                                                    difSalEnt / superficies.get(BhdDAO.SUP_REGADA) : 0) / veces);                        
                    
                    
                    Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION diferencia entrantes saliente");
                    
                    
                    //Borrar datos temporales
                    aguaPeriodo = null;
                    
                    Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION Añade un día al inicio del periodo");
                    //Anyadir dia al inicio del periodo
                    iniPeriodo.setTime(finPeriodo.getTime());
                    iniPeriodo.add(Calendar.DAY_OF_MONTH, 1);
                }//END bucle dias del periodo
                
                //Realizar operaciones globales
                iniPeriodo = null;
                finPeriodo = null;
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION Sale del bucle del periodo");
                
                //12. Sumar o restar cdc a los calculados del periodo de fh 
                BDCContaminante contAgrupado = bdcDAO.leerAgrupadoSuma(idProyecto, fechaIni.getTime(), fechaHasta.getTime(), varCalculo);

                double entradas = contAgrupado.getValorP() + contAgrupado.getValorR();
                double salidas = contAgrupado.getValorPEA() + contAgrupado.getValorETC();
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION Entradas y salidas");
                //Flujos de entrada
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION  Flujos hidricos entrantes");
                HashMap<String,Double> fhe = bdcDAO.getSumFlujosIndependiente(idProyecto, fechaIni.getTime(), fechaHasta.getTime(), 'E', varCalculo);
                //Añadir valor a entradas y ponderar cada flujo
                for(Entry<String, Double> entrada:fhe.entrySet())
                {
                    entradas += entrada.getValue();
                    //Ponderando los flujos correspondientes
                    entrada.setValue(entrada.getValue() * m2Ha / supDentro / veces);
                }
                balanceActual.setValoresEntrada(fhe);
                //Flujos de salida
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"CALCULAR AGRUPACION Flujos hidricos salientes");
                HashMap<String,Double> fhs = bdcDAO.getSumFlujosIndependiente(idProyecto, fechaIni.getTime(), fechaHasta.getTime(), 'S', varCalculo);
                //Anyadir valor a salidas y ponderar cada flujo
                for(Entry<String, Double> salida:fhs.entrySet())
                {
                    salidas += salida.getValue();
                    //Ponderando los flujos correspondientes
                    salida.setValue(salida.getValue() * m2Ha / supDentro / veces);
                }
                balanceActual.setValoresSalida(fhs);
                //Acuiferos (procesar acuiferos en el bucle)
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calculo de Agrupado Acuiferos día "+Aplicacion.sdfFecha.format(fechaActual.getTime()));
                HashMap<String,Double> acuiferosIni = bdcDAO.getValueAcuiferos(idProyecto, fechaIni.getTime(), true, varCalculo);
                Utilidades.writeInLogs(Level.INFO, this.getClass(),"Calculo de Agrupado Acuiferos día "+Aplicacion.sdfFecha.format(fechaHasta.getTime()));
                HashMap<String,Double> acuiferosFin = bdcDAO.getValueAcuiferos(idProyecto, fechaHasta.getTime(), false, varCalculo);
                
                Double almAcu = 0.0;
                // The storage change is measured from fechaIni to the period end, then divided by
                // veces like the other values.
                for(Entry<String, Double> acuifero:acuiferosFin.entrySet())
                {
                    //Ponderando la variacion de cada acuifero por la superficie
                    acuifero.setValue((acuifero.getValue() - acuiferosIni.get(acuifero.getKey())) * m2Ha / supDentro / veces);
                    //Para calcular los totales sumo los valores de cada acuifero
                    almAcu += acuifero.getValue();
                }
                balanceActual.setValoresAcuifero(acuiferosFin);
                //Guardo el valor del almacenamiento de agua por acuiferos para tenerlo para el calculo de ESA
                balanceActual.setAlmAcuifero(almAcu);
                
                //Ponderar entradas y salidas por la superficie
                entradas = (entradas * m2Ha / supDentro / veces); 
                salidas = (salidas * m2Ha / supDentro / veces);
                
                balanceActual.setValorP(contAgrupado.getValorP() * m2Ha / supDentro / veces); 
                balanceActual.setValorR(contAgrupado.getValorR() * m2Ha / supDentro / veces);
                balanceActual.setValorPEA(contAgrupado.getValorPEA() * m2Ha / supDentro / veces); 
                balanceActual.setValorET(contAgrupado.getValorETC() * m2Ha / supDentro / veces);
                
                balanceActual.setSumEntradas(entradas);
                balanceActual.setSumSalidas(salidas);
                
                //Obtener AlmSuelo Ini, y AlmSuelo Fin
                double almSueloIni = bdcDAO.getValueAlmSuelo(idProyecto, fechaIni.getTime(), true, varCalculo);
                double almSueloFin = bdcDAO.getValueAlmSuelo(idProyecto, fechaHasta.getTime(), false, varCalculo);
                
                double almSuelo = (almSueloFin - almSueloIni) * m2Ha / supDentro / veces;
                balanceActual.setAlmSuelo(almSuelo);
                
                balanceActual.setSumAlm(almSuelo + almAcu);
                //9. Calcular ESA por superficie
                Double esaDentro = entradas - salidas - almAcu - almSuelo;
                balanceActual.setEsaDentro(esaDentro);
                
                // esaDentro is already divided by veces, so these ratios are not divided again.
                double esaRegable = superficies.get(BhdDAO.SUP_REGABLE) != 0 ?
                        esaDentro * supDentro / superficies.get(BhdDAO.SUP_REGABLE) : 0;
                double esaRegada = superficies.get(BhdDAO.SUP_REGADA) != 0 ?
                        esaDentro * supDentro / superficies.get(BhdDAO.SUP_REGADA) : 0;
                
                balanceActual.setEsaRegable(esaRegable);
                balanceActual.setEsaRegada(esaRegada);
                
                //Comprobar si lo que se calcula es NO3 o sales para recuperar sus valores de tablas de cada uno
                //Sacar el valor correspondiente de la tabla
                if (varCalculo.equals("SALES"))
                {
                    long millisDif = fechaIni.getTimeInMillis() - fechaActual.getTimeInMillis();
                    long diasDif = millisDif / (24 * 60 * 60 * 1000);
                    
                    // The salinity is averaged over veces periods, matching the drainage it
                    // divides for ICs.
                    Double salinidadCuencaPonderado = contAgrupado.getSalinidadCuenca() / veces;
                    balanceActual.setSalinidadCuenca(salinidadCuencaPonderado);
                    
                    //ICs
                    balanceActual.setIcs((salinidadCuencaPonderado!=0)? balanceActual.getDrenajeDentro() / salinidadCuencaPonderado: 0);
                }
                                
                if (varCalculo.equals("NO3-"))
                {
                    //Recupero el valor del contaminante para el periodo y lo paso a m2
                    Double nfAgrupado = (contAgrupado.getNf() / supDentro / veces);
                    balanceActual.setNF(nfAgrupado);
                    
                    //ICn
                    balanceActual.setIcn((nfAgrupado!=0) ? balanceActual.getDrenajeDentro() / nfAgrupado : 0);
                }                                                
                res.add(balanceActual);                
                //conseguimos la fecha actual + 1 dia para comenzar en el siguiente periodo
                //Al haber utilizado las funciones Calculahasta, pongo el inicio
                fechaActual.setTime(fechaHasta.getTime());
                //Añade un día al inicio del periodo
                fechaActual.add(Calendar.DAY_OF_MONTH, 1);
                
                // Incremented only after the result is added, so it counts the periods already
                // produced plus the one to come.
                veces ++;
            }                      
            
            return res;
        }
        finally
        {
            bhdDAO = null;
            bdcDAO = null;
        }
    }

}
