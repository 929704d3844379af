/*
 * Checks UDTManager from generating a class through to removing a type. described() gives the
 * three-field description used by the generation tests; each test uses its own class name so the
 * generated files in the working directory do not clash. spot() describes the hand-written Spot
 * class with an output function, a routine and two casts. Counts from sysxtdtypes, sysprocedures,
 * syscasts and retained_jars show what each step registered and what a removal or a failure leaves
 * behind.
 */
package gallarix;

import static com.informix.lang.IfxTypes.IFX_TYPE_CHAR;
import static com.informix.lang.IfxTypes.IFX_TYPE_FLOAT;
import static com.informix.lang.IfxTypes.IFX_TYPE_INT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.util.jar.JarFile;
import org.junit.jupiter.api.Test;

class UDTManagerTest extends DeployTestBase
{
    /* a UDT class written by hand, with a support function, a routine and two cast routines */
    public static class Spot implements SQLData
    {
	/**
	 * The only state, moved through the stream by readSQL and writeSQL as a single int.
	 */
	int x;

	public String getSQLTypeName()
	{
	    return "spot";
	}

	public void readSQL(SQLInput stream, String typeName) throws java.sql.SQLException
	{
	    x = stream.readInt();
	}

	public void writeSQL(SQLOutput stream) throws java.sql.SQLException
	{
	    stream.writeInt(x);
	}

	/**
	 * Registered by spot() as the support function of kind 1 (output) under the name spot_out.
	 */
	public static String output(Spot s)
	{
	    return "" + s.x;
	}

	public static int distance(Spot a, Spot b)
	{
	    return Math.abs(a.x - b.x);
	}

	/**
	 * fromInt backs the implicit cast from int under the name int_to_spot. toInt below backs the
	 * explicit cast to int under the name spot_to_int.
	 */
	public static Spot fromInt(int x)
	{
	    Spot s = new Spot();
	    s.x = x;
	    return s;
	}

	public static int toInt(Spot s)
	{
	    return s.x;
	}
    }

    /**
     * The catalog starts with types owned by informix, so excluding that owner counts only the
     * types the tests created.
     */
    static final String TYPES = "select count(*) from informix.sysxtdtypes where owner <> 'informix'";
    static final String CASTS = "select count(*) from informix.syscasts";
    static final String ROUTINES = "select count(*) from informix.sysprocedures";

    /* a type of three fields, x int, y float and label char(8), with a class of its own name */
    static UDTMetaData described(String className)
    {
	UDTMetaData md = new UDTMetaData();
	md.setSQLName(className.toLowerCase());
	md.setClassName(className);
	md.setLength(24);
	md.setJarFileSQLName(className.toLowerCase() + "_jar");
	md.setFieldName(1, "x");
	md.setFieldType(1, IFX_TYPE_INT);
	md.setFieldName(2, "y");
	md.setFieldType(2, IFX_TYPE_FLOAT);
	md.setFieldName(3, "label");
	md.setFieldType(3, IFX_TYPE_CHAR);
	md.setFieldLength(3, 8);
	return md;
    }

    static UDTMetaData spot() throws Exception
    {
	UDTMetaData md = new UDTMetaData();
	md.setSQLName("spot");
	md.setJarFileSQLName("spot_jar");
	md.setSupportUDR(Spot.class.getMethod("output", Spot.class), "spot_out", 1);
	md.setUDR(Spot.class.getMethod("distance", Spot.class, Spot.class), "spot_distance");
	md.setUDR(Spot.class.getMethod("fromInt", int.class), "int_to_spot");
	md.setUDR(Spot.class.getMethod("toInt", Spot.class), "spot_to_int");
	md.setImplicitCast(IFX_TYPE_INT, "int_to_spot");
	md.setExplicitCast(IFX_TYPE_INT, "spot_to_int");
	return md;
    }

    @Test
    void createUDTClassWritesAndCompilesTheClass() throws Exception
    {
	UDTMetaData md = described("Gen1");
	md.setKeepJavaFile(true);
	assertEquals("Gen1", new UDTManager(connect()).createUDTClass(md));

	String source = new String(Files.readAllBytes(Paths.get("Gen1.java")));
	// The patterns require the three reads and the three writes in field order, separated only by
	// whitespace. FLOAT is read as double and CHAR as String.
	assertTrue(source.matches("(?s).*x = stream.readInt\\(\\);\\s*y = stream.readDouble\\(\\);\\s*label = stream.readString\\(\\);.*"));
	assertTrue(source.matches("(?s).*stream.writeInt\\(x\\);\\s*stream.writeDouble\\(y\\);\\s*stream.writeString\\(label\\);.*"));
	// The test expects the compiled Gen1 to be loadable by name and to return the SQL name that
	// described() set, the lower-cased class name.
	SQLData gen = (SQLData)Class.forName("Gen1").getDeclaredConstructor().newInstance();
	assertEquals("gen1", gen.getSQLTypeName());
    }

    @Test
    void createJarPacksTheClassFiles() throws Exception
    {
	UDTManager udtm = new UDTManager(connect());
	UDTMetaData md = described("Gen2");
	String className = udtm.createUDTClass(md);
	assertFalse(new File("Gen2.java").exists(), "the source is removed");
	// The jar file is expected to be named gen2.jar, not after the jar SQL name gen2_jar.
	assertEquals("gen2.jar", udtm.createJar(md, new String[] { className + ".class" }));
	try(JarFile jar = new JarFile("gen2.jar"))
	{
	    assertNotNull(jar.getEntry("Gen2.class"));
	}
    }

    @Test
    void createUDTRegistersTheTypeWithDefaultSupportFunctions() throws Exception
    {
	Connection conn = connect();
	UDTManager udtm = new UDTManager(conn);
	UDTMetaData md = described("Gen3");
	String className = udtm.createUDTClass(md);
	udtm.createUDT(md, udtm.createJar(md, new String[] { className + ".class" }), className, 0);

	// The type row is expected with mode 'B' and an external name made of the jar SQL name, a
	// colon and the class name.
	assertEquals(1, count(conn, TYPES + " and name = 'gen3' and type = 41 and mode = 'B' and extname = 'gen3_jar:Gen3'"));
	// Given no support functions, the test expects eight routines, four implicit casts and four
	// explicit casts to be created with the type.
	assertEquals(8, count(conn, ROUTINES));
	assertEquals(4, count(conn, CASTS + " where class = 'I' and result_type = 41"));
	assertEquals(4, count(conn, CASTS + " where class = 'E' and argument_type = 41"));
	assertEquals(1, count(conn, "select count(*) from sqlj.retained_jars where jarname like '%.gen3_jar'"));

	udtm.removeUDT("gen3");
	udtm.removeJar("gen3_jar", 0);
	// After removeUDT and removeJar the three counts must add up to zero, so the routines created
	// with the type are expected to go with it.
	assertEquals(0, count(conn, TYPES) + count(conn, ROUTINES) + count(conn, "select count(*) from sqlj.retained_jars"));
    }

    @Test
    void removeUDTRemovesTheTypeAndAllThatUsesIt() throws Exception
    {
	Connection conn = connect();
	UDTManager udtm = new UDTManager(conn);
	udtm.createUDT(spot(), jar(Spot.class), Spot.class.getName(), 0);
	assertEquals(1, count(conn, ROUTINES + " where procname = 'spot_out' and paramtypes = 'spot'"));
	assertEquals(1, count(conn, ROUTINES + " where procname = 'spot_distance' and paramtypes = 'spot, spot'"));
	assertEquals(9, count(conn, CASTS));

	udtm.removeUDT("spot");
	// removeUDT alone is expected to drop every routine and cast tied to the type, including those
	// given through setUDR, such as spot_distance.
	assertEquals(0, count(conn, TYPES));
	assertEquals(0, count(conn, CASTS));
	assertEquals(0, count(conn, ROUTINES));
    }

    @Test
    void removeUDTLeavesATypeWhoseNameHoldsItsName() throws Exception
    {
	Connection conn = connect();
	UDTManager udtm = new UDTManager(conn);
	UDTMetaData big = new UDTMetaData();
	big.setSQLName("bigspot");
	big.setJarFileSQLName("bigspot_jar");
	// bigspot's name contains "spot". Its nine routines must survive the removal of spot, so the
	// type name must be matched exactly, not as part of another name.
	big.setUDR(Spot.class.getMethod("distance", Spot.class, Spot.class), "bigspot_distance");
	udtm.createUDT(big, jar(Spot.class), Spot.class.getName(), 0);
	udtm.createUDT(spot(), jar(Spot.class), Spot.class.getName(), 0);

	udtm.removeUDT("spot");
	assertEquals(9, count(conn, ROUTINES));
    }

    @Test
    void aFailingCreateUDTIsRolledBack() throws Exception
    {
	Connection conn = connect();
	UDTMetaData md = spot();
	// The added cast names a routine that does not exist, so createUDT fails after the type and
	// its routines are made. The test then expects everything undone and autocommit restored.
	md.setExplicitCast(IFX_TYPE_FLOAT, "no_such_routine");
	assertThrows(SQLException.class, () -> new UDTManager(conn).createUDT(md, jar(Spot.class), Spot.class.getName(), 0));
	assertTrue(conn.getAutoCommit());
	assertEquals(0, count(conn, TYPES) + count(conn, ROUTINES) + count(conn, "select count(*) from sqlj.retained_jars"));
    }

    @Test
    void createUDTClassChecksTheDescription() throws Exception
    {
	UDTManager udtm = new UDTManager(connect());
	assertCode(-79708, () -> udtm.createUDTClass(null));
	assertCode(-79849, () -> udtm.createUDTClass(new UDTMetaData()));
	UDTMetaData md = new UDTMetaData();
	md.setSQLName("bad");
	assertCode(-79850, () -> udtm.createUDTClass(md));
	md.setFieldType(2, IFX_TYPE_INT);
	md.setFieldName(2, "y");
	assertCode(-79851, () -> udtm.createUDTClass(md));
	// Until a length is set, -79851 is expected. After that, the unset field 1 with type -1 is
	// what remains, and -79852 is the code toStringType throws for an unknown type. Making field 1
	// a CHAR without a field length gives -79863, and type 99 brings -79852 back.
	md.setLength(8);
	assertCode(-79852, () -> udtm.createUDTClass(md));
	md.setFieldName(1, "label");
	md.setFieldType(1, IFX_TYPE_CHAR);
	assertCode(-79863, () -> udtm.createUDTClass(md));
	md.setFieldType(1, 99);
	assertCode(-79852, () -> udtm.createUDTClass(md));
    }

    @Test
    void createUDTRefusesAClassThatIsNotSQLData() throws Exception
    {
	Connection conn = connect();
	UDTManager udtm = new UDTManager(conn);
	// String does not implement SQLData and NoSuchClass cannot be found. Each case has its own
	// code, and no type row may be left.
	assertCode(-79854, () -> udtm.createUDT(spot(), jar(Spot.class), String.class.getName(), 0));
	assertCode(-79855, () -> udtm.createUDT(spot(), jar(Spot.class), "NoSuchClass", 0));
	assertEquals(0, count(conn, TYPES));
    }

    @Test
    void createUDTRefusesATypeThatExists() throws Exception
    {
	Connection conn = connect();
	UDTManager udtm = new UDTManager(conn);
	udtm.createUDT(spot(), jar(Spot.class), Spot.class.getName(), 0);
	UDTMetaData again = spot();
	again.setJarFileSQLName("spot_jar2");
	// A second createUDT of spot under another jar name must fail because the type exists, and
	// only the first jar may stay installed.
	assertCode(-79848, () -> udtm.createUDT(again, jar(Spot.class), Spot.class.getName(), 0));
	assertEquals(1, count(conn, "select count(*) from sqlj.retained_jars"));
    }

    @Test
    void removeUDTRefusesATypeThatDoesNotExist() throws Exception
    {
	assertCode(-79856, () -> new UDTManager(connect()).removeUDT("nothing"));
    }

    @Test
    void anANSIDatabaseFindsOnlyTheUsersOwnTypes() throws Exception
    {
	// dbtype=1 makes the database ANSI. Bob, connected to the same database, is expected not to
	// find alice's type, while alice can still remove it.
	Connection alice = connect("ansi:user=alice;dbtype=1");
	new UDTManager(alice).createUDT(spot(), jar(Spot.class), Spot.class.getName(), 0);
	assertCode(-79856, () -> new UDTManager(connect("ansi:user=bob;dbtype=1")).removeUDT("spot"));
	new UDTManager(alice).removeUDT("spot");
	assertEquals(0, count(alice, TYPES));
    }

    @Test
    void removeUDTAfterACreateInTheCallersTransactionCommits() throws Exception
    {
	// The fixed database name tx lets the fresh connection at the end see the same catalog. After
	// the commit, removeUDT runs in autocommit mode and must leave it on.
	Connection conn = connect("tx:user=alice");
	UDTManager udtm = new UDTManager(conn);
	conn.setAutoCommit(false);
	udtm.createUDT(spot(), jar(Spot.class), Spot.class.getName(), 0);
	conn.commit();
	conn.setAutoCommit(true);

	udtm.removeUDT("spot");
	assertTrue(conn.getAutoCommit());
	assertEquals(0, count(connect("tx:user=alice"), TYPES));
    }
}
