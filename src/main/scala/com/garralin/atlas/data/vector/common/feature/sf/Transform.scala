/*
 * Maps attribute value sequences from one feature type's order into another's. getTransform
 * compares local names: identical lists give a pass-through. Otherwise each target attribute gets
 * the index of the same name in the source, or -1 when that name is missing.
 */
package com.garralin.atlas.data.vector.common.feature.sf

import org.opengis.feature.simple.SimpleFeatureType

import scala.collection.JavaConverters._

/**
 * 属性值序列在两个结构之间的转换
 */
trait Transform extends Serializable {
  def eval(values: Seq[Any]): Array[AnyRef]
}

/**
 * 属性名称与顺序一致，无需转换
 */
class NoTransform extends Transform {
  override def eval(values: Seq[Any]): Array[AnyRef] = values.map(_.asInstanceOf[AnyRef]).toArray
}

/**
 * 按名称取值：目标结构第i个属性取原结构第valueIndexs()(i)个值，原结构中没有的为null
 */
class FeatureValueTransform(indexes: Array[Int]) extends Transform {
  def valueIndexs(): Array[Int] = indexes

  override def eval(values: Seq[Any]): Array[AnyRef] =
    // A -1 index yields null. For example, indexes [2,-1,0] on values [a,b,c] give [c,null,a].
    indexes.map(i => if (i < 0) null else values(i).asInstanceOf[AnyRef])
}

object Transform {
  def getTransform(from: SimpleFeatureType, to: SimpleFeatureType): Transform = {
    val fromNames = from.getAttributeDescriptors.asScala.map(_.getLocalName)
    val toNames = to.getAttributeDescriptors.asScala.map(_.getLocalName)
    if (fromNames == toNames) new NoTransform else new FeatureValueTransform(toNames.map(from.indexOf).toArray)
  }
}
