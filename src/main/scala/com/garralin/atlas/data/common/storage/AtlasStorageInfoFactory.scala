package com.garralin.atlas.data.common.storage

/**
 * 存储信息工厂类
 */
object AtlasStorageInfoFactory {
  /**
   * 根据参数构造存储信息
   *
   * @param params 参数
   * @return
   */
  def createAtlasStorageInfo(params: Map[String, String]): AtlasStorageInfo = {
    // No checking is done here; params reach AtlasStorageInfo exactly as given.
    AtlasStorageInfo(params)
  }
}
