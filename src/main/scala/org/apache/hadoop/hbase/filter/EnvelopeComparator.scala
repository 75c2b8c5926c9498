/*
 * Provides an HBase comparator that decodes a cell value as four doubles, minX, maxX, minY and
 * maxY, and returns 1 when that box overlaps a query envelope and 0 otherwise. toBytes writes the
 * query envelope as 32 bytes for the superclass and for toByteArray. parseFrom reads the same four
 * doubles back in the same order, so the two must stay symmetric.
 */
package org.apache.hadoop.hbase.filter

import java.nio.ByteBuffer

/**
 * 外包矩形比较器：单元值为 minX,maxX,minY,maxY 四个double，与查询范围相交时compareTo为1，否则为0。
 * 配合 CompareOperator.LESS 使用时，相交的行保留，其他行被过滤
 *
 * @param envelope 查询范围 minX,maxX,minY,maxY
 */
class EnvelopeComparator(envelope: Array[Double]) extends ByteArrayComparable(EnvelopeComparator.toBytes(envelope)) {

  override def toByteArray: Array[Byte] = EnvelopeComparator.toBytes(envelope)

  override def compareTo(value: Array[Byte], offset: Int, length: Int): Int = {
    val buffer = ByteBuffer.wrap(value, offset, length)
    val (minX, maxX, minY, maxY) = (buffer.getDouble, buffer.getDouble, buffer.getDouble, buffer.getDouble)
    // Bounds are inclusive, so touching boxes intersect. For example, a cell x range of 0..1
    // against a query x range of 1..2 gives 0 <= 2 and 1 >= 1, which is true.
    val intersects = minX <= envelope(1) && maxX >= envelope(0) && minY <= envelope(3) && maxY >= envelope(2)
    if (intersects) 1 else 0
  }
}

object EnvelopeComparator {
  private def toBytes(envelope: Array[Double]): Array[Byte] = {
    // Holds exactly four 8-byte doubles, so the envelope must have four entries in the order minX,
    // maxX, minY, maxY.
    val buffer = ByteBuffer.allocate(32)
    envelope.foreach(buffer.putDouble)
    buffer.array()
  }

  /**
   * 区域服务器端由字节还原比较器
   */
  def parseFrom(bytes: Array[Byte]): EnvelopeComparator = {
    val buffer = ByteBuffer.wrap(bytes)
    new EnvelopeComparator(Array.fill(4)(buffer.getDouble))
  }
}
