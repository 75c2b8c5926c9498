/*
 * Stand-in for GeoTools gt-jdbc's JDBCDataStore with the PostGIS dialect, which no package
 * registry serves here. A ContentDataStore over a javax.sql.DataSource with only the members this
 * project calls: tables of the schema as type names, feature types from the columns (PostGIS
 * geometry columns with their type and SRID from geometry_columns), reading (GeoTools' content
 * framework applies the Filter and the Query's properties), CREATE/DROP TABLE, and appending
 * features through a FeatureWriter inside a Transaction. Values go to SQL as parameters.
 */
package org.geotools.jdbc

import java.sql.{Connection, PreparedStatement, ResultSet, Timestamp, Types}
import java.util.Date

import javax.sql.DataSource
import org.geotools.data.store.{ContentDataStore, ContentEntry, ContentFeatureSource, ContentFeatureStore}
import org.geotools.data.{FeatureReader, FeatureWriter, Query, Transaction}
import org.geotools.feature.NameImpl
import org.geotools.feature.simple.{SimpleFeatureBuilder, SimpleFeatureTypeBuilder}
import org.geotools.geometry.jts.ReferencedEnvelope
import org.geotools.referencing.CRS
import org.locationtech.jts.geom._
import org.locationtech.jts.io.{WKBReader, WKBWriter}
import org.opengis.feature.`type`.{GeometryDescriptor, Name}
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer
import scala.util.Try

/**
 * The schema and the expose-primary-keys flag are fixed at construction in this stub, whereas the
 * real JDBCDataStore has a no-argument constructor and takes them through setters such as
 * setDatabaseSchema and setExposePrimaryKeyColumns.
 */
class JDBCDataStore(private var dataSource: DataSource, databaseSchema: String, exposePrimaryKeys: Boolean)
  extends ContentDataStore {

  def getDataSource: DataSource = dataSource

  def setDataSource(dataSource: DataSource): Unit = this.dataSource = dataSource

  def getPrimaryKey(featureType: SimpleFeatureType): PrimaryKey = {
    val columns = withConnection(Transaction.AUTO_COMMIT)(conn => tableColumns(conn, featureType.getTypeName)).filter(_.pk)
    new PrimaryKey(columns.map(c => new PrimaryKeyColumn(c.name)).asJava)
  }

  override protected def createTypeNames(): java.util.List[Name] = withConnection(Transaction.AUTO_COMMIT) { conn =>
    rows(conn.getMetaData.getTables(null, databaseSchema, "%", Array("TABLE")))(_.getString("TABLE_NAME"))
      .filterNot(_ == "spatial_ref_sys").map(t => new NameImpl(getNamespaceURI, t): Name).asJava
  }

  override protected def createFeatureSource(entry: ContentEntry): ContentFeatureSource = new JDBCFeatureStore(entry, this)

  /**
   * 按要素结构建表：用户数据 pk.column=true 的列为主键，否则增加自增主键fid；pk.name为主键约束名
   */
  override def createSchema(featureType: SimpleFeatureType): Unit = {
    val ads = featureType.getAttributeDescriptors.asScala
    val pkColumns = ads.filter(ad => "true" == String.valueOf(ad.getUserData.get("pk.column"))).map(_.getLocalName)
    val columns = (if (pkColumns.isEmpty) Seq(s"${JDBCDataStore.quote("fid")} serial") else Seq.empty) ++ ads.map {
      case gd: GeometryDescriptor =>
        val srid = Option(gd.getCoordinateReferenceSystem).flatMap(crs => Option(CRS.lookupEpsgCode(crs, true))).map(_.intValue()).getOrElse(0)
        s"${JDBCDataStore.quote(gd.getLocalName)} geometry(${JDBCDataStore.geometryTypeName(gd.getType.getBinding)}, $srid)"
      case ad => s"${JDBCDataStore.quote(ad.getLocalName)} ${JDBCDataStore.sqlType(ad.getType.getBinding)}"
    }
    val pkName = Option(featureType.getUserData.get("pk.name")).map(n => s"CONSTRAINT ${JDBCDataStore.quote(n.toString)} ").getOrElse("")
    val pk = s"${pkName}PRIMARY KEY (${(if (pkColumns.isEmpty) Seq("fid") else pkColumns).map(JDBCDataStore.quote).mkString(", ")})"
    execute(s"CREATE TABLE ${table(featureType.getTypeName)} (${(columns :+ pk).mkString(", ")})")
  }

  override def removeSchema(typeName: String): Unit = {
    execute(s"DROP TABLE ${table(typeName)}")
    removeEntry(new NameImpl(getNamespaceURI, typeName))
  }

  override def dispose(): Unit = {
    super.dispose()
    dataSource match {
      case closeable: AutoCloseable => closeable.close()
      case _ =>
    }
  }

  // ---------------- 内部 ----------------

  private[jdbc] case class Column(name: String, binding: Class[_], srid: Int, pk: Boolean, geometry: Boolean)

  private[jdbc] def table(typeName: String): String = s"${JDBCDataStore.quote(databaseSchema)}.${JDBCDataStore.quote(typeName)}"

  private[jdbc] def isExposePrimaryKeyColumns: Boolean = exposePrimaryKeys

  private def execute(sql: String): Unit = withConnection(Transaction.AUTO_COMMIT) { conn =>
    val statement = conn.createStatement()
    try statement.execute(sql) finally statement.close()
  }

  private[jdbc] def rows[T](rs: ResultSet)(f: ResultSet => T): Seq[T] = {
    try {
      val result = ArrayBuffer[T]()
      while (rs.next()) result += f(rs)
      result
    } finally rs.close()
  }

  private[jdbc] def tableColumns(conn: Connection, typeName: String): Seq[Column] = {
    val metaData = conn.getMetaData
    val pks = rows(metaData.getPrimaryKeys(null, databaseSchema, typeName))(_.getString("COLUMN_NAME")).toSet
    val statement = conn.prepareStatement(
      "SELECT f_geometry_column, srid, type FROM geometry_columns WHERE f_table_schema = ? AND f_table_name = ?")
    statement.setString(1, databaseSchema)
    statement.setString(2, typeName)
    val geometries = try rows(statement.executeQuery())(rs => rs.getString(1) -> (rs.getInt(2), rs.getString(3))).toMap
    finally statement.close()
    rows(metaData.getColumns(null, databaseSchema, typeName, "%")) { rs =>
      val name = rs.getString("COLUMN_NAME")
      geometries.get(name) match {
        case Some((srid, geometryType)) => Column(name, JDBCDataStore.geometryBinding(geometryType), srid, pks(name), geometry = true)
        case None => Column(name, JDBCDataStore.binding(rs.getInt("DATA_TYPE")), 0, pks(name), geometry = false)
      }
    }
  }

  private[jdbc] def getConnection(transaction: Transaction): Connection = {
    if (transaction == Transaction.AUTO_COMMIT) {
      dataSource.getConnection
    } else {
      val state = Option(transaction.getState(this)).map(_.asInstanceOf[JDBCDataStore.ConnectionState]).getOrElse {
        val conn = dataSource.getConnection
        conn.setAutoCommit(false)
        val s = new JDBCDataStore.ConnectionState(conn)
        transaction.putState(this, s)
        s
      }
      state.connection
    }
  }

  private[jdbc] def releaseConnection(conn: Connection, transaction: Transaction): Unit =
    if (transaction == Transaction.AUTO_COMMIT) conn.close()

  private[jdbc] def withConnection[T](transaction: Transaction)(f: Connection => T): T = {
    val conn = getConnection(transaction)
    try f(conn) finally releaseConnection(conn, transaction)
  }
}

object JDBCDataStore {
  def quote(identifier: String): String = "\"" + identifier.replace("\"", "\"\"") + "\""

  private val geometryTypes: Seq[(String, Class[_ <: Geometry])] = Seq(
    "POINT" -> classOf[Point], "LINESTRING" -> classOf[LineString], "POLYGON" -> classOf[Polygon],
    "MULTIPOINT" -> classOf[MultiPoint], "MULTILINESTRING" -> classOf[MultiLineString],
    "MULTIPOLYGON" -> classOf[MultiPolygon], "GEOMETRYCOLLECTION" -> classOf[GeometryCollection])

  def geometryTypeName(binding: Class[_]): String = geometryTypes.find(_._2 == binding).map(_._1).getOrElse("GEOMETRY")

  def geometryBinding(name: String): Class[_ <: Geometry] =
    geometryTypes.find(_._1.equalsIgnoreCase(name)).map(_._2).getOrElse(classOf[Geometry])

  def sqlType(binding: Class[_]): String = binding match {
    case c if c == classOf[Integer] => "integer"
    case c if c == classOf[java.lang.Short] => "smallint"
    case c if c == classOf[java.lang.Long] => "bigint"
    case c if c == classOf[java.lang.Double] => "double precision"
    case c if c == classOf[java.lang.Float] => "real"
    case c if c == classOf[java.math.BigDecimal] => "numeric"
    case c if c == classOf[java.lang.Boolean] => "boolean"
    case c if c == classOf[java.sql.Date] => "date"
    case c if classOf[Date].isAssignableFrom(c) => "timestamp"
    case c if c == classOf[Array[Byte]] => "bytea"
    case _ => "varchar"
  }

  def binding(sqlType: Int): Class[_] = sqlType match {
    case Types.INTEGER => classOf[Integer]
    case Types.SMALLINT | Types.TINYINT => classOf[java.lang.Short]
    case Types.BIGINT => classOf[java.lang.Long]
    case Types.DOUBLE | Types.FLOAT => classOf[java.lang.Double]
    case Types.REAL => classOf[java.lang.Float]
    case Types.NUMERIC | Types.DECIMAL => classOf[java.math.BigDecimal]
    case Types.BOOLEAN | Types.BIT => classOf[java.lang.Boolean]
    case Types.DATE => classOf[java.sql.Date]
    case Types.TIMESTAMP | Types.TIMESTAMP_WITH_TIMEZONE => classOf[Timestamp]
    case Types.BINARY | Types.VARBINARY | Types.LONGVARBINARY => classOf[Array[Byte]]
    case _ => classOf[String]
  }

  /**
   * 事务中的连接：提交、回滚，事务关闭时关闭连接
   */
  class ConnectionState(val connection: Connection) extends Transaction.State {
    override def setTransaction(transaction: Transaction): Unit = if (transaction == null) connection.close()

    override def addAuthorization(authId: String): Unit = {}

    override def commit(): Unit = connection.commit()

    override def rollback(): Unit = connection.rollback()
  }
}

class PrimaryKey(columns: java.util.List[PrimaryKeyColumn]) {
  def getColumns: java.util.List[PrimaryKeyColumn] = columns
}

class PrimaryKeyColumn(name: String) {
  def getName: String = name
}

/**
 * 表的要素源：读取全部列，过滤、选列由GeoTools的内容框架完成；写入只支持追加
 */
class JDBCFeatureStore(entry: ContentEntry, store: JDBCDataStore) extends ContentFeatureStore(entry, Query.ALL) {
  private def typeName = entry.getTypeName

  override protected def canTransact(): Boolean = true

  override protected def buildFeatureType(): SimpleFeatureType = {
    val builder = new SimpleFeatureTypeBuilder()
    builder.setName(entry.getName)
    store.withConnection(Transaction.AUTO_COMMIT)(conn => store.tableColumns(conn, typeName))
      .filter(c => !c.pk || store.isExposePrimaryKeyColumns).foreach { c =>
      if (c.geometry) builder.add(c.name, c.binding, if (c.srid > 0) CRS.decode(s"EPSG:${c.srid}", true) else null)
      else builder.add(c.name, c.binding)
    }
    builder.buildFeatureType()
  }

  /**
   * This stub gives null bounds without querying. The real GeoTools JDBC feature source computes
   * the extent in the database through its data store.
   */
  override protected def getBoundsInternal(query: Query): ReferencedEnvelope = null

  /**
   * This stub gives -1 (count unknown) without querying. The real GeoTools JDBC feature source
   * asks the database for the row count.
   */
  override protected def getCountInternal(query: Query): Int = -1

  override protected def getReaderInternal(query: Query): FeatureReader[SimpleFeatureType, SimpleFeature] = {
    val sft = getSchema
    val conn = store.getConnection(getTransaction)
    val columns = store.tableColumns(conn, typeName)
    val selected = columns.filter(c => c.pk || sft.indexOf(c.name) >= 0)
    val select = selected.map(c => if (c.geometry) s"ST_AsBinary(${JDBCDataStore.quote(c.name)})" else JDBCDataStore.quote(c.name))
    val statement = conn.createStatement()
    val rs = statement.executeQuery(s"SELECT ${select.mkString(", ")} FROM ${store.table(typeName)}")
    val builder = new SimpleFeatureBuilder(sft)
    var row = 0
    new FeatureReader[SimpleFeatureType, SimpleFeature] {
      private var staged: Option[Boolean] = None

      override def getFeatureType: SimpleFeatureType = sft

      override def hasNext: Boolean = {
        if (staged.isEmpty) staged = Some(rs.next())
        staged.get
      }

      override def next(): SimpleFeature = {
        if (!hasNext) throw new NoSuchElementException
        staged = None
        row += 1
        val values = selected.zipWithIndex.map { case (c, i) =>
          c.name -> (if (c.geometry) Option(rs.getBytes(i + 1)).map(new WKBReader().read).orNull else rs.getObject(i + 1))
        }.toMap
        val pkValues = selected.filter(_.pk).map(c => String.valueOf(values(c.name)))
        sft.getAttributeDescriptors.asScala.foreach(ad => builder.set(ad.getLocalName, values.getOrElse(ad.getLocalName, null)))
        builder.buildFeature(s"$typeName.${if (pkValues.isEmpty) row else pkValues.mkString(".")}")
      }

      override def close(): Unit = {
        Try(rs.close())
        Try(statement.close())
        store.releaseConnection(conn, getTransaction)
      }
    }
  }

  override protected def getWriterInternal(query: Query, flags: Int): FeatureWriter[SimpleFeatureType, SimpleFeature] = {
    // This stub builds a writer only when WRITER_ADD is set and throws for any other flags. The
    // real GeoTools JDBC feature store also returns writers that update and remove existing rows.
    if ((flags & WRITER_ADD) == 0) throw new UnsupportedOperationException("只支持追加写入")
    val sft = getSchema
    val transaction = getTransaction
    val conn = store.getConnection(transaction)
    val columns = store.tableColumns(conn, typeName).filter(c => sft.indexOf(c.name) >= 0)
    new FeatureWriter[SimpleFeatureType, SimpleFeature] {
      private var current: SimpleFeature = _

      override def getFeatureType: SimpleFeatureType = sft

      override def next(): SimpleFeature = {
        current = SimpleFeatureBuilder.template(sft, null)
        current
      }

      override def remove(): Unit = throw new UnsupportedOperationException("只支持追加写入")

      override def write(): Unit = {
        //值为空的主键列由数据库生成
        val written = columns.filterNot(c => c.pk && current.getAttribute(c.name) == null)
        val values = written.map(c => if (c.geometry) "ST_GeomFromWKB(?, ?)" else "?")
        val statement: PreparedStatement = conn.prepareStatement(s"INSERT INTO ${store.table(typeName)} " +
          s"(${written.map(c => JDBCDataStore.quote(c.name)).mkString(", ")}) VALUES (${values.mkString(", ")})")
        try {
          //几何列占两个参数：WKB与SRID
          var i = 0
          written.foreach { c =>
            i += 1
            current.getAttribute(c.name) match {
              case null => statement.setNull(i, if (c.geometry) Types.BINARY else Types.OTHER)
              case g: Geometry => statement.setBytes(i, new WKBWriter().write(g))
              case d: Date if !d.isInstanceOf[Timestamp] && !d.isInstanceOf[java.sql.Date] => statement.setTimestamp(i, new Timestamp(d.getTime))
              case v => statement.setObject(i, v)
            }
            if (c.geometry) {
              i += 1
              statement.setInt(i, c.srid)
            }
          }
          statement.executeUpdate()
        } finally statement.close()
      }

      override def hasNext: Boolean = false

      override def close(): Unit = store.releaseConnection(conn, transaction)
    }
  }
}
