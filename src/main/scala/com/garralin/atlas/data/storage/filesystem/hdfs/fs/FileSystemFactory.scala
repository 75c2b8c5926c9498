/*
 * Builds the Hadoop Configuration and FileSystem used by the HDFS backend, optionally layering
 * *-site.xml files from a configured directory over the defaults.
 */
package com.garralin.atlas.data.storage.filesystem.hdfs.fs

import java.io.File

import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.storage.filesystem.hdfs.storage.HdfsStorageInfo
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}

object FileSystemFactory {
  /**
   * 加载配置目录中的 *-site.xml
   */
  def getConfiguration(params: Map[String, String]): Configuration = {
    val configuration = new Configuration()
    // A missing or non-directory configuration path leaves the default configuration unchanged.
    params.get(AtlasStorageInfo.STORAGE_CONF_DIR).map(new File(_)).filter(_.isDirectory).foreach { dir =>
      // Files are added in name order; Hadoop lets a later resource override an earlier one for
      // non-final properties.
      dir.listFiles().filter(_.getName.endsWith("-site.xml")).sortBy(_.getName)
        .foreach(file => configuration.addResource(new Path(file.toURI)))
    }
    configuration
  }

  /**
   * 为连接路径新建文件系统实例，由调用方关闭
   */
  def newInstance(params: Map[String, String]): FileSystem =
    // Throws NoSuchElementException when the connect path key is absent. newInstance bypasses
    // Hadoop's FileSystem cache, so each call yields an instance the caller must close.
    FileSystem.newInstance(new Path(params(HdfsStorageInfo.CONNECT_PATH)).toUri, getConfiguration(params))
}
