/*
 * Runs Pig Latin scripts through HadoopPigClient on a host that also loads HadoopClient, because
 * RunCommands takes the key of a configuration created by HadoopClient. The @Before method builds
 * a local-mode configuration once for each test. Each test then runs a script, calls Wait, and
 * checks the statistics or error text and the stored output files.
 */
package com.qualabex.proxy.pig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.qualabex.java.proxy.JavaProxyHost;
import com.qualabex.proxy.hadoop.HadoopClientJPC;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HadoopPigClientJPCTest
{
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private JavaProxyHost mHost;
    private String mDir;
    private String mConfig;

    @Before
    public void startHost() throws Exception
    {
        // Both classes are loaded into one host so that a configuration key from HadoopClient can
        // be passed to HadoopPigClient.
        mHost = new JavaProxyHost(HadoopClientJPC.class.getName(), HadoopPigClientJPC.class.getName());
        mDir = mFolder.getRoot().getPath();
        // The "OK\t" prefix is stripped without a check; the next assertion fails if the create
        // call failed.
        mConfig = mHost.call("HadoopClient\tCreateConfig").substring(3);
        assertEquals("OK", mHost.call("HadoopClient\tCfgSetKeyValues\t" + mConfig
            + "\tfs.default.name,file:///;mapred.job.tracker,local;hadoop.tmp.dir," + mDir + "/tmp"));
    }

    /** Runs a script and answers the key of its Pig object. */
    private String run(String script, String parameters)
    {
        // An empty jar list registers no jars.
        return run(script, parameters, "");
    }

    /** Runs a script after registering the jars and answers the key of its Pig object. */
    private String run(String script, String parameters, String jars)
    {
        // Arguments are the configuration key, the script, parameters as "name,value;..." and
        // jars. The Pig key is the second tab-separated field of the reply.
        String reply = mHost.call("HadoopPigClient\tRunCommands\t" + mConfig + "\t" + script + "\t" + parameters + "\t" + jars);
        assertTrue(reply, reply.startsWith("OK\t"));
        return reply.split("\t")[1];
    }

    @Test
    public void getVersion()
    {
        assertEquals("OK\tProxies," + BuildInfo.getFullVersion(), mHost.call("HadoopPigClient\tGetVersion"));
    }

    @Test
    public void wordCountWithAParameter() throws Exception
    {
        File input = mFolder.newFile("in.txt");
        Files.write(input.toPath(), "to be or\nnot to be\n".getBytes(StandardCharsets.UTF_8));
        // "$input" is replaced by the value of the "input" parameter passed below.
        String pig = run("lines = LOAD '$input' AS (line:chararray); words = FOREACH lines GENERATE FLATTEN(TOKENIZE(line)) AS word; "
            + "counts = FOREACH (GROUP words BY word) GENERATE group, COUNT(words); STORE counts INTO '" + mDir + "/out';",
            "input," + input.getPath());

        String done = mHost.call("HadoopPigClient\tWait\t" + pig);
        // The statistics table comes back flattened: cells are separated by an escaped "\\t", rows
        // by ";", and "\\N" stands for an empty row.
        assertTrue(done, done.startsWith("OK\ttrue\tStatistics of a local mode run;\\N;Hadoop version\\tPig version\\tUser;1.2.1\\t0.10.1\\t"));
        assertTrue(done, done.contains(";Success!;") && done.contains("Successfully stored"));
        List<String> counts = Files.readAllLines(new File(mDir, "out/part-r-00000").toPath());
        // Sorting makes the check independent of the order in which grouped lines are written.
        Collections.sort(counts);
        assertEquals(Arrays.asList("be\t2", "not\t1", "or\t1", "to\t2"), counts);
        assertEquals("OK", mHost.call("HadoopPigClient\tRelease\t" + pig));
        assertEquals("OK", mHost.call("HadoopClient\tCfgRelease\t" + mConfig));
    }

    @Test
    public void scriptWithAnErrorWaitsFalseWithItsLines()
    {
        // "nosuch" is not a known function, so the script fails to resolve it and Wait answers
        // false with the error lines.
        String pig = run("x = LOAD 'none' AS (a:chararray); y = FOREACH x GENERATE nosuch(a); STORE y INTO 'nowhere';", "");
        String done = mHost.call("HadoopPigClient\tWait\t" + pig);
        assertTrue(done, done.startsWith("OK\tfalse\tThe script encountered errors:;"));
        assertTrue(done, done.contains("Could not resolve nosuch"));
    }

    /**
     * The two-minute timeout makes the test fail instead of hanging if the lexer error blocks
     * Wait.
     */
    @Test(timeout = 120000)
    public void aLexerErrorAnswersAndWaitsFalseWithIt()
    {
        // The AS clause is closed by ";" instead of ")", which causes the lexical error.
        String pig = run("x = LOAD 'in.csv' USING PigStorage(',') AS (who:chararray; STORE x INTO 'out';", "");
        String done = mHost.call("HadoopPigClient\tWait\t" + pig);
        assertTrue(done, done.startsWith("OK\tfalse\tThe script encountered errors:;Lexical error at line 2"));
    }

    @Test
    public void aRunWithAJarThenAnOrderByOnTheSameConfiguration() throws Exception
    {
        File input = mFolder.newFile("in.csv");
        Files.write(input.toPath(), "ann,3\nbob,10\ncid,7\n".getBytes(StandardCharsets.UTF_8));
        // Any existing jar can be used to exercise jar registration; here it is the jar or
        // directory that holds JUnit's Test class.
        String jar = new File(Test.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        String copy = run("x = LOAD '" + input.getPath() + "'; STORE x INTO '" + mDir + "/copy';", "", jar);
        assertTrue(mHost.call("HadoopPigClient\tWait\t" + copy).startsWith("OK\ttrue\t"));
        // The jar's class loader replaced the thread's; the run put the configuration's back.
        assertNotNull(Thread.currentThread().getContextClassLoader().getResource("core-site.xml"));

        // ORDER BY n DESC sorts 10, 7, 3, which gives the expected line order in the single part
        // file.
        String pig = run("s = LOAD '$src' USING PigStorage(',') AS (who:chararray, n:int); o = ORDER s BY n DESC; STORE o INTO '$out';",
            "src," + input.getPath() + ";out," + mDir + "/sorted");
        assertTrue(mHost.call("HadoopPigClient\tWait\t" + pig).startsWith("OK\ttrue\t"));
        assertEquals(Arrays.asList("bob\t10", "cid\t7", "ann\t3"),
            Files.readAllLines(new File(mDir, "sorted/part-r-00000").toPath()));
    }

    @Test
    public void unknownKeyAnswers105()
    {
        // Code 105 marks a Pig key that was never returned.
        assertTrue(mHost.call("HadoopPigClient\tWait\t99").startsWith("ERROR\t105\t"));
    }
}
