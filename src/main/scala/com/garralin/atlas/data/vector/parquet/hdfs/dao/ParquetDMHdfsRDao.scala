/*
 * Opens Parquet partition files on HDFS as SimpleFeature readers. getParquetReader builds a Hadoop
 * configuration from the storage parameters, points fs.defaultFS at the connect path's host and
 * port, and passes the path and schema to SimpleFeatureParquetReader. _getFileSystem creates one
 * FileSystem per instance on first use and caches it.
 */
package com.garralin.atlas.data.vector.parquet.hdfs.dao

import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.hdfs.fs.FileSystemFactory
import com.garralin.atlas.data.storage.filesystem.hdfs.storage.HdfsStorageInfo
import com.garralin.atlas.data.vector.parquet.dao.ParquetDMRDao
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.data.vector.parquet.common.SimpleFeatureParquetReader
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.parquet.hadoop.ParquetReader
import org.opengis.feature.simple.SimpleFeature

/**
 * aSchema must be an AtlasVectorSchema by read time, since getParquetReader casts it and would
 * throw ClassCastException otherwise.
 */
class ParquetDMHdfsRDao(override var aSchema: AtlasSchema, storageParams: Map[String, String]) extends ParquetDMRDao[Path](storageParams) with HdfsStorageInfo {
  /**
   * Stays null until the first _getFileSystem call.
   */
  var fs: FileSystem = null

  override protected def getParquetReader(partitionFilePath: String,cql:String): ParquetReader[SimpleFeature] = {
    val path = new Path(partitionFilePath)
    val configuration = FileSystemFactory.getConfiguration(storageParams)

    // point fs.defaultFS at the host and port of the connect path
    val connectPath = storageParams(HdfsStorageInfo.CONNECT_PATH)
    val connectUrl = new Path(connectPath).toUri
    val fsDefaultValue = "hdfs://" + connectUrl.getHost + (if (connectUrl.getPort != -1) ":" + connectUrl.getPort
    else "")
    configuration.set("fs.defaultFS", fsDefaultValue)

    SimpleFeatureParquetReader.build(aSchema.asInstanceOf[AtlasVectorSchema], path, configuration)
  }

  override def _getFileSystem: FileSystem = {
    if (fs == null) {
      val pathString = storageParams(HdfsStorageInfo.CONNECT_PATH)
      // Created only when fs is still null, so later calls reuse the same instance.
      fs = FileSystemFactory.newInstance(storageParams)
    }
    fs
  }
}
