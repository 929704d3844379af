// Stand-in for the database driver's integer value, an argument of the fast path.
package com.informix.jdbc;

public class IfxInteger
{
    private int value;

    public IfxInteger(int value)
    {
	this.value = value;
    }
}
