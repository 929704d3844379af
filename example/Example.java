/*
 * Runs two deployments one after the other on one connection and prints the catalog after each
 * step. In the routine half, jar() packs the compiled Calc class into a jar, and UDRManager
 * receives that jar along with three Calc methods. The routines are then dropped one at a time
 * before the jar is removed. In the type half, UDTManager generates, compiles and packs a Point
 * class from a field description, then registers and removes it. show() runs four fixed catalog
 * queries through print(), which joins the first column of every row onto one line.
 */
import com.informix.lang.IfxTypes;
import gallarix.UDRManager;
import gallarix.UDRMetaData;
import gallarix.UDTManager;
import gallarix.UDTMetaData;

import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Deploys Java code to the stand-in server of stubs/: registers the static methods of Calc as
 * routines and removes them and their jar again, then writes, compiles, packs, registers and
 * removes a UDT named point.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
	Connection conn = DriverManager.getConnection("jdbc:informix-sqli://localhost:9088/demo:user=demo");

	UDRManager udrm = new UDRManager(conn);
	udrm.setJarTmpPath(System.getProperty("java.io.tmpdir"));
	UDRMetaData udrmd = new UDRMetaData();
	udrmd.setJarFileSQLName("calc_jar");
	// Each setUDR maps a reflected static method to the SQL name it is registered under. The jar
	// SQL name set above is the one removeJar names later.
	udrmd.setUDR(Calc.class.getMethod("add", int.class, int.class), "calc_add");
	udrmd.setUDR(Calc.class.getMethod("greet", String.class), "calc_greet");
	udrmd.setUDR(Calc.class.getMethod("log", String.class), "calc_log");
	udrm.createUDRs(udrmd, jar("target/calc.jar", Calc.class), "Calc", 0);
	show(conn, "createUDRs installed calc_jar");
	udrm.removeUDR("calc_add");
	// The Class array picks the routine by its Java parameter types, and the catalog lists the
	// String parameter as lvarchar.
	udrm.removeUDR("calc_greet", new Class[] { String.class });
	show(conn, "removeUDR removed calc_add by name and calc_greet(lvarchar) by signature");
	udrm.removeUDR("calc_log");
	udrm.removeJar("calc_jar", 0);
	show(conn, "removeJar removed calc_jar");

	UDTManager udtm = new UDTManager(conn);
	UDTMetaData udtmd = new UDTMetaData();
	udtmd.setSQLName("point");
	udtmd.setClassName("Point");
	// Setting 24 makes the type fixed-length. Without this call, UDTMetaData keeps -1, which means
	// variable length.
	udtmd.setLength(24);
	udtmd.setJarFileSQLName("point_jar");
	udtmd.setFieldName(1, "x");
	udtmd.setFieldType(1, IfxTypes.IFX_TYPE_INT);
	udtmd.setFieldName(2, "y");
	udtmd.setFieldType(2, IfxTypes.IFX_TYPE_FLOAT);
	udtmd.setFieldName(3, "label");
	udtmd.setFieldType(3, IfxTypes.IFX_TYPE_CHAR);
	// Only the CHAR field gets a length, here 8. The int and float fields keep the unset -1.
	udtmd.setFieldLength(3, 8);
	// The returned class name is what createJar needs as "<name>.class" and what createUDT
	// registers.
	String className = udtm.createUDTClass(udtmd);
	String jarFile = udtm.createJar(udtmd, new String[] { className + ".class" });
	System.out.println("createUDTClass compiled " + className + ".class, createJar packed " + jarFile);
	udtm.createUDT(udtmd, jarFile, className, 0);
	show(conn, "createUDT registered point");
	udtm.removeUDT("point");
	udtm.removeJar("point_jar", 0);
	show(conn, "removeUDT and removeJar removed point and point_jar");
	conn.close();
    }

    static String jar(String path, Class c) throws Exception
    {
	// Turns a class name into its path inside a jar: a.b.C becomes a/b/C.class. Calc is in no
	// package, so its entry is just Calc.class.
	String entry = c.getName().replace('.', '/') + ".class";
	try(JarOutputStream out = new JarOutputStream(new FileOutputStream(path)))
	{
	    out.putNextEntry(new JarEntry(entry));
	    // The leading slash makes getResourceAsStream look the path up from the class path root,
	    // not relative to c's package.
	    out.write(c.getResourceAsStream("/" + entry).readAllBytes());
	}
	return path;
    }

    static void show(Connection conn, String what) throws Exception
    {
	System.out.println(what + ":");
	print(conn, "  jars:     ", "select jarname from sqlj.retained_jars");
	print(conn, "  types:    ", "select name from informix.sysxtdtypes where owner <> 'informix'");
	print(conn, "  routines: ", "select procname || '(' || paramtypes || ')' from informix.sysprocedures");
	print(conn, "  casts:    ", "select routine_name from informix.syscasts");
    }

    static void print(Connection conn, String label, String query) throws Exception
    {
	StringBuffer line = new StringBuffer(label);
	// Each value is followed by a space, so an empty result prints the label alone.
	ResultSet rs = conn.createStatement().executeQuery(query);
	while(rs.next())
	    line.append(rs.getString(1)).append(' ');
	rs.close();
	System.out.println(line);
    }
}

class Calc
{
    public static int add(int a, int b)
    {
	return a + b;
    }

    public static String greet(String name)
    {
	return "Hello, " + name;
    }

    public static void log(String message)
    {
	System.out.println(message);
    }
}
