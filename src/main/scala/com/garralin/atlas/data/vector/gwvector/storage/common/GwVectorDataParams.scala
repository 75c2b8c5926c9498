/*
 * Turns user parameters into the subsets needed for connecting, reading, creating schemas and
 * writing to a gw vector store. It also parses a data URL into a namespace-qualified data name.
 * Index parameters are restricted to the XZ2 spatial index, which is the default when none is
 * given. canProcess matches a store only by its format value, compared case-insensitively.
 */
package com.garralin.atlas.data.vector.gwvector.storage.common

import com.garralin.atlas.common.error.{NotFoundException, NotMatchException, NotSupportException}
import com.garralin.atlas.common.params.AtlasParams
import com.garralin.atlas.data.common.data.{AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.storage.{AtlasDataParams, AtlasStorageInfo}
import com.garralin.atlas.data.common.storage.AtlasDataParams.RichDataParams
import com.garralin.atlas.data.vector.gw.datastore.GwVectorAtlasDataStore
import com.garralin.atlas.data.vector.gwvector.storage.common.GwVectorDataParams.NOSQL_PATTERN
import com.garralin.atlas.dataset.vector.common.AbstractVectorDataParams
import com.garralin.atlas.index.vector.common.geomesa.IndexKeySpaceFactory
import com.garralin.atlas.index.vector.common.geomesa.xz2.XZ2IndexKeySpaceFactory
import org.apache.commons.lang3.StringUtils

import java.util.regex.Pattern

class GwVectorDataParams extends AbstractVectorDataParams {
  /**
   * Schema lookup needs no extra parameters, so an empty map is returned whatever is passed in.
   */
  override protected def _extractGetSchemaParams(params: Map[String, String]): Map[String, String] = {
    Map()
  }

  override protected def _extractCreateSchemaParams(params: Map[String, String]): Map[String, String] = {
    extraIndexParams(params)
  }

  override protected def _extractWriteParams(params: Map[String, String]): Map[String, String] = {
    extraIndexParams(params)
  }

  /**
   * With no spatial key the XZ2 index is assumed; any other named index throws
   * NotSupportException. Only the index type and the XZ2 level entry are returned.
   */
  private def extraIndexParams(params: Map[String, String]): Map[String, String] = {
    val map = scala.collection.mutable.HashMap[String, String]()
    //空间索引类型
    val xz2IndexKey = params.getOrElse(IndexKeySpaceFactory.SPATIAL_KEY, XZ2IndexKeySpaceFactory.NAME)
    xz2IndexKey match {
      case XZ2IndexKeySpaceFactory.NAME =>
        //空间索引
        map.put(IndexKeySpaceFactory.SPATIAL_KEY, XZ2IndexKeySpaceFactory.NAME)
        //网格划分分辨率
        AtlasParams.putOrConfigValue(params, XZ2IndexKeySpaceFactory.XZ2_LEVEL,
          map, XZ2IndexKeySpaceFactory.XZ2_LEVEL)
        map.toMap
      case _ =>
        throw NotSupportException("不支持当前空间索引类型:" + xz2IndexKey)
    }
  }

  /**
   * 抽取数据路径中的参数
   *
   * @param params 数据路径
   * @return 数据名称，其他参数
   */
  override def extractUrlParams(params: Map[String, String]): (AtlasDataName, Map[String, String]) = {
    val dataUrl = params.getDataUrl
    val matcher = NOSQL_PATTERN.matcher(dataUrl)
    //解析关于矢量的所有信息
    if (matcher.find()) {
      if (matcher.groupCount() == 14) {
        val storageClass = matcher.group(1)
        val nameSpace0 = matcher.group(9)
        val localName = matcher.group(10)

        val nameSpace = if (StringUtils.isBlank(nameSpace0)) {
          ""
        } else {
          nameSpace0
        }
        (AtlasDataName(nameSpace, localName.toLowerCase),
          params ++ Map(
            AtlasStorageInfo.STORAGE_FORMAT -> storageClass,
            AtlasStorageInfo.STORAGE_PATH -> dataUrl
          ))
      } else {
        throw NotMatchException("请检查数据路径，数据路径部分参数有缺失!")
      }
    } else {
      throw NotFoundException("输入的数据库路径不符合规范!")
    }
  }

  override def canProcess(dataStoreFormat: Map[String, String]): Boolean = {
    // A missing format key yields false instead of throwing.
    dataStoreFormat.get(AtlasDataStore.DATA_STORE_FORMAT).exists(format => {
      GwVectorAtlasDataStore.GW_VECTOR_STORAGE_FORMAT.equalsIgnoreCase(format)
    })
  }

  /**
   * 用于connectDataStore接口获取指定数据存储的DataStore的参数
   *
   * @param params 输入参数
   * @return datastore参数
   */
  override def extractConnectParams(params: Map[String, String]): Map[String, String] = {
    // Only format, path and an optional config directory are passed on to the connection; all
    // other keys are dropped.
    val map = scala.collection.mutable.HashMap[String, String]()
    AtlasParams.putNotNullValue(params, AtlasStorageInfo.STORAGE_FORMAT,
      map, AtlasStorageInfo.STORAGE_FORMAT)
    AtlasParams.putNotNullValue(params, AtlasStorageInfo.STORAGE_PATH,
      map, AtlasStorageInfo.STORAGE_PATH)

    //config
    AtlasParams.putIfExist(params, AtlasStorageInfo.STORAGE_CONF_DIR,
      map, AtlasStorageInfo.STORAGE_CONF_DIR)
    map.toMap
  }

  /**
   * Reading keeps just the partition mode and its parameters, each copied only when present.
   */
  override def extractReadParams(params: Map[String, String]): Map[String, String] = {
    val map = scala.collection.mutable.HashMap[String, String]()
    //数据集分区读取模式
    AtlasParams.putIfExist(params, AtlasDataParams.ATLAS_PARTITION_MODE,
      map, AtlasDataParams.ATLAS_PARTITION_MODE)
    AtlasParams.putIfExist(params, AtlasDataParams.ATLAS_PARTITION_PARAMS,
      map, AtlasDataParams.ATLAS_PARTITION_PARAMS)
    map.toMap
  }
}

object GwVectorDataParams {
  /**
   * Group 1 is the scheme, group 9 the directories before the last slash, and group 10 the last
   * path segment before any query string.
   */
  val NOSQL_PATTERN: Pattern = Pattern.compile(
    "^(.*?)://((.*?)/(.*)@)?(.*?)((/((.*)/)?(((.*?)\\.)?(.*?)))(\\?.*|$))")
}
