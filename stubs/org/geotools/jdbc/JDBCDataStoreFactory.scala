/*
 * Stand-in for GeoTools gt-jdbc's JDBCDataStoreFactory, which no package registry serves here.
 * Only the members this project calls: it builds a JDBCDataStore over the pooled DataSource that
 * the caller hands in under DATASOURCE (or over a plain DriverManager one), and names the JDBC URL.
 */
package org.geotools.jdbc

import java.io.PrintWriter
import java.sql.{Connection, DriverManager}
import java.util.logging.Logger

import javax.sql.DataSource
import org.geotools.data.DataAccessFactory.Param

abstract class JDBCDataStoreFactory {
  /**
   * 数据库类型，对应参数 dbtype
   */
  protected def getDatabaseID: String

  protected def getDriverClassName: String

  /**
   * 连接url，如 jdbc:postgresql://host:port/database
   */
  def getJDBCUrl(params: java.util.Map[String, _]): String

  def canProcess(params: java.util.Map[String, _]): Boolean =
    getDatabaseID.equalsIgnoreCase(String.valueOf(params.get(JDBCDataStoreFactory.DBTYPE.key)))

  def createDataStore(params: java.util.Map[String, _]): JDBCDataStore = {
    def value(param: Param): Option[String] = Option(params.get(param.key)).map(_.toString)
    val dataSource = Option(params.get(JDBCDataStoreFactory.DATASOURCE.key)).map(_.asInstanceOf[DataSource])
      .getOrElse(new JDBCDataStoreFactory.DriverManagerDataSource(getDriverClassName, getJDBCUrl(params),
        value(JDBCDataStoreFactory.USER).orNull, value(JDBCDataStoreFactory.PASSWD).orNull))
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

  /**
   * 无连接池时按需建立连接
   */
  class DriverManagerDataSource(driver: String, url: String, user: String, password: String) extends DataSource {
    Class.forName(driver)

    override def getConnection: Connection = DriverManager.getConnection(url, user, password)

    override def getConnection(u: String, p: String): Connection = DriverManager.getConnection(url, u, p)

    override def getLogWriter: PrintWriter = null

    override def setLogWriter(out: PrintWriter): Unit = {}

    override def setLoginTimeout(seconds: Int): Unit = {}

    override def getLoginTimeout: Int = 0

    override def getParentLogger: Logger = Logger.getGlobal

    override def unwrap[T](iface: Class[T]): T = throw new java.sql.SQLException("not a wrapper")

    override def isWrapperFor(iface: Class[_]): Boolean = false
  }
}
