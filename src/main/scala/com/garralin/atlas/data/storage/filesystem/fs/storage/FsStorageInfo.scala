/*
 * Local-disk backend built on java.io.File and java.nio.file. It lists entries in name order,
 * creates and deletes directory trees, moves paths, and opens file streams.
 */
package com.garralin.atlas.data.storage.filesystem.fs.storage

import java.io.{File, FileInputStream, FileOutputStream}
import java.nio.file.{Files, Path}
import java.util.Comparator

import com.garralin.atlas.common.io.{StandardInput, StandardOutput}
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo

/**
 * 本地文件系统实现
 */
trait FsStorageInfo extends FileSystemStorageInfo[File] {
  override def _separatorChar: Char = File.separatorChar

  override def _listFile(path: String): Array[File] =
    // listFiles returns null for a missing path or a non-directory; this becomes an empty array
    // instead of an error.
    Option(new File(path).listFiles()).getOrElse(Array.empty[File]).sortBy(_.getName)

  override def _getPath(file: File): String = file.getAbsolutePath

  override def _isExist(path: String): Boolean = new File(path).exists()

  override def _makeDir(path: String): Boolean = {
    val dir = new File(path)
    // Returns true when the directory already exists, so repeated calls succeed.
    dir.isDirectory || dir.mkdirs()
  }

  override def _delete(path: String): Boolean = {
    // Files.walk throws NoSuchFileException for a missing path. Reverse order visits children
    // before their parents, so each directory is empty when deleted.
    val walk = Files.walk(new File(path).toPath)
    try {
      walk.sorted(Comparator.reverseOrder[Path]()).forEach(p => Files.delete(p))
    } finally {
      walk.close()
    }
    true
  }

  override def _move(sourcePath: String, targetPath: String): Boolean = {
    // Without options Files.move does not replace an existing target and throws instead; failures
    // surface as exceptions rather than false.
    Files.move(new File(sourcePath).toPath, new File(targetPath).toPath)
    true
  }

  override def _getStandardInput(path: String, params: Map[String, String]): StandardInput = {
    val file = new File(path)
    // The length is taken when the stream is opened.
    new StandardInput(new FileInputStream(file), file.length())
  }

  override def _getStandardOutput(path: String, params: Map[String, String]): StandardOutput =
    // FileOutputStream truncates an existing file.
    new StandardOutput(new FileOutputStream(path))

  override def _getStorageName(): String = FsStorageInfo.STORAGE_NAME
}

object FsStorageInfo {
  val STORAGE_NAME = "fs"
}
