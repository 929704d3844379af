// Stand-in for the database driver's trace class: gallarix only declares it and passes null.
package com.informix.util;

public class Trace
{
}
