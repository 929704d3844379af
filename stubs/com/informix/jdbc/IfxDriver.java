// Stand-in for the database server and its JDBC driver, for URLs of the form
// jdbc:informix-sqli://host:port/database:user=NAME;dbtype=N (dbtype: 2 logged, the default;
// 1 ANSI; 0 no logging). Nothing goes over the network: each database is an in-memory H2
// database, shared by the connections to it, that holds the server's catalog tables. Selects
// go to H2 as they are written; the statements that deploy Java code are carried out here,
// on H2's catalog tables and on this machine's file system, which serves as the server's.
// Java code is never run and deployment descriptors are not read.
package com.informix.jdbc;

import com.informix.lang.IfxTypes;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IfxDriver implements Driver
{
    private static final String PREFIX = "jdbc:informix-sqli:";

    // database name -> its system procedures (name -> shell command)
    private static final Hashtable databases = new Hashtable();

    private static final String[] CATALOG = {
	"create schema informix",
	"create schema sqlj",
	"create domain lvarchar as varchar",
	"create table informix.systables (tabname varchar(128), owner varchar(32))",
	"insert into informix.systables values ('retained_jars', 'sqlj')",
	"create table sqlj.retained_jars (jarname varchar(512), jar blob)",
	"create table informix.sysxtdtypes (extended_id int, owner varchar(32), name varchar(128), "
	    + "type int, mode char(1), extname varchar(512))",
	"insert into informix.sysxtdtypes values (1, 'informix', 'lvarchar', 43, 'B', null), "
	    + "(2, 'informix', 'sendrecv', 40, 'B', null), (3, 'informix', 'impexp', 40, 'B', null), "
	    + "(4, 'informix', 'impexpbin', 40, 'B', null)",
	"create table informix.syscasts (owner varchar(32), argument_type int, argument_xid int, "
	    + "result_type int, result_xid int, routine_name varchar(128), class char(1))",
	"create table informix.sysroutinelangs (langid int, langname varchar(32))",
	"insert into informix.sysroutinelangs values (3, 'java')",
	"create table informix.sysprocedures (procname varchar(128), owner varchar(32), isproc char(1), "
	    + "paramtypes varchar(2000), langid int)"
    };

    static
    {
	try
	{
	    DriverManager.registerDriver(new IfxDriver());
	}
	catch(SQLException e)
	{
	    throw new ExceptionInInitializerError(e);
	}
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
	if(!acceptsURL(url))
	    return null;
	Properties props = new Properties();
	for(String key : info.stringPropertyNames())
	    props.setProperty(key.toLowerCase(), info.getProperty(key));
	String rest = url.substring(PREFIX.length() + 2);
	rest = rest.substring(rest.indexOf('/') + 1);
	int colon = rest.indexOf(':');
	String db = colon < 0 ? rest : rest.substring(0, colon);
	if(colon >= 0)
	    for(String pair : rest.substring(colon + 1).split(";"))
	    {
		int eq = pair.indexOf('=');
		if(eq > 0)
		    props.setProperty(pair.substring(0, eq).trim().toLowerCase(), pair.substring(eq + 1).trim());
	    }

	Connection h2 = org.h2.Driver.load().connect("jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1", new Properties());
	Hashtable procs;
	synchronized(databases)
	{
	    procs = (Hashtable)databases.get(db);
	    if(procs == null)
	    {
		Statement stmt = h2.createStatement();
		for(String sql : CATALOG)
		    stmt.execute(sql);
		stmt.close();
		procs = new Hashtable();
		databases.put(db, procs);
	    }
	}
	Server server = new Server(h2, db, props.getProperty("user"),
				   Integer.parseInt(props.getProperty("dbtype", "2")), procs);
	return (Connection)Proxy.newProxyInstance(IfxDriver.class.getClassLoader(),
						  new Class[] { IfxSqliConnect.class }, server);
    }

    public boolean acceptsURL(String url)
    {
	return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
	return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
	// Fixed numbers here, whereas the real driver reports the numbers of its own release.
	return 1;
    }

    public int getMinorVersion()
    {
	return 0;
    }

    public boolean jdbcCompliant()
    {
	return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
	throw new SQLFeatureNotSupportedException();
    }

    static Object call(Method method, Object target, Object[] args) throws Throwable
    {
	try
	{
	    return method.invoke(target, args);
	}
	catch(InvocationTargetException e)
	{
	    throw e.getCause();
	}
    }

    static boolean isSelect(String sql)
    {
	return sql.trim().toLowerCase().startsWith("select");
    }

    /*
    ** A select as H2 reads it: the server's quoted owner 'sqlj' becomes a plain schema name
    */
    static String forH2(String select)
    {
	return select.replace("'sqlj'.", "sqlj.");
    }

    /*
    ** One connection to the stand-in server: its catalog queries go to H2, its other
    ** statements are carried out by execute().
    */
    static class Server implements InvocationHandler
    {
	private final Connection h2;
	private final String db;
	private final String user;
	private final int dbType;
	private final Hashtable procs;

	Server(Connection h2, String db, String user, int dbType, Hashtable procs)
	{
	    this.h2 = h2;
	    this.db = db;
	    this.user = user;
	    this.dbType = dbType;
	    this.procs = procs;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
	    switch(method.getName())
	    {
		case "getDatabaseType": return dbType;
		// A fixed string here, whereas the real connection reports the version of the server it is
		// connected to.
		case "getDbVersion": return "11.70.UC1";
		case "getDbName": return db;
		case "getUserName": return user;
		case "isInUserTransaction": return !h2.getAutoCommit();
		case "rollback":
		    // as JDBC asks of a driver, there is nothing to roll back in autocommit mode
		    if(h2.getAutoCommit())
			throw new SQLException("Rollback while in autocommit mode");
		    return call(method, h2, args);
		case "createStatement": return statement(null);
		case "prepareCall": return statement((String)args[0]);
		case "prepareStatement":
		    if(isSelect((String)args[0]))
			return h2.prepareStatement(forH2((String)args[0]));
		    return statement((String)args[0]);
		default: return call(method, h2, args);
	    }
	}

	private Object statement(String sql) throws SQLException
	{
	    return Proxy.newProxyInstance(IfxDriver.class.getClassLoader(),
					  new Class[] { CallableStatement.class },
					  new StatementHandler(this, h2.createStatement(), sql));
	}

	/*
	** Carries out a statement that is not a select, with the values of its parameters.
	*/
	void execute(String sql, Vector params) throws SQLException
	{
	    // Only the statement forms matched below are carried out. Any other statement that is not
	    // a select fails with "not supported", where the real server would run it.
	    String s = sql.trim().replaceAll("\\s+", " ");
	    Matcher m;
	    if((m = match("CREATE PROCEDURE (\\w+) \\(\\w+ varchar\\(\\d+\\)\\) system '([^']*)' \\|\\| \\w+; END PROCEDURE", s)) != null)
	    {
		if(procs.containsKey(m.group(1).toLowerCase()))
		    throw new SQLException("Procedure exists: " + m.group(1));
		procs.put(m.group(1).toLowerCase(), m.group(2));
	    }
	    else if(match("EXECUTE PROCEDURE sqlj\\.setUDTExtName\\(\\?, \\?\\)", s) != null)
		expect(update("update informix.sysxtdtypes set extname = ? where name = ? and mode = 'B'",
			      params.elementAt(1), params.elementAt(0)), "Type not found: " + params.elementAt(0));
	    else if(match("EXECUTE PROCEDURE sqlj\\.unsetUDTExtName\\(\\?\\)", s) != null)
		expect(update("update informix.sysxtdtypes set extname = null where name = ? and extname is not null",
			      params.elementAt(0)), "No external name for type: " + params.elementAt(0));
	    else if((m = match("EXECUTE PROCEDURE (\\w+) ?\\(\\?\\)", s)) != null)
		system(m.group(1), (String)params.elementAt(0));
	    else if(match("\\{ ?call sqlj\\.install_jar\\(\\?, ?\\?, ?\\?\\) ?\\}", s) != null)
		installJar((String)params.elementAt(0), (String)params.elementAt(1));
	    else if(match("\\{ ?call sqlj\\.remove_jar\\(\\?, ?\\?\\) ?\\}", s) != null)
		expect(update("delete from sqlj.retained_jars where jarname = ?", jarName((String)params.elementAt(0))),
		       "Jar not installed: " + params.elementAt(0));
	    else if((m = match("CREATE (FUNCTION|PROCEDURE) (\\w+) ?\\((.*?)\\) (RETURNS .+ )?EXTERNAL NAME '[^']*' LANGUAGE JAVA .*", s)) != null)
	    {
		if(count("select count(*) from informix.sysprocedures where procname = ? "
			 + "and lower(replace(paramtypes, ' ', '')) = ?", m.group(2), normalize(m.group(3))) > 0)
		    throw new SQLException("Routine exists: " + m.group(2) + "(" + m.group(3) + ")");
		update("insert into informix.sysprocedures values (?, ?, ?, ?, "
		       + "(select langid from informix.sysroutinelangs where langname = 'java'))",
		       m.group(2), user, m.group(1).equalsIgnoreCase("PROCEDURE") ? "t" : "f", m.group(3).trim());
	    }
	    else if((m = match("DROP (ROUTINE|FUNCTION|PROCEDURE) (\\w+) ?(\\((.*)\\))?", s)) != null)
	    {
		if(m.group(1).equalsIgnoreCase("PROCEDURE") && procs.remove(m.group(2).toLowerCase()) != null)
		    return;
		if(m.group(3) == null)
		    expect(update("delete from informix.sysprocedures where procname = ?", m.group(2)),
			   "Routine not found: " + m.group(2));
		else
		    expect(update("delete from informix.sysprocedures where procname = ? "
				  + "and lower(replace(paramtypes, ' ', '')) = ?", m.group(2), normalize(m.group(4))),
			   "Routine not found: " + m.group(2) + m.group(3));
	    }
	    else if((m = match("CREATE OPAQUE TYPE (\\w+) \\(internallength = (\\w+).*\\)", s)) != null)
	    {
		if(count("select count(*) from informix.sysxtdtypes where name = ?", m.group(1)) > 0)
		    throw new SQLException("Type exists: " + m.group(1));
		// Only the name and the internal length are read from CREATE OPAQUE TYPE. Alignment and
		// the other options are accepted but not stored, whereas the real server keeps them in its
		// catalog.
		update("insert into informix.sysxtdtypes values "
		       + "((select max(extended_id) + 1 from informix.sysxtdtypes), ?, ?, ?, 'B', null)",
		       user, m.group(1), m.group(2).equalsIgnoreCase("variable") ? IfxTypes.IFX_TYPE_UDTVAR : IfxTypes.IFX_TYPE_UDTFIXED);
	    }
	    else if((m = match("CREATE (IMPLICIT|EXPLICIT) CAST \\((.+?) as (.+) with (\\w+)\\)", s)) != null)
	    {
		int[] from = type(m.group(2));
		int[] to = type(m.group(3));
		if(count("select count(*) from informix.sysprocedures where procname = ?", m.group(4)) == 0)
		    throw new SQLException("Routine not found: " + m.group(4));
		if(castCount("select count(*)", from, to) > 0)
		    throw new SQLException("Cast exists: " + m.group(2) + " as " + m.group(3));
		update("insert into informix.syscasts values (?, ?, ?, ?, ?, ?, ?)", user, from[0], from[1],
		       to[0], to[1], m.group(4), m.group(1).substring(0, 1).toUpperCase());
	    }
	    else if((m = match("DROP CAST \\((.+?) as (.+)\\)", s)) != null)
		expect(castCount("delete", type(m.group(1)), type(m.group(2))),
		       "Cast not found: " + m.group(1) + " as " + m.group(2));
	    else if((m = match("DROP TYPE (\\w+) RESTRICT", s)) != null)
		expect(update("delete from informix.sysxtdtypes where name = ? and mode = 'B'", m.group(1)),
		       "Type not found: " + m.group(1));
	    else
		throw new SQLException("Statement not supported by the stand-in: " + sql);
	}

	private static Matcher match(String regex, String sql)
	{
	    Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(sql);
	    return m.matches() ? m : null;
	}

	private static String normalize(String types)
	{
	    return types.replace(" ", "").toLowerCase();
	}

	private static void expect(int rows, String message) throws SQLException
	{
	    if(rows == 0)
		throw new SQLException(message);
	}

	private String jarName(String name)
	{
	    return db + "." + user + "." + name;
	}

	private PreparedStatement prepare(String sql, Object[] values) throws SQLException
	{
	    PreparedStatement pstmt = h2.prepareStatement(sql);
	    for(int i = 0; i < values.length; i++)
		pstmt.setObject(i + 1, values[i]);
	    return pstmt;
	}

	private int update(String sql, Object... values) throws SQLException
	{
	    try(PreparedStatement pstmt = prepare(sql, values))
	    {
		return pstmt.executeUpdate();
	    }
	}

	private int count(String sql, Object... values) throws SQLException
	{
	    try(PreparedStatement pstmt = prepare(sql, values); ResultSet rs = pstmt.executeQuery())
	    {
		rs.next();
		return rs.getInt(1);
	    }
	}

	private int castCount(String verb, int[] from, int[] to) throws SQLException
	{
	    String sql = verb + " from informix.syscasts where argument_type = ? and argument_xid = ? "
		+ "and result_type = ? and result_xid = ?";
	    if(verb.equals("delete"))
		return update(sql, from[0], from[1], to[0], to[1]);
	    return count(sql, from[0], from[1], to[0], to[1]);
	}

	/*
	** A type name as a cast holds it: a built-in type by its code with extended id 0, any
	** other by its sysxtdtypes row.
	*/
	private int[] type(String name) throws SQLException
	{
	    for(int code = 0; code <= 18; code++)
		if(IfxTypes.IfxTypeToName(code).equalsIgnoreCase(name.trim()))
		    return new int[] { code, 0 };
	    try(PreparedStatement pstmt = prepare("select type, extended_id from informix.sysxtdtypes where name = ?",
						  new Object[] { name.trim() });
		ResultSet rs = pstmt.executeQuery())
	    {
		if(!rs.next())
		    throw new SQLException("Type not found: " + name);
		return new int[] { rs.getInt(1), rs.getInt(2) };
	    }
	}

	private void system(String name, String arg) throws SQLException
	{
	    String command = (String)procs.get(name.toLowerCase());
	    if(command == null)
		throw new SQLException("Procedure not found: " + name);
	    try
	    {
		// The command runs through sh on this machine and its output is discarded, so a failure
		// shows only as a nonzero exit status.
		Process proc = new ProcessBuilder("sh", "-c", command + arg).redirectErrorStream(true)
		    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if(proc.waitFor() != 0)
		    throw new SQLException("Command failed: " + command + arg);
	    }
	    catch(SQLException e)
	    {
		throw e;
	    }
	    catch(Exception e)
	    {
		throw new SQLException("Cannot run: " + command + arg, e);
	    }
	}

	private void installJar(String url, String name) throws SQLException
	{
	    byte[] jar;
	    try
	    {
		jar = Files.readAllBytes(Paths.get(url.substring("file:".length())));
	    }
	    catch(Exception e)
	    {
		throw new SQLException("Cannot read the jar: " + url, e);
	    }
	    if(count("select count(*) from sqlj.retained_jars where jarname = ?", jarName(name)) > 0)
		throw new SQLException("Jar already installed: " + name);
	    update("insert into sqlj.retained_jars values (?, ?)", jarName(name), jar);
	}
    }

    /*
    ** A statement of the stand-in: selects go to H2, all else to Server.execute.
    */
    static class StatementHandler implements InvocationHandler
    {
	private final Server server;
	private final Statement h2;
	private final String sql;
	private final Vector params = new Vector();

	StatementHandler(Server server, Statement h2, String sql)
	{
	    this.server = server;
	    this.h2 = h2;
	    this.sql = sql;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	{
	    String name = method.getName();
	    if(name.startsWith("set") && args != null && args.length == 2 && args[0] instanceof Integer)
	    {
		int index = (Integer)args[0];
		if(params.size() < index)
		    params.setSize(index);
		params.setElementAt(args[1], index - 1);
		return null;
	    }
	    if(!name.startsWith("execute"))
		return call(method, h2, args);
	    String text = args != null && args.length > 0 ? (String)args[0] : sql;
	    if(isSelect(text))
		return call(method, h2, new Object[] { forH2(text) });
	    server.execute(text, params);
	    return method.getReturnType() == boolean.class ? (Object)Boolean.FALSE : (Object)Integer.valueOf(0);
	}
    }
}
