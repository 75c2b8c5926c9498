/*
 * Writes ORC data to HDFS through a writer aimed at a hidden temporary directory under the
 * dataset's storage path. The writer's configuration gets fs.defaultFS from the connect path. The
 * FileSystem is created lazily and cached in fs, and close releases it.
 */
package com.garralin.atlas.data.vector.orc.hdfs.dao

import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.hdfs.fs.FileSystemFactory
import com.garralin.atlas.data.storage.filesystem.hdfs.storage.HdfsStorageInfo
import com.garralin.atlas.data.vector.orc.dao.OrcDMWDao
import com.garralin.data.vector.orc.common.SimpleFeatureOrcWriter
import org.apache.commons.lang3.StringUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}

import scala.util.Try

class OrcDMHdfsWDao(override var storageDataName: AtlasDataName,
                    override var storageSchema: AtlasSchema,
                    override var createSchema: AtlasSchema,
                    storageParams: Map[String, String]) extends OrcDMWDao[Path](storageParams) with HdfsStorageInfo {
  var fs:FileSystem =_

  override protected def getTmpDirOrcWriter(pathSuffix: String): SimpleFeatureOrcWriter = {
    // Start from the storage root and add a non-empty namespace as one more segment with exactly
    // one separator. For example, /data or /data/ with namespace ns both give /data/ns.
    var datasetSchemaPath = _getStoragePath(storageParams)
    if (StringUtils.isNotEmpty(storageDataName.nameSpace)){
      datasetSchemaPath += (if (StringUtils.endsWith(datasetSchemaPath, _separatorChar.toString)) ""
      else _separatorChar.toString)+storageDataName.nameSpace
    }
    // The extra segments are a dot-prefixed directory named after the local name and a child named
    // localName-suffix. For example, local name roads with suffix 3 gives .roads and roads-3.
    val tmpDir = _mergePath(datasetSchemaPath,
      s".${storageDataName.localName}",
      s"${storageDataName.localName}-$pathSuffix"
    )

    val configuration: Configuration = FileSystemFactory.getConfiguration(storageParams)
    val connectPath = storageParams(HdfsStorageInfo.CONNECT_PATH)
    val connectUrl = new Path(connectPath).toUri
    val fsDefaultValue = "hdfs://" + connectUrl.getHost + (if (connectUrl.getPort != -1) ":" + connectUrl.getPort else "")
    configuration.set("fs.defaultFS", fsDefaultValue)
    //创建orc writer
    SimpleFeatureOrcWriter.build(createVectorSchema,
      new Path(fsDefaultValue+tmpDir),
      configuration)
  }

  /**
   * Created once from storageParams on first call, then the cached instance is returned.
   */
  override def _getFileSystem: FileSystem = {
    if (fs == null) {
      val pathString = storageParams(HdfsStorageInfo.CONNECT_PATH)
      fs = FileSystemFactory.newInstance(storageParams)
    }

    fs
  }

  /**
   * Try catches any exception from closing and discards it, so close does not throw; nothing is
   * done when fs was never created.
   */
  override protected def close(): Unit = {
    if (fs != null) {
      Try {
        fs.close()
      }
    }
  }
}
