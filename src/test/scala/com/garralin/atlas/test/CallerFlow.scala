/*
 * Plays the calling platform for the tests. The constructor picks the first
 * AbstractVectorDataParams and AtlasDataStore service that canProcess the params, splits the url
 * into a dataset name and url params, and connects the store, so building a CallerFlow already
 * opens a connection. Each method passes its params through the matching dataParams extract method
 * before calling the store: create, write (partition, writeCreate per partition, afterWrite),
 * getSchema, and read (partition, query, afterRead).
 */
package com.garralin.atlas.test

import java.util.ServiceLoader

import com.garralin.atlas.data.common.data.{AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.dataset.AtlasDataSet
import com.garralin.atlas.data.common.storage.AtlasDataParams
import com.garralin.atlas.dataset.vector.common.{AbstractVectorDataParams, AtlasVectorDataSet, AtlasVectorSchema}
import com.garralin.atlas.dataset.vector.statistic.AtlasVectorResultMetadata
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}

import scala.collection.JavaConverters._

/**
 * 测试中扮演调用平台，按DESIGN中的调用流程驱动插件
 */
case class CallerFlow(format: String, url: String, extra: Map[String, String] = Map.empty) {
  /**
   * format and url are added after extra, so they override the same keys in extra.
   */
  val params: Map[String, String] = extra + (AtlasDataStore.DATA_STORE_FORMAT -> format, AtlasDataParams.DATA_URL -> url)
  val dataParams: AbstractVectorDataParams =
    // get throws NoSuchElementException when no service on the classpath accepts the params.
    ServiceLoader.load(classOf[AbstractVectorDataParams]).asScala.find(_.canProcess(params)).get
  val (name: AtlasDataName, urlParams: Map[String, String]) = dataParams.extractUrlParams(params)
  val store: AtlasDataStore = ServiceLoader.load(classOf[AtlasDataStore]).asScala.find(_.canProcess(params)).get
  store.connect(dataParams.extractConnectParams(urlParams))

  def storageInfo = store.atlasStorageInfo

  def schema(sft: SimpleFeatureType): AtlasVectorSchema = {
    val avs = new AtlasVectorSchema(name)
    avs.setSimpleFeatureType(sft)
    avs
  }

  def create(avs: AtlasVectorSchema, createParams: Map[String, String] = Map.empty): Unit =
    store.createSchema(name, avs, dataParams.extractCreateSchemaParams(urlParams ++ createParams))

  /**
   * 每组要素写入一个分区，合并各分区的结果元数据后afterWrite
   */
  def write(avs: AtlasVectorSchema, partitions: Seq[Seq[SimpleFeature]]): Unit = {
    val dataSet = new AtlasDataSet[AnyRef, AnyRef, SimpleFeature] {
      override def partition(params: Map[String, String], partitionNum: Int): Seq[Map[String, String]] =
        // Yields one param map per feature group, with PARTITION_ID 0 to n-1. partitionNum is
        // ignored.
        partitions.indices.map(i => params + (AtlasVectorDataSet.PARTITION_ID -> i.toString))

      override def clearTempData(): Unit = {}
    }
    val dao = storageInfo.getAtlasDataSetWriteDao(name, avs, avs)
    // zip pairs the dao's partitions with the groups in order, so any surplus on either side is
    // dropped.
    val metas = dao.partition(dataSet, dataParams.extractWriteParams(urlParams)).zip(partitions).map {
      case (p, features) => dao.writeCreate(features.iterator, p).asInstanceOf[AtlasVectorResultMetadata]
    }
    // reduce throws on an empty list. Envelopes are unioned, counts add up (2 and 3 give 5), the
    // larger dimension is kept and the geometry classes are merged.
    val merged = metas.reduce { (a, b) =>
      val env = new org.locationtech.jts.geom.Envelope(a.envelope())
      env.expandToInclude(b.envelope())
      AtlasVectorResultMetadata(true, env, a.count() + b.count(), math.max(a.dimension(), b.dimension()),
        AtlasVectorResultMetadata.mergeGeometryClass(b.geoByte(), a.geoByte()))
    }
    dao.afterWrite(dataSet, merged)
  }

  def getSchema(schemaParams: Map[String, String] = Map.empty): AtlasVectorSchema =
    storageInfo.getSchema(name, name, dataParams.extractGetSchemaParams(urlParams ++ schemaParams)).asInstanceOf[AtlasVectorSchema]

  /**
   * @param queryParams 交给partition的查询参数，如过滤条件
   * @return 每个分区读出的要素
   */
  def read(schema: AtlasVectorSchema, queryParams: Map[String, String] = Map.empty): Seq[Seq[SimpleFeature]] = {
    val readParams = dataParams.extractReadParams(urlParams)
    val dao = storageInfo.getAtlasDataSetReadDao(schema, readParams)
    // toList forces every partition's query before afterRead runs. The dataset and context
    // arguments are passed as null.
    val result = dao.partition(null, readParams ++ queryParams).toSeq.map(p => dao.query[AnyRef, AnyRef, SimpleFeature](null, p).toList)
    dao.afterRead()
    result
  }
}
