/*
 * Uses a GeoTools JDBC data store to create a table from a feature type and to scan one column's
 * integer minimum and maximum over the features matching a query filter. Table creation can add a
 * GIST spatial index for each geometry column. getPkRange passes the first primary key column to
 * getRange, and AttributeRange carries the result with Java-style getters.
 */
package org.geotools.jdbc

import com.garralin.atlas.common.error.ExistException
import org.geotools.data.{Query, Transaction}
import org.opengis.feature.`type`.GeometryDescriptor
import org.opengis.feature.simple.SimpleFeatureType

import scala.collection.JavaConverters._

/**
 * 属性的取值范围
 */
case class AttributeRange(attributeName: String, min: AnyRef, max: AnyRef) {
  def getAttributeName: String = attributeName

  def getMin: AnyRef = min

  def getMax: AnyRef = max
}

/**
 * 借助JDBCDataStore的建表与范围查询
 */
object GeoToolsJdbcProxyUtils {
  /**
   * 建表：表已存在时，覆盖模式下强制写则删除重建、否则抛出ExistException；非覆盖模式保留原表
   */
  def createSchema(jdbcDataStore: JDBCDataStore, sft: SimpleFeatureType, isOverride: Boolean,
                   writeForce: Boolean, isCreateSpatialIndex: Boolean): Unit = {
    val typeName = sft.getTypeName
    if (jdbcDataStore.getTypeNames.contains(typeName)) {
      // If the table exists and override is off, the table is kept and index creation is skipped
      // as well.
      if (!isOverride) return
      if (!writeForce) throw ExistException(s"数据表已存在:$typeName")
      jdbcDataStore.removeSchema(typeName)
    }
    jdbcDataStore.createSchema(sft)
    if (isCreateSpatialIndex) {
      // Each geometry column gets its own statement, named spatial_<type>_<column> in lower case
      // and run on an auto-commit connection.
      sft.getAttributeDescriptors.asScala.collect { case gd: GeometryDescriptor => gd.getLocalName }.foreach { column =>
        jdbcDataStore.withConnection(Transaction.AUTO_COMMIT) { conn =>
          val statement = conn.createStatement()
          try statement.execute(s"CREATE INDEX ${JDBCDataStore.quote(s"spatial_${typeName}_$column".toLowerCase)} " +
            s"ON ${jdbcDataStore.table(typeName)} USING GIST (${JDBCDataStore.quote(column)})")
          finally statement.close()
        }
      }
    }
  }

  /**
   * 满足查询条件的要素中某一数值列的最小、最大值；没有要素时为(0, -1)
   */
  def getRange(jdbcDataStore: JDBCDataStore, sft: SimpleFeatureType, column: String, query: Query): AttributeRange = {
    // Builds a new query with only the caller's filter and the one requested column, so the
    // caller's other query settings are not carried over.
    val features = jdbcDataStore.getFeatureSource(sft.getTypeName)
      .getFeatures(new Query(sft.getTypeName, query.getFilter, column)).features()
    try {
      var min: Option[Long] = None
      var max: Option[Long] = None
      while (features.hasNext) {
        // Null attribute values are skipped. Every other value goes through toString.toLong, so a
        // value such as 2.5 throws NumberFormatException.
        Option(features.next().getAttribute(column)).map(_.toString.toLong).foreach { v =>
          min = Some(min.fold(v)(math.min(_, v)))
          max = Some(max.fold(v)(math.max(_, v)))
        }
      }
      // With no non-null values, min stays 0 and max stays -1, so min > max marks an empty range.
      AttributeRange(column, Long.box(min.getOrElse(0L)), Long.box(max.getOrElse(-1L)))
    } finally features.close()
  }

  /**
   * 主键列的取值范围
   */
  def getPkRange(jdbcDataStore: JDBCDataStore, sft: SimpleFeatureType, query: Query): AttributeRange =
    // Only the first primary key column is used, even when the key has several columns.
    getRange(jdbcDataStore, sft, jdbcDataStore.getPrimaryKey(sft).getColumns.get(0).getName, query)
}
