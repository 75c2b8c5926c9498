/*
 * Storage info for parquet data on the local file system: it opens no connection and has nothing
 * to close. It gives DAO factories one parameter naming the file-system storage class. _canProcess
 * accepts only a matching storage format, then requires a path and records it in storageParams, so
 * it must run before those params are read.
 */
package com.garralin.atlas.data.vector.parquet.fs

import java.io.File

import com.garralin.atlas.common.error.ParamException
import com.garralin.atlas.data.common.storage.AtlasStorageInfo.{STORAGE_FORMAT, STORAGE_PATH}
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo.STORAGE_NAME
import com.garralin.atlas.data.vector.parquet.storage.common.ParquetStorageInfo

class ParquetFsStorageInfo extends ParquetStorageInfo[File] with FsStorageInfo {
  /**
   * 连接初始化方法
   */
  override protected def _connection(): Unit = {}

  /**
   * 获取通用数据集创建参数
   *
   * @return 数据集创建参数
   */
  override def _getDaoFactoryParams: Map[String, String] = {
    // ParquetDMFsDaoFactory.globalCanProcess checks this storage-class entry against the same
    // name.
    Map(FileSystemStorageInfo.STORAGE_CLASS -> FsStorageInfo.STORAGE_NAME)
  }

  /**
   * 关闭数据连接
   */
  override def close(): Unit = {}

  /**
   * 是否可以处理
   *
   * @param params 参数
   */
  override def _canProcess(params: Map[String, String]): Boolean = {
    val isFs = params.get(STORAGE_FORMAT).exists(_.equalsIgnoreCase(STORAGE_NAME))
    // Returning here means a map for another format is rejected quietly, even if it has no path.
    if (!isFs) return false

    val storagePath = params.getOrElse(STORAGE_PATH, {
      val msg = s"未在参数中发现数据路径${STORAGE_PATH}对应的值!"
      // A matching format without a path is a configuration error, so this throws ParamException
      // instead of returning false.
      throw ParamException(msg)
    })
    // Replaces storageParams entirely, keeping only the path under the file-system key.
    this.storageParams = Map(FileSystemStorageInfo.STORAGE_PATH -> storagePath)
    true
  }
}
