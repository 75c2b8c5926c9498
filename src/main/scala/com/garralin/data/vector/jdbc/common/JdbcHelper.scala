/*
 * Builds a feature type from the vector schema's attribute descriptors and geometry field, and
 * strips stale primary-key and geometry user data from it. It then marks the requested key column
 * and key name, and hands the type to GeoToolsJdbcProxyUtils to create the table.
 */
package com.garralin.data.vector.jdbc.common

import com.garralin.atlas.common.error.NotFoundException
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.vector.common.feature.sft.{RichSimpleFeatureType, SimpleFeatureTypeUtils}
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import org.apache.commons.lang3.StringUtils
import org.geotools.jdbc.{GeoToolsJdbcProxyUtils, JDBCDataStore}
import org.geotools.util.factory.Hints

import scala.collection.JavaConverters._

object JdbcHelper {
  def createSchema(jdbcDataStore:JDBCDataStore,
                   storageName:AtlasDataName,
                   vectorSchema:AtlasVectorSchema,
                   isOverride:Boolean,
                   writeForce:Boolean,
                   isCreateSpatialIndex:Boolean,
                   pkColumn:Option[String],
                   pkName:Option[String]): Unit = {
    val sft = SimpleFeatureTypeUtils.createSimpleFeatureType(storageName,
      vectorSchema.getAttributeDescriptors.asScala,
      vectorSchema.getGeomField)
    val attributeDescriptors = sft.getAttributeDescriptors.asScala

    //清除原有主键标记和几何列的原生属性，判断主键列名是否正确并标记主键列
    var find = false
    // Every descriptor loses any old "pk.column" flag before matching. The match is
    // case-sensitive: pkColumn Some("id") marks "id" but not "ID".
    for(i <- attributeDescriptors.indices) {
      val ad = attributeDescriptors(i)
      if(ad.getUserData.containsKey("pk.column")){
        ad.getUserData.remove("pk.column")
      }
      // The native SRID and coordinate dimension are cleared only on geometry descriptors.
      if(ad.isInstanceOf[org.opengis.feature.`type`.GeometryDescriptor]){
        if(ad.getUserData.containsKey("nativeSRID")){
          ad.getUserData.remove("nativeSRID")
        }
        if(ad.getUserData.containsKey(Hints.COORDINATE_DIMENSION)){
          ad.getUserData.remove(Hints.COORDINATE_DIMENSION)
        }
      }

      if(pkColumn.isDefined && StringUtils.equals(ad.getLocalName, pkColumn.get)) {
        ad.getUserData.put("pk.column", "true")
        find = true
      }
    }

    // A key column that was given but matched nothing raises an error listing all column names.
    // None skips this check and marks no column.
    if(pkColumn.isDefined && !find) {
      throw new NotFoundException(s"没有找到设置为主键的列名 ${pkColumn}, 全部列名为 ${
        attributeDescriptors
          .map(_.getLocalName)
          .mkString(",")
      }")
    }

    //设置主键名
    if(pkName.isDefined){
      sft.getUserData.remove(pkName.get)
      sft.getUserData.put("pk.name", pkName.get)
    }

    // All three flags are passed on unchanged.
    GeoToolsJdbcProxyUtils.createSchema(jdbcDataStore, sft, isOverride, writeForce, isCreateSpatialIndex)
  }
}
