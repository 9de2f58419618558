/*
 * Runs as a command-line tool: the first argument that starts with a dash selects e (encrypt), d
 * (decrypt) or v (check a PKCS#12 keystore password). The other arguments are either source and
 * destination paths or a keystore path and password. Encryption and decryption read each file
 * fully into memory, pass it through DES.encode or DES.decode with DES.getDefaultKey, and write
 * the result. Directories are mirrored recursively. run stores the arguments in a static field
 * that the to* methods read, so run must be called before them.
 */
package aldeno;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Main {
    /**
     * Set by run and read by toEncrypt, toDecrypt and toVerifyP12Password. Those methods see null
     * if they are called before run.
     */
    private static String[] arguments = null;

    /**
     * The exit code is 0 on success. Any exception prints its stack trace and exits with 1.
     */
    public static void main(String[] args) {
        try {
            run(args);
            System.exit(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(1);
        }
    }

    public static void run(String[] args) throws Exception {
        arguments = args;
        // For "-e in out" the command is "e". With no dash argument it is null, "-enc" fails the
        // length check, and a bare "-" gives "", which passes the length check but fails the value
        // check.
        String command = checkCmdOption(args);
        if (command == null)
            throw new Exception("the command is null,");
        if (command.length() > 1)
            throw new Exception("the command'length is invalid!");
        // The checks above let exactly one of the three branches below run.
        if ((!command.equals("e")) && (!command.equals("d")) && (!command.equals("v"))) {
            throw new Exception("the command' value is invalid the value must be 'v','e','d'!");
        }
        if ("e".equals(command))
            toEncrypt();
        if ("d".equals(command))
            toDecrypt();
        if ("v".equals(command))
            toVerifyP12Password();
    }

    private static void toEncrypt() throws Exception {
        // Uses the first two non-dash arguments as source and destination and ignores any further
        // ones. With fewer than two, get throws IndexOutOfBoundsException.
        List<File> files = checkFileOption(arguments);
        File srcFile = files.get(0);
        File destFile = files.get(1);
        // A source path that does not exist is not a file, so it goes to encryptFolder, where
        // listFiles returns null and an IOException is raised.
        if (srcFile.isFile()) 
        	encryptFile(srcFile, destFile);
        else {
        	encryptFolder(srcFile, destFile);
        }
    }

    private static void toDecrypt() throws Exception {
        List<File> files = checkFileOption(arguments);
        File srcFile = files.get(0);
        File destFile = files.get(1);
        if (srcFile.isFile())
        	decryptFile(srcFile, destFile);
        else 
        	decryptFolder(srcFile, destFile);
    }

    private static void toVerifyP12Password() throws Exception {
        // For "-v store.p12 secret" this returns {"store.p12", "secret"}. A wrong password or an
        // unreadable keystore raises an exception, and only success prints the confirmation line.
        String[] verifyArguments = checkVerifyArguments(arguments);
        if ((verifyArguments != null) && (verifyArguments.length >= 2)) {
            File p12File = new File(verifyArguments[0]);
            // try-with-resources closes the keystore stream even when verification throws.
            try (InputStream is = new FileInputStream(p12File)) {
                if (!verifyP12Password(is, verifyArguments[1])) {
                    throw new Exception("the p12 password is invalid!");
                }
            }
            System.out.println("verify is ok!");
        } else {
            throw new Exception("the verify arguments is Invalid!");
        }
    }

    // Returns the first "-x" option without its leading dash.
    private static String checkCmdOption(String[] args) {
        for (String s : args)
            if (s.startsWith("-")) {
                return s.substring(1);
            }
        return null;
    }

    /**
     * Keeps every argument that does not start with a dash, in order, wherever the command
     * appears, so "-e a b" and "a -e b" give the same list.
     */
    private static List<File> checkFileOption(String[] args) {
        List<File> files = new ArrayList<>();
        for (String s : args) {
            if (s.startsWith("-"))
                continue;
            files.add(new File(s));
        }
        return files;
    }

    private static String[] checkVerifyArguments(String[] args) {
        // Sized for the worst case of all arguments being kept. copyOf then trims the array to the
        // i entries that were filled.
        String[] verifyArguments = new String[args.length];
        int i = 0;
        for (String s : args) {
            if (s.startsWith("-"))
                continue;
            // Prints each kept argument, including the password, to standard output before storing
            // it.
            System.out.println("s===" + s);
            verifyArguments[i] = s;
            i++;
        }

        return Arrays.copyOf(verifyArguments, i);
    }

    /**
     * Writes bytes to file, replacing any existing content, by copying through a
     * ByteArrayInputStream in 10240-byte chunks. Write errors are rethrown as RuntimeException,
     * and errors while closing are only printed.
     */
    public static void write(File file, byte[] bytes) {
        int bufferSize = 10240;
        BufferedOutputStream os = null;
        InputStream is = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file));
            is = new ByteArrayInputStream(bytes);
            byte[] buffer = new byte[bufferSize];
            int len = -1;
            while ((len = is.read(buffer)) != -1) {
                os.write(buffer, 0, len);
            }
            os.flush();
        } catch (Exception exp) {
            throw new RuntimeException("writeFile error, file: " + file, exp);
        } finally {
            try {
                os.close();
                is.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Encrypts one file entirely in memory, then writes it to destFile, replacing any content
     * there. write closes the output stream, and this method closes the source in the finally
     * block.
     */
    private static void encryptFile(File srcFile, File destFile) throws Exception {
        InputStream is = null;
        try {
            is = new FileInputStream(srcFile);
            InputStream encryptInputStream = encrypt(is);
            write(destFile, encryptInputStream, 102400);
        } finally {
            close(is);
        }
    }

    /**
     * Mirrors the source directory tree under destFile and encrypts each file to the same name.
     * Any entry that is not a plain file is treated as a directory and handled recursively.
     */
    private static void encryptFolder(File srcFile, File destFile) throws Exception {
        File[] files = srcFile.listFiles();
        if (files == null)
            throw new IOException("cannot list the files of " + srcFile);
        // The result of mkdirs is not checked. A destination that cannot be created shows up later
        // as a write error on the first file.
        destFile.mkdirs();
        for (File f : files)
            if (f.isFile())
                encryptFile(f, new File(destFile, f.getName()));
            else  
            	encryptFolder(f, new File(destFile, f.getName()));
    }

    /**
     * Does nothing for null. An IOException from close is printed and not rethrown, so cleanup in
     * a finally block cannot hide an earlier exception.
     */
    public static void close(Closeable resource) {
        try {
            if (resource != null)
                resource.close();
        } catch (IOException exp) {
            exp.printStackTrace();
        }
    }

    private static void decryptFile(File srcFile, File destFile) throws Exception {
        InputStream is = null;
        try {
            is = new FileInputStream(srcFile);
            InputStream decryptInputStream = decrypt(is);
            write(destFile, decryptInputStream, 102400);
        } finally {
            close(is);
        }
    }

    /**
     * The decryption twin of encryptFolder. It returns 0 whenever it completes, and failures
     * surface as exceptions instead.
     */
    public static int decryptFolder(File srcFile, File destFile) throws Exception {
        File[] files = srcFile.listFiles();
        if (files == null)
            throw new IOException("cannot list the files of " + srcFile);
        destFile.mkdirs();

        for (File f : files)
            if (f.isFile())
                decryptFile(f, new File(destFile, f.getName()));
            else 
            	decryptFolder(f, new File(destFile, f.getName()));
        return 0;
    }

    /**
     * Copies the stream to the file in chunks of bufferSize bytes. The input stream is left open
     * for the caller to close.
     */
    public static void write(File file, InputStream is, int bufferSize) {
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(file));
            byte[] buffer = new byte[bufferSize];
            int len = -1;
            while ((len = is.read(buffer)) != -1)
                os.write(buffer, 0, len);
        }
        catch (Exception exp)
        {
            throw new RuntimeException("writeFile error, file: " + file, exp);
        } finally {
            // Closing the BufferedOutputStream flushes the last buffered chunk to the file.
            close(os);
        }
    }

    // Reads the whole stream into memory in 10000-byte chunks.
    public static byte[] read(InputStream is) {
        // A read can return fewer than 10000 bytes, so the real count of each chunk is kept
        // alongside it for the copy below. The stream is not closed here.
        List<byte[]> bufferList = new ArrayList<>();
        List<Integer> lengthList = new ArrayList<>();
        int total = 0;
        try {
            while (true) {
                byte[] buffer = new byte[10000];
                int length = is.read(buffer);
                if (length == -1) break;
                total += length;
                bufferList.add(buffer);
                lengthList.add(length);
            }

            // For example, reads of 10000, 2500 and then -1 give total 12500, with chunks copied
            // at offsets 0 and 10000. An empty stream gives a zero-length array.
            byte[] result = new byte[total];
            int offset = 0;
            for (int i = 0; i < bufferList.size(); i++) {
                byte[] buf = bufferList.get(i);
                int len = lengthList.get(i);
                System.arraycopy(buf, 0, result, offset, len);
                offset += len;
            }
            return result;
        }
        catch (Exception exp)
        {
            throw new RuntimeException("readInputStream error!", exp);
        }
    }

    /**
     * Reads all of src, decrypts it with the default key and wraps the result as a stream. The
     * whole content is held in memory twice, once as ciphertext and once as plaintext.
     */
    public static InputStream decrypt(InputStream src) throws Exception {
        byte[] byteArray = DES.decode(read(src), DES.getDefaultKey());

        return new ByteArrayInputStream(byteArray);
    }

    public static InputStream encrypt(InputStream src) throws Exception {
        byte[] byteArray = DES.encode(read(src), DES.getDefaultKey());

        return new ByteArrayInputStream(byteArray);
    }

    /**
     * Returns whether the keystore loads with the password. KeyStoreException can come only from
     * getInstance, when no provider supplies the pkcs12 type.
     */
    public static boolean verifyP12Password(InputStream p12, String password) throws KeyStoreException {
        KeyStore ks = KeyStore.getInstance("pkcs12");
        try {
            // Any failure to load, whether from a wrong password or a corrupt file, is printed and
            // reported as false.
            ks.load(p12, password.toCharArray());
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }
}
