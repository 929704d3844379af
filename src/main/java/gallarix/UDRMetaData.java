/*
 * setUDR keys the table by Method, so setting the same method again replaces its SQL name.
 * jarFileSQLName stays null until it is set.
 */
package gallarix;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Describes the jar that UDRManager installs and the Java methods that it registers as SQL
 * routines.
 */
public class UDRMetaData
{
    Hashtable udrs = new Hashtable();
    String jarFileSQLName = null;

    /*
    ** What udrs holds for each Method: the routine's SQL name
    */
    static class udrinfo
    {
	String sqlname;

	udrinfo(String pSQLName)
	{
	    sqlname = pSQLName;
	}
    }

    public void setJarFileSQLName(String pJarFileSQLName)
    {
	jarFileSQLName = pJarFileSQLName;
    }

    public void setUDR(Method pMethod, String pSQLName)
    {
	udrs.put(pMethod, new udrinfo(pSQLName));
    }
}
