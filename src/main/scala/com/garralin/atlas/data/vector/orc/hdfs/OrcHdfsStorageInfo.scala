/*
 * Lets ORC data be stored on HDFS by keeping one Hadoop FileSystem per connect path. _canProcess
 * accepts only parameters whose storage format matches the HDFS name, and it rebuilds
 * storageParams from them. After that, _connection creates and caches a file system under
 * CONNECT_PATH, and _getFileSystem reads it back. The calls must therefore run in that order.
 * close shuts every cached file system and empties the cache.
 */
package com.garralin.atlas.data.vector.orc.hdfs

import java.io.File

import com.garralin.atlas.common.config.AtlasSystemProperties
import com.garralin.atlas.common.error.ParamException
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.storage.filesystem.hdfs.fs.FileSystemFactory
import com.garralin.atlas.data.storage.filesystem.hdfs.storage.HdfsStorageInfo
import com.garralin.atlas.data.vector.orc.storage.common.OrcStorageInfo
import org.apache.hadoop.fs.{FileSystem, Path}

import scala.collection.mutable
import scala.util.Try

/**
 * orc文件的hdfs存储模式
 */
class OrcHdfsStorageInfo extends OrcStorageInfo[Path]
  with HdfsStorageInfo {
  //按连接路径缓存文件系统
  var fileSystems: mutable.Map[String, FileSystem] = scala.collection.mutable.Map[String, FileSystem]()

  override protected def _connection(): Unit = {
    // The map is keyed by CONNECT_PATH, so connecting twice to the same path replaces the cached
    // entry.
    fileSystems.put(storageParams(HdfsStorageInfo.CONNECT_PATH),
      FileSystemFactory.newInstance(storageParams))
  }

  override def _getFileSystem: FileSystem =
    // Throws NoSuchElementException unless _connection has cached a file system for the current
    // CONNECT_PATH.
    fileSystems(storageParams(HdfsStorageInfo.CONNECT_PATH))

  /**
   * These parameters tell the DAO factory to use the HDFS storage class.
   */
  override def _getDaoFactoryParams: Map[String, String] = {
    Map(
      FileSystemStorageInfo.STORAGE_CLASS -> HdfsStorageInfo.STORAGE_NAME
    )
  }

  /**
   * 资源释放
   */
  override def close(): Unit = {
    // Try lets every file system close even if one fails. Emptying the map afterwards makes
    // _getFileSystem throw until _connection runs again.
    fileSystems.foreach(obj => Try(obj._2.close()))
    fileSystems = scala.collection.mutable.Map[String, FileSystem]()
  }

  /**
   * storageParams is replaced as a whole, so keys set before this call are dropped. The config dir
   * falls back to the absolute form of the "atlas.hdfs.conf.home" property, or of the current
   * directory.
   */
  override def _canProcess(params: Map[String, String]): Boolean = {
    //非hdfs存储直接返回false
    if (!params.get(AtlasStorageInfo.STORAGE_FORMAT).exists(_.equalsIgnoreCase(HdfsStorageInfo.STORAGE_NAME)))
      return false

    //获取存储路径
    val storagePath = params.getOrElse(AtlasStorageInfo.STORAGE_PATH,
      throw ParamException(s"未在参数中发现数据路径${AtlasStorageInfo.STORAGE_PATH}对应的值!")
    )

    //获取连接配置文件路径
    val configPath = params.getOrElse(AtlasStorageInfo.STORAGE_CONF_DIR,
      new File(AtlasSystemProperties.getProperty("atlas.hdfs.conf.home", ".")).getAbsolutePath)

    //补充存储参数
    storageParams = Map(
      HdfsStorageInfo.CONNECT_PATH -> storagePath,
      FileSystemStorageInfo.STORAGE_PATH -> new Path(storagePath).toUri.getPath)

    storageParams = storageParams ++ Map(AtlasStorageInfo.STORAGE_CONF_DIR -> configPath)
    true
  }
}
