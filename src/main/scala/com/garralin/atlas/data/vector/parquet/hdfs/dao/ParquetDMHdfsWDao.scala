/*
 * Writes SimpleFeature records to Parquet files on HDFS inside a dot-prefixed directory under the
 * storage path. getTmpDirParquetWriter derives that directory from the storage path, an optional
 * namespace, the local name and a caller suffix. It then sets fs.defaultFS from the connect path
 * and builds a writer using createSchema. _getFileSystem lazily caches a FileSystem, and close()
 * releases it.
 */
package com.garralin.atlas.data.vector.parquet.hdfs.dao

import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.hdfs.fs.FileSystemFactory
import com.garralin.atlas.data.storage.filesystem.hdfs.storage.HdfsStorageInfo
import com.garralin.atlas.data.vector.parquet.dao.ParquetDMWDao
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.data.vector.parquet.common.SimpleFeatureParquetWriter
import org.apache.commons.lang3.StringUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.apache.parquet.hadoop.ParquetWriter
import org.opengis.feature.simple.SimpleFeature

import scala.util.Try

class ParquetDMHdfsWDao(override var storageDataName: AtlasDataName,override var storageSchema: AtlasSchema,override var createSchema: AtlasSchema, storageParams: Map[String, String]) extends ParquetDMWDao[Path](storageParams) with HdfsStorageInfo {
  var fs: FileSystem = null

  override protected def getTmpDirParquetWriter(pathSuffix: String): ParquetWriter[SimpleFeature] = {
    var datasetSchemaPath = _getStoragePath(storageParams)
    // The namespace is appended only when non-empty, and a separator is inserted only if the path
    // does not already end with one.
    if (StringUtils.isNotEmpty(storageDataName.nameSpace)) {
      datasetSchemaPath = datasetSchemaPath + (if (StringUtils.endsWith(datasetSchemaPath, _separatorChar + "")) ""
      else _separatorChar) + storageDataName.nameSpace
    }
    // For storage path /root, namespace ns, local name roads and suffix 3, with '/' as the
    // separator, this merges /root/ns, .roads and roads-3.
    val tmpDir = _mergePath(datasetSchemaPath, "." + storageDataName.localName, storageDataName.localName + "-" + pathSuffix)
    val configuration: Configuration = FileSystemFactory.getConfiguration(storageParams)

    // point fs.defaultFS at the host and port of the connect path
    val connectPath = storageParams(HdfsStorageInfo.CONNECT_PATH)
    val connectUrl = new Path(connectPath).toUri
    // Same derivation as the reader: hdfs scheme, the connect path's host, and the port only when
    // getPort is not -1.
    val fsDefaultValue = "hdfs://" + connectUrl.getHost + (if (connectUrl.getPort != -1) ":" + connectUrl.getPort
    else "")
    configuration.set("fs.defaultFS", fsDefaultValue)

    // Files are written with createSchema, not storageSchema, which must be an AtlasVectorSchema
    // for the cast to succeed.
    SimpleFeatureParquetWriter.builder(createSchema.asInstanceOf[AtlasVectorSchema], new Path(tmpDir), configuration)
      .build()
  }

  override def _getFileSystem: FileSystem = {
    if (fs == null) {
      val pathString = storageParams(HdfsStorageInfo.CONNECT_PATH)
      // Only built while fs is null, so every later call returns this cached instance until close.
      fs = FileSystemFactory.newInstance(storageParams)
    }
    fs
  }

  override protected def close(): Unit = {
    if (fs != null) {
      // Try swallows any exception from closing, and nothing is done when no FileSystem was ever
      // created.
      Try(fs.close())
    }
  }
}
