/*
 * Buffers SimpleFeatures into an ORC row batch and passes each full batch to the ORC writer. While
 * writing, it grows a bounding box and a set of geometry type codes for each geometry column. On
 * close it stores these as JSON user metadata under GEO_ORC_KEY, flushes the remaining rows and
 * closes the writer. The companion build makes a Snappy-compressed writer that overwrites the
 * file, plus a row batch from the transformed schema. Call write as often as needed, then close
 * once.
 */
package com.garralin.data.vector.orc.common

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

import com.garralin.atlas.common.io.CloseQuietly
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.data.vector.orc.common.io.{GeoFileMetadata, OrcAttributeWriter, SimpleFeatureOrcSchema}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.orc.storage.ql.exec.vector.VectorizedRowBatch
import org.apache.orc.{CompressionKind, OrcFile, Writer}
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization
import org.locationtech.jts.geom._
import org.opengis.feature.simple.SimpleFeature
import org.opengis.feature.`type`.GeometryDescriptor

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.control.NonFatal

class SimpleFeatureOrcWriter(sfOrcSchema: SimpleFeatureOrcSchema, writer: Writer, batch: VectorizedRowBatch) extends AutoCloseable {

  private val avs = sfOrcSchema.avs
  private val attributeWriter = OrcAttributeWriter(sfOrcSchema.avs, batch, sfOrcSchema.fieldIndexMap, sfOrcSchema.bboxNameMap)
  private val containShape = avs.getGeometryDescriptor != null
  private val geoEnvMap = avs.getAttributeDescriptors.asScala.
    filter(_.isInstanceOf[GeometryDescriptor]).map(x => (x.getLocalName, new Envelope())).toMap
  private val geometryTypeMap: Map[String, mutable.Set[Int]] = avs.getAttributeDescriptors.asScala.
    filter(_.isInstanceOf[GeometryDescriptor]).map(x => (x.getLocalName, new mutable.HashSet[Int]())).toMap
  private val schemaMetadata = sfOrcSchema.metadata
  /**
   * Null when the schema metadata has no entry for the geo key.
   */
  private val geoFileMetadata = if (schemaMetadata.containsKey(SimpleFeatureOrcSchema.GEO_ORC_KEY)) {
    schemaMetadata.get(SimpleFeatureOrcSchema.GEO_ORC_KEY).asInstanceOf[GeoFileMetadata]
  } else null

  def write(sf: SimpleFeature): Unit = {
    mergeMetadata(sf)
    // The row goes to index batch.size before the count is raised, so rows fill slots 0, 1, 2 and
    // so on.
    attributeWriter(sf, batch.size)
    batch.size += 1

    // With a max size of 1024, the 1024th write sends the batch to the writer, and reset makes the
    // next row start again at slot 0.
    if (batch.size == batch.getMaxSize) {
      writer.addRowBatch(batch)
      batch.reset()
    }
  }

  def flush(): Unit = {
    flushBatch()
  }

  override def close(): Unit = {
    // The metadata must be added before the writer closes, because ORC user metadata can't be
    // added to a finished file.
    try {
      // update metadata
      addMetadata()

      flushBatch()
    } catch {
      case NonFatal(e) =>
        // Any error from closing the writer is attached to the original exception as suppressed,
        // and the original is rethrown.
        CloseQuietly(writer).foreach(x => e.addSuppressed(x))
        throw e
    }

    CloseQuietly.raise(writer)
  }

  private def mergeMetadata(sf: SimpleFeature): Unit = {
    if (containShape) {
      geoEnvMap.foreach(kv => {
        val geo = sf.getAttribute(kv._1).asInstanceOf[Geometry]
        // A null geometry adds neither bbox nor type. An empty geometry has a null envelope, which
        // leaves the bbox unchanged.
        if (geo != null) {
          kv._2.expandToInclude(geo.getEnvelopeInternal)

          geometryTypeMap(kv._1) += getType(geo)
        }
      })
    }
  }

  private def addMetadata(): Unit = {
    if (containShape) {
      // Each column named in the geo metadata must also be a geometry attribute, or the map
      // lookups below throw NoSuchElementException.
      geoFileMetadata.columns.foreach(kv => {
        val env = geoEnvMap(kv._1)
        // If a column had only null or empty geometries, its envelope stays null and any earlier
        // bbox is kept.
        if (!env.isNull)
          kv._2.bbox = Array[Double](env.getMinX, env.getMinY, env.getMaxX, env.getMaxY)

        // Codes become names, so codes {1, 3} give "Point" and "Polygon". The order follows the
        // hash set, not the order the rows were written.
        val geoTypes = geometryTypeMap(kv._1).map(geoType =>
          fromType(geoType)
        ).toArray
        kv._2.geometry_types = geoTypes
      })

      val serialMetadata = Serialization.write(geoFileMetadata)(DefaultFormats)
      writer.addUserMetadata(SimpleFeatureOrcSchema.GEO_ORC_KEY, ByteBuffer.wrap(serialMetadata.getBytes(StandardCharsets.UTF_8)))
    }
  }

  /**
   * The multi types are subclasses of GeometryCollection in JTS, so they must be matched before
   * it. A LinearRing matches LineString and gets code 2.
   */
  private def getType(geo: Geometry): Int = geo match {
    case _: Point => 1
    case _: LineString => 2
    case _: Polygon => 3
    case _: MultiPoint => 4
    case _: MultiLineString => 5
    case _: MultiPolygon => 6
    case _: GeometryCollection => 7
    case _ => throw new IllegalArgumentException(s"Unsupported geometry type: ${geo.getGeometryType}")
  }

  /**
   * This is the inverse of getType.
   */
  private def fromType(geoType: Int): String = geoType match {
    case 1 => "Point"
    case 2 => "LineString"
    case 3 => "Polygon"
    case 4 => "MultiPoint"
    case 5 => "MultiLineString"
    case 6 => "MultiPolygon"
    case 7 => "GeometryCollection"
    case _ => throw new IllegalArgumentException(s"Unsupported geometry type: $geoType")
  }

  private def flushBatch(): Unit = {
    // An empty batch is skipped, so calling flush twice adds nothing the second time.
    if (batch.size != 0) {
      writer.addRowBatch(batch)
      batch.reset()
    }
  }

}

object SimpleFeatureOrcWriter {

  def build(avs: AtlasVectorSchema, file: Path, conf: Configuration): SimpleFeatureOrcWriter = {
    val sfOrcSchema = SimpleFeatureOrcSchema.transform(avs)

    val writerOpt = OrcFile.writerOptions(conf)
      .compress(CompressionKind.SNAPPY)
      .overwrite(true)
      .setSchema(sfOrcSchema.typeDescription)

    val writer = OrcFile.createWriter(file, writerOpt)

    val batch = sfOrcSchema.typeDescription.createRowBatch
    new SimpleFeatureOrcWriter(sfOrcSchema, writer, batch)
  }
}
