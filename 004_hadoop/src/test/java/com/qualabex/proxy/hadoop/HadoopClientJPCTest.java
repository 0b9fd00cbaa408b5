/*
 * Exercises the Hadoop client proxy end to end through a JavaProxyHost. Each request is a
 * tab-separated string of the form "HadoopClient\t<method>\t<args>", and each reply starts with
 * "OK" or "ERROR\t<code>\t<message>". Every test first builds a configuration whose key is then
 * passed to CreateHDFS or CreateMapReduce, so the configuration and its keys must exist before
 * those objects. The file system and job tracker point at the local file system and the local
 * runner, and the temporary folder holds both the data and Hadoop's scratch directory.
 */
package com.qualabex.proxy.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualabex.java.proxy.JavaProxyHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HadoopClientJPCTest
{
    /**
     * Options for MapReduceRun as semicolon-separated name,value pairs that select the mapper,
     * reducer and output key and value classes of a word count. Tests append the input and output
     * paths after the trailing semicolon, so that semicolon must stay.
     */
    private static final String WORD_COUNT = "HADOOP_MAPREDUCE_CLASS_MAP,org.apache.hadoop.mapreduce.lib.map.TokenCounterMapper;"
        + "HADOOP_MAPREDUCE_CLASS_REDUCER,org.apache.hadoop.mapreduce.lib.reduce.IntSumReducer;"
        + "HADOOP_MAPREDUCE_CLASS_OUTPUTKEY,org.apache.hadoop.io.Text;"
        + "HADOOP_MAPREDUCE_CLASS_OUTPUTVALUE,org.apache.hadoop.io.IntWritable;";

    /**
     * Gives each test a fresh directory that is deleted afterwards, so file paths never collide
     * between tests.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private JavaProxyHost mHost;
    private String mDir;

    @Before
    public void startHost() throws Exception
    {
        // A new host for each test means object keys from earlier tests are not visible to later
        // ones.
        mHost = new JavaProxyHost(HadoopClientJPC.class.getName());
        mDir = mFolder.getRoot().getPath();
    }

    private String call(String request)
    {
        // Only the service name is prefixed; the request must already hold its method and its
        // tab-separated arguments.
        return mHost.call("HadoopClient\t" + request);
    }

    /** Answers the key that a Create method replies. */
    private String create(String request)
    {
        String reply = call(request);
        // Passing the reply as the assertion message makes a failure show the error text.
        assertTrue(reply, reply.startsWith("OK\t"));
        // Drops the three characters "OK\t". For HDFSOpenFile the remainder still holds further
        // tab-separated fields after the key.
        return reply.substring(3);
    }

    private String config() throws Exception
    {
        String config = create("CreateConfig");
        assertEquals("OK", call("CfgSetKeyValues\t" + config + "\tfs.default.name,file:///;mapred.job.tracker,local;hadoop.tmp.dir," + mDir + "/tmp"));
        return config;
    }

    private String write(String name, String text) throws Exception
    {
        File file = new File(mDir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private String read(String path) throws Exception
    {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void getVersion()
    {
        assertEquals("OK\tProxies," + BuildInfo.getFullVersion(), mHost.call("HadoopClient\tGetVersion"));
    }

    @Test
    public void configurationFromResourceFilesAndUser() throws Exception
    {
        String config = config();
        String resource = write("site.xml", "<configuration><property><name>mapred.job.tracker.http.address</name>"
            + "<value>tracker.example:1234</value></property></configuration>");
        // The resource file supplies the job tracker's http address, which reappears in the job
        // link checked below.
        assertEquals("OK", call("CfgAddResourceFiles\t" + config + "\t" + resource));
        assertEquals("OK", call("CfgSetUser\t" + config + "\tbob\tfirst"));
        // The user is set twice; the wait reply expects the later name, so the second call
        // replaces the first.
        assertEquals("OK", call("CfgSetUser\t" + config + "\talice\tsecret"));
        String job = create("CreateMapReduce\t" + config);
        String input = write("in.txt", "a b a");

        String started = call("MapReduceRun\t" + job + "\t" + WORD_COUNT + "HADOOP_MAPREDUCE_PATH_INPUT," + input
            + ";HADOOP_MAPREDUCE_PATH_OUTPUT," + mDir + "/out");
        // The job-details link is built from the address in the added resource file, which shows
        // that the resource was read.
        assertTrue(started, started.contains("http://tracker.example:1234/jobdetails.jsp?jobid=job_local"));
        String done = call("MapReduceWait\t" + job);
        // The wait reply embeds a table: cells are separated by an escaped "\\t", and rows are
        // separated by ";".
        assertTrue(done, done.startsWith("OK\ttrue\tHadoop version\\t\\tUser;1.2.1\\t\\talice\\t;"));
        assertEquals("OK", call("MapReduceRelease\t" + job));
        assertEquals("OK", call("CfgRelease\t" + config));
    }

    @Test
    public void hdfsChain() throws Exception
    {
        String hdfs = create("CreateHDFS\t" + config());
        String local = write("local.txt", "some text");
        String dir = mDir + "/hdfs";

        // MKDIR and Exists answer a boolean after "OK".
        assertEquals("OK\ttrue", call("HDFSMKDIR\t" + hdfs + "\t" + dir));
        assertEquals("OK\ttrue", call("HDFSExists\t" + hdfs + "\t" + dir));
        // Arguments are key, flag, source, flag, target, flag. The last flag allows overwriting an
        // existing target, as the overwrite test further down shows.
        assertEquals("OK", call("HDFSCopyFile\t" + hdfs + "\ttrue\t" + local + "\tfalse\t" + dir + "/a.txt\tfalse"));
        String listing = call("HDFSListDir\t" + hdfs + "\t" + dir);
        // The listing gives each entry's name under the "\\N" field. Size 9 is the byte length of
        // "some text", and only the prefix is checked because ModDate varies.
        assertTrue(listing, listing.startsWith("OK\t\\N,a.txt;Size,9;ModDate,"));
        assertEquals("OK", call("HDFSRename\t" + hdfs + "\t" + dir + "/a.txt\t" + dir + "/b.txt"));
        assertEquals("OK", call("HDFSCopyFile\t" + hdfs + "\tfalse\t" + dir + "/b.txt\ttrue\t" + mDir + "/back.txt\tfalse"));
        assertEquals("some text", read(mDir + "/back.txt"));
        // The copy back, with the flags set as above, leaves the HDFS source absent.
        assertEquals("OK\tfalse", call("HDFSExists\t" + hdfs + "\t" + dir + "/b.txt"));
        // Deleting a directory that still holds a file answers true.
        assertEquals("OK\ttrue", call("HDFSDelete\t" + hdfs + "\t" + dir));
        assertEquals("OK\tfalse", call("HDFSExists\t" + hdfs + "\t" + dir));
        assertEquals("OK", call("HDFSRelease\t" + hdfs));
    }

    @Test
    public void hdfsFileWriteThenReadToTheEnd() throws Exception
    {
        String hdfs = create("CreateHDFS\t" + config());
        String path = mDir + "/file.txt";

        // The first number is 1 for this write open and 0 for the read open below.
        String opened = create("HDFSOpenFile\t" + hdfs + "\t" + path + "\t1\t0\t4096");
        // Keeps only the file key, which comes before the first tab.
        String file = opened.substring(0, opened.indexOf('\t'));
        assertEquals("OK", call("HDFSFileWrite\t" + file + "\thello world"));
        assertEquals("OK", call("HDFSFileClose\t" + file));

        opened = create("HDFSOpenFile\t" + hdfs + "\t" + path + "\t0\t0\t4096");
        // 11 is the byte length of "hello world".
        assertTrue(opened, opened.contains("Size,11;"));
        file = opened.substring(0, opened.indexOf('\t'));
        // A read returns at most the requested count: 5 gives "hello", and 100 then gives the
        // remaining 6 bytes " world".
        assertEquals("OK\thello", call("HDFSFileRead\t" + file + "\t5"));
        assertEquals("OK\t world", call("HDFSFileRead\t" + file + "\t100"));
        // At end of file a read answers the null marker "\\N" rather than an empty string.
        assertEquals("OK\t\\N", call("HDFSFileRead\t" + file + "\t100"));
        assertEquals("OK", call("HDFSFileClose\t" + file));
    }

    @Test
    public void mapReduceWordCount() throws Exception
    {
        String job = create("CreateMapReduce\t" + config());
        String input = write("words.txt", "to be or not to be\n");
        String output = mDir + "/counts";

        String started = call("MapReduceRun\t" + job + "\t" + WORD_COUNT + "HADOOP_MAPREDUCE_PATH_INPUT," + input
            + ";HADOOP_MAPREDUCE_PATH_OUTPUT," + output);
        // The comma inside the field label is escaped as "\\," so it does not split the name,value
        // pair.
        assertTrue(started, started.startsWith("OK\tHadoop job ID (HDP_JOB_ID)\\, job_local"));
        String done = call("MapReduceWait\t" + job);
        // The quadruple backslashes pass through Java and the regex to match a literal backslash
        // followed by t.
        assertTrue(done, done.matches("OK\ttrue\tHadoop version.*;Started at\\\\t\\\\t\\\\tFinished at;.*"));
        // "to be or not to be" counts to be 2, not 1, or 1, to 2. The single reducer writes
        // part-r-00000 in key order.
        assertEquals("be\t2\nnot\t1\nor\t1\nto\t2\n", read(output + "/part-r-00000"));
        // Stop on a job that has already finished still answers OK.
        assertEquals("OK", call("MapReduceStop\t" + job));
        assertEquals("OK", call("MapReduceRelease\t" + job));
    }

    @Test
    public void unknownKeyAnswers105()
    {
        // Code 105 marks a key that no Create call in this test has returned.
        assertTrue(call("MapReduceWait\t99").startsWith("ERROR\t105\t"));
        assertTrue(call("CfgSetKeyValues\t99\tfs.default.name,file:///").startsWith("ERROR\t105\t"));
    }

    @Test
    public void renameOfAMissingSourceAnswersTheBundlesMessage() throws Exception
    {
        String hdfs = create("CreateHDFS\t" + config());
        // Code 104 carries the thrown exception's class name and message.
        assertEquals("ERROR\t104\tcom.qualabex.hadoop.DFHDFSException: The path '" + mDir + "/none' to rename does not exist.",
            call("HDFSRename\t" + hdfs + "\t" + mDir + "/none\t" + mDir + "/other"));
    }

    @Test
    public void copyToLocalWithoutOverwriteKeepsTheExistingFile() throws Exception
    {
        String hdfs = create("CreateHDFS\t" + config());
        String source = write("source.txt", "new");
        String target = write("target.txt", "old");

        String reply = call("HDFSCopyFile\t" + hdfs + "\tfalse\t" + source + "\tfalse\t" + target + "\tfalse");
        // A copy onto an existing file with overwrite false fails with code 2 and leaves the
        // target unchanged.
        assertTrue(reply, reply.startsWith("ERROR\t2\tFailed to copy '" + source + "' to '" + target + "'"));
        assertEquals("old", read(target));
        assertEquals("OK", call("HDFSCopyFile\t" + hdfs + "\tfalse\t" + source + "\tfalse\t" + target + "\ttrue"));
        assertEquals("new", read(target));
    }

    @Test
    public void unsupportedMapReduceOptionIsReported() throws Exception
    {
        String job = create("CreateMapReduce\t" + config());
        // An unknown run option answers 104 with an IOException, not 105.
        assertEquals("ERROR\t104\tjava.io.IOException: Unsupported option 'HADOOP_MAPREDUCE_SPEED'.",
            call("MapReduceRun\t" + job + "\tHADOOP_MAPREDUCE_SPEED,fast"));
    }
}
