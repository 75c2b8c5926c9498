/*
 * Writes SimpleFeature records to Parquet and stores GeoParquet-style geometry metadata in the
 * file footer. init converts the schema with SimpleFeatureParquetSchema.transform, builds the row
 * writer and keeps the GeoFileMetadata object from the schema metadata. Each write first extends a
 * per-column envelope and a per-column set of geometry type codes, then hands the row to the row
 * writer. finalizeWrite copies these statistics into the GeoFileMetadata columns and serialises it
 * as JSON under GEO_PARQUET_KEY. The envelope and type state is mutable and builds up across every
 * write call.
 */
package com.garralin.data.vector.parquet.common.io

import java.util

import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import org.apache.hadoop.conf.Configuration
import org.apache.parquet.hadoop.api.WriteSupport
import org.apache.parquet.hadoop.api.WriteSupport.{FinalizedWriteContext, WriteContext}
import org.apache.parquet.io.api.RecordConsumer
import org.json4s.jackson.Serialization
import org.json4s.{DefaultFormats, Formats}
import org.locationtech.jts.geom._
import org.opengis.feature.simple.SimpleFeature
import org.opengis.feature.`type`.GeometryDescriptor

import scala.collection.JavaConverters._

class SimpleFeatureWriteSupport(avs: AtlasVectorSchema) extends WriteSupport[SimpleFeature] {
  private var writer: SimpleFeatureWriterUtils.SimpleFeatureWriter = _
  private var consumer: RecordConsumer = _
  private var geoFileMetadata: GeoFileMetadata = _
  /**
   * Only the default geometry descriptor decides whether statistics are collected, but once they
   * are, they are collected for every geometry attribute.
   */
  private val containShape: Boolean = avs.getGeometryDescriptor != null
  /**
   * Keyed by attribute name; each Envelope starts null and write widens it in place.
   */
  private val geoEnvMap: Map[String, Envelope] =
    avs.getAttributeDescriptors.asScala.filter(c => c.isInstanceOf[GeometryDescriptor])
      .map(d => d.getLocalName -> new Envelope()).toMap
  /**
   * A set removes duplicates, so a column holding a thousand Points still records the code 1 only
   * once.
   */
  private val geometryTypeMap: Map[String, scala.collection.mutable.Set[Int]] =
    avs.getAttributeDescriptors.asScala.filter(c => c.isInstanceOf[GeometryDescriptor])
      .map(d => d.getLocalName -> new scala.collection.mutable.HashSet[Int]).toMap
  private var bboxNameMap: Map[String, String] = Map[String, String]()

  override val getName: String = "SimpleFeatureWriteSupport"

  override def init(conf: Configuration): WriteContext = {
    val schema = SimpleFeatureParquetSchema.transform(avs)
    writer = SimpleFeatureWriterUtils.SimpleFeatureWriter(schema.avs, schema.fieldIndexMap, schema.bboxNameMap)
    val schemaMetadata = schema.metadata
    // The metadata object is kept so that finalizeWrite can fill in bbox and geometry_types once
    // all rows are seen.
    if (schemaMetadata.containsKey(SimpleFeatureParquetSchema.GEO_PARQUET_KEY)) {
      geoFileMetadata = schemaMetadata.get(SimpleFeatureParquetSchema.GEO_PARQUET_KEY).asInstanceOf[GeoFileMetadata]
      bboxNameMap = schema.bboxNameMap
    }
    // The footer starts empty, because the geo metadata is added in finalizeWrite when the bounds
    // are known.
    new WriteContext(schema.schema, new util.HashMap[String, String]())
  }

  override def prepareForWrite(recordConsumer: RecordConsumer): Unit = {
    consumer = recordConsumer
  }

  override def write(record: SimpleFeature): Unit = {
    if (containShape) {
      geoEnvMap.foreach(kv => {
        val geo: Geometry = record.getAttribute(kv._1).asInstanceOf[Geometry]
        // A null geometry adds neither bounds nor type. An empty geometry has a null envelope,
        // which expandToInclude ignores.
        if (geo != null) {
          kv._2.expandToInclude(geo.getEnvelopeInternal)
          // getType throws for an unknown Geometry subclass, which happens before writer.write, so
          // that row is never written.
          geometryTypeMap(kv._1) += getType(geo)
        }
      })
    }

    writer.write(consumer, record)
  }

  // 几何类型编码：1 Point, 2 LineString, 3 Polygon, 4 MultiPoint, 5 MultiLineString, 6 MultiPolygon, 7 GeometryCollection
  private def getType(geo: Geometry): Int = {
    geo match {
      case _: Point =>
        1
      case _: MultiPoint =>
        4
      case _: LineString =>
        2
      case _: MultiLineString =>
        5
      case _: Polygon =>
        3
      case _: MultiPolygon =>
        6
      case _: GeometryCollection =>
        7
      case _ => throw new IllegalArgumentException(s"Unsupported geometry type: ${geo.getGeometryType}")
    }
  }

  /**
   * This is the inverse of getType, and it turns the stored codes back into GeoParquet type names.
   */
  private def fromType(geoType: Int): String = {
    geoType match {
      case 1 =>
        "Point"
      case 4 =>
        "MultiPoint"
      case 2 =>
        "LineString"
      case 5 =>
        "MultiLineString"
      case 3 =>
        "Polygon"
      case 6 =>
        "MultiPolygon"
      case 7 =>
        "GeometryCollection"
      case _ => throw new IllegalArgumentException(s"Unsupported geometry type: $geoType")
    }
  }

  override def finalizeWrite(): FinalizedWriteContext = {
    val finalMetadata = new util.HashMap[String, String]()

    if (containShape) {
      // Each geo column is looked up by name in geoEnvMap and geometryTypeMap.
      geoFileMetadata.columns.foreach(kv => {
        val env = geoEnvMap(kv._1)
        // If the column held only null or empty geometries, the envelope stays null and bbox keeps
        // its earlier value. For example, the points (1,2) and (3,5) give the bbox [1,2,3,5].
        if (!env.isNull) {
          kv._2.bbox = Array[Double](env.getMinX, env.getMinY, env.getMaxX, env.getMaxY)
        }

        // The order of the names follows set iteration, so the codes {1,4} can come out as Point,
        // MultiPoint in either order.
        val geoTypes = geometryTypeMap(kv._1).map(fromType).toArray
        kv._2.geometry_types = geoTypes
      })

      implicit val formats: Formats = DefaultFormats
      // The JSON is written with json4s DefaultFormats from the mutated GeoFileMetadata.
      finalMetadata.put(SimpleFeatureParquetSchema.GEO_PARQUET_KEY, Serialization.write(geoFileMetadata))
    }
    new FinalizedWriteContext(finalMetadata)
  }

}
