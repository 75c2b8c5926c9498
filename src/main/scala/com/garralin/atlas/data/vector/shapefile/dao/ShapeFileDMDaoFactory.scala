/*
 * Finds the DAO factory for a storage type through Java's ServiceLoader, returning the first
 * registered implementation whose canProcess accepts the type and throwing NotFoundException when
 * none does.
 */
package com.garralin.atlas.data.vector.shapefile.dao

import java.util.ServiceLoader

import com.garralin.atlas.common.error.NotFoundException
import com.garralin.atlas.data.common.data.AtlasDataModelDaoFactory

import scala.collection.JavaConverters._

trait ShapeFileDMDaoFactory extends AtlasDataModelDaoFactory {
  /**
   * 检查是否能够进行该类型存储源的处理
   *
   * @param storage 存储类型
   */
  def canProcess(storage: String): Boolean
}

object ShapeFileDMDaoFactory {
  def getDao(storage: String): ShapeFileDMDaoFactory =
    ServiceLoader.load(classOf[ShapeFileDMDaoFactory]).iterator().asScala.find(_.canProcess(storage))
      .getOrElse(throw NotFoundException(s"无法通过spi获取数据操作工厂类!"))
}
