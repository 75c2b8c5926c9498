/*
 * Constants and helpers for GeoTools JDBC parameters: keys kept per data store, driver defaults,
 * and attaching a connection pool under the data source key.
 */
package com.garralin.atlas.data.storage.jdbc.common

import javax.sql.DataSource
import org.geotools.jdbc.JDBCDataStoreFactory

object ScalaGeoToolsJdbcParams {
  //每个数据存储单独设置、不参与连接标识的参数
  val SINGLE_MODIFY_PARAMS: Set[String] = Set(JDBCDataStoreFactory.DATASOURCE.key)

  //驱动参数：主键列作为属性
  val DRIVER_PARAM_MAP: Map[String, String] = Map(JDBCDataStoreFactory.EXPOSE_PK.key -> "true")

  /**
   * 加入连接池
   */
  def addDataSource(params: Map[String, String], dataSource: DataSource): Map[String, AnyRef] =
    // Widens the map to AnyRef values so the DataSource object can travel with the string
    // parameters.
    params ++ Map(JDBCDataStoreFactory.DATASOURCE.key -> dataSource)
}
