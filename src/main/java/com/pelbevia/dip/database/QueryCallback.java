/*
 * Runs SQL with its parameters on a given connection, returning a T.
 */
package com.pelbevia.dip.database;

import java.sql.Connection;

public interface QueryCallback<T>
{
  public T callback(String sql, Object[] params, Connection con);
}
