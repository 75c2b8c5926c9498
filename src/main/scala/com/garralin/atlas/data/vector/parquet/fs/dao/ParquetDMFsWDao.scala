/*
 * Creates Parquet writers for a local file-system store. Each writer targets a temporary file
 * inside a dot-prefixed directory named after the data's local name. That directory sits under the
 * storage root, which is extended by the namespace when one is set. Closing this DAO releases
 * nothing.
 */
package com.garralin.atlas.data.vector.parquet.fs.dao

import java.io.File

import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.vector.parquet.dao.ParquetDMWDao
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.data.vector.parquet.common.{SimpleFeatureParquetWriter}
import org.apache.commons.lang3.StringUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.parquet.hadoop.ParquetWriter
import org.opengis.feature.simple.SimpleFeature

class ParquetDMFsWDao(var storageDataName: AtlasDataName,
                      var storageSchema: AtlasSchema,
                      var createSchema: AtlasSchema,
                      storageParams: Map[String, String])
  extends ParquetDMWDao[File](storageParams) with FsStorageInfo {
  override protected def getTmpDirParquetWriter(pathSuffix: String): ParquetWriter[SimpleFeature] = {
    var datasetSchemaPath = _getStoragePath(storageParams)
    if (StringUtils.isNotEmpty(storageDataName.nameSpace)) {
      val separator =
        // Appends the namespace with exactly one separator between it and the root, whether or not
        // the root already ends with the separator.
        if (StringUtils.endsWith(datasetSchemaPath, _separatorChar.toString))
          ""
        else
          _separatorChar
      datasetSchemaPath += separator + storageDataName.nameSpace
    }

    //默认文件系统指向本地数据路径
    val configuration = new Configuration()
    val connectUrl = new Path(datasetSchemaPath).toUri
    val fsDefaultValue = "file://" + connectUrl.toString
    configuration.set("fs.defaultFS", fsDefaultValue)

    // With local name "roads" and suffix "0", the segments ".roads" and "roads-0" are merged under
    // the schema path.
    val tmpDir ="file://" + new Path(_mergePath(datasetSchemaPath,
      Seq("." + storageDataName.localName, s"${storageDataName.localName}-$pathSuffix"))).toUri.toString

    // The cast requires createSchema to be an AtlasVectorSchema, otherwise this throws
    // ClassCastException.
    SimpleFeatureParquetWriter.builder(createSchema.asInstanceOf[AtlasVectorSchema], new Path(tmpDir), configuration).build()
  }

  override protected def close(): Unit = {
  }

}
