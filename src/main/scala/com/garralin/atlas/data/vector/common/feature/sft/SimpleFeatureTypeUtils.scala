/*
 * Helpers that list a feature type's attributes other than its default geometry, and that build a
 * feature type from a dataset name and descriptors.
 */
package com.garralin.atlas.data.vector.common.feature.sft

import com.garralin.atlas.data.common.data.AtlasDataName
import org.geotools.feature.simple.SimpleFeatureTypeBuilder
import org.opengis.feature.`type`.AttributeDescriptor
import org.opengis.feature.simple.SimpleFeatureType

import scala.collection.JavaConverters._

object SimpleFeatureTypeUtils {
  /**
   * 除默认几何字段外的属性
   */
  def getAttributesNoDefaultGeometry(sft: SimpleFeatureType): Seq[AttributeDescriptor] =
    // Compares against the default geometry descriptor only, so other geometry attributes are
    // kept. With no default geometry, nothing is removed.
    sft.getAttributeDescriptors.asScala.filterNot(_ == sft.getGeometryDescriptor)

  /**
   * 以数据集名称和属性创建结构，geomField为默认几何字段（可为null）
   */
  def createSimpleFeatureType(storageName: AtlasDataName, ads: Seq[AttributeDescriptor], geomField: String): SimpleFeatureType = {
    val builder = new SimpleFeatureTypeBuilder()
    builder.setName(storageName.localName)
    // A null or empty namespace leaves the builder's namespace unset.
    if (storageName.nameSpace != null && storageName.nameSpace.nonEmpty) builder.setNamespaceURI(storageName.nameSpace)
    ads.foreach(builder.add)
    // geomField must name one of the added attributes. When it is null, no default geometry is set
    // explicitly.
    if (geomField != null) builder.setDefaultGeometry(geomField)
    builder.buildFeatureType()
  }
}
