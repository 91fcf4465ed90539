/*
 * Reads the named file into a byte array sized by the file's length on disk, opening and closing a
 * stream on each call.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ResourceManager {

	public static byte[] getByteFile(String name) throws IOException {
		byte[] b = new byte[(int) (new File(name)).length()];
		FileInputStream fis=new FileInputStream(name);
		fis.read(b);
		fis.close();
		return b;
	}
	
}
