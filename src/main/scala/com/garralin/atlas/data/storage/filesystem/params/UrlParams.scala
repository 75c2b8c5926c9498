/*
 * Parses a data URL into a data set name and the storage root above it. The last segment becomes
 * the name, the one before it the namespace, and the rest the root. Local URLs are made absolute
 * first. HDFS URLs keep their scheme and authority in the root. Other storage formats throw
 * NotSupportException.
 */
package com.garralin.atlas.data.storage.filesystem.params

import java.io.File

import com.garralin.atlas.common.error.{NotSupportException, ParamException}
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.storage.filesystem.hdfs.storage.HdfsStorageInfo
import org.apache.hadoop.fs.Path

/**
 * 从数据url中解析数据集名称与存储根路径："/d/ns/roads" 得到 (AtlasDataName(ns, roads), "/d")，
 * "hdfs://h:9000/d/ns/roads" 得到 (AtlasDataName(ns, roads), "hdfs://h:9000/d")
 *
 * @param storageFormat 存储类型
 */
case class UrlParams(storageFormat: String) {
  def extractUrlParams(dataUrl: String): (AtlasDataName, String) = {
    if (dataUrl == null) throw ParamException("数据url不能为空!")
    storageFormat match {
      case FsStorageInfo.STORAGE_NAME =>
        // A relative URL is resolved against the working directory, so "ns/roads" run from /d
        // gives root "/d".
        val file = new File(dataUrl).getAbsoluteFile
        val nameSpaceDir = file.getParentFile
        // Two ancestors are needed. "/ns/roads" passes with root "/", but "/roads" fails because
        // "/" has no parent.
        if (nameSpaceDir == null || nameSpaceDir.getParentFile == null) {
          throw ParamException(s"数据url必须为<存储路径>/<命名空间>/<名称>:$dataUrl")
        }
        (AtlasDataName(nameSpaceDir.getName, file.getName), nameSpaceDir.getParent)
      case HdfsStorageInfo.STORAGE_NAME =>
        val path = new Path(dataUrl)
        val nameSpacePath = path.getParent
        if (nameSpacePath == null || nameSpacePath.getParent == null) {
          throw ParamException(s"数据url必须为hdfs://<主机:端口>/<存储路径>/<命名空间>/<名称>:$dataUrl")
        }
        (AtlasDataName(nameSpacePath.getName, path.getName), nameSpacePath.getParent.toString)
      case v@_ => throw NotSupportException(s"不支持当前存储类型:$v")
    }
  }
}
