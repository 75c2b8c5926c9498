/*
 * Turns caller parameters into shapefile storage parameters. The data URL is parsed as a
 * file-system URL into a dataset name and a storage path, and the connection parameters keep only
 * the format and the path. This handler is picked when the data-store format equals the shapefile
 * format, ignoring case; the schema, create and write hooks add nothing of their own.
 */
package com.garralin.atlas.data.vector.shapefile.storage.common

import com.garralin.atlas.common.params.AtlasParams
import com.garralin.atlas.data.common.data.{AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.storage.AtlasDataParams.RichDataParams
import com.garralin.atlas.data.common.storage.AtlasStorageInfo.{STORAGE_FORMAT, STORAGE_PATH}
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.storage.filesystem.params.UrlParams
import com.garralin.atlas.data.vector.shapefile.datastore.ShapeFileAtlasDataStore
import com.garralin.atlas.dataset.vector.common.AbstractVectorDataParams

import scala.collection.mutable

/**
 * shapefile的数据参数：本地文件系统路径 <dir>/<namespace>/<name>
 */
class ShapeFileDataParams extends AbstractVectorDataParams {
  override def extractUrlParams(params: Map[String, String]): (AtlasDataName, Map[String, String]) = {
    val (atlasDataName, storagePath) = UrlParams(FsStorageInfo.STORAGE_NAME).extractUrlParams(params.getDataUrl)
    (atlasDataName, params ++ Map(STORAGE_FORMAT -> FsStorageInfo.STORAGE_NAME, STORAGE_PATH -> storagePath))
  }

  override protected def _extractGetSchemaParams(params: Map[String, String]): Map[String, String] = Map.empty

  override protected def _extractCreateSchemaParams(params: Map[String, String]): Map[String, String] = Map.empty

  override protected def _extractWriteParams(params: Map[String, String]): Map[String, String] = Map.empty

  override def canProcess(params: Map[String, String]): Boolean =
    params.get(AtlasDataStore.DATA_STORE_FORMAT).exists(ShapeFileAtlasDataStore.SHAPE_STORAGE_FORMAT.equalsIgnoreCase)

  /**
   * Only the format and path keys are copied; everything else in params is dropped.
   */
  override def extractConnectParams(params: Map[String, String]): Map[String, String] = {
    val map = mutable.HashMap[String, String]()
    AtlasParams.putNotNullValue(params, STORAGE_FORMAT, map, STORAGE_FORMAT)
    AtlasParams.putNotNullValue(params, STORAGE_PATH, map, STORAGE_PATH)
    map.toMap
  }

  override def extractReadParams(params: Map[String, String]): Map[String, String] = Map.empty
}
