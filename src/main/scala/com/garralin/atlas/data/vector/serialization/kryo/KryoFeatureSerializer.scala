/*
 * Wraps GeoMesa's Kryo serializer for a fixed feature type in a Serializable holder; the GeoMesa
 * serializer is transient and is rebuilt lazily from sft on first use, including after
 * deserialization.
 */
package com.garralin.atlas.data.vector.serialization.kryo

import org.locationtech.geomesa.features.kryo.{KryoFeatureSerializer => GeoMesaKryoFeatureSerializer}
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}

/**
 * 要素的Kryo序列化，由GeoMesa的序列化器完成
 */
class KryoFeatureSerializer(sft: SimpleFeatureType) extends Serializable {
  @transient private lazy val serializer = GeoMesaKryoFeatureSerializer(sft)

  def serialize(sf: SimpleFeature): Array[Byte] = serializer.serialize(sf)

  def deserialize(bytes: Array[Byte]): SimpleFeature = serializer.deserialize(bytes)
}

object KryoFeatureSerializer {
  def apply(sft: SimpleFeatureType): KryoFeatureSerializer = new KryoFeatureSerializer(sft)
}
