/*
 * HDFS backend that maps every FileSystemStorageInfo operation onto Hadoop Path calls through the
 * FileSystem returned by _getFileSystem.
 */
package com.garralin.atlas.data.storage.filesystem.hdfs.storage

import com.garralin.atlas.common.io.{StandardInput, StandardOutput}
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import org.apache.hadoop.fs.{FileSystem, Path}

/**
 * hdfs实现：路径操作都经由_getFileSystem
 */
trait HdfsStorageInfo extends FileSystemStorageInfo[Path] {
  def _getFileSystem: FileSystem

  override def _separatorChar: Char = Path.SEPARATOR_CHAR

  override def _listFile(path: String): Array[Path] =
    // listStatus throws FileNotFoundException for a missing path; the results are ordered by final
    // name component.
    _getFileSystem.listStatus(new Path(path)).map(_.getPath).sortBy(_.getName)

  override def _getPath(file: Path): String = file.toString

  override def _isExist(path: String): Boolean = _getFileSystem.exists(new Path(path))

  override def _makeDir(path: String): Boolean = _getFileSystem.mkdirs(new Path(path))

  /**
   * The true flag deletes directories recursively; the result is Hadoop's own success flag.
   */
  override def _delete(path: String): Boolean = _getFileSystem.delete(new Path(path), true)

  /**
   * Hadoop's rename reports many failures by returning false rather than throwing.
   */
  override def _move(sourcePath: String, targetPath: String): Boolean =
    _getFileSystem.rename(new Path(sourcePath), new Path(targetPath))

  override def _getStandardInput(path: String, params: Map[String, String]): StandardInput = {
    val hdfsPath = new Path(path)
    // Opens the file and separately reads its length from its file status.
    new StandardInput(_getFileSystem.open(hdfsPath), _getFileSystem.getFileStatus(hdfsPath).getLen)
  }

  override def _getStandardOutput(path: String, params: Map[String, String]): StandardOutput =
    // The true flag overwrites an existing file.
    new StandardOutput(_getFileSystem.create(new Path(path), true))

  override def _getStorageName(): String = HdfsStorageInfo.STORAGE_NAME
}

object HdfsStorageInfo {
  val STORAGE_NAME = "hdfs"
  //hdfs连接路径，如 hdfs://127.0.0.1:9000/atlas
  val CONNECT_PATH = "atlas.storage.hdfs.connect.path"
}
