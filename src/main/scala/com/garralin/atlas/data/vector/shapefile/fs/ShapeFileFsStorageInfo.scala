/*
 * Describes filesystem storage for shapefiles. _canProcess accepts only params whose storage
 * format names the fs storage, and on a match it takes the required path into storageParams.
 * _getDaoFactoryParams returns the storage-class entry that the DAO factory checks for. Connecting
 * and closing do nothing.
 */
package com.garralin.atlas.data.vector.shapefile.fs

import java.io.File

import com.garralin.atlas.common.error.ParamException
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.vector.shapefile.storage.common.ShapeFileStorageInfo

class ShapeFileFsStorageInfo extends ShapeFileStorageInfo[File] with FsStorageInfo {
  /**
   * 获取连接
   */
  override protected def _connection(): Unit = {

  }

  /**
   * 关闭连接
   */
  override def close(): Unit = {}

  /**
   * 判断 AtlasDataStore 是否可以加载
   *
   * @param params 配置参数
   * @return
   */
  override def _canProcess(params: Map[String, String]): Boolean = {
    // The match ignores case, and a missing format key gives false rather than an error.
    val isFs = params.get(AtlasStorageInfo.STORAGE_FORMAT).exists(_.equalsIgnoreCase(FsStorageInfo.STORAGE_NAME))

    if (!isFs) {
      return false
    }

    // The path is required only once fs has matched, so a missing path throws ParamException
    // instead of returning false.
    val storagePath = params.getOrElse(
      AtlasStorageInfo.STORAGE_PATH,
      throw ParamException(s"未在参数中发现数据路径${AtlasStorageInfo.STORAGE_PATH}对应的值!")
    )

    // This replaces storageParams and moves the path to a new key, for example
    // AtlasStorageInfo.STORAGE_PATH "/data/roads" becomes FileSystemStorageInfo.STORAGE_PATH
    // "/data/roads".
    this.storageParams = Map(
      FileSystemStorageInfo.STORAGE_PATH -> storagePath
    )

    true
  }

  /**
   * 数据存储空间工厂类的配置参数(Dao层使用)
   *
   * @return
   */
  override def _getDaoFactoryParams: Map[String, String] = {
    Map(
      FileSystemStorageInfo.STORAGE_CLASS -> FsStorageInfo.STORAGE_NAME
    )
  }
}
