/*
 * Turns a GeoJSON data URL into storage parameters. The URL must start with blob: or clob:; that
 * prefix becomes the storage format and the remainder becomes the storage path, paired with an
 * empty data name. extractConnectParams later copies just those two keys out of a parameter map,
 * and canProcess claims maps whose data-store format is geojson.
 */
package com.garralin.atlas.data.vector.geojson.storage.common

import com.garralin.atlas.common.error.NotMatchException
import com.garralin.atlas.common.params.AtlasParams
import com.garralin.atlas.data.common.data.{AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.common.storage.AtlasDataParams.RichDataParams
import com.garralin.atlas.data.vector.geojson.datastore.GeoJsonAtlasDataStore
import com.garralin.atlas.dataset.vector.common.AbstractVectorDataParams
import org.apache.commons.lang3.StringUtils

/**
 * The schema, write and read extractors all return empty maps, so GeoJSON data carries no
 * parameters beyond the format and path taken from the URL.
 */
class GeoJsonDataParams extends AbstractVectorDataParams {
  /**
   * 抽取getSchema参数
   */
  override protected def _extractGetSchemaParams(params: Map[String, String]): Map[String, String] = Map()
  /**
   * 抽取createSchema参数
   */
  override protected def _extractCreateSchemaParams(params: Map[String, String]): Map[String, String] = Map()

  /**
   * 抽取write输出参数
   */
  override protected def _extractWriteParams(params: Map[String, String]): Map[String, String] = Map()

  /**
   *
   * @param params
   * @return (dataName, storageParams)
   */
  override def extractUrlParams(params: Map[String, String]): (AtlasDataName, Map[String, String]) = {
    val dataUrl = params.getDataUrl
    var dataCoder = ""
    var context = ""
    // Matching ignores case, so "BLOB:..." is accepted, yet the stored format is the lowercase
    // constant.
    if (StringUtils.startsWithIgnoreCase(dataUrl, s"${GeoJsonDataParams.BLOB_CODER}:")){
      dataCoder = GeoJsonDataParams.BLOB_CODER
      // Both prefixes plus the colon are five characters, so substring(5) drops exactly them; for
      // example "clob:abc" leaves "abc" as the path.
      context = dataUrl.substring(5)
    }
    else if (StringUtils.startsWithIgnoreCase(dataUrl, s"${GeoJsonDataParams.CLOB_CODER}:")){
      dataCoder = GeoJsonDataParams.CLOB_CODER
      context = dataUrl.substring(5)
    }
    else{
      // Any other value, including a bare "blob" without a colon, is rejected here before a result
      // is built.
      val msg = s"数据必须以blob:或clob:作为前缀，不支持当前的数据内容:$dataUrl"
      throw NotMatchException(msg)
    }

    (AtlasDataName("", ""),
      Map(
        AtlasStorageInfo.STORAGE_FORMAT -> dataCoder,
        AtlasStorageInfo.STORAGE_PATH -> context
      )
    )
  }

  override def canProcess(dataStoreFormat: Map[String, String]): Boolean ={
    dataStoreFormat
      .get(AtlasDataStore.DATA_STORE_FORMAT)
      .exists(GeoJsonAtlasDataStore.GEOJSON_STORAGE_FORMAT.equalsIgnoreCase)
  }

  /**
   * 抽取连接存储的参数
   */
  override def extractConnectParams(params: Map[String, String]): Map[String, String] = {
    val map = new scala.collection.mutable.HashMap[String, String]
    AtlasParams.putNotNullValue(params, AtlasStorageInfo.STORAGE_FORMAT, map, AtlasStorageInfo.STORAGE_FORMAT)
    AtlasParams.putNotNullValue(params, AtlasStorageInfo.STORAGE_PATH, map, AtlasStorageInfo.STORAGE_PATH)
    map.toMap
  }

  /**
   * 抽取read输出参数
   */
  override def extractReadParams(params: Map[String, String]): Map[String, String] = Map()
}

object GeoJsonDataParams{
  val BLOB_CODER = "blob"
  val CLOB_CODER = "clob"

  val DATA_CODER = "atlas.storage.geojson.coder"
  val DATA_CONTEXT = "atlas.storage.geojson.context"
}
