/*
 * Registers and removes user-defined opaque types on an Informix server through a JDBC connection,
 * and builds their Java side on the client. On the client, createUDTClass generates source with
 * CodeGenUtil and compiles it with javac, and createJar packs class files with the jar tool.
 * createUDT copies the jar to a server directory, installs it, and issues CREATE OPAQUE TYPE,
 * support functions, the type's UDRs and casts, then sets the type's external name. removeUDT
 * undoes this in reverse order. Both run in one transaction unless the connection is already in a
 * user transaction, and share the connection, the server temp path and the isInUserTx flag.
 */
package gallarix;

import com.informix.jdbc.IfxConnection;
import com.informix.jdbc.IfxSqliConnect;
import com.informix.lang.IfxTypes;
import com.informix.util.IfxErrMsg;
import com.informix.util.Trace;

import java.io.File;
import java.lang.reflect.Method;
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
 * 
 * Public class UDTManager is an interface to UDT deployment API.
 * 
 * The user can register and unregister UDT and install or remove a jar file
 * which contains output of UDT.
 * 
 */

public class UDTManager 
{
	/**
	 * Set once by the constructor. Every catalog query, DDL statement and transaction call goes
	 * through this connection.
	 */
	private IfxConnection	conn          = null;
	/**
	 * Server-side directory that receives the copied jar before installation. The constructor
	 * picks a default from the server's platform, and setJarTmpPath replaces it for later
	 * createUDT calls.
	 */
	private String		jarTmpPath    = null;
	private String	 	informixdir   = null;
	/**
	 * Locale for every SQLException built by IfxErrMsg in this class.
	 */
	private Locale		locale        = null;
	/**
	 * Passed as is to the UDRManager type-name conversion helpers in registerSupportUDRs.
	 */
	private Trace    	trace         = null;

	/**
	 * Written at the start of each createUDT and removeUDT call. It decides whether that call
	 * commits or rolls back and restores autocommit itself (false) or leaves the transaction to
	 * the caller (true).
	 */
	private boolean isInUserTx = false;
	private boolean hasDefltIOmthd = false;
	

	/** 
	 * UDTManager constructor saves connection to target database and sets
	 * default temporary directory. 
	 *
	 * These temporary directories are used:
	 *  /tmp/         on UNIX server
	 *  c:\\Temp\\    on NT server
	 *
	 * @param  conn Connection to Informix database
	 *
	 * @exception SQLException Unable to create the connection if the
	 *             parameter is set to null.
	 */  
	public UDTManager(Connection conn) throws SQLException
	{
		// Assigned before the null check because the error built for a null connection needs the
		// locale.
		locale = Locale.getDefault ();
		
		if (conn == null) // connection for ifx server
		    throw IfxErrMsg.getSQLException(-79708, "", locale);
		
		// The cast throws ClassCastException if the Connection is not an IfxConnection, so only
		// Informix driver connections are accepted.
		this.conn      = (IfxConnection) conn;

		// The default server temp path depends on the server's platform, not the client's. For
		// example, a client on UNIX talking to an NT server still gets "c:\\Temp\\".
		if (UDRManager.isNTServer(this.conn))
		    jarTmpPath = "c:\\Temp\\";
		else
		    jarTmpPath = "/tmp/";
	}


	/** 
	 * This method registers a UDT in the specified database. The jar file
	 * given by jarfilepath is transported to the server and installed under
	 * the jar SQL name held by the UDTMetaData object. Then the opaque type,
	 * its support functions, its UDRs and the implicit and explicit casts
	 * of the UDTMetaData object are registered, and the external name of
	 * the UDT is set.
	 *
	 * The UDT class must implement the java.sql.SQLData interface. Support
	 * functions which are not given in the UDTMetaData object are
	 * registered using com.informix.jdbc.IfxDataPointer.
	 *
	 * Unless the connection is already in a user transaction, the
	 * registration is done in a transaction which is rolled back on error.
	 *
	 * @param  udtmd UDTMetaData objects.
	 * @param jarfilepath The client path of jar file to be installed
	 * @param udtclassname UDT class full name
	 * @param flag  Some flags may be supplied as bits packed into an
	 *              integer value.
	 * @exception SQLException if a parameter is invalid, the UDT already
	 *             exists or the registration fails.
	 */
	public void createUDT(UDTMetaData udtmd, String jarfilepath,
			      String udtclassname, int flag) throws SQLException
	{
		// Argument checks come first, so a bad call fails before any server work or file
		// transport.
		if (udtmd == null) 
		    throw IfxErrMsg.getSQLException (-79708, "", locale);
		if (udtclassname == null) 
		    throw IfxErrMsg.getSQLException (-79708, "", locale);
		if (udtmd.sqlname == null)
		    throw IfxErrMsg.getSQLException (-79849, "", locale);

		String  jarSQLName = udtmd.jarFileSQLName;
		
		// Validates the client-side jar path before anything is sent to the server.
		UDRManager.checkJarFile (jarfilepath, locale);
		
		// A database type of 0 is rejected. Types 1 and 2 also turn on the transaction handling
		// below, and type 1 makes the catalog lookups match on owner.
		int dbType = conn.getDatabaseType ();
		if (dbType == 0)
		     throw IfxErrMsg.getSQLException (-79844, "", locale);

		// Loads the class in the client JVM, so the UDT class must be on the client classpath as
		// well as in the jar.
		checkUDTClass (udtclassname);
		
		// Refuses to continue when a type of the same name is already in the catalog, before the
		// jar is installed.
		if (isUDTInSysCatalog (udtmd.sqlname))
			throw IfxErrMsg.getSQLException (-79848, "", locale);
		
		if (jarSQLName == null)
		    throw IfxErrMsg.getSQLException (-79843, "", locale);

		// Checks the jar SQL name against the catalog before the file is copied to the server.
		UDRManager.checkJarInSysCatalog (jarSQLName, conn, locale);

		// Copies the client jar into jarTmpPath and returns its path on the server. From here on,
		// both the success and the failure path delete this server copy.
		String serverPathJar = UDRManager.transportJarToServer (
		    jarfilepath, jarTmpPath, conn, locale);

		// Joins an existing user transaction if there is one. Otherwise it starts one by turning
		// off autocommit, so every statement in the try block commits or rolls back together.
		if (dbType == 1 || dbType == 2) {
		    if (((IfxSqliConnect) conn).isInUserTransaction ())
			isInUserTx = true;
		    else {
			isInUserTx = false;
			conn.setAutoCommit (false);
		    }
		}

		try {
		    // The order is required. The jar must be installed before the type and its Java
		    // routines refer to it. The type must exist before functions take or return it.
		    // Routines must exist before casts name them, and the external name is set last.
		    UDRManager.installJarNow (
		        jarSQLName, serverPathJar, flag, conn);

		    registerUDT (udtmd);

		    registerSupportUDRs (udtmd, udtclassname);
		    UDRManager.registerUDRs (
		        udtmd, udtclassname, udtmd.sqlname, conn, locale);

		    registerImplCasts (udtmd.implCasts, udtmd.sqlname);
		    registerExplCasts (udtmd.explCasts, udtmd.sqlname);

		    setExternalName (udtmd.sqlname, jarSQLName, udtclassname);
		} catch (SQLException ex) {
		    // The server copy is deleted first. A rollback happens only when this call started the
		    // transaction; inside a user transaction the caller decides, and the exception is
		    // rethrown unchanged in both cases.
		    UDRManager.removeFileInServer (serverPathJar, conn);
		    if (((dbType == 1) || (dbType == 2)) && !isInUserTx) {
			conn.rollback ();
			conn.setAutoCommit (true);
			throw ex;
		    } else {
			throw ex;
		    }
		}
		
		// Commits and restores autocommit only for a transaction this call opened.
		if (((dbType == 1) || (dbType == 2)) &&
		     !isInUserTx) {
		    conn.commit ();
		    conn.setAutoCommit (true);
		}

		// After a successful commit the temporary server copy is no longer needed, because the jar
		// is installed in the database.
		UDRManager.removeFileInServer (serverPathJar, conn);
	}


	/** 
	 * This method generates a UDT class from a UDTMetaData object, compiles
	 * the generated Java source file and returns the class name. Unless the
	 * UDTMetaData object asks to keep it, the Java source file is removed
	 * afterwards.
	 *         
	 * This method throws an SQLException if there is a problem.
	 * The application is required to handle the exception to provide 
	 * appropriate responses such as displaying an error message,
	 * generating an error SQLCODE, or logging it.
	 *
	 * @param  udtmd UDTMetaData objects.
	 * @exception UDTMetaData object does not exist.
	 * @exception SQL name is not set.
	 * @exception Number of fields is invalid.
	 * @exception Fixed length must be predefined.
	 * @exception Invalid field type.
	 * @exception Invalid field length
	 * @exception Unable to compile the source.
	 * @exception Java file remove error.
	 */

	public String createUDTClass(UDTMetaData udtmd) throws SQLException
	{
	    // Collects one CodeGenUtil.Field per UDT field, in field order, for the generator.
	    Vector fieldlist = new Vector();

	    if (udtmd == null) 
		throw IfxErrMsg.getSQLException (-79708, "", locale);
	    if (udtmd.getSQLName () == null) 
		throw IfxErrMsg.getSQLException (-79849, "", locale);
	    // A class needs at least one field, and a fixed total length (-1 means undetermined) is
	    // required.
	    if (udtmd.getFieldCount () < 1)  // at least 1 field
		throw IfxErrMsg.getSQLException (-79850, "", locale);
	    if (udtmd.getLength () == -1)    // length must be determined
		throw IfxErrMsg.getSQLException (-79851, "", locale);

	    CodeGenUtil codegenutil = new CodeGenUtil ();

	    // Field positions run from 1 to getFieldCount, not from 0. A field without a name, or with
	    // type -1, stops generation.
	    for (int i=1; i<=udtmd.getFieldCount (); i++) { // not-provided field name or type not allowed
		String name = udtmd.getFieldName (i);
		int type = udtmd.getFieldType (i);
		if (name == null || type == -1)
		    throw IfxErrMsg.getSQLException (-79852, "", locale);
		int length = udtmd.getFieldLength (i);
		// Converts the Informix type code and length into the type string that also selects the
		// read and write methods below.
		String typestring = codegenutil.toStringType (type, (short) length);

		// length must be provided for string types, datetime and interval
		if (length == -1 && (IfxTypes.isString (type) || type == IfxTypes.IFX_TYPE_DATETIME || type == IfxTypes.IFX_TYPE_INTERVAL))
		    throw IfxErrMsg.getSQLException (-79863, "", locale);

		// The read method name depends only on type and length, while the write method name also
		// takes the field name, which is used in the generated write call.
		String readmthd = CodeGenUtil.getReadProcName (typestring, length);
		String writemthd = CodeGenUtil.getWriteProcName (typestring, name, length);

		// Field is an inner class of CodeGenUtil, so it is created through the codegenutil
		// instance.
		fieldlist.addElement (codegenutil.new Field (name, typestring, readmthd, writemthd));
	    }

	    try {
		// generateFile writes the source and returns its file name. compilesource runs javac on it
		// and returns the same name, or throws if compilation fails.
		String udtfile = compilesource (codegenutil.generateFile (udtmd.getSQLName(), udtmd.getClassName(), 
									  fieldlist));
		// The class name is the text before the first dot of the file name. For example,
		// "Circle.java" gives "Circle".
		int pos = udtfile.indexOf('.');
		String classname = udtfile.substring (0, pos);

		// The source is deleted only after a successful compile, and only when the metadata does
		// not ask to keep it.
		if (!udtmd.keepJavaFile) {
		    removeClientFile (udtfile);
		}
		
		return classname;
	    }
	    catch (SQLException ex) {
		throw ex;
	    }
	}
	
	/** 
	 * This method creates a jar file using the specified files. The jar
	 * command is used to create the jar file. The first parameter is a
	 * UDTMetaData object. The second parameter specifies an array which
	 * contains class files.
	 *
	 * This method throws an SQLException if there is a problem. The
	 * application is required to handle the exception to provide appropriate
	 * responses such as displaying the error message, generating an error
	 * SQLCODE, or logging it.
	 * 
	 * @param  udtmd UDTMetaData objects.
	 * @param  classfiles Array which contains class files names.
	 *
	 * @exception UDTMetaData.sqlname is null.
	 * @exception Class files are not specified.
	 * @exception Class files does not exist in the specified path.
	 * @exception Unable to create a jar file.
	 */
	public String createJar (UDTMetaData udtmd, String[] classfiles)
	    throws SQLException
	{
		if (udtmd == null) 
		    throw IfxErrMsg.getSQLException (-79708, "", locale);
		if (udtmd.sqlname == null) 
		    throw IfxErrMsg.getSQLException (-79849, "", locale);
		if (classfiles == null) 
		    throw IfxErrMsg.getSQLException (-79708, "", locale);
		if (classfiles.length == 0)
		    throw IfxErrMsg.getSQLException (-79853, "", locale);

		// The jar is named after the type's SQL name, for example sqlname "circle" gives
		// "circle.jar". It is a relative name.
		String jarfile = udtmd.sqlname + ".jar";
		// Three slots are reserved for "jar", "cf" and the jar name before the class files. For
		// example, two class files give a 5-element command.
		String[] cmd = new String[classfiles.length + 3];
		File f = null;

		// Every class file is checked to exist before the jar tool runs. A missing file gives the
		// same error as an empty array.
		for (int i=0; i<classfiles.length; i++) { // error if any class file does not exist.
		    f = new File(classfiles[i]);
		    if (!f.exists())
			throw IfxErrMsg.getSQLException (-79853, "", locale);
		    cmd[i + 3] = classfiles[i];
		}

		cmd[0] = "jar";
		cmd[1] = "cf";
		cmd[2] = jarfile;
		try {
		    Runtime runtime = Runtime.getRuntime();
		    // With the array form of exec, each class file name is passed as its own argument and
		    // is not split again.
		    Process process = runtime.exec(cmd);
		    // Blocks until the jar tool exits. Any non-zero exit status is reported as a failure
		    // to create the jar.
		    int result = process.waitFor ();
		    if (result != 0) {
			throw IfxErrMsg.getSQLException (-79847, "", locale);
		    }
		    return jarfile;
		}
		catch (Exception ex) {
		    throw IfxErrMsg.getSQLException (-79847, "", locale);
		}
	}
	
	/**
	 * Remove UDT and its support UDR(s).
	 *
	 * This method unregisters all UDRs, casts and the type itself.
	 * First, this method finds casts and UDRs which use the UDT. These casts
	 * and UDRs are removed from the database. Finally the UDT is removed.
	 * 
	 * The method throws an SQLException if there is any problem in
	 * unregistering the UDT.
	 * 
	 * The application is required to handle the exception to provide
	 * appropriate responses such as displaying the error message, generating
	 * an error SQLCODE, or logging it.
	 *
	 * @param  udtname Name of the UDT to be removed.
	 *
	 * @exception UDT does not exist in catalog table.
	 * @exception Unable to remove cast supported by the UDT.
	 * @exception Unable to remove non-cast supported by the UDT.
	 * @exception Unable to remove UDT
	 */                                           
	public void removeUDT(String udtname)
	    throws SQLException
	{
	    if (udtname == null) throw IfxErrMsg.getSQLException(-79708, "", locale);

	    int dbType = conn.getDatabaseType ();
	    if (dbType == 0)
		     throw IfxErrMsg.getSQLException (-79844, "", locale);
	    
	    // Looks up the type's extended id before any transaction starts. An unknown type throws
	    // here, and nothing is changed.
	    int xid = getUDTXid (udtname);

	    // Same transaction rule as createUDT: join a user transaction, or start one by turning off
	    // autocommit.
	    if (dbType == 1 || dbType == 2) {
		if (((IfxSqliConnect) conn).isInUserTransaction ())
		    isInUserTx = true;
		else {
		    isInUserTx = false;
		    conn.setAutoCommit (false);
		}
            }

	    try {
		// Dependents are removed first: the external name, then casts with their routines, then
		// other Java routines. DROP TYPE ... RESTRICT comes last because the server refuses it
		// while objects still depend on the type.
		unsetExternalName (udtname);
		unregisterCastsAndCastUDRs (udtname, xid);
		unregisterNonCastUDRs (udtname, xid);
		unregisterUDT (udtname);
	    } catch (SQLException ex) {
		// Rollback and autocommit are restored only for a transaction this call opened; the
		// exception is always rethrown.
		if (((dbType == 1) || (dbType == 2)) && !isInUserTx) {
		    conn.rollback ();
		    conn.setAutoCommit (true);
		    throw ex;
		} else {
		    throw ex;
		}
	    }
		
	    // Commits only a transaction this call started, so a user transaction stays open for the
	    // caller.
	    if (((dbType == 1) || (dbType == 2)) && 
		    !isInUserTx) {
                    conn.commit ();
                    conn.setAutoCommit (true);
            }           
	}


	/** 
	 * This method removes a jar file. The first parameter is jar file SQL
	 * Name of the jar to be removed. The second parameter is a flag which
	 * is passed on to the uninstall operation.
	 *
	 * The method throws an SQLException if there is a problem.
	 * The application is required to handle the exception to provide 
	 * appropriate responses (eg, display the error message, generate an error
	 * SQLCODE, log message, etc.).
	 * 
	 * @param  jarSQLName SQL Name of the jar to be removed.
	 * @param  flag       Flag for the uninstall operation.
	 */
	public void removeJar(String jarSQLName, int flag)
	    throws SQLException
	{
	    // Delegates completely to UDRManager. The flag is passed on unchanged to the uninstall.
	    UDRManager.removeJarNow (jarSQLName, flag, conn, locale);
	}


	/** 
	 *  This method sets temporary jar file directory of the server side.
	 *  The default directory is as follows:
	 *
	 *  <UL>
	 *      <LI>/tmp/         on UNIX server
	 *  	<LI>c:\\Temp\\    on NT server
	 *  </UL>
	 *
	 *  The parameter is a path name as a string.
	 *
	 *  This method throws an SQLException if there is a problem.
	 *  The application is required to handle the exception to provide 
	 *  appropriate responses (eg, display the error message, generate an error
	 *  SQLCODE, log message, etc.).
	 * 
	 *  @param path A temporary directory of the server side
	 */ 
	public void setJarTmpPath(String path)
	     throws SQLException
	{
	    // The path is checked or adjusted by UDRManager against the server. Only the returned
	    // value is stored and used by later createUDT calls.
	    jarTmpPath = UDRManager.getJarTmpPathNow (conn, path, locale);
	}


	/*********************** Private Methods ***********************/
	/**
	 *  This method checks if the udt class implements SQLData interface.
	 */
	private void checkUDTClass(String cname)
	    throws SQLException
	{
	    try {
		// Class.forName loads and initializes the class in the client JVM. A class that cannot be
		// found gives its own error.
		Class c = Class.forName(cname);
		
		// isAssignableFrom also accepts classes that get SQLData through a superclass or a
		// superinterface.
		if (!java.sql.SQLData.class.isAssignableFrom (c))
		    throw IfxErrMsg.getSQLException (-79854, "", locale);
	    }
	    catch (ClassNotFoundException ex) {
		throw IfxErrMsg.getSQLException (-79855, "", locale);
	    }
	}

	
	/**
	 * This method checks if an udt already exists in the current database.
	 */
	private boolean isUDTInSysCatalog(String udtname) 
	    throws SQLException
	{
            String querystr    = null;
	    PreparedStatement s;

	    // With database type 1 only types owned by the current user match. Otherwise a type of
	    // that name with any owner matches. In both queries only rows with mode 'B' are
	    // considered.
	    if (conn.getDatabaseType () == 1) {
	        querystr = 
		    "select name from informix.sysxtdtypes " +
		    "where name = ? " +
		    "and owner = ? " +
		    "and mode = 'B'";
	        s = conn.prepareStatement (querystr);
	        s.setString (1, udtname);
	        s.setString (2, conn.getUserName());
	    }
	    else {
	        querystr = 
		    "select name from informix.sysxtdtypes " +
		    "where name = ? " +
		    "and mode = 'B'";
	        s = conn.prepareStatement (querystr);
	        s.setString (1, udtname);
	    }

	    ResultSet rs = s.executeQuery ();
	    // Only the presence of a row matters; its value is not read.
	    boolean found = rs.next();
	    rs.close ();
	    s.close();				
								
	    return found;				
	}

	
	/**
	 * This method returns extended id of an UDT in the current database.
	 */
	private int getUDTXid(String udtname) 
	    throws SQLException
	{
            String querystr    = null;
	    PreparedStatement s;

	    // Same owner rule as isUDTInSysCatalog, but the owner is bound as the first parameter and
	    // the name as the second.
	    if (conn.getDatabaseType () == 1) {
	        querystr = 
		    "select extended_id from informix.sysxtdtypes " +
		    "where owner = ? " +
		    "and name = ? " +
		    "and mode = 'B'";
	        s = conn.prepareStatement (querystr);
	        s.setString (1, conn.getUserName());
	        s.setString (2, udtname);
	    }
	    else {
	        querystr = 
		    "select extended_id from informix.sysxtdtypes " +
		    "where name = ? " +
		    "and mode = 'B'";
	        s = conn.prepareStatement (querystr);
	        s.setString (1, udtname);
	    }

	    // Replaced by the first matching row's extended_id. If no row matches, the method throws
	    // instead of returning -1.
	    int xid = -1;
	    ResultSet rs = s.executeQuery ();
	    boolean found = false;
	    if (rs.next()) {
		found = true;
		xid = rs.getInt(1);
	    }
	    rs.close ();
	    s.close();				
								
	    
	    if (!found)
		throw IfxErrMsg.getSQLException (-79856, "", locale);
	    
	    return xid;				
	}


	/** 
	 * This method actually executes a query for registering UDT.
	 */ 
	private void registerUDT(UDTMetaData udtmd)
	    throws SQLException
	{
	    String name = udtmd.sqlname;

	    StringBuffer ddl = new StringBuffer (30);
	    // For example, sqlname "circle", length 24 and align 8 give "CREATE OPAQUE TYPE circle
	    // (internallength = 24, alignment = 8)". Length -1 gives "internallength = variable", and
	    // align -1 leaves out the alignment clause.
	    ddl.append ("CREATE OPAQUE TYPE " + name + " (");
	    if (udtmd.length == -1)
		ddl.append ("internallength = variable");
	    else ddl.append ("internallength = " + udtmd.length);
		
	    if (udtmd.align != -1)
		ddl.append (", alignment = " + udtmd.align);

	    ddl.append (")");

	    String sql = ddl.toString ().trim ();
		
	    Statement s = conn.createStatement();
	    s.executeUpdate(sql);
	    s.close();				    
	}
	
	/**
	 * This method actually executes a query for unregistering UDT.
	 */
	private void unregisterUDT(String udtname)
	    throws SQLException
	{	
	    // RESTRICT makes the server refuse the drop while other objects still use the type, so
	    // removeUDT removes those first.
	    String sql = "DROP TYPE " + udtname + " RESTRICT";

	    Statement s = conn.createStatement();
	    s.executeUpdate(sql);
	    s.close();
	}


	/**
	 *  This method registers support functions. Support functions which
	 *  are not given are registered with default implementations.
	 */
	private void registerSupportUDRs(UDTMetaData udtmd, String cname)
	    throws SQLException
	{
	    // Slots 0 to 7 stand for input, output, send, receive, import, export, binary import and
	    // binary export, in the order of the switch cases below. Every slot starts missing and is
	    // cleared when a user function fills it.
	    boolean[]		isMissing  = new boolean[8];
	    for (int i = 0; i < 8; i++)
	        isMissing[i] = true;

	    String		sqlname      = null;
	    String		ifxname      = null;
	    String		javaname     = null;
	    String		mthdname     = null;
	    String		jarSQLName   = null;
	    Hashtable		supportudrs  = null;
	    UDTMetaData.supportudrinfo[]	suf_array    = null; 

	    Statement s = conn.createStatement ();

	    supportudrs  = udtmd.supportudrs;	// a support udr was set.
    	    sqlname      = udtmd.sqlname;
    	    jarSQLName   = udtmd.jarFileSQLName;

	    // With no user support functions, all eight slots are still missing, so all eight default
	    // functions and their casts are created.
	    if (supportudrs == null || supportudrs.size() == 0)
	    {
	        for (int i = 0; i < 8; i++)
	        {
		    if (isMissing [i])
	    	    {
			switch (i)
			{
			    case 0://input
	            	        // Each default binds to IfxDataPointer. Functions into the UDT use
	            	        // IfxDataInput and get an implicit cast into the type; functions out
	            	        // of it use IfxDataOutput and get an explicit cast. For "circle" this
	            	        // gives circle_input(lvarchar) and the cast lvarchar as circle.
	            	        s.executeUpdate("CREATE FUNCTION " + sqlname + "_input " +
					"(lvarchar) " +
					"RETURNS " + sqlname + " " +
					"EXTERNAL NAME 'com.informix.jdbc.IfxDataPointer." +
					"IfxDataInput(java.lang.Object)' " +
					"LANGUAGE JAVA VARIANT END FUNCTION");
	                	s.executeUpdate("CREATE IMPLICIT CAST (lvarchar as " +
					sqlname + " with " + sqlname + "_input)");
				break;
			    case 1://output
		                // The output direction: the UDT goes to lvarchar, and the cast is
		                // explicit, so conversion to text is never applied silently.
		                s.executeUpdate("CREATE FUNCTION " + sqlname + "_output " +
					"(" + sqlname + ") " +
					"RETURNS lvarchar " +
					"EXTERNAL NAME 'com.informix.jdbc.IfxDataPointer." +
					"IfxDataOutput(java.sql.SQLData)' " +
					"LANGUAGE JAVA VARIANT END FUNCTION");
		                s.executeUpdate("CREATE EXPLICIT CAST (" + sqlname +
					" as lvarchar with " + sqlname + "_output)");
				break;
			    case 2://send
		                s.executeUpdate("CREATE FUNCTION " + sqlname + "_send " +
					"(" + sqlname + ") " +
					"RETURNS sendrecv " +
					"EXTERNAL NAME 'com.informix.jdbc.IfxDataPointer." +
					"IfxDataOutput(java.sql.SQLData)' " +
					"LANGUAGE JAVA VARIANT END FUNCTION");
		                s.executeUpdate("CREATE EXPLICIT CAST (" + sqlname +
					" as sendrecv with " + sqlname + "_send)");
				break;
			    case 3://receive
		                s.executeUpdate("CREATE FUNCTION " + sqlname + "_receive " +
					"(sendrecv) " +
					"RETURNS " + sqlname + " " +
					"EXTERNAL NAME 'com.informix.jdbc.IfxDataPointer." +
					"IfxDataInput(java.lang.Object)' " +
					"LANGUAGE JAVA VARIANT END FUNCTION");
		                s.executeUpdate("CREATE IMPLICIT CAST (sendrecv as " +
					sqlname + " with " + sqlname + "_receive)");
				break;
			    case 4://import
		                s.executeUpdate("CREATE FUNCTION " + sqlname + "_import " +
					"(impexp) " +
					"RETURNS " + sqlname + " " +
					"EXTERNAL NAME 'com.informix.jdbc.IfxDataPointer." +
					"IfxDataInput(java.lang.Object)' " +
					"LANGUAGE JAVA VARIANT END FUNCTION");
		                s.executeUpdate("CREATE IMPLICIT CAST (impexp as " +
					sqlname + " with " + sqlname + "_import)");
				break;
			    case 5://export
		                s.executeUpdate("CREATE FUNCTION " + sqlname + "_export " +
					"(" + sqlname + ") " +
					"RETURNS impexp " +
					"EXTERNAL NAME 'com.informix.jdbc.IfxDataPointer." +
					"IfxDataOutput(java.sql.SQLData)' " +
					"LANGUAGE JAVA VARIANT END FUNCTION");
		                s.executeUpdate("CREATE EXPLICIT CAST (" + sqlname +
					" as impexp with " + sqlname + "_export)");
				break;
			    case 6://binary import
		                s.executeUpdate("CREATE FUNCTION " + sqlname + "_binaryimport " +
					"(impexpbin) " +
					"RETURNS " + sqlname + " " +
					"EXTERNAL NAME 'com.informix.jdbc.IfxDataPointer." +
					"IfxDataInput(java.lang.Object)' " +
					"LANGUAGE JAVA VARIANT END FUNCTION");
		                s.executeUpdate("CREATE IMPLICIT CAST (impexpbin as " +
					sqlname + " with " + sqlname + "_binaryimport)");
				break;
			    case 7://binary export
		                s.executeUpdate("CREATE FUNCTION " + sqlname + "_binaryexport " +
					"(" + sqlname + ") " +
					"RETURNS impexpbin " +
					"EXTERNAL NAME 'com.informix.jdbc.IfxDataPointer." +
					"IfxDataOutput(java.sql.SQLData)' " +
					"LANGUAGE JAVA VARIANT END FUNCTION");
		                s.executeUpdate("CREATE EXPLICIT CAST (" + sqlname +
					" as impexpbin with " + sqlname + "_binaryexport)");
				break;
			    default:
				break;
			}
		    }
		}
	    }
	    else
	    {
		// The array is sized from the hashtable. The Enumeration walks it in hashtable order, not
		// insertion order, so functions are created in that order.
		suf_array = new UDTMetaData.supportudrinfo[supportudrs.size()];
		Enumeration e = supportudrs.elements();
		Method mthd;

		int i = 0;
		while (e.hasMoreElements())
		{
		    suf_array[i] = (UDTMetaData.supportudrinfo) e.nextElement();
		    mthd    = suf_array[i].method;
		    mthdname = mthd.getName ();
		    // The SQL function name comes from the metadata entry, not from the Java method name.
		    ifxname = suf_array[i].sqlname;
		    
		    //input arguments
		    Class [] args = mthd.getParameterTypes ();
		    // Parameter classes become SQL type names. The UDT class and SQL name are passed so
		    // the helper can name the type itself where the UDT class appears.
		    String argList = UDRManager.fromClassesToIfxNames (
			args, cname, sqlname, trace, locale);
		    javaname = UDRManager.fromClassesToJavaNames (args, trace);

		    // output arguments
		    Class[] cls = { mthd.getReturnType () };
		    String retType = UDRManager.fromClassesToIfxNames (
			cls, cname, sqlname, trace, locale);

		    // Builds "CREATE FUNCTION name (args) RETURNS type EXTERNAL NAME
		    // 'jar:class.method(javatypes)'". User functions are declared NOT VARIANT, while the
		    // defaults are VARIANT.
		    s.executeUpdate("CREATE FUNCTION " + ifxname + " (" + argList + ") " +
		                    "RETURNS " + retType + " " +
		                    "EXTERNAL NAME '" + jarSQLName + ":" + cname +
				             "." + mthdname + "(" + javaname + ")' " +
		                    "LANGUAGE JAVA NOT VARIANT END FUNCTION");
		    // The entry's type must lie in 0 to 7, or indexing throws. No cast is created here for
		    // a user function; casts for them come only from the cast lists passed to createUDT.
		    isMissing [suf_array[i].type] = false;
		    i++;
		}
		
		// Slots not filled by a user function get the same defaults as in the branch above.
		for (i = 0; i < 8; i++)
		{
		    if (isMissing [i])
	    	    {
			switch (i)
			{
			    case 0://input
	            	        s.executeUpdate("CREATE FUNCTION " + sqlname + "_input " +
					"(lvarchar) " +
					"RETURNS " + sqlname + " " +
					"EXTERNAL NAME 'com.informix.jdbc.IfxDataPointer." +
					"IfxDataInput(java.lang.Object)' " +
					"LANGUAGE JAVA VARIANT END FUNCTION");
	                	s.executeUpdate("CREATE IMPLICIT CAST (lvarchar as " +
					sqlname + " with " + sqlname + "_input)");
				break;
			    case 1://output
		                s.executeUpdate("CREATE FUNCTION " + sqlname + "_output " +
					"(" + sqlname + ") " +
					"RETURNS lvarchar " +
					"EXTERNAL NAME 'com.informix.jdbc.IfxDataPointer." +
					"IfxDataOutput(java.sql.SQLData)' " +
					"LANGUAGE JAVA VARIANT END FUNCTION");
		                s.executeUpdate("CREATE EXPLICIT CAST (" + sqlname +
					" as lvarchar with " + sqlname + "_output)");
				break;
			    case 2://send
		                s.executeUpdate("CREATE FUNCTION " + sqlname + "_send " +
					"(" + sqlname + ") " +
					"RETURNS sendrecv " +
					"EXTERNAL NAME 'com.informix.jdbc.IfxDataPointer." +
					"IfxDataOutput(java.sql.SQLData)' " +
					"LANGUAGE JAVA VARIANT END FUNCTION");
		                s.executeUpdate("CREATE EXPLICIT CAST (" + sqlname +
					" as sendrecv with " + sqlname + "_send)");
				break;
			    case 3://receive
		                s.executeUpdate("CREATE FUNCTION " + sqlname + "_receive " +
					"(sendrecv) " +
					"RETURNS " + sqlname + " " +
					"EXTERNAL NAME 'com.informix.jdbc.IfxDataPointer." +
					"IfxDataInput(java.lang.Object)' " +
					"LANGUAGE JAVA VARIANT END FUNCTION");
		                s.executeUpdate("CREATE IMPLICIT CAST (sendrecv as " +
					sqlname + " with " + sqlname + "_receive)");
				break;
			    case 4://import
		                s.executeUpdate("CREATE FUNCTION " + sqlname + "_import " +
					"(impexp) " +
					"RETURNS " + sqlname + " " +
					"EXTERNAL NAME 'com.informix.jdbc.IfxDataPointer." +
					"IfxDataInput(java.lang.Object)' " +
					"LANGUAGE JAVA VARIANT END FUNCTION");
		                s.executeUpdate("CREATE IMPLICIT CAST (impexp as " +
					sqlname + " with " + sqlname + "_import)");
				break;
			    case 5://export
		                s.executeUpdate("CREATE FUNCTION " + sqlname + "_export " +
					"(" + sqlname + ") " +
					"RETURNS impexp " +
					"EXTERNAL NAME 'com.informix.jdbc.IfxDataPointer." +
					"IfxDataOutput(java.sql.SQLData)' " +
					"LANGUAGE JAVA VARIANT END FUNCTION");
		                s.executeUpdate("CREATE EXPLICIT CAST (" + sqlname +
					" as impexp with " + sqlname + "_export)");
				break;
			    case 6://binary import
		                s.executeUpdate("CREATE FUNCTION " + sqlname + "_binaryimport " +
					"(impexpbin) " +
					"RETURNS " + sqlname + " " +
					"EXTERNAL NAME 'com.informix.jdbc.IfxDataPointer." +
					"IfxDataInput(java.lang.Object)' " +
					"LANGUAGE JAVA VARIANT END FUNCTION");
		                s.executeUpdate("CREATE IMPLICIT CAST (impexpbin as " +
					sqlname + " with " + sqlname + "_binaryimport)");
				break;
			    case 7://binary export
		                s.executeUpdate("CREATE FUNCTION " + sqlname + "_binaryexport " +
					"(" + sqlname + ") " +
					"RETURNS impexpbin " +
					"EXTERNAL NAME 'com.informix.jdbc.IfxDataPointer." +
					"IfxDataOutput(java.sql.SQLData)' " +
					"LANGUAGE JAVA VARIANT END FUNCTION");
		                s.executeUpdate("CREATE EXPLICIT CAST (" + sqlname +
					" as impexpbin with " + sqlname + "_binaryexport)");
				break;
			    default:
				break;
			}
		    }
		}
	    }
	    s.close();				
	}

	/** 
	 *  This method registers implicit casts. implcasts -- all the casts in this
	 *  list are implicit casts.
	 */
	private void registerImplCasts(Vector implcasts, String sqlname)
	    throws SQLException
	{
	    String		castname    = null;
	    UDTMetaData.castinfo		cast        = null;

	    // A null or empty list registers nothing and creates no statement.
	    if (implcasts != null && implcasts.size() != 0){
		Statement s = conn.createStatement ();
		for (int i = 0; i < implcasts.size(); i++)
		{
		    cast     = (UDTMetaData.castinfo) (implcasts.elementAt(i));
		    castname = IfxTypes.IfxTypeToName (cast.ifxtype);
		    // Each cast goes from the named built-in type into the UDT through the routine named
		    // in methodsqlname, which must already exist.
		    s.executeUpdate("CREATE IMPLICIT CAST (" + castname + " as " + sqlname + " with " + cast.methodsqlname + ")");
		}
		s.close();				
	    }
	}

	
	/** 
	 *  This method registers explicit casts. explcasts -- all the casts in this
	 *  list are explicit casts.
	 */
	private void registerExplCasts(Vector explcasts, String sqlname)
	    throws SQLException
	{
	    String		castname    = null;
	    UDTMetaData.castinfo		cast        = null;

	    if (explcasts != null && explcasts.size() != 0)
	    {
		Statement s = conn.createStatement ();
		for (int i = 0; i < explcasts.size(); i++)
		{
		    cast = (UDTMetaData.castinfo) (explcasts.elementAt(i));
		    castname = IfxTypes.IfxTypeToName (cast.ifxtype);
		    // The direction is the reverse of an implicit cast, from the UDT to the other type,
		    // and the cast must be applied explicitly.
		    s.executeUpdate("CREATE EXPLICIT CAST (" + sqlname + " as " + castname + " with " + cast.methodsqlname + ")");
		}
		s.close();				
	    }
	}


	/** 
	 *  This method removes the casts of the UDT and the routines behind
	 *  them from the current database.
	 *
	 *  @param udtname Name of the UDT that has casts.
	 *  @param udtXid Extended id of the UDT.
	 */
	private void unregisterCastsAndCastUDRs (String udtname, int udtXid)
	    throws SQLException
	{
            String querystr    = null;
            String dropstr     = null;

	    Statement s1 = conn.createStatement ();
	    PreparedStatement s2;

	    int argtype;
	    int argument_xid;
	    int rettype;
	    int result_xid;
	    String name;
	    String clstype;

	    // With database type 1 only casts owned by the current user are found. Otherwise every
	    // cast with the UDT on either side is found.
	    if (conn.getDatabaseType () == 1) {
	        querystr =
		    "select argument_type, argument_xid, result_type, result_xid, routine_name, class from informix.syscasts " +
		    "where (argument_xid = ? or result_xid = ?) and owner = ?";
	        s2 = conn.prepareStatement (querystr);
	        s2.setInt (1, udtXid);
	        s2.setInt (2, udtXid);
	        s2.setString (3, conn.getUserName());
	    }
	    else {
	        querystr =
		    "select argument_type, argument_xid, result_type, result_xid, routine_name, class from informix.syscasts " +
		    "where (argument_xid = ? or result_xid = ?)";
	        s2 = conn.prepareStatement (querystr);
	        s2.setInt (1, udtXid);
	        s2.setInt (2, udtXid);
	    }

	    ResultSet rs = s2.executeQuery ();
	    // Each row is a cast whose argument or result is the UDT. The cast and then its routine
	    // are dropped, one row at a time.
	    while (rs.next())  {
		argtype = rs.getInt(1);
		argument_xid = rs.getInt(2);
		rettype = rs.getInt(3);
		result_xid = rs.getInt(4);
		name = rs.getString(5);
		clstype = rs.getString(6);

		// types up to 18 are built in, others are looked up by extended id
		if (clstype.equals("I"))
		{
		    // Class 'I' rows are dropped as casts into the UDT, named from the argument side; all
		    // other classes are dropped as casts out of it, named from the result side. For
		    // example, argument_type 5 is named by IfxTypeToName, and argument_type 40 is looked
		    // up by argument_xid.
		    String type;
		    if (argtype <= 18)
		        type = IfxTypes.IfxTypeToName (argtype);
		    else
		        type = getXTypeName (argument_xid);
		    dropstr = "DROP CAST (" + type + " as " +
		        udtname + ")";
		}
		else
		{
		    String type;
		    if (rettype <= 18)
		        type = IfxTypes.IfxTypeToName (rettype);
		    else
		        type = getXTypeName (result_xid);
		    dropstr = "DROP CAST (" + udtname + " as " +
		        type + ")";
		}
		// The cast is dropped before its routine because the cast depends on that routine.
		s1.executeUpdate(dropstr);

                // The routine is dropped by name alone, without a parameter list.
                dropstr = "DROP ROUTINE " + name;
		s1.executeUpdate(dropstr);
	    }

	    rs.close();				
	    s1.close();
	    s2.close();
	}


	/** 
	 *  This method removes the Java UDRs whose parameter types mention the
	 *  UDT. Casts and cast-related UDRs are already removed.
	 *
	 *  @param udtname Name of the UDT.
	 *  @param udtXid Extended id of the UDT.
	 */
	private void unregisterNonCastUDRs(String udtname, int udtXid)
	    throws SQLException
	{
            String querystr    = null;
            String dropstr     = null;
	    String name        = null;
	    String params      = null;

	    Statement s1 = conn.createStatement ();
	    PreparedStatement s2;

	    if (conn.getDatabaseType () == 1) {
	        querystr = 
		    "select procname, isproc, paramtypes::lvarchar from informix.sysprocedures where paramtypes::lvarchar like ? " +
		    "and langid = " +
		    "(select langid from informix.sysroutinelangs where langname = 'java') " +
		    "and owner = ?";
	        s2 = conn.prepareStatement (querystr);
	        // LIKE with "%name%" also matches types whose names contain this one. The
	        // regular-expression check below narrows the rows to real parameters.
	        s2.setString (1, "%" + udtname + "%");
	        s2.setString (2, conn.getUserName());
	    }
	    else {
	        querystr = 
		    "select procname, isproc, paramtypes::lvarchar from informix.sysprocedures where paramtypes::lvarchar like ? " +
		    "and langid = " +
		    "(select langid from informix.sysroutinelangs where langname = 'java')";
	        s2 = conn.prepareStatement (querystr);
	        s2.setString (1, "%" + udtname + "%");
	    }

	    ResultSet rs = s2.executeQuery ();
	    while (rs.next())  {
		name = rs.getString(1);
		// For udtname "circle", paramtypes "integer,circle" passes the check below, while
		// "circle2" is skipped because the name must be a whole comma-separated item.
		params = rs.getString(3);
		// like also finds types whose names hold this one's; only a parameter of this type counts
		if (!params.matches ("(.*,)?\\s*" + java.util.regex.Pattern.quote (udtname) + "\\s*(,.*)?"))
		    continue;
		// The isproc column value "f" means a function; any other value is dropped as a procedure.
		if (rs.getString(2).equals("f"))
		    dropstr = "DROP FUNCTION " + name + " (";
		else
		    dropstr = "DROP PROCEDURE " + name + " (";
		// The full parameter list picks the exact overload. For example, this gives "DROP FUNCTION
		// area (circle)".
		dropstr += params + ")";
		s1.executeUpdate(dropstr);
	    }

	    rs.close();				
	    s1.close();
	    s2.close();
	}

	/**
	 * Calls sqlj.setUDTExtName with the type name and "jar:class", for example
	 * "circle_jar:Circle". createUDT calls it last, after the jar and the type both exist.
	 */
	private void setExternalName (String sqlname, String jarSQLName, String udtclassname)
	    throws SQLException
	{
	    String    sql = "EXECUTE PROCEDURE sqlj.setUDTExtName(?, ?)";
	    PreparedStatement s = conn.prepareStatement(sql);
	    s.setString(1, sqlname);
	    s.setString(2, jarSQLName + ":" + udtclassname);

	    s.executeUpdate();
	    s.close();
	}
 

  	/**
  	 * Calls sqlj.unsetUDTExtName for the type. removeUDT calls it before dropping casts, routines
  	 * and the type.
  	 */
  	private void unsetExternalName(String udtname)
	    throws SQLException
	{
	    String sql = "EXECUTE PROCEDURE sqlj.unsetUDTExtName(?)";
	    PreparedStatement s = conn.prepareStatement(sql);
	    s.setString(1, udtname);

	    s.executeUpdate();
	    s.close();
	}

	private String compilesource (String sourcefile)
	    throws SQLException
	{
	    // Runs javac on the generated file. The file name is returned unchanged on success so the
	    // caller can derive the class name from it.
	    String cmd = "javac " + sourcefile;
	    try {
		Runtime runtime = Runtime.getRuntime();
		Process process = runtime.exec(cmd);
		int result = process.waitFor ();
		// A non-zero javac exit status means compilation failed. It and any other exception become
		// the same SQLException.
		if (result != 0) {
		    throw IfxErrMsg.getSQLException (-79847, "", locale);
		}
		else 
		    return sourcefile;
	    }
	    catch (Exception ex) {
		throw IfxErrMsg.getSQLException (-79847, "", locale);
	    }
	}

	private String getXTypeName (int xtid)
	    throws SQLException
	{
	    // The extended id is an int, so it is appended directly to the query text.
	    String querystr = "select name from informix.sysxtdtypes where extended_id = " + xtid;

	    String xtname = null;
	    Statement s = conn.createStatement ();
	    ResultSet rs = s.executeQuery (querystr);
	    // Returns the first matching name, or null when no type has that extended id.
	    if (rs.next())
		xtname = rs.getString(1);
	    else
		xtname = null;
	
	    rs.close();
	    s.close();
					
	    return xtname;
	}

	private void removeClientFile(String filename)
	    throws SQLException
	{
	    // With -f, rm exits 0 even when the file is already gone, so only other rm failures raise
	    // an error.
	    String cmd = "rm -f " + filename;

	    try {
		Runtime runtime = Runtime.getRuntime();
		Process process = runtime.exec(cmd);
		int result = process.waitFor ();
		// A non-zero exit status, or any exception while running rm, becomes the same file-removal
		// SQLException.
		if (result != 0)
		    throw IfxErrMsg.getSQLException (-79858, "", locale);
	    }
	    catch (Exception ex) {
		throw IfxErrMsg.getSQLException (-79858, "", locale);
	    }
	}

}
