/*
 * Keeps named byte arrays in a Hashtable and persists them to a file named "repository" in the
 * working directory. The file is a zip archive encrypted with a 64-bit block cipher built from
 * 16-bit addition, XOR and multiplication modulo 65537. The key is derived in the constructor,
 * existing data is read from the file, and each change rewrites the whole file. A mail queue on
 * top keeps messages under the keys mail0 to mail9, read in order through a shared cursor.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Repository {
  private static final int ROUNDS=8;                          //number of rounds
  private static final int BLOCK_SIZE=8;                      //block size in bytes
  private static final int KEY_LENGTH=16;                     //user key length in bytes
  /**
   * Six subkeys per round plus four for the output step: 6*8+4 = 52.
   */
  private static final int INTERNAL_KEY_LENGTH=6*ROUNDS+4;    //number of subkeys
 
  private short ks[] = new short[INTERNAL_KEY_LENGTH]; //encryption key
  private short dks[] = new short[INTERNAL_KEY_LENGTH];//decryption key

  private Hashtable data = new Hashtable();

  /**
   * Loads any existing file, then stores a "default" entry, which also writes the file back out.
   */
  public Repository() throws Exception {
    this("CHANGE_ME_PASSPHRASE");
    readRepository();
    addData("default","default".getBytes());
  }

  private Repository(String passwd) throws Exception {
    // The SHA-1 digest is 20 bytes; makeKey reads only the first 16.
    MessageDigest md = MessageDigest.getInstance("SHA"); //Secure Hash
    makeKey(md.digest(passwd.getBytes()));
    invertKey();
  }

  private Repository(byte[] _key) {
    makeKey(_key);
    invertKey();
  }

  private void makeKey(byte[] _user_key) {
    short[] Z = ks;
    int offset, base;

    // Key expansion: the user key is expanded to 52 16-bit subkeys. The
    // first eight are taken directly from the user key; each following
    // group of eight is obtained by rotating the previous 128 bits left
    // by 25 bits.
    for (offset = 0; offset != 8; offset++) {
      // Each of the first eight subkeys packs two key bytes big-endian, e.g. bytes 0x12 and 0x34
      // give 0x1234.
      Z[offset] = (short)((((_user_key[offset << 1] & 0xFF) << 8)|
                           (_user_key[(offset << 1) + 1] & 0xFF)));
    }

    offset = 0;
    base = 0;
    // Each new subkey joins the low 7 bits of one word with the high 9 bits of the next word in
    // the previous group; the first pass writes Z[8] from Z[1] and Z[2]. When offset reaches 8,
    // base moves up by eight and offset wraps to 0.
    for (int i = 8; i != INTERNAL_KEY_LENGTH; i++) {
      offset++;
      // the masks implement % 8 inside the current group of eight subkeys
      Z[offset + 7 + base] =
        (short)((Z[(offset & 7) + base] << 9)|
                (Z[((offset + 1) & 7) + base]
                 >>> 7 & 0x01ff));
      base += offset & 8;
      offset &= 7;
    }

  }

  /**
   * Builds the decryption subkeys in reverse round order: multiplicative subkeys become inverses
   * mod 65537, additive ones are negated, and the two additive keys trade places in the middle
   * rounds only.
   */
  private void invertKey() {
    int j;
    int i = 4;
    short t1, t2, t3;
    short[] Z = ks;
    short[] I = new short[INTERNAL_KEY_LENGTH];
    int offset = INTERNAL_KEY_LENGTH-1;

    // inverse of the output transformation
    t2 = inv(Z[0]);
    t3 = (short)-Z[1];
    t1 = (short)-Z[2];
    // The array is filled from its end, so these land in dks[48..51], giving the last decryption
    // step the inverses of Z[0..3].
    I[offset--] = inv(Z[3]);
    I[offset--] = t1;
    I[offset--] = t3;
    I[offset--] = t2;

    // remaining rounds, taken from the encryption subkeys in reverse order
    for (j = 1; j < ROUNDS; j++) {
      I[offset--] = Z[i + 1];
      I[offset--] = Z[i];

      I[offset--] = inv(Z[i + 5]);
      I[offset--] = (short)-Z[i + 3];
      I[offset--] = (short)-Z[i + 4];
      I[offset--] = inv(Z[i + 2]);
      i += 6;
    }

    // first round
    I[offset--] = Z[i + 1];
    I[offset--] = Z[i];

    I[offset--] = inv(Z[i + 5]);
    I[offset--] = (short)-Z[i + 4];
    I[offset--] = (short)-Z[i + 3];
    I[offset--] = inv(Z[i + 2]);

    System.arraycopy(I, 0, dks, 0, INTERNAL_KEY_LENGTH);
  }

  /**
   * Encrypts the 8 bytes at text_offset into _ct at ct_offset, reading four big-endian 16-bit
   * words and using all 52 subkeys of ks in order.
   */
  private void blockEncrypt(byte[] _text, int text_offset, byte[] _ct, int ct_offset) {
    short x1, x2, x3, x4, t1, t2, d2;
    short[] ZZ = ks;
    int k = 0;
    int round = ROUNDS;

    // data block = 4 16-bit input text subblocks x1-x4

    // load data block
    x1 = (short)(((_text[text_offset++] & 0xFF) << 8)              
                  | (_text[text_offset++] & 0xFF));
    x2 = (short)(((_text[text_offset++] & 0xFF) << 8)              
                  | (_text[text_offset++] & 0xFF));
    x3 = (short)(((_text[text_offset++] & 0xFF) << 8)              
                  | (_text[text_offset++] & 0xFF));
    x4 = (short)(((_text[text_offset++] & 0xFF) << 8)              
                  | (_text[text_offset] & 0xFF));

    do {
      // 8 rounds of calculation on 1-4
      x1 = mul(x1, ZZ[k++]);
      x2 += ZZ[k++];
      x3 += ZZ[k++];
      x4 = mul(x4, ZZ[k++]);
      t2 = x3;

      x3 ^= x1;
      x3 = mul(x3, ZZ[k++]);
      t1 = x2;

      x2 ^= x4;
      x2 += x3;
      x2 = mul(x2, ZZ[k++]);
      d2 = (short)(x2+x3);

      x1 ^= x2;
      x4 ^= d2;
      x2 ^= t2;
      x3 = (short)(d2 ^ t1);
    } while (--round > 0);

    // round 9 calculation on 1-4
    x1 = mul(x1, ZZ[k++]);
    x3 += ZZ[k++];
    x2 += ZZ[k++];
    x4 = mul(x4, ZZ[k]);

    // write ciphertext block
    // x1-x4, shifted back into their proper order

    _ct[ct_offset++] = (byte)(x1 >>> 0x08);
    _ct[ct_offset++] = (byte)(x1 >>> 0);

    d2 = x3;
    _ct[ct_offset++] = (byte)(d2 >>> 8);
    _ct[ct_offset++] = (byte)(d2);

    x3 = x2;
    _ct[ct_offset++] = (byte)(x3 >>> 8);
    _ct[ct_offset++] = (byte)(x3);

    _ct[ct_offset++] = (byte)(x4 >>> 0x08);
    _ct[ct_offset] = (byte)(x4 >>> 0);
  }

  /**
   * Same steps as blockEncrypt; only the subkey table differs, since dks already holds the
   * inverted keys.
   */
  private void blockDecrypt(byte[] _text, int text_offset, byte[] _pt, int pt_offset) {
    short x1, x2, x3, x4, t1, t2, d2;
    short[] ZZ = dks;
    int k = 0;
    int round = ROUNDS;

    // data block = 4 16-bit ciphertext subblocks x1-x4

    // read ciphertext block and arrange by vector register
    x1 = (short)(((_text[text_offset++] & 0x00FF) << 8) 
                 | ((_text[text_offset++] & 0x00FF)));
    x2 = (short)(((_text[text_offset++] & 0x00FF) << 8) 
                 | ((_text[text_offset++] & 0x00FF)));
    x3 = (short)(((_text[text_offset++] & 0x00FF) << 8) 
                 | ((_text[text_offset++] & 0x00FF)));
    x4 = (short)(((_text[text_offset++] & 0x00FF) << 8) 
                 | ((_text[text_offset] & 0x00FF))); 

    do {
      // 8 rounds of calculation on 1-4
      x1 = mul(x1, ZZ[k++]);
      x2 += ZZ[k++];
      x3 += ZZ[k++];
      x4 = mul(x4, ZZ[k++]);
      t2 = x3;

      x3 ^= x1;
      x3 = mul(x3, ZZ[k++]);
      t1 = x2;

      x2 ^= x4;
      x2 += x3;
      x2 = mul(x2, ZZ[k++]);
      d2 = (short)(x2+x3);

      x1 ^= x2;
      x4 ^= d2;
      x2 ^= t2;
      x3 = (short)(d2 ^ t1);
    } while (--round > 0);

    // round 9 calculation on 1-4
    x1 = mul(x1, ZZ[k++]);
    x3 += ZZ[k++];
    x2 += ZZ[k++];
    x4 = mul(x4, ZZ[k]);

    // write plaintext block and arrange by vector register
    // x1-x4, shifted back into their proper order

    _pt[pt_offset++] = (byte)(x1 >>> 0x08);
    _pt[pt_offset++] = (byte)(x1 >>> 0);

    d2 = x3;
    _pt[pt_offset++] = (byte)(d2 >>> 0x08);
    _pt[pt_offset++] = (byte)(d2 >>> 0);

    x3 = x2;
    _pt[pt_offset++] = (byte)(x3 >>> 0x08);
    _pt[pt_offset++] = (byte)(x3 >>> 0);

    _pt[pt_offset++] = (byte)(x4 >>> 0x08);
    _pt[pt_offset] = (byte)(x4 >>> 0);
  }

  // mul(a, b): returns a*b mod 0x10001, where "0" is taken to mean 0x10000.

  private static short mul(int a, int b) {
    a &= 0xFFFF;
    b &= 0xFFFF;
    if (a!=0)
      if (b!=0) {
        // The product can pass the int sign bit, but the unsigned shift and mask still split it
        // into low and high halves; low minus high, plus one on borrow, is the remainder. Example:
        // 0x8000*4 = 0x20000 gives 0 - 2 + 1 = -1, that is 65535, matching 131072 mod 65537.
        int p = a*b;
        b = p & 0xFFFF;

        a = p >>> 16;

        return (short)(b - a + (b < a ? 1 : 0));
      } else {
        // With b standing for 65536, a*65536 mod 65537 equals 1 - a; mul(0,0) gives 1.
        return (short)(1-a); // B is actually 0 here
      }
    else
      return (short)(1-b); // A is actually 0 here
  }


  // inv(x): returns the multiplicative inverse of x mod 0x10001.

  private static short inv(short _x) {
    // Extended Euclid on 65537 and x, with t0 and t1 as running coefficients; e.g. inv(2) finds t1
    // = 32768 and y = 1, returning 1 - 32768, that is 32769, and 2*32769 mod 65537 = 1.
    int t1, t0; 
    int q, y; 

    int x = _x & 0xFFFF;

    if (x<=1) return (short)x; // 0 and 1 are self-inverse
    t1 = 0x10001 / x; // since x >= 2, this fits into 16 bits
    y = 0x10001 % x;
    if (y==1)
      return (short)(1-t1);

    t0 = 1;
    do {
      q = x / y;
      x %= y;
      t0 += q*t1;
      if (x==1) return (short)t0;
      q = y / x;
      y %= x;
      t1 += q*t0;
    } while (y != 1);
    return (short)(1-t1);
  }

  public byte[] encrypt(byte[] _plain_text) {
    /* Pad the cleartext to a length that is divisable by BLOCK_SIZE */
    int paddingLength = (BLOCK_SIZE - (_plain_text.length + 1) % BLOCK_SIZE) % BLOCK_SIZE;

    byte[] paddedText = new byte[_plain_text.length + 1 + paddingLength];

    byte[] cipherText = new byte[paddedText.length];

    /*
     * Set the first byte of the padded cleartext to be the number of padding
     * bytes, followed by the cleartext itself.
     */
    paddedText[0] = (byte)paddingLength;
    System.arraycopy(_plain_text, 0, paddedText, 1, _plain_text.length);

    for (int i = 0; i < paddedText.length / BLOCK_SIZE; i++) {
      blockEncrypt(paddedText, i * BLOCK_SIZE, cipherText, i * BLOCK_SIZE);
    }
    return (cipherText);
  }

  public byte[] decrypt(byte[] _cipher_text) throws NegativeArraySizeException, ArrayIndexOutOfBoundsException {
    byte[] paddedText = new byte[_cipher_text.length];

    for (int i = 0; i < _cipher_text.length / BLOCK_SIZE; i++) {
      blockDecrypt(_cipher_text, i * BLOCK_SIZE, paddedText, i * BLOCK_SIZE);
    }

    /*
     * Get rid of any padding appended to the cleartext on encryption; a padding count that
     * encrypt cannot write means the data is not this repository's.
     */
    if (paddedText[0]<0 || paddedText[0]>=BLOCK_SIZE) 
      throw new ArrayIndexOutOfBoundsException();
    // Length is input length minus padding minus the count byte: 16 bytes with count 5 give 10.
    byte[] plainText = new byte[_cipher_text.length-paddedText[0]-1];
    System.arraycopy(paddedText, 1, plainText, 0, plainText.length);
    return (plainText);
  }

  /**
   * Little-endian split, lowest byte first.
   */
  private byte[] Int2Byte(int out) {
    byte[] arr = new byte[4];
    arr[0]=(byte)(out%256);
    arr[1]=(byte)(out>>8);
    arr[2]=(byte)(out>>16);
    arr[3]=(byte)(out>>24);
    return(arr);
  }

  /**
   * Combines four bytes little-endian, first byte lowest, after raising each negative byte by 128.
   */
  private int Byte2Int(byte[] _arr) {
    int[] arr = new int[4];
    arr[0]=_arr[0];
    if (arr[0]<0) arr[0]+=128;
    arr[1]=_arr[1];
    if (arr[1]<0) arr[1]+=128;
    arr[2]=_arr[2];
    if (arr[2]<0) arr[2]+=128;
    arr[3]=_arr[3];
    if (arr[3]<0) arr[3]+=128;
    return (arr[0]+(arr[1]<<8)+(arr[2]<<16)+(arr[3]<<24));
  }

  /**
   * Reads the whole file through a 64 KiB buffer; a read returning zero or end of file stops the
   * loop.
   */
  private static byte[] readFile(String file) throws IOException {
    FileInputStream fis = new FileInputStream(file);
    byte[] buff = new byte[65536];
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int read;
    boolean more = true;
    while (more) {
      if ((read = fis.read(buff)) > 0) baos.write(buff, 0, read);
      else more = false;
    }
    fis.close();
    return baos.toByteArray();
  }

  public synchronized void addData(String name, byte[] toStore) {
    data.put(name, toStore);
    writeRepository();
  }

  /**
   * toStore must be ciphertext made under this repository's key; it is stored decrypted, and
   * decrypt throws for a padding count outside 0 to 7.
   */
  public synchronized void addEncryptedData(String name, byte[] toStore) {
    data.put(name, decrypt(toStore));
    writeRepository();
  }

  public synchronized byte[] getData(String name) {
    return ((byte[])data.get(name));
  }

  public synchronized byte[] popData(String name) {
    byte[] result = ((byte[])data.get(name));
    data.remove(name);
    writeRepository();
    return(result);
  }

  /**
   * Each zip entry goes through addData, so the file is rewritten once per entry read; a missing
   * or unreadable file leaves the table empty because the IOException is discarded.
   */
  private void readRepository() {
    try {
      String file = "repository";
      byte[] repository = decrypt(readFile(file));
      ByteArrayInputStream s = new ByteArrayInputStream(repository);
      ZipInputStream in = new ZipInputStream(s);
      ZipEntry ze;
      byte[] buff = new byte[1024];
      int read;
      while ((ze = in.getNextEntry())!=null) {
        String name = ze.getName();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while ((read = in.read(buff, 0, 1024)) != -1) {
          data.write(buff, 0, read);
        }
        addData(name,data.toByteArray());
      }
    } catch (IOException e) {
    }
  }

  public void writeRepository() {
    try {
      ByteArrayOutputStream _repository = new ByteArrayOutputStream();
      ZipOutputStream output = new ZipOutputStream(_repository);
      byte[] buff;
      Enumeration keys = data.keys();
      // An empty table writes an empty file instead of an encrypted empty archive.
      int keyNum = (data.size()>0)?1:0;
      while (keys.hasMoreElements()) {
        String key = (String)keys.nextElement();
        buff = getData(key);
        output.putNextEntry(new ZipEntry(key));
        output.write(buff);
        output.closeEntry();
      }

      if (keyNum==1) {
        output.close();
        byte[] b_repository = _repository.toByteArray();
        _repository.close();
        b_repository = encrypt(b_repository);
        FileOutputStream fos = new FileOutputStream("repository");
        fos.write(b_repository);
        fos.close();
      } else {
        FileOutputStream fos = new FileOutputStream("repository");
        fos.write(new byte[0]);
        fos.close();
      }
    } catch (IOException e) {
    }
  }

  private int nextMail;
  private final int maxMail = 9;

  /**
   * Returns mail entries in order from the cursor nextMail; at the first missing key it resets the
   * cursor to 0 and returns null, so a caller loops until null to see each message.
   */
  public synchronized String getNextMail() {
    if (data.containsKey("mail"+nextMail)) {
      String preturn = new String(getData("mail"+nextMail));
      nextMail++;
      return preturn;
    } else {
      nextMail = 0;
      return null;
    }
  }

  /**
   * Like getNextMail but removes each returned entry and rewrites the file; the cursor still
   * advances, so after popping mail0 the next call looks at mail1.
   */
  public synchronized String popNextMail() {
    if (data.containsKey("mail"+nextMail)) {
      String preturn = new String(getData("mail"+nextMail));
      data.remove("mail"+nextMail);
      writeRepository();
      nextMail++;
      return preturn;
    } else {
      nextMail = 0;
      return null;
    }
  }

  /**
   * Drops mail0 and renumbers mail1, mail2, ... down by one through popData and addData, each of
   * which rewrites the file; returns the first index found missing, e.g. 4 when mail1 to mail3
   * existed.
   */
  private int deleteFirstMail() {
    data.remove("mail0");
    int currentKey = 1;
    while(data.containsKey("mail"+currentKey)) {
      byte[] data2store = popData("mail"+currentKey);
      currentKey--;
      addData("mail"+currentKey,data2store);
      currentKey+=2;
    }
    return currentKey;
  }

  public synchronized void addMail(String mail) {
    // When mail9 is taken the oldest message is dropped and the new one goes to mail9; otherwise
    // it fills the lowest free index, e.g. mail3 when mail0 to mail2 exist.
    if(data.containsKey("mail"+maxMail)) {
      deleteFirstMail();
      addData("mail"+maxMail,mail.getBytes());
    } else {
      int currentKey = 0;
      while(data.containsKey("mail"+currentKey))
        currentKey++;
      addData("mail"+currentKey,mail.getBytes());
    }
    writeRepository();
  }
}
