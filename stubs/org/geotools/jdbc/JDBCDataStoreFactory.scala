/*
 * Stand-in for GeoTools gt-jdbc's JDBCDataStoreFactory, which no package registry serves here.
 * Only the members this project calls: it builds a JDBCDataStore over the pooled DataSource that
 * the caller hands in under DATASOURCE, and names the JDBC URL.
 */
package org.geotools.jdbc

import javax.sql.DataSource
import org.geotools.data.DataAccessFactory.Param

abstract class JDBCDataStoreFactory {
  /**
   * 数据库类型，对应参数 dbtype
   */
  protected def getDatabaseID: String

  /**
   * 连接url，如 jdbc:postgresql://host:port/database
   */
  def getJDBCUrl(params: java.util.Map[String, _]): String

  def canProcess(params: java.util.Map[String, _]): Boolean =
    getDatabaseID.equalsIgnoreCase(String.valueOf(params.get(JDBCDataStoreFactory.DBTYPE.key)))

  def createDataStore(params: java.util.Map[String, _]): JDBCDataStore = {
    def value(param: Param): Option[String] = Option(params.get(param.key)).map(_.toString)
    val dataSource = params.get(JDBCDataStoreFactory.DATASOURCE.key).asInstanceOf[DataSource]
    new JDBCDataStore(dataSource, value(JDBCDataStoreFactory.SCHEMA).getOrElse("public"),
      value(JDBCDataStoreFactory.EXPOSE_PK).exists(_.toBoolean))
  }
}

object JDBCDataStoreFactory {
  val DBTYPE = new Param("dbtype", classOf[String], "Type", true)
  val HOST = new Param("host", classOf[String], "Host", true)
  val PORT = new Param("port", classOf[Integer], "Port", true)
  val DATABASE = new Param("database", classOf[String], "Database", false)
  val SCHEMA = new Param("schema", classOf[String], "Schema", false)
  val USER = new Param("user", classOf[String], "User", true)
  val PASSWD = new Param("passwd", classOf[String], "Password", false)
  val EXPOSE_PK = new Param("Expose primary keys", classOf[java.lang.Boolean], "Expose primary key columns as attributes", false)
  val DATASOURCE = new Param("Data Source", classOf[DataSource], "Data Source", false)
}
