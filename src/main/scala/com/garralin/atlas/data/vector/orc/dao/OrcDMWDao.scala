/*
 * Writes streamed vector features into ORC files and records a summary of what was written. Each
 * incoming feature is converted from the storage schema to the create schema when the two differ,
 * then passed to an ORC writer opened per partition name. While writing, the code tracks the
 * feature count, the combined envelope, the merged geometry class and the highest geometry
 * dimension. afterWrite stores that summary as a JSON metadata file inside the dot-prefixed
 * dataset directory and moves that directory to its final name. Subclasses supply the storage
 * operations through the self-type, plus temporary writer creation and close.
 */
package com.garralin.atlas.data.vector.orc.dao

import com.garralin.atlas.common.io.RichStandardOutput
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.common.data.{AtlasDataModelWDao, AtlasDataName}
import com.garralin.atlas.data.common.dataset.{AtlasDataSet, AtlasResultMetadata}
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.vector.common.envelope.RichEnvelope
import com.garralin.atlas.data.vector.common.feature.sf.{NoTransform, SimpleFeatureBuilderUtils, Transform}
import com.garralin.atlas.data.vector.common.feature.sft.RichSimpleFeatureType
import com.garralin.atlas.data.vector.orc.storage.common.OrcStorageInfo
import com.garralin.atlas.dataset.vector.common.{AtlasVectorSchema, AtlasVectorSchemas}
import com.garralin.atlas.dataset.vector.common.AtlasVectorDataSet.RichAtlasVectorDataSetParams
import com.garralin.atlas.dataset.vector.statistic.AtlasVectorResultMetadata
import com.garralin.atlas.index.common.AtlasIndex
import com.garralin.data.vector.orc.common.SimpleFeatureOrcWriter
import org.apache.commons.lang3.StringUtils
import org.geotools.feature.simple.SimpleFeatureBuilder
import org.locationtech.jts.geom.Envelope

import scala.collection.JavaConverters._
import scala.collection.mutable
import org.json4s.DefaultFormats
import org.json4s.jackson.Serialization

import scala.collection.mutable.{HashMap => MHashMap}
import scala.util.Try

/**
 * storageParams is used only to resolve the storage root path and to open the metadata output
 * stream.
 */
abstract class OrcDMWDao[F](storageParams: Map[String, String]) extends AtlasDataModelWDao with LazyLogging {
  self: FileSystemStorageInfo[F] =>
  // 存储的时候schema，有可能是解析数据集给出的，转换一手
  val storageVectorSchema: AtlasVectorSchema = storageSchema.asInstanceOf[AtlasVectorSchema]
  val createVectorSchema: AtlasVectorSchema = createSchema.asInstanceOf[AtlasVectorSchema]

  /**
   * Index updates are accepted and ignored.
   */
  override def updateIndex[Q, R](atlasIndex: AtlasIndex[Q, R]): Unit = {}

  override def writeCreate[T](data: Iterator[T], params: Map[String, String]): AtlasResultMetadata = {
    write(data, params, isAppend = false)
  }

  override def writeAppend[T](data: Iterator[T], params: Map[String, String]): AtlasResultMetadata = {
    write(data, params, isAppend = true)
  }

  private def write[T](data: Iterator[T], params: Map[String, String], isAppend: Boolean): AtlasResultMetadata = {
    // An empty iterator returns the initial metadata without opening any writer or file.
    if (!data.hasNext) return AtlasVectorResultMetadata.getInitMetadata
    // 仅在需要转换时创建
    lazy val builder: SimpleFeatureBuilder = SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(createVectorSchema)
    val fileExtension = ".orc"
    val transform: Transform = Transform.getTransform(storageVectorSchema, createVectorSchema)
    val isTransform: Boolean = transform match {
      case notTransform: NoTransform => false
      case _ => true
    }
    // Holds one writer per partition name; the finally block below closes every writer it holds.
    val writerCache = new mutable.HashMap[String, SimpleFeatureOrcWriter]()

    try {
      var n : Int = 0
      val env = new Envelope()
      // A dim of -1 means no geometry has been seen yet; every non-null geometry raises it to at
      // least its own dimension.
      var dim = -1
      var geoByte :Byte = 0
      while (data.hasNext) {
        var sf = data.next().asInstanceOf[org.opengis.feature.simple.SimpleFeature]
        if (isTransform) {
          val values = sf.getAttributes.asScala
          val nValues = transform.eval(values)
          // 重新构建SimpleFeature
          sf = SimpleFeatureBuilderUtils.createSimpleFeature(builder, nValues, sf.getID)
        }
        // A feature without a geometry adds a null envelope, which leaves the range unchanged.
        val sfEnv = Option(sf.getDefaultGeometry.asInstanceOf[org.locationtech.jts.geom.Geometry]).map(_.getEnvelopeInternal).getOrElse(new Envelope())
        // The partition id is read from params for every feature and fails if it is absent.
        val partitionName = params.getPartitionId.get

        val pathSuffix = s"$partitionName$fileExtension"
        // The writer is opened on first use, so partition "3" writes to a temporary "3.orc".
        val orcWriter = writerCache.getOrElseUpdate(partitionName, {
          getTmpDirOrcWriter(pathSuffix)
        })
        orcWriter.write(sf)
        n = n + 1
        env.expandToInclude(sfEnv)
        // Geometry class bits of each feature are merged into one byte for the whole batch.
        geoByte = AtlasVectorResultMetadata.mergeGeometryClass(AtlasVectorResultMetadata.getGeoType(sf.getDefaultGeometry.asInstanceOf[org.locationtech.jts.geom.Geometry]), geoByte)
        Option(sf.getDefaultGeometry.asInstanceOf[org.locationtech.jts.geom.Geometry]).foreach(g => dim = Math.max(dim, g.getDimension))
      }
      logger.info(s"写入${n}条数据!")
      AtlasVectorResultMetadata(true, env, n, dim, geoByte)
    } finally {
      // Each close is wrapped in Try so one failing writer does not stop the rest from closing.
      // The first close error is then rethrown, so a file that was not completely written is not
      // reported as written.
      writerCache.values.map(orcWriter => Try(orcWriter.close())).foreach(_.get)
    }
  }

  protected def getTmpDirOrcWriter(pathSuffix: String): SimpleFeatureOrcWriter

  /**
   * 自定义并行写入分区
   */
  override def partition[Q, R, T](dataSet: AtlasDataSet[Q, R, T], partitionParam: Map[String, String]): Seq[Map[String, String]] = {
    // On a key clash, the dataset's partition values replace those from partitionParam, because
    // the right side of ++ wins.
    val resultParams = dataSet.partition(Map.empty, -1)
    resultParams.map(partitionParam ++ _)
  }

  /**
   * Steps run in order: metadata goes into the hidden "." directory, which is then renamed. close
   * always runs, but temp data is cleared only if both steps succeed.
   */
  override def afterWrite[Q, R, T](dataSet: AtlasDataSet[Q, R, T], resultMetadata: AtlasResultMetadata): Unit = {
    try {
      writeMetadata(resultMetadata)
      _move(_mergePath(getDataSetSchemaPath(storageDataName), "." + storageDataName.localName), _mergePath(getDataSetSchemaPath(storageDataName), storageDataName.localName))
    } finally {
      //资源关闭
      close()
    }
    if (dataSet != null) {
      // clearTempData
      dataSet.clearTempData()
    }
  }

  /**
   * Adds the namespace to the storage root: root "/" with "ns" gives "/ns", root "/data" gives
   * "/data" plus the separator plus "ns". An empty namespace returns the root unchanged.
   */
  def getDataSetSchemaPath(storageName: AtlasDataName): String = {
    var datasetSchemaPath = _getStoragePath(storageParams)
    if (StringUtils.isNotEmpty(storageName.nameSpace)) {
      if (StringUtils.equals(datasetSchemaPath, "/"))
        datasetSchemaPath = s"$datasetSchemaPath${storageName.nameSpace}"
      else
        datasetSchemaPath = s"$datasetSchemaPath${_separatorChar}${storageName.nameSpace}"
    }
    datasetSchemaPath
  }

  /**
   * 写入元数据文件：数量、范围、几何类型、几何维度
   * 范围：创建图层没要素时范围是空，只有等到追加或创建才有范围值
   */
  private def writeMetadata(arm: AtlasResultMetadata): Unit = {
    //元数据文件
    val dataNameSchema: String = getDataSetSchemaPath(storageDataName)
    // The metadata file is written inside the hidden directory so it moves together with the data.
    val metadataPath = _mergePath(dataNameSchema, "." + storageDataName.localName, OrcStorageInfo.OrcMetadata)
    //元数据获取
    val nCount: Long = arm.asInstanceOf[AtlasVectorResultMetadata].count
    val nRange: org.locationtech.jts.geom.Envelope = arm.asInstanceOf[AtlasVectorResultMetadata].envelope
    val nDataName: AtlasDataName = new AtlasDataName(storageDataName.nameSpace, storageDataName.localName)
    val nAvs: AtlasVectorSchema = new AtlasVectorSchema(nDataName)
    nAvs.setSimpleFeatureType(createVectorSchema)
    nAvs.setCount(nCount)
    // An empty or null envelope leaves the range unset, as happens when a layer is created with no
    // features.
    if (null != nRange && !nRange.isNull) nAvs.setRange(RichEnvelope(nRange).toGeometry)
    var nDimension = arm.asInstanceOf[AtlasVectorResultMetadata].dimension
    var geoType = arm.asInstanceOf[AtlasVectorResultMetadata].geoByte
    // When no geometry class was recorded, the dimension is used instead: dimension 1 gives 2, and
    // -1 (no geometry) gives 0.
    if (geoType == 0) geoType = (nDimension + 1).toByte
    nAvs.setGeometryType(geoType)
    //几何维度
    nDimension = nDimension << 2
    if (nAvs.getGeometryDimension.isDefined) nDimension = Math.max(nDimension, nAvs.getGeometryDimension.get)
    nAvs.setGeometryDimension(nDimension)

    val metadata: mutable.Map[String, AnyRef] = new MHashMap[String, Object]()
    // The JSON holds one key whose value is the encoded schema string.
    metadata.put(OrcStorageInfo.OrcAvsSpec, AtlasVectorSchemas.encode(nAvs))

    //写入元数据文件
    implicit val formats: DefaultFormats.type = DefaultFormats
    val metadataStr = Serialization.write(metadata)
    val standardOutput = _getStandardOutput(metadataPath, storageParams)
    // The stream is closed even if writing fails.
    try {
      standardOutput.writeString(metadataStr)
    } finally {
      standardOutput.closeStream()
    }
  }

  /**
   * Releases the subclass's resources; afterWrite calls it whether or not writing the metadata
   * succeeded.
   */
  protected def close(): Unit
}
