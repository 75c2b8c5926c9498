/*
 * Builds the ORC column layout and geo metadata for a vector feature schema. transform walks the
 * attribute descriptors: each geometry becomes a WKB binary column followed by a list-of-double
 * bounding-box column, and every other attribute becomes one column typed through simple. It
 * records, per attribute name, which ORC column positions hold it, and for geometries the bbox
 * column name plus a GeoFileMetadata stored under the geo key. Schemas without any geometry skip
 * the bbox columns and metadata and use the plain struct builder.
 */
package com.garralin.data.vector.orc.common.io

import com.garralin.atlas.common.utils.StringUtils
import com.garralin.atlas.data.vector.common.crs.{FIND_SRID, RichCRS}
import com.garralin.atlas.data.vector.common.feature.sft.ObjectType
import com.garralin.atlas.data.vector.common.feature.sft.ObjectType.ObjectType
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import org.apache.orc.TypeDescription
import org.opengis.feature.`type`.{AttributeDescriptor, GeometryDescriptor}

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * fieldIndexMap gives, per attribute name, its ORC column positions; metadata defaults to a fresh
 * HashMap per instance, which transform fills after construction.
 */
case class SimpleFeatureOrcSchema(avs:AtlasVectorSchema,
                                  typeDescription:TypeDescription,
                                  fieldIndexMap:Map[String,Array[Int]],
                                  metadata:java.util.Map[String,Object]=new java.util.HashMap[String,Object](),
                                  bboxNameMap:Map[String,String]=Map.empty[String,String])

/**
 * geometry_types and bbox are vars, and transform creates them as empty arrays.
 */
case class GeoColumnMetadata(encoding:String,
                              var geometry_types: Array[String],
                              crs:  CRSInfo,
                              orientation: String,
                             var bbox:Array[Double],
                             covering:Map[String,Map[String,Array[String]]])

case class CRSInfo(srid:Int,
                   wkt:String)

case class GeoFileMetadata(version:String,
                           primary_column:String,
                           columns:Map[String,GeoColumnMetadata])

object SimpleFeatureOrcSchema {
  val GeometryColumnXmin = "xmin"
  val GeometryColumnYmin = "ymin"
  val GeometryColumnXmax = "xmax"
  val GeometryColumnYmax = "ymax"
  val GeometryWKB = "WKB"
  val GEO_ORC_KEY = "geo"
  val COUNTERCLOCKWISE = "counterclockwise"
  val BBOX_SUFFIX = "_bbox"
  val DEFAULT_GEO_ORC_VERSION = "1.0"
  /**
   * Maps each bbox corner to the path of its value, e.g. bbox column "geom_bbox" gives xmin ->
   * [geom_bbox, xmin].
   */
  private def getCovering(bboxFieldName: String): Map[String,Map[String, Array[String]]] = {
    Map(("bbox",
      Map(
    (GeometryColumnXmin, Array(bboxFieldName, GeometryColumnXmin)),
    (GeometryColumnYmin, Array(bboxFieldName, GeometryColumnYmin)),
    (GeometryColumnXmax, Array(bboxFieldName, GeometryColumnXmax)),
    (GeometryColumnYmax, Array(bboxFieldName, GeometryColumnYmax)))))
  }

  def transform(avs:AtlasVectorSchema):SimpleFeatureOrcSchema= {
    val ads = avs.getAttributeDescriptors.asScala
    val aFieldNames = ads.map(_.getLocalName)

    val geoads = ads.filter(_.isInstanceOf[GeometryDescriptor])
    //不存在几何字段，则返回
    if(geoads.isEmpty){
      // Without geometries each attribute keeps a single position taken from avs.indexOf, and
      // bboxNameMap and metadata stay empty.
      SimpleFeatureOrcSchema(avs,
        createTypeDescription(avs),
        ads.map(ad=> {
          (ad.getLocalName->Array(avs.indexOf(ad.getLocalName)))
        }).toMap)
    }else{
      val nFieldIndexMap = mutable.Map[String,Array[Int]]()
      val oBBoxNameMap = mutable.Map[String,String]()
      var cResultIndex = 0

      // Positions shift after every geometry because it takes two columns, e.g. [id, geom, name]
      // gives id->[0], geom->[1,2], name->[3].
      for(index<-0 until avs.getAttributeCount){
        val ad = avs.getDescriptor(index)
        if(ad.isInstanceOf[GeometryDescriptor]){
          // The bbox column name starts from the geometry name plus BBOX_SUFFIX and is resolved
          // against all attribute names by StringUtils.getUniqueStringFromSeq.
          val bboxName = StringUtils.getUniqueStringFromSeq(ad.getLocalName + BBOX_SUFFIX,aFieldNames)
          oBBoxNameMap += (ad.getLocalName->bboxName)
          nFieldIndexMap += (ad.getLocalName->Array(cResultIndex,cResultIndex+1))
          cResultIndex += 2
        }else{
          nFieldIndexMap += (ad.getLocalName->Array(cResultIndex))
          cResultIndex += 1
        }
      }
      val bboxNameMap = oBBoxNameMap.toMap
      val columns = bboxNameMap.map(geoinfo=>{
        // The CRS is read from the geometry's own descriptor, so each geometry column carries its
        // own SRID and one-line WKT.
        val crs = avs.getDescriptor(geoinfo._1).asInstanceOf[GeometryDescriptor].getCoordinateReferenceSystem
        val srid = FIND_SRID(crs)
        val crsWkt = crs.toLineWKT

        (geoinfo._1 ,GeoColumnMetadata(GeometryWKB,
          Array.empty[String],
          CRSInfo(srid,crsWkt),
          COUNTERCLOCKWISE,
          Array.empty[Double],
          getCovering(geoinfo._2)))
      })

      // primary_column comes from the schema's default geometry descriptor, while columns holds
      // one entry per geometry attribute.
      val geoFileMetadata = GeoFileMetadata(DEFAULT_GEO_ORC_VERSION,
        avs.getGeometryDescriptor.getName.getLocalPart,
        columns)

      val sfp = SimpleFeatureOrcSchema(avs,
        createTypeDescription(avs,bboxNameMap),
        nFieldIndexMap.toMap,
        bboxNameMap = bboxNameMap)
      // The geo metadata is added after construction into the map the case class created by
      // default.
      sfp.metadata.put(GEO_ORC_KEY,geoFileMetadata)
      sfp
    }

  }

  // 创建TypeDescription for Orc
  def createTypeDescription(avs:AtlasVectorSchema): TypeDescription = {
    val container = TypeDescription.createStruct
    for(index <- 0 until avs.getAttributeCount){
      addTypeDescription(container, avs.getDescriptor(index))
    }

    container
  }

  // 创建TypeDescription for Orc
  def createTypeDescription(avs:AtlasVectorSchema,bboxNameMap:Map[String,String]): TypeDescription = {
    // Column order here must match the positions assigned in transform: each geometry column is
    // immediately followed by its bbox column.
    val container = TypeDescription.createStruct
    // 单独定义一种类型的GeoTypeDescription
    for(index <- 0 until avs.getAttributeCount){
      val ad = avs.getDescriptor(index)
      if(ad.isInstanceOf[GeometryDescriptor]){
        addGeoTypeDescription(container, avs.getDescriptor(index),bboxNameMap)
      }else{
        addTypeDescription(container, avs.getDescriptor(index))
      }
    }

    container
  }

  // 几何类型定义
  private def addGeoTypeDescription(container: TypeDescription, descriptor: AttributeDescriptor,bboxNameMap:Map[String,String]): Unit = {
    val name = descriptor.getLocalName()

    container.addField(name, TypeDescription.createBinary())

    // bboxNameMap(name) throws NoSuchElementException if the geometry has no entry; transform adds
    // one for every geometry.
    container.addField(bboxNameMap(name), TypeDescription.createList(TypeDescription.createDouble()))
  }

  private def addTypeDescription(container: TypeDescription, descriptor: AttributeDescriptor): Unit = {
    val name = descriptor.getLocalName
    // special handling for Lists/Maps
    val bindings = ObjectType.selectType(descriptor)

    // The first binding is the outer type; for LIST the second is the element type, for MAP the
    // second and third are key and value types.
    bindings.head match {
      case ObjectType.LIST =>
        container.addField(name, TypeDescription.createList(simple(bindings(1))))

      case ObjectType.MAP =>
        container.addField(name, TypeDescription.createMap(simple(bindings(1)), simple(bindings(2))))

      case _ =>
        container.addField(name, simple(bindings.head))
    }
  }

  private def simple(binding: ObjectType): TypeDescription = binding match {
    case ObjectType.DATE       => TypeDescription.createTimestamp()
    case ObjectType.STRING     => TypeDescription.createString()
    case ObjectType.INT        => TypeDescription.createInt()
    case ObjectType.SHORT      => TypeDescription.createShort()
    case ObjectType.DOUBLE     => TypeDescription.createDouble()
    // BIGDECIMAL values are stored as ORC double rather than decimal.
    case ObjectType.BIGDECIMAL => TypeDescription.createDouble()
    case ObjectType.LONG       => TypeDescription.createLong()
    case ObjectType.FLOAT      => TypeDescription.createFloat()
    case ObjectType.BOOLEAN    => TypeDescription.createBoolean()
    case ObjectType.BYTES      => TypeDescription.createBinary()
    // UUID is stored as an ORC string.
    case ObjectType.UUID       => TypeDescription.createString()
    // Any other binding, including a nested LIST or MAP as element type, raises
    // IllegalArgumentException.
    case _ => throw new IllegalArgumentException(s"Unexpected simple object type $binding")
  }
}
