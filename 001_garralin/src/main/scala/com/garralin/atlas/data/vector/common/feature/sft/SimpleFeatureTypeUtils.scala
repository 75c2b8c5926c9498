package com.garralin.atlas.data.vector.common.feature.sft

import com.garralin.atlas.data.common.data.AtlasDataName
import org.geotools.feature.simple.SimpleFeatureTypeBuilder
import org.opengis.feature.`type`.AttributeDescriptor
import org.opengis.feature.simple.SimpleFeatureType

object SimpleFeatureTypeUtils {
  /**
   * 以数据集名称和属性创建结构，geomField为默认几何字段（可为null）
   */
  def createSimpleFeatureType(storageName: AtlasDataName, ads: Seq[AttributeDescriptor], geomField: String): SimpleFeatureType = {
    val builder = new SimpleFeatureTypeBuilder()
    builder.setName(storageName.localName)
    if (storageName.nameSpace != null && storageName.nameSpace.nonEmpty) builder.setNamespaceURI(storageName.nameSpace)
    ads.foreach(builder.add)
    if (geomField != null) builder.setDefaultGeometry(geomField)
    builder.buildFeatureType()
  }
}
