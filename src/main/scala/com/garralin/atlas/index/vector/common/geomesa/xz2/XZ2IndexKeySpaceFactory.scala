/*
 * Builds XZ2 row keys for vector features. Level and shard count are looked up first in the schema
 * user data, then in the given parameters, then in system properties, and default to level 12 and
 * no shards. A key is an optional shard byte, then the 8-byte big-endian XZ2 value of the default
 * geometry's envelope, then the UTF-8 feature id.
 */
package com.garralin.atlas.index.vector.common.geomesa.xz2

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

import com.garralin.atlas.common.config.AtlasSystemProperties
import com.garralin.atlas.index.vector.common.geomesa.KeyIndexSpace
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import org.locationtech.geomesa.curve.XZ2SFC
import org.locationtech.jts.geom.Geometry
import org.opengis.feature.simple.SimpleFeature

object XZ2IndexKeySpaceFactory {
  val NAME = "xz2"
  //XZ2精度
  val XZ2_LEVEL = "atlas.index.storage.xz2.level"
  //分片数
  val XZ2_SHARD = "atlas.index.storage.xz2.shard"

  /**
   * 精度与分片数取自结构的用户数据，其次为参数与配置
   */
  def createKeyIndexSpace(avs: AtlasVectorSchema, params: Map[String, String]): KeyIndexSpace = {
    // User data values are turned into strings so they parse the same way as parameter values.
    def setting(key: String): Option[String] = Option(avs.getUserData.get(key)).map(_.toString)
      .orElse(params.get(key)).orElse(Option(AtlasSystemProperties.getProperty(key)))
    new XZ2KeyIndexSpace(setting(XZ2_LEVEL).map(_.toShort).getOrElse(12.toShort), setting(XZ2_SHARD).map(_.toInt).getOrElse(0))
  }

  /**
   * 行键：[分片字节][8字节XZ2值][要素id]
   */
  class XZ2KeyIndexSpace(level: Short, shard: Int) extends KeyIndexSpace {
    private val sfc = XZ2SFC(level)

    /**
     * With shard 4 the splits are the single bytes 1, 2 and 3, giving four ranges. A shard of 0 or
     * 1 gives no splits.
     */
    override def getSplits(): Seq[Array[Byte]] = (1 until shard).map(i => Array(i.toByte))

    override def getIndexKey(sf: SimpleFeature): Array[Byte] = {
      val env = sf.getDefaultGeometry.asInstanceOf[Geometry].getEnvelopeInternal
      val id = sf.getID.getBytes(StandardCharsets.UTF_8)
      // The sign bit of the id hash is cleared, so the remainder is never negative.
      val shardBytes = if (shard > 0) Array(((sf.getID.hashCode & Int.MaxValue) % shard).toByte) else Array.empty[Byte]
      // With lenient set, envelopes outside the curve bounds are clamped instead of rejected.
      shardBytes ++ ByteBuffer.allocate(8).putLong(sfc.index(env.getMinX, env.getMinY, env.getMaxX, env.getMaxY, lenient = true)).array() ++ id
    }
  }
}
