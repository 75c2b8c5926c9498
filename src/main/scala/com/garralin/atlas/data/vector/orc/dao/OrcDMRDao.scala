/*
 * Reads vector features stored as ORC files on a file system. partition lists the .orc files under
 * the data set directory and builds one parameter map per file. query runs once for each such map
 * and opens a reader on that one file. afterRead clears the schema state that both methods read,
 * so it must run after the last query.
 */
package com.garralin.atlas.data.vector.orc.dao

import com.garralin.atlas.common.config.AtlasSystemProperties.SystemProperty
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.common.`with`.WithClose
import com.garralin.atlas.data.common.data.{AtlasDataModelRDao, AtlasDataName}
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.index.common.AtlasIndex
import com.garralin.data.vector.orc.common.SimpleFeatureOrcReaderIterator
import org.apache.commons.lang3.StringUtils
import org.opengis.feature.simple.SimpleFeatureType
import org.opengis.filter.Filter

//数据表操作工具抽象类
abstract class OrcDMRDao[F](storageParams: Map[String, String])
  extends AtlasDataModelRDao
    with LazyLogging{
  // Every concrete class must also be a FileSystemStorageInfo[F], which supplies the path helpers
  // used below.
  self: FileSystemStorageInfo[F] =>

  /**
   * The cast throws at construction if the schema is not a vector schema.
   */
  val atlasVectorSchema: AtlasVectorSchema = aSchema.asInstanceOf[AtlasVectorSchema]

  val storagePath: String = _getStoragePath(storageParams)

  /**
   * Comes from the system property atlas.data.read.stream and falls back to false when it gives no
   * value.
   */
  val STREAM_READ: Boolean = SystemProperty("atlas.data.read.stream").toBoolean.getOrElse(false)

  // 打开单个orc分区文件的读取迭代器
  protected def getOrcReaderIterator(rawSft: SimpleFeatureType,
                                     avs: SimpleFeatureType,
                                     partitionFilePath: String,
                                     gtFilter: Option[Filter]): SimpleFeatureOrcReaderIterator

  /**
   * 取当前的全部数据，返回全部
   *
   * @param atlasIndex 查询参数
   * @return
   */
  override def query[Q, R, T](atlasIndex: AtlasIndex[Q, R], params: Map[String, String]): Iterator[T] = {
    //获取过滤条件
    val cql = params.getOrElse(AtlasVectorSchema.SCHEMA_FILTER_CQL, null)
    // Only the first feature type is used as the raw type, so an empty list throws here.
    val oSft = atlasVectorSchema.getSimpleFeatureTypes.head

    // The path is put there by partition; a map without it throws NoSuchElementException.
    val partitionFilePath: String = params(OrcDMRDao.PARTITION_FILE_PATH)
    // In streaming mode the reader is returned open and read lazily by the caller. Otherwise every
    // feature is copied into an array inside WithClose, so the returned iterator no longer depends
    // on the reader.
    if (STREAM_READ) {
      val gtFilter: Option[Filter] = None
      val sfOrcIterator = getOrcReaderIterator(oSft, atlasVectorSchema, partitionFilePath, gtFilter)
      sfOrcIterator.asInstanceOf[Iterator[T]]
    } else {
      val simpleFeatures = WithClose(getOrcReaderIterator(oSft, atlasVectorSchema, partitionFilePath, None))(_.toArray).iterator
      simpleFeatures.asInstanceOf[Iterator[T]]
    }
  }

  /*
   将矢量文件切分，每一个矢量文件产生一个任务进行读取
  */
  override def partition[Q, R](atlasIndex: AtlasIndex[Q, R], params: Map[String, String]): Array[Map[String, String]] = {
    //获取过滤条件
    val cql = params.getOrElse(AtlasVectorSchema.SCHEMA_FILTER_CQL, null)
    val storageName = atlasVectorSchema.getOriginDataName()
    //取数据集的上层目录
    val dataNameSchema = getDataSetSchemaPath(storagePath, storageName)

    // Files are looked up in a directory named after the data's local name, inside the schema
    // path.
    val orcDirPath = _mergePath(dataNameSchema, storageName.localName)
    // Only paths ending in .orc are kept, and each becomes one task map with the filter and the
    // file path. An empty directory yields no partitions.
    _listFile(orcDirPath)
      .map(file => _getPath(file)).filter(filePath => StringUtils.endsWith(filePath, ".orc"))
      .map(filePath => Map(
        AtlasVectorSchema.SCHEMA_FILTER_CQL -> cql,
        OrcDMRDao.PARTITION_FILE_PATH -> filePath)
      )
  }

  /**
   * With storagePath "/" and nameSpace "ns" the result is "/ns". With "/data" the result is
   * "/data", the separator char, then "ns". A null or empty nameSpace leaves storagePath
   * unchanged.
   */
  private def getDataSetSchemaPath(storagePath:String, storageName:AtlasDataName): String ={
    var datasetSchemaPath= storagePath
    if(StringUtils.isNotEmpty(storageName.nameSpace)) {
      if(StringUtils.equals(datasetSchemaPath, "/")) {
        datasetSchemaPath = datasetSchemaPath + storageName.nameSpace
      } else {
        datasetSchemaPath = datasetSchemaPath + _separatorChar + storageName.nameSpace
      }
    }

    datasetSchemaPath
  }

  /**
   * 后置操作：在所有分区查询完成后调用
   */
  override def afterRead(): Unit = {
    // After this, the schema no longer holds the origin name and feature types that partition and
    // query read.
    atlasVectorSchema.setOriginDataName(null)
    atlasVectorSchema.setSimpleFeatureTypes(null)
    atlasVectorSchema.getSimpleFeatureType.getUserData.clear()
  }
}

object OrcDMRDao {
  /**
   * Key under which partition stores each file path and from which query reads it back.
   */
  val PARTITION_FILE_PATH = "orc.partition.file.path"
}
