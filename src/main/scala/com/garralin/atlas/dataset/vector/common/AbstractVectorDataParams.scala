/*
 * Base class for format-specific parameter extractors: each public extract method keeps the common
 * keys and appends what the format adds through its protected hook.
 */
package com.garralin.atlas.dataset.vector.common

import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.storage.AtlasStorageInfo

/**
 * 矢量数据参数抽取，由调用平台通过ServiceLoader按canProcess选取
 */
abstract class AbstractVectorDataParams {
  /**
   * @return (数据集名称, 存储参数)
   */
  def extractUrlParams(params: Map[String, String]): (AtlasDataName, Map[String, String])

  def extractConnectParams(params: Map[String, String]): Map[String, String]

  def extractReadParams(params: Map[String, String]): Map[String, String]

  def canProcess(params: Map[String, String]): Boolean

  protected def _extractGetSchemaParams(params: Map[String, String]): Map[String, String]

  protected def _extractCreateSchemaParams(params: Map[String, String]): Map[String, String]

  protected def _extractWriteParams(params: Map[String, String]): Map[String, String]

  /**
   * 过滤条件与选中列，加上格式自身的参数
   */
  def extractGetSchemaParams(params: Map[String, String]): Map[String, String] =
    // filterKeys gives a lazy view, so toMap copies it; for {filter cql, select columns, host}
    // only the first two survive, and hook entries appended after them can override them.
    params.filterKeys(Set(AtlasVectorSchema.SCHEMA_FILTER_CQL, AtlasVectorSchema.SCHEMA_SELECT_COLUMNS)).toMap ++
      _extractGetSchemaParams(params)

  /**
   * 追加与强制写入，加上格式自身的参数
   */
  def extractCreateSchemaParams(params: Map[String, String]): Map[String, String] =
    // The same pattern applies here with the append and force-write keys.
    params.filterKeys(Set(AtlasStorageInfo.STORAGE_IS_APPEND, AtlasStorageInfo.STORAGE_WRITE_FORCE)).toMap ++
      _extractCreateSchemaParams(params)

  def extractWriteParams(params: Map[String, String]): Map[String, String] = _extractWriteParams(params)
}
