/*
 * Sets the JDBC data store's data source reference to null and does nothing else.
 */
package org.geotools.jdbc

object ScalaGeoToolsJdbcProxyUtils {
  /**
   * 解除数据存储与连接池的关联，dispose时不会关闭共享的连接池
   */
  def setNullDataSource(jdbcDataStore: JDBCDataStore): Unit = jdbcDataStore.setDataSource(null)
}
