package com.garralin.atlas.data.vector.parquet.fs.dao

import java.io.File

import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.vector.parquet.dao.ParquetDMRDao
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.data.vector.parquet.common.SimpleFeatureParquetReader
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.parquet.hadoop.ParquetReader
import org.opengis.feature.simple.SimpleFeature

class ParquetDMFsRDao(override var aSchema: AtlasSchema, storageParams: Map[String, String]) extends ParquetDMRDao[File](storageParams) with FsStorageInfo {
  override protected def getParquetReader(partitionFilePath: String, cql: String): ParquetReader[SimpleFeature] = {
    val path: Path = new Path(partitionFilePath)

    val configuration = new Configuration()
    // The dataset root comes from the constructor's storage parameters, read through the
    // file-system helper.
    val datasetSchemaPath = _getStoragePath(storageParams)
    val connectUrl = new Path(datasetSchemaPath).toUri
    val fsDefaultValue = connectUrl.toString
    configuration.set("fs.defaultFS", "file://" + fsDefaultValue)
    SimpleFeatureParquetReader.build(aSchema.asInstanceOf[AtlasVectorSchema], path, configuration)
  }
}
