/*
 * Picks an ORC data-model DAO factory through Java's ServiceLoader by asking each registered
 * implementation whether it handles a given storage type.
 */
package com.garralin.atlas.data.vector.orc.dao

import java.util.ServiceLoader

import com.garralin.atlas.common.error.NotFoundException
import com.garralin.atlas.data.common.data.AtlasDataModelDaoFactory

import scala.collection.JavaConverters._

trait OrcDMDaoFacotry extends AtlasDataModelDaoFactory {
  /**
   * 检查是否能够进行该类型存储源的处理
   *
   * @param storage 存储类型
   */
  def canProcess(storage: String): Boolean
}

object OrcDMDaoFacotry {
  /**
   * 获取处理对象矢量数据的工厂类
   * @param storage 矢量类型
   * @return
   */
  def getDao(storage: String): OrcDMDaoFacotry = {
    val factories: ServiceLoader[OrcDMDaoFacotry] = ServiceLoader.load(classOf[OrcDMDaoFacotry])
    // find stops at the first factory, in ServiceLoader iteration order, whose canProcess returns
    // true; when several match, only that one is used.
    val factoryOpt: Option[OrcDMDaoFacotry] = factories.iterator().asScala.find(_.canProcess(storage))

    // When no factory matches, a NotFoundException is thrown rather than returning null.
    factoryOpt.getOrElse(
      throw  NotFoundException(s"无法通过spi获取数据操作工厂类!")
    )
  }
}
