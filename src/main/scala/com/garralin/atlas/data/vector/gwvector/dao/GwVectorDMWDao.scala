/*
 * Writes a stream of vector features into a pooled writer and reports the extent, count, geometry
 * dimension and geometry class of what was written. Both write modes funnel into one private loop,
 * which may remap each feature from the stored schema to the creation schema. It then builds an
 * index key, a 32-byte envelope and a Kryo payload per feature and hands the three arrays to a
 * cache that is flushed once at the end. The pool, cache, schema and metadata hooks come from the
 * NoSqlStorageInfo self-type, so any concrete subclass must mix it in.
 */
package com.garralin.atlas.data.vector.gwvector.dao

import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.common.data.{AtlasDataModelWDao, AtlasDataName}
import com.garralin.atlas.data.common.dataset.{AtlasDataSet, AtlasResultMetadata}
import com.garralin.atlas.data.storage.nosql.common.NoSqlStorageInfo
import com.garralin.atlas.data.vector.common.feature.sf._
import com.garralin.atlas.data.vector.serialization.kryo.KryoFeatureSerializer
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.dataset.vector.statistic.AtlasVectorResultMetadata
import com.garralin.atlas.index.common.AtlasIndex
import com.garralin.atlas.index.vector.common.geomesa.IndexKeySpaceFactory
import org.geotools.feature.simple.SimpleFeatureBuilder
import org.locationtech.jts.geom.Envelope
import org.opengis.feature.simple.SimpleFeature

import java.nio.ByteBuffer
import scala.collection.JavaConverters.asScalaBufferConverter

abstract class GwVectorDMWDao[WRITER, READER](storageParams: Map[String, String])
  extends AtlasDataModelWDao with LazyLogging {
  this: NoSqlStorageInfo[WRITER, READER] =>
  /**
   * Both casts run at construction, so a schema that is not an AtlasVectorSchema fails when the
   * DAO is built rather than on the first write.
   */
  val storageVectorSchema: AtlasVectorSchema = storageSchema.asInstanceOf[AtlasVectorSchema]
  val createVectorSchema: AtlasVectorSchema = createSchema.asInstanceOf[AtlasVectorSchema]

  //追加写模式
  override def writeAppend[T](data: Iterator[T], params: Map[String, String]): AtlasResultMetadata = {
    write(data, params, isAppend = true)
  }

  //重建索引
  override def updateIndex[Q, R](atlasIndex: AtlasIndex[Q, R]): Unit = {
  }

  //覆盖写模式
  override def writeCreate[T](data: Iterator[T], params: Map[String, String]): AtlasResultMetadata = {
    write(data, params, isAppend = false)
  }

  /**
   * 写入数据集
   *
   * @param data   数据集
   * @param params 自定义参数
   * @return 元数据
   */
  private def write[T](data: Iterator[T],
                       params: Map[String, String],
                       isAppend: Boolean): AtlasResultMetadata = {
    //还未处理追加写，需要汇总追加的累计数据量
    if (data.hasNext) {
      // Lazy, so the builder is only made when a transform actually rewrites features.
      lazy val sfBuilder: SimpleFeatureBuilder = SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(createVectorSchema)
      val (datasourceId, instance) = _getWriteInstanceFromPool(storageParams, storageDataName)
      val transform = Transform.getTransform(storageVectorSchema, createVectorSchema)
      // A NoTransform means the incoming features already fit the creation schema and are written
      // as-is.
      val isTransform = transform match {
        case _: NoTransform => false
        case _ => true
      }

      // The finally block returns the writer to the pool even if indexing, serialization or
      // caching throws.
      try {
        //创建索引键空间
        val keyIndexSpace = IndexKeySpaceFactory(params).createKeyIndexSpace(createVectorSchema, params)
        //写数据
        val serializer = KryoFeatureSerializer(createVectorSchema)
        var n: Int = 0
        val envelope = new Envelope()
        // Starts below every JTS dimension, so the first geometry raises it: points (0) plus
        // polygons (2) end at 2.
        var dimension = -1
        // Seed value that each feature's geometry class is merged into.
        var geoType: Byte = 0
        while (data.hasNext) {
          // Every element must be a SimpleFeature, or the cast throws here.
          var sf = data.next().asInstanceOf[SimpleFeature]
          if (isTransform) {
            val values = sf.getAttributes.asScala
            val nValues = transform.eval(values)
            //注意重置fid
            sf = SimpleFeatureBuilderUtils.createSimpleFeature(sfBuilder, nValues, sf.getID)
          }

          val sfEnv = sf.getDefaultGeometry.asInstanceOf[org.locationtech.jts.geom.Geometry].getEnvelopeInternal
          // Four doubles fill exactly 32 bytes, in the order minX, maxX, minY, maxY; a point at
          // (3,4) gives 3,3,4,4.
          val sfEnvBytes = ByteBuffer.allocate(32)
            .putDouble(sfEnv.getMinX).putDouble(sfEnv.getMaxX)
            .putDouble(sfEnv.getMinY).putDouble(sfEnv.getMaxY).array()

          val keyArray = keyIndexSpace.getIndexKey(sf)
          val dataArray = serializer.serialize(sf)

          // Each record is the triple key, envelope, payload, held in the cache until the flush
          // below.
          _writeCacheData(instance, Array(keyArray, sfEnvBytes, dataArray))
          n += 1
          envelope.expandToInclude(sfEnv)

          //统计字段
          geoType = AtlasVectorResultMetadata.mergeGeometryClass(
            AtlasVectorResultMetadata.getGeoType(
              sf.getDefaultGeometry.asInstanceOf[org.locationtech.jts.geom.Geometry]), geoType)
          dimension = Math.max(dimension,
            sf.getDefaultGeometry.asInstanceOf[org.locationtech.jts.geom.Geometry].getDimension)
        }

        logger.info("写入" + n + "条数据!")
        // Flushing must happen before the result is built and before the finally block closes the
        // instance.
        _flushCacheData(instance)
        AtlasVectorResultMetadata(true,
          envelope,
          n,
          dimension,
          geoType)
      } finally {
        //关闭连接
        _closeWriterInstance(datasourceId, instance)
      }
    } else {
      // An empty iterator never borrows a writer and reports the initial metadata.
      AtlasVectorResultMetadata.getInitMetadata
    }
  }

  override def partition[Q, R, T](dataSet: AtlasDataSet[Q, R, T],
                                  partitionParam: Map[String, String]): Seq[Map[String, String]] = {
    // Each partition map is appended after partitionParam, so on duplicate keys the partition's
    // value wins.
    dataSet.partition(Map(), -1).map(x => partitionParam ++ x)
  }

  override def afterWrite[Q, R, T](dataSet: AtlasDataSet[Q, R, T],
                                   resultMetadata: AtlasResultMetadata): Unit = {
    // Metadata is saved before temp data is cleared; a null dataSet only skips the clearing.
    _updateMetadataByNewConnection(storageDataName, resultMetadata)
    if (dataSet != null) {
      dataSet.clearTempData()
    }
  }

  /**
   * Implementations save the result metadata over their own connection, separate from the pooled
   * writer that write has already closed.
   */
  def _updateMetadataByNewConnection(name: AtlasDataName,
                                     metadata: AtlasResultMetadata): Unit
}
