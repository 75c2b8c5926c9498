/*
 * Reaches databases through GeoTools JDBC data store factories found with ServiceLoader. It
 * chooses a factory by type and by whether it accepts the parameters, then builds a connection
 * label, a Hikari connection pool, or a GeoTools data store from that factory.
 */
package com.garralin.atlas.data.storage.jdbc.common

import java.util.ServiceLoader

import com.garralin.atlas.common.error.NotFoundException
import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import javax.sql.DataSource
import org.geotools.jdbc.JDBCDataStoreFactory

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

/**
 * 通过GeoTools的jdbc数据存储工厂访问数据库
 */
object ScalaGeoToolsJdbcDelegate {
  /**
   * 按参数(dbtype)选取数据存储工厂
   */
  def getDataStoreFactorySpi[F](params: Map[String, _])(implicit ct: ClassTag[F]): F =
    // The first factory that is an instance of F and accepts the params wins; if none does, the
    // error names the dbtype, or is empty when none was given.
    ServiceLoader.load(classOf[JDBCDataStoreFactory]).asScala
      .find(f => ct.runtimeClass.isInstance(f) && f.canProcess(params.asJava))
      .getOrElse(throw NotFoundException(s"未找到可以处理当前参数的数据存储工厂:${params.getOrElse(JDBCDataStoreFactory.DBTYPE.key, "")}"))
      .asInstanceOf[F]

  /**
   * 数据库连接标识
   */
  def getDataStoreUrl[F](factory: F, params: Map[String, _]): String = factory match {
    // Only JDBCDataStoreFactory is matched, so any other factory type fails with MatchError. The
    // label is the JDBC URL followed by user and schema, each empty when absent.
    case f: JDBCDataStoreFactory =>
      s"${f.getJDBCUrl(params.asJava)}?user=${params.getOrElse(JDBCDataStoreFactory.USER.key, "")}" +
        s"&schema=${params.getOrElse(JDBCDataStoreFactory.SCHEMA.key, "")}"
  }

  /**
   * 创建数据库连接池
   */
  def getJdbcDataSource(params: Map[String, _]): DataSource = {
    val factory = getDataStoreFactorySpi[JDBCDataStoreFactory](params)
    val config = new HikariConfig()
    // Only the URL, user and password go to Hikari; any other params are not copied into the pool
    // configuration.
    config.setJdbcUrl(factory.getJDBCUrl(params.asJava))
    params.get(JDBCDataStoreFactory.USER.key).foreach(u => config.setUsername(u.toString))
    params.get(JDBCDataStoreFactory.PASSWD.key).foreach(p => config.setPassword(p.toString))
    new HikariDataSource(config)
  }

  /**
   * 创建数据存储，未给出工厂时按参数选取
   */
  def getGeoToolsDataStore[DS, F](params: Map[String, AnyRef], factory: F)(implicit ct: ClassTag[F]): (DS, F) = {
    // A null factory triggers a lookup from the params; otherwise the given one is used as is.
    val dataStoreFactory = Option(factory).getOrElse(getDataStoreFactorySpi[F](params))
    val dataStore = dataStoreFactory.asInstanceOf[JDBCDataStoreFactory].createDataStore(params.asJava)
    (dataStore.asInstanceOf[DS], dataStoreFactory)
  }
}
