/*
 * Stand-in for GeoTools gt-shapefile's ShapefileDataStore, which no package registry serves here.
 * It has only the members that this project's shapefile storage classes call, and does the real
 * file work: .shp/.shx geometry records (points, lines, polygons and their multi forms, null
 * shapes) written and read here over JTS, the .dbf through javadbf, the .prj as WKT of the CRS.
 * The geometry attribute reads back as "the_geom", as shapefile readers name it.
 */
package org.geotools.data.shapefile

import java.io.{File, FileOutputStream}
import java.net.URL
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.{ByteBuffer, ByteOrder}
import java.util.Date

import com.linuxense.javadbf.{DBFDataType, DBFField, DBFReader, DBFWriter}
import org.geotools.data.{FeatureReader, FeatureWriter, Transaction}
import org.geotools.feature.simple.{SimpleFeatureBuilder, SimpleFeatureTypeBuilder}
import org.geotools.referencing.CRS
import org.locationtech.jts.algorithm.Orientation
import org.locationtech.jts.geom._
import org.opengis.feature.`type`.GeometryDescriptor
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

class ShapefileDataStore(url: URL) {
  private val shpFile = new File(url.toURI)
  private val base = shpFile.getPath.stripSuffix(".shp")
  private val typeName = shpFile.getName.stripSuffix(".shp")
  private def sibling(ext: String) = new File(base + ext)

  private val gf = new GeometryFactory()
  private var schema: SimpleFeatureType = _

  /**
   * 写出只有文件头的 .shp/.shx、字段定义的 .dbf 与 .prj
   */
  def createSchema(featureType: SimpleFeatureType): Unit = {
    val builder = new SimpleFeatureTypeBuilder()
    builder.setName(typeName)
    //几何字段在前，其余字段按原顺序，名称为DBF字段名
    val gd = featureType.getGeometryDescriptor
    builder.add("the_geom", gd.getType.getBinding, gd.getCoordinateReferenceSystem)
    val attributes = featureType.getAttributeDescriptors.asScala.filterNot(_.isInstanceOf[GeometryDescriptor])
    attributes.zip(ShapefileDataStore.dbfNames(attributes.map(_.getLocalName)))
      .foreach { case (ad, name) => builder.add(name, ad.getType.getBinding) }
    schema = builder.buildFeatureType()
    writeFiles(Seq.empty)
  }

  def getSchema(): SimpleFeatureType = {
    if (schema == null) schema = readSchema()
    schema
  }

  def getFeatureReader(): FeatureReader[SimpleFeatureType, SimpleFeature] = {
    val features = readFeatures()
    new FeatureReader[SimpleFeatureType, SimpleFeature] {
      private val it = features.iterator

      override def getFeatureType: SimpleFeatureType = getSchema()

      override def next(): SimpleFeature = it.next()

      override def hasNext: Boolean = it.hasNext

      // Records are already read into memory when getFeatureReader is called, and close does
      // nothing. GeoTools' reader keeps the files open until close.
      override def close(): Unit = {}
    }
  }

  /**
   * 追加写入：关闭时连同已有的记录一起写出全部文件
   */
  def getFeatureWriterAppend(transaction: Transaction): FeatureWriter[SimpleFeatureType, SimpleFeature] = {
    // The transaction is ignored and records reach disk only on close. GeoTools ties the append
    // writer to the transaction.
    val features = ArrayBuffer(readFeatures(): _*)
    new FeatureWriter[SimpleFeatureType, SimpleFeature] {
      private var current: SimpleFeature = _

      override def getFeatureType: SimpleFeatureType = getSchema()

      override def next(): SimpleFeature = {
        current = SimpleFeatureBuilder.template(getSchema(), s"$typeName.${features.size + 1}")
        current
      }

      override def remove(): Unit = throw new UnsupportedOperationException("append writer")

      override def write(): Unit = features += current

      override def hasNext: Boolean = false

      override def close(): Unit = writeFiles(features)
    }
  }

  /**
   * Does nothing here, while GeoTools' dispose releases the store's resources.
   */
  def dispose(): Unit = {}

  // ---------------- schema ----------------

  private def readSchema(): SimpleFeatureType = {
    val builder = new SimpleFeatureTypeBuilder()
    builder.setName(typeName)
    val crs = if (sibling(".prj").exists()) CRS.parseWKT(new String(Files.readAllBytes(sibling(".prj").toPath), StandardCharsets.UTF_8)) else null
    val header = ByteBuffer.wrap(Files.readAllBytes(shpFile.toPath), 0, 100).order(ByteOrder.LITTLE_ENDIAN)
    builder.add("the_geom", ShapefileDataStore.bindingOf(header.getInt(32)), crs)
    withDbf { reader =>
      (0 until reader.getFieldCount).map(reader.getField).foreach { field =>
        builder.add(field.getName, field.getType match {
          case DBFDataType.LOGICAL => classOf[java.lang.Boolean]
          case DBFDataType.DATE => classOf[Date]
          case DBFDataType.NUMERIC if field.getDecimalCount > 0 => classOf[java.lang.Double]
          case DBFDataType.NUMERIC if field.getLength <= 10 => classOf[java.lang.Integer]
          case DBFDataType.NUMERIC => classOf[java.lang.Long]
          case _ => classOf[String]
        })
      }
    }
    builder.buildFeatureType()
  }

  private def withDbf[T](f: DBFReader => T): T = {
    // The DBF is always read and written as UTF-8. GeoTools' ShapefileDataStore defaults to
    // ISO-8859-1 unless another charset is set.
    val reader = new DBFReader(Files.newInputStream(sibling(".dbf").toPath), StandardCharsets.UTF_8)
    try f(reader) finally reader.close()
  }

  private def dbfField(name: String, binding: Class[_]): DBFField = binding match {
    case c if c == classOf[java.lang.Boolean] => new DBFField(name, DBFDataType.LOGICAL)
    case c if classOf[Date].isAssignableFrom(c) => new DBFField(name, DBFDataType.DATE)
    case c if c == classOf[java.lang.Integer] || c == classOf[java.lang.Short] || c == classOf[java.lang.Byte] =>
      new DBFField(name, DBFDataType.NUMERIC, 10, 0)
    case c if c == classOf[java.lang.Long] => new DBFField(name, DBFDataType.NUMERIC, 19, 0)
    case c if classOf[Number].isAssignableFrom(c) => new DBFField(name, DBFDataType.NUMERIC, 32, 15)
    case _ => new DBFField(name, DBFDataType.CHARACTER, 254)
  }

  // ---------------- read ----------------

  private def readFeatures(): Seq[SimpleFeature] = {
    val sft = getSchema()
    val shp = ByteBuffer.wrap(Files.readAllBytes(shpFile.toPath))
    val fileLength = shp.getInt(24) * 2
    val geometries = ArrayBuffer[Geometry]()
    var offset = 100
    while (offset < fileLength) {
      val contentLength = shp.getInt(offset + 4) * 2
      val content = ByteBuffer.wrap(shp.array(), offset + 8, contentLength).slice().order(ByteOrder.LITTLE_ENDIAN)
      geometries += readGeometry(content)
      offset += 8 + contentLength
    }
    val builder = new SimpleFeatureBuilder(sft)
    withDbf { reader =>
      geometries.zipWithIndex.map { case (geometry, i) =>
        val record = reader.nextRecord()
        builder.add(geometry)
        (1 until sft.getAttributeCount).foreach(n => builder.add(record(n - 1) match {
          case d: java.math.BigDecimal if sft.getDescriptor(n).getType.getBinding == classOf[java.lang.Integer] => Int.box(d.intValue())
          case d: java.math.BigDecimal if sft.getDescriptor(n).getType.getBinding == classOf[java.lang.Long] => Long.box(d.longValue())
          case d: java.math.BigDecimal => Double.box(d.doubleValue())
          case v => v
        }))
        builder.buildFeature(s"$typeName.${i + 1}")
      }
    }
  }

  private def readGeometry(content: ByteBuffer): Geometry = {
    def point() = new Coordinate(content.getDouble, content.getDouble)
    // Only X and Y and the shape types null, point, multipoint, polyline and polygon are read.
    // GeoTools also reads the Z and M variants.
    content.getInt match {
      case ShapefileDataStore.NULL => null
      case ShapefileDataStore.POINT => gf.createPoint(point())
      case shapeType =>
        content.position(content.position() + 32) // bbox
        if (shapeType == ShapefileDataStore.MULTIPOINT) {
          gf.createMultiPointFromCoords(Array.fill(content.getInt)(point()))
        } else {
          val numParts = content.getInt
          val numPoints = content.getInt
          val starts = Array.fill(numParts)(content.getInt) :+ numPoints
          val points = Array.fill(numPoints)(point())
          val parts = (0 until numParts).map(p => points.slice(starts(p), starts(p + 1)))
          if (shapeType == ShapefileDataStore.POLYLINE) gf.createMultiLineString(parts.map(gf.createLineString).toArray)
          else polygons(parts.map(gf.createLinearRing))
        }
    }
  }

  /**
   * 顺时针环为外环，逆时针环为所在外环的洞
   */
  private def polygons(rings: Seq[LinearRing]): MultiPolygon = {
    val (holes, shells) = rings.partition(r => Orientation.isCCW(r.getCoordinates))
    val shellHoles = shells.map(s => s -> ArrayBuffer[LinearRing]())
    val lonely = holes.filterNot { hole =>
      shellHoles.find(_._1.getEnvelopeInternal.covers(hole.getEnvelopeInternal)).map(_._2 += hole).isDefined
    }
    val all = shellHoles.map { case (s, hs) => gf.createPolygon(s, hs.toArray) } ++ lonely.map(r => gf.createPolygon(r))
    gf.createMultiPolygon(all.toArray)
  }

  // ---------------- write ----------------

  private def writeFiles(features: Seq[SimpleFeature]): Unit = {
    val sft = getSchema()
    val geometries = features.map(f => Option(f.getDefaultGeometry.asInstanceOf[Geometry]).filterNot(_.isEmpty).orNull)
    val shapeType = ShapefileDataStore.shapeTypeOf(sft.getGeometryDescriptor.getType.getBinding, geometries.find(_ != null))
    val contents = geometries.map(g => shapeContent(shapeType, g))
    val env = new Envelope()
    geometries.filter(_ != null).foreach(g => env.expandToInclude(g.getEnvelopeInternal))

    val shp = ByteBuffer.allocate(100 + contents.map(_.length + 8).sum)
    val shx = ByteBuffer.allocate(100 + 8 * contents.size)
    header(shp, shapeType, env)
    header(shx, shapeType, env)
    contents.zipWithIndex.foreach { case (content, i) =>
      shx.order(ByteOrder.BIG_ENDIAN).putInt(shp.position() / 2).putInt(content.length / 2)
      shp.order(ByteOrder.BIG_ENDIAN).putInt(i + 1).putInt(content.length / 2).put(content)
    }
    Files.write(shpFile.toPath, shp.array())
    Files.write(sibling(".shx").toPath, shx.array())
    Option(sft.getCoordinateReferenceSystem).foreach(crs =>
      Files.write(sibling(".prj").toPath, crs.toWKT.replaceAll("\\s*[\\r\\n]+\\s*", "").getBytes(StandardCharsets.UTF_8)))

    val dbf = new DBFWriter(new FileOutputStream(sibling(".dbf")), StandardCharsets.UTF_8)
    val attributes = sft.getAttributeDescriptors.asScala.filterNot(_.isInstanceOf[GeometryDescriptor])
    dbf.setFields(attributes.map(ad => dbfField(ad.getLocalName, ad.getType.getBinding)).toArray)
    features.foreach(f => dbf.addRecord(attributes.map(ad => f.getAttribute(ad.getLocalName) match {
      case n: java.lang.Number if !n.isInstanceOf[java.lang.Double] && !n.isInstanceOf[java.lang.Float] => n
      case n: java.lang.Number => Double.box(n.doubleValue())
      case null => null
      case d: Date => d
      case b: java.lang.Boolean => b
      case v => v.toString
    }).toArray[AnyRef]))
    dbf.close()
  }

  private def header(buffer: ByteBuffer, shapeType: Int, env: Envelope): Unit = {
    buffer.order(ByteOrder.BIG_ENDIAN).putInt(9994).position(24)
    buffer.putInt(buffer.capacity() / 2)
    buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(shapeType)
    Seq(env.getMinX, env.getMinY, env.getMaxX, env.getMaxY).foreach(v => buffer.putDouble(if (env.isNull) 0 else v))
    buffer.position(100)
  }

  private def shapeContent(shapeType: Int, geometry: Geometry): Array[Byte] = {
    if (geometry == null) return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ShapefileDataStore.NULL).array()
    val parts: Seq[Array[Coordinate]] = shapeType match {
      case ShapefileDataStore.POINT | ShapefileDataStore.MULTIPOINT => Seq(geometry.getCoordinates)
      case ShapefileDataStore.POLYLINE =>
        (0 until geometry.getNumGeometries).map(n => geometry.getGeometryN(n).getCoordinates)
      case _ =>
        (0 until geometry.getNumGeometries).map(n => geometry.getGeometryN(n).asInstanceOf[Polygon]).flatMap { polygon =>
          def oriented(ring: LinearRing, ccw: Boolean) =
            if (Orientation.isCCW(ring.getCoordinates) == ccw) ring.getCoordinates else ring.getCoordinates.reverse
          oriented(polygon.getExteriorRing, ccw = false) +:
            (0 until polygon.getNumInteriorRing).map(i => oriented(polygon.getInteriorRingN(i), ccw = true))
        }
    }
    val points = parts.flatten
    val buffer = shapeType match {
      case ShapefileDataStore.POINT => ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(shapeType)
      case _ =>
        val withParts = shapeType != ShapefileDataStore.MULTIPOINT
        val size = 40 + (if (withParts) 4 + 4 * parts.size else 0) + 16 * points.size
        val b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(shapeType)
        val env = geometry.getEnvelopeInternal
        b.putDouble(env.getMinX).putDouble(env.getMinY).putDouble(env.getMaxX).putDouble(env.getMaxY)
        if (withParts) {
          b.putInt(parts.size).putInt(points.size)
          parts.scanLeft(0)(_ + _.length).init.foreach(b.putInt)
        } else {
          b.putInt(points.size)
        }
        b
    }
    points.foreach(c => buffer.putDouble(c.x).putDouble(c.y))
    buffer.array()
  }
}

object ShapefileDataStore {
  /**
   * DBF字段名最多10个字节（DBF的字符集UTF-8）；截断后与前面的字段重名时，末尾换成序号
   */
  private def dbfNames(names: Seq[String]): Seq[String] = {
    def cut(name: String, bytes: Int): String =
      Iterator.iterate(name)(n => n.substring(0, n.length - 1)).find(_.getBytes(StandardCharsets.UTF_8).length <= bytes).get
    names.foldLeft(Vector.empty[String]) { (used, name) =>
      used :+ Iterator.from(0).map(i => if (i == 0) cut(name, 10) else cut(name, 10 - i.toString.length) + i)
        .find(!used.contains(_)).get
    }
  }

  val NULL = 0
  val POINT = 1
  val POLYLINE = 3
  val POLYGON = 5
  val MULTIPOINT = 8

  private def bindingOf(shapeType: Int): Class[_ <: Geometry] = shapeType match {
    case POINT => classOf[Point]
    case MULTIPOINT => classOf[MultiPoint]
    case POLYLINE => classOf[MultiLineString]
    case POLYGON => classOf[MultiPolygon]
    case _ => classOf[Geometry]
  }

  /**
   * 由几何绑定类型确定shape类型，绑定为通用几何时取第一个几何的类型
   */
  private def shapeTypeOf(binding: Class[_], first: Option[Geometry]): Int = {
    val cls = if (binding == classOf[Geometry] || binding == classOf[GeometryCollection]) first.map(_.getClass).orNull else binding
    if (cls == null) NULL
    else if (classOf[Point].isAssignableFrom(cls)) POINT
    else if (classOf[MultiPoint].isAssignableFrom(cls)) MULTIPOINT
    else if (classOf[Lineal].isAssignableFrom(cls)) POLYLINE
    else POLYGON
  }
}
