/*
 * Gives each test a database and a jar file of its own by counting. connect() names databases db1,
 * db2 and so on, and jar() writes test1.jar, test2.jar. The counters are static in this shared
 * base class, so tests of both classes in one run never share catalog rows or jar paths. count()
 * reads the first column of the first row as an int, so it needs a query that returns a row.
 * assertCode checks the vendor error code of the SQLException that a call throws.
 */
package gallarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.jupiter.api.function.Executable;

/*
** What the tests share: a connection to a database of the stand-in server, as a caller gets
** it, a jar of a test class in the working directory, and counts from the catalog.
*/
abstract class DeployTestBase
{
    private static int databases = 0;
    private static int jars = 0;

    /* a new database, as user alice */
    static Connection connect() throws SQLException
    {
	return connect("db" + (++databases) + ":user=alice");
    }

    static Connection connect(String databaseAndSettings) throws SQLException
    {
	return DriverManager.getConnection("jdbc:informix-sqli://localhost:9088/" + databaseAndSettings);
    }

    static String jar(Class c) throws Exception
    {
	String path = "test" + (++jars) + ".jar";
	String entry = c.getName().replace('.', '/') + ".class";
	try(JarOutputStream out = new JarOutputStream(new FileOutputStream(path)))
	{
	    out.putNextEntry(new JarEntry(entry));
	    out.write(c.getResourceAsStream("/" + entry).readAllBytes());
	}
	return path;
    }

    static int count(Connection conn, String query) throws SQLException
    {
	Statement stmt = conn.createStatement();
	ResultSet rs = stmt.executeQuery(query);
	rs.next();
	int n = rs.getInt(1);
	stmt.close();
	return n;
    }

    static void assertCode(int code, Executable call)
    {
	assertEquals(code, assertThrows(SQLException.class, call).getErrorCode());
    }
}
