/*
 * Builds an ORC writer that targets a temporary directory on the local file system for one
 * dataset. getTmpDirOrcWriter adds the namespace, if there is one, to the configured storage path.
 * It then appends a dot-prefixed directory named after the local name and a suffixed subdirectory,
 * and opens a SimpleFeatureOrcWriter there.
 */
package com.garralin.atlas.data.vector.orc.fs.dao

import java.io.File

import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.vector.orc.dao.OrcDMWDao
import com.garralin.data.vector.orc.common.SimpleFeatureOrcWriter
import org.apache.commons.lang3.StringUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path

class OrcDMFsWDao(override var storageDataName: AtlasDataName,
                  override var storageSchema: AtlasSchema,
                  override var createSchema: AtlasSchema,
                  storageParams: Map[String, String])
  extends OrcDMWDao[File](storageParams) with FsStorageInfo {

  override protected def getTmpDirOrcWriter(pathSuffix: String): SimpleFeatureOrcWriter = {
    var datasetSchemaPath = _getStoragePath(storageParams)
    // Adds one separator only when the path lacks a trailing one. An empty namespace leaves the
    // path unchanged.
    if (StringUtils.isNotEmpty(storageDataName.nameSpace)) {
      datasetSchemaPath = datasetSchemaPath +
        (if (StringUtils.endsWith(datasetSchemaPath, _separatorChar.toString)) "" else _separatorChar.toString) +
        storageDataName.nameSpace
    }
    val tmpDir = "file://" + new Path(_mergePath(datasetSchemaPath, Seq(
      "." + storageDataName.localName,
      storageDataName.localName + "-" + pathSuffix))).toUri.toString

    // Each call builds a separate writer with a new default Hadoop Configuration.
    SimpleFeatureOrcWriter.build(createVectorSchema, new Path(tmpDir), new Configuration())
  }

  /**
   * This class keeps no reference to the writers it builds, so there is nothing here to release.
   */
  override protected def close(): Unit = {

  }
}
