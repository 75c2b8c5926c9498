/*
 * Handles Parquet storage on HDFS. _canProcess accepts hdfs-format parameters and rebuilds
 * storageParams from them. _connection opens a FileSystem cached under the connect path, and
 * _getFileSystem reads it back, failing with NoSuchElementException if _connection has not run
 * first.
 */
package com.garralin.atlas.data.vector.parquet.hdfs

import java.io.File

import com.garralin.atlas.common.config.AtlasSystemProperties
import com.garralin.atlas.common.error.ParamException
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.storage.filesystem.hdfs.fs.FileSystemFactory
import com.garralin.atlas.data.storage.filesystem.hdfs.storage.HdfsStorageInfo
import com.garralin.atlas.data.vector.parquet.storage.common.ParquetStorageInfo
import org.apache.hadoop.fs.{FileSystem, Path}

import scala.collection.mutable
import scala.util.Try

class ParquetHdfsStorageInfo extends ParquetStorageInfo[Path] with HdfsStorageInfo {
  var fileSystems = mutable.Map[String, FileSystem]()

  override protected def _connection(): Unit = {
    val pathString = storageParams(HdfsStorageInfo.CONNECT_PATH)
    fileSystems.put(pathString, FileSystemFactory.newInstance(storageParams))
  }

  override def _getFileSystem: FileSystem = fileSystems(storageParams(HdfsStorageInfo.CONNECT_PATH))

  override def _getDaoFactoryParams: Map[String, String] = {
    Map(FileSystemStorageInfo.STORAGE_CLASS -> HdfsStorageInfo.STORAGE_NAME)
  }

  override def close(): Unit = {
    fileSystems.foreach {
      case (_, system) => {
        // Try keeps one failing close from stopping the rest.
        Try(system.close())
      }
    }
    fileSystems = mutable.Map()
  }

  override def _canProcess(params: Map[String, String]): Boolean = {
    //特征1：格式需要为hdfs
    val isHdfs =
      params.get(AtlasStorageInfo.STORAGE_FORMAT)
        .exists(_.equalsIgnoreCase(HdfsStorageInfo.STORAGE_NAME))

    if (!isHdfs) return false

    // Once the format has matched hdfs, a missing path throws instead of returning false.
    val storagePath = params.getOrElse(AtlasStorageInfo.STORAGE_PATH, {
      throw ParamException("未在参数中发现数据路径" + AtlasStorageInfo.STORAGE_PATH + "对应的值!")
    })

    //特征2：出现hdfs相关配置项
    val configPath = params.getOrElse(
      AtlasStorageInfo.STORAGE_CONF_DIR, {
        // Without an explicit directory, the absolute path of the atlas.hdfs.conf.home property is
        // used, or of the working directory if that property is absent.
        new File(AtlasSystemProperties.getProperty("atlas.hdfs.conf.home", ".")).getAbsolutePath
      })

    storageParams = Map(HdfsStorageInfo.CONNECT_PATH -> storagePath,
      FileSystemStorageInfo.STORAGE_PATH -> new Path(storagePath).toUri.getPath)

    //追加配置目录
    storageParams ++= Map(AtlasStorageInfo.STORAGE_CONF_DIR -> configPath)

    true
  }
}
