/*
 * Turns one generic parameter map into the smaller maps a Parquet-backed vector store needs to
 * connect, create a schema, write and read. extractUrlParams chooses a storage format from the
 * data URL's prefix and lets UrlParams split the URL into a data name and a storage path. It adds
 * both to the map, and extractConnectParams later copies those same keys back out, so URL
 * extraction has to run first. Schema creation and writing share one index path that accepts only
 * the XZ2 spatial index.
 */
package com.garralin.atlas.data.vector.parquet.storage.common

import com.garralin.atlas.common.error.NotSupportException
import com.garralin.atlas.common.params.AtlasParams
import com.garralin.atlas.data.common.data.{AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.storage.AtlasDataParams.RichDataParams
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.storage.filesystem.params.UrlParams
import com.garralin.atlas.data.vector.parquet.datastore.ParquetAtlasDataStore
import com.garralin.atlas.dataset.vector.common.AbstractVectorDataParams
import com.garralin.atlas.index.vector.common.geomesa.IndexKeySpaceFactory
import com.garralin.atlas.index.vector.common.geomesa.xz2.XZ2IndexKeySpaceFactory
import org.apache.commons.lang3.StringUtils

import scala.collection.mutable

class ParquetDataParams extends AbstractVectorDataParams {
  override def extractUrlParams(params: Map[String, String]): (AtlasDataName, Map[String, String]) = {
    val dataUrl = params.getDataUrl
    val addParams = new mutable.HashMap[String, String]()
    val storageFormat =
      if (StringUtils.startsWith(dataUrl, "hdfs")) "hdfs"
      else "fs"

    addParams.put(AtlasStorageInfo.STORAGE_FORMAT, storageFormat)

    val (atlasDataName, storagePath) = UrlParams(storageFormat).extractUrlParams(dataUrl)
    // The added keys are appended with ++, so they override caller keys of the same name in the
    // returned map.
    addParams.put(AtlasStorageInfo.STORAGE_PATH, storagePath)

    (atlasDataName, params ++ addParams.toMap)
  }

  /**
   * No schema-lookup parameters are passed on, whatever the input holds.
   */
  override protected def _extractGetSchemaParams(params: Map[String, String]): Map[String, String] = {
    Map()
  }

  private def extraIndexParams(params: Map[String, String]): Map[String, String] = {
    val map = new mutable.HashMap[String, String]()

    // only the XZ2 spatial index is supported; it is also the default
    val xz2IndexKey = params.getOrElse(IndexKeySpaceFactory.SPATIAL_KEY, XZ2IndexKeySpaceFactory.NAME)
    // A missing spatial key defaults to XZ2, so the exception is reached only when another index
    // name is given explicitly.
    if (XZ2IndexKeySpaceFactory.NAME == xz2IndexKey) {
      map.put(IndexKeySpaceFactory.SPATIAL_KEY, XZ2IndexKeySpaceFactory.NAME)
      AtlasParams.putOrConfigValue(params, ParquetDataParams.XZ2_LEVEL, map, ParquetDataParams.XZ2_LEVEL)
    } else {
      val message = "不支持当前空间索引类型:" + xz2IndexKey
      throw NotSupportException(message)
    }
    map.toMap
  }

  override protected def _extractCreateSchemaParams(params: Map[String, String]): Map[String, String] = {
    extraIndexParams(params)
  }

  override protected def _extractWriteParams(params: Map[String, String]): Map[String, String] = {
    extraIndexParams(params)
  }

  /**
   * The format is compared case-insensitively, and a map without the format key gives false.
   */
  override def canProcess(dataStoreFormat: Map[String, String]): Boolean =  {
    dataStoreFormat.get(AtlasDataStore.DATA_STORE_FORMAT)
      .exists(format => {
        ParquetAtlasDataStore.PARQUET_STORAGE_FORMAT.equalsIgnoreCase(format)
      })
  }

  override def extractConnectParams(params: Map[String, String]): Map[String, String] = {
    val map = new mutable.HashMap[String, String]()
    // Format and path are the keys that extractUrlParams added; the conf dir is copied only when
    // present.
    AtlasParams.putNotNullValue(params, AtlasStorageInfo.STORAGE_FORMAT, map, AtlasStorageInfo.STORAGE_FORMAT)
    AtlasParams.putNotNullValue(params, AtlasStorageInfo.STORAGE_PATH, map, AtlasStorageInfo.STORAGE_PATH)
    AtlasParams.putIfExist(params, AtlasStorageInfo.STORAGE_CONF_DIR, map, AtlasStorageInfo.STORAGE_CONF_DIR)
    map.toMap
  }

  override def extractReadParams(params: Map[String, String]): Map[String, String] = {
    Map()
  }
}

object ParquetDataParams {
  /**
   * Key under which the XZ2 level is carried into the create and write parameters.
   */
  val XZ2_LEVEL = "atlas.index.storage.parquet.xz2.level"
}
