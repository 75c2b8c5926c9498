/*
 * A SimpleFeatureType that forwards each SimpleFeatureType call to the current type held in
 * simpleFeatureType, so it can be passed wherever GeoTools expects a feature type. It also keeps
 * the original types read from storage, the storage dataset name and an optional query geometry,
 * which the schema utilities set and the read DAO clears after reading. Until setSimpleFeatureType
 * has been called, every delegated method throws NullPointerException.
 */
package com.garralin.atlas.dataset.vector.common

import java.util

import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.schema.AtlasSchema
import org.locationtech.jts.geom.Geometry
import org.opengis.feature.Property
import org.opengis.feature.`type`._
import org.opengis.feature.simple.SimpleFeatureType
import org.opengis.filter.Filter
import org.opengis.referencing.crs.CoordinateReferenceSystem
import org.opengis.util.InternationalString

/**
 * 矢量数据集结构：委托给当前的SimpleFeatureType，
 * 同时保存原始结构、原始数据集名称与查询范围
 *
 * @param dataName 数据集名称
 */
class AtlasVectorSchema(dataName: AtlasDataName) extends AtlasSchema with SimpleFeatureType {
  //原始结构
  private var simpleFeatureTypes: Seq[SimpleFeatureType] = Seq.empty
  //当前结构
  private var simpleFeatureType: SimpleFeatureType = _
  private var originDataName: AtlasDataName = _
  /**
   * None means the filter gave no spatial restriction on the default geometry.
   */
  private var queryRange: Option[Geometry] = None

  def getDataName: AtlasDataName = dataName

  def getSimpleFeatureTypes: Seq[SimpleFeatureType] = simpleFeatureTypes

  def setSimpleFeatureTypes(sfts: SimpleFeatureType*): Unit = {
    // Null entries are dropped, so (a, null, b) keeps a and b; a null sequence is stored as null.
    simpleFeatureTypes = if (sfts == null) null else sfts.filter(_ != null)
  }

  def getSimpleFeatureType: SimpleFeatureType = simpleFeatureType

  def setSimpleFeatureType(sft: SimpleFeatureType): Unit = simpleFeatureType = sft

  def getOriginDataName(): AtlasDataName = originDataName

  def setOriginDataName(name: AtlasDataName): Unit = originDataName = name

  def getQueryRange: Option[Geometry] = queryRange

  def setQueryRange(range: Option[Geometry]): Unit = queryRange = range

  /**
   * Returns null instead of throwing when the current type has no geometry attribute.
   */
  def getGeomField: String = Option(getGeometryDescriptor).map(_.getLocalName).orNull

  def getCRS: CoordinateReferenceSystem = getCoordinateReferenceSystem

  // ---------------- SimpleFeatureType委托 ----------------
  override def getTypeName(): String = simpleFeatureType.getTypeName

  override def getAttributeDescriptors(): util.List[AttributeDescriptor] = simpleFeatureType.getAttributeDescriptors

  override def getDescriptor(name: String): AttributeDescriptor = simpleFeatureType.getDescriptor(name)

  override def getDescriptor(name: Name): AttributeDescriptor = simpleFeatureType.getDescriptor(name)

  override def getDescriptor(index: Int): AttributeDescriptor = simpleFeatureType.getDescriptor(index)

  override def getAttributeCount(): Int = simpleFeatureType.getAttributeCount

  override def getTypes(): util.List[AttributeType] = simpleFeatureType.getTypes

  override def getType(name: String): AttributeType = simpleFeatureType.getType(name)

  override def getType(name: Name): AttributeType = simpleFeatureType.getType(name)

  override def getType(index: Int): AttributeType = simpleFeatureType.getType(index)

  override def indexOf(name: String): Int = simpleFeatureType.indexOf(name)

  override def indexOf(name: Name): Int = simpleFeatureType.indexOf(name)

  override def isIdentified(): Boolean = simpleFeatureType.isIdentified

  override def getGeometryDescriptor(): GeometryDescriptor = simpleFeatureType.getGeometryDescriptor

  override def getCoordinateReferenceSystem(): CoordinateReferenceSystem = simpleFeatureType.getCoordinateReferenceSystem

  override def getBinding(): Class[util.Collection[Property]] = simpleFeatureType.getBinding

  override def getDescriptors(): util.Collection[PropertyDescriptor] = simpleFeatureType.getDescriptors

  override def isInline(): Boolean = simpleFeatureType.isInline

  override def getSuper(): AttributeType = simpleFeatureType.getSuper

  override def getName(): Name = simpleFeatureType.getName

  override def isAbstract(): Boolean = simpleFeatureType.isAbstract

  override def getRestrictions(): util.List[Filter] = simpleFeatureType.getRestrictions

  override def getDescription(): InternationalString = simpleFeatureType.getDescription

  /**
   * Writes made through this method go to the map that the current type returns, so markers such
   * as the data type and the fid hint travel with that type.
   */
  override def getUserData(): util.Map[AnyRef, AnyRef] = simpleFeatureType.getUserData

  override def toString(): String = s"AtlasVectorSchema($dataName, $simpleFeatureType)"
}

object AtlasVectorSchema {
  def apply(dataName: AtlasDataName): AtlasVectorSchema = new AtlasVectorSchema(dataName)

  val SCHEMA_FILTER_CQL = "atlas.schema.filter.cql"
  val SCHEMA_SELECT_COLUMNS = "atlas.schema.select.columns"
}
