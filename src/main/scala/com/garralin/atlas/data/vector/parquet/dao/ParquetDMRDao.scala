/*
 * Reads features from Parquet files under a file-system storage path. partition lists the .parquet
 * files in the dataset's directory and returns one parameter map per file, carrying the CQL filter
 * and that file's path. query takes one such map, opens a reader through the abstract
 * getParquetReader and wraps it in a closeable iterator that can rebuild each feature through a
 * schema transform. A system property decides whether results stream or are first read fully into
 * memory. The FileSystemStorageInfo self-type supplies path merging, listing and the separator.
 */
package com.garralin.atlas.data.vector.parquet.dao

import com.garralin.atlas.common.collection.CloseableIterator
import com.garralin.atlas.common.config.AtlasSystemProperties.SystemProperty
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.common.`with`.WithClose
import com.garralin.atlas.data.common.data.{AtlasDataModelRDao, AtlasDataName}
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.vector.common.feature.sf.{NoTransform, SimpleFeatureBuilderUtils, Transform}
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.index.common.AtlasIndex
import org.apache.commons.lang3.StringUtils
import org.apache.parquet.hadoop.ParquetReader
import org.opengis.feature.simple.SimpleFeature
import org.opengis.filter.Filter

import scala.collection.JavaConverters._
import scala.util.Try
import scala.util.control.NonFatal

abstract class ParquetDMRDao[F](storageParams: Map[String, String]) extends AtlasDataModelRDao with LazyLogging {
  this:FileSystemStorageInfo[F]=>

  val atlasVectorSchema = aSchema.asInstanceOf[AtlasVectorSchema]
  val storagePath:String = _getStoragePath(storageParams)

  /**
   * Read once per instance and false when the property gives no value, in which case query buffers
   * a whole file before returning.
   */
  val STREAM_READ: Boolean = SystemProperty("atlas.data.read.stream").toBoolean.getOrElse(false)

  override def query[Q, R, T](atlasIndex: AtlasIndex[Q, R], params: Map[String, String]): Iterator[T] = {
    val cql =  params.getOrElse(AtlasVectorSchema.SCHEMA_FILTER_CQL,null)
    val oSft = atlasVectorSchema.getSimpleFeatureTypes.head
    val transform = Transform.getTransform(oSft, atlasVectorSchema)
    val isTransform = !transform.isInstanceOf[NoTransform]
    val sfb = SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(atlasVectorSchema)
    // Looked up without a default, so a missing key throws; query expects a map built by
    // partition.
    val partitionFilePath = params(ParquetDMRDao.PARTITION_FILE_PATH)
    val reader = getParquetReader(partitionFilePath,cql)

    //gtf将不执行
    val gtFilter: Option[Filter] = None
    val gtf: Filter = gtFilter.orNull

    val iterator = new CloseableIterator[SimpleFeature] {

      // Holds the feature fetched by hasNext until next takes it, so repeated hasNext calls
      // consume no extra records.
      private var staged: SimpleFeature = _

      override def close(): Unit = Try(reader.close())

      override def hasNext: Boolean = {
        if (staged != null) {
          return true
        }
        var read: SimpleFeature = null
        do {
          read = try {
            reader.read()
          } catch {
            // A read failure is logged, the reader closed and the error rethrown, so a partly read
            // file is not taken for its whole content.
            case NonFatal(e) =>
              logger.error(s"Error reading file '$partitionFilePath'", e)
              close()
              throw e
          }
          // A null read marks the end of the file; closing here releases the reader even when the
          // caller never calls close.
          if (read == null) {
            close()
            return false
          }
        } while (gtf != null && !gtf.evaluate(read))

        if (isTransform) {
          // The transformed feature is rebuilt from the original attributes but keeps the original
          // ID.
          staged = SimpleFeatureBuilderUtils.createSimpleFeature(sfb,transform.eval(read.getAttributes.asScala),read.getID)
        } else {
          staged = read
        }
        true
      }

      // Does not call hasNext itself, so calling next without a true hasNext first returns null.
      override def next(): SimpleFeature = {
        val res = staged
        staged = null
        res
      }
    }
    val result = if (STREAM_READ) {
      iterator
    } else {
      // Otherwise every feature of the file is drained into an array, so the caller iterates over
      // memory rather than an open reader.
      WithClose(iterator)(_.toArray).iterator
    }
    // The cast is unchecked; callers must take T as SimpleFeature or a supertype.
    result.asInstanceOf[Iterator[T]]
  }

  protected def getParquetReader(partitionFilePath: String, cql: String):ParquetReader[SimpleFeature]

  override def partition[Q, R](atlasIndex: AtlasIndex[Q, R], params: Map[String, String]): Array[Map[String, String]] = {
    val cql =  params.getOrElse(AtlasVectorSchema.SCHEMA_FILTER_CQL,null)
    val storageName = atlasVectorSchema.getOriginDataName

    val dataNameSchema = getDataSetSchemaPath(storagePath, storageName)
    val parquetDirPath = this._mergePath(dataNameSchema, storageName.localName)
    // Only entries whose path ends in .parquet are kept, and each one becomes a separate partition
    // sharing the same CQL.
    this._listFile(parquetDirPath).map(this._getPath).filter(filePath => StringUtils.endsWith(filePath, ".parquet")).map { filePath =>
      Map(
        AtlasVectorSchema.SCHEMA_FILTER_CQL -> cql,
        ParquetDMRDao.PARTITION_FILE_PATH -> filePath
      )
    }

  }

  /**
   * With storagePath "/" and namespace "ns" the result is "/ns"; with "/data" it is "/data", the
   * separator, then "ns". An empty namespace leaves storagePath unchanged.
   */
  private def getDataSetSchemaPath(storagePath: String, storageName: AtlasDataName): String = {
    var datasetSchemaPath = storagePath
    if (StringUtils.isNotEmpty(storageName.nameSpace)) {
      if (StringUtils.equals(datasetSchemaPath, "/")) datasetSchemaPath += storageName.nameSpace
      else datasetSchemaPath = datasetSchemaPath + _separatorChar + storageName.nameSpace
    }
    datasetSchemaPath
  }

  /**
   * Clears the schema's data name, feature types and user data, so this must run only after every
   * query and partition call that relies on them.
   */
  override def afterRead(): Unit = {
    atlasVectorSchema.setOriginDataName(null)
    atlasVectorSchema.setSimpleFeatureTypes(null)
    atlasVectorSchema.getSimpleFeatureType.getUserData.clear()
  }

}

object ParquetDMRDao{
  val PARTITION_FILE_PATH: String = "parquet.partition.file.path"
}
