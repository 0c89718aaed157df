package com.jalvitro.util;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import jxl.Cell;
import jxl.CellReferenceHelper;
import jxl.CellType;
import jxl.DateCell;
import jxl.DateFormulaCell;
import jxl.NumberCell;
import jxl.NumberFormulaCell;
import jxl.Sheet;
import jxl.SheetSettings;
import jxl.Workbook;
import jxl.biff.EmptyCell;
import jxl.format.Alignment;
import jxl.write.DateFormat;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * 
 * <p>Esta clase facilita el acceso a los libros de Excel a traves de su ruta.<br />
 * La libreria utilizada por la clase es Jexcel. Se puede obtener MAS INFORMACION en:<br />
 * http://jexcelapi.sourceforge.net/resources/javadocs//current/docs/jxl/package-summary.html</p>
 *
 */
public class XlsFacade {
	/**Constante propia del tipo de desplazamiento del cursor. Se mantendrá en su posicion.**/
	public static final int D_STAY      = 0;
	/**Constante propia del tipo de desplazamiento del cursor. Se desplazará una posicion hacia abajo.**/
	public static final int D_1_DOWN    = 1;
	/**Constante propia del tipo de desplazamiento del cursor. Se desplazará una posicion hacia la derecha.**/
	public static final int D_1_RIGHT   = 2;
	/**Constante propia del tipo de desplazamiento del cursor. Se desplazará una posicion hacia arriba.**/
	public static final int D_1_UP      = 3;
	/**Constante propia del tipo de desplazamiento del cursor. Se desplazará una posicion hacia la izquierda.**/
	public static final int D_1_LEFT    = 4;
	
	/**
	 * Pattern used by getDate when none is given or the given one is invalid. It matches the
	 * written date format set in initFormats.
	 */
	private static final String DEFAULT_DATE_FORMAT = "dd/MM/yyyy";
	
	/**
	 * Becomes true only after openOrCreateXls succeeds, and false again in closeDocument. The
	 * cursor setters and every add method throw while it is false.
	 */
	private boolean xlsOpen = false;
	/**
	 * Chooses which side of the class is live. When true, only wwb, wsh and the format objects are
	 * used. When false, only rwb and rsh are used, and the format getters return null.
	 */
	private boolean canWrite = false;
	private String wbName = null;
	private String fileName = null;
	/**
	 * Cursor column, 0-based. It stays at -1 after opening until a sheet is selected, and the
	 * cursor setters store negatives as 0.
	 */
	private int col = -1;
	/**
	 * Cursor row, 0-based, with the same -1 start and clamping as col.
	 */
	private int row = -1;
	private Workbook rwb  = null;
	private Sheet    rsh  = null;
	private Cell     rcell= null;
	private WritableWorkbook wwb  = null;
	private WritableSheet    wsh  = null;
	private WritableCell     wcell= null;
	private WritableFont 	   titleFont = null;
	private WritableCellFormat tcf       = null;
	private WritableFont      contFont = null;
	private WritableCellFormat  ccf      = null;
	private WritableFont      noteFont = null;
	private WritableCellFormat  ncf      = null;
	private NumberFormat 	   realFormat = null;
	private WritableCellFormat  rcf      = null;
	private NumberFormat 	   intFormat = null;
	private WritableCellFormat  icf      = null;
	private NumberFormat 	   perFormat = null;
	private WritableCellFormat  pcf		= null;
	private DateFormat         dateFormat = null;
	private WritableCellFormat  dcf		= null;
	
	/**
	 * Leaves no book open, so cursor, add and sheet methods throw or return null until
	 * openOrCreateXls is called.
	 */
	public XlsFacade(){}
	
	/**
	 * <p>Constructor. Delega en openOrCreateXls. Lanza la excepcion si la ruta es nula</p>
	 * @param filePath Archivo a procesar
	 * @param writeable Indica si el archivo debe abrirse en modo lectura o escritura.
	 * @throws Exception
	 */
	public XlsFacade(String filePath, boolean writeable) throws Exception{
		// A null or empty path is rejected here. The File constructor would throw
		// NullPointerException on null, and an empty path would name no file.
		if (filePath == null || filePath.length() == 0)
			throw new Exception("No hay ruta de fichero.");
		openOrCreateXls(new File(filePath), writeable);
	}
	
	/**
	 * <p>Constructor. Delega en openOrCreateXls</p>
	 * @param xls Archivo a procesar.
	 * @param writeable Indica si el archivo debe abrirse en modo lectura o escritura.
	 * @throws Exception
	 */
	public XlsFacade(File xls, boolean writeable) throws Exception{
		openOrCreateXls(xls, writeable);
	}
	
	/**
	 * <p>Intentará abrir un archivo excel. Si el archivo ya existe, se abre/edita el existente.<br />
	 * Si no existe el archivo, se crea uno nuevo *<u>en cualquier caso en modo escritura</u>*.</p>
	 * @param xls Archivo a abrir.
	 * @param writeMode Indica si el archivo se abre en modo escritura. (Por defecto lectura).
	 * @throws Exception
	 */
	public void openOrCreateXls(File xls, boolean writeMode) throws Exception{
		File parent = null;
		try {
			if (xls.exists() && xls.isFile()){
				if (writeMode && !xls.canWrite())
					throw new Exception("No se tienen permisos de escritura sobre el archivo "+xls.getAbsolutePath());
				if (writeMode){
					Workbook exist = Workbook.getWorkbook(xls);
					wwb = Workbook.createWorkbook(xls, exist);
					exist.close();	exist = null;
					canWrite = true;
				} else {
					rwb = Workbook.getWorkbook(xls);
					canWrite = false;
				}
			} else {
				parent = xls.getParentFile();
				if (parent != null && !parent.exists() && !parent.mkdirs())
					throw new Exception(new StringBuilder().append("La ruta padre no existe y no se puede crear. [").append(parent.getAbsolutePath()).append("]").toString());
				wwb = Workbook.createWorkbook(xls);
				canWrite = true;
			}
			wbName = xls.getName();
			fileName = xls.getAbsolutePath();
			xlsOpen = true;
			if (canWrite) {
				initFormats();
			}
		}catch(Exception e){
			if (wwb != null) wwb.close();
			if (rwb != null) rwb.close();
			throw e;
		}
	}
	
	/**
	 * <p>Devuelve si hay un archivo Excel abierto actualmente.</p>
	 * @return
	 */
	public boolean isXlsOpen(){
		return xlsOpen;
	}
	
	/**
	 * <p>Indica si el archivo esta abierto en modo escritura.</p>
	 * @return
	 */
	public boolean isWritable(){
		return canWrite;
	}
	
	/**
	 * <p>Devuelve un libro abierto solo para lectura.</p>
	 * @return
	 */
	public Workbook getWorkbook(){
		// Returns null in write mode, so callers must check isWritable() first.
		if (!isXlsOpen() || isWritable())
			return null;
		return rwb;
	}
	
	/**
	 * <p>Devuelve un libro abierto para escritura.</p>
	 * @return
	 */
	public WritableWorkbook getWritableWorkbook(){
		// Returns null in read mode, so callers must check isWritable() first.
		if (!isXlsOpen() || !isWritable())
			return null;
		return wwb;
	}
	
	/**
	 * <p>Devuelve la primera hoja del workbook.</p>
	 * @return
	 * @throws Exception
	 */
	public Sheet getSheet() throws Exception{
		// The cursor is reset to (0,0) only when the first sheet is fetched for the first time.
		// Later calls keep the cursor where it is.
		if (!isXlsOpen() || isWritable())
			return null;
		if (rsh == null){
			rsh = getWorkbook().getSheet(0);
			setCursorLoc(0,0);
		}
		return rsh;
	}
//METODOS DE TRASPASO VARIOS
	/**Devuelve la hoja del workbook con nombre "name". Sin nombre, devuelve la primera.
	 * @throws Exception
	 */
	public Sheet setSheet(String name) throws Exception{
		if (!isXlsOpen() || isWritable())
			return null;
		// A null or empty name selects the first sheet. Any selection moves the cursor to (0,0).
		if (name != null && name.length() > 0)
			rsh = getWorkbook().getSheet(name);
		else
			rsh = getWorkbook().getSheet(0);
		setCursorLoc(0,0);
		return rsh;
	}
	
	/**Devuelve la hoja del workbook del indice "index". Los indices fuera de rango
	 * se ajustan a la primera o a la ultima hoja.
	 * @throws Exception
	 */
	public Sheet setSheet(int index) throws Exception{
		if (!isXlsOpen() || isWritable())
			return null;
		// Out-of-range indices are clamped rather than rejected. With 5 sheets, 9 selects sheet 4
		// and -2 selects sheet 0.
		if (index >= getWorkbook().getNumberOfSheets())
			index = getWorkbook().getNumberOfSheets()-1;
		else if(index < 0)
			index = 0;
		rsh = getWorkbook().getSheet(index);
		setCursorLoc(0, 0);
		return rsh;
	}
	
	/**
	 * <p>Devuelve la primera hoja del writablewbook.</p>
	 * @return
	 * @throws Exception
	 */
	public WritableSheet getWritableSheet() throws Exception{
		if (!isXlsOpen() || !isWritable())
			return null;
		// As in getSheet(), the cursor is reset only when the first sheet is fetched for the
		// first time. Later calls keep the cursor where it is.
		if (wsh == null){
			wsh = getWritableWorkbook().getSheet(0);
			setCursorLoc(0,0);
		}
		return wsh;
	}
//METODOS DE TRASPASO VARIOS
	/**Devuelve la hoja del writablewbook con nombre "name". Sin nombre, devuelve la primera.
	 * @throws Exception 
	 */
	public WritableSheet setWritableSheet(String name) throws Exception{
		if (!isXlsOpen() || !isWritable())
			return null;
		// A null or empty name selects the first sheet. Any selection moves the cursor to (0,0).
		if (name != null && name.length() > 0)
			wsh = getWritableWorkbook().getSheet(name);
		else
			wsh = getWritableWorkbook().getSheet(0);
		setCursorLoc(0,0);
		return wsh;
	}
	
	/**Devuelve la hoja del writablewbook del indice "index". Los indices fuera de rango
	 * se ajustan a la primera o a la ultima hoja.
	 * @throws Exception 
	 */
	public WritableSheet setWritableSheet(int index) throws Exception{
		if (!isXlsOpen() || !isWritable())
			return null;
		// Same clamping as the read-only setSheet(int). With 5 sheets, 9 selects sheet 4 and -2
		// selects sheet 0.
		if (index >= getWritableWorkbook().getNumberOfSheets())
			index = getWritableWorkbook().getNumberOfSheets()-1;
		else if(index < 0)
			index = 0;
		wsh = getWritableWorkbook().getSheet(index);
		setCursorLoc(0, 0);
		return wsh;
	}
	
	/**
	 * <p>Devuelve la celda existente en la posicion actual del cursor.</p>
	 * @return
	 * @throws Exception
	 */
	public Cell getCell() throws Exception{
		if (!isXlsOpen() || isWritable())
			return null;
		// The cell is fetched on every call, so it follows the cursor.
		rcell = getSheet().getCell(col, row);
		return rcell;
	}
	
	/**
	 * <p>Devuelve la celda existente en la posicion actual del cursor.</p>
	 * @return
	 * @throws Exception
	 */
	public WritableCell getWritableCell() throws Exception{
		if (!isXlsOpen() || !isWritable())
			return null;
		// The writable cell is fetched on every call, so it follows the cursor.
		wcell = getWritableSheet().getWritableCell(col, row);
		return wcell;
	}
	
	/**
	 * <p>Establece la posicion del cursor en la posicion indicada</p>
	 * @param col
	 * @param row
	 * @throws Exception
	 */
	public void setCursorLoc(int col, int row) throws Exception{
		setCursorCol(col);
		setCursorRow(row);
	}
	
	/**
	 * <p>Establece la columna del cursor en la posicion indicada</p>
	 * @param col
	 * @throws Exception
	 */
	public void setCursorCol(int col) throws Exception{
		if (!isXlsOpen())
			throw new Exception("No hay ningún libro abierto.");
		// Negative columns are stored as 0, so moving left from column 0 stays at column 0.
		this.col = col<0?0:col;
	}
	
	/**
	 * <p>Establece la fila del cursor en la posicion indicada</p>
	 * @param row
	 * @throws Exception
	 */
	public void setCursorRow(int row) throws Exception{
		if (!isXlsOpen())
			throw new Exception("No hay ningún libro abierto.");
		// Negative rows are stored as 0, so moving up from row 0 stays at row 0.
		this.row = row<0?0:row;
	}
	
	/**
	 * <p>Desplaza el cursor en la direccion indicada.<br>
	 * Constantes válidas: D_STAY, D_1_DOWN, D_1_RIGHT, D_1_UP, D_1_LEFT</p>
	 * @param nextPosition
	 * @throws Exception
	 */
	public void moveCursor(int nextPosition) throws Exception{
		// Unknown codes fall through to the default branch and leave the cursor unchanged, just
		// like D_STAY.
		if (nextPosition == D_STAY) return;
		switch (nextPosition) {
		case D_1_DOWN:
			setCursorLoc(col, row+1);
			break;
		case D_1_UP:
			setCursorLoc(col, row-1);
			break;
		case D_1_RIGHT:
			setCursorLoc(col+1, row);
			break;
		case D_1_LEFT:
			setCursorLoc(col-1, row);
			break;
		default:
			break;
		}
	}
	
	/**
	 * <p>Informa de la fila en la que se encuentra el cursor.</p>
	 * @return
	 */
	public int getRow(){
		return row;
	}
	
	/**
	 * <p>Informa de la columna en la que se encuentra el cursor.</p>
	 * @return
	 */
	public int getCol(){
		return col;
	}
	
	/**
	 * <p>Informa del numero de hojas del workbook.</p>
	 * @return
	 * @throws Exception
	 */
	public int getNumberOfSheets() throws Exception{
		return isWritable()?
					getWritableWorkbook().getNumberOfSheets() :
					getWorkbook().getNumberOfSheets();
	}
	
	/**
	 * <p>Informa del numero de columnas de la Hoja especificada.</p>
	 * @return
	 * @throws Exception
	 */
	public int getNumberCols() throws Exception{
		return isWritable()? getWritableSheet().getColumns():getSheet().getColumns();
	}
	
	/**
	 * <p>Informa del numero de filas de la hoja especificada para la columna
	 * especificada. Si <b>col</b> viene a <b>null</b> preguntará por la columna del cursor.</p>
	 * @param col Null para columna del cursor.
	 * @return
	 * @throws Exception
	 */
	public int getNumberRows(Integer col) throws Exception{
		// A null column uses the cursor column. The result is the length of the cell array jxl
		// returns for that column, not a count of non-empty cells.
		if (col == null) col = this.col;
		return isWritable()?
				getWritableSheet().getColumn(col).length : getSheet().getColumn(col).length;
	}
	
	/**
	 * <p>Crea una hoja en la posicion especificada, con el nombre especificado.<br>
	 * Si la posicion (index) viene a null, se creará en la ultima hoja.</p>
	 * @param name
	 * @param index
	 * @return
	 * @throws Exception
	 */
	public WritableSheet createSheet(String name,Integer index) throws Exception{
		if (!isXlsOpen())
			throw new Exception("No hay ningún libro abierto.");
		if (!isWritable())
			throw new Exception("El libro "+wbName+" no esta abierto en modo escritura.");
		if (name == null || name.length() == 0)
			name = new StringBuilder().append("Hoja ").append(wwb.getNumberOfSheets()).toString();
		if (index == null)
			index = wwb.getNumberOfSheets();
		wsh = wwb.createSheet(name, index);
		// The new sheet becomes the active one, and the cursor is placed on its first cell.
		col = row = 0;
		return wsh;
	}

	/**
	 * <p>Cierra el documento excel!!!</p>
	 * @throws Exception
	 */
	public void closeDocument() throws Exception{
		if (!isXlsOpen())	return;
		xlsOpen = false;
		// write() must come before close(). Closing a WritableWorkbook alone does not store the
		// changes made through this object.
		if (isWritable() && wwb != null){
			try{ wwb.write(); } finally { wwb.close(); }
		}else if (!isWritable() && rwb != null){
			rwb.close();
		}
	}
	
	/**
	 * <p>Cierra el archivo y lo borra del disco. Si lo hay, dejaria de apuntar a un archivo.</p>
	 * @return
	 * @throws Exception
	 */
	public boolean deleteExcel() throws Exception{
		// The document is closed, and in write mode written, before deletion. The return value is
		// File.delete's result, so false means the file is still on disk.
		closeDocument();
		File f = new File(fileName);
		boolean deleted = f.delete();
		f = null;
		return deleted;
	}
	
/************ INICIO METODO AUXILIAR PARA CONFIGURACION VARIA***************/
	/**
	 * <p>Inicializa los formatos activos en el objeto.</p>
	 * @throws WriteException
	 */
	private void initFormats() throws WriteException{
		//Titulo
		titleFont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
		tcf   = new WritableCellFormat(titleFont);
		tcf.setAlignment(Alignment.CENTRE);
		//Contenido
		contFont		= new WritableFont(WritableFont.ARIAL,10);
		ccf				= new WritableCellFormat(contFont);
		//Notas para contenido.
		noteFont		= new WritableFont(WritableFont.ARIAL, 10, WritableFont.NO_BOLD, true);
		ncf			= new WritableCellFormat(noteFont);
			//Formateo de datos numericos (Para texto hay un contentcellformat)
		realFormat = new NumberFormat("######0;-######0");
		rcf			= new WritableCellFormat(contFont,realFormat);//Reales.
		rcf.setAlignment(Alignment.RIGHT);
		intFormat = new NumberFormat("#0");
		icf			= new WritableCellFormat(contFont, intFormat);//Enteros.
		icf.setAlignment(Alignment.RIGHT);
		// "##0%" shows the stored fraction multiplied by 100, so 0.25 is displayed as 25%.
		perFormat	= new NumberFormat("##0%");
		pcf			= new WritableCellFormat(contFont, perFormat);//Porcentajes.
		pcf.setAlignment(Alignment.RIGHT);
		//Formato de fechas.
		dateFormat = new DateFormat("dd/MM/yyyy");
		dcf = new WritableCellFormat(contFont, dateFormat);
	}
/************ FIN METODO AUXILIAR PARA CONFIGURACION VARIA ***************/
	
	/**
	 * <p>Informa del Objeto TitleCellFormat activo actualmente.</p>
	 * @return
	 */
	public WritableCellFormat getTitleCellFormat(){
		if (isXlsOpen() && isWritable())
			return tcf;
		return null;
	}
	/**
	 * <p>Informa del Objeto ContentCellFormat activo actualmente.</p>
	 * @return
	 */
	public WritableCellFormat getContentCellFormat(){
		if (isXlsOpen() && isWritable())
			return ccf;
		return null;
	}
	/**
	 * <p>Informa del Objeto NoteCellFormat activo.</p>
	 * @return
	 */
	public WritableCellFormat getNoteCellFormat(){
		if (isXlsOpen() && isWritable())
			return ncf;
		return null;
	}
	/**
	 * <p>Informa del Objeto RealCellFormat activo.</p>
	 * @return
	 */
	public WritableCellFormat getRealCellFormat(){
		if (isXlsOpen() && isWritable())
			return rcf;
		return null;
	}
	/**
	 * <p>Informa del Objeto IntCellFormat activo.</p>
	 * @return
	 */
	public WritableCellFormat getIntCellFormat(){
		if (isXlsOpen() && isWritable())
			return icf;
		return null;
	}
	/**
	 * <p>Informa del Objeto PerCellFormat activo.</p>
	 * @return
	 */
	public WritableCellFormat getPerCellFormat(){
		if (isXlsOpen() && isWritable())
			return pcf;
		return null;
	}
	
	/**
	 * <p>Informa del Objeto DateCellFormat activo.</p>
	 * @return
	 */
	public WritableCellFormat getDateCellFormat(){
		if (isXlsOpen() && isWritable())
			return dcf;
		return null;
	}
	
	/**
	 * <p>Informa del objeto titleFont activo actualmente.</p>
	 * @return
	 */
	public WritableFont getTitleFont(){
		if (isXlsOpen() && isWritable())
			return titleFont;
		return null;
	}
	
	/**
	 * <p>Establece un objeto de tipo WritableFont para el formateo de los titulos.<br />
	 * No afecta a los campos ya editados en el Excel.</p>
	 * @param font
	 */
	public void setTitleFont(WritableFont font){
		// A null font is ignored. Only tcf is rebuilt, from the font alone, and earlier cells keep
		// their old format.
		if (font == null) return;
		titleFont = font;
		tcf			= new WritableCellFormat(titleFont);
	}
	
	/**
	 * <p>Informa del objeto contentFont activo actualmente.</p>
	 * @return
	 */
	public WritableFont getContentFont(){
		if (isXlsOpen() && isWritable())
			return contFont;
		return null;
	}
	
	/**
	 * <p>Establece un objeto de tipo WritableFont para el formateo del contenido o items</p>
	 * No afecta a los campos ya editados en el Excel.
	 * @param font
	 */
	public void setContentFont(WritableFont font){
		// Rebuilds the content-based formats from the new font. Cells already written keep the
		// format object they were given.
		if (font == null) return;
		contFont		= font;
		//Update formats.
		ccf				= new WritableCellFormat(contFont);
		rcf			= new WritableCellFormat(contFont,realFormat);//Reales.
		icf			= new WritableCellFormat(contFont, intFormat);//Enteros.
		pcf			= new WritableCellFormat(contFont, perFormat);//Porcentajes.
		dcf = new WritableCellFormat(contFont, dateFormat);
	}
	
	/**
	 * <p>Informa del objeto noteFont activo actualmente.</p>
	 * @return
	 */
	public WritableFont getNoteFont(){
		if (isXlsOpen() && isWritable())
			return noteFont;
		return null;
	}
	
	/**
	 * <p>Establece un objeto de tipo WritableFont para el formateo de las notas.</p>
	 * No afecta a los campos ya editados en el Excel.
	 * @param font
	 */
	public void setNoteFont(WritableFont font){
		if (font == null) return;
		noteFont 		= font;
		ncf			= new WritableCellFormat(noteFont);
	}
	
	/**
	 * <p>Informa del formato de objetos <b>real</b> (numeros) cargado actualmente
	 * en memoria.</p>
	 * @return
	 */
	public NumberFormat getRealFormat(){
		if (isXlsOpen() && isWritable())
			return realFormat;
		return null;
	}
	
	/**
	 * <p>Establece el formato de numeros para valores <b>real</b> (numeros).</p>
	 * No afecta a los campos ya editados en el Excel.
	 * @param nf
	 */
	public void setRealFormat(NumberFormat nf){
		// A null format is ignored, and rcf is rebuilt with the current content font.
		if (nf == null) return;
		realFormat = nf;
		//Update format.
		rcf			= new WritableCellFormat(contFont,realFormat);//Reales.
	}
	
	/**
	 * <p>Informa del formato de objetos <b>int</b> (numeros) cargado actualmente
	 * en memoria.</p>
	 * @return
	 */
	public NumberFormat getIntFormat(){
		if (isXlsOpen() && isWritable())
			return intFormat;
		return null;
	}
	
	/**
	 * <p>Establece el formato de numeros para valores <b>int</b> (numeros).</p>
	 * No afecta a los campos ya editados en el Excel.
	 * @param nf
	 */
	public void setIntFormat(NumberFormat nf){
		// A null format is ignored, and icf is rebuilt with the current content font.
		if (nf == null) return;
		intFormat 	= nf;
		//Update format.
		icf			= new WritableCellFormat(contFont, intFormat);//Enteros.
	}
	
	/**
	 * <p>Informa del formato de objetos <b>percentage</b> (porcentajes)
	 * cargado actualmente en memoria.</p>
	 * @return
	 */
	public NumberFormat getPerFormat(){
		if (isXlsOpen() && isWritable())
			return perFormat;
		return null;
	}
	
	/**
	 * <p>Establece el formato de numeros para valores <b>percentage</b> (porcentajes).</p>
	 * No afecta a los campos ya editados en el Excel.
	 * @param nf
	 */
	public void setPerFormat(NumberFormat nf){
		// A null format is ignored, and pcf is rebuilt with the current content font.
		if (nf == null) return;
		perFormat = nf;
		//Update format.
		pcf			= new WritableCellFormat(contFont, perFormat);//Porcentajes
	}
	
	/**
	 * <p>Informa del formato de objetos <b>date</b> (fechas) cargado actualmente
	 * en memoria.</p>
	 * @return
	 */
	public DateFormat getDateFormat(){
		if (isXlsOpen() && isWritable())
			return dateFormat;
		return null;
	}
	
	/**
	 * <p>Establece el formato para valores <b>date</b> (fechas).</p>
	 * No afecta a los campos ya editados en el Excel.
	 * @param df
	 */
	public void setDateFormat(DateFormat df){
		// A null format is ignored, and dcf is rebuilt with the current content font.
		if (df == null) return;
		dateFormat = df;
		//Update format.
		dcf = new WritableCellFormat(contFont, dateFormat);
	}
	
	
	
	/**
	 * <p>Añade la información suministrada en la posicion actual de la celda a todos los Efectos.<br>
	 * Si hay informacion en la celda se sobreescribirá dicha información. Si el cellformat es nulo, se utilizará
	 * el formato de contenido.<br>
	 * Admite un texto nulo, en cuyo caso dejará la celda vacia.</p>
	 * @param txt Informacion a insertar (Nula para vaciar la celda).
	 * @param cellFormat Formato de celda a aplicar.
	 * @param nextPosition Posicion en la que quedará el cursor.
	 * @throws Exception
	 */
	public void addText(String txt, WritableCellFormat cellFormat,int nextPosition) throws Exception{
		if (!isXlsOpen())
			throw new Exception("No hay ningún libro abierto.");
		if (!isWritable())
			throw new Exception("El libro esta abierto en modo solo lectura.");
		if (cellFormat == null) cellFormat = ccf;
		WritableSheet sh = getWritableSheet();
		// A null text writes an empty cell that still carries the format. This clears the previous
		// content while keeping the cell styled.
		if (txt == null){
			EmptyCell ec = new EmptyCell(col,row);
			ec.setCellFormat(cellFormat);
			sh.addCell(ec);
		}else{
			Label l = new Label(col,row,txt,cellFormat);
			sh.addCell(l);
			// Only text written with the title format widens its column, to the text length plus
			// 3. "Total" gives a width of 8. Other formats leave the width unchanged.
			if (cellFormat.equals(tcf)){//Si el tipo de celda es de titulos autoajusto el ancho al titulo+3
				sh.setColumnView(col, txt.length()+3);
			}
		}
		moveCursor(nextPosition);
	}
	
	/**
	 * <p>Añade la informacion suministrada en la celda especificada a todos los Efectos.<br>
	 * Si hay informacion en la celda se sobreescribirá dicha información. Si el cellformat es nulo, se utilizará
	 * el formato de contenido.<br>
	 * Admite un texto nulo, en cuyo caso dejará la celda vacia.</p>
	 * @param txt Informacion a insertar (Nula para vaciar la celda).
	 * @param cellFormat Formato de celda a aplicar.
	 * @param col Columna a la que acceder.
	 * @param row Fila a la que acceder.
	 * @throws Exception
	 */
	public void addText(String txt, int col, int row, WritableCellFormat cellFormat) throws Exception{
		// Positional overloads save the cursor, write with D_STAY, then restore it. After the call
		// the cursor is back where it was, not on the written cell. Both restore and target go
		// through setCursorLoc, so negative values end up as 0.
		int currentCol = this.col;
		int currentRow = this.row;
		setCursorLoc(col, row);
		addText(txt, cellFormat, D_STAY);
		setCursorLoc(currentCol, currentRow);
	}
	
	/**
	 * <p>Añade informacion en la posicion actual a todos los Efectos, con el formato indicado,
	 * sin mover el cursor.
	 * Si hay informacion en la celda se sobreescribirá dicha información.
	 * @param txt	Informacion a insertar.
	 * @param cellFormat Formato de celda a aplicar
	 * @throws Exception
	 */
	public void addText(String txt, WritableCellFormat cellFormat) throws Exception{
		this.addText(txt, cellFormat, D_STAY);
	}
	
	/**
	 * <p>Añade informacion en la posicion actual a todos los Efectos, con el formato de contenido,
	 * y mueve el cursor a la posicion indicada por nextposition.
	 * Si hay informacion en la celda se sobreescribirá dicha información.
	 * @param txt	Informacion a insertar.
	 * @param nextPosition Indica como se desplazara el cursor.
	 * @throws Exception
	 */
	public void addText(String txt, int nextPosition) throws Exception{
		this.addText(txt, null, nextPosition);
	}
	
	/**
	 * <p>Añade informacion a la celda especificada, con el formato de contenido,
	 * y devuelve el cursor a su posicion anterior.
	 * Si hay informacion en la celda se sobreescribirá dicha información.</p>
	 * @param txt Informacion a insertar.
	 * @param col Columna a la que acceder
	 * @param row Fila a la que acceder
	 */
	public void addText(String txt, int col, int row) throws Exception{
		this.addText(txt, col, row, null);
	}
	
	/**
	 * <p>Añade informacion en la posicion actual a todos los Efectos
	 * sin mover el cursor. <br>
	 * Formato de celda por defecto. <br>
	 * Si hay informacion en la celda se sobreescribirá dicha información.
	 * @Param txt Informacion a insertar.
	 */
	public void addText(String txt) throws Exception{
		this.addText(txt, null, D_STAY);
	}
	
	/**
	 * <p>Añade la información suministrada en la posicion actual a todos los Efectos,
	 * con el formato de numeros indicado.<br>
	 * Si hay informacion en la celda se sobreescribirá dicha información. Si el cellformat es nulo, se utilizará
	 * el formato de <b>int</b>.<br>
	 * Admite un numero nulo, en cuyo caso dejará la celda vacia.</p>
	 * @param number Informacion a insertar.
	 * @param cellFormat Formato de celda a aplicar.
	 * @param nextPosition	Indica como se desplazara el cursor.
	 * @throws Exception
	 */
	public void addNumber(Number number, WritableCellFormat cellFormat, int nextPosition) throws Exception{
		if (!isXlsOpen())
			throw new Exception("No hay ningún libro abierto.");
		if (!isWritable())
			throw new Exception("El libro esta abierto en modo solo lectura.");
		// Numbers default to the integer format "#0". The stored value keeps its decimals and only
		// the display is rounded, so 2.5 is stored as 2.5.
		if (cellFormat == null) cellFormat = getIntCellFormat();
		// A null number writes a formatted empty cell, whereas addDate throws on a null date.
		if (number == null)
		{
			EmptyCell ec = new EmptyCell(col,row);
			ec.setCellFormat(cellFormat);
			getWritableSheet().addCell(ec);
		}else{
			jxl.write.Number n = 
				new jxl.write.Number(col, row, number.doubleValue(), cellFormat);
			getWritableSheet().addCell(n);
		}
		moveCursor(nextPosition);
	}
	
	/**
	 * <p>Añade la información suministrada en la celda con la posicion especificada a todos los Efectos,
	 * con el formato de numeros indicado.<br>
	 * Si hay informacion en la celda se sobreescribirá dicha información. Si el cellformat es nulo, se utilizará
	 * el formato de <b>int</b>.<br>
	 * Admite un numero nulo, en cuyo caso dejará la celda vacia.</p>
	 * @param number Informacion a insertar (Nula para vaciar la celda).
	 * @param cellFormat Formato de celda a aplicar.
	 * @param col Columna a la que acceder
	 * @param row Fila a la que acceder
	 * @throws Exception
	 */
	public void addNumber(Number number, int col, int row, WritableCellFormat cellFormat) throws Exception{
		int currentCol = this.col;
		int currentRow = this.row;
		setCursorLoc(col, row);
		addNumber(number, cellFormat, D_STAY);
		setCursorLoc(currentCol, currentRow);
	}
	
	/**
	 * <p>Añade informacion en la posicion actual a todos los Efectos, con el formato indicado,
	 * sin mover el cursor.
	 * Si hay informacion en la celda se sobreescribirá dicha información.
	 * @param number	Informacion a insertar
	 * @param cellFormat Formato de celda a aplicar
	 * @throws Exception
	 */
	public void addNumber(Number number, WritableCellFormat cellFormat) throws Exception{
		this.addNumber(number, cellFormat, D_STAY);
	}
	
	/**
	 * <p>Añade informacion en la posicion actual a todos los Efectos, con el formato por defecto,
	 * y mueve el cursor a la posicion indicada por nextposition. Si hay informacion en la celda
	 * se sobreescribirá dicha información.
	 * @param number	Informacion a insertar
	 * @param nextPosition Indica como se desplazara el cursor.
	 * @throws Exception
	 */
	public void addNumber(Number number, int nextPosition) throws Exception{
		this.addNumber(number, null, nextPosition);
	}
	
	/**
	 * <p>Añade informacion a la celda especificada, con el formato por defecto,
	 * y devuelve el cursor a su posicion anterior. Si hay informacion en la celda
	 * se sobreescribirá dicha información.</p>
	 * @param number Informacion a insertar
	 * @param col Columna a la que acceder
	 * @param row Fila a la que acceder
	 */
	public void addNumber(Number number,int col, int row) throws Exception{
		this.addNumber(number, col, row, null);
	}
	
	/**
	 * <p>Añade informacion en la posicion actual a todos los Efectos
	 * sin mover el cursor. <br>
	 * Formato de celda por defecto. <br>
	 * Si hay informacion en la celda se sobreescribirá dicha información.
	 * @Param number Informacion a insertar
	 */
	public void addNumber(Number number) throws Exception{
		this.addNumber(number, null, D_STAY);
	}
	
	/**
	 * <p>Añade la información suministrada en la posicion actual a todos los Efectos,
	 * con el formato indicado. Si no hay formato se utilizará el de defecto,
	 * que es <b>dd/MM/yyyy</b>.
	 * Para cambiar ese formato <b>por defecto</b>, debe utilizarse <b>setDateFormat</b>
	 * Si hay informacion en la celda se sobreescribirá dicha información.<br>
	 * Si la fecha es nula lanza una excepcion.</p>
	 * @param date Informacion a insertar.
	 * @param cellFormat Formato de celda a aplicar.
	 * @param nextPosition	Indica como se desplazara el cursor.
	 * @throws Exception
	 */
	public void addDate(Date date,WritableCellFormat cellFormat,int nextPosition) throws Exception{
		if (!isXlsOpen())
			throw new Exception("No hay ningún libro abierto.");
		if (!isWritable())
			throw new Exception("El libro esta abierto en modo solo lectura.");
		// A null date throws instead of clearing the cell, unlike addText and addNumber.
		if (date == null)
			throw new Exception("No ha llegado ninguna fecha a escribir.");
		if (cellFormat == null) cellFormat = getDateCellFormat();
		DateTime d = new DateTime(col,row,date,cellFormat);
		getWritableSheet().addCell(d);
		moveCursor(nextPosition);
	}
	
	/**
	 * <p>Añade la información suministrada en la posicion de la celda especificada,
	 * para todos los Efectos, con el formato indicado.<br>
	 * Si hay informacion en la celda se sobreescribirá dicha información.<br>
	 * Si la fecha es nula lanza una excepcion.</p>
	 * @param date Informacion a insertar.
	 * @param col Columna a la que acceder
	 * @param row Fila a la que acceder
	 * @param cellFormat Formato de celda a aplicar.
	 * @throws Exception
	 */
	public void addDate(Date date, int col, int row, WritableCellFormat cellFormat) throws Exception{
		int currentCol = this.col;
		int currentRow = this.row;
		setCursorLoc(col, row);
		addDate(date, cellFormat, D_STAY);
		setCursorLoc(currentCol, currentRow);
	}
	
	/**
	 * <p>Añade informacion en la posicion actual a todos los Efectos, con el formato indicado,
	 * sin mover el cursor.
	 * Si hay informacion en la celda se sobreescribirá dicha información.
	 * @param date	Informacion a insertar
	 * @param cellFormat Formato de celda a aplicar
	 * @throws Exception
	 */
	public void addDate(Date date, WritableCellFormat cellFormat) throws Exception{
		this.addDate(date, cellFormat, D_STAY);
	}
	
	/**
	 * <p>Añade informacion en la posicion actual a todos los Efectos, con el formato por defecto,
	 * y mueve el cursor a la posicion indicada por nextposition. Si hay informacion en la celda
	 * se sobreescribirá dicha información.
	 * @param date	Informacion a insertar
	 * @param nextPosition Indica como se desplazara el cursor.
	 * @throws Exception
	 */
	public void addDate(Date date, int nextPosition) throws Exception{
		this.addDate(date, null, nextPosition);
	}
	
	/**
	 * <p>Añade informacion a la celda especificada, con el formato por defecto,
	 * y devuelve el cursor a su posicion anterior. Si hay informacion en la celda
	 * se sobreescribirá dicha información.</p>
	 * @param date Informacion a insertar
	 * @param col Columna a la que acceder
	 * @param row Fila a la que acceder
	 */
	public void addDate(Date date, int col, int row) throws Exception{
		this.addDate(date, col, row, null);
	}
	
	/**
	 * <p>Añade informacion en la posicion actual a todos los Efectos
	 * sin mover el cursor. <br>
	 * Formato de celda por defecto. <br>
	 * Si hay informacion en la celda se sobreescribirá dicha información.
	 * @Param date Informacion a insertar
	 */
	public void addDate(Date date) throws Exception{
		this.addDate(date, null, D_STAY);
	}
	
	/**
	 * <p>Intenta devolver el objeto de la celda indicada y despues desplaza el cursor
	 * segun lo indicado.<br>
	 * Si no consigue devolver el tipo original, lo devuelve como String.</p>
	 * @param col Columna a la que acceder
	 * @param row Fila a la que acceder
	 * @param nextPosition	Indica como se desplazara el cursor.
	 * @return
	 * @throws Exception
	 */
	public Object getObject(Integer col, Integer row, int nextPosition) throws Exception{
		if (!isXlsOpen()) throw new Exception("No hay ningún archivo excel abierto.");
		// A null column or row returns null before any sheet access, and the cursor is not moved.
		if (col==null || row==null) return null;
		Cell c = isWritable()?
				getWritableSheet().getCell(col, row) : getSheet().getCell(col,row);
		Object res = null;
		// Maps the cell type to a Java value. Dates come back as Date. Plain and formula numbers
		// come back as Double, because getValue() returns a double, so a cell holding 3 yields
		// 3.0. Empty cells give null. Anything else becomes its text with outer spaces trimmed,
		// e.g. " abc " gives "abc".
		if (CellType.DATE == c.getType())//Date solo puede ser cell, DateCell.
			res = ((DateCell) c).getDate();
		else if (CellType.DATE_FORMULA == c.getType())//DateFormula solo puede ser DateFormulaCell
			res = ((DateFormulaCell) c).getDate();
		else if (CellType.NUMBER == c.getType())//Number solo puede ser cell, NumberCell.
			res = ((NumberCell) c).getValue();
		else if (CellType.NUMBER_FORMULA == c.getType())//NumberFormula solo puede ser como Number, NumberFormulaCell
			res = ((NumberFormulaCell) c).getValue();
		else if (CellType.EMPTY == c.getType())
			res = null;
		else {
			res = c.getContents();
			if (res != null && ((String)res).length() > 0)
				res = ((String)res).trim();
		}
		// The cursor moves only after the value has been read, so the value always comes from the
		// position the call started at.
		moveCursor(nextPosition);
		return res;
	}
	
	/**
	 * <p>Intenta devolver el objeto especificado por la celda,
	 * <b>y mueve el cursor a la posicion indicada</b>.<br>
	 * Si no consigue devolver el tipo original, lo devuelve como String.</p>
	 * @param nextPosition Indica como se desplazara el cursor.
	 * @return
	 * @throws Exception
	 */
	public Object getObject(int nextPosition) throws Exception{
		return getObject(Integer.valueOf(col), Integer.valueOf(row), nextPosition);
	}
	
	/**
	 * <p>Intenta devolver el objeto de la celda indicada, <b>sin desplazar el cursor</b>.<br>
	 * Si no consigue devolver el tipo original, lo devuelve como String.</p>
	 * @param col Columna a la que acceder
	 * @param row Fila a la que acceder
	 * @return
	 * @throws Exception
	 */
	public Object getObject(Integer col, Integer row) throws Exception{
		return getObject(col, row, D_STAY);
	}
	
	/**
	 * <p>Intenta devolver el objeto especificado desde el cursor, pero <b>sin desplazarse</b>.
	 * Si no consigue devolver el tipo original, lo devuelve como String.
	 * @return
	 * @throws Exception
	 */
	public Object getObject() throws Exception{
		return getObject(Integer.valueOf(col), Integer.valueOf(row), D_STAY);
	}
	
	/**
	 * <p>Intenta devolver el objeto de comentario desde la celda actual, <b>sin desplazarlo</b>.<br>
	 * Finalmente devolverá el dato introducido como un String.</p>
	 * @return
	 * @throws Exception
	 */
	public String getString() throws Exception{
		Object res = getObject(Integer.valueOf(col), Integer.valueOf(row), D_STAY);
		return res != null?res.toString():"";
	}
	
	/**
	 * <p>Intenta devolver el objeto de comentario desde la posicion de celda indicada, <b>sin desplazarlo</b>.<br>
	 * Finalmente devolverá el dato introducido como un String.</p>
	 * @param col Columna a la que acceder
	 * @param row Fila a la que acceder
	 * @return
	 * @throws Exception
	 */
	public String getString(Integer col, Integer row) throws Exception{
		Object res = getObject(col, row, D_STAY);
		// An empty cell gives "" here instead of failing on null.
		return res != null?res.toString():"";
	}
	
	/**
	 * <p>Intenta devolver el objeto de comentario desde la celda actual, <b>y despues la
	 * posicion del cursor se desplazará segun lo indicado</b>.<br>
	 * Finalmente devolverá el dato introducido como un String.</p>
	 * @param nextPosition Indica como se desplazara el cursor.
	 * @return
	 * @throws Exception
	 */
	public String getString(int nextPosition) throws Exception{
		Object res = getObject(Integer.valueOf(col), Integer.valueOf(row), nextPosition);
		return res != null?res.toString():"";
	}
	
	/**
	 * <p>Intenta devolver el objeto de comentario desde la celda actual, <b>sin desplazarlo</b>.<br>
	 * Finalmente devolverá el valor como un entero, si fuera posible.</p>
	 * @return
	 * @throws Exception
	 */
	public Integer getInteger() throws Exception{
		// The cast requires a numeric cell, and a text cell throws ClassCastException here.
		// intValue() drops the fraction, so 2.9 gives 2 and -2.9 gives -2.
		Number res = (Number) getObject(Integer.valueOf(col), Integer.valueOf(row), D_STAY);
		return res!=null? Integer.valueOf(res.intValue()) : null;
	}
	
	/**
	 * <p>Intenta devolver el objeto de comentario desde la celda especificada, <b>sin desplazarlo</b>.<br>
	 * Finalmente devolverá el valor como un entero, si fuera posible.</p>
	 * @param col Columna a la que acceder
	 * @param row Fila a la que acceder
	 * @return
	 * @throws Exception
	 */
	public Integer getInteger(Integer col, Integer row) throws Exception{
		Number res = (Number) getObject(col, row, D_STAY);
		return res!=null? Integer.valueOf(res.intValue()) : null;
	}
	
	/**
	 * <p>Intenta devolver el objeto de comentario desde la celda actual, <b>y despues la
	 * posicion del cursor se desplazará segun lo indicado</b>.<br>
	 * Finalmente devolverá el dato como un entero si fuera posible.</p>
	 * @param nextPosition Indica como se desplazara el cursor.
	 * @return
	 * @throws Exception
	 */
	public Integer getInteger(int nextPosition) throws Exception{
		Number res = (Number) getObject(Integer.valueOf(col), Integer.valueOf(row), nextPosition);
		return res!=null? Integer.valueOf(res.intValue()) : null;
	}
	
	/**
	 * <p>Intenta devolver el objeto de comentario de la celda actual como Double,
	 * <b>sin desplazar el cursor</b>.</p>
	 * @return
	 * @throws Exception
	 */
	public Double getDouble() throws Exception{
		Number res = (Number) getObject(Integer.valueOf(col), Integer.valueOf(row), D_STAY);
		return res!=null? Double.valueOf(res.doubleValue()) : null;
	}
	
	/**
	 * <p>Intenta devolver el objeto de comentario desde la celda especificada, <b>sin desplazarlo</b>.<br>
	 * Finalmente devolverá el dato como un Double si fuera posible.</p>
	 * @param col Columna a la que acceder
	 * @param row Fila a la que acceder
	 * @return
	 * @throws Exception
	 */
	public Double getDouble(Integer col, Integer row) throws Exception{
		Number res = null;
		// Only this overload catches the ClassCastException from a non-numeric cell. It prints the
		// trace and returns null instead of throwing.
		try{
			res = (Number) getObject(col, row, D_STAY);
		}catch (ClassCastException e) {
			e.printStackTrace(System.err);
		}
		return res!=null? Double.valueOf(res.doubleValue()) : null;
	}
	
	/**
	 * <p>Intenta devolver el objeto de comentario Como Double. <b>Despues</b> la
	 * posicion del cursor se desplazará segun lo indicado</p>
	 * @param nextPosition Indica como se desplazara el cursor.
	 * @return
	 * @throws Exception
	 */
	public Double getDouble(int nextPosition) throws Exception{
		Number res = (Number) getObject(Integer.valueOf(col), Integer.valueOf(row), nextPosition);
		return res!=null? Double.valueOf(res.doubleValue()) : null;
	}
	
	/**
	 * <p>Obtiene la fecha especificada desde la celda indicada, y <b>despues</b> la
	 * posicion del cursor se desplazará segun lo indicado.<br>
	 * Si no se proporciona formato, se utilizará el por defecto (<b>dd/MM/yyyy</b>).</p>
	 * @param col Columna a la que acceder
	 * @param row Fila a la que acceder
	 * @param nextPosition Indica como se desplazara el cursor.
	 * @param format
	 * @return
	 * @throws Exception
	 */
	public Date getDate(Integer col, Integer row, int nextPosition, String format) throws Exception{
		Object o = getObject(col, row, nextPosition);
		if (o == null || o.toString().length() == 0) return null;
		Date res = null;
		// Only an exact java.util.Date skips parsing. Any other value is parsed from its text. A
		// numeric cell read as 45000.0 will not match dd/MM/yyyy, so the result is null.
		if (o.getClass().equals(Date.class))
			res = (Date) o;
		else{
			String fechaString = o.toString();
			SimpleDateFormat sdf = new SimpleDateFormat();
			// An invalid pattern is logged and replaced by DEFAULT_DATE_FORMAT rather than failing
			// the call. A null or empty pattern uses the default with no log entry.
			try{
				if (format == null || format.length() == 0) format = XlsFacade.DEFAULT_DATE_FORMAT;
				sdf.applyPattern(format);
			}catch (IllegalArgumentException ie){
				Utilidades.writeInLogs(Level.SEVERE, getClass(), "getDate", 
						"El patrón especificado para la fecha no cumple los requisitos, se utilizará el valor por defecto. Se recibió ["+format+"]");
				sdf.applyPattern(XlsFacade.DEFAULT_DATE_FORMAT);
			}
			// A text that does not fit the pattern is logged and the method returns null instead
			// of throwing.
			try{
				res = sdf.parse(fechaString);
			}catch (ParseException e) {
				Utilidades.writeInLogs(Level.SEVERE, getClass(), "getDate", "El formato de fecha esperado y el de la celda especificada no coinciden.");
			}
		}
		return res;
	}
	
	/**
	 * <p>Devuelve la fecha contenida en la celda, utilizando el formato por defecto.</p>
	 * @return
	 * @throws Exception
	 */
	public Date getDate() throws Exception{
		return getDate(Integer.valueOf(col), Integer.valueOf(row), D_STAY, XlsFacade.DEFAULT_DATE_FORMAT);
	}
	
	/**
	 * <p>Obtiene la fecha especificada desde la celda indicada,
	 * utilizando el formato por defecto.</p>
	 * @param col Columna a la que acceder
	 * @param row Fila a la que acceder
	 * @return
	 * @throws Exception
	 */
	public Date getDate(Integer col, Integer row) throws Exception{
		return getDate(col, row, D_STAY, XlsFacade.DEFAULT_DATE_FORMAT);
	}
	
	/**
	 * <p>Devuelve la fecha contenida en la celda actual, y <b>despues</b> la
	 * posicion del cursor se desplazará segun lo indicado.<br>
	 * utilizando el formato por defecto.</p>
	 * @param nextPosition
	 * @return
	 * @throws Exception
	 */
	public Date getDate(int nextPosition) throws Exception{
		return getDate(Integer.valueOf(col), Integer.valueOf(row), nextPosition, XlsFacade.DEFAULT_DATE_FORMAT);
	}
	
	/**
	 * <p>Obtiene la fecha especificada desde la celda indicada, y <b>despues</b> la
	 * posicion del cursor se desplazará segun lo indicado.<br>
	 * Si no se proporciona formato, se utilizará el por defecto (<b>dd/MM/yyyy</b>).</p>
	 * @param col Columna a la que acceder
	 * @param row Fila a la que acceder
	 * @param nextPosition Indica como se desplazara el cursor.
	 * @param format
	 * @return
	 * @throws Exception
	 */
	public Calendar getCalendar(Integer col, Integer row, int nextPosition, String format) throws Exception{
		Calendar c = null;
		Date d = getDate(col, row, nextPosition, format);
		// A null date, from an empty cell or a failed parse, gives a null Calendar rather than the
		// current time.
		if (d != null){
			c = Calendar.getInstance();
			c.setTime(d);
		}
		return c;
	}
	
	/**
	 * <p>Devuelve el calendar de la celda actual<br>
	 * utilizando el formato por defecto.</p>
	 * @return
	 * @throws Exception
	 */
	public Calendar getCalendar() throws Exception{
		Calendar c = null;
		Date d = getDate(Integer.valueOf(col), Integer.valueOf(row), D_STAY, XlsFacade.DEFAULT_DATE_FORMAT);
		if (d != null){
			c = Calendar.getInstance();
			c.setTime(d);
		}
		return c;
	}
	
	/**
	 * <p>Devuelve el calendar de la celda especificada<br>
	 * utilizando el formato por defecto.</p>
	 * @param col Columna a la que acceder
	 * @param row Fila a la que acceder
	 * @return
	 * @throws Exception
	 */
	public Calendar getCalendar(Integer col, Integer row) throws Exception{
		Calendar c = null;
		Date d = getDate(col, row, D_STAY, XlsFacade.DEFAULT_DATE_FORMAT);
		if (d != null){
			c = Calendar.getInstance();
			c.setTime(d);
		}
		return c;
	}
	
	/**
	 * <p>Devuelve el calendar de la celda actual, <b>despues</b> la<br>
	 * posicion del cursor se desplazará segun lo indicado.<br>
	 * utilizando el formato por defecto.</p>
	 * @param nextPosition
	 * @return
	 * @throws Exception
	 */
	public Calendar getCalendar(int nextPosition) throws Exception{
		Calendar c = null;
		Date d = getDate(Integer.valueOf(col), Integer.valueOf(row), nextPosition, XlsFacade.DEFAULT_DATE_FORMAT);
		if (d != null){
			c = Calendar.getInstance();
			c.setTime(d);
		}
		return c;
	}
	
	/**
	 * <p>Informa del nombre de la hoja activa actual.</p>
	 * @return
	 * @throws Exception
	 */
	public String getSheetName() throws Exception{
		return isWritable()?
				getWritableSheet().getName() :
					getSheet().getName();
	}
	
	/**
	 * <p>Informa del indice de la hoja activa actual</p>
	 * @return
	 * @throws Exception
	 */
	public int getSheetIndex() throws Exception{
		// Finds the active sheet by comparing its name with the book's sheet names in order. It
		// returns the first match, or -1 when the book has no sheets or the name is empty.
		String[] hojas = isWritable()?
				getWritableWorkbook().getSheetNames() :
					getWorkbook().getSheetNames();
		if (hojas == null || hojas.length == 0) return -1;
		String active = getSheetName();
		if (active == null || active.length() == 0) return -1;
		int ix = -1;
		for (int i = 0; i < hojas.length; i++) {
			if (hojas[i].equals(active)){
				ix = i; break;
			}
		}
		Arrays.fill(hojas, null);hojas = null;
		return ix;
	}
	
	/**
	 * <p>Informa del nombre de la hoja del indice indicado.</p>
	 * @param index
	 * @return
	 * @throws Exception
	 */
	public String getSheetName(int index) throws Exception{
		// Reads the name by switching to the requested sheet and switching back by name. As a side
		// effect the cursor ends at (0,0). The index is clamped by setSheet, so an out-of-range
		// index returns the first or last sheet's name.
		String name = null;
		if (isWritable()){
			String activeName = getWritableSheet().getName();
			name = setWritableSheet(index).getName();
			setWritableSheet(activeName);
		}else{
			String activeName = getSheet().getName();
			name = setSheet(index).getName();
			setSheet(activeName);
		}
		return name;
	}
	
	/**
	 * <p>Informa del indice de una hoja dado su nombre</p>
	 * @param name
	 * @return
	 * @throws Exception
	 */
	public int getSheetIndex(String name) throws Exception{
		// A null or empty name gives -1 without reading the sheet list. Otherwise the result is
		// the 0-based position of the first sheet with exactly that name, or -1 if none matches.
		if (name == null || name.length() == 0) return -1;
		String[] hojas = isWritable()?
				getWritableWorkbook().getSheetNames() :
					getWorkbook().getSheetNames();
		if (hojas == null || hojas.length == 0) return -1;
		int ix = -1;
		for (int i = 0; i < hojas.length; i++) {
			if (hojas[i].equals(name)){
				ix = i; break;
			}
		}
		Arrays.fill(hojas, null);hojas = null;
		return ix;
	}
	
	/**
	 * <p>Encuentra la primera celda que tenga el contenido indicado en la hoja
	 * activa. Finalmente devuelve la columna y fila como array [col,row].<br>
	 * En caso de no encontrarla devolverá null.</p>
	 * @param value
	 * @return
	 * @throws Exception
	 */
	public Integer[] findCell(String value) throws Exception{
		if (!isXlsOpen()) return null;
		// Delegates to jxl's findCell on the active sheet and returns {column, row}, both 0-based,
		// or null when no cell matches.
		Cell c = isWritable()?
				getWritableSheet().findCell(value):
					getSheet().findCell(value);
		Integer[] res = null;
		if (c != null)
			res = new Integer[]{c.getColumn(),c.getRow()};
		return res;
	}
	
	/**
	 * <p>Obtiene la columna dentro de la fila indicada, cuyo contenido textual
	 * coincide con value.
	 * @param row
	 * @param value
	 * @return Devolverá la primera columna que coincida
	 * @throws Exception
	 */
	public Integer findColOnRow(int row, String value) throws Exception{
		if (!isXlsOpen()) return null;
		Integer res = null;
		Cell[] cells = isWritable()?
							getWritableSheet().getRow(row) :
								getSheet().getRow(row);
		for (Cell c : cells) {
			// Compares the displayed text exactly, including case and spaces. A null value never
			// matches. The leftmost match wins.
			if (c.getContents().equals(value)){
				res = c.getColumn(); break;
			}
		}
		return res;
	}
	
	/**
	 * <p>Obtiene la columna empezando por la derecha dentro de la fila indicada, cuyo contenido textual
	 * coincide con value.
	 * @param row
	 * @param value
	 * @return Devolverá la columna
	 * @throws Exception
	 */
	public Integer findInverseColOnRow(int row, String value) throws Exception{
		Integer res = null;
		Cell[] cells = isWritable()?
							getWritableSheet().getRow(row) :
								getSheet().getRow(row);
		Cell c;
		// Scans from the last cell of the row back to the first, so the rightmost match wins.
		for (int i = cells.length-1; i >= 0; i--) {
			c = cells[i];
			if (c.getContents().equals(value)){
				res = c.getColumn(); break;
			}
		}
		return res;
	}
	
	/**
	 * <p>Obtiene un array con las columnas que cuya celda coincide con el valor
	 * indicado.</p>
	 * @param row
	 * @param value
	 * @return
	 * @throws Exception
	 */
	public Integer[] findColsOnRow(int row, String value) throws Exception{
		if (!isXlsOpen()) return null;
		List<Integer> res = new ArrayList<Integer>();
		Cell[] cells = isWritable()?
							getWritableSheet().getRow(row) :
								getSheet().getRow(row);
		// Collects every matching column from left to right. No match gives an empty array, not
		// null.
		for (Cell c : cells) {
			if (c.getContents().equals(value)){
				res.add(Integer.valueOf(c.getColumn()));
			}
		}
		return res.toArray(new Integer[res.size()]);
	}
	
	/**
	 * <p>Obtiene la fila dentro de la columna indicada, cuyo contenido coincide
	 * con value.
	 * @param col
	 * @param value
	 * @return Devolverá la fila
	 * @throws Exception
	 */
	public Integer findRowOnCol(int col,String value) throws Exception{
		if (!isXlsOpen()) return null;
		Integer res = null;
		Cell[] cells = isWritable()?
				getWritableSheet().getColumn(col) :
				getSheet().getColumn(col);
		for (Cell c : cells) {
			if (c.getContents().equals(value)){
				res = c.getRow(); break;
			}	
		}
		return res;
	}
	
	/**
	 * <p>Obtiene la fila dentro de la columna indicada, cuyo contenido coincide
	 * con value.
	 * @param col
	 * @param value
	 * @return
	 * @throws Exception
	 */
	public Integer findRowOnCol(int col,Number value) throws Exception{
		if (!isXlsOpen()) return null;
		Integer res = null;
		Cell[] cells = isWritable()?
				getWritableSheet().getColumn(col) :
				getSheet().getColumn(col);
		for (Cell c : cells) {
			// Only plain NUMBER cells are compared, so formula results are skipped. The comparison
			// is exact on doubles, so an Integer 1 matches a cell holding 1.0.
			if (c.getType().equals(CellType.NUMBER))
				if (value.doubleValue() == ((NumberCell)c).getValue()){
					res = c.getRow(); break;
				}
		}
		return res;
	}
		
	/**
	 * <p>Obtiene la fila dentro de la columna indicada, cuyo contenido coincide
	 * con value.
	 * @param col
	 * @param value
	 * @return
	 * @throws Exception
	 */
	public Integer findRowOnCol(int col,Date value) throws Exception{
		if (!isXlsOpen()) return null;
		Integer res = null;
		Cell[] cells = isWritable()?
				getWritableSheet().getColumn(col) :
					getSheet().getColumn(col);
		for (Cell c : cells) {
			// Only DATE cells are compared, and Date.equals also compares the time part, so a date
			// with a different time of day does not match.
			if (c.getType().equals(CellType.DATE))
				if (((DateCell)c).getDate().equals(value)){
					res = c.getRow(); break;
				}
		}
		return res;
	}
	
	/**
	 * <p>Obtiene la fila empezando por el final dentro de la columna indicada, cuyo contenido coincide
	 * con value.
	 * @param col
	 * @param value
	 * @return Devolverá la fila
	 * @throws Exception
	 */
	public Integer findInverseRowOnCol(int col,String value) throws Exception{
		if (!isXlsOpen()) return null;
		Integer res = null;
		Cell[] cells = isWritable()?
				getWritableSheet().getColumn(col) :
					getSheet().getColumn(col);
		Cell c;
		// Scans from the bottom of the column upward, so the lowest matching row wins.
		for (int i = cells.length-1; i >= 0; i--) {
			c = cells[i];
			if (c.getContents().equals(value)){
				res = c.getRow(); break;
			}	
		}
		return res;
	}
	
	/**
	 * <p>Devuelve en que fila empieza el primer espacio vacio de cierta columna.</p>
	 * @param col
	 * @return
	 * @throws Exception
	 */
	public Integer findFirstRowEmpty(int col) throws Exception{
		if (!isXlsOpen()) return null;
		Cell[] column = isWritable()?
							getWritableSheet().getColumn(col) : getSheet().getColumn(col);
		// Walks back from the last cell of the column over blank cells and returns the index just
		// after the last cell with content. With 10 cells whose indices 7 to 9 are blank, it
		// returns 7. If the last cell has content, it returns the array length.
		int i = column.length-1;
		if (i >= 0 && (column[i].getContents() == null || column[i].getContents().length() <= 0))
			while(i >= 0 && (column[i].getContents() == null || column[i].getContents().length() == 0)) i--;
		i++;
		return i;
	}
	
	/**
	 * <p>Devuelve en que columna empieza el primer espacio vacio de cierta fila.</p>
	 * @param row
	 * @return
	 * @throws Exception
	 */
	public Integer findFirstColEmpty(int row) throws Exception{
		if (!isXlsOpen()) return null;
		Cell[] rows = isWritable()?
				getWritableSheet().getRow(row) : getSheet().getRow(row);
		// Same walk as findFirstRowEmpty, applied to the cells of a row. It returns the first
		// column after the last one with content.
		int i = rows.length - 1;
		if (i >= 0 && (rows[i].getContents() == null || rows[i].getContents().length() <= 0))
			while(i >= 0 && (rows[i].getContents() == null || rows[i].getContents().length() == 0)) i--;
		i++;
		return i;
	}
		
	/**
	 * <p>Devuelve el nombre de la columna en excel para el indice suministrado.<br>
	 * Por ejemplo, columna 27 es "AB". 0 retorna "A"</p>
	 * 
	 * @param index
	 * @return
	 */
	public String getColumnName(int index) throws Exception{
		// Column indices are 0-based, so 0 gives "A", 26 gives "AA" and 27 gives "AB".
		if (index < 0)
			throw new Exception("Indice de columna inferior a 0.");
		return CellReferenceHelper.getColumnReference(index);
	}
	
	/**
	 * <p>Devuelve el nombre de la celda en excel para el indice de columna y fila suministrados</p>
	 * 
	 * @param col Indice de columna
	 * @param row Indice de fila
	 * @return
	 */
	public String getCellName(int col, int row) throws Exception{
		// Both indices are 0-based, so (0,0) gives "A1" and (27,4) gives "AB5".
		if (col < 0)
			throw new Exception("índice de columna inferior a 0.");
		if (row < 0)
			throw new Exception("índice de fila inferior a 0.");
		return CellReferenceHelper.getCellReference(col, row);
	}
	
	/**
	 * <p>Devuelve el nombre de la celda en excel para la posicion del cursor</p>
	 * 
	 * @return
	 */
	public String getCellName() throws Exception{
		if (!isXlsOpen())
			throw new Exception("No hay ningún libro abierto.");
		return getCellName(col, row);
	}
	
	/**
	 * <p>Devuelve un array que contiene la columna indicada.</p>
	 * @param index
	 * @return
	 */
	public Cell[] getColumn(int index) throws Exception{
		return isWritable() ? 
				getWritableSheet().getColumn(index) : 
				getSheet().getColumn(index);
	}
	
	/**
	 * <p>Devuelve un array que contiene la fila indicada.</p>
	 * @param index
	 * @return
	 */
	public Cell[] getRow(int index) throws Exception{
		return isWritable() ? 
				getWritableSheet().getRow(index) : 
				getSheet().getRow(index);
	}
	
	/**
	 * <p>Establece el tamaño de una columna en referencia a la cantidad
	 * maxima de caracteres que cabe en ella.</p>
	 * @param col
	 * @param width
	 */
	public void setColumnWidth(int col, int width) throws Exception{
		// Does nothing silently on a read-only book. The width is passed to jxl's setColumnView as
		// a number of characters.
		if (!isXlsOpen() || !isWritable()) return;
		getWritableSheet().setColumnView(col, width);
	}
	
	/**
	 * <p>Establece el tamaño de la columna en referencia a la max. cant.
	 * de Caracteres que cabe en ella. Utiliza el cursor.</p>
	 * @param width
	 */
	public void setColumnWidth(int width) throws Exception{
		setColumnWidth(col, width);
	}
	
	/**
	 * <p>Une las celdas especificadas con las coordenadas empleadas.</p>
	 * @param iniCol columna superior izda.
	 * @param iniRow fila superior izda.
	 * @param endCol columna inferior dcha.
	 * @param endRow fila inferior dcha.
	 */
	public void mergeCells(int iniCol, int iniRow, int endCol, int endRow) throws Exception{
		if (!isXlsOpen()) throw new Exception("No hay ningún libro abierto.");
		if (!isWritable()) throw new Exception("El libro esta abierto en modo lectura.");
		// The arguments are passed as top-left column and row, then bottom-right column and row,
		// in the order jxl's mergeCells takes them.
		getWritableSheet().mergeCells(iniCol, iniRow, endCol, endRow);
	}
	
	/**
	 * <p>Une las celdas especificadas con la cadena indicada sin blanco inclusive.<br>
	 * Es el formato usual pero sin espacio, por ejemplo: AC1:D12</p>
	 * @param range
	 */
	public void mergeCells(String range) throws Exception{
		if (range == null || range.length() == 0 || !range.contains(":"))
			throw new Exception("El rango es invalido.");
		// Only the parts before and after the first colon are used. "B2:D4" becomes columns 1 to 3
		// and rows 1 to 3.
		String[] rangeSplit = range.split(":");
		int iniCol = CellReferenceHelper.getColumn(rangeSplit[0]);
		int iniRow = CellReferenceHelper.getRow(rangeSplit[0]);
		int endCol = CellReferenceHelper.getColumn(rangeSplit[1]);
		int endRow = CellReferenceHelper.getRow(rangeSplit[1]);
		mergeCells(iniCol, iniRow, endCol, endRow);
	}
	
	/**
	 * <p>Inmobiliza el panel en la posicion indicada.</p>
	 * @param col Columna donde queda la celda inicial.
	 * @param row Fila donde queda la celda inicial.
	 */
	public void inmobilizePanel(int col, int row) throws Exception{
		// Does nothing silently on a read-only book. On a writable one it applies the freeze to
		// the active writable sheet.
		if (!isXlsOpen() || !isWritable()) return;
		SheetSettings shSet = getWritableSheet().getSettings();
		shSet.setHorizontalFreeze(col);
		shSet.setVerticalFreeze(row);
	}
	
	/**
	 * <p>Inmobiliza el panel en la posicion col y row, en la hoja indicada. Al terminar
	 * devuelve el cursor a la hoja que hubiera antes de llamar a la funcion.</p>
	 * @param sheet Nombre de la hoja a congelar.
	 * @param col Columna donde queda la celda inicial.
	 * @param row Fila donde queda la celda inicial.
	 */
	public void inmobilizePanel(String sheet, int col, int row) throws Exception{
		// Saves the active sheet's name and selects it again at the end, which also resets the
		// cursor to (0,0).
		if (!isXlsOpen() || !isWritable()) return;
		String actualSheet = getWritableSheet().getName();
		if (setWritableSheet(sheet) != null) inmobilizePanel(col, row);
		setWritableSheet(actualSheet);
	}
	
	/**
	 * <p>Inmobiliza el panel en la posicion col y row, en la hoja indicada. Al terminar
	 * devuelve el cursor a la hoja que hubiera antes de llamar a la funcion.</p>
	 * @param sheetIndex Indice de la hoja a congelar.
	 * @param col Columna donde queda la celda inicial.
	 * @param row Fila donde queda la celda inicial.
	 */
	public void inmobilizePanel(int sheetIndex, int col, int row) throws Exception{
		if (!isXlsOpen() || !isWritable()) return;
		String actualSheet = getWritableSheet().getName();
		if (setWritableSheet(sheetIndex) != null) inmobilizePanel(col, row);
		setWritableSheet(actualSheet);
	}
	
	/**Inmobiliza el panel en la posicion del cursor.*/
	public void inmobilizePanel() throws Exception{
		inmobilizePanel(col, row);
	}
	
	/**
	 * <p>Rellena las celdas indicadas con el valor que coincida con el formato
	 * de celdas. Para eso hay que utilizar [<b>addTEXT,Number,...</b>].<br>
	 * Si el valor es nulo lanza una excepcion.</p>
	 * @param range Rango de celdas. Formato String A1:B2
	 * @param val Informacion a insertar.
	 */
	public void fillRange(String range,Object val) throws Exception{
		if (range == null || range.length()==0 || !range.contains(":"))
			throw new Exception("El rango es invalido.");
		// Same parsing as mergeCells(String). "A1:B2" becomes columns 0 to 1 and rows 0 to 1.
		String[] rangeSplit = range.split(":");
		int iniCol = CellReferenceHelper.getColumn(rangeSplit[0]);
		int iniRow = CellReferenceHelper.getRow(rangeSplit[0]);
		int endCol = CellReferenceHelper.getColumn(rangeSplit[1]);
		int endRow = CellReferenceHelper.getRow(rangeSplit[1]);
		fillRange(iniCol, iniRow, endCol, endRow, val);
	}
	
	/**
	 * <p>Rellena las celdas indicadas con el valor que coincida con el formato
	 * de celdas. Para eso hay que utilizar [<b>addTEXT,Number,...</b>].
	 * Si el valor es nulo lanza una excepcion.</p>
	 * @param iniCol Columna inicial sup.izq.
	 * @param iniRow Fila inicial sup.izq.
	 * @param endCol Columna final inf.dere.
	 * @param endRow Fila final inf.dere.
	 * @param val Informacion a insertar.
	 */
	public void fillRange(int iniCol, int iniRow, int endCol, int endRow, Object val) throws Exception{
		if (!isXlsOpen()) 	throw new Exception("No hay ningún libro abierto.");
		if (!isWritable())	throw new Exception("No hay ninguna hoja abierta en modo escritura.");
		if (val == null)	throw new Exception("No hay valor con el que rellenar.");
		// Fills the rectangle column by column with both ends inclusive, so "A1:B2" writes 4
		// cells. A start greater than its end writes nothing in that direction. Each cell goes
		// through a positional overload, so the cursor is left unchanged.
		for (int curCol = iniCol; curCol<=endCol; curCol++)
			for (int curRow = iniRow; curRow<=endRow; curRow++)
				if (val.getClass().equals(Date.class))
					addDate((Date)val, curCol, curRow);
				else if (val.getClass().getSuperclass().equals(Number.class))
					addNumber((Number)val, curCol, curRow);
				else
					addText(val.toString(), curCol, curRow);
	}
}
