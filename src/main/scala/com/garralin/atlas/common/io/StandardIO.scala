/*
 * Wraps storage streams. The input wrapper carries the data length known when it was opened. read
 * uses readNBytes, which blocks until the array is full or the stream ends, so a count below the
 * array size means the end of the stream.
 */
package com.garralin.atlas.common.io

import java.io.{InputStream, OutputStream}
import java.nio.charset.StandardCharsets

/**
 * 存储的标准输入流
 *
 * @param in     输入流
 * @param length 数据长度
 */
class StandardInput(in: InputStream, length: Long) {
  def getLength: Long = length

  /**
   * 读满bytes，返回读取的字节数
   */
  def read(bytes: Array[Byte]): Int = in.readNBytes(bytes, 0, bytes.length)

  def closeStream(): Unit = in.close()
}

/**
 * 存储的标准输出流
 */
class StandardOutput(out: OutputStream) {
  def write(bytes: Array[Byte]): Unit = out.write(bytes)

  def closeStream(): Unit = out.close()
}
