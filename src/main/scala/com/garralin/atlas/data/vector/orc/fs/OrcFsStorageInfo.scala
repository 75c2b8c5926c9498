/*
 * Holds ORC storage info for the local file system. It accepts parameters whose storage format
 * names the file-system storage, insists on a data path, and keeps that path as storageParams for
 * later DAO creation. Connecting and closing do nothing, and the factory parameters select the
 * file-system storage class.
 */
package com.garralin.atlas.data.vector.orc.fs

import java.io.File

import com.garralin.atlas.common.error.ParamException
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.vector.orc.storage.common.OrcStorageInfo

/**
 * Orc格式数据访问接口文件系统版本实现
 */
class OrcFsStorageInfo extends OrcStorageInfo[File]
  with FsStorageInfo {

  override protected def _connection(): Unit = {

  }

  override def _getDaoFactoryParams: Map[String, String] = {
    Map[String, String](FileSystemStorageInfo.STORAGE_CLASS -> FsStorageInfo.STORAGE_NAME)
  }

  override def close(): Unit = {
  }

  override def _canProcess(params: Map[String, String]): Boolean = {
    val isFs = params.get(AtlasStorageInfo.STORAGE_FORMAT).exists(_.equalsIgnoreCase(FsStorageInfo.STORAGE_NAME))

    // A request for any other format returns false here, before the path is checked, so only
    // file-system requests can throw.
    if (!isFs) return false

    // A file-system request without a path throws ParamException instead of returning false.
    val storagePath = params.getOrElse(AtlasStorageInfo.STORAGE_PATH, throw ParamException(s"未在参数中发现数据路径${AtlasStorageInfo.STORAGE_PATH}对应的值!"))
    // This replaces any earlier storageParams with just the path, re-keyed under the file-system
    // constant.
    this.storageParams = Map(FileSystemStorageInfo.STORAGE_PATH -> storagePath)
    true
  }
}
