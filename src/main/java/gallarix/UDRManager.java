package gallarix;

import com.informix.jdbc.IfxConnection;
import com.informix.jdbc.IfxInteger;
import com.informix.jdbc.IfxLvarchar;
import com.informix.jdbc.IfxSqli;
import com.informix.jdbc.IfxSqliConnect;
import com.informix.util.IfxErrMsg;
import com.informix.util.Trace;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Copies a jar of UDT code to the server, installs it through sqlj.install_jar and registers each
 * method in UDRMetaData.udrs as an SQL routine.
 */
public class UDRManager
{
    private IfxConnection conn = null;
    private String jarTmpPath = null;
    private Locale locale = null;
    private Trace trace = null;
    private boolean isInUserTx = false;

    public UDRManager(Connection pConn) throws SQLException
    {
	locale = Locale.getDefault();
	if(pConn == null)
	    throw IfxErrMsg.getSQLException(-79708, "", locale);
	conn = (IfxConnection)pConn;
	// The default temp directory follows the server type; setJarTmpPath replaces it.
	if(isNTServer(conn))
	    jarTmpPath = "c:\\Temp\\";
	else
	    jarTmpPath = "/tmp/";
    }

    /*
    ** Create whole UDRs from a UDT
    */
    public void createUDRs(UDRMetaData pMetaData,
                           String pJarFilePath,
		           String pUDTClassName,
		           int pDeployFlag) throws SQLException
    {
	if(pMetaData == null)
	  throw IfxErrMsg.getSQLException(-79708, "", locale);

	if(pUDTClassName == null)
	  throw IfxErrMsg.getSQLException(-79708, "", locale);

	checkJarFile(pJarFilePath, locale);

	// Type 0 is rejected before anything is copied to the server.
	int dbType = conn.getDatabaseType();
	if(dbType == 0) 
	  throw IfxErrMsg.getSQLException(-79844, "", locale);

	Hashtable udrTable = pMetaData.udrs;
	if((udrTable == null) || (udrTable.size() == 0))
	  throw IfxErrMsg.getSQLException(-79842, "", locale);
	String jarFileSQLName = pMetaData.jarFileSQLName;
	if(jarFileSQLName == null)
	  throw IfxErrMsg.getSQLException(-79843, "", locale);

	// Checked before the copy, so a duplicate jar name fails without writing anything to the
	// server.
	checkJarInSysCatalog(jarFileSQLName, conn, locale);

	String installedFilename = transportJarToServer(pJarFilePath,
						        jarTmpPath,
						        conn,
						        locale);

	// Only database types 1 and 2 get an explicit transaction here; for other types the install
	// and each CREATE run as they are issued.
	if(dbType == 1 || dbType == 2)
	{
	    if(((IfxSqliConnect)conn).isInUserTransaction())
		isInUserTx = true;
	    else
	    {
		isInUserTx = false;
		conn.setAutoCommit(false);
	    }
	}

	try
	{
	  installJarNow(jarFileSQLName, installedFilename, pDeployFlag, conn);

	  registerUDRs(pMetaData, pUDTClassName, null, conn, locale);
	}
	catch(SQLException e)
	{
	    removeFileInServer(installedFilename, conn);
	    // Only the transaction started above is rolled back, and autocommit restored; when the
	    // caller owns the transaction, the caller decides what happens to the partial install.
	    if((dbType == 1 || dbType == 2) && !isInUserTx)
	    {
		conn.rollback();
		conn.setAutoCommit(true);
		throw e;
	    }
	    else
		throw e;
	}

	// Commit and restore autocommit only for the transaction started above, never for one the
	// caller owns.
	if((dbType == 1 || dbType == 2) && !isInUserTx)
	{
	  conn.commit();
	  conn.setAutoCommit(true);
	}

	removeFileInServer(installedFilename, conn);
    }

    /*
    ** This routine allows someone to remove a UDR from
    ** the database
    */

    public void removeUDR(String pRoutineName) throws SQLException
    {
	if(pRoutineName == null)
	  throw IfxErrMsg.getSQLException(-79708, "", locale);

	// The routine name goes into the SQL text exactly as given.
	String stmtString = "DROP ROUTINE " + pRoutineName;
	Statement stmt = conn.createStatement();

	stmt.executeUpdate(stmtString);
	stmt.close();
    }

    public void removeUDR(String pRoutineName, Class[] pRoutineParams) throws SQLException
    {
	if(pRoutineName == null)
	  throw IfxErrMsg.getSQLException(-79708, "", locale);

	String paramString = "";
	// With null params the statement becomes DROP ROUTINE name(), which names the zero-argument
	// signature. No UDT name is passed, so a UDT class among the params fails with -79714.
	if(pRoutineParams != null)  
	  paramString = fromClassesToIfxNames(pRoutineParams, null, null, trace, locale); 

	String stmtString = "DROP ROUTINE " + pRoutineName + "(" + paramString + ")";
	Statement stmt = conn.createStatement();

	stmt.executeUpdate(stmtString);
	stmt.close();
    }

    /*
    ** This routine allows someone to remove a jar from the
    ** database (and also the server)
    */

    public void removeJar(String pJarFileSQLName, int pUndeployFlag) throws SQLException
    {
	removeJarNow(pJarFileSQLName, pUndeployFlag, conn, locale);
    }

    /*
    ** To set the temporary directory
    */

    public void setJarTmpPath(String pTmpPath) throws SQLException
    {
	jarTmpPath = getJarTmpPathNow(conn, pTmpPath, locale);
    }

    static boolean isNTServer(IfxConnection pConn) throws SQLException
    {
	boolean isNT = false;
	int nDots = 0;

	if(pConn == null) return isNT;
	String version = pConn.getDbVersion();
	int i = 0;
	// The server counts as NT when the character after the second dot of the version is 'T'; for
	// "9.40.TC1" the dots sit at 1 and 4 and index 5 holds 'T'. The scan stops at the first match.
	while((!isNT) && (i < version.length()))
	{
	  if(version.charAt(i) == '.')
	  {
		nDots++;
		if(nDots == 2)
		  if(version.charAt(i+1) == 'T') isNT = true;
	  }
	  i++;
	}
	return isNT;
    }

    static String getJarTmpPathNow(IfxConnection pConn, 
				   String pTmpPath, 
				   Locale pLocale) throws SQLException
    {
	if(pTmpPath == null)
	  throw IfxErrMsg.getSQLException(-79708, "", pLocale);

	// The trailing separator matters because transportJarToServer appends the jar filename
	// directly; /var/tmp becomes /var/tmp/ on a Unix server.
	String curJarTmpPath = null;
	if(isNTServer(pConn))
		curJarTmpPath = pTmpPath + "\\";
	else
		curJarTmpPath = pTmpPath + "/";
	return curJarTmpPath;
    }

    static void checkJarFile(String pJarFilePath, Locale pLocale) throws SQLException
    {
	if(pJarFilePath == null)
	  throw IfxErrMsg.getSQLException(-79708, "", pLocale);

	/*
	** Check whether the JAR file really exists
	*/
	File jarFile = new File(pJarFilePath);
	if(!jarFile.exists() || !jarFile.canRead())
	  throw IfxErrMsg.getSQLException(-79845, "", pLocale);
    }

    static void checkJarInSysCatalog(String pJarFileSQLName,
				     IfxConnection pConn,
				     Locale pLocale) throws SQLException
    {
	String query = "select tabname from informix.systables " +
			"where tabname = 'retained_jars' and owner = 'sqlj'";
	Statement stmt = pConn.createStatement();
	ResultSet rs = stmt.executeQuery (query);
	boolean sqlj_table_exists = false;

	sqlj_table_exists = rs.next();
	rs.close();

	// Without the sqlj.retained_jars table there is nothing to compare against, so no duplicate
	// check is made.
	if(sqlj_table_exists == false)
	{
		stmt.close();
		return;
	}
	
	// Retained jar names are compared in the form database.user.name, for example
	// mydb.owner.myjar.
	String fullyQObjName = pConn.getDbName() + "." + pConn.getUserName() + "." + pJarFileSQLName;

	String jarQuery = "select jarname from 'sqlj'.retained_jars where " +
				"jarname = ?";
		
	PreparedStatement pstmt = pConn.prepareStatement(jarQuery);
	pstmt.setString(1, fullyQObjName);
	rs = pstmt.executeQuery();
	boolean jar_exists = rs.next();
	rs.close();
	pstmt.close();
	stmt.close();
	if(jar_exists) 
              throw IfxErrMsg.getSQLException(-79839, "", pLocale);
    }

    static String transportJarToServer(String pJarFilePath,
				String pJarTmpPath,
			 	IfxConnection pConn,
				Locale pLocale) throws SQLException
    {
        String curJarPathInServer = null;
	IfxSqli cursqli = null;

	String fileSeparator = System.getProperty("file.separator");
	// Keeps the part after the last client separator; /home/u/udt.jar with temp path /tmp/ becomes
	// /tmp/udt.jar on the server. The suffix test is case sensitive.
	String jarFilename = pJarFilePath.substring(pJarFilePath.lastIndexOf(fileSeparator)+1);
        if(!jarFilename.endsWith(".jar"))
          throw IfxErrMsg.getSQLException(-79846, "", pLocale);
	curJarPathInServer = pJarTmpPath + jarFilename;

	IfxLvarchar lvFrom = new IfxLvarchar(pJarFilePath);
	lvFrom.setConnection(pConn);
	lvFrom.setExtendedTypeName("lvarchar");
	IfxInteger intFromFlag = new IfxInteger(LO_CLIENT_FILE);
	IfxLvarchar lvTo = new IfxLvarchar(curJarPathInServer);
	lvTo.setConnection(pConn);
	lvTo.setExtendedTypeName("lvarchar");
	IfxInteger intToFlag = new IfxInteger(LO_SERVER_FILE);

	Vector args = new Vector();
	args.addElement(lvFrom);
	args.addElement(intFromFlag);
	args.addElement(lvTo);
	args.addElement(intToFlag);

	try
	{
	  cursqli = new IfxSqli((IfxSqliConnect)pConn);
	}
	catch(Exception e)
	{
	  throw IfxErrMsg.getSQLException(-79735, "", pLocale);
	}
	cursqli.executeFastPath(IFX_FILE_TO_FILE, args, false);
	cursqli.clear();
	
	// On NT servers no server-side permission change is made.
	if(!isNTServer(pConn))
	  changeFilePermissionInServer(curJarPathInServer, pConn);

	changeFilePermissionInClient(pJarFilePath, pConn, pLocale);
        return curJarPathInServer;
    }

    static void changeFilePermissionInClient(String pFilePath, IfxConnection pConn, Locale pLocale) throws SQLException
    {
	Process proc = null;
	String[] cmd = null;

	String fileSeparator = System.getProperty("file.separator");

	// The client OS is judged from the local file separator, independent of the server type.
	if(fileSeparator.equals("/"))
	  cmd = new String[] { "chmod", "u+w", pFilePath };
	else 	// windows NT...
	  cmd = new String[] { "attrib", "-r", pFilePath };

	try
	{
	  proc = Runtime.getRuntime().exec(cmd);
	  // A nonzero exit status, or failure to start the command, is reported as -79838.
	  if(proc.waitFor() != 0)
	    throw IfxErrMsg.getSQLException(-79838, "", pLocale);
	}
	catch (Exception e)
	{
	  throw IfxErrMsg.getSQLException(-79838, "", pLocale);
	}
    }

    static void changeFilePermissionInServer(String pFilePath, IfxConnection pConn) throws SQLException
    {
        Statement stmt = pConn.createStatement();
	String stmtString = null;

	// The helper procedure has a fixed name, so it must not already exist when this runs; each
	// call creates it, executes it once and drops it, also when the execution fails.
	if(isNTServer(pConn))
	  stmtString = "CREATE PROCEDURE gallarix_chperm (fname varchar(255)) \n"
	             + "system 'cmd /C attrib -r ' || fname; \n"
	             + "END PROCEDURE";
        else
	  stmtString = "CREATE PROCEDURE gallarix_chperm (fname varchar(255)) \n"
  	             + "system 'chmod 666 ' || fname; \n"
	  	     + "END PROCEDURE";

	stmt.execute(stmtString);
	stmtString = "EXECUTE PROCEDURE gallarix_chperm (?)";
	PreparedStatement pstmt = pConn.prepareStatement(stmtString);
	try
	{
	  pstmt.setString(1, quoteServerShellArg(pFilePath, isNTServer(pConn)));
	  pstmt.execute();
	}
	finally
	{
	  pstmt.close();
	  stmtString = "DROP PROCEDURE gallarix_chperm (varchar)";
	  stmt.execute(stmtString);
	  stmt.close();
	}
    }

    static void removeFileInServer(String pFilePath, IfxConnection pConn) throws SQLException
    {
        Statement stmt = pConn.createStatement();
	String stmtString = null;

	// Same rule as gallarix_chperm: the fixed-name procedure must not exist beforehand and is
	// dropped after one use.
	if(isNTServer(pConn))
	  stmtString = "CREATE PROCEDURE gallarix_rmfile (fname varchar(255)) \n"
	             + "system 'cmd /C del ' || fname; \n"
	             + "END PROCEDURE";
        else
	  stmtString = "CREATE PROCEDURE gallarix_rmfile (fname varchar(255)) \n"
  	             + "system 'rm ' || fname; \n"
	  	     + "END PROCEDURE";


	stmt.execute(stmtString);
	stmtString = "EXECUTE PROCEDURE gallarix_rmfile (?)";
	PreparedStatement pstmt = pConn.prepareStatement(stmtString);
	try
	{
	  pstmt.setString(1, quoteServerShellArg(pFilePath, isNTServer(pConn)));
	  pstmt.execute();
	}
	finally
	{
	  pstmt.close();
	  stmtString = "DROP PROCEDURE gallarix_rmfile (varchar)";
	  stmt.execute(stmtString);
	  stmt.close();
	}
    }

    /*
    ** Installs the jar file already transported to the server
    ** under the given SQL name (called by createUDRs)
    */

    static void installJarNow(String pJarFileSQLName,
		 	      String pInstalledFilename,
		 	      int  pDeployFlag,
		              IfxConnection pConn) throws SQLException
    {
	String jarPath = null;
	CallableStatement cstmt = null;

	// install_jar takes a URL, so /tmp/udt.jar is passed as file:/tmp/udt.jar.
	jarPath = "file:" + pInstalledFilename;
        cstmt = pConn.prepareCall("{ call sqlj.install_jar(?,?,?) }");
        cstmt.setString(1, jarPath);
        cstmt.setString(2, pJarFileSQLName);
        cstmt.setInt(3, pDeployFlag);
        cstmt.executeUpdate();
	cstmt.close();
    }

    static void removeJarNow(String pJarFileSQLName,
		 	      int  pDeployFlag,
		              IfxConnection pConn, Locale pLocale) throws SQLException
    {
	CallableStatement cstmt = null;

	if(pJarFileSQLName == null)
	  throw IfxErrMsg.getSQLException(-79708, "", pLocale);
	cstmt = pConn.prepareCall("{ call sqlj.remove_jar(?,?) }");
	cstmt.setString(1, pJarFileSQLName);
	cstmt.setInt(2, pDeployFlag);
	cstmt.executeUpdate();
	cstmt.close();
    }

    static void registerUDRs(UDRMetaData pMetaData, 
			     String pUDTClassName,
		     	     String pUDTTypeName,
		  		IfxConnection pConn,
				Locale pLocale) throws SQLException
    {
	Trace trace = null;
	UDRMetaData.udrinfo currentInfo = null;
	Method currentMinfo = null;
	String currentMethodName, currentSQLName;
	String currentParamTypes, currentParamJavaTypes;
	String currentRetType;

	Hashtable udrTable = pMetaData.udrs;
 	if((udrTable == null) || (udrTable.size() == 0))
	  return;

	String jarFileSQLName = pMetaData.jarFileSQLName;
	String stmtString = null;
	
	Statement stmt = pConn.createStatement();
	// Hashtable enumeration order is unspecified, so routines are created in no fixed order; a
	// failing CREATE throws and stops the loop, leaving earlier ones to the enclosing transaction.
	Enumeration keys =  udrTable.keys();

	while(keys.hasMoreElements())
	{
		currentMinfo = (Method)keys.nextElement();
		currentMethodName = currentMinfo.getName();
		currentInfo = (UDRMetaData.udrinfo)udrTable.get(currentMinfo);
		currentSQLName = currentInfo.sqlname;

		currentParamTypes = fromClassesToIfxNames(currentMinfo.getParameterTypes(), pUDTClassName, pUDTTypeName, trace, pLocale);
		currentParamJavaTypes = fromClassesToJavaNames(currentMinfo.getParameterTypes(), trace);
		currentRetType = fromClassesToIfxNames(new Class [] { currentMinfo.getReturnType() }, pUDTClassName, pUDTTypeName, trace, pLocale);
		if(currentRetType.equals("void"))
			stmtString = "CREATE PROCEDURE "
			   + currentSQLName + " (" + currentParamTypes + ") "
			   + "EXTERNAL NAME '" + jarFileSQLName + ":" + pUDTClassName + "."
			   + currentMethodName + "(" + currentParamJavaTypes + ")' "
			   + "LANGUAGE JAVA NOT VARIANT END PROCEDURE";
		else
			stmtString = "CREATE FUNCTION "
			   + currentSQLName + " (" + currentParamTypes + ") "
			   + "RETURNS " + currentRetType + " "
			   + "EXTERNAL NAME '" + jarFileSQLName + ":" + pUDTClassName + "."
			   + currentMethodName + "(" + currentParamJavaTypes + ")' "
			   + "LANGUAGE JAVA NOT VARIANT END FUNCTION";
		stmt.executeUpdate(stmtString);
	}
	stmt.close();
    }

    static String fromClassesToJavaNames(Class [] pTypes, Trace trace)
    {
	int parcount = pTypes.length;
	// Names come from Class.getName, so {int.class, String.class} gives "int, java.lang.String".
	if(parcount == 0) return "";
	StringBuffer paramString = new StringBuffer();
	for(int i = 0; i < parcount; i++)
	{
		if(i != parcount - 1)
			paramString.append(pTypes[i].getName() + ", ");
		else
			paramString.append(pTypes[i].getName());
	}
	return paramString.toString();
    }

    /*
    ** Maps the given Java classes to a comma separated list
    ** of Informix SQL type names
    */
    static String fromClassesToIfxNames(Class [] pTypes, 
				String pUDTClassName, 
				String pUDTTypeName,
				Trace trace,
				Locale pLocale) throws SQLException
    {
	int parcount = pTypes.length;
	// An empty array gives ""; {int.class, String.class} gives "int, lvarchar".
	if(parcount == 0) return "";
	StringBuffer paramString = new StringBuffer();
	String ifxParamName = null;
	for(int i = 0; i < parcount; i++)
	{
		String currentClassName;
		ifxParamName = null;

		currentClassName = pTypes[i].getName();

		// The UDT class maps to pUDTTypeName instead of going through the lookup table; without
		// a type name it can't be mapped.
		if(currentClassName.equals(pUDTClassName))
		{
			if(pUDTTypeName != null)
				ifxParamName = pUDTTypeName;
			else
              			throw IfxErrMsg.getSQLException(-79714, "", pLocale);
		}
		else if(!currentClassName.equals("java.lang.Object") && !currentClassName.equals("java.sql.SQLData"))
		{
			ifxParamName = JavaToIfxName(currentClassName);
			if(ifxParamName.equals("unknown"))
              			throw IfxErrMsg.getSQLException(-79714, "", pLocale);
		}
		else if(currentClassName.equals("java.lang.Object"))
		{
              		throw IfxErrMsg.getSQLException(-79860, "", pLocale);
                }
		else if(currentClassName.equals("java.sql.SQLData"))
		{
              		throw IfxErrMsg.getSQLException(-79860, "", pLocale);
                }

		if(i != parcount - 1)
			paramString.append(ifxParamName + ", ");
		else
			paramString.append(ifxParamName);
	}
	return paramString.toString();
    }

    static Hashtable JavaToIfxNameTable = null;

    /*
    ** What's in the table:
    **   JavaName ---> ifxName
    */
    static 
    {
	// Keys are Class.getName results, so a primitive and its wrapper map to the same SQL type;
	// byte and char both become char(1).
	if(JavaToIfxNameTable == null)
	{
	  JavaToIfxNameTable = new Hashtable(30);
	  JavaToIfxNameTable.put("void", "void");
	  JavaToIfxNameTable.put("boolean", "boolean");
	  JavaToIfxNameTable.put("char", "char(1)");
	  JavaToIfxNameTable.put("byte", "char(1)");
	  JavaToIfxNameTable.put("short", "smallint");
	  JavaToIfxNameTable.put("int", "int");
	  JavaToIfxNameTable.put("long", "int8");
	  JavaToIfxNameTable.put("float", "smallfloat");
	  JavaToIfxNameTable.put("double", "float");
	  JavaToIfxNameTable.put("java.lang.String", "lvarchar");
	  JavaToIfxNameTable.put("java.math.BigDecimal", "decimal");

	  JavaToIfxNameTable.put("java.lang.Boolean", "boolean");
	  JavaToIfxNameTable.put("java.lang.Integer", "int");
	  JavaToIfxNameTable.put("java.lang.Short", "smallint");
	  JavaToIfxNameTable.put("java.lang.Long", "int8");
	  JavaToIfxNameTable.put("java.lang.Float", "smallfloat");
	  JavaToIfxNameTable.put("java.lang.Double", "float");

	  JavaToIfxNameTable.put("java.sql.Date", "date");
	  JavaToIfxNameTable.put("java.sql.Time", "datetime hour to second");
	  JavaToIfxNameTable.put("java.sql.Timestamp", "datetime year to fraction(5)");
	  JavaToIfxNameTable.put("com.informix.lang.IntervalYM", "interval year to month");
	  JavaToIfxNameTable.put("com.informix.lang.IntervalDF", "interval day to fraction(5)");

	  JavaToIfxNameTable.put("java.sql.Blob", "blob");
	  JavaToIfxNameTable.put("java.sql.Clob", "clob");
	}
    }

    private static String quoteServerShellArg(String pArg, boolean pIsNT)
    {
	if(pIsNT)
	  return "\"" + pArg.replace("\"", "") + "\"";
	// For a POSIX shell each single quote becomes '\'' (close quote, escaped quote, reopen), so
	// a'b is sent as 'a'\''b' and the whole path stays one argument.
	return "'" + pArg.replace("'", "'\\''") + "'";
    }

    private static String JavaToIfxName(String jName) 
    { 
	String iName = (String)JavaToIfxNameTable.get(jName);
	if(iName == null) return "unknown";
	return iName;
    }

    final static String IFX_FILE_TO_FILE="function informix.ifx_file_to_file(lvarchar,int,lvarchar,int)";
    final static int LO_SERVER_FILE = 0x10000000;
    final static int LO_CLIENT_FILE = 0x20000000;
}
