// Stand-in for the database driver's connection class; IfxDriver hands out proxies of it.
package com.informix.jdbc;

public interface IfxSqliConnect extends IfxConnection
{
    boolean isInUserTransaction();
}
