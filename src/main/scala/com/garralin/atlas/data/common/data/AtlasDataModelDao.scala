/*
 * Declares the serializable DAO contracts through which stored data sets are read and written.
 * Reads call partition for one parameter map per partition and then call query on each map, with
 * afterRead called once all partitions are done. Writes call partition with a caller's
 * AtlasDataSet, write each resulting map with writeCreate or writeAppend, and pass the returned
 * AtlasResultMetadata to afterWrite. A factory builds both DAO kinds from a schema and storage
 * parameters.
 */
package com.garralin.atlas.data.common.data

import com.garralin.atlas.data.common.dataset.{AtlasDataSet, AtlasResultMetadata}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.index.common.AtlasIndex

/**
 * 数据模型操作接口
 */
trait AtlasDataModelDao extends Serializable

object AtlasDataModelDao {
  /**
   * Parameter key for a data task id.
   */
  val DATA_TASK_ID = "atlas.data.task.id"
}

/**
 * 数据读取接口：先partition得到每个分区的参数，再按分区query
 */
trait AtlasDataModelRDao extends AtlasDataModelDao {
  def aSchema: AtlasSchema

  /**
   * Paired with the getter so that callers can assign aSchema as if it were a field.
   */
  def aSchema_=(schema: AtlasSchema): Unit

  /**
   * The params are one of the maps returned by partition.
   */
  def query[Q, R, T](atlasIndex: AtlasIndex[Q, R], params: Map[String, String]): Iterator[T]

  def partition[Q, R](atlasIndex: AtlasIndex[Q, R], params: Map[String, String]): Array[Map[String, String]]

  /**
   * 后置操作：在所有分区查询完成后调用
   */
  def afterRead(): Unit
}

/**
 * 数据写入接口：按partition给出的每个分区参数写入，最后afterWrite
 */
trait AtlasDataModelWDao extends AtlasDataModelDao {
  def storageDataName: AtlasDataName

  def storageDataName_=(name: AtlasDataName): Unit

  def storageSchema(): AtlasSchema

  def storageSchema_=(schema: AtlasSchema): Unit

  def createSchema(): AtlasSchema

  def createSchema_=(schema: AtlasSchema): Unit

  /**
   * Returns the metadata that the caller then passes to afterWrite.
   */
  def writeCreate[T](data: Iterator[T], params: Map[String, String]): AtlasResultMetadata

  def writeAppend[T](data: Iterator[T], params: Map[String, String]): AtlasResultMetadata

  def updateIndex[Q, R](atlasIndex: AtlasIndex[Q, R]): Unit

  /**
   * Turns the caller's data set into one parameter map per partition to write.
   */
  def partition[Q, R, T](dataSet: AtlasDataSet[Q, R, T], partitionParam: Map[String, String]): Seq[Map[String, String]]

  def afterWrite[Q, R, T](dataSet: AtlasDataSet[Q, R, T], resultMetadata: AtlasResultMetadata): Unit
}

/**
 * 数据模型操作工厂
 */
trait AtlasDataModelDaoFactory {
  def createDMRDao[F](atlasSchema: AtlasSchema, storageParams: Map[String, String]): AtlasDataModelRDao

  def createDMWDao[F](storageName: AtlasDataName, atlasVectorSchema: AtlasSchema, createSchema: AtlasSchema,
                      storageParams: Map[String, String]): AtlasDataModelWDao

  /**
   * Decides, from the parameters alone, whether this factory applies.
   */
  def globalCanProcess(params: Map[String, String]): Boolean
}
