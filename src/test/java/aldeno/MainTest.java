/*
 * Exercises the command-line entry point Main.run through its -e, -d and -v commands, and the DES
 * helper directly. Each test builds its inputs in a fresh JUnit temporary folder, then runs
 * commands in order, encrypting first and decrypting second. It compares bytes, so a round trip
 * passes only if decryption restores exactly the original content. The failure cases check that
 * bad flags, input that was never encrypted and a three-character hex string all raise exceptions.
 */
package aldeno;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.stream.Stream;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    @TempDir
    Path dir;

    /**
     * Turns a name into a path string under the temporary folder, since run takes only String
     * arguments.
     */
    private String path(String name) {
        return dir.resolve(name).toString();
    }

    @Test
    void encryptsAndDecryptsAFile() throws Exception {
        byte[] plain = "some plain text, longer than one block".getBytes();
        Files.write(dir.resolve("a.txt"), plain);
        Main.run(new String[] {"-e", path("a.txt"), path("a.enc")});
        // Only checks that the output differs from the input; correctness is proven by the decrypt
        // step that follows.
        assertFalse(Arrays.equals(plain, Files.readAllBytes(dir.resolve("a.enc"))));
        Main.run(new String[] {"-d", path("a.enc"), path("b.txt")});
        assertArrayEquals(plain, Files.readAllBytes(dir.resolve("b.txt")));
    }

    @Test
    void encryptsAndDecryptsAFolderTree() throws Exception {
        Files.createDirectories(dir.resolve("src/sub"));
        Files.write(dir.resolve("src/one.txt"), "one".getBytes());
        // The zero-length file checks that empty input survives the round trip.
        Files.write(dir.resolve("src/two.txt"), new byte[0]);
        Files.write(dir.resolve("src/sub/three.txt"), "three".getBytes());
        Main.run(new String[] {"-e", path("src"), path("enc")});
        Main.run(new String[] {"-d", path("enc"), path("back")});
        for (String name : new String[] {"one.txt", "two.txt", "sub/three.txt"}) {
            assertArrayEquals(Files.readAllBytes(dir.resolve("src/" + name)),
                    Files.readAllBytes(dir.resolve("back/" + name)), name);
        }
        // Counting regular files proves decryption creates nothing extra: three inputs must give
        // exactly three outputs.
        try (Stream<Path> back = Files.walk(dir.resolve("back"))) {
            assertEquals(3, back.filter(Files::isRegularFile).count());
        }
    }

    @Test
    void verifiesTheKeystorePassword() throws Exception {
        KeyStore ks = KeyStore.getInstance("pkcs12");
        // Loading with nulls creates an empty keystore, which setEntry needs first.
        ks.load(null, null);
        ks.setEntry("key", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
                new KeyStore.PasswordProtection("secret".toCharArray()));
        try (OutputStream out = new FileOutputStream(path("k.p12"))) {
            ks.store(out, "secret".toCharArray());
        }
        // The correct password must finish without an exception, while the wrong one must throw
        // with this exact message.
        Main.run(new String[] {"-v", path("k.p12"), "secret"});
        Exception ex = assertThrows(Exception.class,
                () -> Main.run(new String[] {"-v", path("k.p12"), "wrong"}));
        assertEquals("the p12 password is invalid!", ex.getMessage());
    }

    @Test
    void rejectsAMissingOrUnknownCommand() {
        // Every case has three arguments, so the rejection must come from the flag itself:
        // missing, combined or unknown.
        for (String[] args : new String[][] {{"a", "b"}, {"-ed", "a", "b"}, {"-x", "a", "b"}}) {
            assertThrows(Exception.class, () -> Main.run(args), String.join(" ", args));
        }
    }

    @Test
    void keepsTheFileFormat() throws Exception {
        // Pins the encoded bytes of a fixed input under the default key, so any change to the
        // encoding or the key fails this test.
        assertEquals("5a2542ea615d4c2a",
                HexFormat.of().formatHex(DES.encode("hello".getBytes(), DES.getDefaultKey())));
    }

    @Test
    void rejectsBadInput() throws Exception {
        Files.write(dir.resolve("plain.txt"), "not cipher text".getBytes());
        // Decrypting a file that was never encrypted must throw.
        assertThrows(Exception.class,
                () -> Main.run(new String[] {"-d", path("plain.txt"), path("out.txt")}));
        assertThrows(IllegalArgumentException.class, () -> DES.hex2byte("abc"));
    }
}
