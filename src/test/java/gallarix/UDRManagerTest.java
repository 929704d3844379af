/*
 * Checks UDRManager against the catalog rows that its statements leave behind. calc() turns pairs
 * of method name and SQL name into a UDRMetaData for a jar named calc, and installed() is the
 * shared setup with two registered routines. Each test then counts rows in sysprocedures and
 * retained_jars. Besides the successful paths, the tests pin the error codes for bad input, how a
 * failed registration is undone, and that a transaction opened by the caller is left to the
 * caller.
 */
package gallarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;

class UDRManagerTest extends DeployTestBase
{
    public static class Calc
    {
	public static int add(int a, int b)
	{
	    return a + b;
	}

	public static void log(String message)
	{
	}

	/**
	 * Thread has no SQL type. The tests therefore expect registering this method to fail with
	 * -79714, which makes it the failing step in the rollback tests.
	 */
	public static int priority(Thread thread)
	{
	    return thread.getPriority();
	}

	/**
	 * Its parameter and result are Calc, for which no SQL type name is known, so registering it is
	 * expected to fail with -79714.
	 */
	public static Calc same(Calc calc)
	{
	    return calc;
	}
    }

    static final String ROUTINES = "select count(*) from informix.sysprocedures";
    /**
     * The installed name carries a prefix before .alice.calc. The pattern matches alice's calc jar
     * whatever database prefix it has.
     */
    static final String JARS = "select count(*) from sqlj.retained_jars where jarname like '%.alice.calc'";

    /* the methods of Calc named, each followed by its SQL name */
    static UDRMetaData calc(String... methodAndSQLName) throws Exception
    {
	UDRMetaData md = new UDRMetaData();
	md.setJarFileSQLName("calc");
	// Methods are matched by name only, so every overload of a name would be set. Calc has just
	// one method of each name.
	for(int i = 0; i < methodAndSQLName.length; i += 2)
	    for(Method m : Calc.class.getMethods())
		if(m.getName().equals(methodAndSQLName[i]))
		    md.setUDR(m, methodAndSQLName[i + 1]);
	return md;
    }

    static Connection installed() throws Exception
    {
	Connection conn = connect();
	new UDRManager(conn).createUDRs(calc("add", "calc_add", "log", "calc_log"), jar(Calc.class), Calc.class.getName(), 0);
	return conn;
    }

    @Test
    void createUDRsInstallsTheJarAndRegistersEachMethod() throws Exception
    {
	Connection conn = connect();
	String jar = jar(Calc.class);
	// Others may read but not write the jar. The check after createUDRs expects it still not to be
	// writable by others.
	Files.setPosixFilePermissions(Paths.get(jar), PosixFilePermissions.fromString("rw-r--r--"));
	new UDRManager(conn).createUDRs(calc("add", "calc_add", "log", "calc_log"), jar, Calc.class.getName(), 0);
	assertFalse(Files.getPosixFilePermissions(Paths.get(jar)).contains(PosixFilePermission.OTHERS_WRITE));
	assertEquals(1, count(conn, JARS));
	// add returns int and is expected as a function (isproc 'f'). log returns void and is expected
	// as a procedure ('t'), with its String parameter listed as lvarchar.
	assertEquals(1, count(conn, ROUTINES + " where procname = 'calc_add' and isproc = 'f' and paramtypes = 'int, int'"));
	assertEquals(1, count(conn, ROUTINES + " where procname = 'calc_log' and isproc = 't' and paramtypes = 'lvarchar'"));
	assertFalse(new File("/tmp/" + jar).exists(), "the copy is removed");
    }

    @Test
    void removeUDRDropsByNameAndBySignature() throws Exception
    {
	Connection conn = installed();
	UDRManager udrm = new UDRManager(conn);
	udrm.removeUDR("calc_add");
	udrm.removeUDR("calc_log", new Class[] { String.class });
	assertEquals(0, count(conn, ROUTINES));
	// Two failing signatures are expected to give different codes: Thread gives -79714, the same
	// code as registering priority(Thread), and Object gives -79860.
	assertCode(-79714, () -> udrm.removeUDR("calc_log", new Class[] { Thread.class }));
	assertCode(-79860, () -> udrm.removeUDR("calc_log", new Class[] { Object.class }));
    }

    @Test
    void removeJarRemovesTheInstalledJar() throws Exception
    {
	Connection conn = installed();
	UDRManager udrm = new UDRManager(conn);
	udrm.removeJar("calc", 0);
	assertEquals(0, count(conn, JARS));
	// Removing the same jar a second time must fail, because nothing of that name is left.
	assertThrows(SQLException.class, () -> udrm.removeJar("calc", 0));
    }

    @Test
    void setJarTmpPathChoosesWhereTheJarIsCopied() throws Exception
    {
	Connection conn = connect();
	UDRManager udrm = new UDRManager(conn);
	String jar = jar(Calc.class);
	File dir = new File(jar + ".server");
	// The directory is made absent first, so createUDRs must fail there and install nothing. After
	// mkdir the same call must succeed and leave the directory empty.
	dir.delete();
	udrm.setJarTmpPath(dir.getAbsolutePath());
	assertThrows(SQLException.class, () -> udrm.createUDRs(calc("add", "calc_add"), jar, Calc.class.getName(), 0));
	assertEquals(0, count(conn, JARS));

	dir.mkdir();
	udrm.createUDRs(calc("add", "calc_add"), jar, Calc.class.getName(), 0);
	assertEquals(1, count(conn, JARS));
	assertEquals(0, dir.list().length, "the copy is removed");
    }

    @Test
    void createUDRsChecksItsInput() throws Exception
    {
	UDRManager udrm = new UDRManager(connect());
	String jar = jar(Calc.class);
	String calc = Calc.class.getName();
	// -79708 is expected for every null argument, including a null connection passed to the
	// constructor.
	assertCode(-79708, () -> new UDRManager(null));
	assertCode(-79708, () -> udrm.createUDRs(null, jar, calc, 0));
	assertCode(-79708, () -> udrm.createUDRs(calc("add", "calc_add"), jar, null, 0));
	assertCode(-79708, () -> udrm.createUDRs(calc("add", "calc_add"), null, calc, 0));
	// Each of the following checks changes one thing in an otherwise valid call, and each fault
	// has its own code. The faults are a jar path that does not exist, metadata with no routines,
	// a null jar SQL name, and the same jar under a .zip name.
	assertCode(-79845, () -> udrm.createUDRs(calc("add", "calc_add"), "missing.jar", calc, 0));
	assertCode(-79842, () -> udrm.createUDRs(calc(), jar, calc, 0));
	UDRMetaData unnamed = calc("add", "calc_add");
	unnamed.setJarFileSQLName(null);
	assertCode(-79843, () -> udrm.createUDRs(unnamed, jar, calc, 0));
	new File(jar).renameTo(new File("calc.zip"));
	assertCode(-79846, () -> udrm.createUDRs(calc("add", "calc_add"), "calc.zip", calc, 0));
    }

    @Test
    void createUDRsRefusesADatabaseWithoutLogging() throws Exception
    {
	// dbtype=0 makes the connection report a database without logging, and createUDRs is expected
	// to refuse it before installing the jar.
	Connection conn = connect("nolog:user=alice;dbtype=0");
	assertCode(-79844, () -> new UDRManager(conn).createUDRs(calc("add", "calc_add"), jar(Calc.class), Calc.class.getName(), 0));
	assertEquals(0, count(conn, JARS));
    }

    @Test
    void createUDRsRefusesAJarNameAlreadyInstalled() throws Exception
    {
	Connection conn = installed();
	// A second install under the jar SQL name already used must fail before its routine calc_add2
	// is registered.
	assertCode(-79839, () -> new UDRManager(conn).createUDRs(calc("add", "calc_add2"), jar(Calc.class), Calc.class.getName(), 0));
	assertEquals(0, count(conn, ROUTINES + " where procname = 'calc_add2'"));
    }

    @Test
    void aFailingRegistrationIsRolledBack() throws Exception
    {
	Connection conn = connect();
	// add registers and priority fails. The test then expects autocommit to be on again, and after
	// the second failure as well, neither jar nor routine to remain, so the routine registered
	// first is undone too.
	assertCode(-79714, () -> new UDRManager(conn).createUDRs(calc("add", "calc_add", "priority", "calc_priority"),
								 jar(Calc.class), Calc.class.getName(), 0));
	assertTrue(conn.getAutoCommit());
	// no SQL type name is known for the class of the routines
	assertCode(-79714, () -> new UDRManager(conn).createUDRs(calc("same", "calc_same"), jar(Calc.class), Calc.class.getName(), 0));
	assertEquals(0, count(conn, JARS));
	assertEquals(0, count(conn, ROUTINES));

	// a database type without a transaction of the manager's own: the error is the routine's
	Connection other = connect("other:user=alice;dbtype=3");
	assertCode(-79714, () -> new UDRManager(other).createUDRs(calc("priority", "calc_priority"), jar(Calc.class), Calc.class.getName(), 0));
    }

    @Test
    void theCallersTransactionIsLeftOpen() throws Exception
    {
	Connection conn = connect();
	// With autocommit off, createUDRs must neither commit nor turn autocommit back on. The
	// caller's rollback then removes both the jar and the routine.
	conn.setAutoCommit(false);
	new UDRManager(conn).createUDRs(calc("add", "calc_add"), jar(Calc.class), Calc.class.getName(), 0);
	assertFalse(conn.getAutoCommit());
	assertEquals(1, count(conn, JARS));
	conn.rollback();
	assertEquals(0, count(conn, JARS));
	assertEquals(0, count(conn, ROUTINES));
    }
}
