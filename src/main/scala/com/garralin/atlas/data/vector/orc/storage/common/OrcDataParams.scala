/*
 * Turns a caller's flat string map into the parameter sets an ORC-backed vector store needs at
 * each stage. extractUrlParams comes first: it derives a storage format and path from the data URL
 * and merges them into the map. Schema creation and writing share one index routine that accepts
 * only the XZ2 spatial key space, while schema lookup and reading add no keys. canProcess selects
 * this class by store format name.
 */
package com.garralin.atlas.data.vector.orc.storage.common

import com.garralin.atlas.common.error.NotSupportException
import com.garralin.atlas.common.params.AtlasParams
import com.garralin.atlas.data.common.data.{AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.storage.AtlasDataParams.RichDataParams
import com.garralin.atlas.data.common.storage.AtlasStorageInfo._
import com.garralin.atlas.data.storage.filesystem.params.UrlParams
import com.garralin.atlas.data.vector.orc.datastore.OrcAtlasDataStore
import com.garralin.atlas.dataset.vector.common.AbstractVectorDataParams
import com.garralin.atlas.index.vector.common.geomesa.IndexKeySpaceFactory
import com.garralin.atlas.index.vector.common.geomesa.xz2.XZ2IndexKeySpaceFactory
import org.apache.commons.lang3.StringUtils

class OrcDataParams extends AbstractVectorDataParams {
  override def extractUrlParams(params: Map[String, String]): (AtlasDataName, Map[String, String]) = {
    val dataUrl = params.getDataUrl
    val addParams = scala.collection.mutable.HashMap[String, String]()
    val storageFormat =
      if(StringUtils.startsWith(dataUrl, "hdfs"))
        "hdfs"
      else
        "fs"
    addParams.put(STORAGE_FORMAT, storageFormat)

    // The format picks the URL parser, so it must be settled before this call; the parser also
    // yields the data name returned to the caller.
    val (atlasDataName, storagePath) = UrlParams(storageFormat).extractUrlParams(dataUrl)

    // The added keys go on the right of ++, so they replace any storage format or path the caller
    // already supplied.
    addParams.put(STORAGE_PATH, storagePath)
    (atlasDataName, params ++ addParams.toMap[String, String])
  }

  override protected def _extractGetSchemaParams(params: Map[String, String]): Map[String, String] = Map.empty

  private def extraIndexParams(params: Map[String, String]): Map[String, String] = {
    val map = scala.collection.mutable.HashMap[String, String]()

    // A missing spatial key defaults to XZ2, so absent and explicit XZ2 take one branch; any other
    // value throws.
    val xz2IndexKey = params.getOrElse(IndexKeySpaceFactory.SPATIAL_KEY, XZ2IndexKeySpaceFactory.NAME)

    xz2IndexKey match {
      case XZ2IndexKeySpaceFactory.NAME =>
        map.put(IndexKeySpaceFactory.SPATIAL_KEY, XZ2IndexKeySpaceFactory.NAME)
        AtlasParams.putOrConfigValue(params, OrcDataParams.XZ2_LEVEL, map,
          OrcDataParams.XZ2_LEVEL)
      case v@_ => throw NotSupportException(s"不支持当前空间索引类型:$v")
    }

    map.toMap
  }

  override protected def _extractCreateSchemaParams(params: Map[String, String]): Map[String, String] = {
    extraIndexParams(params)
  }

  override protected def _extractWriteParams(params: Map[String, String]): Map[String, String] = {
    extraIndexParams(params)
  }

  override def canProcess(dataStoreFormat: Map[String, String]): Boolean = {
    dataStoreFormat.get(AtlasDataStore.DATA_STORE_FORMAT).exists(v =>
      //不区分大小写比对
      OrcAtlasDataStore.ORC_STORAGE_FORMAT.equalsIgnoreCase(v))
  }

  override def extractConnectParams(params: Map[String, String]): Map[String, String] = {
    val map = scala.collection.mutable.HashMap[String, String]()
    // Format and path are keys that extractUrlParams adds, so that call must have run on this map
    // first.
    AtlasParams.putNotNullValue(params, STORAGE_FORMAT, map,
      STORAGE_FORMAT)
    AtlasParams.putNotNullValue(params, STORAGE_PATH, map,
      STORAGE_PATH)
    AtlasParams.putIfExist(params, STORAGE_CONF_DIR, map,
      STORAGE_CONF_DIR)
    map.toMap
  }

  override def extractReadParams(params: Map[String, String]): Map[String, String] = Map.empty
}

object OrcDataParams {
  /**
   * Serves as both input and output key, so the level keeps its name.
   */
  val XZ2_LEVEL = "atlas.index.storage.parquet.xz2.level"
}
