/*
 * Tests a document manager service that parses a file and hands its text out in blocks. dispatch
 * sends typed arguments and answers a Response of values, while call sends text and answers the
 * reply string. DocumentManagerInit answers a key and the first block; each
 * DocumentManagerGetBlock answers the next block number and block, with a null block past the end;
 * DocumentManagerRelease frees the key.
 */
package com.qualabex.proxy.txtmine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualabex.java.proxy.JavaProxyHost;
import com.qualabex.wlp.Response;
import com.qualabex.wlp.RowSet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tika.Tika;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentManagerServiceJPCTest
{
    private static final String SERVICE = "DocumentManagerService";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private JavaProxyHost mHost;

    @Before
    public void startHost() throws Exception
    {
        mHost = new JavaProxyHost(DocumentManagerServiceJPC.class.getName());
    }

    private File write(String name, String text) throws Exception
    {
        File file = mFolder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Reads the document from its first block to the end and answers its manager's key. */
    private Long readAll(File file, int blockSize, StringBuilder text)
    {
        // The Init values are the manager key followed by the first block.
        Response init = mHost.dispatch(SERVICE, "DocumentManagerInit", file.getPath(), blockSize);
        Long key = (Long) init.getValues().get(0);
        RowSet block = (RowSet) init.getValues().get(1);
        // Loops until a null block; each block row holds the file URI, the block number and the
        // text.
        for (int number = 0; null != block; number++)
        {
            assertEquals(file.toURI().toString(), block.getObject(0, 0));
            assertEquals(number, block.getObject(0, 1));
            text.append(block.getObject(0, 2));
            Response next = mHost.dispatch(SERVICE, "DocumentManagerGetBlock", key);
            // GetBlock answers the number of the block it returns, so after block n it answers n +
            // 1, even when that block is null.
            assertEquals(number + 1, next.getValues().get(0));
            block = (RowSet) next.getValues().get(1);
        }
        return key;
    }

    @Test
    public void getVersion()
    {
        assertEquals("OK\tProxies," + BuildInfo.getFullVersion(), mHost.call(SERVICE + "\tGetVersion"));
    }

    @Test
    public void blocksOfATextFileRejoinToItsTextAndBreakAtWhitespace() throws Exception
    {
        File file = write("a.txt", "The quick brown fox jumps over the lazy dog.\nPack my box with five dozen liquor jugs.\n");
        StringBuilder text = new StringBuilder();
        Response init = mHost.dispatch(SERVICE, "DocumentManagerInit", file.getPath(), 12);
        // With block size 12, the first block is "The quick " of 10 characters: the block breaks
        // at whitespace instead of cutting "brown" at 12.
        String first = (String) ((RowSet) init.getValues().get(1)).getObject(0, 2);
        assertEquals("The quick ", first);
        // Releases this manager so that readAll starts a new one from block 0.
        mHost.dispatch(SERVICE, "DocumentManagerRelease", init.getValues().get(0));

        readAll(file, 12, text);
        // Tika's full parse is the reference text, so the rejoined blocks must lose or add no
        // characters at the breaks.
        assertEquals(new Tika().parseToString(file), text.toString());
    }

    @Test
    public void htmlMetadataLanguageAndFilename() throws Exception
    {
        File file = write("b.html", "<html lang=\"fr\"><head><title>Bonjour</title></head>"
            + "<body><p>Le chat dort.</p></body></html>");
        Long key = readAll(file, 100, new StringBuilder());

        // Metadata comes as name,value pairs; the title comes from <title> and the language from
        // the lang attribute.
        String metadata = mHost.call(SERVICE + "\tDocumentManagerGetMetadata\t" + key);
        assertTrue(metadata, metadata.contains(";dc:title,Bonjour;") && metadata.contains(";Content-Language,fr;"));
        assertEquals("OK\tfr", mHost.call(SERVICE + "\tDocumentManagerGetContentLanguage\t" + key));
        // The filename is answered as a file URI, not as the plain path.
        assertEquals("OK\t" + file.toURI(), mHost.call(SERVICE + "\tDocumentManagerGetFilename\t" + key));
    }

    @Test
    public void releaseThenTheKeyIsUnknown() throws Exception
    {
        Long key = readAll(write("c.txt", "one two"), 100, new StringBuilder());
        assertEquals("OK", mHost.call(SERVICE + "\tDocumentManagerRelease\t" + key));
        String unknown = "ERROR\t105\tThe specified document manager instance does not exist.";
        // After release, both GetBlock and a second Release answer 105 with the same message.
        assertEquals(unknown, mHost.call(SERVICE + "\tDocumentManagerGetBlock\t" + key));
        assertEquals(unknown, mHost.call(SERVICE + "\tDocumentManagerRelease\t" + key));
    }

    @Test
    public void missingFileHasNoContent()
    {
        Response init = mHost.dispatch(SERVICE, "DocumentManagerInit", mFolder.getRoot() + "/missing.txt", 100);
        // A missing file is not an error: the error code is 0, the first block is null, and
        // GetBlock answers number 0 with "\\N".
        assertEquals(0, init.getErrorCode());
        assertNull(init.getValues().get(1));
        assertEquals("OK\t0\t\\N", mHost.call(SERVICE + "\tDocumentManagerGetBlock\t" + init.getValues().get(0)));
    }
}
