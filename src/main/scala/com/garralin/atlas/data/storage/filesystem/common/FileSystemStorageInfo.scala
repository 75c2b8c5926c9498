/*
 * Path, listing, existence, directory, delete, move and stream operations shared by file-system
 * storage backends over a file type F. The storage root is read from parameters, and paths are
 * joined with the implementation's separator.
 */
package com.garralin.atlas.data.storage.filesystem.common

import com.garralin.atlas.common.error.ParamException
import com.garralin.atlas.common.io.{StandardInput, StandardOutput}

/**
 * 文件系统存储的路径、存在性、删除、移动与流操作
 *
 * @tparam F 文件类型
 */
trait FileSystemStorageInfo[F] {
  /**
   * getOrElse evaluates the throw only when the key is missing.
   */
  def _getStoragePath(params: Map[String, String]): String =
    params.getOrElse(FileSystemStorageInfo.STORAGE_PATH,
      throw ParamException(s"未在参数中发现数据路径${FileSystemStorageInfo.STORAGE_PATH}对应的值!"))

  def _separatorChar: Char

  /**
   * Needs at least one path; an empty argument list fails on head.
   */
  def _mergePath(paths: String*): String = _mergePath(paths.head, paths.tail)

  /**
   * Adds a separator only when the parent lacks a trailing one. With '/', "/d" plus ["ns",
   * "roads"] gives "/d/ns/roads", and "/d/" plus ["ns"] gives "/d/ns".
   */
  def _mergePath(basePath: String, paths: Seq[String]): String =
    paths.foldLeft(basePath)((parent, child) =>
      if (parent.endsWith(_separatorChar.toString)) parent + child else parent + _separatorChar + child)

  def _listFile(path: String): Array[F]

  def _getPath(file: F): String

  def _isExist(path: String): Boolean

  def _makeDir(path: String): Boolean

  def _delete(path: String): Boolean

  def _move(sourcePath: String, targetPath: String): Boolean

  def _getStandardInput(path: String, params: Map[String, String]): StandardInput

  def _getStandardOutput(path: String, params: Map[String, String]): StandardOutput

  def _getStorageName(): String
}

object FileSystemStorageInfo {
  val STORAGE_CLASS = "atlas.storage.filesystem.class"
  val STORAGE_PATH = "atlas.storage.filesystem.path"
}
