/*
 * Checks three file and process helpers: FileUtils.mergeTsFiles, FileUtils.convertM3u8ToMp4 and
 * ShellExec.execCommandsNoRoot. The merge test writes a local playlist, a key file and AES-128-CBC
 * encrypted segments into a temporary folder, then reads the result message from the callback and
 * the merged file. The conversion test uses the callback to inspect the target folder. The shell
 * test checks that large stdout and stderr output is collected in full.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The ts merge behind the download screen's "转mp4". */
@RunWith(RobolectricTestRunner.class)
public class MergeTsFilesTest {

    /**
     * Each test gets fresh directories under this folder, and the rule deletes them afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * These are 16 bytes, so AES-128. The test writes them to key.key, so the merge reads the same
     * key the segments were encrypted with.
     */
    private final byte[] key = "0123456789abcdef".getBytes();

    /**
     * Builds the IV the merge must derive when a key tag gives none: the sequence number is stored
     * big-endian in the last 8 bytes, and the first 8 bytes are zero. For example, 5 gives 15 zero
     * bytes then 0x05, and 0xABCD gives bytes 14 and 15 as 0xAB and 0xCD. That matches the
     * playlist's explicit IV=0x…ABCD.
     */
    private static byte[] iv(long sequence) {
        byte[] iv = new byte[16];
        for (int i = 0; i < 8; i++) iv[15 - i] = (byte) (sequence >>> (8 * i));
        return iv;
    }

    /**
     * Writes the text as one AES/CBC/PKCS5 ciphertext file, so each segment can only be read back
     * by decrypting it with the right key and IV.
     */
    private void segment(File dir, String name, String text, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        Files.write(new File(dir, name).toPath(), cipher.doFinal(text.getBytes()));
    }

    /**
     * A one-element array holds the message because the lambda cannot assign a local. The
     * assertions depend on the callback having run before mergeTsFiles returns; otherwise this
     * returns null.
     */
    private static String merge(File dir, File out) {
        String[] result = new String[1];
        FileUtils.mergeTsFiles(dir, out, message -> result[0] = message);
        return result[0];
    }

    @Test
    public void aes128SegmentsAreDecryptedByMediaSequenceOrGivenIv() throws Exception {
        File dir = folder.newFolder("episode");
        File out = folder.newFolder("merged");
        Files.write(new File(dir, "key.key").toPath(), key);
        // The media sequence starts at 5, so rename0 and rename1 have no IV of their own and must
        // use 5 and 6. The second key tag gives rename2 an explicit IV.
        Files.write(new File(dir, "local.m3u8").toPath(), ("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:5\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.key\"\n#EXTINF:4,\nrename0.ts\n#EXTINF:4,\nrename1.ts\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.key\",IV=0x0000000000000000000000000000ABCD\n#EXTINF:4,\nrename2.ts\n"
                + "#EXT-X-ENDLIST\n").getBytes());
        segment(dir, "rename0.ts", "first segment|", iv(5));
        segment(dir, "rename1.ts", "second segment|", iv(6));
        segment(dir, "rename2.ts", "third segment", iv(0xABCD));

        // The output is named after the playlist, and the plaintexts appear in playlist order.
        assertEquals("合并完成", merge(dir, out));
        assertEquals("first segment|second segment|third segment", new String(Files.readAllBytes(new File(out, "local.mp4").toPath())));
        // The merge leaves the source segments in place.
        assertTrue(new File(dir, "rename1.ts").exists());

        // A segment gone missing: the merge fails and leaves no partial file.
        assertTrue(new File(dir, "rename1.ts").delete());
        assertTrue(merge(dir, out).startsWith("合并失败"));
        assertFalse(new File(out, "local.mp4").exists());
    }

    @Test
    public void aFailedConversionCallsBackOnceTheSegmentsAreInTheTargetFolder() throws Exception {
        // The playlist names seg0.ts, but no such file exists, so the conversion cannot succeed.
        File dir = folder.newFolder("cached");
        Files.write(new File(dir, "local.m3u8").toPath(), "#EXTM3U\nseg0.ts\n".getBytes());
        File out = new File(folder.getRoot(), "saved");
        boolean[] copied = new boolean[1];
        // The target folder "saved" is not created beforehand. The callback records whether the
        // playlist is already in it when the failure is reported.
        FileUtils.convertM3u8ToMp4(dir, out, message -> copied[0] = new File(out, "local.m3u8").exists());
        assertTrue(copied[0]);
    }

    @Test(timeout = 30000)
    public void aShellWritingMoreThanAPipeHoldsIsReadToTheEnd() {
        // Each command prints 30000 lines, to stdout and then to stderr, which is more than a pipe
        // buffer holds. If either stream were left unread, the child would block, and the timeout
        // turns that hang into a failure.
        ShellExec.ShellResult result = ShellExec.execCommandsNoRoot(new String[]{"seq 30000", "seq 30000 >&2"});
        assertEquals(0, result.exitCode);
        // The last two numbers appear run together, so lines are joined without separators.
        assertTrue(result.output.endsWith("2999930000"));
        // Stderr is collected the same way as stdout, so the two strings match exactly.
        assertEquals(result.output, result.errorOutput);
    }
}
