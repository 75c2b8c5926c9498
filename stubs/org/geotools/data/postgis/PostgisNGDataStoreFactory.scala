/*
 * Stand-in for GeoTools' PostGIS data store factory (gt-jdbc-postgis), which no package registry
 * serves here: selected by dbtype "postgis", it names the PostgreSQL JDBC URL.
 */
package org.geotools.data.postgis

import org.geotools.jdbc.JDBCDataStoreFactory

class PostgisNGDataStoreFactory extends JDBCDataStoreFactory {
  override protected def getDatabaseID: String = "postgis"

  override def getJDBCUrl(params: java.util.Map[String, _]): String = {
    val host = params.get(JDBCDataStoreFactory.HOST.key)
    val port = Option(params.get(JDBCDataStoreFactory.PORT.key)).getOrElse(5432)
    val database = Option(params.get(JDBCDataStoreFactory.DATABASE.key)).getOrElse("")
    s"jdbc:postgresql://$host:$port/$database"
  }
}
