/*
 * Writes features into Parquet files through writers that subclasses supply, then records a
 * metadata file and moves the result into place. writeCreate and writeAppend both go through
 * write. write converts each feature to the create schema when the two schemas differ, and sends
 * it to a writer keyed by partition id. While it does so, it keeps the row count, the envelope,
 * the largest geometry dimension and a merged geometry type. afterWrite then writes that metadata
 * as JSON into the hidden "." + localName directory, moves that directory to localName, and calls
 * close. The self-type requires a FileSystemStorageInfo, which supplies paths, moves and output
 * streams.
 */
package com.garralin.atlas.data.vector.parquet.dao

import com.garralin.atlas.common.io.RichStandardOutput
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.common.data.{AtlasDataModelWDao, AtlasDataName}
import com.garralin.atlas.data.common.dataset.{AtlasDataSet, AtlasResultMetadata}
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.vector.common.envelope.RichEnvelope
import com.garralin.atlas.data.vector.common.feature.sf.{NoTransform, SimpleFeatureBuilderUtils, Transform}
import com.garralin.atlas.data.vector.common.feature.sft.RichSimpleFeatureType
import com.garralin.atlas.data.vector.parquet.storage.common.ParquetStorageInfo
import com.garralin.atlas.dataset.vector.common.{AtlasVectorDataSet, AtlasVectorSchema, AtlasVectorSchemas}
import com.garralin.atlas.dataset.vector.statistic.AtlasVectorResultMetadata
import com.garralin.atlas.index.common.AtlasIndex
import org.apache.commons.lang3.StringUtils
import org.apache.parquet.hadoop.ParquetWriter
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization
import org.locationtech.jts.geom.Envelope
import org.opengis.feature.simple.SimpleFeature

import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.util.Try

abstract class ParquetDMWDao[F](storageParams: Map[String, String])
    extends AtlasDataModelWDao
    with LazyLogging {

  this: FileSystemStorageInfo[F] =>
  /**
   * Both schemas are read once, when the object is built, and are cast to vector schemas; any
   * other schema kind fails with ClassCastException.
   */
  val storageVectorSchema =
    storageSchema().asInstanceOf[AtlasVectorSchema]
  val createVectorSchema =
    createSchema().asInstanceOf[AtlasVectorSchema]

  override def writeAppend[T](
      data: Iterator[T],
      params: Map[String, String]): AtlasResultMetadata = {
    write(data, params, true)
  }

  override def updateIndex[Q, R](atlasIndex: AtlasIndex[Q, R]): Unit = {}

  override def writeCreate[T](
      data: Iterator[T],
      params: Map[String, String]): AtlasResultMetadata = {
    write(data, params, false)
  }

  private def write[T](
      data: Iterator[T],
      params: Map[String, String],
      isAppend: Boolean): AtlasResultMetadata = {
    if (data.hasNext) {
      // Lazy, so the builder is created only when a transform actually rebuilds features.
      lazy val sfBuilder =
        SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(createVectorSchema)

      val fileExtension = ".parquet"

      val transform =
        Transform.getTransform(storageVectorSchema, createVectorSchema)
      // A NoTransform means the storage and create schemas match, so features are written as they
      // arrive.
      val isTransform = transform match {
        case _: NoTransform => false
        case _              => true
      }

      // Writers are cached by partition name. The name comes from params alone, so every row of
      // one call goes to the same writer.
      val writerCache = new mutable.HashMap[String, ParquetWriter[SimpleFeature]]()
      try {
        var n = 0
        var envelope = new Envelope()
        // A dimension of -1 and a geoType of 0 mean that no geometry has been seen yet. An input
        // whose geometries are all null keeps both values.
        var dimension = -1
        var geoType: Byte = 0
        //按行读取
        while (data.hasNext) {
          var sf = data.next().asInstanceOf[SimpleFeature]
          if (isTransform) {
            val values = sf.getAttributes.asScala
            val nValues = transform.eval(values)
            sf = SimpleFeatureBuilderUtils.createSimpleFeature(
              sfBuilder,
              nValues,
              sf.getID)
          }

          // A feature without a default geometry adds a null envelope, which leaves the range
          // unchanged.
          val sfEnv = Option(sf.getDefaultGeometry.asInstanceOf[org.locationtech.jts.geom.Geometry]).map(_.getEnvelopeInternal).getOrElse(new Envelope())
          val partitionName = AtlasVectorDataSet.RichAtlasVectorDataSetParams(params).getPartitionId.get
          val pathSuffix = partitionName + fileExtension
          // The file name is the partition name plus ".parquet"; for example, partition "p0" gives
          // "p0.parquet".
          val parquetWriter = writerCache.getOrElseUpdate(partitionName, getTmpDirParquetWriter(pathSuffix))
          parquetWriter.write(sf)

          n = n + 1
          envelope.expandToInclude(sfEnv)
          // Folds each row's geometry type code into the running code, starting from 0.
          geoType = AtlasVectorResultMetadata.mergeGeometryClass(
            AtlasVectorResultMetadata.getGeoType(
              sf.getDefaultGeometry.asInstanceOf[
                org.locationtech.jts.geom.Geometry]),
            geoType)
          Option(sf.getDefaultGeometry.asInstanceOf[org.locationtech.jts.geom.Geometry])
            .foreach(geometry => dimension = Math.max(dimension, geometry.getDimension))
        }
        logger.info(s"写入${n}条数据!")
        AtlasVectorResultMetadata(true, envelope, n, dimension, geoType)
      } finally {
        // Try keeps one failing close from skipping the remaining writers; the first close error
        // is then rethrown, so a file that was not completely written is not reported as written.
        writerCache.values.map(w => Try(w.close())).foreach(_.get)
      }
    }
    else{
      // An empty iterator opens no writers and returns the initial metadata.
      AtlasVectorResultMetadata.getInitMetadata
    }
  }

  /**
   * Subclasses open a writer for a file whose name ends with pathSuffix, inside their temporary
   * directory.
   */
  protected def getTmpDirParquetWriter(pathSuffix: String): ParquetWriter[SimpleFeature]

  override def partition[Q, R, T](
      dataSet: AtlasDataSet[Q, R, T],
      partitionParam: Map[String, String]): Seq[Map[String, String]] = {
    // The data set is partitioned with empty parameters and -1. partitionParam is then merged into
    // each result, and the result's own entries win when keys clash.
    val resultParams = dataSet.partition(Map.empty[String, String], -1)
    resultParams.map(x => {
      partitionParam ++ x
    })
  }

  /**
   * If writing metadata or the move throws, close still runs, but the exception then leaves the
   * method, so clearTempData is skipped.
   */
  override def afterWrite[Q, R, T](dataSet: AtlasDataSet[Q, R, T], resultMetadata: AtlasResultMetadata): Unit = {
    try {
      writeMetadata(resultMetadata)
      //数据+元数据迁移
      _move(_mergePath(getDataSetSchemaPath(storageDataName),
        "." + storageDataName.localName),
        _mergePath(getDataSetSchemaPath(storageDataName),
          storageDataName.localName))
    } finally {
      close()
    }
    //迁移完毕后，清空临时数据
    if (dataSet != null) {
      dataSet.clearTempData()
    }
  }

  /**
   * With no namespace, the storage path is returned as it is. With namespace "ns", a root "/"
   * gives "/ns", while "/data" gives "/data", the separator, then "ns".
   */
  def getDataSetSchemaPath(storageName: AtlasDataName): String = {
    var datasetSchemaPath = _getStoragePath(storageParams)
    if (StringUtils.isNotEmpty(storageName.nameSpace)) {
      if (StringUtils.equals(datasetSchemaPath, "/")) {
        datasetSchemaPath = datasetSchemaPath + storageName.nameSpace
      } else {
        datasetSchemaPath = datasetSchemaPath + _separatorChar + storageName.nameSpace
      }
    }
    datasetSchemaPath
  }

  private def writeMetadata(
      arm: AtlasResultMetadata): Unit = {
    val dataNameSchema = getDataSetSchemaPath(storageDataName)
    val metadataPath =
      // The metadata sits inside the hidden "." + localName directory, which afterWrite later
      // moves to the visible name.
      _mergePath(dataNameSchema,
        "." + storageDataName.localName,
        ParquetStorageInfo.ParquetMetadata)
    val nCount = arm.asInstanceOf[AtlasVectorResultMetadata].count
    val nRange = arm.asInstanceOf[AtlasVectorResultMetadata].envelope
    val nDataName = new AtlasDataName(
      storageDataName.nameSpace,
      storageDataName.localName)
    val nAvs = new AtlasVectorSchema(nDataName)
    nAvs.setSimpleFeatureType(createVectorSchema)
    nAvs.setCount(nCount)
    if (null != nRange && !nRange.isNull) {
      nAvs.setRange(RichEnvelope(nRange).toGeometry)
    }
    var nDimension = arm.asInstanceOf[AtlasVectorResultMetadata].dimension
    var geoType = arm.asInstanceOf[AtlasVectorResultMetadata].geoByte
    // When no type was merged (0), the code falls back to dimension + 1. For example, lines of
    // dimension 1 give 2, and no geometry (-1) gives 0.
    if (geoType == 0) geoType = (nDimension + 1).toByte
    nAvs.setGeometryType(geoType)
    //统一缩放4倍
    nDimension = nDimension << 2
    // If the schema already reports a dimension, the larger of the two values is kept.
    if (nAvs.getGeometryDimension.isDefined) {
      nDimension = Math.max(nDimension, nAvs.getGeometryDimension.get)
    }
    nAvs.setGeometryDimension(nDimension)

    //写入元数据
    val metadata = new mutable.HashMap[String, String]()
    // The map holds a single entry, the encoded schema, which json4s serializes as one JSON
    // object.
    metadata.put(ParquetStorageInfo.ParquetAvsSpec,
      AtlasVectorSchemas.encode(nAvs))

    implicit val formats: DefaultFormats.type = DefaultFormats
    val metadataStr = Serialization.write(metadata)
    val standardOutput = this._getStandardOutput(metadataPath, storageParams)
    try {
      standardOutput.writeString(metadataStr)
    } finally {
      // The stream is closed even when writeString fails.
      standardOutput.closeStream()
    }
  }

  protected def close(): Unit
}
