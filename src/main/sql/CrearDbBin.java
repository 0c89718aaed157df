import java.io.FileInputStream;
import java.io.OutputStream;

import org.h2.security.SHA256;
import org.h2.store.FileStore;
import org.h2.store.FileStoreOutputStream;

/**
 * Genera lib/db.bin a partir del script SQL del esquema, en el formato que lee
 * DBServer.createDatabase: FileStore de H2 cifrado con AES y comprimido con LZF.
 *
 * Uso (desde la raiz del proyecto):
 *   java -cp ~/.m2/repository/com/h2database/h2/1.3.176/h2-1.3.176.jar src/main/sql/CrearDbBin.java src/main/sql/emr.sql lib/db.bin
 */
public class CrearDbBin {

	public static void main(String[] args) throws Exception {
		new java.io.File(args[1]).delete();
		byte[] key = SHA256.getKeyPasswordHash("emr_script", "<script-password>".toCharArray());
		FileStore store = FileStore.open(null, args[1], "rw", "AES", key);
		store.init();
		OutputStream out = new FileStoreOutputStream(store, null, "LZF");
		FileInputStream in = new FileInputStream(args[0]);
		in.transferTo(out);
		in.close();
		out.close();
	}
}
