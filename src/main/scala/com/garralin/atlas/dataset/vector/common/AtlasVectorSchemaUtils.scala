/*
 * Builds the read-side vector schema from a storage feature type. It stores the original type,
 * cuts it down to the selected columns, and turns the spatial terms of the cql filter on the
 * default geometry into a query range. It also marks the data as vector or plain and sets the hint
 * to keep provided feature ids. setSelectInfo reads the head of the original types, so
 * setSimpleFeatureTypes must run first.
 */
package com.garralin.atlas.dataset.vector.common

import com.garralin.atlas.common.error.NotFoundException
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.vector.common.jts.JTSUtils
import com.garralin.atlas.dataset.common.manager.DataManager
import org.geotools.feature.simple.SimpleFeatureTypeBuilder
import org.geotools.util.factory.Hints
import org.locationtech.geomesa.filter.FilterHelper
import org.locationtech.geomesa.filter.factory.FastFilterFactory
import org.locationtech.jts.geom.Geometry
import org.opengis.feature.simple.SimpleFeatureType

import scala.collection.JavaConverters._

object AtlasVectorSchemaUtils {
  /**
   * 按选中列（逗号分隔，缺省为全部列）由原始结构生成当前结构，并记录查询范围
   */
  def setSelectInfo(avs: AtlasVectorSchema, selectColumnsOpt: Option[String], selectRangeOpt: Option[Geometry]): Unit = {
    val oSft = avs.getSimpleFeatureTypes.head
    // Spaces are trimmed and blank entries dropped, so "name, ,geom" selects name and geom; with
    // no option every original column is kept in its original order.
    val columns = selectColumnsOpt.map(_.split(",").map(_.trim).filter(_.nonEmpty).toSeq)
      .getOrElse(oSft.getAttributeDescriptors.asScala.map(_.getLocalName))

    val builder = new SimpleFeatureTypeBuilder()
    //数据集名称为空时沿用原始结构的名称
    val dataName = Option(avs.getDataName).getOrElse(AtlasDataName(oSft.getName.getNamespaceURI, oSft.getTypeName))
    builder.setName(dataName.localName)
    builder.setNamespaceURI(dataName.nameSpace)
    columns.foreach { column =>
      val descriptor = oSft.getDescriptor(column)
      // An unknown column fails the whole build instead of being skipped.
      if (descriptor == null) throw NotFoundException(s"未找到选中列:$column")
      builder.add(descriptor)
    }
    val geomField = Option(oSft.getGeometryDescriptor).map(_.getLocalName)
    // The default geometry is set explicitly only when the original geometry column is among the
    // selected ones.
    geomField.filter(columns.contains).foreach(builder.setDefaultGeometry)
    val sft = builder.buildFeatureType()
    // The original type's user data is copied onto the new type.
    sft.getUserData.putAll(oSft.getUserData)

    avs.setSimpleFeatureType(sft)
    avs.setQueryRange(selectRangeOpt)
  }

  /**
   * 标记要素保持给定的id
   */
  def addIdentity(avs: AtlasVectorSchema): Unit = {
    avs.getUserData.put(Hints.USE_PROVIDED_FID, java.lang.Boolean.TRUE)
  }

  /**
   * 由存储中的原始结构生成读取用的矢量结构：选中列、cql中默认几何字段的查询范围、数据类型（有几何字段为VECTOR），并保持要素id
   */
  def createVectorSchema(dataName: AtlasDataName, storageName: AtlasDataName, oSft: SimpleFeatureType,
                         params: Map[String, String]): AtlasVectorSchema = {
    val nAvs = new AtlasVectorSchema(dataName)
    nAvs.setSimpleFeatureTypes(oSft)
    nAvs.setOriginDataName(storageName)
    // Spatial terms are extracted only when a cql is given and the type has a geometry column;
    // several geometries are unioned into one range, and a filter with no spatial term on that
    // column gives None.
    val selectRangeOpt: Option[Geometry] = params.get(AtlasVectorSchema.SCHEMA_FILTER_CQL).filter(_ => oSft.getGeometryDescriptor != null)
      .flatMap { cql =>
        val geometries = FilterHelper.extractGeometries(FastFilterFactory.toFilter(oSft, cql), oSft.getGeometryDescriptor.getLocalName)
        if (geometries.nonEmpty) Some(JTSUtils.toUnionGeometry(geometries.values)) else None
      }
    setSelectInfo(nAvs, params.get(AtlasVectorSchema.SCHEMA_SELECT_COLUMNS), selectRangeOpt)
    nAvs.getUserData.put(DataManager.DATA_TYPE,
      if (nAvs.getGeometryDescriptor != null) DataManager.DataType.VECTOR else DataManager.DataType.NORMAL)
    // The fid hint goes into the current type's user data, next to the data-type marker.
    addIdentity(nAvs)
    nAvs
  }
}
