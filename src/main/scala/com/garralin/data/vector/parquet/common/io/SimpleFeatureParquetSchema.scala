/*
 * Turns an AtlasVectorSchema into a Parquet MessageType plus the GeoParquet metadata that goes
 * with it. transform walks the attribute descriptors and gives each geometry attribute two
 * columns: an optional binary WKB column and an optional bbox group of four required doubles.
 * Every other attribute is mapped through ObjectType.selectType and the Binding table to an
 * optional primitive, list or map type. The result also records which Parquet field positions
 * belong to each attribute, and, when geometries exist, stores a GeoFileMetadata under the "geo"
 * key of its metadata map.
 */
package com.garralin.data.vector.parquet.common.io

import com.garralin.atlas.data.vector.common.crs.FIND_SRID
import com.garralin.atlas.common.utils.StringUtils
import com.garralin.atlas.data.vector.common.feature.sft.ObjectType
import com.garralin.atlas.data.vector.common.feature.sft.ObjectType.ObjectType
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.data.vector.parquet.common.crs.ProjJsonUtils
import org.apache.parquet.schema.LogicalTypeAnnotation.{TimeUnit, intType, stringType, timestampType}
import org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName
import org.apache.parquet.schema.Type.Repetition
import org.apache.parquet.schema._
import org.json4s.JNothing
import org.opengis.feature.`type`.{AttributeDescriptor, GeometryDescriptor}

import java.util
import scala.collection.JavaConverters.{asScalaBufferConverter, bufferAsJavaListConverter}
import scala.collection.mutable

/**
 * Value stored under the "geo" metadata key; primary_column is the local name of the schema's
 * default geometry, and columns is keyed by geometry attribute name.
 */
case class GeoFileMetadata(version: String,
                           primary_column: String,
                           columns: Map[String, GeoColumnMetadata])

/**
 * fieldIndexMap maps each attribute name to its Parquet field positions, one position for plain
 * attributes and two for geometries; metadata stays empty when the schema has no geometry.
 */
case class SimpleFeatureParquetSchema(avs: AtlasVectorSchema,
                                      schema: MessageType,
                                      fieldIndexMap: Map[String, Array[Int]],
                                      metadata: util.Map[String, Object] = new util.HashMap[String, Object](),
                                      bboxNameMap: Map[String, String] = Map())

object SimpleFeatureParquetSchema {
  val GeometryColumnXmin = "xmin"
  val GeometryColumnYmin = "ymin"
  val GeometryColumnXmax = "xmax"
  val GeometryColumnYmax = "ymax"
  val GeometryEnvelope = "envelope"
  val GeometryWKB = "WKB"
  /**
   * GeoParquet中保存schema元数据的key  = "geo"
   */
  val GEO_PARQUET_KEY: String = "geo"
  val COUNTERCLOCKWISE: String = "counterclockwise"
  val BBOX_SUFFIX = "_bbox"
  val DEFAULT_GEO_PARQUET_VERSION: String = "1.1.0"

  /**
   * Points each bound at a path of column and field, so a bbox column named geom_bbox yields xmin
   * -> [geom_bbox, xmin], and likewise for the other three bounds.
   */
  private def getCovering(bboxFieldName: String): Map[String, Map[String, Array[String]]] =
    Map (
      "bbox" ->
        Map (
          GeometryColumnXmin -> Array (bboxFieldName, GeometryColumnXmin),
          GeometryColumnYmin -> Array (bboxFieldName, GeometryColumnYmin),
          GeometryColumnXmax -> Array (bboxFieldName, GeometryColumnXmax),
          GeometryColumnYmax -> Array (bboxFieldName, GeometryColumnYmax)
        )
    )

  def transform(avs: AtlasVectorSchema): SimpleFeatureParquetSchema = {
    val ads = avs.getAttributeDescriptors.asScala
    val aFieldNames = ads.map(ad=>ad.getLocalName)
    // 查找是否有几何字段
    val geoads = ads.filter(ad=>ad.isInstanceOf[GeometryDescriptor])
    // Without geometry, columns line up one-to-one with attributes, so positions come straight
    // from avs.indexOf and no bbox names or geo metadata are produced.
    if(geoads.isEmpty){
      SimpleFeatureParquetSchema(avs, schema(avs, Map()),
        ads.map(ad=>(ad.getLocalName,Array(avs.indexOf(ad.getLocalName)))).toMap)
    }
    else{
      val nFieldIndexMap = new mutable.HashMap[String, Array[Int]]()
      val oBBoxNameMap = new mutable.HashMap[String, String]()

      // 记录新的字段索引与索引map
      var cResultIndex:Int = 0
      // Offsets shift by one for each geometry already seen; for attributes (name, geom, id) the
      // map becomes name->[0], geom->[1,2], id->[3], matching the column order schema() emits if
      // both see the descriptors in the same order.
      for(index <- 0 until avs.getAttributeCount){
        val ad = avs.getDescriptor(index)
        if(ad.isInstanceOf[GeometryDescriptor]){
          // 为每个几何字段生成bbox字段
          val bboxName = StringUtils.getUniqueStringFromSeq(ad.getLocalName + BBOX_SUFFIX,
            aFieldNames)
          oBBoxNameMap += (ad.getLocalName -> bboxName)
          // 记录字段索引， 几何字段占两个（坐标序列和外接矩形）
          nFieldIndexMap += (ad.getLocalName -> Array(cResultIndex, cResultIndex + 1))
          cResultIndex = cResultIndex + 2
        } else {
          // 记录字段索引， 非几何字段占一个
          nFieldIndexMap += (ad.getLocalName -> Array(cResultIndex))
          cResultIndex = cResultIndex + 1
        }
      }
      val bboxNameMap = oBBoxNameMap.toMap

      // 生成geoparquet元数据
      val columns = bboxNameMap.map(geoinfo => {
        val crs = avs.getDescriptor(geoinfo._1).asInstanceOf[GeometryDescriptor].getCoordinateReferenceSystem
        val srid = FIND_SRID(crs)
        // An SRID of -1 means FIND_SRID could not identify the CRS; the column then carries
        // JNothing instead of a PROJJSON value.
        val projjson = if(srid!=(-1)){
          // 有可能存在srid识别不出来的情况
          ProjJsonUtils.getProjJson(srid.toString)
        }
        else {
          JNothing
        }

        geoinfo._1 -> GeoColumnMetadata(
          SimpleFeatureParquetSchema.GeometryWKB,
          Array(), projjson,
          SimpleFeatureParquetSchema.COUNTERCLOCKWISE, Array(),
          getCovering(geoinfo._2)
        )
      })
      // primary_column is taken from avs.getGeometryDescriptor, the schema's default geometry, not
      // from the iteration order of bboxNameMap.
      val geoFileMetadata = GeoFileMetadata(DEFAULT_GEO_PARQUET_VERSION,
        avs.getGeometryDescriptor.getName.getLocalPart, columns)

      val sfp = SimpleFeatureParquetSchema(avs,
        schema(avs, bboxNameMap),
        nFieldIndexMap.toMap,
        bboxNameMap = bboxNameMap)
      // The metadata map is the default HashMap created with the case class, so the geo entry is
      // added after construction.
      sfp.metadata.put(SimpleFeatureParquetSchema.GEO_PARQUET_KEY, geoFileMetadata)
      sfp
    }
  }

  /**
   * Creates a Parquet schema from a simple feature type
   *
   * @param avs simple feature type
   * @return parquet message type
   */
  def schema(avs: AtlasVectorSchema, bboxNameMap: Map[String, String]): MessageType = {
    val ads = avs.getAttributeDescriptors.asScala
    // flatMap is used so a geometry descriptor can contribute its two fields in place, keeping the
    // field order aligned with fieldIndexMap.
    val fields = ads.flatMap{ ad =>
      if(ad.isInstanceOf[GeometryDescriptor]){
        val geoFts = geoSchema(ad.getLocalName, bboxNameMap)
        geoFts
      }
      else {
          Array(schema(ad))
      }
    }
    new MessageType(avs.getDataName.localName, fields.asJava)
  }

  /**
   * Creates a Parquet schema type for an attribute descriptor
   *
   * @param descriptor attribute descriptor
   * @return parquet type
   */
  private def schema(descriptor: AttributeDescriptor): Type = {
    // The head of the selected types gives the kind; for LIST the second element is the element
    // type, and for MAP the second and third are the key and value types.
    val bindings = ObjectType.selectType(descriptor)
    bindings.head match {
      case ObjectType.LIST =>
        Binding(bindings(1)).list().named(descriptor.getLocalName)

      case ObjectType.MAP =>
        Binding(bindings(1)).key(bindings(2)).named(descriptor.getLocalName)

      case head => Binding(head).primitive().named(descriptor.getLocalName)
    }
  }

  /**
   * bboxNameMap(geoName) throws if the geometry has no entry; the no-geometry path passes an empty
   * map but never reaches here.
   */
  private def geoSchema(geoName: String, bboxNameMap: Map[String, String]): Array[Type] = {
    val geoType = Types.primitive(PrimitiveTypeName.BINARY, Repetition.OPTIONAL).named(geoName)
    val bboxName = bboxNameMap(geoName)

    // 构建几何字段外包矩形或者点坐标的类型
    val bboxType = Types
      .buildGroup(Repetition.OPTIONAL)
      .required(PrimitiveTypeName.DOUBLE)
      .named(GeometryColumnXmin)
      .required(PrimitiveTypeName.DOUBLE)
      .named(GeometryColumnYmin)
      .required(PrimitiveTypeName.DOUBLE)
      .named(GeometryColumnXmax)
      .required(PrimitiveTypeName.DOUBLE)
      .named(GeometryColumnYmax)
      .named(bboxName)

    Array(geoType, bboxType)
  }

  /**
   * A Parquet primitive type, with an optional logical annotation and an optional fixed length,
   * that every builder method applies to OPTIONAL fields.
   */
  class Binding(private val name: PrimitiveTypeName,
                as: Option[LogicalTypeAnnotation] = None,
                length: Option[Int] = None) {

    def primitive(): Types.Builder[_, _ <: Type] = opts(Types.primitive(name, Repetition.OPTIONAL))

    def list(): Types.Builder[_, _ <: Type] = opts(Types.optionalList().optionalElement(name))

    /**
     * The map key comes from this binding and the value from the binding for value, each with its
     * own annotation and length applied.
     */
    def key(value: ObjectType): Types.Builder[_, _ <: Type] = {
      val key = opts(Types.optionalMap().key(name))
      val values = Binding(value)
      values.opts(key.optionalValue(values.name))
    }

    /**
     * Applies the length first and then the annotation, and returns the same builder so callers
     * can keep chaining and finally call named.
     */
    private def opts[T <: Types.BasePrimitiveBuilder[_ <: Type, _]](b: T): T = {
      length.foreach(b.length(_))
      as.foreach(b.as(_))
      b
    }
  }

  object Binding {
    /**
     * An ObjectType missing from the table fails schema construction with NotImplementedError.
     */
    def apply(binding: ObjectType): Binding = bindings.getOrElse(binding, throw new NotImplementedError(s"No mapping defined for type $binding"))

    /**
     * DATE is stored as an INT64 millisecond timestamp with isAdjustedToUTC false; SHORT is INT32
     * annotated as signed 16-bit; BIGDECIMAL becomes a plain DOUBLE; UUID is a 16-byte
     * fixed-length array.
     */
    private val bindings: Map[ObjectType, Binding] = Map(
      ObjectType.DATE       -> new Binding(PrimitiveTypeName.INT64, as = Some(timestampType(false, TimeUnit.MILLIS))),
      ObjectType.STRING     -> new Binding(PrimitiveTypeName.BINARY, as = Some(stringType())),
      ObjectType.INT        -> new Binding(PrimitiveTypeName.INT32),
      ObjectType.SHORT      -> new Binding(PrimitiveTypeName.INT32, as = Some(intType(16, true))),
      ObjectType.DOUBLE     -> new Binding(PrimitiveTypeName.DOUBLE),
      ObjectType.BIGDECIMAL -> new Binding(PrimitiveTypeName.DOUBLE),
      ObjectType.LONG       -> new Binding(PrimitiveTypeName.INT64),
      ObjectType.FLOAT      -> new Binding(PrimitiveTypeName.FLOAT),
      ObjectType.BOOLEAN    -> new Binding(PrimitiveTypeName.BOOLEAN),
      ObjectType.BYTES      -> new Binding(PrimitiveTypeName.BINARY),
      ObjectType.UUID       -> new Binding(PrimitiveTypeName.FIXED_LEN_BYTE_ARRAY, length = Some(16))
    )
  }
}
