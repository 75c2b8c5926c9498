/*
 * Reads ORC data from the local file system for one partition file. It takes the stored feature
 * type, a type carrying the filter fields and an optional filter. It builds a Hadoop Configuration
 * whose default file system points at the dataset path under the file scheme, then lets
 * SimpleFeatureOrcReader open the file and return a feature iterator.
 */
package com.garralin.atlas.data.vector.orc.fs.dao

import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.vector.orc.dao.OrcDMRDao
import com.garralin.data.vector.orc.common.{SimpleFeatureOrcReader, SimpleFeatureOrcReaderIterator}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.opengis.feature.simple.SimpleFeatureType
import org.opengis.filter.Filter

import java.io.File

/**
 * 文件系统orc格式数据读取实现类
 *
 * @param aSchema       图层SCHEMA
 * @param storageParams 文件ORC路径等信息
 */
class OrcDMFsRDao(override var aSchema: AtlasSchema,
                  storageParams: Map[String, String])
  extends OrcDMRDao[File](storageParams) with FsStorageInfo {

  /**
   * 获取遍历orc文件的迭代器
   *
   * @param rawSft             数据存储SimpleFeatureType
   * @param avs               包含过滤字段SimpleFeatureType
   * @param partitionFilePath 待读取orc文件
   * @param gtFilter          相交过滤条件
   */
  override protected def getOrcReaderIterator(rawSft: SimpleFeatureType,
                                              avs: SimpleFeatureType,
                                              partitionFilePath: String,
                                              gtFilter: Option[Filter]): SimpleFeatureOrcReaderIterator = {
    val path = new Path(partitionFilePath)
    val configuration = new Configuration()
    // The dataset path is read from the storageParams given at construction through the
    // FsStorageInfo helper.
    val datasetSchemaPath = _getStoragePath(storageParams)

    val connectUrl = new Path(datasetSchemaPath).toUri
    val fsDefaultValue = connectUrl.toString
    configuration.set("fs.defaultFS", s"file://${fsDefaultValue}")

    // The filter is passed through unchanged, so when it is None no filter is applied here.
    SimpleFeatureOrcReader.getIterator(
      rawSft,
      avs,
      configuration,
      path,
      gtFilter
    )
  }
}
