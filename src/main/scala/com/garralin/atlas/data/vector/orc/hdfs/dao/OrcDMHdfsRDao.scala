/*
 * Reads ORC partition files from HDFS. For each partition file it builds a Hadoop Configuration
 * from the storage parameters, sets fs.defaultFS from the host and port of the connect path, and
 * passes it to the shared ORC reader to get a filtered feature iterator. The FileSystem is created
 * on first request and then reused from the fs field.
 */
package com.garralin.atlas.data.vector.orc.hdfs.dao

import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.hdfs.fs.FileSystemFactory
import com.garralin.atlas.data.storage.filesystem.hdfs.storage.HdfsStorageInfo
import com.garralin.atlas.data.vector.orc.dao.OrcDMRDao
import com.garralin.data.vector.orc.common.{SimpleFeatureOrcReader, SimpleFeatureOrcReaderIterator}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.{FileSystem, Path}
import org.opengis.feature.simple.SimpleFeatureType
import org.opengis.filter.Filter

class OrcDMHdfsRDao(override var aSchema: AtlasSchema,
                    storageParams: Map[String, String]) extends OrcDMRDao[Path](storageParams) with HdfsStorageInfo{
  /**
   * Null until _getFileSystem first runs; afterwards it holds the one instance this DAO returns.
   */
  var fs:FileSystem =_

  override protected def getOrcReaderIterator(rawSft: SimpleFeatureType,
                                              avs: SimpleFeatureType,
                                              partitionFilePath: String,
                                              gtFilter: Option[Filter]): SimpleFeatureOrcReaderIterator = {
    //获取partition path，用于加载orc
    val path = new Path(partitionFilePath)
    val configuration: Configuration = FileSystemFactory.getConfiguration(storageParams)
    // Map apply throws NoSuchElementException if the connect path key is missing.
    val connectPath = storageParams(HdfsStorageInfo.CONNECT_PATH)
    val connectUrl = new Path(connectPath).toUri
    val fsDefaultValue = "hdfs://" + connectUrl.getHost + (if(connectUrl.getPort != -1) ":" + connectUrl.getPort else "")
    configuration.set("fs.defaultFS", fsDefaultValue)

    SimpleFeatureOrcReader.getIterator(rawSft, avs, configuration, path, gtFilter)
  }

  override def _getFileSystem: FileSystem = {
    // The factory is called only while fs is null, so later calls return the cached instance.
    if(fs == null) {
      val pathString = storageParams(HdfsStorageInfo.CONNECT_PATH)
      fs = FileSystemFactory.newInstance(storageParams)
    }

    fs
  }

}
