/*
 * Drives a running JNI proxy with request lines in the host's text notation and compares the
 * answers as text. startProxy creates one ProxyHost on a free port with the key test-key and runs
 * JavaProxyMain on a daemon thread of the test JVM. Once the proxy logs in, it creates a base VM
 * on target/classes whose id every test shares. ProxyHost sends each line on the connection that
 * last logged in under the line's class name, or else on the first one. So attachJNIEnv makes a
 * new connection take the JNIEnv requests, and tests that attach replace each other's target.
 * Requests the proxy sends back are printed into sPrinted, which awaitPrinted polls.
 */
package com.qualabex.java.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualabex.host.ProxyHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives JavaProxyMain, started as the host starts it, with the host stand-in's requests.
 */
public class ProxyTest {

	/**
	 * Collects every line ProxyHost prints for requests from the proxy; it is never cleared, so it
	 * grows across all tests.
	 */
	private static final ByteArrayOutputStream sPrinted = new ByteArrayOutputStream();
	/**
	 * Gives each Attach a distinct key; ProxyHost.send adds the key from parameter 2 of every
	 * Attach to the logins it accepts.
	 */
	private static final AtomicInteger sKeys = new AtomicInteger();
	private static ProxyHost sHost;
	/**
	 * The base VM's numeric id as text, passed as the Long base parameter of Attach and
	 * JavaVMCreate.
	 */
	private static String sVM;

	/** a class with the fields that the field requests read and write */
	public static class Fields {
		/**
		 * Read and written through the class with a null object;
		 * getFieldAndSetFieldOnInstanceAndStaticFields expects "first" before it writes "second",
		 * so no other test may change it first.
		 */
		public static String sName = "first";
		public int mCount;
		public Object mValues;
		/**
		 * Starts at 7 so that a read of this field is expected to come back as Octet:7.
		 */
		public byte mByte = 7;
	}

	@BeforeAll
	public static void startProxy() throws Exception {
		// Autoflush puts each printed request into sPrinted at once, where awaitPrinted can see
		// it.
		sHost = new ProxyHost(0, "test-key", new PrintStream(sPrinted, true));
		String[] args = { "-h", "localhost", "-p", String.valueOf(sHost.getPort()), "-k", "test-key" };
		// A daemon thread does not keep the JVM alive once the tests finish; the proxy shares this
		// JVM, so its static state is the test's.
		Thread proxy = new Thread(() -> JavaProxyMain.main(args));
		proxy.setDaemon(true);
		proxy.start();
		// The first login becomes the connection for every class name that has no login of its
		// own, JNIInvoke included.
		assertTrue(sHost.awaitLogin(20000));
		// Creates a VM on class path target/classes with no base; id takes the numeric Long from
		// the response.
		sVM = id(send("JNIInvoke JavaVMCreate RowSet:[String;\"target/classes\"] Long:null"));
	}

	private static String send(String line) {
		return sHost.send(line);
	}

	/** the last Long in a response */
	private static String id(String response) {
		// The greedy ".*" backtracks to the last Long with digits; for example, "Boolean:true
		// Long:12 Long:34" gives 34.
		Matcher matcher = Pattern.compile(".*Long:(\\d+)").matcher(response);
		// A response with no numeric Long, such as an error, fails the test, with the response as
		// the message.
		assertTrue(matcher.find(), response);
		return matcher.group(1);
	}

	/** attaches a new JNIEnv connection, which then takes the JNIEnv requests; returns its key */
	private static String attachJNIEnv() {
		String key = "env-" + sKeys.incrementAndGet();
		// The parameters are the connection name, the class to load, the login key, a Boolean
		// flag, the base VM and a null; id asserts that the answer carries a numeric Long.
		id(send("JNIInvoke Attach String:JNIEnv String:com.qualabex.java.proxy.JNIEnvJPC String:" + key
			+ " Boolean:true Long:" + sVM + " Long:null"));
		return key;
	}

	/** waits for the host to have printed a request from the proxy that holds the text */
	private static String awaitPrinted(String text) throws InterruptedException {
		// Checks up to 200 times, 50 ms apart, so it gives up after about ten seconds.
		for (int i = 0; i < 200; i++) {
			// The whole buffer is scanned on each pass, so a line printed during an earlier test
			// can also match.
			for (String line : sPrinted.toString().split("\n")) {
				if (line.contains(text)) {
					return line;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the proxy sent no request with '" + text + "'");
	}

	@Test
	public void getVersionAndGetProperties() {
		// GetVersion answers with a one-row RowSet of a label and the full version text.
		assertEquals("RowSet:[String,String;\"Proxy\",\"QualaBex JNI Proxy version 1.10 (build 62)\"]",
			send("JNIInvoke GetVersion"));
		// The feature version is taken before the first dot; for example, "17.0.2" gives "17", so
		// the expected Integer is 1700.
		String feature = System.getProperty("java.version").split("\\.")[0];
		// Each requested property comes back behind its prefix, an unknown property reads
		// "UNKNOWN", and the answer ends with a row of two nulls.
		assertEquals("Integer:" + feature + "00 RowSet:[String,String;\"Home: \",\"" + System.getProperty("user.home")
			+ "\";\"None: \",\"UNKNOWN\";null,null]",
			send("JNIInvoke GetProperties RowSet:[String,String;\"user.home\",\"Home: \";\"no.such\",\"None: \"]"));
	}

	@Test
	public void javaVMCreateOnABaseVMAndJavaVMDestroy() throws Exception {
		Path lib = Files.createTempDirectory("lib");
		// The answer is the new VM's Long followed by a String; the next line keeps only the
		// Long's digits.
		String created = send("JNIInvoke JavaVMCreate RowSet:[String;\"" + lib + "\"] Long:" + sVM);
		String vm = created.replaceAll("Long:(\\d+) .*", "$1");
		// the base VM's class path, then the new one
		assertEquals("String:\"" + Path.of("target/classes").toAbsolutePath() + "/:" + lib + "/\"",
			created.replaceAll("Long:\\d+ ", ""));
		// Destroy answers with nothing, and a VM created on the destroyed one fails with error 2.
		assertEquals("", send("JNIInvoke JavaVMDestroy Long:" + vm));
		assertEquals("error 2: The specified base instance does not exist.",
			send("JNIInvoke JavaVMCreate RowSet:[String;\"" + lib + "\"] Long:" + vm));
	}

	@Test
	public void attachByNameOrFromTheVMClassPathThenDetach(@TempDir Path dir) throws Exception {
		String key = attachJNIEnv();
		assertTrue(send("JNIEnv FindClass String:java/lang/Object").startsWith("Long:"));
		assertEquals("", send("JNIInvoke Detach String:" + key));
		// After Detach the JNIEnv requests no longer succeed.
		assertTrue(send("JNIEnv FindClass String:java/lang/Object").startsWith("error"));

		// com.qualabex.proxies.SampleJPC exists only on the new VM's class path
		Path source = Files.writeString(dir.resolve("SampleJPC.java"), "package com.qualabex.proxies;"
			+ "public class SampleJPC extends com.qualabex.java.proxy.JavaProxyClass {"
			+ " public SampleJPC(com.qualabex.java.proxy.JavaProxyVM vm) { super(vm); } }");
		// Compiles SampleJPC into dir against target/classes; the compiler returns 0 on success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
			"-cp", "target/classes", "-d", dir.toString(), source.toString()));
		String vm = id(send("JNIInvoke JavaVMCreate RowSet:[String;\"" + dir + "\"] Long:null"));
		// The class-name parameter is a quoted empty string, and the connection is expected to log
		// in as Sample from the new VM's class path.
		id(send("JNIInvoke Attach String:Sample String:\"\" String:sample-key Boolean:true Long:" + vm + " Long:null"));
		// the second connection logged in as Sample: it knows the class, not the method
		assertEquals("error 4: Method 'Nothing' is unknown.", send("Sample Nothing"));
	}

	@Test
	public void loggersSendLogEventsAsLogLines() throws Exception {
		String key = attachJNIEnv();
		try {
			// Sets the DF loggers to level 2; the finally block puts them back to 5.
			assertEquals("", send("JNIInvoke Loggers RowSet:[String,Short;\"DF\",2]"));
			for (int i = 0; i < 10; i++) {
				send("JNIInvoke GetVersion");
			}
			// Waits for the LogLines batch that holds the entry line of the GetVersion requests.
			String batch = awaitPrinted("ENTER: handleRequest(JNIInvoke, GetVersion)");
			assertTrue(batch.startsWith("JNICallback LogLines RowSet:[String,Short,String,Integer,String;"), batch);
			// Each row of the batch starts with ;"DF., so the number of split parts minus one
			// counts the rows, and 20 are expected.
			assertEquals(20, batch.split(";\"DF\\.").length - 1, batch);
			// A row holds the logger name, the level 2, two nulls and the message.
			assertTrue(batch.contains(";\"DF.JNIInvoke.JavaProxyClient\",2,null,null,\"RETURN: handleRequest"));
			// the lines left in the buffer go when a connection closes
			send("JNIInvoke Detach String:" + key);
			awaitPrinted("ENTER: handleRequest(JNIInvoke, Detach)");
		} finally {
			// Runs even when an assertion fails, so later tests don't run with DF at level 2.
			send("JNIInvoke Loggers RowSet:[String,Short;\"DF\",5]");
		}
	}

	@Test
	public void dispatchErrors() {
		// Error 3 is an unknown class, error 4 an unknown method, and error 5 a wrong parameter
		// count or type.
		assertEquals("error 3: Class 'Nothing' is unknown.", send("Nothing GetVersion"));
		assertEquals("error 4: Method 'Nothing' is unknown.", send("JNIInvoke Nothing"));
		assertEquals("error 5: Method 'GetVersion' expected 0 parameters, but received 1",
			send("JNIInvoke GetVersion Long:1"));
		assertEquals("error 5: Method 'Destroy' expected no parameters, but received 1",
			send("JNIInvoke Destroy Long:1"));
		assertEquals("error 5: Method 'JavaVMDestroy' expected parameter 0 to be a Long but received a String",
			send("JNIInvoke JavaVMDestroy String:1"));
		// a VM without class paths has no class loader
		String failed = send("JNIInvoke JavaVMCreate RowSet:[String] Long:null");
		assertTrue(failed.startsWith("error 104: Failed to execute method."), failed);
	}

	@Test
	public void findClassGetMethodIDNewObjectCallMethod() {
		attachJNIEnv();
		// FindClass takes the slash form of a class name and answers with the class's numeric key.
		String builder = id(send("JNIEnv FindClass String:java/lang/StringBuilder"));
		// A signature row set lists the parameter types and then the return type, with "V" for
		// void; for the constructor the answer is Boolean:true then the method key, which
		// replaceAll removes.
		assertEquals("Boolean:true", send("JNIEnv GetMethodID Long:" + builder + " String:<init> RowSet:[String;\"V\"]")
			.replaceAll(" Long:.*", ""));
		String append = id(send("JNIEnv GetMethodID Long:" + builder
			+ " String:append RowSet:[String;\"Ljava/lang/String\";\"Ljava/lang/StringBuilder\"]"));
		String appendInt = id(send("JNIEnv GetMethodID Long:" + builder
			+ " String:append RowSet:[String;\"I\";\"Ljava/lang/StringBuilder\"]"));
		String toString = id(send("JNIEnv GetMethodID Long:" + builder
			+ " String:toString RowSet:[String;\"Ljava/lang/String\"]"));
		// A null method key, zero arguments and a Code column with no rows create the object
		// without arguments.
		String object = id(send("JNIEnv NewObject Long:" + builder + " Long:null Integer:0 RowSet:[Code]"));
		// CallMethod takes a class key (null for an instance call), the object key, the method
		// key, the return type code, the argument count, and a row set of type code and value for
		// each argument; append returns the same builder, so the answer is expected to be the same
		// key.
		assertEquals("Long:" + object, send("JNIEnv CallMethod Long:null Long:" + object + " Long:" + append
			+ " Code:L Integer:1 RowSet:[Code,String;L,\"answer \"]"));
		send("JNIEnv CallMethod Long:null Long:" + object + " Long:" + appendInt
			+ " Code:L Integer:1 RowSet:[Code,Integer;I,42]");
		assertEquals("String:\"answer 42\"", send("JNIEnv CallMethod Long:null Long:" + object + " Long:"
			+ toString + " Code:L Integer:0 RowSet:[Code]"));

		// arrays: an argument, and a result
		String array = id(send("JNIEnv FindClass String:java/lang/reflect/Array"));
		String getLength = id(send("JNIEnv GetMethodID Long:" + array
			+ " String:getLength RowSet:[String;\"Ljava/lang/Object\";\"I\"]"));
		assertEquals("Integer:3", send("JNIEnv CallMethod Long:" + array + " Long:null Long:" + getLength
			+ " Code:I Integer:1 RowSet:[Code,Code,RowSet;[,I,[Integer;3;4;5]]"));
		String string = id(send("JNIEnv FindClass String:java/lang/String"));
		String split = id(send("JNIEnv GetMethodID Long:" + string
			+ " String:split RowSet:[String;\"Ljava/lang/String\";\"[Ljava/lang/String\"]"));
		String copy = id(send("JNIEnv GetMethodID Long:" + string
			+ " String:<init> RowSet:[String;\"Ljava/lang/String\";\"V\"]"));
		String text = id(send("JNIEnv NewObject Long:" + string + " Long:" + copy
			+ " Integer:1 RowSet:[Code,String;L,\"a,b\"]"));
		// A String array result comes back as a one-column String row set.
		assertEquals("RowSet:[String;\"a\";\"b\"]", send("JNIEnv CallMethod Long:null Long:" + text + " Long:" + split
			+ " Code:[ Integer:1 RowSet:[Code,String;L,\",\"]"));
		String toCharArray = id(send("JNIEnv GetMethodID Long:" + string + " String:toCharArray RowSet:[String;\"[C\"]"));
		// A char array result comes back as a Char column, one character per row.
		assertEquals("RowSet:[Char;\"a\";\",\";\"b\"]", send("JNIEnv CallMethod Long:null Long:" + text + " Long:" + toCharArray
			+ " Code:[ Integer:0 RowSet:[Code]"));
		String format = id(send("JNIEnv GetMethodID Long:" + string
			+ " String:format RowSet:[String;\"Ljava/lang/String\";\"[Ljava/lang/Object\";\"Ljava/lang/String\"]"));
		// The varargs parameter is passed as an explicit array: the code [, then L, then the
		// String rows.
		assertEquals("String:\"a-b\"", send("JNIEnv CallMethod Long:" + string + " Long:null Long:" + format
			+ " Code:L Integer:2 RowSet:[Code,String,Code,Code,RowSet;L,\"%s-%s\",[,L,[String;\"a\";\"b\"]]"));

		// a null object, and a byte
		String system = id(send("JNIEnv FindClass String:java/lang/System"));
		String getProperty = id(send("JNIEnv GetMethodID Long:" + system
			+ " String:getProperty RowSet:[String;\"Ljava/lang/String\";\"Ljava/lang/String\"]"));
		// A null object result is answered as Long:null.
		assertEquals("Long:null", send("JNIEnv CallMethod Long:" + system + " Long:null Long:" + getProperty
			+ " Code:L Integer:1 RowSet:[Code,String;L,\"no.such\"]"));
		String parseByte = id(send("JNIEnv GetMethodID Long:" + id(send("JNIEnv FindClass String:java/lang/Byte"))
			+ " String:parseByte RowSet:[String;\"Ljava/lang/String\";\"B\"]"));
		// A byte result is answered as Octet.
		assertEquals("Octet:7", send("JNIEnv CallMethod Long:null Long:null Long:" + parseByte
			+ " Code:B Integer:1 RowSet:[Code,String;L,\"7\"]"));

		// two equal but distinct objects get their own keys
		String list = id(send("JNIEnv FindClass String:java/util/ArrayList"));
		// Two empty ArrayLists are equal by equals, yet each gets its own key, so keys are
		// expected to follow object identity rather than equality.
		assertNotEquals(id(send("JNIEnv NewObject Long:" + list + " Long:null Integer:0 RowSet:[Code]")),
			id(send("JNIEnv NewObject Long:" + list + " Long:null Integer:0 RowSet:[Code]")));
	}

	@Test
	public void getFieldAndSetFieldOnInstanceAndStaticFields() {
		attachJNIEnv();
		// A nested class is found by its binary name, with $.
		String fields = id(send("JNIEnv FindClass String:com/qualabex/java/proxy/ProxyTest$Fields"));
		String object = id(send("JNIEnv NewObject Long:" + fields + " Long:null Integer:0 RowSet:[Code]"));
		String count = id(send("JNIEnv GetFieldID Long:" + fields + " String:mCount"));
		String values = id(send("JNIEnv GetFieldID Long:" + fields + " String:mValues"));
		String name = id(send("JNIEnv GetFieldID Long:" + fields + " String:sName"));
		// Field requests take a class key, an object key and a field key; here the class is null
		// and the object is given.
		String on = " Long:null Long:" + object + " Long:";

		assertEquals("", send("JNIEnv SetField" + on + count + " Code:I RowSet:[Code,Integer;I,42]"));
		assertEquals("Integer:42", send("JNIEnv GetField" + on + count + " Code:I"));
		// An int array is stored into the Object field and read back as an Integer row set.
		assertEquals("", send("JNIEnv SetField" + on + values + " Code:[ RowSet:[Code,Code,RowSet;[,I,[Integer;3;4;5]]"));
		assertEquals("RowSet:[Integer;3;4;5]", send("JNIEnv GetField" + on + values + " Code:["));
		String bytes = id(send("JNIEnv GetFieldID Long:" + fields + " String:mByte"));
		assertEquals("Octet:7", send("JNIEnv GetField" + on + bytes + " Code:B"));

		// For the static field the class key is given and the object key is null.
		String onClass = " Long:" + fields + " Long:null Long:" + name;
		assertEquals("String:\"first\"", send("JNIEnv GetField" + onClass + " Code:L"));
		assertEquals("", send("JNIEnv SetField" + onClass + " Code:L RowSet:[Code,String;L,\"second\"]"));
		// The proxy runs in this JVM, so the write is visible directly on the class.
		assertEquals("second", Fields.sName);
	}

	@Test
	public void getSuperClassIsAssignableFromDeleteRef() {
		attachJNIEnv();
		String builder = id(send("JNIEnv FindClass String:java/lang/StringBuilder"));
		String object = id(send("JNIEnv FindClass String:java/lang/Object"));
		// GetSuperClass answers with the superclass's key followed by its slash name.
		assertTrue(send("JNIEnv GetSuperClass Long:" + builder).endsWith(" String:\"java/lang/AbstractStringBuilder\""));
		// Object has no superclass, so both values are null.
		assertEquals("Long:null String:null", send("JNIEnv GetSuperClass Long:" + object));
		// IsAssignableFrom with Object first and StringBuilder second is true; swapping them gives
		// false.
		assertEquals("Boolean:true", send("JNIEnv IsAssignableFrom Long:" + object + " Long:" + builder));
		assertEquals("Boolean:false", send("JNIEnv IsAssignableFrom Long:" + builder + " Long:" + object));

		// After DeleteRef the key is unknown, and the error names it.
		assertEquals("", send("JNIEnv DeleteRef Long:" + builder));
		assertEquals("error 3: The Java class identified by identifier '" + builder + "' is unknown.",
			send("JNIEnv GetSuperClass Long:" + builder));
	}

	@Test
	public void exceptionsCrossBothWays() throws Exception {
		attachJNIEnv();
		String integer = id(send("JNIEnv FindClass String:java/lang/Integer"));
		String parseInt = id(send("JNIEnv GetMethodID Long:" + integer
			+ " String:parseInt RowSet:[String;\"Ljava/lang/String\";\"I\"]"));
		// The NumberFormatException becomes error 104, and the proxy also sends a JNIEnv Throw
		// request back to the host.
		assertEquals("error 104: Exception was raised", send("JNIEnv CallMethod Long:" + integer
			+ " Long:null Long:" + parseInt + " Code:I Integer:1 RowSet:[Code,String;L,\"forty\"]"));
		// ProxyHost prints quotes escaped with a backslash, so the search text holds \" around
		// forty.
		String thrown = awaitPrinted("For input string: \\\"forty\\\"");
		assertTrue(thrown.startsWith("JNIEnv Throw Long:"), thrown);
		assertTrue(thrown.contains(" String:\"java.lang.NumberFormatException\" "), thrown);

		String state = id(send("JNIEnv FindClass String:java/lang/IllegalStateException"));
		// Here the host asks the proxy to throw an IllegalStateException, and the answer is empty.
		assertEquals("", send("JNIEnv Throw Long:" + state + " String:x String:\"host failure\" RowSet:[String]"));
		// a class that is not a Throwable cannot be thrown
		String builder = id(send("JNIEnv FindClass String:java/lang/StringBuilder"));
		// StringBuilder is not a Throwable, so the Throw fails with error 104 and the proxy
		// reports a ClassCastException back.
		assertEquals("error 104: Exception was raised",
			send("JNIEnv Throw Long:" + builder + " String:x String:y RowSet:[String]"));
		awaitPrinted(" String:\"java.lang.ClassCastException\" ");
	}

	@Test
	public void closeEndsTheJNIEnvConnection() {
		attachJNIEnv();
		// Close takes no parameters, so one Long is rejected with error 5 and the connection stays
		// open.
		assertEquals("error 5: Method 'Close' expected no parameters, but received 1", send("JNIEnv Close Long:1"));
		// Close is answered with error 9, and the JNIEnv connection ends.
		assertTrue(send("JNIEnv Close").startsWith("error 9: "));
		// with its connection gone, JNIEnv requests reach the JNIInvoke connection
		assertEquals("error 3: Class 'JNIEnv' is unknown.", send("JNIEnv FindClass String:java/lang/Object"));
	}
}
