/*
 * Builds GeoTools features by reusing one builder: each call resets it, adds values and builds
 * with the given id.
 */
package com.garralin.atlas.data.vector.common.feature.sf

import org.geotools.feature.simple.SimpleFeatureBuilder
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}

object SimpleFeatureBuilderUtils {
  def getSimpleFeatureBuilder(sft: SimpleFeatureType): SimpleFeatureBuilder = new SimpleFeatureBuilder(sft)

  /**
   * 按属性顺序创建要素
   */
  def createSimpleFeature(builder: SimpleFeatureBuilder, values: Seq[Any], id: String): SimpleFeature = {
    // Reset clears values left over from the previous feature, so one builder can serve many
    // features. Values must follow the type's attribute order.
    builder.reset()
    values.foreach(v => builder.add(v))
    builder.buildFeature(id)
  }

  def createSimpleFeature(builder: SimpleFeatureBuilder, values: java.util.List[_], id: String): SimpleFeature = {
    builder.reset()
    builder.addAll(values)
    builder.buildFeature(id)
  }
}
