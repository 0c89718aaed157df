-- Esquema de la base de datos EMR (H2 1.3.176).
-- Se cifra en lib/db.bin con CrearDbBin y lo ejecuta DBServer.createDatabase
-- cuando no existe el esquema EMR.
--
-- Convenciones:
--  * Los identificadores son BIGINT AUTO_INCREMENT: los DAO insertan NULL (u omiten
--    la columna) y leen despues max(id).
--  * Todas las tablas cuelgan de proyecto con ON DELETE CASCADE, de modo que
--    DELETE FROM proyecto WHERE pro_id = ? borra todos los datos del proyecto.
--    Los borrados parciales de los DAO (inf_bas, inf_bhd_agua, inf_bhd, bdc_var,
--    cdc, sales, estacion...) arrastran tambien sus tablas hijas.
--  * No hay restricciones UNIQUE: los DAO hacen "leer y luego crear o actualizar".

CREATE SCHEMA EMR;
SET SCHEMA EMR;

-- =====================================================================
-- Proyecto
-- =====================================================================

CREATE TABLE proyecto (
    pro_id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    pro_nombre      VARCHAR(255) NOT NULL,
    pro_importado   BOOLEAN DEFAULT FALSE NOT NULL,
    -- versiones: datos importados y ultimo calculo BAS / ICR / BDC
    pro_verdata     INT DEFAULT 0 NOT NULL,
    pro_verbas      INT DEFAULT 0 NOT NULL,
    pro_vericr      INT DEFAULT 0 NOT NULL,
    pro_verbdc      INT DEFAULT 0 NOT NULL,
    -- almacenamiento inicial en suelo
    almsuelo_ini    DOUBLE DEFAULT 0
);
CREATE INDEX idx_proyecto_nombre ON proyecto (pro_nombre);

-- =====================================================================
-- Datos importados
-- =====================================================================

-- Zonas de estudio
CREATE TABLE geo (
    geo_id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    pro_id          BIGINT NOT NULL,
    geo_zona        VARCHAR(255) NOT NULL,
    geo_comarca     VARCHAR(255),
    geo_supzona     DOUBLE,
    geo_supdentro   DOUBLE,
    geo_coordx      DOUBLE,
    geo_coordy      DOUBLE,
    geo_crad        DOUBLE,
    -- agua util inicial (NULL = sin dato)
    geo_auinicial   DOUBLE,
    CONSTRAINT fk_geo_proyecto FOREIGN KEY (pro_id)
        REFERENCES proyecto (pro_id) ON DELETE CASCADE
);
CREATE INDEX idx_geo_zona ON geo (pro_id, geo_zona);

-- Cultivos de cada zona por anyo hidrologico
CREATE TABLE geo_cultivo (
    cul_id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    geo_id          BIGINT NOT NULL,
    cul_anyo        INT NOT NULL,
    cul_nombre      VARCHAR(255) NOT NULL,
    cul_superficie  DOUBLE,
    CONSTRAINT fk_cultivo_geo FOREIGN KEY (geo_id)
        REFERENCES geo (geo_id) ON DELETE CASCADE
);
CREATE INDEX idx_cultivo_anyo ON geo_cultivo (geo_id, cul_anyo, cul_nombre);

-- Estaciones climaticas
CREATE TABLE estacion (
    est_id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    pro_id          BIGINT NOT NULL,
    est_nombre      VARCHAR(255) NOT NULL,
    est_coordx      DOUBLE,
    est_coordy      DOUBLE,
    CONSTRAINT fk_estacion_proyecto FOREIGN KEY (pro_id)
        REFERENCES proyecto (pro_id) ON DELETE CASCADE
);
CREATE INDEX idx_estacion_nombre ON estacion (pro_id, est_nombre);

-- Valores diarios de clima por estacion (cli_tipo = nombre de la hoja)
CREATE TABLE clima (
    cli_id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    est_id          BIGINT NOT NULL,
    cli_tipo        VARCHAR(100) NOT NULL,
    cli_fecha       DATE NOT NULL,
    cli_valor       DOUBLE,
    CONSTRAINT fk_clima_estacion FOREIGN KEY (est_id)
        REFERENCES estacion (est_id) ON DELETE CASCADE
);
CREATE INDEX idx_clima_fecha ON clima (est_id, cli_tipo, cli_fecha);

-- Datos agronomicos por comarca y cultivo
-- (kc = coeficiente de cultivo mensual, nd = numero de dias del mes)
CREATE TABLE agro (
    agr_id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    pro_id          BIGINT NOT NULL,
    agr_comarca     VARCHAR(255),
    agr_cultivo     VARCHAR(255),
    agr_kc1         DOUBLE,
    agr_kc2         DOUBLE,
    agr_kc3         DOUBLE,
    agr_kc4         DOUBLE,
    agr_kc5         DOUBLE,
    agr_kc6         DOUBLE,
    agr_kc7         DOUBLE,
    agr_kc8         DOUBLE,
    agr_kc9         DOUBLE,
    agr_kc10        DOUBLE,
    agr_kc11        DOUBLE,
    agr_kc12        DOUBLE,
    -- enteros: AgroDAO construye fechas con CAST(anyo || '-10-' || (32 - agr_nd10) AS DATE)
    agr_nd1         INT,
    agr_nd2         INT,
    agr_nd3         INT,
    agr_nd4         INT,
    agr_nd5         INT,
    agr_nd6         INT,
    agr_nd7         INT,
    agr_nd8         INT,
    agr_nd9         INT,
    agr_nd10        INT,
    agr_nd11        INT,
    agr_nd12        INT,
    agr_rto         DOUBLE,
    agr_en          DOUBLE,
    CONSTRAINT fk_agro_proyecto FOREIGN KEY (pro_id)
        REFERENCES proyecto (pro_id) ON DELETE CASCADE
);
CREATE INDEX idx_agro_cultivo ON agro (pro_id, agr_comarca, agr_cultivo);

-- Riego diario por zona
CREATE TABLE riego (
    rie_id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    geo_id          BIGINT NOT NULL,
    rie_tipo        VARCHAR(100) NOT NULL,
    rie_fecha       DATE NOT NULL,
    rie_valor       DOUBLE,
    CONSTRAINT fk_riego_geo FOREIGN KEY (geo_id)
        REFERENCES geo (geo_id) ON DELETE CASCADE
);
CREATE INDEX idx_riego_fecha ON riego (geo_id, rie_tipo, rie_fecha);

-- Flujos hidricos (flh_es: 'E' entrada, 'S' salida)
CREATE TABLE flujo_hidrico (
    flh_id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    pro_id          BIGINT NOT NULL,
    flh_es          CHAR(1) NOT NULL,
    flh_nombre      VARCHAR(255) NOT NULL,
    flh_tipo        VARCHAR(100) NOT NULL,
    flh_k1          INT,
    flh_k2          INT,
    flh_u           INT,
    flh_l           INT,
    flh_k           INT,
    flh_i           INT,
    CONSTRAINT fk_flujo_proyecto FOREIGN KEY (pro_id)
        REFERENCES proyecto (pro_id) ON DELETE CASCADE
);
CREATE INDEX idx_flujo_nombre ON flujo_hidrico (pro_id, flh_es, flh_nombre);

-- Valores diarios de los flujos hidricos
CREATE TABLE flh_valor (
    fhv_id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    flh_id          BIGINT NOT NULL,
    fhv_fecha       DATE NOT NULL,
    fhv_valor       DOUBLE,
    CONSTRAINT fk_flhvalor_flujo FOREIGN KEY (flh_id)
        REFERENCES flujo_hidrico (flh_id) ON DELETE CASCADE
);
CREATE INDEX idx_flhvalor_fecha ON flh_valor (flh_id, fhv_fecha);

-- Acuiferos
CREATE TABLE acuifero (
    acu_id           BIGINT AUTO_INCREMENT PRIMARY KEY,
    pro_id           BIGINT NOT NULL,
    acu_nombre       VARCHAR(255) NOT NULL,
    acu_tipo         VARCHAR(100) NOT NULL,
    acu_superficie   DOUBLE,
    acu_porosidad    INT,
    acu_valorinicial DOUBLE,
    CONSTRAINT fk_acuifero_proyecto FOREIGN KEY (pro_id)
        REFERENCES proyecto (pro_id) ON DELETE CASCADE
);
CREATE INDEX idx_acuifero_nombre ON acuifero (pro_id, acu_nombre);

-- Valores diarios de los acuiferos
CREATE TABLE acuifero_valor (
    acv_id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    acu_id          BIGINT NOT NULL,
    acv_fecha       DATE NOT NULL,
    acv_valor       DOUBLE,
    CONSTRAINT fk_acuvalor_acuifero FOREIGN KEY (acu_id)
        REFERENCES acuifero (acu_id) ON DELETE CASCADE
);
CREATE INDEX idx_acuvalor_fecha ON acuifero_valor (acu_id, acv_fecha);

-- =====================================================================
-- BAS: balance diario por zona (BasDAO, VBasDAO)
-- =====================================================================

CREATE TABLE inf_bas (
    bas_id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    pro_id          BIGINT NOT NULL,
    geo_id          BIGINT NOT NULL,
    bas_fecha       DATE NOT NULL,
    CONSTRAINT fk_bas_proyecto FOREIGN KEY (pro_id)
        REFERENCES proyecto (pro_id) ON DELETE CASCADE,
    CONSTRAINT fk_bas_geo FOREIGN KEY (geo_id)
        REFERENCES geo (geo_id) ON DELETE CASCADE
);
CREATE INDEX idx_bas_fecha ON inf_bas (pro_id, bas_fecha);
CREATE INDEX idx_bas_geo_fecha ON inf_bas (geo_id, bas_fecha);

-- Valores del dia por tipo ('P', 'RIEGO', 'PEA', 'ETo', 'ETC', 'AU', 'ETR', 'D', 'Pef', 'DR', 'Sup'...)
CREATE TABLE inf_bas_valor (
    bas_id          BIGINT NOT NULL,
    bas_tipo        VARCHAR(50) NOT NULL,
    bas_valor       DOUBLE,
    CONSTRAINT fk_basvalor_bas FOREIGN KEY (bas_id)
        REFERENCES inf_bas (bas_id) ON DELETE CASCADE
);
CREATE INDEX idx_basvalor_tipo ON inf_bas_valor (bas_id, bas_tipo);

-- =====================================================================
-- BHD: balance hidrico anual por zona y cultivo (BhdDAO, VBhdDAO)
-- =====================================================================

CREATE TABLE inf_bhd (
    bhd_id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    pro_id          BIGINT NOT NULL,
    geo_id          BIGINT NOT NULL,
    bhd_anyo        INT NOT NULL,
    bhd_suptotal    DOUBLE,
    bhd_supdentro   DOUBLE,
    bhd_supregable  DOUBLE,
    bhd_supregada   DOUBLE,
    bhd_supnoregada DOUBLE,
    CONSTRAINT fk_bhd_proyecto FOREIGN KEY (pro_id)
        REFERENCES proyecto (pro_id) ON DELETE CASCADE,
    CONSTRAINT fk_bhd_geo FOREIGN KEY (geo_id)
        REFERENCES geo (geo_id) ON DELETE CASCADE
);
CREATE INDEX idx_bhd_anyo ON inf_bhd (pro_id, bhd_anyo);

CREATE TABLE inf_bhd_cultivo (
    bhd_id          BIGINT NOT NULL,
    cul_id          BIGINT NOT NULL,
    bhc_valor       DOUBLE,
    CONSTRAINT fk_bhdcul_bhd FOREIGN KEY (bhd_id)
        REFERENCES inf_bhd (bhd_id) ON DELETE CASCADE,
    CONSTRAINT fk_bhdcul_cultivo FOREIGN KEY (cul_id)
        REFERENCES geo_cultivo (cul_id) ON DELETE CASCADE
);
CREATE INDEX idx_bhdcul_cultivo ON inf_bhd_cultivo (bhd_id, cul_id);

-- =====================================================================
-- BHA: balance hidrico diario del proyecto (BhdAguaDAO, VBhaDAO)
-- =====================================================================

CREATE TABLE inf_bhd_agua (
    bha_id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    pro_id          BIGINT NOT NULL,
    bha_fecha       DATE NOT NULL,
    bha_p           DOUBLE,
    bha_riego       DOUBLE,
    bha_pea         DOUBLE,
    bha_et          DOUBLE,
    bha_almsuelo    DOUBLE,
    bha_almacuifero DOUBLE,
    bha_sumentradas DOUBLE,
    bha_sumsalidas  DOUBLE,
    bha_sumalm      DOUBLE,
    bha_esa         DOUBLE,
    bha_desbalance  DOUBLE,
    bha_drenaje     DOUBLE,
    bha_dbas        DOUBLE,
    CONSTRAINT fk_bha_proyecto FOREIGN KEY (pro_id)
        REFERENCES proyecto (pro_id) ON DELETE CASCADE
);
CREATE INDEX idx_bha_fecha ON inf_bhd_agua (pro_id, bha_fecha);

CREATE TABLE inf_bha_flujo (
    bha_id          BIGINT NOT NULL,
    flh_id          BIGINT NOT NULL,
    baf_valor       DOUBLE,
    CONSTRAINT fk_bhaflujo_bha FOREIGN KEY (bha_id)
        REFERENCES inf_bhd_agua (bha_id) ON DELETE CASCADE,
    CONSTRAINT fk_bhaflujo_flujo FOREIGN KEY (flh_id)
        REFERENCES flujo_hidrico (flh_id) ON DELETE CASCADE
);

CREATE TABLE inf_bha_acuifero (
    bha_id          BIGINT NOT NULL,
    acu_id          BIGINT NOT NULL,
    baa_valor       DOUBLE,
    CONSTRAINT fk_bhaacu_bha FOREIGN KEY (bha_id)
        REFERENCES inf_bhd_agua (bha_id) ON DELETE CASCADE,
    CONSTRAINT fk_bhaacu_acuifero FOREIGN KEY (acu_id)
        REFERENCES acuifero (acu_id) ON DELETE CASCADE
);

-- =====================================================================
-- BDC: balance diario de contaminantes (BDCVarDAO, BDCAcuiferoDAO,
-- BDCContaminanteDAO). Cada calculo de CDCTask borra y recrea su bdc_var,
-- y el borrado arrastra los inf_bdc anteriores de esa variable.
-- =====================================================================

-- Variable calculada (bdc_var = nombre de la hoja: 'SALES', 'NO3-'...)
CREATE TABLE bdc_var (
    bdc_var_id      BIGINT AUTO_INCREMENT PRIMARY KEY,
    pro_id          BIGINT NOT NULL,
    bdc_var         VARCHAR(100),
    almsuelo_ini    DOUBLE,
    CONSTRAINT fk_bdcvar_proyecto FOREIGN KEY (pro_id)
        REFERENCES proyecto (pro_id) ON DELETE CASCADE
);
CREATE INDEX idx_bdcvar_var ON bdc_var (pro_id, bdc_var);

-- Almacenamiento inicial de cada acuifero para la variable
CREATE TABLE bdc_acu (
    bdc_var_id      BIGINT NOT NULL,
    acu_id          BIGINT,
    acu_valor_ini   DOUBLE,
    CONSTRAINT fk_bdcacu_bdcvar FOREIGN KEY (bdc_var_id)
        REFERENCES bdc_var (bdc_var_id) ON DELETE CASCADE,
    CONSTRAINT fk_bdcacu_acuifero FOREIGN KEY (acu_id)
        REFERENCES acuifero (acu_id) ON DELETE CASCADE
);

CREATE TABLE inf_bdc (
    bdc_id               BIGINT AUTO_INCREMENT PRIMARY KEY,
    pro_id               BIGINT NOT NULL,
    bdc_var_id           BIGINT,
    bdc_fecha            DATE,
    bdc_salinidad_cuenca DOUBLE,
    bdc_p                DOUBLE,
    bdc_riego            DOUBLE,
    bdc_pea              DOUBLE,
    bdc_et               DOUBLE,
    bdc_almsuelo         DOUBLE,
    bdc_almacuifero      DOUBLE,
    bdc_entradas         DOUBLE,
    bdc_salidas          DOUBLE,
    bdc_almacenamiento   DOUBLE,
    bdc_esa              DOUBLE,
    bdc_drenaje          DOUBLE,
    bdc_nf               DOUBLE,
    CONSTRAINT fk_bdc_proyecto FOREIGN KEY (pro_id)
        REFERENCES proyecto (pro_id) ON DELETE CASCADE,
    CONSTRAINT fk_bdc_bdcvar FOREIGN KEY (bdc_var_id)
        REFERENCES bdc_var (bdc_var_id) ON DELETE CASCADE
);
CREATE INDEX idx_bdc_fecha ON inf_bdc (pro_id, bdc_fecha);
CREATE INDEX idx_bdc_var_fecha ON inf_bdc (bdc_var_id, bdc_fecha);

CREATE TABLE inf_bdc_flujo (
    bdc_id          BIGINT NOT NULL,
    flh_id          BIGINT,
    flh_valor       DOUBLE,
    CONSTRAINT fk_bdcflujo_bdc FOREIGN KEY (bdc_id)
        REFERENCES inf_bdc (bdc_id) ON DELETE CASCADE,
    CONSTRAINT fk_bdcflujo_flujo FOREIGN KEY (flh_id)
        REFERENCES flujo_hidrico (flh_id) ON DELETE CASCADE
);
CREATE INDEX idx_bdcflujo_flujo ON inf_bdc_flujo (bdc_id, flh_id);

CREATE TABLE inf_bdc_acuifero (
    bdc_id          BIGINT NOT NULL,
    acu_id          BIGINT,
    acu_valor       DOUBLE,
    CONSTRAINT fk_bdcacuif_bdc FOREIGN KEY (bdc_id)
        REFERENCES inf_bdc (bdc_id) ON DELETE CASCADE,
    CONSTRAINT fk_bdcacuif_acuifero FOREIGN KEY (acu_id)
        REFERENCES acuifero (acu_id) ON DELETE CASCADE
);
CREATE INDEX idx_bdcacuif_acuifero ON inf_bdc_acuifero (bdc_id, acu_id);

-- =====================================================================
-- CDC: datos de concentraciones importados (ImportarCDCTask, CdcDAO,
-- CdcAcuiferoDAO, CdcSales*DAO, CdcDataDAO)
-- =====================================================================

-- Variable (hoja) de concentraciones distinta de SALES
CREATE TABLE cdc (
    cdc_id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    pro_id          BIGINT NOT NULL,
    cdc_var         VARCHAR(100),
    almsuelo_ini    DOUBLE,
    CONSTRAINT fk_cdc_proyecto FOREIGN KEY (pro_id)
        REFERENCES proyecto (pro_id) ON DELETE CASCADE
);
CREATE INDEX idx_cdc_var ON cdc (pro_id, cdc_var);

-- Valor inicial de cada acuifero para la variable
CREATE TABLE acu_cdc (
    cdc_id          BIGINT NOT NULL,
    acu_id          BIGINT NOT NULL,
    acu_valor_ini   DOUBLE,
    CONSTRAINT fk_acucdc_cdc FOREIGN KEY (cdc_id)
        REFERENCES cdc (cdc_id) ON DELETE CASCADE,
    CONSTRAINT fk_acucdc_acuifero FOREIGN KEY (acu_id)
        REFERENCES acuifero (acu_id) ON DELETE CASCADE
);
CREATE INDEX idx_acucdc_acuifero ON acu_cdc (cdc_id, acu_id);

-- Parametros de la hoja SALES (uno por proyecto)
CREATE TABLE sales (
    sales_id          BIGINT AUTO_INCREMENT PRIMARY KEY,
    pro_id            BIGINT NOT NULL,
    p_param_a         DOUBLE,
    riego_param_a     DOUBLE,
    pea_param_a       DOUBLE,
    et_param_a        DOUBLE,
    almsuelo_param_a  DOUBLE,
    p_param_b         DOUBLE,
    riego_param_b     DOUBLE,
    pea_param_b       DOUBLE,
    et_param_b        DOUBLE,
    almsuelo_param_b  DOUBLE,
    almsuelo_ini      DOUBLE,
    CONSTRAINT fk_sales_proyecto FOREIGN KEY (pro_id)
        REFERENCES proyecto (pro_id) ON DELETE CASCADE
);
CREATE INDEX idx_sales_proyecto ON sales (pro_id);

CREATE TABLE acu_sales (
    sales_id        BIGINT NOT NULL,
    acu_id          BIGINT NOT NULL,
    acu_valor_ini   DOUBLE,
    acu_param_a     DOUBLE,
    acu_param_b     DOUBLE,
    CONSTRAINT fk_acusales_sales FOREIGN KEY (sales_id)
        REFERENCES sales (sales_id) ON DELETE CASCADE,
    CONSTRAINT fk_acusales_acuifero FOREIGN KEY (acu_id)
        REFERENCES acuifero (acu_id) ON DELETE CASCADE
);
CREATE INDEX idx_acusales_acuifero ON acu_sales (sales_id, acu_id);

CREATE TABLE flh_sales (
    sales_id        BIGINT NOT NULL,
    flh_id          BIGINT NOT NULL,
    flh_param_a     DOUBLE,
    flh_param_b     DOUBLE,
    CONSTRAINT fk_flhsales_sales FOREIGN KEY (sales_id)
        REFERENCES sales (sales_id) ON DELETE CASCADE,
    CONSTRAINT fk_flhsales_flujo FOREIGN KEY (flh_id)
        REFERENCES flujo_hidrico (flh_id) ON DELETE CASCADE
);
CREATE INDEX idx_flhsales_flujo ON flh_sales (sales_id, flh_id);

-- Datos diarios de la hoja SALES
CREATE TABLE inf_sales (
    inf_sales_id     BIGINT AUTO_INCREMENT PRIMARY KEY,
    pro_id           BIGINT NOT NULL,
    fecha            DATE,
    salinidad_cuenca DOUBLE,
    p                DOUBLE,
    riego            DOUBLE,
    pea              DOUBLE,
    et               DOUBLE,
    almsuelo         DOUBLE,
    CONSTRAINT fk_infsales_proyecto FOREIGN KEY (pro_id)
        REFERENCES proyecto (pro_id) ON DELETE CASCADE
);
CREATE INDEX idx_infsales_fecha ON inf_sales (pro_id, fecha);

CREATE TABLE inf_sales_flujo (
    inf_sales_id    BIGINT NOT NULL,
    flh_id          BIGINT,
    flh_valor       DOUBLE,
    CONSTRAINT fk_salesflujo_sales FOREIGN KEY (inf_sales_id)
        REFERENCES inf_sales (inf_sales_id) ON DELETE CASCADE,
    CONSTRAINT fk_salesflujo_flujo FOREIGN KEY (flh_id)
        REFERENCES flujo_hidrico (flh_id) ON DELETE CASCADE
);
CREATE INDEX idx_salesflujo_flujo ON inf_sales_flujo (inf_sales_id, flh_id);

CREATE TABLE inf_sales_acuifero (
    inf_sales_id    BIGINT NOT NULL,
    acu_id          BIGINT,
    acu_valor       DOUBLE,
    CONSTRAINT fk_salesacu_sales FOREIGN KEY (inf_sales_id)
        REFERENCES inf_sales (inf_sales_id) ON DELETE CASCADE,
    CONSTRAINT fk_salesacu_acuifero FOREIGN KEY (acu_id)
        REFERENCES acuifero (acu_id) ON DELETE CASCADE
);
CREATE INDEX idx_salesacu_acuifero ON inf_sales_acuifero (inf_sales_id, acu_id);

-- Datos diarios de las demas hojas de concentraciones
CREATE TABLE inf_cdc (
    inf_cdc_id      BIGINT AUTO_INCREMENT PRIMARY KEY,
    pro_id          BIGINT NOT NULL,
    fecha           DATE,
    cdc_id          BIGINT,
    p               DOUBLE,
    riego           DOUBLE,
    pea             DOUBLE,
    et              DOUBLE,
    almsuelo        DOUBLE,
    CONSTRAINT fk_infcdc_proyecto FOREIGN KEY (pro_id)
        REFERENCES proyecto (pro_id) ON DELETE CASCADE,
    CONSTRAINT fk_infcdc_cdc FOREIGN KEY (cdc_id)
        REFERENCES cdc (cdc_id) ON DELETE CASCADE
);
CREATE INDEX idx_infcdc_fecha ON inf_cdc (pro_id, fecha);

CREATE TABLE inf_cdc_flujo (
    inf_cdc_id      BIGINT NOT NULL,
    flh_id          BIGINT,
    flh_valor       DOUBLE,
    CONSTRAINT fk_cdcflujo_cdc FOREIGN KEY (inf_cdc_id)
        REFERENCES inf_cdc (inf_cdc_id) ON DELETE CASCADE,
    CONSTRAINT fk_cdcflujo_flujo FOREIGN KEY (flh_id)
        REFERENCES flujo_hidrico (flh_id) ON DELETE CASCADE
);
CREATE INDEX idx_cdcflujo_flujo ON inf_cdc_flujo (inf_cdc_id, flh_id);

CREATE TABLE inf_cdc_acuifero (
    inf_cdc_id      BIGINT NOT NULL,
    acu_id          BIGINT,
    acu_valor       DOUBLE,
    CONSTRAINT fk_cdcacu_cdc FOREIGN KEY (inf_cdc_id)
        REFERENCES inf_cdc (inf_cdc_id) ON DELETE CASCADE,
    CONSTRAINT fk_cdcacu_acuifero FOREIGN KEY (acu_id)
        REFERENCES acuifero (acu_id) ON DELETE CASCADE
);
CREATE INDEX idx_cdcacu_acuifero ON inf_cdc_acuifero (inf_cdc_id, acu_id);
